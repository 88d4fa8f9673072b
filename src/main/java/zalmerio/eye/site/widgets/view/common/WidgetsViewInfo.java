/*
 * Holds the settings of one widgets view and converts them to and from a WidgetsViewInfo XML
 * element. setConfiguration reads attributes first, then optional child elements (time selection
 * options, DataSources, WidgetsViewUIInputs, export info, global cache info, menu actions, UI
 * prefs) into nested objects. getConfiguration writes them back in a fixed order. Most attributes
 * default to the current field value, so a second read merges over the first. When an
 * AppInitRequest is given, reading also writes this view's id and time frame into that request.
 * The UI inputs are then configured with a clone of the request that also carries this view's id,
 * data sources and owner's user context.
 */
package zalmerio.eye.site.widgets.view.common;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.apps.config.AppInitRequest;
import zalmerio.eye.apps.config.MenuActions;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.UserContextManager;
import zalmerio.eye.site.widgets.dashboards.DashboardUIPrefs;
import zalmerio.eye.site.widgets.data.WidgetDataGlobalCacheInfo;
import zalmerio.eye.site.widgets.view.common.uiinputs.WidgetsViewUIInput;
import zalmerio.eye.site.widgets.view.common.uiinputs.WidgetsViewUIInputs;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.datasources.ZalmerioDataSources;

public class WidgetsViewInfo {

	public static final String WIDGETS_VIEW_INFO_ELE = "WidgetsViewInfo";
	public static final String ID_ATT = "id";
	public static final String NAME_ATT = "name";
	public static final String DESC_ATT = "desc";
	public static final String TITLE_ATT = "title";
	public static final String TYPE_ATT = "type";
	public static final String TEMPLATE_KEY_ATT = "templateKey";
	public static final String OWNER_ATT = "owner";
	public static final String OWNER_DISPLAY_ATT = "ownerDisplay";
	public static final String IS_PRIVATE_ATT = "isPrivate";
	public static final String SOURCES_ATT = "sources";
	public static final String CREATED_TIME_ATT = "createdTime";
	public static final String LAST_UPDATE_TIME_ATT = "lastUpdateTime";
	public static final String TIME_FRAME_ATT = "timeFrame";
	public static final String DATA_GENERATION_INTERVAL_ATT = "dataGenerationInterval";
	public static final String UI_INPUTS_DATE_IS_GLOBAL_ATT = "uiInputsDateIsGlobal";
	public static final String TEMPLATE_ID_ATT = "templateId";
	public static final String GADGET_TEMPLATE_ID_ATT = "gadgetTemplateId";
	public static final String TIME_SELECTION_OPTIONS = "timeSelectionOptions";
	public static final String DASHBOARD_TEMPLATE_LINK_ATT = "dashboardTemplateLink";
	public static final String OVERRIDE_DATA_SOURCE_ATT = "overrideDS";
	
	/**
	 * type, id, name and desc start as empty strings while title, owner and similar fields start
	 * null; getConfiguration skips null values, so the null-initialised ones produce no attribute
	 * until they are set.
	 */
	protected String type = "";
	protected String id = "";
	protected String name = "";
	protected String desc = "";
	protected String title = null;
	protected String owner = null;
	protected String ownerDisplay = null;
	protected boolean isPrivate = false;
	protected String sources = null;
	
	protected String templateKey = "";
	
	/**
	 * -1 marks a time as unset: getConfiguration leaves the attribute out while the value is still
	 * -1.
	 */
	protected long createdTime = -1;
	protected long lastUpdateTime = -1;
	
	protected String timeFrame = null;
	protected String dataGenerationInterval = null;
	
	protected ZalmerioDataSources dataSources = null;
	
	protected WidgetsViewUIInputs uiInputs = null;
	protected boolean uiInputsDateIsGlobal = true;
	
	/**
	 * Created up front, so by default getConfiguration asks it for an element even when no
	 * WidgetsViewExportInfo child was ever read.
	 */
	protected WidgetsViewExportInfo exportInfo = new WidgetsViewExportInfo();
	
	protected WidgetDataGlobalCacheInfo globalCacheInfo = null;
	protected MenuActions menuActions = null;
	
	protected String templateId = "";
	protected String gadgetTemplateId = null;
	
	protected String timeSelectionOptions = null;
	
	protected String templateDashboardLink = null;
	
	protected boolean overrideDataSources = false;
	
	protected DashboardUIPrefs dashboardUIPrefs = null;

	/**
	 * With no init request, the id comes only from the element and no request state is touched.
	 */
	public void setConfiguration(Element elem) {
		setConfiguration(elem, null);
	}

	public void setConfiguration(Element elem, AppInitRequest initRequest) {
		// Unlike the other attributes, id defaults to "" rather than the current value, so an
		// element without an id attribute clears a previously set id.
		setId(XMLUtil.getAttribute(elem, ID_ATT, ""));
		
		// For a linkable dashboard, the request's dashboard id replaces the id just read from the
		// element.
		if (initRequest != null && initRequest.getLinkableDashboard() != null
				&& getId() != null) {
			setId(initRequest.getDashboardId());
		}
		
		// Passing the current value as the default makes repeated calls merge: if a first element
		// sets name "A" and a second has no name attribute, name stays "A".
		setTemplateDashboardLink(XMLUtil.getAttribute(elem,
				DASHBOARD_TEMPLATE_LINK_ATT, getTemplateDashboardLink()));
		
		setName(XMLUtil.getAttribute(elem, NAME_ATT, getName()));
		setDesc(XMLUtil.getAttribute(elem, DESC_ATT, getDesc()));
		setType(XMLUtil.getAttribute(elem, TYPE_ATT, getType()));
		setTitle(XMLUtil.getAttribute(elem, DESC_ATT, getTitle()));
		setTemplateKey(XMLUtil.getAttribute(elem, TEMPLATE_KEY_ATT, getTemplateKey()));
		setOwner(XMLUtil.getAttribute(elem, OWNER_ATT, getOwner()));
		setOwnerDisplay(XMLUtil.getAttribute(elem, OWNER_DISPLAY_ATT, getOwnerDisplay()));
		setPrivate(XMLUtil.getAttribute(elem, IS_PRIVATE_ATT, isPrivate()));
		setSources(XMLUtil.getAttribute(elem, SOURCES_ATT, getSources()));
		setCreatedTime(XMLUtil.getAttribute(elem, CREATED_TIME_ATT, getCreatedTime()));
		setLastUpdateTime(XMLUtil.getAttribute(elem, LAST_UPDATE_TIME_ATT, getLastUpdateTime()));
		setTimeFrame(XMLUtil.getAttribute(elem, TIME_FRAME_ATT, getTimeFrame()));
		setDataGenerationInterval(XMLUtil.getAttribute(elem, DATA_GENERATION_INTERVAL_ATT, getDataGenerationInterval()));
		setTemplateId(XMLUtil.getAttribute(elem, TEMPLATE_ID_ATT, getTemplateId()));
		setGadgetTemplateId(XMLUtil.getAttribute(elem, GADGET_TEMPLATE_ID_ATT, getGadgetTemplateId()));
		setOverrideDataSources(XMLUtil.getAttribute(elem, OVERRIDE_DATA_SOURCE_ATT, isOverrideDataSources()));
		
		// Only the first timeSelectionOptions child is read, and its element data replaces the
		// field; without that child the previous value is kept.
		Element timeSelectionElem = XMLUtil.getFirstElementByTagName(elem, TIME_SELECTION_OPTIONS);
		if (timeSelectionElem != null) {
			String str = XMLUtil.getElementData(timeSelectionElem);
			setTimeSelectionOptions(str);
		}
		
		// The request gets this view's id, and its dashboard time frame becomes the view's time
		// frame. When that is null or "default", the request's app time frame is used instead; if
		// both are null the request's dashboard time frame is left as it was.
		if (initRequest != null) {
			initRequest.setDashboardId(getId());
			String timeFrame = getTimeFrame();
			if (timeFrame == null || timeFrame.equals("default")) {
				timeFrame = initRequest.getAppTimeFrame();
			}
			if (timeFrame != null) {
				initRequest.setDashboardTimeFrame(timeFrame);
			}
		}
		
		Element appSourcesElem = XMLUtil.getFirstElementByTagName(elem,
				"DataSources");
		
		// A fresh data sources object replaces the field only when a DataSources child exists;
		// otherwise earlier sources are kept.
		if (appSourcesElem != null) {
			ZalmerioDataSources dataSources = new ZalmerioDataSources();
			dataSources.setConfiguration(appSourcesElem);
			setDataSources(dataSources);
		}
		
		// For a view that is not private, a non-blank owner from the request overrides the owner
		// attribute; a private view keeps the owner from the element. This runs before the UI
		// inputs block, so the user context looked up there uses the overriding owner.
		if (!isPrivate() && initRequest != null) {
			if (initRequest.getOwner() != null && initRequest.getOwner().trim().length() > 0) {
				setOwner(initRequest.getOwner());
			}
		}
		
		Element uiInputsElem = XMLUtil.getFirstElementByTagName(elem,
				"WidgetsViewUIInputs");
		
		if (uiInputsElem != null) {
			if (initRequest != null) {
				// Working on a clone keeps the id, data sources and user context set below out of
				// the caller's request; the caller only sees the changes made earlier in this
				// method.
				initRequest = (AppInitRequest) initRequest.clone();
				
				initRequest.setDashboardId(getId());
				// getDataSources() passes a new empty object when none were configured, so the
				// request is not handed null here.
				initRequest.setDashboardDataSources(getDataSources(), isOverrideDataSources());
				
				if (getOwner() != null) {
					UserContext userContext = UserContextManager.getInstance().getUserContext(getOwner(), true);
					initRequest.setUserContext(userContext);
				}
			}

			// An existing UI inputs object is reused and configured again rather than replaced,
			// unlike the export, cache, menu and UI prefs objects below, which are rebuilt.
			if (uiInputs != null) {
				uiInputs.setConfiguration(uiInputsElem, initRequest);
			} else {
				uiInputs = new WidgetsViewUIInputs();
				uiInputs.setConfiguration(uiInputsElem, initRequest);
			}
			// The date-is-global flag is read only when a WidgetsViewUIInputs child exists,
			// matching getConfiguration, which writes it only beside a UI inputs element.
			setUiInputsDateIsGlobal(XMLUtil.getAttribute(elem, UI_INPUTS_DATE_IS_GLOBAL_ATT, isUiInputsDateIsGlobal()));
		}

		Element exportElem = XMLUtil.getFirstElementByTagName(elem,
				"WidgetsViewExportInfo");
		
		// Each of these optional children, when present, replaces its object with a newly
		// configured one; when absent, the current object is kept.
		if (exportElem != null) {
			exportInfo = new WidgetsViewExportInfo();
			exportInfo.setConfiguration(exportElem);
		}
		
		Element globalCacheElem = XMLUtil.getFirstElementByTagName(elem, "WidgetsDataGlobalCacheInfo");
		if (globalCacheElem != null) {
			globalCacheInfo = new WidgetDataGlobalCacheInfo();
			globalCacheInfo.setConfiguration(globalCacheElem);
		}
		
		Element menuActionsElem = XMLUtil.getFirstElementByTagName(elem, "MenuActions");
		if (menuActionsElem != null) {
			menuActions = new MenuActions();
			menuActions.setConfiguration(menuActionsElem);
		}
		
		Element dashboardUIPrefs = XMLUtil.getFirstElementByTagName(elem, "UIPrefs");
		if (dashboardUIPrefs != null) {
			this.dashboardUIPrefs = new DashboardUIPrefs();
			this.dashboardUIPrefs.setConfiguration(dashboardUIPrefs);
		}
	}
	
	public String getTimeSelectionOptions() {
		return timeSelectionOptions;
	}

	public void setTimeSelectionOptions(String timeSelectionOptions) {
		this.timeSelectionOptions = timeSelectionOptions;
	}

	/**
	 * Builds a new element each call. String attributes are written whenever they are non-null, so
	 * empty strings such as the initial id "" still appear. isPrivate and overrideDS are written
	 * unconditionally. Child elements follow in this order: time selection options, data sources,
	 * UI inputs, export info, global cache info, menu actions, UI prefs.
	 */
	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(WIDGETS_VIEW_INFO_ELE);
		
		if (getId() != null) {
			elem.setAttribute(ID_ATT, getId());
		}
		
		if (getName() != null) {
			elem.setAttribute(NAME_ATT, getName());
		}
		
		if (getTemplateDashboardLink() != null) {
			elem.setAttribute(DASHBOARD_TEMPLATE_LINK_ATT, getTemplateDashboardLink());
		}
		
		if (getDesc() != null) {
			elem.setAttribute(DESC_ATT, getDesc());
		}
		
		if (getType() != null) {
			elem.setAttribute(TYPE_ATT, getType());
		}
		
		if (getTemplateKey() != null) {
			elem.setAttribute(TEMPLATE_KEY_ATT, getTemplateKey());
		}
		
		if (getOwner() != null) {
			elem.setAttribute(OWNER_ATT, getOwner());
		}
		
		if (getOwnerDisplay() != null) {
			elem.setAttribute(OWNER_DISPLAY_ATT, getOwnerDisplay());
		}
		
		elem.setAttribute(IS_PRIVATE_ATT, String.valueOf(isPrivate()));
		
		if (getSources() != null) {
			elem.setAttribute(SOURCES_ATT, getSources());
		}
		
		// Uses the -1 sentinel, so a time never read or set is left out rather than written as
		// "-1".
		if (getCreatedTime() != -1) {
			elem.setAttribute(CREATED_TIME_ATT, Long.toString(createdTime));
		}
		
		if (getLastUpdateTime() != -1) {
			elem.setAttribute(LAST_UPDATE_TIME_ATT, Long.toString(lastUpdateTime));
		}
		
		if (getTimeFrame() != null) {
			elem.setAttribute(TIME_FRAME_ATT, getTimeFrame());
		}
		
		if (getDataGenerationInterval() != null) {
			elem.setAttribute(DATA_GENERATION_INTERVAL_ATT, getDataGenerationInterval());
		}
		
		if (getTemplateId() != null) {
			elem.setAttribute(TEMPLATE_ID_ATT, getTemplateId());
		}
		
		if (getGadgetTemplateId() != null) {
			elem.setAttribute(GADGET_TEMPLATE_ID_ATT, getGadgetTemplateId());
		}
		
		// Empty options are skipped; non-empty ones go into a child element rather than an
		// attribute.
		if (timeSelectionOptions != null && timeSelectionOptions.length() > 0) {
			Element e = XMLUtil.createCDataElementValue(doc, TIME_SELECTION_OPTIONS, timeSelectionOptions);
			if (e != null) {
				elem.appendChild(e);
			}
		}
		
		// Reads the field directly instead of getDataSources(), which would return an empty
		// object, so no DataSources element is written when none were configured.
		if (dataSources != null) {
			Element e = dataSources.getConfiguration(doc);
			if (e != null) {
				elem.appendChild(e);
			}
		}

		elem.setAttribute(OVERRIDE_DATA_SOURCE_ATT, String.valueOf(isOverrideDataSources()));
		
		if (uiInputs != null) {
			Element e = uiInputs.getConfiguration(doc);
			if (e != null) {
				elem.appendChild(e);
				// The flag attribute is tied to the UI inputs element being produced; without UI
				// inputs it is not written.
				elem.setAttribute(UI_INPUTS_DATE_IS_GLOBAL_ATT, String.valueOf(isUiInputsDateIsGlobal()));
			}
		}
		
		if (exportInfo != null) {
			Element e = exportInfo.getConfiguration(doc);
			if (e != null) {
				elem.appendChild(e);
			}
		}
		
		if (globalCacheInfo != null) {
			Element globalCacheElem = globalCacheInfo.getConfiguration(doc);
			if (globalCacheElem != null) {
				elem.appendChild(globalCacheElem);
			}
		}
		
		if (menuActions != null) {
			Element menuActionsElem = menuActions.getConfiguration(doc);
			if (menuActions != null) {
				elem.appendChild(menuActionsElem);
			}
		}
		
		if (dashboardUIPrefs != null) {
			Element e = dashboardUIPrefs.getConfiguration(doc);
			if (e != null) {
				elem.appendChild(e);
			}
		}

		return elem;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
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

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}
	
	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public String getOwnerDisplay() {
		return ownerDisplay;
	}

	public void setOwnerDisplay(String ownerDisplay) {
		this.ownerDisplay = ownerDisplay;
	}

	public boolean isPrivate() {
		return isPrivate;
	}

	public void setPrivate(boolean isPrivate) {
		this.isPrivate = isPrivate;
	}

	public String getSources() {
		return sources;
	}

	public void setSources(String sources) {
		this.sources = sources;
	}

	public String getTemplateKey() {
		return templateKey;
	}

	public void setTemplateKey(String templateKey) {
		this.templateKey = templateKey;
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

	public String getDataGenerationInterval() {
		return dataGenerationInterval;
	}

	public void setDataGenerationInterval(String dataGenerationInterval) {
		this.dataGenerationInterval = dataGenerationInterval;
	}

	/**
	 * Never returns null, but the empty object returned while no sources are set is not stored, so
	 * changes made to it are lost.
	 */
	public ZalmerioDataSources getDataSources() {
		return getDataSources(false);
	}

	/**
	 * With create true, a missing object is created and kept, so later calls return the same
	 * instance; with create false, each call gets a new unstored one.
	 */
	public ZalmerioDataSources getDataSources(boolean create) {
		if (dataSources == null) {
			if (!create) {
				return new ZalmerioDataSources();
			}
			dataSources = new ZalmerioDataSources();
		}
		return dataSources;
	}

	public void setDataSources(ZalmerioDataSources dataSources) {
		this.dataSources = dataSources;
	}

	public WidgetsViewUIInputs getUiInputs() {
		return uiInputs;
	}

	public void setUiInputs(WidgetsViewUIInputs uiInputs) {
		this.uiInputs = uiInputs;
	}
	
	/**
	 * Returns null when no UI inputs are configured; otherwise it returns whatever the UI inputs
	 * collection gives for the key.
	 */
	public WidgetsViewUIInput getUiInput(String key) {
		WidgetsViewUIInput uiInput = null;
		if (uiInputs != null) {
			uiInput = uiInputs.getUIInput(key);
		}
		return uiInput;
	}

	public boolean isUiInputsDateIsGlobal() {
		return uiInputsDateIsGlobal;
	}

	public void setUiInputsDateIsGlobal(boolean uiInputsDateIsGlobal) {
		this.uiInputsDateIsGlobal = uiInputsDateIsGlobal;
	}

	public WidgetsViewExportInfo getExportInfo() {
		return exportInfo;
	}

	public void setExportInfo(WidgetsViewExportInfo exportInfo) {
		this.exportInfo = exportInfo;
	}

	public WidgetDataGlobalCacheInfo getGlobalCacheInfo() {
		return globalCacheInfo;
	}

	public void setGlobalCacheInfo(WidgetDataGlobalCacheInfo globalCacheInfo) {
		this.globalCacheInfo = globalCacheInfo;
	}
	
	public MenuActions getMenuActions() {
		return menuActions;
	}

	public void setMenuActions(MenuActions menuActions) {
		this.menuActions = menuActions;
	}

	public String getTemplateId() {
		return templateId;
	}

	public void setTemplateId(String templateId) {
		this.templateId = templateId;
	}

	public String getGadgetTemplateId() {
		return gadgetTemplateId;
	}

	public void setGadgetTemplateId(String gadgetTemplateId) {
		this.gadgetTemplateId = gadgetTemplateId;
	}

	public String getTemplateDashboardLink() {
		return templateDashboardLink;
	}

	public void setTemplateDashboardLink(String templateDashboardLink) {
		this.templateDashboardLink = templateDashboardLink;
	}
	
	/**
	 * An empty link counts as no link: "" gives false, just like null.
	 */
	public boolean isTemplateDashboardLink() {
		return templateDashboardLink != null && templateDashboardLink.length() > 0;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public boolean isOverrideDataSources() {
		return overrideDataSources;
	}

	public void setOverrideDataSources(boolean overrideDataSources) {
		this.overrideDataSources = overrideDataSources;
	}

	public DashboardUIPrefs getDashboardUIPrefs() {
		return dashboardUIPrefs;
	}

	public void setDashboardUIPrefs(DashboardUIPrefs dashboardUIPrefs) {
		this.dashboardUIPrefs = dashboardUIPrefs;
	}
}
