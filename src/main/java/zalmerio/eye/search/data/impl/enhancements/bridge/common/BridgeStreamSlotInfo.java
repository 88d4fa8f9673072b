/*
 * Holds the stream wrappers of one time slot keyed by log id, kept in first-insertion order by a
 * LinkedHashMap. A second wrapper for a log already present is merged into the first instead of
 * replacing it; with the empty base merge, the later wrapper is simply lost.
 */
package zalmerio.eye.search.data.impl.enhancements.bridge.common;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BridgeStreamSlotInfo<T extends BridgeStreamWrapper> {
    protected Map<String, T> logIdToBridgeStreamWrapper = new LinkedHashMap<>();

    public void add(String logId, T bridgeStreamWrapper) {
        T prev = logIdToBridgeStreamWrapper.get(logId);
        if (prev != null) {
            prev.merge(bridgeStreamWrapper);
        } else {
            logIdToBridgeStreamWrapper.put(logId, bridgeStreamWrapper);
        }
    }

    public Map<String, T> getLogIdToBridgeStreamWrapper() {
        return logIdToBridgeStreamWrapper;
    }

    public void setLogIdToBridgeStreamWrapper(Map<String, T> logIdToBridgeStreamWrapper) {
        this.logIdToBridgeStreamWrapper = logIdToBridgeStreamWrapper;
    }

    public T getWrapperForLogId(String logId) {
        return logIdToBridgeStreamWrapper.get(logId);
    }

    /**
     * Returns a copy of the keys, so callers may change the list without touching the map.
     */
    public List<String> getLogIds() {

        return new ArrayList<>(logIdToBridgeStreamWrapper.keySet());
    }

    /**
     * After this call the map is null, so add, getWrapperForLogId and getLogIds throw
     * NullPointerException.
     */
    public void dispose() {
        logIdToBridgeStreamWrapper = null;
    }
}
