/*
 * Runs periodic housekeeping: it deletes aged temporary files and directories, prunes caches,
 * indexes and stored data, and triggers jobs that other managers carry out. Each call to execute
 * reads the current hour of day and compares it with configured hour properties to decide which
 * jobs run during this call. A first block runs only on the master node, and the steps after it
 * run on every node. A static flag marks the first execution in the JVM, so some steps run only on
 * that call and the index-deletion check runs only on later calls. The file helpers share one
 * pattern: list a directory through a FileFilter, compare each entry's lastModified with a single
 * "now" taken per pass, and delete entries older than a retention period.
 */
package zalmerio.eye.automation.tasks.system;

import com.zalmerio.logcollection.collection.adapters.services.syslog.SyslogsManager;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.common.messaging.http.HttpCommunicationManager;
import zalmerio.config.Configuration;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.automation.tasks.XpoTaskHelper;
import zalmerio.eye.automation.tasks.store.DataStoreMaintenanceTask;
import zalmerio.eye.data.index.IndexedObject;
import zalmerio.eye.data.index.SearchEngineCacheManager;
import zalmerio.eye.data.index.SearchEngineConfiguration;
import zalmerio.eye.data.index.SearchEngineManager;
import zalmerio.eye.data.index.adapters.IndexAdapter;
import zalmerio.eye.data.log.external.IntervalDataSource;
import zalmerio.eye.data.store.ZalmerioDataStoreHelper;
import zalmerio.eye.data.util.ZalmeRioZipEntries;
import zalmerio.eye.data.util.cache.CacheRepair;
import zalmerio.eye.enhancements.bridge.EnhancementsBridgeServiceManager;
import zalmerio.eye.jobs.executers.ZalmeRioDataStoreMaintenanceCompletionFileCleanerExecuter;
import zalmerio.eye.media.cloud.CloudManagerHelper;
import zalmerio.eye.media.cloud.CloudQuery;
import zalmerio.eye.reports.health.ui.DashboardAlertsManager;
import zalmerio.eye.reports.health.ui.DashboardDataManager;
import zalmerio.eye.scheduler.ZalmeRioScheduleFactory;
import zalmerio.eye.scheduler.XpoQuartzSchedMgr;
import zalmerio.eye.search.LogColumnNamesCache;
import zalmerio.eye.search.SearchHistoryManager;
import zalmerio.eye.security.serverkey.ZalmeRioServerKeyManager;
import zalmerio.eye.shredder.impl.readers.persistency.ShredderReaderPersistency;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.site.widgets.ZalmeRioWidgetsManager;
import zalmerio.eye.site.widgets.data.WidgetsDataHelper;
import zalmerio.eye.system.alerts.SystemAlertsManager;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.excel.XSLUtil;
import zalmerio.eye.util.export.ExportUtil;
import zalmerio.eye.util.hosts.HostsManager;
import zalmerio.eye.util.pdf.PDFUtil;
import zalmerio.eye.verifiers.VerifierManager;
import zalmerio.eye.verifiers.VerifiersHelper;
import zalmerio.middleware.bl.manager.export.enums.ExportFormat;
import zalmerio.tools.ZalmerioSystemInfo;

/**
 * Maintenance task driven through XpoTask; all of its work happens inside execute, and it keeps no
 * instance state of its own.
 */
public class ZalmerioMaintenanceTask extends XpoTask {

	static Logger log = Logger.getLogger(ZalmerioMaintenanceTask.class);
	static Logger evtlog = Logger.getLogger("events");

	/**
	 * Durations in milliseconds: DAY is 86,400,000 and HOUR is 3,600,000; both are long, so
	 * multiplying them by int counts does not overflow int.
	 */
	final static long DAY = 24 * 60 * 60 * 1000; // 1 Day
	final static long HOUR = 60 * 60 * 1000; // 1 Hour

	/**
	 * Read once when the class is initialised from "verifiers.timeToKeepSentProps", with a default
	 * of one day.
	 */
	public static final long VERIFIER_PROP_TIME_TO_KEEP = Configuration
			.getInstance().getPropertiesManager().getPropertyAsLong(
					"verifiers.timeToKeepSentProps", DAY); // Default 1 day

	public final static String TYPE_MAINTENANCE = "zalmerioMaintenance";

	/**
	 * Tags every instance with TYPE_MAINTENANCE so the task carries a fixed type key.
	 */
	public ZalmerioMaintenanceTask() {
		setType(TYPE_MAINTENANCE);
	}

	@Override
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
	}

	@Override
	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		// Records the runtime class name, not the declared one, so a subclass writes its own name
		// into the configuration element.
		elem.setAttribute("classKey", getClass().getName());
		return elem;
	}

	/**
	 * Static, so it is shared by every instance in the JVM; the first execute call clears it and
	 * later calls see false.
	 */
	private static boolean firstTime = true;

	@Override
	public void execute() {
		//only first time
		boolean fTime = firstTime;
		// The value is copied into fTime before it is cleared, so the rest of the call can still
		// branch on first-run status.
		if (firstTime) {
			firstTime = false;
		}
		Calendar cal = Calendar.getInstance();
		// A value from 0 to 23 in the default time zone; each hour-gated step below runs on every
		// call made during its matching hour.
		int hourOfDay = cal.get(Calendar.HOUR_OF_DAY);
		if (Configuration.getInstance().isMaster()) {

			// The one-argument overload keeps files for one DAY.
			deleteTempFiles(Configuration.ZALMERIO_TEMP_PATH);
			deleteTempFiles(Configuration.ZALMERIO_TEMP_PATH + "unziped" + File.separator);
			// HOUR / 2 is 1,800,000 ms, so these two directories keep files for 30 minutes.
			deleteTempFiles(Configuration.ZALMERIO_TEMP_PATH + "htmlForPDF", HOUR / 2);
			deleteTempFiles(Configuration.ZALMERIO_TEMP_PATH + "jobs/data", HOUR / 2);
			if (fTime) {
				// Runs only on the first execution, and only does work on Windows.
				updateWinSyslogDefaultRule();
			}

			DashboardAlertsManager.getInstance().deleteOldAlerts();
			int logsValidationHour = Configuration.getInstance().getPropertiesManager()
					.getPropertyAsInt("logsValidationHour", 0);
			// With the default of 0, log validation and the cache saves below run during the
			// midnight hour.
			if (hourOfDay == logsValidationHour) {
				AuditManager
						.getInstance()
						.write(AuditConstants.BASIC_AUDIT_LEVEL,
								SystemUserConext.getSystemUserContext(),
								"CHANGE", "validate logs", "CONFIGURATION", "validate logs");
				removeDataOfMissingLogs();
				deleteUnusedIndexes();
				removeOldComputationExecutions();
				SiteManagment.getInstance().getModuleMemberManager()
						.checkForSavingCache(false);
				LogColumnNamesCache.getIntsance().saveLogColumnNamesCache(false);
				HostsManager.getInstance().saveHostsCache(false);
			}
			
			int searchEngineCacheBackupHour = Configuration.getInstance().getPropertiesManager()
					.getPropertyAsInt("searchEngineCache.backup.hour", 0);			
			// The default of 0 schedules the search-engine cache backup for the midnight hour.
			if (hourOfDay == searchEngineCacheBackupHour) {
				SearchEngineCacheManager.getIntsance().backup();
			}
			
			int widgetsCacheCleanupHour = Configuration.getInstance().getPropertiesManager()
					.getPropertyAsInt("widgets.cacheCleanupHour", 0);			
			// In the cleanup hour a full clean runs; in every other hour only searchClean runs.
			if (hourOfDay == widgetsCacheCleanupHour) {
				removeEmptyWidgetsCacheDirectories();
				SearchEngineCacheManager.getIntsance().clean();
			} else {
				SearchEngineCacheManager.getIntsance().searchClean();
			}

			int widgetsExportToPDFCleanupHour = Configuration.getInstance().getPropertiesManager()
					.getPropertyAsInt("widgets.exportToPDFCleanupHour", 1);
			if (hourOfDay == widgetsExportToPDFCleanupHour) {
				removeWidgetsExportToFile();
			}

			int gaeMaintenanceHour = Configuration.getInstance().getPropertiesManager()
					.getPropertyAsInt("cloud.gae.maintenance.hour", 4);
			// Accepted values are -1 to 23, so 30 falls back to 4, while -1 is kept and never
			// equals hourOfDay, which turns the GAE cleanup off.
			if (gaeMaintenanceHour < -1 || gaeMaintenanceHour > 23) {
				gaeMaintenanceHour = 4;//invalid value -> default
			}
			if (hourOfDay == gaeMaintenanceHour) {
				AuditManager
						.getInstance()
						.write(AuditConstants.BASIC_AUDIT_LEVEL,
								SystemUserConext.getSystemUserContext(),
								"CHANGE", "gae maintenance",
								"CONFIGURATION",
								"delete old downloaded files of google app engine logs");
				deleteGAEDownloadedFiles();
			}

			//maintenance run once a day
			if (hourOfDay == 0) {
				
				String timeToKeep = Configuration.getInstance().getPropertiesManager()
						.getProperty("alerts.system.timeToKeep", "2_week");
				AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL,
						SystemUserConext.getSystemUserContext(),
						"CHANGE",
						"system alerts maintenance", "CONFIGURATION",
						"delete old system alerts (" + timeToKeep + ")");
				long timeToKeepLong = DateUtil.getTimeInterval(timeToKeep);
				// The text such as "2_week" is converted by DateUtil; a result of zero or less
				// skips deleting system alerts.
				if (timeToKeepLong > 0) {
					SystemAlertsManager.getInstance().deleteAlerts(timeToKeepLong);
				}
				File backupDir = new File(Configuration.ZALMERIO_ROOT_PATH
						+ "temp/logsconf_backups").getAbsoluteFile();
				if (backupDir.exists()) {					
					// 30 * DAY is 2,592,000,000 ms, so configuration backups are kept for 30 days.
					deleteTempFiles(Configuration.ZALMERIO_ROOT_PATH
							+ "temp/logsconf_backups", 30 * DAY);	
				}
				XpoTaskHelper.deleteSyncLogsOldFiles();
				SiteManagment.getInstance().checkIfInTechnicianModeAndSet(true);
				ZalmerioMaintenanceRequest zalmerioMaintenanceRequest = new ZalmerioMaintenanceRequest();
				VerifiersHelper
						.runMonitorMaintenance(zalmerioMaintenanceRequest);
				EnhancementsBridgeServiceManager.checkForFullUpdated(true);
			}
			// Runs on every master call, not just in one hour.
			ShredderReaderPersistency.clean();
			if (fTime) {
				// Runs only on the first master execution in the JVM.
				ZalmerioDataStoreHelper.cleanAnalyticsWhereMarked();
			}
		}

		// From here on every node runs the steps; 50 * 60 * 1000 is 3,000,000 ms (50 minutes), and
		// the export directory below uses 300,000 ms (5 minutes).
		deleteTempFiles(Configuration.ZALMERIO_SITE_ROOT + "temp/images", 50 * 60 * 1000);
		deleteTempFiles(Configuration.ZALMERIO_SITE_ROOT + "temp/widgets", 50 * 60 * 1000);
		deleteTempFiles(Configuration.ZALMERIO_SITE_ROOT + "temp/reports/export", 5 * 60 * 1000);
		// Retention is in seconds, default 1800 (30 minutes); it is multiplied by 1000 where it is
		// used to get milliseconds.
		int exportFilesRetention = Configuration.getInstance()
				.getPropertiesManager()
				.getPropertyAsInt("widgets.export.defaultEexportFilesUIRetention", 1800);
		if (Configuration.getInstance().isCluster() && Configuration.getInstance().isAllowedMasterOrProcessor()) {				
			// Cluster nodes that may act as master or processor use a longer default of 3 * 60 *
			// 60 = 10,800 seconds (3 hours).
			exportFilesRetention = Configuration.getInstance()
					.getPropertiesManager()
					.getPropertyAsInt("widgets.export.defaultEexportFilesProcessoerRetention", 3 * 60 * 60);
		}
		deleteTempExportFiles(exportFilesRetention);
		deleteTempFiles(PDFUtil.getPDFFilesDir().getPath(), exportFilesRetention * 1000);
		deleteTempFiles(XSLUtil.getXSLOutputFilesDir().getPath(), exportFilesRetention * 1000);
		deleteTempFiles(Configuration.ZALMERIO_SITE_ROOT + "temp/charts", exportFilesRetention * 1000);
		// The temp root itself is cleaned last; only its direct files, its data_ directories and
		// its patches and email entries are affected.
		deleteTempFiles(Configuration.ZALMERIO_SITE_ROOT + "temp", exportFilesRetention * 1000);
		ZalmeRioZipEntries.deleteOldZipEntries();
		int periodBackup = Configuration.getInstance()
				.getPropertiesManager()
				.getPropertyAsInt(
						"tasks.maintenance.deletePatchesBackupIntervalDays",
						30);
		// The relative path resolves against the process working directory; with the default of 30
		// days, backups older than 2,592,000,000 ms are removed.
		deleteUnusedDirectories(new File("temp/patches/backup"),
				periodBackup * DAY, null);
		// Verifier property files are kept for one DAY.
		deleteOldVerifierProps(DAY);
		removeSyslogLogs();
		if (log.isInfoEnabled()) {
			// Only runs when INFO logging is enabled for this class.
			printXpoJobInformation();
		}
		DashboardDataManager.getInstance().checkForupdateCache();
		SearchHistoryManager.getInstance0();
		int licenseValidationHour = Configuration.getInstance().getPropertiesManager()
				.getPropertyAsInt("licenseValidationHour", 0);
		// Any value outside 0 to 23, including -1, falls back to 0, so license validation cannot
		// be turned off this way.
		if (licenseValidationHour < 0 || licenseValidationHour > 23) {
			licenseValidationHour = 0;
		}
		if (hourOfDay == licenseValidationHour) {
			SiteManagment.getInstance().getZalmerioManagment().updateProperties();
			AuditManager
					.getInstance()
					.write(10,
							SystemUserConext.getSystemUserContext(),
							"CHANGE", "validate license", "CONFIGURATION",
							"validate license result is " + SiteManagment.getInstance().getZalmerioManagment().isLicenseValid());
			
			if (Configuration.getInstance().isCluster() && Configuration.getInstance().isMaster()) {
				// Server key file cleanup only happens on the master of a cluster.
				ZalmeRioServerKeyManager.deleteOldServerKeyFiles();
			}

		}
		// Skipped on the first execution, so the index-deletion check starts from the second call.
		if (!fTime) {
			boolean checkForIndexToDelete = Configuration.getInstance()
					.getPropertiesManager()
					.getPropertyAsBoolean("tasks.maintenance.checkForIndexToDelete", true);
			int checkForIndexToDeleteHourOfDay = Configuration.getInstance()
					.getPropertiesManager()
					.getPropertyAsInt("tasks.maintenance.checkForIndexToDeleteHourOfDay", 0);
			// A configured hour of -1 makes the check run on every call; otherwise it runs only in
			// the matching hour.
			if (checkForIndexToDelete && (checkForIndexToDeleteHourOfDay == -1 || checkForIndexToDeleteHourOfDay == hourOfDay)) {
				SearchEngineManager.getInstance().checkForIndexToDelete("generalMaintenance");
			}
		}
		HttpCommunicationManager.getInstance().clearHandlers();
		//can be used to fix or mark logs that have problem with the cache
		runCacheRepair(hourOfDay);
		//in case there is a need to remove data from data store
		if (fTime && ZalmeRioDataStoreMaintenanceCompletionFileCleanerExecuter.checkIfFileExists()) {
			DataStoreMaintenanceTask task = new DataStoreMaintenanceTask();
			if (task.shouldBeExecuted()) {
				task.execute();
			}
		}
		// The listener maintenance runs here only when the hourly option is on, the listener check
		// option is off, and the node is master.
		if (Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean(
				"jobs.listener.checkgForMissingLogsIndexing.hourlyMaintenance", true)) {
			if (!Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean(
					"jobs.listener.checkgForMissingLogsIndexing", true)) {
				if (Configuration.getInstance().isMaster()) {
					boolean doRun = true;
					if (Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean(
							"jobs.listener.checkgForMissingLogsIndexing.firstTimeOnly", false)) {
						// firstTimeOnly is checked before ignoreFirstTime, so when both are true
						// the task runs only on the first execution.
						doRun = fTime;
					} else if (Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean(
							"jobs.listener.checkgForMissingLogsIndexing.ignoreFirstTime", false)) {
						doRun = !fTime;
					}
					if (doRun) {
						ZalmerioListenersMaintenanceTask listenersTask = new ZalmerioListenersMaintenanceTask();
						listenersTask.run();
					}
				}
			}
		}
	}

	/**
	 * Applies the same retention to the output directory of every ExportFormat value, converting
	 * seconds to milliseconds.
	 */
	private void deleteTempExportFiles(int exportFilesRetention) {
		for (ExportFormat exportFormat : ExportFormat.values()){
			deleteTempFiles(ExportUtil.getExportOutputFilesDir(exportFormat).getPath(),
					exportFilesRetention * 1000);			
		}
	}

	/**
	 * Runs only when "cache.fix.enabled" is true. The hour text is either "*" for every hour or a
	 * comma-separated list, for example "1, 13", which matches hours 1 and 13 after trimming. A
	 * named executer restricts the repair to the machine whose uid equals it; with no executer
	 * only the master runs it. Any error, including a non-numeric hour entry, is caught and
	 * logged.
	 */
	private void runCacheRepair(int hourOfDay) {

		try {

			boolean runCacheRepair = Configuration.getInstance()
					.getPropertiesManager()
					.getPropertyAsBoolean("cache.fix.enabled", false);

			if (runCacheRepair) {

				String cacheRunExecutor = Configuration.getInstance()
						.getPropertiesManager().getProperty("cache.fix.executer", "");
				String cacheRepairHourStr = Configuration.getInstance()
						.getPropertiesManager().getProperty("cache.fix.run.hour", "1");

				if (cacheRepairHourStr != null && cacheRepairHourStr.length() > 0) {

					boolean runFunc = cacheRepairHourStr.equals("*");

					if (!runFunc) {
						String[] strArr = cacheRepairHourStr.split(",");
						for (int i = 0; i < strArr.length; i++) {
							// The loop stops at the first match, so a non-numeric entry placed
							// after a matching hour is never parsed.
							if (Integer.valueOf(strArr[i].trim()) == hourOfDay) {
								runFunc = true;
								break;
							}
						}
					}

					if (runFunc) {
						if (cacheRunExecutor != null && !cacheRunExecutor.equals("")) {
							if (cacheRunExecutor.equals(Configuration.getMachineNameUid())) {
								Configuration.generalCacheThreadPool.submit(new CacheRepair());
							}
						} else if (Configuration.getInstance().isMaster()) {
							Configuration.generalCacheThreadPool.submit(new CacheRepair());
						}
					}
				}
			}
		} catch (Throwable t) {
			log.error("unable to parse fix Cache : ", t);
		}
	}

	/**
	 * Keeps files for one DAY.
	 */
	protected void deleteTempFiles(String _dir) {
		deleteTempFiles(_dir, DAY);
	}

	/**
	 * Works in three passes: data_ subdirectories through deleteDataDirectory, then plain files
	 * older than timeToKeep, then the patches and email entries. A null path returns at once; a
	 * path that does not exist makes listFiles return null, so each pass skips.
	 */
	protected void deleteTempFiles(String _dir, long timeToKeep) {
		if (_dir == null) {
			return;
		}
		String dir = _dir;

		File mdir = new File(dir);

		// open files with name data_XXX;
		File[] files = mdir.listFiles(new FileFilter() {
			public boolean accept(File file) {
				return file.isDirectory() && file.getName().startsWith("data_");
			}
		});
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				deleteDataDirectory(files[i]);
			}
		}

		final long now = System.currentTimeMillis();
		// open files that are older than timeToKeep, except from data_XXX directories
		File[] filesToDelete = mdir.listFiles(new FileFilter() {
			public boolean accept(File file) {
				// The comparison is strict, so a file exactly timeToKeep old is kept;
				// subdirectories are not touched in this pass.
				return file.isFile() && (now - file.lastModified()) > timeToKeep;
			}
		});
		if (filesToDelete != null) {
			for (int i = 0; i < filesToDelete.length; i++) {
				if (!filesToDelete[i].delete()) {
					log.error("Failed to delete file " + filesToDelete[i]);
				}
			}
		}

		// The entry named "backup" is excluded, so the patches backups are never removed by this
		// pass.
		HashSet set = new HashSet();
		set.add("backup");
		deleteUnusedDirectories(new File(dir + "patches"), timeToKeep, set);
		deleteUnusedDirectories(new File(dir + "email"), timeToKeep);
	}

	private void deleteUnusedDirectories(File dir, final long period) {
		deleteUnusedDirectories(dir, period, null);
	}

	/**
	 * Deletes files and directories alike through FileUtil.deleteFile, judging each by its own
	 * lastModified only. An IOException on one entry is ignored and the loop moves on.
	 */
	private void deleteUnusedDirectories(File dir, final long period,
			final HashSet ignoreFiles) {
		final long now = System.currentTimeMillis();
		File[] filesToDelete = dir.listFiles(new FileFilter() {
			public boolean accept(File file) {
				// Matches on the exact entry name, not on the path.
				if (ignoreFiles != null && ignoreFiles.contains(file.getName())) {
					return false;
				}
				return (now - file.lastModified()) > period;
			}
		});
		if (filesToDelete != null) {
			for (int i = 0; i < filesToDelete.length; i++) {
				try {
					FileUtil.deleteFile(filesToDelete[i]);
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * A data_ directory is removed only if it is more than one DAY old itself and
	 * isDirectoryNeedsToDelete finds nothing modified within a DAY. An unreadable directory is
	 * kept, while an empty one older than a day is deleted.
	 */
	private void deleteDataDirectory(File dir) {
		// if the dir is new keep it
		final long now = System.currentTimeMillis();
		if ((now - dir.lastModified()) <= DAY)
			return;
		// now look at all the files inside; if at least one of them
		// was modified within the last day then don't delete the dir

		File[] files = dir.listFiles();
		if (files == null)
			return;

		boolean needsDelete = isDirectoryNeedsToDelete(now, dir);

		if (needsDelete) {
			try {
				FileUtil.deleteFile(dir);
			} catch (IOException e) {
			}
		}

	}

	/**
	 * Recursive: any file or subdirectory at any depth modified within the last DAY keeps the
	 * whole tree. For example, a file changed two hours ago two levels down returns false all the
	 * way up. A subdirectory's own timestamp is also checked after its contents, and a directory
	 * that cannot be listed counts as deletable. The threshold is always DAY, whatever retention
	 * the caller used.
	 */
	protected boolean isDirectoryNeedsToDelete(final long now, File dir) {
		File[] files = dir.listFiles();
		if (files == null)
			return true;

		for (int i = 0; i < files.length; i++) {
			if (files[i].isDirectory()) {
				if (!isDirectoryNeedsToDelete(now, files[i])) {
					return false;
				}
			}
			if ((now - files[i].lastModified()) <= DAY) {
				return false;
			}
		}
		return true;
	}

	/**
	 * For each subdirectory of the verifiers temp directory, deletes files in its "props" folder
	 * older than timeToKeep. An audit entry is written whenever that folder can be listed, even
	 * when no file was old enough.
	 */
	private void deleteOldVerifierProps(final long timeToKeep) {
		File tmpVerifierDir = new File(VerifierManager.VERIFIERS_TEMP_DIR);
		File[] dirs = tmpVerifierDir.listFiles();
		if (dirs == null || dirs.length == 0)
			return;
		File propsDir = null;
		final long now = System.currentTimeMillis();
		for (int i = 0; i < dirs.length; i++) {
			try {
				if (dirs[i].isDirectory()) {
					propsDir = new File(dirs[i], "props");
					if (propsDir.exists()) {
						File[] filesToDelete = propsDir
								.listFiles(new FileFilter() {
									public boolean accept(File file) {
										return file.isFile()
												&& (now - file
														.lastModified()) > timeToKeep;
									}
								});
						if (filesToDelete != null) {
							for (int j = 0; j < filesToDelete.length; j++) {
								if (!filesToDelete[j].delete()) {
									log.error("failed to remove verifier properties "
											+ dirs[i].getName());
								}
							}
							AuditManager
									.getInstance()
									.write(AuditConstants.BASIC_AUDIT_LEVEL,
											SystemUserConext.getSystemUserContext(),
											"CHANGE",
											"execute task", "TASKS",
											"maintenance - removed monitor properties for "
													+ dirs[i].getName());
						}
					}
				}
			} catch (Exception e) {
				// An error in one verifier directory is logged and the loop continues with the
				// next one.
				log.error("failed to remove verifier properties "
						+ dirs[i].getName(), e);
			}
		}

	}

	/**
	 * deletes all of the indexes (directories) whose module member is missing
	 * or does not use indexing
	 */

	protected void deleteUnusedIndexes() {
		boolean deleteUnusedIndexes = Configuration.getInstance()
				.getPropertiesManager()
				.getPropertyAsBoolean("deleteUnusedIndexes", true);
		if (!deleteUnusedIndexes) {
			return;
		}

		SiteManagment mgmt = SiteManagment.getInstance();
		IndexAdapter indexer = SearchEngineManager.getInstance()
				.getDefaultIndexAdapter();
		SearchEngineConfiguration searchEngineConfig = SearchEngineManager
				.getInstance().getConfiguration();
		List indexingPaths = searchEngineConfig.getAllIndexPaths();
		if (indexingPaths == null) {
			return;
		}
		for (int i = 0; i < indexingPaths.size(); i++) {
			File dir = (File) indexingPaths.get(i);
			File[] files = dir.listFiles(new FileFilter() {
				public boolean accept(File pathname) {
					return pathname.isDirectory();
				}
			});
			if (files == null) {
				continue;
			}
			for (int j = 0; j < files.length; j++) {
				String id = files[j].getName();
				try {
					ModuleMember mm = mgmt.getModuleMember(id);
					if (mm == null || !mm.isUseIndexing()) {
						indexer.removeIndex(new IndexedObject(id));
					}
				} catch (IOException e) {
					log.error(
							"Failed to get module member from id " + id, e);
				}
			}
		}
	}

	/**
	 * Turned off when the property is false or the time to keep is zero or negative. It scans two
	 * layouts: logs/{logId}/health and hosts/{hostName}/{measurementType}/health.
	 */
	protected void removeOldComputationExecutions() {
		boolean removeOldComputationExecutions = Configuration.getInstance()
				.getPropertiesManager()
				.getPropertyAsBoolean("removeOldComputationExecutions", true);
		final long oldComputationExecutionsTimeToKeep = Configuration
				.getInstance()
				.getPropertiesManager()
				.getPropertyAsLong("oldComputationExecutionsTimeToKeep", DAY);
		if (!removeOldComputationExecutions
				|| oldComputationExecutionsTimeToKeep <= 0) {
			return;
		}
		File computationDir = new File(Configuration.ZALMERIO_COMPUTATION_PATH)
				.getAbsoluteFile();
		if (!computationDir.exists()) {
			return;
		}
		final long now = System.currentTimeMillis();
		File logsDir = new File(computationDir, "logs/");
		if (logsDir.exists()) {
			File[] logDirs = logsDir.listFiles();
			if (logDirs != null) {
				File logDir = null;
				for (int i = 0; i < logDirs.length; i++) {
					logDir = logDirs[i];
					if (logDir.isDirectory()) {
						// key directory /logs/{logId}
						File healthDir = new File(logDir, "health");
						removeOldComputationExecutions(healthDir, now,
								oldComputationExecutionsTimeToKeep);
					}
				}
			}
		}
		File hostsDir = new File(computationDir, "hosts/");
		if (hostsDir.exists()) {
			File[] hostDirs = hostsDir.listFiles();
			if (hostDirs != null) {
				File hostDir = null;
				for (int i = 0; i < hostDirs.length; i++) {
					hostDir = hostDirs[i];
					if (hostDir.isDirectory()) {
						// key directory /hosts/{hostName}/
						File[] measurementTypeDirs = hostDir.listFiles();
						if (measurementTypeDirs != null) {
							for (int j = 0; j < measurementTypeDirs.length; j++) {
								// key directory
								// /hosts/{hostName}/{measurementType}/
								File healthDir = new File(
										measurementTypeDirs[j], "health");
								removeOldComputationExecutions(healthDir, now,
										oldComputationExecutionsTimeToKeep);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Only names ending in "Ser.gz" and not starting with "dirty" are considered. For example,
	 * with the one-DAY default, "abcSer.gz" last modified two days ago is deleted, while
	 * "dirtyabcSer.gz" is always kept.
	 */
	protected void removeOldComputationExecutions(File healthDir,
			final long now, final long oldComputationExecutionsTimeToKeep) {
		if (healthDir != null) {
			File computationExecutionDir = new File(healthDir,
					"computationExecutions");
			if (computationExecutionDir.exists()) {
				File[] files = computationExecutionDir.listFiles();
				if (files != null) {
					for (int k = 0; k < files.length; k++) {
						File f = files[k];
						if (f.getName().startsWith("dirty")
								|| !f.getName().endsWith("Ser.gz")) {
							continue;
						}
						if ((now - f.lastModified()) > oldComputationExecutionsTimeToKeep) {
							try {
								FileUtil.deleteFile(f);
							} catch (IOException e) {
								log
										.error(
												"Failed to delete old computation execution file "
														+ f.getAbsolutePath(), e);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * For each GAE cloud log id that has a directory under the external data dir and an obtainable
	 * browsing manager, deletes files older than daysToKeepCollected days in each location
	 * subdirectory. Subdirectories deeper than the location level are left alone.
	 */
	protected void deleteGAEDownloadedFiles() {
		File externalDataDir = new File(IntervalDataSource.EXTERNAL_DATA_DIR);
		if (!externalDataDir.exists()) {
			return;
		}
		CloudQuery cloudQuery = new CloudQuery();
		cloudQuery.setType("gae");
		List<String> gaeLogIds = CloudManagerHelper.getGAECloudLogIds(cloudQuery);
		if (gaeLogIds == null) {
			return;
		}
		Configuration.getInstance().getPropertiesManager()
				.getPropertyAsInt("cloud.gae.maintenance.daysToKeep", 30);
		int daysToKeepCollected = Configuration.getInstance()
				.getPropertiesManager()
				.getPropertyAsInt("cloud.gae.maintenance.daysToKeepCollected", 7);
		final long now = System.currentTimeMillis();
		SiteManagment siteManagement = SiteManagment.getInstance();
		for (int i = 0; i < gaeLogIds.size(); i++) {
			File logDir = new File(externalDataDir, gaeLogIds.get(i));
			if (logDir.exists()) {
				String logId = logDir.getName();
				LogBrowsingManager lbm = null;
				try {
					lbm = siteManagement.getLogBrowserManager(
							logId, true);
				} catch (Exception e) {
					log.error("Failed to get lbm of log " + logId, e);
				}
				//skip logs whose browsing manager could not be obtained
				if (lbm == null) {
					continue;
				}
				// With the default of 7 days this is 7 * 86,400,000 = 604,800,000 ms; the int is
				// widened to long before multiplying.
				long timeToKeep = daysToKeepCollected * DAY;
				// key directory /{logId}/{locationId}/
				File[] locationDirs = logDir.listFiles(new FileFilter() {
					public boolean accept(File file) {
						return file.isDirectory();
					}
				});
				if (locationDirs != null) {
					for (int j = 0; j < locationDirs.length; j++) {
						File[] filesToDelete = locationDirs[j]
								.listFiles(new FileFilter() {
									public boolean accept(File file) {
										return file.isFile()
												&& (now - file.lastModified()) > timeToKeep;
									}
								});
						if (filesToDelete != null) {
							for (int k = 0; k < filesToDelete.length; k++) {
								if (!filesToDelete[k].delete()) {
									log.error("Failed to delete file "
											+ filesToDelete[k]);
								}
							}
						}
					}
				}
			}
		}
	}

	protected void printXpoJobInformation() {
		// The cast throws ClassCastException if the scheduling manager is not an
		// XpoQuartzSchedMgr.
		XpoQuartzSchedMgr schedMgr = (XpoQuartzSchedMgr) ZalmeRioScheduleFactory.getSchdulingManager();
		schedMgr.printCurrentlyExecutingJobs();
	}

	protected void updateWinSyslogDefaultRule() {
		// Only on Windows is the default syslog configuration re-initialised.
		if (ZalmerioSystemInfo.isWindows()) {
			SyslogsManager.getInstance().initDefaultWindowsSyslogConfiguration();
		}
	}

	protected void removeSyslogLogs() {
		// Only on Windows are syslog logs removed.
		if (ZalmerioSystemInfo.isWindows()) {
			SyslogsManager.getInstance().removeSyslogsLogs();
		}
	}

	protected void removeDataOfMissingLogs() {
		SiteManagment.getAdminInstance().removeDataOfMissingLogs();
	}

	protected void removeEmptyWidgetsCacheDirectories() {
		// Widget caches are only cleared when the apps check passes.
		if (SiteManagment.getInstance().getZalmerioManagment()
				.isAppsValid()) {
			ZalmeRioWidgetsManager.getIntsance().getWidgetsDataCache().removeGadgets();
			ZalmeRioWidgetsManager.getIntsance().getSystemWidgetsDataCache().removeGadgets();
		}
	}

	protected void removeWidgetsExportToFile() {
		// Removes exports for both regular widgets and app widgets.
		WidgetsDataHelper.removeWidgetsExportToFile();
		WidgetsDataHelper.removeAppWidgetsExportToFile();
	}
}
