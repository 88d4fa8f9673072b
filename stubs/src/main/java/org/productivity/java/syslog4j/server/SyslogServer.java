// Stand-in for org.productivity.java.syslog4j.server.SyslogServer of syslog4j 0.9.46 (only 0.9.30 is served): it shadows the jar's class, so it keeps every member of 0.9.30 and adds destroyInstance() of 0.9.46, which this tree calls.
package org.productivity.java.syslog4j.server;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.productivity.java.syslog4j.Syslog;
import org.productivity.java.syslog4j.SyslogConstants;
import org.productivity.java.syslog4j.SyslogRuntimeException;
import org.productivity.java.syslog4j.server.impl.net.tcp.TCPNetSyslogServerConfig;
import org.productivity.java.syslog4j.server.impl.net.udp.UDPNetSyslogServerConfig;

/**
 * The syslog servers of this process, each under its protocol name (kept in lower case). A "udp"
 * and a "tcp" server with default settings are defined from the start; a server runs once it is
 * asked for with {@link #getThreadedInstance(String)}.
 */
public class SyslogServer implements SyslogConstants {

	private static final long serialVersionUID = 1L;

	protected static final Map instances = new Hashtable();

	static {
		initialize();
	}

	private SyslogServer() {
	}

	public static final String getVersion() {
		return Syslog.getVersion();
	}

	public static final SyslogServerIF getInstance(String protocol) throws SyslogRuntimeException {
		String syslogProtocol = protocol.toLowerCase();
		SyslogServerIF syslogServer = (SyslogServerIF) instances.get(syslogProtocol);
		if (syslogServer == null) {
			throw new SyslogRuntimeException("No SyslogServer instance \"" + syslogProtocol
					+ "\": use \"udp\" or \"tcp\", or define it first with SyslogServer.createInstance(protocol, config)");
		}
		return syslogServer;
	}

	/**
	 * The server of the protocol, started on a thread of its own ("SyslogServer: " and the
	 * protocol) unless it has one already.
	 */
	public static final SyslogServerIF getThreadedInstance(String protocol) throws SyslogRuntimeException {
		SyslogServerIF syslogServer = getInstance(protocol);
		if (syslogServer.getThread() == null) {
			Thread thread = new Thread(syslogServer);
			thread.setName("SyslogServer: " + protocol);
			syslogServer.setThread(thread);
			thread.start();
		}
		return syslogServer;
	}

	public static final boolean exists(String protocol) {
		if (protocol == null || protocol.trim().length() == 0) {
			return false;
		}
		return instances.containsKey(protocol.toLowerCase());
	}

	/**
	 * Makes a server of the config's server class, initializes it with the protocol and the config
	 * and keeps it under the protocol name. It does not start it.
	 *
	 * @throws SyslogRuntimeException when the name is empty, the config is null, the name is taken
	 *         or the server class cannot be made
	 */
	public static final SyslogServerIF createInstance(String protocol, SyslogServerConfigIF config)
			throws SyslogRuntimeException {
		if (protocol == null || protocol.trim().length() == 0) {
			throw new SyslogRuntimeException("Instance protocol cannot be null or empty");
		}
		if (config == null) {
			throw new SyslogRuntimeException("SyslogServerConfig cannot be null");
		}
		String syslogProtocol = protocol.toLowerCase();
		synchronized (instances) {
			if (instances.containsKey(syslogProtocol)) {
				throw new SyslogRuntimeException("SyslogServer instance \"" + syslogProtocol + "\" already defined.");
			}
			SyslogServerIF syslogServer;
			try {
				syslogServer = (SyslogServerIF) config.getSyslogServerClass().getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException | ClassCastException e) {
				throw new SyslogRuntimeException(e);
			}
			syslogServer.initialize(syslogProtocol, config);
			instances.put(syslogProtocol, syslogServer);
			return syslogServer;
		}
	}

	public static final SyslogServerIF createThreadedInstance(String protocol, SyslogServerConfigIF config)
			throws SyslogRuntimeException {
		createInstance(protocol, config);
		return getThreadedInstance(protocol);
	}

	/**
	 * Shuts the server down and takes it out of the defined servers, so that its protocol name can
	 * be defined again.
	 */
	public static final void destroyInstance(SyslogServerIF syslogServer) throws SyslogRuntimeException {
		if (syslogServer == null) {
			return;
		}
		synchronized (instances) {
			instances.values().remove(syslogServer);
		}
		syslogServer.shutdown();
	}

	/**
	 * Defines the "udp" and the "tcp" server with default settings.
	 */
	public static synchronized void initialize() {
		createInstance(UDP, new UDPNetSyslogServerConfig());
		createInstance(TCP, new TCPNetSyslogServerConfig());
	}

	/**
	 * Shuts every server down and forgets them all.
	 */
	public static final synchronized void shutdown() throws SyslogRuntimeException {
		synchronized (instances) {
			for (Iterator i = instances.values().iterator(); i.hasNext();) {
				((SyslogServerIF) i.next()).shutdown();
			}
			instances.clear();
		}
	}

	public static void main(String[] args) throws Exception {
		SyslogServerMain.main(args);
	}
}
