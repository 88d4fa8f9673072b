/*
 * Produces the export download for one log through the helper, using the given LogExportOption.
 */
package zalmerio.middleware.bl.manager.administration.FoldersAndLogs.executers;

import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.exceptions.MiddlewareException;
import zalmerio.middleware.bl.manager.administration.FoldersAndLogs.FoldersAndLogsHelper;
import zalmerio.middleware.bl.manager.administration.FoldersAndLogs.pojo.LogExportOption;

public class LogExportBEExecuter extends BEExecuter {
	private String logId;
	private LogExportOption logExportOption;

	private FoldersAndLogsHelper helper = new FoldersAndLogsHelper();

	@Override
	protected Object executeProcess() throws Exception {
		// The log id must be non-empty and is normalized with getCoreId before use; an empty id
		// throws before any export work starts. The export option goes to the helper as set, with
		// no check here.
		if (logId != null && !logId.isEmpty()) {
			logId = FoldersAndLogsHelper.getCoreId(logId);
		} else {
			throw new MiddlewareException("Could not get logs column: log id can not be empty");
		}

		return helper.exportDownload(logExportOption, logId);
	}

	public String getLogId() {
		return logId;
	}

	public void setLogId(String logId) {
		this.logId = logId;
	}

	public LogExportOption getLogExportOption() {
		return logExportOption;
	}

	public void setLogExportOption(LogExportOption logExportOption) {
		this.logExportOption = logExportOption;
	}

}
