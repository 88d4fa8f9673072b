/*
 * Keeps one user's view of the shared apps registry held by AppsManager, together with that user's
 * own app, dashboard and dashboard-view metadata and the live runtimes that fetch gadget data.
 * Reads of templates and deploys come from local maps that updateFromAppsManager rebuilds only
 * when the registry's timestamps move past the ones stored here. Each change (create, update,
 * deploy, duplicate or remove an app, dashboard or gadget) is passed to AppsManager first, then
 * the local maps are refreshed and an audit record is written. Dashboard runtimes are kept per
 * dashboard id, and gadget data is loaded on a shared thread pool.
 */
package zalmerio.eye.apps.manager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import zalmerio.config.Configuration;
import zalmerio.eye.ModuleMemberPermissions;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.apps.config.AppConfig;
import zalmerio.eye.apps.config.AppTasks;
import zalmerio.eye.apps.config.AppTemplate;
import zalmerio.eye.apps.config.DashboardsGroup;
import zalmerio.eye.apps.config.DashboardsGroupItem;
import zalmerio.eye.apps.config.deploy.DeployAppRequest;
import zalmerio.eye.apps.deploy.AppDeploy;
import zalmerio.eye.apps.metadata.AppDeployMetaData;
import zalmerio.eye.apps.metadata.AppDeployMetaDataUpdateRequest;
import zalmerio.eye.apps.metadata.AppsMetaData;
import zalmerio.eye.apps.metadata.DashboardMetaData;
import zalmerio.eye.apps.metadata.DashboardMetaDataUpdateRequest;
import zalmerio.eye.apps.metadata.DashboardViewMetaData;
import zalmerio.eye.apps.metadata.DashboardsViewMetaData;
import zalmerio.eye.apps.metadata.GadgetUIInputsMetaData;
import zalmerio.eye.apps.runtime.AppRuntime;
import zalmerio.eye.apps.runtime.DashboardRuntime;
import zalmerio.eye.apps.runtime.GadgetRuntime;
import zalmerio.eye.apps.runtime.UiInputRuntime;
import zalmerio.eye.apps.util.AppsAdminHelper;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.security.WebSecurityManager;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.widgets.ZalmeRioWidgetsManager;
import zalmerio.eye.site.widgets.data.WidgetDataFilter;
import zalmerio.eye.site.widgets.data.WidgetDataRequest;
import zalmerio.eye.site.widgets.data.WidgetsDataManager;
import zalmerio.eye.site.widgets.data.ui.WidgetDataResponse;
import zalmerio.eye.site.widgets.view.WidgetsView;
import zalmerio.eye.site.widgets.view.portal.PortalGadget;
import zalmerio.eye.site.widgets.view.portal.PortalStructureWidgetsViewContainer;
import zalmerio.eye.site.widgets.view.portal.PortalWidgetsViewContainer;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.verifiers.Verifier;
import zalmerio.eye.verifiers.VerifierManager;

/**
 * Holds per-user state on top of the shared AppsManager; build it through createUserAppsManager so
 * the user context is set before init runs.
 */
public class UserAppsManager implements Serializable {

	private static final long serialVersionUID = -3216752376209745934L;
	private static final Logger log = Logger.getLogger(UserAppsManager.class);
	/**
	 * Templates keyed by template id; replaced as a whole map by updateFromAppsManager, not edited
	 * in place.
	 */
	protected HashMap<String, AppTemplate> appTemplates = new HashMap<>();
	/**
	 * Deploys keyed by deploy id; left empty when the user lacks the viewDashboards permission at
	 * refresh time.
	 */
	protected HashMap<String, AppDeploy> appDeploys = new HashMap<>();

	/**
	 * Per-user app and dashboard metadata; init swaps a failed or null load for an empty instance,
	 * so later methods can use it without a null check.
	 */
	protected AppsMetaData appsMetaData = null;
	/**
	 * Per-user dashboard layout and UI input metadata, loaded in init and reloaded by
	 * deployNewApp.
	 */
	protected DashboardsViewMetaData dashboardsViewMetaData = null;

	/**
	 * Counter behind getNextWeight; starts at zero, so the first weight handed out is 1.
	 */
	protected int nextWeight = 0;

	/**
	 * App runtimes keyed by app id; getAppRuntime reads from it but does not add to it.
	 */
	protected HashMap<String, AppRuntime> appRuntimes = new HashMap<>();
	/**
	 * Live dashboard runtimes keyed by dashboard id alone, so two apps that share a dashboard id
	 * share one slot; marked transient, so it is left out when the manager is serialized.
	 */
	protected transient HashMap<String, DashboardRuntime> runtimeDashboards = new HashMap<>();

	protected UserContext userContext = null;

	/**
	 * Watermark of the registry's last update time; a refresh happens only when the registry
	 * reports a newer value.
	 */
	protected long lastUpdateTime;
	/**
	 * Second watermark, for the registry's deploy file; either watermark falling behind triggers a
	 * full rebuild.
	 */
	protected long lastAppsDeployFileUpdateTime;
	/**
	 * When true, activateDashboardRuntime skips telling AppsManager about the runtime being used.
	 */
	protected boolean inHomePageMode = false;
	protected Object runtimeLock = new Object();

	/**
	 * Convenience overload that uses only the request's user context.
	 */
	public static UserAppsManager createUserAppsManager(UserAppsManagerRequest request) {
		return createUserAppsManager(request.getUserContext());
	}

	/**
	 * The context must be set before init, because init checks permissions and loads metadata for
	 * that user.
	 */
	public static UserAppsManager createUserAppsManager(UserContext userContext) {
		UserAppsManager userAppsManager = new UserAppsManager();
		userAppsManager.setUserContext(userContext);
		userAppsManager.init();
		return userAppsManager;
	}

	/**
	 * Refreshes templates and deploys first, then loads both metadata stores; a failed load is
	 * logged and replaced with an empty store, so init never leaves either field null.
	 */
	public void init() {
		updateFromAppsManager();
		try {
			appsMetaData = UserAppsManagerHelper.loadAppsMetaData(userContext);
		} catch (Exception e) {
			// Falls back to N/A so the log line can be built even when the context or its user
			// name is missing.
			String name = userContext != null && userContext.getUserName() != null ? userContext.getUserName() : "N/A";
			log.error("Failed to load apps meta datas for user " + name, e);
		} finally {
			// Runs in finally so the empty fallback also covers a helper that returns null without
			// throwing.
			if (appsMetaData == null) {
				appsMetaData = new AppsMetaData();
			}
		}

		try {
			dashboardsViewMetaData = UserAppsManagerHelper.loadDashboardsViewMetaData(userContext);
		} catch (Exception e) {
			String name = userContext != null && userContext.getUserName() != null ? userContext.getUserName() : "N/A";
			log.error("Failed to load dashboards view meta datas for user " + name, e);
		} finally {
			if (dashboardsViewMetaData == null) {
				dashboardsViewMetaData = new DashboardsViewMetaData();
			}
		}
	}

	/**
	 * Rebuilds both maps when either registry timestamp is newer than the stored watermark;
	 * synchronized so two threads cannot rebuild at once and overwrite each other's watermarks.
	 * Example: stored 100/50 and registry 120/50 leads to a rebuild, after which lastUpdateTime
	 * becomes 120.
	 */
	public synchronized void updateFromAppsManager() {
		AppsManager appsManager = AppsManager.getInstance();
		if (lastUpdateTime < appsManager.getLastUpdateTime()
				|| lastAppsDeployFileUpdateTime < appsManager.getLastAppsDeployFileUpdateTime()) {
			// The update time is captured before the lists are read; if the registry changes
			// during the rebuild, the stored watermark stays older and the next call rebuilds
			// again.
			long newLastUpdatetime = appsManager.getLastUpdateTime();
			List<AppTemplate> appTemplates = appsManager.getAllAppTemplates();
			HashMap<String, AppTemplate> appTemplatesArr = new HashMap<>();
			if (appTemplates != null) {
				if (appTemplates.size() > 1) {
					Collections.sort(appTemplates, AppsManager.SORT_BY_NAME);
				}
				for (int i = 0; i < appTemplates.size(); i++) {
					AppTemplate template = appTemplates.get(i);
					appTemplatesArr.put(template.getId(), template);
				}
			}

			List<AppDeploy> appDeploys = null;
			// Without viewDashboards the deploy list stays null, so the user gets an empty deploy
			// map while templates are still filled.
			if (WebSecurityManager.getInstance().isHavePermission(userContext, "viewDashboards")) {
				appDeploys = appsManager.getAllAppDeploys();
			}

			HashMap<String, AppDeploy> appDeploysArr = new HashMap<>();
			if (appDeploys != null) {
				if (appDeploys.size() > 1) {
					Collections.sort(appDeploys, AppsManager.SORT_BY_NAME);
				}

				for (int i = 0; i < appDeploys.size(); i++) {
					AppDeploy appDeploy = appDeploys.get(i);
					appDeploysArr.put(appDeploy.getId(), appDeploy);
				}
			}

			// Fresh maps are installed by swapping the reference, so anyone holding the old map
			// keeps a consistent snapshot.
			setAppTemplates(appTemplatesArr);
			setAppDeploys(appDeploysArr);

			// Each watermark moves only if it is behind, and only forward; the deploy file time is
			// read fresh at this point.
			if (lastUpdateTime < appsManager.getLastUpdateTime()) {
				lastUpdateTime = newLastUpdatetime;
			}
			if (lastAppsDeployFileUpdateTime < appsManager.getLastAppsDeployFileUpdateTime()) {
				lastAppsDeployFileUpdateTime = appsManager.getLastAppsDeployFileUpdateTime();
			}
		}
	}

	/**
	 * Returns the live map, not a copy; it is replaced on the next refresh.
	 */
	public HashMap<String, AppTemplate> getAppTemplates() {
		return appTemplates;
	}

	/**
	 * Returns a new list over the current values; HashMap iteration gives no order.
	 */
	public List<AppTemplate> getAppTemplatesList() {
		ArrayList<AppTemplate> appTemplatesList = new ArrayList<>();
		appTemplatesList.addAll(appTemplates.values());
		return appTemplatesList;
	}

	public void setAppTemplates(HashMap<String, AppTemplate> appTemplates) {
		this.appTemplates = appTemplates;
	}

	/**
	 * Returns null for an unknown id or one filtered out by permissions at refresh.
	 */
	public AppDeploy getAppDeploy(String deployId) {
		return appDeploys.get(deployId);
	}

	public HashMap<String, AppDeploy> getAppDeploys() {
		return appDeploys;
	}

	/**
	 * Builds a new list of deploys the user may see, with custom deploys always dropped; when
	 * module member permissions are on, deploys not visible for the user's log browser ids are
	 * dropped too. Returns null, not an empty list, when those ids cannot be loaded.
	 */
	public List<AppDeploy> getAppDeploysList() {
		ArrayList<AppDeploy> appDeploysList = new ArrayList<>();
		appDeploysList.addAll(appDeploys.values());
		if (SiteManagment.getInstance().isModuleMembersPermissionsUsed(userContext)) {
			Set userLogIdsSet = null;
			try {
				userLogIdsSet = SiteManagment.getInstance().getAllLogBrowsersIdsSet(userContext, false);
			} catch (Exception e) {
				log.error("Failed to get all lbm IDs set", e);
			}

			if (userLogIdsSet == null) {
				return null;
			}

			// Walks backward so removing index i does not shift the items still to be checked.
			for (int i = appDeploysList.size() - 1; i >= 0; i--) {
				AppDeploy appDeploy = appDeploysList.get(i);
				if (!appDeploy.isVisible(userContext, userLogIdsSet) || appDeploy.isCustom()) {
					appDeploysList.remove(i);
				}
			}
		} else {
			for (int i = appDeploysList.size() - 1; i >= 0; i--) {
				AppDeploy appDeploy = appDeploysList.get(i);
				if (appDeploy.isCustom()) {
					appDeploysList.remove(i);
				}
			}
		}

		return appDeploysList;
	}

	public void setAppDeploys(HashMap<String, AppDeploy> appDeploys) {
		synchronized (appDeploys) {
			this.appDeploys = appDeploys;
		}
	}

	/**
	 * Adds or replaces a single deploy by id in the current map; the entry is lost on the next
	 * rebuild unless the registry holds it too.
	 */
	public void setAppDeploy(AppDeploy appDeploy) {
		synchronized (appDeploys) {
			appDeploys.put(appDeploy.getId(), appDeploy);
		}
	}

	/**
	 * Returns null when either the deploy or the dashboard is unknown.
	 */
	public WidgetsView getDashboard(String appDeployId, String dashboardId) {
		AppDeploy app = getAppDeploy(appDeployId);
		if (app != null) {
			return app.getDashboard(dashboardId);
		} else {
			return null;
		}
	}

	/**
	 * Null-safe chain: null deploy or dashboard gives null before the gadget lookup.
	 */
	public PortalGadget getPortalGadget(String appDeployId, String dashboardId, String gadgetId) {
		WidgetsView dashboard = getDashboard(appDeployId, dashboardId);
		if (dashboard != null) {
			return dashboard.getGadgetById(gadgetId);
		}

		return null;
	}

	/**
	 * Creates the deploy in the registry and, when the registry returns it, makes sure a system
	 * MetaData entry with the app's name exists before refreshing and auditing. Returns null when
	 * the registry refuses or throws; the error is logged, not rethrown.
	 */
	public AppDeploy addNewDeploy(AppConfig appConfig) {
		AppDeploy appDeploy = null;
		try {
			appDeploy = AppsManager.getInstance().addNewDeploy(appConfig, true);
			if (appDeploy != null) {
				MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();
				MetaData existing = metaDataMgr.getMetaDataByName(appDeploy.getName());
				// A MetaData entry is made only when no entry with the same name exists, so
				// redeploying an app of the same name reuses the old entry.
				if (existing == null) {
					MetaData systemMetaData = new MetaData();
					// The current time in milliseconds serves as both id and internal id.
					String appId = String.valueOf(System.currentTimeMillis());
					systemMetaData.setId(appId);
					systemMetaData.setInternalId(appId);
					// Permissions are cloned so edits to this entry do not change the manager's
					// default permissions object.
					systemMetaData.setPermissions((ModuleMemberPermissions) metaDataMgr.getDefaultPermissions().clone());
					systemMetaData.setName(appDeploy.getName());
					systemMetaData.setDescription(appDeploy.getDesc());
					systemMetaData.setSystemMetaData(true);

					// A failure while saving this entry or writing its audit is ignored; the
					// deploy itself is still refreshed, audited and returned.
					try {
						metaDataMgr.saveMetaData(systemMetaData, userContext);

						AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, userContext, "CHANGE", "edit/save application", "CONFIGURATION",
						"create application " + appDeploy.getName() + " from Apps");
					} catch (Exception e) {
					}
				}

				// Refresh before the audit so local maps already show the new deploy to any caller
				// reacting to it.
				updateFromAppsManager();

				AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, userContext, "CHANGE", "create app", "APPS",
						"created the app " + appDeploy.getName() + " [id:" + appDeploy.getId() + "]");
			} else {
				AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, userContext, "CHANGE", "create app", "APPS",
						"failed to create the app " + appConfig.getName());
			}
		} catch (Exception e) {
			log.error("An error occured while creating app " + appConfig.getName(), e);
		}

		return appDeploy;
	}

	/**
	 * Re-registers the deploy with its tasks through addNewDeploy in the registry; the return
	 * value is the registry's deploy, or null on refusal or error.
	 */
	public AppDeploy updateAppDeploy(AppConfig appConfig, AppTasks appTasks) {
		AppDeploy appDeploy = null;
		try {
			appDeploy = AppsManager.getInstance().addNewDeploy(appConfig, appTasks, true);
			if (appDeploy != null) {
				updateFromAppsManager();

				AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, userContext, "CHANGE", "edit app", "APPS",
						"updated the app " + appDeploy.getName() + " [id:" + appDeploy.getId() + "]");
			} else {
				AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, userContext, "CHANGE", "edit app", "APPS",
						"failed to update the app " + appConfig.getName() + " [id:" + appConfig.getId() + "]");
			}
		} catch (Exception e) {
			// Errors are logged and swallowed, so callers see only a null result.
			log.error("An error occured while creating app " + appConfig.getName(), e);
		}

		return appDeploy;
	}

	/**
	 * Returns null without touching the registry when the request has no source; otherwise
	 * deploys, reloads view metadata and audits with an imported marker for imports.
	 */
	public AppDeploy deployNewApp(DeployAppRequest req) {
		if (req.getSource() == null) {
			return null;
		}

		AppDeploy appDeploy = null;
		boolean isImport = req.isImport();

		try {
			AppsManager appsManager = AppsManager.getInstance();

			appDeploy = appsManager.deployNewApp(req);
			// View metadata is reloaded whether or not the deploy succeeded.
			updateWidgetsViewMetadataFromAppsManager();
			if (appDeploy != null) {
				updateFromAppsManager();
				AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, userContext, "CHANGE", "deploy new app", "APPS",
						"deploy new app " + req.getSource().getName() + (isImport ? " (imported)" : "") + " [id:" + appDeploy.getId() + "] from " + req.getSource().getName());
			} else {
				AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, userContext, "CHANGE", "deploy new app", "APPS",
						"failed to deploy new app " + req.getSource().getName() + (isImport ? " (imported)" : "") + " [id:" + req.getSource().getId() + "] from "
								+ req.getSource().getName());
			}
		} catch (Exception e) {
			log.error("An error occured while duplicating app " + req.getSource().getName() + (isImport ? " (imported)" : ""), e);
		}

		return appDeploy;
	}

	/**
	 * On a load error the previous dashboardsViewMetaData is kept; it is not replaced by an empty
	 * one.
	 */
	private void updateWidgetsViewMetadataFromAppsManager() {
		try {
			dashboardsViewMetaData = UserAppsManagerHelper.loadDashboardsViewMetaData(userContext);
		} catch (Exception e) {
			log.error("unable to update widgetsViewMetaData", e);
		}
	}

	/**
	 * Stamps the update with the current time in the registry, refreshes and audits; a null
	 * argument is returned as is with no action.
	 */
	public AppDeploy updateAppDeploy(AppDeploy appDeploy) {
		if (appDeploy != null) {
			try {
				AppsManager.getInstance().updateAppDeploy(appDeploy, System.currentTimeMillis());
				updateFromAppsManager();

				AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, userContext, "CHANGE", "edit app", "APPS",
						"updated the app " + appDeploy.getName() + " [id:" + appDeploy.getId() + "]");
			} catch (Exception e) {
				log.error("An error occured while updating app " + appDeploy.getName(), e);
			}
		}

		return appDeploy;
	}

	/**
	 * Order matters: the local maps are refreshed first, then the user's metadata for the removed
	 * deploy is dropped, then linked monitors are removed; nothing happens if the registry returns
	 * null.
	 */
	public AppDeploy removeAppDeploy(String appDeployId) {
		AppDeploy removed = AppsManager.getInstance().removeDeploy(appDeployId, true);
		if (removed != null) {
			updateFromAppsManager();
			appsMetaData.removeAppDeployMetaData(removed);
			removeConnectedMonitors(removed);

			AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, userContext, "CHANGE", "remove app", "APPS",
					"removed the app " + removed.getName() + " [id:" + removed.getId() + "]");
		}
		return removed;
	}

	/**
	 * Removes every verifier whose app link name matches the removed app's monitor link name;
	 * turned off by setting apps.removeMonitorsOnAppRemoval to false, and skipped when the link
	 * name is empty.
	 */
	private void removeConnectedMonitors(AppDeploy removed) {
		if (!Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("apps.removeMonitorsOnAppRemoval", true)) return;
		String monitorAppLinkName = removed.getConfig().getMonitorAppLinkName();
		if (StringUtil.isEmpty(monitorAppLinkName)) return;

		UserContext userContext = getUserContext();
		VerifierManager verifierManager = VerifierManager.getInstance();
		Verifier[] allVerifiers = null;
		try {
			allVerifiers = verifierManager.getAllVerifiers();
			if (allVerifiers == null) return;
			List<Verifier> verifiersToRemove = new ArrayList<>();
			for (Verifier verifier: allVerifiers) {
				if (monitorAppLinkName.equals(verifier.getAppLinkName())) {
					verifiersToRemove.add(verifier);
				}
			}
			// Matching verifiers are sorted with the group-first comparator before removal.
			verifiersToRemove.sort(VerifierManager.VERIFIER_SORT_BY_GROUP_FIRST_COMPARATOR);
			for(Verifier verifier: verifiersToRemove) {
				// Each removal has its own try so one failure is logged and the rest are still
				// removed.
				try {
					verifierManager.removeVerifier(verifier.getId(), userContext, true, true);
				} catch (Exception ee) {
					log.error("Failed to remove app related verifier " + verifier.getId(), ee);
				}
			}

		} catch (Exception e) {
			log.error("Error while removing app related monitors " + removed.getId(), e);
		}
	}

	/**
	 * The updateAppDeploy flag is passed through to the registry; the new dashboard's name and id
	 * are used in the audit in both outcomes.
	 */
	public AppDeploy addNewDashboard(String appDeployId, WidgetsView dashboard, boolean updateAppDeploy) {
		AppDeploy appDeploy = null;
		try {
			appDeploy = AppsManager.getInstance().addNewDashboard(appDeployId, dashboard, true, updateAppDeploy);
			if (appDeploy != null) {
				updateFromAppsManager();

				AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, userContext, "CHANGE", "create dashboard", "APPS",
						"created the dashboard " + dashboard.getName() + " [id:" + dashboard.getId() + "]");
			} else {
				AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, userContext, "CHANGE", "create dashboard", "APPS",
						"failed to create the dashboard " + dashboard.getName());
			}
		} catch (Exception e) {
			log.error("An error occured while creating dashboard " + dashboard.getName(), e);
		}

		return appDeploy;
	}

	/**
	 * Overload with no source dashboard, so no view metadata is copied.
	 */
	public WidgetsView duplicateDashboard(String appDeployId, AppsAdminHelper.WidgetsViewWrapper dashboardWrapper, String action, String auditExtraData) {
		return duplicateDashboard(appDeployId, dashboardWrapper, action, auditExtraData, null);
	}

	/**
	 * Duplicates the wrapped dashboard into the deploy and, when a source id is given, copies the
	 * source's view metadata onto it. The metadata is first created under a time-based temporary
	 * id, moved to the real dashboard id inside duplicateDashboard0, then stored. The wrapper's
	 * dashboard is returned even if the deploy is missing or an error occurs.
	 */
	public WidgetsView duplicateDashboard(String appDeployId, AppsAdminHelper.WidgetsViewWrapper dashboardWrapper, String action, String auditExtraData, String sourceDashboardId) {
		AppDeploy appDeploy = null;
		try {
			appDeploy = AppsManager.getInstance().getAppDeploy(appDeployId);
			if (appDeploy != null) {
				DashboardViewMetaData metaData = null;
				String tempDashboardID = "";
				// Temporary key is the current time in milliseconds as a string, used only until
				// the real dashboard id is known.
				tempDashboardID = tempDashboardID + System.currentTimeMillis();
				if (sourceDashboardId != null) {
					metaData = createMetaDataForDuplicatedDashboard(sourceDashboardId, tempDashboardID);
				}

				duplicateDashboard0(appDeploy, dashboardWrapper, true, true, metaData, tempDashboardID, sourceDashboardId);
				if (metaData != null) {
					// Stored only after duplicateDashboard0 has set the real id and rewritten the
					// layout with the new gadget ids.
					updateDashboardViewMetaData(metaData, true);
				}
				updateFromAppsManager();

				AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, userContext, "CHANGE", "duplicate dashboard", "APPS",
						"duplicated the dashboard " + dashboardWrapper.getName() + " of app " + appDeploy.getName() + " [id:" + dashboardWrapper.getId() + "], action=" + action + auditExtraData);
			} else {
				AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, userContext, "CHANGE", "duplicate dashboard", "APPS",
						"failed to duplicate the dashboard " + dashboardWrapper.getName() + " [id:" + dashboardWrapper.getId() + "]");
			}
		} catch (Exception e) {
			log.error("An error occured while duplicating app " + dashboardWrapper.getName(), e);
		}

		return dashboardWrapper.getDashboard();
	}

	/**
	 * Returns null when the source dashboard has no view metadata; otherwise creates an entry
	 * under the temporary id and fills it from the source with populate.
	 */
	private DashboardViewMetaData createMetaDataForDuplicatedDashboard(String sourceDashboardId, String tempDashboardId) {
		DashboardViewMetaData originDashViewMetaData = getDashboardViewMetaData(sourceDashboardId, false);

		if (originDashViewMetaData != null) {
			DashboardViewMetaData destinationDashViewMetaData = getDashboardViewMetaData(tempDashboardId, true);
			if (destinationDashViewMetaData != null) {
				destinationDashViewMetaData.populate(originDashViewMetaData);
				return destinationDashViewMetaData;
			}
		}
		return null;
	}

	public static void duplicateDashboard0(AppDeploy appDeploy, AppsAdminHelper.WidgetsViewWrapper dashboardWrapper, boolean doSave, boolean updateAppDeploy, String sourceDashboardId) throws Exception {
		duplicateDashboard0(appDeploy, dashboardWrapper, doSave, updateAppDeploy, null, null, sourceDashboardId);
	}

	/**
	 * Registers the dashboard, adds it to a group, gives every gadget and inner gadget a new id,
	 * maps title images from the wrapper's source files by file name, and rewrites the layout to
	 * use the new ids. doSave and updateAppDeploy are only passed to the final updateDashboard
	 * call.
	 */
	public static void duplicateDashboard0(AppDeploy appDeploy, AppsAdminHelper.WidgetsViewWrapper dashboardWrapper, boolean doSave, boolean updateAppDeploy, DashboardViewMetaData metaData, String tempDashboardId, String sourceDashboardId) throws Exception {
		AppsManager appsManager = AppsManager.getInstance();
		WidgetsView dashboard = dashboardWrapper.getDashboard();
		// Runs before anything reads dashboard.getId(), since the metadata id and the group item
		// below both use the id after this call.
		appsManager.updateNewDashboard(appDeploy, dashboard);
		if (metaData != null) {
			metaData.setId(dashboard.getId());
		}
		addNewDashboardToGroup(appDeploy, dashboard, sourceDashboardId);

		PortalGadget[] gadgets = dashboard.getAllGadgets();
		if (gadgets != null) {
			List<File> gadgetImageSourceFiles = dashboardWrapper.getGadgetImageSourceFiles();
			File targetParentFolder = dashboardWrapper.getTargetParentFolder();
			HashMap<String, File> gadgetImageSourceFilesMapping = null;
			// Maps image files by plain file name; with two files of the same name the later one
			// wins.
			if (gadgetImageSourceFiles != null) {
				gadgetImageSourceFilesMapping = new HashMap<>();
				for (int i = 0; i < gadgetImageSourceFiles.size(); i++) {
					File f = gadgetImageSourceFiles.get(i);
					gadgetImageSourceFilesMapping.put(f.getName(), f);
				}
			}

			// Dashboards whose container is not structure-based are column-based; they are
			// converted to a structure container after the gadget loop instead of having their
			// layout rewritten, or keep their columns if the conversion gives no layout.
			boolean importColumnBasedApp = !(dashboard.getContainer() instanceof PortalStructureWidgetsViewContainer);
			// Layout is kept as a JSON string so old gadget ids can be swapped for new ones by
			// text replacement during the loop.
			String structureStr = null;
			if (!importColumnBasedApp) {
				JSONObject structureObj = ((PortalStructureWidgetsViewContainer) dashboard.getContainer()).getStructure();
				if (structureObj == null) {
					log.error("structureObj is null in deployNewDashboard");
				} else {
					structureStr = structureObj.toJSONString();
				}
			}

			// Starts from the current time and goes up by one per gadget, so gadgets of one
			// dashboard get distinct suffixes; for example 3 gadgets at time T get T, T+1 and T+2.
			long idSuffix = System.currentTimeMillis();
			for (int i = 0; i < gadgets.length; i++) {
				PortalGadget gadget = gadgets[i];
				String titleImageName = gadget.getTitleImageName();
				if (gadgetImageSourceFilesMapping != null && titleImageName != null && titleImageName.length() > 0) {
					File f = gadgetImageSourceFilesMapping.get(titleImageName);
					if (f != null) {
						gadget.setEditTitleImagePath(f.getAbsolutePath());
						if (targetParentFolder != null) {
							gadget.setTargetParentFolder(targetParentFolder);
						}
					}
				}

				String originalGadgetId = gadget.getId();
				// Ids are cleared, inner gadgets included, so updateNewGadget assigns new ones;
				// the old id is kept to rewrite the layout and to look up metadata.
				gadget.setId(null);
				List<PortalGadget> allInnerGadgets = gadget.getAllInnerGadgets();
				if (allInnerGadgets != null) {
					for (PortalGadget allInnerGadget : allInnerGadgets) {
						allInnerGadget.setId(null);
					}
				}
				appsManager.updateNewGadget(appDeploy.getId(), dashboard.getId(), gadget, idSuffix++, metaData, originalGadgetId);

				try {
					// Pauses one millisecond per gadget and ignores interruption, so a dashboard
					// with 40 gadgets adds at least 40 ms.
					Thread.sleep(1L);
				} catch (Exception e) {
				}

				if (structureStr != null) {
					// we have to replace the gadget original unique id with the new generated id
					structureStr = structureStr.replace(originalGadgetId, gadget.getId());
				}
			}

			JSONObject structureObj = null;
			// Column-based dashboards get a converted structure container; if the conversion
			// returns null, the column container is kept.
			if (importColumnBasedApp) {
				PortalStructureWidgetsViewContainer structureWidgetsViewContainer = AppsManagerDataUpgrade.convertColumnsToStructureContainer((PortalWidgetsViewContainer) dashboard.getContainer());
				if (structureWidgetsViewContainer != null) {
					dashboard.setContainer(structureWidgetsViewContainer);
				}
			} else {
				try {
					JSONParser parser = new JSONParser();
					// If parsing fails, structureObj stays null and that null is written to both
					// the metadata layout and the container.
					structureObj = (JSONObject) parser.parse(structureStr);
				} catch (Exception exc) {
					log.error("Failed to parse metaDataLayoutObj to json", exc);
				}

				if (metaData != null) {
					metaData.setLayout(structureObj);
				}

				PortalStructureWidgetsViewContainer container = ((PortalStructureWidgetsViewContainer) dashboard.getContainer());
				if (container != null) {
					container.setStructure(structureObj);
				}
			}
		}

		// Always reached, including when the dashboard has no gadgets.
		appsManager.updateDashboard(appDeploy, dashboard, doSave, updateAppDeploy);
	}

	/**
	 * Picks the group to hold the new dashboard: with no source id, the group whose id equals the
	 * orphan group id; with a source id, the first group that has an item with that id. A new item
	 * with the dashboard's id and type is appended to that group, if one is found.
	 */
	protected static void addNewDashboardToGroup(AppDeploy appDeploy, WidgetsView newDash, String sourceDashId) {
		AppConfig conf = appDeploy.getConfig();
		DashboardsGroup parentGroup = null;
		if (conf.getDashboardsGroups() != null) {
			for (DashboardsGroup group : conf.getDashboardsGroups()) {
				// Checked before the item scan, so with a null source id only the orphan group can
				// match.
				if (sourceDashId == null && group.getId().equals(appDeploy.getConfig().getOrphanDashboardsGroupId())) {
					parentGroup = group;
					break;
				}
				for (DashboardsGroupItem itm : group.getItems()) {
					if (itm.getId().equals(sourceDashId)) {
						parentGroup = group;
						break;
					}
				}
				if (parentGroup != null) {
					break;
				}
			}
		}
		DashboardsGroupItem dashItm = new DashboardsGroupItem();
		dashItm.setId(newDash.getId());
		dashItm.setType(newDash.getType());
		if (parentGroup != null) {
			parentGroup.addItem(dashItm);
			newDash.setGroup(conf.getOrphanDashboardsGroupId());
		} else {
			newDash.setGroup(conf.getOrphanDashboardsGroupId());
		}
	}

	/**
	 * Saves the changed dashboard in the registry; returns the updated deploy, or null on refusal
	 * or error.
	 */
	public AppDeploy updateDashboard(String appDeployId, WidgetsView dashboard) {
		AppDeploy appDeploy = null;
		try {
			appDeploy = AppsManager.getInstance().updateDashboard(appDeployId, dashboard, true);
			if (appDeploy != null) {
				updateFromAppsManager();
				AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, userContext, "CHANGE", "update dashboard", "APPS",
						"updated the dashboard " + dashboard.getName() + " [id:" + dashboard.getId() + "]");
			} else {
				AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, userContext, "CHANGE", "update dashboard", "APPS",
						"failed to update the dashboard " + dashboard.getName() + " [id:" + dashboard.getId() + "]");
			}
		} catch (Exception e) {
			log.error("An error occured while update dashboard " + dashboard.getName(), e);
		}

		return appDeploy;
	}

	/**
	 * Reads the calculated default dashboard before removal so that, if the removed dashboard was
	 * the default, a new default can be chosen afterwards. The user's metadata for the dashboard
	 * is dropped only when the registry removal succeeds.
	 */
	public WidgetsView removeDashboard(String appDeployId, String dashboardId) {
		WidgetsView removed = null;
		try {
			AppDeploy app = AppsManager.getInstance().getAppDeploy(appDeployId);
			String prevId = app.getCalculatedDefaultDashboard(this, app.getConfig().getNumberOfDashboards());

			removed = AppsManager.getInstance().removeDashboard(appDeployId, dashboardId, true);
			if (removed != null) {
				updateFromAppsManager();
				appsMetaData.removeDashboardMetaData(dashboardId);

				AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, userContext, "CHANGE", "remove dashboard", "APPS",
						"removed the dashboard " + removed.getName() + " from app " + appDeployId + " [id:" + removed.getId() + "]");

				updateDefaultDashboard(prevId, appDeployId, removed);
			}
		} catch (Exception e) {
			log.error("An error occured while removing dashboard " + dashboardId + " from app " + appDeployId, e);
		}

		return removed;
	}

	/**
	 * Acts only when the removed dashboard was the default: the remaining dashboards are sorted by
	 * name and the first becomes the new default, saved through updateAppDeploy. Returns the new
	 * default id, or null when nothing changed. Example: after removing default B from A, B and C,
	 * the new default is A.
	 */
	public String updateDefaultDashboard(String prevDefaultId, String appDeployId, WidgetsView dashboard) {
		String retVal = null;
		AppConfig appConfig = null;
		AppDeploy currAppDeploy = getAppDeploy(appDeployId);
		if (currAppDeploy != null) {
			appConfig = currAppDeploy.getConfig();
			if (prevDefaultId.equals(dashboard.getId())) {
				List<WidgetsView> dashboards = appConfig.getDashboardsList();
				if ((dashboards != null) && (dashboards.size() > 0)) {
					// Sorts the config's own list in place, so the dashboards list stays in name
					// order afterwards.
					Collections.sort(dashboards, new Comparator<WidgetsView>() {
						public int compare(WidgetsView dash1, WidgetsView dash2) {
							return dash1.getName().compareTo(dash2.getName());
						}
					});
					appConfig.setDefaultDashboard(dashboards.get(0).getId());
					retVal = dashboards.get(0).getId();
					updateAppDeploy(appConfig, currAppDeploy.getAppTasks());
				}
			}
		}
		return retVal;
	}

	/**
	 * Reads the deploy from the registry, not from the user's map, so permission filtering does
	 * not apply here.
	 */
	public String getDefaultDashboard(String appDeployId) {
		AppDeploy app = AppsManager.getInstance().getAppDeploy(appDeployId);
		return app.getCalculatedDefaultDashboard(this, app.getConfig().getNumberOfDashboards());
	}

	/**
	 * Looks up the gadget first, to use its title in the audit and to skip the registry when it is
	 * unknown; an unknown gadget gives null and a failure audit.
	 */
	public WidgetsView removeGadget(String appDeployId, String dashboardId, String gadgetId) {
		WidgetsView dashboard = null;
		String gadgetName = gadgetId;
		try {
			PortalGadget gadget = getPortalGadget(appDeployId, dashboardId, gadgetId);
			if (gadget != null) {
				gadgetName = gadget.getTitle() + " (" + gadgetId + ")";
				dashboard = AppsManager.getInstance().removeGadget(appDeployId, dashboardId, gadgetId, true);
			}

			if (dashboard != null) {
				updateFromAppsManager();

				AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, userContext, "CHANGE", "remove gadget", "APPS",
						"removed the gadget " + gadgetName + " [id:" + gadget.getId() + "]");
			} else {
				AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, userContext, "CHANGE", "add gadget", "APPS",
						"failed to remove the gadget " + gadgetName);
			}
		} catch (Exception e) {
			log.error("An error occured while adding remove gadget " + gadgetName + " to dashboard " + dashboard + " in app " + appDeployId, e);
		}

		return dashboard;
	}

	/**
	 * Overload for a new gadget that is not a copy, so no UI input metadata is carried over.
	 */
	public WidgetsView addNewGadget(String appDeployId, String dashboardId, PortalGadget gadget) {
		return addNewGadget(appDeployId, dashboardId, gadget, null);
	}

	/**
	 * After the registry adds the gadget and assigns its id, a copy's UI input metadata is cloned
	 * from the original gadget; this runs even when the registry returned null.
	 */
	public WidgetsView addNewGadget(String appDeployId, String dashboardId, PortalGadget gadget, String originalGadgetID) {
		WidgetsView dashboard = null;
		try {
			dashboard = AppsManager.getInstance().addNewGadget(appDeployId, dashboardId, gadget, true);
			if (originalGadgetID != null && originalGadgetID != "") {
				addMetaDataForDuplicateGadget(dashboardId, gadget.getId(), originalGadgetID);
			}
			if (dashboard != null) {
				updateFromAppsManager();
				AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, userContext, "CHANGE", "add/edit gadget", "APPS",
						"created/edited the gadget " + gadget.getTitle() + " [id:" + gadget.getId() + "]");
			} else {
				AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, userContext, "CHANGE", "add/edit gadget", "APPS",
						"failed to create/edit the gadget " + gadget.getTitle());
			}
		} catch (Exception e) {
			log.error("An error occured while adding new gadget " + gadget.getId() + " to dashboard " + dashboard + " in app " + appDeployId, e);
		}

		return dashboard;
	}

	/**
	 * Clones the original gadget's UI input metadata under the new id when the original has any;
	 * the dashboard's view metadata is written back with setDashboardViewMetaData in every case
	 * where it exists.
	 */
	private void addMetaDataForDuplicateGadget(String dashboardId, String id, String originalGadgetID) {
		DashboardViewMetaData meta = getDashboardViewMetaData(dashboardId, false);
		if (meta != null) {
			HashMap<String, GadgetUIInputsMetaData> uiInputs = meta.getGadgetsUiInputsMetaData();
			GadgetUIInputsMetaData newUIInput = null, input = null;
			if (uiInputs != null) {
				input = uiInputs.get(originalGadgetID);
			}
			if (input != null) {
				newUIInput = input.clone();
			}
			if (newUIInput != null) {
				uiInputs.put(id, newUIInput);
			}
			setDashboardViewMetaData(dashboardId, meta);
		}
	}

	public AppDeployMetaData getAppDeployMetaData(String appDeployId, boolean createIfNeeded) {
		return appsMetaData.getAppDeployMetaData(appDeployId, createIfNeeded);
	}

	public void setAppDeployMetaData(String appDeployId, AppDeployMetaData appDeployMetaData) {
		appsMetaData.setAppDeployMetaData(appDeployId, appDeployMetaData);
	}

	/**
	 * Saves to storage only when the metadata actually changed and the request asks for a save; a
	 * store failure is ignored.
	 */
	public void updateAppDeployMetaData(AppDeployMetaDataUpdateRequest request) {
		if (appsMetaData.updateAppDeployMetaData(request)) {
			if (request.isSave()) {
				try {
					UserAppsManagerHelper.storeAppsMetaData(userContext, appsMetaData);
				} catch (Exception e) {
				}
			}
		}
	}

	public DashboardMetaData getDashboardMetaData(String dashboardId, boolean createIfNeeded) {
		return appsMetaData.getDashboardMetaData(dashboardId, createIfNeeded);
	}

	public void setDashboardMetaData(String dashboardId, DashboardMetaData dashboardMetaData) {
		appsMetaData.setDashboardMetaData(dashboardId, dashboardMetaData);
	}

	/**
	 * Same rule as updateAppDeployMetaData, applied to dashboard metadata.
	 */
	public void updateDashboardMetaData(DashboardMetaDataUpdateRequest request) {
		if (appsMetaData.updateDashboardMetaData(request)) {
			if (request.isSave()) {
				try {
					UserAppsManagerHelper.storeAppsMetaData(userContext, appsMetaData);
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * With createIfNeeded true the store may create and return a new entry; returns null only if
	 * the store itself is missing.
	 */
	public DashboardViewMetaData getDashboardViewMetaData(String dashboardId, boolean createIfNeeded) {
		return dashboardsViewMetaData == null?null:dashboardsViewMetaData.getDashboardViewMetaData(dashboardId, createIfNeeded);
	}

	public void setDashboardViewMetaData(String dashboardId, DashboardViewMetaData dashboardMetaData) {
		if (dashboardsViewMetaData != null) {
			dashboardsViewMetaData.setDashboardViewMetaData(dashboardId, dashboardMetaData);
		}
	}

	/**
	 * Stores only when the entry changed and doSave is set; store failures are logged, and the
	 * in-memory change is kept.
	 */
	public void updateDashboardViewMetaData(DashboardViewMetaData dashboardViewMetaData, boolean doSave) {
		if (dashboardViewMetaData != null) {
			if (dashboardsViewMetaData != null) {
				if (dashboardsViewMetaData.updateDashboardViewMetaData(dashboardViewMetaData)) {
					if (doSave) {
						try {
							UserAppsManagerHelper.storeDashboardsViewMetaData(userContext, dashboardsViewMetaData);
						} catch (Exception e) {
							log.error("Failed to store dashboards view meta data", e);
						}
					}
				}
			}
		}
	}

	/**
	 * Removes in memory first and then stores if asked, so a failed store still leaves the entry
	 * gone for this session.
	 */
	public void removeDashboardViewMetaData(String dashboardId, boolean doSave) {
		if (dashboardsViewMetaData != null) {
			dashboardsViewMetaData.removeDashboardviewMetaData(dashboardId);
			if (doSave) {
				try {
					UserAppsManagerHelper.storeDashboardsViewMetaData(userContext, dashboardsViewMetaData);
				} catch (Exception e) {
					log.error("Failed to store dashboards view meta data", e);
				}
			}
		}
	}

	/**
	 * Synchronized so concurrent callers each get a distinct, increasing value.
	 */
	public synchronized int getNextWeight() {
		nextWeight++;
		return nextWeight;
	}

	public HashMap<String, AppRuntime> getAppRuntimes() {
		return appRuntimes;
	}

	public List<AppRuntime> getAppRuntimesList() {
		ArrayList<AppRuntime> appRuntimesList = new ArrayList<>();
		appRuntimesList.addAll(appRuntimes.values());
		return appRuntimesList;
	}

	public void setAppRuntimes(HashMap<String, AppRuntime> appRuntimes) {
		this.appRuntimes = appRuntimes;
	}

	/**
	 * Falls back to a new AppRuntime built from the deploy when none is cached; that runtime is
	 * not stored, so each call for an uncached id builds another. Returns null if the deploy is
	 * unknown too.
	 */
	public AppRuntime getAppRuntime(String appId) {
		AppRuntime runtime = appRuntimes.get(appId);
		if (runtime == null) {
			AppDeploy appDeploy = getAppDeploy(appId);
			if (appDeploy != null) {
				runtime = new AppRuntime(appDeploy, getUserContext());
			}
		}

		return runtime;
	}

	public UserContext getUserContext() {
		return userContext;
	}

	public void setUserContext(UserContext userContext) {
		this.userContext = userContext;
	}

	public long getLastUpdateTime() {
		return getLastUpdateTime(false);
	}
	
	/**
	 * With doUpdate the maps are refreshed first, so the returned time reflects the registry's
	 * current state.
	 */
	public long getLastUpdateTime(boolean doUpdate) {
		if (doUpdate) {
			updateFromAppsManager();
		}

		return lastUpdateTime;
	}

	public void setLastUpdateTime(long lastUpdateTime) {
		this.lastUpdateTime = lastUpdateTime;
	}

	/**
	 * Builds a new runtime for the dashboard with the given filter and installs it in the map. UI
	 * input runtimes from the previous runtime are carried over when getRunningUiInputs finds the
	 * filters compatible. A previous non-default runtime is disposed after the new one is
	 * installed, so a lookup never finds the slot empty.
	 */
	public DashboardRuntime createDashboardRuntime(String appDeployId, String dashboardId, WidgetDataFilter dataFilter) {
		WidgetsView dashboard = getDashboard(appDeployId, dashboardId);
		if (dashboard != null) {
			// Goes through getDashboardRuntimeWithFilter, which also reports the dashboard as
			// active to the registry unless in home page mode.
			DashboardRuntime runtime = getDashboardRuntimeWithFilter(appDeployId, dashboardId, dataFilter);
			HashMap<String, UiInputRuntime> oldUiInputRuntimes = getRunningUiInputs(runtime, dataFilter);
			DashboardRuntime prevRuntime = null;
			boolean shouldDispose = false;
			if (runtime != null && !runtime.isDedault()) {
				shouldDispose = true;
				prevRuntime = runtime;
			}
			runtime = new DashboardRuntime(dashboard);
			runtime.setDataFilter(dataFilter);

			if (oldUiInputRuntimes != null) {
				Iterator<Map.Entry<String, UiInputRuntime>> iterator = oldUiInputRuntimes.entrySet().iterator();
				while (iterator.hasNext()) {
					Map.Entry<String, UiInputRuntime> entry = iterator.next();
					runtime.setWidgetView(entry.getKey(), entry.getValue());
				}
			}
			runtimeDashboards.put(dashboard.getId(), runtime);
			if (shouldDispose && prevRuntime != null) {
				disposeRuntime(prevRuntime);
			}
			return runtime;
		}
		return null;
	}

	/**
	 * Returns a copy of the running UI inputs only when both filters exist, the time ranges match,
	 * the old query is null or equal to the new one, and both filters have at least one UI input.
	 * Any other case returns null and the new runtime starts with no inputs.
	 */
	private HashMap<String, UiInputRuntime> getRunningUiInputs(DashboardRuntime runtime, WidgetDataFilter newDataFilter) {
		if (runtime == null) return null;

		synchronized (runtime) {
			WidgetDataFilter oldDataFilter = runtime.getDataFilter();
			if ((oldDataFilter == null) || (newDataFilter == null)) return null;

			String oldTimeRange = oldDataFilter.getTimeRange();
			String newTimeRange = newDataFilter.getTimeRange();
			// Two null time ranges count as equal; a null old range with a set new range does not.
			if ((oldTimeRange == null && newTimeRange != null) || (oldTimeRange != null && !oldTimeRange.equals(newTimeRange))) return null;

			String oldQuery = oldDataFilter.getQuery();
			String newQuery = newDataFilter.getQuery();
			// A null old query matches any new query.
			if (oldQuery != null && !oldQuery.equals(newQuery)) return null;

			boolean oldHasInputs = (oldDataFilter.getUiInputs() != null && oldDataFilter.getUiInputs().getUiInputs() != null && oldDataFilter.getUiInputs().getUiInputs().size() > 0);
			boolean newHasInputs = newDataFilter.getUiInputs() != null && newDataFilter.getUiInputs().getUiInputs() != null && newDataFilter.getUiInputs().getUiInputs().size() > 0;
			if (!oldHasInputs || !newHasInputs) return null;

			return new HashMap<>(runtime.getInputsMap());
		}
	}

	/**
	 * Disposal is skipped for null runtimes, runtimes with no key and the default runtime, and
	 * turned off entirely unless apps.gadgets.disposeWaitingTime is zero or more. When enabled, a
	 * pool task waits that many milliseconds and then stops the data handler of each gadget
	 * runtime not yet finished.
	 */
	public void disposeRuntime(final DashboardRuntime runtime) {
		if (runtime == null || runtime.getRuntimeKey() == null || runtime.getRuntimeKey().equals("default")) {
			return;
		}

		final long disposeTime = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("apps.gadgets.disposeWaitingTime", -1L);
		if (disposeTime < 0L) {
			return;
		}

		Configuration.generalCacheThreadPool.submit(new Runnable() {
			public void run() {
				try {
					// An interrupted wait is ignored and disposal goes ahead early.
					Thread.sleep(disposeTime);
				} catch (InterruptedException e) {
				}

				Collection<GadgetRuntime> col = runtime.getGadgetsRuntime();
				WidgetsDataManager widgetsDataManager = ZalmeRioWidgetsManager.getIntsance().getWidgetsDataManager();
				boolean stopped = false;
				for (GadgetRuntime gadgetRuntime : col) {
					if (gadgetRuntime != null) {
						String state = gadgetRuntime.getState();
						if (state != "finished") {
							widgetsDataManager.stopWidgetDataHandler(gadgetRuntime.getWidgetDataRequest().getRegisterId());
							stopped = true;
						}
					}
				}
			}
		});
	}

	/**
	 * Holds the map lock across the lookup and the create so two callers cannot both build a
	 * default runtime. With createIfNotExists a non-default runtime in the slot is disposed and
	 * replaced by a fresh one keyed default.
	 */
	public DashboardRuntime getDefaultDashboardRuntime(String appDeployId, String dashboardId, boolean createIfNotExists) {
		synchronized (runtimeDashboards) {
			DashboardRuntime runtime = getDashboardRuntime(appDeployId, dashboardId);
			if (createIfNotExists) {
				if (runtime != null && !runtime.isDedault()) {
					disposeRuntime(runtime);
					runtime = null;
				}

				if (runtime == null) {
					runtime = createDashboardRuntime(appDeployId, dashboardId, null);
					if (runtime != null) {
						runtime.setRuntimeKey("default");
					}
				}
			}
			return runtime;
		}
	}

	/**
	 * An empty, null or default key resolves through the default path without creating; any other
	 * key reads the same slot directly, so callers must compare the runtime's key themselves.
	 */
	public DashboardRuntime getDashboardRuntime(String runtimeKey, String appDeployId, String dashboardId) {
		return (runtimeKey == null) || (runtimeKey.length() == 0) || runtimeKey.equals("default") ? getDefaultDashboardRuntime(appDeployId, dashboardId, false) : getDashboardRuntime(appDeployId, dashboardId);
	}

	/**
	 * Skipped in home page mode, so the registry does not learn about dashboards opened there.
	 */
	protected void activateDashboardRuntime(String appDeployId, String dashboardId, WidgetDataFilter filter) {
		if (!isInHomePageMode()) {
			AppsManager.getInstance().updateRuntimeApp(appDeployId, dashboardId, filter);
		}
	}

	public DashboardRuntime getDashboardRuntime(String appDeployId, String dashboardId) {
		return getDashboardRuntimeWithFilter(appDeployId, dashboardId, null);
	}

	/**
	 * The activation call happens on every lookup, even when the map has no runtime for the
	 * dashboard.
	 */
	public DashboardRuntime getDashboardRuntimeWithFilter(String appDeployId, String dashboardId, WidgetDataFilter filter) {
		activateDashboardRuntime(appDeployId, dashboardId, filter);

		return runtimeDashboards.get(dashboardId);
	}

	/**
	 * The deploy id is not used; removal is by dashboard id alone.
	 */
	public DashboardRuntime removeDashboardRuntime(String appDeployId, String dashboardId) {
		return runtimeDashboards.remove(dashboardId);
	}

	/**
	 * Resolves the dashboard runtime, with a default key creating it if needed, and returns null
	 * unless that runtime's key equals the requested one. It then creates the gadget runtime and,
	 * when a data request is given, loads the data on the shared pool while the state moves from
	 * started to running to finished.
	 */
	public GadgetRuntime createGadgetRuntime(final String runtimeKey, final String appDeployId, final String dashboardId, final PortalGadget gadget, final WidgetDataRequest widgetDataRequest) {
		final DashboardRuntime dashboardRuntime = ((runtimeKey != null) && (runtimeKey.equals("default")) ? getDefaultDashboardRuntime(appDeployId, dashboardId, true) : getDashboardRuntime(appDeployId, dashboardId));
		if ((dashboardRuntime == null) || (dashboardRuntime.getRuntimeKey() == null) || (runtimeKey == null) || (!dashboardRuntime.getRuntimeKey().equals(runtimeKey))) {
			return null;
		}

		GadgetRuntime prevRuntime = dashboardRuntime.getGadgetRuntime(gadget.getId());
		// For a non-default key, a previous gadget runtime still in progress has its data handler
		// stopped before it is replaced.
		if ((prevRuntime != null) && (!runtimeKey.equals("default"))) {
			String state = prevRuntime.getState();
			if (state != "finished") {
				WidgetsDataManager widgetsDataManager = ZalmeRioWidgetsManager.getIntsance().getWidgetsDataManager();
				widgetsDataManager.stopWidgetDataHandler(widgetDataRequest.getRegisterId());
			}
		}

		final GadgetRuntime gadgetRuntime = dashboardRuntime.createGadgetRuntime(gadget);
		gadgetRuntime.setWidgetDataRequest(widgetDataRequest);
		if ((gadgetRuntime != null) && (widgetDataRequest != null)) {
			gadgetRuntime.setState("started");

			Configuration.generalCacheThreadPool.submit(new Runnable() {
				public void run() {
					gadgetRuntime.setState("running");

					WidgetsDataManager widgetsDataManager = ZalmeRioWidgetsManager.getIntsance().getWidgetsDataManager();
					try {
						WidgetDataResponse widgetDataResponse = widgetsDataManager.getWidgetData(widgetDataRequest);
						// A null response is turned into an error response with status 1, error
						// type 0 and a retry message, so readers always get a response.
						if (widgetDataResponse == null) {
							widgetDataResponse = new WidgetDataResponse();
							widgetDataResponse.setStatus(1);
							StringBuffer errorMessage = new StringBuffer();
							widgetDataResponse.setErrorType(0);
							widgetDataResponse.addErrorMessage("Failed to load gadget data, please refresh");
						}
						gadgetRuntime.setWidgetDataResponse(widgetDataResponse);
					} catch (Throwable e) {
						log.error("Failed to get widget data for gadget " + gadgetRuntime.getGadget().getTitle() + " (" + gadgetRuntime.getGadget().getId() + ")", e);
						return;
					} finally {
						// Runs in finally so the state reaches finished even when loading throws;
						// the error is logged and no response is set.
						gadgetRuntime.setState("finished");
					}
				}
			});
		}

		return gadgetRuntime;
	}

	/**
	 * Returns null when the resolved dashboard runtime's key does not equal the requested key, so
	 * a gadget runtime is never read from another key's dashboard runtime.
	 */
	public GadgetRuntime getGadgetRuntime(String runtimeKey, String appDeployId, String dashboardId, String gadgetId) {
		DashboardRuntime dashboardRuntime = getDashboardRuntime(runtimeKey, appDeployId, dashboardId);
		if ((dashboardRuntime == null) || (dashboardRuntime.getRuntimeKey() == null) || (runtimeKey == null) || (!dashboardRuntime.getRuntimeKey().equals(runtimeKey))) {
			return null;
		}

		return dashboardRuntime.getGadgetRuntime(gadgetId);
	}

	public GadgetRuntime getDefaultGadgetRuntime(String appDeployId, String dashboardId, String gadgetId) {
		return getGadgetRuntime("default", appDeployId, dashboardId, gadgetId);
	}

	/**
	 * Lists deploys to announce as new: not custom, built from a template, with log types
	 * available to the user, and not owned by the given user. At least one of these must also
	 * hold: nothing seen yet, no per-user metadata, or created after the banner was closed. Stores
	 * the current time as last seen, with failures ignored.
	 */
	public AppDeploy[] getNewAppDeploysToView(long lastCloseAppsBannerTod, String userName) {
		boolean showNewApps = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("apps.home.showNewAppsDeployed", true);
		if (!showNewApps)
			return new AppDeploy[0];
		ArrayList<AppDeploy> appDeploysList = new ArrayList<AppDeploy>();
		ArrayList<AppDeploy> resultList = new ArrayList<AppDeploy>();
		appDeploysList.addAll(appDeploys.values());

		if (showNewApps) {
			long appsLastSeen = appsMetaData == null ? -1 : appsMetaData.getLastAppsMessagesSeen();

			for (int i = appDeploysList.size() - 1; i >= 0; i--) {
				AppDeploy appDeploy = appDeploysList.get(i);
				if (!appDeploy.isCustom() && (appDeploy.getTemplateId() != null && appDeploy.getTemplateId().length() > 0) && AppsManagerHelper.isLogTypesAvailableForApp(userContext, appDeploy)) {
					AppDeployMetaData meta = null;
					if (appsMetaData != null) {
						meta = appsMetaData.getAppDeployMetaData(appDeploy.getId(), false);
					}
					// Example: with last seen 500 and metadata present, a deploy created at 900
					// shows when the banner close time is 800, and does not show when it is 1000.
					if ((userName == null || !userName.equals(appDeploy.getOwner())) && (appsLastSeen <= 0 || meta == null || appDeploy.getCreationTime() > lastCloseAppsBannerTod)) {
						resultList.add(appDeploy);
					}
				}
			}
		}

		try {
			appsMetaData.setLastAppsMessagesSeen(System.currentTimeMillis());
			UserAppsManagerHelper.storeAppsMetaData(this.userContext, appsMetaData);
		} catch (Exception e) {
		}

		return resultList.toArray(new AppDeploy[resultList.size()]);
	}

	/**
	 * Overload that keeps registry order rather than sorting by time.
	 */
	public List<AppTemplate> getNotDeployedAppsToView(long lastDontShowTod) {
		return getNotDeployedAppsToView(lastDontShowTod, false);
	}

	/**
	 * Lists templates that no visible deploy uses and that have a log type created after
	 * lastDontShowTod; with sortByTime they are ordered by their newest log type time, oldest
	 * first. Example: times 100 and 500 with a cutoff of 300 include the template and record 500
	 * for it.
	 */
	public List<AppTemplate> getNotDeployedAppsToView(final long lastDontShowTod, boolean sortByTime) {
		List<AppTemplate> appTemplateList = AppsManager.getInstance().getAllAppTemplates();
		List<AppTemplate> result = new ArrayList<AppTemplate>();
		ArrayList<AppDeploy> appDeploysList = new ArrayList<AppDeploy>();
		appDeploysList.addAll(appDeploys.values());

		final HashMap<String, Long> times = new HashMap<String, Long>();

		if (appTemplateList != null && appTemplateList.size() > 0) {
			Iterator<AppTemplate> itr = appTemplateList.iterator();
			while (itr.hasNext()) {
				boolean addToList = true;
				AppTemplate tempTemplate = itr.next();
				if (appDeploysList != null && appDeploysList.size() > 0) {
					Iterator<AppDeploy> itr2 = appDeploysList.iterator();
					while (itr2.hasNext()) {
						AppDeploy tempAppDeploy = itr2.next();

						if (tempAppDeploy.getTemplateId() != null && tempTemplate.getId() != null) {
							if (tempAppDeploy.getTemplateId().equals(tempTemplate.getId())) {
								addToList = false;
								break;
							}
						}
					}
				}

				if (addToList) {
					List<Long> logsAddTod = AppsManagerHelper.getTemplateLogTypesCreationTime(userContext, tempTemplate);
					if (!logsAddTod.isEmpty()) {
						boolean found = false;
						long maxTime = 0;
						for (Long tod : logsAddTod) {
							if (tod > maxTime) {
								maxTime = tod;
							}
							if (tod > lastDontShowTod) {
								found = true;
								// Without sorting, the first time past the cutoff is enough, so
								// the scan stops early and maxTime may not be the true maximum.
								if (!sortByTime) {
									break;
								}
							}
						}
						if (found) {
							if (tempTemplate.getId() != null) {
								times.put(tempTemplate.getId(), maxTime);
							}
							result.add(tempTemplate);
						}
					}
				}
			}

			if (sortByTime && result.size() > 1) {
				AppTemplate[] templates = result.toArray(new AppTemplate[result.size()]);
				Arrays.sort(templates, new Comparator<AppTemplate>() {
					public int compare(AppTemplate o1, AppTemplate o2) {
						long time1 = o1.getId() == null ? 0 : times.get(o1.getId());
						long time2 = o2.getId() == null ? 0 : times.get(o2.getId());
						return time1 > time2 ? 1 : (time1 == time2 ? 0 : -1);
					}
				});
				result = new ArrayList<AppTemplate>(Arrays.asList(templates));
			}
		}

		return result;
	}
	
	/**
	 * Lists predefined, non-custom deploys created after the banner was closed whose log types are
	 * available to the user; turned off by the same property as the new apps banner.
	 */
	public AppDeploy[] getDemoAppsToView(long lastCloseAppsBannerTod) {
		boolean showNewApps = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("apps.home.showNewAppsDeployed", true);
		if (!showNewApps)
			return new AppDeploy[0];
		ArrayList<AppDeploy> appDeploysList = new ArrayList<AppDeploy>();
		ArrayList<AppDeploy> resultList = new ArrayList<AppDeploy>();
		appDeploysList.addAll(appDeploys.values());

		if (showNewApps) {
			for (int i = appDeploysList.size() - 1; i >= 0; i--) {
				AppDeploy appDeploy = appDeploysList.get(i);
				if (!appDeploy.isCustom() && appDeploy.isPredefined() && appDeploy.getCreationTime() > lastCloseAppsBannerTod && AppsManagerHelper.isLogTypesAvailableForApp(userContext, appDeploy)) {
					resultList.add(appDeploy);
				}
			}
		}

		return resultList.toArray(new AppDeploy[resultList.size()]);
	}
	
	
	/**
	 * Root folder for static widget JSON; resource names are resolved under it.
	 */
	public final String STATIC_RESOURCES_PATH = Configuration.ZALMERIO_ROOT_PATH + "staticResources/widgets/";

	/**
	 * Returns the resource as a JSON string, or null when it is missing, outside the folder or
	 * unreadable.
	 */
	public String getStaticJson(String resourceName) {
		JSONObject ret = getStaticJsonAsObject(resourceName);
		return ret == null ? null : ret.toJSONString();
	}

	/**
	 * Appends .json to the name, loads the file only if it exists and resolves inside the static
	 * folder, and returns null on any read or parse error after logging it. Example: a name of
	 * ../x resolves outside the folder and gives null without opening the file.
	 */
	public JSONObject getStaticJsonAsObject(String resourceName) {
		File jsonFile = new File(STATIC_RESOURCES_PATH + resourceName + ".json");
		if (jsonFile.exists() && isInsideFolder(new File(STATIC_RESOURCES_PATH), jsonFile)) {

			JSONParser parser = new JSONParser();
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(jsonFile);
				InputStreamReader isr = new InputStreamReader(fis);
				return (JSONObject) parser.parse(isr);

			} catch (FileNotFoundException e) {
				log.error("Static resource file was not found. [file name: " + resourceName + "]", e);
			} catch (IOException e) {
				log.error("Static resource file could not be read. [file name: " + resourceName + "]", e);
			} catch (ParseException e) {
				log.error("Error occur while trying to parse static resource. [file name: " + resourceName + "]", e);
			} finally {
				try {
					if (fis != null) {
						fis.close();
					}
				} catch (IOException e) {
					log.error(e.getMessage(), e);
				}
			}

		}
		return null;
	}

	/**
	 * Compares canonical paths, which resolves dot segments and symbolic links, and adds a
	 * trailing separator to the base so a sibling folder such as widgets2 does not count as inside
	 * widgets. Any IOException counts as outside.
	 */
	private static boolean isInsideFolder(File folder, File file) {
		try {
			String base = folder.getCanonicalPath();
			String path = file.getCanonicalPath();
			return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	public boolean isInHomePageMode() {
		return inHomePageMode;
	}

	public void setInHomePageMode(boolean inHomePageMode) {
		this.inHomePageMode = inHomePageMode;
	}

	/**
	 * The registry reorders the inner gadgets of a container gadget in the given id order; success
	 * refreshes the maps and writes an audit record.
	 */
	public WidgetsView reorderContainerGadget(String appDeployId, String dashboardId, String gadgetId, String[] innerGadgetIds) {
		WidgetsView dashboard = null;
		try {
			dashboard = AppsManager.getInstance().reorderContainerGadget(appDeployId, dashboardId, gadgetId, innerGadgetIds);
			if (dashboard != null) {
				updateFromAppsManager();
				AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, userContext, "CHANGE", "add/edit gadget", "APPS",
						"reorder container gadget " + gadgetId);
			} else {
				AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, userContext, "CHANGE", "add/edit gadget", "APPS",
						"failed to reorder container gadget " + gadgetId);
			}
		} catch (Exception e) {
			log.error("An error occured while reordering container gadget " + gadgetId + " to dashboard " + dashboard + " in app " + appDeployId, e);
		}

		return dashboard;
	}

	/**
	 * Searches only the deploys returned by getAppDeploysList and returns the owner of the first
	 * dashboard that holds the gadget, or null if none does.
	 */
	public String getOwnerByGadgetId(String gadgetId) {
		List<AppDeploy> appDeploysList = getAppDeploysList();
		for (AppDeploy appDeploy : appDeploysList) {
			List<WidgetsView> dashboardsList = appDeploy.getDashboardsList();
			for (WidgetsView widgetsView : dashboardsList) {
				PortalGadget gadgetById = widgetsView.getGadgetById(gadgetId);
				if (gadgetById!=null) {
					return widgetsView.getOwner();
				}
			}
		}
		return null;
	}
}
