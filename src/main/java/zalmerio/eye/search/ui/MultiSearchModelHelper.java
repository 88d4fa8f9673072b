/*
 * Static entry points that reach the per-session MultiSearchModelCache from a servlet request.
 * Each method gets or creates the session cache through MultiSearchSessionHelper. It then stores,
 * looks up, removes or pauses a model by search id.
 */
package zalmerio.eye.search.ui;

import jakarta.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

import zalmerio.eye.search.SearchModel;
import zalmerio.eye.util.StringUtil;

public class MultiSearchModelHelper {
	public static final String SEARCH_ID_PARAM_NAME = "searchId";
	public static String DUMMY_STRING_REPLACE_WITH_ID = "DUMMY_ID";
	
	public static void updateModelInRequest( HttpServletRequest request , SearchModel model, String searchId )
	{
		MultiSearchModelCache searchUICacheFromSession = MultiSearchSessionHelper.getSearchUICacheFromSession(request);
		// searchId must be non-null here because Guava caches reject null keys; the emptiness
		// check below only guards setSearchId.
		searchUICacheFromSession.put( searchId, model );
		// Writes the same cache object back under its session attribute after the put.
		MultiSearchSessionHelper.setSearchUICacheToSession(request, searchUICacheFromSession);
		
		if( StringUtil.isNotEmpty( searchId ))
			model.setSearchId( searchId );
	}
	
	public static SearchModel getSearchModelFromRequest( HttpServletRequest request, String searchId )
	{
		// the placeholder instance means the id is taken from the request parameter
		if( searchId == DUMMY_STRING_REPLACE_WITH_ID )
		{
			// The request parameter is consulted only when the caller passed that exact reference,
			// not an equal string. If the parameter is missing or empty, the placeholder text
			// itself becomes the cache key.
			String tmpSearchId = request.getParameter( SEARCH_ID_PARAM_NAME );
			if( StringUtils.isNotEmpty(tmpSearchId) )
				searchId = tmpSearchId;
		}

		MultiSearchModelCache searchUICacheFromSession = MultiSearchSessionHelper.getSearchUICacheFromSession(request);
		SearchModel searchModel = searchUICacheFromSession.get(searchId);
		if( searchModel!=null )
		{
			// Stamps the resolved id onto the model, so a model found through the request
			// parameter carries that id.
			searchModel.setSearchId( searchId );
		}
		
		return searchModel;
	}
	
	public static boolean clearModelFromRequest( HttpServletRequest request, String searchId  )
	{
		MultiSearchModelCache searchUICacheFromSession = MultiSearchSessionHelper.getSearchUICacheFromSession(request);
		// Returns true only if a model was cached, and its search is then stopped by the cache's
		// removal listener.
		return searchUICacheFromSession.remove( searchId );
	}
	
	public static boolean pauseModelFromRequest( HttpServletRequest request, String searchId  )
	{
		MultiSearchModelCache searchUICacheFromSession = MultiSearchSessionHelper.getSearchUICacheFromSession(request);
		return searchUICacheFromSession.pause( searchId );
	}
}
