package zalmerio.logic.alert.engine.actions;

import org.apache.log4j.Logger;

import zalmerio.eye.automation.tasks.TaskData;
import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.automation.tasks.XpoTaskManager;
import zalmerio.logic.alert.LogicAlert;
import zalmerio.logic.alert.engine.AlertAction;

public class TaskAlertAction extends AlertAction {

	protected static Logger log = Logger.getLogger(TaskAlertAction.class);

	public static final String XPO_TASK_TYPE = "xpotask";

	protected String[] tasksId = null;

	public TaskAlertAction() {
		super();
		setType(XPO_TASK_TYPE);
	}

	/**
	 * executes all the configured tasks with the alert data
	 * 
	 * @param alert
	 * @return always true
	 */
	public boolean processAlert(LogicAlert alert) {
		XpoTaskManager mgr = XpoTaskManager.getInstance();
		// create the data object that will be sent to the task
		// and send it to all the tasks.
		for (int i = 0; i < tasksId.length; i++) {
			// Each task runs in its own try block so one failing task does not stop the rest; only
			// runtime exceptions are caught.
			try {
				XpoTask task = mgr.getXpoTaskById(tasksId[i]);
				// Every task gets its own TaskData filled from the alert, so tasks do not share a
				// data object.
				TaskData data = new TaskData();
				data.setTaskDataProperties(alert.getDataAsProperties());
				task.setTaskData(data);
				task.execute();

			} catch (RuntimeException e) {
				log.error("Failed to exe task with Id " + tasksId[i], e);
			}
		}
		return true;
	}

	public String[] getTasksId() {
		return tasksId;
	}

	public void setTasksId(String[] tasksId) {
		this.tasksId = tasksId;
	}

	/**
	 * do a proper clone
	 */
	public Object clone() {
		// The copy holds only the task ids; other state set by the base class is not carried over.
		TaskAlertAction taskAlert = new TaskAlertAction();
		String[] mytasks = this.getTasksId();
		// A null id list becomes an empty array, so the copy never holds null.
		if (mytasks == null)
			mytasks = new String[0];
		// The array is cloned so changes to one action's ids do not show in the other.
		mytasks = mytasks.clone();
		taskAlert.setTasksId(mytasks);
		return taskAlert;
	}

}
