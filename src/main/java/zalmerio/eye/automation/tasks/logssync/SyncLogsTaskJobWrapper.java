package zalmerio.eye.automation.tasks.logssync;

import java.io.Serializable;

//need to wrap the task with a Serializable object
public class SyncLogsTaskJobWrapper implements Serializable{
	
	private static final long serialVersionUID = 4923155891868137865L;
	
	/**
	 * The task is transient, so after serialization the wrapper's task reads back as null and must
	 * be set again.
	 */
	protected transient SyncLogsTask task = null;

	public SyncLogsTask getTask() {
		return task;
	}

	public void setTask(SyncLogsTask task) {
		this.task = task;
	}
}
