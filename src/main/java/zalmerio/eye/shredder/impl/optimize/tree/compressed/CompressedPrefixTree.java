/*
 * Keeps a root CompressedNode and exposes insert, exact lookup and copy over it. addTerm sends
 * each term to the root, which builds the path one token at a time. getAllDataForTokenizer walks
 * the same token path down from the root and returns the data of the terminating node it ends on
 * as a new HashSet. clone() copies the whole node tree.
 */
package zalmerio.eye.shredder.impl.optimize.tree.compressed;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

import zalmerio.eye.shredder.impl.optimize.tree.DataContainer;
import zalmerio.eye.util.StringUtil;

public class CompressedPrefixTree<DataType extends Cloneable> implements Cloneable{
    
    protected Logger log = Logger.getLogger(getClass());

    /**
     * Created on the first accepted addTerm; null means nothing has been added yet.
     */
    protected CompressedNode<DataType> root = null;
    
    /**
     * A call with null data or an empty term, as judged by StringUtil.isEmpty, does nothing, and
     * in those cases no root is created.
     */
    public void addTerm(String term, DataType data) {
        
        if(data == null) {
            //nothing to find!
            return;
        }
        
        if(StringUtil.isEmpty( term )) {
            return;
        }
        
        if(root == null) {
            root = new CompressedNode<DataType>();
        }
        root.addChild( term, data );
    }

    /**
     * Returns null when the tree is empty, the tokenizer is null, a token has no matching child,
     * or the final node is not terminating. A token reached while the current node has no children
     * map is skipped and the walk stays on that node. Example: if "a" ends at a leaf, the tokens
     * "a b" reach the leaf, skip "b" and return the leaf's data.
     */
    public Collection<DataType> getAllDataForTokenizer(StringTokenizer tokenizer) {
        
        Collection<DataType> allDatasForTokenizer = null;
        
        if(this.root != null && tokenizer != null) {
            
            CompressedNode<DataType> node = root;
            
            while(tokenizer.hasMoreTokens()) {
                
                String token = tokenizer.nextToken();
                Map<String, CompressedNode<DataType>> children = node.getChildren();
                if(children == null) {
                    continue;
                }
                
                CompressedNode<DataType> childNode = children.get(token);
                if(childNode == null) {
                    node = null;
                    break;
                }else {
                    node = childNode;
                }
            }
            
            // Terminating nodes made through addChild always have a container. The HashSet drops
            // entries that are equal under DataType's equals.
            if(node != null && node.isTerminating()) {
                
                DataContainer<DataType> dataContainer = node.getDataContainer();
                allDatasForTokenizer = new HashSet<DataType>( dataContainer.getDatas() );
            }
            
            return allDatasForTokenizer;
        }
        
        return allDatasForTokenizer;
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public CompressedPrefixTree<DataType> clone() {
        try {
            CompressedPrefixTree<DataType> clone = (CompressedPrefixTree<DataType>) super.clone();
            if(root != null) {
                clone.root = root.clone();
            }
            return clone;
        }catch (CloneNotSupportedException e) {
            throw new AssertionError();
        }
    }
        


}
