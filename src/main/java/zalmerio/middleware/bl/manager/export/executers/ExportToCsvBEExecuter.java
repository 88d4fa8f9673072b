/*
 * Exports the results of a stored search to a CSV file and reports the file's relative path and
 * the result counts. The search model is looked up in the request by searchId, and the UI data
 * response comes from SearchViewHelper. Both must be present, otherwise the response carries an
 * empty path and -1 for both counts. SearchViewHelper.exportModel writes the file and hands it
 * back through the response object. Each call is audited as a view action in the export context.
 */
package zalmerio.middleware.bl.manager.export.executers;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.util.List;

import zalmerio.config.Configuration;
import zalmerio.eye.search.SearchModel;
import zalmerio.eye.search.ui.MultiSearchModelHelper;
import zalmerio.eye.search.ui.SearchViewHelper;
import zalmerio.eye.search.ui.model.UISearchDataModelEventWrapper;
import zalmerio.eye.search.ui.state.SearchUISearchState;
import zalmerio.eye.search.ui.state.SearchUIState;
import zalmerio.eye.search.ui.state.SearchViewUIDataResponse;
import zalmerio.eye.search.ui.state.SearchViewUIDataStateDiff;
import zalmerio.eye.search.util.SearchResultExportRequest;
import zalmerio.eye.search.util.SearchResultExportResponse;
import zalmerio.eye.util.StringUtil;
import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.exceptions.MiddlewareException;
import zalmerio.middleware.bl.manager.export.enums.ExportFormat;
import zalmerio.middleware.bl.manager.export.pojos.ExportToCSVResponse;

public class ExportToCsvBEExecuter extends BEExecuter {

    private HttpServletRequest request;
    private String searchId;

    public ExportToCsvBEExecuter(HttpServletRequest request, String searchId) {
        this.request = request;
        this.searchId = searchId;
    }

    @Override
    public AuditMessage getAuditMessage() {
        getUserContext();
        return new AuditMessage("Export to CSV", AuditActionType.VIEW, AuditActionContext.EXPORT);
    }

    @Override
    protected Object executeProcess() throws Exception {
        if (StringUtil.isEmpty(searchId)) {
            throw new MiddlewareException("No searchId for CSV export");
        }
        // Defaults returned unchanged when no export happens: no compression, an empty path, and
        // -1 for both the total and the exported count.
        boolean compress = false;
        String attachmentPath = "";
        long totalNumberOfResults = -1L;
        // Row limit read from configuration, 10000 when the property is unset.
        int maxResultsToExport = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("zalmerio.eye.search.exportToCSVMaxRecords", 10000);
        int numberOfResultsExported = -1;
        SearchModel model = MultiSearchModelHelper.getSearchModelFromRequest(request, searchId);
        SearchViewUIDataResponse uiDataResponse = SearchViewHelper.getUIDataResponse(request, null, null, true);
        if (model != null && uiDataResponse != null) {
            SearchUIState uiState = model.getCurrentUIState();
            if (uiState != null) {
                SearchUISearchState searchState = uiState.getSearchState();
                if (searchState != null) {
                    totalNumberOfResults = searchState.getNumberOfResults();
                    // The total is reported only when it reaches the limit: with a limit of 10000,
                    // a total of 2500 becomes -1, while exactly 10000 or 15000 is kept.
                    if (maxResultsToExport > totalNumberOfResults)
                        totalNumberOfResults = -1L;
                }
            }
            SearchResultExportRequest exportRequest = new SearchResultExportRequest();
            // With result type "url", the export is read back below as a File from the response's
            // data.
            exportRequest.setResultType("url");
            exportRequest.setExportFormat(ExportFormat.CSV);
            exportRequest.setCompress(compress);
            SearchResultExportResponse result = new SearchResultExportResponse();
            SearchViewHelper.exportModel(model, uiDataResponse, exportRequest, result);
            File file = (File) result.getData();
            if (file != null) {
                // Only the file name is kept, prefixed with the fixed temp/csv/ folder, so the
                // returned path is relative.
                attachmentPath = "temp/csv/" + file.getName();
            }
            boolean useCSVLargeScaleExport = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("zalmerio.eye.search.exportToCSV.largeScale", false);
            // The exported count comes from the data diff's event wrappers only when large-scale
            // export is off, which is the default. With it on, or with no diff or wrappers, the
            // count stays -1.
            if (!useCSVLargeScaleExport) {
                SearchViewUIDataStateDiff dataDiff = uiDataResponse.getDataDiff();
                if (dataDiff != null) {
                    List<UISearchDataModelEventWrapper> dataEventsWrappers = dataDiff.getDataEventsWrappers();
                    if (dataEventsWrappers != null) {
                        numberOfResultsExported = dataEventsWrappers.size();
                    }
                }
            }
        }
        return new ExportToCSVResponse(attachmentPath, totalNumberOfResults, numberOfResultsExported);
    }
}
