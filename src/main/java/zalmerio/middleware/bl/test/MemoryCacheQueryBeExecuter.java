/*
 * Test executer that refreshes the memory cache repository for one search query and reports how
 * long it took. The query comes from setSearchQuery, and a missing query raises a missing-argument
 * exception. When no user context is attached, the context of the user named admin is used
 * instead.
 */
package zalmerio.middleware.bl.test;

import zalmerio.eye.search.computation.SearchComputationHelper;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.UserContextManager;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.exceptions.MiddlewareMissingArgumentException;

public class MemoryCacheQueryBeExecuter extends BEExecuter
{

	protected String searchQuery = null;
	
	
	@Override
	public AuditMessage getAuditMessage()
	{
		return NO_AUDIT;
	}

	@Override
	protected Object executeProcess() throws Exception
	{
		
		UserContext userContext = getUserContext();
		// The start time is taken before the checks, so the reported duration also covers them; a
		// run of 250 ms returns "Finished in 250".
		long start = System.currentTimeMillis();
		
		String query = getSearchQuery();
		if (query == null)
			throw new MiddlewareMissingArgumentException("No query argument");
		
		if (userContext == null)
			userContext =  UserContextManager.getInstance().getUserContext("admin");
			
		System.out.println("query = " + query);
		System.out.println("user = " + userContext.getUserName());
		
		SearchComputationHelper.updateMemoryCacheRepository(query, userContext);
		
		return "Finished in " + (System.currentTimeMillis() - start);
	}

	public String getSearchQuery()
	{
		return searchQuery;
	}

	public void setSearchQuery(String searchQuery)
	{
		this.searchQuery = searchQuery;
	}

}
