package zalmerio.eye.site;

import java.util.HashMap;
import java.util.HashSet;

import zalmerio.config.Configuration;

/**
 * Per-user view state: which slides are open, and the page and selected tab for each application.
 */
public class ViewContext 
{

	/**
	 * Comma-separated slide ids, read once at class load. Entries are not trimmed, so "a, b"
	 * yields " b".
	 */
	final protected static String defaultsSlidesOpen = Configuration.getInstance().getPropertiesManager().getProperty("view.slidesOpen", "rootModule,workspaces,logLocation");
	
	public static final String MODULES_SLIDE_ID = "rootModule";
	public static final String VERIFIERS_SLIDE_ID = "rootVerifier";
	public static final String ENTERPRISE_SLIDE_ID = "rootEnterprise";
	public static final String USER_SEARCH_SLIDE_ID = "UserSearch";
	public static final String WORKSPACES_SLIDE_ID = "rootWorkspace";
	public static final String LOG_FIND_ID = "logFind";
	public static final String LOG_TOOLS_ID = "logTools";
	public static final String LOG_LOCATION_ID = "logLocation";
	public static final String LOG_FILTERS_ID = "logFilters";
	public static final String TRANSACTION_DETECTION_THRESHOLDS_ID = "transactionDetectionSlides"; 
	
	public HashSet mainSlidesOpen = new HashSet();
	
	public HashMap usedAppPage = new HashMap();
	
	public String managementWidth;

	/**
	 * Set a specific slide to be opened.
	 * @param slideId
	 */
	public void setSlideOpen(String slideId)
	{
		if (null != slideId)
		{
			mainSlidesOpen.add(slideId);
		}
	}
	
	/**
	 * Removes a specific slide from the open slides.
	 * @param slideId
	 */
	public void setSlideClose(String slideId)
	{
		if (null != slideId)
		{
			mainSlidesOpen.remove(slideId);
		}
	}
	
	/**
	 * Add or remove the specific slideId from the open slides
	 * 
	 * @param slideId
	 * @param b if true then the slide will be added to the open slides. If
	 * false then it will be removed
	 */
	public void updateSlideOpen(String slideId, boolean b)
	{
		if (b)
		{
			setSlideOpen(slideId);
		}
		else
		{
			setSlideClose(slideId);
		}
	}

	/**
	 * Adds all default slideId to be open.
	 */
	public void updateDefaultOpenSlides()
	{
		// Opens the defaults without closing any slide that is already open.
		String[] slides = defaultsSlidesOpen.split(",");
		for (int i=0; i<slides.length; i++)
		{
			setSlideOpen(slides[i]);
		}
	}
	
	/**
	 * @param slideId
	 * @return true if a specific slideId is open or false if not
	 */
	public boolean isSlideOpen(String slideId)
	{
		// A null id is never open.
		return (slideId != null && mainSlidesOpen.contains(slideId));
	}

	/**
	 * @param appId This is the id of the application.
	 * @param page This is the id of the page the application should be
	 * displayed.
	 */
	public void setUsePage(String appId, String page)
	{
		// An empty appId or page is ignored and the existing page is kept.
		if (appId != null && appId.length() > 0 && page != null && page.length() > 0)
		{
			AppViewContext appContext = getAppViewContext(appId, true);
			appContext.page = page;
		}
	}

	public void removeUsePage( String appId )
	{
		AppViewContext appContext = getAppViewContext(appId, true);
		appContext.page = null;
	}
	
	/**
	 * @param appId This is the id of the application.
	 * @return the page to be used for the application / or null is none.
	 */
	public String getUsePage(String appId)
	{
		if (appId != null)
		{
			// Uses create=true, so reading the page for a new appId registers an empty context.
			AppViewContext appContext = getAppViewContext(appId, true);
			return appContext.page;
		}

		return null;
	}
	
	/**
	 * Set the selected tab across a page reloads.
	 * 
	 * @param appId the application unique id
	 * @param selTabId the selected tab id for this application page.
	 */
	public void setSelectedTab(String appId, String selTabId)
	{
		if (appId != null && appId.length() > 0)
		{
			AppViewContext appContext = getAppViewContext(appId, true);
			// A null selTabId clears the selection.
			appContext.selectedTab = selTabId;
		}
	}

	/**
	 * Return the selected tab of that application.
	 * 
	 * @param appId the unique id of the application
	 * @return null if none or the selected tab id. 
	 */
	public String getSelectedTab(String appId)
	{
		if (appId == null)
		{
			return null;
		}
		AppViewContext appContext = getAppViewContext(appId, true);
		return appContext.selectedTab;
	}
	
	/**
	 * @param appId
	 * @param create
	 * @return the appViewContext for the given appId and create it if needed
	 */
	public AppViewContext getAppViewContext(String appId, boolean create)
	{
		// A null appId returns null even when create is true. With create false, an unknown id
		// also returns null.
		if (appId == null)
		{
			return null;
		}
		AppViewContext appContext = (AppViewContext)usedAppPage.get(appId);
		if(create && appContext==null)
		{
			appContext = new AppViewContext();
			usedAppPage.put(appId, appContext);
		}
		return appContext;
	}
}
