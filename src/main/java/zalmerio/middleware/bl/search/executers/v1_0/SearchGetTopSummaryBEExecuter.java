/*
 * Returns a summary of the current search result together with a flag telling whether the search
 * is still running, and returns NO_AUDIT from getAuditMessage. A request goes through
 * executeSearchProcessWithState, which reads the model status before the panel is updated. The
 * panel's view comes from createView, which builds a fresh SearchUIState from the model and asks
 * the handler for the summary. getModelStatus can also set hasEvents on the data state of the
 * searchUIState field, but only when shouldForceHasEvents is set and the base status is DONE.
 */
package zalmerio.middleware.bl.search.executers.v1_0;

import jakarta.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;

import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.search.SearchModel;
import zalmerio.eye.search.SearchResult;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.data.impl.records.SearchResultRecordsModel;
import zalmerio.eye.search.data.impl.transactions.SearchResultTransactionsModel;
import zalmerio.eye.search.ui.SearchResultElement;
import zalmerio.eye.search.ui.model.SearchUITableDataModel;
import zalmerio.eye.search.ui.model.data.UIDataModel;
import zalmerio.eye.search.ui.state.SearchUIDataState;
import zalmerio.eye.search.ui.state.SearchUIExecutionState;
import zalmerio.eye.search.ui.state.SearchUISearchState;
import zalmerio.eye.search.ui.state.SearchUIState;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.view.common.DataView;
import zalmerio.middleware.bl.commons.view.common.ZalmerioView;
import zalmerio.middleware.bl.search.executers.enums.State;
import zalmerio.middleware.bl.search.pojo.GetDataParams;
import zalmerio.middleware.bl.search.pojo.SearchSummary;

/**
 * return result summary. also return an indication if the search is still running
 */
public class SearchGetTopSummaryBEExecuter extends SearchDataBEExecuter {

    /**
     * when set, getModelStatus also marks the ui data state as having events
     */
    private boolean shouldForceHasEvents = false;

    /**
     * the ui search state whose data state is updated by getModelStatus
     */
    private SearchUIState searchUIState = null;

    public SearchGetTopSummaryBEExecuter(HttpServletRequest request, GetDataParams getDataParams) {
        super(request, getDataParams);
    }

    @Override
    public AuditMessage getAuditMessage() {
        return NO_AUDIT;
    }

    @Override
    protected Object executeSearchProcess() throws Exception {
        // The status is read before the panel update, so the response reports the status from
        // before the summary was built.
        return executeSearchProcessWithState();
    }

    @Override
    public State getModelStatus() {
        // Only a DONE status from the base class can trigger the hasEvents change below; the
        // status itself is returned unchanged.
        var modelStatus = super.getModelStatus();

        if (this.shouldForceHasEvents 
            && modelStatus == State.DONE) {
            if (this.searchUIState != null) {
                SearchUIDataState dataState = this.searchUIState.getDataState();
                if (dataState != null) {
                    // we do it only when the ui state is DONE
                    dataState.setHasEvents(true);
                }
            }
        }
        return modelStatus;
    }

    @Override
    protected ZalmerioView createView(UIDataModel uiDataModel) throws Exception {
        // The summary is computed from a newly built raw state rather than the model's stored UI
        // state; a null summary gives a null view.
        SearchSummary searchSummary = this.handler.getSummary(null, buildRawSearchUIState(), null);
        if (searchSummary != null) {
            // The running flag comes from the handler after the summary is built.
            searchSummary.setSearchRunning(this.handler.isModelDataRunning());

            return new DataView<>(searchSummary);
        }
        return null;
    }

    protected SearchUIState buildRawSearchUIState() {
        SearchModel model = this.handler.getModel();

        // A new state is built on every call; its data state is only filled in when the result has
        // a table data model.
        SearchUIState searchUIState = new SearchUIState();
        SearchUISearchState searchUIStateSearchState = new SearchUISearchState();
        searchUIState.setSearchState(searchUIStateSearchState);
        searchUIState.setExecutionState(new SearchUIExecutionState());

        SearchResult currentResult = model.getCurrentResult(false);
        if (currentResult != null) {
            searchUIStateSearchState.setNumberOfLogs(currentResult.getNumberOfLogsMatched());
            // The matching-events count is the search term frequency of the "Log" root node;
            // without that node the count is left unset.
            SearchResultElement rootNodeResultElement = currentResult.getRootNodeResultElement("Log");
            if (rootNodeResultElement != null) {
                searchUIStateSearchState.setNumberOfMatchingEvents(rootNodeResultElement.getSearchTermFrequency());
            }

            SearchUITableDataModel tableDataModel = currentResult.getTableDataModel();
            if (tableDataModel != null) {
                SearchUIDataState dataState = searchUIState.getDataState();
                // The data state is created on demand if the new state has none.
                if (dataState == null) {
                    dataState = new SearchUIDataState();
                    searchUIState.setDataState(dataState);
                }
                // The model's current status is used only when no status message is set yet.
                if (dataState.getStatusMessage() == null) {
                    dataState.setStatusMessage(model.getCurrentStatus());
                }

                SearchResultDataModel dataModel = tableDataModel.getDataModel();
                if (dataModel != null) {
                    // The results type depends on the data model class: records give 0, with the
                    // count taken from the root node's frequency (left unset if there is no node).
                    // Transactions give 2, and any other model gives 1; both of these use
                    // eventsCount.
                    if (dataModel instanceof SearchResultRecordsModel) {
                        if (rootNodeResultElement != null) {
                            searchUIStateSearchState.setNumberOfResults(rootNodeResultElement.getSearchTermFrequency());
                        }
                        searchUIStateSearchState.setResultsType(0);
                    } else if (dataModel instanceof SearchResultTransactionsModel) {
                        searchUIStateSearchState.setNumberOfResults(dataModel.eventsCount());
                        searchUIStateSearchState.setResultsType(2);
                    } else {
                        searchUIStateSearchState.setNumberOfResults(dataModel.eventsCount());
                        searchUIStateSearchState.setResultsType(1);
                    }
                }

                // CollectionUtils.isNotEmpty treats a null page list as empty, so hasEvents is
                // then false.
                dataState.setHasEvents(CollectionUtils.isNotEmpty(tableDataModel.getCurrentPageEventWrappers(false)));
            }
        }

        // Dates and the time zone are set only when a time filter exists; UI steps also need a
        // current result.
        DateFilter timeFilter = model.getTimeFilter();
        if (timeFilter != null) {
            searchUIStateSearchState.setMinDate(timeFilter.getMinDate());
            searchUIStateSearchState.setMaxDate(timeFilter.getMaxDate());

            if (currentResult != null) {
                searchUIStateSearchState.setUISteps(currentResult.getUISteps());
            }

            searchUIStateSearchState.setTimeZoneId(model.getContext().getTimeZoneId());
        }

        return searchUIState;
    }
}
