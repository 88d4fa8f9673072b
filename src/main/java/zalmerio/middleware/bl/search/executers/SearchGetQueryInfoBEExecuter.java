/*
 * Looks up information about one query string for the current user. It pairs the user context from
 * the base executer with the query in a SearchQueryInfoRequest and returns whatever SearchUtil
 * reports.
 */
package zalmerio.middleware.bl.search.executers;

import zalmerio.eye.search.SearchQueryInfoRequest;
import zalmerio.eye.search.SearchUtil;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.search.pojo.SearchQueryInfo;

public class SearchGetQueryInfoBEExecuter extends BEExecuter
{
	private String query;
	
	public SearchGetQueryInfoBEExecuter(String query) {

		this.query = query;
			
	}

	@Override
	protected Object executeProcess() throws Exception
	{
		// getUserContext is read at execution time, so the base executer must be initialised
		// before this runs.
		SearchQueryInfoRequest queryInfoRequest = new SearchQueryInfoRequest(getUserContext(), query);
		SearchQueryInfo queryInfo = SearchUtil.getSearchQueryInfo(queryInfoRequest);		
		return queryInfo;
	}

	

	
	
	
}
