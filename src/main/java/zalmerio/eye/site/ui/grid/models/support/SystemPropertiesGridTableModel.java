/*
 * Builds a three-column grid of configuration property keys, each with its value and its fallback
 * value. init sets up the columns and text filters, loads the key list once from the property
 * manager, then fills one row per key. Restricted keys are dropped unless includeRestrictedKeys
 * was set to true before init. Cell values come from three Properties sets fetched in initData.
 */
package zalmerio.eye.site.ui.grid.models.support;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;

import zalmerio.config.Configuration;
import zalmerio.config.PropertyManager;
import zalmerio.eye.site.ui.grid.GridColumn;
import zalmerio.eye.site.ui.grid.GridRow;
import zalmerio.eye.site.ui.grid.GridTableHelper;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;

public class SystemPropertiesGridTableModel extends GridTableModel{
	protected SimpleDateFormat dateFormat = new SimpleDateFormat(Configuration.getInstance().getPropertiesManager().getProperty("htmlInputDateFormat", "MM/dd/yyyy HH:mm:ss"));
	protected DecimalFormat decFormat = new DecimalFormat("#.##");
	/**
	 * This placeholder is shown in place of an empty string, so an empty value can be told apart
	 * from an unset one, which shows blank.
	 */
	protected String EMPTY_STRING = Configuration.getInstance().getPropertiesManager().getProperty("support.advanced.properties.emptyString", "<EMPTY_STRING>");
	
	
	protected String keys[];
	
	/**
	 * With the default of false, any key in the manager's restricted set is removed before rows
	 * are built.
	 */
	protected boolean includeRestrictedKeys = false;
	
	public void init() {
		initColumns();
		initFilters();
		initProperties();
		initData();
	}
	protected void initColumns() {
		ArrayList<GridColumn> columnList = new ArrayList<GridColumn>();
		columnList.add(GridTableHelper.createGridColumn(1, "Name", -1));
		columnList.add(GridTableHelper.createGridColumn(1, "Custom", -1));
		columnList.add(GridTableHelper.createGridColumn(1, "Default", -1));
		setColumns(columnList.toArray(new GridColumn[columnList.size()]));
	}
	protected void initFilters() {
		if (columns != null) {
			columns[0].setClientColumnFilter("text");
			columns[1].setClientColumnFilter("text");
			columns[2].setClientColumnFilter("text");
		}
	}
	protected void initProperties() {
		// Keys are loaded only when unset, so keys supplied earlier are kept.
		if (keys == null) {
			try {
				PropertyManager propsMgr = Configuration.getInstance().getPropertiesManager();
				if (propsMgr != null) {
					List<String> keysList = propsMgr.getAllPropertiesKeys();
					if (keysList != null) {
						if (!this.includeRestrictedKeys) {
							HashSet<String> restrictedKeys = propsMgr.getRestrictedKeys();
							// Walking backward lets remove(i) shift only entries already checked,
							// so no key is skipped.
							for (int i=keysList.size()-1; i>=0; i--) {
								if (restrictedKeys.contains(keysList.get(i))) {
									keysList.remove(i);
								}
							}
						}
						keys = keysList.toArray(new String[keysList.size()]);							
					}
				}
				
			}
			catch (Throwable t) {
				// Any failure is logged and not rethrown, which leaves keys as it was.
				log.error("Failed to init properties", t);
			}
		}
	}
	
	protected void initData() {
		// There is one row per key and three cells per row, matching the columns above.
		GridValue[][] valuesData = new GridValue[keys.length][columns.length];
		GridRow[] rows = new GridRow[valuesData.length];
		initData(keys, valuesData, rows, "rowmodel_");
		setData(valuesData);
		setRows(rows);

	}
	protected void initData(String[] keys, GridValue[][] valuesData, GridRow[] rows, String rowPrefix) {
		PropertyManager propsMgr = Configuration.getInstance().getPropertiesManager();
		Properties defaultProp = propsMgr.getUserProperties();
		Properties customProp = propsMgr.getCustomProperties();
		Properties defaultsProp = propsMgr.getDefaultsProperties();
		
		for (int i=0; i<keys.length; i++) {
			String key = keys[i];
			// The Custom column takes the user properties value; for example, "" becomes
			// EMPTY_STRING, while a missing key becomes "".
			String val = defaultProp.getProperty(key);
			if (val != null && val.length() == 0) val = EMPTY_STRING;
			// The Default column takes the custom properties first and falls back to the defaults
			// properties only when the key is missing there.
			String defaultVal = customProp.getProperty(key);
			if (defaultVal == null) defaultVal = defaultsProp.getProperty(key);
			
			rows[i] = new GridRow(key);
			Properties prop = new Properties();
			prop.setProperty("id", key);
			// The row's user data repeats both displayed values, with blank in place of null,
			// under the keys customValue and defaultValue.
			prop.setProperty("customValue", val == null ? "" : val);
			prop.setProperty("defaultValue", defaultVal == null ? "" : defaultVal);
			
			rows[i].setUserData(prop);
			valuesData[i][0] = new GridValue(key);
			valuesData[i][1] = new GridValue(val == null ? "" : val);
			valuesData[i][2] = new GridValue(defaultVal == null ? "" : defaultVal);
		}
	}
	public boolean isIncludeRestrictedKeys() {
		return includeRestrictedKeys;
	}
	public void setIncludeRestrictedKeys(boolean includeRestrictedKeys) {
		this.includeRestrictedKeys = includeRestrictedKeys;
	}

}
