/*
 * Models a list-style UI input for a widget view. It reads its options and static entries from an
 * XML element, writes them back to XML, and exchanges them with clients as JSON. Selections are
 * kept in selectedListEntries, which is cleared and rebuilt by each configuration or JSON update
 * and drives getValue, toDisplayString and toJsonBasicObject. Subclasses supply the dynamic
 * entries through getListEntries0 and handle extra admin fields in updateAdminFromJsonObject.
 * getListEntries marks each fetched entry whose value matches a saved selection, then may replace
 * the list with a single placeholder or trim it to configured limits.
 */
package zalmerio.eye.site.widgets.view.common.uiinputs.types.list;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.apps.config.AppInitRequest;
import zalmerio.eye.site.widgets.view.common.uiinputs.WidgetsViewUIInputData;
import zalmerio.eye.util.XMLUtil;

public abstract class WidgetsViewUIInputDataList extends WidgetsViewUIInputData {
	public static final String UI_TYPE_LIST = "list";

	public static final String TAG_WIDGETS_VIEW_UI_INPUT_DATA_LIST = "WidgetsViewUIInputDataList";

	public static final String TAG_STATIC_ENTRIES = "StaticEntries";
	public static final String ATT_MULTI_SELECT = "multiSelect";
	public static final String ATT_MULTI_SELECT_MAX_SELECTED_ENTRIES = "multiSelectMaxSelectedEntries";
	public static final String ATT_SHOW_AS_DROP_DOWN = "showAsDropDown";
	public static final String ATT_REFRESH_ON_TIME_CHANGE = "refreshOnTimeChange";
	public static final String ATT_LIST_ENTRIES = "listEntries";

	protected boolean multiSelect;
	/**
	 * getConfiguration writes this attribute only when it is above zero, and updateFromJsonObject
	 * clamps a negative admin value to 0.
	 */
	protected long multiSelectMaxSelectedEntries = 0;//means unlimited selections
	/**
	 * toString renders -1 as "Never", 0 as "Always" and any other value n as "> n". It defaults to
	 * 3 on the first XML configuration and whenever admin JSON omits it.
	 */
	protected long showAsDropDown;
	protected boolean refreshOnTimeChange = false;

	/**
	 * Starts null and is created by the first addSelectedListEntry. Entries that come from the
	 * static configuration are stored as clones, so changing a static entry later leaves the
	 * selection unchanged.
	 */
	private List <ListEntry> selectedListEntries;

	protected List <ListEntry> staticEntries;
	/**
	 * False until setConfiguration has finished once, so that only the first call uses 3 as the
	 * default for showAsDropDown.
	 */
	protected boolean initialized = false;

	@Override
	public String getUiType() {
		return UI_TYPE_LIST;
	}

	@Override
	public void setConfiguration (Element element, AppInitRequest initRequest){
		super.setConfiguration(element, initRequest);

		// Each attribute falls back to the current field value, so an attribute missing on a
		// repeat configuration keeps the earlier setting.
		setMultiSelect(XMLUtil.getAttribute(element, ATT_MULTI_SELECT, multiSelect));
		setMultiSelectMaxSelectedEntries(XMLUtil.getAttribute(element, ATT_MULTI_SELECT_MAX_SELECTED_ENTRIES, multiSelectMaxSelectedEntries));
		// On the first call a missing attribute gives 3. Later calls keep whatever value is
		// already set.
		setShowAsDropDown(XMLUtil.getAttribute(element, ATT_SHOW_AS_DROP_DOWN, initialized? showAsDropDown : 3));
		setRefreshOnTimeChange(XMLUtil.getAttribute(element, ATT_REFRESH_ON_TIME_CHANGE, refreshOnTimeChange));

		setStaticConfiguration(element, initRequest);
		initialized = true;
	}

	/**
	 * Reads the ListEntry children of the first StaticEntries element. With no such element, or no
	 * children list, neither the entries nor the selection change. Any selected entry sets
	 * hasDefaultData and adds a clone of itself to the selection.
	 */
	public void setStaticConfiguration (Element element, AppInitRequest initRequest){
		Element staticEntriesElement = XMLUtil.getFirstElementByTagName(element, TAG_STATIC_ENTRIES);
		if (staticEntriesElement != null) {
			List <Element> list = XMLUtil.getChildsElementsByTagName(staticEntriesElement, ListEntry.TAG_LIST_ENTRY);
			if (list != null) {
				// Decided once, before the loop. When entries already exist they are matched by
				// display value. For example, with existing [A, B] and XML holding B and C, B is
				// reconfigured in place and C is appended, giving [A, B, C]; A stays.
				boolean isReuse = staticEntries != null;
				// Clears the selection, so afterwards only the entries marked selected in this XML
				// are selected.
				selectedListEntries = null;
				HashMap <String, ListEntry> map = null;
				for (int i=0; i<list.size(); i++){
					Element e = list.get(i);
					ListEntry entry = new ListEntry();
					entry.setConfiguration(e);
					if (isReuse) {
						if (map == null) {
							// Built lazily and only once, from the entries present before this
							// call. Entries appended during the loop are not added to the map.
							map = createStaticReuseMap();
						}
						String displayValue = entry.getDisplayValue();
						ListEntry prevEntry = map.get(displayValue);
						if (prevEntry != null) {
							// setConfiguration defaults to the current fields, so any attribute
							// missing from e keeps the value the existing entry already had.
							prevEntry.setConfiguration(e);
							entry = prevEntry;
						} else {
							addStaticEntry(entry);
						}
					} else {
						addStaticEntry(entry);
					}
					if (entry.isSelected()) {
						hasDefaultData = true;
						// A clone keeps the selection list separate from the objects held in
						// staticEntries.
						addSelectedListEntry((ListEntry)entry.clone());
					}
				}
			}
		}
	}

	/**
	 * Keys are display values. If two static entries share one, the later entry replaces the
	 * earlier in the map. A null staticEntries gives an empty map.
	 */
	protected HashMap <String, ListEntry> createStaticReuseMap() {
		HashMap <String, ListEntry> map = new HashMap <String, ListEntry>();
		if (staticEntries != null) {
			for (ListEntry staticEntry: staticEntries) {
				map.put(staticEntry.getDisplayValue(), staticEntry);
			}
		}
		return map;
	}

	/**
	 * Copies the selected flag, and the value when it is non-empty, from the static entry with the
	 * same display value onto each given entry, then rebuilds the selection. Example: static
	 * {display "Red", value "r", selected true} and incoming {display "Red", value "", selected
	 * false} make the incoming entry selected with value "r" and add a clone of it. Unmatched
	 * entries keep their own flag.
	 */
	protected void updateWithStaticListMap(List <ListEntry> listEntries) {
		// Returns before clearing, so the existing selection stays when either list is null.
		if (staticEntries == null || listEntries == null) {
			return;
		}

		selectedListEntries = null;
		HashMap <String, ListEntry> map = createStaticReuseMap();
		if (listEntries != null) {
			ListEntry prevEntry;
			for (ListEntry entry : listEntries) {
				if (map.containsKey(entry.getDisplayValue())) {
					prevEntry = map.get(entry.getDisplayValue());
					if (prevEntry != null) {
						boolean prevSelected = entry.isSelected();
						entry.setSelected(prevEntry.isSelected());
						// An empty static value leaves the incoming entry's value as it is.
						if (prevEntry.getValue() != null && prevEntry.getValue().length()>0) {
							entry.setValue(prevEntry.getValue());
						}
					}
				}
				if (entry.isSelected()) {
					hasDefaultData = true;
					addSelectedListEntry((ListEntry) entry.clone());
				}
			}
		}
	}

	public List <ListEntry> getStaticEntries() {
		return staticEntries;
	}

	public void setStaticEntries(List <ListEntry> staticEntries) {
		this.staticEntries = staticEntries;
	}

	public void addStaticEntry(ListEntry staticEntry) {
		if (staticEntries == null) {
			staticEntries = new ArrayList <ListEntry>();
		}
		staticEntries.add(staticEntry);
	}

	@Override
	public Element getConfiguration(Document doc) {
		Element element = super.getConfiguration(doc);

		element.setAttribute(ATT_MULTI_SELECT, String.valueOf(multiSelect) );
		if (multiSelectMaxSelectedEntries > 0) {
			element.setAttribute(ATT_MULTI_SELECT_MAX_SELECTED_ENTRIES, String.valueOf(multiSelectMaxSelectedEntries));
		}
		element.setAttribute(ATT_SHOW_AS_DROP_DOWN, String.valueOf(showAsDropDown) );
		element.setAttribute(ATT_REFRESH_ON_TIME_CHANGE, String.valueOf(refreshOnTimeChange));

		updateStaticConfiguration(doc, element);

		return element;
	}

	/**
	 * Writes no StaticEntries element when the list is null or empty. ListEntry.getConfiguration
	 * writes value, displayValue and selected but not title.
	 */
	protected void updateStaticConfiguration(Document doc, Element element) {
		if (staticEntries != null && staticEntries.size()>0) {
			Element staticEntriesElement = doc.createElement(TAG_STATIC_ENTRIES);
			if (staticEntriesElement != null) {
				for (int i = 0; i < staticEntries.size(); i++) {
					ListEntry entry = staticEntries.get(i);
					Element entryElement = entry.getConfiguration(doc);
					if (entryElement != null) {
						staticEntriesElement.appendChild(entryElement);
					}
				}
				element.appendChild(staticEntriesElement);
			}
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public JSONObject toJsonObject(HashMap <String,Object> extData) {
		JSONObject obj = super.toJsonObject(extData);
		if (obj != null) {
			obj.put("multiSelect", isMultiSelect());
			obj.put("multiSelectMaxSelectedEntries", getMultiSelectMaxSelectedEntries());
			obj.put("showAsDropDown", getShowAsDropDown());
			obj.put("refreshOnTimeChange", isRefreshOnTimeChange());

			JSONArray listEntriesArr = new JSONArray();
			List <ListEntry> listEntries = getListEntries(extData);
			if (listEntries != null) {
				JSONObject listEntryObj;
				for (int i = 0; i < listEntries.size(); i++) {
					listEntryObj = listEntries.get(i).toJsonObject();
					if (listEntryObj != null) {
						listEntriesArr.add(listEntryObj);
					}
				}
			}
			obj.put(ATT_LIST_ENTRIES, listEntriesArr);
		}
		return obj;
	}

	@Override
	@SuppressWarnings("unchecked")
	public JSONObject[] getGlobalCacheOptions(HashMap <String,Object> extData) {
		List <ListEntry> listEntries = getListEntries(extData);
		if (listEntries == null || listEntries.size() == 0) {
			return null;
		}

		int maxResults = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("complexQuery.globalCache.inputs.permutationsPerInput", 10);
		// The override must be a String. An unparsable string or another type is caught, and the
		// configured limit stays.
		if (extData.containsKey("permutationsPerInput")) {
			try {
				maxResults = Integer.parseInt((String) extData.get("permutationsPerInput"));
			} catch (Exception e) {
			}
		}

		ArrayList <JSONObject> list = new ArrayList <JSONObject>();
		// The limit counts entries examined, so an entry whose object is null still uses up one
		// slot.
		for (int i = 0; i < listEntries.size() && i< maxResults; i++) {
			ListEntry listEntry = listEntries.get(i);
			JSONObject obj = getGlobalCacheOptions(extData, listEntry);
			if (obj != null) {
				list.add(obj);
			}
		}
		return list.isEmpty()? null: list.toArray(new JSONObject[list.size()]);
	}

	/**
	 * Builds on the base class JSON rather than this.toJsonObject, so showAsDropDown,
	 * refreshOnTimeChange and the full list are left out. Setting selected to true changes only
	 * the JSON, not the ListEntry.
	 */
	public JSONObject getGlobalCacheOptions(HashMap <String,Object> extData, ListEntry listEntry) {
		JSONObject obj = super.toJsonObject(extData);
		if (obj != null) {
			obj.put("multiSelect", isMultiSelect());
			obj.put("multiSelectMaxSelectedEntries", getMultiSelectMaxSelectedEntries());

			JSONArray listEntriesArr = new JSONArray();
			JSONObject listEntryObj = listEntry.toJsonObject();
			listEntryObj.put("selected", true);
			listEntriesArr.add(listEntryObj);

			obj.put(ATT_LIST_ENTRIES, listEntriesArr);
		}
		return obj;
	}

	@Override
	@SuppressWarnings("unchecked")
	public JSONObject toJsonBasicObject() {
		JSONObject obj = super.toJsonBasicObject();
		if (obj != null) {
			JSONArray listEntriesArr = new JSONArray();
			List <ListEntry> listEntries = getSelectedListEntries();
			if (listEntries != null) {
				JSONObject listEntryObj;
				for (int i = 0; i < listEntries.size(); i++) {
					listEntryObj = listEntries.get(i).toJsonObject();
					if (listEntryObj != null) {
						listEntriesArr.add(listEntryObj);
					}
				}
			}
			obj.put("listEntries", listEntriesArr);
		}
		return obj;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void updateFromJsonObject(JSONObject jsonObject, boolean isAdminOperation) {
		// With null extData, updateListEntries stays false on the non-admin path.
		updateFromJsonObject(jsonObject, isAdminOperation, null);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void updateFromJsonObject(JSONObject jsonObject, boolean isAdminOperation, HashMap <String,Object> extData) {
		selectedListEntries = null;
		boolean multiSelect = jsonObject.containsKey("multiSelect")? (Boolean) jsonObject.get("multiSelect") : false;
		setMultiSelect(multiSelect);

		if (isAdminOperation) {
			long multiSelectMaxSelectedEntries = 0;
			if (jsonObject.containsKey("multiSelectMaxSelectedEntries")) {
				Object multiSelectMaxSelectedEntriesObj = jsonObject.get("multiSelectMaxSelectedEntries");
				// Accepts either a String or a Long, the type json-simple uses for integers.
				// Examples: "5" gives 5, "abc" gives 0, -3 becomes 0, and any other type gives 0.
				if (multiSelectMaxSelectedEntriesObj instanceof String) {
					String multiSelectMaxSelectedEntriesStr = (String) jsonObject.get("multiSelectMaxSelectedEntries");
					try {
						multiSelectMaxSelectedEntries = Integer.parseInt(multiSelectMaxSelectedEntriesStr);
					} catch (Exception e) {
					}
				} else if (multiSelectMaxSelectedEntriesObj instanceof Long) {
					multiSelectMaxSelectedEntries = (Long) jsonObject.get("multiSelectMaxSelectedEntries");
				}
			}
			if (multiSelectMaxSelectedEntries < 0) {
				multiSelectMaxSelectedEntries = 0;
			}
			setMultiSelectMaxSelectedEntries(multiSelectMaxSelectedEntries);

			// Must be a Long when present. A missing key gives 3, matching the XML default.
			long showAsDropDown = jsonObject.containsKey("showAsDropDown")? (Long) jsonObject.get("showAsDropDown") : 3;
			setShowAsDropDown(showAsDropDown);

			boolean refreshOnTimeChange = jsonObject.containsKey("refreshOnTimeChange")? (Boolean) jsonObject.get("refreshOnTimeChange") : false;
			setRefreshOnTimeChange(refreshOnTimeChange);

			// Subclass hook, run after the shared admin options are set.
			updateAdminFromJsonObject(jsonObject);
		} else {
			boolean updateListEntries = false;
			if (extData != null && extData.containsKey("updateListEntries")) {
				updateListEntries = (Boolean)extData.get("updateListEntries");
			}

			JSONArray listEntriesArr = jsonObject.containsKey("listEntries")? (JSONArray) jsonObject.get("listEntries") : null;
			if (listEntriesArr != null && listEntriesArr.size()>0) {
				JSONObject tmp;
				for (int i=0; i < listEntriesArr.size(); i++) {
					tmp = (JSONObject) listEntriesArr.get(i);
					if (tmp != null) {
						// Built fresh from JSON. Title is not read, and unselected entries are
						// dropped.
						ListEntry listEntry = new ListEntry();
						listEntry.updateFromJsonObject(tmp);
						if (listEntry.isSelected()) {
							addSelectedListEntry(listEntry, updateListEntries);
						}
					}
				}
			}
		}
	}

	/**
	 * The value is derived from selectedListEntries in getValue. This override leaves the state
	 * unchanged.
	 */
	@Override
	public void setValue(Object value) {
	}

	/**
	 * Example: with multiSelect and selected values "a" and "b", returns {"a","b"}. Single-select
	 * with the same selection returns "a". With nothing selected, returns "" when hasDefaultData
	 * is set and null otherwise.
	 */
	@Override
	public Object getValue() {
		if (selectedListEntries != null && selectedListEntries.size()>0){
			if (isMultiSelect() && selectedListEntries.size()>1) {
				String[] selectedValues = new String[selectedListEntries.size()];
				for (int i=0; i<selectedListEntries.size(); i++) {
					selectedValues[i] = selectedListEntries.get(i).getValue();
				}
				return selectedValues;
			}
			return selectedListEntries.get(0).getValue();
		}
		if (hasDefaultData) {
			return "";
		}
		return null;
	}

	public boolean isMultiSelect() {
		return multiSelect;
	}

	public void setMultiSelect(boolean multiSelect) {
		this.multiSelect = multiSelect;
	}

	public long getMultiSelectMaxSelectedEntries() {
		return multiSelectMaxSelectedEntries;
	}

	public void setMultiSelectMaxSelectedEntries(long multiSelectMaxSelectedEntries) {
		this.multiSelectMaxSelectedEntries = multiSelectMaxSelectedEntries;
	}

	public long getShowAsDropDown() {
		return showAsDropDown;
	}

	public void setShowAsDropDown(long showAsDropDown) {
		this.showAsDropDown = showAsDropDown;
	}

	public boolean isRefreshOnTimeChange() {
		return refreshOnTimeChange;
	}

	public void setRefreshOnTimeChange(boolean refreshOnTimeChange) {
		this.refreshOnTimeChange = refreshOnTimeChange;
	}

	public List <ListEntry> getSelectedListEntries() {
		return selectedListEntries;
	}

	public void setSelectedListEntries(List <ListEntry> selectedListEntries) {
		this.selectedListEntries = selectedListEntries;
	}

	public void addSelectedListEntry(ListEntry selectedListEntry) {
		addSelectedListEntry(selectedListEntry, false);
	}

	/**
	 * Appends the entry. With updateListEntries set, it fetches entries with a new empty extData
	 * and marks the first entry whose non-null value equals this entry's value. Only one match is
	 * marked.
	 */
	public void addSelectedListEntry(ListEntry selectedListEntry, boolean updateListEntries) {
		if (selectedListEntries == null) {
			selectedListEntries = new ArrayList <ListEntry>();
		}
		selectedListEntries.add(selectedListEntry);

		if (updateListEntries) {
			HashMap <String,Object>	extData =  new HashMap <String,Object>();
			List <ListEntry> listEntries = getListEntries0(extData);
			if (listEntries != null && selectedListEntries != null && selectedListEntries.size()>0) {
				for (int i=0; i<listEntries.size(); i++) {
					ListEntry listEntry = listEntries.get(i);
					String value = listEntry.getValue();
					if (value != null) {
						String selectListEntryValue = selectedListEntry.getValue();
						if (value.equals(selectListEntryValue)) {
							listEntry.setSelected(true);
							break;
						}
					}
				}
			}
		}
	}


	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(super.toString());
		buffer.append(", multiSelect=");
		buffer.append(multiSelect);
		buffer.append(", multiSelectMaxSelectedEntries=");
		// 0 means unlimited, matching the field's meaning.
		if (multiSelectMaxSelectedEntries == 0) {
			buffer.append("Unlimited");
		} else {
			buffer.append(String.valueOf(multiSelectMaxSelectedEntries));
		}
		buffer.append(", showAsDropDown=");
		if (showAsDropDown == -1) {
			buffer.append("Never");
		} else if (showAsDropDown == 0) {
			buffer.append("Always");
		} else {
			buffer.append("> " + showAsDropDown);
		}
		buffer.append(", refreshOnTimeChange=");
		buffer.append(refreshOnTimeChange);
		if (selectedListEntries != null) {
			buffer.append(", selectedListEntries=");
			buffer.append("[");
			for (int i=0; i < selectedListEntries.size(); i++) {
				if (i>0){
					buffer.append(", ");
				}
				buffer.append(selectedListEntries.get(i));
			}
			buffer.append("]");
		}
		return buffer.toString();
	}

	@Override
	public String toDisplayString() {
		StringBuffer buffer = new StringBuffer();
		if (selectedListEntries == null) {
			return buffer.toString();
		}
		for (int i=0; i < selectedListEntries.size(); i++) {
			if (i>0){
				buffer.append(", ");
			}
			buffer.append(selectedListEntries.get(i).displayValue);
		}
		return buffer.toString();
	}

	/**
	 * Called only from the admin path of updateFromJsonObject, after the shared options are set.
	 */
	public abstract void updateAdminFromJsonObject(JSONObject jsonObject);

	/**
	 * The extData flag checkMaxEntriesToReturn turns on the placeholder logic. The entry objects
	 * from getListEntries0 are modified in place: selection marks are set and long display values
	 * are shortened.
	 */
	public List <ListEntry> getListEntries (HashMap <String,Object>	extData){
		boolean checkMaxEntriesToReturn = false;
		if (extData != null) {
			Boolean checkMaxEntriesToReturnBoolean = (Boolean) extData.get("checkMaxEntriesToReturn");
			checkMaxEntriesToReturn = checkMaxEntriesToReturnBoolean == null? false : checkMaxEntriesToReturnBoolean.booleanValue();
		}

		boolean fetchEntries= true;
		// With forced truncation under the check, getListEntries0 is not called at all.
		if (checkMaxEntriesToReturn && isForceTruncateList()) {
			fetchEntries= false;
		}
		List <ListEntry> listEntries = null;
		if (fetchEntries) {
			listEntries = getListEntries0(extData);
		}

		//checking if a list entry should be set as selected from the saved configuration
		if (listEntries != null && selectedListEntries != null && selectedListEntries.size()>0) {
			// Marks every entry whose value equals any selected value. Entries are never unmarked
			// here, so a flag that is already set stays.
			for (int i=0; i<listEntries.size(); i++) {
				ListEntry listEntry = listEntries.get(i);

				String value = listEntry.getValue();
				if (value != null) {
					for (int j=0; j<selectedListEntries.size(); j++) {
						ListEntry selectedListEntry = selectedListEntries.get(j);
						String selectListEntryValue = selectedListEntry.getValue();
						if (value.equals(selectListEntryValue)) {
							listEntry.setSelected(true);
							break;
						}
					}
				}
			}
		}

		boolean truncatedList = false;
		if (checkMaxEntriesToReturn) {
			// Example: with the check on and 15 entries against the default 10, the result is one
			// entry whose value and display value are both "needToFetch".
			int maxEntriesToReturn = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("apps.dashboard.uiInputs.list.dynamic.maxEntriesToReturn", 10);
			if ((listEntries != null && listEntries.size() > maxEntriesToReturn) || (isForceTruncateList())) {
				listEntries = new ArrayList<ListEntry>();
				ListEntry entry = new ListEntry("needToFetch", "needToFetch");
				listEntries.add(entry);
				truncatedList = true;
			}
		}

		// The placeholder list skips the cap and trimming below.
		if (!truncatedList && listEntries != null && listEntries.size()>0) {
			// A limit of 0 or less turns the cap off. Otherwise the first maxEntries entries are
			// kept in order, giving a new list.
			int maxEntries = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("apps.dashboard.uiInputs.list.maxEntries", 1000);
			if (maxEntries > 0 && listEntries.size()>maxEntries) {
				List<ListEntry> tmp =  new ArrayList<ListEntry>();
				for (int i=0; i<maxEntries; i++) {
					tmp.add(listEntries.get(i));
				}
				listEntries = tmp;
			}

			int maxDisplayValueChars = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("apps.dashboard.uiInputs.list.maxDisplayValueChars", 100);
			if (maxDisplayValueChars > 0) {
				ListEntry entry;
				String displayValue;
				String title;
				for (int i=0; i<listEntries.size(); i++) {
					entry = listEntries.get(i);
					displayValue = entry.getDisplayValue();
					// Example: with the default 100, a 120-character display value becomes its
					// first 100 characters plus "...", and the full 120 characters go into title.
					if (displayValue != null && displayValue.length() > maxDisplayValueChars) {
						title = displayValue;
						displayValue = displayValue.substring(0, maxDisplayValueChars) + "...";
						entry.setDisplayValue(displayValue);
						entry.setTitle(title);
					}
				}
			}
		}

		return listEntries;
	}

	/**
	 * Subclass hook. When it returns true and the check is on, getListEntries returns only the
	 * placeholder.
	 */
	protected boolean isForceTruncateList() {
		return false;
	}

	/**
	 * May return null, which getListEntries passes on as null.
	 */
	protected abstract List <ListEntry> getListEntries0(HashMap <String,Object>	extData);

	@Override
	public boolean isCacheable() {
		return refreshOnTimeChange;
	}

	@Override
	protected boolean isTimeDependant() {
		return refreshOnTimeChange;
	}

	/**
	 * Compares display values ignoring case when both are non-null, otherwise values when both are
	 * non-null, otherwise returns 0. Example: "apple" sorts before "Banana".
	 */
	public static final Comparator <ListEntry> LIST_ENTRIES_COMPARATOR = new Comparator <ListEntry>() {
		@Override
		public int compare(ListEntry l1, ListEntry l2) {
			if (l1.displayValue != null && l2.displayValue != null) {
				return l1.displayValue.compareToIgnoreCase(l2.displayValue);
			} else	if (l1.value != null && l2.value != null) {
				return l1.value.compareToIgnoreCase(l2.value);
			}
			return 0;
		}
	};

	/**
	 * value and title default to "", while displayValue stays null until it is set.
	 */
	public static class ListEntry implements Cloneable {
		public static final String TAG_LIST_ENTRY = "ListEntry";
		public static final String ATT_VALUE = "value";
		public static final String ATT_DISPLAY_VALUE = "displayValue";
		public static final String ATT_SELECTED = "selected";
		public static final String ATT_TITLE = "title";

		private String value = "";
		private String displayValue;
		private String title = "";
		private boolean selected;

		protected ListEntry() {
		}

		protected ListEntry(String value, String displayValue) {
			this(value, displayValue, false);
		}

		protected ListEntry(String value, String displayValue, boolean selected) {
			this.value = value;
			this.displayValue = displayValue;
			this.selected = selected;
		}

		/**
		 * value is read first, so on an entry without a display value the new value becomes the
		 * default. Example: <ListEntry value="x"/> on a fresh entry gives value "x", displayValue
		 * "x" and selected false.
		 */
		public void setConfiguration(Element element){
			value = XMLUtil.getAttribute(element, ATT_VALUE, value);
			displayValue = XMLUtil.getAttribute(element, ATT_DISPLAY_VALUE, displayValue == null ? value : displayValue);
			selected = XMLUtil.getAttribute(element, ATT_SELECTED, selected);
		}

		public Element getConfiguration(Document doc) {
			Element element = doc.createElement(TAG_LIST_ENTRY);
			element.setAttribute(ATT_VALUE, value);
			element.setAttribute(ATT_DISPLAY_VALUE, displayValue);
			element.setAttribute(ATT_SELECTED, String.valueOf(selected));


			return element;
		}

		@SuppressWarnings("unchecked")
		public JSONObject toJsonObject(){
			JSONObject obj = new JSONObject();
			obj.put("value", value);
			obj.put("displayValue", displayValue);
			obj.put("selected", selected);
			obj.put("title", title==null? "" : title);
			return obj;
		}

		/**
		 * Missing keys reset value and displayValue to "" and selected to false. title is not
		 * changed.
		 */
		public void updateFromJsonObject(JSONObject jsonObject) {
			value = jsonObject.containsKey("value")? (String) jsonObject.get("value") : "";
			displayValue = jsonObject.containsKey("displayValue")? (String) jsonObject.get("displayValue") : "";
			selected = jsonObject.containsKey("selected")? (Boolean) jsonObject.get("selected") : false;
		}

		/**
		 * ListEntry implements Cloneable, so super.clone succeeds. All its fields are Strings or a
		 * boolean, so the copy is separate from the original.
		 */
		public Object clone() {
			ListEntry result = null;
			try {
				result = (ListEntry) super.clone();

			} catch (CloneNotSupportedException cnse) {

			}
			return result;
		}

		public String getValue() {
			return value;
		}

		public void setValue(String value) {
			this.value = value;
		}

		public String getDisplayValue() {
			return displayValue;
		}

		public void setDisplayValue(String displayValue) {
			this.displayValue = displayValue;
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public boolean isSelected() {
			return selected;
		}

		public void setSelected(boolean selected) {
			this.selected = selected;
		}

		public String toString() {
			StringBuffer buffer = new StringBuffer();
			buffer.append("value=");
			buffer.append(value);
			buffer.append(", displayValue=");
			buffer.append(displayValue);
			buffer.append(", selected=");
			buffer.append(selected);
			return buffer.toString();
		}

	}

	/**
	 * Gives the copy its own cloned static entries, so editing them leaves this object's entries
	 * unchanged. The copy keeps the other fields as super.clone leaves them.
	 */
	public Object clone() {
		WidgetsViewUIInputDataList result = (WidgetsViewUIInputDataList) super.clone();
		if (result != null) {
			if (staticEntries!=null && staticEntries.size()>0){
				List <ListEntry> resultStaticEntries = new ArrayList <ListEntry>();
				ListEntry staticEntry;
				for (int i=0; i<staticEntries.size(); i++) {
					staticEntry = staticEntries.get(i);
					staticEntry = (ListEntry) staticEntry.clone();
					resultStaticEntries.add(staticEntry);
				}
				result.setStaticEntries(resultStaticEntries);
			}
		}
		return result;
	}
}
