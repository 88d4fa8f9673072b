/*
 * Returns the user's search history through a SearchHandler. The caller may inject a handler;
 * otherwise one is built from the stored request at execution time.
 */
package zalmerio.middleware.bl.search.executers;

import jakarta.servlet.http.HttpServletRequest;

import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.search.SearchHandler;
import zalmerio.middleware.bl.search.pojo.SearchHistory;

public class SearchHistoryBEExecuter extends BEExecuter
{
	private HttpServletRequest request;
	private SearchHandler handler;

	@Override
	public AuditMessage getAuditMessage() {
		return BEExecuter.NO_AUDIT;
	}

	public SearchHistoryBEExecuter(HttpServletRequest request)
	{
		this.request = request;
	}

	/**
	 * An injected handler is used as given, and executeProcess does not call setRequest or
	 * setModel on it.
	 */
	public void setHandler(SearchHandler handler)
	{
		this.handler = handler;
	}

	@Override
	protected Object executeProcess() throws Exception
	{
		// Lazy creation sets the request before setModel, the same order the other search
		// executers use.
		if (this.handler == null)
		{
			this.handler = new SearchHandler();
			this.handler.setRequest(request);
			this.handler.setModel();
		}
		SearchHistory searchHistory = this.handler.getSearchHistory();				
		return searchHistory;
	}
}
