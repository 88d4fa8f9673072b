/*
 * Holds the module, log, application and server ids that a search is limited to, along with a
 * separate set of modules to include and a list of log ids. An empty set means no limit for that
 * kind of id: the is...FilterActive methods report whether a set is non-empty, and the
 * is...Accepted methods accept any id while their set is empty. The getters and setters hand sets
 * over by reference, so the filter and its callers share them, and equality looks at the four
 * limit sets only.
 */
package zalmerio.eye.search;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class SearchContextFilter {
	private HashSet modules = new HashSet(); //modules accepted for the search
	/**
	 * Not counted by isFilterActive or isFoldersAndLogsFilterActive, not cleared by reset and not
	 * compared by equals.
	 */
	private HashSet modulesToInclude = new HashSet();
	private HashSet logs = new HashSet(); //list of logs accepted for the search
	private HashSet applications = new HashSet(); //list of applications accepted for the search
	private HashSet servers = new HashSet(); //list of servers accepted for the search
	
	/**
	 * Unlike the sets, this is an ordered list that keeps duplicates, and reset leaves it
	 * unchanged.
	 */
	private ArrayList allLogIds = new ArrayList();
	
	public boolean isFilterActive() {
		return isFoldersAndLogsFilterActive() || isApplicationsFilterActive() || isServersFilterActive();
	}
	
	public boolean isFoldersAndLogsFilterActive() {
		return modules.size() > 0 || logs.size() > 0;
	}
	
	public boolean isApplicationsFilterActive() {
		return applications.size() > 0;
	}
	/**
	 * An empty set accepts every id, so "a1" passes while no applications are added; once one is
	 * added, only listed ids pass.
	 */
	public boolean isApplicationAccepted(String applicationId) {
		return applications.size() == 0 || applications.contains(applicationId);
	}
	
	public boolean isServersFilterActive() {
		return servers.size() > 0;
	}
	public boolean isServerAccepted(String serverId) {
		return servers.size() == 0 || servers.contains(serverId);
	}
	
	public HashSet getModules() {
		return modules;
	}
	/**
	 * Stores the caller's set itself rather than a copy, so later addModule calls also change that
	 * set; the other setters share their sets the same way.
	 */
	public void setModules(HashSet modules) {
		this.modules = modules;
	}
	public void addModule(String moduleId) {
		this.modules.add(moduleId);
	}
	public HashSet getModulesToInclude() {
		return modulesToInclude;
	}
	public void setModulesToInclude(HashSet modulesToInclude) {
		this.modulesToInclude = modulesToInclude;
	}
	public HashSet getLogs() {
		return logs;
	}
	public void setLogs(HashSet logs) {
		this.logs = logs;
	}
	public void addLog(String logId) {
		this.logs.add(logId);
	}
	
	public HashSet getApplications() {
		return applications;
	}
	public void setApplications(HashSet applications) {
		this.applications = applications;
	}
	public void addApplication(String applicationId) {
		this.applications.add(applicationId);
	}
	public HashSet getServers() {
		return servers;
	}
	public void setServers(HashSet servers) {
		this.servers = servers;
	}
	public void addServer(String serverId) {
		this.servers.add(serverId);
	}

	public ArrayList getAllLogIds() {
		return allLogIds;
	}
	public void setAllLogIds(ArrayList allLogIds) {
		this.allLogIds = allLogIds;
	}
	public void addLogId(String logId) {
		allLogIds.add(logId);
	}
	public void addAllLogIds(Set logIds) {
		allLogIds.addAll(logIds);
	}

	
	/**
	 * Replaces the four sets with new ones instead of clearing them, so sets taken earlier from
	 * the getters or passed to the setters keep their contents.
	 */
	public void reset() {
		this.modules = new HashSet();
		this.logs = new HashSet();
		this.applications = new HashSet();
		this.servers = new HashSet();
	}
	
	
	
    /**
     * Sets are compared by content through HashSet.equals, so two filters holding the same ids in
     * a different insertion order are equal.
     */
    @Override
    public boolean equals(Object other) {
        if (other == null) return false;
        if(!(other instanceof SearchContextFilter)) return false;
        SearchContextFilter otherContextFilter = (SearchContextFilter) other;
        
        boolean modulesEquals = true;
        if(modules == null && otherContextFilter.getModules() != null) return false;
        modulesEquals = modules.equals(otherContextFilter.getModules());
        
        boolean logsEquals = true;
        if(logs == null && otherContextFilter.getLogs() != null) return false;
        logsEquals = logs.equals(otherContextFilter.getLogs());
        
        boolean applicationsEquals = true;
        if(applications == null  && otherContextFilter.getApplications() != null) return false;
        applicationsEquals = applications.equals(otherContextFilter.getApplications());
        
        boolean serversEquals = true;
        if(servers == null && otherContextFilter.getServers() != null) return false;
        serversEquals = servers.equals(otherContextFilter.getServers());
        
        return modulesEquals && logsEquals && applicationsEquals && serversEquals;
	}
	
	
	
}
