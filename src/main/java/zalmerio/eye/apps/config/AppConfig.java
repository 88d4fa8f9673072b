/*
 * Holds one App's settings, read from and written back to an App XML element, together with its
 * dashboards and the groups that organise them. setConfiguration reads the scalar attributes, then
 * data sources, then dashboards, then groups, and last hides the dashboards whose group is
 * unselected. A dashboard is either inline or loaded from a file resolved against parentFolder,
 * and it may be layered on a linked template file. Two lists are kept: allDashboardsList holds
 * every loaded dashboard and is what gets saved, while dashboardsList is the visible subset used
 * by lookups, log-id collection and visibility checks. Group selection is kept in a separate
 * per-app file whose flags override the main configuration, and getConfiguration rewrites that
 * file and rebuilds the visible list as a side effect.
 */
package zalmerio.eye.apps.config;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.ModuleMemberPermissions;
import zalmerio.eye.apps.manager.AppsManager;
import zalmerio.eye.apps.util.AppsAdminHelper;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.data.filters.query.inputs.InputQueryInfoRequest;
import zalmerio.eye.search.SearchQueryParseRequest;
import zalmerio.eye.search.SearchQueryParseResponse;
import zalmerio.eye.search.SearchUtil;
import zalmerio.eye.security.ZalmerioSecurityManager;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.UserContextManager;
import zalmerio.eye.site.widgets.data.WidgetDataFilter;
import zalmerio.eye.site.widgets.data.WidgetDataGlobalCacheInfo;
import zalmerio.eye.site.widgets.view.WidgetsView;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.util.datasources.ZalmerioDataSources;

/**
 * Serializable, but parentFolder and dataSources are transient, so a deserialized instance has no
 * folder and getDataSources falls back to an empty object until one is set again.
 */
public class AppConfig extends Configurator implements Serializable, Cloneable {
	
	private static final long serialVersionUID = -2227213954300820783L;

	protected static Logger log = Logger.getLogger(AppConfig.class);
	
	/**
	 * These defaults serve both as field initial values and as attribute fallbacks in
	 * setConfiguration, so a missing attribute and a fresh object agree.
	 */
	public static final String DEFAULT_APP_BOX_COLOR = "green";
	public static final String APP_BOX_IDENTIFIER_TYPE_TEXT = "text";
	public static final String APP_BOX_IDENTIFIER_TYPE_IMAGE = "image";
		
	public static final String APP_TAG = "App";
	public static final String DASHBOARDS_TAG = "Dashboards";

	public static final String PATH_ATT = "path"; // relative to the App configuration file path

	public static final String ID_ATT = "id";	
	public static final String NAME_ATT = "name";
	public static final String DESC_ATT = "description";
	public static final String VERSION_ATT = "version";
	public static final String ZALMERIO_VERSION_ATT = "zalmerioSupportVersion";
	public static final String OWNER_ATT = "owner";
	public static final String CREATED_TIME_ATT = "createdTime";
	public static final String LAST_UPDATE_TIME_ATT = "lastUpdateTime";
	public static final String TIME_FRAME_ATT = "timeFrame";
	public static final String DATA_GENERATION_INTERVAL_ATT = "dataGenerationInterval";
	public static final String MONITOR_APP_LINK_NAME_ATT = "monitorAppLinkName";
	public static final String MONITOR_APP_LINK_CONTEXT_ATT = "monitorAppLinkContext";
	public static final String APP_BOX_COLOR_ATT = "appBoxColor";
	public static final String APP_BOX_IDENTIFIER_TYPE = "appBoxIdentifierType";
	public static final String APP_BOX_ABBREVIATION_ATT = "appBoxAbbreviation";
	public static final String APP_BOX_IMAGE_NAME_ATT = "appBoxImageName";
	public static final String EDIT_BY_ADMIN_ONLY_ATT = "editByAdminOnly";
	public static final String EDITABLE_ATT = "editable";
	public static final String APP_TEMPLATE_ID_ATT = "appTemplateId";
	public static final String DEFAULT_DASHBOARD_ATT = "defaultDashboard";
	
	/**
	 * Comma-separated list; an absent attribute yields the single entry default, while a present
	 * but empty one leaves the array as it was.
	 */
	public static final String PREDEFINED_TIME_FRAMES_ATT = "predefinedTimeFrames";

	/**
	 * Names of the generated orphan group: DASHBOARDS when the app has at most one group, OTHERS
	 * otherwise; its id appends an underscore and the app id, and groups with either id are
	 * skipped when saving.
	 */
	public static final String DEFAULT_DASHBOARD_GROUP = "DASHBOARDS";
	public static final String ADDITIONAL_DASHBOARD_GROUP = "OTHERS";
	
	public static final String DATA_LIMIT_TIME = "dataLimitTime"; 
	
	protected String id = ""; 
	protected String name = ""; 
	protected String desc = ""; 
	protected int version = 1; 
	protected String zalmerioSupportVersion = null;
	protected String owner = null; // APP user owner
	/**
	 * -1 marks an unset time; getConfiguration omits the attribute in that case, and the same
	 * holds for lastUpdateTime.
	 */
	protected long createdTime = -1; 
	protected long lastUpdateTime = -1;; 
	protected String timeFrame = null;
	protected ArrayList<WidgetsView> dashboardsList = new ArrayList<WidgetsView>(); // available to selected dashboards group
	protected ArrayList<WidgetsView> allDashboardsList = new ArrayList<WidgetsView>(); // all dashboards present in state
	protected String dataGenerationInterval = "";
	protected String monitorAppLinkName = null;
	protected String monitorAppLinkContext = null;
	protected String appBoxColor = DEFAULT_APP_BOX_COLOR;
	protected String appBoxIdentifierType = APP_BOX_IDENTIFIER_TYPE_TEXT;
	protected String appBoxAbbreviation = null;
	protected String appBoxImageName = null;	
	/**
	 * Folder of the App file; dashboard paths, linked template files and the box image path are
	 * all resolved against it.
	 */
	protected transient File parentFolder = null;
	protected transient ZalmerioDataSources dataSources = null;
	/**
	 * Neither setConfiguration nor getConfiguration in this class reads or writes it; only the
	 * accessors touch it.
	 */
	protected ModuleMemberPermissions permissions = null;
	protected WidgetDataGlobalCacheInfo globalCacheInfo = null;
	protected boolean editByAdminOnly = false;
	protected boolean editable = true;
	protected MenuActions menuActions = null;
	protected String appTemplateId = null;
	/**
	 * Not taken from an XML attribute: createAppConfig copies it from the container, and
	 * createInitRequest forwards it to every dashboard.
	 */
	protected boolean predefined = false; // is Predefined in configuration file
	protected String defaultDashboard;
	/**
	 * Null until groups load; loadDashboardsGroupsElement then guarantees a list, which may end
	 * with the generated orphan group.
	 */
	protected List<DashboardsGroup> dashboardsGroups = null;
	protected String[] predefinedTimeFrames = null;
	/**
	 * -1 by default; only positive values are written back, so a value of 0 is not saved and
	 * reloads as -1.
	 */
	protected long dataLimitTime = -1;
	
	
	@Override
	public String getTagName() {
		return APP_TAG;
	}
	
	
	/* (non-Javadoc)
	 * @see zalmerio.eye.util.Configurator#setConfiguration(org.w3c.dom.Element)
	 */
	@Override
	public void setConfiguration(Element elem) {		
		// Loads as a non-template, so dashboard template links are followed.
		setConfiguration(elem, false);
	}
	
	
	/**
	 * With isTemplate true, loadDashboardsElement does not follow dashboardTemplateLink references
	 * from dashboard files.
	 */
	public void setConfiguration(Element elem, boolean isTemplate) {		
		super.setConfiguration(elem);
		
		// All scalar attributes are read before dashboards load, because createInitRequest copies
		// id, timeFrame, owner and dataLimitTime into each dashboard's init request.
		setId(XMLUtil.getAttribute(elem, ID_ATT, null));
		setName(XMLUtil.getAttribute(elem, NAME_ATT, null));
		// A missing description becomes null rather than the field's initial empty string, so
		// getConfiguration then omits it.
		setDesc(XMLUtil.getAttribute(elem, DESC_ATT, null));
		setVersion(XMLUtil.getAttribute(elem, VERSION_ATT, 1));
		setZalmerioSupportVersion(XMLUtil.getAttribute(elem, ZALMERIO_VERSION_ATT, null));
		setOwner(XMLUtil.getAttribute(elem, OWNER_ATT, null));
		setCreatedTime(XMLUtil.getAttribute(elem, CREATED_TIME_ATT, -1L));
		setLastUpdateTime(XMLUtil.getAttribute(elem, LAST_UPDATE_TIME_ATT, -1L));
		setTimeFrame(XMLUtil.getAttribute(elem, TIME_FRAME_ATT, null));
		setDataGenerationInterval(XMLUtil.getAttribute(elem, DATA_GENERATION_INTERVAL_ATT, null));
		setMonitorAppLinkName(XMLUtil.getAttribute(elem, MONITOR_APP_LINK_NAME_ATT, null));
		setMonitorAppLinkContext(XMLUtil.getAttribute(elem, MONITOR_APP_LINK_CONTEXT_ATT, null));
		setAppBoxColor(XMLUtil.getAttribute(elem, APP_BOX_COLOR_ATT, DEFAULT_APP_BOX_COLOR));
		setAppBoxIdentifierType(XMLUtil.getAttribute(elem, APP_BOX_IDENTIFIER_TYPE, APP_BOX_IDENTIFIER_TYPE_TEXT));
		setAppBoxAbbreviation(XMLUtil.getAttribute(elem, APP_BOX_ABBREVIATION_ATT, null));
		setAppBoxImageName(XMLUtil.getAttribute(elem, APP_BOX_IMAGE_NAME_ATT, null));
		setEditByAdminOnly(XMLUtil.getAttribute(elem, EDIT_BY_ADMIN_ONLY_ATT, false));
		setEditable(XMLUtil.getAttribute(elem, EDITABLE_ATT, true));
		setAppTemplateId(XMLUtil.getAttribute(elem, APP_TEMPLATE_ID_ATT, null));
		setDefaultDashboard(XMLUtil.getAttribute(elem, DEFAULT_DASHBOARD_ATT, null));
		setDataLimitTime(XMLUtil.getAttribute(elem, DATA_LIMIT_TIME, -1L));
		
		// Data sources are set before the dashboards load for the same reason: each init request
		// carries them.
		Element appSourcesElem = XMLUtil.getFirstElementByTagName(elem, "DataSources");
		if (appSourcesElem != null) {
			ZalmerioDataSources dataSources = new ZalmerioDataSources();
			dataSources.setConfiguration(appSourcesElem);
			setDataSources(dataSources);
		}
		loadAllDashboardsAndGroups(isTemplate, elem);
		
		Element globalCacheElem = XMLUtil.getFirstElementByTagName(elem, "WidgetsDataGlobalCacheInfo");
		 if ( globalCacheElem != null) {
        	 globalCacheInfo = new WidgetDataGlobalCacheInfo();
        	 globalCacheInfo.setConfiguration(globalCacheElem);
		 }
		 
		 Element menuActionsElem = XMLUtil.getFirstElementByTagName(elem, "MenuActions");
		 if ( menuActionsElem != null) {
			 menuActions = new MenuActions();
			 menuActions.setConfiguration(menuActionsElem);
		 }
		 
		 // Example: "a,b" gives {"a","b"} with no trimming, so "a, b" keeps a leading space; a
		 // missing attribute gives {"default"}; an empty string keeps the previous array, which is
		 // null on a fresh object.
		 String predefinedTimeFramesStr = XMLUtil.getAttribute(elem, PREDEFINED_TIME_FRAMES_ATT, null);
		 if ( predefinedTimeFramesStr != null) {
			 if ( predefinedTimeFramesStr.length() > 0) {
				 setPredefinedTimeFrames(predefinedTimeFramesStr.split(","));
			 }
		 }
		 else {
			 setPredefinedTimeFrames(new String[] {"default"});
		 }
	}

	/**
	 * get all the ids of an dashboard group item
	 * @param item
	 * @return
	 */
	private Collection<String> getAllDashboardIdsForItem(DashboardsGroupItem item) {
		// The HashSet drops duplicates when one dashboard appears in several nested groups.
		Collection<String> dashboardIds = new HashSet<>();
		getAllIdsFromItem(dashboardIds, item);
		return dashboardIds;
	}
	
	/**
	 * Recurses through nested groups; only items that are not DashboardsGroup instances contribute
	 * their own id.
	 */
	private void getAllIdsFromItem(Collection<String> dashboardIds, DashboardsGroupItem item) {
		if (item instanceof DashboardsGroup) {
			DashboardsGroup dashboardsGroup = (DashboardsGroup) item;
			for (DashboardsGroupItem dashboardsGroupItem : dashboardsGroup.getItems()) {
				getAllIdsFromItem(dashboardIds, dashboardsGroupItem);
			}
		} else {
			dashboardIds.add(item.getId());
		}
	}
	
	/**
	 * Only dashboardsList shrinks; allDashboardsList keeps every dashboard, so hidden ones are
	 * still saved.
	 */
	private void removeUnselectedDashboards() {
		// The group list read here carries the effective selection, taken from the per-app
		// selection file when it exists.
		Set<String> dashboardsIdsToRemove = getNotSelectedDashboardIds(getDashboardsGroupsFromFileIfPresent());
		if (!dashboardsIdsToRemove.isEmpty()) {
			dashboardsList.removeIf(dashboard -> dashboardsIdsToRemove.contains(dashboard.getId()));
		}
	}
	
	private Set<String> getNotSelectedDashboardIds(List<DashboardsGroup> dashboardsGroups) {
		Set<String> dashboardsIdsToRemove = new HashSet<>();
		// Group ids in this.dashboardsGroups must be unique, since Collectors.toMap throws
		// IllegalStateException on a duplicate key; the map lets the selection read from the file
		// be copied onto the in-memory groups by id.
		Map<String, DashboardsGroup> idToDashboardsGroup = this.dashboardsGroups.stream()
				.collect(Collectors.toMap(DashboardsGroupItem::getId, dashboardsGroup1 -> dashboardsGroup1));
		for (DashboardsGroup dashboardsGroup : dashboardsGroups) {
			DashboardsGroup origDashboardGroup = idToDashboardsGroup.get(dashboardsGroup.getId());
			if (origDashboardGroup != null) {
				// Copying the flag keeps this.dashboardsGroups in step with the file; when no file
				// exists both lists hold the same objects, so the copy changes nothing.
				origDashboardGroup.setSeleceted(dashboardsGroup.isSeleceted());
			}
			// Selected groups add nothing, while every leaf dashboard id under an unselected group
			// is collected, nested subgroups included.
			if (dashboardsGroup.isSeleceted()) {
				continue;
			}
			List<DashboardsGroupItem> items = dashboardsGroup.getItems();
			for (DashboardsGroupItem item : items) {
				dashboardsIdsToRemove.addAll(getAllDashboardIdsForItem(item));
			}
		}
		return dashboardsIdsToRemove;
	}
	
	private void loadDashboardsGroupsElement (Element elem) {
		Set<String> alreadyGroupedDashboards = new HashSet<>();
		// An existing non-empty list is kept and appended to, so calling this twice on one object
		// adds the groups again.
		if (CollectionUtils.isEmpty(dashboardsGroups)) {
			dashboardsGroups = new ArrayList<DashboardsGroup>();
		}

		Element dashboardsGroupsElem = XMLUtil.getFirstElementByTagName(elem, "DashboardsGroups");
		if ( dashboardsGroupsElem != null) {
			List dashboardsGroupElemList = XMLUtil.getChildsElementsByTagName(dashboardsGroupsElem, "DashboardsGroup");
			if ( dashboardsGroupElemList != null) {
				for ( int i = 0; i < dashboardsGroupElemList.size(); ++i) {
					Element dashboardsGroupElem = ( Element) dashboardsGroupElemList.get( i);
					if ( dashboardsGroupElem != null) {
						DashboardsGroup group = new DashboardsGroup();
						group.setConfiguration(dashboardsGroupElem);
						dashboardsGroups.add(group);
						// Records leaf ids, descending into nested groups, so the orphan group
						// below holds only dashboards that no group names.
						updateAlreadyGroupedDashboards(alreadyGroupedDashboards, group);
					}				 
				}
			}
		}

		// Computed after all groups are added, so the orphan name reflects the final count: two or
		// more groups give OTHERS, otherwise DASHBOARDS. An empty orphan group is not added.
		DashboardsGroup orphansGroup = getOrphansDashboardsGroup(alreadyGroupedDashboards);
		if (orphansGroup != null && CollectionUtils.isNotEmpty(orphansGroup.items)) {
			dashboardsGroups.add(orphansGroup);
		}
	}

	/**
	 * get the dashboards groups from file if present, otherwise from the configuration file.
	 * if none present creates a new dashboard group and add all dashboards
	 * @return
	 */
	public List<DashboardsGroup> getDashboardsGroupsFromFileIfPresent() {
		// When the selection file is missing, the field list itself is returned rather than a
		// copy, so callers that change it change this object; that early return also skips the
		// debug log below.
		List<DashboardsGroup> dashboardsGroups = new ArrayList<>();
		try {
			File selectedDashboardsGroupsFile = getSelectedDashboardsGroupsFile();
			if (!selectedDashboardsGroupsFile.exists()) {
				// get the dashboards groups from the main configuration file
				dashboardsGroups = this.dashboardsGroups;
				return dashboardsGroups;
			} else {
				// The file holds only the groups written by saveSelectedDashboardsGroupsToFile;
				// the orphan group is rebuilt below from dashboardsList, and its name still
				// depends on the size of this.dashboardsGroups rather than of this list.
				Document doc = XMLUtil.parseXML(selectedDashboardsGroupsFile.getAbsolutePath());
				Element elem = (doc == null) ? null : doc.getDocumentElement();
				Set<String> alreadyGroupedDashboards = new HashSet<>();
				Element dashboardsGroupsElem = XMLUtil.getFirstElementByTagName(elem, "DashboardsGroups");
				if ( dashboardsGroupsElem != null) {
					List dashboardsGroupElemList = XMLUtil.getChildsElementsByTagName(dashboardsGroupsElem, "DashboardsGroup");
					if ( dashboardsGroupElemList != null) {
						for ( int i = 0; i < dashboardsGroupElemList.size(); ++i) {
							Element dashboardsGroupElem = ( Element) dashboardsGroupElemList.get( i);
							if ( dashboardsGroupElem != null) {
								DashboardsGroup group = new DashboardsGroup();
								group.setConfiguration(dashboardsGroupElem);
								dashboardsGroups.add(group);
								updateAlreadyGroupedDashboards(alreadyGroupedDashboards, group);
							}				 
						}
					}
				}

				DashboardsGroup orphansGroup = getOrphansDashboardsGroup(alreadyGroupedDashboards);
				if (orphansGroup != null && CollectionUtils.isNotEmpty(orphansGroup.items)) {
					dashboardsGroups.add(orphansGroup);
				}
			}
		} catch (Throwable t) {
			// A failure is logged, and whatever groups were parsed before it are returned.
			log.error("Could not get selected dashboards groups from the conf file", t);
		}
		if (log.isDebugEnabled()) {
			log.debug("Selected dashboards for app [" + getId() + "]: " + dashboardsGroups.stream()
					.filter(DashboardsGroup::isSeleceted)
					.map(DashboardsGroup::getName)
					.collect (Collectors.joining(",")));
		}
		return dashboardsGroups;
	}

	/**
	 * load the dashboards from the dashboards element in configuration
	 * @param isTemplate
	 * @param elem
	 */
	private void loadDashboardsElement(boolean isTemplate, Element elem) {
		// Each WidgetsView child either references a separate dashboard file through its path
		// attribute or is an inline definition; dashboards that end up without a non-empty id are
		// dropped.
		Element dashboardElem = XMLUtil.getFirstElementByTagName(elem, DASHBOARDS_TAG);
		if ( dashboardElem == null) {
			return;
		}

		List list =	XMLUtil.getChildsElementsByTagName(dashboardElem, "WidgetsView");
		if ( list == null) {
			return;
		}

		for ( int i = 0; i < list.size(); ++i) {
			Element widgetsViewElem = ( Element) list.get( i);
			if ( widgetsViewElem != null) {

				// A fresh init request is built per dashboard, so per-dashboard fields such as
				// dashboardId never carry over to the next one.
				AppInitRequest initRequest = createInitRequest();
				WidgetDataFilter dataFilter = initRequest.getDataFilter();

				try {
					WidgetsView dashboard = null;
					if (dataFilter != null) {
						try {
							// Each dashboard gets its own copy of the request's filter; if cloning
							// fails the error is ignored and the uncloned filter stays, and the
							// finally block puts the original back once this dashboard is done.
							initRequest.setDataFilter( dataFilter.clone());
						}
						catch (Exception e) {								
						}
					}					
					if ( widgetsViewElem.hasAttribute( "path")) {
						String path = widgetsViewElem.getAttribute( "path");
						if ( StringUtil.isNotEmpty( path)) {
							
							// Relative paths resolve against parentFolder, or against
							// ZALMERIO_ROOT_PATH when no folder is set; for example, parentFolder
							// /apps/a and path d1.xml give /apps/a/d1.xml.
							File dashboardFile =
								(getParentFolder() == null) ?
									new File(new File(Configuration.ZALMERIO_ROOT_PATH), path) :
									new File(getParentFolder(), path);
							
							File linkFile = null;
							try {
								Document doc = XMLUtil.parseXML( dashboardFile.getAbsolutePath());
					    		if ( doc != null) {
					    			Element e = doc.getDocumentElement();
					    			if ( e != null) {

					    				Element viewElem = XMLUtil.getFirstElementByTagName( e, "WidgetsViewInfo");
					    				// A template link is followed only for non-templates, only
					    				// when the view info carries both dashboardTemplateLink
					    				// and id, and only when parentFolder is set; the template
					    				// file is the link name plus .xml beside the App file.
					    				if (!isTemplate && viewElem != null ) {
					    					String linkableDashboard = XMLUtil.getAttribute( viewElem, "dashboardTemplateLink", null); 
					    					String id = XMLUtil.getAttribute( viewElem, "id", null);
					    					if ( StringUtil.isNotEmpty( linkableDashboard) && StringUtil.isNotEmpty( id)) {
						    					if (getParentFolder() != null) {					    						
					    							linkFile =
					    								new File(
					    									getParentFolder(), 
					    									linkableDashboard + ".xml");
					    							
					    							dashboard = getLinkDashboard(initRequest, linkFile, linkableDashboard, id);
						    					}
					    					}
				    					}
					    				
					    				// With a link, the same object is configured twice, first
					    				// from the template file and then from the dashboard's own
					    				// file, so its own settings are applied after the
					    				// template's.
					    				if (dashboard == null) {
					    					dashboard = new WidgetsView();
					    				}
					    				
					    				// setFile replaces the template file that getLinkDashboard
					    				// set, so the dashboard is saved back by its own path.
					    				dashboard.setFile( dashboardFile);
						    			dashboard.setConfiguration( e, initRequest);
					    			}		    			
					    		}
							} catch ( Exception e) {
								// Parse and load failures are logged, and processing continues
								// with the inline fallback below.
								log.error( "Failed to load dashboard " + ( ( linkFile == null) ? "" : ( dashboardFile + " with link dashboard " + linkFile)), e);
							} finally {
								// Clearing the link fields means the inline fallback below is
								// configured without any link information.
								initRequest.setDashboardId( null);
								initRequest.setLinkableDashboard( null);
							}
						}
					}
					// Reached when there is no path attribute, the path is empty, or the file
					// produced no dashboard; the WidgetsView element itself is then used as the
					// definition.
					if ( dashboard == null) {
						dashboard = new WidgetsView();
						dashboard.setConfiguration( widgetsViewElem, initRequest);
					}
					if ( StringUtil.isNotEmpty( dashboard.getId())) {
						addDashboard( dashboard);
					}
				} finally {
					initRequest.setDataFilter( dataFilter);
				}
			}
		}
	}
	
	/**
	 * Get link dashboard of a dashboard
	 * @param initRequest
	 * @param linkFile
	 * @param linkableDashboard
	 * @param id
	 * @return
	 */
	private WidgetsView getLinkDashboard(
		AppInitRequest initRequest, File linkFile, String linkableDashboard, String id) {
    	// Returns null when the link file cannot be parsed or has no root, leaving the caller to
    	// build a plain dashboard; dashboardId and linkableDashboard are set on the shared request
    	// just before configuring, and the caller clears them afterwards.
    	WidgetsView dashboard = null;
    	
    	Document linkDoc = XMLUtil.parseXML( linkFile.getAbsolutePath());
    	if ( linkDoc != null) {
    		Element linkElem = linkDoc.getDocumentElement();
    		if ( linkElem != null) {
    			dashboard = new WidgetsView();
    			dashboard.setFile( linkFile);
    			initRequest.setDashboardId( id);
    			initRequest.setLinkableDashboard( linkableDashboard);
    			dashboard.setConfiguration( linkElem, initRequest);
    		}
    	}
		
    	return dashboard;
	}
	
	/**
	 * update the already grouped dashboards
	 * @param alreadyGroupedDashboards
	 * @param group
	 */
	private void updateAlreadyGroupedDashboards (Set<String> alreadyGroupedDashboards, DashboardsGroup group) {
		// Unlike the no-argument getOrphansDashboardsGroup, this descends into nested groups, so a
		// dashboard listed only in a subgroup still counts as grouped.
		for (DashboardsGroupItem item : group.items) {
			if (item instanceof DashboardsGroup) {
				updateAlreadyGroupedDashboards (alreadyGroupedDashboards, (DashboardsGroup) item);
			} else {
				alreadyGroupedDashboards.add(item.getId());
			}
		}
	}
	
	/**
	 * return App init request created from App properties
	 * @return
	 */
	protected AppInitRequest createInitRequest() {
		// Gathers the app-level values that every dashboard of this app is configured with.
		AppInitRequest initRequest = new AppInitRequest();

		initRequest.setAppId(getId());
		initRequest.setPredefined(isPredefined());
		String appTimeFrame = getTimeFrame();
		// Both null and "default" fall back to the property widgets.defaultTimeRange, which itself
		// defaults to last#last24hours.
		if (appTimeFrame == null || appTimeFrame.equals("default")) {
			// if time frame is not specified use the default time frame defined in properties
			appTimeFrame = Configuration.getInstance().getPropertiesManager().getProperty("widgets.defaultTimeRange", "last#last24hours");
		}
		initRequest.setAppTimeFrame(appTimeFrame);
		// getDataSources() never returns null; with none configured it hands over a new empty
		// object that is not stored.
		initRequest.setAppDataSources(getDataSources());
		// A null or blank owner is left off the request.
		if ( getOwner() != null) {
			if ( getOwner().trim().length() > 0) {
				initRequest.setOwner( getOwner());
			}
		}
		initRequest.setParentFolder(getParentFolder());
		initRequest.setDataLimitTime(getDataLimitTime());
		return initRequest;
	}
	
	public String getOrphanDashboardsGroupId() {
		// Example: for app id sales, at most one group gives DASHBOARDS_sales and more give
		// OTHERS_sales, so the id changes when the group count crosses one.
		return getOrphanDashboardsGroupName() + "_" + getId();
	}
	
	/**
	 * get the name of the orphan dashboard group
	 * @return
	 */
	public String getOrphanDashboardsGroupName() {
		if (dashboardsGroups != null && dashboardsGroups.size() > 1) {
			return ADDITIONAL_DASHBOARD_GROUP;
		} else {
			return DEFAULT_DASHBOARD_GROUP;
		}
	}
	
	/**
	 * Always returns a group, possibly with no items, so callers check the items before adding it;
	 * each orphan becomes an item carrying the dashboard's id and type, in dashboardsList order.
	 */
	public DashboardsGroup getOrphansDashboardsGroup (Set<String> alreadyGroupedDashboards) {
		DashboardsGroup group = null;		
	
		group = new DashboardsGroup();
		group.setName(getOrphanDashboardsGroupName());
		group.setId(getOrphanDashboardsGroupId());
		group.setIconKey(getOrphanDashboardsGroupName().toLowerCase());
		
		// Only visible dashboards are considered, so dashboards hidden by an unselected group
		// never become orphans.
		for (WidgetsView dash: dashboardsList ) {
			if (!alreadyGroupedDashboards.contains(dash.getId())) {
				DashboardsGroupItem itm = new DashboardsGroup();
				itm.setId(dash.getId());
				itm.setType(dash.getType());				
				group.addItem(itm);
			}
		}
			
		return group;
	}
	
	/**
	 * get the orphan dashboard group, i.e the dashboards that are not in a dashboard group
	 * @return
	 */
	public DashboardsGroup getOrphansDashboardsGroup () {
		// Collects only the first-level item ids of each group.
		HashSet<String> alreadyGroupedDashboards = new HashSet<String>();
		if (getDashboardsGroups() != null) {
			for (DashboardsGroup group : getDashboardsGroups()) {		
				for (DashboardsGroupItem dash : group.items) {
					alreadyGroupedDashboards.add(dash.getId());
				}		
			}
		}
		
		return getOrphansDashboardsGroup(alreadyGroupedDashboards);
	}
	
	/**
	 * remove the orphan dashboard group, i.e the dashboards that are not in a dashboard group
	 * @param groupId
	 */
	public void removeOrphansDashboardsGroup(String groupId) {
		// Removes the first group whose id equals groupId, and any group id works, not only the
		// orphan one; nothing happens when none matches, and every group id must be non-null for
		// the comparison.
		DashboardsGroup group = null;
		if (dashboardsGroups != null && dashboardsGroups.size() > 0) {
			for (int i = 0; i < dashboardsGroups.size(); ++i) {
				group = dashboardsGroups.get(i);
				if (group.getId().equals(groupId)) {
					break;
				}
				group = null;
			}
			if (group != null) {
				dashboardsGroups.remove(group);
			}	
		}
	}
	
	/**
	 * add the orphan dashboard group, i.e the dashboards that are not in a dashboard group
	 */
	public void addOrphansDashboardsGroup() {			
		// Appends rather than replaces, so an orphan group already in the list stays; callers can
		// remove it first with removeOrphansDashboardsGroup.
		if (dashboardsGroups == null) {
			dashboardsGroups = new ArrayList<DashboardsGroup>();
		}
		DashboardsGroup orphGroup = getOrphansDashboardsGroup();
		if (orphGroup != null &&
			orphGroup.getItems() != null && 
			orphGroup.getItems().size() > 0) {

			dashboardsGroups.add(getOrphansDashboardsGroup());
			
		}
	}
	
	
	/* (non-Javadoc)
	 * @see zalmerio.eye.util.Configurator#getConfiguration(org.w3c.dom.Document)
	 */
	@Override
	public Element getConfiguration(Document doc) {
		Element elem = null;
		
		// An exact AppConfig builds a bare element, while subclasses start from the element that
		// Configurator.getConfiguration builds.
		if ( getClass().getName().equals( AppConfig.class.getName())) {
			elem = doc.createElement(getTagName());
		}
		else {
			elem = super.getConfiguration(doc);
		}
		
		if ( getId() != null) {
			elem.setAttribute(ID_ATT, getId());
		}
		if ( getName() != null) {
			elem.setAttribute(NAME_ATT, getName());
		}		
		if ( getDesc() != null) {
			elem.setAttribute(DESC_ATT, getDesc());
		}
		// version, editByAdminOnly and editable are always written; the other optional values are
		// written only when set.
		elem.setAttribute(VERSION_ATT, String.valueOf(getVersion()));
		if ( getZalmerioSupportVersion() != null) {
			elem.setAttribute(ZALMERIO_VERSION_ATT, getZalmerioSupportVersion());
		}
		if ( getOwner() != null) {
			elem.setAttribute(OWNER_ATT, getOwner());
		}
		if ( getCreatedTime() != -1) {
			elem.setAttribute(CREATED_TIME_ATT, String.valueOf(getCreatedTime()));
		}
		if ( getLastUpdateTime() != -1) {
			elem.setAttribute(LAST_UPDATE_TIME_ATT, String.valueOf( getLastUpdateTime()));
		}
		if ( getTimeFrame() != null) {
			elem.setAttribute(TIME_FRAME_ATT, getTimeFrame());
		}
		if ( getDataGenerationInterval() != null) {
			elem.setAttribute(DATA_GENERATION_INTERVAL_ATT, getDataGenerationInterval());
		}
		if ( getMonitorAppLinkName() != null) {
			elem.setAttribute(MONITOR_APP_LINK_NAME_ATT, getMonitorAppLinkName());
		}
		if ( getMonitorAppLinkContext() != null) {
			elem.setAttribute(MONITOR_APP_LINK_CONTEXT_ATT, getMonitorAppLinkContext());
		}
		if ( getAppBoxColor() != null) {
			elem.setAttribute(APP_BOX_COLOR_ATT, getAppBoxColor());
		}
		if ( getAppBoxIdentifierType() != null) {
			elem.setAttribute(APP_BOX_IDENTIFIER_TYPE, getAppBoxIdentifierType());
		}
		if ( getAppBoxAbbreviation() != null) {
			elem.setAttribute(APP_BOX_ABBREVIATION_ATT, getAppBoxAbbreviation());
		}
		if ( getAppBoxImageName() != null) {
			elem.setAttribute(APP_BOX_IMAGE_NAME_ATT, getAppBoxImageName());
		}
		elem.setAttribute(EDIT_BY_ADMIN_ONLY_ATT, String.valueOf(isEditByAdminOnly()));
		elem.setAttribute(EDITABLE_ATT, String.valueOf(isEditable()));		
		if ( getAppTemplateId() != null) {
			elem.setAttribute(APP_TEMPLATE_ID_ATT, getAppTemplateId());
		}
		if ( getDefaultDashboard() != null) {
			elem.setAttribute(DEFAULT_DASHBOARD_ATT, getDefaultDashboard());
		}
		// Only positive limits are written.
		if (dataLimitTime > 0) {
			elem.setAttribute(DATA_LIMIT_TIME, String.valueOf(getDataLimitTime()));
		}
		if ( dataSources != null) {
			Element e = dataSources.getConfiguration( doc);
			if ( e != null) {
				elem.appendChild( e);
			}
		}
		// saveDashboardsToXMLElem writes allDashboardsList, so unselected dashboards stay in the
		// saved configuration, even when every dashboard is hidden.
		if (CollectionUtils.isNotEmpty(allDashboardsList)) {
			saveDashboardsToXMLElem(doc, elem);
		}
		// Saving has side effects: the selection file is rewritten, and dashboardsList is rebuilt
		// from allDashboardsList and then narrowed by the current selection, so a selection
		// changed since load takes effect here.
		if (CollectionUtils.isNotEmpty(dashboardsGroups)) {
			savedGroupsToXMLElem (doc, elem);
			saveSelectedDashboardsGroupsToFile();
			dashboardsList.clear();
			dashboardsList.addAll(allDashboardsList);
			removeUnselectedDashboards();
		}
	
		
		if ( globalCacheInfo != null) {
			Element globalCacheElem = globalCacheInfo.getConfiguration( doc);
			if ( globalCacheElem != null) {
				elem.appendChild( globalCacheElem);
			}
		}

		if ( menuActions != null) {
			Element menuActionsElem = menuActions.getConfiguration( doc);
			if ( menuActions != null) {
				elem.appendChild( menuActionsElem);
			}
		}
		
		// Example: {"a","b"} is written as "a,b"; a null or empty array writes nothing, which
		// reloads as {"default"}.
		if (predefinedTimeFrames != null && predefinedTimeFrames.length > 0) {
			StringBuilder builder = new StringBuilder();
			for (String timeFrame : predefinedTimeFrames) {
				if (builder.length() > 0) {
					builder.append(",");
				}
				builder.append(timeFrame);
			}
			elem.setAttribute(PREDEFINED_TIME_FRAMES_ATT, builder.toString());
		}
		
		return elem;
	}
	
	/**
	 * A dashboard loaded from a file is saved as a path reference when parentFolder is set; any
	 * other dashboard is saved in full through its own getConfiguration.
	 */
	public void saveDashboardsToXMLElem(Document doc, Element elem) {
		Element dashboardsElem = doc.createElement(DASHBOARDS_TAG);
		if ( dashboardsElem != null) {
			for ( int i = 0; i < allDashboardsList.size(); ++i) {
				WidgetsView dashboard = allDashboardsList.get( i);
				Element dashElem = null;
				
				if ( getParentFolder() != null && dashboard.getFile() != null) {
					File f = dashboard.getFile();
					String name = f.getName();
					// A file directly inside parentFolder is saved by bare name, e.g. d1.xml;
					// otherwise its absolute path is used, with a leading ZALMERIO_ROOT_PATH
					// removed when present.
					if ( !getParentFolder().equals(f.getParentFile())) {
						
						name = f.getAbsolutePath();
						if ( name.startsWith(Configuration.ZALMERIO_ROOT_PATH)) {
							name =  name.substring(Configuration.ZALMERIO_ROOT_PATH.length());
						}
					}
					
					dashElem = doc.createElement( "WidgetsView");
					dashElem.setAttribute( PATH_ATT, name);
				}
				else {
					dashElem = dashboard.getConfiguration(doc);
				}
				
				if ( dashElem != null) {
					dashboardsElem.appendChild( dashElem);
				}
			}
			elem.appendChild( dashboardsElem);
		}
	}	
	
	/**
	 * The order matters: dashboards load before groups because the orphan group is built from
	 * dashboardsList, and groups must exist before removeUnselectedDashboards reads
	 * this.dashboardsGroups.
	 */
	public void loadAllDashboardsAndGroups(boolean isTemplate, Element appElem) {
		loadDashboardsElement(isTemplate, appElem);
		loadDashboardsGroupsElement(appElem);
		removeUnselectedDashboards();
	}
	
	public void saveSelectedDashboardsGroupsToFile() {
		try {
			// Writes a standalone document whose App root holds only DashboardsGroups; the
			// generated orphan group is excluded, so with only orphans the root stays empty.
			Document docForSelected = XMLUtil.buildXml();
			Element appElemForSelected = docForSelected.createElement( getTagName());
			docForSelected.appendChild( appElemForSelected);
			savedGroupsToXMLElem(docForSelected, appElemForSelected);
			File selectedDashboardsGroupsFile = getSelectedDashboardsGroupsFile();
			File selectedDashboardsGroupsDir = selectedDashboardsGroupsFile.getParentFile();
			// Missing folders and the file are created first; any exception is logged, and the
			// selection is then not saved.
			if (!selectedDashboardsGroupsDir.exists()) {
				selectedDashboardsGroupsDir.mkdirs();
			}
			if (!selectedDashboardsGroupsFile.exists()) {
				selectedDashboardsGroupsFile.createNewFile();
			}
			XMLUtil.saveXml(docForSelected, selectedDashboardsGroupsFile);
		} catch (Exception e) {
			log.error("Could not save the selected ids for app " + getId(), e);
		}
	}
	
	/**
	 * get the only the selected groups(check box groups) Ids from all groups of an app
	 * @param dashboardsGroups
	 * @return
	 */
	public Set<String> getOnlySelectedGroups(List<DashboardsGroup> dashboardsGroups) {
		// Only top-level groups are examined, not nested subgroups.
		Set<String> selectedGroupsIds = new HashSet<String>();
		if (CollectionUtils.isNotEmpty(dashboardsGroups)) {
			for (DashboardsGroup dashboardsGroup : dashboardsGroups) {
				if (dashboardsGroup.isSeleceted()) {
					String sdgId = dashboardsGroup.getId();
					selectedGroupsIds.add(sdgId);
				}
			}
		}
		return selectedGroupsIds;
	}
	
	/**
	 * return the file that contains the ids of selected dashboard groups
	 * @return
	 */
	public File getSelectedDashboardsGroupsFile() {
		// One file per app, named after the app id (e.g. sales.xml), so the id must be set before
		// this is called.
		return new File(AppsManager.SELECTED_DASHBOARDS_GROUPS_DIR, getId() + ".xml");
	}
	
	private void savedGroupsToXMLElem(Document doc, Element elem) {
		Element dashboardsGroupsElem = doc.createElement("DashboardsGroups");
		if ( dashboardsGroupsElem != null) {
			for ( int i = 0; i < dashboardsGroups.size(); ++i) {
				DashboardsGroup group = dashboardsGroups.get(i);
				// The generated orphan group is skipped under either of its possible ids, so it is
				// rebuilt on each load rather than persisted.
				if (!group.getId().equals(DEFAULT_DASHBOARD_GROUP + "_" + getId()) &&
					!group.getId().equals(ADDITIONAL_DASHBOARD_GROUP + "_" + getId())) {
					Element dashElem = group.getConfiguration(doc);
					if ( dashElem != null) {
						dashboardsGroupsElem.appendChild( dashElem);
					}
				}
			}
			// An empty DashboardsGroups element is not appended.
			if (dashboardsGroupsElem.getChildNodes().getLength() > 0) {
				elem.appendChild( dashboardsGroupsElem);
			}
		}
	}
	
	public HashMap<String, String> resetIds() {
		return resetIds(true);
	}
	
	/**
	 * Clears the app id and, per dashboard, either its full id reset through WidgetsView.resetIds
	 * or just its id. The returned map gives name to old id for visible dashboards, captured
	 * before the reset, and duplicate names keep the last id. addDashboard puts the same instance
	 * in both lists, so such dashboards are reset twice.
	 */
	public HashMap<String, String> resetIds(boolean resetGadgetIds) {			
		HashMap<String, String> dashboards = new HashMap<String, String> ();
		
		setId( null);
		if ( dashboardsList != null) {
			for ( WidgetsView dashboard : dashboardsList) {
				dashboards.put(dashboard.getName(), dashboard.getId());
				if (resetGadgetIds) {
					dashboard.resetIds();
				} else {
					dashboard.setId( null);
				}
			}
		}
		if ( allDashboardsList != null) {
			for ( WidgetsView dashboard : allDashboardsList) {
				if (resetGadgetIds) {
					dashboard.resetIds();
				} else {
					dashboard.setId( null);
				}
			}
		}
		
		return dashboards;
	}
	
	public static AppConfig createAppConfigFromParent( 
		File parentFolder, Element elem, AppContainer container, boolean isTemplate) {
		// Uses only the first App element below elem; if there is none, the result is null.
		Element e = XMLUtil.getFirstElementByTagName( elem, AppConfig.APP_TAG);
		return createAppConfig( parentFolder, e, container, isTemplate);
	}
	
    public static AppConfig createAppConfig( 
    	File parentFolder, Element elem, AppContainer container, boolean isTemplate) {
    	if ( elem == null) {
    		return null;
    	}
    	
    	AppConfig result = null;    	
		
	    // DOM getAttribute returns an empty string for a missing attribute, so an absent classKey
	    // selects a plain AppConfig.
	    String classKey = elem.getAttribute("classKey");
    	
    	if ( classKey != null && classKey.length() != 0) {		    		
    		// The inherited createInstance builds the subclass; the cast throws ClassCastException
    		// if the object is not an AppConfig.
    		result = (AppConfig) createInstance( classKey);		    			   			    		
    	}
    	else {
    		result = new AppConfig();			    		    		
    	}
    	
	    if ( result == null) {
	    	log.error( "Failed to load object of AppConfig from classKey " + classKey);
	    	return null;
	    }
	    // parentFolder and predefined are set before setConfiguration, because dashboard loading
	    // resolves paths against the folder and copies predefined into each init request.
	    result.setParentFolder( parentFolder);
	    if ( container != null) {
	    	result.setPredefined( container.isPredefined());
	    }
    	result.setConfiguration( elem, isTemplate);		    	
    
    	return result;
    }
    
    /**
     * get the list of all log ids present in all non-private dashboards 
     * @return
     */
    public Set getAllDashboardsLogIds() {
    	// Private dashboards and hidden ones are left out; the result is the union of the
    	// remaining dashboards' gadget log ids.
    	Set allDashboardsLogIds = new HashSet();
    	
    	if ( dashboardsList != null) {
    		for ( int i = 0; i < dashboardsList.size(); ++i) {
    			WidgetsView dashboard = dashboardsList.get( i);
    			if ( !dashboard.isPrivate()) {
    				Set dashboardLogIds = dashboard.getAllGadgetsLogIds();
    				if ( dashboardLogIds != null) {
    					allDashboardsLogIds.addAll( dashboardLogIds);
    				}
    			}
    		}
    	}
    	
    	return allDashboardsLogIds;
    }
    
    /**
     * get the log ids of each dashboard, keyed by dashboard id
     * @return
     */
    public HashMap<String, Set> getAllDashboardsLogIdsByDashboard() {
    	// Unlike getAllDashboardsLogIds, this includes private dashboards; dashboards with null
    	// log ids are omitted, and a repeated dashboard id keeps the last set.
    	HashMap<String, Set> allDashboardsLogIds = new HashMap<String, Set>();
    	
    	if ( dashboardsList != null) {
    		for ( int i = 0; i < dashboardsList.size(); ++i) {
    			WidgetsView dashboard = dashboardsList.get( i);    		
				Set dashboardLogIds = dashboard.getAllGadgetsLogIds();
				if ( dashboardLogIds != null) {
					allDashboardsLogIds.put( dashboard.getId(), dashboardLogIds);
				}    			    			
    		}
    	}
    	
    	return allDashboardsLogIds;
    }
    
    
	/* (non-Javadoc)
	 * @see java.lang.Object#clone()
	 */
	@Override
    protected Object clone() throws CloneNotSupportedException {
		// New list objects let the clone add or remove dashboards without changing the original,
		// but the WidgetsView instances inside are shared, and other references stay as
		// super.clone leaves them.
		AppConfig result = (AppConfig) super.clone();
		if ( dashboardsList != null) {
			result.dashboardsList = new ArrayList(dashboardsList);
		}
		if ( allDashboardsList != null) {
			result.allDashboardsList = new ArrayList(allDashboardsList);
		}

    	return result;
    }
	

	public String getId() {
		return id;
	}


	public void setId(String id) {
		this.id = id;
	}


	public String getName() {
		return name;
	}


	public void setName(String name) {
		this.name = name;
	}
	

	public int getVersion() {
		return version;
	}


	public void setVersion(int version) {
		this.version = version;
	}

	
	public String getZalmerioSupportVersion() {
		return zalmerioSupportVersion;
	}


	public void setZalmerioSupportVersion(String zalmerioSupportVersion) {
		this.zalmerioSupportVersion = zalmerioSupportVersion;
	}


	public String getOwner() {
		return owner;
	}


	public void setOwner(String owner) {
		this.owner = owner;
	}


	public long getCreatedTime() {
		return createdTime;
	}


	public void setCreatedTime(long createdTime) {
		this.createdTime = createdTime;
	}


	public long getLastUpdateTime() {
		return lastUpdateTime;
	}


	public void setLastUpdateTime(long lastUpdateTime) {
		this.lastUpdateTime = lastUpdateTime;
	}


	public String getTimeFrame() {
		return timeFrame;
	}


	public void setTimeFrame(String timeFrame) {
		this.timeFrame = timeFrame;
	}


	public ArrayList<WidgetsView> getDashboardsList() {
		return dashboardsList;
	}
	
	
	/**
	 * Looks only at visible dashboards.
	 */
	public boolean hasPrivateDashboards() {
		if ( dashboardsList != null) {
			for ( int i = 0; i < dashboardsList.size(); ++i) {
				WidgetsView view = dashboardsList.get( i);
				if ( view.isPrivate()) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	public WidgetsView getDashboardById( String dashboardId) {
		if ( dashboardsList != null) {
			for ( int i = 0; i < dashboardsList.size(); ++i) {
				WidgetsView view = dashboardsList.get( i);
				// Exact, case-sensitive match, and every dashboard id in the list must be non-null
				// since equals is called on it.
				if ( view.getId().equals( dashboardId)) {
					return view;
				}
			}
		}
		
		return null;
	}
	
	
	public WidgetsView getDashboardByIdIgnoreCase( String dashboardId) {
		if ( dashboardsList != null) {
			for ( WidgetsView view : dashboardsList) {
				if ( view.getId().equalsIgnoreCase( dashboardId)) {
					return view;
				}
			}
		}
		
		return null;
	}
	
	
	public WidgetsView getDashboardByName( String dashboardName) {
		if ( dashboardsList != null) {
			for ( int i = 0; i < dashboardsList.size(); ++i) {
				WidgetsView view = dashboardsList.get( i);
				// Case-insensitive name match that returns the first visible dashboard whose name
				// matches.
				if ( view.getName().equalsIgnoreCase( dashboardName.toLowerCase())) {
					return view;
				}
			}
		}
		
		return null;
	}


	/**
	 * Replaces only the visible list; allDashboardsList is untouched, so what gets saved does not
	 * change.
	 */
	public void setDashboardsList(ArrayList<WidgetsView> dashboardsList) {
		this.dashboardsList = dashboardsList;
	}
	
	
	/**
	 * The same instance goes into both lists, so later changes to it show in both.
	 */
	public void addDashboard( WidgetsView dashboard) {
		dashboardsList.add( dashboard);
		allDashboardsList.add( dashboard);
	}
	
	
	public void updateDashboard( WidgetsView dashboard, ArrayList<WidgetsView> dashboardsList) {
		boolean foundDashboard = false;
		// Replaces the first entry with the same id in place, keeping its position, or appends
		// when none matches.
		for ( int i = 0; i < dashboardsList.size(); ++i) {
			WidgetsView view = dashboardsList.get( i);
			if ( view.getId().equals( dashboard.getId())) {
				foundDashboard = true;
				dashboardsList.set( i, dashboard);
				break;
			}				
		}
		if ( !foundDashboard) {
			dashboardsList.add( dashboard);				
		}
	}
	
	
	/**
	 * Applies replace-or-append to both lists, so a new dashboard also becomes visible.
	 */
	public void updateDashboard( WidgetsView dashboard) {
		updateDashboard( dashboard, dashboardsList);
		updateDashboard( dashboard, allDashboardsList);
	}
	
	
	public WidgetsView removeDashboard( String dashboardId, ArrayList<WidgetsView> dashboardsList) {
		for ( int i = 0; i < dashboardsList.size(); ++i) {
			WidgetsView dashboard = dashboardsList.get( i);
			if ( dashboard.getId().equals( dashboardId)) {
				dashboardsList.remove( i);
				return dashboard;
			}				
		}
		
		return null;
	}
	
	
	public WidgetsView removeDashboard( String dashboardId) {
		// Returns the instance removed from the visible list, or null when the dashboard was only
		// in allDashboardsList.
		WidgetsView removeDashboard = removeDashboard( dashboardId, dashboardsList);
		// Remove also from all dashboards list
		removeDashboard( dashboardId, allDashboardsList);			
		return removeDashboard;
	}
	
	
	/**
	 * Checks run in order: no user context means visible, and the owner always sees the app.
	 * Otherwise deploy visibility must hold, and, when zalmerio.eye.security.logsPermissionsUsed
	 * is true (the default), the logs check must also pass.
	 */
	public boolean isVisible( UserContext userContext, Set userLogIdsSet) {
		boolean result = true;
		if ( userContext == null) {
			return result;
		}
		String owner = getOwner();
		if ( owner != null && owner.equals( userContext.getUserName())) {
			return true;
		}
		
		result = userContext.isAppDeployVisible( getId());
		boolean logsPermissionsUsed = 
			Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean( 
				"zalmerio.eye.security.logsPermissionsUsed", true);
		
		if ( result && logsPermissionsUsed) {
			result = logsMatch( userContext, userLogIdsSet);
		}
		
		return result;
	}
	
	
	protected boolean logsMatch( UserContext userContext, Set userLogIdsSet) {
		// A null set denies; a null context, or security disabled with an empty include-members
		// set, allows without checking logs.
		if ( userLogIdsSet == null) {
			return false;
		}
		
		if ( userContext == null ||
			(!ZalmerioSecurityManager.getInstance().isEnabled() &&
			 (userContext.getIncludeMembersSet() == null || userContext.getIncludeMembersSet().isEmpty()))) {
			return true;
		}
								
		boolean isVisibleByLogs = false;		
		try {
			// Starts from the log ids of visible, non-private dashboards, all of which the user
			// must be able to view.
			Set dashboardLogIdsSet = getAllDashboardsLogIds();
			
			if ( dataSources != null && !dataSources.isEmpty()) {
				boolean addSourcesToAppsLogs = 
					Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean(
						"apps.addSourcesToAppsLogs", true);
				if ( addSourcesToAppsLogs) {
					// Expanding the match-all query through the data sources shows whether they
					// narrow the search; an unchanged "*" means no extra logs are required.
					String query = dataSources.updateSearchQuery( "*");
				    if ( query != null && query.length() > 0 && !query.equals( "*")) {
				    	try {
			    			// Check logs permissions
			    			UserContext ownerUserContext = 
			    				(owner == null || owner.length() == 0) ? null : UserContextManager.getInstance().loadUserContext( owner);			    		
			    			if ( ownerUserContext != null) {	
			    				SearchQueryParseRequest parseRequest = 
			    					new SearchQueryParseRequest( ownerUserContext, query);		    				
			    				InputQueryInfoRequest inputRequest = new InputQueryInfoRequest();			    	
								parseRequest.setInputRequest( inputRequest);
			    				SearchQueryParseResponse response =
				    				SearchUtil.getSearchQueryParseResponse( parseRequest);
			    				if ( response != null) {
				    				HashMap sourcesToQueries = response.getSourcesToQueries();
		    						if ( sourcesToQueries != null && sourcesToQueries.size() > 0) {
		    							String allQuery = response.getAllQuery();
		    							// Source log ids are added only when the parse produced
		    							// per-source queries and no query spanning all logs.
		    							if ( allQuery == null || allQuery.length() == 0) {
		    								dashboardLogIdsSet.addAll( sourcesToQueries.keySet());
		    							}		    						
			    					}
			    				}			    				
			    			}
				    	}
				    	catch ( Exception e) {
							// A parse failure only skips the source logs; the check continues with
							// the dashboards' logs.
							log.error( "Failed to update data sources for app data sources with query " + query);
						}				    	
				    }
				}
			}
			
			// Example: user logs {a,b,c} against required {a,b} is visible, while required {a,d}
			// is not.
			isVisibleByLogs = userLogIdsSet.containsAll( dashboardLogIdsSet);
			if ( !isVisibleByLogs) {
				// When denied, every dashboard whose log ids are not all in the user's set gets an
				// audit record, private ones included, and the result stays false.
				HashMap<String, Set> dashboardLogIdsByDashboard = getAllDashboardsLogIdsByDashboard();
				if (!dashboardLogIdsByDashboard.isEmpty()) {
					Iterator<Map.Entry<String, Set>> it = dashboardLogIdsByDashboard.entrySet().iterator();
					Map.Entry<String, Set> entry = null;
					String dashboardId;
					Set dashboardLogIds;				
					while ( it.hasNext()) {
						entry = it.next();
						
						dashboardId = entry.getKey();
						dashboardLogIds = entry.getValue();
						
						if (!userLogIdsSet.containsAll( dashboardLogIds)) {
							Set<String> invisibleLogs = new HashSet<String>();
							invisibleLogs.addAll( userLogIdsSet);
							invisibleLogs.removeAll( dashboardLogIds);
							
							// Sorting gives a stable order in the audit text; for example, {b, a}
							// prints as a, b.
							String[] arr = invisibleLogs.toArray(new String[invisibleLogs.size()]);
							Arrays.sort(arr);
							
							StringBuilder builder = new StringBuilder();
							for ( int i = 0; i < arr.length; ++i) {					
								if ( i > 0) {
									builder.append( ", ");
								}
								builder.append(arr[i]);
							}
							
							AuditManager.getInstance().write(
								AuditConstants.BASIC_AUDIT_LEVEL,
								userContext,
								"VIEW",
								"dashboard not visible",
								"APPS",
								"the dashboard with id " + dashboardId + " of App " + getName() + " (" + getId() + ") is not visible because the user cannot view the following logs: [" + builder.toString() + "]");
						}
					}
				}
			}
		}
		catch ( Exception e) {
			// Any exception leaves the result false, because the only code after the containment
			// check runs when it is already false.
			log.error( "An error occurred while checking if logs match for app " + getName() + " (" + getId() + ")", e);
		}
		
		return isVisibleByLogs;
	}
	
	public int getNumberOfDashboards() {
		return ( dashboardsList == null) ? 0 : dashboardsList.size();
	}

	public String getDesc() {
		return desc;
	}


	public void setDesc(String desc) {
		this.desc = desc;
	}


	public String getDataGenerationInterval() {
		return dataGenerationInterval;
	}


	public void setDataGenerationInterval(String dataGenerationInterval) {
		this.dataGenerationInterval = dataGenerationInterval;
	}


	public String getMonitorAppLinkName() {
		return monitorAppLinkName;
	}


	public void setMonitorAppLinkName(String monitorAppLinkName) {
		this.monitorAppLinkName = monitorAppLinkName;
	}


	public String getMonitorAppLinkContext() {
		return monitorAppLinkContext;
	}


	public void setMonitorAppLinkContext(String monitorAppLinkContext) {
		this.monitorAppLinkContext = monitorAppLinkContext;
	}


	public String getAppBoxColor() {
		return appBoxColor;
	}


	public void setAppBoxColor(String appBoxColor) {
		this.appBoxColor = appBoxColor;
	}


	public String getAppBoxIdentifierType() {
		return appBoxIdentifierType;
	}


	public void setAppBoxIdentifierType(String appBoxIdentifierType) {
		this.appBoxIdentifierType = appBoxIdentifierType;
	}


	public String getAppBoxAbbreviation() {
		return appBoxAbbreviation;
	}


	public void setAppBoxAbbreviation(String appBoxAbbreviation) {
		this.appBoxAbbreviation = appBoxAbbreviation;
	}


	public String getAppBoxImageName() {
		return appBoxImageName;
	}


	public void setAppBoxImageName(String appBoxImageName) {
		this.appBoxImageName = appBoxImageName;
	}
	
	public String getApppBoxImagePath() {
		return AppsAdminHelper.getImagePath( parentFolder, appBoxImageName);
	}


	public File getParentFolder() {
		return parentFolder;
	}


	public void setParentFolder(File parentFolder) {
		this.parentFolder = parentFolder;
	}

	
	public ZalmerioDataSources getDataSources() {
		return getDataSources(false);
	}
	
	
	/**
	 * With create false and nothing configured, a new empty object is returned but not stored, so
	 * changes to it are lost; with create true it is stored and reused.
	 */
	public ZalmerioDataSources getDataSources(boolean create) {
		if ( dataSources == null) {
			if ( !create) {
				return new ZalmerioDataSources();
			}
			dataSources = new ZalmerioDataSources();
		}
		return dataSources;
	}


	public void setDataSources(ZalmerioDataSources dataSources) {
		this.dataSources = dataSources;
	}


	public ModuleMemberPermissions getPermissions() {
		return permissions;
	}


	public void setPermissions(ModuleMemberPermissions permissions) {
		this.permissions = permissions;
	}


	public WidgetDataGlobalCacheInfo getGlobalCacheInfo() {
		return globalCacheInfo;
	}


	public void setGlobalCacheInfo(WidgetDataGlobalCacheInfo globalCacheInfo) {
		this.globalCacheInfo = globalCacheInfo;
	}
	
	
	/**
	 * The sanitized name is appended directly to APPS_EXPORT_PATH with no separator added, and the
	 * result is made absolute; a null name gives null.
	 */
	public static String getExportPathDefault(String appName) {
		if (appName != null) {
			String appNameForExportPath = ZalmerioUtil.replaceSpecialCharectersFromId(appName);
			return new File( AppsManager.APPS_EXPORT_PATH + appNameForExportPath).getAbsolutePath();
		}
		return null;
	}

	public boolean isEditByAdminOnly() {
		return editByAdminOnly;
	}


	public void setEditByAdminOnly(boolean editByAdminOnly) {
		this.editByAdminOnly = editByAdminOnly;
	}


	public boolean isEditable() {
		return editable;
	}


	public void setEditable(boolean editable) {
		this.editable = editable;
	}
	
	public MenuActions getMenuActions() {
		return menuActions;
	}


	public void setMenuActions(MenuActions menuActions) {
		this.menuActions = menuActions;
	}


	public String getAppTemplateId() {
		return appTemplateId;
	}


	public void setAppTemplateId(String appTemplateId) {
		this.appTemplateId = appTemplateId;
	}


	public boolean isPredefined() {
		return predefined;
	}


	public void setPredefined(boolean predefined) {
		this.predefined = predefined;
	}


	public String getDefaultDashboard() {
		return defaultDashboard;
	}


	public void setDefaultDashboard(String defaultDashboard) {
		this.defaultDashboard = defaultDashboard;
	}


	public List<DashboardsGroup> getDashboardsGroups() {
		return dashboardsGroups;
	}


	public void setDashboardsGroups(List<DashboardsGroup> dashboardsGroups) {
		this.dashboardsGroups = dashboardsGroups;
	}


	public String[] getPredefinedTimeFrames() {
		return predefinedTimeFrames;
	}


	public void setPredefinedTimeFrames(String[] predefinedTimeFrames) {
		this.predefinedTimeFrames = predefinedTimeFrames;
	}
	

	public long getDataLimitTime() {
		return dataLimitTime;
	}


	public void setDataLimitTime(long dataLimitTime) {
		this.dataLimitTime = dataLimitTime;
	}
	
	
	/**
	 * Each first-level item id is replaced by the map's value for that old id, and an id missing
	 * from the map becomes null; items inside nested groups are not visited.
	 */
	public void upadteDashboardGroupsIds( HashMap<String, String> dashboardIds) {
		if ( getDashboardsGroups() != null) {
			for ( DashboardsGroup group : getDashboardsGroups()) {
				for ( DashboardsGroupItem dash : group.items) {
					dash.setId(dashboardIds.get(dash.getId()));
				}
			}
		}		
	}
}
