/*
 * Tree node holding an arbitrary data object, its child list, stored child counts and a map from
 * id to permission roles. The child list has three states: the shared EMPTY_NODES_LIST marks a
 * leaf, null marks children that are not loaded, and any other list holds loaded children.
 * getNodesCount reports -1 in the not-loaded state. copy keeps the leaf marker but either shares
 * the child list or drops it.
 */
package zalmerio.middleware.bl.commons.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zalmerio.middleware.bl.manager.administration.Users.pojo.PermissionRole;

public class TreeNodeDataModel implements Serializable {

	private static final long serialVersionUID = 8787335461250220393L;
	
	/**
	 * Leaf marker, compared by identity; addNode swaps it for a fresh list before adding, so this
	 * shared instance is never filled.
	 */
	public static final List<TreeNodeDataModel> EMPTY_NODES_LIST = new ArrayList<TreeNodeDataModel>();
	
	protected Object data;
	
	protected List<TreeNodeDataModel> nodes;
	
	protected int nodesCount = 0;
	
	/**
	 * Only set from outside through the setter or copy; nothing in this class computes it from the
	 * children.
	 */
	protected int allChildNodesCount = 0;
	
	protected Map<String, PermissionRole[]> roles;
	

	public TreeNodeDataModel() {
		
		nodes = EMPTY_NODES_LIST;
		
	}


	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}
	
	/**
	 * Same as copy(false): a non-leaf copy gets null children, that is, the not-loaded state.
	 */
	public TreeNodeDataModel copy() {
		return copy(false);
	}
	
	public TreeNodeDataModel copy(boolean withChilds) {
		TreeNodeDataModel result = new TreeNodeDataModel();
		// The data object and the roles map are shared with the copy, not duplicated.
		result.setData(getData());
		result.setAllChildNodesCount(getAllChildNodesCount());
		// Every branch below calls setNodes, which recomputes nodesCount, so the value copied here
		// is replaced: 0 when children become null, otherwise the list size.
		result.setNodesCount(getNodesCount());
		result.setRoles(roles);
		if(nodes == EMPTY_NODES_LIST)
			result.setNodes(EMPTY_NODES_LIST);
		else if(withChilds)
			result.setNodes(getNodes());
		else
			result.setNodes(null);
		return result;
	}

	public void addNode(TreeNodeDataModel node) {
		if(nodes == null || nodes == EMPTY_NODES_LIST)
			nodes = new ArrayList<TreeNodeDataModel>();
		nodes.add(node);
		// Keeps nodesCount equal to the list size after each add, for example 1 after the first
		// add to a leaf.
		nodesCount = nodes.size();
	}

	public List<TreeNodeDataModel> getNodes() {
		return nodes;
	}

	public void setNodes(List<TreeNodeDataModel> nodes) {
		this.nodes = nodes;
		// A null list counts as 0 here, but getNodesCount still reports -1 while nodes is null.
		nodesCount = nodes == null ? 0 : nodes.size();
	}
	
	public void removeNode(TreeNodeDataModel node) {
		if(node != null) {
			nodes.remove(node);
		}
	}
	
	/**
	 * Marks the node as a leaf by pointing at the shared sentinel; nodesCount keeps its previous
	 * value.
	 */
	public void updateNodeAsLeaf() {
		nodes = EMPTY_NODES_LIST;
	}


	public int getNodesCount() {
		// -1 signals that the children have not been loaded, which is different from a leaf with 0
		// children.
		return nodes == null ? -1 : nodesCount;
	}


	public void setNodesCount(int nodesCount) {
		this.nodesCount = nodesCount;
	}


	public int getAllChildNodesCount() {
		return allChildNodesCount;
	}


	public void setAllChildNodesCount(int allChildNodesCount) {
		this.allChildNodesCount = allChildNodesCount;
	}
	
	public PermissionRole[] getRolesById(String id) {
		PermissionRole[] result = null;
		if(roles != null)
			result = roles.get(id);
		return result;
	}

	public Map<String, PermissionRole[]> getRoles() {
		return roles;
	}

	public void setRoles(Map<String, PermissionRole[]> roles) {
		this.roles = roles;
	}
	
	/**
	 * Creates the roles map on first use; calling again with the same id overwrites the earlier
	 * array.
	 */
	public void setRoleById(String id, PermissionRole[] rolesArr) {
		if(roles == null)
			roles = new HashMap<String, PermissionRole[]>();
		roles.put(id, rolesArr);
	}

}
