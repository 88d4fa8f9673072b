/*
 * Fixed in-memory entitlement table that maps a user id and an application id to a role name. The
 * constructor fills the map with keys of the form "id,applicationId", and getApplicationIDandRole
 * builds the same key to look up the role.
 */
package zalmerio.ext.citigroup.security.jaas;

import java.util.HashMap;

import zalmerio.ext.citigroup.security.thirdparty.CitiGroupEntitlement;

public class CGEntitlement implements CitiGroupEntitlement{

	public HashMap applicationIdAndRole= new HashMap(); 
	
	public CGEntitlement(){
		
		applicationIdAndRole.put("app1admin,1","Application Admin");
		applicationIdAndRole.put("app1dev,1","Application Operator");
		applicationIdAndRole.put("app3admin,3","Application Admin");
		applicationIdAndRole.put("app153176admin,153176","Application Admin");
		applicationIdAndRole.put("app153176dev,153176","Application Operator");
		applicationIdAndRole.put("app35099admin,35099","Application Admin");	
		applicationIdAndRole.put("app147460admin,147460","Application Admin");	
		
		
	}
	
	/**
	 * For ("app1dev", 1) the key is "app1dev,1", which gives Application Operator; a pair that is
	 * not listed returns null.
	 */
	public String getApplicationIDandRole(String soeID, int applicationID){
		return (String)applicationIdAndRole.get(soeID+","+applicationID); 
	}
}
