/*
 * Builds a two-column grid of the logs tied to one listener account: the log name as escaped HTML
 * and its formatted stored size. setListenerAccount must be called before init, because
 * initAccountListenerLogs reads the account id to fetch the log map from ListenersManager unless
 * accountListenerLogs was already set. init creates columns before filters and data, since both
 * index into them. Positions in accountListenerLogs double as grid row numbers for deleteAction,
 * whose per-log removal step does nothing before the superclass drops the row.
 */
package zalmerio.eye.site.ui.grid.models.listeners;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import zalmerio.eye.LogInfo;
import zalmerio.eye.LogsManager;
import zalmerio.eye.media.listeners.ListenerAccount;
import zalmerio.eye.media.listeners.ListenerLogInfo;
import zalmerio.eye.media.listeners.ListenersManager;
import zalmerio.eye.site.ui.grid.GridColumn;
import zalmerio.eye.site.ui.grid.GridRow;
import zalmerio.eye.site.ui.grid.GridTableHelper;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;
import zalmerio.eye.util.ZalmerioUtil;

public class ListenerAccountLogsGridTableModel extends GridTableModel {
	protected ListenerAccount listenerAccount;
	protected ListenerLogInfo[] accountListenerLogs;
	protected boolean isAdd = true;
	protected boolean isEdit = true;
	protected boolean isDelete = true;

	
	@Override
	public void init() {
		initSecurity();
		initColumns();
		initFilters();
		initAccountListenerLogs();
		initData();		
	}
	
	protected void initSecurity() {
		
	}
	
	protected void initColumns() {
		
		ArrayList list = new ArrayList();		
		list.add(GridTableHelper.createGridColumn(1,  "Log Name", 250));
		list.add(GridTableHelper.createGridColumn(8,  "Log Size", 80));
		setColumns((GridColumn[]) list.toArray(new GridColumn[list.size()]));	
		columns[0].setHTML(true);
	}
	
	protected void initFilters() {
		if (columns != null) {
			columns[0].setClientColumnFilter("text"); 
			columns[1].setClientColumnFilter("number");
		}
	}
		
	protected void initAccountListenerLogs() {
		if (accountListenerLogs == null) {
			// Throws if no account was set. The array takes the map's value order, which HashMap
			// does not define, so row order may differ between loads.
			HashMap<String, ListenerLogInfo> accountLogs = ListenersManager.getInstance().getListenerLogs(listenerAccount.getId()); 
			// An empty or missing map leaves the array null, so initData returns without setting
			// data or rows, and deleteAction then refuses every row.
			if (accountLogs != null && accountLogs.size() > 0) {
				accountListenerLogs = accountLogs.values().toArray(new ListenerLogInfo[accountLogs.size()]);
			}
		}
	}	
	
	protected void initData() {
		if (accountListenerLogs == null) return;
		
		GridValue values[][] = new GridValue[accountListenerLogs.length][columns.length];
		GridRow rows[] = new GridRow[values.length];
		
		LogInfo logInfo = null;
		for (int i=0;i<accountListenerLogs.length;i++) {
			
			String id = accountListenerLogs[i].getLogId();
			
			logInfo = LogsManager.getInstance().getLogInfo(id);
			// A log unknown to LogsManager leaves that index's row and both of its cells null,
			// which keeps positions aligned with accountListenerLogs.
			if (logInfo != null) {
				Properties prop = new Properties();
				// Both the row id and the user data carry the log id.
				prop.setProperty("lbmId", id);
				
				rows[i] = new GridRow(id);
				rows[i].setUserData(prop);

				String logName = logInfo.getLbmName();
				long logSize = logInfo.getSizeInStore();
				
				// A zero or negative size shows as an empty cell rather than a formatted size.
				String size = logSize > 0?ZalmerioUtil.formatSize(logSize):"";
								
				values[i][0] = new GridValue(escapeHtml(logName));
				values[i][1] = new GridValue(size);
			}
		}
		
		setData(values);
		setRows(rows);
	}
	
	@Override
	public boolean deleteAction(int row) throws Exception{
		if (accountListenerLogs == null) {
			throw new IllegalArgumentException("No data for listener account info");
		}
		boolean result = false;	
		
		String accountListenerLog = null;
		try {
			// An out-of-range row raises inside the try and comes back as
			// IllegalArgumentException; only the log keeps the original exception.
			accountListenerLog = accountListenerLogs[row].getLogId();
			result = removeAccountListenerLog(accountListenerLog);
		} catch (Exception e) {
			log.error("Failed to delete listener account info "+(accountListenerLog==null?"N/A":accountListenerLog), e);
			result = false;
			throw new IllegalArgumentException("Failed to delete listener account info "+(accountListenerLog==null?"N/A":(accountListenerLog+" , ")));
		}
		
		// Runs only after the removal step returned without throwing; its result is what the
		// caller sees.
		result = super.deleteAction(row);
		
		return result;
	}
	
	// Nothing to remove here; always reports success.
	protected boolean removeAccountListenerLog(String accountListenerLog) throws Exception {
		return true;
	}


	public ListenerAccount getListenerAccount() {
		return listenerAccount;
	}


	public void setListenerAccount(ListenerAccount listenerAccount) {
		this.listenerAccount = listenerAccount;
	}

	/**
	 * Null becomes the text null, and &, <, >, " and ' become entities, so a<b becomes a&lt;b.
	 */
	private static String escapeHtml(String value) {
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
