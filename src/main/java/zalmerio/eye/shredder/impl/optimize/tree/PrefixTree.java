/*
 * Stores terms with attached data in a Node trie and finds the stored terms matching a token,
 * where a "*" in a stored term can cover no characters or several. addTerm inserts and marks the
 * tree as needing a fix, and each lookup first runs fixTreeIfNeeded, so asterisk flags are set
 * once per batch of inserts. Lookups keep a set of frontier nodes, starting at the root, that
 * getNextNodesForKey advances one character at a time.
 */
package zalmerio.eye.shredder.impl.optimize.tree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;

import zalmerio.eye.util.StringUtil;

public class PrefixTree<DataType extends Cloneable> implements Cloneable {

    protected static Logger log = Logger.getLogger(PrefixTree.class);
    protected Node<DataType> root = null;

    /**
     * True on a new tree so the first lookup runs fixNode.
     */
    protected boolean shouldFixTree = true;

    public void fixTreeIfNeeded() {
        if (!shouldFixTree) {
            return;
        }
        if (root != null) {
            root.fixNode();
        }
        this.shouldFixTree = false;
    }

    public void addTerm(String term, DataType data) {
        // Rejecting empty terms also keeps addChild from taking a substring of an empty key.
        if (data == null) {
            return;
        }
        if (StringUtil.isEmpty(term)) {
            return;
        }
        if (root == null) {
            root = new Node<>();
        }
        root.addChild(term, data);
        this.shouldFixTree = true;
    }

    public Collection<Node<DataType>> getMatchingNodesForToken(String token) {
        fixTreeIfNeeded();
        Collection<Node<DataType>> nextNodes = TreeUtil.getNewNodeCollection();
        if (root != null) {
            nextNodes.add(root);
            getNextNodesForKey(token, nextNodes);
            // Only nodes where a stored term ends are matches; with the demo terms, token "a"
            // leaves "a", "a*", "a**", "*a" and "*a*", while the "*" node under the root drops out
            // as non-terminating.
            nextNodes.removeIf(nextNode -> !nextNode.isTerminating());
        }
        return nextNodes;
    }

    // Collects asterisk nodes reachable from the given node, plus children matching c up to maxSteps away
    protected void getAllChildsAtMostXStepAway(String c, Node<DataType> node, int distance, int maxSteps, Collection<Node<DataType>> childNodes) {
        // Star nodes stay in the frontier, which is how one "*" covers several token characters.
        if (node.isAsterisk()) {
            childNodes.add(node);
        }
        // Star children are taken at the same distance, so a "*" can also cover no character: for
        // stored "*a" and token "a", the root's "*" child is followed and its child a is matched.
        Collection<Node<DataType>> asteriskChilds = node.getDirectAsteriskChildren();
        if (asteriskChilds != null) {
            childNodes.addAll(asteriskChilds);
            for (Node<DataType> asteriskChild : asteriskChilds) {
                getAllChildsAtMostXStepAway(c, asteriskChild, distance, maxSteps, childNodes);
            }
        }

        if (distance < maxSteps) {
            Collection<Node<DataType>> directChilds = node.getDirectChildrenForKey(c, false);
            if (CollectionUtils.isNotEmpty(directChilds)) {
                childNodes.addAll(directChilds);
                for (Node<DataType> directCChild : directChilds) {
                    // After one character is matched only star chains below it are followed, since
                    // distance now equals maxSteps; this lets "a*" and "a**" match the token "a".
                    getAllChildsAtMostXStepAway(Node.ASTERISK, directCChild, distance + 1, maxSteps, childNodes);
                }
            }
        }
    }

    protected void getNextNodesForKey(String token, Collection<Node<DataType>> nextNodes) {
        if (StringUtil.isEmpty(token)) {
            return;
        }

        String c = token.substring(0, Node.TREE_KEY_LENGTH);

        Collection<Node<DataType>> nodesToBeAdded = null;
        Collection<Node<DataType>> childNodes = TreeUtil.getNewNodeCollection();
        Iterator<Node<DataType>> nextNodesIterator = nextNodes.iterator();
        while (nextNodesIterator.hasNext()) {
            Node<DataType> nextNode = nextNodesIterator.next();
            getAllChildsAtMostXStepAway(c, nextNode, 0, 1, childNodes);
            // The old frontier node is removed through the iterator and new nodes are added after
            // the loop, so the set is not changed while being iterated.
            nextNodesIterator.remove();
            if (CollectionUtils.isNotEmpty(childNodes)) {
                if (nodesToBeAdded == null) {
                    nodesToBeAdded = TreeUtil.getNewNodeCollection();
                }
                nodesToBeAdded.addAll(childNodes);
            }
            childNodes.clear();
        }
        if (nodesToBeAdded != null) {
            nextNodes.addAll(nodesToBeAdded);
        }
        // One recursion level per token character; an empty remainder ends it.
        getNextNodesForKey(token.substring(Node.TREE_KEY_LENGTH), nextNodes);
    }

    public Collection<DataType> getAllDataForToken(String token) {
        Collection<DataType> allDatasForToken = new HashSet<>();
        fixTreeIfNeeded();


        if (root != null) {
            Collection<Node<DataType>> nextNodesTemp = TreeUtil.getNewNodeCollection();
            nextNodesTemp.add(root);
            getNextNodesForKey(token, nextNodesTemp);
            for (Node<DataType> nextNode : nextNodesTemp) {
                if (nextNode.isTerminating()) {
                    DataContainer<DataType> data = nextNode.getData();
                    // Values go into a set, so one value stored under several matching terms
                    // appears once.
                    allDatasForToken.addAll(data.getDatas());
                }
            }
        }
        return allDatasForToken;
    }

    protected Collection<DataType> unwrapDataContainers(Collection<DataContainer<DataType>> dataContainers) {
        return dataContainers.stream().flatMap(dataContainer -> dataContainer.getDatas().stream()).collect(Collectors.toSet());
    }

    protected Collection<DataContainer<DataType>> getAllDataContainers(Collection<Node<DataType>> nodes) {
        // A node that never ended a term maps to a null container, and containers with equal
        // contents collapse into one entry.
        return nodes.stream().map(Node::getData).collect(Collectors.toSet());
    }

    public Node<DataType> getRoot() {
        return root;
    }

    public int getNumberOfDescendants() {
        // Needs at least one added term; with no root this dereferences null.
        return root.getNumOfDescendants();
    }

    @Override
    public PrefixTree<DataType> clone() throws CloneNotSupportedException {
        PrefixTree<DataType> cloned = (PrefixTree<DataType>) super.clone();
        if (root != null) {
            // Copies the whole node tree; copied containers hold the same value objects, and the
            // fix flag is copied as is.
            cloned.root = root.clone();
        }
        return cloned;
    }

    private void evaluateAndPrint(String token) {
        Collection<Node<DataType>> matchingNodesForToken = getMatchingNodesForToken(token);
        System.out.println(token + " -> " + matchingNodesForToken.size());
        matchingNodesForToken.forEach(System.out::println);
        System.out.println();
    }

    public static void main(String[] args) {
        PrefixTree<StringWrapper> prefixTree = new PrefixTree<>();
        List<String> terms = new ArrayList<>();
        terms.add("ab");
        terms.add("ac");
        terms.add("abc");
        terms.add("a");
        terms.add("a*");
        terms.add("*a");
        terms.add("a**");
        terms.add("a*b*");
        terms.add("*a*");
        terms.add("*ab*");
        terms.forEach(term -> prefixTree.addTerm(term, new StringWrapper(term)));

        prefixTree.evaluateAndPrint("a");
        prefixTree.evaluateAndPrint("ab");

        TreeUtil.prettyPrint(prefixTree);
    }


}
