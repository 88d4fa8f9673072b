/*
 * Migrates stored dashboards and search-engine cache data to a new layout, guarded by a shared
 * lock and a status code held in Configuration. doUpgrade renames per-user cache interval
 * directories, deletes the platform config cache, then builds one or more dashboard apps. For each
 * app, every old dashboard XML under the user layout folder is parsed, cloned and re-laid out into
 * portal columns, and each gadget is rebuilt by a converter chosen from its spec URL that rewrites
 * its user preferences as JSON. Every step reports through writeAuditMessage, which feeds the
 * system audit, a timestamped activity log and an error marker file that getMigrationErrorsMessage
 * checks later. The activity directory and files are static and shared, while the print writer
 * belongs to the instance and is opened at the start of a run and closed at its end.
 */
package zalmerio.eye.admin.upgrade;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.LbmRequest;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.LogsManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.apps.config.AppConfig;
import zalmerio.eye.apps.config.AppInitRequest;
import zalmerio.eye.apps.config.AppTasks;
import zalmerio.eye.apps.deploy.AppDeploy;
import zalmerio.eye.apps.manager.AppsManager;
import zalmerio.eye.apps.util.AppsAdminHelper;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.data.index.SearchEngineCacheManager;
import zalmerio.eye.data.index.cache.CacheDataDirectoryWrapper;
import zalmerio.eye.data.index.cache.CacheDataUserDirectoriesInfo;
import zalmerio.eye.data.index.cache.CacheDataUserDirectory;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.reports.health.ui.HealthViewHelper;
import zalmerio.eye.search.SearchQueryParseResponse;
import zalmerio.eye.search.SearchUtil;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.site.widgets.ZalmeRioWidgetsManager;
import zalmerio.eye.site.widgets.data.WidgetDataRequest;
import zalmerio.eye.site.widgets.data.WidgetsDataCache;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHandler;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHandlerRequest;
import zalmerio.eye.site.widgets.data.ui.UIDataResult;
import zalmerio.eye.site.widgets.view.WidgetsView;
import zalmerio.eye.site.widgets.view.WidgetsViewContainer;
import zalmerio.eye.site.widgets.view.common.WidgetsViewInfo;
import zalmerio.eye.site.widgets.view.portal.PortalColumnsWidgetsViewContainer;
import zalmerio.eye.site.widgets.view.portal.PortalGadget;
import zalmerio.eye.site.widgets.view.portal.PortalWidgetsLayout;
import zalmerio.eye.site.widgets.view.portal.PortalWidgetsViewContainer;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.ModuleMembersUtil;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.util.hosts.HostInfo;
import zalmerio.eye.util.hosts.HostsManager;
import zalmerio.eye.util.search.SearchTerm;
import zalmerio.eye.util.search.SearchTermConverter;

/**
 * Holds no per-dashboard state between calls; the only instance state is the activity print
 * writer, the date format and the user dashboards path, while the activity files, lock and logger
 * are static.
 */
public class DataUpgrade5_0To6 {

	/**
	 * Root of the widget configuration tree; the old per-user dashboard layouts sit beneath it in
	 * layout/user.
	 */
	protected static final String WIDGETS_PATH = Configuration.ZALMERIO_ROOT_PATH + "conf/ui/widgets";
	/**
	 * Absolute folder scanned by loadDashboards; its home and portal subfolders hold one XML file
	 * per old dashboard.
	 */
	protected File DASHBOARDS_USER_PATH = (new File(WIDGETS_PATH + "/layout/user")).getAbsoluteFile();

	/**
	 * Status codes stored in Configuration.DASHBOARDS_UPGARDE_STATUS; doUpgrade only acts when the
	 * status equals this pending value.
	 */
	public static final int PENDING_DASHBOARDS_UPGRADE_STATUS = 1;
	/**
	 * Set instead of running the migration when the site management check isValidToBeActive
	 * returns false.
	 */
	public static final int PENDING_DASHBOARDS_UPGRADE_WITH_OLD_LICENSE_STATUS = 2;
	/**
	 * Set inside the lock before any migration work, so a second caller that rechecks the status
	 * sees that a run has started and skips it.
	 */
	public static final int DASHBOARDS_UPGRADE_RUNNING_STATUS = 3;
	/**
	 * Final status after all three migration steps return without a RuntimeException.
	 */
	public static final int DASHBOARDS_UPGRADE_COMPLETED_SUCCESSFULLY_STATUS = 4;
	/**
	 * Final status when a RuntimeException escapes a migration step; the exception is rethrown
	 * after this is stored.
	 */
	public static final int DASHBOARDS_UPGRADE_FAILED_STATUS = 5;

	/**
	 * Folder for the activity log and the error marker file, relative to the product root path.
	 */
	public static final String ACTIVITY_DIR = Configuration.ZALMERIO_ROOT_PATH + "temp/dashboardsMigration/";
	/**
	 * Timestamped log of every message written with printToFile set.
	 */
	public static final String ACTIVITY_FILE_NAME = "activity.log";
	/**
	 * Empty marker file; its existence alone tells getMigrationErrorsMessage that at least one
	 * error was reported.
	 */
	public static final String ACTIVITY_ERROR_FILE_NAME = "activity.err";
	/**
	 * Declared name for a user messages log; the shown code builds no file from it.
	 */
	public static final String USER_MESSAGES_FILE_NAME = "userMessages.log";

	/**
	 * Static so getMigrationErrorsMessage can resolve the same folder without an instance.
	 */
	private static File activityDir = null;
	/**
	 * Cached once per JVM by initActivityFile; while it is non-null the activity folder is not
	 * cleared or recreated again.
	 */
	private static File activityFile = null;
	/**
	 * Per-instance writer opened by initActivityPrintWriter and set back to null on dispose, so
	 * writeAuditMessage skips file output when no run is active.
	 */
	private PrintWriter activityPw = null;
	/**
	 * Created lazily by writeAuditMessage the first time an error is reported.
	 */
	private static File activityErrorFile = null;

	/**
	 * Timestamp format for activity log lines, e.g. 03/14/2024 09:05:07.042.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss.SSS");

	protected static Logger log = Logger.getLogger(DataUpgrade5_0To6.class);
	/**
	 * Static monitor shared by every instance, so two upgraders in one JVM cannot both move the
	 * status from pending to running.
	 */
	protected static Object lock = new Object();

	public DataUpgrade5_0To6() {
	}

	/**
	 * Runs the migration at most once per pending status: the status is read outside the lock for
	 * speed and read again inside it, so only the first thread to enter changes it. The activity
	 * writer is opened even when no migration runs and is closed on every path that returns
	 * normally.
	 */
	public void doUpgrade() {
		// Must precede the first writeAuditMessage call, otherwise messages reach only the audit
		// and not the activity log.
		initActivityPrintWriter();

		if (Configuration.DASHBOARDS_UPGARDE_STATUS == PENDING_DASHBOARDS_UPGRADE_STATUS) {
			synchronized (lock) {
				// Second read inside the lock; another thread may have changed the status between
				// the outer check and acquiring the monitor.
				if (Configuration.DASHBOARDS_UPGARDE_STATUS == PENDING_DASHBOARDS_UPGRADE_STATUS) {
					// Only a site that passes this check is migrated; otherwise the status records
					// that the upgrade waits under the old license.
					boolean valid = SiteManagment.getInstance().getZalmerioManagment().isValidToBeActive();
					if (valid) {
						// Marked running before the work begins, so concurrent callers waiting on
						// the lock find a non-pending status and do nothing.
						Configuration.DASHBOARDS_UPGARDE_STATUS = DASHBOARDS_UPGRADE_RUNNING_STATUS;
						AuditManager.getInstance().writeSystem(
								AuditConstants.BASIC_AUDIT_LEVEL,
								SystemUserConext.getSystemUserContext(),
								"CHANGE",
								"upgrade 5.0 to 6.0",
								"UPGRADE", "Started upgrade from 5.0 to 6");
						// Written to the activity log as well as the audit, unlike the audit entry
						// just above.
						writeAuditMessage("INFO", "Dashboards migration started");

						// The three steps run in a fixed order: cache directories are renamed
						// first, the config cache is dropped, and only then are the dashboard apps
						// built.
						try {
							updateSearchEngineCache();
							deleteConfigCache();
							createDashboardsApp();
						} catch (RuntimeException e) {
							// Any RuntimeException from the three steps lands here; checked
							// exceptions are already handled inside each step.
							log.error("Dashboards migration failed", e);
							writeAuditMessage("ERROR", "Dashboards migration failed\n" + e.toString(), true);
							// Recorded before rethrowing so callers that inspect Configuration see
							// the failure even if they do not catch the exception.
							Configuration.DASHBOARDS_UPGARDE_STATUS = DASHBOARDS_UPGRADE_FAILED_STATUS;
							// Closed here because the rethrow below skips the dispose call at the
							// end of the method.
							disposeActivityPrintWriter();
							// Propagates to the caller, so the completion audit entry and the
							// success status are never written for a failed run.
							throw e;
						}

						writeAuditMessage("INFO", "Dashboards migration completed successfully");
						AuditManager.getInstance().writeSystem(
								AuditConstants.BASIC_AUDIT_LEVEL,
								SystemUserConext.getSystemUserContext(),
								"CHANGE",
								"upgrade 5.0 to 6.0",
								"UPGRADE",
								"finished upgrade from 5.0 to 6");
						// Set only after the completion message, so a status of success implies
						// the log line was written.
						Configuration.DASHBOARDS_UPGARDE_STATUS = DASHBOARDS_UPGRADE_COMPLETED_SUCCESSFULLY_STATUS;
					} else {
						// Reached when the license check fails; the migration steps are skipped
						// and the status leaves the pending state.
						int upgradeStatus = PENDING_DASHBOARDS_UPGRADE_WITH_OLD_LICENSE_STATUS;
						Configuration.DASHBOARDS_UPGARDE_STATUS = upgradeStatus;
					}
				}
			}
		}
		// Closes the writer whether or not a migration ran; the failure path above has already
		// closed it.
		disposeActivityPrintWriter();
	}

	/**
	 * Lets callers show a notice after the run: returns a fixed message when the activity folder
	 * holds the error marker file, and null when the folder or the marker is absent.
	 */
	public static String getMigrationErrorsMessage() {
		// Resets the shared static directory field, so later writeAuditMessage calls resolve the
		// error file under this same absolute path.
		activityDir = new File(ACTIVITY_DIR).getAbsoluteFile();
		if (activityDir.exists()) {
			activityErrorFile = new File(activityDir, ACTIVITY_ERROR_FILE_NAME);
			if (activityErrorFile.exists()) {
				// Points the user to the activity log, which carries the error details; the marker
				// file itself is empty.
				return "Errors occurred during dashboards migration. Please check temp/dashboardsMigration/activity.log";
			}
		}
		return null;
	}

	/**
	 * Prepares the activity folder once per JVM: an existing folder is passed to
	 * FileUtil.deleteFile with false, a missing one is created, and the log file is set only if
	 * the folder exists afterwards.
	 */
	protected static void initActivityFile() {
		// activityFile stays null when the folder could not be created, so this block runs again
		// on the next call.
		if (activityFile == null) {
			activityDir = new File(ACTIVITY_DIR).getAbsoluteFile();
			if (activityDir.exists()) {
				try {
					// Failure to clear the folder is only logged; the run continues with whatever
					// it contains.
					FileUtil.deleteFile(activityDir, false);
				} catch (IOException e) {
					log.error("Failed to delete dashboards migration activity directory " + activityDir, e);
				}
			} else {
				boolean dirCreated = activityDir.mkdirs();
				if (!dirCreated) {
					// The new Exception supplies a stack trace for the log; nothing is thrown.
					log.error("Failed to create dashboards migration activity directory " + activityDir, new Exception());
				}
			}

			// Re-checked because either branch above may have failed to leave a folder in place.
			if (activityDir.exists()) {
				activityFile = new File(activityDir, ACTIVITY_FILE_NAME);
			}
		}
	}

	/**
	 * Opens the activity writer; PrintWriter(File) truncates any existing log, so each run starts
	 * a fresh file. A FileNotFoundException is logged and activityPw stays null, which makes
	 * writeAuditMessage write only to the audit.
	 */
	private void initActivityPrintWriter() {
		try {
			initActivityFile();
			// A second call on the same instance keeps the open writer instead of truncating the
			// file again.
			if (activityPw == null) {
				activityPw = new PrintWriter(activityFile);
			}
		} catch (FileNotFoundException e) {
			log.error("Failed to init print writer of file " + activityFile.getAbsolutePath());
		}
	}

	/**
	 * Closes and clears the writer so later writeAuditMessage calls stop writing to the file; a
	 * second call does nothing.
	 */
	private void disposeActivityPrintWriter() {
		if (activityPw != null) {
			activityPw.close();
			activityPw = null;
		}
	}

	// Renames cache directories of user defined time ranges that begin with "last" (e.g. "last60minutes")
	// as well as "alltime" to the new interval format.
	protected void updateSearchEngineCache() {
		// For every cached data directory the user interval map is cloned and walked, so renaming
		// entries in the original map does not disturb the iteration.
		writeAuditMessage("INFO", "Started updating search engine cache");

		SearchEngineCacheManager searchEngineCacheMgr = SearchEngineCacheManager.getIntsance();
		// May be null, in which case there is nothing to rename and only the start and finish
		// messages are written.
		List<CacheDataDirectoryWrapper> directoryWrappersList = searchEngineCacheMgr.getAllCacheDataDirectories();
		if (directoryWrappersList != null) {
			for (int i = 0; i < directoryWrappersList.size(); i++) {
				CacheDataDirectoryWrapper wrapper = directoryWrappersList.get(i);

				boolean needToSaveWrapper = false;
				// Passed to convertFixedInterval as its parent directory argument.
				File directory = wrapper.getDirectory();
				HashMap<String, CacheDataUserDirectoriesInfo> userDirectoriesInfos = wrapper.getUserDirectories();
				if (userDirectoriesInfos != null) {
					// Each entry groups the interval directories of one key under this cache
					// directory.
					Iterator<Map.Entry<String, CacheDataUserDirectoriesInfo>> it = userDirectoriesInfos.entrySet().iterator();
					while (it.hasNext()) {
						Map.Entry<String, CacheDataUserDirectoriesInfo> entry = it.next();
						CacheDataUserDirectoriesInfo dirsInfo = entry.getValue();
						// Keys are interval names such as usr_last60minute; values describe the
						// directory on disk holding that interval's cache.
						HashMap<String, CacheDataUserDirectory> userDirectories = dirsInfo.getIntervalDirectories();
						if (userDirectories != null) {
							@SuppressWarnings("unchecked")
							HashMap<String, CacheDataUserDirectory> newUserDirectories = (HashMap<String, CacheDataUserDirectory>) userDirectories.clone();
							// Walks the cloned map so the original can be updated through dirsInfo
							// and remove below.
							Iterator<Map.Entry<String, CacheDataUserDirectory>> userDirsIt = newUserDirectories.entrySet().iterator();
							while (userDirsIt.hasNext()) {
								Map.Entry<String, CacheDataUserDirectory> e = userDirsIt.next();
								String fixedInterval = e.getKey();
								CacheDataUserDirectory cacheDataUserDir = e.getValue();
								// Returns null for keys without a gdt_ or usr_ prefix and the same
								// string for names already in the new form; both cases are skipped
								// below.
								String newFixedInterval = convertFixedInterval(directory, fixedInterval);
								// Example: usr_alltime becomes usr_fixed#allData, so the folder
								// usr_alltime is renamed to a sibling folder named
								// usr_fixed#allData.
								if (newFixedInterval != null && !newFixedInterval.equals(fixedInterval)) {
									File userDirectory = cacheDataUserDir.getDirectory();
									if (userDirectory != null) {
										// The new folder keeps the old parent and takes the
										// converted interval name as its own name.
										File newUserDirectory = new File(userDirectory.getParentFile(), newFixedInterval);
										// A leftover target is removed first; File.delete only
										// succeeds for a file or an empty folder.
										if (newUserDirectory.exists()) {
											newUserDirectory.delete();
										}
										// On a failed rename the contents are copied instead,
										// leaving the old folder in place; either way the cache
										// entry is repointed to the new folder below.
										boolean dirRenamed = FileUtil.rename(userDirectory, newUserDirectory);
										if (!dirRenamed) {
											log.error("Failed to rename user directory \"" + userDirectory + "\" to \"" + newUserDirectory + "\"");
											writeAuditMessage("ERROR", "Failed to rename user directory \"" + userDirectory + "\" to \"" + newUserDirectory + "\"", true);
											try {
												// An IOException here is reported to the audit, log
												// and error marker and the loop moves on.
												FileUtil.copyDir(userDirectory, newUserDirectory);
												writeAuditMessage("INFO", "Copied cache directory \"" + userDirectory + "\" to \"" + newUserDirectory + "\" successfully");
											} catch (IOException e1) {
												log.error("Failed to copy user directory \"" + userDirectory + "\" to \"" + newUserDirectory + "\"");
												writeAuditMessage("ERROR", "Failed to copy user directory \"" + userDirectory + "\" to \"" + newUserDirectory + "\"", true);
											}
										} else {
											writeAuditMessage("INFO", "Renamed cache directory \"" + userDirectory + "\" to \"" + newUserDirectory + "\" successfully");
										}
										
										// A copy is added under the new interval while the old
										// entry is removed, so the map ends with exactly one entry
										// for this directory.
										CacheDataUserDirectory newCacheDataUserDir = CacheDataUserDirectory.copy(cacheDataUserDir);
										if (newCacheDataUserDir != null) {
											// The copy gets the converted key and the new folder
											// so lookups by the new interval name find the renamed
											// data.
											newCacheDataUserDir.setFixedInterval(newFixedInterval);
											newCacheDataUserDir.setDirectory(newUserDirectory);
											// Adds through dirsInfo rather than the clone, so the
											// change lands in the map the cache wrapper holds.
											dirsInfo.addIntervalUserDirectory(newCacheDataUserDir);
											
											// Removal hits the original map; the iterator walks
											// the clone, so no ConcurrentModificationException
											// occurs.
											userDirectories.remove(fixedInterval);
											
											needToSaveWrapper = true;
										}
									}
								}
							}
						}
					}
				}
			}
		}
		
		// Reached even when the wrapper list is null.
		writeAuditMessage("INFO", "Finished updating search engine cache");
	}
	
	/**
	 * Maps an old interval key to its new form while keeping the gdt_ or usr_ prefix: usr_alltime
	 * gives usr_fixed#allData, gdt_last60minute gives gdt_custom#last60minutes, and usr_last#x is
	 * returned unchanged. Returns null for null input or a key without either prefix.
	 */
	protected String convertFixedInterval(File parentDir, String fixedInterval) {
		if (fixedInterval != null) {
			String newFixedInterval = null;
			boolean isGadget = false;
			boolean isUser = false;
			// The prefix is stripped first so the alltime and last tests look at the interval name
			// alone, then restored on return.
			if (fixedInterval.startsWith("gdt_")) {
				newFixedInterval = fixedInterval.substring("gdt_".length());
				isGadget = true;
			} else if (fixedInterval.startsWith("usr_")) {
				newFixedInterval = fixedInterval.substring("usr_".length());
				isUser = true;
			}

			// Non-null only when one of the two prefixes matched.
			if (newFixedInterval != null) {
				// The whole-history interval is renamed to the fixed form.
				if (newFixedInterval.equals("alltime")) {
					newFixedInterval = "fixed#allData";
				} else if (newFixedInterval.startsWith("last") && !newFixedInterval.startsWith("last#")) {
					// Relative intervals get the custom# prefix and a trailing s, e.g.
					// last15minute becomes custom#last15minutes; names already starting with last#
					// skip this step.
					newFixedInterval = "custom#" + newFixedInterval + "s";
				}

				// Exactly one of the two flags is true whenever newFixedInterval is non-null, so
				// one of these returns is taken.
				if (isGadget) {
					return "gdt_" + newFixedInterval;
				} else if (isUser) {
					return "usr_" + newFixedInterval;
				}
			}
		}
		// Also reached for null input.
		return null;
	}

	/**
	 * Removes the platform config cache folder if present; an IOException is logged, marked in the
	 * error file and does not stop the migration.
	 */
	protected void deleteConfigCache() {
		File f = new File(Configuration.ZALMERIO_ROOT_PATH + "platform/configCache");
		if (f.exists()) {
			try {
				writeAuditMessage("INFO", "Started deleting config cache");
				// The one-argument deleteFile is used here, unlike the two-argument call used for
				// the activity folder.
				FileUtil.deleteFile(f);
				writeAuditMessage("INFO", "Finished deleting config cache");
			} catch (IOException e) {
				log.error("Failed to delete config cache", e);
				writeAuditMessage("ERROR", "Failed to delete config cache " + f.getAbsolutePath() + "\n" + e.toString(), true);
			}
		}
	}

	/**
	 * Builds the dashboard apps: with module member permissions in use, dashboards are grouped by
	 * owner and each group becomes its own app; otherwise a single app named Dashboards loads
	 * every dashboard itself.
	 */
	protected void createDashboardsApp() {
		// File.delete only removes a file or an empty folder, so a folder with contents is left in
		// place.
		if (AppsManager.DEPLOYS_APP_USER_DIR.exists()) {
			AppsManager.DEPLOYS_APP_USER_DIR.delete();
		}

		try {
			// The result is discarded; when this lookup throws IOException the code waits ten
			// seconds and carries on, and an interrupt during the wait is ignored.
			SiteManagment.getInstance().getModuleFromId("rootModule");
		} catch (IOException e1) {
			try {
				Thread.sleep(10000);
			} catch (InterruptedException e) {
			}
		}
		
		if (SiteManagment.getInstance().isModuleMembersPermissionsUsed()) {
			// loadDashboards never reads its app argument, so null is accepted here; the result is
			// null only when the user layout folder is missing.
			WidgetsView[] dashboards = loadDashboards(null);
			if (dashboards != null) {
				HashMap<String, List<WidgetsView>> ownerToViews = new HashMap<String, List<WidgetsView>>();

				String owner = null;
				List<WidgetsView> viewsList = null;
				for (int i = 0; i < dashboards.length; i++) {
					owner = dashboards[i].getOwner();
					// Null or blank owners share the key NA, so all ownerless dashboards end up in
					// one app.
					if (owner == null || owner.trim().length() == 0) {
						owner = "NA";
					}
					// Groups dashboards by owner; HashMap iteration later means the apps are
					// created in no fixed order.
					viewsList = ownerToViews.get(owner);
					if (viewsList == null) {
						viewsList = new ArrayList<WidgetsView>();
						ownerToViews.put(owner, viewsList);
					}

					viewsList.add(dashboards[i]);
				}

				// Each owner group becomes one app holding exactly that group's dashboards.
				Iterator<Map.Entry<String, List<WidgetsView>>> it = ownerToViews.entrySet().iterator();
				Map.Entry<String, List<WidgetsView>> entry = null;
				while (it.hasNext()) {
					entry = it.next();
					owner = entry.getKey();
					viewsList = entry.getValue();
					WidgetsView[] views = viewsList.toArray(new WidgetsView[viewsList.size()]);
					
					String name = "Dashboards";
					// Example: owner ops gives the app name Dashboards (ops) with owner ops; the
					// NA group gives Dashboards with no owner.
					boolean hasOwner = !owner.equals("NA");
					if (hasOwner) {
						name += " (" + owner + ")";
					}
					
					// An ownerless app gets a null owner, so its config keeps no owner field.
					createDashboardsApp(name, views, (hasOwner ? owner : null));
				}
			}
		} else {
			// Passing null views makes the three-argument form load the dashboards from disk
			// itself.
			createDashboardsApp("Dashboards");
		}
	}

	/**
	 * Convenience form that lets the app load and convert every dashboard from the user layout
	 * folder.
	 */
	protected void createDashboardsApp(String name) {
		createDashboardsApp(name, null, null);
	}

	/**
	 * Creates and registers one app, then converts the given dashboards, or all from disk when
	 * views is null, and adds each to it. Any exception is logged and marked in the error file but
	 * not rethrown, so the remaining owner apps are still created.
	 */
	protected void createDashboardsApp(String name, WidgetsView[] views, String owner) {
		AppConfig appConfig = new AppConfig();
		appConfig.setName(name);
		// A null owner leaves the config's owner unset.
		if (owner != null) {
			appConfig.setOwner(owner);
		}
		
		try {
			// Builds the deploy in memory with no tasks; nothing is written to disk by this call.
			AppDeploy appDeploy = addNewDeploy(appConfig, null, false);
			if (appDeploy != null) {
				// Registration happens before dashboards are added, so addNewDashboard receives a
				// deploy that is already registered.
				AppsManager.getInstance().addNewDeploy(appConfig, true);
				writeAuditMessage("INFO", "Application \"" + name + "\" created");

				List<WidgetsView> dashboards = null;
				// The disk path loads from DASHBOARDS_USER_PATH; the other path reuses views
				// already grouped by owner.
				if (views == null) {
					dashboards = createDashboards(appDeploy);
				} else {
					dashboards = createDashboards(appDeploy, views);
				}
				
				// Dashboards whose clone failed were already dropped, so every entry here is a
				// converted copy.
				if (dashboards != null) {
					for (int i = 0; i < dashboards.size(); i++) {
						WidgetsView dashboard = dashboards.get(i);
						// Each converted dashboard is handed to AppsManager together with the
						// deploy it belongs to.
						AppsManager.getInstance().addNewDashboard(appDeploy, dashboard, true, true);
					}
				}
				
			}
		} catch (Exception e) {
			// Catches checked and unchecked exceptions alike, so a failure here never reaches
			// doUpgrade's failure path.
			log.error("Failed to add new app deploy " + name, e);
			writeAuditMessage("ERROR", "Failed to add new app deploy " + name + "\n" + e.toString(), true);
		}
	}

	/**
	 * Wraps createAppDeploy and attaches the given tasks, after pointing them at the same config;
	 * null tasks are stored explicitly as null.
	 */
	protected AppDeploy addNewDeploy(AppConfig appConfig, AppTasks appTasks, boolean doSave) throws Exception {
		AppDeploy appDeploy = createAppDeploy(appConfig);
		if (appTasks != null) {
			appTasks.setConfig(appConfig);
			appDeploy.setAppTasks(appTasks);
		} else {
			appDeploy.setAppTasks(null);
		}
		return appDeploy;
	}

	/**
	 * Fills in the config's id and creation time, then derives the deploy's config file path and
	 * the parent folder the app lives in.
	 */
	protected AppDeploy createAppDeploy(AppConfig appConfig) {
		// Must run first so the config has an id and created time before the path and last-update
		// time are derived from them.
		updateNewConfig(appConfig);
		AppDeploy appDeploy = new AppDeploy();
		appDeploy.setConfig(appConfig);
		// The config file path is looked up by the deploy id; its parent folder becomes the app
		// folder where updateDashboard places converted dashboard files.
		String configPath = AppsAdminHelper.getAppConfigPath(appDeploy.getId());
		appDeploy.setConfigPath(configPath);
		File parentFolder = new File(configPath).getParentFile();
		appConfig.setParentFolder(parentFolder);
		// A new app starts with its last update time equal to its creation time.
		appConfig.setLastUpdateTime(appConfig.getCreatedTime());
		return appDeploy;
	}

	/**
	 * Assigns an id only when the config has none or a blank one: the name passed through
	 * replaceSpecialCharectersFromId, then an underscore and the current millis. Configs that
	 * already have an id keep it and their created time.
	 */
	protected void updateNewConfig(AppConfig appConfig) {
		if (appConfig.getId() == null || appConfig.getId().trim().length() == 0) {
			long now = System.currentTimeMillis();
			// Two apps with the same name created in the same millisecond would receive the same
			// id.
			String id = ZalmerioUtil.replaceSpecialCharectersFromId(appConfig.getName());
			id += "_" + now;
			appConfig.setId(id);
			appConfig.setCreatedTime(now);
		}
	}

	/**
	 * Loads every dashboard from the user layout folder and converts it for this app.
	 */
	protected List<WidgetsView> createDashboards(AppDeploy appDeploy) {
		WidgetsView[] views = loadDashboards(appDeploy);
		return createDashboards(appDeploy, views);
	}
	
	/**
	 * Converts each view for the app and returns only the successful copies; null views give an
	 * empty list, never null.
	 */
	protected List<WidgetsView> createDashboards(AppDeploy appDeploy, WidgetsView[] views) {
		List<WidgetsView> newDashboards = new ArrayList<WidgetsView>();

		if (views != null) {
			for (int i = 0; i < views.length; i++) {
				WidgetsView view = views[i];
				WidgetsView newDashboard = updateDashboard(appDeploy, view);
				if (newDashboard != null) {
					newDashboards.add(newDashboard);
				}
			}
		}

		return newDashboards;
	}

	/**
	 * Reads from the fixed user layout folder.
	 */
	protected WidgetsView[] loadDashboards(AppDeploy appDeploy) {
		return loadDashboards(appDeploy, DASHBOARDS_USER_PATH);
	}

	/**
	 * Returns null when the folder is missing and otherwise an array, possibly empty, with home
	 * dashboards listed before portal ones.
	 */
	protected WidgetsView[] loadDashboards(AppDeploy appDeploy, File dir) {
		if (!dir.exists()) {
			return null;
		}

		List<WidgetsView> viewsList = new ArrayList<WidgetsView>();
		// The two view types are read in this order, which sets the order dashboards are converted
		// and added to an app.
		loadDashboards(appDeploy, viewsList, dir, "home");
		loadDashboards(appDeploy, viewsList, dir, "portal");
		return viewsList.toArray(new WidgetsView[viewsList.size()]);
	}

	protected void loadDashboards(AppDeploy appDeploy, List<WidgetsView> viewsList, File dir, String viewType) {
		// Reassigns the parameter to the view type subfolder, e.g. layout/user/portal.
		dir = new File(dir, viewType);
		if (!dir.exists()) {
			return;
		}

		// Only plain files ending in .xml are accepted; subfolders and other files are skipped.
		File[] files = dir.listFiles(new FileFilter() {

			public boolean accept(File pathname) {
				return !pathname.isDirectory() && pathname.getName().endsWith(".xml");
			}

		});

		// listFiles returns null when the folder cannot be read, leaving the list unchanged.
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				File dashboardFile = files[i];
				if (!dashboardFile.isDirectory()) {
					// The name without .xml is computed here but the view itself is built from the
					// file contents.
					String dashboardId = dashboardFile.getName();
					if (dashboardId.endsWith(".xml")) {
						dashboardId = dashboardId.substring(0, dashboardId.length() - ".xml".length());
					}

					// Files that fail to parse give null and are left out of the list.
					WidgetsView view = getWidgetsView(dashboardFile);
					if (view != null) {
						viewsList.add(view);
					}
				}
			}
		}
	}

	/**
	 * Clones the view, moves its file into the app folder and rebuilds its container into portal
	 * columns. Returns null only when cloning fails.
	 */
	protected WidgetsView updateDashboard(AppDeploy appDeploy, WidgetsView view) {
		writeAuditMessage("INFO", "Started updating dashboard \"" + view.getName() + "\"");
		WidgetsView newDashboard = null;
		try {
			// The clone is edited while the original view is still read below for its old
			// container and template.
			newDashboard = (WidgetsView) view.clone();

			String appConfigPath = appDeploy.getConfigPath();
			// Without a config path the clone keeps the file and created time it had before.
			if (appConfigPath != null && appConfigPath.trim().length() > 0) {
				File appConfigDir = (new File(appConfigPath)).getParentFile();
				// The file name comes from the dashboard id, e.g. id sales gives sales.xml beside
				// the app config file.
				File configFile = new File(appConfigDir, newDashboard.getId() + ".xml");
				newDashboard.setFile(configFile);
				newDashboard.setCreatedTime(System.currentTimeMillis());
			}

			// Offline dashboards get the data generation interval none so no data is produced for
			// them.
			if (view.isOffline()) {
				newDashboard.getWidgetsInfo().setDataGenerationInterval("none");
			}

			// The clone always receives a fresh container; if the old one is not a portal
			// container, the new one is left without layouts.
			PortalColumnsWidgetsViewContainer newContainer = new PortalColumnsWidgetsViewContainer();
			newDashboard.setContainer(newContainer);

			List<PortalWidgetsLayout> newLayoutsList = new ArrayList<PortalWidgetsLayout>();

			// Template info is read from the original view, not from the clone.
			WidgetsViewInfo widgetsInfo = view.getWidgetsInfo();
			PortalWidgetsLayout pinTopLayout = null;
			String templateKey = widgetsInfo.getTemplateKey();
			boolean isTemplate3 = false;
			boolean isTemplate4 = false;
			// template3 pins the gadgets of the first old column to the top, template4 those of
			// the last column; any other key maps columns one to one.
			if (templateKey != null && (templateKey.equals("template3") || templateKey.equals("template4"))) {
				isTemplate3 = templateKey.equals("template3");
				isTemplate4 = templateKey.equals("template4");
				pinTopLayout = new PortalWidgetsLayout();
				pinTopLayout.setId("pin-top-colmn");
			}
			
			List<PortalGadget> tempGadgets = new ArrayList<PortalGadget>();

			// Walks every old column; each column that is neither the pinned one becomes a new
			// column named column-0, column-1 and so on.
			WidgetsViewContainer container = view.getContainer();
			if (container instanceof PortalWidgetsViewContainer) {
				PortalWidgetsViewContainer portalContainer = (PortalWidgetsViewContainer) container;
				// Example: template3 with three old columns sends column 0 to the pin-top layout
				// and columns 1 and 2 to column-0 and column-1.
				PortalWidgetsLayout[] layouts = portalContainer.getLayouts();
				if (layouts != null) {
					PortalWidgetsLayout layout = null;
					PortalWidgetsLayout newLayout = null;
					PortalGadget gadget = null;
					PortalGadget newGadget = null;
					int id = 0;

					for (int i = 0; i < layouts.length; i++) {
						layout = layouts[i];
						newLayout = null;

						// Columns with no gadgets are handled by the else branch below.
						PortalGadget[] gadgets = layout.getGadgets();
						if (gadgets != null && gadgets.length > 0) {
							for (int j = 0; j < gadgets.length; j++) {
								gadget = gadgets[j];
								// Every gadget is converted, including hidden ones, so each still
								// produces its own audit message; only displayable ones with a
								// result are placed.
								newGadget = createNewPortalGadget(appDeploy, newDashboard, gadget);
								
								if (i == 0 && isTemplate3) {
									if (pinTopLayout != null) {
										if (gadget.isCanBeDisplayed() && newGadget != null) {
											pinTopLayout.addGadget(newGadget);
										}
									} else {
										tempGadgets.add(newGadget);
									}
								} else if (i == (layouts.length - 1) && isTemplate4) {
									if (pinTopLayout != null) {
										if (gadget.isCanBeDisplayed() && newGadget != null) {
											pinTopLayout.addGadget(newGadget);
										}
									} else {
										tempGadgets.add(newGadget);
									}
								} else {
									// The column is created lazily on its first gadget, so the id
									// counter only advances for columns that are kept.
									if (newLayout == null) {
										newLayout = new PortalWidgetsLayout();
										newLayout.setId("column-" + (id++));
									}
									// A column whose gadgets were all hidden or discarded is still
									// kept, just empty.
									if (gadget.isCanBeDisplayed() && newGadget != null) {
										newLayout.addGadget(newGadget);
									}
								}
							}
						} else if ((i != 0 || !isTemplate3) && (i != (layouts.length - 1) || !isTemplate4)) {
							// An empty old column still yields an empty new column, unless it is
							// the pinned column of a template3 or template4 dashboard.
							newLayout = new PortalWidgetsLayout();
							newLayout.setId("column-" + (id++));
						}
						// Only non-pinned columns are added; the pinned column's gadgets live in
						// pinTopLayout.
						if (newLayout != null) {
							newLayoutsList.add(newLayout);
						}
					}

					if (tempGadgets.size() > 0 && newLayoutsList.size() == 2) {
						PortalWidgetsLayout leftLayout = newLayoutsList.get(0);
						PortalWidgetsLayout rightLayout = newLayoutsList.get(1);

						PortalGadget newTempGadget = null;
						boolean addFirst = isTemplate3;
						for (int i = 0; i < tempGadgets.size(); i++) {
							newTempGadget = tempGadgets.get(i);

							if (newTempGadget != null) {
								PortalWidgetsLayout targetLayout = ((i % 2) == 0 ? leftLayout : rightLayout);
								targetLayout.addGadget(newTempGadget, addFirst);
							}
						}
					}
				}

				// Columns keep the order of the old ones, minus the pinned one.
				newContainer.setLayouts(newLayoutsList.toArray(new PortalWidgetsLayout[newLayoutsList.size()]));
				// The pin-top layout is attached only when it received at least one gadget.
				if (pinTopLayout != null && pinTopLayout.getGadgets() != null && pinTopLayout.getGadgets().length > 0) {
					newContainer.setPinTopLayout(pinTopLayout);
				}
			}
		} catch (CloneNotSupportedException e) {
			// The dashboard is reported and dropped; createDashboards skips the null result.
			log.error("Failed to clone dashboard " + view.getName(), e);
			writeAuditMessage("ERROR", "Failed to clone dashboard \"" + view.getName() + "\"\n" + e.toString(), true);
			return null;
		}

		writeAuditMessage("INFO", "Finished updating dashboard \"" + view.getName() + "\"");
		
		return newDashboard;
	}

	/**
	 * Fetches any cached data for the old gadget, builds a new gadget for the app and dashboard,
	 * converts its preferences with the converter matched by spec URL, stores the cached data
	 * under the new gadget's request, and returns it. Returns null for a null spec URL or an
	 * unrecognised gadget type.
	 */
	protected PortalGadget createNewPortalGadget(AppDeploy appDeploy, WidgetsView dashboard, PortalGadget gadget) {
		// The request is derived from the old gadget so its existing cache entry can be found
		// before conversion.
		WidgetDataHandlerRequest widgetDataHandlerRequest = getWidgetDataHandlerRequest(gadget);
		UIDataResult uiDataResult = null;
		WidgetsDataCache widgetDataCache = null;
		if (widgetDataHandlerRequest != null) {
			// A user filter key means the data was stored in the per-user cache rather than the
			// shared one.
			if (widgetDataHandlerRequest.getUserFilterKey() != null) { // localized widget
				widgetDataCache = ZalmeRioWidgetsManager.getIntsance().getWidgetsDataManager().getUserWidgetsDataCache();
			} else {
				widgetDataCache = ZalmeRioWidgetsManager.getIntsance().getWidgetsDataManager().getWidgetsDataCache();
			}

			// Leaves uiDataResult null when no cache is available, which skips the copy step
			// below.
			if (widgetDataCache != null) {
				uiDataResult = widgetDataCache.getWidgetData(widgetDataHandlerRequest);
			}
		}

		String specUrl = gadget.getSpecUrl();
		PortalGadget newGadget = null;
		JSONObject newGadgetUserPrefsJsonObj = null;
		
		// A gadget without a spec URL is returned as null with no audit message.
		if (specUrl != null) {
			newGadget = createPortalGadget(appDeploy, dashboard, gadget);

			// Dispatch is by substring of the spec URL; each file name tested is distinct, so at
			// most one branch matches.
			if (specUrl.indexOf("searchResultOverTime.xml") != -1) {
				newGadgetUserPrefsJsonObj = updateSearchResultOverTimeGadget(appDeploy, dashboard, gadget, newGadget);
			} else if (specUrl.indexOf("searchResultEvents.xml") != -1) {
				newGadgetUserPrefsJsonObj = updateSearchResultEventsGadget(appDeploy, dashboard, gadget, newGadget);
			} else if (specUrl.indexOf("searchResultChart.xml") != -1) {
				newGadgetUserPrefsJsonObj = updateSearchResultChartGadget(appDeploy, dashboard, gadget, newGadget);
			} else if (specUrl.indexOf("searchResultTable.xml") != -1) {
				newGadgetUserPrefsJsonObj = updateSearchResultTableGadget(appDeploy, dashboard, gadget, newGadget);
			} else if (specUrl.indexOf("logFilterOverTime.xml") != -1) {
				newGadgetUserPrefsJsonObj = updateLogFilterOverTimeGadget(appDeploy, dashboard, gadget, newGadget);
			} else if (specUrl.indexOf("logFilterEvents.xml") != -1) {
				newGadgetUserPrefsJsonObj = updateLogFilterEventsGadget(appDeploy, dashboard, gadget, newGadget);
			} else if (specUrl.indexOf("logFilterChart.xml") != -1) {
				newGadgetUserPrefsJsonObj = updateLogFilterChartGadget(appDeploy, dashboard, gadget, newGadget);
			} else if (specUrl.indexOf("logFilterTable.xml") != -1) {
				newGadgetUserPrefsJsonObj = updateLogFilterTableGadget(appDeploy, dashboard, gadget, newGadget);
			} else if (specUrl.indexOf("dataSummaryOverTime.xml") != -1) {
				newGadgetUserPrefsJsonObj = updateDataSummaryOverTimeGadget(appDeploy, dashboard, gadget, newGadget);
			} else if (specUrl.indexOf("dataSummaryChart.xml") != -1) {
				newGadgetUserPrefsJsonObj = updateDataSummaryChartGadget(appDeploy, dashboard, gadget, newGadget);
			} else if (specUrl.indexOf("geoIPChart.xml") != -1) {
				newGadgetUserPrefsJsonObj = updateGeoIPChartGadget(appDeploy, dashboard, gadget, newGadget);
			} else if (specUrl.indexOf("dataSummaryTable.xml") != -1) {
				newGadgetUserPrefsJsonObj = updateDataSummaryTableGadget(appDeploy, dashboard, gadget, newGadget);
			}  else if (specUrl.indexOf("dataSummaryTransactionsTable.xml") != -1) {
				// Types with no special conversion copy their preferences unchanged and only set
				// the gadget type.
				newGadgetUserPrefsJsonObj = updateGeneralGadget("dataSummaryTransactionsTable", appDeploy, dashboard, gadget, newGadget);
			} else if (specUrl.indexOf("analyticsProblemsOverTime.xml") != -1) {
				newGadgetUserPrefsJsonObj = updateAnalyticsProblemsOverTimeGadget(appDeploy, dashboard, gadget, newGadget);
				// Analytics gadgets additionally have their entity selection rewritten into a
				// search in-clause.
				updateGeneralAnalyticsGadget(appDeploy, dashboard, newGadget, newGadgetUserPrefsJsonObj);
			} else if (specUrl.indexOf("analyticsRecentServerProblems.xml") != -1) {
				newGadgetUserPrefsJsonObj = updateGeneralGadget("analyticsRecentServerProblems", appDeploy, dashboard, gadget, newGadget);
				updateGeneralAnalyticsGadget(appDeploy, dashboard, newGadget, newGadgetUserPrefsJsonObj);
			} else if (specUrl.indexOf("analyticsRecentLogProblems.xml") != -1) {
				newGadgetUserPrefsJsonObj = updateGeneralGadget("analyticsRecentLogProblems", appDeploy, dashboard, gadget, newGadget);
				updateGeneralAnalyticsGadget(appDeploy, dashboard, newGadget, newGadgetUserPrefsJsonObj);
			} else {
				// Unrecognised gadget types are dropped from the dashboard.
				writeAuditMessage("INFO", "Discarding gadget \"" + gadget.getTitle() + "\" of dashboard " + dashboard.getName() + "\"");
				return null;
			}
			
			if (newGadget != null) {
				// Runs after the type-specific step so the time range fields it reads and removes
				// are already in the JSON.
				updateGadgetUserPrefs(appDeploy, dashboard, newGadget, newGadgetUserPrefsJsonObj);
				
				// Cached data is copied only when the old gadget had a data entry and a cache was
				// resolved for it.
				if (uiDataResult != null && widgetDataCache != null) {
					AppInitRequest appInitRequest = new AppInitRequest();
					appInitRequest.setAppId(appDeploy.getId());
					appInitRequest.setDashboardId(dashboard.getId());
					if (widgetDataHandlerRequest != null && widgetDataHandlerRequest.getUserContext() != null) {
						appInitRequest.setUserContext(widgetDataHandlerRequest.getUserContext());
					}
					
					// The new request is keyed on the converted gadget, so the copied data is
					// found under the new app and dashboard.
					WidgetDataHandlerRequest newWidgetDataHandlerRequest = newGadget.getWidgetDataHandlerRequest();
					widgetDataCache.storeGadgetData(newWidgetDataHandlerRequest, uiDataResult);
					
				}
				
				writeAuditMessage("INFO", "Gadget \"" + newGadget.getTitle() + "\" of dashboard " + dashboard.getName() + " updated successfully");
			} else {
				// Reached when the converter branch still leaves newGadget null.
				writeAuditMessage("WARN", "Failed to update gadget \"" + gadget.getTitle() + "\" of dashboard " + dashboard.getName() + "\"");
			}
		}

		return newGadget;
	}

	/**
	 * The new gadget keeps the old gadget's id and is bound to the new app and dashboard; type and
	 * preferences are filled in later.
	 */
	protected PortalGadget createPortalGadget(AppDeploy appDeploy, WidgetsView dashboard, PortalGadget gadget) {
		PortalGadget newGadget = new PortalGadget();
		newGadget.setId(gadget.getId());
		newGadget.setAppId(appDeploy.getId());
		newGadget.setDashboardId(dashboard.getId());
		return newGadget;
	}
	
	/**
	 * Replaces the three old time fields with a single xplg_timeRange, copies the title to the
	 * gadget, drops the refresh interval and gadget id, and stores the result as a JSON string.
	 * Does nothing when the preferences are null.
	 */
	protected void updateGadgetUserPrefs(AppDeploy appDeploy, WidgetsView dashboard, PortalGadget newGadget, JSONObject userPrefsJsonObj) {
		if (userPrefsJsonObj != null) {
			// Stays default when the fields do not describe a range this method recognises.
			String xplg_timeRange = "default";
			// Each preference is an object holding its text under value, as built by the
			// type-specific converters.
			JSONObject xplg_timeTypeObj = (JSONObject) userPrefsJsonObj.get("xplg_timeType");
			String xplg_timeType = (xplg_timeTypeObj != null ? (String) xplg_timeTypeObj.get("value") : null);
			JSONObject xplg_timeUnitObj = (JSONObject) userPrefsJsonObj.get("xplg_timeUnit");
			String xplg_timeUnit = (xplg_timeUnitObj != null ? (String) xplg_timeUnitObj.get("value") : null);
			JSONObject xplg_timeAmountObj = (JSONObject) userPrefsJsonObj.get("xplg_timeAmount");
			String xplg_timeAmount = (xplg_timeAmountObj != null ? (String) xplg_timeAmountObj.get("value") : null);

			// A usable range is either the allTime type or a non-empty unit plus a non-empty
			// amount.
			if ((xplg_timeType != null && xplg_timeType.equals("allTime")) || ((xplg_timeUnit != null && xplg_timeUnit.length() > 0) && (xplg_timeAmount != null && xplg_timeAmount.length() > 0))) {
				// allTime maps to fixed#allData regardless of unit and amount.
				if (xplg_timeType != null && xplg_timeType.equals("allTime")) {
					xplg_timeRange = "fixed#allData";
				} else if (xplg_timeType == null || xplg_timeType.equals("last") || xplg_timeType.equals("null")) {
					// Example: type last, amount 15 and unit minute give custom#last15minutes; a
					// missing type or the text null is treated like last.
					xplg_timeRange = "custom#last" + xplg_timeAmount + xplg_timeUnit + "s";
				}
			} else {
				// The warning names the gadget by its title preference, or NA when there is none.
				JSONObject xplg_titleObj = (JSONObject)userPrefsJsonObj.get("xplg_title");
				String xplg_title = (xplg_titleObj != null ? (String)xplg_titleObj.get("value") : "NA");
				writeAuditMessage("WARN", "Using default time range for gadget \"" + xplg_title + "\" of dashboard \"" + dashboard.getName() + "\"");
			}

			// Removed in every case, so the old fields never reach the new gadget.
			userPrefsJsonObj.remove("xplg_timeType");
			userPrefsJsonObj.remove("xplg_timeUnit");
			userPrefsJsonObj.remove("xplg_timeAmount");

			JSONObject xplg_timeRangeObj = new JSONObject();
			xplg_timeRangeObj.put("value", xplg_timeRange);
			// Written after the removals, so only the combined range remains.
			userPrefsJsonObj.put("xplg_timeRange", xplg_timeRangeObj);

			// The title preference also becomes the gadget's visible title.
			JSONObject xplg_titleObj = (JSONObject) userPrefsJsonObj.get("xplg_title");
			if (xplg_titleObj != null) {
				String xplg_title = (String) xplg_titleObj.get("value");
				if (xplg_title != null) {
					newGadget.setTitle(xplg_title);
				}
			}

			userPrefsJsonObj.remove("xplg_refreshInterval");
			userPrefsJsonObj.remove("xplg_gadgetId");

			// The gadget stores preferences as the serialized JSON text, e.g.
			// {"xplg_timeRange":{"value":"fixed#allData"}}.
			newGadget.setUserPrefs(userPrefsJsonObj.toJSONString());
		}
	}

	/**
	 * Copies every preference into {"value": ...} form, translating xplg_graphType into a gadget
	 * type and chart value, then sets the UI prefs and forces a chart result with a time x-axis.
	 * Returns null when the old gadget has no preferences.
	 */
	protected JSONObject updateSearchResultOverTimeGadget(AppDeploy appDeploy, WidgetsView dashboard, PortalGadget gadget, PortalGadget newGadget) {
		// Later converters reuse this one for log filter and data summary gadgets.
		Properties userPrefsProp = gadget.getUserPrefsAsProperties();
		JSONObject userPrefsJsonObj = null;
		if (userPrefsProp != null) {
			userPrefsJsonObj = new JSONObject();
			// Each key is copied once; Properties iteration order is not fixed, which does not
			// matter because keys are unique.
			Iterator<Map.Entry<Object, Object>> it = userPrefsProp.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<Object, Object> entry = it.next();
				String key = (String) entry.getKey();
				String value = (String) entry.getValue();
				JSONObject userPrefJsonObj = new JSONObject();
				
				// bar and stack both become a column chart value, differing in gadget type:
				// columnChart versus stackedColumnChart.
				if (key.equals("xplg_graphType")) {
					if (value.equals("bar")) {
						newGadget.setGadgetType("columnChart");
						userPrefJsonObj.put("value", "column");
					} else if (value.equals("stack")) {
						newGadget.setGadgetType("stackedColumnChart");
						userPrefJsonObj.put("value", "column");
					} else if (value.equals("line")) {
						newGadget.setGadgetType("lineSplineChart");
						userPrefJsonObj.put("value", "line");
					}
				} else {
					// Any graph type other than bar, stack or line leaves this key's object
					// without a value.
					userPrefJsonObj.put("value", value);
				}
				
				userPrefsJsonObj.put(key, userPrefJsonObj);
			}

			// Called after the loop because the UI prefs depend on the gadget type the loop set.
			updateGadgetUIPrefs(newGadget);	
			// Over-time gadgets always produce a chart with time on the x-axis.
			JSONObject xplg_resultTypeObj = new JSONObject();
			xplg_resultTypeObj.put("value", "chart");
			userPrefsJsonObj.put("xplg_resultType", xplg_resultTypeObj);
			
			JSONObject xplg_xAxisObj = new JSONObject();
			xplg_xAxisObj.put("value", "time");
			userPrefsJsonObj.put("xplg_xAxis", xplg_xAxisObj);
		}
		return userPrefsJsonObj;
	}

	/**
	 * Copies every preference and uses xplg_viewType to choose a table or events gadget, adding a
	 * matching xplg_resultType. Returns null when the old gadget has no preferences.
	 */
	protected JSONObject updateSearchResultEventsGadget(AppDeploy appDeploy, WidgetsView dashboard, PortalGadget gadget, PortalGadget newGadget) {
		Properties userPrefsProp = gadget.getUserPrefsAsProperties();
		JSONObject userPrefsJsonObj = null;
		if (userPrefsProp != null) {
			userPrefsJsonObj = new JSONObject();
			Iterator<Map.Entry<Object, Object>> it = userPrefsProp.entrySet().iterator();
			String xplgViewType = null;
			while (it.hasNext()) {
				Map.Entry<Object, Object> entry = it.next();
				String key = (String) entry.getKey();
				String value = (String) entry.getValue();
				JSONObject userPrefJsonObj = new JSONObject();
				
				if (key.equals("xplg_viewType")) {
					// table maps to the result type tableOrEvents while events keeps its own name.
					if (value.equals("table")) {
						newGadget.setGadgetType("table");
						xplgViewType = "tableOrEvents";
					} else if (value.equals("events")) {
						newGadget.setGadgetType("events");
						xplgViewType = "events";
					}
					userPrefJsonObj.put("value", value);
				} else {
					userPrefJsonObj.put("value", value);
				}
				
				userPrefsJsonObj.put(key, userPrefJsonObj);
			}
			
			// With any other view type no result type is added and the gadget type stays unset.
			if (xplgViewType != null) {
				JSONObject xplg_resultTypeObj = new JSONObject();
				xplg_resultTypeObj.put("value", xplgViewType);
				userPrefsJsonObj.put("xplg_resultType", xplg_resultTypeObj);
			}
		}
		return userPrefsJsonObj;
	}
	
	/**
	 * Converts chart preferences: bar becomes a column chart with a label x-axis, pie a pie chart,
	 * and xplg_groupBy is moved, kept or dropped depending on the graph type and whether the query
	 * is a function query.
	 */
	protected JSONObject updateSearchResultChartGadget(AppDeploy appDeploy, WidgetsView dashboard, PortalGadget gadget, PortalGadget newGadget) {
		Properties userPrefsProp = gadget.getUserPrefsAsProperties();
		JSONObject userPrefsJsonObj = null;
		if (userPrefsProp != null) {
			// Read up front so the groupBy decision in the loop does not depend on the order keys
			// are visited.
			String xplg_graphType = (String) userPrefsProp.get("xplg_graphType");
			String xplg_searchQuery = (String)userPrefsProp.get("xplg_searchQuery");
			boolean isComplex = false;
			// A function query counts as complex; a null query or a null parse response counts as
			// simple.
			if (xplg_searchQuery != null) {
				SearchQueryParseResponse response = SearchUtil.getSearchQueryParseResponse(gadget.getUserContext(), xplg_searchQuery);
				if (response != null) {
					isComplex = response.isFunctionQuery();
				}
			}
			
			// Created here, so the bar branch can add xplg_xAxis into it during the loop.
			userPrefsJsonObj = new JSONObject();
			Iterator<Map.Entry<Object, Object>> it = userPrefsProp.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<Object, Object> entry = it.next();
				String key = (String) entry.getKey();
				String value = (String) entry.getValue();
				JSONObject userPrefJsonObj = new JSONObject();

				// The graph type entry is always stored, even when it is neither bar nor pie and
				// its object holds no value.
				if (key.equals("xplg_graphType")) {
					if (value.equals("bar")) {
						newGadget.setGadgetType("columnChart");
						userPrefJsonObj.put("value", "column");
						JSONObject xplg_xAxisObj = new JSONObject();
						xplg_xAxisObj.put("value", "label");
						userPrefsJsonObj.put("xplg_xAxis", xplg_xAxisObj);
					} else if (value.equals("pie")) {
						newGadget.setGadgetType("pieChart");
						userPrefJsonObj.put("value", "pie");
					}

					userPrefsJsonObj.put(key, userPrefJsonObj);
				} else {
					// For a simple bar chart, groupBy is stored under xplg_viewGroupType instead
					// of its own key.
					if (!isComplex && key.equals("xplg_groupBy") && xplg_graphType != null && xplg_graphType.equals("bar")) {
						userPrefJsonObj.put("value", value);
						userPrefsJsonObj.put("xplg_viewGroupType", userPrefJsonObj);
					} else if (isComplex && key.equals("xplg_groupBy")) {
						// For function queries groupBy is dropped from the new preferences.
						continue;
					} else {
						userPrefJsonObj.put("value", value);
						userPrefsJsonObj.put(key, userPrefJsonObj);
					}
				}
			}

			// Uses the type set in the loop, e.g. columnChart gives the column chart UI prefs.
			updateGadgetUIPrefs(newGadget);
			JSONObject xplg_resultTypeObj = new JSONObject();
			xplg_resultTypeObj.put("value", "chart");
			userPrefsJsonObj.put("xplg_resultType", xplg_resultTypeObj);
		}
		return userPrefsJsonObj;
	}

	/**
	 * Sets a fixed UI preference string for five gadget types; any other or null type leaves the
	 * UI prefs untouched.
	 */
	protected void updateGadgetUIPrefs(PortalGadget newGadget) {
		// Example: stackedColumnChart gets
		// {"chart.type":"column","column.type":"{chart.type}.stacked"}.
		String gadgetType = newGadget.getGadgetType();
		if (gadgetType != null) {
			if (gadgetType.equals("columnChart")) {
				newGadget.setUiPrefs("{\"chart.type\":\"column\",\"column.type\":\"{chart.type}\"}");
			} else if (gadgetType.equals("stackedColumnChart")) {
				newGadget.setUiPrefs("{\"chart.type\":\"column\",\"column.type\":\"{chart.type}.stacked\"}");
			} else if (gadgetType.equals("line")) {
				newGadget.setUiPrefs("{\"chart.type\":\"spline\"}");
			} else if (gadgetType.equals("pieChart")) {
				newGadget.setUiPrefs("{\"pie.type\":\"null\"}");
			} else if (gadgetType.equals("analyticsProblemsOverTime")) {
				newGadget.setUiPrefs("{\"area.type\":\"areaspline\"}");
			}
		}
	}
	
	/**
	 * Copies every preference unchanged, chooses table for function queries and tableSummary
	 * otherwise, and sets the result type to table. Returns null when the old gadget has no
	 * preferences.
	 */
	protected JSONObject updateSearchResultTableGadget(AppDeploy appDeploy, WidgetsView dashboard, PortalGadget gadget, PortalGadget newGadget) {
		Properties userPrefsProp = gadget.getUserPrefsAsProperties();
		JSONObject userPrefsJsonObj = null;
		if (userPrefsProp != null) {
			// Parsed with the old gadget's user context, so the result matches how that user's
			// query was read.
			String xplg_searchQuery = (String)userPrefsProp.get("xplg_searchQuery");
			boolean isComplex = false;
			if (xplg_searchQuery != null) {
				SearchQueryParseResponse response = SearchUtil.getSearchQueryParseResponse(gadget.getUserContext(), xplg_searchQuery);
				if (response != null) {
					isComplex = response.isFunctionQuery();
				}
			}
			
			userPrefsJsonObj = new JSONObject();
			Iterator<Map.Entry<Object, Object>> it = userPrefsProp.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<Object, Object> entry = it.next();
				String key = (String) entry.getKey();
				String value = (String) entry.getValue();
				JSONObject userPrefJsonObj = new JSONObject();

				userPrefJsonObj.put("value", value);
				userPrefsJsonObj.put(key, userPrefJsonObj);
			}
			
			// Function queries keep raw rows while plain queries get the summary table.
			if (isComplex) {
				newGadget.setGadgetType("table");
			} else {
				newGadget.setGadgetType("tableSummary");
			}

			JSONObject xplg_resultTypeObj = new JSONObject();
			xplg_resultTypeObj.put("value", "table");
			userPrefsJsonObj.put("xplg_resultType", xplg_resultTypeObj);
		}
		return userPrefsJsonObj;
	}
	
	/**
	 * Log filter gadgets first go through the search-result converter of the same shape; their log
	 * and filter ids are then rewritten into a search query.
	 */
	protected JSONObject updateLogFilterOverTimeGadget(AppDeploy appDeploy, WidgetsView dashboard, PortalGadget gadget, PortalGadget newGadget) {
		JSONObject userPrefsJsonObj = updateSearchResultOverTimeGadget(appDeploy, dashboard, gadget, newGadget);
		// Skips the rewrite when the converter returned null.
		convertFiltersToQueries(appDeploy, dashboard, userPrefsJsonObj, newGadget);
		return userPrefsJsonObj;
	}
	
	protected JSONObject updateLogFilterEventsGadget(AppDeploy appDeploy, WidgetsView dashboard, PortalGadget gadget, PortalGadget newGadget) {
		JSONObject userPrefsJsonObj = updateSearchResultEventsGadget(appDeploy, dashboard, gadget, newGadget);
		convertFiltersToQueries(appDeploy, dashboard, userPrefsJsonObj, newGadget);
		return userPrefsJsonObj;
	}
	
	protected JSONObject updateLogFilterChartGadget(AppDeploy appDeploy, WidgetsView dashboard, PortalGadget gadget, PortalGadget newGadget) {
		JSONObject userPrefsJsonObj = updateSearchResultChartGadget(appDeploy, dashboard, gadget, newGadget);
		convertFiltersToQueries(appDeploy, dashboard, userPrefsJsonObj, newGadget);
		return userPrefsJsonObj;
	}
	
	protected JSONObject updateLogFilterTableGadget(AppDeploy appDeploy, WidgetsView dashboard, PortalGadget gadget, PortalGadget newGadget) {
		JSONObject userPrefsJsonObj = updateSearchResultTableGadget(appDeploy, dashboard, gadget, newGadget);
		convertFiltersToQueries(appDeploy, dashboard, userPrefsJsonObj, newGadget);
		return userPrefsJsonObj;
	}
	
	/**
	 * Data summary gadgets share the search-result conversion without any filter rewrite.
	 */
	protected JSONObject updateDataSummaryOverTimeGadget(AppDeploy appDeploy, WidgetsView dashboard, PortalGadget gadget, PortalGadget newGadget) {
		return updateSearchResultOverTimeGadget(appDeploy, dashboard, gadget, newGadget);
	}
	
	protected JSONObject updateDataSummaryChartGadget(AppDeploy appDeploy, WidgetsView dashboard, PortalGadget gadget, PortalGadget newGadget) {
		return updateSearchResultChartGadget(appDeploy, dashboard, gadget, newGadget);
	}
	
	protected JSONObject updateDataSummaryTableGadget(AppDeploy appDeploy, WidgetsView dashboard, PortalGadget gadget, PortalGadget newGadget) {
		return updateSearchResultTableGadget(appDeploy, dashboard, gadget, newGadget);
	}
	
	/**
	 * Copies every preference and chooses a city or country map from xplg_groupType, then marks
	 * the handler type as geoIPChart. Returns null when the old gadget has no preferences.
	 */
	protected JSONObject updateGeoIPChartGadget(AppDeploy appDeploy, WidgetsView dashboard, PortalGadget gadget, PortalGadget newGadget) {
		Properties userPrefsProp = gadget.getUserPrefsAsProperties();
		JSONObject userPrefsJsonObj = null;
		if (userPrefsProp != null) {
			userPrefsJsonObj = new JSONObject();
			Iterator<Map.Entry<Object, Object>> it = userPrefsProp.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<Object, Object> entry = it.next();
				String key = (String) entry.getKey();
				String value = (String) entry.getValue();
				JSONObject userPrefJsonObj = new JSONObject();
				
				// Any other group type leaves the gadget type unset.
				if (key.equals("xplg_groupType")) {
					if (value.equals("country:region:city")) {
						newGadget.setGadgetType("citiesMap");
					} else if (value.equals("country")) {
						newGadget.setGadgetType("countriesMap");
					}
				}

				// The group type is copied as well as read.
				userPrefJsonObj.put("value", value);
				userPrefsJsonObj.put(key, userPrefJsonObj);
			}
			
			// Runs after the loop so it sees the map type chosen there.
			updateGadgetUIPrefs(newGadget);
			JSONObject xplg_handlerTypeObj = new JSONObject();
			xplg_handlerTypeObj.put("value", "geoIPChart");
			userPrefsJsonObj.put("xplg_handlerType", xplg_handlerTypeObj);
		}
		return userPrefsJsonObj;
	}
	
	/**
	 * Copies every preference unchanged and sets the given gadget type; the type is set even when
	 * there are no preferences and null is returned.
	 */
	protected JSONObject updateGeneralGadget(String gadgetType, AppDeploy appDeploy, WidgetsView dashboard, PortalGadget gadget, PortalGadget newGadget) {
		Properties userPrefsProp = gadget.getUserPrefsAsProperties();
		JSONObject userPrefsJsonObj = null;
		if (userPrefsProp != null) {
			userPrefsJsonObj = new JSONObject();
			Iterator<Map.Entry<Object, Object>> it = userPrefsProp.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<Object, Object> entry = it.next();
				String key = (String) entry.getKey();
				String value = (String) entry.getValue();
				JSONObject userPrefJsonObj = new JSONObject();
				
				userPrefJsonObj.put("value", value);
				userPrefsJsonObj.put(key, userPrefJsonObj);
			}

			// Reads whatever gadget type the new gadget holds at this point, before the type below
			// is set.
			updateGadgetUIPrefs(newGadget);
		}
		
		if (gadgetType != null) {
			newGadget.setGadgetType(gadgetType);
		}
		
		return userPrefsJsonObj;
	}
	
	/**
	 * Copies every preference, forcing xplg_chartViewType to js, then sets the
	 * analyticsProblemsOverTime type with its areaspline UI prefs and a line graph. Returns null
	 * when the old gadget has no preferences.
	 */
	protected JSONObject updateAnalyticsProblemsOverTimeGadget(AppDeploy appDeploy, WidgetsView dashboard, PortalGadget gadget, PortalGadget newGadget) {
		Properties userPrefsProp = gadget.getUserPrefsAsProperties();
		JSONObject userPrefsJsonObj = null;
		if (userPrefsProp != null) {
			userPrefsJsonObj = new JSONObject();
			Iterator<Map.Entry<Object, Object>> it = userPrefsProp.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<Object, Object> entry = it.next();
				String key = (String) entry.getKey();
				String value = (String) entry.getValue();
				JSONObject userPrefJsonObj = new JSONObject();
				
				if (key.equals("xplg_chartViewType")) {
					userPrefJsonObj.put("value", "js");
				} else {
					userPrefJsonObj.put("value", value);
				}
																
				userPrefsJsonObj.put(key, userPrefJsonObj);
			}
			
			// Set before updateGadgetUIPrefs so the areaspline branch matches.
			newGadget.setGadgetType("analyticsProblemsOverTime");
			updateGadgetUIPrefs(newGadget);
			JSONObject xplg_graphTypeObj = new JSONObject();
			xplg_graphTypeObj.put("value", "line");
			userPrefsJsonObj.put("xplg_graphType", xplg_graphTypeObj);
		}
		
		return userPrefsJsonObj;
	}
	
	/**
	 * Rewrites xplg_analyticsEntities from a list of log and folder ids into a comma-joined search
	 * in-clause, optionally prefixed with an app tag or server id. Stores an empty string when
	 * nothing resolves; does nothing for null preferences.
	 */
	protected void updateGeneralAnalyticsGadget(AppDeploy appDeploy, WidgetsView dashboard, PortalGadget newGadget, JSONObject userPrefsJsonObj) {
		String xplg_analyticsEntitiesType = null;
		String xplg_analyticsEntities = null;
		if (userPrefsJsonObj != null) {
			// Each value was stored as an object with a value field by the converter that ran
			// before this.
			Iterator<Map.Entry<Object, Object>> it = userPrefsJsonObj.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<Object, Object> entry = it.next();
				String key = (String) entry.getKey();
				JSONObject jsonObject = (JSONObject) entry.getValue();
				if (jsonObject != null) {
					String value = (String) jsonObject.get("value");
					if (key.equals("xplg_analyticsEntitiesType")) {
						xplg_analyticsEntitiesType = value;
					} else if (key.equals("xplg_analyticsEntities")) {
						xplg_analyticsEntities = value;
					}
				}
			}
			
			// Only these two entity types let an id carry a prefix before @.
			boolean isApplications = (xplg_analyticsEntitiesType != null && xplg_analyticsEntitiesType.equals("applications"));
			boolean isServers = (xplg_analyticsEntitiesType != null && xplg_analyticsEntitiesType.equals("servers"));
			
			String inClause = null;
			// Per-call cache of app id to name, shared by the log and folder loops so each app is
			// looked up once.
			HashMap<String, String> apps = new HashMap<String, String>();
			MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();
			if (xplg_analyticsEntitiesType != null && xplg_analyticsEntities != null) {
				// The parameter is split into parts; exactly four are required and only the first
				// two, logs and folders, are read.
				String[] xplgAnalyticsEntitiesArr = HealthViewHelper.getAnalyticsEnetitiesFromParam(xplg_analyticsEntities);
				if (xplgAnalyticsEntitiesArr != null && xplgAnalyticsEntitiesArr.length == 4) {
					String analyticsLogs = xplgAnalyticsEntitiesArr[0];
					String analyticsFolders = xplgAnalyticsEntitiesArr[1];
					
					StringBuffer inSb = new StringBuffer();
					String precedingClause = null;
					// Logs come first, so the folder loop below can skip paths already present.
					if (analyticsLogs != null && analyticsLogs.length() > 0) {
						String[] logs = analyticsLogs.split(",");
						for (int i = 0; i < logs.length; i++) {
							String logId = logs[i];
							precedingClause = null;
							// An id like app1@log7 splits into the prefix app1 and the log id
							// log7.
							int index = logId.indexOf("@");
							// For other entity types the @ and prefix stay in the id passed to
							// getSearchPathToRoot.
							if (index != -1 && (isApplications || isServers)) {
								if (isApplications) {
									precedingClause = getAppClause(logId.substring(0, index), apps, metaDataMgr);
								} else if (isServers) {
									precedingClause = logId.substring(0, index);
								}
								
								logId = logId.substring(index + 1);
							}
							
							// Ids whose path to the root cannot be resolved give null or empty and
							// are left out.
							String tmpInClause = ModuleMembersUtil.getSearchPathToRoot(logId, false);
							if (tmpInClause != null && tmpInClause.length() > 0) {
								// Example: app app1 named Web and path P give apptag.Web in P.
								if (precedingClause != null && precedingClause.length() > 0) {
									tmpInClause = precedingClause + tmpInClause;
								}
								
								if (inSb.length() > 0) {
									inSb.append(",");
								}
								inSb.append(tmpInClause);
							}
						}
					}
					
					// Folders use the same prefix rules as logs, with the extra folder flag and
					// wildcard stripping below.
					if (analyticsFolders != null && analyticsFolders.length() > 0) {
						String[] folders = analyticsFolders.split(",");
						for (int i = 0; i < folders.length; i++) {
							String folderId = folders[i];
							precedingClause = null;
							int index = folderId.indexOf("@");
							if (index != -1 && (isApplications || isServers)) {
								if (isApplications) {
									precedingClause = getAppClause(folderId.substring(0, index), apps, metaDataMgr);
								} else if (isServers) {
									precedingClause = folderId.substring(0, index);
								}
								folderId = folderId.substring(index + 1);
							}
							
							// A trailing * is removed, e.g. folder3* becomes folder3.
							if (folderId.endsWith("*")) {
								folderId = folderId.substring(0, folderId.length() - 1);
							}
							String tmpInClause = ModuleMembersUtil.getSearchPathToRoot(folderId, true);
							// A folder path already contained in the built text is skipped; the
							// check uses the path before any prefix is added.
							if (tmpInClause != null && tmpInClause.length() > 0 && inSb.indexOf(tmpInClause) == -1) {
								if (precedingClause != null && precedingClause.length() > 0) {
									tmpInClause = precedingClause + tmpInClause;
								}
								if (inSb.length() > 0) {
									inSb.append(",");
								}
								inSb.append(tmpInClause);
							}
						}
					}
					// Stays null when nothing resolved, which becomes the empty string below.
					if (inSb.length() > 0) {
						inClause = inSb.toString();
					}
				}
			}

			if (inClause == null) {
				inClause = "";
			}

			// Overwrites the original entity list, so the gadget keeps only the query text.
			JSONObject xplg_analyticsEntitiesObj = new JSONObject();
			xplg_analyticsEntitiesObj.put("value", inClause);
			userPrefsJsonObj.put("xplg_analyticsEntities", xplg_analyticsEntitiesObj);
		}
	}

	/**
	 * Turns an app id into the text apptag.<name> in , caching the name in apps; returns null for
	 * an empty id or when no metadata or name is found.
	 */
	protected String getAppClause(String appId, HashMap<String, String> apps, MetaDataManager metaDataMgr) {
		if (appId != null && appId.length() > 0) {
			// A failed lookup is not cached, so the same unknown id is looked up again on each
			// call.
			String appName = apps.get(appId);
			if (appName == null) {
				MetaData meta = metaDataMgr.getMetaData(appId);
				if (meta != null) {
					appName = meta.getName();
					if (appName != null) {
						apps.put(appId, appName);
					}
				}
			}
			
			// Example: an app named Web gives apptag.Web in , ready to be followed by a search
			// path.
			if (appName != null) {
				return "apptag." + appName + " in ";
			}
		}
		
		return null;
	}
	
	/**
	 * Turns a server id into server.<name> in , caching the name in servers; returns null for an
	 * empty id or when no host or name is found.
	 */
	protected String getServerClause(String serverId, HashMap<String, String> servers, HostsManager hostsMgr) {
		if (serverId != null && serverId.length() > 0) {
			String serverName = servers.get(serverId);
			if (serverName == null) {
				HostInfo hostInfo = hostsMgr.getHostInfo(serverId);
				if (hostInfo != null) {
					serverName = hostInfo.getName();
					if (serverName != null) {
						servers.put(serverId, serverName);
					}
				}
			}
			
			if (serverName != null) {
				return "server." + serverName + " in ";
			}
		}
		
		return null;
	}
	
	/**
	 * Replaces a log filter gadget's xplg_logId and xplg_filterIds with an xplg_searchQuery built
	 * from the filters' terms and the log's search path, and sets xplg_viewGroupType to none. On
	 * any failure the preferences keep their old fields.
	 */
	protected void convertFiltersToQueries(AppDeploy appDeploy, WidgetsView dashboard, JSONObject userPrefsJsonObj, PortalGadget newGadget) {
		if (userPrefsJsonObj != null) {
			// Nothing is rewritten when the log id is absent or empty.
			JSONObject xplg_logIdObj = (JSONObject)userPrefsJsonObj.get("xplg_logId");
			if (xplg_logIdObj != null) {
				String xplg_logId = (String)xplg_logIdObj.get("value");
				if (xplg_logId != null && xplg_logId.length() > 0) {
					LogBrowsingManager lbm = null;
					// The log is loaded with the admin load request so its record mask and filters
					// are available.
					LbmRequest lbmRequest = LogsManager.getInstance().getLoadAdminLbmRequest();
					try {
						// A null manager leaves the preferences untouched without an audit
						// message.
						lbm = SiteManagment.getInstance().getLogBrowserManager(xplg_logId, lbmRequest);
						if (lbm != null) {
							RecordMask mask = lbm.getRecordMask();
							// The log's path to the root is appended to whatever query the filters
							// produce.
							String inClause = ModuleMembersUtil.getSearchPathToRoot(xplg_logId);
							StringBuffer sb = new StringBuffer();
							boolean hasAllEventsFilter = false;
							FilterManager filterMgr = lbm.getFilterManager();

							// Filter ids are comma separated, e.g. f1,f2.
							JSONObject xplg_filterIdsObj = (JSONObject)userPrefsJsonObj.get("xplg_filterIds");
							if (xplg_filterIdsObj != null) {
								String xplg_filterIds = (String)xplg_filterIdsObj.get("value");
								if (xplg_filterIds != null && xplg_filterIds.length() > 0) {
									String[] filterIds = xplg_filterIds.split(",");
									for (int i = 0; i < filterIds.length; i++) {
										String filterId = filterIds[i];
										// all, or any id that no longer exists, stops the loop and
										// makes the whole query *, ignoring terms gathered so far.
										if (filterId.equals("all")) {
											hasAllEventsFilter = true;
											break;
										}
										
										// Lookups go through this log's own filter manager, so ids
										// are resolved only among its filters.
										FilterCollection fc = filterMgr.getFilterCollectionById(filterId);
										if (fc == null) {
											writeAuditMessage("WARN", "Filter " + filterId + " of log " + lbm.getName() + " (" + lbm.getId() + ") does not exist, using all events instead");
											hasAllEventsFilter = true;
											break;
										}
										
										// A filter with no terms adds nothing to the query.
										SearchTerm searchTerm = fc.getAllFilterTermsAsSearchTerms();
										if (searchTerm != null) {
											// Filter terms are converted to the search engine term
											// type before being formatted against the log's record
											// mask.
											searchTerm = SearchTermConverter.convertSearchTerm(searchTerm, SearchTerm.SEARCH_ENGINE_TERM_TYPE);
											if (searchTerm != null) {
												// Each filter's text is joined with or, e.g. filters
												// giving A and B produce A or B.
												String searchTermText = SearchTermConverter.getFormattedTerm(new SearchTermConverter.SearchTermFormatRequest(searchTerm, true, mask, true));
												if (sb.length() > 0) {
													sb.append(" or ");
												}
												searchTerm.getColumns();
												searchTerm.getOpType();
												sb.append(searchTermText);
											}
										}
									}
								
								}
							}
							
							// With no filters at all the query matches every event.
							if (sb.length() == 0) {
								sb.append("*");
							}
							
							String queryString = (hasAllEventsFilter ? "*" : sb.toString());
							// Example: filters A and B with log path P give A or B P; the all
							// filter gives * P.
							queryString = queryString + " " + inClause;
							JSONObject xplg_searchQueryObj = new JSONObject();
							xplg_searchQueryObj.put("value", queryString);
							userPrefsJsonObj.put("xplg_searchQuery", xplg_searchQueryObj);

							// Any groupBy value the chart converter moved here is replaced with
							// none.
							JSONObject xplg_viewGroupTypeObj = (JSONObject)userPrefsJsonObj.get("xplg_viewGroupType");
							if (xplg_viewGroupTypeObj == null) {
								xplg_viewGroupTypeObj = new JSONObject();
								userPrefsJsonObj.put("xplg_viewGroupType", xplg_viewGroupTypeObj);
							}
							xplg_viewGroupTypeObj.put("value", "none");
							
							// Removed only after the query is written, so a failure above leaves
							// the old ids in place.
							userPrefsJsonObj.remove("xplg_logId");
							userPrefsJsonObj.remove("xplg_filterIds");
						}
					} catch (Exception e) {
						// Reported with the error marker; the gadget keeps its converted
						// preferences without a search query.
						log.error("Failed to load lbm for id " + xplg_logId, e);
						writeAuditMessage("ERROR", "Failed to load lbm for id " + xplg_logId + "\n" + e.toString(), true);
					}
				}
			}
		}
	}
	
	/**
	 * Parses one dashboard XML file into a view configured from its root element, recording the
	 * file and its modification time. Returns null and reports to the audit, log and error marker
	 * on any exception.
	 */
	protected WidgetsView getWidgetsView(File widgetsViewFile) {
		WidgetsView result = null;
		try {
			Document doc = XMLUtil.parseXML(widgetsViewFile.getAbsolutePath());
			if (doc != null) {
				Element e = doc.getDocumentElement();
				if (e != null) {
					result = new WidgetsView();
					// The whole dashboard definition is read from the root element.
					result.setConfiguration(e);
					result.setFile(widgetsViewFile);
					// The file's modification time becomes the view's last update time.
					result.setLastUpdateTime(widgetsViewFile.lastModified());
				}
			}
		} catch (Exception e) {
			log.error("Failed to load widgets view for file " + widgetsViewFile, e);
			writeAuditMessage("ERROR", "Failed to load widgets view for file " + widgetsViewFile + "\n" + e.toString(), true);
		}
		return result;
	}

	/**
	 * Writes the deploy's configuration as XML to its config path, creating parent folders first.
	 * Returns false when the folder cannot be made or the deploy gives no element; exceptions
	 * during building or saving are reported and rethrown.
	 */
	protected boolean saveAppDeploy(AppDeploy deploy) throws Exception {
		String configPath = deploy.getConfigPath();
		File configFile = new File(configPath);
		File configDir = configFile.getParentFile();
		// The config path is expected to have a parent folder; it is created on demand.
		if (!configDir.exists()) {
			if (!configDir.mkdirs()) {
				log.error("Failed to create directory for config file of app " + deploy);
				writeAuditMessage("ERROR", "Failed to create directory for config file of app " + deploy, true);
				return false;
			}
		}

		try {
			// The document starts empty; the deploy's element becomes its root.
			Document doc = XMLUtil.buildXml();
			Element elem = deploy.getConfiguration(doc);
			if (elem == null) {
				return false;
			}
			doc.appendChild(elem);
			XMLUtil.saveXml(doc, configFile);
			// Records the saved file's modification time on the deploy.
			deploy.setConfigFileLastUpdateTime(configFile.lastModified());
			return true;
		} catch (Exception e) {
			log.error("Failed to save app deploy " + deploy, e);
			writeAuditMessage("ERROR", "Failed to save app deploy \"" + deploy.getConfig().getName() + "\"\n" + e.toString(), true);
			// Rethrown after reporting, so the caller decides whether the failure stops its work.
			throw e;
		}
	}
	
	/**
	 * Writes a dashboard as XML to the file stored on it, creating the folder first. Returns false
	 * when the file is unset, the folder cannot be made or no element is produced; save exceptions
	 * are reported and rethrown.
	 */
	protected boolean saveDashboard(AppDeploy deploy, WidgetsView dashboard) throws Exception {
		File configFile = dashboard.getFile();
		// A dashboard without a file has nowhere to go.
		if (configFile == null) {
			return false;
		}
		File configDir = configFile.getParentFile();
		if (!configDir.exists()) {
			if (!configDir.mkdirs()) {
				log.error("Failed to create directory for config file of dashboard \"" + dashboard.getName() + "\" of app " + deploy.getConfig().getName());
				writeAuditMessage("ERROR", "Failed to create directory for config file of dashboard \"" + dashboard.getName() + "\" of app " + deploy.getConfig().getName(), true);
				return false;
			}
		}

		try {
			Document doc = XMLUtil.buildXml();
			// Each dashboard is saved as its own document with its element as the root.
			Element elem = dashboard.getConfiguration(doc);
			if (elem == null) {
				return false;
			}
			doc.appendChild(elem);
			XMLUtil.saveXml(doc, configFile);
			return true;
		} catch (Exception e) {
			log.error("Failed to save app deploy " + deploy, e);
			writeAuditMessage("ERROR", "Failed to save app deploy " + deploy.getName() + "\n" + e.toString(), true);
			throw e;
		}
	}
	
	/**
	 * Builds the data request the old gadget's handler would use, by taking the gadget type from
	 * its spec URL; returns null when the URL does not name a portal gadget file or no handler
	 * exists for that type.
	 */
	protected WidgetDataHandlerRequest getWidgetDataHandlerRequest(PortalGadget gadget) {
		String gadgetType = null;
		
		String specUrl = gadget.getSpecUrl();
		// Example: .../portal/gadgets/searchResultChart.xml gives the type searchResultChart.
		if (specUrl != null && specUrl.length() > 0 && specUrl.indexOf("portal/gadgets/") >= 0) {
			int index = specUrl.indexOf("portal/gadgets/");
			String name = specUrl.substring(index + "portal/gadgets/".length());
			// Names that do not end in .xml leave the type unset, so null is returned.
			if (name.endsWith(".xml")) {
				name = name.substring(0, name.length() - ".xml".length());
				gadgetType = name;
			}
		}
		
		// Handlers are looked up by the derived type, not by the gadget's stored type field.
		if (gadgetType != null) {
			WidgetDataHandler widgetDataHandler = WidgetDataHandler.getWidgetDataHandler(gadgetType);
			if (widgetDataHandler != null) {
				WidgetDataRequest widgetDataRequest = getWidgetDataRequest(gadget);
				return widgetDataHandler.createWidgetDataHandlerRequest(widgetDataRequest);
			}
		}

		return null;
	}
	
	/**
	 * Packs the gadget's stored type, user context and preferences into a request for the data
	 * handler.
	 */
	public WidgetDataRequest getWidgetDataRequest(PortalGadget gadget) {
		WidgetDataRequest widgetDataRequest = new WidgetDataRequest();
		widgetDataRequest.setGadgetType(gadget.getGadgetType());
		widgetDataRequest.setUserContext(gadget.getUserContext());
		// Preferences are parsed from the gadget's stored preference string.
		widgetDataRequest.setParams(gadget.getUserPrefsAsProperties(gadget.getUserPrefs()));

		return widgetDataRequest;
	}

	/**
	 * Default form: writes to the audit and the activity log without touching the error marker.
	 */
	private void writeAuditMessage(String level, String message) {
		writeAuditMessage(level, message, false);
	}

	/**
	 * Writes to the activity log; writeErrorFile true also creates the error marker.
	 */
	private void writeAuditMessage(String level, String message, boolean writeErrorFile) {
		writeAuditMessage(level, message, true, writeErrorFile);
	}

	/**
	 * Every call writes one system audit entry; the activity line is added only when a writer is
	 * open and printToFile is true, and the marker only when writeErrorFile is true.
	 */
	private void writeAuditMessage(String level, String message, boolean printToFile, boolean writeErrorFile) {
		// The audit entry is written regardless of the other two flags.
		AuditManager.getInstance().writeSystem(
				AuditConstants.BASIC_AUDIT_LEVEL,
				SystemUserConext.getSystemUserContext(),
				"CHANGE",
				"upgrade 4.4 to 4.5",
				"UPGRADE", message);

		// Skips file output when initActivityPrintWriter failed or the writer has been disposed.
		if (activityPw != null && printToFile) {
			// Line format is [timestamp] [LEVEL] message, e.g. [03/14/2024 09:05:07.042] [ERROR]
			// Failed to delete config cache.
			activityPw.println("[" + sdf.format(new Date(System.currentTimeMillis())) + "] [" + level + "] " + message);
			// Flushed per line so the log on disk stays current if the process stops mid-run.
			activityPw.flush();
		}
		
		// The marker only needs to exist; getMigrationErrorsMessage checks for the file and never
		// reads its contents.
		if (writeErrorFile) {
			// Resolved once and cached in the static field, so later calls reuse the same path.
			if (activityErrorFile == null) {
				activityErrorFile = new File(activityDir, ACTIVITY_ERROR_FILE_NAME);
			}
			if (!activityErrorFile.exists()) {
				try {
					// A failure to create the marker is ignored, so the error is then recorded
					// only in the audit and activity log.
					activityErrorFile.createNewFile();
				} catch (IOException e) {
				}
			}
		}		
	}

	/**
	 * Command-line entry that runs one upgrade and exits with status 0; if doUpgrade throws, the
	 * exception escapes main and the Done line and exit call are skipped.
	 */
	public static void main(String[] args) {
		DataUpgrade5_0To6 upgrader = new DataUpgrade5_0To6();
		upgrader.doUpgrade();
		System.out.println("Done");
		System.exit(0);
	}

}
