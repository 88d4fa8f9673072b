/*
 * Deletes an existing task on request. After verify accepts the message for "editTask", the task
 * is found by id first and then by name, the same way as for execution. It is removed through the
 * task manager by its id with the user's context, and the removal is audited under the "add/edit
 * task" action. A missing task or an exception results in an error on responseMessage and a log
 * entry.
 */
package zalmerio.eye.messaging.consumers.admin.tasks;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.SiteAdministrator;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.automation.tasks.XpoTaskManager;
import zalmerio.eye.messaging.ZalmerioMessageConsumerHandler;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.site.UserContext;

public class RemoveTaskConsumerHandler extends ZalmerioMessageConsumerHandler {

	@Override
	public void messageArrived(ZalmeRioMessage message) {
		if (!verify(message, "editTask")) {
			return;
		}

		String name = null;
		try {
			SiteManagment sm = SiteManagment.getInstance();
			SiteAdministrator admin = sm.getAdminInstance();
			admin.getServerAdministrator();

			UserSecurity security = getUser(message);
			UserContext userContext = getUserContext(security);

			XpoTaskManager tasksMgr = XpoTaskManager.getInstance();
			name = message.getProperty("name");
			String id = message.getProperty("id");
			// An empty id skips the id lookup, and the name is the fallback.
			XpoTask task = (id != null && id.length() != 0) ? tasksMgr.getXpoTaskById(id) : null;
			if (task == null && name != null && name.length() > 0) {
				task = tasksMgr.getXpoTaskByName(name);
			}

			if (task == null) {
				// The error names the task by name if one is non-blank, and otherwise by id.
				if (name != null && !name.trim().equals("")) {
					responseMessage.setError("No task to delete with name " + name);
					log.error("No task to delete with name " + name);
					return;
				} else {
					responseMessage.setError("No task to delete with id " + id);
					log.error("No task to delete with id " + id);
					return;
				}
			}

			// The name is read before removal so the audit entry can still report it.
			name = task.getName();
			// Removal goes by the found task's id, even when it was looked up by name.
			tasksMgr.removeTask(task.getId(), userContext);

			AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, userContext, "CHANGE", "add/edit task",
					"TASKS", "remove task " + name);
		}

		catch (Exception e) {
			log.error("Failed to remove task " + name + " for message " + getErrorProperties(message), e);
			responseMessage.setError("Failed to remove task " + name + " for message " + getErrorProperties(message), e);
		}
	}
}
