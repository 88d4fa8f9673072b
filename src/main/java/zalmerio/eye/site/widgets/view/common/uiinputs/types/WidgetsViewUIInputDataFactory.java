/*
 * Maps each input data type key to the fully qualified name of a WidgetsViewUIInputData subclass
 * and creates a fresh instance of that class by reflection on request. The map is filled once in
 * the static initializer and only read afterwards. The type constants double as the keys callers
 * pass in. Any key that is unknown, or whose class cannot be loaded, instantiated or cast, yields
 * null instead of an exception, so callers must check the result.
 */
package zalmerio.eye.site.widgets.view.common.uiinputs.types;

import java.util.HashMap;

import zalmerio.eye.site.widgets.view.common.uiinputs.WidgetsViewUIInputData;

public class WidgetsViewUIInputDataFactory {

	public static final String DATA_TYPE_TEXT = "text";
	public static final String DATA_TYPE_LIST_STATIC = "listStatic";
	public static final String DATA_TYPE_LIST_QUERY_BASED = "listQueryBased";
	public static final String DATA_TYPE_LIST_SOURCES_BASED = "listSourcesBased";
	public static final String DATA_TYPE_LIST_ENVIRONMENT_VARIABLES_BASED = "listEnvironmentVariablesBased";
	public static final String DATA_TYPE_LIST_PREDEFINED = "listPredefined";
	public static final String DATA_TYPE_LIST_GRAPH_BASED = "listGraphBased";
	public static final String DATA_TYPE_CHECKBOX = "checkbox";
	public static final String DATA_TYPE_DATE_DEFAULT = "dateDefault";
	public static final String DATA_TYPE_RANGE = "range";

	/**
	 * Each key is a DATA_TYPE_* constant and each value a class name, giving ten entries, one per
	 * constant.
	 */
	private static HashMap<String, String> classMap = new HashMap<String, String>();
	
	// Class names are kept as strings and resolved lazily in getWidgetsViewUIInputDataByType
	static {
	
		classMap.put(
			DATA_TYPE_TEXT,
			"zalmerio.eye.site.widgets.view.common.uiinputs.types.text.WidgetsViewUIInputDataText");
		
		classMap.put(
			DATA_TYPE_LIST_STATIC,
			"zalmerio.eye.site.widgets.view.common.uiinputs.types.list.WidgetsViewUIInputDataListStatic");
		
		classMap.put(
			DATA_TYPE_LIST_QUERY_BASED,
			"zalmerio.eye.site.widgets.view.common.uiinputs.types.list.WidgetsViewUIInputDataListQueryBased");
		
		classMap.put(
			DATA_TYPE_LIST_SOURCES_BASED,
			"zalmerio.eye.site.widgets.view.common.uiinputs.types.list.WidgetsViewUIInputDataListSourcesBased");
		
		classMap.put(
			DATA_TYPE_LIST_ENVIRONMENT_VARIABLES_BASED,
			"zalmerio.eye.site.widgets.view.common.uiinputs.types.list.WidgetsViewUIInputDataListEnvironmentVariablesBased");
		
		classMap.put(
			DATA_TYPE_LIST_PREDEFINED,
			"zalmerio.eye.site.widgets.view.common.uiinputs.types.list.WidgetsViewUIInputDataListPredefined");
		
		classMap.put(
			DATA_TYPE_LIST_GRAPH_BASED,
			"zalmerio.eye.site.widgets.view.common.uiinputs.types.list.WidgetsViewUIInputDataListGraphBased");
		
		classMap.put(
			DATA_TYPE_CHECKBOX,
			"zalmerio.eye.site.widgets.view.common.uiinputs.types.checkbox.WidgetsViewUIInputDataCheckbox");
		
		classMap.put(
			DATA_TYPE_DATE_DEFAULT,
			"zalmerio.eye.site.widgets.view.common.uiinputs.types.date.WidgetsViewUIInputDataDateDefault");
		
		classMap.put(
			DATA_TYPE_RANGE,
			"zalmerio.eye.site.widgets.view.common.uiinputs.types.range.WidgetsViewUIInputDataRange");
	}
	
	/**
	 * Each call builds a new object; for example, "range" gives a new WidgetsViewUIInputDataRange.
	 */
	public static WidgetsViewUIInputData getWidgetsViewUIInputDataByType(String type) {
		
		String className = classMap.get(type);
		
		// Covers unknown keys and a null type, since no null key is stored.
		if(className == null) {
			return null;
		}
		
		try {
			
			// The class needs a public no-argument constructor. A class that cannot be loaded, or
			// is not a WidgetsViewUIInputData, ends in the catch below.
			return (WidgetsViewUIInputData) Class.forName(className).newInstance();			
			
		}catch (Exception e) {
			return null;
		}
		
	}

}
