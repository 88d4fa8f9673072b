/*
 * A trie node whose children are keyed by one character of an inserted term; "*" in a term is
 * stored as an ordinary child that searches later treat as a wildcard. addChild walks or creates
 * one node per character and marks the node where a term ends as terminating, storing its data
 * there. fixNode then sets the asterisk flag on every descendant from its character, which also
 * covers star nodes where no term ends. Identity is the id from NodeIdGenerator, and clone copies
 * the whole subtree.
 */
package zalmerio.eye.shredder.impl.optimize.tree;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.log4j.Logger;

import zalmerio.config.Configuration;

public class Node<DataType extends Cloneable> implements Cloneable {
    protected static Logger log = Logger.getLogger(Node.class);
    public static final String ASTERISK = "*";
    public static final int TREE_KEY_LENGTH = 1;
    /**
     * Read once when the class loads, from configuration with a default of 2.
     */
    protected static final int initialCapacity =
            Configuration.getInstance()
                    .getPropertiesManager()
                    .getPropertyAsInt("data.consumer.shredder.queryOptimizer.prefixTree.node.initialMapSize", 2);
    protected Map<String, Node<DataType>> children = null;
    protected DataContainer<DataType> dataContainer = null;
    protected boolean isAsterisk = false;
    protected boolean isTerminating = false;
    /**
     * The character this node was created for; stays null for a node made by the public
     * constructor.
     */
    protected String c = null;
    protected int distanceToRoot = 0;
    /**
     * Incremented once for each addChild call on this node whose key is longer than one character,
     * so adding "ab" then "ac" to an empty root leaves the root at 2 and node a at 0.
     */
    protected int numOfDescendants = 0;
    protected String id = null;

    @Override
    public Node<DataType> clone() throws CloneNotSupportedException {
        Node<DataType> cloned = (Node<DataType>) super.clone();

        Map<String, Node<DataType>> clonedChildren = createNewChildrenMap();
        if (MapUtils.isNotEmpty(children)) {
            Method cloneMethod = null;
            try {
                // The clone method is looked up once on the first child's class and invoked for
                // every child; a child whose clone fails is logged and left out of the copy.
                cloneMethod = children.values().iterator().next().getClass().getMethod("clone");
                for (Map.Entry<String, Node<DataType>> entry : children.entrySet()) {
                    String key = entry.getKey();
                    Node<DataType> value = entry.getValue();
                    try {
                        Node<DataType> clonedChild = (Node<DataType>) cloneMethod.invoke(value);
                        clonedChildren.put(key, clonedChild);
                    } catch (IllegalAccessException | InvocationTargetException e) {
                        log.debug("Could not clone node", e);
                    }

                }
            } catch (NoSuchMethodException e) {
                log.debug("Could not clone node", e);
            }
        }

        // The copy always gets its own map, empty when the source had none, and keeps the same id,
        // so it equals the original.
        cloned.children = clonedChildren;
        cloned.dataContainer = dataContainer != null ? dataContainer.clone() : null;
        return cloned;
    }

    public Node() {
        // Every node built by this constructor gets the fixed root id, so isRoot is true for it.
        this(NodeIdGenerator.getInstance().getRootId());
    }

    protected Node(String id) {
        this.id = id;
    }

    public void addChild(String key, DataType data) {
        if (key == null) {
            return;
        }
        // Keys must be non-empty, since substring on an empty key throws. Inserting "a*" into an
        // empty root creates child a, then a "*" child under it that becomes terminating.
        String c = key.substring(0, TREE_KEY_LENGTH);
        // The asterisk fallback is off, so insertion reuses only the child stored for exactly this
        // character; the result holds one node or is null.
        Collection<Node<DataType>> nextChildrenNodes = getDirectChildrenForKey(c, false);
        if (CollectionUtils.isEmpty(nextChildrenNodes)) {
            Node<DataType> newChildNode = createNewChildNode(c);
            if (children == null) {
                children = createNewChildrenMap();
            }
            children.put(c, newChildNode);
            if (key.length() == 1) {
                newChildNode.updateTerminatingNode(c, data);
            } else {
                numOfDescendants++;
                newChildNode.addChild(key.substring(1), data);
            }
        } else {
            if (key.length() == 1) {
                nextChildrenNodes.forEach(childForKey -> childForKey.updateTerminatingNode(c, data));
            } else {
                String newKey = key.substring(1);
                numOfDescendants++;
                nextChildrenNodes.forEach(childForKey -> childForKey.addChild(newKey, data));
            }
        }
    }

    private Map<String, Node<DataType>> createNewChildrenMap() {
        return new HashMap<>(initialCapacity);
    }

    public void fixNode() {
        if (getChildren() == null) {
            return;
        }

        for (Node<DataType> childNode : getChildren().values()) {
            // The flag is recomputed from the character for every descendant; the node this is
            // called on keeps its own flag.
            childNode.setAsterisk(ASTERISK.equals(childNode.c));
            childNode.fixNode();
        }
    }

    protected void updateTerminatingNode(String c, DataType data) {
        // The OR keeps a flag already set; the parameter c shadows the field but carries this
        // node's own character.
        setAsterisk(isAsterisk() || ASTERISK.equals(c));
        addData(data);
        setTerminating(true);
    }

    protected Node<DataType> createNewChildNode(String c) {
        Node<DataType> newNode = new Node<>(NodeIdGenerator.getInstance().next());
        newNode.c = c;
        newNode.distanceToRoot = this.distanceToRoot + 1;
        return newNode;
    }

    public Collection<Node<DataType>> getDirectAsteriskChildren() {
        return getDirectChildrenForKey(ASTERISK);
    }

    public Collection<Node<DataType>> getDirectChildrenForKey(String c) {
        return getDirectChildrenForKey(c, true);
    }

    public Collection<Node<DataType>> getDirectChildrenForKey(String c, boolean includeAsterisk) {
        Collection<Node<DataType>> result = null;
        // Returns null, not an empty collection, when nothing matches. With children a and "*",
        // key "a" gives both, "b" gives only "*", and "*" gives "*" once; with the fallback off,
        // "b" gives null.
        if (MapUtils.isNotEmpty(children)) {
            Node<DataType> node = children.get(c);
            if (node != null) {
                if (result == null) {
                    result = TreeUtil.getNewNodeCollection();
                }
                result.add(node);
            }

            if (includeAsterisk && !ASTERISK.equals(c)) {
                Node<DataType> asteriskNode = children.get(ASTERISK);
                if (asteriskNode != null) {
                    if (result == null) {
                        result = TreeUtil.getNewNodeCollection();
                    }
                    result.add(asteriskNode);
                }
            }
        }
        return result;
    }

    public boolean isRoot() {
        return NodeIdGenerator.getInstance().getRootId().equals(id);
    }

    public boolean isTerminating() {
        return isTerminating;
    }

    public void setTerminating(boolean terminating) {
        isTerminating = terminating;
    }

    public void addData(DataType data) {
        if (this.dataContainer == null) {
            this.dataContainer = new DataContainer<>();
        }
        dataContainer.add(data);
    }

    public DataContainer<DataType> getData() {
        return dataContainer;
    }

    public boolean isAsterisk() {
        return isAsterisk;
    }

    public void setAsterisk(boolean asterisk) {
        isAsterisk = asterisk;
    }

    public Map<String, Node<DataType>> getChildren() {
        return children;
    }

    public int getDistanceToRoot() {
        return distanceToRoot;
    }

    public int getNumOfDescendants() {
        return numOfDescendants;
    }

    @Override
    public String toString() {
        return "data=" + dataContainer + " c=[" + c + "] distance=[" + distanceToRoot + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Node<?> node = (Node<?>) o;
        // Only the id counts, so a clone equals its original and node sets collapse nodes with the
        // same id.
        return Objects.equals(id, node.id);
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }


}
