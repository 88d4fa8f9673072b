/*
 * Loads the customization settings of one log by id through the helper.
 */
package zalmerio.middleware.bl.manager.administration.FoldersAndLogs.executers;

import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.exceptions.MiddlewareException;
import zalmerio.middleware.bl.manager.administration.FoldersAndLogs.FoldersAndLogsHelper;

public class LogCustomizationBEExecuter extends BEExecuter {
	private String logId;
	private FoldersAndLogsHelper helper = new FoldersAndLogsHelper();
	@Override
	protected Object executeProcess() throws Exception {
		// A missing or empty logId fails with a MiddlewareException; otherwise the id is
		// normalized with getCoreId before the load.
		if (logId != null && !logId.isEmpty()) {
			logId = FoldersAndLogsHelper.getCoreId(logId);
			return helper.loadLogCustomization(logId);
		} else {
			throw new MiddlewareException("could not load log customization: log id is empty");
		}
	}

	public String getLogId() {
		return logId;
	}

	public void setLogId(String logId) {
		this.logId = logId;
	}

}
