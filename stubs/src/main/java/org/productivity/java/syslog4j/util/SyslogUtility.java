// Stand-in for org.productivity.java.syslog4j.util.SyslogUtility of syslog4j 0.9.46 (only 0.9.30 is served): it shadows the jar's class, so it keeps every member of 0.9.30 that the jar's classes call and adds sleep() of 0.9.46, which this tree calls.
package org.productivity.java.syslog4j.util;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.productivity.java.syslog4j.SyslogCharSetIF;
import org.productivity.java.syslog4j.SyslogConstants;
import org.productivity.java.syslog4j.SyslogRuntimeException;

/**
 * Helpers of syslog4j: host names, facility and level names, text in a configured character set.
 */
public final class SyslogUtility implements SyslogConstants {

	private static final long serialVersionUID = 1L;

	private static final int[] FACILITIES = { FACILITY_KERN, FACILITY_USER, FACILITY_MAIL, FACILITY_DAEMON,
			FACILITY_AUTH, FACILITY_SYSLOG, FACILITY_LPR, FACILITY_NEWS, FACILITY_UUCP, FACILITY_CRON,
			FACILITY_AUTHPRIV, FACILITY_FTP, FACILITY_LOCAL0, FACILITY_LOCAL1, FACILITY_LOCAL2, FACILITY_LOCAL3,
			FACILITY_LOCAL4, FACILITY_LOCAL5, FACILITY_LOCAL6, FACILITY_LOCAL7 };

	private static final String[] FACILITY_NAMES = { "kern", "user", "mail", "daemon", "auth", "syslog", "lpr",
			"news", "uucp", "cron", "authpriv", "ftp", "local0", "local1", "local2", "local3", "local4", "local5",
			"local6", "local7" };

	/** Level names, indexed by level (LEVEL_EMERGENCY 0 ... LEVEL_DEBUG 7). */
	private static final String[] LEVEL_NAMES = { "EMERGENCY", "ALERT", "CRITICAL", "ERROR", "WARN", "NOTICE",
			"INFO", "DEBUG" };

	private SyslogUtility() {
	}

	public static final InetAddress getInetAddress(String host) throws SyslogRuntimeException {
		try {
			return InetAddress.getByName(host);
		} catch (UnknownHostException uhe) {
			throw new SyslogRuntimeException(uhe);
		}
	}

	/**
	 * @param syslogFacility a facility code as the FACILITY_ constants write it (the facility
	 *        number shifted left by 3)
	 * @return its lower-case name, or "UNKNOWN"
	 */
	public static final String getFacilityString(int syslogFacility) {
		for (int i = 0; i < FACILITIES.length; i++) {
			if (FACILITIES[i] == syslogFacility) {
				return FACILITY_NAMES[i];
			}
		}
		return "UNKNOWN";
	}

	/**
	 * @return the FACILITY_ code of a facility name in any case, or -1 for null or an unknown name
	 */
	public static final int getFacility(String facilityName) {
		if (facilityName == null) {
			return -1;
		}
		String name = facilityName.trim();
		for (int i = 0; i < FACILITY_NAMES.length; i++) {
			if (FACILITY_NAMES[i].equalsIgnoreCase(name)) {
				return FACILITIES[i];
			}
		}
		return -1;
	}

	/**
	 * @return the LEVEL_ value of a level name in any case, or -1 for null or an unknown name
	 */
	public static final int getLevel(String levelName) {
		if (levelName == null) {
			return -1;
		}
		String name = levelName.trim();
		for (int level = 0; level < LEVEL_NAMES.length; level++) {
			if (LEVEL_NAMES[level].equalsIgnoreCase(name)) {
				return level;
			}
		}
		return -1;
	}

	public static final String getLevelString(int level) {
		if (level < 0 || level >= LEVEL_NAMES.length) {
			return "UNKNOWN";
		}
		return LEVEL_NAMES[level];
	}

	public static final boolean isClassExists(String className) {
		try {
			Class.forName(className);
			return true;
		} catch (ClassNotFoundException cnfe) {
			return false;
		}
	}

	/**
	 * @return this machine's host name, or "unknown" where it cannot be found
	 */
	public static final String getLocalName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException uhe) {
			return "unknown";
		}
	}

	/**
	 * The text's bytes in the character set the holder names; in the platform's where that set is
	 * unknown.
	 */
	public static final byte[] getBytes(SyslogCharSetIF syslogCharSet, String data) {
		try {
			return data.getBytes(syslogCharSet.getCharSet());
		} catch (UnsupportedEncodingException uee) {
			return data.getBytes();
		}
	}

	/**
	 * The text of the bytes in the character set the holder names; in the platform's where that set
	 * is unknown.
	 */
	public static final String newString(SyslogCharSetIF syslogCharSet, byte[] dataBytes) {
		try {
			return new String(dataBytes, syslogCharSet.getCharSet());
		} catch (UnsupportedEncodingException uee) {
			return new String(dataBytes);
		}
	}

	/**
	 * Waits the given milliseconds. An interrupt ends the wait early and stays set on the thread.
	 */
	public static final void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException ie) {
			Thread.currentThread().interrupt();
		}
	}
}
