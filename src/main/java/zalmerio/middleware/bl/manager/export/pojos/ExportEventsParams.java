/*
 * Carries the inputs for an events export as a mutable bean: an export type string, a list of
 * EventInfo entries each identified by a row id, and a SearchConfigWrapper. Setters store the
 * given references as they are, so callers share them.
 */
package zalmerio.middleware.bl.manager.export.pojos;

import java.util.List;

import zalmerio.middleware.bl.search.pojo.config.SearchConfigWrapper;

public class ExportEventsParams {

    protected String exportType;
    /**
     * The fields are protected, so subclasses can read and set them directly without the
     * accessors.
     */
    protected List<EventInfo> eventInfoList;
    protected SearchConfigWrapper config;

    public String getExportType() {
        return exportType;
    }

    public void setExportType(String exportType) {
        this.exportType = exportType;
    }

    public List<EventInfo> getEventInfoList() {
        return eventInfoList;
    }

    public void setEventInfoList(List<EventInfo> eventInfoList) {
        this.eventInfoList = eventInfoList;
    }

    public SearchConfigWrapper getConfig() {
        return config;
    }

    public void setConfig(SearchConfigWrapper config) {
        this.config = config;
    }
}
