/*
 * Turns search result rows into clickable drill-down and link-to targets, and builds the dashboard
 * URLs and marker-tagged links those targets use. populateComplexResultLinks first checks whether
 * any group column is linkable or the first row already carries an override link. It then cuts the
 * search term down to its filter part before the first pipe and hands every event to
 * updateEventWrappers. That dispatcher sends table rows straight to
 * updateSearchResultTableDataRowEventWrappers and feeds slot events one inner row at a time. The
 * row method builds a cell link per linkable column (plain clauses joined with AND, ext columns as
 * " in " suffixes) plus one row link. The placeholder tokens, the ext field set and the
 * ignore-column replace map are read from configuration once, when the class loads, and are shared
 * by all calls.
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
import zalmerio.eye.search.query.operation.SearchComputationOperation;
import zalmerio.eye.search.query.operation.linkto.DashboardLinkToInfo;
import zalmerio.eye.search.query.operation.linkto.LinkToSearchComputationOperation;
import zalmerio.eye.search.query.operation.predefined.TrixFunctionSearchComputationOperation;
import zalmerio.eye.search.query.parser.SearchComplexQueryParser;
import zalmerio.eye.search.ui.helper.pojos.DashboardLinkParseResponse;
import zalmerio.eye.search.ui.helper.pojos.DashboardUrlLinkRequest;
import zalmerio.eye.search.ui.helper.pojos.ExtColumnData;
import zalmerio.eye.search.ui.helper.pojos.IgnoreColumnValueWrapper;
import zalmerio.eye.search.ui.helper.pojos.SearchQueryParts;
import zalmerio.eye.search.ui.helper.pojos.TableRowEventInfo;
import zalmerio.eye.search.ui.helper.pojos.TableRowEventWrappersUpdateRequest;
import zalmerio.eye.search.ui.model.UISearchDataModelEventWrapper;
import zalmerio.eye.site.ui.grid.types.GridValueWrapper;
import zalmerio.eye.site.ui.grid.types.LinkToWrapper;
import zalmerio.eye.site.ui.grid.types.LinkType;
import zalmerio.eye.site.widgets.view.WidgetsView;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.WebUtil;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * Holds only static members and static state, so every caller shares the configuration-derived
 * constants below.
 */
public class SearchLinkHelper {
    protected final static Logger log = Logger.getLogger(SearchLinkHelper.class);

    /**
     * Stored as the real name of any column that cannot be linked, so updateColumnRealNames can
     * tell "known but not linkable" apart from "not in the map".
     */
    public final static String XPLG_DO_NOT_USE_IN_DRILL_DOWN = "XPLG_DO_NOT_USE_IN_DRILL_DOWN";
    /**
     * updateDashbordLinkTimes replaces this token and XPLG_END_TIME with epoch values, or with an
     * empty string when the time is -1.
     */
    public final static String XPLG_START_TIME = "XPLG_START_TIME";
    public final static String XPLG_END_TIME = "XPLG_END_TIME";
    /**
     * removeLinkToPrefix and both marker removers strip this token only when it appears at the
     * very start of the link.
     */
    public final static String XPLG_LINK_TO = "XPLG_LINK_TO";
    public final static String XPLG_LOAD_FROM_RESULT_ID = "XPLG_LOAD_FROM_RESULT_ID";
    public final static String XPLG_DASHBOARD_LINK_MARKER = "xplg_dashboard_link_marker";//this marker will be added at the end of the link in the cases it's a link to a dashboard, and not and actual search link or a url
    public final static String XPLG_URL_LINK_MARKER = "xplg_url_link_marker";//this marker will be added at the end of the link in the cases it's a link to a url, and not and actual search link or a dashboard
    public final static String XPLG_DASHBOARD_LINK_TO = "XPLG_DASHBOARD_LINK_TO";//XPLG_LINK_TO will be replaced with XPLG_DASHBOARD_LINK_TO in dashboards
    public final static String XPLG_URL_LINK_TO = "XPLG_URL_LINK_TO";//XPLG_LINK_TO will be replaced with XPLG_URL_LINK_TO in urls
    /**
     * These five tokens are read once at class initialisation, so a later property change is not
     * seen until reload. With the defaults, a link format can hold "query.simple",
     * "query.complex", "query.full" and "column.<name>".
     */
    public final static String SEARCH_QUERY_PREFIX = Configuration.getInstance().getPropertiesManager().getProperty("complexQuery.computation.linkto.queryPlaceHolder", "query.");
    public final static String COLUMN_PREFIX = Configuration.getInstance().getPropertiesManager().getProperty("complexQuery.computation.linkto.columnPlaceHolder", "column.");
    public final static String SIMPLE = Configuration.getInstance().getPropertiesManager().getProperty("complexQuery.computation.linkto.simplePlaceHolder", "simple");
    public final static String COMPLEX = Configuration.getInstance().getPropertiesManager().getProperty("complexQuery.computation.linkto.complexPlaceHolder", "complex");
    public final static String FULL = Configuration.getInstance().getPropertiesManager().getProperty("complexQuery.computation.linkto.fullPlaceHolder", "full");
    /**
     * Filled before any link is decoded, because decodeHtml reads it on every ignore-column cell
     * that already has a link.
     */
    public final static Map<String, String> IGNORE_COLUMN_REPLACE_MAP = getIgnoreColumnReplaceMap();

    /**
     * Matched exactly and case-sensitively by isExtField. It stays empty only if the property is
     * set to an empty value.
     */
    private static Set<String> extFieldsSet = new HashSet<String>();

    static {
        // Entries are split on commas and not trimmed, so the property must not put spaces after
        // the commas, or the padded names never match.
        String extFields = Configuration.getInstance().getPropertiesManager()
            .getProperty("search.drilldown.ext.fields", "ext.log,ext.log name," +
                    "ext.host," +
                    "ext.server," +
                    "ext.folder," +
                    "ext.app," +
                    "ext.apps," +
                    "ext.application," +
                    "ext.apptag," +
                    "ext.systems," +
                    "ext.system," +
                    "ext.logtype," +
                    "ext.logtypes");
        if (StringUtil.isNotEmpty(extFields)) {
            extFieldsSet = Arrays.stream(extFields.split(",")).collect(Collectors.toSet());
        }
    }

    /**
     * Parses "from@__@to" pairs separated by "XPLGSEP". The default yields the single pair &quot;
     * -> ". A pair that does not split into exactly two parts is dropped. Because String.split
     * drops trailing empty parts, "x@__@" also has one part, so nothing can be mapped to an empty
     * string.
     */
    private static Map<String, String> getIgnoreColumnReplaceMap() {
        Map<String, String> ignoreColumnReplaceMap = new HashMap<>();
        String replaceListAsStr = Configuration.getInstance().getPropertiesManager().getProperty("complexQuery.computation.drilldown.ignoreColumn.replaceList", "&quot;@__@\"");
        if (StringUtil.isEmpty(replaceListAsStr)) return ignoreColumnReplaceMap;
        String[] fromToArr = replaceListAsStr.split("XPLGSEP");
        if (ArrayUtils.isEmpty(fromToArr)) return ignoreColumnReplaceMap;
        for (String fromToPair : fromToArr) {
            String[] split = fromToPair.split("@__@");
            if (split.length == 2) {
                ignoreColumnReplaceMap.put(split[0], split[1]);
            }
        }
        return ignoreColumnReplaceMap;
    }

    /**
     * Returns the static set itself, not a copy, so any change made by a caller affects every
     * later isExtField check.
     */
    public static Set<String> getExtFieldsSet() {
        return extFieldsSet;
    }

    /**
     * Returns true once at least one row got a link wrapper. It returns false for null meta, when
     * no column qualifies and the first row has no override link, or when there are no rows. The
     * model's search term must be non-null once linking is chosen, since it is scanned for a pipe.
     */
    public static boolean populateComplexResultLinks(SearchModel searchModel, List<UISearchDataModelEventWrapper> eventWrappers, SearchDataModelMeta meta) {
        if (meta == null) {
            return false;
        }
        boolean hasLinks = false;
        boolean buildLink = false;

        SearchDataMetaColumnInfo[] columns = meta.getColumns();
        if (columns == null) {
            columns = new SearchDataMetaColumnInfo[0];
        }

        // Marks the non-ext linkable group columns, whose drill-down queries must lose a leading
        // "*" so the added clause is not ANDed with a match-everything term.
        boolean[] needToRemoveStarByColumn = new boolean[columns.length];

        //checks if to populate the links
        for (int i = 0; i < columns.length; i++) {
            SearchDataMetaColumnInfo searchDataMetaColumnInfo = columns[i];
            if (searchDataMetaColumnInfo.isGroupColumn() && searchDataMetaColumnInfo.isLinkable()) {
                String linkableColumnName = searchDataMetaColumnInfo.getLinkableColumnName();

                // A name starting with "ext." enables linking only if it is also in the configured
                // ext field set. Such columns never get star removal, because they are appended as
                // " in " suffixes instead.
                if (isExtColumnName(linkableColumnName)) {//the column name is of ext.log/ext.host/... kind
                    if (isExtField(linkableColumnName)) {//making sure its ext.log / ext.host ...
                        buildLink = true;
                    }
                } else {
                    //not only ignore star, but we need to handle the searchQuery of each column such it will
                    // not contain leading star (*)
                    needToRemoveStarByColumn[i] = true;
                    buildLink = true;
                }
            }
        }

        // Fallback when no column qualifies: only the first row is checked, and an Override
        // link-to type on its wrapper is enough to rebuild links for all rows.
        if (!buildLink && CollectionUtils.isNotEmpty(eventWrappers)) {
            UISearchDataModelEventWrapper uiSearchDataModelEventWrapper = eventWrappers.get(0);
            SearchDataModelEvent event = uiSearchDataModelEventWrapper.getEvent();
            if (event.getLinkWrapper() != null) {
                LinkToWrapper linkToWrapper = event.getLinkWrapper().getLinkToWrapper();
                if (linkToWrapper != null && linkToWrapper.getLinkType() == LinkType.Override) {
                    buildLink = true;
                }
            }
        }

        if (buildLink) {
            String searchQuery = searchModel.getSearchTerm();
            if (eventWrappers != null && eventWrappers.size() > 0) {
                // Tells the table meta to show the link column, and only when there are rows to
                // link.
                meta.setIncludeLinkColumn(true);

                SearchDataModelEvent event = null;

                //remove trailing operations after the filter section directly from the search query
                int pipeIndex = searchQuery.indexOf("|");
                if (pipeIndex > 0) {
                    while (pipeIndex > 0 && searchQuery.charAt(pipeIndex - 1) == ' ') {
                        pipeIndex--;
                    }
                }
                if (pipeIndex > 0) {
                    searchQuery = searchQuery.substring(0, pipeIndex);
                }
                //generic query for the row
                String originalSearchQuery = searchQuery;

                // removeStar flips at most once. With original "*error" and any flagged column,
                // the row query becomes "error", flagged columns get "error", and all other
                // columns keep "*error".
                boolean removeStar = false;
                String[] searchQueryByColumn = new String[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    if (needToRemoveStarByColumn[i]) {
                        if (originalSearchQuery.startsWith("*")) {
                            if (!removeStar) {//must not repeat that block uselessly
                                searchQuery = searchQuery.substring(1);
                                removeStar = true;
                            }

                            //removing initial star (*)
                            searchQueryByColumn[i] = originalSearchQuery.substring(1);
                            continue;
                        }
                    }
                    searchQueryByColumn[i] = originalSearchQuery;
                }

                // One calendar for the whole request, used later to shift slot timestamps to GMT
                // inside the editSearch links.
                Calendar cal = Calendar.getInstance();

                TableRowEventWrappersUpdateRequest request = new TableRowEventWrappersUpdateRequest();
                request.setSearchQuery(searchQuery);
                request.setColumns(columns);
                request.setSearchQueryByColumn(searchQueryByColumn);
                request.setRemoveStar(removeStar);
                request.setCal(cal);

                // Parses the full search term, not the pipe-trimmed one, so the link-to
                // placeholders can still reach the computation stages. This is null when parsing
                // fails.
                SearchQueryParts searchQueryParts = getSearchQueryParts(searchModel.getSearchTerm());
                request.setSearchQueryParts(searchQueryParts);

                // Every row is processed even after one has links, because each row needs its own
                // wrappers. The flag only ORs the results together.
                for (int i = 0; i < eventWrappers.size(); i++) {
                    event = eventWrappers.get(i).getEvent();

                    boolean rowHasLinks = updateEventWrappers(request, event);
                    if (!hasLinks && rowHasLinks) {
                        hasLinks = true;
                    }
                }
            }
        }
        return hasLinks;
    }

    /**
     * Column names are looked up in lower case. A column with no entry, or one marked as not
     * linkable, keeps its current real name.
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
     * Keys are lower-cased output names. A later stage that reuses a name overwrites the earlier
     * entry, so the last stage of the chain wins.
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
     * Runs the computation chain of the query on an empty input to learn, per output column name
     * (lower case), the column it comes from; columns that cannot be linked map to
     * XPLG_DO_NOT_USE_IN_DRILL_DOWN.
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
        // Starts from an empty records model. Each stage's result becomes the next stage's input,
        // so output columns are traced through the whole chain without real data.
        SearchResultDataModel inputModel = new SearchResultRecordsModel();
        for (ComputationComplexQuery computationComplexQuery : computationQueries) {
            SearchDataComputationFunction function = SearchComputationHelper.createFunction(computationComplexQuery, inputModel, null, -1, null);
            if (function != null) {
                function.init();
                if (updateViewData) {
                    // doFinal is run only when view data is wanted, so the result model's columns
                    // reflect the finalised function.
                    function.doFinal();
                }
                SearchComputationDataModel computationDataModel = computationComplexQuery.createComputationDataModel();
                computationDataModel.setInputModel(inputModel);
                SearchResultDataModel resultModel = function.getResultModel();

                // Over-time results are turned into table form first, so their columns are read
                // the same way as plain table columns.
                if (resultModel instanceof SearchResultOverTimeDataModel) {
                    resultModel = ((SearchResultOverTimeDataModel) resultModel).convertOverTimeToTableDataModel();
                }

                computationDataModel.setOutputModel(resultModel);
                inputModel = computationDataModel;

                if (computationDataModel.getOutputModel() != null) {
                    SearchDataModelMeta metaData = computationDataModel.getOutputModel().getMetaData();
                    if (metaData != null) {
                        addColumnNamesToRealNamesMap(metaData.getColumns(), nameToRealName);
                    }
                }
            }
        }
        // Applied after all stages, so trix real names overwrite any names taken from the stage
        // metadata.
        updateSpecialColumnsWithSavedSearchQuery(complexQuery, nameToRealName, isComplex);
        return nameToRealName;
    }

    /**
     * Enabled by default. It does nothing for complex queries, for a null query, or when the first
     * non-view stage has no trix operation. For each column it takes the first element that the
     * set's iterator returns as the real name.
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
                            colNameToRealName.put(k, vs.iterator().next());
                        }
                    });
                }
            }
        }
    }

    /**
     * Returns null when parsing throws, after logging it. The link-to helpers check for null and
     * then leave placeholders untouched.
     */
    public static SearchQueryParts getSearchQueryParts(String searchQuery) {
        SearchQueryParts searchQueryParts = null;
        try {
            ComplexSearchQuery complexSearchQuery = new SearchComplexQueryParser().parseComplexQuery(searchQuery);
            searchQueryParts = new SearchQueryParts();
            searchQueryParts.setComplexSearchQuery(complexSearchQuery);
            searchQueryParts.setSimpleQuery(complexSearchQuery.getSearchQuery().getSearchString());
            searchQueryParts.setFullQuery(searchQuery);
        } catch (Exception e) {
            log.error("Could not get search query parts for " + searchQuery, e);
        }

        return searchQueryParts;
    }

    /**
     * Exact, case-sensitive membership, unlike isExtColumnName, which only checks the "ext."
     * prefix.
     */
    public static boolean isExtField(String fieldName) {
        Set<String> extFieldsSet = getExtFieldsSet();
        return extFieldsSet.contains(fieldName);
    }

    /**
     * For each inner row of a slot, column 0 receives the slot time and columns 1..n-1 receive the
     * row's first n-1 real values. With columns [time, host, count] the data is [slotTime,
     * real[0], real[1]]. This needs at least one column and at least n-1 real values per row.
     */
    protected static boolean updateSearchDataModelSlotEventWrappers(TableRowEventWrappersUpdateRequest request, SearchDataModelSlotEvent slotEvent) {
        SearchDataFormat format = request.getColumns()[0].getColumnFormat();
        int colsCount = request.getColumns().length;
        SearchResultDataModel rowsModel = slotEvent.getRowsModel();
        boolean hasLinks = false;
        if (rowsModel != null) {
            // Rewinds the rows model so every inner row is visited, even if the model was iterated
            // before.
            rowsModel.goStart();
            SearchResultTableDataRow currentRow = null;
            while ((currentRow = (SearchResultTableDataRow) rowsModel.nextEvent()) != null) {
                Object[] data = new Object[colsCount];
                data[0] = new Long(slotEvent.getTime());

                System.arraycopy(currentRow.getRealData(), 0, data, 1, colsCount - 1);

                if (format != null) {
                    // Only the time cell is formatted, using the first column's format, so the
                    // date column shows text instead of the raw long.
                    data[0] = format.format(data[0], currentRow);
                }

                // The slot's own time bounds are passed along, so a date column links to this
                // slot's range rather than to the inner row's times.
                TableRowEventInfo info = new TableRowEventInfo(slotEvent.getTime(), slotEvent.getStartTime(),
                        slotEvent.getEndTime());
                boolean rowHasLinks = updateSearchResultTableDataRowEventWrappers(request, currentRow, data, info);
                if (!hasLinks && rowHasLinks) {
                    hasLinks = true;
                }
            }
        }
        return hasLinks;
    }

    protected static boolean updateSearchResultTableDataRowEventWrappers(TableRowEventWrappersUpdateRequest request, SearchResultTableDataRow tableRow, Object[] data,
                                                                         TableRowEventInfo info) {
        //drilldown search query per row
        boolean hasLinks = false;
        String currentSearchQuery = request.getSearchQuery();
        String[] searchQueryByColumn = request.getSearchQueryByColumn();
        boolean removeStar = request.isRemoveStar();
        Calendar cal = request.getCal();

        // The first builder collects non-ext clauses joined with AND. The second collects ext " in
        // ..." suffixes. Together they become the row link query.
        StringBuilder generalLinkSearchQuery = new StringBuilder();
        StringBuilder generalLinkExtSearchQuery = new StringBuilder();
        String searchQueryAddition = null;
        String currentColumnSearchQuery = "";
        // A start and end of -1 mean no date column was found. handleNotLinkable fills these in,
        // which switches the row link to the editSearch form.
        SearchDataTimeFrame slotTimeFrame = new SearchDataTimeFrame(-1L, -1L, -1L);

        boolean addExtColumnsToCellQuery = Configuration.getInstance().getPropertiesManager().
                getPropertyAsBoolean("search.cell.drilldown.add.ext.columns", true);
        // All ext values of the row are collected before the loop, so every non-ext cell clause
        // can be narrowed by all of them, including ext columns that come later.
        ArrayList<ExtColumnData> extColumnsToAdd = getAllExtColumns(request.getColumns(), data, addExtColumnsToCellQuery);
        // Read from the row's existing wrapper, which is replaced at the end of this method, so it
        // must be taken first.
        SearchResultLinkToInfo linkToInfo = getLinkToInfo(tableRow, request.getColumns(), request.getSearchQueryParts());

        for (int columnIndex = 0; columnIndex < request.getColumns().length; columnIndex++) {

            SearchDataMetaColumnInfo searchDataMetaColumnInfo = request.getColumns()[columnIndex];
            // searchQueryAddition and currentColumnSearchQuery live outside this loop. A column
            // that sets neither keeps the previous column's values.
            Object obj = data[columnIndex];
            String columnValue = "";
            if (obj != null) {
                columnValue = obj.toString();
            }
            String columnName = searchDataMetaColumnInfo.getColumnName();

            // Placeholders are filled from every column, linkable or not, so a row link can use
            // any value in the row.
            if (linkToInfo.isHasRowLinkFormatColumns()) {
                linkToInfo.replaceRowColumnNameWithValue(columnName, columnValue);
                linkToInfo.replaceCellColumnNameWithValue(columnName, columnValue);
            }

            if (searchDataMetaColumnInfo.isGroupColumn() && searchDataMetaColumnInfo.isLinkable()) {

                boolean ignoreColumn = searchDataMetaColumnInfo.isIgnoreLinkColumnName();
                GridValueWrapper linkWrapperAt = tableRow.getLinkWrapperAt(columnIndex);
                // The possibly replaced value is written back into data, so later steps and any
                // caller holding this array see the replaced string.
                IgnoreColumnValueWrapper ignoreColumnValueWrapper = updateColumnValueForIgnoreColumn(obj, columnValue, ignoreColumn, linkWrapperAt);
                columnValue = ignoreColumnValueWrapper.getColumnValue();
                data[columnIndex] = columnValue;
                String linkableColumnName = searchDataMetaColumnInfo.getLinkableColumnName();

                boolean removeColumnSectionFromQuery = false;
                // An empty ext value just drops its section, and no cell link is added. An empty
                // non-ext value becomes "*" for ignore columns, or "NULL" otherwise.
                if (StringUtil.isEmpty(columnValue)) {
                    if (isExtColumnName(linkableColumnName)) {// empty ext column value, we just need to remove its section from the query
                        removeColumnSectionFromQuery = true;
                    } else {
                        columnValue = getEmptyValueForExtColumn(columnValue, ignoreColumn);
                    }
                }
                StringBuilder searchQueryAdditionSB = new StringBuilder();
                if (isExtColumnName(linkableColumnName)) {
                    if (!removeColumnSectionFromQuery) { // ext column such as ext.log / ext.host
                        // For an ext column the suffix goes into the row's ext builder. The cell's
                        // clause becomes "*" plus the suffix, for example "* in log.app1".
                        currentColumnSearchQuery = getCurrentColumnSearchQuery(searchQueryByColumn == null ? null : searchQueryByColumn[columnIndex], generalLinkExtSearchQuery,
                                currentColumnSearchQuery, columnValue, linkableColumnName, searchQueryAdditionSB);
                        if (searchQueryAdditionSB.length() > 0) {
                            searchQueryAddition = "*" + searchQueryAdditionSB;
                        }
                    }
                } else {
                    String quotedValue;

                    // A predefined search is put in parentheses as is. Any other value is quoted
                    // with its inner quotes turned into tokens.
                    if(ignoreColumnValueWrapper.isPredefinedSearch()) {
                        quotedValue = "(" + ignoreColumnValueWrapper.getPredefinedSearchQuery() + ")";
                    } else {
                        quotedValue = addQuotesToColumnValue(columnValue);
                    }

                    String op = getOperand(searchDataMetaColumnInfo);

                    // Ignore columns contribute only the value. Others form name, operand, value,
                    // for example a name, then "=" or " contains ", then "\"a\"".
                    searchQueryAddition = ignoreColumn ? quotedValue : FilterHelper.getColumnNameForQueryFilter(linkableColumnName) + op + quotedValue;
                    addClauseToGeneralLinkQuery(generalLinkSearchQuery, searchQueryAddition);
                    // The per-column query is built before the ext suffixes are added, so the
                    // suffixes reach only the cell link text, not the per-column query.
                    currentColumnSearchQuery = addClauseToCurrentColumnQuery(currentColumnSearchQuery, searchQueryByColumn[columnIndex], removeStar, searchQueryAddition);
                    searchQueryAddition = addExtFieldsToQueryAddition(searchQueryAddition, addExtColumnsToCellQuery, extColumnsToAdd);
                }

                boolean needToAddColumnLinkWrapper = true;
                // With an override link that uses column placeholders and the handleColumn
                // property on (default true), a ready column link replaces the drill-down wrapper.
                // Otherwise the existing cell link decides whether one is still added.
                if (linkToInfo.hasLink() && linkToInfo.isWithColumn()) {
                    if (Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.linkto.handleColumn", true)) {

                        String columnLink = linkToInfo.getColumnLink(columnName, true);
                        if (StringUtil.isNotEmpty(columnLink)) {
                            needToAddColumnLinkWrapper = false;
                            addColumnLinkWrapper(tableRow, cal, columnLink, columnLink, columnIndex, columnValue, false);
                        } else {
                            String cellLink = tableRow.getCellLinkAt(columnIndex);
                            needToAddColumnLinkWrapper = SearchResultLinkToInfo.isNeedToAddColumnLinkWrapper(cellLink);

                        }
                    }
                }
                if (needToAddColumnLinkWrapper && !removeColumnSectionFromQuery) {
                    addColumnLinkWrapper(tableRow, cal, searchQueryAddition, currentColumnSearchQuery, columnIndex, columnValue, true);

                }
            } else {
                handleNotLinkable(request, tableRow, info, cal, slotTimeFrame, columnIndex);
            }

        }

        // Rebuilt only from the collected clauses. The request's query survives only when both
        // builders are empty.
        currentSearchQuery = getRowQueryForSearch(currentSearchQuery, generalLinkSearchQuery, generalLinkExtSearchQuery);
        if (currentSearchQuery != null) {
            try {
                // If encoding fails, the failure is logged and the unencoded query is used for the
                // links.
                currentSearchQuery = encodeUrlForQuery(currentSearchQuery);
            } catch (Exception e1) {
                log.error("Failed to encode url for query " + request.getSearchQuery(), e1);
            }
        }
        currentSearchQuery = linkToInfo.updateRowQueryWithLinkToPrefixIfNeeded(currentSearchQuery);

        int numberOfLinks = 1;
        String[] links = new String[numberOfLinks];
        String[] tooltips = new String[numberOfLinks];
        String[] imagePaths = new String[numberOfLinks];

        // When a date column supplied slot bounds, the row link opens the search with those
        // GMT-shifted times (queryType 6). Otherwise it is the query itself.
        if (slotTimeFrame.getStartTime() != -1 && slotTimeFrame.getEndTime() != -1) {
            long gmtSlotStartTime = DateUtil.adjustTimestampToGMT(cal, slotTimeFrame.getStartTime());
            long gmtSlotEndTime = DateUtil.adjustTimestampToGMT(cal, slotTimeFrame.getEndTime());
            links[0] = "javascript:editSearch({actionType: 'simple', type: 'eventTerm', sourceKey: '"
                    + currentSearchQuery + "', queryType: '6', wrapWithQuotes: 'false', startTime: '"
                    + gmtSlotStartTime + "', endTime: '" + gmtSlotEndTime + "'})";
        } else {
            links[0] = currentSearchQuery;
        }

        // The image link above keeps any marker, while the stored row link has it removed.
        currentSearchQuery = removeAllMarkers(currentSearchQuery);
        tableRow.setRowLink(currentSearchQuery);

        tooltips[0] = "View in Search";
        imagePaths[0] = "images/widgets/dashboard/gadget/tableRowZoom.gif";

        GridValueWrapper linkWrapper = GridValueWrapper.createImageLinkGridValueWrapper(
                links, tooltips, imagePaths);
        // Carries the override type and the original format into the new wrapper, so a later pass
        // still sees Override on the first row.
        if (linkToInfo.getRowLinkType() != null) {
            LinkToWrapper linkToWrapper = new LinkToWrapper(linkToInfo.getRowLinkType());
            linkToWrapper.setLinkToColumnType(linkToInfo.getLinkToColumnType());
            linkToWrapper.setOrigRowFormatLink(linkToInfo.getOrigRowLinkFormat());
            linkWrapper.setLinkToWrapper(linkToWrapper);
        }
        tableRow.setLinkWrapper(linkWrapper);
        // Always true for a processed row, since the row wrapper is set unconditionally.
        hasLinks = true;
        return hasLinks;
    }

    /**
     * CRLF is replaced before the bare LF so it becomes one space, not two. Tabs also become
     * spaces and double spaces are collapsed before HTML encoding.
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
     * Returns the value unchanged unless ignoreColumn is set. An analytics value supplies its own
     * value and filter, with \" in the filter turned into the backslash and quote tokens.
     * Otherwise the cell's existing link, HTML-decoded, becomes the predefined query when it
     * differs from the value, or a saved search named after the value is used.
     */
    public static IgnoreColumnValueWrapper updateColumnValueForIgnoreColumn(Object columnValueObj, String columnValue, boolean ignoreColumn, GridValueWrapper linkWrapperAt) {
        IgnoreColumnValueWrapper ignoreColumnValueWrapper = new IgnoreColumnValueWrapper(columnValue);
        //analytics stream
        if (ignoreColumn && columnValueObj instanceof AnalyticsPredefinedColumnValue) {
            AnalyticsPredefinedColumnValue analyticsPredefinedColumnValue = (AnalyticsPredefinedColumnValue) columnValueObj;
            ignoreColumnValueWrapper.setColumnValue(analyticsPredefinedColumnValue.getColumnValue());
            String filter = analyticsPredefinedColumnValue.getFilter();
            if (filter != null) {
                filter = ZalmerioUtil.replaceAll(filter, "\\\"", "XPLG_BACKSLASHXPLG_QUOTE");
            }
            ignoreColumnValueWrapper.setPredefinedSearchQuery(filter);
            return ignoreColumnValueWrapper;
        }//analytics stream
        //all non analytics stream
        if (ignoreColumn && linkWrapperAt != null) {
            String[] links = linkWrapperAt.getLinks();
            if (ArrayUtils.isNotEmpty(links)) {
                String link = links[0];
                link = decodeHtml(link);
                if (!columnValue.equals(link)) {
                    ignoreColumnValueWrapper.setPredefinedSearchQuery(link);
                }
                // Locking the wrapper here means the saved-search lookup below runs only when the
                // wrapper had no links.
                linkWrapperAt.setCanNotBeUpdated();
            }
            String linkValue = null;
            //also it might happen that the predefined search is in the value
            if (linkWrapperAt.getValue() instanceof String) {
                linkValue = (String) linkWrapperAt.getValue();
            }
            if (StringUtil.isNotEmpty(linkValue) && linkWrapperAt.isCanBeUpdated()) {
                linkWrapperAt.setCanNotBeUpdated();
                updateWithPredefinedSearchInfo(linkValue, ignoreColumnValueWrapper);
            }
        } else if (ignoreColumn) {
            updateWithPredefinedSearchInfo(columnValue, ignoreColumnValueWrapper);
        }
        return ignoreColumnValueWrapper;
    }

    /**
     * Applies each configured pair in the map's iteration order. With the default, &quot; becomes
     * a plain quote.
     */
    private static String decodeHtml(String link) {
        if (link != null && MapUtils.isNotEmpty(IGNORE_COLUMN_REPLACE_MAP)) {
            for (Map.Entry<String, String> ignorePairs : IGNORE_COLUMN_REPLACE_MAP.entrySet()) {
                link = link.replace(ignorePairs.getKey(), ignorePairs.getValue());
            }
        }
        return link;
    }


    /**
     * Looks up a saved search whose term is "XPLG_SAVED_SEARCH_" plus the value. If none is found,
     * the wrapper is left as it was.
     */
    private static void updateWithPredefinedSearchInfo(String columnValue, IgnoreColumnValueWrapper ignoreColumnValueWrapper) {
        SavedSearch savedSearch = SavedSearchHelper.getSavedSearchBySearchTerm("XPLG_SAVED_SEARCH_" + columnValue, null);
        if (savedSearch != null) {
            ignoreColumnValueWrapper.setPredefinedSearchQuery(savedSearch.getSearchTerm());
        }
    }

    /**
     * Returns an empty info unless the row wrapper has an Override link type and at least one
     * link. The target type comes from a marker at the end of the original format. Column entries
     * are registered only when that format contains the column prefix.
     */
    public static SearchResultLinkToInfo getLinkToInfo(SearchResultTableDataRow tableRow, SearchDataMetaColumnInfo[] columns, SearchQueryParts searchQueryParts) {
        GridValueWrapper rowLinkWrapper = tableRow.getLinkWrapper();
        SearchResultLinkToInfo linkToInfo = new SearchResultLinkToInfo();
        if (rowLinkWrapper == null) {
            return linkToInfo;
        }
        LinkToWrapper linkToWrapper = rowLinkWrapper.getLinkToWrapper();
        if (linkToWrapper != null) {
            if (linkToWrapper.getLinkType() == LinkType.Override && ArrayUtils.isNotEmpty(rowLinkWrapper.getLinks())) {
                linkToInfo.setRowLinkType(LinkType.Override);
                linkToInfo.setLinkToColumnType(linkToWrapper.getLinkToColumnType());

                String origRowFormatLink = linkToWrapper.getOrigRowFormatLink();

                // The column entries use the original format with the query placeholders already
                // filled, while the raw original format is stored too, for re-use on later passes.
                String origRowFormatLinkReplaced = updateRowLinkWithQueryParts(searchQueryParts, origRowFormatLink);
                linkToInfo.setOrigRowLinkFormat(origRowFormatLink);
                // the link target type is taken from the marker at the end of the link
                if (hasDashboardLinkMarker(origRowFormatLink)) {
                    linkToInfo.setDashboardLinkToInfo(new DashboardLinkToInfo());
                    linkToInfo.setLinkToTargetType(SearchLinkToTargetType.Dashboard);
                } else if (hasUrlLinkMarker(origRowFormatLink)) {
                    linkToInfo.setLinkToTargetType(SearchLinkToTargetType.Url);
                }
                boolean hasColumnPlaceHolderInQuery = origRowFormatLink != null && origRowFormatLink.contains(COLUMN_PREFIX);

                linkToInfo.setHasRowLinkFormatColumns(hasColumnPlaceHolderInQuery);


                // The row link format is taken from the current first link, not from the original
                // format, with query placeholders filled when the parts are known.
                String link = rowLinkWrapper.getLinks()[0];
                if (searchQueryParts != null) {
                    link = updateRowLinkWithQueryParts(searchQueryParts, link);
                }
                linkToInfo.setRowLinkFormat(link);
                //get all the links related to the columns
                boolean isWithColumn = linkToInfo.isWithColumn();
                if (hasColumnPlaceHolderInQuery && columns != null && isWithColumn) {
                    for (int columnIndex = 0; columnIndex < columns.length; columnIndex++) {
                        SearchDataMetaColumnInfo searchDataMetaColumnInfo = columns[columnIndex];
                        linkToInfo.addColumnName(searchDataMetaColumnInfo.getColumnName(), origRowFormatLinkReplaced);
                    }
                }

            }
        }
        return linkToInfo;
    }

    /**
     * Fills the query placeholders. With simple query S, a first stage with operations A and B,
     * and a last stage with C and a link-to operation, query.simple gives S, query.complex gives
     * "A | B" and query.full gives "S | A | B | C". Link-to operations are skipped only in the
     * last stage.
     */
    public static String updateRowLinkWithQueryParts(SearchQueryParts searchQueryParts, String rowLinkFormat) {
        if(rowLinkFormat == null || searchQueryParts == null) return rowLinkFormat;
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
                                    if (computationIndex == computationQueries.size() - 1
                                            && operation instanceof LinkToSearchComputationOperation) {
                                        continue;
                                    }
                                    complexJoiner.add(operation.getOperationTerm());
                                    allQueryJoiner.add(operation.getOperationTerm());
                                }
                            }
                            // Only the first stage fills query.complex. If that stage is also the
                            // last, its link-to operation is already left out.
                            if (computationIndex == 0) {
                                rowLinkFormat = rowLinkFormat.replace(SEARCH_QUERY_PREFIX + COMPLEX, complexJoiner.toString());
                            }

                        }
                    }
                    // Without computation stages, only query.simple is replaced and the complex
                    // and full tokens stay in the link.
                    rowLinkFormat = rowLinkFormat.replace(SEARCH_QUERY_PREFIX + FULL, allQueryJoiner.toString());
                }
            }
            return rowLinkFormat;
        }
        return rowLinkFormat;
    }

    /**
     * Acts only on date-format columns of rows that have meta. Slot events pass slot bounds in
     * info, and plain table rows fall back to the row's own times.
     */
    private static void handleNotLinkable(TableRowEventWrappersUpdateRequest request,
                                          SearchResultTableDataRow tableRow, TableRowEventInfo info, Calendar cal,
                                          SearchDataTimeFrame slotTimeFrame, int columnIndex) {
        SearchDataModelMeta eventMeta = tableRow.getMeta();
        if (eventMeta != null) {
            SearchDataMetaColumnInfo[] columnInfos = request.getColumns();
            if (columnInfos != null && columnInfos[columnIndex].getColumnFormat() instanceof DateSearchDataFormat) {
                // date column: link to the time slot of the row
                String slotTimeValue = "";
                long time = info != null ? info.getTime() : tableRow.getTime();
                if (time > 0) {
                    // A time of 0 or less leaves the link text empty.
                    slotTimeValue = DateUtil.sdf.format(new Date(time));
                }

                // These values are also shared with the calling row method, which then builds the
                // row link with this time frame.
                slotTimeFrame.setStartTime(info != null ? info.getStartTime() : tableRow.getStartTime());
                slotTimeFrame.setEndTime(info != null ? info.getEndTime() : tableRow.getEndTime());

                GridValueWrapper slotLinkWrapper = createLinkWrapper(cal, "DUMMY_SOURCE_KEY",
                        slotTimeFrame.getStartTime(), slotTimeFrame.getEndTime(), slotTimeValue, "Zoom in",
                        6);

                if (slotLinkWrapper != null) {
                    tableRow.addLinkWrapper(columnIndex, slotLinkWrapper);
                }
            }
        }
    }

    /**
     * When both times are not -1, the link is an editSearch call with GMT-shifted times and the
     * given query type. Otherwise it is just the formatted query. Markers are removed and the
     * wrapper is locked against later updates.
     */
    protected static GridValueWrapper createLinkWrapper(Calendar cal, String searchQuery, long startTime,
                                                        long endTime, String linkText, String tooltipText, int queryType) {
        int numberOfLinks = 1;
        String[] links = new String[numberOfLinks];

        if (searchQuery != null) {
            searchQuery = WebUtil.formatSearchTermForLink(searchQuery, true, true);
        }

        String link = "";
        if (startTime != -1 && endTime != -1) {
            startTime = DateUtil.adjustTimestampToGMT(cal, startTime);
            endTime = DateUtil.adjustTimestampToGMT(cal, endTime);

            link = "javascript:editSearch({actionType: 'simple', type: 'eventTerm', "
                    + "sourceKey: '"
                    + searchQuery
                    + "', queryType: '"
                    + queryType
                    + "', wrapWithQuotes: 'false', startTime: '"
                    + startTime
                    + "', endTime: '" + endTime + "'})";
        } else {
            link = searchQuery;
        }

        link = removeAllMarkers(link);
        links[0] = link;

        String[] tooltips = null;
        if (tooltipText != null) {
            tooltips = new String[numberOfLinks];
            tooltips[0] = tooltipText;
        }

        GridValueWrapper linkWrapper = GridValueWrapper.createTextLinkGridValueWrapper(
                linkText, links, tooltips);

        linkWrapper.addClassName("WIDGETS_PORTAL_GADGET_GENERAL_ZOOM_IN_LINK");
        linkWrapper.setCanNotBeUpdated();

        return linkWrapper;
    }

    /**
     * Skipped when the column query is null, for example after a failed filter merge. The cell
     * link stores only the clause, formatted for links, not the full query.
     */
    private static void addColumnLinkWrapper(SearchResultTableDataRow tableRow, Calendar cal, String searchQueryAddition, String currentColumnSearchQuery, int columnIndex, String columnValue, boolean shouldFormatToHtml) {
        if (currentColumnSearchQuery != null) {
            GridValueWrapper linkWrapper = createLinkWrapper(cal, currentColumnSearchQuery, -1,
                    -1, columnValue, "Drill down",
                    5);
            if (linkWrapper != null) {
                tableRow.addLinkWrapper(columnIndex, linkWrapper);

                tableRow.addCellLink(columnIndex, WebUtil.formatSearchTermForLink(searchQueryAddition, shouldFormatToHtml, true));

            }
        }
    }

    /**
     * Narrows a cell clause by each ext value of the row. host="a" with ext.log value "x" becomes
     * "(host=\"a\") in log.x", and a second ext column wraps it again. An empty value or an
     * unknown ext name leaves it unchanged, and a throwaway builder keeps the row's ext query
     * unaffected.
     */
    private static String addExtFieldsToQueryAddition(String searchQueryAddition, boolean addExtColumnsToCellQuery, ArrayList<ExtColumnData> extColumnsToAdd) {
        if (addExtColumnsToCellQuery && CollectionUtils.isNotEmpty(extColumnsToAdd)) {
            for (ExtColumnData extColumnData : extColumnsToAdd) {
                searchQueryAddition = createQueryFromExtFields(searchQueryAddition, new StringBuilder(), searchQueryAddition, extColumnData.getExtValue(), extColumnData.getExtType(), null, false);
            }
        }
        return searchQueryAddition;
    }

    /**
     * With removeStar set, the clause is prefixed to the column query directly, without parsing.
     * Otherwise the two are merged by the filter parser with action 1. A null column query keeps
     * the previous value.
     */
    private static String addClauseToCurrentColumnQuery(String currentColumnSearchQuery, String searchQueryForColumn, boolean removeStar, String searchQueryAddition) {
        if (removeStar) {
            if (searchQueryForColumn != null) {
                currentColumnSearchQuery = searchQueryAddition + searchQueryForColumn;
            }
        } else if (searchQueryForColumn != null) {
            currentColumnSearchQuery = updateSearchQuery(searchQueryForColumn, searchQueryAddition, 1);
        }
        return currentColumnSearchQuery;
    }

    /**
     * Returns null when the addition fails to parse, when the merge yields null, or when anything
     * throws (logged). Callers then skip the cell link.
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
            }

            return updateFilter.getQuery();
        } catch (Exception e) {
            log.error("Failed to update search query, currentSimpleSearchQuery="
                    + currentSimpleSearchQuery + ", searchQueryAddition=" + searchQueryAddition, e);
        }

        return null;
    }

    /**
     * With the empty-value flag and the skip property on (default true), the value is returned
     * unquoted.
     */
    public static String addQuotesToColumnValue(String value, boolean isEmptyValue) {
        if (isEmptyValue) {
            boolean skipAddingQuotesToEmptyValue = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("drilldown.add.quotes.to.column.skipAddingQuotesToEmptyValue", true);
            if (skipAddingQuotesToEmptyValue) {
                return value;
            }
        }
        return addQuotesToColumnValue(value);
    }

    /**
     * Quoting is on by default. For a"b the result is the quoted string with the inner quote
     * replaced by XPLG_BACKSLASHXPLG_QUOTE. Null or empty values are returned as given.
     */
    public static String addQuotesToColumnValue(String value) {
        boolean addQuotes = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("drilldown.add.quotes.to.column.name", true);
        String quotedValue = value;
        if (addQuotes && StringUtil.isNotEmpty(value)) {
            value = ZalmerioUtil.replaceAll(value, "\"", "XPLG_BACKSLASHXPLG_QUOTE");
            quotedValue = "\"" + value + "\"";
        }
        return quotedValue;
    }

    /**
     * Joins clauses with AND. The first clause is added without a leading operator.
     */
    private static void addClauseToGeneralLinkQuery(StringBuilder generalLinkSearchQuery, String searchQueryAddition) {
        if (generalLinkSearchQuery.length() > 0) {
            generalLinkSearchQuery.append(" AND ");
        }

        generalLinkSearchQuery.append(searchQueryAddition);
    }

    private static String getCurrentColumnSearchQuery(String searchQueryForColumn, StringBuilder generalLinkExtSearchQuery, String currentColumnSearchQuery, String value, String linkableColumnName,
                                                      StringBuilder searchQueryAdditionSB) {
        currentColumnSearchQuery = createQueryFromExtFields(searchQueryForColumn, generalLinkExtSearchQuery, currentColumnSearchQuery, value, linkableColumnName, searchQueryAdditionSB);
        return currentColumnSearchQuery;
    }

    /**
     * Clause is added only when an origin query is given. An empty value adds no clause: the
     * current column query becomes "*" when the current column is itself the ext column, else the
     * origin query.
     */
    public static String createQueryFromExtFields(String originQuery, StringBuilder generalLinkExtSearchQuery, String currentColumnSearchQuery, String value, String linkableColumnName, StringBuilder searchQueryAdditionSB, boolean isCurrColExt) {
        if (searchQueryAdditionSB == null) {
            searchQueryAdditionSB = new StringBuilder();
        }
        String colName = null;

        // Names outside this switch leave colName null, so the current column query comes back
        // unchanged.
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
                    if (isCurrColExt) {
                        currentColumnSearchQuery = "*";
                    } else {
                        currentColumnSearchQuery = originQuery;
                    }
                } else {
                    String valueWithCommas = convertExtValuesToSimpleQuery(colName, value);
                    // Appends to the caller's addition builder, so a builder that already holds
                    // text keeps it ahead of the new suffix.
                    searchQueryAdditionSB.append(" in " + valueWithCommas);
                    generalLinkExtSearchQuery.append(searchQueryAdditionSB);
                    currentColumnSearchQuery = "(" + originQuery + ")" + searchQueryAdditionSB;
                }
            }
        }
        return currentColumnSearchQuery;
    }

    /**
     * Unlike the seven-argument form, the suffix is added to the row's ext query even without an
     * origin query, and an empty value is not treated specially. The origin query only decides
     * whether the column query is rebuilt. ext.host with "h1,h2" adds " in server.h1, server.h2".
     */
    public static String createQueryFromExtFields(String originQuery, StringBuilder generalLinkExtSearchQuery, String currentColumnSearchQuery, String value, String linkableColumnName, StringBuilder searchQueryAdditionSB) {
        if (searchQueryAdditionSB == null) {
            searchQueryAdditionSB = new StringBuilder();
        }

        switch (linkableColumnName.toLowerCase()) {
            case "ext.log": {
                String valueWithCommas = convertExtValuesToSimpleQuery("log", value);
                searchQueryAdditionSB.append(" in ").append(valueWithCommas);
                generalLinkExtSearchQuery.append(searchQueryAdditionSB);
                if (StringUtil.isNotEmpty(originQuery)) {
                    currentColumnSearchQuery = "(" + originQuery + ")" + searchQueryAdditionSB;
                }
                break;
            }
            case "ext.host":
            case "ext.server": {
                String valueWithCommas = convertExtValuesToSimpleQuery("server", value);
                searchQueryAdditionSB.append(" in ").append(valueWithCommas);
                generalLinkExtSearchQuery.append(searchQueryAdditionSB);
                if (StringUtil.isNotEmpty(originQuery)) {
                    currentColumnSearchQuery = "(" + originQuery + ")" + searchQueryAdditionSB;
                }
                break;
            }
            case "ext.folder": {
                String valueWithCommas = convertExtValuesToSimpleQuery("folder", value);
                searchQueryAdditionSB.append(" in ").append(valueWithCommas);
                generalLinkExtSearchQuery.append(searchQueryAdditionSB);
                if (StringUtil.isNotEmpty(originQuery)) {
                    currentColumnSearchQuery = "(" + originQuery + ")" + searchQueryAdditionSB;
                }
                break;
            }
            case "ext.app":
            case "ext.application":
            case "ext.apptag":
            case "ext.apps": {
                String valueWithCommas = convertExtValuesToSimpleQuery("apptag", value);
                searchQueryAdditionSB.append(" in ").append(valueWithCommas);
                generalLinkExtSearchQuery.append(searchQueryAdditionSB);
                if (StringUtil.isNotEmpty(originQuery)) {
                    currentColumnSearchQuery = "(" + originQuery + ")" + searchQueryAdditionSB;
                }
                break;
            }

            case "ext.system":
            case "ext.systems": {
                String valueWithCommas = convertExtValuesToSimpleQuery("system", value);
                searchQueryAdditionSB.append(" in ").append(valueWithCommas);
                generalLinkExtSearchQuery.append(searchQueryAdditionSB);
                if (StringUtil.isNotEmpty(originQuery)) {
                    currentColumnSearchQuery = "(" + originQuery + ")" + searchQueryAdditionSB;
                }
                break;
            }

            case "ext.logtype":
            case "ext.logtypes": {
                String valueWithCommas = convertExtValuesToSimpleQuery("logtype", value);
                searchQueryAdditionSB.append(" in ").append(valueWithCommas);
                generalLinkExtSearchQuery.append(searchQueryAdditionSB);
                if (StringUtil.isNotEmpty(originQuery)) {
                    currentColumnSearchQuery = "(" + originQuery + ")" + searchQueryAdditionSB;
                }
                break;
            }

        }

        return currentColumnSearchQuery;
    }

    /**
     * The contains operator is padded with spaces because it is placed straight between the name
     * and the value.
     */
    private static String getOperand(SearchDataMetaColumnInfo searchDataMetaColumnInfo) {
        String op = "=";
        if (!searchDataMetaColumnInfo.isEqualsColumn()) {
            op = " contains ";
        }
        return op;
    }

    /**
     * Prefixes each comma-separated value with the column name and joins the results with ", ".
     * Only the whole string is trimmed, so "a, b" gives "log.a, log. b".
     */
    public static String convertExtValuesToSimpleQuery(String columnName, String valueWithCommas) {
        String result;
        if (valueWithCommas.contains(",")) {
            String[] splitArr = valueWithCommas.trim().split(",");
            List<String> extValuesArr = Arrays.asList(splitArr);
            result = extValuesArr.stream()
                    .map(extVal -> columnName + "." + extVal)
                    .collect(Collectors.joining(", "));
        } else {
            result = columnName + "." + valueWithCommas;
        }
        return result;
    }

    /**
     * An empty value becomes "*" for ignore columns or "NULL" otherwise. A non-empty value has its
     * quotes backslash-escaped and is wrapped in XPLG_QUOTE tokens.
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

    /**
     * A prefix check only. isExtField additionally requires the name to be in the configured set.
     */
    private static boolean isExtColumnName(String linkableColumnName) {
        return linkableColumnName != null && linkableColumnName.startsWith("ext.");
    }

    /**
     * Returns an empty list when the feature is off, when either array is empty, or when their
     * lengths differ. Ext columns are kept in column order, with null values turned into "".
     */
    public static ArrayList<ExtColumnData> getAllExtColumns(SearchDataMetaColumnInfo[] columns, Object[] data, boolean addExtColumnsToCellQuery) {
        ArrayList<ExtColumnData> extColumnsToAdd = new ArrayList<>();
        if (addExtColumnsToCellQuery && !ArrayUtils.isEmpty(columns) && !ArrayUtils.isEmpty(data) && columns.length == data.length) {
            for (int j = 0; j < columns.length; j++) {
                SearchDataMetaColumnInfo searchDataMetaColumnInfo = columns[j];
                String linkableColumnName = searchDataMetaColumnInfo.getLinkableColumnName();
                if (searchDataMetaColumnInfo.isLinkable()) {
                    //collect the linkable ext columns of this row with their values
                    if (isExtColumnName(linkableColumnName)) {// ext column such as ext.log / ext.host
                        Object obj = data[j];
                        String value = "";
                        if (obj != null) {
                            value = obj.toString();
                        }
                        ExtColumnData extColumnData = new ExtColumnData(linkableColumnName, value);
                        extColumnsToAdd.add(extColumnData);
                    }
                }
            }
            return extColumnsToAdd;
        }
        return extColumnsToAdd;
    }

    /**
     * Events of any other type get no links and count as having none. Table rows pass no slot
     * info, so date columns use the row's own times.
     */
    protected static boolean updateEventWrappers(TableRowEventWrappersUpdateRequest request, SearchDataModelEvent event) {
        if (event instanceof SearchResultTableDataRow) {
            SearchResultTableDataRow tableRowEvent = (SearchResultTableDataRow) event;

            Object[] data = tableRowEvent.getRealData();

            return updateSearchResultTableDataRowEventWrappers(request, tableRowEvent, data, null);
        } else if (event instanceof SearchDataModelSlotEvent) {
            SearchDataModelSlotEvent slotEvent = (SearchDataModelSlotEvent) event;
            return updateSearchDataModelSlotEventWrappers(request, slotEvent);
        }

        return false;
    }

    /**
     * Neither builder set leaves the query as it is. Only ext wraps the query and appends the
     * suffix. General clauses are parenthesised and then prefixed (removeStar) or merged. When
     * both are set, the ext suffix is applied last around the result.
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
     * Replaces the current query whenever any clause exists. General clauses host="a" and app="b"
     * with ext " in log.x" give "(host=\"a\" AND app=\"b\") in log.x", while ext alone gives "* in
     * log.x".
     */
    public static String getRowQueryForSearch(String currentSearchQuery, StringBuilder generalLinkSearchQuery,
                                              StringBuilder generalLinkExtSearchQuery) {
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
     * Times go into the script as given, without GMT adjustment, and the wrapper is not locked
     * against updates.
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

        GridValueWrapper linkWrapper = GridValueWrapper.createTextLinkGridValueWrapper(
                linkText, links, tooltips);

        linkWrapper.addClassName("WIDGETS_PORTAL_GADGET_GENERAL_ZOOM_IN_LINK");

        return linkWrapper;
    }

    /**
     * Expects "<prefix>:App->Dashboard[:inputs[:params]]" and a non-null string. It returns null
     * when the string is empty, when there is no second part or no arrow, or when the app or
     * dashboard is not found. Inputs are parsed as ";"-separated key=value pairs, and only if they
     * contain "=".
     */
    public static DashboardLinkParseResponse getAppAndDashboard(String sourceStringSubPart) {
        DashboardLinkParseResponse response = null;
        if (sourceStringSubPart.length() <= 0) {
            return response;
        }
        String args[] = sourceStringSubPart.split(":");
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
                    // need to parse the inputs
                    inputsProp = ZalmerioUtil.getPropertiesFromString(inputs, ";", "=", false);
                }
            }
        }
        return new DashboardLinkParseResponse(appDeploy, dashboard, args, inputsProp);
    }

    public static String getDashboardLinkURL(Properties propsWithData,
                                             int count,
                                             String sourceStringSubPart,
                                             Properties propsFromUrl) {
        return getDashboardLinkURL(new DashboardUrlLinkRequest(propsWithData, count, sourceStringSubPart, propsFromUrl));
    }

    /**
     * Returns the base URL plus the link format with its placeholders still in place, or "" when
     * the link cannot be parsed. It fills propsFromUrl, which must be non-null, with the values
     * the caller substitutes. A pre-parsed response in the request avoids parsing again.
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
        // default dashboard link format
        url += Configuration.getInstance().getPropertiesManager().getProperty("monitor.tasks.dashboard.link.format",
                "root.jsp#/home/apps/dashboards/[DASHBOARD_LINK_APP_ID]/[DASHBOARD_LINK_DASHBOARD_ID]?range=[DASHBOARD_LINK_RANGE]&inputs=[DASHBOARD_LINK_INPUTS]");
        // Data values overwrite same-named URL values before any link values are added.
        propsFromUrl.putAll(propsWithData);
        String startTimeStr = propsWithData.getProperty("[MONITOR_START_TIMESTAMP]");
        String endtTimeStr = propsWithData.getProperty("[MONITOR_END_TIMESTAMP]");
        if (startTimeStr != null && startTimeStr.length() > 0
                && endtTimeStr != null && endtTimeStr.length() > 0) {
            // Times from the data give "range#start-end", URL-encoded. Without both times the
            // range is empty.
            String range = "range#" + startTimeStr + "-" + endtTimeStr;
            try {
                range = WebUtil.encodeUrlComponent(range);
            } catch (UnsupportedEncodingException uee) {
                // keep the range unencoded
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
            // Inputs are resolved before the params are merged below, so an input cannot refer to
            // a param value.
            dashboardInputs = getInputsAsString(propsFromUrl, dashboardLinkParseResponse, args[2].trim());
        }

        if (args.length > 3) {
            String params = args[3].trim();
            if (params.length() > 0) {
                if (params.contains("=")) {
                    // need to parse the params
                    Properties paramsProp = ZalmerioUtil.getPropertiesFromString(params, ";", "=", false);
                    if (paramsProp != null) {
                        propsFromUrl.putAll(paramsProp);
                    }
                    // noDates key
                    String noDates = paramsProp.getProperty("noDates");
                    // noDates clears the times and the range after they were set above, so it
                    // overrides the data.
                    if (noDates != null && noDates.equalsIgnoreCase("true")) {
                        propsFromUrl.put("[MONITOR_START_TIMESTAMP]", "");
                        propsFromUrl.put("[MONITOR_END_TIMESTAMP]", "");
                        propsFromUrl.put("[DASHBOARD_LINK_RANGE]", "");
                    }
                    // timeKey
                    String timeKey = paramsProp.getProperty("timeKey");
                    if (StringUtil.isNotEmpty(timeKey)) {
                        try {
                            timeKey = WebUtil.encodeUrlComponent(timeKey);
                        } catch (UnsupportedEncodingException uee) {
                            // keep the time key unencoded
                        }
                        propsFromUrl.put("[DASHBOARD_LINK_TIME_KEY]", timeKey);
                    }
                }
            }
        }

        // The count makes the link key distinct when one message holds several dashboard links.
        propsFromUrl.setProperty("[DASHBOARD_LINK_KEY]", "dashboardLink" + count);
        propsFromUrl.put("[DASHBOARD_LINK_INPUTS]", dashboardInputs);
        // An explicit linkName from the data or params wins. The default is filled in right away,
        // which works because the dashboard name was stored above.
        if (!propsFromUrl.containsKey("linkName")) {
            String linkName = Configuration.getInstance().getPropertiesManager().getProperty("monitor.tasks.dashboard.link.format.linkName",
                    "View [DASHBOARD_LINK_DASHBOARD_NAME]");
            if (StringUtil.isNotEmpty(linkName)) {
                linkName = ZalmerioUtil.replaceStringfromProps(linkName, propsFromUrl);
                propsFromUrl.setProperty("linkName", linkName);
            }
        }
        return url;
    }

    /**
     * Builds a JSON object from the parsed inputs. A quoted value is used literally, an unquoted
     * one is looked up as "[value]" in the props, falling back to the raw text, and "[a,b]"
     * becomes an array. The JSON is URL-encoded. With no parsed inputs, the raw inputs text is
     * returned unchanged.
     */
    private static String getInputsAsString(Properties propsFromUrl, DashboardLinkParseResponse linkParseResponse, String inputs) {
        Properties inputsProp = linkParseResponse.getInputsProp();
        if (inputsProp != null) {
            JSONObject json = new JSONObject();
            for (Map.Entry<Object, Object> inputKeyVsValue : inputsProp.entrySet()) {
                String key = inputKeyVsValue.getKey().toString();

                String value = inputKeyVsValue.getValue().toString().trim();
                String inputValue = null;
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
                    //list value, split it into a json array
                    try {
                        inputValues = new JSONArray();
                        // Splits on commas without trimming, so "[a, b]" yields "a" and " b".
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
            }
            if (!json.isEmpty()) {
                inputs = json.toJSONString();
                if (inputs.length() > 0) {
                    try {
                        inputs = WebUtil.encodeUrlComponent(inputs);
                    } catch (UnsupportedEncodingException uee) {
                        // keep the inputs unencoded
                    }
                }
            }
        }
        return inputs;
    }

    //wraps the key as an input placeholder in square brackets
    public static String wrapWithSquareBrackets(Object key) {
        // A key of 3 gives "[XPLG_INPUT3]".
        return "[XPLG_INPUT" + key + "]";
    }

    /**
     * Appending only when the link does not already end with the marker keeps repeated calls from
     * stacking markers.
     */
    public static String addDashboardLinkMarker(String link) {
        if (hasDashboardLinkMarker(link)) {
            return link;
        }
        return link + XPLG_DASHBOARD_LINK_MARKER;
    }

    /**
     * Only a marker at the very end counts, which is where addDashboardLinkMarker places it.
     */
    public static boolean hasDashboardLinkMarker(String link) {
        return link != null && link.endsWith(XPLG_DASHBOARD_LINK_MARKER);
    }

    public static String removeLinkToPrefix(String link) {
        if (link == null) {
            return link;
        }
        if (link.startsWith(XPLG_LINK_TO)) {
            link = link.substring(XPLG_LINK_TO.length());
        }
        return link;
    }

    /**
     * Returns links without the marker untouched. Otherwise it strips the marker and any leading
     * link-to prefix, makes sure the dashboard prefix is present, and turns the tokens back into
     * characters.
     */
    public static String removeDashboardLinkMarker(String link) {
        if (link == null) {
            return link;
        }
        if (hasDashboardLinkMarker(link)) {
            link = link.substring(0, link.length() - XPLG_DASHBOARD_LINK_MARKER.length());
            if (link.startsWith(XPLG_LINK_TO)) {
                link = link.substring(XPLG_LINK_TO.length());
            }
            //XPLG_DASHBOARD_LINK_TO starts with XPLG_LINK_TO
            if (!link.startsWith(XPLG_DASHBOARD_LINK_TO)) {
                link = XPLG_DASHBOARD_LINK_TO + link;
            }

            // Quote is restored before backslash, so XPLG_BACKSLASHXPLG_QUOTE first becomes
            // XPLG_BACKSLASH" and then \".
            link = ZalmerioUtil.replaceAll(link, "XPLG_QUOTE", "\"");
            link = ZalmerioUtil.replaceAll(link, "XPLG_APOS", "\'");
            link = ZalmerioUtil.replaceAll(link, "XPLG_BACKSLASH", "\\");
            link = ZalmerioUtil.replaceAll(link, "XPLG_AMPERSAND", "&");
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
     * Same steps as the dashboard remover, but for the URL marker and the URL prefix. Links
     * without the marker keep their tokens.
     */
    public static String removeUrlLinkMarker(String link) {
        if (link == null) {
            return link;
        }
        if (hasUrlLinkMarker(link)) {
            link = link.substring(0, link.length() - XPLG_URL_LINK_MARKER.length());
            if (link.startsWith(XPLG_LINK_TO)) {
                link = link.substring(XPLG_LINK_TO.length());
            }
            //XPLG_URL_LINK_TO starts with XPLG_LINK_TO
            if (!link.startsWith(XPLG_URL_LINK_TO)) {
                link = XPLG_URL_LINK_TO + link;
            }

            link = ZalmerioUtil.replaceAll(link, "XPLG_QUOTE", "\"");
            link = ZalmerioUtil.replaceAll(link, "XPLG_APOS", "\'");
            link = ZalmerioUtil.replaceAll(link, "XPLG_BACKSLASH", "\\");
            link = ZalmerioUtil.replaceAll(link, "XPLG_AMPERSAND", "&");
        }
        return link;
    }

    /**
     * Each remover acts only when its own marker ends the link, so at most one of them changes a
     * given link.
     */
    public static String removeAllMarkers(String link) {
        link = removeDashboardLinkMarker(link);
        link = removeUrlLinkMarker(link);
        return link;
    }

    public static boolean hasAnyLinkMarker(String link) {
        return hasDashboardLinkMarker(link) || hasUrlLinkMarker(link);
    }

    /**
     * Replaces every time token. A start of 1000 and an end of -1 give "1000" and an empty end.
     */
    public static String updateDashbordLinkTimes(String link, long start, long end) {
        if (link != null) {
            link = ZalmerioUtil.replaceAll(link, XPLG_START_TIME, start == -1 ? "" : String.valueOf(start));
            link = ZalmerioUtil.replaceAll(link, XPLG_END_TIME, end == -1 ? "" : String.valueOf(end));
        }
        return link;
    }

}
