/*
 * Mutable request bean for saving a data forwarder, holding a model, start and end times, template
 * id, target wrappers, source query, ad hoc flag and name, time frame filter and selected sources.
 * It consists only of fields with getters and setters, with no validation or derived values.
 */
package zalmerio.middleware.bl.manager.administration.dataForwarders;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.data.forwarders.DataForwarderWrapper;
import zalmerio.middleware.bl.manager.administration.dataForwarders.pojo.DataForwardingModel;
import zalmerio.middleware.bl.manager.administration.dataForwarders.pojo.TimeFrameFilterPojo;

public class SaveDataForwarderRequest {
    protected DataForwardingModel dataForwardingModel;
    /**
     * Primitive fields default to 0 until set, and no ordering between the start and end times is
     * enforced here.
     */
    protected long startTime;
    protected long endTime;
    protected String templateId;
    protected String adHocName;
    /**
     * Starts as an empty list, so getTargets returns non-null unless setTargets is given null.
     */
    protected List<DataForwarderWrapper> targets = new ArrayList<>();
    protected String sourceQuery;
    /**
     * Defaults to false when not set.
     */
    protected boolean adHoc;
    protected TimeFrameFilterPojo timeFrameFilter;
    /**
     * Unlike targets, this list is null until it is set.
     */
    protected List<String> selectSources;

    public DataForwardingModel getDataForwardingModel() {
        return dataForwardingModel;
    }

    public void setDataForwardingModel(DataForwardingModel dataForwardingModel) {
        this.dataForwardingModel = dataForwardingModel;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public String getTemplateId() {
        return templateId;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    public List<DataForwarderWrapper> getTargets() {
        return targets;
    }

    /**
     * Stores the caller's list itself, so later changes to that list are visible through
     * getTargets.
     */
    public void setTargets(List<DataForwarderWrapper> targets) {
        this.targets = targets;
    }

    public String getSourceQuery() {
        return sourceQuery;
    }

    public void setSourceQuery(String sourceQuery) {
        this.sourceQuery = sourceQuery;
    }

    public boolean isAdHoc() {
        return adHoc;
    }

    public void setAdHoc(boolean adHoc) {
        this.adHoc = adHoc;
    }

    public TimeFrameFilterPojo getTimeFrameFilter() {
        return timeFrameFilter;
    }

    public void setTimeFrameFilter(TimeFrameFilterPojo timeFrameFilter) {
        this.timeFrameFilter = timeFrameFilter;
    }

    public List<String> getSelectSources() {
        return selectSources;
    }

    public void setSelectSources(List<String> selectSources) {
        this.selectSources = selectSources;
    }

    public String getAdHocName() {
        return adHocName;
    }

    public void setAdHocName(String adHocName) {
        this.adHocName = adHocName;
    }

}
