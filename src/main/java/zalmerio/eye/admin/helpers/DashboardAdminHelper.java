/*
 * Lets admins choose which logs, modules, applications and hosts feed the dashboard, turns host
 * measurement form parameters into per-type configurations, and queues dashboard computation jobs.
 * A dashboard toggle resolves the chosen item to a set of log ids, by walking module trees,
 * matching metadata or reading a host's logs. It applies the flag through the site administrator
 * and, when enabling, refreshes the dashboard cache for those logs and hosts. Measurement parsing
 * builds one configuration per measurement type, with a cron-scheduled runner for internal sources
 * or a log location for external ones, plus alert definitions, and returns null once the shared
 * ErrorModel holds any error. Job creation checks that the log exists, builds a queue job from a
 * ComputationQuery and hands it to the jobs manager.
 */
package zalmerio.eye.admin.helpers;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.config.PropertyManager;
import zalmerio.eye.LbmRequest;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.LogInfo;
import zalmerio.eye.LogsManager;
import zalmerio.eye.Module;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteAdministrator;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.computation.ComputationQuery;
import zalmerio.eye.computation.conf.ComputationConfiguration;
import zalmerio.eye.computation.impl.FilterComputationDefUnit;
import zalmerio.eye.entities.ZalmerioUser;
import zalmerio.eye.error.ErrorModel;
import zalmerio.eye.jobs.ZalmeRioJobsManager;
import zalmerio.eye.jobs.builders.dashboard.ZalmeRioDashboardJobLogBuilder;
import zalmerio.eye.jobs.core.JobExecutionPolicy;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.reports.health.ui.DashboardDataManager;
import zalmerio.eye.reports.health.ui.DashboardUpdateCacheQuery;
import zalmerio.eye.scheduler.SchedulingMgr;
import zalmerio.eye.scheduler.ZalmeRioScheduleFactory;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.scheduler.ui.HostsMeasurementExecutionJobBuilder;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.hosts.HostsManager;
import zalmerio.eye.util.hosts.measurements.HostMeasurement;
import zalmerio.eye.util.hosts.measurements.HostMeasurementConfiguration;
import zalmerio.eye.util.hosts.measurements.HostMeasurementLogLocationInfo;
import zalmerio.eye.util.hosts.measurements.HostsMeasurementRunner;
import zalmerio.eye.util.hosts.measurements.computation.HostMeasurementAlertDefinition;
import zalmerio.eye.util.hosts.measurements.computation.HostMeasurementComputationLogic;

public class DashboardAdminHelper {
	/**
	 * Read once when the class loads, defaulting to true. When set, addDashboardJob gives any job
	 * requested with priority 0 the policy's HIGH_PRIORITY.
	 */
	protected static boolean ALLOW_ANALYTICS_JOB_HIGH_PRIORITY = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("data.store.collection.allowAnalyticsJobHighPriority", true);

	/**
	 * Maps a dashboard type name to the fully qualified name of a subclass, which
	 * getDashboardAdminHelperByType instantiates by reflection.
	 */
	static HashMap helpers = new HashMap();

	static {
		helpers.put("TransactionParadigm",
				"zalmerio.logic.ui.admin.TransactionDashboardAdminHelper");
	}

	/**
	 * Builds a new instance on every call through the no-argument constructor. An unknown type
	 * makes the lookup return null, so Class.forName(null) throws NullPointerException, which is
	 * caught and gives null, just as a class that fails to load or construct does.
	 */
	public static DashboardAdminHelper getDashboardAdminHelperByType(String type) {
		if (type == null)
			return null;
		String cls = (String) helpers.get(type);
		try {
			return (DashboardAdminHelper) Class.forName(cls).newInstance();
		} catch (Exception e) {
		}
		return null;
	}

	protected static final Logger log = Logger.getLogger(DashboardAdminHelper.class);

	public static void updateUseInDashboard(String parentType, String parentId,
			String type, String id, boolean doEnable, UserContext userContext) {
		// Filled as an out parameter by the update helpers below with every log id they touch.
		HashSet logIdsSet = new HashSet();
		HashSet hostIdsSet = null;
		// "Log" and "Module" go through the recursive module walk, "MetaData" treats id as an
		// application metadata id, and "Host" treats id as a host id. Any other type leaves the
		// log set empty and the host set null.
		if (type.equals("Log") || type.equals("Module")) {
			updateModuleMembersUseInDashboard(parentType, parentId, type, id,
					doEnable, userContext, logIdsSet);
			// Hosts are looked up only when at least one log was collected, so hostIdsSet stays
			// null when nothing matched.
			if (logIdsSet.size() > 0) {
				hostIdsSet = HostsManager.getInstance().getHostIdsByLogs(
						logIdsSet);
			}
		} else if (type.equals("MetaData")) {
			updateApplicationUseInDashboard(id, doEnable, userContext, logIdsSet);
			if (logIdsSet.size() > 0) {
				hostIdsSet = HostsManager.getInstance().getHostIdsByLogs(
						logIdsSet);
			}
		} else if (type.equals("Host")) {
			updateServerUseInDashboard(id, doEnable, userContext, logIdsSet);
			// A host with no logs sends a null log set, so the cache query carries only that
			// host's id.
			if (logIdsSet.size() == 0) {
				logIdsSet = null;
			}
			hostIdsSet = new HashSet();
			hostIdsSet.add(id);
		}

		// The cache is refreshed only when enabling; disabling changes the flags without touching
		// the cache.
		if (doEnable == true) {
			DashboardUpdateCacheQuery query = new DashboardUpdateCacheQuery();
			query.setLogsIds(logIdsSet);
			query.setHostsIds(hostIdsSet);
			DashboardDataManager.getInstance().updateCache(query);
		}

		return;
	}

	/**
	 * Flattens a module or a single log into a list of log ids, then makes one batched admin call
	 * with the given parent and onlyModuleMember false. If no log was found, the admin is not
	 * called. doEnable only reaches the admin call; the recursive worker ignores it.
	 */
	public static void updateModuleMembersUseInDashboard(String parentType,
			String parentId, String type, String id, boolean doEnable,
			UserContext userContext, HashSet logIdsSet) {
		ArrayList list = new ArrayList();
		updateModuleMembersUseInDashboard0(parentType, parentId, type, id,
				doEnable, userContext, logIdsSet, list);
		if (list.size() > 0) {
			SiteManagment.getAdminInstance().updateLogsUseInDashboard(
					parentType, parentId, list, doEnable, userContext, false);
		}
		return;
	}

	/**
	 * Recursive worker. A "Module" is expanded into its members for this user, and each member
	 * recurses with its own type and id. A "Log" id goes into both the list and the set, and other
	 * member types are ignored. A log reachable through two submodules appears twice in the list
	 * but once in the set. Each call catches its own exceptions, so a failing submodule ends only
	 * its own branch and its siblings continue.
	 */
	private static void updateModuleMembersUseInDashboard0(String parentType,
			String parentId, String type, String id, boolean doEnable,
			UserContext userContext, HashSet logIdsSet, List list) {
		try {
			if (type.equals("Module")) {
				Module m = SiteManagment.getInstance().getModuleFromId(id);
				if (m != null) {
					List moduleMembers = m.getModuleMembers(userContext);
					if (moduleMembers != null) {
						ModuleMember mm = null;
						for (int i = 0; i < moduleMembers.size(); i++) {
							mm = (ModuleMember) moduleMembers.get(i);
							updateModuleMembersUseInDashboard0(parentType,
									parentId, mm.getType(), mm.getId(),
									doEnable, userContext, logIdsSet, list);
						}
					}
				}
			} else if (type.equals("Log")) {
				list.add(id);
				logIdsSet.add(id);
			}
		} catch (Exception e) {
			log.error("Failed to update module member useInDashboard of member "
					+ type + "-" + id, e);
		}
		return;
	}

	/**
	 * Scans every log browser the user can see, asks the metadata manager for the metadatas
	 * attached to each one, and keeps the logs that have a metadata whose id equals id. The
	 * labeled continue moves on after the first match, so each log is added once. Any exception
	 * stops the scan before the flag is applied and is only logged.
	 */
	public static void updateApplicationUseInDashboard(String id,
			boolean doEnable, UserContext userContext, HashSet logIdsSet) {
		try {
			MetaDataManager metaDataMgr = SiteManagment.getInstance()
					.getMetaDataMgr();
			ModuleMember[] logs = SiteManagment.getInstance()
					.getAllLogBrowsersIds(userContext, false);
			ModuleMember member = null;
			MetaData metaData = null;
			List logIds = new ArrayList();
			HashSet metaDatas;
			loop1: for (int i = 0; i < logs.length; i++) {
				member = logs[i];
				metaDatas = metaDataMgr.getMetaDatasByXplgObjectAndType(
						member.getType(), member.getId(), true);
				if (metaDatas != null && metaDatas.size() > 0) {
					for (Iterator it = metaDatas.iterator(); it.hasNext();) {
						metaData = (MetaData) it.next();
						if (metaData.getId().equals(id)) {
							logIds.add(member.getId());
							continue loop1;
						}
					}
				}
			}
			// Runs even when no log matched, so the admin update is then called with an empty
			// list.
			logIdsSet.addAll(logIds);
			updateLogsUseInDashboard(logIds, doEnable, userContext);
		} catch (Exception e) {
			log
					.error(
							"Failed to update module member useInDashboard of application "
									+ id, e);
		}
		return;
	}

	/**
	 * Copies the host's logs into a list, adds them to the caller's set and applies the flag with
	 * no parent. When the host has no log set, nothing is changed and the caller's set stays
	 * empty.
	 */
	public static void updateServerUseInDashboard(String id, boolean doEnable,
			UserContext userContext, HashSet logIdsSet) {
		try {
			Set logs = HostsManager.getInstance().getHostLogs(id);
			if (logs != null) {
				List logIds = new ArrayList();
				logIds.addAll(logs);
				logIdsSet.addAll(logs);
				updateLogsUseInDashboard(logIds, doEnable, userContext);
			}
		} catch (Exception e) {
			log
					.error(
							"Failed to update module member useInDashboard of application "
									+ id, e);
		}
		return;
	}

	/**
	 * Same as the six-argument overload with onlyModuleMember false.
	 */
	public static void updateLogUseInDashboard(String parentType,
			String parentId, String logId, boolean doEnable,
			UserContext userContext) {
		updateLogUseInDashboard(parentType, parentId, logId, doEnable,
				userContext, false);
		return;
	}

	public static void updateLogUseInDashboard(String parentType,
			String parentId, String logId, boolean doEnable,
			UserContext userContext, boolean onlyModuleMember) {
		// Wraps the single id in a list so the batched admin call can be reused.
		List logIds = new ArrayList();
		logIds.add(logId);
		SiteManagment.getAdminInstance().updateLogsUseInDashboard(parentType,
				parentId, logIds, doEnable, userContext, onlyModuleMember);
		return;
	}

	public static void updateLogsUseInDashboard(List logIds, boolean doEnable,
			UserContext userContext) {
		// Uses the admin overload without the onlyModuleMember argument and passes null for both
		// parent type and parent id.
		SiteManagment.getAdminInstance().updateLogsUseInDashboard(null, null,
				logIds, doEnable, userContext);
		return;
	}

	public void updateFilters(String[] filters,
			FilterComputationDefUnit defUnit, HashMap defUnitsMap) {
	}

	/**
	 * Starts the walk at the module whose id is "rootModule" and fills the caller's maps. If
	 * loading the root fails, the error is logged and the maps are left as they are.
	 */
	public static void updateDashboardModulesAndLogs(UserContext userContext,
			HashMap modules, HashMap logs, boolean taskModsAndLogs) {
		Module mod = null;
		try {
			mod = SiteManagment.getInstance().getModuleFromId("rootModule");
			updateModuleMembers(userContext, mod, modules, logs,
					taskModsAndLogs);
		} catch (Exception e) {
			log.error("Failed to update dashboard modules and logs", e);
		}
		return;
	}

	/**
	 * Depth-first walk that adds the module's id when its flag is set, using the task flag when
	 * taskModsAndLogs is true and the plain flag otherwise. It then visits submodules whatever the
	 * parent's flag, and adds log members whose matching flag is set. Both maps are used as sets,
	 * with key and value both the id. A null module, such as a submodule id that resolves to
	 * nothing, ends that branch.
	 */
	public static void updateModuleMembers(UserContext userContext, Module mod,
			HashMap modules, HashMap logs, boolean taskModsAndLogs) {
		if (mod == null)
			return;

		if (taskModsAndLogs) {
			if (mod.isUseInDashboardTask())
				modules.put(mod.getId(), mod.getId());
		} else if (mod.isUseInDashboard()) {
			modules.put(mod.getId(), mod.getId());
		}
		List list = mod.getModuleMembers(userContext);
		for (int i = 0; list != null && i < list.size(); i++) {
			ModuleMember mm = (ModuleMember) list.get(i);
			if (mm.getType().equals("Module")) {
				try {
					Module m = SiteManagment.getInstance().getModuleFromId(
							mm.getId());
					updateModuleMembers(userContext, m, modules, logs,
							taskModsAndLogs);
				} catch (Exception e) {
					log.error("Failed to update module members", e);
				}
			} else if (mm.getType().equals("Log")) {
				if (taskModsAndLogs) {
					if (mm.isUseInDashboardTask())
						logs.put(mm.getId(), mm.getId());
				} else if (mm.isUseInDashboard()) {
					logs.put(mm.getId(), mm.getId());
				}
			}
		}
		return;
	}

	/**
	 * Reconciles every module's plain dashboard flag with the map: a module whose id is a key
	 * becomes true, and any other becomes false. Only modules whose flag changes are written. Any
	 * exception ends the pass and leaves the remaining modules unchanged.
	 */
	public static void updateModulesUseInDashboard(HashMap modules,
			UserContext userContext) {
		SiteManagment mgmt = SiteManagment.getInstance();
		SiteAdministrator admin = SiteManagment.getAdminInstance();
		try {
			ModuleMember[] members = mgmt.getAllModules(userContext, true);
			boolean oldUseInDashboard = false;
			boolean newUseInDashboard = false;
			for (int i = 0; i < members.length; i++) {
				oldUseInDashboard = members[i].isUseInDashboard();
				newUseInDashboard = modules.containsKey(members[i].getId());
				if (oldUseInDashboard != newUseInDashboard) {
					Module module = mgmt.getModuleFromId(members[i].getId());
					// The flag is set on a clone, not on the instance returned by getModuleFromId,
					// and the clone is passed to the admin update.
					module = (Module) module.clone();
					module.setUseInDashboard(newUseInDashboard);
					admin.updateModuleMemer(module);
				}
			}
		} catch (Exception e) {
			log.error("Failed to update modules", e);
		}
		return;
	}

	/**
	 * Reconciles every log browser's task flag with the keys of logs and sets computeStatistics to
	 * the same value. Each changed log is loaded online, saved through addLogBrowser and disposed.
	 * A failure on one log is logged and the loop goes on. If fetching the members fails, members
	 * stays null and nothing is changed.
	 */
	public static void updateLogsUseInDashboardTask(HashMap logs,
			UserContext userContext) {
		SiteManagment mgmt = SiteManagment.getInstance();
		SiteAdministrator admin = SiteManagment.getAdminInstance();
		boolean oldUseInDashboardTask = false;
		boolean newUseInDashboardTask = false;
		LogBrowsingManager lbm = null;
		ModuleMember[] members = null;
		try {
			members = mgmt.getAllLogBrowsersIds(userContext, true);
		} catch (Exception e) {
			log.error("Failed to get all log browsing managers", e);
		}
		// One request object is shared by the whole loop, so its log id must be set again before
		// each getLogBrowserManager call.
		LbmRequest lbmRequest = LogsManager.getInstance()
				.getLoadOnlineLbmRequest();
		for (int i = 0; members != null && i < members.length; i++) {
			oldUseInDashboardTask = members[i].isUseInDashboardTask();
			newUseInDashboardTask = logs.containsKey(members[i].getId());
			if (oldUseInDashboardTask != newUseInDashboardTask) {
				lbm = null;
				try {
					// Load online
					lbmRequest.setLbmId(members[i].getId());
					lbm = mgmt.getLogBrowserManager(members[i].getId(),
							lbmRequest);
					if (lbm != null) {
						lbm.setUseInDashboardTask(newUseInDashboardTask);
						lbm.setComputeStatistics(newUseInDashboardTask);
						admin.addLogBrowser(lbm);
					}
				} catch (Exception e) {
					log.error("Failed to update log browsing manager "
							+ members[i].getName(), e);
				} finally {
					// Runs whether or not the save succeeded, so every loaded manager is disposed.
					if (lbm != null) {
						lbm.dispose();
					}
				}
			}
		}
		return;
	}

	/**
	 * Same reconciliation as updateModulesUseInDashboard, but for the task flag. The first
	 * exception ends the pass.
	 */
	public static void updateModulesUseInDashboardTask(HashMap modules,
			UserContext userContext) {
		SiteManagment mgmt = SiteManagment.getInstance();
		SiteAdministrator admin = SiteManagment.getAdminInstance();
		boolean oldUseInDashboardTask = false;
		boolean newUseInDashboardTask = false;
		try {
			ModuleMember[] members = mgmt.getAllModules(userContext, true);
			for (int i = 0; i < members.length; i++) {
				oldUseInDashboardTask = members[i].isUseInDashboardTask();
				newUseInDashboardTask = modules.containsKey(members[i].getId());
				if (oldUseInDashboardTask != newUseInDashboardTask) {
					Module module = mgmt.getModuleFromId(members[i].getId());
					module = (Module) module.clone();
					module.setUseInDashboardTask(newUseInDashboardTask);
					admin.updateModuleMemer(module);
				}
			}
		} catch (Exception e) {
			log.error("Failed to update modules", e);
		}
		return;
	}

	public static MetaData[] getApplications(UserContext userContext) {
		MetaDataManager metaDataMgr = SiteManagment.getInstance()
				.getMetaDataMgr();
		return metaDataMgr.getAllSystemMetaDatas(userContext);
	}

	public static HashMap getHostMasurementConfigurationsFromRequest(
			HttpServletRequest request, ErrorModel errmod) {
		// Passes a null host, which makes every parsed configuration and runner a default one
		// whose runner id has no host suffix.
		return getHostMasurementConfigurationsFromRequest(request, errmod,
				null);
	}

	/**
	 * For each measurement type, either copies the stored default configuration from HostsManager
	 * when useDefaultMeasurementSettings is "true", skipping all request parsing and validation,
	 * or builds one from "<param>_<type>" parameters. A data type of "internal" adds a sampling
	 * interval and runner, "external" adds a log location, any other value is stored with no
	 * source, and a missing value becomes "none". Errors already in errmod from the caller also
	 * cause null at the first non-default type.
	 */
	public static HashMap getHostMasurementConfigurationsFromRequest(
			HttpServletRequest request, ErrorModel errmod, String host) {
		HashMap measurementConfigurations = new HashMap();
		String[] measurementTypes = HostMeasurement.getMeasurementTypes();
		String measurementType = null;
		HostMeasurementConfiguration hostMeasurementConfiguration = null;
		String useDefaultMeasurementSettingsStr = request
				.getParameter("useDefaultMeasurementSettings");
		boolean useDefaultMeasurementSettings = useDefaultMeasurementSettingsStr != null
				&& useDefaultMeasurementSettingsStr.equals("true");
		for (int i = 0; i < measurementTypes.length; i++) {
			measurementType = measurementTypes[i];
			if (useDefaultMeasurementSettings) {
				hostMeasurementConfiguration = HostsManager.getInstance()
						.getDefaultHostMeasurementConfiguration(measurementType);
				measurementConfigurations
						.put(measurementType, hostMeasurementConfiguration);
			} else {
				hostMeasurementConfiguration = new HostMeasurementConfiguration();
				// An empty host counts as no host, so the configuration is a default one.
				boolean isDefault = host == null || host.length() == 0;
				hostMeasurementConfiguration.setDefault(isDefault);
				hostMeasurementConfiguration
						.setMeasurementType(measurementType);
				// Measurement Data Type
				HostsMeasurementRunner measurementRunner = null;
				String samplingInterval = null;
				HostMeasurementLogLocationInfo measurementLogLocationInfo = null;
				String measurementDataType = request
						.getParameter("measurementDataType_" + measurementType);
				if (measurementDataType != null) {
					hostMeasurementConfiguration
							.setMeasurementDataType(measurementDataType);
					if (measurementDataType
							.equals("internal")) {
						// Get Sampling Interval
						samplingInterval = request
								.getParameter("samplingInterval_"
										+ measurementType);
						if (samplingInterval != null)
							hostMeasurementConfiguration
									.setSamplingInterval(samplingInterval);

						// Get measurement runner
						measurementRunner = getHostsMeasurementRunner(request,
								errmod, host, measurementType,
								measurementDataType, samplingInterval,
								isDefault);
						if (measurementRunner != null) {
							hostMeasurementConfiguration
									.setMeasurementRunner(measurementRunner);
						}
					} else if (measurementDataType
							.equals("external")) {
						measurementLogLocationInfo = getHostMeasurementLogLocationInfo(
								request, errmod, measurementType);
						if (measurementLogLocationInfo != null)
							hostMeasurementConfiguration
									.setMeasurementLocationInfo(measurementLogLocationInfo);
					}
				} else {
					hostMeasurementConfiguration
							.setMeasurementDataType("none");
				}
				// This first check stops before alerts are parsed when the data source step
				// reported an error.
				if (errmod.getErrorCount() > 0) {
					return null;
				}
				// The parser always returns a new object, so the alert logic is set on every
				// non-default configuration.
				HostMeasurementComputationLogic measurementComputationLogic = getHostMeasurementComputationLogicFromRequest(
						request, errmod, measurementType);
				if (measurementComputationLogic != null) {
					hostMeasurementConfiguration
							.setMeasurementComputationLogic(measurementComputationLogic);
					// Checks alert durations against the sampling interval only for internal
					// sources with a runner and a non-empty interval code. The code is mapped to
					// milliseconds, and the duration is compared in the same unit. For example,
					// "1_minute" gives 60000, so an alert duration of 30000 is reported and 60000
					// passes. An unrecognised code leaves -1, so only negative durations other
					// than -1 are then reported.
					if (measurementRunner != null
							&& hostMeasurementConfiguration
									.getMeasurementDataType()
									.equals(
											"internal")
							&& samplingInterval != null
							&& samplingInterval.length() > 0) {
						// Check alert duration > sampling interval
						long samplingIntervalLong = -1;
						String samplingIntervalText = null;
						if (samplingInterval.equals("5_second")) {
							samplingIntervalLong = 5000;
							samplingIntervalText = "5 seconds";
						} else if (samplingInterval.equals("15_second")) {
							samplingIntervalLong = 15000;
							samplingIntervalText = "15 seconds";
						} else if (samplingInterval.equals("30_second")) {
							samplingIntervalLong = 30000;
							samplingIntervalText = "30 seconds";
						} else if (samplingInterval.equals("1_minute")) {
							samplingIntervalLong = 60000;
							samplingIntervalText = "1 minute";
						} else if (samplingInterval.equals("2_minute")) {
							samplingIntervalLong = 120000;
							samplingIntervalText = "2 minutes";
						} else if (samplingInterval.equals("5_minute")) {
							samplingIntervalLong = 300000;
							samplingIntervalText = "5 minutes";
						} else if (samplingInterval.equals("15_minute")) {
							samplingIntervalLong = 900000;
							samplingIntervalText = "15 minutes";
						} else if (samplingInterval.equals("30_minute")) {
							samplingIntervalLong = 1800000;
							samplingIntervalText = "30 minutes";
						} else if (samplingInterval.equals("1_hour")) {
							samplingIntervalLong = 3600000;
							samplingIntervalText = "1 hour";
						} else if (samplingInterval.equals("3_hour")) {
							samplingIntervalLong = 10800000;
							samplingIntervalText = "3 hours";
						} else if (samplingInterval.equals("6_hour")) {
							samplingIntervalLong = 21600000;
							samplingIntervalText = "6 hours";
						} else if (samplingInterval.equals("12_hour")) {
							samplingIntervalLong = 43200000;
							samplingIntervalText = "12 hours";
						} else if (samplingInterval.equals("1_day")) {
							samplingIntervalLong = 86400000;
							samplingIntervalText = "1 day";
						}
						HostMeasurementAlertDefinition[] alertDefinitions = measurementComputationLogic
								.getAlertDefsList();
						HostMeasurementAlertDefinition alertDefinition = null;
						// Durations of -1, meaning none or unparseable, are never reported.
						for (int j = 0; j < alertDefinitions.length; j++) {
							alertDefinition = alertDefinitions[j];
							if (alertDefinition.getDuration() != -1
									&& alertDefinition.getDuration() < samplingIntervalLong) {
								String alertLevelText = "";
								// The level text is the part of the id before the first
								// underscore. Ids are built as level + "_" + type, so for example
								// "L_T" gives "L".
								int index = alertDefinition.getId().indexOf("_");
								if (index != (-1)) {
									alertLevelText = alertDefinition.getId()
											.substring(0, index);
								}
								errmod
										.addError(HostMeasurement
												.getMeasurementDisplayName(measurementType)
												+ " "
												+ alertLevelText
												+ " severity problem duration cannot be less than the sampling interval (which is "
												+ samplingIntervalText + ")");
							}
						}
					}
				}

				// This second check catches duration errors. A single error discards all
				// configurations parsed so far, because the whole method returns null.
				if (errmod.getErrorCount() > 0) {
					return null;
				}
				measurementConfigurations
						.put(measurementType, hostMeasurementConfiguration);
			}
		}
		if (host != null && host.length() > 0) {
		}
		return measurementConfigurations;
	}

	/**
	 * Builds a runner whose id comes from host and type, with the "file" writer. If a scheduled
	 * operation already exists under that id, the job builder starts from it with its triggers
	 * reset; otherwise it starts fresh. Only internal sources with a sampling interval get a
	 * schedule and hosts, and other data types return the bare runner. Building errors are added
	 * to errmod, and the runner is then returned without a schedule.
	 */
	public static HostsMeasurementRunner getHostsMeasurementRunner(
			HttpServletRequest request, ErrorModel errmod, String host,
			String measurementType, String measurementDataType,
			String samplingInterval, boolean isDefault) {
		HostsMeasurementRunner measurementRunner = new HostsMeasurementRunner();
		String id = getHostsMeasurementRunnerId(host, measurementType);
		measurementRunner.setId(id);
		measurementRunner.setDefault(isDefault);
		measurementRunner.setMeasurementType(measurementType);
		measurementRunner
				.setMeasurementWriterType("file");
		SchedulingMgr smgr = ZalmeRioScheduleFactory.getSchdulingManager();
		XpoScheduledOperation previousMeasurementRunnerOps = null;
		XpoScheduledOperation measurementRunnerOps = null;
		HostsMeasurementExecutionJobBuilder builder = null;
		if (id != null && id.length() > 0) {
			previousMeasurementRunnerOps = smgr.getScheduedOp(id);
			if (previousMeasurementRunnerOps != null) {
				builder = new HostsMeasurementExecutionJobBuilder(
						previousMeasurementRunnerOps);
				builder.updateFromOp();
				builder.resetTriggers();
			} else {
				builder = new HostsMeasurementExecutionJobBuilder();
			}
			builder.setId(id);
			builder.setDefault(isDefault);
			builder.setMeasurementType(measurementType);
			builder.setMeasurementWriterType("file");
		}
		if (builder == null)
			return null;
		if (measurementDataType
				.equals("internal")) {
			if (samplingInterval != null) {
				// The code is split into a count and a unit. For example, "15_minute" gives count
				// "15" and unit "minute", so the minute interval is 15, the hour interval is 1 and
				// the second interval is 0. A code without an underscore skips both the schedule
				// and the hosts. A non-numeric count throws NumberFormatException out of this
				// method.
				int index = samplingInterval.indexOf("_");
				if (index != -1) {
					String samplingIntervalUnit = samplingInterval.substring(0,
							index);
					String samplingIntervalType = samplingInterval
							.substring(index + 1);
					long hourInterval = 0;
					long minInterval = 0;
					long secInterval = 0;
					// "second" sets the second interval with hours and minutes at 1, "minute" sets
					// the minute interval with hours at 1, and "hour" sets only the hour interval.
					// Any other unit, such as "day" from "1_day", leaves all three intervals at 0.
					if (samplingIntervalType.equals("second")) {
						hourInterval = 1;
						minInterval = 1;
						secInterval = Integer.parseInt(samplingIntervalUnit);
					} else if (samplingIntervalType.equals("minute")) {
						hourInterval = 1;
						minInterval = Integer.parseInt(samplingIntervalUnit);
					} else if (samplingIntervalType.equals("hour")) {
						hourInterval = Integer.parseInt(samplingIntervalUnit);
					}
					// The request may be null; a missing start or end date becomes an empty
					// string.
					String startDate = request == null ? null : request
							.getParameter("startDate");
					if (startDate == null) {
						startDate = "";
					}
					String endDate = request == null ? null : request
							.getParameter("endDate");
					if (endDate == null) {
						endDate = "";
					}
					// Fixed to every month and every day of the month, with all offsets at zero,
					// so only the intervals set above vary the schedule.
					String[] montharr = new String[] { "all" };
					String[] dayInMonarr = new String[] { "all" };
					String hours = "0";
					String minutTens = "0";
					String minutUnit = "0";
					String secTen = "0";
					String secUnit = "0";

					builder.setStartDate(startDate);
					builder.setEndDate(endDate);
					builder.setSimple(false);
					builder.setCron(true);
					if (dayInMonarr != null && dayInMonarr.length > 0) {
						if (montharr != null && montharr.length > 0) {
							builder.setDayType("dayt");
							Integer[] darr = new Integer[dayInMonarr.length];
							for (int i = 0; i < darr.length; i++) {
								// When "all" is the first entry, the builder's all-days flag is
								// set and an empty array is passed. Otherwise each entry is parsed
								// as an Integer.
								if (dayInMonarr[i].equals("all")) {
									builder.setAllDayInMonth(true);
									darr = new Integer[0];
									break;
								} else {
									darr[i] = new Integer(dayInMonarr[i]);
								}
							}
							builder.setDayInMonth(darr);
							Integer[] marr = new Integer[montharr.length];
							for (int i = 0; i < marr.length; i++) {
								if (montharr[i].equals("all")) {
									builder.setAllMonth(true);
									marr = new Integer[0];
									break;
								} else {
									marr[i] = new Integer(montharr[i]);
								}
							}
							builder.setMonth(marr);
						}
					}

					builder.setHours(hours);
					builder.setMinutesTen(minutTens);
					builder.setMinuteUnit(minutUnit);
					builder.setSecondTen(secTen);
					builder.setSecondUnit(secUnit);
					builder.setSecondsInterval(String.valueOf(secInterval));
					builder.setMinutesInterval(String.valueOf(minInterval));
					builder.setHoursInterval(String.valueOf(hourInterval));
					// Every minute holds for second units and for a minute count of 1. Every hour
					// holds for second and minute units and for "1_hour".
					if (minutTens.equals("0") && minutUnit.equals("0")
							&& minInterval == 1) {
						builder.setEveryMinute(true);
					} else {
						builder.setEveryMinute(false);
					}
					if (hours.equals("0") && hourInterval == 1) {
						builder.setEveryHour(true);
					} else {
						builder.setEveryHour(false);
					}
					// For a default configuration host is null, so this array holds one null
					// entry.
					builder.setHosts(new String[] { host });
					try {
						measurementRunnerOps = builder.buildXpoSchedOp(true);
						measurementRunnerOps.setActive();
					} catch (IllegalArgumentException e) {
						errmod.addError(measurementType
								+ " internal data source - " + e.getMessage());
					} catch (Exception e1) {
						errmod
								.addError(measurementType
										+ " internal data source - Invalid time rule. Please make sure the time rule is valid and try again");
					}
				}
				if (measurementRunnerOps != null) {
					measurementRunner.setSchedOp(measurementRunnerOps);
				}
				// The runner's hosts are set only for a real host name, unlike the builder's hosts
				// above.
				if (host != null && host.length() > 0) {
					String[] hosts = { host };
					measurementRunner.setHosts(hosts);
				}
			}
		}
		return measurementRunner;
	}

	public static String getHostsMeasurementRunnerId(String host,
			String measurementType) {
		// Builds "hosts" + type + "Execution" and appends the host when it is not null. For
		// example, type "T" with host "web1" gives "hostsTExecutionweb1", and with no host it
		// gives "hostsTExecution".
		String id = "hosts" + measurementType + "Execution";
		if (host != null) {
			id += host;
		}
		return id;
	}

	/**
	 * Reads parameters named with the type appended directly, with no underscore; for example,
	 * type "T" reads "externalLogIdT". The log id and the value column are required: when either
	 * is missing or empty, an error is added and null is returned. The filter id, the id column
	 * and the host column are optional, and an empty string becomes null.
	 */
	public static HostMeasurementLogLocationInfo getHostMeasurementLogLocationInfo(
			HttpServletRequest request, ErrorModel errmod,
			String measurementType) {
		String externalLogId = request
				.getParameter("externalLogId" + measurementType);
		if (externalLogId == null || externalLogId.length() == 0) {
			errmod.addError(HostMeasurement
					.getMeasurementDisplayName(measurementType)
					+ " external data source log is missing");
			return null;
		}
		String measurementValueColName = request
				.getParameter("measurementValueColName" + measurementType);
		if (measurementValueColName == null
				|| measurementValueColName.length() == 0) {
			errmod.addError(HostMeasurement
					.getMeasurementDisplayName(measurementType)
					+ " external data source metrics value column is missing");
			return null;
		}

		String filterId = request.getParameter("externalFilterId"
				+ measurementType);
		if (filterId != null && filterId.length() == 0) {
			filterId = null;
		}
		String measurementIdColumnName = request
				.getParameter("measurementIdColumnName" + measurementType);
		if (measurementIdColumnName != null
				&& measurementIdColumnName.length() == 0) {
			measurementIdColumnName = null;
		}
		String hostColumnName = request.getParameter("hostColumnName"
				+ measurementType);
		if (hostColumnName != null && hostColumnName.length() == 0) {
			hostColumnName = null;
		}
		HostMeasurementLogLocationInfo measurementLogLocationInfo = new HostMeasurementLogLocationInfo();
		measurementLogLocationInfo.setMeasurementType(measurementType);
		measurementLogLocationInfo.setLbmId(externalLogId);
		measurementLogLocationInfo
				.setMeasurementValueColName(measurementValueColName);
		measurementLogLocationInfo.setFilterId(filterId);
		measurementLogLocationInfo
				.setMeasurementIdColumnName(measurementIdColumnName);
		measurementLogLocationInfo.setHostColumnName(hostColumnName);

		return measurementLogLocationInfo;
	}

	/**
	 * For each alert level in order, a definition is built only when "<level><type>Enabled" is
	 * "true". Its id is level + "_" + type, and its text and risk weight are taken by the same
	 * index from the per-type tables when they are long enough. A missing or unparseable min or
	 * max becomes NaN, and a missing or unparseable duration becomes -1.
	 */
	public static HostMeasurementComputationLogic getHostMeasurementComputationLogicFromRequest(
			HttpServletRequest request, ErrorModel errmod, String measurementType) {
		HostMeasurementComputationLogic measurementComputationLogic = new HostMeasurementComputationLogic();
		measurementComputationLogic.setMeasurementType(measurementType);
		String useMeasurementDeviceIdStr = request
				.getParameter("useMeasurementDeviceId" + measurementType);
		boolean useMeasurementDeviceId = useMeasurementDeviceIdStr != null
				&& useMeasurementDeviceIdStr.equals("true");
		measurementComputationLogic
				.setUseMeasurementDeviceId(useMeasurementDeviceId);
		String[] alertTexts = (String[]) HostMeasurementComputationLogic.alertsTexts
				.get(measurementType);
		double[] alertRisks = (double[]) HostMeasurementComputationLogic.alertsRisks
				.get(measurementType);
		HostMeasurementAlertDefinition measurementAlertDefinition = null;
		String alertLevel = null;
		String minValueStr = null;
		String maxValueStr = null;
		String durationStr = null;
		double minValue = Double.NaN;
		double maxValue = Double.NaN;
		double previousMinValue = Double.NaN;
		long duration = -1;
		for (int i = 0; i < HostMeasurementComputationLogic.alertLevels.length; i++) {
			alertLevel = HostMeasurementComputationLogic.alertLevels[i];
			String enabledStr = request.getParameter(alertLevel
					+ measurementType + "Enabled");
			boolean enabled = enabledStr != null
					&& enabledStr.equals("true");
			if (enabled) {
				measurementAlertDefinition = new HostMeasurementAlertDefinition();
				measurementAlertDefinition
						.setMeasurementType(measurementType);
				measurementAlertDefinition.setId(alertLevel + "_"
						+ measurementType);
				if (alertTexts != null && i < alertTexts.length) {
					measurementAlertDefinition.setAlertText(alertTexts[i]);
				}
				if (alertRisks != null && i < alertRisks.length) {
					measurementAlertDefinition.setRiskWeight(alertRisks[i]);
				}
				// Get MinValue
				minValue = Double.NaN;
				minValueStr = request.getParameter(alertLevel
						+ measurementType + "MinValue");
				try {
					minValue = Double.parseDouble(minValueStr);
					// previousMinValue is set only by the first parsed min and never changed
					// after, so each later level is compared with that first value. For example,
					// mins of 90, 80 and 95 report an error only for the third level, since 95 is
					// greater than 90.
					if (Double.isNaN(previousMinValue)) {
						previousMinValue = minValue;
					} else {
						if (previousMinValue < minValue
								&& i >= 1) {
							errmod
									.addError(HostMeasurement
											.getMeasurementDisplayName(measurementType)
											+ " "
											+ HostMeasurementComputationLogic.alertLevelsTexts[i]
											+ " value cannot be greater than the "
											+ HostMeasurementComputationLogic.alertLevelsTexts[i - 1]
											+ " value");
						}
					}
				} catch (Exception e) {
					minValue = Double.NaN;
				}
				measurementAlertDefinition.setMinValue(minValue);
				// Get MaxValue
				maxValue = Double.NaN;
				maxValueStr = request.getParameter(alertLevel
						+ measurementType + "MaxValue");
				try {
					maxValue = Double.parseDouble(maxValueStr);
				} catch (Exception e) {
					maxValue = Double.NaN;
				}
				measurementAlertDefinition.setMaxValue(maxValue);
				// Get Duration
				duration = -1;
				durationStr = request.getParameter(alertLevel
						+ measurementType + "Duration");
				try {
					duration = Long.parseLong(durationStr);
				} catch (Exception e) {
					duration = -1;
				}
				measurementAlertDefinition.setDuration(duration);
				measurementComputationLogic
						.addHostMeasurementAlertDefinition(measurementAlertDefinition);
			}
		}
		return measurementComputationLogic;
	}

	public static boolean isHostExists(String host) {
		return HostsManager.getInstance().getHostInfo(host) != null;
	}

	/**
	 * Returns true when exactly one map is null. Otherwise it compares, for each measurement type,
	 * only the data type string. It counts a change when a type is present on only one side or
	 * when the data types differ, so changes to intervals, alerts or columns alone give false.
	 */
	public static boolean dataSourceChanged(
			HashMap measurementConfigurations,
			HashMap previousMeasurementConfigurations) {
		boolean dataSourceChanged = false;
		if (measurementConfigurations == null
				&& previousMeasurementConfigurations != null) {
			return true;
		}
		if (measurementConfigurations != null
				&& previousMeasurementConfigurations == null) {
			return true;
		}
		String[] measurementTypes = HostMeasurement.getMeasurementTypes();
		HostMeasurementConfiguration measurementConfiguration = null;
		HostMeasurementConfiguration previousMeasurementConfiguration = null;

		for (int i = 0; i < measurementTypes.length; i++) {
			measurementConfiguration = (HostMeasurementConfiguration) measurementConfigurations
					.get(measurementTypes[i]);
			previousMeasurementConfiguration = (HostMeasurementConfiguration) previousMeasurementConfigurations
					.get(measurementTypes[i]);
			if (measurementConfiguration == null) {
				if (previousMeasurementConfiguration != null) {
					dataSourceChanged = true;
					break;
				}
			} else {
				if ((previousMeasurementConfiguration != null)) {
					if (!measurementConfiguration.getMeasurementDataType()
							.equals(
									previousMeasurementConfiguration
											.getMeasurementDataType())) {
						dataSourceChanged = true;
					}
				} else {
					dataSourceChanged = true;
				}
			}
		}
		return dataSourceChanged;
	}
	
	/**
	 * Queues a job with the default query, no user, and level -1 (the builder's level is kept).
	 * Priority -1 means no high-priority boost, and dataLastId -1 is used when dynamic allocation
	 * is on.
	 */
	public static void addMaintenanceDashboardJob(String lbmId) {
		addDashboardJob(lbmId, createDashboardQuery(), null, -1, -1, -1);
	}
	
	/**
	 * Steps default to 300000 when the property is unset. The four run flags default to true, and
	 * the merge flags come from the computation configuration.
	 */
	protected static ComputationQuery createDashboardQuery() {
		PropertyManager propertyMgr = Configuration.getInstance().getPropertiesManager();
		ComputationQuery query = new ComputationQuery();
		long steps = propertyMgr.getPropertyAsLong("dashboard.defaultSteps", 300000l);
		query.setSteps(steps);
		query.setRunComputation(propertyMgr.getPropertyAsBoolean("computation.runComputation", true));
		query.setRunStatistics(propertyMgr.getPropertyAsBoolean("computation.runStatistics", true));
		query.setRunKnowledge(propertyMgr.getPropertyAsBoolean("computation.runKnowledge", true));
		query.setRunAnalytics(propertyMgr.getPropertyAsBoolean("computation.runAnalytics", true));
		ComputationConfiguration compConf = ComputationConfiguration.getInstance();
		query.setMergeHourResults(compConf.isMergeHourResults());
		query.setMergeDayResults(compConf.isMergeDayResults());
		return query;
	}
	
	/**
	 * The module member lookup is only an existence check: a failure or a null member is logged
	 * and nothing is queued. The CPU limit comes from "cpuLimit", then "linearRecords.cpuLimit",
	 * and is -1 if neither is set. The job level is applied only when positive. Any failure while
	 * building or adding the job is logged and not rethrown.
	 */
	public static void addDashboardJob(String lbmId, ComputationQuery computationQuery, ZalmerioUser user,
			int jobLevel, int jobPriority, long dataLastId) {
		ModuleMember member = null;
		try {
			member = SiteManagment.getInstance().getModuleMember(lbmId);
		} catch (Exception e) {
			log.error("Failed to create dashboard job - failed to get module member form " + lbmId, e);
			return;
		}
		if(member == null) {
			log.error("Failed to create dashboard job - module member form " + lbmId + " is null");
			return;
		}
		ZalmeRioDashboardJobLogBuilder dashboardJobBuilder = new ZalmeRioDashboardJobLogBuilder();
		dashboardJobBuilder.setLogId(lbmId);
		dashboardJobBuilder.setQuery(computationQuery);
		dashboardJobBuilder.setUser(user);
		double cpuLimit = Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("cpuLimit", -1.0d);
		if(cpuLimit == -1) {
			cpuLimit = Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("linearRecords.cpuLimit", -1.0d);
		}
		dashboardJobBuilder.setCpuLimit(cpuLimit);
		try {
			// The caller's query is changed here. The value is reset to -1 first, so when dynamic
			// allocation is off, no value left from an earlier use stays on the query.
			computationQuery.setStoreDataLastId(-1);
			if(Configuration.getInstance().isDynamicAllocation()) {
				// Under dynamic allocation, -2 means use the log's last committed store id, or -1
				// when the log has no info.
				if(dataLastId == -2) {
					LogInfo logInfo = LogsManager.getInstance().getLogInfo(lbmId);
					if(logInfo != null) {
						dataLastId = logInfo.getStoreLastCommitId();
					} else {
						dataLastId = -1;
					}
				}
				computationQuery.setStoreDataLastId(dataLastId);
			}
			ZalmeRioQueueJob dashboardJob = dashboardJobBuilder.createZalmeRioQueueJob();
			int defaultJobLevel = jobLevel;
			if (defaultJobLevel > 0) {
				dashboardJob.setJobLevel(defaultJobLevel);
			}
			if (ALLOW_ANALYTICS_JOB_HIGH_PRIORITY) {
				int dashboardPriority = jobPriority;
				// Only an explicit priority of 0 is raised, and only when the job has an execution
				// policy.
				if (dashboardPriority == 0) {
					JobExecutionPolicy policy = dashboardJob.getExecutionPolicy();
					if (policy != null) {
						policy.setPriority(JobExecutionPolicy.HIGH_PRIORITY);
					}
				}
			}
			ZalmeRioJobsManager.getInstance().addJob(dashboardJob);
		} catch (Exception e) {
			log.error("Failed to add analytics job for log " + lbmId, e);
		}
	}

}
