/*
 * Holds one dashboard ("widgets view") and its settings. It reads them from an XML element, writes
 * them back, decides whether a user may see or edit it, and renders it as JSON for the client.
 * Most descriptive fields live in a shared WidgetsViewInfo that many accessors delegate to.
 * Gadgets come from a PortalWidgetsViewContainer, plus optional gadgets backed by UI inputs.
 * During configuration an AppInitRequest is temporarily loaded with this view's id, data sources
 * and user context, then put back, so nested gadgets see this dashboard while the caller's values
 * survive. setBasicConfiguration must run before setContainerConfiguration, because the container
 * step reads the id, type, data sources and owner that the basic step sets.
 */
package zalmerio.eye.site.widgets.view;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.ClassResourceManager;
import zalmerio.config.Configuration;
import zalmerio.eye.ModuleMemberPermissions;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.apps.config.AppInitRequest;
import zalmerio.eye.apps.config.MenuActions;
import zalmerio.eye.apps.deploy.AppDeploy;
import zalmerio.eye.apps.manager.AppsManager;
import zalmerio.eye.apps.manager.AppsManagerDataUpgrade;
import zalmerio.eye.apps.manager.AppsManagerHelper;
import zalmerio.eye.apps.util.AppsAdminHelper;
import zalmerio.eye.entities.ZalmerioUser;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.security.ZalmerioSecurityManager;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.UserContextManager;
import zalmerio.eye.site.UserEnvironment;
import zalmerio.eye.site.widgets.ZalmeRioWidgetsManager;
import zalmerio.eye.site.widgets.dashboards.DashboardUIPrefs;
import zalmerio.eye.site.widgets.data.WidgetDataFilter;
import zalmerio.eye.site.widgets.data.WidgetDataGlobalCacheInfo;
import zalmerio.eye.site.widgets.data.WidgetsDataManager;
import zalmerio.eye.site.widgets.view.common.WidgetsViewExportInfo;
import zalmerio.eye.site.widgets.view.common.WidgetsViewExternalResources;
import zalmerio.eye.site.widgets.view.common.WidgetsViewInfo;
import zalmerio.eye.site.widgets.view.common.WidgetsViewTasks;
import zalmerio.eye.site.widgets.view.common.uiinputs.WidgetsViewUIInput;
import zalmerio.eye.site.widgets.view.common.uiinputs.WidgetsViewUIInputs;
import zalmerio.eye.site.widgets.view.portal.PortalGadget;
import zalmerio.eye.site.widgets.view.portal.PortalStructureWidgetsViewContainer;
import zalmerio.eye.site.widgets.view.portal.PortalWidgetsViewContainer;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.util.datasources.ZalmerioDataSources;

/**
 * Cloneable through Object.clone, so a clone is shallow: it shares widgetsInfo, container, tasks
 * and the other field objects with the original.
 */
public class WidgetsView implements Cloneable {
	/**
	 * Root element name written by getConfiguration.
	 */
	public static final String WIDGETS_VIEW_ELE = "WidgetsView";
	public static final String SCHEDULERS_TAG = "Schedulers";

	/**
	 * Attribute names for the view's XML; of these, this class itself reads only OFFLINE_ATT.
	 */
	public static final String ID_ATT = "id";
	public static final String NAME_ATT = "name";
	public static final String DESC_ATT = "desc";
	public static final String TYPE_ATT = "type";
	public static final String TEMPLATE_KEY_ATT = "templateKey";
	public static final String OWNER_ATT = "owner";
	public static final String OWNER_DISPLAY_ATT = "ownerDisplay";
	public static final String SOURCES_ATT = "sources";
	
	public static final String ATTACH_PDF_TO_EMAIL_ATT = "attachPDFToEmail";
	public static final String ATTACH_CSV_TO_EMAIL_ATT = "attachCSVToEmail";
	public static final String EXPORT_TO_PDF_ATT = "exportToPDF";
	public static final String EXPORT_TO_PDF_PATH_ATT = "exportToPdfPath";
	public static final String EXPORT_TO_PDF_DELETION_INTERVAL_ATT = "exportToPDFDeletionInterval";
	public static final String EXPORT_TO_PDF_DELETION_INTERVAL_UNIT_ATT = "exportToPDFDeletionIntervalUnit";
	public static final String EXPORT_TO_CSV_ATT = "exportToCSV";
	public static final String EXPORT_TO_CSV_PATH_ATT = "exportToCsvPath";
	public static final String EXPORT_TO_CSV_DELETION_INTERVAL_ATT = "exportToCSVDeletionInterval";
	public static final String EXPORT_TO_CSV_DELETION_INTERVAL_UNIT_ATT = "exportToCSVDeletionIntervalUnit";
	
	/**
	 * Key under layout.widgets where toJsonObject places the JSON of the view's UI inputs.
	 */
	public static final String DEFAULT_INPUTS_WIDGET_ID = "DEFAULT_INPUTS_WIDGET_ID";

	public static final String OFFLINE_ATT = "offline";

	public static final String HOME_VIEW_TYPE = "home";
	/**
	 * Type value that makes setContainerConfiguration fall back to a PortalWidgetsViewContainer;
	 * changeLayout also uses it to look up templates.
	 */
	public static final String PORTAL_VIEW_TYPE = "portal";
	protected static final Logger		log										= Logger
	.getLogger(WidgetsView.class);

	
	/**
	 * Stays null until setContainerConfiguration or setContainer assigns it; methods that work
	 * with gadgets treat any container other than a portal container as having no gadgets.
	 */
	protected WidgetsViewContainer container = null;
	/**
	 * Backing store for id, name, title, type, owner, data sources, UI inputs and times; replacing
	 * it through setWidgetsInfo changes what all those accessors return.
	 */
	protected WidgetsViewInfo widgetsInfo = new WidgetsViewInfo();
	/**
	 * Starts as an unconfigured instance; setBasicConfiguration replaces it with one bound to
	 * widgetsInfo only when task settings are found.
	 */
	protected WidgetsViewTasks widgetsViewTasks = new WidgetsViewTasks();
	/**
	 * File the view was loaded from; toJsonObject uses its parent folder to find documents and to
	 * resolve external resources.
	 */
	protected File file = null;
	/**
	 * Owner's context, loaded by owner name during configuration; init pushes it into each gadget,
	 * and the visibility and edit checks compare it to the caller by name.
	 */
	protected UserContext userContext;
	/**
	 * Explicit permissions; when null, getPermissions falls back to metadata permissions.
	 */
	protected ModuleMemberPermissions permissions;
	
	protected WidgetsViewExternalResources externalResources = null;
	
	protected String group;
	
	/**
	 * Lazy cache for toJsonObject: null means not yet looked up, and an empty string means looked
	 * up with no document found.
	 */
	protected String documentsPath = null;

	/**
	 * Same as the two-argument form without an init request, so no request state is read or
	 * changed.
	 */
	public void setConfiguration(Element elem) {
		setConfiguration(elem, null);
	}

	/**
	 * setBasicConfiguration overwrites the request's dashboard id with this view's id, so the
	 * caller's id is saved here and restored at the end, leaving the request as it was on return.
	 */
	public void setConfiguration(Element elem, AppInitRequest initRequest) {
		String prevDashboardId = initRequest != null ? initRequest.getDashboardId() : null;
		setBasicConfiguration(elem, initRequest);
		setContainerConfiguration(elem, initRequest);
		if(initRequest != null) {
			initRequest.setDashboardId(prevDashboardId);
		}
	}

	/**
	 * Loads info, tasks, owner context, permissions and external resources; each optional child
	 * that is absent leaves its field unchanged.
	 */
	protected void setBasicConfiguration(Element elem, AppInitRequest initRequest) {
		// Setting basic configuration
		Element e = XMLUtil.getFirstElementByTagName(elem, "WidgetsViewInfo");
		// With a WidgetsViewInfo child, tasks come only from a sibling WidgetsViewTasks child;
		// without that child the default tasks stay.
		if(e != null) {
			widgetsInfo.setConfiguration(e, initRequest);
			e = XMLUtil.getFirstElementByTagName(elem, "WidgetsViewTasks");
			if(e != null) {
				widgetsViewTasks = new WidgetsViewTasks(widgetsInfo);
				widgetsViewTasks.setConfiguration(e);
			}
		} else {
			// No WidgetsViewInfo element: info and tasks are read from the view element itself
			widgetsInfo.setConfiguration(elem, initRequest);
			// Tasks are read from the view element only when a non-empty offline attribute is
			// present; otherwise the default instance is kept.
			String att = elem.getAttribute(OFFLINE_ATT);
			if(att != null && att.length() > 0) {
				widgetsViewTasks = new WidgetsViewTasks(widgetsInfo);
				widgetsViewTasks.setConfiguration(elem);
			} 
		}
		
		// Records this view's id on the request and hands its data filter a clone of the view's UI
		// inputs, creating the filter when missing, so later filter changes do not act on the
		// view's own inputs object.
		if(initRequest != null) {
			initRequest.setDashboardId(getId());
			WidgetsViewUIInputs uiInputs = widgetsInfo.getUiInputs();
			if(uiInputs != null) {
				WidgetDataFilter dataFilter = initRequest.getDataFilter();
				if(dataFilter == null) {
					dataFilter = new WidgetDataFilter();
					initRequest.setDataFilter(dataFilter);
				}
				dataFilter.setUiInputs((WidgetsViewUIInputs) widgetsInfo.getUiInputs().clone());
			}
		}
		
		// Without an owner, userContext keeps whatever value it had before.
		if(widgetsInfo.getOwner() != null) {
			userContext = UserContextManager.getInstance().getUserContext(widgetsInfo.getOwner(), true);
		}
		// No permissions child leaves permissions as it was (null on a fresh view), which makes
		// getPermissions use metadata.
		Element permElem = XMLUtil.getFirstElementByTagName(elem, "ModuleMemberPermissions");
		if(permElem != null) {
			permissions = new ModuleMemberPermissions();
			permissions.setConfiguration(permElem);
		}
		Element externalElem = XMLUtil.getFirstElementByTagName(elem, "WidgetsViewExternalResources");
		if(externalElem!=null) {
			externalResources = new WidgetsViewExternalResources();
			externalResources.setConfiguration(externalElem);
		} 
	}

	/**
	 * Has two paths. With a WidgetsContainer child, it builds or reuses a container and configures
	 * it. Without that child but with an existing container, it only hands the init request to the
	 * container's gadgets. In both paths the request briefly carries this view's values.
	 */
	protected void setContainerConfiguration(Element elem, AppInitRequest initRequest) {
		// Setting the container configuration
		Element containerElem = XMLUtil.getFirstElementByTagName(elem, "WidgetsContainer");
		if(containerElem != null) {
			// A non-empty classKey is turned into a container by ClassResourceManager.
			String classKey = XMLUtil.getAttribute(containerElem, "classKey", "");
			if(classKey != null && classKey.length() > 0) {
				container = (WidgetsViewContainer) ClassResourceManager.createObject(classKey);
			}
			// Only portal-type views get a default container; for other types with no classKey the
			// container stays null and configuration is skipped. An existing container from
			// earlier is reconfigured in place.
			if(container == null && widgetsInfo.getType().equals(PORTAL_VIEW_TYPE)) {
				container = new PortalWidgetsViewContainer();
			}

			if(container != null) {
				String prevDashboardId = null;
				ZalmerioDataSources prevDashboardDs = null;
				boolean prevOverride = false;
				UserContext prevUserContext = null;
				// Saves the request's dashboard id, data sources, override flag and user context,
				// then points them at this view. Nested widgets configured below therefore resolve
				// data against this dashboard and its owner. The four values are restored right
				// after.
				if(initRequest != null) {
					prevDashboardId = initRequest.getDashboardId();
					prevDashboardDs = initRequest.getDashboardDataSources();
					prevOverride = initRequest.isOverrideDashboardDataSources();
					prevUserContext = initRequest.getUserContext();
					initRequest.setDashboardId(getId());
					initRequest.setDashboardDataSources(getDataSources(), isOverrideDataSources());
					initRequest.setUserContext(getUserContext());
				}
				
				container.setConfiguration(containerElem, initRequest);
				
				if(initRequest != null) {
					initRequest.setDashboardId(prevDashboardId);
					initRequest.setDashboardDataSources(prevDashboardDs, prevOverride);
					initRequest.setUserContext(prevUserContext);
				}
			}
		} else if(container != null){
			// Only top-level container gadgets receive the request; UI input gadgets are not
			// included because includeUiInputsGadgets is false.
			PortalGadget[] allGadgets = getAllGadgets(true, false);
			if(allGadgets != null) {
				String prevDashboardId = null;
				ZalmerioDataSources prevDashboardDs = null;
				boolean prevOverride = false;
				UserContext prevUserContext = null;
				// Same save, switch and restore sequence as the branch above, so each gadget
				// receives the request while it describes this view.
				if(initRequest != null) {
					prevDashboardId = initRequest.getDashboardId();
					prevDashboardDs = initRequest.getDashboardDataSources();
					prevUserContext = initRequest.getUserContext();
					prevOverride = initRequest.isOverrideDashboardDataSources();
					initRequest.setDashboardId(getId());
					initRequest.setDashboardDataSources(getDataSources(), isOverrideDataSources());
					initRequest.setUserContext(getUserContext());
				}

				for(int i=0; i<allGadgets.length; i++) {
					allGadgets[i].setInitRequest(initRequest);
				}
				
				if(initRequest != null) {
					initRequest.setDashboardId(prevDashboardId);
					initRequest.setDashboardDataSources(prevDashboardDs, prevOverride);
					initRequest.setUserContext(prevUserContext);
				}
			}
		}
	}

	
	/**
	 * Child order is info, tasks, permissions, container, external resources; any part that is
	 * null or returns null is skipped. The owner's user context is not written into the element.
	 */
	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(WIDGETS_VIEW_ELE);
		Element e = widgetsInfo.getConfiguration(doc);
		if(e != null) {
			elem.appendChild(e);
		}
		if(widgetsViewTasks != null) {
			e = widgetsViewTasks.getConfiguration(doc);
			if(e != null) {
				elem.appendChild(e);
			}
		}
		// Storing the owner's context here is a side effect of serializing; on load, the owner
		// name in widgetsInfo is used to fetch it again.
		if(userContext != null) {
			UserContextManager.getInstance().storeUserContext(userContext);
		}
		if(permissions != null) {
			e = permissions.getConfiguration(doc);
			if(e != null) {
				elem.appendChild(e);
			}
		}
		if(container != null) {
			e = container.getConfiguration(doc);
			if(e != null) {
				elem.appendChild(e);
			}
		}
		if(externalResources != null) {
			e = externalResources.getConfiguration(doc);
			if(e != null) {
				elem.appendChild(e);
			}
		}
		return elem;
		
	}

	/**
	 * Clears the view id and the ids of top-level container gadgets; UI input gadgets keep theirs
	 * because getAllGadgets() excludes them.
	 */
	public void resetIds() {
		setId(null);
		PortalGadget[] gadgets = getAllGadgets();
		if(gadgets != null) {
			for(int j=0; j<gadgets.length; j++) {
				gadgets[j].setId(null);
			}
		}
	}

	/**
	 * Each portal gadget gets the owner context before its own init runs; views with any other
	 * container do nothing here.
	 */
	public void init() {
		if(container instanceof PortalWidgetsViewContainer) {
			PortalWidgetsViewContainer currentPortalContainer = (PortalWidgetsViewContainer) container;
			PortalGadget[] gadgets = currentPortalContainer.getAllGadgets();
			for(int i=0; i<gadgets.length; i++) {
				gadgets[i].setUserContext(userContext);
				gadgets[i].init();
			}
		}
		
	}

	public WidgetsViewContainer getContainer() {
		return container;
	}

	public void setContainer(WidgetsViewContainer container) {
		this.container = container;
	}

	/**
	 * Without tasks the view counts as unscheduled.
	 */
	public boolean isScheduled() {
		if(widgetsViewTasks != null) {
			return widgetsViewTasks.isScheduled();
		}
		return false;		
	}

	/**
	 * "default" defers to the app that holds the dashboard, and "none" means offline; any other
	 * value, or null, means online. For example "none" gives true and "auto" gives false.
	 */
	public boolean isOffline() {
		String generationInterval = widgetsInfo.getDataGenerationInterval();
		if(generationInterval != null && generationInterval.equals("default")) {
			return AppsManagerHelper.isDashboardOfflineByApp(getId());
		}
		return generationInterval != null && generationInterval.equals("none");
	}

	/**
	 * The type, id, name, title and description accessors that follow all read and write
	 * widgetsInfo.
	 */
	public String getType() {
		return widgetsInfo.getType();
	}
	public void setType(String type) {
		widgetsInfo.setType(type);
	}

	
	public String getId() {
		return widgetsInfo.getId();
	}

	public void setId(String id) {
		widgetsInfo.setId(id);
	}

	public String getName() {
		return widgetsInfo.getName();
	}
	
	
	public void setName(String name) {
		widgetsInfo.setName(name);
	}

	public String getTitle() {
		return widgetsInfo.getTitle();
	}

	public void setTitle(String title) {
		widgetsInfo.setTitle(title);
	}

	public String getDesc() {
		return widgetsInfo.getDesc();
	}

	public void setDesc(String desc) {
		widgetsInfo.setDesc(desc);
	}

	
	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}

	public ZalmerioDataSources getDataSources() {
		return widgetsInfo.getDataSources();
	}

	public boolean isOverrideDataSources() {
		return widgetsInfo.isOverrideDataSources();
	}

	public void setDataSources(ZalmerioDataSources dataSources) {
		widgetsInfo.setDataSources(dataSources);
	}

	public WidgetsViewUIInputs getUiInputs() {
		return widgetsInfo.getUiInputs();
	}

	public void setUiInputs(WidgetsViewUIInputs uiInputs) {
		widgetsInfo.setUiInputs(uiInputs);
	}

	public WidgetsViewUIInput getUiInput(String key) {
		return widgetsInfo.getUiInput(key);
	}

	public UserContext getUserContext() {
		return userContext;
	}

	/**
	 * Besides storing the context, this copies the user's name and display name into widgetsInfo
	 * as owner when the whole user chain is non-null; passing null leaves the recorded owner
	 * unchanged.
	 */
	public void setUserContext(UserContext userContext) {
		this.userContext = userContext;
		if(userContext != null) {
			UserSecurity user = userContext.getUser();
			if(user != null) {
				ZalmerioUser zalmerioUser = user.getUser();
				if(zalmerioUser != null) {
					widgetsInfo.setOwner(zalmerioUser.getName());
					widgetsInfo.setOwnerDisplay(zalmerioUser.getDisplayName());
				}
			}
		}
	}

	/**
	 * Returns null in this class.
	 */
	protected UserContext loadUserContext() {
		return null;
	}

	public String getOwner() {
		return widgetsInfo.getOwner();
	}

	public boolean isPrivate() {
		return widgetsInfo.isPrivate();
	}

	public void setPrivate(boolean isPrivate) {
		widgetsInfo.setPrivate(isPrivate);
	}


	/**
	 * Loads the portal template for newTemplateId and moves the current gadgets, in order, into
	 * the template's container, which then replaces this view's container along with the template
	 * key. It returns true even when nothing changed: no template, a non-portal container or no
	 * gadgets. It returns false only when an exception is caught, for example when the template's
	 * container is not a portal container and the cast fails.
	 */
	public boolean changeLayout(HttpServletRequest request, String newTemplateId) {
		try {
			WidgetsView newView = ZalmeRioWidgetsManager.getIntsance().getWidgetsTemplateView(UserEnvironment.getUserContext(request), WidgetsView.PORTAL_VIEW_TYPE, newTemplateId);
			WidgetsViewContainer container = getContainer();
			if(newView != null && container != null && container instanceof PortalWidgetsViewContainer) {
				PortalWidgetsViewContainer currentPortalContainer = (PortalWidgetsViewContainer) container;
				PortalWidgetsViewContainer newPortalContainer = (PortalWidgetsViewContainer) newView.getContainer();
				PortalGadget[] currentGadgets = currentPortalContainer.getAllGadgets();
				if(currentGadgets != null && currentGadgets.length > 0) {
					for(int i=0; i<currentGadgets.length; i++) {
						newPortalContainer.addPortalGadget(currentGadgets[i]);
					}
					setContainer(newPortalContainer);
					widgetsInfo.setTemplateKey(newTemplateId);
				}
			}
			return true;
		} catch (Exception e) {
			log.error("Failed to change template key to " + newTemplateId + " of view " + getId(), e);
			return false;
		}
	}

	/**
	 * When the logsPermissionsUsed property is on (default true), the user's log browser ids are
	 * fetched first; if fetching fails or gives null, the view is hidden without further checks.
	 */
	public boolean isVisible(UserContext userContext) {

		boolean logsPermissionsUsed = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("zalmerio.eye.security.logsPermissionsUsed", true);
		
		Set userLogIdsSet = null;
		
		if(logsPermissionsUsed) {
			try {
				userLogIdsSet = SiteManagment.getInstance().getAllLogBrowsersIdsSet(userContext, false);
			} catch (Exception e) {
				log.error("Failed to get all lbm IDs set", e);
			}
			if(userLogIdsSet == null) {
				return false;
			}
		}
		
		
		return  isVisible(userContext, userLogIdsSet);
		
	}
	
	/**
	 * Checks run in this order: no context means visible, an admin sees everything, the owner
	 * (matched by name) sees the view, otherwise the user's per-view permission decides, and a
	 * granted permission can still be withdrawn by logsMatch.
	 */
	public boolean isVisible(UserContext userContext, Set userLogIdsSet) {
		boolean result = true;
		if(userContext == null) {
			return result;
		}

		if(userContext.isAdmin()) {
			return true;
		}
		
		UserContext ownerUserContext = getUserContext();
		if(ownerUserContext != null && UserContext.userContextsNamesEquals(userContext, ownerUserContext)) {
			return true;
		}
		result = userContext.isWidgetsViewVisible(getId());  
		
		
		boolean logsPermissionsUsed = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("zalmerio.eye.security.logsPermissionsUsed", true);

		if(result && logsPermissionsUsed) {
			result = logsMatch(userContext, userLogIdsSet);
		}

		return result ;
	}
	
	
	/**
	 * Defaults to a view that is not the default home page.
	 */
	public boolean isEditable(UserContext userContext) {
		return isEditable(userContext, false);
	}

	/**
	 * Fetches the log id set the same way as isVisible; a failed fetch makes the view not
	 * editable.
	 */
	public boolean isEditable(UserContext userContext, boolean isDefaultHomePage) {

		boolean logsPermissionsUsed = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("zalmerio.eye.security.logsPermissionsUsed", true);
		
		Set userLogIdsSet = null;
		
		if(logsPermissionsUsed) {
			try {
				userLogIdsSet = SiteManagment.getInstance().getAllLogBrowsersIdsSet(userContext, false);
			} catch (Exception e) {
				log.error("Failed to get all lbm IDs set", e);
			}
			if(userLogIdsSet == null) {
				return false;
			}
		}
		

		return isEditable(userContext, userLogIdsSet, isDefaultHomePage);
	}
	
	public boolean isEditable(UserContext userContext, Set userLogIdsSet) {
		return isEditable(userContext, userLogIdsSet, false);
	}
	
	public boolean isEditable(UserContext userContext, Set userLogIdsSet, boolean isDefaultHomePage) {
		return isEditable(userContext, userLogIdsSet, isDefaultHomePage, true);
	}

	/**
	 * Applies the same order as isVisible with the edit permission. checkLogs false skips the log
	 * comparison, and isDefaultHomePage adds one more condition. For example, a non-admin with
	 * edit permission on the default home page gets false.
	 */
	public boolean isEditable(UserContext userContext, Set userLogIdsSet, boolean isDefaultHomePage, boolean checkLogs) {
		boolean result = true;
		if(userContext == null) {
			return result;
		}

		UserContext ownerUserContext = getUserContext();
		
		if(userContext.isAdmin()) {
			return true;
		}

		if(ownerUserContext != null && UserContext.userContextsNamesEquals(userContext, ownerUserContext)) {
			return true;
		}

		result = userContext.isWidgetsViewEditable(getId());

		boolean logsPermissionsUsed = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("zalmerio.eye.security.logsPermissionsUsed", true);

		
		if(result && checkLogs && logsPermissionsUsed) {
			result = logsMatch(userContext, userLogIdsSet);
		}
		
		if(result && isDefaultHomePage) {
			// Admins have already returned true above, so on a default home page only a context
			// without a user stays editable.
			result = userContext.getUser() == null || userContext.isAdmin();
		}
		
		return result;
	}

	/**
	 * A null id set never matches. No context, or security disabled with no include-members set,
	 * means no log restriction and a match. Otherwise the user must hold every log id that the
	 * gadgets use: gadget logs {a,b} against user logs {a,b,c} match, but against {a} they do not.
	 * A view whose gadgets use no logs always matches, since containsAll of an empty set is true.
	 * Exceptions are logged and count as no match.
	 */
	protected boolean logsMatch(UserContext userContext, Set userLogIdsSet) {
		if(userLogIdsSet == null) {
			return false;
		}

		if(userContext == null || !(ZalmerioSecurityManager.getInstance().isEnabled() || (userContext.getIncludeMembersSet() != null && !userContext.getIncludeMembersSet().isEmpty()))) {
			return true;
		}
		
		boolean isVisibleByLogs = false;
		try {
			
			
			Set dashboardLogIdsSet = getAllGadgetsLogIds();
			isVisibleByLogs = userLogIdsSet.containsAll(dashboardLogIdsSet);
		} catch (Exception e) {
		
			log.error("An error occurred while checking if logs match for widgets view " + getName() + " (" + getId() + ")", e);
		}

		return isVisibleByLogs;
	}
	
	/**
	 * Union of getGadgetLogs over the portal container's gadgets, skipping null sets; it is empty
	 * for any other container.
	 */
	public Set getAllGadgetsLogIds() {
		Set allGadgetsLogIds = new HashSet();
		if(container != null && container instanceof PortalWidgetsViewContainer) {
			PortalWidgetsViewContainer currentPortalContainer = (PortalWidgetsViewContainer) container;
			PortalGadget[] gadgets = currentPortalContainer.getAllGadgets(true);
			Set currentGadgetLogs = null;
			for(int i=0; i<gadgets.length; i++) {
				currentGadgetLogs = gadgets[i].getGadgetLogs();
				if(currentGadgetLogs != null) {
					allGadgetsLogIds.addAll(currentGadgetLogs);
				}
			}			
		}
		return allGadgetsLogIds;
	}

	/**
	 * The overloads that follow fill in defaults: container gadgets only, no UI input gadgets, no
	 * cacheable filter and no inner gadgets.
	 */
	public PortalGadget[] getAllGadgets() {
		return getAllGadgets(true, false);
	}

	public PortalGadget[] getAllGadgets(boolean includeContainerGadgets, boolean includeUiInputsGadgets) {
		return getAllGadgets(includeContainerGadgets, includeUiInputsGadgets, false);
	}

	public PortalGadget[] getAllGadgets(boolean includeContainerGadgets, boolean includeUiInputsGadgets, boolean cacheableOnly) {
		return getAllGadgets(includeContainerGadgets, includeUiInputsGadgets, cacheableOnly, false);
	}
	
	/**
	 * Never returns null: container gadgets come first, then UI input gadgets, or an empty array
	 * when neither exists. With 3 container and 2 input gadgets, the result has 5 entries, indices
	 * 0 to 2 from the container and 3 to 4 from inputs. cacheableOnly filters only the UI input
	 * gadgets.
	 */
	public PortalGadget[] getAllGadgets(boolean includeContainerGadgets, boolean includeUiInputsGadgets, boolean cacheableOnly, boolean includeInnerGadgets) {

		PortalGadget[] containerGadgets = null;
		PortalGadget[] uiInputsGadgets = null;

		if(includeContainerGadgets && container != null && container instanceof PortalWidgetsViewContainer) {
			PortalWidgetsViewContainer currentPortalContainer = (PortalWidgetsViewContainer) container;
			containerGadgets  = currentPortalContainer.getAllGadgets(includeInnerGadgets);
		}
		
		if(includeUiInputsGadgets && getUiInputs() != null) {
			uiInputsGadgets = getAllUiInputsGadgets(cacheableOnly);
		}
		
		if(containerGadgets != null && uiInputsGadgets != null) {
			PortalGadget[] result = new PortalGadget[containerGadgets.length + uiInputsGadgets.length];
			System.arraycopy(containerGadgets, 0, result, 0, containerGadgets.length);
			System.arraycopy(uiInputsGadgets, 0, result, containerGadgets.length, uiInputsGadgets.length);
			return result;
			
		} else if(containerGadgets != null) {
			return containerGadgets;
		} else if(uiInputsGadgets != null) {
			return uiInputsGadgets;
		}
		
		return new PortalGadget[0]; 
	}

	public PortalGadget[] getAllUiInputsGadgets() {
		return getAllUiInputsGadgets(false);
	}


	/**
	 * Collects the gadgets of inputs that are gadgetable (and cacheable when asked) and have a
	 * gadget. Unlike getAllGadgets it returns null, not an empty array, when none qualify. Order
	 * follows HashMap iteration, so it is unspecified.
	 */
	public PortalGadget[] getAllUiInputsGadgets(boolean cacheableOnly) {
		List<PortalGadget> gadgetsList = null;
		WidgetsViewUIInputs uiInputs = getUiInputs();
		if(uiInputs != null) {
			HashMap<String, WidgetsViewUIInput> inputs = uiInputs.getUiInputs();
			if(inputs != null) {
				Iterator<WidgetsViewUIInput> it = inputs.values().iterator();
				WidgetsViewUIInput input;
				PortalGadget gadget;
				while(it.hasNext()) {
					input = it.next();
					if(input.isGadgetable() && (! cacheableOnly || input.isCacheable())) {
						gadget = input.getGadget();
						if(gadget != null) {
							if(gadgetsList == null) {
								gadgetsList = new ArrayList<PortalGadget>();
							}
							gadgetsList.add(gadget);
						}
					}
				}
			}
		}
		return gadgetsList == null ? null : gadgetsList.toArray(new PortalGadget[gadgetsList.size()]);
	}
	
	
	/**
	 * Searches container gadgets including inner ones, plus UI input gadgets when asked, and
	 * returns the first id match; a null gadgetId never matches, so the result is null.
	 */
	public PortalGadget getGadgetById(String gadgetId, boolean includeUiInputsGadgets) {
		PortalGadget[] gadgets = getAllGadgets(true, includeUiInputsGadgets, false, true);
		for(int i=0; i<gadgets.length; i++) {
			if(gadgetId != null && gadgets[i].getId().equals(gadgetId)) {
				return gadgets[i];
			}
		}
		return null;
	}
	
	public PortalGadget getGadgetById(String gadgetId) {
		return getGadgetById(gadgetId, true);
	}

	public void setPermissions(ModuleMemberPermissions permissions) {
		this.permissions = permissions;
	}

	
	/**
	 * Explicit permissions win and are flagged as not metadata-based; this sets the flag on the
	 * stored object itself. Otherwise metadata is looked up by type and id, and any type
	 * containing "widget" in any case is collapsed to "Widget": "myWidgetView" becomes "Widget",
	 * while "portal" stays as it is.
	 */
	public ModuleMemberPermissions getPermissions() {
		ModuleMemberPermissions result = permissions;
		if(result != null) {
			result.setUsingMetaDataPermissions(false);
			return result;
		}
		MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();
		String t = getType();
		if(t.toLowerCase().contains("Widget".toLowerCase())) {
			t = "Widget";
		}
		HashSet mds = metaDataMgr.getMetaDatasByXplgObjectAndType(t, getId(), true, false);
		if(mds != null) {
			result = metaDataMgr.getMetaDatasPermissions(mds);
			if(result != null) {
				result.setUsingMetaDataPermissions(true);
			}
		}
		return result;
	}

	public long getLastUpdateTime() {
		return widgetsInfo.getLastUpdateTime();
	}

	public void setLastUpdateTime(long lastUpdateTime) {
		widgetsInfo.setLastUpdateTime(lastUpdateTime);
	}

	public long getCreatedTime() {
		return widgetsInfo.getCreatedTime();
	}

	public void setCreatedTime(long createdTime) {
		widgetsInfo.setCreatedTime(createdTime);
	}

	public String getTimeFrame() {
		return widgetsInfo.getTimeFrame();
	}

	public void setTimeFrame(String timeFrame) {
		widgetsInfo.setTimeFrame(timeFrame);
	}

	public String getTemplateId() {
		return widgetsInfo.getTemplateId();
	}

	public void setTemplateId(String templateId) {
		widgetsInfo.setTemplateId(templateId);
	}


	/**
	 * Counts portal gadgets per gadget type; two "chart" gadgets and one "table" gadget give
	 * {chart=2, table=1}.
	 */
	public HashMap getGadgetCountByType() {
		HashMap gadgetCountByType = new HashMap();
		PortalWidgetsViewContainer container = (PortalWidgetsViewContainer)getContainer();
		if(container != null) {
			PortalWidgetsViewContainer currentPortalContainer = container;
			PortalGadget[] gadgets = currentPortalContainer.getAllGadgets(); 
			for(int i=0; i< gadgets.length; i++) {
				Integer countInteger = (Integer) gadgetCountByType.get(gadgets[i].getGadgetType());
				if(countInteger == null) {
					countInteger = new Integer(0);
				}
				gadgetCountByType.put(gadgets[i].getGadgetType(), new Integer(countInteger.intValue() + 1));
			}
		}
		return gadgetCountByType;
	}

	public WidgetsViewInfo getWidgetsInfo() {
		return widgetsInfo;
	}

	public void setWidgetsInfo(WidgetsViewInfo widgetsInfo) {
		this.widgetsInfo = widgetsInfo;
	}

	public WidgetsViewTasks getWidgetsViewTasks() {
		return widgetsViewTasks;
	}

	public WidgetsViewTasks getDefaultWidgetsViewTasks() {
		return getDefaultWidgetsViewTasks(false);
	}

	/**
	 * With create false, a missing tasks object is answered by a fresh instance bound to info that
	 * is not stored; with create true, that instance is kept in the field.
	 */
	public WidgetsViewTasks getDefaultWidgetsViewTasks(boolean create) {
		if(widgetsViewTasks == null) {
			if(! create) {
				return new WidgetsViewTasks(getWidgetsInfo());
			}
			widgetsViewTasks = new WidgetsViewTasks(getWidgetsInfo());
		}
		return widgetsViewTasks;
	}
	
	/**
	 * Rebinds the given tasks to this view's info, so the argument must not be null.
	 */
	public void setWidgetsViewTasks(WidgetsViewTasks widgetsViewTasks) {
		this.widgetsViewTasks = widgetsViewTasks;
		this.widgetsViewTasks.setInfo(getWidgetsInfo());
	}

	
	public List<XpoScheduledOperation> getSchedOps() {
		return widgetsViewTasks == null ? null : widgetsViewTasks.getSchedOps();
	}	

	/**
	 * Short JSON for template lists: an empty or missing title falls back to the name, and a null
	 * description becomes "".
	 */
	public JSONObject toTemplateJsonObject() {
		JSONObject dashboardObj = new JSONObject();
		dashboardObj.put("id", getId());
		dashboardObj.put("name", getName());
		String title = getTitle();
		if(title == null || title.length() == 0) {
			title = getName();
		}
		dashboardObj.put("title", title);
		String desc = getDesc();
		dashboardObj.put("desc", desc == null ? "" : desc);
		dashboardObj.put("lastUpdateTime", getLastUpdateTime());
		return dashboardObj;
	}


	public JSONObject toJsonObject(HashMap<String, Object> extData) {
		return toJsonObject(extData, false);
	}
	public JSONObject toJsonObject(HashMap<String, Object> extData, boolean allInfo) {
		return toJsonObject(extData, allInfo, false);
	}
	
	
	/**
	 * Builds the client JSON. Id, name, title, group, the scheduling flags and the document path
	 * are always included. The remaining fields are skipped when appLevelDataOnly is set, and
	 * allInfo adds tasks and data sources. Finally the layout is rebuilt for older containers and
	 * UI inputs are merged into it. This call mutates state: it creates and stores default tasks,
	 * may create empty UI inputs on widgetsInfo, and may add keys to the caller's extData.
	 */
	public JSONObject toJsonObject(HashMap<String, Object> extData, boolean allInfo, boolean appLevelDataOnly) {
		JSONObject dashboardObj = new JSONObject();
		dashboardObj.put("id", getId());
		dashboardObj.put("name", getName());
		String title = getTitle();
		if(title == null || title.length() == 0) {
			title = getName();
		}
		dashboardObj.put("title", title);
		dashboardObj.put("groupId", this.getGroup());
		// Creating the tasks here guarantees that "scheduled" is always present.
		WidgetsViewTasks widgetsViewTasks = getDefaultWidgetsViewTasks(true);
		if(widgetsViewTasks != null) {
			dashboardObj.put("scheduled", widgetsViewTasks.isScheduled());
		}
		dashboardObj.put("scheduledWithApp", AppsManagerHelper.isDashboardScheduledWithApp(getId()));
		
		// Set documents path
		if(documentsPath == null && file != null) {
			documentsPath = "";
			// Look for a document of the dashboard in the "documents" folder next to the view file
			File documentsDir = new File(file.getParent(), "documents");
			if(documentsDir.exists()) {
				File docFile = new File(documentsDir, getId() + ".json");
				boolean exists = docFile.exists();
				if(!exists) {
					docFile = new File(documentsDir, getId() + ".html");
					exists = docFile.exists();
				}
				if(exists) {
					String resourcesPath = AppsAdminHelper.getResourcesPath(file.getParentFile(), "documents/" + docFile.getName());
					documentsPath = resourcesPath;
				}
			}
		}
		if(documentsPath != null && documentsPath.length() > 0) {
			dashboardObj.put("documentPath", documentsPath);
		}

		if(! appLevelDataOnly) {
			String desc = getDesc();
			dashboardObj.put("desc", desc == null ? "" : desc);
			dashboardObj.put("lastUpdateTime", getLastUpdateTime());
			dashboardObj.put("active", false);
			dashboardObj.put("isAddNew", false);

			dashboardObj.put("visibleTo", this.isPrivate() ? "currentUser" : "all");

			// Lets the container add its own keys to the dashboard object.
			if(container != null) {
				container.updateJsonObject(dashboardObj);
			}

			WidgetsViewInfo info = getWidgetsInfo();
			if(info != null) {
				JSONObject timeFrameStateObj = new JSONObject();
				String timeFrame = info.getTimeFrame();
				// A missing time frame is treated as "default" before it is converted to JSON.
				if(timeFrame == null) timeFrame = "default";
				if(timeFrame != null) {
					JSONObject timeFrameObj =DateUtil.getTimeFrameKeyAsJson(timeFrame);
					if(timeFrameObj != null) {
						timeFrameStateObj.put("state", timeFrameObj);
					}
				} 
				dashboardObj.put("timeFrame", timeFrameStateObj);
				String dataGenerationInterval = info.getDataGenerationInterval();
				if(dataGenerationInterval == null || dataGenerationInterval.length() == 0) {
					dataGenerationInterval = "auto";
				}
				dashboardObj.put("dataGenerationInterval", dataGenerationInterval);
				// Time selection options passed in extData take precedence over those stored in
				// info.
				if(extData != null && extData.containsKey("timeSelectionOptions")) {
					JSONObject timeSelectionObj = new JSONObject();
					timeSelectionObj.put("options", extData.get("timeSelectionOptions"));
					dashboardObj.put("timeSelectionOptions", timeSelectionObj);					
				} else if(info.getTimeSelectionOptions() != null) {
					JSONObject timeSelectionObj = new JSONObject();
					timeSelectionObj.put("options", info.getTimeSelectionOptions());
					dashboardObj.put("timeSelectionOptions", timeSelectionObj);
				}
				if(externalResources!=null) {
					JSONObject externalResJsonObject=externalResources.toJsonObject(file==null ? null : file.getParentFile());
					dashboardObj.put("externalResources", externalResJsonObject);
				}
				
				WidgetsViewExportInfo exportInfo=info.getExportInfo();				
				if(exportInfo!=null) {
					JSONObject exportInfoJsonObject=exportInfo.toJsonObject();
					dashboardObj.put("exportInfo", exportInfoJsonObject);
				}
				
				WidgetDataGlobalCacheInfo cacheInfo=info.getGlobalCacheInfo();
				if(cacheInfo!=null) {
					JSONObject cacheInfoJsonObject=cacheInfo.toJsonObject();
					dashboardObj.put("cacheInfo", cacheInfoJsonObject);
				} else {
					JSONObject cacheInfoJsonObject=WidgetDataGlobalCacheInfo.getDefaultJsonObject();
					dashboardObj.put("cacheInfo", cacheInfoJsonObject);
				}
				
				MenuActions menuActions = info.getMenuActions();
				if(menuActions != null) {
					JSONObject menuActionsObj = menuActions.toJsonObject();
					if(menuActionsObj != null) {
						dashboardObj.put("menuActions", menuActionsObj);
					}
				}
				String templateId = info.getTemplateId();
				if(templateId != null && templateId.length() > 0 && AppsManagerHelper.isUsingGadgetTemplate(this)) {
					dashboardObj.put("useGadgetTemplate", true);
				}
				
				DashboardUIPrefs uiPrefs = info.getDashboardUIPrefs();
				if(uiPrefs == null) {
					uiPrefs = new DashboardUIPrefs();
				}
				dashboardObj.put("uiPrefs", uiPrefs.toJsonObject());
			}
			widgetsViewTasks = getDefaultWidgetsViewTasks(true);
			
			// The export folder name is the dashboard name prefixed with its app's name, cut to 25
			// characters plus "...". "Sales" and "Quarterly Revenue Overview" give
			// "Sales_Quarterly Revenue O...". Special characters are then replaced.
			String dashboardName = getName();
			String appId = AppsManager.getInstance().getAppIdForDashboard(info.getId());
			if(appId != null) {
				AppDeploy appDeploy = AppsManager.getInstance().getAppDeploy(appId);
				if(appDeploy != null) {
					String appName = appDeploy.getName();
					if(appName != null) {
						dashboardName = appName + "_" + dashboardName;
					}
				}
			}
			int maxDashboardNameLength = 25;
			if(dashboardName != null && dashboardName.length() > maxDashboardNameLength) {
				dashboardName = dashboardName.substring(0, maxDashboardNameLength);
				dashboardName = dashboardName + "...";
			}
			
			String dahsboardNameForExportPath = ZalmerioUtil.replaceSpecialCharectersFromId(dashboardName);
			dashboardObj.put("defaultExportPath", getExportPathDefault(dahsboardNameForExportPath));
	
			// Tasks and data sources are included only for the full-detail form.
			if(allInfo) {
				if(widgetsViewTasks != null) {
					JSONObject widgetsViewTasksJsonObject = widgetsViewTasks.toJsonObject();
					if(widgetsViewTasksJsonObject != null) {
						dashboardObj.put("tasks", widgetsViewTasksJsonObject);
					}
				}
				
				if(info != null) {
					ZalmerioDataSources zalmerioDataSources = info.getDataSources();
					if(zalmerioDataSources != null) {
						JSONObject dataSourcesJsonObject = zalmerioDataSources.toJsonObject();
						dashboardObj.put("dataSources", dataSourcesJsonObject);
					}
					dashboardObj.put("overrideDataSources", info.isOverrideDataSources());
				}
			}
		}
		
		// Any container other than a structure container gets its layout rebuilt from the portal
		// container and stored under "layout".
		if(! (container instanceof PortalStructureWidgetsViewContainer)) {
			upgradeToNewLayout(dashboardObj); //Apply changes from old style to new style
		}
		
		// When a layout with widgets exists, the UI inputs JSON is stored in it under
		// DEFAULT_INPUTS_WIDGET_ID. For callers without "isAdmin" set to true, "location" is set
		// to "dashboard-only" in extData before rendering; a missing isAdmin counts as false.
		JSONObject layoutObj = (JSONObject) dashboardObj.get("layout");
		WidgetsViewInfo info = getWidgetsInfo(); 
		if(info.getUiInputs() == null) {
			info.setUiInputs(new WidgetsViewUIInputs());
		}
		WidgetsViewUIInputs uiInputs = info.getUiInputs();
		if(layoutObj != null) {
			if(extData == null) {
				extData = new HashMap();
			}
			boolean isAdmin = extData.containsKey("isAdmin") ? (Boolean)extData.get("isAdmin") : false;
			if(! isAdmin) {
				extData.put("location", "dashboard-only");
			}
			JSONObject uiInputsJsonObject = uiInputs.toJsonObject(extData);
			JSONObject widgets=(JSONObject) layoutObj.get("widgets");
			if(widgets!=null) {
				widgets.put(DEFAULT_INPUTS_WIDGET_ID, uiInputsJsonObject);
			}
		}
		return dashboardObj;
	}


	/**
	 * Replaces "layout" with the layout that AppsManagerDataUpgrade builds from the container; any
	 * non-structure container is cast to a portal container here.
	 */
	public void upgradeToNewLayout(JSONObject dashboardObj) {
		//Apply changes from old style to new style
		if(container instanceof PortalStructureWidgetsViewContainer) {
			return;
		}
		JSONObject layoutObj = AppsManagerDataUpgrade.getLayoutObj((PortalWidgetsViewContainer) container);
		dashboardObj.put("layout", layoutObj);
	}


	/**
	 * Shallow copy from Object.clone: the container, info and tasks objects are shared with the
	 * original.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	public String getNameAndId() {
		return getName() + " (" + getId() + ")";
	}

	public WidgetsViewExternalResources getExternalResources() {
		return externalResources;
	}

	public void setExternalResources(WidgetsViewExternalResources externalResources) {
		this.externalResources = externalResources;
	}
	
	/**
	 * Appends the sanitized name to GADGETS_EXPORT_PATH with no separator added here and makes the
	 * result absolute; a null name gives null.
	 */
	public static String getExportPathDefault(String dashboardName) {
		if(dashboardName!=null) {
			String dashboardNameForExportPath = ZalmerioUtil.replaceSpecialCharectersFromId(dashboardName);
			return new File(
					WidgetsDataManager.GADGETS_EXPORT_PATH + dashboardNameForExportPath)
					.getAbsolutePath();
		}
		return null;
	}

	/**
	 * Group id, exposed in toJsonObject as "groupId".
	 */
	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}
	
}
