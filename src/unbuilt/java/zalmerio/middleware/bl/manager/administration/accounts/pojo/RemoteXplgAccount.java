/*
 * Account subtype for the JSON type "remote" with host, connection, credential and log collection
 * settings, plus references to a parent module, a log collection policy, a time zone and a query,
 * all held as given. Its only behaviour is the display name override, which appends an Agent or
 * Proxy label chosen from collectLogs.
 */
package zalmerio.middleware.bl.manager.administration.accounts.pojo;

public class RemoteXplgAccount extends Account {

    private static final long serialVersionUID = 6541349426233051437L;
    
    public final static String ACCOUNT_KEY = "remote";
    public final static String ACCOUNT_TYPE_PROXY = "Proxy";
    /**
     * Holds the same text that updateDisplayTypeName compares collectLogs against.
     */
    public final static String ACCOUNT_TYPE_REMOTE = "Agent";

    private String hostAddress;
    private String conType;
    private String context;
    /**
     * A boxed Integer, so an unset port stays null and NON_NULL leaves it out of output.
     */
    private Integer port;
    private String username;
    private String password;
    private String collectLogs;
    /**
     * A string flag kept alongside the inherited status; nothing here links the two.
     */
    private String enabled;
    
    protected String parentModuleId;
    protected String logCollectionPolicyId;
    protected String parentModuleType;
    protected String timeZone;
    /**
     * Primitive, so it defaults to false and is always included in output.
     */
    protected boolean synchronizeConfiguration;
    protected String query; 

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
    
	/**
	 * Only the exact value "Agent" gives " (Agent)"; null or any other value gives " (Proxy)", so
	 * the name "Remote" with collectLogs "agent" becomes "Remote (Proxy)". A null looked-up name
	 * becomes "null (Proxy)" or "null (Agent)" through string concatenation.
	 */
	@Override
	protected String updateDisplayTypeName(String displayTypeName) {
		return displayTypeName + ( "Agent".equals(getCollectLogs()) ? " (Agent)" : " (Proxy)");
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
}
