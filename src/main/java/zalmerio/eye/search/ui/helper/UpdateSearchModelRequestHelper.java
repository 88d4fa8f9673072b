/*
 * Static helpers that turn a search-page action into a set of boolean refresh flags on an
 * UpdateSearchModelRequest. The editing handlers also change the SearchModel from request
 * parameters held in a Properties map. initUpdateRequest is the only method that sets flags to
 * false, and every handler only raises flags to true, so several handlers applied to one request
 * add up rather than replace each other. updateUiRequestWithFlags then copies the refresh flags
 * onto a SearchUIStateRequest. Some handlers call others to reuse a flag set, two of them write
 * the resolved search term back into the parameter map under sourceKey, and the class keeps no
 * state beyond its logger.
 */
package zalmerio.eye.search.ui.helper;

import java.util.Calendar;
import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;

import org.apache.log4j.Logger;

import zalmerio.eye.search.SavedSearch;
import zalmerio.eye.search.SearchModel;
import zalmerio.eye.search.ui.SearchUIStateRequest;
import zalmerio.eye.search.ui.helper.pojos.UpdateSearchModelRequest;
import zalmerio.eye.search.ui.model.plus.query.SearchPlusAnalyticsLayerQueryModelRequest;
import zalmerio.eye.search.ui.model.plus.query.SearchPlusEventTermQueryModelRequest;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.util.hosts.HostsManager;
import zalmerio.eye.verifiers.ResultIdWrapper;
import zalmerio.eye.verifiers.SearchVerifier;
import zalmerio.eye.verifiers.SearchVerifierResultModelWrapper;
import zalmerio.eye.verifiers.Verifier;
import zalmerio.eye.verifiers.VerifierManager;
import zalmerio.eye.verifiers.VerifiersHelper;
import zalmerio.tools.ZalmerioSystemInfo;

public class UpdateSearchModelRequestHelper {
    /**
     * Used only by the parse and edit failure paths, which all log and carry on rather than
     * rethrow.
     */
    protected final static Logger log = Logger.getLogger(UpdateSearchModelRequestHelper.class);
    /**
     * Sets the listed refresh flags, and hasZoomAction and updateOnlyTimeMenu, to false so a
     * request starts with nothing to redraw. It is the only place a flag is lowered, so running it
     * after a handler would undo that handler. Flags not named here, such as ongoingAction or
     * doUpdateModel, keep whatever value the request already had.
     */
    public static void initUpdateRequest(UpdateSearchModelRequest r) {
        r.setNeedToUpdateSearchRequestState(false);
        r.setNeedToUpdateFixedIntervalName(false);
        r.setNeedToStartSearchInProgressIndicator(false);
        r.setNeedToUpdateSearchHistoryJsp(false);
        r.setNeedToUpdateViewState(false);
        r.setNeedToUpdateDisplaySearchPlusViewState(false);
        r.setNeedToUpdateViewTypeViewState(false);
        r.setNeedToUpdateOptionsGroupsViewState(false);
        r.setNeedToResetOptionsGroupsViewState(false);
        r.setNeedToUpdatePlusState(false);
        r.setNeedToUpdatePlusFiltersState(false);
        r.setNeedToUpdatePlusSourcesState(false);
        r.setNeedToUpdatePlusAnalyticsState(false);
        r.setNeedToUpdatePlusColumnsState(false);
        r.setNeedToUpdateSearchState(false);
        r.setNeedToUpdateSearchJspState(false);
        r.setNeedToUpdateSearchChartState(false);
        r.setNeedToCreateChart(false);
        r.setHasZoomAction(false);
        r.setNeedToUpdateDataState(false);
        r.setNeedToUpdateDashboardAnalysisActiveViewState(false);
        r.setNeedToUpdateAllEventsCollapsedViewState(false);
        r.setNeedToUpdateColorMarkingViewState(false);
        r.setUpdateOnlyTimeMenu(false);
    }

    /**
     * Full refresh for a new search: asks to drop all filters and raises every view, plus-panel,
     * search, chart and data flag and the in-progress indicator. handleIntervalOrCalendar and
     * handleLoadData raise the same set, except that this first flag is replaced by the
     * fixed-interval-name flag and the search-request-state flag respectively.
     */
    public static void handleActionSearch(UpdateSearchModelRequest r) {
        r.setNeedToRemoveAllFilters(true);
        r.setNeedToUpdateViewState(true);
        r.setNeedToUpdateViewTypeViewState(true);
        r.setNeedToUpdateViewGroupTypeViewState(true);
        r.setNeedToUpdateOptionsGroupsViewState(true);
        r.setNeedToResetOptionsGroupsViewState(true);
        r.setNeedToUpdatePlusState(true);
        r.setNeedToUpdatePlusFiltersState(true);
        r.setNeedToUpdatePlusSourcesState(true);
        r.setNeedToUpdatePlusAnalyticsState(true);
        r.setNeedToUpdatePlusColumnsState(true);
        r.setNeedToUpdateSearchState(true);
        r.setNeedToUpdateSearchJspState(true);
        r.setNeedToUpdateSearchChartState(true);
        r.setNeedToCreateChart(true);
        r.setNeedToUpdateDataState(true);
        r.setNeedToStartSearchInProgressIndicator(true);
    }

    /**
     * Same flag set as handleActionSearch except that needToRemoveAllFilters is not raised; the
     * fixed interval name is refreshed instead.
     */
    public static void handleIntervalOrCalendar(UpdateSearchModelRequest r) {
        r.setNeedToUpdateFixedIntervalName(true);
        r.setNeedToUpdateViewState(true);
        r.setNeedToUpdateViewTypeViewState(true);
        r.setNeedToUpdateViewGroupTypeViewState(true);
        r.setNeedToUpdateOptionsGroupsViewState(true);
        r.setNeedToResetOptionsGroupsViewState(true);
        r.setNeedToUpdatePlusState(true);
        r.setNeedToUpdatePlusFiltersState(true);
        r.setNeedToUpdatePlusSourcesState(true);
        r.setNeedToUpdatePlusAnalyticsState(true);
        r.setNeedToUpdatePlusColumnsState(true);
        r.setNeedToUpdateSearchState(true);
        r.setNeedToUpdateSearchJspState(true);
        r.setNeedToUpdateSearchChartState(true);
        r.setNeedToCreateChart(true);
        r.setNeedToUpdateDataState(true);
        r.setNeedToStartSearchInProgressIndicator(true);
    }

    /**
     * Same flag set as handleActionSearch except that the search request state is refreshed in
     * place of removing all filters.
     */
    public static void handleLoadData(UpdateSearchModelRequest r) {
        r.setNeedToUpdateSearchRequestState(true);
        r.setNeedToUpdateViewState(true);
        r.setNeedToUpdateViewTypeViewState(true);
        r.setNeedToUpdateViewGroupTypeViewState(true);
        r.setNeedToUpdateOptionsGroupsViewState(true);
        r.setNeedToResetOptionsGroupsViewState(true);
        r.setNeedToUpdatePlusState(true);
        r.setNeedToUpdatePlusFiltersState(true);
        r.setNeedToUpdatePlusSourcesState(true);
        r.setNeedToUpdatePlusAnalyticsState(true);
        r.setNeedToUpdatePlusColumnsState(true);
        r.setNeedToUpdateSearchState(true);
        r.setNeedToUpdateSearchJspState(true);
        r.setNeedToUpdateSearchChartState(true);
        r.setNeedToCreateChart(true);
        r.setNeedToUpdateDataState(true);
        r.setNeedToStartSearchInProgressIndicator(true);
    }

    /**
     * Redraws views, options groups, search panel and chart; the plus panels and data are not
     * flagged, and the options groups are updated without being reset.
     */
    public static void handleChangeViewType(UpdateSearchModelRequest r) {
        r.setNeedToUpdateViewState(true);
        r.setNeedToUpdateViewTypeViewState(true);
        r.setNeedToUpdateViewGroupTypeViewState(true);
        r.setNeedToUpdateOptionsGroupsViewState(true);
        r.setNeedToUpdateSearchState(true);
        r.setNeedToUpdateSearchJspState(true);
        r.setNeedToUpdateSearchChartState(true);
        r.setNeedToCreateChart(true);
    }

    /**
     * Same as handleChangeViewType minus the view-type flag.
     */
    public static void handleChangeViewGroupType(UpdateSearchModelRequest r) {
        r.setNeedToUpdateViewState(true);
        r.setNeedToUpdateViewGroupTypeViewState(true);
        r.setNeedToUpdateOptionsGroupsViewState(true);
        r.setNeedToUpdateSearchState(true);
        r.setNeedToUpdateSearchJspState(true);
        r.setNeedToUpdateSearchChartState(true);
        r.setNeedToCreateChart(true);
    }

    /**
     * Marks an ongoing action and refreshes request state, interval name, view, search panel and
     * chart, with no plus-panel or data flags. handleUpdateFlags is this set plus the
     * options-groups flag.
     */
    public static void handleChangeFixedInterval(UpdateSearchModelRequest r) {
        r.setOngoingAction(true);
        r.setNeedToUpdateSearchRequestState(true);
        r.setNeedToUpdateFixedIntervalName(true);
        r.setNeedToUpdateViewState(true);
        r.setNeedToUpdateSearchState(true);
        r.setNeedToUpdateSearchJspState(true);
        r.setNeedToUpdateSearchChartState(true);
        r.setNeedToCreateChart(true);
    }

    /**
     * Flag set that handleChangeCalendar applies after it has changed the time filter: the
     * fixed-interval set plus an options-groups update.
     */
    public static void handleUpdateFlags(UpdateSearchModelRequest r) {
        r.setOngoingAction(true);
        r.setNeedToUpdateSearchRequestState(true);
        r.setNeedToUpdateFixedIntervalName(true);
        r.setNeedToUpdateViewState(true);
        r.setNeedToUpdateOptionsGroupsViewState(true);
        r.setNeedToUpdateSearchState(true);
        r.setNeedToUpdateSearchJspState(true);
        r.setNeedToUpdateSearchChartState(true);
        r.setNeedToCreateChart(true);
    }

    /**
     * Refreshes the five plus panels and data on top of the fixed-interval set, with an
     * options-groups update. Unlike handleClearFilterZoomIn, it does not raise the view-type,
     * view-group-type or options-reset flags.
     */
    public static void handleZoomOut(UpdateSearchModelRequest r) {
        r.setOngoingAction(true);
        r.setNeedToUpdateSearchRequestState(true);
        r.setNeedToUpdateFixedIntervalName(true);
        r.setNeedToUpdatePlusState(true);
        r.setNeedToUpdatePlusFiltersState(true);
        r.setNeedToUpdatePlusSourcesState(true);
        r.setNeedToUpdatePlusAnalyticsState(true);
        r.setNeedToUpdatePlusColumnsState(true);
        r.setNeedToUpdateViewState(true);
        r.setNeedToUpdateOptionsGroupsViewState(true);
        r.setNeedToUpdateSearchState(true);
        r.setNeedToUpdateSearchJspState(true);
        r.setNeedToUpdateSearchChartState(true);
        r.setNeedToCreateChart(true);
        r.setNeedToUpdateDataState(true);
    }

    /**
     * Like handleChangeFixedInterval without the view flag: only request state, interval name,
     * search panel and chart are redrawn.
     */
    public static void handleChangeGraphTime(UpdateSearchModelRequest r) {
        r.setOngoingAction(true);
        r.setNeedToUpdateSearchRequestState(true);
        r.setNeedToUpdateFixedIntervalName(true);
        r.setNeedToUpdateSearchState(true);
        r.setNeedToUpdateSearchJspState(true);
        r.setNeedToUpdateSearchChartState(true);
        r.setNeedToCreateChart(true);
    }

    /**
     * Smallest set: marks the action as ongoing and asks for a data refresh, with no view or chart
     * flag.
     */
    public static void handleOngoingAction(UpdateSearchModelRequest r) {
        r.setOngoingAction(true);
        r.setNeedToUpdateDataState(true);
    }

    /**
     * Changes the display-search-plus view state and redraws the chart along with request state
     * and the search panel; the search JSP flag is not raised here.
     */
    public static void handleToggeleLeftDiv(UpdateSearchModelRequest r) {
        r.setNeedToUpdateViewState(true);
        r.setNeedToUpdateDisplaySearchPlusViewState(true);
        r.setNeedToUpdateSearchRequestState(true);
        r.setNeedToUpdateSearchState(true);
        r.setNeedToUpdateSearchChartState(true);
        r.setNeedToCreateChart(true);
    }

    /**
     * Used by handleEditSearchSimple for an event term: resets options groups and refreshes data
     * along with views and chart, but leaves the plus panels and the ongoing-action flag
     * untouched.
     */
    public static void handleSimpleEventTerm(UpdateSearchModelRequest r) {
        r.setNeedToUpdateSearchRequestState(true);
        r.setNeedToUpdateFixedIntervalName(true);
        r.setNeedToUpdateViewState(true);
        r.setNeedToUpdateViewTypeViewState(true);
        r.setNeedToUpdateViewGroupTypeViewState(true);
        r.setNeedToUpdateOptionsGroupsViewState(true);
        r.setNeedToResetOptionsGroupsViewState(true);
        r.setNeedToUpdateSearchState(true);
        r.setNeedToUpdateSearchJspState(true);
        r.setNeedToUpdateSearchChartState(true);
        r.setNeedToCreateChart(true);
        r.setNeedToUpdateDataState(true);
    }

    /**
     * View-only refresh with options groups reset, used by handleEditSearchComplex; it sets no
     * search, chart or data flag.
     */
    public static void handleComplex(UpdateSearchModelRequest r) {
        r.setNeedToUpdateViewState(true);
        r.setNeedToUpdateViewTypeViewState(true);
        r.setNeedToUpdateViewGroupTypeViewState(true);
        r.setNeedToUpdateOptionsGroupsViewState(true);
        r.setNeedToResetOptionsGroupsViewState(true);
    }

    /**
     * The zoom-out set plus the view-type, view-group-type and options-reset flags, so every panel
     * and the data are rebuilt. Called by handleEditSearchClearFilterAnalyticsLayerOrEventTerm for
     * query type 6.
     */
    public static void handleClearFilterZoomIn(UpdateSearchModelRequest r) {
        r.setOngoingAction(true);
        r.setNeedToUpdateSearchRequestState(true);
        r.setNeedToUpdateFixedIntervalName(true);
        r.setNeedToUpdatePlusState(true);
        r.setNeedToUpdatePlusFiltersState(true);
        r.setNeedToUpdatePlusSourcesState(true);
        r.setNeedToUpdatePlusAnalyticsState(true);
        r.setNeedToUpdatePlusColumnsState(true);
        r.setNeedToUpdateViewState(true);
        r.setNeedToUpdateViewTypeViewState(true);
        r.setNeedToUpdateViewGroupTypeViewState(true);
        r.setNeedToUpdateOptionsGroupsViewState(true);
        r.setNeedToResetOptionsGroupsViewState(true);
        r.setNeedToUpdateSearchState(true);
        r.setNeedToUpdateSearchJspState(true);
        r.setNeedToUpdateSearchChartState(true);
        r.setNeedToCreateChart(true);
        r.setNeedToUpdateDataState(true);
    }

    /**
     * Copies each listed flag one to one onto the UI state request, overwriting what it held,
     * false values included. needToRemoveAllFilters, needToStartSearchInProgressIndicator,
     * updateOnlyTimeMenu, ongoingAction, doUpdateModel, doUpdateCurrentResult and hasSearchAction
     * are not copied and stay only on the model request.
     */
    public static void updateUiRequestWithFlags(SearchUIStateRequest uiStateRequest, UpdateSearchModelRequest updateSearchModelRequest) {

        uiStateRequest.setNeedToUpdateSearchRequestState(updateSearchModelRequest.isNeedToUpdateSearchRequestState());
        uiStateRequest.setNeedToUpdateFixedIntervalName(updateSearchModelRequest.isNeedToUpdateFixedIntervalName());

        uiStateRequest.setNeedToUpdateSearchHistoryJsp(updateSearchModelRequest.isNeedToUpdateSearchHistoryJsp());
        uiStateRequest.setNeedToUpdateViewState(updateSearchModelRequest.isNeedToUpdateViewState());
        uiStateRequest.setNeedToUpdateDisplaySearchPlusViewState(updateSearchModelRequest.isNeedToUpdateDisplaySearchPlusViewState());
        uiStateRequest.setNeedToUpdateViewTypeViewState(updateSearchModelRequest.isNeedToUpdateViewTypeViewState());
        uiStateRequest.setNeedToUpdateViewGroupTypeViewState(updateSearchModelRequest.isNeedToUpdateViewGroupTypeViewState());
        uiStateRequest.setNeedToUpdateOptionsGroupsViewState(updateSearchModelRequest.isNeedToUpdateOptionsGroupsViewState());
        uiStateRequest.setNeedToResetOptionsGroupsViewState(updateSearchModelRequest.isNeedToResetOptionsGroupsViewState());

        uiStateRequest.setNeedToUpdatePlusState(updateSearchModelRequest.isNeedToUpdatePlusState());
        uiStateRequest.setNeedToUpdatePlusFiltersState(updateSearchModelRequest.isNeedToUpdatePlusFiltersState());
        uiStateRequest.setNeedToUpdatePlusSourcesState(updateSearchModelRequest.isNeedToUpdatePlusSourcesState());
        uiStateRequest.setNeedToUpdatePlusAnalyticsState(updateSearchModelRequest.isNeedToUpdatePlusAnalyticsState());
        uiStateRequest.setNeedToUpdatePlusColumnsState(updateSearchModelRequest.isNeedToUpdatePlusColumnsState());
        uiStateRequest.setNeedToUpdateSearchState(updateSearchModelRequest.isNeedToUpdateSearchState());
        uiStateRequest.setNeedToUpdateSearchJspState(updateSearchModelRequest.isNeedToUpdateSearchJspState());
        uiStateRequest.setNeedToUpdateSearchChartState(updateSearchModelRequest.isNeedToUpdateSearchChartState());
        uiStateRequest.setNeedToCreateChart(updateSearchModelRequest.isNeedToCreateChart());
        uiStateRequest.setHasZoomAction(updateSearchModelRequest.isHasZoomAction());
        uiStateRequest.setNeedToUpdateDataState(updateSearchModelRequest.isNeedToUpdateDataState());
        uiStateRequest.setNeedToUpdateDashboardAnalysisActiveViewState(updateSearchModelRequest.isNeedToUpdateDashboardAnalysisActiveViewState());
        uiStateRequest.setNeedToUpdateAllEventsCollapsedViewState(updateSearchModelRequest.isNeedToUpdateAllEventsCollapsedViewState());
        uiStateRequest.setNeedToUpdateColorMarkingViewState(updateSearchModelRequest.isNeedToUpdateColorMarkingViewState());
    }

    /**
     * Applies a calendar time range from the request parameters to the model's time filter. It
     * then raises the handleUpdateFlags set, adding doUpdateModel when the search term is not
     * empty. Nothing is flagged when the parameters do not yield four non-empty parts.
     */
    public static void handleChangeCalendar(UpdateSearchModelRequest r, boolean useNewDateCalender, SearchModel model, Properties paramsMap, boolean isEmptySearchTerm) {
        boolean shouldUpdateFlags = false;
        // The new calendar sends one fixedInterval value, and the old one sends four separate
        // parameters. The two paths also differ in time format (with and without seconds) and in
        // how the allData interval is detected.
        if (useNewDateCalender) {
            // The new-calendar path needs an interval already on the model; with none, the range
            // in the parameters is ignored.
            if (model.getFixedInterval() != null) {
                // Here any interval starting with allData sets evenIfNull, whereas the
                // old-calendar path below needs an exact match.
                boolean evenIfNull = model.getFixedInterval().startsWith("allData");
                Object rangeObj = paramsMap.get("fixedInterval");
                // instanceof also rejects a missing parameter, since null is not a String.
                if (rangeObj instanceof String) {
                    // Expected shape is name#D1;T1;D2;T2. Splitting on # must give exactly two
                    // parts, so a value with a second # is ignored, and the right part must split
                    // into four on semicolons. Java's split drops trailing empty strings, so a
                    // value ending in a semicolon yields three parts and is ignored as well.
                    String[] rangeArr = ((String) rangeObj).split("#");
                    if (rangeArr != null && rangeArr.length == 2) {
                        String[] split = rangeArr[1].split(";");
                        if (split != null && split.length == 4) {
                            String searchMinDateStr = split[0];
                            String searchMinTimeStr = split[1];
                            String searchMaxDateStr = split[2];
                            String searchMaxTimeStr = split[3];
                            if (StringUtil.isNotEmpty(searchMinDateStr) && StringUtil.isNotEmpty(searchMinTimeStr)
                                    && StringUtil.isNotEmpty(searchMaxDateStr) && StringUtil.isNotEmpty(searchMaxTimeStr)) {

                                // The parts are joined as D1 T1 and D2 T2 to match the MM/dd/yyyy
                                // HH:mm:ss pattern, so times from this path carry seconds.
                                searchMinDateStr = searchMinDateStr + " " + searchMinTimeStr;
                                searchMaxDateStr = searchMaxDateStr + " " + searchMaxTimeStr;
                                model.updateTimeFilter("MM/dd/yyyy HH:mm:ss", searchMinDateStr, searchMaxDateStr, evenIfNull);
                                shouldUpdateFlags = true;
                            }
                        }
                    }
                }
            }
        } else {
            // Old calendar: all four parameters must be present and non-empty, otherwise the
            // filter and flags are left unchanged.
            String searchMinDateStr = paramsMap.getProperty("searchMinDateStr");
            String searchMaxDateStr = paramsMap.getProperty("searchMaxDateStr");
            String searchMinTimeStr = paramsMap.getProperty("searchMinTimeStr");
            String searchMaxTimeStr = paramsMap.getProperty("searchMaxTimeStr");
            if (searchMinDateStr != null && searchMinDateStr.length() > 0 && searchMaxDateStr != null && searchMaxDateStr.length() > 0
                    && searchMinTimeStr != null && searchMinTimeStr.length() > 0 && searchMaxTimeStr != null && searchMaxTimeStr.length() > 0) {
                // Joined date and time are read with MM/dd/yyyy HH:mm, so times on this path carry
                // no seconds.
                searchMinDateStr = searchMinDateStr + " " + searchMinTimeStr;
                searchMaxDateStr = searchMaxDateStr + " " + searchMaxTimeStr;
                boolean evenIfNull = "allData".equals(model.getFixedInterval());
                model.updateTimeFilter("MM/dd/yyyy HH:mm", searchMinDateStr, searchMaxDateStr, evenIfNull);
                shouldUpdateFlags = true;
            }
        }
        if (shouldUpdateFlags) {
            // A model update is only requested when there is a term to search, but the refresh
            // flags are raised either way.
            if (!isEmptySearchTerm) {
                r.setDoUpdateModel(true);
            }
            handleUpdateFlags(r);
        }
    }

    /**
     * Grows one of the model's display limits according to actionType and flags only the panel
     * that shows it: filter, simple for analytics, complex for columns, or historyWidget for the
     * search history list. The actionType is returned as read, so the caller gets null when it is
     * absent. An unknown value changes nothing and raises no flag.
     */
    public static String handleLoadMore(UpdateSearchModelRequest r, SearchModel model, Properties paramsMap) {
        // load more
        String actionType = paramsMap.getProperty("actionType");
        if (actionType != null) {
            if (actionType.equals("filter")) {
                model.increaseNumberOfActiveFiltersToDisplay();
                r.setNeedToUpdatePlusState(true);
                r.setNeedToUpdatePlusFiltersState(true);
            } else if (actionType.equals("simple")) {
                model.increaseNumberOfAnalyticsModelsToDisplay();
                r.setNeedToUpdatePlusState(true);
                r.setNeedToUpdatePlusAnalyticsState(true);
            } else if (actionType.equals("complex")) {
                model.increaseNumberOfColumnModelsToDisplay();
                r.setNeedToUpdatePlusState(true);
                r.setNeedToUpdatePlusColumnsState(true);
            } else if (actionType.equals("historyWidget")) {
                // historyWidget also needs a non-empty historyWidgetType, otherwise nothing is
                // grown or flagged.
                String historyWidgetType = paramsMap.getProperty("historyWidgetType");
                if (historyWidgetType != null && historyWidgetType.length() > 0) {
                    model.increaseSearchHistoryListSize(historyWidgetType);
                    r.setNeedToUpdateSearchRequestState(true);
                    r.setNeedToUpdateSearchHistoryJsp(true);
                }
            }
        }
        return actionType;
    }

    /**
     * Base flag set for edits: ongoing action, request state, all five plus panels, search panel
     * and chart, without view, JSP or data flags.
     */
    public static void handleEditSearchCommonPart(UpdateSearchModelRequest r) {
        r.setOngoingAction(true);
        r.setNeedToUpdateSearchRequestState(true);
        r.setNeedToUpdatePlusState(true);
        r.setNeedToUpdatePlusFiltersState(true);
        r.setNeedToUpdatePlusSourcesState(true);
        r.setNeedToUpdatePlusAnalyticsState(true);
        r.setNeedToUpdatePlusColumnsState(true);
        r.setNeedToUpdateSearchState(true);
        r.setNeedToUpdateSearchChartState(true);
        r.setNeedToCreateChart(true);
    }

    /**
     * Removes one selected column identified by column type, name and function id. It then asks
     * for the current result to be redone and the views rebuilt with options groups reset. If any
     * of the three parameters is missing or empty, nothing changes.
     */
    public static void handleEditSearchClearFilterColumns(UpdateSearchModelRequest r, SearchModel model, Properties paramsMap) {
        String columnType = paramsMap.getProperty("columnType");
        String columnName = paramsMap.getProperty("columnName");
        String functionId = paramsMap.getProperty("functionId");
        if (columnType != null && columnType.length() > 0 && columnName != null && columnName.length() > 0 && functionId != null && functionId.length() > 0) {
            model.removeSelectedColumnModel(columnType, columnName, functionId);

            r.setDoUpdateCurrentResult(true);
            r.setNeedToUpdateViewState(true);
            r.setNeedToUpdateViewTypeViewState(true);
            r.setNeedToUpdateViewGroupTypeViewState(true);
            r.setNeedToUpdateOptionsGroupsViewState(true);
            r.setNeedToResetOptionsGroupsViewState(true);

        }
    }

    /**
     * Removes a selected query model of the given type and returns the audit decision. writeAudit
     * comes back unchanged except for query type 6, where it becomes false. With sourceKey or
     * queryType missing, nothing is removed and the input value is returned.
     */
    public static boolean handleEditSearchClearFilterAnalyticsLayerOrEventTerm(UpdateSearchModelRequest r, SearchModel model, Properties paramsMap, boolean writeAudit, String type) {
        String sourceKey = paramsMap.getProperty("sourceKey");
        String queryType = paramsMap.getProperty("queryType");
        if (sourceKey != null && sourceKey.length() > 0 && queryType != null && queryType.length() > 0) {
            // A queryType that is not an integer is logged and left at -1, and the removal below
            // still runs with -1.
            int queryTypeInt = -1;
            try {
                queryTypeInt = Integer.parseInt(queryType);
            } catch (Exception e) {
                log.error("Failed to parse query type " + queryType, e);
            }
            model.removeSelectedQueryModel(type, sourceKey, queryTypeInt);
            // For type 6 the graph is zoomed out and the zoom model reset before the flags are
            // raised. For example, queryType 6 with writeAudit true removes the query, zooms out
            // and returns false.
            if (queryTypeInt == 6) {
                model.zoomOutGraph();
                model.resetZoomModel();
                r.setDoUpdateCurrentResult(true);
                writeAudit = false;
                handleClearFilterZoomIn(r);
            } else if (queryTypeInt == 5) {
                r.setNeedToUpdateViewState(true);
                r.setNeedToUpdateViewTypeViewState(true);
                r.setNeedToUpdateViewGroupTypeViewState(true);
                r.setNeedToUpdateOptionsGroupsViewState(true);
                r.setNeedToResetOptionsGroupsViewState(true);
            }
            r.setDoUpdateCurrentResult(true);

        }
        return writeAudit;
    }

    /**
     * Removes one selected analytics model by source key and query type and asks for the current
     * result to be redone; no view flags are raised. A non-integer queryType is logged and -1 is
     * passed on.
     */
    public static void handleEditSearchClearFilterAnalytics(UpdateSearchModelRequest r, SearchModel model, Properties paramsMap) {
        String sourceKey = paramsMap.getProperty("sourceKey");
        String queryType = paramsMap.getProperty("queryType");
        if (sourceKey != null && sourceKey.length() > 0 && queryType != null && queryType.length() > 0) {
            int queryTypeInt = -1;
            try {
                queryTypeInt = Integer.parseInt(queryType);
            } catch (Exception e) {
                log.error("Failed to parse query type " + queryType, e);
            }
            model.removeSelectedAnalyticsModel(sourceKey, queryTypeInt);
            r.setDoUpdateCurrentResult(true);

        }
    }

    /**
     * Updates the selected source from the sourceType, typeStr and id parameters; the type
     * argument appears only in the error log. A non-integer sourceType, or a failure inside
     * updateSelectedSource, is logged and leaves doUpdateCurrentResult unset. Unlike
     * handleEditSearchSource, the id is used as given, not lower-cased.
     */
    public static void handleEditSearchClearFilterSource(UpdateSearchModelRequest r, SearchModel model, Properties paramsMap, String type) {
        String sourceTypeStr = paramsMap.getProperty("sourceType");
        String typeStr = paramsMap.getProperty("typeStr");
        String id = paramsMap.getProperty("id");
        if (sourceTypeStr != null && sourceTypeStr.length() > 0 && typeStr != null && typeStr.length() > 0 && id != null && id.length() > 0) {
            try {
                int sourceType = Integer.parseInt(sourceTypeStr);
                model.updateSelectedSource(sourceType, typeStr, id);
                r.setDoUpdateCurrentResult(true);

            } catch (Exception e) {
                log.error("An error occured while editing search (clear), sourceType=" + sourceTypeStr + ", type=" + type + ", id=" + id ,e);
            }
        }
    }

    /**
     * Acts by flags only: asks for the current result to be redone and the views rebuilt with
     * options reset, without touching the model.
     */
    public static void handleEditSearchClearFilterAll(UpdateSearchModelRequest r) {
        r.setDoUpdateCurrentResult(true);
        r.setNeedToUpdateViewState(true);
        r.setNeedToUpdateViewTypeViewState(true);
        r.setNeedToUpdateViewGroupTypeViewState(true);
        r.setNeedToUpdateOptionsGroupsViewState(true);
        r.setNeedToResetOptionsGroupsViewState(true);

    }

    /**
     * Turns the verifier result named by sourceKey into a new search and returns the search term
     * to use. The result id is sourceKey with the XPLG_LOAD_FROM_RESULT_ID marker removed. A null
     * sourceKey or an empty monitor id skips the lookup and keeps the searchTerm passed in, but
     * the new-search steps at the end still run.
     */
    public static String handleEditSearchLoadResultId(UpdateSearchModelRequest r, SearchModel model, Properties paramsMap, String searchTerm, String sourceKey) {
        if (sourceKey != null) {
            // replace removes every occurrence of the marker, not just a leading one.
            String resultId = sourceKey.replace("XPLG_LOAD_FROM_RESULT_ID", "");
            ResultIdWrapper parsedResultIdWrapper = new ResultIdWrapper(resultId);
            String verifierId = parsedResultIdWrapper.getMonitorId();
            if (StringUtil.isNotEmpty(verifierId)) {
                // A found result becomes the model's prepared result with drill-down on; a null
                // lookup falls to the branch that uses the times parsed from the id.
                SearchVerifierResultModelWrapper resultModelWrapper = VerifiersHelper.getResultModelWrapperForResultId(resultId);
                if (resultModelWrapper != null) {
                    if (log.isDebugEnabled()) {
                        log.debug("UpdateSearchModelRequestHelper: the result id  = " + resultId + " sucessfully loaded ");
                    }
                    model.setPreparedInAdvance(resultModelWrapper.getResultModel());
                    model.setDrillDownToPreparedResult(true);
                    ResultIdWrapper resultIdWrapper = resultModelWrapper.getResultIdWrapper();
                    UserContext userContext = model.getUserContext();
                    // A null user context passes null to getTimeZone. The stored start and end are
                    // shifted from the system time zone to this zone before becoming the time
                    // filter.
                    TimeZone timeZone = DateUtil.getTimeZone(userContext != null ? userContext.getTimeZoneId() : null);
                    long startTime = DateUtil.adjustTimestampToTimezone(ZalmerioSystemInfo.getSystemTimeZone(), timeZone, resultIdWrapper.getStartTime());
                    long endTime = DateUtil.adjustTimestampToTimezone(ZalmerioSystemInfo.getSystemTimeZone(), timeZone, resultIdWrapper.getEndTime());
                    model.updateTimeFilter(startTime, endTime, false);
                    String searchQuery = resultIdWrapper.getSearchQuery();
                    // If the stored result carries no query, the verifier's query is used instead.
                    // That can still be null when the id is not a SearchVerifier, and then the
                    // searchTerm passed in is kept.
                    if (searchQuery == null) {
                        searchQuery = getSearchTermFromVerifier(verifierId);
                    }
                    if (searchQuery != null) {
                        searchTerm = searchQuery;
                    }
                } else {
                    // Without a stored result, the parsed times go to the filter unshifted, unlike
                    // the branch above, and only the verifier's query can replace the term.
                    model.updateTimeFilter(parsedResultIdWrapper.getStartTime(), parsedResultIdWrapper.getEndTime(), false);
                    String verifierQuery = getSearchTermFromVerifier(verifierId);
                    if (verifierQuery != null) {
                        searchTerm = verifierQuery;
                    }
                }
            }
        }
        // The resolved term overwrites the sourceKey parameter for later readers of paramsMap;
        // Properties rejects null values, so searchTerm must be non-null by this point.
        paramsMap.setProperty("sourceKey", searchTerm);
        model.setSearchTerm(searchTerm);
        // From here the steps match handleEditSearchOverride: reset zoom, raise the new-search set
        // through handleActionSearch, then mark a model update, a search action and an ongoing
        // action.
        model.resetZoomModel(true);
        handleActionSearch(r);
        r.setNeedToUpdateSearchChartState(true);
        r.setDoUpdateModel(true);
        r.setHasSearchAction(true);
        r.setOngoingAction(true);
        r.setNeedToUpdateSearchRequestState(true);
        return searchTerm;
    }

    /**
     * Returns the query of a SearchVerifier with environment variables replaced. Any other
     * verifier kind, or a null lookup result, gives null, since instanceof is false for null.
     */
    private static String getSearchTermFromVerifier(String verifierId) {
        Verifier verifier = VerifierManager.getInstance().getVerfierFromId(verifierId);
        if (verifier instanceof SearchVerifier searchVerifier) {
            String searchQuery = searchVerifier.getSearchQuery();
            return ZalmerioUtil.replaceWithEnvVariables(searchQuery, true);
        }
        return null;
    }

    /**
     * Takes the new search term from sourceKey with every XPLG_LINK_TO marker removed, then runs
     * the same new-search steps as handleEditSearchLoadResultId. A null sourceKey keeps the
     * searchTerm passed in, and the term used is returned.
     */
    public static String handleEditSearchOverride(UpdateSearchModelRequest r, SearchModel model, Properties paramsMap, String searchTerm, String sourceKey) {
        if (sourceKey != null) {
            searchTerm = sourceKey.replace("XPLG_LINK_TO", "");

        }
        paramsMap.setProperty("sourceKey", searchTerm);
        model.setSearchTerm(searchTerm);
        model.resetZoomModel(true);
        handleActionSearch(r);
        r.setNeedToUpdateSearchChartState(true);
        r.setDoUpdateModel(true);
        r.setHasSearchAction(true);
        r.setOngoingAction(true);
        r.setNeedToUpdateSearchRequestState(true);
        return searchTerm;
    }

    /**
     * Only the type columns is handled: the column named by type, name and function id is added
     * and the views rebuilt through handleComplex. Other types, or a missing part, change nothing.
     */
    public static void handleEditSearchComplex(UpdateSearchModelRequest r, SearchModel model, Properties paramsMap) {
        String type = paramsMap.getProperty("type");
        if (type != null && type.equals("columns")) {
            String columnType = paramsMap.getProperty("columnType");
            String columnName = paramsMap.getProperty("columnName");
            String functionId = paramsMap.getProperty("functionId");
            if (columnType != null && columnType.length() > 0 && columnName != null && columnName.length() > 0 && functionId != null && functionId.length() > 0) {
                model.addSelectedColumnModel(columnType, columnName, functionId);
                r.setDoUpdateCurrentResult(true);
                handleComplex(r);

            }
        }
    }

    /**
     * Adds an analytics model, an event-term query or an analytics-layer query, chosen by the type
     * parameter. Nothing happens when the model has no search term parts or type is null. The null
     * check also matters because a switch on a null String throws NullPointerException, and an
     * unknown type matches no case and changes nothing.
     */
    public static void handleEditSearchSimple(UpdateSearchModelRequest r, SearchModel model, Properties paramsMap) {
        String[] searchTermParts = model.getSearchTermParts();
        if (searchTermParts != null) {
            String type = paramsMap.getProperty("type");
            if (type != null) {
                switch (type) {
                    case "analytics":
                        // analytics
                        String sourceKey = paramsMap.getProperty("sourceKey");
                        String queryType = paramsMap.getProperty("queryType");
                        if (StringUtil.isNotEmpty(sourceKey) && StringUtil.isNotEmpty(queryType)) {
                            // As in the removal handlers, an unparsable queryType is logged and -1
                            // is added.
                            int queryTypeInt = -1;
                            try {
                                queryTypeInt = Integer.parseInt(queryType);
                            } catch (Exception e) {
                                log.error("Failed to parse query type " + queryType, e);
                            }
                            model.addSelectedAnalyticsModel(sourceKey, queryTypeInt);
                            r.setDoUpdateCurrentResult(true);

                        }
                        break;
                    case "eventTerm":
                        // event term
                        sourceKey = paramsMap.getProperty("sourceKey");
                        queryType = paramsMap.getProperty("queryType");
                        if (StringUtil.isNotEmpty(sourceKey) && StringUtil.isNotEmpty(queryType)) {
                            int queryTypeInt = -1;
                            try {
                                queryTypeInt = Integer.parseInt(queryType);
                            } catch (Exception e) {
                                log.error("Failed to parse query type " + queryType, e);
                            }
                            // wrap with quotes unless explicitly disabled
                            String wrapWithQuotesStr = paramsMap.getProperty("wrapWithQuotes");
                            boolean wrapWithQuotes = true;
                            // Only the exact lowercase string false turns quoting off, so values
                            // such as False or 0 still wrap.
                            if (wrapWithQuotesStr != null && wrapWithQuotesStr.equals("false")) {
                                wrapWithQuotes = false;
                            }
                            SearchPlusEventTermQueryModelRequest eventTermQueryModelRequest = new SearchPlusEventTermQueryModelRequest();
                            eventTermQueryModelRequest.setSourceType(type);
                            eventTermQueryModelRequest.setSourceKey(sourceKey);
                            eventTermQueryModelRequest.setQueryType(queryTypeInt);
                            eventTermQueryModelRequest.setWrapWithQuotes(wrapWithQuotes);

                            String startTimeStr = paramsMap.getProperty("startTime");
                            String endTimeStr = paramsMap.getProperty("endTime");
                            // The time range is applied only when both times are present and
                            // neither is -1. A non-numeric value makes parseLong throw
                            // NumberFormatException, which is not caught here.
                            if (startTimeStr != null && endTimeStr != null && !startTimeStr.equals("-1") && !endTimeStr.equals("-1")) {
                                long startTime = Long.parseLong(startTimeStr);
                                long endTime = Long.parseLong(endTimeStr);

                                // Calendar.getInstance uses the JVM default zone, so the times are
                                // shifted from GMT to that zone for the label text; zoomInGraph
                                // below still receives the original strings.
                                Calendar cal = Calendar.getInstance();
                                startTime = DateUtil.adjustTimestampFromGMT(cal, startTime);
                                endTime = DateUtil.adjustTimestampFromGMT(cal, endTime);

                                String minDateString = DateUtil.transformDateToString(new Date(startTime));
                                String maxDateString = DateUtil.transformDateToString(new Date(endTime));
                                long uiSteps = DateUtil.getSteps(startTime, endTime);
                                // The dummy key contributes no text, so its label is the range
                                // alone. For example, key error with range A to B gives error AND
                                // A - B, while the dummy key gives A - B.
                                if (sourceKey.equals("DUMMY_SOURCE_KEY")) {
                                    eventTermQueryModelRequest.setSourceKeyDisplay(minDateString + " - " + maxDateString);
                                } else {
                                    eventTermQueryModelRequest.setSourceKeyDisplay(sourceKey + " AND " + minDateString + " - " + maxDateString);
                                }
                                // The zoom is applied before the query model is added, and
                                // hasZoomAction is one of the flags that updateUiRequestWithFlags
                                // passes on to the UI request.
                                model.zoomInGraph(startTimeStr, endTimeStr, "false", uiSteps);
                                r.setHasZoomAction(true);
                            }

                            // These flags are raised whether or not a time range was given.
                            handleSimpleEventTerm(r);

                            model.addSelectedQueryModel(eventTermQueryModelRequest);
                            r.setDoUpdateCurrentResult(true);

                        }
                        break;
                    case "analyticsLayer":
                        // analyticsLayer
                        sourceKey = paramsMap.getProperty("sourceKey");
                        queryType = paramsMap.getProperty("queryType");
                        String sourceName = paramsMap.getProperty("sourceName");
                        String sourceSource = paramsMap.getProperty("sourceSource");
                        String sourceKeyType = paramsMap.getProperty("sourceKeyType");
                        // All five parameters must be non-empty; a missing sourceName,
                        // sourceSource or sourceKeyType skips the layer entirely.
                        if (sourceKey != null && sourceKey.length() > 0 && queryType != null && queryType.length() > 0 && sourceName != null && sourceName.length() > 0
                                && sourceSource != null && sourceSource.length() > 0 && sourceKeyType != null && sourceKeyType.length() > 0) {

                            int queryTypeInt = -1;
                            try {
                                queryTypeInt = Integer.parseInt(queryType);
                            } catch (Exception e) {
                                log.error("Failed to parse query type " + queryType, e);
                            }
                            SearchPlusAnalyticsLayerQueryModelRequest analyticsLayerQueryModelRequest = new SearchPlusAnalyticsLayerQueryModelRequest();
                            analyticsLayerQueryModelRequest.setSourceType(type);
                            analyticsLayerQueryModelRequest.setQueryType(queryTypeInt);
                            analyticsLayerQueryModelRequest.setSourceKey(sourceKey);
                            analyticsLayerQueryModelRequest.setSourceName(sourceName);
                            analyticsLayerQueryModelRequest.setSourceSource(sourceSource);
                            analyticsLayerQueryModelRequest.setSourceKeyType(sourceKeyType);
                            // No view or chart flags are raised for a layer, only the
                            // current-result flag.
                            model.addSelectedQueryModel(analyticsLayerQueryModelRequest);
                            r.setDoUpdateCurrentResult(true);

                        }
                        break;
                }
            }
        }
    }

    /**
     * Selects a source from sourceType, type and id, lower-casing the id first. A model update is
     * also requested when virtual hosts are enabled and the type is server. A non-integer
     * sourceType, or a failure in updateSelectedSource, is logged, and then no flag is set.
     */
    public static void handleEditSearchSource(UpdateSearchModelRequest r, SearchModel model, Properties paramsMap) {
        String sourceTypeStr = paramsMap.getProperty("sourceType");
        String type = paramsMap.getProperty("type");
        String id = paramsMap.getProperty("id");
        if (StringUtil.isNotEmpty(sourceTypeStr) && StringUtil.isNotEmpty(type) && StringUtil.isNotEmpty(id)) {
            try {
                id = id.toLowerCase();
                int sourceType = Integer.parseInt(sourceTypeStr);
                model.updateSelectedSource(sourceType, type, id);
                r.setDoUpdateCurrentResult(true);
                if (HostsManager.isVirtualHostEnabled() && type.equals("server")) {
                        r.setDoUpdateModel(true);
                }

            } catch (Exception e) {
                log.error("An error occured while editing search, sourceType=" + sourceTypeStr + ", type=" + type + ", id=" + id ,e);
            }
        }
    }

    /**
     * Returns the saved search term with environment variables replaced and raises the
     * interval-name flag when the saved search has a fixed interval. The model and the request's
     * other flags are not changed here.
     */
    public static String handleSavedSearch(UpdateSearchModelRequest r, SavedSearch savedSearch) {
        String searchTerm = savedSearch.getSearchTerm();
        searchTerm = ZalmerioUtil.replaceWithEnvVariables(searchTerm, true);
        if (StringUtil.isNotEmpty(savedSearch.getFixedInterval()))
            r.setNeedToUpdateFixedIntervalName(true);
        return searchTerm;
    }
}
