/*
 * Builds, without saving, a search monitor whose query targets one log. executeProcess forces the
 * type to "searchMonitor", builds a fresh model through the base class, turns the log id into a
 * core id, and fills the search query with the log's name. It audits the action and returns the
 * detailed part.
 */
package zalmerio.middleware.bl.manager.administration.Monitors.executers;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditWriter;
import zalmerio.middleware.bl.exceptions.MiddlewareException;
import zalmerio.middleware.bl.manager.administration.FoldersAndLogs.FoldersAndLogsHelper;
import zalmerio.middleware.bl.manager.administration.Monitors.pojo.MonitorModel;
import zalmerio.middleware.bl.manager.administration.Monitors.pojo.SearchMonitorDetailed;

public class CreateMonitorByLogBEExecuter extends MonitorBEExecuter {

	private String logId;
	
	@Override
	public Object executeProcess(MonitorModel model) throws Exception {
		
		// Must be set before buildMonitorModel, because the cast below expects the built detail to
		// be a SearchMonitorDetailed. The model passed in is replaced, not used.
		this.type = "searchMonitor";
		model = buildMonitorModel();
		
		SearchMonitorDetailed monitorDetailed = (SearchMonitorDetailed)model.getMonitorDetailed();
		// Checked after the model is built, so a missing log id still fails before any lookup or
		// audit.
		if (this.logId == null || this.logId.isEmpty()) 
		{
			throw new MiddlewareException("Failed to create search monitor - log id is empty");
		}
		
		// buildSearchQuery receives this core id, even though its parameter is named logId.
		String coreId = FoldersAndLogsHelper.getCoreId(this.logId);
		monitorDetailed.setSearchQuery(buildSearchQuery(coreId));
		
		AuditWriter.audit(getUserContext(), "Create monitor from log: " + logId, AuditActionType.ADD);
		
		// Only the detail object is returned, and nothing in this method stores it.
		return monitorDetailed;
	}

	public String getLogId() {
		return logId;
	}

	public void setLogId(String logId) {
		this.logId = logId;
	}
	
	private String buildSearchQuery(String logId) throws Exception 
	{
		// Example: a log whose manager name is "errors" gives the query "* in log.errors".
		String result = "* in log.";
		
		LogBrowsingManager lbm = SiteManagment.getInstance().getLogBrowserManager(logId);
		if (lbm != null) {
			result += lbm.getName();
		} else 
		{
			// An id with no log manager aborts the whole creation, so no audit entry is written.
			throw new MiddlewareException("Log could not be found (id: " + logId + ")");
		}
		return result;
	}
	
	

}
