/*
 * Builds a selectable list whose entries come from a named environment variables table, read
 * through ZalmerioEnvironmentManager by a key column and a mapped column. The table name, both
 * column names and a default value come from XML attributes or an admin JSON object, and are
 * written back to XML and JSON only when non-null. getListEntries0 fetches the two columns,
 * converts each row with getListEntriesFromTableData, marks the first entry whose value equals
 * defaultValue as selected, and hands the list to updateWithStaticListMap. getValue matches stored
 * selections by display value against freshly fetched entries, and falls back to the
 * default-selected entry when nothing else yields a value.
 */
package zalmerio.eye.site.widgets.view.common.uiinputs.types.list;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.env.ZalmerioEnvironmentManager;
import zalmerio.eye.apps.config.AppInitRequest;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.XMLUtil;

/**
 * Input UI data. Represents a list of values taken from an environment variables table.
 */
public class WidgetsViewUIInputDataListEnvironmentVariablesBased extends WidgetsViewUIInputDataList {
	
	public static final String TYPE_LIST_ENVIRONMENT_VARIABLES_BASED = "listEnvironmentVariablesBased";
	
	public static final String ATT_TABLE_NAME = "tableName";
	public static final String ATT_MAPPED_COLUMN_NAME = "mappedColumnName";
	public static final String ATT_KEY_COLUMN_NAME = "keyColumnName";
	public static final String ATT_DEFAULT_VALUE = "defaultValue";
	
	protected String tableName;
	protected String mappedColumnName;
	protected String keyColumnName;
	protected String defaultValue;
	/**
	 * Source of the table rows for getListEntries0; getLastModified calls getInstance() directly
	 * and does not use this field.
	 */
	protected ZalmerioEnvironmentManager environmentManager = ZalmerioEnvironmentManager.getInstance();
	
	@Override
	public String getType() {
		return TYPE_LIST_ENVIRONMENT_VARIABLES_BASED;
	}
	
	@Override
	public void setConfiguration(Element element, AppInitRequest initRequest) {
		super.setConfiguration(element, initRequest);
		// Each attribute is read with the field's current value as the third argument, so a value
		// already held can stand when the attribute is absent.
		setTableName(XMLUtil.getAttribute(element, ATT_TABLE_NAME, tableName));
		setMappedColumnName(XMLUtil.getAttribute(element, ATT_MAPPED_COLUMN_NAME, mappedColumnName));
		setKeyColumnName(XMLUtil.getAttribute(element, ATT_KEY_COLUMN_NAME, keyColumnName));
		setDefaultValue(XMLUtil.getAttribute(element, ATT_DEFAULT_VALUE, defaultValue));
	}
	
	@Override
	public Element getConfiguration(Document doc) {
		Element element = super.getConfiguration(doc);
		// Null fields are left off the element, so the XML carries only what was configured.
		if (tableName != null) {
			element.setAttribute(ATT_TABLE_NAME, tableName);
		}
		if (mappedColumnName != null) {
			element.setAttribute(ATT_MAPPED_COLUMN_NAME, mappedColumnName);
		}
		if (keyColumnName != null) {
			element.setAttribute(ATT_KEY_COLUMN_NAME, keyColumnName);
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
			if (tableName != null) {
				obj.put(ATT_TABLE_NAME, tableName);
			}
			if (mappedColumnName != null) {
				obj.put(ATT_MAPPED_COLUMN_NAME, mappedColumnName);
			}
			if (keyColumnName != null) {
				obj.put(ATT_KEY_COLUMN_NAME, keyColumnName);
			}
			if (defaultValue != null) {
				obj.put(ATT_DEFAULT_VALUE, defaultValue);
			}

		}
		return obj;
	}
	
	@Override
	public void updateAdminFromJsonObject(JSONObject jsonObject) {
		// Only non-null JSON values overwrite a field, so a missing or null key leaves the current
		// setting in place and a field can't be cleared this way; a non-String value fails the
		// cast.
		String tableName = jsonObject.containsKey(ATT_TABLE_NAME) ? (String)jsonObject.get(ATT_TABLE_NAME) : null;
		if (tableName != null) {
			setTableName(tableName);
		}
		String mappedColumnName = jsonObject.containsKey(ATT_MAPPED_COLUMN_NAME) ? (String)jsonObject.get(ATT_MAPPED_COLUMN_NAME) : null;
		if (mappedColumnName != null) {
			setMappedColumnName(mappedColumnName);
		}
		String keyColumnName = jsonObject.containsKey(ATT_KEY_COLUMN_NAME) ? (String)jsonObject.get(ATT_KEY_COLUMN_NAME) : null;
		if (keyColumnName != null) {
			setKeyColumnName(keyColumnName);
		}
		String defaultValue = jsonObject.containsKey(ATT_DEFAULT_VALUE) ? (String)jsonObject.get(ATT_DEFAULT_VALUE) : null;
		if (defaultValue != null) {
			setDefaultValue(defaultValue);
		}

	}
	
	@Override
	protected List<ListEntry> getListEntries0(HashMap<String, Object> extData) {
		// A null or whitespace-only table or column name returns null without querying the
		// environment manager.
		if ( (tableName == null || tableName.trim().equals("")) ||
			 (mappedColumnName == null || mappedColumnName.trim().equals("")) ||
			 (keyColumnName == null || keyColumnName.trim().equals("")) ){
			return null;
		}
		List<ListEntry> listEntries = null;
  
		// Key column first, mapped column second: getListEntriesFromTableData takes row[0] as the
		// entry value and row[1] as its display value.
		String[] columnsNames = new String[] { keyColumnName, mappedColumnName };

		String[][] tableData = environmentManager.getEnvironmentVariablesTableData(tableName, columnsNames);
		// A null or empty table leaves listEntries null, and the default-value step below is
		// skipped.
		if (tableData != null && tableData.length > 0) {
			listEntries = getListEntriesFromTableData(tableData);
		}
		// Only the first entry with a matching value is selected; for values A, B, B with default
		// B, only the first B is marked.
		if (listEntries != null && defaultValue != null) {
			for (int i = 0; i < listEntries.size(); i++) {
				ListEntry entry = listEntries.get(i);
				if (entry.getValue() != null && entry.getValue().equals(defaultValue)) {
					entry.setSelected(true);
					break;
				}
			}
		}
		// Called even when listEntries is null.
		updateWithStaticListMap(listEntries);
		return listEntries;
	}

	@Override
	public Object getValue() {
		Object value = null;
		List<ListEntry> listEntries = null;
		 
		// With staticEntries present, stored selections are resolved against current table data;
		// otherwise the superclass value is used.
		if (staticEntries != null) {
			List<ListEntry> selectedListEntries = getSelectedListEntries();
			if (selectedListEntries != null && selectedListEntries.size() > 0) {
				// The table is fetched again on every call so that selections map to the values
				// currently in the table.
				listEntries = getListEntries0(null);
				
				// Current entries by display value, so selections resolve to up-to-date values
				Map<String, ListEntry> currentEntriesMap = new HashMap<String, ListEntry>();
				if (listEntries != null) {
					for (int i = 0; i < listEntries.size(); i++) {
						ListEntry entry = listEntries.get(i);
						// If two rows share a display value, the later row replaces the earlier
						// one in the map.
						currentEntriesMap.put(entry.getDisplayValue(), entry);
					}
				}
				
				// An array is returned only for a multi-select input with two or more selections;
				// every other case uses the first selection alone as a single string.
				if (this.isMultiSelect() && selectedListEntries.size() > 1) {
					String [] selectedValues = new String[selectedListEntries.size()];
					List<String> selectedList = new ArrayList<String>();
					for (int i = 0; i < selectedListEntries.size(); i++) {
						ListEntry entry = currentEntriesMap.get(selectedListEntries.get(i).getDisplayValue());
						// A selection whose display value is no longer in the table keeps its
						// stored entry and stored value.
						if (entry == null) {
							entry = selectedListEntries.get(i);
						}
						String val = entry.getValue();
						if (StringUtil.isNotEmpty(val)) {
							selectedList.add(val);
						}
					}
					// If every resolved value is empty, value stays null and the default fallback
					// below applies.
					if (!selectedList.isEmpty()) {
						value = selectedList.toArray(new String[selectedList.size()]);
					}
				} else {
					ListEntry entry = currentEntriesMap.get(selectedListEntries.get(0).getDisplayValue());
					if (entry == null) {
						entry = selectedListEntries.get(0);
					}
					String val = entry.getValue();
					if (StringUtil.isNotEmpty(val)) {
						value = val;
					}
				}
			} else if (hasDefaultData){
				// Empty string rather than null, so the default fallback below is skipped when
				// there is no selection.
				value = "";
			}
		} else {
			value = super.getValue();
		}
		
		// The fallback reuses the list fetched above when there was one, and returns the value of
		// the first entry marked selected, which getListEntries0 sets from defaultValue.
		if (value == null && defaultValue != null) {
			if (listEntries == null) {
				listEntries = getListEntries0(null);
			}
			if (listEntries != null) {
				for (int i = 0; i < listEntries.size(); i++) {
					ListEntry entry = listEntries.get(i);
					if (entry.isSelected()) {
						value = entry.getValue();
						return value;
					}
				}
			}
			
		
		}
		return value;
	}
	
	/**
	 * Converts raw rows into entries; returns null for null or empty input and an empty list when
	 * no row yields an entry.
	 */
	public static List<ListEntry> getListEntriesFromTableData(String[][] tableData) {
		List<ListEntry> listEntries = null;
		if (tableData != null && tableData.length > 0) {
			listEntries = new ArrayList<ListEntry>();
			for (int i = 0; i < tableData.length; i++) {
				String[] tableRow = tableData[i];
				String value = null;
				String displayValue = null;
				// Columns past the second are ignored; {"k1","Label"} becomes value k1 shown as
				// Label, while {"k2"} becomes k2 shown as k2.
				if (tableRow.length > 1) {
					value = tableRow[0];
					displayValue = tableRow[1];
				} else if (tableRow.length > 0){
					value = tableRow[0];
					displayValue = tableRow[0];
				}
				// Rows with no columns or with a null cell are skipped.
				if (value != null && displayValue != null) {
					ListEntry entry = new ListEntry(value, displayValue);
					listEntries.add(entry);
				}
			}
		}
		return listEntries;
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
		// Keyed by tableName, which may still be null if no table was configured.
		return ZalmerioEnvironmentManager.getInstance().getEnvironmentVariablesTableLastModified(tableName);
	}

	// =======================================================================
    // clone
    // =======================================================================
	@Override
	public Object clone() {
		// Relies on super.clone(); this class adds no copying of its own.
		WidgetsViewUIInputDataListEnvironmentVariablesBased result = (WidgetsViewUIInputDataListEnvironmentVariablesBased) super.clone();
		return result;
	}
	
	// =======================================================================
	// Getters and setters
	// =======================================================================
	public String getTableName() {
		return tableName;
	}
	public void setTableName(String tableName) {
		this.tableName = tableName;
	}
	
	public String getMappedColumnName() {
		return mappedColumnName;
	}

	public void setMappedColumnName(String mappedColumnName) {
		this.mappedColumnName = mappedColumnName;
	}

	public String getKeyColumnName() {
		return keyColumnName;
	}

	public void setKeyColumnName(String keyColumnName) {
		this.keyColumnName = keyColumnName;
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
		buffer.append(", tableName=");
		buffer.append(tableName);
		buffer.append(", mappedColumnName=");
		buffer.append(mappedColumnName);
		buffer.append(", keyColumnName=");
		buffer.append(keyColumnName);
		buffer.append(", defaultValue=");
		buffer.append(defaultValue);
		return buffer.toString();
	}
}
