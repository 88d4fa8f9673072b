/*
 * Plain model holding a data forwarder's settings between GetDataForwarderBEExecuter, which fills
 * it, and SaveDataForwarderBEExecuter, which saves it. On construction the scheduler component is
 * created and forwarders and outputTargetsIds start as empty lists. The other lists stay null
 * until a setter assigns them. Apart from accessors, only addForwarder has logic: it merges
 * ForwarderModel entries by id instead of always appending.
 */
package zalmerio.middleware.bl.manager.administration.dataForwarders.pojo;

import java.util.ArrayList;
import java.util.List;

import zalmerio.middleware.bl.commons.PlainModel;
import zalmerio.middleware.bl.manager.administration.comps.scheduler.pojo.SchedulerComponent;
import zalmerio.middleware.bl.manager.administration.forwarders.pojo.ForwarderModel;

public class DataForwardingModel extends PlainModel {
    public static final String MAPPINGS_PREFIX = "data_forwarder_";
    
    public static final String PROP_SCHEDULE_ICON = "schedule";
    public static final String PROP_SUSPENDED_ICON = "suspended";
    public static final String PROP_PAUSE_ICON = "paused";
    
    /**
     * True unless a setter changes it.
     */
    protected boolean scheduleAsapEnabled = true;
    
    protected SchedulerComponent forwarderScheduler;
    protected List<String> foldersAndLogsIds;

    
    protected String logsSourcesQuery;
    protected List<String> removedLogsIds;
    
    /**
     * Holds Object, so entries of any type can be stored. Only ForwarderModel entries are matched
     * by id in addForwarder.
     */
    protected List<Object> forwarders = new ArrayList<>();
    
    protected List<String> outputTargetsIds = new ArrayList<>();
    
    protected String scheduleIconKey;
    
    protected String scheduling;
    protected String targets;

    protected List<String> apptagIds;

    protected String templateId;

    protected String timeFrameType;
    
    /**
     * Creating the scheduler here means getForwarderScheduler returns non-null unless a null is
     * set later.
     */
    public DataForwardingModel() {
	this.forwarderScheduler = new SchedulerComponent();
    }

    public SchedulerComponent getForwarderScheduler() {
	return forwarderScheduler;
    }

    public void setForwarderScheduler(SchedulerComponent forwarderScheduler) {
	this.forwarderScheduler = forwarderScheduler;
    }
    
    public boolean isScheduleAsapEnabled() {
	return scheduleAsapEnabled;
    }

    public void setScheduleAsapEnabled(boolean scheduleAsapEnabled) {
	this.scheduleAsapEnabled = scheduleAsapEnabled;
    }

    public List<String> getFoldersAndLogsIds() {
        return foldersAndLogsIds;
    }

    public void setFoldersAndLogsIds(List<String> foldersAndLogsIds) {
        this.foldersAndLogsIds = foldersAndLogsIds;
    }

    public String getLogsSourcesQuery() {
        return logsSourcesQuery;
    }

    public void setLogsSourcesQuery(String logsSourcesQuery) {
        this.logsSourcesQuery = logsSourcesQuery;
    }

    public List<String> getRemovedLogsIds() {
        return removedLogsIds;
    }

    public void setRemovedLogsIds(List<String> removedLogsIds) {
        this.removedLogsIds = removedLogsIds;
    }
    
    /**
     * Replaces entries that are ForwarderModel with the same id as the added ForwarderModel,
     * otherwise appends. Example: with [A(id "1"), B(id "2")], adding A2(id "1") gives [A2, B],
     * while adding C(id "3") gives [A, B, C]. An object that is not a ForwarderModel, null
     * included, is always appended, even if an equal object is already there.
     */
    public void addForwarder(Object forwarderObj) {
	boolean edit = false;
	// The list can be set to null through setForwarders, so it is rebuilt here and the new item is
	// then appended.
	if(forwarders == null) {
	    forwarders = new ArrayList<>();
	}else {
	    for(int i = 0; i < forwarders.size(); i++) {
		if(forwarders.get(i) instanceof ForwarderModel && forwarderObj instanceof ForwarderModel) {
		    ForwarderModel model = (ForwarderModel)forwarders.get(i);
		    ForwarderModel addedModel = (ForwarderModel)forwarderObj;
		    
		    // The loop does not stop at the first match, so if several entries share the id, each
		    // is replaced by the same added model.
		    if(model.getId().equals(addedModel.getId())) {
			forwarders.set(i, addedModel);
			edit = true;
		    }
		}
	    }
	}
	
	// Reached with edit still false when the list was just rebuilt or no id matched.
	if(!edit) {
	    forwarders.add(forwarderObj);
	}
    }

    public String getScheduleIconKey() {
        return scheduleIconKey;
    }

    public void setScheduleIconKey(String scheduleIconKey) {
        this.scheduleIconKey = scheduleIconKey;
    }

    public String getScheduling() {
        return scheduling;
    }

    public void setScheduling(String scheduling) {
        this.scheduling = scheduling;
    }

    /**
     * Returns the model's own list, so changes made by callers affect this model directly.
     */
    public List<Object> getForwarders() {
        return forwarders;
    }

    public void setForwarders(List<Object> forwarders) {
        this.forwarders = forwarders;
    }

    public String getTargets() {
        return targets;
    }

    public void setTargets(String targets) {
        this.targets = targets;
    }

    public List<String> getOutputTargetsIds() {
        return outputTargetsIds;
    }

    public void setOutputTargetsIds(List<String> outputTargetsIds) {
        this.outputTargetsIds = outputTargetsIds;
    }
    

    public List<String> getApptagIds() {
        return apptagIds;
    }

    public void setApptagIds(List<String> apptagIds) {
        this.apptagIds = apptagIds;
    }

    public String getTemplateId() {
        return templateId;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    public String getTimeFrameType() {
        return timeFrameType;
    }

    public void setTimeFrameType(String timeFrameType) {
        this.timeFrameType = timeFrameType;
    }
}
