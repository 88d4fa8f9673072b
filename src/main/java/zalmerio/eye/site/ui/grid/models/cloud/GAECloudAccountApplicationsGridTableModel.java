/*
 * Builds a four-column grid with one row per application of a single GAE cloud account, showing
 * configuration status, collection policy and a dashboard link. init runs security, columns,
 * filters, application loading and data building in that order. Applications are read from the
 * account's media connection only when none were supplied. For each application a CloudQuery
 * carrying three maps shared across all rows asks CloudManagerHelper whether the application
 * exists. The collection-unit map is then read to find a non-global collection policy name.
 */
package zalmerio.eye.site.ui.grid.models.cloud;

import com.zalmerio.cloud.common.CloudApplication;
import com.zalmerio.logcollection.CollectionUnit;
import com.zalmerio.logcollection.CollectionUnitsManager;
import com.zalmerio.logcollection.LogCollectionManager;
import com.zalmerio.logcollection.system.LogCollectionPolicy;
import com.zalmerio.logcollection.system.LogCollectionSystemManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import zalmerio.eye.media.Account;
import zalmerio.eye.media.MediaManager;
import zalmerio.eye.media.cloud.CloudAccountInfo;
import zalmerio.eye.media.cloud.CloudManager;
import zalmerio.eye.media.cloud.CloudManagerHelper;
import zalmerio.eye.media.cloud.CloudQuery;
import zalmerio.eye.media.gae.GAEMedia;
import zalmerio.eye.site.ui.grid.GridColumn;
import zalmerio.eye.site.ui.grid.GridRow;
import zalmerio.eye.site.ui.grid.GridTableHelper;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;
import zalmerio.eye.site.widgets.ZalmeRioWidgetsManager;
import zalmerio.eye.site.widgets.view.WidgetsView;
import zalmerio.eye.util.ZalmerioEncoder;

public class GAECloudAccountApplicationsGridTableModel extends GridTableModel{

	
	/**
	 * Must be set before init; its id is used for the media lookup, the account info and every
	 * generated link.
	 */
	protected Account cloudAccount;
	
	protected CloudApplication[] cloudApplications;
	
	protected boolean isAdd = true;
	protected boolean isEdit = true;
	protected boolean isDelete = true;

	public GAECloudAccountApplicationsGridTableModel()
	{
	}
	
	
	public CloudApplication[] getCloudApplications() 
	{
		return cloudApplications;
	}


	public void setCloudApplications(CloudApplication[] cloudApplications) 
	{
		this.cloudApplications = cloudApplications;
	}

	
	/**
	 * A null list becomes an empty array, so a later init builds zero rows instead of connecting
	 * to the media.
	 */
	public void setCloudApplications(List cloudApplications) 
	{
		setCloudApplications(cloudApplications == null ? new CloudApplication[0] : (CloudApplication[])cloudApplications.toArray(new CloudApplication[cloudApplications.size()]));
	}


	/**
	 * Order matters: filters and initData index the columns, and initData needs the loaded
	 * applications.
	 */
	@Override
	public void init() 
	{
		initSecurity();
		initColumns();
		initFilters();
		initCloudApplications();
		initData();
	}

	protected void initSecurity()
	{
	}

	
	
	protected void initColumns()
	{
		// create columns list
		ArrayList list = new ArrayList();
		list.add(GridTableHelper.createGridColumn(1, "Application Name", 250));
		list.add(GridTableHelper.createGridColumn(1, "Configuration Status", 250));
		list.add(GridTableHelper.createGridColumn(1, "Collection Policy", -1)); 
		list.add(GridTableHelper.createGridColumn(1, "Dashboard", 150));

		// set defualt columns
		setColumns((GridColumn[])list.toArray(new GridColumn[list.size()]));
		
		// The status, policy and dashboard cells all receive HTML from initData.
		columns[1].setHTML(true);
		columns[2].setHTML(true);
		columns[3].setHTML(true);
	}

	protected void initFilters()
	{
		if (columns != null)
		{
			// 'Application Name'
			columns[0].setClientColumnFilter("text");
			
			// 'Collection Policy'
			columns[2].setClientColumnFilter("text");
		}
	}

	
	/**
	 * Null means "not loaded"; an array supplied earlier, even an empty one, prevents the media
	 * connection.
	 */
	protected void initCloudApplications()
	{
		if (cloudApplications == null)
		{
			GAEMedia media = null;
			try
			{
				// The media is connected, queried and always closed in finally. On any failure the
				// error is logged, cloudApplications stays null, and initData returns without
				// setting data or rows.
				media = (GAEMedia)MediaManager.newInstace().getMediaByAccount(cloudAccount);
				if (media != null)
				{
					media.connect(cloudAccount);
					CloudApplication[] cloudApplications = media.getCloudApplications(true);
					setCloudApplications(cloudApplications);
				}
			}
			catch (Exception e)
			{
				log.error("Failed to init GAE cloud applications", e);
			}
			finally
			{
				if (media != null) media.close();
			}
		}
	}

	
	protected void initData()
	{
		if (cloudApplications == null) return;
		
		// create empty data array
		GridValue[][] data = new GridValue[cloudApplications.length][columns.length];
		GridRow[] rows = new GridRow[data.length];
		// May be null; then every policy falls back to "Global" and dashboard visibility depends
		// only on whether the application exists.
		CloudAccountInfo cloudAccountInfo = CloudManager.getInstance().getCloudAccountInfo("gae", cloudAccount.getId());
		LogCollectionSystemManager logCollectionSystemManager = LogCollectionSystemManager.getInstance();
		CollectionUnitsManager cuMgr = LogCollectionManager.getInstance().getCollectionUnitsManager();
		ZalmeRioWidgetsManager zalmeRioWidgetsManager = ZalmeRioWidgetsManager.getIntsance();
		// These maps are passed as extra data on every row's query, so anything the helper stores
		// in them is shared across rows; applicationsCollectionUnitIds is read below by
		// application id.
		HashMap<String,String> logsSorucePaths = new HashMap<String,String>();
		HashMap<String,String> logsAccountIds = new HashMap<String,String>();
		HashMap<String, HashMap> applicationsCollectionUnitIds = new HashMap<String, HashMap>();
		for (int i = 0; i < cloudApplications.length; i++)
		{
			CloudApplication cloudApplication = cloudApplications[i];
			String id = cloudApplication.getId();
			Properties prop = new Properties();
			rows[i] = new GridRow(id);
			rows[i].setUserData(prop);
			CloudQuery cloudQuery = new CloudQuery();
			cloudQuery.setType("gae");
			cloudQuery.setApplication(cloudApplication);
			cloudQuery.setAccount(cloudAccount);
			cloudQuery.addExtraData("logsSorucePaths", logsSorucePaths);
			cloudQuery.addExtraData("logsAccountIds", logsAccountIds);
			cloudQuery.addExtraData("applicationsCollectionUnitIds", applicationsCollectionUnitIds);
			boolean applicationExists = CloudManagerHelper.isApplicationExists(cloudQuery);
			prop.setProperty("isConfigured", String.valueOf(applicationExists));
			String configurationStatus = applicationExists ? "configured" : "notConfigured";
			prop.setProperty("configurationStatus", configurationStatus);
			prop.setProperty("sourceName", cloudApplication.getName());
			
			String configurationStatusText = "";
			if (applicationExists)
				configurationStatusText = "Configured";
			else
				configurationStatusText = "Not Configured";
			
			// A configured application gets a styled span. An unconfigured one gets a table with
			// the text and a hidden drop-down link for openConfigurationStatusList, with an empty
			// region argument.
			if (applicationExists)
				configurationStatusText = "<span class=\"CLOUD_ADMIN_TABLE_CONFIGURATION_STATUS_CONFIGURED\">" + configurationStatusText + "</span>";
			else
				configurationStatusText = 
						"<table border=\"0\" width=\"100%\" cellspacing=\"0\" height=\"100%\" cellpadding=\"0\">" +
						"  <tr height=\"20px\">" +
						"    <td id=\"configurationStatusText_" + id + "\" class=\"CLOUD_ADMIN_TABLE_CELL_TEXT CLOUD_ADMIN_TABLE_CONFIGURATION_STATUS_NOT_CONFIGURED\">" + configurationStatusText + 
						"    </td>" +
						"    <td style=\"width:28px\">" +
						"      <a id=\"cloudAccountInfoRowConfigurationStatusLink_" + id + "\" href=\"javascript:openConfigurationStatusList('configurationStatusListPositionRef_" + ZalmerioEncoder.getInstance().encodeForJavaScript(id) + "', 'gae', '" + cloudAccount.getId() + "', '', '" + ZalmerioEncoder.getInstance().encodeForJavaScript(id) + "', '" + ZalmerioEncoder.getInstance().encodeForJavaScript(cloudApplication.getName()) + "', '" + configurationStatus + "')\" style=\"display:none; padding-right:20px;\">" +
						"        <img border=\"0\" src=\"" + baseDirectory + "images/cloud/dropDownArrowDark.png\" style=\"vertical-align:middle\" />" +
						"			 </a>" +
						"    </td>" +
						"  </tr>" +
						"</table>";					
				
				// From here on the code runs for every row, whichever status branch was taken
				// above.
				String globalLogCollectionPolicyId = cloudAccountInfo == null ? null : cloudAccountInfo.getLogCollectionPolicyId();
				String globalLogCollectionPolicyName = "Global";
				String logCollectionPolicyName = null;
				// The search walks the application's collection-unit lists in map order and takes
				// the first unit whose policy differs from the account's global policy and
				// resolves. For example, with global "p1" and units on "p1" then "p2", the name of
				// "p2" is used; otherwise the text is "Global".
				if ((applicationExists) && cloudAccountInfo != null)
				{
					HashMap applicationLogsCollectionUnitsMap = applicationsCollectionUnitIds.get(id);
					if (applicationLogsCollectionUnitsMap != null)
					{
						Iterator it = applicationLogsCollectionUnitsMap.values().iterator();
						List logCollectionUnitIds = null;
						String collectionUnitId = null;
						while (it.hasNext())
						{
							logCollectionUnitIds = (List)it.next();
							if (logCollectionUnitIds.size() > 0)
							{
								for (int j = 0; j < logCollectionUnitIds.size(); j++)
								{
									collectionUnitId = (String)logCollectionUnitIds.get(j);
									CollectionUnit cu = cuMgr.getCollectionUnit(collectionUnitId);
									if (cu != null)
									{
										String logCollectionPolicyId = cu.getLogCollectionPolicyId();
										if (logCollectionPolicyId != null && !logCollectionPolicyId.equals(globalLogCollectionPolicyId))
										{
											LogCollectionPolicy logCollectionPolicy = logCollectionSystemManager.getLogCollectionPolicy(logCollectionPolicyId, this.userContext);
											if (logCollectionPolicy != null)
											{
												logCollectionPolicyName = logCollectionPolicy.getName();
												break;
											}
										}
									}
								}
								// The break inside the for loop leaves only that loop; this check
								// also stops the outer while once a name is found.
								if (logCollectionPolicyName != null) break;
							}
						}
					}
					if (logCollectionPolicyName == null) logCollectionPolicyName = globalLogCollectionPolicyName;
				}
				if (logCollectionPolicyName == null) logCollectionPolicyName = globalLogCollectionPolicyName;
				// For unconfigured applications the policy text goes into a hidden cell with an
				// id, so client script can show it later.
				if (!applicationExists)
				{
					logCollectionPolicyName = 
							"<table border=\"0\" width=\"100%\" cellspacing=\"0\" height=\"100%\" cellpadding=\"0\">" +
							"  <tr height=\"20px\">" +
							"    <td id=\"logCollectionPolicyText_" + id + "\" class=\"CLOUD_ADMIN_TABLE_CELL_TEXT\" style=\"display:none\">" + logCollectionPolicyName + "</td>" +
							"  </tr>" +
							"</table>";
				}
				
				// The Create Dashboard cell is visible only for a configured application with no
				// widgets view for its built source. Otherwise it is still rendered, but hidden
				// with display:none.
				String dashboardTextDisplay = applicationExists ? "" : "display:none;";
				if (cloudAccountInfo != null)
				{
					String source = CloudManagerHelper.buildSource("gae", cloudAccountInfo.getCloudAccountId(), cloudApplication.getId());
					WidgetsView view = zalmeRioWidgetsManager.getWidgetsViewBySource(source, this.userContext);
					if (view != null) dashboardTextDisplay = "display:none;";
				}
				String dashboardText = 
						"<table border=\"0\" width=\"100%\" cellspacing=\"0\" height=\"100%\" cellpadding=\"0\">" +
						"  <tr height=\"20px\">" +
						"    <td id=\"createDashboardLink_" + id + "\" class=\"CLOUD_ADMIN_TABLE_CELL_TEXT CLOUD_ADMIN_TABLE_CELL_LINK\" style=\"" + dashboardTextDisplay +"\">" +
						"      <a href=\"javascript:addGAEApplicationDashboard('gae', '" + cloudAccount.getId() + "', '" + ZalmerioEncoder.getInstance().encodeForJavaScript(cloudApplication.getId()) + "', '" + ZalmerioEncoder.getInstance().encodeForJavaScript(cloudApplication.getName()) + "')\" style=\"text-decoration: none\">Create Dashboard</a>" +
						"    </td>" +
						"  </tr>" +
						"</table>";	
				
				data[i][0] = new GridValue(cloudApplication.getName());
				data[i][1] = new GridValue(configurationStatusText);
				data[i][2] = new GridValue(logCollectionPolicyName);
				data[i][3] = new GridValue(dashboardText);
		}
		// set data array
		setData(data);
		setRows(rows);
	}

	/**
	 * Returns false for every row and removes nothing.
	 */
	@Override
	public boolean deleteAction(int row) throws Exception
	{
		return false;
	}

	public Account getCloudAccount() 
	{
		return cloudAccount;
	}

	public void setCloudAccount(Account cloudAccount) 
	{
		this.cloudAccount = cloudAccount;
	}

}
