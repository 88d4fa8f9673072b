/*
 * Collects the status wrappers of forwarders for one machine, keyed by forwarder id. The map is
 * created lazily as a ConcurrentHashMap; getStatusForForwarderId only reads it,
 * getStatusWrapperForForwarderId gets or creates an entry, and update replaces an entry.
 */
package zalmerio.eye.data.forwarders.extended.managers.status.pojo;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ForwardersStatusSummary implements Serializable {
    protected String machineName;

    /**
     * Null until it is set or until the first call to update or getStatusWrapperForForwarderId.
     */
    protected Map<String, ForwarderStatusWrapper> forwarderIdToForwarderStatusWrapper;

    public ForwardersStatusSummary() {
    }

    public ForwardersStatusSummary(String machineName) {
        this.machineName = machineName;
    }

    public Map<String, ForwarderStatusWrapper> getForwarderIdToForwarderStatusWrapper() {
        return forwarderIdToForwarderStatusWrapper;
    }

    public void setForwarderIdToForwarderStatusWrapper(Map<String, ForwarderStatusWrapper> forwarderIdToForwarderStatusWrapper) {
        this.forwarderIdToForwarderStatusWrapper = forwarderIdToForwarderStatusWrapper;
    }

    /**
     * Read-only lookup: it returns null for an unknown id or a missing map and never creates an
     * entry.
     */
    public ForwarderStatusWrapper getStatusForForwarderId (String forwarderId) {

        if (forwarderIdToForwarderStatusWrapper != null) {
            return forwarderIdToForwarderStatusWrapper.get(forwarderId);
        }

        return null;
    }

    public String getMachineName() {
        return machineName;
    }

    public void setMachineName(String machineName) {
        this.machineName = machineName;
    }

    @JsonIgnore
    public ForwarderStatusWrapper getStatusWrapperForForwarderId(String forwarderId) {
        if (forwarderIdToForwarderStatusWrapper == null) {
            forwarderIdToForwarderStatusWrapper = new ConcurrentHashMap<>();
        }
        return forwarderIdToForwarderStatusWrapper.computeIfAbsent(forwarderId, key -> new ForwarderStatusWrapper());
    }

    /**
     * Replaces the whole wrapper without merging timestamps. ConcurrentHashMap throws
     * NullPointerException for a null key or value.
     */
    public void update(String key, ForwarderStatusWrapper forwarderStatusWrapper) {
        if (forwarderIdToForwarderStatusWrapper == null) {
            forwarderIdToForwarderStatusWrapper = new ConcurrentHashMap<>();
        }
        forwarderIdToForwarderStatusWrapper.put(key, forwarderStatusWrapper);
    }
}
