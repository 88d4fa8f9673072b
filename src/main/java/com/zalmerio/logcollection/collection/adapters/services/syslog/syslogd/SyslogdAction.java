/*
 * Wraps one raw syslogd action string; value, key and string form all return that text, and the
 * type is chosen from its leading characters.
 */
package com.zalmerio.logcollection.collection.adapters.services.syslog.syslogd;

import com.zalmerio.logcollection.collection.adapters.services.syslog.SyslogAction;

public class SyslogdAction implements SyslogAction {

	protected String action;

	public SyslogdAction() {

	}

	/**
	 * @param action
	 */
	public SyslogdAction(String action) {
		super();
		this.action = action;
	}

	public String getValue() {
		return action;
	}

	public String getShortSummary() {
		return null;
	}

	public String getSummary() {
		return null;
	}

	public void save() {

	}

	public void delete() {

	}

	public String getKey() {
		return action;
	}

	public String getType() {
		// The prefix picks the type: "-/var/log/messages" gives LogToFile and "@host" gives
		// RemoteLogging. Any text without an @, / or | prefix, such as "root", gives
		// LogToUsersScreen.
		if (action == null) return null;
		if (action.startsWith("@")) return "RemoteLogging";
		if (action.startsWith("/") || action.startsWith("-/")) return "LogToFile";
		if (action.startsWith("|") || action.startsWith("-|")) return "LogToPipe";
		return "LogToUsersScreen";
	}

	public String getStringRepresentation() {
		return action;
	}

}
