/*
 * Merged browser manager for transaction logs that uses TransactionMergeBrowsingInfo as its
 * browsing info. setLogBrowsers fills logsArr and the info with the logs. setLogColsMappings then
 * iterates logsArr and writes a per-log column mapping, derived from the merged customization,
 * into each log's TransactionRecordBuilder.
 */
package zalmerio.logic.ui.log.data.transactions;

import java.util.Arrays;
import java.util.HashMap;

import zalmerio.eye.DataBrowsingInfo;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.admin.helpers.MergeAdminHelper;
import zalmerio.eye.data.linear.DefaultLinearDataBuilder;
import zalmerio.eye.data.linear.LinearDataBuilder;
import zalmerio.eye.data.linear.LinearRecordBuilder;
import zalmerio.eye.data.linear.LinearRecordsBuilder;
import zalmerio.eye.data.util.MergeDescriptor;
import zalmerio.eye.data.util.MergeIndexing;
import zalmerio.eye.merge.MergeBrowsingInfo;
import zalmerio.eye.merge.MergedLogBrowserManager;

public class TransactionMergedLogBrowserManager extends MergedLogBrowserManager {

    public MergeBrowsingInfo getMergeBrowserInfo() {
        // createDataBrowsingInfo below creates a TransactionMergeBrowsingInfo, the type this cast
        // expects.
        return (TransactionMergeBrowsingInfo) getDataBrowserInfo();
    }

    protected DataBrowsingInfo createDataBrowsingInfo() {
        return new TransactionMergeBrowsingInfo();
    }

    public void setLogBrowsers(LogBrowsingManager[] _logsArr) {
        logsArr = _logsArr;
        ((TransactionMergeBrowsingInfo) getMergeBrowserInfo()).setLogBrowsingManagers(_logsArr);
    }

    /**
     * Every column of every log starts hidden (-1); only customized columns found in a log are
     * enabled again at their customized position.
     */
    public void setLogColsMappings() {
        HashMap lbmsToColMapping = new HashMap();
        // Phase one: each log's builder chain must be a DefaultLinearDataBuilder ending in a
        // TransactionRecordBuilder, or the casts throw. The array returned by getColsMapping is
        // filled with -1 and stored by log id.
        for (int i = 0; i < logsArr.length; i++) {
            LogBrowsingManager lbm_ = logsArr[i];
            LinearDataBuilder ldb = lbm_.getDefaultLinearDataBuilder();
            LinearRecordsBuilder recsBuilder = ((DefaultLinearDataBuilder) ldb).getLinearRecordsBuilder();
            LinearRecordBuilder recBuilder = recsBuilder.getLinearRecordBuilder();
            TransactionRecordBuilder trb = (TransactionRecordBuilder) recBuilder;
            int[] colMapping = trb.getColsMapping();
            Arrays.fill(colMapping, -1);
            lbmsToColMapping.put(lbm_.getId(), colMapping);
        }
        MergeIndexing indexing = MergeAdminHelper.getMergeIndexing(this);

        // Phase two walks the merged columns; a custCol of -1 means the merged column is not
        // customized and no log gets it.
        int count = cusmang.getNumberOfColumns();
        for (int i = 0; i < count; i++) {
            int custCol = cusmang.getCustomizedColFromIndex(i);
            if (custCol != -1) {
                MergeDescriptor descriptor = indexing.getDescriptorAt(i);
                for (int n = 0; n < logsArr.length; n++) {
                    if (logsArr[n] != null) {
                        String lbmId = logsArr[n].getId();
                        // Example: merged column 3 is customized to position 1, present in log A
                        // at index 5 and absent from log B. A's mapping gets [5] = 1, and B's
                        // mapping is unchanged.
                        int indexForLog = descriptor.getIndexForLog(lbmId);
                        if (indexForLog != -1) {
                            int[] colMapping = (int[]) lbmsToColMapping.get(lbmId);
                            // A column of a log is mapped to its customized position; the merged
                            // position i only selects the descriptor.
                            colMapping[indexForLog] = custCol;
                        }
                    }
                }
            }
        }

        // Phase three writes each finished mapping back, so each builder is handed its mapping
        // even if getColsMapping returned a copy.
        for (int i = 0; i < logsArr.length; i++) {
            LogBrowsingManager lbm_ = logsArr[i];
            LinearDataBuilder ldb = lbm_.getDefaultLinearDataBuilder();
            LinearRecordsBuilder recsBuilder = ((DefaultLinearDataBuilder) ldb).getLinearRecordsBuilder();
            LinearRecordBuilder recBuilder = recsBuilder.getLinearRecordBuilder();
            TransactionRecordBuilder trb = (TransactionRecordBuilder) recBuilder;
            int[] colMapping = (int[]) lbmsToColMapping.get(lbm_.getId());
            trb.setColsMapping(colMapping);
        }

    }

    /**
     * Any customization change recomputes the mapping of every merged log through
     * setLogColsMappings.
     */
    public void updateMappingFromCustomization() {
        setLogColsMappings();
    }
}
