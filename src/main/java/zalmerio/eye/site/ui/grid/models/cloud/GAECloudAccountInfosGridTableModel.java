/*
 * Builds the grid for cloud accounts of type gae, with one row per account: a linked name, the
 * number of application ids the helper finds, the log collection policy name and the refresh
 * schedule text. init runs the steps in a fixed order, because the filters index into the columns
 * made just before them and initData reads both the column count and the account array loaded
 * ahead of it. The account array is shared by every step and by deleteAction, which maps a grid
 * row index straight onto it. Deleting a row writes an audit entry and then lets the base model
 * drop the row.
 */
package zalmerio.eye.site.ui.grid.models.cloud;

import com.zalmerio.logcollection.system.LogCollectionPolicy;
import com.zalmerio.logcollection.system.LogCollectionSystemManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.media.cloud.CloudAccountInfo;
import zalmerio.eye.media.cloud.CloudManager;
import zalmerio.eye.media.cloud.CloudManagerHelper;
import zalmerio.eye.media.cloud.CloudQuery;
import zalmerio.eye.site.ui.grid.GridColumn;
import zalmerio.eye.site.ui.grid.GridRow;
import zalmerio.eye.site.ui.grid.GridTableHelper;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;

public class GAECloudAccountInfosGridTableModel extends GridTableModel {
	/**
	 * Backing array whose index i matches grid row i; if a setter fills it before init, init keeps
	 * it instead of loading accounts.
	 */
	protected CloudAccountInfo[] cloudAccountInfos;
	
	protected boolean isAdd = true;
	protected boolean isEdit = true;
	protected boolean isDelete = true;

	public CloudAccountInfo[] getCloudAccountInfos() {
		return cloudAccountInfos;
	}

	public void setCloudAccountInfos(CloudAccountInfo[] cloudAccountInfos) {
		this.cloudAccountInfos = cloudAccountInfos;
	}

	@SuppressWarnings("all")
	public void setCloudAccountInfos(List cloudAccountInfos) {
		// A null list becomes an empty array, so later steps see zero rows rather than a missing
		// array.
		setCloudAccountInfos((cloudAccountInfos == null)? new CloudAccountInfo[0]:(CloudAccountInfo[])cloudAccountInfos.toArray(new CloudAccountInfo[cloudAccountInfos.size()]));
	}
	

	@Override
	public void init() {
		initSecurity();
		initColumns();
		initFilters();
		initCloudAccountInfos();
		initData();
	}

	protected void initSecurity() {
		//@todo init security
	}

	/**
	 * Replaces the five HTML-special characters with entities, so a<b becomes a&lt;b; a null value
	 * yields the literal text null.
	 */
	private static String escapeHtml(String value) {
		if (value == null) return "null";
		StringBuilder sb = new StringBuilder(value.length());
		for (char c : value.toCharArray()) {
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
		if (value == null) return "null";
		StringBuilder sb = new StringBuilder(value.length());
		for (char c : value.toCharArray()) {
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
				sb.append(c);
			} else {
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		return sb.toString();
	}
	
	protected void initColumns() {
		// The order of the columns fixes the cell index used in initData and the indices the
		// filters use in initFilters.
		ArrayList list = new ArrayList();

		list.add(GridTableHelper.createGridColumn(1, "Account Name", 250));
		list.add(GridTableHelper.createGridColumn(1, "Configured Applications", 200));
		list.add(GridTableHelper.createGridColumn(1, "Collection Policy", -1));
		list.add(GridTableHelper.createGridColumn(1, "Refresh Rate", 180));
		
		setColumns((GridColumn[]) list.toArray(new GridColumn[list.size()]));
		
		//make cloud account info column display as html
		columns[0].setHTML(true);
	}
	
	protected void initFilters() {
		// Filters are skipped when no columns were set; index 0 is the account column and 2 the
		// collection policy column.
		if (columns != null) {
			//create text filter for account column
			columns[0].setClientColumnFilter("text");
			//create text filter for collection policy column
			columns[2].setClientColumnFilter("text");
		}
	}

	
	@SuppressWarnings("all") 
	protected void initCloudAccountInfos() {
		// Loading goes through the List setter, so the field ends up non-null even when the lookup
		// returns null.
		if (cloudAccountInfos == null) {
			//load the accounts only if they were not set beforehand
			List cloudAccountInfos = CloudManager.getInstance().getCloudAccountInfos(userContext, "gae");
			setCloudAccountInfos(cloudAccountInfos);
		}
	}
	
	protected void initData() {
		if (cloudAccountInfos == null) return;
		// One row per account and one cell per column; the loop fills cells 0 to 3 by fixed index,
		// matching the four columns.
		GridValue[][] data = new GridValue[cloudAccountInfos.length][columns.length];
		GridRow[] rows = new GridRow[data.length];
		
		LogCollectionSystemManager logCollectionSystemManager = LogCollectionSystemManager.getInstance();

	
		//shared caches passed to every query while retrieving applicationIds
		HashMap<String, String> logsSorucePaths = new HashMap<String, String>();
		// Both maps are created once per call and handed to every account's query, so entries that
		// one query adds are visible to the next.
		HashMap<String, String> logsAccountIds = new HashMap<String, String>();

		for (int i = 0; i < cloudAccountInfos.length; i++) {
			CloudAccountInfo cloudAccountInfo = cloudAccountInfos[i];
			String id = cloudAccountInfo.getId();
			
			//set accountId property as user data for usage when the row is clicked
			Properties prop = new Properties();
			// Accounts without a cloud account id get empty user data.
			if (cloudAccountInfo.getCloudAccountId() != null) prop.setProperty("cloudAccountId", cloudAccountInfo.getCloudAccountId());
			
			rows[i] = new GridRow(id);
			rows[i].setUserData(prop);
		
			String accountName = cloudAccountInfo.getName();
			String cloudAccountId = cloudAccountInfo.getCloudAccountId();
			
			// Clicking the name passes the type, the id and the name to the page script; id and
			// name go through escapeJsString inside the script call and escapeHtml in the visible
			// text.
			String accountNameText = "<a href=\"javascript:onClickCloudAccount(\'gae\', \'" + escapeJsString(cloudAccountId) + "\', \'" + escapeJsString(accountName) + "\')\" style=\"padding-right: 15px\">" + escapeHtml(accountName) + "</a>";
			// The edit link is added only when a cloud account id exists, and then only when there
			// is no user context or it reports the row id as editable; the link starts hidden, and
			// its element id carries the row id.
			if(cloudAccountId != null && (userContext == null || userContext.isAccountEditable(id))){
				accountNameText +=	"&nbsp;<a id=\"cloudAccountInfoEditLink_" + escapeHtml(id) + "\" href=\"javascript:openCloudAccountDetailsDiv(\'gae\', \'" + escapeJsString(cloudAccountId) + "\')\"" +							 
							       " style=\"display:none; vertical-align:middle;\"><img border=\"0\" src=\"" + baseDirectory + "images/cloud/tableRowEdit.png\" /></a>";
			}
			
			cloudAccountInfo.getSchedOp();
			// Stays 0 when the helper returns null.
			int numOfApplications = 0;
			
			CloudQuery cloudQuery = new CloudQuery();
			cloudQuery.setType("gae");
			cloudQuery.setAccount(cloudAccountInfo.getCloudAccount());
			cloudQuery.addExtraData("logsSorucePaths", logsSorucePaths);
			cloudQuery.addExtraData("logsAccountIds", logsAccountIds);
			List applicationIds = CloudManagerHelper.getGAECloudApplicationIds(cloudQuery);
			if(applicationIds != null) numOfApplications = applicationIds.size();
			
			
			// Stays None when the account has no policy id or the lookup returns no policy.
			String logCollectionPolicyName = "None";
			String logCollectionPolicyId = cloudAccountInfo.getLogCollectionPolicyId();
			if(logCollectionPolicyId != null){
				LogCollectionPolicy logCollectionPolicy = logCollectionSystemManager.getLogCollectionPolicy(logCollectionPolicyId, userContext);
				if(logCollectionPolicy != null) logCollectionPolicyName = logCollectionPolicy.getName();
			}
			
			String currentCronExpressionText = "None";			
			String[] cronExpressionInfo = CloudManagerHelper.getCronExpressionInfo(cloudAccountInfo);
			// A result is used only when it has exactly two elements, and then its second entry is
			// shown; any other shape leaves None.
			if(cronExpressionInfo != null && cronExpressionInfo.length == 2) currentCronExpressionText = cronExpressionInfo[1];
			
			data[i][0] = new GridValue(accountNameText);
			data[i][1] = new GridValue(String.valueOf(numOfApplications));
			data[i][2] = new GridValue(logCollectionPolicyName);
			data[i][3] = new GridValue(currentCronExpressionText);
		}
		setData(data);
		setRows(rows);
	}
	
	@Override
	public boolean deleteAction(int row) throws Exception {
		// Without an array no row can be mapped, so the call fails before the base model is
		// touched.
		if (cloudAccountInfos == null) {
			throw new IllegalArgumentException("No data for cloud account info");
		}
		
		boolean result = false;
		
		CloudAccountInfo cloudAccountInfo = null;
		try {
			// An out-of-range row throws here, and like any failure in the removal it is logged
			// and rethrown as IllegalArgumentException.
			cloudAccountInfo = cloudAccountInfos[row];
			result = removeCloudAccountInfo(cloudAccountInfo);
		}
		catch (Exception e) {
			log.error("Failed to delete cloud account info " + ((cloudAccountInfo == null)? "N/A":cloudAccountInfo.getName()), e);
			result = false;
			throw new IllegalArgumentException("Failed to delete cloud account info " + ((cloudAccountInfo == null)? 
																								"N/A":cloudAccountInfo.getName() + " , "));
		}
		
		// The method returns the base model's delete result, which replaces the value from
		// removeCloudAccountInfo.
		result = super.deleteAction(row);
		return result;
	}
	
	protected boolean removeCloudAccountInfo(CloudAccountInfo cloudAccountInfo) throws Exception {
		// A null account has nothing to record and counts as removed.
		if (cloudAccountInfo == null) {
			return true;
		}
		
		String name = "";
		if (cloudAccountInfo != null) {
			name = cloudAccountInfo.getName();
		}
		
		// Writes the removal at the basic audit level under the CLOUD category with the account
		// name, then returns true.
		AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, userContext, 
				"CHANGE", "remove cloud account info", "CLOUD", 
				"remove cloud account info " + name);
		
		
		return true;
	}
	
}
