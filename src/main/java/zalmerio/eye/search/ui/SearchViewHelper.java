/*
 * Static facade for the search web view, whose methods mostly forward to the helper classes in the
 * ui.helper package (charts, autocomplete, saved searches, links, export, data diffs) while
 * several hold logic of their own. updateSearchModel takes a batch of encoded UI actions from an
 * HTTP request, applies them in order to the search model stored with the request, and returns a
 * SearchViewUIResponse carrying the new UI state. getUIDataResponse reads the same model, found by
 * the same search id rule, and returns its table data. For ordinary result pages it sends a diff
 * against the content the browser last confirmed by echoing its response id, using current and
 * previous content kept in the model. Other members shorten highlighted result text for table
 * columns, split a query at its first pipe, fold where clauses into a simple query and decide
 * whether a saved search can be answered from stored or aggregated results.
 */
package zalmerio.eye.search.ui;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.awt.Color;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.data.xy.XYDataset;

import zalmerio.config.Configuration;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.query.AbstractQueryFilter;
import zalmerio.eye.data.filters.query.QueryFilterParser;
import zalmerio.eye.data.filters.query.UpdateQueryFilter;
import zalmerio.eye.data.filters.query.WhereConverterUpdateQueryFilter;
import zalmerio.eye.data.index.SearchEngineConfiguration;
import zalmerio.eye.data.index.SearchEngineConfigurationHelper;
import zalmerio.eye.data.index.SearchEngineManager;
import zalmerio.eye.data.index.adapters.defaultadapter.LogSearchResult;
import zalmerio.eye.search.AutoCompleteCacheRequest;
import zalmerio.eye.search.SavedSearch;
import zalmerio.eye.search.SearchModel;
import zalmerio.eye.search.SearchModelCustomStatus;
import zalmerio.eye.search.SearchQueryParseResponse;
import zalmerio.eye.search.SearchResult;
import zalmerio.eye.search.SearchUtil;
import zalmerio.eye.search.computation.SearchComputationDataModel;
import zalmerio.eye.search.computation.SearchComputationHelper;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.context.DataViewMode;
import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.SearchDataModelMeta;
import zalmerio.eye.search.data.SearchDataModelMultiRecordEvent;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexEvent;
import zalmerio.eye.search.data.impl.overtime.SearchDataModelSlotEvent;
import zalmerio.eye.search.data.impl.overtime.SearchResultOverTimeDataModel;
import zalmerio.eye.search.data.impl.records.SearchDataModelRecordEvent;
import zalmerio.eye.search.data.impl.records.SearchResultRecordsModel;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataModel;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataRow;
import zalmerio.eye.search.data.impl.transactions.SearchDataModelTransactionEvent;
import zalmerio.eye.search.data.impl.transactions.SearchDataModelTransactionsMeta;
import zalmerio.eye.search.data.impl.transactions.SearchResultTransactionsModel;
import zalmerio.eye.search.query.ComputationComplexQuery;
import zalmerio.eye.search.query.operation.SearchComputationOperation;
import zalmerio.eye.search.query.operation.WhereSearchComputationOperation;
import zalmerio.eye.search.query.parser.autocomplete.AutoCompleteSearchQueryMark;
import zalmerio.eye.search.query.parser.autocomplete.AutoCompleteSearchQueryParser;
import zalmerio.eye.search.ui.helper.BlockSearchHelper;
import zalmerio.eye.search.ui.helper.BlockSearchWrapper;
import zalmerio.eye.search.ui.helper.HTMLTRHelper;
import zalmerio.eye.search.ui.helper.JGraphHelper;
import zalmerio.eye.search.ui.helper.SavedSearchHelper;
import zalmerio.eye.search.ui.helper.SearchAnalyticsHelper;
import zalmerio.eye.search.ui.helper.SearchAutoCompleteHelper;
import zalmerio.eye.search.ui.helper.SearchChartHelper;
import zalmerio.eye.search.ui.helper.SearchDataDiffHelper;
import zalmerio.eye.search.ui.helper.SearchExportHelper;
import zalmerio.eye.search.ui.helper.SearchLinkHelper;
import zalmerio.eye.search.ui.helper.SearchParseActionStringHelper;
import zalmerio.eye.search.ui.helper.SearchUpdateStateHelper;
import zalmerio.eye.search.ui.helper.SearchViewUIErrorHelper;
import zalmerio.eye.search.ui.helper.UpdateSearchModelRequestHelper;
import zalmerio.eye.search.ui.helper.pojos.ExtColumnData;
import zalmerio.eye.search.ui.helper.pojos.UpdateSearchModelRequest;
import zalmerio.eye.search.ui.helper.pojos.XYSeriesCollectionWrapper;
import zalmerio.eye.search.ui.model.SearchUITableDataModel;
import zalmerio.eye.search.ui.model.UISearchDataModelCEPEventWrapper;
import zalmerio.eye.search.ui.model.UISearchDataModelEventWrapper;
import zalmerio.eye.search.ui.model.UISearchDataModelRecordEventWrapper;
import zalmerio.eye.search.ui.model.UISearchDataModelSlotEventWrapper;
import zalmerio.eye.search.ui.model.UISearchDataModelTableRowEventWrapper;
import zalmerio.eye.search.ui.model.UISearchDataModelTransactionEventWrapper;
import zalmerio.eye.search.ui.model.plus.SearchPlusModel;
import zalmerio.eye.search.ui.model.plus.SearchPlusSelectedModel;
import zalmerio.eye.search.ui.model.plus.analytics.SearchPlusAnalyticsModel;
import zalmerio.eye.search.ui.model.plus.column.SearchPlusColumnSourceFunction;
import zalmerio.eye.search.ui.state.RecordEventDataDiffRequest;
import zalmerio.eye.search.ui.state.SearchPrefsRequest;
import zalmerio.eye.search.ui.state.SearchUIExecutionState;
import zalmerio.eye.search.ui.state.SearchUIPlusFilterState;
import zalmerio.eye.search.ui.state.SearchUISearchState;
import zalmerio.eye.search.ui.state.SearchUIState;
import zalmerio.eye.search.ui.state.SearchViewUIDataResponse;
import zalmerio.eye.search.ui.state.SearchViewUIDataResponseContent;
import zalmerio.eye.search.ui.state.SearchViewUIDataStateDiff;
import zalmerio.eye.search.ui.state.SearchViewUIDataStateDiffRequest;
import zalmerio.eye.search.ui.state.SearchViewUIResponse;
import zalmerio.eye.search.ui.transaction.SearchTransactionRequest;
import zalmerio.eye.search.util.SearchResultExportRequest;
import zalmerio.eye.search.util.SearchResultExportResponse;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.UserEnvironment;
import zalmerio.eye.site.ui.charts.CustomDateAxis;
import zalmerio.eye.site.ui.charts.CustomXYPlot;
import zalmerio.eye.site.ui.charts.ZalmeRioChartModel;
import zalmerio.eye.site.ui.charts.models.CategoriesXYChartModel;
import zalmerio.eye.site.ui.charts.models.OverTimeXYChartModel;
import zalmerio.eye.site.ui.charts.models.PieChartModel;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.logic.ui.graph.JGraphImage;
import zalmerio.logic.ui.graph.JGraphImageDescriptor;
import zalmerio.middleware.bl.search.pojo.GetDataParams;
import zalmerio.middleware.bl.search.pojo.GetTransactionEventsParams;
import zalmerio.middleware.bl.search.pojo.SearchParams;
import zalmerio.middleware.bl.search.pojo.config.SearchConfigWrapper;
import zalmerio.middleware.bl.search.pojo.eventtable.TransactionDisplay;
import com.zalmerio.logcollection.storage.StoragePolicy;
import com.zalmerio.logcollection.system.LogCollectionPolicy;
import com.zalmerio.logcollection.system.LogCollectionSystemManager;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.search.savedsearch.SavedSearchManager;
import zalmerio.eye.search.savedsearch.data.computation.conf.SavedSearchModuleConf;
import zalmerio.eye.search.savedsearch.data.computation.conf.SavedSearchModulePersistence;
import zalmerio.eye.search.savedsearch.data.computation.conf.log.SavedSearchModuleLogPersistence;
import zalmerio.eye.search.savedsearch.data.computation.modules.SavedSearchModuleExecuterResultInfo;
import zalmerio.eye.util.WebUtil;

public class SearchViewHelper {
    protected static final Logger log = Logger.getLogger(SearchViewHelper.class);

    /**
     * Smallest bar size as a percentage, read from configuration with default 5. Like the other
     * configured constants here it is read once when the class is initialized, so a later change
     * of the property does not reach this field.
     */
    public static final double MIN_BAR_PERCENTAGE = Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("zalmerio.eye.search.ui.minBarPercentage", 5);
    public static final String SEARCH_GRAPH_IAMGE_PATH = Configuration.getInstance().getPropertiesManager().getProperty("zalmerio.eye.search.ui.lineGraphImage", "zalmerio/eye/search/ui/images/lineGraphimg.gif");
    public static final String CSV_FILES_DIR = "temp/csv/";
    /**
     * Output folder for CSV files, built once by appending CSV_FILES_DIR to the site root
     * constant.
     */
    public static final String CSV_OUTPUT_FILES_DIR = Configuration.ZALMERIO_SITE_ROOT + CSV_FILES_DIR;
    public static final boolean ENABLE_AUTO_COMPLETE = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("zalmerio.eye.search.ui.enableAutoComplete", true);
    public static final String AUTO_COMPLETE_DATA_DELIMITER = "*XPLG*";
    public static final String AUTO_COMPLETE_DATA_SAVED_SEARCH_PREFIX = "search.";
    public static final String AUTO_COMPLETE_CACHE = "AutoCompleteCache";
    public static final String AUTO_COMPLETE_CACHE_SEARCH_HISTORY = "SearchHistory";
    public static final String AUTO_COMPLETE_CACHE_SAVED_SEARCHES = "SavedSearches";
    /**
     * Tolerance in milliseconds used by isStartTimeOk and isEndTimeOk when checking a time range
     * against aggregated saved search data; the default 1000 * 60 * 10 is 600000 ms, ten minutes.
     */
    public static final int GRACE_PERIOD_FOR_AGGREGATION = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("savedSearch.shouldUseResult.gracePeriodForAggregation", 1000 * 60 * 10);
    public static final String AUTO_COMPLETE_CACHE_LOGS = "Logs";
    public static final String AUTO_COMPLETE_CACHE_FOLDERS = "Folders";
    public static final String AUTO_COMPLETE_CACHE_APPLICATIONS = "Applications";
    public static final String AUTO_COMPLETE_CACHE_SERVERS = "Servers";
    public static final String AUTO_COMPLETE_EMPTY_VALUE = "XPLG_EMPTY";
    public static final String AUTO_COMPLETE_EMPTY_LABEL = "No suggestions";
    /**
     * Captures the value of a quoted coords attribute, matching the attribute name in any letter
     * case; the group is greedy, so with several quotes on the line it runs to the last one.
     */
    protected static final Pattern coordsPattern = Pattern.compile("[Cc][Oo][Oo][Rr][Dd][Ss]=\"(.+)\"");
    /**
     * Captures the five quoted arguments of an onMouseOverDashboardGraphNode call inside a
     * mouse-over attribute; only the third argument may be empty, the others need at least one
     * character.
     */
    protected static final Pattern onMouseOverPattern = Pattern.compile("onMouseOver=\"javascript:onMouseOverDashboardGraphNode\\(this,event,'(.+)','(.+)','(.*)','(.+)','(.+)'\\)\"");
    public static final String TOTALS = "[Total Events]";
    /**
     * Number of context characters getShortColumn keeps on each side of a highlighted match before
     * widening to a word boundary; default 20.
     */
    protected static final int NUMBER_OF_PADDING_CHARS = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("zalmerio.eye.search.ui.numberOfPaddingChars", 20);
    /**
     * Number of leading characters getPaddingString takes from the start of a value before
     * finishing the current word; default 20.
     */
    protected static final int NUMBER_OF_CHARS_IN_BEGINING_OF_COLUMN = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("zalmerio.eye.search.ui.numberOfCharsInBeginingOfColumn", 20);
    /**
     * When true, the error logged by getShortColumn also contains the whole input value; off by
     * default, since such values can be long.
     */
    protected static final boolean DO_PRINT_LONG_VALUE = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("zalmerio.eye.search.ui.doPrintLongValue", false);
    public static final int TRANSACTION_NODE = 0;
    /**
     * Brightened gray as a packed ARGB int written in decimal; the alpha byte is 255, which sets
     * the sign bit, so the text is a negative number.
     */
    public static final String EMPTY_TRANSACTION_NODE_COLOR = String.valueOf(Color.GRAY.brighter().getRGB());
    /**
     * Separator for several source names in one request value; getUIDataResponse splits on it, and
     * because it has no regular expression metacharacters String.split treats it literally.
     */
    public static final String TRANSACTIONS_EVENTS_STATE_DELIM = ";XPLG;";
    public static final String TRANSACTIONS_GADGET_IMAGE_NAME_SUFFIX = "transactionGadgetImage";
    /**
     * Digits followed by at least one more character: group 1 is the count and group 2 the unit
     * text, so "15min" gives "15" and "min", while "15" alone does not match.
     */
    public static final Pattern GADGET_TIME_PATTERN = Pattern.compile("(\\d+)(.+)");

    public static boolean isExtField(String fieldName) {
        return SearchLinkHelper.isExtField(fieldName);
    }

    public static SearchGraphResult generateTotalBarChart(SearchResult viewResult, SearchGraphQuery query, String type) {
        return SearchChartHelper.generateTotalBarChart(viewResult, query, type);
    }

    protected static SearchViewURLGenerator createURLGenerator(SearchGraphQuery query, SearchResult viewResult, 
            XYSeriesCollectionWrapper wrapper, SearchResultElement[] elements, boolean isTotal) {
        return SearchChartHelper.createURLGenerator0(query, viewResult, wrapper, elements, isTotal);
    }

    protected static CustomDateAxis createTimeAxis() {
        return SearchChartHelper.createTimeAxis0();
    }

    /**
     * Start, end and step count all come from viewResult and go to the helper's range-based
     * overload.
     */
    protected static void updateTimeAxis(CustomDateAxis timeAxis, SearchResult viewResult, 
            SearchGraphQuery query, long steps) {
        SearchChartHelper.updateTimeAxis(timeAxis, viewResult.getStartTime(), viewResult.getEndTime(), query, viewResult.getUISteps());
    }

    /**
     * Same as above for a log search result, taking the result's own steps.
     */
    protected static void updateTimeAxis(CustomDateAxis timeAxis, LogSearchResult result, SearchGraphQuery query, long steps) {
        SearchChartHelper.updateTimeAxis(timeAxis, result.getStartTime(), result.getEndTime(), query, result.getSteps());
    }
    
    protected static void updateTimeAxis(CustomDateAxis timeAxis, long startTime, long endTime, SearchGraphQuery query, long steps) {
        SearchChartHelper.updateTimeAxis0(timeAxis, startTime, endTime, query, steps);
    }

    protected static NumberAxis createNumberAxis() {
        return SearchChartHelper.createNumberAxis0();
    }

    protected static void updateValueAxis(NumberAxis valueAxis, SearchResult viewResult, SearchGraphQuery query, XYDataset dataset) {
        SearchChartHelper.updateValueAxis(valueAxis, query, dataset); 
    }

    /**
     * Same as the four-argument overload with updateTickUnit set to true.
     */
    protected static void updateValueAxis(NumberAxis valueAxis, SearchGraphQuery query, XYDataset dataset) {
        SearchChartHelper.updateValueAxis(valueAxis, query, dataset, true);
    }

    protected static void updateValueAxis(NumberAxis valueAxis, SearchGraphQuery query, XYDataset dataset, boolean updateTickUnit) {
        SearchChartHelper.updateValueAxis(valueAxis, query, dataset, updateTickUnit);
    }

    protected static void updateTickUnitValueAxis(NumberAxis valueAxis, XYDataset dataset) {
        SearchChartHelper.updateTickUnitValueAxis(valueAxis, dataset);
    }

    protected static CustomXYPlot createPlot(XYDataset dataset, ValueAxis domainAxis, ValueAxis rangeAxis, XYItemRenderer renderer) {
        return SearchChartHelper.createPlot(dataset, domainAxis, rangeAxis, renderer);
    }
    
    /**
     * The step count comes from viewResult.getUISteps().
     */
    protected static void updatePlot(CustomXYPlot plot, SearchResult viewResult, SearchGraphQuery query) {
        SearchChartHelper.updatePlot(plot, query, viewResult.getUISteps());
    }

    protected static void updatePlot(CustomXYPlot plot, SearchResult viewResult, SearchGraphQuery query, boolean showZoom, boolean showPrevNext) {
        SearchChartHelper.updatePlot(plot, query, viewResult.getUISteps(), showZoom, showPrevNext);
    }

    /**
     * The step count comes from the log result's getSteps().
     */
    protected static void updatePlot(CustomXYPlot plot, LogSearchResult result, SearchGraphQuery query) {
        SearchChartHelper.updatePlot(plot, query, result.getSteps());
    }

    /**
     * Shorthand that shows both the zoom and the previous/next controls.
     */
    protected static void updatePlot(CustomXYPlot plot, SearchGraphQuery query, long steps) {
        SearchChartHelper.updatePlot(plot, query, steps, true, true);
    }

    protected static void updatePlot(CustomXYPlot plot, SearchGraphQuery query, long steps, boolean showZoom, boolean showPrevNext) {
        SearchChartHelper.updatePlot(plot, query, steps, showZoom, showPrevNext);
    }

    protected static void updateChart(JFreeChart chart, SearchResult viewResult, SearchGraphQuery query) {
        SearchChartHelper.updateChart(chart, query);
    }

    protected static void updateChart(JFreeChart chart, LogSearchResult result, SearchGraphQuery query) {
        SearchChartHelper.updateChart(chart, query);
    }

    protected static void updateChart(JFreeChart chart, SearchGraphQuery query) {
        SearchChartHelper.updateChart(chart, query);
    }

    protected static void doFinalChart(SearchGraphResult result, SearchResult viewResult, SearchGraphQuery query, JFreeChart chart) {
        SearchChartHelper.doFinalChart(result, query, chart);
    }
    
    protected static void doFinalChart(SearchGraphResult result, LogSearchResult logResult, SearchGraphQuery query, JFreeChart chart) {
        SearchChartHelper.doFinalChart(result, query, chart);
    }

    protected static void doFinalChart(SearchGraphResult result, SearchGraphQuery query, JFreeChart chart) {
        SearchChartHelper.doFinalChart(result, query, chart);
    }

    public static void generateImageToLocation(JFreeChart chart, String fileStr, int width, int height, ChartRenderingInfo info) {
        SearchChartHelper.generateImageToLocation(chart, fileStr, width, height, info);
    }

    public static String updateImageMap(String imageMap) {
        return SearchChartHelper.updateImageMap(imageMap);
    }

    protected static void addToAreaList(List list, String area) {
        SearchChartHelper.addToAreaList(list, area);
    }

    /**
     * Passes null as the owner user context and continues with the helper's matching overload.
     */
    public static String[] getAutoCompleteString(String query, String source, int caretPosition, 
            UserContext userContext, boolean includeSearchHistory, boolean includeSavedSearches, String delimiter, String wrapper, 
            HashMap autoCompleteCache, boolean doMarkQuery) {
        return SearchAutoCompleteHelper.getAutoCompleteString(query, source, caretPosition, userContext, null, 
                includeSearchHistory, includeSavedSearches, delimiter, wrapper, autoCompleteCache, doMarkQuery);
    }
   
    /**
     * Supplies a fresh AutoCompleteSearchQueryParser for this call and isSelectItem false.
     */
    public static String[] getAutoCompleteString(String query, String source, int caretPosition, 
            UserContext userContext, UserContext ownerUserContext, boolean includeSearchHistory, boolean includeSavedSearches, String delimiter, String wrapper, 
            HashMap autoCompleteCache, boolean doMarkQuery) {
        return SearchAutoCompleteHelper.getAutoCompleteString(query, source, caretPosition, 
                userContext, ownerUserContext, includeSearchHistory, includeSavedSearches, delimiter, wrapper, autoCompleteCache, 
                new AutoCompleteSearchQueryParser(), doMarkQuery, false);
    }
    
    /**
     * Adds the default mark style map from getSearchQueryMarkStyleByType and the fixed base
     * directory "../" before calling the helper.
     */
    public static String[] getAutoCompleteString(String query, String source, int caretPosition, 
            UserContext userContext, UserContext ownerUserContext, boolean includeSearchHistory, boolean includeSavedSearches, 
            String delimiter, String wrapper, 
            HashMap autoCompleteCache, AutoCompleteSearchQueryParser parser, boolean doMarkQuery, boolean isSelectItem) {
        return SearchAutoCompleteHelper.getAutoCompleteString(
                query, source, caretPosition, userContext, ownerUserContext, 
                includeSearchHistory, includeSavedSearches, 
                delimiter, wrapper, autoCompleteCache, 
                new AutoCompleteSearchQueryParser(), doMarkQuery, isSelectItem, 
                getSearchQueryMarkStyleByType(), "../");
    }
    
    /**
     * Same as the full overload with trimSavedSearchImgPrefix false.
     */
    public static String[] getAutoCompleteString(String query, String source, int caretPosition, 
            UserContext userContext, UserContext ownerUserContext, boolean includeSearchHistory, boolean includeSavedSearches, 
            String delimiter, String wrapper, HashMap autoCompleteCache, AutoCompleteSearchQueryParser parser, 
            boolean doMarkQuery, boolean isSelectItem, HashMap<Integer, String> searchQueryMarkStyleByType, String baseDirectory) {
        return SearchAutoCompleteHelper.getAutoCompleteString(query, source, caretPosition, userContext, ownerUserContext, 
                        includeSearchHistory, includeSavedSearches, delimiter, wrapper, autoCompleteCache, 
                        parser, doMarkQuery, isSelectItem, searchQueryMarkStyleByType, baseDirectory, false);
    }
    
    public static String[] getAutoCompleteString(String query, String source, int caretPosition, 
            UserContext userContext, UserContext ownerUserContext, boolean includeSearchHistory, boolean includeSavedSearches, 
            String delimiter, String wrapper, HashMap autoCompleteCache, AutoCompleteSearchQueryParser parser, 
            boolean doMarkQuery, boolean isSelectItem, HashMap<Integer, String> searchQueryMarkStyleByType, String baseDirectory,
            boolean trimSavedSearchImgPrefix) {
        return SearchAutoCompleteHelper.getAutoCompleteString(query, source, caretPosition, userContext, ownerUserContext, 
                includeSearchHistory, includeSavedSearches, delimiter, wrapper, autoCompleteCache, 
                parser, doMarkQuery, isSelectItem, searchQueryMarkStyleByType, baseDirectory, trimSavedSearchImgPrefix);
    }

    /**
     * Marks a query with logging enabled; the helper's two-argument form fills in the remaining
     * settings.
     */
    public static String[] getQueryMarking(String query) {
        return SearchAutoCompleteHelper.getQueryMarking(query, true);
    }
    
    /**
     * No parser (null), the default style map and isRunSearch false are passed with the caller's
     * logging choice.
     */
    public static String[] getQueryMarking(String query, boolean writeToLog) {
        return SearchAutoCompleteHelper.getQueryMarking(query, null, getSearchQueryMarkStyleByType(), false, writeToLog);
    }
    
    /**
     * isRunSearch false; the logging choice is left to the helper's four-argument form.
     */
    public static String[] getQueryMarking(String query, AutoCompleteSearchQueryParser parser, HashMap<Integer, String> searchQueryMarkStyleByType) {
        return SearchAutoCompleteHelper.getQueryMarking(query, parser, searchQueryMarkStyleByType, false);
    }
    
    /**
     * Logging is turned on for this form.
     */
    public static String[] getQueryMarking(String query, AutoCompleteSearchQueryParser parser, HashMap<Integer, String> searchQueryMarkStyleByType, boolean isRunSearch) {
        return SearchAutoCompleteHelper.getQueryMarking(query, parser, searchQueryMarkStyleByType, isRunSearch, true);
    }
    
    public static String[] getQueryMarking(String query, AutoCompleteSearchQueryParser parser, HashMap<Integer, String> searchQueryMarkStyleByType, boolean isRunSearch, boolean writeToLog) {
        return SearchAutoCompleteHelper.getQueryMarking(
                query, parser, searchQueryMarkStyleByType, isRunSearch, writeToLog);
    }
    
    public static List getLogsAutoCompleteList(UserContext userContext, HashSet logIncludes) {
        return SearchAutoCompleteHelper.getLogsAutoCompleteList(userContext, logIncludes);
    }
    
    public static List getModulesAutoCompleteList(UserContext userContext, HashSet moduleIncludes) {
        return SearchAutoCompleteHelper.getModulesAutoCompleteList(userContext, moduleIncludes);
    }
    
    public static List getMetaDatasAutoCompleteList(UserContext userContext, HashSet metaDataIncludes) {
        return SearchAutoCompleteHelper.getMetaDatasAutoCompleteList(userContext, metaDataIncludes);
    }
    
    public static List getHostsAutoCompleteList(UserContext userContext, HashSet hostIncludes) {
        return SearchAutoCompleteHelper.getHostsAutoCompleteList(userContext, hostIncludes);
    }
    
    /**
     * The owner user context is null here; the next overload lets the caller give one.
     */
    public static HashMap createAutoCompleteCache(HttpSession session, UserContext userContext) { 
        return SearchAutoCompleteHelper.createAutoCompleteCache(session, userContext, null);
    }
        
    public static HashMap createAutoCompleteCache(HttpSession session, UserContext userContext, UserContext ownerUserContext) { 
        return SearchAutoCompleteHelper.createAutoCompleteCache(session, userContext, ownerUserContext);
    }
    
    public static HashMap createAutoCompleteCache(HttpSession session, AutoCompleteCacheRequest autoCompleteCacheRequest) {
        return SearchAutoCompleteHelper.createAutoCompleteCache(session, autoCompleteCacheRequest);
    }
    
    public static HashMap createAutoCompleteCache(AutoCompleteCacheRequest request) {
        return SearchAutoCompleteHelper.createAutoCompleteCache(request);
    }
    
    public static List getAutoCompleteListFromCache(HashMap autoCompleteCache, String type, UserContext userContext) {
        return SearchAutoCompleteHelper.getAutoCompleteListFromCache(autoCompleteCache, type, userContext);
    }

    /**
     * Builds three regular marks spanning 0 to 10, 20 to 30 and 40 to 50, and one error mark
     * spanning 10 to 45, which touches the end of the first, covers the second and overlaps the
     * third; getUnitedMarksList merges the two lists and each merged mark is printed.
     */
    public static void main(String[] args){
        List<AutoCompleteSearchQueryMark> marksList = new ArrayList<AutoCompleteSearchQueryMark>();
        AutoCompleteSearchQueryMark mark = new AutoCompleteSearchQueryMark();
        mark.setStartPos(0);
        mark.setEndPos(10);
        marksList.add(mark);
        mark = new AutoCompleteSearchQueryMark();
        mark.setStartPos(20);
        mark.setEndPos(30);
        marksList.add(mark);
        mark = new AutoCompleteSearchQueryMark();
        mark.setStartPos(40);
        mark.setEndPos(50);
        marksList.add(mark);
        List<AutoCompleteSearchQueryMark> errorMarksList = new ArrayList<AutoCompleteSearchQueryMark>();
        AutoCompleteSearchQueryMark errorMark = new AutoCompleteSearchQueryMark();
        errorMark.setStartPos(10);
        errorMark.setEndPos(45);
        errorMark.setError("ERROR");
        errorMarksList.add(errorMark);
        List<AutoCompleteSearchQueryMark> list = SearchAutoCompleteHelper.getUnitedMarksList(marksList, errorMarksList);
        for (int i = 0; i < list.size(); i++) {
            System.out.println(list.get(i));
        }
        // System.exit ends the JVM with status 0 even if other non-daemon threads are still
        // running.
        System.exit(0);
    }
    
    /**
     * Shortens a value holding SEARCH_AND_FILTER_COLOR highlight spans to snippets around each
     * highlight. For every span it keeps the word the span is glued to, about
     * NUMBER_OF_PADDING_CHARS characters of context on each side widened to whole words, and puts
     * "..." where text was skipped. A value without highlights is cut by getPaddingString to its
     * opening words. Any bounds problem or exception logs an error and returns the input
     * unchanged.
     */
    public static String getShortColumn(String value) {
        StringBuffer result = new StringBuffer();
        // tmp is the part still to scan; after each highlight it is cut to the text past the
        // snippet, so every index inside the loop is relative to tmp, not to value.
        String tmp = value;
        try {
            int index = tmp.indexOf("<span class=\"SEARCH_AND_FILTER_COLOR\">");
            if (index != -1) {
                // first class
                int firstBeforeIndex = -1;
                // firstBeforeIndex records where the first snippet's left context stopped in the
                // original value, because only on the first pass is tmp equal to value; it is used
                // after the loop to prepend the value's opening words.
                while (index != -1) {
                    // beforeStrBuffer = the added string from before the class - beforeIndex start of substring from the end
                    StringBuffer beforeStrBuffer = new StringBuffer();
                    int beginIndex = index;
                    int origBeginIndex = index;
                    // Walk left from the span tag over non-space characters so the word glued to
                    // the highlight stays whole; for tmp "x id=<span ...>" the text "id=" is taken
                    // and beginIndex moves to its first character.
                    while (beginIndex > 0 && tmp.charAt(beginIndex - 1) != ' ') {
                        beginIndex--;
                        beforeStrBuffer.insert(0, tmp.charAt(beginIndex));
                    }
                    String beforeTmp = "";
                    // Bounds guard; this and the later guards make the method give up and return
                    // the input unchanged.
                    if (beginIndex < 0 || beginIndex >= tmp.length()) {
                        log.error("Failed to get short column value of string " + value);
                        return value;
                    }
                    beforeTmp = tmp.substring(0, beginIndex);
                    // If the text before the snippet has a KNOWLEDGE_ span opened after the last
                    // highlight span and not closed yet, the snippet start moves back to that
                    // opening tag, so the markup copied into the result keeps both the opening and
                    // the closing tag.
                    int prevBeginIndex = beforeTmp.lastIndexOf("<span class=\"SEARCH_AND_FILTER_COLOR\">");
                    int prevBeginKnowledgeIndex = beforeTmp.lastIndexOf("<span class=\"KNOWLEDGE_");
                    int prevEndIndex = beforeTmp.lastIndexOf("</span>");
                    if ((prevEndIndex == -1 || prevEndIndex < prevBeginKnowledgeIndex) && prevBeginKnowledgeIndex > prevBeginIndex) {
                        if (prevBeginKnowledgeIndex < 0 || prevBeginKnowledgeIndex > beginIndex || beginIndex >= tmp.length()) {
                            log.error("Failed to get short column value of string " + value);
                            return value;
                        }
                        beforeStrBuffer.insert(0, tmp.substring(prevBeginKnowledgeIndex, beginIndex));
                        beginIndex = prevBeginKnowledgeIndex;
                    }
                    // afterStrBuffer = the added string from after the class - afterIndex end of substring from the beginning
                    StringBuffer afterStrBuffer = new StringBuffer();
                    // Find the end of the highlight's closing tag; when another </span> comes
                    // before the next highlight opens, it is included too, which closes an
                    // enclosing span such as the KNOWLEDGE_ one taken in above.
                    int endIndex = tmp.indexOf("</span>", origBeginIndex);
                    endIndex += "</span>".length();
                    int nextBeginIndex = tmp.indexOf("<span class=\"SEARCH_AND_FILTER_COLOR\">", endIndex);
                    int nextEndIndex = tmp.indexOf("</span>", endIndex);
                    if (nextEndIndex != -1 && (nextEndIndex < nextBeginIndex || nextBeginIndex == -1)) {
                        endIndex = nextEndIndex + "</span>".length();
                    }
                    // origEndIndex marks the end of the markup copied verbatim as the inside part;
                    // afterStrBuffer then takes the rest of the word following it, up to the next
                    // space, stopping one character short of the end of tmp.
                    int origEndIndex = endIndex; 
                    while (endIndex < tmp.length() - 1 && tmp.charAt(endIndex) != ' ') {
                        afterStrBuffer.append(tmp.charAt(endIndex));
                        endIndex++;
                    }
                    // beforeStr = string before the class 
                    String beforeStr = "";
                    if (beginIndex < 0 || beginIndex >= tmp.length()) {
                        log.error("Failed to get short column value of string " + value);
                        return value;
                    }
                    // beforeStr is all text left of the snippet start; the first loop copies up to
                    // NUMBER_OF_PADDING_CHARS characters of it leftwards, stopping at a newline,
                    // and the second finishes the partly taken word up to a space or newline.
                    beforeStr = tmp.substring(0, beginIndex);
                    int beforeIndex = beforeStr.length() - 1;
                    if (beginIndex > 0) {
                        while (beforeIndex > 0 
                                && beforeStr.charAt(beforeIndex) != '\n'
                                && beforeStrBuffer.length() < NUMBER_OF_PADDING_CHARS) {
                            beforeStrBuffer.insert(0, beforeStr.charAt(beforeIndex));
                            beforeIndex--;
                        }
                        // Example: for tmp "aaa bbb " followed by the span, the character before
                        // the tag is a space, so no glued word is taken; the first loop copies
                        // indexes 7 down to 1, stops at index 0, and the else branch adds index 0,
                        // giving "aaa bbb " with beforeIndex 0, so no opening words are prepended
                        // later.
                        if (beforeIndex > 0) {
                            while (beforeIndex >= 0 
                                    && beforeStr.charAt(beforeIndex) != '\n'
                                    && beforeStr.charAt(beforeIndex) != ' ') {
                                beforeStrBuffer.insert(0, beforeStr.charAt(beforeIndex));
                                beforeIndex--;
                            }
                        } else {
                            beforeStrBuffer.insert(0, beforeStr.charAt(beforeIndex));
                        }
                        // Only the first snippet decides where the prefix from getPaddingString
                        // must end.
                        if (result.length() == 0)
                            firstBeforeIndex = beforeIndex;
                    } else {
                        // A highlight at the very start of tmp has no left context.
                        firstBeforeIndex = 0;
                    }
                    // afterStr = string after the class
                    String afterStr = "";
                    if (endIndex < 0 || endIndex >= tmp.length()) {
                        log.error("Failed to get short column value of string " + value);
                        return value;
                    }
                    // Context after the snippet is copied rightwards up to the padding limit,
                    // halting at a newline or where a later "<span" begins, so the next highlight
                    // is left for the next pass; the second loop then finishes the word up to a
                    // space.
                    afterStr = tmp.substring(endIndex, tmp.length());
                    int afterIndex = 0;
                    if (endIndex < tmp.length() - 1) {
                        while (afterIndex < afterStr.length()
                                && afterStr.charAt(afterIndex) != '\n'
                                && (afterIndex < afterStr.indexOf("<span", afterIndex) || afterStr.indexOf("<span", afterIndex) == -1)
                                && afterStrBuffer.length() < NUMBER_OF_PADDING_CHARS) {
                            afterStrBuffer.append(afterStr.charAt(afterIndex));
                            afterIndex++;
                        }
                        if (afterIndex < afterStr.length()) {
                            while (afterIndex < afterStr.length()
                                    && afterStr.charAt(afterIndex) != '\n'
                                    && (afterIndex < afterStr.indexOf("<span", afterIndex) || afterStr.indexOf("<span", afterIndex) == -1)
                                    && afterStr.charAt(afterIndex) != ' ') {
                                afterStrBuffer.append(afterStr.charAt(afterIndex));
                                afterIndex++;
                            }
                        }
                    }
                    String before = beforeStrBuffer.toString();
                    String inside = tmp.substring(origBeginIndex, origEndIndex);
                    String after = afterStrBuffer.toString();
                    // Snippets after the first are preceded by "..." when their left context was
                    // cut short (beforeIndex above 0); a snippet gets a trailing "..." when tmp
                    // continues past endIndex.
                    if (before.length() > 0) {
                        if (beforeIndex > 0 && result.length() > 0)
                            result.append("...");
                        result.append(before);
                    }
                    result.append(inside);
                    if (after.length() > 0) {
                        result.append(after);
                        if (endIndex < tmp.length() - 1)
                            result.append("...");
                    }
                    if (endIndex < 0 || endIndex >= tmp.length()) {
                        log.error("Failed to get short column value of string " + value);
                        return value;
                    }
                    // Scanning goes on from endIndex, the end of the word that follows the
                    // highlight.
                    tmp = tmp.substring(endIndex);
                    index = tmp.indexOf("<span class=\"SEARCH_AND_FILTER_COLOR\">");
                }
                // When the first snippet's context stopped short of the value's start, the value's
                // opening words are placed first, with "..." if a gap remains.
                if (firstBeforeIndex > 0)
                    result.insert(0, getPaddingString(value, firstBeforeIndex));
            } else {
                // No highlight at all: keep only the opening words of the whole value.
                result.append(getPaddingString(value, value.length()));
            }
        }catch(Exception e) {
            String message = "Failed to get short column value";
            if(DO_PRINT_LONG_VALUE) {
                message += ", long value is:\n"+value;
            }
            log.error(message, e);
            return value;
        }
        return result.toString();
    }
    
    /**
     * Takes the start of originalString, stopping at NUMBER_OF_CHARS_IN_BEGINING_OF_COLUMN
     * characters or at referenceIndex; if stopped early it finishes the current word and one
     * following space, which may run past referenceIndex, and appends "..." when referenceIndex
     * was not reached. Example with limit 20 and referenceIndex 27 on "hello world foo bar baz
     * qux": the first loop takes "hello world foo bar ", the second adds "baz", the space at 23 is
     * added, and since 24 is below 27 the result is "hello world foo bar baz ...".
     */
    private static String getPaddingString(String originalString, int referenceIndex) {
        StringBuffer result = new StringBuffer();
        StringBuffer beginingBuffer = new StringBuffer();
        int beginingIndex = 0;
        while (beginingIndex < originalString.length() && beginingIndex < referenceIndex
                && beginingBuffer.length() < NUMBER_OF_CHARS_IN_BEGINING_OF_COLUMN) {
            beginingBuffer.append(originalString.charAt(beginingIndex));
            beginingIndex++;
        }
        if (beginingIndex < originalString.length() && beginingIndex < referenceIndex) {
            while (beginingIndex < originalString.length()
                    && (originalString.charAt(beginingIndex) != '\n')
                    && (originalString.charAt(beginingIndex) != ' ')) {
                beginingBuffer.append(originalString.charAt(beginingIndex));
                beginingIndex++;
            }
            if (beginingIndex < originalString.length() && 
                    originalString.charAt(beginingIndex) == ' ') {
                beginingBuffer.append(originalString.charAt(beginingIndex));
                beginingIndex++;
            }
        }
        result.append(beginingBuffer.toString());
        if (beginingIndex < referenceIndex) 
            result.append("...");
        return result.toString();
    }
    
    public static SavedSearch updateModelBySavedSearch(String searchTerm, UserContext userContext, SearchModel model) {
        return SavedSearchHelper.updateModelBySavedSearch(searchTerm, userContext, model);
    }
    
    public static String getSavedSearchSearchTerm(String searchTerm, UserContext userContext) {
        return SavedSearchHelper.getSavedSearchSearchTerm(searchTerm, userContext);
    }
    
    /**
     * exactMatch defaults to false.
     */
    public static SavedSearch getSavedSearchBySearchTerm(String searchTerm, UserContext userContext) {
        return SavedSearchHelper.getSavedSearchBySearchTerm(searchTerm, userContext, false);
    }
    
    public static SavedSearch getSavedSearchBySearchTerm(String searchTerm, 
            UserContext userContext, boolean exactMatch) {
        return SavedSearchHelper.getSavedSearchBySearchTerm(searchTerm, userContext, exactMatch);
    }
    
    public static SavedSearch getSavedSearchByName(String name, UserContext userContext, boolean exactMatch) {
        return SavedSearchHelper.getSavedSearchByName(name, userContext, exactMatch);
    }
    
    public static JGraphImageDescriptor getJGraphImageDescriptor(SearchTransactionRequest searchTransactionRequest, 
            boolean addUIProperties, int width, int height, String bgColor, int maxVertexPerLine) {
        // No image path is passed (null).
        return JGraphHelper.getJGraphImageDescriptor(searchTransactionRequest, addUIProperties, width, height, bgColor, maxVertexPerLine, null);
    }
    
    public static JGraphImageDescriptor getJGraphImageDescriptor(SearchTransactionRequest searchTransactionRequest, 
            boolean addUIProperties, int width, int height, String bgColor, 
            int maxVertexPerLine, String imagePath) {
        return JGraphHelper.getJGraphImageDescriptor(
                    searchTransactionRequest, addUIProperties, width, height, bgColor, maxVertexPerLine, imagePath);
    }
    
    public static HashMap createNodeNamesColorsMap(SearchDataModelTransactionsMeta meta) {
        return JGraphHelper.createNodeNamesColorsMap(meta);
    }
    
    public static String createTransactionGraphMappingString(
            JGraphImage graphImg, String baseDirectory, boolean enableMouseActions, 
            String rowId, int transactionIndex) {
        // No transaction display is passed (null).
        return JGraphHelper.createTransactionGraphMappingString(
                graphImg, baseDirectory, enableMouseActions, rowId, transactionIndex, null);
    }
    
    public static String createTransactionGraphMappingString(
            JGraphImage graphImg, String baseDirectory, boolean enableMouseActions, 
            String rowId, int transactionIndex, TransactionDisplay transactionDisplay) {
        return JGraphHelper.createTransactionGraphMappingString(
                graphImg, baseDirectory, enableMouseActions, rowId, transactionIndex, transactionDisplay);
    }
    
    public static ZalmeRioChartModel getAnalyticsModelChartModel(SearchModel model, SearchPlusAnalyticsModel analyticsModel, String key, UserContext userContext) {
        return SearchAnalyticsHelper.getAnalyticsModelChartModel(model, analyticsModel, key, userContext);
    }
    
    public static SearchResult createAnalyticsSearchResult(SearchPlusModel searchPlusModel, SearchPlusAnalyticsModel analyticsModel, String key, UserContext userContext) {
        return SearchAnalyticsHelper.createAnalyticsSearchResult(searchPlusModel, analyticsModel, key, userContext);
    }
    
    /**
     * Reads the encoded actions and their count from request parameters and runs the full overload
     * with old-style parameters on, the old date calendar and no search config.
     */
    public static SearchViewUIResponse updateSearchModel(HttpServletRequest request) {
        String actionsString = request.getParameter("actionsString");
        String actionsCount = request.getParameter("actionsCount");
        return updateSearchModel(request, actionsString, actionsCount, true, false, null);
    }
    
    /**
     * Variant fed by a SearchParams object; its config selects which stored search model is used.
     */
    public static SearchViewUIResponse updateSearchModel(HttpServletRequest request, SearchParams params, boolean includeOldParams, boolean useNewDateCalender) {
        return updateSearchModel(request, params.getActionsString(), params.getActionsCount(), includeOldParams, useNewDateCalender, params.getConfig());
    }
        
    /**
     * Applies each parsed action in turn to the request's search model, collecting in
     * updateSearchModelRequest what must be refreshed, then builds the UI state and the response
     * from the model and those flags. Values such as base directory, window size, response id,
     * action and PDF flag are overwritten by every action, so the last action's values, null
     * included, are the ones reported. A blocked search ends the call early with an error
     * response; otherwise each action triggers at most one model update, a full updateModel or a
     * lighter updateCurrentResult.
     */
    public static SearchViewUIResponse updateSearchModel(HttpServletRequest request, String actionsString, String actionsCount, 
            boolean includeOldParams, boolean useNewDateCalender, SearchConfigWrapper config) {
        UserContext userContext = UserEnvironment.getUserContext(request);
        SearchUIStateRequest uiStateRequest = new SearchUIStateRequest();
        UpdateSearchModelRequest updateSearchModelRequest = new UpdateSearchModelRequest();
        List<Properties> actionsList = new ArrayList<Properties>();
        // Fills actionsList with one Properties object per parsed action.
        SearchParseActionStringHelper.parseActionStrings(actionsString, actionsList);
        // The model is looked up under the config's search id, or under the placeholder id when
        // there is no config; a new model built below is stored under the same id, so the next
        // call finds it.
        SearchModel model = MultiSearchModelHelper.getSearchModelFromRequest(request, config != null ? config.getSearchId() : MultiSearchModelHelper.DUMMY_STRING_REPLACE_WITH_ID);
        UpdateSearchModelRequestHelper.initUpdateRequest(updateSearchModelRequest);
        String baseDirectory = null;
        String lastWindowWidthStr = null;
        int lastWindowWidth = -1;
        String lastWindowHeightStr = null;
        int lastWindowHeight = -1;
        String lastResponseId = null;
        String lastAction = null;
        String lastIsExportToPdf = null;
        // The searchId header is given to newly built models and to updateModel.
        String searchId = request.getHeader("searchId");
        for(int i=0;i<actionsList.size();i++) {
            Properties paramsMap = actionsList.get(i);
            // base directory
            if (includeOldParams) {
                // Only with old-style parameters are layout values read; each action replaces
                // them, with null when the action lacks them.
                baseDirectory = paramsMap.getProperty("baseDirectory");
                lastWindowWidthStr = paramsMap.getProperty("windowWidth");
                lastWindowHeightStr = paramsMap.getProperty("windowHeight");
            }
            // export PDF
            lastIsExportToPdf = paramsMap.getProperty("isExportToPdf");
            // create new model
            String resetModelStr = paramsMap.getProperty("resetModel");
            // resetModel is true only for the exact text "true"; the current model is reset and
            // dropped so a fresh one is built just below.
            boolean resetModel = resetModelStr != null && resetModelStr.equals("true");
            if(resetModel && model != null) {
                model.reset();
                model = null;
            }
            // A new model starts with search history enabled, the engine's default display time
            // filter, the caller's user and config, and is stored back into the request.
            if(model == null) {
                model = SearchModel.createBuilder().addToSearchHistory(true).setSearchId(searchId).build();
                SearchEngineConfiguration searchEngineConfiguration = SearchEngineManager.getInstance().getConfiguration();
                DateFilter defaultDisplayDateFilter = SearchEngineConfigurationHelper.getDefaultDisplayDateFilter(model, searchEngineConfiguration);
                model.setTimeFilter(defaultDisplayDateFilter);
                model.setUserContext(userContext);
                model.setConfig(config);
                MultiSearchModelHelper.updateModelInRequest(request, model, config == null ? MultiSearchModelHelper.DUMMY_STRING_REPLACE_WITH_ID : config.getSearchId());
            }
            // responseId
            String responseId = paramsMap.getProperty("responseId");
            lastResponseId = responseId;
            // action
            String action = paramsMap.getProperty("action");
            String actionType = null;
            lastAction = action;
            // data view mode
            String dataViewModeStr = paramsMap.getProperty("dataViewMode");
            if(action != null) {
                // updateView changes nothing in the model; it only asks for the search state to be
                // sent again.
                if(action.equals("updateView")) {
                    updateSearchModelRequest.setOngoingAction(true);
                    updateSearchModelRequest.setNeedToUpdateSearchState(true);
                } else {
                    // Every other action starts with both update flags cleared; the cases below
                    // set them again as needed.
                    updateSearchModelRequest.setDoUpdateModel(false);
                    updateSearchModelRequest.setDoUpdateCurrentResult(false);
                    boolean writeAudit = true;
                    boolean refreshSearchHistory = false;
                    boolean isEmptySearchTerm = false;
                    String searchTerm = paramsMap.getProperty("searchTerm");
                    // Turns non-breaking spaces from the browser into plain spaces and trims, so
                    // an all-space term counts as empty below.
                    searchTerm = escapeNbsp(searchTerm);
                    if(StringUtil.isNotEmpty(searchTerm)) {
                        SearchQueryParseResponse searchQueryParseResponse = null;
                        // check if need to updateModelBySavedSearch
                        SavedSearch savedSearch = updateModelBySavedSearch(searchTerm, userContext, model);
                        if (savedSearch != null) {
                            searchTerm = UpdateSearchModelRequestHelper.handleSavedSearch(updateSearchModelRequest, savedSearch);
                        } else {
                            // not a saved search 
                            String tmpSearchTerm = ZalmerioUtil.replaceWithEnvVariables(searchTerm, true);
                            // Environment variables in the term have been replaced; when anything
                            // changed, the typed text is kept as the model's original term,
                            // otherwise that field is cleared.
                            if (tmpSearchTerm.equals(searchTerm)) {
                                // searchTerm is without replacements
                                model.setOriginalSearchTerm(null);
                            } else {
                                // searchTerm is with replacements
                                model.setOriginalSearchTerm(searchTerm);
                                searchTerm = tmpSearchTerm;
                            }
                            // A configured default search scope is added when the term has no " in
                            // " clause, or when a quote follows its " in " and the parsed term has
                            // no error and no sources. Example: term "error | count" with scope
                            // "myLogs" splits into "error " and "| count", the scope becomes "in
                            // myLogs", no extra space is needed and the term becomes "error in
                            // myLogs | count".
                            String defaultSearchScope = Configuration.getInstance().
                                    getPropertiesManager().getProperty("zalmerio.eye.search.defaultSearchScope", null);
                            if (StringUtil.isTrimmedNotEmpty(defaultSearchScope)) {
                                int indexOfIn = searchTerm.toLowerCase().indexOf(" in ");
                                // The parse response is computed only inside this condition and is
                                // later handed to handleBlockSearch; because || stops early, it
                                // stays null when the term has no " in ".
                                if ((indexOfIn == -1
                                        || ((searchTerm.indexOf("\"", indexOfIn + 4) != -1) &&     
                                            (searchQueryParseResponse = SearchUtil.getSearchQueryParseResponse(userContext, searchTerm)).getErrorMessage() == null 
                                            && (searchQueryParseResponse.getSourcesToQueries() == null || 
                                            searchQueryParseResponse.getSourcesToQueries().isEmpty())))) {
                                    String[] searchQueryParts = getSearchQueryParts(searchTerm);
                                    if (searchQueryParts != null) {
                                        // The test is on the trimmed lower-case scope, so a scope
                                        // already written as "In x" or "in x" is not prefixed
                                        // again.
                                        if (!defaultSearchScope.trim().toLowerCase().startsWith("in")) {
                                            defaultSearchScope = "in " + defaultSearchScope;
                                        }
                                        // A space is inserted only when the simple part does not
                                        // already end with one.
                                        if (!searchQueryParts[0].endsWith(" ")) {
                                            defaultSearchScope = " " + defaultSearchScope;
                                        }
                                        searchTerm = searchQueryParts[0] + defaultSearchScope + " " + searchQueryParts[1]; 
                                    }
                                }
                            }
                        }
                        // A blocked search ends the whole batch: later actions are not applied and
                        // the error response is built from the values gathered so far.
                        BlockSearchWrapper blockSearchWrapper = BlockSearchHelper.
                                handleBlockSearch(userContext, model, paramsMap, action, searchTerm, searchQueryParseResponse);
                        if (blockSearchWrapper.isBlockSearch()) {
                            return SearchViewUIErrorHelper.getResponse(
                                    actionsCount, includeOldParams, model, 
                                    updateSearchModelRequest.isOngoingAction(), 
                                    updateSearchModelRequest.isNeedToStartSearchInProgressIndicator(), 
                                    baseDirectory, lastWindowWidthStr, lastWindowWidth, 
                                    lastWindowHeightStr, lastWindowHeight, lastAction, lastIsExportToPdf, 
                                    blockSearchWrapper.getBlockSearchErrorTitle(), blockSearchWrapper.getBlockSearchErrorMessage());
                        }
                        // For search the new term replaces the current one outright.
                        if(action.equals("search")) {
                            model.setSearchTerm(searchTerm);
                            UpdateSearchModelRequestHelper.handleActionSearch(updateSearchModelRequest);
                        } else if (action.equals("changeFixedInterval") || 
                                action.equals("changeCalendar")) {
                            // check if need to remove all filters
                            if (model.isEmptySearch()) {
                                model.setSearchTerm(searchTerm);
                                updateSearchModelRequest.setNeedToRemoveAllFilters(true);
                            } else {
                                // For interval and calendar changes the term is compared with the
                                // model's current term; a changed term, or a model with an empty
                                // search, replaces the term and drops all filters.
                                String current = model.getSearchTerm(false, false, false);
                                if(searchTerm != null && !searchTerm.equals(current)) {
                                    model.setSearchTerm(searchTerm);
                                    updateSearchModelRequest.setNeedToRemoveAllFilters(true);
                                }
                            }
                            UpdateSearchModelRequestHelper.handleIntervalOrCalendar(updateSearchModelRequest);
                        }
                    } else {
                        // An empty term only matters for these three actions: they continue with
                        // an empty term and write no audit entry, and a fixed interval change then
                        // refreshes just the time menu.
                        if (action.equals("search") || action.equals("changeFixedInterval") ||
                                action.equals("changeCalendar")) {
                            // empty_search action
                            isEmptySearchTerm = true;
                            searchTerm = "";
                        }
                    }
                    // Filters are removed before the action runs, so the action works on the new
                    // term without old filters.
                    if(updateSearchModelRequest.isNeedToRemoveAllFilters()) {
                        model.removeAllFilters();
                    }
                    // action is not null here; an action with no matching case leaves the model
                    // unchanged, though the audit entry below is still written for a non-empty
                    // term.
                    switch(action) {
                        case "loadData":
                            // loadData refreshes only when the model already holds a search.
                            if(!model.isEmptySearch()) {
                                UpdateSearchModelRequestHelper.handleLoadData(updateSearchModelRequest);
                            }
                            break;
                        case "search":
                            // A new search refreshes the history cache afterwards, clears any zoom
                            // and requests a full model update.
                            refreshSearchHistory = true;
                            model.resetZoomModel(true);
                            updateSearchModelRequest.setDoUpdateModel(true);
                            updateSearchModelRequest.setHasSearchAction(true);
                            updateSearchModelRequest.setOngoingAction(true);
                            updateSearchModelRequest.setNeedToUpdateSearchRequestState(true);
                            break;
                        case "changeViewType":
                            // View changes write no audit entry; an empty viewType leaves the
                            // model unchanged.
                            String viewType = paramsMap.getProperty("viewType");
                            if(viewType != null && viewType.length() > 0) {
                                model.setViewType(viewType);
                                writeAudit = false;
                                UpdateSearchModelRequestHelper.handleChangeViewType(updateSearchModelRequest);
                            }
                            break;
                        case "changeViewGroupType":
                            String viewGroupType = paramsMap.getProperty("viewGroupType");
                            if(viewGroupType != null && viewGroupType.length() > 0) {
                                model.setViewGroupType(viewGroupType);
                                writeAudit = false;
                                UpdateSearchModelRequestHelper.handleChangeViewGroupType(updateSearchModelRequest);
                            }
                            break;
                        case "changeOptionSelection":
                            String optionKey = paramsMap.getProperty("optionKey");
                            String isSelectedStr = paramsMap.getProperty("isSelected");
                            if (StringUtil.isNotEmpty(optionKey) && StringUtil.isNotEmpty(isSelectedStr)) {
                                boolean isSelected = isSelectedStr.equals("true");
                                model.setOptionSelection(optionKey, isSelected);
                                // Turning the simpleSearchLayer;Filter option on or off also turns
                                // the knowledge option off and sets dashboard analysis to match,
                                // then asks for the current result to be rebuilt.
                                if (optionKey.equals("simpleSearchLayer;Filter")) {
                                    model.setOptionSelection("simpleSearchLayer;knowledge", false);
                                    model.setDashboardAnalysisActive(isSelected);
                                    updateSearchModelRequest.setDoUpdateCurrentResult(true);
                                    updateSearchModelRequest.setNeedToUpdateDashboardAnalysisActiveViewState(true);
                                    UpdateSearchModelRequestHelper.handleOngoingAction(updateSearchModelRequest);
                                }
                                writeAudit = false;
                                UpdateSearchModelRequestHelper.handleChangeViewGroupType(updateSearchModelRequest);
                            }
                            break;
                        case "changeFixedInterval":
                            // An interval change clears zoom; in live mode the view is forced to a
                            // line chart with summary grouping.
                            model.resetZoomModel();
                            String fixedInterval = paramsMap.getProperty("fixedInterval");
                            String roundMinTimeToZeroStr = paramsMap.getProperty("roundMinTimeToZero");
                            // roundMinTimeToZero is true only for the exact text "true".
                            boolean roundMinTimeToZero = roundMinTimeToZeroStr != null && roundMinTimeToZeroStr.equals("true");
                            if(StringUtil.isNotEmpty(fixedInterval)) {
                                model.setFixedInterval(fixedInterval, roundMinTimeToZero);
                                if (model.isLive()) {
                                    model.setViewType("line");
                                    model.setViewGroupType("summary");
                                }
                                // With an empty term only the time menu is refreshed; otherwise
                                // the whole model is updated.
                                if (isEmptySearchTerm) {
                                    updateSearchModelRequest.setUpdateOnlyTimeMenu(true);
                                } else {
                                    updateSearchModelRequest.setDoUpdateModel(true);
                                }
                                UpdateSearchModelRequestHelper.handleChangeFixedInterval(updateSearchModelRequest);
                            }
                            break;
                        case "changeCalendar":
                            model.resetZoomModel();
                            UpdateSearchModelRequestHelper.handleChangeCalendar(
                                    updateSearchModelRequest, useNewDateCalender, model, paramsMap, isEmptySearchTerm);
                            break;
                        case "zoomInGraph":
                            // Zooming in needs both timestamps; without them only the flags are
                            // set and the current result is left as it is.
                            String startTimestampStr = paramsMap.getProperty("startTimestamp");
                            String endTimestampStr = paramsMap.getProperty("endTimestamp");
                            String isParentStr = paramsMap.getProperty("isParent");
                            if(startTimestampStr != null && startTimestampStr.length() > 0 && endTimestampStr != null && endTimestampStr.length() > 0) {
                                model.zoomInGraph(startTimestampStr, endTimestampStr, isParentStr);
                                updateSearchModelRequest.setDoUpdateCurrentResult(true);
                            }
                            writeAudit = false;
                            // handleZoom
                            updateSearchModelRequest.setNeedToUpdateDataState(true);
                            updateSearchModelRequest.setHasZoomAction(true);
                            UpdateSearchModelRequestHelper.handleUpdateFlags(updateSearchModelRequest);
                            break;
                        case "zoomOutGraph":
                            writeAudit = false;
                            model.zoomOutGraph();
                            updateSearchModelRequest.setDoUpdateCurrentResult(true);
                            // handleZoom
                            UpdateSearchModelRequestHelper.handleZoomOut(updateSearchModelRequest);
                            break;
                        case "previousGraphTime":
                            // resetZoomModel
                            model.resetZoomModel();
                            // Zoom is cleared before moving the graph window back; a full model
                            // update follows.
                            model.previousGraphTime();
                            updateSearchModelRequest.setDoUpdateModel(true);
                            UpdateSearchModelRequestHelper.handleChangeGraphTime(updateSearchModelRequest);
                            break;
                        case "nextGraphTime":
                            // resetZoomModel
                            model.resetZoomModel();
                            // Same as the previous case, moving the window forward.
                            model.nextGraphTime();
                            updateSearchModelRequest.setDoUpdateModel(true);
                            UpdateSearchModelRequestHelper.handleChangeGraphTime(updateSearchModelRequest);
                            break;
                        case "changeRecordsPerPage":
                            // A non-numeric value is ignored and leaves the page size as it was.
                            String recordsPerPageStr = paramsMap.getProperty("recordsPerPage");
                            if(recordsPerPageStr != null) {
                                try {
                                    int recordsPerPage = Integer.parseInt(recordsPerPageStr);
                                    model.setRecordsPerPage(recordsPerPage);
                                    updateSearchModelRequest.setDoUpdateCurrentResult(true);
                                    updateSearchModelRequest.setNeedToUpdateViewState(true);
                                } catch (Exception e) {}
                            }
                            break;
                        case "toggleDashboardAnalysis":
                            String dashboardAnalysisActiveStr = paramsMap.getProperty("dashboardAnalysisActive");
                            // Only the text "true" turns dashboard analysis on; anything else, a
                            // missing value included, turns it off.
                            boolean dashboardAnalysisActive = dashboardAnalysisActiveStr != null && dashboardAnalysisActiveStr.equals("true");
                            model.setDashboardAnalysisActive(dashboardAnalysisActive);
                            updateSearchModelRequest.setDoUpdateCurrentResult(true);
                            updateSearchModelRequest.setNeedToUpdateDashboardAnalysisActiveViewState(true);
                            UpdateSearchModelRequestHelper.handleOngoingAction(updateSearchModelRequest);
                            break;
                        case "toggleEventsCollapsed":
                            String eventsCollapsedStr = paramsMap.getProperty("eventsCollapsed");
                            boolean eventsCollapsed = eventsCollapsedStr != null && eventsCollapsedStr.equals("true");
                            model.setEventsCollapsed(eventsCollapsed);
                            updateSearchModelRequest.setDoUpdateCurrentResult(true);
                            updateSearchModelRequest.setNeedToUpdateAllEventsCollapsedViewState(true);
                            UpdateSearchModelRequestHelper.handleOngoingAction(updateSearchModelRequest);
                            break;
                        case "showPrevResultsGroup":
                            // Moving between page groups is honored only with old-style
                            // parameters.
                            if (includeOldParams) {
                                model.decreaseCurrentRecordsPageGroup();
                                updateSearchModelRequest.setDoUpdateCurrentResult(true);
                                UpdateSearchModelRequestHelper.handleOngoingAction(updateSearchModelRequest);
                            }
                            break;
                        case "showPrevResults":
                            model.decreaseCurrentRecordsPage();
                            updateSearchModelRequest.setDoUpdateCurrentResult(true);
                            UpdateSearchModelRequestHelper.handleOngoingAction(updateSearchModelRequest);
                            break;
                        case "showNextResults":
                            model.increaseCurrentRecordsPage();
                            updateSearchModelRequest.setDoUpdateCurrentResult(true);    
                            UpdateSearchModelRequestHelper.handleOngoingAction(updateSearchModelRequest);
                            break;
                        case "showNextResultsGroup":
                            if (includeOldParams) {
                                model.increaseCurrentRecordsPageGroup();
                                updateSearchModelRequest.setDoUpdateCurrentResult(true);
                                UpdateSearchModelRequestHelper.handleOngoingAction(updateSearchModelRequest);
                            }
                            break;
                        case "showPageResults":
                            // A missing or non-numeric page number is ignored.
                            String pageNumberStr = paramsMap.getProperty("pageNumber");
                            try { 
                                int pageNumber = Integer.parseInt(pageNumberStr);
                                model.setCurrentRecordsPage(pageNumber);
                                updateSearchModelRequest.setDoUpdateCurrentResult(true);
                                UpdateSearchModelRequestHelper.handleOngoingAction(updateSearchModelRequest);
                            } catch (Exception e) {}
                            break;
                        case "toggleLeftDiv":
                            String isDisplaySearchPlusStr = paramsMap.getProperty("isDisplaySearchPlus");
                            boolean isDisplaySearchPlus = isDisplaySearchPlusStr != null && isDisplaySearchPlusStr.equals("true");
                            model.setDisplaySearchPlus(isDisplaySearchPlus);
                            UpdateSearchModelRequestHelper.handleToggeleLeftDiv(updateSearchModelRequest);
                            break;
                        case "editSearch":
                            // editSearch picks a handler by actionType; a sourceKey starting with
                            // XPLG_LOAD_FROM_RESULT_ID or XPLG_LINK_TO overrides it and turns the
                            // action into a search on a rewritten term, and that changed action
                            // then also reaches updateModel and the audit text.
                            actionType = paramsMap.getProperty("actionType");
                            String sourceKey = paramsMap.getProperty("sourceKey");
                            boolean isOverride = false;
                            if (sourceKey != null) {
                                if (sourceKey.startsWith("XPLG_LOAD_FROM_RESULT_ID")) {
                                    actionType = "loadResultId";
                                    isOverride = true;
                                } else if (sourceKey.startsWith("XPLG_LINK_TO")) {
                                    actionType = "override";
                                    isOverride = true;
                                }
                            }
                            if(actionType != null) {
                                switch(actionType) {
                                    case "source":
                                        UpdateSearchModelRequestHelper.handleEditSearchSource(updateSearchModelRequest, model, paramsMap);
                                        break;
                                    case "simple":
                                        UpdateSearchModelRequestHelper.handleEditSearchSimple(updateSearchModelRequest, model, paramsMap);
                                        break;
                                    case "complex":
                                        UpdateSearchModelRequestHelper.handleEditSearchComplex(updateSearchModelRequest, model, paramsMap);
                                        break;
                                    case "override":
                                        model.removeAllFilters();
                                        action = "search";
                                        searchTerm = UpdateSearchModelRequestHelper.
                                                handleEditSearchOverride(updateSearchModelRequest, model, paramsMap, searchTerm, sourceKey);
                                        break;
                                    case "loadResultId":
                                        model.removeAllFilters();
                                        action = "search";
                                        searchTerm = UpdateSearchModelRequestHelper.
                                                handleEditSearchLoadResultId(updateSearchModelRequest, model, paramsMap, searchTerm, sourceKey);
                                        break;
                                    // clearFilter reads a further type value; an unknown or
                                    // missing type clears nothing.
                                    case "clearFilter":
                                        String type = paramsMap.getProperty("type");
                                        if(type != null) {
                                            switch(type) {
                                                case "all":
                                                    model.clearAllFilters();
                                                    UpdateSearchModelRequestHelper.handleEditSearchClearFilterAll(updateSearchModelRequest);
                                                    break;
                                                case "source":
                                                    UpdateSearchModelRequestHelper.handleEditSearchClearFilterSource(updateSearchModelRequest, model, paramsMap, type);
                                                    break;
                                                case "analytics":
                                                    UpdateSearchModelRequestHelper.handleEditSearchClearFilterAnalytics(updateSearchModelRequest, model, paramsMap);
                                                    break;
                                                case "eventTerm":
                                                case "analyticsLayer":
                                                    // This handler decides whether the audit entry is
                                                    // still written.
                                                    writeAudit = UpdateSearchModelRequestHelper.
                                                            handleEditSearchClearFilterAnalyticsLayerOrEventTerm(updateSearchModelRequest, model, paramsMap, writeAudit, type);
                                                    break;
                                                case "columns":
                                                    UpdateSearchModelRequestHelper.handleEditSearchClearFilterColumns(updateSearchModelRequest, model, paramsMap);
                                                    break;
                                            }
                                        }
                                        break;
                                }
                                // The common edit handling is skipped for the override and
                                // load-by-id forms, which continue as searches.
                                if(!isOverride) {
                                    UpdateSearchModelRequestHelper.handleEditSearchCommonPart(updateSearchModelRequest);
                                }
                            }
                            break;
                        case "loadMore":
                            // The load-more handler returns the actionType that is later passed to
                            // updateCurrentResult.
                            actionType = UpdateSearchModelRequestHelper.handleLoadMore(updateSearchModelRequest, model, paramsMap);
                            break;
                        case "pause":
                            // Pause asks for a full update and for the in-progress indicator;
                            // resume asks only for the update.
                            updateSearchModelRequest.setDoUpdateModel(true);
                            updateSearchModelRequest.setNeedToStartSearchInProgressIndicator(true);
                            break;
                        case "resume":
                            updateSearchModelRequest.setDoUpdateModel(true);
                            break;
                        case "markColor":
                            String color = paramsMap.getProperty("color");
                            String eventTerm = paramsMap.getProperty("eventTerm");
                            // Marks events matching eventTerm with the color; clearColor removes
                            // the marking for that color.
                            model.addColorMarkingFilter(color, eventTerm);
                            updateSearchModelRequest.setDoUpdateCurrentResult(true);
                            updateSearchModelRequest.setNeedToUpdateColorMarkingViewState(true);
                            UpdateSearchModelRequestHelper.handleOngoingAction(updateSearchModelRequest);
                            break;
                        case "clearColor":
                            color = paramsMap.getProperty("color");
                            model.removeColorMarkingFilter(color);
                            updateSearchModelRequest.setDoUpdateCurrentResult(true);
                            updateSearchModelRequest.setNeedToUpdateColorMarkingViewState(true);
                            UpdateSearchModelRequestHelper.handleOngoingAction(updateSearchModelRequest);
                            break;
                    }
                    // The client's data view mode is applied only when the model or its current
                    // result is about to be rebuilt; an unknown mode name is ignored.
                    if (dataViewModeStr != null &&
                            (updateSearchModelRequest.isDoUpdateModel() || updateSearchModelRequest.isDoUpdateCurrentResult())) { 
                        // update data view mode in model
                        DataViewMode dataViewMode = DataViewMode.getDataViewMode(dataViewModeStr);
                        if (dataViewMode != null) {
                            model.setDataViewMode(dataViewMode);
                        }
                    }
                    // A full update wins over a current-result refresh.
                    if(updateSearchModelRequest.isDoUpdateModel()) {
                        model.updateModel(action, userContext, searchId);
                    } else if(updateSearchModelRequest.isDoUpdateCurrentResult()) {
                        model.updateCurrentResult(action, actionType, userContext);
                    } 
                    // Audited actions record the time range formatted with htmlInputDateFormat as
                    // "min-max", or "all data" when no time filter is set.
                    if(writeAudit && !isEmptySearchTerm) {
                        String datesString = "";
                        if (model.getTimeFilter() != null) {
                            String dateFormat = Configuration.getInstance().getPropertiesManager().
                                    getProperty("htmlInputDateFormat", "MM/dd/yyyy HH:mm:ss");
                            SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
                            String minDateStr = sdf.format(model.getTimeFilter().getMinDate());
                            String maxDateStr = sdf.format(model.getTimeFilter().getMaxDate());
                            datesString = minDateStr + "-" + maxDateStr;
                        } else {
                            datesString = "all data";
                        }
                        AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, userContext, 
                                "VIEW", "view xposearch", "SEARCH_ENGINE", 
                                "search model was updated, action is " + action + 
                                ", dates range is " + datesString + ", search term is " + searchTerm );
                    }
                    // After a search the search history part of the session's autocomplete cache
                    // is rebuilt for the user.
                    if(refreshSearchHistory) {
                        AutoCompleteCacheRequest autoCompleteCacheRequest = new AutoCompleteCacheRequest();
                        autoCompleteCacheRequest.setUserContext(userContext);
                        autoCompleteCacheRequest.setIncludeSearchHistory(true);
                        createAutoCompleteCache(request.getSession(), autoCompleteCacheRequest);
                    }
                }
            }
        }
        if(model != null) {
            model.setRequesterType(1);
        }
        // Old-style callers get "../../" as base directory when no action supplied one.
        if (includeOldParams) {
            if (baseDirectory == null) {
                baseDirectory = "../../";
            }
        }
        // The search history view is refreshed only when a search ran and the model reports no
        // query error.
        if(updateSearchModelRequest.isHasSearchAction() && model != null && !model.isErrorQuery()) {
            updateSearchModelRequest.setNeedToUpdateSearchHistoryJsp(true);
        }
        // A JSP or chart state change means the search state must be sent too.
        if(updateSearchModelRequest.isNeedToUpdateSearchJspState() || updateSearchModelRequest.isNeedToUpdateSearchChartState()) {
            updateSearchModelRequest.setNeedToUpdateSearchState(true);
        }
        // Flags are copied into the UI state request; the current UI state is built from the model
        // under the last response id and action, and is also kept as request attribute
        // currentState.
        UpdateSearchModelRequestHelper.updateUiRequestWithFlags(uiStateRequest, updateSearchModelRequest);
        SearchUIState currentState = SearchUpdateStateHelper.getCurrentSearchUIState(
                lastResponseId, lastAction, updateSearchModelRequest.isOngoingAction(), model, uiStateRequest);
        request.setAttribute("currentState", currentState);
        SearchViewUIResponse response = new SearchViewUIResponse();
        response.setOngoingAction(updateSearchModelRequest.isOngoingAction());
        response.setRunning(currentState.isRunning());
        if (model != null) {
            response.setPaused(model.isPaused());
        }
        response.setActionsCount(actionsCount);
        if(currentState != null) {
            response.setResponseId(currentState.getResponseId());
            // Error fields are copied only when the state carries a search request state.
            if(currentState.getSearchRequestState() != null) {
                response.setEmptySearch(currentState.getSearchRequestState().isEmptySearch());
                response.setErrorQuery(currentState.getSearchRequestState().isErrorQuery());
                response.setErrorTitle(currentState.getSearchRequestState().getErrorTitle());
                response.setErrorMessage(currentState.getSearchRequestState().getErrorMessage());
                response.setErrorQueryStr(currentState.getSearchRequestState().getErrorQueryStr());
            }
        }
        response.setAction(lastAction);
        if (includeOldParams) {
            response.setBaseDirectory(baseDirectory);
            // Window sizes that fail to parse stay at -1.
            if (lastWindowWidthStr != null) {
                try {
                    lastWindowWidth = Integer.parseInt(lastWindowWidthStr);
                } catch (Exception e) {}
            } 
            response.setWindowWidth(lastWindowWidth);
            if (lastWindowHeightStr != null) {
                try {
                    lastWindowHeight = Integer.parseInt(lastWindowHeightStr);
                } catch (Exception e) {}
            } 
            response.setWindowHeight(lastWindowHeight);
        }
        response.setExportToPdf(lastIsExportToPdf);
        response.setNeedToStartSearchInProgressIndicator(updateSearchModelRequest.isNeedToStartSearchInProgressIndicator());
        response.setUpdateOnlyTimeMenu(updateSearchModelRequest.isUpdateOnlyTimeMenu());
        response.setUiState(currentState);
        return response;
    }
        
    /**
     * Replaces the &nbsp; entity and the U+00A0 character with spaces and trims; null is returned
     * as null. Example: "&nbsp;error", a U+00A0, then "x " becomes "error x".
     */
    private static String escapeNbsp(String searchTerm) {
        if (searchTerm != null) {
            searchTerm = searchTerm.replace("&nbsp;", " ");
            searchTerm = searchTerm.replace("\u00A0", " ");
            searchTerm = searchTerm.trim();
        }
        return searchTerm;
    }
    
    /**
     * Increments a numeric response id: "5" gives "6" and "-1" gives "0"; a null or non-numeric id
     * gives "-1", because the failed parse leaves the initial value untouched.
     */
    public static String getNextResponseId(String responseId) {
        int nextResponseId = -1;
        try {
            nextResponseId = Integer.parseInt(responseId);
            nextResponseId++;
        }catch(Exception e) {
        }
        return String.valueOf(nextResponseId);
    }
    
    public static SearchUIPlusFilterState convertSelectedModelToUIPlusFilterState(SearchPlusSelectedModel selectedModel) {
        return SearchUpdateStateHelper.convertSelectedModelToUIPlusFilterState(selectedModel);
    }
    
    public static String getResultsSummaryString(SearchUISearchState searchState, SearchUIExecutionState executionState) {
        return SearchUpdateStateHelper.getResultsSummaryString(searchState, executionState);
    }
    
    /**
     * Adds DateUtil's offset for timeZone at that instant and returns a new Date; a null date or
     * zone, or a time of exactly -1, returns the input unchanged.
     */
    public static Date getTimeZoneDate(Date date, TimeZone timeZone) {
        if(date != null && timeZone != null) {
            long time = date.getTime();
            if(time != -1) {
                time += DateUtil.getTimeDiff(timeZone, time);
                date = new Date(time);
            }
        }
        return date;
    }
    
    /**
     * Form where every setting comes from request parameters.
     */
    public static SearchViewUIDataResponse getUIDataResponse(HttpServletRequest request) {
        return getUIDataResponse(request, null, null, null);
    }

    public static SearchViewUIDataResponse getUIDataResponse(HttpServletRequest request, GetDataParams getDataParams, Boolean shouldExportToPdf, Boolean shouldExportToCsv) {
        return getUIDataResponse(request, getDataParams, shouldExportToPdf, shouldExportToCsv, null);
    }

    /**
     * Builds one reply with the search model's table data. Settings come from GetDataParams when
     * given and otherwise from request parameters, while base directory, window width and the
     * full-text flag are read from the request in both cases. There are three modes: one event's
     * full text, the events of an embedded transaction, or the current result page; in the last
     * mode the content is stored in the model under a new response id so the next call can diff
     * against what the browser holds. Exports fetch all events up to a configured limit and are
     * not stored.
     */
    public static SearchViewUIDataResponse getUIDataResponse(HttpServletRequest request, GetDataParams getDataParams, Boolean shouldExportToPdf, Boolean shouldExportToCsv, 
            SearchPrefsRequest searchPrefsRequest) {
        SearchViewUIDataResponse uiDataResponse = new SearchViewUIDataResponse();
        String responseId = null;
        boolean isFirst = false;
        boolean isEmbeded = false;
        GetTransactionEventsParams transactionEventsParams = null;
        if (getDataParams == null) {
            responseId = request.getParameter("responseId");
            String isFirstStr = request.getParameter("isFirst");
            isFirst = isFirstStr != null && isFirstStr.equals("true");
            String isEmbededStr = request.getParameter("isEmbeded");
            isEmbeded = isEmbededStr != null && isEmbededStr.equals("true");
        } else {
            // With transaction-event parameters only the embedded flag is read; the response id
            // stays null and isFirst stays false.
            transactionEventsParams = getDataParams.getTransactionEventsParams();
            if (transactionEventsParams == null) {
                responseId = String.valueOf(getDataParams.getResponseId());
                isFirst = getDataParams.getFirst() != null && getDataParams.getFirst();
            } else {
                isEmbeded = transactionEventsParams.getEmbeded(); 
            }
        }
        String baseDirectory = request.getParameter("baseDirectory");
        if (baseDirectory == null) {
            baseDirectory = "../../";
        }
        String windowWidthStr = request.getParameter("windowWidth");
        if (windowWidthStr == null) {
            // Falls back to a request attribute of the same name when no parameter is sent.
            windowWidthStr = (String)request.getAttribute("windowWidth");
        }
        boolean isExportToPdf;
        // A non-null Boolean argument takes precedence over the request parameter.
        if(shouldExportToPdf == null) {
            String isExportToPdfStr = request.getParameter("isExportToPdf");
            isExportToPdf = isExportToPdfStr != null && isExportToPdfStr.equals("true");
        }else{
            isExportToPdf = shouldExportToPdf;
        }
        boolean isExportToCsv;
        if(shouldExportToCsv == null) {
            String isExportToCsvStr = request.getParameter("isExportToCsv");
            isExportToCsv = isExportToCsvStr != null && isExportToCsvStr.equals("true");
        }else{
            isExportToCsv = shouldExportToCsv;
        }
        boolean isExport = isExportToPdf || isExportToCsv;
        String isShowEventFullTextStr = request.getParameter("isShowEventFullText");
        boolean isShowEventFullText = isShowEventFullTextStr != null && isShowEventFullTextStr.equals("true");
        // The model is found under the config's search id when GetDataParams has a config,
        // otherwise under the placeholder id, matching updateSearchModel.
        String searchId = MultiSearchModelHelper.DUMMY_STRING_REPLACE_WITH_ID;
        SearchConfigWrapper config = null;
        if (getDataParams != null) {
            config = getDataParams.getConfig();
            if (config != null) {
                searchId = config.getSearchId();
            }
        }
        SearchModel model = MultiSearchModelHelper.getSearchModelFromRequest(request, searchId);
        if(model != null) {
            // While another call waits for page results, this one answers with a running flag and
            // an empty table diff (data type 1), pausing one second before replying.
            if (model.getCustomStatus() == SearchModelCustomStatus.LOADING_PAGE_RESULTS) {
                uiDataResponse.setRunning(true);
                SearchViewUIDataStateDiff dataDiff = new SearchViewUIDataStateDiff();
                dataDiff.setDataType(1);
                dataDiff.setDataEventsWrappers(new ArrayList<UISearchDataModelEventWrapper>());
                uiDataResponse.setDataDiff(dataDiff);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return uiDataResponse;
            }
            // Read before any waiting below; the first-call path may still force it to true.
            boolean logsResultsRunning = model.isLogsResultsRunning();
            SearchViewUIDataStateDiffRequest dataDiffRequest = new SearchViewUIDataStateDiffRequest();
            // lastUpdate stays -1 unless a data model is found below.
            int lastUpdate = -1;
            String nextResponseId = getNextResponseId(responseId);
            int dataType = -1;
            SearchViewUIDataResponseContent currentDataResponseContent = null;
            SearchViewUIDataResponseContent previousDataResponseContent = null;
            /*
             * Show full text part
             */
            if (isShowEventFullText) {
                // Full text of one row: the current page wrappers are sent with the row id and
                // index, and the diff helper is told to show full text; a non-numeric row index
                // becomes -1.
                String rowId = request.getParameter("rowId");
                String rowIndexStr = request.getParameter("rowIndex");
                if(rowId != null && rowIndexStr != null) {
                    int rowIndex = -1;
                    try {
                        rowIndex = Integer.parseInt(rowIndexStr);
                    } catch (Exception e) {
                    }
                    dataType = 0;
                    SearchResult currentResult = model.getCurrentResult();
                    if(currentResult != null && currentResult.getTableDataModel() != null && currentResult.getTableDataModel().getDataModel() != null) {
                        SearchUITableDataModel tableDataModel = currentResult.getTableDataModel();
                        if(tableDataModel != null) {
                            currentDataResponseContent = new SearchViewUIDataResponseContent();
                            List<UISearchDataModelEventWrapper> currentPageEventWrappers = tableDataModel.getCurrentPageEventWrappers();
                            if(currentPageEventWrappers != null && currentPageEventWrappers.size() > 0) {
                                currentDataResponseContent.setDataEventsWrappers(currentPageEventWrappers);
                            }
                            dataDiffRequest.setSourceRowId(rowId);
                            dataDiffRequest.setSourceIndex(rowIndex);
                            dataDiffRequest.setShowEventFullText(true);
                        }
                    }
                }
            } else if(isEmbeded) {
                /*
                 * Embedded transactions part 
                 */
                dataDiffRequest.setEmbeded(isEmbeded);
                // Only a transactions model with transactions meta qualifies; otherwise nothing is
                // set and dataType stays -1.
                SearchResult currentResult = model.getCurrentResult();
                if(currentResult != null && currentResult.getTableDataModel() != null && currentResult.getTableDataModel().getDataModel() != null) {
                    SearchUITableDataModel tableDataModel = currentResult.getTableDataModel();
                    SearchResultDataModel dataModel = tableDataModel.getDataModel();
                    if(dataModel != null && 
                            dataModel.getMetaData() instanceof SearchDataModelTransactionsMeta && 
                            dataModel instanceof SearchResultTransactionsModel) {
                        dataType = 0;
                        currentDataResponseContent = new SearchViewUIDataResponseContent();
                        List<UISearchDataModelEventWrapper> currentPageEventWrappers = tableDataModel.getCurrentPageEventWrappers();
                        if(currentPageEventWrappers != null && currentPageEventWrappers.size() > 0) {
                            currentDataResponseContent.setDataEventsWrappers(currentPageEventWrappers);
                        }
                        int sourceIndex = -1;
                        int currentRecordsPage = -1;
                        String sourceRowId;
                        String sourceName;
                        // Row id, index, source names and page come from the transaction
                        // parameters when present, else from request parameters, with -1 for
                        // numbers that are missing or non-numeric.
                        if (transactionEventsParams != null) {
                            sourceRowId = transactionEventsParams.getSourceRowId();
                            if (transactionEventsParams.getSourceIndex() != null) {
                                sourceIndex = transactionEventsParams.getSourceIndex();
                            }
                            sourceName = transactionEventsParams.getSourceName();
                            if (transactionEventsParams.getCurrentRecordsPage() != null) {
                                currentRecordsPage = transactionEventsParams.getCurrentRecordsPage();
                            }
                        } else {
                            sourceRowId = request.getParameter("sourceRowId");
                            String sourceIndexStr = request.getParameter("sourceIndex");
                            try {
                                sourceIndex = Integer.parseInt(sourceIndexStr);
                            } catch (Exception e) {
                            }
                            sourceName = request.getParameter("sourceName");
                            String currentRecordsPageStr = request.getParameter("currentRecordsPage");
                            try {
                                currentRecordsPage = Integer.parseInt(currentRecordsPageStr);
                            } catch (Exception e) {
                            }
                        }
                        // Several source names arrive joined by TRANSACTIONS_EVENTS_STATE_DELIM;
                        // duplicates collapse in the set, and an empty value gives an empty set.
                        HashSet sourceNames = new HashSet();
                        if(StringUtil.isNotEmpty(sourceName)) {
                            String sourceNameArr[] = sourceName.split(TRANSACTIONS_EVENTS_STATE_DELIM);
                            for(int i=0;i<sourceNameArr.length;i++) {
                                sourceNames.add(sourceNameArr[i]);
                            }
                        }
                        HashMap sourcesColorsMap = null;
                        SearchDataModelTransactionsMeta meta = (SearchDataModelTransactionsMeta)dataModel.getMetaData();
                        // Colors for the transaction's node names come from the transactions meta.
                        sourcesColorsMap = createNodeNamesColorsMap(meta);
                        dataDiffRequest.setSourceRowId(sourceRowId);
                        dataDiffRequest.setSourceIndex(sourceIndex);
                        dataDiffRequest.setSourceNames(sourceNames);
                        dataDiffRequest.setCurrentRecordsPage(currentRecordsPage);
                        dataDiffRequest.setSourcesColorsMap(sourcesColorsMap);
                    }
                }
            } else { 
                /*
                 * All other data
                 */
                if (responseId != null && responseId.equals("-1")) {
                    // clear previous state after go to search result
                    model.setPreviousDataResponseContent(null);
                }
                // Response id handshake: if the stored content carries the id the browser just
                // sent, the browser has it, so it becomes the previous content the diff is built
                // against. Example: the browser sends "4" and the stored content has "4"; it moves
                // to previous and the new content gets "5". Stored content with another id is
                // replaced below without becoming previous.
                currentDataResponseContent = model.getCurrentDataResponseContent();
                if (currentDataResponseContent != null) {
                    String currentResponseId = currentDataResponseContent.getResponseId();
                    if (currentResponseId != null && currentResponseId.equals(responseId)) {
                        // state was sent to browser, swap current and previous states
                        model.setPreviousDataResponseContent(currentDataResponseContent);
                        model.setCurrentDataResponseContent(null);
                    }
                }
                previousDataResponseContent = model.getPreviousDataResponseContent();
                // New current content is built only when the current result has table data;
                // otherwise it stays null.
                currentDataResponseContent = null;
                SearchResult currentResult = model.getCurrentResult();
                if(currentResult != null && currentResult.getTableDataModel() != null && currentResult.getTableDataModel().getDataModel() != null) {
                    currentDataResponseContent = new SearchViewUIDataResponseContent();
                    currentDataResponseContent.setResponseId(nextResponseId);
                    SearchUITableDataModel tableDataModel = currentResult.getTableDataModel();
                    SearchResultDataModel dataModel = tableDataModel.getDataModel();
                    if(dataModel != null) {
                        // Record limit for exports: the PDF setting with default 1000, otherwise
                        // the CSV setting with default 10000.
                        int maxRecs = isExportToPdf ? Configuration.getInstance().getPropertiesManager().
                                                        getPropertyAsInt("zalmerio.eye.search.exportToPDFMaxRecords", 1000) :
                                                        Configuration.getInstance().getPropertiesManager().
                                                        getPropertyAsInt("zalmerio.eye.search.exportToCSVMaxRecords", 10000);
                        // With large-scale CSV export on, a records CSV export takes the ordinary
                        // page path instead of collecting every event here.
                        boolean useCSVLargeScaleExport =    Configuration.getInstance().getPropertiesManager().
                                                            getPropertyAsBoolean("zalmerio.eye.search.exportToCSV.largeScale", false);
                        if(dataModel instanceof SearchResultRecordsModel) {
                            dataType = 0;
                            lastUpdate = tableDataModel.getLastUpdate();
                            List<UISearchDataModelEventWrapper> currentPageEventWrappers = null;
                            // PDF exports, and CSV exports when not large-scale, gather all
                            // records up to maxRecs.
                            if(isExportToPdf || (isExportToCsv && !useCSVLargeScaleExport)) {
                                currentPageEventWrappers = getAllEventWrappers((SearchResultRecordsModel)dataModel, maxRecs);
                            } else {
                                // Live searches take the current page as it is; other searches may
                                // wait for the page to be loaded.
                                if (model.isLive()) {
                                    currentPageEventWrappers = tableDataModel.getCurrentPageEventWrappers();
                                } else {
                                    // Waits for the first row of the requested page: with 20
                                    // records per page, page 7 and 5 paging links, minRowIndex is
                                    // 20 * (7 % 5) + 1 = 41, and the loop sleeps while the first
                                    // event id is below 40. It stops when the search no longer
                                    // runs, the model turns live, the page is filled or
                                    // sleepRepeatLimit sleeps are done (defaults 1000 ms and 1800
                                    // sleeps).
                                    int sleepIntervalInMillis = Configuration.getInstance().getPropertiesManager().
                                            getPropertyAsInt("zalmerio.eye.search.fetchPageResults.sleepIntervalInMillis", 1000);
                                    int sleepRepeatLimit = Configuration.getInstance().getPropertiesManager().
                                            getPropertyAsInt("zalmerio.eye.search.fetchPageResults.sleepRepeatLimit", 1800);
                                    int eventId = -1;
                                    int sleepCounter = 0;
                                    int minRowIndex = 0;
                                    try {
                                        do {
                                            minRowIndex = tableDataModel.getUiInformation().getRecordsPerPage() * (model.getCurrentRecordsPage() % model.getMaxPagingLinks()) + 1;
                                            currentPageEventWrappers = tableDataModel.getCurrentPageEventWrappers();
                                            if(currentPageEventWrappers != null && !currentPageEventWrappers.isEmpty()) {
                                                eventId = currentPageEventWrappers.get(0).getEventId();
                                                if (eventId < minRowIndex - 1) {
                                                    // While this status is set, other calls for this
                                                    // model take the early return near the start of the
                                                    // method.
                                                    model.setCustomStatus(SearchModelCustomStatus.LOADING_PAGE_RESULTS);
                                                    Thread.sleep(sleepIntervalInMillis);
                                                    sleepCounter++;
                                                }
                                            }
                                            // checked on every pass, so that an empty page of a
                                            // finished search ends the wait
                                            if (!model.isLogsResultsRunning()) {
                                                // Checked on every pass, also when no sleep happened
                                                // in it.
                                                break;
                                            }
                                        } while (!model.isLive() && eventId < minRowIndex - 1 && sleepCounter < sleepRepeatLimit);
                                    } catch (InterruptedException e) {
                                        log.error("sleep was interrupted", e);
                                    } finally {
                                        // Only LOADING_PAGE_RESULTS is reset to NONE; any other
                                        // status set meanwhile is left as it is.
                                        if (model.getCustomStatus() == SearchModelCustomStatus.LOADING_PAGE_RESULTS) {
                                            model.setCustomStatus(SearchModelCustomStatus.NONE);
                                        }
                                    }
                                }
                            }                          
                            if(currentPageEventWrappers != null && currentPageEventWrappers.size() > 0) {
                                // On the first call only the first numberOfFirstEventsToFetch
                                // events (default 4) are sent; the reply is then marked as running
                                // and its lastUpdate is one below the table's own counter.
                                int numberOfFirstEventsToFetch = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("zalmerio.eye.search.ui.numberOfFirstEventsToFetch", 4);
                                if(isFirst && numberOfFirstEventsToFetch > 0) {
                                    logsResultsRunning = true;
                                    lastUpdate--;
                                    for(int i=0;i<numberOfFirstEventsToFetch && i < currentPageEventWrappers.size();i++) {
                                        currentDataResponseContent.addDataEventWrapper(currentPageEventWrappers.get(i));
                                    }
                                } else {
                                    currentDataResponseContent.setDataEventsWrappers(currentPageEventWrappers);
                                }
                            }
                        } else if(dataModel instanceof SearchResultTransactionsModel) {
                            // Transactions and tables gather every event for any export, PDF or
                            // CSV.
                            dataType = 2;
                            List<UISearchDataModelEventWrapper> currentPageEventWrappers = null;
                            if(isExport) {
                                currentPageEventWrappers = getAllTransactionEventWrappers((SearchResultTransactionsModel)dataModel, maxRecs);
                            } else {
                                currentPageEventWrappers = tableDataModel.getCurrentPageEventWrappers();
                            }
                            lastUpdate = tableDataModel.getLastUpdate();
                            if(currentPageEventWrappers != null && currentPageEventWrappers.size() > 0) {
                                currentDataResponseContent.setDataEventsWrappers(currentPageEventWrappers);
                            }
                        } else {
                            // Any other data model is handled as a table; for an export the cast
                            // below requires a SearchResultTableDataModel.
                            dataType = 1;
                            List<UISearchDataModelEventWrapper> currentPageEventWrappers = null;
                            if(isExport) {
                                currentPageEventWrappers = getAllTableEventWrappers((SearchResultTableDataModel)dataModel, maxRecs);
                            } else {
                                currentPageEventWrappers = tableDataModel.getCurrentPageEventWrappers();
                            }
                            lastUpdate = tableDataModel.getLastUpdate();
                            if(currentPageEventWrappers != null && currentPageEventWrappers.size() > 0) {
                                currentDataResponseContent.setDataEventsWrappers(currentPageEventWrappers);
                            }
                        }
                        currentDataResponseContent.setDataType(dataType);
                        int recordsPerPage = model.getRecordsPerPage();
                        int currentRecordsPageGroup = model.getCurrentRecordsPageGroup();
                        int currentRecordsPage = model.getCurrentRecordsPage();
                        int maxPagingLinks = model.getMaxPagingLinks();
                        currentDataResponseContent.setRecordsPerPage(recordsPerPage);
                        currentDataResponseContent.setCurrentRecordsPageGroup(currentRecordsPageGroup);
                        currentDataResponseContent.setCurrentRecordsPage(currentRecordsPage);
                        SearchUITableDataModel tableResult = currentResult.getTableDataModel();
                        // Rows in one page group are recordsPerPage times maxPagingLinks; the
                        // table's row indexes are offset by this times the current group.
                        int maxRecordsInPageGroup = recordsPerPage * maxPagingLinks;
                        // Exports are shown as one unpaged block numbered from 1 to the number of
                        // events.
                        if(isExport) {
                            List dataEventsWrappers = currentDataResponseContent.getDataEventsWrappers();
                            if(dataEventsWrappers != null && dataEventsWrappers.size() > 0) {
                                currentDataResponseContent.setMinRecordIndex(1);
                                currentDataResponseContent.setMaxRecordIndex(dataEventsWrappers.size());
                                currentDataResponseContent.setHasPaging(false);
                            }
                        } else {
                            // Example: with 20 per page and 10 links a group holds 200 rows, so in
                            // group 1 the table's first row is reported as 201.
                            int addition = maxRecordsInPageGroup * currentRecordsPageGroup;
                            int minRowIndex = tableResult.getMinRowIndex();
                            int maxRowIndex = tableResult.getMaxRowIndex();
                            currentDataResponseContent.setMinRecordIndex(minRowIndex + addition);
                            currentDataResponseContent.setMaxRecordIndex(maxRowIndex + addition);
                            currentDataResponseContent.setHasPaging(maxRowIndex > recordsPerPage);
                            int numberOfPages = model.getNumberOfPages();
                            List searchResultRecordWrappers = tableResult.getSearchResultEventWrappers();
                            int numberOfRecords = searchResultRecordWrappers == null ? 0 : searchResultRecordWrappers.size();
                            currentDataResponseContent.setNumberOfRecords(numberOfRecords);
                            // Paging window for the links. Example with 20 per page, 10 links,
                            // page 13, 30 pages and 150 records: minRecordsPage is 13 - 3 = 10 and
                            // maxRecordsPage min(20, 30) = 20; as 150 is below 10 * 20 it becomes
                            // ceil(10 + 7.5) = 18. The previous-group icon shows (30 > 10 and 10
                            // >= 10), the next-group icon does not (18 - 10 is not 10).
                            if(numberOfRecords > recordsPerPage || currentRecordsPage > 0) {
                                int minRecordsPage = currentRecordsPage - (currentRecordsPage % maxPagingLinks);
                                int maxRecordsPage = Math.min(minRecordsPage + maxPagingLinks, numberOfPages);
                                if(numberOfRecords < (maxRecordsPage - minRecordsPage) * recordsPerPage) {
                                    maxRecordsPage = (int)Math.ceil(minRecordsPage + ((double)numberOfRecords/(double)recordsPerPage));
                                }
                                currentDataResponseContent.setMinRecordsPage(minRecordsPage);
                                currentDataResponseContent.setMaxRecordsPage(maxRecordsPage);
                                currentDataResponseContent.setShowPrevGroupIcon(numberOfPages > maxPagingLinks && minRecordsPage >= maxPagingLinks);
                                currentDataResponseContent.setShowNextGroupIcon(numberOfPages > maxPagingLinks && maxRecordsPage - minRecordsPage == maxPagingLinks && maxRecordsPage != numberOfPages);
                                currentDataResponseContent.setHasPaging(true);
                            }
                        }
                    }
                }
                // Export content is not stored, so the next ordinary call still diffs against what
                // the browser shows.
                if (!isExport) {
                    model.setCurrentDataResponseContent(currentDataResponseContent);
                }
            }
            dataDiffRequest.setModel(model);
            dataDiffRequest.setBaseDirectory(baseDirectory);
            dataDiffRequest.setWindowWidthStr(windowWidthStr);
            dataDiffRequest.setExport(isExport);
            dataDiffRequest.setDataType(dataType);
            dataDiffRequest.setPreviousDataResponseContent(previousDataResponseContent);
            dataDiffRequest.setCurrentDataResponseContent(currentDataResponseContent);
            // A positive records-per-page preference replaces the value the diff uses.
            if (searchPrefsRequest != null && searchPrefsRequest.getRecordsPerPage() > 0) {
                dataDiffRequest.setRecordsPerPage(searchPrefsRequest.getRecordsPerPage());
            }
            SearchViewUIDataStateDiff dataDiff = getDataDiff(dataDiffRequest);
            // Running flag, update counter and new response id return with the diff; the id is
            // what the browser sends back on its next call for the handshake above.
            uiDataResponse.setRunning(logsResultsRunning);
            uiDataResponse.setLastUpdate(lastUpdate);
            uiDataResponse.setResponseId(nextResponseId);
            uiDataResponse.setDataDiff(dataDiff);
            uiDataResponse.setDataType(dataType);
            uiDataResponse.setEmbeded(dataDiff.isEmbeded());
            uiDataResponse.setFirst(isFirst);
        }
        return uiDataResponse;
    }
    
    /**
     * The prepared-in-advance flow applies only when the model has prepared data and the
     * usePreparedInAdvanceFlow setting, default true, is on.
     */
    public static boolean isPreparedInAdvance(SearchModel model) {
        return model != null && model.getPreparedInAdvance() != null && 
                Configuration.getInstance().getPropertiesManager().
                    getPropertyAsBoolean("zalmerio.eye.search.ui.usePreparedInAdvanceFlow", true);
    }
    
    /**
     * Prepared data is dropped only once no more events are expected; a null model is ignored.
     */
    public static void clearPreparedInAdvance(SearchModel model, boolean hasMorEvents) {
        if (!hasMorEvents && model != null) {
            model.setPreparedInAdvance(null);
        }
    }

    /**
     * Collects wrappers for the events of cleanCopy() of the records model, numbering them from 0;
     * maxRecs -1 means no limit. A multi-record event is counted by its inner events and is added
     * whole, so the list can pass maxRecs: with maxRecs 3, one single event followed by a multi
     * event of four gives five wrappers.
     */
    protected static List<UISearchDataModelEventWrapper> getAllEventWrappers(SearchResultRecordsModel recordsModel, int maxRecs) {
        SearchResultRecordsModel dataModel = recordsModel.cleanCopy();
        List<UISearchDataModelEventWrapper> list = new ArrayList<UISearchDataModelEventWrapper>();
        int count = 0;
        dataModel.updateViewData();
        dataModel.goStart();
        SearchDataModelEvent event = dataModel.nextEvent();
        int eventId = 0;
        // count++ tests and counts in one step; the multi-record branch takes that step back and
        // counts each inner event instead.
        while(event != null && (count++ < maxRecs || maxRecs == -1)) {
            UISearchDataModelEventWrapper eventWrapper = null;
            if(event instanceof SearchDataModelMultiRecordEvent) {
                count--; // a multi record event is counted by its inner events only
                List events = ((SearchDataModelMultiRecordEvent)event).getEvents();
                for(int i=0;i<events.size();i++) {
                    count++;
                    eventWrapper = createUISearchDataModelEventWrapper((SearchDataModelEvent)events.get(i), eventId++);
                    if(eventWrapper != null) {
                        list.add(eventWrapper);
                    }
                }
            } else {
                eventWrapper = createUISearchDataModelEventWrapper(event, eventId++);
                if(eventWrapper != null) {
                    list.add(eventWrapper);
                }
            }
            // Once the limit is reached no further event is fetched, and the loop test then fails
            // on the same event.
            if(!(count >= maxRecs && maxRecs != -1)) {
                event = dataModel.nextEvent();
            }
        }
        return list;
    }

    protected static List<UISearchDataModelEventWrapper> getAllTableEventWrappers(SearchResultTableDataModel tableModel, int maxRecs) {
        // A table export takes the model's rows in their stored order.
        ArrayList<SearchResultTableDataRow> rows = tableModel.getRows();
        return getAllEventWrappers0(rows, maxRecs);
    }
    
    protected static List<UISearchDataModelEventWrapper> getAllTransactionEventWrappers(SearchResultTransactionsModel transactionsModel, int maxRecs) {
        List<SearchDataModelTransactionEvent> transactions = transactionsModel.getTransactions();
        return getAllEventWrappers0(transactions, maxRecs);
    }

    /**
     * Wraps the first maxRecs entries; -1 or a value above the size means all, and null gives an
     * empty list. Entries of an unrecognized type yield no wrapper but still use an id, so ids can
     * have gaps.
     */
    protected static List<UISearchDataModelEventWrapper> getAllEventWrappers0(List events, int maxRecs) {
        List<UISearchDataModelEventWrapper> list = new ArrayList<UISearchDataModelEventWrapper>();
        int eventId = 0;
        if(events != null) {
            if(maxRecs == -1 || maxRecs > events.size()) {
                maxRecs = events.size();
            }
            for(int i=0;i<maxRecs;i++) {
                UISearchDataModelEventWrapper eventWrapper = createUISearchDataModelEventWrapper((SearchDataModelEvent)events.get(i), eventId++);
                if(eventWrapper != null) {
                    list.add(eventWrapper);
                }
            }
        }
        return list;
    }
    
    /**
     * Picks the wrapper class from the event's runtime type, copying the log id for record events
     * that have a result; any other type gives null.
     */
    protected static UISearchDataModelEventWrapper createUISearchDataModelEventWrapper(SearchDataModelEvent event, int eventId) {
        UISearchDataModelEventWrapper eventWrapper = null;
        if(event instanceof SearchDataModelRecordEvent) {
            eventWrapper = new UISearchDataModelRecordEventWrapper();
            if(((SearchDataModelRecordEvent)event).getRecResult() != null) {
                ((UISearchDataModelRecordEventWrapper)eventWrapper).setLogId(((SearchDataModelRecordEvent)event).getRecResult().getLogId());
            }
        } else if(event instanceof SearchResultTableDataRow) {
            eventWrapper = new UISearchDataModelTableRowEventWrapper();
        } else if(event instanceof SearchDataModelSlotEvent) {
            eventWrapper = new UISearchDataModelSlotEventWrapper();
        } else if(event instanceof SearchDataModelComplexEvent) {
            eventWrapper = new UISearchDataModelCEPEventWrapper();
        } else if(event instanceof SearchDataModelTransactionEvent) {
            eventWrapper = new UISearchDataModelTransactionEventWrapper();
        }
        if(eventWrapper != null) {
            eventWrapper.setEvent(event);
            eventWrapper.setEventId(eventId);
        }
        return eventWrapper;
    }
    
    private static SearchViewUIDataStateDiff getDataDiff(SearchViewUIDataStateDiffRequest dataDiffRequest) {
        return SearchDataDiffHelper.getDataDiff(dataDiffRequest);
    }
    
    public static void prepareRecordEventDataDiff(RecordEventDataDiffRequest dataDiffRequest) {
        SearchDataDiffHelper.prepareRecordEventDataDiff(dataDiffRequest);
    }
    
    /**
     * binaryPattern1 matches control characters except tab (0x09) and line feed (0x0A); carriage
     * return (0x0D) lies in the second range and is removed. binaryPattern2 matches tab alone.
     */
    private static Pattern binaryPattern1 = Pattern.compile("[\\x00-\\x08\\x0B-\\x1F\\x7F]");
    private static Pattern binaryPattern2 = Pattern.compile("[\\x09]");
    
    /**
     * Removes control characters and turns tabs into spaces, keeping line feeds; "a", a tab, "b",
     * character 1, "c" becomes "a bc".
     */
    public static String replaceBinaryChars(String str) {
        String result = str;
        result = binaryPattern1.matcher(result).replaceAll("");
        result = binaryPattern2.matcher(result).replaceAll(" ");
        return result;
    }
    
    public static String getDataRecordEventTR(UISearchDataModelRecordEventWrapper dataRecordEventWrapper, String baseDirectory) {
        // No log path map and no full text.
        return getDataRecordEventTR(dataRecordEventWrapper, baseDirectory, null, false);
    }
       
    public static String getDataRecordEventTR(UISearchDataModelRecordEventWrapper dataRecordEventWrapper, String baseDirectory, 
            HashMap<String, String> logIdToLogPath, boolean isShowEventFullText) {
        return HTMLTRHelper.getDataRecordEventTR(dataRecordEventWrapper, baseDirectory, logIdToLogPath, isShowEventFullText);
    }
    
    public static String getDataTableRowEventTR(UISearchDataModelTableRowEventWrapper dataTableRowEventWrapper, String baseDirectory) {
        // No row zoom-in control.
        return getDataTableRowEventTR(dataTableRowEventWrapper, baseDirectory, false);
    }

    public static String getDataTableRowEventTR(UISearchDataModelTableRowEventWrapper dataTableRowEventWrapper, String baseDirectory, boolean showRowZoomIn) {
        return HTMLTRHelper.getDataTableRowEventTR(dataTableRowEventWrapper, baseDirectory, showRowZoomIn);
    }
    
    public static String getDataTransactionEventTR(UISearchDataModelTransactionEventWrapper dataTransactionEventWrapper, String baseDirectory) {
        return HTMLTRHelper.getDataTransactionEventTR(dataTransactionEventWrapper, baseDirectory);
    }
        
    /**
     * Wraps the message in a single-cell table row; the message is placed into the cell as given.
     */
    public static String getDataStatusTr(String statusMessage) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("<tr>");
        buffer.append("<td class=\"sap san sbu\">").append(statusMessage).append("</td>");
        buffer.append("</tr>");
        return buffer.toString();
    }
    
    /**
     * Maps the chart model type to a tooltip formatter code: over-time charts give 1 when shared
     * and 0 otherwise, category charts 2, pie charts 3, and any other model -1.
     */
    public static int getTooltipFormatterType(ZalmeRioChartModel chartModel, boolean shared) {
        if(chartModel instanceof OverTimeXYChartModel) {
            if(shared) {
                return 1;
            }
            return 0;
        }
        else if(chartModel instanceof CategoriesXYChartModel) {
            return 2;
        }
        else if(chartModel instanceof PieChartModel) {
            return 3;
        }
        return -1;
    }
    
    public static HashMap getColumnSourceModelFunctions() {
        HashMap columnSourceFunctions = new HashMap();
        String columnSourceModelFunctionGroupsStr = Configuration.getInstance().getPropertiesManager().
                                                        getProperty("zalmerio.eye.search.ui.searchPlus.columnSourceModelFunctionGroups");
        String columnSourceModelFunctionGroupsSeparator = Configuration.getInstance().getPropertiesManager().
                                                    getProperty("zalmerio.eye.search.ui.searchPlus.columnSourceModelFunctionGroupsSeparator", "#;#");
         String columnSourceModelFunctionGroupPartsSeparator = Configuration.getInstance().getPropertiesManager().
                                                        getProperty("zalmerio.eye.search.ui.searchPlus.columnSourceModelFunctionGroupPartsSeparator", "=");
         String columnSourceModelFunctionsSeparator = Configuration.getInstance().getPropertiesManager().
                                                            getProperty("zalmerio.eye.search.ui.searchPlus.columnSourceModelFunctionsSeparator", "_;_");
         String columnSourceModelFunctionFieldsSeparator = Configuration.getInstance().getPropertiesManager().
                                                                getProperty("zalmerio.eye.search.ui.searchPlus.columnSourceModelFunctionFieldsSeparator", "@;@");
        if(columnSourceModelFunctionGroupsStr != null && columnSourceModelFunctionGroupsStr.length() > 0) {
            String functionGroups[] = columnSourceModelFunctionGroupsStr.split(columnSourceModelFunctionGroupsSeparator);
            for(int i=0;i<functionGroups.length;i++) {
                String functionGroupStr = functionGroups[i];
                if(functionGroupStr.length() == 0) {
                    continue;
                }
                String functionGroupParts[] = functionGroupStr.split(columnSourceModelFunctionGroupPartsSeparator);
                // A body containing another "=" splits into three parts and the whole group is
                // skipped; so does "g1=", since split drops the trailing empty part.
                if(functionGroupParts == null || functionGroupParts.length != 2) {
                    continue;
                }
                String functionGroupKey = functionGroupParts[0];
                String functionGroupFunctionsStr = functionGroupParts[1];
                String functionGroupFunctions[] = functionGroupFunctionsStr.split(columnSourceModelFunctionsSeparator);
                if(functionGroupFunctions == null || functionGroupFunctions.length <= 0) {
                    continue;
                }
                for(int j=0;j<functionGroupFunctions.length;j++) {
                    String functionGroupFunctionStr = functionGroupFunctions[j];
                    if(functionGroupFunctionStr.length() == 0) {
                        continue;
                    }
                    String functionGroupFunctionFields[] = functionGroupFunctionStr.split(columnSourceModelFunctionFieldsSeparator);
                    if(functionGroupFunctionFields == null || functionGroupFunctionFields.length != 3) {
                        continue;
                    }
                    String functionId = functionGroupFunctionFields[0];
                    String functionName = functionGroupFunctionFields[1];
                    String functionQuery = functionGroupFunctionFields[2];
                    SearchPlusColumnSourceFunction function = new SearchPlusColumnSourceFunction(functionId, functionName, functionQuery);
                    List<SearchPlusColumnSourceFunction> functions = (List)columnSourceFunctions.get(functionGroupKey);
                    if(functions == null) {
                        functions = new ArrayList<SearchPlusColumnSourceFunction>();
                        columnSourceFunctions.put(functionGroupKey, functions);
                    }
                    functions.add(function);
                }
            }
        }
        return columnSourceFunctions;
    }
    
    public static ArrayList getQueryFunctions() {
        return SearchAnalyticsHelper.getQueryFunctions();
    }
    
    public static String getAnalyticsInsightSearchQuery(String logId, String id, String type, long startTime, long endTime, UserContext userContext) {
        return SearchAnalyticsHelper.getAnalyticsInsightSearchQuery(logId, id, type, startTime, endTime, userContext);
    }
    
    /**
     * Splits a query at its first pipe into the part before it and the part from the pipe on, so
     * the second element keeps the leading "|". Without a pipe the second element is empty; a null
     * query gives null. Example: "error | count" gives "error " and "| count".
     */
    public static String[] getSearchQueryParts(String searchQuery) {
        if (searchQuery == null) {
            return null;
        }
        String simplePart = "";
        String complexPart = "";
        int pipeIndex = searchQuery.indexOf("|");
        if (pipeIndex == -1) {
            simplePart = searchQuery;
        } else {
            int quoteIndex = searchQuery.indexOf("\"");
            if (quoteIndex == -1 || quoteIndex > pipeIndex) {
                // no quoted substring containing pipe symbol
                simplePart = searchQuery.substring(0, pipeIndex); 
            } else {
                // When a quote comes before the pipe, text is copied from quote to quote until a
                // quote lies past the pipe, then up to the pipe; e.g. "a b" x | c (with the
                // quotes) copies "a b" with its quotes and then " x ", giving that text and "| c".
                quoteIndex = searchQuery.indexOf("\"", quoteIndex + 1);
                int beginIndex = 0;
                while (quoteIndex != -1 && quoteIndex < pipeIndex) {
                    simplePart += searchQuery.substring(beginIndex, quoteIndex + 1); 
                    beginIndex = quoteIndex + 1;
                    quoteIndex = searchQuery.indexOf("\"", beginIndex);
                }
                simplePart += searchQuery.substring(beginIndex, pipeIndex);
            }
            complexPart = searchQuery.substring(pipeIndex);
        }
        return new String[]{simplePart, complexPart};
    }
    
    /**
     * For fixed intervals starting with "last", splits the value into a count and a unit and names
     * the unit as minute, hour, day, week, month or year through DateUtil's unit lookup; other
     * intervals, a value not matching GADGET_TIME_PATTERN or an unknown unit give null.
     * fixedInterval must not be null.
     */
    public static String[] getSearchFixedIntervalGadgetTime(String fixedInterval, String fixedIntervalValue) {
        String[] gadgetTime = null;
        if (fixedInterval.startsWith("last")) {
            Matcher m = GADGET_TIME_PATTERN.matcher(fixedIntervalValue);
            if (m.matches()) {
                // GADGET_TIME_PATTERN has two groups, so this holds for every match.
                int groupCount = m.groupCount(); // must be 2
                if (groupCount == 2) {
                    gadgetTime = new String[2];
                    gadgetTime[0] = m.group(1);
                    String unitStr = m.group(2);
                    long unit = DateUtil.getTimeUnitByDesc(unitStr);
                    if (unit == DateUtil.MINUTE) {
                        gadgetTime[1] = "minute";
                    } else if (unit == DateUtil.HOUR) {
                        gadgetTime[1] = "hour";
                    } else if (unit == DateUtil.DAY) {
                        gadgetTime[1] = "day";
                    } else if (unit == DateUtil.WEEK) {
                        gadgetTime[1] = "week";
                    } else if (unit == DateUtil.MONTH) {
                        gadgetTime[1] = "month";
                    } else if (unit == DateUtil.YEAR) {
                        gadgetTime[1] = "year";
                    } else {
                        gadgetTime = null;
                    }
                }
            }
        }
        return gadgetTime;
    }

    public static HashMap<Integer, String> getSearchQueryMarkStyleByType() {
        return SearchAutoCompleteHelper.getSearchQueryMarkStyleByType();
    }
    
    public static boolean populateComplexResultLinks(SearchModel searchModel, List<UISearchDataModelEventWrapper> eventWrappers, SearchDataModelMeta meta) {
        return SearchLinkHelper.populateComplexResultLinks(searchModel, eventWrappers, meta);
    }
    
    public static ArrayList<ExtColumnData> getAllExtColumns(SearchDataMetaColumnInfo[] columns, Object[] data, boolean addExtColumnsToCellQuery) {
        return SearchLinkHelper.getAllExtColumns(columns, data, addExtColumnsToCellQuery);
    }
    
    public static String addQuotesToColumnValue(String value, boolean isEmptyValue) {
        return SearchLinkHelper.addQuotesToColumnValue(value, isEmptyValue);
    }

    public static String addQuotesToColumnValue(String value) {
        return SearchLinkHelper.addQuotesToColumnValue(value);
    }
    
    public static String getRowQueryForWidget(String currentSearchQuery, StringBuilder generalLinkSearchQuery, 
            StringBuilder generalLinkExtSearchQuery, boolean removeStar) {
        return SearchLinkHelper.getRowQueryForWidget(currentSearchQuery, generalLinkSearchQuery, generalLinkExtSearchQuery, removeStar);
    }
            
    /**
     * This form passes isCurrColExt on; the six-argument form below leaves it to the helper.
     */
    public static String createQueryFromExtFields(String originQuery,
            StringBuilder generalLinkExtSearchQuery, String currentColumnSearchQuery,
            String value, String linkableColumnName, StringBuilder searchQueryAdditionSB, boolean isCurrColExt) {
        return SearchLinkHelper.createQueryFromExtFields(
                originQuery, generalLinkExtSearchQuery, currentColumnSearchQuery, value,
                linkableColumnName, searchQueryAdditionSB, isCurrColExt);
    }

    public static String createQueryFromExtFields(String originQuery, 
            StringBuilder generalLinkExtSearchQuery, String currentColumnSearchQuery, 
            String value, String linkableColumnName, StringBuilder searchQueryAdditionSB) {
        return SearchLinkHelper.createQueryFromExtFields(
                originQuery, generalLinkExtSearchQuery, currentColumnSearchQuery, value, 
                linkableColumnName, searchQueryAdditionSB);
    }
    
    public static void exportModel(SearchModel model, SearchViewUIDataResponse uiDataResponse, SearchResultExportRequest request, SearchResultExportResponse result) {
        SearchExportHelper.exportModel(model, uiDataResponse, request, result);
    }
    
    /**
     * Folds the where operations of a chain of computation queries into the simple query. The
     * simple part is parsed first, and a parse failure returns null. Each complex query then gets
     * a computation function over the previous step's model, and the columns of its output are
     * added to a lower-cased name map. Every where operation is parsed, its names rewritten
     * through that map, merged into the simple filter and the result re-parsed from its text; a
     * failing where operation is logged and left out.
     */
    public static AbstractQueryFilter convertWhereQueryToSimpleQuery(List<ComputationComplexQuery> complexQueriesList, String simplePart) {
        // The chain starts from an empty records model; each step's computation model becomes the
        // next step's input.
        SearchResultDataModel inputModel = new SearchResultRecordsModel();
        QueryFilterParser parser = new QueryFilterParser();
        AbstractQueryFilter simpleQueryFilter = null;
        try {
            simpleQueryFilter = parser.parseQuery(simplePart);
        } catch (Exception e) {
            log.error("Failed to parse simple query " + simplePart, e);
            return null;
        }
        Map<String, String> nameToRealName = new HashMap<>();
        for (ComputationComplexQuery computationComplexQuery : complexQueriesList) {
            ArrayList operations = computationComplexQuery.getOperations();
            SearchDataComputationFunction function = 
                    SearchComputationHelper.createFunction(
                            computationComplexQuery, inputModel, null, -1.0, null);
            if (function != null) {
                function.init();
                SearchComputationDataModel computationDataModel = computationComplexQuery.createComputationDataModel();
                computationDataModel.setInputModel(inputModel);
                SearchResultDataModel resultModel = function.getResultModel();
                // An over-time result is converted to a table model before it becomes the step's
                // output.
                if (resultModel instanceof SearchResultOverTimeDataModel) {
                    SearchResultOverTimeDataModel overtimeModel = (SearchResultOverTimeDataModel)resultModel;
                    if (overtimeModel != null) {
                        resultModel = overtimeModel.convertOverTimeToTableDataModel();
                    }
                }
                computationDataModel.setOutputModel(resultModel);
                inputModel = computationDataModel;
                if (computationDataModel.getOutputModel() != null) {
                    SearchDataModelMeta metaData = computationDataModel.getOutputModel().getMetaData();
                    if (metaData != null) {
                        SearchDataMetaColumnInfo[] metaColumns = metaData.getColumns();
                        // The map grows across steps and is filled before this step's operations
                        // run, so a where clause sees column names from its own step and every
                        // earlier one.
                        addColumnNamesToRealNamesMap(metaColumns, nameToRealName);
                    }
                }
            } 
            // Where clauses are applied in order, each to the filter produced by the one before.
            for (Object operation : operations) {
                String whereQuery = "";
                try {
                    SearchComputationOperation op = (SearchComputationOperation)operation;
                    if (op.getType().equals("where")) {
                        whereQuery = ((WhereSearchComputationOperation) operation).getQuery();
                        AbstractQueryFilter whereQueryFilter = parser.parseQuery(whereQuery);
                        WhereConverterUpdateQueryFilter whereConverterUpdateQueryFilter = new WhereConverterUpdateQueryFilter();
                        whereConverterUpdateQueryFilter.setNamesToRealNames(nameToRealName);
                        whereConverterUpdateQueryFilter.setActionType(UpdateQueryFilter.CONVERT_WHERE_TO_SIMPLE_ACTION_TYPE);
                        AbstractQueryFilter resultQueryFilter = whereQueryFilter.updateQueryFilter(whereConverterUpdateQueryFilter);
                        if (simpleQueryFilter != null) {
                            // The converted clause is merged into the simple filter through
                            // UpdateQueryFilter, and the merged filter is parsed again from its
                            // query text.
                            simpleQueryFilter = simpleQueryFilter.updateQueryFilter(new UpdateQueryFilter(resultQueryFilter, 1), true);
                        }
                        if (simpleQueryFilter != null) {
                            simpleQueryFilter = parser.parseQuery(simpleQueryFilter.getQuery());
                        }
                    }
                } catch (Exception e) {
                    log.error("Failed to parse where query " + whereQuery, e);
                }
            }
        }
        return simpleQueryFilter;
    }
    
    /**
     * Maps each lower-cased column name to its linkable name, or to the marker string
     * XPLG_DO_NOT_USE_IN_DRILL_DOWN for columns that are not linkable; a later column with the
     * same lower-cased name replaces the earlier entry.
     */
    private static void addColumnNamesToRealNamesMap(SearchDataMetaColumnInfo[] metaColumns, Map<String, String> nameToRealName) {
        if (metaColumns != null) {
            for (SearchDataMetaColumnInfo metaCol : metaColumns) {
                String columnName = metaCol.getColumnName().toLowerCase();
                if (metaCol.isLinkable()) {
                    nameToRealName.put(columnName, metaCol.getLinkableColumnName());
                } else {
                    nameToRealName.put(columnName, "XPLG_DO_NOT_USE_IN_DRILL_DOWN");
                }
            }
        }
    }
    
    /**
     * Same search id rule as updateSearchModel: the config's id, or the placeholder id when config
     * is null.
     */
    public static SearchModel getSearchModel(HttpServletRequest request, SearchConfigWrapper config) {
        String searchId = MultiSearchModelHelper.DUMMY_STRING_REPLACE_WITH_ID;
        if (config != null) {
            searchId = config.getSearchId();
        }
        return MultiSearchModelHelper.getSearchModelFromRequest(request, searchId);
    }

	/**
	 * Decides whether a saved search can be shown from stored results instead of being run: only
	 * saved searches that generate data, are not of type simpleSearch and come with a non-empty
	 * fixed interval qualify. The interval is converted to the newer time filter format, looked up
	 * as an exact stored result, and failing that checked against the aggregated data range. Any
	 * exception is logged and counts as no result.
	 */
	public static boolean isGeneratingAndHasResults(SavedSearch savedSearch, String fixedInterval) {
		boolean savedSearchRunningFromResult = false;

		if (savedSearch.isGenerateData() && !"simpleSearch".equals(savedSearch.getType())){
			if (!StringUtil.isEmpty(fixedInterval)) {
				// search for results with the exact name of the fixedInterval and check if it's relevant
				try {
					String fixedIntervalInNewFormat = DateUtil.convertSearchTimeFilterToTimeFilter(fixedInterval);

					// find relevant result for given saved search and time interval
					if (hasResultsWithFixedInterval(savedSearch, fixedIntervalInNewFormat)) {
						savedSearchRunningFromResult = true;  // don't execute run query and display the result
					} else {

						DateFilter dateFilterFromTimeFrameKey = DateUtil.getDateFilterFromTimeFrameKey(fixedIntervalInNewFormat, -1, false, false);

						// find results by aggregation
						if (hasResultsWithAggregation(savedSearch, dateFilterFromTimeFrameKey)) {
							savedSearchRunningFromResult = true;
						}
					}

				} catch (Exception e) {
					log.error("failed during the search after compatible result for saves search" + savedSearch, e);

				}

			}
		}
		return savedSearchRunningFromResult;
	}

	/**
	 * A null filter means no result; otherwise the filter's min and max dates are tested in
	 * milliseconds.
	 */
	public static boolean hasResultsWithAggregation(SavedSearch savedSearch, DateFilter dateFilterFromTimeFrameKey) {
		if (dateFilterFromTimeFrameKey == null) {
			return false;
		}

		long startTimeFromFilter = dateFilterFromTimeFrameKey.getMinDate().getTime();
		long endTimeFromFilter = dateFilterFromTimeFrameKey.getMaxDate().getTime();

		return hasResultsWithAggregation(savedSearch, startTimeFromFilter, endTimeFromFilter);
	}
	// checks whether the filter range lies within the aggregated data: from the earliest point
	// allowed by the collection policy and the first result, to the end of the last result
	private static boolean hasResultsWithAggregation(SavedSearch savedSearch, long startTimeFromFilter, long endTimeFromFilter) {
		// the aggregation module key is hard coded
		SavedSearchModuleConf savedSearchModuleConf = SavedSearchManager.getInstance().getAllModulesConfForSavedSearch(savedSearch.getId()).get("defaultAggregation");

		// The module stored under the key defaultAggregation must exist for this saved search; its
		// persistence type decides whether a collection policy limits the earliest data.
		SavedSearchModulePersistence persistence = savedSearchModuleConf.getPersistence();

		// -1 stands for no known limit: isStartTimeOk then accepts any start above -1 minus the
		// grace period, which covers every non-negative time. It also stays -1 when the policy
		// lookup below fails.
		long earliestPointOfData = -1;
		long latestPointOfData = -1;

		SavedSearchModuleExecuterResultInfo relevantResult = getRelevantAggregationResult(savedSearch.getId(), savedSearchModuleConf.getKey());

		if(relevantResult == null) {
			return false;
		}

		// The end of the latest aggregation result bounds the range from above.
		latestPointOfData = relevantResult.getEndTime();

		// check the min allowed date in the collection policy or in the first result
		if (persistence instanceof SavedSearchModuleLogPersistence moduleLogPersistence) {
			// Without log info the earliest point stays unlimited.
			if (moduleLogPersistence.getLogInfo() != null) {
				String fnlPath = moduleLogPersistence.getLogInfo().getFnlLogPath();
				String logName = moduleLogPersistence.getLogInfo().getLogName();
				try {
					ModuleMember pathMember = SiteManagment.getInstance().getPathMember(null, fnlPath + "->" + logName);

					// The policy is found through the site member at path fnlPath->logName; the
					// storage policy's delete age subtracted from the current time gives the
					// oldest data still kept.
					LogCollectionPolicy logCollectionPolicy = LogCollectionSystemManager.getInstance().getLogCollectionPolicy(pathMember.getLofCollectionPolicyId());
					StoragePolicy storagePolicy = logCollectionPolicy.getStoragePolicy();

					long latestDataPointAllowedByCollectionPolicy = storagePolicy.getDeleteFilesAgeInMs();

					long earliestPointFromCollectionPolicy = System.currentTimeMillis() - latestDataPointAllowedByCollectionPolicy;

					// The earliest point is the later of that policy limit and the start of the
					// first stored result; e.g. a delete age of 7 days and a first result starting
					// 3 days ago give the point 3 days ago.
					SavedSearchModuleExecuterResultInfo savedSearchFirstInfo = SavedSearchManager.getInstance().getSavedSearchFirstInfo(savedSearch.getId(), savedSearchModuleConf.getKey());
					if (savedSearchFirstInfo != null) {
						long earliestPointFromFirstInfo = savedSearchFirstInfo.getStartTime();
						earliestPointOfData = Math.max(earliestPointFromCollectionPolicy, earliestPointFromFirstInfo);
					} else {
						earliestPointOfData = earliestPointFromCollectionPolicy;
					}

				} catch (Exception e) {
					log.error("failed to find correct aggregation log to check for results for saved search " + savedSearch.getId() + " and module " + savedSearchModuleConf.getId(), e);
				}
			}
		} // no need to do else, default is earliest unlimited
		// Example with the default 10-minute grace: with latest end T, a filter end of T + 5 min
		// passes and T + 15 min fails; a filter start 5 min before the earliest point still
		// passes.
		return isStartTimeOk(startTimeFromFilter, earliestPointOfData) && isEndTimeOk(endTimeFromFilter, latestPointOfData);
	}

	// find relevant result by fixed time interval
	private static boolean hasResultsWithFixedInterval(SavedSearch savedSearch, String fixedIntervalInNewFormat) {
		// Exact lookup: first the loaded result infos keyed by the converted interval, then, if
		// none and a module is configured for that interval, the manager's stored result info for
		// it. The result must pass SavedSearchHelper.isResultRelevant, which also receives null
		// when nothing was found.
		Map<String, SavedSearchModuleExecuterResultInfo> allLoadedResultInfosForSavedSearch = SavedSearchManager
				.getInstance().getAllLoadedResultInfosForSavedSearch(savedSearch.getId());
		SavedSearchModuleExecuterResultInfo relevantResult = null;
		if (allLoadedResultInfosForSavedSearch != null) {
			relevantResult = allLoadedResultInfosForSavedSearch.get(fixedIntervalInNewFormat);
		}
		if (relevantResult == null) {
			SavedSearchModuleConf currModuleConf = SavedSearchManager.getInstance().getModulesConfFromTImeInterval(savedSearch.getId(), fixedIntervalInNewFormat);
			if (currModuleConf != null) {
				relevantResult = SavedSearchManager.getInstance().getSavedSearchResultInfoForModule(savedSearch.getId(), fixedIntervalInNewFormat);
			}
		}
		if (SavedSearchHelper.isResultRelevant(relevantResult)) {
			return true;
		}
		return false;
	}

	/**
	 * Takes the result info loaded under the module key; when missing, calls the manager's lazy
	 * loader, a second time if the first call returns null.
	 */
	private static SavedSearchModuleExecuterResultInfo getRelevantAggregationResult(String savedSearchId, String moduleConfKey) {
		SavedSearchManager savedSearchManager = SavedSearchManager.getInstance();
		Map<String, SavedSearchModuleExecuterResultInfo> allLoadedResultInfosForSavedSearch = savedSearchManager.getAllLoadedResultInfosForSavedSearch(savedSearchId);
		SavedSearchModuleExecuterResultInfo relevantResult = allLoadedResultInfosForSavedSearch == null ? null : allLoadedResultInfosForSavedSearch.get(moduleConfKey);
		if (relevantResult == null) {
			relevantResult = savedSearchManager.getSavedSearchResultInfoForModuleLazy(savedSearchId, moduleConfKey);
			if (relevantResult == null) {
				relevantResult = savedSearchManager.getSavedSearchResultInfoForModuleLazy(savedSearchId, moduleConfKey);
			}
		}
		return relevantResult;
	}

	// check if start time is within the grace period limit (the start date can be
	// greater than the allowedStartTime but needs to consider allowed gap)
	private static boolean isStartTimeOk(long minDateFromFilter, long allowedStartTime) {
		// Strictly greater: with an allowed start of 1000000 and grace 600000, starts above 400000
		// pass.
		return minDateFromFilter > allowedStartTime - GRACE_PERIOD_FOR_AGGREGATION;
	}

	// check if end time is within the grace period limit (the end date can be less
	// than the allowedEndTime but needs to consider allowed gap)
	private static boolean isEndTimeOk(long maxDateFromFilter, long allowedEndTime) {
		// Strictly less: with an allowed end of 1000000 and grace 600000, ends below 1600000 pass.
		return maxDateFromFilter < allowedEndTime + GRACE_PERIOD_FOR_AGGREGATION;
	}

	public static String convertSearchTermToFancy(String searchTerm, SearchModel model, String action) {
		String resultFancySearchTerm = searchTerm;
		// A term that already contains span markup is not marked again; it is only HTML-encoded.
		// Otherwise it is marked up, or HTML-encoded when marking gives no second element.
		if (!resultFancySearchTerm.contains("<span")) {
			// Marking counts as a run search for the search and loadData actions; the model
			// supplies its own parser and style map, and searchTerm and model must not be null.
			boolean isRunSearch = "search".equals(action) || "loadData".equals(action);
			String[] queryMarkingArr = SearchViewHelper.getQueryMarking(resultFancySearchTerm, model.getAutoCompleteSearchQueryParser(), model.getSearchQueryMarkStyleByType(), isRunSearch);
			if ((queryMarkingArr != null) && (queryMarkingArr.length > 1)) {
				resultFancySearchTerm = queryMarkingArr[1];
			} else {
				resultFancySearchTerm = WebUtil.doHTMLEncoding(resultFancySearchTerm);
			}
		} else {
			resultFancySearchTerm = WebUtil.doHTMLEncoding(resultFancySearchTerm);
		}
		return resultFancySearchTerm;
	}
}
