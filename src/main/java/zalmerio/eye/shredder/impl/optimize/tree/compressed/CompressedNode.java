/*
 * Stores data in a tree keyed by string tokens. Inserting a key takes one token per level from a
 * StringTokenizer and creates missing children as it goes. The node reached after the last token
 * is marked terminating, and the data is appended to that node's DataContainer. The children map
 * and the container are created only when first needed, so a new leaf carries no map and no
 * container. clone() copies the whole subtree and every data container.
 */
package zalmerio.eye.shredder.impl.optimize.tree.compressed;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.collections.MapUtils;
import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.shredder.impl.optimize.StringTokenizerFactory;
import zalmerio.eye.shredder.impl.optimize.tree.DataContainer;
import zalmerio.eye.shredder.impl.optimize.tree.NodeIdGenerator;

public class CompressedNode<DataType extends Cloneable> implements Cloneable{

    protected Logger log = Logger.getLogger(getClass());
    
    /**
     * Read once, when the class loads, from the configuration (default 2). It sets the starting
     * size of every children map, including the ones clone() creates.
     */
    protected static final int initialCapacity = Configuration.getInstance()
            .getPropertiesManager()
            .getPropertyAsInt("data.consumer.shredder.queryOptimizer.compressedPrefixTree.node.initialMapSize", 2 );

    /**
     * Stays null until the first child is added; lookups in this class treat null the same as no
     * children.
     */
    protected Map<String, CompressedNode<DataType>> children = null;
    
    protected DataContainer<DataType>               dataContainer = null;

    protected boolean     isTerminating = false;

    /**
     * The token on the edge from the parent to this node. It is null for a root made with the
     * no-argument constructor.
     */
    protected String c = null;
    
    protected int     distanceToRoot    = 0;
    
    /**
     * Incremented only when addChild creates a new direct child, so it counts children and not
     * deeper nodes. Example: adding "a b" and then "a c" to a root leaves the root at 1 and node
     * "a" at 2.
     */
    protected int     numOfDescendants  = 0;
    
    /**
     * id of the node - should be unique!
     */
    protected String id = null;

    /**
     * Every root made this way gets the id that NodeIdGenerator gives for roots.
     */
    public CompressedNode() {
        this( NodeIdGenerator.getInstance().getRootId() );
    }
    
    public CompressedNode(String id) {
        this.id = id;
    }

    /**
     * Recursive: each level uses one token and hands the same tokenizer to the child. When no
     * tokens are left, this node becomes the terminating node. Inserting the same key twice
     * appends the data twice to one container.
     */
    public void addChild(DataType data, StringTokenizer tokenizer) {
        
        if(!tokenizer.hasMoreTokens()) {
            updateTerminatingNode(null, data);
            return;
        }
        
        String token = tokenizer.nextToken();
        
        // Guards the lookup, because children is null until the first insert.
        CompressedNode<DataType> childNode = children == null ? null : children.get( token );
        
        if( childNode == null ) {
            childNode = createNewChildNode( token );
            
            if( children == null ) {
                children = createNewChildrenMap();
            }
            
            children.put( token, childNode );
            
            numOfDescendants++;
        }
        
        childNode.addChild( data, tokenizer );
    }
    
    /**
     * A null key is ignored. How the key splits into tokens depends on StringTokenizerFactory; a
     * key that gives no tokens marks this node itself as terminating.
     */
    public void addChild(String key, DataType data) {
        if ( key == null ) {
            return;
        }
        StringTokenizer tokenizer = StringTokenizerFactory.createTreeSearchTokenizer( key );
        addChild(data, tokenizer);
    }

    /**
     * Each new child takes the next generated id and sits one level deeper than its parent.
     */
    protected CompressedNode<DataType> createNewChildNode(String c) {
        CompressedNode<DataType> newNode = new CompressedNode<DataType>( NodeIdGenerator.getInstance().next() );
        newNode.c = c;
        newNode.distanceToRoot = distanceToRoot + 1;
        return newNode;
    }

    private Map<String, CompressedNode<DataType>> createNewChildrenMap() {
        return new HashMap<String, CompressedNode<DataType>>( initialCapacity );
    }

    /**
     * Adds the data before setting the flag, so any node that reaches this point has a non-null
     * container.
     */
    protected void updateTerminatingNode(String c, DataType data) {
        addData(data);
        setTerminating( true );
    }

    /**
     * Creates the container on first use and then appends to it.
     */
    public void addData(DataType data) {
        if(dataContainer == null) {
            dataContainer = new DataContainer<DataType>();
        }
        this.dataContainer.add( data );
    }

    @SuppressWarnings("unchecked")
    @Override
    public CompressedNode<DataType> clone() throws CloneNotSupportedException {
        CompressedNode<DataType> cloned = (CompressedNode<DataType>)super.clone();

        Map<String, CompressedNode<DataType>> clonedChildren = createNewChildrenMap();
        
        if(MapUtils.isNotEmpty( this.children )) {
            for (Map.Entry<String, CompressedNode<DataType>> entry : children.entrySet()) {
    
                String key = entry.getKey();
                CompressedNode<DataType> value = entry.getValue();
    
                CompressedNode<DataType> clonedChild = value.clone(); 
                
                clonedChildren.put( key, clonedChild );
    
            }
        }
        cloned.children = clonedChildren;
        cloned.dataContainer = this.dataContainer != null ? this.dataContainer.clone() : null;
        
        return cloned;
    }

    public Map<String, CompressedNode<DataType>> getChildren() {
        return children;
    }

    public void setChildren(Map<String, CompressedNode<DataType>> children) {
        this.children = children;
    }

    public DataContainer<DataType> getDataContainer() {
        return dataContainer;
    }

    public void setDataContainer(DataContainer<DataType> dataContainer) {
        this.dataContainer = dataContainer;
    }

    public boolean isTerminating() {
        return isTerminating;
    }

    public void setTerminating(boolean terminating) {
        isTerminating = terminating;
    }

    public String getC() {
        return c;
    }

    public void setC(String c) {
        this.c = c;
    }

    public int getDistanceToRoot() {
        return distanceToRoot;
    }

    public void setDistanceToRoot(int distanceToRoot) {
        this.distanceToRoot = distanceToRoot;
    }

    public int getNumOfDescendants() {
        return numOfDescendants;
    }

    public void setNumOfDescendants(int numOfDescendants) {
        this.numOfDescendants = numOfDescendants;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
    
    
}
