/*
 * Holds the fields of a request that updates a deployed app. Jackson binds it from JSON through
 * the public setters, and callers read it back through the getters. Every field is a String with
 * no initial value, so any property missing from the payload stays null.
 */
package zalmerio.middleware.bl.applications.appAdminActions.appDeploy.pojo.input;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Jackson drops properties it does not recognise instead of failing the bind, so clients may send
 * extra keys.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UpdateAppDeployInput {
    
    /**
     * The fields have package access and no defaults. Jackson fills them through the setters
     * below, so a key absent from the JSON leaves its field null rather than empty.
     */
    String id;
    String name;
    String desc;
    String defaultDashboard;
    String predefinedTimeFrames;
    /**
     * Flag-like values, such as this one and editable, are typed as String. Jackson's default
     * scalar coercion therefore stores a JSON true as the text "true", and code that needs a
     * boolean has to parse it.
     */
    String editByAdminOnly;
    String ui;
    String timeFrame;
    String dataGenerationInterval;
    String cacheInfo;
    String exportSettings;
    String dataSources;
    String dashboardsGroups;
    String editable;
    /**
     * type is stored as sent, with no check against a fixed set of values.
     */
    String type;
    
    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public String getDesc() {
        return desc;
    }
    public void setDesc(String desc) {
        this.desc = desc;
    }
    public String getDefaultDashboard() {
        return defaultDashboard;
    }
    public void setDefaultDashboard(String defaultDashboard) {
        this.defaultDashboard = defaultDashboard;
    }
    public String getPredefinedTimeFrames() {
        return predefinedTimeFrames;
    }
    public void setPredefinedTimeFrames(String predefinedTimeFrames) {
        this.predefinedTimeFrames = predefinedTimeFrames;
    }
    public String getEditByAdminOnly() {
        return editByAdminOnly;
    }
    public void setEditByAdminOnly(String editByAdminOnly) {
        this.editByAdminOnly = editByAdminOnly;
    }
    public String getUi() {
        return ui;
    }
    public void setUi(String ui) {
        this.ui = ui;
    }
    public String getTimeFrame() {
        return timeFrame;
    }
    public void setTimeFrame(String timeFrame) {
        this.timeFrame = timeFrame;
    }
    public String getDataGenerationInterval() {
        return dataGenerationInterval;
    }
    public void setDataGenerationInterval(String dataGenerationInterval)
    {
        this.dataGenerationInterval = dataGenerationInterval;
    }
    public String getCacheInfo() {
        return cacheInfo;
    }
    public void setCacheInfo(String cacheInfo) {
        this.cacheInfo = cacheInfo;
    }
    public String getExportSettings() {
        return exportSettings;
    }
    public void setExportSettings(String exportSettings) {
        this.exportSettings = exportSettings;
    }
    public String getDataSources() {
        return dataSources;
    }
    public void setDataSources(String dataSources) {
        this.dataSources = dataSources;
    }
    public String getDashboardsGroups() {
        return dashboardsGroups;
    }
    public void setDashboardsGroups(String dashboardsGroups) {
        this.dashboardsGroups = dashboardsGroups;
    }
    public String getEditable() {
        return editable;
    }
    public void setEditable(String editable) {
        this.editable = editable;
    }
    public String getType() {
        return type;
    }
    public void setType(String type) {
        this.type = type;
    }
    
    

}
