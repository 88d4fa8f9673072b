/*
 * Tree-shaped model holding a list of top-level nodes, a set of selected ids and a lazy-loading
 * flag. getAllNodesCount does not walk the tree; it sums the allChildNodesCount value stored on
 * each top-level node.
 */
package zalmerio.middleware.bl.commons.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class TreeDataModel extends DataModel {

	private static final long serialVersionUID = 5986952278514780799L;
	
	protected boolean usingLazyLoading;
	
	protected List<TreeNodeDataModel> nodes;
	
	protected Set<String> selectedIds;

	public TreeDataModel() {
		
	}
	

	/**
	 * Creates the list on the first add, so nodes stays null until a node is added or set.
	 */
	public void addNode(TreeNodeDataModel node) {
		if(nodes == null)
			nodes = new ArrayList<TreeNodeDataModel>();
		nodes.add(node);
	}
	
	/**
	 * Drops any existing top-level nodes, leaving only the given root.
	 */
	public void updateRoot(TreeNodeDataModel root) {
		nodes = new ArrayList<TreeNodeDataModel>();
		nodes.add(root);
	}

	public List<TreeNodeDataModel> getNodes() {
		return nodes;
	}

	public void setNodes(List<TreeNodeDataModel> nodes) {
		this.nodes = nodes;
	}

	public Set<String> getSelectedIds() {
		return selectedIds;
	}

	public void setSelectedIds(Set<String> selectedIds) {
		this.selectedIds = selectedIds;
	}
	
	/**
	 * Null entries are skipped and a missing list gives 0; for example, two roots storing 3 and 5
	 * give 8, with the roots themselves not counted.
	 */
	public int getAllNodesCount() {
		int count = 0;
		if(nodes != null) {
			for(TreeNodeDataModel node:nodes) {
				if(node != null)
					count += node.getAllChildNodesCount();
			}
		}
		return count;
	}


	public boolean isUsingLazyLoading() {
		return usingLazyLoading;
	}


	public void setUsingLazyLoading(boolean usingLazyLoading) {
		this.usingLazyLoading = usingLazyLoading;
	}

}
