/*
 * Handles a message that adds or edits a task. After the "editTask" check, it looks up an existing
 * task by id and then by name, and validates the name. It refuses to touch an existing task unless
 * override is set, then builds a task: a fresh one from the subclass, or a clone of the found one.
 * It applies the name and description, lets the subclass hook updateTask change the task, and
 * saves and audits only when that hook returns true. Errors are reported through responseMessage
 * rather than thrown. Subclasses can call updateScheduler and createScheduler to apply a cron
 * schedule and an assigned node.
 */
package zalmerio.eye.messaging.consumers.admin.tasks;

import java.util.List;

import org.quartz.CronTrigger;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.SiteAdministrator;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.automation.tasks.XpoTaskManager;
import zalmerio.eye.messaging.ZalmerioMessageConsumerHandler;
import zalmerio.eye.scheduler.ActionJob;
import zalmerio.eye.scheduler.XpoJobDetails;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.scheduler.ui.JobBuilder;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.WebUtil;

public abstract class AbstractTaskConsumerHandler extends ZalmerioMessageConsumerHandler {

	protected abstract XpoTask createTask(ZalmeRioMessage message);
	
	@Override
	public void messageArrived(ZalmeRioMessage message) {
		if (!verify(message, "editTask"))
			return;
		String name = null;
		try {
			SiteManagment.getInstance();
			SiteAdministrator admin = SiteManagment.getAdminInstance();
			admin.getServerAdministrator();
			UserSecurity security = getUser(message);
			UserContext userContext = getUserContext(security);
		
			XpoTaskManager tasksMgr = XpoTaskManager.getInstance();
			
			name = message.getProperty("name");
			String id = message.getProperty("id");
			XpoTask task = null;
			// The id lookup comes first, and the name is only used when the id is missing or
			// matches nothing. For example, an id "7" with no match and the name "nightly" finds
			// the task named "nightly".
			if (id != null && id.length() != 0) {
				task = tasksMgr.getXpoTaskById(id);
			}
			
			if (task == null && name != null && name.length() > 0) {
				task = tasksMgr.getXpoTaskByName(name);
			}
			// When only an id is given and it matches, the name comes from that task, so the
			// checks below and setName keep it.
			if (task != null && (name == null || name.length() == 0))
				name = task.getName();
			
			// Unlike the length checks above, this trims, so a name of only spaces is rejected
			// here.
			if (name == null || name.trim().equals("")) {
				responseMessage.setError("No name was supplied.");
				log.error("Add task: no name was supplied");
				return;
			}

			/* Check correct format of name */ 
			if (WebUtil.isContainSpecialCharecter(name)) {
				responseMessage.setError("The following charecters are prohibited in the user name field: " + WebUtil.getSpecialCharectersList());
				return ;
			}

			if (task != null) {
				// The override flag defaults to false, so matching an existing id or name is an
				// error unless the sender asks to replace it.
				boolean override = message.getProperty("override", false);
				if (!override) {
					responseMessage.setError("A task with the same name or id already exists. Task name=" + name);
					return;
				}
			}

			if (task == null) {
				task = createTask(message);
				if (task == null) {
					responseMessage.setError("Unable to create task with name " + name);
					return;
				}	
				if (id != null && id.length() > 0) {
					task.setId(id);
				}
			} 
			else {
				// Edits are applied to a clone, not to the instance the manager returned.
				task = (XpoTask)task.clone();
			}
			
			task.setName(name);
			String desc = message.getProperty("description");
			// A missing description keeps the current one, but an empty string is still applied.
			if (desc != null) {
				task.setDescription(desc);
			}
			
			boolean wasUpdated = updateTask(message, task, userContext);
			if (wasUpdated) {
				tasksMgr.addXpoTask(task, userContext);
				AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL , userContext, 
						"CHANGE", "add/edit task", 
						"TASKS",  "save task " + name);
			} else {
				// This keeps a more specific error the subclass may already have set.
				if (!responseMessage.containsError())
					responseMessage.setError("Failed to add task " + name);
			}
		}
		catch (Exception e)
		{
			log.error("Failed to add task " + name + " for message " + getErrorProperties(message) ,e);
			responseMessage.setError("Failed to add task " +  name + " for message " + getErrorProperties(message), e);
		}
	}

	/**
	 * The default hook accepts the task unchanged, and subclasses override it to read their own
	 * properties.
	 */
	protected boolean updateTask(ZalmeRioMessage message, XpoTask task, UserContext userContext) throws Exception 	{
		return true;
	}
	
	/**
	 * A missing cron keeps the current schedule, an empty cron removes it, and any other value
	 * builds a new one. The assigned node is set whenever the property is present. This method
	 * always returns true.
	 */
	protected boolean updateScheduler(XpoTask task, ZalmeRioMessage message, UserContext userContext) { 
		String cron = message.getProperty("cron");
		if (cron != null) {
			if (cron.length() == 0)
				task.setSchedOp(null);
			else {
				XpoScheduledOperation schedOp = createScheduler(task, cron);
				task.setSchedOp(schedOp);
			}
		}
		
		String assignedNode = message.getProperty("assignedNode");
		if (assignedNode != null) {
			task.setAssignedNode(assignedNode);
		}
		
		return true;
	}
	
	/**
	 * The result is null when the builder returns null. The job details, the action and the first
	 * trigger all get the same "taskId_<millis>" name, which ties the trigger to its job. Two
	 * calls in the same millisecond produce the same names.
	 */
	public XpoScheduledOperation createScheduler(XpoTask task, String cronExpression) {
		XpoScheduledOperation schedOp = JobBuilder.createXpoScheduledOperation(cronExpression);
		if (schedOp != null) {
			schedOp.setExternal(true);
			// One timestamp is taken and reused, so every name built below matches.
			String currentTime = String.valueOf(System.currentTimeMillis());

			XpoJobDetails details = schedOp.getDetails();
			if (details != null)
			{
				details.setId("taskId_" + currentTime);
				details.setName("taskId_" + currentTime);
				details.setPresName(currentTime);
				details.setType("op");
				ActionJob job = new ActionJob();
				job.setActionrId("taskId_" + currentTime);
				details.setXpoJob(job);
			}

			List triggers = schedOp.getTriggers();
			if (triggers != null && triggers.size() > 0) {
				CronTrigger trigger= (CronTrigger) triggers.get(0);
				trigger.setName("taskId_" + currentTime);
				trigger.setJobName("taskId_" + currentTime);
			}
		}
		
		return schedOp;
		
	}
}
