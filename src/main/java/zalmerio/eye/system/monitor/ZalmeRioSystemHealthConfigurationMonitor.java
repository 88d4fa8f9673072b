/*
 * Checks, on the master node, that the system's configuration still hangs together, and keeps
 * rolling backups of it. Each monitor() call rebuilds sections of a shared
 * SystemHealthRepositoryConfigurationData: logs, monitors, reports (when the reports module is
 * active), saved searches and apps (when apps are valid). Every section gets count rows plus one
 * error member per broken item, and ends up with severity 0 and status 1, or
 * DEFAULT_ERROR_SEVERITY and status 2. After the sections are rebuilt,
 * checkForBackupAndConfigurationFix() may zip the conf directories, prune old zips and run
 * folder/log repair. The log type table built in init() and the foldersAndLogsWaitForFix flag
 * carry state from one call to the next.
 */
package zalmerio.eye.system.monitor;

import com.zalmerio.logcollection.CollectionUnit;
import com.zalmerio.logcollection.CollectionUnitsManager;
import com.zalmerio.logcollection.LogCollectionManager;
import com.zalmerio.logcollection.admin.helpers.LogCollectionHelper;
import com.zalmerio.logcollection.system.LogCollectionPolicy;
import com.zalmerio.logcollection.system.LogCollectionSystemManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zalmerio.config.Configuration;
import zalmerio.eye.LbmRequest;
import zalmerio.eye.LinearBrowsingManager;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.LogsManager;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.ModuleMemberChecker;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.util.housekeeping.CleanUnusedDataRunner;
import zalmerio.eye.apps.deploy.AppDeploy;
import zalmerio.eye.apps.manager.AppsManager;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.audit.event.SystemAuditEvent;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.reports.Report;
import zalmerio.eye.reports.ReportsManager;
import zalmerio.eye.search.SavedSearch;
import zalmerio.eye.search.SearchHistoryManager;
import zalmerio.eye.search.SearchQueryParseResponse;
import zalmerio.eye.search.SearchUtil;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.site.widgets.data.WidgetDataRequest;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHandler;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHandlerRequest;
import zalmerio.eye.site.widgets.view.WidgetsView;
import zalmerio.eye.site.widgets.view.portal.PortalGadget;
import zalmerio.eye.system.health.SystemHealthRepositoryData;
import zalmerio.eye.system.health.ZalmeRioSystemHealth;
import zalmerio.eye.system.health.repository.config.SystemHealthRepositoryConfigCollectionData;
import zalmerio.eye.system.health.repository.config.SystemHealthRepositoryConfigGadgetData;
import zalmerio.eye.system.health.repository.config.SystemHealthRepositoryConfigInfo;
import zalmerio.eye.system.health.repository.config.SystemHealthRepositoryConfigLogData;
import zalmerio.eye.system.health.repository.config.SystemHealthRepositoryConfigMemberData;
import zalmerio.eye.system.health.repository.config.SystemHealthRepositoryConfigMonitorData;
import zalmerio.eye.system.health.repository.config.SystemHealthRepositoryConfigReportData;
import zalmerio.eye.system.health.repository.config.SystemHealthRepositoryConfigSavedSearchData;
import zalmerio.eye.system.health.repository.config.SystemHealthRepositoryConfigurationData;
import zalmerio.eye.system.health.repository.config.SystemHealthRepositoryDefaultConfigData;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.io.ZalmeRioFileSystemFactory;
import zalmerio.eye.verifiers.LogVerifier;
import zalmerio.eye.verifiers.MultiVerifier;
import zalmerio.eye.verifiers.RootVerifier;
import zalmerio.eye.verifiers.SearchVerifier;
import zalmerio.eye.verifiers.Verifier;
import zalmerio.eye.verifiers.VerifierManager;

/**
 * A system health monitor whose data object is always the configuration repository built by
 * createData().
 */
public class ZalmeRioSystemHealthConfigurationMonitor extends ZalmeRioSystemHealthMonitor {
	/**
	 * After init(), each entry holds the first alias of one configured type group; it stays null
	 * when the "logsTypes" property is empty, and then log checks are skipped.
	 */
	protected String[] logsTypes = null;
	/**
	 * Display names fetched from SiteManagment for each logsTypes entry, at the same index.
	 */
	protected String[] logsTypesNames = null;
	/**
	 * Maps every alias, not just the first one, to its group's index in logsTypes, so logs of any
	 * alias are counted under one row.
	 */
	protected Map<String, Integer> typesToIndex = null;
	/**
	 * Number of backup zips to keep; a global "system.health.backupFilesCount" property other than
	 * -1 takes precedence in checkForBackupAndConfigurationFix().
	 */
	protected int numberOfBackupFiles = 30;
	protected boolean fixFoldersAndLogs = true;
	/**
	 * Five minutes in milliseconds (300000); a module member changed more recently than this
	 * defers folder and log repair.
	 */
	protected long folderAndLogsMinTime = 5l * 60l * 1000l;
	/**
	 * Set when a repair was deferred, so later non-backup cycles retry it until it runs.
	 */
	protected boolean foldersAndLogsWaitForFix = false;

	/**
	 * One day in milliseconds (86400000): the minimum age of the newest backup before another is
	 * taken.
	 */
	protected long backupPeriod = 24l * 60l * 60l * 1000l;
	/**
	 * Hour of day, 0 to 23, compared with Calendar.HOUR_OF_DAY when a backup is late by less than
	 * a second period.
	 */
	protected long backupHour = 0l;
	/**
	 * Reused on each backup check only to read the current hour.
	 */
	protected Calendar cal = Calendar.getInstance();

	/**
	 * Severity given to every error member and to any section that has at least one error member.
	 */
	protected int DEFAULT_ERROR_SEVERITY = 2;

	@Override
	public void init() {
		super.init();
		String logsTypesStr = config.getProperty("logsTypes", "");
		// An empty or missing property leaves logsTypes and typesToIndex null, and
		// updateLogsConfig() then adds no per-type rows.
		if (logsTypesStr != null && logsTypesStr.length() > 0) {

			logsTypes = logsTypesStr.split(",");
			logsTypesNames = new String[logsTypes.length];
			typesToIndex = new HashMap<String, Integer>();
			SiteManagment mgmt = SiteManagment.getInstance();
			for (int i = 0; i < logsTypes.length; i++) {
				// Example: "A:B,C" splits into groups "A:B" and "C", giving typesToIndex {A=0,
				// B=0, C=1} and logsTypes ["A", "C"].
				String[] types = logsTypes[i].split(":");
				for (int j = 0; j < types.length; j++) {
					typesToIndex.put(types[j], i);
				}
				// Overwrites the raw "A:B" entry with its first alias, which becomes the row key
				// and the name lookup key.
				logsTypes[i] = types[0];
				logsTypesNames[i] = mgmt.getLogTypeToName(logsTypes[i]);
			}
		}
		numberOfBackupFiles = config.getPropertyAsInt("backupFilesCount", numberOfBackupFiles);
		fixFoldersAndLogs = config.getPropertyAsBoolean("fixAutomaticFoldersAndLogs", fixFoldersAndLogs);
		// The default here is the string "5m", so the field's initial value is always replaced.
		folderAndLogsMinTime = config.getPropertyAsTime("folderAndLogsMinTimeFromChange", "5m");
		backupPeriod = config.getPropertyAsTime("backupPeriod", "1d");
		backupHour = config.getPropertyAsInt("backupHour", 0);

		// The repository shows in the UI only on the master node, the only node where monitor()
		// fills it.
		if (data != null) {
			data.setVisibleInUi(Configuration.getInstance().isMaster());
		}
	}

	@Override
	protected boolean isRepositoryLoadedOnInit() {
		return true;
	}

	@Override
	public void monitor() {
		SystemHealthRepositoryConfigurationData configData = (SystemHealthRepositoryConfigurationData) data;
		// Resets the overall severity before the sections are rebuilt; on non-master nodes nothing
		// else in the data changes.
		configData.setSeverity(-1);
		if (Configuration.getInstance().isMaster()) {
			updateLogsConfig(configData);
			updateMonitorsConfig(configData);
			if (ReportsManager.IS_ACTIVE) {
				updateReportsConfig(configData);
			}
			updateSavedSearchConfig(configData);
			// Gadgets are validated only when apps are valid; otherwise the old "gadgets" section
			// is removed so no stale results remain.
			boolean isAppsValid = SiteManagment.getInstance().getZalmerioManagment().isAppsValid();
			if (isAppsValid) {
				updateGadgetsConfig(configData);
			}else{
				configData.clearData("gadgets");
			}
			configData.updateLastTime();
			// Runs last, after every section has been rebuilt and the update time stamped.
			checkForBackupAndConfigurationFix();
		}
		if (configData != null) {
			configData.setVisibleInUi(Configuration.getInstance().isMaster());
		}
	}

	/**
	 * Adds a single name/value row to a section. A non-empty error also sets status 2; the
	 * severity is set either way. Count rows pass a null error and severity -1.
	 */
	protected void addInfo(SystemHealthRepositoryDefaultConfigData data, String key, String name, String value, String error, int severity) {
		SystemHealthRepositoryConfigInfo configInfo = new SystemHealthRepositoryConfigInfo(key);
		configInfo.setName(name);
		configInfo.setValue(value);
		if (error != null && error.length() > 0) {
			configInfo.setErrorMessage(error);
			configInfo.setStatus(2);
		}
		configInfo.setSeverity(severity);
		data.addInfo(configInfo);
	}

	/**
	 * Builds the "logs" section. It counts logs by configured type group and checks that each
	 * matched log's configuration can be loaded. Logs whose type is in no group are neither
	 * counted nor checked.
	 */
	protected void updateLogsConfig(SystemHealthRepositoryConfigurationData configData) {
		SystemHealthRepositoryDefaultConfigData data = new SystemHealthRepositoryDefaultConfigData("logs");
		data.setName("Logs");
		try {
			SiteManagment mgmt = SiteManagment.getInstance();
			ModuleMember[] logs = mgmt.getAllLogBrowsersIds();
			mgmt.getAllModules();
			int logsCount = logs == null ? 0 : logs.length;
			// Defaults to true; when false, proxy logs are checked by file presence only rather
			// than by loading them.
			boolean verifyRemoteLogs = config.getPropertyAsBoolean("remoteLogsVerification", true);
			List<SystemHealthRepositoryConfigMemberData> errorMembersList = new ArrayList<SystemHealthRepositoryConfigMemberData>();
			if (logsTypes != null) { // run only if logs types are specified
				int typesCount[] = new int[logsTypes.length];
				int errorsCount[] = new int[logsTypes.length];
				for (int i = 0; i < logs.length; i++) {
					String type = logs[i].getLogType();
					// A null index means the log's type is not in any configured group, so it is
					// skipped.
					Integer integer = typesToIndex.get(type);
					if (integer != null) {
						int index = integer;
						typesCount[index]++;
						
						// Only when this type matches PROXY_LOG_TYPE (case-insensitive) and remote
						// verification is off is the manager file just tested for existence.
						if (type.equalsIgnoreCase("PROXY_LOG_TYPE") && verifyRemoteLogs == false) {
							// remote verification is disabled for proxy logs: only check that the configuration file exists
							File f = new File(mgmt.getLogBrowserManagerFile(logs[i].getId()));
							if (f.getAbsoluteFile().exists() == false) {
								SystemHealthRepositoryConfigLogData logData = new SystemHealthRepositoryConfigLogData(logs[i]);
								logData.setErrorMessage("Unable to load log configuration");
								logData.setSeverity(DEFAULT_ERROR_SEVERITY);
								errorMembersList.add(logData);
							}
						} else {
							// try to load the log manager
							LinearBrowsingManager lbm = null;
							// A load-info-only request, so the manager can be built just to prove
							// the configuration loads; it is disposed of right away.
							LbmRequest lbmRequest = LogsManager.getInstance().getLoadInfoOnlyLbmRequest();
							lbmRequest.setLbmId(logs[i].getId());
							try {
								lbm = mgmt.getLogBrowserManager(logs[i].getId(), lbmRequest);
								if (lbm != null) {
									lbm.dispose();
								}
							} catch (Exception e) {

							}
							if (lbm == null) {
								SystemHealthRepositoryConfigLogData logData = new SystemHealthRepositoryConfigLogData(logs[i]);
								logData.setErrorMessage("Unable to load log configuration");
								logData.setSeverity(DEFAULT_ERROR_SEVERITY);
								errorMembersList.add(logData);
							}
						}
					}
				}
				// Only groups with at least one log get a row, keyed like "logsTypeNumberA" and
				// labeled with the group's name plus " Logs".
				for (int i = 0; i < typesCount.length; i++) {
					int count = typesCount[i];
					if (count > 0) {
						addInfo(data, "logsTypeNumber" + logsTypes[i], logsTypesNames[i] + " Logs", String.valueOf(count), null, -1);
					}
				}
			}
			// Any error member makes the whole section severity DEFAULT_ERROR_SEVERITY with status
			// 2; none gives severity 0 with status 1.
			data.setErrorMembersList(errorMembersList);
			if (errorMembersList != null && errorMembersList.size() > 0) {
				data.setSeverity(DEFAULT_ERROR_SEVERITY);
				data.setStatus(2);
			} else {
				data.setSeverity(0);
				data.setStatus(1);
			}

		} catch (Exception e) {
			log.error("System Health failed to update logs configuration data", e);
			data.setErrorMessage("System Health failed to update logs configuration");
		}

		// Stored on both the success and the failure path.
		configData.setData(data);
	}

	/**
	 * Builds the "monitors" section. It counts verifiers by kind and validates the log and filters
	 * behind each log verifier and the query of each search verifier.
	 */
	protected void updateMonitorsConfig(SystemHealthRepositoryConfigurationData configData) {
		SystemHealthRepositoryDefaultConfigData data = new SystemHealthRepositoryDefaultConfigData("monitors");
		data.setName("Monitors");
		try {
			VerifierManager mgr = VerifierManager.getInstance();
			Verifier[] verifiers = mgr.getAllVerifiers();
			List<SystemHealthRepositoryConfigMemberData> errorMembersList = new ArrayList<SystemHealthRepositoryConfigMemberData>();
			if (verifiers != null) {
				int logsVerifiers = 0;
				int groupVerifiers = 0;
				int searchVerifiers = 0;
				for (int i = 0; i < verifiers.length; i++) {
					Verifier verifier = verifiers[i];
					if (verifier instanceof LogVerifier) {
						logsVerifiers++;
						String logId = ((LogVerifier) verifier).getLogId();
						String logFilterId = ((LogVerifier) verifier).getLogFilterId();
						String error = null;
						if (logId != null) {
							try {
								ModuleMember member = SiteManagment.getInstance().getModuleMember(logId);
								// The log manager is fetched only when the module member exists; a
								// missing member or a null manager both give "Missing log".
								LogBrowsingManager log = member == null ? null : SiteManagment.getInstance().getLogBrowserManager(logId, false, false, true);
								if (log != null) {
									// filtersOk() also returns false for a null or empty filter
									// id, so a log verifier without one is reported as "Missing
									// log filter".
									if (filtersOk(log, logFilterId) == false) {
										error = "Missing log filter";
									}
								} else {
									error = "Missing log";
								}
							} catch (Exception e) {
								error = "Missing log";
							}
						} else {
							error = "Missing log";
						}
						if (error != null && error.length() > 0) {
							SystemHealthRepositoryConfigMonitorData monitorMember = new SystemHealthRepositoryConfigMonitorData(verifier);
							monitorMember.setErrorMessage(error);
							monitorMember.setSeverity(DEFAULT_ERROR_SEVERITY);
							errorMembersList.add(monitorMember);
						}

					} else if (verifier instanceof SearchVerifier) {
						searchVerifiers++;
						SearchVerifier searchVerifier = (SearchVerifier) verifier;
						String source = searchVerifier.getSearchQuery();
						// Parses the stored query; a non-empty error message marks the verifier,
						// and the error description string becomes its message.
						SearchQueryParseResponse response = SearchUtil.getSearchQueryParseResponse(null, source);
						if (response != null) {
							String errorMessage = response.getErrorMessage();
							if (errorMessage != null && errorMessage.length() > 0) {
								SystemHealthRepositoryConfigMonitorData monitorMember = new SystemHealthRepositoryConfigMonitorData(verifier);
								monitorMember.setErrorMessage(response.getErrorDescriptionString());
								monitorMember.setSeverity(DEFAULT_ERROR_SEVERITY);
								errorMembersList.add(monitorMember);
							}
						}
					} else if (verifier instanceof MultiVerifier) {
						// A multi verifier counts as a group unless it is the root verifier;
						// verifiers of any other kind are counted nowhere.
						if (verifier instanceof RootVerifier == false) {
							groupVerifiers++;
						}
					}
				}

				// Count rows are added only when the verifier array is not null, even when every
				// count is zero.
				addInfo(data, "logsMonitorsNumber", "Log Monitors", String.valueOf(logsVerifiers), null, -1);
				addInfo(data, "searchMonitorsNumber", "Search Monitors", String.valueOf(searchVerifiers), null, -1);
				addInfo(data, "groupMonitorsNumber", "Group Monitors", String.valueOf(groupVerifiers), null, -1);
			}
			data.setErrorMembersList(errorMembersList);
			if (errorMembersList != null && errorMembersList.size() > 0) {
				data.setSeverity(DEFAULT_ERROR_SEVERITY);
				data.setStatus(2);
			} else {
				data.setSeverity(0);
				data.setStatus(1);
			}

		} catch (Exception e) {
			this.log.error("System Health failed to update monitors configuration data", e);
			data.setErrorMessage("System Health failed to update monitors configuration data");
		}

		configData.setData(data);

	}

	/**
	 * Builds the "collections" section. It counts collection units per log collection policy and
	 * checks that each unit's source log exists and that its filters resolve.
	 */
	protected void updateCollectionConfig(SystemHealthRepositoryConfigurationData configData) {
		SystemHealthRepositoryDefaultConfigData data = new SystemHealthRepositoryDefaultConfigData("collections");
		data.setName("Log Collections");
		try {
			List<SystemHealthRepositoryConfigMemberData> errorMembersList = new ArrayList<SystemHealthRepositoryConfigMemberData>();
			CollectionUnitsManager cuMgr = LogCollectionManager.getInstance().getCollectionUnitsManager();
			CollectionUnit[] collectionUnits = cuMgr.getAllCollectionUnits();
			List<LogCollectionPolicy> policies = LogCollectionSystemManager.getInstance().getLogCollectionPolicies(null);
			// One counter per policy; policiesToIndex maps the policy id to the counter's
			// position.
			int policiesCounts[] = new int[policies.size()];
			HashMap<String, Integer> policiesToIndex = new HashMap<String, Integer>();
			for (int i = 0; i < policiesCounts.length; i++) {
				policiesToIndex.put(policies.get(i).getId(), i);
			}
			if (collectionUnits != null) {

				for (int i = 0; i < collectionUnits.length; i++) {
					CollectionUnit collectionUnit = collectionUnits[i];
					String policyId = collectionUnit.getLogCollectionPolicyId();
					// Units with an empty policy id, or with an id not among the listed policies,
					// add to no counter.
					if (policyId != null && policyId.length() > 0) {
						Integer integer = policiesToIndex.get(policyId);
						if (integer != null) {
							int index = integer;
							policiesCounts[index] += 1;
						}
					}
					String logId = LogCollectionHelper.getSourceLog(collectionUnit);
					String logFilterId = LogCollectionHelper.getSourceLogFilter(collectionUnit);

					String error = null;
					if (logId != null) {
						try {
							ModuleMember member = SiteManagment.getInstance().getModuleMember(logId);
							if (member != null) {
								// Unlike the monitors check, filters are checked only when a
								// filter id is present.
								if (logFilterId != null && logFilterId.length() > 0) {
									LogBrowsingManager log = SiteManagment.getInstance().getLogBrowserManager(logId, false, false, true);
									if (log != null) {
										if (filtersOk(log, logFilterId) == false) {
											error = "Missing log filter";
										}
									} else {
										// The member exists but no manager could be obtained for
										// it.
										error = "Log configuration is corrupted";
									}
								}
							} else {
								error = "Missing log";
							}
						} catch (Exception e) {
							error = "Missing log";
						}
					} else {
						error = "Missing log";
					}
					if (error != null && error.length() > 0) {
						SystemHealthRepositoryConfigCollectionData collectionMember = new SystemHealthRepositoryConfigCollectionData(collectionUnit);
						collectionMember.setErrorMessage(error);
						collectionMember.setSeverity(DEFAULT_ERROR_SEVERITY);
						errorMembersList.add(collectionMember);
					}

				}

			}
			// Every policy gets a row, including those with a zero count; keys look like
			// "groupPolicyNumber_" plus the policy id.
			for (int i = 0; i < policiesCounts.length; i++) {
				LogCollectionPolicy policy = policies.get(i);
				addInfo(data, "groupPolicyNumber_" + policy.getId(), "Policy " + policy.getName(), String.valueOf(policiesCounts[i]), null, -1);
			}

			data.setErrorMembersList(errorMembersList);
			if (errorMembersList != null && errorMembersList.size() > 0) {
				data.setSeverity(DEFAULT_ERROR_SEVERITY);
				data.setStatus(2);
			} else {
				data.setSeverity(0);
				data.setStatus(1);
			}

		} catch (Exception e) {
			this.log.error("System Health failed to update collection configuration data", e);
			data.setErrorMessage("System Health failed to update collection configuration data");
		}

		configData.setData(data);
	}

	/**
	 * Builds the "reports" section. A report whose source log id is null, or names no existing
	 * module member, is flagged "Missing log"; filters are not checked.
	 */
	protected void updateReportsConfig(SystemHealthRepositoryConfigurationData configData) {
		SystemHealthRepositoryDefaultConfigData data = new SystemHealthRepositoryDefaultConfigData("reports");
		data.setName("Reports");
		try {
			List<SystemHealthRepositoryConfigMemberData> errorMembersList = new ArrayList<SystemHealthRepositoryConfigMemberData>();
			List<Report> reports = ReportsManager.getInstance().getAllBasicReports(null, true, "log");

			if (reports != null) {

				for (int i = 0; i < reports.size(); i++) {
					Report report = reports.get(i);
					String logId = report.getSourceByElement();

					String error = null;
					if (logId != null) {
						try {
							ModuleMember member = SiteManagment.getInstance().getModuleMember(logId);
							if (member == null) {
								error = "Missing log";
							}
						} catch (Exception e) {
							error = "Missing log";
						}
					} else {
						error = "Missing log";
					}
					if (error != null && error.length() > 0) {
						SystemHealthRepositoryConfigReportData reportMember = new SystemHealthRepositoryConfigReportData(report);
						reportMember.setErrorMessage(error);
						reportMember.setSeverity(DEFAULT_ERROR_SEVERITY);
						errorMembersList.add(reportMember);
					}

				}

			}
			// Counts every returned report, valid or not.
			addInfo(data, "groupReportsNumber", "Log Reports", String.valueOf(reports == null ? 0 : reports.size()), null, -1);
			data.setErrorMembersList(errorMembersList);
			if (errorMembersList != null && errorMembersList.size() > 0) {
				data.setSeverity(DEFAULT_ERROR_SEVERITY);
				data.setStatus(2);
			} else {
				data.setSeverity(0);
				data.setStatus(1);
			}

		} catch (Exception e) {
			log.error("System Health failed to update reports configuration data", e);
			data.setErrorMessage("System Health failed to update reports configuration data");
		}

		configData.setData(data);

	}

	/**
	 * Builds the "savedSearch" section by parsing each saved search term and flagging those whose
	 * parse yields an error message.
	 */
	protected void updateSavedSearchConfig(SystemHealthRepositoryConfigurationData configData) {
		SystemHealthRepositoryDefaultConfigData data = new SystemHealthRepositoryDefaultConfigData("savedSearch");
		data.setName("Saved Searches");
		try {
			List<SystemHealthRepositoryConfigMemberData> errorMembersList = new ArrayList<SystemHealthRepositoryConfigMemberData>();
			List savedSearches = SearchHistoryManager.getInstance().getSavedSearchesList(null);

			if (savedSearches != null) {

				for (int i = 0; i < savedSearches.size(); i++) {
					// The list is raw, so each element is cast to SavedSearch.
					SavedSearch savedSearch = (SavedSearch) savedSearches.get(i);
					String searchQuery = savedSearch.getSearchTerm();
					// An empty or null search term is skipped, not treated as an error.
					if (searchQuery != null && searchQuery.length() > 0) {
						SearchQueryParseResponse response = SearchUtil.getSearchQueryParseResponse(null, searchQuery);
						if (response != null) {
							String errorMessage = response.getErrorMessage();
							if (errorMessage != null && errorMessage.length() > 0) {
								SystemHealthRepositoryConfigSavedSearchData savedSearchMember = new SystemHealthRepositoryConfigSavedSearchData(savedSearch);
								savedSearchMember.setErrorMessage(response.getErrorDescriptionString());
								savedSearchMember.setSeverity(DEFAULT_ERROR_SEVERITY);
								errorMembersList.add(savedSearchMember);
							}
						}
					}
				}
			}
			// Counts all saved searches, including those with no term.
			addInfo(data, "groupSavedSearchNumber", "Saved Search", String.valueOf(savedSearches == null ? 0 : savedSearches.size()), null, -1);
			data.setErrorMembersList(errorMembersList);
			if (errorMembersList != null && errorMembersList.size() > 0) {
				data.setSeverity(DEFAULT_ERROR_SEVERITY);
				data.setStatus(2);
			} else {
				data.setSeverity(0);
				data.setStatus(1);
			}

		} catch (Exception e) {
			log.error("System Health failed to update saved search configuration data", e);
			data.setErrorMessage("System Health failed to update saved search configuration data");
		}

		configData.setData(data);
	}

	/**
	 * Builds the "gadgets" section. Every gadget on every dashboard of each non-predefined app has
	 * its widget data request validated; any validation messages become one error member.
	 */
	protected void updateGadgetsConfig(SystemHealthRepositoryConfigurationData configData) {
		SystemHealthRepositoryDefaultConfigData data = new SystemHealthRepositoryDefaultConfigData("gadgets");
		data.setName("Apps");
		try {
			List<SystemHealthRepositoryConfigMemberData> errorMembersList = new ArrayList<SystemHealthRepositoryConfigMemberData>();
			List<AppDeploy> appDeploys = AppsManager.getInstance().getAllAppDeploys();

			if (appDeploys != null) {
				for (int i = 0; i < appDeploys.size(); i++) {
					AppDeploy appDeploy = appDeploys.get(i);
					// Predefined apps are skipped.
					if (appDeploy.isPredefined() == false) {
						List<WidgetsView> dashboards = appDeploy.getDashboardsList();
						if (dashboards != null) {
							for (int j = 0; j < dashboards.size(); j++) {
								WidgetsView dashboard = dashboards.get(j);
								PortalGadget[] gadgets = dashboard.getAllGadgets();
								if (gadgets != null) {
									for (int k = 0; k < gadgets.length; k++) {
										PortalGadget portalGadget = gadgets[k];
										WidgetDataRequest request = portalGadget.getWidgetDataRequest();
										if (request != null) {
											WidgetDataHandler widgetDataHandler = WidgetDataHandler.getWidgetDataHandler(request);
											if (widgetDataHandler != null) {
												WidgetDataHandlerRequest widgetDataHandlerRequest = widgetDataHandler.createWidgetDataHandlerRequest(request);
												if (widgetDataHandlerRequest != null) {
													// validate() fills the request's validation
													// messages, which are read right after.
													widgetDataHandler.validate(widgetDataHandlerRequest);
													if (widgetDataHandlerRequest.getValidationMessages() != null && widgetDataHandlerRequest.getValidationMessages().size() > 0) {
														StringBuffer buffer = new StringBuffer();
														List messages = widgetDataHandlerRequest.getValidationMessages();
														// Messages are joined with a newline after each one,
														// so "a" and "b" give "a\nb\n".
														for (int l = 0; l < messages.size(); l++) {
															String str = (String) messages.get(l);
															buffer.append(str).append("\n");
														}
														String errorMessage = buffer.toString();
														SystemHealthRepositoryConfigGadgetData gadgetMember = new SystemHealthRepositoryConfigGadgetData(appDeploy, dashboard, portalGadget);

														gadgetMember.setErrorMessage(errorMessage);
														gadgetMember.setSeverity(DEFAULT_ERROR_SEVERITY);
														errorMembersList.add(gadgetMember);
													}
													// The handler request is disposed of after
													// validation, whether or not it produced messages.
													widgetDataHandler.disposeRequest(widgetDataHandlerRequest);
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
			// The count covers every app deploy, predefined ones included, although only
			// non-predefined apps were validated.
			addInfo(data, "groupDashboardsNumber", "Custom Apps", String.valueOf(appDeploys == null ? 0 : appDeploys.size()), null, -1);
			data.setErrorMembersList(errorMembersList);
			if (errorMembersList != null && errorMembersList.size() > 0) {
				data.setSeverity(DEFAULT_ERROR_SEVERITY);
				data.setStatus(2);
			} else {
				data.setSeverity(0);
				data.setStatus(1);
			}

		} catch (Exception e) {
			log.error("System Health failed to update apps configuration data", e);
			data.setErrorMessage("System Health failed to update apps configuration data");
		}

		configData.setData(data);
	}

	/**
	 * Returns true only when the manager is non-null, the id string is non-empty, and every
	 * comma-separated filter id resolves. For example, "f1,f2" with f2 missing returns false on
	 * the second id.
	 */
	protected boolean filtersOk(LogBrowsingManager lbm, String logFilterId) {
		if (lbm != null && logFilterId != null && logFilterId.length() > 0) {
			String[] filterIds = logFilterId.split(",");
			for (int i = 0; i < filterIds.length; i++) {
				FilterCollection fc = lbm.getFilterManager().getFilterCollectionById(filterIds[i]);
				if (fc == null) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	@Override
	protected SystemHealthRepositoryData createData() {
		return new SystemHealthRepositoryConfigurationData(getKey());
	}

	/**
	 * Decides whether to take a configuration backup now, then prunes old zips or retries a
	 * deferred folder repair. A negative keep count (other than the -1 meaning unset), or a
	 * configuration status that is not OK, makes it return before any backup, pruning or repair.
	 */
	protected void checkForBackupAndConfigurationFix() {
		int numOfFiles = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("system.health.backupFilesCount", -1);
		// -1 is the "not set" marker for the global property, so the monitor's own
		// backupFilesCount applies.
		if (numOfFiles == -1) {
			numOfFiles = numberOfBackupFiles;
		}
		if (numOfFiles < 0) {
			return;
		}
		if (ZalmeRioSystemHealth.getInstance().getSystemHealthStatus().isConfigurationOK() == false) {
			return;
		}
		File backupDir = new File(Configuration.ZALMERIO_ROOT_PATH + "temp/backups").getAbsoluteFile();
		if (backupDir.exists() == false) {
			if (backupDir.mkdirs() == false) {
				log.error("Failed to create backup directory " + backupDir);
				return;
			}
		}

		// The listing below comes from the File returned by the file system factory, not from the
		// directory object created above.
		backupDir = ZalmeRioFileSystemFactory.getZalmeRioFileSystem().createOptimizeFile(backupDir);
		File[] files = backupDir.listFiles();
		if (files != null && files.length > 1) {
			// Sorts oldest first, so the last element is the newest backup and the oldest are
			// pruned first.
			Arrays.sort(files, new Comparator<File>() {

				@Override
				public int compare(File f1, File f2) {
					return Long.valueOf(f1.lastModified()).compareTo(Long.valueOf(f2.lastModified()));
				}
			});
		}
		boolean shouldBackup = true;
		// With no earlier backups, shouldBackup stays true and a backup is taken at once.
		if (files != null && files.length > 0) {
			File lastFile = files[files.length - 1];
			long lastModified = lastFile.lastModified();
			long diff = System.currentTimeMillis() - lastModified;
			// With a one-day period: newest zip 20h old means no backup; 30h old means backup only
			// if the current hour equals backupHour; 48h or more means back up now at any hour.
			if (diff < backupPeriod) {
				// not yet should backup
				shouldBackup = false;
			} else {
				if (diff < backupPeriod * 2) {
					// we already passed the should backup time .. lets be nice and do it on the wanted hour

					cal.setTime(new Date());
					int hour = cal.get(Calendar.HOUR_OF_DAY);
					if (hour != backupHour) {
						shouldBackup = false;
					}
				}
			}
		}
		if (shouldBackup) {
			if (numOfFiles > 0) {
				// no need to zip directory if backupFilesCount is 0
				File[] backupDirs = new File[] { new File(Configuration.ZALMERIO_ROOT_PATH + "conf/"), new File(Configuration.ZALMERIO_ROOT_PATH + "collection/conf") };
				File[] backupBasesDirs = new File[] { new File(Configuration.ZALMERIO_ROOT_PATH), new File(Configuration.ZALMERIO_ROOT_PATH) };
				SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmm");
				// Names look like confBackup_yyyyMMddHHmm.zip with the current time filled in.
				File targetFile = new File(backupDir, "confBackup_" + format.format(new Date()) + ".zip");
				try {
					// The audit event, folder/log repair and unused data cleanup run only when
					// zipping reports success.
					if (FileUtil.zipDirectory(backupDirs, backupBasesDirs, targetFile)) {
						AuditManager.getInstance().write(
								new SystemAuditEvent(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "CHANGE", "Backup",
										"CONFIGURATION", "Backup configuration to file " + targetFile));
						fixAutomaticFoldersAndLogs();
						fixUnusedLogsData(); // delete unused logs data as part of backup routine
					}
				} catch (Exception e) {
					log.error("Failed to backup up zalmerio directories", e);
				}
			}
			// Prunes using the listing taken before the new zip was written, and runs even if
			// zipping failed or was skipped for a count of 0.
			cleanOldBackups(files, numOfFiles);
		} else {
			// Outside the backup routine, a deferred repair is retried on every cycle until
			// fixAutomaticFoldersAndLogs() clears the flag.
			if (foldersAndLogsWaitForFix) { // we must fix folder and logs and we are not going into backup routine so check for fix folders now
				fixAutomaticFoldersAndLogs();
			}
		}

	}

	/**
	 * Deletes the oldest backups so that, with the new zip, about numOfFiles remain. files must be
	 * sorted oldest first. Nothing is deleted when there are fewer files than numOfFiles. Return
	 * values of delete() are ignored.
	 */
	protected void cleanOldBackups(File[] files, int numOfFiles) {
		if (files != null && files.length >= numOfFiles) {
			// Example: 30 files and numOfFiles 30 give delIndex 0, so one file is deleted. With
			// numOfFiles 0, delIndex equals the length and every listed file is deleted.
			int delIndex = files.length - numOfFiles; // delete without the new file
			for (int i = 0; i <= delIndex; i++) {
				// Guards the last pass, where delIndex can equal files.length.
				if (i < files.length) {
					files[i].delete();
				}
			}
		}
	}

	/**
	 * Runs the admin folder and log check when repair is enabled and no module member changed
	 * within folderAndLogsMinTime. Otherwise it sets foldersAndLogsWaitForFix, so the check is
	 * retried later.
	 */
	protected void fixAutomaticFoldersAndLogs() {
		if (fixFoldersAndLogs) {
			long now = System.currentTimeMillis();
			long lastMod = ModuleMemberChecker.getInstance().getLastMemberModified();
			// Example: with the five-minute default, a member changed two minutes ago defers the
			// fix.
			if (now - lastMod < folderAndLogsMinTime) { // changed recently so wait to fix folders
				foldersAndLogsWaitForFix = true;
			} else {
				SiteManagment.getAdminInstance().checkFolderAndLogs();
				foldersAndLogsWaitForFix = false;
			}
		}
	}
	
	/**
	 * Clears unused folder and log data through the admin instance. It does nothing when the grace
	 * time property is missing (read as -1) or negative.
	 */
	protected void fixUnusedLogsData(){
		long graceTime = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("tasks.maintenance.cleanUnusedData.graceTime", -1);
		if(graceTime < 0){
			return;
		}
		CleanUnusedDataRunner runner = new CleanUnusedDataRunner();
		SiteManagment.getAdminInstance().clearUnusedFoldersAndLogs(runner);
	}

}
