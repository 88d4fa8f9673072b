/*
 * Gathers the string keys the search code shares: data-model and operation type names, result and
 * column names, keys for extended log data under the "ext" prefix, column formats and context
 * keys, plus a column-reference pattern and prebuilt meta queries. VARIABLES_COLUMNS_PATTERN
 * matches a run free of whitespace, parentheses, commas, double quotes and semicolons that holds
 * "column." followed by at least one more such character; in "sum(x.column.bytes)" it finds
 * "x.column.bytes". Several values repeat across groups, so code that sees only the raw string
 * cannot tell which constant produced it.
 */
package zalmerio.eye.search;

import java.util.regex.Pattern;

import zalmerio.eye.search.data.SearchDataMetaQuery;

/**
 * All members are static; nothing here needs an instance.
 */
public class SearchConstants 
{
	// def encoding name
	public static final String DEF_ENCODING = "UTF-8";
	
	// data models types
	public static final String DATA_MODEL_RECORDS_TYPE = "records"; 
	public static final String DATA_MODEL_TABLE_TYPE = "table"; 
	/**
	 * "overTime" is also the value of OVER_TIME_COMPLEX_OPERATION_TYPE, so the two compare equal.
	 */
	public static final String DATA_MODEL_OVER_TIME_TYPE = "overTime"; 
	public static final String DATA_MODEL_TRANSACTIONS_TYPE = "transactions";
	public static final String DATA_MODEL_DATA_STORE_TYPE = "dataStore";
	public static final String DATA_MODEL_BRIDGE_TYPE = "bridge";
	
	// complex operations data model client types
	public static final String FUNCTION_COMPLEX_OPERATION_TYPE = "function"; 
	public static final String GROUP_BY_COMPLEX_OPERATION_TYPE = "groupBy"; 
	public static final String AS_COMPLEX_OPERATION_TYPE = "as"; 
	public static final String OVER_TIME_COMPLEX_OPERATION_TYPE = "overTime"; 
	public static final String SHOW_COMPLEX_OPERATION_TYPE = "show"; 
	public static final String SHOW_ONLY_COMPLEX_OPERATION_TYPE = "showOnly"; 
	/**
	 * Same value as SEARCH_VIEW_COLUMN_FORMAT_NAME, just as LIST_COMPLEX_OPERATION_TYPE below
	 * shares "list" with LIST_FORMAT.
	 */
	public static final String FORMAT_COMPLEX_OPERATION_TYPE = "format"; 
	public static final String SORT_BY_COMPLEX_OPERATION_TYPE = "sortBy"; 
	public static final String LIMIT_COMPLEX_OPERATION_TYPE = "limit"; 
	public static final String PERCENTILE_COMPLEX_OPERATION_TYPE = "percentile"; 
	public static final String WHERE_COMPLEX_OPERATION_TYPE = "where"; 
	public static final String ZOOM_COMPLEX_OPERATION_TYPE = "zoom"; 
	public static final String TRANSACTION_COMPLEX_OPERATION_TYPE = "transaction"; 
	public static final String TRIX_COMPLEX_OPERATION_TYPE = "trix"; 
	public static final String DISTRIBUTION_COMPLEX_OPERATION_TYPE = "distribution"; 
	public static final String LIST_COMPLEX_OPERATION_TYPE = "list"; 
	public static final String TRANSFORM_COMPLEX_OPERATION_TYPE = "transform"; 
	public static final String TREND_COMPLEX_OPERATION_TYPE = "trend"; 
	public static final String SET_COMPLEX_OPERATION_TYPE = "set"; 
	public static final String ANOMALY_COMPLEX_OPERATION_TYPE = "anomaly"; 
	public static final String RESTRUCTURE_COMPLEX_OPERATION_TYPE = "restructure"; 
	public static final String LINK_TO_COMPLEX_OPERATION_TYPE = "linkTo"; 
	public static final String CLUSTER_COMPLEX_OPERATION_TYPE = "cluster"; 
	
	// algorithm results keys & names
	public static final String SEARCH_SUMMARY_RESULT_NAME = "searchSummary";
	/**
	 * SEARCH_SUMMARY_RESULT_NAME above is also the prefix that getSearchSummaryColumn builds on.
	 */
	public static final String SEARCH_EVENTS_RESULT_NAME = "searchEvents";
	/**
	 * These four hold the same strings as EXT_DATA_HOST, EXT_DATA_APPS, EXT_DATA_LOG and
	 * EXT_DATA_LOG_ID; "Log ID" contains a space, which VARIABLES_COLUMNS_PATTERN does not accept
	 * inside a match.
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
	public static final String SEARCH_VIEW_COLUMN_DISPLAY_NAME = "name"; 
	public static final String SEARCH_VIEW_COLUMN_TYPE_NAME = "type"; 
	public static final String SEARCH_VIEW_COLUMN_FORMAT_NAME = "format"; 
	/**
	 * Neither ':' nor ';' is a regex metacharacter, so both can be passed to String.split without
	 * escaping.
	 */
	public static final String SEARCH_VIEW_COLUMN_KEY_SEPARATOR = ":"; 
	public static final String SEARCH_VIEW_COLUMN_VALUES_SEPARATOR = ";"; 
	
	// extended log data
	public static final String EXT_DATA = "ext";
	/**
	 * Bare names; getExtDataKey turns them into full keys, so "Host" becomes "ext.Host".
	 */
	public static final String EXT_DATA_HOST = "Host";
	public static final String EXT_DATA_APPS = "Apps";
	public static final String EXT_DATA_LOG = "Log";
	public static final String EXT_DATA_FOLDER = "Folder";
	public static final String EXT_DATA_LOG_ID = "Log ID";
	public static final String EXT_DATA_FILTERS = "Filters";
	public static final String EXT_DATA_FILTER = "Filter";
	/**
	 * Lower-case unlike most names in this group, so getExtDataKey gives "ext.geoip".
	 */
	public static final String EXT_GEOIP = "geoip";
	public static final String EXT_DATA_LOG_TYPES = "LogTypes";
	public static final String EXT_SYSTEMS = "Systems";
	public static final String EXT_DATA_START_TIME = "StartTime";
	public static final String EXT_DATA_END_TIME = "EndTime";
	public static final String EXT_DATA_TIME = "Time";
	public static final String EXT_DATA_DIST_TIME = "DistTime";
	public static final String EXT_DATA_TIME_DIFF = "TimeDiff";
	public static final String EXT_DATA_EVENTS_COUNT = "EventsCount";
	public static final String EXT_STATE = "State";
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
	
	// column formats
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

	// locker data
	public static final String EVENTS_LIMIT_CONTEXT = "events-limit-context";
	public static final String EVENTS_VIEW_CONTEXT = "events-view-context";
	
	// drill down data
	public static final String CEP_EVENTS_DURATION_FILTER_CONTEXT = "cep-events-duration-filter-context";
	public static final String CEP_EVENTS_COUNT_FILTER_CONTEXT = "cep-events-count-filter-context";
	public static final String CEP_SELECTED_GROUPS_FILTER_CONTEXT = "cep-selected-groups-filter-context";
	public static final String CEP_SELECTED_TYPES_FILTER_CONTEXT = "cep-selected-types-filter-context";
	
	// variables
	public static final Pattern VARIABLES_COLUMNS_PATTERN = Pattern.compile("([^\\s\\(\\)\\,\\\";]*column\\.[^\\s\\(\\)\\,\\\";]+)");
	
	// search meta data bridge queries 
	public static final SearchDataMetaQuery LOG_EXT_QUERY = new SearchDataMetaQuery(getExtDataKey(SearchConstants.EXT_DATA_LOG));
	
	/**
	 * These queries are built once during class initialization and shared by all users; each wraps
	 * a key such as "ext.Host". Calling getExtDataKey that early works because EXT_DATA and the
	 * names passed in are compile-time constants, already set before any static initializer runs.
	 */
	public static final SearchDataMetaQuery HOST_EXT_QUERY = new SearchDataMetaQuery(getExtDataKey(SearchConstants.EXT_DATA_HOST));
	
	public static final SearchDataMetaQuery APPS_EXT_QUERY = new SearchDataMetaQuery(getExtDataKey(SearchConstants.EXT_DATA_APPS));
	
	public static final SearchDataMetaQuery FOLDER_EXT_QUERY = new SearchDataMetaQuery(getExtDataKey(SearchConstants.EXT_DATA_FOLDER));
	
	public static final SearchDataMetaQuery LOG_ID_EXT_QUERY = new SearchDataMetaQuery(getExtDataKey(SearchConstants.EXT_DATA_LOG_ID));
	
	public static final SearchDataMetaQuery LOG_TYPES_EXT_QUERY = new SearchDataMetaQuery(getExtDataKey(SearchConstants.EXT_DATA_LOG_TYPES));
	
	public static final SearchDataMetaQuery SYSTEMS_EXT_QUERY = new SearchDataMetaQuery(getExtDataKey(SearchConstants.EXT_SYSTEMS));
	
	/**
	 * Joins with a dot: "Log" gives "ext.Log", and a null type gives "ext.null".
	 */
	public static String getExtDataKey(String type)
	{
		return EXT_DATA + "." + type;
	}
	
	public static String getSearchSummaryColumn(String columnName)
	{
		// "Total" gives "searchSummary.column.Total", which VARIABLES_COLUMNS_PATTERN matches as
		// one token.
		return SEARCH_SUMMARY_RESULT_NAME + ".column." + columnName;
	}
}
