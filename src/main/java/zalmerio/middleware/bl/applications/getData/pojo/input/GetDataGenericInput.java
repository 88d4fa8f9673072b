/*
 * Gathers the parameters of one get-data HTTP request into a single object. The static builder
 * reads each known parameter by name into its own field. It parses four numeric ones into Long or
 * Double only when they look numeric. It then copies every parameter, known or not, into the
 * params map. Callers read either the typed fields or the raw map, and both hold the same strings
 * for the parameters read here. A field whose parameter is absent stays null.
 */
package zalmerio.middleware.bl.applications.getData.pojo.input;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.math.NumberUtils;

public class GetDataGenericInput {
	/**
	 * Flags such as activate, isAllInfo and isAdmin are kept as raw strings; nothing here turns
	 * them into booleans.
	 */
	String activate;
	String isAllInfo;
	String appDeployId;
	String appId;
	String dashboardId;
	String dateFilter;
	String dataFilter;
	String dependenciesResolution;
	String dependencyChange;
	String gadgetId;
	String gadgetTypeId;
	String isAdmin;
	String ignoreUserMeta;
	/**
	 * Set only when the timestamp parameter passes the numeric check in the builder; otherwise it
	 * stays null.
	 */
	Long timestamp;
	String init;
	String inputRuntimeKey;
	String lastUpdateTime;
	String prevGadgetType;
	String referer;
	String requestType;
	String runtimeKey;
	String source;
	String staticJsonName;
	String uiInputKey;
	String appsModelObj;
	String allowZoom;
	String liveStartTime;
	String liveKey;
	String forceDataGeneration;
	String gadgetUiInputsApplied;
	String selectedListEntries;
	/**
	 * Sizes from the request, parsed as Double; each is null when its parameter is missing or not
	 * numeric.
	 */
	Double gadgetHeight;
	Double windowWidth;
	Double windowHeight;
	
	/**
	 * Every request parameter name mapped to its value as returned by getParameter; the builder
	 * fills it with a HashMap, so iteration order is unspecified.
	 */
	Map<String, String> params;
	
	/**
	 * Returns null for a null request, so callers must check the result before use. Otherwise each
	 * typed field gets getParameter's value for the same name, which is null when that parameter
	 * is absent. For example, appId=7&timestamp=1700&windowWidth=abc gives appId "7", timestamp
	 * 1700, windowWidth null, and params holding all three names with their strings.
	 */
	public static GetDataGenericInput buildGenericGetDataInputFromRequest(HttpServletRequest request) {
		
		if (null == request) {
			return null;
		}
		
		GetDataGenericInput input = new GetDataGenericInput(); 
		
		input.setActivate(request.getParameter("activate"));
		input.setIsAllInfo(request.getParameter("isAllInfo"));
		input.setAppDeployId(request.getParameter("appDeployId"));
		input.setAppId(request.getParameter("appId"));
		input.setDashboardId(request.getParameter("dashboardId"));
		input.setDateFilter(request.getParameter("dateFilter"));
		input.setDataFilter(request.getParameter("dataFilter"));
		input.setDependenciesResolution(request.getParameter("dependenciesResolution"));
		input.setDependencyChange(request.getParameter("dependencyChange"));
		input.setGadgetId(request.getParameter("gadgetId"));
		input.setGadgetTypeId(request.getParameter("gadgetTypeId"));
		input.setIsAdmin(request.getParameter("isAdmin"));
		input.setIgnoreUserMeta(request.getParameter("ignoreUserMeta"));
		
		// tempstr is reused for each numeric parameter. A null or non-numeric value fails
		// NumberUtils.isNumber, so the field is left null rather than set to zero.
		String tempstr = request.getParameter("timestamp");
		if (NumberUtils.isNumber(tempstr)){
			input.setTimestamp(Long.parseLong(tempstr));
		}
		
		// The three size values are parsed as Double, so fractional sizes such as 812.5 are kept.
		tempstr = request.getParameter("windowWidth");
		if (NumberUtils.isNumber(tempstr)){
			input.setWindowWidth(Double.parseDouble(tempstr));
		}
		
		tempstr = request.getParameter("windowHeight");
		if (NumberUtils.isNumber(tempstr)){
			input.setWindowHeight(Double.parseDouble(tempstr));
		}
		
		tempstr = request.getParameter("gadgetHeight");
		if (NumberUtils.isNumber(tempstr)){
			input.setGadgetHeight(Double.parseDouble(tempstr));
		}
		
		
		
		// The remaining string parameters are copied as they are. allowZoom, liveStartTime,
		// liveKey and gadgetUiInputsApplied are not read by this builder and stay null unless set
		// later.
		input.setInit(request.getParameter("init"));
		input.setInputRuntimeKey(request.getParameter("inputRuntimeKey"));
		input.setLastUpdateTime(request.getParameter("lastUpdateTime"));
		input.setPrevGadgetType(request.getParameter("prevGadgetType"));
		input.setReferer(request.getParameter("referer"));
		input.setRequestType(request.getParameter("requestType"));
		input.setRuntimeKey(request.getParameter("runtimeKey"));
		input.setSource(request.getParameter("source"));
		input.setStaticJsonName(request.getParameter("staticJsonName"));
		input.setUiInputKey(request.getParameter("uiInputKey"));
		input.setAppsModelObj(request.getParameter("appsModelObj"));
		input.setSelectedListEntries(request.getParameter("selectedListEntries"));
		input.setForceDataGeneration(request.getParameter("forceDataGeneration"));
		
		// Built after the typed fields so that it also holds parameters with no field of their
		// own. Each parameter read above appears here too, under the same name.
		Map<String, String> params  = new HashMap<String, String>();
		// getParameterNames yields each name once, so a repeated parameter such as a=1&a=2 is
		// stored once, with the single value getParameter returns for it.
		Enumeration e = request.getParameterNames();

		String parameterName = null;
		
		while (e.hasMoreElements()) {
			parameterName = (String) e.nextElement();
			params.put(parameterName, request.getParameter(parameterName));
		}
		
		input.setParams(params);
		
		return input;
	}
	
	public String getStaticJsonName() {
		return staticJsonName;
	}

	public void setStaticJsonName(String staticJsonName) {
		this.staticJsonName = staticJsonName;
	}

	public String getUiInputKey() {
		return uiInputKey;
	}

	public void setUiInputKey(String uiInputKey) {
		this.uiInputKey = uiInputKey;
	}

	public String getAppsModelObj() {
		return appsModelObj;
	}

	public void setAppsModelObj(String appsModelObj) {
		this.appsModelObj = appsModelObj;
	}

	public String getAllowZoom() {
		return allowZoom;
	}

	public void setAllowZoom(String allowZoom) {
		this.allowZoom = allowZoom;
	}

	/**
	 * Returns the map itself, not a copy, so a change made by one caller is seen by every other
	 * holder of this input.
	 */
	public Map<String, String> getParams() {
		return params;
	}

	/**
	 * Stores the given map by reference; the builder passes in a freshly built HashMap.
	 */
	public void setParams(Map<String, String> params) {
		this.params = params;
	}

	public String getActivate() {
		return activate;
	}

	public void setActivate(String activate) {
		this.activate = activate;
	}

	public String getIsAllInfo() {
		return isAllInfo;
	}

	public void setIsAllInfo(String isAllInfo) {
		this.isAllInfo = isAllInfo;
	}

	public String getAppDeployId() {
		return appDeployId;
	}

	public void setAppDeployId(String appDeployId) {
		this.appDeployId = appDeployId;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getDashboardId() {
		return dashboardId;
	}

	public void setDashboardId(String dashboardId) {
		this.dashboardId = dashboardId;
	}

	public String getDateFilter() {
		return dateFilter;
	}

	public void setDateFilter(String dateFilter) {
		this.dateFilter = dateFilter;
	}

	public String getDataFilter() {
		return dataFilter;
	}

	public void setDataFilter(String dataFilter) {
		this.dataFilter = dataFilter;
	}

	public String getDependenciesResolution() {
		return dependenciesResolution;
	}

	public void setDependenciesResolution(String dependenciesResolution) {
		this.dependenciesResolution = dependenciesResolution;
	}

	public String getDependencyChange() {
		return dependencyChange;
	}

	public void setDependencyChange(String dependencyChange) {
		this.dependencyChange = dependencyChange;
	}

	public String getGadgetId() {
		return gadgetId;
	}

	public void setGadgetId(String gadgetId) {
		this.gadgetId = gadgetId;
	}

	public String getGadgetTypeId() {
		return gadgetTypeId;
	}

	public void setGadgetTypeId(String gadgetTypeId) {
		this.gadgetTypeId = gadgetTypeId;
	}

	public String getIsAdmin() {
		return isAdmin;
	}

	public void setIsAdmin(String isAdmin) {
		this.isAdmin = isAdmin;
	}

	public String getIgnoreUserMeta() {
		return ignoreUserMeta;
	}

	public void setIgnoreUserMeta(String ignoreUserMeta) {
		this.ignoreUserMeta = ignoreUserMeta;
	}

	/**
	 * May return null, so unboxing to long without a null check throws NullPointerException.
	 */
	public Long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Long timestamp) {
		this.timestamp = timestamp;
	}

	public String getInit() {
		return init;
	}

	public void setInit(String init) {
		this.init = init;
	}

	public String getInputRuntimeKey() {
		return inputRuntimeKey;
	}

	public void setInputRuntimeKey(String inputRuntimeKey) {
		this.inputRuntimeKey = inputRuntimeKey;
	}

	public String getLastUpdateTime() {
		return lastUpdateTime;
	}

	public void setLastUpdateTime(String lastUpdateTime) {
		this.lastUpdateTime = lastUpdateTime;
	}

	public String getPrevGadgetType() {
		return prevGadgetType;
	}

	public void setPrevGadgetType(String prevGadgetType) {
		this.prevGadgetType = prevGadgetType;
	}

	public String getReferer() {
		return referer;
	}

	public void setReferer(String referer) {
		this.referer = referer;
	}

	public String getRequestType() {
		return requestType;
	}

	public void setRequestType(String requestType) {
		this.requestType = requestType;
	}

	public String getRuntimeKey() {
		return runtimeKey;
	}

	public void setRuntimeKey(String runtimeKey) {
		this.runtimeKey = runtimeKey;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getLiveStartTime() {
		return liveStartTime;
	}

	public void setLiveStartTime(String liveStartTime) {
		this.liveStartTime = liveStartTime;
	}

	public String getLiveKey() {
		return liveKey;
	}

	public void setLiveKey(String liveKey) {
		this.liveKey = liveKey;
	}

	public String getForceDataGeneration() {
		return forceDataGeneration;
	}

	public void setForceDataGeneration(String forceDataGeneration) {
		this.forceDataGeneration = forceDataGeneration;
	}

	public String getGadgetUiInputsApplied() {
		return gadgetUiInputsApplied;
	}

	public void setGadgetUiInputsApplied(String gadgetUiInputsApplied) {
		this.gadgetUiInputsApplied = gadgetUiInputsApplied;
	}

	public String getSelectedListEntries() {
		return selectedListEntries;
	}

	public void setSelectedListEntries(String selectedListEntries) {
		this.selectedListEntries = selectedListEntries;
	}

	/**
	 * Null when windowWidth was absent or not numeric; unboxing it without a check throws
	 * NullPointerException.
	 */
	public Double getWindowWidth() {
		return windowWidth;
	}

	public void setWindowWidth(Double windowWidth) {
		this.windowWidth = windowWidth;
	}

	public Double getWindowHeight() {
		return windowHeight;
	}

	public void setWindowHeight(Double windowHeight) {
		this.windowHeight = windowHeight;
	}

	public Double getGadgetHeight() {
		return gadgetHeight;
	}

	public void setGadgetHeight(Double gadgetHeight) {
		this.gadgetHeight = gadgetHeight;
	}

}
