/*
 * Builds a seven-column grid with one row per instance of a single AWS cloud account. init runs
 * security, columns, filters, instance loading and data building in that fixed order. initFilters
 * and initData index into the columns that initColumns creates, and initData needs both
 * cloudAccount and cloudInstances. Instances are fetched through CloudManager only when no caller
 * has supplied them. Each row's connected state starts from the address book's instance-account
 * map and can be raised by the JSON systemInfo property, whose account and log entries are checked
 * against existing accounts and module members; that state chooses the HTML of the configuration
 * status cell.
 */
package zalmerio.eye.site.ui.grid.models.cloud;

import com.zalmerio.cloud.amazon.driver.AmazonCloudExpoClient;
import com.zalmerio.cloud.common.CloudInstance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import zalmerio.config.Configuration;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.cloud.CloudManager;
import zalmerio.eye.media.cloud.CloudManagerHelper;
import zalmerio.eye.site.ui.grid.GridColumn;
import zalmerio.eye.site.ui.grid.GridRow;
import zalmerio.eye.site.ui.grid.GridTableHelper;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;
import zalmerio.eye.util.ZalmerioEncoder;
import zalmerio.eye.util.ZalmerioUtil;

public class AWSCloudAccountInstancesGridTableModel extends GridTableModel{

	
	/**
	 * Must be set before init, because initCloudInstances and initData read its id and account
	 * name.
	 */
	protected Account cloudAccount;
	
	/**
	 * Null means "not loaded yet" to initCloudInstances; an empty array skips loading and produces
	 * a grid with no rows.
	 */
	protected CloudInstance[] cloudInstances;
	
	protected boolean isAdd = true;
	protected boolean isEdit = true;
	protected boolean isDelete = true;

	public AWSCloudAccountInstancesGridTableModel()
	{
	}
	
	
	public CloudInstance[] getCloudInstances() 
	{
		return cloudInstances;
	}


	public void setCloudInstances(CloudInstance[] cloudInstances) 
	{
		this.cloudInstances = cloudInstances;
	}

	
	/**
	 * A null list becomes an empty array, so a later init builds zero rows instead of fetching
	 * instances.
	 */
	public void setCloudInstances(List cloudInstances) 
	{
		setCloudInstances(cloudInstances == null ? new CloudInstance[0] : (CloudInstance[])cloudInstances.toArray(new CloudInstance[cloudInstances.size()]));
	}


	/**
	 * Order matters: filters index the columns, and initData needs the columns, the instances and
	 * the cloud account.
	 */
	@Override
	public void init() 
	{
		initSecurity();
		initColumns();
		initFilters();
		initCloudInstances();
		initData();
	}

	protected void initSecurity()
	{
	}

	
	
	protected void initColumns()
	{
		// create columns list
		ArrayList list = new ArrayList();
		list.add(GridTableHelper.createGridColumn(1, "Instance Name", -1));
		list.add(GridTableHelper.createGridColumn(1, "Configuration Status", 200));
		list.add(GridTableHelper.createGridColumn(1, "Region", 200));
		list.add(GridTableHelper.createGridColumn(1, "IP Address", 120));
		list.add(GridTableHelper.createGridColumn(1, "Platform", 150));
		list.add(GridTableHelper.createGridColumn(1, "Tags", 150));
		list.add(GridTableHelper.createGridColumn(1, "Instance Status", 150));
		
		// set defualt columns
		setColumns((GridColumn[])list.toArray(new GridColumn[list.size()]));
		
		// initData puts HTML markup into the configuration status and instance status cells, so
		// these indexes must follow the order of the list above.
		columns[1].setHTML(true);
		columns[6].setHTML(true);
	}

	protected void initFilters()
	{
		// Index 0 is the name, 1 configuration status, 4 platform, 5 tags and 6 instance status,
		// matching initColumns.
		if (columns != null)
		{
			// 'Instance Name'
			columns[0].setClientColumnFilter("text");
			
			// Configuration Status
			columns[1].setClientColumnFilter("select");
			
			// Platform
			columns[4].setClientColumnFilter("select");
			
			// Tags
			columns[5].setClientColumnFilter("select");
			
			// Instance Status
			columns[6].setClientColumnFilter("select");
		}
	}

	
	protected void initCloudInstances()
	{
		if (cloudInstances == null)
		{
			// Fetched with the current user's context, only when nothing was supplied through
			// setCloudInstances.
			List cloudInstances = CloudManager.getInstance().getCloudInstances(cloudAccount, this.userContext);
			setCloudInstances(cloudInstances);
		}
	}

	
	protected void initData()
	{
		if (cloudInstances == null) return;
		
		// create empty data array
		GridValue[][] data = new GridValue[cloudInstances.length][columns.length];
		GridRow[] rows = new GridRow[data.length];
		AddressBook adressBook = AddressBook.getInstance();
		// Keyed by instance id; containsKey gives each row its first connected value, which the
		// systemInfo checks below can only raise to true.
		HashMap instanceAccountsByInstanceId = adressBook.getCloudInstanceAccountsByInstanceId(cloudAccount.getId());
		for (int i = 0; i < cloudInstances.length; i++)
		{
			CloudInstance cloudInstance = cloudInstances[i];
			String id = cloudInstance.getId();
			Properties prop = new Properties();
			rows[i] = new GridRow(id);
			rows[i].setUserData(prop);
			String instanceName = cloudInstance.getName();
			// A blank or missing name falls back to the instance id, which is also stored as the
			// row's sourceName.
			if (instanceName == null || instanceName.length() == 0) instanceName = cloudInstance.getId();
			boolean isConnected = instanceAccountsByInstanceId.containsKey(id);
			prop.setProperty("isConfigured", String.valueOf(isConnected));
			String configurationStatus = isConnected ? "configured" : "notConfigured";
			prop.setProperty("configurationStatus", configurationStatus);
			prop.setProperty("sourceName", instanceName);
			String region = "";
			String regionText = "N/A";
			String platform = "";
			boolean isWindows = false;
			String tags = "";
			// With no information properties, region stays "", regionText "N/A", platform "" and
			// tags "".
			Properties instanceProperties = cloudInstance.getInformations();
			if (instanceProperties != null)
			{
				region = (String)instanceProperties.get("endPoint");
				if (region != null && region.length() > 0) regionText = AmazonCloudExpoClient.getRegionName(region);
				platform = (String)instanceProperties.get("platform");
				// Case-insensitive substring test: a platform of "Windows Server" gives isWindows
				// true, and any other value is shown as Unix unless the instance is a service.
				isWindows = platform != null && platform.toLowerCase().indexOf("windows") != -1;
				tags = (String)instanceProperties.get("tag_XPLGTags");
				if (tags == null) tags = "";
			}
			
			boolean isService = instanceProperties != null && instanceProperties.containsKey("serviceType");
			String systemInfo = instanceProperties != null ? (String)instanceProperties.get("systemInfo") : null;
			if (systemInfo == null) systemInfo = "";
			systemInfo = systemInfo.trim();
			// Placeholders are replaced with the account id, account name and root path before
			// parsing, so the JSON embedded in the status link carries concrete values.
			systemInfo = ZalmerioUtil.replaceAll(systemInfo, "[XPLG_AWS_ACC_ID]", cloudAccount.getId());
			systemInfo = ZalmerioUtil.replaceAll(systemInfo, "[XPLG_AWS_ACC_NAME]", cloudAccount.getAccountName());
			systemInfo = ZalmerioUtil.replaceAll(systemInfo, "[XPLG_CONF]", Configuration.ZALMERIO_ROOT_PATH);
			if (systemInfo != null && systemInfo.length() > 0)
			{
				try
				{
					JSONParser parser = new JSONParser();
					JSONObject jsonObj = (JSONObject)parser.parse(systemInfo);
					if (jsonObj != null)
					{
						JSONArray logs = (JSONArray)jsonObj.get("logs");
						// hasLogs decides which test can mark the row connected: with no logs, an
						// existing account is enough; with logs, one log id must resolve to a
						// module member.
						boolean hasLogs = logs != null && !logs.isEmpty();
						JSONObject accountObj = (JSONObject)jsonObj.get("account");
						if (accountObj != null)
						{
							// check if account already exists
							boolean accountExists = false;
							String accId = (String)accountObj.get("id");
							if (accId != null && accId.length() > 0)
							{
								Account systemAcc = adressBook.getAccountById(accId);
								if (systemAcc != null) 
								{
									accountExists = true;
									if (!hasLogs) isConnected = true;
								}
							}
							// If the referenced account is unknown, a blank name is filled in, for
							// example account name "Prod" and type "db" give "Prod db"; if it
							// exists, the account entry is removed from the JSON sent to the
							// client.
							if (!accountExists)
							{
								String accName = (String)accountObj.get("name");
								if (accName == null || accName.length() == 0) 
								{
									accountObj.put("name", cloudAccount.getAccountName() + (accountObj.containsKey("type") ? (" " + accountObj.get("type")) : ""));
								}
							}
							else
							{
								jsonObj.remove("account");
							}
						}
						
						if (hasLogs)
						{
							boolean found = false;
							SiteManagment mgmt = SiteManagment.getInstance();
							// The loop stops at the first log id that resolves; a lookup that
							// throws is logged, and the loop goes on to the next log.
							for (int j = 0; j < logs.size(); j++)
							{
								JSONObject jsonLog = (JSONObject)logs.get(j);
								String logId = (String)jsonLog.get("logId");
								if (logId != null && logId.length() > 0)
								{
									try
									{
										if (mgmt.getModuleMember(logId) != null)
										{
											found = true;
											break;
										}
									}
									catch (Exception e)
									{
										log.error("Unable to find log member " + logId, e);
									}
								}
							}
							if (found) isConnected = true;
						}
						// Re-serialized so the edits above reach the link; when parsing fails, the
						// trimmed and substituted text is used as it is.
						systemInfo = jsonObj.toJSONString();
					}
				}
				catch (Exception e)
				{
					log.error("Failed to parse system json object " + systemInfo, e);
				}
			}
			String configurationStatusText = "";
			if (isConnected)
				configurationStatusText = "Connected";
			else
				configurationStatusText = "Not Connected";
			
			// A connected row gets a styled span. An unconnected Windows row gets an empty cell.
			// Any other unconnected row gets a table holding the text and a hidden drop-down link
			// that passes account, region, instance and encoded systemInfo to
			// openConfigurationStatusList.
			if (isConnected)
				configurationStatusText = "<span class=\"CLOUD_ADMIN_TABLE_CONFIGURATION_STATUS_CONFIGURED\">" + configurationStatusText + "</span>";
			else
			{
				if (isWindows)
				{
					configurationStatusText = "";
				}
				else
				{
					configurationStatusText = 
							"<table border=\"0\" width=\"100%\" cellspacing=\"0\" height=\"100%\" cellpadding=\"0\">" +
							"  <tr height=\"20px\">" +
							"    <td id=\"configurationStatusText_" + id + "\" class=\"CLOUD_ADMIN_TABLE_CELL_TEXT CLOUD_ADMIN_TABLE_CONFIGURATION_STATUS_NOT_CONFIGURED\">" + configurationStatusText + 
							"    </td>" +
							"    <td style=\"width:28px\">" +
							"      <a id=\"cloudAccountInfoRowConfigurationStatusLink_" + id + "\" href=\"javascript:openConfigurationStatusList('configurationStatusListPositionRef_" + id + "', 'aws', 'aws-" + cloudAccount.getId() + "', '" + region + "', '" + id + "', '" + ZalmerioEncoder.getInstance().encodeForJavaScript(instanceName) + "', '" + configurationStatus + "', '" + ZalmerioEncoder.getInstance().encodeForJavaScript(systemInfo) + "')\" style=\"display:none; padding-right:20px;\">" +
							"        <img border=\"0\" src=\"" + baseDirectory + "images/cloud/dropDownArrowDark.png\" style=\"vertical-align:middle\" />" +
							"			 </a>" +
							"    </td>" +
							"  </tr>" +
							"</table>";
				}
			}
			String ipAddress = CloudManagerHelper.getAWSCloudInstanceHostAddress(cloudInstance);
			// A missing host address is shown as "N/A".
			if (ipAddress == null || ipAddress.length() == 0) ipAddress = "N/A";
			String statusDisplayText = CloudInstance.getStatusDisplayString(cloudInstance.getStatus());
			// Compared in lower case: "Running" or "deployed" is styled as configured, and every
			// other status as not configured.
			if (statusDisplayText.toLowerCase().equals("running") || statusDisplayText.toLowerCase().equals("deployed"))
				statusDisplayText = "<span class=\"CLOUD_ADMIN_TABLE_CONFIGURATION_STATUS_CONFIGURED\">" + statusDisplayText + "</span>";
			else
				statusDisplayText = "<span class=\"CLOUD_ADMIN_TABLE_CONFIGURATION_STATUS_NOT_CONFIGURED\">" + statusDisplayText + "</span>";
			
			data[i][0] = new GridValue(instanceName);
			data[i][1] = new GridValue(configurationStatusText);
			data[i][2] = new GridValue(regionText);
			data[i][3] = new GridValue(ipAddress);
			// Services show their raw platform value; other instances are reduced to "Windows" or
			// "Unix".
			data[i][4] = new GridValue(isService ? platform : (isWindows ? "Windows" : "Unix"));
			data[i][5] = new GridValue(tags);
			data[i][6] = new GridValue(statusDisplayText);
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
