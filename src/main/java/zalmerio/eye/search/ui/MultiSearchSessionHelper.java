/*
 * Keeps one MultiSearchModelCache per HTTP session under a fixed attribute key. It creates the
 * cache on first read, and getSession() creates the session itself if the request has none.
 */
package zalmerio.eye.search.ui;

import jakarta.servlet.http.HttpServletRequest;

public class MultiSearchSessionHelper {
	public static String SEARCH_UI_CACHE_ATT_KEY = "SearchUICache";
	
	public static void setSearchUICacheToSession( HttpServletRequest request , MultiSearchModelCache searchUICache )
	{
		request.getSession().setAttribute(SEARCH_UI_CACHE_ATT_KEY, searchUICache);
	}
	
	public static MultiSearchModelCache getSearchUICacheFromSession( HttpServletRequest request )
	{
		MultiSearchModelCache cache = (MultiSearchModelCache)request.getSession().getAttribute( SEARCH_UI_CACHE_ATT_KEY );
		if( cache==null )
		{
			request.getSession().setAttribute(SEARCH_UI_CACHE_ATT_KEY, new MultiSearchModelCache() );
		}
		
		// Reads the attribute again so the caller receives the instance actually stored in the
		// session.
		return (MultiSearchModelCache)request.getSession().getAttribute( SEARCH_UI_CACHE_ATT_KEY );
	}
	

}
