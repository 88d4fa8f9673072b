/*
 * Serializable data holder for a remote account: where to connect (host, connection type, context,
 * port and credentials), string-valued flags for log collection, enabling and compression, and
 * links to a parent module, a log collection policy and a time zone. Apart from accessors, its
 * only behaviour is adding an Agent or Proxy suffix to the display type name, chosen from
 * collectLogs.
 */
package zalmerio.middleware.bl.manager.administration.accounts.pojo;

public class RemoteXplgAccount extends Account {

    private static final long serialVersionUID = 6541349426233051437L;

    public static final String ACCOUNT_KEY = "remote";

    /**
     * Compared with collectLogs in updateDisplayTypeName to pick the display suffix.
     */
    public static final String ACCOUNT_TYPE_REMOTE = "Agent";
    public static final String ACCOUNT_TYPE_PROXY = "Proxy";

    private String hostAddress;
    private String conType;
    private String context;
    /**
     * Boxed Integer, so the port can be null when unset, unlike a primitive default of 0.
     */
    private Integer port;

    private String username;
    private String password;
    /**
     * Holds a type string rather than a boolean; only the exact value of ACCOUNT_TYPE_REMOTE
     * yields the Agent suffix.
     */
    private String collectLogs;
    /**
     * Kept as a String, so callers must interpret its text themselves.
     */
    private String enabled;

    protected String parentModuleId;
    protected String logCollectionPolicyId;
    protected String parentModuleType;
    protected String timeZone;
    /**
     * Primitive, so it reads false until set.
     */
    protected boolean synchronizeConfiguration;
    protected String query;
    protected String shouldCompress;

    public String getHostAddress() {
        return hostAddress;
    }

    public void setHostAddress(String hostAddress) {
        this.hostAddress = hostAddress;
    }

    public String getConType() {
        return conType;
    }

    public void setConType(String conType) {
        this.conType = conType;
    }

    public String getContext() {
        return context;
    }

    public void setContext(String context) {
        this.context = context;
    }

    public Integer getPort() {
        return port;
    }

    /**
     * Accepts null, which clears the port.
     */
    public void setPort(Integer port) {
        this.port = port;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getCollectLogs() {
        return collectLogs;
    }

    public void setCollectLogs(String collectLogs) {
        this.collectLogs = collectLogs;
    }

    public String getEnabled() {
        return enabled;
    }

    public void setEnabled(String enabled) {
        this.enabled = enabled;
    }

    @Override
    protected String updateDisplayTypeName(String displayTypeName) {
        // The match is case-sensitive and null-tolerant: for "Remote", collectLogs "Agent" gives
        // "Remote (Agent)", while "agent", null or any other value gives "Remote (Proxy)".
        return displayTypeName + (ACCOUNT_TYPE_REMOTE.equals(getCollectLogs()) ? " (Agent)" : " (Proxy)");
    }

    public String getParentModuleId() {
        return parentModuleId;
    }

    public void setParentModuleId(String parentModuleId) {
        this.parentModuleId = parentModuleId;
    }

    public String getLogCollectionPolicyId() {
        return logCollectionPolicyId;
    }

    public void setLogCollectionPolicyId(String logCollectionPolicyId) {
        this.logCollectionPolicyId = logCollectionPolicyId;
    }

    public String getParentModuleType() {
        return parentModuleType;
    }

    public void setParentModuleType(String parentModuleType) {
        this.parentModuleType = parentModuleType;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public boolean isSynchronizeConfiguration() {
        return synchronizeConfiguration;
    }

    public void setSynchronizeConfiguration(boolean synchronizeConfiguration) {
        this.synchronizeConfiguration = synchronizeConfiguration;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public String getShouldCompress() {
        return shouldCompress;
    }

    public void setShouldCompress(String shouldCompress) {
        this.shouldCompress = shouldCompress;
    }
}
