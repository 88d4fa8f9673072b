/*
 * Decides whether the current search result may be exported by comparing its result count with a
 * configured maximum, one for PDF and one for other types. The count comes from the request's
 * search model. It tries, in turn, the table data model's event count, the frequency of the "Log"
 * root node and the UI search state, moving on only while the previous source left -1. The
 * response carries the decision, the count and the limit.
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
	
	public ValidateExportBEExecuter (HttpServletRequest request, String type, Boolean validate){
		this.request = request;
		this.type = type;
		this.validate = validate;
	}
	
	@Override
	public AuditMessage getAuditMessage() {
		return NO_AUDIT;
	}

	@Override
	protected Object executeProcess() throws Exception {
		// Only the exact lowercase "pdf" selects the PDF limit; any other type, including null or
		// "PDF", uses the CSV limit.
		boolean isPdf = type != null && type.equals("pdf");
		long totalNumberOfResults = -1L;
		int maxResultsToExport = -1;
		boolean doExport = true;
		SearchModel model = MultiSearchModelHelper
				.getSearchModelFromRequest(request,
						MultiSearchModelHelper.DUMMY_STRING_REPLACE_WITH_ID);
		SearchViewUIDataResponse uiDataResponse = SearchViewHelper
				.getUIDataResponse(request);
		// With no search model or no UI data response, the defaults are returned: export allowed,
		// count -1, limit -1.
		if (model != null && uiDataResponse != null) {
			SearchResult currentResult = model.getCurrentResult();
			if (currentResult != null
					&& currentResult.getTableDataModel() != null
					&& currentResult.getTableDataModel().getDataModel() != null) {
				totalNumberOfResults = currentResult.getTableDataModel()
						.getDataModel().eventsCount();
				// if requested results count is -1 get the event count from the
				// search tree
				if (totalNumberOfResults == -1L) {
					SearchResultElement logsElement = currentResult
							.getRootNodeResultElement("Log");
					if (logsElement != null) {
						totalNumberOfResults = logsElement
								.getSearchTermFrequency();
					}
				}
			}

			if (totalNumberOfResults == -1L) {
				SearchUIState uiState = model.getCurrentUIState();
				if (uiState != null) {
					SearchUISearchState searchState = uiState.getSearchState();
					if (searchState != null) {
						totalNumberOfResults = searchState.getNumberOfResults();
					}
				}
			}
			// When validation is off, the limit stays -1 and export is always allowed.
			if (validate) {
				if (isPdf) {
					maxResultsToExport = Configuration
							.getInstance()
							.getPropertiesManager()
							.getPropertyAsInt(
									"zalmerio.eye.search.exportToPDFMaxRecords",
									1000);
				} else {
					maxResultsToExport = Configuration
							.getInstance()
							.getPropertiesManager()
							.getPropertyAsInt(
									"zalmerio.eye.search.exportToCSVMaxRecords",
									10000);
				}
				// A count that remains -1 never exceeds a limit, so an unknown count allows
				// export. With the default PDF limit of 1000, 1500 results are refused while
				// exactly 1000 are allowed.
				if (totalNumberOfResults > maxResultsToExport) {
					doExport = false;
				}
			}
		}
		return new ValidateExportResponse(doExport, totalNumberOfResults,
				maxResultsToExport);
	}
}
