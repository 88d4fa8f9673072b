/*
 * A single user's permission model; it adds nothing to ModelPermission.
 */
package zalmerio.middleware.bl.manager.administration.Users.pojo;

public class UserModel extends ModelPermission  {
	private static final long serialVersionUID = -3193708507575238408L;
	
}
