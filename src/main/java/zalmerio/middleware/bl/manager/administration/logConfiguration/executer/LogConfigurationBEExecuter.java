package zalmerio.middleware.bl.manager.administration.logConfiguration.executer;

import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.manager.administration.logConfiguration.LogConfigurationHandler;

/**
 * Returns the configuration of one log, found by its id or by its folder path and name.
 */
public class LogConfigurationBEExecuter extends BEExecuter{

	String logId;
	String logName;
	String logPath;

	public LogConfigurationBEExecuter(String logId, String logName, String logPath) {
		this.logId = logId;
		this.logName = logName;
		this.logPath = logPath;
	}

	@Override
	protected Object executeProcess() throws Exception {
		LogConfigurationHandler handler = new LogConfigurationHandler(logId, logName, logPath);
		handler.setUserData(userData);
		return handler.getLogConfigurationData();
	}
}
