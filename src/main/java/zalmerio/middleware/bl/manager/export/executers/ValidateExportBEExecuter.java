/*
 * Decides whether the current search result may be exported by comparing its total count with a
 * configured limit for the requested type. The total comes first from the result's data model,
 * then from the "Log" root element's term frequency, then from the UI search state. Each later
 * source is consulted only while the count is still -1. The response carries the decision, the
 * count and the limit.
 */
package zalmerio.middleware.bl.manager.export.executers;

import jakarta.servlet.http.HttpServletRequest;

import zalmerio.config.Configuration;
import zalmerio.eye.search.SearchModel;
import zalmerio.eye.search.SearchResult;
import zalmerio.eye.search.ui.MultiSearchModelHelper;
import zalmerio.eye.search.ui.SearchResultElement;
import zalmerio.eye.search.ui.SearchViewHelper;
import zalmerio.eye.search.ui.state.SearchUISearchState;
import zalmerio.eye.search.ui.state.SearchUIState;
import zalmerio.eye.search.ui.state.SearchViewUIDataResponse;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.manager.export.pojos.ValidateExportResponse;

public class ValidateExportBEExecuter extends BEExecuter {

    private HttpServletRequest request;
    private String type;
    private Boolean validate;
    private String responseId;

    public ValidateExportBEExecuter(HttpServletRequest request, String type, Boolean validate, String responseId) {
        this.request = request;
        this.type = type;
        this.validate = validate;
        this.responseId = responseId;
    }

    @Override
    public AuditMessage getAuditMessage() {
        return NO_AUDIT;
    }

    @Override
    protected Object executeProcess() throws Exception {

        // Only the exact lowercase "pdf" selects the PDF limit; any other type, including null,
        // uses the CSV limit.
        boolean isPdf = type!=null && type.equals("pdf");
        long totalNumberOfResults = -1;
        int maxResultsToExport = -1;
        boolean doExport = true;

        SearchModel model = MultiSearchModelHelper.getSearchModelFromRequest(request, MultiSearchModelHelper.DUMMY_STRING_REPLACE_WITH_ID);
        SearchViewUIDataResponse uiDataResponse = SearchViewHelper.getUIDataResponse(request);

        // Unless both the model and the UI data response are present, nothing is checked and the
        // export is allowed with count and limit both at -1.
        if(model != null && uiDataResponse != null) {
            SearchResult currentResult = model.getCurrentResult();
            if (currentResult != null && currentResult.getTableDataModel() != null && currentResult.getTableDataModel().getDataModel() != null) {
                totalNumberOfResults = currentResult.getTableDataModel().getDataModel().eventsCount();
                if(totalNumberOfResults == -1) {
                    //-- get information about this from root node result element
                    SearchResultElement logsElement = currentResult.getRootNodeResultElement("Log");
                    if(logsElement != null) {
                        totalNumberOfResults = logsElement.getSearchTermFrequency();
                    }
                }
            }

            if(totalNumberOfResults == -1) {
                //-- fall back to the current UI search state
                SearchUIState uiState = model.getCurrentUIState();
                if (uiState != null) {
                    SearchUISearchState searchState = uiState.getSearchState();
                    if (searchState != null) {
                        totalNumberOfResults = searchState.getNumberOfResults();
                    }
                }
            }

            // validate is unboxed here, so it must not be null once the model and response are
            // present. When it is false, the count is still returned, the limit stays -1 and the
            // export is allowed.
            if(validate){
                if(isPdf){
                    maxResultsToExport =  Configuration.getInstance().getPropertiesManager().getPropertyAsInt( "zalmerio.eye.search.exportToPDFMaxRecords", 1000);
                } else {
                    maxResultsToExport =  Configuration.getInstance().getPropertiesManager().getPropertyAsInt( "zalmerio.eye.search.exportToCSVMaxRecords", 10000);
                }
                // Only a strictly greater count blocks the export: with the CSV default of 10000,
                // 10000 results pass and 10001 do not, and a count still at -1 never blocks.
                if(totalNumberOfResults > maxResultsToExport){
                    doExport = false;
                }
            }
        }
        return new ValidateExportResponse(doExport, totalNumberOfResults, maxResultsToExport);
    }
}
