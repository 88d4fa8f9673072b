/*
 * Strategy interface that decides where a node is placed within a given Tree.
 */
package zalmerio.eye.util.trees;

public interface NodeInserterModel {
	public void insertNode(Tree t, TreeNode tn);
}
