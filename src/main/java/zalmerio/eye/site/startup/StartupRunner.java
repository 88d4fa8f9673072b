/*
 * Drives the startup wizard's batch work over the apps chosen in the model: it builds each app's
 * configuration, computes dashboard data, runs each app's reports and indexes each app's logs.
 * Each public phase walks the local apps first and then the apps of every network host. The later
 * phases act only on selected apps whose configuration was created and whose metadata was recorded
 * by createConf, so createConf must run first. Progress lives in shared fields that callers read
 * through getters while a phase runs: the current app and host, per-phase counters and the
 * dashboard job status.
 */
package zalmerio.eye.site.startup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.config.PropertyManager;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.wizards.common.app.ApplicationWizardExecutionQuery;
import zalmerio.eye.admin.wizards.common.app.ApplicationWizardRunner;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.computation.conf.ComputationConfiguration;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.index.adapters.defaultadapter.LogsIndexerRunner;
import zalmerio.eye.media.Account;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.meta.MetaDataSearchQuery;
import zalmerio.eye.reports.Report;
import zalmerio.eye.reports.ReportRuntime;
import zalmerio.eye.reports.ReportsManager;
import zalmerio.eye.reports.agg.admin.AggReport;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.run.LogActionsConfiguration;
import zalmerio.eye.site.statistics.admin.StatisticsGenerationQuery;
import zalmerio.eye.site.statistics.admin.StatisticsManager;
import zalmerio.eye.util.CPULimitation;
import zalmerio.eye.util.hosts.HostsManager;

public class StartupRunner {

	protected static final Logger log = Logger.getLogger(StartupRunner.class);

	/**
	 * Comes from wizard.defaultReportDays (default 1) and is stored negated so it can be added to
	 * a calendar to step back in time. For example, a value of 3 becomes -3, and aggregated
	 * reports then cover the last three days up to now. It is read once per instance.
	 */
	protected final int DEFAULT_REPORT_DAYS = (Configuration.getInstance().getPropertiesManager().getPropertyAsInt("wizard.defaultReportDays", 1)) * (-1);
	
	/**
	 * Supplies the model and the metadata lookups that decide whether an app already has a
	 * configuration.
	 */
	protected StartupViewHelper helper = null;

	protected StartupViewModel model = null;

	/**
	 * Checked by the loops and between phases; once it is true, phases return early and the
	 * remaining apps keep whatever messages they already had. Only setStopped changes it back.
	 */
	protected boolean isStopped = false;

	/**
	 * Set at the start of generateSystemHealth and cleared after its generation step, so that stop
	 * knows it must also halt the statistics manager.
	 */
	protected boolean systemHealthRunning = false;
	
	/**
	 * The app and host being worked on, set before each item and cleared after it so a progress
	 * view can show them. Both are null between items.
	 */
	protected StartupApplication currentApplication = null;

	protected NetworkHost currentHost = null;

	/**
	 * Apps handled by createConf, including apps whose configuration already existed or whose
	 * wizard failed. Apps refused by the license check are not counted.
	 */
	protected int numberOfAppsCreated = 0;

	/**
	 * Apps whose reports were run, whether or not each report succeeded.
	 */
	protected int numberOfAppsReportsCreated = 0;

	/**
	 * Reports attempted for the current app, including missing or failed ones. It is reset at the
	 * start of each app.
	 */
	protected int numberOfCurrentAppReportsGenerated = 0;
	
	/**
	 * Apps that went through index generation, including apps that had no logs to index.
	 */
	protected int numberOfAppsIndexesCreated = 0;

	protected int numberOfCurrentAppIndexesGenerated = 0;

	/**
	 * Progress of the dashboard job. A new one replaces it on each run, and it stays in place
	 * afterwards so its last status remains readable.
	 */
	protected JobStatus systemHealthStatus;
	
	/**
	 * Default CPU limit for the dashboard, report and index phases. When it is null, no limit is
	 * applied unless a phase-specific limit is set.
	 */
	protected CPULimitation cpuLimit = null;
	
	/**
	 * Phase-specific limits: any value above zero replaces the shared limit for that phase, and
	 * the default -1 keeps the shared one.
	 */
	protected double dashboardCpuLimit = -1;

	protected double indexCpuLimit = -1;

	protected double reportsCpuLimit = -1;

	/**
	 * Read once when the runner is built; when it is false, generateReports does nothing beyond
	 * resetting its counters.
	 */
	protected boolean isRunReports = LogActionsConfiguration.getInstance().isRunReports();
	
	/**
	 * Optional sink for status lines; every use checks it for null, so a runner without a sink
	 * works silently.
	 */
	protected StartupViewHelperStatus status = null;

	public StartupRunner(StartupViewHelper helper) {
		this.helper = helper;
		// The model is fetched once here and reused by every phase.
		this.model = helper.getModel();
	}
	
	//region conf
	public void createConf(UserContext userContext) {
		
		if (status != null) {
			status.addStatus("Creating configuration of applications");
		}

		// Reset before the stop check, so a stopped run still reports zero progress.
		numberOfAppsCreated = 0;

		if (isStopped) {
			return;
		}

		// Local apps are configured before network ones, and the stop check in between keeps a
		// stop from starting the network pass.
		createLocalAppsConf(userContext);

		if (isStopped) {
			return;
		}

		createNetworkAppsConf(userContext);

	}

	private void createLocalAppsConf(UserContext userContext) {

		ArrayList localApps = model.getLocalApps();

		StartupApplication app = null;
		// Both the loop condition and the inner check test the stop flag, but an app already being
		// configured still finishes.
		for (int i = 0; !isStopped && i < localApps.size(); i++) {

			app = (StartupApplication) localApps.get(i);

			if (app.isSelected()) {

				if (isStopped) {
					return;
				}
				
				if (status != null) {
					status.addStatus("Creating configuration of application " + app.getName());
				}

				// Local apps have no host, so no account or parent folder is set on the wizard
				// query.
				createAppConf(userContext, app, null);
			}
		}

	}

	private void createNetworkAppsConf(UserContext userContext) {

		ArrayList networkHosts = model.getNetworkHosts();
		NetworkHost networkHost = null;
		StartupApplication app = null;

		for (int i = 0; (!isStopped && i < networkHosts.size()); i++) {

			networkHost = (NetworkHost) networkHosts.get(i);

			// Set for every host, selected or not, so observers can see which host the loop is on;
			// it is cleared once that host's apps are done.
			currentHost = networkHost;
			
			if (networkHost.isSelected()) {

				for (int j = 0; (!isStopped && j < networkHost.getNetworkApps().size()); j++) {

					app = (StartupApplication) networkHost.getNetworkApps().get(j);

					if (app.isSelected()) {

						if (isStopped) {
							return;
						}

						boolean prepared = true;

						if (prepared) {
							createAppConf(userContext, app, networkHost);
						}
					}
				}
			}
			
			currentHost = null;
		}
	}

	private void createAppConf(UserContext userContext, StartupApplication app, NetworkHost networkHost) {
		
		// A license refusal only sets the message. The app's confCreated is not touched here,
		// currentApplication is not set, and the counter is not incremented.
		if (!SiteManagment.getAdminInstance().isMoreLogsAllowed()) {
			app.setConfMessage("No more logs could be added - check license");
			return;
		}

		currentApplication = app;

		String host = "";		
		
		Account acc = null;

		if (networkHost != null) {
			host = networkHost.getHost();
			acc = networkHost.getAccount();
		}

		// Existing metadata for the same app and host means the wizard already ran, so the app is
		// reused rather than configured twice.
		MetaDataSearchQuery mdQuery = helper.buildMetaDataSearchQuery(app, networkHost);
		HashSet metaDatas = helper.getMetaDatasByQuery(mdQuery, false);

		if (metaDatas != null && metaDatas.size() != 0) {
			app.setConfCreated(true);
			app.setConfMessage("Configuration already exists");
			populateAppMetaData(app, metaDatas);
		} else {

		// create application
		ApplicationWizardExecutionQuery query = new ApplicationWizardExecutionQuery();
			query.setWizardId(app.getWizardId());
			query.setHost(host);
		query.setAppRoot(app.getPath());
			query.setVersion(app.getVersion());
			query.setWizardsBaseDirectory(Configuration.ZALMERIO_SITE_ROOT);
	
			if (acc != null) {
				query.setAccount(acc);
			}
			
			// Network apps are placed under the folder named after their host. The first module
			// whose name equals the host string supplies the parent id; if none matches, the host
			// string itself is passed as the id. If the module list cannot be read, the error is
			// logged and no parent is set.
			if (networkHost != null && networkHost.getHost() != null) {
				try {
					zalmerio.eye.Module[] modules = SiteManagment.getInstance().getAllModules();	
					zalmerio.eye.Module module = null;					
					String parentModuleId = null;
					for (int i = 0; i < modules.length; i++) {
						module = modules[i];					
						if (module.getName().equals(networkHost.getHost())) {
							parentModuleId = module.getId();
							break;
						}
					}
					if (parentModuleId == null) {
						parentModuleId = networkHost.getHost();
					}
					query.setParentModule(parentModuleId);
				} catch (IOException e) {
					log.error("Failed to get all modules from site management", e);
				}				
			}

		query.setUserContext(userContext);

			ApplicationWizardRunner runner = new ApplicationWizardRunner();
		runner.setQuery(query);

		app.setConfMessage("In progress");

		// A thrown exception is logged and treated like a false result, so the failure path below
		// reads the wizard's error model.
		boolean result = false;

		try {
			result = runner.run();
		} catch (Exception e) {
			log.error("Failed to create configuration of application " + app.getName() + (networkHost == null ? "" : " on host " + networkHost.getHost()), e);
		}

		app.setConfCreated(result);

		if (result) {
			
			// Metadata is queried again with the same query because the run has just created it,
			// and the counts shown come from that result.
			metaDatas = helper.getMetaDatasByQuery(mdQuery, false);
			populateAppMetaData(app, metaDatas);
			
			if (app.getNumberOfModules() == 0) {
				app.setConfMessage("No folders or logs were created");
			} else {
				// Each noun is chosen by its count; for example, 1 module, 3 logs and 0 reports
				// gives "1 folder, 3 logs and 0 reports were created".
				String modules = (app.getNumberOfModules() == 1 ? "folder" : "folders");
				String logs = (app.getNumberOfLogs() == 1 ? "log" : "logs");
				String reports = (app.getNumberOfReports() == 1 ? "report" : "reports");
				
				app.setConfMessage(app.getNumberOfModules() + " " + modules + ", " + app.getNumberOfLogs() + " " + logs + " and " + app.getNumberOfReports() + " " + reports + " were created");
			}
		} else {

				StringBuffer error = new StringBuffer();
			String[] errors = runner.getErrorModel().getErrors();

			// only the first error is shown
			if (errors != null && errors.length > 0) {
				for (int i = 0; i < 1; i++) {
					error.append(errors[i]);
				}
			} else {
					// A null or empty error list falls back to the generic message.
					error.append("Failed");
			}
				
				app.setConfMessage(error.toString());
			}
		}

		// Reached for both the existing and the newly run cases, so the counter counts apps
		// handled, not apps created.
		currentApplication = null;
		numberOfAppsCreated++;
	}
	
	/**
	 * Copies metadata and counts onto the app. With several metadata entries, the app keeps the
	 * last one iterated in HashSet order. Module and report counts are overwritten for each entry,
	 * while count is declared outside the loop and keeps adding across entries.
	 */
	private void populateAppMetaData(StartupApplication app, HashSet metaDatas) {
		
		if (metaDatas != null && metaDatas.size() > 0) {
		
			MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();
			Iterator it = metaDatas.iterator();
			MetaData metaData = null;
			String[] moduleIds = null;
			String[] reportIds = null;		
			zalmerio.eye.Module module = null;
			int count = 0;		
			while (it.hasNext()) {
				metaData = (MetaData) it.next();
				
				app.setMetaData(metaData);
				
				// The modules linked to the metadata give the folder count, and each module is
				// loaded to count its direct Log members. A module that fails to load is logged
				// and adds nothing.
				moduleIds = metaDataMgr.getXplgObjectIdsByMetaDataAndType(metaData.getId(), "Module");
				if (moduleIds != null) {
					app.setNumberOfModules(moduleIds.length);
					
					for (int i = 0; i < moduleIds.length; i++) {
						try {
							module = SiteManagment.getInstance().getModuleFromId(moduleIds[i]);
							count += getNumberOfLogsFromModule(module);
						} catch (IOException e) {
							log.error("Failed to get module " + moduleIds[i], e);
						}						
					}
					
					app.setNumberOfLogs(count);
				}
				
				reportIds = metaDataMgr.getXplgObjectIdsByMetaDataAndType(metaData.getId(), "Report");
				if (reportIds != null) {
					app.setNumberOfReports(reportIds.length);
				}
			}
		}
		
	}
	
	/**
	 * Counts only the module's direct members whose type is exactly "Log" and does not descend
	 * into nested folders, unlike the deep member list used for dashboard data. A null module
	 * counts as 0.
	 */
	private int getNumberOfLogsFromModule(zalmerio.eye.Module module) throws IOException {
		
		int numberOfLogs = 0;		
		List moduleMembers = null;
		ModuleMember moduleMember = null;

		if (module == null) {
			return 0;
		}
		
		moduleMembers = module.getModuleMembers();
		
		for (int j = 0; j < moduleMembers.size(); j++) {
			moduleMember = (ModuleMember) moduleMembers.get(j);
			
			if (moduleMember.getType().equals("Log")) {
				numberOfLogs++;
			}
		}
		
		return numberOfLogs;
		
	}
	//endregion conf

	//region system health
	public void generateSystemHealth(UserContext userContext) {
		
		PropertyManager propertyMgr = Configuration.getInstance().getPropertiesManager();

		// Marked as running before the permission checks, so from here on stop also halts the
		// statistics manager.
		systemHealthRunning = true;

		StatisticsManager statisticsManager = StatisticsManager.getInstance();
		String runnerId;
		HashSet statisticsMembers = null;
		HashSet hosts = null;
		
		boolean dashboardEnabled = helper.isDashboardEnabled();
		// A null user context is treated as full permission, as in generateReports.
		boolean canExecuteHealth = (userContext == null ? true : userContext.isHavePermission("systemHealthGenData"));
		
		if (!dashboardEnabled || !canExecuteHealth) {
			return;
		}
		
		String analyticsH = Configuration.getInstance().getString("analyticsHeaderDisplayName");
		
		// Checked before a new job status is created, so a stopped run leaves any previous status
		// readable.
		if (isStopped) {
			systemHealthRunning = false;
			return;
		}

		// The new status is also handed to the status sink as its current object, and it is passed
		// to generateData; getSystemHealthStatus and getSystemHealthCurrentPercent read it.
		systemHealthStatus = new JobStatus();
		
		if (status != null) {
			status.addStatus("Generating " + analyticsH + " data of applications");
			status.setCurrentStatusObject(systemHealthStatus);
		}		

		//set all apps to not finished yet
		updateAppsHealthStatus(false, false, "In progress");
		
		//get all members of all networks hosts for all apps
		statisticsMembers = getStatisticsMembers();
		// Hosts are derived from the Log entries in the member set, so this must follow
		// getStatisticsMembers.
		hosts = getHosts(statisticsMembers);

		// Each run gets its own runner id from the statistics manager. Each of the four run flags
		// defaults to true when its property is absent.
		runnerId = statisticsManager.createRunner();
		StatisticsGenerationQuery query;

		query = new StatisticsGenerationQuery();

		query.setUseResourceManager(false);
		query.setRunComputation(propertyMgr.getPropertyAsBoolean("computation.runComputation", true));
		query.setRunStatistics(propertyMgr.getPropertyAsBoolean("computation.runStatistics", true));		
		query.setRunKnowledge(propertyMgr.getPropertyAsBoolean("computation.runKnowledge", true));		
		query.setRunAnalytics(propertyMgr.getPropertyAsBoolean("computation.runAnalytics", true));

		// A positive dashboard limit replaces the shared limit for this run only, and the cpuLimit
		// field itself is left unchanged.
		CPULimitation cpuLimit = this.cpuLimit;
		if (dashboardCpuLimit > 0) {
			cpuLimit = new CPULimitation(dashboardCpuLimit);
		}
		if (cpuLimit != null) {
			query.setCpuLimitation(cpuLimit);			
		}
		
		ComputationConfiguration computationConf = ComputationConfiguration.getInstance();
		// The default time rule is cloned, and only the first DateFilter of the copy is changed.
		// Its rounding is set to 300000 ms, which is five minutes, before its minimum time is
		// recomputed. A null rule is passed on as null.
		FilterCollection dfc = computationConf.getDefaultExecutionTimeRule();
		
		DateFilter ddf = null;
		if (dfc != null) {
			dfc = (FilterCollection) dfc.clone();
			List filters = dfc.getByName("DateFilter");
			if (filters != null) {
				ddf = (DateFilter) filters.get(0);
			}		
			if (ddf != null) {
				ddf.setRoundMilliseconds(300000l);
				ddf.updateMinTime();
			}
		}
		
		// After this call returns, the selected configured apps are marked completed below without
		// any check of the job's outcome.
		statisticsManager.generateData(runnerId, dfc, statisticsMembers, hosts, systemHealthStatus, query);

		//update all apps to finished
		updateAppsHealthStatus(true, true, "Completed");
		systemHealthRunning = false;		

		if (status != null) {
			status.setCurrentStatusObject(null);
			status.addStatus("Finished generating " + analyticsH +" data of applications");
		}
	}

	/**
	 * Sets the health message on every selected app whose configuration was created, both locally
	 * and on each host, without checking whether the host itself is selected. With useStatus
	 * false, as in the "In progress" pass, only the message changes. A stop returns midway and
	 * leaves the remaining apps unchanged.
	 */
	private void updateAppsHealthStatus(boolean useStatus, boolean healthStatus, String healthStatusMessage) {
		ArrayList localApps = model.getLocalApps();
		ArrayList networkHosts = model.getNetworkHosts();
		NetworkHost networkHost = null;

		StartupApplication app = null;

		for (int i = 0; i < localApps.size(); i++) {
			app = (StartupApplication) localApps.get(i);

			if (app.isSelected()) {
				if (isStopped) {
					return;
				}

				if (app.isConfCreated()) {
					if (useStatus)
						app.setHealthCreated(healthStatus);
					app.setHealthMessage(healthStatusMessage);
				}
			}
		}

		for (int i = 0; i < networkHosts.size(); i++) {
			networkHost = (NetworkHost) networkHosts.get(i);

			for (int j = 0; j < networkHost.getNetworkApps().size(); j++) {
				app = (StartupApplication) networkHost.getNetworkApps().get(j);

				if (app.isSelected()) {
					if (isStopped) {
						return;
					}

					if (app.isConfCreated()) {
						if (useStatus)
							app.setHealthCreated(healthStatus);
						app.setHealthMessage(healthStatusMessage);
					}
				}
			}
		}
	}

	/**
	 * Builds keys in "Type-id" form for all selected, configured apps: each module as
	 * "Module-<id>", plus every deep member under it as "<type>-<id>". The set drops duplicates
	 * when apps share modules.
	 */
	private HashSet getStatisticsMembers() {

		HashSet statisticsMembers = new HashSet();

		ArrayList localApps = model.getLocalApps();
		ArrayList networkHosts = model.getNetworkHosts();
		NetworkHost networkHost = null;

		if (localApps != null && localApps.size() > 0) {
			addAppsModules(localApps, statisticsMembers);
		}

		for (int i = 0; i < networkHosts.size(); i++) {
			networkHost = (NetworkHost) networkHosts.get(i);

			if (networkHost.getNetworkApps() != null && networkHost.getNetworkApps().size() > 0) {
				addAppsModules(networkHost.getNetworkApps(), statisticsMembers);
			}
		}

		return statisticsMembers;
	}

	private void addAppsModules(ArrayList apps, Set statisticsMembers) {

		StartupApplication app = null;

		for (int i = 0; i < apps.size(); i++) {

			app = (StartupApplication) apps.get(i);

			if (app.isSelected() && app.isConfCreated()) {

				if (isStopped) {
					return;
				}

				addAppModules(app, statisticsMembers);

			}
		}
	}

	private void addAppModules(StartupApplication app, Set statisticsMembers) {

		String[] members = getAppModules(app);
		
		if (members != null && members.length > 0) {

			for (int i = 0; i < members.length; i++) {
				statisticsMembers.add("Module-" + members[i]);				
				addModuleMembers(statisticsMembers, members[i]);
			}
			
		}
	}
	
	private String[] getAppModules(StartupApplication app) {
		
		String[] members = null;
		
		// Apps without recorded metadata contribute no modules.
		if (app.getMetaData() == null) {
			return null;
		}

		MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();
		
		members = metaDataMgr.getXplgObjectIdsByMetaDataAndType(app.getMetaData().getId(), "Module");
		
		return members;
		
	}

		private void addModuleMembers(Set healthReportMembers, String moduleId) {

		List moduleMembers = null;
		ModuleMember moduleMember = null;

		moduleMembers = getModuleMembers(moduleId);

		if (moduleMembers != null) {
			for (int i = 0; i < moduleMembers.size(); i++) {

				moduleMember = (ModuleMember) moduleMembers.get(i);

				if (moduleMember != null) {
					// For example, a member of type Log with id abc becomes "Log-abc", which is
					// the form getHosts parses.
					healthReportMembers.add(moduleMember.getType() + "-" + moduleMember.getId());
				}
			}
		}
	}

	/**
	 * A load failure is logged and gives null, which addModuleMembers treats as having no members.
	 */
	private List getModuleMembers(String moduleId) {

		List moduleMembers = null;
		zalmerio.eye.Module module = null;

		try {
			module = SiteManagment.getInstance().getModuleFromId(moduleId);
		} catch (IOException e) {
			log.error("Failed to get module from id " + moduleId, e);
		}

		if (module != null) {
			moduleMembers = module.getDeepModuleMembers(null);
		}

		return moduleMembers;
	}

	/**
	 * Splits each key at its first dash, so an id that itself contains dashes stays whole, and
	 * keys that start with a dash or have none are skipped. For example, "Log-a-1" gives type Log
	 * and id "a-1". Only Log entries are looked up in the host manager's cache, and unknown logs
	 * add no host.
	 */
	private HashSet getHosts(HashSet statisticsMembers) {

		HashSet hosts = new HashSet();

		if (statisticsMembers != null) {

			Iterator it = statisticsMembers.iterator();
			String mmId = null;
			String type = null;
			String id = null;

			int index = 0;
			
			HostsManager hostsManager = HostsManager.getInstance();		
			String host = null;

			while (it.hasNext()) {
				mmId = (String) it.next();

				index = mmId.indexOf("-");
				if (index > 0) {

					type = mmId.substring(0, index);
					id = mmId.substring(index + 1);
					if (type.equals("Log")) {
						host = hostsManager.getCachedHostForLog(id);
						if (host != null) {
							hosts.add(host);
						}
					}
				}
			}
		}

		return hosts;
	}
	
	//endregion system health

	//region reports
	public void generateReports(UserContext userContext) {
		generateReports(userContext, true);
	}
	
	/**
	 * The counters are reset before the isRunReports check, so a disabled run still shows zero
	 * progress. The synchronic flag is passed on to the local and network passes.
	 */
	public void generateReports(UserContext userContext, boolean synchronic) {

		numberOfAppsReportsCreated = 0;
		numberOfCurrentAppReportsGenerated = 0;
		
		if (!isRunReports) {
			return;
		}
		
		boolean canExecuteReports = (userContext == null ? true : userContext.isHavePermission("executeReports"));
		
		if (canExecuteReports) {

			if (status != null) {
				status.addStatus("Started generating reports of applications");
			}		
			
			if (isStopped) {
				return;
			}

			generateLocalAppsReports(synchronic);

			if (isStopped) {
				return;
			}

			generateNetworkAppsReports(synchronic);

			if (status != null) {
				status.addStatus("Finished generating reports of applications");
			}
		
		} else {

			// Without permission nothing runs, and a basic-level audit entry records the refusal.
			AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL,
	                userContext,
	                "CHANGE",
	                "report",
	                "REPORTS",
	                "No permissions to generate reports in automatic configuration wizard");			
		}
	}

	private void generateLocalAppsReports(boolean synchronic) {

		ArrayList localApps = model.getLocalApps();

		StartupApplication app = null;
		for (int i = 0; (!isStopped && i < localApps.size()); i++) {

			app = (StartupApplication) localApps.get(i);

			if (app.isSelected()) {
				if (isStopped) {
					return;
				}
				
				// Only apps configured by createConf with recorded metadata have report ids to
				// look up.
				if (app.isConfCreated() && app.getMetaData() != null) {
					generateAppReports(app);
				}
			}
		}
	}

	private void generateNetworkAppsReports(boolean synchronic) {

		ArrayList networkHosts = model.getNetworkHosts();

		NetworkHost networkHost = null;
		StartupApplication app = null;

		for (int i = 0; (!isStopped && i < networkHosts.size()); i++) {

			networkHost = (NetworkHost) networkHosts.get(i);

			currentHost = networkHost;
			
			for (int j = 0; (!isStopped && j < networkHost.getNetworkApps().size()); j++) {
				
				app = (StartupApplication) networkHost.getNetworkApps().get(j);
				if (app.isSelected()) {
					if (isStopped) {
						return;
					}
					
					if (app.isConfCreated() && app.getMetaData() != null) {
						generateAppReports(app);
					}
				}				
			}
			
			currentHost = null;
		}
	}

	/**
	 * Runs every report linked to the app's metadata one after another and stores each produced
	 * result with saveData.
	 */
	private void generateAppReports(StartupApplication app) {

		currentApplication = app;
		numberOfCurrentAppReportsGenerated = 0;

		Report report = null;
		MetaData metaData = null;
		String[] reportIds = null;
		ReportRuntime reportRuntime = null;
		int numberOfReportsCreated = 0;
		
		app.setReportsMessage("In progress");

		metaData = app.getMetaData();

		MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();

		reportIds = metaDataMgr.getXplgObjectIdsByMetaDataAndType(metaData.getId(), "Report");

		if (status != null) {
			status.addStatus("Generating reports on application " + app.getName());
		}
		
		if (reportIds != null) {

			for (int i = 0; (!isStopped && i < reportIds.length); i++) {

				report = ReportsManager.getInstance().getReportById(reportIds[i]);
				
				if (report != null) {
					
					try {
						
						// start of time filter customisation
						if (report instanceof AggReport) {
							// Aggregated reports get a new time rule that ends now and starts
							// DEFAULT_REPORT_DAYS days back, so with the default of 1 they cover
							// the last 24 hours. Other report types keep their own time rules.
							FilterCollection col = new FilterCollection();
							col.setId("reportsTimeFilterFc");
							col.setName("Date Filter");
							DateFilter dateFilter = new DateFilter();
							Calendar calendar = Calendar.getInstance();
							dateFilter.setMaxDate(calendar.getTime());
							calendar.add(Calendar.DATE, DEFAULT_REPORT_DAYS);
							dateFilter.setMinDate(calendar.getTime());
							
							col.addFilter(dateFilter);
							
							((AggReport) report).setTimeRule(col);
						}
						// end of time filter customisation
						CPULimitation cpuLimit = this.cpuLimit;
						// The same override as for the dashboard: a positive reports limit
						// replaces the shared one on each report.
						if (reportsCpuLimit > 0) {
							cpuLimit = new CPULimitation(reportsCpuLimit);
						}
						if (cpuLimit != null) {
							report.setCpuLimitation(cpuLimit);			
						}
						
						// Only a non-null runtime counts as created; a null runtime or an
						// exception leaves the count unchanged, and the loop moves on to the next
						// id.
						reportRuntime = report.getGenerator().generateReport(null);			
						
						if (reportRuntime != null) {
							reportRuntime.saveData();
							numberOfReportsCreated++;
						}
					} catch (Exception e) {
						log.error("Failed to generate report " + report.getReportName() + " of application " + app.getName(), e);
					}
				}

				// Counted for every id, whether the report was found, failed or succeeded, so
				// progress advances even when a report is skipped.
				numberOfCurrentAppReportsGenerated++;				
			}
		}
		
		// Outcome by counts: 3 ids with 3 created gives "Completed", while 3 ids with 1 or even 0
		// created gives "Completed partially" and still marks the reports as created. An app with
		// no report ids is also marked created.
		if (reportIds != null && reportIds.length != 0) {
			if (reportIds.length == numberOfReportsCreated) {
				app.setReportsCreated(true);
				app.setReportsMessage("Completed");
			} else if (reportIds.length > numberOfReportsCreated) {
				app.setReportsCreated(true);
				app.setReportsMessage("Completed partially");				
			} else {
				app.setReportsCreated(false);
				app.setReportsMessage("Failed");				
			}
		} else {
			app.setReportsCreated(true);
			app.setReportsMessage("No reports were created");
		}

		if (status != null) {
			status.addStatus("Generated " + numberOfReportsCreated + " reports on application " + app.getName());
		}
		
		// Counts apps handled, not apps whose reports all succeeded.
		numberOfAppsReportsCreated++;
		currentApplication = null;

	}
	//endregion reports

	//region index
	public void generateIndex(UserContext userContext) {
		// Indexing defaults to synchronic false, whereas the one-argument generateReports passes
		// true.
		generateIndex(userContext, false);
	}
	
	public void generateIndex(UserContext userContext, boolean synchronic) {

		if (status != null) {
			status.addStatus("Started creating index of applications");
		}

		// Reset before the stop check, so a new run always starts from zero.
		numberOfAppsIndexesCreated = 0;
		numberOfCurrentAppIndexesGenerated = 0;

		if (isStopped) {
			return;
		}

		generateLocalAppsIndex(synchronic);

		if (isStopped) {
			return;
		}

		generateNetworkAppsIndex(synchronic);

		if (status != null) {
			status.addStatus("Finished creating index of applications");
		}
	}

	private void generateLocalAppsIndex(boolean synchronic) {

		ArrayList localApps = model.getLocalApps();

		StartupApplication app = null;
		for (int i = 0; (!isStopped && i < localApps.size()); i++) {

			app = (StartupApplication) localApps.get(i);

			if (app.isSelected()) {
				if (isStopped) {
					return;
				}

				if (app.isConfCreated() && app.getMetaData() != null) {
					if (status != null) {
						status.addStatus("Creating index of application " + app.getName());
					}					
					generateAppIndex(app, synchronic);
				}
			}
		}

	}

	private void generateNetworkAppsIndex(boolean synchronic) {

		ArrayList networkHosts = model.getNetworkHosts();

		NetworkHost networkHost = null;
		StartupApplication app = null;

		for (int i = 0; (!isStopped && i < networkHosts.size()); i++) {

			networkHost = (NetworkHost) networkHosts.get(i);

			currentHost = networkHost;
			
			for (int j = 0; (!isStopped && j < networkHost.getNetworkApps().size()); j++) {

				app = (StartupApplication) networkHost.getNetworkApps().get(j);
				if (app.isSelected()) {
					if (isStopped) {
						return;
					}

					if (app.isConfCreated() && app.getMetaData() != null) {
						generateAppIndex(app, synchronic);
					}
				}
			}
			
			currentHost = null;
		}
	}

	/**
	 * Gathers the log ids for the app from two sources: everything getAllChildren returns for each
	 * linked module, and the logs linked directly to the metadata.
	 */
	private void generateAppIndex(StartupApplication app, boolean synchronic) {

		currentApplication = app;
		numberOfCurrentAppIndexesGenerated = 0;

		MetaData metaData = null;
		String[] logIds = null;
		String[] moduleIds = null;
		zalmerio.eye.Module module = null;
		Set moduleChildren = null;
		List logsIdsList = new ArrayList();
		LogsIndexerRunner indexRunner;
		
		app.setIndexMessage("In progress");

		metaData = app.getMetaData();

		MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();

		moduleIds = metaDataMgr.getXplgObjectIdsByMetaDataAndType(metaData.getId(), "Module");
		
		if (moduleIds != null) {
			// A module that fails to load is logged and skipped, and the other modules still
			// contribute.
			for (int i = 0; i < moduleIds.length; i++) {
				try {
					module = SiteManagment.getInstance().getModuleFromId(moduleIds[i]);
					if (module != null) {
						moduleChildren = module.getAllChildren(null, true);
						if (moduleChildren != null) {
							logsIdsList.addAll(moduleChildren);
						}						
					}
				} catch (Exception e) {
					log.error("Failed to get module from id " + moduleIds[i], e);
				}
			}
		}

		
		logIds = metaDataMgr.getXplgObjectIdsByMetaDataAndType(metaData.getId(), "Log");

		// When no logs are linked directly or found under the app's modules, nothing is indexed
		// and the message stays "In progress", although the app is still counted below.
		if (logIds != null || logsIdsList.size() > 0) {

			// When the modules supplied ids, the direct logs are appended and the combined list
			// replaces logIds; otherwise the direct ids are indexed alone. The list keeps
			// duplicates, so an id found both directly and under a module is passed twice.
			if (logsIdsList.size() > 0) {
				if (logIds != null && logIds.length > 0) {
					for (int i = 0; i < logIds.length; i++) {
						logsIdsList.add(logIds[i]);
					}
				}
				logIds = (String[]) logsIdsList.toArray(new String[logsIdsList.size()]);
			}			
			
			indexRunner = new LogsIndexerRunner();
			indexRunner.setMultiThreaded(false);
			indexRunner.setSynchronic(synchronic);
			
			// A positive index limit replaces the shared one, and only its numeric value is handed
			// to the runner.
			CPULimitation cpuLimit = this.cpuLimit;
			if (indexCpuLimit > 0) {
				cpuLimit = new CPULimitation(indexCpuLimit);
			}
			if (cpuLimit != null) {
				indexRunner.setCpuLimit(cpuLimit.getCpuLimit());			
			}		
			
			// The runner's boolean result sets both the index flag and the message.
			boolean indexCreated = indexRunner.executeIndexing(logIds);
						
			app.setIndexCreated(indexCreated);
			
			if (indexCreated) {
				app.setIndexMessage("Completed");				
			} else {
				app.setIndexMessage("Failed");				
			}
			
		}
		
		numberOfAppsIndexesCreated++;
		
		currentApplication = null;
	}
	//endregion index

	public void stop() {		
		// The flag alone stops loops only at their next check. The dashboard job runs inside the
		// statistics manager, so when it is running it is halted there directly.
		setStopped(true);
		if (systemHealthRunning) {
			StatisticsManager statisticsManager = StatisticsManager.getInstance();
			statisticsManager.stopGeneration();
		}
	}

	public boolean isStopped() {
		return isStopped;
	}

	public void setStopped(boolean isStopped) {
		this.isStopped = isStopped;
	}

	public StartupApplication getCurrentApplication() {
		return currentApplication;
	}

	public NetworkHost getCurrentHost() {
		return currentHost;
	}

	public int getNumberOfAppsCreated() {
		return numberOfAppsCreated;
	}

	public void setNumberOfAppsCreated(int numberOfAppsCreated) {
		this.numberOfAppsCreated = numberOfAppsCreated;
	}

	public int getNumberOfAppsReportsCreated() {
		return numberOfAppsReportsCreated;
	}

	public void setNumberOfAppsReportsCreated(int numberOfAppsReportsCreated) {
		this.numberOfAppsReportsCreated = numberOfAppsReportsCreated;
	}

	public int getNumberOfCurrentAppReportsGenerated() {
		return numberOfCurrentAppReportsGenerated;
	}

	public void setNumberOfCurrentAppReportsGenerated(int numberOfCurrentAppReportsGenerated) {
		this.numberOfCurrentAppReportsGenerated = numberOfCurrentAppReportsGenerated;
	}

	/**
	 * Returns the number of reports linked to the current app's metadata, not how many were
	 * generated, and -1 when no app is in progress.
	 */
	public int getNumberOfCurrentAppReportsCreated() {
		if (currentApplication != null) {
			return currentApplication.getNumberOfReports();
		}
		return -1;
	}
	
	/**
	 * Returns an empty string before the first dashboard run. After that it returns the job's
	 * latest status, or a fixed message while the job has none yet.
	 */
	public String getSystemHealthStatus() {
		if (systemHealthStatus != null) {
			if (systemHealthStatus.getCurrentStatus() != null) {
				return systemHealthStatus.getCurrentStatus();				
			} else {
				return "Generating system health report";				
			}
		}
		return "";
	}

	/**
	 * Returns 0 before the first dashboard run.
	 */
	public double getSystemHealthCurrentPercent() {
		if (systemHealthStatus != null) {
			return systemHealthStatus.getCurrentPercent();
		}
		return 0d;
	}

	/**
	 * Shared default limit for the dashboard, report and index phases; the per-phase limits below
	 * override it when they are positive.
	 */
	public void setCpuLimit(CPULimitation cpuLimit) {
		this.cpuLimit = cpuLimit;
	}

	public void setStartupViewHelperStatus(StartupViewHelperStatus status) {
		this.status = status;
	}

	public double getDashboardCpuLimit() {
		return dashboardCpuLimit;
	}

	public void setDashboardCpuLimit(double dashboardCpuLimit) {
		this.dashboardCpuLimit = dashboardCpuLimit;
	}

	public double getIndexCpuLimit() {
		return indexCpuLimit;
	}

	public void setIndexCpuLimit(double indexCpuLimit) {
		this.indexCpuLimit = indexCpuLimit;
	}

	public double getReportsCpuLimit() {
		return reportsCpuLimit;
	}

	public void setReportsCpuLimit(double reportsCpuLimit) {
		this.reportsCpuLimit = reportsCpuLimit;
	}

	
}
