/*
 * Models one dashboard gadget: it reads and writes the gadget's XML element, keeps its user
 * preferences as a JSON string (or, for version 0, a legacy key:{value:"..."} text), and turns
 * that state into JSON for the page. Initialization builds a WidgetDataRequest from the
 * preferences, asks a WidgetDataHandler for a handler request, settles which app and dashboard
 * data sources apply, and records the logs that feed the gadget. The getters for logs and handler
 * request re-run initialization lazily while an init request is stored but initialization has not
 * completed. A gadget of type container holds inner gadgets, and id, app id, dashboard id, init,
 * serialization and lookup all recurse into them. Several setters rewrite the stored preference
 * string by parsing it to Properties, changing one key and serializing it back.
 */
package zalmerio.eye.site.widgets.view.portal;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import zalmerio.config.Configuration;
import zalmerio.eye.LogInfo;
import zalmerio.eye.LogsManager;
import zalmerio.eye.apps.config.AppInitRequest;
import zalmerio.eye.apps.manager.AppsManager;
import zalmerio.eye.apps.metadata.DashboardViewGadgetMetaData;
import zalmerio.eye.apps.metadata.GadgetUIInputsMetaData;
import zalmerio.eye.apps.metadata.UIInputMetaData;
import zalmerio.eye.data.store.log.LogDataInfo;
import zalmerio.eye.site.SiteUtil;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.ui.charts.view.ChartConfiguration;
import zalmerio.eye.site.ui.charts.view.ChartUIOption;
import zalmerio.eye.site.widgets.ZalmeRioWidgetsManager;
import zalmerio.eye.site.widgets.data.WidgetDataRequest;
import zalmerio.eye.site.widgets.data.WidgetsDataCache;
import zalmerio.eye.site.widgets.data.WidgetsDataHelper;
import zalmerio.eye.site.widgets.data.WidgetsDataManager;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHandler;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHandlerRequest;
import zalmerio.eye.site.widgets.gadgets.GadgetSpecData;
import zalmerio.eye.site.widgets.gadgets.GadgetUIPref;
import zalmerio.eye.site.widgets.gadgets.GadgetUIPrefs;
import zalmerio.eye.site.widgets.view.WidgetsView;
import zalmerio.eye.site.widgets.view.common.WidgetUtils;
import zalmerio.eye.site.widgets.view.common.WidgetsViewInfo;
import zalmerio.eye.site.widgets.view.common.uiinputs.WidgetsViewUIInput;
import zalmerio.eye.site.widgets.view.common.uiinputs.WidgetsViewUIInputs;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.util.datasources.ZalmerioDataSources;

public class PortalGadget {
    /**
     * Read once, when the class is loaded, from the property
     * widgets.gadgets.defaultDashboardBoxGadgetImagePath; the second argument is the value used
     * when the property is absent.
     */
    public static final String DEFAULT_DASHBOARD_BOX_GADGET_IMAGE_PATH =
            Configuration.getInstance().getPropertiesManager().getProperty(
                    "widgets.gadgets.defaultDashboardBoxGadgetImagePath",
                    "icons/deafultDashboardBoxGadgetIcon.jpg");

    /**
     * Element and attribute names shared by setConfiguration when reading and getConfiguration
     * when writing, so renaming one changes the stored XML format and stops existing
     * configurations from being read back.
     */
    public static final String PORTAL_GADGET_ELE = "Gadget";
    public static final String INNER_GADGETS_ELE = "InnerGadgets";

    /**
     * Pref keys with the xplg_ prefix live inside the userPrefs string; this one overrides the
     * title attribute in updateTitle and is written by setTitle(title, true).
     */
    public static final String PARAM_XPLG_TITLE = "xplg_title";

    /**
     * Both names are written into the header JSON by toJsonObject; only the image name is stored
     * in the prefs, and the path is resolved from it on each call.
     */
    public static final String PARAM_XPLG_TITLE_IMAGE_NAME = "xplg_titleImageName";
    public static final String PARAM_XPLG_TITLE_IMAGE_PATH = "xplg_titleImagePath";

    /**
     * When this pref holds "true", setUserPrefs switches overrideDataSources on, which stops
     * getWidgetDataRequest from adding default sources and makes init drop the app and dashboard
     * sources.
     */
    public static final String PARAM_XPLG_OVERRIDE_GADGET_DS = "xplg_overrideDS";

    public static final String ID_ATT = "id";
    public static final String VERSION_ATT = "version";
    public static final String GADGET_TYPE_ATT = "gadgetType";
    public static final String SPEC_URL_ATT = "specUrl";
    public static final String TITLE_ATT = "title";
    public static final String TEMPLATE_ID_ATT = "templateId";
    public static final String WIDTH_ATT = "width";
    public static final String CAN_BE_DISPLAYED_ATT = "canBeDisplayed";
    public static final String DISPLAY_AS_DIV_ATT = "displayAsDiv";
    public static final String ALLOW_MORE_THAN_ONE_INSTANCE_IN_DASHBOARD_ATT =
            "allowMoreThanOneInstanceInDashboard";
    public static final String USER_PREF_ELE = "UserPrefs";
    public static final String UI_PREFS_ELE = "UIPrefs";
    public static final String CHART_ID_ATT = "chartId";
    public static final String EXPORT_HTML_HELPER_ATT = "exportHtmlHelper";

    public static final String EXPORT_CSV_HELPER_ATT = "exportCSVHelper";

    public static final String EXPORT_EXCEL_HELPER_ATT = "exportExcelHelper";
    public static final String UI_PREFS_JSON_ATT = "uiPrefsJSON";

    public static final String DATA_ELE = "Data";

    /**
     * Optional size limits in the XML; each is written back only when set and appears in
     * toJsonObject under sizeLimitations.
     */
    public static final String MIN_HEIGHT_ATT = "minHeight";
    public static final String MAX_HEIGHT_ATT = "maxHeight";
    public static final String MIN_WIDTH_ATT = "minWidth";
    public static final String MAX_WIDTH_ATT = "maxWidth";

    /**
     * Placeholders that version-0 pref values use for literal braces, because the version-0
     * pattern ends a value at the first closing brace; getUserPrefsAsPropertiesVersion0 turns them
     * back into braces.
     */
    public static final String CURLY_OPEN = "XPLG_OPEN_CURLY";
    public static final String CURLY_CLOSE = "XPLG_CLOSE_CURLY";

    /**
     * Gadget type that marks a container; isContainerGadget compares it ignoring case.
     */
    public static final String CONTAINER_TYPE = "container";

    /**
     * Version that getConfiguration writes on every save; version 0 switches both the pref parser
     * and the way the gadget type is derived.
     */
    public static final int CURRENT_VERSION = 1;
    /**
     * Key in the extData map of toJsonObject; when it maps to Boolean.TRUE the editability flags,
     * the time-range text and the dashboard-dependent offline and uiInputs fields are left out.
     */
    public static final String SKIP_APPS_MANAGER_DEPENDANT_FIELDS = "skipAppsManagerDependantFields";

    protected static final Logger log = Logger.getLogger(PortalGadget.class);

    protected String id = "";
    protected String dashboardId = "";
    protected String appId = "";
    /**
     * Default for a gadget built in code; setConfiguration replaces it with the version attribute,
     * falling back to 0 for a gadget that has no id yet.
     */
    protected int version = CURRENT_VERSION;
    protected String gadgetType = "";
    protected String specUrl = "";
    protected String title = "";
    protected String templateId = "";
    protected String editTitleImagePath = null;
    protected File targetParentFolder =
            null; 
    protected String width = "";
    protected boolean canBeDisplayed = true;
    protected boolean displayAsDiv = false;
    protected boolean allowMoreThanOneInstanceInDashboard = true;
    /**
     * In version 1 a JSON object mapping each pref name to an object with a string "value", for
     * example {"xplg_title":{"value":"Errors"}}; in version 0 the key:{value:"..."} text form.
     */
    protected String userPrefs = "";
    protected String chartId = "highcharts";
    protected String uiPrefs = "";
    protected String data = "";
    protected long createdTime = -1;
    protected long lastUpdateTime = -1;
    protected String exportHtmlHelper = null;
    protected String exportCSVHelper = null;
    protected String exportExcelHelper = null;

    protected Integer minHeight = null;
    protected Integer maxHeight = null;
    protected Integer minWidth = null;
    protected Integer maxWidth = null;

    /**
     * setInitRequest stores the result of clone() on the given request rather than the caller's
     * object.
     */
    protected AppInitRequest initRequest = null;

    /**
     * Non-null once init has produced a handler request; a non-forced init returns early while it
     * is set.
     */
    protected WidgetDataHandlerRequest widgetDataHandlerRequest = null;
    
    protected UserContext userContext;
    /**
     * Log ids taken from the data handler during init; the removal methods swap in a new set
     * instead of editing this one, so code iterating the old set sees it unchanged.
     */
    protected Set gadgetLogs = null;
    /**
     * Set true only inside the synchronized block that publishes the handler request; verifyInit
     * reads it to decide whether init must run again.
     */
    protected boolean initialized = false;
    protected boolean isSystem = false;
    
   /**
    * Id of the enclosing container gadget; null or empty means the gadget is top level, which is
    * what isInner and isInsideContainerGadget test.
    */
   protected String containerGadgetId;
   
 
   protected List<PortalGadget> innerGadgets;
   
    /**
     * Cached answer of isPredefinedPinToTop; null until first asked, then kept for the life of the
     * object.
     */
    protected Boolean pinToTop = null;
    
    /**
     * Switched on by setUserPrefs when the prefs carry xplg_overrideDS=true, and set by init for
     * system gadgets from the search-query check.
     */
    protected boolean overrideDataSources = false;
    
    /**
     * Read when each gadget is constructed; when false, toJsonObject checks the logs for data
     * before reporting hasLogsData.
     */
    protected boolean displayEmptyGadgets =
            Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean(
                    "apps.gadgets.displayEmptyGadgets", true);
   
    /**
     * Layout map read from the uiPrefsJSON attribute with Jackson, written back as JSON by
     * getConfiguration and replaced as a whole by applyChanges.
     */
    protected HashMap<String, Object> uiPrefsJSON = null;

    public HashMap<String, Object> getuiPrefsJSON() {
      return uiPrefsJSON;
    }

    public void setuiPrefsJSON(HashMap<String, Object> layoutJSON) {
      this.uiPrefsJSON = layoutJSON;
    }

    /**
     * Goes through init(null, true), so it rebuilds the handler request from the stored init
     * request even when one already exists.
     */
    public void init() {
        init(null);
    }

    public void init(AppInitRequest initRequest) {
        init(initRequest, true);
    }

    /**
     * Without force, returns as soon as a handler request exists, checking again under the lock;
     * with force it rebuilds. A given request replaces the stored one and supplies a user context
     * only if none is set yet; a null argument keeps the stored request. Nothing is built unless a
     * gadget type and non-empty userPrefs exist, so a gadget without prefs stays uninitialized and
     * verifyInit will keep retrying while an init request is stored.
     */
    public void init(AppInitRequest initRequest, boolean force) {
        if (!force && (widgetDataHandlerRequest != null)) {
            synchronized (this) {
                if (widgetDataHandlerRequest != null) {
                    return;
                }
            }
        }

        if (initRequest != null) {
           if ((initRequest.getUserContext() != null) && (userContext == null)) {
               setUserContext(initRequest.getUserContext());
           }
            setInitRequest(initRequest);
        }

        // Reads the stored request back, so the clone made by setInitRequest, or the earlier
        // request when the argument was null, is what the rest of init uses.
        initRequest = getInitRequest();

        String gadgetType = getGadgetType();
        
        // Inner gadgets are initialized with the same request and force flag before this gadget's
        // own prefs check, so a container without prefs still initializes its children.
        if (innerGadgets != null) {
        	for (PortalGadget innerGadget : innerGadgets) {
        		innerGadget.init(initRequest, force);
        	}
        }

        if ((gadgetType != null) && (StringUtil.isNotEmpty(userPrefs))) {
            // A fresh data request built from the current prefs, UI prefs and ids; the
            // search-query check below reads its params.
            WidgetDataRequest widgetDataRequest = getWidgetDataRequest();

            if ((initRequest != null) && initRequest.isPredefined()) {
                widgetDataRequest.setPredefined(true);
            }
            
            // For system gadgets only: if the part of the search query before the first "|"
            // contains any configured source name (ignoring case, trimmed), data-source override
            // is forced on. With the default list, "logtype.alerts | count" has the prefix
            // "logtype.alerts ", which contains "logtype.alerts", so the override becomes true; a
            // query without "|" never triggers it.
            if (isSystem) {
                // Verify if should override data sources
                boolean isOverrideDataSources = false;
                String[] sourcesToIgnoreOverride =
                        Configuration.getInstance()
                                .getPropertiesManager()
                                .getPropertyAsStringArray(
                                        "apps.dashboard.uiInputs.list.queryBased.sourcesToIgnoreOverride",
                                        "logtype.monitor,logtype.executions,logtype.alerts");
                if (ArrayUtils.isNotEmpty(sourcesToIgnoreOverride)) {
                    String searchQuery =
                            widgetDataRequest.getParam("xplg_searchQuery");
                    if (searchQuery != null) {
                        int indexOfPipe = searchQuery.indexOf("|");
                        if (indexOfPipe >= 0) {
                            String simpleSearchQuery = searchQuery.substring(0, indexOfPipe).toLowerCase();
                            for (String sourceToIgnoreOverride : sourcesToIgnoreOverride) {
                                if ((sourceToIgnoreOverride != null)
                                        && simpleSearchQuery.contains(
                                                sourceToIgnoreOverride.toLowerCase().trim())) {
                                    isOverrideDataSources = true;
                                    break;
                                }
                            }
                        }
                    }
                }
                
                // Writing xplg_overrideDS into userPrefs makes the override survive a save and
                // reload, because setUserPrefs switches the flag on again when it reads the key.
                Properties userPrefsProperties = getUserPrefsAsProperties();
                if (isOverrideDataSources
                        && (userPrefsProperties != null)) {
                    userPrefsProperties.put(PARAM_XPLG_OVERRIDE_GADGET_DS, "true");
                    String userPrefs = getUserPrefsPropertiesAsString(userPrefsProperties);
                    this.userPrefs = userPrefs;
                }
                // For system gadgets the flag is taken from this check alone, so a true value set
                // earlier by setUserPrefs is cleared here when the query does not match.
                setOverrideDataSources(isOverrideDataSources);
            }

            // When no handler is found, or the handler returns no request, the gadget stays
            // uninitialized and the lazy getters will call init again later.
            WidgetDataHandler widgetDataHandler =
                    WidgetDataHandler.getWidgetDataHandler(widgetDataRequest);
            if (widgetDataHandler != null) {
                WidgetDataHandlerRequest widgetDataHandlerRequest =
                        widgetDataHandler.createWidgetDataHandlerRequest(widgetDataRequest);

                if (widgetDataHandlerRequest != null) {
                    if (initRequest != null) {
                       ZalmerioDataSources appDataSources =
                                initRequest.getAppDataSources();
                       ZalmerioDataSources dashboardDataSources = initRequest.getDashboardDataSources();
 
                        // Source precedence: when the init request overrides dashboard sources,
                        // app sources are dropped; when this gadget overrides, both are dropped
                        // and no sources are set on the handler request. If both sets are
                        // non-empty they are merged, with the app sources as the receiver; if only
                        // one is non-empty, that one is used.
                        if (initRequest.isOverrideDashboardDataSources()) {
                            appDataSources = null;
                        }
                        
                        if (isOverrideDataSources()) {
                            appDataSources = null;
                            dashboardDataSources = null;
                        }

                        if (((appDataSources != null) && (!appDataSources.isEmpty()))
                                || ((dashboardDataSources != null) && (!dashboardDataSources.isEmpty()))) {
                           ZalmerioDataSources dataSources = null;

                            if ((appDataSources != null) && (!appDataSources.isEmpty())) {
                                if ((dashboardDataSources != null) && (!dashboardDataSources.isEmpty())) {
                                    dataSources = appDataSources.merge(dashboardDataSources);
                                    widgetDataHandlerRequest.setZalmerioDataSources(dataSources);
                                } else {
                                    widgetDataHandlerRequest.setZalmerioDataSources(appDataSources);
                                }
                            } else {
                                widgetDataHandlerRequest.setZalmerioDataSources(dashboardDataSources);
                            }
                        }

                        // The data limit time is copied whenever an init request exists, even when
                        // no data sources were set above.
                        widgetDataHandlerRequest.setDataLimitTime(initRequest.getDataLimitTime());
                    }
                    // The handler key is the handler's fully qualified class name.
                    widgetDataHandlerRequest.setHandlerKey(widgetDataHandler.getClass().getName());

                    // Request, log set and initialized flag are published together under the lock,
                    // so the non-forced early return and verifyInit, which check under the same
                    // lock, never see one without the others. getDataLogs runs before
                    // cleanRequest, so the logs are read from the request as it was built.
                    synchronized (this) {
                        this.widgetDataHandlerRequest = widgetDataHandlerRequest;
                        setGadgetLogs(widgetDataHandler.getDataLogs(widgetDataHandlerRequest));
                        widgetDataHandler.cleanRequest(widgetDataHandlerRequest);
                        initialized = true;
                    }
                }
            }
        }
    }

    /**
     * Builds a new request on each call: user prefs parsed in the format of the current version,
     * then the UI prefs added, plus ids, system flag, the app's data limit time and global cache
     * info. Default sources come from WidgetsDataHelper only while overrideDataSources is off, and
     * the data filter only from a stored init request.
     */
    public WidgetDataRequest getWidgetDataRequest() {
        WidgetDataRequest widgetDataRequest = new WidgetDataRequest();

        widgetDataRequest.setGadgetType(getGadgetType());
        widgetDataRequest.setUserContext(userContext);
        widgetDataRequest.setParams(getUserPrefsAsProperties(userPrefs));
        widgetDataRequest.addAllParams(getUIPrefsAsProperties());
        widgetDataRequest.setGadgetId(getId());
        widgetDataRequest.setDashboardId(getDashboardId());
        widgetDataRequest.setAppId(getAppId());
        // Set default data sources
        if (!isOverrideDataSources()) {
            widgetDataRequest.setZalmerioDataSources(WidgetsDataHelper.getDataSources(
                    getAppId(), getDashboardId()));
        }
        
		widgetDataRequest.setDataLimitTime(WidgetsDataHelper
				.getAppLimitTime(getAppId()));
        widgetDataRequest.setSystem(isSystem());
        if ((initRequest != null) && (initRequest.getDataFilter() != null)) {
            widgetDataRequest.setDataFilter(initRequest.getDataFilter());
        }
		widgetDataRequest.setGlobalCacheInfo(WidgetsDataHelper
				.getGlobalCacheInfo(getAppId(), getDashboardId()));
		
		return widgetDataRequest;
    }

    
    public Properties getUserPrefsAsProperties() {
        return getUserPrefsAsProperties(getUserPrefs());
    }

    public Properties getUIPrefsAsProperties() {
        return WidgetUtils.getUIPrefsAsProperties(getUiPrefs());
    }

    /**
     * Never returns null: null or empty input gives empty Properties. Version 0 uses the legacy
     * pattern; any other version is parsed as a JSON object of name to {"value":...}. Entries
     * whose value object or "value" is missing are skipped, so {"a":{"value":"1"},"b":{}} yields
     * only a=1. A failure is logged and the properties collected so far are returned.
     */
    public Properties getUserPrefsAsProperties(String userPrefs) {
        Properties properties = new Properties();
        if ((userPrefs == null) || (userPrefs.length() == 0)) {
            return properties;
        }
        if (version == 0) {
            properties = getUserPrefsAsPropertiesVersion0(userPrefs);
        } else {
            try {
                JSONParser jsonParser = new JSONParser();
                JSONObject jsonObj = (JSONObject) jsonParser.parse(userPrefs);
                Iterator it = jsonObj.entrySet().iterator();

                Map.Entry<String, JSONObject> entry = null;

                String key = null;
                JSONObject valueObj = null;
                String value = null;

                while (it.hasNext()) {
                    entry = (Map.Entry<String, JSONObject>) it.next();
                    key = entry.getKey();
                    valueObj = entry.getValue();
                    if (valueObj != null) {
                        value = (String) valueObj.get("value");
                        if (value != null) {
                            properties.put(key, value);
                        }
                    }
                }
            } catch (Exception e) {
                log.error("Failed to parse user prefs " + userPrefs, e);
            }
        }

        return properties;
    }

    /**
     * Each match is key:{value:"..."} with an optional trailing comma; a key cannot contain "{"
     * and a value cannot contain "}". Surrounding braces are skipped because "{" cannot start a
     * key, so {a:{value:"x"},b:{value:"y"}} gives a=x and b=y, and a value written as
     * XPLG_OPEN_CURLYyXPLG_CLOSE_CURLY comes back as {y}.
     */
    public Properties getUserPrefsAsPropertiesVersion0(String userPrefs) {
        Properties properties = new Properties();
        if ((userPrefs != null) && (userPrefs.length() > 0)) {
            Pattern p = Pattern.compile("([^\\{]+):\\{value:\"([^\\}]*)\"\\},?");
            Matcher m = p.matcher(userPrefs);

            while (m.find()) {
                String key = m.group(1);
                String value = m.group(2);
                value = ZalmerioUtil.replaceAll(value, CURLY_OPEN, "{");
                value = ZalmerioUtil.replaceAll(value, CURLY_CLOSE, "}");
                properties.setProperty(key, value);
            }
        }

        return properties;
    }

    /**
     * Each attribute defaults to the current field value, so applying an element to an existing
     * gadget keeps whatever the element omits. reuse is true when the gadget already has an id;
     * then a missing version attribute keeps the current version, while a fresh gadget without one
     * is treated as version 0.
     */
    public void setConfiguration(Element elem) {
        boolean reuse = ((id != null) && (id.length() > 0));
        setId(XMLUtil.getAttribute(elem, ID_ATT, id));
        // Every occurrence of the linkable dashboard id inside the gadget id is replaced with the
        // target dashboard id, so with linkable "dashA" and dashboard "dashB" the id "dashA_g1"
        // becomes "dashB_g1".
        if ((initRequest != null) && (initRequest.getLinkableDashboard() != null) && (getId() != null)) {
            setId(ZalmerioUtil.replaceAll(getId(), initRequest.getLinkableDashboard(),
                    initRequest.getDashboardId()));
        }
        // Version is read before the gadget type and the user prefs because both branch on version
        // 0.
        setVersion(XMLUtil.getAttribute(elem, VERSION_ATT, (reuse ? version : 0)));
        setSpecUrl(XMLUtil.getAttribute(elem, SPEC_URL_ATT, specUrl));
        if (version == 0) {
            // Version-0 elements carry no gadgetType attribute; the type is derived from the spec
            // URL, which is why specUrl is set on the line before.
            setGadgetType(getGadgetTypeVersion0());
        } else {
            setGadgetType(XMLUtil.getAttribute(elem, GADGET_TYPE_ATT, gadgetType));
        }
        setTitle(XMLUtil.getAttribute(elem, TITLE_ATT, title));
        setTemplateId(XMLUtil.getAttribute(elem, TEMPLATE_ID_ATT, templateId));
        setWidth(XMLUtil.getAttribute(elem, WIDTH_ATT, width));
        setCanBeDisplayed(XMLUtil.getAttribute(elem, CAN_BE_DISPLAYED_ATT, canBeDisplayed));
        setDisplayAsDiv(XMLUtil.getAttribute(elem, DISPLAY_AS_DIV_ATT, displayAsDiv));
        setAllowMoreThanOneInstanceInDashboard(XMLUtil.getAttribute(elem,
                ALLOW_MORE_THAN_ONE_INSTANCE_IN_DASHBOARD_ATT, allowMoreThanOneInstanceInDashboard));
        setExportHtmlHelper(XMLUtil.getAttribute(elem, EXPORT_HTML_HELPER_ATT, getExportHtmlHelper()));
        setExportCSVHelper(XMLUtil.getAttribute(elem, EXPORT_CSV_HELPER_ATT, getExportCSVHelper()));
        setExportExcelHelper(XMLUtil
                .getAttribute(elem, EXPORT_EXCEL_HELPER_ATT, getExportExcelHelper()));

        Element e = XMLUtil.getFirstElementByTagName(elem, USER_PREF_ELE);

        String uiPrefsJsonStr = XMLUtil.getAttribute(elem, UI_PREFS_JSON_ATT, null);

        // Unlike the other attributes, the size limits do not fall back to the current value: a
        // missing attribute makes parseInt throw on null and a non-number throws
        // NumberFormatException, and either way the limit becomes null.
        try {
            setMinHeight(Integer.parseInt(XMLUtil.getAttribute(elem, MIN_HEIGHT_ATT, null)));
        } catch (Exception exception) {
            setMinHeight(null);
        }
        try {
            setMaxHeight(Integer.parseInt(XMLUtil.getAttribute(elem, MAX_HEIGHT_ATT, null)));
        } catch (Exception exception) {
            setMaxHeight(null);
        }
        try {
            setMinWidth(Integer.parseInt(XMLUtil.getAttribute(elem, MIN_WIDTH_ATT, null)));
        } catch (Exception exception) {
            setMinWidth(null);
        }
        try {
            setMaxWidth(Integer.parseInt(XMLUtil.getAttribute(elem, MAX_WIDTH_ATT, null)));
        } catch (Exception exception) {
            setMaxWidth(null);
        }

        // Jackson parses the attribute into a map; on failure the error is logged and the previous
        // map stays in place.
        if (uiPrefsJsonStr != null && uiPrefsJsonStr.length() > 0) {
          HashMap<String, Object> uiPrefsJsomMap = null;
          ObjectMapper mapper = new ObjectMapper();

          try {
            uiPrefsJsomMap =
                    mapper.readValue(uiPrefsJsonStr, new TypeReference<HashMap<String, Object>>() {
                    });
            setuiPrefsJSON(uiPrefsJsomMap);
          } catch (IOException ex) {
            log.error("Failed to read uiprefsJson", ex);
          }
        }

        if (e != null) {
            String cdata = XMLUtil.getElementData(e);
            if (cdata != null) {
                // Version-0 prefs that name "flash" are rewritten to "js", except for gadgets
                // whose spec URL contains geoIPChart; this happens before setUserPrefs, so the
                // stored prefs carry the new value.
                if ((version == 0) && (getSpecUrl().indexOf("geoIPChart") == -1)
                        && (cdata.indexOf("value:\"flash\"") >= 0)) {
                    cdata = ZalmerioUtil.replaceAll(cdata, "value:\"flash\"", "value:\"js\"");
                }
                // setUserPrefs also turns overrideDataSources on when the prefs hold
                // xplg_overrideDS=true.
                setUserPrefs(cdata);
            }
        }

        e = XMLUtil.getFirstElementByTagName(elem, UI_PREFS_ELE);
        // The chart id is read outside the null check on e, so it is reset from the element on
        // every call instead of keeping the previous value.
        setChartId(XMLUtil.getAttribute(e, CHART_ID_ATT, "highcharts"));
        if (e != null) {
            String cdata = XMLUtil.getElementData(e);
            if (cdata != null) {
                setUiPrefs(cdata);
            }
        }

        e = XMLUtil.getFirstElementByTagName(elem, DATA_ELE);
        if (e != null) {
            String cdata = XMLUtil.getElementData(e);
            if (cdata != null) {
                setData(cdata);
            }
        }

        // Runs after the prefs are loaded, so an xplg_title pref wins over the title attribute
        // read earlier.
        updateTitle();
        
        // Whenever the element has InnerGadgets, the inner list is replaced by a new one and
        // existing inner gadgets are dropped. Each child receives app id, dashboard id, user
        // context and init request before its own setConfiguration, so the linkable-dashboard
        // rewrite applies to its id too; addInnerGadget then sets its container id to this
        // gadget's id, already read above.
        e = XMLUtil.getFirstElementByTagName(elem, INNER_GADGETS_ELE);
        if (e != null) {
            innerGadgets = new ArrayList<>();
        	List list = XMLUtil.getChildsElementsByTagName(e, PORTAL_GADGET_ELE);
            if (list != null) {
                for (Object o : list) {
                	Element gadgetElem = (Element) o;
                	PortalGadget gadget = new PortalGadget();
                	gadget.setAppId(getAppId());
                	gadget.setDashboardId(getDashboardId());
                	gadget.setUserContext(getUserContext());
                    gadget.setInitRequest(getInitRequest());
                	gadget.setConfiguration(gadgetElem);
                	
                	addInnerGadget(gadget);
                }
            }
        }
    }

    /**
     * Mirror of setConfiguration. The version attribute is CURRENT_VERSION whatever version was
     * read. Export helpers and size limits are written only when set and templateId only when
     * non-null; the three CDATA children are written whenever their string is non-null, so an
     * empty string gives an empty element.
     */
    public Element getConfiguration(Document doc) {
        Element elem = doc.createElement(PORTAL_GADGET_ELE);

        elem.setAttribute(ID_ATT, getId());
        elem.setAttribute(VERSION_ATT, String.valueOf(CURRENT_VERSION));
        elem.setAttribute(GADGET_TYPE_ATT, getGadgetType());
        elem.setAttribute(SPEC_URL_ATT, getSpecUrl());
        elem.setAttribute(TITLE_ATT, getTitle());
        if (getTemplateId() != null) 
        	elem.setAttribute(TEMPLATE_ID_ATT, getTemplateId());
        elem.setAttribute(WIDTH_ATT, getWidth());
        elem.setAttribute(CAN_BE_DISPLAYED_ATT, String.valueOf(isCanBeDisplayed()));
        elem.setAttribute(DISPLAY_AS_DIV_ATT, String.valueOf(isDisplayAsDiv()));
        elem.setAttribute(ALLOW_MORE_THAN_ONE_INSTANCE_IN_DASHBOARD_ATT,
                String.valueOf(isAllowMoreThanOneInstanceInDashboard()));
        if (getExportHtmlHelper() != null) {
            elem.setAttribute(EXPORT_HTML_HELPER_ATT, getExportHtmlHelper());
        }
        if (getExportCSVHelper() != null) {
            elem.setAttribute(EXPORT_CSV_HELPER_ATT, getExportCSVHelper());
        }
        if (getExportExcelHelper() != null) {
            elem.setAttribute(EXPORT_EXCEL_HELPER_ATT, getExportExcelHelper());
        }

        if (getUserPrefs() != null) {
            Element e = doc.createElement(USER_PREF_ELE);
            Node n = doc.createCDATASection(getUserPrefs());
            if (n != null) {
                e.appendChild(n);
            }
            elem.appendChild(e);
        }

        if (getUiPrefs() != null) {
            Element e = doc.createElement(UI_PREFS_ELE);
            Node n = doc.createCDATASection(getUiPrefs());
            if (n != null) {
                // The chartId attribute is written together with the UI prefs CDATA, so it is
                // saved only when the UI prefs string is non-null.
                e.setAttribute(CHART_ID_ATT, getChartId());
                e.appendChild(n);
            }
            elem.appendChild(e);
        }

        if (getData() != null) {
            Element e = doc.createElement(DATA_ELE);
            Node n = doc.createCDATASection(getData());
            if (n != null) {
                e.appendChild(n);
            }
            elem.appendChild(e);
        }

        // The map is serialized with Jackson into the attribute; an empty map writes nothing, and
        // a serialization failure is logged and leaves the attribute out.
        if (getuiPrefsJSON() != null && getuiPrefsJSON().size() > 0) {
          ObjectMapper mapper = new ObjectMapper();
          String json = null;
          try {
            json = mapper.writeValueAsString(getuiPrefsJSON());
            HashMap<String, Object> map =
                    mapper.readValue(json, new TypeReference<HashMap<String, Object>>() {
                    });

            elem.setAttribute(UI_PREFS_JSON_ATT, json);
          } catch (Exception e) {
            log.error("Failed to write uiPrefsJson", e);
          }
        }
        
        // Inner gadgets are written recursively under one InnerGadgets element; an empty list
        // writes no element.
        if (innerGadgets != null && (innerGadgets.size() > 0)) {
        	Element gadgetsElem = doc.createElement(INNER_GADGETS_ELE);
        	for (PortalGadget innerGadget : innerGadgets) {
        		Element innerE = innerGadget.getConfiguration(doc);
        		if (innerE != null) {
        			gadgetsElem.appendChild(innerE);
        		}
        	}
        	elem.appendChild(gadgetsElem);
        }

        Integer minHeight = getMinHeight();
        if (minHeight != null) {
            elem.setAttribute(MIN_HEIGHT_ATT, String.valueOf(minHeight));
        }
        Integer maxHeight = getMaxHeight();
        if (maxHeight != null) {
            elem.setAttribute(MAX_HEIGHT_ATT, String.valueOf(maxHeight));
        }
        Integer minWidth = getMinWidth();
        if (minWidth != null) {
            elem.setAttribute(MIN_WIDTH_ATT, String.valueOf(minWidth));
        }
        Integer maxWidth = getMaxWidth();
        if (maxWidth != null) {
            elem.setAttribute(MAX_WIDTH_ATT, String.valueOf(maxWidth));
        }

        return elem;
    }

    public String getId() {
        return id;
    }

    /**
     * Keeps each inner gadget's container id equal to this id; only direct children get the
     * container id, while the null case below recurses through setId.
     */
    public void setId(String id) {
        this.id = id;
        
        if ((innerGadgets != null) && (innerGadgets.size() > 0)) {
        	for (PortalGadget innerGadget : innerGadgets) {
        		innerGadget.setContainerGadgetId(id);
        		
        		// A cleared container id clears the inner ids too
        		if (id == null) {
        			innerGadget.setId(null);
        		}
        	}
        }
    }

    public String getDashboardId() {
        return dashboardId;
    }

    /**
     * Pushes the dashboard id down to every inner gadget recursively, so nested gadgets build data
     * requests for the same dashboard; setAppId does the same for the app id.
     */
    public void setDashboardId(String dashboardId) {
        this.dashboardId = dashboardId;
        if (innerGadgets != null) {
        	for (PortalGadget innerGadget : innerGadgets) {
        		innerGadget.setDashboardId(dashboardId);
        	}
        }
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
        if (innerGadgets != null) {
        	for (PortalGadget innerGadget : innerGadgets) {
        		innerGadget.setAppId(appId);
        	}
        }
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getGadgetType() {
        return gadgetType;
    }

    public void setGadgetType(String gadgetType) {
        this.gadgetType = gadgetType;
    }

    public String getSpecUrl() {
        return specUrl;
    }

    public void setSpecUrl(String specUrl) {
        this.specUrl = specUrl;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        setTitle(title, false);
    }

    /**
     * With updateUserPrefs true, the title is also stored in the prefs as xplg_title, so
     * updateTitle and a reload keep it. The prefs are rebuilt through
     * getUserPrefsPropertiesAsString, which writes the JSON form, and the key order of the result
     * follows Properties iteration, not the original string.
     */
    public void setTitle(String title, boolean updateUserPrefs) {
        this.title = title;
        if (updateUserPrefs && (title != null)) {
            Properties userPrefsProperties = getUserPrefsAsProperties();
            if (userPrefsProperties != null) {
                userPrefsProperties.put(PARAM_XPLG_TITLE, title);
                String userPrefs = getUserPrefsPropertiesAsString(userPrefsProperties);
                this.userPrefs = userPrefs;
            }
        }
    }

    public String getTemplateId() {
        return templateId;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    /**
     * Keeps the current title when the prefs have no xplg_title.
     */
    public void updateTitle() {
        title = getUserPrefsAsProperties().getProperty(PARAM_XPLG_TITLE, title);
    }

    public String getEditTitleImagePath() {
        return editTitleImagePath;
    }

    public void setEditTitleImagePath(String editTitleImagePath) {
        this.editTitleImagePath = editTitleImagePath;
    }

    /**
     * Same read-modify-write as setTitle: parse the prefs, put one key, serialize back; a null
     * name leaves the prefs untouched.
     */
    public void setTitleImageName(String titleImageName) {
        if (titleImageName != null) {
            Properties userPrefsProperties = getUserPrefsAsProperties();
            if (userPrefsProperties != null) {
                userPrefsProperties.put(PARAM_XPLG_TITLE_IMAGE_NAME, titleImageName);
                String userPrefs = getUserPrefsPropertiesAsString(userPrefsProperties);
                this.userPrefs = userPrefs;
            }
        }
    }

    /**
     * Parsed from the prefs on each call; null when the pref is absent.
     */
    public String getTitleImageName() {
        return getUserPrefsAsProperties().getProperty(PARAM_XPLG_TITLE_IMAGE_NAME, null);
    }

    public String getTitleImagePath() {
        return getTitleImagePath(null, null);
    }

    public String getTitleImagePath(String titleImageName) {
        return getTitleImagePath(null, titleImageName);
    }

    /**
     * An explicit parent folder yields the file's absolute path if the file exists. Otherwise the
     * init request's folder yields a web path "images/apps/images/" plus that folder relative to
     * APPS_DIR plus the name, with backslashes turned into slashes. The folder is expected to lie
     * under APPS_DIR, since its absolute path is cut by that directory's path length. A missing
     * file, empty name or no folder gives "".
     */
    public String getTitleImagePath(File parentFolder, String titleImageName) {
        String path = "";
        if (titleImageName == null) {
            titleImageName = getTitleImageName();
        }
        if ((titleImageName != null) && (titleImageName.length() > 0)) {
            if (parentFolder != null) {
                File titleImageFile = new File(parentFolder, titleImageName);
                if (titleImageFile.exists()) {
                    path = titleImageFile.getAbsolutePath();
                }
            } else if (initRequest != null) {
                File initParentFolder = initRequest.getParentFolder();
                if ((initParentFolder != null) && (titleImageName != null)) {
                    File titleImageFile = new File(initParentFolder, titleImageName);
                    if (titleImageFile.exists()) {
                        String appsDir = (new File(AppsManager.APPS_DIR)).getAbsolutePath();
                        String path0 = initParentFolder.getAbsolutePath().substring(appsDir.length());
                        path0 = ZalmerioUtil.replaceAll(path0, "\\", "/");
                        path =
                                "images/apps/images/" + path0 + "/"
                                        + titleImageName;
                    }
                }
            }
        }

        return path;
    }

    public File getTargetParentFolder() {
        return targetParentFolder;
    }

    public void setTargetParentFolder(File targetParentFolder) {
        this.targetParentFolder = targetParentFolder;
    }

    public String getWidth() {
        return width;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public boolean isCanBeDisplayed() {
        return canBeDisplayed;
    }

    public void setCanBeDisplayed(boolean canBeDisplayed) {
        this.canBeDisplayed = canBeDisplayed;
    }

    public boolean isDisplayAsDiv() {
        return displayAsDiv;
    }

    public void setDisplayAsDiv(boolean displayAsDiv) {
        this.displayAsDiv = displayAsDiv;
    }

    public boolean isAllowMoreThanOneInstanceInDashboard() {
        return allowMoreThanOneInstanceInDashboard;
    }

    public void setAllowMoreThanOneInstanceInDashboard(boolean allowMoreThanOneInstanceInDashboard) {
        this.allowMoreThanOneInstanceInDashboard = allowMoreThanOneInstanceInDashboard;
    }

    public String getUserPrefs() {
        return userPrefs;
    }

    /**
     * Only ever switches the override flag on; prefs without xplg_overrideDS leave an earlier true
     * in place.
     */
    public void setUserPrefs(String userPrefs) {
        this.userPrefs = userPrefs;
        Properties userPrefsAsProperties = getUserPrefsAsProperties();
        if ((userPrefsAsProperties != null)
                && ("true".equals(userPrefsAsProperties.getProperty(PARAM_XPLG_OVERRIDE_GADGET_DS)))) {
            setOverrideDataSources(true);
        }
    }

    public String getChartId() {
        return chartId;
    }

    public void setChartId(String chartId) {
        this.chartId = chartId;
    }

    public String getUiPrefs() {
        return uiPrefs;
    }

    public void setUiPrefs(String uiPrefs) {
        this.uiPrefs = uiPrefs;
    }

    public String getData() {
        return data;
    }

    /**
     * Null is stored as "", so data is never null and getConfiguration always writes a Data
     * element.
     */
    public void setData(String data) {
        if (data == null) {
            data = "";
        }
        this.data = data;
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

    public UserContext getUserContext() {
        return userContext;
    }

    public void setUserContext(UserContext userContext) {
        this.userContext = userContext;
    }

    /**
     * Calls verifyInit first, so reading the logs may run init on a gadget whose initialization
     * has not completed.
     */
    public Set getGadgetLogs() {
        verifyInit();
        return gadgetLogs;
    }

    public void setGadgetLogs(Set gadgetLogs) {
        this.gadgetLogs = gadgetLogs;
    }

    /**
     * Copy-on-write: a new set without the id is built and swapped in under the lock; nothing
     * changes when the id is absent.
     */
    public void removeGadgetLog(String logId) {
        if ((gadgetLogs != null) && (gadgetLogs.contains(logId))) {
            Set set = new HashSet();
            set.addAll(gadgetLogs);
            set.remove(logId);

            synchronized (this) {
                gadgetLogs = set;
            }
        }
    }

    /**
     * The set is copied at most once, on the first id that is present, and every present id is
     * removed from that copy; when none is present the field is left as it was.
     */
    public void removeGadgetLogs(Set<String> logsIds) {
        Set set = null;
        for (Iterator iterator = logsIds.iterator(); iterator.hasNext();) {
            String logId = (String) iterator.next();
            if ((gadgetLogs != null) && (gadgetLogs.contains(logId))) {
                if (set == null) {
                    set = new HashSet();
                    set.addAll(gadgetLogs);
                }
                set.remove(logId);
            }
        }

        if ((gadgetLogs != null) && (set != null)) {
            synchronized (this) {
                gadgetLogs = set;
            }
        }
    }

    /**
     * True as soon as one log id maps to a LogInfo whose data info reports data; ids unknown to
     * LogsManager are skipped and a null set gives false. It reads the field directly and does not
     * trigger lazy init.
     */
    public boolean hasLogsData() {
        if (gadgetLogs != null) {
            LogsManager logsManager = LogsManager.getInstance();

            for (Iterator iterator = gadgetLogs.iterator(); iterator.hasNext();) {
                String logId = (String) iterator.next();
                LogInfo logInfo = logsManager.getLogInfo(logId);
                if (logInfo != null) {
                    LogDataInfo logDataInfo = logInfo.getLogDataInfo();
                    if ((logDataInfo != null) && (logDataInfo.hasData())) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    public boolean isSystem() {
        return isSystem;
    }

    /**
     * Read by init for the search-query override check and copied into each data request, so it
     * must be set before init to take effect.
     */
    public void setSystem(boolean isSystem) {
        this.isSystem = isSystem;
    }

    public String getGadgetParameters(HttpServletRequest request) {
        return getGadgetParameters(request, false);
    }

    /**
     * Builds comma-separated key:"value" text without outer braces. A request prefixes the
     * application root to a spec URL that does not start with "http". Only the title is escaped;
     * the prefs string is appended as stored, and data is appended verbatim after a comma, so it
     * is expected to hold further key:value entries.
     */
    public String getGadgetParameters(HttpServletRequest request, boolean handleSpecialChars) {
        String url = getSpecUrl();
        if (request != null) {
            String baseUrl = SiteUtil.getApplicationRoot(request, false);
            if ((baseUrl != null) && (!url.startsWith("http"))) {
                url = baseUrl + url;
            }
        }
        StringBuffer buffer = new StringBuffer();
        buffer.append("id:\"").append(getId()).append("\"");
        buffer.append(",specUrl:\"").append(url).append("\"");
        buffer.append(",title:\"").append(JSONObject.escape(getTitle())).append("\"");
        if ((getWidth() != null) && (getWidth().length() > 0)) {
            buffer.append(",width:\"").append(getWidth()).append("\"");
        }
        if ((getUserPrefs() != null) && (getUserPrefs().length() > 0)) {
            String userPrefs = getUserPrefs();

            // Escape backslashes and quotes of prefs marked in the gadget spec
            if (handleSpecialChars) {
                userPrefs = getUserPrefsWithSpecialChars(request, userPrefs);
            }
            buffer.append(",userPrefs:").append(userPrefs);
        }
        if ((getData() != null) && (getData().length() > 0)) {
            buffer.append(",").append(getData());
        }

        return buffer.toString();
    }

    /**
     * Without a gadget spec the prefs come back unchanged. Otherwise the names of UserPref
     * elements with replaceSpecialChars="true" are collected and the prefs are rebuilt in the
     * braced version-0 form, escaping backslash first and quote second for those names: a"b\c
     * becomes a\"b\\c, while the reverse order would turn the backslash added for the quote into a
     * second escape. No properties gives "{}".
     */
    protected String getUserPrefsWithSpecialChars(HttpServletRequest request, String userPrefs) {
        StringBuffer tmp = new StringBuffer();
        HashSet replaceSpecialCharsPrefNames = new HashSet();

        Element elem = ZalmeRioWidgetsManager.getIntsance().getGadgetSpec(request, getSpecUrl());
        if (elem == null) {
            tmp.append(userPrefs);
        } else {
            List list = XMLUtil.getChildsElementsByTagName(elem, "UserPref");

            for (int i = 0; i < list.size(); i++) {
                Element e = (Element) list.get(i);
                String name = XMLUtil.getAttribute(e, "name", "");
                boolean replaceSpecialChars =
                        XMLUtil.getAttribute(e, "replaceSpecialChars", false);
                if (replaceSpecialChars) {
                    replaceSpecialCharsPrefNames.add(name);
                }
            }

            Properties properties = getUserPrefsAsProperties(userPrefs);
            Map.Entry entry = null;
            String key = null;
            String value = null;
            for (Iterator it = properties.entrySet().iterator(); it.hasNext();) {
                entry = (Map.Entry) it.next();
                key = (String) entry.getKey();
                value = (String) entry.getValue();
                if (replaceSpecialCharsPrefNames.contains(key)) {
                    value = ZalmerioUtil.replaceAll(value, "\\", "\\\\");
                    value = ZalmerioUtil.replaceAll(value, "\"", "\\\"");
                }
                if (tmp.length() > 0) {
                    tmp.append(",");
                }
                tmp.append(key).append(":{value:\"").append(value).append("\"}");
            }
            tmp.insert(0, "{");
            tmp.append("}");
        }

        return tmp.toString();
    }

    /**
     * Inverse of the version-1 parse: each property becomes name:{"value":...}, so
     * xplg_title=Errors gives {"xplg_title":{"value":"Errors"}}. Null or empty input gives ""
     * rather than "{}", which getUserPrefsAsProperties reads back as no prefs.
     */
    protected String getUserPrefsPropertiesAsString(Properties userPrefsProperties) {
        String result = "";
        if ((userPrefsProperties != null) && (userPrefsProperties.size() > 0)) {
            JSONObject obj = new JSONObject();

            Map.Entry entry = null;
            String key = null;
            String value = null;
            for (Iterator it = userPrefsProperties.entrySet().iterator(); it.hasNext();) {
                entry = (Map.Entry) it.next();
                key = (String) entry.getKey();
                value = (String) entry.getValue();
                JSONObject valueObj = new JSONObject();
                valueObj.put("value", value);
                obj.put(key, valueObj);
            }

            result = obj.toJSONString();
        }

        return result;
    }

    /**
     * Takes the text after the first "portal/gadgets/" and removes a ".xml" suffix, so
     * ".../portal/gadgets/pie.xml" gives "pie" and ".../portal/gadgets/a/b.xml" gives "a/b"; null
     * when the marker or the suffix is missing.
     */
    public String getGadgetTypeVersion0() {
        String gadgetType = null;
        if ((specUrl != null) && (specUrl.length() > 0)
                && (specUrl.indexOf("portal/gadgets/") >= 0)) {
            int index = specUrl.indexOf("portal/gadgets/");
            String name = specUrl.substring(index + "portal/gadgets/".length());
            if (name.endsWith(".xml")) {
                name = name.substring(0, name.length() - 4);
                gadgetType = name;
            }
        }

        return gadgetType;
    }

    /**
     * Double-checked under the gadget's lock; init also locks this object, which Java monitors
     * allow from the same thread. Runs only while an init request is stored, and init(initRequest)
     * forces a rebuild.
     */
    protected void verifyInit() {
        if (!initialized && (initRequest != null)) {
            synchronized (this) {
                if (!initialized && (initRequest != null)) {
                    init(initRequest);
                }
            }
        }
    }

    public AppInitRequest getInitRequest() {
        return initRequest;
    }

    /**
     * The parameter is reassigned to its clone so the field holds the clone; a null request clears
     * the field.
     */
    public void setInitRequest(AppInitRequest initRequest) {
        AppInitRequest newRequest =
                (initRequest == null ? null : (AppInitRequest) initRequest.clone());
        if (newRequest != null) {
            initRequest = newRequest;
        }

        this.initRequest = initRequest;
    }

    /**
     * Calls verifyInit first, so the handler request may be built on this call.
     */
    public WidgetDataHandlerRequest getWidgetDataHandlerRequest() {
        verifyInit();
        return widgetDataHandlerRequest;
    }

    /**
     * Sets the request without init; a non-null value makes later non-forced init calls return
     * early.
     */
    public void setWidgetDataHandlerRequest(WidgetDataHandlerRequest widgetDataHandlerRequest) {
        this.widgetDataHandlerRequest = widgetDataHandlerRequest;
    }

    public JSONObject toJsonObject() {
        return toJsonObject(null);
    }

    /**
     * Builds the JSON the page renders for this gadget: identity and type, flags, chosen xplg_
     * prefs, a header with image, title and time-range text, dashboard-dependent UI inputs, layout
     * and size data, and, for containers, inner gadgets under content.gadgets. The extData map is
     * passed on to inner gadgets and may gain init, location, gadgetId and keysToInclude entries
     * here, which those inner calls then see.
     */
    public JSONObject toJsonObject(HashMap<String, Object> extData) {
        boolean shouldIncludeAdminRelatedFields = (extData == null
                || !Boolean.TRUE.equals(extData.get(SKIP_APPS_MANAGER_DEPENDANT_FIELDS)));
        JSONObject gadgetObj = new JSONObject();

        gadgetObj.put(ID_ATT, getId());
        String gadgetType = getGadgetType();
        gadgetObj.put(GADGET_TYPE_ATT, gadgetType);
        if (shouldIncludeAdminRelatedFields) {
            gadgetObj.put("editByAdminOnly", WidgetsDataHelper.isAppEditableByAdminOnly(getAppId()));
            gadgetObj.put("editable", WidgetsDataHelper.isAppEditable(getAppId()));
        }
        gadgetObj.put("predefinedPinToTop", isPredefinedPinToTop());
        if (getTemplateId() != null) 
        	gadgetObj.put("templateId", getTemplateId());
        // hasLogsData is reported true without looking at logs unless empty gadgets are configured
        // to be hidden.
        boolean hasLogsData = true;
        if (!displayEmptyGadgets) {
            hasLogsData = hasLogsData();
        }
        gadgetObj.put("hasLogsData", hasLogsData);

        // Only non-empty values are copied; xplg_theme and xplg_collapseValidUIInputs appear under
        // the shorter names theme and collapseValidUIInputs.
        Properties prop = getUserPrefsAsProperties();
        if (prop != null) {
            String url = prop.getProperty("xplg_url");
            if ((url != null) && (url.length() > 0)) {
                gadgetObj.put("xplg_url", url);
            }
            url = prop.getProperty("xplg_gadget_url");
            if ((url != null) && (url.length() > 0)) {
                gadgetObj.put("xplg_gadget_url", url);
            }
            url = prop.getProperty("xplg_base_url");
            if ((url != null) && (url.length() > 0)) {
                gadgetObj.put("xplg_base_url", url);
            }
            String theme = prop.getProperty("xplg_theme");
            if ((theme != null) && (theme.length() > 0)) {
                gadgetObj.put("theme", theme);
            }
            String collapseValidUIInputs = prop.getProperty("xplg_collapseValidUIInputs");
            if ((collapseValidUIInputs != null) && (collapseValidUIInputs.length() > 0)) {
                gadgetObj.put("collapseValidUIInputs", collapseValidUIInputs);
            }
        }

        // The header starts as an object with imagePath: the generated gadget image when one
        // exists, otherwise the fixed empty-image path with isEmptyImage true, plus
        // gadgetImageType from the spec's image name when a spec is found. A failure here is
        // logged and the header goes on without the image entries.
        Object obj = null;
        try {
            if (obj == null) {
                obj = new JSONObject();
            }
            if (obj instanceof JSONObject) {
                String dashboardBoxGadgetImagePath = getDashboardBoxGadgetImagePath();
                if (dashboardBoxGadgetImagePath == null) {
                    // Check if we can fetch image based on gadget type
                    String gadgetImageType = "default";
                    GadgetSpecData gadgetSpecData =
                            ZalmeRioWidgetsManager.getIntsance().getGadgetSpecData(getGadgetType());
                    if (gadgetSpecData != null) {
                        gadgetImageType = gadgetSpecData.getImageName();
                        ((JSONObject) obj).put("gadgetImageType", gadgetImageType);
                    }

                    dashboardBoxGadgetImagePath = getDashboardBoxEmptyGadgetImagePath();
                    ((JSONObject) obj).put("isEmptyImage", true);
                }

                ((JSONObject) obj).put("imagePath", dashboardBoxGadgetImagePath);
            }
        } catch (Exception e) {
            log.error("Failed to parse user prefs", e);
        }

        JSONObject headerObj = new JSONObject();
        if (obj instanceof JSONObject) {
            headerObj = (JSONObject) obj;
        }
        // The title pref is copied into the header as stored, next to the title image name and its
        // resolved path.
        if ((prop != null) && prop.containsKey("xplg_title")) {
            headerObj.put("xplg_title", prop.get("xplg_title"));
        }

        String titleImageName = getTitleImageName();
        if (titleImageName != null) {
            headerObj.put(PARAM_XPLG_TITLE_IMAGE_NAME, titleImageName);
            headerObj.put(PARAM_XPLG_TITLE_IMAGE_PATH, getTitleImagePath(titleImageName));
        }
        // A time range of "default" is first resolved to the app or dashboard's actual range, then
        // turned into display text by DateUtil.
        if (shouldIncludeAdminRelatedFields
                && ((prop != null) && prop.containsKey("xplg_timeRange"))) {
            String timeunit = prop.getProperty("xplg_timeRange");
            if ((timeunit != null) && (timeunit.length() > 0)) {
				if (timeunit.equals("default")) {
					timeunit = WidgetsDataHelper.getGadgetActualTimeRange(timeunit, getAppId(),
							getDashboardId());
				}
				// add info column according to timeRange
			    headerObj.put("timeinfo", DateUtil.getTimeFrameKeyDisplayText(timeunit));
            }

        }
        gadgetObj.put("header", headerObj);

        // The dashboard id is taken from the init request, else from the handler request; the
        // dashboardId field is not consulted here. Without either, offline and uiInputs are left
        // out.
        String dashboardId = null;
        if (initRequest != null) {
            dashboardId = initRequest.getDashboardId();
        }
        if ((dashboardId == null) && (widgetDataHandlerRequest != null)) {
            dashboardId = widgetDataHandlerRequest.getDashboardId();
        }
        if ((dashboardId != null) && shouldIncludeAdminRelatedFields) {
            WidgetsView dashboard = AppsManager.getInstance().getDashboard(dashboardId);
            if (dashboard != null) {
                gadgetObj.put("offline", dashboard.isOffline());

                // Get the gadget UI inputs
                if ((widgetDataHandlerRequest != null) && widgetDataHandlerRequest.hasKeys()) {
                    WidgetsViewInfo info = dashboard.getWidgetsInfo();
                    if (info != null) {
                        WidgetsViewUIInputs uiInputs = info.getUiInputs();
                        if (uiInputs != null) {
                            if (extData == null) {
                                extData = new HashMap();
                            }
                            GadgetUIInputsMetaData gadgetUIInputsMetaData =
                                    (GadgetUIInputsMetaData) extData.get("gadgetUIInputsMetaData");
                            if (gadgetUIInputsMetaData != null) {
                                uiInputs = (WidgetsViewUIInputs) uiInputs.clone();
                                HashMap<String, WidgetsViewUIInput> uiInputsMap =
                                        uiInputs.getUiInputs();
                                if (uiInputsMap != null) {
                                    extData.put("dependenciesUiInputs", uiInputs);
                                    extData.put("init", true);

                                    List<WidgetsViewUIInput> uiInputsList = new ArrayList<>();
                                    uiInputsList.addAll(uiInputsMap.values());
                                    Collections.sort(uiInputsList);

                                    for (int i = 0; i < uiInputsList.size(); i++) {
                                        WidgetsViewUIInput uiInput = uiInputsList.get(i);
                                        if (uiInput != null) {
                                            String key = uiInput.getKey();
                                            UIInputMetaData uiInputMetaData =
                                                    gadgetUIInputsMetaData.getUIInputMetaData(key);
                                            if (uiInputMetaData != null) {
                                                JSONObject uiInputMetaDataJsonObject =
                                                        (JSONObject) uiInputMetaData
                                                                .getDefaultValue();
                                                if (uiInputMetaDataJsonObject != null) {
                                                	uiInput.updateFromJsonObject(
                                                            uiInputMetaDataJsonObject, false, true, true);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // The inputs are serialized limited to the keys this gadget's handler
                            // request uses; uiInputs is added only when at least one input
                            // results.
                            extData.put("location", "gadget-only");
                            extData.put("gadgetId", getId());
                            extData.put("keysToInclude",
                                    widgetDataHandlerRequest.getAllInputsKeys().keySet());
                            JSONObject uiInputsJsonObject = uiInputs.toJsonObject(extData);
                            if (uiInputsJsonObject != null) {
                                JSONArray inputs = (JSONArray) uiInputsJsonObject.get("inputs");
                                if ((inputs != null) && (inputs.size() > 0)) {
                                    gadgetObj.put("uiInputs", uiInputsJsonObject);
                                }
                            }
                        }
                    }
                }
            }
        }

        if ((uiPrefsJSON != null) && (!uiPrefsJSON.isEmpty())) {
            gadgetObj.put("uiPrefsJSON", uiPrefsJSON);
        }

        // The show flags come from the UI prefs and count as true when the key is missing.
        gadgetObj.put("isCombinedGadget", isCombinedGadget());
        gadgetObj.put("showTitle", showTitle());
        gadgetObj.put("showMargins", showMargins());
        gadgetObj.put("showRollover", showRollover());

        JSONObject sizeLimitations = new JSONObject();
        Integer minHeight = getMinHeight();
        if (minHeight != null) {
            sizeLimitations.put(MIN_HEIGHT_ATT, minHeight);
        }
        Integer maxHeight = getMaxHeight();
        if (maxHeight != null) {
            sizeLimitations.put(MAX_HEIGHT_ATT, maxHeight);
        }
        Integer minWidth = getMinWidth();
        if (minWidth != null) {
            sizeLimitations.put(MIN_WIDTH_ATT, minWidth);
        }
        Integer maxWidth = getMaxWidth();
        if (maxWidth != null) {
            sizeLimitations.put(MAX_WIDTH_ATT, maxWidth);
        }
        if (!sizeLimitations.isEmpty()) {
            gadgetObj.put("sizeLimitations", sizeLimitations);
        }
        
        // A container gets type container and content.gadgets built recursively; one without inner
        // gadgets gets an empty array.
        boolean isContainerGadget = isContainerGadget();
        gadgetObj.put("isContainerGadget", isContainerGadget);
         if (isContainerGadget) {
        	JSONArray arr = new JSONArray();
        	if (innerGadgets != null) {
        		for (PortalGadget innerGadget : innerGadgets) {
        			JSONObject json = innerGadget.toJsonObject(extData);
        			if (json != null) {
        				arr.add(json);
        			}
        		}
        	}
        	gadgetObj.put("type", CONTAINER_TYPE);
        	JSONObject content = new JSONObject();
        	content.put("gadgets", arr);
        	
        	gadgetObj.put("content", content);
        }
         

        return gadgetObj;
    }
    
    public boolean isContainerGadget() {
        return (getGadgetType() != null) && getGadgetType().equalsIgnoreCase(CONTAINER_TYPE);
    }
    
    public boolean isInsideContainerGadget() {
        return (getContainerGadgetId() != null) && (getContainerGadgetId().length() > 0);
    }

    /**
     * Null for empty prefs, for a parse error, which is logged, or when the top-level value is not
     * an object.
     */
    public JSONObject getUserPrefsAsJsonObject() {
        JSONParser jsonParser = new JSONParser();
        Object obj = null;
        if ((getUserPrefs() != null) && (getUserPrefs().length() > 0)) {
            try {
                obj = jsonParser.parse(getUserPrefs());
            } catch (ParseException e) {
                log.error("Failed to parse user prefs of " + getId() + ": " + getUserPrefs());
                return null;
            }
            if (!(obj instanceof JSONObject)) {
                return null;
            }
            return (JSONObject) obj;
        }
        return null;
    }

    /**
     * Fills a spec-derived gadget object with this gadget's stored values. Every userPrefs entry
     * whose datatype is not hidden gets value and default_value from the stored pref, and the
     * search-query entry also gets overrideDS "true" or "false". UI prefs then get their stored
     * values, the chartId is set, and the spec data is attached under specData.
     */
    public void updateJsonObject(JSONObject gadgetObj) {
        GadgetSpecData gadgetSpecData =
                ZalmeRioWidgetsManager.getIntsance().getGadgetSpecData(getGadgetType());

        if (gadgetObj != null) {
            Properties prop = getUserPrefsAsProperties();
            if (prop != null) {
                Object obj = gadgetObj.get("userPrefs");
                JSONArray jsonArr = null;
                JSONObject userPrefObj = null;
                String name = null;
                String currValue = null;
                if (obj instanceof JSONArray) {
                    jsonArr = (JSONArray) obj;
                    boolean shouldAddOverrideDS = false;

                    for (int i = 0; i < jsonArr.size(); i++) {
                        userPrefObj = (JSONObject) jsonArr.get(i);
                        String dataType = (String) userPrefObj.get("datatype");
                        if ((dataType == null) || (!dataType.equals("hidden"))) {
                            name = (String) userPrefObj.get("name");
                            currValue = prop.getProperty(name);
                            if (currValue != null) {
                                userPrefObj.put("default_value", currValue);
                                userPrefObj.put("value", currValue);
                            }

                            if ("xplg_searchQuery".equals(name)) {
                                String overrideDS = prop.getProperty(PARAM_XPLG_OVERRIDE_GADGET_DS);
                                userPrefObj.put("overrideDS", (StringUtil.isTrue(overrideDS) ? "true"
                                        : "false"));
                            }
                        }
                    }
                }

                prop = getUIPrefsAsProperties();
                if (prop != null) {
                    obj = gadgetObj.get("uiPrefs");

                    gadgetObj.put("chartId", getChartId());

                    if (obj instanceof JSONArray) {
                        jsonArr = (JSONArray) obj;
                        for (int i = 0; i < jsonArr.size(); i++) {
                            JSONObject uiPrefObj = (JSONObject) jsonArr.get(i);

                            String chartUIOptionKey = (String) uiPrefObj.get("chartUIOptionKey");
                            String dataType = (String) uiPrefObj.get("datatype");
                            currValue = prop.getProperty(chartUIOptionKey);

                            if (currValue != null) {
                                // An enum value that is not among enum_values is skipped and the
                                // entry keeps what it had: a stored "bar" with enum_values of
                                // "line" and "pie" leaves value untouched.
                                if ((dataType != null) && (dataType.equals("enum"))) {
                                    boolean currValueInEnum = false;

                                    JSONArray enumValuesArr =
                                            (JSONArray) uiPrefObj.get("enum_values");
                                    if (enumValuesArr != null) {
                                        for (int j = 0; j < enumValuesArr.size(); j++) {
                                            JSONObject enumValueObj = (JSONObject) enumValuesArr
                                                    .get(j);
                                            String enumValue = (String) enumValueObj.get("value");
                                            if ((enumValue != null) && (enumValue.equals(currValue))) {
                                                currValueInEnum = true;
                                                break;
                                            }
                                        }
                                    }

                                    if (!currValueInEnum) {
                                        continue;
                                    }
                                }
                                uiPrefObj.put("value", currValue);
                                updateUiPrefObj(uiPrefObj, chartUIOptionKey, gadgetSpecData);
                            }
                        }
                    }
                }
            }

            JSONObject gadgetSpecDataObj =
                    (gadgetSpecData == null ? null : gadgetSpecData.toJSONObject(false, false));
            if (gadgetSpecDataObj != null) {
                gadgetObj.put("specData", gadgetSpecDataObj);
            }
        }
    }
    
    /**
     * When the spec gives this UI pref a member class and an instance of it can be created, a
     * value that parses as a JSON array moves to children and value becomes "", so a value of
     * [{"a":1}] gives children [{"a":1}]. Other JSON leaves the entry as it is, and a parse error
     * is logged. The created instance is only checked for null.
     */
    protected void updateUiPrefObj(JSONObject uiPrefObj, String chartUIOptionKey,
            GadgetSpecData gadgetSpecData) {
        if (gadgetSpecData != null) {
            GadgetUIPrefs gadgetUiPrefs = gadgetSpecData.getUiPrefs();
            if (gadgetUiPrefs != null) {
                GadgetUIPref gadgetUiPref = gadgetUiPrefs.getUiPref(chartUIOptionKey);
                if (gadgetUiPref != null) {
                    String memberClass = gadgetUiPref.getMemberClass();
                    if (memberClass != null) {
                        GadgetUIPref gadgetUiMemberPref =
                                (GadgetUIPref) Configurator.createInstance(memberClass);
                        if (gadgetUiMemberPref != null) {
                            String value = (String) uiPrefObj.get("value");
                            if ((value != null) && (value.length() > 0)) {
                                JSONParser jsonParser = new JSONParser();

                                try {
                                    Object obj = jsonParser.parse(value);
                                    if (obj instanceof JSONArray) {
                                        JSONArray membersJson = (JSONArray) obj;
                                        uiPrefObj.put("children", membersJson);
                                        uiPrefObj.put("value", "");
                                    }
                                } catch (ParseException e) {
                                    log.error("Failed to update UI Pref " + value + " of gadget "
                                            + getId(), e);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * With image generation enabled (default true) and a handler request present, looks for the
     * gadget's "<id>.png" in its data directory and returns a web path under
     * "images/apps/images/"; null otherwise, which makes toJsonObject use the empty-image path. It
     * reads the field directly and does not trigger lazy init.
     */
    protected String getDashboardBoxGadgetImagePath() {
        boolean generateImage =
                Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean(
                        "widgets.gadgets.generateImage", true);

        if (generateImage && (widgetDataHandlerRequest != null)) {
            String gadgetDataDirectoryPath =
                    getGadgetDataDirectoryPath(widgetDataHandlerRequest, getId());
            if (gadgetDataDirectoryPath != null) {
                File gadgetDataDirectory = new File(gadgetDataDirectoryPath);
                String gadgetImageFilePath = getGadgetImageFilePath(gadgetDataDirectoryPath, getId());

                if (gadgetImageFilePath != null) {
                    File gadgetImageFile = new File(gadgetImageFilePath);
                    if (gadgetImageFile.exists()) {
                    	// The data directory is expected to lie under ZALMERIO_ROOT_PATH, since
                    	// its absolute path is cut by that root's path length.
                    	String rootPathDir = (new File(Configuration.ZALMERIO_ROOT_PATH)).getAbsolutePath();
                    	String path0 = gadgetDataDirectory.getAbsolutePath().substring(rootPathDir.length());
                        path0 = ZalmerioUtil.replaceAll(path0, "\\", "/");
                        return "images/apps/images/" + path0 + "/" +
                        		gadgetImageFile.getName();
                    }                    		
                }
            }
        }

        return null;
    }
    
    protected String getDashboardBoxEmptyGadgetImagePath() {
        return "images/apps/images/platform/gadgets/NA";
    }

    /**
     * The static helpers chain: request key, then the cache's data directory name for that key,
     * then GADGETS_DATA_PATH joined with that name, then "<gadgetId>.png" inside it; a missing
     * step gives null.
     */
    public static String getGadgetImageFilePath(WidgetDataHandlerRequest widgetDataHandlerRequest, String gadgetId) {
    	String gadgetDataDirectoryPath = getGadgetDataDirectoryPath(widgetDataHandlerRequest, gadgetId);
		if (gadgetDataDirectoryPath != null) {
			return getGadgetImageFilePath(gadgetDataDirectoryPath, gadgetId);
		}
		
		return null;
	}
    
    /**
     * Builds the path only; whether the file exists is left to the caller.
     */
    public static String getGadgetImageFilePath(String gadgetDataDirectoryPath, String gadgetId) {
		if (gadgetDataDirectoryPath != null) {
			File gadgetDataDirectory = new File(gadgetDataDirectoryPath);
			File gadgetImageFile = new File(gadgetDataDirectory, gadgetId
					+ ".png");

			return gadgetImageFile.getAbsolutePath();    		
		}
		
		return null;
	}
	
    /**
     * Expects a non-null handler request, since its key is read without a check.
     */
    public static String getGadgetDataDirectoryPath(WidgetDataHandlerRequest widgetDataHandlerRequest, String gadgetId) {
    	String requestKey = widgetDataHandlerRequest.getKey();
		if (requestKey != null) {
			return getGadgetDataDirectoryPath(gadgetId, requestKey);
		}
		
		return null;
	}
	
	public static String getGadgetDataDirectoryPath(String gadgetId, String requestKey) {
		if (requestKey != null) {
			WidgetsDataCache cache = ZalmeRioWidgetsManager.getIntsance()
					.getWidgetsDataManager().getWidgetsDataCache();

			String requestDataDirectoryName = cache.getRequestDataDirectory(requestKey);
			if (requestDataDirectoryName != null) {
				File gadgetDataDirectory = new File(
						WidgetsDataManager.GADGETS_DATA_PATH, requestDataDirectoryName);

				return gadgetDataDirectory.getAbsolutePath();    		
			}
		}
		
		return null;
	}

    public static String getDefaultDashboardBoxGadgetImagePath() {
        return getDefaultDashboardBoxGadgetImagePath("default");
    }

    /**
     * The type becomes the file name, so "default" gives ZALMERIO_SITE_ROOT +
     * "images/apps/gadgets/default.png".
     */
    public static String getDefaultDashboardBoxGadgetImagePath(String gadgetImageType) {
        return Configuration.ZALMERIO_SITE_ROOT + "images/apps/gadgets/" + gadgetImageType + ".png";
    }

    /**
     * Raw parse of the UI prefs; null when they are empty, not a JSON object, or fail to parse,
     * the last being logged.
     */
    public JSONObject getUIPrefsJSON() {

        if (uiPrefs != null && uiPrefs.length() > 0) {
            JSONParser jsonParser = new JSONParser();

            try {
                Object obj = jsonParser.parse(uiPrefs);

                if (!(obj instanceof JSONObject)) {
                    return null;
                }

                return (JSONObject) obj;
            } catch (Exception e) {
                log.error("Failed to parse UI prefs " + uiPrefs, e);
                return null;
            }
        }
        return null;
    }

    /**
     * Turns each stored UI pref into chart options through the ChartConfiguration of the chart id.
     * Prefs with no matching ChartUIOption or an empty value are skipped; prefs whose spec entry
     * names a member class may have their value rewritten by updateValue first. Results are merged
     * into the first non-null object. Null when nothing results, when there is no chart
     * configuration, or on a parse error.
     */
    public JSONObject getUiPrefsAsJsonObject() {

        JSONObject jsonObj = null;

        if ((uiPrefs != null) && (uiPrefs.length() > 0)) {
            JSONParser jsonParser = new JSONParser();

            GadgetSpecData gadgetSpecData =
                    ZalmeRioWidgetsManager.getIntsance().getGadgetSpecData(getGadgetType());
            GadgetUIPrefs specDataUiPrefs =
                    (gadgetSpecData == null ? null : gadgetSpecData.getUiPrefs());

            HashMap extraData = new HashMap();

            String filters = (gadgetSpecData == null ? null : gadgetSpecData.getFilters());

            // Passed on as a string, so filters of "chart,gauge" give isGauge "true".
            boolean isGauge = ((filters != null) && (filters.indexOf("gauge") != -1));

            extraData.put("isGauge", String.valueOf(isGauge));

            try {
                Object obj = jsonParser.parse(uiPrefs);
                if (obj instanceof JSONObject) {
                    ZalmeRioWidgetsManager widgetsMgr = ZalmeRioWidgetsManager.getIntsance();
                    JSONObject uiPrefsJsonObj = (JSONObject) obj;
                    Iterator it = uiPrefsJsonObj.entrySet().iterator();

                    Map.Entry uiPrefEntry = null;
                    String prefOptionUiKey = null;
                    String prefOptionUiValue = null;

                    ChartConfiguration chartConf = widgetsMgr.getChartConfiguration(getChartId());
                    if (chartConf != null) {
                        while (it.hasNext()) {
                            uiPrefEntry = (Map.Entry) it.next();
                            prefOptionUiKey = (String) uiPrefEntry.getKey();
                            prefOptionUiValue = (String) uiPrefEntry.getValue();

                            ChartUIOption chartUiOption = chartConf.getChartUIOption(prefOptionUiKey);

                            if ((chartUiOption != null) && prefOptionUiValue != null
                                    && prefOptionUiValue.length() > 0) {

                                String uiPrefMemberClass = null;

                                if (specDataUiPrefs != null) {
                                    GadgetUIPref gadgetUIPref =
                                            specDataUiPrefs.getUiPref(prefOptionUiKey);

                                    if (gadgetUIPref != null) {
                                        uiPrefMemberClass = gadgetUIPref.getMemberClass();
                                        if (uiPrefMemberClass != null) {
                                            GadgetUIPref gadgetUiPref =
                                                    (GadgetUIPref) Configurator
                                                            .createInstance(uiPrefMemberClass);

                                            if (gadgetUiPref != null) {
                                                String updatedValue =
                                                        gadgetUiPref.updateValue(uiPrefsJsonObj,
                                                                prefOptionUiKey, prefOptionUiValue,
                                                                extraData);
                                                if (updatedValue != null) {
                                                    prefOptionUiValue = updatedValue;
                                                }
                                            }
                                        }
                                    }
                                }

                                JSONObject chartUiJson =
                                        chartUiOption.toJsonObject(prefOptionUiValue, jsonParser);

                                if (chartUiJson != null) {
                                    if (jsonObj == null) {
                                        jsonObj = chartUiJson;
                                    } else {
                                        ZalmerioUtil.mergeJson(jsonObj, chartUiJson);
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (ParseException e) {
                log.error("Failed to parse UI preferences " + uiPrefs + " of gadget " + getId(), e);
                return null;
            }
        }
        return jsonObj;
    }

    public String getExportHtmlHelper() {
        return exportHtmlHelper;
    }

    public void setExportHtmlHelper(String exportHtmlHelper) {
        this.exportHtmlHelper = exportHtmlHelper;
    }

    public String getExportCSVHelper() {
        return exportCSVHelper;
    }

    public void setExportCSVHelper(String exportCSVHelper) {
        this.exportCSVHelper = exportCSVHelper;
    }

    public String getExportExcelHelper() {
        return exportExcelHelper;
    }

    public void setExportExcelHelper(String exportExcelHelper) {
        this.exportExcelHelper = exportExcelHelper;
    }

    /**
     * Replaces the layout map with the metadata's JSON UI; other fields stay as they are.
     */
    public void applyChanges(DashboardViewGadgetMetaData dashboardViewGadgetMetaData) {
        uiPrefsJSON = dashboardViewGadgetMetaData.getJsonUI();
    }

    /**
     * Reads xplg_isCombined.value from object-form prefs; Boolean.valueOf accepts "true" in any
     * case, and a missing or empty value or a parse failure, which is logged, gives false.
     */
    public boolean isCombinedGadget() {

        JSONParser jsonParser = new JSONParser();
        JSONObject userPrefsObj = null;

        try {
            userPrefsObj = (JSONObject) jsonParser.parse(userPrefs);
        } catch (ParseException e) {
            log.error("failed to parse gadget unable to get iscombined : " + userPrefs, e);
        }

        if (userPrefsObj != null) {
            JSONObject isCombinedJSON = (JSONObject) userPrefsObj.get("xplg_isCombined");
            if (isCombinedJSON != null) {
                String value = (String) isCombinedJSON.get("value");
                if (value != null && !value.isEmpty()) {
                    return Boolean.valueOf(value);
                }
            }
        }
        return false;
    }

    /**
     * For prefs held as a JSON object, sets the xplg_isCombined value and stores the prefs. For
     * prefs held as a JSON array of named entries, sets the value of the first xplg_isCombined
     * entry on that parsed array.
     */
    public void setCombinedGadget(boolean isCombinedGadget) {
        JSONParser jsonParser = new JSONParser();
        Object userPrefsObj = null;

        try {
            userPrefsObj = jsonParser.parse(userPrefs);
        } catch (ParseException e) {
            System.out.println("portal gadget unable to get iscombined : " + e);
            e.printStackTrace();
        }

        if (userPrefsObj instanceof JSONObject) {
            JSONObject valueObj = new JSONObject();
            valueObj.put("value", String.valueOf(isCombinedGadget));
            ((JSONObject) userPrefsObj).put("xplg_isCombined", valueObj);
            userPrefs = ((JSONObject) userPrefsObj).toJSONString();
            return;
        }

        if (userPrefsObj != null && userPrefsObj instanceof JSONArray) {
            JSONArray userPrefsArr = (JSONArray) userPrefsObj;

            for (int i = 0; i < userPrefsArr.size(); i++) {
                JSONObject userPrefObj = (JSONObject) userPrefsArr.get(i);

                if (userPrefObj != null) {
                    String name = (String) userPrefObj.get("name");

                    if (name.equals("xplg_isCombined")) {
                        userPrefObj.put("value", isCombinedGadget);
                        return;
                    }
                }
            }
        }
    }
    
    public String getContainerGadgetId() {
		return containerGadgetId;
	}

	public void setContainerGadgetId(String containerGadgetId) {
		this.containerGadgetId = containerGadgetId;
	}
	
	public List<PortalGadget> getInnerGadgets() {
		return innerGadgets;
	}

	/**
	 * Returns the same direct-children list as getInnerGadgets, not the nested descendants.
	 */
	public List<PortalGadget> getAllInnerGadgets() {
		return innerGadgets;
	}
	
	public void setInnerGadgets(List<PortalGadget> innerGadgets) {
		this.innerGadgets = innerGadgets;
	}
	
	/**
	 * The child's container id is this gadget's current id; a later setId updates it for every
	 * child.
	 */
	public void addInnerGadget(PortalGadget gadget) {
		if (innerGadgets == null) {
			innerGadgets = new ArrayList<>();
		}
		
		gadget.setContainerGadgetId(getId());
		innerGadgets.add(gadget);
	}

	/**
	 * Same test as isInsideContainerGadget, reading the field instead of the getter.
	 */
	public boolean isInner() {
	    return (containerGadgetId != null) && (containerGadgetId.length() > 0);
	}

	/**
	 * Depth-first: each child is compared before its own descendants, and the first match wins;
	 * this gadget itself is not compared.
	 */
	public PortalGadget getGadget(String gadgetId) {
	    if (innerGadgets != null) {
	        for (PortalGadget innerGadget: innerGadgets) {
	            if (innerGadget.getId().equals(gadgetId)) {
	                return innerGadget;
	            }
	            
	            PortalGadget result = innerGadget.getGadget(gadgetId);
	            if (result != null) {
	                return result;
	            }
	        }
	    }
	    
	    return null;
	}

	 /**
	  * Depth-first like getGadget; the matching level's list is replaced by a copy without the
	  * gadget, so code iterating the old list is unaffected. Returns the removed gadget, or null
	  * when no id matches.
	  */
	 public PortalGadget removeGadget(String gadgetId) {
	        if (innerGadgets != null) {
	            for (PortalGadget innerGadget: innerGadgets) {
	                if (innerGadget.getId().equals(gadgetId)) {
	                    List<PortalGadget> newInnerGadgets = new ArrayList<>();
	                    newInnerGadgets.addAll(innerGadgets);
	                    newInnerGadgets.remove(innerGadget);
	                    innerGadgets = newInnerGadgets;
	                    return innerGadget;
	                }
	                
	                PortalGadget result = innerGadget.removeGadget(gadgetId);
	                if (result != null) {
	                    return result;
	                }
	            }
	        }
	        
	        return null;
	    }

    /**
     * Replaces the first gadget with the same id in place, without copying the list, searching
     * depth-first; false when no id matches.
     */
    protected boolean updateGadget(PortalGadget gadget) {
        if (innerGadgets != null) {
            for (PortalGadget innerGadget: innerGadgets) {
                if (innerGadget.getId().equals(gadget.getId())) {
                    int index = innerGadgets.indexOf(innerGadget);
                    if (index >= 0) {
                        innerGadgets.set(index, gadget);
                        return true;
                    }
                }
                
                boolean result = innerGadget.updateGadget(gadget);
                if (result) {
                    return result;
                }
            }
        }
        
        return false;
    }

    /**
     * Computed once from the spec data of the gadget type and then cached; a null type or a
     * missing spec gives false.
     */
    public boolean isPredefinedPinToTop() {
        if (pinToTop != null) {
            return pinToTop;
        }
        
        if (getGadgetType() != null) {
            GadgetSpecData gadgetSpecData =
                    ZalmeRioWidgetsManager.getIntsance().getGadgetSpecData(getGadgetType());
            
            if ((gadgetSpecData != null) && gadgetSpecData.isPredefinedPinToTop()) {
                pinToTop = Boolean.TRUE;
            } else {
                pinToTop = Boolean.FALSE;
            }
        } else {
            pinToTop = Boolean.FALSE;
        }
        
        return pinToTop;
    }

    public boolean isOverrideDataSources() {
        return overrideDataSources;
    }

    public void setOverrideDataSources(boolean overrideDataSources) {
        this.overrideDataSources = overrideDataSources;
    }

    public boolean showTitle() {
        return getUiPropAsBoolean("showTitle");
    }

    public boolean showMargins() {
        return getUiPropAsBoolean("showMargins");
    }

    public boolean showRollover() {
        return getUiPropAsBoolean("showRollover");
    }

    
    /**
     * A missing UI-prefs object or key counts as true; a present value is true only when it equals
     * "true" exactly, so "TRUE" or "yes" gives false.
     */
    protected boolean getUiPropAsBoolean(String prop) {
        Properties uiPrefs = getUIPrefsAsProperties();
        if (uiPrefs == null) {
            return true;
        }
        Object propObj = uiPrefs.get(prop);
        if (propObj == null) {
            return true;
        }
        
        return "true".equals(propObj);
    }

    /**
     * The size limits are null when unset; setConfiguration also sets them to null for a missing
     * or non-numeric attribute.
     */
    public Integer getMinHeight() {
        return minHeight;
    }

    public void setMinHeight(Integer minHeight) {
        this.minHeight = minHeight;
    }

    public Integer getMaxHeight() {
        return maxHeight;
    }

    public void setMaxHeight(Integer maxHeight) {
        this.maxHeight = maxHeight;
    }

    public Integer getMinWidth() {
        return minWidth;
    }

    public void setMinWidth(Integer minWidth) {
        this.minWidth = minWidth;
    }

    public Integer getMaxWidth() {
        return maxWidth;
    }

    public void setMaxWidth(Integer maxWidth) {
        this.maxWidth = maxWidth;
    }
}
