/*
 * Loads widget, gadget, filter-group, chart-configuration and dashboard definitions from XML files
 * under the configuration tree into in-memory maps, and serves lookups, saves and deletions
 * against them. getIntsance builds the single instance by running the loaders in a fixed order and
 * then wrapping the loaded dashboards in a WidgetsDataManager. Each loader reads the system
 * directory, then the user directory, into a fresh map and swaps the field in one assignment. User
 * entries therefore replace system ones with the same id, while chart configurations and filter
 * groups are merged instead. checkForUpdate polls FileWatchers to reload, and getAllDashboardsList
 * re-reads dashboards once reloadInterval has passed.
 */
package zalmerio.eye.site.widgets;

import jakarta.servlet.http.HttpServletRequest;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.text.SimpleDateFormat;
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
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.config.PropertyManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.apps.manager.AppsManager;
import zalmerio.eye.automation.tasks.TaskData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.scheduler.MultiScheduledOperation;
import zalmerio.eye.scheduler.SchedulingMgr;
import zalmerio.eye.scheduler.ZalmeRioScheduleFactory;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.security.ZalmerioSecurityManager;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.UserContextManager;
import zalmerio.eye.site.UserEnvironment;
import zalmerio.eye.site.ui.charts.view.ChartConfiguration;
import zalmerio.eye.site.ui.charts.view.ChartUIOption;
import zalmerio.eye.site.widgets.actions.WidgetActionExecuter;
import zalmerio.eye.site.widgets.data.WidgetsDataCache;
import zalmerio.eye.site.widgets.data.WidgetsDataManager;
import zalmerio.eye.site.widgets.gadgets.GadgetFilter;
import zalmerio.eye.site.widgets.gadgets.GadgetFilterGroup;
import zalmerio.eye.site.widgets.gadgets.GadgetSpecData;
import zalmerio.eye.site.widgets.gadgets.GadgetUserPref;
import zalmerio.eye.site.widgets.view.ExportWidgetsViewJobBuilder;
import zalmerio.eye.site.widgets.view.WidgetLayout;
import zalmerio.eye.site.widgets.view.WidgetsView;
import zalmerio.eye.site.widgets.view.WidgetsViewLayout;
import zalmerio.eye.site.widgets.view.common.WidgetsViewTask;
import zalmerio.eye.site.widgets.view.common.WidgetsViewTasks;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.FileWatcher;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.util.cluster.ClusterUtil;

public class ZalmeRioWidgetsManager 
{
protected static final Logger log = Logger.getLogger(ZalmeRioWidgetsManager.class);
	
	/**
	 * Null until the first getIntsance call and again after reload(); the next getIntsance call
	 * then builds a fresh instance.
	 */
	private static ZalmeRioWidgetsManager current = null;
	
	/**
	 * getGadgetSpecUrls puts this prefix before "<widget id>.xml", and getGadgetSpec strips it to
	 * find a local gadget.xml. Spec URLs without the prefix are opened as remote URLs.
	 */
	public static final String GADGET_SPEC_URL_PREFIX = "portal/gadgets/";
	
	public static final String WIDGETS_PATH = Configuration.ZALMERIO_ROOT_PATH + "conf/ui/widgets";
	public static final String APPS_GADGETS_PATH = Configuration.ZALMERIO_ROOT_PATH + "conf/ui/apps/gadgets";
	public static final String APPS_LAYOUTS_PATH = Configuration.ZALMERIO_ROOT_PATH + "conf/ui/apps/layouts";
	
	/**
	 * Component directory that the widget and gadget loaders skip unless
	 * graph.load.widget.component is true.
	 */
	private static final String CONNECTED_GRAPH_DIR_NAME = "connectedGraph";
	
	// Parent directory of system modular components
	public File WIDGETS_SYSTEM_PATH = new File(APPS_GADGETS_PATH + "/components/system").getAbsoluteFile();
	// Parent directory of user modular components
	public static File WIDGETS_USER_PATH =  new File(APPS_GADGETS_PATH + "/components/user").getAbsoluteFile();
	// Parent directory of system dashboards
	public File DASHBOARDS_SYSTEM_PATH =  new File(WIDGETS_PATH + "/layout/system").getAbsoluteFile();
	// Parent directory of user dashboards
	public File DASHBOARDS_USER_PATH = new File(WIDGETS_PATH + "/layout/user").getAbsoluteFile();
	// Modular components system filters file
	public File FILTERS_SYSTEM_FILE =  new File(WIDGETS_SYSTEM_PATH + "/filters.xml").getAbsoluteFile();
	// Modular components user filters file
	public File FILTERS_USER_FILE =  new File(WIDGETS_USER_PATH + "/filters.xml").getAbsoluteFile();
	// Parent directory of system layouts 
	public File CHARTS_LAYOUTS_SYSTEM_PATH = new File(APPS_GADGETS_PATH + "/layouts/system").getAbsoluteFile();
	// Parent directory of user layouts 
	public File CHARTS_LAYOUTS_USER_PATH = new File(APPS_GADGETS_PATH + "/layouts/user").getAbsoluteFile();
	
	/**
	 * checkForUpdate polls this pair; a change in either components directory reloads gadgets,
	 * widgets and filter groups.
	 */
	protected FileWatcher systemWidgetsWatcher = new FileWatcher(WIDGETS_SYSTEM_PATH);
	protected FileWatcher userWidgetsWatcher = new FileWatcher(WIDGETS_USER_PATH);
	
	protected FileWatcher systemDashboardsWatcher = new FileWatcher(DASHBOARDS_SYSTEM_PATH);
	protected FileWatcher userDashboardsWatcher = new FileWatcher(DASHBOARDS_USER_PATH);
	
	/**
	 * A change in either filters.xml rebuilds the filter groups in checkForUpdate.
	 */
	protected FileWatcher systemFiltersWatcher = new FileWatcher(FILTERS_SYSTEM_FILE);
	protected FileWatcher userFiltersWatcher = new FileWatcher(FILTERS_USER_FILE);
	
	/**
	 * A change in either chart layouts directory reloads all chart configurations.
	 */
	protected FileWatcher systemChartsConfigurationsWatcher = new FileWatcher(CHARTS_LAYOUTS_SYSTEM_PATH);
	protected FileWatcher userChartsConfigurationsWatcher = new FileWatcher(CHARTS_LAYOUTS_USER_PATH);
	
	/**
	 * Maps the gadget id, which is the gadget's directory name, to its GadgetSpecData. loadGadgets
	 * replaces the whole map, and saveGadgetSpecData installs a modified copy, so a reader holding
	 * the old map never sees it change.
	 */
	protected HashMap gadgets = new HashMap();
	/**
	 * Maps the widget id taken from widget.xml to its ZalmeRioWidget; loadWidgets replaces the
	 * whole map.
	 */
	protected HashMap widgets = new HashMap();
	/**
	 * Key is "viewType;id" from getDashboardUniqueId and the value is a WidgetsView. Unlike the
	 * other maps, updateWidgetsView and removeWidgetsView change this one in place.
	 */
	protected HashMap dashboards = new HashMap();
	/**
	 * Order: groups from the system filters file in file order, then new groups from the user
	 * file, then groups that updateUserFilters creates for gadget filters.
	 */
	protected List<GadgetFilterGroup> filterGroups = new ArrayList<GadgetFilterGroup>();
	/**
	 * Same-id configurations from the system and user layout directories are merged into one
	 * entry.
	 */
	protected HashMap<String, ChartConfiguration> chartsConfigurations = new HashMap<String, ChartConfiguration>();
	
    /**
     * Time of the last dashboard directory scan. The initial -1 makes the first interval check
     * true; it stays -1 if no dashboard directory exists, and then every getAllDashboardsList call
     * rescans.
     */
    protected long lastDashboardsCheck = -1;
	/**
	 * Minimum number of milliseconds between disk rescans of dashboards in getAllDashboardsList;
	 * the default is 5000.
	 */
	protected long reloadInterval = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("widgets.reloadInterval", 5000);
	protected boolean loadGraphGadget = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("graph.load.widget.component", false);
	// When true, dashboards are refreshed from the user context manager instead of being reloaded from disk
	protected boolean useUserContextManager = false;
	/**
	 * Set once by getIntsance. If the real one cannot be built, it falls back to a manager over an
	 * empty dashboards array.
	 */
	private WidgetsDataManager widgetsDataManager;
	
	/**
	 * Lives in each user's environment folder; only its first line, the dashboard id, is read
	 * back.
	 */
	public static final String HOME_PAGE_DASHBOARD_ID_FILE_NAME = "homePageDashboardId.prop";
	
	/**
	 * ModulePrefs attribute names read from gadget specs in loadGadgets(HttpServletRequest).
	 */
	public static final String MODULE_PREFS_TAG = "ModulePrefs";
	public static final String TITLE_ATT = "title";
	public static final String DESCRIPTION_ATT = "description";
	public static final String GADGET_TYPE_ATT = "gadgetType";
	public static final String GADGET_IMAGE_TYPE_ATT = "gadgetImageType";
	public static final String POSITION_ATT = "position";
	public static final String SHOW_IN_DASHBOARDS_ATT = "showInDashboards";
	public static final String COMPONENT_ATT = "component";
	public static final String ALLOW_MORE_THAN_ONE_INSTANCE_IN_DASHBOARD_ATT = "allowMoreThanOneInstanceInDashboard";
	public static final String SECURE_ACTION_ID_ATT = "secureActionId";
	public static final String FILTERS_ATT = "filters";
	
	public static final String UI_PREFS_TAG = "UIPrefs";
	public static final String CHART_ID_ATT = "chartId";
	
	public final int EXPORT_WIDGETS_VIEW_MISFIRE_INSTRUCTION = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("widgets.export.quartz.misfireInstruction", 1);
	
	/**
	 * Instances come only from getIntsance. Field initializers run here, creating the watchers and
	 * reading the interval and graph properties.
	 */
	private ZalmeRioWidgetsManager() 
	{
		
	}
	
	/**
	 * The method is synchronized and also re-checks inside a class lock, so one thread builds the
	 * instance. Loader errors are logged and the instance is still published with whatever was
	 * loaded.
	 */
	public static synchronized ZalmeRioWidgetsManager getIntsance()
	{
		if (current == null)
		{
			synchronized (ZalmeRioWidgetsManager.class) 
			{
				if (current == null)
				{
					ZalmeRioWidgetsManager tmp = new ZalmeRioWidgetsManager();
					try
					{
						// Order matters: loadGadgetFilters ends in updateUserFilters, which reads
						// the gadgets map, so loadGadgets must run first.
						tmp.loadChartsConfigurations();
						tmp.loadGadgets();
						tmp.loadGadgetFilters();
						tmp.loadWidgets();
						tmp.loadDashboards();
					}
					catch (Throwable e) 
					{
						log.error("Failed to load widgets and dasboards in zalmerio widgets manager", e);
					}
					
					try
					{
						WidgetsDataManager widgetsDataManager = new WidgetsDataManager(tmp.getAllDashboards() == null ? new WidgetsView[0] : tmp.getAllDashboards());
						tmp.widgetsDataManager = widgetsDataManager;
					}
					catch (Throwable e) 
					{
						log.error("Failed to create WidgetsDataManager in zalmerio widgets manager", e);
						// Keeps widgetsDataManager non-null, so getWidgetsDataCache and
						// getSystemWidgetsDataCache can delegate to it.
						tmp.widgetsDataManager = new WidgetsDataManager(new WidgetsView[0]);
					}
					
					// Assigned only after all loading, so no caller gets a half-built instance.
					current = tmp;
				}
			}
		}
		
		return current;
	}
	
	/**
	 * Existing references to the old instance keep working; only the next getIntsance call
	 * rebuilds from disk.
	 */
	public static synchronized void reload() 
	{
		current = null;
	}
	
	/**
	 * The array follows HashMap iteration order and is not sorted.
	 */
	public WidgetsView[] getAllDashboards() 
	{
		List widgetsViewList = getAllDashboardsList();
		if (widgetsViewList != null)
		{
			return (WidgetsView[]) widgetsViewList.toArray(new WidgetsView[widgetsViewList.size()]);
		}
		
		return new WidgetsView[0];
	}
	
	/**
	 * Returns a new list on each call, so callers such as getWidgetsViewList may remove entries
	 * from it freely.
	 */
	public List getAllDashboardsList() 
	{
		List widgetsViewList = new ArrayList();
			
		if (dashboards != null)
		{
			// If need to return most recent configuration for each user
			// this is true for example if user config changed but system global configuration not changed yet
			if (useUserContextManager)
			{
				// Re-attaches each view to the user's current context held by UserContextManager,
				// re-initialising the view only when that context's contents differ.
				Iterator it = dashboards.values().iterator();
				UserContextManager userContextMgr = UserContextManager.getInstance();
				while (it.hasNext()) 
				{
					WidgetsView widgetsView = (WidgetsView) it.next();
					UserContext userContext = widgetsView.getUserContext();
					if (userContext != null)
					{
						String userName = userContext.getUser().getUser().getName();
						UserContext serUserContext = userContextMgr.getUserContext(userName);
						// The identity test skips the comparison when the view already holds the
						// registered context object.
						if (serUserContext != null && serUserContext != userContext)
						{
							if (!UserContext.userContextsEquals(userContext, serUserContext)) 
							{
								widgetsView.setUserContext(serUserContext);
								widgetsView.init();
							}
						}
					}
						
					widgetsViewList.add(widgetsView);
				}
			}
			else
			{
				// Reload the dashboards from disk once the reload interval has passed
				if (System.currentTimeMillis() - lastDashboardsCheck > reloadInterval)
				{
					// Example: with the default 5000 ms, a last scan at t=10000 and a call at
					// t=15001 gives 5001 > 5000, so it rescans; a call at t=15000 does not.
					// loadDashboards swaps in a new map before the addAll below reads it.
					loadDashboards();
				}
				widgetsViewList.addAll(dashboards.values());
			}
			
		}

		return widgetsViewList;
	}
	
	/**
	 * The user pass runs second and puts into the same map, so a user widget whose id matches a
	 * system widget replaces it.
	 */
	protected synchronized void loadWidgets() 
	{
		HashMap newWidgets = new HashMap();
		loadWidgets(newWidgets, WIDGETS_SYSTEM_PATH, true);
		loadWidgets(newWidgets, WIDGETS_USER_PATH, false);
		
		widgets = newWidgets;
	}
	
	/**
	 * Only subdirectories are considered. A directory is skipped when it is the connected-graph
	 * one while that is disabled, or when it is listed in widgets.ignoreIds. A directory without a
	 * loadable widget.xml is left out.
	 */
	protected void loadWidgets(HashMap map, File dir, boolean isSystem) 
	{
		if (!dir.exists()) return;
		
		File[] files = dir.listFiles();
		if (files != null)
		{
			// Comma separated directory names of widgets that should not be loaded
			String ignoreWidgets = Configuration.getInstance().getPropertiesManager().getProperty("widgets.ignoreIds", "");
			HashSet<String> ignoreSet = null;
			// The property is split on commas and each part is trimmed, so " a, b" ignores "a" and
			// "b". An empty value leaves ignoreSet null and nothing is ignored.
			if (ignoreWidgets != null && ignoreWidgets.length() > 0)
			{
				String[] arr = ignoreWidgets.split(",");
				ignoreSet = new HashSet<String>();
				for (String s : arr) 
				{
					s = s.trim();
					ignoreSet.add(s);
				}
			}
			
			for (int i = 0; i < files.length; i++) 
			{
				File widgetDir = files[i];
				if (widgetDir.isDirectory())
				{
					String name = widgetDir.getName();
					// Both name checks are exact and case-sensitive.
					if (!loadGraphGadget && CONNECTED_GRAPH_DIR_NAME.equals(name)) {continue;}
					if (ignoreSet != null && ignoreSet.contains(name)) {continue;}
					
					ZalmeRioWidget widget = loadWidget(widgetDir);
					if (widget != null) 
					{
						widget.setSystem(isSystem);
						// The key is the id the widget reports from its configuration, not the
						// directory name.
						map.put(widget.getId(), widget);
					}
				}
			}
		}
	}
	
	/**
	 * Returns null when widget.xml is absent, yields no document or root element, or fails to
	 * parse; parse errors are logged, not thrown.
	 */
	protected ZalmeRioWidget loadWidget(File widgetDir) 
	{
		File f = new File(widgetDir, "widget.xml").getAbsoluteFile();
		ZalmeRioWidget result = null;
		try
		{
			if (f.exists())
			{
				Document doc = XMLUtil.parseXML(f.getAbsolutePath());
				if (doc != null)
				{
					Element elem = doc.getDocumentElement();
					if (elem != null)
					{
						result = new ZalmeRioWidget();
						result.setWidgetFile(f);
						result.setConfiguration(elem);
					}
				}
			}
		}
		catch(Exception e)
		{
			log.error("Failed to load widget " + f, e);
			result = null;
		}
		
		return result;
	}
	
	public ZalmeRioWidget getWidget(String id) 
	{
		return (ZalmeRioWidget) widgets.get(id);
	}
	
	public ZalmeRioWidget[] getUserWidgets(HttpServletRequest request, String layoutKey) 
	{
		UserContext context = UserEnvironment.getUserContext(request);
		String user = (context != null && context.getUser() != null && context.getUser().getUser() != null) ? context.getUser().getUser().getName() : "noSecurity";
		// The environment folder path and the key are joined by plain string concatenation.
		File f = new File(ZalmerioUtil.getUserEnvFolderForUsername(user) + layoutKey + ".xml").getAbsoluteFile();
		if (!f.exists())
		{
			f = new File(WIDGETS_PATH + "/layout/user/" + layoutKey + ".xml").getAbsoluteFile();
		}
		if (!f.exists())
		{
			f = new File(WIDGETS_PATH + "/layout/system/" + layoutKey + ".xml").getAbsoluteFile();
		}
		
		// With no layout file in any of the three places, the result is an empty array, never
		// null.
		if (!f.exists()) {return new ZalmeRioWidget[0];}
		
		WidgetsViewLayout layout = new WidgetsViewLayout();
		layout.setKey(layoutKey);
		try
		{
			Document doc = XMLUtil.parseXML(f.getAbsolutePath());
			if (doc != null)
			{
				Element e = doc.getDocumentElement();
				if (e != null)
				{
					layout.setConfiguration(e);
				}
			}
		}
		catch(Exception e)
		{
			// A parse failure is logged, and the loop below then runs over the layout as
			// configured so far.
			log.error("Failed to load widgets view layout", e);
		}
		
		ArrayList result = new ArrayList();
		WidgetLayout[] layouts = layout.getWidgetsLayout();
		for (int i = 0; i < layouts.length; i++) 
		{
			WidgetLayout widgetLayout = layouts[i];
			ZalmeRioWidget widget = getWidget(widgetLayout.getWidgetId());
			if (widget != null)
			{
				// A widget with no view or no policy is shown to everyone.
				if (widget.getView() == null || 
						widget.getView().getPolicy() == null || 
						widget.getView().getPolicy().isAllowToView(request))
				{
					result.add(widget);
				}
			}
		}
		
		return (ZalmeRioWidget[]) result.toArray(new ZalmeRioWidget[result.size()]);
	}
	
	/**
	 * Same system-then-user order as loadWidgets, so a user gadget directory replaces a system one
	 * with the same name.
	 */
	protected synchronized void loadGadgets() 
	{
		HashMap newGadgets = new HashMap();
		loadGadgets(newGadgets, WIDGETS_SYSTEM_PATH, true);
		loadGadgets(newGadgets, WIDGETS_USER_PATH, false);
		
		gadgets = newGadgets;
	}
	
	/**
	 * Unlike loadWidgets, the ignore checks run before the directory test; the key is the
	 * directory name, which loadGadgetSpecData(File) uses as the id.
	 */
	protected void loadGadgets(HashMap map, File dir, boolean isSystem) 
	{
		if (!dir.exists()) return;
		
		File[] files = dir.listFiles();
		if (files != null)
		{
			// Comma separated directory names of gadgets that should not be loaded
			String ignoreWidgets = Configuration.getInstance().getPropertiesManager().getProperty("widgets.ignoreIds", "");
			HashSet<String> ignoreSet = null;
			if (ignoreWidgets != null && ignoreWidgets.length() > 0)
			{
				String[] arr = ignoreWidgets.split(",");
				ignoreSet = new HashSet<String>();
				for (String s : arr) 
				{
					s = s.trim();
					ignoreSet.add(s);
				}
			}
			
			for (int i = 0; i < files.length; i++) 
			{
				File gadgetDir = files[i];
				
				String name = gadgetDir.getName();
				if (!loadGraphGadget && CONNECTED_GRAPH_DIR_NAME.equals(gadgetDir.getName())) {continue;}
				if (ignoreSet != null && ignoreSet.contains(name)) {continue;}
				
				if (gadgetDir.isDirectory())
				{
					GadgetSpecData gadget = loadGadgetSpecData(gadgetDir);
					if (gadget != null) 
					{
						map.put(gadget.getId(), gadget);
					}
				}
			}
		}
	}
	
	/**
	 * Gathers the comma-separated filters of user gadgets and files each into a filter group,
	 * creating missing groups in filterGroups. Example: filters "Alerts,net->Firewall,alerts" give
	 * the list ["Alerts", "net->Firewall"]; the second "alerts" is a case-insensitive duplicate.
	 * It is called only from loadGadgetFilters, after filterGroups holds the freshly loaded list.
	 */
	protected void updateUserFilters() 
	{
		ArrayList<String> list = new ArrayList<String>();
		HashSet<String> set = new HashSet<String>();
		Iterator iterator = gadgets.values().iterator();
		while (iterator.hasNext()) 
		{
			GadgetSpecData gadget = (GadgetSpecData) iterator.next();
			if (gadget.isUser())
			{
				String filters = gadget.getFilters(); 
				if (filters != null && filters.length() > 0)
				{
					String[] arr = filters.split(",");
					if (arr != null && arr.length > 0)
					{
						for (int i = 0; i < arr.length; i++) 
						{
							String string = arr[i];
							// Entries are compared lowercased but not trimmed, so " a" and "a"
							// count as different filters.
							if (!set.contains(string.toLowerCase()))
							{
								set.add(string.toLowerCase());
								list.add(string);
							}
						}
					}
				}
			}
		}
		
		if (list.size() > 0)
		{
			HashMap<String, GadgetFilterGroup> groupsMap = new HashMap<String, GadgetFilterGroup>();
			
			GadgetFilterGroup currGroup = null;
			for (int i = 0; i < filterGroups.size(); i++) 
			{
				GadgetFilterGroup group = filterGroups.get(i);
				// Group ids are indexed lowercased so the lookups below, which lowercase their
				// input, can find them.
				groupsMap.put(group.getId().toLowerCase(), group);
			}

			// Filters without a "group->" part go to this group, looked up once by its cleaned id,
			// bare or with "group_" in front. The default name is "predefinedTypes".
			String customFiltersGoup = Configuration.getInstance().getPropertiesManager().getProperty("apps.gadgets.filters.customDefaultGroup", "predefinedTypes");
			if (customFiltersGoup != null && customFiltersGoup.length() > 0)
			{
				String id = ZalmerioUtil.replaceSpecialCharectersFromId(customFiltersGoup.toLowerCase());
				currGroup = groupsMap.get(id);
				if (currGroup == null)
				{
					currGroup = groupsMap.get("group_" + id);
				}
			}
			
			for (int j = 0; j < list.size(); j++) 
			{
				String str = list.get(j);
				
				GadgetFilterGroup group = currGroup;
				// Only the first two parts count: "a->b->c" files filter "b" under group "a".
				String[] filterWithGroup = str.split("->");
				if (filterWithGroup.length > 1)
				{
					str = filterWithGroup[1];
					String groupId = ZalmerioUtil.replaceSpecialCharectersFromId(filterWithGroup[0].toLowerCase());
					group = groupsMap.get(groupId);
					if (group == null)
					{
						group = groupsMap.get("group_" + groupId);
					}
					if (group == null)
					{
						group = new GadgetFilterGroup();
						// New group ids always start with "group_", the second form the lookups
						// try, so a later filter naming the same group finds it.
						if (!groupId.startsWith("group_"))
						{
							groupId = "group_" + groupId;
						}
						group.setId(groupId);
						group.setName(filterWithGroup[0]);
						filterGroups.add(group);
						groupsMap.put(group.getId().toLowerCase(), group);
					}
				}
				else
				{
					// The default group is created lazily on the first ungrouped filter and then
					// reused through currGroup.
					if (currGroup == null && customFiltersGoup != null && customFiltersGoup.length() > 0)
					{
						currGroup = new GadgetFilterGroup();
						String id = ZalmerioUtil.replaceSpecialCharectersFromId(customFiltersGoup.toLowerCase());
						if (!id.startsWith("group_"))
						{
							id = "group_" + id;
						}
						currGroup.setId(id);
						currGroup.setName(customFiltersGoup);
						filterGroups.add(currGroup);
						group = currGroup;
						groupsMap.put(group.getId().toLowerCase(), group);
					}
				}
				
				// group stays null only when customDefaultGroup is empty, and then ungrouped
				// filters are dropped.
				if (group != null)
				{
					GadgetFilter filter = new GadgetFilter();
					// The filter id joins the group's display name, not its id, with the filter
					// name, e.g. "net->Firewall".
					filter.setId(group.getName() + "->" + str);
					filter.setName(str);
					group.addFilter(filter);
				}
			}
		}
	}
	
	/**
	 * Parses each gadget spec URL and applies visibility checks: showInDashboards, at least one
	 * valid component, and the secureActionId permission when security is enabled.
	 */
	protected void loadGadgets(HttpServletRequest request) 
	{
		List gadgetSpecDatasList = new ArrayList();
		
		SiteManagment mgmt = SiteManagment.getInstance();
		String[] gadgetNames = getGadgetSpecUrls(request);
		if (gadgetNames != null)
		{
			for (int i = 0; i < gadgetNames.length; i++) 
			{
				try
				{
					Element elem = getGadgetSpec(request,gadgetNames[i]);
					if (elem != null)
					{
						elem = XMLUtil.getFirstElementByTagName(elem, MODULE_PREFS_TAG);
						if (elem != null)
						{
							String name = XMLUtil.getAttribute(elem, TITLE_ATT, "");
							String description = XMLUtil.getAttribute(elem, DESCRIPTION_ATT, "");
							String gadgetType = XMLUtil.getAttribute(elem, GADGET_TYPE_ATT, null);
							if (gadgetType == null || gadgetType.length() == 0)
							{
								gadgetType = "default";
							}
							String gadgetImageType = XMLUtil.getAttribute(elem, GADGET_IMAGE_TYPE_ATT, null);
							if (gadgetImageType == null || gadgetImageType.length() == 0)
							{
								gadgetImageType = "default";
							}
							// A gadget image type with no matching jpg under the site images is
							// replaced by "default".
							File imageFile = new File(Configuration.ZALMERIO_SITE_ROOT + "images/apps/gadgets/" + gadgetImageType + ".jpg").getAbsoluteFile();
							if (!imageFile.exists())
							{
								gadgetImageType = "default";
							}
							// Gadgets without a position attribute get 500.
							int position = XMLUtil.getAttribute(elem, POSITION_ATT, 500);
							boolean showInDashboards = XMLUtil.getAttribute(elem, SHOW_IN_DASHBOARDS_ATT, true);
							if (!showInDashboards)
							{
								continue;
							}
							String component = XMLUtil.getAttribute(elem, COMPONENT_ATT, null);
							if (component != null)
							{
								// "a,b" keeps the gadget if any listed component is valid. An
								// empty attribute skips the check because of the length test.
								String[] compIdsArr = component.split(","); 
								if (component.length() > 0 && compIdsArr != null && compIdsArr.length > 0)
								{
									boolean componentOk = false;
									for (int k = 0; k < compIdsArr.length; k++) 
									{
										String compId = compIdsArr[k];
										componentOk = mgmt.getZalmerioManagment().isComponentValid(compId);
										if (componentOk)
										{
											break;
										}
									}	
									if (!componentOk) {continue;}
								}
							}
							
							boolean allowMoreThanOneInstanceInDashboard = XMLUtil.getAttribute(elem, ALLOW_MORE_THAN_ONE_INSTANCE_IN_DASHBOARD_ATT, true);
							if (ZalmerioSecurityManager.getInstance().isEnabled()) 
							{
								String secureActionId = XMLUtil.getAttribute(elem, SECURE_ACTION_ID_ATT, null);
								
								UserContext context = UserEnvironment.getUserContext(request);
								if (context != null && secureActionId != null && secureActionId.length() > 0)
								{
									UserSecurity user = context.getUser();
									if (user != null && !user.isHavePermission(secureActionId)) 
									{
										continue;
									}
								}
							}
							
							String filters = XMLUtil.getAttribute(elem, FILTERS_ATT, "");
							
							GadgetSpecData specData = new GadgetSpecData();
							specData.setId(gadgetType);
							specData.setName(name);
							specData.setDescription(description);
							specData.setGadgetType(gadgetType);
							specData.setImageName(gadgetImageType);
							specData.setPosition(position);
							specData.setComponent(component);
							specData.setAllowMoreThanOneInstanceInDashboard(allowMoreThanOneInstanceInDashboard);
							specData.setFilters(filters);
							
							gadgetSpecDatasList.add(specData);
						}
					}
				}
				catch(Exception e)
				{
					log.error("Failed to parse gadget spec " + gadgetNames[i], e);
				}
			}
		}
		if (gadgetSpecDatasList.size() > 1)
		{
			Collections.sort(gadgetSpecDatasList, GadgetSpecData.GADGET_SPEC_DATA_COMPARATOR);
		}
	}
	
	/**
	 * Resolves the user from the request and delegates to the UserContext overload.
	 */
	public File getUserGadgetFile(HttpServletRequest request, String gadgetName)
	{
		UserContext context = UserEnvironment.getUserContext(request);
		return getUserGadgetFile(context, gadgetName);
	}
	
	/**
	 * Same three-place lookup as the layouts: the user's environment folder, then components/user,
	 * then components/system. Returns null when none has a gadget.xml.
	 */
	public File getUserGadgetFile(UserContext context, String gadgetName)
	{
		String user = (context != null && context.getUser() != null && context.getUser().getUser() != null) ? context.getUser().getUser().getName() : "noSecurity";
		File f = new File(ZalmerioUtil.getUserEnvFolderForUsername(user) + gadgetName + "/gadget.xml").getAbsoluteFile();
		if (!f.exists())
		{
			f = new File(APPS_GADGETS_PATH + "/components/user/" + gadgetName + "/gadget.xml").getAbsoluteFile();
		}
		if (!f.exists())
		{
			f = new File(APPS_GADGETS_PATH + "/components/system/" + gadgetName + "/gadget.xml").getAbsoluteFile();
		}
		
		if (!f.exists()) {return null;}
		
		return f;
	}
	
	/**
	 * Lists one spec URL per loaded widget whose directory holds a gadget.xml; a widget with id
	 * "cpu" gives "portal/gadgets/cpu.xml". The result is sorted lexicographically. The local
	 * array here shadows the widgets field.
	 */
	public String[] getGadgetSpecUrls(HttpServletRequest request) 
	{
		ArrayList list = new ArrayList();
		Collection col = widgets.values();
		ZalmeRioWidget[] widgets = (ZalmeRioWidget[]) col.toArray(new ZalmeRioWidget[col.size()]);
		for (int i = 0; i < widgets.length; i++) 
		{
			ZalmeRioWidget zalmeRioWidget = widgets[i];
			File f = zalmeRioWidget.getWidgetDirectory();
			if (f != null && new File(f, "gadget.xml").getAbsoluteFile().exists())
			{
				list.add(GADGET_SPEC_URL_PREFIX + zalmeRioWidget.getId() + ".xml");
			}
		}
		String[] result = (String[]) list.toArray(new String[list.size()]);
		if (result.length > 1)
		{
			Arrays.sort(result);
		}
		
		return result;
	}
	
	@Deprecated
	public GadgetSpecData[] getGadgetSpecDatas(HttpServletRequest request) 
	{
		UserContext context = UserEnvironment.getUserContext(request);
		return getGadgetSpecDatas(context);
	}
	
	/**
	 * Filters the loaded gadgets and sorts the survivors with GADGET_SPEC_DATA_COMPARATOR. It
	 * drops version 0, showInDashboards false, no valid component, and a missing secureActionId
	 * permission. The permission check runs only when security is enabled and a context is given,
	 * so a null context skips it.
	 */
	public GadgetSpecData[] getGadgetSpecDatas(UserContext context)
	{
		// Return within context of specific user widgets 
		List gadgetSpecDatasList = new ArrayList();
		
		SiteManagment mgmt = SiteManagment.getInstance();
		Iterator<GadgetSpecData> it = gadgets.values().iterator();
		while (it.hasNext()) 
		{
			GadgetSpecData gadgetSpecData = it.next();
			{
				// Don't show gadgets with version 0
				if (gadgetSpecData.getVersion() == 0) continue;
				
				if (!gadgetSpecData.isShowInDashboards())
				{
					continue;
				}
				
				String component = gadgetSpecData.getComponent();
				if (component != null)
				{
					String[] compIdsArr = component.split(","); 
					if (component.length() > 0 && compIdsArr != null && compIdsArr.length > 0)
					{
						boolean componentOk = false;
						for (int k = 0; k < compIdsArr.length; k++) 
						{
							String compId = compIdsArr[k];
							componentOk = mgmt.getZalmerioManagment().isComponentValid(compId);
							if (componentOk)
							{
								break;
							}
						}	
						if (!componentOk) {continue;}
					}
					
				}
					if (ZalmerioSecurityManager.getInstance().isEnabled()) 
					{
						String secureActionId = gadgetSpecData.getSecureActionId();
						
						if (context != null && secureActionId != null && secureActionId.length() > 0)
						{
							UserSecurity user = context.getUser();
							if (user != null && !user.isHavePermission(secureActionId)) 
							{
								continue;
							}
						}
					}
				
				gadgetSpecDatasList.add(gadgetSpecData);
			}
		}
		
		if (gadgetSpecDatasList.size() > 1)
		{
			Collections.sort(gadgetSpecDatasList, GadgetSpecData.GADGET_SPEC_DATA_COMPARATOR);
		}
		
		return 	(GadgetSpecData[]) gadgetSpecDatasList.toArray(new GadgetSpecData[gadgetSpecDatasList.size()]);
	}
	
	/**
	 * Lookup in the current map only; nothing is read from disk.
	 */
	public GadgetSpecData getGadgetSpecData(String id) 
	{
		return (GadgetSpecData) gadgets.get(id);
	}
	
	/**
	 * The system components directory wins when both have the id, the reverse of loadGadgets,
	 * where the user copy replaces the system one.
	 */
	public GadgetSpecData loadGadgetSpecData(String id) 
	{
		File gadgetDir = new File(WIDGETS_SYSTEM_PATH, id);
		if (!gadgetDir.exists())
		{
			gadgetDir = new File(WIDGETS_USER_PATH, id);
		}
		
		if (!gadgetDir.exists()) return null;
		
		return loadGadgetSpecData(gadgetDir);
	}
	
	/**
	 * The id is the directory name, and the spec counts as a user gadget when its parent directory
	 * is named "user" in any letter case. Failures are logged and give null.
	 */
	public GadgetSpecData loadGadgetSpecData(File gadgetDir) 
	{
		if (!gadgetDir.exists())
		{
			return null;
		}
		
		String id = gadgetDir.getName();
		boolean isUser = gadgetDir.getParentFile().getName().equalsIgnoreCase("user");
		File f = new File(gadgetDir, "gadget.xml").getAbsoluteFile();
		GadgetSpecData result = null;
		try
		{
			if (f.exists())
			{
				Document doc = XMLUtil.parseXML(f.getAbsolutePath());
				if (doc != null)
				{
					Element elem = doc.getDocumentElement();
					result = new GadgetSpecData();
					result.setId(id);
					result.setUser(isUser);
					result.setConfiguration(elem);
					updateGadgetSpecTitleImage(gadgetDir, result);
				}
			}
		}
		catch(Exception e)
		{
			log.error("Failed to load widget " + f, e);
			result = null;
		}
		
		return result;
	}
	
	/**
	 * The id comes from the gadgetId attribute of ModulePrefs, and the title image is looked for
	 * in a sibling directory named after that id. Without a gadgetId the id is null, so the File
	 * constructor throws NullPointerException, which the catch turns into a null result.
	 */
	public GadgetSpecData loadGadgetSpecData(File gadgetConfigurationFile, boolean isUser) 
	{
		if (!gadgetConfigurationFile.exists())
		{
			return null;
		}
		
		GadgetSpecData result = null;
		try
		{
			if (gadgetConfigurationFile.exists())
			{
				Document doc = XMLUtil.parseXML(gadgetConfigurationFile.getAbsolutePath());
				if (doc != null)
				{
					Element elem = doc.getDocumentElement();
					Element modulePrefsElem = XMLUtil.getFirstElementByTagName(elem, MODULE_PREFS_TAG);
					String id = modulePrefsElem != null ? XMLUtil.getAttribute(modulePrefsElem, "gadgetId", null) : null;
					
					result = new GadgetSpecData();
					result.setId(id);
					result.setUser(isUser);
					result.setConfiguration(elem);
					File gadgetDir = gadgetConfigurationFile.getParentFile();
					gadgetDir = new File(gadgetDir, id);
					updateGadgetSpecTitleImage(gadgetDir, result);
				}
			}
		}
		catch(Exception e)
		{
			log.error("Failed to load widget " + gadgetConfigurationFile, e);
			result = null;
		}
		
		return result;
	}
	
	/**
	 * Runs only when the spec's xplg_titleImageName preference default names an existing file in
	 * gadgetDir. It then records that name and a web path "images/apps/images/" + gadgetDir's path
	 * below AppsManager.APPS_DIR with forward slashes. For gadgetDir <APPS_DIR>/a/b, path0 is
	 * "/a/b".
	 */
	private void updateGadgetSpecTitleImage(File gadgetDir, GadgetSpecData spec)
	{
		if (spec != null)
		{
			GadgetUserPref userPref = spec.getUserPref("xplg_titleImageName");
			if (userPref != null)
			{
				String defaultValue = userPref.getDefaultValue();
				if (defaultValue != null && defaultValue.length() > 0)
				{
					File titleImageFile = new File(gadgetDir, defaultValue);
					if (titleImageFile.exists())
					{
						spec.setTitleImageName(defaultValue);
						String appsDir = new File(AppsManager.APPS_DIR).getAbsolutePath();
						// gadgetDir is expected to lie under APPS_DIR; that many leading
						// characters of its absolute path are cut off.
						String path0 = gadgetDir.getAbsolutePath().substring(appsDir.length());
						path0 = ZalmerioUtil.replaceAll(path0, "\\", "/");
						String path = "images/apps/images/" + path0 + "/" + defaultValue;
						spec.setTitleImagePath(path);
					}
				}
			}
		}
	}
	
	/**
	 * Writes the spec under the user components directory, named by the spec id. On success it
	 * marks the spec as a user gadget and installs it into a copy of the gadgets map, then
	 * rebuilds the filter groups. Readers iterating the old map are unaffected.
	 */
	public boolean saveGadgetSpecData(GadgetSpecData spec) 
	{
		File gadgetDir = new File(WIDGETS_USER_PATH, spec.getId());
		boolean result = saveGadgetSpecData(spec, gadgetDir);
		if (result)
		{
			synchronized (this) 
			{
				spec.setUser(true);
				HashMap gadgets = new HashMap(this.gadgets);
				gadgets.put(spec.getId(), spec);
				this.gadgets = gadgets;
				
				// Deleting an existing "tmp" file, or creating and deleting one, changes the
				// contents of the directory userWidgetsWatcher watches.
				File f = new File(WIDGETS_USER_PATH, "tmp");
				if (f.exists())
				{
					f.delete();
				}
				else
				{
					try 
					{
						f.createNewFile();
						f.delete();
					} 
					catch (IOException e) 
					{}
				}
				
				// Rebuild the filter groups so the saved gadget's filters are included
				loadGadgetFilters();
			}
		}
		
		return result;
	}
	
	/**
	 * Returns false when the directory cannot be made or gadget.xml cannot be written. A failed
	 * title-image copy is only logged and the save still returns true. A spec that builds no
	 * element is saved as an empty document.
	 */
	public boolean saveGadgetSpecData(GadgetSpecData spec, File gadgetDir) 
	{
		if (!gadgetDir.exists() && !gadgetDir.mkdirs())
		{
			return false;
		}
		
		File f = new File(gadgetDir, "gadget.xml").getAbsoluteFile();
		try
		{
			Document doc = XMLUtil.buildXml();
			if (doc != null)
			{
				Element elem = spec.getConfiguration(doc);
				if (elem != null)
				{
					doc.appendChild(elem);
				}
			}
			XMLUtil.saveXml(doc, f);
			
			String titleImageName = spec.getTitleImageName();
			String titleImagePath = spec.getTitleImagePath();
			if (titleImageName != null && titleImageName.length() > 0)
			{
				if (titleImagePath != null && titleImagePath.length() > 0)
				{
					// Here titleImagePath is read as the file-system path of the source image.
					// After the copy it is replaced by the web path built the same way as in
					// updateGadgetSpecTitleImage.
					File titleImageFile = new File(titleImagePath);
					if (titleImageFile.exists())
					{
						try 
						{
							FileUtil.copy(titleImageFile, new File(gadgetDir, titleImageName), true);
							String appsDir = new File(AppsManager.APPS_DIR).getAbsolutePath();
							String path0 = gadgetDir.getAbsolutePath().substring(appsDir.length());
							path0 = ZalmerioUtil.replaceAll(path0, "\\", "/");
							String path = "images/apps/images/" + path0 + "/" + titleImageName;
							spec.setTitleImagePath(path);
						} 
						catch (Exception e) 
						{
							log.error("Failed to copy gadget title image file " + titleImageFile.getAbsolutePath() + " when saving the gadget spec", e);
						}
					}
				}
			}
			
			return true;
		}
		catch(Exception e)
		{
			log.error("Failed to save gadget " + f, e);
			return false;
		}
	}
	
	/**
	 * Polls the watchers and reloads what changed, then lets both data caches compare against the
	 * current dashboards.
	 */
	public synchronized void checkForUpdate() 
	{
		boolean result = systemWidgetsWatcher.isFileChanged(true);
		// Each watcher call sits left of ||, so both watchers are always polled even after the
		// first reports a change.
		result = userWidgetsWatcher.isFileChanged(true) || result;
		
		if (result)
		{
			loadGadgets();
			loadWidgets();
		}
		
		// result still holds the widget outcome, so a change to the components directories also
		// rebuilds filters, which depend on user gadgets.
		result = systemFiltersWatcher.isFileChanged(true) || result;
		result = userFiltersWatcher.isFileChanged(true) || result;
		if (result)
		{
			loadGadgetFilters();
		}
		
		// result is reset here, so chart reloading depends only on the two chart watchers.
		result = systemChartsConfigurationsWatcher.isFileChanged(true);
		result = userChartsConfigurationsWatcher.isFileChanged(true) || result;
		if (result)
		{
			loadChartsConfigurations();
		}
			
		
		result = systemDashboardsWatcher.isFileChanged(true);
		result = userDashboardsWatcher.isFileChanged(true) || result;

		
		// getAllDashboards may itself rescan dashboards from disk if reloadInterval has passed.
		WidgetsDataCache cache = getWidgetsDataCache();
		if (cache != null)
		{
			cache.checkForChanged(getAllDashboards());
		}
		
		cache = getSystemWidgetsDataCache();
		if (cache != null)
		{
			cache.checkForChanged(getAllDashboards());
		}
		
	}
	
	public WidgetActionExecuter createActionExecuter(String widgetId) 
	{
		return createActionExecuter(getWidget(widgetId));
	}
	
	/**
	 * Returns null for an unknown widget; otherwise a new executor, already initialised.
	 */
	public WidgetActionExecuter createActionExecuter(ZalmeRioWidget widget) 
	{
		if (widget == null) return null;
		
		WidgetActionExecuter result = null;
		
		if (widget != null)
		{
			result = new WidgetActionExecuter(widget);
			result.init();
		}
		
		return result;
	}
	
	/**
	 * The user pass runs second, so a user dashboard with the same "viewType;id" key replaces the
	 * system one.
	 */
	protected synchronized void loadDashboards() 
	{
		HashMap newDashboards = new HashMap();
		loadDashboards(newDashboards, DASHBOARDS_SYSTEM_PATH);
		loadDashboards(newDashboards, DASHBOARDS_USER_PATH);

		dashboards = newDashboards;
	}
	
	/**
	 * Scans the "home" and "portal" subdirectories. The check time is stamped whenever dir exists,
	 * even if neither subdirectory does.
	 */
	protected void loadDashboards(HashMap map, File dir) 
	{
		if (!dir.exists()) return;
		
		loadDashboards(map, dir, "home");
		loadDashboards(map, dir, "portal");
		
		lastDashboardsCheck = System.currentTimeMillis();
	}
	
	/**
	 * Every non-directory entry is read as a dashboard. The lookup id is the file name without
	 * ".xml", but the map key uses the id the view reports.
	 */
	protected void loadDashboards(HashMap map, File dir, String viewType) 
	{
		dir = new File(dir, viewType);
		if (!dir.exists()) return;
		
		File[] files = dir.listFiles();
		if (files != null)
		{
			for (int i = 0; i < files.length; i++) 
			{
				File dashboardFile = files[i];
				if (!dashboardFile.isDirectory())
				{
					String dashboardId = dashboardFile.getName();
					if (dashboardId.endsWith(".xml"))
					{
						dashboardId = dashboardId.substring(0, dashboardId.length() - 4);
					}
					
					WidgetsView cachedView = getWidgetsView(viewType, dashboardId);
					// Reuses the view already in memory when it is at least as new as the file.
					// Example: a file modified at 1000 and a cached view stamped 1000 is reused;
					// after the file is touched at 1200, it is parsed again.
					if (cachedView != null && cachedView.getLastUpdateTime() >= dashboardFile.lastModified())
					{
						map.put(getDashboardUniqueId(viewType, cachedView.getId()), cachedView);
						continue;
					}
					
					WidgetsView view = getWidgetsView(dashboardFile);
					if (view != null) 
					{
						map.put(getDashboardUniqueId(viewType, view.getId()), view);
					}
					
				}
			}
		}
	}
	
	/**
	 * Merges system then user groups by id into a new list, assigns it, and then lets
	 * updateUserFilters append gadget-derived filters to it. The assignment must come first,
	 * because updateUserFilters reads and extends the filterGroups field.
	 */
	protected synchronized void loadGadgetFilters() 
	{
		HashMap<String, GadgetFilterGroup> newFilterGroups = new HashMap<String, GadgetFilterGroup>();
		List<GadgetFilterGroup> newFilterGroupsList = new ArrayList<GadgetFilterGroup>();
		
		loadGadgetFilters(newFilterGroups, newFilterGroupsList, FILTERS_SYSTEM_FILE);
		loadGadgetFilters(newFilterGroups, newFilterGroupsList, FILTERS_USER_FILE);

		filterGroups = newFilterGroupsList;
		
		updateUserFilters();
	}
	
	protected synchronized void loadChartsConfigurations() 
	{
		HashMap newChartsConfigurations = new HashMap();
		loadChartsConfigurations(newChartsConfigurations, CHARTS_LAYOUTS_SYSTEM_PATH, true);
		loadChartsConfigurations(newChartsConfigurations, CHARTS_LAYOUTS_USER_PATH, false);
		
		chartsConfigurations = newChartsConfigurations;
	}
	
	/**
	 * Only ".xml" files are read. A second configuration with an id already in the map, such as a
	 * user file matching a system one, is merged into the existing entry, and the merge result is
	 * stored.
	 */
	protected void loadChartsConfigurations(HashMap map, File dir, boolean isSystem) 
	{
		if (!dir.exists()) return;
		
		File[] files = dir.listFiles(new FileFilter() 
		{
			@Override
			public boolean accept(File pathname) 
			{
				return pathname.getName().endsWith(".xml");
			}
		});
		
		if (files != null)
		{
			for (int i = 0; i < files.length; i++) 
			{
				ChartConfiguration chartConfiguration = loadChartConfiguration(files[i]);
				if (chartConfiguration != null) 
				{
					if (map.containsKey(chartConfiguration.getId()))
					{
						ChartConfiguration existingChartConfiguration = (ChartConfiguration) map.get(chartConfiguration.getId());
						ChartConfiguration mergedChartConfiguration = existingChartConfiguration.merge(chartConfiguration);
						map.put(mergedChartConfiguration.getId(), mergedChartConfiguration);
					}
					else
					{
						map.put(chartConfiguration.getId(), chartConfiguration);
					}
				}
			}
		}
	}
	
	/**
	 * The id taken from the file name only gates parsing; the configuration itself supplies the id
	 * used as the map key. Parse failures are logged and give null.
	 */
	protected ChartConfiguration loadChartConfiguration(File chartLayoutFile) 
	{
		ChartConfiguration result = null;
		try
		{
			if (chartLayoutFile.exists())
			{
				String id = null;
				String fileName = chartLayoutFile.getName();
				int index = fileName.lastIndexOf(".xml");
				if (index != -1)
				{
					id = fileName.substring(0, index);
				}
				
				if (id != null)
				{
					Document doc = XMLUtil.parseXML(chartLayoutFile.getAbsolutePath());
					if (doc != null)
					{
						Element elem = doc.getDocumentElement();
						result = new ChartConfiguration();
						result.setConfiguration(elem);
					}
				}
			}
		}
		catch(Exception e)
		{
			log.error("Failed to load layout chart " + chartLayoutFile, e);
			result = null;
		}
		
		return result;
	}

	public ChartConfiguration getChartConfiguration(String id) 
	{
		return chartsConfigurations.get(id);
	}
	
	public List<GadgetFilterGroup> getFilterGroups() 
	{
		return filterGroups;
	}

	/**
	 * Replaces the list until the next loadGadgetFilters builds a new one.
	 */
	public void setFilterGroups(List<GadgetFilterGroup> filterGroups) 
	{
		this.filterGroups = filterGroups;
	}
	
	/**
	 * Reads the FilterGroup children of the file's root. A group whose raw id was already seen,
	 * for example in the system file, is merged into that first group, so the list holds one entry
	 * per id in first-seen order.
	 */
	protected synchronized void loadGadgetFilters(HashMap<String, GadgetFilterGroup> newFilters, List<GadgetFilterGroup> newFiltersList, File file) 
	{
		if (!file.exists()) {return;}
		
		Document doc = XMLUtil.parseXML(file.getAbsolutePath());
		if (doc != null)
		{
			Element elem = doc.getDocumentElement();
			if (elem != null)
			{
				List<Element> list = XMLUtil.getChildsElementsByTagName(elem, "FilterGroup");
				if (list != null)
				{
					for (int i = 0; i < list.size(); i++) 
					{
						Element e = list.get(i);
						GadgetFilterGroup gadgetFilterGroup = new GadgetFilterGroup();
						gadgetFilterGroup.setConfiguration(e);
						
						// We check to see if the group is already existing 
						// if it is then we merge the current filter group with its sibling filter group from user dir
						// this is for example for cases where we define the same group in both system and user directories
						GadgetFilterGroup currGadgetFilterGroup = newFilters.get(gadgetFilterGroup.getId());
						if (currGadgetFilterGroup != null)
						{
							currGadgetFilterGroup.merge(gadgetFilterGroup);
						}
						else
						{
							newFilters.put(gadgetFilterGroup.getId(), gadgetFilterGroup);
							newFiltersList.add(gadgetFilterGroup);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Shortcut for a "portal" dashboard.
	 */
	public WidgetsView getDefaultWidgetsView(String id) 
	{
		return getWidgetsView("portal", id);
	}
	
	public WidgetsView getWidgetsView(String viewType, String id) 
	{
		return getWidgetsView(null, viewType, id);
	}
	
	/**
	 * Lookup in the in-memory map by the "viewType;id" key only.
	 */
	public WidgetsView getWidgetsView(HttpServletRequest request, String viewType, String id) 
	{
		return (WidgetsView) dashboards.get(getDashboardUniqueId(viewType, id));
	}
	
	/**
	 * Example: ("portal", "ops") gives the key "portal;ops".
	 */
	protected String getDashboardUniqueId(String viewType, String id)
	{
		return viewType + ";" + id;
	}
	
	/**
	 * Saves the view's XML to its file and then puts the view into the dashboards map. Metadata is
	 * registered only when the key is new and the view has a user context. The export schedule is
	 * then rebuilt and a cluster activity recorded. Errors are logged, not rethrown, despite the
	 * throws clause.
	 */
	protected void updateWidgetsView(WidgetsView view) throws Exception
	{
		File f = view.getFile();
		try
		{
			Document doc = XMLUtil.buildXml();
			if (doc != null)
			{
				Element elem = view.getConfiguration(doc);
				if (elem != null)
				{
					doc.appendChild(elem);
					XMLUtil.saveXml(doc, f);
					
					String dashboardUniqueId = getDashboardUniqueId(view.getType(), view.getId());					
					boolean isNew = !dashboards.containsKey(dashboardUniqueId);
					dashboards.put(dashboardUniqueId, view);
					if (isNew && view.getUserContext() != null) 
					{
						MetaDataManager mdMgr = SiteManagment.getInstance().getMetaDataMgr();
						mdMgr.addXplgObjMetaData("Widget", view.getId(), view.getUserContext(), true, true);
					}
				}
			}
			
			// Passes true, so each task's scheduled operation is rebuilt through
			// ExportWidgetsViewJobBuilder before it is registered.
			updateExportWidgetsViewScheduler(view, true);
			
			if (Configuration.getInstance().isCluster())
	        {
	        	ClusterUtil.saveClsuterActivity("Widget", view.getId());
	        }
		}
		catch(Exception e)
		{
			log.error("Failed to updateWidgetsView " + f, e);
		}
	}
	
	/**
	 * A view without an id gets the cleaned name plus "_" plus the current milliseconds. A view
	 * without a file is placed under the user layout directory in a subfolder named by its type.
	 */
	public synchronized void updateWidgetsView(HttpServletRequest request, WidgetsView view) throws Exception
	{
		if (view.getId() == null || view.getId().length() == 0)
		{
			// Every caller holding this lock sleeps at least 1 ms, so two successive calls never
			// produce the same millisecond suffix.
			Thread.sleep(1L);
			
			view.setId(ZalmerioUtil.replaceSpecialCharectersFromId(view.getName()) + "_" + System.currentTimeMillis());
			// Clearing the file makes a view that just got a new id land in the user layout
			// directory rather than overwrite the file of the view it came from.
			view.setFile(null);
		}
		
		if (view.getFile() == null)
		{
			File f = new File(WIDGETS_PATH + "/layout/user/" + view.getType() + "/" + view.getId() + ".xml").getAbsoluteFile();
			if (!f.getParentFile().exists())
			{
				f.getParentFile().mkdirs();
			}
					
			view.setFile(f);
		}
		
		updateWidgetsView(view);
	}
	
	public synchronized void removeWidgetsView(HttpServletRequest request, String viewType, String id) throws Exception
	{
		UserContext context = UserEnvironment.getUserContext(request);
		removeWidgetsView(context, viewType, id);
	}
	
	/**
	 * Looks for the file in the user's environment folder, then the user layout, then the system
	 * layout. Each candidate must resolve inside its own base folder, or the method returns
	 * without deleting anything. Only a successful delete triggers removal from the map, both
	 * caches, metadata and the export schedule.
	 */
	public synchronized void removeWidgetsView(UserContext context, String viewType, String id) throws Exception
	{
		String user = (context != null && context.getUser() != null && context.getUser().getUser() != null) ? context.getUser().getUser().getName() : "noSecurity";
		String userEnvFolder = ZalmerioUtil.getUserEnvFolderForUsername(user);
		File f = new File(userEnvFolder + viewType + "/" + id + ".xml").getAbsoluteFile();
		if (!isWithinFolder(new File(userEnvFolder).getAbsoluteFile(), f)) return;
		if (!f.exists())
		{
			f = new File(WIDGETS_PATH + "/layout/user/" + viewType + "/" + id + ".xml").getAbsoluteFile();
			if (!isWithinFolder(new File(WIDGETS_PATH + "/layout/user").getAbsoluteFile(), f)) return;
		}
		if (!f.exists())
		{
			f = new File(WIDGETS_PATH + "/layout/system/" + viewType + "/" + id + ".xml").getAbsoluteFile();
			if (!isWithinFolder(new File(WIDGETS_PATH + "/layout/system").getAbsoluteFile(), f)) return;
		}
		
		if (!f.exists()) return;
		
		boolean deleted = f.delete();
		
		if (deleted)
		{
			WidgetsView view = (WidgetsView) dashboards.remove(getDashboardUniqueId(viewType, id));
			
			WidgetsDataCache cache = getWidgetsDataCache();
			if (cache != null)
			{
				cache.removeDashboard(view);
			}
			
			cache = getSystemWidgetsDataCache();
			if (cache != null)
			{
				cache.removeDashboard(view);
			}
			
			// Metadata removal needs a user context; with none it is skipped.
			if (context != null)
			{
				MetaDataManager mdMgr = SiteManagment.getInstance().getMetaDataMgr();
				mdMgr.removeXplgObjectMetaData("Widget", id, context, true);
			}
			removeExportWidgetsViewScheduler(id);
			
			if (Configuration.getInstance().isCluster())
	        {
				ClusterUtil.saveClsuterActivity("Widget", id);
	        }
		}
	}
	
	/**
	 * Canonical paths resolve "." and ".." and symbolic links before the prefix test. Adding the
	 * separator stops "/data/user" from accepting "/data/user2/x", and the folder itself is
	 * rejected because "/data/user" does not start with "/data/user/".
	 */
	private static boolean isWithinFolder(File folder, File file) throws IOException
	{
		String base = folder.getCanonicalPath();
		if (!base.endsWith(File.separator))
		{
			base = base + File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}
	
	/**
	 * Registers the stored schedules of every scheduled dashboard without rebuilding them. An
	 * exception stops the loop for the remaining dashboards.
	 */
	public void initExportWidgetsViewScheduler() 
	{
		try 
		{
			WidgetsView[] widgetViews = getAllDashboards();
			WidgetsView widgetView = null;
			for (int i = 0; i < widgetViews.length; i++) 
			{
				widgetView = widgetViews[i];
				if (widgetView.isScheduled()) {
					updateExportWidgetsViewScheduler(widgetView);
				}
			}
		} 
		catch (Exception e) 
		{
			log.error("Failed to init export widgets view schedulers", e);
		}
	}
	
	protected void updateExportWidgetsViewScheduler(WidgetsView widgetsView)
	{
		updateExportWidgetsViewScheduler(widgetsView, false);
	}
	
	/**
	 * Collects every scheduled operation of the view's tasks: a MultiScheduledOperation
	 * contributes its inner operations and a plain one contributes itself. With buildSchedOp each
	 * is rebuilt with the task's index, and the rebuilt one replaces it in the task or in the
	 * multi's list. The collected list then replaces the view's whole registration.
	 */
	protected void updateExportWidgetsViewScheduler(WidgetsView widgetsView, boolean buildSchedOp)
	{
		if (widgetsView == null) return;

		List scheduledOpsList = new ArrayList();
		
		WidgetsViewTasks widgetsViewTasks = widgetsView.getWidgetsViewTasks();
		if (widgetsViewTasks != null)
		{
			List<WidgetsViewTask> widgetsViewTasksList = widgetsViewTasks.getWidgetsViewTasksList();
			if (widgetsViewTasksList != null)
			{
				
				for (int i = 0; i < widgetsViewTasksList.size(); i++) 
				{
					WidgetsViewTask widgetsViewTask = widgetsViewTasksList.get(i);
					if (widgetsViewTask.getSchedOp() != null)
					{
						XpoScheduledOperation op = widgetsViewTask.getSchedOp();
						if (op instanceof MultiScheduledOperation)
						{
							MultiScheduledOperation multi = (MultiScheduledOperation) op; 
							List schedOps = multi.getSchedOps();
							if (schedOps != null)
							{
								if (buildSchedOp)
								{
									List multiOps = new ArrayList();
									for (int j = 0; j < schedOps.size(); j++) 
									{
										op = (XpoScheduledOperation) schedOps.get(j);
										
										ExportWidgetsViewJobBuilder jobBuilder = new ExportWidgetsViewJobBuilder(op);
										// The index is that of the task, so all inner operations
										// of one multi share it.
										jobBuilder.setIndex(i);
										jobBuilder.updateFromOp();
										
										op = jobBuilder.buildXpoSchedOp(true);
										scheduledOpsList.add(op);
										multiOps.add(op);
									}
									
									multi.setSchedOps(multiOps);
								}
								else
								{
									scheduledOpsList.addAll(schedOps);
								}
							}
						}
						else
						{
							if (buildSchedOp)
							{
								ExportWidgetsViewJobBuilder jobBuilder = new ExportWidgetsViewJobBuilder(op);
								jobBuilder.setIndex(i);
								jobBuilder.updateFromOp();
								
								op = jobBuilder.buildXpoSchedOp(true);
								widgetsViewTask.setSchedOp(op);
							}
							scheduledOpsList.add(op);
						}
					}
				}
			}
		}
		
		updateExportWidgetsViewScheduler(widgetsView.getId(), scheduledOpsList);
	}
	
	/**
	 * Registering an empty list under the view's scheduler id clears its export jobs.
	 */
	protected void removeExportWidgetsViewScheduler(String viewId)
	{
		updateExportWidgetsViewScheduler(viewId, new ArrayList());
	}
	
	protected void updateExportWidgetsViewScheduler(String viewId, List scheduledOpsList)
	{
		// Example: view id "ops_1" is scheduled under "Widget-ops_1".
		String id = "Widget-" + viewId;
		SchedulingMgr mgr = ZalmeRioScheduleFactory.getSchdulingManager();
		mgr.setScheduledOps(id, scheduledOpsList);
	}
	
	/**
	 * Records the file and its modification time, which loadDashboards compares to decide whether
	 * to reuse the view. Returns null on a parse failure.
	 */
	public WidgetsView getWidgetsView(File widgetsViewFile) 
	{
		WidgetsView result = null;
		try
		{
			Document doc = XMLUtil.parseXML(widgetsViewFile.getAbsolutePath());
			if (doc != null)
			{
				Element e = doc.getDocumentElement();
				if (e != null)
				{
					result = new WidgetsView();
					result.setConfiguration(e);
					result.setFile(widgetsViewFile);
					result.setLastUpdateTime(widgetsViewFile.lastModified());
				}
			}
		}
		catch(Exception e)
		{
			log.error("Failed to load widgets view for file " + widgetsViewFile, e);
		}
		
		return result;
	}
	
	/**
	 * The resulting view has no file and no update time; the caller must set the file before
	 * saving it.
	 */
	public WidgetsView getWidgetsViewFromString(String widgetsViewString) 
	{
		WidgetsView result = null;
		try
		{
			Element e = XMLUtil.parseString(widgetsViewString);
			if (e != null)
			{
				result = new WidgetsView();
				result.setConfiguration(e);
			}
		}
		catch(Exception e)
		{
			log.error("Failed to load widgets view for string " + widgetsViewString, e);
		}
		
		return result;
	}
	
	public WidgetsView[] getWidgetsViewList(HttpServletRequest request, String viewType) 
	{
		UserContext context = UserEnvironment.getUserContext(request);
		return getWidgetsViewList(context, viewType);
	}
	
	/**
	 * When zalmerio.eye.security.logsPermissionsUsed is true (the default), a null log-browser id
	 * set returns null rather than an empty array, so callers must check for null. A null viewType
	 * keeps views of every type. The result is sorted by case-insensitive name.
	 */
	public WidgetsView[] getWidgetsViewList(UserContext context, String viewType) 
	{
		
		List widgetsViewList = getAllDashboardsList();
		WidgetsView view = null;
		Set userLogIdsSet = null;
		
		boolean logsPermissionsUsed = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("zalmerio.eye.security.logsPermissionsUsed", true);
		if (logsPermissionsUsed)
		{
			try 
			{
				userLogIdsSet = SiteManagment.getInstance().getAllLogBrowsersIdsSet(context, false);
			} 
			catch (Exception e) 
			{
				log.error("Failed to get all lbm IDs set", e);
			}
			
			// Security is used but current user wasn't associated with any browsers -> don't show any dashboard 
			if (userLogIdsSet == null)
			{
				return null;
			}
		}
		
		// Walking backwards keeps the indexes of unvisited entries valid while remove(i) shifts
		// the list.
		for (int i = widgetsViewList.size() - 1; i >= 0; i--) 
		{
			view = (WidgetsView) widgetsViewList.get(i);
			if (!view.isVisible(context, userLogIdsSet) || (viewType != null && !viewType.equals(view.getType())))
			{
				widgetsViewList.remove(i);
			}
		}
		
		if (widgetsViewList.size() > 1)
		{
			Collections.sort(widgetsViewList, new Comparator() {
		          public int compare(Object arg0, Object arg1) {
		        	    WidgetsView view0 = (WidgetsView) arg0;
		        	    WidgetsView view1 = (WidgetsView) arg1;
		        	    return view0.getName().toLowerCase().compareTo(view1.getName().toLowerCase());
		          }
		      });
		}
	    
	    return (WidgetsView[]) widgetsViewList.toArray(new WidgetsView[widgetsViewList.size()]);
	}
	
	public WidgetsView getWidgetsTemplateView(HttpServletRequest request, String viewType, String id) 
	{
		UserContext context = UserEnvironment.getUserContext(request);
		return getWidgetsTemplateView(context, viewType, id);
	}
	
	/**
	 * Ids starting with "dashboard-" are looked for in the user's "dashboards/templates" folder,
	 * then in the user and system templates under the apps layouts path. Other ids use the
	 * viewType template folders. A missing file in the "dashboard-" branch still reaches
	 * getWidgetsView, which yields null for it.
	 */
	public WidgetsView getWidgetsTemplateView(UserContext context, String viewType, String id) 
	{
		String user = (context != null && context.getUser() != null && context.getUser().getUser() != null) ? context.getUser().getUser().getName() : "noSecurity";
		File f = null;
		
		if (id.startsWith("dashboard-"))
		{
			f = new File(ZalmerioUtil.getUserEnvFolderForUsername(user) + "dashboards/templates/" + id + ".xml").getAbsoluteFile();
			if (!f.exists())
			{
				f = new File(APPS_LAYOUTS_PATH + "/user/templates/" + id + ".xml").getAbsoluteFile();
			}
			if (!f.exists())
			{
				f = new File(APPS_LAYOUTS_PATH + "/system/templates/" + id + ".xml").getAbsoluteFile();
			}
		}
		else
		{
			f = new File(ZalmerioUtil.getUserEnvFolderForUsername(user) + viewType + "/templates/" + id + ".xml").getAbsoluteFile();
			if (!f.exists())
			{
				f = new File(WIDGETS_PATH + "/layout/user/" + viewType + "/templates/" + id + ".xml").getAbsoluteFile();
			}
			if (!f.exists())
			{
				f = new File(WIDGETS_PATH + "/layout/system/" + viewType + "/templates/" + id + ".xml").getAbsoluteFile();
			}
			
			if (!f.exists()) return null;
		}
		
		return getWidgetsView(f);
	}
	
	/**
	 * Reads templates from the user's environment folder, the user layout and the system layout,
	 * in that order. The first view seen for an id wins, and the result is sorted by name with
	 * case-sensitive comparison.
	 */
	public WidgetsView[] getWidgetsViewTemplatesList(HttpServletRequest request, String viewType) 
	{
		UserContext context = UserEnvironment.getUserContext(request);
		
		String user = (context != null && context.getUser() != null && context.getUser().getUser() != null) ? context.getUser().getUser().getName() : "noSecurity";
		HashMap result = new HashMap();
		
		ArrayList list = getWidgetsViewList(context, new File(ZalmerioUtil.getUserEnvFolderForUsername(user) + viewType + "/templates").getAbsoluteFile());
		for (int i = 0; i < list.size(); i++) 
		{
			WidgetsView view = (WidgetsView) list.get(i);
			if (!result.containsKey(view.getId()))
			{
				result.put(view.getId(), view);
			}	
		}
		
		list = getWidgetsViewList(context, new File(WIDGETS_PATH + "/layout/user/" + viewType + "/templates").getAbsoluteFile());
		for (int i = 0; i < list.size(); i++) 
		{
			WidgetsView view = (WidgetsView) list.get(i);
			if (!result.containsKey(view.getId()))
			{
				result.put(view.getId(), view);
			}	
		}
		
		list = getWidgetsViewList(context, new File(WIDGETS_PATH + "/layout/system/" + viewType + "/templates").getAbsoluteFile());
		for (int i = 0; i < list.size(); i++) 
		{
			WidgetsView view = (WidgetsView) list.get(i);
			if (!result.containsKey(view.getId()))
			{
				result.put(view.getId(), view);
			}	
		}
		
		Collection col = result.values();
		WidgetsView[] views = (WidgetsView[]) col.toArray(new WidgetsView[col.size()]);
		if (views.length > 1)
		{
			Arrays.sort(views, new Comparator() {
		          public int compare(Object arg0, Object arg1) {
		        	    WidgetsView view0 = (WidgetsView) arg0;
		        	    WidgetsView view1 = (WidgetsView) arg1;
		        	    return view0.getName().compareTo(view1.getName());
		          }
		      });
		}
		
		return views;
	}
	
	/**
	 * Parses every ".xml" file directly in dir; files that fail to parse are left out, and a
	 * missing dir gives an empty list.
	 */
	protected ArrayList getWidgetsViewList(UserContext context, File dir) 
	{
	    ArrayList list = new ArrayList();
	    
	    if (!dir.exists()) return list;
	    
	    File[] files = dir.listFiles();
	    if (files != null)
	    {
	    	for (int i = 0; i < files.length; i++) 
		    {
				File file = files[i];
				if (file.isFile() && file.getName().endsWith(".xml"))
				{
					WidgetsView view = getWidgetsView(file);
					if (view != null)
					{
						list.add(view);
					}
				}
			}
	    }
	   
	    return list;
	}
	
	/**
	 * Returns the dashboards the context cannot see, the reverse of the visibility filter in
	 * getWidgetsViewList. A null log-browser id set is passed on to isVisible instead of ending
	 * the call, and the list is not sorted.
	 */
	public List getComplementaryDashboardsList(UserContext context, String viewType) 
	{
		List widgetsViewList = getAllDashboardsList();
		WidgetsView view = null;
		Set userLogIdsSet = null;
		
		boolean logsPermissionsUsed = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("zalmerio.eye.security.logsPermissionsUsed", true);
		if (logsPermissionsUsed)
		{
			try 
			{
				userLogIdsSet = SiteManagment.getInstance().getAllLogBrowsersIdsSet(context, false);
			} 
			catch (Exception e) 
			{
				log.error("Failed to get all lbm IDs set", e);
			}
		}
		
		for (int i = widgetsViewList.size() - 1; i >= 0; i--) 
		{
			view = (WidgetsView) widgetsViewList.get(i);
			if (view.isVisible(context, userLogIdsSet))
			{
				widgetsViewList.remove(i);
			}
		}
		
	    return widgetsViewList;
	}
	
	/**
	 * Works on "portal" dashboards only. It saves through updateWidgetsView(view), so the id and
	 * file are kept, and a save error is logged while true is still returned.
	 */
	public boolean changeViewLayout(HttpServletRequest request, String viewId, String newTemplateId) 
	{
		boolean result = false;
		WidgetsView view = getWidgetsView(request, "portal" , viewId);
		if (view != null)
		{
			result = view.changeLayout(request, newTemplateId);
			if (result)
			{
				try 
				{
					updateWidgetsView(view);
				} 
				catch (Exception e) 
				{
					log.error("Failed to update view " + viewId + " after changing layout to " + newTemplateId, e);
				}
			}
		}
		
		return result;
	}
	
	public Element getGadgetSpec(HttpServletRequest request, String specUrl) 
	{
		UserContext context = UserEnvironment.getUserContext(request);
		return getGadgetSpec(context, specUrl);
	}
	
	/**
	 * A URL containing the prefix is resolved locally. For example "portal/gadgets/cpu.xml" gives
	 * the name "cpu", which is looked up through getUserGadgetFile, and a name without ".xml"
	 * gives null. Any other non-empty URL is opened and parsed as a stream that is always closed.
	 * Failures are logged and give null.
	 */
	public Element getGadgetSpec(UserContext userContext, String specUrl) 
	{
		Element elem = null;
		
		if (specUrl != null && specUrl.length() > 0 && specUrl.indexOf(GADGET_SPEC_URL_PREFIX) >= 0)
		{
			int index = specUrl.indexOf(GADGET_SPEC_URL_PREFIX);
			String name = specUrl.substring(index + GADGET_SPEC_URL_PREFIX.length());
			if (name.endsWith(".xml"))
			{
				name = name.substring(0, name.length() - 4);
				
				File f = getUserGadgetFile(userContext, name);
				if (f != null && f.getAbsoluteFile().exists())
				{
					try 
					{
						Document doc = XMLUtil.parseXML(f.getAbsolutePath());
						if (doc != null)
						{
							elem = doc.getDocumentElement();
						}
					} 
					catch (Exception e) 
					{
						log.error("Failed to parse spec url file administration " + f, e);
					}
				}
			}
		}
		else
		{
			if (specUrl != null && specUrl.length() > 0)
			{
				InputStream in = null;
				try
				{
					URL url = new URL(specUrl);
					in = url.openStream();
					if (in != null)
					{
						Document doc = XMLUtil.parseXML(in, specUrl);
						if (doc != null)
						{
							elem = doc.getDocumentElement();
						}
					}
				}
				catch(Exception e)
				{
					log.error("Failed to parse spec url administration " + specUrl, e);
				}
				finally
				{
					if (in != null)
					{
						try 
						{
							in.close();
						}
						catch (Exception e) 
						{}
					}
				}
			}
		}
		
		return elem;
	}
	
	public WidgetsDataManager getWidgetsDataManager() 
	{
		return widgetsDataManager;
	}
	
	/**
	 * Null only when no data manager is set.
	 */
	public WidgetsDataCache getWidgetsDataCache() 
	{
		if (widgetsDataManager != null)
		{
			return widgetsDataManager.getWidgetsDataCache();
		}
		
		return null;
	}
	
	public WidgetsDataCache getSystemWidgetsDataCache() 
	{
		if (widgetsDataManager != null)
		{
			return widgetsDataManager.getSystemWidgetsDataCache();
		}
		
		return null;
	}
	
	/**
	 * 
	 * @param userContext
	 * @param useDefault - fall back to the default home page dashboard id when the user has none
	 * @return the home page dashboard id if it is one of the dashboards the user can view, otherwise null
	 */
	public String getHomePageDashboardId(UserContext userContext, boolean useDefault)
	{
		// No visible portal dashboards, including the null that getWidgetsViewList returns under
		// log permissions, means no home page.
		WidgetsView[] views = getWidgetsViewList(userContext, "portal");
		if (views == null || views.length == 0)
		{
			return null;
		}
		
		// The user's stored id comes first, and the configured default is used only when nothing
		// is stored and useDefault is set. Either way the id must match a dashboard the user can
		// see.
		String homePageDashboardId = loadHomePageDashboardId(userContext);
		if (homePageDashboardId == null || homePageDashboardId.length() == 0)
		{
			if (useDefault)
			{
				homePageDashboardId = getDefaultHomePageDashboardId();
			}
		}
		
		boolean found = false;
		if (homePageDashboardId != null && homePageDashboardId.length() > 0)
		{
			for (int i = 0; i < views.length; i++) 
			{
				if (views[i].getId().equals(homePageDashboardId))
				{
					found = true;
					break;
				}
			}
		}
		
		// If didn't find user viewable dashborad with the ID that defined as user's home page dashboard id
		if (!found)
		{
			return null;
		}
		
		return homePageDashboardId;
	}
	
	/**
	 * Reads widgets.defaultHomePageDashboardId; null when it is unset.
	 */
	public String getDefaultHomePageDashboardId()
	{
		return Configuration.getInstance().getPropertiesManager().getProperty("widgets.defaultHomePageDashboardId", null);
	}
	
	/**
	 * Writes an empty id only when the stored one equals dashboardId; loadHomePageDashboardId then
	 * reports none. The configured default is left unchanged.
	 */
	public void clearHomePageDashboardId(UserContext userContext, String dashboardId) 
	{
		WidgetsView[] views = getWidgetsViewList(userContext, "portal");
		if (views == null || views.length == 0)
		{
			return;
		}
		
		String homePageDashboardId = loadHomePageDashboardId(userContext);
		if (homePageDashboardId != null && homePageDashboardId.equals(dashboardId))
		{
			saveHomePageDashboardId(userContext, "");
		}
	}
	
	private File getHomePageDashboardDirectory(UserContext userContext)
	{
		File dir = null;
		String userId = "noSecurity";
		if (userContext != null && userContext.getUserName() != null)
		{
			userId = userContext.getUserName();
		}
		
		dir = new File(ZalmerioUtil.getUserEnvFolderForUsername(userId)).getAbsoluteFile();
		if (!dir.exists()) {return null;}
		
		return dir;
	}
	
	public void saveHomePageDashboardId(UserContext userContext, String dashboardId) 
	{
		saveHomePageDashboardId(userContext, dashboardId, false);
	}
	
	/**
	 * A null id is ignored. With isDefault the user property is written and saved only if it
	 * differs from the current default. Otherwise the id overwrites the user's home page file as
	 * one line.
	 */
	public synchronized void saveHomePageDashboardId(UserContext userContext, String dashboardId, boolean isDefault) 
	{
		if (dashboardId == null) {return;}
		
		if (isDefault)
		{
			PropertyManager propMgr = Configuration.getInstance().getPropertiesManager();
			String currentDefault = getDefaultHomePageDashboardId();
			if (currentDefault == null || !currentDefault.equals(dashboardId))
			{
				propMgr.setUserProperty("widgets.defaultHomePageDashboardId", dashboardId);
				propMgr.saveProperties();
			}
		}
		else
		{
			File dir = getHomePageDashboardDirectory(userContext);
			if (dir == null) {return;}
			
			PrintWriter pw = null;
			File file = new File(dir, HOME_PAGE_DASHBOARD_ID_FILE_NAME);
			try 
			{
				pw = new PrintWriter(file);
				pw.println(dashboardId);
			} 
			catch (Exception e) 
			{
				log.error("Failed to save home page dashboard id to " + file, e);
			}
			finally 
			{
				if (pw != null) 
				{
					pw.flush();
					pw.close();
				}
			}
		}
	}
	
	/**
	 * An empty first line counts as no stored id.
	 */
	public String loadHomePageDashboardId(UserContext userContext)
	{
		File dir = getHomePageDashboardDirectory(userContext);
		if (dir == null) {return null;}
		
		File file = new File(dir, HOME_PAGE_DASHBOARD_ID_FILE_NAME);		
		if (file.exists())
		{
			String homePageDashboardId = loadHomePageDashboardId(file);
			if (homePageDashboardId != null && homePageDashboardId.length() > 0)
			{
				return homePageDashboardId;
			}
		}
		
		return null;
	}
	
	/**
	 * Reads only the first line; read errors are logged and give null.
	 */
	private String loadHomePageDashboardId(File file)
	{
		String homePageDashboardId = null;
		
		BufferedReader br = null;
		if (file.exists())
		{	
			try
			{
				br = new BufferedReader(new FileReader(file));
				homePageDashboardId = br.readLine();
			}
			catch(Exception e)
			{
				log.error("Failed to load home page dashboard id from " + file, e);
			}
			finally
			{
				if (br != null)  
				{
					try 
					{
						br.close();
					} 
					catch (IOException e) 
					{}
				}
			}
		}
		
		return homePageDashboardId;
	}
	
	/**
	 * Scans each subdirectory of the environment root for a stored home page id and collects the
	 * distinct non-empty ids. The default is added only when includeDefault is set.
	 */
	public HashSet getHomePages(boolean includeDefault)
	{
		HashSet homePages = new HashSet();
		File dir = null;
		String homePageDashboardId = null;
		
		dir = new File(ZalmerioUtil.getUserEnvFolder()).getAbsoluteFile();
		if ((dir != null) && dir.exists())
		{
			File[] dirs = dir.listFiles(new FileFilter() 
			{
			    public boolean accept(File pathname) 
			    {
			    	return pathname.isDirectory();
			    }
			});
			
			if (dirs != null)
			{
				File file = null;
				for (int i = 0; i < dirs.length; i++) 
				{
					file = new File(dirs[i], HOME_PAGE_DASHBOARD_ID_FILE_NAME);
					if (file.exists())
					{
						homePageDashboardId = loadHomePageDashboardId(file);
						if (homePageDashboardId != null && homePageDashboardId.length() > 0)
						{
							homePages.add(homePageDashboardId);
						}
					}
				}
			}
		}

		if (includeDefault)
		{
			homePageDashboardId = getDefaultHomePageDashboardId();
			if (homePageDashboardId != null && homePageDashboardId.length() > 0)
			{
				homePages.add(homePageDashboardId);
			}
		}
		
		return homePages;
	}
	
	/**
	 * Stops at the first user whose stored id matches. The default is consulted only when no user
	 * matched and checkDefault is set.
	 */
	public boolean isHomePage(String dashboardId, boolean checkDefault)
	{
		boolean isHomePage = false;
		
		File dir = null;
		String homePageDashboardId = null;
		
		dir = new File(ZalmerioUtil.getUserEnvFolder()).getAbsoluteFile();
		if ((dir != null) && dir.exists())
		{
			File[] dirs = dir.listFiles(new FileFilter() 
			{
			    public boolean accept(File pathname) 
			    {
			    	return pathname.isDirectory();
			    }
			});
			
			if (dirs != null)
			{
				File file = null;
				for (int i = 0; i < dirs.length; i++) 
				{
					file = new File(dirs[i], HOME_PAGE_DASHBOARD_ID_FILE_NAME);
					if (file.exists())
					{
						homePageDashboardId = loadHomePageDashboardId(file);
						if (homePageDashboardId != null && homePageDashboardId.equals(dashboardId))
						{
							isHomePage = true;
							break;
						}
					}
				}
			}
		}

		if (!isHomePage && checkDefault)
		{
			homePageDashboardId = getDefaultHomePageDashboardId();
			if (homePageDashboardId != null && homePageDashboardId.equals(dashboardId))
			{
				isHomePage = true;
			}
		}
		
		return isHomePage;
	}
	
	/**
	 * Fills bracketed placeholders for an export task: the view id, name and export time. The time
	 * uses the htmlInputDateFormat property, default "MM/dd/yyyy HH:mm:ss". The attachment path is
	 * added only when non-empty.
	 */
	public TaskData createTaskData(WidgetsView widgetsView, String attachmentPath) 
	{
		TaskData taskData = new TaskData();
		
		Properties prop = new Properties();
		prop.setProperty("[ZalmeRioWidgetsViewId]", widgetsView.getId());
		prop.setProperty("[WIDGETS_VIEW_NAME]", widgetsView.getName());
		
		String dateFormatStr = Configuration.getInstance().getPropertiesManager().getProperty("htmlInputDateFormat", "MM/dd/yyyy HH:mm:ss");
		SimpleDateFormat dateFormat = new SimpleDateFormat(dateFormatStr);
		prop.setProperty("[EXPORTED_TIME]", dateFormat.format(new Date(System.currentTimeMillis())));
		
		if (attachmentPath != null && attachmentPath.length() > 0)
		{
			prop.setProperty("[ATTACHMENT_PATH]", attachmentPath);
		}
		
		taskData.setTaskDataProperties(prop);
		
		return taskData;
	}
	
	/**
	 * Runs only on the cluster master and removes each recorded "Widget" activity.
	 */
	public void checkForChanged()
    {
    	if (!Configuration.getInstance().isCluster() || !Configuration.getInstance().isMaster()) {return;}
    	
    	String viewId = null;
    	String[] clusterActivities = ClusterUtil.getClusterActivities("Widget");
    	if (clusterActivities != null && clusterActivities.length > 0)
    	{
	    	for (int i = 0; i < clusterActivities.length; i++) 
	    	{
		    		viewId = clusterActivities[i];
		    		
		    		ClusterUtil.removeClusterActivity("Widget", viewId);
	    	}
    	}
    }
	
	/**
	 * Finds templates/<type>/<id>.xml in the user dashboards directory, then the system one, with
	 * type "default" when none is given, and throws IllegalArgumentException when neither exists.
	 * Each property replaces its "[KEY]" placeholder as plain text, so NAME=Ops turns "[NAME]"
	 * into "Ops". The new dashboard is saved under the user layout directory.
	 */
	public synchronized WidgetsView addDashboardsFromTemplate(UserContext userContext, Properties prop, String templateType, String templateId, String source) throws Exception 
	{
		templateType = (templateType != null && templateType.length() != 0) ? templateType : "default";
		
		File templateFile = new File(DASHBOARDS_USER_PATH, "/templates/" + templateType + "/" + templateId + ".xml").getAbsoluteFile();
		if (!templateFile.exists())
		{
			templateFile = new File(DASHBOARDS_SYSTEM_PATH, "/templates/" + templateType + "/" + templateId + ".xml").getAbsoluteFile();
			if (!templateFile.exists())
			{
				throw new IllegalArgumentException("No such template " + templateFile);
			}
		}
		
		// Together with the lock, this sleep keeps the millisecond suffix of the generated id
		// distinct from the previous call's.
		Thread.sleep(1L);
		
		// Clone the properties so will not modify the original shared instance
		prop = (Properties) prop.clone();
		long now = System.currentTimeMillis();
		String timestamp = prop.getProperty("TIMESTAMP");
		if (timestamp == null)
		{
			prop.setProperty("TIMESTAMP", String.valueOf(now));
		}
		
		String dashboardString = FileUtil.getStringFormFile(templateFile, true);
		if (dashboardString == null)
		{
			throw new IllegalArgumentException("No such template string " + templateFile);
		}
		
		Iterator iterator = prop.entrySet().iterator();
		while (iterator.hasNext()) 
		{
			Map.Entry entry = (Map.Entry) iterator.next();
			String key = (String) entry.getKey();
			String value = (String) entry.getValue();
			dashboardString = ZalmerioUtil.replaceAll(dashboardString, "[" + key + "]", value); 
		}
		
		WidgetsView view = getWidgetsViewFromString(dashboardString);
		if (view == null)
		{
			throw new Exception("Error on load dasboard template " + templateFile);
		}
		
		String id = ZalmerioUtil.replaceSpecialCharectersFromId(view.getName()) + "_" + System.currentTimeMillis();
		String oldId = view.getId();
		
		// The old id is replaced everywhere in the text, not only in the id attribute, before the
		// view is parsed again with its new id.
		dashboardString = ZalmerioUtil.replaceAll(dashboardString, oldId, id);
		view = getWidgetsViewFromString(dashboardString);
		view.getWidgetsInfo().setSources(source);
		File f = new File(WIDGETS_PATH + "/layout/user/" + view.getType() + "/" + view.getId() + ".xml").getAbsoluteFile();
		if (!f.getParentFile().exists())
		{
			f.getParentFile().mkdirs();
		}
				
		view.setFile(f);
		view.setUserContext(userContext);
		
		updateWidgetsView(view);
		
		return view; 
	}
	
	/**
	 * Union of template names, without ".xml", from the user and system template folders of the
	 * type; duplicates collapse and the result is sorted.
	 */
	public String[] getDashboardTemplates(UserContext conext, String templateType) 
	{
		HashSet<String> set = new HashSet<String>();
		templateType = (templateType != null && templateType.length() != 0) ? templateType : "default";
		
		File templateFile = new File(DASHBOARDS_USER_PATH, "/templates/" + templateType).getAbsoluteFile();
		if (templateFile.exists())
		{
			File[] files = templateFile.listFiles();
			if (files != null)
			{
				for (int i = 0; i < files.length; i++) 
				{
					String name = files[i].getName();
					if (name.endsWith(".xml"))
					{
						name = name.substring(0, name.length() - 4);
						set.add(name);
					}
				}
			}
		}
		
		templateFile = new File(DASHBOARDS_SYSTEM_PATH, "/templates/" + templateType).getAbsoluteFile();
		if (templateFile.exists())
		{
			File[] files = templateFile.listFiles();
			if (files != null)
			{
				for (int i = 0; i < files.length; i++) 
				{
					String name = files[i].getName();
					if (name.endsWith(".xml"))
					{
						name = name.substring(0, name.length() - 4);
						set.add(name);
					}
				}
			}
		}
		
		String[] result = set.toArray(new String[set.size()]);
		if (result.length > 1)
		{
			Arrays.sort(result);
		}
		
		return result;
	}
	
	/**
	 * Returns the first visible portal dashboard, in name order, whose sources string contains
	 * source as a substring. Source "db" matches sources "db1,web".
	 */
	public WidgetsView getWidgetsViewBySource(String source, UserContext userContext)
	{
		WidgetsView[] views = getWidgetsViewList(userContext, "portal");
		String sources = null;
		if (views != null)
		{
			for (int i = 0; i < views.length; i++)
			{
				sources = views[i].getWidgetsInfo().getSources();
				if (sources != null && sources.indexOf(source) != -1)
				{
					return views[i];
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Returns the JSON of the UI option named key from the chart configuration with this fixed id,
	 * or null when the configuration, the option or its JSON is missing.
	 */
	public JSONObject  getJsonFromConfiguration(String key)
	{
		ChartConfiguration highChartsConf = getChartConfiguration("highcharts");
		if (highChartsConf != null)
		{
			ChartUIOption chartUIOption = highChartsConf.getChartUIOption(key);
			if (chartUIOption != null)
			{
				JSONObject uiOptionJsonObj = chartUIOption.toJsonObject(null);
				if (uiOptionJsonObj != null)
				{
					return uiOptionJsonObj;
				}
			}
		}
		
		return null;
	}

}
