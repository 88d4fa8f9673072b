/*
 * Serializable holder for shredder configuration. It keeps a flow info per log id, a set of log
 * ids per source, two optional sets of ignored sources, and separate filter managers for normal
 * queries and monitor queries. The add methods put entries into the live maps. The setters replace
 * whole collections, and the getters return the live objects rather than copies.
 */
package zalmerio.eye.shredder.conf.common;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import zalmerio.eye.shredder.conf.query.ShredderQueryLogFlowInfo;
import zalmerio.eye.shredder.impl.filter.ShredderFilterManager;

public class ShredderConfgurationRepository implements Serializable {

	private static final long serialVersionUID = 1443973249237615317L;

	/**
	 * Both ignore sets stay null until a setter is called, so readers must handle null.
	 */
	protected HashSet<String> ignoreMonitorSources = null; 
	protected HashSet<String> ignoreSources = null; 

	protected HashMap<String, ShredderQueryLogFlowInfo> logsToFlowsInfos = new HashMap<String, ShredderQueryLogFlowInfo>();

	protected HashMap<String, Set<String>> sourcesToLogs = new HashMap<String, Set<String>>();

	/**
	 * Each filter manager is created eagerly, so the getters return non-null until a setter
	 * replaces the manager.
	 */
	protected ShredderFilterManager filterManagerQueries = new ShredderFilterManager();
	protected ShredderFilterManager filterManagerMonitorQueries = new ShredderFilterManager();

	public HashSet<String> getIgnoreMonitorSources() {
		return ignoreMonitorSources;
	}

	public void setIgnoreMonitorSources(HashSet<String> ignoreMonitorSources) {
		this.ignoreMonitorSources = ignoreMonitorSources;
	}

	public HashSet<String> getIgnoreSources() {
		return ignoreSources;
	}

	public void setIgnoreSources(HashSet<String> ignoreSources) {
		this.ignoreSources = ignoreSources;
	}

	public void addLogToFlowInfo(String logId, ShredderQueryLogFlowInfo info){
		// put replaces any flow info already stored for the same logId.
		logsToFlowsInfos.put(logId, info);
	}


	public ShredderQueryLogFlowInfo getLogFlowInfo(String logId){

		return logsToFlowsInfos.get(logId);
	}

	public HashMap<String, ShredderQueryLogFlowInfo> getLogsToFlowsInfos() {
		return logsToFlowsInfos;
	}

	public void setLogsToFlowsInfos(HashMap<String, ShredderQueryLogFlowInfo> logsToFlowsInfos) {
		this.logsToFlowsInfos = logsToFlowsInfos;
	}

	public HashMap<String, Set<String>> getSourcesToLogs() {
		return sourcesToLogs;
	}

	public void setSourcesToLogs(HashMap<String, Set<String>> sourcesToLogs) {
		this.sourcesToLogs = sourcesToLogs;
	}	
	
	public void addSourceToLogs(String source, Set<String> set){
		// Replaces the set stored for the source instead of merging into it.
		sourcesToLogs.put(source, set);
	}

	public Set<String> getAllLogsBySource(String source){
		// Returns null both when no source has been registered and when this source is unknown.
		return sourcesToLogs.isEmpty() ? null : sourcesToLogs.get(source);
	}

	public ShredderFilterManager getFilterManagerQueries() {
		return filterManagerQueries;
	}

	public void setFilterManagerQueries(ShredderFilterManager filterManagerQueries) {
		this.filterManagerQueries = filterManagerQueries;
	}

	public ShredderFilterManager getFilterManagerMonitorQueries() {
		return filterManagerMonitorQueries;
	}

	public void setFilterManagerMonitorQueries(ShredderFilterManager monitorSourceFilterManager) {
		this.filterManagerMonitorQueries = monitorSourceFilterManager;
	}
}
