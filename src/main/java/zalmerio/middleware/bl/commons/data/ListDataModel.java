/*
 * Flat list model that adds a list of items, a set of selected ids and a map from item id to
 * permission roles. The roles map is created on the first setRoleById, and role lookups return
 * null when no map exists or the id has no entry.
 */
package zalmerio.middleware.bl.commons.data;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import zalmerio.middleware.bl.manager.administration.Users.pojo.PermissionRole;

public class ListDataModel extends DataModel {

	private static final long serialVersionUID = 1704322631524645545L;
	
	protected List<Object> list;
	
	protected Set<String> selectedIds;
	
	protected Map<String, PermissionRole[]> roles;
	

	public ListDataModel() {
		
	}


	public List<Object> getList() {
		return list;
	}

	public void setList(List<Object> list) {
		this.list = list;
	}

	public Set<String> getSelectedIds() {
		return selectedIds;
	}

	public void setSelectedIds(Set<String> selectedIds) {
		this.selectedIds = selectedIds;
	}
	
	public PermissionRole[] getRolesById(String id) {
		PermissionRole[] result = null;
		if(roles != null)
			result = roles.get(id);
		return result;
	}

	/**
	 * Replaces the whole map with the caller's map, so later setRoleById calls write into that
	 * same map.
	 */
	public void setRoles(Map<String, PermissionRole[]> roles) {
		this.roles = roles;
	}
	
	/**
	 * Creates the map on first use; calling again with the same id overwrites the earlier array.
	 */
	public void setRoleById(String id, PermissionRole[] rolesArr) {
		if(roles == null)
			roles = new HashMap<String, PermissionRole[]>();
		roles.put(id, rolesArr);
	}

}
