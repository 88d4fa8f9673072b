/*
 * Runs a one-off log scan built entirely from the message. A new ScanTask gets an id and a name,
 * is filled through the inherited updateScanTask, is executed directly and is then audited. Any
 * exception is logged and set on responseMessage.
 */
package zalmerio.eye.messaging.consumers.admin.tasks;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.automation.tasks.scan.ScanTask;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.ZalmerioUtil;

public class ExecuteLogsScanTaskConsumerHandler extends AddLogsScanTaskConsumerHandler {

	@Override
	public void messageArrived(ZalmeRioMessage message) {
		if (!verify(message, "executeTask")) {
			return;
		}

		try {

			UserSecurity security = getUser(message);
			UserContext userContext = getUserContext(security);

			ScanTask scanTask = new ScanTask();
			String id = message.getProperty("id");
			String name = message.getProperty("name");
			
			// Id rules: a given id is used as-is. Otherwise the id is derived from the name, or
			// "SDKScanTask" when there is no name, and gets "_" plus the current millis appended.
			// An empty name defaults to the id without that suffix.
			boolean addTimeStamp = true;
			if (id != null && id.length() != 0) {
				addTimeStamp = false;
			} else if ( name != null ) {
				id = ZalmerioUtil.replaceSpecialCharectersFromId(name); 
			} else {
				id = "SDKScanTask";
			} 
			
			if (name == null || name.length() == 0) {
				name = id;
			}
			
			scanTask.setId(id + ( addTimeStamp ? "_" + System.currentTimeMillis() : ""));
			scanTask.setName(name);
			
			// When updateScanTask returns false, the task is neither run nor audited, because the
			// error is already set.
			if (updateScanTask(scanTask, message, true)) {
				scanTask.execute();
				AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, userContext, "CHANGE", "execute task",
						"TASKS", "execute sdk scan task " + scanTask.getName());
			}

		} catch (Exception e) {
			log.error("Failed to execute task with parameters " + getErrorProperties(message), e);
			responseMessage.setError("Failed to execute task with parameters " + getErrorProperties(message), e);
		}
	}

}
