package zalmerio.eye.media.telsh.agent.comm;

import java.util.Properties;

import org.apache.log4j.Logger;

import zalmerio.common.messaging.ZalmeRioMessageExecuter;

/**
 * Connection to a remote agent, through which ZalmeRio messages are exchanged. Subclasses open the
 * connection in connect, set isConnected, and then call this connect to record the connection.
 */
public abstract class ZalmeRioAgentCommunication {

	protected static Logger log = Logger.getLogger(ZalmeRioAgentCommunication.class);

	protected Properties prop = null;
	protected boolean isConnected = false;
	// time of the last successful connect, -1 when not connected
	protected long connectedTime = -1;
	// the messaging session id sent with each message to the agent, null when none
	protected String sessionId = null;

	public ZalmeRioAgentCommunication() {
	}

	public ZalmeRioAgentCommunication(Properties prop) {
		this.prop = prop;
	}

	public abstract ZalmeRioMessageExecuter createZalmeRioMessageExecuter();

	/**
	 * Records the time of a successful connection.
	 */
	public void connect() throws Exception {
		if (isConnected) {
			connectedTime = System.currentTimeMillis();
			if (log.isDebugEnabled()) {
				log.debug("Connected to agent " + getAgentInfo());
			}
		} else {
			connectedTime = -1;
		}
	}

	public boolean isConnected() {
		return isConnected;
	}

	public void close() {
		if (log.isDebugEnabled() && isConnected) {
			log.debug("Closing connection to agent " + getAgentInfo());
		}
		isConnected = false;
		connectedTime = -1;
	}

	/**
	 * Whether the connection can serve requests; subclasses check their channel or session.
	 */
	public boolean canBeUsed() {
		return isConnected;
	}

	/**
	 * Describes the agent in log messages.
	 */
	public String getAgentInfo() {
		return getClass().getSimpleName();
	}

	public long getConnectedTime() {
		return connectedTime;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public Properties getProperties() {
		return prop;
	}

	public void setProperties(Properties prop) {
		this.prop = prop;
	}
}
