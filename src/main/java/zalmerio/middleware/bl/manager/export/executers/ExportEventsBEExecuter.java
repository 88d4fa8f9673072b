/*
 * Exports a chosen subset of the events in a search result that is already held for the request,
 * and reports the relative path of the written file and how many events went into it.
 * executeProcess checks the inputs and finds the search model by search id. It then narrows the
 * current result's event wrappers to the selection through getUpdatedWrappers and hands them to
 * the search export helper. A selection either names top-level rows directly or names one inner
 * event per parent row, which is rebuilt as a standalone record wrapper.
 */
package zalmerio.middleware.bl.manager.export.executers;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import zalmerio.config.Configuration;
import zalmerio.eye.search.SearchModel;
import zalmerio.eye.search.SearchResult;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexEvent;
import zalmerio.eye.search.data.impl.records.SearchDataModelRecordEvent;
import zalmerio.eye.search.data.impl.records.SearchDataModelRecordEventHelper;
import zalmerio.eye.search.data.impl.transactions.SearchDataModelNodeEvent;
import zalmerio.eye.search.data.impl.transactions.SearchDataModelNodeMeta;
import zalmerio.eye.search.data.impl.transactions.SearchDataModelRoutineEvent;
import zalmerio.eye.search.ui.MultiSearchModelHelper;
import zalmerio.eye.search.ui.SearchResultRecord;
import zalmerio.eye.search.ui.SearchViewHelper;
import zalmerio.eye.search.ui.model.UISearchDataModelEventWrapper;
import zalmerio.eye.search.ui.model.UISearchDataModelRecordEventWrapper;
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
import zalmerio.middleware.bl.search.pojo.GetTransactionEventsParams;
import zalmerio.middleware.bl.search.pojo.config.SearchConfigWrapper;

public class ExportEventsBEExecuter extends BEExecuter {

    private final HttpServletRequest request;
    /**
     * Resolved once in the constructor from the requested export type; executeProcess rejects a
     * null value before any other check.
     */
    private final ExportFormat exportFormat;
    private final ExportEventsParams exportEventsParams;

    public ExportEventsBEExecuter(HttpServletRequest request, ExportEventsParams exportEventsParams) {
        this.request = request;
        this.exportFormat = ExportFormat.getExportType(exportEventsParams.getExportType());
        this.exportEventsParams = exportEventsParams;
    }

    @Override
    public AuditMessage getAuditMessage() {
        return new AuditMessage("Export event to type: "+exportFormat, AuditActionType.VIEW, AuditActionContext.EXPORT);
    }

    @Override
    protected Object executeProcess() throws Exception  {
         if(exportFormat == null) {
             throw new MiddlewareException("exportFormat param is missing");
        }

        if(exportEventsParams == null) {
            throw new MiddlewareException("exportEventsParams input is missing");
        }

        SearchConfigWrapper searchConfigWrapper = exportEventsParams.getConfig();
        if(searchConfigWrapper == null) {
            throw new MiddlewareException("exportEventsParams.searchConfigWrapper input is missing");
        }

        // An empty selection is rejected as well as a missing one, so getUpdatedWrappers can
        // always read element 0.
        List<EventInfo> eventInfoList =  exportEventsParams.getEventInfoList();
        if(eventInfoList == null || eventInfoList.size() == 0) {
            throw new MiddlewareException("No event infos provided");
        }

        String searchId = searchConfigWrapper.getSearchId();
        if(StringUtil.isEmpty(searchId)) {
            throw new MiddlewareException("No searchId for events export");
        }

        boolean compress = false;
        // The empty path is returned when no model, current result or wrapper list is found, or
        // when no file is produced. The -1 count remains only in the first three cases, because
        // the count is set before the export runs.
        String attachmentPath = "";
        int numberOfResultsExported = -1;

        // The model is looked up for this request by the configured search id; a null model skips
        // the export entirely.
        SearchModel model = MultiSearchModelHelper.getSearchModelFromRequest(request, searchId);
        if(model != null) {
            SearchResultExportRequest exportRequest = new SearchResultExportRequest();

            exportRequest.setResultType("url");

            exportRequest.setExportFormat(exportFormat);
            exportRequest.setCompress(compress);
            exportRequest.setEventsExportMode(true);

            SearchResult currentResult = model.getCurrentResult();
            if(currentResult != null && currentResult.getTableDataModel() != null && currentResult.getTableDataModel().getSearchResultEventWrappers() != null) {

                List<UISearchDataModelEventWrapper> dataEventWrappers = currentResult.getTableDataModel().getSearchResultEventWrappers();
                if(dataEventWrappers != null) {
                    // Replaces the full result list with only the selected rows, or with the
                    // rebuilt inner events, so both the export and the count cover the selection
                    // alone.
                    dataEventWrappers = getUpdatedWrappers(dataEventWrappers, eventInfoList);
                    exportRequest.setDataEventWrappers(dataEventWrappers);
                    // Metadata comes from the first remaining event only; it is left unset when
                    // the list is empty or when that event has none.
                    if(!dataEventWrappers.isEmpty() && dataEventWrappers.get(0).getEvent() != null && dataEventWrappers.get(0).getEvent().getMeta()!=null) {
                        exportRequest.setMeta(dataEventWrappers.get(0).getEvent().getMeta());
                    }

                    // Counted after filtering, so rows whose ids matched nothing, or whose inner
                    // event could not be resolved, are not included.
                    numberOfResultsExported = dataEventWrappers.size();

                    SearchResultExportResponse result = new SearchResultExportResponse();
                    // The helper fills the response object; its data is cast to File, and the cast
                    // throws ClassCastException if it holds any other type.
                    SearchViewHelper.exportModel(model, null, exportRequest, result);

                    File file = (File)result.getData();
                    if(file != null) {
                        // Only the file name is kept and joined to the format's relative output
                        // directory, so the caller receives a relative path.
                        attachmentPath = ExportUtil.getRelativeExportOutputFilesDir(exportFormat) + file.getName();
                    }
                }
            }
        }

        return new ExportEventsResponse(attachmentPath, numberOfResultsExported);
    }

    /**
     * The first EventInfo decides the mode for the whole list: when it has no transaction params, or
     * is not embedded and has no inner row id, rows are kept by row id in their original order; otherwise each parent row
     * yields at most its one selected inner event.
     */
    private List<UISearchDataModelEventWrapper> getUpdatedWrappers(List<UISearchDataModelEventWrapper> dataEventWrappers, List<EventInfo> eventInfoList) {
        // A null first entry counts the same as one without transaction params and selects the
        // row-id mode.
        GetTransactionEventsParams eventsParams = eventInfoList.get(0) != null ? eventInfoList.get(0).getTransactionEventsParams() : null;
        // A null embedded flag is not treated as false, so such an entry falls through to the
        // inner-event mode even when it has no inner row id.
        if(eventsParams==null || (eventsParams.getEmbeded()!=null && !eventsParams.getEmbeded() &&  eventsParams.getInnerRowId()==null)) {
            Set<String> rowIds = eventInfoList.stream().map(EventInfo::getRowId).collect(Collectors.toSet());
            return dataEventWrappers.stream().filter(dew -> rowIds.contains(dew.getRowId())).collect(Collectors.toList());
        }

        // Export the selected inner event of each parent event
        List<UISearchDataModelEventWrapper> newDataEventWrappers = new ArrayList<>();
        // Parents are keyed by source row id; two entries with the same source row id make toMap
        // throw IllegalStateException, which is not caught in this method.
        Map<String, GetTransactionEventsParams> transactionEventsParamsMap = eventInfoList.stream().map(EventInfo::getTransactionEventsParams).collect(Collectors.toMap(GetTransactionEventsParams::getSourceRowId,   ev -> ev));
        SearchDataModelRecordEventHelper recordHelper = SearchDataModelRecordEventHelper.getSearchDataModelRecordEventHelper();

        // Numbers the rebuilt wrappers 0, 1, 2 and so on in output order across all parents.
        int eventId = 0;
        // Page size, 10 unless configured, used to turn a page number and a position within the
        // page into an absolute node index.
        int recordsPerPage = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("zalmerio.eye.search.ui.transaction.events.recordsPerPage", 10);
        for(UISearchDataModelEventWrapper dataModelEventWrapper : dataEventWrappers) {
            String rowId = dataModelEventWrapper.getRowId();
            GetTransactionEventsParams transactionEventsParams = transactionEventsParamsMap.get(rowId);
            if(transactionEventsParams == null) {
                continue;
            }
            String innerRowId = transactionEventsParams.getInnerRowId();
            try {
                // The suffix after the last underscore is the position within the page. For
                // example, page 2 with ten per page and inner row id "row_3" gives node index
                // 2*10+3 = 23. A missing or non-numeric suffix throws and ends up in the catch
                // below.
                int recordIndex = (transactionEventsParams.getCurrentRecordsPage().intValue() * recordsPerPage) + Integer.parseInt(innerRowId.substring(innerRowId.lastIndexOf("_") + 1));
                // The parent event is cast to a complex event, and an index past the end of its
                // node list throws; either failure skips this row through the catch.
                ArrayList<SearchDataModelNodeEvent> searchDataModelNodeEvents = ((SearchDataModelComplexEvent)dataModelEventWrapper.getEvent()).getNodes();
                SearchDataModelNodeEvent searchDataModelNodeEvent =  searchDataModelNodeEvents.get(recordIndex);
                // Only routine nodes are exported; any other node kind produces nothing for this
                // parent.
                if(searchDataModelNodeEvent instanceof SearchDataModelRoutineEvent) {
                    SearchDataModelRoutineEvent routineNode = (SearchDataModelRoutineEvent)searchDataModelNodeEvent;
                    String sourceName = null;
                    SearchDataModelNodeMeta nodeMeta = (SearchDataModelNodeMeta)routineNode.getMeta();
                    if(nodeMeta != null && nodeMeta.getNodeName()!=null) {
                        sourceName = nodeMeta.getNodeName();
                    }
                    SearchDataModelEvent sourceEvent = routineNode.getSourceEvent();
                    // The node's source event is converted by the record helper, and only a record
                    // event that has a record result produces an output wrapper.
                    sourceEvent = recordHelper.fromBasicEvent(sourceEvent);
                    if(sourceEvent instanceof SearchDataModelRecordEvent) {
                        SearchResultRecord searchResultRecord = ((SearchDataModelRecordEvent)sourceEvent).getRecResult();
                        if(searchResultRecord!=null) {
                            UISearchDataModelRecordEventWrapper eventWrapper = new UISearchDataModelRecordEventWrapper();
                            eventWrapper.setEvent(sourceEvent);
                            eventWrapper.setEventId(eventId++);
                            eventWrapper.setLogId(searchResultRecord.getLogId());
                            // Marks the wrapper as embedded and links it back to its parent row,
                            // using the node meta's name as the source name when one is present.
                            eventWrapper.setEmbeded(true);
                            eventWrapper.setSourceName(sourceName);
                            eventWrapper.setParentRowId(rowId);

                            newDataEventWrappers.add(eventWrapper);
                        }
                    }
                }
            } catch (Exception exc) {
                // A failure for one parent is logged and that parent is skipped, so the export
                // continues with the rest and the returned list can be shorter than the selection.
                log.error("Failed to export events" + exc);
            }
        }
        return newDataEventWrappers;
    }
}
