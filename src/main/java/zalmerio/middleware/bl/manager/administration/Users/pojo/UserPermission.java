/*
 * An id paired with a role, the entry form the users handler reads and writes for module
 * permissions.
 */
package zalmerio.middleware.bl.manager.administration.Users.pojo;

import java.io.Serializable;

public class UserPermission implements Serializable {
	private static final long serialVersionUID = -1302516512601156905L;
	private String id;
	private PermissionRole role;

	/**
	 * The role text must match a constant name exactly, so "EDIT" works while "edit" makes valueOf
	 * throw IllegalArgumentException.
	 */
	public UserPermission(String id, String role) {
		super();
		this.id = id;
		this.role = PermissionRole.valueOf(role);
	}
	
	public UserPermission(  ) {
		super();
	}
	public UserPermission(String userId, PermissionRole edit) {
		this.id=userId;
		this.role=edit;
	}

	public String getId() {
		return id;
	}

	public void setId(String userId) {
		this.id = userId;
	}

	public PermissionRole getRole() {
		return role;
	}

	public void setRole(PermissionRole role) {
		this.role = role;
	}

}
