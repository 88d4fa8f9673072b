/*
 * Turns the server-side search state of one search page into the UI objects the page renders, and
 * builds the event, table and transaction views for result data. A caller sets the request and
 * config first, then calls setModel, which finds or creates the SearchModel that most other
 * methods read. getUiResponse and getUIState get the UI state and record the current action. The
 * top-panel and left-panel builders read that state and fill one UISearchModel, and some of them
 * branch on the recorded action. executeSearchToGetEvents turns a data diff into a
 * ViewRepresentation and ZalmerioView, which stay in fields for later getters. Static helpers
 * build chart queries and views from InitChartParams, two static maps cache log schemes and log
 * paths for all instances, and further methods save monitors and dashboard gadgets made from the
 * current search.
 */
package zalmerio.middleware.bl.search;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import jakarta.servlet.http.HttpServletRequest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import zalmerio.config.Configuration;
import zalmerio.eye.LbmRequest;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.LogInfo;
import zalmerio.eye.LogsManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.apps.config.AppConfig;
import zalmerio.eye.apps.deploy.AppDeploy;
import zalmerio.eye.apps.manager.AppsManager;
import zalmerio.eye.apps.manager.AppsManagerDataUpgrade;
import zalmerio.eye.apps.manager.PortalGadgetAdminRequest;
import zalmerio.eye.apps.manager.UserAppsManager;
import zalmerio.eye.apps.manager.UserAppsManagerHelper;
import zalmerio.eye.apps.util.AppsAdminHelper;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.index.SearchEngineConfiguration;
import zalmerio.eye.data.index.SearchEngineConfigurationHelper;
import zalmerio.eye.data.index.SearchEngineManager;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.error.ErrorModel;
import zalmerio.eye.reports.health.ui.HealthViewRiskModel;
import zalmerio.eye.search.SearchHistoryManager;
import zalmerio.eye.search.SearchModel;
import zalmerio.eye.search.SearchModelCustomStatus;
import zalmerio.eye.search.SearchModelHelper;
import zalmerio.eye.search.SearchResult;
import zalmerio.eye.search.SearchUtil;
import zalmerio.eye.search.context.DataViewMode;
import zalmerio.eye.search.context.SearchUIInputQueryReplaceContext;
import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.data.SearchDataMetaQuery;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.SearchDataModelMeta;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.data.impl.records.SearchDataModelRecordEvent;
import zalmerio.eye.search.data.impl.records.SearchDataModelRecordsMeta;
import zalmerio.eye.search.data.impl.records.SearchResultRecordsModel;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataRow;
import zalmerio.eye.search.ui.MultiSearchModelHelper;
import zalmerio.eye.search.ui.SearchModelRequest;
import zalmerio.eye.search.ui.SearchResultElement;
import zalmerio.eye.search.ui.SearchResultRecord;
import zalmerio.eye.search.ui.SearchViewHelper;
import zalmerio.eye.search.ui.helper.SearchConfigsHelper;
import zalmerio.eye.search.ui.helper.SearchLinkHelper;
import zalmerio.eye.search.ui.layout.SearchLayoutContext;
import zalmerio.eye.search.ui.model.SearchUITableDataModel;
import zalmerio.eye.search.ui.model.UISearchDataModelEventWrapper;
import zalmerio.eye.search.ui.model.UISearchDataModelRecordEventWrapper;
import zalmerio.eye.search.ui.model.UISearchDataModelTableRowEventWrapper;
import zalmerio.eye.search.ui.model.UISearchDataModelTransactionEventWrapper;
import zalmerio.eye.search.ui.model.plus.SearchPlusModel;
import zalmerio.eye.search.ui.model.plus.SearchPlusQueryFunction;
import zalmerio.eye.search.ui.model.plus.SearchPlusSelectedModel;
import zalmerio.eye.search.ui.model.plus.analytics.SearchPlusAnalyticsModel;
import zalmerio.eye.search.ui.model.plus.column.SearchPlusColumnModel;
import zalmerio.eye.search.ui.model.plus.source.SearchPlusSourceModel;
import zalmerio.eye.search.ui.model.plus.source.SearchPlusSourcesModel;
import zalmerio.eye.search.ui.state.SearchPrefsRequest;
import zalmerio.eye.search.ui.state.SearchUIDataState;
import zalmerio.eye.search.ui.state.SearchUIExecutionState;
import zalmerio.eye.search.ui.state.SearchUIPlusAnalyticFilterState;
import zalmerio.eye.search.ui.state.SearchUIPlusAnalyticState;
import zalmerio.eye.search.ui.state.SearchUIPlusAnalyticsState;
import zalmerio.eye.search.ui.state.SearchUIPlusColumnFilterState;
import zalmerio.eye.search.ui.state.SearchUIPlusColumnState;
import zalmerio.eye.search.ui.state.SearchUIPlusColumnsState;
import zalmerio.eye.search.ui.state.SearchUIPlusFilterState;
import zalmerio.eye.search.ui.state.SearchUIPlusFiltersState;
import zalmerio.eye.search.ui.state.SearchUIPlusQueryFilterState;
import zalmerio.eye.search.ui.state.SearchUIPlusSourceFilterState;
import zalmerio.eye.search.ui.state.SearchUIPlusSourcesState;
import zalmerio.eye.search.ui.state.SearchUIPlusState;
import zalmerio.eye.search.ui.state.SearchUISearchRequestState;
import zalmerio.eye.search.ui.state.SearchUISearchState;
import zalmerio.eye.search.ui.state.SearchUISourceState;
import zalmerio.eye.search.ui.state.SearchUIState;
import zalmerio.eye.search.ui.state.SearchUIViewState;
import zalmerio.eye.search.ui.state.SearchViewUIDataResponse;
import zalmerio.eye.search.ui.state.SearchViewUIDataStateDiff;
import zalmerio.eye.search.ui.state.SearchViewUIResponse;
import zalmerio.eye.search.ui.views.SearchViewOption;
import zalmerio.eye.search.ui.views.SearchViewOptionsGroup;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.UserContextManager;
import zalmerio.eye.site.UserEnvironment;
import zalmerio.eye.site.ui.charts.ZalmeRioChartModel;
import zalmerio.eye.site.ui.charts.models.CategoriesXYChartModel;
import zalmerio.eye.site.ui.charts.models.OverTimeXYChartModel;
import zalmerio.eye.site.ui.charts.models.PieChartModel;
import zalmerio.eye.site.ui.charts.view.ChartsUIHelper;
import zalmerio.eye.site.ui.charts.view.ZalmeRioChart;
import zalmerio.eye.site.ui.charts.view.ZalmeRioChartBuilder;
import zalmerio.eye.site.ui.charts.view.ZalmeRioChartBuilderFactory;
import zalmerio.eye.site.ui.charts.view.ZalmeRioChartImageQuery;
import zalmerio.eye.site.ui.charts.view.ZalmeRioChartQuery;
import zalmerio.eye.site.ui.charts.view.ZalmeRioChartView;
import zalmerio.eye.site.ui.charts.view.js.HighChartsJsZalmeRioChartBuilder;
import zalmerio.eye.site.ui.charts.view.js.ZalmeRioChartJSView;
import zalmerio.eye.site.ui.grid.types.GridValueWrapper;
import zalmerio.eye.site.widgets.ZalmeRioWidgetsManager;
import zalmerio.eye.site.widgets.gadgets.GadgetsAdminHelper;
import zalmerio.eye.site.widgets.view.WidgetsView;
import zalmerio.eye.site.widgets.view.portal.PortalGadget;
import zalmerio.eye.site.widgets.view.portal.PortalStructureWidgetsViewContainer;
import zalmerio.eye.site.widgets.view.portal.PortalWidgetsViewContainer;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.JSONUtil;
import zalmerio.eye.util.ModuleMembersUtil;
import zalmerio.eye.util.Pair;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.WebUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.util.hosts.HostsManager;
import zalmerio.eye.util.hosts.VirtualHostWrapper;
import zalmerio.eye.util.text.MultiTextFormatter;
import zalmerio.eye.util.text.TextFormatter;
import zalmerio.eye.util.text.html.HtmlFormatter;
import zalmerio.middleware.bl.commons.configuration.DefaultTableMeta;
import zalmerio.middleware.bl.commons.configuration.Header;
import zalmerio.middleware.bl.commons.configuration.SimpleSearchEventsTableMeta;
import zalmerio.middleware.bl.commons.configuration.TableConfig;
import zalmerio.middleware.bl.commons.configuration.TableMeta;
import zalmerio.middleware.bl.commons.configuration.TransactionSearchEventsTableMeta;
import zalmerio.middleware.bl.commons.view.ViewRepresentation;
import zalmerio.middleware.bl.commons.view.common.ZalmerioView;
import zalmerio.middleware.bl.commons.view.search.EventsViewRepresentation;
import zalmerio.middleware.bl.commons.view.search.SearchEventsView;
import zalmerio.middleware.bl.commons.view.search.SearchTableView;
import zalmerio.middleware.bl.commons.view.search.SearchTableViewRepresentation;
import zalmerio.middleware.bl.commons.view.search.SearchTransactionsView;
import zalmerio.middleware.bl.commons.view.search.TransactionsViewRepresentation;
import zalmerio.middleware.bl.commons.view.table.TableCell;
import zalmerio.middleware.bl.commons.view.table.TableRow;
import zalmerio.middleware.bl.commons.view.table.TableView;
import zalmerio.middleware.bl.exceptions.MiddlewareIllegalArgumentException;
import zalmerio.middleware.bl.manager.administration.Monitors.MonitorsHandler;
import zalmerio.middleware.bl.manager.administration.Monitors.pojo.SaveSearchMonitorDetailed;
import zalmerio.middleware.bl.manager.administration.comps.scheduler.pojo.SchedulerInterval;
import zalmerio.middleware.bl.manager.administration.savedsearches.pojo.SavedSearch;
import zalmerio.middleware.bl.search.pojo.Chart;
import zalmerio.middleware.bl.search.pojo.ChartIconInfo;
import zalmerio.middleware.bl.search.pojo.ChartPanelOption;
import zalmerio.middleware.bl.search.pojo.ChartPanelOptionsWrapper;
import zalmerio.middleware.bl.search.pojo.ChartTypes;
import zalmerio.middleware.bl.search.pojo.ColumnInfo;
import zalmerio.middleware.bl.search.pojo.GetDataParams;
import zalmerio.middleware.bl.search.pojo.InitChartParams;
import zalmerio.middleware.bl.search.pojo.LoadMoreItem;
import zalmerio.middleware.bl.search.pojo.SearchAnalytic;
import zalmerio.middleware.bl.search.pojo.SearchAnalyticTable;
import zalmerio.middleware.bl.search.pojo.SearchColumn;
import zalmerio.middleware.bl.search.pojo.SearchContext;
import zalmerio.middleware.bl.search.pojo.SearchErrorState;
import zalmerio.middleware.bl.search.pojo.SearchExecutionState;
import zalmerio.middleware.bl.search.pojo.SearchHistory;
import zalmerio.middleware.bl.search.pojo.SearchHistoryItem;
import zalmerio.middleware.bl.search.pojo.SearchItem;
import zalmerio.middleware.bl.search.pojo.SearchLogScheme;
import zalmerio.middleware.bl.search.pojo.SearchParams;
import zalmerio.middleware.bl.search.pojo.SearchRequest;
import zalmerio.middleware.bl.search.pojo.SearchSaveFormResult;
import zalmerio.middleware.bl.search.pojo.SearchSource;
import zalmerio.middleware.bl.search.pojo.SearchState;
import zalmerio.middleware.bl.search.pojo.SearchSummary;
import zalmerio.middleware.bl.search.pojo.SourceInfoRow;
import zalmerio.middleware.bl.search.pojo.UIModelChartParams;
import zalmerio.middleware.bl.search.pojo.UISearchModel;
import zalmerio.middleware.bl.search.pojo.UIVisualChartParams;
import zalmerio.middleware.bl.search.pojo.config.SearchConfigObject;
import zalmerio.middleware.bl.search.pojo.config.SearchConfigObjects;
import zalmerio.middleware.bl.search.pojo.config.SearchConfigWrapper;
import zalmerio.middleware.bl.search.pojo.enums.AnalyticsAction;
import zalmerio.middleware.bl.search.pojo.enums.ColumnAction;
import zalmerio.middleware.bl.search.pojo.enums.ColumnType;
import zalmerio.middleware.bl.search.pojo.enums.LoadMoreType;
import zalmerio.middleware.bl.search.pojo.enums.SeverityColor;
import zalmerio.middleware.bl.search.pojo.enums.SourceType;
import zalmerio.middleware.bl.search.pojo.eventtable.CellItemMeta;
import zalmerio.middleware.bl.search.pojo.eventtable.SearchCell;
import zalmerio.middleware.bl.search.pojo.eventtable.SearchEvent;
import zalmerio.middleware.bl.search.pojo.eventtable.SearchTransaction;
import zalmerio.middleware.bl.search.pojo.forms.Gadget;
import zalmerio.middleware.bl.search.pojo.forms.SaveGadgetResp;
import zalmerio.middleware.bl.search.pojo.searchfilters.SearchAnalyticsFilter;
import zalmerio.middleware.bl.search.pojo.searchfilters.SearchColumnFilter;
import zalmerio.middleware.bl.search.pojo.searchfilters.SearchFilter;
import zalmerio.middleware.bl.search.pojo.searchfilters.SearchQueryFilter;
import zalmerio.middleware.bl.search.pojo.searchfilters.SearchSourceFilter;
import zalmerio.middleware.bl.search.pojo.searchpanels.ChartPanel;
import zalmerio.middleware.bl.search.pojo.searchpanels.DataViewState;
import zalmerio.middleware.bl.search.pojo.searchpanels.SearchAnalyticsPanel;
import zalmerio.middleware.bl.search.pojo.searchpanels.SearchColumnsPanel;
import zalmerio.middleware.bl.search.pojo.searchpanels.SearchFilterPanel;
import zalmerio.middleware.bl.search.pojo.searchpanels.SearchPanel;
import zalmerio.middleware.bl.search.pojo.searchpanels.UpdateViewParams;

/**
 * Instance fields carry state from one call to the next: the request, config and model set up
 * front, the action taken from the last UI response, and the views built from the last data
 * response. The static caches and constants are shared by every instance.
 */
public class SearchHandler {
	
	// protected and final attrs
	protected final String trixSimpleTableConfigPath = Configuration.ZALMERIO_ROOT_PATH + "conf/resources/search/views/system/trix/trixSimpleEventsTable.json";
	/**
	 * Table layout for plain record results. Unlike the trix layout, its single header is retyped
	 * from the search model in createSimpleEventTableView.
	 */
	protected final String simpleTableConfigPath = Configuration.ZALMERIO_ROOT_PATH + "conf/resources/search/views/system/simpleEventsTable.json";
	/**
	 * Table layout for transaction results, used when the useTableForTransactions property is on.
	 */
	protected final String transactionTableConfigPath = Configuration.ZALMERIO_ROOT_PATH + "conf/resources/search/views/system/transactionEventsTable.json";
	// public and final attrs
	public static final String SEARCH_EVENTS_TABLE_CONFIG_PATH = Configuration.ZALMERIO_ROOT_PATH
			+ "conf/resources/search/views/system/searchEventsTable.json";
	/**
	 * Absolute path built from the configured root; it is not read anywhere in this class.
	 */
	public static final String TRANSACTION_SIMPLE_TABLE_CONFIG_PATH = Configuration.ZALMERIO_ROOT_PATH
			+ "conf/resources/search/views/system/transactionSimpleEventsTable.json";
	/**
	 * Points at the same file as the instance field trixSimpleTableConfigPath.
	 */
	public static final String TRIX_SIMPLE_TABLE_CONFIG_PATH = Configuration.ZALMERIO_ROOT_PATH
			+ "conf/resources/search/views/system/trix/trixSimpleEventsTable.json";
	/**
	 * Relative form of the default chart parameters path. getDefaultUIRequestChartParams reads the
	 * absolute, non-final PATH_TO_DEFAULT_CHART_UI_PARAMS instead.
	 */
	public static final String PATH_TO_DEFAULT_CHART_UI_CONF = "conf/resources/charts/defaultChartVisualParams.json";
	/**
	 * Config id used by getSearchConfigObject when neither the named config nor the inline config
	 * gives a usable object.
	 */
	public static final String SEARCH_PAGE_DEFAULT_CONFIG_ID = "searchPageDefault";
	// public static and non final attrs
	public static String PATH_TO_DEFAULT_CHART_UI_PARAMS = Configuration.ZALMERIO_ROOT_PATH
			+ "conf/resources/charts/defaultChartVisualParams.json";
	
	public static String SEARCH_MODEL = "SearchModel";
	public static String SEARCH_ID_HEADER = "searchId";
	// final attrs
	private static final int MAX_CHARS_PER_ITEM_LABEL = 25;
	/**
	 * Sort keys passed to SearchModel.getSearchHistoryListSize to get how many recent and how many
	 * popular history entries to show.
	 */
	private static final String SORT_BY_TIMESTAMP = "timestamp";
	private static final String SORT_BY_EXECUTIONS = "executions";
	/**
	 * Form type keys. getForm compares its argument with MONITOR, GADGET and SAVE_SEARCH ignoring
	 * case.
	 */
	public static final String MONITOR = "monitor";
	public static final String GADGET = "gadget";
	public static final String SAVE_SEARCH = "savesearch";
	public static final String LINK = "link";
	public static final String ICON = "icon";
	/**
	 * Icon name placed in the extra link cell that is appended to table rows when any row carries
	 * links. It is read from properties once, when the class loads.
	 */
	public static final String LINK_ICON_NAME = Configuration.getInstance().getPropertiesManager()
			.getProperty("zalmerio.eye.search.link.icon.name", "gi-zom-in-loop");
	/**
	 * Chart width in pixels that getChartQuery uses when the window width is the -1 default.
	 */
	private static final int NARROW_GRAPH_WIDTH = 850;
	/**
	 * Chart height in pixels that getChartQuery uses when the window height is the -1 default.
	 */
	private static final int SHORT_GRAPH_HEIGHT = 220;
	/**
	 * Option and option-group labels longer than this many characters are cut to this length and
	 * then "..." is added.
	 */
	public static int MAX_CHARS_IN_OPTIONS_GROUP_LABEL = 12;
	/**
	 * Seconds a built log scheme stays in GLOBAL_SCHEMES. The value is read once when the class
	 * loads, so the cache keeps that expiry for as long as the class is loaded.
	 */
	public static int TIME_TO_CACHE_SEARCH_SCHEME = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsInt("zalmerio.eye.search.time.to.cache.scheme.in.seconds", 300);
	/**
	 * Scheme cache keyed by log id, or by UNPARSED_SCHEME_ID for unparsed records. Each entry is
	 * dropped a fixed time after it is written, and all handler instances share it.
	 */
	private static Cache<String, SearchLogScheme> GLOBAL_SCHEMES = CacheBuilder.newBuilder()
			.expireAfterWrite(TIME_TO_CACHE_SEARCH_SCHEME, TimeUnit.SECONDS).build();
	// public static attrs
	public static HashMap<String, Pair<Long, String>> LOG_ID_TO_LOG_PATH = new HashMap<String, Pair<Long, String>>();
	// private static attrs
	private static HashSet<Integer> QUERY_TYPES = new HashSet<Integer>();
	/**
	 * One shared key for unparsed records. It serves both as the GLOBAL_SCHEMES key and as the
	 * scheme id sent with each event, so unparsed events from every log point at a single
	 * one-column scheme.
	 */
	private static final String UNPARSED_SCHEME_ID = "Unparsed Record";

	static {
		// The set holds each action's ordinal plus one. getAnalyticTable passes it to
		// getQueryFunctions, and the type of each returned function is mapped back with
		// AnalyticsAction.getAnalyticsAction.
		QUERY_TYPES.add(AnalyticsAction.REPLACE.ordinal() + 1);
		QUERY_TYPES.add(AnalyticsAction.OR.ordinal() + 1);
		QUERY_TYPES.add(AnalyticsAction.AND.ordinal() + 1);
	}

	/**
	 * Built once per instance, and only if virtual hosts are enabled when the handler is created.
	 * updateSchemesFromEventWrapper checks it for null before it uses it to find the virtual host
	 * column.
	 */
	private final SearchDataMetaQuery virtualHostMetaQuery = HostsManager.isVirtualHostEnabled()
			? new SearchDataMetaQuery(HostsManager.getVirtualColumnName()) : null;
	/**
	 * Filled on the first getSearchConfigs call and reused for the rest of this instance's life,
	 * so config changes made after that are not seen.
	 */
	private SearchConfigObjects searchConfigObjects = null;
	// protected and public non final attrs
	protected Logger log;
	// private attrs
	private HttpServletRequest request;
	/**
	 * Set by setModel from the request. Many methods dereference it with no null check, so
	 * setModel has to run before them.
	 */
	private SearchModel model;
	private SearchConfigWrapper config;
	/**
	 * Last UI action, recorded by getUIState. getSearchState, getChartPanel and
	 * convertOptionsGroupToOptionsWrapper branch on it, so getUIState must run before them.
	 */
	private String action;
	/**
	 * Output of executeSearchToGetEvents, together with zalmerioView. Both keep their earlier
	 * values when a response brings no data diff, or brings an empty list for table or transaction
	 * data.
	 */
	private ViewRepresentation viewRepresentation;
	private ZalmerioView zalmerioView;
	
	
	// methods
	public SearchHandler() {
		log = Logger.getLogger(SearchHandler.class);
	}


	/**
	 * Does nothing until setModel has run or when the params carry no DataViewState. Otherwise the
	 * state's mode value is mapped through DataViewMode.getDataViewMode and stored on the model.
	 */
	public void setDataViewMode(UpdateViewParams updateViewParams) {
		if(model != null) {
			DataViewState dataViewState = updateViewParams.getDataViewState();
			if(dataViewState != null) {
				model.setDataViewMode(DataViewMode.getDataViewMode(dataViewState.getDataViewMode()));
			}
		}
	}


	public ZalmerioView getZalmerioView() {
		return zalmerioView;
	}


	public void setZalmerioView(ZalmerioView zalmerioView) {
		this.zalmerioView = zalmerioView;
	}


	/**
	 * Must be called before setModel and before any method that reads request parameters or the
	 * user context.
	 */
	public void setRequest(HttpServletRequest req) {
		this.request = req;
	}


	/**
	 * A null config makes every search id lookup in this class use
	 * MultiSearchModelHelper.DUMMY_STRING_REPLACE_WITH_ID.
	 */
	public void setConfig(SearchConfigWrapper config) {
		this.config = config;
	}


	/**
	 * Returns the same id that setModel and getNumOfRecordsPerPage use to find the model in the
	 * request.
	 */
	public String getSearchId() {
		return config != null ? config.getSearchId() : MultiSearchModelHelper.DUMMY_STRING_REPLACE_WITH_ID;
	}


	/**
	 * Looks up the model stored in the request under the search id. Only when none exists does it
	 * build a new one with search history on, the engine's default display date filter and the
	 * request's user context, and store it back so later lookups with the same id find it.
	 */
	public void setModel() {
		String searchId = config != null ? config.getSearchId() : MultiSearchModelHelper.DUMMY_STRING_REPLACE_WITH_ID;
		this.model = MultiSearchModelHelper.getSearchModelFromRequest(request, searchId);
		if ((model == null)) {
			model = SearchModel.createBuilder().addToSearchHistory(true).setSearchId(searchId).build();
			SearchEngineConfiguration searchEngineConfiguration = SearchEngineManager.getInstance().getConfiguration();
			DateFilter defaultDisplayDateFilter = 
					SearchEngineConfigurationHelper.getDefaultDisplayDateFilter(model, searchEngineConfiguration);
			model.setTimeFilter(defaultDisplayDateFilter);
			UserContext userContext = UserEnvironment.getUserContext(request);
			model.setUserContext(userContext);
			MultiSearchModelHelper.updateModelInRequest(request, model, searchId);
		}
	}
	
	
	/**
	 * Turns the incoming request into a SearchModelRequest, then lets SearchModelHelper resolve
	 * the model for the given search id.
	 */
	public SearchModel createSearchModel(SearchRequest request, UserContext userContext, String searchId) throws Exception {
		SearchModelRequest searchModelRequest = createSearchModelRequest(request, userContext);
		return SearchModelHelper.getSearchModel(searchModelRequest, searchId);
	}
	
	
	/**
	 * Normalises the query text, works out the time range, fixes a default requester type and
	 * picks a user context, then copies everything into a new SearchModelRequest.
	 */
	public SearchModelRequest createSearchModelRequest(SearchRequest request, UserContext userContext) throws Exception {
		String searchQuery = request.getSearchQuery();
		// HTML unescaping runs before the placeholder tokens are replaced, so characters that come
		// from placeholders are not unescaped a second time. For example, "a &amp; b" becomes "a &
		// b".
		if (searchQuery != null && request.isUnescapeHtml()) {
			searchQuery = StringEscapeUtils.unescapeHtml4(searchQuery);
		}

		String inClause = request.getInClause();
		// The in clause is added only when both it and the query are non-empty. Query "error" with
		// in clause "in logs" becomes "error in logs", and an empty query drops the in clause.
		if (searchQuery != null && searchQuery.length() > 0 && inClause != null && inClause.length() > 0) {
			searchQuery += (" " + inClause);
		}
		if (searchQuery != null) {
			// Each placeholder token is replaced by the literal character it is named for: double
			// quote, apostrophe, backslash and ampersand.
			searchQuery = ZalmerioUtil.replaceAll(searchQuery, "XPLG_QUOTE", "\"");
			searchQuery = ZalmerioUtil.replaceAll(searchQuery, "XPLG_APOS", "'");
			searchQuery = ZalmerioUtil.replaceAll(searchQuery, "XPLG_BACKSLASH", "\\");
			searchQuery = ZalmerioUtil.replaceAll(searchQuery, "XPLG_AMPERSAND", "&");
		}

		String fixedInterval = request.getFixedInterval();
		String fixedIntervalForCacheSearch = request.getFixedIntervalForCacheSearch();
		long startTime = request.getStartTime();
		long endTime = request.getEndTime();
		// The full date strings are used only when there is no fixed interval and both numeric
		// times are zero or negative. In every other case the numeric times pass through
		// unchanged.
		if((
				fixedInterval == null ||
				fixedInterval.length() == 0)
				&&
				(
						startTime <= 0 &&
						endTime <= 0
				))
		{
			String startTimeStr = request.getStartTimeFullStr();
			String endTimeStr = request.getEndTimeFullStr();
			if((
					startTimeStr != null &&
					startTimeStr.length() > 0)
					&&
					(
							endTimeStr != null &&
			endTimeStr.length() > 0)
					) {
				// A missing format falls back to DateUtil.dateFormat. Both fields are assigned
				// only after both strings have parsed, so if either parse fails, the exception is
				// swallowed and neither time changes.
				String dateFormat = request.getDateFormat();
				if(dateFormat == null || dateFormat.length() == 0) {
					dateFormat = DateUtil.dateFormat;
				}
				try {
					SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
					java.util.Date minDate = sdf.parse(startTimeStr);
					java.util.Date maxDate = sdf.parse(endTimeStr);
					startTime = minDate.getTime();
					endTime = maxDate.getTime();
				} catch (Exception t) {}
			}
		}

		boolean isSavedSearchActivation = request.isSavedSearchActivation();
		boolean roundCustomDates = request.isRoundCustomDates();

		String requesterTypeStr = request.getRequesterType();
		// A missing, blank or unparseable value, or an explicit 0, ends up as requester type 1,
		// and a parse failure is logged. For example, "3" gives 3, while "abc" is logged and gives
		// 1.
		int requesterType = 0;
		if(requesterTypeStr != null && requesterTypeStr.length() > 0) {
			try {
				requesterType = Integer.parseInt(requesterTypeStr);
			} catch (Throwable t) {
				log.error("Failed to parse requester type " + requesterTypeStr, t);
			}
		}
		//default requester type
		if(requesterType == 0) requesterType = 1;

		boolean validateCacheTimes = request.isValidateCacheTimes();

		SearchModelRequest searchModelRequest = new SearchModelRequest();
		searchModelRequest.setSearchQuery(searchQuery);
		searchModelRequest.setFixedInterval(fixedInterval);
		// The interval for cache searches is set only when it is non-empty; otherwise
		// SearchModelRequest keeps its own default.
		if(fixedIntervalForCacheSearch != null && fixedIntervalForCacheSearch.length() > 0) {
			searchModelRequest.setFixedIntervalForCacheSearch(fixedIntervalForCacheSearch);
		}
		searchModelRequest.setStartTime(startTime);
		searchModelRequest.setEndTime(endTime);
		searchModelRequest.setSavedSearchActivation(isSavedSearchActivation);
		searchModelRequest.setRoundCustomDates(roundCustomDates);
		searchModelRequest.setRequesterType(requesterType);
		searchModelRequest.setValidateCacheTimes(validateCacheTimes);

		// An explicit user context wins. Without one, the context of the named owner is looked up,
		// and if there is no owner name either, no context is set.
		if(userContext != null) {
			searchModelRequest.setUserContext(userContext);
		} else {
			if(request.getOwner() != null && request.getOwner().length() > 0) {
				UserContext ownerUserContext = UserContextManager.getInstance().getUserContext(request.getOwner());
				searchModelRequest.setUserContext(ownerUserContext);
			}
		}
		
		return searchModelRequest;
	}


	/**
	 * Decodes the &amp; and &quot; entities and the placeholder tokens, then cuts the result to
	 * MAX_CHARS_PER_ITEM_LABEL. For example, a 30-character decoded name becomes its first 25
	 * characters plus "...".
	 */
	private String getDisplayName(String name) {
		
		if(name != null) {
			name = ZalmerioUtil.replaceAll(name,"&amp;", "&");
			name = ZalmerioUtil.replaceAll(name,"&quot;", "\"");
			name = ZalmerioUtil.replaceAll(name,"XPLG_APOS", "'");
			name = ZalmerioUtil.replaceAll(name,"XPLG_BACKSLASH", "\\");
			name = ZalmerioUtil.replaceAll(name,"XPLG_QUOTE", "\"");
		}
		
		return getDisplayName(name, MAX_CHARS_PER_ITEM_LABEL);
	}


	/**
	 * Names longer than maxChars become their first maxChars characters plus "...", so the result
	 * is maxChars + 3 long. Null and shorter names come back unchanged. With maxChars 12,
	 * "application.log.old" becomes "application...." (the first 12 characters are
	 * "application.").
	 */
	private String getDisplayName(String name, int maxChars) {
		
		if(name != null && name.length() > maxChars)
		{
			return name.substring(0, maxChars) + "...";
		}
		return name;
	}


	/**
	 * Returns null when no request has been set or params is null; otherwise SearchViewHelper
	 * updates the model stored in the request and returns the UI response.
	 */
	public SearchViewUIResponse getUiResponse(SearchParams params) {
		if(request == null || params == null) {
			return null;
		}
		
		return SearchViewHelper.updateSearchModel(request, params, true, true);
	}


	/**
	 * Always sets an error state on res, so res must not be null. It is a filled-in state and the
	 * result is true when the response reports an error query; otherwise it is a new
	 * SearchErrorState(false) and the result is false.
	 */
	public boolean isErrorQuery(SearchViewUIResponse uiResponse, UISearchModel res) {
		if(uiResponse != null && uiResponse.isErrorQuery())
		{
			SearchErrorState errorState = new SearchErrorState();
			errorState.setErrQuery(true);
			errorState.setErrorMessage(uiResponse.getErrorMessage());
			String errQueryStr = uiResponse.getErrorQueryStr();
			errorState.setErrorQuery(errQueryStr);
			errorState.setErrorTitle(uiResponse.getErrorTitle());
			res.setErrorState(errorState);
			return true;
		}
		res.setErrorState(new SearchErrorState(false));
		return false;
	}

	
	/**
	 * Records the response's action, or an empty string when there is no response, as a side
	 * effect. Later panel builders read that action.
	 */
	public SearchUIState getUIState(SearchViewUIResponse uiResponse) {
		if(uiResponse == null)
		{
			action = "";
			return null;
		}
		action = uiResponse.getAction();
		
		return uiResponse.getUiState();
	}
	
	
	public SearchUIPlusState getSearchState(SearchUIState uiState) {
		if(uiState == null) {
			return null;
		}
		return uiState.getPlusState();
	}
	
	
	/**
	 * Copies the five running flags into a new SearchExecutionState. If the UI state or its
	 * execution state is missing, uiSearchModel keeps whatever execution state it already had.
	 */
	public void getExecutionState(SearchUIState uiState, UISearchModel uiSearchModel) {
		if(uiState == null) {
			return;
		}
		SearchUIExecutionState executionState = uiState.getExecutionState();
		
		if(executionState == null) {
			return;
		}

		SearchExecutionState state = new SearchExecutionState();
		state.setSearchRunning(executionState.isSearchRunning());
		state.setSourcesRunning(executionState.isSourcesRunning());
		state.setDataRunning(executionState.isDataRunning());
		state.setColumnsRunning(executionState.isColumnsRunning());
		state.setAnalyticsRunning(executionState.isAnalyticsRunning());
		uiSearchModel.setExecutionState(state);
	}
	
	
	/**
	 * Builds the search term twice: once plain, and once marked with HTML for display. It also
	 * copies the time range and time strings. A null uiState leaves uiSearchModel untouched, while
	 * a missing request state sets its search state to null.
	 */
	public void getSearchState(SearchViewUIResponse uiResponse, SearchUIState uiState, UISearchModel uiSearchModel) {
		SearchState searchState = new SearchState();
		
		if(uiState == null)
		{
			return;
		}
		
		SearchUISearchRequestState searchRequestState = uiState.getSearchRequestState();
		if(searchRequestState == null)
		{
			uiSearchModel.setSearchState(null);
			return;
		}
		
		String searchTerm;
		if(searchRequestState.getSearchTerm() != null)
		{
			searchTerm = searchRequestState.getSearchTerm();
		}
		else
		{
			searchTerm = "";
		}

		String resultSearchTerm = searchTerm;
		if(resultSearchTerm.length() > 0) {
			resultSearchTerm = ZalmerioUtil.replaceAll(resultSearchTerm, "\\", "\\\\");
			resultSearchTerm = ZalmerioUtil.replaceAll(resultSearchTerm, "'", "\\'");
		}
		
		String resultFancySearchTerm = searchTerm;
		// A term that already contains "<span" markup is not marked again; it is only HTML-encoded.
		if(resultFancySearchTerm.indexOf("<span") == -1){
			boolean isRunSearch = (action != null &&
					(
							"search".equals(action) ||
							"loadData".equals(action)
					));
			String[] queryMarkingArr = 
					SearchViewHelper.getQueryMarking(
							resultFancySearchTerm, model.getAutoCompleteSearchQueryParser(), 
					model.getSearchQueryMarkStyleByType(), isRunSearch);
			// Element 1 of the marking array holds the marked HTML. If the array is missing or
			// shorter than two, the term is HTML-encoded as is.
			if(queryMarkingArr != null && queryMarkingArr.length > 1){
				resultFancySearchTerm = queryMarkingArr[1];
			}
			else{
				resultFancySearchTerm = WebUtil.doHTMLEncoding(resultFancySearchTerm);
			}
		}
		else{
			resultFancySearchTerm = WebUtil.doHTMLEncoding(resultFancySearchTerm);
		}
		
		searchState.setSearchTerm(searchTerm);
		searchState.setFancySearchTerm(resultFancySearchTerm);

		if(resultFancySearchTerm.length() > 0) {
			resultFancySearchTerm = ZalmerioUtil.replaceAll(resultFancySearchTerm, "\\", "\\\\");
			resultFancySearchTerm = ZalmerioUtil.replaceAll(resultFancySearchTerm, "'", "\\'");
			resultFancySearchTerm = ZalmerioUtil.replaceAll(resultFancySearchTerm, "\r\n", " ");
			resultFancySearchTerm = ZalmerioUtil.replaceAll(resultFancySearchTerm, "\r", " ");
			resultFancySearchTerm = ZalmerioUtil.replaceAll(resultFancySearchTerm, "\n", " ");
		}

		String fixedInterval = searchRequestState.getFixedInterval();
		searchState.setFixedInterval(fixedInterval);
		searchState.setFixedIntervalName(searchRequestState.getFixedIntervalName());
		// The min and max dates arrive as numeric strings and are parsed with Long.parseLong, so a
		// null or non-numeric value throws a NumberFormatException out of this method.
		searchState.setStartTime(Long.parseLong(searchRequestState.getSearchMinDate()));
		searchState.setEndTime(Long.parseLong(searchRequestState.getSearchMaxDate()));
		searchState.setStartHourMin(searchRequestState.getSearchMinTimeStr());
		searchState.setEndHourMin(searchRequestState.getSearchMaxTimeStr());
		searchState.setStartDate(searchRequestState.getSearchMinDateStr());
		searchState.setEndDate(searchRequestState.getSearchMaxDateStr());

		// uiResponse is dereferenced here, so callers must pass a non-null response whenever the
		// UI state has a request state.
		searchState.setUpdateOnlyTimeMenu(uiResponse.isUpdateOnlyTimeMenu());

		uiSearchModel.setSearchState(searchState);
	}
	
	
	/**
	 * Builds the chart query and then its view, and returns a Chart only for a JS view. If there
	 * is no chart model, getChartQuery returns null, getChartView catches the failure and logs it,
	 * and the result is null. Width and height are copied only when positive, and the minimum Y
	 * value is always set to 0.
	 */
	public static Chart getChart(InitChartParams params) {
		ZalmeRioChartQuery query = getChartQuery(params);
		ZalmeRioChartView view = getChartView(query);
		if(view instanceof ZalmeRioChartJSView && query != null) {
			ZalmeRioChartModel zalmeRioChartModel = query.getChartModel();
			ZalmeRioChart zalmeRioChart = zalmeRioChartModel.getChart();
			
			ZalmeRioChartJSView chartJSView = (ZalmeRioChartJSView) view;
			Chart chart = new Chart();
			chart.setChartJson(chartJSView.getJson());
			chart.setViewType("js");
			chart.setChartType(zalmeRioChart.getChartType());
			chart.setDataType(HighChartsJsZalmeRioChartBuilder.getDataType(zalmeRioChart));
			chart.setZoomChart(query.isZoomChart());
			chart.setParentChart(query.isParentChart());
			chart.setAllowLegendTooltip(query.isAllowLegendTooltip());
			chart.setTooltipFormatterType(query.getTooltipFormatterType());
			chart.setTooltipPositioner(query.getTooltipPositioner());
			chart.setTooltipWrapperDiv(zalmeRioChart.getTooltipWrapperDiv());
			chart.setMinYValue(0);
			if(query.getWidth() > 0) {
				chart.setChartWidth(query.getWidth());
			}
			if(query.getHeight() > 0) {
				chart.setChartHeight(query.getHeight());
			}
			if(query.getSelectionFunction() != null) {
				chart.setSelectionFunction(query.getSelectionFunction());
			}
			if(query.getSetExtremesFunction() != null) {
				chart.setSetExtremesFunction(query.getSetExtremesFunction());
			}
			return chart;
		}
		return null;
	}
	
	
	/**
	 * Builds the chart panel in three parts: the chart itself from the search state, the option
	 * groups and icon info from the view state, and the flags for the chart types on offer. A null
	 * uiState leaves uiSearchModel without a chart panel.
	 */
	public void getChartPanel(SearchViewUIResponse uiResponse, SearchUIState uiState, UISearchModel uiSearchModel){
		if(uiState == null) {
			return;
		}
		
		ChartPanel chartPanel = new ChartPanel();
		
		SearchUISearchState searchUISearchState = uiState.getSearchState();
		if(searchUISearchState != null && !searchUISearchState.isIgnore())
		{
			// Each call starts from fresh default parameters, so the settings below never carry
			// over from one call to the next.
			InitChartParams defaultInitChartParams = getDefaultInitChartParams();
			UIModelChartParams modelChartParams = defaultInitChartParams.getUiModelChartParams();
			UIVisualChartParams visualChartParams = defaultInitChartParams.getUiVisualChartParams();
			
			ZalmeRioChartModel chartModel = null;
			chartModel = searchUISearchState.getChartModel();
			modelChartParams.setChartModel(chartModel);
			
			if(uiResponse != null)
			{
				modelChartParams.setWindowWidth(uiResponse.getWindowWidth());
				modelChartParams.setWindowHeight(uiResponse.getWindowHeight());
			}

			if(model != null)
			{
				modelChartParams.setZoomChart(model.getZoomModel() != null);
				modelChartParams.setLive(model.isLive());
				
				if(model.getCurrentResult() != null){
					long uiSteps = model.getCurrentResult().getUISteps();
					long startTime = searchUISearchState.getStartTime();
					long endTime = searchUISearchState.getEndTime();
					// one-second steps over a range of up to five seconds use half-second steps
					if (
						uiSteps == 1000L &&
						startTime > 0 &&
						endTime - startTime <= 5000L)
					{
						uiSteps = 500L;
					}
					String xAxisLabelsFormatter = ChartsUIHelper.getXAxisLabelsFormatter(uiSteps);
					if(xAxisLabelsFormatter != null)
					{
						visualChartParams.setxAxisLabelsFormatter(xAxisLabelsFormatter); 
					}
				}
				
				if(chartModel == null)
				{
					// Returning here means the option groups, the chart types and the final
					// setChartPanel are all skipped, so uiSearchModel gets no chart panel from
					// this call.
					return;
				}
				
				visualChartParams.setLineWidth(3);
				visualChartParams.setMarkerRadius(4);
				visualChartParams.setMarginBottom(25);
				
				visualChartParams.setAllowItemClick(chartModel.isHasLinks());
				visualChartParams.setAllowLegendTooltip(true);
				boolean isSetAdditionalProperties = false;
				boolean tooltipShared = false;
				// Over-time charts draw their tooltip as HTML inside the "searchTooltip" wrapper
				// with a transparent, borderless box, and turn on crosshairs, x-axis zoom and GMT
				// timestamp adjustment. Live charts also get a 100-pixel tick interval.
				if(chartModel instanceof OverTimeXYChartModel)
				{
					isSetAdditionalProperties = true;
					chartModel.getChart().setTooltipWrapperDiv("searchTooltip");
					visualChartParams.setTooltipPositioner("searchTooltipPositioner");
					visualChartParams.setTooltipBackgroundColor("rgba(255,255,255,0)");
					visualChartParams.setTooltipBorderWidth(0);
					visualChartParams.setTooltipShadow(false);
					visualChartParams.setTooltipUseHTML(true);
					visualChartParams.setTooltipCrosshairs(true);
					modelChartParams.setZoomType("x");
					modelChartParams.setAdjustTimestampsToGMT(true);
					if(modelChartParams.getLive())
					{
						visualChartParams.setxAxisTickPixelInterval(100);
					}
				}
				// Category charts share one tooltip across series. Only over-time and category
				// charts get the darker, 2-pixel x-axis line below.
				if(chartModel instanceof CategoriesXYChartModel)
				{
					isSetAdditionalProperties = true;
					tooltipShared = true;
				}
				
				if(isSetAdditionalProperties)
				{
					visualChartParams.setTooltipShared(tooltipShared);
					visualChartParams.setxAxisLineColor("#6B6B6B");
					visualChartParams.setxAxisLineWidth(2);
				}
						
				visualChartParams.setTooltipFormatterType(SearchViewHelper.getTooltipFormatterType(chartModel, tooltipShared));
				visualChartParams.setLegendBorderWidth(0);
				visualChartParams.setLegendVerticalAlign("top");
				visualChartParams.setLegendAlign("left");
				visualChartParams.setLegendBackgroundColor("#f5f5f6");
				visualChartParams.setLegendX(-5);
				visualChartParams.setLegendY(0);
				boolean limitLabelLength = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("zalmerio.eye.search.ui.chart.limitLabelLength", true);
				visualChartParams.setLimitLabelLength(limitLabelLength);
				
				modelChartParams.setDisplayMapList(false);
			}
			
			// When model is null, the chart model is never copied into the params, so getChart
			// finds no chart model and the panel's chart is null.
			Chart chart = getChart(defaultInitChartParams);
			if(chart != null){
				chart.setNeedToCreateChart(searchUISearchState.isNeedToCreateChart());
			}
			chartPanel.setChart(chart);
		}
		
		SearchUIViewState viewState = uiState.getViewState();
		if(viewState != null)
		{
			List<SearchViewOptionsGroup> optionsGroups = viewState.getOptionsGroups();
			if(optionsGroups != null && optionsGroups.size() > 0)
			{
				List<ChartPanelOptionsWrapper> optionsWrappers = new ArrayList<ChartPanelOptionsWrapper>();
				// Actions that reload data. For these, every options group is rebuilt even when
				// the group itself has no pending update.
				boolean isLoadAction = action != null && 
						(
								action.equals("loadData") ||
								action.equals("changeOptionSelection") ||
								action.equals("search")
						);
				for(SearchViewOptionsGroup optionsGroup : optionsGroups)
				{
					ChartPanelOptionsWrapper optionsWrapper =
							convertOptionsGroupToOptionsWrapper(optionsGroup, isLoadAction);
					
					if(optionsWrapper.getOptions() == null) continue;
					
					int numOfOptions = optionsWrapper.getOptions().size();
					// A group is kept if it has two or more options, or if it is augmented and has
					// at least one. A plain group with a single option is dropped, and so is a
					// wrapper whose options list is null.
					if(numOfOptions >= 2 || (optionsWrapper.isAugmented() && numOfOptions >= 1))
					{
						optionsWrappers.add(optionsWrapper);
					}
				}	
				chartPanel.setOptionGroups(optionsWrappers);
			}
			String viewType = viewState.getViewType();
			String viewGroupType = viewState.getViewGroupType();
			if(StringUtil.isNotEmpty(viewType) && StringUtil.isNotEmpty(viewGroupType))
			{
				// Icon info is set only when both the view type and the view group type are
				// non-empty.
				chartPanel.setIconInfo(new ChartIconInfo(viewType, viewGroupType));
			}
		}
		
		// When there is no search state, the chart is allowed by default.
		chartPanel.setAllowDisplayChart(searchUISearchState == null || searchUISearchState.isAllowDisplayChart());
		
		ChartTypes chartTypes = null;
		if(viewState != null){
			chartTypes = new ChartTypes();
			chartTypes.setDisplayLine(viewState.isDisplayLine());
			chartTypes.setDisplayBar(viewState.isDisplayBar());
			chartTypes.setDisplayPie(viewState.isDisplayPie());
			chartTypes.setDisplayMap(viewState.isDisplayMap());
			chartTypes.setDisplaySummary(viewState.isDisplaySummary());
			chartTypes.setDisplaySplit(viewState.isDisplaySplit());
			// Split and summary line icons are shown together, and only when both underlying flags
			// are set; bar icons follow the same rule. For example, split line true with summary
			// line false turns off both line icons.
			boolean displayLineIconOptions = viewState.isDisplaySplitLine() && viewState.isDisplaySummaryLine();
			chartTypes.setDisplaySummaryLine(displayLineIconOptions);
			chartTypes.setDisplaySplitLine(displayLineIconOptions);
			boolean displayBarIconOptions = viewState.isDisplaySplitBar() && viewState.isDisplaySummaryBar();
			chartTypes.setDisplaySummaryBar(displayBarIconOptions);
			chartTypes.setDisplaySplitBar(displayBarIconOptions);
			chartTypes.setDisplayStack(viewState.isDisplayStack());
		}
		chartPanel.setChartTypes(chartTypes);
		
		uiSearchModel.setChartPanel(chartPanel);
	}
	
	
	/**
	 * Fills the wrapper only for a load action, a "changeViewGroupType" action, or a group that
	 * needs an update; otherwise it returns an empty wrapper, which the caller skips. A group with
	 * a non-blank skin is augmented: its display name becomes "Analytics Layer", and its option
	 * with id "knowledge" is left out.
	 */
	private ChartPanelOptionsWrapper convertOptionsGroupToOptionsWrapper(
			SearchViewOptionsGroup optionsGroup,
			boolean isLoadAction)
	{
		ChartPanelOptionsWrapper optionsWrapper = new ChartPanelOptionsWrapper();
		boolean isChangeViewGroupType = "changeViewGroupType".equals(action);
		if(isLoadAction || isChangeViewGroupType || optionsGroup.needToUpdate())
		{
			boolean isAugmented = !StringUtil.isTrimmedEmpty(optionsGroup.getSkin());
			optionsWrapper.setAugmented(isAugmented);
			String name = optionsGroup.getDisplayName();
			
			String displayName = getDisplayName(name, MAX_CHARS_IN_OPTIONS_GROUP_LABEL);
			optionsWrapper.setName(name);
			optionsWrapper.setDisplayName(displayName);
			if(isAugmented) {
				optionsWrapper.setDisplayName("Analytics Layer");
			}
			
			// Options are copied only when one of these update conditions holds and the group has
			// at least one option. Each option's label is cut to MAX_CHARS_IN_OPTIONS_GROUP_LABEL.
			if(isLoadAction ||
					isChangeViewGroupType ||
					optionsGroup.isUpdateAll() || 
				optionsGroup.isUpdateMenu() ||
					optionsGroup.isVisible())
			{
				if(optionsGroup.getNumberOfOptions() > 0)
				{
					optionsWrapper.setGroupId(optionsGroup.getId());
					optionsWrapper.setAllowMultipleSelection(optionsGroup.isAllowMultipleSelection());
					List<SearchViewOption> options = optionsGroup.getOptions();
					for(SearchViewOption option : options)
					{
						if(isAugmented && "knowledge".equals(option.getId())) continue;
						
						name = option.getName();
						displayName = getDisplayName(name, MAX_CHARS_IN_OPTIONS_GROUP_LABEL);
						
						ChartPanelOption chartPanelOption = new ChartPanelOption();
						chartPanelOption.setType(option.getType());
						chartPanelOption.setId(option.getId());
						chartPanelOption.setName(name);
						chartPanelOption.setDisplayName(displayName);
						chartPanelOption.setSelected(option.isSelected());
						optionsWrapper.addOption(chartPanelOption);
					}	
				}
			}
		}
		return optionsWrapper;
	}

	
	/**
	 * Same query and view steps as getChart, but returns the raw JSON of a JS view, or null for
	 * any other view.
	 */
	public static JSONObject getChartAsJson(InitChartParams initChartParams) {
		ZalmeRioChartQuery query = getChartQuery(initChartParams);
		ZalmeRioChartView view = getChartView(query);
		if(view instanceof ZalmeRioChartJSView) {
			ZalmeRioChartJSView chartJSView = (ZalmeRioChartJSView) view;
			return chartJSView.getJson();
		}
		return null;
	}	
	
	
	/**
	 * Asks the factory for a builder matching the query's view type. Any exception is logged and
	 * yields a null view, and a missing builder yields null too.
	 */
	public static ZalmeRioChartView getChartView(ZalmeRioChartQuery query)
	{
		ZalmeRioChartView view = null;
		ZalmeRioChartBuilder builder;
		try {
			builder = ZalmeRioChartBuilderFactory.createChartBuilder(query.getChartViewType());
			if(builder != null)
			{
				view = builder.createChartView(query, true);
			}
		} catch (Exception e1) {
			ErrorModel.log.error("Failed to create chart view", e1);
		}
		return view;
	}
	
	
	/**
	 * A ready-made query in the params is returned as is, and none of the other params are applied
	 * to it. Without a query or a chart model the result is null. View type "flash" or "js", in
	 * any case, gives a plain query; any other type gives an image query with map name "graphMap".
	 */
	public static ZalmeRioChartQuery getChartQuery(InitChartParams initChartParams)
	{
		UIModelChartParams uiModelChartParams = initChartParams.getUiModelChartParams();
		UIVisualChartParams uiVisualChartParams = initChartParams.getUiVisualChartParams();
		
		String chartViewType = uiModelChartParams.getChartViewType();
		ZalmeRioChartQuery query = uiModelChartParams.getQuery();
		
		if(query == null)
		{
			ZalmeRioChartModel chartModel = uiModelChartParams.getChartModel();
			if(chartModel == null)
			{
				return null;
			}
			
			if
			(
					!(chartViewType.equalsIgnoreCase("flash")) &&
					!chartViewType.equalsIgnoreCase("js")
					)
			{
				String graphMapName = "graphMap";
				ZalmeRioChartImageQuery imageQuery = new ZalmeRioChartImageQuery(chartModel);
				imageQuery.setImageMapName(graphMapName);
				query = imageQuery;
			}
			else
			{
				query = new ZalmeRioChartQuery(chartModel);
			}
			
			int windowWidth = uiModelChartParams.getWindowWidth();
			// -1 is the "not set" marker from getDefaultUIModelChartParams. Window width 1200
			// gives 1200, while -1 gives NARROW_GRAPH_WIDTH, 850. Height works the same way with
			// 220.
			int graphWidth = windowWidth != -1 ? windowWidth : NARROW_GRAPH_WIDTH;
			int windowHeight = uiModelChartParams.getWindowHeight();
			int graphHeight = windowHeight != -1 ? windowHeight : SHORT_GRAPH_HEIGHT;
			query.setHeight(graphHeight);
			query.setWidth(graphWidth);
			query.setChartViewType(chartViewType);

			String backgroundColor = uiVisualChartParams.getBackgroundColor();
			if(backgroundColor != null)
			{
				query.setBackgroundColor(backgroundColor);
			}
			
			// For pie charts, a margin left at -1 becomes 20. Setting the
			// widget.charts.pie.marginTop or marginBottom property to -1 turns this off for that
			// margin.
			int marginTop = uiVisualChartParams.getMarginTop();
			int defaultMarginTop = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("widget.charts.pie.marginTop", 20);
			if(defaultMarginTop != -1 && marginTop == -1 && query.getChartModel() instanceof PieChartModel)
			{
				marginTop = 20; 
			}
			int marginBottom = uiVisualChartParams.getMarginBottom();
			int defaultMarginBottom = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("widget.charts.pie.marginBottom", 20);
			if(defaultMarginBottom != -1 && marginBottom == -1 && query.getChartModel() instanceof PieChartModel)
			{
				marginBottom = 20; 
			}
			
			query.setZoomType(uiModelChartParams.getZoomType());
			query.setMarginTop(marginTop);
			query.setMarginLeft(uiVisualChartParams.getMarginLeft());
			query.setMarginRight(uiVisualChartParams.getMarginRight());
			query.setMarginBottom(marginBottom);
			
			String selectionFunction = uiModelChartParams.getSelectionFunction();
			if(selectionFunction != null)
			{
				query.setSelectionFunction(selectionFunction);
			}
			
			String setExtremesFunction = uiModelChartParams.getSetExtremesFunction();
			if(setExtremesFunction != null)
			{
				query.setSetExtremesFunction(setExtremesFunction);
			}
			
			query.setLineWidth(uiVisualChartParams.getLineWidth());
			query.setZoomChart(uiModelChartParams.getZoomChart());
			query.setParentChart(uiModelChartParams.getParenthart());
			query.setAllowItemClick(uiVisualChartParams.getAllowItemClick());
			query.setAllowLegendTooltip(uiVisualChartParams.getAllowLegendTooltip());
			query.setMarkerEnabled(uiVisualChartParams.getMarkerEnabled());
			query.setMarkerRadius(uiVisualChartParams.getMarkerRadius());
			query.setTooltipEnabled(uiVisualChartParams.getTooltipEnabled());
			query.setTooltipShared(uiVisualChartParams.getTooltipShared());
			query.setTooltipCrosshairs(uiVisualChartParams.getTooltipCrosshairs());
			query.setTooltipFormatterType(uiVisualChartParams.getTooltipFormatterType());
			
			String tooltipFormatter = uiVisualChartParams.getTooltipFormatter();
			if(tooltipFormatter != null)
			{
				query.setTooltipFormatter(tooltipFormatter);
			}
			
			String tooltipPositioner = uiVisualChartParams.getTooltipPositioner();
			if(tooltipPositioner != null)
			{
				query.setTooltipPositioner(tooltipPositioner);
			}
			
			String tooltipBackgroundColor = uiVisualChartParams.getTooltipBackgroundColor();
			if(tooltipBackgroundColor != null)
			{
				query.setTooltipBackgroundColor(tooltipBackgroundColor);
			}
			
			query.setTooltipBorderWidth(uiVisualChartParams.getTooltipBorderWidth());
			query.setTooltipShadow(uiVisualChartParams.getTooltipShadow());
			query.setTooltipUseHTML(uiVisualChartParams.getTooltipUseHTML());
			query.setAdjustTimestampsToGMT(uiModelChartParams.getAdjustTimestampsToGMT());
			query.setxAxisOpposite(uiModelChartParams.getxAxisOpposite());
			
			String xAxisLineColor = uiVisualChartParams.getxAxisLineColor();
			if(xAxisLineColor != null)
			{
				query.setxAxisLineColor(xAxisLineColor);
			}
			
			query.setxAxisLineWidth(uiVisualChartParams.getxAxisLineWidth());
			query.setxAxisLabelEnabled(uiVisualChartParams.getxAxisLabelEnabled());
			query.setxAxisLabelsFormatter(uiVisualChartParams.getxAxisLabelsFormatter());
			query.setxAxisLabelRotation(uiVisualChartParams.getxAxisLabelRotation());
			query.setxAxisLabelY(uiVisualChartParams.getxAxisLabelY());
			query.setxAxisTickPixelInterval(uiVisualChartParams.getxAxisTickPixelInterval());
			query.setxAxisTickLength(uiVisualChartParams.getxAxisTickLength());
			query.setxAxisMinorTickLength(uiVisualChartParams.getxAxisMinorTickLength());
			query.setCalculateXAxisTickPositions(uiVisualChartParams.getCalculateXAxisTickPositions());
			// The plot band range and colour are applied only when a band id is given.
			String xAxisPlotBandId = uiVisualChartParams.getxAxisPlotBandId();
			if(xAxisPlotBandId != null)
			{
				query.setxAxisPlotBandId(xAxisPlotBandId);
				query.setxAxisPlotBandFrom(uiVisualChartParams.getxAxisPlotBandFrom());
				query.setxAxisPlotBandTo(uiVisualChartParams.getxAxisPlotBandTo());
				String xAxisPlotBandColor = uiVisualChartParams.getxAxisPlotBandColor();
				if(xAxisPlotBandColor != null)
				{
					query.setxAxisPlotBandColor(xAxisPlotBandColor);
				}
			}
			
			query.setyAxisLabelEnabled(uiVisualChartParams.getyAxisLabelEnabled());
			query.setyAxisAllowDecimals(uiVisualChartParams.getyAxisAllowDecimals());
			
			String yAxisGridLineColor = uiVisualChartParams.getyAxisGridLineColor();
			if(yAxisGridLineColor != null)
			{
				query.setyAxisGridLineColor(yAxisGridLineColor);
			}
			
			query.setLegendEnabled(uiVisualChartParams.getLegendEnabled());
			query.setLegendBorderWidth(uiVisualChartParams.getLegendBorderWidth());
			
			String legendVerticalAlign = uiVisualChartParams.getLegendVerticalAlign();
			if(legendVerticalAlign != null)
			{
				query.setLegendVerticalAlign(legendVerticalAlign);
			}
			
			String legendAlign = uiVisualChartParams.getLegendAlign();
			if(legendAlign != null)
			{
				query.setLegendAlign(legendAlign);
			}
			
			String legendBackgroundColor = uiVisualChartParams.getLegendBackgroundColor();
			// The legend background needs a non-empty string, not just a non-null one as the other
			// optional colours do.
			if(StringUtil.isNotEmpty(legendBackgroundColor))
			{
				query.setLegendBackgroundColor(legendBackgroundColor);
			}
			
			// Integer.MAX_VALUE is the "not set" marker from getDefaultUIRequestChartParams, so
			// the query keeps its own legend offset. getChartPanel overrides it with -5 and 0.
			int legendX = uiVisualChartParams.getLegendX();
			if(legendX != Integer.MAX_VALUE)
			{
				query.setLegendX(legendX);
			}
			
			int legendY = uiVisualChartParams.getLegendY();
			if(legendY != Integer.MAX_VALUE)
			{
				query.setLegendY(legendY);
			}
			
			query.setLimitLabelLength(uiVisualChartParams.getLimitLabelLength());
			
			query.setDisplayMapList(uiModelChartParams.getDisplayMapList());
			query.setLive(uiModelChartParams.getLive());
		}
		
		return query;
	} 
	
	
	/**
	 * Returns new parameter objects on every call, so callers can change them freely.
	 */
	public static InitChartParams getDefaultInitChartParams()
	{
		InitChartParams params = new InitChartParams();

		UIVisualChartParams uiVisualChartParams = getDefaultUIRequestChartParams();
		UIModelChartParams uiModelChartParams = getDefaultUIModelChartParams();
		
		params.setUiVisualChartParams(uiVisualChartParams);
		params.setUiModelChartParams(uiModelChartParams);
		
		return params;
	}
	
	
	/**
	 * Defaults: JS view, -1 window size (meaning the class default size), no query or chart model,
	 * and every flag off except displayMapList.
	 */
	private static UIModelChartParams getDefaultUIModelChartParams()
	{
		UIModelChartParams uiModelChartParams = new UIModelChartParams();
		uiModelChartParams.setChartViewType("js");
		uiModelChartParams.setQuery(null);
		uiModelChartParams.setChartModel(null);
		
		//default graph sizes if not specified
		uiModelChartParams.setWindowWidth(-1);			// No Window.width setup works with default chart width (html variance)
		uiModelChartParams.setWindowHeight(-1);			// No Window.height setup works with default chart height (html variance)
		
		uiModelChartParams.setZoomType(null);
		uiModelChartParams.setSelectionFunction(null);
		uiModelChartParams.setSetExtremesFunction(null);
		uiModelChartParams.setZoomChart(false);
		uiModelChartParams.setParenthart(false);
		uiModelChartParams.setAdjustTimestampsToGMT(false);
		uiModelChartParams.setxAxisOpposite(false);
		uiModelChartParams.setDisplayMapList(true);
		uiModelChartParams.setLive(false);
		return uiModelChartParams;
	}

	
	/**
	 * Loads the visual defaults from the JSON file. If parsing does not give a
	 * UIVisualChartParams, it starts from a blank instance instead. Either way, the formatter type
	 * is forced to -1 and both legend offsets to the MAX_VALUE "not set" marker.
	 */
	public static UIVisualChartParams getDefaultUIRequestChartParams()
	{
		UIVisualChartParams params = new UIVisualChartParams();
		Object obj = JSONUtil.parseJSONWithMapper(UIVisualChartParams.class, PATH_TO_DEFAULT_CHART_UI_PARAMS);
		if(obj instanceof UIVisualChartParams) {
			params = (UIVisualChartParams) obj;
		}
		params.setTooltipFormatterType(-1);
		
		params.setLegendX(Integer.MAX_VALUE);
		params.setLegendY(Integer.MAX_VALUE);
		
		return params;
	}

	
	/**
	 * Sets a filter panel only when the plus state has filter states and at least one selected
	 * filter; otherwise uiSearchModel keeps what it had.
	 */
	public void getSearchFilters(SearchUIPlusState plusState, UISearchModel uiSearchModel)
	{
		SearchFilterPanel panel = new SearchFilterPanel();
		if(plusState == null)
		{
			return;
		}
		
		SearchUIPlusFiltersState filtersState = plusState.getFiltersState();
		if(filtersState == null)
		{
			return;
		}
		
		int numberOfSelectedFilters = plusState.getNumberOfFilters(false);
		if(numberOfSelectedFilters == 0)
		{
			return;
		}
		List<SearchUIPlusFilterState> filterStates = 
				filtersState.getFilterStates(false, true);
		if(filterStates == null || filterStates.size() == 0)
		{
			return;
		}
		
		List<SearchFilter> filters = new ArrayList<SearchFilter>();
		for(int i = 0; i < filterStates.size(); i++)
		{
			SearchUIPlusFilterState filterState = filterStates.get(i);
			// convertFilter returns null for a filter state of any other type, and that null is
			// added to the list as it is.
			SearchFilter searchFilter = convertFilter(filterState);
			filters.add(searchFilter);
		}
		
		int activeFiltersMaxSize = filtersState.getActiveFiltersMaxSize();
		// The load-more link shows when the listed count is within the active maximum and differs
		// from the total. With max 10, 10 listed out of 14 shows it; 10 out of 10 hides it; 12
		// listed hides it.
		boolean displayLoadMoreLink = filterStates.size() <= activeFiltersMaxSize;
		if(displayLoadMoreLink)
		{
			displayLoadMoreLink = filterStates.size() != 
				filtersState.getNumberOfFilters(false);
		}
		
		panel.setShowLoadMore(displayLoadMoreLink);
		panel.setFilters(filters);
		
		uiSearchModel.setFilters(panel);
	}


	/**
	 * Maps each of the four filter state types to its matching SearchFilter, with a display name
	 * cut to the label limit, and returns null for any other type.
	 */
	private SearchFilter convertFilter(SearchUIPlusFilterState filterState)
	{
		SearchFilter searchFilter = null;
		String name = "";
		String displayName = "";
		
		if(filterState instanceof SearchUIPlusSourceFilterState)
		{
			SearchUIPlusSourceFilterState sourceFilterState = (SearchUIPlusSourceFilterState)filterState;
			name = sourceFilterState.getName();
			displayName = getDisplayName(name);
			SearchSourceFilter searchSourceFilter = new SearchSourceFilter();
			searchSourceFilter.setSourceType(SourceType.getSource(sourceFilterState.getSourceType()));
			searchSourceFilter.setType(sourceFilterState.getType());
			searchSourceFilter.setId(sourceFilterState.getId());
			searchFilter = searchSourceFilter;
		}
		else if(filterState instanceof SearchUIPlusAnalyticFilterState)
		{
			SearchUIPlusAnalyticFilterState analyticFilterState = (SearchUIPlusAnalyticFilterState)filterState;
			name = analyticFilterState.getName();
			displayName = getDisplayName(name);
			String analyticsKey = analyticFilterState.getAnalyticsKey();
			// The analytics key is passed through WebUtil.getEventTextForLink before it is stored
			// on the filter.
			analyticsKey = WebUtil.getEventTextForLink(analyticsKey, false);
			SearchAnalyticsFilter analyticsFilter = new SearchAnalyticsFilter();
			analyticsFilter.setKey(analyticsKey);
			analyticsFilter.setAction(AnalyticsAction.getAnalyticsAction(analyticFilterState.getFunctionType()));
			searchFilter = analyticsFilter;
		}
		else if(filterState instanceof SearchUIPlusQueryFilterState)
		{
			SearchUIPlusQueryFilterState queryFilterState = (SearchUIPlusQueryFilterState)filterState;
			name = queryFilterState.getName();
			displayName = getDisplayName(name);
			String type = queryFilterState.getType();
			String key = queryFilterState.getKey();
			key = WebUtil.getEventTextForLink(key, false);
			SearchQueryFilter queryFilter = new SearchQueryFilter();
			queryFilter.setType(type);
			queryFilter.setKey(key);
			queryFilter.setAction(AnalyticsAction.getAnalyticsAction(queryFilterState.getFunctionType()));
			searchFilter = queryFilter;
		}
		else if(filterState instanceof SearchUIPlusColumnFilterState)
		{
			SearchUIPlusColumnFilterState columnFilterState = (SearchUIPlusColumnFilterState)filterState;
			name = columnFilterState.getName();
			displayName = getDisplayName(name);
			String columnName = columnFilterState.getColumnName();
			// Backslashes are escaped before apostrophes, so the backslashes added for apostrophes
			// are not doubled again. For example, O'Brien\x becomes O\'Brien\\x.
			columnName = ZalmerioUtil.replaceAll(columnName, "\\", "\\\\");
			columnName = ZalmerioUtil.replaceAll(columnName, "'", "\\'");
			SearchColumnFilter columnFilter = new SearchColumnFilter();
			columnFilter.setColumnName(columnName);
			columnFilter.setColumnType(ColumnType.getColumnType(columnFilterState.getColumnType()));
			columnFilter.setColumnAction(ColumnAction.getColumnAction(columnFilterState.getFunctionId()));
			columnFilter.setFunctionId(columnFilterState.getFunctionId());
			searchFilter = columnFilter;
		}
		else
		{
			return null;
		}
		
		// If an "&" falls within the last seven characters, those seven characters are cut and
		// "..." is added. For example, "error in a&b..." (15 long) has "&" at index 10, which is
		// at least 8, so it becomes "error in...". Names shorter than seven characters are left
		// alone.
		int index = displayName.indexOf("&", displayName.length() - 7);
		if(index >= 0 && displayName.length() >= 7)
		{
			displayName = displayName.substring(0, displayName.length() - 7) + "...";
		}
		searchFilter.setName(name);
		searchFilter.setDisplayName(displayName);
		
		return searchFilter;
	}


	/**
	 * Produces one SearchSource per source state, with selected and total counts and a per-source
	 * info table from getSourceInfoTable. Does nothing when the plus state, sources state or
	 * source-state array is missing.
	 */
	public void getSearchSources(SearchUIPlusState plusState, UISearchModel uiSearchModel)
	{	
		if(plusState == null)
		{
			return;
		}
		
		SearchUIPlusSourcesState sourcesState = plusState.getSourcesState();
		if(sourcesState == null)
		{
			return;
		}

		SearchUISourceState[] sourceStates = sourcesState.getSourceStates();
		if(sourceStates == null)
		{
			return;
		}
		
		List<SearchSource> sources = new ArrayList<SearchSource>();
		for(int i = 0; i < sourceStates.length; i++)
		{
			int type = sourceStates[i].getType();
			
			int numberOfSources = sourceStates[i].getNumberOfSources();
			int numberOfSelectedSources = sourceStates[i].getNumberOfSelectedSources();

			SourceType sourceType = SourceType.getSource(type);
			SearchSource source = new SearchSource();
			source.setType(sourceType);
			source.setInfoTable(getSourceInfoTable(sourceType));
			source.setSelectedCount(numberOfSelectedSources);
			source.setTotalCount(numberOfSources);
			source.setTypeId(type);
			sources.add(source);
		}

		// With virtual hosts on, source types named in the virtualhost.excludeLeftPanelSources
		// property are dropped from the panel.
		if (HostsManager.isVirtualHostEnabled()) {
			Set<String> leftPanelSourcesToExclude = Configuration.getInstance().getPropertiesManager().getPropertyAsStringSet("virtualhost.excludeLeftPanelSources", Collections.<String>emptySet());
			sources = sources.stream().filter(s -> !leftPanelSourcesToExclude.contains(s.getType().getType())).collect(Collectors.toList());
		}

		uiSearchModel.setSources(sources);
	}
	
	
	/**
	 * Lists the visible sources of one type with their event counts and share of the total. The
	 * request parameter onlySelected, when exactly "true", keeps only the selected sources, both
	 * for the rows and for the total. Returns an empty list if the model, plus model, sources
	 * model or visible sources are missing.
	 */
	public List<SourceInfoRow> getSourceInfoTable(SourceType type)
	{
		List<SourceInfoRow> lst = new ArrayList<SourceInfoRow>();
		if(model == null)
		{
			return lst;
		}
		
		SearchPlusModel searchPlusModel = model.getSearchPlusModel();
		if(searchPlusModel == null)
		{
			return lst;
		}
		
		String referenceElementId = request.getParameter("referenceElementId");
		if(referenceElementId == null) referenceElementId = "";
		
		// The sources model is keyed by the source type's ordinal as a string.
		SearchPlusSourcesModel sourcesModel = searchPlusModel.getSourcesModel(String.valueOf(type.ordinal()));
		if(sourcesModel == null)
		{
			return lst;
		}
		
		String onlySelectedStr = request.getParameter("onlySelected");
		boolean onlySelected = onlySelectedStr != null && onlySelectedStr.equals("true");
		List<SearchPlusSourceModel> sources = sourcesModel.getVisibleSources();
		if(sources == null || sources.size() == 0)
		{
			return lst;
		}

		long totalFrequency = 0;
		int numberOfSourceToDisplay = 0;
		for(int i = 0; i < sources.size(); i++)
		{
			SearchPlusSourceModel source = sources.get(i);
			
			if(!onlySelected || source.isSelected())
			{
				totalFrequency += source.getFrequency();
				numberOfSourceToDisplay++;
			}
		}
		
		if(numberOfSourceToDisplay == 0)
		{
			return lst;
		}
		
		for(int i = 0; i < sources.size(); i++)
		{
			SourceInfoRow row = new SourceInfoRow();
			
			SearchPlusSourceModel source = sources.get(i);
			if(onlySelected && !source.isSelected()) continue;
			
			String displayName = source.getName();
			
			//for logs we have to take into account how many sub logs are there
			int numberOfLogs = 0; 
			if(SourceType.LOGS.equals(type))
			{
				// Log sources show how many logs they contain when there is more than one: the
				// visible count if it is positive, otherwise the full count. For example, "web"
				// with 3 logs is shown as "web (3)".
				int tmp = source.getNumberOfVisibleLogs();
				if(tmp > 0) numberOfLogs = tmp;
				else numberOfLogs = source.getNumberOfLogs();
				if(numberOfLogs > 1)
				{
					displayName += (" (" + numberOfLogs + ")");
				}
			}
			
			long frequency = source.getFrequency();
			double percentage = 0;
			if(totalFrequency > 0)
			{
				// The share is frequency divided by the total, times 100, rounded to two decimals.
				// For example, 1 of 3 events gives 33.333..., then Math.round(3333.33) / 100 =
				// 33.33. A total of 0 leaves every share at 0.
				percentage = (double)frequency / (double)totalFrequency * 100;
			}
			
			double roundedPercentage = Math.round(percentage * 100) / (double)100;
			
			row.setId(source.getId());
			row.setDisplayName(displayName);
			row.setNumOfEvents(frequency);
			row.setSelected(source.isSelected());
			row.setPercent(roundedPercentage > 0 ? roundedPercentage : 0);
			
			lst.add(row);
		}
		
		return lst;
	}


	/**
	 * Converts each analytic state into a SearchAnalytic, reusing one risk model for all of them,
	 * and passes on the state's load-more flag. Does nothing when the plus state, analytics state
	 * or state list is missing.
	 */
	public void getSearchAnalytics(SearchUIPlusState plusState, UISearchModel uiSearchModel)
	{
		SearchAnalyticsPanel panel = new SearchAnalyticsPanel();
		if(plusState == null)
		{
			return;
		}
		
		SearchUIPlusAnalyticsState analyticsState = plusState.getAnalyticsState();
		if(analyticsState == null)
		{
			return;
		}
		
		boolean displayLoadMoreLink = analyticsState.isDisplayLoadMoreLink();
		List<SearchUIPlusAnalyticState> analyticsStates = analyticsState.getAnalyticStates();
		if(analyticsStates == null)
		{
			return;
		}
		
		HealthViewRiskModel riskModel = HealthViewRiskModel.getInstance();
		List<SearchAnalytic> lst = new ArrayList<SearchAnalytic>();
		for(int i = 0; i < analyticsStates.size(); i++)
		{
			SearchUIPlusAnalyticState analyticState = analyticsStates.get(i);
			lst.add(convertAnalyticsStateToSearchAnalytic(analyticState, riskModel));
		}
		
		panel.setShowLoadMore(displayLoadMoreLink);
		panel.setAnalytics(lst);
		
		uiSearchModel.setAnalytics(panel);
	}
	
	
	/**
	 * The id is the part of the key after the first "-", when anything follows it: "3-errors"
	 * gives "errors", while "abc-" and "abc" stay as they are. The weight is turned into a risk
	 * class suffix, and that suffix picks the severity colour.
	 */
	private SearchAnalytic convertAnalyticsStateToSearchAnalytic(
			SearchUIPlusAnalyticState analyticState, 
			HealthViewRiskModel riskModel)
	{
		String id = analyticState.getKey();
		int indexOf = id.indexOf("-");
		if(indexOf >= 0 && id.length() > indexOf + 1)
		{
			id = id.substring(indexOf + 1);
		}
		String type = analyticState.getType();
		String displayName = getDisplayName(analyticState.getName());
		int bgSuffix = riskModel.getRiskClassNameSuffix(analyticState.getWeight());
		SeverityColor severityColor = 
				SeverityColor.getSeverityColor(bgSuffix);
		SearchAnalytic analytic = new SearchAnalytic();
		analytic.setId(id);
		analytic.setDisplayName(displayName);
		analytic.setSeverityColor(severityColor);
		analytic.setType(type);
		
		return analytic;
	}

	/**
	 * Builds a SearchColumn for each column state and passes on the load-more flag. A missing plus
	 * state, columns state or column list leaves uiSearchModel unchanged.
	 */
	public void getSearchColumns(SearchUIPlusState plusState, 
			UISearchModel uiSearchModel)
	{	
		SearchColumnsPanel panel = new SearchColumnsPanel();
		List<SearchColumn> lst = new ArrayList<SearchColumn>();
		if(plusState == null)
		{
			return;
		}
		
		SearchUIPlusColumnsState columnsState = plusState.getColumnsState();
		if(columnsState == null)
		{
			return;
		}
		
		boolean displayLoadMoreLink = columnsState.isDisplayLoadMoreLink();
		
		List<SearchUIPlusColumnState> columnStates = columnsState.getColumnStates();
		if(columnStates == null)
		{
			return;
		}
		
		for(int i = 0; i < columnStates.size(); i++)
		{
			SearchUIPlusColumnState columnState = columnStates.get(i);
			String name = columnState.getName();
			String type = columnState.getType();
			SearchColumn column = createSearchColumn(name, type);
			lst.add(column);
		}
		
		panel.setShowLoadMore(displayLoadMoreLink);
		panel.setColumns(lst);
		
		uiSearchModel.setColumns(panel);
	}

	
	/**
	 * Number columns allow every ColumnAction; all other types allow only GROUP_BY.
	 */
	private SearchColumn createSearchColumn(String name, String type) {
		SearchColumn column = new SearchColumn();
		column.setType(type);
		column.setName(name);
		if(ColumnType.NUMBER == ColumnType.getColumnType(type)) {
			column.setActions(ColumnAction.values());
		} else {
			column.setActions(new ColumnAction[]{ColumnAction.GROUP_BY});
		}
		return column;
	}


	/**
	 * The id is always filled. The actions and the chart are added only when the model, the plus
	 * model, an item id and at least one query function of the REPLACE, OR or AND kinds are all
	 * present.
	 */
	public SearchAnalyticTable getAnalyticTable(SearchItem searchItem) {
		
		SearchAnalyticTable res = new SearchAnalyticTable();
		res.setId(searchItem.getId());
		
		if(model == null) {
			return res;
		}
		
		SearchPlusModel searchPlusModel = model.getSearchPlusModel(); 
		if(searchPlusModel == null || searchItem.getId() == null)
		{
			return res;
		}
		
		List<SearchPlusQueryFunction> functions = 
				searchPlusModel.getQueryFunctions(QUERY_TYPES);
		if(functions == null || functions.size() == 0)
		{
			return res;
		}
		
		res.setActions(new ArrayList<AnalyticsAction>());
		for(int i = 0; i < functions.size(); i++)
		{
			res.getActions().add(AnalyticsAction.getAnalyticsAction(functions.get(i).getType()));
		}
		
		Chart chart = getAnalyticTableChart(model, searchItem); 
		
		res.setChart(chart);
		
		return res;
	}


	/**
	 * Draws a small 385 by 118 JS chart for one analytics model, with no tooltip or legend, and
	 * returns null if any part needed for it is missing.
	 */
	private Chart getAnalyticTableChart(SearchModel model, SearchItem searchItem) {
		Chart chart = null;
		
		UserContext userContext = UserEnvironment.getUserContext(request);
		if(model != null){
			SearchPlusModel searchPlusModel = model.getSearchPlusModel();
			String name = searchItem.getId();
			String key = searchItem.getKey();
			if(searchPlusModel != null && name != null && key != null) {
				SearchPlusAnalyticsModel analyticsModel = 
						searchPlusModel.getAnalyticsModel(key);
				if(analyticsModel != null){
					ZalmeRioChartModel chartModel = SearchViewHelper.getAnalyticsModelChartModel(model, analyticsModel, key, userContext);
					if(chartModel != null){
						InitChartParams params = getDefaultInitChartParams();
						params.getUiModelChartParams().setWindowWidth(385);
						params.getUiModelChartParams().setWindowHeight(118);
						params.getUiModelChartParams().setChartModel(chartModel);
						params.getUiModelChartParams().setChartViewType("js");
						params.getUiVisualChartParams().setTooltipEnabled(false);
						params.getUiVisualChartParams().setLegendEnabled(false);
						if(chartModel instanceof OverTimeXYChartModel) {
							params.getUiModelChartParams().setAdjustTimestampsToGMT(true);
						}
						SearchResult currentResult = model.getCurrentResult();
						if(currentResult != null) {
							// ranges longer than two days use the short label format
							boolean shortFormat = currentResult.getEndTime() - currentResult.getStartTime() > 172800000L;
					        String xAxisLabelsFormatter = 
					        		ChartsUIHelper.getXAxisLabelsFormatter(currentResult.getUISteps(), shortFormat);
					        if(xAxisLabelsFormatter != null){
					        	params.getUiVisualChartParams().setxAxisLabelsFormatter(xAxisLabelsFormatter);
					        }
						}
						params.getUiVisualChartParams().setCalculateXAxisTickPositions(false);
						params.getUiVisualChartParams().setxAxisLabelRotation(0);
						params.getUiVisualChartParams().setxAxisTickPixelInterval(100);
						chart = getChart(params);
					}
				}
			}
		}
		
		return chart;
	}

	
	/**
	 * Fills the summary from the search and execution state: the formatted time range, result and
	 * matching-event counts, the running state, paging and status messages. It returns null and
	 * sets nothing when uiState, its search state or its execution state is missing.
	 */
	public SearchSummary getSummary(SearchViewUIResponse uiResponse, SearchUIState uiState, 
			UISearchModel res) {
		if(uiState == null)
		{
			return null;
		}
		
		// The flag passed on is true when there is no response or the response is still running.
		SearchViewHelper.clearPreparedInAdvance(this.model, uiResponse == null || uiResponse.isRunning());
		
		SearchUISearchState searchState = uiState.getSearchState();
		SearchUIExecutionState executionState = uiState.getExecutionState();
		
		if(searchState == null || executionState == null) {
			return null;
		}
		SearchSummary summary = new SearchSummary();
		
		String startTime = "", endTime = "";
		
		if(searchState.getMinDate() != null && searchState.getMaxDate() != null)
		{
			String timeZoneId = searchState.getTimeZoneId();
			TimeZone timeZone = null;
			
			if(timeZoneId != null && timeZoneId.length() > 0)
			{
				// TimeZone.getTimeZone returns GMT for an unknown id, so timeZone stays null only
				// when the id is missing or empty; in that case the dates are formatted without a
				// zone shift.
				timeZone = TimeZone.getTimeZone(timeZoneId);
			}
			
			if(timeZone == null)
			{
				startTime = DateUtil.transformDateToStringByStep(searchState.getMinDate(), searchState.getUISteps());
				endTime = DateUtil.transformDateToStringByStep(searchState.getMaxDate(), searchState.getUISteps());
			}
			else
			{
				Date minDate = SearchViewHelper.getTimeZoneDate(searchState.getMinDate(), timeZone);
				Date maxDate = SearchViewHelper.getTimeZoneDate(searchState.getMaxDate(), timeZone);
				
				startTime = DateUtil.transformDateToStringByStep(minDate, searchState.getUISteps());
				endTime = DateUtil.transformDateToStringByStep(maxDate, searchState.getUISteps());
			}
		}
		else
		{
			startTime = "";
			endTime = "";
		}
		
		long numOfMatchingEvents;
		long numOfResults = searchState.getNumberOfResults();
		if(numOfResults > 0)
		{
			boolean isComplex = searchState.getResultsType() != 0;
			numOfMatchingEvents = 0;
			if(isComplex) numOfMatchingEvents = searchState.getNumberOfMatchingEvents();
			int numberOfLogs = searchState.getNumberOfLogs();
			
			try
			{
				// When the result is a records model, the loaded row count becomes the result
				// count and the earlier total becomes the matching count, and the summary is
				// marked complex. For example, 5000 results with 100 loaded rows give 5000
				// matching and 100 results. Any other result type throws here, and the counts are
				// left as they were.
				int numOfLimitedEvents = ((SearchResultRecordsModel)model.getSearchResult().getTableDataModel().getDataModel().getDataResult().getResultModel()).getRowsEvents().size();
				numOfMatchingEvents = numOfResults;
				numOfResults = numOfLimitedEvents;
				isComplex = true;
			}
			catch(Exception ex){}
			
			try {
				if(Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("zalmerio.eye.search.ui.useEventsLimitInSummaryForAllQueries",false)
						|| model.getSearchPlusModel().getComplexSearchQuery().isTrix()) {
					// The second space-separated token of the events-limit context value caps the
					// matching count. For example, a token of 1000 caps 5000 matching events at
					// 1000. Any failure along the way leaves the count unchanged.
					String val = ((SearchUIInputQueryReplaceContext) model.getContext().getComponentContext("events-limit-context")).getValue().split(" +")[1];
					numOfMatchingEvents = Math.min(numOfMatchingEvents, Integer.parseInt(val));
				}
			} catch (Exception ignore) {}

			summary.setComplex(isComplex);
			summary.setNumOfMatchingEvents(numOfMatchingEvents);
			summary.setNumOfLogs(numberOfLogs);
		}
		else
		{
			summary.setComplex(false);
			summary.setProcessing(false);
			summary.setSearchRunning(false);
			// When there are no results, a running search takes precedence over data processing;
			// only one of the two flags is set.
			if(executionState.isSearchRunning())
			{
				summary.setSearchRunning(true);
			}
			else if(executionState.isDataRunning())
			{
				summary.setProcessing(true);
			}
		}
		// A zero result count falls back to a positive event count from the result prepared in
		// advance.
		if (numOfResults <= 0 && SearchViewHelper.isPreparedInAdvance(model)) {
			long eventsCount = model.getPreparedInAdvance().eventsCount();
			if (eventsCount > 0)
				numOfResults = eventsCount;
		}
		summary.setNumOfResults(numOfResults);
		summary.setStartTime(startTime);
		summary.setEndTime(endTime);
		summary.setNumberOfPagesInPageGroup(model.getMaxPagingLinks());

		SearchUIDataState dataState = uiState.getDataState();
		boolean hasEvents = dataState != null && dataState.isHasEvents();
		summary.setHasEvents(hasEvents);

		if (model != null && model.getCustomStatus() != null && model.getCustomStatus() != SearchModelCustomStatus.NONE) {
			summary.setCustomStatusMessage(model.getCustomStatus().getMessage());
		}
		summary.setProgressMessage(dataState == null ? null : dataState.getStatusMessage());

		summary.setNumOfRecordsPerPage(getNumOfRecordsPerPage());
		
		if(res != null)
		{
			res.setSummary(summary);
		}

		return summary;
	}
	
	
	/**
	 * Builds the recent and popular history lists for the request's user. The list sizes come from
	 * properties, or from the model once it exists. If either list is missing or empty, an empty
	 * history is returned.
	 */
	public SearchHistory getSearchHistory()
	{
		SearchHistory history = new SearchHistory();
		
		List<zalmerio.eye.search.SearchHistory> searchHistoryListByTimestamp;
		List<zalmerio.eye.search.SearchHistory> searchHistoryListByExecutions;
		
		int searchHistoryListMaxSize = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("zalmerio.eye.search.ui.widget.searchHistoryListMaxSize", 100);
		int searchHistoryListGroupSize = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("zalmerio.eye.search.ui.widget.searchHistoryListGroupSize", 10);
		
		int searchHistoryListSizeTimestamp = searchHistoryListGroupSize;
		int searchHistoryListSizeExecutions = searchHistoryListGroupSize;
		if(model != null)
		{
			searchHistoryListMaxSize = model.getSearchHistoryListMaxSize();
			searchHistoryListSizeTimestamp = model.getSearchHistoryListSize(SORT_BY_TIMESTAMP);
			searchHistoryListSizeExecutions = model.getSearchHistoryListSize(SORT_BY_EXECUTIONS);
		}
		
		UserContext userContext = UserEnvironment.getUserContext(request);
		SearchHistoryManager searchHistoryManager = SearchHistoryManager.getInstance();
		searchHistoryListByTimestamp = searchHistoryManager.getSearchHistoryListByTimestamp(userContext);
		int numberOfSearchesTimestamp = searchHistoryListByTimestamp == null ? -1 : searchHistoryListByTimestamp.size();
		searchHistoryListByExecutions = searchHistoryManager.getSearchHistoryListByExecutions(userContext);
		int numberOfSearchesExecutions = searchHistoryListByExecutions == null ? -1 : searchHistoryListByExecutions.size();
		
		if(numberOfSearchesTimestamp <= 0 || numberOfSearchesExecutions <= 0)
		{
			return history;
		}
		
		List<SearchHistoryItem> recentSearches = new ArrayList<SearchHistoryItem>();
		List<SearchHistoryItem> popularSearches = new ArrayList<SearchHistoryItem>();
		
		int size = Math.min(searchHistoryListSizeTimestamp, numberOfSearchesTimestamp);
		getSearches(searchHistoryListByTimestamp, size, recentSearches);
		
		history.setRecentSearches(recentSearches);
		
		// Load more is offered when fewer entries are shown than exist and the total is within the
		// maximum. With 10 shown and max 100, a total of 25 offers it, while a total of 150 does
		// not.
		boolean isRecentLoadMore = 
				searchHistoryListSizeTimestamp < numberOfSearchesTimestamp && 
				numberOfSearchesTimestamp <= searchHistoryListMaxSize;
		
		history.setRecentLoadMore(isRecentLoadMore);

		size = Math.min(searchHistoryListSizeExecutions, numberOfSearchesExecutions);
		getSearches(searchHistoryListByExecutions, size, popularSearches);
		
		history.setPopularSearches(popularSearches);

		boolean isPopularLoadMore = 
				searchHistoryListSizeExecutions < numberOfSearchesExecutions && 
				numberOfSearchesExecutions <= searchHistoryListMaxSize;
		
		history.setPopularLoadMore(isPopularLoadMore);

		return history;
	}

	
	/**
	 * Takes the first size entries, so size must not exceed the list length; the caller ensures
	 * this with Math.min. The display term is HTML-encoded, has backslashes and then apostrophes
	 * escaped, and is replaced by the marked HTML when marking gives one. The plain term is kept
	 * alongside it.
	 */
	private void getSearches(List searchHistoryList, int size, List<SearchHistoryItem> searches) {
		for(int i = 0; i < size; i++)
		{
			zalmerio.eye.search.SearchHistory coreSearchHistory =  
					(zalmerio.eye.search.SearchHistory)searchHistoryList.get(i);
	
			String fancySearchTerm = coreSearchHistory.getSearchTerm();
			fancySearchTerm = WebUtil.doHTMLEncoding(fancySearchTerm);
			fancySearchTerm = ZalmerioUtil.replaceAll(fancySearchTerm, "\\", "\\\\");
			fancySearchTerm = ZalmerioUtil.replaceAll(fancySearchTerm, "'", "\\'");
			
			String searchTerm = coreSearchHistory.getSearchTerm();
			String[] marking=SearchViewHelper.getQueryMarking(fancySearchTerm, false);
			if(marking != null && marking.length > 1){
				fancySearchTerm = marking[1];
			}
			searches.add(new SearchHistoryItem(searchTerm, fancySearchTerm));
		}
	}


	/**
	 * Raises the number of entries the model shows for the panel named by the item's type; history
	 * types pass their type string to the model. A null type does nothing, and the model must
	 * already be set.
	 */
	public void updateModelWithLoadMoreItem(LoadMoreItem item)
	{
		LoadMoreType actionType = item.getItem();
		
		if(actionType == null) return;
		
		if(actionType == LoadMoreType.FILTER)
		{
			model.increaseNumberOfActiveFiltersToDisplay();
		}
		else if(actionType == LoadMoreType.ANALYTIC)
		{
			model.increaseNumberOfAnalyticsModelsToDisplay();
		}
		else if(actionType == LoadMoreType.COLUMN)
		{
			model.increaseNumberOfColumnModelsToDisplay();
		}
		else if(actionType == LoadMoreType.POPULAR_HISTORY ||
				actionType == LoadMoreType.RECENT_HISTORY )
		{
			model.increaseSearchHistoryListSize(actionType.getType());
		}
	}

	
	/**
	 * Returns an empty form template for the given type: a saved search with severity "none", a
	 * blank monitor, or a chart gadget covering the last 24 hours. Any other type gives null.
	 */
	public Object getForm(String type)
	{
		Object res = null;
		
		if(SearchHandler.SAVE_SEARCH.equalsIgnoreCase(type))
		{
			SavedSearch savedSearch = new SavedSearch();
			savedSearch.setSeverity("none");
			res = savedSearch;
		}
		else if(SearchHandler.MONITOR.equalsIgnoreCase(type))
		{
			SaveSearchMonitorDetailed monitor = new SaveSearchMonitorDetailed();
			res = monitor;
		}
		else if(SearchHandler.GADGET.equalsIgnoreCase(type))
		{
			Gadget gadget = new Gadget();
			gadget.setType("gadget");
			gadget.setLast(true);
			gadget.setChart(true);
			gadget.setTime(24);
			gadget.setTimeUnit("hours");
			res = gadget;
		}
		
		return res;
	}

	
	/**
	 * A scheduler with no repeat value is saved with the NEVER interval. Argument errors report
	 * their own message and other exceptions a generic one. Error results left on the handler turn
	 * the outcome into a failure even if the save itself did not throw.
	 */
	public Object saveMonitor(SaveSearchMonitorDetailed saveSearchMonitorDetailed,
			UserContext userContext) throws Exception {
		boolean isOK = false;
		MonitorsHandler handler = new MonitorsHandler();
		Object resultObj = null;
		String msg;
		try {
			if (
				saveSearchMonitorDetailed != null &&
				saveSearchMonitorDetailed.getScheduler() != null &&
				saveSearchMonitorDetailed.getScheduler().getRepeatEveryVal() == null
				)
			{
				saveSearchMonitorDetailed.getScheduler().setInterval(SchedulerInterval.NEVER) ;
			}
			resultObj = handler.saveMonitor(userContext, saveSearchMonitorDetailed);
			isOK = true;
			msg = "";
		} catch (MiddlewareIllegalArgumentException e) {
			msg = e.getMessage();
			log.error("cant save monitor from search page", e);
		} catch (Exception e) {
			msg = "cant save monitor from search page";
			log.error(msg, e);
		}			
		if(StringUtil.isNotEmpty(handler.getErrorResults()))
		{
			isOK = false;
			msg = handler.getErrorResults();
		}
		return new SearchSaveFormResult(isOK, msg, resultObj);
	}
	
	
	/**
	 * Checks the gadget form, creates or finds the app and the dashboard, builds the gadget spec
	 * from the request's search model, and adds the gadget. Checks go on after a failure, so
	 * messages join with commas, for example "Gadget Title was not specified,App Name was not
	 * specified".
	 */
	public SearchSaveFormResult saveGadget(HttpServletRequest request,
			UserContext userContext, Gadget gadget)
	{
		UserEnvironment env = UserEnvironment.getUserEnvironment(request);
		UserAppsManager userAppsManager = env.getUserAppsManager();
		boolean isStatusOk = true;
		StringBuilder errorMessage = new StringBuilder();
		Object resultObj = null;
		
		String xplg_title = gadget.getTitle();
		if(StringUtil.isEmpty(xplg_title))
		{
			isStatusOk = false;
			errorMessage.append("Gadget Title was not specified");
		}
		
		String xplg_timeType = gadget.isLast() ? "last" : "allTime";
		String xplg_timeAmount = String.valueOf(gadget.getTime());
		String xplg_timeUnit = gadget.getTimeUnit();
		
		AppsManager appsManager = AppsManager.getInstance();
		ZalmeRioWidgetsManager zalmeRioWidgetsManager = ZalmeRioWidgetsManager.getIntsance(); 
		
		boolean isNewApp = false;
		AppDeploy appDeploy = null;
		String appId = null;	
		String appIdType = gadget.isExistingApp() ? "existing" : "new";
		
		
		WidgetsView view = null;
		String viewId = null;
		String viewName = null;
		
		// New-app path: the app name must be given and must not match an existing app; only if
		// everything is still valid is it checked for prohibited characters. The dashboard name is
		// then checked, and the app is created only when every check so far has passed.
		if(appIdType.equals("new"))
		{
			String appName = gadget.getAppName();
			if(StringUtil.isEmpty(appName))
			{
				isStatusOk = false;
				if(errorMessage.length() > 0) errorMessage.append(",");
				errorMessage.append("App Name was not specified");
			}
			else
			{
				appName = appName.trim();
				if(AppsAdminHelper.isAppDeployExists(appName))
				{
					isStatusOk = false;
					if(errorMessage.length() > 0) errorMessage.append(",");
					errorMessage.append("An app with the same name already exists");
				}
				
				if(isStatusOk)
				{
					if(WebUtil.isContainSpecialCharecter(appName))
					{
						isStatusOk = false;
						if(errorMessage.length() > 0) errorMessage.append(",");
						errorMessage.append("The following characters are prohibited in the App Name field: " + WebUtil.getSpecialCharectersList());
					}
				}
			}
			
			viewName = gadget.getDashboardName();
			if(StringUtil.isTrimmedEmpty(viewName))
			{
				isStatusOk = false;
				if(errorMessage.length() > 0) errorMessage.append(",");
				errorMessage.append("Dashboard Name was not specified");
			}
			else
			{
				viewName = viewName.trim();
				
				if(WebUtil.isContainSpecialCharecter(viewName))
				{
					isStatusOk = false;
					if(errorMessage.length() > 0) errorMessage.append(",");
					errorMessage.append("The following characters are prohibited in the Dashboard Name field: " + WebUtil.getSpecialCharectersList());
				}
			}
			
			if(isStatusOk)
			{
				ErrorModel errorModel = new ErrorModel();
				AppConfig appConfig = AppsAdminHelper.createAppConfig(request, errorModel, gadget.getAppName());
				if(appConfig != null)
				{
					appDeploy = userAppsManager.addNewDeploy(appConfig);
					if(appDeploy != null)
					{
						appId = appDeploy.getId();
						isNewApp = true;
						AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, userContext, 
								"CHANGE", "save app", 
								"APPS", "save app " + appDeploy.getName() + " (from XpoSearch)");
					}
				}
				else
				{
					if(errorModel.getErrorCount() > 0)
					{
						isStatusOk = false;
						for(int i = 0; i < errorModel.getErrorCount(); i++)
						{
							if(errorMessage.length() > 0) errorMessage.append(",");
							errorMessage.append(errorModel.getErrors()[i]);
						}
					}
				}
			}
		}
		else
		{
			// Existing-app path: the value "none" means no app was chosen. An empty id leaves
			// appDeploy null, so the dashboard step below is skipped.
			appId = gadget.getAppId();
			if(StringUtil.isNotEmpty(appId))
			{
				if(appId.equals("none"))
				{
					isStatusOk = false;
					if(errorMessage.length() > 0) errorMessage.append(",");
					errorMessage.append("App was not selected");
				}
				else
				{
					appDeploy = appsManager.getAppDeploy(appId);
				}
			}
		}
		
		// The dashboard step runs only when an app was resolved. A new dashboard's name is checked
		// here only for an existing app, including a case-insensitive match against that app's
		// dashboards; for a new app it was already checked above. An existing dashboard is looked
		// up as a "portal" view.
		if(appDeploy != null)
		{
			if(!gadget.isExistingDashboard())
			{
				if(!isNewApp)
				{
					viewName = gadget.getDashboardName();
					if(StringUtil.isTrimmedEmpty(viewName))
					{
						isStatusOk = false;
						if(errorMessage.length() > 0) errorMessage.append(",");
						errorMessage.append("Dashboard Name was not specified");
					}
					else
					{
						viewName = viewName.trim();
						
						AppConfig appConfig = appDeploy.getConfig();
						if(appConfig != null)
						{
							List<WidgetsView> dashboards = appConfig.getDashboardsList();
							if(dashboards != null && dashboards.size() > 0)
							{
								for(WidgetsView dashboard : dashboards)
								{
									if(dashboard.getName().equalsIgnoreCase(viewName))
									{
										isStatusOk = false;
										if(errorMessage.length() > 0) errorMessage.append(",");
										errorMessage.append("A dashboard with the same name already exists in App " + appDeploy.getName());
										
										break;
									}
								}
							}
						}
						
						if(isStatusOk)
						{
							if(WebUtil.isContainSpecialCharecter(viewName))
							{
								isStatusOk = false;
								if(errorMessage.length() > 0) errorMessage.append(",");
								errorMessage.append("The following characters are prohibited in the name field: " + WebUtil.getSpecialCharectersList());
							}
						}
					}
				}
				
				if(isStatusOk)
				{
					ErrorModel errorModel = new ErrorModel();
					view = AppsAdminHelper.createWidgetsView(request, errorModel, gadget.getDashboardName());
					if(view != null)
					{
						AppDeploy tmp = userAppsManager.addNewDashboard(appDeploy.getId(), view, true);
						if(tmp != null)
						{
							viewId = view.getId();
							AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, userContext, 
									"CHANGE", "save dashboard", 
									"WIDGETS", "save dashboard " + view.getName() + " (from XpoSearch)");
						}
					}
					else
					{
						if(errorModel.getErrorCount() > 0)
						{
							isStatusOk = false;
							for(int i = 0; i < errorModel.getErrorCount(); i++)
							{
								if(errorMessage.length() > 0) errorMessage.append(",");
								errorMessage.append(errorModel.getErrors()[i]);
							}
						}
					}
				}
			}
			else
			{
				viewId = gadget.getDashboardId();
				if(StringUtil.isNotEmpty(viewId))
				{
					view = zalmeRioWidgetsManager.getWidgetsView(request, 
							"portal", viewId);
				}
			}
		}
		
		// The gadget spec is built from the search model stored under the request's searchId
		// parameter. The spec must include gadgetType and userPrefs, while uiPrefs is optional.
		if(isStatusOk)
		{
			String searchId = request.getParameter("searchId");
			SearchModel model = MultiSearchModelHelper.getSearchModelFromRequest(request, searchId);
			
			if(model == null)
			{
				isStatusOk = false;
				errorMessage.append("model is null");
			}
			
			String xplg_gadgetType = gadget.isChart() ? "chart" : "table";
			boolean canSave = true;
			JSONObject gadgetDataObj = GadgetsAdminHelper.getGadgetSpecDataJsonObj(model,
					xplg_gadgetType, xplg_title, 
					xplg_timeType, xplg_timeAmount, 
					xplg_timeUnit, gadget.getQuery());
			
			String gadgetType = null;
			String userPrefsStr = null;
			String uiPrefsStr = null;
			
			if(gadgetDataObj == null)
			{
				canSave = false;
			}
			else
			{
				gadgetType = (String)gadgetDataObj.get("gadgetType");
				if(gadgetType == null)
				{
					canSave = false;
				}
				
				JSONArray userPrefs = (JSONArray)gadgetDataObj.get("userPrefs");
				if(userPrefs == null)
				{
					canSave = false;
				}
				else
				{
					userPrefsStr = userPrefs.toJSONString();
				}
				
				JSONArray uiPrefs = (JSONArray)gadgetDataObj.get("uiPrefs");
				if(uiPrefs != null)
				{
					uiPrefsStr = uiPrefs.toJSONString();
				}
			}
			
			if(canSave && isStatusOk)
			{
				PortalGadgetAdminRequest adminRequest = new PortalGadgetAdminRequest();
				adminRequest.setGadgetType(gadgetType);
				adminRequest.setUserPrefs(userPrefsStr);
				adminRequest.setUiPrefs(uiPrefsStr);
				adminRequest.setAppId(appId);
				adminRequest.setDashboardId(viewId);

				UserAppsManagerHelper.PortalGadgetWrapper gadgetWrapper = UserAppsManagerHelper.createPortalGadget(adminRequest);
				PortalGadget portalGadget = gadgetWrapper.getPortalGadget();
				
				if(portalGadget == null)
				{
					canSave = false;
				}
				else
				{
					// The gadget is added to the dashboard first and then placed in the layout by
					// updatePortalGadget. The response carries the app and dashboard ids read back
					// from the gadget.
					WidgetsView dashboard = userAppsManager.addNewGadget(appId, viewId, portalGadget);
					updatePortalGadget(portalGadget, dashboard, appDeploy);
					
					resultObj = new SaveGadgetResp(portalGadget.getAppId(), portalGadget.getDashboardId());
					
					if(dashboard != null)
					{
						String searchQuery = model.getOriginalSearchTerm() == null ? model.getSearchTerm() : model.getOriginalSearchTerm();
						AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, userContext, 
								"CHANGE", "add dashboard gadget", 
								"WIDGETS", "save search as dashboard gadget " + portalGadget.getId() + " (" + gadgetType + "), search query: " + searchQuery);
					}
				}
			}
			
			// A missing spec part or a gadget that could not be created adds one generic failure
			// message.
			if(!canSave)
			{
				isStatusOk = false;
				if(errorMessage.length() > 0) errorMessage.append(",");
				errorMessage.append("Failed to save gadget");
			}
		}
		
		return new SearchSaveFormResult(isStatusOk, errorMessage.toString(), resultObj);
	}


	/**
	 * Places the new gadget below all existing panels in column 0, then saves the dashboard. The
	 * base width is half the configured total width but at least 2, and the base height is half
	 * the base width but at most the configured maximum; with the defaults 12 and 3, that gives
	 * width 6 and height 3. Any exception is logged.
	 */
	public void updatePortalGadget(PortalGadget gadget, WidgetsView dashboard, AppDeploy appDeploy)
	{
		try
		{
			PortalWidgetsViewContainer widgetsViewContainer = null;
			JSONObject structure = new JSONObject();
			if(dashboard != null)
			{
				widgetsViewContainer = (PortalWidgetsViewContainer)dashboard.getContainer();
			}
			if(widgetsViewContainer instanceof PortalWidgetsViewContainer)
			{
				structure = ((PortalStructureWidgetsViewContainer)widgetsViewContainer).getStructure();
			}
			int row = 0;
			int col = 0;
			JSONArray panels = new JSONArray();
			if(structure != null)
			{
				panels = (JSONArray)structure.get("panels");
			}
			int totalWidth = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("dashboard.UI.layouts.totalWidth", 12);
			int maxHeight = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("dashboard.UI.layouts.maxHeight", 3);
			int baseWidth = totalWidth / 2;
			baseWidth = Math.max(baseWidth, 2);
			int baseHeight = Math.min(maxHeight, baseWidth / 2);
			if(CollectionUtils.isNotEmpty(panels))
			{
				for(int i = 0; i < panels.size(); i++)
				{
					JSONObject panel = (JSONObject)panels.get(i);
					int rowVal = ((Number)panel.get("row")).intValue();
					int sizeYVal = ((Number)panel.get("sizeY")).intValue();
					// Row ends up at the lowest bottom edge across all panels. Panels at row 0
					// with height 3 and at row 3 with height 2 give row 5.
					if(row <= rowVal + sizeYVal)
					{
						row = rowVal + sizeYVal;
					}
				}
			}
			AppsManagerDataUpgrade.handleWidget(gadget, null, panels, baseWidth, baseHeight, 
					row, col);
			
			//update config
			AppsManager.getInstance().updateDashboard(appDeploy, dashboard, 
					true, true, true);
		} catch (Exception e) {
			log.error("Failed to update portal gadget dashbord " + dashboard.getName(), e);
		}
	}


	/**
	 * Same as the three-argument form with no search preferences.
	 */
	public void executeSearchToGetEvents(
			final GetDataParams getDataParams,
			final Boolean isExportPdf) {
		executeSearchToGetEvents(getDataParams, isExportPdf, null);
	}

		
	/**
	 * Fetches the next data response and builds a view for its data type: 0 gives record events, 1
	 * a result table, 2 transactions. Table-based or dedicated views are chosen by properties read
	 * on each call, and the result is stored in viewRepresentation and zalmerioView. The
	 * prepared-in-advance state is cleared at the end in every case.
	 */
	@SuppressWarnings("rawtypes")
	public void executeSearchToGetEvents(
			final GetDataParams getDataParams,
			final Boolean isExportPdf, SearchPrefsRequest searchPrefsRequest)
	{		
		SearchViewUIDataResponse uiDataResponse = SearchViewHelper.getUIDataResponse(request, getDataParams, isExportPdf, null, searchPrefsRequest);
		// While the response is still running, the views are marked as having more events to come.
		boolean hasMoreEvents = uiDataResponse.isRunning();
		
		SearchViewUIDataStateDiff dataDiff = uiDataResponse.getDataDiff();
		if(dataDiff != null)
		{
			boolean useTableForSimpleEvents = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("zalmerio.eye.search.ui.useTableForEvents", true);
			boolean useTableForTableEvents = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("zalmerio.eye.search.ui.useTableForTableEvents", true);
			boolean useTableForTransactions = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("zalmerio.eye.search.ui.useTableForTransactions", true);
			// data types: 0 = records, 1 = table results, 2 = transactions
			int dataType = dataDiff.getDataType();
			List<UISearchDataModelEventWrapper> dataEventsWrappers = dataDiff.getDataEventsWrappers();
			if(dataEventsWrappers != null)
			{
				// The config is resolved on each call and only decides whether analytics, and so
				// risk colours, are shown on events.
				SearchConfigObject configObject = getSearchConfigObject(getDataParams.getConfig());
				int numberOfDataEventWrappers = dataEventsWrappers.size();
				boolean isPreparedResult = SearchViewHelper.isPreparedInAdvance(model);
				if(dataType == 0)
				{
					boolean showAnalytics = isShowAnalytics(configObject);
					boolean dashboardAnalysisActive = dataDiff.isDashboardAnalysisActive() && showAnalytics;
					boolean enableLogPathTooltip = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("zalmerio.eye.search.ui.enableLogPathTooltip", true);
					viewRepresentation = new EventsViewRepresentation();
					SearchEventsView searchEventsView = null;
					TableView tableView = null;
					
					// Transaction event requests use the trix layout, keep its header and take the
					// row total from the diff's event count. Plain event requests use the simple
					// layout, retype the header and take the total from getNumOfSimpleResults.
					if(useTableForSimpleEvents)
					{
						long numOfResults = 0;
						if(getDataParams.getTransactionEventsParams() != null)
						{
							//transaction => skip header display name
							tableView = createSimpleEventTableView(trixSimpleTableConfigPath, hasMoreEvents, false);
							numOfResults = dataDiff.getEventsCount();
						}
						else
						{
							//simple events => update header display name
							tableView = createSimpleEventTableView(simpleTableConfigPath, hasMoreEvents, true);
							numOfResults = getNumOfSimpleResults();
						}
						TableMeta meta = tableView.getMeta();
						meta.setTotalNumberOfRows(numOfResults);
					}
					else
					{
						searchEventsView = new SearchEventsView(hasMoreEvents);
					}
					
					// Schemes collected across all events of this response, keyed by the scheme id
					// each event carries. They are attached to the view so the client can match
					// each event's cells to column names.
					Map<String, List<ColumnInfo>> schemes = new HashMap<>();
	
					Calendar calendar = Calendar.getInstance();
					HealthViewRiskModel riskModel = HealthViewRiskModel.getInstance();

					// A fresh, empty records model is used only for original-data lookups while
					// building each event.
					SearchResultRecordsModel searchResultRecordsModel = new SearchResultRecordsModel();
					
					for(UISearchDataModelEventWrapper dataEventsWrapper : dataEventsWrappers)
					{
						SearchEvent searchEvent = getSimpleSearchEvent((UISearchDataModelRecordEventWrapper) dataEventsWrapper, searchResultRecordsModel, isPreparedResult, dashboardAnalysisActive, enableLogPathTooltip, schemes, calendar, riskModel);
						// Events for which no scheme could be built are left out of the view.
						if(searchEvent == null) continue;
						if(useTableForSimpleEvents) {
							TableRow eventRow = new TableRow();
							eventRow.addCell(new TableCell(searchEvent));
							eventRow.setId(searchEvent.getRowId());
							eventRow.setInsertAfterId(searchEvent.getInsertAfter());
							tableView.addChildView(eventRow);
						} else {
							searchEventsView.addEvent(searchEvent);
						}
					}
					if(useTableForSimpleEvents)
					{
						SimpleSearchEventsTableMeta meta = (SimpleSearchEventsTableMeta) tableView.getMeta();
						meta.setSchemes(schemes);
						zalmerioView = tableView;
					}
					else
					{
						searchEventsView.setSchemes(schemes);
						zalmerioView = searchEventsView;
					}
				}
				else if((dataType == 1 || dataType == 2) && numberOfDataEventWrappers != 0)
				{
					if(dataType == 1)
					{
						viewRepresentation = new SearchTableViewRepresentation();
						
						TableView tableView;
						if(useTableForTableEvents)
						{
							tableView = createTableViewForComplexResult(getNumOfComplexResults());
						}
						else
						{
							tableView = new SearchTableView();
						}
						
						// Rows get an extra link cell once any wrapper with at least one link has
						// been seen. The search for it stops at the first such wrapper.
						boolean foundLinkWrapper = false;
						UISearchDataModelTableRowEventWrapper dataTableRowEventWrapper = (UISearchDataModelTableRowEventWrapper) dataEventsWrappers.get(0);
						for(int i = 0; i < numberOfDataEventWrappers; i++)
						{
							dataTableRowEventWrapper =  (UISearchDataModelTableRowEventWrapper)dataEventsWrappers.get(i);
							SearchDataModelEvent event = dataTableRowEventWrapper.getEvent(); 
							
							if(!foundLinkWrapper)
							{
								GridValueWrapper linkWrapper = event.getLinkWrapper();
								if(linkWrapper != null)
								{
									String[] links = linkWrapper.getLinks();
									if(links != null && links.length > 0)
									{
										foundLinkWrapper = true;
									}
								}
							}
							
							SearchResultTableDataRow tableDataRow = null;
							if(event instanceof SearchResultTableDataRow)
							{
								tableDataRow = (SearchResultTableDataRow) event;
								TableRow tableRow = new TableRow();
								// Each column string becomes a cell. A cell link, with its markers
								// removed, goes into the cell prefs under "link".
								Object[] columnStrs = dataTableRowEventWrapper.getColumnStrs();
								for (int j = 0; j < columnStrs.length; j++) {
									TableCell cell = new TableCell(columnStrs[j]);
									HashMap<String, Object> prefs = new HashMap<>();
									if(tableDataRow != null){
										String cellLink = tableDataRow.getCellLinkAt(j);
										if(cellLink != null){
											cellLink = SearchLinkHelper.removeAllMarkers(cellLink);
											prefs.put("link",cellLink);
										}
									}	
									cell.setPrefs(prefs);
									tableRow.addCell(cell);
								}
								if(foundLinkWrapper)
								{
									TableCell linkCell = new TableCell(LINK_ICON_NAME);
									HashMap<String, Object> prefs = new HashMap<>();
									prefs.put("link", tableDataRow.getRowLink());
									linkCell.setPrefs(prefs);
									tableRow.addCell(linkCell);
								}
								tableRow.setId(dataTableRowEventWrapper.getRowId());
								tableView.addChildView(tableRow);
							}
						}
						// Headers come from the last wrapper processed, and each field name is the
						// column position as a string. With three columns and links, the fields
						// are "0" to "2", plus "3" as an empty-named header of type "icon".
						String[] columnNamesArr = dataTableRowEventWrapper.getColumnNames();
						int numOfHeaders = foundLinkWrapper ? columnNamesArr.length + 1 : columnNamesArr.length;
						Header[] headers = new Header[numOfHeaders];
						for(int i = 0; i < columnNamesArr.length; i++)
						{
							Header header = new Header();
							header.setDisplayName(columnNamesArr[i]);
							header.setFieldName(String.valueOf(i));
							headers[i] = header;
						}
						if(foundLinkWrapper)
						{
							Header header = new Header();
							header.setDisplayName("");
							header.setHeaderType("icon");
							header.setFieldName(String.valueOf(numOfHeaders - 1));
							headers[numOfHeaders - 1] = header;
						}
						tableView.setHeaders(headers);
						zalmerioView = tableView;
					} 
					else
					{
						viewRepresentation = new TransactionsViewRepresentation();
					
						// The first wrapper's average duration is used for the whole transaction
						// view.
						UISearchDataModelTransactionEventWrapper dataTransactionEventWrapper = (UISearchDataModelTransactionEventWrapper) dataEventsWrappers.get(0);
						
						SearchTransactionsView transactionsView = null;
						TableView tableView = null;
						
						if(useTableForTransactions)
						{
							tableView = createTransactionEventTableView(transactionTableConfigPath, dataTransactionEventWrapper.getDurationAverageStr());
						}
						else
						{
							transactionsView = new SearchTransactionsView();
							transactionsView.setAvgDuration(dataTransactionEventWrapper.getDurationAverageStr());
						}
						
						for(int i = 0; i < numberOfDataEventWrappers; i++)
						{
							dataTransactionEventWrapper = (UISearchDataModelTransactionEventWrapper)dataEventsWrappers.get(i);
							
							SearchTransaction transaction = new SearchTransaction();
							
							transaction.setRowId(dataTransactionEventWrapper.getRowId());
							transaction.setStartTime(dataTransactionEventWrapper.getTransactionDateStr());
							transaction.setDuration(dataTransactionEventWrapper.getDurationStr());
							transaction.setTransactionEventLink(dataTransactionEventWrapper.getTransactionEventLink());
							transaction.setEventsAction(dataTransactionEventWrapper.getViewEventsMouseActionsString());
							transaction.setAvgColor(dataTransactionEventWrapper.getDurationAverageDeltaColor());
							transaction.setTransactionDisplay(dataTransactionEventWrapper.getTransactionDisplay());
							
							if(useTableForTransactions)
							{
								TableRow eventRow = new TableRow();
								eventRow.addCell(new TableCell(transaction));
								tableView.addChildView(eventRow);
							}
							else
							{
								transactionsView.addTransaction(transaction);
							}
						}
						
						if(useTableForTransactions)
						{
							zalmerioView = tableView;
						}
						else
						{
							zalmerioView = transactionsView;
						}
					}
				}
			}
			else
			{
				//get empty responses if no event wrappers
				//set empty events view
				//create ViewRepresentation and zalmerioView
				switch (dataType) {
				// A null wrapper list still produces an empty view of the right kind, so the
				// client can render an empty result. An empty result table reports 0 total rows.
				case 0:
					viewRepresentation = new EventsViewRepresentation();
					if(useTableForSimpleEvents)
					{
						if(getDataParams.getTransactionEventsParams() != null)
						{
							//transaction => skip header display name
							zalmerioView = createSimpleEventTableView(trixSimpleTableConfigPath, hasMoreEvents, false);
						}
						else
						{
							//simple events => update header display name
							zalmerioView = createSimpleEventTableView(simpleTableConfigPath, hasMoreEvents, true);
						}
					}
					else
					{
						zalmerioView = new SearchEventsView(hasMoreEvents);
					}
					break;
				case 1:
					viewRepresentation = new SearchTableViewRepresentation();
					if(useTableForTableEvents)
					{
						zalmerioView = createTableViewForComplexResult(0);
					}
					else
					{
						zalmerioView = new SearchTableView();
					}
					break;
				case 2:
					viewRepresentation = new TransactionsViewRepresentation();
					if(useTableForTransactions)
					{
						zalmerioView = createTransactionEventTableView(transactionTableConfigPath, "");
					}
					else
					{
						zalmerioView = new SearchTransactionsView();
					}
					break;

				default:
					break;
				}
			}
		}
		// Runs whether or not a data diff came back, with the still-running flag of this response.
		SearchViewHelper.clearPreparedInAdvance(model, hasMoreEvents);
	}


	/**
	 * Builds a paged table whose page size comes from getNumOfRecordsPerPage and whose total row
	 * count is the given number.
	 */
	@SuppressWarnings("unchecked")
	protected TableView createTableViewForComplexResult(
			long numberOfDataEventWrappers) {
		TableView tableView;
		tableView = new TableView();
		TableConfig tableConfig = new TableConfig();
		tableConfig.setResultPerPage(getNumOfRecordsPerPage());
		tableView.setConfig(tableConfig);
		DefaultTableMeta meta = new DefaultTableMeta();
		meta.setTotalNumberOfRows(numberOfDataEventWrappers);
		tableView.setMeta(meta);
		return tableView;
	}


	/**
	 * Loads the table layout from the file and always replaces its meta with new simple-events
	 * meta. A default paged config is used when the file gives none. When asked, a single header
	 * is typed "rawEvent" if the model needs the original data, and "simpleEvent" otherwise.
	 */
	protected TableView createSimpleEventTableView(
			String tableConfigPath,
			boolean hasMoreEvents,
			boolean updateHeaderDisplayName) {
		
		TableView simpleEventTableView = 
				SearchUtil.getTableView(tableConfigPath);
		SimpleSearchEventsTableMeta simpleSearchEventsTableMeta = 
				new SimpleSearchEventsTableMeta();
		simpleSearchEventsTableMeta.setHasMoreEvents(hasMoreEvents);
		simpleEventTableView.setMeta(simpleSearchEventsTableMeta);
		TableConfig tableConfig = (TableConfig) simpleEventTableView.getConfig();
		if(tableConfig == null) {
			tableConfig = getDefaultEventsTableConfig();
		}
		simpleEventTableView.setConfig(tableConfig);
		if(updateHeaderDisplayName) {
			Header[] headers = simpleEventTableView.getHeaders();
			if(headers != null && headers.length == 1)
			{
				//update header display name according to search model
				headers[0].setHeaderType(model.isNeedOriginalData() ? "rawEvent" : "simpleEvent");
			}
		}
		return simpleEventTableView;
	}
	
	
	/**
	 * The row total comes from getNumOfTransactions, which gives -1 when there is no data model.
	 */
	@SuppressWarnings("unchecked")
	protected TableView createTransactionEventTableView(
			String tableConfigPath,
			String avgDuration) {
		
		TableView transactionsTableView = SearchUtil.getTableView(tableConfigPath);
		TransactionSearchEventsTableMeta transactionsTableMeta = new TransactionSearchEventsTableMeta();
		transactionsTableMeta.setAvgDuration(avgDuration);
		transactionsTableMeta.setTotalNumberOfRows(getNumOfTransactions());
		transactionsTableView.setMeta(transactionsTableMeta);
		TableConfig tableConfig = (TableConfig) transactionsTableView.getConfig();
		if(tableConfig == null) {
			tableConfig = getDefaultEventsTableConfig();
		}
		transactionsTableView.setConfig(tableConfig);
		return transactionsTableView;
	}
	
	
	/**
	 * Starts from the current data model's event count. When that is positive it is replaced by
	 * the number of loaded rows, if the result is a records model. A count of zero or less falls
	 * back to a positive count from the result prepared in advance.
	 */
	private long getNumOfComplexResults() {
		long numOfResults = 0;
		if (model != null && model.getCurrentResult() != null &&
				model.getCurrentResult().getTableDataModel() != null &&
				model.getCurrentResult().getTableDataModel().getDataModel() != null) {
			SearchResultDataModel dataModel = model.getCurrentResult().getTableDataModel().getDataModel();
			numOfResults = dataModel.eventsCount();
		}
		if(numOfResults > 0)
		{
			try
			{
				numOfResults = ((SearchResultRecordsModel) model.getSearchResult().getTableDataModel().getDataModel().getDataResult().getResultModel()).getRowsEvents().size();
			}
			catch(Exception ex){}
		}
		if (numOfResults <= 0 && SearchViewHelper.isPreparedInAdvance(model)){
			long eventsCount = model.getPreparedInAdvance().eventsCount();
			if (eventsCount > 0)
				numOfResults = eventsCount;
		}
		return numOfResults;
	}
	
	
	/**
	 * The "Log" root element's search-term frequency is used only when the complex count is
	 * negative.
	 */
	private long getNumOfSimpleResults() {
		long numOfResults = getNumOfComplexResults();
		if(numOfResults < 0 && model != null && model.getCurrentResult() != null)
		{
			SearchResult currentResult = model.getCurrentResult();
			SearchResultElement rootNodeResultElement = currentResult.getRootNodeResultElement("Log");
			if(rootNodeResultElement != null)
			{
				numOfResults = rootNodeResultElement.getSearchTermFrequency();
			}
		}
		return numOfResults;
	}


	/**
	 * Returns the data model's event count, or -1 when there is no current result, table model or
	 * data model. The model itself must be set.
	 */
	private long getNumOfTransactions() {
		SearchResult currentResult = model.getCurrentResult();
		if (currentResult != null) {
			SearchUITableDataModel tableDataModel = currentResult.getTableDataModel();
			if (tableDataModel != null) {
				SearchResultDataModel dataModel = tableDataModel.getDataModel();
				if (dataModel != null) {
					return dataModel.eventsCount();
				}
			}
		}
		return -1;
	}


	private TableConfig getDefaultEventsTableConfig()
	{
		TableConfig tableConfig = new TableConfig();
		tableConfig.setAllowPaging(true);
		return tableConfig;
	}


	/**
	 * Builds one event from a record wrapper: its time adjusted to GMT, optional raw data, cell
	 * values ordered by the log's scheme, formatter highlights, host, apps, risk, transaction
	 * source, and a log path from the shared cache. Returns null when no scheme can be built.
	 */
	private SearchEvent getSimpleSearchEvent(
			UISearchDataModelRecordEventWrapper dataEventsWrapper,
			SearchResultRecordsModel searchResultRecordsModel,
			boolean isPreparedResult,
			boolean dashboardAnalysisActive,
			boolean enableLogPathTooltip,
			Map<String, List<ColumnInfo>> schemes,
			Calendar calendar,
			HealthViewRiskModel riskModel) 
	{
		LogsManager logsManager = LogsManager.getInstance();
		SearchEvent searchEvent = new SearchEvent();
		
		SearchDataModelRecordEvent searchDataModelRecordEvent = 
				(SearchDataModelRecordEvent) dataEventsWrapper.getEvent();
		long eventTime = searchDataModelRecordEvent.getTime();
		eventTime = DateUtil.adjustTimestampToGMT(calendar, eventTime);
		
		SearchCell searchCell = new SearchCell();
		Set<Integer> indicesToSkip = dataEventsWrapper.getIndicesToSkip();
		// The date column is added to the set of indices to skip, so the date never becomes a
		// scheme column; the event time is sent separately instead.
		if(indicesToSkip == null) indicesToSkip = new HashSet<>();
		
		SearchResultRecord recResult = searchDataModelRecordEvent.getRecResult();
		int dateIndex = recResult.getDateColumnIndex();
		indicesToSkip.add(dateIndex);
		String logId = dataEventsWrapper.getLogId();

		DataReference dataReference = recResult.getDataReference();
		// Raw data comes from the record itself, then from the records model by log id and data
		// reference, and finally becomes "N/A".
		if (model.isNeedOriginalData()) {
			zalmerio.eye.data.Record record = recResult.getRecord();
			Object originalData = null;
			if (record != null) {
				originalData = record.getOriginalData();
				if (originalData == null && dataReference != null) {
					originalData = searchResultRecordsModel.getOriginalData(logId, dataReference.toString());
				}
			}
			if (originalData == null)
				originalData = "N/A";
			searchEvent.setRawData(String.valueOf(originalData));
		}
		
		Map<Integer, Integer> indexToPlace = dataEventsWrapper.getIndexToPlace();
		
		List<ColumnInfo> scheme = null;
		SearchLogScheme logScheme = updateSchemesFromEventWrapper(dataEventsWrapper, indicesToSkip, indexToPlace, isPreparedResult);
		if (logScheme != null) {
			scheme = logScheme.getColumnInfos();
		}
		if (scheme == null || scheme.isEmpty()) {
			log.error("no scheme for logId = " + logId);

			return null;
		}

		
		// Unparsed events are all filed under the single shared scheme id, not under their log id.
		if(dataEventsWrapper.isUnparsed())
		{
			schemes.put(UNPARSED_SCHEME_ID, scheme);
			searchEvent.setSchemeId(UNPARSED_SCHEME_ID);
		}
		else
		{
			schemes.put(logId, scheme);
			searchEvent.setSchemeId(logId);
		}
		
		Map<String, String> columnNameToColumnValue = dataEventsWrapper.getAllColumnData();
		Map<String, Integer> columnNameToIndex = new HashMap<>();
		for (int i = 0; i < scheme.size(); i++) {
			columnNameToIndex.put(scheme.get(i).getColumnName(), i);
		}
		Map<String, TextFormatter> textFormatters = dataEventsWrapper.getTextFormatters();
		// The array is sized by the event's column count and filled at each column's scheme
		// position. A position outside the array throws, and the catch below skips that column,
		// including its formatter meta.
		String[] cellData = new String[columnNameToColumnValue.size()];
		for (Map.Entry<String, Integer> entry : columnNameToIndex.entrySet()) {
			String columnName = entry.getKey();
			Integer index = entry.getValue();
			try {
				String columnValue = columnNameToColumnValue.get(columnName);
				// For prepared results, a missing value is retried under the lower-case column
				// name.
				if (isPreparedResult && columnValue == null)
					columnValue = columnNameToColumnValue.get(columnName.toLowerCase());
				cellData[index] = columnValue;
				TextFormatter textFormatter = textFormatters.get(columnName);
				updateCellMeta(searchCell, textFormatter, index);
			} catch (Exception e) {
			}
		}
		searchCell.setData(Arrays.asList(cellData));
		searchEvent.addCell(searchCell);
		searchEvent.setEventTime(eventTime);
		searchEvent.setRowId(dataEventsWrapper.getRowId());
		searchEvent.setInsertAfter(dataEventsWrapper.getInsertAfter());

		String hostName = dataEventsWrapper.getHostName();
		// With virtual hosts on and cached hosts for the log, the host name is taken from the
		// scheme's virtual host column when that column has a non-empty value.
		if (logScheme != null && HostsManager.isVirtualHostEnabled()) {
			VirtualHostWrapper virtualHostWrapper = HostsManager.getInstance().getCachedHostsForLog(logId);
			if (virtualHostWrapper != null) {
				String virtualHostColumnName = logScheme.getVirtualHostColumnName();
				if (StringUtil.isNotEmpty(virtualHostColumnName)) {
					String tmpHostName = columnNameToColumnValue.get(virtualHostColumnName);
					if (StringUtil.isNotEmpty(tmpHostName)) {
						hostName = tmpHostName;
					}
				}
			}
		}
		searchEvent.setHostName(hostName);
		searchEvent.setLogName(dataEventsWrapper.getLogName());
		List<String> appTagsFromEvent = getAppTagsFromEvent(dataEventsWrapper);
		searchEvent.setAppTags(appTagsFromEvent);
		// The ids are lower-cased, and app tags are joined with commas. Tags ["Web","DB"] give
		// "web,db".
		searchEvent.setHostNameId(hostName.toLowerCase());
		searchEvent.setAppTagsId(StringUtils.join(appTagsFromEvent, ",").toLowerCase());
		searchEvent.setLogId(logId);
		searchEvent.setDate(dataEventsWrapper.getRecordDateStr());

		if(dashboardAnalysisActive)
		{
			searchEvent.setRisk(riskModel.getRiskColor(dataEventsWrapper.getRiskLevel()));
		}
		
		searchEvent.setTransactionNodeName(dataEventsWrapper.getSourceName());
		
		// Keeps the part of the source style from the first "#" up to the next ";".
		// "color:#ff0000;font-weight:bold" gives "#ff0000". A style with no "#" is kept as it is.
		String transactionColor = dataEventsWrapper.getSourceStyle();
		if(StringUtil.isNotEmpty(transactionColor))
		{
			int index = transactionColor.indexOf("#");
			if(index >= 0)
			{
				transactionColor = transactionColor.substring(index).split(";")[0];
			}
		}
		searchEvent.setTransactionNodeColor(transactionColor);
		
		String logPath = null;
		// A cached path is reused only while its stored last-modified value matches the log's
		// current one. A stale entry is removed and recomputed. The static HashMap is touched only
		// inside synchronized blocks because every handler instance shares it.
		if(enableLogPathTooltip)
		{
			Pair<Long, String> lastModifiedVsPath;
			synchronized(LOG_ID_TO_LOG_PATH)
			{
				lastModifiedVsPath = LOG_ID_TO_LOG_PATH.get(logId);
			}
			LogInfo logInfo = logsManager.getLogInfo(logId);
			if(lastModifiedVsPath != null)
			{
				logPath = lastModifiedVsPath.getValue();
				if(lastModifiedVsPath.getKey()
						!= logInfo.getLastModified())
				{
					logPath = null;
					synchronized(LOG_ID_TO_LOG_PATH)
					{
						LOG_ID_TO_LOG_PATH.remove(logId);
					}
				}
			}
			if(logPath == null)
			{
				logPath = ModuleMembersUtil.getPathToRoot(logId);
				if(logPath != null)
				{
					synchronized(LOG_ID_TO_LOG_PATH)
					{
						LOG_ID_TO_LOG_PATH.put(logId, 
								new Pair<Long, String>(logInfo.getLastModified(), logPath));
					}
				}
			}
		}
		searchEvent.setLogPath(logPath);
		searchEvent.setLogViewLink(dataEventsWrapper.getLogViewLink());
		searchEvent.setAnalyticsLink(dataEventsWrapper.getAnalyticsLink());
		return searchEvent;
	}


	/**
	 * Analytics are shown by default. Only a config that has both a view and left panels can turn
	 * them off.
	 */
	private boolean isShowAnalytics(SearchConfigObject configObject)
	{
		boolean showAnalytics = true;

		if(configObject != null)
		{
			if(configObject.getView() != null)
			{
				if(configObject.getView().getLeftPanels() != null)
				{
					showAnalytics = configObject.getView().getLeftPanels().isAnalytics();
				}
			}
		}
		return showAnalytics;
	}


	/**
	 * The config named by the wrapper is merged with the wrapper's inline config. If neither gives
	 * a usable object, the search page default config is used.
	 */
	private SearchConfigObject getSearchConfigObject(
			SearchConfigWrapper config)
	{
		SearchConfigObject configObject = null;
		if(config != null)
		{
			configObject = getSearchConfigObject(config.getConfigId());
			configObject = mergeConfigObjects(configObject, config.getConfigObject());
		}
		if(configObject == null)
		{
			configObject = getSearchConfigObject(SEARCH_PAGE_DEFAULT_CONFIG_ID);
		}
		
		return configObject;
	}
	
	
	private SearchConfigObject getSearchConfigObject(String configId)
	{
		SearchConfigObject configObject = null;
		if(configId == null)
		{
			return configObject;
		}
		
		SearchConfigObjects searchConfigs = getSearchConfigs();
		if(searchConfigs != null)
		{
			Map<String, SearchConfigObject> configs = searchConfigs.getConfigs();
			if(configs != null)
			{
				configObject = configs.get(configId);
			}
		}

		return configObject;
	}


	/**
	 * Treats null, or an object with neither a view nor an execution part, as empty. If both are
	 * empty the result is null; if one is empty the other is returned; if neither is, the named
	 * config is kept and the inline one is ignored.
	 */
	private SearchConfigObject mergeConfigObjects(
			SearchConfigObject configObject, SearchConfigObject other)
	{
		boolean isConfigEmpty = isSearchConfigOcjectEmpty(configObject);
		boolean isOtherEmpty = isSearchConfigOcjectEmpty(other);

		if(isConfigEmpty && isOtherEmpty)
		{
			return null;
		}
		
		if(isOtherEmpty)
		{
			return configObject;
		}
		
		if(isConfigEmpty)
		{
			return other;
		}
		
		//TODO merge;
		return configObject;
	}


	private boolean isSearchConfigOcjectEmpty(SearchConfigObject other)
	{
		return 
				other == null || 
				(
						other != null && 
						other.getView() == null && 
						other.getExecution() == null);
	}


	/**
	 * Reads the page size from the request's model. Any failure, including a missing model, is
	 * logged and falls back to the zalmerio.eye.search.defaultRecordsPerPage property, default 25.
	 */
	private int getNumOfRecordsPerPage() {
		int numOfRecordsPerPage;
		try
		{
			numOfRecordsPerPage = MultiSearchModelHelper.getSearchModelFromRequest(request, config != null ? config.getSearchId() : MultiSearchModelHelper.DUMMY_STRING_REPLACE_WITH_ID).getRecordsPerPage();
		}
		catch(Exception ex)
		{
			log.error("could not get numOfRecordsPerPage", ex);
			numOfRecordsPerPage = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("zalmerio.eye.search.defaultRecordsPerPage", 25);
		}
		return numOfRecordsPerPage;
	}

	
	/**
	 * Walks the formatter chain through getNext, using the merged formatter in place of each
	 * multi-formatter. Every formatter adds one meta entry under the column index, holding its
	 * start and end offsets and its CSS classes split on spaces; "hl bold" gives ["hl","bold"].
	 */
	@SuppressWarnings("rawtypes")
	private void updateCellMeta(SearchCell searchCell, TextFormatter textFormatter, int i)
	{
		for(TextFormatter tmp = textFormatter; tmp != null; tmp = tmp.getNext()) {
			HtmlFormatter formatter;
			if(tmp instanceof MultiTextFormatter) {
			   MultiTextFormatter multiformatter = (MultiTextFormatter) tmp;
			   formatter = (HtmlFormatter) multiformatter.getMergedFormatter();
			} else {
			   formatter = (HtmlFormatter)tmp;
			}
			Integer[] indices = new Integer[]{formatter.getStart(), formatter.getEnd()};
			String[] styles = formatter.getCssClass().split(" ");
			CellItemMeta cellItemMeta = new CellItemMeta();
			cellItemMeta.setIndices(indices);
			cellItemMeta.setStyles(styles);
			searchCell.addMeta(String.valueOf(i), cellItemMeta);
		}
	}
	
	
	/**
	 * Null until executeSearchToGetEvents has handled a response of data type 0, 1 or 2.
	 */
	public ViewRepresentation getViewRepresentation() {
		return viewRepresentation;
	}


	/**
	 * Rebuilds the full list for one left panel from the plus model, not just the next batch. The
	 * load-more link shows while the list is shorter than the model's total count. Any other item
	 * type gives an empty SearchPanel.
	 */
	public Object getLoadMoreItems(LoadMoreItem item)
	{
		SearchPanel searchPanel = new SearchPanel();
		LoadMoreType actionItem = item.getItem();
		
		if(actionItem == LoadMoreType.ANALYTIC)
		{
			SearchAnalyticsPanel searchAnalyticsPanel = new SearchAnalyticsPanel();
			List<SearchAnalytic> analytics = new ArrayList<SearchAnalytic>();
			HealthViewRiskModel riskModel = HealthViewRiskModel.getInstance();
			List<SearchPlusAnalyticsModel> analyticsModels = model.getSearchPlusModel().getAnalyticsModels();
			for(SearchPlusAnalyticsModel analyticsModel : analyticsModels)
			{
				SearchUIPlusAnalyticState analyticState = new SearchUIPlusAnalyticState(
						analyticsModel.getType(), analyticsModel.getId(), 
						analyticsModel.getName(), analyticsModel.getWeight());
				SearchAnalytic searchAnalytic = convertAnalyticsStateToSearchAnalytic(analyticState, riskModel);
				analytics.add(searchAnalytic);
			}
			searchAnalyticsPanel.setAnalytics(analytics);
			int analyticsModelsMaxSize = model.getSearchPlusModel().getNumberOfAnalyticsModels();
			boolean displayLoadMoreLink = analyticsModels.size() < analyticsModelsMaxSize;
			searchAnalyticsPanel.setShowLoadMore(displayLoadMoreLink);
			searchPanel = searchAnalyticsPanel;
		}
		else if(actionItem == LoadMoreType.COLUMN)
		{
			SearchColumnsPanel searchColumnsPanel = new SearchColumnsPanel();
			List<SearchColumn> columns = new ArrayList<SearchColumn>();
			List<SearchPlusColumnModel> columnsModels = model.getSearchPlusModel().getColumnModels();
			for(SearchPlusColumnModel columnModel : columnsModels)
			{
				SearchColumn searchColumn = createSearchColumn(columnModel.getName(), columnModel.getType());
				columns.add(searchColumn);
			}
			searchColumnsPanel.setColumns(columns);
			int columnModelsMaxSize = model.getSearchPlusModel().getNumberOfColumnModels();
			boolean displayLoadMoreLink = columnsModels.size() < columnModelsMaxSize;
			searchColumnsPanel.setShowLoadMore(displayLoadMoreLink);
			searchPanel = searchColumnsPanel;
		}
		else if(actionItem == LoadMoreType.FILTER)
		{
			SearchFilterPanel searchFilterPanel = new SearchFilterPanel();
			List<SearchFilter> filters = new ArrayList<SearchFilter>();
			List<SearchPlusSelectedModel> filterModels = model.getSearchPlusModel().getSelectedModels(false, true, true);
			for(SearchPlusSelectedModel filterModel : filterModels)
			{
				SearchUIPlusFilterState searchUIPlusFilterState = 
						SearchViewHelper.convertSelectedModelToUIPlusFilterState(filterModel);
				SearchFilter searchFilter = convertFilter(searchUIPlusFilterState);
				filters.add(searchFilter);
			}
			searchFilterPanel.setFilters(filters);
			int activeFilterMaxSize = model.getSearchPlusModel().getNumberOfSelectedColumns();
			boolean displayLoadMoreLink = filterModels.size() < activeFilterMaxSize;
			searchFilterPanel.setShowLoadMore(displayLoadMoreLink);
			searchPanel = searchFilterPanel;
		}
		
		return searchPanel;
	}


	/**
	 * The builders run in this fixed order. getUIState must already have recorded the action,
	 * because the search term marking and the option groups depend on it.
	 */
	public void getSearchTopPanels(SearchViewUIResponse uiResponse, SearchUIState uiState, UISearchModel res)
	{
		getExecutionState(uiState, res);
		getSearchState(uiResponse, uiState, res);
		getChartPanel(uiResponse, uiState, res);
		getSummary(uiResponse, uiState, res);
	}


	/**
	 * Each builder returns early on its own missing state, so one panel can be absent while the
	 * others are filled.
	 */
	public void getSearchLeftPanels(SearchUIPlusState searchUIPlusState, UISearchModel res)
	{
		getSearchFilters(searchUIPlusState, res);
		getSearchSources(searchUIPlusState, res);
		getSearchAnalytics(searchUIPlusState, res);
		getSearchColumns(searchUIPlusState, res);
	}


	/**
	 * Converts the raw JSON configs once and keeps the result in the instance field for later
	 * calls.
	 */
	public SearchConfigObjects getSearchConfigs()
	{
		if(searchConfigObjects == null)
		{
			SearchConfigObjects tmp = new SearchConfigObjects();
			Map<String, JSONObject> configs = SearchConfigsHelper.getInstance().getConfigs();
			tmp.setConfigs(convert(configs));
			searchConfigObjects = tmp;
		}
		return searchConfigObjects;
	}


	/**
	 * Each JSON config is written back to a string and read into a SearchConfigObject with
	 * Jackson. A config that fails to parse is logged and left out, and a null input gives an
	 * empty map.
	 */
	private Map<String, SearchConfigObject> convert(Map<String, JSONObject> configs)
	{
		Map<String, SearchConfigObject> result = new HashMap<String, SearchConfigObject>();
		if(configs == null)
		{
			return result;
		}
		
		ObjectMapper objectMapper = new ObjectMapper();
		for(Map.Entry<String, JSONObject> entry : configs.entrySet())
		{
			String configId = entry.getKey();
			JSONObject configJson = entry.getValue();
			String configAsJson = configJson.toJSONString();
			try
			{
				SearchConfigObject searchConfigObject = objectMapper.readValue(configAsJson, SearchConfigObject.class);
				result.put(configId, searchConfigObject);
			}
			catch(Exception ex)
			{
				log.error("Could not parse configId = " + configId, ex);
			}
		}
		return result;
	}


	/**
	 * Uses the model's layout when one is set and falls back to the id "defaultSearchLayout"
	 * otherwise. The model and its context must be present.
	 */
	public void getSearchContext(SearchViewUIResponse uiResponse, UISearchModel res)
	{
		SearchContext context = new SearchContext();
		SearchLayoutContext layoutContext = model.getContext().getLayoutContext();
		if(layoutContext != null && layoutContext.getLayout() != null)
		{
			context.setLayoutId(layoutContext.getLayout().getId());
			context.setLayout(layoutContext.getLayout());
		}
		else
		{
			context.setLayoutId("defaultSearchLayout");
		}
		res.setSearchContext(context);
	}


	public SearchModel getModel() {
		return model;
	}
	
	
	/**
	 * True while any of the five model activities is running: the over-time run, log results, or
	 * updates of sources, analytics or columns.
	 */
	public static boolean isModelRunning(SearchModel model)
	{
		return
			model.isOverTimeRunning() ||
			model.isLogsResultsRunning() ||
			model.isUpdatingSourcesModels() ||

			model.isUpdatingAnalyticsModels() ||
			model.isUpdatingColumnModels();
	}
	
	
	public boolean isModelRunning()
	{
		return isModelRunning(model);
	}
	
	
	/**
	 * Reads the list while holding its lock. A single name is replaced by the wrapper's
	 * applications string, several names are copied, and a null list gives ["None"]. The lists
	 * built with Arrays.asList are fixed-size.
	 */
	private static List<String> getAppTagsFromEvent(
			UISearchDataModelRecordEventWrapper dataRecordEventWrapper)
	{
		List<String> appTags;
		List appNames = dataRecordEventWrapper.getApplicationNames();
		if(appNames != null){
			synchronized(appNames){
				if(appNames.size() == 1){
					String[] temp = {dataRecordEventWrapper.getApplications()};
					appTags = Arrays.asList(temp);
				}
				else{
					appTags = new ArrayList<>();
					for(Object appName: appNames){
						appTags.add((String) appName);
					}
				}
			}
		}
		else{
			appTags = Arrays.asList("None");
		}
		return appTags;
	}


	/**
	 * Returns the column scheme for the wrapper's log. A cached scheme is reused when its
	 * last-modified value matches the log and its column count matches the meta. Otherwise the
	 * scheme is built from the meta columns and cached. Any exception is logged and gives null.
	 */
	@SuppressWarnings("rawtypes")
	private SearchLogScheme updateSchemesFromEventWrapper(
			UISearchDataModelRecordEventWrapper dataRecordEventWrapper, 
			Set<Integer> indicesToSkip,
			Map<Integer, Integer> indexToPlace,
			boolean isPreparedResult) {
		
		SearchLogScheme logScheme = null;
		SearchDataModelMeta meta = dataRecordEventWrapper.getEvent().getMeta();
		if(meta == null) {
			log.error("meta is null when trying to get schemes");
			return logScheme;
		}
		HashMap logIdsToMeta = ((SearchDataModelRecordsMeta)meta).getLogIdsToMeta();
		LogsManager logsManager = LogsManager.getInstance();
		
		String schemeId = dataRecordEventWrapper.getLogId();
		try {
			if(logIdsToMeta != null && !logIdsToMeta.isEmpty())
			{
				LogInfo logInfo = logsManager.getLogInfo(schemeId);
				
				if (dataRecordEventWrapper.isUnparsed())
				{
					// Unparsed records get a one-column scheme named by the shared id, stored
					// under that id in the global cache.
					logScheme = new SearchLogScheme(logInfo.getLastModified(), Collections.singletonList(new ColumnInfo(UNPARSED_SCHEME_ID, "")));
					
					GLOBAL_SCHEMES.put(UNPARSED_SCHEME_ID, logScheme);
				}
				else
				{
					SearchDataModelMeta logMeta = (SearchDataModelMeta) logIdsToMeta.get(schemeId);
					SearchDataMetaColumnInfo[] columns = logMeta.getColumns();
					
					SearchLogScheme lastModifiedVSColumnNames = GLOBAL_SCHEMES.getIfPresent(schemeId);
					
					if(
						lastModifiedVSColumnNames != null &&
						lastModifiedVSColumnNames.getLastModified() == logInfo.getLastModified() &&
						columns.length == lastModifiedVSColumnNames.getColumnInfos().size())
					{
						logScheme = lastModifiedVSColumnNames;
					}
					else
					{
						// Each column not skipped is placed at its display position from
						// indexToPlace; for prepared results a missing position means the column's
						// own index. For example, columns [date, level, msg] with date skipped and
						// places {1→0, 2→1} give names "level" at 0 and "msg" at 1.
						String[] columnNamesArr = new String[columns.length];
						Set<Integer> indicesToCollect = new HashSet<>();
						Map<Integer, Integer> placeToIndex = new HashMap<>();
						for(int i = 0; i < columns.length; i++)
						{
							if(!indicesToSkip.contains(i))
							{
								Integer place = indexToPlace.get(i);
								if(isPreparedResult && place == null)
									place = i;
								// When the result is not prepared and a column has no display
								// position, unboxing the null position throws. The catch at the
								// end logs it, and the event is dropped.
								columnNamesArr[place] = columns[i].getColumnName();
								indicesToCollect.add(place);
								placeToIndex.put(place, i);
							}
						}
						
						RecordMask recordMask = getRecordMask(schemeId);
		
						List<ColumnInfo> columnInfos = new LinkedList<>(); 
						
						for(int i = 0; i < columnNamesArr.length; i++) {
							if (indicesToCollect.contains(i)) {
								// The mask column is looked up by the original column index of
								// display place i.
								MaskColumn maskColumn = recordMask.getMaskColumn(placeToIndex.get(i));
								String fieldTypes = maskColumn != null ? maskColumn.getFieldTypes() : null; 
								columnInfos.add(new ColumnInfo(columnNamesArr[i], fieldTypes));
							}
						}
						logScheme = new SearchLogScheme(logInfo.getLastModified(), columnInfos);
						GLOBAL_SCHEMES.put(schemeId, logScheme);
						
						// The virtual host column name is looked up only when a scheme is newly
						// built. A cached scheme keeps whatever name was set on it then.
						if (virtualHostMetaQuery != null && HostsManager.isVirtualHostEnabled() && logMeta != null) {
							SearchDataMetaColumnInfo virtualSearchDataMetaColumnInfo = logMeta.getColumnInfoByMeta(virtualHostMetaQuery);
							if (virtualSearchDataMetaColumnInfo != null) {
								String virtualHostColumnName = virtualSearchDataMetaColumnInfo.getColumnName();
								if (virtualHostColumnName != null) {
									logScheme.setVirtualHostColumnName(virtualHostColumnName);
								}
							}
						}
					}
				}
			}
		} catch(Exception ex) {
			log.error("error trying to parse scheme for logId = " + (schemeId == null ? "no logId" : schemeId),
					ex);
			logScheme = null;
		}
		return logScheme;
	}
	
	
	/**
	 * Asks the log browsing manager for the log's record mask through an offline request for that
	 * log id with the data event listener off. Failures propagate to the caller.
	 */
	private static RecordMask getRecordMask(String logId) throws Exception
	{
		LbmRequest lbmRequest = LogsManager.getInstance().getLoadOfflineLbmRequest();
		lbmRequest.setLbmId(logId);
				
		lbmRequest.setDataEventListener(false);
		
		LogBrowsingManager lbm = SiteManagment.getInstance().getLogBrowserManager(logId, lbmRequest);
		return lbm.getRecordMask();
	}

    /**
     * Checks the same five flags as isModelRunning.
     */
    public static boolean isModelDataRunning(SearchModel model) {
        return isModelMetaRunning(model) || model.isLogsResultsRunning();
    }
    public boolean isModelDataRunning(){
        return isModelDataRunning(model);
    }

    /**
     * Every model activity except log results. The model must not be null.
     */
    public static boolean isModelMetaRunning(SearchModel model) {
        return model.isUpdatingSourcesModels() || model.isUpdatingAnalyticsModels()
                || model.isUpdatingColumnModels() || model.isOverTimeRunning();
    }
    public boolean isModelMetaRunning(){
        return isModelMetaRunning(model);
    }
}
