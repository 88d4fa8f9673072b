/*
 * Keeps a registry of open LogBrowsingManager objects, keyed by log id, each wrapped in a
 * SearchedLbm that records whether a caller holds it and when it was last used. Callers add an
 * entry, check it out with getSearchedLbm(id,true) and hand it back with releaseSearcher. The
 * first stored entry can start a SearchedLbmsDisposer thread that periodically disposes idle
 * entries using a cloned snapshot of the map. Every access to the map and to the disposer fields
 * is synchronized on the map itself, and the disposer fields are reset when the thread finishes so
 * a later add starts a new one.
 */
package zalmerio.eye.search.resources;

import java.util.HashMap;
import java.util.Set;

import zalmerio.config.Configuration;
import zalmerio.eye.LogBrowsingManager;

@SuppressWarnings({"rawtypes","unchecked"})
public class SearchLogsResourcesManager{
    // Read once per instance, default true; when false, addSearchedLbm never starts a disposer, so
    // entries stay until removed or disposed explicitly.
    public final boolean KEEP_SEARCHED_LBMS_OPEN = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("zalmerio.eye.search.keepSearchedLbmsOpen",true);
    // When false, addSearchedLbm returns at once and nothing is ever stored.
    public final boolean ADD_SEARCHED_LBMS = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("zalmerio.eye.search.addSearchedLbms",true);
    protected SearchLogsResourcesPolicy logsRecsourcePolicy = null;
    // Also serves as the lock for every synchronized block here, guarding the disposer fields as
    // well as the entries.
    protected HashMap searchedLbms = new HashMap(); //map of SearchedLbm objects
    // Null until the first stored entry starts a disposer, and set back to null when that disposer
    // ends.
    protected Thread searchedLbmsDisposerThread;
    protected SearchedLbmsDisposer searchedLbmsDisposer;

    public SearchLogsResourcesManager(){
    }

    public void init() {
    }


    public void finalize() {
        dispose();
    }

    // Raises the disposer's stop flag, interrupts its sleep, then disposes every entry's manager
    // and empties the map.
    public void dispose(){
        if(searchedLbmsDisposer != null)
            searchedLbmsDisposer.stop();
        if(searchedLbmsDisposerThread != null)
            searchedLbmsDisposerThread.interrupt();
        disposeAllSearchedLbms();
    }

    public HashMap getSearchedLbms(){
        synchronized (searchedLbms) {
            // HashMap.clone is shallow, so callers iterate a private copy without holding the lock
            // while the SearchedLbm objects stay shared.
            return (HashMap)searchedLbms.clone();
        }
    }

    //return a clone of searchedLbms; when it is empty the disposer is stopped and released
    protected HashMap getDisposerSearchedLbms(){
        synchronized (searchedLbms) {
            HashMap result = (HashMap)searchedLbms.clone();
            // Clearing the fields under the lock means an addSearchedLbm that runs after this
            // point starts a fresh thread instead of relying on one that is about to exit.
            if(result.isEmpty()){
                searchedLbmsDisposer.setStop(true);
                searchedLbmsDisposer = null;
                searchedLbmsDisposerThread = null;
            }
            return result;
        }
    }

    public SearchedLbm getSearchedLbm(String logId){
        return getSearchedLbm(logId,false);
    }

    // With setUse true this is a checkout: an entry already in use, or whose manager is null or
    // disposed, yields null; otherwise it is marked in use. With setUse false the entry is
    // returned unchanged.
    public SearchedLbm getSearchedLbm(String logId,boolean setUse){
        synchronized (searchedLbms) {
            SearchedLbm result = (SearchedLbm)searchedLbms.get(logId);
            if(result != null && setUse){
                if(result.isInUse() || result.getLbm() == null || result.getLbm().isDisposed()) {
                    return null;
                } else {
                    result.setInUse(true);
                }
            }
            return result;
        }
    }

    // Removes by id without disposing the manager and without checking that the stored entry holds
    // this instance.
    public void removeSearchLbm(LogBrowsingManager lbm){
        synchronized (searchedLbms) {
            searchedLbms.remove(lbm.getId());
        }
    }

    public LogBrowsingManager getSearchedLbmObject(String logId){
        synchronized (searchedLbms) {
            SearchedLbm searchedLbm = getSearchedLbm(logId);
            if(searchedLbm != null)
                return searchedLbm.getLbm();
            return null;
        }
    }

    // A live entry for the same id is kept and the argument ignored; one whose manager is null or
    // disposed is replaced. A stored entry starts in use, so the caller must call releaseSearcher
    // later.
    public void addSearchedLbm(SearchedLbm searchedLbm){
        if(!ADD_SEARCHED_LBMS)
            return;
        synchronized (searchedLbms) {
            SearchedLbm prevSearc = (SearchedLbm)searchedLbms.get(searchedLbm.getLogId());
            if(prevSearc == null || prevSearc.getLbm() == null || prevSearc.getLbm().isDisposed()){
                searchedLbms.put(searchedLbm.getLogId(), searchedLbm);
                searchedLbm.setInUse(true);
                if(searchedLbmsDisposer == null && KEEP_SEARCHED_LBMS_OPEN){
                    searchedLbmsDisposer = new SearchedLbmsDisposer(this);
                    searchedLbmsDisposerThread = new Thread(searchedLbmsDisposer);
                    searchedLbmsDisposerThread.start();
                }
            }
        }
    }

    public void updateSearchedLbmLastUsageTimestamp(String logId, long timestamp){
        synchronized (searchedLbms) {
            SearchedLbm searchedLbm = getSearchedLbm(logId);
            if(searchedLbm != null)
                searchedLbm.setLastUsageTimestamp(timestamp);
        }
    }

    // Matches by instance identity, so a stale manager sharing the id cannot refresh a replacing
    // entry; both timestamps get the same now.
    public void updateSearchedLbmLastUsageTimestamp(LogBrowsingManager lbm){
        if(lbm == null)
            return;
        synchronized (searchedLbms) {
            SearchedLbm searchedLbm = getSearchedLbm(lbm.getId());
            if(searchedLbm != null && searchedLbm.getLbm() == lbm){
                long now = System.currentTimeMillis();
                searchedLbm.setLastUpdateTimestamp(now);
                searchedLbm.setLastUsageTimestamp(now);
            }
        }
    }

    //return true on success or false if searcher does not exist;
    public boolean releaseSearcher(LogBrowsingManager lbm){
        // A null manager counts as success; a missing entry or one holding another instance
        // returns false. Clearing the flag lets the disposer reclaim the entry once idle.
        if(lbm == null)
            return true;
        synchronized (searchedLbms) {
            SearchedLbm searchedLbm = getSearchedLbm(lbm.getId());
            if(searchedLbm != null && searchedLbm.getLbm() == lbm){
                searchedLbm.setInUse(false);
            } else {
                return false;
            }
        }
        return true;
    }

    // A positive interval makes disposal conditional: with 300000, an entry last used 200000 ms
    // ago or still in use is kept, one idle 400000 ms is disposed. Zero or negative disposes
    // unconditionally.
    public void disposeSearchedLbm(String logId,long checkForIterval){
        synchronized (searchedLbms) {
            SearchedLbm searchedLbm = getSearchedLbm(logId);
            if(searchedLbm != null){
                if(checkForIterval > 0){
                    if(searchedLbm.isInUse() || (System.currentTimeMillis() - searchedLbm.getLastUsageTimestamp() <= checkForIterval))
                        return;
                }
                LogBrowsingManager lbm = searchedLbm.getLbm();
                if(lbm != null)
                    lbm.dispose();
                searchedLbms.remove(logId);
            }
        }
    }

    public void disposeAllSearchedLbms(){
        if(searchedLbms == null)
            return;
        synchronized (searchedLbms) {
            Set set = searchedLbms.keySet();
            String[] ids = new String[set.size()];
            // Ids are copied first because disposeSearchedLbm removes entries, which would break
            // iteration over the live key set.
            ids = (String[])set.toArray(ids);
            for(int i=0;i<ids.length;i++){
                disposeSearchedLbm(ids[i],-1);
            }
            searchedLbms.clear();
        }
    }

    public void clearDisposer(){
        synchronized (searchedLbms) {
            // Only the disposer thread recorded here may clear the fields; calls from any other
            // thread leave them untouched.
            if(searchedLbmsDisposerThread != null && searchedLbmsDisposerThread == Thread.currentThread()){
                searchedLbmsDisposerThread = null;
                searchedLbmsDisposer = null;
            }
        }
    }
}
