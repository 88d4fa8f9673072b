package zalmerio.eye.smart.patternrec;

import java.util.ArrayList;
import java.util.Iterator;

import zalmerio.eye.util.trees.NodeInserterModel;
import zalmerio.eye.util.trees.Tree;
import zalmerio.eye.util.trees.TreeNode;

public class LogPatternInserter implements NodeInserterModel{
	
	/*
	Returns the node that should be updated by the new node node.
	*/
	TreeNode getInsertionNode(TreeNode r, TreeNode node){
	    // A leaf is its own insertion node; otherwise the child subtree whose best node shares the
	    // longest prefix wins over the current node.
	    TreeNode result = r;
		if(r.isLeaf()){
			// r is a leaf
			// return r
		}else{
			Iterator it = r.getChildren().iterator();
			while(it.hasNext()){
				TreeNode c = (TreeNode)it.next();
				result = maxPrefix(getInsertionNode(c, node), result, node);
			}
		}
		return result;
	}

	/*
    Computes the longest prefix of LogPatterns tn1, tn2
    respectively and returns the one with the longest
    tested on tn.
	*/
	TreeNode maxPrefix(TreeNode tn1, TreeNode tn2, TreeNode testNode){
        LogPattern pref1 = LogPattern.getCommonPrefix((LogPattern)tn1.getElement(), (LogPattern)testNode.getElement());
        LogPattern pref2 = LogPattern.getCommonPrefix((LogPattern)tn2.getElement(), (LogPattern)testNode.getElement());
        // On equal prefix length tn2 is returned, so the node found earlier wins ties.
        if(pref1.getPattern().size() > pref2.getPattern().size()){
          return tn1;
        }
        return tn2;
	}
	
	/*
	Inserts a node in the tree. 
	*/
	public void insertNode(Tree t, TreeNode node){
	    if(t.isEmpty()){ // no Patterns yet, that means the tree is empty
	        t.setRoot(node);
		}
		else{
		    TreeNode insertionNode = getInsertionNode(t.getRoot(), node);
		    LogPattern elemNode = (LogPattern)node.getElement();
		    LogPattern elemInsertion = (LogPattern)insertionNode.getElement();
			
	        // When the new pattern does not fully share the insertion node's tokens, their common
	        // prefix becomes a new parent of both.
	        if( ! elemNode.isSubPattern(elemInsertion) ){
			    // create new node for the common prefix
                LogPattern pref = LogPattern.getCommonPrefix(elemNode, elemInsertion);
				pref.translatePattern();
				
				TreeNode orgParent = insertionNode.getParent();
				TreeNode p = new TreeNode(pref, new ArrayList(), orgParent, t.getSize());

				// The prefix node replaces the insertion node under its old parent, or becomes the
				// root when the insertion node was the root.
				if(insertionNode != t.getRoot()){
			        t.insertNode(p, orgParent);
				    orgParent.getChildren().remove(insertionNode);
			    }
		        else{
				    t.setRoot(p);
	                
				}
                // insert the prefix node as an intermediate node
			    p.getChildren().add(insertionNode);
			    insertionNode.setParent(p);
			

                // insert the new node
			    t.insertNode(node, p);
				
                // update other nodes on the path upwards
	            updateNodesOnPath(t, p, node);
			}
			else{
			    t.insertNode(node, insertionNode);
                updateNodesOnPath(t, insertionNode, node);
			}
		}
	}
	
	/*
		Updates the matching lines list of all nodes between the inserted node 
		node and the tree root, i.e. if a pattern tells, that it was matchd 
		on the nth line, all patterns inbetween know to, too.
	*/
    public void updateNodesOnPath(Tree t, TreeNode insertionNode, TreeNode node){
	    LogPattern elemNode = (LogPattern)node.getElement();
		LogPattern elemInsertion = (LogPattern)insertionNode.getElement();
		elemInsertion.getMatchingLines().addAll(elemNode.getMatchingLines());
	    // Recursion stops at the root, so each ancestor including the root gets the new node's
	    // matching lines once.
	    if(insertionNode != t.getRoot()){
    	    updateNodesOnPath(t, insertionNode.getParent(), node);
		}
	}
}
