/*
 * Turns the per-request search model and UI state into plain response objects for a search page:
 * top panels (execution state, search term, chart, summary), left panels (filters, sources,
 * analytics, columns), event tables, search history, and save forms for monitors and dashboard
 * gadgets. An instance is first given a request and optionally a config, and setModel then fetches
 * or creates the search model stored in that request under the search id. Most other instance
 * methods read that model and request, so this order comes first. getUIState records the current
 * action, which later chart and search-term steps read. Static members hold the chart-building
 * helpers and two caches shared by all instances: log column schemes, which expire after write,
 * and log paths keyed by log id.
 */
package zalmerio.middleware.bl.search;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import jakarta.servlet.http.HttpServletRequest;

import java.text.SimpleDateFormat;
import java.time.ZoneId;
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
import zalmerio.eye.search.SavedSearch;
import zalmerio.eye.search.SearchHistoryManager;
import zalmerio.eye.search.SearchModel;
import zalmerio.eye.search.SearchModelCustomStatus;
import zalmerio.eye.search.SearchModelHelper;
import zalmerio.eye.search.SearchQueryInfoRequest;
import zalmerio.eye.search.SearchResult;
import zalmerio.eye.search.SearchUtil;
import zalmerio.eye.search.common.SearchDataResult;
import zalmerio.eye.search.common.SearchExecutionInfo;
import zalmerio.eye.search.common.eventlimit.SearchEventLimiter;
import zalmerio.eye.search.context.DataViewMode;
import zalmerio.eye.search.context.SearchUIChartComponentContext;
import zalmerio.eye.search.context.SearchUIInputContext;
import zalmerio.eye.search.context.cep.CEPFlowViewMode;
import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.data.SearchDataMetaQuery;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.SearchDataModelMeta;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.data.impl.records.SearchDataModelRecordEvent;
import zalmerio.eye.search.data.impl.records.SearchDataModelRecordsMeta;
import zalmerio.eye.search.data.impl.records.SearchResultRecordsModel;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataRow;
import zalmerio.eye.search.query.ComplexSearchQuery;
import zalmerio.eye.search.query.DataSearchQuery;
import zalmerio.eye.search.savedsearch.SavedSearchManager;
import zalmerio.eye.search.ui.MultiSearchModelHelper;
import zalmerio.eye.search.ui.SearchModelRequest;
import zalmerio.eye.search.ui.SearchResultElement;
import zalmerio.eye.search.ui.SearchResultRecord;
import zalmerio.eye.search.ui.SearchViewHelper;
import zalmerio.eye.search.ui.helper.SavedSearchHelper;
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
import zalmerio.middleware.bl.commons.configuration.Header;
import zalmerio.middleware.bl.commons.configuration.SimpleSearchEventsTableMeta;
import zalmerio.middleware.bl.commons.configuration.TableConfig;
import zalmerio.middleware.bl.commons.configuration.TableMeta;
import zalmerio.middleware.bl.commons.configuration.TransactionSearchEventsTableMeta;
import zalmerio.middleware.bl.commons.view.ViewRepresentation;
import zalmerio.middleware.bl.commons.view.common.ZalmerioView;
import zalmerio.middleware.bl.commons.view.search.SearchEventsView;
import zalmerio.middleware.bl.commons.view.search.SearchTableView;
import zalmerio.middleware.bl.commons.view.search.SearchTableViewRepresentation;
import zalmerio.middleware.bl.commons.view.search.SearchTransactionsView;
import zalmerio.middleware.bl.commons.view.table.TableCell;
import zalmerio.middleware.bl.commons.view.table.TableRow;
import zalmerio.middleware.bl.commons.view.table.TableView;
import zalmerio.middleware.bl.exceptions.MiddlewareIllegalArgumentException;
import zalmerio.middleware.bl.manager.administration.Monitors.MonitorsHandler;
import zalmerio.middleware.bl.manager.administration.Monitors.pojo.SaveSearchMonitorDetailed;
import zalmerio.middleware.bl.manager.administration.comps.scheduler.pojo.SchedulerInterval;
import zalmerio.middleware.bl.manager.administration.savedsearches.SavedSearchesHandler;
import zalmerio.middleware.bl.search.pojo.Chart;
import zalmerio.middleware.bl.search.pojo.ChartIconInfo;
import zalmerio.middleware.bl.search.pojo.ChartPanelOption;
import zalmerio.middleware.bl.search.pojo.ChartPanelOptionsWrapper;
import zalmerio.middleware.bl.search.pojo.ChartTypes;
import zalmerio.middleware.bl.search.pojo.ColumnInfo;
import zalmerio.middleware.bl.search.pojo.GetDataParams;
import zalmerio.middleware.bl.search.pojo.GetTimeAdvancedParams;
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
import zalmerio.middleware.bl.search.pojo.TimeContext;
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
import zalmerio.middleware.bl.search.pojo.uiviewstates.CEPEventsUIViewState;
import zalmerio.middleware.bl.search.pojo.uiviewstates.SimpleEventsUIViewState;
import zalmerio.middleware.bl.search.pojo.uiviewstates.UIViewState;

public class SearchHandler {

    /**
     * Table definition read by createSimpleEventTableView whenever GetDataParams carries no
     * transaction-events parameters; when it has exactly one header, that header is retyped to
     * rawEvent or simpleEvent there. The sibling paths feed createTableViewForComplexResult and
     * createTransactionEventTableView in the same way, each passed to SearchUtil.getTableView.
     */
    public static final String SEARCH_EVENTS_TABLE_CONFIG_PATH = Configuration.ZALMERIO_ROOT_PATH
            + "conf/resources/search/views/system/searchEventsTable.json";
    public static final String SEARCH_COMPLEX_TABLE_CONFIG_PATH = Configuration.ZALMERIO_ROOT_PATH
            + "conf/resources/search/views/system/searchComplexTable.json";
    /**
     * Used for data type 2 views, both when transaction wrappers are present and when an empty
     * transactions table is built.
     */
    public static final String TRANSACTION_TABLE_CONFIG_PATH = Configuration.ZALMERIO_ROOT_PATH
            + "conf/resources/search/views/system/transactionEventsTable.json";

    /**
     * Used instead of the events table when a simple-events request carries transaction-events
     * parameters; header retyping is turned off for this table.
     */
    public static final String TRANSACTION_SIMPLE_TABLE_CONFIG_PATH = Configuration.ZALMERIO_ROOT_PATH
            + "conf/resources/search/views/system/transactionSimpleEventsTable.json";

    public static final String TRIX_TABLE_CONFIG_PATH = Configuration.ZALMERIO_ROOT_PATH
            + "conf/resources/search/views/system/trix/trixEventsTable.json";

    public static final String TRIX_SIMPLE_TABLE_CONFIG_PATH = Configuration.ZALMERIO_ROOT_PATH
            + "conf/resources/search/views/system/trix/trixSimpleEventsTable.json";

    /**
     * Relative to the root path; PATH_TO_DEFAULT_CHART_UI_PARAMS joins the two, and
     * getDefaultUIRequestChartParams parses the resulting file.
     */
    public static final String PATH_TO_DEFAULT_CHART_UI_CONF = "conf/resources/charts/defaultChartVisualParams.json";
    /**
     * Config id looked up by getSearchConfigObject when neither the wrapper's config id nor its
     * inline config object yields a config with content, or when no wrapper was given.
     */
    public static final String SEARCH_PAGE_DEFAULT_CONFIG_ID = "searchPageDefault";
    /**
     * Read once when the class loads. updateFancySearchTermForSavedSearch replaces the
     * [XPLG_FANCY_SEARCH_TERM] marker with the fancy search term, so a configured template without
     * that marker makes the template text itself the fancy term.
     */
    public static final String SAVED_SEARCH_FANCY_SEARCH_TERM_TEMPLATE = Configuration.getInstance()
            .getPropertiesManager().getProperty("zalmerio.eye.search.savedSearch.fancySearchTermTemplate",
                    "<span class=\"fancy-search-term-container\">[XPLG_FANCY_SEARCH_TERM]</span>");
    /**
     * CSS value given to the search chart legend background in getChartPanel; getChartQuery
     * applies a legend color only when it is non-empty, so an empty property leaves the query's
     * legend color unset.
     */
    public static final String LEGEND_BACKGROUND_COLOR = Configuration.getInstance().getPropertiesManager()
            .getProperty("zalmerio.eye.search.legend.backgroundColor", "var(--custom-5)");
    /**
     * Full path of the default visual chart parameters file, built once from the root path and the
     * relative path above.
     */
    public static String PATH_TO_DEFAULT_CHART_UI_PARAMS = Configuration.ZALMERIO_ROOT_PATH + PATH_TO_DEFAULT_CHART_UI_CONF;
    public static String SEARCH_MODEL = "SearchModel";
    public static String SEARCH_ID_HEADER = "searchId";
    /**
     * The default of -1 disables trimming, because getDisplayName(String, int) only cuts when
     * maxChars is zero or more.
     */
    private static final int MAX_CHARS_PER_ITEM_LABEL = Configuration.getInstance().getPropertiesManager()
            .getPropertyAsInt("zalmerio.eye.search.menuItemDisplayNameMaxChars", -1);
    /**
     * Keys passed to SearchModel.getSearchHistoryListSize so the recent list and the popular list
     * each keep their own displayed length.
     */
    private static final String SORT_BY_TIMESTAMP = "timestamp";
    private static final String SORT_BY_EXECUTIONS = "executions";
    /**
     * Form type names compared case-insensitively in getForm; GADGET is also stored as the type of
     * a new Gadget form.
     */
    public static final String MONITOR = "monitor";
    public static final String GADGET = "gadget";
    public static final String SAVE_SEARCH = "savesearch";
    /**
     * LINK is the prefs key under which cell and row links are placed in table cells, and ICON is
     * the header type of the extra link column added to complex result tables.
     */
    public static final String LINK = "link";
    public static final String ICON = "icon";
    /**
     * Text of the extra link cell appended to complex result rows once a row with links has been
     * seen; configurable by property.
     */
    public static final String LINK_ICON_NAME = Configuration.getInstance().getPropertiesManager()
            .getProperty("zalmerio.eye.search.link.icon.name", "gi-zom-in-loop");
    /**
     * Fallback chart size used by getChartQuery when the model params keep the window width or
     * height at -1, as getDefaultUIModelChartParams sets them.
     */
    private static final int NARROW_GRAPH_WIDTH = 850;
    private static final int SHORT_GRAPH_HEIGHT = 220;
    /**
     * Display-name limit for chart option groups and their options. With 12, a name such as
     * "Application Errors" (18 characters) becomes "Application ...", the first 12 characters plus
     * three dots.
     */
    public static int MAX_CHARS_IN_OPTIONS_GROUP_LABEL = 12;

    /**
     * Lifetime in seconds, 300 by default, of entries in the static scheme cache declared below.
     * Entries expire that long after they were last written, and updateSchemesFromEventWrapper
     * also rebuilds an entry earlier when the log's last-modified value or the column count
     * changes. That cache and the log-path map are static, so every handler instance shares them.
     */
    public static int TIME_TO_CACHE_SEARCH_SCHEME = Configuration.getInstance().getPropertiesManager()
            .getPropertyAsInt("zalmerio.eye.search.time.to.cache.scheme.in.seconds", 300);
    // scheme id -> (last modified, column infos)
    private static Cache<String, SearchLogScheme> GLOBAL_SCHEMES = CacheBuilder.newBuilder()
            .expireAfterWrite(TIME_TO_CACHE_SEARCH_SCHEME, TimeUnit.SECONDS)
            .build();
    /**
     * This map is shared by every handler; access to it is synchronized on the map itself.
     */
    public static HashMap<String, Pair<Long, String>> LOG_ID_TO_LOG_PATH = new HashMap<>();
    /**
     * Function types passed to SearchPlusModel.getQueryFunctions by getAnalyticTable. They are
     * stored as ordinal plus one, so the replace, or and and actions are matched by one-based
     * values, and AnalyticsAction.getAnalyticsAction turns each returned function type back into
     * an action.
     */
    private static HashSet<Integer> QUERY_TYPES = new HashSet<>();

    /**
     * Shared scheme id for events whose record could not be parsed. It is the cache key, the key
     * in the per-response schemes map and the schemeId set on such events, and the only column of
     * their scheme carries this same name.
     */
    private static final String UNPARSED_SCHEME_ID = "Unparsed Record";

    static {
        // Filled once at class load; the set is not changed anywhere else in this class.
        QUERY_TYPES.add(AnalyticsAction.REPLACE.ordinal() + 1);
        QUERY_TYPES.add(AnalyticsAction.OR.ordinal() + 1);
        QUERY_TYPES.add(AnalyticsAction.AND.ordinal() + 1);
    }

    /**
     * Built once per handler, and only when virtual hosts were enabled at construction time.
     * updateSchemesFromEventWrapper uses it to find the column that carries the virtual host name
     * in a log's meta; a null value turns that lookup off.
     */
    private final SearchDataMetaQuery virtualHostMetaQuery = HostsManager.isVirtualHostEnabled() ?
            new SearchDataMetaQuery(HostsManager.getVirtualColumnName()) : null;

    /**
     * Copies the page's data view modes into the current model; does nothing before setModel has
     * run or when no data view state was sent.
     */
    public void updateViewState(UpdateViewParams updateViewParams) {
        if (model == null) {
            return;
        }
        DataViewState dataViewState = updateViewParams.getDataViewState();
        if (dataViewState == null) {
            return;
        }
        String dataViewModeStr = null;
        // The simple-events mode is read from its own state when that state has the expected type;
        // otherwise the data view state's overall mode is used.
        UIViewState uiViewState = dataViewState.getState("simpleEvents");
        if (uiViewState instanceof SimpleEventsUIViewState simpleEventsUIViewState) {
            dataViewModeStr = simpleEventsUIViewState.getDataViewMode();
        } else {
            dataViewModeStr = dataViewState.getDataViewMode();
        }
        model.setSimpleEventDataViewMode(DataViewMode.getDataViewMode(dataViewModeStr));
        uiViewState = dataViewState.getState("cepEvents");
        // The CEP flow mode changes only when a cepEvents state of the matching type is present;
        // without one the model keeps its earlier CEP mode.
        if (uiViewState instanceof CEPEventsUIViewState cepEventsUIViewState) {
            String cepFlowViewMode = cepEventsUIViewState.getCEPFlowViewMode();
            model.setCEPEventDataViewMode(CEPFlowViewMode.getCepFlowViewMode(cepFlowViewMode));
        }
    }

    /**
     * Parsed search page configs, built lazily by getSearchConfigs on first use and then reused
     * for the life of this handler instance.
     */
    private SearchConfigObjects searchConfigObjects = null;
    protected Logger log = Logger.getLogger(SearchHandler.class);
    /**
     * Request given to setRequest; setModel, getSourceInfoTable, getAnalyticTableChart,
     * getSearchHistory and getNumOfRecordsPerPage read it, so it has to be set before they run.
     */
    private HttpServletRequest request;
    /**
     * Search model for this request, set by setModel. Many instance methods use it directly
     * without a null check.
     */
    private SearchModel model;
    /**
     * Optional wrapper that supplies the search id and config; without it a placeholder id from
     * MultiSearchModelHelper is used.
     */
    private SearchConfigWrapper config;
    /**
     * Last UI action name, stored by getUIState. getSearchState, getChartPanel and
     * convertOptionsGroupToOptionsWrapper read it to decide what to rebuild.
     */
    private String action;
    /**
     * Set by executeSearchToGetEvents together with zalmerioView and returned by
     * getViewRepresentation.
     */
    private ViewRepresentation viewRepresentation;
    /**
     * View built by the last executeSearchToGetEvents call. It keeps its value between calls, so a
     * call that builds nothing leaves the previous view in place.
     */
    private ZalmerioView zalmerioView;

    public ZalmerioView getZalmerioView() {
        return zalmerioView;
    }

    public void setZalmerioView(ZalmerioView zalmerioView) {
        this.zalmerioView = zalmerioView;
    }

    public SearchHandler() {
    }

    /**
     * Fluent setter; it has to come before setModel, which looks up the model in this request.
     */
    public SearchHandler setRequest(HttpServletRequest req) {
        this.request = req;
        return this;
    }

    /**
     * Fluent setter; call it before setModel so the model is stored and found under the config's
     * search id.
     */
    public SearchHandler setConfig(SearchConfigWrapper config) {
        this.config = config;
        return this;
    }

    /**
     * Returns the config's search id, or the placeholder id when no config is set. setModel and
     * getNumOfRecordsPerPage look the model up under the same id.
     */
    public String getSearchId() {
        String searchId = config != null ? config.getSearchId() : MultiSearchModelHelper.DUMMY_STRING_REPLACE_WITH_ID;
		return searchId;
    }

    /**
     * Looks up the search model stored in the request under the search id. When none is stored
     * yet, it builds one that is added to search history and gets the default display time filter
     * from the search engine configuration, the config wrapper and the user's context. It then
     * stores the new model back in the request so later calls for the same id find it. Returns
     * this for chaining.
     */
    public SearchHandler setModel() {
        String searchId = config != null ? config.getSearchId() : MultiSearchModelHelper.DUMMY_STRING_REPLACE_WITH_ID;
        model = MultiSearchModelHelper.getSearchModelFromRequest(request, searchId);
        if (model == null) {
            model = SearchModel.createBuilder().addToSearchHistory(true).setSearchId(searchId).build();
            SearchEngineConfiguration searchEngineConfiguration = SearchEngineManager.getInstance().getConfiguration();
            DateFilter defaultDisplayDateFilter = SearchEngineConfigurationHelper.getDefaultDisplayDateFilter(model, searchEngineConfiguration);
            model.setConfig(config);
            model.setTimeFilter(defaultDisplayDateFilter);
            UserContext userContext = UserEnvironment.getUserContext(request);
            model.setUserContext(userContext);
            MultiSearchModelHelper.updateModelInRequest(request, model, searchId);
		}
        return this;
    }

	/**
	 * Builds a model request from the SearchRequest with createSearchModelRequest and hands it to
	 * SearchModelHelper with the given search id; exceptions from either step reach the caller.
	 */
	public SearchModel createSearchModel(SearchRequest request, UserContext userContext, String searchId) throws Exception {
		SearchModelRequest searchModelRequest = createSearchModelRequest(request, userContext);
		SearchModel model = SearchModelHelper.getSearchModel(searchModelRequest, searchId);
		return model;
	}

	/**
	 * Translates a client search request into a SearchModelRequest: it cleans up the query text,
	 * resolves the time range from a fixed interval, numeric bounds or full date strings, defaults
	 * the requester type, and picks a user context. Nothing here runs the search.
	 */
	public SearchModelRequest createSearchModelRequest(SearchRequest request, UserContext userContext) throws Exception {
		String searchQuery = request.getSearchQuery();
		// Unescaping comes first, so entity-encoded text is restored before the in clause is
		// appended and the placeholder tokens below are replaced.
		if (searchQuery != null && request.isUnescapeHtml()) {
			searchQuery = StringEscapeUtils.unescapeHtml4(searchQuery);
		}

		String inClause = request.getInClause();
		// The in clause is appended after a single space only when the query is non-empty. For
		// example, query "error" with in clause "in logs" becomes "error in logs", while an empty
		// query keeps the in clause out.
		if (searchQuery != null && searchQuery.length() > 0) {
			if (inClause != null && inClause.length() > 0) {
				searchQuery += (" " + inClause);
			}
		}

		// Each placeholder token in the query is swapped for the character it names: a double
		// quote, an apostrophe, a backslash or an ampersand.
		if (searchQuery != null) {
			searchQuery = ZalmerioUtil.replaceAll(searchQuery, "XPLG_QUOTE", "\"");
			searchQuery = ZalmerioUtil.replaceAll(searchQuery, "XPLG_APOS", "'");
			searchQuery = ZalmerioUtil.replaceAll(searchQuery, "XPLG_BACKSLASH", "\\");
			searchQuery = ZalmerioUtil.replaceAll(searchQuery, "XPLG_AMPERSAND", "&");
		}

		String fixedInterval = request.getFixedInterval();
		String fixedIntervalForCacheSearch = request.getFixedIntervalForCacheSearch();
		long startTime = request.getStartTime();
		long endTime = request.getEndTime();
		// Full date strings are used only when no fixed interval is given and neither numeric
		// bound is positive, and both strings must be non-empty. They are parsed with the
		// request's date format or, when that is empty, with DateUtil.dateFormat.
		if ((fixedInterval == null || fixedInterval.length() == 0) && (startTime <= 0 && endTime <= 0)) {
			String startTimeStr = request.getStartTimeFullStr();
			String endTimeStr = request.getEndTimeFullStr();
			if (startTimeStr != null && startTimeStr.length() > 0 && endTimeStr != null && endTimeStr.length() > 0) {
				String dateFormat = request.getDateFormat();
				if (dateFormat == null || dateFormat.length() == 0)
					dateFormat = DateUtil.dateFormat;
				// A parse failure is swallowed and both bounds keep their non-positive values. If
				// the first string parses but the second fails, neither bound changes, because the
				// assignments come after both parses.
				try {
					SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
					Date minDate = sdf.parse(startTimeStr);
					Date maxDate = sdf.parse(endTimeStr);
					startTime = minDate.getTime();
					endTime = maxDate.getTime();
				} catch (Exception e) {
				}
			}
		}

		boolean isSavedSearchActivation = request.isSavedSearchActivation();
		boolean roundCustomDates = request.isRoundCustomDates();

		String requesterTypeStr = request.getRequesterType();
		// The requester type defaults to 1: an empty, unparsable or zero value ends up as 1, and
		// an unparsable one is also logged. For example, "3" stays 3, while "x" and "0" both
		// become 1.
		int requesterType = 0;
		if (requesterTypeStr != null && requesterTypeStr.length() > 0) {
			try {
				requesterType = Integer.parseInt(requesterTypeStr);
			} catch (Throwable e) {
				log.error("Failed to parse requester type " + requesterTypeStr, e);
			}
		}
		if (requesterType == 0) {
			requesterType = 1;
		}

		boolean validateCacheTimes = request.isValidateCacheTimes();
		SearchModelRequest searchModelRequest = new SearchModelRequest();
		searchModelRequest.setSearchQuery(searchQuery);
		searchModelRequest.setFixedInterval(fixedInterval);

		// The cache-search interval is set only when non-empty; otherwise the request keeps its
		// own value.
		if (fixedIntervalForCacheSearch != null && fixedIntervalForCacheSearch.length() > 0) {
			searchModelRequest.setFixedIntervalForCacheSearch(fixedIntervalForCacheSearch);
		}

		searchModelRequest.setStartTime(startTime);
		searchModelRequest.setEndTime(endTime);
		searchModelRequest.setSavedSearchActivation(isSavedSearchActivation);
		searchModelRequest.setRoundCustomDates(roundCustomDates);
		searchModelRequest.setRequesterType(requesterType);
		searchModelRequest.setValidateCacheTimes(validateCacheTimes);

		// User context precedence: the context passed in, else the context of the named owner
		// looked up through UserContextManager, else none is set.
		if (userContext != null) {
			searchModelRequest.setUserContext(userContext);
		}
		else if (request.getOwner() != null && request.getOwner().length() > 0) {
			UserContext ownerUserContext = UserContextManager.getInstance().getUserContext(request.getOwner());
			searchModelRequest.setUserContext(ownerUserContext);
		}

		return searchModelRequest;
	}

	/**
	 * Decodes the two HTML entities and the three placeholder tokens that can appear in stored
	 * names, then trims to MAX_CHARS_PER_ITEM_LABEL. Order matters for "&amp;quot;": decoding
	 * &amp; first turns it into &quot;, which the next step turns into a double quote.
	 */
	private String getDisplayName(String name) {
        if (name != null) {
            name = ZalmerioUtil.replaceAll(name, "&amp;", "&");
            name = ZalmerioUtil.replaceAll(name, "&quot;", "\"");
            name = ZalmerioUtil.replaceAll(name, "XPLG_APOS", "'");
            name = ZalmerioUtil.replaceAll(name, "XPLG_BACKSLASH", "\\");
            name = ZalmerioUtil.replaceAll(name, "XPLG_QUOTE", "\"");
        }
        return getDisplayName(name, MAX_CHARS_PER_ITEM_LABEL);
    }

    /**
     * Cuts names longer than maxChars to their first maxChars characters plus three dots. A
     * negative maxChars disables the cut, and null is returned as is. With maxChars 5,
     * "Exceptions" becomes "Excep...".
     */
    private String getDisplayName(String name, int maxChars) {
        if (maxChars >= 0 && name != null && name.length() > maxChars) {
            return name.substring(0, maxChars) + "...";
        }
        return name;
    }

    /**
     * Asks SearchViewHelper to update the model in the request from the params, passing two true
     * flags, and returns its UI response; returns null when either the request or the params is
     * missing.
     */
    public SearchViewUIResponse getUiResponse(SearchParams params) {
        if (request != null && params != null) {
            SearchViewUIResponse uiResponse = SearchViewHelper.updateSearchModel(request, params, true, true);
            return uiResponse;
        }
        return null;
    }

    /**
     * Fills the error state on res in both outcomes. When the response flags an error query, it
     * gets the message, failing query text and title; otherwise it gets a non-error state. Returns
     * true only in the error case.
     */
    public boolean isErrorQuery(SearchViewUIResponse uiResponse, UISearchModel res) {
        if (uiResponse != null && uiResponse.isErrorQuery()) {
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
     * Besides returning the UI state, stores the response's action in the action field, or an
     * empty string for a null response. Later calls in the same request read that field, so this
     * runs before getSearchState and getChartPanel.
     */
    public SearchUIState getUIState(SearchViewUIResponse uiResponse) {
        if (uiResponse == null) {
            action = "";
            return null;
        }
        this.action = uiResponse.getAction();
        return uiResponse.getUiState();
    }

    /**
     * Null-safe access to the plus state that the left-panel methods consume.
     */
    public SearchUIPlusState getSearchState(SearchUIState uiState) {
        if (uiState == null) {
            return null;
        }
        return uiState.getPlusState();
    }

    /**
     * Copies the five running flags from the UI execution state into a new execution state on the
     * response model; nothing is set when the UI state or its execution state is missing.
     */
    public void getExecutionState(SearchUIState uiState, UISearchModel uiSearchModel) {
        if (uiState == null) {
            return;
        }
        SearchUIExecutionState executionState = uiState.getExecutionState();
        if (executionState == null) {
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
     * Builds the search-term part of the response. The fancy term is computed with the action
     * stored by getUIState and is also written to the model, where getSummary reads it back. This
     * method therefore runs before getSummary, which is the order getSearchTopPanels uses.
     */
    public void getSearchState(SearchViewUIResponse uiResponse, SearchUIState uiState, UISearchModel uiSearchModel) {
        SearchState searchState = new SearchState();
        if (uiState == null) {
            return;
        }

        // A missing request state clears the search state on the response, unlike a missing UI
        // state, which leaves it untouched.
        SearchUISearchRequestState searchRequestState = uiState.getSearchRequestState();
        if (searchRequestState == null) {
            uiSearchModel.setSearchState(null);
            return;
        }
        // A null term is treated as empty, so the fancy-term conversion and the length checks
        // below get a string.
        String searchTerm = searchRequestState.getSearchTerm() != null ? searchRequestState.getSearchTerm() : "";
        String resultSearchTerm = searchTerm;
        if (resultSearchTerm.length() > 0) {
            resultSearchTerm = ZalmerioUtil.replaceAll(resultSearchTerm, "\\", "\\\\");
            resultSearchTerm = ZalmerioUtil.replaceAll(resultSearchTerm, "'", "\\'");
        }

        String resultFancySearchTerm = SearchViewHelper.convertSearchTermToFancy(searchTerm, model, action);
        searchState.setSearchTerm(searchTerm);
        searchState.setFancySearchTerm(resultFancySearchTerm);
        if (model != null) {
            model.setFancySearchTerm(resultFancySearchTerm);
        }

        if (resultFancySearchTerm.length() > 0) {
            resultFancySearchTerm = ZalmerioUtil.replaceAll(resultFancySearchTerm, "\\", "\\\\");
            resultFancySearchTerm = ZalmerioUtil.replaceAll(resultFancySearchTerm, "'", "\\'");
            resultFancySearchTerm = ZalmerioUtil.replaceAll(resultFancySearchTerm, "\r\n", " ");
            resultFancySearchTerm = ZalmerioUtil.replaceAll(resultFancySearchTerm, "\r", " ");
            resultFancySearchTerm = ZalmerioUtil.replaceAll(resultFancySearchTerm, "\n", " ");
        }

        String fixedInterval = searchRequestState.getFixedInterval();
        searchState.setFixedInterval(fixedInterval);
        searchState.setFixedIntervalName(searchRequestState.getFixedIntervalName());
        // The request state carries the time bounds as numeric strings. Long.parseLong throws
        // NumberFormatException on null or non-numeric text, and this method does not catch it.
        searchState.setStartTime(Long.parseLong(searchRequestState.getSearchMinDate()));
        searchState.setEndTime(Long.parseLong(searchRequestState.getSearchMaxDate()));
        searchState.setStartHourMin(searchRequestState.getSearchMinTimeStr());
        searchState.setEndHourMin(searchRequestState.getSearchMaxTimeStr());
        searchState.setStartDate(searchRequestState.getSearchMinDateStr());
        searchState.setEndDate(searchRequestState.getSearchMaxDateStr());
        searchState.setUpdateOnlyTimeMenu(uiResponse.isUpdateOnlyTimeMenu());
        uiSearchModel.setSearchState(searchState);
    }

    /**
     * Builds a query and a view from the params and returns a Chart only when the view is a JS
     * view. Any other view type, a missing chart model or a failed builder yields null.
     */
    public static Chart getChart(InitChartParams params) {
        ZalmeRioChartQuery query = getChartQuery(params);
        ZalmeRioChartView view = getChartView(query);
        if (view instanceof ZalmeRioChartJSView && query != null) {
            return updateJsChart(query, (ZalmeRioChartJSView) view);
        } else {
            return null;
        }
    }

    /**
     * Copies the JS view's JSON and the query's display settings into a response Chart. Width and
     * height are copied only when positive, the selection and extremes functions only when set,
     * and the minimum Y value is fixed at 0.
     */
    private static Chart updateJsChart(ZalmeRioChartQuery query, ZalmeRioChartJSView view) {
        ZalmeRioChartModel zalmeRioChartModel = query.getChartModel();
        ZalmeRioChart zalmeRioChart = zalmeRioChartModel.getChart();
        ZalmeRioChartJSView chartJSView = view;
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
        if (query.getWidth() > 0) {
            chart.setChartWidth(query.getWidth());
        }
        if (query.getHeight() > 0) {
            chart.setChartHeight(query.getHeight());
        }
        if (query.getSelectionFunction() != null) {
            chart.setSelectionFunction(query.getSelectionFunction());
        }
        if (query.getSetExtremesFunction() != null) {
            chart.setSetExtremesFunction(query.getSetExtremesFunction());
        }
        return chart;
    }

    /**
     * Uses the handler's own model; the three-argument form lets callers build a panel for another
     * model.
     */
    public void getChartPanel(SearchUIState uiState, UISearchModel uiSearchModel) {
        getChartPanel(uiState, uiSearchModel, this.model);
    }

    /**
     * Builds the chart panel. The chart comes from the search state's chart model and default
     * params tuned for the search page. The panel also carries the option groups shown above the
     * chart, the view icon and the chart types that may be offered.
     */
    public void getChartPanel(SearchUIState uiState, UISearchModel uiSearchModel, SearchModel model) {
        if (uiState == null) {
            return;
        }
        ChartPanel chartPanel = new ChartPanel();
        SearchUISearchState searchUISearchState = uiState.getSearchState();
        // The chart is built only when a search state exists and is not marked to be ignored;
        // otherwise the panel goes out without a chart.
        if (searchUISearchState != null && !searchUISearchState.isIgnore()) {
            InitChartParams defaultInitChartParams = SearchHandler.getDefaultInitChartParams();
            UIModelChartParams modelChartParams = defaultInitChartParams.getUiModelChartParams();
            UIVisualChartParams visualChartParams = defaultInitChartParams.getUiVisualChartParams();

            ZalmeRioChartModel chartModel = null;
            chartModel = (ZalmeRioChartModel) searchUISearchState.getChartModel();
            modelChartParams.setChartModel(chartModel);
            if (model != null) {
                modelChartParams.setZoomChart(model.getZoomModel() != null);
                modelChartParams.setLive(model.isLive());

                // Picks the X axis label format from the result's UI step. A step of 1000 over a
                // range of 5000 ms or less, with a positive start, is treated as 500 when the
                // formatter is chosen. So a 3 second range with step 1000 uses the 500 format,
                // while a 6 second range keeps 1000.
                if (model.getCurrentResult() != null) {
                    long uiSteps = model.getCurrentResult().getUISteps();
                    long startTime = searchUISearchState.getStartTime();
                    long endTime = searchUISearchState.getEndTime();
                    if(uiSteps == 1000L) {
                    if(startTime > 0 && endTime - startTime <= 5000){
                        uiSteps = 500L;
                    }
                    }
                    String xAxisLabelsFormatter = ChartsUIHelper.getXAxisLabelsFormatter(uiSteps);
                    if (xAxisLabelsFormatter != null) {
                        visualChartParams.setxAxisLabelsFormatter(xAxisLabelsFormatter);
                    }
                }
                // Without a chart model the method returns here, before the option groups and
                // chart types are processed and before setChartPanel, so the response keeps
                // whatever chart panel it already had.
                if (chartModel == null) {
                    return;
                }
                visualChartParams.setLineWidth(3);
                visualChartParams.setMarkerRadius(4);
                visualChartParams.setMarginBottom(25);
                visualChartParams.setAllowItemClick(chartModel.isHasLinks());
                visualChartParams.setAllowLegendTooltip(true);
                boolean isSetAdditionalProperties = false;
                boolean tooltipShared = false;
                // Over-time charts get an HTML tooltip drawn into the searchTooltip wrapper, with
                // a transparent, borderless, shadowless background and crosshairs. They also get X
                // axis zoom and GMT-adjusted timestamps, and live charts get a 100 pixel tick
                // interval.
                if (chartModel instanceof OverTimeXYChartModel) {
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
                    if(modelChartParams.getLive()) {
                        visualChartParams.setxAxisTickPixelInterval(100);
                    }
                }
                // Category charts share one tooltip across series. Both chart kinds then get the
                // grey, 2 pixel X axis line below.
                if (chartModel instanceof CategoriesXYChartModel) {
                    isSetAdditionalProperties = true;
                    tooltipShared = true;
                }
                if (isSetAdditionalProperties){
                    visualChartParams.setTooltipShared(tooltipShared);
                    visualChartParams.setxAxisLineColor("#6B6B6B");
                    visualChartParams.setxAxisLineWidth(2);
                }
                // The formatter type depends on the chart model and on whether the tooltip is
                // shared, so it is chosen after both kinds above have set tooltipShared.
                visualChartParams.setTooltipFormatterType(SearchViewHelper.getTooltipFormatterType(chartModel, tooltipShared));
                visualChartParams.setLegendBorderWidth(0);
                visualChartParams.setLegendVerticalAlign("top");
                visualChartParams.setLegendAlign("left");
                visualChartParams.setLegendBackgroundColor(LEGEND_BACKGROUND_COLOR);
                // Setting legend X and Y here replaces the Integer.MAX_VALUE markers put in by
                // getDefaultUIRequestChartParams, so getChartQuery applies these offsets to the
                // query.
                visualChartParams.setLegendX(-5);
                visualChartParams.setLegendY(0);
                visualChartParams.setLayout("horizontal");
                // Defaults to true when the property is absent.
                boolean limitLabelLength = Configuration.getInstance().getPropertiesManager()
                        .getPropertyAsBoolean("zalmerio.eye.search.ui.chart.limitLabelLength", true);
                visualChartParams.setLimitLabelLength(limitLabelLength);

                modelChartParams.setDisplayMapList(false);
            }
            // A null chart, for example when the view is not a JS view, is still stored on the
            // panel.
            Chart chart = getChart(defaultInitChartParams);
            if (chart != null) {
                chart.setNeedToCreateChart(searchUISearchState.isNeedToCreateChart());
            }
            chartPanel.setChart(chart);
        }
        SearchUIViewState viewState = uiState.getViewState();
        if (viewState != null) {
            List<SearchViewOptionsGroup> optionsGroups = viewState.getOptionsGroups();
            if (optionsGroups != null && optionsGroups.size() > 0) {
                List<ChartPanelOptionsWrapper> optionsWrappers = new ArrayList<ChartPanelOptionsWrapper>();

                // Reads the chart context from the model argument, so option groups are processed
                // only with a model that has a context.
                SearchUIChartComponentContext uiChartContext = model.getContext().getUIChartContext();
                // Options are rebuilt in full on a forced reload or after the loadData,
                // changeOptionSelection or search actions. The force flag is cleared right after
                // it is read, so it applies to one response only.
                boolean isLoadAction = uiChartContext.isNeedToForceLoadViewOption() ||
                        action != null && (action.equals("loadData") || action.equals("changeOptionSelection") || action.equals("search"));
                if (uiChartContext.isNeedToForceLoadViewOption()) {
                    uiChartContext.setNeedToForceLoadViewOption(false);
                }

                for (SearchViewOptionsGroup optionsGroup : optionsGroups) {
                    ChartPanelOptionsWrapper optionsWrapper = convertOptionsGroupToOptionsWrapper(optionsGroup,
                            isLoadAction);
                    if (optionsWrapper.getOptions() == null) {
                        continue;
                    }
                    int numOfOptions = optionsWrapper.getOptions().size();
                    // A group is kept only if it has enough options to choose from: a plain group
                    // needs at least two, an augmented group at least one. A plain group with one
                    // option is dropped and an augmented group with one is kept. A group whose
                    // options were not rebuilt has a null list and is skipped above.
                    if (numOfOptions < 2 && (!optionsWrapper.isAugmented() || numOfOptions < 1)) {
                        continue;
                    }
                    optionsWrappers.add(optionsWrapper);
                }
                chartPanel.setOptionGroups(optionsWrappers);
            }
            String viewType = viewState.getViewType();
            String viewGroupType = viewState.getViewGroupType();
            // The icon info is set only when both the view type and the group type are non-empty.
            if (StringUtil.isNotEmpty(viewType) && StringUtil.isNotEmpty(viewGroupType)) {
                chartPanel.setIconInfo(new ChartIconInfo(viewType, viewGroupType));
            }
        }
        // Chart display is allowed when there is no search state at all.
        chartPanel.setAllowDisplayChart(searchUISearchState == null || searchUISearchState.isAllowDisplayChart());

        // Chart types stay null when there is no view state.
        ChartTypes chartTypes = null;
        if (viewState != null) {
            chartTypes = new ChartTypes();
            chartTypes.setDisplayLine(viewState.isDisplayLine());
            chartTypes.setDisplayBar(viewState.isDisplayBar());
            chartTypes.setDisplayPie(viewState.isDisplayPie());
            chartTypes.setDisplayMap(viewState.isDisplayMap());
            chartTypes.setDisplaySummary(viewState.isDisplaySummary());
            chartTypes.setDisplaySplit(viewState.isDisplaySplit());
            // Line and bar options are offered in pairs: summary and split line are shown together
            // only when both are allowed, and the same holds for bar. Allowing only one of a pair
            // hides both.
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
     * Converts a view options group into the wrapper sent to the page. The name and options are
     * filled only on a load action, a changeViewGroupType action, or when the group reports that
     * it needs an update. Otherwise the wrapper is returned empty with a null option list, which
     * getChartPanel skips.
     */
    private ChartPanelOptionsWrapper convertOptionsGroupToOptionsWrapper(SearchViewOptionsGroup optionsGroup,
                                                                         boolean isLoadAction) {
        ChartPanelOptionsWrapper optionsWrapper = new ChartPanelOptionsWrapper();
        boolean isChangeViewGroupType = "changeViewGroupType".equals(action);
        if (isLoadAction || isChangeViewGroupType || optionsGroup.needToUpdate()) {
            // A group with a non-blank skin counts as augmented. Its display name is replaced by a
            // fixed label, while the real name is kept in name.
            boolean isAugmented = !StringUtil.isTrimmedEmpty(optionsGroup.getSkin());
            optionsWrapper.setAugmented(isAugmented);
            String name = optionsGroup.getDisplayName();
            String displayName = getDisplayName(name, MAX_CHARS_IN_OPTIONS_GROUP_LABEL);
            optionsWrapper.setName(name);
            optionsWrapper.setDisplayName(displayName);
            if (isAugmented) {
                optionsWrapper.setDisplayName("Analytics Layer");
            }
            // Options are copied only when the group has at least one option and one of the update
            // conditions or its visibility holds. A named group that fails this test yields a
            // wrapper with a null option list.
            if ((isLoadAction || isChangeViewGroupType || optionsGroup.isUpdateAll() ||
                    optionsGroup.isUpdateMenu()
                    || optionsGroup.isVisible()) && optionsGroup.getNumberOfOptions() > 0) {
                optionsWrapper.setGroupId(optionsGroup.getId());
                optionsWrapper.setAllowMultipleSelection(optionsGroup.isAllowMultipleSelection());
                List<SearchViewOption> options = optionsGroup.getOptions();
                for (SearchViewOption option : options) {
                    // hide the knowledge option in augmented groups
                    if (isAugmented && "knowledge".equals(option.getId())) {
                        continue;
                    }
                    // Each option's display name is trimmed with the same 12-character group
                    // limit.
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
        return optionsWrapper;
    }

    /**
     * Follows the same steps as getChart, but returns the raw JSON of a JS view instead of a
     * Chart; returns null for other views or when no view could be built.
     */
    public static JSONObject getChartAsJson(InitChartParams initChartParams) {
        ZalmeRioChartQuery query = SearchHandler.getChartQuery(initChartParams);
        ZalmeRioChartView view = SearchHandler.getChartView(query);
        if (view instanceof ZalmeRioChartJSView chartJSView) {
            return chartJSView.getJson();
        } else {
            return null;
        }
    }

    /**
     * Creates the view through the builder the factory returns for the query's view type. A
     * missing builder or any exception during building yields null, and exceptions are logged.
     */
    public static ZalmeRioChartView getChartView(ZalmeRioChartQuery query) {
        ZalmeRioChartView view = null;
        try {
            ZalmeRioChartBuilder builder = ZalmeRioChartBuilderFactory.createChartBuilder(query.getChartViewType());
            if (builder != null) {
                view = builder.createChartView(query, true);
            }
        } catch (Exception e) {
            ErrorModel.log.error("Failed to create chart view", e);
        }
        return view;
    }

    /**
     * Turns the model and visual chart params into a chart query. A query already present in the
     * model params is returned untouched, skipping every setting below. Without a query or a chart
     * model the result is null.
     */
    public static ZalmeRioChartQuery getChartQuery(InitChartParams initChartParams) {
        ZalmeRioChartQuery query;
        UIModelChartParams uiModelChartParams = initChartParams.getUiModelChartParams();
        UIVisualChartParams uiVisualChartParams = initChartParams.getUiVisualChartParams();

        String chartViewType = uiModelChartParams.getChartViewType();
        query = uiModelChartParams.getQuery();
        if (query == null) {
            ZalmeRioChartModel chartModel = uiModelChartParams.getChartModel();
            if (chartModel == null) {
                return null;
            }

            // flash and js, in any case, get a plain query; every other view type gets an image
            // query whose image map is named graphMap.
            if (chartViewType.equalsIgnoreCase("flash") || chartViewType.equalsIgnoreCase("js")) {
                query = new ZalmeRioChartQuery(chartModel);
            } else {
                String graphMapName = "graphMap";
                ZalmeRioChartImageQuery imageQuery = new ZalmeRioChartImageQuery(chartModel);
                imageQuery.setImageMapName(graphMapName);
                query = imageQuery;
            }

            // A window size of -1 falls back to width 850 and height 220; any other value,
            // including 0, is used as given.
            int windowWidth = uiModelChartParams.getWindowWidth();
            int graphWidth = windowWidth != -1 ? windowWidth : NARROW_GRAPH_WIDTH;
            int windowHeight = uiModelChartParams.getWindowHeight();
            int graphHeight = windowHeight != -1 ? windowHeight : SHORT_GRAPH_HEIGHT;

            query.setHeight(graphHeight);
            query.setWidth(graphWidth);
            query.setChartViewType(chartViewType);

            // Optional string settings such as colors, functions and positioners are copied only
            // when non-null, while numeric and boolean settings are copied unconditionally.
            String backgroundColor = uiVisualChartParams.getBackgroundColor();
            if (backgroundColor != null) {
                query.setBackgroundColor(backgroundColor);
            }

            int marginTop = uiVisualChartParams.getMarginTop();
            // Pie charts only: a top or bottom margin left at -1 takes the configured pie default,
            // 20 unless set, and a configured -1 turns that default off. A pie with marginTop -1
            // and no property gets 20; a bar chart with -1 keeps -1.
            int defaultMarginTop = Configuration.getInstance()
                    .getPropertiesManager().getPropertyAsInt("widget.charts.pie.marginTop", 20);
            if (defaultMarginTop != -1 && marginTop == -1 && query.getChartModel() instanceof PieChartModel) {
                marginTop = defaultMarginTop;
            }

            int marginBottom = uiVisualChartParams.getMarginBottom();
            int defaultMarginBottom = Configuration.getInstance()
                    .getPropertiesManager().getPropertyAsInt("widget.charts.pie.marginBottom", 20);
            if (defaultMarginBottom != -1 && marginBottom == -1 && query.getChartModel() instanceof PieChartModel) {
                marginBottom = defaultMarginBottom;
            }
            query.setZoomType(uiModelChartParams.getZoomType());
            query.setMarginTop(marginTop);
            query.setMarginLeft(uiVisualChartParams.getMarginLeft());
            query.setMarginRight(uiVisualChartParams.getMarginRight());
            query.setMarginBottom(marginBottom);

            String selectionFunction = uiModelChartParams.getSelectionFunction();
            if (selectionFunction != null) {
                query.setSelectionFunction(selectionFunction);
            }

            String setExtremesFunction = uiModelChartParams.getSetExtremesFunction();
            if (setExtremesFunction != null) {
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
            if (tooltipFormatter != null) {
                query.setTooltipFormatter(tooltipFormatter);
            }

            String tooltipPositioner = uiVisualChartParams.getTooltipPositioner();
            if (tooltipPositioner != null) {
                query.setTooltipPositioner(tooltipPositioner);
            }

            String tooltipBackgroundColor = uiVisualChartParams.getTooltipBackgroundColor();
            if (tooltipBackgroundColor != null) {
                query.setTooltipBackgroundColor(tooltipBackgroundColor);
            }
            query.setTooltipBorderWidth(uiVisualChartParams.getTooltipBorderWidth());
            query.setTooltipShadow(uiVisualChartParams.getTooltipShadow());
            query.setTooltipUseHTML(uiVisualChartParams.getTooltipUseHTML());
            query.setAdjustTimestampsToGMT(uiModelChartParams.getAdjustTimestampsToGMT());
            query.setxAxisOpposite(uiModelChartParams.getxAxisOpposite());
            String xAxisLineColor = uiVisualChartParams.getxAxisLineColor();
            if (xAxisLineColor != null) {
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
            // The plot band bounds and color are applied only when a band id is given.
            String xAxisPlotBandId = uiVisualChartParams.getxAxisPlotBandId();
            if (xAxisPlotBandId != null) {
                query.setxAxisPlotBandId(xAxisPlotBandId);
                query.setxAxisPlotBandFrom(uiVisualChartParams.getxAxisPlotBandFrom());
                query.setxAxisPlotBandTo(uiVisualChartParams.getxAxisPlotBandTo());
                String xAxisPlotBandColor = uiVisualChartParams.getxAxisPlotBandColor();
                if (xAxisPlotBandColor != null) {
                    query.setxAxisPlotBandColor(xAxisPlotBandColor);
                }
            }
            query.setyAxisLabelEnabled(uiVisualChartParams.getyAxisLabelEnabled());
            query.setyAxisAllowDecimals(uiVisualChartParams.getyAxisAllowDecimals());
            String yAxisGridLineColor = uiVisualChartParams.getyAxisGridLineColor();
            if (yAxisGridLineColor != null) {
                query.setyAxisGridLineColor(yAxisGridLineColor);
            }
            query.setLegendEnabled(uiVisualChartParams.getLegendEnabled());
            query.setLegendBorderWidth(uiVisualChartParams.getLegendBorderWidth());
            String legendVerticalAlign = uiVisualChartParams.getLegendVerticalAlign();
            if (legendVerticalAlign != null) {
                query.setLegendVerticalAlign(legendVerticalAlign);
            }
            String legendAlign = uiVisualChartParams.getLegendAlign();
            if (legendAlign != null) {
                query.setLegendAlign(legendAlign);
            }
            // The legend color must be non-empty, unlike the other colors, which only need to be
            // non-null.
            String legendBackgroundColor = uiVisualChartParams.getLegendBackgroundColor();
            if (StringUtil.isNotEmpty(legendBackgroundColor)) {
                query.setLegendBackgroundColor(legendBackgroundColor);
            }
            // Integer.MAX_VALUE marks an unset legend offset, so only real offsets are applied and
            // otherwise the query keeps its own value.
            int legendX = uiVisualChartParams.getLegendX();
            if (legendX != Integer.MAX_VALUE) {
                query.setLegendX(legendX);
            }
            int legendY = uiVisualChartParams.getLegendY();
            if (legendY != Integer.MAX_VALUE) {
                query.setLegendY(legendY);
            }
            query.setLayout(uiVisualChartParams.getLayout());
            query.setLimitLabelLength(uiVisualChartParams.getLimitLabelLength());
            query.setDisplayMapList(uiModelChartParams.getDisplayMapList());
            query.setLive(uiModelChartParams.getLive());
        }
        return query;
    }

    /**
     * Combines the file-based visual defaults with code-based model defaults; callers then adjust
     * the returned params before calling getChart.
     */
    public static InitChartParams getDefaultInitChartParams() {
        InitChartParams params = new InitChartParams();
        UIVisualChartParams uiVisualChartParams = getDefaultUIRequestChartParams();
        UIModelChartParams uiModelChartParams = getDefaultUIModelChartParams();
        params.setUiVisualChartParams(uiVisualChartParams);
        params.setUiModelChartParams(uiModelChartParams);
        return params;
    }

    /**
     * Parses the default visual params file. When parsing yields anything other than
     * UIVisualChartParams, a fresh instance is used.
     */
    public static UIVisualChartParams getDefaultUIRequestChartParams() {
        UIVisualChartParams params = new UIVisualChartParams();
        Object obj = JSONUtil.parseJSON(UIVisualChartParams.class, PATH_TO_DEFAULT_CHART_UI_PARAMS);
        if (obj instanceof UIVisualChartParams) {
            params = (UIVisualChartParams) obj;
        }
        // These three values are overridden whatever the file says: the formatter type becomes -1,
        // and both legend offsets become the Integer.MAX_VALUE marker that getChartQuery treats as
        // unset.
        params.setTooltipFormatterType(-1);
        params.setLegendX(Integer.MAX_VALUE);
        params.setLegendY(Integer.MAX_VALUE);
        return params;
    }

    /**
     * Model defaults: JS view, no ready query or chart model, window sizes of -1 so getChartQuery
     * uses its fallback size, the map list shown, and all zoom, GMT and live switches off.
     */
    private static UIModelChartParams getDefaultUIModelChartParams() {
        UIModelChartParams uiModelChartParams = new UIModelChartParams();
        uiModelChartParams.setChartViewType("js");
        uiModelChartParams.setQuery(null);
        uiModelChartParams.setChartModel(null);
        uiModelChartParams.setWindowWidth(-1);
        uiModelChartParams.setWindowHeight(-1);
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
     * Builds the active filters panel from the plus state. Nothing is set on the response when
     * there is no filters state, no selected filter, or an empty displayed list, so the response
     * keeps its previous filters panel in those cases.
     */
    public void getSearchFilters(SearchUIPlusState plusState, UISearchModel uiSearchModel) {
        SearchFilterPanel panel = new SearchFilterPanel();
        if (plusState == null) {
            return;
        }
        SearchUIPlusFiltersState filtersState = plusState.getFiltersState();
        if (filtersState == null) {
            return;
        }
        int numberOfSelectedFilters = plusState.getNumberOfFilters(false);
        if (numberOfSelectedFilters == 0) {
            return;
        }

        // Only the displayed slice of the active filters is converted here; getLoadMoreItems
        // supplies the full list.
        List<SearchUIPlusFilterState> filterStates = filtersState.getFilterStates(false, true);
        if (filterStates == null || filterStates.size() == 0) {
            return;
        }
        List<SearchFilter> filters = new ArrayList<SearchFilter>();
        for (int i = 0; i < filterStates.size(); i++) {
            SearchUIPlusFilterState filterState = filterStates.get(i);
            SearchFilter searchFilter = convertFilter(filterState);
            filters.add(searchFilter);
        }
        // Load more is shown when the displayed count is within the max size and still differs
        // from the total. With max 10: 10 shown of 15 gives true, 10 shown of 10 gives false, and
        // 12 shown gives false.
        int activeFiltersMaxSize = filtersState.getActiveFiltersMaxSize();
        boolean displayLoadMoreLink = filterStates.size() <= activeFiltersMaxSize;
        if (displayLoadMoreLink) {
            displayLoadMoreLink = filterStates.size() != filtersState.getNumberOfFilters(false);
        }
        panel.setShowLoadMore(displayLoadMoreLink);
        panel.setFilters(filters);
        uiSearchModel.setFilters(panel);
    }

    /**
     * Maps each UI filter state kind (source, analytic, query, column) to its response filter with
     * a decoded, trimmed display name. Any other kind returns null, and getSearchFilters and
     * getLoadMoreItems add that null to their lists as is.
     */
    private SearchFilter convertFilter(SearchUIPlusFilterState filterState) {
        SearchFilter searchFilter = null;
        String name = "";
        String displayName = "";
        if (filterState instanceof SearchUIPlusSourceFilterState) {
            SearchUIPlusSourceFilterState sourceFilterState = (SearchUIPlusSourceFilterState) filterState;
            name = sourceFilterState.getName();
            displayName = getDisplayName(name);
            SearchSourceFilter searchSourceFilter = new SearchSourceFilter();
            searchSourceFilter.setSourceType(SourceType.getSource(sourceFilterState.getSourceType()));
            searchSourceFilter.setType(sourceFilterState.getType());
            searchSourceFilter.setId(sourceFilterState.getId());
            searchFilter = searchSourceFilter;
        } else if (filterState instanceof SearchUIPlusAnalyticFilterState) {
            SearchUIPlusAnalyticFilterState analyticFilterState = (SearchUIPlusAnalyticFilterState) filterState;
            name = analyticFilterState.getName();
            displayName = getDisplayName(name);
            String analyticsKey = analyticFilterState.getAnalyticsKey();
            // Analytic and query keys pass through WebUtil.getEventTextForLink with false before
            // being sent.
            analyticsKey = WebUtil.getEventTextForLink(analyticsKey, false);

            SearchAnalyticsFilter analyticsFilter = new SearchAnalyticsFilter();
            analyticsFilter.setKey(analyticsKey);
            analyticsFilter.setAction(AnalyticsAction.getAnalyticsAction(analyticFilterState.getFunctionType()));
            searchFilter = analyticsFilter;
        } else if (filterState instanceof SearchUIPlusQueryFilterState) {
            SearchUIPlusQueryFilterState queryFilterState = (SearchUIPlusQueryFilterState) filterState;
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
        } else if (filterState instanceof SearchUIPlusColumnFilterState) {
            SearchUIPlusColumnFilterState columnFilterState = (SearchUIPlusColumnFilterState) filterState;
            name = columnFilterState.getName();
            displayName = getDisplayName(name);
            String columnName = columnFilterState.getColumnName();
            // Backslashes are doubled before apostrophes are escaped, so the backslash added for
            // an apostrophe is not doubled again: it's becomes it\'s.
            columnName = ZalmerioUtil.replaceAll(columnName, "\\", "\\\\");
            columnName = ZalmerioUtil.replaceAll(columnName, "'", "\\'");
            SearchColumnFilter columnFilter = new SearchColumnFilter();
            columnFilter.setColumnName(columnName);
            columnFilter.setColumnType(ColumnType.getColumnType(columnFilterState.getColumnType()));
            columnFilter.setColumnAction(ColumnAction.getColumnAction(columnFilterState.getFunctionId()));
            columnFilter.setFunctionId(columnFilterState.getFunctionId());
            searchFilter = columnFilter;
        } else {
            return null;
        }
        // When an ampersand appears within the last seven characters of a name at least seven
        // characters long, those seven characters are cut and three dots are added. For "Read &
        // Write" (12 characters) the search starts at index 5, finds the ampersand there, and
        // yields "Read ...".
        int index = displayName.indexOf("&", displayName.length() - 7);
        if (index >= 0 && displayName.length() >= 7) {
            displayName = displayName.substring(0, displayName.length() - 7) + "...";
        }
        searchFilter.setName(name);
        searchFilter.setDisplayName(displayName);
        return searchFilter;
    }

    /**
     * Builds one source entry per source state with its type, selected and total counts, and a
     * per-source info table from getSourceInfoTable. When virtual hosts are enabled, the types
     * listed in the virtualhost.excludeLeftPanelSources property are removed, matched by each
     * type's string form.
     */
    public void getSearchSources(SearchUIPlusState plusState, UISearchModel uiSearchModel) {
        if (plusState == null) {
            return;
        }
        SearchUIPlusSourcesState sourcesState = plusState.getSourcesState();
        if (sourcesState == null) {
            return;
        }
        SearchUISourceState[] sourceStates = sourcesState.getSourceStates();
        if (sourceStates == null) {
            return;
        }
        List<SearchSource> sources = new ArrayList<SearchSource>();
        for (int i = 0; i < sourceStates.length; i++) {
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
        if (HostsManager.isVirtualHostEnabled()) {
            Set<String> leftPanelSourcesToExclude = Configuration.getInstance().getPropertiesManager().
                    getPropertyAsStringSet("virtualhost.excludeLeftPanelSources", Collections.emptySet());
            sources = sources.stream().filter(s -> !leftPanelSourcesToExclude.contains(s.getType().getType())).
                    collect(Collectors.toList());
        }
        uiSearchModel.setSources(sources);
    }

    /**
     * Builds the rows for one source type: each visible source with its event count and its share
     * of the total. When the onlySelected request parameter equals true, both the total and the
     * rows are limited to selected sources. An empty list comes back when there is no model, no
     * plus model, no sources model for the type's ordinal, no visible source, or no source left
     * after filtering.
     */
    public List<SourceInfoRow> getSourceInfoTable(SourceType type) {
        List<SourceInfoRow> lst = new ArrayList<SourceInfoRow>();
        if (model == null) {
            return lst;
        }
        SearchPlusModel searchPlusModel = model.getSearchPlusModel();
        if (searchPlusModel == null) {
            return lst;
        }
        String referenceElementId = request.getParameter("referenceElementId");
        if (referenceElementId == null) {
            referenceElementId = "";
        }
        SearchPlusSourcesModel sourcesModel = searchPlusModel.getSourcesModel(String.valueOf(type.ordinal()));
        if (sourcesModel == null) {
            return lst;
        }
        String onlySelectedStr = request.getParameter("onlySelected");
        boolean onlySelected = onlySelectedStr != null &&
                (onlySelectedStr.equals(Boolean.TRUE.booleanValue() + ""));
        List<SearchPlusSourceModel> sources = sourcesModel.getVisibleSources();
        if (sources == null || sources.size() == 0) {
            return lst;
        }
        long totalFrequency = 0;
        int numberOfSourceToDisplay = 0;
        // The first pass only sums frequencies, so each percentage in the second pass is relative
        // to the sources actually displayed.
        for (int i = 0; i < sources.size(); i++) {
            SearchPlusSourceModel source = sources.get(i);
            if (onlySelected && !source.isSelected()) {
                continue;
            }
            totalFrequency += source.getFrequency();
            numberOfSourceToDisplay++;
        }
        if (numberOfSourceToDisplay == 0) {
            return lst;
        }
        for (int i = 0; i < sources.size(); i++) {
            SourceInfoRow row = new SourceInfoRow();
            SearchPlusSourceModel source = sources.get(i);
            if (onlySelected && !source.isSelected()) {
                continue;
            }
            String displayName = source.getName();
            int numberOfLogs = 0;
            // For log sources the count of visible logs is preferred, falling back to the total
            // log count when it is zero or less. A count above one is appended to the name, so a
            // source named app with 3 logs shows as app (3).
            if (SourceType.LOGS.equals(type)) {
                int tmp = source.getNumberOfVisibleLogs();
                if (tmp > 0) {
                    numberOfLogs = tmp;
                } else {
                    numberOfLogs = source.getNumberOfLogs();
                }
                if (numberOfLogs > 1) {
                    displayName += (" (" + numberOfLogs + ")");
                }
            }
            long frequency = source.getFrequency();
            double percentage = 0.0;
            if (totalFrequency > 0) {
                percentage = ((double) frequency / (double) totalFrequency) * 100.0;
            }
            // Rounds to two decimals: 1 of 3 events gives 33.333..., multiplied by 100 and rounded
            // that is 3333, and divided by 100 it is 33.33. A zero total leaves the percentage at
            // 0.
            double roundedPercentage = ((double) Math.round(percentage * 100)) / 100;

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
     * Converts each analytic state into a response analytic with a severity color from the health
     * risk model, and copies the state's load-more flag. Nothing is set on the response when the
     * plus state, the analytics state or its list is missing.
     */
    public void getSearchAnalytics(SearchUIPlusState plusState, UISearchModel uiSearchModel) {
        SearchAnalyticsPanel panel = new SearchAnalyticsPanel();
        if (plusState == null) {
            return;
        }
        SearchUIPlusAnalyticsState analyticsState = plusState.getAnalyticsState();
        if (analyticsState == null) {
            return;
        }
        boolean displayLoadMoreLink = analyticsState.isDisplayLoadMoreLink();
        List<SearchUIPlusAnalyticState> analyticsStates = analyticsState.getAnalyticStates();
        if (analyticsStates == null) {
            return;
        }
        HealthViewRiskModel riskModel = HealthViewRiskModel.getInstance();
        List<SearchAnalytic> lst = new ArrayList<SearchAnalytic>();
        for (int i = 0; i < analyticsStates.size(); i++) {
            SearchUIPlusAnalyticState analyticState = analyticsStates.get(i);
            lst.add(convertAnalyticsStateToSearchAnalytic(analyticState, riskModel));
        }
        panel.setShowLoadMore(displayLoadMoreLink);
        panel.setAnalytics(lst);
        uiSearchModel.setAnalytics(panel);
    }

    /**
     * The id is the part of the key after its first hyphen, or the whole key when there is no
     * hyphen or nothing follows it: 3-errors becomes errors, while errors- stays errors-. The
     * weight is mapped to a risk class suffix and then to a severity color.
     */
    private SearchAnalytic convertAnalyticsStateToSearchAnalytic(SearchUIPlusAnalyticState analyticState,
                                                                 HealthViewRiskModel riskModel) {
        String id = analyticState.getKey();
        int indexOf = id.indexOf("-");
        if (indexOf >= 0 && id.length() > indexOf + 1) {
            id = id.substring(indexOf + 1);
        }
        String type = analyticState.getType();
        String displayName = getDisplayName(analyticState.getName());
        int bgSuffix = riskModel.getRiskClassNameSuffix(analyticState.getWeight());
        SeverityColor severityColor = SeverityColor.getSeverityColor(bgSuffix);
        SearchAnalytic analytic = new SearchAnalytic();
        analytic.setId(id);
        analytic.setDisplayName(displayName);
        analytic.setSeverityColor(severityColor);
        analytic.setType(type);
        return analytic;
    }

    /**
     * Converts each column state into a response column with the actions allowed for its type, and
     * copies the load-more flag. Nothing is set on the response when the plus state, the columns
     * state or its list is missing.
     */
    public void getSearchColumns(SearchUIPlusState plusState, UISearchModel uiSearchModel) {
        SearchColumnsPanel panel = new SearchColumnsPanel();
        List<SearchColumn> lst = new ArrayList<SearchColumn>();
        if (plusState == null) {
            return;
        }
        SearchUIPlusColumnsState columnsState = plusState.getColumnsState();
        if (columnsState == null) {
            return;
        }
        boolean displayLoadMoreLink = columnsState.isDisplayLoadMoreLink();
        List<SearchUIPlusColumnState> columnStates = columnsState.getColumnStates();
        if (columnStates == null) {
            return;
        }
        for (int i = 0; i < columnStates.size(); i++) {
            SearchUIPlusColumnState columnState = columnStates.get(i);
            String name = columnState.getName();
            String type = columnState.getType();
            String[] ftypes = columnState.getFtypes();
            SearchColumn column = createSearchColumn(name, type, ftypes);
            lst.add(column);
        }
        panel.setShowLoadMore(displayLoadMoreLink);
        panel.setColumns(lst);
        uiSearchModel.setColumns(panel);
    }

    /**
     * Number columns get every column action; all other types, including unknown ones, get only
     * GROUP_BY.
     */
    private SearchColumn createSearchColumn(String name, String type, String[] ftypes) {
        SearchColumn column = new SearchColumn();
        column.setType(type);
        column.setColumnName(name);
        column.setFtypes(ftypes);
        if (ColumnType.NUMBER == ColumnType.getColumnType(type)) {
            column.setActions(ColumnAction.values());
        } else {
            column.setActions(new ColumnAction[]{ColumnAction.GROUP_BY});
        }
        return column;
    }

    /**
     * Builds the popup for one analytic item: the actions available from the plus model's replace,
     * or and and query functions, and a small chart of the analytic. The response carries the item
     * id in every case; actions and chart are added only when a model, a plus model, an item id
     * and at least one matching function exist.
     */
    public SearchAnalyticTable getAnalyticTable(SearchItem searchItem) {
        SearchAnalyticTable res = new SearchAnalyticTable();
        res.setId(searchItem.getId());
        if (model == null) {
            return res;
        }
        SearchPlusModel searchPlusModel = model.getSearchPlusModel();
        if (searchPlusModel == null || searchItem.getId() == null) {
            return res;
        }
        List<SearchPlusQueryFunction> functions = searchPlusModel.getQueryFunctions(QUERY_TYPES);
        if (functions == null || functions.size() == 0) {
            return res;
        }
        res.setActions(new ArrayList<>());
        for (int i = 0; i < functions.size(); i++) {
            res.getActions().add(AnalyticsAction.getAnalyticsAction(functions.get(i).getType()));
        }


        Chart chart = getAnalyticTableChart(model, searchItem);
        res.setChart(chart);

        return res;
    }

    /**
     * Draws a compact chart for the analytics model found by the item's key. Returns null when the
     * model, plus model, id, key, analytics model or its chart model is missing.
     */
    private Chart getAnalyticTableChart(SearchModel model, SearchItem searchItem) {

        Chart chart = null;
        UserContext userContext = UserEnvironment.getUserContext(request);

        if (model != null) {
            SearchPlusModel searchPlusModel = model.getSearchPlusModel();
            String name = searchItem.getId();
            String key = searchItem.getKey();
            if (searchPlusModel != null && name != null && key != null) {
                SearchPlusAnalyticsModel analyticsModel = searchPlusModel.getAnalyticsModel(key);
                if (analyticsModel != null) {
                    ZalmeRioChartModel chartModel = SearchViewHelper.getAnalyticsModelChartModel(model, analyticsModel, key, userContext);
                    if (chartModel != null) {


                        // Fixed compact size of 385 by 118 with tooltips and legend off; over-time
                        // models also get GMT-adjusted timestamps.
                        InitChartParams params = SearchHandler.getDefaultInitChartParams();
                        params.getUiModelChartParams().setWindowWidth(385);
                        params.getUiModelChartParams().setWindowHeight(118);
                        params.getUiModelChartParams().setChartModel(chartModel);
                        params.getUiModelChartParams().setChartViewType("js");
                        params.getUiVisualChartParams().setTooltipEnabled(false);
                        params.getUiVisualChartParams().setLegendEnabled(false);

                        if (chartModel instanceof OverTimeXYChartModel) {
                            params.getUiModelChartParams().setAdjustTimestampsToGMT(true);
                        }

                        SearchResult currentResult = model.getCurrentResult();
                        if (currentResult != null) {
                            // A short label format is used for result ranges longer than 172800000
                            // ms (48 hours); a 24 hour range uses the normal format.
                            boolean shortFormat = (currentResult.getEndTime() - currentResult.getStartTime() > 172800000L);
                            String xAxisLabelsFormatter = ChartsUIHelper.getXAxisLabelsFormatter(currentResult.getUISteps(), shortFormat);
                            if (xAxisLabelsFormatter != null) {
                                params.getUiVisualChartParams().setxAxisLabelsFormatter(xAxisLabelsFormatter);
                            }
                        }
                        // Tick positions are not computed on the server; labels stay unrotated
                        // with a 100 pixel tick interval.
                        params.getUiVisualChartParams().setCalculateXAxisTickPositions(false);
                        params.getUiVisualChartParams().setxAxisLabelRotation(0);
                        params.getUiVisualChartParams().setxAxisTickPixelInterval(100);

                        chart = SearchHandler.getChart(params);

                    }
                }
            }
        }

        return chart;
    }

    /**
     * Builds the summary bar: the displayed time range and its timestamps, result and matching
     * counts, running flags, paging, search terms and saved-search execution info. It needs a UI
     * state with both a search state and an execution state, and returns null otherwise. The model
     * must be set, because it is read before any null check.
     */
    public SearchSummary getSummary(SearchViewUIResponse uiResponse, SearchUIState uiState, UISearchModel res) {
        if (uiState == null) {
            return null;
        }
        // Prepared-in-advance data is handed to SearchViewHelper for release first, flagged by a
        // null or still-running response, so the isPreparedInAdvance check further down sees the
        // state after this call.
        SearchViewHelper.clearPreparedInAdvance(model, uiResponse == null || uiResponse.isRunning());
        SearchUISearchState searchState = uiState.getSearchState();
        SearchUIExecutionState executionState = uiState.getExecutionState();
        if (searchState == null || executionState == null) {
            return null;
        }
        SearchSummary summary = new SearchSummary();
        String startTimeStr = "";
        String endTimeStr = "";
        SearchExecutionInfo searchExecutionInfo = model.calculateCurrentCoreExecutionInfo();
        Date startTime;
        Date endTime;
        // Times come from the core execution info when one exists, otherwise from the search
        // state's min and max dates.
        if (searchExecutionInfo != null) {
            startTime = new Date(searchExecutionInfo.getStartTime());
            endTime = new Date(searchExecutionInfo.getEndTime());
        } else {
            startTime = searchState.getMinDate();
            endTime = searchState.getMaxDate();
        }

        startTimeStr = dateToString(startTime, searchState.getTimeZoneId(), searchState.getUISteps());
        endTimeStr = dateToString(endTime, searchState.getTimeZoneId(), searchState.getUISteps());

        // Timestamps are shifted into the configured zone, Etc/UTC by default, and the special
        // value userTimeZone uses the search state's zone. An empty property leaves them
        // unshifted. Any exception, such as an unknown zone id, skips setting both timestamps.
        try {
            long startTimestamp = startTime == null ? 0 : startTime.getTime();
            long endTimestamp = endTime == null ? 0 : endTime.getTime();
            String zoneId = Configuration.getInstance().getPropertiesManager().getProperty("zalmerio.eye.search.ui.summary.timestamps.timeZone", "Etc/UTC");
            if (StringUtil.isNotEmpty(zoneId)) {
                TimeZone timeZone = null;
                if ("userTimeZone".equals(zoneId)) {
                    timeZone = searchState.getTimeZoneId() == null ? null : TimeZone.getTimeZone(searchState.getTimeZoneId());
                } else {
                    timeZone = TimeZone.getTimeZone(ZoneId.of(zoneId));
                }
                if (startTime != null) {
                    startTimestamp = DateUtil.adjustTimestampToTimezone(timeZone, null, startTimestamp);
                }
                if (endTime != null) {
                    endTimestamp = DateUtil.adjustTimestampToTimezone(timeZone, null, endTimestamp);
                }
            }

            summary.setStartTimestampUTC(startTimestamp);
            summary.setEndTimestampUTC(endTimestamp);
        } catch (Exception e) {

        }

        long numOfResults = searchState.getNumberOfResults();
        if (numOfResults > 0) {
            // A non-zero results type marks a complex result, and only then is the matching count
            // taken from the state.
            boolean isComplex = searchState.getResultsType() != 0;
            long numOfMatchingEvents = 0;
            if (isComplex) {
                numOfMatchingEvents = searchState.getNumberOfMatchingEvents();
            }
            int numberOfLogs = searchState.getNumberOfLogs();
            // When the result model holds loaded record rows, the state's count becomes the
            // matching count and the number of loaded rows becomes the result count: 5000 matches
            // with 1000 loaded rows gives 1000 results and 5000 matching. Any failure along the
            // chain, such as a different model type, leaves both counts as they were.
            try {
                int numOfLimitedEvents = ((SearchResultRecordsModel)
                        model.getSearchResult().getTableDataModel().getDataModel().getDataResult().getResultModel()).getRowsEvents().size();
                numOfMatchingEvents = numOfResults;
                numOfResults = numOfLimitedEvents;
            } catch (Exception e) {
            }

            // The limit-applied template is used when the events-limit component's value says
            // events should be limited; a missing component or a failed cast is ignored.
            try {
                SearchUIInputContext<Long> eventsLimitComponent = (SearchUIInputContext<Long>) model.getContext().getComponentContext("events-limit-context");
                if (eventsLimitComponent != null && SearchEventLimiter.shouldLimitEvents(eventsLimitComponent.getValue())) {
                    summary.setNumOfEventsTemplate(SearchSummary.Templates.LIMIT_APPLIED);
                }
            } catch (Exception ignore) {
            }

            summary.setComplex(isComplex);
            summary.setNumOfMatchingEvents(numOfMatchingEvents);
            summary.setNumOfLogs(numberOfLogs);
        } else {
            // With no results yet, the complex flag comes from the plus model's complex query. The
            // result query decides, and when it is not complex but saved searches are used, the
            // query itself decides.
            if (model != null && model.getSearchPlusModel() != null && model.getSearchPlusModel().getComplexSearchQuery() != null
                    && model.getSearchPlusModel().getComplexSearchQuery().getResultComplexQuery() != null) {
                ComplexSearchQuery complexSearchQuery = model.getSearchPlusModel().getComplexSearchQuery();
                boolean isComplex = complexSearchQuery.getResultComplexQuery().isComplexQuery();
                if (!isComplex) {
                    boolean isSavedSearch = complexSearchQuery.isUsingSavedSearches();
                    if (isSavedSearch) {
                        isComplex = complexSearchQuery.isComplexQuery();
                    }
                }
                summary.setComplex(isComplex);
            } else {
                summary.setComplex(false);
            }
            summary.setProcessing(false);
            summary.setSearchRunning(false);
            // Search running takes precedence; processing is reported only when the search is done
            // but data is still running.
            if (executionState.isSearchRunning()) {
                summary.setSearchRunning(true);
            } else if (executionState.isDataRunning()) {
                summary.setProcessing(true);
            }
        }

        // A prepared-in-advance result supplies the count when none was found, but only if its
        // events count is positive.
        if (numOfResults <= 0 && SearchViewHelper.isPreparedInAdvance(model)) {
            long eventsCount = model.getPreparedInAdvance().eventsCount();
            if (eventsCount > 0) {
                numOfResults = eventsCount;
            }
        }
        summary.setNumOfResults(numOfResults);
        summary.setStartTime(startTimeStr);
        summary.setEndTime(endTimeStr);
        summary.setNumberOfPagesInPageGroup(model.getMaxPagingLinks());
        SearchUIDataState dataState = uiState.getDataState();
        boolean hasEvents = dataState != null && dataState.isHasEvents();
        summary.setHasEvents(hasEvents);
        // A custom status other than NONE adds its message.
        if (model != null && model.getCustomStatus() != null && model.getCustomStatus() != SearchModelCustomStatus.NONE) {
            summary.setCustomStatusMessage(model.getCustomStatus().getMessage());
        }
        summary.setProgressMessage(dataState == null ? null : dataState.getStatusMessage());
        summary.setNumOfRecordsPerPage(getNumOfRecordsPerPage());
        if (model != null) {
            summary.setSearchTerm(model.getSearchTerm());
            summary.setFancySearchTerm(model.getFancySearchTerm());
            if (uiResponse != null) {
                summary.setSavedSearchTerm(uiResponse.getSavedSearchQuery());
            }
        }

        // These run after the search terms are set. The time context and the saved-search wrapping
        // both read the model, and the wrapping rewrites the fancy term just copied from the
        // model.
        updateTimeContextIfNeeded(summary);
        updateFancySearchTermForSavedSearch(summary);
        // With a saved search in context, core execution info fills the execution details, or a
        // not-cached info is built when there is none. In both cases the saved search term ends up
        // as the full runner query.
        if (model.getContext().getSavedSearchContext() != null) {
            if (model.getContext().getSavedSearchContext().getSavedSearch() != null) {
                if (searchExecutionInfo != null) {
                    updateSummaryWithExecutionInfo(summary, searchExecutionInfo);
                } else {
                    updateSavedSearchWithoutResults(summary);
                }
                summary.setSavedSearchTerm(model.getContext().getSavedSearchContext().getFullRunnerQuerySearchTerm());
            }
        }
        if (res != null) {
            res.setSummary(summary);
        }
        return summary;
    }

    /**
     * Formats a date with DateUtil.transformDateToStringByStep using the UI step. With a non-empty
     * zone id the date is first shifted into that zone; a null date yields an empty string.
     */
    private static String dateToString(Date time, String timeZoneId, long uiSteps) {
        String timeStr;
        if (time != null) {
            TimeZone timeZone = null;
            if (timeZoneId != null && timeZoneId.length() > 0) {
                timeZone = TimeZone.getTimeZone(timeZoneId);
            }
            if (timeZone == null) {
                timeStr = DateUtil.transformDateToStringByStep(time, uiSteps);
            } else {
                Date minDate = SearchViewHelper.getTimeZoneDate(time, timeZone);
                timeStr = DateUtil.transformDateToStringByStep(minDate, uiSteps);
            }
        } else {
            timeStr = "";
        }
        return timeStr;
    }

    /**
     * Builds execution info for a saved search that has no core execution info: a fixed not-cached
     * tooltip, the model's time filter range at minute precision and, when the query uses saved
     * searches, the first saved search's name, type and query.
     */
    private void updateSavedSearchWithoutResults(SearchSummary summary) {
        zalmerio.middleware.bl.search.pojo.SearchExecutionInfo middlewareExecutionInfo = new zalmerio.middleware.bl.search.pojo.SearchExecutionInfo();
        middlewareExecutionInfo.setTooltipMessage("Data is Not Cached");
        DateFilter timeFilter = model.getTimeFilter();
        if (timeFilter != null) {
            middlewareExecutionInfo.setStartTime(DateUtil.sdfMinutes.format(timeFilter.getMinDate()));
            middlewareExecutionInfo.setEndTime(DateUtil.sdfMinutes.format(timeFilter.getMaxDate()));
        }
        if (model != null && model.getSearchPlusModel() != null) {
            ComplexSearchQuery complexSearchQuery = model.getSearchPlusModel().getComplexSearchQuery();
            if (complexSearchQuery != null) {
                DataSearchQuery dataSearchQuery = complexSearchQuery.getSearchQuery();
                if (dataSearchQuery != null && dataSearchQuery.hasSavedSearches()) {
                    // Only the first id from the saved search set is looked up here.
                    String savedSearchId = dataSearchQuery.getSavedSearches().iterator().next();
                    SavedSearch savedSearch = SavedSearchManager.getInstance().getSavedSearchById(null, savedSearchId);
                    if (savedSearch != null) {
                        middlewareExecutionInfo.setSavedSearchName(savedSearch.getName());
                        middlewareExecutionInfo.setSavedSearchTypeDisplayName(SavedSearchesHandler.getSavedSearchTypeDisplayName(savedSearch.getType()));
                        middlewareExecutionInfo.setSavedSearchQuery(savedSearch.getSearchTerm());
                        // When a saved search context exists, its full runner query replaces the
                        // saved search's own term.
                        if (model.getContext().getSavedSearchContext() != null) {
                            middlewareExecutionInfo.setSavedSearchQuery(model.getContext().getSavedSearchContext().getFullRunnerQuerySearchTerm());
                        }
                    }
                }
            }
        }
        summary.setExecutionInfo(middlewareExecutionInfo);
    }

    /**
     * Turns core execution info into the middleware execution info: a tooltip with the result
     * update time, the execution range at minute precision, the first saved search's details and
     * the complex flag. It also fills the result count from the info when the summary has none.
     */
    protected void updateSummaryWithExecutionInfo(SearchSummary summary, SearchExecutionInfo coreExecutionInfo) {
        if (coreExecutionInfo == null) {
            return;
        }
        long resultUpdateTime = coreExecutionInfo.getResultUpdateTime();

        zalmerio.middleware.bl.search.pojo.SearchExecutionInfo middlewareExecutionInfo = new zalmerio.middleware.bl.search.pojo.SearchExecutionInfo();
        boolean showLoaderType = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("savedSearch.ui.showLoaderType", false);
        String loaderTypeAddition = "";
        // With savedSearch.ui.showLoaderType on, a suffix names the loader: aggLog gives " with
        // Loader of type Aggregation Log", and an unlisted type is appended as it is.
        if (showLoaderType && StringUtil.isNotEmpty(coreExecutionInfo.getExecutionType())) {
            loaderTypeAddition = " with Loader of type ";
            switch (coreExecutionInfo.getExecutionType()) {
                case "aggMetaLog" -> loaderTypeAddition += "Aggregation Meta Log";
                case "resultLog" -> loaderTypeAddition += "Result Log ";
                case "aggLog" -> loaderTypeAddition += "Aggregation Log";
                case "globalCache" -> loaderTypeAddition += "Global Cache ";
                case "serialized" -> loaderTypeAddition += "Serialized Model";
                default -> loaderTypeAddition += coreExecutionInfo.getExecutionType();
            }
        }
        final String tooltipMessageBaseMessage = Configuration.getInstance().getPropertiesManager().getProperty(
                "savedSearch.ui.tooltipMessageBaseMessage", "Cached results (Last updated: [RESULT_UPDATE_TIME_PLACEHOLDER])");
        // The placeholder in the configurable base message is replaced with the update time at
        // minute precision, and the loader suffix is appended after the whole message.
        String tooltipMessage = tooltipMessageBaseMessage.replace("[RESULT_UPDATE_TIME_PLACEHOLDER]", DateUtil.sdfMinutes.format(new Date(resultUpdateTime)))
                + loaderTypeAddition;
        middlewareExecutionInfo.setTooltipMessage(tooltipMessage);
    
        long executionStartTime = coreExecutionInfo.getStartTime();
        middlewareExecutionInfo.setStartTime(DateUtil.sdfMinutes.format(new Date(executionStartTime)));
        long executionEndTime = coreExecutionInfo.getEndTime();
        middlewareExecutionInfo.setEndTime(DateUtil.sdfMinutes.format(new Date(executionEndTime)));

        if (model != null && model.getSearchPlusModel() != null) {
            ComplexSearchQuery complexSearchQuery = model.getSearchPlusModel().getComplexSearchQuery();
            if (complexSearchQuery != null) {
                DataSearchQuery dataSearchQuery = complexSearchQuery.getSearchQuery();
                if (dataSearchQuery != null && dataSearchQuery.hasSavedSearches()) {
                    String savedSearchId = dataSearchQuery.getSavedSearches().iterator().next();
                    SavedSearch savedSearch = SavedSearchManager.getInstance().getSavedSearchById(null, savedSearchId);
                    if (savedSearch != null) {
                        middlewareExecutionInfo.setSavedSearchName(savedSearch.getName());
                        middlewareExecutionInfo.setSavedSearchQuery(savedSearch.getSearchTerm());
                        middlewareExecutionInfo.setSavedSearchTypeDisplayName(SavedSearchesHandler.getSavedSearchTypeDisplayName(savedSearch.getType()));
                    }
                }
                if (complexSearchQuery.getResultComplexQuery() != null) {
                    summary.setComplex(complexSearchQuery.getResultComplexQuery().isComplexQuery());
                }
            }
        }
        // A non-empty full runner query replaces the saved search term set above.
        String fullRunnerQuerySearchTerm = model == null || model.getContext() == null ? null : model.getContext().getSavedSearchContext().getFullRunnerQuerySearchTerm();
        if (StringUtil.isNotEmpty(fullRunnerQuerySearchTerm)) {
            middlewareExecutionInfo.setSavedSearchQuery(fullRunnerQuerySearchTerm);
        }
        summary.setExecutionInfo(middlewareExecutionInfo);
        // The core events count fills in only when the summary has no positive count and the
        // info's count is above -1; zero is accepted.
        if (summary.getNumOfResults() <= 0 && coreExecutionInfo.getEventsCount() > -1) {
            summary.setNumOfResults(coreExecutionInfo.getEventsCount());
        }

    }

    /**
     * When the current query uses saved searches, wraps the non-empty fancy term in the configured
     * template by replacing its [XPLG_FANCY_SEARCH_TERM] marker; with the default template the
     * term ends up inside a span. Does nothing when the term or the template is empty.
     */
    private void updateFancySearchTermForSavedSearch(SearchSummary summary) {
        if (model == null || model.getSearchPlusModel() == null) {
            return;
        }
        ComplexSearchQuery complexSearchQuery = model.getSearchPlusModel().getComplexSearchQuery();
        if (complexSearchQuery == null || !complexSearchQuery.isUsingSavedSearches()) {
            return;
        }
        String fancySearchTerm = summary.getFancySearchTerm();
        if (StringUtil.isNotEmpty(fancySearchTerm) && StringUtil.isNotEmpty(SearchHandler.SAVED_SEARCH_FANCY_SEARCH_TERM_TEMPLATE)) {
            fancySearchTerm = SearchHandler.SAVED_SEARCH_FANCY_SEARCH_TERM_TEMPLATE.replace("[XPLG_FANCY_SEARCH_TERM]", fancySearchTerm);
            summary.setFancySearchTerm(fancySearchTerm);
        }
    }

    /**
     * Builds the recent and popular search lists for the user. Sizes start from the properties
     * (100 max, 10 per group) and are replaced by the model's own values when a model is set, so
     * load-more clicks recorded in the model widen the lists.
     */
    public SearchHistory getSearchHistory() {
        SearchHistory history = new SearchHistory();
        int searchHistoryListMaxSize = Configuration.getInstance().getPropertiesManager()
                .getPropertyAsInt("zalmerio.eye.search.ui.widget.searchHistoryListMaxSize", 100);
        int searchHistoryListGroupSize = Configuration.getInstance().getPropertiesManager()
                .getPropertyAsInt("zalmerio.eye.search.ui.widget.searchHistoryListGroupSize", 10);
        int searchHistoryListSizeTimestamp = searchHistoryListGroupSize;
        int searchHistoryListSizeExecutions = searchHistoryListGroupSize;
        if (model != null) {
            searchHistoryListMaxSize = model.getSearchHistoryListMaxSize();
            searchHistoryListSizeTimestamp = model.getSearchHistoryListSize(SORT_BY_TIMESTAMP);
            searchHistoryListSizeExecutions = model.getSearchHistoryListSize(SORT_BY_EXECUTIONS);
        }
        UserContext userContext = UserEnvironment.getUserContext(request);
        SearchHistoryManager searchHistoryManager = SearchHistoryManager.getInstance();
        @SuppressWarnings("unchecked")
        List<zalmerio.eye.search.SearchHistory> searchHistoryListTimestamp =
                searchHistoryManager.getSearchHistoryListByTimestamp(userContext);
        int numberOfSearchesTimestamp = searchHistoryListTimestamp == null ? -1 :
                searchHistoryListTimestamp.size();
        @SuppressWarnings("unchecked")
        List<zalmerio.eye.search.SearchHistory> searchHistoryListExecutions =
                searchHistoryManager.getSearchHistoryListByExecutions(userContext);
        int numberOfSearchesExecutions = searchHistoryListExecutions == null ? -1 :
                searchHistoryListExecutions.size();
        // Both lists must have entries; if either is null or empty, the history is returned with
        // no searches at all.
        if (numberOfSearchesTimestamp <= 0 || numberOfSearchesExecutions <= 0) {
            return history;
        }
        List<SearchHistoryItem> recentSearches = new ArrayList<>();
        List<SearchHistoryItem> popularSearches = new ArrayList<>();

        int size = Math.min(searchHistoryListSizeTimestamp, numberOfSearchesTimestamp);
        getSearches(searchHistoryListTimestamp, size, recentSearches);
        history.setRecentSearches(recentSearches);
        // Load more is offered while more entries exist than are shown and the total stays within
        // the max. With 10 shown and max 100: 25 entries gives true, 150 entries gives false, and
        // 10 entries gives false.
        boolean isRecentLoadMore = searchHistoryListSizeTimestamp < numberOfSearchesTimestamp
                && numberOfSearchesTimestamp <= searchHistoryListMaxSize;
        history.setRecentLoadMore(isRecentLoadMore);

        size = Math.min(searchHistoryListSizeExecutions, numberOfSearchesExecutions);
        getSearches(searchHistoryListExecutions, size, popularSearches);
        history.setPopularSearches(popularSearches);
        boolean isPopularLoadMore = searchHistoryListSizeExecutions < numberOfSearchesExecutions
                && numberOfSearchesExecutions <= searchHistoryListMaxSize;
        history.setPopularLoadMore(isPopularLoadMore);
        return history;
    }

    /**
     * Copies the first size entries into history items. Each item keeps the raw term for
     * re-running and a display term that is HTML-encoded and then has backslashes doubled and
     * apostrophes escaped, in that order. When the query marking returns at least two parts, the
     * second part becomes the display term.
     */
    private void getSearches(List searchHistoryList, int size, List<SearchHistoryItem> searches) {
        for (int i = 0; i < size; i++) {
            zalmerio.eye.search.SearchHistory coreSearchHistory =
                    (zalmerio.eye.search.SearchHistory) searchHistoryList.get(i);
            String fancySearchTerm = coreSearchHistory.getSearchTerm();
            fancySearchTerm = WebUtil.doHTMLEncoding(fancySearchTerm);
            fancySearchTerm = ZalmerioUtil.replaceAll(fancySearchTerm, "\\", "\\\\");
            fancySearchTerm = ZalmerioUtil.replaceAll(fancySearchTerm, "'", "\\'");
            String searchTerm = coreSearchHistory.getSearchTerm();
            String[] marking = SearchViewHelper.getQueryMarking(fancySearchTerm, false);
            if (marking != null && marking.length > 1) {
                fancySearchTerm = marking[1];
            }
            searches.add(new SearchHistoryItem(searchTerm, fancySearchTerm));
        }
    }

    /**
     * Widens one panel or one history list in the model for the next response. A null type is
     * ignored, and both history types pass their type's string to the model.
     */
    public void updateModelWithLoadMoreItem(LoadMoreItem item) {
        LoadMoreType actionType = item.getItem();
        if (actionType != null) {
            if (actionType == LoadMoreType.FILTER) {
                model.increaseNumberOfActiveFiltersToDisplay();
            } else if (actionType == LoadMoreType.ANALYTIC) {
                model.increaseNumberOfAnalyticsModelsToDisplay();
            } else if (actionType == LoadMoreType.COLUMN) {
                model.increaseNumberOfColumnModelsToDisplay();
            } else if (actionType == LoadMoreType.POPULAR_HISTORY || actionType == LoadMoreType.RECENT_HISTORY) {
                model.increaseSearchHistoryListSize(actionType.getType());
            }
        }
    }

    /**
     * Returns a blank form object for the requested type: a saved search with severity none, a
     * detailed monitor, or a chart gadget set to the last 24 hours. Unknown types return null.
     */
    public Object getForm(String type) {
        Object res = null;
        if (SAVE_SEARCH.equalsIgnoreCase(type)) {
            zalmerio.middleware.bl.manager.administration.savedsearches.pojo.SavedSearch savedSearch =
                    new zalmerio.middleware.bl.manager.administration.savedsearches.pojo.SavedSearch();
            savedSearch.setSeverity("none");
            res = savedSearch;
        } else if (MONITOR.equalsIgnoreCase(type)) {
            SaveSearchMonitorDetailed monitor = new SaveSearchMonitorDetailed();
            res = monitor;
        } else if (GADGET.equalsIgnoreCase(type)) {
            Gadget gadget = new Gadget();
            gadget.setType(GADGET);
            gadget.setLast(true);
            gadget.setChart(true);
            gadget.setTime(24);
            gadget.setTimeUnit("hours");
            res = gadget;
        }
        return res;
    }

    /**
     * Saves a monitor through MonitorsHandler and wraps the outcome. An argument error passes its
     * own message on, any other exception gets a generic message, and both are logged.
     */
    public Object saveMonitor(SaveSearchMonitorDetailed saveSearchMonitorDetailed, UserContext userContext) throws Exception {
        boolean isOK = false;
        MonitorsHandler handler = new MonitorsHandler();
        Object resultObj = null;
        String msg;
        try {
            if (saveSearchMonitorDetailed != null && saveSearchMonitorDetailed.getScheduler() != null
                    && saveSearchMonitorDetailed.getScheduler().getRepeatEveryVal() == null) {
                // no repeat value means the monitor never runs on schedule
                saveSearchMonitorDetailed.getScheduler().setInterval(SchedulerInterval.NEVER);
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
        // Errors collected by the handler override a successful save: the result becomes not OK
        // with those errors as its message, while any returned object is kept.
        if (StringUtil.isNotEmpty(handler.getErrorResults())) {
            isOK = false;
            msg = handler.getErrorResults();
        }
        return new SearchSaveFormResult(isOK, msg, resultObj);
    }

    /**
     * Saves the current search as a dashboard gadget, creating a new app or dashboard first when
     * asked. Validation errors are collected into one comma-separated message, and each later step
     * checks isStatusOk, so the first failure stops all creation that follows while further checks
     * may still add messages. The result carries the status, the message and, on success, the
     * gadget's app and dashboard ids.
     */
    public SearchSaveFormResult saveGadget(HttpServletRequest request, UserContext userContext, Gadget gadget) {
        UserEnvironment env = UserEnvironment.getUserEnvironment(request);
		UserAppsManager userAppsManager = env.getUserAppsManager();
        boolean isStatusOk = true;
        StringBuilder errorMessage = new StringBuilder();
        Object resultObj = null;
        String xplg_title = gadget.getTitle();
        if (StringUtil.isEmpty(xplg_title)) {
            isStatusOk = false;
            errorMessage.append("Gadget Title was not specified");
        }
        // The gadget time settings are passed on as strings: last or allTime, the amount and its
        // unit.
        String xplg_timeType = gadget.isLast() ? "last" : "allTime";
        String xplg_timeAmount = String.valueOf(gadget.getTime());
        String xplg_timeUnit = gadget.getTimeUnit();
        AppsManager appsManager = AppsManager.getInstance();
		ZalmeRioWidgetsManager zalmeRioWidgetsManager = ZalmeRioWidgetsManager.getIntsance();
        String appName;
		boolean isNewApp = false;
		AppDeploy appDeploy = null;
		String appId = null;
		String appIdType = gadget.isExistingApp() ? "existing" : "new";
		WidgetsView view = null;
		String viewId = null;
		String viewName = null;
        // New app path: the app name must be present, unique and free of special characters, and
        // the dashboard name must be present and free of them too. The special-character check of
        // the app name runs only when no earlier error exists.
        if (appIdType.equals("new")) {
            appName = gadget.getAppName();
            if (StringUtil.isEmpty(appName)) {
                isStatusOk = false;
                if (errorMessage.length() > 0) {
                    errorMessage.append(",");
                }
                errorMessage.append("App Name was not specified");
            } else {
                appName = appName.trim();
                if (AppsAdminHelper.isAppDeployExists(appName)) {
                    isStatusOk = false;
                    if (errorMessage.length() > 0) {
                        errorMessage.append(",");
                    }
                    errorMessage.append("An app with the same name already exists");
                }
                if (isStatusOk) {
                    if (WebUtil.isContainSpecialCharecter(appName)) {
                        isStatusOk = false;
                        if (errorMessage.length() > 0) {
                            errorMessage.append(",");
                        }
                        errorMessage.append("The following characters are prohibited in the App Name field: ").append(WebUtil.getSpecialCharectersList());
                    }
                }
            }
            viewName = gadget.getDashboardName();
            if (StringUtil.isTrimmedEmpty(viewName)) {
                isStatusOk = false;
                if (errorMessage.length() > 0) {
                    errorMessage.append(",");
                }
                errorMessage.append("Dashboard Name was not specified");
            } else {
                viewName = viewName.trim();
                if (WebUtil.isContainSpecialCharecter(viewName)) {
                    isStatusOk = false;
                    if (errorMessage.length() > 0) {
                        errorMessage.append(",");
                    }
                    errorMessage.append("The following characters are prohibited in the Dashboard Name field: ").append(WebUtil.getSpecialCharectersList());
                }
            }
            // The app is created only when all checks passed. A created deploy marks the app as
            // new, which later skips the duplicate-dashboard check, and is audited; a null config
            // adds the error model's messages.
            if (isStatusOk) {
                ErrorModel errorModel = new ErrorModel();
                AppConfig appConfig = AppsAdminHelper.createAppConfig(request, errorModel, gadget.getAppName());
                if (appConfig != null) {
                    appDeploy = userAppsManager.addNewDeploy(appConfig);
                    if (appDeploy != null) {
                        appId = appDeploy.getId();
                        isNewApp = true;
                        AuditManager.getInstance().write(10, userContext, "CHANGE", "save app", "APPS", "save app " + appDeploy.getName() + " (from XpoSearch)");
                    }
                } else {
                    if (errorModel.getErrorCount() > 0) {
                        isStatusOk = false;
                        for (int i = 0; i < errorModel.getErrorCount(); i++) {
                            if (errorMessage.length() > 0) {
                                errorMessage.append(",");
                            }
                            errorMessage.append(errorModel.getErrors()[i]);
                        }
                    }
                }
            }
        } else {
            // Existing app path: the id none means no app was chosen, and an empty id leaves
            // appDeploy null, so the dashboard steps below are skipped.
            appId = gadget.getAppId();
            if (StringUtil.isNotEmpty(appId)) {
                if (appId.equals("none")) {
                    isStatusOk = false;
                    if (errorMessage.length() > 0) {
                        errorMessage.append(",");
                    }
                    errorMessage.append("App was not selected");
                } else {
                    appDeploy = appsManager.getAppDeploy(appId);
                }
            }
        }

			// Dashboard step, run only with a deploy: either create a new dashboard or look up an
			// existing one by id. For a new app the dashboard name was already validated, so only
			// an existing app gets the name, duplicate and character checks here.
			if (appDeploy != null) {
				if (!gadget.isExistingDashboard()) {
					if (!isNewApp) {
						viewName = gadget.getDashboardName();
						if (StringUtil.isTrimmedEmpty(viewName)) {
							isStatusOk = false;
							if (errorMessage.length() > 0) {
								errorMessage.append(",");
							}
							errorMessage.append("Dashboard Name was not specified");
						} else {
							viewName = viewName.trim();
							AppConfig appConfig = appDeploy.getConfig();
							if (appConfig != null) {
								List<WidgetsView> dashboards = appConfig.getDashboardsList();
								if (dashboards != null && dashboards.size() > 0) {
									for (WidgetsView dashboard : dashboards) {
										// Dashboard names are compared without regard to case, so
										// Errors and errors clash.
										if (dashboard.getName().equalsIgnoreCase(viewName)) {
											isStatusOk = false;
											if (errorMessage.length() > 0) {
												errorMessage.append(",");
											}
											errorMessage.append("A dashboard with the same name already exists in App ").append(appDeploy.getName());
											break;
										}
									}
								}
							}
							if (isStatusOk) {
								if (WebUtil.isContainSpecialCharecter(viewName)) {
									isStatusOk = false;
									if (errorMessage.length() > 0) {
										errorMessage.append(",");
									}
									errorMessage.append("The following characters are prohibited in the name field: ").append(WebUtil.getSpecialCharectersList());
								}
							}
						}
					}
					if (isStatusOk) {
						ErrorModel errorModel = new ErrorModel();
						// The dashboard is added to the deploy; viewId is set and the change
						// audited only when adding returns a deploy. A null view adds the error
						// model's messages.
						view = AppsAdminHelper.createWidgetsView(request, errorModel, gadget.getDashboardName());
						if (view != null) {
							AppDeploy tmp = userAppsManager.addNewDashboard(appDeploy.getId(), view, true);
							if (tmp != null) {
								viewId = view.getId();
								AuditManager.getInstance().write(10, userContext, "CHANGE", "save dashboard", "WIDGETS", "save dashboard " + view.getName() + " (from XpoSearch)");
							}
						} else {
							if (errorModel.getErrorCount() > 0) {
								isStatusOk = false;
								for (int i = 0; i < errorModel.getErrorCount(); i++) {
									if (errorMessage.length() > 0) {
										errorMessage.append(",");
									}
									errorMessage.append(errorModel.getErrors()[i]);
								}
							}
						}
					}
				} else {
					// An existing dashboard is looked up as a portal view by id; an empty id
					// leaves the view unset.
					viewId = gadget.getDashboardId();
					if (StringUtil.isNotEmpty(viewId)) {
						view = zalmeRioWidgetsManager.getWidgetsView(request, "portal", viewId);
					}
				}
			}
	        // The gadget is built from the search model stored in the request under the searchId
	        // parameter; a missing model fails the save with its own message.
	        if (isStatusOk) {
            String searchId = request.getParameter("searchId");
		        SearchModel model = MultiSearchModelHelper.getSearchModelFromRequest(request, searchId);
		        if (model == null) {
			        isStatusOk = false;
			        errorMessage.append("model is null");
		        }
		        String xplg_gadgetType = gadget.isChart() ? "chart" : "table";
            boolean canSave = true;
            // The spec must contain a gadgetType and a userPrefs array; uiPrefs is optional and
            // stays null when absent.
            JSONObject gadgetDataObj = GadgetsAdminHelper.getGadgetSpecDataJsonObj(model, xplg_gadgetType, xplg_title, xplg_timeType,
                    xplg_timeAmount, xplg_timeUnit, gadget.getQuery());
			String gadgetType = null;
			String userPrefsStr = null;
			String uiPrefsStr = null;
            if (gadgetDataObj == null) {
                canSave = false;
            } else {
				gadgetType = (String) gadgetDataObj.get("gadgetType");
                if (gadgetType == null) {
                    canSave = false;
                }

                JSONArray userPrefs = (JSONArray) gadgetDataObj.get("userPrefs");
                if (userPrefs == null) {
                    canSave = false;
                } else {
                    userPrefsStr = userPrefs.toJSONString();
                }
				JSONArray uiPrefs = (JSONArray) gadgetDataObj.get("uiPrefs");
				if (uiPrefs != null) {
					uiPrefsStr = uiPrefs.toJSONString();
				}
            }
            // A null portal gadget from the wrapper fails the save. Otherwise the gadget is added,
            // placed below the dashboard's existing panels by updatePortalGadget, and its ids are
            // returned; the audit entry is written only when adding returned a dashboard.
            if (canSave && isStatusOk) {
				PortalGadgetAdminRequest adminRequest = new PortalGadgetAdminRequest();
				adminRequest.setGadgetType(gadgetType);
				adminRequest.setUserPrefs(userPrefsStr);
				adminRequest.setUiPrefs(uiPrefsStr);
				adminRequest.setAppId(appId);
				adminRequest.setDashboardId(viewId);
				UserAppsManagerHelper.PortalGadgetWrapper gadgetWrapper = UserAppsManagerHelper.createPortalGadget(adminRequest);
				PortalGadget portalGadget = gadgetWrapper.getPortalGadget();
				if (portalGadget == null) {
                    canSave = false;
                } else {
					WidgetsView dashboard = userAppsManager.addNewGadget(appId, viewId, portalGadget);
					updatePortalGadget(portalGadget, dashboard, appDeploy);
					resultObj = new SaveGadgetResp(portalGadget.getAppId(), portalGadget.getDashboardId());
					if (dashboard != null) {
						// The audit records the model's original search term when it has one,
						// otherwise the current term.
						String searchQuery = model.getOriginalSearchTerm() == null ? model.getSearchTerm() : model.getOriginalSearchTerm();
						AuditManager.getInstance().write(10, userContext, "CHANGE", "add dashboard gadget", "WIDGETS",
                            "save search as dashboard gadget "+portalGadget.getId()+" ("+gadgetType+"), search query: "+searchQuery);
                    }
                }
            }
            // Any failure in this block appends a generic failure message after the errors already
            // collected.
            if (!canSave) {
                isStatusOk = false;
                if (errorMessage.length() > 0) {
                    errorMessage.append(",");
                }
                errorMessage.append("Failed to save gadget");
            }
        }
        return new SearchSaveFormResult(isStatusOk, errorMessage.toString(), resultObj);
    }

	/**
	 * Places a new gadget on the dashboard below all existing panels, then asks the apps manager
	 * to update the dashboard. Any exception, including a container of another type or panels
	 * missing row or sizeY, is logged and not rethrown.
	 */
	public void updatePortalGadget(PortalGadget gadget, WidgetsView dashboard, AppDeploy appDeploy) {
		try {
			PortalWidgetsViewContainer widgetsViewContainer = null;
			JSONObject structure = new JSONObject();
			if (dashboard != null) {
				widgetsViewContainer = (PortalWidgetsViewContainer) dashboard.getContainer();
			}
			// Only a structure container supplies the panel structure. Otherwise the empty
			// structure created above is used, and its missing panels entry leaves panels null.
			if (widgetsViewContainer instanceof PortalWidgetsViewContainer) {
				structure = ((PortalStructureWidgetsViewContainer) widgetsViewContainer).getStructure();
			}
            int row = 0;
            int col = 0;
        
            JSONArray panels = new JSONArray();
            if (structure != null) {
                panels = (JSONArray)structure.get("panels");
            }

			final int totalWidth = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("dashboard.UI.layouts.totalWidth", 12);
			final int maxHeight = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("dashboard.UI.layouts.maxHeight", 3);

			// Gadget size comes from the grid settings: half the total width but at least 2, and a
			// height of at most maxHeight and at most half that width. With 12 and 3 this is 6
			// wide and 3 high; with a total width of 2 it is 2 wide and 1 high.
			int baseWidth = totalWidth / 2;
			baseWidth = Math.max(baseWidth, 2);
			int baseHeight = Math.min(maxHeight, baseWidth / 2);

            if (CollectionUtils.isNotEmpty(panels)) {
            	int rowVal;
            	int sizeYVal;
                // The start row is the lowest bottom edge among the panels, each panel's row plus
                // its height: panels at row 0 with height 3 and at row 3 with height 2 give row 5.
                // With no panels the gadget starts at row 0, column 0.
                for (int i = 0; i < panels.size(); i++) {
                    JSONObject panel = (JSONObject)panels.get(i);
	                rowVal = ((Number)panel.get("row")).intValue();
					sizeYVal = ((Number)panel.get("sizeY")).intValue();
                    if (row <= rowVal + sizeYVal) {
	                    row = rowVal + sizeYVal;
                    }
                }
            }
			
			AppsManagerDataUpgrade.handleWidget(gadget, null, panels, baseWidth, baseHeight, row, col);
			AppsManager.getInstance().updateDashboard(appDeploy, dashboard, true, true, true);
		} catch (Exception e) {
			log.error("Failed to update portal gadget dashbord " + (dashboard == null ? null : dashboard.getName()), e);
		}
	}

    /**
     * Returns the column scheme of the event's log, using the shared cache while it is still
     * current. The scheme lists the kept columns in display order with their field types and a
     * number or string tag. It returns null after logging when the meta is missing or any step
     * fails, and null without logging when the meta holds no per-log meta.
     */
    private SearchLogScheme updateSchemesFromEventWrapper(UISearchDataModelRecordEventWrapper dataRecordEventWrapper
            , Set<Integer> indicesToSkip, Map<Integer, Integer> indexToPlace, boolean isPreparedResult) {
        SearchLogScheme logScheme = null;
        SearchDataModelMeta meta = dataRecordEventWrapper.getEvent().getMeta();
        if (meta == null) {
            log.error("meta is null when trying to get schemes");
            return logScheme;
        }
        HashMap logIdsToMeta = ((SearchDataModelRecordsMeta) meta).getLogIdsToMeta();
        LogsManager logsManager = LogsManager.getInstance();
        String schemeId = dataRecordEventWrapper.getLogId();
        try {
            if (logIdsToMeta == null || logIdsToMeta.isEmpty()) {
                return logScheme;
            }

            LogInfo logInfo = logsManager.getLogInfo(schemeId);
            // Unparsed events get a one-column scheme under the shared unparsed id, rebuilt and
            // cached again on each such event with the log's last-modified value.
            if (dataRecordEventWrapper.isUnparsed()) {
                logScheme = new SearchLogScheme(logInfo.getLastModified()
                        , Collections.singletonList(new ColumnInfo(UNPARSED_SCHEME_ID, "", null)));
                GLOBAL_SCHEMES.put(UNPARSED_SCHEME_ID, logScheme);
                return logScheme;
            } else {
                SearchDataModelMeta logMeta = (SearchDataModelMeta) logIdsToMeta.get(schemeId);
                SearchDataMetaColumnInfo[] columns = logMeta.getColumns();
                SearchLogScheme lastModifiedVSColumnNames = GLOBAL_SCHEMES.getIfPresent(schemeId);
                // A cached scheme is reused only when its last-modified value matches the log's
                // and its column count equals the meta's. If the cache holds 5 columns and the
                // meta now has 6, the scheme is rebuilt.
                if (lastModifiedVSColumnNames == null || lastModifiedVSColumnNames.getLastModified() != logInfo.getLastModified()
                        || columns.length != lastModifiedVSColumnNames.getColumnInfos().size()) {
                    String[] columnNamesArr = new String[columns.length];
                    Set<Integer> indicesToCollect = new HashSet<>();
                    Map<Integer, Integer> placeToIndex = new HashMap<>();
                    // Each column not in the skip set is placed at its display place. Prepared
                    // results without a mapping keep their own index. Elsewhere every kept index
                    // needs a place, and a missing one fails the unboxing and ends in the catch
                    // below, giving null.
                    for (int i = 0; i < columns.length; i++) {
                        if (!indicesToSkip.contains(i)) {
                            Integer place = indexToPlace.get(i);
                            if (isPreparedResult && place == null) {
                                place = i;
                            }
                            columnNamesArr[place] = columns[i].getColumnName();
                            indicesToCollect.add(place);
                            placeToIndex.put(place, i);
                        }
                    }

                    // The record mask comes from the log's browsing manager; failures there also
                    // end in the catch below.
                    RecordMask recordMask = getRecordMask(schemeId);
                    List<ColumnInfo> columnInfos = new LinkedList<>();
                    // Walks by place, not by source index, so the mask column is looked up by
                    // the source index recorded for that place. Date-typed columns are left out
                    // entirely; any other type that is present becomes XPLG_NUMBER or XPLG_STRING.
                    for (int i = 0; i < columnNamesArr.length; i++) {
                        if (indicesToCollect.contains(i)) {
                            MaskColumn maskColumn = recordMask.getMaskColumn(placeToIndex.get(i));
                            String fieldTypes = maskColumn != null ? maskColumn.getFieldTypes() : null;
                            String columnType = maskColumn != null ? maskColumn.getType() : null;
                            String type = null;
                            if (columnType != null) {
                                switch (columnType) {
                                    case "date":
                                        continue;
                                    case "number":
                                        type = "XPLG_NUMBER";
                                        break;
                                    default:
                                        type = "XPLG_STRING";
                                }
                            }
                            columnInfos.add(new ColumnInfo(columnNamesArr[i], fieldTypes, type));
                        }
                    }
                    
                    // The cache holds the same object that is returned, so setting the virtual
                    // host column name afterwards also updates the cached entry.
                    logScheme = new SearchLogScheme(logInfo.getLastModified(), columnInfos);
                    GLOBAL_SCHEMES.put(schemeId, logScheme);
					// The virtual host column is looked up only when virtual hosts are enabled
					// both now and when this handler was built.
					if (virtualHostMetaQuery != null && HostsManager.isVirtualHostEnabled() && logMeta != null) {
						SearchDataMetaColumnInfo virtualSearchDataMetaColumnInfo = logMeta.getColumnInfoByMeta(virtualHostMetaQuery);
						if (virtualSearchDataMetaColumnInfo != null) {
							String virtualHostColumnName = virtualSearchDataMetaColumnInfo.getColumnName();
							if (virtualHostColumnName != null) {
								logScheme.setVirtualHostColumnName(virtualHostColumnName);
							}

						}
					}
                    return logScheme;
                } else {
                    logScheme = lastModifiedVSColumnNames;
                    return logScheme;
                }
            }
        } catch (Exception e) {
            log.error("error trying to parse scheme for logId = " + (schemeId == null ? "no logId" :schemeId), e);
            logScheme = null;
        }
        return logScheme;
    }

    /**
     * Opens an offline browsing manager for the log with the data event listener off and returns
     * its record mask; exceptions go to the caller.
     */
    private static RecordMask getRecordMask(String schemeId) throws Exception {
        LbmRequest lbmRequest = LogsManager.getInstance().getLoadOfflineLbmRequest();
        lbmRequest.setLbmId(schemeId);
        lbmRequest.setDataEventListener(false);
        LogBrowsingManager lbm = SiteManagment.getInstance().getLogBrowserManager(schemeId, lbmRequest);
        RecordMask recordMask = lbm.getRecordMask();
        return recordMask;
    }

    /**
     * Lists the event's application tags. With exactly one application name the wrapper's
     * applications array is used; with any other count the names are copied. A null list yields
     * the single tag None.
     */
    @SuppressWarnings("unchecked")
    private List<String> getAppTagsFromEvent(UISearchDataModelRecordEventWrapper dataRecordEventWrapper) {
        List<String> appTags;
        List<String> appNames = dataRecordEventWrapper.getApplicationNames();
        if (appNames != null){
            // The size check and the copy run while holding the list's monitor, so code that locks
            // the same list cannot change it in between.
            synchronized (appNames) {
                if (appNames.size() == 1) {
                    appTags = Arrays.asList(dataRecordEventWrapper.getApplications());
                } else {
                    appTags = new ArrayList<String>();
                    for (Object appName : appNames) {
                        appTags.add((String) appName);
                    }
                }
            }
        } else {
            appTags = Arrays.asList("None");
        }
        return appTags;
    }

    /**
     * Same as the four-argument form with no search preferences.
     */
    public void executeSearchToGetEvents(GetDataParams getDataParams, Boolean isExportPdf) {
        executeSearchToGetEvents(getDataParams, isExportPdf, null);
    }
    /**
     * Fetches the data diff for the request, treats a still-running response as having more
     * events, and builds the view from that diff.
     */
    public void executeSearchToGetEvents(GetDataParams getDataParams, Boolean isExportPdf, SearchPrefsRequest searchPrefsRequest) {
        SearchViewUIDataResponse uiDataResponse = SearchViewHelper.getUIDataResponse(request, getDataParams, isExportPdf, null, searchPrefsRequest);
        boolean hasMoreEvents = uiDataResponse.isRunning();
        SearchViewUIDataStateDiff dataDiff = uiDataResponse.getDataDiff();
        executeSearchToGetEvents(dataDiff, getDataParams, hasMoreEvents, isExportPdf, searchPrefsRequest);
    }

    /**
     * Builds the events view for the page from a data diff, storing it in zalmerioView and its
     * representation in viewRepresentation. Data type 0 builds simple events, 1 the rows of a
     * table result and 2 transactions; three properties, all on by default, choose table views
     * over the list views for each type. A null diff builds nothing, but the prepared-in-advance
     * step at the end still runs.
     */
    public void executeSearchToGetEvents(SearchViewUIDataStateDiff dataDiff, GetDataParams getDataParams, boolean hasMoreEvents, Boolean isExportPdf, SearchPrefsRequest searchPrefsRequest) {
        if (dataDiff != null) {
            boolean useTableForSimpleEvents = Configuration.getInstance().getPropertiesManager()
                    .getPropertyAsBoolean("zalmerio.eye.search.ui.useTableForEvents", true);
            boolean useTableForTableEvents = Configuration.getInstance().getPropertiesManager()
                    .getPropertyAsBoolean("zalmerio.eye.search.ui.useTableForTableEvents", true);
            boolean useTableForTransactions = Configuration.getInstance().getPropertiesManager()
                    .getPropertyAsBoolean("zalmerio.eye.search.ui.useTableForTransactions", true);
            int dataType = dataDiff.getDataType();
            List<UISearchDataModelEventWrapper> dataEventsWrappers = dataDiff.getDataEventsWrappers();
            if (dataEventsWrappers != null) {
                // The resolved search config only decides whether analytics, and so risk colors,
                // are shown for simple events.
                SearchConfigObject configObject = getSearchConfigObject(getDataParams.getConfig());
                int numberOfDataEventWrappers = dataEventsWrappers.size();
                boolean isPreparedResult = SearchViewHelper.isPreparedInAdvance(model);
                if (dataType == 0) {
                    boolean showAnalytics = isShowAnalytics(configObject);
                    // Risk colors appear only when the diff has dashboard analysis on and the
                    // config's left panels show analytics.
                    boolean dashboardAnalysisActive = dataDiff.isDashboardAnalysisActive() && showAnalytics;
                    boolean enableLogPathTooltip = Configuration.getInstance().getPropertiesManager()
                            .getPropertyAsBoolean("zalmerio.eye.search.ui.enableLogPathTooltip", true);
                    viewRepresentation = new SearchTableViewRepresentation();
                    SearchEventsView searchEventsView = null;
                    TableView tableView = null;

                    if (useTableForSimpleEvents) {
                        long numOfResults = 0;
                        // Transaction-event requests use the transaction simple-events table
                        // without header retyping and take the row total from the diff. Other
                        // requests use the events table with the simple result count, which
                        // createSimpleEventTableView has already set.
                        if (getDataParams.getTransactionEventsParams() != null){
                            tableView = createSimpleEventTableView(TRANSACTION_SIMPLE_TABLE_CONFIG_PATH, hasMoreEvents, false);
                            numOfResults = dataDiff.getEventsCount();
                        } else {
                            tableView = createSimpleEventTableView(SEARCH_EVENTS_TABLE_CONFIG_PATH, hasMoreEvents, true);
                            numOfResults = getNumOfSimpleResults();
                        }
                        TableMeta meta = (TableMeta) tableView.getMeta();
                        meta.setTotalNumberOfRows(numOfResults);
                    } else {
                        searchEventsView = new SearchEventsView(hasMoreEvents);
                    }

                    // One scheme per log id, collected across all events, so each event's cells
                    // can be matched to its log's columns by schemeId.
                    Map<String, List<ColumnInfo>> schemes = new HashMap<>();
                    Calendar calendar = Calendar.getInstance();
                    HealthViewRiskModel riskModel = HealthViewRiskModel.getInstance();
                    SearchResultRecordsModel resultRecordsModel = new SearchResultRecordsModel();
                    for (UISearchDataModelEventWrapper dataEventsWrapper : dataEventsWrappers) {
                        // Data type 0 wrappers are expected to be record wrappers. A null event,
                        // returned when no scheme is found, is left out of the view.
                        SearchEvent searchEvent = getSimpleSearchEvent((UISearchDataModelRecordEventWrapper) dataEventsWrapper, resultRecordsModel, isPreparedResult, dashboardAnalysisActive, enableLogPathTooltip, schemes, calendar, riskModel);
                        if (searchEvent != null) {
                            if (useTableForSimpleEvents) {
                                TableRow eventRow = new TableRow();
                                eventRow.addCell(new TableCell(searchEvent));
                                eventRow.setId(searchEvent.getRowId());
                                eventRow.setInsertAfterId(searchEvent.getInsertAfter());
                                tableView.addChildView(eventRow);
                            } else {
                                searchEventsView.addEvent(searchEvent);
                            }
                        }
                    }

                    if (useTableForSimpleEvents) {
                        SimpleSearchEventsTableMeta meta = (SimpleSearchEventsTableMeta) tableView.getMeta();
                        meta.setSchemes(schemes);
                        zalmerioView = tableView;
                    } else {
                        searchEventsView.setSchemes(schemes);
                        zalmerioView = searchEventsView;
                    }
                } else if ((dataType == 1 || dataType == 2)
                        && numberOfDataEventWrappers != 0) {
                    // Table results (type 1) become one table row per row event; transactions
                    // (type 2) become one row per transaction. These branches run only with a
                    // non-empty list; for an empty list with type 1 or 2 neither runs, and the
                    // view from an earlier call, if any, stays.
                    if (dataType == 1) {
                        viewRepresentation = new SearchTableViewRepresentation();
                        TableView tableView;
                        if (useTableForTableEvents) {
                            tableView = createTableViewForComplexResult();
                        } else {
                            tableView = new SearchTableView();
                        }
                        // The link column is turned on by the first row event with a non-empty
                        // link array and stays on for all later rows and for the headers.
                        boolean foundLinkWrapper = false;

                        UISearchDataModelTableRowEventWrapper dataTableRowEventWrapper
                                = (UISearchDataModelTableRowEventWrapper)dataEventsWrappers.get(0);
                        SearchDataModelEvent event;
                        for (int i = 0; i < numberOfDataEventWrappers; i++) {
                            dataTableRowEventWrapper
                                    = (UISearchDataModelTableRowEventWrapper)dataEventsWrappers.get(i);
                            event = dataTableRowEventWrapper.getEvent();

                            if (!foundLinkWrapper) {
                                GridValueWrapper linkWrapper = event.getLinkWrapper();
                                if (linkWrapper != null) {
                                    String[] links = linkWrapper.getLinks();
                                    if (links != null && links.length > 0) {
                                        foundLinkWrapper = true;
                                    }
                                }
                            }

                            SearchResultTableDataRow tableDataRow = null;
                            // Only SearchResultTableDataRow events produce rows. Each cell's link,
                            // with its markers removed, goes into the cell prefs under the link
                            // key.
                            if (event instanceof SearchResultTableDataRow) {
                                tableDataRow = (SearchResultTableDataRow)event;

                                TableRow tableRow = new TableRow();
                                TableCell cell;
                                Object[] columnStrs = dataTableRowEventWrapper.getColumnStrs();
                                for (int j = 0; j < columnStrs.length; j++) {
                                    cell = new TableCell(columnStrs[j]);
                                    HashMap<String, Object> prefs = new HashMap<String, Object>();
                                    if (tableDataRow != null) {
                                        String cellLink = tableDataRow.getCellLinkAt(j);
                                        if (cellLink != null) {
                                            cellLink = SearchLinkHelper.removeAllMarkers(cellLink);
                                            prefs.put(LINK, cellLink);
                                        }
                                    }
                                    cell.setPrefs(prefs);
                                    tableRow.addCell(cell);
                                }

                                if (foundLinkWrapper) {
                                    TableCell linkCell = new TableCell(LINK_ICON_NAME);
                                    HashMap<String, Object> prefs = new HashMap<String, Object>();
                                    prefs.put(LINK, tableDataRow.getRowLink());
                                    linkCell.setPrefs(prefs);
                                    tableRow.addCell(linkCell);
                                }
                                tableRow.setId(dataTableRowEventWrapper.getRowId());
                                tableView.addChildView(tableRow);
                            }
                        }

                        // Column names and types come from the last wrapper processed, so all rows
                        // are expected to share one column layout.
                        String[] columnNamesArr = dataTableRowEventWrapper.getColumnNames();
                        String[] columnTypesArr = dataTableRowEventWrapper.getColumnTypes();

                        // Headers are numbered by column index, and the link column gets an empty
                        // name, the icon type and the next index. Three columns with links give
                        // four headers, the last with field name 3.
                        int numOfHeaders = foundLinkWrapper ? columnNamesArr.length +1 : columnNamesArr.length;
                        Header[] headers = new Header[numOfHeaders];
                        Header header;
                        for (int i = 0; i < columnNamesArr.length; i++) {
                            header = new Header();
                            header.setDisplayName(columnNamesArr[i]);
                            header.setFieldName(String.valueOf(i));
                            header.setHeaderType(columnTypesArr[i]);
                            headers[i] = header;
                        }
                        if (foundLinkWrapper) {
                            header = new Header();
                            header.setDisplayName("");
                            header.setHeaderType(ICON);
                            header.setFieldName(String.valueOf(numOfHeaders -1));
                            headers[numOfHeaders-1] = header;
                        }
                        tableView.setHeaders(headers);
                        zalmerioView = tableView;
                    } else {
                        // The average duration shown for transactions is read from the first
                        // wrapper.
                        viewRepresentation = new SearchTableViewRepresentation();
                        UISearchDataModelTransactionEventWrapper dataTransactionEventWrapper
                                = (UISearchDataModelTransactionEventWrapper)dataEventsWrappers.get(0);
                        SearchTransactionsView transactionsView = null;
                        TableView tableView = null;
                        if (useTableForTransactions) {
                            tableView = createTransactionEventTableView(TRANSACTION_TABLE_CONFIG_PATH, dataTransactionEventWrapper.getDurationAverageStr());
                        } else {
                            transactionsView = new SearchTransactionsView();
                            transactionsView.setAvgDuration(dataTransactionEventWrapper.getDurationAverageStr());
                        }
                        for (int i = 0; i < numberOfDataEventWrappers; i++) {
                            dataTransactionEventWrapper = (UISearchDataModelTransactionEventWrapper)dataEventsWrappers.get(i);
                            SearchTransaction transaction = new SearchTransaction();
                            transaction.setRowId(dataTransactionEventWrapper.getRowId());
                            transaction.setStartTime(dataTransactionEventWrapper.getTransactionDateStr());
                            transaction.setDuration(dataTransactionEventWrapper.getDurationStr());
                            transaction.setTransactionEventLink(dataTransactionEventWrapper.getTransactionEventLink());
                            transaction.setEventsAction(dataTransactionEventWrapper.getViewEventsMouseActionsString());
                            transaction.setAvgColor(dataTransactionEventWrapper.getDurationAverageDeltaColor());
                            transaction.setTransactionDisplay(dataTransactionEventWrapper.getTransactionDisplay());

                            if (useTableForTransactions) {
                                TableRow eventRow = new TableRow();
                                eventRow.addCell(new TableCell(transaction));
                                tableView.addChildView(eventRow);
                            } else {
                                transactionsView.addTransaction(transaction);
                            }
                        }

                        if (useTableForTransactions) {
                            zalmerioView = tableView;
                        } else {
                            zalmerioView = transactionsView;
                        }
                    }
                }
            } else {
                // With no wrapper list, an empty view of the matching kind is built, so the page
                // still gets a view with its meta.
                viewRepresentation = new SearchTableViewRepresentation();
                switch (dataType){
                    case 0: {
                        if (useTableForSimpleEvents) {
                            if (getDataParams.getTransactionEventsParams() != null) {
                                zalmerioView = createSimpleEventTableView(TRANSACTION_SIMPLE_TABLE_CONFIG_PATH, hasMoreEvents, false);
                            } else {
                                zalmerioView = createSimpleEventTableView(SEARCH_EVENTS_TABLE_CONFIG_PATH, hasMoreEvents, true);
                            }
                        } else {
                            zalmerioView = new SearchEventsView(hasMoreEvents);
                        }
                        break;
                    }
                    case 1: {
                        if (useTableForTableEvents) {
                            zalmerioView = createTableViewForComplexResult();
                        } else {
                            zalmerioView = new SearchTableView();
                        }
                        break;
                    }
                    case 2: {
                        if (useTableForTransactions) {
                            zalmerioView = createTransactionEventTableView(TRANSACTION_TABLE_CONFIG_PATH, "");
                        } else {
                            zalmerioView = new SearchTransactionsView();
                        }
                        break;
                    }
                    default:{}
                }
                // Only an unknown data type with no view left from an earlier call reaches this
                // fallback, an events table without header retyping.
                if (zalmerioView == null) {
                    zalmerioView = createSimpleEventTableView(SEARCH_EVENTS_TABLE_CONFIG_PATH, hasMoreEvents, false);
                }
            }
            // Table views also get the diff's start and end times in their meta.
            if (zalmerioView instanceof TableView) {
                updateDatesInMetaFromDiff(dataDiff, (TableView) zalmerioView);
            }
        }
        // Runs whether or not a diff was given, passing hasMoreEvents so SearchViewHelper can
        // decide about the prepared-in-advance data.
        SearchViewHelper.clearPreparedInAdvance(model, hasMoreEvents);
    }

    /**
     * Writes the diff's start and end dates into the table meta, creating the meta if missing,
     * formatted with the model's time zone and UI step as in the summary. Does nothing unless both
     * dates are set; errors are logged, not thrown.
     */
    public void updateDatesInMetaFromDiff(SearchViewUIDataStateDiff dataDiff, TableView tableView) {
        try {
            if (dataDiff.getStartTime() != null && dataDiff.getEndTime() != null) {
                TableMeta meta = (TableMeta) tableView.getMeta();
                if (meta == null) {
                    meta = new TableMeta();
                    tableView.setMeta(meta);
                }
                    meta.setStartTime(dateToString(dataDiff.getStartTime(), model.getContext().getTimeZoneId(), model.getContext().getTimeContext().getUISteps()));
                    meta.setEndTime(dateToString(dataDiff.getEndTime(), model.getContext().getTimeZoneId(), model.getContext().getTimeContext().getUISteps()));
            }
        } catch (Exception e) {
            log.error("failed to update table meta with times", e);
        }
    }

    /**
     * Loads the complex table definition, makes sure it has a config, sets the page size from the
     * model, and attaches a fresh meta with the complex result count.
     */
    protected TableView createTableViewForComplexResult() {
        TableView tableView = SearchUtil.getTableView(SEARCH_COMPLEX_TABLE_CONFIG_PATH);
        TableConfig tableConfig = (TableConfig) tableView.getConfig();
        if (tableConfig == null) {
            tableConfig = new TableConfig();
            tableView.setConfig(tableConfig);
        }
        tableConfig.setResultPerPage(getNumOfRecordsPerPage());
        tableView.setConfig(tableConfig);
        TableMeta meta = new TableMeta();
        meta.setTotalNumberOfRows(getNumOfComplexResults());
        tableView.setMeta(meta);
        return tableView;
    }

    /**
     * Loads a table definition for simple events and gives it a fresh meta with the more-events
     * flag and the simple result count, replacing any meta from the file. A paging config is added
     * when the file had none.
     */
    protected TableView createSimpleEventTableView(String tableConfigPath, boolean hasMoreEvents, boolean updateHeaderDisplayName) {
        TableView simpleEventTableView = SearchUtil.getTableView(tableConfigPath);
        SimpleSearchEventsTableMeta simpleSearchEventsTableMeta = new SimpleSearchEventsTableMeta();
        simpleSearchEventsTableMeta.setHasMoreEvents(hasMoreEvents);
        simpleSearchEventsTableMeta.setTotalNumberOfRows(getNumOfSimpleResults());
        simpleEventTableView.setMeta(simpleSearchEventsTableMeta);
        TableConfig tableConfig = (TableConfig) simpleEventTableView.getConfig();
        if (tableConfig == null) {
            tableConfig = getDefaultEventsTableConfig();
        }
        simpleEventTableView.setConfig(tableConfig);
        // With header retyping on and exactly one header, that header shows raw events when the
        // model needs original data, and simple events otherwise.
        if (updateHeaderDisplayName) {
            Header[] headers = simpleEventTableView.getHeaders();
            if (headers != null && headers.length == 1) {
                headers[0].setHeaderType(model.isNeedOriginalData() ? "rawEvent" :
                        "simpleEvent");
            }
        }
        return simpleEventTableView;
    }

    /**
     * Same pattern for transactions: a fresh meta with the average duration and the transaction
     * count, and a paging config when the file has none.
     */
    protected TableView createTransactionEventTableView(String tableConfigPath, String avgDuration) {
        TableView transactionsTableView = SearchUtil.getTableView(tableConfigPath);
        TransactionSearchEventsTableMeta transactionsTableMeta = new TransactionSearchEventsTableMeta();
        transactionsTableMeta.setAvgDuration(avgDuration);
        transactionsTableMeta.setTotalNumberOfRows(getNumOfTransactions());
        transactionsTableView.setMeta(transactionsTableMeta);
        TableConfig tableConfig = (TableConfig) transactionsTableView.getConfig();
        if (tableConfig == null) {
            tableConfig = getDefaultEventsTableConfig();
        }
        transactionsTableView.setConfig(tableConfig);
        return transactionsTableView;
    }

    /**
     * Works out the result count in up to three steps. It starts from the data model's events
     * count, or the delegate's matched count when that is negative. A positive count is then
     * replaced by the number of record rows actually loaded, and a count still zero or below takes
     * a positive prepared-in-advance count.
     */
    private long getNumOfComplexResults() {
        long numOfResults = 0;
        if (model != null && model.getCurrentResult() != null && model.getCurrentResult().getTableDataModel() != null &&
                model.getCurrentResult().getTableDataModel().getDataModel() != null) {
            SearchResultDataModel dataModel = model.getCurrentResult().getTableDataModel().getDataModel();
            numOfResults = dataModel.eventsCount();
            // The delegate fallback can be turned off with
            // zalmerio.eye.search.getNumOfComplexResults.tryToUseDelegate.
            if (numOfResults < 0 && dataModel.getDelegateDataModel() != null && dataModel.getDelegateDataModel().getDataResult() != null) {
                if (Configuration.getInstance().getPropertiesManager()
                        .getPropertyAsBoolean("zalmerio.eye.search.getNumOfComplexResults.tryToUseDelegate", true)) {
                    SearchDataResult dataResult = dataModel.getDelegateDataModel().getDataResult();
                    if (dataResult.getIndexResults() != null) {
                        numOfResults = dataResult.getIndexResults().getNumberOfEventsMatched();
                    }
                }
            }
        }
        // A positive count is replaced by the number of loaded record rows when the result model
        // holds records: 5000 events with 1000 rows loaded gives 1000. Failures along the chain
        // keep the earlier count.
        if (numOfResults > 0) {
            try {
                numOfResults = ((SearchResultRecordsModel)
                        model.getSearchResult().getTableDataModel().getDataModel().getDataResult().getResultModel()).getRowsEvents().size();
            } catch (Exception e) {
            }
        }

        if (numOfResults <= 0 && SearchViewHelper.isPreparedInAdvance(model)) {
            long eventsCount = model.getPreparedInAdvance().eventsCount();
            if (eventsCount > 0) {
                numOfResults = eventsCount;
            }
        }

        return numOfResults;
    }

    /**
     * Adds a last fallback for negative counts only: the search term frequency of the current
     * result's Log root node. A count of 0 is kept.
     */
    private long getNumOfSimpleResults() {
        long numOfResults = getNumOfComplexResults();
        if (numOfResults < 0 && model != null && model.getCurrentResult() != null) {
            SearchResult currentResult = model.getCurrentResult();
            SearchResultElement rootNodeResultElement = currentResult.getRootNodeResultElement("Log");
            if (rootNodeResultElement != null) {
                numOfResults = rootNodeResultElement.getSearchTermFrequency();
            }
        }
        return numOfResults;
    }
    /**
     * Events count of the current data model, or -1 when the result, table model or data model is
     * missing. The model must be set.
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

    /**
     * Fallback config for tables loaded without one: paging on, everything else at TableConfig's
     * defaults.
     */
    private TableConfig getDefaultEventsTableConfig() {
        TableConfig tableConfig = new TableConfig();
        tableConfig.setAllowPaging(true);
        return tableConfig;
    }

    /**
     * Builds one simple event for the page. It holds the GMT-adjusted time, optional raw data, the
     * log's column scheme registered in schemes, and the cell values in scheme order with
     * highlight meta. It also sets host, log, application tags, risk color, transaction node
     * style, log path and links. Returns null when the log has no scheme.
     */
    private SearchEvent getSimpleSearchEvent(UISearchDataModelRecordEventWrapper dataEventsWrapper,
                                             SearchResultRecordsModel searchResultRecordsModel,
                                             boolean isPreparedResult, boolean dashboardAnalysisActive,
                                             boolean enableLogPathTooltip, Map<String,
                                             List<ColumnInfo>> schemes, Calendar calendar, HealthViewRiskModel riskModel) {
        LogsManager logsManager = LogsManager.getInstance();
        SearchEvent searchEvent = new SearchEvent();
        SearchDataModelRecordEvent searchDataModelRecordEvent = (SearchDataModelRecordEvent) dataEventsWrapper.getEvent();
        long eventTime = searchDataModelRecordEvent.getTime();
        // The caller passes one calendar for the whole loop, so a single instance serves every
        // event of a response.
        eventTime = DateUtil.adjustTimestampToGMT(calendar, eventTime);
        SearchCell searchCell = new SearchCell();

        Set<Integer> indicesToSkip = dataEventsWrapper.getIndicesToSkip();
        if (indicesToSkip == null) {
            indicesToSkip = new HashSet<>();
        }
        SearchResultRecord recResult = searchDataModelRecordEvent.getRecResult();
        int dateIndex = recResult.getDateColumnIndex();
        // The date column joins the skip set, so it is left out of the scheme; the event time is
        // sent separately through setEventTime.
        indicesToSkip.add(dateIndex);
        String logId = dataEventsWrapper.getLogId();
        DataReference dataReference = recResult.getDataReference();
        // Raw data is added only when the model needs original data: the record's own data, else
        // the records model's copy found by log id and data reference, else N/A. A missing record
        // also gives N/A.
        if (model.isNeedOriginalData()) {
            zalmerio.eye.data.Record record = recResult.getRecord();
            Object originalData = null;

            if (record != null) {
                originalData = record.getOriginalData();
                if (originalData == null && dataReference != null) {
                    originalData = searchResultRecordsModel.getOriginalData(logId, dataReference.toString());
                }
            }
            if (originalData == null) {
                originalData = "N/A";
            }
            searchEvent.setRawData(String.valueOf(originalData));
        }

        Map<Integer, Integer> indexToPlace = dataEventsWrapper.getIndexToPlace();
        List<ColumnInfo> scheme = null;
        SearchLogScheme logScheme = updateSchemesFromEventWrapper(dataEventsWrapper, indicesToSkip, indexToPlace, isPreparedResult);
        if (logScheme != null) {
            scheme = logScheme.getColumnInfos();
        }
        // Without a scheme the event is dropped and logged, and the caller skips null events.
        if (scheme == null || scheme.isEmpty()) {
            log.error("no scheme for logId = " + logId);
            return null;
        }

        // Unparsed events are filed under the shared unparsed id, all others under their log id.
        if (dataEventsWrapper.isUnparsed()) {
            schemes.put(UNPARSED_SCHEME_ID, scheme);
            searchEvent.setSchemeId(UNPARSED_SCHEME_ID);
        } else {
            schemes.put(logId, scheme);
            searchEvent.setSchemeId(logId);
        }
        Map<String, String> columnNameToColumnValue = dataEventsWrapper.getAllColumnData();
        Map<String, Integer> columnNameToIndex = new HashMap<String, Integer>();
        for (int i = 0; i < scheme.size(); i++) {
            columnNameToIndex.put(scheme.get(i).getColumnName(), i);
        }
        Map<String, TextFormatter> textFormatters = dataEventsWrapper.getTextFormatters();
        String columnName;
        String columnValue;
        // The cell array has one slot per column value in the event, and each value goes to its
        // column's position in the scheme. A position outside the array, or any other error, drops
        // only that column's value, and columns with no value stay null.
        String[] cellData = new String[columnNameToColumnValue.size()];
        TextFormatter textFormatter;
        for (Map.Entry<String, Integer> entry : columnNameToIndex.entrySet()) {
            columnName = entry.getKey();
            Integer index = entry.getValue();
            try {
                columnValue = columnNameToColumnValue.get(columnName);
                // Prepared results may carry lower-case column names, so the lower-case name is
                // tried when the exact one is missing.
                if (isPreparedResult && columnValue == null) {
                    columnValue = columnNameToColumnValue.get(columnName.toLowerCase());
                }
                cellData[index] = columnValue;
                textFormatter = textFormatters.get(columnName);
                // Highlight meta for the column is recorded under the same position; a column
                // without a formatter adds none.
                updateCellMeta(searchCell, textFormatter, index);
            } catch (Exception ignore) {
            }
        }
        searchCell.setData(Arrays.asList(cellData));
        searchEvent.addCell(searchCell);

        searchEvent.setEventTime(eventTime);
        searchEvent.setRowId(dataEventsWrapper.getRowId());
        searchEvent.setInsertAfter(dataEventsWrapper.getInsertAfter());
		String hostName = dataEventsWrapper.getHostName();
        // With virtual hosts on and cached hosts for this log, a non-empty value in the scheme's
        // virtual host column replaces the wrapper's host name.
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
        // The lower-case ids let hosts and tags be grouped regardless of case: tags Web and DB
        // give the id web,db.
        searchEvent.setHostNameId(hostName.toLowerCase());
        searchEvent.setAppTagsId(StringUtils.join(appTagsFromEvent, ",").toLowerCase());

        searchEvent.setLogId(logId);
        searchEvent.setDate(dataEventsWrapper.getRecordDateStr());
        if (dashboardAnalysisActive) {
            searchEvent.setRisk(riskModel.getRiskColor(dataEventsWrapper.getRiskLevel()));
        }
        searchEvent.setTransactionNodeName(dataEventsWrapper.getSourceName());
        // Only the first color in the source style is kept: color:#1f77b4;font-weight:bold gives
        // #1f77b4. A style without # is passed on whole.
        String transactionColor = dataEventsWrapper.getSourceStyle();
        if (StringUtil.isNotEmpty(transactionColor)) {
            int index = transactionColor.indexOf("#");
            if (index >= 0) {
                transactionColor = transactionColor.substring(index).split(";")[0];
            }
        }
        searchEvent.setTransactionNodeColor(transactionColor);
        String logPath = null;
        if (enableLogPathTooltip) {
            // The log path cache is read and updated under its own lock. A cached path is dropped
            // when the log's last-modified value has changed. A missing or dropped path is
            // recomputed and cached only when non-null, so logs without a path are looked up again
            // on each event.
            synchronized (LOG_ID_TO_LOG_PATH) {
                final Pair<Long, String> lastModifiedVsPath = LOG_ID_TO_LOG_PATH.get(logId);
                LogInfo logInfo = logsManager.getLogInfo(logId);
                if (lastModifiedVsPath != null) {
                    logPath = lastModifiedVsPath.getValue();
                    if (lastModifiedVsPath.getKey().longValue() != logInfo.getLastModified()) {
                        logPath = null;
                        LOG_ID_TO_LOG_PATH.remove(logId);
                    }
                } if (logPath == null){
                    logPath = ModuleMembersUtil.getPathToRoot(logId);
                    if (logPath != null){
                        LOG_ID_TO_LOG_PATH.put(logId, new Pair<>(logInfo.getLastModified(), logPath));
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
     * Analytics are shown unless the config's left panels say otherwise; any missing level keeps
     * the default of true.
     */
    private boolean isShowAnalytics(SearchConfigObject configObject) {
        boolean showAnalytics = true;
        if (configObject != null) {
            if (configObject.getView() != null) {
                if (configObject.getView().getLeftPanels() != null) {
                    showAnalytics = configObject.getView().getLeftPanels().isAnalytics();
                }
            }

        }
        return showAnalytics;
    }

    /**
     * Resolves the config for the page: the config found by id combined with the inline one,
     * falling back to the searchPageDefault config when neither has content or no wrapper was
     * given.
     */
    private SearchConfigObject getSearchConfigObject(SearchConfigWrapper config) {
        SearchConfigObject configObject = null;
        if (config != null) {
            configObject = getSearchConfigObject(config.getConfigId());
            configObject = mergeConfigObjects(configObject, config.getConfigObject());
        }
        if (configObject == null) {
            configObject = getSearchConfigObject(SEARCH_PAGE_DEFAULT_CONFIG_ID);
        }
        return configObject;
    }

    /**
     * Looks up a parsed config by id; a null id, no configs or an unknown id give null.
     */
    private SearchConfigObject getSearchConfigObject(String configId) {
        SearchConfigObject configObject = null;
        if (configId == null) {
            return configObject;
        }
        SearchConfigObjects searchConfigs = getSearchConfigs();
        if (searchConfigs != null) {
            Map<String, SearchConfigObject> configs = searchConfigs.getConfigs();
            if (configs != null){
                configObject = configs.get(configId);
            }
        }
        return configObject;
    }

    /**
     * Picks one config rather than merging fields. When both have content the one found by id
     * wins; when only one has content it is used; when neither does the result is null.
     */
    private SearchConfigObject mergeConfigObjects(SearchConfigObject configObject, SearchConfigObject other) {
        boolean isConfigEmpty = isSearchConfigOcjectEmpty(configObject);
        boolean isOtherEmpty = isSearchConfigOcjectEmpty(other);
        if (isConfigEmpty && isOtherEmpty) {
            return null;
        } else if (isOtherEmpty) {
            return configObject;
        } else if (isConfigEmpty) {
            return other;
        } else {
            return configObject;
        }
    }

    /**
     * A config is empty when it is null or has neither a view nor an execution part. && binds
     * tighter than ||, so a config with only one of the two is not empty.
     */
    private boolean isSearchConfigOcjectEmpty(SearchConfigObject other) {
        return other == null || other.getView() == null && other.getExecution() == null;
    }

    /**
     * Reads the page size from the model stored in the request under the search id. Any failure,
     * including a missing model, is logged and the property default of 25 is used.
     */
    private int getNumOfRecordsPerPage() {
        int numOfRecordsPerPage;
        try {
            String searchId = config != null ? config.getSearchId() : MultiSearchModelHelper.DUMMY_STRING_REPLACE_WITH_ID;
            numOfRecordsPerPage = MultiSearchModelHelper.getSearchModelFromRequest(request, searchId).getRecordsPerPage();
        } catch (Exception e) {
            log.error("could not get numOfRecordsPerPage", e);
            numOfRecordsPerPage = Configuration.getInstance().getPropertiesManager()
                    .getPropertyAsInt("zalmerio.eye.search.defaultRecordsPerPage", 25);
        }
        return numOfRecordsPerPage;
    }

    /**
     * Walks the formatter chain through getNext and records, for each formatter, its start and end
     * indices and its space-separated CSS classes under the column position i. A multi formatter
     * contributes its merged formatter.
     */
    private void updateCellMeta(SearchCell searchCell, TextFormatter textFormatter, int i) {
        Integer[] indices;
        String[] styles;
        HtmlFormatter formatter;
        CellItemMeta cellItemMeta;
        for (TextFormatter tmp = textFormatter; tmp != null; tmp = tmp.getNext()) {
            if (tmp instanceof MultiTextFormatter) {
                formatter = (HtmlFormatter) ((MultiTextFormatter) tmp).getMergedFormatter();
            } else {
                formatter = (HtmlFormatter) tmp;
            }

            // Class strings are split on single spaces: "hl bold" gives hl and bold.
            indices = new Integer[]{formatter.getStart(), formatter.getEnd()};
            styles = formatter.getCssClass().split(" ");
            cellItemMeta = new CellItemMeta();
            cellItemMeta.setIndices(indices);
            cellItemMeta.setStyles(styles);
            searchCell.addMeta(String.valueOf(i), cellItemMeta);
        }
    }

    public ViewRepresentation getViewRepresentation() {
        return viewRepresentation;
    }

    /**
     * Returns the full list for one left panel after a load-more click, read straight from the
     * plus model rather than the UI state. Load more stays on while the list is shorter than the
     * panel's count. An unknown type returns an empty panel.
     */
    public Object getLoadMoreItems(LoadMoreItem item) {
        SearchPanel searchPanel = new SearchPanel();
        LoadMoreType actionItem = item.getItem();
        if (actionItem == LoadMoreType.ANALYTIC) {
            SearchAnalyticsPanel searchAnalyticsPanel = new SearchAnalyticsPanel();
            List<SearchAnalytic> analytics = new ArrayList<>();
            HealthViewRiskModel riskModel = HealthViewRiskModel.getInstance();
            List<SearchPlusAnalyticsModel> analyticsModels = model.getSearchPlusModel().getAnalyticsModels();
            for (SearchPlusAnalyticsModel analyticsModel : analyticsModels) {
                SearchUIPlusAnalyticState analyticState = new SearchUIPlusAnalyticState(analyticsModel.getType()
                        , analyticsModel.getId(), analyticsModel.getName(), analyticsModel.getWeight());
                SearchAnalytic searchAnalytic = convertAnalyticsStateToSearchAnalytic(analyticState, riskModel);
                analytics.add(searchAnalytic);
            }
            searchAnalyticsPanel.setAnalytics(analytics);
            int analyticsModelsMaxSize = model.getSearchPlusModel().getNumberOfAnalyticsModels();
            boolean displayLoadMoreLink = analyticsModels.size() < analyticsModelsMaxSize;
            searchAnalyticsPanel.setShowLoadMore(displayLoadMoreLink);
            searchPanel = searchAnalyticsPanel;
        } else if (actionItem == LoadMoreType.COLUMN) {
            SearchColumnsPanel searchColumnsPanel = new SearchColumnsPanel();
            List<SearchColumn> columns = new ArrayList<>();
            List<SearchPlusColumnModel> columnsModels = model.getSearchPlusModel().getColumnModels();
            for (SearchPlusColumnModel columnModel : columnsModels) {
                SearchColumn searchColumn = createSearchColumn(columnModel.getName(), columnModel.getType(),
                        columnModel.getFtypes());
                columns.add(searchColumn);
            }
            searchColumnsPanel.setColumns(columns);
            int columnModelsMaxSize = model.getSearchPlusModel().getNumberOfColumnModels();
            boolean displayLoadMoreLink = columnsModels.size() < columnModelsMaxSize;
            searchColumnsPanel.setShowLoadMore(displayLoadMoreLink);
            searchPanel = searchColumnsPanel;
        } else if (actionItem == LoadMoreType.FILTER) {
            SearchFilterPanel searchFilterPanel = new SearchFilterPanel();
            List<SearchFilter> filters = new ArrayList<>();
            // Active filters go through the same conversion as the filter panel, so each selected
            // model is first turned into a UI filter state.
            List<SearchPlusSelectedModel> filterModels = model.getSearchPlusModel().getSelectedModels(false, true, true);
            for (SearchPlusSelectedModel filterModel : filterModels) {
                SearchUIPlusFilterState searchUIPlusFilterState =
                        SearchViewHelper.convertSelectedModelToUIPlusFilterState(filterModel);
                SearchFilter searchFilter = convertFilter(searchUIPlusFilterState);
                filters.add(searchFilter);
            }
            searchFilterPanel.setFilters(filters);
            int activeFilterMaxSize = model.getSearchPlusModel().getNumberOfSelectedColumns();
            // The filter list length is compared against the plus model's selected column count.
            boolean displayLoadMoreLink = filterModels.size() < activeFilterMaxSize;
            searchFilterPanel.setShowLoadMore(displayLoadMoreLink);
            searchPanel = searchFilterPanel;
        }
        return searchPanel;
    }

    /**
     * Fills the top panels in an order the methods rely on: getSearchState stores the fancy term
     * in the model before getSummary reads it. getUIState must have run earlier so the action is
     * known.
     */
    public void getSearchTopPanels(SearchViewUIResponse uiResponse, SearchUIState uiState, UISearchModel res) {
        getExecutionState(uiState, res);
        getSearchState(uiResponse, uiState, res);
        getChartPanel(uiState, res);
        getSummary(uiResponse, uiState, res);
    }

    /**
     * Fills the four left panels; each one leaves the response unchanged when its part of the plus
     * state is missing.
     */
    public void getSearchLeftPanels(SearchUIPlusState searchUIPlusState, UISearchModel res) {
        getSearchFilters(searchUIPlusState, res);
        getSearchSources(searchUIPlusState, res);
        getSearchAnalytics(searchUIPlusState, res);
        getSearchColumns(searchUIPlusState, res);
    }

    /**
     * Built on the first call from the configs held by SearchConfigsHelper and reused afterwards.
     */
    public SearchConfigObjects getSearchConfigs() {
        if (searchConfigObjects == null) {
            SearchConfigObjects tmp = new SearchConfigObjects();
            Map<String, JSONObject> configs = SearchConfigsHelper.getInstance().getConfigs();
            tmp.setConfigs(convert(configs));
            searchConfigObjects = tmp;
        }
        return searchConfigObjects;
    }

    /**
     * Converts each raw JSON config into a SearchConfigObject with Jackson. A config that fails to
     * parse is logged and left out, and a null input gives an empty map.
     */
    private Map<String, SearchConfigObject> convert(Map<String, JSONObject> configs) {
        Map<String, SearchConfigObject> result = new HashMap<>();
        if (configs == null) {
            return result;
        }

        ObjectMapper objectMapper = new ObjectMapper();
        for (Map.Entry<String, JSONObject> entry : configs.entrySet()) {
            String configId = entry.getKey();
            JSONObject configJson = entry.getValue();
            String configAsJson = configJson.toJSONString();
            try {
                SearchConfigObject searchConfigObject = objectMapper.readValue(configAsJson, SearchConfigObject.class);
                result.put(configId, searchConfigObject);
            } catch (Exception e) {
                log.error("Could not parse configId = " +configId , e);
            }
        }
        return result;
    }

    /**
     * Sets the layout from the model's layout context, or only the defaultSearchLayout id when
     * there is no layout, and adds query info for the current search term and user.
     */
    public void getSearchContext(SearchViewUIResponse uiResponse, UISearchModel res) {
        SearchContext context = new SearchContext();
        SearchLayoutContext layoutContext = model.getContext().getLayoutContext();
        if (layoutContext != null && layoutContext.getLayout() != null) {
            context.setLayoutId(layoutContext.getLayout().getId());
            context.setLayout(layoutContext.getLayout());
        } else {
            context.setLayoutId("defaultSearchLayout");
        }
        SearchQueryInfoRequest queryInfoRequest = new SearchQueryInfoRequest(model.getUserContext(), model.getSearchTerm());
        context.setQueryInfo(SearchUtil.getSearchQueryInfo(queryInfoRequest));
        res.setSearchContext(context);
    }

    public SearchModel getModel() {
        return model;
    }
    /**
     * Data counts as running while any metadata update is running or log results are still
     * running.
     */
    public static boolean isModelDataRunning(SearchModel model) {
        return isModelMetaRunning(model) || model.isLogsResultsRunning();
    }
    /**
     * Metadata counts as running while sources, analytics or column models are updating or the
     * over-time data is still running.
     */
    public static boolean isModelMetaRunning(SearchModel model) {
        return model.isUpdatingSourcesModels() || model.isUpdatingAnalyticsModels()
                || model.isUpdatingColumnModels() || model.isOverTimeRunning();
    }
    public boolean isModelDataRunning(){
        return isModelDataRunning(model);
    }
    public boolean isModelMetaRunning(){
        return isModelMetaRunning(model);
    }
    
    /**
     * For a query that uses saved searches, attaches the advanced time parameters of its first
     * saved search. A failure is logged and the time context is left unset. The model must have a
     * plus model.
     */
    public void updateTimeContextIfNeeded(SearchSummary res){
        ComplexSearchQuery complexSearchQuery = model.getSearchPlusModel().getComplexSearchQuery();
        if ((complexSearchQuery != null) && complexSearchQuery.isUsingSavedSearches()) {
            Set<String> savedSearches = complexSearchQuery.getSearchQuery().getSavedSearches();
            String savedSearch = savedSearches.iterator().next();
            try {
                List<GetTimeAdvancedParams> timeParams = SavedSearchHelper.getTimeAdvancedParamsForSavedSearch(savedSearch, model, false);
                TimeContext timeContext = new TimeContext();
                timeContext.setTimeAdvancedParams(timeParams);
                res.setTimeContext(timeContext);
            } catch (Exception e) {
                log.error("failed to build time context for saved search ", e);
            }
        }
    }
}
