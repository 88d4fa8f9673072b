package zalmerio.middleware.bl.manager.administration.dataForwarders.pojo;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import zalmerio.config.Configuration;
import zalmerio.middleware.bl.commons.PlainModelType;
import zalmerio.middleware.bl.commons.configuration.ModelConfigurationManager;
import zalmerio.middleware.bl.manager.administration.comps.scheduler.pojo.SchedulerComponent;
import zalmerio.middleware.bl.manager.administration.forwarders.pojo.ForwarderModel;

/**
 * <code>DataForwardingModel</code> Represent the Data Forwarding plain model.
 */
public class DataForwardingModel extends PlainModelType {

    /**
     * Read once when the class loads, defaulting to true, so changing the property requires a
     * restart.
     */
    public static boolean USE_FULL_STATUS_MESSAGE;

    static {
        USE_FULL_STATUS_MESSAGE = Configuration.getInstance().getPropertiesManager().
            getPropertyAsBoolean("data.forwarders.status.fullStatusMessage.enabled", true);
    }

    /**
     * Constant for retrieving the mappings prefix.
     */
    public static final String MAPPINGS_PREFIX = "data_forwarder_";

    /**
     * Constant for the property schedule icon.
     */
    public static final String PROP_SCHEDULE_ICON = "schedule";

    /**
     * Constant for the property disabled icon.
     */
    public static final String PROP_DISABLED_ICON = "disabled";

    /**
     * Constant for the property suspended icon.
     */
    public static final String PROP_SUSPENDED_ICON = "suspended";

    /**
     * Constant for the property streaming icon.
     */
    public static final String PROP_STREAMING_ICON = "streaming";

    /**
     * Constant for the property error icon.
     */
    public static final String PROP_ERROR_ICON = "error";

    /**
     * Constant for the property done icon.
     */
    public static final String PROP_DONE_ICON = "done";

    /**
     * Constant for the property unscheduled icon.
     */
    public static final String PROP_UNSCHEDULED_ICON = "unscheduled";

    /**
     * Constant for the ad hoc forwarder type.
     */
    public static final String TYPE_AD_HOC = "dataForwarderAdHoc";

    /**
     * Constant for a regular dataForwarder type.
     */
    public static final String TYPE_DATA_FORWARDER = "dataForwarder";

    /**
     * Constant representing a data forwarder type that is either parent or have at least one child
     */
    public static final String TYPE_DATA_FORWARDER_WITH_CHILDREN = "dataForwarderWithChildren";

    /**
     * Property used in edit mode. If this flag is enabled, schedule will be live.
     */
    protected boolean scheduleAsapEnabled = true;

    /**
     * The forwarder scheduler (used for edit flow).
     */
    protected SchedulerComponent forwarderScheduler;

    /**
     * Folders (and logs) ids - event source identifiers that this forwarder processes
     */
    protected List<String> foldersAndLogsIds;

    /**
     * Logs sources query
     */
    protected String logsSourcesQuery;

    /**
     * Logs that are deleted by the user (used when editing)
     */
    protected List<String> removedLogsIds;

    /**
     * The forwarders references
     */
    protected List<Object> forwarders = new ArrayList<>();

    /**
     * The forwarder output targets references
     */
    protected List<String> outputTargetsIds = new ArrayList<>();

    /**
     * The icon key associated to the item for the ui representation.
     */
    protected String scheduleIconKey;

    /**
     * The scheduling item to show scheduling information.
     */
    protected String scheduling;

    /**
     * The targets items to show target information.
     */
    protected String targets;

    /**
     * The last status time item to show information related to the status time.
     */
    protected String lastStatusTime;

    /**
     * The status item to show information related to the status.
     */
    protected String status;

    protected List<String> apptagIds;

    protected String templateId;

    protected TimeFrameFilterPojo timeFrameFilter = new TimeFrameFilterPojo();

    protected String timeFrameType;

    /**
     * Default constructor
     */
    public DataForwardingModel() {
        this.forwarderScheduler = new SchedulerComponent();
    }

    /**
     * <code>getForegroundColor</code> The color of the foreground.
     *
     * @return the forground color.
     */
    @JsonIgnore
    public String getForegroundColor() {
        // The foreground uses the same mapped color as the background.
        return getBackgroundColor();

    }

    /**
     * <code>getBackgroundColor</code> The color of the background.
     *
     * @return the color of the background.
     */
    @JsonIgnore
    public String getBackgroundColor() {
        // With full status messages the status may contain extra text. Only the first word is
        // looked up, e.g. "error at host" maps as "error".
        if (USE_FULL_STATUS_MESSAGE && status != null) {
            int i = status.indexOf(' ');
            // A status that starts with a space, or has none, is looked up whole.
            if (i > 0) {
                return ModelConfigurationManager.getInstance().getUIMappingValue(MAPPINGS_PREFIX, status.substring(0, i));
            }
        }

        return status == null ? null : ModelConfigurationManager.getInstance().getUIMappingValue(MAPPINGS_PREFIX, status);
    }


    /**
     * Method used when you have different types of forwarders.
     * @param forwarderObj - possible types - Mapping and ForwarderModel
     */
    public void addForwarder(Object forwarderObj) {
        // Replaces an existing ForwarderModel with the same id in place, or appends the forwarder
        // otherwise. Mapping objects are never matched, so they are always appended.
        boolean edit = false;
        if(forwarders == null)
            forwarders = new ArrayList<>();

        else {
            for (int i = 0; i < forwarders.size(); i++) {
                if(forwarders.get(i) instanceof ForwarderModel) {
                    ForwarderModel model = (ForwarderModel) forwarders.get(i);
                    if(forwarderObj instanceof ForwarderModel) {
                        ForwarderModel addedModel = (ForwarderModel) forwarderObj;
                        // An existing model with a null id throws NullPointerException here.
                        if(model.getId().equals(addedModel.getId())) {
                            // The loop does not stop after a match, so every entry with this id is
                            // replaced.
                            forwarders.set(i, addedModel);
                            edit = true;
                        }
                    }
                }
            }
        }

        if(!edit)
            forwarders.add(forwarderObj);
    }

    public void setScheduleAsapEnabled(boolean scheduleAsapEnabled) {
        this.scheduleAsapEnabled = scheduleAsapEnabled;
    }

    public void setForwarderScheduler(SchedulerComponent forwarderScheduler) {
        this.forwarderScheduler = forwarderScheduler;
    }

    public void setFoldersAndLogsIds(List<String> foldersAndLogsIds) {
        this.foldersAndLogsIds = foldersAndLogsIds;
    }

    public void setLogsSourcesQuery(String logsSourcesQuery) {
        this.logsSourcesQuery = logsSourcesQuery;
    }

    public void setRemovedLogsIds(List<String> removedLogsIds) {
        this.removedLogsIds = removedLogsIds;
    }

    public void setForwarders(List<Object> forwarders) {
        // Targets sent in a request body arrive as maps; they become forwarder models as the
        // replay form's targets do. Models and wrappers are kept as they are.
        if (forwarders != null) {
            List<Object> typed = new ArrayList<>();
            for (Object forwarder : forwarders) {
                if (forwarder instanceof Map) {
                    DataForwarderFormInput input = new DataForwarderFormInput();
                    input.setTargets(Collections.singletonList(forwarder));
                    typed.addAll(input.getTargets());
                } else {
                    typed.add(forwarder);
                }
            }
            forwarders = typed;
        }
        this.forwarders = forwarders;
    }

    public void setOutputTargetsIds(List<String> outputTargetsIds) {
        this.outputTargetsIds = outputTargetsIds;
    }

    public void setScheduleIconKey(String scheduleIconKey) {
        this.scheduleIconKey = scheduleIconKey;
    }

    public void setScheduling(String scheduling) {
        this.scheduling = scheduling;
    }

    public void setTargets(String targets) {
        this.targets = targets;
    }

    public void setLastStatusTime(String lastStatusTime) {
        this.lastStatusTime = lastStatusTime;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setApptagIds(List<String> apptagIds) {
        this.apptagIds = apptagIds;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    public void setTimeFrameFilter(TimeFrameFilterPojo timeFrameFilter) {
        this.timeFrameFilter = timeFrameFilter;
    }

    public void setTimeFrameType(String timeFrameType) {
        this.timeFrameType = timeFrameType;
    }

    public boolean isScheduleAsapEnabled() {
        return scheduleAsapEnabled;
    }

    public SchedulerComponent getForwarderScheduler() {
        return forwarderScheduler;
    }

    public List<String> getFoldersAndLogsIds() {
        return foldersAndLogsIds;
    }

    public String getLogsSourcesQuery() {
        return logsSourcesQuery;
    }

    public List<String> getRemovedLogsIds() {
        return removedLogsIds;
    }

    public List<Object> getForwarders() {
        return forwarders;
    }

    public List<String> getOutputTargetsIds() {
        return outputTargetsIds;
    }

    public String getScheduleIconKey() {
        return scheduleIconKey;
    }

    public String getScheduling() {
        return scheduling;
    }

    public String getTargets() {
        return targets;
    }

    public String getLastStatusTime() {
        return lastStatusTime;
    }

    public String getStatus() {
        return status;
    }

    public List<String> getApptagIds() {
        return apptagIds;
    }

    public String getTemplateId() {
        return templateId;
    }

    public TimeFrameFilterPojo getTimeFrameFilter() {
        return timeFrameFilter;
    }

    public String getTimeFrameType() {
        return timeFrameType;
    }

}
