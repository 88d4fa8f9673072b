/*
 * Contract for persisting the module tree for a given user context.
 */
package zalmerio.eye.util;

import zalmerio.eye.site.UserContext;

public interface ModuleStorer
{ 
	public void storeModuleTree(UserContext userContext) throws Exception;
	
}
