// Stand-in for org.productivity.java.syslog4j.server.SyslogServerEventIF of syslog4j 0.9.46 (only 0.9.30 is served): the 0.9.30 interface (it shadows the jar's) with isHostStrippedFromMessage() of 0.9.46, written from its callers in this tree.
package org.productivity.java.syslog4j.server;

import java.util.Date;

import org.productivity.java.syslog4j.SyslogCharSetIF;

/**
 * One syslog message as a server received it, split into its parts.
 */
public interface SyslogServerEventIF extends SyslogCharSetIF {

	byte[] getRaw();

	int getFacility();

	void setFacility(int facility);

	Date getDate();

	void setDate(Date date);

	int getLevel();

	void setLevel(int level);

	String getHost();

	void setHost(String host);

	String getMessage();

	void setMessage(String message);

	/**
	 * Whether the host name was found at the head of the message and taken out of it into
	 * {@link #getHost()}. The events that the servers make (see
	 * org.productivity.java.syslog4j.server.impl.AbstractSyslogServer#createEvent) record it; an
	 * event that keeps no such record has taken nothing out of its message.
	 */
	default boolean isHostStrippedFromMessage() {
		return false;
	}
}
