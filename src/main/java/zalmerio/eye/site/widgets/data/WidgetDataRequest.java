/*
 * Carries the settings for one widget data fetch: which gadget, dashboard and app it belongs to,
 * the query parameters, the user contexts, the filters and a set of flags for caching, export and
 * display. Callers fill it through setters and read it back through getters. The only derived
 * answers come from getRegisterId, isUserDataFilterActive and isLive, which combine several
 * fields. clone gives each copy its own parameter table while sharing every other referenced
 * object, so one request can be varied without touching the original's parameters.
 */
package zalmerio.eye.site.widgets.data;

import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.datasources.ZalmerioDataSources;

public class WidgetDataRequest implements Cloneable {
	protected static final Logger log = Logger.getLogger(WidgetDataRequest.class);
	
	/**
	 * Values for actionByConcurrentExecutions; the setter stores any int without checking it
	 * against these.
	 */
	public static final int AUTO = 0;
	public static final int WAIT = 1;
	public static final int RETURN_IMMEDIATELY = 2;
	public static final int RUN = 3;
	public static final int FORCE_RUN = 4;
	
	protected String gadgetId;
	protected String dashboardId;
	protected String appId;
	protected String gadgetType;
	protected String sourceKey;
	protected String registerId;
	
	/**
	 * Starts empty rather than null, so getParam, addParam and addAllParams work on a new
	 * instance; setParams(null) would make those three throw NullPointerException.
	 */
	protected Properties params = new Properties();
	protected boolean offline = false;
	protected boolean ui = false;
	
	protected boolean allowZoom = true;
	
	protected UserContext userContext;
	protected UserContext uiUserContext;
	
	/**
	 * Holds one of the AUTO..FORCE_RUN constants and starts at AUTO.
	 */
	protected int actionByConcurrentExecutions = AUTO;
	
	protected WidgetDataFilter dataFilter = null;
	protected WidgetDataFilter userDataFilter = null;
	
	protected String exportKey = null;
	
	protected ZalmerioDataSources zalmerioDataSources = null;
	
	protected boolean isSystem;
	
	/**
	 * Stays -1 until a caller sets it.
	 */
	protected long liveStartTime = -1;
	
	/**
	 * Stays -1 until a caller sets it.
	 */
	protected long dataLimitTime = -1;
	
	protected WidgetDataGlobalCacheInfo globalCacheInfo = null;
	
	protected boolean logQueryError = false;
	protected boolean predefined = false;
	protected boolean isCombinedGadget = false;
	protected boolean globalCache = false;
	protected boolean isDarkTheme = false;
	
	protected Object extDataObj = null;
	
	protected boolean isExport = false;
	
	
	
	public boolean isCombinedGadget() {
		return isCombinedGadget;
	}

	public void setCombinedGadget(boolean isCombinedGadget) {
		this.isCombinedGadget = isCombinedGadget;
	}

	public String getGadgetId() {
		return gadgetId;
	}

	public void setGadgetId(String gadgetId) {
		this.gadgetId = gadgetId;
	}

	public String getDashboardId() {
		return dashboardId;
	}

	public void setDashboardId(String dashboardId) {
		this.dashboardId = dashboardId;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getGadgetType() {
		return gadgetType;
	}

	public void setGadgetType(String gadgetType) {
		this.gadgetType = gadgetType;
	}

	public Properties getParams() {
		return params;
	}
	
	public String getParam(String key) {
		return params.getProperty(key);
	}

	/**
	 * Replaces the table by reference, so later changes made through the caller's Properties show
	 * up here too.
	 */
	public void setParams(Properties params) {
		this.params = params;
	}

	public void addParam(String key, String value) {
		params.setProperty(key, value);
	}
	
	/**
	 * Null is ignored; keys already present are overwritten by the incoming values.
	 */
	public void addAllParams(Map<String, String> params) {
		if (params != null) {
			this.params.putAll(params);
		}
	}
	
	public void addAllParams(Properties params) {
		if (params != null) {
			this.params.putAll(params);
		}
	}

	public boolean isOffline() {
		return offline;
	}

	public void setOffline(boolean offline) {
		this.offline = offline;
	}

	public boolean isUi() {
		return ui;
	}

	public void setUi(boolean ui) {
		this.ui = ui;
	}

	public UserContext getUserContext() {
		return userContext;
	}

	public void setUserContext(UserContext userContext) {
		this.userContext = userContext;
	}

	public int getActionByConcurrentExecutions() {
		return actionByConcurrentExecutions;
	}

	public void setActionByConcurrentExecutions(int actionByConcurrentExecutions) {
		this.actionByConcurrentExecutions = actionByConcurrentExecutions;
	}
	
	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("[gadgetId=");
		buffer.append(gadgetId);
		buffer.append(", gadgetType=");
		buffer.append(gadgetType);
		buffer.append(", isCombinedGadget=");
		buffer.append(isCombinedGadget);
		buffer.append(", params=");
		buffer.append(params);
		// The name is added only when the whole user chain is non-null, so toString never throws
		// on a partly built context.
		if (userContext != null && userContext.getUser() != null && userContext.getUser().getUser() != null) {
			buffer.append(", user=");
			buffer.append(userContext.getUser().getUser().getName());
		}
		buffer.append("]");
		return buffer.toString();
	}

	public UserContext getUiUserContext() {
		return uiUserContext;
	}

	public void setUiUserContext(UserContext uiUserContext) {
		this.uiUserContext = uiUserContext;
	}

	public boolean isAllowZoom() {
		return allowZoom;
	}

	public void setAllowZoom(boolean allowZoom) {
		this.allowZoom = allowZoom;
	}

	public WidgetDataFilter getDataFilter() {
		return dataFilter;
	}

	public void setDataFilter(WidgetDataFilter dataFilter) {
		this.dataFilter = dataFilter;
	}

	public WidgetDataFilter getUserDataFilter() {
		return userDataFilter;
	}

	public void setUserDataFilter(WidgetDataFilter userDataFilter) {
		this.userDataFilter = userDataFilter;
	}
	
	/**
	 * A user filter counts as active only if it exists and has a key of at least one character; an
	 * empty key counts as inactive.
	 */
	public boolean isUserDataFilterActive() {
		return userDataFilter != null && userDataFilter.getKey() != null && userDataFilter.getKey().length() > 0;
	}

	public String getExportKey() {
		return exportKey;
	}

	public void setExportKey(String exportKey) {
		this.exportKey = exportKey;
	}
	
	public String getSourceKey() {
		return sourceKey;
	}

	public void setSourceKey(String sourceKey) {
		this.sourceKey = sourceKey;
	}

	/**
	 * Falls back to the gadget id while no register id is set, so two requests for the same gadget
	 * share an id unless one is set explicitly.
	 */
	public String getRegisterId() {
		return registerId == null ? getGadgetId() : registerId;
	}

	public void setRegisterId(String registerId) {
		this.registerId = registerId;
	}
	
	public ZalmerioDataSources getZalmerioDataSources() {
		return zalmerioDataSources;
	}

	public void setZalmerioDataSources(ZalmerioDataSources zalmerioDataSources) {
		this.zalmerioDataSources = zalmerioDataSources;
	}

	public boolean isSystem() {
		return isSystem;
	}

	public void setSystem(boolean isSystem) {
		this.isSystem = isSystem;
	}
	
	
	
	/**
	 * Starts from the "xplg_timeRange" parameter: any value containing "live", such as "live10m",
	 * gives true. A non-default date filter then overrides that answer with its own live flag.
	 * When a user filter is present, only it is consulted, so the data filter is ignored even if
	 * the user filter's date filter is default. For example, a "live" time range with a user
	 * filter whose date filter is default stays true, while a non-default, non-live user date
	 * filter turns it false.
	 */
	public boolean isLive() {
		boolean result = false;
		if (params != null) {
			String timeRange = params.getProperty("xplg_timeRange");
			if (timeRange != null && timeRange.indexOf("live") >= 0)
				result = true;
		}
		if (userDataFilter != null) {
			if (userDataFilter.getDateFilter() != null && !userDataFilter.isDefaultDateFilter())
				result = userDataFilter.getDateFilter().isLiveOpType();
		} else {
			if (dataFilter != null && dataFilter.getDateFilter() != null && !dataFilter.isDefaultDateFilter())
				result = dataFilter.getDateFilter().isLiveOpType();
		}
		return result;
		
	}

	public long getLiveStartTime() {
		return liveStartTime;
	}

	public void setLiveStartTime(long liveStartTime) {
		this.liveStartTime = liveStartTime;
	}
	
	@Override
	public WidgetDataRequest clone() {
		WidgetDataRequest result = null;
		try {
			result= (WidgetDataRequest)super.clone();
			if (result != null && params != null) {
				result.params = (Properties)params.clone();
			}
		} catch (Exception e) {
		}
		return result;
		
	}

	public WidgetDataGlobalCacheInfo getGlobalCacheInfo() {
		return globalCacheInfo;
	}

	public void setGlobalCacheInfo(WidgetDataGlobalCacheInfo globalCacheInfo) {
		this.globalCacheInfo = globalCacheInfo;
	}
	

	public boolean isLogQueryError() {
		return logQueryError;
	}

	public void setLogQueryError(boolean logQueryError) {
		this.logQueryError = logQueryError;
	}

	public boolean isPredefined() {
		return predefined;
	}

	public void setPredefined(boolean predefined) {
		this.predefined = predefined;
	}

	public long getDataLimitTime() {
		return dataLimitTime;
	}

	public void setDataLimitTime(long dataLimitTime) {
		this.dataLimitTime = dataLimitTime;
	}

	public boolean isGlobalCache() {
		return globalCache;
	}

	public void setGlobalCache(boolean globalCache) {
		this.globalCache = globalCache;
	}

	public boolean isDarkTheme() {
		return isDarkTheme;
	}

	public void setDarkTheme(boolean darkTheme) {
		this.isDarkTheme = darkTheme;
	}

	public Object getExtDataObj() {
		return extDataObj;
	}

	public void setExtDataObj(Object extDataObj) {
		this.extDataObj = extDataObj;
	}

	public boolean isExport() {
		return isExport;
	}

	public void setExport(boolean isExport) {
		this.isExport = isExport;
	}
	

}
