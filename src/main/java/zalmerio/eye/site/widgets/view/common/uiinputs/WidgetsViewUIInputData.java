/*
 * Base data for one UI input: subclasses give its uiType, type and value handling, while this
 * class writes those to XML and JSON, deep-copies itself, and holds the app and dashboard ids plus
 * an optional list of input dependencies. setConfiguration(Element, AppInitRequest) records the
 * ids. toJsonObject adds flags and a last-modified time taken from overridable hooks, which
 * default to false, -1 or null. getDependenciesUiInputs rebuilds resolved dependency inputs from a
 * JSON array in extData, for use by subclasses.
 */
package zalmerio.eye.site.widgets.view.common.uiinputs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.XmlCofingFile;
import zalmerio.eye.apps.config.AppInitRequest;
import zalmerio.eye.apps.manager.PortalGadgetAdminRequest;

public abstract class WidgetsViewUIInputData implements XmlCofingFile, Cloneable {

	/**
	 * Named after the runtime class, so log lines show the concrete subclass rather than this
	 * base.
	 */
	protected Logger log = Logger.getLogger(this.getClass());

	public final static String TAG_WIDGETS_VIEW_UI_INPUT_DATA = "WidgetsViewUIInputData";
	public final static String ATT_UI_TYPE = "uiType";
	public final static String ATT_TYPE = "type";
	public final static String ATT_VALUE = "value";
	public final static String ATT_GADGETABLE = "gadgetable";
	public final static String ATT_DYNAMIC = "dynamic";
	public final static String ATT_LAST_MODIFIED = "lastModified";
	public final static String ATT_HAS_MISSING_KEYS = "hasMissingKeys";
	public final static String ATT_NOT_READY = "notReady";

	protected String appId;
	protected String dashboardId;
	protected List<WidgetsViewUIInputDependency> inputDependencies;
	protected boolean hasMissingKeys = false;
	protected boolean notReady = false;
	protected boolean hasDefaultData = false;

	@Override
	public void setConfiguration(Element elem) {
		setConfiguration(elem, null);
	}

	/**
	 * The ids are copied only when initRequest is non-null, so the one-argument overload, which
	 * passes null, leaves any earlier ids as they were; subclasses override this to read their own
	 * attributes.
	 */
	public void setConfiguration(Element elem, AppInitRequest initRequest) {
		if (initRequest != null) {
			appId = initRequest.getAppId();
			dashboardId = initRequest.getDashboardId();
		}
		// do nothing unless concrete instance implements it
	}

	@Override
	public Element getConfiguration(Document doc) {
		// Only uiType and type go into the XML; the gadgetable, dynamic and missing-keys flags are
		// written to JSON only.
		Element element = doc.createElement(TAG_WIDGETS_VIEW_UI_INPUT_DATA);
		element.setAttribute(ATT_UI_TYPE, getUiType());
		element.setAttribute(ATT_TYPE, getType());
		return element;
	}

	public boolean initOnReuse() { // override implement
		return false;
	}

	public JSONObject toJsonObject(HashMap<String, Object> extData) {
		JSONObject obj = new JSONObject();
		obj.put(ATT_UI_TYPE, getUiType());
		obj.put(ATT_TYPE, getType());
		obj.put(ATT_GADGETABLE, isGadgetable());
		obj.put(ATT_DYNAMIC, isDynamic());
		// Unless a subclass overrides getLastModified, this is -1; extData is handed through so an
		// override can use request data.
		obj.put(ATT_LAST_MODIFIED, getLastModified(extData));
		obj.put(ATT_HAS_MISSING_KEYS, hasMissingKeys);
		return obj;
	}

	public JSONObject[] getGlobalCacheOptions(HashMap<String, Object> extData) {
		return null;
	}

	/**
	 * A reduced form holding only the two identifying attributes, without the flags that
	 * toJsonObject adds.
	 */
	public JSONObject toJsonBasicObject() {
		JSONObject obj = new JSONObject();
		obj.put(ATT_UI_TYPE, getUiType());
		obj.put(ATT_TYPE, getType());
		return obj;
	}

	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(ATT_UI_TYPE);
		buffer.append("=");
		buffer.append(getUiType());
		buffer.append(", ");
		buffer.append(ATT_TYPE);
		buffer.append("=");
		buffer.append(getType());
		buffer.append(", ");
		buffer.append(ATT_GADGETABLE);
		buffer.append("=");
		buffer.append(isGadgetable());
		buffer.append(", ");
		buffer.append(ATT_DYNAMIC);
		buffer.append("=");
		buffer.append(isDynamic());
		return buffer.toString();
	}

	public Object clone() {
		WidgetsViewUIInputData result = null;
		try {
			// super.clone is shallow and would share the dependency list, so the list is rebuilt
			// below from clones of each dependency; changes to the copy's dependencies then leave
			// the original untouched.
			result = (WidgetsViewUIInputData) super.clone();
			if (inputDependencies != null) {
				List<WidgetsViewUIInputDependency> resultInputDependencies = new ArrayList<WidgetsViewUIInputDependency>();
				for (int i = 0 ; i < inputDependencies.size() ; i++ ) {
					resultInputDependencies.add((WidgetsViewUIInputDependency) inputDependencies.get(i).clone());
				}
				result.setInputDependencies(resultInputDependencies);
			}
		} catch (CloneNotSupportedException e) {
			log.error("Failed to clone WidgetsViewUIInput");
		}
		return result;
	}

	public abstract String getUiType();
	public abstract String getType();

	/**
	 * The default ignores extData and delegates; subclasses needing request data override this
	 * overload.
	 */
	public void updateFromJsonObject(JSONObject jsonObject, boolean isAdminOperation, HashMap<String, Object> extData) {
		updateFromJsonObject(jsonObject, isAdminOperation);
	}
	public abstract void updateFromJsonObject(JSONObject jsonObject, boolean isAdminOperation);
	public abstract void setValue(Object value);
	public abstract Object getValue();
	public HashMap<String, Object> getExtraData() { // can be override by concrete instances
		return null;
	}
	public abstract String toDisplayString();
	public boolean isGadgetable() {
		return false;
	}
	public boolean isCacheable() {
		return false;
	}

	public boolean isDynamic() {
		return false;
	}
	public long getLastModified(HashMap<String, Object> extData) {
		return -1;
	}
	public void updatePortalGadgetAdminRequest(PortalGadgetAdminRequest adminRequest) {
		// implement in concrete/POJO class
	}
	public JSONObject getGeneralCacheOption(HashMap<String, Object> extData) {
		return null;
	}
	public List<WidgetsViewUIInputDependency> getInputDependencies() {
		return inputDependencies;
	}

	public void setInputDependencies(List<WidgetsViewUIInputDependency> inputDependencies) {
		this.inputDependencies = inputDependencies;
	}
	protected void updateInputDependencies() { // override implement
	}
	/**
	 * The list is created on first add; duplicates are not checked and are kept.
	 */
	public void addInputDependency(WidgetsViewUIInputDependency dependency) {
		if (inputDependencies == null) {
			inputDependencies = new ArrayList<WidgetsViewUIInputDependency>();
		}
		inputDependencies.add(dependency);
	}
	public boolean hasDependencies() {
		// A list that exists but is empty counts as having no dependencies.
		return (inputDependencies != null && inputDependencies.size() > 0);
	}
	protected void resolveDependencies(HashMap<String, Object> extData) { // override implement
	}
	protected boolean isTimeDependant() {
		return false;
	}
	/**
	 * Returns null when extData is null, lacks "dependenciesResolution" or holds something other
	 * than a JSONArray there; an empty array gives an empty collection. For each entry such as
	 * {"key":k,"data":{"uiType":u,...}}, an input is built only if key, data and data.uiType are
	 * all present, and kept only if its parsed value is non-null. Elements that are not
	 * JSONObjects, or a key that is not a String, make the casts throw ClassCastException.
	 */
	protected WidgetsViewUIInputs getDependenciesUiInputs(HashMap<String, Object> extData) {

		WidgetsViewUIInputs dependenciesUiInputs = null;
		if (extData != null &&	extData.containsKey("dependenciesResolution")) {
			Object dependenciesResolutionObj = extData.get("dependenciesResolution");
			if (dependenciesResolutionObj != null && dependenciesResolutionObj instanceof JSONArray) {
				JSONArray uiInputsArr = (JSONArray)dependenciesResolutionObj;
				dependenciesUiInputs = new WidgetsViewUIInputs();
				for (int i = 0; i < uiInputsArr.size(); i++) {
					JSONObject uiInputJson = (JSONObject)uiInputsArr.get(i);
					if (uiInputJson != null) {
						String key = (String)uiInputJson.get("key");
						JSONObject dataObj = (JSONObject)uiInputJson.get("data");
						if (key != null && dataObj != null) {
							String uiType = (String)dataObj.get(WidgetsViewUIInputData.ATT_UI_TYPE);
							if (uiType != null) {
								WidgetsViewUIInput rtUiInput = new WidgetsViewUIInput();
								// The whole entry, key and data together, is parsed, with
								// isAdminOperation false.
								rtUiInput.updateFromJsonObject(uiInputJson, false);
								Object value = rtUiInput.getValue();
								if (value != null) {
									dependenciesUiInputs.addUIInput(rtUiInput);
								}
							}
						}
					}
				}
			}
		}
		return dependenciesUiInputs;
	}
	/**
	 * False unless a subclass sets the protected field.
	 */
	public boolean hasDefaultData() {
		return hasDefaultData;
	}
}
