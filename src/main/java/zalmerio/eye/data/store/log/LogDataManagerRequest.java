/*
 * Holds the options a caller gives when asking for a log data manager: the consuming party, and
 * whether the manager must be dedicated, may come from a pool, is read-only and should be
 * initialized. By default a request is shared, allows pooling, is read-only and initializes the
 * manager.
 */
package zalmerio.eye.data.store.log;

public class LogDataManagerRequest {

    protected String consumer;

    protected boolean isDedicated = false;

    protected boolean allowPooled = true;

    protected boolean isReadOnly = true;

    protected boolean initializeManager = true;

    public LogDataManagerRequest() {
    }

    /**
     * Leaves initializeManager at its default of true.
     */
    public LogDataManagerRequest(String consumer, boolean isDedicated, boolean allowPooled, boolean isReadOnly) {
        this.consumer = consumer;
        this.isDedicated = isDedicated;
        this.allowPooled = allowPooled;
        this.isReadOnly = isReadOnly;
    }

    public String getConsumer() {
        return consumer;
    }

    public void setConsumer(String consumer) {
        this.consumer = consumer;
    }

    public boolean isDedicated() {
        return isDedicated;
    }

    public void setDedicated(boolean isDedicated) {
        this.isDedicated = isDedicated;
    }

    public boolean isAllowPooled() {
        return allowPooled;
    }

    public void setAllowPooled(boolean allowPooled) {
        this.allowPooled = allowPooled;
    }

    public boolean isReadOnly() {
        return isReadOnly;
    }

    public void setReadOnly(boolean isReadOnly) {
        this.isReadOnly = isReadOnly;
    }

    public boolean isInitializeManager() {
        return initializeManager;
    }

    public void setInitializeManager(boolean initializeManager) {
        this.initializeManager = initializeManager;
    }

};
