/*
 * Models one input field of a widgets view: display attributes (key, label, flags, location, icon,
 * group) plus a typed data object built by WidgetsViewUIInputDataFactory that holds the value and
 * its behaviour. Instances are filled from XML through setConfiguration or from JSON through
 * updateFromJsonObject, and written back through getConfiguration, toJsonObject and
 * toJsonBasicObject. When the data is gadgetable, init builds and stores a
 * PortalGadgetAdminRequest, and getGadget later creates the PortalGadget from that stored request
 * on first use, so init with a non-null request must come first. toJsonObject may re-resolve data
 * dependencies, feed them into the stored request and rebuild the gadget before serialising the
 * data.
 */
package zalmerio.eye.site.widgets.view.common.uiinputs;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.XmlCofingFile;
import zalmerio.eye.apps.config.AppInitRequest;
import zalmerio.eye.apps.manager.AppsManager;
import zalmerio.eye.apps.manager.PortalGadgetAdminRequest;
import zalmerio.eye.apps.manager.UserAppsManagerHelper;
import zalmerio.eye.apps.metadata.GadgetUIInputsMetaData;
import zalmerio.eye.apps.metadata.UIInputMetaData;
import zalmerio.eye.site.widgets.view.common.uiinputs.types.WidgetsViewUIInputDataFactory;
import zalmerio.eye.site.widgets.view.portal.PortalGadget;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * Instances sort by ascending position; clone starts from Object's shallow copy, so the stored
 * requests and gadget are shared with the copy while the data object is cloned separately.
 */
public class WidgetsViewUIInput implements XmlCofingFile, Comparable<WidgetsViewUIInput>, Cloneable {

	// log
	protected Logger log = Logger.getLogger(getClass());

	// XML location final values
	public static final String LOCATION_DASHBOARD_ONLY = "dashboard-only";
	public static final String LOCATION_GADGET_ONLY = "gadget-only";

	// XML tags
	public static final String TAG_WIDGETS_VIEW_UI_INPUT = "WidgetsViewUIInput";

	// XML attributes
	public static final String ATT_KEY = "key";
	public static final String ATT_LABEL = "label";
	public static final String ATT_DESC = "desc";
	public static final String ATT_REQUIRED = "required";
	public static final String ATT_DISABLED = "disabled";
	public static final String ATT_VISIBLE = "visible";
	public static final String ATT_START_NEW_LINE = "startNewLine";
	public static final String ATT_ADVANCED = "advanced";
	public static final String ATT_LOCATION = "location";
	public static final String ATT_ICON_NAME = "iconName";
	public static final String ATT_ICON_PATH = "iconPath";// not on the XML
															// file
	public static final String ATT_GROUP_KEY = "groupKey";
	public static final String ATT_GROUP_NAME = "groupName";
	public static final String ATT_TEMPORARY = "temporary";
	// data
	public static final String ATT_DATA = "data";

	// basic fields
	protected String key;
	protected String label = "";
	protected String desc;
	protected boolean required;
	protected boolean disabled;
	protected boolean visible = true;
	protected boolean startNewLine;
	protected boolean advanced;
	// dashboard-only or gadget-only, default is dashboard-only
	protected String location = LOCATION_DASHBOARD_ONLY;
	protected String iconName;
	// parent folder for resolving internal resource paths
	protected File parentFolder;
	protected String groupKey;
	protected String groupName;
	protected boolean temporary;

	// properties computed after instantiation
	protected int position;

	// UI input data (the actual data type)
	protected WidgetsViewUIInputData data;

	// temporary members
	protected AppInitRequest initRequest;
	/**
	 * Stays null until init runs with a non-null request on gadgetable data; initGadget builds the
	 * gadget from it, and toJsonObject updates it after resolving dependencies.
	 */
	protected PortalGadgetAdminRequest adminRequest;
	protected PortalGadget gadget;
	/**
	 * Becomes true only after initGadget produces a non-null gadget, so a failed creation is
	 * retried on the next getGadget call; getGadget checks it before and after taking the lock so
	 * only one caller creates the gadget.
	 */
	protected boolean gadgetInitialized = false;

	// public methods
	@Override
	public void setConfiguration(Element element) {
		// With a null request parentFolder is left as it was and init does nothing.
		setConfiguration(element, null);
	}

	public void setConfiguration(Element element, AppInitRequest initRequest) {
		// init flag according to whether this method is invoked on an already
		// existing entity
		boolean doInit = true;
		boolean reuse = false;
		// A non-empty key means this instance was already configured; reuse is handed to init so
		// the data can decide whether to push its properties into the admin request again.
		if (key != null && key.length() > 0) {
			// set re-use, will be used later in this method.
			reuse = true;
		}

		setKey(XMLUtil.getAttribute(element, ATT_KEY, key));
		setLabel(XMLUtil.getAttribute(element, ATT_LABEL, label));
		setDesc(XMLUtil.getAttribute(element, ATT_DESC, desc));
		setRequired(XMLUtil.getAttribute(element, ATT_REQUIRED, required));
		setDisabled(XMLUtil.getAttribute(element, ATT_DISABLED, disabled));
		setVisible(XMLUtil.getAttribute(element, ATT_VISIBLE, visible));
		setStartNewLine(XMLUtil.getAttribute(element, ATT_START_NEW_LINE,
				startNewLine));
		setAdvanced(XMLUtil.getAttribute(element, ATT_ADVANCED, advanced));
		// Unlike the other attributes, the fallback here is the dashboard-only constant rather
		// than the current field, so re-applying an element with no location attribute resets the
		// location.
		setLocation(XMLUtil.getAttribute(element, ATT_LOCATION,
				LOCATION_DASHBOARD_ONLY));
		setIconName(XMLUtil.getAttribute(element, ATT_ICON_NAME, iconName));

		if (initRequest != null) {
			parentFolder = initRequest.getParentFolder();
		}

		setGroupKey(XMLUtil.getAttribute(element, ATT_GROUP_KEY, groupKey));
		setGroupName(XMLUtil
				.getAttribute(element, ATT_GROUP_NAME, groupName));
		setTemporary(XMLUtil.getAttribute(element, ATT_TEMPORARY, temporary));

		// create UI input data according to data type and set its configuration
		Element dataElem = XMLUtil.getFirstElementByTagName(element,
				"WidgetsViewUIInputData");
		if (dataElem != null) {
			String type = dataElem
					.getAttribute("type");
			if (type != null) {
				WidgetsViewUIInputData data = WidgetsViewUIInputDataFactory
						.getWidgetsViewUIInputDataByType(type);
				if (data != null) {
					// Same type: the existing data object is reconfigured in place and
					// updateInputDependencies is not called again. Different type or no data yet:
					// a fresh object is configured, its dependencies are updated and it replaces
					// the old one. When the factory returns null for the type, the old data is
					// kept.
					if (this.data != null
							&& this.data.getType().equals(data.getType())) {
						// update existing data (may override, not create a new
						// object)
						this.data.setConfiguration(dataElem, initRequest);
					} else {
						// set new data
						data.setConfiguration(dataElem, initRequest);

						// update input dependencies
						data.updateInputDependencies();

						setData(data);
					}
				}
			}
		}

		// perform init, flagged as reuse if the entity already existed
		init(initRequest, reuse);
	}

	/**
	 * Treated as a first-time init, so the data always writes its properties into the new admin
	 * request.
	 */
	public void init(AppInitRequest initReques) {
		init(initReques, false);
	}

	public void init(AppInitRequest initRequest, boolean reuse) {
		// Does nothing for a null request or non-gadgetable data, leaving any previously stored
		// requests in place.
		if (initRequest != null && isGadgetable()) {
			String appId = initRequest.getAppId();
			if (appId == null) {
				appId = "";
			}
			String dashboardId = initRequest.getDashboardId();
			if (dashboardId == null) {
				dashboardId = "";
			}
			// The id joins app, dashboard and input key with underscores, nulls becoming empty:
			// app "a1", no dashboard, key "k" gives "a1__k".
			String gadgetId = appId + "_" + dashboardId + "_" + getKey();
			PortalGadgetAdminRequest adminRequest = new PortalGadgetAdminRequest();
			adminRequest.setGadgetId(gadgetId);
			adminRequest.setDashboardId(dashboardId);
			adminRequest.setAppId(appId);
			// Starts from an empty JSON array of UI preferences.
			adminRequest.setUiPrefs("[]");
			adminRequest.setUserContext(initRequest.getUserContext());

			// update portal gadget with this data properties
			if (data != null && (!reuse || data.initOnReuse())) {
				data.updatePortalGadgetAdminRequest(adminRequest);
			}

			this.initRequest = initRequest != null ? (AppInitRequest) initRequest
					.clone() : null;
			// The gadget and gadgetInitialized are not reset here, so getGadget keeps returning a
			// gadget built from the earlier request until the dependency path in toJsonObject
			// calls initGadget.
			this.adminRequest = adminRequest;
		}
	}

	/**
	 * Builds the gadget from the stored admin request; when the wrapper is null, reports errors or
	 * holds no gadget, both fields stay unchanged.
	 */
	protected void initGadget() {
		UserAppsManagerHelper.PortalGadgetWrapper gadgetWrapper = UserAppsManagerHelper
				.createPortalGadget(adminRequest);
		if (gadgetWrapper != null && !gadgetWrapper.hasErrors()) {
			PortalGadget gadget = gadgetWrapper.getPortalGadget();

			if (gadget != null) {
				// init as system gadget
				gadget.setSystem(true);
				// initialize gadget
				gadget.init(initRequest);

				this.gadget = gadget;
				this.gadgetInitialized = true;
			}
		}
	}

	@Override
	public Element getConfiguration(Document doc) {
		Element element = doc.createElement(TAG_WIDGETS_VIEW_UI_INPUT);

		if (getKey() != null) {
			element.setAttribute(ATT_KEY, getKey());
		}

		if (getLabel() != null) {
			element.setAttribute(ATT_LABEL, getLabel());
		}

		if (getDesc() != null) {
			element.setAttribute(ATT_DESC, getDesc());
		}

		element.setAttribute(ATT_REQUIRED, String.valueOf(isRequired()));
		element.setAttribute(ATT_DISABLED, String.valueOf(isDisabled()));
		element.setAttribute(ATT_VISIBLE, String.valueOf(isVisible()));
		element.setAttribute(ATT_START_NEW_LINE,
				String.valueOf(isStartNewLine()));
		element.setAttribute(ATT_ADVANCED, String.valueOf(isAdvanced()));
		element.setAttribute(ATT_LOCATION, String.valueOf(getLocation()));

		if (getIconName() != null) {
			element.setAttribute(ATT_ICON_NAME, getIconName());
		}

		if (getGroupKey() != null) {
			element.setAttribute(ATT_GROUP_KEY, getGroupKey());
		}

		if (getGroupName() != null) {
			element.setAttribute(ATT_GROUP_NAME, getGroupName());
		}

		element.setAttribute(ATT_TEMPORARY, String.valueOf(isTemporary()));

		// data
		if (data != null) {
			Element dataElem = data.getConfiguration(doc);
			if (dataElem != null) {
				// The data's own element is nested as a child only when the data returns one.
				element.appendChild(dataElem);
			}
		}

		return element;
	}

	@SuppressWarnings("unchecked")
	public JSONObject toJsonObject(HashMap<String, Object> extData) {
		JSONObject obj = toJsonCurrentObject(extData);

		String gadgetId = null;
		// if external gadget ID is given, add to response
		if (extData != null) {
			// The value must be a String, or the cast throws ClassCastException.
			gadgetId = (String) extData.get("gadgetId");
			if (gadgetId != null) {
				obj.put("gadgetId", gadgetId);
			}
		}

		WidgetsViewUIInputData data = getData();
		if (data != null) {
			// gadget might have already been initialized, do not initialize more
			// than once
			PortalGadget gadget = getGadget();
			// getGadget may create the gadget here on first call; a map is created only when there
			// is a gadget to pass on.
			if (gadget != null) {
				// update gadget in extData
				if (extData == null) {
					extData = new HashMap<String, Object>();
				}
				extData.put("gadget", gadget);
			}

			// retrieve GadgetUIInputsMetaData object from extData in order to
			// initialize the data with default values
			if (extData != null
					&& extData.containsKey("updateDefaults")) {
				// The stored value is unboxed, so an entry mapped to null throws
				// NullPointerException.
				boolean updateDefaults = (Boolean) extData
						.get("updateDefaults");
				if (updateDefaults) {
					GadgetUIInputsMetaData gadgetUIInputsMetaData = (GadgetUIInputsMetaData) extData
							.get("gadgetUIInputsMetaData");
					if (gadgetUIInputsMetaData != null) {
						// add attribute 'init' to ext data (in order to force
						// the data to resolve dependencies)
						extData.put("init", true);

						// try to retrieve the defaults
						String key = getKey();
						UIInputMetaData uiInputMetaData = gadgetUIInputsMetaData
								.getUIInputMetaData(key);
						if (uiInputMetaData != null) {
							JSONObject uiInputMetaDataJsonObject = (JSONObject) uiInputMetaData
									.getDefaultValue();

							// if default ui input meta data exists, update the
							// data object by this value
							if (uiInputMetaDataJsonObject != null) {
								// Defaults are applied to the whole input with useDefaults on, not
								// admin, so absent boolean flags reset to their defaults.
								updateFromJsonObject(
										uiInputMetaDataJsonObject, false, true,
										true);
							}
						}
					}
				}
			}

			if (data.hasDependencies()) {
				// should resolve dependencies, get flags from ext data
				boolean init = false;
				boolean dependencyChange = false;
				// extData is non-null here only when a gadget was found or "updateDefaults" was
				// present; with neither, both flags stay false.
				if (extData != null && extData.containsKey("init")) {
					init = (Boolean) extData.get("init");
				}
				if (extData != null && extData.containsKey("dependencyChange")) {
					dependencyChange = (Boolean) extData
							.get("dependencyChange");
				}

				if (init || dependencyChange) {
					// data should resolve dependencies
					// set user context to extData
					if (initRequest != null
							&& initRequest.getUserContext() != null) {
						extData.put("userContext",
								initRequest.getUserContext());
					}

					// resolve dependencies
					data.resolveDependencies(extData);

					// Only when init stored an admin request: the resolved data rewrites it, a new
					// gadget replaces the previous one and is put into extData so the data
					// serialisation below sees it.
					if (adminRequest != null) {
						// update admin request with resolved data
						data.updatePortalGadgetAdminRequest(adminRequest);

						// init gadget again with the resolved dependencies
						initGadget();

						// update extData and retrieve gadget
						gadget = getGadget();
						extData.put("gadget", gadget);
					}
				}
			}

			// The data's JSON is nested under "data" only when non-null.
			JSONObject dataObj = data.toJsonObject(extData);
			if (dataObj != null) {
				obj.put(ATT_DATA, dataObj);
			}
		}

		return obj;
	}

	/**
	 * Each option from the data is wrapped in a fresh copy of this input's attributes, replacing
	 * the array entries in place: three data options give three input objects with equal key and
	 * label but different "data". Returns null without data or when the data returns null.
	 */
	public JSONObject[] getGlobalCacheOptions(HashMap<String, Object> extData) {
		if (data != null) {
			JSONObject[] result = data.getGlobalCacheOptions(extData);
			// undertake with current ui input object data
			if (result != null) {
				for (int i = 0; i < result.length; i++) {
					JSONObject jsonObject = result[i];
					JSONObject curObj = toJsonCurrentObject(extData);
					curObj.put(ATT_DATA, jsonObject);
					result[i] = curObj;
				}
			}

			return result;
		}

		return null;
	}

	@SuppressWarnings("unchecked")
	protected JSONObject toJsonCurrentObject(HashMap<String, Object> extData) {
		JSONObject obj = new JSONObject();

		obj.put(ATT_KEY, getKey());
		obj.put(ATT_LABEL, getLabel());
		obj.put(ATT_DESC, getDesc() == null ? "" : getDesc());
		obj.put(ATT_REQUIRED, isRequired());
		obj.put(ATT_DISABLED, isDisabled());
		obj.put(ATT_VISIBLE, isVisible());
		obj.put(ATT_START_NEW_LINE, isStartNewLine());
		obj.put(ATT_ADVANCED, isAdvanced());
		obj.put(ATT_LOCATION, getLocation());
		obj.put(ATT_ICON_NAME, getIconName() == null ? "" : getIconName());
		obj.put(ATT_ICON_PATH, getIconPath() == null ? "" : getIconPath());
		obj.put(ATT_GROUP_KEY, getGroupKey() == null ? "" : getGroupKey());
		obj.put(ATT_GROUP_NAME, getGroupName() == null ? "" : getGroupName());
		obj.put(ATT_TEMPORARY, isTemporary());

		return obj;
	}

	@SuppressWarnings("unchecked")
	public JSONObject toJsonBasicObject() {
		JSONObject obj = new JSONObject();

		obj.put(ATT_KEY, getKey());

		// data
		if (data != null) {
			JSONObject dataObj = data.toJsonBasicObject();
			if (dataObj != null) {
				obj.put(ATT_DATA, dataObj);
			}
		}

		return obj;
	}

	/**
	 * Resets absent boolean flags to their defaults.
	 */
	public void updateFromJsonObject(JSONObject jsonObject,
			boolean isAdminOperation) {
		updateFromJsonObject(jsonObject, isAdminOperation, true, false);
	}

	/**
	 * Strings are replaced only when present and non-null. When useDefaults is true, absent
	 * boolean flags are reset (visible to true, the rest to false); otherwise only flags present
	 * in the JSON change. A present flag whose value is not a Boolean throws ClassCastException.
	 */
	public void updateFromJsonObject(JSONObject jsonObject,
			boolean isAdminOperation, boolean useDefaults,
			boolean updateSelectedOptions) {
		String key = jsonObject.containsKey(ATT_KEY) ? (String) jsonObject
				.get(ATT_KEY) : null;
		if (key != null) {
			setKey(key);
		}

		String label = jsonObject.containsKey(ATT_LABEL) ? (String) jsonObject
				.get(ATT_LABEL) : null;
		// An empty or absent label falls back to the key from this JSON: {"key":"k1"} sets label
		// "k1". With neither present the label is unchanged.
		if (label == null || label.length() == 0) {
			label = key;
		}
		if (label != null) {
			setLabel(label);
		}

		String desc = jsonObject.containsKey(ATT_DESC) ? (String) jsonObject
				.get(ATT_DESC) : null;
		if (desc != null) {
			setDesc(desc);
		}

		if (useDefaults || jsonObject.containsKey(ATT_REQUIRED)) {
			boolean required = jsonObject.containsKey(ATT_REQUIRED) ? (Boolean) jsonObject
					.get(ATT_REQUIRED) : false;
			setRequired(required);
		}

		if (useDefaults || jsonObject.containsKey(ATT_DISABLED)) {
			boolean disabled = jsonObject.containsKey(ATT_DISABLED) ? (Boolean) jsonObject
					.get(ATT_DISABLED) : false;
			setDisabled(disabled);
		}

		if (useDefaults || jsonObject.containsKey(ATT_VISIBLE)) {
			boolean visible = jsonObject.containsKey(ATT_VISIBLE) ? (Boolean) jsonObject
					.get(ATT_VISIBLE) : true;
			setVisible(visible);
		}

		if (useDefaults || jsonObject.containsKey(ATT_START_NEW_LINE)) {
			boolean startNewLine = jsonObject.containsKey(ATT_START_NEW_LINE) ? (Boolean) jsonObject
					.get(ATT_START_NEW_LINE) : false;
			setStartNewLine(startNewLine);
		}

		if (useDefaults || jsonObject.containsKey(ATT_ADVANCED)) {
			boolean advanced = jsonObject.containsKey(ATT_ADVANCED) ? (Boolean) jsonObject
					.get(ATT_ADVANCED) : false;
			setAdvanced(advanced);
		}

		// Location changes only when the JSON has one or the field is null.
		if (location == null || jsonObject.containsKey(ATT_LOCATION)) {
			String location = jsonObject.containsKey(ATT_LOCATION) ? (String) jsonObject
					.get(ATT_LOCATION) : LOCATION_DASHBOARD_ONLY;
			setLocation(location);
		}

		String iconName = jsonObject.containsKey(ATT_ICON_NAME) ? (String) jsonObject
				.get(ATT_ICON_NAME) : null;
		if (iconName != null) {
			setIconName(iconName);
		}

		String groupKey = jsonObject.containsKey(ATT_GROUP_KEY) ? (String) jsonObject
				.get(ATT_GROUP_KEY) : null;
		if (groupKey != null) {
			setGroupKey(groupKey);
		}

		String groupName = jsonObject.containsKey(ATT_GROUP_NAME) ? (String) jsonObject
				.get(ATT_GROUP_NAME) : null;
		if (groupName != null) {
			setGroupName(groupName);
		}

		if (useDefaults || jsonObject.containsKey(ATT_TEMPORARY)) {
			boolean temporary = jsonObject.containsKey(ATT_TEMPORARY) ? (Boolean) jsonObject
					.get(ATT_TEMPORARY) : false;
			setTemporary(temporary);
		}

		JSONObject dataObject = (JSONObject) jsonObject.get(ATT_DATA);

		// create new data if none exists yet
		if (data == null && dataObject != null) {
			// Tries to instantiate new data according to the UI input data type
			String type = (String) dataObject
					.get("type");
			if (type != null) {
				data = WidgetsViewUIInputDataFactory
						.getWidgetsViewUIInputDataByType(type);
			}
		}

		if (data != null && dataObject != null) {
			// update data object
			data.updateFromJsonObject(dataObject, isAdminOperation);
		}
	}

	public Object getValue() {
		if (data != null) {
			return data.getValue();
		}
		return null;
	}

	public void setValue(Object value) {
	}

	public HashMap<String, Object> getExtraData() {
		if (data != null) {
			return data.getExtraData();
		}

		return null;
	}

	@Override
	public Object clone() {
		WidgetsViewUIInput result = null;
		try {
			result = (WidgetsViewUIInput) super.clone();

			// data
			if (data != null) {
				WidgetsViewUIInputData resultData = (WidgetsViewUIInputData) data
						.clone();
				if (resultData != null) {
					result.setData(resultData);
				}
			}

		} catch (CloneNotSupportedException e) {
			log.error("Failed to clone WidgetsViewUIInput");
		}

		return result;
	}

	// Getters & Setters
	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public boolean isRequired() {
		return required;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}

	public boolean isDisabled() {
		return disabled;
	}

	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isStartNewLine() {
		return startNewLine;
	}

	public void setStartNewLine(boolean startNewLine) {
		this.startNewLine = startNewLine;
	}

	public boolean isAdvanced() {
		return advanced;
	}

	public void setAdvanced(boolean advanced) {
		this.advanced = advanced;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getIconName() {
		return iconName;
	}

	public void setIconName(String iconName) {
		this.iconName = iconName;
	}

	/**
	 * Returns "" unless both parentFolder and iconName are set and the icon file exists.
	 */
	public String getIconPath() {
		String path = "";
		if (parentFolder != null && iconName != null) {
			File iconImageFile = new File(parentFolder, iconName);
			if (iconImageFile.exists()) {
				String appsDir = new File(AppsManager.APPS_DIR)
						.getAbsolutePath();
				// Takes the part of parentFolder after the apps directory's absolute path, so
				// parentFolder must lie under it; a shorter path makes substring throw. Example:
				// "C:\apps\foo\bar" with apps dir "C:\apps" gives "\foo\bar", then "/foo/bar"
				// after the slash replacement.
				String path0 = parentFolder.getAbsolutePath().substring(
						appsDir.length());

				// replace slashes by URL slash
				path0 = ZalmerioUtil.replaceAll(path0, "\\", "/");

				path = "images/apps/images/" + path0 + "/" + iconName;
			}
		}

		return path;
	}

	public String getGroupKey() {
		return groupKey;
	}

	public void setGroupKey(String groupKey) {
		this.groupKey = groupKey;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public boolean isTemporary() {
		return temporary;
	}

	public void setTemporary(boolean temporary) {
		this.temporary = temporary;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public WidgetsViewUIInputData getData() {
		return data;
	}

	public void setData(WidgetsViewUIInputData data) {
		this.data = data;
	}

	public List<WidgetsViewUIInputDependency> getInputDependencies() {
		return data == null ? null : data.getInputDependencies();
	}

	/**
	 * Gadget, cache, time and dynamic checks all report false when there is no data.
	 */
	public boolean isGadgetable() {
		// UI input must have a data element in order to be gadgetable
		return data == null ? false : data.isGadgetable();
	}

	public boolean isCacheable() {
		// UI input must have a data element in order to be cacheable
		return data == null ? false : data.isCacheable();
	}

	public boolean isTimeDependant() {
		// UI input must have a data element in order to be time dependant
		return data == null ? false : data.isTimeDependant();
	}

	/**
	 * Returns null for non-gadgetable data, and also while initGadget has failed or init stored no
	 * admin request.
	 */
	public PortalGadget getGadget() {
		if (!isGadgetable()) {
			return null;
		}

		if (!gadgetInitialized) {
			synchronized (this) {
				if (!gadgetInitialized) {
					initGadget();
				}
			}
		}

		return gadget;
	}

	/**
	 * Builds a gadget from the given request without storing it, checking errors, marking it as
	 * system or initialising it.
	 */
	public PortalGadget createGadget(PortalGadgetAdminRequest adminRequest) {
		if (isGadgetable()) {
			UserAppsManagerHelper.PortalGadgetWrapper gadgetWrapper = UserAppsManagerHelper
					.createPortalGadget(adminRequest);
			return gadgetWrapper == null ? null : gadgetWrapper
					.getPortalGadget();
		}

		return null;
	}

	public boolean isDynamic() {
		// UI input must have a data element in order to be dynamic
		return data == null ? false : data.isDynamic();
	}

	/**
	 * Returns -1 when the data is not dynamic; otherwise the data gets extData with the gadget, or
	 * null when there is none.
	 */
	public long getLastModified() {
		if (isDynamic()) {
			// init extData, gets gadget and sets it to extData
			HashMap<String, Object> extData = null;
			PortalGadget gadget = getGadget();
			if (gadget != null) {
				extData = new HashMap<String, Object>();
				extData.put("gadget", gadget);
			}

			return data.getLastModified(extData);
		}

		return -1;
	}

	// Comparable
	@Override
	public int compareTo(WidgetsViewUIInput o) {
		if (o == null) {
			return -1;
		}

		return position - o.getPosition();
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();

		buffer.append("key=");
		buffer.append(key);
		buffer.append(", label=");
		buffer.append(label);
		if (desc != null) {
			buffer.append(", desc=");
			buffer.append(desc);
		}
		buffer.append(", required=");
		buffer.append(required);
		buffer.append(", disabled=");
		buffer.append(disabled);
		buffer.append(", visible=");
		buffer.append(visible);
		buffer.append(", startNewLine=");
		buffer.append(startNewLine);
		buffer.append(", advanced=");
		buffer.append(advanced);
		buffer.append(", location=");
		buffer.append(location);
		if (iconName != null) {
			buffer.append(", iconName=");
			buffer.append(iconName);
		}
		// groupName is printed only when groupKey is set, even if it is null.
		if (groupKey != null) {
			buffer.append(", groupKey=");
			buffer.append(groupKey);
			buffer.append(", groupName=");
			buffer.append(groupName);
		}
		buffer.append(", temporary=");
		buffer.append(temporary);
		buffer.append(", position=");
		buffer.append(position);
		buffer.append(", data=");
		buffer.append(data.toString());

		return buffer.toString();
	}

	/**
	 * Label followed by the data's display text, for example "Region: " plus that text.
	 */
	public String toDisplayString() {
		StringBuffer buffer = new StringBuffer();

		buffer.append(label);
		buffer.append(": ");
		buffer.append(data.toDisplayString());

		return buffer.toString();
	}

	public String getValueString() {
		return data.toDisplayString();
	}

	/**
	 * The clone gets its own data copy, so updating it with the data's general cache option leaves
	 * this input unchanged; returns null without data or without an option.
	 */
	public WidgetsViewUIInput getGeneralCacheOption(
			HashMap<String, Object> extData) {
		JSONObject dataResult = data == null ? null : data
				.getGeneralCacheOption(extData);
		if (dataResult != null) {
			// result is not null, set as new data
			WidgetsViewUIInput result = (WidgetsViewUIInput) clone();
			result.data.updateFromJsonObject(dataResult, false);
			return result;
		}

		return null;
	}

	public boolean hasDefaultData() {
		if (data != null) {
			return data.hasDefaultData();
		}

		return false;
	}
}
