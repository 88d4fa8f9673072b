package zalmerio.eye.util.trees;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * A node of a Tree: an element, an optional id, its parent and its children. Levels are counted
 * from this node, its children being level 1.
 */
public class TreeNode {
	protected Object element = null;

	protected String id = null;

	protected TreeNode parent = null;

	protected List<TreeNode> children = new ArrayList<TreeNode>();

	/**
	 * The node's running number in its tree; callers pass the tree size when they create it.
	 */
	protected int index = -1;

	public TreeNode() {
	}

	public TreeNode(Object element, ArrayList children, TreeNode parent, int index) {
		this.element = element;
		if (children != null) {
			this.children = children;
		}
		this.parent = parent;
		this.index = index;
	}

	/**
	 * The nodes from the root of node's tree down to node itself, root first; null for a null node.
	 */
	public static List<TreeNode> getPathToRoot(TreeNode node) {
		if (node == null) {
			return null;
		}
		LinkedList<TreeNode> path = new LinkedList<TreeNode>();
		TreeNode current = node;
		while (current != null) {
			path.addFirst(current);
			current = current.getParent();
		}
		return new ArrayList<TreeNode>(path);
	}

	/**
	 * Adds child under parent; see addChild.
	 */
	public static void insertNode(TreeNode parent, TreeNode child) {
		parent.addChild(child);
	}

	public Object getElement() {
		return element;
	}

	public void setElement(Object element) {
		this.element = element;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public TreeNode getParent() {
		return parent;
	}

	public void setParent(TreeNode parent) {
		this.parent = parent;
	}

	public List<TreeNode> getChildren() {
		return children;
	}

	public void setChildren(List<TreeNode> children) {
		this.children = children;
	}

	public void addChild(TreeNode child) {
		if (children == null) {
			children = new ArrayList<TreeNode>();
		}
		children.add(child);
		child.setParent(this);
	}

	/**
	 * Removes all the children of this node. A fresh list is set rather than the current one
	 * emptied, since setChildren may have shared that list with another node.
	 */
	public void clearChildren() {
		children = new ArrayList<TreeNode>();
	}

	public int getIndex() {
		return index;
	}

	public boolean isLeaf() {
		return children == null || children.isEmpty();
	}

	/**
	 * The descendants that are level steps below this node (1 gives the children).
	 */
	public List<TreeNode> getChildrenAtLevel(int level) {
		List<TreeNode> result = new ArrayList<TreeNode>();
		if (level <= 0) {
			result.add(this);
			return result;
		}
		if (children != null) {
			Iterator<TreeNode> it = children.iterator();
			while (it.hasNext()) {
				result.addAll(it.next().getChildrenAtLevel(level - 1));
			}
		}
		return result;
	}

	/**
	 * Two nodes can merge when their ids match (or either has none) and, without ids, their
	 * elements are equal.
	 */
	public boolean canMerge(TreeNode treeNode) {
		if (treeNode == null) {
			return false;
		}
		String otherId = treeNode.getId();
		if (id != null && otherId != null) {
			return id.equals(otherId);
		}
		Object otherElement = treeNode.getElement();
		return element == null ? otherElement == null : element.equals(otherElement);
	}

	public String toString() {
		return id != null ? id : String.valueOf(element);
	}
}
