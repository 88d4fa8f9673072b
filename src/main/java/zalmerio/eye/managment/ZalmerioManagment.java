package zalmerio.eye.managment;

import jakarta.servlet.http.HttpSessionBindingEvent;
import jakarta.servlet.http.HttpSessionBindingListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.quartz.CronTrigger;

import zalmerio.config.Configuration;
import zalmerio.eye.LogsManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.global.filters.GlobalFilters;
import zalmerio.eye.admin.upgrade.DataUpgrade4_4To4_5;
import zalmerio.eye.admin.upgrade.DataUpgrade5_0To6;
import zalmerio.eye.admin.upgrade.UpgradeActions;
import zalmerio.eye.apps.manager.AppsManager;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.automation.tasks.XpoTaskManager;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.forwarders.DataForwardersManager;
import zalmerio.eye.data.index.SearchEngineManager;
import zalmerio.eye.enhancements.bridge.EnhancementsBridgeServiceManager;
import zalmerio.eye.jobs.ZalmeRioJobsManager;
import zalmerio.eye.knowledge.KnowledgeEngine;
import zalmerio.eye.media.cloud.CloudManager;
import zalmerio.eye.media.listeners.ListenersManager;
import zalmerio.eye.remote.ProxyLogsManager;
import zalmerio.eye.reports.ReportsManager;
import zalmerio.eye.reports.health.ui.DashboardDataManager;
import zalmerio.eye.scheduler.MultiScheduledOperation;
import zalmerio.eye.scheduler.RestartZalmeRioJob;
import zalmerio.eye.scheduler.SchedulingMgr;
import zalmerio.eye.scheduler.XpoCronTrigger;
import zalmerio.eye.scheduler.XpoJobDetails;
import zalmerio.eye.scheduler.ZalmeRioScheduleFactory;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.scheduler.ui.JobBuilder;
import zalmerio.eye.search.LogColumnNamesCache;
import zalmerio.eye.security.ZalmeRioLicenseGraceInfo;
import zalmerio.eye.security.ZalmeRioLicenseIntervals;
import zalmerio.eye.security.ZalmerioLicenseManager;
import zalmerio.eye.security.datalimitation.ZalmeRioLicenseDataLimitationInfo;
import zalmerio.eye.security.serverkey.ZalmeRioLicenseServerKeyInfo;
import zalmerio.eye.security.serverkey.ZalmeRioServerKeyManager;
import zalmerio.eye.security.timestamps.ZalmeRioLicenseTimestampsInfo;
import zalmerio.eye.services.XplgServiceManager;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.system.ZalmeRioSystemActivityDumper;
import zalmerio.eye.system.alerts.SystemAlert;
import zalmerio.eye.system.alerts.SystemAlertsManager;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.ZalmerioFileLock;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.util.cluster.com.ClusterMessagingManager;
import zalmerio.eye.util.hosts.HostsManager;
import zalmerio.eye.util.resource.ResourceManager;
import zalmerio.eye.verifiers.VerifierManager;

/**
 * Implements HttpSessionBindingListener with empty callbacks, so binding an instance into a
 * session or removing it triggers nothing.
 */
public class ZalmerioManagment implements HttpSessionBindingListener{

	/**
	 * getClass() makes subclasses log under their own category, not under this class.
	 */
	protected Logger log = Logger.getLogger(this.getClass());

	/**
	 * These ids are matched exactly, case included, against the comma-separated tokens of the
	 * license components string built in updateProperties.
	 */
	public static final String APPS_COMPONENT = "Apps";
	public static final String ZALMERIO_COMPONENT = "ZalmeRio";
	public static final String SEARCH_ENGINE_COMPONENT = "SearchEngine";
	public static final String ANALYTICS_COMPONENT = "Analytics";
	public static final String TX_EXPO_COMPONENT = "TransactionExpo";
	public static final String AUDITY_COMPONENT = "Audity";
	public static final String DATA_CONSUMER_COMPONENT = "DataConsumer";
	public static final String PORTX_COMPONENT = "PortX";

	/**
	 * Only the field's starting value, because the constructor always calls updateProperties,
	 * which overwrites logsAllowed from the license.
	 */
	private int DEFUALT_MAX_LOG_ALLOWED = 10;

	// if false - server is already initiated
	private boolean isInit = true;

	/**
	 * Starts false and is set by updateProperties; the timestamps and server-key flags start true
	 * so that, until limited-license checks run, only this flag decides validity.
	 */
	private boolean isLicenseValid = false;
	private boolean isTimestampsValid = true;
	private boolean isServerKeyValid = true;

	/**
	 * If either grace info allows grace, isLicenseValid() returns true even when a validity flag
	 * is false; clearLicenseLimitations replaces both with fresh objects.
	 */
	private ZalmeRioLicenseGraceInfo timestampsGraceInfo = new ZalmeRioLicenseGraceInfo();
	private ZalmeRioLicenseGraceInfo serverKeyGraceInfo = new ZalmeRioLicenseGraceInfo();

	/**
	 * Stays -1 until updateProperties copies the license creation time.
	 */
	long createdTime = -1;
	int logsAllowed = DEFUALT_MAX_LOG_ALLOWED;
	/**
	 * A license value of -1 is stored as Integer.MAX_VALUE, which means unlimited.
	 */
	int dsAllowed = -1;
	/**
	 * -1 means the license sets no data volume limit; isDataVolumeLimited and the exceeded and
	 * remaining checks treat negative values as unlimited.
	 */
	long dataVolumeAllowed = -1;
	String dataVolumeTimeFrame = null;
	/**
	 * Number of slot violations tolerated: isDataVolumeExceeded(true) reports exceeded only when
	 * violations are greater than this value.
	 */
	int dataIgnoreTimes = -1;
	String serverKey;
	/**
	 * Raw set of component id strings, replaced with a new set on each updateProperties call.
	 */
	protected HashSet applicationComponents = new HashSet();

	// timestamps
	private ZalmeRioLicenseTimestampsInfo timestampsInfo = null;

	// data limitation
	private ZalmeRioLicenseDataLimitationInfo dataLimitationInfo = null;
	/**
	 * Copy of the slot state read from the license file, while dataLimitationInfo holds what was
	 * counted in memory since the last reset; the slot totals used by the checks are the sum of
	 * the two.
	 */
	private ZalmeRioLicenseDataLimitationInfo savedDataLimitationInfo = null;
	/**
	 * Newest slot first, as addPreviousDataLimitationInfo inserts at index 0 and trims from the
	 * end.
	 */
	private List previousDataLimitationInfos = null;

	// server key
	private ZalmeRioLicenseServerKeyInfo serverKeyInfo = null;

	/**
	 * Separate monitors for each kind of limited-license state; updateLicenseLimitations takes
	 * them one after another, and the license files are saved while holding
	 * dataLimitationInfoLock.
	 */
	private Object timestampsInfoLock = new Object();
	private Object dataLimitationInfoLock = new Object();
	private Object serverKeyInfoLock = new Object();
	private Object graceInfoLock = new Object();

	// limited license validation
	private long nextLimitedLicenseValidationCheck = -1;
	/**
	 * nextLimitedLicenseValidationCheck starts at -1, so the first shouldValidateLimitedLicense
	 * call returns true; this class never synchronizes on the lock below and only hands it out
	 * through its getter.
	 */
	private Object limitedLicenseValidationCheckLock = new Object();

	// restart task
	private boolean restartTaskEnabled = false;
	/**
	 * A null value forces initRestartTask to rebuild the tasks, whatever the enabled flag is.
	 */
	private String restartCronExpression = null;
	/**
	 * Holds String ids for scheduler-based tasks and RestartTaskThread objects for hour:minute
	 * tasks; initRestartTask tells them apart with instanceof when it stops them.
	 */
	private List restartTasks = new ArrayList();

	private String dataRetention = null;
	
	/**
	 * Reused by updateLimitedLicenseValidationCheckTimestamp, which resets its time on each call
	 * before computing the next check.
	 */
	Calendar calendar = Calendar.getInstance();

	/**
	 * isInit is still true during updateProperties, so updateLicenseLimitations skips saving
	 * license files; it becomes false only after that first pass.
	 */
	public ZalmerioManagment() {
		updateProperties();
		this.isInit = false;
	}
	
	
	/**
	 * Order matters in the synchronous part: the file lock settings come before
	 * validateLimitedLicenseFiles, which may take a file lock, and the scheduling manager exists
	 * before the services, reports, verifiers and tasks schedule jobs on it. Each submitted
	 * Runnable runs on the shared pool in no fixed order and may finish after init returns.
	 */
	public void init(){
		// init file lock
		boolean disableLocks = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("zalmerioFileLock.disableLocks");
		// The lock mode is read only when locks are enabled; its default is 0.
		ZalmerioFileLock.setDisableLocks(disableLocks);
		if (!disableLocks){
			int lockMode = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("zalmerioFileLock.lockMode", 0);
			ZalmerioFileLock.setLockMode(lockMode);
		}
		// In a cluster this may block for about 10 seconds while it waits for the validation lock
		// file.
		validateLimitedLicenseFiles();

		GlobalFilters.getInstance();
		
		ZalmeRioScheduleFactory.getSchdulingManager();
		// the services (mailboxes) schedule their jobs on it
		XplgServiceManager.getInstance();
		//init scheduler
		ZalmeRioJobsManager.getInstance();
		
		// The reports scheduler starts only when ReportsManager.IS_ACTIVE is set.
		if (ReportsManager.IS_ACTIVE){
			ReportsManager.getInstance().initReportsScheduler();
		}
		//init verifiers scheduler
		VerifierManager.getInstance().initVerifiersScheduler();
		
		XpoTaskManager.getInstance().initTasksScheduler();
		
		//init logs manager in the background
		Configuration.generalCacheThreadPool.submit(new Runnable() {
			@Override
			public void run() {
				// Log manager loading runs in the background, so init continues without waiting
				// for it.
				LogsManager.getInstance().init();
			}
		});
		
		//init cloud manager
		CloudManager.getInstance();		

		// initialize resource manager
		ResourceManager.getInstance();
		// Cluster messaging is created only on cluster installations.
		if (Configuration.getInstance().isCluster()){
			ClusterMessagingManager.getInstance();
		}
		// update dashboard cache
		if (isDashboardValidAndComponentExists()){
			// The dashboard cache is refreshed only when the Analytics component is licensed and
			// also installed, as checked by isComponentValid.
			Configuration.generalCacheThreadPool.submit(new Runnable() {
				
				@Override
				public void run() {
					DashboardDataManager.getInstance().updateCache();
				}
			});
		}
		
		// update hosts info
		Configuration.generalCacheThreadPool.submit(new Runnable() {
			@Override
			public void run() {
				// Both calls share one task, so the measurement scheduler starts only after the
				// host list was updated.
				HostsManager.getInstance().updateHosts();
				HostsManager.getInstance().initMeasurementRunnersScheduler();
			}
		});
		
		Configuration.generalCacheThreadPool.submit(new Runnable() {
			@Override
			public void run() {
				// The GlobalFilters instance was created synchronously above; only loading its
				// data is deferred.
				GlobalFilters.getInstance().load();
			}
		});
		//init proxy manager & start it if needed 
		Configuration.generalCacheThreadPool.submit(new Runnable() {
			@Override
			public void run() {
				ProxyLogsManager.getInstance();
			}
		});
		
		//Init cache
		Configuration.generalCacheThreadPool.submit(new Runnable() {
			@Override
			public void run() {
				//load data
				LogColumnNamesCache.getIntsance();
			}
		});
		
		//dashboards upgrade and apps initialization
		Configuration.generalCacheThreadPool.submit(new Runnable() {
			@Override
			public void run() {
				// auto upgrade of 5.0 to 6 configurations - dashboards
				if (Configuration.DASHBOARDS_UPGARDE_STATUS == 1) {
					// do upgrade
					DataUpgrade5_0To6 dataUpgrade = new DataUpgrade5_0To6();
					// DASHBOARDS_UPGARDE_STATUS is read again after doUpgrade; only a value of 4
					// at that point removes the persisted upgradeStatus property and sets the
					// static to -1, and any other result leaves the property for the next start.
					dataUpgrade.doUpgrade();

					// if upgrade was ok
					if (Configuration.DASHBOARDS_UPGARDE_STATUS == 4) {
						Configuration.getInstance().removeZalmerioInitPropValue("zalmerio.dashboards.upgradeStatus", true);
						Configuration.DASHBOARDS_UPGARDE_STATUS = -1;
					}
				}

				// init portal gadgets
				AppsManager.getInstance().initPortalGadgets();

				// init scheduled exports
				if (Configuration.canRunScheduledTasks() && isAppsValid()) {
					// Export schedulers need both permission to run scheduled tasks on this node
					// and a licensed, installed Apps component.
					AppsManager.getInstance().initExportSchedulers();
				}
			}
		});
		
		
		//Init searchers
		SearchEngineManager.getInstance().initSearchers();
		
		// Upgrade actions run only when isLicenseValid() holds, which includes a grace period.
		if (isValidToBeActive()) {
			UpgradeActions upgradeActions = new UpgradeActions();
			upgradeActions.doUpgradeActions(true);
		}

		// Runs after the scheduling manager exists, because cron-based restart tasks are
		// registered with it.
		initRestartTask();

		// read alerts configuration
		SystemAlertsManager.getInstance();

		//listeners
		Configuration.generalCacheThreadPool.submit(new Runnable() {
			@Override
			public void run() {
				ListenersManager.getInstance();
			}
		});
		
		//DataForwardersManager
		Configuration.generalCacheThreadPool.submit(new Runnable() {
			@Override
			public void run() {
				DataForwardersManager.getInstance();
			}
		});
		
		//check for missing monitors and writers logs
		Configuration.generalCacheThreadPool.submit(new Runnable() {
			@Override
			public void run() {
				VerifierManager.getInstance().checkForMonitorsWritersLogs();
			}
		});
			
		//bridge
		Configuration.generalCacheThreadPool.submit(new Runnable() {
			@Override
			public void run() {
				//Instance of EnhancementsBridgeServiceManager if configured in properties
				if (Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("bridge.loadOnInit", false) && !Configuration.getInstance().isAgentMode()){
					//In cluster, skip master/processor nodes when configured to load on UI nodes only
					if (!Configuration.getInstance().isCluster() || !Configuration.getInstance().isAllowedMasterOrProcessor() || !Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("bridge.loadOnInit.uiOnly",true)){
						// Example: in a cluster, on a node that is allowed as master or processor,
						// with bridge.loadOnInit true and bridge.loadOnInit.uiOnly left at its
						// default true, the condition is false and the bridge is not loaded;
						// setting uiOnly to false loads it there too.
						EnhancementsBridgeServiceManager.getInstance();
					}
				}	
			}
		});
		
		log.info("ZalmerioManagment.init() done");
	}

	/**
	 * Refreshes from the license without the license-save handling.
	 */
	public void updateProperties() {
		updateProperties(false);
	}

	/**
	 * Copies limits from the license manager, runs the license's own validate(), then compares
	 * versions; only a license that passes both goes on to limited-license processing.
	 * isSaveLicense=true marks a license that was just saved: limitation state is reset and the
	 * license files may be rewritten or deleted.
	 */
	public void updateProperties(boolean isSaveLicense) {
		ZalmerioLicenseManager licenseManager = ZalmerioLicenseManager.getInstance();

		createdTime = licenseManager.getCreatedTime();

		this.logsAllowed = licenseManager.getMaxLogs();
		// Mapping -1 to Integer.MAX_VALUE lets isMoreLogsAllowed compare against a plain number.
		if (this.logsAllowed == -1)
			this.logsAllowed = Integer.MAX_VALUE;

		this.dsAllowed = licenseManager.getMaxDataSources();
		if (this.dsAllowed == -1)
			this.dsAllowed = Integer.MAX_VALUE;

		// data volume
		if (licenseManager.getDataVolume() != null && licenseManager.getDataVolume().length() > 0) {
			// A null or empty volume string sets all three data volume fields to their unlimited
			// values.
			dataVolumeAllowed = ZalmerioUtil.getFormattedVolumeSize(licenseManager.getDataVolume());
			dataVolumeTimeFrame = licenseManager.getDataTimeFrame();
			dataIgnoreTimes = licenseManager.getDataIgnoreTimes();
		} else {
			dataVolumeAllowed = -1;
			dataVolumeTimeFrame = null;
			dataIgnoreTimes = -1;
		}

		// server key
		if (licenseManager.getServerKey() != null && licenseManager.getServerKey().length() > 0) {
			serverKey = licenseManager.getServerKey();
		} else {
			serverKey = null;
		}
		dataRetention = licenseManager.getDataRetention();
		// A valid license with a missing or empty version string is still marked invalid, and an
		// exception thrown by checkVersions is printed and also makes it invalid.
		isLicenseValid = licenseManager.validate();
		if (isLicenseValid) {

			String licenseVer = licenseManager.getVersion();
			if (licenseVer != null && licenseVer.length() > 0) {
				try {
					isLicenseValid = checkVersions(licenseVer, licenseManager.isUpdateVersion());
				} catch (Exception e) {
					e.printStackTrace();
					isLicenseValid = false;
				}
			} else {
				isLicenseValid = false;
			}
		}
		// Limitation state is updated only for a license that passed the checks above; exceptions
		// from updateLicenseLimitations are logged and not passed on, so the component set is
		// still rebuilt.
		if (isLicenseValid) {
			// check if limited license is valid
			if (licenseManager.isLimitedLicense()) {
				try {
					updateLicenseLimitations(isSaveLicense);
				} catch (Exception e) {
					log.error("Failed to update license limitation while updating properties", e);
				}
			} else {
				clearLicenseLimitations(isSaveLicense);
			}
		}
		// The set is rebuilt on every call. An invalid license enables only the ZalmeRio component,
		// and "All" in the license enables every component.
		applicationComponents = new HashSet();
		// Calls isLicenseValid() rather than the field, so the timestamps and server-key flags and
		// any grace period set by updateLicenseLimitations also decide which components are
		// enabled.
		if (isLicenseValid()) {
			String components = licenseManager.getComponentsString();
			// init Components Set
			if (components != null && components.length() > 0) {
				// Tokens are split on commas only and not trimmed, so a space next to a comma
				// becomes part of the id and will not match a component constant.
				StringTokenizer tokens = new StringTokenizer(components, ",");
				while (tokens.hasMoreTokens()) {
					applicationComponents.add(tokens.nextToken());
				}
			}
		} else {
			applicationComponents.add("ZalmeRio");
		}
	}

	/**
	 * The token "All" grants every component id.
	 */
	public boolean isComponentLicenseValid(String componentId) {
		return (applicationComponents.contains(componentId) || applicationComponents.contains("All"));
	}

	/**
	 * Stops at the license check; the site's component manager is asked whether the component is
	 * installed only when the license allows it.
	 */
	public boolean isComponentValid(String componentId) {
		boolean result = isComponentLicenseValid(componentId);
		if (result) {
			result = SiteManagment.getInstance().getApplicationComponentsManager().isComponentExists(componentId);
		}
		return result;
	}

	/**
	 * Compares the license version with the running type version; a license older than the running
	 * version (compare < 0) is accepted only when isUpdateVersion is true, and an equal or newer
	 * one is always accepted.
	 */
	public static boolean checkVersions(String licenseVer, boolean isUpdateVersion) {
		boolean result = false;

		// create version objects
		ZalmerioVersion currVer = ZalmerioVersion.createZalmerioVersion(Configuration.getZalmerioTypeVersion());
		ZalmerioVersion licVer = ZalmerioVersion.createZalmerioVersion(licenseVer);
		int compare = licVer.compareTo(currVer);
		// license ver is below zalmerio ver
		if (compare < 0) {
			// if isUpdateVersion
			result = isUpdateVersion;
		} else { // license ver is equal or above
			result = true;
		}

		return result;
	}

	/**
	 * All three flags must hold, unless either grace info currently allows grace, in which case
	 * the license counts as valid regardless.
	 */
	public boolean isLicenseValid() {
		return (isLicenseValid && isTimestampsValid && isServerKeyValid) || isGracePeriod();
	}

	private boolean isGracePeriod(){
		return timestampsGraceInfo.isAllowGrace() || serverKeyGraceInfo.isAllowGrace();
	}

	public void valueBound(HttpSessionBindingEvent evt) {
	}

	public void valueUnbound(HttpSessionBindingEvent evt) {
	}

	/**
	 * Example: with 10 allowed logs, 9 existing gives true and 10 existing gives false; an
	 * unlimited license stores Integer.MAX_VALUE, so the -1 branch is not reached after
	 * updateProperties.
	 */
	public boolean isMoreLogsAllowed(int numberOfLogExist) {
		int numLogs = getAllowedNumberOfLogs();
		if (numLogs != -1 && numberOfLogExist >= numLogs) {
			return false;
		}
		return true;
	}
	
	public long getCreatedTime() {
		return createdTime;
	}

	public int getAllowedNumberOfLogs() {
		return this.logsAllowed;
	}

	public int getAllowedNumberOfDS() {
		return this.dsAllowed;
	}

	/**
	 * Same result as isLicenseValid().
	 */
	public boolean isValidToBeActive() {
		if (isLicenseValid())
			return true;
		else
			return false;
	}

	/**
	 * Checks the license only; isTransactionExpoValidAndComponentExists also requires the
	 * component to be installed.
	 */
	public boolean isTransactionExpoValid() {
		return isComponentLicenseValid(TX_EXPO_COMPONENT);
	}

	public boolean isDashboardsValid() {
		return false;
	}

	/**
	 * Requires the Apps component to be both licensed and installed.
	 */
	public boolean isAppsValid() {
		return isAppsValidAndComponentExists();
	}

	public boolean isAudiytValid() {
		return isAudityValidAndComponentExists();
	}

	public boolean isDataConsumerValid() {
		return isDataConsumerValidAndComponentExists();
	}

	public boolean isTransactionExpoValidAndComponentExists() {
		return isComponentValid(TX_EXPO_COMPONENT);
	}

	public boolean isDashboardValidAndComponentExists() {
		return isComponentValid(ANALYTICS_COMPONENT);
	}
	
	/**
	 * True only when both computation properties are true; each one defaults to true when unset.
	 */
	public boolean isDashboardNeedToRunOnLogDisabled(){
		return (isDashboardNeedToRun() && Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("computation.analyticsDisable.logDisabled.allowToRun", true));
	}
	
	public boolean isDashboardNeedToRun(){
		return (Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("computation.analyticsDisable.allowToRun", true));
	}
	
	public boolean isAppsValidAndComponentExists() {
		return isComponentValid(APPS_COMPONENT);
	}

	public boolean isAudityValidAndComponentExists() {
		return isComponentValid(AUDITY_COMPONENT);
	}

	public boolean isDataConsumerValidAndComponentExists() {
		return true;
	}

	public boolean isKnowledgeValid() {
		KnowledgeEngine engine = KnowledgeEngine.getInstance();
		return engine.isValid();
	}

	/**
	 * Uses a fresh JobStatus to collect progress and no migration path.
	 */
	public boolean setZalmeRioRootPathToDirectory(String source, String target, String[] includes, boolean considerConfExists) {
		return setZalmeRioRootPathToDirectory(source, target, includes, considerConfExists, new JobStatus());
	}

	public boolean setZalmeRioRootPathToDirectory(String source, String target, String[] includes, boolean considerConfExists, JobStatus jobStatus) {
		return setZalmeRioRootPathToDirectory(source, target, includes, considerConfExists, jobStatus, null, false);
	}

	/**
	 * Env variables in target are resolved first. The includes are copied unless the target
	 * already holds a configuration and considerConfExists is true. The init property pointing at
	 * the target is saved even when nothing was copied. Returns true if at least one include was
	 * copied; any Throwable is logged and the result so far is returned.
	 */
	public boolean setZalmeRioRootPathToDirectory(String source, String target, String[] includes, boolean considerConfExists, JobStatus jobStatus, String migrationPath, boolean migrationMigrateData) {
		boolean result = false;
		if (log.isDebugEnabled()) {
			log.debug("Setting an external directory to - " + target);
		}
		try {
			String targetDir = ZalmerioUtil.replaceWithEnvVariables(target);
			File dir = new File(targetDir);
			boolean confExists = false;
			if (Configuration.isConfExists(dir.getAbsolutePath())) {
				confExists = true;
			}
			// A target that is missing or not a directory skips both copying and saving the init
			// property, so the call returns false.
			if (dir != null && dir.isDirectory()) {
				File currentSourceDir = null;
				if (!confExists || !considerConfExists) {
					for (int i = 0; i < includes.length; i++) {
						// source and the include are concatenated with no separator added, so one
						// of them must supply the path separator.
						currentSourceDir = new File(source + includes[i]);
						try {
							if (currentSourceDir != null && currentSourceDir.exists()) {
								File targetTmpDir = new File(dir, includes[i]);
								if (currentSourceDir.isFile()) {
									// For a single-file include the copy destination is the
									// include's parent under dir, or dir itself when there is no
									// parent, and it is created before copying.
									targetTmpDir = (targetTmpDir.getParentFile() == null ? dir : targetTmpDir.getParentFile());
									if (!targetTmpDir.mkdirs()) {
										log.error("Failed to create directory " + targetTmpDir.getPath());
									}
								}
								if (jobStatus != null) {
									jobStatus.setCurrentStatus("Copying " + currentSourceDir.getName());
								}
								FileUtil.copyDir(currentSourceDir, targetTmpDir, jobStatus);
								// One include failing is logged and the loop goes on with the
								// next, so a partial copy still returns true.
								result = true;
							} else {
								log.error("source directory does not exist: " + currentSourceDir);
							}
						} catch (Exception e) {
							log.error("Unable to copy directory - " + includes[i], e);
						}
					}
				}
				// Starts from the current global migration status; this value, changed or not, is
				// what gets saved below.
				int migrationStatus = Configuration.MIGRATION_STATUS;
				// migration
				if (migrationPath != null && migrationPath.trim().length() > 0) {
					File migrationDir = new File(migrationPath);
					if (migrationDir.exists() && migrationDir.isDirectory()) {
						// Migration copying runs only while the status is at or below
						// MIGRATION_STATUS_AFTER_COPY; setting it to INIT first means a failed
						// copy is saved as INIT, and only a successful copy is saved as
						// AFTER_COPY.
						if (migrationStatus <= DataUpgrade4_4To4_5.MIGRATION_STATUS_AFTER_COPY) {
							migrationStatus = DataUpgrade4_4To4_5.MIGRATION_STATUS_INIT;
							// copy needed files from 4.4 to 4.5
							String configurationPath = dir.getAbsolutePath();
							DataUpgrade4_4To4_5 dataUpgrade = new DataUpgrade4_4To4_5();
							dataUpgrade.setMigrationPath(migrationPath);
							dataUpgrade.setConfigurationPath(configurationPath);
							dataUpgrade.setJobStatus(jobStatus);
							boolean copyResult = dataUpgrade.copyFilesToMigrate();
							if (copyResult) {
								migrationStatus = DataUpgrade4_4To4_5.MIGRATION_STATUS_AFTER_COPY;
							} else {
								log.error("Failed to copy migration files from " + migrationPath + " to " + configurationPath);
							}
						}
					} else {
						log.error("Cannot migrate ZalmeRio Center 4.4 from path " + migrationDir.getAbsolutePath());
					}
				}
				// Saves the target path with the migration settings even if every include failed
				// to copy.
				Configuration.getInstance().saveZalmeRioInitProp(dir.getAbsolutePath(), migrationPath, migrationMigrateData, migrationStatus);
			}
		} catch (Throwable e) {
			log.error("Failed to save an external configuration directory current - " + source + ", target - " + target, e);
		}
		return result;
	}

	/**
	 * Saves the init properties with a null home path, keeping the current migration settings and
	 * agent mode, so the external directory is no longer used.
	 */
	public void disableExternalConf() {
		try {
			Configuration.getInstance().saveZalmeRioInitProp(null, Configuration.MIGRATION_PATH, Configuration.MIGRATION_MIGRATE_DATA, Configuration.MIGRATION_STATUS, Configuration.getInstance().getAgentMode());
		} catch (Exception e) {
			log.error("Unable to remove home path from zalmerioInit.prop", e);
		}
	}

	// ========================================================
	// limited licensing
	// ========================================================

	// ---- license files validation ----
	private void validateLimitedLicenseFiles() {
		// Applies only to limited licenses. In a cluster, ZalmeRioLicenseIntervals is loaded while
		// holding the validation.lck file lock; otherwise it is loaded with no lock.
		ZalmerioLicenseManager licenseManager = ZalmerioLicenseManager.getInstance();
		if (licenseManager.isLimitedLicense()) {
			String lockFile = Configuration.ZALMERIO_ROOT_PATH + "license/validation.lck";
			ZalmerioFileLock zalmerioFileLock = null;
			if (Configuration.getInstance().isCluster()) {
				try {
					zalmerioFileLock = new ZalmerioFileLock(lockFile);
					// wait 10 seconds for lock file in cluster
					long start = System.currentTimeMillis();
					// Retries every 500 ms; once more than 10000 ms have passed since start it
					// logs an error and leaves the loop, and loading goes ahead anyway.
					while (!zalmerioFileLock.createFileLock()) {
						if (System.currentTimeMillis() - start > 10000) {
							log.error("Failed to save lock file for limited license validation file " + lockFile);
							break;
						}
						Thread.sleep(500);
						zalmerioFileLock.releaseFileLock();
					}
				} catch (Exception e) {
					log.error("Failed to save lock file for limited license validation file " + lockFile, e);
				}
			}
			try {
				// Runs whether or not the lock was obtained; the finally block releases and
				// deletes the lock file even if loading throws.
				ZalmeRioLicenseIntervals.getInstance();
			} finally {
				if (zalmerioFileLock != null) {
					zalmerioFileLock.releaseFileLock();
					File f = new File(lockFile);
					try {
						FileUtil.deleteFile(f);
					} catch (IOException e) {
					}
					// A delete IOException is ignored; the lock file remaining on disk is what
					// gets logged.
					if (f.exists()) {
						log.error("Failed to delete lock file for limited license validation file " + lockFile);
					}
				}
			}
		}
	}

	// ---- update ----
	public void updateLicenseLimitations() throws Exception {
		// Runs the limitation checks without the license-save handling.
		updateLicenseLimitations(false);
	}

	/**
	 * Does nothing for limited-license checks unless the license is limited; otherwise all
	 * limitation state is cleared. For a valid limited license it runs, in order, the timestamps
	 * check, the data volume slot handling, the server key check, the grace info update and an
	 * optional file save, then audits any active grace period.
	 */
	public void updateLicenseLimitations(boolean isSaveLicense) throws Exception {
		ZalmerioLicenseManager licenseManager = ZalmerioLicenseManager.getInstance();
		if (licenseManager.isLimitedLicense()) {
			// ignore invalid values if license was saved
			if (isSaveLicense) {
				// A just-saved license starts with both flags reset, so the isLicenseValid() check
				// below is not blocked by results from the previous license.
				isTimestampsValid = true;
				isServerKeyValid = true;
			}
			boolean isCluster = Configuration.getInstance().isCluster();
			boolean isMaster = Configuration.getInstance().isMaster();
			// check if license is valid
			if (isLicenseValid()) {
				boolean isTimestampsAllowGrace = false;
				// On the first call the held info is the saved copy from the license files, or a
				// fresh snapshot when none is saved, and is not compared with anything. On later
				// calls it is validated: a cluster master recomputes it, and other cluster nodes
				// take the copy saved by the master, computing their own only when none is saved.
				synchronized (timestampsInfoLock) {
					// current & previous values
					if (timestampsInfo == null) {
						// reload last values if exist
						ZalmeRioLicenseTimestampsInfo savedTimestampsInfo = licenseManager.getSavedTimestampsInfo();
						if (savedTimestampsInfo != null) {
							timestampsInfo = savedTimestampsInfo;
						} else {
							timestampsInfo = getCurrentTimestampsInfo();
						}
					} else { // validate
						if (isCluster) {
							if (isMaster) {
								updateTimestampsInfo(isSaveLicense);
							} else {
								// if any other processor - check if there is
								// saved value (that was saved by master) and
								// use it
								ZalmeRioLicenseTimestampsInfo savedTimestampsInfo = licenseManager.getSavedTimestampsInfo();
								if (savedTimestampsInfo != null) {
									timestampsInfo = savedTimestampsInfo;
								} else {
									// calculate current values (if there is no
									// saved value)
									updateTimestampsInfo(isSaveLicense);
								}
							}
						} else {
							// regular update (non cluster configuration)
							updateTimestampsInfo(isSaveLicense);
						}
					}
					// A null info counts as valid; grace is noted only for an invalid info that
					// allows it.
					if (timestampsInfo != null && !timestampsInfo.isValid()) {
						isTimestampsValid = false;
						if (timestampsInfo.isAllowGrace()) {
							isTimestampsAllowGrace = true;
						}
					} else {
						isTimestampsValid = true;
					}
				}

				// -----------------------
				boolean needToSaveFile = false;
				synchronized (dataLimitationInfoLock) {
					// The data volume is tracked only when both an allowed volume and a time frame
					// are set; otherwise all slot state and volume limits are cleared.
					if (dataVolumeAllowed > -1 && dataVolumeTimeFrame != null) {
						// validate current data slot
						if (dataLimitationInfo == null || isSaveLicense) {
							// reset data limitation info
							needToSaveFile = reloadSavedDataLimitationInfo(isSaveLicense);
							// First pass or license save: the saved slot is reloaded first because
							// resetDataLimitationInfo copies its slot times from
							// savedDataLimitationInfo. The history is loaded from file only once,
							// and on a license save the current slot is pushed into it.
							resetDataLimitationInfo(isSaveLicense);
							if (previousDataLimitationInfos == null) {
								previousDataLimitationInfos = licenseManager.getSavedPreviousDataLimitationInfos(false);
							}
							if (isSaveLicense) {
								addPreviousDataLimitationInfo();
							}
						} else {
							// in cluster or when the saved slot is outdated -
							// reload the saved data slot
							if (isCluster || (!savedDataLimitationInfo.isCurrentDataSlot())) {

								// In a cluster the saved slot is reloaded on every pass; on a
								// single node only when the saved slot is no longer current.
								AuditManager.getInstance().write(10, SystemUserConext.getSystemUserContext(), "CONFIGURATION", "data volume", "CONFIGURATION", "data slot will be reset, data volume limitation is " + licenseManager.getDataVolume() + " in " + licenseManager.getDataTimeFrame() + ", current slot status is: " + dataLimitationInfo + ", saved slot status is: " + savedDataLimitationInfo);

								// The outdated slot goes to history before
								// reloadSavedDataLimitationInfo replaces savedDataLimitationInfo
								// with the new slot.
								if (!savedDataLimitationInfo.isCurrentDataSlot()) {
									addPreviousDataLimitationInfo();
								}
								needToSaveFile = reloadSavedDataLimitationInfo(isSaveLicense);
								// The in-memory counts are reset only when their slot has ended;
								// within the same slot they are kept so bytes not yet saved are
								// not lost.
								if (!dataLimitationInfo.isCurrentDataSlot()) {
									resetDataLimitationInfo(isSaveLicense);
								}
							}
							// Runs after any reload so the exceeded check uses the current slot's
							// totals.
							handleDataExceededIfNeeded();
						}
					} else {
						dataLimitationInfo = null;
						savedDataLimitationInfo = null;
						previousDataLimitationInfos = null;
						dataVolumeAllowed = -1;
						dataVolumeTimeFrame = null;
						dataIgnoreTimes = -1;
					}
				}

				// ---------------------
				// save server key
				if (isCluster) {
					// In a cluster the server key file is saved before this node's server key info
					// is loaded or checked.
					ZalmeRioServerKeyManager.getInstance().saveServerKeyFile();
				}
				boolean isServerKeyAllowGrace = false;
				synchronized (serverKeyInfoLock) {
					// With no server key in the license the check is skipped and treated as valid.
					if (serverKey != null) {
						// The saved server key info is looked up for this machine's uid, so each
						// node keeps its own.
						String machineNameUid = Configuration.getMachineNameUid();
						// previous value
						if (serverKeyInfo == null) {
							// reload last values if exist
							ZalmeRioLicenseServerKeyInfo savedServerKeyInfo = licenseManager.getSavedServerKeyInfo(machineNameUid);
							if (savedServerKeyInfo != null) {
								serverKeyInfo = savedServerKeyInfo;
							} else {
								serverKeyInfo = ZalmeRioServerKeyManager.getInstance().getServerKeyInfo(serverKey);
							}
						} else { // validate
							updateServerKeyInfo();
						}
						if (serverKeyInfo != null && !serverKeyInfo.isValid()) {
							isServerKeyValid = false;
							if (serverKeyInfo.isAllowGrace()) {
								isServerKeyAllowGrace = true;
							}
						} else {
							isServerKeyValid = true;
						}
					} else {
						serverKeyInfo = null;
						isServerKeyValid = true;
					}
				}

				// --------------------------------------------
				// grace info
				synchronized (graceInfoLock) {
					// Grace info is filled from the latest timestamps or server key info and reset
					// when grace does not apply; addMessage appends, so messages build up across
					// passes until reset.
					if (isTimestampsAllowGrace) {
						timestampsGraceInfo.setAllowGrace(true);
						timestampsGraceInfo.setGraceStartTime(timestampsInfo.getInvalidTimestampsTimestamp());
						timestampsGraceInfo.setGracePeriod(timestampsInfo.getGracePeriod());
						timestampsGraceInfo.setGracePeriodEndTime(timestampsInfo.getGracePeriodEndTime());
						timestampsGraceInfo.addMessage(timestampsInfo.getMessage());
					} else {
						timestampsGraceInfo.reset();
					}
					if (isServerKeyAllowGrace) {
						serverKeyGraceInfo.setAllowGrace(true);
						serverKeyGraceInfo.setGraceStartTime(serverKeyInfo.getTimestamp());
						serverKeyGraceInfo.setGracePeriod(serverKeyInfo.getGracePeriod());
						serverKeyGraceInfo.setGracePeriodEndTime(serverKeyInfo.getGracePeriodEndTime());
						serverKeyGraceInfo.addMessage(serverKeyInfo.getMessage());
					} else {
						serverKeyGraceInfo.reset();
					}
				}

				// save license files if needed
				if (!isInit && (isSaveLicense || isMaster || isCurrentDataSlotIndexIncreased() || needToSaveFile)) {
					synchronized (dataLimitationInfoLock) {
						ZalmerioLicenseManager.getInstance().saveLimitedLicenseFiles();
					}
				}

			} else {
				// license is not valid
				log.error("Failed to update license limitations because license is not valid, " + "isLicenseValid=" + isLicenseValid + ", " + "isTimestampsValid=" + isTimestampsValid + ", " + "isServerKeyValid=" + isServerKeyValid + ", " + "isGracePeriod=" + isGracePeriod());
			}
		} else {
			// clear DataLimitationInfo if necessary
			clearLicenseLimitations(isSaveLicense);
		}

		// log grace period info to audit
		if (isGracePeriod()) {
			// Messages are joined with "|", e.g. ["a", "b"] becomes "a|b"; one audit entry per
			// grace source is written on every call while that grace is active.
			String message = "";
			if (timestampsGraceInfo.isAllowGrace() && !timestampsGraceInfo.getMessages().isEmpty()) {
				for (int i = 0; i < timestampsGraceInfo.getMessages().size(); i++) {
					if (i > 0) {
						message += "|";
					}
					message += timestampsGraceInfo.getMessages().get(i);
				}
				AuditManager.getInstance().write(10, SystemUserConext.getSystemUserContext(), "CONFIGURATION", "grace period", "CONFIGURATION", "ZalmeRio is in grace period until " + new Date(timestampsGraceInfo.getGracePeriodEndTime()) + ", message is " + message);
			}
			message = "";
			if (serverKeyGraceInfo.isAllowGrace() && !serverKeyGraceInfo.getMessages().isEmpty()) {
				for (int i = 0; i < serverKeyGraceInfo.getMessages().size(); i++) {
					if (i > 0) {
						message += "|";
					}
					message += serverKeyGraceInfo.getMessages().get(i);
				}
				AuditManager.getInstance().write(10, SystemUserConext.getSystemUserContext(), "CONFIGURATION", "grace period", "CONFIGURATION", "ZalmeRio is in grace period until " + new Date(serverKeyGraceInfo.getGracePeriodEndTime()) + ", message is " + message);
			}
		}

	}

	/**
	 * Resets every limited-license field to its unlimited or empty value, and grace infos become
	 * new objects, so isGracePeriod() is false afterwards; the license files are deleted only on a
	 * license save or on the master, and a failure is logged.
	 */
	protected void clearLicenseLimitations(boolean isSaveLicense) {
		isTimestampsValid = true;
		isServerKeyValid = true;
		dataVolumeAllowed = -1;
		dataVolumeTimeFrame = null;
		dataIgnoreTimes = -1;
		serverKey = null;
		timestampsInfo = null;
		dataLimitationInfo = null;
		savedDataLimitationInfo = null;
		previousDataLimitationInfos = null;
		serverKeyInfo = null;
		timestampsGraceInfo = new ZalmeRioLicenseGraceInfo();
		serverKeyGraceInfo = new ZalmeRioLicenseGraceInfo();
		if (isSaveLicense || Configuration.getInstance().isMaster()) {
			try {
				ZalmerioLicenseManager.getInstance().deleteLimitedLicenseFiles();
			} catch (Exception e) {
				log.error("Failed to delete limited license files", e);
			}
		}
	}

	// --- timestamps ---
	public ZalmeRioLicenseTimestampsInfo getCurrentTimestampsInfo() {
		// Builds a snapshot marked valid: the saved keep-alive time (or now when none is saved,
		// i.e. -1) plus the last-modified times of the threads dump and memory log, each recorded
		// only if its file exists.
		ZalmeRioLicenseTimestampsInfo timestampsInfo = new ZalmeRioLicenseTimestampsInfo();
		// current value is valid by default
		timestampsInfo.setValid(true);
		boolean isCluster = Configuration.getInstance().isCluster();
		// keep alive
		long savedKeepAliveTimestamp = ZalmerioLicenseManager.getInstance().getSavedKeepAliveTimestamp();
		if (savedKeepAliveTimestamp == -1) {
			savedKeepAliveTimestamp = System.currentTimeMillis();
		}
		timestampsInfo.setKeepAliveTimestamp(savedKeepAliveTimestamp);
		// log/dump file
		String threadsDumpPath = null;
		if (isCluster) {
			threadsDumpPath = ZalmeRioSystemActivityDumper.getDumpFilePath("threadsDump", Configuration.getMachineNameUid());
		} else {
			threadsDumpPath = ZalmeRioSystemActivityDumper.getDumpFilePath("threadsDump");
		}
		if (threadsDumpPath != null) {
			File threadsDump = new File(threadsDumpPath);
			if (threadsDump.exists()) {
				timestampsInfo.setDumpFileTimestamp(threadsDump.lastModified());
			}
		}
		// log/memory log file
		String memoryLogPath = null;
		if (isCluster) {
			// Cluster nodes keep per-machine log folders, so the path includes the machine uid.
			memoryLogPath = Configuration.ZALMERIO_ROOT_PATH + "log/" + Configuration.getMachineNameUid() + "/zalmerioMemory.log";
		} else {
			memoryLogPath = Configuration.ZALMERIO_ROOT_PATH + "log/zalmerioMemory.log";
		}
		if (memoryLogPath != null) {
			File memoryLog = new File(memoryLogPath);
			if (memoryLog.exists()) {
				timestampsInfo.setMemoryLogTimestamp(memoryLog.lastModified());
			}
		}
		return timestampsInfo;
	}

	private void updateTimestampsInfo(boolean isSaveLicense) {
		// Compares a fresh snapshot with the held info, but only on a license save or while the
		// held info is valid. A change in validity adopts the snapshot and produces a message.
		// Invalid without grace on both sides marks the license invalid, both valid just adopts
		// the snapshot, and invalid with grace keeps the held info unchanged.
		ZalmeRioLicenseTimestampsInfo currentInfo = getCurrentTimestampsInfo();
		if (isSaveLicense || (timestampsInfo != null && currentInfo != null && timestampsInfo.isValid())) {
			String message = null;
			if (timestampsInfo.isValid() != currentInfo.isValid()) {
				timestampsInfo = currentInfo;
				if (timestampsInfo.isValid()) {
					message = "ZalmeRio Center timestamps are valid";
				} else {
					message = timestampsInfo.getMessage();
				}
			} else {
				if (!timestampsInfo.isValid() && !timestampsInfo.isAllowGrace()) {
					message = timestampsInfo.getMessage();
					// no grace period - license is set as not valid
					isLicenseValid = false;
				} else {
					// both valid - just update values
					if (timestampsInfo.isValid() && currentInfo.isValid()) {
						timestampsInfo = currentInfo;
					}
				}
			}
			if (message != null) {

				String key = "configurationTimestamps";
				String policyId = "management_policy";
				// An invalid result sends a negative alert and a valid one a positive alert, each
				// only when SystemAlertsManager allows it for this key; the audit entry is written
				// whenever there is a message.
				if (!timestampsInfo.isValid() && SystemAlertsManager.getInstance().shouldSendAlert(3, key, policyId)) {
					SystemAlert alert = new SystemAlert(3, key, policyId, "ConfigurationTimestampsTemplate", 2, "CONFIGURATION", message);
					HashMap<String, Object> extraData = new HashMap<String, Object>();
					extraData.put("TIMESTAMPS_MSG", message);
					alert.setExtraData(extraData);

					SystemAlertsManager.getInstance().addAlert(alert);
				} else {
					if (timestampsInfo.isValid() && SystemAlertsManager.getInstance().shouldSendPositiveAlert(3, key)) {
						SystemAlert alert = new SystemAlert(3, key, policyId, "ConfigurationTimestampsPositiveTemplate", 2, "CONFIGURATION", message);
						alert.setPositive(true);
						HashMap<String, Object> extraData = new HashMap<String, Object>();
						extraData.put("TIMESTAMPS_MSG", message);
						alert.setExtraData(extraData);
						SystemAlertsManager.getInstance().addAlert(alert);
					}
				}

				AuditManager.getInstance().write(10, SystemUserConext.getSystemUserContext(), "CONFIGURATION", "timestamps", "CONFIGURATION", message);
			}
		}
	}

	// --- server key ---
	private void updateServerKeyInfo() {
		// Same comparison as for timestamps, except that equal validity keeps the held info object
		// instead of adopting the new one; nothing is compared when either info is null.
		ZalmeRioLicenseServerKeyInfo currentInfo = ZalmeRioServerKeyManager.getInstance().getServerKeyInfo(serverKey);
		if (serverKeyInfo != null && currentInfo != null) {
			String message = null;
			if (serverKeyInfo.isValid() != currentInfo.isValid()) {
				serverKeyInfo = currentInfo;
				if (serverKeyInfo.isValid()) {
					message = "ZalmeRio Center server key is valid";
				} else {
					message = serverKeyInfo.getMessage();
				}
			} else {
				if (!serverKeyInfo.isValid() && !serverKeyInfo.isAllowGrace()) {
					message = serverKeyInfo.getMessage();
					// no grace period - license is set as not valid
					isLicenseValid = false;
				}
			}
			if (message != null) {

				String key = "serverKey_" + Configuration.getMachineNameUid();
				String policyId = "management_policy";
				if (!serverKeyInfo.isValid() && SystemAlertsManager.getInstance().shouldSendAlert(3, key, policyId)) {
					SystemAlert alert = new SystemAlert(3, key, policyId, "ServerKeyInvalidTemplate", 2, "CONFIGURATION", message);
					HashMap<String, Object> extraData = new HashMap<String, Object>();
					extraData.put("SERVER_KEY_MSG", message);
					alert.setExtraData(extraData);

					SystemAlertsManager.getInstance().addAlert(alert);
				} else {
					if (serverKeyInfo.isValid() && SystemAlertsManager.getInstance().shouldSendPositiveAlert(3, key)) {
						SystemAlert alert = new SystemAlert(3, key, policyId, "ServerKeyInvalidPositiveTemplate", 2, "CONFIGURATION", message);
						alert.setPositive(true);
						HashMap<String, Object> extraData = new HashMap<String, Object>();
						extraData.put("SERVER_KEY_MSG", message);
						alert.setExtraData(extraData);
						SystemAlertsManager.getInstance().addAlert(alert);
					}
				}

				AuditManager.getInstance().write(10, SystemUserConext.getSystemUserContext(), "CONFIGURATION", "server key", "CONFIGURATION", message);
			}
		}
		// In a cluster the server key file is saved after every update, compared or not.
		if (Configuration.getInstance().isCluster()) {
			ZalmeRioServerKeyManager.getInstance().saveServerKeyFile();
		}
	}

	// --- dataLimitationInfo ---
	public void resetDataLimitationInfo() {
		// Resets the in-memory slot without the license-save handling.
		resetDataLimitationInfo(false);
	}

	/**
	 * Acts only when a saved slot exists: the in-memory info is created if needed, takes the saved
	 * slot's start, end and exceeded flag, and has its size and violations zeroed, so later sums
	 * count only what is added after the reset. isSaveLicense is not used here.
	 */
	public void resetDataLimitationInfo(boolean isSaveLicense) {
		synchronized (dataLimitationInfoLock) {
			if (savedDataLimitationInfo != null) {
				if (dataLimitationInfo == null) {
					dataLimitationInfo = new ZalmeRioLicenseDataLimitationInfo();
				}
				dataLimitationInfo.setCurrentDataSlotStartTime(savedDataLimitationInfo.getCurrentDataSlotStartTime());
				dataLimitationInfo.setCurrentDataSlotEndTime(savedDataLimitationInfo.getCurrentDataSlotEndTime());
				dataLimitationInfo.resetCurrentDataSlotIndexSize();
				dataLimitationInfo.setCurrentDataSlotExceeded(savedDataLimitationInfo.isCurrentDataSlotExceeded());
				dataLimitationInfo.resetSlotViolations();
			}
		}
	}

	public boolean reloadSavedDataLimitationInfo(boolean isSaveLicense) {
		// Reads the saved file with locking, the default.
		return reloadSavedDataLimitationInfo(isSaveLicense, true);
	}
	
	/**
	 * Returns true when the saved slot was replaced with a new current slot, so the caller should
	 * save the license files. Returns false when the saved slot already matches the current time
	 * frame, or when the time frame cannot be computed.
	 */
	public boolean reloadSavedDataLimitationInfo(boolean isSaveLicense,boolean needToLock) {
		// -----------------------------------------
		// reload saved data slot
		// update current time frame
		long[] timeFrame = DateUtil.getTimeFrame(System.currentTimeMillis(), this.dataVolumeTimeFrame);

		long slotStartTime = -1;
		long slotEndTime = -1;
		// DateUtil must return exactly [start, end]; anything else logs an error and leaves the
		// state untouched.
		if (timeFrame != null && timeFrame.length == 2) {
			slotStartTime = timeFrame[0];
			slotEndTime = timeFrame[1];

			ZalmeRioLicenseDataLimitationInfo savedFileDataLimitationInfo = ZalmerioLicenseManager.getInstance().getSavedDataLimitationInfo(needToLock);
			boolean updateFromFile = false;
			// Data from the file always replaces the held saved slot with a copy; with no file
			// data, an empty info is created only if nothing was held, otherwise the held one is
			// kept.
			if (this.savedDataLimitationInfo == null) {
				if (savedFileDataLimitationInfo == null) {
					this.savedDataLimitationInfo = new ZalmeRioLicenseDataLimitationInfo();
				} else {
					updateFromFile = true;
					this.savedDataLimitationInfo = new ZalmeRioLicenseDataLimitationInfo(savedFileDataLimitationInfo);
				}
			} else {
				if (savedFileDataLimitationInfo != null) {
					updateFromFile = true;
					this.savedDataLimitationInfo = new ZalmeRioLicenseDataLimitationInfo(savedFileDataLimitationInfo);
				}
			}
			boolean sameStartTime = false;
			if (savedFileDataLimitationInfo == null && this.savedDataLimitationInfo != null) {
				// With no file data, sameStartTime compares the held slot's start with the start
				// computed for now, and the result is audited.
				sameStartTime = (slotStartTime == this.savedDataLimitationInfo.getCurrentDataSlotStartTime());

				AuditManager.getInstance().write(10, SystemUserConext.getSystemUserContext(), "CONFIGURATION", "data volume", "CONFIGURATION", "saved data volume limitation is: " + savedDataLimitationInfo + ", but the saved file is null, sameStartTime=" + sameStartTime);
			} else {
				if (savedFileDataLimitationInfo != null) {
					sameStartTime = (slotStartTime == this.savedDataLimitationInfo.getCurrentDataSlotStartTime());
					if (updateFromFile && this.savedDataLimitationInfo.isCurrentDataSlot() && sameStartTime) {
						AuditManager.getInstance().write(10, SystemUserConext.getSystemUserContext(), "CONFIGURATION", "data volume", "CONFIGURATION", "saved data volume limitation was updated from file: " + savedDataLimitationInfo);
					}
				}
			}
			// A license save clears the saved slot's violations and exceeded flag before the slot
			// comparison.
			if (isSaveLicense) {
				AuditManager.getInstance().write(10, SystemUserConext.getSystemUserContext(), "CONFIGURATION", "data volume", "CONFIGURATION", "saved data slot violations will be reset because license was saved");
				this.savedDataLimitationInfo.resetSlotViolations();
				this.savedDataLimitationInfo.setCurrentDataSlotExceeded(false);
			}
			// Same, still-current slot: it is kept, and a stale exceeded flag is cleared. Example:
			// allowed 100, saved size 80, exceeded true gives exceeded false.
			if (this.savedDataLimitationInfo.isCurrentDataSlot() && sameStartTime) {
				if (this.savedDataLimitationInfo.isCurrentDataSlotExceeded() && this.savedDataLimitationInfo.getCurrentDataSlotIndexSize() < this.dataVolumeAllowed) {
					AuditManager.getInstance().write(10, SystemUserConext.getSystemUserContext(), "CONFIGURATION", "data volume", "CONFIGURATION", "saved data slot was exceeded, but its index size (" + savedDataLimitationInfo.getCurrentDataSlotIndexSize() + ") is smaller than the allowed volume (" + this.dataVolumeAllowed + "), so it will be reset");
					this.savedDataLimitationInfo.setCurrentDataSlotExceeded(false);
				}
				return false;
			}
			// A new slot takes the computed bounds with a zero size and no exceeded flag; its slot
			// violation count is not cleared here.
			this.savedDataLimitationInfo.setCurrentDataSlotStartTime(slotStartTime);
			this.savedDataLimitationInfo.setCurrentDataSlotEndTime(slotEndTime);
			this.savedDataLimitationInfo.resetCurrentDataSlotIndexSize();
			this.savedDataLimitationInfo.setCurrentDataSlotExceeded(false);

			return true;
		} else {
			log.error("Failed to update current time frame for dataVolumeTimeFrame " + dataVolumeTimeFrame);
		}
		return false;
	}

	public ZalmeRioLicenseTimestampsInfo getTimestampsInfo() {
		return timestampsInfo;
	}

	/**
	 * Null when the timestamps are valid or were never loaded.
	 */
	public String getInvalidTimestampsMessage() {
		if (timestampsInfo != null && !timestampsInfo.isValid()) {
			return timestampsInfo.getMessage();
		}
		return null;
	}

	public ZalmeRioLicenseDataLimitationInfo getDataLimitationInfo() {
		return dataLimitationInfo;
	}

	public ZalmeRioLicenseDataLimitationInfo getSavedDataLimitationInfo() {
		return savedDataLimitationInfo;
	}

	public List getPreviousDataLimitationInfos() {
		return previousDataLimitationInfos;
	}

	/**
	 * Callers reading the in-memory and saved infos together can synchronize on this same monitor
	 * as the methods here.
	 */
	public Object getDataLimitationInfoLock() {
		return dataLimitationInfoLock;
	}

	/**
	 * Both slot-time getters return -1 unless both infos exist; the times come from the in-memory
	 * info.
	 */
	public long getCurrentDataSlotStartTime() {
		if (dataLimitationInfo != null && savedDataLimitationInfo != null) {
			return dataLimitationInfo.getCurrentDataSlotStartTime();
		}
		return -1;
	}

	public long getCurrentDataSlotEndTime() {
		if (dataLimitationInfo != null && savedDataLimitationInfo != null) {
			return dataLimitationInfo.getCurrentDataSlotEndTime();
		}
		return -1;
	}

	/**
	 * Total for the slot: in-memory plus saved bytes, e.g. 30 + 70 = 100; -1 unless both infos
	 * exist.
	 */
	public long getCurrentDataSlotIndexSize() {
		if (dataLimitationInfo != null && savedDataLimitationInfo != null) {
			return dataLimitationInfo.getCurrentDataSlotIndexSize() + savedDataLimitationInfo.getCurrentDataSlotIndexSize();
		}
		return -1;
	}

	/**
	 * Joins the map entries with ", "; the average uses integer division, e.g. 3 previous slots
	 * totalling 300 gives 100 before formatting.
	 */
	public String getDataSlotInfoAsString() {
		String result = "";
		HashMap dataSlotInfo = getDataSlotInfo();
		if (dataSlotInfo != null && dataSlotInfo.size() > 0) {
			String currentDataSlotString = (String) dataSlotInfo.get("currentDataSlotString");
			if (currentDataSlotString != null) {
				result += "Current Slot: " + currentDataSlotString;
			}
			String previousDataSlotString = (String) dataSlotInfo.get("previousDataSlotString");
			if (previousDataSlotString != null) {
				if (result.length() > 0) {
					result += ", ";
				}
				result += "Previous Slot: " + previousDataSlotString;
			}
			Integer numberOfPreviousSlots = (Integer) dataSlotInfo.get("numberOfPreviousSlots");
			Long previousTotalIndexSize = (Long) dataSlotInfo.get("previousTotalIndexSize");
			if (numberOfPreviousSlots != null && numberOfPreviousSlots.intValue() > 0 && previousTotalIndexSize != null) {
				if (result.length() > 0) {
					result += ", ";
				}
				result += "Average per slot (based on " + numberOfPreviousSlots + " " + (numberOfPreviousSlots.intValue() == 1 ? "slot" : "slots") + "): " + ZalmerioUtil.formatSize(previousTotalIndexSize.longValue() / numberOfPreviousSlots.intValue());
			}
		}
		return result;
	}

	/**
	 * Returns an empty map when there is no in-memory info, or when the saved slot starts at a
	 * different time than the in-memory one. Otherwise it has the current slot, the newest
	 * previous slot, and the count and total size of all previous slots.
	 */
	public HashMap getDataSlotInfo() {
		HashMap result = new HashMap();
		if (dataLimitationInfo != null) {
			ZalmeRioLicenseDataLimitationInfo tmp = null;
			// check whether the current is included in the saved
			if (savedDataLimitationInfo == null) {
				tmp = new ZalmeRioLicenseDataLimitationInfo(dataLimitationInfo);
			} else {
				tmp = new ZalmeRioLicenseDataLimitationInfo(savedDataLimitationInfo);
			}
			// Same slot start: the in-memory bytes are added to the copy, and if only the
			// in-memory info is exceeded, one violation is added for display. The stored infos are
			// not changed.
			if (tmp.getCurrentDataSlotStartTime() == dataLimitationInfo.getCurrentDataSlotStartTime()) {
				// increment index size by the not saved info
				tmp.increaseCurrentDataSlotIndexSize(dataLimitationInfo.getCurrentDataSlotIndexSize());
				// value of current data volume exceeded
				if (!tmp.isCurrentDataSlotExceeded() && dataLimitationInfo.isCurrentDataSlotExceeded()) {
					// the current data slot was exceeded already, add slot
					// violation
					tmp.setCurrentDataSlotExceeded(true);
					tmp.incrementSlotViolations(1L);
				}
			} else {
				// the saved data limitation info is for a different slot
				if (savedDataLimitationInfo != null) {
					return result;
				}
			}

			// current slot info
			String currentDataSlotString = getDataSlotAsString(tmp);
			result.put("currentDataSlotString", currentDataSlotString);

			// previous slots
			if (previousDataLimitationInfos != null && previousDataLimitationInfos.size() > 0) {
				String previousDataSlotString = getDataSlotAsString((ZalmeRioLicenseDataLimitationInfo) previousDataLimitationInfos.get(0));
				result.put("previousDataSlotString", previousDataSlotString);

				result.put("numberOfPreviousSlots", new Integer(previousDataLimitationInfos.size()));

				long previousTotalIndexSize = 0;
				for (int i = 0; i < previousDataLimitationInfos.size(); i++) {
					previousTotalIndexSize += ((ZalmeRioLicenseDataLimitationInfo) previousDataLimitationInfos.get(i)).getCurrentDataSlotIndexSize();
				}
				result.put("previousTotalIndexSize", new Long(previousTotalIndexSize));
			}
		}
		return result;
	}

	/**
	 * The size and the two slot times are formatted; violations read "1 exception" only for
	 * exactly one and "N exceptions" otherwise, including "0 exceptions".
	 */
	private String getDataSlotAsString(ZalmeRioLicenseDataLimitationInfo dataLimitationInfo) {
		String dataSlotString = "Processed " + ZalmerioUtil.formatSize(dataLimitationInfo.getCurrentDataSlotIndexSize()) + " between " + DateUtil.transformDateToString(new Date(dataLimitationInfo.getCurrentDataSlotStartTime())) + " and " + DateUtil.transformDateToString(new Date(dataLimitationInfo.getCurrentDataSlotEndTime()));

		long slotViolations = dataLimitationInfo.getSlotViolations();
		if (slotViolations == 1) {
			dataSlotString += " (1 exception)";
		} else {
			dataSlotString += " (" + slotViolations + " exceptions)";
		}
		return dataSlotString;
	}

	/**
	 * Under dataLimitationInfoLock. Skips the update when no in-memory info exists or addition is
	 * not positive, but still returns the current limit state. An in-memory info is created only
	 * when a saved one exists, so savedDataLimitationInfo is non-null here.
	 */
	public boolean increaseCurrentDataSlotIndexSize(long addition) {
		synchronized (dataLimitationInfoLock) {
			if (dataLimitationInfo != null) {
				if (addition > 0) {
					if (log.isDebugEnabled()) {
						log.debug("increase index size of slot by " + addition + ", " + dataLimitationInfo);
					}
					boolean needToSaveFile = false;
					// check if the saved slot is the current slot and update
					// current if needed
					if (!savedDataLimitationInfo.isCurrentDataSlot()) {
						AuditManager.getInstance().write(10, SystemUserConext.getSystemUserContext(), "CONFIGURATION", "data volume", "CONFIGURATION", "data slot will be reset, data volume limitation is " + ZalmerioLicenseManager.getInstance().getDataVolume() + " in " + ZalmerioLicenseManager.getInstance().getDataTimeFrame() + ", current slot status is: " + dataLimitationInfo + ", saved slot status is: " + savedDataLimitationInfo);

						// previous data
						addPreviousDataLimitationInfo();
						// Rolls over to a new slot before counting: the old slot goes to history,
						// the saved slot is reloaded, and the in-memory counts are reset if their
						// slot ended.
						needToSaveFile = reloadSavedDataLimitationInfo(false);
						if (!dataLimitationInfo.isCurrentDataSlot()) {
							resetDataLimitationInfo();
						}
						if (log.isDebugEnabled()) {
							log.debug("limitation info after reset is " + dataLimitationInfo);
						}
					}
					// Added after any rollover, so these bytes count toward the new slot.
					dataLimitationInfo.increaseCurrentDataSlotIndexSize(addition);

					handleDataExceededIfNeeded();

					if (needToSaveFile) {
						try {
							ZalmerioLicenseManager.getInstance().saveLimitedLicenseFiles();
						} catch (Exception e) {
							log.error("Failed to save limited license files", e);
						}
					}
				}
			}
			// True unless the total is over the limit with more violations than dataIgnoreTimes
			// allows.
			return (!isDataVolumeExceeded(true));
		}
	}

	/**
	 * Requires a non-null dataLimitationInfo. The history entry is a copy of the saved slot (or of
	 * the in-memory one when none is saved) with the in-memory bytes merged in when both share a
	 * start time.
	 */
	public void addPreviousDataLimitationInfo() {
		ZalmeRioLicenseDataLimitationInfo tmp = null;
		// check whether the current is included in the saved
		if (savedDataLimitationInfo == null) {
			tmp = new ZalmeRioLicenseDataLimitationInfo(dataLimitationInfo);
		} else {
			tmp = new ZalmeRioLicenseDataLimitationInfo(savedDataLimitationInfo);
		}
		if (tmp.getCurrentDataSlotStartTime() == dataLimitationInfo.getCurrentDataSlotStartTime()) {
			// increment index size by the not saved info
			tmp.increaseCurrentDataSlotIndexSize(dataLimitationInfo.getCurrentDataSlotIndexSize());
			// value of current data volume exceeded
			if (!tmp.isCurrentDataSlotExceeded() && dataLimitationInfo.isCurrentDataSlotExceeded()) {
				// the current data slot was exceeded already, add slot
				// violation
				tmp.setCurrentDataSlotExceeded(true);
				tmp.incrementSlotViolations(1L);
			}
		} else {
			// the saved data limitation info is for a different slot
			if (savedDataLimitationInfo != null) {
				// A saved slot for a different start time cannot be merged, so the history is left
				// unchanged.
				log.error("Cannot add previous data limitation info, tmp=" + tmp + ", dataLimitationInfo=" + dataLimitationInfo);
				return;
			}
		}

		int limitedLicenseSlotsToKeep = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("limitedLicenseSlotsToKeep", 7);
		// A property value of 0 or less keeps no history at all; the default is 7.
		if (limitedLicenseSlotsToKeep > 0) {
			if (previousDataLimitationInfos == null) {
				previousDataLimitationInfos = new ArrayList();
			}
			// check if the latest data limitation info is the same (in case it was
			// already saved)
			boolean isLatestSlotEquals = false;
			if (previousDataLimitationInfos.size() > 0) {
				long latestSlotStartTime = ((ZalmeRioLicenseDataLimitationInfo) previousDataLimitationInfos.get(0)).getCurrentDataSlotStartTime();
				long latestSlotEndTime = ((ZalmeRioLicenseDataLimitationInfo) previousDataLimitationInfos.get(0)).getCurrentDataSlotEndTime();
				if (latestSlotStartTime == tmp.getCurrentDataSlotStartTime() && latestSlotEndTime == tmp.getCurrentDataSlotEndTime()) {
					isLatestSlotEquals = true;
				}
			}
			// if the latest slot is the same - overwrite it
			if (isLatestSlotEquals) {
				// The same slot already at the head is overwritten, so saving twice does not add a
				// duplicate entry.
				previousDataLimitationInfos.set(0, tmp);
			} else {
				// now add to beginning of list
				while (previousDataLimitationInfos.size() >= limitedLicenseSlotsToKeep) {
					// Trims from the oldest end to leave room, e.g. keep 7 with 7 entries trims to
					// 6 and then inserts, giving 7 again.
					previousDataLimitationInfos.remove(previousDataLimitationInfos.size() - 1);
				}
				AuditManager.getInstance().write(10, SystemUserConext.getSystemUserContext(), "CONFIGURATION", "data volume", "CONFIGURATION", "adding data limitation info " + tmp + " to previous data limitation infos " + previousDataLimitationInfos);

				previousDataLimitationInfos.add(0, tmp);
			}
		}
	}

	private void handleDataExceededIfNeeded() {
		// Uses the raw total with ignored violations not applied, and acts only on the first
		// crossing in this slot because updateCurrentDataSlotExceeded sets the flag.
		if (isDataVolumeExceeded(false) && !dataLimitationInfo.isCurrentDataSlotExceeded()) {
			updateCurrentDataSlotExceeded();
		}
	}

	private void updateCurrentDataSlotExceeded() {
		dataLimitationInfo.setCurrentDataSlotExceeded(true);

		// A violation is counted only if the saved slot was not already exceeded, so a slot
		// reloaded as exceeded is not counted twice.
		if (!savedDataLimitationInfo.isCurrentDataSlotExceeded()) {
			dataLimitationInfo.incrementSlotViolations();
		}

		// alert
		String dataVolumeExceededMessage = getDataVolumeExceededMessage();
		// Fallback text when getDataVolumeExceededMessage returns null.
		if (dataVolumeExceededMessage == null) {
			dataVolumeExceededMessage = "cannot compose data volume exceeded message";
		}

		String key = "dataVolumeExceeds";
		String policyId = "management_policy";
		// Only the master sends the alert, and only when the alerts manager allows it; every node
		// writes the audit entry.
		if (Configuration.getInstance().isMaster() && SystemAlertsManager.getInstance().shouldSendAlert(3, key, policyId)) {
			SystemAlert alert = new SystemAlert(3, key, policyId, "DataVolumeExceededTemplate", 2, "CONFIGURATION", dataVolumeExceededMessage);
			HashMap<String, Object> extraData = new HashMap<String, Object>();
			extraData.put("DATA_VOLUME_MSG", dataVolumeExceededMessage);
			alert.setExtraData(extraData);

			SystemAlertsManager.getInstance().addAlert(alert);
		}

		AuditManager.getInstance().write(10, SystemUserConext.getSystemUserContext(), "CONFIGURATION", "data volume exceeded", "CONFIGURATION", dataVolumeExceededMessage);
	}

	public boolean isDataVolumeLimited() {
		return (dataVolumeAllowed != -1);
	}

	public long getDataVolumeAllowed() {
		return dataVolumeAllowed;
	}

	public String getDataVolumeTimeFrame() {
		return dataVolumeTimeFrame;
	}

	public boolean isDataVolumeExceeded() {
		return isDataVolumeExceeded(true);
	}

	/**
	 * Exceeded only when the total is strictly greater than allowed, so 100 of 100 is not
	 * exceeded. With the flag, the violations must also be greater than dataIgnoreTimes: with
	 * ignore 2, 2 violations give false and 3 give true, and with -1 any count, even 0, gives
	 * true.
	 */
	public boolean isDataVolumeExceeded(boolean onlyIfMoreThanAllowedIgnoredViolations) {
		synchronized (dataLimitationInfoLock) {
			if (dataVolumeAllowed < 0 || dataLimitationInfo == null || savedDataLimitationInfo == null) {
				return false;
			}
			boolean exceeded = getCurrentDataSlotIndexSize() > dataVolumeAllowed;
			if (exceeded && onlyIfMoreThanAllowedIgnoredViolations) {
				// check is the exceed is allowed in the reported temporary
				// slot violations (that are not yet saved into the file)
				exceeded = (getSlotViolations() > this.dataIgnoreTimes);
			}
			return exceeded;
		}
	}

	/**
	 * In-memory plus saved violations; 0 when the volume is unlimited or either info is missing.
	 */
	public long getSlotViolations() {
		synchronized (dataLimitationInfoLock) {
			if (dataVolumeAllowed < 0 || dataLimitationInfo == null || savedDataLimitationInfo == null) {
				return 0;
			}
			return dataLimitationInfo.getSlotViolations() + savedDataLimitationInfo.getSlotViolations();
		}
	}

	/**
	 * -1 when unlimited or not tracked, 0 once the raw total is over the limit, else allowed minus
	 * total, e.g. 100 - 30 = 70.
	 */
	public long getDataVolumeRemaining() {
		synchronized (dataLimitationInfoLock) {
			if (dataVolumeAllowed == -1 || dataLimitationInfo == null || savedDataLimitationInfo == null) {
				return -1;
			}
			if (isDataVolumeExceeded(false)) {
				return 0;
			}
			long remaining = dataVolumeAllowed - getCurrentDataSlotIndexSize();
			if (remaining < 0) {
				remaining = 0;
			}
			return remaining;
		}
	}

	public String getDataVolumeExceededMessage() {
		// Null unless the raw total exceeds a non-zero allowed volume.
		if (isDataVolumeExceeded(false) && dataVolumeAllowed != 0) {
			return ZalmeRioLicenseDataLimitationInfo.getExceededMessage(getCurrentDataSlotIndexSize(), dataLimitationInfo.getCurrentDataSlotEndTime(), getSlotViolations(), dataIgnoreTimes);
		}
		return null;
	}

	public boolean isCurrentDataSlotIndexIncreased() {
		synchronized (dataLimitationInfoLock) {
			// True when the in-memory info holds bytes not yet saved, which
			// updateLicenseLimitations uses as a reason to save the license files.
			return (dataLimitationInfo != null && dataLimitationInfo.getCurrentDataSlotIndexSize() > 0);
		}
	}

	// --- server key ---
	public ZalmeRioLicenseServerKeyInfo getServerKeyInfo() {
		return serverKeyInfo;
	}

	public String getInvalidServerKeyMessage() {
		if (serverKeyInfo != null && !serverKeyInfo.isValid()) {
			return serverKeyInfo.getMessage();
		}
		return null;
	}

	public long getInvalidServerKeyTimestamp() {
		// -1 when the server key is valid or was never loaded.
		if (serverKeyInfo != null && !serverKeyInfo.isValid()) {
			return serverKeyInfo.getTimestamp();
		}
		return -1;
	}

	// --- limited licensing actions ---
	public boolean shouldValidateLimitedLicense() {
		// Starts true because the next check time begins at -1.
		return (System.currentTimeMillis() >= nextLimitedLicenseValidationCheck);
	}

	public void updateLimitedLicenseValidationCheckTimestamp() {
		// The next check is rounded down to the whole minute: now 10:00:45.300 plus 60000 ms gives
		// 10:01:00.000. A non-positive interval leaves the previous check time in place.
		long interval = ZalmeRioLicenseIntervals.getInstance().getInterval("INTERVAL_LIMITED_LICENSE_VALIDATION");
		if (interval > 0) {
			calendar.setTimeInMillis(System.currentTimeMillis());
			calendar.add(Calendar.MILLISECOND, (int) interval);
			calendar.set(Calendar.MILLISECOND, 0);
			calendar.set(Calendar.SECOND, 0);
			nextLimitedLicenseValidationCheck = calendar.getTimeInMillis();
		}
	}

	public Object getLimitedLicenseValidationCheckLock() {
		return limitedLicenseValidationCheckLock;
	}

	public boolean allowNewJobs() {
		// Refused on an invalid license, an exceeded data volume (ignored violations applied) or
		// in agent mode.
		return isLicenseValid() && !isDataVolumeExceeded() && !Configuration.getInstance().isAgentMode();
	}

	public boolean isDataVolumeDisabled() {
		String dataVolume = ZalmerioLicenseManager.getInstance().getDataVolume();
		if (dataVolume != null) {
			// True only for the literal "-1" after trimming; a null volume gives false.
			return dataVolume.trim().equals("-1");
		}
		return false;
	}

	// --- global task ---
	public void checkForUpdateLicense() {
		// Cluster only; when the license manager reports a change, this node reloads with the
		// license-save handling so limitation state is reset and license files are handled as for
		// a save.
		if (Configuration.getInstance().isCluster() && ZalmerioLicenseManager.getInstance().licenseWasUpdated(true)) {
			// update properties and save license file for all
			updateProperties(true);
		}
	}

	// ========================================================
	// restart task
	// ========================================================
	private void initRestartTask() {
		// Reads the current recycle settings and passes isLoading=true so hour:minute threads wait
		// before their first check.
		boolean currentRestartTaskEnabled = Configuration.getInstance().isRecycleTaskEnabled();
		String currentRestartCronExpression = Configuration.getInstance().getRecycleCronExpression(true, true, true);
		initRestartTask(currentRestartCronExpression, currentRestartTaskEnabled, true);
	}

	private void initRestartTask(String currentRestartCronExpression, boolean currentRestartTaskEnabled, boolean isLoading) {
		// WAR deployments never get restart tasks.
		if (Configuration.isWar()) {
			return;
		}
		// Rebuilds only on the first call or when the expression or enabled flag changed; old
		// scheduler ids are removed with an empty op list, and threads are cancelled and
		// interrupted so their sleep ends at once.
		if (restartCronExpression == null || !restartCronExpression.equals(currentRestartCronExpression) || restartTaskEnabled != currentRestartTaskEnabled) {
			// stop & remove current tasks
			if (restartCronExpression != null) {
				for (int i = 0; i < restartTasks.size(); i++) {
					Object restartTask = restartTasks.get(i);
					if (restartTask instanceof String) {
						String restartTaskId = (String) restartTask;
						removeRestartTaskScheduler(restartTaskId);
					} else if (restartTask instanceof RestartTaskThread) {
						RestartTaskThread restartTaskThread = (RestartTaskThread) restartTask;
						restartTaskThread.cancel();
						restartTaskThread.interrupt();
					}
				}
			}
			restartTasks.clear();
			// create new task - if currentRestartTaskEnabled
			if (currentRestartCronExpression != null && Configuration.getInstance().isRecycleTaskEnabled() && Configuration.canRunScheduledTasks()) {
				// Entries are separated by "#;#"; e.g. "0 0 3 * * ?#;#04:30" creates scheduler
				// task ZALMERIO_RESTART_TASK_0 for the first entry and a polling thread for 04:30,
				// since only the second entry contains a colon.
				String[] restartCronExpressions = currentRestartCronExpression.split("#;#");
				if (restartCronExpressions != null && restartCronExpressions.length > 0) {
					for (int i = 0; i < restartCronExpressions.length; i++) {
						String cronExpression = restartCronExpressions[i];
						// cron expression (not an hour:minute time)
						if (cronExpression.indexOf(":") == -1) {
							// create new task scheduler
							String restartTaskId = "ZALMERIO_RESTART_TASK_" + i;
							XpoScheduledOperation schedOp = createRestartTaskScheduler(cronExpression, restartTaskId);
							if (schedOp != null) {
								updateRestartTaskScheduler(restartTaskId, schedOp);
								restartTasks.add(restartTaskId);
							}
						} else {
							// start new thread to check time
							RestartTaskThread restartTaskThread = new RestartTaskThread(cronExpression, isLoading);
							restartTaskThread.start();
							restartTasks.add(restartTaskThread);
						}
					}
				}
			}
			// Stored even when no task was created, so unchanged settings do not cause another
			// rebuild.
			this.restartTaskEnabled = currentRestartTaskEnabled;
			this.restartCronExpression = currentRestartCronExpression;
		}
	}

	public String getRestartCronExpression() {
		return this.restartCronExpression;
	}

	/**
	 * Returns null when JobBuilder cannot build an operation from the expression, in which case no
	 * task is added. The job is named by restartTaskId and is not limited to the master node.
	 */
	private XpoScheduledOperation createRestartTaskScheduler(String cronExpression, String restartTaskId) {
		XpoScheduledOperation schedOp = JobBuilder.createXpoScheduledOperation(cronExpression);
		if (schedOp != null) {
			schedOp.setExternal(true);
			schedOp.setMasterOnly(false);

			// details
			XpoJobDetails details = schedOp.getDetails();
			if (details != null) {
				details.setId(restartTaskId);
				details.setName(restartTaskId);
				details.setPresName(restartTaskId);
				details.setType("op");

				// job
				RestartZalmeRioJob job = new RestartZalmeRioJob();
				details.setXpoJob(job);
			}
			// trigger
			List triggers = schedOp.getTriggers();
			if (triggers != null && triggers.size() > 0) {
				// Only the first trigger is configured: a missed fire runs once right away, and
				// the trigger starts 10 seconds from now.
				CronTrigger trigger = (XpoCronTrigger) triggers.get(0);
				trigger.setName(restartTaskId);
				trigger.setJobName(restartTaskId);
				trigger.setMisfireInstruction(CronTrigger.MISFIRE_INSTRUCTION_FIRE_ONCE_NOW);
				trigger.setStartTime(new Date(System.currentTimeMillis() + (10 * 1000)));
			}
		}
		return schedOp;
	}

	protected void updateRestartTaskScheduler(String restartTaskId, XpoScheduledOperation op) {
		List scheduledOpsList = new ArrayList();
		if (op != null) {
			// A MultiScheduledOperation is flattened into its own ops; a null op gives an empty
			// list, which removes the task.
			if (op instanceof MultiScheduledOperation) {
				MultiScheduledOperation multi = (MultiScheduledOperation) op;
				List schedOps = multi.getSchedOps();
				if (schedOps != null) {
					scheduledOpsList.addAll(schedOps);
				}
			} else {
				scheduledOpsList.add(op);
			}
		}
		updateRestartTaskScheduler(restartTaskId, scheduledOpsList);
	}

	protected void removeRestartTaskScheduler(String restartTaskId) {
		// An empty op list under the id removes its scheduled restart.
		updateRestartTaskScheduler(restartTaskId, new ArrayList());
	}

	protected void updateRestartTaskScheduler(String restartTaskId, List scheduledOpsList) {
		String id = restartTaskId;
		SchedulingMgr mgr = ZalmeRioScheduleFactory.getSchdulingManager();
		// Replaces whatever ops the scheduling manager had under this id.
		mgr.setScheduledOps(id, scheduledOpsList);
	}

	public void checkForUpdateRestartTask() {
		boolean currentRestartTaskEnabled = Configuration.getInstance().isRecycleTaskEnabled();
		// Rebuilds only on change and with isLoading=false, so new hour:minute threads start
		// checking without the startup delay.
		String currentRestartCronExpression = Configuration.getInstance().getRecycleCronExpression(false, true, true);
		if ((this.restartCronExpression == null || !this.restartCronExpression.equals(currentRestartCronExpression) || this.restartTaskEnabled != currentRestartTaskEnabled)) {
			initRestartTask(currentRestartCronExpression, currentRestartTaskEnabled, false);
		}
	}

	/**
	 * Checks the wall clock about once a minute and runs a RestartZalmeRioJob when the hour and
	 * minute match restartHour and restartMinute.
	 */
	class RestartTaskThread extends Thread {
		boolean validToRun = false;
		int restartHour = -1;
		int restartMinute = -1;
		Calendar calendar = Calendar.getInstance();
		boolean isLoading = false;
		boolean cancel = false;

		/**
		 * Splits at the first colon, e.g. "04:30" gives hour 4 and minute 30; a parse failure is
		 * logged and leaves validToRun false, so run() does no checks.
		 */
		RestartTaskThread(String restartTime, boolean isLoading) {
			if (restartTime != null && restartTime.length() > 0) {
				int index = restartTime.indexOf(":");
				if (index != -1) {
					String restartHourStr = restartTime.substring(0, index);
					String restartMinuteStr = restartTime.substring(index + 1);
					try {
						this.restartHour = Integer.parseInt(restartHourStr);
						this.restartMinute = Integer.parseInt(restartMinuteStr);
						this.validToRun = true;
						this.isLoading = isLoading;
					} catch (Throwable t) {
						log.error("Failed to initialize restart thread, restartTime=" + restartTime, t);
					}
				}
			}
		}

		@Override
		public void run() {
			// wait if loading
			if (isLoading) {
				// sleep for X msec in loading to prevent a case where zalmerio
				// enters loop (due to memory) and then restarts immediately
				long recycleLoadingSleepInterval = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("recycleLoadingSleepInterval", 5 * 60 * 1000L);
				if (recycleLoadingSleepInterval > 0) {
					try {
						Thread.sleep(recycleLoadingSleepInterval);
					} catch (InterruptedException e) {
					}
				}
			}
			RestartZalmeRioJob restartJob = null;
			while (this.validToRun && !this.cancel) {
				try {
					this.calendar.setTimeInMillis(System.currentTimeMillis());
					int hourOfDay = this.calendar.get(Calendar.HOUR_OF_DAY);
					int minute = this.calendar.get(Calendar.MINUTE);
					// HOUR_OF_DAY is 0 to 23, so an afternoon time must be written as e.g.
					// "15:00".
					if (this.restartHour == hourOfDay && this.restartMinute == minute) {
						// restart
						restartJob = new RestartZalmeRioJob();
						restartJob.execute();
					}
					try {
						// An interrupt from initRestartTask ends this sleep early, and the loop
						// then sees cancel set.
						Thread.sleep(1 * 60 * 1000L);
					} catch (InterruptedException e) {
					}
				} catch (Throwable e) {
					// nothing to do - let it sleep for 1 minute and retry
				}
			}
		}

		/**
		 * Stops the loop at its next check; initRestartTask also interrupts the thread so the
		 * check happens without waiting out the sleep.
		 */
		public void cancel() {
			this.cancel = true;
		}
	}

	/**
	 * Set from the license on each updateProperties call; a value given to setDataRetention lasts
	 * only until the next one.
	 */
	public String getDataRetention() {
		return dataRetention;
	}

	public void setDataRetention(String dataRetention) {
		this.dataRetention = dataRetention;
	}
}
