// Stand-in for org.productivity.java.syslog4j.server.SyslogServerSessionEventHandlerIF of syslog4j 0.9.46, which the served 0.9.30 lacks; written from its callers in this tree.
package org.productivity.java.syslog4j.server;

import java.net.SocketAddress;

/**
 * An event handler that also hears of the server's start and stop and of each session (a
 * connection, or null for UDP). It is a 0.9.30 {@link SyslogServerEventHandlerIF}, so 0.9.30
 * servers accept it: their plain {@code event(server, event)} call is handed on to
 * {@link #event(Object, SyslogServerIF, SocketAddress, SyslogServerEventIF)} with no session and
 * no address.
 */
public interface SyslogServerSessionEventHandlerIF extends SyslogServerEventHandlerIF {

	void initialize(SyslogServerIF syslogServer);

	Object sessionOpened(SyslogServerIF syslogServer, SocketAddress socketAddress);

	void event(Object session, SyslogServerIF syslogServer, SocketAddress socketAddress, SyslogServerEventIF event);

	void exception(Object session, SyslogServerIF syslogServer, SocketAddress socketAddress, Exception exception);

	void sessionClosed(Object session, SyslogServerIF syslogServer, SocketAddress socketAddress, boolean timeout);

	void destroy(SyslogServerIF syslogServer);

	@Override
	default void event(SyslogServerIF syslogServer, SyslogServerEventIF event) {
		event(null, syslogServer, null, event);
	}
}
