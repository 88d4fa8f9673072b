/*
 * Keeps the process-wide registry of app templates and deployed apps read from XML folders under
 * the apps configuration directory, and deploys, saves, removes and reloads them with their
 * dashboards, gadgets, title images, export schedules and deploy-status JSON files. The maps are
 * built from folder walks, swapped in under appsLock, then kept in step with disk by polls that
 * compare folder times with recorded load times. Writes hold a lock file in the app folder, and
 * save methods take a doLock flag so callers already holding it don't lock twice. Deploying copies
 * a source config, renumbers dashboards and gadgets and rewrites references to the old ids.
 */
package zalmerio.eye.apps.manager;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.config.MailConfig;
import zalmerio.eye.ModuleMemberChecker;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.apps.config.AppConfig;
import zalmerio.eye.apps.config.AppContainer;
import zalmerio.eye.apps.config.AppInitRequest;
import zalmerio.eye.apps.config.AppTask;
import zalmerio.eye.apps.config.AppTasks;
import zalmerio.eye.apps.config.AppTemplate;
import zalmerio.eye.apps.config.deploy.DeployAppMonitorsRequest;
import zalmerio.eye.apps.config.deploy.DeployAppRequest;
import zalmerio.eye.apps.config.deploy.DeployDashboardRequest;
import zalmerio.eye.apps.deploy.AppDeploy;
import zalmerio.eye.apps.deploy.status.AppDeployStatus;
import zalmerio.eye.apps.deploy.status.AppDeployStatusType;
import zalmerio.eye.apps.deploy.status.AppDeployStatusUpdate;
import zalmerio.eye.apps.deploy.status.DashboardDeployStatus;
import zalmerio.eye.apps.deploy.status.GadgetDeployStatus;
import zalmerio.eye.apps.metadata.DashboardViewGadgetMetaData;
import zalmerio.eye.apps.metadata.DashboardViewMetaData;
import zalmerio.eye.apps.metadata.DashboardsViewMetaData;
import zalmerio.eye.apps.metadata.GadgetUIInputsMetaData;
import zalmerio.eye.apps.util.AppsAdminHelper;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.media.mail.MailAccount;
import zalmerio.eye.media.mail.PostOffice;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.UserEnvironment;
import zalmerio.eye.site.widgets.ZalmeRioWidgetsManager;
import zalmerio.eye.site.widgets.data.WidgetDataFilter;
import zalmerio.eye.site.widgets.data.WidgetsDataHelper;
import zalmerio.eye.site.widgets.gadgets.GadgetsHelper;
import zalmerio.eye.site.widgets.view.WidgetsView;
import zalmerio.eye.site.widgets.view.WidgetsViewContainer;
import zalmerio.eye.site.widgets.view.common.uiinputs.WidgetsViewUIInput;
import zalmerio.eye.site.widgets.view.common.uiinputs.WidgetsViewUIInputData;
import zalmerio.eye.site.widgets.view.common.uiinputs.WidgetsViewUIInputs;
import zalmerio.eye.site.widgets.view.common.uiinputs.types.list.WidgetsViewUIInputDataListQueryBased;
import zalmerio.eye.site.widgets.view.common.uiinputs.util.WidgetsViewUIInputsUtil;
import zalmerio.eye.site.widgets.view.portal.PortalGadget;
import zalmerio.eye.site.widgets.view.portal.PortalStructureWidgetsViewContainer;
import zalmerio.eye.site.widgets.view.portal.PortalWidgetsViewContainer;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.FileWatcher;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioFileLock;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.util.cluster.ClusterUtil;
import zalmerio.eye.util.datasources.ZalmerioDataSource;
import zalmerio.eye.util.datasources.ZalmerioDataSources;
import zalmerio.eye.util.io.ZalmeRioFileSystemFactory;
import zalmerio.eye.verifiers.ImportMonitorAdditionalParams;
import zalmerio.eye.verifiers.VerifiersImportHandler;
import zalmerio.eye.verifiers.admin.VerifierImportInfo;
import zalmerio.middleware.bl.exceptions.MiddlewareIllegalArgumentException;
import zalmerio.middleware.bl.manager.administration.alerts.AlertsHandler;

/**
 * Used as a lazily created singleton through getInstance; the public constructor only sets up
 * watchers and the cache builder and loads nothing until init runs.
 */
public class AppsManager {
	
	
	/**
	 * Keys read from a gadget's user-preference JSON: the search-query and drill-down entries are
	 * objects whose VALUE member holds the string that deployment rewrites.
	 */
	public static final String XPLG_SEARCH_QUERY = "xplg_searchQuery";
	public static final String XPLG_DRILL_DOWN_KEY = "xplg_drillDownKey";
	public static final String VALUE = "value";
	
	/**
	 * Singleton slot, written only inside the class-level lock in getInstance and reload, and read
	 * without locking by getInstance's fast path and by getStaticAppResources.
	 */
	private static AppsManager current = null;
	
	protected Logger log = Logger.getLogger(getClass());
	/**
	 * When true, checkForUpdateGadgets returns at once unless the site reports that module member
	 * permissions are in use.
	 */
	protected boolean checkForModulesPermissions = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("apps.gadgets.updates.checkForPermissions", true);
	/**
	 * Gate for all deploy-status file handling: when false, status creation and lookup give null
	 * and hasAppDeployStatus gives false. It is re-read from configuration on every
	 * checkForUpdate, with the current value as default.
	 */
	protected boolean checkForDeployStatus = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("apps.updates.checkForDeployStatus", true);
		
	/**
	 * Root of the apps configuration tree; the File constants below resolve under it except the
	 * external resources folder and the gadget data and export paths.
	 */
	public static final String APPS_DIR = Configuration.ZALMERIO_ROOT_PATH + "conf/ui/apps/";
	
	public static final File TEMPLATES_APP_DIR = new File(APPS_DIR,"templates");
	public static final File AUDITY_TEMPLATE_APP_DIR = new File(APPS_DIR,"templates/Audity");
	/**
	 * Deploys are loaded recursively from here, so both the system and user subfolders are
	 * covered, while any entry named selectedDashboardsGroups is skipped by loadDeploysDirectory.
	 */
	public static final File DEPLOYS_APP_DIR = new File(APPS_DIR,"deploy");
	public static final String SELECTED_DASHBOARDS_GROUPS_DIR_NAME = "selectedDashboardsGroups";
	public static final File SELECTED_DASHBOARDS_GROUPS_DIR = new File(DEPLOYS_APP_DIR, SELECTED_DASHBOARDS_GROUPS_DIR_NAME);
	public static final File DEPLOYS_APP_SYSTEM_DIR = new File(DEPLOYS_APP_DIR,"system");
	public static final File DEPLOYS_APP_USER_DIR = new File(DEPLOYS_APP_DIR,"user");
	
	public static final File CUSTOM_APP_DIR = new File(APPS_DIR,"custom");
	
	public static final File APPS_RESOURCES_DIR = new File(Configuration.ZALMERIO_ROOT_PATH + "conf/ui/external/resources/apps/");
	public static final String APPS_PATH = Configuration.ZALMERIO_ROOT_PATH + "platform/gadgets";
	public static final String APPS_DATA_PATH = APPS_PATH + "/data";
	public static final String APPS_EXPORT_PATH = APPS_PATH + "/export/";
	public static final String APPS_EXPORT_PATH_DEFAULT = "[APPS_EXPORT_PATH_DEFAULT]";
	/**
	 * Name of the JSON file holding an app's deploy status, kept beside its app.xml in the app's
	 * config folder.
	 */
	public static final String APP_DEPLOY_STATUS_FILENAME = "deployStatus.json";
	
	public static final File APPS_INTERNAL_DIR = new File(APPS_DIR,"internal");
	/**
	 * Touched after each app save and each app folder removal; its time feeds lastUpdateTime, so
	 * that value also moves after a deletion, which leaves no config file whose time could be
	 * read.
	 */
	public static final File APPS_UPDATES_TIMESTAMP_FILE = new File(APPS_INTERNAL_DIR,"appsUpdatesTimestamp");
	
	
	/**
	 * Orders apps by name, falling back to id when the name is null, with null apps and null keys
	 * first; for example an app with null name and id "b" sorts after one named "a" because "a"
	 * precedes "b".
	 */
	public static final Comparator<AppContainer> SORT_BY_NAME = new Comparator<AppContainer>() {
		
		public int compare(AppContainer obj1, AppContainer obj2) {
			if (obj1 == obj2)
				return 0;
			if (obj1 == null)
				return -1;
			if (obj2 == null)
				return 1;
			String name1 = obj1.getName() == null ? obj1.getId() : obj1.getName();
			String name2 = obj2.getName() == null ? obj2.getId() : obj2.getName();
			// This reference check only catches the same string object or both null; equal but
			// distinct strings fall through to compareTo, which returns 0 for them.
			if (name1 == name2)
				return 0;
			if (name1 == null)
				return -1;
			if (name2 == null)
				return 1;
			return name1.compareTo(name2);
		}
		
	};
	
	/**
	 * Same ordering rules as SORT_BY_NAME, applied to dashboards.
	 */
	public static final Comparator<WidgetsView> SORT_DASHBOARDS_BY_NAME = new Comparator<WidgetsView>() {
		
		public int compare(WidgetsView obj1, WidgetsView obj2) {
			if (obj1 == obj2)
				return 0;
			if (obj1 == null)
				return -1;
			if (obj2 == null)
				return 1;
			String name1 = obj1.getName() == null ? obj1.getId() : obj1.getName();
			String name2 = obj2.getName() == null ? obj2.getId() : obj2.getName();
			if (name1 == name2)
				return 0;
			if (name1 == null)
				return -1;
			if (name2 == null)
				return 1;
			return name1.compareTo(name2);
		}
		
	};
	
	/**
	 * Templates and deploys keyed by id. Both maps are replaced as a whole by loadTemplates and
	 * otherwise read or changed under appsLock; callers get copies of the values through
	 * getAllAppTemplates and getAllAppDeploys.
	 */
	protected HashMap<String,AppTemplate> appTemplates = new HashMap<String,AppTemplate>();
	protected HashMap<String,AppDeploy> appDeploys = new HashMap<String,AppDeploy>();
	/**
	 * File names under the external apps resources folder keyed "css" and "js"; a key is absent
	 * when its folder is missing or empty.
	 */
	protected HashMap<String,String[]> appResources = new HashMap<String,String[]>();
	
	protected Object appsLock = new Object();
	/**
	 * Newest change time seen across template and deploy config files, the updates timestamp file
	 * and registered deploys; every update in this class only raises it.
	 */
	protected long lastUpdateTime;
	/**
	 * Newest modification time of any loaded deploy folder. The value -1 means nothing has been
	 * loaded, and updateAppDeploys skips its work in that state; user deploy folders newer than
	 * this value are reloaded on the next poll.
	 */
	protected long lastAppsDeployFileUpdateTime = -1;	
	/**
	 * Newest modification time among loaded template folders and the templates watcher's last
	 * change.
	 */
	protected long lastAppsTemplateFileUpdateTime = -1;
	protected FileWatcher appDeploysUserDirWatcher = null;
	protected FileWatcher appTemplatesDirWatcher = null;
	protected FileWatcher appResourcesDirWatcher = null;
	
	/**
	 * Module member modification time the gadgets were last initialized for; checkForUpdateGadgets
	 * reinitializes when the checker reports a newer value.
	 */
	protected long lastMemberModified = -1;
	/**
	 * Set while a background gadget re-initialization is queued or running, so
	 * checkForUpdateGadgets starts at most one at a time.
	 */
	protected boolean runUpdateGadgets = false;
	/**
	 * Set through setNeedToUpdateGadgets to make the next eligible check reinitialize gadgets even
	 * when no member changed.
	 */
	protected boolean needToUpdateGadgets = false;
	protected AppsManagerCacheBuilder cacheBuilder = null;
	
	/**
	 * The resources watcher also gets updateLastChanged here, the same call loadResources makes
	 * after each load.
	 */
	public AppsManager() {
		
		appTemplatesDirWatcher = new FileWatcher(TEMPLATES_APP_DIR);
		appTemplatesDirWatcher.setIncludeDirectoryModified(true);		

		appDeploysUserDirWatcher = new FileWatcher(DEPLOYS_APP_USER_DIR);
		appDeploysUserDirWatcher.setIncludeDirectoryModified(true);
		
		appResourcesDirWatcher = new FileWatcher(APPS_RESOURCES_DIR);
		appResourcesDirWatcher.setIncludeDirectoryModified(true);
		appResourcesDirWatcher.updateLastChanged();
		
		cacheBuilder = new AppsManagerCacheBuilder();
		
	}
	
	/**
	 * Double-checked lazy creation. When AppsManagerDataUpgrade reports a pending upgrade, a first
	 * instance is built and initialized, which runs the upgrade through init, and is then dropped;
	 * a second instance is initialized after it and published, so the published registry holds the
	 * data read after the upgrade step.
	 */
	public static AppsManager getInstance() {
		if (current == null) {
			synchronized(AppsManager.class) {
				if (current == null) {
					if (AppsManagerDataUpgrade.doesAppNeedUpgrade()) {
						AppsManager tmp = new AppsManager();
						tmp.init();
					}
					AppsManager tmp = new AppsManager();
					tmp.init();
					current = tmp;
				}
			}
		}
		return current;
	}

	/**
	 * Drops the singleton so the next getInstance builds and initializes a fresh one; callers
	 * still holding the old instance keep using it.
	 */
	public static void reload() {
		synchronized(AppsManager.class) {
			current = null;
		}
	}
	
	/**
	 * Skips all loading when the site reports apps as not valid, leaving the maps empty. A failure
	 * in any step below is logged and swallowed, so later steps may not run while getInstance
	 * still publishes the instance.
	 */
	public void init() {
		if (!SiteManagment.getInstance().getZalmerioManagment().isAppsValid())
			return;
		
		if (!APPS_INTERNAL_DIR.exists()) {
			if (!APPS_INTERNAL_DIR.mkdirs())
				log.error("Failed to create apps internal folder " + APPS_INTERNAL_DIR);
		}
		
		try {
			
			loadTemplates();
			loadResources();
			updateLastUpdateTime();
			upgradeAppDeploys();  // after templates and deploys are loaded and the last update timestamp is updated
			
		} catch (Throwable t) {
			log.error("Failed to init AppsManager",t);
		}
	}
	
	
	/**
	 * Upgrades all loaded deploys when AppsManagerDataUpgrade reports an upgrade pending,
	 * coordinating through a lock on the upgrade indicator file. The need is checked again once
	 * the lock is created, so a process that finds the upgrade already done does nothing more;
	 * deleting the indicator marks it done. When no upgrade is pending it only logs each dashboard
	 * whose container is not yet the structure-based one.
	 */
	protected void upgradeAppDeploys() {
		// Defaults: poll every 5000 ms and give up after 5 * 60 * 1000 = 300000 ms, both counted
		// from lockStartTime.
		long lockRetrySleepInterval = Configuration.getInstance().getPropertiesManager().
				getPropertyAsLong("apps.layouts.upgrade.check.lockRetrySleepInterval", 5000);
		long lockRetryMaxDuration = Configuration.getInstance().getPropertiesManager().
				getPropertyAsLong("apps.layouts.upgrade.check.lockRetryMaxDuration", 5 * 60 * 1000);
		long lockStartTime = System.currentTimeMillis();
		
		if (this.appDeploys == null) {
			return;
		}

		if (AppsManagerDataUpgrade.doesAppNeedUpgrade()) {
			AppsManagerDataUpgradeRequest dataUpgradeRequest = new AppsManagerDataUpgradeRequest(true);

			File upgradeIndicatorFile = AppsManagerDataUpgrade.FILE_UPGRADE_INDICATOR;
			ZalmerioFileLock zalmerioFileLock = null;
			try {
				String upgradeIndicatorFilePath = upgradeIndicatorFile.getAbsolutePath();
				zalmerioFileLock = ZalmerioFileLock.createLockFile(upgradeIndicatorFilePath);
				if (AppsManagerDataUpgrade.doesAppNeedUpgrade()) {
					for (AppDeploy appDeploy : this.appDeploys.values()) {
						AppsManagerDataUpgrade.upgradeApplication(dataUpgradeRequest, appDeploy);
					}
					try {
						if (!upgradeIndicatorFile.delete()) {
							log.error("Failed to delete apps upgrade indication file under path: " + upgradeIndicatorFilePath);
						}
					} catch (Throwable t) {
						log.error("Failed to delete apps upgrade indication file under path: " + upgradeIndicatorFilePath, t);
					}
				}
			} catch (Exception exc) {
				log.error("exception happened during apps data upgrade", exc);
				// After a failure this only waits, in steps of lockRetrySleepInterval, until the
				// indicator says no upgrade is needed or lockRetryMaxDuration has passed; with the
				// defaults that is at most about 60 sleeps of 5 s. The upgrade itself is not
				// retried.
				while (true) {
					try {
						Thread.sleep(lockRetrySleepInterval);
					} catch (Throwable e) {
					}
					if (! AppsManagerDataUpgrade.doesAppNeedUpgrade() || (System.currentTimeMillis() - lockStartTime) >= lockRetryMaxDuration) {
						break;
					}
				}
			} finally {
				// Released on every path, including after the wait loop.
				if (zalmerioFileLock != null) {
					ZalmerioFileLock.releaseFileLock(zalmerioFileLock);
				}
			}
		} else {
			// Will print an error when dashboard was not upgraded
			for (AppDeploy appDeploy : this.appDeploys.values()) {
				if (appDeploy == null) {
					continue;
				}
				for (WidgetsView dashboard : appDeploy.getDashboardsList()) {
					if (dashboard == null) {
						continue;
					}

					if (dashboard.getContainer() instanceof PortalStructureWidgetsViewContainer == false) {
						log.error("AppDeploy dashboard is still with old layout. appId=" + appDeploy.getId() + ";dashboardId=" + dashboard.getId());
					}
				}
			}
		}
	}
	

	/**
	 * File.lastModified gives 0 when the file does not exist, which never raises lastUpdateTime.
	 */
	protected long getAppsUpdatesTimestamp() {
		return APPS_UPDATES_TIMESTAMP_FILE.lastModified();
	}
	
	/**
	 * Touches the file and reads its time back, so lastUpdateTime follows the file system's clock
	 * and time resolution.
	 */
	protected void updateAppsUpdatesTimestamp() {
		FileUtil.touch(APPS_UPDATES_TIMESTAMP_FILE);
		long tmp = getAppsUpdatesTimestamp();
		if (tmp > lastUpdateTime) {
			lastUpdateTime = tmp;
		}
	}
	
	/**
	 * Raises lastUpdateTime to the largest of its current value, every template's and deploy's
	 * config file time and the timestamp file's time; for example times 100, 250 and 180 leave it
	 * at 250.
	 */
	protected void updateLastUpdateTime() {
		
		Iterator<AppTemplate> templates = appTemplates.values().iterator();
		AppTemplate template = null;
		while (templates.hasNext()) {
			template = templates.next();
			if (template.getConfigFileLastUpdateTime() > lastUpdateTime)
				lastUpdateTime = template.getConfigFileLastUpdateTime();
		}
		
		Iterator<AppDeploy> deploys = appDeploys.values().iterator();
		AppDeploy deploy = null;
		while (deploys.hasNext()) {
			deploy = deploys.next();
			if (deploy.getConfigFileLastUpdateTime() > lastUpdateTime)
				lastUpdateTime = deploy.getConfigFileLastUpdateTime();
			
		}
		long appsUpdatesTimestamp = getAppsUpdatesTimestamp();
		if (appsUpdatesTimestamp > lastUpdateTime)
			lastUpdateTime = appsUpdatesTimestamp;
	}
	
	/**
	 * Registers export schedules for each scheduled app and each scheduled dashboard of every
	 * loaded app; unscheduled ones are left untouched here.
	 */
	public void initExportSchedulers() {
		Iterator<AppDeploy> deploys = appDeploys.values().iterator();
		AppDeploy deploy = null;
		while (deploys.hasNext()) {
			deploy = deploys.next();
			if (deploy.isScheduled()) {
				AppsManagerHelper.updateExportAppDeployScheduler(deploy);
			}
			ArrayList<WidgetsView> dashboards = deploy.getConfig().getDashboardsList();
			if (dashboards != null) {
				for (int i = 0; i < dashboards.size(); i++) {
					WidgetsView dashboard = dashboards.get(i);
					if (dashboard.isScheduled()) {
						AppsManagerHelper.updateExportWidgetsViewScheduler(dashboard);
					}
				}
			}
		}
	}
	
	public long getLastUpdateTime() {
		return lastUpdateTime;
	}
	
	public long getLastAppsDeployFileUpdateTime() {
		return lastAppsDeployFileUpdateTime;
	}
	
	protected void updateChanges() {
	}
	
	/**
	 * Wraps each dashboard held by ZalmeRioWidgetsManager in its own one-dashboard app with id
	 * "App_" plus the dashboard id and the dashboard's name and description, replacing any entry
	 * with the same id in the given map.
	 */
	protected void loadOldDashboardsManager(HashMap<String,AppDeploy> deploys) {
		
		ZalmeRioWidgetsManager widgetssmanager = ZalmeRioWidgetsManager.getIntsance();
		WidgetsView[] dashboards = widgetssmanager.getAllDashboards();
		if (dashboards != null) {
			for (int i = 0; i < dashboards.length; i ++) {
				WidgetsView widgetsView = dashboards[i];
				AppConfig config = new AppConfig();
				config.setId("App_" + widgetsView.getId());
				config.setName(widgetsView.getName());
				config.setDesc(widgetsView.getDesc());
				config.addDashboard(widgetsView);
				AppDeploy deploy = new AppDeploy();
				deploy.setConfig(config);
				deploys.put(config.getId(), deploy);
			}
		}
		
	}
	
	/**
	 * Builds fresh template and deploy maps from disk, then swaps both in under appsLock so
	 * readers see either the old pair or the new pair. Deploys from DEPLOYS_APP_DIR are read
	 * before CUSTOM_APP_DIR and the first id loaded wins, so a custom app whose id already exists
	 * is dropped. The module member checker is refreshed so gadget update checks start from the
	 * current member time.
	 */
	protected void loadTemplates() {
		File templatesDir = ZalmeRioFileSystemFactory.getZalmeRioFileSystem().createZalmeRioFile(TEMPLATES_APP_DIR);
		HashMap<String,AppTemplate> templates = new HashMap<String,AppTemplate>();
		if (templatesDir.exists()) {
			loadTemplatesDirectory(templates, templatesDir);
		}
		File deploysDir = ZalmeRioFileSystemFactory.getZalmeRioFileSystem().createZalmeRioFile(DEPLOYS_APP_DIR);
		HashMap<String,AppDeploy> deploys = new HashMap<String,AppDeploy>();
		if (deploysDir.exists()) {
			loadDeploysDirectory(deploys, deploysDir, false);
		}
		
		deploysDir = ZalmeRioFileSystemFactory.getZalmeRioFileSystem().createZalmeRioFile(CUSTOM_APP_DIR);
		if (deploysDir.exists()) {
			loadDeploysDirectory(deploys, deploysDir, true);
		}
		
		ModuleMemberChecker moduleMemberChecker = ModuleMemberChecker.getInstance();
		moduleMemberChecker.update();
		lastMemberModified = moduleMemberChecker.getLastMemberModified();
		
		synchronized(appsLock) {
			appTemplates = templates;
			appDeploys = deploys;
		}
		
	}

	/**
	 * Lists the file names in the css and js subfolders. The map is built aside and assigned in
	 * one step, so getAppResources never returns a half-filled map.
	 */
	protected void loadResources() {
		File appsDir = ZalmeRioFileSystemFactory.getZalmeRioFileSystem().createZalmeRioFile(APPS_RESOURCES_DIR);
		HashMap<String,String[]> map = new HashMap<String,String[]>();
		if (appsDir.exists()) {
			File cssDir = new File(appsDir,"css");
			if (cssDir.exists()) {
				File[] files = cssDir.listFiles();
				if (files != null && files.length > 0) {
					String arr[] = new String[files.length];
					for (int i = 0; i < files.length; i++) {
						File file = files[i];
						arr[i] = file.getName();
					}
					map.put("css", arr);
				}
			}
			File jsDir = new File(appsDir,"js");
			if (jsDir.exists()) {
				File[] files = jsDir.listFiles();
				if (files != null && files.length > 0) {
					String arr[] = new String[files.length];
					for (int i = 0; i < files.length; i++) {
						File file = files[i];
						arr[i] = file.getName();
					}
					map.put("js", arr);
				}
			}
		}
		appResources = map;
		if (appResourcesDirWatcher != null) {
			appResourcesDirWatcher.updateLastChanged();
		}
	}
	
	
	/**
	 * Recursively collects app.xml files into templates; directories named Audity are skipped at
	 * any depth, and for duplicate ids the first file listed wins in File.listFiles order, which
	 * is unspecified. The template update time ends as the newest folder time of a loaded template
	 * or the watcher's last change.
	 */
	protected void loadTemplatesDirectory(HashMap<String,AppTemplate> templates, File dir) {
		File[] files = dir.listFiles();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				File file = files[i];
				if (file.isDirectory() && !file.getName().equals("Audity"))
					loadTemplatesDirectory(templates, file);
				else if (file.getName().equals("app.xml")) {
					AppTemplate template = loadAppTemplateFromFile(file.getAbsolutePath());
					if (template != null && !templates.containsKey(template.getId())) {
						long appDirLastModified = file.getParentFile().lastModified();
						if (appDirLastModified > lastAppsTemplateFileUpdateTime) {
							lastAppsTemplateFileUpdateTime = appDirLastModified;
						}
						templates.put(template.getId(), template);
					}
				}
			}
		} 
		if (appTemplatesDirWatcher.getLastFilesChanged() > lastAppsTemplateFileUpdateTime) {
			lastAppsTemplateFileUpdateTime = appTemplatesDirWatcher.getLastFilesChanged();
		}
	}
	
	/**
	 * Same walk as loadTemplatesDirectory for deploys, except that entries named
	 * selectedDashboardsGroups are filtered out at each level and apps from the custom tree are
	 * flagged custom. Recording each loaded app folder's time keeps updateAppDeploys from
	 * reloading these folders on its next scan.
	 */
	protected void loadDeploysDirectory(HashMap<String,AppDeploy> deploys, File dir, boolean isCustom) {
		File[] files = dir.listFiles((d, name) -> {
			return !SELECTED_DASHBOARDS_GROUPS_DIR_NAME.equals(name);
		});
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				File file = files[i];
				if (file.isDirectory())
					loadDeploysDirectory(deploys, file, isCustom);
				else if (file.getName().equals("app.xml")) {
					AppDeploy deploy = loadAppDeployFromFile(file.getAbsolutePath());
					if (deploy != null && !deploys.containsKey(deploy.getId())) {
						long appDirLastModified = file.getParentFile().lastModified();
						if (appDirLastModified > lastAppsDeployFileUpdateTime) {
							lastAppsDeployFileUpdateTime = appDirLastModified;
						}
						if (isCustom)
							deploy.setCustom(isCustom);
						deploys.put(deploy.getId(), deploy);
					}
				}
			}
		} 
		if (appDeploysUserDirWatcher.getLastFilesChanged() > lastAppsDeployFileUpdateTime) {
			lastAppsDeployFileUpdateTime = appDeploysUserDirWatcher.getLastFilesChanged();
		}
	}
	
	
	public void initPortalGadgets() {
		
		initPortalGadgets(false);
		
	}
	
	/**
	 * Initializes gadgets for a snapshot of the registered apps, one app at a time; force is
	 * passed through to each gadget's init.
	 */
	public void initPortalGadgets(boolean force) {
		
		List<AppDeploy> appDeploys = getAllAppDeploys();
		if (appDeploys != null) {
			for (int i = 0; i < appDeploys.size(); i++) {
				AppDeploy appDeploy = appDeploys.get(i);
				initAppDeployGadgets(appDeploy, force);
			}
		}
	}
	
	
	/**
	 * Builds one AppInitRequest with the app's data sources, folder, predefined flag and data
	 * limit, then refreshes its dashboard fields before initializing that dashboard's portal
	 * gadgets and UI inputs. The filter is set on every pass, to null when a dashboard has no
	 * inputs, so one dashboard's inputs never reach the next one's gadgets. Gadgets get a clone of
	 * the inputs, not the dashboard's own object; non-portal containers only have their inputs
	 * initialized.
	 */
	public void initAppDeployGadgets(AppDeploy appDeploy, boolean force) {
		
		AppInitRequest initRequest = new AppInitRequest();
		initRequest.setAppId(appDeploy.getId());
		initRequest.setAppDataSources(appDeploy.getConfig().getDataSources());
		initRequest.setParentFolder(appDeploy.getConfig().getParentFolder());
		initRequest.setPredefined(appDeploy.isPredefined());
		initRequest.setDataLimitTime(appDeploy.getDataLimitTime());
		ArrayList<WidgetsView> dashboards = appDeploy.getConfig().getDashboardsList();
		if (dashboards != null) {
			for (int j = 0; j < dashboards.size(); j++) {
				WidgetsView dashboard = dashboards.get(j);
				
				initRequest.setDashboardId(dashboard.getId());
				initRequest.setDashboardDataSources(dashboard.getDataSources(), dashboard.isOverrideDataSources());
				
				WidgetDataFilter dataFilter = null;
				WidgetsViewUIInputs uiInputs = dashboard.getUiInputs();
				if (uiInputs != null) {
					dataFilter = new WidgetDataFilter();
					dataFilter.setUiInputs((WidgetsViewUIInputs)uiInputs.clone());
				}
				initRequest.setDataFilter(dataFilter);
				initRequest.setUserContext(dashboard.getUserContext());
				
				WidgetsViewContainer container = dashboard.getContainer();
				if (container instanceof PortalWidgetsViewContainer) {
					
					PortalWidgetsViewContainer portalContainer = (PortalWidgetsViewContainer)container;
					PortalGadget[] gadgets = portalContainer.getAllGadgets();
					if (gadgets != null) {
						for (int k = 0; k < gadgets.length; k++) {
							PortalGadget gadget = gadgets[k];
							gadget.init(initRequest, force);
						}
					}
				}
				if (uiInputs != null) {
					uiInputs.init(initRequest);
				}
			}
		}
		
	}
	
	
	/**
	 * Adds or replaces a template by id in memory only; nothing is written to disk.
	 */
	public void addTemaplte(AppTemplate template) {
		synchronized(appsLock) {
			appTemplates.put(template.getId(), template);
		}
	}
	
	/**
	 * Removes the template from memory only; its files stay on disk.
	 */
	public void removeTemaplte(String templateId) {
		synchronized(appsLock) {
			appTemplates.remove(templateId);
		}
	}
	
	public AppTemplate getAppTemplate(String templateId) {
		AppTemplate template;
		synchronized(appsLock) {
			template = appTemplates.get(templateId);
		}
		return template;
	}
	
	/**
	 * Returns a new list, so callers can iterate it while the map changes.
	 */
	public List<AppTemplate> getAllAppTemplates() {
		ArrayList<AppTemplate> templates = new ArrayList<AppTemplate>();
		synchronized(appsLock) {
			templates.addAll(appTemplates.values());
		}
		return templates;
	}
	
	/**
	 * Gives the config an id if it lacks one, points the new deploy at the config path
	 * AppsAdminHelper chooses for that id, and sets the config's parent folder to that path's
	 * directory. The last update time starts at the created time, which updateNewConfig sets only
	 * for configs that had no id.
	 */
	public AppDeploy createAppDeploy(AppConfig appConfig) {
		
		updateNewConfig(appConfig);
		AppDeploy appDeploy = new AppDeploy();
		appDeploy.setConfig(appConfig);
		String configPath = AppsAdminHelper.getAppConfigPath(appDeploy.getId());
		appDeploy.setConfigPath(configPath);
		File parentFolder = new File(configPath).getParentFile(); 
		appConfig.setParentFolder(parentFolder);
		appConfig.setLastUpdateTime(appConfig.getCreatedTime());
		
		return appDeploy;
	}
	
	
	/**
	 * Adds a deploy without app tasks.
	 */
	public AppDeploy addNewDeploy(AppConfig appConfig, boolean doSave) throws Exception {
		return addNewDeploy(appConfig, null, doSave);
	}
	
	/**
	 * Creates the deploy, binds the tasks to the config and, with doSave, writes app.xml under the
	 * app lock. The app is scheduled, its gadgets initialized and the deploy registered only when
	 * the save succeeded or none was asked; otherwise null is returned and nothing is registered.
	 * Save exceptions are logged, not thrown.
	 */
	public AppDeploy addNewDeploy(AppConfig appConfig, AppTasks appTasks, boolean doSave) throws Exception {
		
		AppDeploy appDeploy = createAppDeploy(appConfig);
		
		if (appTasks != null) {
			appTasks.setConfig(appConfig);
			appDeploy.setAppTasks(appTasks);
		} else {
			appDeploy.setAppTasks(null);
		}
		
		boolean result = true;
		if (doSave) {
			ZalmerioFileLock zalmerioFileLock = null;
			try {
				// The lock is taken here, so saveAppDeploy is told not to lock again.
				zalmerioFileLock = getLockFile(appDeploy);
				result = saveAppDeploy(appDeploy, false);
			} catch (Exception e) {
				result = false;
				log.error("Failed to save app " + appDeploy.getName(), e);
			} finally {
				if (zalmerioFileLock != null) {
					releaseFileLock(zalmerioFileLock);
				}
			}
		}
		
		if (result) {
			AppsManagerHelper.updateExportAppDeployScheduler(appDeploy, true);
			initAppDeployGadgets(appDeploy, true);
			addAppDeploy(appDeploy);
			return appDeploy;
		} else {
			return null;
		}
		
	}
	
	/**
	 * Registers or replaces the deploy by id and raises lastUpdateTime to its last update time;
	 * the cache builder is notified after the lock is released.
	 */
	public void addAppDeploy(AppDeploy appDeploy) {
		
		synchronized(appsLock) {
			appDeploys.put(appDeploy.getId(), appDeploy);
			if (appDeploy.getLastUpdateTime() > lastUpdateTime)
				lastUpdateTime = appDeploy.getLastUpdateTime();
		}
		
		if (cacheBuilder != null) {
			cacheBuilder.updateApp(appDeploy.getId());
		}
		
	}
	
	/**
	 * Wraps the protected update in the app's file lock and rethrows any failure after logging it.
	 */
	public void updateAppDeploy(AppDeploy appDeploy, long lastUpdateTime) throws Exception {
		ZalmerioFileLock zalmerioFileLock = null;
		try {
			zalmerioFileLock = getLockFile(appDeploy);
			updateAppDeploy(appDeploy, lastUpdateTime, false);
		} catch (Exception e) {
			log.error("Failed to update app deploy " + appDeploy.getName(), e);
			throw e;
		} finally {
			if (zalmerioFileLock != null) {
				releaseFileLock(zalmerioFileLock);
			}
		}
	}
	
	/**
	 * Applies lastUpdateTime unless it is -1, saves app.xml (locking only with doLock), refreshes
	 * the export schedule, reinitializes gadgets with force and registers the deploy. An exception
	 * from the save stops the steps before registration.
	 */
	protected void updateAppDeploy(AppDeploy appDeploy, long lastUpdateTime, boolean doLock) throws Exception {
		
		if (lastUpdateTime != -1)
			appDeploy.updateLastUpdateTime(lastUpdateTime);
		
		saveAppDeploy(appDeploy, doLock);
		AppsManagerHelper.updateExportAppDeployScheduler(appDeploy, true);
		initAppDeployGadgets(appDeploy, true);
		
		addAppDeploy(appDeploy);
	}
	
	
	/**
	 * Assigns an id only when the current one is null or blank: the name passed through
	 * ZalmerioUtil.replaceSpecialCharectersFromId, "_" and the current ms, so a cleaned name S at
	 * time 1000 gives S_1000; that time also becomes the created time.
	 */
	public void updateNewConfig(AppConfig appConfig) {
		if (appConfig.getId() == null || appConfig.getId().trim().length() == 0) {
			long now = System.currentTimeMillis();
			String id = ZalmerioUtil.replaceSpecialCharectersFromId(appConfig.getName());
			id = id + "_" + now;
			appConfig.setId(id);
			appConfig.setCreatedTime(now);
		}
	}
	
	protected boolean saveAppDeploy(AppDeploy deploy) throws Exception {
		return saveAppDeploy(deploy, true);
	}
	
	/**
	 * Writes the deploy's XML to its config path, creating the folder if needed, and returns false
	 * when the folder can't be made or the deploy gives no element. The lock is taken only after
	 * the element is built. On success it records the file time on the deploy, touches the updates
	 * timestamp and raises lastAppsDeployFileUpdateTime to the folder time, so the next poll
	 * doesn't reload this folder. Exceptions are logged and rethrown.
	 */
	protected boolean saveAppDeploy(AppDeploy deploy, boolean doLock) throws Exception {
		String configPath = deploy.getConfigPath();
		File configFile = new File(configPath);
		File configDir = configFile.getParentFile();
		if (!configDir.exists()) {
			if (!configDir.mkdirs()) {
				log.error("Failed to create directory for config file of app " + deploy);
				return false;
			}
		}
		
		ZalmerioFileLock zalmerioFileLock = null;
		try {
			
			Document doc = XMLUtil.buildXml();
			Element elem = deploy.getConfiguration(doc);
			if (elem == null)
				return false;
	
			if (doLock)
				zalmerioFileLock = getLockFile(deploy);
	
			doc.appendChild(elem);
	
			XMLUtil.saveXml(doc, configFile);
			deploy.setConfigFileLastUpdateTime(configFile.lastModified());
			updateAppsUpdatesTimestamp();
			long configDirLastModified = configDir.lastModified();
			if (configDirLastModified > lastAppsDeployFileUpdateTime) {
				lastAppsDeployFileUpdateTime = configDirLastModified;
			}
			return true;
	
		} catch (Exception e) {
			log.error("Failed to save app deploy " + deploy, e);
			throw e;
		}  finally {
			if (zalmerioFileLock != null) {
				releaseFileLock(zalmerioFileLock);
			}
		}
		
	}
	
	
	/**
	 * Deploys a new app from a template or another app, working on a config rebuilt from the
	 * source's XML. Disabled dashboards are dropped, ids are reset unless originals are kept,
	 * request overrides are applied, dashboards get new ids and references to the old ids are
	 * rewritten. Then the app is saved with a fresh status file, monitors are imported and image
	 * and documents resources are copied into the new app folder. Returns null when the request or
	 * source config is missing or the copy fails.
	 */
	public AppDeploy deployNewApp(DeployAppRequest req) throws Exception {
		
		if (req == null || req.getSource() == null || req.getSource().getConfig() == null)
			return null;
		
		boolean isForceUseOrigIds = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("apps.forceUseOrigIds", false);
		if (isForceUseOrigIds) {
			// if configured - keep the original ids of dashboards and gadgets
			req.setUseOriginalIds(true);
		}
		// Passed to resetIds: when meta data is to be copied, gadget ids survive resetIds so
		// deployNewDashboard can match them to the source dashboard's meta data before renumbering
		// them.
		final boolean resetGadgetIds = !req.isCreateMetaData();
		
		AppConfig sourceAppConfig = req.getSource().getConfig();
		AppConfig appConfig = null;
		HashMap<String,String> dashboardsMap = null;
		try {
			Document doc = XMLUtil.buildXml();
			Element sourceAppConfigElem = sourceAppConfig.getConfiguration(doc);
			
			if (sourceAppConfigElem != null) {
				appConfig = new AppConfig();
				appConfig.setParentFolder(sourceAppConfig.getParentFolder());
				appConfig.setConfiguration(sourceAppConfigElem, req.isFromTemplate());
				
				// remove disabled dashboards
				ArrayList<WidgetsView> dashboardsList = appConfig.getDashboardsList();
				// Ids are collected first and removed afterwards so the list isn't changed while
				// being indexed; a dashboard without a request stays.
				ArrayList<String> removeIds = new ArrayList<String>();
				for(int i=0; i < dashboardsList.size(); i++){
					WidgetsView widgetsView = dashboardsList.get(i);
					DeployDashboardRequest dashReq =  req.getDashboardRequest(widgetsView.getId());
					if(dashReq != null && dashReq.isEnable() == false){
						removeIds.add(widgetsView.getId());
					}
				}
				for(int i=0; i < removeIds.size(); i++){
					String id =  removeIds.get(i);
					appConfig.removeDashboard(id);
				}
					
				// resetIds returns a map that deployNewDashboards uses to find a dashboard's
				// request id by its name when the dashboard's id is null.
				if (!req.isUseOriginalIds()) {
					dashboardsMap = appConfig.resetIds(resetGadgetIds);
				}
				if (req.getId() != null)
					appConfig.setId(req.getId());
				String name = req.getName();
				if (name != null && name.length() > 0) {
					appConfig.setName(name);
				}
				appConfig.setEditByAdminOnly(false);
				// With a user context the user name becomes the owner, and the context is set on
				// every dashboard and every gadget of the copy.
				if (req.getUserContext() != null) {
					String owner = req.getUserContext().getUserName();
					if (owner != null) {
						appConfig.setOwner(owner);
						for(int i=0; i < dashboardsList.size(); i++){
							WidgetsView widgetsView = dashboardsList.get(i);
							widgetsView.setUserContext(req.getUserContext());
							PortalGadget[] gadgets = widgetsView.getAllGadgets();
							if (gadgets != null) {
								for (PortalGadget gadget: gadgets) {
									gadget.setUserContext(req.getUserContext());
								}
							}
						}
					}
				}
				if (req.getDefaultDashboard() != null) {
					appConfig.setDefaultDashboard(req.getDefaultDashboard());
				}
				// Requested time frames win; otherwise a copy with none gets the single entry
				// "default", which getTranslatedTimeSelectionOptions expands from configuration.
				if (req.getPredefinedTimeFrames() != null) {
					appConfig.setPredefinedTimeFrames(req.getPredefinedTimeFrames());
				} else if(appConfig.getPredefinedTimeFrames() == null || appConfig.getPredefinedTimeFrames().length == 0){
					appConfig.setPredefinedTimeFrames(new String[] { "default" });
				}

				

			}
		} catch (Exception e) {
			log.error("Failed to copy " + sourceAppConfig.getName());
		}
		
		if (appConfig == null)
			return null;
		
		AppDeploy deploy = createAppDeploy(appConfig);
		if (deploy == null)
			return null;
		
		if (req.getDataLimitTime() > 0)
			deploy.setDataLimitTime(req.getDataLimitTime());
		
		// Drops the orphans group carried over from the source; a new one is added by
		// addOrphansDashboardsGroup after the dashboards are deployed.
		appConfig.removeOrphansDashboardsGroup(sourceAppConfig.getOrphanDashboardsGroupId());
		
		// handle images and other 'documents'
		if (req.getSource() instanceof AppTemplate) {
			deploy.setTemplateId(((AppTemplate)req.getSource()).getId());
		}
		if (req.getDesc() != null)
			deploy.getConfig().setDesc(req.getDesc());
		
		if (req.getTimeFrame() != null && req.getTimeFrame().length() > 0) {
			deploy.getConfig().setTimeFrame(req.getTimeFrame());
		}
		
		if (req.getDataGenerationInterval() != null && req.getDataGenerationInterval().length() > 0) {
			deploy.getConfig().setDataGenerationInterval(req.getDataGenerationInterval());
		}
		
		// Files and folders gathered here are copied into the new app folder only at the end,
		// after updateAppDeploy has saved the app and so created that folder.
		List<File> resourcesToCopy = new ArrayList<File>();
		
		// App box identity: a supplied image file is used if it exists, otherwise the box falls
		// back to text; supplied text clears any image; with neither, an image named in the copied
		// config is taken from the source folder, again falling back to text when missing.
		if (req.getAppImageFile() != null) {
			File f = req.getAppImageFile();
			if (f.exists()) {
				resourcesToCopy.add(f);
				appConfig.setAppBoxImageName(f.getName());
				appConfig.setAppBoxIdentifierType("image");
			} else {
				appConfig.setAppBoxImageName(null);
				appConfig.setAppBoxIdentifierType("text");
			}
		} else if (req.getAppText() != null && req.getAppText().length() > 0){
			appConfig.setAppBoxImageName(null);
			appConfig.setAppBoxAbbreviation(req.getAppText());
			appConfig.setAppBoxIdentifierType("text");
		} else if(appConfig.getAppBoxIdentifierType() != null && appConfig.getAppBoxIdentifierType().equals("image")) {
			File appImageFile = new File(sourceAppConfig.getParentFolder(),appConfig.getAppBoxImageName());
			if(appImageFile.exists()){
				resourcesToCopy.add(appImageFile);
			} else {
				appConfig.setAppBoxImageName(null);
				appConfig.setAppBoxIdentifierType("text");
			}
		}
		
		DeployAppMonitorsRequest deployMonitorsReq = req.getDeployMonitorsReq();
		// A non-null sources string replaces the app's data sources. With appendSourcesToTemplate
		// and template log types t1, sources host1 become "logtype.t1 in host1", and empty sources
		// become "logtype.t1". An empty result clears the data sources; otherwise one source with
		// empty type is built and also handed to the monitors request.
		if (req.getSources() != null) {
			String sources = req.getSources();
			if (req.isAppendSourcesToTemplate()) {
				ZalmerioDataSources dataSources = appConfig.getDataSources();
				String logTypes = dataSources != null ? dataSources.getLogTypes() : null;
				if (logTypes != null && logTypes.length() > 0) {
					if (req.getSources().length() > 0) {
						sources = "logtype." + logTypes + " in " + sources;
					} else {
						sources = "logtype." + logTypes;
					}
				}
			}
			if (sources.length() > 0) {
				ZalmerioDataSources zalmerioDataSources = new ZalmerioDataSources();
				ZalmerioDataSource zalmerioDataSource = new ZalmerioDataSource();
				zalmerioDataSource.setSourceType("");
				zalmerioDataSource.setSourceName(sources);
				zalmerioDataSources.addDataSource(zalmerioDataSource, false);
				appConfig.setDataSources(zalmerioDataSources);
				if (deployMonitorsReq != null)
					deployMonitorsReq.setDataSources(zalmerioDataSources);
			} else
				appConfig.setDataSources(null);
		}
		
		String monitorAppLinkName = null;
		String origMonitorAppLinkName = null;
		String monitorAppLinkContext = null;
		if (deploy != null) {
			// The new link name is generated from the copied config's link name and the deploy
			// name, the old name is swapped for it in queries, and both names are later passed to
			// the monitor import.
			monitorAppLinkName = createMonitorAppLinkName(deploy);
			monitorAppLinkContext = appConfig.getMonitorAppLinkContext();
			
			origMonitorAppLinkName = updateAppQueriesWithMonitorInfo(deploy,monitorAppLinkName);
			
			// handle dashboards
			AppTasks appTasks = req.getSource().getAppTasks();
			
			// dashboardIds maps each dashboard's pre-deploy id to its deployed id and drives the
			// drill-down, task, default dashboard and group rewrites below.
			HashMap<String,String> dashboardIds = deployNewDashboards(appConfig, req, deploy, dashboardsMap);
			
			updateGadgetDrillDownToDashboardLink(deploy, dashboardIds);
			
			// Each task's dashboard set is rebuilt with deployed ids: a null set stays null and
			// ids that weren't deployed are dropped, so {d1, d9} with map {d1 -> n1} becomes {n1}.
			if (appTasks != null) {
				List<AppTask> appTasksList = appTasks.getAppTasksList();
				if(appTasksList != null){
					for (int i = 0; i < appTasksList.size(); i++) {
						AppTask appTask = appTasksList.get(i);
						HashSet<String> appTasksDashboardsIs = appTask.getDashboards();
						HashSet<String> appTasksNewDashboardsIds = appTasksDashboardsIs == null ? null :  new HashSet<String>();
						for(String dashboardId:dashboardIds.keySet()){
							if(appTasksDashboardsIs != null && appTasksDashboardsIs.contains(dashboardId)){
								if(appTasksNewDashboardsIds == null)
									appTasksNewDashboardsIds =  new HashSet<String>();
								appTasksNewDashboardsIds.add(dashboardIds.get(dashboardId));
							}
						}
						if(appTasksDashboardsIs != null){
							appTask.setDashboards(appTasksNewDashboardsIds);
						}
					}
				}
			}
		
			// A default dashboard id that is not a key of dashboardIds becomes null here.
			if (deploy.getDefaultDashboard() != null) {
				deploy.getConfig().setDefaultDashboard(dashboardIds.get(deploy.getDefaultDashboard()));
			}
			
			// With original ids each dashboard keeps its id, so the map sends every id to itself
			// and the groups already match.
			if (!req.isUseOriginalIds() && deploy.getConfig().getDashboardsGroups() != null && deploy.getConfig().getDashboardsGroups().size() > 0) {
				deploy.getConfig().upadteDashboardGroupsIds(dashboardIds);
			}
			deploy.getConfig().addOrphansDashboardsGroup();
			deploy.setAppTasks(appTasks);
		}
					
		
		// Saves under lock, schedules, initializes gadgets and registers the app with the config's
		// created time as last update time; any old status file is then deleted and a new one
		// written in which each gadget is listed for every predefined time frame.
		updateAppDeploy(deploy, appConfig.getCreatedTime());
		deleteAppDeployStatus(deploy.getId());
		
		AppDeployStatus appDeployStatus = createAppDeployStatus(deploy);
		if (appDeployStatus != null) {
			storeAppDeployStatus(appDeployStatus);
		}
		
		// An explicit monitors request wins; otherwise a monitors folder in the source app, if
		// present, is imported with a request built from this deploy.
		if (deployMonitorsReq != null) {
			deployMonitorsReq.setAppLinkName(monitorAppLinkName);
			deployMonitorsReq.setOrigAppLinkName(origMonitorAppLinkName);
			deployMonitorsReq.setAppLinkContext(monitorAppLinkContext);
			if (isForceUseOrigIds) {
				deployMonitorsReq.setUseOriginalIds(true);
			}
			deployMonitors(deployMonitorsReq);
		} else {
			File monitors = new File(sourceAppConfig.getParentFolder(),"monitors");
			if (monitors.exists()) {
				deployMonitorsReq = new DeployAppMonitorsRequest();
				deployMonitorsReq.setMonitorsDir(monitors);
				deployMonitorsReq.setAppName(deploy.getName());
				deployMonitorsReq.setUserContext(req.getUserContext());
				deployMonitorsReq.setUseOriginalIds(req.isUseOriginalIds());
				deployMonitorsReq.setAppLinkName(monitorAppLinkName);
				deployMonitorsReq.setOrigAppLinkName(origMonitorAppLinkName);
				deployMonitorsReq.setAppLinkContext(monitorAppLinkContext);
				deployMonitors(deployMonitorsReq);
			}
		}
		
		// copy "documents" folder
		File documents = new File(sourceAppConfig.getParentFolder(),"documents");
		if (documents.exists()) {
			resourcesToCopy.add(documents);
		}
		
		
		// Copying needs the new app folder to exist; files land directly in it and folders keep
		// their names below it.
		if (!resourcesToCopy.isEmpty() && appConfig.getParentFolder().exists()) {
			for (int i = 0; i < resourcesToCopy.size(); i++) {
				File file = resourcesToCopy.get(i);
				if (file.isFile()) {
					FileUtil.copy(file, appConfig.getParentFolder(), true);
				} else if (file.isDirectory()) {
					File targetDir = new File(appConfig.getParentFolder(),file.getName());
					FileUtil.copyDir(file, targetDir, true);
				}
			}
		}
		
		return deploy;
	}

	/**
	 * Replaces the copied config's monitor link name with monitorAppLinkName in query-based input
	 * queries and gadget search queries of every dashboard and returns the old name for the
	 * monitor import. Returns null when the property is off or there is no config, and returns the
	 * old name without rewriting anything when it is empty or there are no dashboards.
	 */
	private String updateAppQueriesWithMonitorInfo(AppDeploy deploy, String monitorAppLinkName) {
		String origMonitorAppLinkName = null;
		if (!Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("apps.deploy.replaceGadgetQueryWithAppLinkName", true)) {
			return origMonitorAppLinkName;
		}
		
		
		AppConfig appConfig = deploy.getConfig();
		if (appConfig == null) {
			return origMonitorAppLinkName;
		}
		
		
		origMonitorAppLinkName = appConfig.getMonitorAppLinkName();
		if (StringUtil.isEmpty(origMonitorAppLinkName)) {
			return origMonitorAppLinkName;
		}
		
		
		ArrayList<WidgetsView> dashboardsList = appConfig.getDashboardsList();
		if (dashboardsList == null) {
			return origMonitorAppLinkName;
		}
		
		
		appConfig.setMonitorAppLinkName(monitorAppLinkName);
		
		for (WidgetsView dashboard : dashboardsList) {
			if (dashboard == null) {
				continue;
			}
			updateInputs(monitorAppLinkName, origMonitorAppLinkName, dashboard);
			updateGadgets(monitorAppLinkName, origMonitorAppLinkName, dashboard);
		}
		
		return origMonitorAppLinkName;
	}
	
	/**
	 * After dashboards got new ids, rewrites gadget drill-down values that mention old dashboard
	 * ids and saves each changed dashboard without re-saving the app; save errors are logged per
	 * dashboard. Returns the changed dashboards, empty when the property is off or there is
	 * nothing to map.
	 */
	private List<WidgetsView> updateGadgetDrillDownToDashboardLink(AppDeploy deploy, HashMap<String, String> dashboardIdsMap) {
		List<WidgetsView> changedDashboards = new ArrayList<>();

		if (!Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("apps.deploy.replaceGadgetDrillDownToDashboard", true)) {
			return changedDashboards;
		}
		if (deploy == null || MapUtils.isEmpty(dashboardIdsMap)) {
			return changedDashboards;
		}
		
		AppConfig appConfig = deploy.getConfig();
		if (appConfig == null) {
			return changedDashboards;
		}

		ArrayList<WidgetsView> dashboardsList = appConfig.getDashboardsList();
		if (dashboardsList == null) {
			return changedDashboards;
		}

		for (WidgetsView dashboard : dashboardsList) {
			if (dashboard == null) {
				continue;
			}
			
			boolean hasChanged = updateGadgetsDrillDownWithDashboardLink(dashboardIdsMap, dashboard);
			if (hasChanged) {
				changedDashboards.add(dashboard);
			}
		}
		
		// Saved after the scan, so each dashboard is written once however many of its gadgets
		// changed.
		for (WidgetsView changedDashboard : changedDashboards) {
			try {
				updateDashboard(deploy, changedDashboard, true, false);
			} catch (Exception e) {
				log.error("Could not updated dashboard with link to other dashboards", e);
			}
		}
		
		return changedDashboards;
	}
	
	
	/**
	 * For each gadget whose drill-down entry is an object with a string value, replaces every
	 * occurrence of each old dashboard id with its deployed id, skipping pairs with an empty side;
	 * value "d1" with map {d1 -> A_d1_1000} becomes "A_d1_1000". Prefs are written back for every
	 * such gadget, changed or not, and the result tells whether any value differed.
	 */
	private boolean updateGadgetsDrillDownWithDashboardLink(HashMap<String, String> dashboardIdsMap, WidgetsView dashboard) {
		boolean hasDashChanged = false;

		PortalGadget[] allGadgets = dashboard.getAllGadgets(true, true, false, true);
		if (allGadgets == null) {
			return hasDashChanged;
		}

		for (PortalGadget gadget : allGadgets) {
			JSONObject userPrefsAsProperties = gadget.getUserPrefsAsJsonObject();
			if (userPrefsAsProperties == null) {
				continue;
			}
			
			Object searchQueryObj = userPrefsAsProperties.get(XPLG_DRILL_DOWN_KEY);
			
			if (searchQueryObj instanceof JSONObject == false) {
				continue;
			}
			
			JSONObject searchQuery = (JSONObject) searchQueryObj;
			
			Object valueObj = searchQuery.get(VALUE);
			if (valueObj instanceof String == false) {
				continue;
			}
			String origValue = (String) valueObj;
			
			String value = origValue;
			
			for (Map.Entry<String, String> origIdToDeployedId : dashboardIdsMap.entrySet()) {
				String origDashId = origIdToDeployedId.getKey();
				String deployedDashId = origIdToDeployedId.getValue();
				
				if (StringUtil.isEmpty(origDashId) || StringUtil.isEmpty(deployedDashId)) {
					continue;
				}
				
				value = value.replace(origDashId, deployedDashId);
			}
				
			
			hasDashChanged |= !value.equals(origValue);  // searchQuery and consequently userPrefsAsProperties hasn't been changed yet

			searchQuery.put(VALUE, value);
			userPrefsAsProperties.put(XPLG_DRILL_DOWN_KEY, searchQuery);
			
			gadget.setUserPrefs(userPrefsAsProperties.toJSONString());
		}
		return hasDashChanged;
	}

	/**
	 * For every gadget whose search-query entry is an object with a string value, replaces each
	 * occurrence of the old link name with the new one and writes the prefs back as JSON text.
	 */
	private void updateGadgets(String monitorAppLinkName, String origMonitorAppLinkName, WidgetsView dashboard) {
		PortalGadget[] allGadgets = dashboard.getAllGadgets(true, true, false, true);
		if (allGadgets == null) {
			return;
		}
		
		for (PortalGadget gadget : allGadgets) {
			JSONObject userPrefsAsProperties = gadget.getUserPrefsAsJsonObject();
			if (userPrefsAsProperties == null) {
				continue;
			}
			
			Object searchQueryObj = userPrefsAsProperties.get(XPLG_SEARCH_QUERY);
			
			if (searchQueryObj instanceof JSONObject == false) {
				continue;
			}
			
			JSONObject searchQuery = (JSONObject) searchQueryObj;
			
			Object valueObj = searchQuery.get(VALUE);
			if (valueObj instanceof String == false) {
				continue;
			}
			String value = (String) valueObj;
			
			value = value.replace(origMonitorAppLinkName, monitorAppLinkName);
			
			searchQuery.put(VALUE, value);
			userPrefsAsProperties.put(XPLG_SEARCH_QUERY, searchQuery);
			
			gadget.setUserPrefs(userPrefsAsProperties.toJSONString());
		}
	}
	
	/**
	 * Rewrites the query of each query-based list input, replacing the old link name with the new
	 * one; other input types are left alone.
	 */
	private void updateInputs(String monitorAppLinkName, String origMonitorAppLinkName, WidgetsView dashboard) {
		WidgetsViewUIInputs uiInputs = dashboard.getUiInputs();
		if (uiInputs == null) {
			return;
		}
		
		HashMap<String, WidgetsViewUIInput> uiInputsMap = uiInputs.getUiInputs();
		if (uiInputsMap == null) {
			return;
		}
		
		Collection<WidgetsViewUIInput> inputs = uiInputsMap.values();
		
		for (WidgetsViewUIInput input : inputs) {
			WidgetsViewUIInputData inputData = input.getData();
			if (inputData instanceof WidgetsViewUIInputDataListQueryBased == false) {
				continue;
			}
			
			WidgetsViewUIInputDataListQueryBased queryBasedInputData = (WidgetsViewUIInputDataListQueryBased) inputData;
			
			String query = queryBasedInputData.getQuery();
			
			query = query.replace(origMonitorAppLinkName, monitorAppLinkName);
			
			queryBasedInputData.setQuery(query);
		}
	}

	/**
	 * Builds the new link name with ZalmerioUtil.generateID from the config's link name, "_" and
	 * the app name; null when there is no config or link name.
	 */
	protected String createMonitorAppLinkName(AppDeploy deploy) {
		AppConfig appConfig = deploy.getConfig();
		if (appConfig != null) {
			String monitorAppLinkName = appConfig.getMonitorAppLinkName();
			if (monitorAppLinkName != null) {
				String appName = deploy.getName();
				return ZalmerioUtil.generateID(monitorAppLinkName + "_" + appName);
			}
		}
		return null;
	}

	/**
	 * Imports only when a monitors folder is set, and only the first entry listFiles returns is
	 * handed to the importer; listFiles order is not specified. The recipient address is formatted
	 * by AlertsHandler and data sources are filtered by updateDataSources.
	 */
	protected void deployMonitors(DeployAppMonitorsRequest req) throws MiddlewareIllegalArgumentException {
		File monitorsDir = req.getMonitorsDir();
		if (monitorsDir != null) {
			VerifierImportInfo vii = new VerifierImportInfo();
			if (req.getToEmail() != null) {
				String toEmail = new AlertsHandler().buildToAddress(Arrays.asList(req.getToEmail()));
				vii.setToEmail(toEmail);
			}
			vii.setAppName(req.getAppName());
			updateDataSources(req, vii);
			VerifiersImportHandler verifiersImportHandler = new VerifiersImportHandler(vii, req.getUserContext(), req.isUseOriginalIds());
			File[] monitors = monitorsDir.listFiles();
			ImportMonitorAdditionalParams imap = new ImportMonitorAdditionalParams(true, false, req.getAppLinkName(), req.getOrigAppLinkName(), req.getAppLinkContext());
			imap.setFromAppDeployment(true);
			if (monitors != null && monitors.length > 0) {
				File zipedMonitors = monitors[0];
				verifiersImportHandler.importVerifiers(zipedMonitors, imap);
			}
		}
	}

	/**
	 * Passes data sources to the import unless the required sources form exactly one group holding
	 * exactly one source named "*" with empty type. With zero or several groups they always pass;
	 * with one group holding zero or several sources nothing is set.
	 */
	private void updateDataSources(DeployAppMonitorsRequest req, VerifierImportInfo vii) {
		ZalmerioDataSources dataSources = req.getDataSources();
		if (dataSources == null) {
			return;
		}
		HashMap<String, List<ZalmerioDataSource>> requiredSources = dataSources.getRequiredSources();
		if (requiredSources == null || requiredSources.size() != 1) {
			vii.setZalmerioDataSources(dataSources);
		} else {
			List<ZalmerioDataSource> dataSourcesList = requiredSources.values().iterator().next();
			if (dataSourcesList != null && dataSourcesList.size() == 1) {
				ZalmerioDataSource zalmerioDataSource = dataSourcesList.get(0);
				String sourceName = zalmerioDataSource.getSourceName();
				String sourceType = zalmerioDataSource.getSourceType();
				boolean isAllLogs = "*".equals(sourceName) && "".equals(sourceType);
				if (!isAllLogs) {
					vii.setZalmerioDataSources(dataSources);
				}
			}
		}
	}
	
	/**
	 * Builds a status tree of app, dashboards and gadgets in which each gadget starts with every
	 * predefined time frame the app uses. Dashboards without gadgets are left out, and the result
	 * is null when none has gadgets or status checking is off.
	 */
	protected AppDeployStatus createAppDeployStatus(AppDeploy deploy) {
		
		if (!checkForDeployStatus)
			return null;
		
		String[] predefinedTimeFrames = WidgetsDataHelper.getAllPredefinedTimeFrames(deploy);
		
		AppDeployStatus status = new AppDeployStatus();
		status.setAppId(deploy.getId());
		
		List<WidgetsView> dashboards = deploy.getDashboardsList();
		Map<String,DashboardDeployStatus> dashboardsMap = new HashMap<String,DashboardDeployStatus>();
		if (dashboards != null) {
			for (WidgetsView dashboard : dashboards) {
				DashboardDeployStatus dashboardStatus = new DashboardDeployStatus(dashboard.getId());
				PortalGadget[] gadgets = dashboard.getAllGadgets();
				
				Map<String,GadgetDeployStatus> gadgetsMap = new HashMap<String,GadgetDeployStatus>();
				if (gadgets != null) {
					for (PortalGadget gadget : gadgets) {
						
						GadgetDeployStatus gadgetStatus = new GadgetDeployStatus(gadget.getId());
						if (gadgetStatus != null) {
							for (String timeInterval : predefinedTimeFrames) {
								gadgetStatus.addPredefined(timeInterval);
							}
						}
						gadgetsMap.put(gadget.getId(), gadgetStatus);
					}
				}
				if (gadgetsMap.size() > 0) {
					dashboardStatus.setGadgets(gadgetsMap);
					dashboardsMap.put(dashboard.getId(), dashboardStatus);
				}
			}
		} 
		if (dashboardsMap.size() > 0) {
			status.setDashboards(dashboardsMap);
		} else {
			status = null;
		}
		
		return status;
	}
	
	/**
	 * Deploys each dashboard of the copied config in list order. Its request is found by its
	 * current id, or for a null id by name through dashboardsMap, and a dashboard without one gets
	 * a default request. The returned map goes from that looked-up id to the id the dashboard has
	 * after deployNewDashboard.
	 */
	private HashMap<String,String> deployNewDashboards(AppConfig appConfig, DeployAppRequest req, AppDeploy deploy, HashMap<String,String> dashboardsMap) throws Exception {
		HashMap<String,String> dashboardIds = new HashMap<String,String>();
		List<WidgetsView> dashboards = appConfig.getDashboardsList();
		if (dashboards != null) {
			for (int j = 0; j < dashboards.size(); j++) {
				
				WidgetsView dashboard = dashboards.get(j);
				String dashboardId = dashboard.getId();
				if (dashboardId == null && dashboardsMap != null) {
					String dashboardName = dashboard.getName();
					if (dashboardName != null)
						dashboardId = dashboardsMap.get(dashboardName);
				}
				DeployDashboardRequest dashboardReq = req.getDashboardRequest(dashboardId);
				if (dashboardReq == null)
					dashboardReq = new DeployDashboardRequest();
				dashboardReq.setUseOriginalIds(req.isUseOriginalIds());
				dashboardReq.setSource(dashboard);
				deployNewDashboard(deploy, dashboardReq, true, false, req.isCreateMetaData(), dashboardId, req.getUserContext());
				dashboardIds.put(dashboardId, dashboard.getId());
			}
		}
		return dashboardIds;
	}
	
	
	/**
	 * Form without meta data copying and without a user context.
	 */
	public void deployNewDashboard(AppDeploy appDeploy, DeployDashboardRequest req, boolean doSave, boolean updateAppDeploy) throws Exception {
		deployNewDashboard(appDeploy, req, doSave, updateAppDeploy, false, null, null);
	}
	/**
	 * Prepares the request's source dashboard for the app: fixes its id and file, optionally
	 * copies view meta data from dashboardId, gives every gadget a new id, matches title images to
	 * supplied source files, keeps the structure layout in step with the new gadget ids, then
	 * stores the meta data and saves through updateDashboard.
	 */
	public void deployNewDashboard(AppDeploy appDeploy, DeployDashboardRequest req, boolean doSave, boolean updateAppDeploy, boolean createMetaData, String dashboardId, UserContext userContext) throws Exception {
		
		WidgetsView dashboard = req.getSource();
		
		updateNewDashboard(appDeploy, dashboard, req.isUseOriginalIds());
	
		DashboardViewMetaData metaData = null;
		if(createMetaData && dashboardId != null && dashboardId.trim().length() > 0){
			metaData = createMetaDataForDuplicatedDashboard(dashboardId, dashboard.getId(),userContext);
		}
		
		PortalGadget[] gadgets = dashboard.getAllGadgets();
		if (gadgets != null) {
			// Supplied image files are matched to gadgets by file name against each gadget's title
			// image name.
			List<File> gadgetImageSourceFiles = req.getGadgetImageSourceFiles();
			File targetParentFolder = appDeploy.getConfig().getParentFolder();
			HashMap<String, File> gadgetImageSourceFilesMapping = null;
			if (gadgetImageSourceFiles != null) {
				gadgetImageSourceFilesMapping = new HashMap<String, File>();
				for (int i = 0; i < gadgetImageSourceFiles.size(); i++) {
					File f = gadgetImageSourceFiles.get(i);
					gadgetImageSourceFilesMapping.put(f.getName(), f);
				}
			}

			// Column-based dashboards have no structure string. They are converted to the
			// structure container after their gadgets get new ids, or keep their columns if the
			// conversion gives no layout.
			boolean importColumnBasedApp = (dashboard.getContainer() instanceof PortalStructureWidgetsViewContainer == false);
			String structureStr = null;
			// The structure JSON is kept as text so gadget ids can be swapped by plain string
			// replacement as each gadget is renumbered.
			if (!importColumnBasedApp) {
				JSONObject structureObj = ((PortalStructureWidgetsViewContainer) dashboard.getContainer()).getStructure();
				if (structureObj == null) {
					log.error("structureObj is null in deployNewDashboard");
				} else {
					structureStr = structureObj.toJSONString();	
				}				
			}

			// Gadget ids come from one time-based counter raised by one per gadget, so dashboard D
			// starting at 1000 gives D_1000, D_1001 and so on, all distinct within the dashboard.
			long idSuffix = System.currentTimeMillis();
			for (int i = 0; i < gadgets.length; i++) {
				PortalGadget gadget = gadgets[i];
				String titleImageName = gadget.getTitleImageName();
				if (gadgetImageSourceFilesMapping != null && titleImageName != null && titleImageName.length() > 0) {
					File f = gadgetImageSourceFilesMapping.get(titleImageName);
					if (f != null) {
						gadget.setEditTitleImagePath(f.getAbsolutePath());
						if (targetParentFolder != null)
							gadget.setTargetParentFolder(targetParentFolder);
					}
				}
								
				// The id is cleared so updateNewGadget treats the gadget as new, assigns the
				// counter-based id and moves meta data entries from the original id.
				String originalGadgetId = gadget.getId();
				gadget.setId(null);
				updateNewGadget(appDeploy.getId(), dashboard.getId(), gadget,idSuffix, metaData, originalGadgetId);
					    				
				try {Thread.sleep(1);} catch(Exception e) {}

				// Every occurrence of the old id text in the layout is replaced by the new id.
				if (structureStr != null) {
					structureStr = structureStr.replace(originalGadgetId, gadget.getId());
				}
				
				idSuffix++;
			}
			JSONObject structureObj = null;
			
			// Conversion runs after renumbering so the new layout uses the new ids; if it yields
			// nothing the columns container stays.
			if (importColumnBasedApp) {
				PortalStructureWidgetsViewContainer structureWidgetsViewContainer = AppsManagerDataUpgrade.
						convertColumnsToStructureContainer((PortalWidgetsViewContainer)dashboard.getContainer());
				if (structureWidgetsViewContainer != null) dashboard.setContainer(structureWidgetsViewContainer);
			} else {
				
				// A parse failure leaves structureObj null, and that null is then set as the
				// layout of the meta data and the container.
				try {
					JSONParser parser = new JSONParser();
					structureObj = (JSONObject) parser.parse(structureStr);
				} catch (Exception exc) {
					log.error("Failed to parse metaDataLayoutObj to json", exc);
				}
				if (metaData != null) metaData.setLayout(structureObj);
				PortalStructureWidgetsViewContainer container = (PortalStructureWidgetsViewContainer) dashboard.getContainer();
				if (container != null) {
					container.setStructure(structureObj);
				}
			}
		}
		
		// Runs even when the dashboard has no gadgets; a null metaData leaves the stored meta data
		// untouched.
		updateDashboardViewMetaData(metaData,true, userContext);
		updateDashboard(appDeploy, dashboard, doSave, updateAppDeploy);
		
				
	}
	


	/**
	 * Loads the user's dashboards meta data collection, merges this dashboard's entry and, when
	 * the merge reports a change and doSave is set, stores the collection. Load and store failures
	 * are logged, and nothing happens when either object is null.
	 */
	public void updateDashboardViewMetaData(DashboardViewMetaData dashboardViewMetaData, boolean doSave, UserContext userContext) {
		DashboardsViewMetaData dashboardsViewMetaData = null;
		try {
			dashboardsViewMetaData = AppsManagerHelper.loadDashboardsViewMetaData(userContext);
		} catch (Exception e1) {
			log.error("Failed to load dashboards view meta data for user " + (userContext == null ? "" : userContext.getUserName()), e1);
		}
		if (dashboardsViewMetaData != null && dashboardViewMetaData != null) {
			if(dashboardsViewMetaData.updateDashboardViewMetaData(dashboardViewMetaData)){
				if(doSave){
					try {
						AppsManagerHelper.storeDashboardsViewMetaData(userContext,dashboardsViewMetaData);
					} catch (Exception e) {
						log.error("Failed to store dashboards view meta data", e);
					}
				}
			}
		}
	}
	
	/**
	 * Copies the view meta data of the dashboard with the first id into the entry for the new
	 * dashboard id, creating and storing that entry if needed; returns null when the source has no
	 * entry. The first argument is used as a dashboard id.
	 */
	private DashboardViewMetaData createMetaDataForDuplicatedDashboard(String sourceGadgetId, String tempDashboardId, UserContext userContext) {
		DashboardViewMetaData originDashViewMetaData = getDashboardViewMetaData(sourceGadgetId, false, userContext);
		if (originDashViewMetaData == null) {
			return null;
		}
		DashboardViewMetaData destinationDashViewMetaData = getDashboardViewMetaData(tempDashboardId, true, userContext);
		if (destinationDashViewMetaData == null) {
			return null;
		}
		destinationDashViewMetaData.populate(originDashViewMetaData);
		return destinationDashViewMetaData;
	}
	
	/**
	 * With createIfNeeded the collection is stored at once so a newly created entry persists;
	 * errors are printed and give null.
	 */
	private DashboardViewMetaData getDashboardViewMetaData(String sourceDashboardId, boolean createIfNeeded, UserContext userContext) {
		DashboardViewMetaData metaData;
		try {
			DashboardsViewMetaData metaDatas = AppsManagerHelper.loadDashboardsViewMetaData(userContext);
			if (metaDatas == null) {
				return null;
			}
			metaData = metaDatas.getDashboardViewMetaData(sourceDashboardId, createIfNeeded);
			if (createIfNeeded) {
				AppsManagerHelper.storeDashboardsViewMetaData(userContext, metaDatas);
			}
			return metaData;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Removes from memory under appsLock; files are deleted only with doDelete and only for a
	 * deploy that was registered.
	 */
	public AppDeploy removeDeploy(String deployId, boolean doDelete) {
		AppDeploy deploy = null;
		synchronized(appsLock) {
			deploy = appDeploys.remove(deployId);
		}
		if (doDelete && deploy != null)
			removeAppDeployFiles(deploy);
		return deploy;
	}
	
	/**
	 * Deletes the app's whole config folder and touches the updates timestamp. A missing config
	 * path or folder counts as success, and an IOException is logged and also reported as true.
	 */
	protected boolean removeAppDeployFiles(AppDeploy deploy) {
		
		try {
			String configPath = deploy.getConfigPath();
			if (configPath == null)
				return true;
			File configFile = new File(configPath);
			File configDir = configFile.getParentFile();
			if (!configDir.exists())
				return true;
			
			boolean result = FileUtil.deleteFile(configDir, true);
			updateAppsUpdatesTimestamp();
			return result;
		} catch (IOException e) {
			log.error("Failed to remove app deploy files of app " + deploy, e);
			return true;
		}
	}
	
	public AppDeploy getAppDeploy(String deployId) {
		AppDeploy deploy;
		synchronized(appsLock) {
			deploy = appDeploys.get(deployId);
		}
		return deploy;
	}
	
	/**
	 * Case-insensitive name match over a snapshot; returns the first match in map order, which is
	 * unspecified when names repeat.
	 */
	public AppDeploy getAppDeployByName(String deployName) {

		List<AppDeploy> deploys = getAllAppDeploys();
		if (deploys != null) {
			for (int i = 0; i < deploys.size(); i++) {
				AppDeploy deploy = deploys.get(i);
				if (deploy.getName().equalsIgnoreCase(deployName.toLowerCase())) {
					return deploy;
				}
			}
		}
		return null;
	}
	
	public List<AppDeploy> getAllAppDeploys() {
		ArrayList<AppDeploy> deploys = new ArrayList<AppDeploy>();
		synchronized(appsLock) {
			deploys.addAll(appDeploys.values());
		}
		return deploys;
	}

	/**
	 * True when the status JSON exists beside the app's config file; false when status checking is
	 * off or the app or its path is unknown.
	 */
	public boolean hasAppDeployStatus(String appId) {
		
		if (!checkForDeployStatus)
			return false;
		
		AppDeploy app = getAppDeploy(appId);
		if (app != null) {
			String configPath = app.getConfigPath();
			if (configPath != null) {
				File configFile = new File(configPath);
				File statusFile = new File(configFile.getParentFile(), APP_DEPLOY_STATUS_FILENAME);
				return statusFile.exists();
			}
		}
		return false;
	}
	
	public AppDeployStatus getAppDeployStatus(String appId) {
		return getAppDeployStatus(appId, false);
	}
	
	/**
	 * Reads the status JSON with Jackson under appsLock. With deleteOnFailed it tries once;
	 * otherwise up to three times, sleeping 500 ms between tries while still holding the lock, and
	 * stops early when the file time equals that of the previous failed try. After the last
	 * failure it logs and, with deleteOnFailed, deletes the file when its time is -1 or more than
	 * 30000 ms old. Gives null on failure, when checking is off or the app or file is missing.
	 */
	public AppDeployStatus getAppDeployStatus(String appId, boolean deleteOnFailed) {
		
		if (!checkForDeployStatus)
			return null;
		
		AppDeploy app = getAppDeploy(appId);
		if (app != null) {
			try {
				String configPath = app.getConfigPath();
				if (configPath != null) {
					File configFile = new File(configPath);
					File statusFile = new File(configFile.getParentFile(), APP_DEPLOY_STATUS_FILENAME);
					if (statusFile.exists()) {
						int len = deleteOnFailed ? 1 : 3;
						long lastTime = -1;
						// i counts from len - 1 down to 0, so len 3 gives tries with i = 2, 1, 0
						// and len 1 a single try with i = 0.
						for (int i = len; --i >= 0;) {
							synchronized(appsLock) {
								ObjectMapper mapper = new ObjectMapper();
								long time = statusFile.lastModified();
								try {
									return mapper.readValue(statusFile, AppDeployStatus.class);
								} catch (Exception e) {
									if (lastTime > 0 && time == lastTime) {
										i = 0; // stop retrying when the file was not modified since the previous attempt
									}
									if (i == 0) {
										log.error("Failed to read app deploy status " + statusFile, e);
										if (deleteOnFailed && (time == -1 || (System.currentTimeMillis() - time) > 30000)) {
											statusFile.delete();
										}
									} else {
										Thread.sleep(500);
										lastTime = time;	
									}
								}
							}
						}
					} else {
						return null;
					}
				}
			} catch (Exception e) {
				log.error("Failed to get app deploy status " + appId, e);
			}
		}
		return null;
	}
	
	/**
	 * Applies a batch of updates: each app's status is read once, with tried ids kept in set so a
	 * missing status isn't re-read for later updates of the same app, all its updates are applied
	 * in order, and each changed status is written once. The nested calls take appsLock again,
	 * which Java monitors allow for the same thread.
	 */
	public void storeAppDeployStatus(AppDeployStatusUpdate[] statuses) {
		if (statuses != null) {
			synchronized(appsLock) {
				HashMap<String, AppDeployStatus> map = new HashMap<String, AppDeployStatus>();
				HashSet<String> set = new HashSet<String>();
				for (AppDeployStatusUpdate status : statuses) {
					AppDeployStatus appStatus = map.get(status.getAppId());
					if (appStatus == null && !set.contains(status.getAppId())) {
						appStatus = getAppDeployStatus(status.getAppId());
						if (appStatus != null) {
							map.put(status.getAppId(), appStatus);
						}
						set.add(status.getAppId());
					}
					if (appStatus != null) {
						appStatus.updateStatus(status);
					}
				}
				for (AppDeployStatus value : map.values()) {
					if (value != null) {
						storeAppDeployStatus(value);
					}
				}
			}
		}
	}
	
	/**
	 * Writes the status JSON beside app.xml only when the app is registered and its config file
	 * exists; write errors are logged.
	 */
	public void storeAppDeployStatus(AppDeployStatus status) {
		String appId = status.getAppId();
		if (appId != null && appId.length() > 0) {
			synchronized(appsLock) {				
				AppDeploy app = getAppDeploy(appId);
				if (app != null) {
					try {
						String configPath = app.getConfigPath();
						if (configPath != null) {
							File configFile = new File(configPath);
							File statusFile = new File(configFile.getParentFile(), APP_DEPLOY_STATUS_FILENAME);
							if (configFile.exists()) {
								ObjectMapper mapper = new ObjectMapper();
								try {
									mapper.writeValue(statusFile, status);
								} catch (Exception e) {
									log.error("Failed to write app deploy status to file " + configFile, e);
								}
							}
						}
					} catch (Exception e) {
						log.error("Failed to write app deploy status " + appId, e);
					}
				}
			}
		}
	}
	
	/**
	 * Read, change and write happen under one hold of appsLock, so no other status write in this
	 * class can come in between.
	 */
	public void storeAppDeployStatusEmail(String appId, String email) {
		if (appId != null && appId.length() > 0) {
			synchronized(appsLock) {
				AppDeployStatus status = getAppDeployStatus(appId);
				if (status != null) {
					status.setEmail(email);
					storeAppDeployStatus(status);
				}
			}
		}
	}
	
	/**
	 * Sends a notice from the configured system address to the given address with the app name in
	 * the subject and an empty body; does nothing without a deploy, address or mail configuration,
	 * and logs send failures.
	 */
	public void sendAppDeployStatusMail(AppDeploy deploy, String email) {
		if (deploy == null || email == null || email.length() == 0)
			return;
		MailConfig config = Configuration.getInstance().getMailConfigurationManager();
		if (config != null) {
			String fromEmail = config.getSystemMailAddress();
			MailAccount from = new MailAccount();
			from.setMailAddress(fromEmail);
			from.setAccountName(fromEmail);
			MailAccount to = new MailAccount();
			to.setAccountName(email);
			to.setMailAddress(email);
			try {
				PostOffice.sendMail(from, to, "Application " + deploy.getName() + "  completed","");
			} catch (Exception e) {
				log.error("Failed to send email of completed application " + deploy.getName() + " for user " + email, e);
			}
		}
	}
	
	/**
	 * Deletes the status file if present; errors are logged.
	 */
	public void deleteAppDeployStatus(String appId) {
		if (appId != null && appId.length() > 0) {
			synchronized(appsLock) {
				AppDeploy app = getAppDeploy(appId);
				if (app != null) {
					try {
						String configPath = app.getConfigPath();
						if (configPath != null) {
							File configFile = new File(configPath);
							File statusFile = new File(configFile.getParentFile(), APP_DEPLOY_STATUS_FILENAME);
							if (statusFile.exists()) {
								statusFile.delete();
							}
						}
					} catch (Exception e) {
						log.error("Failed to delete app deploy status " + appId, e);
					}
				}
			}
		}
	}
	
	
	/**
	 * Works on a clone of the registered deploy; the registry changes only if updateAppDeploy is
	 * reached and re-registers it.
	 */
	public AppDeploy addNewDashboard(String appDeployId, WidgetsView dashboard, boolean doSave, boolean updateAppDeploy) throws Exception {
		AppDeploy appDeploy = getAppDeploy(appDeployId);
		if (appDeploy != null) {
			appDeploy = (AppDeploy)appDeploy.clone();
			return addNewDashboard(appDeploy, dashboard,doSave, updateAppDeploy);
		} else {
			return null;
		}
	}
	
	/**
	 * Gives the dashboard an id and file, starts its update time at its created time, puts it in
	 * the orphans group and lets UserAppsManager add it to a group. With doSave it writes the
	 * dashboard file under the app lock and, with updateAppDeploy, adds it to the config and saves
	 * and re-registers the app. Returns null when the deploy has no config or the dashboard save
	 * returned false; exceptions are logged.
	 */
	public AppDeploy addNewDashboard(AppDeploy appDeploy, WidgetsView dashboard, boolean doSave, boolean updateAppDeploy) throws Exception {
		
		boolean result = true;
		if (appDeploy != null) {
			if (appDeploy.getConfig() == null)
				result = false;
			else {
				updateNewDashboard(appDeploy, dashboard);
				dashboard.setLastUpdateTime(dashboard.getCreatedTime());
				dashboard.setGroup(appDeploy.getConfig().getOrphanDashboardsGroupId());
				UserAppsManager.addNewDashboardToGroup(appDeploy, dashboard, null);
				if (doSave) {
					ZalmerioFileLock lockFile = null;
					try {
						
						lockFile = getLockFile(appDeploy);
						result = saveDashboard(appDeploy, dashboard, false);
						if (result && updateAppDeploy) {
							appDeploy.getConfig().addDashboard(dashboard);
							updateAppDeploy(appDeploy, dashboard.getLastUpdateTime(), false);
						}
						
					} catch (Exception e) {
						log.error("Failed to add new dashboard " + dashboard.getNameAndId());
					} finally {
						if (lockFile != null) {
							releaseFileLock(lockFile);
						}
					}
				}
			}
		}
		
		return result ? appDeploy : null;
	}
	
	public void updateNewDashboard(AppDeploy appDeploy, WidgetsView dashboard) {
		updateNewDashboard(appDeploy, dashboard, false);
	}
	
	/**
	 * For a null or blank id builds app id, "_", cleaned name, "_", current ms: app A, cleaned
	 * name Sales at 1000 gives A_Sales_1000, stored as A_Sales_1000.xml in the app folder. With
	 * original ids an existing id is kept and only the file is pointed at the app folder;
	 * otherwise an existing id and file are left as they are.
	 */
	public void updateNewDashboard(AppDeploy appDeploy, WidgetsView dashboard, boolean isUseOriginalIds) {
		if (dashboard.getId() == null || dashboard.getId().trim().length() == 0) {
			long now = System.currentTimeMillis();
			String id = appDeploy.getId() + "_";
			id = id + ZalmerioUtil.replaceSpecialCharectersFromId(dashboard.getName());
			id = id + "_" + now;
			dashboard.setId(id);
			dashboard.setCreatedTime(now);
			String appConfigPath = appDeploy.getConfigPath();
			if (appConfigPath != null && appConfigPath.trim().length() > 0) {
				File appConfigDir = new File(appConfigPath).getParentFile();
				File configFile = new File(appConfigDir,id + ".xml");
				dashboard.setFile(configFile);
			}
		} else if (isUseOriginalIds) {
			String appConfigPath = appDeploy.getConfigPath();
			if (appConfigPath != null && appConfigPath.trim().length() > 0) {
				File appConfigDir = new File(appConfigPath).getParentFile();
				File configFile = new File(appConfigDir,dashboard.getId() + ".xml");
				dashboard.setFile(configFile);
			}
		}
	}
	
	/**
	 * Updates a clone of the registered deploy and returns that clone; null when the app is
	 * unknown.
	 */
	public AppDeploy updateDashboard(String appDeployId, WidgetsView dashboard, boolean doSave) throws Exception {
		AppDeploy appDeploy = getAppDeploy(appDeployId);
		if (appDeploy != null) {
			appDeploy = (AppDeploy)appDeploy.clone();
			updateDashboard(appDeploy, dashboard, doSave);
			return appDeploy;
		} else {
			return null;
		}
	}
	
	public void updateDashboard(AppDeploy appDeploy, WidgetsView dashboard, boolean doSave) throws Exception {
		updateDashboard(appDeploy, dashboard,doSave, true);
	}
	
	public void updateDashboard(AppDeploy appDeploy, WidgetsView dashboard, boolean doSave, boolean updateAppDeploy) throws Exception {
		updateDashboard(appDeploy, dashboard, doSave, updateAppDeploy, false);
	}
	
	/**
	 * Stamps the current time and applies the UI inputs, then only with doSave writes the
	 * dashboard file under the app lock. After a successful write it updates the export schedule,
	 * records cluster activity, optionally replaces the dashboard in the config, saves and
	 * re-registers the app, reinitializes each gadget and tells the cache builder. Exceptions
	 * inside are logged, not thrown.
	 */
	public void updateDashboard(AppDeploy appDeploy, WidgetsView dashboard, boolean doSave, boolean updateAppDeploy, boolean allowTemporaryUiInputs) throws Exception {
		boolean result = true;
		
		dashboard.setLastUpdateTime(System.currentTimeMillis());
		
		WidgetsViewUIInputsUtil.updateDashboardWithUiInputs(dashboard, allowTemporaryUiInputs);

		if (doSave) {
			ZalmerioFileLock lockFile = null;
			try {
				lockFile = getLockFile(appDeploy);
				result = saveDashboard(appDeploy, dashboard, false);
				if (result) {
					AppsManagerHelper.updateExportWidgetsViewScheduler(dashboard,true);
					if (Configuration.getInstance().isCluster()){
						ClusterUtil.saveClsuterActivity("Widget", dashboard.getId());
					}
					if (updateAppDeploy) {
						appDeploy.getConfig().updateDashboard(dashboard);
						updateAppDeploy(appDeploy, dashboard.getLastUpdateTime(), false);
						// Each gadget goes through updateNewGadget, so gadgets without id get one
						// and all are initialized against the saved app.
						PortalGadget[] gadgets = dashboard.getAllGadgets();
						if (gadgets != null) {
							for (int i = 0; i < gadgets.length; i++) {
								updateNewGadget(appDeploy.getId(), dashboard.getId(), gadgets[i]);
							}
						}
					}
					if (cacheBuilder != null) {
						cacheBuilder.updateAppDashboard(appDeploy.getId(), dashboard.getId());
					}
				}
			} catch (Exception e) {
				log.error("Failed to update dashboard " + dashboard.getNameAndId() + " of app " + appDeploy.getName(), e);
			} finally {
				if (lockFile != null) {
					releaseFileLock(lockFile);
				}
			}
		}
	}
	
	
	/**
	 * The lock is the file "app" in the app's config folder, shared by all app and dashboard
	 * writes. Returns null, meaning no lock, when that folder can't be created; callers skip the
	 * release on null.
	 */
	protected ZalmerioFileLock getLockFile(AppDeploy deploy) throws Exception {
		
		String configPath = deploy.getConfigPath();
		File configFile = new File(configPath);
		File configDir = configFile.getParentFile();
		if (!configDir.exists()) {
			if (!configDir.mkdirs()) {
				log.error("Failed to create directory for config file of app " + deploy);
				return null;
			}
		}
		File lockFile = new File(configDir,"app");
		ZalmerioFileLock zalmerioFileLock = null;
		zalmerioFileLock = ZalmerioFileLock.createLockFile(lockFile.getAbsolutePath());
		return zalmerioFileLock;
	}
	
	/**
	 * Besides releasing, raises lastAppsDeployFileUpdateTime to the app folder's time so the next
	 * updateAppDeploys scan doesn't reload a folder this process just wrote; the watcher's
	 * isFileChanged result is discarded.
	 */
	protected void releaseFileLock(ZalmerioFileLock zalmerioFileLock) {
		if (zalmerioFileLock != null) {
			ZalmerioFileLock.releaseFileLock(zalmerioFileLock);
			appDeploysUserDirWatcher.isFileChanged(true);
			File lockFile = new File(zalmerioFileLock.getFileName());
			File parentDir = lockFile.getParentFile();
			long appDirLastModified = parentDir.lastModified();
			if (appDirLastModified > lastAppsDeployFileUpdateTime) {
				lastAppsDeployFileUpdateTime = appDirLastModified;
			}
		}
	}
	
	protected boolean saveDashboard(AppDeploy deploy, WidgetsView dashboard) throws Exception {
		return saveDashboard(deploy,dashboard,true);
	}
	
	/**
	 * Writes the dashboard XML to its own file, not app.xml; returns false when the dashboard has
	 * no file, its folder can't be made or it gives no element. Unlike saveAppDeploy it doesn't
	 * touch the updates timestamp. Exceptions are logged and rethrown.
	 */
	protected boolean saveDashboard(AppDeploy deploy, WidgetsView dashboard, boolean doLock) throws Exception {
		
		File configFile = dashboard.getFile();
		if (configFile == null)
			return false;
	
		File configDir = configFile.getParentFile();
		if (!configDir.exists()) {
			if (!configDir.mkdirs()) {
				log.error("Failed to create directory for config file of dashboard " + dashboard.getName() + " of app " + deploy);
				return false;
			}
		}
		
		ZalmerioFileLock zalmerioFileLock = null;	
		try {
			Document doc = XMLUtil.buildXml();
			Element elem = dashboard.getConfiguration(doc);
			if (elem == null)
				return false;
			if (doLock)
				zalmerioFileLock = getLockFile(deploy);
			doc.appendChild(elem);
			XMLUtil.saveXml(doc, configFile);
			return true;
			
		} catch (Exception e) {
			log.error("Failed to save app deploy " + deploy, e);
			throw e;
		} finally {
			if (zalmerioFileLock != null) {
				releaseFileLock(zalmerioFileLock);
			}
		}
	}
	
	/**
	 * Removes from a clone of the registered deploy; null when the app is unknown or can't be
	 * cloned.
	 */
	public WidgetsView removeDashboard(String appDeployId, String dashboardId, boolean doDelete) throws Exception {
		AppDeploy appDeploy = getAppDeploy(appDeployId);
		if (appDeploy != null) {
			try {
				appDeploy = (AppDeploy)appDeploy.clone();
				return removeDashboard(appDeploy, dashboardId,doDelete);
			} catch (CloneNotSupportedException e) {
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * Removes the dashboard from the config and, with doDelete, deletes its files and saves the
	 * app under the lock. Returns the removed dashboard or null if it was not in the config;
	 * errors are logged.
	 */
	public WidgetsView removeDashboard(AppDeploy appDeploy, String dashboardId, boolean doDelete) throws Exception {
		WidgetsView dashboard = null;
		if (appDeploy.getConfig() != null) {
			dashboard = appDeploy.getConfig().removeDashboard(dashboardId);
			ZalmerioFileLock fileLock = null;
			try {
				if (doDelete && dashboard != null) {
					fileLock = getLockFile(appDeploy);
					removeDashboardFiles(appDeploy, dashboard);
					updateAppDeploy(appDeploy,System.currentTimeMillis(), false);
				}
			} catch (Exception e) {
				log.error("Failed to remove dashboard " + dashboardId + " from app " + appDeploy.getName());
			} finally {
				if (fileLock != null) {
					releaseFileLock(fileLock);
				}
			}
		}

		return dashboard;
	}
	
	
	/**
	 * Deletes each gadget's title image, then the dashboard file. A dashboard without a file or
	 * with a missing file counts as removed, and an IOException is logged and still reported as
	 * true.
	 */
	protected boolean removeDashboardFiles(AppDeploy appDeploy, WidgetsView dashboard) {
		File configFile = dashboard.getFile();
		if (configFile == null)
			return true;
		if (configFile.exists()) {
			
			File parentFolder = appDeploy != null && appDeploy.getConfig() != null ? appDeploy.getConfig().getParentFolder() : null;
			
			PortalGadget[] gadgets = dashboard.getAllGadgets();
			for (int i = 0; i < gadgets.length; i++) {
				removeGadgetImageFile(parentFolder, gadgets[i], true);
			}
			
			try {
				return FileUtil.deleteFile(configFile, true);
			} catch (IOException e) {
				log.error("Failed to remove dashboard files of dashboard " + dashboard.getName() + " from app " + appDeploy, e);
				return true;
			}
		} else
			return true;
	}

	/**
	 * Finds the owning app id through AppsAdminHelper, then the dashboard within that app.
	 */
	public WidgetsView getDashboard(String dashboardId, boolean writeError) {
		String appDeployId = AppsAdminHelper.getDashboardParentApp(dashboardId);
		return getDashboard(appDeployId, dashboardId, writeError);
	}
	public WidgetsView getDashboard(String dashboardId) {
		String appDeployId = AppsAdminHelper.getDashboardParentApp(dashboardId);
		return getDashboard(appDeployId, dashboardId, true);
	}

	/**
	 * 
	 * @param appDeployId
	 * @param dashboardId
	 * @param writeError
	 * @return the dashboard or null if it has not been found
	 */
	public WidgetsView getDashboard(String appDeployId, String dashboardId, boolean writeError) {
		// The app is looked up through the shared instance from getInstance, not through this
		// object. The new Throwable is logged only to record the caller's stack.
		if (appDeployId == null) {
			if (writeError)
				log.error("Failed to get application id from dashboard id " + dashboardId);
			return null;
		}
		AppDeploy appDeploy = AppsManager.getInstance().getAppDeploy(appDeployId);
		if (appDeploy == null) {
			if (writeError)
				log.error("Failed to load application " + appDeployId + " , " + dashboardId, new Throwable());
			return null;
		}

		return appDeploy.getDashboard(dashboardId);
	}
	
	/**
	 * Logs and returns null when AppsAdminHelper finds no dashboard with this name.
	 */
	public WidgetsView getDashboardByName(String dashboardName) {
		
		WidgetsView widgetsView = AppsAdminHelper.getDashboardByName(dashboardName);
		if (widgetsView == null) {
			log.error("Failed to get dashboard from dashboard name " + dashboardName);
			return null;
		}
		return widgetsView;
	}
	
	/**
	 * Works on the registered deploy itself, not a clone: removes the gadget, deletes its title
	 * image and updates the dashboard allowing temporary UI inputs. The dashboard is updated even
	 * when no gadget had that id; null when the app or dashboard is unknown.
	 */
	public WidgetsView removeGadget(String appDeployId, String dashboardId, String gadgetId, boolean doSave) throws Exception {
		WidgetsView dashboard = null;
		AppDeploy appDeploy = getAppDeploy(appDeployId);
		if (appDeploy != null) {
			dashboard = appDeploy.getConfig().getDashboardById(dashboardId);
			if (dashboard != null) {
				PortalGadget gadget = null;
				PortalWidgetsViewContainer container = (PortalWidgetsViewContainer)dashboard.getContainer();
				if (container != null) {
					gadget = container.removePortalGadget(gadgetId);
					if (gadget != null) {
						removeGadgetImageFile(appDeploy.getConfig().getParentFolder(), gadget,  true);					
					}
				}
				
				updateDashboard(appDeploy, dashboard,doSave, true, true);
			}
		}
		return dashboard;
	}
	
	/**
	 * With a title image name, deletes that file in the app folder. With no name and
	 * removeAllPotentialFiles, deletes every file there whose name starts with the gadget id, so
	 * gadget D_5 removes D_5_1000.png. Errors are logged per file.
	 */
	private void removeGadgetImageFile(File targetParentFolder, PortalGadget gadget, boolean removeAllPotentialFiles) {
		if (targetParentFolder == null || gadget == null) {
			return;
		}
		
		String titleImageName = gadget.getTitleImageName();
		if (titleImageName != null && titleImageName.length() > 0) {
			File imageFile = new File(targetParentFolder, titleImageName);
			if (imageFile.exists() && imageFile.isFile()) {
				try {
					FileUtil.deleteFile(imageFile);
				} catch (IOException e) {
					log.error("Failed to remove gadget image file " + imageFile.getAbsolutePath() + " of gadget " + gadget.getTitle() , e);
				}
			}
		} else 	if (removeAllPotentialFiles) { // remove every file whose name starts with the gadget id
			String gadgetId = gadget.getId();
			File[] gadgetImageFiles = targetParentFolder.listFiles(new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					return pathname.getName().startsWith(gadgetId);
				}
			});
			if (gadgetImageFiles != null && gadgetImageFiles.length > 0) {
				for (int i = 0; i < gadgetImageFiles.length; i++) {
					try {
						FileUtil.deleteFile(gadgetImageFiles[i]);
					} catch (IOException e) {
						log.error("Failed to remove gadget image file " + gadgetImageFiles[i].getAbsolutePath() + " of gadget " + gadget.getTitle() , e);
					}
				}
			}
		}
	}
	
	/**
	 * updateNewGadget runs once before the gadget is added, giving it an id, images and init, and
	 * once more after the dashboard is saved, so the gadget is initialized against the saved app.
	 */
	public WidgetsView addNewGadget(String appDeployId, String dashboardId, PortalGadget gadget, boolean doSave) throws Exception {
		WidgetsView dashboard = null;
		AppDeploy appDeploy = getAppDeploy(appDeployId);
		if (appDeploy != null) {
			dashboard = appDeploy.getConfig().getDashboardById(dashboardId);
			if (dashboard != null) {
				updateNewGadget(appDeployId, dashboardId, gadget);
				PortalWidgetsViewContainer container = (PortalWidgetsViewContainer)dashboard.getContainer();
				if (container != null) {
					container.addPortalGadget(gadget);
				}
				updateDashboard(appDeploy, dashboard,doSave, true, true);
				updateNewGadget(appDeployId, dashboardId, gadget);
			}
		}
		return dashboard;
	}
	
	public void updateNewGadget(String appId, String dashboardId, PortalGadget gadget) {
		updateNewGadget(appId, dashboardId, gadget, -1);
	}
	public void updateNewGadget(String appId, String dashboardId, PortalGadget gadget,long idSuffix) {
		updateNewGadget(appId, dashboardId, gadget, idSuffix, null, null);
	}
	/**
	 * For a gadget without id builds dashboardId, "_" and the suffix when positive or else the
	 * current ms, moves meta data, UI-input meta data and pin-to-top entries from originalGadgetId
	 * to the new id, and sets dashboard, app and created time. Then it fills an init request from
	 * the registered app and dashboard, handles the title image and initializes the gadget.
	 */
	public void updateNewGadget(String appId, String dashboardId, PortalGadget gadget, long idSuffix, DashboardViewMetaData metaData, String originalGadgetId) {
		boolean isNew = false;
		if (gadget.getId() == null || gadget.getId().trim().length() == 0) {
			long now =  idSuffix > 0 ? idSuffix : System.currentTimeMillis();
			String id = dashboardId + "_" + now;
			if(metaData != null){
				updateGadgetsPrefsMetadata(metaData, originalGadgetId, id);
				updateGadgetMetadata(metaData, originalGadgetId, id);
			}
			gadget.setId(id);
			// Inner gadgets without id are numbered by list position, so the third one under
			// D_1000 becomes D_1000_2.
			List<PortalGadget> allInnerGadgets = gadget.getAllInnerGadgets();
			if (allInnerGadgets != null) {
				for (int i = 0; i <  allInnerGadgets.size(); i++) {
					PortalGadget innerGadget = allInnerGadgets.get(i);
					if (innerGadget != null && innerGadget.getId() == null) {
						innerGadget.setId(id + "_" + i);
					}
				}
			}
			gadget.setDashboardId(dashboardId);
			gadget.setAppId(appId);
			gadget.setCreatedTime(now);
			if(metaData != null && metaData.getPinTopMeta() != null && metaData.getPinTopMeta().getGadgets() != null){
				for (DashboardViewGadgetMetaData pinToTopGadget : metaData.getPinTopMeta().getGadgets()) {
					if(pinToTopGadget.getId().equals(originalGadgetId))
						pinToTopGadget.setId(id);
				}
			}
			isNew = true;
		}
		File targetParentFolder = null;
		AppInitRequest initRequest = new AppInitRequest();
		initRequest.setAppId(appId);
		// When the app isn't registered yet, as during deployNewApp before updateAppDeploy, the
		// folder deployNewDashboard set on the gadget is used instead.
		AppDeploy appDeploy = getAppDeploy(appId);
		if (appDeploy != null) {
			initRequest.setDataLimitTime(appDeploy.getDataLimitTime());
			initRequest.setAppDataSources(appDeploy.getConfig().getDataSources());
			WidgetsView dashboard = appDeploy.getDashboard(dashboardId);
			if (dashboard != null) {
				initRequest.setDashboardDataSources(dashboard.getDataSources(), dashboard.isOverrideDataSources());
				WidgetsViewUIInputs uiInputs = dashboard.getUiInputs();
				if (uiInputs != null) {
					WidgetDataFilter dataFilter = new WidgetDataFilter();
					dataFilter.setUiInputs((WidgetsViewUIInputs)uiInputs.clone());
					initRequest.setDataFilter(dataFilter);
				}
			}
			AppConfig config = appDeploy.getConfig();
			if (config != null) {
				initRequest.setParentFolder(appDeploy.getConfig().getParentFolder());
				targetParentFolder = appDeploy.getConfig().getParentFolder();
			}
		} else if (gadget.getTargetParentFolder() != null) {
			targetParentFolder = gadget.getTargetParentFolder();
		}
				
		if (targetParentFolder != null) {
			// New gadgets: a pending edit image is copied in, otherwise an inherited title image
			// is copied under the new id. Existing gadgets: a pending edit image replaces the old
			// file, a remaining title image name keeps its file, and with no name the files
			// starting with the gadget id are removed.
			if (isNew) {
				String editTitleImagePath = gadget.getEditTitleImagePath();
				if (editTitleImagePath != null && editTitleImagePath.length() > 0) {
					replaceGadgetImage(targetParentFolder, gadget, false);
				} else {
					String titleImageName = gadget.getTitleImageName();
					if (titleImageName != null && titleImageName.length() > 0) {
						duplicateGadgetImage(targetParentFolder, gadget);
					}
				}
			} else {
				String editTitleImagePath = gadget.getEditTitleImagePath();
				if (editTitleImagePath != null && editTitleImagePath.length() > 0) {
					replaceGadgetImage(targetParentFolder, gadget, true);
				} else {
					String titleImageName = gadget.getTitleImageName();
					if (titleImageName != null && titleImageName.length() > 0) {
						//keep current image file
					} else {
						removeGadgetImageFile(targetParentFolder, gadget, true);						
					}
				}
			}
		}
		gadget.init(initRequest);
	}

	/**
	 * Moves the gadget's UI-input meta data from the old key to the new one; nothing happens when
	 * there is none.
	 */
	private void updateGadgetsPrefsMetadata(DashboardViewMetaData metaData, String originalGadgetId, String id) {
		
		HashMap<String, GadgetUIInputsMetaData> map = metaData.getGadgetsUiInputsMetaData();
		if(map != null){
			GadgetUIInputsMetaData newInput = null;
			newInput = map.get(originalGadgetId);
			if(newInput != null){
				map.remove(originalGadgetId); 
				map.put(id, newInput);
			}					
		}
	}
	
	/**
	 * Renames the first gadget meta data entry that carries the original id.
	 */
	private void updateGadgetMetadata(DashboardViewMetaData metaData, String originalGadgetId, String id) {
		DashboardViewGadgetMetaData[] gadgetsMetaData = metaData.getGadgets();
		if(gadgetsMetaData != null){
			for (int i = 0; i < gadgetsMetaData.length; i++) {
				if(gadgetsMetaData[i].getId().equals(originalGadgetId)){
					gadgetsMetaData[i].setId(id);
					break;
				}
			}
		}
	}
	
	/**
	 * Copies the pending edit image into the app folder as gadget id, "_", current ms and
	 * extension: logo.png for gadget D_5 at 1000 gives D_5_1000.png. A name with no dot after its
	 * first character is appended whole, so .hidden gives D_5.hidden and logo gives D_5logo. The
	 * path is tried under the site root first, then as given; on success the title image name is
	 * set and the edit path cleared, failures are logged.
	 */
	private void replaceGadgetImage(File targetParentFolder, PortalGadget gadget,  boolean removeExistingImage) {
		String editTitleImagePath = gadget.getEditTitleImagePath();
		File imageFile = new File(Configuration.ZALMERIO_SITE_ROOT + editTitleImagePath);
		if (!imageFile.exists()) {
			imageFile = new File(editTitleImagePath);
		}
		if (imageFile.exists() && imageFile.isFile()) {
			String imageFileName = imageFile.getName();
			int index = imageFileName.lastIndexOf(".");
			if (index > 0) {
				imageFileName = "_" + System.currentTimeMillis() + imageFileName.substring(index);
			}
			imageFileName = gadget.getId() + imageFileName;
			try {
				if (targetParentFolder.exists() || targetParentFolder.mkdirs()) {
					if (removeExistingImage) {
						// Only the file named by the current title image is removed before
						// copying, not every file starting with the id.
						removeGadgetImageFile(targetParentFolder, gadget , false);
					}
					FileUtil.copy(imageFile, new File(targetParentFolder, imageFileName), true);
					gadget.setTitleImageName(imageFileName);
					gadget.setEditTitleImagePath(null);
				}
			} catch (Exception e) {
				log.error("Failed to copy gadget image file " + imageFile.getAbsolutePath() + " to " + new File(targetParentFolder, imageFileName).getAbsolutePath(), e);
			}
		}
	}
	
	/**
	 * Copies the current title image for the new gadget id, looking first in the app folder and
	 * then in the gadget type's folder under the user widgets path, using the same naming as
	 * replaceGadgetImage. Nothing happens when neither file exists.
	 */
	private void duplicateGadgetImage(File targetParentFolder, PortalGadget gadget) {
		String titleImageName = gadget.getTitleImageName();
		File imageFile = new File(targetParentFolder, titleImageName);
		if (!imageFile.exists()) {
			String gadgetType = gadget.getGadgetType();
			if (gadgetType != null && gadgetType.length() > 0) {
				File specFolder = new File(ZalmeRioWidgetsManager.WIDGETS_USER_PATH, gadgetType);
				if (specFolder.exists()) {
					imageFile = new File(specFolder, titleImageName);
				}
			}
		}
		if (imageFile.exists() && imageFile.isFile()) {
			int index = titleImageName.lastIndexOf(".");
			if (index > 0) {
				titleImageName = "_" + System.currentTimeMillis() + titleImageName.substring(index);
			}
			String imageFileName = gadget.getId() + titleImageName;
			try {
				FileUtil.copy(imageFile, new File(targetParentFolder, imageFileName), true);
				gadget.setTitleImageName(imageFileName);
				gadget.setEditTitleImagePath(null);
			} catch (IOException e) {
				log.error("Failed to copy gadget image file " + imageFile.getAbsolutePath() + " to " + new File(targetParentFolder, imageFileName).getAbsolutePath(), e);
			}
		}
	}

	/**
	 * Parses the file and builds a template from its root element, recording the file's time;
	 * errors are logged and give null.
	 */
	public AppTemplate loadAppTemplateFromFile(String path) {
		if (path == null)
			return null;
		
		AppTemplate result = null;
		try {
			Document doc = XMLUtil.parseXML(path);
			Element elem = doc == null ? null : doc.getDocumentElement();
			if (elem != null) {
				result = loadAppTemplateFromConfiguration(path, elem);
				result.setConfigFileLastUpdateTime(new File(path).lastModified());
			}
		} catch (Exception e) {
			log.error("Failed to load app template " + path , e);
		}
		
		return result;
	}
	
	
	/**
	 * Picks the class from the root's classKey attribute: none, or one ending in AppDeploy, gives
	 * a plain AppTemplate; any other key goes through AppTemplate.createInstance, and a null
	 * result is logged and returned.
	 */
	public AppTemplate loadAppTemplateFromConfiguration(String path, Element elem) {
		
		if (elem == null)
			return null;
		
		AppTemplate result = null;
		String classKey = elem.getAttribute("classKey");
		if (classKey == null || classKey.length() == 0) {
			result = new AppTemplate();
		} else {
			if (classKey.endsWith("AppDeploy"))
				result = new AppTemplate();
			else
				result = (AppTemplate)AppTemplate.createInstance(classKey);
		}
		if (result == null) {
			log.error("Failed to load object of AppTemplate from classKey "+classKey); 
			return null;
		}
		result.setConfigPath(path);
		result.setConfiguration(elem);
		return result;
	}
	
	
	/**
	 * Reads app.xml from the folder named by id directly under DEPLOYS_APP_DIR and raises
	 * lastAppsDeployFileUpdateTime to that folder's time when loading succeeds; the result is not
	 * registered.
	 */
	public AppDeploy loadAppDeploy(String id) {
		
		File deploysDir = ZalmeRioFileSystemFactory.getZalmeRioFileSystem().createZalmeRioFile(DEPLOYS_APP_DIR);
		File appDeployDir = new File(deploysDir,id);
		File appDeployFile = new File(appDeployDir,"app.xml");
		if (appDeployFile.exists()) {
			AppDeploy appDeploy = loadAppDeployFromFile(appDeployFile.getAbsolutePath());
			long appDeployDirLastModified = appDeployDir.lastModified();
			if (appDeploy != null && appDeployDirLastModified > lastAppsDeployFileUpdateTime) {
				lastAppsDeployFileUpdateTime = appDeployDirLastModified;
			}
			return appDeploy;
		}
		else
			return null;
	}

	/**
	 * Parses the file and builds a deploy from its root element, recording the file's time; errors
	 * are logged and give null.
	 */
	public AppDeploy loadAppDeployFromFile(String path) {
		if (path == null)
			return null;
		
		AppDeploy result = null;
		try {
			Document doc = XMLUtil.parseXML(path);
			Element elem = doc == null ? null : doc.getDocumentElement();
			if (elem != null) {
				result = loadAppDeployFromConfiguration(path, elem);
				result.setConfigFileLastUpdateTime(new File(path).lastModified());
			}
		} catch (Exception e) {
			log.error("Failed to load app deploy " + path , e);
		}
		
		return result;
	}

	/**
	 * An empty classKey gives a plain AppDeploy; any other key goes through
	 * AppDeploy.createInstance.
	 */
	public AppDeploy loadAppDeployFromConfiguration(String path, Element elem) {
		
		if (elem == null)
			return null;
		
		AppDeploy result = null;
		String classKey = elem.getAttribute("classKey");
		if (classKey == null || classKey.length() == 0) {
			result = new AppDeploy();
		} else {
			result = (AppDeploy)AppDeploy.createInstance(classKey);
		}
		if (result == null) {
			log.error("Failed to load object of AppTemplate from classKey "+classKey); 
			return null;
		}
		result.setConfigPath(path);
		result.setConfiguration(elem);
		return result;
	}
	
	public WidgetsView[] getAllDeployDashboards() {
		return getAllDeployDashboards(false);
	}
	
	/**
	 * Collects the dashboards of every app or, with onlyUsableApps, of apps that are not
	 * predefined or whose log types are available.
	 */
	public WidgetsView[] getAllDeployDashboards(boolean onlyUsableApps) {
		
		List<AppDeploy> widgetsViewList = getAllAppDeploys();
		ArrayList<WidgetsView> dashboards = new ArrayList<WidgetsView>();
		if (widgetsViewList != null) {
			for (int i = 0; i < widgetsViewList.size(); i++) {
				AppDeploy appDeploy = widgetsViewList.get(i);
				if (!onlyUsableApps || !appDeploy.isPredefined() || AppsManagerHelper.isLogTypesAvailableForApp(null, appDeploy)) {
					AppConfig config = appDeploy.getConfig();
					if (config != null)
						dashboards.addAll(config.getDashboardsList());
				}
			}
			return dashboards.toArray(new WidgetsView[dashboards.size()]);
		} else {
			return new WidgetsView[0];
		}
	}
	
	/**
	 * Returns the first app in snapshot order that holds a dashboard with this id, or null.
	 */
	public String getAppIdForDashboard(String dashboardId){
		List<AppDeploy> appDeploys = getAllAppDeploys();
		if(appDeploys != null){
			for (int i = 0; i < appDeploys.size(); i++) {
				AppDeploy appDeploy = appDeploys.get(i);
				WidgetsView dashboard = appDeploy.getDashboard(dashboardId);
				if(dashboard != null){
					return appDeploy.getId();
				}
			}
		}
		return null;
	}
	
	public String getAppTemplateIdForDashboard(String dashboardId){
		List<AppTemplate> appTemplates = getAllAppTemplates();
		if(appTemplates != null){
			for (int i = 0; i < appTemplates.size(); i++) {
				AppTemplate appTemplate = appTemplates.get(i);
				WidgetsView dashboard = appTemplate.getDashboard(dashboardId);
				if(dashboard != null){
					return appTemplate.getId();
				}
			}
		}
		return null;
	}
	
	/**
	 * Poll step. When the user deploys watcher reports a change it snapshots all app and dashboard
	 * ids, reloads everything through init, reschedules exports for loaded apps and clears
	 * schedules of ids gone after the reload. Otherwise it reloads resources if their folder
	 * changed and reloads each user deploy folder newer than lastAppsDeployFileUpdateTime,
	 * registering the result.
	 */
	protected synchronized void updateAppDeploys() {
		if (!SiteManagment.getInstance().getZalmerioManagment().isAppsValid())
			return;
		
		if (lastAppsDeployFileUpdateTime == -1) // not loaded yet
			return;
		
		if (appDeploysUserDirWatcher.isFileChanged(true)) {
			List<String> appIds = new ArrayList<String>();
			List<String> dashboardIds = new ArrayList<String>();
			List<AppDeploy> apps = getAllAppDeploys();
			for (AppDeploy app : apps) {
				appIds.add(app.getId());
				for (WidgetsView dashboardId : app.getDashboardsList()) {
					dashboardIds.add(dashboardId.getId());
				}
			}
			init();
			resetExportSchedulersAppsAndDashboards(appIds, dashboardIds);
			removeAppsSchedules(appIds);
			removeDashboardSchedules(dashboardIds);
			return;
		}
		
		if (appResourcesDirWatcher != null  && appResourcesDirWatcher.isFileChanged(true)) {
			loadResources();
		}
		
		File dir = ZalmeRioFileSystemFactory.getZalmeRioFileSystem().createZalmeRioFile(DEPLOYS_APP_USER_DIR);
		long modified = -1;
		long maxModified = -1;
		File[] files = dir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				return pathname.isDirectory();
			}
		});
		// Each folder is compared with the value from before the scan, which is raised only after
		// the loop, so every newer folder is loaded in the same pass.
		for (int i = 0; files != null && i < files.length; i++) {
			modified = files[i].lastModified();
			if (modified > lastAppsDeployFileUpdateTime) {
				File appDeployFile = new File(files[i], "app.xml");
				AppDeploy appDeploy = loadAppDeployFromFile(appDeployFile.getAbsolutePath());
				if (appDeploy != null) {
					initAppDeployGadgets(appDeploy, true);
					maxModified = modified;
					addAppDeploy(appDeploy);
				}
			}
		}
		if (maxModified != -1 && maxModified > lastAppsDeployFileUpdateTime) {
			lastAppsDeployFileUpdateTime = maxModified;
		}
	}
	
	/**
	 * Clears each dashboard's export schedule by passing an empty list.
	 */
	private void removeDashboardSchedules(List<String> list) {
		if (list != null && list.size() > 0) {
			for (String id : list) {
				AppsManagerHelper.updateExportWidgetsViewScheduler(id, new ArrayList<>());
			}
		}
	}
	/**
	 * Clears each app's export schedule by passing an empty list.
	 */
	private void removeAppsSchedules(List<String> list) {
		if (list != null && list.size() > 0) {
			for (String id : list) {
				AppsManagerHelper.updateExportAppScheduler(id, new ArrayList<>());
			}
		}
	}

	/**
	 * Reschedules exports for every loaded app and dashboard and removes their ids from the given
	 * lists, leaving only ids that vanished in the reload.
	 */
	private void resetExportSchedulersAppsAndDashboards(List<String> appIds, List<String> dashboardIds) {
		Iterator<AppDeploy> deploys = appDeploys.values().iterator();
		AppDeploy deploy = null;
		while (deploys.hasNext()) {
			deploy = deploys.next();
			AppsManagerHelper.updateExportAppDeployScheduler(deploy);
			appIds.remove(deploy.getId());
			ArrayList<WidgetsView> dashboards = deploy.getConfig().getDashboardsList();
			if (dashboards != null) {
				for (int i = 0; i < dashboards.size(); i++) {
					WidgetsView dashboard = dashboards.get(i);
					AppsManagerHelper.updateExportWidgetsViewScheduler(dashboard);
					dashboardIds.remove(dashboard.getId());
				}
			}
		}
	}
	
	/**
	 * Refreshes the deploy-status flag with its current value as default, then polls for deploy
	 * changes.
	 */
	public synchronized void checkForUpdate() {
		
		checkForDeployStatus = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("apps.updates.checkForDeployStatus", checkForDeployStatus);
		updateAppDeploys();
	}
	
	/**
	 * Starts at most one background gadget re-initialization when the member checker reports a
	 * time newer than lastMemberModified or one was requested. It checks only after
	 * minimumInterval ms (default 10000) have passed since lastMemberModified: a member time 12000
	 * ms old proceeds, 5000 ms returns; 0 or less turns checking off. The task records the member
	 * time read at its start, so changes during the run trigger another pass.
	 */
	public synchronized void checkForUpdateGadgets() {
		
		if (checkForModulesPermissions && !SiteManagment.getInstance().isModuleMembersPermissionsUsed())
			return;

		if (runUpdateGadgets)
			return;
		
		long minimumInterval = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("apps.gadgets.updates.minimumInterval", 10 * 1000);
		if (minimumInterval > 0 && System.currentTimeMillis() - lastMemberModified > minimumInterval) {
			ModuleMemberChecker moduleMemberChecker = ModuleMemberChecker.getInstance();
			moduleMemberChecker.update();
			long lastModified = moduleMemberChecker.getLastMemberModified();
			if (lastModified > lastMemberModified || needToUpdateGadgets) {
				runUpdateGadgets = true;
				// needToUpdateGadgets is cleared before the work, so a request made while it runs
				// stays set for the next check.
				Configuration.generalCacheThreadPool.submit(new Runnable() {
					public void run() {
						needToUpdateGadgets = false;
						long lastModified = moduleMemberChecker.getLastMemberModified();
						try {
							initPortalGadgets(true);
						} catch (Throwable e) {
							log.error("Failed to init portal gadgets", e);
						}
						lastMemberModified = lastModified;
						runUpdateGadgets = false;
					}
				});
			}
		}
	}
	
	
	/**
	 * Collects gadgets from portal-container dashboards of all registered apps.
	 */
	public PortalGadget[] getAllGadgets() {
		
		ArrayList<PortalGadget> gadgetsList = new ArrayList<PortalGadget>();
		List<AppDeploy> appDeploys = getAllAppDeploys();
		if (appDeploys != null) {
			for (int i = 0; i < appDeploys.size(); i++) {
				AppDeploy appDeploy = appDeploys.get(i);
				ArrayList<WidgetsView> dashboards = appDeploy.getConfig().getDashboardsList();
				if (dashboards != null) {
					for (int j = 0; j < dashboards.size(); j++) {
						WidgetsView dashboard = dashboards.get(j);
						WidgetsViewContainer container = dashboard.getContainer();
						if (container instanceof PortalWidgetsViewContainer) {

							PortalWidgetsViewContainer portalContainer = (PortalWidgetsViewContainer)container;
							PortalGadget[] gadgets = portalContainer.getAllGadgets(true);
							if (gadgets != null) {
								for (int k = 0; k < gadgets.length; k++) {
									PortalGadget gadget = gadgets[k];
									gadgetsList.add(gadget);
								}
							}
						}
					}
				}
			}
		}
		return gadgetsList.toArray(new PortalGadget[gadgetsList.size()]);
	}

	/**
	 * Asks each gadget to drop the given log id.
	 */
	public void removeLogFromGadgets(String logId) {
		PortalGadget[] gadgets = getAllGadgets();
		if (gadgets != null) {
			for (int k = 0; k < gadgets.length; k++) {
				PortalGadget gadget = gadgets[k];
				gadget.removeGadgetLog(logId);
			}
		}
	}
	
	public void removeLogsFromGadgets(Set<String> logsIds) {
		PortalGadget[] gadgets = getAllGadgets();
		if (gadgets != null) {
			for (int k = 0; k < gadgets.length; k++) {
				PortalGadget gadget = gadgets[k];
				gadget.removeGadgetLogs(logsIds);
			}
		}
	}
	
	/**
	 * Sort ranks for time-frame labels: units by size from minutes to months, then the special
	 * periods in a fixed order. Names must equal the label words and keys passed to valueOf below.
	 */
	private enum Period {
		Minutes(0),
		Hours(1),
		Days(2), 
		Weeks(3), 
		Months(4),
		currentDay(5),
		previousDay(6), 
		currentWeek(7),
		previousWeek(8),
		previousQuarter(9),
		previous2Quarters(10),
		previous4Quarters(11);  


	    private final int value;

	    Period(int value) {
	        this.value = value;
	    }

	    public int getValue() {
	        return value;
	    }
	}
	
	/**
	 * Keys treated as special periods by the menu sort, which places them after all other periods.
	 */
	private List<String> specialPeriods = Arrays.asList("currentDay", "previousDay", "currentWeek", "previousWeek", "previousQuarter", "previous2Quarters", "previous4Quarters");
	/**
	 * Builds the JSON array text for the time selection menu, or null unless the predefined
	 * periods property is on and the app has predefined time frames. Items are a Default entry,
	 * the sorted periods, an optional Live entry and an Advanced range entry. The default time
	 * frame comes from the app, is overridden by a dashboard value other than default, and default
	 * itself becomes the widgets.defaultTimeRange property.
	 */
	public Object getTranslatedTimeSelectionOptions(AppConfig appConfig, WidgetsView dashboard){
		JSONArray periodsArr = null;

		String defaultTimeFrame = null;
		if (appConfig != null) {
			defaultTimeFrame = appConfig.getTimeFrame();
		}
		if (dashboard != null && dashboard.getTimeFrame() != null && !dashboard.getTimeFrame().equals("default")) {
			defaultTimeFrame = dashboard.getTimeFrame();
		}
		if (defaultTimeFrame != null && defaultTimeFrame.equals("default")) {
			defaultTimeFrame = Configuration.getInstance().getPropertiesManager().getProperty("widgets.defaultTimeRange", null);
		}
		String startTime = null;
		// startTime is the app's data limit formatted for display; it is set only when a limit
		// exists and turns on the notifications below.
		if(appConfig.getDataLimitTime() > 0){
			startTime =  DateUtil.formatDate(appConfig.getDataLimitTime(), "MM/dd/yyyy HH:mm:ss");
		}
		periodsArr = new JSONArray();
		if(Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("widgets.gadgets.predefined.periods.enable", false) && appConfig.getPredefinedTimeFrames() != null && appConfig.getPredefinedTimeFrames().length > 0){
			
			JSONObject itmObj = new JSONObject();
			JSONObject uiObj = new JSONObject();
			itmObj.put("key", "default");
			uiObj.put("type", "simpleGroup");
			uiObj.put("text", "Default Time");
			itmObj.put("ui", uiObj);
			itmObj.put("enabled", true);
			periodsArr.add(itmObj);
			
			String[] periods = null;
			Map<String, String> periodsMap = new HashMap<>();
			String defaultPeriodsStr = null;
			if (appConfig.getPredefinedTimeFrames()!= null) {
				// defSuffixKey is the default time frame's text after "#"; if a listed period has
				// the same suffix the default is already shown and isn't added again, as with
				// default g#last7Days and listed h#last7Days. A default with no "#" never matches
				// this way and gets its own entry.
				int defIdx = 0;
				String defSuffixKey = null;
				if (defaultTimeFrame != null) {
					defIdx = defaultTimeFrame.indexOf("#") + 1;
					if (defIdx > 0) {
						defSuffixKey = defaultTimeFrame.substring(defIdx);
					}
				}
				for (String period : appConfig.getPredefinedTimeFrames()) {
					// The entry default expands to the comma-separated
					// widgets.gadgets.predefined.periods property; a key listed more than once
					// appears once.
					if (period.equals("default")) {
						defaultPeriodsStr = Configuration.getInstance().getPropertiesManager().getProperty("widgets.gadgets.predefined.periods", null);
						if (defaultPeriodsStr != null && defaultPeriodsStr.length() > 0) {
							periods = defaultPeriodsStr.split(",");
							for (String defPeriod : periods) {
								if (!periodsMap.containsKey(defPeriod)) {
									periodsMap.put(defPeriod, getTimeTextFromKey(defPeriod));
									int idx = defPeriod.indexOf("#") + 1;
									if (idx > 0 && defIdx > 0 && defPeriod.substring(idx).equals(defSuffixKey)) {
										defaultTimeFrame = null;
									}
								}
							}
						}
					} else if (!periodsMap.containsKey(period)) {
						periodsMap.put(period, getTimeTextFromKey(period));
						int idx = period.indexOf("#") + 1;
						if (idx > 0 && defIdx > 0 && period.substring(idx).equals(defSuffixKey)) {
							defaultTimeFrame = null;
						}
					}
				}
				if (defaultTimeFrame != null && defaultTimeFrame.length() > 0) {
					periodsMap.put(defaultTimeFrame, getTimeTextFromKey(defaultTimeFrame));
				}
				
				
				List<Map.Entry<String, String> > list =  new ArrayList<Map.Entry<String, String> >(periodsMap.entrySet());
				
				// Special periods sort after all others by Period rank; among the rest, labels
				// with Last come first, then Previous, then Live, then anything else. Within a
				// group the third word is the unit ranked by Period and then the second word as a
				// number, so Last 30 Minutes, Last 2 Hours, Last 7 Days.
				Collections.sort(list, new Comparator<Map.Entry<String, String> >() {
					public int compare(Map.Entry<String, String> o1, Map.Entry<String, String> o2) {
						
						String val1 = o1.getValue();
						String val2 = o2.getValue();
						String o1Period = o1.getKey().substring(o1.getKey().indexOf("#") + 1);
						String o2Period = o2.getKey().substring(o2.getKey().indexOf("#") + 1);
						if(specialPeriods.contains(o1Period) && specialPeriods.contains(o2Period)){
							Period p1 = Period.valueOf(o1Period);
							Period p2 = Period.valueOf(o2Period);
							if (p1 != null && p2 != null) {
								return Integer.compare(p1.getValue(), p2.getValue());
							}
						} else {
							if(specialPeriods.contains(o1Period)){
								return 1;
							} else if(specialPeriods.contains(o2Period)){
								return -1;
							}
						}
						if(val1.contains("Last")){
							if(val2.contains("Last")){
								String[] val1Split = val1.split(" ");
								String[] val2Split = val2.split(" ");
								Period p1 = Period.valueOf(val1Split[2]);
								Period p2 = Period.valueOf(val2Split[2]);
								
								if(p1 != p2){
									return Integer.compare(p1.getValue(), p2.getValue());
								} else {
									return Integer.compare(Integer.parseInt(val1Split[1]), Integer.parseInt(val2Split[1]));
								}
							} else {
								return -1;
							}
						} else {
							if(val2.contains("Last")){
								return 1;
							}
						}
						if(val1.contains("Previous")){
							if(val2.contains("Previous")){
								String[] val1Split = val1.split(" ");
								String[] val2Split = val2.split(" ");
								
								// Within the group three-word labels sort before two-word ones.
								if(val1Split.length == 3 && val2Split.length == 2){
									return -1;
								} else if(val2Split.length == 3 && val1Split.length == 2){
									return 1;
								}
								
								Period p1 = Period.valueOf(val1Split[2]);
								Period p2 = Period.valueOf(val2Split[2]);
								
								if(p1 != p2){
									return Integer.compare(p1.getValue(), p2.getValue());
								} else {
									return Integer.compare(Integer.parseInt(val1Split[1]), Integer.parseInt(val2Split[1]));
								}
							} else {
								return -1;
							}
						} else {
							if(val2.contains("Previous")){
								return 1;
							}
						}
						if(val1.contains("Live")){
							if(val2.contains("Live")){
								String[] val1Split = val1.split(" ");
								String[] val2Split = val2.split(" ");
								
								if(val1Split.length == 3 && val2Split.length == 2){
									return -1;
								} else if(val2Split.length == 3 && val1Split.length == 2){
									return 1;
								}
								
								Period p1 = Period.valueOf(val1Split[2]);
								Period p2 = Period.valueOf(val2Split[2]);
								
								if(p1 != p2){
									return Integer.compare(p1.getValue(), p2.getValue());
								} else {
									return Integer.compare(Integer.parseInt(val1Split[1]), Integer.parseInt(val2Split[1]));
								}
							} else {
								return -1;
							}
						} else {
							if(val2.contains("Live")){
								return 1;
							}
						}
						return 0;
					}
				});
				
				// A period is disabled when the dashboard's deploy status marks it NOT_INIT, and
				// gets a notification when its window starts before the app's data limit time.
				if(list != null && list.size() > 0){
					AppDeployStatus appStatus = getAppDeployStatus(appConfig.getId());
					DashboardDeployStatus dashStatus = null;
					if(dashboard != null && appStatus != null){
						dashStatus = appStatus.getDashboard(dashboard.getId());
					}
					for (Map.Entry<String, String> period : list) {
						itmObj = new JSONObject();
						uiObj = new JSONObject();
						itmObj.put("key", period.getKey());
						uiObj.put("type", "simpleGroup");
						uiObj.put("text", period.getValue());
						itmObj.put("ui", uiObj);
						boolean enabled = true;
						if(dashStatus != null){
							if(dashStatus.getStatus(period.getKey()) == AppDeployStatusType.NOT_INIT){
								enabled = false;
							}
						}
						itmObj.put("enabled", enabled);
						if(startTime != null){
							if(DateUtil.isTimeFrameKey(period.getKey())){
								try {
									DateFilter filter = DateUtil.getDateFilterFromTimeFrameKey(period.getKey(), GadgetsHelper.MS_TO_ROUND, true, true);
									if (filter != null) {
										Date minDate = filter.getMinDate();
										if (minDate != null) {
											long time = minDate.getTime();
											if (time < appConfig.getDataLimitTime()) {
												itmObj.put("notification", "Display data from " + startTime);
											}
										}
									}
								} catch (Exception e) {
									log.error("Failed get date filter for period " + period.getKey());
								}
							}
						}
						periodsArr.add(itmObj);
					}
				}
				boolean defaultLiveStt = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("widgets.gadgets.predefined.live", false);
				if(defaultLiveStt){
					itmObj = new JSONObject();
					uiObj = new JSONObject();
					itmObj.put("key", "live");
					uiObj.put("type", "simpleGroup");
					uiObj.put("text", "Live");
					itmObj.put("ui", uiObj);
					periodsArr.add(itmObj);
				}
				itmObj = new JSONObject();
				uiObj = new JSONObject();
				itmObj.put("key", "range");
				uiObj.put("type", "range");
				uiObj.put("text", "Advanced");
				itmObj.put("ui", uiObj);
				periodsArr.add(itmObj);
			}

			return periodsArr.toString();
		}
		return null;
	}
	
	/**
	 * Turns a time-frame key into a label, ignoring any prefix up to "#". range#A-B becomes the
	 * two ms times formatted and joined by " - ". A key like last7Days, word then digits then
	 * word, becomes Last 7 Days. previousDay, currentDay and live map to fixed words,
	 * previousQuarter to a fixed label, and other camel-case keys split at the first capital, so
	 * previousWeek gives Previous Week. Anything else gives an empty string.
	 */
	public String getTimeTextFromKey(String key){
		String retVal = "";
		if(key != null && key.length() > 0){
			if(key.startsWith("range")){
				key = key.substring(key.indexOf("#") + 1);
				String[] frames = key.split("-");
				if(frames.length == 2){
					retVal += DateUtil.formatDate(Long.parseLong(frames[0]), "MM/dd/yyyy HH:mm:ss");
					retVal += " - ";
					retVal += DateUtil.formatDate(Long.parseLong(frames[1]), "MM/dd/yyyy HH:mm:ss");
				}
			} else {
				key = key.substring(key.indexOf("#") + 1);
				if(key.matches("[a-z]+\\d+[a-zA-Z][a-z]+")){
					Pattern r = Pattern.compile("\\d+");
					Matcher m = r.matcher(key);
					if (m.find()) {
						String[] text = key.split("\\d+");
						retVal += text[0].substring(0, 1).toUpperCase() + text[0].substring(1);
						retVal += " ";
						retVal += m.group(0);
						retVal += " ";
						retVal += text[1].substring(0, 1).toUpperCase() + text[1].substring(1);
					}
				} else {
					String lowerCase = key.toLowerCase();
					if(lowerCase.equals("previousday")){
						retVal = "Yesterday";
					} else if(lowerCase.equals("currentday")){
						retVal = "Today";
					} else if(lowerCase.equals("live")){
						retVal = "Live";
					} else if (lowerCase.contains("quarter")) {
						if (key.equals("previousQuarter")) {
							retVal = "Previous Quarter";
						} else if (key.equals("previous2Quarters")) {
							retVal = "Previous 2 Quarters";
						} else if (key.equals("previous4Quarters")) {
							retVal = "Previous 4 Quarters";
						}
					} else {
						Pattern r = Pattern.compile("[A-Z]");
						Matcher m = r.matcher(key);
						if (m.find()) {
							String text = key.substring(0, key.indexOf(m.group(0)));
							retVal += text.substring(0, 1).toUpperCase() + text.substring(1);
							retVal += " ";
							text = key.substring(key.indexOf(m.group(0)));
							retVal += text.substring(0, 1).toUpperCase() + text.substring(1);
						}
					}
				}
			}
		}
		return retVal;
	}
	
	/**
	 * Reads the version attribute of the first App element; -1 when the element or a numeric
	 * version is missing or parsing fails. NumberUtils.isNumber also accepts forms such as
	 * decimals, which Integer.parseInt rejects, and the catch then returns -1.
	 */
	private int getAudityTemplateVersion(String path) {
		if (path == null)
			return -1;
		
		try {
			Document doc = XMLUtil.parseXML(path);
			Element elem = doc == null ? null : doc.getDocumentElement();
			Element app = XMLUtil.getFirstElementByTagName(elem,"App");
			if (app == null)
				return -1;
			String versionStr = app.getAttribute("version");
			if (!NumberUtils.isNumber(versionStr)) {
				return -1;
			} else {
				return Integer.parseInt(versionStr);
			}
		} catch (Exception e) {
			log.error("Failed to get app version template " + path , e);
			return -1;
		}
		
	}
	
	/**
	 * When the site reports Audity as valid and its template file exists, redeploys the app with
	 * id Audity if none is registered or its config version is below the template's. The old
	 * deploy and its files are removed first, then a request built by AppsAdminHelper from the
	 * template and old deploy is deployed, and regulation meta data is reconnected after success.
	 * Errors are logged.
	 */
	public void updateAudityFromMarketplace(UserEnvironment userEnv) {
		if(SiteManagment.getInstance().getZalmerioManagment().isAudiytValid()){
			File audityTemplateDir = new File(AUDITY_TEMPLATE_APP_DIR,"app.xml");
			if(audityTemplateDir.exists()){
				int audityTemplateVersion = getAudityTemplateVersion(audityTemplateDir.getAbsolutePath());
				AppDeploy currentAudity = appDeploys.get("Audity");
				boolean needToUpdate = currentAudity == null;
				if(!needToUpdate){
					needToUpdate = currentAudity.getConfig().getVersion() < audityTemplateVersion;
				}
				if(needToUpdate){
					try {
						if(currentAudity != null)
							removeDeploy(currentAudity.getId(), true);
						AppTemplate newAudit = loadAppTemplateFromFile(audityTemplateDir.getAbsolutePath());
						DeployAppRequest deployRequest = AppsAdminHelper.createUpdateAppRequest(userEnv, newAudit, currentAudity, true);
						if(deployRequest != null){
							AppDeploy deploy = deployNewApp(deployRequest);
							if (deploy != null) {
								SiteManagment.getInstance().getMetaDataMgr().connectAllRegulationMetasToParent();
							}
						}
						
					} catch (Exception e) {
						log.error("Problem in update Audity application",e);
					}
				}
			} 
		}
	}

	public void setNeedToUpdateGadgets(boolean needToUpdateGadgets) {
		this.needToUpdateGadgets = needToUpdateGadgets;
	}

	public HashMap<String, String[]> getAppResources() {
		return appResources;
	}
	
	/**
	 * Reads the singleton without creating it, so it gives null before the first getInstance or
	 * after reload.
	 */
	public static HashMap<String, String[]> getStaticAppResources() {
		AppsManager mgr = current;
		return mgr == null ? null : mgr.getAppResources();
	}
	
	public void updateRuntimeApp(String appId, String dashboardId, WidgetDataFilter filter) {
		if (cacheBuilder != null && !hasAppDeployStatus(appId)) { // activate only apps without a deploy status file
			cacheBuilder.activateAppDashboard(appId, dashboardId, filter);
		}
	}
	
	
	public AppsManagerCacheBuilder getCacheBuilder() {
		return cacheBuilder;
	}
	
	
	public void setCacheBuilder(AppsManagerCacheBuilder cacheBuilder) {
		this.cacheBuilder = cacheBuilder;
	}
	
	/**
	 * Rebuilds a container gadget's inner list in the order of innerGadgetIds, dropping ids the
	 * gadget can't find and inner gadgets not listed, then saves through addNewGadget. Null when
	 * the app, dashboard, gadget or inner list is missing or the gadget isn't a container.
	 */
	public WidgetsView reorderContainerGadget(String appDeployId, String dashboardId, String gadgetId, String[] innerGadgetIds) throws Exception {
		AppDeploy appDeploy = getAppDeploy(appDeployId);
		if (appDeploy == null) {
			return null;
		}
		WidgetsView dashboard = appDeploy.getConfig().getDashboardById(dashboardId);
		if (dashboard == null) {
			return null;
		}
		PortalGadget gadget = dashboard.getGadgetById(gadgetId);
		if (gadget == null || !gadget.isContainerGadget()) {
			return null;
		}
		List<PortalGadget> allInnerGadgets = gadget.getAllInnerGadgets();
		if (allInnerGadgets == null) {
			return null;
		}
		List<PortalGadget> newAllInnerGadgets = new ArrayList<>();
		for (String innerGadgetId : innerGadgetIds) {
			PortalGadget innerGadget = gadget.getGadget(innerGadgetId);
			if (innerGadget != null) {
				newAllInnerGadgets.add(innerGadget);
			} 
		}

		gadget.setInnerGadgets(newAllInnerGadgets);
		return addNewGadget(appDeployId, dashboardId, gadget, true);
	}

	
}
