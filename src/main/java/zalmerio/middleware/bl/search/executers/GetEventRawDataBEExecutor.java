/*
 * Fetches the original data of one event, given its log id and data reference, and returns it as
 * text, or "N/A" when nothing is found.
 */
package zalmerio.middleware.bl.search.executers;

import zalmerio.eye.search.data.impl.records.SearchResultRecordsModel;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BEExecuter;

public class GetEventRawDataBEExecutor extends BEExecuter {

    private final String logId;
    private final String dataReference;

    public GetEventRawDataBEExecutor(String logId, String dataReference) {
        this.logId = logId;
        this.dataReference = dataReference;
    }

    @Override
    public AuditMessage getAuditMessage() {
        return NO_AUDIT;
    }

    @Override
    protected Object executeProcess() throws Exception {
        SearchResultRecordsModel searchResultRecordsModel = new SearchResultRecordsModel();
        Object originalData = searchResultRecordsModel.getOriginalData(logId, dataReference);
        // A null result becomes the literal "N/A", so callers always get a string; other values
        // are converted with toString.
        return originalData == null ? "N/A" : originalData.toString();
    }
}
