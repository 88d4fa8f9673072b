/*
 * Returns the log browsing manager for the log whose id was set before execution. It gets it
 * through a new AddLogDataHandler, passing false as the second argument.
 */
package zalmerio.middleware.bl.plugins;

import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.manager.addata.AddLogDataHandler;

public class GetPluginLogBEExecuter extends BEExecuter
{
	private String logId;

	@Override
	protected Object executeProcess() throws Exception
	{
		AddLogDataHandler handler = new AddLogDataHandler();
		return handler.getLogBrowsingMager(logId, false);
	}

	public String getLogId() {
		return logId;
	}
	public void setLogId(String logId) {
		this.logId = logId;
	}
}
