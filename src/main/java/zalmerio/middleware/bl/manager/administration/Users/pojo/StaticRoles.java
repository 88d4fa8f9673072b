/*
 * Shared role arrays for the combinations EDIT with VIEW, EDIT alone and VIEW alone.
 */
package zalmerio.middleware.bl.manager.administration.Users.pojo;

public class StaticRoles {

	public static final PermissionRole[] EDIT_VIEW= {PermissionRole.EDIT,PermissionRole.VIEW};  
	
	public static final  PermissionRole[] EDIT= {PermissionRole.EDIT};  
	
	public static final PermissionRole[] VIEW= {PermissionRole.VIEW};  
	
}
