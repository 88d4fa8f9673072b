/*
 * Base of the user and group permission models, adding a role to the PlainModelType fields.
 * Jackson writes each instance wrapped in an object keyed by its subtype name, such as
 * {"userModel": {...}}, and uses that key to pick the subclass when reading.
 */
package zalmerio.middleware.bl.manager.administration.Users.pojo;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import zalmerio.middleware.bl.commons.PlainModelType;

@JsonTypeInfo(use=JsonTypeInfo.Id.NAME,include=JsonTypeInfo.As.WRAPPER_OBJECT)
@JsonSubTypes({ @JsonSubTypes.Type(value = UserModel.class, name = "userModel"), 
	@JsonSubTypes.Type(value = UserGroupModel.class, name = "userGroupModel") })
public abstract class ModelPermission  extends PlainModelType {

	private static final long serialVersionUID = -7262440705520756374L;

	private PermissionRole role  = PermissionRole.VIEW;

	public PermissionRole getRole() {
		return role;
	}

	public void setRole(PermissionRole roles) {
		this.role = roles;
	}

}
