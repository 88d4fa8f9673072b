/*
 * A serializable status record holding a forwarding status, the time of its last change in
 * milliseconds and an optional message, where Jackson leaves out fields that are null. It is the
 * base of the per-forwarder status and also the value type of the per-log status map.
 */
package zalmerio.eye.data.forwarders.extended.managers.status.pojo;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

import zalmerio.eye.data.forwarders.extended.managers.status.pojo.enums.ForwardingStatus;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class CommonForwardingStatusWrapper implements Serializable {

    /**
     * Set from System.currentTimeMillis or by the caller, and compared when merging to decide
     * which update is newer.
     */
    protected long lastUpdateTime;
    protected ForwardingStatus status;
    protected String message;

    public CommonForwardingStatusWrapper() {
    }

    /**
     * Stamps the current time, so any status created this way counts as the newest update.
     */
    public CommonForwardingStatusWrapper(ForwardingStatus status) {
        this.status = status;
        lastUpdateTime = System.currentTimeMillis();
    }

    /**
     * Keeps the caller's timestamp, so an older time can be recorded without counting as newer.
     */
    public CommonForwardingStatusWrapper(ForwardingStatus forwarderStatus, long maxUpdateTime) {
        this.status = forwarderStatus;
        lastUpdateTime = maxUpdateTime;
    }

    /**
     * Copies only the three common fields of a forwarder status, leaving out its per-log map.
     */
    public CommonForwardingStatusWrapper(ForwarderStatusWrapper other) {
        lastUpdateTime = other.lastUpdateTime;
        status = other.status;
        message = other.message;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public ForwardingStatus getStatus() {
        return status;
    }

    public void setStatus(ForwardingStatus status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
