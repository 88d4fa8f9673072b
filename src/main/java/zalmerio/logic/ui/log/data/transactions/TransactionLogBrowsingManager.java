/*
 * Log browsing manager for transaction logs that remembers the transaction and session paradigm
 * ids it shows. updateMappingFromCustomization copies the customization manager's index-to-place
 * mapping into the record builder. saveFilterManager stores the current filter manager through the
 * control manager, keyed by both paradigm ids.
 */
package zalmerio.logic.ui.log.data.transactions;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.data.linear.DefaultLinearDataBuilder;
import zalmerio.eye.data.linear.LinearDataBuilder;
import zalmerio.eye.data.linear.LinearRecordBuilder;
import zalmerio.eye.data.linear.LinearRecordsBuilder;
import zalmerio.eye.util.logcache.LogManagerInfoCache;
import zalmerio.logic.ConfigMgr;
import zalmerio.logic.ui.ctrl.CtrlMgr;

public class TransactionLogBrowsingManager extends LogBrowsingManager {
    private String transactionParadigmId;
    private String sessionParadigmId;

    public void updateMappingFromCustomization() {
        LinearDataBuilder ldb = getLinearDataBuilder();
        // The mapping is applied only when the builder chain is a DefaultLinearDataBuilder ending
        // in a TransactionRecordBuilder; any other builder is left untouched.
        if (ldb instanceof DefaultLinearDataBuilder) {
            LinearRecordsBuilder recsBuilder = ((DefaultLinearDataBuilder) ldb).getLinearRecordsBuilder();
            LinearRecordBuilder recBuilder = recsBuilder.getLinearRecordBuilder();
            if (recBuilder instanceof TransactionRecordBuilder) {
                ((TransactionRecordBuilder) recBuilder).setColsMapping(getCustomizationManager().getIndexToPlace());
            }
        }
    }

    public void saveFilterManager() {
        CtrlMgr ctrlMgr = ConfigMgr.getInstance().getCtrlMgr();
        ctrlMgr.saveTransactionSessionFilter(transactionParadigmId, sessionParadigmId, getFilterManager());
    }


    public String getSessionParadigmId() {
        return sessionParadigmId;
    }


    public void setSessionParadigmId(String sessionParadigmId) {
        this.sessionParadigmId = sessionParadigmId;
    }


    public String getTransactionParadigmId() {
        return transactionParadigmId;
    }


    public void setTransactionParadigmId(String transactionParadigmId) {
        this.transactionParadigmId = transactionParadigmId;
    }

    /**
     * No log info cache is provided for transaction logs, so callers get null.
     */
    public LogManagerInfoCache getLogInfoCache() {
        return null;
    }

}
