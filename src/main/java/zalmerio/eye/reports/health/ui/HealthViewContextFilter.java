package zalmerio.eye.reports.health.ui;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Filter by modules, logs, applications and servers, where an empty set means no restriction.
 */
public class HealthViewContextFilter {

	private HashSet modules = new HashSet(),
				logs = new HashSet(),
				applications = new HashSet(),
				servers = new HashSet();
	
	private ArrayList allLogIds = new ArrayList();
		
	/**
	 * Constructs the default instance.
	 */
	public HealthViewContextFilter() {		
	}	
	/**
	 * Main set filter method
	 * @return true if a logFilter is actve
	 */
	public boolean isFilterActive() {
		return isFoldersAndLogsFilterActive() || isApplicationsFilterActive() || isServersFilterActive();
	}
	
	/**
	 * Has filter set for folders and logs
	 * @return
	 */
	public boolean isFoldersAndLogsFilterActive() {
		// Modules and logs count as one filter: either being non-empty turns it on.
		return modules.size()>0 || logs.size() > 0 ? true : false;
	}

	/**
	 * Has filter for application
	 * @return
	 */
	public boolean isApplicationsFilterActive() {
		return applications.size() >0 ? true : false;
	}
	
	public boolean isApplicationAccepted(String applicationId) {
		// An empty set accepts every application id.
		return applications.size() == 0 || applications.contains(applicationId);
	}
	
	/**
	 * Has filter for servers
	 * @return
	 */
	public boolean isServersFilterActive() {
		return servers.size()>0 ? true : false;
	}
	
	public boolean isServerAccepted(String serverId) {
		// An empty set accepts every server id.
		return servers.size() == 0 || servers.contains(serverId);
	}

	/**
	 * Getter of the property <tt>modules</tt>
	 * @return  Returns the modules.
	 * 
	 */
	public HashSet getModules() {
		return modules;
	}


	/**
	 * Setter of the property <tt>modules</tt>
	 * @param modules  The modules to set.
	 * 
	 */
	public void setModules(HashSet modules) {
		// Setters store the given set itself; a null set makes the size checks and equals throw.
		this.modules = modules;
	}

	/**
	 * add a module to the filter
	 * @param moduleId
	 */
	public void addModule(String moduleId) {
		this.modules.add(moduleId);
	}
	
	/**
	 * Getter of the property <tt>logs</tt>
	 * @return  Returns the logs.
	 * 
	 */
	public HashSet getLogs() {
		return logs;
	}


	/**
	 * Setter of the property <tt>logs</tt>
	 * @param logs  The logs to set.
	 * 
	 */
	public void setLogs(HashSet logs) {
		this.logs = logs;
	}

	/**
	 * add a log to the filter	
	 */
	public void addLog(String logId) {
		this.logs.add(logId);
	}
	/**
	 * Getter of the property <tt>applications</tt>
	 * @return  Returns the applications.
	 * 
	 */
	public HashSet getApplications() {
		return applications;
	}


	/**
	 * Setter of the property <tt>applications</tt>
	 * @param applications  The applications to set.
	 * 
	 */
	public void setApplications(HashSet applications) {
		this.applications = applications;
	}

	/**
	 * add a application to the filter	
	 */
	public void addApplication(String appId) {
		this.applications.add(appId);
	}
	/**
	 * Getter of the property <tt>servers</tt>
	 * @return  Returns the servers.
	 * 
	 */
	public HashSet getServers() {
		return servers;
	}


	/**
	 * Setter of the property <tt>servers</tt>
	 * @param servers  The servers to set.
	 * 
	 */
	public void setServers(HashSet servers) {
		this.servers = servers;
	}

	/**
	 * add a server to the filter
	 */
	public void addServer(String serverId) {
		this.servers.add(serverId);
	}

	/**
	 * Getter of the property <tt>allLogIds</tt>
	 * @return  Returns the allLogIds.
	 * 
	 */
	public ArrayList getAllLogIds() {
		return allLogIds;
	}


	/**
	 * Setter of the property <tt>allLogIds</tt>
	 * @param allLogIds  The allLogIds to set.
	 * 
	 */
	public void setAllLogIds(ArrayList allLogIds) {
		this.allLogIds = allLogIds;
	}
	
	public void addLogId(String logId) {
		allLogIds.add(logId);
	}
	
	/**
	 * Duplicates are kept, since allLogIds is a list.
	 */
	public void addAllLogIds(Set logIds) {
		this.allLogIds.addAll(logIds);
	}
	/**
	 * Clear all filters, set empty
	 */
	public void reset() {
		modules = new HashSet();
		logs = new HashSet();
		applications = new HashSet();
		servers = new HashSet();
	}
	
	
	/**
	 * allLogIds is not compared, so filters differing only there are equal. hashCode is not
	 * overridden.
	 */
	public boolean equals(Object other) {
		if (other == null) return false; 
		if (!(other instanceof HealthViewContextFilter)) return false;
		HealthViewContextFilter otherContextFilter = (HealthViewContextFilter) other;
		boolean modulesEquals = true;
		if (this.modules == null && otherContextFilter.getModules() != null) return false;
		// A null set here throws when the other's set is also null, since the check above returns
		// only when just the other is non-null.
		modulesEquals = this.modules.equals(otherContextFilter.getModules());
		boolean logsEquals = true;
		if (this.logs == null && otherContextFilter.getLogs() != null) return false;
		logsEquals = this.logs.equals(otherContextFilter.getLogs());
		boolean applicationsEquals = true;
		if (this.applications == null && otherContextFilter.getApplications() != null) return false;
		applicationsEquals = this.applications.equals(otherContextFilter.getApplications());
		boolean serversEquals = true;
		if (this.servers == null && otherContextFilter.getServers() != null) return false;
		serversEquals = this.servers.equals(otherContextFilter.getServers());
		return modulesEquals && logsEquals && applicationsEquals && serversEquals;
	}
}
