/*
 * Builds a ShareSearchResponse describing a search so it can be shared: the application root URL,
 * the URL-encoded search term, and either an all-data flag or the start and end times of the
 * search's time filter. The search id comes from setSearchId or, failing that, from the inherited
 * model field when it holds a String. getStoreModel returns that id.
 */
package zalmerio.middleware.bl.search.executers;

import jakarta.servlet.http.HttpServletRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import zalmerio.eye.search.SearchModel;
import zalmerio.eye.search.ui.MultiSearchModelHelper;
import zalmerio.eye.site.SiteUtil;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.search.pojo.ShareSearchResponse;

public class ShareSearchBEExecuter extends BEExecuter
{
	public static final String SHARE_SEARCH_SEARCH_ID = "shareSearchSearchId";

	private HttpServletRequest request;

	protected String searchId;

	public ShareSearchBEExecuter(HttpServletRequest request)
	{
		this.request = request;
		// Every instance, including ShareSearchUrlBEExecuter, uses this same constant key.
		setCacheKey(SHARE_SEARCH_SEARCH_ID);
	}

	/**
	 * Sets the search Id
	 *
	 * @param searchId the search Id
	 */
	public void setSearchId(String searchId)
	{
		this.searchId = searchId;
	}

	@Override
	protected Object executeProcess() throws Exception
	{
		if(searchId == null)
		{
			// An id set through setSearchId takes precedence; the inherited model is read only
			// while searchId is still null.
			if(model instanceof String)
			{
				searchId = (String)model;
			}
		}
		// This local model hides the inherited field read above. With no id, the helper's
		// placeholder constant is passed in place of an id.
		SearchModel model = MultiSearchModelHelper.getSearchModelFromRequest(request, searchId != null ? searchId: MultiSearchModelHelper.DUMMY_STRING_REPLACE_WITH_ID);
		ShareSearchResponse res = new ShareSearchResponse();
		String webBaseUrl = SiteUtil.getApplicationRoot(request, true, true);
		if(webBaseUrl == null)
		{
			// An empty root stops a null from later being appended as the text "null" when the
			// link is built.
			webBaseUrl = "";
		}
		res.setUrl(webBaseUrl);
		String searchQuery = model.getSearchTerm();
		try
		{
			// Encodes the term for use in a query string, so "a b" becomes "a+b"; if encoding
			// throws, the unencoded term is kept.
			searchQuery = URLEncoder.encode(searchQuery, "UTF-8");
		}
		catch(UnsupportedEncodingException e)
		{

		}
		res.setQuery(searchQuery);
		if(model.getTimeFilter() == null)
		{
			res.setAllData(true);
		}
		else
		{
			res.setAllData(false);
			// Start and end are the filter's min and max dates in epoch milliseconds.
			res.setStartTime(model.getTimeFilter().getMinDate().getTime());
			res.setEndTime(model.getTimeFilter().getMaxDate().getTime());
		}

		return res;
	}

	@Override
	protected Object getStoreModel()
	{
		return searchId;
	}
}
