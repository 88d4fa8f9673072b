/*
 * Builds a four-column grid of listener accounts, with one row per ListenerAccountInfo: an HTML
 * account cell holding action links, a log count, the summary text and an HTML status badge. init
 * runs in a fixed order. Columns come first because filters and data index into them. Then the
 * info list is fetched from ListenersManager for userContext and type, unless a caller set it
 * beforehand. Finally initData turns that array into the values and rows the base grid holds.
 * deleteAction uses the same array positions as the grid rows: it audits the removal and then lets
 * the superclass drop the row. Text placed into markup goes through escapeHtml, and values placed
 * inside the javascript: links go through escapeJsString.
 */
package zalmerio.eye.site.ui.grid.models.listeners;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.media.listeners.ListenerAccount;
import zalmerio.eye.media.listeners.ListenerAccountInfo;
import zalmerio.eye.media.listeners.ListenerInstance;
import zalmerio.eye.media.listeners.ListenerLogInfo;
import zalmerio.eye.media.listeners.ListenersManager;
import zalmerio.eye.site.ui.grid.GridColumn;
import zalmerio.eye.site.ui.grid.GridRow;
import zalmerio.eye.site.ui.grid.GridTableHelper;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;

public class ListenerAccountInfosGridTableModel extends GridTableModel {

	/**
	 * Source of the rows: index i here is row i in the grid and in deleteAction. A value set
	 * before init stops initListenerAccountInfos from querying the manager.
	 */
	protected ListenerAccountInfo[] listenerAccountInfos;
	protected boolean isAdd = true;
	protected boolean isEdit = true;
	protected boolean isDelete = true;
	/**
	 * Listener type passed to the manager query and written into every generated JavaScript call.
	 * It may be null, which escapeJsString renders as the text null.
	 */
	protected String type = null;

	public ListenerAccountInfo[] getListenerAccountInfos() {
		return listenerAccountInfos;
	}

	public void setListenerAccountInfos(ListenerAccountInfo[] listenerAccountInfos) {
		this.listenerAccountInfos = listenerAccountInfos;
	}
	
	/**
	 * A null list becomes an empty array rather than null, so initData then builds an empty grid
	 * instead of returning early.
	 */
	public void setListenerAccountInfos(List listenerAccountInfos) {
		setListenerAccountInfos(listenerAccountInfos == null ? new ListenerAccountInfo[0] : (ListenerAccountInfo[])listenerAccountInfos.toArray(new ListenerAccountInfo[listenerAccountInfos.size()]));
	}
	
	@Override
	public void init() {
		initSecurity();
		// Columns must exist before initFilters and initData, which index columns and size the
		// value table by columns.length.
		initColumns();
		initFilters();
		initListenerAccountInfos();
		initData();		
	}
	
	protected void initSecurity() {
		
	}
	
	protected void initColumns() {
		
		ArrayList list = new ArrayList();		
		list.add(GridTableHelper.createGridColumn(1,  "Account", 250));
		list.add(GridTableHelper.createGridColumn(1,  "Logs", 150));
		list.add(GridTableHelper.createGridColumn(1,  "Summary", -1));
		list.add(GridTableHelper.createGridColumn(1,  "Status", 180));
		setColumns((GridColumn[]) list.toArray(new GridColumn[list.size()]));	
		// Only the account and status columns receive generated markup; the log count and summary
		// columns hold plain values.
		columns[0].setHTML(true);
		columns[3].setHTML(true);
	}
	
	protected void initFilters() {
		if (columns != null) {
			columns[0].setClientColumnFilter("text"); 
			columns[2].setClientColumnFilter("text");
			columns[2].setClientColumnFilter("select");
		}
	}
		
	protected void initListenerAccountInfos() {
		if (listenerAccountInfos == null) {
			// Queried only when no array was supplied; the manager receives the current
			// userContext and type.
			List listenerAccountInfos = ListenersManager.getInstance().getListenerAccountInfos(userContext, type);
			setListenerAccountInfos(listenerAccountInfos);
		}
	}	
	
	protected void initData() {
		if (listenerAccountInfos == null) return;
		
		// One row per info and one cell per column; the loop fills all four cells of every row.
		GridValue values[][] = new GridValue[listenerAccountInfos.length][columns.length];
		GridRow rows[] = new GridRow[values.length];
		
		ListenerAccountInfo listenerAccountInfo = null;
		for (int i=0;i<listenerAccountInfos.length;i++) {
			
			listenerAccountInfo = listenerAccountInfos[i];
			String id = listenerAccountInfo.getId();
			Properties prop = new Properties();
			// The row is keyed by the info id, while the listener account id travels with it as
			// user data.
			prop.setProperty("listenerAccountId", listenerAccountInfo.getListenerAccountId());
			
			rows[i] = new GridRow(id);
			rows[i].setUserData(prop);
			
			// status codes: 0 = unknown, 1 = stopped, 4 = started
			int status = 0;
			String statusDesc = "N/A";
			
			ListenersManager listenersMgr = ListenersManager.getInstance();
			ListenerAccount listenerAccount = listenerAccountInfo.getListenerAccount();
			
			// A disabled account is always Stopped. Otherwise a running instance supplies its own
			// status and description, and an existing account still at 0 is reported as Started.
			// For example, an enabled account with no running instance ends as STATUS_RUNNING and
			// Started, while an info with no account and no instance stays 0 and N/A.
			if (listenerAccount != null && !listenerAccount.isEnabled()) {
				status =  1;
				statusDesc = "Stopped";
			} else {
			
				ListenerInstance listenerInstance = listenersMgr.getListenerInstance(listenerAccountInfo);
				if (listenerInstance != null && listenerInstance.isRunningInstance()) {
					status = listenerInstance.getStatus();
					statusDesc = listenerInstance.getStatusDesc();
				}
				if (listenerAccount != null) {
					if (status == 0) {
						status = ListenerInstance.STATUS_RUNNING;
						statusDesc = "Started";
					}
				}
			}
			// The CSS class is picked from the description text, ignoring case: running or started
			// get the configured style, and anything else, including N/A and Stopped, gets the
			// not-configured one.
			if (statusDesc != null && (statusDesc.toLowerCase().equals("running") || statusDesc.toLowerCase().equals("started"))) {
				statusDesc = "<span class=\"LISTENERS_ADMIN_TABLE_CONFIGURATION_STATUS_CONFIGURED\">"+escapeHtml(statusDesc)+"</span>";
			} else {
				statusDesc = "<span class=\"LISTENERS_ADMIN_TABLE_CONFIGURATION_STATUS_NOT_CONFIGURED\">"+escapeHtml(statusDesc)+"</span>";
			}
			
			String accountName = listenerAccountInfo.getName();
			String listenerAccountId = listenerAccountInfo.getListenerAccountId();
			// Each value placed inside a quoted JavaScript argument is escaped so its characters
			// cannot close the string; the id used in element ids is HTML-escaped instead.
			String jsType = escapeJsString(type);
			String jsAccountId = escapeJsString(listenerAccountId);
			String jsAccountName = escapeJsString(accountName);
			String htmlId = escapeHtml(id);
			String accountNameText = "<a href=\"javascript:onClickListenerAccount('"+jsType+"', '"+jsAccountId+"')\" style=\"padding-right: 15px\">"+escapeHtml(accountName)+"</a>";
			// Edit and start/stop links are added only for infos with a listener account id, and
			// only when there is no user context or it reports the info id as editable. Both links
			// start hidden.
			if (listenerAccountId != null && (userContext == null ||userContext.isAccountEditable(id))) {
				accountNameText += "&nbsp;<a id=\"listenerAccountInfoEditLink_"+htmlId+"\" href=\"javascript:openListenerAccountDetailsDiv('"+jsType+"', '"+jsAccountId+"', '"+jsAccountName+"')\" style=\"display:none; vertical-align:middle;\"><img border=\"0\" src=\""+this.baseDirectory+"images/listeners/tableRowEdit.png\" /></a>";
				// The toggle offers stop exactly when the computed status equals STATUS_RUNNING,
				// so an account shown as Started gets a stop link and a stopped one gets start.
				if (status == ListenerInstance.STATUS_RUNNING) {
					accountNameText += "&nbsp;<a id=\"listenerAccountInfoStatusLink_"+htmlId+"\" href=\"javascript:toggleListenerStatus('"+jsType+"', '"+jsAccountId+"', '"+jsAccountName+"','stop')\" style=\"display:none; vertical-align:middle;\"><img id=\"listenerAccountInfoStatusImg_"+htmlId+"\" border=\"0\" src=\""+this.baseDirectory+"images/listeners/stop.png\" /></a>";
				} else {
					accountNameText += "&nbsp;<a id=\"listenerAccountInfoStatusLink_"+htmlId+"\" href=\"javascript:toggleListenerStatus('"+jsType+"', '"+jsAccountId+"', '"+jsAccountName+"','start')\" style=\"display:none; vertical-align:middle;\"><img id=\"listenerAccountInfoStatusImg_"+htmlId+"\" border=\"0\" src=\""+this.baseDirectory+"images/listeners/start.png\" /></a>";
				}
			}

			int numOfLogs = 0;
			// Logs are looked up by the info id; a null map counts as zero logs.
			HashMap<String, ListenerLogInfo> listenerLogs = listenersMgr.getListenerLogs(id);
			if (listenerLogs != null) {
				numOfLogs = listenerLogs.size();
			}
			
			String summary = listenerAccountInfo.getSummary();
			values[i][0] = new GridValue(accountNameText);
			values[i][1] = new GridValue(String.valueOf(numOfLogs));
			// The summary is placed as is, in a column not flagged as HTML.
			values[i][2] = new GridValue(summary);
			
			values[i][3] = new GridValue(statusDesc);
		}
		
		setData(values);
		setRows(rows);
	}
	
	@Override
	public boolean deleteAction(int row) throws Exception{
		if (listenerAccountInfos == null) {
			throw new IllegalArgumentException("No data for listener account info");
		}
		boolean result = false;	
		
		ListenerAccountInfo listenerAccountInfo = null;
		try {
			// A row index past the array end raises inside the try and is rethrown as
			// IllegalArgumentException; the original exception is only logged, not chained.
			listenerAccountInfo = listenerAccountInfos[row];
			result = removeListenerAccountInfo(listenerAccountInfo);
		} catch (Exception e) {
			log.error("Failed to delete listener account info "+(listenerAccountInfo == null?"N/A":listenerAccountInfo.getName()), e);
			result = false;
			throw new IllegalArgumentException("Failed to delete listener account info "+(listenerAccountInfo == null?"N/A":(listenerAccountInfo.getName()+" , ")));
		}
		
		// The base row removal runs only after the audit step returned without throwing, and its
		// result replaces the earlier one.
		result = super.deleteAction(row);
		
		return result;
	}
	
	/**
	 * Writes an audit entry for the removal of the given listener account info.
	 * @param listenerAccountInfo
	 * @throws Exception
	 */
	protected boolean removeListenerAccountInfo(ListenerAccountInfo listenerAccountInfo) throws Exception {
		// A null info counts as removed, and no audit entry is written.
		if (listenerAccountInfo == null) return true;
		
		String name = "";
		if (listenerAccountInfo != null) {
			name = listenerAccountInfo.getName();
		}
		AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, userContext,  "CHANGE", "remove listener account info", "CLOUD", "remove listener account info "+name);
		return true;
	}


	public String getType() {
		return type;
	}


	public void setType(String type) {
		this.type = type;
	}

	/**
	 * String.valueOf turns null into the text null. Example: Tom & "Jo" becomes Tom &amp;
	 * &quot;Jo&quot;.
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

	private static String escapeJsString(String value) {
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_' || c == '-' || c == '.' || c == ' ') {
				sb.append(c);
			} else {
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		return sb.toString();
	}
}
