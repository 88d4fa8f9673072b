/*
 * The two roles a permission entry can hold: VIEW or EDIT.
 */
package zalmerio.middleware.bl.manager.administration.Users.pojo;

public enum  PermissionRole {
	VIEW,EDIT
}
