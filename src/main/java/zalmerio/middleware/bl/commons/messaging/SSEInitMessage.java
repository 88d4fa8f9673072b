package zalmerio.middleware.bl.commons.messaging;

/**
 * First message sent on a server-sent-events channel when a client opens or registers to it: the
 * requesting subscriber, the channel key, whether that subscriber holds the channel's event sink
 * (master) and a text telling what was done.
 */
public class SSEInitMessage {
    protected String subscriberId = null;
    protected String channelId = null;
    protected boolean master = false;
    protected String message = null;

    public SSEInitMessage(){

    }

    public String getSubscriberId() {
        return subscriberId;
    }

    public void setSubscriberId(String subscriberId) {
        this.subscriberId = subscriberId;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public boolean isMaster() {
        return master;
    }

    public void setMaster(boolean master) {
        this.master = master;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
