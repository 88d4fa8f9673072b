/*
 * Carries one dashboard's settings and metadata as loose fields: strings, Boolean flags, JSON
 * objects and arrays from json-simple, and one untyped Object. The getters and setters store and
 * return values exactly as given, with no validation, copying or defaults, so whoever fills this
 * object decides what each field holds. The getters return the stored JSON containers themselves,
 * so a change a caller makes through a getter also changes this object.
 */
package zalmerio.middleware.bl.applications.exportDashboard.pojo.output;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class GetDashboardDetailsOutput {

    String defaultExportPath;
    /**
     * The Boolean flags here and below are wrappers that stay null until set, so readers must tell
     * null apart from false before unboxing.
     */
    Boolean scheduled;
    /**
     * This JSONArray and every JSONObject field below are returned by reference and not copied, so
     * edits through a getter alter this output.
     */
    JSONArray columns;
    String groupId;
    JSONObject timeSelectionOptions;
    JSONObject searchContext;
    Boolean uiInputsDateIsGlobal;
    String parentCacheInfoTimeRange;
    Boolean scheduledWithApp;
    String title;
    JSONObject metaData ;
    /**
     * Typed as Object, unlike the String dataGenerationInterval field, so whatever value the
     * setter was given comes back unchanged, and a caller has to check its runtime type before
     * casting.
     */
    Object  parentAppDataGenerationInterval;
    String dataGenerationInterval;
    String visibleTo;
    String id;
    Boolean active;
    /**
     * Its accessors are named getAddNew and setAddNew, so bean-style tools see this property as
     * addNew and not as isAddNew.
     */
    Boolean isAddNew;
    JSONObject cacheInfo;
    JSONObject timeFrame;
    JSONObject queryPrefix;
    JSONObject exportInfo;
    JSONObject uiInputs;

    /**
     * These three fields have no getter or setter in this class, so only code in the same package
     * can read or set them directly.
     */
    String name;
    String desc;
    Long lastUpdateTime;

    public String getDefaultExportPath() {
        return defaultExportPath;
    }

    public void setDefaultExportPath(String defaultExportPath) {
        this.defaultExportPath = defaultExportPath;
    }

    public Boolean getScheduled() {
        return scheduled;
    }

    public void setScheduled(Boolean scheduled) {
        this.scheduled = scheduled;
    }

    public JSONArray getColumns() {
        return columns;
    }

    public void setColumns(JSONArray columns) {
        this.columns = columns;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public JSONObject getTimeSelectionOptions() {
        return timeSelectionOptions;
    }

    public void setTimeSelectionOptions(JSONObject timeSelectionOptions) {
        this.timeSelectionOptions = timeSelectionOptions;
    }

    public JSONObject getSearchContext() {
        return searchContext;
    }

    public void setSearchContext(JSONObject searchContext) {
        this.searchContext = searchContext;
    }

    public Boolean getUiInputsDateIsGlobal() {
        return uiInputsDateIsGlobal;
    }

    public void setUiInputsDateIsGlobal(Boolean uiInputsDateIsGlobal) {
        this.uiInputsDateIsGlobal = uiInputsDateIsGlobal;
    }

    public String getParentCacheInfoTimeRange() {
        return parentCacheInfoTimeRange;
    }

    public void setParentCacheInfoTimeRange(String parentCacheInfoTimeRange) {
        this.parentCacheInfoTimeRange = parentCacheInfoTimeRange;
    }

    public Boolean getScheduledWithApp() {
        return scheduledWithApp;
    }

    public void setScheduledWithApp(Boolean scheduledWithApp) {
        this.scheduledWithApp = scheduledWithApp;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public JSONObject getMetaData() {
        return metaData;
    }

    public void setMetaData(JSONObject metaData) {
        this.metaData = metaData;
    }

    public Object getParentAppDataGenerationInterval() {
        return parentAppDataGenerationInterval;
    }

    public void setParentAppDataGenerationInterval(Object parentAppDataGenerationInterval) {
        this.parentAppDataGenerationInterval = parentAppDataGenerationInterval;
    }

    public String getDataGenerationInterval() {
        return dataGenerationInterval;
    }

    public void setDataGenerationInterval(String dataGenerationInterval) {
        this.dataGenerationInterval = dataGenerationInterval;
    }

    public String getVisibleTo() {
        return visibleTo;
    }

    public void setVisibleTo(String visibleTo) {
        this.visibleTo = visibleTo;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Boolean getActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public Boolean getAddNew() {
        return isAddNew;
    }

    public void setAddNew(Boolean addNew) {
        isAddNew = addNew;
    }

    public JSONObject getCacheInfo() {
        return cacheInfo;
    }

    public void setCacheInfo(JSONObject cacheInfo) {
        this.cacheInfo = cacheInfo;
    }

    public JSONObject getTimeFrame() {
        return timeFrame;
    }

    public void setTimeFrame(JSONObject timeFrame) {
        this.timeFrame = timeFrame;
    }

    public JSONObject getQueryPrefix() {
        return queryPrefix;
    }

    public void setQueryPrefix(JSONObject queryPrefix) {
        this.queryPrefix = queryPrefix;
    }

    public JSONObject getExportInfo() {
        return exportInfo;
    }

    public void setExportInfo(JSONObject exportInfo) {
        this.exportInfo = exportInfo;
    }

    public JSONObject getUiInputs() {
        return uiInputs;
    }

    public void setUiInputs(JSONObject uiInputs) {
        this.uiInputs = uiInputs;
    }
}
