/*
 * Exports a chosen set of events from a stored search to a file in the requested format, returning
 * its relative path and the number of events written. The format is resolved once in the
 * constructor from the params' export type. executeProcess then checks format, params, search
 * config, event list and search id in that order, each failing with a MiddlewareException. The
 * events exported are the current result's table wrappers whose row ids match the given event
 * infos, and SearchViewHelper writes them in events-export mode.
 */
package zalmerio.middleware.bl.manager.export.executers;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import zalmerio.eye.search.SearchModel;
import zalmerio.eye.search.SearchResult;
import zalmerio.eye.search.ui.MultiSearchModelHelper;
import zalmerio.eye.search.ui.SearchViewHelper;
import zalmerio.eye.search.ui.model.UISearchDataModelEventWrapper;
import zalmerio.eye.search.util.SearchResultExportRequest;
import zalmerio.eye.search.util.SearchResultExportResponse;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.export.ExportUtil;
import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.exceptions.MiddlewareException;
import zalmerio.middleware.bl.manager.export.enums.ExportFormat;
import zalmerio.middleware.bl.manager.export.pojos.EventInfo;
import zalmerio.middleware.bl.manager.export.pojos.ExportEventsParams;
import zalmerio.middleware.bl.manager.export.pojos.ExportEventsResponse;
import zalmerio.middleware.bl.search.pojo.config.SearchConfigWrapper;

public class ExportEventsBEExecuter extends BEExecuter {

    private final HttpServletRequest request;
    private final ExportFormat exportFormat;
    private final ExportEventsParams exportEventsParams;

    public ExportEventsBEExecuter(HttpServletRequest request, ExportEventsParams exportEventsParams) {
        this.request = request;
        // An unknown or missing type string, or null params, leave the format null; executeProcess
        // rejects that, and getAuditMessage renders it as the text null.
        this.exportFormat = exportEventsParams != null ? ExportFormat.getExportType(exportEventsParams.getExportType()) : null;
        this.exportEventsParams = exportEventsParams;
    }

    @Override
    public AuditMessage getAuditMessage() {
        return new AuditMessage("Export event to type: " + exportFormat, AuditActionType.VIEW, AuditActionContext.EXPORT);
    }

    @Override
    protected Object executeProcess() throws Exception {
        // Null params also produce a null format, so missing params surface as this format error
        // before the params check is reached.
        if (exportFormat == null) throw new MiddlewareException("exportFormat param is missing");
        if (exportEventsParams == null) throw new MiddlewareException("exportEventsParams input is missing");
        final SearchConfigWrapper searchConfigWrapper = exportEventsParams.getConfig();
        if (searchConfigWrapper == null)
            throw new MiddlewareException("exportEventsParams.searchConfigWrapper input is missing");
        final List<EventInfo> eventInfoList = exportEventsParams.getEventInfoList();
        if (eventInfoList == null || eventInfoList.size() == 0) {
            throw new MiddlewareException("No event infos provided");
        }


        String searchId = searchConfigWrapper.getSearchId();
        if (StringUtil.isEmpty(searchId)) {
            throw new MiddlewareException("No searchId for events export");
        }
        boolean compress = false;
        String attachmentPath = "";
        // Stays -1 when the model is missing or the current result has no table wrappers. A
        // matching set that is empty gives 0 and still runs the export.
        int numberOfResultsExported = -1;
        SearchModel model = MultiSearchModelHelper.getSearchModelFromRequest(request, searchId);

        if (model != null) {

            SearchResultExportRequest exportRequest = new SearchResultExportRequest();
            exportRequest.setResultType("url");
            exportRequest.setExportFormat(exportFormat);
            exportRequest.setCompress(compress);
            exportRequest.setEventsExportMode(true);
            // Row ids go into a set so the filter does one hash lookup per wrapper; duplicate
            // event infos collapse to a single id.
            final Set<String> rowIds = eventInfoList.stream().map(EventInfo::getRowId).collect(Collectors.toSet());
            SearchResult currentResult = model.getCurrentResult();
            if (currentResult != null && currentResult.getTableDataModel() != null && currentResult.getTableDataModel().getSearchResultEventWrappers() != null) {
                List<UISearchDataModelEventWrapper> dataEventWrappers = currentResult.getTableDataModel().getSearchResultEventWrappers();
                if (dataEventWrappers != null) {
                    // Keeps only wrappers whose row id is in the set, in their table order; event
                    // infos naming rows absent from the current result are skipped without error.
                    dataEventWrappers = dataEventWrappers.stream().filter(dew -> rowIds.contains(dew.getRowId())).collect(Collectors.toList());
                    exportRequest.setDataEventWrappers(dataEventWrappers);
                    numberOfResultsExported = dataEventWrappers.size();
                    SearchResultExportResponse result = new SearchResultExportResponse();
                    // No UI data response is passed; the filtered wrappers set on the request
                    // carry the events to write.
                    SearchViewHelper.exportModel(model, null, exportRequest, result);
                    File file = (File) result.getData();
                    if (file != null) {
                        // The folder prefix depends on the format and comes from ExportUtil, so
                        // the returned path is relative to the export output folder for that
                        // format.
                        attachmentPath = ExportUtil.getRelativeExportOutputFilesDir(exportFormat) + file.getName();
                    }
                }
            }

        }
        return new ExportEventsResponse(attachmentPath, numberOfResultsExported);
    }
}
