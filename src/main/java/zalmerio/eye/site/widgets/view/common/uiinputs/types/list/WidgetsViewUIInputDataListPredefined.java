/*
 * Supplies list entries from a named predefined list held by
 * WidgetsViewUIInputDataListPredefinedManager, marking the first entry whose value equals
 * defaultValue as selected. The name and default value come from XML attributes or an admin JSON
 * object, and are written back only when non-null. getValue takes the superclass value first and,
 * when that is null, returns the value of the selected entry from a fresh lookup.
 */
package zalmerio.eye.site.widgets.view.common.uiinputs.types.list;

import java.util.HashMap;
import java.util.List;

import org.json.simple.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.apps.config.AppInitRequest;
import zalmerio.eye.util.XMLUtil;

/**
 * Input UI data. Represents a list of predefined values.
 */
public class WidgetsViewUIInputDataListPredefined extends WidgetsViewUIInputDataList {
	
	public static final String TYPE_LIST_PREDEFINED = "listPredefined";
	
	public static final String ATT_NAME = "name";
	public static final String ATT_DEFAULT_VALUE = "defaultValue";
	
	protected String name;
	protected String defaultValue;
	/**
	 * Source of the entries for getListEntries0; getLastModified calls getInstance() directly
	 * rather than using this field.
	 */
	protected WidgetsViewUIInputDataListPredefinedManager filesManager = WidgetsViewUIInputDataListPredefinedManager.getInstance();
	
	@Override
	public String getType() {
		return TYPE_LIST_PREDEFINED;
	}
	
	@Override
	public void setConfiguration(Element element, AppInitRequest initRequest) {
		super.setConfiguration(element, initRequest);
		// Read with the current field value as the third argument, like the default value below.
		setName(XMLUtil.getAttribute(element, ATT_NAME, name));
		setDefaultValue(XMLUtil.getAttribute(element, ATT_DEFAULT_VALUE, defaultValue));
	}
	
	@Override
	public Element getConfiguration(Document doc) {
		Element element = super.getConfiguration(doc);
		if (name != null) {
			element.setAttribute(ATT_NAME, name);
		}
		if (defaultValue != null) {
			element.setAttribute(ATT_DEFAULT_VALUE, defaultValue);
		}
		return element;
	}
	
	@Override
	public JSONObject toJsonObject(HashMap<String, Object> extData) {
		JSONObject obj = super.toJsonObject(extData);
		if (obj != null) {
			if (name != null) {
				obj.put(ATT_NAME, name);
			}
			if (defaultValue != null) {
				obj.put(ATT_DEFAULT_VALUE, defaultValue);
			}
		}
		return obj;
	}
	
	@Override
	public void updateAdminFromJsonObject(JSONObject jsonObject) {
		// Non-null JSON values only; an absent key keeps the current setting.
		String name = jsonObject.containsKey(ATT_NAME) ? (String)jsonObject.get(ATT_NAME) : null;
		if (name != null) {
			setName(name);
		}
		String defaultValue = jsonObject.containsKey(ATT_DEFAULT_VALUE) ? (String)jsonObject.get(ATT_DEFAULT_VALUE) : null;
		if (defaultValue != null) {
			setDefaultValue(defaultValue);
		}
	}
	
	@Override
	protected List<ListEntry> getListEntries0(HashMap<String, Object> extData) {
		// A null or whitespace-only name returns null without asking the manager.
		if (name == null || name.trim().equals("")){
			return null;
		}
		List<ListEntry> listEntries = filesManager.getPredefinedListEntries(name);
		// The entries returned by the manager are marked in place; only the first matching value
		// is selected, e.g. default "2" over values 1, 2, 2 selects the first 2.
		if (listEntries != null && defaultValue != null) {
			for (int i = 0; i < listEntries.size(); i++) {
				ListEntry entry = listEntries.get(i);
				if (entry.getValue() != null && entry.getValue().equals(defaultValue)) {
					entry.setSelected(true);
					break;
				}
			}
		}
		return listEntries;
	}

	@Override
	public Object getValue() {
		Object value = super.getValue();
		// The fallback runs only when the superclass yields null and a default is set, and fetches
		// the list again on each call.
		if (value == null && defaultValue != null) {
			List<ListEntry> listEntries = getListEntries0(null);
			if (listEntries != null) {
				for (int i = 0; i < listEntries.size(); i++) {
					ListEntry entry = listEntries.get(i);
					// The first selected entry wins, which is the one marked from defaultValue in
					// getListEntries0.
					if (entry.isSelected()) {
						value = entry.getValue();
						return value;
					}
				}
			}
		}
		return value;
	}
	
	// ======================== Input Data info =======================
	/**
	 * Is this widget usage information dynamic.
	 */
	@Override
	public boolean isDynamic() { 
		return false;
	}

	// ====================================== Last modified timestamp 
	@Override
	public long getLastModified(HashMap<String, Object> extData) {
		// Keyed by name, which may be null if no list was configured.
		return WidgetsViewUIInputDataListPredefinedManager.getInstance().getPredefinedLastModified(name);
	}

	// =======================================================================
    // clone
    // =======================================================================
	@Override
	public Object clone() {
		// Relies on super.clone(); no fields are copied here.
		WidgetsViewUIInputDataListPredefined result = (WidgetsViewUIInputDataListPredefined) super.clone();
		return result;
	}
	
	// =======================================================================
	// Getters and setters
	// =======================================================================
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	
	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}
	
	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(super.toString());
		buffer.append(", name=");
		buffer.append(name);
		buffer.append(", defaultValue=");
		buffer.append(defaultValue);
		return buffer.toString();
	}
}
