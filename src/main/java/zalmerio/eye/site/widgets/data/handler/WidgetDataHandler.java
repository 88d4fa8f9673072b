/*
 * Maps a widget or handler type to a concrete handler class, produces a UI data result for a
 * request, and turns that result into a WidgetDataResponse. getWidgetData drives the flow: the
 * subclass builds a handler request, getWidgetUIData reads the widgets data cache or generates
 * data, createWidgetDataResponse builds the output, and cleanRequest runs last. Generation happens
 * once per request key: a shared registry of per-key lock wrappers lets the first handler run
 * while others register as its listeners and wait. In a cluster with caching, a lock file makes
 * other processes wait for the cached file. Subclasses supply the request, the raw result and the
 * response type.
 */
package zalmerio.eye.site.widgets.data.handler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

import zalmerio.config.Configuration;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.index.SearchEngineCacheManager;
import zalmerio.eye.reports.agg.result.AggReportHelper;
import zalmerio.eye.reports.agg.result.view.AggCaseTableModel;
import zalmerio.eye.reports.health.ui.HealthViewResult;
import zalmerio.eye.reports.health.ui.model.result.UIAnalyticsOverTimeChartDataResult;
import zalmerio.eye.reports.ui.model.result.UIReportOverTimeChartDataResult;
import zalmerio.eye.reports.ui.model.result.UIReportPieChartDataResult;
import zalmerio.eye.reports.ui.model.result.UIReportTableDataResult;
import zalmerio.eye.search.SearchQueryParseRequest;
import zalmerio.eye.search.SearchQueryParseResponse;
import zalmerio.eye.search.SearchUtil;
import zalmerio.eye.search.common.SearchDataRepository;
import zalmerio.eye.search.common.SearchDataRequest;
import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.query.ComputationComplexQuery;
import zalmerio.eye.search.query.operation.SearchComputationOperation;
import zalmerio.eye.search.query.parser.SearchComplexQueryParser;
import zalmerio.eye.search.ui.SearchViewHelper;
import zalmerio.eye.search.ui.model.UISearchDataModelEventWrapper;
import zalmerio.eye.search.ui.model.result.UISearchDataResult;
import zalmerio.eye.search.ui.model.result.UISearchOverTimeDataResult;
import zalmerio.eye.search.ui.model.result.UISearchRecordsDataResult;
import zalmerio.eye.search.ui.model.result.UISearchTableDataResult;
import zalmerio.eye.search.ui.model.result.UISearchTransactionsDataResult;
import zalmerio.eye.search.ui.transaction.WidgetTransactionsDataResult;
import zalmerio.eye.security.ZalmerioLicenseManager;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.ui.charts.models.SankeyChartModel;
import zalmerio.eye.site.ui.charts.models.VennChartModel;
import zalmerio.eye.site.ui.charts.models.analytics.AnalyticsOverTimeXYChartModel;
import zalmerio.eye.site.ui.charts.models.report.ReportOverTimeXYChartModel;
import zalmerio.eye.site.ui.charts.models.report.ReportPieChartModel;
import zalmerio.eye.site.ui.charts.models.search.SearchOverTimeXYChartModel;
import zalmerio.eye.site.ui.charts.models.search.SearchTableCategoriesXYChartModel;
import zalmerio.eye.site.ui.charts.models.search.SearchTablePieChartModel;
import zalmerio.eye.site.ui.charts.view.ChartsUIHelper;
import zalmerio.eye.site.ui.charts.view.data.sankey.QueryColorWrappers;
import zalmerio.eye.site.ui.charts.view.data.sankey.SankeyColorScheme;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.widgets.ZalmeRioWidgetsManager;
import zalmerio.eye.site.widgets.data.WidgetDataFilter;
import zalmerio.eye.site.widgets.data.WidgetDataRequest;
import zalmerio.eye.site.widgets.data.WidgetsDataCache;
import zalmerio.eye.site.widgets.data.WidgetsDataHelper;
import zalmerio.eye.site.widgets.data.handler.html.UIHTMLDataResult;
import zalmerio.eye.site.widgets.data.handler.html.WidgetHTMLDataResult;
import zalmerio.eye.site.widgets.data.ui.UIDataResult;
import zalmerio.eye.site.widgets.data.ui.WidgetDataResponse;
import zalmerio.eye.site.widgets.data.ui.WidgetRecordsDataResult;
import zalmerio.eye.site.widgets.gadgets.GadgetsHelper;
import zalmerio.eye.site.widgets.view.WidgetsViewHelper;
import zalmerio.eye.site.widgets.view.common.uiinputs.WidgetsViewUIInputs;
import zalmerio.eye.site.widgets.view.common.uiinputs.util.WidgetsViewUIInputsUtil;
import zalmerio.eye.site.widgets.view.portal.gadgets.DataSummaryGridTableModel;
import zalmerio.eye.site.widgets.view.portal.gadgets.SearchEngineEventsGridTableModel;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.ZalmerioFileLock;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * Instance fields such as id, directory and status are set by createSynchedWidgetUIData, so an
 * instance holds the state of its latest generation. It implements the listener interface so that
 * it can wait on another handler that is generating the same request key and receive that
 * handler's result instead of generating again.
 */
public abstract class WidgetDataHandler implements WidgetDataHandlerListener {

	/**
	 * In this class only VIEW_TYPE_TABLE is compared against: getWidgetDataResponseTypeByViewType
	 * checks it, and it is the only key registered in ALLOWED_WIDGET_HANDLER_SETTINGS.
	 */
	public static final String VIEW_TYPE_EVENTS = "events";
	public static final String VIEW_TYPE_TABLE = "table";
	public static final String VIEW_TYPE_CHART = "chart";
	public static final String VIEW_TYPE_TRANSACTIONS = "transactions";

	// gadget response types
	public static final int RESPONSE_TYPE_EVENTS_LIST = 0;
	/**
	 * These numbers are what getWidgetDataResponseType returns and what
	 * createWidgetDataResponseByType switches on, so each value must stay unique across the list.
	 */
	public static final int RESPONSE_TYPE_EVENTS_TABLE = 1;
	public static final int RESPONSE_TYPE_DATA_TABLE = 2;
	public static final int RESPONSE_TYPE_OVER_TIME_BAR_CHART = 3;
	public static final int RESPONSE_TYPE_OVER_TIME_LINE_CHART = 4;
	public static final int RESPONSE_TYPE_DATA_BAR_CHART = 5;
	public static final int RESPONSE_TYPE_DATA_PIE_CHART = 6;
	public static final int RESPONSE_TYPE_HTML_PAGE = 7;
	public static final int RESPONSE_TYPE_TRANSACTIONS = 8;
	public static final int RESPONSE_TYPE_DATA_GEOIP_CHART = 9;
	/**
	 * The GEOIP, ERROR, GRAPH, GENERAL, CUSTOM, EVENTS_SEARCH_QUERY and EXTERNAL_JSON values have
	 * no case in createWidgetDataResponseByType. For those types a response exists only if
	 * createCustomWidgetDataResponseByType builds one; otherwise it stays null.
	 */
	public static final int RESPONSE_TYPE_ERROR = 10;
	public static final int RESPONSE_TYPE_OVER_TIME_HEATMAP_CHART = 11;
	public static final int RESPONSE_TYPE_DATA_HEATMAP_CHART = 12;
	public static final int RESPONSE_TYPE_DATA_GRAPH_CHART = 13;
	public static final int RESPONSE_TYPE_DATA_GENERAL_CHART = 14;
	public static final int RESPONSE_TYPE_DATA_CUSTOM_CHART = 15;
	public static final int RESPONSE_TYPE_DATA_SANKEY_CHART = 16;
	public static final int RESPONSE_TYPE_DATA_VENN_CHART = 17;
	public static final int RESPONSE_TYPE_EVENTS_SEARCH_QUERY = 18;
	public static final int RESPONSE_TYPE_EXTERNAL_JSON = 19;

	/**
	 * Maps a gadget type or handler type name to the fully qualified class name that
	 * Configurator.createInstance instantiates. It is filled once in the static block and only
	 * read afterwards. Several keys share one class, so a handler class cannot be mapped back to a
	 * single type name.
	 */
	public static final HashMap WIDGET_HANDLER_TYPE_TO_CLASS = new HashMap();
	/**
	 * Maps a gadget type to a comma-separated list of handler types that a user data filter may
	 * switch to. getWidgetDataHandler splits the value on commas and compares each entry exactly
	 * against the filter's handler type.
	 */
	public static final HashMap ALLOWED_WIDGET_HANDLER_SETTINGS = new HashMap();

	/**
	 * Upper bound in milliseconds for all three polling waits: waitForResponse,
	 * waitForUIDataResult and waitForUIDataResultFromCluster. It is read once at class load from
	 * widgetDataHandler.dataRequestTimeout, and the default of 300000 is five minutes.
	 */
	public static final long DATA_REQUEST_TIMEOUT = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("widgetDataHandler.dataRequestTimeout", 300000);;
	/**
	 * Limits the acquire loop in createSynchedWidgetUIData. The check uses a post-increment, so
	 * the loop makes up to MAX_COUNTER + 1 passes; with the default of 5, that is six passes
	 * before it gives up claiming the key.
	 */
	public static final int MAX_COUNTER = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("widgetDataHandler.maxDataGenerationAttempts", 5);

	/**
	 * Comma-separated column list. getColumnNames splits and trims it, and updateColumnNames
	 * copies it onto the handler request only when it is non-empty.
	 */
	public static final String PARAM_XPLG_COLUMN_NAMES = "xplg_columnNames";
	public static final String PARAM_BASE_DIRECTORY = "baseDirectory";
	/**
	 * Read twice. updateMaxNumOfRecords parses it while the request is built and always stores a
	 * value. createWidgetDataResponseByType reparses it while the response is built, to derive the
	 * UI event limit.
	 */
	public static final String PARAM_XPLG_MAX_NUM_OF_RECORDS = "xplg_maxNumOfRecords";
	/**
	 * Compared ignoring case against 'true'. When it matches, the over-time bar chart uses the UI
	 * event limit from createWidgetDataResponseByType as its group-by count.
	 */
	public static final String PARAM_XPLG_NO_LIMIT = "xplg_noLimit";
	/**
	 * Used by updateMaxNumOfRecords when xplg_maxNumOfRecords is absent or empty, and also when it
	 * fails to parse.
	 */
	public static final int DEFAULT_MAX_NUM_OF_RECORDS = 100;

	public static final String CACHE_EXECUTION_FREQUENCY_KEY = "CacheExecutionFrequencyKey";

	public static final String BASE_DIRECTORY_PLACEHOLDER = "[BASE_DIRECTORY]";

	/**
	 * Keys under which createWidgetDataResponseByType stores the computed event limit and
	 * truncation flag in the request's ext data. They are stored before
	 * createCustomWidgetDataResponseByType is called, so a subclass's custom response can apply
	 * the same limit as the built-in cases.
	 */
	public static final String CUSTOM_NEED_TO_TRUNCATE_RESULT = "custom_needToTruncateResult";
	public static final String CUSTOM_NUM_OF_EVENTS = "custom_numOfEvents";

	/**
	 * Request key to LockWrapper. getLockWrapper creates each entry on first use and guards every
	 * access by synchronizing on this map, so all handlers asking for the same key share one
	 * wrapper object.
	 */
	protected static final HashMap requestsLocks = new HashMap();
	protected static final HashMap runningHandlers = new HashMap();

	protected static Logger log = Logger.getLogger(WidgetDataHandler.class);

	/**
	 * Global id source shared by every handler and guarded by counterLock. getNextCounter
	 * increments it and wraps it before overflow.
	 */
	protected static int counter = 0;
	protected static Object counterLock = new Object();

	/**
	 * Query texts already logged as unparsable, so each bad query is written to the error log only
	 * once per class loader. Access is guarded by synchronizing on the set itself.
	 */
	private static HashSet<String> queriesWithErrors = new HashSet<String>();

	/**
	 * Carries progress text for the current generation, such as waiting for another process or a
	 * lock-file failure. The finally block of createSynchedWidgetUIData marks it finished.
	 */
	protected JobStatus status = new JobStatus();
	/**
	 * Data directory of the latest generation, resolved from the directory name that the selected
	 * cache gives for the request. The cluster lock file path is built by appending a suffix to
	 * it.
	 */
	protected String directory;
	/**
	 * getWidgetData checks it before building a response. createSynchedWidgetUIData checks it on
	 * each pass of the acquire loop and once after the loop. Once a generation has reached
	 * createWidgetUIData, setting it has no further effect.
	 */
	protected boolean cancel = false;
	/**
	 * When true, addListener returns false, so a handler that finds this one running does not
	 * register or wait on it and instead tries the key again.
	 */
	protected boolean dataReady = false;
	/**
	 * Set at the start of waitForResponse and cleared by responseReady. The polling loop ends as
	 * soon as it reads false.
	 */
	protected boolean waitForResponse = false;

	/**
	 * Handlers waiting for this handler's result. addListener appends to it and informListeners
	 * reads it, both while holding the instance lock.
	 */
	protected List listeners = new LinkedList();

	/**
	 * Response handed over through responseReady. waitForResponse returns it once the wait flag
	 * has been cleared.
	 */
	protected WidgetDataResponse externalResponse;
	/**
	 * Result handed over through uiDataResultReady by the handler that generated the same key.
	 * waitForUIDataResult returns it once the wait flag has been cleared.
	 */
	protected UIDataResult externalUIDataResult;
	protected boolean waitForUIDataResult = false;

	/**
	 * Assigned from getNextCounter at the start of every createSynchedWidgetUIData call, including
	 * calls that end up waiting for another handler's result.
	 */
	protected int id;
	protected int allowedResultType = 0;
	/**
	 * Instance monitor guarding listeners and the dataReady check. It is separate from the per-key
	 * LockWrapper that createSynchedWidgetUIData synchronizes on.
	 */
	protected Object lock = new Object();

	
	/**
	 * One-entry JSON object of column to direction, for example {"overTime":"desc"} or
	 * {"count":"asc"}. The static factory sets it only on handlers it chooses from the composed
	 * query-shape name; otherwise it stays null.
	 */
	protected JSONObject orderBy = null;

	
	static {
		// Keys are gadget types or handler types. getWidgetDataHandler(WidgetDataRequest) also
		// builds keys from a dataSummary or searchResult prefix plus OverTime, Chart, Table or
		// Events. A composed name needs an entry here, or that path returns null.
		WIDGET_HANDLER_TYPE_TO_CLASS.put("searchResultOverTime", "zalmerio.eye.site.widgets.data.handler.search.SearchResultOverTimeWidgetDataHandler");
		WIDGET_HANDLER_TYPE_TO_CLASS.put("searchResultEvents", "zalmerio.eye.site.widgets.data.handler.search.SearchResultEventsWidgetDataHandler");
		WIDGET_HANDLER_TYPE_TO_CLASS.put("searchResultChart", "zalmerio.eye.site.widgets.data.handler.search.SearchResultChartWidgetDataHandler");
		WIDGET_HANDLER_TYPE_TO_CLASS.put("searchResultTable", "zalmerio.eye.site.widgets.data.handler.search.SearchResultTableWidgetDataHandler");
		WIDGET_HANDLER_TYPE_TO_CLASS.put("searchExecution", "zalmerio.eye.site.widgets.data.handler.html.HTMLWidgetDataHandler");

		WIDGET_HANDLER_TYPE_TO_CLASS.put("dataSummaryOverTime", "zalmerio.eye.site.widgets.data.handler.search.DataSummaryOverTimeWidgetDataHandler");
		WIDGET_HANDLER_TYPE_TO_CLASS.put("dataSummaryChart", "zalmerio.eye.site.widgets.data.handler.search.DataSummaryChartWidgetDataHandler");
		WIDGET_HANDLER_TYPE_TO_CLASS.put("dataSummaryTable", "zalmerio.eye.site.widgets.data.handler.search.DataSummaryTableWidgetDataHandler");
		WIDGET_HANDLER_TYPE_TO_CLASS.put("dataSummaryTransactionsTable", "zalmerio.eye.site.widgets.data.handler.search.DataSummaryTransactionsTableWidgetDataHandler");

		WIDGET_HANDLER_TYPE_TO_CLASS.put("geoIPChart", "zalmerio.eye.site.widgets.data.handler.search.GeoIPChartWidgetDataHandler");
		WIDGET_HANDLER_TYPE_TO_CLASS.put("graphChart", "zalmerio.eye.site.widgets.data.handler.audity.AudityWidgetDataHandler");

		WIDGET_HANDLER_TYPE_TO_CLASS.put("logFilterOverTime", "zalmerio.eye.site.widgets.data.handler.log.LogAndFilterOverTimeWidgetDataHandler");
		WIDGET_HANDLER_TYPE_TO_CLASS.put("logFilterEvents", "zalmerio.eye.site.widgets.data.handler.log.LogAndFilterEventsWidgetDataHandler");
		WIDGET_HANDLER_TYPE_TO_CLASS.put("logFilterChart", "zalmerio.eye.site.widgets.data.handler.log.LogAndFilterChartWidgetDataHandler");
		WIDGET_HANDLER_TYPE_TO_CLASS.put("logFilterTable", "zalmerio.eye.site.widgets.data.handler.log.LogAndFilterTableWidgetDataHandler");

		WIDGET_HANDLER_TYPE_TO_CLASS.put("analyticsRecentLogProblems", "zalmerio.eye.site.widgets.data.handler.analytics.AnalyticsRecentLogProblemsWidgetDataHandler");
		WIDGET_HANDLER_TYPE_TO_CLASS.put("analyticsRecentAlerts", "zalmerio.eye.site.widgets.data.handler.analytics.AnalyticsRecentAlertsWidgetDataHandler");
		WIDGET_HANDLER_TYPE_TO_CLASS.put("analyticsRecentLogAlerts", "zalmerio.eye.site.widgets.data.handler.analytics.AnalyticsRecentAlertsWidgetDataHandler");
		WIDGET_HANDLER_TYPE_TO_CLASS.put("analyticsRecentServerProblems", "zalmerio.eye.site.widgets.data.handler.analytics.AnalyticsRecentServerProblemsWidgetDataHandler");
		WIDGET_HANDLER_TYPE_TO_CLASS.put("analyticsProblemsOverTime", "zalmerio.eye.site.widgets.data.handler.analytics.AnalyticsProblemsOverTimeWidgetDataHandler");

		WIDGET_HANDLER_TYPE_TO_CLASS.put("reportResult", "zalmerio.eye.site.widgets.data.handler.report.ReportWidgetDataHandler");
		WIDGET_HANDLER_TYPE_TO_CLASS.put("htmlResult", "zalmerio.eye.site.widgets.data.handler.html.HTMLWidgetDataHandler");

		WIDGET_HANDLER_TYPE_TO_CLASS.put("dummy", "zalmerio.eye.site.widgets.data.handler.dummy.DummyWidgetDataHandler");

		WIDGET_HANDLER_TYPE_TO_CLASS.put("dummySearch", "zalmerio.eye.site.widgets.data.handler.search.DataSummarySearchDummyWidgetDataHandler");
		WIDGET_HANDLER_TYPE_TO_CLASS.put("searchHighlights", "zalmerio.eye.site.widgets.data.handler.search.DataSummaryHighlightsWidgetDataHandler");
		WIDGET_HANDLER_TYPE_TO_CLASS.put("searchTrends", "zalmerio.eye.site.widgets.data.handler.search.DataSummaryTrendWidgetDataHandler");
		WIDGET_HANDLER_TYPE_TO_CLASS.put("container", "zalmerio.eye.site.widgets.data.handler.container.ContainerWidgetDataHandler");

		WIDGET_HANDLER_TYPE_TO_CLASS.put("monitors", "zalmerio.eye.site.widgets.data.handler.monitors.MonitorsSearchWidgetDataHandler");
		WIDGET_HANDLER_TYPE_TO_CLASS.put("monitorsAlerts", "zalmerio.eye.site.widgets.data.handler.monitors.MonitorsAlertsSearchWidgetDataHandler");

		WIDGET_HANDLER_TYPE_TO_CLASS.put("anomalyScatterChart", "zalmerio.eye.site.widgets.data.handler.search.AnomalyOverTimeWidgetDataHandler");
		WIDGET_HANDLER_TYPE_TO_CLASS.put("anomalyOverTimeChart", "zalmerio.eye.site.widgets.data.handler.search.AnomalyOverTimeWidgetDataHandler");
		WIDGET_HANDLER_TYPE_TO_CLASS.put("anomalyTable", "zalmerio.eye.site.widgets.data.handler.search.AnomalyTableWidgetDataHandler");

		WIDGET_HANDLER_TYPE_TO_CLASS.put("vennChart", "zalmerio.eye.site.widgets.data.handler.search.VennChartWidgetDataHandler");
		WIDGET_HANDLER_TYPE_TO_CLASS.put("sankeyChart", "zalmerio.eye.site.widgets.data.handler.search.SankeyChartWidgetDataHandler");

		WIDGET_HANDLER_TYPE_TO_CLASS.put("searchResultWrapper", "zalmerio.eye.site.widgets.data.handler.QueryWidgetDataHandler");
		
		WIDGET_HANDLER_TYPE_TO_CLASS.put("external", "zalmerio.eye.site.widgets.data.handler.ExternalWidgetDataHandler");
		WIDGET_HANDLER_TYPE_TO_CLASS.put("searchHighlightsCustom", "zalmerio.eye.site.widgets.data.handler.ExternalWidgetDataHandler");
		
		
		// Lets a user data filter on a table gadget switch its handler to searchResultEvents. No
		// other gadget type allows a filter-chosen handler.
		ALLOWED_WIDGET_HANDLER_SETTINGS.put(VIEW_TYPE_TABLE, "searchResultEvents");
	}

	/**
	 * One wrapper per request key. handler is the handler currently generating that key, or null
	 * when none is. createSynchedWidgetUIData writes it only while synchronized on the wrapper and
	 * clears it only if it still points to itself.
	 */
	static class LockWrapper {
		String key;
		WidgetDataHandler handler = null;

		public LockWrapper(String key) {
			this.key = key;
		}

	}

	/**
	 * Looks gadgetType up in the type map. When there is no entry, the value itself is used as the
	 * class name, so a fully qualified class name can be passed directly. The null check on
	 * classKey fails only when gadgetType is null.
	 */
	public static WidgetDataHandler getWidgetDataHandler(String gadgetType) {
		WidgetDataHandler widgetDataHandler = null;
		String classKey = (String) WIDGET_HANDLER_TYPE_TO_CLASS.get(gadgetType);
		if (classKey == null) {
			classKey = gadgetType;
		}
		if (classKey != null) {
			widgetDataHandler = (WidgetDataHandler) Configurator.createInstance(classKey);
		}
		return widgetDataHandler;
	}

	/**
	 * Returns the single wrapper for requestKey. The wrapper is created and registered while the
	 * map is locked, so two threads asking for a new key at the same time get the same object.
	 */
	protected static LockWrapper getLockWrapper(String requestKey, boolean isCluster) {
		LockWrapper wrapper = null;
		synchronized (requestsLocks) {
			wrapper = (LockWrapper) requestsLocks.get(requestKey);
			if (wrapper == null) {
				wrapper = new LockWrapper(requestKey);
				requestsLocks.put(requestKey, wrapper);
			}
		}
		return wrapper;
	}

	/**
	 * getLockWrapper never returns null, so a null result here means no handler currently holds
	 * the key. Calling this method also registers the key in requestsLocks.
	 */
	public static WidgetDataHandler getRunningHandler(String requestKey, boolean isCluster) {
		LockWrapper wrapper = getLockWrapper(requestKey, isCluster);
		return wrapper == null ? null : wrapper.handler;
	}

	/**
	 * Example: " time, host ,msg" gives [time, host, msg]. An absent parameter gives null rather
	 * than an empty array. Empty entries from consecutive commas stay as empty strings, while
	 * String.split drops trailing empty entries.
	 */
	public static String[] getColumnNames(WidgetDataHandlerRequest widgetDataHandlerRequest) {
		String columnNamesStr = widgetDataHandlerRequest.getParam(PARAM_XPLG_COLUMN_NAMES);
		String[] columnNames = columnNamesStr == null ? null : columnNamesStr.split(",");
		if (columnNames != null) {
			for (int i = 0; i < columnNames.length; i++) {
				columnNames[i] = columnNames[i].trim();
			}
		}
		return columnNames;
	}

	/**
	 * Picks a handler in three stages: an explicit xplg_handlerType or a handler type the user
	 * filter may select, then the gadget type itself, then a name composed from the parsed search
	 * query and xplg_resultType. Returns an ErrorWidgetDataHandler when parsing fails because
	 * inputs are missing. Returns null for an empty gadget type, any other parse error, or an
	 * unmapped composed name.
	 */
	public static WidgetDataHandler getWidgetDataHandler(WidgetDataRequest widgetDataRequest) {
		String gadgetType = widgetDataRequest.getGadgetType();
		if (gadgetType == null || gadgetType.length() == 0) {
			return null;
		}
		WidgetDataHandler widgetDataHandler = null;
		String handlerType = widgetDataRequest.getParam("xplg_handlerType");
		// A user data filter may choose the handler only when no explicit xplg_handlerType is set.
		// It may choose only among the types that ALLOWED_WIDGET_HANDLER_SETTINGS lists for this
		// gadget type, and matching is exact and case-sensitive.
		if (handlerType == null || handlerType.length() == 0) {
			WidgetDataFilter widgetDataFilter = widgetDataRequest.getUserDataFilter();
			if (widgetDataFilter != null) {
				String filterHandlerType = widgetDataFilter.getHandlerType();
				if (filterHandlerType != null) {
					String allowedHandlerTypes = (String) ALLOWED_WIDGET_HANDLER_SETTINGS.get(gadgetType);
					if (allowedHandlerTypes != null) {
						String[] handlerTypesArr = allowedHandlerTypes.split(",");
						for (int i = 0; i < handlerTypesArr.length; i++) {
							if (handlerTypesArr[i].equals(filterHandlerType)) {
								handlerType = filterHandlerType;
								break;
							}
						}
					}
				}
			}
		}
		String classKey = null;
		// If the handler type is unmapped, or createInstance returns null for its class, this
		// stage falls through to the gadget-type lookup instead of returning null.
		if (handlerType != null && handlerType.length() > 0) {
			classKey = (String) WIDGET_HANDLER_TYPE_TO_CLASS.get(handlerType);
			if (classKey != null) {
				widgetDataHandler = (WidgetDataHandler) Configurator.createInstance(classKey);
				if (widgetDataHandler != null) {
					return widgetDataHandler;
				}
			}
		}
		classKey = (String) WIDGET_HANDLER_TYPE_TO_CLASS.get(gadgetType);
		if (classKey != null) {
			widgetDataHandler = (WidgetDataHandler) Configurator.createInstance(classKey);
			if (widgetDataHandler != null) {
				return widgetDataHandler;
			}
		}

		// From here the handler is chosen by the shape of the query. isOverTime is true when
		// either axis parameter equals 'time' exactly, with case mattering.
		String resultType = widgetDataRequest.getParam("xplg_resultType");
		String xAxis = widgetDataRequest.getParam("xplg_xAxis");
		String yAxis = widgetDataRequest.getParam("xplg_yAxis");

		boolean isOverTime = (xAxis != null && xAxis.equals("time")) || (yAxis != null && yAxis.equals("time"));

		String searchQuery = widgetDataRequest.getParam("xplg_searchQuery");
		// The raw parameter is first resolved as a saved-search term and then has environment
		// variables replaced. Only this resolved text is parsed, analysed for ordering and
		// recorded in queriesWithErrors.
		searchQuery = SearchViewHelper.getSavedSearchSearchTerm(searchQuery, widgetDataRequest.getUserContext());
		searchQuery = ZalmerioUtil.replaceWithEnvVariables(searchQuery, true);
		boolean isComplex = false;

		SearchQueryParseRequest parseRequest = new SearchQueryParseRequest(widgetDataRequest.getUserContext(), searchQuery);
		// This parse serves only to choose a handler and read ordering, so the
		// maximum-number-of-logs check is switched off. setInoreWriteError receives the request's
		// predefined flag.
		parseRequest.setCheckMaxNumberOfLogsToSearch(false);
		parseRequest.setInoreWriteError(widgetDataRequest.isPredefined());

		// The user's filter takes precedence over the widget's own filter. If the chosen filter
		// carries no UI inputs, the widget filter's inputs are used when that filter is a
		// different non-null object, so the parse request still receives inputs.
		WidgetDataFilter dataFilter = widgetDataRequest.getUserDataFilter();
		if (dataFilter == null) {
			dataFilter = widgetDataRequest.getDataFilter();
		}

		if (dataFilter != null) {
			WidgetsViewUIInputs uiInputs = dataFilter.getUiInputs();
			if (uiInputs == null && dataFilter != widgetDataRequest.getDataFilter() && widgetDataRequest.getDataFilter() != null) {
				uiInputs = widgetDataRequest.getDataFilter().getUiInputs();
			}
			if (uiInputs != null) {
				WidgetsViewUIInputsUtil.updateInputQueryInfoRequest(parseRequest, uiInputs);
			}
		}

		// If the parse response is null, both the success and failure handling are skipped, and
		// the resolved query text continues unchanged to the complex-query parse below.
		SearchQueryParseResponse response = SearchUtil.getSearchQueryParseResponse(parseRequest);
		if (response != null) {
			// A null or empty error message counts as success. The parser's rewritten query
			// replaces the text only when it is non-empty, and isFunctionQuery gives a first value
			// for isComplex.
			if (response.getErrorMessage() == null || response.getErrorMessage().length() <= 0) {
				if (response.getUpdatedQuery() != null && response.getUpdatedQuery().length() > 0) {
					searchQuery = response.getUpdatedQuery();
				}
				isComplex = response.isFunctionQuery();
			} else {
				// Logging happens only when the request asks for it and
				// widgetDataHandler.logQueryError is not false. queriesWithErrors then limits each
				// failing query text to one error-log entry.
				if (widgetDataRequest.isLogQueryError()) {
					boolean logQueryError = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("widgetDataHandler.logQueryError", true);
					if (logQueryError && searchQuery != null) {
						synchronized (queriesWithErrors) {
							if (!queriesWithErrors.contains(searchQuery)) {
								queriesWithErrors.add(searchQuery);
								log.error("The following query could not be parsed, and has errors, query=" + searchQuery + ", error=" + response.getErrorMessage());
							}
						}
					}
				}
				// If the parse failed because UI inputs are still missing, the caller gets an
				// error handler of type 1 with 'Waiting for inputs'. Any other parse error makes
				// this method return null.
				if (response.getComplexQuery() != null && response.getComplexQuery().getInputsResponse() != null && response.getComplexQuery().getInputsResponse().hasMissingKeys()) {
					ErrorWidgetDataHandler errorHandler = new ErrorWidgetDataHandler();
					errorHandler.setErrorType(1);
					errorHandler.setErrorMessage("Waiting for inputs");
					return errorHandler;
				}
				return null;
			}
		}

		// Holds the sort direction found in the last computation step, if any. It is applied only
		// to a handler created from the composed name at the end of the method.
		JSONObject orderByJSON = null;
		
		StringBuffer sb = new StringBuffer();
		SearchComplexQueryParser queryParser = new SearchComplexQueryParser();
		try {
			// A non-empty list sets isComplex to true even if the earlier parse reported a plain
			// query. Only the last computation in the list is inspected for ordering.
			List<ComputationComplexQuery> list = queryParser.parseComplexOnlyQuery(searchQuery, true);
			if (list != null && list.size() > 0) {
				isComplex = true;
				ComputationComplexQuery query = list.get(list.size() - 1);
				SearchComputationOperation operation = null;
				// overTime takes precedence. sortBy is looked at only when the last computation
				// has no overTime operation, and for overTime the JSON key is the literal
				// 'overTime'.
				operation = query.getOperationByType("overTime");
				if(operation != null) {
					String direction =  checkOrderDirection(operation);
					if(direction != null && !direction.isEmpty()) {
						orderByJSON  = new JSONObject();
						orderByJSON.put("overTime", direction);
					}
				}else {
					operation = query.getOperationByType("sortBy");
					if(operation != null) {
						String direction =  checkOrderDirection(operation);
						if(operation.getOperationData() != null) {
						// The column is the first space-separated token of the operation data, so
						// 'count desc' gives column 'count' and direction 'desc'. Operation data
						// that starts with a space yields an empty column, and no ordering is
						// recorded.
						String columnName = operation.getOperationData().split(" ")[0];
						if(direction != null && columnName != null && !direction.isEmpty() && !columnName.isEmpty()) {
							orderByJSON  = new JSONObject();
							orderByJSON.put(columnName, direction);
						}}
					}
				}
				
			}
		} catch (Exception e) {
			// Any exception, including checkOrderDirection rejecting empty operation data, is only
			// logged here. isComplex keeps the value it had reached, so a composed handler name is
			// still built.
			log.error("Failed to parse search query " + searchQuery + " , " +
			widgetDataRequest.getAppId() + " , " +
			widgetDataRequest.getDashboardId() + " , " +
			widgetDataRequest.getGadgetId(), e);
		} 
		// Examples: a complex query with resultType 'chart' and xAxis 'time' gives
		// dataSummaryOverTime. A plain query with 'tableOrEvents' gives searchResultEvents. A null
		// or unrecognized resultType leaves only the prefix, which has no map entry, so the result
		// is null.
		if (isComplex) {
			sb.append("dataSummary");
		} else {
			sb.append("searchResult");
		}
		
		if (resultType != null) {
			if (resultType.equals("chart")) {
				if (isOverTime) {
					sb.append("OverTime");
				} else {
					sb.append("Chart");
				}
			} else if (resultType.equals("table")) {
				sb.append("Table");
			} else if (resultType.equals("events")) {
				sb.append("Events");
			} else if (resultType.equals("tableOrEvents")) {
				if (isComplex) {
					sb.append("Table");
				} else {
					sb.append("Events");
				}
			}
		}

		
		
		handlerType = sb.toString();
		classKey = (String) WIDGET_HANDLER_TYPE_TO_CLASS.get(handlerType);
		if (classKey != null) {
			widgetDataHandler = (WidgetDataHandler) Configurator.createInstance(classKey);
		}
		// Ordering reaches only handlers created here. Handlers found by handler type or gadget
		// type return earlier, before the query is parsed.
		if (orderByJSON != null && widgetDataHandler != null) {
			widgetDataHandler.setOrderBy(orderByJSON);
		}
		return widgetDataHandler;
	}
	/**
	 * Returns the direction of the first comma-separated entry that ends in ' asc' or ' desc',
	 * ignoring case after trimming, or null if none does. For example, 'host, count DESC' returns
	 * 'desc'. An entry that is only 'desc' has no leading space and does not match. Null or empty
	 * operation data throws, and getWidgetDataHandler catches and logs that.
	 */
	private static String  checkOrderDirection(SearchComputationOperation operation) throws Exception {
		//check if sorted
		if(operation != null) {
			String operationData = operation.getOperationData();
			if (operationData == null || operationData.length() == 0) {
				throw new Exception("sort by operator missing groups names");
			}
			String[] names = operationData.split(",");
			SearchComputationColumnInfo[] operationColumns = new SearchComputationColumnInfo[names.length]; 
			for (int i = 0; i < names.length; i++) {
				String str = names[i];
				names[i] = names[i].trim();
				String lower = names[i].toLowerCase();
				int ln = lower.length();
				if (lower.endsWith(" asc")) {
					return "asc";
				} else if (lower.endsWith(" desc")) {
					return "desc";
				}
			}
		}
		return null;
	}
	
	public  JSONObject getOrderBy( ) {
		return orderBy;
	}
	
	public void setOrderBy(JSONObject orderBy) {
		this.orderBy = orderBy;
	}

	/**
	 * Uses the widget's date filter unless the user filter has a non-default date filter, which
	 * then wins, and stores the result on the handler request. Returns true without setting
	 * anything when no filter results. Returns false with a validation message when the start is
	 * negative or building the filter throws.
	 */
	protected boolean updateTimeFilter(WidgetDataRequest widgetDataRequest, WidgetDataHandlerRequest widgetDataHandlerRequest) {
		try {
			DateFilter timeFilter = getTimeFilter(widgetDataRequest);
			if (widgetDataRequest.getUserDataFilter() != null && !widgetDataRequest.getUserDataFilter().isDefaultDateFilter()) {
				timeFilter = widgetDataRequest.getUserDataFilter().getDateFilter();
			}
			if (timeFilter == null) {
				return true;
			}
			
			Date minDate = timeFilter.getMinDate();
			if(minDate != null) {
				// A negative value in epoch milliseconds means the range starts before the Unix
				// epoch, and such a range is rejected.
				if(minDate.getTime() < 0) {
					widgetDataHandlerRequest.addValidationMessage("Time range cannot begin before 1/1/1970");
					return false;
				}
			}
			widgetDataHandlerRequest.setTimeFilter(timeFilter);
			return true;
		} catch (Exception e) {
			widgetDataHandlerRequest.addValidationMessage("Invalid time range");
		}
		return false;
	}

	/**
	 * Overridable source of the widget's own date filter. Exceptions from it propagate to
	 * updateTimeFilter, which reports them as 'Invalid time range'.
	 */
	protected DateFilter getTimeFilter(WidgetDataRequest widgetDataRequest) throws Exception {
		return GadgetsHelper.getDateFilter(widgetDataRequest);
	}

	/**
	 * Entry point for one widget request: builds the handler request, copies request-level flags
	 * onto it, gets the UI data and converts it into a response. Returns null when the request
	 * cannot be built, the handler is cancelled, or no UI data is produced. cleanRequest runs only
	 * on the path where the handler request was built and not cancelled.
	 */
	public WidgetDataResponse getWidgetData(WidgetDataRequest widgetDataRequest) {
		WidgetDataHandlerRequest widgetDataHandlerRequest = createWidgetDataHandlerRequest(widgetDataRequest);
		if (widgetDataHandlerRequest != null) {
			widgetDataHandlerRequest.setCombinedGadet(widgetDataRequest.isCombinedGadget());
		}

		WidgetDataResponse response = null;
		if (widgetDataHandlerRequest != null && !cancel) {
			widgetDataHandlerRequest.setOffline(widgetDataRequest.isOffline());
			// An offline request may not generate data unless the user has an active data filter.
			// Without one it can only be served from the cache.
			if (widgetDataRequest.isOffline() && !widgetDataRequest.isUserDataFilterActive()) {
				widgetDataHandlerRequest.setAllowDataGeneration(false);
			}
			if (widgetDataRequest.getUserDataFilter() != null) {
				widgetDataHandlerRequest.setUserFilterKey(widgetDataRequest.getUserDataFilter().getKey());
			}
			if (widgetDataRequest.getZalmerioDataSources() != null) {
				widgetDataHandlerRequest.setZalmerioDataSources(widgetDataRequest.getZalmerioDataSources());
			}
			widgetDataHandlerRequest.setRegisterId(widgetDataRequest.getRegisterId());
			widgetDataHandlerRequest.setUi(widgetDataRequest.isUi());
			UIDataResult uiDataResult = getWidgetUIData(widgetDataHandlerRequest);
			if (uiDataResult != null) {
				response = createWidgetDataResponse(widgetDataHandlerRequest, uiDataResult);
			} else {
				log.error("widget ui data is null for " + widgetDataRequest.toString() + " and " + widgetDataHandlerRequest.toString());
			}
			cleanRequest(widgetDataHandlerRequest);
		} else {
			// A request without a gadget id produces no log entry here, so that failure path is
			// silent.
			if (widgetDataRequest != null && widgetDataRequest.getGadgetId() != null) {
				log.error("Failed to generate widget data handler request from " + widgetDataRequest.toString());
			}
		}

		return response;
	}

	/**
	 * Hook called at the end of every successful getWidgetData path and by disposeRequest. It does
	 * nothing here.
	 */
	public void cleanRequest(WidgetDataHandlerRequest widgetDataHandlerRequest) {

	}

	public void disposeRequest(WidgetDataHandlerRequest widgetDataHandlerRequest) {
		cleanRequest(widgetDataHandlerRequest);
	}

	/**
	 * Polls every 500 ms until responseReady clears the flag or DATA_REQUEST_TIMEOUT passes.
	 * Returns the external response on success and null on timeout. The flag is set at the start,
	 * so responseReady must arrive after this call begins, or its clearing is overwritten.
	 */
	public WidgetDataResponse waitForResponse() {
		setWaitForResponse(true);
		long startTime = System.currentTimeMillis();
		while ((System.currentTimeMillis() - startTime) <= DATA_REQUEST_TIMEOUT) {
			if (isWaitForResponse()) {
				try {
					// An interrupt is swallowed, and polling continues until the deadline.
					Thread.sleep(500);
				} catch (InterruptedException e) {
				}
			} else {
				break;
			}
		}
		if (!isWaitForResponse()) {
			return getExternalResponse();
		}
		return null;
	}

	/**
	 * Callback for a handler waiting in waitForResponse. A null event is ignored, so the waiter
	 * keeps polling until its timeout.
	 */
	@Override
	public void responseReady(WidgetDataHanlderResponseReadyEvent event) {
		if (event != null) {
			setExternalResponse(event.getReponse());
			setWaitForResponse(false);
		}
	}

	/**
	 * Called from informListeners of the handler that is generating the same key, on that
	 * handler's thread and while it holds its instance lock. A null event is ignored.
	 */
	@Override
	public void uiDataResultReady(WidgetDataHanlderUIDataResultReadyEvent event) {
		if (event != null) {
			setWaitForUIDataResult(false);
			setExternalUIDataResult(event.getResult());
		}
	}

	/**
	 * Called by createSynchedWidgetUIData after this handler has registered as a listener of the
	 * key's current holder. Polls every 500 ms and throws WidgetDataHandlerException if
	 * DATA_REQUEST_TIMEOUT passes without uiDataResultReady.
	 */
	public UIDataResult waitForUIDataResult() throws WidgetDataHandlerException {
		setWaitForUIDataResult(true);
		long startTime = System.currentTimeMillis();
		while ((System.currentTimeMillis() - startTime) <= DATA_REQUEST_TIMEOUT) {
			if (isWaitForUIDataResult()) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
				}
			} else {
				break;
			}
		}
		if (!isWaitForUIDataResult()) {
			return getExternalUIDataResult();
		} else {
			throw new WidgetDataHandlerException("Timeout (" + DATA_REQUEST_TIMEOUT + ") exceeded");
		}
	}

	/**
	 * A system request uses the system cache unless it has a user filter key, in which case it
	 * uses the user cache. Other requests with a non-empty user filter key, and live requests, use
	 * the user cache. Everything else uses the general widgets cache. Generation, cluster polling
	 * and storage each call this separately, so they all agree only if the request's flags stay
	 * unchanged.
	 */
	public WidgetsDataCache getWidgetsDataCache(WidgetDataHandlerRequest widgetDataHandlerRequest) {
		if (widgetDataHandlerRequest.isSystem()) {
			if (StringUtil.isEmpty(widgetDataHandlerRequest.getUserFilterKey())) {
				return ZalmeRioWidgetsManager.getIntsance().getWidgetsDataManager().getSystemWidgetsDataCache();
			} else {
				return ZalmeRioWidgetsManager.getIntsance().getWidgetsDataManager().getUserWidgetsDataCache();
			}
		} else if ((widgetDataHandlerRequest.getUserFilterKey() != null && widgetDataHandlerRequest.getUserFilterKey().length() > 0) || widgetDataHandlerRequest.isLiveRequest()) {
			return ZalmeRioWidgetsManager.getIntsance().getWidgetsDataManager().getUserWidgetsDataCache();
		} else {
			return ZalmeRioWidgetsManager.getIntsance().getWidgetsDataManager().getWidgetsDataCache();
		}
	}

	/**
	 * Used when another process holds the cluster lock file. Polls every 500 ms until the cached
	 * file's last-modified time passes lastCachedResultTimestamp; for example, 1000 before and
	 * 1500 now counts as updated. It then returns an empty result flagged useCachedResult, which
	 * getWidgetUIData replaces with a cache read. An interrupt skips that pass's check, and a
	 * timeout throws.
	 */
	public UIDataResult waitForUIDataResultFromCluster(WidgetDataHandlerRequest widgetDataHandlerRequest, long lastCachedResultTimestamp) throws WidgetDataHandlerException {
		long startTime = System.currentTimeMillis();
		boolean cachedResultUpdated = false;
		WidgetsDataCache cache = getWidgetsDataCache(widgetDataHandlerRequest);
		String requestKey = widgetDataHandlerRequest.getKey();
		while ((System.currentTimeMillis() - startTime) <= DATA_REQUEST_TIMEOUT) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				continue;
			}
			long currentResultLastModified = cache.getRequestDataFileLastModified(widgetDataHandlerRequest, requestKey);
			if (currentResultLastModified > lastCachedResultTimestamp) {
				cachedResultUpdated = true;
				break;
			}
		}
		if (cachedResultUpdated) {
			UIDataResult result = new UIDataResult();
			result.setUseCachedResult(true);
			return result;
		} else {
			throw new WidgetDataHandlerException("Timeout (" + DATA_REQUEST_TIMEOUT + ") exceeded");
		}
	}

	/**
	 * Registers a waiter only while this handler has not marked its data ready, and false tells
	 * the caller not to wait. The instance lock keeps this from interleaving with informListeners,
	 * so a registered listener is not missed by a notification already in progress.
	 */
	public boolean addListener(WidgetDataHandlerListener listener) {
		synchronized (lock) {
			if (dataReady) {
				return false;
			}
			listeners.add(listener);
			return true;
		}
	}

	/**
	 * Builds one event and delivers it to every registered listener in order while holding the
	 * instance lock. Nothing is sent when result is null or the list is empty.
	 */
	public void informListeners(UIDataResult result, File directory) {
		synchronized (lock) {
			if (result != null && listeners != null && listeners.size() > 0) {
				WidgetDataHanlderUIDataResultReadyEvent event = new WidgetDataHanlderUIDataResultReadyEvent(result);
				WidgetDataHandlerListener listener = null;
				for (int i = 0; i < listeners.size(); i++) {
					listener = (WidgetDataHandlerListener) listeners.get(i);
					listener.uiDataResultReady(event);
				}
			}
		}
	}

	/**
	 * Builds the subclass-specific request. Returning null makes getWidgetData log an error,
	 * provided the request has a gadget id, and return null.
	 */
	public abstract WidgetDataHandlerRequest createWidgetDataHandlerRequest(WidgetDataRequest widgetDataRequest);

	public WidgetDataHandlerRequest[] createWidgetDataHandlerCacheRequests(WidgetDataRequest widgetDataRequest) {
		return null;
	}

	
	public SearchDataRequest createSearchDataRequest(WidgetDataHandlerRequest widgetDataHandlerRequest) {
		return null;
	}
	
	/**
	 * Shared setup for subclasses. baseDirectory is copied only when non-empty, and the export key
	 * only when present. The system flag is always copied, and getWidgetsDataCache relies on it to
	 * pick a cache.
	 */
	public void updateBasicWidgetDataHandlerRequest(WidgetDataRequest widgetDataRequest, WidgetDataHandlerRequest widgetDataHandlerRequest) {
		String baseDirectory = widgetDataRequest.getParam(PARAM_BASE_DIRECTORY);
		if (baseDirectory != null && baseDirectory.length() > 0) {
			widgetDataHandlerRequest.setBaseDirectory(baseDirectory);
		}
		widgetDataHandlerRequest.setSystem(widgetDataRequest.isSystem());
		if(widgetDataRequest.getExportKey() != null) {
			widgetDataHandlerRequest.setExportKey(widgetDataRequest.getExportKey());
		}
	}

	/**
	 * Returns true only when a non-empty xplg_columnNames value was copied onto the handler
	 * request. Otherwise nothing is added and it returns false.
	 */
	protected boolean updateColumnNames(WidgetDataRequest widgetDataRequest, WidgetDataHandlerRequest widgetDataHandlerRequest) {
		String xplgColumnNames = widgetDataRequest.getParam(PARAM_XPLG_COLUMN_NAMES);
		if (xplgColumnNames != null && xplgColumnNames.length() > 0) {
			widgetDataHandlerRequest.addParam(PARAM_XPLG_COLUMN_NAMES, xplgColumnNames);
			return true;
		}
		return false;
	}

	/**
	 * Tries, in order, the cache unless caching is off or generation is forced, then an optional
	 * 'Waiting for preprocessing data' placeholder, then synchronized generation. When generation
	 * is not allowed, it tries a 'Waiting for inputs' placeholder for missing inputs. Returns null
	 * while a dashboard upgrade status other than -1 is set.
	 */
	public UIDataResult getWidgetUIData(WidgetDataHandlerRequest widgetDataHandlerRequest) {
		if (Configuration.DASHBOARDS_UPGARDE_STATUS != -1) {
			return null;
		}
		boolean forceDataGeneration = widgetDataHandlerRequest.isForceDataGeneration();
		// Caching needs both the request's own flag and the global WidgetsDataCache.USE_CACHE
		// switch.
		boolean useCache = widgetDataHandlerRequest.isUseCache() && WidgetsDataCache.USE_CACHE;
		UIDataResult uiDataResult = (useCache && !forceDataGeneration) ? getCachedWidgetUIData(widgetDataHandlerRequest) : null;
		// With widgetDataHandler.showWaitingForDataProcess on, some cache misses return an error
		// type 2 placeholder instead of generating data. This applies when the request allows
		// generation, is not forced, is not live and reports isNotAllowUIRunning.
		if (uiDataResult == null && widgetDataHandlerRequest.isAllowDataGeneration() && !widgetDataHandlerRequest.isForceDataGeneration() && widgetDataHandlerRequest.isNotAllowUIRunning()
				&& !widgetDataHandlerRequest.isLiveRequest()) {
			boolean showWaitingForDataProcess = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("widgetDataHandler.showWaitingForDataProcess", false);
			if (showWaitingForDataProcess) {
				ErrorWidgetDataHandler errorHandler = new ErrorWidgetDataHandler();
				errorHandler.setErrorType(2);
				errorHandler.setErrorMessage("Waiting for preprocessing data");
				return errorHandler.createWidgetUIData(widgetDataHandlerRequest);
			}
		}

		// A useCachedResult placeholder, which in this class comes from
		// waitForUIDataResultFromCluster, is replaced by a fresh read from the cache. A freshly
		// generated result may instead trigger gadget image generation.
		if (uiDataResult == null && widgetDataHandlerRequest.isAllowDataGeneration()) {
			uiDataResult = createSynchedWidgetUIData(widgetDataHandlerRequest, useCache);
			if (uiDataResult == null) {
				log.error("Result of createSynchedWidgetUIData is null for " + widgetDataHandlerRequest);
			} else if (uiDataResult.isUseCachedResult()) {
				uiDataResult = getCachedWidgetUIData(widgetDataHandlerRequest);
			} else {
				// Images are generated for every gadget that the general widgets cache lists under
				// this request key. That cache is used even when the data came from the system or
				// user cache, and widgets.gadgets.generateImage can switch this off.
				if (widgetDataHandlerRequest.isGenerateGadgetImage()) {
					boolean generateImage =  Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("widgets.gadgets.generateImage", true);
					if(generateImage) {
						WidgetsDataCache cache = ZalmeRioWidgetsManager.getIntsance().getWidgetsDataManager().getWidgetsDataCache();
						if(cache != null) {
							List gadgets = cache.getGadgetsByRequestKey(widgetDataHandlerRequest.getKey()); 
							if(gadgets != null) {
								for(int i=0; i<gadgets.size(); i++) {
									String gadgetId = (String)gadgets.get(i);
									WidgetsViewHelper.generateGadgetImage(this, widgetDataHandlerRequest, uiDataResult, gadgetId, false);
								}
							}
						}
					 }
				}
			}
		} else if (uiDataResult == null && widgetDataHandlerRequest.hasMissingKeys()) {
			// Reached only when nothing was cached and generation is not allowed. Missing inputs
			// give an error type 1 placeholder; otherwise the method falls through and returns
			// null.
			ErrorWidgetDataHandler errorHandler = new ErrorWidgetDataHandler();
			errorHandler.setErrorType(1);
			errorHandler.setErrorMessage("Waiting for inputs");
			return errorHandler.createWidgetUIData(widgetDataHandlerRequest);
		}

		return uiDataResult;
	}

	/**
	 * Reads from whichever cache getWidgetsDataCache selects for this request. Callers treat a
	 * null result as a miss.
	 */
	protected UIDataResult getCachedWidgetUIData(WidgetDataHandlerRequest widgetDataHandlerRequest) {
		WidgetsDataCache cache = getWidgetsDataCache(widgetDataHandlerRequest);
		return cache.getWidgetData(widgetDataHandlerRequest);
	}

	public WidgetDataHandlerProcessingStatus getProcessingStatus() {
		return new WidgetDataHandlerProcessingStatus();
	}

	/**
	 * Calls createWidgetUIData directly. It skips the per-key lock, the cluster lock file, the
	 * timestamps, result links and cache storage that createSynchedWidgetUIData adds.
	 */
	public UIDataResult createNotSynchedWidgetUIData(WidgetDataHandlerRequest widgetDataHandlerRequest) {
		return createWidgetUIData(widgetDataHandlerRequest);
	}

	/**
	 * Generates data so that only one handler per request key does the work; the others register
	 * as listeners and receive its result. In a cluster with caching, a lock file makes other
	 * processes wait for the cached file instead. The result is stamped with times, stored in the
	 * cache when allowed and sent to listeners. Returns null on license volume excess, a null
	 * request, cancellation, or an exception from createWidgetUIData.
	 */
	protected UIDataResult createSynchedWidgetUIData(WidgetDataHandlerRequest widgetDataHandlerRequest, boolean useCache) {
		// On a limited license whose data volume is exceeded, generation is refused. An audit
		// entry naming the request key is written at basic level.
		if (ZalmerioLicenseManager.getInstance().isLimitedLicense() && SiteManagment.getInstance().getZalmerioManagment().isDataVolumeExceeded()) {
			AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL,
			SystemUserConext.getSystemUserContext(), "VIEW", "Widgets", "WIDGETS", "Cancel generation of data for widget " +
			widgetDataHandlerRequest.getKey() + " - slot data size limitation has been exceeded");
			return null;
		}

		if (widgetDataHandlerRequest == null) {
			return null;
		}

		// The id is taken even if this call later only waits for another handler's result.
		id = getNextCounter();

		String requestKey = widgetDataHandlerRequest.getKey();
		UIDataResult result = null;
		boolean saveResultToCache = true;

		WidgetsDataCache cache = getWidgetsDataCache(widgetDataHandlerRequest);
		String dataDirectoryName = cache.getRequestDataDirectoryName(widgetDataHandlerRequest);
		// Timestamp of the cached file before generation starts. The cluster wait compares against
		// it to detect a newer file, and the forced-generation fallback measures the age of the
		// old result from it.
		long lastCachedResultTimestamp = cache.getRequestDataFileLastModified(widgetDataHandlerRequest, requestKey);

		directory = WidgetsDataHelper.getRequestDataFullPath(dataDirectoryName);
		// Example: a data directory '/data/w1' gives '/data/w1.widgetData.lck', a sibling file.
		// Every process that resolves the same directory contends for the same lock file.
		String lockFile = directory + ".widgetData.lck";
		ZalmerioFileLock zalmerioFileLock = null;
		boolean isCluster = Configuration.getInstance().isCluster();
		LockWrapper lock = getLockWrapper(requestKey, isCluster);
		boolean runningWithLock = false;
		boolean fileLockCreated = false;
		try {
			// Local retry count that shadows the static counter used by getNextCounter.
			int counter = 0;
			// Each pass either claims the key, making this handler lock.handler and ending the
			// loop, or registers with the current holder. Both happen inside one block
			// synchronized on the wrapper, and the holder clears itself under the same monitor, so
			// it cannot release between the check and the registration.
			while (!isCancel()) {
				boolean wait = false;
				synchronized (lock) {
					if (lock.handler == null) {
						lock.handler = this;
						runningWithLock = true;
						break;
					} else {
						wait = lock.handler.addListener(this);
					}
				}
				// wait is false when the holder refused the listener. In that case the loop
				// retries right away without waiting.
				if (wait) {
					try {
						result = waitForUIDataResult();
					} catch (WidgetDataHandlerException e) {
						log.error("Failed to create data for key " + requestKey, e);
						return null;
					}
					// A null hand-over leads to another pass, in which this handler may claim the
					// key itself.
					if (result != null) {
						return result;
					}
				}
				// After MAX_COUNTER + 1 passes without claiming the key, the loop exits and
				// generation goes ahead anyway. runningWithLock stays false, so no lock file is
				// tried and the finally block does not touch the wrapper.
				if (counter++ >= MAX_COUNTER) {
					break;
				}
			}

			if (isCancel()) {
				return null;
			}

			// Only the in-process holder of the key tries the cluster lock file, and only when the
			// result is to be stored in the cache.
			if (isCluster && runningWithLock && useCache) {
				try {
					zalmerioFileLock = new ZalmerioFileLock(lockFile);
					fileLockCreated = zalmerioFileLock.createFileLock();
					// Another process holds the file, so this one waits for that process's cached
					// file to update. On timeout it generates data itself but does not save it to
					// the cache.
					if (!fileLockCreated) {
						zalmerioFileLock.releaseFileLock();
						status.setCurrentStatus("Waiting for data for request " + requestKey + " that is currently being generated by another process");
						try {
							result = waitForUIDataResultFromCluster(widgetDataHandlerRequest, lastCachedResultTimestamp);
						} catch (WidgetDataHandlerException e) {
							saveResultToCache = false;
							widgetDataHandlerRequest.setSaveResultToCache(false);
						}
						if (result != null) {
							return result;
						}
					}
				} catch (Exception e) {
					// A lock-file failure does not stop generation, but the result is then kept
					// out of the cache.
					log.error("Failed to created lock file " + lockFile + " for widget data request " + requestKey, e);
					status.setCurrentStatus("Failed to created lock file for widget data request " + requestKey);
					saveResultToCache = false;
					widgetDataHandlerRequest.setSaveResultToCache(false);
				}
			}

			try {
				// Running time covers createWidgetUIData and result-link population, not cache
				// storage.
				long start = System.currentTimeMillis();

				result = createWidgetUIData(widgetDataHandlerRequest);
				// A forced generation that returned null becomes a general error result once the
				// old cached result is older than widgetDataHandler.failureResult.updateTimeDiff,
				// which defaults to DateUtil.DAY. A negative setting turns this off. Example with
				// the setting at 60000: a file modified 90000 ms ago gives diff 90000 > 60000, so
				// the error result is produced and cached.
				if (result == null && widgetDataHandlerRequest.isForceDataGeneration()) {
					long failureResultUpdate = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("widgetDataHandler.failureResult.updateTimeDiff", DateUtil.DAY);
					if (failureResultUpdate >= 0) {
						long diff = System.currentTimeMillis() - lastCachedResultTimestamp;
						if (diff > failureResultUpdate) {
							result = createGeneralErrorResult();
						}
					}
				}
				if (result != null) {
					// Result links are populated only for results that are not errors.
					if (!result.isError()) {
						populateResultLinks0(widgetDataHandlerRequest, result);
					}
					long end = System.currentTimeMillis();
					long runningTime = end - start;
					result.setRequestTimestamp(widgetDataHandlerRequest.getRequestTime());
					// The result time is the request's resultTime when it is positive, otherwise
					// the current time. Results that do not ask for an update keep their own
					// timestamp.
					if (result.isNeedToUpdateResultTimestamp()) {
						if (widgetDataHandlerRequest.getResultTime() > 0) {
							result.setResultTimestamp(widgetDataHandlerRequest.getResultTime());
						} else {
							result.setResultTimestamp(System.currentTimeMillis());
						}
					}
					result.setRunningTime(runningTime);

					// The cache is selected again before storing. saveResultToCache is false after
					// a lock-file failure or a cluster wait timeout.
					if (useCache && saveResultToCache) {
						cache = getWidgetsDataCache(widgetDataHandlerRequest);
						cache.storeGadgetData(widgetDataHandlerRequest, result);
					}
				}
				return result;
			} catch (Exception e) {
				// The exception is logged, and control passes through the finally block to the
				// final return. That return yields null when createWidgetUIData itself threw, and
				// the stamped result when storage threw.
				log.error("Error occurred during widget data generation of " + requestKey, e);
				status.setCurrentStatus("Widget data genertion failed");
			}
		} finally {
			// Releases the key only if this handler still holds it. Then it notifies listeners,
			// which sends nothing for a null result. Finally it releases and deletes the lock file
			// that this handler created.
			if (runningWithLock) {
				synchronized (lock) {
					if (lock.handler == this) {
						lock.handler = null;
					}
				}
			}
			informListeners(result, new File(directory));
			try {
				// Only the process that created the lock file releases and deletes it. A failed
				// delete is logged and recorded in status.
				if (zalmerioFileLock != null && fileLockCreated) {
					zalmerioFileLock.releaseFileLock();
					File f = new File(lockFile);
					try {
						FileUtil.deleteFile(f);
					} catch (IOException e) {
						log.error("Failed to delete lock file " + f + " for widget data generation request " + requestKey);
						status.setCurrentStatus("Failed to delete lock file for widget data generation request " + requestKey);
					}
				}
			} catch (Exception e) {
				log.error("Error occurred during widget data generation of " + requestKey, e);
			}
			// Every return after the try begins passes through here, so status is always marked
			// finished on those paths.
			status.setFinish(true);
		}
		return result;
	}

	/**
	 * createWidgetDataResponse renders an error type 0 result from its title, message and query.
	 */
	protected UIDataResult createGeneralErrorResult() {
		UIDataResult result = new UIDataResult();
		result.setErrorMessage("Failed to generate gadget data");
		result.setErrorType(0);
		return result;
	}

	/**
	 * Returns 1, 2, 3, and so on, wrapping before overflow. When counter has reached
	 * Integer.MAX_VALUE - 1, it is reset to 0 and the next id is 1, so Integer.MAX_VALUE - 1 is
	 * the largest id ever returned.
	 */
	protected int getNextCounter() {
		synchronized (counterLock) {
			if (counter == Integer.MAX_VALUE - 1) {
				counter = 0;
			}
			return ++counter;
		}
	}

	/**
	 * Subclass generation step. A null return is logged by getWidgetUIData, and for forced
	 * generation createSynchedWidgetUIData may replace it with a general error result.
	 */
	protected abstract UIDataResult createWidgetUIData(WidgetDataHandlerRequest widgetDataHandlerRequest);

	/**
	 * Called by createSynchedWidgetUIData for results that are not errors. It delegates to
	 * populateResultLinks, which subclasses override and which is empty here.
	 */
	protected void populateResultLinks0(WidgetDataHandlerRequest widgetDataHandlerRequest, UIDataResult result) {
		populateResultLinks(widgetDataHandlerRequest, result);
	}

	protected void populateResultLinks(WidgetDataHandlerRequest widgetDataHandlerRequest, UIDataResult result) {

	}

	/**
	 * An error result becomes a status 1 response with its error type and one message. For type 0
	 * the message is 'title message: query' with missing parts skipped, so 'Parse failed', 'bad
	 * token' and 'a|b' give 'Parse failed bad token: a|b'; other types get an empty message. Any
	 * other result is built by response type, and timestamp, gadget id and link wrapper are copied
	 * onto any response.
	 */
	public WidgetDataResponse createWidgetDataResponse(WidgetDataHandlerRequest widgetDataHandlerRequest, UIDataResult uiDataResult) {
		WidgetDataResponse widgetDataResponse = null;
		if (uiDataResult.isError()) {
			widgetDataResponse = new WidgetDataResponse();
			widgetDataResponse.setStatus(1);
			StringBuffer buffer = new StringBuffer();
			int errorType = uiDataResult.getErrorType();
			widgetDataResponse.setErrorType(errorType);

			switch (errorType) {
			case 0:
				String errorTitle = uiDataResult.getErrorTitle();
				String errorMessage = uiDataResult.getErrorMessage();
				String errorQuery = uiDataResult.getErrorQuery();
				if (errorTitle != null && errorTitle.length() > 0) {
					buffer.append(errorTitle);
				}
				if (errorMessage != null && errorMessage.length() > 0) {
					if (buffer.length() > 0) {
						buffer.append(" ");
					}
					buffer.append(errorMessage);
				}
				if (errorQuery != null && errorQuery.length() > 0) {
					buffer.append(": ");
					buffer.append(errorQuery);
				}
				break;
			}
			widgetDataResponse.addErrorMessage(buffer.toString());
		} else {
			int responseType = getWidgetDataResponseType(widgetDataHandlerRequest);
			widgetDataResponse = createWidgetDataResponseByType(responseType, widgetDataHandlerRequest, uiDataResult);
		}

		if (widgetDataResponse != null && uiDataResult != null) {
			widgetDataResponse.setTimestamp(uiDataResult.getResultTimestamp());
			widgetDataResponse.setGadgetId(widgetDataHandlerRequest.getGadgetId());
			widgetDataResponse.setGeneralLinkWrapper(uiDataResult.getGeneralLinkWrapper());
		}

		return widgetDataResponse;
	}

	/**
	 * Works out the UI event limit, publishes it in ext data, and lets the subclass build a custom
	 * response first. Otherwise it builds the data object for the response type. Each case checks
	 * the result's class, so a class mismatch or a type without a case leaves the response null.
	 * Any non-null response then gets the request's time range and item-click flag.
	 */
	protected WidgetDataResponse createWidgetDataResponseByType(int responseType, WidgetDataHandlerRequest widgetDataHandlerRequest, UIDataResult uiDataResult) {

		String numOfEventsStr = widgetDataHandlerRequest.getParam(PARAM_XPLG_MAX_NUM_OF_RECORDS);
		int numOfEvents = -1;
		boolean needToTruncateResult = false;
		// Applies only to UI requests. A count equal to Integer.MAX_VALUE or to
		// widget.ui.unlimitedMaxNumberOfResults (default 10000) is cut to
		// widget.ui.unlimitedMaxNumberOfResultsUI (default 500) with truncation on, so 10000
		// becomes 500. Other counts, such as 200, are recorded but leave truncation off.
		// updateMaxNumOfRecords stores 10000 for an unlimited request, so that value matches here.
		if (widgetDataHandlerRequest.isUi() && numOfEventsStr != null && numOfEventsStr.length() > 0) {
			try {
				numOfEvents = Integer.parseInt(numOfEventsStr);
				int unlimitedMaxNumberOfResults = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("widget.ui.unlimitedMaxNumberOfResults", 10000);
				if (numOfEvents == Integer.MAX_VALUE || numOfEvents == unlimitedMaxNumberOfResults) {
					int unlimitedMaxNumberOfResultsUI = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("widget.ui.unlimitedMaxNumberOfResultsUI", 500);
					numOfEvents = unlimitedMaxNumberOfResultsUI;
					// A UI setting of -1 or below keeps truncation off, even though the limit is
					// replaced.
					if (numOfEvents > -1) {
						needToTruncateResult = true;
					}
				}
			} catch (Exception e) {
			}
		}
		String timeZoneId = null;
		UserContext uiUserContext = widgetDataHandlerRequest.getUiUserContext();
		if (uiUserContext != null) {
			timeZoneId = uiUserContext.getTimeZoneId();
		}

		widgetDataHandlerRequest.addExtData(CUSTOM_NUM_OF_EVENTS, numOfEvents);
		widgetDataHandlerRequest.addExtData(CUSTOM_NEED_TO_TRUNCATE_RESULT, needToTruncateResult);

		// Subclasses get the first chance to build the response. A non-null custom response skips
		// the built-in switch but still passes through updateWidgetDataResponse and receives the
		// combined flag.
		WidgetDataResponse widgetDataResponse = createCustomWidgetDataResponseByType(responseType, widgetDataHandlerRequest, uiDataResult);

		if (widgetDataResponse == null) {
			UISearchRecordsDataResult uiSearchRecordsDataResult = null;
			UISearchTableDataResult uiTableDataResult = null;
			UISearchOverTimeDataResult uiTimeTableDataResult = null;
			UISearchTransactionsDataResult uiTransactionDataResult = null;
			UIHTMLDataResult uiHTMLDataResult = null;
			UIReportOverTimeChartDataResult uiReportOverTimeChartDataResult = null;
			UIReportPieChartDataResult uiReportPieChartDataResult = null;
			UIAnalyticsOverTimeChartDataResult uiAnalyticsOverTimeChartDataResult = null;

			switch (responseType) {
			case RESPONSE_TYPE_EVENTS_LIST:
				if (uiDataResult instanceof UISearchRecordsDataResult) {
					uiSearchRecordsDataResult = (UISearchRecordsDataResult) uiDataResult;
					WidgetRecordsDataResult widgetRecordsDataResult = createWidgetRecordsDataResult(widgetDataHandlerRequest, uiSearchRecordsDataResult, numOfEvents, needToTruncateResult);
					widgetDataResponse = new WidgetDataResponse();
					widgetDataResponse.setDataObject(widgetRecordsDataResult);
				}
				break;
			case RESPONSE_TYPE_EVENTS_TABLE:
				if (uiDataResult instanceof UISearchRecordsDataResult) {
					uiSearchRecordsDataResult = (UISearchRecordsDataResult) uiDataResult;
					List<UISearchDataModelEventWrapper> searchResultEventWrappers = uiSearchRecordsDataResult.getSearchResultEventWrappers();
					// Truncation keeps the first numOfEvents events and sets the shortened copy
					// back on the result. Anything that reads the result afterwards, such as the
					// grid model below, sees only the shortened list.
					if (needToTruncateResult && searchResultEventWrappers.size() > numOfEvents) {
						searchResultEventWrappers = new ArrayList(searchResultEventWrappers.subList(0, numOfEvents));
						uiSearchRecordsDataResult.setSearchResultEventWrappers(searchResultEventWrappers);
					}
					SearchEngineEventsGridTableModel tableModel = new SearchEngineEventsGridTableModel(uiSearchRecordsDataResult);
					tableModel.setOrderByTime(false);
					String[] columnNames = getColumnNames(widgetDataHandlerRequest);
					tableModel.setColumnNames(columnNames);
					tableModel.init();
					widgetDataResponse = new WidgetDataResponse();
					widgetDataResponse.setDataObject(tableModel);
				}
				break;
			case RESPONSE_TYPE_DATA_TABLE:
				// The plain Object passed in is returned unchanged when the result is neither a
				// search result nor a report table result. In that case the response carries a
				// bare Object as its data.
				Object dataObject = new Object();
				dataObject = createDataObjectForDataTable(widgetDataHandlerRequest, uiDataResult, numOfEvents, needToTruncateResult, dataObject);
				widgetDataResponse = new WidgetDataResponse();
				widgetDataResponse.setDataObject(dataObject);
				break;
			case RESPONSE_TYPE_OVER_TIME_BAR_CHART:
				if (uiDataResult instanceof UISearchOverTimeDataResult) {
					uiTimeTableDataResult = (UISearchOverTimeDataResult) uiDataResult;
					SearchOverTimeXYChartModel overTimeChartModel = new SearchOverTimeXYChartModel();
					overTimeChartModel.setOverTimeResult(uiTimeTableDataResult);
					overTimeChartModel.setChartType("bar");
					String graphType = widgetDataHandlerRequest.getParam("xplg_graphType");
					if (graphType != null && graphType.equals("stack")) {
						overTimeChartModel.setChartGroupType("stack");
					}
					String rangeLow = widgetDataHandlerRequest.getParam("xplg_rangeLow");
					String rangeHigh = widgetDataHandlerRequest.getParam("xplg_rangeHigh");
					String rangeInner = widgetDataHandlerRequest.getParam("xplg_rangeInner");
					overTimeChartModel.setRangeLowColumn(rangeLow);
					overTimeChartModel.setRangeHighColumn(rangeHigh);
					overTimeChartModel.setRangeInnerColumn(rangeInner);
					String categoriesColumnsNames = widgetDataHandlerRequest.getParam("xplg_categoriesColumnsNames");
					Set<String> catColsSet = null;
					// Category column names are matched in lower case, so ' Host, Level ' gives
					// {host, level}. Listing any category turns on completion of empty data and
					// keeps empty points in the bar chart.
					if (categoriesColumnsNames != null && categoriesColumnsNames.length() > 0) {
						String[] names = categoriesColumnsNames.trim().split(",");
						if (names != null && names.length > 0) {
							catColsSet = new HashSet<String>();
							for (int i = 0; i < names.length; i++) {
								catColsSet.add(names[i].trim().toLowerCase());
							}
							overTimeChartModel.setCompleteAllEmptyData(true);
							overTimeChartModel.setIgnoreEmptyPoints(false);
						}
					}
					overTimeChartModel.setCategoryColumnsNames(catColsSet);
					overTimeChartModel.setUiPrefsJson(uiTimeTableDataResult.getUIPrefsJson());
					overTimeChartModel.setTimeZoneId(timeZoneId);
					overTimeChartModel.setIgnoreEndTime(true);
					// When xplg_noLimit is 'true', the group-by count is the event limit computed
					// above. That limit is -1 when this is not a UI request or no count was
					// parsed.
					String noLimit = widgetDataHandlerRequest.getParam(PARAM_XPLG_NO_LIMIT);
					if (noLimit != null && noLimit.equalsIgnoreCase("true")) {
						overTimeChartModel.setGroupByCount(numOfEvents);
					}
					overTimeChartModel.init();
					boolean tooltipShared = true;
					int tooltipFormatterType = 1;
					if (!tooltipShared) {
						tooltipFormatterType = 0;
					}

					// Both range columns must be non-empty to switch to the shared range-over-time
					// tooltip formatter. The inner range column alone does not change it.
					if (rangeLow != null && rangeLow.length() > 0 && rangeHigh != null && rangeHigh.length() > 0) {
						tooltipFormatterType = ChartsUIHelper.TOOLTIP_TYPE_RANGE_OVER_TIME_SHARED;
					}

					widgetDataResponse = new WidgetDataResponse();
					widgetDataResponse.setDataObject(overTimeChartModel);
					widgetDataResponse.setTooltipShared(tooltipShared);
					widgetDataResponse.setTooltipCrosshairs(true);
					widgetDataResponse.setTooltipFormatterType(tooltipFormatterType);
					// The x-axis label format comes from the number of steps between the total
					// event's start and end times.
					widgetDataResponse.setXAxisLabelsFormatter(getXAxisLabelsFormatter(uiTimeTableDataResult.getTotalEvent()));
					if (uiDataResult.isAllowItemClick()) {
						widgetDataResponse.setAllowItemClick(uiDataResult.isAllowItemClick());
					}
					// A combined gadget carries a data table as a second data object next to the
					// chart. The table is added only when the result converts to a table model,
					// because null is passed as the fallback.
					if (widgetDataHandlerRequest.isCombinedGadet) {
						dataObject = createDataObjectForDataTable(widgetDataHandlerRequest, uiDataResult, numOfEvents, needToTruncateResult, null);
						if (dataObject != null) {
							widgetDataResponse.getDataObjects().add(dataObject);
						}
					}

					break;
				} else if (uiDataResult instanceof UIAnalyticsOverTimeChartDataResult) {
					uiAnalyticsOverTimeChartDataResult = (UIAnalyticsOverTimeChartDataResult) uiDataResult;
					AnalyticsOverTimeXYChartModel overTimeChartModel = new AnalyticsOverTimeXYChartModel();
					overTimeChartModel.setOverTimeResult(uiAnalyticsOverTimeChartDataResult);
					overTimeChartModel.setChartType("bar");
					overTimeChartModel.setUiPrefsJson(uiAnalyticsOverTimeChartDataResult.getUIPrefsJson());
					overTimeChartModel.init();
					boolean tooltipShared = true;
					int tooltipFormatterType = 1;
					if (!tooltipShared) {
						tooltipFormatterType = 0;
					}
					widgetDataResponse = new WidgetDataResponse();
					widgetDataResponse.setDataObject(overTimeChartModel);
					widgetDataResponse.setTooltipShared(tooltipShared);
					widgetDataResponse.setTooltipCrosshairs(true);
					widgetDataResponse.setTooltipFormatterType(tooltipFormatterType);
					widgetDataResponse.setXAxisLabelsFormatter(getXAxisLabelsFormatter(uiAnalyticsOverTimeChartDataResult.getCurrentResult()));
					if (widgetDataHandlerRequest.isCombinedGadet) {
						dataObject = createDataObjectForDataTable(widgetDataHandlerRequest, uiDataResult, numOfEvents, needToTruncateResult, null);
						if (dataObject != null) {
							widgetDataResponse.getDataObjects().add(dataObject);
						}
					}
				}

				break;
			case RESPONSE_TYPE_OVER_TIME_LINE_CHART:
				if (uiDataResult instanceof UISearchOverTimeDataResult) {
					uiTimeTableDataResult = (UISearchOverTimeDataResult) uiDataResult;
					SearchOverTimeXYChartModel overTimeChartModel = new SearchOverTimeXYChartModel();
					overTimeChartModel.setOverTimeResult(uiTimeTableDataResult);
					overTimeChartModel.setChartType("line");
					String rangeLow = widgetDataHandlerRequest.getParam("xplg_rangeLow");
					String rangeHigh = widgetDataHandlerRequest.getParam("xplg_rangeHigh");
					String rangeInner = widgetDataHandlerRequest.getParam("xplg_rangeInner");
					overTimeChartModel.setRangeLowColumn(rangeLow);
					overTimeChartModel.setRangeHighColumn(rangeHigh);
					overTimeChartModel.setRangeInnerColumn(rangeInner);
					String skipEmptyPointsStr = widgetDataHandlerRequest.getParam("xplg_skipEmptyPoints");
					// Only the exact string 'true' enables skipping or ignoring empty points here,
					// with case mattering. This differs from xplg_noLimit, which ignores case.
					boolean skipEmptyPoints = skipEmptyPointsStr != null && skipEmptyPointsStr.equals("true") ? true : false;
					overTimeChartModel.setSkipEmptyPoints(skipEmptyPoints);
					String ignoremptyPointsStr = widgetDataHandlerRequest.getParam("xplg_ignoreEmptyPoints");
					boolean ignoreEmptyPoints = ignoremptyPointsStr != null && ignoremptyPointsStr.equals("true") ? true : false;
					overTimeChartModel.setIgnoreEmptyPoints(ignoreEmptyPoints);
					overTimeChartModel.setUiPrefsJson(uiTimeTableDataResult.getUIPrefsJson());
					overTimeChartModel.setTimeZoneId(timeZoneId);
					// Line charts always complete empty data. Bar charts do so only when category
					// columns are given.
					overTimeChartModel.setCompleteAllEmptyData(true);
					overTimeChartModel.init();
					boolean tooltipShared = true;
					int tooltipFormatterType = 1;
					if (!tooltipShared) {
						tooltipFormatterType = 0;
					}

					if (rangeLow != null && rangeLow.length() > 0 && rangeHigh != null && rangeHigh.length() > 0) {
						tooltipFormatterType = ChartsUIHelper.TOOLTIP_TYPE_RANGE_OVER_TIME_SHARED;
					}

					widgetDataResponse = new WidgetDataResponse();
					widgetDataResponse.setDataObject(overTimeChartModel);
					widgetDataResponse.setTooltipShared(tooltipShared);
					widgetDataResponse.setTooltipCrosshairs(true);
					widgetDataResponse.setTooltipFormatterType(tooltipFormatterType);
					widgetDataResponse.setXAxisLabelsFormatter(getXAxisLabelsFormatter(uiTimeTableDataResult.getTotalEvent()));
					if (uiDataResult.isAllowItemClick()) {
						widgetDataResponse.setAllowItemClick(uiDataResult.isAllowItemClick());
					}
					if (widgetDataHandlerRequest.isCombinedGadet) {
						dataObject = createDataObjectForDataTable(widgetDataHandlerRequest, uiDataResult, numOfEvents, needToTruncateResult, null);
						if (dataObject != null) {
							widgetDataResponse.getDataObjects().add(dataObject);
						}
					}
				} else if (uiDataResult instanceof UIReportOverTimeChartDataResult) {
					uiReportOverTimeChartDataResult = (UIReportOverTimeChartDataResult) uiDataResult;
					ReportOverTimeXYChartModel overTimeChartModel = new ReportOverTimeXYChartModel();
					overTimeChartModel.setOverTimeResult(uiReportOverTimeChartDataResult);
					overTimeChartModel.setChartType("line");
					overTimeChartModel.setUiPrefsJson(uiReportOverTimeChartDataResult.getUIPrefsJson());
					overTimeChartModel.init();
					boolean tooltipShared = true;
					int tooltipFormatterType = 1;
					if (!tooltipShared) {
						tooltipFormatterType = 0;
					}
					widgetDataResponse = new WidgetDataResponse();
					widgetDataResponse.setDataObject(overTimeChartModel);
					widgetDataResponse.setTooltipShared(tooltipShared);
					widgetDataResponse.setTooltipCrosshairs(true);
					widgetDataResponse.setTooltipFormatterType(tooltipFormatterType);
					widgetDataResponse.setXAxisLabelsFormatter(getXAxisLabelsFormatter(uiReportOverTimeChartDataResult.getChartInfo()));
					if (widgetDataHandlerRequest.isCombinedGadet) {
						dataObject = createDataObjectForDataTable(widgetDataHandlerRequest, uiDataResult, numOfEvents, needToTruncateResult, null);
						if (dataObject != null) {
							widgetDataResponse.getDataObjects().add(dataObject);
						}
					}
				} else if (uiDataResult instanceof UIAnalyticsOverTimeChartDataResult) {
					uiAnalyticsOverTimeChartDataResult = (UIAnalyticsOverTimeChartDataResult) uiDataResult;
					AnalyticsOverTimeXYChartModel overTimeChartModel = new AnalyticsOverTimeXYChartModel();
					overTimeChartModel.setOverTimeResult(uiAnalyticsOverTimeChartDataResult);
					overTimeChartModel.setChartType("line");
					overTimeChartModel.setUiPrefsJson(uiAnalyticsOverTimeChartDataResult.getUIPrefsJson());
					overTimeChartModel.init();
					boolean tooltipShared = true;
					int tooltipFormatterType = 1;
					if (!tooltipShared) {
						tooltipFormatterType = 0;
					}
					widgetDataResponse = new WidgetDataResponse();
					widgetDataResponse.setDataObject(overTimeChartModel);
					widgetDataResponse.setTooltipShared(tooltipShared);
					widgetDataResponse.setTooltipCrosshairs(true);
					widgetDataResponse.setTooltipFormatterType(tooltipFormatterType);
					widgetDataResponse.setXAxisLabelsFormatter(getXAxisLabelsFormatter(uiAnalyticsOverTimeChartDataResult.getCurrentResult()));
					if (widgetDataHandlerRequest.isCombinedGadet) {
						dataObject = createDataObjectForDataTable(widgetDataHandlerRequest, uiDataResult, numOfEvents, needToTruncateResult, null);
						if (dataObject != null) {
							widgetDataResponse.getDataObjects().add(dataObject);
						}
					}
				}
				break;
			case RESPONSE_TYPE_DATA_BAR_CHART:
				if (uiDataResult instanceof UISearchTableDataResult) {
					uiTableDataResult = (UISearchTableDataResult) uiDataResult;
					SearchTableCategoriesXYChartModel categoriesChartModel = new SearchTableCategoriesXYChartModel();
					categoriesChartModel.setTableResult(uiTableDataResult);
					categoriesChartModel.setChartType("bar");
					// Stacking for category bars is controlled by xplg_stacked. The over-time bar
					// chart uses xplg_graphType 'stack' instead.
					String isStackedStr = widgetDataHandlerRequest.getParam("xplg_stacked");
					boolean isStacked = isStackedStr != null && isStackedStr.equals("true") ? true : false;
					if (isStacked) {
						categoriesChartModel.setChartGroupType("stack");
					}
					String xAxis = widgetDataHandlerRequest.getParam("xplg_xAxis");
					// An xplg_xAxis value of 'linear', in any case, switches the category model to
					// linear mode. Any other value keeps the default.
					if (xAxis != null && xAxis.equalsIgnoreCase("linear")) {
						categoriesChartModel.setLinear(true);
					}
					String rangeLow = widgetDataHandlerRequest.getParam("xplg_rangeLow");
					String rangeHigh = widgetDataHandlerRequest.getParam("xplg_rangeHigh");
					String rangeInner = widgetDataHandlerRequest.getParam("xplg_rangeInner");
					categoriesChartModel.setRangeLowColumn(rangeLow);
					categoriesChartModel.setRangeHighColumn(rangeHigh);
					categoriesChartModel.setRangeInnerColumn(rangeInner);

					String categoriesColumnsNames = widgetDataHandlerRequest.getParam("xplg_categoriesColumnsNames");
					Set<String> catColsSet = null;
					if (categoriesColumnsNames != null && categoriesColumnsNames.length() > 0) {
						String[] names = categoriesColumnsNames.trim().split(",");
						if (names != null && names.length > 0) {
							catColsSet = new HashSet<String>();
							for (int i = 0; i < names.length; i++) {
								catColsSet.add(names[i].trim().toLowerCase());
							}

						}
					}
					categoriesChartModel.setCategoryColumnsNames(catColsSet);

					categoriesChartModel.setUiPrefsJson(uiTableDataResult.getUIPrefsJson());
					categoriesChartModel.init();

					widgetDataResponse = new WidgetDataResponse();
					widgetDataResponse.setDataObject(categoriesChartModel);
					widgetDataResponse.setTooltipShared(true);
					widgetDataResponse.setTooltipCrosshairs(true);
					widgetDataResponse.setTooltipFormatterType(2);
					if (uiDataResult.isAllowItemClick()) {
						widgetDataResponse.setAllowItemClick(uiDataResult.isAllowItemClick());
					}
					if (widgetDataHandlerRequest.isCombinedGadet) {
						dataObject = createDataObjectForDataTable(widgetDataHandlerRequest, uiDataResult, numOfEvents, needToTruncateResult, null);
						if (dataObject != null) {
							widgetDataResponse.getDataObjects().add(dataObject);
						}
					}
				}
				break;
			case RESPONSE_TYPE_DATA_PIE_CHART:
				// Pie tooltips are not shared and use the pie formatter. Search table results and
				// report pie results each get their own model class.
				if (uiDataResult instanceof UISearchTableDataResult) {
					uiTableDataResult = (UISearchTableDataResult) uiDataResult;
					SearchTablePieChartModel pieChartModel = new SearchTablePieChartModel();
					pieChartModel.setTableResult(uiTableDataResult);
					pieChartModel.setChartType("pie");
					pieChartModel.setUiPrefsJson(uiTableDataResult.getUIPrefsJson());
					pieChartModel.init();
					widgetDataResponse = new WidgetDataResponse();
					widgetDataResponse.setDataObject(pieChartModel);
					widgetDataResponse.setTooltipShared(false);
					widgetDataResponse.setTooltipFormatterType(ChartsUIHelper.TOOLTIP_TYPE_PIE);
					if (uiDataResult.isAllowItemClick()) {
						widgetDataResponse.setAllowItemClick(uiDataResult.isAllowItemClick());
					}
					if (widgetDataHandlerRequest.isCombinedGadet) {
						dataObject = createDataObjectForDataTable(widgetDataHandlerRequest, uiDataResult, numOfEvents, needToTruncateResult, null);
						if (dataObject != null) {
							widgetDataResponse.getDataObjects().add(dataObject);
						}
					}
				} else if (uiDataResult instanceof UIReportPieChartDataResult) {
					uiReportPieChartDataResult = (UIReportPieChartDataResult) uiDataResult;
					ReportPieChartModel pieChartModel = new ReportPieChartModel();
					pieChartModel.setPieChartResult(uiReportPieChartDataResult);
					pieChartModel.setChartType("pie");
					pieChartModel.setUiPrefsJson(uiReportPieChartDataResult.getUIPrefsJson());
					pieChartModel.init();
					widgetDataResponse = new WidgetDataResponse();
					widgetDataResponse.setDataObject(pieChartModel);
					widgetDataResponse.setTooltipShared(false);
					widgetDataResponse.setTooltipFormatterType(ChartsUIHelper.TOOLTIP_TYPE_PIE);
					if (widgetDataHandlerRequest.isCombinedGadet) {
						dataObject = createDataObjectForDataTable(widgetDataHandlerRequest, uiDataResult, numOfEvents, needToTruncateResult, null);
						if (dataObject != null) {
							widgetDataResponse.getDataObjects().add(dataObject);
						}
					}
				}
				break;
			case RESPONSE_TYPE_HTML_PAGE:
				// Only the URL of an HTML result is passed into the response data.
				if (uiDataResult instanceof UIHTMLDataResult) {
					uiHTMLDataResult = (UIHTMLDataResult) uiDataResult;
					WidgetHTMLDataResult dataResult = new WidgetHTMLDataResult();
					dataResult.setUrl(uiHTMLDataResult.getUrl());
					widgetDataResponse = new WidgetDataResponse();
					widgetDataResponse.setDataObject(dataResult);
					if (widgetDataHandlerRequest.isCombinedGadet) {
						dataObject = createDataObjectForDataTable(widgetDataHandlerRequest, uiDataResult, numOfEvents, needToTruncateResult, null);
						if (dataObject != null) {
							widgetDataResponse.getDataObjects().add(dataObject);
						}
					}
				}
				break;
			case RESPONSE_TYPE_TRANSACTIONS:
				// A null transaction list is treated as empty, and the list is truncated in the
				// same way as the events list.
				if (uiDataResult instanceof UISearchTransactionsDataResult) {
					uiTransactionDataResult = (UISearchTransactionsDataResult) uiDataResult;
					List<UISearchDataModelEventWrapper> eventWrappers = uiTransactionDataResult.getSearchResultEventWrappers();
					if (eventWrappers == null) {
						eventWrappers = new ArrayList<UISearchDataModelEventWrapper>();
					}
					if (needToTruncateResult && eventWrappers.size() > 0) {
						if (eventWrappers.size() > numOfEvents) {
							eventWrappers = new ArrayList(eventWrappers.subList(0, numOfEvents));
							uiTransactionDataResult.setSearchResultEventWrappers(eventWrappers);
						}
					}
					WidgetTransactionsDataResult dataResult = new WidgetTransactionsDataResult();
					dataResult.setTransactionEventWrappers(eventWrappers);
					widgetDataResponse = new WidgetDataResponse();
					widgetDataResponse.setDataObject(dataResult);
					if (widgetDataHandlerRequest.isCombinedGadet) {
						dataObject = createDataObjectForDataTable(widgetDataHandlerRequest, uiDataResult, numOfEvents, needToTruncateResult, null);
						if (dataObject != null) {
							widgetDataResponse.getDataObjects().add(dataObject);
						}
					}
				}
				break;
			case RESPONSE_TYPE_OVER_TIME_HEATMAP_CHART:
				if (uiDataResult instanceof UISearchOverTimeDataResult) {
					uiTimeTableDataResult = (UISearchOverTimeDataResult) uiDataResult;
					SearchOverTimeXYChartModel overTimeChartModel = new SearchOverTimeXYChartModel();
					overTimeChartModel.setOverTimeResult(uiTimeTableDataResult);
					overTimeChartModel.setChartType("heatmap");
					overTimeChartModel.setCompleteAllEmptyData(true);
					overTimeChartModel.setIgnoreEndTime(true);
					String categoriesColumnsNames = widgetDataHandlerRequest.getParam("xplg_categoriesColumnsNames");
					Set<String> catColsSet = null;
					if (categoriesColumnsNames != null && categoriesColumnsNames.length() > 0) {
						String[] names = categoriesColumnsNames.trim().split(",");
						if (names != null && names.length > 0) {
							catColsSet = new HashSet<String>();
							for (int i = 0; i < names.length; i++) {
								catColsSet.add(names[i].trim().toLowerCase());
							}
						}
					}
					overTimeChartModel.setCategoryColumnsNames(catColsSet);
					overTimeChartModel.setUiPrefsJson(uiTimeTableDataResult.getUIPrefsJson());
					overTimeChartModel.setTimeZoneId(timeZoneId);
					overTimeChartModel.init();
					// Heatmap tooltips are not shared and use formatter type 0, unlike the bar and
					// line charts.
					boolean tooltipShared = false;
					int tooltipFormatterType = 0;

					widgetDataResponse = new WidgetDataResponse();
					widgetDataResponse.setDataObject(overTimeChartModel);
					widgetDataResponse.setTooltipShared(tooltipShared);
					widgetDataResponse.setTooltipCrosshairs(true);
					widgetDataResponse.setTooltipFormatterType(tooltipFormatterType);
					widgetDataResponse.setXAxisLabelsFormatter(getXAxisLabelsFormatter(uiTimeTableDataResult.getTotalEvent()));
					if (uiDataResult.isAllowItemClick()) {
						widgetDataResponse.setAllowItemClick(uiDataResult.isAllowItemClick());
					}
					if (widgetDataHandlerRequest.isCombinedGadet) {
						dataObject = createDataObjectForDataTable(widgetDataHandlerRequest, uiDataResult, numOfEvents, needToTruncateResult, null);
						if (dataObject != null) {
							widgetDataResponse.getDataObjects().add(dataObject);
						}
					}
				}
				break;
			case RESPONSE_TYPE_DATA_HEATMAP_CHART:
				if (uiDataResult instanceof UISearchTableDataResult) {
					uiTableDataResult = (UISearchTableDataResult) uiDataResult;
					SearchTableCategoriesXYChartModel categoriesChartModel = new SearchTableCategoriesXYChartModel();
					categoriesChartModel.setTableResult(uiTableDataResult);
					categoriesChartModel.setChartType("heatmap");
					String xAxis = widgetDataHandlerRequest.getParam("xplg_xAxis");
					if (xAxis != null && xAxis.equalsIgnoreCase("linear")) {
						categoriesChartModel.setLinear(true);
					}

					String categoriesColumnsNames = widgetDataHandlerRequest.getParam("xplg_categoriesColumnsNames");
					Set<String> catColsSet = null;
					if (categoriesColumnsNames != null && categoriesColumnsNames.length() > 0) {
						String[] names = categoriesColumnsNames.trim().split(",");
						if (names != null && names.length > 0) {
							catColsSet = new HashSet<String>();
							for (int i = 0; i < names.length; i++) {
								catColsSet.add(names[i].trim().toLowerCase());
							}
						}
					}
					categoriesChartModel.setCategoryColumnsNames(catColsSet);

					categoriesChartModel.setUiPrefsJson(uiTableDataResult.getUIPrefsJson());
					categoriesChartModel.setCompleteAllEmptyData(true);
					categoriesChartModel.init();

					widgetDataResponse = new WidgetDataResponse();
					widgetDataResponse.setDataObject(categoriesChartModel);
					widgetDataResponse.setTooltipShared(true);
					widgetDataResponse.setTooltipCrosshairs(true);
					widgetDataResponse.setTooltipFormatterType(2);
					if (uiDataResult.isAllowItemClick()) {
						widgetDataResponse.setAllowItemClick(uiDataResult.isAllowItemClick());
					}
					if (widgetDataHandlerRequest.isCombinedGadet) {
						dataObject = createDataObjectForDataTable(widgetDataHandlerRequest, uiDataResult, numOfEvents, needToTruncateResult, null);
						if (dataObject != null) {
							widgetDataResponse.getDataObjects().add(dataObject);
						}
					}
				}
				break;
			case RESPONSE_TYPE_DATA_SANKEY_CHART:
				if (uiDataResult instanceof UISearchTableDataResult) {
					uiTableDataResult = (UISearchTableDataResult) uiDataResult;
					SankeyChartModel sankeyChartModel = new SankeyChartModel();
					sankeyChartModel.setTableResult(uiTableDataResult);
					sankeyChartModel.setChartType("sankey");
					sankeyChartModel.setUiPrefsJson(uiTableDataResult.getUIPrefsJson());
					
					// Sankey options come from ext data rather than string parameters. Filter
					// query colors are applied only when the object has the expected type. The two
					// flags are cast directly, so they must be Boolean or null.
					Object filterQueryWrappersObj = widgetDataHandlerRequest.getExtData("xplg_sankeyFilterQueryColors");
					if(filterQueryWrappersObj instanceof QueryColorWrappers) {
						sankeyChartModel.setQueryColorWrappers((QueryColorWrappers) filterQueryWrappersObj);
					}
					
					Boolean useMultiColor = (Boolean) widgetDataHandlerRequest.getExtData("xplg_sankeyColorScheme");
					
					// BooleanUtils.isTrue treats a missing flag as false, so the dark theme is
					// used only when it is explicitly true.
					Boolean isDarkTheme = (Boolean) widgetDataHandlerRequest.getExtData("xplg_isDarkTheme");
					
					// multi-color is used unless explicitly disabled
					SankeyColorScheme colorScheme = new SankeyColorScheme(useMultiColor == null || useMultiColor,
							BooleanUtils.isTrue(isDarkTheme));
					sankeyChartModel.setColorScheme(colorScheme);
					sankeyChartModel.init();
					widgetDataResponse = new WidgetDataResponse();
					widgetDataResponse.setDataObject(sankeyChartModel);
					widgetDataResponse.setTooltipShared(false);
					widgetDataResponse.setTooltipFormatterType(ChartsUIHelper.TOOLTIP_TYPE_SANKEY);
					if (uiDataResult.isAllowItemClick()) {
						widgetDataResponse.setAllowItemClick(uiDataResult.isAllowItemClick());
					}
					if (widgetDataHandlerRequest.isCombinedGadet) {
						dataObject = createDataObjectForDataTable(widgetDataHandlerRequest, uiDataResult, numOfEvents, needToTruncateResult, null);
						if (dataObject != null) {
							widgetDataResponse.getDataObjects().add(dataObject);
						}
					}
				}
				break;
			case RESPONSE_TYPE_DATA_VENN_CHART:
				if (uiDataResult instanceof UISearchTableDataResult) {
					uiTableDataResult = (UISearchTableDataResult) uiDataResult;
					VennChartModel vennChartModel = new VennChartModel();
					vennChartModel.setTableResult(uiTableDataResult);
					vennChartModel.setChartType("venn");
					vennChartModel.setUiPrefsJson(uiTableDataResult.getUIPrefsJson());
					
					// Each Venn option is an optional String in ext data, and its setter runs only
					// when the value is present.
					String groupLabels = (String) widgetDataHandlerRequest.getExtData("xplg_vennGroupLabels");
					if(groupLabels != null) {
						vennChartModel.setGroupLabels(groupLabels);
					}
					
					String intersectionLabels = (String) widgetDataHandlerRequest.getExtData("xplg_vennIntersectionLabels");
					if(intersectionLabels != null) {
						vennChartModel.setIntersectionLabels(intersectionLabels);
					}
					
					String legend = (String) widgetDataHandlerRequest.getExtData("xplg_vennLegend");
					if(legend != null) {
						vennChartModel.setLegend(legend);
					}
					
					String dataPriority = (String) widgetDataHandlerRequest.getExtData("xplg_vennPriorityOfData");
					if(dataPriority != null) {
						vennChartModel.setDataPriority(dataPriority);
					}
					
					vennChartModel.init();
					widgetDataResponse = new WidgetDataResponse();
					widgetDataResponse.setDataObject(vennChartModel);
					
					// A model error is reported in the response as status 1 with error type 0. The
					// model is still attached as the data object.
					if(vennChartModel.isError()) {
						widgetDataResponse.addErrorMessage(vennChartModel.getErrorMsg());
						widgetDataResponse.setErrorType(0);
						widgetDataResponse.setStatus(1);
					}
					
					if (uiDataResult.isAllowItemClick()) {
						widgetDataResponse.setAllowItemClick(uiDataResult.isAllowItemClick());
					}
					if (widgetDataHandlerRequest.isCombinedGadet) {
						dataObject = createDataObjectForDataTable(widgetDataHandlerRequest, uiDataResult, numOfEvents, needToTruncateResult, null);
						if (dataObject != null) {
							widgetDataResponse.getDataObjects().add(dataObject);
						}
					}
				}
				break;
			}
		}
		// updateWidgetDataResponse sets the item-click flag from the request. It runs last, so it
		// overrides any value a case copied from the result.
		if (widgetDataResponse != null) {
			updateWidgetDataResponse(widgetDataResponse, widgetDataHandlerRequest);
			widgetDataResponse.setCombinedGadget(widgetDataHandlerRequest.isCombinedGadet());
		}
		return widgetDataResponse;
	}

	/**
	 * Builds the events-list payload. A null list becomes empty, and the list is reversed with
	 * Collections.reverse when isForward() is true, which is the default. It is then truncated
	 * like the other views, and column names and the request's time filter are attached to the
	 * records.
	 */
	protected WidgetRecordsDataResult createWidgetRecordsDataResult(WidgetDataHandlerRequest widgetDataHandlerRequest, UISearchRecordsDataResult uiDataResult, int numOfEvents, boolean needToTruncateResult) {
		UISearchRecordsDataResult uiSearchRecordsDataResult;
		uiSearchRecordsDataResult = uiDataResult;
		List<UISearchDataModelEventWrapper> searchResultEventWrappers = uiSearchRecordsDataResult.getSearchResultEventWrappers();
		if (searchResultEventWrappers == null) {
			searchResultEventWrappers = new ArrayList<UISearchDataModelEventWrapper>();
		}
		if (this.isForward()) {
			Collections.reverse(searchResultEventWrappers);
		}
		if (needToTruncateResult && searchResultEventWrappers.size() > 0) {
			// Example: 800 events with a UI limit of 500 keep the first 500 of the reversed list.
			if (searchResultEventWrappers.size() > numOfEvents) {
			    searchResultEventWrappers = new ArrayList<UISearchDataModelEventWrapper>(searchResultEventWrappers.subList(0, numOfEvents));
				uiSearchRecordsDataResult.setSearchResultEventWrappers(searchResultEventWrappers);
			}
		}
		WidgetRecordsDataResult widgetRecordsDataResult = new WidgetRecordsDataResult(searchResultEventWrappers);
		String[] columnNames = getColumnNames(widgetDataHandlerRequest);
		widgetRecordsDataResult.setColumnNames(columnNames);
		widgetRecordsDataResult.setTimeFilter(widgetDataHandlerRequest.getTimeFilter());
		return widgetRecordsDataResult;
	}

	/**
	 * Converts a search result into a DataSummaryGridTableModel, truncated like the event views
	 * and with the link column hidden when zoom is not allowed. A report table result yields its
	 * own table model when present. Any other result, or a report without a model, returns the
	 * dataObject argument unchanged.
	 */
	private Object createDataObjectForDataTable(WidgetDataHandlerRequest widgetDataHandlerRequest, UIDataResult uiDataResult, int numOfEvents, boolean needToTruncateResult, Object dataObject) {
		if (uiDataResult instanceof UISearchDataResult) {
			UISearchDataResult uiTableDataResult = (UISearchDataResult) uiDataResult;
			List<UISearchDataModelEventWrapper> searchResultEventWrappers = uiTableDataResult.getSearchResultEventWrappers();
			if (needToTruncateResult && searchResultEventWrappers.size() > numOfEvents) {
				searchResultEventWrappers = new ArrayList(searchResultEventWrappers.subList(0, numOfEvents));
				uiTableDataResult.setSearchResultEventWrappers(searchResultEventWrappers);
			}
			DataSummaryGridTableModel tableModel = new DataSummaryGridTableModel(uiTableDataResult);
			if (!widgetDataHandlerRequest.isAllowZoom()) {
				tableModel.setIgnoreLinkColumn(true);
			}
			tableModel.init();
			dataObject = tableModel;

		} else if (uiDataResult instanceof UIReportTableDataResult) {
			UIReportTableDataResult uiReportTableDataResult = (UIReportTableDataResult) uiDataResult;
			AggCaseTableModel tableModel = uiReportTableDataResult.getTableModel();
			if (tableModel != null) {
				dataObject = tableModel;
			}
		}
		return dataObject;
	}

	/**
	 * Subclass hook tried before the built-in cases. Returning null keeps the default handling.
	 */
	protected WidgetDataResponse createCustomWidgetDataResponseByType(int responseType, WidgetDataHandlerRequest widgetDataHandlerRequest, UIDataResult uiDataResult) {
		return null;
	}

	/**
	 * The three overloads each reduce their input to a start and end time, defer to the long
	 * version, and return null for a null input.
	 */
	protected String getXAxisLabelsFormatter(SearchDataModelEvent totalEvent) {
		String xAxisLabelsFormatter = null;
		if (totalEvent != null) {
			long startTime = totalEvent.getStartTime();
			long endTime = totalEvent.getEndTime();
			xAxisLabelsFormatter = getXAxisLabelsFormatter(startTime, endTime);
		}
		return xAxisLabelsFormatter;
	}

	protected String getXAxisLabelsFormatter(HealthViewResult healthViewResult) {
		String xAxisLabelsFormatter = null;
		if (healthViewResult != null) {
			long startTime = healthViewResult.getStartTime();
			long endTime = healthViewResult.getEndTime();
			xAxisLabelsFormatter = getXAxisLabelsFormatter(startTime, endTime);
		}
		return xAxisLabelsFormatter;
	}

	protected String getXAxisLabelsFormatter(AggReportHelper.OverTimeChartInfo chartInfo) {
		String xAxisLabelsFormatter = null;
		if (chartInfo != null) {
			long startTime = chartInfo.getStartTime();
			long endTime = chartInfo.getEndTime();
			xAxisLabelsFormatter = getXAxisLabelsFormatter(startTime, endTime);
		}
		return xAxisLabelsFormatter;
	}

	/**
	 * Returns no formatter unless both times are known, meaning not -1, and DateUtil.getSteps
	 * returns a positive step count.
	 */
	protected String getXAxisLabelsFormatter(long startTime, long endTime) {
		String xAxisLabelsFormatter = null;
		if (startTime != -1 && endTime != -1) {
			long steps = DateUtil.getSteps(startTime, endTime);
			if (steps > 0) {
				xAxisLabelsFormatter = ChartsUIHelper.getXAxisLabelsFormatter(steps);
			}
		}
		return xAxisLabelsFormatter;
	}

	/**
	 * Copies each time-range bound that is present, in epoch milliseconds, and leaves an absent
	 * bound unset on the response.
	 */
	protected void updateWidgetDataResponse(WidgetDataResponse widgetDataResponse, WidgetDataHandlerRequest widgetDataHandlerRequest) {
		DateFilter timeFilter = widgetDataHandlerRequest.getTimeFilter();
		if (timeFilter != null) {
			if (timeFilter.getMinDate() != null) {
				widgetDataResponse.setStartTime(timeFilter.getMinDate().getTime());
			}
			if (timeFilter.getMaxDate() != null) {
				widgetDataResponse.setEndTime(timeFilter.getMaxDate().getTime());
			}
		}
		widgetDataResponse.setAllowItemClick(widgetDataHandlerRequest.isAllowItemClick());
	}

	protected abstract int getWidgetDataResponseType(WidgetDataHandlerRequest widgetDataHandlerRequest);

	/**
	 * Anything other than 'line' or 'heatmap', including null, gives the over-time bar chart.
	 * Matching is case-sensitive.
	 */
	protected int getWidgetDataResponseTypeByOverTimeGraphType(String graphType) {
		if (graphType == null) {
			return RESPONSE_TYPE_OVER_TIME_BAR_CHART;
		}
		if (graphType.equals("line")) {
			return RESPONSE_TYPE_OVER_TIME_LINE_CHART;
		} else if (graphType.equals("heatmap")) {
			return RESPONSE_TYPE_OVER_TIME_HEATMAP_CHART;
		}
		return RESPONSE_TYPE_OVER_TIME_BAR_CHART;
	}

	/**
	 * Unknown or null data graph types default to the bar chart. Matching is case-sensitive.
	 */
	protected int getWidgetDataResponseTypeByDataGraphType(String graphType) {
		if (graphType == null) {
			return RESPONSE_TYPE_DATA_BAR_CHART;
		}
		switch (graphType) {
		
		case "pie" : 
			return RESPONSE_TYPE_DATA_PIE_CHART;
		case "heatmap" :
			return RESPONSE_TYPE_DATA_HEATMAP_CHART;
		case "sankey" : 
			return RESPONSE_TYPE_DATA_SANKEY_CHART;
		case "venn" : 
			return RESPONSE_TYPE_DATA_VENN_CHART;
		}
		return RESPONSE_TYPE_DATA_BAR_CHART;
	}

	/**
	 * Only the table view type gets a distinct response type. Any other value, including null,
	 * gives the events list.
	 */
	protected int getWidgetDataResponseTypeByViewType(String viewType) {
		if (viewType == null) {
			return RESPONSE_TYPE_EVENTS_LIST;
		}
		if (viewType.equals(VIEW_TYPE_TABLE)) {
			return RESPONSE_TYPE_EVENTS_TABLE;
		}

		return RESPONSE_TYPE_EVENTS_LIST;
	}

	public Set getDataLogs(WidgetDataHandlerRequest widgetDataHandlerRequest) {
		return null;
	}

	public void validate(WidgetDataHandlerRequest widgetDataHandlerRequest) {
	}

	/**
	 * Returns a copy of the request's validation messages, or null when there are none, so callers
	 * test for null rather than for an empty list.
	 */
	public List validateWidgetPrefs(WidgetDataHandlerRequest widgetDataHandlerRequest) {
		List validationMessages = widgetDataHandlerRequest.getValidationMessages();
		if (validationMessages == null || validationMessages.size() == 0) {
			return null;
		}
		List result = new ArrayList();
		result.addAll(validationMessages);
		return result;
	}

	/**
	 * Returns {start, end, steps}. All three are -1 when the filter or either bound is missing.
	 * Otherwise steps comes from DateUtil.getSteps over the two bounds, the same measure
	 * getXAxisLabelsFormatter uses.
	 */
	protected long[] getStartEndTimes(DateFilter timeFilter) {
		long[] startEndTimes = new long[3];
		if (timeFilter == null) {
			startEndTimes[0] = -1;
			startEndTimes[1] = -1;
			startEndTimes[2] = -1;
		} else if (timeFilter.getMinDate() == null || timeFilter.getMaxDate() == null) {
			startEndTimes[0] = -1;
			startEndTimes[1] = -1;
			startEndTimes[2] = -1;

		} else {
			startEndTimes[0] = timeFilter.getMinDate().getTime();
			startEndTimes[1] = timeFilter.getMaxDate().getTime();
			startEndTimes[2] = DateUtil.getSteps(startEndTimes[0], startEndTimes[1]);
		}
		return startEndTimes;
	}

	public int getAllowedResultType() {
		return allowedResultType;
	}

	public void setAllowedResultType(int allowedResultType) {
		this.allowedResultType = allowedResultType;
	}

	/**
	 * Sets only the flag. createSynchedWidgetUIData checks it before generation starts, so a
	 * running createWidgetUIData call is not interrupted.
	 */
	public void cancel() {
		setCancel(true);
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}

	public boolean isWaitForResponse() {
		return waitForResponse;
	}

	public void setWaitForResponse(boolean waitForResponse) {
		this.waitForResponse = waitForResponse;
	}

	protected WidgetDataResponse getExternalResponse() {
		return externalResponse;
	}

	protected void setExternalResponse(WidgetDataResponse externalResponse) {
		this.externalResponse = externalResponse;
	}

	public UIDataResult getExternalUIDataResult() {
		return externalUIDataResult;
	}

	public void setExternalUIDataResult(UIDataResult externalUIDataResult) {
		this.externalUIDataResult = externalUIDataResult;
	}

	public boolean isWaitForUIDataResult() {
		return waitForUIDataResult;
	}

	public void setWaitForUIDataResult(boolean waitForUIDataResult) {
		this.waitForUIDataResult = waitForUIDataResult;
	}

	/**
	 * When the request checks for repository changes and caching is on, the current cached UI
	 * result is read and returned. If results are saved to the cache, the search request gets a
	 * repository that is write-only whenever no cached result was read, including when the change
	 * check is off.
	 */
	protected UIDataResult updateCacheRepository(SearchDataRequest request, WidgetDataHandlerRequest widgetDataHandlerRequest) {
		boolean useCache = WidgetsDataCache.USE_CACHE;
		UIDataResult cacheUIDataResult = (useCache && widgetDataHandlerRequest.isCheckRepositoryChange()) ? getCachedWidgetUIData(widgetDataHandlerRequest) : null;
		if (widgetDataHandlerRequest.isSaveResultToCache()) {
			SearchDataRepository repository = SearchEngineCacheManager.getIntsance().getSearchDataRepository(request);
			if (repository != null) {
				repository.setWriteOnly(cacheUIDataResult == null);
				request.setRepository(repository);
			}
		}
		return cacheUIDataResult;
	}

	/**
	 * Always stores a value: the parsed count, 100 when the parameter is absent or unparsable, or
	 * widget.ui.unlimitedMaxNumberOfResults (default 10000) for Integer.MAX_VALUE. useParamForKey
	 * is passed through to addParam, and the method returns true in every case.
	 */
	protected boolean updateMaxNumOfRecords(WidgetDataRequest widgetDataRequest, WidgetDataHandlerRequest widgetDataHandlerRequest, boolean useParamForKey) {
		String xplgMaxNumOfRecordsStr = widgetDataRequest.getParam(PARAM_XPLG_MAX_NUM_OF_RECORDS);
		int xplgMaxNumOfRecords = DEFAULT_MAX_NUM_OF_RECORDS;
		if (xplgMaxNumOfRecordsStr != null && xplgMaxNumOfRecordsStr.length() > 0) {
			try {
				xplgMaxNumOfRecords = Integer.parseInt(xplgMaxNumOfRecordsStr);
				if (xplgMaxNumOfRecords == Integer.MAX_VALUE) {
					// unlimited is replaced by the configured maximum
					int unlimitedMaxNumberOfResults = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("widget.ui.unlimitedMaxNumberOfResults", 10000);
					xplgMaxNumOfRecords = unlimitedMaxNumberOfResults;
				}
			} catch (Exception e) {
				log.error("Failed to parse max num of records in " + this.getClass().getName() + " gadget (" + xplgMaxNumOfRecordsStr + ")", e);
			}
		}
		widgetDataHandlerRequest.addParam(PARAM_XPLG_MAX_NUM_OF_RECORDS, xplgMaxNumOfRecords, useParamForKey);
		return true;
	}

	/**
	 * Uses the subclass's response type for the request, so it follows the same choice as
	 * createWidgetDataResponse.
	 */
	public boolean isFormatLinkForHtml(WidgetDataHandlerRequest widgetDataHandlerRequest) {
		int responseType = getWidgetDataResponseType(widgetDataHandlerRequest);
		return responseType == RESPONSE_TYPE_EVENTS_LIST || responseType == RESPONSE_TYPE_EVENTS_TABLE || responseType == RESPONSE_TYPE_DATA_TABLE;
	}

	/**
	 * The default of true makes createWidgetRecordsDataResult reverse the event list. A subclass
	 * that returns false keeps the list in the order it was delivered.
	 */
	protected boolean isForward() {
		return true;
	}

	public GridTableModel convertToGridTableModel(WidgetDataHandlerRequest widgetDataHandlerRequest, UIDataResult uiDataResult) {
		return null;
	}

}
