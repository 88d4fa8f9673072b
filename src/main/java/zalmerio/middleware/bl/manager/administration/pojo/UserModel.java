package zalmerio.middleware.bl.manager.administration.pojo;

/**
 * A single user as a member or admin of a UserGroupModel; equality (used to remove members) is by
 * id, name and description.
 */
public class UserModel extends ModelPermission {

	private static final long serialVersionUID = -8871596021645396184L;

	public UserModel() {
	}

	public UserModel(String id, String name) {
		super(id, name);
	}
}
