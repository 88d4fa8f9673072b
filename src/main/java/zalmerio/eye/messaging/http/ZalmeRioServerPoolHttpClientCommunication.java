/*
 * Replaces the per-instance client with one of two process-wide HttpClient objects backed by
 * MultiThreadedHttpConnectionManager pools, chosen by the agent flag when connect calls
 * createHttpClient. Each pool is built on first use under the class lock. Its size and timeouts
 * come from the base media.http.* properties, with ".agent" overrides for the agent pool, and it
 * gets its own idle-connection reaper thread. Because isPool returns true, closing an instance
 * leaves the shared client open; the static shutdown closes idle connections on both pools and
 * stops both reapers.
 */
package zalmerio.eye.messaging.http;

import java.util.Properties;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.util.IdleConnectionTimeoutThread;

import zalmerio.config.Configuration;

public class ZalmeRioServerPoolHttpClientCommunication extends
		ZalmeRioServerHttpClientCommunication {

	/**
	 * Must be set before connect, because createHttpClient reads it to pick the pool.
	 */
	protected boolean agent = false;
	
	protected static HttpClient globalClient = null;
	protected static HttpClient agentsClient = null;

	/**
	 * One reaper per pool, separate from the parent class's idleConnectionThread.
	 */
	protected static IdleConnectionTimeoutThread idleGlobalConnectionThread = null,
			idleAgentConnectionThread = null;

	public ZalmeRioServerPoolHttpClientCommunication() {
		super();
	}

	public ZalmeRioServerPoolHttpClientCommunication(Properties prop) {
		super(prop);

	}

	@Override
	protected HttpClient createHttpClient() {
		if (isAgent()) {
			// This check is unlocked; the synchronized creator checks again, so only one client is
			// built.
			if (agentsClient == null) {
				createAgentHttpClient();
			}

			return agentsClient;
		}
		if (globalClient == null) {
			createProxylHttpClient();
		}

		return globalClient;
	}

	@Override
	protected boolean isPool() {
		// Makes the inherited close skip unregistering and closing the shared client.
		return true;
	}

	protected static synchronized void createProxylHttpClient() {
		if (globalClient != null) {
			return;
		}
		globalClient = createGloablHttpClient(false);
	}

	protected static synchronized void createAgentHttpClient() {
		if (agentsClient != null) {
			return;
		}
		agentsClient = createGloablHttpClient(true);
	}

	protected static synchronized HttpClient createGloablHttpClient(boolean agent) {
		MultiThreadedHttpConnectionManager connectionManager = new MultiThreadedHttpConnectionManager();
		// Base keys are applied first and agent keys second, so an agent value overrides only
		// where it is set; for example, connectionPerHost 10 with no connectionPerHost.agent
		// leaves the agent pool at 10 per host.
		updateGloablHttpClientProperties(connectionManager, "");
		if (agent) {
			updateGloablHttpClientProperties(connectionManager, ".agent");
		}

		HttpClient result = new HttpClient(connectionManager);
		// Returns the already started reaper for this pool kind if there is one.
		IdleConnectionTimeoutThread idleThread = createGloablIdleConnection(agent);
		if (idleThread != null) {
			idleThread.addConnectionManager(connectionManager);
		}

		return result;
	}

	protected static synchronized void updateGloablHttpClientProperties(
			MultiThreadedHttpConnectionManager connectionManager, String suffix) {
		int maxConnectionPerHost = Configuration
				.getInstance()
				.getPropertiesManager()
				.getPropertyAsInt("media.http.pool.connectionPerHost" + suffix,
						-1);
		// Only positive values are applied; the default -1 keeps the manager's own limit.
		if (maxConnectionPerHost > 0) {
			connectionManager.getParams().setDefaultMaxConnectionsPerHost(
					maxConnectionPerHost);
		}
		int maxConnection = Configuration
				.getInstance()
				.getPropertiesManager()
				.getPropertyAsInt("media.http.pool.connectionTotal" + suffix,
						-1);
		if (maxConnection > 0) {
			connectionManager.getParams()
					.setMaxTotalConnections(maxConnection);
		}

		int connectionTimeout = Configuration
				.getInstance()
				.getPropertiesManager()
				.getPropertyAsInt("media.http.connectionTimeout" + suffix, -1);
		// These timeouts are set on the connection manager's params, so they cover every
		// connection the pool opens.
		if (connectionTimeout > 0) {
			connectionManager.getParams().setConnectionTimeout(
					connectionTimeout);
		}
		
		int readTimeout = Configuration
				.getInstance()
				.getPropertiesManager()
				.getPropertyAsInt("media.http.readTimeout" + suffix, -1);
		if (readTimeout > 0) {
			connectionManager.getParams().setSoTimeout(
					readTimeout);
		}
	}
	

	protected static synchronized IdleConnectionTimeoutThread createGloablIdleConnection(
			boolean agent) {
		IdleConnectionTimeoutThread idleConnectionThread;
		if (agent) {
			if (idleAgentConnectionThread != null) {
				return idleAgentConnectionThread;
			}
		} else {
			if (idleGlobalConnectionThread != null) {
				return idleGlobalConnectionThread;
			}
		}

		idleConnectionThread = new IdleConnectionTimeoutThread();
		idleConnectionThread.setDaemon(false);
		long idleConnectionTimeout = Configuration
				.getInstance()
				.getPropertiesManager()
				.getPropertyAsInt(
						"media.http.pool.idleConnectionTimeout",
						3000
						);
		if (idleConnectionTimeout >= 0) {
			idleConnectionThread.setConnectionTimeout(idleConnectionTimeout);
		}
		long idleTimeoutInterval = Configuration
				.getInstance()
				.getPropertiesManager()
				.getPropertyAsInt(
						"media.http.pool.idleTimeoutInterval",
						1000
						);
		if (idleTimeoutInterval >= 0) {
			idleConnectionThread.setTimeoutInterval(idleTimeoutInterval);
		}

		// The agent overrides default to -1, so they replace the base values only when configured,
		// and a configured 0 is accepted.
		if (agent) {
			idleConnectionTimeout = Configuration
					.getInstance()
					.getPropertiesManager()
					.getPropertyAsInt(
							"media.http.pool.idleConnectionTimeout.agent",
							-1
							);
			if (idleConnectionTimeout >= 0) {
				idleConnectionThread
						.setConnectionTimeout(idleConnectionTimeout);
			}
			idleTimeoutInterval = Configuration
					.getInstance()
					.getPropertiesManager()
					.getPropertyAsInt(
							"media.http.pool.idleTimeoutInterval.agent",
							-1
							);
			if (idleTimeoutInterval >= 0) {
				idleConnectionThread.setTimeoutInterval(idleTimeoutInterval);
			}
		}
		// The whole method holds the class lock, so no other caller can start a second reaper for
		// the same pool kind.
		idleConnectionThread.start();
		if (agent) {
			idleAgentConnectionThread = idleConnectionThread;
		} else {
			idleGlobalConnectionThread = idleConnectionThread;
		}
		return idleConnectionThread;
	}

	/**
	 * Closes currently idle pooled connections, then stops the reapers; the static client fields
	 * are not cleared, so a later connect reuses the same clients.
	 */
	public static void shutdown() {
		if (globalClient != null) {
			globalClient.getHttpConnectionManager().closeIdleConnections(0);
		}
		if (agentsClient != null) {
			agentsClient.getHttpConnectionManager().closeIdleConnections(0);
		}

		if (idleGlobalConnectionThread != null) {
			idleGlobalConnectionThread.shutdown();
		}
		if (idleAgentConnectionThread != null) {
			idleAgentConnectionThread.shutdown();
		}
	}

	public boolean isAgent() {
		return agent;
	}

	public void setAgent(boolean agent) {
		this.agent = agent;
	}

}
