/*
 * Builds drill-down links for tabular search results. For each row, it turns every linkable group
 * column's cell value into a query clause and attaches a cell link and a row link to the row.
 * populateComplexResultLinks is the entry point: it decides whether any links are needed, cuts the
 * search term at its first pipe, and prepares one TableRowEventWrappersUpdateRequest that every
 * row shares. It then passes each event to updateEventWrappers, which sends table rows and
 * time-slot rows to updateSearchResultTableDataRowEventWrappers. Link-to overrides can point at
 * dashboards or URLs, which are flagged by marker suffixes that the later helpers add, detect,
 * strip and unescape. Other helpers turn an "app -> dashboard" spec into a dashboard URL with a
 * time range and JSON inputs.
 */
package zalmerio.eye.search.ui.helper;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import zalmerio.config.Configuration;
import zalmerio.eye.apps.deploy.AppDeploy;
import zalmerio.eye.apps.manager.AppsManager;
import zalmerio.eye.data.filters.query.AbstractQueryFilter;
import zalmerio.eye.data.filters.query.QueryFilterParser;
import zalmerio.eye.data.filters.query.UpdateQueryFilter;
import zalmerio.eye.data.util.FilterHelper;
import zalmerio.eye.search.SavedSearch;
import zalmerio.eye.search.SearchModel;
import zalmerio.eye.search.SearchUtil;
import zalmerio.eye.search.common.SearchDataTimeFrame;
import zalmerio.eye.search.computation.SearchComputationDataModel;
import zalmerio.eye.search.computation.SearchComputationHelper;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.analyticstream.AnalyticsPredefinedColumnValue;
import zalmerio.eye.search.computation.function.delegate.view.linkto.SearchLinkToTargetType;
import zalmerio.eye.search.computation.function.delegate.view.linkto.SearchResultLinkToInfo;
import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.SearchDataModelMeta;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.data.format.DateSearchDataFormat;
import zalmerio.eye.search.data.format.SearchDataFormat;
import zalmerio.eye.search.data.impl.overtime.SearchDataModelSlotEvent;
import zalmerio.eye.search.data.impl.overtime.SearchResultOverTimeDataModel;
import zalmerio.eye.search.data.impl.records.SearchResultRecordsModel;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataRow;
import zalmerio.eye.search.query.ComplexSearchQuery;
import zalmerio.eye.search.query.ComputationComplexQuery;
import zalmerio.eye.search.query.DataSearchQuery;
import zalmerio.eye.search.query.operation.SearchComputationOperation;
import zalmerio.eye.search.query.operation.linkto.DashboardLinkToInfo;
import zalmerio.eye.search.query.operation.linkto.LinkToSearchComputationOperation;
import zalmerio.eye.search.query.operation.predefined.TrixFunctionSearchComputationOperation;
import zalmerio.eye.search.query.parser.SearchComplexQueryParser;
import zalmerio.eye.search.savedsearch.core.SavedSearchCoreHelper;
import zalmerio.eye.search.ui.helper.pojos.DashboardLinkParseResponse;
import zalmerio.eye.search.ui.helper.pojos.DashboardUrlLinkRequest;
import zalmerio.eye.search.ui.helper.pojos.ExtColumnData;
import zalmerio.eye.search.ui.helper.pojos.IgnoreColumnValueWrapper;
import zalmerio.eye.search.ui.helper.pojos.SearchQueryParts;
import zalmerio.eye.search.ui.helper.pojos.TableRowEventInfo;
import zalmerio.eye.search.ui.helper.pojos.TableRowEventWrappersUpdateRequest;
import zalmerio.eye.search.ui.model.UISearchDataModelEventWrapper;
import zalmerio.eye.search.ui.model.plus.SearchPlusModel;
import zalmerio.eye.site.ui.grid.types.GridValueWrapper;
import zalmerio.eye.site.ui.grid.types.LinkToWrapper;
import zalmerio.eye.site.ui.grid.types.LinkType;
import zalmerio.eye.site.widgets.view.WidgetsView;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.WebUtil;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * Stateless static helper. Its static fields come from configuration read once when the class
 * loads, so later property changes do not reach those fields; some methods still read their own
 * properties on every call.
 */
public class SearchLinkHelper {
    protected static final Logger log = Logger.getLogger(SearchLinkHelper.class);

    /**
     * Sentinel stored as a column's real name for non-linkable columns. updateColumnRealNames
     * skips it, so such columns keep whatever real name they already had.
     */
    public static final String XPLG_DO_NOT_USE_IN_DRILL_DOWN = "XPLG_DO_NOT_USE_IN_DRILL_DOWN";
    /**
     * Placeholder that updateDashbordLinkTimes replaces with the start timestamp, or with an empty
     * string when the time is -1.
     */
    public static final String XPLG_START_TIME = "XPLG_START_TIME";
    public static final String XPLG_END_TIME = "XPLG_END_TIME";
    /**
     * Generic link-to prefix. removeLinkToPrefix drops it before the dashboard or URL prefix is
     * put in its place.
     */
    public static final String XPLG_LINK_TO = "XPLG_LINK_TO";

    public static final String XPLG_LOAD_FROM_RESULT_ID = "XPLG_LOAD_FROM_RESULT_ID";
    /**
     * Suffix marking a link whose target is a dashboard. It is detected with endsWith, so it only
     * counts when it is the last text in the link.
     */
    public static final String XPLG_DASHBOARD_LINK_MARKER = "xplg_dashboard_link_marker";
    public static final String XPLG_URL_LINK_MARKER = "xplg_url_link_marker";

    /**
     * Prefix given to a dashboard link once its marker suffix has been removed.
     */
    public static final String XPLG_DASHBOARD_LINK_TO = "XPLG_DASHBOARD_LINK_TO";
    public static final String XPLG_URL_LINK_TO = "XPLG_URL_LINK_TO";

    /**
     * Placeholder prefix in a link-to format. It is followed by SIMPLE, COMPLEX or FULL (with the
     * defaults, e.g. "query.simple"), and updateRowLinkWithQueryParts replaces the whole
     * placeholder.
     */
    public static final String SEARCH_QUERY_PREFIX = Configuration.getInstance().getPropertiesManager().getProperty("complexQuery.computation.linkto.queryPlaceHolder", "query.");
    /**
     * If this prefix appears in the original row link format, the row link has column
     * placeholders, and each column's value is substituted per row.
     */
    public static final String COLUMN_PREFIX = Configuration.getInstance().getPropertiesManager().getProperty("complexQuery.computation.linkto.columnPlaceHolder", "column.");
    public static final String SIMPLE = Configuration.getInstance().getPropertiesManager().getProperty("complexQuery.computation.linkto.simplePlaceHolder", "simple");
    public static final String COMPLEX = Configuration.getInstance().getPropertiesManager().getProperty("complexQuery.computation.linkto.complexPlaceHolder", "complex");
    public static final String FULL = Configuration.getInstance().getPropertiesManager().getProperty("complexQuery.computation.linkto.fullPlaceHolder", "full");
    /**
     * Text pairs that decodeHtml replaces in a cell's existing link before it is used as a
     * predefined query.
     */
    public static final Map<String, String> IGNORE_COLUMN_REPLACE_MAP = getIgnoreColumnReplaceMap();
    /**
     * Real column names for which getOperand uses " contains " instead of "=" in the saved-search
     * or equals-column case.
     */
    private static Set<String> COLUMNS_TO_USE_CONTAINS = Configuration.getInstance().getPropertiesManager().getPropertyAsStringSet("complexQuery.computation.drilldown.columnsToUseContains", "cep.groups,cep.ids");
    /**
     * Linkable column names treated as ext fields when deciding whether to build links. The static
     * block fills it, and it stays empty if the property is empty.
     */
    private static Set<String> extFieldsSet = new HashSet<>();

    /**
     * Reads pairs separated by XPLGSEP, each written as "from@__@to". A pair that does not split
     * into exactly two parts is dropped, and String.split drops a trailing empty part, so a pair
     * with an empty "to" is lost. The default gives one entry that maps "&quot;" to a double
     * quote.
     */
    private static Map<String, String> getIgnoreColumnReplaceMap() {
        Map<String, String> ignoreColumnReplaceMap = new HashMap<>();
        String replaceListAsStr = Configuration.getInstance().getPropertiesManager().getProperty("complexQuery.computation.drilldown.ignoreColumn.replaceList", "&quot;@__@\"");
        if (StringUtil.isEmpty(replaceListAsStr)) {
            return ignoreColumnReplaceMap;
        }
        // A string that contains no separator still yields one element, so a single pair needs no
        // separator.
        String[] fromToArr = replaceListAsStr.split("XPLGSEP");
        if (ArrayUtils.isEmpty(fromToArr)) {
            return ignoreColumnReplaceMap;
        }
        for (String fromToPair : fromToArr) {
            String[] split = fromToPair.split("@__@");
            if (split.length == 2) {
                ignoreColumnReplaceMap.put(split[0], split[1]);
            }

        }
        return ignoreColumnReplaceMap;
    }

    static {
        // Names are split on commas without trimming, so an entry such as "ext.log name" must
        // match a column name exactly, inner space included.
        String extFields = Configuration.getInstance().getPropertiesManager().getProperty("search.drilldown.ext.fields", "ext.log,ext.log name,ext.host,ext.server,ext.folder,ext.app,ext.apps,ext.application,ext.apptag,ext.systems,ext.system,ext.logtype,ext.logtypes");
        if (StringUtil.isNotEmpty(extFields)) {
            extFieldsSet = Arrays.stream(extFields.split(",")).collect(Collectors.toSet());
        }
    }

    public static Set<String> getExtFieldsSet() {
        return extFieldsSet;
    }

    /**
     * Returns true once at least one row received a link. It returns false at once when meta is
     * null, and when no column or override calls for links.
     */
    public static boolean populateComplexResultLinks(SearchModel searchModel, List<UISearchDataModelEventWrapper> eventWrappers, SearchDataModelMeta meta) {
        if (meta == null) {
            return false;
        }

        boolean hasLinks = false;
        SearchDataMetaColumnInfo[] columns = meta.getColumns();
        if (columns == null) {
            // A null column array is treated as empty, so the loops below run zero times.
            columns = new SearchDataMetaColumnInfo[0];
        }
        boolean buildLink = false;
        // Per-column flag saying whether that column's drill-down query should drop a leading "*"
        // from the search term.
        boolean[] needToRemoveStarByColumn = new boolean[columns.length];

        boolean isSavedSearch = false;
        boolean isComplex = false;

        String savedSearchQuery = null;
        SearchPlusModel searchPlusModel = searchModel.getSearchPlusModel();
        // Saved-search detection reads the search-plus query. savedSearchQuery stays null unless
        // drill-down to events is enabled and the saved search named in the term resolves.
        if (searchModel.getSearchPlusModel() != null) {
            ComplexSearchQuery searchPlusComplexSearchQueryOrComplexSearchQuery = searchPlusModel.getSearchPlusComplexSearchQueryOrComplexSearchQuery();
            if (searchPlusComplexSearchQueryOrComplexSearchQuery != null) {
                isComplex = searchPlusComplexSearchQueryOrComplexSearchQuery.isComplexQuery();
                DataSearchQuery dataSearchQueryOfSavedSearch = searchPlusComplexSearchQueryOrComplexSearchQuery.getSearchQuery();
                if (dataSearchQueryOfSavedSearch != null) {
                    isSavedSearch = dataSearchQueryOfSavedSearch.hasSavedSearches();
                    if (isSavedSearch && SavedSearchCoreHelper.drillDownFromSearchToEvents(isComplex)) {
                        String savedSearchQueryTemp = dataSearchQueryOfSavedSearch.getSearchString();
                        SavedSearchHelper.SavedSearchHelperParseResponse savedSearchBySearchTerm0 = SavedSearchHelper.getSavedSearchBySearchTerm0(savedSearchQueryTemp, null, false);
                        if (savedSearchBySearchTerm0 != null && savedSearchBySearchTerm0.getSavedSearch() != null) {
                            SavedSearch savedSearch = savedSearchBySearchTerm0.getSavedSearch();
                            // The adjusted saved-search term later replaces the user's term in the
                            // request and drives the real-name lookup.
                            savedSearchQuery = SavedSearchCoreHelper.adjustSearchTermToSavedSearch(savedSearchBySearchTerm0.getQueryParseResponse(), savedSearch, null, true, searchPlusModel.getComplexSearchQuery().getQueryString());
                        }
                    }
                }
            }

        }

        // Only columns that are both group columns and linkable can start link building. Non-ext
        // columns, or any column in a saved search without event drill-down, also get star
        // removal. Ext columns count only if their name is in extFieldsSet.
        for (int i = 0; i < columns.length; i++) {
            SearchDataMetaColumnInfo searchDataMetaColumnInfo = columns[i];
            if (searchDataMetaColumnInfo.isGroupColumn() && searchDataMetaColumnInfo.isLinkable()) {
                String linkableColumnName = searchDataMetaColumnInfo.getLinkableColumnName();
                // && binds tighter than ||, so this reads (saved search and no event drill-down)
                // or not an ext column.
                if (isSavedSearch && !SavedSearchCoreHelper.drillDownFromSearchToEvents(isComplex) || !isExtColumnName(linkableColumnName)) {
                    needToRemoveStarByColumn[i] = true;
                    buildLink = true;
                } else if (isExtField(linkableColumnName)) {
                    buildLink = true;
                }
            }
        }

        // With no linkable column, an Override link-to on the first row's link wrapper still
        // forces link building. Only the first row is checked.
        if (!buildLink) {
            if (CollectionUtils.isNotEmpty(eventWrappers)) {
                UISearchDataModelEventWrapper uiSearchDataModelEventWrapper = eventWrappers.get(0);
                SearchDataModelEvent event = uiSearchDataModelEventWrapper.getEvent();
                if (event.getLinkWrapper() != null) {
                    if (event.getLinkWrapper().getLinkToWrapper() != null
                            && event.getLinkWrapper().getLinkToWrapper().getLinkType() == LinkType.Override) {
                        buildLink = true;
                    }
                }
            }
        }

        if (buildLink) {
            String searchQuery = searchModel.getSearchTerm();

            if (eventWrappers != null && eventWrappers.size() > 0) {
                meta.setIncludeLinkColumn(true);
                // Cuts the term at the first pipe and backs over spaces before it. For "* error |
                // count" the pipe is at 8; the space at 7 moves the index to 7, and the result is
                // "* error". A pipe at index 0 leaves the term whole.
                int pipeIndex = searchQuery.indexOf("|");
                if (pipeIndex > 0) {
                    while (pipeIndex > 0) {
                        if (searchQuery.charAt(pipeIndex - 1) == ' ') {
                            pipeIndex--;
                        } else {
                            break;
                        }
                    }
                }
                if (pipeIndex > 0) {
                    searchQuery = searchQuery.substring(0, pipeIndex);
                }
                String originalSearchQuery = searchQuery;
                boolean removeStar = false;
                String[] searchQueryByColumn = new String[columns.length];

                // The shared query loses its leading "*" only once, while each flagged column gets
                // its own stripped copy. With the term "*", flagged columns get "" and the others
                // keep "*".
                for (int i = 0; i < columns.length; i++) {
                    if (needToRemoveStarByColumn[i] && originalSearchQuery.startsWith("*")) {
                        if (!removeStar) {
                            searchQuery = searchQuery.substring(1);
                            removeStar = true;
                        }
                        searchQueryByColumn[i] = originalSearchQuery.substring(1);
                    } else {
                        searchQueryByColumn[i] = originalSearchQuery;
                    }
                }

                // Calendar in the default time zone, used later to shift slot start and end times
                // to GMT in links.
                Calendar cal = Calendar.getInstance();

                TableRowEventWrappersUpdateRequest request = new TableRowEventWrappersUpdateRequest();
                request.setSearchQuery(searchQuery);
                request.setColumns(columns);
                request.setSearchQueryByColumn(searchQueryByColumn);
                request.setRemoveStar(removeStar);
                request.setCal(cal);
                request.setSavedSearch(isSavedSearch);
                request.setComplex(isComplex);
                // Query parts come from the full, uncut search term, because link-to placeholders
                // such as FULL need the computation operations after the pipe.
                SearchQueryParts searchQueryParts = getSearchQueryParts(searchModel.getSearchTerm());
                request.setSearchQueryParts(searchQueryParts);
                // For saved searches with event drill-down, the request's query and parts are
                // replaced, and columns receive real names taken from the saved search's
                // computations.
                if (isSavedSearch && SavedSearchCoreHelper.drillDownFromSearchToEvents(request.isComplex())) {
                    updateColumnsAndRequestWithSavedSearchQuery(columns, savedSearchQuery, request);
                }

                // Every row is processed, even after one has already produced links. hasLinks
                // stays true once set.
                for (UISearchDataModelEventWrapper eventWrapper : eventWrappers) {
                    boolean rowHasLinks = updateEventWrappers(request, eventWrapper.getEvent());
                    if (!hasLinks && rowHasLinks) {
                        hasLinks = true;
                    }
                }
            }
        }

        return hasLinks;
    }

    /**
     * Must run after the request's query parts are set, because it overwrites them with parts
     * parsed from the saved-search query.
     */
    private static void updateColumnsAndRequestWithSavedSearchQuery(SearchDataMetaColumnInfo[] columns, String savedSearchQuery, TableRowEventWrappersUpdateRequest request) {
        request.setSavedSearch(true);
        request.setSearchQuery(savedSearchQuery);
        request.setSearchQueryParts(getSearchQueryParts(savedSearchQuery));
        ComplexSearchQuery complexQuery = SearchUtil.getSearchQueryParseResponse(null, savedSearchQuery).getComplexQuery();
        updateColumnRealNames(columns, request.isComplex(), complexQuery);
    }

    /**
     * Looks each column up by its lower-cased name. Columns that are absent, map to an empty value
     * or map to XPLG_DO_NOT_USE_IN_DRILL_DOWN keep their current real name.
     */
    public static void updateColumnRealNames(SearchDataMetaColumnInfo[] columns, boolean isComplex, ComplexSearchQuery complexQuery) {
        Map<String, String> colNameToRealName = getColNameToRealName(complexQuery, true, isComplex);
        for (SearchDataMetaColumnInfo column : columns) {
            String realName = colNameToRealName.get(column.getColumnName().toLowerCase());
            if (StringUtil.isNotEmpty(realName)) {
                if (!XPLG_DO_NOT_USE_IN_DRILL_DOWN.equals(realName)) {
                    column.setRealName(realName);
                }
            }
        }
    }

    /**
     * Linkable columns map to their linkable name, and all others map to the sentinel. Because
     * getColNameToRealName calls this once per stage in order, a later stage overwrites an earlier
     * entry with the same lower-cased name.
     */
    public static void addColumnNamesToRealNamesMap(SearchDataMetaColumnInfo[] metaColumns, Map<String, String> nameToRealName) {
        if (metaColumns != null) {
            for (SearchDataMetaColumnInfo metaCol : metaColumns) {
                String columnName = metaCol.getColumnName().toLowerCase();
                if (metaCol.isLinkable()) {
                    nameToRealName.put(columnName, metaCol.getLinkableColumnName());
                } else {
                    nameToRealName.put(columnName, XPLG_DO_NOT_USE_IN_DRILL_DOWN);
                }
            }
        }
    }

    /**
     * Replays each computation stage over an empty records model only to learn each stage's output
     * columns. Each stage's computation data model becomes the input of the next, so column names
     * chain through the stages. Returns an empty map when there is no query or no computations.
     */
    public static Map<String, String> getColNameToRealName(ComplexSearchQuery complexQuery, boolean updateViewData, boolean isComplex) {
        Map<String, String> nameToRealName = new HashMap<>();
        if (complexQuery == null) {
            return nameToRealName;
        }
        List<ComputationComplexQuery> computationQueries = complexQuery.getComputationQueries();
        if (CollectionUtils.isEmpty(computationQueries)) {
            return nameToRealName;
        }
        SearchResultDataModel inputModel = new SearchResultRecordsModel();
        for (ComputationComplexQuery computationComplexQuery : computationQueries) {
            // A stage whose function cannot be created is skipped, and the input model is not
            // advanced past it.
            SearchDataComputationFunction function = SearchComputationHelper.createFunction(computationComplexQuery, inputModel, null, -1, null);
            if (function != null) {
                function.init();
                if (updateViewData) {
                    // doFinal runs only when updateViewData is set; updateColumnRealNames always
                    // sets it.
                    function.doFinal();
                }
                SearchComputationDataModel computationDataModel = computationComplexQuery.createComputationDataModel();
                computationDataModel.setInputModel(inputModel);
                SearchResultDataModel resultModel = function.getResultModel();

                if (resultModel instanceof SearchResultOverTimeDataModel) {
                    SearchResultOverTimeDataModel overtimeModel = (SearchResultOverTimeDataModel) resultModel;
                    if (overtimeModel != null) {
                        // Over-time results are converted to a table model, so the collected names
                        // match the table columns shown in the grid.
                        resultModel = overtimeModel.convertOverTimeToTableDataModel();
                    }
                }

                computationDataModel.setOutputModel(resultModel);
                inputModel = computationDataModel;

                if (computationDataModel.getOutputModel() != null) {
                    SearchDataModelMeta metaData = computationDataModel.getOutputModel().getMetaData();
                    if (metaData != null) {
                        SearchDataMetaColumnInfo[] metaColumns = metaData.getColumns();
                        addColumnNamesToRealNamesMap(metaColumns, nameToRealName);
                    }

                }
            }
        }
        // Runs last, so trix-provided real names override names collected from the stage metadata.
        updateSpecialColumnsWithSavedSearchQuery(complexQuery, nameToRealName, isComplex);
        return nameToRealName;
    }

    /**
     * Applies only when the property is on, the query is not complex, and the first non-view stage
     * has a trix operation. For each column, the first real name in iteration order of its
     * collection becomes its mapped value.
     */
    private static void updateSpecialColumnsWithSavedSearchQuery(ComplexSearchQuery complexQuery, Map<String, String> colNameToRealName, boolean isComplex) {
        if (Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.drilldown.updateSpecialColumnsForSavedSearch.trix.enabled", true)) {
            if (isComplex) {
                return;
            }
            if (complexQuery == null) {
                return;
            }
            ComputationComplexQuery firstNonViewQuery = complexQuery.getFirstNonViewQuery();
            if (firstNonViewQuery == null) {
                return;
            }

            SearchComputationOperation operationByType = firstNonViewQuery.getOperationByType("trix");
            if (operationByType instanceof TrixFunctionSearchComputationOperation) {
                TrixFunctionSearchComputationOperation trixOperation = (TrixFunctionSearchComputationOperation) operationByType;
                if (trixOperation.getComplexEventInfo() != null && MapUtils.isNotEmpty(trixOperation.getComplexEventInfo().getColNameToRealNames())) {
                    trixOperation.getComplexEventInfo().getColNameToRealNames().forEach((k, vs) -> {
                        if (CollectionUtils.isNotEmpty(vs)) {
                            colNameToRealName.put(k, (String) vs.iterator().next());
                        }
                    });
                }
            }
        }
    }

    /**
     * Returns null when parsing fails, after logging the error. Callers pass this on, and
     * updateRowLinkWithQueryParts leaves the format untouched for null parts.
     */
    public static SearchQueryParts getSearchQueryParts(String searchQuery) {
        SearchQueryParts searchQueryParts = null;
        try {
            SearchComplexQueryParser searchComplexQueryParser = new SearchComplexQueryParser();
            ComplexSearchQuery complexSearchQuery = searchComplexQueryParser.parseComplexQuery(searchQuery);
            searchQueryParts = new SearchQueryParts();
            searchQueryParts.setComplexSearchQuery(complexSearchQuery);
            searchQueryParts.setSimpleQuery(complexSearchQuery.getSearchQuery().getSearchString());
            searchQueryParts.setFullQuery(searchQuery);
        } catch (Exception e) {
            log.error("Could not get search query parts for " + searchQuery, e);
        }
        return searchQueryParts;
    }

    public static boolean isExtField(String fieldName) {
        Set<String> extFieldsSet = getExtFieldsSet();
        return extFieldsSet.contains(fieldName);
    }

    /**
     * Expands a time-slot event into its inner rows. Each row gets a data array whose column 0 is
     * the slot time, formatted with column 0's format, followed by the row's real data. With 3
     * columns, for example, the time is followed by 2 copied values, so the row data is expected
     * to be one shorter than the column list.
     */
    protected static boolean updateSearchDataModelSlotEventWrappers(TableRowEventWrappersUpdateRequest request, SearchDataModelSlotEvent slotEvent) {
        SearchDataFormat format = request.getColumns()[0].getColumnFormat();
        int colsCount = request.getColumns().length;

        SearchResultDataModel rowsModel = slotEvent.getRowsModel();
        boolean hasLinks = false;
        if (rowsModel != null) {
            rowsModel.goStart();
            SearchResultTableDataRow currentRow = null;
            while ((currentRow = (SearchResultTableDataRow) rowsModel.nextEvent()) != null) {
                Object[] data = new Object[colsCount];
                data[0] = slotEvent.getTime();
                System.arraycopy(currentRow.getRealData(), 0, data, 1, colsCount - 1);
                if (format != null) {
                    data[0] = format.format(data[0], currentRow);
                }
                // The slot's own time frame goes with each row, so handleNotLinkable builds zoom
                // links from the slot bounds rather than from the row.
                TableRowEventInfo info = new TableRowEventInfo(slotEvent.getTime(), slotEvent.getStartTime(), slotEvent.getEndTime());
                boolean rowHasLinks = updateSearchResultTableDataRowEventWrappers(request, currentRow, data, info);
                if (!hasLinks && rowHasLinks) {
                    hasLinks = true;
                }
            }
        }
        return hasLinks;
    }

    /**
     * Walks the columns in order. Each linkable group column adds a clause to the row query
     * (joined with AND) and gets its own drill-down cell link; ext columns add " in ..." narrowing
     * instead. The row link wrapper is then built and set. This path always returns true.
     */
    protected static boolean updateSearchResultTableDataRowEventWrappers(TableRowEventWrappersUpdateRequest request, SearchResultTableDataRow tableRow, Object[] data, TableRowEventInfo info) {
        boolean hasLinks = false;
        String currentSearchQuery = request.getSearchQuery();

        String[] searchQueryByColumn = request.getSearchQueryByColumn();
        boolean removeStar = request.isRemoveStar();
        Calendar cal = request.getCal();
        boolean isSavedSearch = request.isSavedSearch();

        StringBuilder generalLinkSearchQuery = new StringBuilder();
        StringBuilder generalLinkExtSearchQuery = new StringBuilder();
        String searchQueryAddition = null;
        String currentColumnSearchQuery = "";
        // Stays at -1/-1 unless a date-formatted, non-linkable column fills it in
        // handleNotLinkable. In that case the row link becomes a time-ranged editSearch call.
        SearchDataTimeFrame slotTimeFrame = new SearchDataTimeFrame(-1, -1, -1);
        boolean addExtColumnsToCellQuery = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("search.cell.drilldown.add.ext.columns", true);
        // In a saved search without event drill-down, ext values are not used to narrow cell
        // queries.
        if (isSavedSearch && !SavedSearchCoreHelper.drillDownFromSearchToEvents(request.isComplex())) {
            addExtColumnsToCellQuery = false;
        }
        // Ext values are collected before the loop, so every non-ext cell clause can be narrowed
        // by all ext columns in the row, including those to its right.
        ArrayList<ExtColumnData> extColumnsToAdd = getAllExtColumns(request.getColumns(), data, addExtColumnsToCellQuery);

        SearchResultLinkToInfo linkToInfo = getLinkToInfo(tableRow, request.getColumns(), request.getSearchQueryParts());
        linkToInfo.setSavedSearch(isSavedSearch);
        linkToInfo.setComplex(request.isComplex());

        for (int columnIndex = 0; columnIndex < request.getColumns().length; columnIndex++) {
            SearchDataMetaColumnInfo searchDataMetaColumnInfo = request.getColumns()[columnIndex];
            Object obj = data[columnIndex];
            String columnValue = "";
            if (obj != null) {
                columnValue = obj.toString();
            }
            String columnName = searchDataMetaColumnInfo.getColumnName();
            // Placeholder substitution runs for every column, linkable or not, so non-linkable
            // values can still fill row and cell link-to formats.
            if (linkToInfo.isHasRowLinkFormatColumns()) {
                linkToInfo.replaceRowColumnNameWithValue(columnName, columnValue);
                linkToInfo.replaceCellColumnNameWithValue(columnName, columnValue);
            }

            if (!searchDataMetaColumnInfo.isGroupColumn() || !searchDataMetaColumnInfo.isLinkable()) {
                handleNotLinkable(request, tableRow, info, cal, slotTimeFrame, columnIndex);
                continue;
            }

            boolean ignoreColumn = searchDataMetaColumnInfo.isIgnoreLinkColumnName();
            GridValueWrapper linkWrapperAt = tableRow.getLinkWrapperAt(columnIndex);
            // An ignore column's value may be replaced, or paired with a predefined search query.
            // The data array is updated so the rest of this loop uses the new value.
            IgnoreColumnValueWrapper ignoreColumnValueWrapper = updateColumnValueForIgnoreColumn(obj, columnValue, ignoreColumn, linkWrapperAt);
            columnValue = ignoreColumnValueWrapper.getColumnValue();
            data[columnIndex] = columnValue;

            String linkableColumnName = searchDataMetaColumnInfo.getLinkableColumnName();
            boolean isEmptyValue = false;
            // An empty value in a saved search, on a non-ext column, becomes "*" (ignore column)
            // or "NULL". isEmptyValue stays true, so by default that value is not wrapped in
            // quotes.
            if (StringUtil.isEmpty(columnValue)) {
                if (isSavedSearch && !isExtColumnName(linkableColumnName)) {
                    columnValue = getEmptyValueForExtColumn(columnValue, ignoreColumn);
                }
                isEmptyValue = true;
            }
            StringBuilder searchQueryAdditionSB = new StringBuilder();
            // Same precedence as in populateComplexResultLinks: (saved search and no event
            // drill-down) or not an ext column.
            if (isSavedSearch && !SavedSearchCoreHelper.drillDownFromSearchToEvents(request.isComplex()) || !isExtColumnName(linkableColumnName)) {
                String quotedValue;
                if (ignoreColumnValueWrapper.isPredefinedSearch()) {
                    quotedValue = "(" + ignoreColumnValueWrapper.getPredefinedSearchQuery() + ")";
                } else {
                    quotedValue = addQuotesToColumnValue(columnValue, isEmptyValue);
                }

                String op = getOperand(searchDataMetaColumnInfo, isSavedSearch);
                // A complex saved search without event drill-down filters on the column's real
                // name instead of its linkable name.
                if (isSavedSearch && request.isComplex() && !SavedSearchCoreHelper.drillDownFromSearchToEvents(request.isComplex())) {
                    linkableColumnName = searchDataMetaColumnInfo.getRealName();
                }
                // Ignore columns contribute only the value or the predefined query, with no column
                // name. Other columns contribute the FilterHelper form of the name, then the
                // operand, then the quoted value.
                searchQueryAddition = ignoreColumn ? quotedValue : FilterHelper.getColumnNameForQueryFilter(linkableColumnName) + op + quotedValue;
                addClauseToGeneralLinkQuery(generalLinkSearchQuery, searchQueryAddition);
                // The cell drill-down query is built before ext narrowing. The narrowed addition
                // only goes into the cell link recorded on the row.
                currentColumnSearchQuery = addClauseToCurrentColumnQuery(currentColumnSearchQuery, searchQueryByColumn[columnIndex], removeStar, searchQueryAddition);
                searchQueryAddition = addExtFieldsToQueryAddition(searchQueryAddition, addExtColumnsToCellQuery, extColumnsToAdd);
            } else {
                // For ext columns, the cell query becomes the column's term in parentheses
                // followed by " in prefix.value". The same suffix is appended to the row's ext
                // query.
                currentColumnSearchQuery = getCurrentColumnSearchQuery(searchQueryByColumn == null ? null : searchQueryByColumn[columnIndex], generalLinkExtSearchQuery, currentColumnSearchQuery, columnValue, linkableColumnName, searchQueryAdditionSB);
                searchQueryAddition = "*" + searchQueryAdditionSB;
            }

            boolean needToAddColumnLinkWrapper = true;
            // When the property allows it, a non-empty column link from a link-to with columns
            // replaces the default drill-down link. Otherwise SearchResultLinkToInfo decides from
            // the cell link already on the row.
            if (linkToInfo.hasLink() && linkToInfo.isWithColumn() && Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.linkto.handleColumn", true)) {
                String columnLink = linkToInfo.getColumnLink(columnName, true);
                if (StringUtil.isNotEmpty(columnLink)) {
                    needToAddColumnLinkWrapper = false;
                    addColumnLinkWrapper(tableRow, cal, columnLink, columnLink, columnIndex, columnValue, false);
                } else {
                    needToAddColumnLinkWrapper = SearchResultLinkToInfo.isNeedToAddColumnLinkWrapper(tableRow.getCellLinkAt(columnIndex));
                }
            }
            if (needToAddColumnLinkWrapper) {
                addColumnLinkWrapper(tableRow, cal, searchQueryAddition, currentColumnSearchQuery, columnIndex, columnValue, true);
            }

        }
        // The row query is built only from the collected clauses. If none were collected, the
        // request's query is returned unchanged.
        currentSearchQuery = getRowQueryForSearch(currentSearchQuery, generalLinkSearchQuery, generalLinkExtSearchQuery);
        if (currentSearchQuery != null) {
            try {
                // If encoding fails, the error is logged and the unencoded query is kept.
                currentSearchQuery = encodeUrlForQuery(currentSearchQuery);
            } catch (Exception e) {
                log.error("Failed to encode url for query " + request.getSearchQuery(), e);
            }
        }

        currentSearchQuery = linkToInfo.updateRowQueryWithLinkToPrefixIfNeeded(currentSearchQuery);
        int numberOfLinks = 1;
        String[] links = new String[numberOfLinks];

        String[] tooltips = new String[numberOfLinks];
        String[] imagePaths = new String[numberOfLinks];
        // Without a known slot time frame, the row link is the bare query. With one, the link
        // carries GMT-adjusted start and end times and query type 6.
        if (slotTimeFrame.getStartTime() == -1 || slotTimeFrame.getEndTime() == -1) {
            links[0] = currentSearchQuery;
        } else {
            long gmtSlotStartTime = DateUtil.adjustTimestampToGMT(cal, slotTimeFrame.getStartTime());
            long gmtSlotEndTime = DateUtil.adjustTimestampToGMT(cal, slotTimeFrame.getEndTime());
            links[0] = "javascript:editSearch({actionType: 'simple', type: 'eventTerm', sourceKey: '" + currentSearchQuery + "', queryType: '6', wrapWithQuotes: 'false', startTime: '" + gmtSlotStartTime + "', endTime: '" + gmtSlotEndTime + "'})";
        }
        // Markers are removed only from the row link stored on the row. links[0] was built before
        // this line and keeps any marker suffix.
        currentSearchQuery = removeAllMarkers(currentSearchQuery);
        tableRow.setRowLink(currentSearchQuery);
        tooltips[0] = "View in Search";
        imagePaths[0] = "images/widgets/dashboard/gadget/tableRowZoom.gif";

        GridValueWrapper linkWrapper = GridValueWrapper.createImageLinkGridValueWrapper(links, tooltips, imagePaths);
        // The new wrapper replaces the one that getLinkToInfo read, so the override type, column
        // type and original format are copied onto it.
        if (linkToInfo.getRowLinkType() != null) {
            LinkToWrapper linkToWrapper = new LinkToWrapper(linkToInfo.getRowLinkType());
            linkToWrapper.setLinkToColumnType(linkToInfo.getLinkToColumnType());
            linkToWrapper.setOrigRowFormatLink(linkToInfo.getOrigRowLinkFormat());
            linkWrapper.setLinkToWrapper(linkToWrapper);
        }
        tableRow.setLinkWrapper(linkWrapper);
        hasLinks = true;
        return hasLinks;
    }

    /**
     * Replaces line endings and tabs with spaces and makes one pass that shrinks double spaces, so
     * "a\r\nb" becomes "a b". The result is then HTML-encoded.
     */
    public static String encodeUrlForQuery(String currentSearchQuery) {
        currentSearchQuery = ZalmerioUtil.replaceAll(currentSearchQuery, "\r\n", " ");
        currentSearchQuery = ZalmerioUtil.replaceAll(currentSearchQuery, "\n", " ");
        currentSearchQuery = ZalmerioUtil.replaceAll(currentSearchQuery, "\t", " ");
        currentSearchQuery = ZalmerioUtil.replaceAll(currentSearchQuery, "  ", " ");
        currentSearchQuery = WebUtil.doHTMLEncoding(currentSearchQuery);
        return currentSearchQuery;
    }

    /**
     * Non-ignore columns come back unchanged. An analytics predefined value supplies both the
     * value and a filter. Otherwise an existing cell link, HTML-decoded, becomes the predefined
     * query when it differs from the value, and the wrapper is locked; its string value may also
     * name a saved search. With no link wrapper, the value itself is looked up as a saved search.
     */
    public static IgnoreColumnValueWrapper updateColumnValueForIgnoreColumn(Object columnValueObj, String columnValue, boolean ignoreColumn, GridValueWrapper linkWrapperAt) {
        IgnoreColumnValueWrapper ignoreColumnValueWrapper = new IgnoreColumnValueWrapper(columnValue);
        if (ignoreColumn && columnValueObj instanceof AnalyticsPredefinedColumnValue) {
            AnalyticsPredefinedColumnValue analyticsPredefinedColumnValue = (AnalyticsPredefinedColumnValue) columnValueObj;
            ignoreColumnValueWrapper.setColumnValue(analyticsPredefinedColumnValue.getColumnValue());
            String filter = analyticsPredefinedColumnValue.getFilter();
            if (filter != null) {
                // A backslash followed by a quote becomes markers, which unescapeLink later turns
                // back into a backslash and a quote.
                filter = ZalmerioUtil.replaceAll(filter, "\\\"", "XPLG_BACKSLASHXPLG_QUOTE");
            }
            ignoreColumnValueWrapper.setPredefinedSearchQuery(filter);
            return ignoreColumnValueWrapper;
        }
        if (ignoreColumn && linkWrapperAt != null) {
            String[] links = linkWrapperAt.getLinks();
            if (ArrayUtils.isNotEmpty(links)) {
                String link = links[0];
                link = decodeHtml(link);
                if (!columnValue.equals(link)) {
                    ignoreColumnValueWrapper.setPredefinedSearchQuery(link);
                }
                linkWrapperAt.setCanNotBeUpdated();

            }
            String linkValue = null;
            if (linkWrapperAt.getValue() instanceof String) {
                linkValue = (String) linkWrapperAt.getValue();
            }
            if (StringUtil.isNotEmpty(linkValue)) {
                if (linkWrapperAt.isCanBeUpdated()) {
                    linkWrapperAt.setCanNotBeUpdated();
                    updateWithPredefinedSearchInfo(linkValue, ignoreColumnValueWrapper);
                }
            }
        } else if (ignoreColumn) {
            updateWithPredefinedSearchInfo(columnValue, ignoreColumnValueWrapper);
        }
        return ignoreColumnValueWrapper;
    }

    private static String decodeHtml(String link) {
        // Entries apply in map iteration order, so overlapping "from" strings may be replaced in
        // any order.
        if (link != null && MapUtils.isNotEmpty(IGNORE_COLUMN_REPLACE_MAP)) {
            for (Map.Entry<String, String> ignorePairs : IGNORE_COLUMN_REPLACE_MAP.entrySet()) {
                link = link.replace(ignorePairs.getKey(), ignorePairs.getValue());
            }
        }
        return link;
    }

    /**
     * The value is looked up with the "XPLG_SAVED_SEARCH_" prefix. If a saved search is found, its
     * term becomes the predefined query; otherwise the wrapper is left unchanged.
     */
    private static void updateWithPredefinedSearchInfo(String columnValue, IgnoreColumnValueWrapper ignoreColumnValueWrapper) {
        SavedSearch savedSearch = SavedSearchHelper.getSavedSearchBySearchTerm("XPLG_SAVED_SEARCH_" + columnValue, null);
        if (savedSearch != null) {
            ignoreColumnValueWrapper.setPredefinedSearchQuery(savedSearch.getSearchTerm());
        }
    }

    /**
     * Only an Override link-to whose wrapper has at least one link fills the result. In every
     * other case an empty info with no row link type is returned. The target type comes from the
     * marker suffix on the original format.
     */
    public static SearchResultLinkToInfo getLinkToInfo(SearchResultTableDataRow tableRow, SearchDataMetaColumnInfo[] columns, SearchQueryParts searchQueryParts) {
        GridValueWrapper rowLinkWrapper = tableRow.getLinkWrapper();
        SearchResultLinkToInfo linkToInfo = new SearchResultLinkToInfo();
        if (rowLinkWrapper == null) {
            return linkToInfo;
        }
        LinkToWrapper linkToWrapper = rowLinkWrapper.getLinkToWrapper();

        if (linkToWrapper != null) {
            if (linkToWrapper.getLinkType() == LinkType.Override) {
                if (ArrayUtils.isNotEmpty(rowLinkWrapper.getLinks())) {
                    linkToInfo.setRowLinkType(LinkType.Override);
                    linkToInfo.setLinkToColumnType(linkToWrapper.getLinkToColumnType());
                    String origRowFormatLink = linkToWrapper.getOrigRowFormatLink();
                    // The placeholder-replaced format is used to register columns, while the raw
                    // format is kept as the original row link format.
                    String origRowFormatLinkReplaced = updateRowLinkWithQueryParts(searchQueryParts, origRowFormatLink);
                    linkToInfo.setOrigRowLinkFormat(origRowFormatLink);
                    if (hasDashboardLinkMarker(origRowFormatLink)) {
                        linkToInfo.setDashboardLinkToInfo(new DashboardLinkToInfo());
                        linkToInfo.setLinkToTargetType(SearchLinkToTargetType.Dashboard);
                    } else if (hasUrlLinkMarker(origRowFormatLink)) {
                        linkToInfo.setLinkToTargetType(SearchLinkToTargetType.Url);
                    }
                    boolean hasColumnPlaceHolderInQuery = origRowFormatLink != null && origRowFormatLink.contains(COLUMN_PREFIX);
                    linkToInfo.setHasRowLinkFormatColumns(hasColumnPlaceHolderInQuery);
                    // The first link, after query-part substitution, becomes the row link format.
                    // Later steps replace column placeholders in it with each row's values.
                    String link = rowLinkWrapper.getLinks()[0];
                    if (searchQueryParts != null) {
                        link = updateRowLinkWithQueryParts(searchQueryParts, link);
                    }
                    linkToInfo.setRowLinkFormat(link);
                    boolean isWithColumn = linkToInfo.isWithColumn();
                    // Columns are registered only when the format has a column placeholder and the
                    // info reports a with-column link.
                    if (hasColumnPlaceHolderInQuery) {
                        if (columns != null && isWithColumn) {
                            for (int columnIndex = 0; columnIndex < columns.length; columnIndex++) {
                                SearchDataMetaColumnInfo searchDataMetaColumnInfo = columns[columnIndex];
                                linkToInfo.addColumnName(searchDataMetaColumnInfo.getColumnName(), origRowFormatLinkReplaced);
                            }
                        }
                    }
                }
            }
        }
        return linkToInfo;
    }

    /**
     * SIMPLE is replaced whenever the query prefix appears. COMPLEX and FULL are replaced only
     * when computation stages exist; otherwise they stay in the format. Example: simple "error"
     * and one stage with operations A and B, where B is a link-to operation, gives query.simple as
     * "error", query.complex as "A" and query.full as "error | A".
     */
    public static String updateRowLinkWithQueryParts(SearchQueryParts searchQueryParts, String rowLinkFormat) {
        if (rowLinkFormat == null) {
            return rowLinkFormat;
        }
        if (searchQueryParts != null) {
            if (rowLinkFormat.contains(SEARCH_QUERY_PREFIX)) {
                rowLinkFormat = rowLinkFormat.replace(SEARCH_QUERY_PREFIX + SIMPLE, searchQueryParts.getSimpleQuery());
                ComplexSearchQuery complexSearchQuery = searchQueryParts.getComplexSearchQuery();
                if (complexSearchQuery != null) {
                    List computationQueries = complexSearchQuery.getComputationQueries();
                    if (CollectionUtils.isNotEmpty(computationQueries)) {
                        StringJoiner allQueryJoiner = new StringJoiner(" | ");
                        allQueryJoiner.add(searchQueryParts.getSimpleQuery());
                        for (int computationIndex = 0; computationIndex < computationQueries.size(); computationIndex++) {
                            Object computationQueryObj = computationQueries.get(computationIndex);
                            if (computationQueryObj instanceof ComputationComplexQuery) {
                                ComputationComplexQuery computationComplexQuery = (ComputationComplexQuery) computationQueryObj;

                                StringJoiner complexJoiner = new StringJoiner(" | ");
                                ArrayList operations = computationComplexQuery.getOperations();

                                for (int operationsIndex = 0; operationsIndex < operations.size(); operationsIndex++) {
                                    Object o = operations.get(operationsIndex);
                                    if (o instanceof SearchComputationOperation) {
                                        SearchComputationOperation operation = (SearchComputationOperation) o;
                                        // Link-to operations are left out only in the last stage,
                                        // so the link does not repeat its own link-to step.
                                        if (computationIndex != computationQueries.size() - 1 || !(operation instanceof LinkToSearchComputationOperation)) {
                                            complexJoiner.add(operation.getOperationTerm());
                                            allQueryJoiner.add(operation.getOperationTerm());
                                        }

                                    }
                                }
                                // COMPLEX is built from the first stage only, but FULL gathers
                                // operations from every stage.
                                if (computationIndex == 0) {
                                    rowLinkFormat = rowLinkFormat.replace(SEARCH_QUERY_PREFIX + COMPLEX, complexJoiner.toString());
                                }
                            }
                        }
                        rowLinkFormat = rowLinkFormat.replace(SEARCH_QUERY_PREFIX + FULL, allQueryJoiner.toString());
                    }
                }

            }
        }
        return rowLinkFormat;
    }

    /**
     * Only date-formatted columns on rows with metadata get a zoom-in link. The frame recorded
     * here is shared across the row and turns its row link into a time-ranged search. Times come
     * from the slot info when present, otherwise from the row itself.
     */
    private static void handleNotLinkable(TableRowEventWrappersUpdateRequest request, SearchResultTableDataRow tableRow, TableRowEventInfo info, Calendar cal, SearchDataTimeFrame slotTimeFrame, int columnIndex) {
        SearchDataModelMeta eventMeta = tableRow.getMeta();
        if (eventMeta != null) {
            SearchDataMetaColumnInfo[] columnInfos = request.getColumns();
            if (columnInfos != null && columnInfos[columnIndex].getColumnFormat() instanceof DateSearchDataFormat) {
                String slotTimeValue = "";
                long time = info != null ? info.getTime() : tableRow.getTime();
                // A non-positive time leaves the link text empty, but the link is still created
                // with the row's or slot's bounds.
                if (time > 0) {
                    slotTimeValue = DateUtil.sdf.format(new Date(time));
                }
                slotTimeFrame.setStartTime(info != null ? info.getStartTime() : tableRow.getStartTime());
                slotTimeFrame.setEndTime(info != null ? info.getEndTime() : tableRow.getEndTime());
                GridValueWrapper slotLinkWrapper = createLinkWrapper(cal, "DUMMY_SOURCE_KEY", slotTimeFrame.getStartTime(),
                        slotTimeFrame.getEndTime(), slotTimeValue, "Zoom in", 6);
                if (slotLinkWrapper != null) {
                    tableRow.addLinkWrapper(columnIndex, slotLinkWrapper);
                }
            }
        }
    }

    /**
     * If either bound is -1, the link is the formatted query alone. Otherwise it is an editSearch
     * call with GMT-adjusted times and the given query type. Marker suffixes are stripped,
     * tooltips stay null when no text is given, and the wrapper is locked against later updates.
     */
    protected static GridValueWrapper createLinkWrapper(Calendar cal, String searchQuery, long startTime, long endTime, String linkText, String tooltipText, int queryType) {
        int numberOfLinks = 1;
        String[] links = new String[numberOfLinks];
        if (searchQuery != null) {
            searchQuery = WebUtil.formatSearchTermForLink(searchQuery, true, true);
        }
        String link = "";
        if (startTime == -1 || endTime == -1) {
            link = searchQuery;
        } else {
            startTime = DateUtil.adjustTimestampToGMT(cal, startTime);
            endTime = DateUtil.adjustTimestampToGMT(cal, endTime);
            link = "javascript:editSearch({actionType: 'simple', type: 'eventTerm', sourceKey: '" + searchQuery + "', queryType: '" + queryType + "', wrapWithQuotes: 'false', startTime: '" + startTime + "', endTime: '" + endTime + "'})";
        }

        if (hasAnyLinkMarker(link)) {
            link = removeAllMarkers(link);
        }
        links[0] = link;
        String[] tooltips = null;
        if (tooltipText != null) {
            tooltips = new String[numberOfLinks];
            tooltips[0] = tooltipText;
        }
        GridValueWrapper linkWrapper = GridValueWrapper.createTextLinkGridValueWrapper(linkText, links, tooltips);
        linkWrapper.addClassName("WIDGETS_PORTAL_GADGET_GENERAL_ZOOM_IN_LINK");
        linkWrapper.setCanNotBeUpdated();
        return linkWrapper;
    }

    /**
     * A null cell query, such as from a failed filter merge, leaves the cell with no link. The
     * drill-down uses query type 5, and the cell link keeps the clause in link-formatted form.
     */
    private static void addColumnLinkWrapper(SearchResultTableDataRow tableRow, Calendar cal, String searchQueryAddition, String currentColumnSearchQuery, int columnIndex, String columnValue, boolean shouldFormatToHtml) {
        if (currentColumnSearchQuery != null) {
            GridValueWrapper linkWrapper = createLinkWrapper(cal, currentColumnSearchQuery, -1, -1, columnValue, "Drill down", 5);
            if (linkWrapper != null) {
                tableRow.addLinkWrapper(columnIndex, linkWrapper);
                tableRow.addCellLink(columnIndex, WebUtil.formatSearchTermForLink(searchQueryAddition, shouldFormatToHtml, true));
            }
        }
    }

    /**
     * Each ext column wraps the addition in turn. With addition level="ERROR" and ext.app value
     * "web", the result is (level="ERROR") in apptag.web. Empty ext values and unmapped ext names
     * leave the addition unchanged. The builder passed here is thrown away.
     */
    private static String addExtFieldsToQueryAddition(String searchQueryAddition, boolean addExtColumnsToCellQuery, ArrayList<ExtColumnData> extColumnsToAdd) {
        if (addExtColumnsToCellQuery && CollectionUtils.isNotEmpty(extColumnsToAdd)) {
            for (ExtColumnData extColumnData : extColumnsToAdd) {
                searchQueryAddition = createQueryFromExtFields(searchQueryAddition, new StringBuilder(), "", extColumnData.getExtValue(), extColumnData.getExtType(), null, false);
            }
        }
        return searchQueryAddition;
    }

    /**
     * With star removal, the clause is put directly in front of the column's stripped term:
     * host="a" with " error" gives host="a" error. Without it, the two are merged through the
     * filter parser, which may yield null. A null column term returns the incoming query, which is
     * the previous column's value.
     */
    private static String addClauseToCurrentColumnQuery(String currentColumnSearchQuery, String searchQueryForColumn, boolean removeStar, String searchQueryAddition) {
        if (removeStar) {
            if (searchQueryForColumn != null) {
                currentColumnSearchQuery = searchQueryAddition + searchQueryForColumn;
            }
        } else {
            if (searchQueryForColumn != null) {
                currentColumnSearchQuery = updateSearchQuery(searchQueryForColumn, searchQueryAddition, 1);
            }
        }
        return currentColumnSearchQuery;
    }

    /**
     * Both strings are parsed and the addition is merged into the current filter with the given
     * action type. It returns null on any parse failure, merge failure or exception, after
     * logging, and callers treat null as no cell link.
     */
    private static String updateSearchQuery(String currentSimpleSearchQuery, String searchQueryAddition, int actionType) {
        try {
            QueryFilterParser parser = new QueryFilterParser();
            AbstractQueryFilter filter = parser.parseQuery(currentSimpleSearchQuery);
            parser = new QueryFilterParser();
            AbstractQueryFilter updateFilter = parser.parseQuery(searchQueryAddition);
            if (updateFilter == null) {
                log.error("Failed to parse search query " + searchQueryAddition);
                return null;
            }
            updateFilter = filter.updateQueryFilter(new UpdateQueryFilter(updateFilter, actionType));
            if (updateFilter == null) {
                return null;
            } else {
                return updateFilter.getQuery();
            }
        } catch (Exception e) {
            log.error("Failed to update search query, currentSimpleSearchQuery=" + currentSimpleSearchQuery + ", searchQueryAddition=" + searchQueryAddition, e);
            return null;
        }
    }

    /**
     * Empty values come back as they are unless skipping is turned off, and even then an empty
     * value is not quoted. Quotes inside the value become markers before it is wrapped, so a"b
     * becomes "aXPLG_BACKSLASHXPLG_QUOTEb", which unescapes later to "a\"b".
     */
    public static String addQuotesToColumnValue(String value, boolean isEmptyValue) {
        if (isEmptyValue) {
            boolean skipAddingQuotesToEmptyValue = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("drilldown.add.quotes.to.column.skipAddingQuotesToEmptyValue", true);
            if (skipAddingQuotesToEmptyValue) {
                return value;
            }
        }
        boolean addQuotes = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("drilldown.add.quotes.to.column.name", true);
        String quotedValue = value;
        if (addQuotes) {
            if (StringUtil.isNotEmpty(value)) {
                //add slashes to quotes inside preparing to wrap it with quotes
                value = ZalmerioUtil.replaceAll(value, "\"", "XPLG_BACKSLASHXPLG_QUOTE");
                quotedValue = "\"" + value + "\"";
            }
        }
        return quotedValue;
    }

    private static void addClauseToGeneralLinkQuery(StringBuilder generalLinkSearchQuery, String searchQueryAddition) {
        // The first clause is appended bare, and later ones are joined with " AND ".
        if (generalLinkSearchQuery.length() > 0) {
            generalLinkSearchQuery.append(" AND ");
        }
        generalLinkSearchQuery.append(searchQueryAddition);
    }

    /**
     * Passes isCurrColExt as true, so an empty value for a mapped ext name yields "*" as the cell
     * query.
     */
    private static String getCurrentColumnSearchQuery(String searchQueryForColumn, StringBuilder generalLinkExtSearchQuery, String currentColumnSearchQuery, String value, String linkableColumnName, StringBuilder searchQueryAdditionSB) {
        currentColumnSearchQuery = createQueryFromExtFields(searchQueryForColumn, generalLinkExtSearchQuery, currentColumnSearchQuery, value, linkableColumnName, searchQueryAdditionSB, true);
        return currentColumnSearchQuery;
    }

    /**
     * Maps an ext column name, case-insensitively, to a query prefix. Unmapped names, such as
     * "ext.log name", and an empty originQuery return currentColumnSearchQuery unchanged. Example:
     * "ext.system" with value "a,b" and origin "*" appends " in system.a, system.b" to both
     * builders and returns "(*) in system.a, system.b".
     */
    public static String createQueryFromExtFields(String originQuery, StringBuilder generalLinkExtSearchQuery, String currentColumnSearchQuery, String value, String linkableColumnName, StringBuilder searchQueryAdditionSB, boolean isCurrColExt) {

        if (searchQueryAdditionSB == null) {
            searchQueryAdditionSB = new StringBuilder();
        }
        String colName = null;

        switch (linkableColumnName.toLowerCase()) {
            case "ext.app":
            case "ext.application":
            case "ext.apptag":
            case "ext.apps":
                colName = "apptag";
                break;
            case "ext.system":
            case "ext.systems":
                colName = "system";
                break;
            case "ext.logtype":
            case "ext.logtypes":
                colName = "logtype";
                break;
            case "ext.host":
            case "ext.server":
                colName = "server";
                break;
            case "ext.folder":
                colName = "folder";
                break;
            case "ext.log":
                colName = "log";
                break;
        }

        if (colName != null) {
            if (StringUtil.isNotEmpty(originQuery)) {
                if (StringUtil.isEmpty(value)) {
                    // An empty value on the current ext column matches everything. When narrowing
                    // another column's clause, the clause is kept as it is.
                    if (isCurrColExt) {
                        currentColumnSearchQuery = "*";
                    } else {
                        currentColumnSearchQuery = originQuery;
                    }
                } else {
                    String valueWithCommas = convertExtValuesToSimpleQuery(colName, value);
                    searchQueryAdditionSB.append(" in " + valueWithCommas);
                    generalLinkExtSearchQuery.append(searchQueryAdditionSB);
                    currentColumnSearchQuery = "(" + originQuery + ")" + searchQueryAdditionSB;
                }
            }
        }
        return currentColumnSearchQuery;
    }

    /**
     * Saved searches and equals columns use "=", unless the real name is in
     * COLUMNS_TO_USE_CONTAINS, for example "cep.ids" with the defaults. All other columns use "
     * contains ".
     */
    private static String getOperand(SearchDataMetaColumnInfo searchDataMetaColumnInfo, boolean isSavedSearch) {
        String op = "=";
        if (isSavedSearch || searchDataMetaColumnInfo.isEqualsColumn()) {
            if (COLUMNS_TO_USE_CONTAINS.contains(searchDataMetaColumnInfo.getRealName())) {
                op = " contains ";
            }
        } else {
            op = " contains ";
        }
        return op;
    }

    /**
     * Splits on commas after trimming only the whole string, so "a, b" under "server" gives
     * "server.a, server. b". A value with no comma gives a single "server.a".
     */
    public static String convertExtValuesToSimpleQuery(String columnName, String valueWithCommas) {
        String result;
        if (valueWithCommas.contains(",")) {
            String[] splitArr = valueWithCommas.trim().split(",");
            List<String> extValuesArr = Arrays.
                    asList(splitArr);
            result = extValuesArr
                    .stream()
                    .map(extVal -> columnName + "." + extVal)
                    .collect(Collectors.joining(", "));
        } else {
            result = columnName + "." + valueWithCommas;
        }
        return result;
    }

    /**
     * Here it is only called with an empty value, giving "*" for ignore columns and "NULL"
     * otherwise.
     */
    private static String getEmptyValueForExtColumn(String value, boolean ignoreColumn) {
        if (value.length() == 0) {
            if (ignoreColumn) {
                value = "*";
            } else {
                value = "NULL";
            }
        } else {
            value = "XPLG_QUOTE" + value.replaceAll("\"", "\\\"") + "XPLG_QUOTE";
        }
        return value;
    }

    private static boolean isExtColumnName(String linkableColumnName) {
        return linkableColumnName != null && linkableColumnName.startsWith("ext.");
    }

    /**
     * Returns an empty list when the option is off, either array is empty, or their lengths
     * differ. Linkable "ext." columns are collected whether or not they are group columns, and
     * null cells become "".
     */
    public static ArrayList<ExtColumnData> getAllExtColumns(SearchDataMetaColumnInfo[] columns, Object[] data, boolean addExtColumnsToCellQuery) {
        ArrayList<ExtColumnData> extColumnsToAdd = new ArrayList<>();
        if (!addExtColumnsToCellQuery || ArrayUtils.isEmpty(columns) || ArrayUtils.isEmpty(data) || columns.length != data.length) {
            return extColumnsToAdd;
        }
        for (int j = 0; j < columns.length; j++) {
            SearchDataMetaColumnInfo searchDataMetaColumnInfo = columns[j];
            String linkableColumnName = searchDataMetaColumnInfo.getLinkableColumnName();
            if (searchDataMetaColumnInfo.isLinkable() && isExtColumnName(linkableColumnName)) {
                Object obj = data[j];
                String value = "";
                if (obj != null) {
                    value = obj.toString();
                }
                ExtColumnData extColumnData = new ExtColumnData(linkableColumnName, value);
                extColumnsToAdd.add(extColumnData);
            }
        }
        return extColumnsToAdd;
    }

    /**
     * Table rows use their own real data with no slot info, and slot events are expanded row by
     * row. Any other event type gets no links and returns false.
     */
    protected static boolean updateEventWrappers(TableRowEventWrappersUpdateRequest request, SearchDataModelEvent event) {
        if (event instanceof SearchResultTableDataRow) {
            SearchResultTableDataRow tableRowEvent = (SearchResultTableDataRow) event;
            Object[] data = tableRowEvent.getRealData();
            return updateSearchResultTableDataRowEventWrappers(request, tableRowEvent, data, null);

        } else if (event instanceof SearchDataModelSlotEvent) {
            return updateSearchDataModelSlotEventWrappers(request, (SearchDataModelSlotEvent) event);
        }
        return false;
    }

    /**
     * Only ext clauses: the current query is parenthesised and the ext clauses appended. Only
     * general clauses: they are parenthesised and merged into the current query, either prefixed
     * directly when removeStar is set or through the filter parser. Both: the general step runs,
     * then everything is wrapped and the ext clauses appended. Neither: the query is unchanged.
     * For example, "error" with host="a" and removeStar gives (host="a")error.
     */
    public static String getRowQueryForWidget(String currentSearchQuery, StringBuilder generalLinkSearchQuery, StringBuilder generalLinkExtSearchQuery, boolean removeStar) {
        boolean hasGeneralQuery = StringUtil.isNotEmpty(generalLinkSearchQuery.toString());
        boolean hasGeneralExtQuery = StringUtil.isNotEmpty(generalLinkExtSearchQuery.toString());
        boolean hasCurrentQuery = currentSearchQuery != null;
        if (!hasGeneralQuery && hasGeneralExtQuery) {
            if (hasCurrentQuery) {
                currentSearchQuery = "(" + currentSearchQuery + ")" + generalLinkExtSearchQuery;
            } else {
                currentSearchQuery = generalLinkExtSearchQuery.toString();
            }
        } else if (hasGeneralQuery && !hasGeneralExtQuery) {
            generalLinkSearchQuery = new StringBuilder("(" + generalLinkSearchQuery + ")");
            if (hasCurrentQuery) {
                if (removeStar) {
                    currentSearchQuery = generalLinkSearchQuery + currentSearchQuery;
                } else {
                    currentSearchQuery = updateSearchQuery(currentSearchQuery, generalLinkSearchQuery.toString(), 1);
                }
            } else {
                currentSearchQuery = generalLinkSearchQuery.toString();
            }
        } else if (hasGeneralQuery && hasGeneralExtQuery) {
            generalLinkSearchQuery = new StringBuilder("(" + generalLinkSearchQuery + ")");
            if (hasCurrentQuery) {
                if (removeStar) {
                    currentSearchQuery = generalLinkSearchQuery + currentSearchQuery;
                } else {
                    currentSearchQuery = updateSearchQuery(currentSearchQuery, generalLinkSearchQuery.toString(), 1);
                }
            } else {
                currentSearchQuery = generalLinkSearchQuery.toString();
            }
            currentSearchQuery = "(" + currentSearchQuery + ")" + generalLinkExtSearchQuery;
        }
        return currentSearchQuery;
    }

    /**
     * Ignores the current query whenever any clause was collected. For example, general a="1" AND
     * b="2" with ext " in server.x" gives (a="1" AND b="2") in server.x, and ext alone gives "* in
     * server.x".
     */
    public static String getRowQueryForSearch(String currentSearchQuery, StringBuilder generalLinkSearchQuery, StringBuilder generalLinkExtSearchQuery) {
        boolean hasGeneralQuery = generalLinkSearchQuery != null && generalLinkSearchQuery.length() > 0;
        boolean hasGeneralExtQuery = generalLinkExtSearchQuery != null && generalLinkExtSearchQuery.length() > 0;

        if (!hasGeneralQuery && hasGeneralExtQuery) {
            currentSearchQuery = "*" + generalLinkExtSearchQuery;
        } else if (hasGeneralQuery && !hasGeneralExtQuery) {
            generalLinkSearchQuery = new StringBuilder("(" + generalLinkSearchQuery + ")");
            currentSearchQuery = generalLinkSearchQuery.toString();
        } else if (hasGeneralQuery && hasGeneralExtQuery) {
            currentSearchQuery = "(" + generalLinkSearchQuery + ")" + generalLinkExtSearchQuery;
        }
        return currentSearchQuery;
    }

    /**
     * The start and end times go into the link as given, without the GMT adjustment used by
     * createLinkWrapper, and the wrapper is not locked.
     */
    protected static GridValueWrapper createZoomInLinkWrapper(long startTime, long endTime, String linkText, String tooltipText) {
        int numberOfLinks = 1;
        String[] links = new String[numberOfLinks];
        links[0] = "javascript:zoomInGraph(null," + startTime + "," + endTime + ",'',false)";
        String[] tooltips = null;
        if (tooltipText != null) {
            tooltips = new String[numberOfLinks];
            tooltips[0] = tooltipText;
        }
        GridValueWrapper linkWrapper = GridValueWrapper.createTextLinkGridValueWrapper(linkText, links, tooltips);
        linkWrapper.addClassName("WIDGETS_PORTAL_GADGET_GENERAL_ZOOM_IN_LINK");
        return linkWrapper;
    }

    /**
     * Expects "prefix:app -> dashboard[:inputs[:params]]" and ignores the first part. It returns
     * null for an empty string, missing parts, or an unknown app or dashboard. Because the string
     * is split on ":", names and inputs cannot contain colons. Inputs are parsed as ";"-separated
     * key=value pairs, and only when at least one "=" is present.
     */
    public static DashboardLinkParseResponse getAppAndDashboard(String sourceStringSubPart) {
        DashboardLinkParseResponse response = null;
        if (sourceStringSubPart.length() <= 0) {
            return response;
        }
        String[] args = sourceStringSubPart.split(":");
        if (args.length <= 1) {
            return response;
        }
        String[] pathArr = args[1].split("->");
        if (pathArr.length <= 1) {
            return response;
        }
        AppsManager appsManager = AppsManager.getInstance();
        AppDeploy appDeploy = appsManager.getAppDeployByName(pathArr[0].trim());
        if (appDeploy == null) {
            return response;
        }
        WidgetsView dashboard = appDeploy.getDashboardByName(pathArr[1].trim());
        if (dashboard == null) {
            return response;
        }
        Properties inputsProp = null;
        if (args.length > 2) {
            String inputs = args[2].trim();
            if (inputs.length() > 0) {
                if (inputs.contains("=")) {
                    inputsProp = ZalmerioUtil.getPropertiesFromString(inputs, ";", "=", false);
                }
            }
        }
        return new DashboardLinkParseResponse(appDeploy, dashboard, args, inputsProp);
    }

    public static String getDashboardLinkURL(Properties propsWithData, int count, String sourceStringSubPart, Properties propsFromUrl) {
        return getDashboardLinkURL(new DashboardUrlLinkRequest(propsWithData, count, sourceStringSubPart, propsFromUrl));
    }

    /**
     * The returned URL is the base URL plus the configured template. Its bracketed placeholders
     * are not replaced here; propsFromUrl receives their values along with linkName. An empty
     * string is returned when the spec cannot be resolved.
     */
    public static String getDashboardLinkURL(DashboardUrlLinkRequest dashboardUrlLinkRequest) {
        Properties propsWithData = dashboardUrlLinkRequest.getPropsWithData();
        int count = dashboardUrlLinkRequest.getCount();
        String sourceStringSubPart = dashboardUrlLinkRequest.getSourceStringSubPart();
        Properties propsFromUrl = dashboardUrlLinkRequest.getPropsFromUrl();
        String url = "";
        DashboardLinkParseResponse dashboardLinkParseResponse = dashboardUrlLinkRequest.getDashboardLinkParseResponse();
        if (dashboardLinkParseResponse == null) {
            dashboardLinkParseResponse = getAppAndDashboard(sourceStringSubPart);
            if (dashboardLinkParseResponse == null) {
                return url;
            }
        }

        AppDeploy appDeploy = dashboardLinkParseResponse.getAppDeploy();
        WidgetsView dashboard = dashboardLinkParseResponse.getDashboard();
        String[] args = dashboardLinkParseResponse.getArgs();

        url = WebUtil.getMailBaseUrl();
        url += Configuration.getInstance().getPropertiesManager()
                .getProperty("monitor.tasks.dashboard.link.format", "root.jsp#/home/apps/dashboards/[DASHBOARD_LINK_APP_ID]/[DASHBOARD_LINK_DASHBOARD_ID]?range=[DASHBOARD_LINK_RANGE]&inputs=[DASHBOARD_LINK_INPUTS]");

        // The caller's propsFromUrl is changed in place and starts with every entry of
        // propsWithData.
        propsFromUrl.putAll(propsWithData);
        String startTimeStr = propsWithData.getProperty("[MONITOR_START_TIMESTAMP]");
        String endtTimeStr = propsWithData.getProperty("[MONITOR_END_TIMESTAMP]");
        if (startTimeStr != null && startTimeStr.length() > 0 && endtTimeStr != null && endtTimeStr.length() > 0) {
            // The range is "range#start-end", URL-encoded. If encoding fails, the raw text is
            // kept; if either timestamp is missing, the range is empty.
            String range = "range#" + startTimeStr + "-" + endtTimeStr;
            try {
                range = WebUtil.encodeUrlComponent(range);
            } catch (UnsupportedEncodingException e) {
            }
            propsFromUrl.put("[DASHBOARD_LINK_RANGE]", range);
        } else {
            propsFromUrl.put("[DASHBOARD_LINK_RANGE]", "");
        }
        propsFromUrl.put("[DASHBOARD_LINK_APP_NAME]", appDeploy.getName());
        propsFromUrl.put("[DASHBOARD_LINK_APP_ID]", appDeploy.getId());
        propsFromUrl.put("[DASHBOARD_LINK_DASHBOARD_NAME]", dashboard.getName());
        propsFromUrl.put("[DASHBOARD_LINK_DASHBOARD_ID]", dashboard.getId());

        String dashboardInputs = "";

        if (args.length > 2) {
            dashboardInputs = getInputsAsString(propsFromUrl, dashboardLinkParseResponse, args[2].trim());

        }
        // The fourth part holds parameters that are merged into the props. noDates=true clears
        // both timestamps and the range, and a timeKey is URL-encoded before it is stored.
        if (args.length > 3) {
            String params = args[3].trim();
            if (params.length() > 0) {
                if (params.contains("=")) {
                    Properties paramsProp = ZalmerioUtil.getPropertiesFromString(params, ";", "=", false);
                    if (paramsProp != null) {
                        propsFromUrl.putAll(paramsProp);
                    }
                    String noDates = paramsProp.getProperty("noDates");
                    if (noDates != null && noDates.equalsIgnoreCase("true")) {
                        propsFromUrl.put("[MONITOR_START_TIMESTAMP]", "");
                        propsFromUrl.put("[MONITOR_END_TIMESTAMP]", "");
                        propsFromUrl.put("[DASHBOARD_LINK_RANGE]", "");


                    }
                    String timeKey = paramsProp.getProperty("timeKey");
                    if (StringUtil.isNotEmpty(timeKey)) {
                        try {
                            timeKey = WebUtil.encodeUrlComponent(timeKey);
                        } catch (UnsupportedEncodingException e) {
                        }
                        propsFromUrl.put("[DASHBOARD_LINK_TIME_KEY]", timeKey);
                    }
                }
            }
        }
        // count keeps the link keys apart when several dashboard links are built in one pass.
        propsFromUrl.setProperty("[DASHBOARD_LINK_KEY]", "dashboardLink" + count);
        propsFromUrl.put("[DASHBOARD_LINK_INPUTS]", dashboardInputs);
        if (!propsFromUrl.containsKey("linkName")) {
            // Only filled when the caller gave no linkName. The template is filled from the props,
            // so the default yields "View " followed by the dashboard name.
            String linkName = Configuration.getInstance().getPropertiesManager().getProperty("monitor.tasks.dashboard.link.format.linkName", "View [DASHBOARD_LINK_DASHBOARD_NAME]");
            if (StringUtil.isNotEmpty(linkName)) {
                linkName = ZalmerioUtil.replaceStringfromProps(linkName, propsFromUrl);
                propsFromUrl.setProperty("linkName", linkName);
            }
        }

        return url;
    }

    /**
     * A value in double quotes is used literally without its quotes. Any other value is looked up
     * as "[value]" in the props, falling back to the value itself. A bracketed value such as
     * "[a,b]" becomes a JSON array, with items not trimmed. The JSON is URL-encoded, and the raw
     * inputs string is returned when no input properties were parsed.
     */
    private static String getInputsAsString(Properties propsFromUrl, DashboardLinkParseResponse linkParseResponse, String inputs) {
        Properties inputsProp = linkParseResponse.getInputsProp();
        if (inputsProp != null) {
            JSONObject json = new JSONObject();
            Set<Map.Entry<Object, Object>> entrySet = inputsProp.entrySet();
            for (Map.Entry<Object, Object> inputKeyVsValue : entrySet) {
                String key = inputKeyVsValue.getKey().toString();
                String value = inputKeyVsValue.getValue().toString().trim();
                String inputValue;
                if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")) {
                    inputValue = value.substring(1, value.length() - 1);
                } else {
                    inputValue = propsFromUrl.getProperty("[" + value + "]");
                }
                if (inputValue == null) {
                    inputValue = value;
                }
                JSONArray inputValues = null;
                if (inputValue.startsWith("[") && inputValue.endsWith("]")) {
                    try {
                        inputValues = new JSONArray();
                        Collections.addAll(inputValues, inputValue.substring(1, inputValue.length() - 1).split(","));
                    } catch (Exception e) {
                    }
                }
                boolean useEnvVarWrapper = false;
                if (useEnvVarWrapper) {
                    String wrappedKey = key;
                    String wrappedValue = inputValue;
                    Object o = json.get(wrappedKey);
                    if (o == null) {
                        json.put(wrappedKey, wrappedValue);
                    } else {
                        if (o instanceof JSONArray) {
                            ((JSONArray) o).add(wrappedValue);
                        } else {
                            JSONArray valueArr = new JSONArray();
                            valueArr.add(o);
                            valueArr.add(wrappedValue);
                            json.put(wrappedKey, valueArr);
                        }
                    }
                } else {
                    Object o = json.get(key);
                    if (o == null) {
                        if (inputValues == null) {
                            json.put(key, inputValue);
                        } else {
                            json.put(key, inputValues);
                        }
                    } else {

                        if (o instanceof JSONArray) {
                            if (inputValues == null) {
                                ((JSONArray) o).add(inputValue);
                            } else {
                                ((JSONArray) o).addAll(inputValues);
                            }
                        } else {
                            if (inputValues == null) {
                                JSONArray valueArr = new JSONArray();
                                valueArr.add(o);
                                valueArr.add(inputValue);
                                json.put(key, valueArr);
                            } else {
                                inputValues.add(o);
                                json.put(key, inputValues);
                            }

                        }
                    }
                }

                if (!json.isEmpty()) {
                    inputs = json.toJSONString();
                    if (inputs.length() > 0) {
                        try {
                            inputs = WebUtil.encodeUrlComponent(inputs);
                        } catch (UnsupportedEncodingException e) {
                        }
                    }
                }
            }

        }
        return inputs;

    }

    /**
     * For example, "host" becomes "[XPLG_INPUThost]".
     */
    public static String wrapWithSquareBrackets(Object key) {
        return "[XPLG_INPUT" + key + "]";
    }

    /**
     * Idempotent: a link that already ends with the marker is returned unchanged.
     */
    public static String addDashboardLinkMarker(String link) {
        if (hasDashboardLinkMarker(link)) {
            return link;
        }
        return link + XPLG_DASHBOARD_LINK_MARKER;
    }

    public static boolean hasDashboardLinkMarker(String link) {
        return link != null && link.endsWith(XPLG_DASHBOARD_LINK_MARKER);
    }

    /**
     * Unmarked links, or null, come back unchanged and are not unescaped. Otherwise the suffix and
     * any generic link-to prefix are dropped, the dashboard prefix is ensured, and the markers are
     * unescaped. For example, "XPLG_LINK_TOabc" plus the marker becomes
     * "XPLG_DASHBOARD_LINK_TOabc".
     */
    public static String removeDashboardLinkMarker(String link) {
        if (link == null) {
            return link;
        }
        if (!hasDashboardLinkMarker(link)) {
            return link;
        }
        link = link.substring(0, link.length() - XPLG_DASHBOARD_LINK_MARKER.length());
        link = removeLinkToPrefix(link);
        if (!link.startsWith(XPLG_DASHBOARD_LINK_TO)) {
            link = XPLG_DASHBOARD_LINK_TO + link;
        }
        link = unescapeLink(link);
        return link;

    }

    /**
     * Removes only one leading occurrence, and only at the start of the link.
     */
    public static String removeLinkToPrefix(String link) {
        if (link == null) {
            return link;
        }
        if (link.startsWith(XPLG_LINK_TO)) {
            link = link.substring(XPLG_LINK_TO.length());
        }
        return link;
    }

    public static String addUrlLinkMarker(String link) {
        if (hasUrlLinkMarker(link)) {
            return link;
        }
        return link + XPLG_URL_LINK_MARKER;
    }

    public static boolean hasUrlLinkMarker(String link) {
        return link != null && link.endsWith(XPLG_URL_LINK_MARKER);
    }

    /**
     * Same steps as removeDashboardLinkMarker, but using the URL marker and the URL link-to
     * prefix.
     */
    public static String removeUrlLinkMarker(String link) {
        if (link == null) {
            return link;
        }
        if (!hasUrlLinkMarker(link)) {
            return link;
        }
        link = link.substring(0, link.length() - XPLG_URL_LINK_MARKER.length());
        link = removeLinkToPrefix(link);
        if (!link.startsWith(XPLG_URL_LINK_TO)) {
            link = XPLG_URL_LINK_TO + link;
        }
        link = unescapeLink(link);
        return link;
    }

    /**
     * Quote is replaced first and backslash after it, so "XPLG_BACKSLASHXPLG_QUOTE" becomes a
     * backslash followed by a quote. A property can turn all of this off.
     */
    private static String unescapeLink(String link) {
        if (!Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.linkto.unescapeLinkEnabled", true)) {
            return link;
        }
        link = ZalmerioUtil.replaceAll(link, "XPLG_QUOTE", "\"");
        link = ZalmerioUtil.replaceAll(link, "XPLG_APOS", "'");
        link = ZalmerioUtil.replaceAll(link, "XPLG_BACKSLASH", "\\");
        link = ZalmerioUtil.replaceAll(link, "XPLG_AMPERSAND", "&");
        return link;
    }

    /**
     * The URL check runs on the result of the dashboard step. Any remaining "XPLG_" text is
     * unescaped even when no marker was present.
     */
    public static String removeAllMarkers(String link) {
        link = removeDashboardLinkMarker(link);
        link = removeUrlLinkMarker(link);
        if (link != null) {
            if (link.contains("XPLG_")) {
                link = unescapeLink(link);
            }
        }
        return link;
    }

    public static boolean hasAnyLinkMarker(String link) {
        return hasDashboardLinkMarker(link) || hasUrlLinkMarker(link);
    }

    /**
     * A time of -1 removes the placeholder by replacing it with an empty string. A null link is
     * returned as is.
     */
    public static String updateDashbordLinkTimes(String link, long start, long end) {
        if (link != null) {
            link = ZalmerioUtil.replaceAll(link, XPLG_START_TIME, start == -1 ? "" : String.valueOf(start));
            link = ZalmerioUtil.replaceAll(link, XPLG_END_TIME, end == -1 ? "" : String.valueOf(end));
        }
        return link;
    }
}
