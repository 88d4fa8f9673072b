/*
 * Merge browsing info holding the log browsing managers being merged, with the inherited logids
 * array kept parallel so that logids[i] is the id of logs[i].
 */
package zalmerio.logic.ui.log.data.transactions;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.merge.MergeBrowsingInfo;

public class TransactionMergeBrowsingInfo extends MergeBrowsingInfo {

    /**
     * Starts empty, so the count is 0 before any managers are set.
     */
    protected LogBrowsingManager[] logs = new LogBrowsingManager[0];

    public void setLogBrowsingManagers(LogBrowsingManager[] logs) {
        this.logs = logs;
        // A null array is stored as it is and leaves the logids from the previous call in place.
        if (logs != null) {
            this.logids = new String[logs.length];
            for (int i = 0; i < logs.length; i++) {
                logids[i] = logs[i].getId();
            }
        }
    }

    public int getLogBrowsingCount() {
        return logs.length;
    }

    public LogBrowsingManager getLogBrowsingManager(int index) {
        return logs[index];
    }

    public LogBrowsingManager[] getLogBrowsingManagers() {
        return logs;
    }
}
