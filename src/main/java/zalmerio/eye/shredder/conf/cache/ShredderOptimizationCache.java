/*
 * Two caches used while building query flows. getCachedString interns strings: the first instance
 * seen for a value is stored and returned for every later equal value. The second cache groups
 * ShredderQueryFlowInfo objects by log id and then by key. putQueryFlowInfoByLogIdAndKey creates
 * the per-log KeyToShredderQueryFlowInfo on first use and hands each info to it. That object keeps
 * a ShredderQueryFlowInfoCacheWrapper per key, which collects infos in arrival order. clear
 * empties both caches.
 */
package zalmerio.eye.shredder.conf.cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import zalmerio.eye.shredder.conf.builder.ShredderQueryInfoBuilder;
import zalmerio.eye.shredder.conf.query.ShredderQueryFlowInfo;
import zalmerio.eye.util.StringUtil;

public class ShredderOptimizationCache {

    protected Map<String , String> keyToCached = new HashMap<String, String>();
    protected Map<String, KeyToShredderQueryFlowInfo> logToKeyToQueryInfo = new HashMap<String,  KeyToShredderQueryFlowInfo>();

    public void clear() {
        if( keyToCached != null){
            keyToCached.clear();
        }

        if( logToKeyToQueryInfo != null){

            logToKeyToQueryInfo.clear();
        }
    }

    /**
     * Returns the stored instance for an equal string. The first call with a given "abc" object
     * stores and returns that object; a later call with a different "abc" object returns the first
     * one. A null key is returned as it is.
     */
    public String getCachedString(String key){
        String ret = key;
        if(keyToCached != null && key != null){
            ret = keyToCached.get(key);
            if(ret == null){
                keyToCached.put(key, key);
                ret = key;
            }
        }

        return ret;
    }

    public Map<String, KeyToShredderQueryFlowInfo> getLogToKeyToQueryInfo() {
        return logToKeyToQueryInfo;
    }

    public void putQueryFlowInfoByLogIdAndKey(String logId, String key, String searchKey, ShredderQueryFlowInfo queryFlowInfo, ShredderQueryInfoBuilder builder) {
        // Calls with a null queryFlowInfo, or with a key or logId that StringUtil.isAllNotEmpty
        // rejects, are dropped without notice.
        if(StringUtil.isAllNotEmpty( key, logId )
                && queryFlowInfo != null) {

            // putIfAbsent followed by get keeps exactly one KeyToShredderQueryFlowInfo per log id,
            // so later calls for the same log add to the existing one.
            logToKeyToQueryInfo.putIfAbsent(logId, new KeyToShredderQueryFlowInfo());
            KeyToShredderQueryFlowInfo stringShredderQueryFlowInfoMap = logToKeyToQueryInfo.get(logId);
            stringShredderQueryFlowInfoMap.addQueryFlowInfo(key, searchKey, queryFlowInfo, builder);

        }
    }

    /**
     * The per-log index maps each key to its wrapper and also holds the search keys seen anywhere
     * in the log.
     */
    public static class KeyToShredderQueryFlowInfo {
        Map<String, ShredderQueryFlowInfoCacheWrapper> keyToQueryFlowInfo = new HashMap<>();
        Set<String> searchKeys = new HashSet<>();

        public void addQueryFlowInfo(String key, String searchKey, ShredderQueryFlowInfo queryFlowInfo, ShredderQueryInfoBuilder builder) {
            if(key != null
              && queryFlowInfo != null) {
                ShredderQueryFlowInfoCacheWrapper queryFlowInfoWrapper = getQueryFlowInfo(key);
                if(queryFlowInfoWrapper == null) {
                    queryFlowInfoWrapper = new ShredderQueryFlowInfoCacheWrapper();
                    keyToQueryFlowInfo.put(key, queryFlowInfoWrapper);
                }

                if(searchKey != null) {
                    // Search keys are gathered per log, not per key, and duplicates collapse
                    // because searchKeys is a set.
                    searchKeys.add(searchKey);
                }

                // Every call appends, so adding the same key twice leaves two infos in its
                // wrapper.
                queryFlowInfoWrapper.add(queryFlowInfo, builder);
            }
        }

        public ShredderQueryFlowInfoCacheWrapper getQueryFlowInfo(String key) {
            return (keyToQueryFlowInfo != null) ? keyToQueryFlowInfo.get(key) : null;
        }

        public Map<String, ShredderQueryFlowInfoCacheWrapper> getKeyToQueryFlowInfo() {
            return keyToQueryFlowInfo;
        }

        public Set<String> getSearchKeys() {
            return searchKeys;
        }
    }

    public static class ShredderQueryFlowInfoCacheWrapper {
        List<ShredderQueryFlowInfo> infos = new ArrayList<>();
        ShredderQueryInfoBuilder builder = null;

        public void add(ShredderQueryFlowInfo info, ShredderQueryInfoBuilder builder ){
            infos.add(info);
            // Only the first non-null builder is kept. For example, add(a, b1) followed by add(b,
            // b2) leaves builder b1.
            if(this.builder == null
                    && builder != null ){
                this.builder = builder;
            }

        }

        public List<ShredderQueryFlowInfo> getInfos() {
            return infos;
        }

        public ShredderQueryInfoBuilder getBuilder() {
            return builder;
        }
    }
}
