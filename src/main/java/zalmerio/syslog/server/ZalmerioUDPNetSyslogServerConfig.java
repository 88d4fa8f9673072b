/*
 * Server configuration that names ZalmerioUDPNetSyslogServer as its server class and lets callers
 * set the inherited host and port.
 */
package zalmerio.syslog.server;

import org.productivity.java.syslog4j.server.impl.net.AbstractNetSyslogServerConfig;

public class ZalmerioUDPNetSyslogServerConfig  extends AbstractNetSyslogServerConfig {
	private static final long serialVersionUID = 8200426322675777562L;

	public ZalmerioUDPNetSyslogServerConfig() {
	}
	
	public ZalmerioUDPNetSyslogServerConfig(int port) {
		this.port = port;
	}
	
	public ZalmerioUDPNetSyslogServerConfig(String host) {
		this.host = host;
	}
	
	public ZalmerioUDPNetSyslogServerConfig(String host, int port) {
		this.host = host;
		this.port = port;
	}
	
	/**
	 * Tells the library which server class to create for this configuration.
	 */
	public Class getSyslogServerClass() {
		return ZalmerioUDPNetSyslogServer.class;
	}
}
