package omega.ui.html.tree;

import javax.swing.tree.TreeNode;

/**
 * This interface describes the behavior of tree cell renderer.
 */
public interface OTreeCellRenderer {
	/**
	 * This method should render _node and its subtree
	 * returning XML containing fragment.
	 * 
	 * @param _node node to be rendered
	 */
	public String renderNode(TreeNode _node);
}
