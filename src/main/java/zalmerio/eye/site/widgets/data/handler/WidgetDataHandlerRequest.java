/*
 * Carries everything a widget data handler needs to produce one gadget's data: identity,
 * parameters, time filter, user contexts, cache flags and input keys. The constructor copies
 * selected fields and time parameters from a WidgetDataRequest. addParam stores values in params
 * and, by default, marks their names in keyParams. getKey builds the cache key from the data group
 * or gadget type, the owner, the filter and export keys, the data sources, the data limit time and
 * the sorted key params. clone gives the copy its own collections, and the custom serialization
 * hooks turn the transient user contexts into persistable forms and back.
 */
package zalmerio.eye.site.widgets.data.handler;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.query.inputs.InputQueryInfo;
import zalmerio.eye.entities.ZalmerioUser;
import zalmerio.eye.search.common.SearchDataCacheRep;
import zalmerio.eye.search.shredder.models.ExternalSearchDataModel;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.UserContextManager;
import zalmerio.eye.site.UserContextPersistancy;
import zalmerio.eye.site.widgets.data.WidgetDataRequest;
import zalmerio.eye.site.widgets.data.WidgetsDataHelper;
import zalmerio.eye.util.datasources.ZalmerioDataSources;

@SuppressWarnings("rawtypes")
public class WidgetDataHandlerRequest implements Cloneable, Serializable{
	private static final long serialVersionUID = -795908713502639802L;

	/**
	 * Cache outcome recorded on the request; isNotAllowUIRunning reacts only to NO_DATA and
	 * EXPIRED.
	 */
	public enum GadgetCacheResultInfo {
		NONE,
		SIMPLE,
		NO_DATA,
		EXPIRED,
		ERROR
	}
	
	protected String gadgetId;
	protected String dashboardId;
	
	protected String appId;
	protected String gadgetType;
	
	protected String gadgetDisplayName;
	
	/**
	 * Holds every parameter value, while keyParams names the subset that getKey folds into the
	 * cache key; removeParam clears a name from both.
	 */
	protected Properties params = new Properties();
	protected HashSet keyParams = new HashSet();
	
	protected DateFilter timeFilter;
	
	/**
	 * Transient, so it is not written directly; writeObject stores it through
	 * userContextPersistancy and readObject rebuilds it from there.
	 */
	protected transient UserContext userContext;
	
	protected transient UserContext uiUserContext;

	/**
	 * Serializable forms of the two user contexts, filled by writeObject only when dynamic
	 * allocation is configured.
	 */
	protected UserContextPersistancy userContextPersistancy;
	protected UserContextPersistancy uiUserContextPersistancy;
		
	/**
	 * Created lazily as a LinkedList by addGadgetId; clone casts it to LinkedList, so any other
	 * List set here makes that cast throw inside clone.
	 */
	protected List gadgetIds;
	
	protected String dataGroup;
	
	/**
	 * Transient, and on deserialization the field initializer does not run, so it comes back null;
	 * getExtData, removeExtData and addExtData all guard for that.
	 */
	protected transient HashMap extData = new HashMap();
	
	protected String baseDirectory;
	
	protected boolean offline = false;
	protected boolean ui = false;
	protected boolean allowItemClick = false;
	protected boolean allowZoom = true;
	
	protected String userFilterKey = null;
	protected String exportKey = null;
	
	protected String handlerKey = null;
	
	protected boolean isSystem = false;
	
	protected String errorTitle;
	
	protected ArrayList validationMessages = new ArrayList();

	protected boolean useCache = true;
	protected boolean forceDataGeneration = false;
	protected boolean checkRepositoryChange = false;

	protected boolean saveResultToCache = true;
	
	protected double cpuLimit = -1;
	
	protected long liveStartTime = -1;
	/**
	 * Only positive values are added to the cache key by getKey; the default -1 leaves it out.
	 */
	protected long dataLimitTime = -1;
	
	/**
	 * Stamped with the wall-clock time in milliseconds when the object is constructed, including
	 * through the copying constructor.
	 */
	protected long requestTime = System.currentTimeMillis();
	protected long resultTime = -1;
	
	protected String dataDirectoryName = null;

	protected boolean waitIfRunning = false;
	
	protected boolean allowDataGeneration =  true;
	
	protected ZalmerioDataSources zalmerioDataSources = null;
	
	protected boolean generateGadgetImage = false;
	
	protected Map<String, InputQueryInfo> allInputsKeys = null;

	/**
	 * A non-empty map makes isAllowToRunInBackground return false.
	 */
	protected Map<String, InputQueryInfo> missingInputsKeys = null;
	
	protected boolean runWithUiUserContext = false;
	
	//used to cancel previous request for the same register id  
	protected String registerId = null;
	
	protected boolean globalCache = false;
	
	//indicate that this gadget is part of combined gadget (e.g. multiple times eventset gadget)
	//if true: no need to run more than once - result will be used later for the combined gadget 
	protected boolean isCombinedGadet = false;  

	protected boolean isPredefined = false; 
	
	protected boolean isUsingBlackTheme; //used for image that use themes

	protected GadgetCacheResultInfo gadgetCacheResultInfo = null;
	
	protected boolean isFirstDeploy = false;
	
	protected boolean reuse = false;

	/**
	 * Transient, so a deserialized request always starts without a cache repository.
	 */
	protected transient SearchDataCacheRep cacheRep = null;
	
	protected boolean allowRepWriteToFile = false;
	
	//indicate gadget export request (e.g. getExportData)
	protected boolean isExport = false;
	
	protected ExternalSearchDataModel externalDataModel = null;
	
		
	public static final String PARAM_XPLG_TIME_AMOUNT = "xplg_timeAmount";
	public static final String PARAM_XPLG_TIME_UNIT = "xplg_timeUnit";
	
	public static final String PARAM_XPLG_TIME_RANGE = "xplg_timeRange";
	public static final String PARAM_XPLG_TIME_STEP = "xplg_timeStep";
	
	public static final String PARAM_FORCE_DATA_GENERATION = "forceDataGeneration";
	
	/**
	 * Shared by all instances; used for clone and deserialization failures.
	 */
	protected static final Logger log = Logger.getLogger(WidgetDataHandlerRequest.class);
		
	public WidgetDataHandlerRequest() {
	}
	
	/**
	 * Copies only the fields and parameters listed below; every other field keeps its default, and
	 * a null argument yields a request equal to the no-argument one.
	 */
	public WidgetDataHandlerRequest(WidgetDataRequest widgetDataRequest) {
		this();
		
		if (widgetDataRequest != null) {
			gadgetId = widgetDataRequest.getGadgetId();
			dashboardId = widgetDataRequest.getDashboardId();
			
			appId = widgetDataRequest.getAppId();
			gadgetType = widgetDataRequest.getGadgetType();
			
			userContext = widgetDataRequest.getUserContext();
			uiUserContext = widgetDataRequest.getUiUserContext();
	
			String xplgTimeAmount = widgetDataRequest.getParam(PARAM_XPLG_TIME_AMOUNT);
			String xplgTimeUnit = widgetDataRequest.getParam(PARAM_XPLG_TIME_UNIT);
			// Amount and unit are copied only as a pair and only when both are non-empty; for
			// example amount "5" with an empty unit copies neither.
			if ((xplgTimeAmount != null) && (xplgTimeAmount.length() > 0) && (xplgTimeUnit != null) && (xplgTimeUnit.length() > 0)) {
				addParam(PARAM_XPLG_TIME_AMOUNT, xplgTimeAmount);     
				addParam(PARAM_XPLG_TIME_UNIT, xplgTimeUnit);     
			}
			
			// Unlike the amount and unit, the range is copied whenever present, even if it is an
			// empty string.
			String xplgTimeRange = widgetDataRequest.getParam(PARAM_XPLG_TIME_RANGE);
			if (xplgTimeRange != null)
				addParam(PARAM_XPLG_TIME_RANGE, xplgTimeRange);     

			// Copied as a key param, but getKey skips this name, so it does not change the cache
			// key.
			String xplgReuseSearchTime = widgetDataRequest.getParam("xplg_reuseSearchTime");
			if (xplgReuseSearchTime != null)
				addParam("xplg_reuseSearchTime", xplgReuseSearchTime);
			
			String forceDataGenerationStr = widgetDataRequest.getParam(PARAM_FORCE_DATA_GENERATION);
			// Only the exact lowercase string "true" enables forced generation; "TRUE" or "yes"
			// leave it false.
			boolean forceDataGeneration = ((forceDataGenerationStr != null) && (forceDataGenerationStr.equals("true")));
			
			this.forceDataGeneration = forceDataGeneration;
			liveStartTime = widgetDataRequest.getLiveStartTime();		
			isCombinedGadet = widgetDataRequest.isCombinedGadget();
			
			setDataLimitTime(widgetDataRequest.getDataLimitTime());		
		}
	}

	/**
	 * super.clone copies fields by reference, so the collections and the time filter are replaced
	 * below; user contexts, data sources and maps of input keys stay shared with the original.
	 */
	public Object clone() {
		WidgetDataHandlerRequest request = null;

		try {
			// If a later step throws, request already holds this shallow copy, and that partly
			// copied object is returned after the error is logged.
			request = (WidgetDataHandlerRequest)super.clone();
		
			if (request != null) {
				// The cast requires a LinkedList; a null list stays null in the copy.
				request.gadgetIds = (gadgetIds == null) ? null : (List)((LinkedList)gadgetIds).clone();
				request.keyParams = (keyParams == null) ? null : (HashSet)keyParams.clone();
				
				request.params = (params == null) ? null : (Properties)params.clone(); 
				
				// Copied separately because extData may be null after deserialization.
				request.extData = (extData == null) ? null : (HashMap)extData.clone();
				request.timeFilter = (timeFilter == null) ? null : (DateFilter)timeFilter.clone();
				
				request.validationMessages = (validationMessages == null) ? null : (ArrayList)validationMessages.clone();
			}
		}catch(Exception e) {
			log.error("Failed to clone request " + getKey(), e);
		}
		
		return request;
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

	public String getGadgetDisplayName() {
		return gadgetDisplayName;
	}

	public void setGadgetDisplayName(String gadgetDisplayName) {
		this.gadgetDisplayName = gadgetDisplayName;
	}

	public Properties getParams() {
		return params;
	}
	
	/**
	 * Returns null when the key was never added.
	 */
	public String getParam(String key) {
		return params.getProperty(key);
	}

	public void setParams(Properties params) {
		this.params = params;
	}

	/**
	 * Defaults to making the parameter part of the cache key.
	 */
	public void addParam(String key, String value) {
		addParam(key, value, true);
	}
	
	/**
	 * Properties rejects null keys and values with a NullPointerException; a repeated key
	 * overwrites its value, and keyParams, being a set, holds it once.
	 */
	public void addParam(String key, String value, boolean useParamForKey) {
		params.setProperty(key, value);
		if (useParamForKey)
			keyParams.add(key);
	}

	/**
	 * Stores the number as its decimal string, so later reads through getParam see text.
	 */
	public void addParam(String key, int value) {
		addParam(key, value, true);
	}
	public void addParam(String key, int value, boolean useParamForKey) {
		params.setProperty(key, String.valueOf(value));
		if (useParamForKey)
			keyParams.add(key);
	}


	/**
	 * Removes the value and its key marking together, so getKey never meets a key name without a
	 * value.
	 */
	public void removeParam(String key) {
		params.remove(key);
		keyParams.remove(key);
	}
	
	public DateFilter getTimeFilter() {
		return timeFilter;
	}
	
	public void setTimeFilter(DateFilter timeFilter) {
		this.timeFilter = timeFilter;
	}

	public UserContext getUserContext() {
		return userContext;
	}

	public void setUserContext(UserContext userContext) {
		this.userContext = userContext;
	}	

	public String getDataGroup() {
		return dataGroup;
	}

	public void setDataGroup(String dataGroup) {
		this.dataGroup = dataGroup;
	}
	
	/**
	 * Example: gadgetType "bar", owner "admin", key params color=Red and size=10 give
	 * "gadgetType:bar,gadgetOwner:admin,color:red,size:10". Every name in keyParams needs a value
	 * in params, since the value is used without a null check.
	 */
	public String getKey() {
		StringBuffer buffer = new StringBuffer();
		
		// A non-empty data group replaces the gadget type, so gadgets sharing a data group share
		// one key; a null gadget type appears as "gadgetType:null".
		if ((dataGroup != null) && (dataGroup.length() > 0)) { 
			buffer.append("dataGroup:");
			buffer.append(dataGroup);
		}
		else {
			buffer.append("gadgetType:");
			buffer.append(gadgetType);
		}
		
		// The owner is added only when the context, its security user and the user entity are all
		// present.
		if (userContext != null) {
			UserSecurity user = userContext.getUser();
			if (user != null) { 
				ZalmerioUser zalmerioUser = user.getUser();
				if (zalmerioUser != null) {
					if (buffer.length() > 0)
						buffer.append(",");
					
					buffer.append("gadgetOwner:");
					buffer.append(zalmerioUser.getName());
				}
			}
		}

		
		// Blank or whitespace-only keys are left out, so they behave like null.
		if ((userFilterKey != null) && (userFilterKey.trim().length() > 0)) { 
			if (buffer.length() > 0)
				buffer.append(",");
			buffer.append("userFilterKey:");
			buffer.append(userFilterKey);
		}

		if ((exportKey != null) && (exportKey.trim().length() > 0)) { 
			if (buffer.length() > 0)
				buffer.append(",");
			buffer.append("exportKey:");
			buffer.append(exportKey);
		}

		// Uses the data sources' own key, and only when there is at least one source.
		if ((zalmerioDataSources != null) && (!zalmerioDataSources.isEmpty())) {
			if (buffer.length() > 0)
				buffer.append(",");
			buffer.append("zalmerioDataSources:");
			buffer.append(zalmerioDataSources.getKey());
		}
		
		if (dataLimitTime > 0) { 
			if (buffer.length() > 0)
				buffer.append(",");
			buffer.append("dataLimitTime:");
			buffer.append(getDataLimitTime());
		}
		
		List paramsList = new ArrayList();
		Iterator it = keyParams.iterator();
		
		String key = null;
		String value = null;
		while(it.hasNext()) {
			key = (String)it.next();
			value = params.getProperty(key);
			
			// The literal "default" is resolved against the app and dashboard before use, so two
			// dashboards with different defaults do not share a key.
			if (key.equals(PARAM_XPLG_TIME_RANGE) && (value.equals("default"))) {
				//convert default to actual value to avoid using same cache for different default values
				value = WidgetsDataHelper.getGadgetActualTimeRange(value, getAppId(), getDashboardId()); 
			}
			else if ((key.equals("xplg_reuseSearchTime")) || (key.equals("xplg_optinalSearchCacheQuery"))) {
				//reuse search time and optional search cache query are not part of the key
				continue;
			}
				
			// Values are lowercased but names are not, so "Red" and "red" give the same key while
			// "Color" and "color" differ.
			paramsList.add(key + ":" + value.toLowerCase());
			
		}
		
		// Sorting makes the key independent of the HashSet's iteration order, so equal parameter
		// sets always produce equal strings.
		Collections.sort(paramsList);
		
		for (int i = 0; i < paramsList.size(); i++) {
			buffer.append(",");
			buffer.append(paramsList.get(i));
		}
		
		return buffer.toString();
	}

	/**
	 * Creates the list on first use; duplicate ids are kept.
	 */
	public void addGadgetId(String gadgetId) {
		
		if (gadgetIds == null)
			gadgetIds = new LinkedList();
		
		gadgetIds.add(gadgetId);
	}

	public List getGadgetIds() {
		return gadgetIds;
	}

	public void setGadgetIds(List gadgetIds) {
		this.gadgetIds = gadgetIds;
	}

	public long getRequestTime() {
		return requestTime;
	}

	public void setRequestTime(long requestTime) {
		this.requestTime = requestTime;
	}

	public String getDataDirectoryName() {
		return dataDirectoryName;
	}

	public void setDataDirectoryName(String dataDirectoryName) {
		this.dataDirectoryName = dataDirectoryName;
	}

	public boolean isWaitIfRunning() {
		return waitIfRunning;
	}

	public void setWaitIfRunning(boolean waitIfRunning) {
		this.waitIfRunning = waitIfRunning;
	}

	public boolean isAllowDataGeneration() {
		return allowDataGeneration;
	}

	public void setAllowDataGeneration(boolean allowDataGeneration) {
		this.allowDataGeneration = allowDataGeneration;
	}
	
	public HashMap getExtData() {
		return extData;
	}
	
	/**
	 * Returns null both when the key is absent and when extData itself is null.
	 */
	public Object getExtData(String key) {
		return (extData == null) ? null : extData.get(key);  
	}
	
	/**
	 * Any exception from the map is swallowed, so removal is best effort.
	 */
	public void removeExtData(String key) {
		if (extData != null) {
			try {
				extData.remove(key);
			}catch(Exception e) {}
		}
	}
	public void setExtData(HashMap extData) {
		this.extData = extData;
	}
	
	/**
	 * Recreates the map when it is null, such as after deserialization.
	 */
	public void addExtData(Object key, Object value) {
		if (extData == null)
			extData = new HashMap();

		extData.put(key, value);
	}

	public String getBaseDirectory() {
		return baseDirectory;
	}

	public void setBaseDirectory(String baseDirectory) {
		this.baseDirectory = baseDirectory;
	}

	public String getErrorTitle() {
		return errorTitle;
	}

	public void setErrorTitle(String errorTitle) {
		this.errorTitle = errorTitle;
	}

	public List getValidationMessages() {
		return validationMessages;
	}

	public void setValidationMessages(ArrayList validationMessages) {
		this.validationMessages = validationMessages;
	}

	/**
	 * Appends to the existing list, so it depends on validationMessages not having been set to
	 * null.
	 */
	public void addValidationMessage(String message) {
		validationMessages.add(message);
	}
	
	public boolean isUseCache() {
		return useCache;
	}

	public void setUseCache(boolean useCache) {
		this.useCache = useCache;
	}
	
	public boolean isForceDataGeneration() {
		return forceDataGeneration;
	}

	public void setForceDataGeneration(boolean forceDataGeneration) {
		this.forceDataGeneration = forceDataGeneration;
	}

	public boolean isCheckRepositoryChange() {
		return checkRepositoryChange;
	}

	public void setCheckRepositoryChange(boolean checkRepositoryChange) {
		this.checkRepositoryChange = checkRepositoryChange;
	}

	/**
	 * Lists params values and the owner name for logging; the trailing super.toString adds the
	 * class name and identity hash, which tells apart requests with equal fields.
	 */
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		
		buffer.append("[gadgetId=");
		buffer.append(gadgetId);
		buffer.append(", gadgetType=");
		buffer.append(gadgetType);
		buffer.append(", params=");
		buffer.append(params);
		buffer.append(", keyParams=");
		buffer.append(keyParams);
		buffer.append(", timeFilter=");
		buffer.append(timeFilter);
		
		if ((userContext != null) && (userContext.getUser() != null) && ((userContext.getUser().getUser() != null))) {
			buffer.append(", user=");
			buffer.append(userContext.getUser().getUser().getName());
		}
		buffer.append(", gadgetIds=");
		buffer.append(gadgetIds);
		buffer.append(", useCache=");
		buffer.append(useCache);	
		buffer.append(", forceDataGeneration=");
		buffer.append(forceDataGeneration);	
		
		buffer.append(", object=");
		buffer.append(super.toString());

		buffer.append("]");
		
		return buffer.toString();
	}

	public boolean isSaveResultToCache() {
		return saveResultToCache;
	}

	public void setSaveResultToCache(boolean saveResultToCache) {
		this.saveResultToCache = saveResultToCache;
	}

	public UserContext getUiUserContext() {
		return uiUserContext;
	}

	public void setUiUserContext(UserContext uiUserContext) {
		this.uiUserContext = uiUserContext;
	}

	public double getCpuLimit() {
		return cpuLimit;
	}

	public void setCpuLimit(double cpuLimit) {
		this.cpuLimit = cpuLimit;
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

	public boolean isAllowItemClick() {
		return allowItemClick;
	}

	public void setAllowItemClick(boolean allowItemClick) {
		this.allowItemClick = allowItemClick;
	}

	public boolean isAllowZoom() {
		return allowZoom;
	}

	public void setAllowZoom(boolean allowZoom) {
		this.allowZoom = allowZoom;
	}

	public String getUserFilterKey() {
		return userFilterKey;
	}

	public void setUserFilterKey(String userFilterKey) {
		this.userFilterKey = userFilterKey;
	}

	public String getExportKey() {
		return exportKey;
	}

	public void setExportKey(String exportKey) {
		this.exportKey = exportKey;
	}

	public String getHandlerKey() {
		return handlerKey;
	}

	public void setHandlerKey(String handlerKey) {
		this.handlerKey = handlerKey;
	}

	public boolean isSystem() {
		return isSystem;
	}

	public void setSystem(boolean isSystem) {
		this.isSystem = isSystem;
	}

	public ZalmerioDataSources getZalmerioDataSources() {
		return zalmerioDataSources;
	}

	public void setZalmerioDataSources(ZalmerioDataSources zalmerioDataSources) {
		this.zalmerioDataSources = zalmerioDataSources;
	}

	public boolean isGenerateGadgetImage() {
		return generateGadgetImage;
	}

	public void setGenerateGadgetImage(boolean generateGadgetImage) {
		this.generateGadgetImage = generateGadgetImage;
	}

	public Map<String, InputQueryInfo> getAllInputsKeys() {
		return allInputsKeys;
	}

	public void setAllInputsKeys(Map<String, InputQueryInfo> allInputsKeys) {
		this.allInputsKeys = allInputsKeys;
	}

	/**
	 * True only when the map exists and has at least one entry.
	 */
	public boolean hasKeys() {
		return ((allInputsKeys != null) && (allInputsKeys.size() > 0));
	}

	public boolean hasKey(String key) {
		return ((allInputsKeys != null) && (allInputsKeys.containsKey(key)));
	}
	
	public Map<String, InputQueryInfo> getMissingInputsKeys() {
		return missingInputsKeys;
	}

	public void setMissingInputsKeys(Map<String, InputQueryInfo> missingInputsKeys) {
		this.missingInputsKeys = missingInputsKeys;
	}
	
	public boolean hasMissingKeys() {
		return ((missingInputsKeys != null) && (missingInputsKeys.size() > 0));
	}

	public boolean isRunWithUiUserContext() {
		return runWithUiUserContext;
	}

	public void setRunWithUiUserContext(boolean runWithUiUserContext) {
		this.runWithUiUserContext = runWithUiUserContext;
	}
	
	/**
	 * Live only when a time filter exists and reports a live operation type.
	 */
	public boolean isLiveRequest() {
		return ((timeFilter != null) && (timeFilter.isLiveOpType())); 
	}

	public boolean isAllowToRunInBackground() {
		//not allowed when input keys are missing, or for a live request without a min date
		boolean result = !hasMissingKeys();
		// isLiveRequest being true guarantees timeFilter is non-null before getMinDate is called.
		result = result && ((!isLiveRequest()) || (timeFilter.getMinDate() != null));
		return result;
	}	

	public long getLiveStartTime() {
		return liveStartTime;
	}

	public void setLiveStartTime(long liveStartTime) {
		this.liveStartTime = liveStartTime;
	}

	public long getDataLimitTime() {
		return dataLimitTime;
	}

	public void setDataLimitTime(long dataLimitTime) {
		this.dataLimitTime = dataLimitTime;
	}

	public String getRegisterId() {
		return registerId;
	}

	public void setRegisterId(String registerId) {
		this.registerId = registerId;
	}

	public boolean isGlobalCache() {
		return globalCache;
	}

	public void setGlobalCache(boolean globalCache) {
		this.globalCache = globalCache;
	}
	
	public boolean isCombinedGadet() {
		return isCombinedGadet;
	}

	public void setCombinedGadet(boolean isCombinedGadet) {
		this.isCombinedGadet = isCombinedGadet;
	}

	/**
	 * When dynamic allocation is on, the transient contexts are converted to persistable forms
	 * before default serialization writes them; any failure is ignored, leaving those fields with
	 * their previous values or null.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		try {
			if (Configuration.getInstance().isDynamicAllocation()) {
				if (userContext != null)
					userContextPersistancy = UserContextManager.getInstance().createUserContextPersistancy(userContext);
				
				if (uiUserContext != null)
					uiUserContextPersistancy = UserContextManager.getInstance().createUserContextPersistancy(uiUserContext);
			}
		}catch(Throwable t) {
			//ignored so that the object is still written
		}
		out.defaultWriteObject();
	}	

	/**
	 * defaultReadObject leaves transient fields null, so the user contexts are rebuilt from their
	 * persistable forms; a failed rebuild is logged and leaves that context null.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();

		if ((userContext == null) && (userContextPersistancy != null)) {
			try {
				userContext = UserContextManager.getInstance().createUserContextFromPersistancy(userContextPersistancy);
			}catch(Exception e) {
				log.error("Failed to load user context from userContextPersistancy for user " + userContextPersistancy.getUserName(), e);
			}
		}
		
		if ((uiUserContext == null) && (uiUserContextPersistancy != null)) {
			try {
				uiUserContext = UserContextManager.getInstance().createUserContextFromPersistancy(uiUserContextPersistancy);
			}catch(Exception e) {
				log.error("Failed to load user context from uiUserContextPersistancy for user " + uiUserContextPersistancy.getUserName(), e);
			}
		}
	}

	public boolean isPredefined() {
		return isPredefined;
	}

	public void setPredefined(boolean isPredefined) {
		this.isPredefined = isPredefined;
	}

	public GadgetCacheResultInfo getGadgetCacheResultInfo() {
		return gadgetCacheResultInfo;
	}

	public void setGadgetCacheResultInfo(GadgetCacheResultInfo gadgetCacheResultInfo) {
		this.gadgetCacheResultInfo = gadgetCacheResultInfo;
	}
	
	/**
	 * True only for a UI request whose cache info is NO_DATA or EXPIRED; NONE, SIMPLE, ERROR or
	 * null give false.
	 */
	public boolean isNotAllowUIRunning() {
		return ((isUi()) && (gadgetCacheResultInfo != null) && ((gadgetCacheResultInfo == GadgetCacheResultInfo.NO_DATA) || (gadgetCacheResultInfo == GadgetCacheResultInfo.EXPIRED)));
	}

	public boolean isFirstDeploy() {
		return isFirstDeploy;
	}

	public void setFirstDeploy(boolean firstDeploy) {
		this.isFirstDeploy = firstDeploy;
	}

	public boolean isReuse() {
		return reuse;
	}

	public void setReuse(boolean reuse) {
		this.reuse = reuse;
	}

	public SearchDataCacheRep getCacheRep() {
		return cacheRep;
	}

	public void setCacheRep(SearchDataCacheRep cacheRep) {
		this.cacheRep = cacheRep;
	}

	public boolean isAllowRepWriteToFile() {
		return allowRepWriteToFile;
	}

	public void setAllowRepWriteToFile(boolean allowRepWriteToFile) {
		this.allowRepWriteToFile = allowRepWriteToFile;
	}
	
	public boolean isExport() {
		return isExport;
	}

	public void setExport(boolean export) {
		this.isExport = export;
	}

	public ExternalSearchDataModel getExternalDataModel() {
		return externalDataModel;
	}

	public void setExternalDataModel(ExternalSearchDataModel externalDataModel) {
		this.externalDataModel = externalDataModel;
	}

	public long getResultTime() {
		return resultTime;
	}

	public void setResultTime(long resultTime) {
		this.resultTime = resultTime;
	}
}
