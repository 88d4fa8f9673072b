/*
 * Builds, for one response to the page, a snapshot of a search model as a SearchUIState split into
 * sections: execution, search request, view, plus panel, search chart and data table.
 * getCurrentSearchUIState is the entry point. It first follows the zoom model chain down to the
 * innermost zoom model and moves the current UI state into the previous slot when the client sends
 * back its response id. It then runs the six update methods in a fixed order. The request object
 * on the UI state carries need-to-update flags that earlier steps set and later steps read, and
 * most steps compare lastUpdate counters with the previous UI state to decide whether to rebuild
 * their section or skip it.
 */
package zalmerio.eye.search.ui.helper;

import java.text.NumberFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import zalmerio.config.Configuration;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.search.SearchModel;
import zalmerio.eye.search.SearchResult;
import zalmerio.eye.search.data.SearchDataModelMeta;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.data.impl.records.SearchDataModelRecordsMeta;
import zalmerio.eye.search.data.impl.records.SearchResultRecordsModel;
import zalmerio.eye.search.data.impl.transactions.SearchResultTransactionsModel;
import zalmerio.eye.search.ui.SearchUIStateRequest;
import zalmerio.eye.search.ui.SearchViewHelper;
import zalmerio.eye.search.ui.model.SearchUITableDataModel;
import zalmerio.eye.search.ui.model.chartbuilders.SearchChartModelBuilderRequest;
import zalmerio.eye.search.ui.model.chartbuilders.SearchChartModelBuilderResponse;
import zalmerio.eye.search.ui.model.plus.SearchPlusModel;
import zalmerio.eye.search.ui.model.plus.SearchPlusQueryFunction;
import zalmerio.eye.search.ui.model.plus.SearchPlusSelectedModel;
import zalmerio.eye.search.ui.model.plus.SearchPlusSelectedQueryModel;
import zalmerio.eye.search.ui.model.plus.analytics.SearchPlusAnalyticsModel;
import zalmerio.eye.search.ui.model.plus.analytics.SearchPlusSelectedAnalyticsModel;
import zalmerio.eye.search.ui.model.plus.column.SearchPlusColumnModel;
import zalmerio.eye.search.ui.model.plus.column.SearchPlusColumnSourceFunction;
import zalmerio.eye.search.ui.model.plus.column.SearchPlusSelectedColumnModel;
import zalmerio.eye.search.ui.model.plus.source.SearchPlusSelectedSourceModel;
import zalmerio.eye.search.ui.model.plus.source.SearchPlusSourceModel;
import zalmerio.eye.search.ui.model.plus.source.SearchPlusSourcesModel;
import zalmerio.eye.search.ui.state.SearchUIDataState;
import zalmerio.eye.search.ui.state.SearchUIExecutionState;
import zalmerio.eye.search.ui.state.SearchUIPlusAnalyticFilterState;
import zalmerio.eye.search.ui.state.SearchUIPlusAnalyticState;
import zalmerio.eye.search.ui.state.SearchUIPlusColumnFilterState;
import zalmerio.eye.search.ui.state.SearchUIPlusColumnState;
import zalmerio.eye.search.ui.state.SearchUIPlusFilterState;
import zalmerio.eye.search.ui.state.SearchUIPlusQueryFilterState;
import zalmerio.eye.search.ui.state.SearchUIPlusSourceFilterState;
import zalmerio.eye.search.ui.state.SearchUIPlusState;
import zalmerio.eye.search.ui.state.SearchUISearchRequestState;
import zalmerio.eye.search.ui.state.SearchUISearchState;
import zalmerio.eye.search.ui.state.SearchUISearchStateRequest;
import zalmerio.eye.search.ui.state.SearchUIState;
import zalmerio.eye.search.ui.state.SearchUIViewState;
import zalmerio.eye.site.ui.charts.ZalmeRioChartModel;
import zalmerio.eye.site.ui.charts.models.OverTimeXYChartModel;
import zalmerio.eye.site.ui.charts.view.data.ZalmeRioChartDataSet;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.WebUtil;

/**
 * Holds only static methods and no fields; all state lives in the SearchModel and SearchUIState
 * passed in, so calls for different models share nothing here.
 */
public class SearchUpdateStateHelper {

    /**
     * Records which background jobs of the model are running and raises the matching update flags
     * on the request, so the later steps rebuild sections whose data may still be changing.
     * Nothing happens when the model, the UI state or its request is null. A running over-time
     * search raises the flags for the plus panel and all its sections plus the search and search
     * chart sections. Each model-update job raises only the plus flag and its own section. The
     * action argument is not read.
     */
    public static void updateExecutionState(String action, SearchModel model, SearchUIState uiState) {
        if (model != null && uiState != null && uiState.getRequest() != null) {
            // A new execution state is made on every call, so running flags from an earlier
            // response never carry over; only the flags set below are true.
            SearchUIExecutionState executionState = new SearchUIExecutionState();
            if (model.isOverTimeRunning()) {
                executionState.setSearchRunning(true);
                uiState.getRequest().setNeedToUpdatePlusState(true);
                uiState.getRequest().setNeedToUpdatePlusFiltersState(true);
                uiState.getRequest().setNeedToUpdatePlusSourcesState(true);
                uiState.getRequest().setNeedToUpdatePlusAnalyticsState(true);
                uiState.getRequest().setNeedToUpdatePlusColumnsState(true);
                uiState.getRequest().setNeedToUpdateSearchState(true);
                uiState.getRequest().setNeedToUpdateSearchChartState(true);
            }
            if (model.isLogsResultsRunning()) {
                executionState.setDataRunning(true);
                uiState.getRequest().setNeedToUpdateDataState(true);
            }
            if (model.isUpdatingSourcesModels()) {
                uiState.getRequest().setNeedToUpdatePlusState(true);
                executionState.setSourcesRunning(true);
                uiState.getRequest().setNeedToUpdatePlusSourcesState(true);
            }
            if (model.isUpdatingAnalyticsModels()) {
                uiState.getRequest().setNeedToUpdatePlusState(true);
                executionState.setAnalyticsRunning(true);
                uiState.getRequest().setNeedToUpdatePlusAnalyticsState(true);
            }
            if (model.isUpdatingColumnModels()) {
                uiState.getRequest().setNeedToUpdatePlusState(true);
                executionState.setColumnsRunning(true);
                uiState.getRequest().setNeedToUpdatePlusColumnsState(true);
            }
            // setRunning copies the combined running flag, which updateSearchState later reads to
            // decide whether an unchanged chart can be reused.
            uiState.setExecutionState(executionState);
            uiState.setRunning(executionState.isRunning());
        }
    }

    /**
     * Runs only when the request asks for the search request section. It copies the search term,
     * error details and fixed interval from the model, then derives epoch, date-only, full and
     * time-only strings for both time bounds. The model and uiState are dereferenced without null
     * checks, so both must be non-null; getCurrentSearchUIState always passes a non-null uiState.
     */
    public static void updateSearchRequestState(String action, SearchModel model, SearchUIState uiState) {
        if (uiState.getRequest() != null && uiState.getRequest().isNeedToUpdateSearchRequestState()) {
            SearchUISearchRequestState searchRequestState = new SearchUISearchRequestState();
            searchRequestState.setSearchTerm(model.getSearchTerm(true, false));
            searchRequestState.setFancySearchTerm(model.getFancySearchTerm());
            searchRequestState.setEmptySearch(model.isEmptySearch());
            searchRequestState.setErrorQuery(model.isErrorQuery());
            // The error title, message and query text pass through HTML encoding so that any
            // markup characters in them are shown as text on the page.
            searchRequestState.setErrorTitle(WebUtil.doHTMLEncoding(model.getErrorTitle()));
            searchRequestState.setErrorMessage(WebUtil.doHTMLEncoding(model.getErrorMessage()));
            searchRequestState.setErrorQueryStr(WebUtil.doHTMLEncoding(model.getErrorQuery()));
            searchRequestState.setNeedToUpdateFixedIntervalName(uiState.getRequest().isNeedToUpdateFixedIntervalName());
            searchRequestState.setFixedInterval(model.getFixedInterval());
            searchRequestState.setFixedIntervalName(model.getFixedIntervalName());
            searchRequestState.setFixedIntervalValue(model.getFixedIntervalValue());

            // The raw bounds are stored as they are, so with no time filter the min and max dates
            // on the state stay null even though the strings below fall back to the last day.
            DateFilter timeFilter = model.getTimeFilter();
            if (timeFilter != null) {
                searchRequestState.setMinDate(timeFilter.getMinDate());
                searchRequestState.setMaxDate(timeFilter.getMaxDate());
            }
            String minDateLongStr = "";
            String minDateString = "";
            String minDateShortString = "";
            String minTimeString = "";
            String maxDateLongStr = "";
            String maxDateString = "";
            String maxDateShortString = "";
            String maxTimeString = "";

            Date minDate = searchRequestState.getMinDate();
            Date maxDate = searchRequestState.getMaxDate();
            // Now is truncated to a whole second, so the fallback bounds carry no milliseconds:
            // for example 12345 ms becomes 12000 ms.
            long now = System.currentTimeMillis();
            now = now - (now % 1000);
            // A missing lower bound defaults to one DateUtil.DAY before now and a missing upper
            // bound to now, so the strings always describe some range.
            if (minDate == null) {
                minDate = new Date(now - DateUtil.DAY);
            }
            if (maxDate == null) {
                maxDate = new Date(now);
            }

            // With a non-empty time zone id in the context, both bounds are shifted by
            // DateUtil.getTimeDiff for that zone at that instant before formatting.
            // TimeZone.getTimeZone returns GMT for an id it does not recognise, so such an id
            // shifts by GMT's offset rather than skipping the shift.
            TimeZone timeZone = null;
            String timeZoneId = model.getContext().getTimeZoneId();
            if (timeZoneId != null && timeZoneId.length() > 0) {
                timeZone = TimeZone.getTimeZone(timeZoneId);
                if (timeZone != null) {
                    long minTime = minDate.getTime();
                    minTime += DateUtil.getTimeDiff(timeZone, minTime);
                    minDate = new Date(minTime);

                    long maxTime = maxDate.getTime();
                    maxTime += DateUtil.getTimeDiff(timeZone, maxTime);
                    maxDate = new Date(maxTime);
                }
            }
            // The epoch string is taken from the shifted date, so it differs from the filter's
            // stored instant whenever a time zone shift applied.
            minDateLongStr = String.valueOf(minDate.getTime());
            minDateString = DateUtil.transformDateToString(minDate, 0L, DateUtil.sdfSystem, DateUtil.sdfMSSystem);
            // The formatted text is split at its first space into a date part and a time part; the
            // format produced by the DateUtil formatters must contain a space, because indexOf
            // returning -1 would make substring throw.
            int minIndex = minDateString.indexOf(" ");
            minDateShortString = minDateString.substring(0, minIndex);
            minTimeString = minDateString.substring(minIndex + 1);
            // When the time part has two or more colons it is cut at the last one, dropping
            // seconds: "10:15:30" and "10:15:30.250" both become "10:15", while "10:15" stays as
            // it is.
            if (minTimeString.indexOf(":") != minTimeString.lastIndexOf(":")) {
                minTimeString = minTimeString.substring(0, minTimeString.lastIndexOf(":"));
            }

            // The upper bound goes through the same steps as the lower bound above.
            maxDateLongStr = String.valueOf(maxDate.getTime());
            maxDateString = DateUtil.transformDateToString(maxDate, 0L, DateUtil.sdfSystem, DateUtil.sdfMSSystem);
            int maxIndex = maxDateString.indexOf(" ");
            maxDateShortString = maxDateString.substring(0, maxIndex);
            maxTimeString = maxDateString.substring(maxIndex + 1);
            if (maxTimeString.indexOf(":") != maxTimeString.lastIndexOf(":")) {
                maxTimeString = maxTimeString.substring(0, maxTimeString.lastIndexOf(":"));
            }

            searchRequestState.setSearchMinDate(minDateLongStr);
            searchRequestState.setSearchMinDateStr(minDateShortString);
            searchRequestState.setSearchMinDateFullStr(minDateString);
            searchRequestState.setSearchMinTimeStr(minTimeString);
            searchRequestState.setSearchMaxDate(maxDateLongStr);
            searchRequestState.setSearchMaxDateStr(maxDateShortString);
            searchRequestState.setSearchMaxDateFullStr(maxDateString);
            searchRequestState.setSearchMaxTimeStr(maxTimeString);

            // The history flag is passed through from the request unchanged, next to the request
            // data it belongs with.
            searchRequestState.setNeedToUpdateSearchHistoryJsp(uiState.getRequest().isNeedToUpdateSearchHistoryJsp());

            uiState.setSearchRequestState(searchRequestState);
        }
    }

    /**
     * Runs only when the request asks for the view section. It copies chart type, grouping,
     * options groups and plus-panel visibility from the model. Each group is preceded by the
     * request's matching need-to-update flag, copied as is, so the state carries both the values
     * and which groups were asked for.
     */
    public static void updateViewState(String action, SearchModel model, SearchUIState uiState) {
        if (uiState.getRequest() != null && uiState.getRequest().isNeedToUpdateViewState()) {
            SearchUIViewState viewState = new SearchUIViewState();

            viewState.setNeedToUpdateViewTypeViewState(uiState.getRequest().isNeedToUpdateViewTypeViewState());
            viewState.setViewType(model.getViewType());
            viewState.setDisplayLine(model.isDisplayLine());
            viewState.setDisplayBar(model.isDisplayBar());
            viewState.setDisplayPie(model.isDisplayPie());
            viewState.setDisplayMap(model.isDisplayMap());

            viewState.setNeedToUpdateViewGroupTypeViewState(uiState.getRequest().isNeedToUpdateViewGroupTypeViewState());
            viewState.setViewGroupType(model.getViewGroupType());
            viewState.setDisplaySummary(model.isDisplaySummary());
            viewState.setDisplaySummaryLine(model.isDisplaySummaryLine());
            viewState.setDisplaySummaryBar(model.isDisplaySummaryBar());
            viewState.setDisplaySplit(model.isDisplaySplit());
            viewState.setDisplaySplitLine(model.isDisplaySplitLine());
            viewState.setDisplaySplitBar(model.isDisplaySplitBar());
            viewState.setDisplayStack(model.isDisplayStack());

            viewState.setNeedToUpdateOptionsGroupsViewState(uiState.getRequest().isNeedToUpdateOptionsGroupsViewState());
            // The reset flag for options groups is copied separately from its update flag; both
            // come straight from the request.
            viewState.setNeedToResetOptionsGroupsViewState(uiState.getRequest().isNeedToResetOptionsGroupsViewState());
            viewState.setDisplayOptionsGroups(model.isDisplayOptionsGroups());
            viewState.setNumberOfVisibleOptionsGroups(model.getNumberOfVisibleOptionsGroups());
            viewState.setOptionsGroups(model.getOptionsGroups());

            viewState.setNeedToUpdateDisplaySearchPlusViewState(uiState.getRequest().isNeedToUpdateDisplaySearchPlusViewState());
            viewState.setDisplaySearchPlus(model.isDisplaySearchPlus());

            uiState.setViewState(viewState);
        }
    }

    /**
     * Decides per plus section (filters, sources, analytics, columns) whether the plus model
     * changed since the previous response, by comparing the model's lastUpdate counters with those
     * stored in the previous plus state. A section with no previous state counts as changed. With
     * no previous UI state or no previous plus state, the plus flag is not raised here, so the
     * plus state is only built when updateExecutionState or the caller already raised it.
     */
    public static void updatePlusState(String action, SearchModel model, SearchUIState uiState) {
        if (uiState.getRequest() != null) {
            SearchPlusModel searchPlusModel = model.getSearchPlusModel();
            if (searchPlusModel != null) {
                SearchUIPlusState plusState = null;

                int filtersLastUpdate = searchPlusModel.getFiltersLastUpdate();
                int sourcesLastUpdate = searchPlusModel.getSourcesLastUpdate();
                int analyticsLastUpdate = searchPlusModel.getAnalyticsLastUpdate();
                int columnsLastUpdate = searchPlusModel.getColumnsLastUpdate();

                // All four sections start as changed, so with nothing to compare against every
                // section is built.
                boolean needToUpdateFilters = true;
                boolean needToUpdateSources = true;
                boolean needToUpdateAnalytics = true;
                boolean needToUpdateColumns = true;

                SearchUIState previousUIResult = model.getPreviousUIState();
                if (previousUIResult != null) {
                    SearchUIPlusState previousPlusState = previousUIResult.getPlusState();
                    if (previousPlusState != null) {
                        // An equal or higher stored counter means unchanged: previous filters
                        // state at 7 with the model at 7 skips filters, while the model at 8
                        // rebuilds them.
                        if (previousPlusState.getFiltersState() != null && previousPlusState.getFiltersState().getLastUpdate() >= filtersLastUpdate) {
                            needToUpdateFilters = false;
                        }
                        if (previousPlusState.getSourcesState() != null && previousPlusState.getSourcesState().getLastUpdate() >= sourcesLastUpdate) {
                            needToUpdateSources = false;
                        }
                        if (previousPlusState.getAnalyticsState() != null && previousPlusState.getAnalyticsState().getLastUpdate() >= analyticsLastUpdate) {
                            needToUpdateAnalytics = false;
                        }
                        if (previousPlusState.getColumnsState() != null && previousPlusState.getColumnsState().getLastUpdate() >= columnsLastUpdate) {
                            needToUpdateColumns = false;
                        }

                        // Per-section request flags are only raised here, never cleared, so a flag
                        // already set by updateExecutionState stays true even when its counter
                        // shows no change.
                        if (needToUpdateFilters || needToUpdateSources || needToUpdateAnalytics || needToUpdateColumns) {
                            uiState.getRequest().setNeedToUpdatePlusState(true);
                            if (!uiState.getRequest().isNeedToUpdatePlusFiltersState()) {
                                uiState.getRequest().setNeedToUpdatePlusFiltersState(needToUpdateFilters);
                            }
                            if (!uiState.getRequest().isNeedToUpdatePlusSourcesState()) {
                                uiState.getRequest().setNeedToUpdatePlusSourcesState(needToUpdateSources);
                            }
                            if (!uiState.getRequest().isNeedToUpdatePlusAnalyticsState()) {
                                uiState.getRequest().setNeedToUpdatePlusAnalyticsState(needToUpdateAnalytics);
                            }
                            if (!uiState.getRequest().isNeedToUpdatePlusColumnsState()) {
                                uiState.getRequest().setNeedToUpdatePlusColumnsState(needToUpdateColumns);
                            }
                        }
                    }
                }
                // The local counter results, not the request's section flags, choose which
                // sections getSearchUIPlusState builds. When the plus flag is set but no section
                // changed, a null plus state is stored for this response.
                if (uiState.getRequest().isNeedToUpdatePlusState()) {
                    if (needToUpdateFilters || needToUpdateSources || needToUpdateAnalytics || needToUpdateColumns) {
                        plusState = getSearchUIPlusState(searchPlusModel, needToUpdateFilters, needToUpdateSources, needToUpdateAnalytics, needToUpdateColumns);
                    }
                    uiState.setPlusState(plusState);
                }
            }
        }
    }

    /**
     * Builds the plus state of the requested sections from the plus model. The sections are read
     * while holding the plus model's monitor, so that they form one consistent snapshot.
     */
    public static SearchUIPlusState getSearchUIPlusState(SearchPlusModel searchPlusModel, boolean needToUpdateFilters,
            boolean needToUpdateSources, boolean needToUpdateAnalytics, boolean needToUpdateColumns) {
        // Only code that also synchronizes on this same model instance is held off while these
        // reads run.
        synchronized (searchPlusModel) {
            SearchUIPlusState plusState = new SearchUIPlusState();

            if (needToUpdateFilters) {
                // Each selected filter is converted in list order; a type that
                // convertSelectedModelToUIPlusFilterState does not handle yields null and is left
                // out. A null or empty list gives an explicit empty filters state instead of an
                // unset one, and the maximum size is only set when there is at least one filter.
                List<SearchPlusSelectedModel> selectedModels = searchPlusModel.getSelectedModels(false, true, false);
                if (selectedModels != null && selectedModels.size() > 0) {
                    plusState.setActiveFiltersMaxSize(searchPlusModel.getActiveFilterMaxSize());
                    for (int i = 0; i < selectedModels.size(); i++) {
                        SearchPlusSelectedModel selectedModel = selectedModels.get(i);
                        SearchUIPlusFilterState searchUIPlusFilterState = convertSelectedModelToUIPlusFilterState(selectedModel);
                        if (searchUIPlusFilterState != null) {
                            plusState.addFilterState(searchUIPlusFilterState);
                        }
                    }
                } else {
                    plusState.createEmptyFiltersState();
                }
            }
            if (needToUpdateSources) {
                // The array itself is not null-checked, so getSourcesModels must return an array;
                // null entries in it are skipped.
                SearchPlusSourcesModel sourcesModels[] = searchPlusModel.getSourcesModels();
                for (int i = 0; i < sourcesModels.length; i++) {
                    SearchPlusSourcesModel sourcesModel = sourcesModels[i];
                    if (sourcesModel != null) {
                        int type = sourcesModel.getType();
                        String zalmerioType = sourcesModel.getZalmerioType();

                        int numberOfSources = sourcesModel.getNumberOfVisibleSources();

                        // For type 0 a positive count of visible logs replaces the visible sources
                        // count: 5 visible sources with 3 visible logs reports 3, while 0 visible
                        // logs keeps 5.
                        if (sourcesModel.getType() == 0) {
                            int tmp = sourcesModel.getNumberOfVisibleLogs();
                            if (tmp > 0) {
                                numberOfSources = tmp;
                            }
                        }

                        int numberOfSelectedSources = sourcesModel.getNumberOfSelectedSources();

                        plusState.updateSourceState(type, zalmerioType, numberOfSources, numberOfSelectedSources);
                    }
                }
            }
            if (needToUpdateColumns) {
                // The list is raw and each entry is cast to SearchPlusColumnModel, so any other
                // element type throws ClassCastException; only the type and name of each column
                // are kept.
                List columnModels = searchPlusModel.getColumnModels();
                if (columnModels != null) {
                    for (int i = 0; i < columnModels.size(); i++) {
                        SearchPlusColumnModel columnModel = (SearchPlusColumnModel) columnModels.get(i);
                        SearchUIPlusColumnState columnState = new SearchUIPlusColumnState(columnModel.getType(), columnModel.getName());
                        plusState.addColumnState(columnState);
                    }
                    int columnModelsMaxSize = searchPlusModel.getColumnModelsMaxSize();
                    // The load-more link shows only when the built count is within the maximum
                    // size and differs from the model's total: max 20 with 20 built and 35 total
                    // shows it, 20 built of 20 total hides it, and 25 built with max 20 hides it.
                    boolean displayLoadMoreLink = (plusState.getNumberOfColumnStates() <= columnModelsMaxSize);
                    if (displayLoadMoreLink) {
                        displayLoadMoreLink = (plusState.getNumberOfColumnStates() != searchPlusModel.getNumberOfColumnModels());
                    }
                    plusState.setDisplayLoadMoreColumnsLink(displayLoadMoreLink);
                } else {
                    plusState.createEmptyColumnsState();
                }
            }
            if (needToUpdateAnalytics) {
                // Analytics follow the same pattern as columns: a raw list cast per element, an
                // empty state for a null list, and the same load-more rule against the analytics
                // maximum size.
                List analyticsModels = searchPlusModel.getAnalyticsModels();
                if (analyticsModels != null) {
                    for (int i = 0; i < analyticsModels.size(); i++) {
                        SearchPlusAnalyticsModel analyticsModel = (SearchPlusAnalyticsModel) analyticsModels.get(i);
                        if (analyticsModel.isSelected()) {
                        }
                        // Each analytics model in the list becomes a state with its type, id, name
                        // and weight, in list order.
                        SearchUIPlusAnalyticState analyticState = new SearchUIPlusAnalyticState(analyticsModel.getType(),
                                analyticsModel.getId(), analyticsModel.getName(), analyticsModel.getWeight());
                        plusState.addAnalyticState(analyticState);
                    }
                    int analyticsModelsMaxSize = searchPlusModel.getAnalyticsModelsMaxSize();
                    boolean displayLoadMoreLink = (plusState.getNumberOfAnalyticStates() <= analyticsModelsMaxSize);
                    if (displayLoadMoreLink) {
                        displayLoadMoreLink = (plusState.getNumberOfAnalyticStates() != searchPlusModel.getNumberOfAnalyticsModels());
                    }
                    plusState.setDisplayLoadMoreAnalyticsLink(displayLoadMoreLink);
                } else {
                    plusState.createEmptyAnalyticsState();
                }
            }
            return plusState;
        }
    }

    /**
     * Decides whether the search chart section needs rebuilding and whether the chart must be
     * recreated or can be updated from the previous data sets, then builds it. Without a current
     * result it returns at once, leaving the search state unset. One branch handles a request that
     * already asks for the section; the other decides from lastUpdate counters whether to ask for
     * it.
     */
    public static void updateSearchState(String action, boolean isOngoingAction, SearchModel model, SearchUIState uiState) {
        if (uiState.getRequest() != null) {
            SearchResult currentResult = model.getCurrentResult();
            if (currentResult == null) {
                return;
            }
            List<ZalmeRioChartDataSet> previousDataSets = null;
            // When the section is already requested, the previous chart's data sets are looked up
            // so the chart builder can reuse them, and a missing or empty set forces a new chart.
            if (uiState.getRequest().isNeedToUpdateSearchState()) {
                SearchUIState previousUIResult = model.getPreviousUIState();
                if (previousUIResult != null) {
                    SearchUISearchState previousSearchState = previousUIResult.getSearchState();
                    if (previousSearchState != null) {
                        previousDataSets = previousSearchState.getChartModel() == null ? null
                                : previousSearchState.getChartModel().getChart() == null ? null
                                    : previousSearchState.getChartModel().getChart().getDataSets();
                        if (previousDataSets == null || previousDataSets.size() == 0) {
                            uiState.getRequest().setNeedToCreateChart(true);
                        } else {
                            long previousStartTime = previousSearchState.getStartTime();
                            long previousEndTime = previousSearchState.getEndTime();
                            // A changed start or end time recreates the chart, except for a live
                            // model, where the create flag is set to false.
                            if (previousStartTime != currentResult.getStartTime() || previousEndTime != currentResult.getEndTime()) {
                                uiState.getRequest().setNeedToCreateChart(model.isLive() ? false : true);
                            } else {
                                // During an ongoing action while the UI state is running, an
                                // unchanged result counter reuses the previous search state marked
                                // as ignored and cancels the rebuild: previous and current both at
                                // 12 reuse it, while 13 against 12 rebuilds it from the previous
                                // data sets.
                                if (isOngoingAction && (uiState == null || uiState.isRunning())) {
                                    int previousLastUpdate = previousSearchState.getLastUpdate();
                                    int lastUpdate = currentResult.getLastUpdate();
                                    if (lastUpdate == previousLastUpdate) {
                                        uiState.getRequest().setNeedToUpdateSearchState(false);
                                        previousSearchState.setIgnore(true);
                                        uiState.setSearchState(previousSearchState);
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // Without a request for the section, a previous search state at or above the
                // result's counter ends the method with no search state for this response. A lower
                // one raises the search and chart flags and recreates the chart when data sets are
                // missing, the time range changed or the counter advanced.
                int lastUpdate = currentResult.getLastUpdate();
                SearchUIState previousUIResult = model.getPreviousUIState();
                if (previousUIResult != null) {
                    SearchUISearchState previousSearchState = previousUIResult.getSearchState();
                    if (previousSearchState != null) {
                        if (previousSearchState.getLastUpdate() >= lastUpdate) {
                            return;
                        } else {
                            uiState.getRequest().setNeedToUpdateSearchState(true);
                            uiState.getRequest().setNeedToUpdateSearchChartState(true);
                            previousDataSets = previousSearchState.getChartModel() == null ? null
                                    : previousSearchState.getChartModel().getChart() == null ? null
                                        : previousSearchState.getChartModel().getChart().getDataSets();
                            if (previousDataSets == null || previousDataSets.size() == 0) {
                                uiState.getRequest().setNeedToCreateChart(true);
                            } else {
                                long previousStartTime = previousSearchState.getStartTime();
                                long previousEndTime = previousSearchState.getEndTime();
                                if ((previousStartTime != currentResult.getStartTime() || previousEndTime != currentResult.getEndTime())) {
                                    uiState.getRequest().setNeedToCreateChart(true);
                                }
                                int previousLastUpdate = previousSearchState.getLastUpdate();
                                if (lastUpdate > previousLastUpdate) {
                                    uiState.getRequest().setNeedToCreateChart(true);
                                }
                            }
                        }
                    } else {
                        // With a previous UI state but no previous search state, paging actions do
                        // not build the section and all other actions do; with no previous UI
                        // state nothing is requested here.
                        if (!isPagingAction(action)) {
                            uiState.getRequest().setNeedToUpdateSearchState(true);
                        }
                    }
                }
            }
            if (uiState.getRequest().isNeedToUpdateSearchState()) {
                // Top-level builds allow the parent chart in the top zoom level, and the analytics
                // layer follows the model's setting; createSearchUISearchState reads all these
                // values back from the request.
                SearchUISearchStateRequest searchStateRequest = new SearchUISearchStateRequest();
                searchStateRequest.setModel(model);
                searchStateRequest.setCurrentResult(currentResult);
                searchStateRequest.setUiState(uiState);
                searchStateRequest.setPreviousDataSets(previousDataSets);
                searchStateRequest.setAllowParentChartInTopZoom(true);
                searchStateRequest.setIncludeAnalyticsLayer(model.isAllowDisplayAnalyticsLayer());

                SearchUISearchState searchState = createSearchUISearchState(searchStateRequest);

                uiState.setSearchState(searchState);

            }
        }
    }

    /**
     * Matches five paging action names exactly and case-sensitively; a null action is not paging.
     * updateDataState checks its own subset of three of these names.
     */
    private static boolean isPagingAction(String action) {
        return action != null && (action.equals("showPrevResultsGroup") || action.equals("showPrevResults")
                || action.equals("showPageResults") || action.equals("showNextResults") || action.equals("showNextResultsGroup"));
    }

    /**
     * Builds a search state from a result: counts, results type, times and steps, then a chart
     * model from the context's chart builder, then a results summary. For an over-time chart it
     * may call itself to attach a parent total chart. The nested call turns off the top-zoom
     * parent option, so it only goes further while the parent is itself a zoom model, walking up
     * the zoom parents. Returns null when the request has no current result.
     */
    private static SearchUISearchState createSearchUISearchState(SearchUISearchStateRequest searchStateRequest) {

        SearchModel model = searchStateRequest.getModel();
        SearchResult currentResult = searchStateRequest.getCurrentResult();
        SearchUIState uiState = searchStateRequest.getUiState();
        List<ZalmeRioChartDataSet> previousDataSets = searchStateRequest.getPreviousDataSets();
        boolean includeAnalyticsLayer = searchStateRequest.isIncludeAnalyticsLayer();
        boolean forceSummaryChart = searchStateRequest.isForceSummaryChart();
        String dataSetId = searchStateRequest.getDataSetId();

        if (currentResult == null) {
            return null;
        }

        SearchUISearchState searchState = new SearchUISearchState();
        SearchResultDataModel dataModel = null;
        // The results type code chosen here drives the wording in getResultsSummaryString: 0 for
        // records, counted by the "Log" root node's term frequency; 2 for transactions and 1 for
        // any other data model, both counted by eventsCount. Without a table data model the count
        // and type stay unset.
        if (currentResult != null && currentResult.getTableDataModel() != null && currentResult.getTableDataModel().getDataModel() != null) {
            dataModel = currentResult.getTableDataModel().getDataModel();
            if (dataModel != null) {
                if (dataModel instanceof SearchResultRecordsModel) {
                    searchState.setNumberOfResults(currentResult.getRootNodeResultElement("Log").getSearchTermFrequency());
                    searchState.setResultsType(0);
                } else if (dataModel instanceof SearchResultTransactionsModel) {
                    searchState.setNumberOfResults(dataModel.eventsCount());
                    searchState.setResultsType(2);
                } else {
                    searchState.setNumberOfResults(dataModel.eventsCount());
                    searchState.setResultsType(1);
                }
            }
        }
        // Matching events always come from the "Log" root node, whatever the results type, and
        // feed the "based on N events" text of the summary; that root node must exist or this line
        // throws.
        searchState.setNumberOfMatchingEvents(currentResult.getRootNodeResultElement("Log").getSearchTermFrequency());
        searchState.setNumberOfLogs(currentResult.getNumberOfLogsMatched());
        searchState.setStartTime(currentResult.getStartTime());
        searchState.setEndTime(currentResult.getEndTime());
        searchState.setDataSteps(currentResult.getDataSteps());
        searchState.setUISteps(currentResult.getUISteps());

        DateFilter timeFilter = model.getTimeFilter();
        if (timeFilter != null) {
            searchState.setMinDate(timeFilter.getMinDate());
            searchState.setMaxDate(timeFilter.getMaxDate());
        }

        SearchChartModelBuilderRequest request = new SearchChartModelBuilderRequest();
        request.setModel(model);
        request.setCurrentResult(currentResult);
        // The create flag comes from the UI state's request, so a non-null UI state must have a
        // request; with no UI state the builder is told not to create the chart.
        request.setNeedToCreateChart(uiState == null ? false : uiState.getRequest().isNeedToCreateChart());
        request.setPreviousDataSets(previousDataSets);
        request.setSearchState(searchState);
        request.setOptionsGroups(model.getContext().getOptionsGroups());
        request.setIncludeAnalyticsLayer(includeAnalyticsLayer);
        request.setForceSummaryChart(forceSummaryChart);
        // A null data set id leaves the request's own value untouched, while type, color and
        // shadow are always copied even when unset.
        if (dataSetId != null) {
            request.setDataSetId(dataSetId);
        }
        request.setDataSetType(searchStateRequest.getDataSetType());
        request.setDataSetColor(searchStateRequest.getDataSetColor());
        request.setDataSetShadow(searchStateRequest.isDataSetShadow());

        SearchChartModelBuilderResponse response = model.getContext().getChartModelBuilder().createChartModel(request);

        ZalmeRioChartModel chartModel = null;
        // A null builder response leaves the chart model and its flags unset; the chart model then
        // stays null, so the parent chart step below is skipped.
        if (response != null) {
            chartModel = response.getChartModel();
            searchState.setChartModel(chartModel);
            searchState.setNeedToCreateChart(response.isNeedToCreateChart());
            searchState.setAllowDisplayChart(response.isAllowDisplayChart());
            searchState.setDataSetsToRemove(response.getDataSetsToRemove());
        }

        searchState.setTimeZoneId(model.getContext().getTimeZoneId());

        // The counter is stored so the next response can compare against it. The summary is built
        // after the time zone id is set because getResultsSummaryString reads that id from the
        // search state.
        searchState.setLastUpdate(currentResult.getLastUpdate());
        if (uiState != null) {
            String resultsSummary = getResultsSummaryString(searchState, uiState.getExecutionState());
            searchState.setResultsSummary(resultsSummary);
        }

        // Parent charts apply only to over-time XY charts, and only when the builder's response
        // allows them.
        if (chartModel instanceof OverTimeXYChartModel) {
            boolean allowDisplayParentChart = (response == null ? false : response.isAllowDisplayParentChart());
            searchState.setAllowDisplayParentChart(allowDisplayParentChart);

            // The configuration property defaults to true when absent.
            boolean displayParentChartInTopZoom = Configuration.getInstance().getPropertiesManager()
                    .getPropertyAsBoolean("zalmerio.eye.search.ui.chart.displayParentChartInTopZoom", true);
            boolean isZoomModel = model.isZoomModel();
            if ((displayParentChartInTopZoom && searchStateRequest.isAllowParentChartInTopZoom()) || isZoomModel) {
                SearchModel parentModel = null;
                // A zoom model draws its parent model's result behind it. A top-level model with
                // the option on draws its own result a second time as the parent: a forced summary
                // series with the id "parentTotal", an area spline, the given color and no shadow.
                if (isZoomModel) {
                    parentModel = model.getParentModel();
                } else if (displayParentChartInTopZoom && searchStateRequest.isAllowParentChartInTopZoom()) {
                    parentModel = model;
                }
                if (allowDisplayParentChart && parentModel != null) {

                    // A null parent result makes the nested call return null, so nothing is
                    // attached and the plot band flag stays unset.
                    SearchResult parentResult = parentModel.getCurrentResult(false);
                    SearchUISearchStateRequest parentSearchStateRequest = new SearchUISearchStateRequest();
                    parentSearchStateRequest.setModel(parentModel);
                    parentSearchStateRequest.setCurrentResult(parentResult);
                    parentSearchStateRequest.setUiState(uiState);
                    parentSearchStateRequest.setIncludeAnalyticsLayer(false);
                    parentSearchStateRequest.setForceSummaryChart(true);
                    parentSearchStateRequest.setDataSetId("parentTotal");
                    parentSearchStateRequest.setDataSetType("areaspline");
                    parentSearchStateRequest.setDataSetColor("#eed7b5");
                    parentSearchStateRequest.setDataSetShadow(false);
                    parentSearchStateRequest.setAllowParentChartInTopZoom(false);

                    SearchUISearchState parentSearchState = createSearchUISearchState(parentSearchStateRequest);
                    if (parentSearchState != null) {
                        searchState.setParentSearchState(parentSearchState);

                        // A zoom model always shows the parent plot band; at the top level the
                        // configuration property, defaulting to true, decides.
                        boolean allowParentChartPlotBandInTopZoom = Configuration.getInstance().getPropertiesManager()
                                .getPropertyAsBoolean("zalmerio.eye.search.ui.chart.allowParentChartPlotBandInTopZoom", true);
                        if (isZoomModel) {
                            searchState.setDisplayParentChartPlotBand(true);
                        } else {
                            searchState.setDisplayParentChartPlotBand(allowParentChartPlotBandInTopZoom);
                        }
                    }
                }
            }
        }

        return searchState;
    }

    /**
     * Builds an HTML fragment "<counts> | <time range>". The range is both filter bounds formatted
     * at the UI step granularity, shifted into the search state's time zone when one is set, or
     * "All Time" when either bound is null. For example type 2 with 3 records, 1 matching event
     * and 2 logs gives "3 transactions (based on 1 event) | 2 logs | <range>" wrapped in the
     * summary spans. With no results it reports searching, processing or none found.
     */
    public static String getResultsSummaryString(SearchUISearchState searchState, SearchUIExecutionState executionState) {
        String minDateString = "";
        String maxDateString = "";
        String timeStr = "";
        if (searchState.getMinDate() != null && searchState.getMaxDate() != null) {

            String timeZoneId = searchState.getTimeZoneId();

            TimeZone timeZone = null;
            if (timeZoneId != null && timeZoneId.length() > 0) {
                // TimeZone.getTimeZone never returns null and falls back to GMT for an unknown id,
                // so any non-empty id takes the shifted branch.
                timeZone = TimeZone.getTimeZone(timeZoneId);
            }
            if (timeZone == null) {
                minDateString = DateUtil.transformDateToStringByStep(searchState.getMinDate(), searchState.getUISteps());
                maxDateString = DateUtil.transformDateToStringByStep(searchState.getMaxDate(), searchState.getUISteps());
            } else {
                Date minDate = SearchViewHelper.getTimeZoneDate(searchState.getMinDate(), timeZone);
                Date maxDate = SearchViewHelper.getTimeZoneDate(searchState.getMaxDate(), timeZone);
                minDateString = DateUtil.transformDateToStringByStep(minDate, searchState.getUISteps());
                maxDateString = DateUtil.transformDateToStringByStep(maxDate, searchState.getUISteps());
            }

            timeStr += minDateString;
            timeStr += " - ";
            timeStr += maxDateString;
        } else {
            timeStr = "All Time";
        }

        String matchingEventsStr = "";

        // This default stays in place when there are no results, giving the text "No results were
        // found" below.
        String resultTypeStr = "results";
        long totalRecords = searchState.getNumberOfResults();
        if (totalRecords > 0) {
            boolean isComplex = false;
            // Type 0 lists plain events; transactions and every other type are complex and also
            // report the matching event count they are based on.
            if (searchState.getResultsType() == 0) {
                resultTypeStr = "events";
                if (totalRecords == 1) {
                    resultTypeStr = "event";
                }
            } else if (searchState.getResultsType() == 2) {
                resultTypeStr = "transactions";
                if (totalRecords == 1) {
                    resultTypeStr = "transaction";
                }
                isComplex = true;
            } else {
                resultTypeStr = "results";
                if (totalRecords == 1) {
                    resultTypeStr = "result";
                }
                isComplex = true;
            }

            long totalEvents = 0;
            String eventsStr = "";
            if (isComplex) {
                totalEvents = searchState.getNumberOfMatchingEvents();
                eventsStr = "events";
                if (totalEvents == 1) {
                    eventsStr = "event";
                }
            }

            // The logs count uses the singular word only for exactly 1; 0 and 2 or more use the
            // plural.
            int numberOfLogs = 0;
            String logsStr = "logs";
            if (totalRecords > 0) {
                numberOfLogs = searchState.getNumberOfLogs();
                if (numberOfLogs == 1) {
                    logsStr = "log";
                }
            }

            // The number format uses the default locale's grouping, so 12345 prints as "12,345"
            // under a US locale, with at most two fraction digits.
            NumberFormat numberFormat = NumberFormat.getNumberInstance();
            numberFormat.setMaximumFractionDigits(2);

            matchingEventsStr = "<span class=\"sad\"><nobr>" + "<span class=\"summary-events\">" + numberFormat.format(totalRecords) + "</span> " + resultTypeStr + "</nobr></span>"
                    + (isComplex ? " (based on " + numberFormat.format(totalEvents) + " " + eventsStr + ")" : "") + " | ";
            matchingEventsStr += ("<span class=\"summary-logs\">" + numberFormat.format(numberOfLogs) + "</span> " + logsStr);
        } else if (executionState != null) {
            if (executionState.isSearchRunning()) {
                matchingEventsStr = "Searching...";
            } else if (executionState.isDataRunning()) {
                matchingEventsStr = "Processing...";
            }
        }
        // An empty text here means no results and no job running, so the message uses the default
        // plural word.
        if (matchingEventsStr.length() == 0) {
            matchingEventsStr = "No " + resultTypeStr + " were found";
        }

        return matchingEventsStr + " | " + timeStr;
    }

    /**
     * Builds the data table section when the request has it flagged, or decides to flag it. It
     * requires a request, a current result and a table data model. Paging by group or by page
     * forces a rebuild and resets the model's data state. Otherwise it skips only when the
     * previous data state's counter is at or above the table's and log results are still running,
     * so when they are not running the section is rebuilt on every response.
     */
    public static void updateDataState(String action, SearchModel model, SearchUIState uiState) {

        if (uiState.getRequest() != null && model.getCurrentResult() != null && model.getCurrentResult().getTableDataModel() != null) {
            SearchUITableDataModel tableDataModel = model.getCurrentResult().getTableDataModel();

            // The counter stays -1 when the request was already flagged or a paging action forced
            // the rebuild, and then the "Fetching data..." message below cannot appear because it
            // needs a counter of 0 or more.
            int lastUpdate = -1;
            if (!uiState.getRequest().isNeedToUpdateDataState() && tableDataModel != null) {
                // Only these three paging actions force a rebuild here; showPrevResults and
                // showNextResults go through the counter comparison instead.
                if (action != null
                        && (action.equals("showPrevResultsGroup") || action.equals("showNextResultsGroup") || action.equals("showPageResults"))) {
                    uiState.getRequest().setNeedToUpdateDataState(true);
                    model.resetDataState();
                } else {
                    lastUpdate = tableDataModel.getLastUpdate();

                    SearchUIState previousUIResult = model.getPreviousUIState();
                    if (previousUIResult != null) {
                        SearchUIDataState previousDataState = previousUIResult.getDataState();
                        if (previousDataState != null) {
                            if (previousDataState.getLastUpdate() >= lastUpdate && model.isLogsResultsRunning()) {
                                return;
                            }
                            uiState.getRequest().setNeedToUpdateDataState(true);
                        } else {
                            uiState.getRequest().setNeedToUpdateDataState(true);
                        }
                    } else {
                        uiState.getRequest().setNeedToUpdateDataState(true);
                    }
                }
            }
            if (uiState.getRequest().isNeedToUpdateDataState() && tableDataModel != null) {
                SearchUIDataState dataState = new SearchUIDataState();

                dataState.setNeedToUpdateDashboardAnalysisActiveViewState(uiState.getRequest().isNeedToUpdateDashboardAnalysisActiveViewState());
                dataState.setDashboardAnalysisActive(model.isDashboardAnalysisActive());

                dataState.setNeedToUpdateAllEventsCollapsedViewState(uiState.getRequest().isNeedToUpdateAllEventsCollapsedViewState());
                dataState.setAllEventsCollapsed(model.isEventsCollapsed());

                List currentPageEventWrappers = tableDataModel.getCurrentPageEventWrappers(false);
                // The counter is stored only when the current page has events, so an empty page
                // leaves it unset and the next comparison sees no progress recorded.
                boolean hasEvents = currentPageEventWrappers != null && currentPageEventWrappers.size() > 0;
                dataState.setHasEvents(hasEvents);
                if (hasEvents) {
                    dataState.setLastUpdate(tableDataModel.getLastUpdate());
                }

                SearchDataModelMeta meta = null;
                if (tableDataModel != null && tableDataModel.getDataModel() != null) {
                    meta = tableDataModel.getDataModel().getMetaData();
                }

                // With no metadata yet, the message is "Fetching data..." while data is running
                // and a counter was read, and the model's current status overrides it when
                // non-empty. Records metadata shows only the current status, and any other
                // metadata leaves the message unset.
                if (meta == null) {
                    String statusMessage = null;
                    if (uiState != null && uiState.getExecutionState() != null && uiState.getExecutionState().isDataRunning() && lastUpdate >= 0) {
                        statusMessage = "Fetching data...";
                    }
                    String currentStatus = model.getCurrentStatus();
                    if (currentStatus != null && currentStatus.length() > 0) {
                        statusMessage = currentStatus;
                    }
                    dataState.setStatusMessage(statusMessage);
                } else if (meta instanceof SearchDataModelRecordsMeta) {
                    String statusMessage = null;
                    String currentStatus = model.getCurrentStatus();
                    if (currentStatus != null && currentStatus.length() > 0) {
                        statusMessage = currentStatus;
                    }
                    dataState.setStatusMessage(statusMessage);
                }

                uiState.setDataState(dataState);
            }
        }
    }

    /**
     * Maps the four known selected-filter types to their UI filter states, taking display name,
     * keys and function type or id from the wrapped model. Any other type, including null, returns
     * null, which getSearchUIPlusState drops. Each branch dereferences the wrapped model and
     * function, so these must be set.
     */
    public static SearchUIPlusFilterState convertSelectedModelToUIPlusFilterState(SearchPlusSelectedModel selectedModel) {
        SearchUIPlusFilterState searchUIPlusFilterState = null;
        if (selectedModel instanceof SearchPlusSelectedSourceModel) {
            SearchPlusSelectedSourceModel selectedSourceModel = (SearchPlusSelectedSourceModel) selectedModel;
            SearchPlusSourceModel sourceModel = selectedSourceModel.getModel();
            SearchUIPlusSourceFilterState sourceFilterState = new SearchUIPlusSourceFilterState(selectedSourceModel.getDisplayName(),
                    sourceModel.getSourceType(), sourceModel.getType(), sourceModel.getId());
            searchUIPlusFilterState = sourceFilterState;
        } else if (selectedModel instanceof SearchPlusSelectedAnalyticsModel) {
            SearchPlusSelectedAnalyticsModel selectedAnalyticsModel = (SearchPlusSelectedAnalyticsModel) selectedModel;
            SearchPlusAnalyticsModel analyticsModel = selectedAnalyticsModel.getModel();
            SearchPlusQueryFunction function = selectedAnalyticsModel.getFunction();
            SearchUIPlusAnalyticFilterState analyticFilterState = new SearchUIPlusAnalyticFilterState(selectedAnalyticsModel.getDisplayName(),
                    analyticsModel.getKey(), function.getType());
            searchUIPlusFilterState = analyticFilterState;
        } else if (selectedModel instanceof SearchPlusSelectedQueryModel) {
            SearchPlusSelectedQueryModel selectedQueryModel = (SearchPlusSelectedQueryModel) selectedModel;
            SearchPlusQueryFunction function = selectedQueryModel.getFunction();
            SearchUIPlusQueryFilterState queryFilterState = new SearchUIPlusQueryFilterState(selectedQueryModel.getType(), selectedQueryModel.getDisplayName(),
                    selectedQueryModel.getKey(), function.getType());
            searchUIPlusFilterState = queryFilterState;
        } else if (selectedModel instanceof SearchPlusSelectedColumnModel) {
            SearchPlusSelectedColumnModel selectedColumnModel = (SearchPlusSelectedColumnModel) selectedModel;
            SearchPlusColumnModel columnModel = selectedColumnModel.getModel();
            SearchPlusColumnSourceFunction function = selectedColumnModel.getFunction();
            SearchUIPlusColumnFilterState columnFilterState = new SearchUIPlusColumnFilterState(selectedColumnModel.getDisplayName(),
                    columnModel.getType(), columnModel.getName(), function.getId());
            searchUIPlusFilterState = columnFilterState;
        }
        return searchUIPlusFilterState;
    }

    /**
     * Entry point for each response. When the model has a zoom model, the same call runs on it, so
     * the innermost zoom model's state is the one built. A response id of "-1" resets the stored
     * UI states, so every step finds no previous state and builds in full. When the client sends
     * the current state's response id, that state becomes the previous one and the current slot is
     * cleared. With any other id the older previous state stays in place for the comparisons.
     */
    public static SearchUIState getCurrentSearchUIState(String responseId, String action, boolean isOngoingAction, SearchModel model,
            SearchUIStateRequest uiStateRequest) {
        if (model.getZoomModel() == null) {
            if (responseId != null && responseId.equals("-1")) {
                model.resetUIStates();
            } else {
                SearchUIState currentUIState = model.getCurrentUIState();
                if (currentUIState != null) {
                    String currentResponseId = currentUIState.getResponseId();
                    if (currentResponseId != null && currentResponseId.equals(responseId)) {
                        model.setPreviousUIState(currentUIState);
                        model.setCurrentUIState(null);
                    }
                }
            }

            SearchUIState uiState = new SearchUIState();
            uiState.setRequest(uiStateRequest);
            // The new response id is derived from the received one by SearchViewHelper; the client
            // must send it back for this state to become the previous one on the next call.
            uiState.setResponseId(SearchViewHelper.getNextResponseId(responseId));
            // The order of these steps matters: the execution step raises flags and sets the
            // running state that the plus, search and data steps read. updateDataState also reads
            // the execution state for its "Fetching data..." message.
            updateExecutionState(action, model, uiState);
            updateSearchRequestState(action, model, uiState);
            updateViewState(action, model, uiState);
            updatePlusState(action, model, uiState);
            updateSearchState(action, isOngoingAction, model, uiState);
            updateDataState(action, model, uiState);
            // The new state is kept as current so that the next call can promote it to previous
            // when its response id comes back.
            if (model != null) {
                model.setCurrentUIState(uiState);
            }
            return uiState;
        } else {
            return getCurrentSearchUIState(responseId, action, isOngoingAction, model.getZoomModel(), uiStateRequest);
        }
    }
}
