/*
 * Translates between the verifier objects held by VerifierManager and the monitor models used by
 * the middleware, and drives their creation, editing, duplication, nesting and removal. Reads go
 * through buildModel, getMonitorById and convertCoreVerifier, which turn search verifiers and
 * multi-verifier groups into tree nodes or detailed models. Writes go through the saveMonitor
 * overloads, which fill a VerifierBuilder and attach fail and clearing alert tasks through the
 * verifier's first VerifierTasksListener. They then store the result and repair group membership,
 * schedulers, temp state and app tags. The instance flags duplicate and isDetailed change how
 * alerts, names and tree nodes are produced, so they must be set before the calls that read them,
 * and errors gathered through appendError abort a save before anything is stored.
 */
package zalmerio.middleware.bl.manager.administration.Monitors;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalmerio.plugins.common.interfaces.ZalmeRioModuleType;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

import zalmerio.config.Configuration;
import zalmerio.eye.ModuleMemberPermissions;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.automation.tasks.snmp.SNMPTask;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.plugin.PluginManager;
import zalmerio.eye.plugin.PluginSubpartMetadata;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.scheduler.ui.VerifierJobBuilder;
import zalmerio.eye.search.SavedSearch;
import zalmerio.eye.search.SearchModel;
import zalmerio.eye.search.SearchQueryParseResponse;
import zalmerio.eye.search.SearchUtil;
import zalmerio.eye.search.ui.SearchViewHelper;
import zalmerio.eye.search.ui.helper.SavedSearchHelper;
import zalmerio.eye.security.ZalmerioSecurityManager;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.util.datasources.ZalmerioDataSources;
import zalmerio.eye.verifiers.GroupVerifierVariable;
import zalmerio.eye.verifiers.GroupVerifierVariables;
import zalmerio.eye.verifiers.LogBasedVerifier;
import zalmerio.eye.verifiers.LogVerifier;
import zalmerio.eye.verifiers.MultiVerifier;
import zalmerio.eye.verifiers.SearchVerifier;
import zalmerio.eye.verifiers.Verifier;
import zalmerio.eye.verifiers.VerifierManager;
import zalmerio.eye.verifiers.VerifierResult;
import zalmerio.eye.verifiers.VerifierTasksListener;
import zalmerio.eye.verifiers.admin.MultiVerifierBuilder;
import zalmerio.eye.verifiers.admin.SearchVerifierBuilder;
import zalmerio.eye.verifiers.admin.VerifierBuilder;
import zalmerio.eye.verifiers.writers.MonitorWriterConfiguration;
import zalmerio.middleware.bl.applications.datasources.DataSourceHandler;
import zalmerio.middleware.bl.commons.ModelHandler;
import zalmerio.middleware.bl.commons.ModelMultiSelection;
import zalmerio.middleware.bl.commons.PermissionsHelper;
import zalmerio.middleware.bl.commons.UserData;
import zalmerio.middleware.bl.commons.configuration.Action;
import zalmerio.middleware.bl.commons.configuration.ActionGroup;
import zalmerio.middleware.bl.commons.configuration.ActionHelper;
import zalmerio.middleware.bl.commons.data.TreeDataModel;
import zalmerio.middleware.bl.commons.data.TreeNodeDataModel;
import zalmerio.middleware.bl.exceptions.MiddlewareException;
import zalmerio.middleware.bl.exceptions.MiddlewareForbiddenArgumantException;
import zalmerio.middleware.bl.exceptions.MiddlewareMissingResourceException;
import zalmerio.middleware.bl.manager.administration.Monitors.pojo.GroupMonitorVariable;
import zalmerio.middleware.bl.manager.administration.Monitors.pojo.Monitor;
import zalmerio.middleware.bl.manager.administration.Monitors.pojo.MonitorAlert;
import zalmerio.middleware.bl.manager.administration.Monitors.pojo.MonitorAppLink;
import zalmerio.middleware.bl.manager.administration.Monitors.pojo.MonitorDetailed;
import zalmerio.middleware.bl.manager.administration.Monitors.pojo.MonitorGroupDetailed;
import zalmerio.middleware.bl.manager.administration.Monitors.pojo.MonitorModel;
import zalmerio.middleware.bl.manager.administration.Monitors.pojo.MonitorWriter;
import zalmerio.middleware.bl.manager.administration.Monitors.pojo.SaveSearchMonitorDetailed;
import zalmerio.middleware.bl.manager.administration.Monitors.pojo.SearchMonitorDetailed;
import zalmerio.middleware.bl.manager.administration.Monitors.pojo.SimpleMonitorDetailed;
import zalmerio.middleware.bl.manager.administration.Monitors.pojo.enums.AmountValueIndicator;
import zalmerio.middleware.bl.manager.administration.Monitors.pojo.enums.MonitorGroupFailureMeaning;
import zalmerio.middleware.bl.manager.administration.Monitors.pojo.enums.MonitorStatus;
import zalmerio.middleware.bl.manager.administration.Monitors.pojo.enums.MonitorTimeFrameInterval;
import zalmerio.middleware.bl.manager.administration.Monitors.pojo.enums.MonitorTimeUnit;
import zalmerio.middleware.bl.manager.administration.Users.UsersHandler;
import zalmerio.middleware.bl.manager.administration.Users.pojo.StaticRoles;
import zalmerio.middleware.bl.manager.administration.alerts.AlertsHandler;
import zalmerio.middleware.bl.manager.administration.alerts.pojo.Alert;
import zalmerio.middleware.bl.manager.administration.alerts.pojo.EmailAlert;
import zalmerio.middleware.bl.manager.administration.alerts.pojo.PluginAlert;
import zalmerio.middleware.bl.manager.administration.apptags.AppTagsHandler;
import zalmerio.middleware.bl.manager.administration.comps.scheduler.SchedulerHelper;
import zalmerio.middleware.bl.manager.administration.comps.scheduler.pojo.SchedulerComponent;
import zalmerio.middleware.bl.manager.administration.comps.scheduler.pojo.SchedulerInterval;
import zalmerio.middleware.bl.manager.administration.comps.scheduler.pojo.enums.SchedulerState;
import zalmerio.middleware.bl.search.SearchHandler;
import zalmerio.middleware.bl.search.pojo.SearchRequest;
import zalmerio.tools.ZalmerioSystemInfo;

public class MonitorsHandler extends ModelHandler {

	private static final Logger log = Logger.getLogger(MonitorsHandler.class);

	private static final String ALERTS_FORM_PATH = "administration/tasks/";

	/**
	 * When true, alerts read through getMonitorsAlerts get duplicatePostfix appended to their id
	 * and name, and saving a group copies every member instead of moving it. The flag stays set
	 * for every later call on this instance.
	 */
	private boolean duplicate = false;

	/**
	 * Suffix for duplicated names and alert ids, read once per instance from configuration with
	 * "-duplicated" as default, so a monitor named "disk" is copied as "disk-duplicated".
	 */
	private String duplicatePostfix = Configuration.getInstance().getPropertiesManager().getProperty("duplicate.entity.postfix", "-duplicated");

	/**
	 * Chooses which list getAllMonitors builds. True, the default, lists the manager's verifiers
	 * without a parent plus the members of the group being edited. False lists every editable
	 * verifier that is neither a group nor the root.
	 */
	private boolean showOnlyMembersWithoutParents = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("middleware.monitors.list.showOnlyMembersWithoutParents", true);

	/**
	 * Alert types that getXpoTasks drops while the security manager reports enhanced security
	 * mode; only "batch" unless the configuration gives another set.
	 */
	public static Set<String> DISABLED_TASK_TYPES = Configuration.getInstance().getPropertiesManager().getPropertyAsStringSet("enhancedSecurityMode.disabledTaskTypes", new HashSet<>(Arrays.asList("batch")));

	/**
	 * Orders monitors by name with null names first. The reference check returns 0 when both names
	 * are null, so each of the later null checks sees at most one null side.
	 */
	public static final Comparator<Monitor> MONITOR_NAME_COMP = new Comparator<Monitor>() {
		@Override
		public int compare(Monitor o1, Monitor o2) {
			if (o1.getName() == o2.getName()) {
				return 0;
			}
			if (o1.getName() == null) {
				return -1;
			}
			if (o2.getName() == null) {
				return 1;
			}
			return o1.getName().compareTo(o2.getName());
		}
	};

	/**
	 * Set through setDetailed. When false, convertModel builds bare nodes and buildModel adds no
	 * alert child nodes.
	 */
	private boolean isDetailed;

	private AlertsHandler alertsHandler = new AlertsHandler();	

	/**
	 * Builds the one-field JSON object {"type": type} and lets Jackson map it onto
	 * MonitorDetailed, then fills root-level permissions and, when enabled, a default writer. Any
	 * failure, including a type Jackson cannot map, comes back as a MiddlewareException naming the
	 * type.
	 */
	public MonitorDetailed getMonitorByType(String type, UserData userData) throws Exception {
		try {
			ObjectMapper mapper = new ObjectMapper();
			JSONObject json = new JSONObject();
			json.put("type", type);

			String jsonStr = json.toJSONString();
			MonitorDetailed result = mapper.readValue(jsonStr, MonitorDetailed.class);
			updateBasicDetails(result, userData);
			updateMonitorWriter(result);
			return result;
		} catch (Exception e) {
			throw new MiddlewareException("Invalid monitor type " + type, e);
		}
	}

	public int getNumberOfRootChildsMonitors(UserContext userContext) {
		return getNumberOfChildsMonitors(userContext, "rootVerifier");
	}

	/**
	 * A null parent id counts the children of "rootVerifier", and a null child list gives 0.
	 */
	public int getNumberOfChildsMonitors(UserContext userContext, String parentMonitorId) {
		@SuppressWarnings("unchecked")
		List<Verifier> childsForVerifier = parentMonitorId != null ? VerifierManager.getInstance().getChildsForVerifier(userContext, parentMonitorId, false) : VerifierManager.getInstance().getChildsForVerifier(userContext, "rootVerifier", false);
		return childsForVerifier != null ? childsForVerifier.size() : 0;
	}

	/**
	 * Returns true or throws, never false. A configured maximum of -1, the default for both the
	 * root and the nested property, disables the check. A negative childsCount makes the method
	 * count the current children itself. Example: with a maximum of 5 and 5 existing children, 5
	 * >= 5 holds and the root or child message is thrown, while 4 existing children pass.
	 */
	public boolean verifiyMaxChildsMonitors(UserContext userContext, String parentMonitorId, int childsCount) throws MiddlewareException {
		// An empty id or "rootVerifier" in any letter case selects the root limit and the root
		// error message.
		boolean isRoot = StringUtil.isEmpty(parentMonitorId) || parentMonitorId.equalsIgnoreCase("rootVerifier");
		int maxChilds = isRoot ? Configuration.getInstance().getPropertiesManager().getPropertyAsInt("middleware.monitors.root.verifiyMaxChildsMonitors", -1) : Configuration.getInstance().getPropertiesManager().getPropertyAsInt("middleware.monitors.verifiyMaxChildsMonitors", -1);
		if (maxChilds == -1) {
			return true;
		}
		if (childsCount < 0) {
			@SuppressWarnings("unchecked")
			List<Verifier> childsForVerifier = parentMonitorId != null ? VerifierManager.getInstance().getChildsForVerifier(userContext, parentMonitorId, false) : VerifierManager.getInstance().getChildsForVerifier(userContext, "rootVerifier", false);
			childsCount = childsForVerifier != null ? childsForVerifier.size() : 0;
		}
		if (maxChilds >= 0 && childsCount >= maxChilds) {
			if (isRoot) {
				throw new MiddlewareException("Maximal number of monitors reached (" + maxChilds + ")");
			} else {
				throw new MiddlewareException("Maximal number of child monitors reached (" + maxChilds + ")");
			}
		}
		return true;
	}

	/**
	 * New monitors start with the root verifier's permissions as their parent permissions and are
	 * marked to use them, so the root verifier must be present in VerifierManager.
	 */
	private void updateBasicDetails(MonitorDetailed result, UserData userData) throws IOException {
		UsersHandler usersHandler = new UsersHandler();
		Verifier rootVeirifer = VerifierManager.getInstance().getVerfierFromId("rootVerifier");
		ModuleMemberPermissions permissions = rootVeirifer.getPermissions();
		result.getPermissions().setParentPermissionsIds(usersHandler.getMiddlewareModel(permissions));
		result.getPermissions().setUseParentPermissions(true);
	}

	/**
	 * Leaves the writer null when the manager has the monitor writer disabled. Otherwise a
	 * configuration holding its initDefaults values is converted into the model form.
	 */
	private void updateMonitorWriter(MonitorDetailed result) throws Exception {
		if (!VerifierManager.getInstance().isMonitorWriterEnabled()) {
			return;
		}
		MonitorWriterConfiguration writerConfiguration = new MonitorWriterConfiguration();
		writerConfiguration.initDefaults();
		MonitorWriter monitorWriter = convertMonitorWriter(writerConfiguration);
		result.setWriter(monitorWriter);
	}

	/**
	 * Builds the monitor tree in two passes. The first pass makes one flat node per verifier
	 * except the root, with its edit or view role and, in detailed mode, its alert nodes; leaves
	 * count as 1, and groups are remembered together with their nodes. The second pass hangs each
	 * group's member nodes under it by id. removeDuplicateIds then drops every top-level node that
	 * got a parent, leaving only unattached monitors at the top.
	 */
	public TreeDataModel buildModel(UserContext userContext) throws Exception {
		TreeDataModel tree = new TreeDataModel();
		VerifierManager verifierMngr = VerifierManager.getInstance();
		Verifier[] verifiers = verifierMngr.getAllVerifiers(userContext, false);
		List<TreeNodeDataModel> parentMonitors = new ArrayList<TreeNodeDataModel>();
		List<Verifier> parentVerifiers = new ArrayList<Verifier>();

		for (Verifier verifier : verifiers) {
			if (isRootVerifier(verifier.getId())) {
				continue;
			}

			VerifierResult result = verifierMngr.getVerifierResult(verifier.getId());
			// -1 stands for no stored result and maps to MonitorStatus.EMPTY in convertCoreStatus.
			int status = -1;
			if (result != null) {
				status = result.getStatus();
			}

			TreeNodeDataModel monitor = convertModel(verifier, userContext.getTimeZoneId());

			monitor.setRoleById(verifier.getId(), userContext.isVerifierEditable(verifier.getId()) ? StaticRoles.EDIT_VIEW : StaticRoles.VIEW);

			if (monitor != null) {
				TreeNodeDataModel[] alerts = convertAlertModel(verifier, convertCoreStatus(status));

				if (alerts != null && isDetailed()) {
					for (TreeNodeDataModel alertModel : alerts) {
						monitor.addNode(alertModel);
					}
				}

				tree.addNode(monitor);

				if (verifier instanceof MultiVerifier) {
					parentMonitors.add(monitor);
					parentVerifiers.add(verifier);
				} else {
					// A leaf counts as one monitor. A group gets no value here and adds its
					// members' totals to its own count in updateMonitorsChilds.
					monitor.setAllChildNodesCount(1);
				}
			}
		}

		// Indexes the flat list by monitor id so group members are found without scanning. It is
		// built before any node is detached, and removal happens only at the end.
		Map<String, TreeNodeDataModel> treeNodesCache = new HashMap<String, TreeNodeDataModel>();
		if (tree.getNodes() != null) {
			tree.getNodes().forEach(treeNode -> {
				treeNodesCache.put(((Monitor) treeNode.getData()).getId(), treeNode);
			});
		}

		// A member group adds the count it holds at the moment its parent is processed, so nested
		// totals follow the order in which getAllVerifiers returned the groups.
		for (int i = 0; i < parentMonitors.size(); i++) {
			MultiVerifier multiVerifier = (MultiVerifier) parentVerifiers.get(i);
			TreeNodeDataModel parentMonitor = parentMonitors.get(i);
			String[] childIds = multiVerifier.getVerifiersIds();

			updateMonitorsChilds(parentMonitor, childIds, treeNodesCache);
		}

		// Member nodes stay inside the group that adopted them; only their second, top-level
		// entries are removed here.
		if (tree.getNodes() != null) {
			removeDuplicateIds(tree.getNodes());
		}

		return tree;
	}

	/**
	 * Fail alerts are tagged FAILURE and clearing alerts SUCCESS with positive set, each wrapped
	 * in its own tree node. Any error is logged, and the nodes gathered so far are returned so the
	 * tree is still built.
	 */
	private TreeNodeDataModel[] convertAlertModel(Verifier verifier, MonitorStatus monitorStatus) {
		List<TreeNodeDataModel> result = new ArrayList<TreeNodeDataModel>();

		try {
			List<Alert> alerts = getMonitorsAlerts(verifier, false, false);

			if (alerts != null) {
				for (Alert alert : alerts) {
					TreeNodeDataModel model = new TreeNodeDataModel();
					model.setData(convertAlert(alert, MonitorStatus.FAILURE, false));
					result.add(model);
				}
			}

			alerts = getMonitorsAlerts(verifier, true, false);
			if (alerts != null) {
				for (Alert alert : alerts) {
					TreeNodeDataModel model = new TreeNodeDataModel();
					model.setData(convertAlert(alert, MonitorStatus.SUCCESS, true));
					result.add(model);
				}
			}

		} catch (Exception e) {
			log.error("Failed to get alerts for monitor " + verifier.getName() + "(" + verifier.getId() + ")", e);
		}

		return result.toArray(new TreeNodeDataModel[result.size()]);
	}

	/**
	 * Plugin alerts show the plugin display name from PluginManager in place of their raw type.
	 * The label is "type: name", for example "Email: disk full".
	 */
	private MonitorAlert convertAlert(Alert alert, MonitorStatus status, boolean positive) {
		String alertType = alert.getType();
		if (alert instanceof PluginAlert) {
			PluginAlert pluginAlert = (PluginAlert) alert;
			if (pluginAlert != null) {
				String pluginId = pluginAlert.getPluginId();
				String subpartId = pluginAlert.getSubpartId();
				alertType = PluginManager.getInstance().getPluginDisplayName(pluginId, subpartId);
			}
		}
		MonitorAlert result = new MonitorAlert(alert.getId(), alertType + ": " + alert.getName(), alert.getDescription(), alert.getDetails(), status, alert.getAlertKey());
		result.setPositive(positive);
		return result;
	}

	/**
	 * Removes from the top-level list each node whose Monitor has a parent id. In buildModel that
	 * id is set by updateMonitorsChilds, so the nodes dropped are the ones now nested under a
	 * group.
	 */
	private void removeDuplicateIds(List<TreeNodeDataModel> treeNodes) {
		if (treeNodes == null) {
			return;
		}
		Iterator<TreeNodeDataModel> iterator = treeNodes.iterator();

		while (iterator.hasNext()) {
			TreeNodeDataModel treeNode = iterator.next();
			String parentId = ((Monitor) treeNode.getData()).getParentId();

			if (parentId != null) {
				iterator.remove();
			}
		}
	}

	/**
	 * Ids with no node in the cache are skipped and add nothing. Example: a group holding count c
	 * with members a (1) and b (1) ends with c + 2, and both members get the group's id as parent.
	 */
	private void updateMonitorsChilds(TreeNodeDataModel parentMonitor, String[] childIds, Map<String, TreeNodeDataModel> treeNodesCache) {
		int childsCount = parentMonitor.getAllChildNodesCount();
		for (String childId : childIds) {
			TreeNodeDataModel childMonitor = treeNodesCache.get(childId);
			if (childMonitor != null) {
				childsCount += childMonitor.getAllChildNodesCount();
				parentMonitor.addNode(childMonitor);
				((Monitor) childMonitor.getData()).setParentId(((Monitor) parentMonitor.getData()).getId());
			}
		}
		parentMonitor.setAllChildNodesCount(childsCount);
	}

	/**
	 * Visibility is checked only when both an id and a context are given, so a null context skips
	 * the check. A missing verifier makes convertCoreVerifier return null, which is reported as a
	 * plain Exception naming the id.
	 */
	public MonitorDetailed getMonitorById(UserContext userContext, String monitorId) throws Exception {
		VerifierManager verifierMngr = VerifierManager.getInstance();
		if (monitorId != null && userContext != null && !userContext.isVerifierVisible(monitorId)) {
			throw new MiddlewareForbiddenArgumantException("Monitor view is forbidden (" + monitorId + ")");
		}
		Verifier verifier = verifierMngr.getVerfierFromId(monitorId);
		MonitorDetailed result = convertCoreVerifier(verifier);
		if (result == null) {
			throw new Exception("could not get monitor model for id: " + monitorId);
		}
		return result;
	}

	/**
	 * Scans every verifier visible to the context and returns the first task stored under alertId
	 * as a detailed Alert, or null when none matches.
	 */
	public Alert getMonitorAlertByAlertId(UserContext userContext, String alertId) throws IOException {
		VerifierManager mngr = VerifierManager.getInstance();
		Verifier[] verifiers = mngr.getAllVerifiers(userContext, false);
		for (Verifier verifier : verifiers) {
			Map<String, XpoTask> verifiersTasks = verifier.getTasks();
			if (verifiersTasks != null) {
				XpoTask task = verifiersTasks.get(alertId);
				if (task != null) {
					return alertsHandler.convertModel(task, true);
				}
			}
		}

		return null;
	}

	/**
	 * When more than one task matches, the last one found during iteration is returned. The
	 * monitorId is used to find the verifier, and only a task whose id equals alertId is returned.
	 */
	public Alert getMonitorAlert(String monitorId, String alertId) {
		VerifierManager verifierMngr = VerifierManager.getInstance();
		Verifier verifier = verifierMngr.getVerfierFromId(monitorId);

		Alert result = null;
		if (verifier != null) {
			Map<String, XpoTask> coreAlerts = verifier.getTasks();
			VerifierTasksListener listener = (VerifierTasksListener) verifier.getListeners().get(0);
			List<String> posAlertIds = listener.getClearingTasksId();
			List<String> failAlertIds = listener.getFailTasksId();

			if (coreAlerts != null && coreAlerts.size() > 0) {
				Iterator<Map.Entry<String, XpoTask>> it = coreAlerts.entrySet().iterator();
				while (it.hasNext()) {

					Map.Entry<String, XpoTask> pair = it.next();
					boolean found = false;

					// A task is accepted only when its id is registered on the first listener as a
					// clearing task or a fail task. Tasks that are stored on the verifier but not
					// registered are never returned.
					for (String id : posAlertIds) {
						if (id.equals(pair.getValue().getId())) {
							found = true;
						}
					}

					if (!found) {
						for (String id : failAlertIds) {
							if (id.equals(pair.getValue().getId())) {
								found = true;
							}
						}
					}

					if (found && StringUtils.equals(alertId, pair.getValue().getId())) {
						result = alertsHandler.convertModel(pair.getValue(), true);
					}

				}
			}
		}

		return result;
	}

	/**
	 * An unknown id raises MiddlewareException instead of returning an empty list, and alerts are
	 * converted in detailed form.
	 */
	public List<Alert> getMonitorsAlerts(String monitorId, boolean onlyPositive) throws Exception {
		VerifierManager verifierMngr = VerifierManager.getInstance();
		Verifier verifier = verifierMngr.getVerfierFromId(monitorId);
		if (verifier != null) {
			return getMonitorsAlerts(verifier, onlyPositive, true);
		}
		throw new MiddlewareException("Monitor does not exists (id: " + monitorId + ")");
	}

	/**
	 * Uses the clearing task ids when onlyPositive is true and the fail task ids otherwise, and
	 * converts each stored task whose id is in that list. A null verifier or an empty task map
	 * gives an empty list. While duplicate is set, copies get the postfix, so id "mail_1" becomes
	 * "mail_1-duplicated".
	 */
	public List<Alert> getMonitorsAlerts(Verifier verifier, boolean onlyPositive, boolean detailed) throws Exception {
		List<Alert> alerts = new ArrayList<Alert>();
		if (verifier != null) {
			Map<String, XpoTask> coreAlerts = verifier.getTasks();
			VerifierTasksListener listener = (VerifierTasksListener) verifier.getListeners().get(0);
			List<String> alertIds = onlyPositive ? listener.getClearingTasksId() : listener.getFailTasksId();

			if (coreAlerts != null && coreAlerts.size() > 0) {
				Iterator<Map.Entry<String, XpoTask>> it = coreAlerts.entrySet().iterator();
				while (it.hasNext()) {

					Map.Entry<String, XpoTask> pair = it.next();
					boolean found = false;

					for (String id : alertIds) {
						if (id.equals(pair.getValue().getId())) {
							found = true;
						}
					}
					if (found) {
						Alert alert = alertsHandler.convertModel(pair.getValue(), detailed);
						if (duplicate) {
							alert.setId(alert.getId() + duplicatePostfix);
							alert.setName(alert.getName() + duplicatePostfix);
						}
						alerts.add(alert);
					}
				}
			}
		}
		return alerts;
	}

	/**
	 * Merges the local form actions under ALERTS_FORM_PATH with the alert-sender plugin actions
	 * for the "addVerify" form. ArrayUtils.addAll returns null only when both inputs are null,
	 * which the null check covers. Each action then allows submitting without a type selection.
	 */
	public ActionGroup getAlertsActions() throws Exception {
		ActionGroup result = new ActionGroup();
		Action[] formsActions = ActionHelper.loadLocalFormActionGroup(ALERTS_FORM_PATH, "addVerify");
		Action[] pluginActions = ActionHelper.loadFormPluginsActions(PluginManager.getInstance().getAllSendersMetadatas(), ZalmeRioModuleType.MONITOR_ALERT, "addVerify");
		Action[] actions = ArrayUtils.addAll(formsActions, pluginActions);
		if (actions != null) {
			for (Action action : actions) {
				action.setAllowNoTypeSelection(true);
			}
		}
		result.setActions(actions);
		result.setAdd(true);
		result.setDisplayName("manager.actions.add.group.title");
		return result;
	}

	/**
	 * The task is converted after an id is assigned, so a generated id goes to the task, to the
	 * listener and to the returned alert.
	 */
	public Object addMonitorAlert(String monitorId, Alert alert, boolean positive) {
		String id = alert.getId();
		// A missing or empty id becomes the cleaned name plus "_" and the current milliseconds,
		// for example "cpu_1234".
		if (id == null || id.length() == 0) {
			String name = ZalmerioUtil.replaceSpecialCharectersFromId(alert.getName());
			id = name + "_" + System.currentTimeMillis();
			alert.setId(id);
		}
		XpoTask task = alertsHandler.convertToCoreModel(alert, true);
		Verifier verifier = VerifierManager.getInstance().getVerfierFromId(monitorId);
		verifier.addTask(task);
		VerifierTasksListener listener = (VerifierTasksListener) verifier.getListeners().get(0);
		if (listener == null) {
			listener = new VerifierTasksListener();
			verifier.addListener(listener);
		}
		if (positive) {
			listener.addTaskOnClearing(id);
		} else {
			listener.addTaskOnFail(id);
		}
		return alert;
	}

	/**
	 * Supports only search verifiers and multi-verifier groups: any other type throws, and null
	 * returns null. Type-specific fields are set first. Then come the common fields, scheduler,
	 * app tags, alert timing, writer, app link and permissions, all on the same model.
	 */
	public MonitorDetailed convertCoreVerifier(Verifier verifier) throws Exception {
		MonitorDetailed result = null;
		SchedulerHelper schedHelper = new SchedulerHelper();

		if (verifier == null) {
			return null;
		}

		SchedulerComponent parentScheduler = null;

		if (verifier instanceof SearchVerifier) {
			// A search monitor inside a group shows its group's scheduler, marked useParents, so
			// that saving it back does not give the member its own scheduled operation.
			parentScheduler = searchParentScheduler(verifier.getId());
			SearchMonitorDetailed searchMonitorDetailed = new SearchMonitorDetailed();
			// A monitor that runs from the last location carries no time frame. Otherwise the
			// stored run time frame is parsed back into a value and a unit.
			boolean isRunFromLast = ((LogBasedVerifier) verifier).isRunFromLastLocation();
			if (isRunFromLast) {
				searchMonitorDetailed.setRunFromLastLocation(isRunFromLast);
			} else {
				updateTimeFrame(searchMonitorDetailed, verifier);
			}
			searchMonitorDetailed.setType("searchMonitor");
			SearchVerifier searchVerifier = (SearchVerifier) verifier;
			searchMonitorDetailed.setFailureMeansIndicator(getAmountValueIndicatorFromInt(searchVerifier.getRuleType()));
			// A negative stored amount appears as no value.
			searchMonitorDetailed.setFailureMeansVal(searchVerifier.getRecordsAmount() < 0 ? null : searchVerifier.getRecordsAmount());
			searchMonitorDetailed.setSearchQuery(searchVerifier.getSearchQuery());
			// Policy 2 means alerts are not triggered per monitor. updateSearchMonitor writes 2
			// for that case and 3 or the existing value otherwise.
			searchMonitorDetailed.setTriggerAlertsPerMonitor(!(searchVerifier.getFailTaskExecPolicy() == 2));
			searchMonitorDetailed.setShowLink(searchVerifier.isShowLink());

			// A fixed delay string is shown as is. A numeric delay is stored in milliseconds and
			// shown in seconds: 5000 becomes "5", which updateSearchMonitor multiplies back to
			// 5000. A delay of 0 or less shows nothing.
			String predefinedFixTimeDelay = searchVerifier.getPredefinedFixTimeDelay();
			if (StringUtil.isNotEmpty(predefinedFixTimeDelay)) {
				searchMonitorDetailed.setTimeDelay(predefinedFixTimeDelay);
			} else {
				long timeDelay = searchVerifier.getPredefinedTimeDelay();
				if (timeDelay > 0) {
					searchMonitorDetailed.setTimeDelay(String.valueOf(timeDelay / 1000));
				}
			}

			result = searchMonitorDetailed;
		} else if (verifier instanceof MultiVerifier) {
			MonitorGroupDetailed monitorGroupDetailed = new MonitorGroupDetailed();
			monitorGroupDetailed.setType("monitorGroup");
			MultiVerifier multiVerifier = (MultiVerifier) verifier;
			// Rule type 1 is ALL_MONITORS and any other value is AT_LEAST_ONE, matching the 1 or 0
			// that updateMonitorGroup writes.
			monitorGroupDetailed.setFailureMeaning(multiVerifier.getRuleType() == 1 ? MonitorGroupFailureMeaning.ALL_MONITORS : MonitorGroupFailureMeaning.AT_LEAST_ONE);
			monitorGroupDetailed.setMonitorIds(multiVerifier.getVerifiersIds());

			ZalmerioDataSources zalmerioDataSources = multiVerifier.getDataSources();
			if (zalmerioDataSources != null) {
				String dataSources = DataSourceHandler.convertCoreModel(zalmerioDataSources);
				monitorGroupDetailed.setDataSources(dataSources);
			}

			// convert variables
			GroupVerifierVariables groupVerifierVariables = multiVerifier.getVariables();
			// Variables are set only when at least one converts, so groups without variables keep
			// the model's default.
			if (groupVerifierVariables != null && CollectionUtils.isNotEmpty(groupVerifierVariables.getVariables())) {
				List<GroupMonitorVariable> variables = convertVariablesCoreModel(groupVerifierVariables);
				if (CollectionUtils.isNotEmpty(variables)) {
					monitorGroupDetailed.setVariables(variables);
				}
			}

			result = monitorGroupDetailed;
		} else {
			throw new Exception("Monitor type not supported (id: " + verifier.getId() + ")");
		}

		result.setId(verifier.getId());
		result.setName(verifier.getName());
		result.setDescription(verifier.getDescription());
		result.setRisk(verifier.getRisk());
		result.setIncludeInAnalytics(verifier.isIncludeInAnalytics());

		// An inherited group scheduler takes precedence over the verifier's own scheduled
		// operation.
		if (parentScheduler != null) {
			parentScheduler.setUseParents(true);
			result.setScheduler(parentScheduler);
		} else if (verifier.getSchedOp() != null) {
			SchedulerComponent schedComp = schedHelper.getSchedulerComponent(verifier.getSchedOp(), verifier.getId(), null);
			result.setScheduler(schedComp);
		}

		// App tags are metadata linked to the "Verifier" object type and this id, and only their
		// ids are copied.
		HashSet<MetaData> apptagIdsSet = SiteManagment.getInstance().getMetaDataMgr().getMetaDatasByXplgObject("Verifier", verifier.getId());

		if (apptagIdsSet != null && apptagIdsSet.size() > 0) {
			List<String> apptagIds = new ArrayList<String>();
			for (MetaData md : apptagIdsSet) {
				apptagIds.add(md.getId());
			}
			result.setApptagIds(apptagIds);
		}

		Vector<VerifierTasksListener> listeners = verifier.getListeners();
		if (listeners != null && listeners.size() > 0) {
			VerifierTasksListener listener = listeners.get(0);
			if (listener != null) {
				// An aggregation count or positive interval of 0 or less shows as no value. Their
				// units are stored as ordinals and mapped back by getMonitorTimeUnitFromInt.
				result.setDontSendAlertsForVal(listener.getFailCountForAggregationTasks() <= 0 ? null : listener.getFailCountForAggregationTasks());
				result.setDontSendAlertsForIndicator(getMonitorTimeUnitFromInt(listener.getFailIntervalTimeUnit()));
				result.setExecutePositiveAfter(getMonitorTimeUnitFromInt(listener.getIntervalTimeUnit()));
				result.setExecutePositiveAfterVal(listener.getPositiveAlertInterval() <= 0 ? null : listener.getPositiveAlertInterval());
			}
		}

		MonitorWriterConfiguration writer = verifier.getWriterConfiguration();
		result.setWriter(convertMonitorWriter(writer));

		result.setMonitorAppLink(new MonitorAppLink(verifier.getAppLinkName(), verifier.getAppLinkContext()));

		PermissionsHelper.convertCorePermissions(result.getPermissions(), verifier);

		return result;
	}

	/**
	 * Null in gives null out. Column lists are stored as comma-joined strings and split at every
	 * comma here, so "host,port" becomes ["host", "port"].
	 */
	protected MonitorWriter convertMonitorWriter(MonitorWriterConfiguration writer) {
		if (writer != null) {
			MonitorWriter result = new MonitorWriter();

			result.setMonitorEnabled(writer.isMonitorEnabled());
			result.setAlertsEnabled(writer.isAlertsEnabled());
			result.setDataPath(writer.getDataPath());
			result.setAlertRisk(writer.getAlertRisk());
			result.setLogTypes(writer.getLogTypes());
			result.setCollectionPolicyId(writer.getCollectionPolicyId());

			if (writer.getAlertMessage() != null) {
				result.setAlertMessage(writer.getAlertMessage());
			}

			String str = writer.getAlertsColumnsAsStr();
			if (str != null) {
				result.setAlertColumns(Arrays.asList(str.split(",")));
			}

			str = writer.geEntitiesColumnsAsStr();
			if (str != null) {
				result.setEntitiesColumns(Arrays.asList(str.split(",")));
			}

			return result;
		}

		return null;
	}

	/**
	 * The alerts-enabled flag is copied from isAlertsEnabled. Column
	 * lists are joined with commas, which the reverse conversion splits again.
	 */
	protected MonitorWriterConfiguration convertMonitorWriter(MonitorWriter writer) {
		if (writer != null) {
			MonitorWriterConfiguration result = new MonitorWriterConfiguration();
			result.setMonitorEnabled(writer.isMonitorEnabled());
			result.setAlertsEnabled(writer.isAlertsEnabled());
			result.setDataPath(writer.getDataPath());
			result.setAlertRisk(writer.getAlertRisk());
			result.setLogTypes(writer.getLogTypes());
			result.setCollectionPolicyId(writer.getCollectionPolicyId());

			if (writer.getAlertMessage() != null) {
				result.setAlertMessage(writer.getAlertMessage());
			}

			List<String> alertColumns = writer.getAlertColumns();
			// StringUtils.join returns null for a null list, so missing columns stay null in the
			// configuration rather than becoming an empty string.
			result.setAlertColumnsAsStr(StringUtils.join(alertColumns, ","));

			List<String> entitiesColumns = writer.getEntitiesColumns();
			result.setEntetiesColumnsAsStr(StringUtils.join(entitiesColumns, ","));

			return result;
		}

		return null;
	}

	/**
	 * Treats the parent returned by VerifierManager as a group and converts its scheduled
	 * operation together with that operation's state. A parent without a scheduled operation gives
	 * null, and a conversion error is logged and also gives null.
	 */
	public SchedulerComponent searchParentScheduler(String id) {
		SchedulerComponent result = null;
		MultiVerifier parentVerifier = (MultiVerifier) VerifierManager.getInstance().getParentVerifier(id);
		XpoScheduledOperation xpoScheduledOperation = parentVerifier.getSchedOp();
		if (xpoScheduledOperation != null) {
			try {
				result = new SchedulerHelper().getSchedulerComponent(xpoScheduledOperation, parentVerifier.getId(), SchedulerHelper.getState(xpoScheduledOperation.getState()));
			} catch (Exception e) {
				log.error("could not convert monitor group scheduler (id: " + id + ")", e);
			}
		}
		return result;
	}

	/**
	 * A saved-search monitor's email alert is added as a failure alert only when it has at least
	 * one recipient.
	 */
	public Object saveMonitor(UserContext userContext, MonitorDetailed monitorDetailed) throws Exception {
		MonitorModel monitorModel = new MonitorModel();
		monitorModel.setMonitorDetailed(monitorDetailed);

		if (monitorDetailed instanceof SaveSearchMonitorDetailed) {
			EmailAlert email = ((SaveSearchMonitorDetailed) monitorDetailed).getEmail();
			if (email != null && email.getTo() != null && email.getTo().size() > 0) {
				monitorModel.addFailureAlert(email);
			}
		}

		return saveMonitor(userContext, monitorModel);
	}

	/**
	 * Search monitors get a SearchVerifierBuilder and groups get a MultiVerifierBuilder; any other
	 * model leaves the builder null.
	 */
	public Object saveMonitor(UserContext userContext, MonitorModel monitorModel) throws Exception {
		VerifierBuilder builder = null;
		MonitorDetailed monitor = monitorModel.getMonitorDetailed();
		if (monitor instanceof SearchMonitorDetailed) {
			builder = new SearchVerifierBuilder();
		} else if (monitor instanceof MonitorGroupDetailed) {
			builder = new MultiVerifierBuilder();
		}
		return saveMonitor(userContext, monitorModel, builder);
	}

	/**
	 * Fills the builder from the model, then builds and validates the verifier and links it to a
	 * requested parent group. It stores the verifier, and for groups rebuilds and stores it again
	 * once the members are settled. The result is a fresh conversion of the saved verifier.
	 */
	private MonitorDetailed saveMonitor(UserContext userContext, MonitorModel monitorModel, VerifierBuilder builder) throws Exception {
		Verifier result = null;
		VerifierJobBuilder jobBuilder = new VerifierJobBuilder();
		SchedulerHelper schedHelper = new SchedulerHelper();
		MonitorDetailed monitor = monitorModel.getMonitorDetailed();

		String id = monitor.getId();
		String name = monitor.getName();

		if (name == null) {
			throw new MiddlewareException("monitor name was not defined");
		}

		// A new monitor's id is its cleaned name plus "_" and the current milliseconds, for
		// example "disk_1234". An existing id requires edit rights when a context is given.
		if (id == null || id.length() == 0) {
			id = ZalmerioUtil.replaceSpecialCharectersFromId(name);
			id = id + "_" + System.currentTimeMillis();
		} else {
			if (userContext != null && !userContext.isVerifierEditable(id)) {
				throw new MiddlewareForbiddenArgumantException("Monitor edit is forbidden (" + id + ")");
			}
		}

		builder.setId(id);
		builder.setName(monitor.getName());
		builder.setDescription(monitor.getDescription());

		if (monitor.getScheduler() != null) {
			SchedulerComponent schedulerComponent = monitor.getScheduler();
			// No scheduled operation is built for interval NEVER or for a scheduler inherited from
			// a parent group.
			if (!schedulerComponent.getInterval().equals(SchedulerInterval.NEVER) && !schedulerComponent.isUseParents()) {
				XpoScheduledOperation op = schedHelper.getCoreScheduler(schedulerComponent, jobBuilder, "monitorId_", SchedulerState.ACTIVE, null);
				builder.setSchedOp(op);
			}
		}
		if (monitor.getDontSendAlertsForIndicator() != null) {
			builder.setFailCountForAggregationTasks(monitor.getDontSendAlertsForValInt());
			// Units are stored by enum ordinal and read back in convertCoreVerifier through
			// getMonitorTimeUnitFromInt.
			builder.setFailIntervalTimeUnit(monitor.getDontSendAlertsForIndicator().ordinal());
		}

		// The cap on fail task executions comes from configuration, 100 by default.
		builder.setMaxFailTasksExecutions(Configuration.getInstance().getPropertiesManager().getPropertyAsInt("monitor.max.fail.tasks.executions", 100));

		if (monitor.getExecutePositiveAfter() != null) {
			builder.setPositiveAlertInterval(monitor.getExecutePositiveAfterValInt());
			builder.setIntervalTimeUnit(monitor.getExecutePositiveAfter().ordinal());
		}

		builder.setWriterConfiguration(convertMonitorWriter(monitor.getWriter()));

		builder.setRisk(monitor.getRisk());

		builder.setIncludeInAnalytics(monitor.isIncludeInAnalytics());

		if (monitor instanceof SearchMonitorDetailed) {
			updateSearchMonitor(userContext, (SearchMonitorDetailed) monitor, (SearchVerifierBuilder) builder);
		}

		MonitorAppLink monitorAppLink = monitor.getMonitorAppLink();
		if (monitorAppLink != null) {
			builder.setAppLinkName(monitorAppLink.getAppLinkName());
			builder.setAppLinkContext(monitorAppLink.getAppLinkContext());
		}

		// updateBuilder must follow all the setters, since getVerifier returns what it produced.
		builder.updateBuilder();
		result = builder.getVerifier();
		result.setType(getVerifierType(monitor));

		VerifierManager verMgr = SiteManagment.getInstance().getVerifierManager();

		// Permissions are copied only while the security manager is enabled.
		if (ZalmerioSecurityManager.getInstance().isEnabled()) {
			PermissionsHelper.updateCorePermissions(monitor.getPermissions(), result);
		}

		updateTasksInMonitor(monitor, result, monitorModel);

		// Errors appended by updateSearchMonitor stop the save here, before the parent link is
		// made and before anything is stored.
		if (hasErrors()) {
			throw new MiddlewareException(getErrorResults());
		}

		String parentId = monitorModel.getParentId();
		// The new id is appended to the end of the parent group's member list and the parent is
		// stored. A parent that is not a group is only logged.
		if (parentId != null && !parentId.isEmpty()) {
			Verifier parentVerifier = verMgr.getVerfierFromId(parentId);
			if (parentVerifier instanceof MultiVerifier) {
				MultiVerifier multiVerifier = (MultiVerifier) parentVerifier;
				String[] childs = multiVerifier.getVerifiersIds();
				List<String> childsList = new ArrayList<String>(Arrays.asList(childs));
				childsList.add(result.getId());
				multiVerifier.setVerifiersIds(childsList.toArray(new String[childsList.size()]));
				verMgr.addVerifier(multiVerifier, null, userContext, false, false, true);
			} else {
				log.error("could not attach new monitor (Id: " + result.getId() + ") to (parentId: " + parentId + ") because its not a monitor group");
			}
		}

		// Compares against the stored copy, so it must run before addVerifier below overwrites
		// that copy.
		boolean verifierChanged = isVerifierChanged(result);

		// The id returned by the manager is written back to the model, and the group pass below
		// reads it through monitor.getId().
		String verId = verMgr.addVerifier(result, null, userContext);
		monitor.setId(verId);
		builder.setVerifier(result);

		// Groups need a second pass. Members are copied or moved, given the group scheduler and
		// removed from old parents. The verifier is then rebuilt with tasks and permissions and
		// stored again.
		if (monitor instanceof MonitorGroupDetailed) {
			updateMonitorGroup((MonitorGroupDetailed) monitor, (MultiVerifierBuilder) builder, userContext);

			builder.updateBuilder();
			result = builder.getVerifier();
			result.setType(getVerifierType(monitor));

			if (ZalmerioSecurityManager.getInstance().isEnabled()) {
				PermissionsHelper.updateCorePermissions(monitor.getPermissions(), result);
			}

			updateTasksInMonitor(monitor, result, monitorModel);

			verMgr.addVerifier(builder.getVerifier(), null, userContext);
		}

		// A changed query or member list deletes the stored success marker and the temp directory,
		// so earlier state is not reused. Otherwise groups save their temp configuration.
		if (verifierChanged) {
			File successFile = new File(VerifierManager.VERIFIERS_TEMP_DIR + result.getId(), "isStateOk.tmp");
			if (successFile.exists()) {
				FileUtil.deleteFile(successFile);
			}
			SiteManagment.getInstance().getVerifierManager().removeVerifierTempDir(result.getId());
		} else {
			updateVerifierTempConfiguration(result, userContext);
		}

		List<String> apptagsIds = monitor.getApptagIds();

		// App tags are replaced, not merged: all links for the id are removed, then each listed
		// tag is added. This uses the id computed at the start, not the one returned by
		// addVerifier.
		SiteManagment.getInstance().getMetaDataMgr().removeXplgObjectMetaData("Verifier", id, userContext, true);
		if (apptagsIds != null && apptagsIds.size() > 0) {
			for (String apptagId : apptagsIds) {
				SiteManagment.getInstance().getMetaDataMgr().addXplgObjMetaData("Verifier", id, apptagId, true, true);
			}
		}

		return convertCoreVerifier(result);
	}

	/**
	 * Rebuilds the verifier's task map from the model alone, so alerts left out of the model are
	 * dropped from the verifier. Fail alerts are registered on the listener as fail tasks and
	 * positive ones as clearing tasks. An id present in both lists keeps the positive task in the
	 * map, since it is put last.
	 */
	private void updateTasksInMonitor(MonitorDetailed monitor, Verifier result, MonitorModel monitorModel) {
		Map<String, XpoTask> tasks = new HashMap<String, XpoTask>();
		VerifierTasksListener listener = (VerifierTasksListener) result.getListeners().get(0);
		if (listener == null) {
			listener = new VerifierTasksListener();
		}
		if (monitorModel.getFailureAlerts() != null) {
			Map<String, XpoTask> failTasks = getXpoTasks(monitorModel.getFailureAlerts());
			tasks.putAll(failTasks);
			for (String alrtId : failTasks.keySet()) {
				listener.addTaskOnFail(alrtId);
			}
		}

		if (monitorModel.getPositiveAlerts() != null) {
			Map<String, XpoTask> posTasks = getXpoTasks(monitorModel.getPositiveAlerts());
			tasks.putAll(posTasks);
			for (String alrtId : posTasks.keySet()) {
				listener.addTaskOnClearing(alrtId);
			}
		}

		result.setTasks(tasks);
	}

	/**
	 * Returns null only for a null list. Entries that are not Alert are skipped, and in enhanced
	 * security mode so are alerts whose type is in DISABLED_TASK_TYPES. Alerts without an id get
	 * the cleaned name, or an empty string, plus "_" and the milliseconds. Tasks are keyed by id,
	 * so a later alert with the same id replaces an earlier one.
	 */
	private Map<String, XpoTask> getXpoTasks(List<Object> alerts) {
		Map<String, XpoTask> tasks = null;

		if (alerts != null) {
			tasks = new HashMap<String, XpoTask>();
			for (Object alertObj : alerts) {
				if (alertObj instanceof Alert) {
					Alert alert = (Alert) alertObj;
					if (!ZalmerioSecurityManager.getInstance().isEnhancedSecurityMode() || !DISABLED_TASK_TYPES.contains(alert.getType())) {
						if (alert.getId() == null || alert.getId().isEmpty()) {
							String id = ZalmerioUtil.replaceSpecialCharectersFromId((alert.getName() == null ? "" : alert.getName()));
							id = id + "_" + System.currentTimeMillis();
							alert.setId(id);
						}
						XpoTask task = alertsHandler.convertToCoreModel(alert, true);
						tasks.put(task.getId(), task);
					}
				}
			}
		}

		return tasks;
	}

	/**
	 * Members never include the group itself. With duplicate set, each member is copied and the
	 * copies' ids replace the list. The members then receive the group scheduler and are removed
	 * from their previous groups, and the rule type, data sources and variables are set on the
	 * builder.
	 */
	private void updateMonitorGroup(MonitorGroupDetailed monitor, MultiVerifierBuilder builder, UserContext userContext) throws Exception {
		String[] verifiersIds = monitor.getMonitorIds();
		verifiersIds = removeIfSelfContained(monitor.getId(), verifiersIds);
		if (verifiersIds != null && verifiersIds.length == 0 && !duplicate) {
			updateMonitorsParents(monitor.getId(), verifiersIds);
		} else if (duplicate && verifiersIds != null && verifiersIds.length > 0) {
			verifiersIds = duplicateMonitorsChild(verifiersIds, monitor.getId(), userContext);
		}

		updateChildsScheduler(monitor, verifiersIds);

		builder.setVerifiersIds(verifiersIds);

		updateOldParents(monitor.getId(), verifiersIds);

		if (monitor.getFailureMeaning() == MonitorGroupFailureMeaning.ALL_MONITORS) {
			builder.setRuleType(1);
		} else {
			builder.setRuleType(0);
		}

		ZalmerioDataSources zalmerioDataSources = DataSourceHandler.convertToCoreModel(monitor.getDataSources());
		if (zalmerioDataSources != null) {
			builder.setDataSources(zalmerioDataSources);
		}

		// convert variables
		GroupVerifierVariables groupVerifierVariables = convertVariablesToCoreModel(monitor.getVariables());
		if (groupVerifierVariables != null && CollectionUtils.isNotEmpty(groupVerifierVariables.getVariables())) {
			builder.setVariables(groupVerifierVariables);
		}
	}

	/**
	 * Every child of the group is given the group's own scheduled operation and stored again.
	 * Nothing happens when the group has no scheduler or its interval is NEVER.
	 */
	private void updateChildsScheduler(MonitorGroupDetailed monitorGroup, String[] verifiersIds) throws Exception {
		SchedulerComponent schedComp = monitorGroup.getScheduler();
		if (schedComp != null && !schedComp.getInterval().equals(SchedulerInterval.NEVER)) {
			XpoScheduledOperation schedOp = new SchedulerHelper().getCoreScheduler(schedComp, new VerifierJobBuilder(), "monitorId_");
			if (verifiersIds != null) {
				for (String verifierId : verifiersIds) {
					Verifier verifier = VerifierManager.getInstance().getVerfierFromId(verifierId);
					verifier.setSchedOp(schedOp);
					VerifierManager.getInstance().addVerifier(verifier);
				}
			}
		}
	}

	/**
	 * Returns null for null input. Id "g" with ["a", "g", "b"] gives ["a", "b"], so a group never
	 * lists itself as a direct member.
	 */
	private String[] removeIfSelfContained(String id, String[] verifiersIds) {
		String[] result = null;
		if (verifiersIds != null) {
			List<String> temp = new ArrayList<String>();
			for (String verifierId : verifiersIds) {
				if (!verifierId.equals(id)) {
					temp.add(verifierId);
				}
			}
			result = temp.toArray(new String[temp.size()]);
		}
		return result;
	}

	/**
	 * Each member is converted, its id cleared so saveMonitor makes a new one, and its name
	 * suffixed. Its fail and clearing alerts are copied with suffixed ids, since duplicate is set.
	 * The copy names this group as parent, so saving appends it to the group's stored member list.
	 * Member groups take the same path and duplicate their own members.
	 */
	private String[] duplicateMonitorsChild(String[] verifiersIds, String parentId, UserContext userContext) throws Exception {
		String[] result = null;
		if (verifiersIds != null) {
			List<String> duplicatedIds = new ArrayList<String>();
			for (String verifierId : verifiersIds) {
				MonitorModel model = new MonitorModel();
				Verifier verifier = VerifierManager.getInstance().getVerfierFromId(verifierId);
				MonitorDetailed monitor = convertCoreVerifier(verifier);
				monitor.setId(null);
				String name = monitor.getName();
				name = name + duplicatePostfix;
				monitor.setName(name);
				model.setMonitorDetailed(monitor);

				List<Alert> failAlerts = getMonitorsAlerts(verifier, false, true);
				model.setFailureAlerts(convertList(failAlerts));

				List<Alert> posAlert = getMonitorsAlerts(verifier, true, true);
				model.setPositiveAlerts(convertList(posAlert));

				model.setParentId(parentId);
				MonitorDetailed duplicatedMonitor = (MonitorDetailed) saveMonitor(userContext, model);
				duplicatedIds.add(duplicatedMonitor.getId());
			}
			result = duplicatedIds.toArray(new String[duplicatedIds.size()]);
		}
		return result;
	}

	/**
	 * Widens the element type for MonitorModel; null gives an empty list.
	 */
	private List<Object> convertList(List<Alert> alerts) {
		List<Object> result = new ArrayList<Object>();
		if (alerts != null) {
			for (Alert alert : alerts) {
				result.add(alert);
			}
		}
		return result;
	}

	/**
	 * For each member whose parent is a group other than the root, the member id is removed from
	 * that parent. The parent found last is stored once after the loop, and null input does
	 * nothing.
	 */
	private void updateOldParents(String id, String[] verifiersIds) throws Exception {
		if (verifiersIds != null) {
			Verifier foundParent = null;
			for (String verifierId : verifiersIds) {
				Verifier parent = VerifierManager.getInstance().getParentVerifier(verifierId);
				if (parent != null && !parent.getId().equals("rootVerifier")) {
					if (parent instanceof MultiVerifier) {
						MultiVerifier multiVerifier = ((MultiVerifier) parent);
						multiVerifier.removeId(verifierId);
						foundParent = multiVerifier;
					}
				}
			}
			if (foundParent != null) {
				VerifierManager.getInstance().addVerifier(foundParent);
			}
		}
	}

	/**
	 * Every group except multiVerifierId has all the given ids removed and is stored again, so a
	 * member moved into multiVerifierId leaves any other group. A null verifier list is only
	 * logged.
	 */
	private void updateMonitorsParents(String multiVerifierId, String[] verifiersIds) throws Exception {
		if (verifiersIds != null) {
			HashSet<String> ignored = new HashSet<String>();
			ignored.add(multiVerifierId);
			Verifier[] verifiers = VerifierManager.getInstance().getAllVerifiers(ignored);
			if (verifiers != null) {
				for (Verifier verifier : verifiers) {
					if (verifier instanceof MultiVerifier) {
						MultiVerifier multiVerifier = (MultiVerifier) verifier;
						for (String verId : verifiersIds) {
							multiVerifier.removeId(verId);
						}
						VerifierManager.getInstance().addVerifier(verifier);
					}
				}
			} else {
				log.error("could not get veririfers list (update children group)");
			}
		}
	}

	/**
	 * Only groups save temp configuration. Other types do nothing, and a failure logs a line
	 * without the exception.
	 */
	private void updateVerifierTempConfiguration(Verifier result, UserContext userContext) {
		if (result == null)
			return;
		try {
			if (result instanceof MultiVerifier) {
				((MultiVerifier) result).saveVerifierTempConfiguration(userContext);
			}
		} catch (Exception e) {
			log.error("Failed to update temp configuration of verifier " + result.getId());
		}
	}

	/**
	 * Problems are reported through appendError rather than thrown, and saveMonitor checks them
	 * before storing. A query naming a saved search is validated with that search's term, but the
	 * original query is what gets stored. "^;^" separates the error parts that formatErrorQuery
	 * splits.
	 */
	private void updateSearchMonitor(UserContext userContext, SearchMonitorDetailed monitor, SearchVerifierBuilder builder) {
		String searchQuery = monitor.getSearchQuery();

		if (searchQuery == null || searchQuery.length() == 0) {
			appendError("No search query was supplied");
		} else {

			SavedSearch savedSearch = SearchViewHelper.getSavedSearchBySearchTerm(searchQuery, userContext);
			String searchQueryTmp = searchQuery;
			if (savedSearch != null) {
				searchQueryTmp = savedSearch.getSearchTerm();
			}

			SearchQueryParseResponse response = SearchUtil.getSearchQueryParseResponse(userContext, searchQueryTmp, "^;^");
			if (response != null) {
				builder.setSearchQueryParseResponse(response);
				String errorTitle = response.getErrorTitle();
				String errorMessage = response.getErrorMessage();
				String errorQuery = response.getErrorQuery();
				if (errorTitle != null && errorTitle.length() > 0) {
					StringBuffer validationMessage = new StringBuffer();
					validationMessage.append(" ");
					validationMessage.append(errorMessage);
					validationMessage.append(": ");
					if (errorQuery != null && errorQuery.length() > 0) {
						String errorMsgs = formatErrorQuery(errorQuery);
						validationMessage.append(errorMsgs);
					}
					appendError(validationMessage.toString());
				}
			}

			// Turning per-monitor alerts on changes policy 2 to 3 and keeps any other current
			// value; turning them off forces 2.
			if (monitor.isTriggerAlertsPerMonitor()) {
				if (builder.getFailTaskExecPolicy() == 2) {
					builder.setFailTaskExecPolicy(3);
				}
			} else {
				builder.setFailTaskExecPolicy(2);
			}

			if (monitor.getFailureMeansIndicator() != null) {
				// The rule type is the indicator's ordinal, which getAmountValueIndicatorFromInt
				// maps back.
				builder.setRuleType(monitor.getFailureMeansIndicator().ordinal());
				builder.setRecordsAmount(monitor.getFailureMeansValInt());
			}

			if (monitor.isRunFromLastLocation()) {
				builder.setRunFromLastLocation(monitor.isRunFromLastLocation());
			} else {
				builder.setRunFromLastLocation(false);
				builder.setRunTimeFrame(buildTimeFrameString(monitor));
			}

			builder.setSearchQuery(searchQuery);
			builder.setShowLink(monitor.isShowLink());

			String timeDelay = monitor.getTimeDelay();

			if (StringUtil.isNotEmpty(timeDelay)) {
				// A value with ":" is kept as a fixed delay. A plain number is seconds stored as
				// milliseconds, so "30" becomes "30000", and a non-numeric value without ":"
				// throws NumberFormatException. An empty value clears the delay.
				if (timeDelay.contains(":")) {
					builder.setTimeDelay(timeDelay);
				} else {
					builder.setTimeDelay(String.valueOf(Long.parseLong(timeDelay) * 1000));
				}
			} else {
				builder.setTimeDelay("");
			}
		}
	}

	/**
	 * Splits on the literal "^;^" and starts with the first part and a space, so "Bad token^;^x"
	 * gives "Bad token x".
	 */
	private String formatErrorQuery(String errorQuery) {
		String[] msgs = errorQuery.split("\\^;\\^");
		StringBuilder result = new StringBuilder();
		result.append(msgs[0] + " ");
		for (int i = 1; i < msgs.length; i++) {
			result.append(i == 1 ? msgs[1] : (i == 2 ? " " : " | " + msgs[i]));
		}
		return result.toString();
	}

	/**
	 * Encodes the frame as "last#last" plus the value plus the lower-case unit name, so 3 with a
	 * unit named HOURS gives "last#last3hours". updateTimeFrame strips everything up to "#" when
	 * reading it back.
	 */
	private String buildTimeFrameString(SearchMonitorDetailed monitor) {
		String result = "last#last";
		result += monitor.getTimeFrameIntervalValInt() + monitor.getTimeFrameIntervalUnit().toString().toLowerCase();
		return result;
	}

	/**
	 * Removes each selected id through the manager, passing removeChildren on. The method always
	 * returns true, and a failing removal propagates and leaves the later ids in place.
	 */
	public boolean removeMonitor(ModelMultiSelection monitorMultiSelection, UserContext userContext, boolean removeChildren) throws Exception {
		VerifierManager mngr = VerifierManager.getInstance();

		String[] monitorIdsToRemove = monitorMultiSelection.getIds();

		if (monitorIdsToRemove != null) {
			for (String monitorIdToRemove : monitorIdsToRemove) {
				mngr.removeVerifier(monitorIdToRemove, userContext, removeChildren);
			}
		}
		return true;
	}

	/**
	 * Detailed nodes carry app tag names and the schedule text, which is present only for an
	 * active scheduled operation. They also carry the last update time, shifted from the system
	 * time zone to the user's when a zone is given, and the mapped status. Plain nodes carry only
	 * id, name, description and type, and the scheduler state is set in both modes.
	 */
	private TreeNodeDataModel convertModel(Verifier verifier, String timeZoneId) {
		Monitor monitor = null;
		VerifierManager vrifigerMngr = VerifierManager.getInstance();

		AppTagsHandler apptagHandler = new AppTagsHandler();
		String[] apptags = apptagHandler.getApptagsNamesByMonitor(verifier.getId());

		VerifierResult result = vrifigerMngr.getVerifierResult(verifier.getId());
		long updateTime = -1;

		XpoScheduledOperation xpoSchedOp = verifier.getSchedOp();
		String schedStr = null;
		SchedulerState schedulerState = null;
		if (xpoSchedOp != null) {
			if (xpoSchedOp.isActive()) {
				schedStr = ZalmerioUtil.convertSchedulerCronToDisplayFormat(verifier.getSchedOp());
			}
			schedulerState = xpoSchedOp.isActive() ? SchedulerState.ACTIVE : SchedulerState.INACTIVE;
		}

		if (!isDetailed) {
			monitor = new Monitor(verifier.getId(), verifier.getName(), verifier.getDescription(), verifier.getType());
		} else {

			if (result != null) {
				updateTime = result.getUpdateTime();
				if (StringUtil.isNotEmpty(timeZoneId)) {
					if (updateTime > 0) {
						updateTime = DateUtil.adjustTimestampToTimezone(ZalmerioSystemInfo.getSystemTimeZone(), DateUtil.getTimeZone(timeZoneId), updateTime);
					}
				}
			}

			if (verifier instanceof LogVerifier) {
				monitor = new Monitor(verifier.getId(), verifier.getName(), verifier.getDescription(), apptags, schedStr, verifier.getType(), null, updateTime != -1 ? new Date(updateTime) : null, convertCoreStatus(result == null ? -1 : result.getStatus()));
			} else if (verifier instanceof SearchVerifier) {
				SearchVerifier searchVerifier = (SearchVerifier) verifier;
				monitor = new Monitor(verifier.getId(), verifier.getName(), verifier.getDescription(), apptags, schedStr, verifier.getType(), searchVerifier.getSearchQuery(), updateTime != -1 ? new Date(updateTime) : null, convertCoreStatus(result == null ? -1 : result.getStatus()));
				// A search verifier that reports a verification error shows ERROR whatever its
				// last result.
				String error = searchVerifier.verifyError();
				if (error != null && error.length() > 0) {
					monitor.setStatus(MonitorStatus.ERROR);
				}
			} else if (verifier instanceof MultiVerifier) {
				MultiVerifier multiVerifier = (MultiVerifier) verifier;
				monitor = new Monitor(verifier.getId(), verifier.getName(), verifier.getDescription(), apptags, schedStr, verifier.getType(), updateTime != -1 ? new Date(updateTime) : null, convertCoreStatus(result == null ? -1 : result.getStatus()));
				monitor.setSubMonitors(multiVerifier.getVerifiersIds());

				ZalmerioDataSources zalmerioDataSources = multiVerifier.getDataSources();
				if (zalmerioDataSources != null) {
					// Groups show their data sources key as details.
					String dataSourcesDisplay = zalmerioDataSources.getKey();
					monitor.setDetails(dataSourcesDisplay);
				}
			}

		}

		monitor.setSchedulerState(schedulerState);
		TreeNodeDataModel node = new TreeNodeDataModel();
		node.setData(monitor);
		return node;
	}

	/**
	 * Result codes 0 to 4 map to SUCCESS, FAILURE, NA, ERROR and INITIALIZED. Anything else,
	 * including the -1 used for no result, is EMPTY.
	 */
	private MonitorStatus convertCoreStatus(int status) {
		switch (status) {
			case 0:
				return MonitorStatus.SUCCESS;
			case 1:
				return MonitorStatus.FAILURE;
			case 2:
				return MonitorStatus.NA;
			case 3:
				return MonitorStatus.ERROR;
			case 4:
				return MonitorStatus.INITIALIZED;
			default:
				return MonitorStatus.EMPTY;
		}
	}

	/**
	 * Compares with the stored verifier of the same id, and unknown or new ids count as unchanged.
	 * Search queries differ only when their text differs ignoring case. Group members are compared
	 * in order, so ["a", "b"] against ["b", "a"] counts as changed.
	 */
	public boolean isVerifierChanged(Verifier verifier) {
		if (verifier == null) {
			return false;
		}

		Verifier verifierConf = VerifierManager.getInstance().getVerfierFromId(verifier.getId());
		if (verifierConf == null) {
			return false;
		}

		if (verifierConf instanceof SearchVerifier) {
			SearchVerifier verifierConfLog = (SearchVerifier) verifierConf;
			SearchVerifier verifierLog = (SearchVerifier) verifier;
			return !verifierConfLog.getSearchQuery().equalsIgnoreCase(verifierLog.getSearchQuery());
		} else if (verifierConf instanceof MultiVerifier) {
			MultiVerifier verifierConfMulti = (MultiVerifier) verifierConf;
			MultiVerifier verifierMulti = (MultiVerifier) verifier;

			String[] sourceMultiVerifierIds = verifierConfMulti.getVerifiersIds();
			String[] verifierMultiVerifierIds = verifierMulti.getVerifiersIds();

			return !Arrays.equals(sourceMultiVerifierIds, verifierMultiVerifierIds);
		}

		return false;
	}

	/**
	 * Inverse of the ordinal written by updateSearchMonitor; any other value gives null.
	 */
	private AmountValueIndicator getAmountValueIndicatorFromInt(int ruleType) {
		AmountValueIndicator result = null;
		if (ruleType == AmountValueIndicator.LESS_THAN.ordinal()) {
			result = AmountValueIndicator.LESS_THAN;
		} else if (ruleType == AmountValueIndicator.MORE_THAN.ordinal()) {
			result = AmountValueIndicator.MORE_THAN;
		}
		return result;
	}

	/**
	 * Inverse of the ordinals written on save; any other value gives NA.
	 */
	private MonitorTimeUnit getMonitorTimeUnitFromInt(int timeUnit) {
		MonitorTimeUnit result = MonitorTimeUnit.NA;
		if (timeUnit == MonitorTimeUnit.SECONDS.ordinal()) {
			result = MonitorTimeUnit.SECONDS;
		} else if (timeUnit == MonitorTimeUnit.MINUTES.ordinal()) {
			result = MonitorTimeUnit.MINUTES;
		} else if (timeUnit == MonitorTimeUnit.HOURS.ordinal()) {
			result = MonitorTimeUnit.HOURS;
		} else if (timeUnit == MonitorTimeUnit.DAYS.ordinal()) {
			result = MonitorTimeUnit.DAYS;
		} else if (timeUnit == MonitorTimeUnit.MONITOR_FAILURES.ordinal()) {
			result = MonitorTimeUnit.MONITOR_FAILURES;
		}
		return result;
	}

	public boolean isDetailed() {
		return isDetailed;
	}

	public void setDetailed(boolean isDetailed) {
		this.isDetailed = isDetailed;
	}

	/**
	 * Executes the selected monitors in order. The first failure stops the loop with a
	 * MiddlewareException, and the monitors before it have already run.
	 */
	public Object executeMonitor(UserContext userContext, ModelMultiSelection monitorMultiSelection) throws MiddlewareException {
		VerifierManager mngr = VerifierManager.getInstance();
		String[] monitorIds = monitorMultiSelection.getIds();
		if (monitorIds != null) {
			for (String monitorId : monitorIds) {
				Verifier verifier = mngr.getVerfierFromId(monitorId);
				try {
					verifier.execute(userContext, true, true);
				} catch (Exception e) {
					throw new MiddlewareException("Monitor (id: " + monitorId + ") could not be execute", e);
				}
			}
		}
		return true;
	}

	/**
	 * The type must match exactly. Each matching alert's name is prefixed with its monitor's name,
	 * for example "disk - mail".
	 */
	public List<Object> getAllAlertsByType(UserContext userContext, String type) throws IOException {
		List<Object> alerts = new ArrayList<Object>();
		VerifierManager mngr = VerifierManager.getInstance();
		Verifier[] verifiers = mngr.getAllVerifiers(userContext, false);

		for (Verifier verifier : verifiers) {

			Map<String, XpoTask> tasks = verifier.getTasks();
			for (Map.Entry<String, XpoTask> task : tasks.entrySet()) {
				Alert alert = alertsHandler.convertModel(task.getValue(), false);
				if (alert.getType().equals(type)) {
					alert.setName(verifier.getName() + " - " + alert.getName());
					alerts.add(alert);
				}
			}
		}

		return alerts;
	}

	/**
	 * method return AlertVar list
	 * 
	 * @param userContext userContext
	 * @return AlertVar list
	 * @throws IOException
	 */
	public List<Object> getAllSNMPVars(UserContext userContext) throws IOException {
		// Gathers the variables of every SNMP task across all visible verifiers, in verifier and
		// task order, without removing repeats.
		List<Object> vars = new ArrayList<Object>();
		VerifierManager mngr = VerifierManager.getInstance();
		Verifier[] verifiers = mngr.getAllVerifiers(userContext, false);
		for (Verifier verifier : verifiers) {
			Map<String, XpoTask> tasks = verifier.getTasks();
			for (Map.Entry<String, XpoTask> taskEntry : tasks.entrySet()) {
				XpoTask task = taskEntry.getValue();
				if (task instanceof SNMPTask) {
					SNMPTask snmpTask = (SNMPTask) task;
					vars.addAll(alertsHandler.convertSNMPVarsObjects(snmpTask.getSnmpTaskVariables()));
				}
			}
		}
		return vars;
	}

	/**
	 * Plugin alerts replace their type with the plugin key as JSON and show the subpart display
	 * name, falling back to the raw type when no metadata is found.
	 */
	public MonitorAlert convertAlertToMonitorAlert(Alert alert) {
		MonitorAlert monitorAlert = new MonitorAlert(alert.getId(), alert.getName(), alert.getDescription(), alert.getDetails(), null, alert.getType(), alert.getAlertKey());

		if (alert instanceof PluginAlert) {
			PluginAlert pluginAlert = (PluginAlert) alert;

			String pluginDisplayType = alert.getType();
			PluginSubpartMetadata pluginSubpartMetadata = PluginManager.getInstance().getSubpartMetadataByKey(pluginAlert.getPluginKey());
			if (pluginSubpartMetadata != null) {
				pluginDisplayType = pluginSubpartMetadata.getDisplayName();
			}
			monitorAlert.setType(pluginAlert.getPluginKey().toJsonString());
			monitorAlert.setAlertDisplayType(pluginDisplayType);
		}
		return monitorAlert;
	}

	/**
	 * Does nothing for an empty frame. The part after "#" is parsed, with index 2 read as the unit
	 * and index 1 as the value, and a value of 0 or less shows as none. Any parse failure becomes
	 * a MiddlewareException.
	 */
	private void updateTimeFrame(SimpleMonitorDetailed monitorDetailed, Verifier verifier) throws MiddlewareException {
		if (verifier instanceof LogBasedVerifier) {
			String timeFrameStr = ((LogBasedVerifier) verifier).getRunTimeFrame();
			if (timeFrameStr != null && timeFrameStr.length() > 0) {

				try {
					timeFrameStr = timeFrameStr.substring(timeFrameStr.indexOf("#") + 1);
					String[] parsedTimeFrame = DateUtil.parseTimeFrameCustomValue(timeFrameStr);
					monitorDetailed.setRunFromLastLocation(false);
					monitorDetailed.setTimeFrameIntervalUnit(MonitorTimeFrameInterval.valueOf(parsedTimeFrame[2].toUpperCase()));
					int timeFrameInterval = Integer.parseInt(parsedTimeFrame[1]);
					monitorDetailed.setTimeFrameIntervalVal(timeFrameInterval <= 0 ? null : timeFrameInterval);
				} catch (Exception e) {
					throw new MiddlewareException("could not build monitor time frame string", e);
				}
			}
		}
	}

	/**
	 * In the default mode, the list starts from the manager's search verifiers without a parent.
	 * When idToIgnore is given, every descendant of that group is added, so its current members
	 * stay selectable. In the other mode, every editable verifier except groups and the root is
	 * listed. Both modes sort by name.
	 */
	public List<Monitor> getAllMonitors(UserContext userContext, String idToIgnore) throws IOException {
		List<Monitor> result = new ArrayList<Monitor>();
		VerifierManager mngr = VerifierManager.getInstance();
		boolean onlyEditable = true;
		@SuppressWarnings("unchecked")
		List<Verifier> allChildsForVerifier = idToIgnore == null ? null : VerifierManager.getInstance().getChildsForVerifier(userContext, idToIgnore, true);
		if (showOnlyMembersWithoutParents) {
			Collection<Verifier> verifiers = mngr.getAllSearchVerifiersWithoutParent(userContext, onlyEditable);
			// The members are added to the collection returned by the manager, so that collection
			// must accept additions.
			if (allChildsForVerifier != null) {
				for (Object childForVerifier : allChildsForVerifier) {
					if (childForVerifier instanceof Verifier) {
						verifiers.add((Verifier) childForVerifier);
					}
				}
			}
			for (Verifier verifier : verifiers) {
				if (verifier == null) {
					continue;
				}
				Monitor monitor = convertToMonitorAlert(verifier);
				result.add(monitor);
			}
		} else {
			Verifier[] verifiers = mngr.getAllVerifiers(userContext, onlyEditable);
			for (Verifier verifier : verifiers) {

				String verifierId = verifier.getId();
				if (verifier instanceof MultiVerifier) {
					continue;
				} else if (isRootVerifier(verifierId)) {
					continue;
				}

				Monitor monitor = convertToMonitorAlert(verifier);

				result.add(monitor);
			}
		}
		if (result.size() > 1) {
			result.sort(MONITOR_NAME_COMP);
		}
		return result;
	}

	/**
	 * Only id, name, description and type are filled.
	 */
	private MonitorAlert convertToMonitorAlert(Verifier verifier) {
		return new MonitorAlert(verifier.getId(), verifier.getName(), verifier.getDescription(), null, null, verifier.getType());
	}

	public boolean isRootVerifier(String verifierId) {
		return "rootVerifier".equals(verifierId);
	}

	/**
	 * Walks upward from the given id, collecting parent ids nearest first, until a verifier has no
	 * parent.
	 */
	@SuppressWarnings("unused")
	private List<String> getMonitorsParents(String idToIgnore) {
		List<String> result = new ArrayList<String>();
		Verifier parent = null;
		do {
			parent = VerifierManager.getInstance().getParentVerifier(idToIgnore);
			if (parent != null) {
				idToIgnore = parent.getId();
				result.add(idToIgnore);
			}
		} while (parent != null);

		return result;
	}

	/**
	 * Validates the id, requires a search monitor, and builds a request from the verifier's query
	 * with environment variables, saved searches and data sources expanded. The range comes from
	 * the last result: either the monitor's own frame, or, for run-from-last-location, a
	 * configured span before the last update. That span is one day by default, and its start is
	 * rounded down to a multiple of DateUtil.HOUR. No result or no update time leaves the times
	 * unset.
	 */
	public SearchModel getViewResultsSearchModel(UserContext userContext, String monitorId, String searchId) throws Exception {

		if (monitorId == null || monitorId.length() == 0) {
			throw new MiddlewareMissingResourceException("Monitor id was not defined");
		}

		MonitorDetailed monitor = getMonitorById(userContext, monitorId);
		if (monitor instanceof SearchMonitorDetailed) {
			SearchMonitorDetailed searchMonitor = ((SearchMonitorDetailed) monitor);
			SearchHandler handler = new SearchHandler();
			SearchRequest request = new SearchRequest();

			VerifierManager vrifigerMngr = VerifierManager.getInstance();
			VerifierResult result = vrifigerMngr.getVerifierResult(monitorId);

			Verifier verifier = vrifigerMngr.getVerfierFromId(searchMonitor.getId());
			if (verifier != null) {
				if (verifier instanceof SearchVerifier) {
					SearchVerifier searchVerifier = (SearchVerifier) verifier;
					String searchQuery = searchVerifier.getSearchQuery();
					searchQuery = ZalmerioUtil.replaceWithEnvVariables(searchQuery, true);
					searchQuery = SavedSearchHelper.replaceSavedSearchWithSearchTerm(searchQuery, userContext);
					searchQuery = searchVerifier.updateSearchQueryWithDataSources(searchQuery);
					request.setSearchQuery(searchQuery);
				}
			}

			if (result != null) {
				long updateTime = result.getUpdateTime();
				if (updateTime > 0) {
					String interval = null;
					if (!searchMonitor.isRunFromLastLocation()) {
						interval = "last#last";
						interval += searchMonitor.getTimeFrameIntervalVal() + searchMonitor.getTimeFrameIntervalUnit().toString().toLowerCase();
					} else {
						long start = updateTime - Configuration.getInstance().getPropertiesManager().getPropertyAsLong("monitor.sub.time.from.last.executation.milliseconds", DateUtil.DAY);
						start = start - (start % DateUtil.HOUR);
						interval = "range#" + start + "-" + updateTime;
					}

					if (interval != null) {
						DateFilter dateFilter = DateUtil.getDateFilterFromTimeFrameKey(interval, DateUtil.SECOND, false, true);
						if (dateFilter != null) {

							Date maxDate = dateFilter.getMaxDate();
							Date minDate = dateFilter.getMinDate();
							long startTime = minDate.getTime();
							long endTime = maxDate.getTime();

							request.setStartTime(startTime);
							request.setEndTime(endTime);
						}
					}
				}
			}

			return handler.createSearchModel(request, userContext, searchId);
		} else {
			// getMonitorById throws rather than return null, so a group monitor reaches the
			// forbidden branch.
			if (monitor == null) {
				throw new MiddlewareMissingResourceException("Monitor with id " + monitorId + " is not exists");
			}
			throw new MiddlewareForbiddenArgumantException("Invalid monitor");
		}
	}

	// return alret by id
	public Object getExistingAlertById(UserContext userContext, String alertId) throws IOException {
		// Matches tasks by their map key and returns the first match in detailed form, or null
		// when no verifier holds that key.
		VerifierManager mngr = VerifierManager.getInstance();
		Verifier[] verifiers = mngr.getAllVerifiers(userContext, false);
		for (Verifier verifier : verifiers) {

			Map<String, XpoTask> tasks = verifier.getTasks();
			for (Map.Entry<String, XpoTask> task : tasks.entrySet()) {
				if (task.getKey().equals(alertId)) {
					Alert alert = alertsHandler.convertModel(task.getValue(), true);
					return alert;
				}
			}
		}

		return null;
	}

	/**
	 * Walks up the parent chain and returns the first non-null permissions found, or null once no
	 * parent is left.
	 */
	private ModuleMemberPermissions getParentVerifierPermissions(String id) throws IOException {
		ModuleMemberPermissions result = null;
		Verifier verifier = null;
		while ((verifier = VerifierManager.getInstance().getParentVerifier(id)) != null) {
			result = verifier.getPermissions();
			if (result != null) {
				break;
			}
			id = verifier.getId();
		}

		return result;
	}

	/**
	 * These strings are the verifier type written on each save.
	 */
	private String getVerifierType(MonitorDetailed monitor) {
		if (monitor instanceof SearchMonitorDetailed) {
			return "SearchVerifier";
		}
		if (monitor instanceof MonitorGroupDetailed) {
			return "MultiVerifier";
		}
		return "verifier";
	}

	public boolean isDuplicate() {
		return duplicate;
	}

	public void setDuplicate(boolean duplicate) {
		this.duplicate = duplicate;
	}

	/**
	 * Inserts the sources into the parent's member list at index, so [a, b, c] with [x] at 1 gives
	 * [a, x, b, c], and an index past the end throws. An active parent schedule is copied to each
	 * source. The parent is stored, and then the sources are removed from every other group.
	 */
	public void dropMonitors(MultiVerifier parent, String[] sources, int index, UserContext userContext) throws Exception {
		String[] childsArr = parent.getVerifiersIds();
		List<String> sourcesList = Arrays.asList(sources);
		List<String> childs = new ArrayList<String>();
		if (childsArr != null) {
			childs = new ArrayList<String>(Arrays.asList(childsArr));
			childs.addAll(index, sourcesList);
		} else {
			childs = sourcesList;
		}

		XpoScheduledOperation scheduledOperation = parent.getSchedOp();
		if (scheduledOperation != null && scheduledOperation.isActive()) {
			for (String source : sources) {
				Verifier childVerifier = VerifierManager.getInstance().getVerfierFromId(source);
				childVerifier.setSchedOp(scheduledOperation);
				VerifierManager.getInstance().addVerifier(childVerifier);
			}
		}

		parent.setVerifiersIds(childs.toArray(new String[childs.size()]));
		VerifierManager.getInstance().addVerifier(parent, null, userContext, false, false, true);
		updateMonitorsParents(parent.getId(), sources);
	}

	/**
	 * Any failure, including a forbidden or missing monitor, is logged and gives null, and
	 * non-group monitors also give null.
	 */
	public List<GroupMonitorVariable> getVariablesList(UserContext userContext, String groupMonitorId) {
		List<GroupMonitorVariable> result = null;
		try {
			MonitorDetailed monitor = getMonitorById(userContext, groupMonitorId);
			if (monitor instanceof MonitorGroupDetailed) {
				result = ((MonitorGroupDetailed) monitor).getVariables();
			}
		} catch (Exception e) {
			log.error("Problem with group verifier's variables, with id " + groupMonitorId, e);
		}
		return result;
	}

	/**
	 * Null or empty input gives null, which updateMonitorGroup treats as no variables.
	 */
	public GroupVerifierVariables convertVariablesToCoreModel(List<GroupMonitorVariable> monitorVariables) {
		GroupVerifierVariables result = null;
		if (CollectionUtils.isNotEmpty(monitorVariables)) {
			result = new GroupVerifierVariables();
			for (GroupMonitorVariable groupMonitorVariable : monitorVariables) {

				GroupVerifierVariable resultVariable = new GroupVerifierVariable();
				resultVariable.setId(groupMonitorVariable.getId());
				resultVariable.setKey(groupMonitorVariable.getKey());
				resultVariable.setValue(groupMonitorVariable.getValue());
				resultVariable.setDescription(groupMonitorVariable.getDescription());

				result.addVariable(resultVariable);
			}
		}
		return result;
	}

	/**
	 * Returns null rather than an empty list when there are no variables, which
	 * convertCoreVerifier treats as nothing to set.
	 */
	public List<GroupMonitorVariable> convertVariablesCoreModel(GroupVerifierVariables model) {
		List<GroupMonitorVariable> result = null;
		if (model != null) {
			List<GroupVerifierVariable> groupVerifierVariables = model.getVariables();
			if (CollectionUtils.isNotEmpty(groupVerifierVariables)) {
				for (GroupVerifierVariable groupVerifierVariable : groupVerifierVariables) {
					GroupMonitorVariable resultVariable = new GroupMonitorVariable();
					resultVariable.setId(groupVerifierVariable.getId());
					resultVariable.setKey(groupVerifierVariable.getKey());
					resultVariable.setValue(groupVerifierVariable.getValue());
					resultVariable.setDescription(groupVerifierVariable.getDescription());
					if (result == null) {
						result = new ArrayList<>();
					}
					result.add(resultVariable);
				}
			}
		}
		return result;
	}
}
