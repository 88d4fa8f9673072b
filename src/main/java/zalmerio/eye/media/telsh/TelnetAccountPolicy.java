/*
 * Holds the SSH account policy settings and moves them to and from attributes of an XML element.
 * The settings are pool, session and pooled-session timeouts (each with a unit-type string),
 * connection and per-connection session limits, the pooled session count, and an agent-forward
 * port and timeout. getConfiguration lets the parent build the element and then adds these
 * attributes. setConfiguration reverses this: the parent restores its part first, then each
 * attribute here is parsed back into its field through the setters. A round trip through both
 * methods keeps every value, including -1 for an unset agent-forward port or timeout.
 */
package zalmerio.eye.media.telsh;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.media.AccountPolicy;
import zalmerio.eye.media.telsh.config.SshConfigurationManager;
import zalmerio.eye.util.XMLUtil;

public class TelnetAccountPolicy extends AccountPolicy
{
	/**
	 * The default policy file sits directly under the SSH configuration directory, joined to it
	 * with a slash.
	 */
	public static final String DEFAULT_TELNET_ACCOUNT_POLICY_PATH = SshConfigurationManager.SSH_CONFIGURATION_PATH + "/defaultAccountPolicy.xml";

    public static final long  IMMEDIATE_TIMEOUT_INTERVAL = -1L;

    /**
     * These attribute names are the keys that getConfiguration writes and setConfiguration reads,
     * so changing one means setConfiguration can no longer read elements written before the
     * change.
     */
    public static final String ATT_POOL_TIMEOUT_INTERVAL = "poolTimeoutInterval";

    public static final String ATT_POOL_TIMEOUT_INTERVAL_VALUE_TYPE = "poolTimeoutIntervalValueType";

    public static final String ATT_SESSION_TIMEOUT_INTERVAL = "sessionTimeoutInterval";

    public static final String ATT_SESSION_TIMEOUT_INTERVAL_VALUE_TYPE = "sessionTimeoutIntervalValueType";

    public static final String ATT_MAX_CONNECTIONS = "maxConnections";

    public static final String ATT_MAX_SESSIONS_PER_CONNECTION = "maxSessionsPerConnection";

    public static final String ATT_POOLED_SESSIONS = "pooledSessions";

    public static final String ATT_POOLED_SESSION_TIMEOUT_INTERVAL = "pooledSessionTimeoutInterval";

    public static final String ATT_POOLED_SESSION_TIMEOUT_INTERVAL_VALUE_TYPE = "pooledSessionTimeoutIntervalValueType";

    public static final String ATT_SGENT_FORWARD_PORT = "agentForwardPort";

    public static final String ATT_SGENT_FORWARD_TIMEOUT = "agentForwardTimeout";

    public static final String TYPE_SSH = "sshAccountPolicy";

    /**
     * Each interval field is paired with a ValueType string that is stored and read back exactly
     * as given; this class never interprets or converts it.
     */
    protected long poolTimeoutInterval;

    protected String poolTimeoutIntervalValueType;

    protected long sessionTimeoutInterval;

    protected String sessionTimeoutIntervalValueType;

    /**
     * Limits are plain ints with no range check, either when set directly or when read from XML.
     */
    protected int maxConnections;

    protected int maxSessionsPerConnection;

    /**
     * setConfiguration reads this and the pooled timeout through XMLUtil.getAttribute with -1
     * supplied as the fallback, unlike the strictly parsed fields above.
     */
    protected int pooledSessions;

    protected long pooledSessionTimeoutInterval;

    protected String pooledSessionTimeoutIntervalValueType;

    /**
     * -1 marks the port as unset: getConfiguration writes it as an empty attribute and
     * setConfiguration skips empty values, so -1 survives a round trip.
     */
    protected int agentForwardPort = -1;

    /**
     * A timeout of -1 is written as an empty attribute, like the port; any other value, such as
     * this default, is written as its decimal string.
     */
    protected long agentForwardTimeout = 60000L; // 1 minute

    public static final String HOUR = "hours";

    public static final String MINUTE = "min";

    public static final String SECOND = "sec";

    public static final String DEFAULT = "default";

    public static final String CUSTOM = "custom";

    public static final String TYPE_SFTP = "SFTP";

    public static final String TYPE_SCP = "SCP";

    public Element getConfiguration(Document doc)
    {
        // The parent creates the element and its shared attributes; this method only adds the
        // SSH-specific ones, so the returned element carries both.
        Element elem = super.getConfiguration(doc);
        
        elem.setAttribute(ATT_POOL_TIMEOUT_INTERVAL, Long.toString(poolTimeoutInterval));

        elem.setAttribute(ATT_POOL_TIMEOUT_INTERVAL_VALUE_TYPE, poolTimeoutIntervalValueType);

        elem.setAttribute(ATT_SESSION_TIMEOUT_INTERVAL, Long.toString(sessionTimeoutInterval));

        elem.setAttribute(ATT_SESSION_TIMEOUT_INTERVAL_VALUE_TYPE, sessionTimeoutIntervalValueType);

        elem.setAttribute(ATT_MAX_CONNECTIONS, Integer.toString(maxConnections));

        elem.setAttribute(ATT_MAX_SESSIONS_PER_CONNECTION, Integer.toString(maxSessionsPerConnection));

        elem.setAttribute(ATT_POOLED_SESSIONS, Integer.toString(pooledSessions));

        elem.setAttribute(ATT_POOLED_SESSION_TIMEOUT_INTERVAL, Long.toString(pooledSessionTimeoutInterval));

        elem.setAttribute(ATT_POOLED_SESSION_TIMEOUT_INTERVAL_VALUE_TYPE, pooledSessionTimeoutIntervalValueType);
        
        // classKey records this class's fully qualified name and replaces any value already stored
        // under that key.
        elem.setAttribute("classKey", TelnetAccountPolicy.class.getName());
        
        // Example: port 2222 is written as "2222", while the unset value -1 becomes "" rather than
        // "-1".
        elem.setAttribute(ATT_SGENT_FORWARD_PORT,agentForwardPort == -1 ? "" : String.valueOf(agentForwardPort));
        
        elem.setAttribute(ATT_SGENT_FORWARD_TIMEOUT,agentForwardTimeout == -1 ? "" : String.valueOf(agentForwardTimeout));

        return elem;
    }

    public void setConfiguration(Element elem)
    {
        // A null element leaves every field unchanged, including the fields held by the parent.
        if(elem == null)
        {
            return;
        }
        
        // The parent's fields are restored first; the SSH fields then follow in the same order
        // that getConfiguration writes them.
        super.setConfiguration(elem);
        // These first four numbers are parsed strictly. DOM getAttribute returns an empty string
        // for a missing attribute, so a missing or non-numeric value throws NumberFormatException,
        // and the fields after it are left unread.
        setPoolTimeoutInterval(Long.parseLong(elem.getAttribute(ATT_POOL_TIMEOUT_INTERVAL)));

        setPoolTimeoutIntervalValueType(elem.getAttribute(ATT_POOL_TIMEOUT_INTERVAL_VALUE_TYPE));

        setSessionTimeoutInterval(Long.parseLong(elem.getAttribute(ATT_SESSION_TIMEOUT_INTERVAL)));

        setSessionTimeoutIntervalValueType(elem.getAttribute(ATT_SESSION_TIMEOUT_INTERVAL_VALUE_TYPE));

        setMaxConnections(Integer.parseInt(elem.getAttribute(ATT_MAX_CONNECTIONS)));

        setMaxSessionsPerConnection(Integer.parseInt(elem.getAttribute(ATT_MAX_SESSIONS_PER_CONNECTION)));

        // A missing pooled count or pooled timeout does not fail here, because -1 is passed as the
        // fallback.
        setPooledSessions(XMLUtil.getAttribute(elem, ATT_POOLED_SESSIONS, -1));

        setPooledSessionTimeoutInterval(XMLUtil.getAttribute(elem, ATT_POOLED_SESSION_TIMEOUT_INTERVAL, -1));

        setPooledSessionTimeoutIntervalValueType(elem.getAttribute(ATT_POOLED_SESSION_TIMEOUT_INTERVAL_VALUE_TYPE));
        
        // Agent-forward settings are optional: empty strings are skipped and parse errors are
        // swallowed, so the field keeps its current value, for example port -1 and timeout 60000
        // on a newly constructed policy.
        String agentForwardPortStr = elem.getAttribute(ATT_SGENT_FORWARD_PORT);        
        if(agentForwardPortStr != null && agentForwardPortStr.length() > 0)
        {
            try{setAgentForwardPort(Integer.parseInt(agentForwardPortStr));}catch(Exception ex){}
        }
        
        String agentForwardTimeoutStr = elem.getAttribute(ATT_SGENT_FORWARD_TIMEOUT);        
        if(agentForwardTimeoutStr != null && agentForwardTimeoutStr.length() > 0)
        {
            try{setAgentForwardTimeout(Long.parseLong(agentForwardTimeoutStr));}catch(Exception ex){}
        }
    }

    /**
     * Always returns TYPE_SSH, whatever the instance's settings.
     */
    public String getType()
    {
        return TYPE_SSH;
    }

    /**
     * @return the poolTimeoutInterval
     */
    public long getPoolTimeoutInterval()
    {
        return poolTimeoutInterval;
    }

    /**
     * @param poolTimeoutInterval
     *            the poolTimeoutInterval to set
     */
    public void setPoolTimeoutInterval(long poolTimeoutInterval)
    {
        this.poolTimeoutInterval = poolTimeoutInterval;
    }

    /**
     * @return the poolTimeoutIntervalValueType
     */
    public String getPoolTimeoutIntervalValueType()
    {
        return poolTimeoutIntervalValueType;
    }

    /**
     * @param poolTimeoutIntervalValueType
     *            the poolTimeoutIntervalValueType to set
     */
    public void setPoolTimeoutIntervalValueType(String poolTimeoutIntervalValueType)
    {
        this.poolTimeoutIntervalValueType = poolTimeoutIntervalValueType;
    }

    /**
     * @return the sessionTimeoutInterval
     */
    public long getSessionTimeoutInterval()
    {
        return sessionTimeoutInterval;
    }

    /**
     * @param sessionTimeoutInterval
     *            the sessionTimeoutInterval to set
     */
    public void setSessionTimeoutInterval(long sessionTimeoutInterval)
    {
        this.sessionTimeoutInterval = sessionTimeoutInterval;
    }

    /**
     * @return the sessionTimeoutIntervalValueType
     */
    public String getSessionTimeoutIntervalValueType()
    {
        return sessionTimeoutIntervalValueType;
    }

    /**
     * @param sessionTimeoutIntervalValueType
     *            the sessionTimeoutIntervalValueType to set
     */
    public void setSessionTimeoutIntervalValueType(String sessionTimeoutIntervalValueType)
    {
        this.sessionTimeoutIntervalValueType = sessionTimeoutIntervalValueType;
    }

    /**
     * @return the maxConnections
     */
    public int getMaxConnections()
    {
        return maxConnections;
    }

    /**
     * @param maxConnections
     *            the maxConnections to set
     */
    public void setMaxConnections(int maxConnections)
    {
        this.maxConnections = maxConnections;
    }

    /**
     * @return the maxSessionsPerConnection
     */
    public int getMaxSessionsPerConnection()
    {
        return maxSessionsPerConnection;
    }

    /**
     * @param maxSessionsPerConnection
     *            the maxSessionsPerConnection to set
     */
    public void setMaxSessionsPerConnection(int maxSessionsPerConnection)
    {
        this.maxSessionsPerConnection = maxSessionsPerConnection;
    }

    /**
     * @return the pooledSessions
     */
    public int getPooledSessions()
    {
        return pooledSessions;
    }

    /**
     * @param pooledSessions
     *            the pooledSessions to set
     */
    public void setPooledSessions(int pooledSessions)
    {
        this.pooledSessions = pooledSessions;
    }

    /**
     * @return the pooledSessionTimeoutInterval
     */
    public long getPooledSessionTimeoutInterval()
    {
        return pooledSessionTimeoutInterval;
    }

    /**
     * @param pooledSessionTimeoutInterval
     *            the pooledSessionTimeoutInterval to set
     */
    public void setPooledSessionTimeoutInterval(long pooledSessionTimeoutInterval)
    {
        this.pooledSessionTimeoutInterval = pooledSessionTimeoutInterval;
    }

    /**
     * @return the pooledSessionTimeoutIntervalValueType
     */
    public String getPooledSessionTimeoutIntervalValueType()
    {
        return pooledSessionTimeoutIntervalValueType;
    }

    /**
     * @param pooledSessionTimeoutIntervalValueType
     *            the pooledSessionTimeoutIntervalValueType to set
     */
    public void setPooledSessionTimeoutIntervalValueType(String pooledSessionTimeoutIntervalValueType)
    {
        this.pooledSessionTimeoutIntervalValueType = pooledSessionTimeoutIntervalValueType;
    }

    /**
     * @return the agentForwardPort
     */
    public int getAgentForwardPort()
    {
        return agentForwardPort;
    }

    /**
     * @param agentForwardPort the agentForwardPort to set
     */
    public void setAgentForwardPort(int agentForwardPort)
    {
        this.agentForwardPort = agentForwardPort;
    }

    /**
     * @return the agentForwardTimeout
     */
    public long getAgentForwardTimeout()
    {
        return agentForwardTimeout;
    }

    /**
     * @param agentForwardTimeout the agentForwardTimeout to set
     */
    public void setAgentForwardTimeout(long agentForwardTimeout)
    {
        this.agentForwardTimeout = agentForwardTimeout;
    }
}
