/*
 * Holds sets of known names by kind (columns, logs, hosts, account-level hosts, applications,
 * folders, log types, systems) plus the stamp the sets were built against. Every set is null until
 * a setter fills it, and getSources picks one set from a prefix string.
 */
package zalmerio.eye.search.query.parser.autocomplete;

import java.util.HashSet;

public class AutoCompleteSourcesCache {
	protected HashSet<String> columns = null;
	protected HashSet<String> logs = null;
	protected HashSet<String> hosts = null;
	protected HashSet<String> uniqueHosts = null;
	protected HashSet<String> apps = null;
	protected HashSet<String> folders = null;
	protected HashSet<String> logTypes = null;
	protected HashSet<String> systems = null;
	protected String logsQuery = null;
	/**
	 * -1 until set; the cache manager copies its need-to-update stamp here and writes -1 again
	 * when a build fails.
	 */
	protected long updateTimestamp = -1;

	public AutoCompleteSourcesCache() {

	}
	
	/**
	 * Matches the whole prefix including its dot. folder., app., application., meta., apptag.,
	 * server. and host. are compared with exact case, while logType., sourceType. and system.
	 * ignore case. Any other string falls through to the log set, so "Host." returns logs, not
	 * hosts. A null srcName throws NullPointerException, and the chosen set may itself be null.
	 */
	public HashSet<String> getSources(String srcName) {
		if(srcName.equals("folder.")) {
			return getFolders();
		} else if(srcName.equals("app.") || srcName.equals("application.") || srcName.equals("meta.") || srcName.equals("apptag.")) {
			return getApps();
		} else if(srcName.equals("server.") || srcName.equals("host.")) {
			return getHosts();
		} else if(srcName.equalsIgnoreCase("logType.") || srcName.equalsIgnoreCase("sourceType.")) {
			return getLogTypes();
		} else if(srcName.equalsIgnoreCase("system.")) {
			return getSystems();
		} else {
			return getLogs();
		}
	}

	public HashSet<String> getColumns() {
		return columns;
	}

	public void setColumns(HashSet<String> columns) {
		this.columns = columns;
	}

	public HashSet<String> getLogs() {
		return logs;
	}

	public void setLogs(HashSet<String> logs) {
		this.logs = logs;
	}

	public HashSet<String> getHosts() {
		return hosts;
	}

	public void setHosts(HashSet<String> hosts) {
		this.hosts = hosts;
	}

	public HashSet<String> getApps() {
		return apps;
	}

	public void setApps(HashSet<String> apps) {
		this.apps = apps;
	}

	public HashSet<String> getFolders() {
		return folders;
	}

	public void setFolders(HashSet<String> folders) {
		this.folders = folders;
	}

	public String getLogsQuery() {
		return logsQuery;
	}

	public void setLogsQuery(String logsQuery) {
		this.logsQuery = logsQuery;
	}

	public long getUpdateTimestamp() {
		return updateTimestamp;
	}

	public void setUpdateTimestamp(long updateTimestamp) {
		this.updateTimestamp = updateTimestamp;
	}

	public HashSet<String> getLogTypes() {
		return logTypes;
	}

	public void setLogTypes(HashSet<String> logTypes) {
		this.logTypes = logTypes;
	}
	
	public HashSet<String> getUniqueHosts() {
		return uniqueHosts;
	}

	public void setUniqueHosts(HashSet<String> uniqueHosts) {
		this.uniqueHosts = uniqueHosts;
	}

	public HashSet<String> getSystems() {
		return systems;
	}

	public void setSystems(HashSet<String> systems) {
		this.systems = systems;
	}
}
