package zalmerio.middleware.bl.manager.administration.pojo;

import java.util.ArrayList;
import java.util.List;

import zalmerio.middleware.bl.commons.PlainModel;
import zalmerio.middleware.bl.manager.administration.Users.pojo.PermissionRole;

/**
 * A user or group together with the roles it holds on an item; a member of both the edit and the
 * view lists holds both roles, in the order they were added.
 */
public abstract class ModelPermission extends PlainModel {

	private static final long serialVersionUID = 5109824716340528853L;

	private List<PermissionRole> roles = new ArrayList<PermissionRole>();

	public ModelPermission() {
	}

	public ModelPermission(String id, String name) {
		super(id, name);
	}

	public List<PermissionRole> getRoles() {
		return roles;
	}

	public void setRoles(List<PermissionRole> roles) {
		this.roles = roles;
	}

	public void addRole(PermissionRole role) {
		if (roles == null) {
			roles = new ArrayList<PermissionRole>();
		}
		roles.add(role);
	}
}
