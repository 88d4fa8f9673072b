/*
 * Holds the status of one forwarder together with a map of statuses keyed by log id. The map is
 * created lazily as a ConcurrentHashMap on first write, and copies can include or leave it out.
 * applyUpdatesFromOtherStatusWrapper merges another wrapper into this one, keeping whichever
 * forwarder-level and per-log entries carry the later timestamp.
 */
package zalmerio.eye.data.forwarders.extended.managers.status.pojo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import zalmerio.eye.data.forwarders.extended.managers.status.pojo.enums.ForwardingStatus;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class ForwarderStatusWrapper extends CommonForwardingStatusWrapper{

    /**
     * May be null until the first update, the first merge with a map, or a copy that includes one.
     */
    protected Map<String, CommonForwardingStatusWrapper> logIdToForwardingStatus;

    /**
     * A new wrapper starts as PENDING, stamped with the current time.
     */
    public ForwarderStatusWrapper() {
        //default status
        super(ForwardingStatus.PENDING);
    }

    public ForwarderStatusWrapper(ForwardingStatus forwarderStatus, long maxUpdateTime) {
        super(forwarderStatus, maxUpdateTime);
    }

    /**
     * One level deep copy
     * @param other - the wrapper to copy
     * @param includeMap - if to include the map
     */
    public ForwarderStatusWrapper(ForwarderStatusWrapper other, boolean includeMap) {
        super(other);

        //map
        if (includeMap && other.getLogIdToForwardingStatus() != null) {
            // When includeMap is false or the other wrapper has no map, the copy's map stays null.
            logIdToForwardingStatus = new ConcurrentHashMap<>(other.getLogIdToForwardingStatus());
        }
    }

    public Map<String, CommonForwardingStatusWrapper> getLogIdToForwardingStatus() {
        return logIdToForwardingStatus;
    }

    public void setLogIdToForwardingStatus(Map<String, CommonForwardingStatusWrapper> logIdToForwardingStatus) {
        this.logIdToForwardingStatus = logIdToForwardingStatus;
    }

    @JsonIgnore
    public CommonForwardingStatusWrapper getStatusForLogId(String logId) {
        // Returns null both when no map exists yet and when the log has no entry.
        if (logIdToForwardingStatus == null) {
            return null;
        }
        return logIdToForwardingStatus.get(logId);
    }

    public void updateStatusForLogId(String logId, ForwardingStatus status) {
        if (logIdToForwardingStatus == null) {
            logIdToForwardingStatus = new ConcurrentHashMap<>();
        }
        // Replaces any previous entry with a fresh record stamped now, so an earlier message for
        // that log is lost.
        logIdToForwardingStatus.put(logId, new CommonForwardingStatusWrapper(status));
    }

    /**
     * Does nothing for null input. Forwarder-level fields are taken only when the other timestamp
     * is strictly later: with our time at 100 and theirs at 200 we take theirs, and at 200 against
     * 200 we keep ours. Per-log entries are only added or replaced, never removed.
     */
    public void applyUpdatesFromOtherStatusWrapper(ForwarderStatusWrapper other) {

        if (other == null) {
            return;
        }

        if (other.lastUpdateTime > lastUpdateTime) {
            this.lastUpdateTime = other.lastUpdateTime;
            this.status = other.status;
            this.message = other.message;
        }

        // find the latest ones based on last update time
        if (other.logIdToForwardingStatus != null) {

            if (logIdToForwardingStatus == null) {
                logIdToForwardingStatus = new ConcurrentHashMap<>();
            }

            Map<String, CommonForwardingStatusWrapper> othersMap = other.logIdToForwardingStatus;


            for (Map.Entry<String, CommonForwardingStatusWrapper> stringForwardingStatusWrapperEntry : othersMap.entrySet()) {

                String logId = stringForwardingStatusWrapperEntry.getKey();
                CommonForwardingStatusWrapper value = stringForwardingStatusWrapperEntry.getValue();
                CommonForwardingStatusWrapper forwardingStatusWrapper = logIdToForwardingStatus.get(logId);

                // Example: our entry at 500 against an incoming 500 is kept, while an incoming 600
                // replaces it with the incoming object itself rather than a copy.
                if (forwardingStatusWrapper == null ||
                        // incoming status is newer
                        forwardingStatusWrapper.getLastUpdateTime() < value.getLastUpdateTime()){
                    logIdToForwardingStatus.put(logId, value);
                }
            }
        }
    }

}
