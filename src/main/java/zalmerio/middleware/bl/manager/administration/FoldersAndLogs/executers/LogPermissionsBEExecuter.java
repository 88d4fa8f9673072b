/*
 * Returns one log's permissions from the helper, passing the type "Log". logId is passed as set,
 * with no empty check or getCoreId normalization here.
 */
package zalmerio.middleware.bl.manager.administration.FoldersAndLogs.executers;

import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.manager.administration.FoldersAndLogs.FoldersAndLogsHelper;

public class LogPermissionsBEExecuter extends BEExecuter {

	private String logId;
	private FoldersAndLogsHelper helper = new FoldersAndLogsHelper();

	@Override
	protected Object executeProcess() throws Exception {
		return helper.getLogPermissionsById(logId, "Log");
	}

	public String getLogId() {
		return logId;
	}

	public void setLogId(String logId) {
		this.logId = logId;
	}

}
