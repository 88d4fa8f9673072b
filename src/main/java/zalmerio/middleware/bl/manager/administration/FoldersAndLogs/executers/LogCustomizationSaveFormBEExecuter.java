/*
 * Saves a submitted log customization form for one log through the helper and audits the change.
 * It uses the same form path as LogCustomizationFormBEExecuter.
 */
package zalmerio.middleware.bl.manager.administration.FoldersAndLogs.executers;

import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditWriter;
import zalmerio.middleware.bl.commons.forms.executers.SaveFormBEExecuter;
import zalmerio.middleware.bl.exceptions.MiddlewareException;
import zalmerio.middleware.bl.manager.administration.FoldersAndLogs.FoldersAndLogsHelper;
import zalmerio.middleware.bl.manager.administration.FoldersAndLogs.pojo.LogCustomization;

public class LogCustomizationSaveFormBEExecuter extends SaveFormBEExecuter {

	private FoldersAndLogsHelper helper = new FoldersAndLogsHelper();
	private String logId;

	public LogCustomizationSaveFormBEExecuter() {
		super();
		helper.setUserData(this.getUserContext());
		path = LogCustomizationFormBEExecuter.RELATIVE_FORM_PATH + LogCustomizationFormBEExecuter.FOLDER_FORM_NAME;
	}

	@Override
	protected Object saveResult(Object obj) throws Exception {
		// A missing or empty logId throws; otherwise it is normalized with getCoreId. Only a
		// LogCustomization is saved, returning true after a CHANGE audit entry; a null or other
		// object returns null and nothing is saved.
		if (logId != null && !logId.isEmpty()) {
			logId = FoldersAndLogsHelper.getCoreId(logId);
			if (obj != null && obj instanceof LogCustomization) {
				helper.saveLogCustomization((LogCustomization) obj, logId);
				AuditWriter.audit(this.getUserContext(), "Update log customiation: " + logId, AuditActionType.CHANGE);
				return true;
			}
			return null;
		} else {
			throw new MiddlewareException("could not load log customization: log id is empty");
		}
	}
	@Override
	protected Object getResultObject() {
		return new LogCustomization();
	}

	public String getLogId() {
		return logId;
	}

	public void setLogId(String logId) {
		this.logId = logId;
	}

}
