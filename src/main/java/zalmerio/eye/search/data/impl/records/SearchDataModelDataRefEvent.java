/*
 * An event tied to one search result record through its log id and data reference. It answers the
 * log-related extra-data keys from the log id and defers everything else to the parent.
 */
package zalmerio.eye.search.data.impl.records;

import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.search.common.LogInfoUtil;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.ui.SearchResultRecord;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.hosts.HostsManager;

public class SearchDataModelDataRefEvent extends SearchDataModelEvent {

    private static final long serialVersionUID = -552207774169121723L;

    protected String logId;

    protected DataReference dataRef;

    public SearchDataModelDataRefEvent() {
    }

    /**
     * Both values are read from the record once, here, and are not refreshed from it afterwards.
     */
    public SearchDataModelDataRefEvent(SearchResultRecord recResult) {
        this.logId = recResult.getLogId();
        this.dataRef = recResult.getDataReference();
    }

    public String getLogId() {
        return logId;
    }

    public void setLogId(String logId) {
        this.logId = logId;
    }

    public DataReference getDataRef() {
        return dataRef;
    }

    public void setDataRef(DataReference dataRef) {
        this.dataRef = dataRef;
    }

    @Override
    protected Object getExtEventData0(String extKey) {

        // With no log id, the parent answers every key, including the four handled below.
        if (StringUtil.isEmpty(logId)) {
            return super.getExtEventData0(extKey);
        }

        // Keys match case-sensitively. A null key would throw NullPointerException from the String
        // switch.
        switch (extKey) {
            case "logids":
                return logId;
            case "log":
                return LogInfoUtil.funcToExtractLogName.apply(logId);
            case "hosts":
                // The host is withheld, returning null, whenever virtual hosts are enabled.
                return HostsManager.isVirtualHostEnabled() ? null : LogInfoUtil.funcToExtractHost.apply(logId);
            case "apptags":
                return LogInfoUtil.funcToExtractAppTag.apply(logId);
            default:
                return super.getExtEventData0(extKey);
        }
    }
}
