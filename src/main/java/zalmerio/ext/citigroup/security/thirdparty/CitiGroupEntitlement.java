/*
 * Looks up an application-and-role string for a user id and a numeric application id.
 */
package zalmerio.ext.citigroup.security.thirdparty;

public interface CitiGroupEntitlement {
	
	public String getApplicationIDandRole(String userID, int appID);
}
