/*
 * Carries a data sync's log-scan flag, schedule text and scheduler state on top of the shared task
 * model, and works out which UI icon key shows the schedule status. Icon keys come from UI
 * mappings under the data_sync_ prefix, read through the ModelConfigurationManager singleton.
 */
package zalmerio.flux.middleware.rest.resources.administration.sync.pojo;

import zalmerio.eye.util.StringUtil;
import zalmerio.middleware.bl.commons.configuration.ModelConfigurationManager;
import zalmerio.middleware.bl.manager.administration.Tasks.pojo.TaskModel;
import zalmerio.middleware.bl.manager.administration.comps.scheduler.pojo.enums.SchedulerState;

@Deprecated
public class DataSyncModel extends TaskModel {
    protected static final String MAPPINGS_PREFIX = "data_sync_";
    protected static final String PROP_SCHEDULE_ICON = "schedule";

    protected static final String PROP_SUSPENDED_ICON = "suspended";

    protected boolean scanLogs = false;
    protected String schedule;

    /**
     * Defaults to INACTIVE, so a model whose state is never set reports the suspended icon.
     */
    protected SchedulerState schedulerState = SchedulerState.INACTIVE;


    public String getScheduleIconKey(){

        // An inactive scheduler shows the suspended icon even when a schedule is set. Otherwise a
        // null or empty schedule gives an empty key, and any other schedule gives the schedule
        // icon.
        if(SchedulerState.INACTIVE.equals(schedulerState)){
            return ModelConfigurationManager.getInstance().getUIMappingValue(MAPPINGS_PREFIX, PROP_SUSPENDED_ICON);

        }

        return StringUtil.isEmpty(schedule) ? "" : ModelConfigurationManager.getInstance().getUIMappingValue(MAPPINGS_PREFIX, PROP_SCHEDULE_ICON);

    }

    public boolean isScanLogs() {
        return scanLogs;
    }

    public String getSchedule() {
        return schedule;
    }

    public SchedulerState getSchedulerState() {
        return schedulerState;
    }

    public void setScanLogs(boolean scanLogs) {
        this.scanLogs = scanLogs;
    }

    public void setSchedule(String schedule) {
        this.schedule = schedule;
    }

    public void setSchedulerState(SchedulerState schedulerState) {
        this.schedulerState = schedulerState;
    }

}
