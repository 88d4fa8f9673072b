package zalmerio.syslog.server;

import java.io.IOException;
import java.net.ServerSocket;

import org.productivity.java.syslog4j.server.impl.net.tcp.TCPNetSyslogServer;
import org.productivity.java.syslog4j.server.impl.net.tcp.ssl.SSLTCPNetSyslogServer;
import org.productivity.java.syslog4j.server.impl.net.tcp.ssl.SSLTCPNetSyslogServerConfig;

/**
 * Configuration for the TCP syslog server; host and port left unset fall back to the base class
 * defaults. With TLS on, syslog4j's SSL server is used, with the key store of the JVM
 * (javax.net.ssl.keyStore). The read timeout and the limit of active sockets are kept here but the
 * syslog4j TCP server does not apply them.
 */
public class ZalmerioTCPNetSyslogServerConfig extends SSLTCPNetSyslogServerConfig {
	private static final long serialVersionUID = -3064245012361526717L;

	protected int timeout = 0;
	protected int maxActiveSockets = 0;
	protected byte maxActiveSocketsBehavior = 0;
	protected boolean useTls = false;

	public ZalmerioTCPNetSyslogServerConfig(int port) {
		this.port = port;
	}

	public ZalmerioTCPNetSyslogServerConfig(String host) {
		this.host = host;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public void setMaxActiveSockets(int maxActiveSockets) {
		this.maxActiveSockets = maxActiveSockets;
	}

	public void setMaxActiveSocketsBehavior(byte maxActiveSocketsBehavior) {
		this.maxActiveSocketsBehavior = maxActiveSocketsBehavior;
	}

	public void setUseTls(boolean useTls) {
		this.useTls = useTls;
	}

	/**
	 * Tells syslog4j which server class to instantiate for this configuration: the SSL server when
	 * TLS is on, the plain TCP server otherwise; each tells the handlers it started once it listens.
	 */
	public Class getSyslogServerClass() {
		return useTls ? SSLServer.class : Server.class;
	}

	/** syslog4j's TCP server, which calls handleInitialize once its server socket is open. */
	public static class Server extends TCPNetSyslogServer {
		protected ServerSocket createServerSocket() throws IOException {
			ServerSocket serverSocket = super.createServerSocket();
			handleInitialize(this);
			return serverSocket;
		}
	}

	/** syslog4j's SSL TCP server, which calls handleInitialize once its server socket is open. */
	public static class SSLServer extends SSLTCPNetSyslogServer {
		protected ServerSocket createServerSocket() throws IOException {
			ServerSocket serverSocket = super.createServerSocket();
			handleInitialize(this);
			return serverSocket;
		}
	}
}
