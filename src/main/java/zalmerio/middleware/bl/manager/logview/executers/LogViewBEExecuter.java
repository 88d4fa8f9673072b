/*
 * Serves a log view request: it finds a LogBrowsingManager, queries a batch of entries and returns
 * them rendered as a table. createTableDataModel creates the LogViewHandler's output and a
 * ListDataModel of LogViewEvents. Along the way, createTableView stores a LogViewRepresentation
 * with matching headers in viewBuilder. executeProcess() then passes the data model through that
 * builder. The handler and viewBuilder fields carry state between these steps, so createTableView
 * relies on executeProcess(lbm) having set the handler first.
 */
package zalmerio.middleware.bl.manager.logview.executers;

import java.util.List;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.data.linear.LinearDataQuery;
import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.configuration.Header;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.commons.data.ListDataModel;
import zalmerio.middleware.bl.manager.logview.LogViewHandler;
import zalmerio.middleware.bl.manager.logview.pojo.LogViewEvent;
import zalmerio.middleware.bl.manager.logview.view.LogViewRepresentation;

public class LogViewBEExecuter extends BEExecuter {

	public static final String LOG_VIEW_CACHE_KEY = "logView";

	protected LogViewHandler handler;

	protected String logId = null;
	/**
	 * A manager set here takes precedence over looking one up by logId.
	 */
	protected LogBrowsingManager logBrowsingManager = null;

	/**
	 * -1 means "use the manager's default leap" in createTableDataModel.
	 */
	protected int numberOfRecords = -1;

	@Override
	public AuditMessage getAuditMessage() {
		// When only the manager was set, logId is null and the message reads "View log: null".
		return new AuditMessage("View log: " + logId, AuditActionType.VIEW, AuditActionContext.FOLDERS_LOGS);
	}

	@Override
	protected Object executeProcess() throws Exception {
		LogBrowsingManager lbm = getLogBrowsingManager();

		// The lookup happens only when no manager was injected and logId is non-empty; otherwise a
		// missing manager makes the method return null.
		if (lbm == null && getLogId() != null && getLogId().length() > 0) {
			lbm = SiteManagment.getInstance().getLogBrowserManager(getLogId());
		}

		if (lbm != null) {
			Object result = executeProcess(lbm);

			// On a completed run createTableView has just assigned viewBuilder, so the model is
			// rendered by that representation rather than returned raw.
			if (viewBuilder != null) {
				return viewBuilder.buildViewFromModel(result);
			} else {
				return result;
			}
		}

		return null;
	}

	protected Object executeProcess(LogBrowsingManager lbm) throws Exception {

		if (lbm == null) {
			return null;
		}

		// A new handler per run resets its one-error-logged flag for each execution.
		handler = new LogViewHandler();

		return createTableDataModel(lbm);
	}

	/**
	 * Requires handler to be set, which executeProcess(lbm) does before calling
	 * createTableDataModel.
	 */
	protected void createTableView(RecordsMaskTableModel logTableModel) throws Exception {
		List<Header> list = handler.getHeaders(logTableModel);

		LogViewRepresentation rep = new LogViewRepresentation();
		rep.setHeaders(list.toArray(new Header[list.size()]));

		viewBuilder = rep;
	}

	protected Object createTableDataModel(LogBrowsingManager lbm) throws Exception {

		// With numberOfRecords at -1 the query size is lbm.getDefaultLeap(); any other value, for
		// example 200, is passed through as is.
		LinearDataQuery query = lbm.createQuery(getNumberOfRecords() == -1 ?
						lbm.getDefaultLeap() : getNumberOfRecords(), 4);
		RecordsMaskTableModel maskModel = lbm.getEntries(query);

		createTableView(maskModel);

		List<LogViewEvent> events = handler.getRowsEvents(maskModel);

		ListDataModel dataModel = new ListDataModel();
		dataModel.setList(convert(events, new Object()));

		return dataModel;
	}

	public String getLogId() {
		return logId;
	}

	public void setLogId(String logId) {
		this.logId = logId;
	}

	public int getNumberOfRecords() {
		return numberOfRecords;
	}

	public void setNumberOfRecords(int numberOfRecords) {
		this.numberOfRecords = numberOfRecords;
	}

	public LogBrowsingManager getLogBrowsingManager() {
		return logBrowsingManager;
	}

	public void setLogBrowsingManager(LogBrowsingManager logBrowsingManager) {
		this.logBrowsingManager = logBrowsingManager;
	}
}
