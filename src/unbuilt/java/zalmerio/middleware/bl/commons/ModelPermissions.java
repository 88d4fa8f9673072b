/*
 * Serializable permission settings for a model: flags choosing whether parent, app-tag or
 * specified permissions apply, plus one UserPermission list per source. Each list setter accepts
 * either ready UserPermission objects or a list of maps holding "id" and "role" entries and
 * converts the latter through loadList; because of generic erasure a List<UserPermission> can hold
 * maps at run time.
 */
package zalmerio.middleware.bl.commons;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import zalmerio.middleware.bl.manager.administration.Users.pojo.UserPermission;

public class ModelPermissions implements Serializable{

	private static final long serialVersionUID = -2529057079685872425L;
	
	protected String parentName;
	protected boolean useParentPermissions;
	protected boolean useApptagPermissions;
	protected boolean useSpecifiedPermissions;
	
	protected List<UserPermission> customPermissionsIds;
	protected List<UserPermission> parentPermissionsIds;
	protected List<UserPermission> apptagPermissionsIds;


	public void setCustomPermissionsIds(List<UserPermission> customPermissionsIds) {
		// Only the first element is checked: a non-empty ArrayList whose first item is a
		// UserPermission is stored as given, while any other list goes through loadList, so an
		// empty list becomes a new empty ArrayList and null stays null.
		if(customPermissionsIds instanceof ArrayList && !customPermissionsIds.isEmpty() &&
		customPermissionsIds.get(0)!=null && customPermissionsIds.get(0) instanceof UserPermission){
			this.customPermissionsIds = customPermissionsIds;
		} else {
			this.customPermissionsIds = loadList(customPermissionsIds);
		}
	}
	
	public void setParentPermissionsIds(List<UserPermission> parentPermissionsIds) {
		// Uses the same first-element check as setCustomPermissionsIds.
		if(parentPermissionsIds instanceof ArrayList && !parentPermissionsIds.isEmpty() && parentPermissionsIds.get(0)!=null
				&& parentPermissionsIds.get(0) instanceof UserPermission){
			this.parentPermissionsIds = parentPermissionsIds;
		} else {
			this.parentPermissionsIds = loadList(parentPermissionsIds);
		}
	}

	public void setApptagPermissionsIds(List<UserPermission> apptagPermissionsIds) {
		// Uses the same first-element check as setCustomPermissionsIds.
		if(apptagPermissionsIds instanceof ArrayList && !apptagPermissionsIds.isEmpty() && apptagPermissionsIds.get(0)!=null
				&& apptagPermissionsIds.get(0) instanceof UserPermission){
			this.apptagPermissionsIds = apptagPermissionsIds;
		}else {
			this.apptagPermissionsIds = loadList(apptagPermissionsIds);
		}
	}

	/**
	 * Converts a list of maps holding "id" and "role" entries into user permissions.
	 */
	@SuppressWarnings("rawtypes")
	private List<UserPermission> loadList(List fieldsMap) {
		List<UserPermission> result = null;
		if(fieldsMap!=null){
			result = new ArrayList<UserPermission>();
			for(Object obj : fieldsMap){
				@SuppressWarnings("unchecked")
				Map<String, Object> userObjMap = (Map<String, Object>)obj;
				String id = (String)userObjMap.get("id");
				String role = (String)userObjMap.get("role");
				// A missing "id" or "role" key passes null to the UserPermission constructor.
				UserPermission user = new UserPermission(id, role);
				result.add(user);
			}
		}
		return result;
	}
	
	public String getParentName() {
		return parentName;
	}


	public boolean isUseParentPermissions() {
		return useParentPermissions;
	}


	public boolean isUseApptagPermissions() {
		return useApptagPermissions;
	}


	public boolean isUseSpecifiedPermissions() {
		return useSpecifiedPermissions;
	}


	public List<UserPermission> getCustomPermissionsIds() {
		return customPermissionsIds;
	}


	public List<UserPermission> getParentPermissionsIds() {
		return parentPermissionsIds;
	}


	public List<UserPermission> getApptagPermissionsIds() {
		return apptagPermissionsIds;
	}

	public void setParentName(String parentName) {
		this.parentName = parentName;
	}
	
	public void setUseParentPermissions(boolean useParentPermissions) {
		this.useParentPermissions = useParentPermissions;
	}

	public void setUseApptagPermissions(boolean useApptagPermissions) {
		this.useApptagPermissions = useApptagPermissions;
	}
	
	public void setUseSpecifiedPermissions(boolean useSpecifiedPermissions) {
		this.useSpecifiedPermissions = useSpecifiedPermissions;
	}
}
