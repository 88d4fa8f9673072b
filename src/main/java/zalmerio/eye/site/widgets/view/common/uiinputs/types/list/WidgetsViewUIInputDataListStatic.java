/*
 * A list UI input whose entries are a fixed list kept in the inherited staticEntries field;
 * getListEntries0 returns that list as it is. Entries are filled from admin JSON and written back
 * to the client JSON under "staticEntries". The XML configuration is left entirely to the base
 * class.
 */
package zalmerio.eye.site.widgets.view.common.uiinputs.types.list;

import java.util.HashMap;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.apps.config.AppInitRequest;

public class WidgetsViewUIInputDataListStatic extends WidgetsViewUIInputDataList {

	
	public static final String TYPE_LIST_STATIC = "listStatic";
	
	public static final String ATT_STATIC_ENTRIES = "staticEntries";
	
	public WidgetsViewUIInputDataListStatic() {
		super();
	}
	
	public String getType() {
		return TYPE_LIST_STATIC;
	}
	
	public void setConfiguration(Element element, AppInitRequest initRequest) {
		super.setConfiguration(element, initRequest);
	}
	
	public Element getConfiguration(Document doc) {
		return super.getConfiguration(doc);
	}
	
	/**
	 * The staticEntries array is added only when there is at least one entry; each entry is
	 * serialized by its own toJsonObject.
	 */
	public JSONObject toJsonObject(HashMap<String, Object> extData) {
		JSONObject obj = super.toJsonObject(extData);
		if (obj != null) {
			List<ListEntry> listEntries = getStaticEntries();
			if (listEntries != null && listEntries.size() > 0) {
				JSONArray listEntriesJsonArr = new JSONArray();
				ListEntry entry = null;
				JSONObject entryObj = null;
				for (int i = 0; i < listEntries.size(); i++) {
					entry = listEntries.get(i);
					entryObj = entry.toJsonObject();
					listEntriesJsonArr.add(entryObj);
				}
				obj.put(ATT_STATIC_ENTRIES, listEntriesJsonArr);
			}
		}
		return obj;
	}
	
	/**
	 * A missing staticEntries key leaves everything unchanged. Entries without a non-blank value
	 * and display value are dropped. A selected entry is also added to the selection as a clone,
	 * so the selection does not share the static entry object.
	 */
	public void updateAdminFromJsonObject(JSONObject jsonObject) {
		JSONArray listEntriesJsonArr = (JSONArray) jsonObject.get(ATT_STATIC_ENTRIES);
		if (listEntriesJsonArr != null) {
			JSONObject listEntryJson = null;
			ListEntry staticEntry = null;
			for (int i = 0; i < listEntriesJsonArr.size(); i++) {
				listEntryJson = (JSONObject) listEntriesJsonArr.get(i);
				staticEntry = new ListEntry();
				staticEntry.updateFromJsonObject(listEntryJson);
				if (staticEntry.getValue() != null && staticEntry.getValue().trim().length() > 0 && staticEntry.getDisplayValue() != null && staticEntry.getDisplayValue().trim().length() > 0) {
					addStaticEntry(staticEntry);
					if (staticEntry.isSelected()) {
						addSelectedListEntry((ListEntry) staticEntry.clone());
					}
				}
			}
		}
	}
	
	/**
	 * Returns the stored list object itself, so changes a caller makes to it change this input's
	 * entries.
	 */
	protected List<ListEntry> getListEntries0(HashMap<String, Object> extData) {
		return this.staticEntries;
	}
	
	
	
	public Object clone() {
		WidgetsViewUIInputDataListStatic result = (WidgetsViewUIInputDataListStatic) super.clone();
		return result;
	}

	
	
	/**
	 * Appends the static entries in list order, comma-separated inside brackets, and omits the
	 * part entirely when the list is null.
	 */
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(super.toString());
		
		if (this.staticEntries != null) {
			buffer.append(", ");
			buffer.append(ATT_STATIC_ENTRIES);
			buffer.append("=");
			
			buffer.append("[");
			for (int i = 0; i < staticEntries.size(); i++) {
				if (i > 0) {
					buffer.append(", ");
				}
				buffer.append(staticEntries.get(i));
			}
			buffer.append("]");
		}
		
		return buffer.toString();
	}


}
