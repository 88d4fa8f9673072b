/*
 * Saves the permissions form for a single log. The constructor points the base form at the log
 * permissions form definition, and getResultObject supplies an empty ModelPermissions. saveResult
 * casts the submitted object back to ModelPermissions and hands it with logId and type "Log" to
 * the helper, returning the helper's result.
 */
package zalmerio.middleware.bl.manager.administration.FoldersAndLogs.executers;

import zalmerio.middleware.bl.commons.ModelPermissions;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditWriter;
import zalmerio.middleware.bl.commons.forms.executers.SaveFormBEExecuter;
import zalmerio.middleware.bl.manager.administration.FoldersAndLogs.FoldersAndLogsHelper;

public class UpdateLogPermissionsFormBEExecuter extends SaveFormBEExecuter{
	
	private String logId;
	private FoldersAndLogsHelper helper = new FoldersAndLogsHelper();

	public UpdateLogPermissionsFormBEExecuter(){
		super();
		path = "administration/foldersandlogs/forms/logPermissions.json";
		
	}

	public String getLogId() {
		return logId;
	}

	public void setLogId(String logId) {
		this.logId = logId;
	}
	

	@Override
	protected Object saveResult(Object obj)
			throws Exception {
		
		// The audit entry is written before the update, so it is recorded even when the helper
		// call then fails; logId must be set beforehand or the entry and update use null.
		AuditWriter.audit(getUserContext(), "Update log permissions: " + logId, AuditActionType.CHANGE);
		ModelPermissions permissions = (ModelPermissions)obj;
		return helper.updateLogPermissions(logId, permissions, "Log");
	}

	@Override
	protected Object getResultObject() {
			
		ModelPermissions  result = new ModelPermissions();
		return result;
	}

}
