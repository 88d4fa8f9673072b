/*
 * Background loop that reclaims idle entries of a SearchLogsResourcesManager. Each pass takes a
 * snapshot from getDisposerSearchedLbms and collects ids that are not in use and were last used
 * longer ago than the inactive interval. It then asks the manager to dispose each, passing the
 * interval again so the manager rechecks under its lock in case an entry was checked out
 * meanwhile. It sleeps between passes and ends when stopped or when the snapshot is empty, and the
 * finally block then calls clearDisposer.
 */
package zalmerio.eye.search.resources;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import zalmerio.config.Configuration;

public class SearchedLbmsDisposer implements Runnable{

    /**
     * Milliseconds between passes, default 60000; zero or negative makes run return before the
     * try, so clearDisposer is not called.
     */
    public final int SEARCHED_LBMS_DISPOSER_INTERVAL = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("zalmerio.eye.search.searchedLbmsDisposerInterval",60000);
    /**
     * Idle threshold in milliseconds, default 300000.
     */
    public final int SEARCHED_LBM_INACTIVE_INTERVAL = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("zalmerio.eye.search.searchedLbmInactiveInterval",300000); 
    protected SearchLogsResourcesManager logsResourcesManages;
    protected boolean stop;
    
    public SearchedLbmsDisposer(SearchLogsResourcesManager logsResourcesManages){
        this.logsResourcesManages = logsResourcesManages;
    }

    public void run() {
        if(SEARCHED_LBMS_DISPOSER_INTERVAL <= 0)
            return;
        try{
            while (!isStop()) {
                HashMap searchedLbms = logsResourcesManages.getDisposerSearchedLbms();
                if(searchedLbms.size() <= 0)
                    break;
                Iterator it = searchedLbms.entrySet().iterator();
                Map.Entry entry = null;
                String logId = null;
                SearchedLbm searchedLbm = null;
                List searchedLbmsToDispose = new ArrayList();
                while(it.hasNext() && !isStop()){
                    entry  = (Map.Entry)it.next();
                    logId = (String)entry.getKey();
                    searchedLbm = (SearchedLbm)entry.getValue();
                    // Example: an entry not in use and last used 310000 ms ago gives 310000 >
                    // 300000 and is queued; at 300000 exactly it is kept.
                    if((!searchedLbm.isInUse()) && (System.currentTimeMillis() - searchedLbm.getLastUsageTimestamp() > SEARCHED_LBM_INACTIVE_INTERVAL))
                        searchedLbmsToDispose.add(logId);
                }
                for(int i=0;i<searchedLbmsToDispose.size() && !isStop();i++){
                    logId = (String)searchedLbmsToDispose.get(i);
                    logsResourcesManages.disposeSearchedLbm(logId,SEARCHED_LBM_INACTIVE_INTERVAL);
                }

                try {
                    Thread.sleep(SEARCHED_LBMS_DISPOSER_INTERVAL);
                } catch (Exception ex) {
                }
            }
        }finally{
            if(logsResourcesManages != null)
                logsResourcesManages.clearDisposer();
        }
    }

    public void stop() {
        // The loop checks this between entries and before each pass, so the current step finishes
        // first.
        stop = true;
    }

    public boolean isStop() {
        return stop;
    }

    public void setStop(boolean stop) {
        this.stop = stop;
    }

}
