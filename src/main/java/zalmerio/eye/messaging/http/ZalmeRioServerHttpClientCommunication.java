/*
 * Builds a commons-httpclient HttpClient on each connect, applying the inherited connection and
 * read timeouts when they are positive. When enabled by configuration, it registers the client's
 * connection manager with one idle-connection reaper thread that all instances of this class
 * share. close releases the client's idle connections and unregisters it unless isPool reports a
 * shared client, and the static shutdown stops the reaper. Message execution is handed to a
 * ZalmeRioServerHttpMessageExecuter bound to this object.
 */
package zalmerio.eye.messaging.http;

import java.util.Properties;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.params.HttpParams;
import org.apache.commons.httpclient.util.IdleConnectionTimeoutThread;

import zalmerio.common.messaging.ZalmeRioMessageExecuter;
import zalmerio.common.messaging.http.ZalmeRioHttpClientCommunication;
import zalmerio.config.Configuration;

public class ZalmeRioServerHttpClientCommunication extends
		ZalmeRioHttpClientCommunication {

	/**
	 * Shared by all instances; createIdleConnection creates it once, on first need, and it stays
	 * assigned even after shutdown.
	 */
	protected static IdleConnectionTimeoutThread idleConnectionThread = null;
	protected HttpClient client = null;
	/**
	 * Read once per instance when it is constructed; when false, no reaper thread is started or
	 * used.
	 */
	protected boolean closeIdleConnections = Configuration.getInstance()
			.getPropertiesManager()
			.getPropertyAsBoolean("media.http.closeIdleConnections", false);

	public ZalmeRioServerHttpClientCommunication() {
		super();
	}

	@Override
	public void connect() throws Exception {
		// The client is assigned before super.connect runs, so it is already in place during the
		// inherited connect.
		client = createHttpClient();
		super.connect();
	}

	protected HttpClient createHttpClient() {
		HttpClient result = new HttpClient();
		// A timeout of zero or less leaves the library default in place.
		if (getConnectionTimeout() > 0 || getReadTimeout() > 0) {
			HttpParams params = result.getParams();
			if (getConnectionTimeout() > 0) {
				params.setIntParameter("http.connection.timeout", getConnectionTimeout());
			}
			if (getReadTimeout() > 0) {
				params.setIntParameter("http.socket.timeout", getReadTimeout());
			}
			
		}
		if (closeIdleConnections) {
			// Synchronized and returns early once the thread exists, so concurrent callers start
			// at most one thread.
			createIdleConnection();
			if (idleConnectionThread != null) {
				idleConnectionThread.addConnectionManager(result
						.getHttpConnectionManager());
			}
		}
		
		return result;
	}

	protected static synchronized void createIdleConnection() {
		if (idleConnectionThread != null) {
			return;
		}
		idleConnectionThread = new IdleConnectionTimeoutThread();
		// Non-daemon, so the JVM keeps running until shutdown is called.
		idleConnectionThread.setDaemon(false);
		long idleConnectionTimeout = Configuration.getInstance()
				.getPropertiesManager()
				.getPropertyAsInt("media.http.idleConnectionTimeout", 3000);
		// A negative configured value leaves the thread's own setting; by default connections idle
		// for 3000 ms are closed, checked every 1000 ms.
		if (idleConnectionTimeout >= 0) {
			idleConnectionThread.setConnectionTimeout(idleConnectionTimeout);
		}
		long idleTimeoutInterval = Configuration.getInstance()
				.getPropertiesManager()
				.getPropertyAsInt("media.http.idleTimeoutInterval", 1000);
		if (idleTimeoutInterval >= 0) {
			idleConnectionThread.setTimeoutInterval(idleTimeoutInterval);
		}

		idleConnectionThread.start();
	}

	@Override
	public void close() {
		super.close();
		HttpClient client = this.client;
		// Pooled subclasses share one client, so they skip this to keep it open for other users.
		if (client != null && !isPool()) {			
			if (closeIdleConnections && idleConnectionThread != null) {
				idleConnectionThread.removeConnectionManager(client.getHttpConnectionManager());
			}
			// A zero idle time closes every connection that is idle right now.
			client.getHttpConnectionManager().closeIdleConnections(0);
		}
	}

	protected boolean isPool() {
		return false;
	}

	/**
	 * Stops only this class's static thread; the pool subclass hides this with its own shutdown
	 * for its own threads.
	 */
	public static void shutdown() {
		if (idleConnectionThread != null) {
			idleConnectionThread.shutdown();
		}
	}

	@Override
	public ZalmeRioMessageExecuter createZalmeRioMessageExecuter() {
		ZalmeRioServerHttpMessageExecuter exe = new ZalmeRioServerHttpMessageExecuter(
				this);
		exe.setWriteExceptions(isWriteErrors());
		return exe;
	}

	public ZalmeRioServerHttpClientCommunication(Properties prop) {
		super(prop);
	}

	public HttpClient getClient() {
		return client;
	}

	public void setClient(HttpClient client) {
		this.client = client;
	}

}
