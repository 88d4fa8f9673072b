package zalmerio.eye.system.health.ui;

import jakarta.servlet.http.HttpServletRequest;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;

import zalmerio.config.Configuration;
import zalmerio.eye.error.ErrorModel;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.ui.grid.GridColumn;
import zalmerio.eye.site.ui.grid.GridRow;
import zalmerio.eye.site.ui.grid.GridTableHelper;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;
import zalmerio.eye.system.alerts.SystemAlert;
import zalmerio.eye.system.alerts.SystemAlertsFilter;
import zalmerio.eye.system.alerts.SystemAlertsManager;
import zalmerio.eye.system.alerts.data.SystemAlertsRepositoryResponse;
import zalmerio.eye.system.alerts.policies.SystemAlertsPoliciesManager;
import zalmerio.eye.system.alerts.policies.SystemAlertsPolicy;
import zalmerio.eye.system.alerts.templates.SystemAlertsTemplateRequest;
import zalmerio.eye.system.alerts.templates.SystemAlertsTemplateResult;
import zalmerio.eye.system.health.SystemHealthConfiguration;
import zalmerio.eye.system.health.SystemHealthPercentage;
import zalmerio.eye.system.health.SystemHealthRepository;
import zalmerio.eye.system.health.SystemHealthRepositoryData;
import zalmerio.eye.system.health.SystemHealthUnitConfiguration;
import zalmerio.eye.system.health.ZalmeRioSystemHealth;
import zalmerio.eye.system.health.collection.rules.config.SystemHealthCollectionDataPercentageRuleConfiguration;
import zalmerio.eye.system.monitor.collection.SystemHealthCollectionMonitorConfiguration;
import zalmerio.eye.util.DateUtil;

public class SystemHealthViewHelper {

	/**
	 * Builds one data percentage rule from request parameters whose names end in
	 * "_<groupType>_<businessHoursType>", so several rules can be posted in one form. It returns
	 * null when the rule is disabled or any value fails, and only then adds errors to errorModel.
	 */
	private static SystemHealthCollectionDataPercentageRuleConfiguration getSystemHealthCollectionDataPercentageRuleConfiguration(HttpServletRequest request, ErrorModel errorModel, int groupType, int businessHoursType) {
		String suffix = "_" + groupType + "_" + businessHoursType;
		SystemHealthCollectionDataPercentageRuleConfiguration collectionDataPercentageRuleConfiguration = null;
		// Errors go to a local model first so that this rule's own error count decides whether it
		// is built. Errors the caller's model already holds from other rules do not count.
		ErrorModel errorModelTmp = new ErrorModel();
		String collectionGroupConfigurationDataPercentageRuleEnabledStr = request.getParameter("collectionGroupConfigurationDataPercentageRuleEnabled" + suffix);
		// Only the exact string "true" enables the rule. A missing parameter or any other value
		// leaves it disabled and yields null with no error.
		boolean collectionGroupConfigurationDataPercentageRuleEnabled = collectionGroupConfigurationDataPercentageRuleEnabledStr != null && collectionGroupConfigurationDataPercentageRuleEnabledStr.equals("true");
		// Stays -1 when parsing fails, but the error recorded in that case stops the configuration
		// from being built, so -1 never reaches it.
		int collectionGroupConfigurationDataPercentageRuleRelation = -1;
		if(collectionGroupConfigurationDataPercentageRuleEnabled) {
			String collectionGroupConfigurationDataPercentageRuleRelationStr = request.getParameter("collectionGroupConfigurationDataPercentageRuleRelation" + suffix);			
			try {
				collectionGroupConfigurationDataPercentageRuleRelation = Integer.parseInt(collectionGroupConfigurationDataPercentageRuleRelationStr);
			} catch(Exception e) {
				errorModelTmp.addError("Value of Data Percentage is invalid");
			}
			String collectionGroupConfigurationDataPercentageRulePercentageStr = request.getParameter("collectionGroupConfigurationDataPercentageRulePercentage" + suffix);
			if(collectionGroupConfigurationDataPercentageRulePercentageStr == null || collectionGroupConfigurationDataPercentageRulePercentageStr.trim().length() == 0) {
				errorModelTmp.addError("Value of Data Percentage is missing");
			} else {
				collectionGroupConfigurationDataPercentageRulePercentageStr  = collectionGroupConfigurationDataPercentageRulePercentageStr.trim();
				Matcher mPercentage = SystemHealthPercentage.PATTERN_PERCENTAGE.matcher(collectionGroupConfigurationDataPercentageRulePercentageStr);
				if(!mPercentage.matches()) {
					errorModelTmp.addError("Value of Data Percentage is invalid");
				}
			}
			String collectionGroupConfigurationDataPercentageRuleTimeIntervalStr = request.getParameter("collectionGroupConfigurationDataPercentageRuleTimeInterval" + suffix);
			if(collectionGroupConfigurationDataPercentageRuleTimeIntervalStr == null || collectionGroupConfigurationDataPercentageRuleTimeIntervalStr.trim().length() == 0) {
				errorModelTmp.addError("Value of Data Percentage is missing");
			} else {		
				collectionGroupConfigurationDataPercentageRuleTimeIntervalStr = collectionGroupConfigurationDataPercentageRuleTimeIntervalStr.trim();
				// A return of -1 marks a text the interval parser could not read. The trimmed
				// text, not the parsed value, is what gets stored.
				long timeInterval = DateUtil.getDescriptiveTimeInterval(collectionGroupConfigurationDataPercentageRuleTimeIntervalStr);
				if(timeInterval == -1) {
					errorModelTmp.addError("Value of Data Percentage is invalid");
				}					
			}
			// The configuration is created only when relation, percentage and time interval all
			// pass. Otherwise every collected error is copied to the caller's model.
			if(errorModelTmp.getErrorCount() == 0) {
				collectionDataPercentageRuleConfiguration = new SystemHealthCollectionDataPercentageRuleConfiguration();
				collectionDataPercentageRuleConfiguration.setRelation(collectionGroupConfigurationDataPercentageRuleRelation);
				collectionDataPercentageRuleConfiguration.setPercentageStr(collectionGroupConfigurationDataPercentageRulePercentageStr);
				collectionDataPercentageRuleConfiguration.setTimeIntervalStr(collectionGroupConfigurationDataPercentageRuleTimeIntervalStr);
				collectionDataPercentageRuleConfiguration.setGroupType(groupType);
				collectionDataPercentageRuleConfiguration.setBusinessHoursType(businessHoursType);
			} else {
				String[] errors = errorModelTmp.getErrors();
				for(int i=0; i<errors.length; i++) {
					errorModel.addError(errors[i]);					
				}
			}
		} 		
		return collectionDataPercentageRuleConfiguration;
	}
	
	/**
	 * Synchronized so that load, remove and save of the shared configuration do not interleave
	 * between concurrent removals made through this method.
	 */
	public static synchronized ErrorModel removeSystemHealthCollectionGroupConfiguration(HttpServletRequest request, UserContext userContext) {
		ErrorModel errorModel = new ErrorModel();
		String key = request.getParameter("key");
		if(key == null) {
			errorModel.addError("An error occured while removing the rule, please try again");			
		} else {
			String collectionGroupConfigurationId = request.getParameter("collectionGroupConfigurationId");
			if(collectionGroupConfigurationId == null || collectionGroupConfigurationId.length() == 0) {
				errorModel.addError("An error occurred while removing the rule, please try again");
			}
			if(errorModel.getErrorCount() == 0) {
				SystemHealthConfiguration config = ZalmeRioSystemHealth.getInstance().loadConfiguration();
				if(config != null) {
					SystemHealthUnitConfiguration unitConfig = config.getUnitConfig(key);
					// Only collection monitor units hold group configurations. For any other unit,
					// or an unknown key, nothing is saved and no error is reported.
					if(unitConfig instanceof SystemHealthCollectionMonitorConfiguration) {
						((SystemHealthCollectionMonitorConfiguration)unitConfig).removeCollectionGroupConfig(collectionGroupConfigurationId);
						ZalmeRioSystemHealth.getInstance().saveConfiguration(config);
					}					
				}
			}				
		}
		return errorModel;
	}		
	
	/**
	 * Returns {status, severity} for a key: the highest UI status and highest UI severity over all
	 * repositories with visible data. For example, repositories reporting (1, 2) and (3, 0) give
	 * {3, 2}. A result stored in the key model is reused. While computing, it also fills the
	 * OVERVIEW model with per machine status, update time and summary for this key.
	 */
	public static int[] getSystemHealthStatusByKey(SystemHealthUIRequest uiRequest) {
		int systemHealthStatus = 0;
		int systemHealthSeverity = -1;
		long lastUpdateTime = -1;
		int[] status = null;
		SystemHealthViewModel model = uiRequest.getModel();
		HashMap<String, Object> keyModel = null;
		String key = uiRequest.getKey();
		if(model != null) {
			keyModel = model.getKeyModel(key);
			if(keyModel != null) {
				status = (int[])keyModel.get("systemHealthStatus");
			}
		}
		// Only a non-null result is stored, so a key with no qualifying data is recomputed on
		// every call.
		if(status == null) {
			SystemHealthRepository[] repositories = null;
			if(model != null) {
				repositories = model.getRepositories();
			}
			// The repository list is fetched once and kept on the model, so later keys in the same
			// request read the same snapshot.
			if(repositories == null) {
				repositories = ZalmeRioSystemHealth.getInstance().getAllRepositories();
				if(model != null) {
					model.setRepositories(repositories);
				}				
			}	
			if(model != null) {
				HashMap<String, Object> overviewModel = model.getKeyModel("OVERVIEW");
				if(overviewModel == null) {
					overviewModel = new HashMap<String, Object>();
					model.addKeyModel("OVERVIEW", overviewModel);
				}
				HashMap<String, HashMap<String, Object>> systemHealthStatusModel = (HashMap<String, HashMap<String, Object>>)overviewModel.get("systemHealthStatus");
				if(systemHealthStatusModel == null) {
					systemHealthStatusModel = new HashMap<String, HashMap<String, Object>>();
					overviewModel.put("systemHealthStatus", systemHealthStatusModel);
				}	
				HashMap<String, HashMap<String, Long>> lastUpdateTimeModel = (HashMap<String, HashMap<String, Long>>)overviewModel.get("lastUpdateTime");
				if(lastUpdateTimeModel == null) {
					lastUpdateTimeModel = new HashMap<String, HashMap<String, Long>>();
					overviewModel.put("lastUpdateTime", lastUpdateTimeModel);
				}	
				HashMap<String, HashMap<String, String>> systemHealthSummaryModel = (HashMap<String, HashMap<String, String>>)overviewModel.get("systemHealthSummary");
				if(systemHealthSummaryModel == null) {
					systemHealthSummaryModel = new HashMap<String, HashMap<String, String>>();
					overviewModel.put("systemHealthSummary", systemHealthSummaryModel);
				}	
				String summary = "";				
				// The array only exists once its first value beats the starting values of status 0
				// and severity -1. Visible data with status 0 and severity -1 leaves the result
				// null.
				for(int i=0; i<repositories.length; i++) {
					SystemHealthRepository repository = repositories[i];					
					Object obj = repository.getData(key);
					SystemHealthRepositoryData data = null;
					if(obj instanceof SystemHealthRepositoryData) {
						data = (SystemHealthRepositoryData)obj;
					} 
					if(data != null && data.isVisibleInUi()) {												
						int currentStatus = data.getUIStatus();
						if(currentStatus > systemHealthStatus) {
							systemHealthStatus = currentStatus;
							// Either branch may create the array first. The other slot is seeded
							// with the current running maximum, so both slots stay correct.
							if(status == null) {
								status = new int[] {systemHealthStatus, systemHealthSeverity};								
							}
							status[0] = systemHealthStatus;
						}
						int currentSeverity = data.getUISeverity();
						if(currentSeverity > systemHealthSeverity) {
							systemHealthSeverity = currentSeverity;
							if (status == null) {
								status = new int[] { systemHealthStatus, systemHealthSeverity };
							}
							status[1] = systemHealthSeverity;
						}
						// Per machine entries keep this repository's own values, not the running
						// maximum.
						int[] tmpStatus = new int[] {currentStatus, currentSeverity};											
						long currentLastUpdateTime = data.getLastUpdateTime();
						if(currentLastUpdateTime > lastUpdateTime) {
							lastUpdateTime = currentLastUpdateTime;
						}
						summary = data.getSummary();
						String machineNameUid = repository.getMachineNameUid();
						HashMap<String, Object> statusMap = systemHealthStatusModel.get(machineNameUid);
						if(statusMap == null) {
							statusMap = new HashMap<String, Object>();
							systemHealthStatusModel.put(machineNameUid, statusMap);
						}						
						statusMap.put(key, tmpStatus);
						HashMap<String, Long> lastUpdateTimeMap = lastUpdateTimeModel.get(machineNameUid);
						if(lastUpdateTimeMap == null) {
							lastUpdateTimeMap = new HashMap<String, Long>();
							lastUpdateTimeModel.put(machineNameUid, lastUpdateTimeMap);
						}						
						lastUpdateTimeMap.put(key, Long.valueOf(currentLastUpdateTime));
						HashMap<String, String> summaryMap = systemHealthSummaryModel.get(machineNameUid);
						if(summaryMap == null) {
							summaryMap = new HashMap<String, String>();
							systemHealthSummaryModel.put(machineNameUid, summaryMap);
						}						
						summaryMap.put(key, summary);
					}
				}				
			}	
			if(status != null && model != null) {
				if(keyModel == null) {
					keyModel = new HashMap<String, Object>();
					model.addKeyModel(key, keyModel);
				}
				keyModel.put("systemHealthStatus", status);
			}
		}				
		return status;
	}
	
	/**
	 * Loads the alert by id together with its data and renders it through its template. It returns
	 * null when there is no response or the alert's policy no longer exists.
	 */
	public static SystemAlertsTemplateResult getSystemAlertsTemplateResult(String alertId) {
		SystemAlertsFilter filter = new SystemAlertsFilter();
		filter.setAlertId(Long.parseLong(alertId));
		filter.setReadData(true);
		SystemAlertsRepositoryResponse response = SystemAlertsManager.getInstance().getAlerts(filter);
		if(response != null && response.getSystemAlerts() != null) {
			List<SystemAlert> systemAlerts = response.getSystemAlerts();
			SystemAlert alert = systemAlerts.get(0);
			SystemAlertsPolicy alertsPolicy = SystemAlertsPoliciesManager.getInstance().getSystemAlertsPolicy(alert.getAlertsPolicyId());
			if(alertsPolicy != null) {
				SystemAlertsTemplateRequest request = new SystemAlertsTemplateRequest();
				request.setTemplateId(alert.getAlertsTemplateId());
				request.setSystemAlert(alert);
				HashMap<String, Object> extraData = new HashMap<String, Object>();
				// The policy name is wrapped in single quotes for the template. The alert's own
				// extra data is merged afterwards, so any matching keys there replace POLICY_NAME
				// or systemAlerts.
				extraData.put("POLICY_NAME", "'" + alertsPolicy.getName() + "'");
				extraData.put("systemAlerts", systemAlerts);
				if(alert.getExtraData() != null) {
					extraData.putAll(alert.getExtraData());
				}
				request.setExtraData(extraData);
				SystemAlertsTemplateResult templateResult = SystemAlertsManager.getInstance().generateTemplateResult(request);
				if(templateResult != null) {
					templateResult.setAlert(alert);
				}
				return templateResult;
			}
		}
		return null;
	}
	
	/**
	 * OVERVIEW exports every section: the overview, each visible unit and system alerts. Any other
	 * key exports just that section. Both forms share the same HTML prefix and suffix.
	 */
	public static SystemHealthUIResponse getSystemHealthExportToPDFUIResponse(SystemHealthUIRequest uiRequest) {
		SystemHealthUIResponse response = new SystemHealthUIResponse();
		updateSystemHealthExportToPDFUIResponsePrefix(uiRequest, response);		
		String key = uiRequest.getKey();
		if(key.equals("OVERVIEW")) {			
			SystemHealthUnitConfiguration[] configs = ZalmeRioSystemHealth.getInstance().getAllVisibleUnitsConfigs();
			// One slot for OVERVIEW in addition to the unit keys, plus one for SYSTEM_ALERTS. With
			// 3 visible units the keys are OVERVIEW, the 3 unit keys, then SYSTEM_ALERTS at index
			// 4.
			int numberOfKeys = configs.length + 1;
			boolean includeSystemAlerts = true;
			if(includeSystemAlerts) {
				numberOfKeys ++;
			}
			String[] keys = new String[numberOfKeys];
			keys[0] = "OVERVIEW";
			for(int i=0; i<configs.length; i++) {
				keys[i+1] = configs[i].getKey();
			}
			if(includeSystemAlerts) {
				keys[keys.length - 1] = "SYSTEM_ALERTS";
			}
			for(int i=0; i<keys.length; i++) {
				// The spacer row goes between sections only, never before the first.
				if(i > 0) {
					response.getResponseText().append("<tr><td style=\"height:30px; font-size:1px;\">&nbsp;</td></tr>");					
				}
				// The request's key is changed for each section and is left holding SYSTEM_ALERTS
				// after the loop.
				uiRequest.setKey(keys[i]);
				updateSystemHealthKeyExportToPDFUIResponse(uiRequest, response);
			}
		} else {
			updateSystemHealthKeyExportToPDFUIResponse(uiRequest, response);
		}			
		updateSystemHealthExportToPDFUIResponseSuffix(uiRequest, response);
		return response;
	}
	
	private static void updateSystemHealthKeyExportToPDFUIResponse(SystemHealthUIRequest uiRequest, SystemHealthUIResponse response) {
		SystemHealthUIResponse contentResponse = getSystemHealthContentUIResponse(uiRequest);
		if(contentResponse != null) {
			// The section title is inserted at the start of the section's own content before it is
			// appended, so each title precedes its section.
			updateSystemHealthExportToPDFUIResponseTitle(uiRequest.getKey(), contentResponse.getResponseText());
			response.getResponseText().append(contentResponse.getResponseText());
		}
	}
	
	private static void updateSystemHealthExportToPDFUIResponsePrefix(SystemHealthUIRequest uiRequest, SystemHealthUIResponse response) {
		String baseDirectory = uiRequest.getBaseDirectory();
		// When exporting to PDF, stylesheet links resolve against the base URL instead of the base
		// directory.
		if(uiRequest.isExportToPDF()) {
			baseDirectory = uiRequest.getBaseUrl();
		}
		StringBuilder buffer = response.getResponseText();
		buffer.append("<html>");
		buffer.append("<head>");
		// The build number in the query string changes each stylesheet URL with every build.
		buffer.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"").append(baseDirectory).append("css/systemHealth.css?buildNumber=").append(Configuration.getInstance().getBuildNumber()).append("\" />");
		buffer.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"").append(baseDirectory).append("css/jquery/tablesorter/xplgstyle.css?buildNumber=").append(Configuration.getInstance().getBuildNumber()).append("\" />");
		buffer.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"").append(baseDirectory).append("css/jquery/tablesorter/pager/style.css?buildNumber=").append(Configuration.getInstance().getBuildNumber()).append("\" />");
		buffer.append("</head>");
		buffer.append("<body>");
		// This table stays open across all sections. It is closed by the suffix, so the prefix and
		// suffix must always be written as a pair.
		buffer.append("<table border=\"0\" width=\"100%\" cellspacing=\"0\" cellpadding=\"0\">");
		buffer.append("<tr height=\"30px\">");
		buffer.append("<td class=\"SYSTEM_HEALTH_RIGHT_DIV_CONTENT_HEADER_CELL_TEXT\">");
		buffer.append("ZalmeRio Center System Status");
		buffer.append("</td>");
		buffer.append("</tr>");		
		buffer.append("<tr><td style=\"height:30px; font-size:1px;\">&nbsp;</td></tr>");
	}
	
	private static void updateSystemHealthExportToPDFUIResponseTitle(String key, StringBuilder responseText) {
		StringBuilder buffer = new StringBuilder();
		String displayName = null;
		if(key.equals("OVERVIEW")) {
			displayName = "Overview";
		} else if(key.equals("SYSTEM_ALERTS")) {
			displayName = "System Alerts";
		} else {
			ZalmeRioSystemHealth systemHealth = ZalmeRioSystemHealth.getInstance();
			SystemHealthUnitConfiguration unitConfig = systemHealth.getUnitConfig(key);
			if(unitConfig != null) {
				displayName = unitConfig.getDisplayName();
			}
		}
		buffer.append("<table border=\"0\" width=\"100%\" cellspacing=\"0\" cellpadding=\"0\">");
		buffer.append("<tr><td style=\"height:30px; font-size:1px;\">&nbsp;</td></tr>");
		buffer.append("<tr height=\"30px\">");
		buffer.append("<td class=\"SYSTEM_HEALTH_RIGHT_DIV_CONTENT_HEADER_CELL_TEXT\">");
		buffer.append(displayName);
		buffer.append("</td>");
		buffer.append("</tr>");
		buffer.append("<tr><td style=\"height:15px; font-size:1px;\">&nbsp;</td></tr>");
		buffer.append("</table>");
		// Prepends the title table to the given buffer instead of returning it.
		responseText.insert(0, buffer.toString());
	}
	
	private static void updateSystemHealthExportToPDFUIResponseSuffix(SystemHealthUIRequest uiRequest, SystemHealthUIResponse response) {
		StringBuilder buffer = response.getResponseText();
		buffer.append("</table>");
		buffer.append("</body>");
		buffer.append("</html>");
	}
	
	/**
	 * Every column gets type 1.
	 */
	public static void updateGridTableModelColumns(GridTableModel gridTableModel, String[] columnNames, String[] columnWidths) {
		int[] columnTypes = new int[columnNames.length];
		for(int i=0; i<columnTypes.length; i++) {
			columnTypes[i] = 1;
		}
		updateGridTableModelColumns(gridTableModel, columnNames, columnWidths, columnTypes);
	}	

	/**
	 * columnWidths and columnTypes must have at least as many entries as columnNames. A width such
	 * as "120px" becomes 120. A null or unparsable width becomes -1.
	 */
	public static void updateGridTableModelColumns(GridTableModel gridTableModel, String[] columnNames, String[] columnWidths, int[] columnTypes) {
		GridColumn[] columns = new GridColumn[columnNames.length];
		for(int i=0; i<columns.length; i++) {
			String widthStr = columnWidths[i];
			if(widthStr != null) {
				int index = widthStr.indexOf("px");
				if(index > -1) {
					widthStr = widthStr.substring(0, index);
				}
			}
			int width = -1;
			try {
				width = Integer.parseInt(widthStr);
			} catch(Throwable e) {				
			}
			columns[i] = GridTableHelper.createGridColumn(columnTypes[i], columnNames[i], width);
		}
		gridTableModel.setColumns(columns);
	}
	
	public static void addGridTableModelRow(List<GridValue[]> gridTableRows, String[] strings, String[] styles) {
		addGridTableModelRow(gridTableRows, strings, styles, null);
	}
	
	public static void addGridTableModelRow(List<GridValue[]> gridTableRows, String[] strings, String[] styles, String[] colSpans) {
		addGridTableModelRow(gridTableRows, strings, styles, colSpans, null);
	}
	
	/**
	 * styles, colSpans and links are optional and indexed in parallel with strings. A null array
	 * or a null entry skips that setting for the cell.
	 */
	public static void addGridTableModelRow(List<GridValue[]> gridTableRows, String[] strings, String[] styles, String[] colSpans, String[] links) {
		GridValue[] rowModel = new GridValue[strings.length];			
		for(int i=0; i<rowModel.length; i++) {			
			String string = strings[i];
			// Empty or null text becomes a non-breaking space, so the cell still renders.
			if(string == null || string.length() == 0) {
				string = "&nbsp;";
			}
			// When a link is given, the cell is a link value instead of plain text. Style and
			// column span apply either way.
			if(links != null && links[i] != null) {
				rowModel[i] = GridTableHelper.createLinkGridValue(string, null, links[i]);
			} else {
				rowModel[i] = new GridValue(string);
			}
			if(styles != null && styles[i] != null) {
				rowModel[i].setStyle(styles[i]);
			}
			if(colSpans != null && colSpans[i] != null) {
				rowModel[i].setColSpan(colSpans[i]);				
			}
		}
		gridTableRows.add(rowModel);
	}
	
	/**
	 * Each data row is replaced by the array that was added, so row length follows the added rows
	 * rather than the column count. Row ids are the row positions as strings, starting at "0".
	 */
	public static void initGridTableModelData(GridTableModel gridTableModel, List<GridValue[]> gridTableRows) {
		GridValue[][] data = new GridValue[gridTableRows.size()][gridTableModel.getColumnsCount()];
		GridRow[] rows = new GridRow[data.length];
		for(int i=0; i<gridTableRows.size(); i++) {
			rows[i] = new GridRow(String.valueOf(i));
			data[i] = gridTableRows.get(i);
		}
		gridTableModel.setData(data);
		gridTableModel.setRows(rows);
	}	
}
