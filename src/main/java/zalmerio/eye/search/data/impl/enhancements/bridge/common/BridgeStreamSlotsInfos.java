/*
 * Indexes slot infos by timestamp, keeping the order in which timestamps first appear; each slot
 * in turn maps log ids to wrappers. add creates a slot the first time a timestamp is used and
 * leaves the per-log merge to that slot. getDataStreamWrapper looks through both levels and gives
 * null when either the slot or the log is missing.
 */
package zalmerio.eye.search.data.impl.enhancements.bridge.common;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BridgeStreamSlotsInfos<T extends BridgeStreamWrapper> {

    protected Map<Long, BridgeStreamSlotInfo<T>> slotsInfos = new LinkedHashMap<Long, BridgeStreamSlotInfo<T>>();

    public void add(Long timestamp, String logId, T bridgeStreamWrapper) {

        // A repeated timestamp keeps its existing slot; the new empty slot is stored only on that
        // timestamp's first add.
        slotsInfos.putIfAbsent(timestamp, new BridgeStreamSlotInfo<>());

        slotsInfos.get(timestamp).add(logId, bridgeStreamWrapper);
    }

    public Map<Long, BridgeStreamSlotInfo<T>> getSlotsInfos() {
        return slotsInfos;
    }

    public void setSlotsInfos(Map<Long, BridgeStreamSlotInfo<T>> slotsInfos) {
        this.slotsInfos = slotsInfos;
    }

    public int size() {
        return slotsInfos.size();
    }

    public boolean isEmpty() {
        return slotsInfos.isEmpty();
    }

    public BridgeStreamSlotInfo<T> getSlot(Long timestamp) {
        return slotsInfos.get(timestamp);
    }

    public List<Long> getTimestamps() {
        return new ArrayList<>(slotsInfos.keySet());
    }

    public T getDataStreamWrapper(Long timestamp, String logId) {
        BridgeStreamSlotInfo<T> slot = getSlot(timestamp);

        if (slot == null) {
            return null;
        }

        return slot.getWrapperForLogId(logId);
    }

    /**
     * Disposes every slot before dropping the map, after which every method except getSlotsInfos
     * and setSlotsInfos throws NullPointerException.
     */
    public void dispose() {
        for (BridgeStreamSlotInfo<T> slot : slotsInfos.values()) {
            slot.dispose();
        }
        slotsInfos = null;
    }
}
