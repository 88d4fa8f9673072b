/*
 * Builds the top summary panel of a search. It reuses the meta executer flow, which creates a
 * SearchPanelResult, but overrides the panel-filling step so the result holds a search summary
 * instead of a data model view. The handler computes the summary from a SearchUIState assembled
 * here from the model's current result and time filter, and a running flag is added to it. The
 * panel result is then wrapped in a UIResponse that also carries the running or done status. No
 * audit message is produced.
 */
package zalmerio.middleware.bl.search.executers;

import jakarta.servlet.http.HttpServletRequest;

import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.search.SearchModel;
import zalmerio.eye.search.SearchResult;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.data.impl.records.SearchResultRecordsModel;
import zalmerio.eye.search.data.impl.transactions.SearchResultTransactionsModel;
import zalmerio.eye.search.ui.SearchResultElement;
import zalmerio.eye.search.ui.model.SearchUITableDataModel;
import zalmerio.eye.search.ui.state.SearchUIExecutionState;
import zalmerio.eye.search.ui.state.SearchUISearchState;
import zalmerio.eye.search.ui.state.SearchUIState;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.view.common.DataView;
import zalmerio.middleware.bl.search.executers.trix.pojo.UIResponse;
import zalmerio.middleware.bl.search.pojo.GetMetaParams;
import zalmerio.middleware.bl.search.pojo.SearchSummary;
import zalmerio.middleware.bl.search.pojo.searchpanels.SearchPanelResult;
import zalmerio.middleware.bl.search.pojo.searchpanels.SearchZalmeRioViewPanel;

public class SearchGetTopSummaryBEExecuter extends SearchMetaBEExecuter {

    public SearchGetTopSummaryBEExecuter(HttpServletRequest request, GetMetaParams params) {
        super(request, params);
    }

    @Override
    public AuditMessage getAuditMessage() {
        return NO_AUDIT;
    }

    @Override
    protected Object executeSearchProcess() throws Exception {
        // The parent chain runs executeUpdatePanel, which creates the SearchPanelResult and passes
        // it to the overridden updateUISearchModel below, so the cast holds.
        SearchPanelResult searchPanelResult = (SearchPanelResult) super.executeSearchProcess();
        UIResponse<SearchPanelResult> uiResponse = new UIResponse<>();
        uiResponse.setData(searchPanelResult);
        // The status comes from getModelStatus in SearchMetaBEExecuter: RUNNING while the handler
        // reports the model running, otherwise DONE.
        uiResponse.setState(getModelStatus());
        return uiResponse;
    }

    @Override
    protected void updateUISearchModel(SearchPanelResult res) throws Exception {

        // A new state is built from the model instead of reading the model's stored UI state.
        SearchUIState uiState = buildRawSearchUIState();

        // Only the built state is passed to the handler; the other two arguments are null.
        SearchSummary searchSummary = handler.getSummary(null, uiState, null);
        // The flag uses the same handler.isModelRunning check that drives the response state.
        searchSummary.setSearchRunning(handler.isModelRunning());

        DataView<?> dataView = new DataView<>(searchSummary);
        SearchZalmeRioViewPanel panel = new SearchZalmeRioViewPanel(dataView);

        res.setResult(panel);

    }

    /**
     * Fields stay unset when they have no source. With no current result, only the date range and
     * time zone can be filled. With no time filter, the dates, UI steps and time zone are all left
     * empty.
     */
    protected SearchUIState buildRawSearchUIState() {
        SearchModel model = handler.getModel();
        SearchUIState searchUIState = new SearchUIState();
        SearchUISearchState searchUIStateSearchState = new SearchUISearchState();
        searchUIState.setSearchState(searchUIStateSearchState);
        searchUIState.setExecutionState(new SearchUIExecutionState());
        SearchResult currentResult = model.getCurrentResult(false);
        if (currentResult != null) {
            searchUIStateSearchState.setNumberOfLogs(currentResult.getNumberOfLogsMatched());
            // The term frequency of the "Log" root element gives the matching event count. For a
            // records model it also becomes the result count.
            SearchResultElement rootNodeResultElement = currentResult.getRootNodeResultElement("Log");
            if (rootNodeResultElement != null) {
                searchUIStateSearchState.setNumberOfMatchingEvents(rootNodeResultElement.getSearchTermFrequency());
            }


            // The result count and results type are filled only when the table model and its data
            // model both exist.
            SearchUITableDataModel tableDataModel = currentResult.getTableDataModel();
            if (tableDataModel != null) {
                SearchResultDataModel dataModel = tableDataModel.getDataModel();
                if (dataModel != null) {
                    // results type: 0 = records, 2 = transactions, 1 = any other data model
                    if (dataModel instanceof SearchResultRecordsModel) {
                        // For records the count comes only from the root element, so it stays
                        // unset when that element is missing, while the type is still set to 0.
                        if (rootNodeResultElement != null) {
                            searchUIStateSearchState.setNumberOfResults(rootNodeResultElement.getSearchTermFrequency());
                        }
                        searchUIStateSearchState.setResultsType(0);
                    } else if (dataModel instanceof SearchResultTransactionsModel) {
                        // Transactions and all other models take their result count from
                        // eventsCount().
                        searchUIStateSearchState.setNumberOfResults(dataModel.eventsCount());
                        searchUIStateSearchState.setResultsType(2);
                    } else {
                        searchUIStateSearchState.setNumberOfResults(dataModel.eventsCount());
                        searchUIStateSearchState.setResultsType(1);
                    }


                }
            }

        }
        // The date range and time zone need a time filter. The UI steps also need a current
        // result.
        DateFilter timeFilter = model.getTimeFilter();
        if (timeFilter != null) {
            searchUIStateSearchState.setMinDate(timeFilter.getMinDate());
            searchUIStateSearchState.setMaxDate(timeFilter.getMaxDate());
            if (currentResult != null) {
                searchUIStateSearchState.setUISteps(currentResult.getUISteps());
            }
            // This dereferences model.getContext() without a check, so a model with a time filter
            // must also have a context.
            searchUIStateSearchState.setTimeZoneId(model.getContext().getTimeZoneId());
        }
        return searchUIState;
    }

}
