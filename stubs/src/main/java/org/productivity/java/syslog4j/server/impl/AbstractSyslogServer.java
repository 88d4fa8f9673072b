// Stand-in for org.productivity.java.syslog4j.server.impl.AbstractSyslogServer of syslog4j 0.9.46 (only 0.9.30 is served): it shadows the jar's class, so it keeps every member of 0.9.30 that the jar's servers use and adds handleInitialize/handleEvent/handleException/handleDestroy of 0.9.46, which this tree calls.
package org.productivity.java.syslog4j.server.impl;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.util.List;

import org.productivity.java.syslog4j.SyslogCharSetIF;
import org.productivity.java.syslog4j.SyslogRuntimeException;
import org.productivity.java.syslog4j.server.SyslogServerConfigIF;
import org.productivity.java.syslog4j.server.SyslogServerEventHandlerIF;
import org.productivity.java.syslog4j.server.SyslogServerEventIF;
import org.productivity.java.syslog4j.server.SyslogServerIF;
import org.productivity.java.syslog4j.server.SyslogServerSessionEventHandlerIF;
import org.productivity.java.syslog4j.server.impl.event.SyslogServerEvent;
import org.productivity.java.syslog4j.server.impl.event.structured.StructuredSyslogServerEvent;
import org.productivity.java.syslog4j.util.SyslogUtility;

/**
 * The base of a syslog server: its protocol name, its config, its thread and its shutdown flag;
 * it makes the events of received messages and hands them, with the server's start, errors and
 * end, to the config's event handlers.
 */
public abstract class AbstractSyslogServer implements SyslogServerIF {

	protected String syslogProtocol = null;

	protected AbstractSyslogServerConfig syslogServerConfig = null;

	protected Thread thread = null;

	protected boolean shutdown = false;

	/**
	 * @throws SyslogRuntimeException when the config is not an {@link AbstractSyslogServerConfig}
	 */
	public void initialize(String protocol, SyslogServerConfigIF config) throws SyslogRuntimeException {
		this.syslogProtocol = protocol;
		try {
			this.syslogServerConfig = (AbstractSyslogServerConfig) config;
		} catch (ClassCastException cce) {
			throw new SyslogRuntimeException(cce);
		}
		initialize();
	}

	public String getProtocol() {
		return this.syslogProtocol;
	}

	public SyslogServerConfigIF getConfig() {
		return this.syslogServerConfig;
	}

	protected abstract void initialize() throws SyslogRuntimeException;

	/**
	 * Raises the shutdown flag that the server's loop watches.
	 */
	public void shutdown() throws SyslogRuntimeException {
		this.shutdown = true;
	}

	public Thread getThread() {
		return this.thread;
	}

	public void setThread(Thread thread) {
		this.thread = thread;
	}

	/**
	 * A structured (RFC 5424) message has a digit right after the closing '>' of its priority, its
	 * version.
	 */
	protected static boolean isStructuredMessage(SyslogCharSetIF syslogCharSet, byte[] receiveData) {
		String receiveDataString = SyslogUtility.newString(syslogCharSet, receiveData);
		int idx = receiveDataString.indexOf('>');
		return idx != -1 && receiveDataString.length() > idx + 1
				&& Character.isDigit(receiveDataString.charAt(idx + 1));
	}

	/**
	 * The event of a received message: structured where the config uses structured data and the
	 * message is structured, plain otherwise. The event records whether it took the host name out of
	 * its message ({@link SyslogServerEventIF#isHostStrippedFromMessage()}), and its facility is the
	 * facility number (user is 1), which the callers shift left by 3 to get a FACILITY_ code.
	 */
	protected static SyslogServerEventIF createEvent(SyslogServerConfigIF serverConfig, byte[] lineBytes,
			int lineBytesLength, InetAddress inetAddr) {
		if (serverConfig.isUseStructuredData() && isStructuredMessage(serverConfig, lineBytes)) {
			return new ReceivedStructuredEvent(lineBytes, lineBytesLength, inetAddr);
		}
		return new ReceivedEvent(lineBytes, lineBytesLength, inetAddr);
	}

	/**
	 * Tells the session event handlers of the config that the server starts.
	 */
	protected static void handleInitialize(SyslogServerIF syslogServer) {
		List eventHandlers = syslogServer.getConfig().getEventHandlers();
		for (int i = 0; i < eventHandlers.size(); i++) {
			Object eventHandler = eventHandlers.get(i);
			if (eventHandler instanceof SyslogServerSessionEventHandlerIF) {
				((SyslogServerSessionEventHandlerIF) eventHandler).initialize(syslogServer);
			}
		}
	}

	/**
	 * Hands the event to every event handler of the config; the session handlers are told the
	 * session and the sender's address too.
	 *
	 * @param session the session of a connection, null for UDP
	 * @param datagramPacket the packet the event came in, where the server has one (may be null)
	 */
	protected static void handleEvent(Object session, SyslogServerIF syslogServer, DatagramPacket datagramPacket,
			SyslogServerEventIF event) {
		SocketAddress socketAddress = datagramPacket != null ? datagramPacket.getSocketAddress() : null;
		List eventHandlers = syslogServer.getConfig().getEventHandlers();
		for (int i = 0; i < eventHandlers.size(); i++) {
			Object eventHandler = eventHandlers.get(i);
			if (eventHandler instanceof SyslogServerSessionEventHandlerIF) {
				((SyslogServerSessionEventHandlerIF) eventHandler).event(session, syslogServer, socketAddress, event);
			} else {
				((SyslogServerEventHandlerIF) eventHandler).event(syslogServer, event);
			}
		}
	}

	/**
	 * Tells the session event handlers of the config of an error of the server (a plain event
	 * handler hears only of events).
	 */
	protected static void handleException(Object session, SyslogServerIF syslogServer, SocketAddress socketAddress,
			Exception exception) {
		List eventHandlers = syslogServer.getConfig().getEventHandlers();
		for (int i = 0; i < eventHandlers.size(); i++) {
			Object eventHandler = eventHandlers.get(i);
			if (eventHandler instanceof SyslogServerSessionEventHandlerIF) {
				((SyslogServerSessionEventHandlerIF) eventHandler).exception(session, syslogServer, socketAddress,
						exception);
			}
		}
	}

	/**
	 * Tells the session event handlers of the config that the server has stopped.
	 */
	protected static void handleDestroy(SyslogServerIF syslogServer) {
		List eventHandlers = syslogServer.getConfig().getEventHandlers();
		for (int i = 0; i < eventHandlers.size(); i++) {
			Object eventHandler = eventHandlers.get(i);
			if (eventHandler instanceof SyslogServerSessionEventHandlerIF) {
				((SyslogServerSessionEventHandlerIF) eventHandler).destroy(syslogServer);
			}
		}
	}

	/**
	 * A plain event that records whether parsing took the host name out of the message and keeps
	 * its facility as the facility number.
	 */
	static class ReceivedEvent extends SyslogServerEvent {

		private static final long serialVersionUID = 1L;

		// set while the super constructor parses, so it has no initializer
		protected boolean hostStripped;

		ReceivedEvent(byte[] message, int length, InetAddress inetAddress) {
			super(message, length, inetAddress);
		}

		@Override
		protected void parsePriority() {
			super.parsePriority();
			// 0.9.30 keeps the FACILITY_ code (the number shifted left by 3)
			this.facility = this.facility >> 3;
		}

		@Override
		protected void parseHost() {
			String before = this.message;
			super.parseHost();
			this.hostStripped = before != null && this.message != null && this.message.length() < before.length();
		}

		@Override
		public boolean isHostStrippedFromMessage() {
			return this.hostStripped;
		}
	}

	/**
	 * A structured event that records whether parsing took the host name out of the message and
	 * keeps its facility as the facility number.
	 */
	static class ReceivedStructuredEvent extends StructuredSyslogServerEvent {

		private static final long serialVersionUID = 1L;

		// both set while the super constructor parses, so they have no initializer
		protected boolean hostStripped;

		private String messageBeforeHost;

		ReceivedStructuredEvent(byte[] message, int length, InetAddress inetAddress) {
			super(message, length, inetAddress);
		}

		@Override
		protected void parsePriority() {
			super.parsePriority();
			// 0.9.30 keeps the FACILITY_ code (the number shifted left by 3)
			this.facility = this.facility >> 3;
		}

		@Override
		protected void parseHost() {
			this.messageBeforeHost = this.message;
			super.parseHost();
		}

		/**
		 * Runs right after the host is parsed (and before the application name is taken out).
		 */
		@Override
		protected void parseApplicationName() {
			this.hostStripped = this.messageBeforeHost != null && this.message != null
					&& this.message.length() < this.messageBeforeHost.length();
			super.parseApplicationName();
		}

		@Override
		public boolean isHostStrippedFromMessage() {
			return this.hostStripped;
		}
	}
}
