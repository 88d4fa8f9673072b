/*
 * Captures one media pool's account identity, view mode, limits and session and media counters as
 * a snapshot, then renders it as an XML element or a one-line text summary. init reads the pool
 * and its account policy and fills every field through the setters. getAsXml and toString only
 * read those fields, so init or the setters must run first for meaningful output. The
 * attribute-name constants are shared by both renderings, so XML attribute names and text keys
 * match.
 */
package zalmerio.support.ssh;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.media.telsh.TelShMediaPool;
import zalmerio.eye.media.telsh.TelnetAccountPolicy;
import zalmerio.support.SupportInfo;

public class SSHConnectionInfo extends SupportInfo {

    /**
     * Fixed serialization id; changing it makes instances serialized under the old value fail to
     * deserialize.
     */
    private static final long serialVersionUID = -3408850416407165100L;
    
    /**
     * getTagName returns this constant. The attribute-name constants below serve both as XML
     * attribute names in getAsXml and as keys in toString, so renaming one changes both outputs.
     */
    public final static String SSH_CONNECTION_INFO_TAG = "SSHConnection";

    public final static String ATT_ACCOUNT_ID = "accountId";

    public final static String ATT_ACCOUNT_NAME = "accountName";

    public final static String ATT_HOST_NAME = "hostName";

    public final static String ATT_VIEW_MODE = "viewMode";

    public final static String ATT_MAX_CONNECTIONS = "maxConnections";

    public final static String ATT_NUMBER_OF_PROXY_MEDIAS = "numberOfProxyMedias";

    public final static String ATT_NUMBER_OF_OLD_PROXY_MEDIAS = "numberOfOldProxyMedias";

    public final static String ATT_MAX_SESSIONS_PER_CONNECTION = "maxSessionsPerConnection";

    public final static String ATT_NUMBER_OF_SESSIONS = "numberOfSessions";

    public final static String ATT_NUMBER_OF_OLD_SESSIONS = "numberOfOldSessions";

    public final static String ATT_NUMBER_OF_POOLED_SESSIONS = "numberOfPooledSessions";

    public final static String ATT_NUMBER_OF_OLD_POOLED_SESSIONS = "numberOfOldPooledSessions";

    public final static String ATT_NUMBER_OF_CLIENT_MEDIAS = "numberOfClientMedias";

    public final static String ATT_NUMBER_OF_OLD_CLIENT_MEDIAS = "numberOfOldClientMedias";

    // attributes
    protected String accountId;

    protected String accountName;

    protected String hostName;

    /**
     * Starts as an empty string rather than null, so a record that never went through init still
     * has a non-null view mode; the other string fields stay null until set.
     */
    protected String viewMode = "";

    /**
     * maxConnections and maxSessionsPerConnection come from the account policy, and the other
     * counters come from the media pool. init copies each value once, so none of them follow later
     * changes in the pool.
     */
    protected int maxConnections;

    protected int numberOfProxyMedias;

    protected int numberOfOldProxyMedias;

    protected int maxSessionsPerConnection;

    protected int numberOfSessions;

    protected int numberOfOldSessions;

    protected int numberOfPooledSessions;

    protected int numberOfOldPooledSessions;

    protected int numberOfClientMedias;

    protected int numberOfOldClientMedias;

    /**
     * Supplies SSH_CONNECTION_INFO_TAG as this record's tag name.
     */
    @Override
    public String getTagName() {
        return SSH_CONNECTION_INFO_TAG;
    }

    /**
     * Fills every field from the pool: identity from its account, the view mode from the pool's
     * agent, forward and less flags, limits from the account policy, and counts from the pool
     * itself. The pool must have an account whose policy is a TelnetAccountPolicy, or the cast
     * fails with ClassCastException.
     */
    public void init(TelShMediaPool mediaPool) {
        TelnetAccountPolicy accountPolicy = (TelnetAccountPolicy) mediaPool
                .getAccount().getAccountPolicy();
        setAccountId(mediaPool.getAccount().getId());
        setAccountName(mediaPool.getAccount().getAccountName());
        setHostName(mediaPool.getAccount().getHost());
        // View mode decision: agent with forwarding and a positive forward port gives "Agent
        // (port)", e.g. port 2222 yields "Agent (2222)"; agent without forwarding, or with a null
        // policy or a port of 0 or below, gives "Agent"; a non-agent pool gives "Less" when it has
        // a less command, otherwise an empty string.
        if(mediaPool.isSupportAgent()) {
            if(mediaPool.isSupportForward()) {
                TelnetAccountPolicy telnetPolicy = (TelnetAccountPolicy)mediaPool.getAccount().getAccountPolicy();
                // The null check and the port > 0 test keep the port out of the label when none is
                // configured, so a port of 0 yields plain "Agent".
                if(telnetPolicy != null && telnetPolicy.getAgentForwardPort()>0) {
                    setViewMode("Agent" + " (" + telnetPolicy.getAgentForwardPort() + ")");
                }
                else {
                    setViewMode("Agent");
                }
            }
            else {
                setViewMode("Agent");
            }
        }
        else {
            // Setting "" explicitly overwrites any earlier view mode when init runs again on the
            // same record.
            if(mediaPool.isHasLessCommand())
                setViewMode("Less");
            else
                setViewMode("");
        }
        setMaxConnections(accountPolicy.getMaxConnections());
        setNumberOfProxyMedias(mediaPool.getNumberOfProxyMedias());
        setNumberOfOldProxyMedias(mediaPool.getNumberOfOldProxyMedias());
        setMaxSessionsPerConnection(accountPolicy
                .getMaxSessionsPerConnection());
        setNumberOfSessions(mediaPool.getNumberOfSessions());
        setNumberOfOldSessions(mediaPool.getNumberOfOldSessions());
        setNumberOfPooledSessions(mediaPool.getNumberOfPooledSessions());
        setNumberOfOldPooledSessions(mediaPool.getNumberOfOldPooledSessions());
        setNumberOfClientMedias(mediaPool.getNumberOfClientMedias());
        setNumberOfOldClientMedias(mediaPool.getNumberOfOldClientMedias());
    }

    /**
     * Extends the superclass element with one attribute per field. Strings are written as stored,
     * and ints go through String.valueOf, e.g. a maxConnections of 5 becomes "5". Call init or the
     * setters first, or the counts are written as 0.
     */
    public Element getAsXml(Document doc) {
        // Building on super.getAsXml keeps whatever the superclass writes; this method only adds
        // attributes to that element.
        Element elem = super.getAsXml(doc);
        elem.setAttribute(ATT_ACCOUNT_ID, getAccountId());
        elem.setAttribute(ATT_ACCOUNT_NAME, getAccountName());
        elem.setAttribute(ATT_HOST_NAME, getHostName());
        elem.setAttribute(ATT_VIEW_MODE, getViewMode());
        elem.setAttribute(ATT_MAX_CONNECTIONS, String
                .valueOf(getMaxConnections()));
        elem.setAttribute(ATT_NUMBER_OF_PROXY_MEDIAS, String
                .valueOf(getNumberOfProxyMedias()));
        elem.setAttribute(ATT_NUMBER_OF_OLD_PROXY_MEDIAS, String
                .valueOf(getNumberOfOldProxyMedias()));
        elem.setAttribute(ATT_MAX_SESSIONS_PER_CONNECTION, String
                .valueOf(getMaxSessionsPerConnection()));
        elem.setAttribute(ATT_NUMBER_OF_SESSIONS, String
                .valueOf(getNumberOfSessions()));
        elem.setAttribute(ATT_NUMBER_OF_OLD_SESSIONS, String
                .valueOf(getNumberOfOldSessions()));
        elem.setAttribute(ATT_NUMBER_OF_POOLED_SESSIONS, String
                .valueOf(getNumberOfPooledSessions()));
        elem.setAttribute(ATT_NUMBER_OF_OLD_POOLED_SESSIONS, String
                .valueOf(getNumberOfOldPooledSessions()));
        elem.setAttribute(ATT_NUMBER_OF_CLIENT_MEDIAS, String
                .valueOf(getNumberOfClientMedias()));
        elem.setAttribute(ATT_NUMBER_OF_OLD_CLIENT_MEDIAS, String
                .valueOf(getNumberOfOldClientMedias()));
        return elem;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getHostName() {
        return hostName;
    }

    public int getMaxConnections() {
        return maxConnections;
    }

    public void setMaxConnections(int maxConnections) {
        this.maxConnections = maxConnections;
    }

    public int getNumberOfProxyMedias() {
        return numberOfProxyMedias;
    }

    public void setNumberOfProxyMedias(int numberOfProxyMedias) {
        this.numberOfProxyMedias = numberOfProxyMedias;
    }

    public int getNumberOfOldProxyMedias() {
        return numberOfOldProxyMedias;
    }

    public void setNumberOfOldProxyMedias(int numberOfOldProxyMedias) {
        this.numberOfOldProxyMedias = numberOfOldProxyMedias;
    }

    public int getMaxSessionsPerConnection() {
        return maxSessionsPerConnection;
    }

    public void setMaxSessionsPerConnection(int maxSessionsPerConnection) {
        this.maxSessionsPerConnection = maxSessionsPerConnection;
    }

    public int getNumberOfSessions() {
        return numberOfSessions;
    }

    public void setNumberOfSessions(int numberOfSessions) {
        this.numberOfSessions = numberOfSessions;
    }

    public int getNumberOfOldSessions() {
        return numberOfOldSessions;
    }

    public void setNumberOfOldSessions(int numberOfOldSessions) {
        this.numberOfOldSessions = numberOfOldSessions;
    }

    public int getNumberOfPooledSessions() {
        return numberOfPooledSessions;
    }

    public void setNumberOfPooledSessions(int numberOfPooledSessions) {
        this.numberOfPooledSessions = numberOfPooledSessions;
    }

    public int getNumberOfOldPooledSessions() {
        return numberOfOldPooledSessions;
    }

    public void setNumberOfOldPooledSessions(int numberOfOldPooledSessions) {
        this.numberOfOldPooledSessions = numberOfOldPooledSessions;
    }

    public int getNumberOfClientMedias() {
        return numberOfClientMedias;
    }

    public void setNumberOfClientMedias(int numberOfClientMedias) {
        this.numberOfClientMedias = numberOfClientMedias;
    }

    public int getNumberOfOldClientMedias() {
        return numberOfOldClientMedias;
    }

    public void setNumberOfOldClientMedias(int numberOfOldClientMedias) {
        this.numberOfOldClientMedias = numberOfOldClientMedias;
    }

    /**
     * Produces "name=value" pairs joined by ", " with no trailing separator, using the same names
     * as the XML attributes. The order differs from getAsXml: limits first, then current proxy
     * media, session and pooled counts, then the old counts, and client media counts last. A null
     * string field is appended as the text "null".
     */
    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(ATT_ACCOUNT_ID);
        buffer.append("=");
        buffer.append(getAccountId());
        buffer.append(", ");

        buffer.append(ATT_ACCOUNT_NAME);
        buffer.append("=");
        buffer.append(getAccountName());
        buffer.append(", ");

        buffer.append(ATT_HOST_NAME);
        buffer.append("=");
        buffer.append(getHostName());
        buffer.append(", ");

        buffer.append(ATT_VIEW_MODE);
        buffer.append("=");
        buffer.append(getViewMode());
        buffer.append(", ");

        buffer.append(ATT_MAX_CONNECTIONS);
        buffer.append("=");
        buffer.append(String.valueOf(getMaxConnections()));
        buffer.append(", ");

        buffer.append(ATT_MAX_SESSIONS_PER_CONNECTION);
        buffer.append("=");
        buffer.append(String.valueOf(getMaxSessionsPerConnection()));
        buffer.append(", ");

        buffer.append(ATT_NUMBER_OF_PROXY_MEDIAS);
        buffer.append("=");
        buffer.append(String.valueOf(getNumberOfProxyMedias()));
        buffer.append(", ");

        buffer.append(ATT_NUMBER_OF_SESSIONS);
        buffer.append("=");
        buffer.append(String.valueOf(getNumberOfSessions()));
        buffer.append(", ");
        
        buffer.append(ATT_NUMBER_OF_POOLED_SESSIONS);
        buffer.append("=");
        buffer.append(String.valueOf(getNumberOfPooledSessions()));
        buffer.append(", ");

        buffer.append(ATT_NUMBER_OF_OLD_PROXY_MEDIAS);
        buffer.append("=");
        buffer.append(String.valueOf(getNumberOfOldProxyMedias()));
        buffer.append(", ");

        buffer.append(ATT_NUMBER_OF_OLD_SESSIONS);
        buffer.append("=");
        buffer.append(String.valueOf(getNumberOfOldSessions()));
        buffer.append(", ");

        buffer.append(ATT_NUMBER_OF_OLD_POOLED_SESSIONS);
        buffer.append("=");
        buffer.append(String.valueOf(getNumberOfOldPooledSessions()));
        buffer.append(", ");

        buffer.append(ATT_NUMBER_OF_CLIENT_MEDIAS);
        buffer.append("=");
        buffer.append(String.valueOf(getNumberOfClientMedias()));
        buffer.append(", ");
        
        // The last pair has no ", " after it, so a field added at the end must move the separator.
        buffer.append(ATT_NUMBER_OF_OLD_CLIENT_MEDIAS);
        buffer.append("=");
        buffer.append(String.valueOf(getNumberOfOldClientMedias()));

        return buffer.toString();
    }

    /**
     * Returns whatever init or setViewMode stored, or "" if neither ran.
     */
    public String getViewMode() {
        return viewMode;
    }

    public void setViewMode(String viewMode) {
        this.viewMode = viewMode;
    }

}
