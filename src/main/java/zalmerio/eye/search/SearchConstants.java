/*
 * Holds the shared string vocabulary of the search layer: data-model type names, complex-operation
 * keywords, result and column names, the "ext" metadata keys, column-format names and UI context
 * keys. Small static helpers build derived keys by joining a prefix to a name. Several constants
 * are computed from these helpers when the class initializes, including a set of prebuilt meta
 * queries over "ext." keys. Some groups reuse the same literal, so a string alone does not say
 * which group it came from.
 */
package zalmerio.eye.search;

import java.util.regex.Pattern;

import zalmerio.eye.search.data.SearchDataMetaQuery;

/**
 * Only static members, so nothing here needs an instance; every derived constant is fixed once at
 * class initialization.
 */
public class SearchConstants {

	/**
	 * A standard charset name, usable anywhere Java expects an encoding name.
	 */
	public static final String DEF_ENCODING = "UTF-8";
	
	public static final String DATA_MODEL_RECORDS_TYPE = "records";
	public static final String DATA_MODEL_TABLE_TYPE = "table";
	/**
	 * Same literal "overTime" as OVER_TIME_COMPLEX_OPERATION_TYPE, so an equality check against
	 * either constant also accepts the other.
	 */
	public static final String DATA_MODEL_OVER_TIME_TYPE = "overTime";
	public static final String DATA_MODEL_TRANSACTIONS_TYPE = "transactions";
	public static final String DATA_MODEL_DATA_STORE_TYPE = "dataStore";
	public static final String DATA_MODEL_BRIDGE_TYPE = "bridge";
	
	/**
	 * Complex-operation keywords, compared as exact case-sensitive strings such as "groupBy" or
	 * "trixSummary".
	 */
	public static final String FUNCTION_COMPLEX_OPERATION_TYPE = "function";
	public static final String GROUP_BY_COMPLEX_OPERATION_TYPE = "groupBy";
	public static final String AS_COMPLEX_OPERATION_TYPE = "as";
	public static final String OVER_TIME_COMPLEX_OPERATION_TYPE = "overTime";
	public static final String SHOW_COMPLEX_OPERATION_TYPE = "show";
	public static final String SHOW_ONLY_COMPLEX_OPERATION_TYPE = "showOnly";
	/**
	 * "format" is also the value of SEARCH_VIEW_COLUMN_FORMAT_NAME, and "list" below is also
	 * LIST_FORMAT, so these literals overlap across groups.
	 */
	public static final String FORMAT_COMPLEX_OPERATION_TYPE = "format";
	public static final String SORT_BY_COMPLEX_OPERATION_TYPE = "sortBy";
	public static final String LIMIT_COMPLEX_OPERATION_TYPE = "limit";
	public static final String PERCENTILE_COMPLEX_OPERATION_TYPE = "percentile";
	public static final String WHERE_COMPLEX_OPERATION_TYPE = "where";
	public static final String ZOOM_COMPLEX_OPERATION_TYPE = "zoom";
	public static final String TRANSACTION_COMPLEX_OPERATION_TYPE = "transaction";
	public static final String ANALYTICS_COMPLEX_OPERATION_TYPE = "analytics";
	public static final String TRIX_COMPLEX_OPERATION_TYPE = "trix";
	public static final String TRIX_SUMMARY_COMPLEX_OPERATION_TYPE = "trixSummary";
	public static final String DISTRIBUTION_COMPLEX_OPERATION_TYPE = "distribution";
	public static final String LIST_COMPLEX_OPERATION_TYPE = "list";
	public static final String TRANSFORM_COMPLEX_OPERATION_TYPE = "transform";
	public static final String TREND_COMPLEX_OPERATION_TYPE = "trend";
	public static final String SET_COMPLEX_OPERATION_TYPE = "set";
	public static final String ANOMALY_COMPLEX_OPERATION_TYPE = "anomaly";
	public static final String RESTRUCTURE_COMPLEX_OPERATION_TYPE = "restructure";
	public static final String LINK_TO_COMPLEX_OPERATION_TYPE = "linkTo";
	public static final String CLUSTER_COMPLEX_OPERATION_TYPE = "cluster";
	public static final String COMPARE_COMPLEX_OPERATION_TYPE = "compare";
	
	/**
	 * SEARCH_SUMMARY_RESULT_NAME is the root that getSearchSummaryColumn prefixes onto column
	 * names.
	 */
	public static final String SEARCH_SUMMARY_RESULT_NAME = "searchSummary";
	public static final String SEARCH_EVENTS_RESULT_NAME = "searchEvents";

	/**
	 * Same values as EXT_DATA_HOST, EXT_DATA_APPS, EXT_DATA_LOG and EXT_DATA_LOG_ID; "Log ID"
	 * contains a space.
	 */
	public static final String SEARCH_INDEX_HOST_COLUMN_NAME = "Host";
	public static final String SEARCH_INDEX_APPS_COLUMN_NAME = "Apps";
	public static final String SEARCH_INDEX_LOG_COLUMN_NAME = "Log";
	public static final String SEARCH_INDEX_LOG_ID_COLUMN_NAME = "Log ID";
	public static final String SEARCH_INDEX_TOTAL_COLUMN_NAME = "Total";
	
	public static final String SEARCH_OVER_TIME_AUTO_NAME = "auto";
	public static final String SEARCH_OVER_TIME_STARTING_AT_NAME = "starting";

	public static final String SEARCH_ORDER_ASC_NAME = "asc";
	public static final String SEARCH_ORDER_DESC_NAME = "desc";

	/**
	 * The key separator ":" and values separator ";" are different characters, so splitting on one
	 * never breaks a piece on the other.
	 */
	public static final String SEARCH_VIEW_COLUMN_DISPLAY_NAME = "name";
	public static final String SEARCH_VIEW_COLUMN_TYPE_NAME = "type";
	public static final String SEARCH_VIEW_COLUMN_FORMAT_NAME = "format";
	public static final String SEARCH_VIEW_COLUMN_KEY_SEPARATOR = ":";
	public static final String SEARCH_VIEW_COLUMN_VALUES_SEPARATOR = ";";

	/**
	 * getExtDataKey joins this prefix and a name with a dot, e.g. EXT_DATA_HOST becomes
	 * "ext.Host".
	 */
	public static final String EXT_DATA = "ext";
	
	public static final String EXT_DATA_HOST = "Host";
	public static final String EXT_DATA_APPS = "Apps";
	public static final String EXT_DATA_LOG = "Log";
	public static final String EXT_DATA_LOG_PATH = "LogPath";
	public static final String EXT_DATA_FOLDER = "Folder";
	/**
	 * Through getExtDataKey this gives "ext.Log ID", a key that keeps its inner space.
	 */
	public static final String EXT_DATA_LOG_ID = "Log ID";
	public static final String EXT_DATA_FILTERS = "Filters";
	public static final String EXT_DATA_FILTER = "Filter";
	public static final String EXT_GEOIP = "geoip";
	
	public static final String EXT_DATA_LOG_TYPES = "LogTypes";
	
	public static final String EXT_SYSTEMS = "Systems";
	
	/**
	 * Time-related ext key names, all capitalized except none differ in case from each other, so
	 * exact matching distinguishes them.
	 */
	public static final String EXT_DATA_START_TIME = "StartTime";
	public static final String EXT_DATA_END_TIME = "EndTime";
	public static final String EXT_DATA_TIME = "Time";
	public static final String EXT_DATA_DIST_TIME = "DistTime";
	public static final String EXT_DATA_TIME_DIFF = "TimeDiff";
	
	public static final String EXT_DATA_EVENTS_COUNT = "EventsCount";
	
	/**
	 * State key names; "State", "StateKey" and "FullState" are distinct exact strings.
	 */
	public static final String EXT_STATE = "State";
	public static final String EXT_STATE_KEY = "StateKey";
	public static final String EXT_FULL_STATE = "FullState";
	
	public static final String EXT_KEY = "key";
	public static final String EXT_HAS_START_EVENT = "startEvent";
    public static final String EXT_HAS_END_EVENT = "endEvent";
    public static final String EXT_REPRESENTATIVE_KEY = "Representative";
    public static final String EXT_ID = "ID";
    public static final String EXT_AVG_TIME = "avgTime";
    
    public static final String EXT_LATITUDE = "latitude";
    public static final String EXT_LONGITUDE = "longitude";
    
    public static final String EXT_REF_ID = "refId";

	/**
	 * Column-format names, matched as exact lowercase or camelCase strings such as
	 * "userAgentDetect".
	 */
	public static final String SIMPLE_COLUMN_FORMAT = "simple";
	public static final String NUMBER_COLUMN_FORMAT = "number";
	public static final String EXPRESSION_COLUMN_FORMAT = "expression";
	public static final String REGEXP_COLUMN_FORMAT = "regexp";
	public static final String REPLACE_COLUMN_FORMAT = "replace";
	public static final String TIME_COLUMN_FORMAT = "time";
	public static final String DATE_COLUMN_FORMAT = "date";
	public static final String UNIT_COLUMN_FORMAT = "unit";
	public static final String BYTES_COLUMN_FORMAT = "bytes";
	public static final String VOLUME_COLUMN_FORMAT = "volume";
	public static final String PERCENT_FORMAT = "percent";
	public static final String FORMATTER_FORMAT = "formatter";
	public static final String QUERY_FORMAT = "query";
	public static final String QUERY_EVENT_FORMAT = "eventQuery";
	public static final String MAP_FORMAT = "map";
	public static final String USER_AGENT_FORMAT = "userAgentDetect";
	public static final String LIST_FORMAT = "list";
	public static final String APPTAG_FORMAT = "apptag";
	
	public static final String EXT_MERGE_DATA = "mergeData";
	public static final String EXT_EXTRA_DATA = "extraData";
	public static final String EXT_EVENTS = "events";
	public static final String EXT_EVENTS_REF = "eventsRef";
	public static final String EXT_COMPLEX_EXTRA_INFO = "extraInfo";

	/**
	 * Plain context names with no ContextPrefixes prefix.
	 */
	public static final String EVENTS_LIMIT_CONTEXT = "events-limit-context";
    public static final String UI_STATE_VIEW_CONTEXT = "ui-state-view-context";
    public static final String UI_STATE_CHART_CONTEXT = "ui-state-chart-context";
    
    /**
     * The prefix fields are plain static fields read each time a helper runs; the derived
     * constants below are built once, so they keep the prefix values present when SearchConstants
     * initializes.
     */
    public static class ContextPrefixes {
    	public static String CEP_COLLAPSED_VIEW = "cepCollapsed_";
    	public static String CEP_DRILL_DOWN_VIEW = "cepDrillDown_";
    	public static String CEP_DRILL_DOWN_SELECTED_NODE_VIEW = "cepDrillDownSelectedNode_";
    	
    	/**
    	 * Plain concatenation, so a null key gives "cepCollapsed_null" rather than an exception.
    	 */
    	public static String getCepCollapsedViewKey(String key) {
    		return CEP_COLLAPSED_VIEW + key;
    	}
    	
    	public static String getCepDrillDownViewKey(String key) {
    		return CEP_DRILL_DOWN_VIEW + key;
    	}
    	
    	public static String getCepDrillDownSelectedNodeViewKey(String key) {
    		return CEP_DRILL_DOWN_SELECTED_NODE_VIEW + key;
    	}
    	
    	/**
    	 * A null key returns false. "cepDrillDownSelectedNode_x" does not start with
    	 * "cepDrillDown_", because after "cepDrillDown" it has "S" rather than "_", so this test
    	 * and the selected-node test never both match.
    	 */
    	public static boolean isCepDrillDownViewKey(String key) {
    		return key != null && key.startsWith(CEP_DRILL_DOWN_VIEW);
    	}
    	
    	/**
    	 * A null key returns false; the prefix is longer than CEP_DRILL_DOWN_VIEW, so matching
    	 * here implies no match in isCepDrillDownViewKey.
    	 */
    	public static boolean isCepDrillDownViewSelectedNodeKey(String key) {
    		return key != null && key.startsWith(CEP_DRILL_DOWN_SELECTED_NODE_VIEW);
    	}
    }
    
    /**
     * Evaluates to "cepCollapsed_cep-events-duration-filter-context"; the next line likewise gets
     * the collapsed prefix.
     */
    public static final String CEP_EVENTS_DURATION_FILTER_CONTEXT = ContextPrefixes.getCepCollapsedViewKey("cep-events-duration-filter-context");
    public static final String CEP_EVENTS_COUNT_FILTER_CONTEXT = ContextPrefixes.getCepCollapsedViewKey("cep-events-count-filter-context");
    /**
     * These two carry no prefix, so neither drill-down predicate matches them.
     */
    public static final String CEP_SELECTED_GROUPS_FILTER_CONTEXT = "cep-selected-groups-filter-context";
    public static final String CEP_SELECTED_TYPES_FILTER_CONTEXT = "cep-selected-types-filter-context";
    
    /**
     * Matches only isCepDrillDownViewSelectedNodeKey, while the next line matches only
     * isCepDrillDownViewKey.
     */
    public static final String CEP_SELECTED_NODE_FILTER_CONTEXT = ContextPrefixes.getCepDrillDownSelectedNodeViewKey("cep-selected-node-filter-context");
    public static final String CEP_SELECTED_CEP_FILTER_CONTEXT = ContextPrefixes.getCepDrillDownViewKey("cep-selected-cep-filter-context");
    
    // Matches a variable token containing "column." (e.g. searchSummary.column.x), stopping at whitespace, parentheses, commas, quotes and semicolons
    public static final Pattern VARIABLES_COLUMNS_PATTERN = Pattern.compile("([^\\s\\(\\)\\,\\\";]*column\\.[^\\s\\(\\)\\,\\\";]+)");

	/**
	 * Prebuilt shared queries over the ext keys, e.g. "ext.Log", "ext.Host" and "ext.Log ID"; each
	 * is built once at class initialization.
	 */
	public static final SearchDataMetaQuery LOG_EXT_QUERY = new SearchDataMetaQuery(getExtDataKey(EXT_DATA_LOG));
	public static final SearchDataMetaQuery HOST_EXT_QUERY = new SearchDataMetaQuery(getExtDataKey(EXT_DATA_HOST));
	public static final SearchDataMetaQuery APPS_EXT_QUERY = new SearchDataMetaQuery(getExtDataKey(EXT_DATA_APPS));
	public static final SearchDataMetaQuery FOLDER_EXT_QUERY = new SearchDataMetaQuery(getExtDataKey(EXT_DATA_FOLDER));
	public static final SearchDataMetaQuery LOG_ID_EXT_QUERY = new SearchDataMetaQuery(getExtDataKey(EXT_DATA_LOG_ID));
	public static final SearchDataMetaQuery LOG_PATH_EXT_QUERY = new SearchDataMetaQuery(getExtDataKey(EXT_DATA_LOG_PATH));
	public static final SearchDataMetaQuery LOG_TYPES_EXT_QUERY = new SearchDataMetaQuery(getExtDataKey(EXT_DATA_LOG_TYPES));
	public static final SearchDataMetaQuery SYSTEMS_EXT_QUERY = new SearchDataMetaQuery(getExtDataKey(EXT_SYSTEMS));
	
	/**
	 * No checks on type: a null gives "ext.null", and an empty string gives "ext.".
	 */
	public static String getExtDataKey(String type) {
		return EXT_DATA + "." + type;
	}
	
	/**
	 * getSearchSummaryColumn("Total") returns "searchSummary.column.Total", which
	 * VARIABLES_COLUMNS_PATTERN matches whole. For "Log ID" the match stops at the space,
	 * capturing only "searchSummary.column.Log".
	 */
	public static String getSearchSummaryColumn(String columnName) {
		return SEARCH_SUMMARY_RESULT_NAME + ".column." + columnName;
	}
}
