/*
 * Keeps a rooted tree of TreeNode objects and a running node count. Nodes are attached either
 * under a given parent or placed by a NodeInserterModel, which receives this tree.
 */
package zalmerio.eye.util.trees;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Tree {
	private TreeNode root = null;
	
	/**
	 * Incremented by the non-null constructor, by setRoot and by parent-based insertNode; never
	 * decremented.
	 */
	private int size	= 0;
	
	
	public Tree () {
	}
	
	public Tree (TreeNode rr) {
		this();
		if (rr != null) {
			root = rr;
			size = 1;
		}
	}
	
	public void insertNode (TreeNode tn, TreeNode parent) {
		tn.setParent (parent);
		parent.getChildren().add(tn);
		size ++;
		
	}
	
	public void insertNode (TreeNode tn, NodeInserterModel nim) {
		nim.insertNode (this, tn);
	}
	
	/** levels are identified as 0,1,2...*/
	public List<TreeNode> getTreeNodesAtLevel (int level) {
		// Level 0 is a one-element list holding the root, which is null if the tree is empty;
		// deeper levels need a non-null root.
		if (level == 0) {
			ArrayList<TreeNode> list = new ArrayList<TreeNode>();
			list.add(root);
			
			return list;
		}
		return root.getChildrenAtLevel(level);
	}
	
	/**
	 * Preorder: a root A with children B and C yields A, then B's whole subtree, then C.
	 */
	public void toList (TreeNode r, List list) {
		list.add(r);
		
		Iterator it = r.getChildren().iterator();
		while (it.hasNext()) {
			TreeNode c = (TreeNode) it.next();
			
			toList (c, list);
		}
	}

	public boolean canMerge (Tree tree) {
		if ((getRoot() == null) || (tree == null) || (tree.getRoot() == null))
			return false;

		TreeNode root = getRoot();
		TreeNode treeRoot = tree.getRoot();
		
		if (root != null && treeRoot != null) {
			
			return root.canMerge(treeRoot);
		}
		return false;
	}
	
	
	public void setRoot (TreeNode r) {
		root = r;
		size ++;
	}
	
	public TreeNode getRoot () {
		return root;
	}
	
	public int getSize () {
		return size;
	}
	
	public boolean isEmpty () {
		return root == null;
	}
	
}
