/*
 * Holds the UI model for a data sync task on top of TaskModel: a scan-logs flag, the schedule text
 * and the scheduler state. It picks the schedule icon key from ModelConfigurationManager mappings
 * under the "data_sync_" prefix.
 */
package zalmerio.middleware.bl.manager.administration.datasynctasks.pojo;

import zalmerio.eye.util.StringUtil;
import zalmerio.middleware.bl.commons.configuration.ModelConfigurationManager;
import zalmerio.middleware.bl.manager.administration.Tasks.pojo.TaskModel;
import zalmerio.middleware.bl.manager.administration.comps.scheduler.pojo.enums.SchedulerState;

public class DataSyncTaskModel extends TaskModel {

	
	protected static final String MAPPINGS_PREFIX = "data_sync_";
	protected static final String PROP_SCHEDULE_ICON = "schedule";
	protected static final String PROP_SUSPENDED_ICON = "suspended";

	protected boolean scanLogs = false;
	protected String scheduleStr;
	/**
	 * Defaults to INACTIVE, so a new model shows the suspended icon until a state is set.
	 */
	protected SchedulerState schedulerState = SchedulerState.INACTIVE;

	
	
	
	public DataSyncTaskModel() {
		super();
	}

	public boolean isScanLogs() {
		return scanLogs;
	}

	public void setScanLogs(boolean scanLogs) {
		this.scanLogs = scanLogs;
	}

	/**
	 * INACTIVE always gives the "suspended" mapping, whatever the schedule. Otherwise, schedule
	 * text for which StringUtil.isEmpty holds gives "", and any other text gives the "schedule"
	 * mapping. For example, an active state with schedule "daily" returns the schedule icon key.
	 */
	public String getScheduleIconKey() {
		if(SchedulerState.INACTIVE.equals(schedulerState)) {			
			return ModelConfigurationManager.getInstance().getUIMappingValue(MAPPINGS_PREFIX, PROP_SUSPENDED_ICON);
		} 
		return StringUtil.isEmpty(scheduleStr) ? "" : ModelConfigurationManager.getInstance().getUIMappingValue(MAPPINGS_PREFIX, PROP_SCHEDULE_ICON);
	}

	public void setSchedule(String scheduleStr) {
		this.scheduleStr = scheduleStr;
	}
	
	public String getSchedule() {
		return scheduleStr;
	}
	
	public SchedulerState getSchedulerState() {
		return schedulerState;
	}

	public void setSchedulerState(SchedulerState schedulerState) {
		this.schedulerState = schedulerState;
	}

	

}
