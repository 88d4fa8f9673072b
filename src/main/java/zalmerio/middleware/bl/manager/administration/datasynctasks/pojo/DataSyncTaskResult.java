/*
 * Carries one data sync task between the executers and the handler: name, description, task id,
 * configuration file path and scheduler component.
 */
package zalmerio.middleware.bl.manager.administration.datasynctasks.pojo;

import zalmerio.middleware.bl.commons.results.GenericResult;
import zalmerio.middleware.bl.manager.administration.comps.scheduler.pojo.SchedulerComponent;

public class DataSyncTaskResult extends GenericResult {
	protected String name;
	protected String desc;
	/**
	 * Left null when GetDataSyncTaskBEExecuter builds a duplicate.
	 */
	protected String taskId;
	protected String confFilePath;
	protected SchedulerComponent scheduler;
	
	

	/**
	 * Starts as a success with a fresh SchedulerComponent, so getScheduler returns non-null unless
	 * setScheduler(null) is called.
	 */
	public DataSyncTaskResult() {
		super();
		this.scheduler = new SchedulerComponent();
		this.success = true;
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

	public String getConfFilePath() {
		return confFilePath;
	}

	public void setConfFilePath(String confFilePath) {
		this.confFilePath = confFilePath;
	}

	public SchedulerComponent getScheduler() {
		return scheduler;
	}

	public void setScheduler(SchedulerComponent scheduler) {
		this.scheduler = scheduler;
	}

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}
	
	
}
