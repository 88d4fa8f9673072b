package zalmerio.middleware.bl.applications.appAdminActions.dashboard.pojo.input;

import zalmerio.middleware.bl.applications.appAdminActions.pojo.input.LayoutInputObject;

/**
 * Request body for a dashboard update. Every value except layout arrives as an unparsed string, so
 * flags such as overrideDataSources or returnToActive are text, not booleans, and need parsing by
 * whoever reads them.
 */
public class UpdateDashboardInput {

    /**
     * id and appId are separate fields; the update executer reads only appId for saving and treats
     * only appId and name as mandatory.
     */
    String id;
    String appId;
    String name;
    String desc;
    String visibleTo;
    String timeFrame;
    /**
     * Interval and time values are kept as the raw strings sent by the client; no unit or range is
     * checked here.
     */
    String dataGenerationInterval;
    String type;
    String typeHeader;
    /**
     * Export and cache settings are likewise unparsed strings, passed on as received.
     */
    String exportSettings;
    String exportScheduler;
    
    String defaultExportPath;
    String cacheInfo;
    String parentCacheInfoTimeRange;
    /**
     * dataSources is free text here; the request is not rejected when it is empty or malformed.
     */
    String dataSources;
    String searchContext;
    String queryPrefix;
    String parentAppDataGenerationInterval;
    String uiInputs;
    String exportInfo;
    /**
     * Held as text, so any boolean reading must tolerate null or unexpected values.
     */
    String overrideDataSources;
    String returnToActive;
    String showDashboards;
    String actionType;
    /**
     * The token is only carried by this object; nothing in this class checks it.
     */
    String csrfToken;
    /**
     * Opaque value returned in the update response so the client can correlate replies.
     */
    String refId;
    String uiPrefs;
    
    
    
    /**
     * The only structured field; it is null when the request omits a layout.
     */
    LayoutInputObject layout;
    /**
     * @return the id
     */
    public String getId() {
        return id;
    }
    /**
     * @param id the id to set
     */
    public void setId(String id) {
        this.id = id;
    }
    /**
     * @return the appId
     */
    public String getAppId() {
        return appId;
    }
    /**
     * @param appId the appId to set
     */
    public void setAppId(String appId) {
        this.appId = appId;
    }
    /**
     * @return the name
     */
    public String getName() {
        return name;
    }
    /**
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }
    /**
     * @return the desc
     */
    public String getDesc() {
        return desc;
    }
    /**
     * @param desc the desc to set
     */
    public void setDesc(String desc) {
        this.desc = desc;
    }
    /**
     * @return the visibleTo
     */
    public String getVisibleTo() {
        return visibleTo;
    }
    /**
     * @param visibleTo the visibleTo to set
     */
    public void setVisibleTo(String visibleTo) {
        this.visibleTo = visibleTo;
    }
    /**
     * @return the timeFrame
     */
    public String getTimeFrame() {
        return timeFrame;
    }
    /**
     * @param timeFrame the timeFrame to set
     */
    public void setTimeFrame(String timeFrame) {
        this.timeFrame = timeFrame;
    }
    /**
     * @return the dataGenerationInterval
     */
    public String getDataGenerationInterval() {
        return dataGenerationInterval;
    }
    /**
     * @param dataGenerationInterval the dataGenerationInterval to set
     */
    public void setDataGenerationInterval(String dataGenerationInterval) 
    {
        this.dataGenerationInterval = dataGenerationInterval;
    }
    /**
     * @return the type
     */
    public String getType() {
        return type;
    }
    /**
     * @param type the type to set
     */
    public void setType(String type) {
        this.type = type;
    }
    /**
     * @return the typeHeader
     */
    public String getTypeHeader() {
        return typeHeader;
    }
    /**
     * @param typeHeader the typeHeader to set
     */
    public void setTypeHeader(String typeHeader) {
        this.typeHeader = typeHeader;
    }
    /**
     * @return the exportSettings
     */
    public String getExportSettings() {
        return exportSettings;
    }
    /**
     * @param exportSettings the exportSettings to set
     */
    public void setExportSettings(String exportSettings) {
        this.exportSettings = exportSettings;
    }
    /**
     * @return the exportScheduler
     */
    public String getExportScheduler() {
        return exportScheduler;
    }
    /**
     * @param exportScheduler the exportScheduler to set
     */
    public void setExportScheduler(String exportScheduler) {
        this.exportScheduler = exportScheduler;
    }
    /**
     * @return the defaultExportPath
     */
    public String getDefaultExportPath() {
        return defaultExportPath;
    }
    /**
     * @param defaultExportPath the defaultExportPath to set
     */
    public void setDefaultExportPath(String defaultExportPath) {
        this.defaultExportPath = defaultExportPath;
    }
    /**
     * @return the cacheInfo
     */
    public String getCacheInfo() {
        return cacheInfo;
    }
    /**
     * @param cacheInfo the cacheInfo to set
     */
    public void setCacheInfo(String cacheInfo) {
        this.cacheInfo = cacheInfo;
    }
    /**
     * @return the parentCacheInfoTimeRange
     */
    public String getParentCacheInfoTimeRange() {
        return parentCacheInfoTimeRange;
    }
    /**
     * @param parentCacheInfoTimeRange the parentCacheInfoTimeRange to set
     */
    public void setParentCacheInfoTimeRange(String parentCacheInfoTimeRange) {
        this.parentCacheInfoTimeRange = parentCacheInfoTimeRange;
    }
    /**
     * @return the dataSources
     */
    public String getDataSources() {
        return dataSources;
    }
    /**
     * @param dataSources the dataSources to set
     */
    public void setDataSources(String dataSources) {
        this.dataSources = dataSources;
    }
    /**
     * @return the searchContext
     */
    public String getSearchContext() {
        return searchContext;
    }
    /**
     * @param searchContext the searchContext to set
     */
    public void setSearchContext(String searchContext) {
        this.searchContext = searchContext;
    }
    /**
     * @return the queryPrefix
     */
    public String getQueryPrefix() {
        return queryPrefix;
    }
    /**
     * @param queryPrefix the queryPrefix to set
     */
    public void setQueryPrefix(String queryPrefix) {
        this.queryPrefix = queryPrefix;
    }
    /**
     * @return the parentAppDataGenerationInterval
     */
    public String getParentAppDataGenerationInterval() {
        return parentAppDataGenerationInterval;
    }
    /**
     * @param parentAppDataGenerationInterval the parentAppDataGenerationInterval to set
     */
    public void setParentAppDataGenerationInterval(String parentAppDataGenerationInterval) {
        this.parentAppDataGenerationInterval = parentAppDataGenerationInterval;
    }
    /**
     * @return the uiInputs
     */
    public String getUiInputs() {
        return uiInputs;
    }
    /**
     * @param uiInputs the uiInputs to set
     */
    public void setUiInputs(String uiInputs) {
        this.uiInputs = uiInputs;
    }
    /**
     * @return the exportInfo
     */
    public String getExportInfo() {
        return exportInfo;
    }
    /**
     * @param exportInfo the exportInfo to set
     */
    public void setExportInfo(String exportInfo) {
        this.exportInfo = exportInfo;
    }
    /**
     * @return the overrideDataSources
     */
    public String getOverrideDataSources() {
        return overrideDataSources;
    }
    /**
     * @param overrideDataSources the overrideDataSources to set
     */
    public void setOverrideDataSources(String overrideDataSources) {
        this.overrideDataSources = overrideDataSources;
    }
    /**
     * @return the returnToActive
     */
    public String getReturnToActive() {
        return returnToActive;
    }
    /**
     * @param returnToActive the returnToActive to set
     */
    public void setReturnToActive(String returnToActive) {
        this.returnToActive = returnToActive;
    }
    /**
     * @return the showDashboards
     */
    public String getShowDashboards() {
        return showDashboards;
    }
    /**
     * @param showDashboards the showDashboards to set
     */
    public void setShowDashboards(String showDashboards) {
        this.showDashboards = showDashboards;
    }
    /**
     * @return the actionType
     */
    public String getActionType() {
        return actionType;
    }
    /**
     * @param actionType the actionType to set
     */
    public void setActionType(String actionType) {
        this.actionType = actionType;
    }
    /**
     * @return the csrfToken
     */
    public String getCsrfToken() {
        return csrfToken;
    }
    /**
     * @param csrfToken the csrfToken to set
     */
    public void setCsrfToken(String csrfToken) {
        this.csrfToken = csrfToken;
    }
    /**
     * @return the refId
     */
    public String getRefId() {
        return refId;
    }
    /**
     * @param refId the refId to set
     */
    public void setRefId(String refId) {
        this.refId = refId;
    }
    /**
     * @return the uiPrefs
     */
    public String getUiPrefs() {
        return uiPrefs;
    }
    /**
     * @param uiPrefs the uiPrefs to set
     */
    public void setUiPrefs(String uiPrefs) {
        this.uiPrefs = uiPrefs;
    }
    /**
     * @return the layout
     */
    public LayoutInputObject getLayout() {
        return layout;
    }
    /**
     * @param layout the layout to set
     */
    public void setLayout(LayoutInputObject layout) {
        this.layout = layout;
    }
    
    
    
}
