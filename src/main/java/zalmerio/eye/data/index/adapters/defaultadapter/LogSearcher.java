package zalmerio.eye.data.index.adapters.defaultadapter;

import java.util.HashMap;

import org.apache.log4j.Logger;

import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.cloud.XplgNode;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.index.SearchEngineManager;
import zalmerio.eye.data.index.SearchResults;
import zalmerio.eye.data.index.adapters.SearchAdapter;
import zalmerio.eye.remote.ProxyRemoteSearcher;
import zalmerio.eye.remote.com.HttpComManager;
import zalmerio.eye.util.resource.ResourceConsumer;
import zalmerio.eye.util.resource.ResourceConsumptionInfo;

/**
 * Searches the logs of one query as a unit of work of LogsSearcher's pools. A local searcher holds
 * a single log id and runs the default search adapter on it; a remote searcher (xplgNode set)
 * holds the logs of one remote node and asks that node for each of them by its remote log id,
 * then gives the results back their local ids. Results are put into the pool's
 * LogSearchResourceConsumptionInfo, per log and merged, and handed to the query's updater when it
 * takes no lower-level updates or the logs are remote.
 */
public class LogSearcher implements ResourceConsumer {

	protected final static Logger log = Logger.getLogger(LogSearcher.class);

	protected LogSearchQuery searchQuery;
	protected XplgNode xplgNode;
	protected HashMap<String, String> lbmIdsToRemoteLbmIds;
	protected HashMap<String, String> remoteLbmIdsToLbmIds;

	// the adapter of the running search, so that stop() can cancel it
	protected SearchAdapter searchAdapter;
	protected boolean stopped = false;
	protected boolean disposed = false;

	/**
	 * Takes a fresh default search adapter for a local search; a remote search builds its
	 * searchers when it runs. Returns false when no adapter is available.
	 */
	public boolean init() {
		if (xplgNode != null) {
			return true;
		}
		searchAdapter = SearchEngineManager.getInstance().getDefaultSearchAdapter();
		return searchAdapter != null;
	}

	@Override
	public void run(ResourceConsumptionInfo info) throws Exception {
		LogSearchResourceConsumptionInfo searchInfo = info instanceof LogSearchResourceConsumptionInfo ? (LogSearchResourceConsumptionInfo) info : null;
		if (searchQuery == null || searchQuery.getLbmsIds() == null || stopped || (searchInfo != null && searchInfo.isCancel())) {
			dispose();
			return;
		}
		try {
			if (xplgNode != null) {
				runRemote(searchInfo);
			} else {
				runLocal(searchInfo);
			}
		} finally {
			dispose();
		}
	}

	protected void runLocal(LogSearchResourceConsumptionInfo searchInfo) {
		if (searchAdapter == null && !init()) {
			log.error("No search adapter to search " + searchQuery);
			return;
		}
		SearchAdapter adapter = searchAdapter;
		String[] lbmIds = searchQuery.getLbmsIds();
		String lbmId = lbmIds.length == 1 ? lbmIds[0] : null;
		JobStatus status = searchQuery.getStatus();
		adapter.setResourceConsumptionInfo(searchInfo);
		if (status != null) {
			status.setStatusHandler(adapter);
		}
		if (searchInfo != null) {
			searchInfo.startSearch(lbmId, status);
		}
		SearchResults results = null;
		try {
			results = adapter.search(searchQuery);
		} catch (Exception e) {
			log.error("Failed to search " + searchQuery, e);
		} finally {
			if (status != null) {
				status.setStatusHandler(null);
			}
			// results (even partial ones of a stopped search) are put in before the search is
			// marked finished, so a pause sees every started log with its results
			addResults(searchInfo, lbmIds, results);
			if (searchInfo != null) {
				searchInfo.finishSearch(lbmId);
			}
		}
	}

	protected void runRemote(LogSearchResourceConsumptionInfo searchInfo) throws CloneNotSupportedException {
		String[] lbmIds = searchQuery.getLbmsIds();
		for (int i = 0; i < lbmIds.length && !stopped && (searchInfo == null || !searchInfo.isCancel()); i++) {
			String lbmId = lbmIds[i];
			String remoteLbmId = lbmIdsToRemoteLbmIds != null ? lbmIdsToRemoteLbmIds.get(lbmId) : null;
			if (remoteLbmId == null) {
				log.error("No remote log id for log " + lbmId + " on node " + xplgNode.getId());
				continue;
			}
			LogSearchQuery query = (LogSearchQuery) searchQuery.clone();
			query.setLbmsIds(new String[] { remoteLbmId });
			ProxyRemoteSearcher remoteSearcher = new ProxyRemoteSearcher(createHttpComManager(remoteLbmId), remoteLbmId);
			searchAdapter = remoteSearcher;
			SearchResults results = null;
			try {
				results = remoteSearcher.search(query);
			} catch (Exception e) {
				log.error("Failed to search remote log " + remoteLbmId + " on node " + xplgNode.getId(), e);
			}
			if (results instanceof LogSearchResults) {
				String localLbmId = remoteLbmIdsToLbmIds != null && remoteLbmIdsToLbmIds.get(remoteLbmId) != null ? remoteLbmIdsToLbmIds.get(remoteLbmId) : lbmId;
				remoteSearcher.replaceLbmIdInRemoteLogSearchResults((LogSearchResults) results, remoteLbmId, localLbmId, getLogName(localLbmId));
			}
			addResults(searchInfo, new String[] { lbmId }, results);
		}
	}

	protected HttpComManager createHttpComManager(String remoteLbmId) {
		HttpComManager comMgr = new HttpComManager();
		comMgr.setHost(xplgNode.getHost());
		comMgr.setPort(xplgNode.getPort());
		comMgr.setContext(xplgNode.getContext());
		comMgr.setProtocol(xplgNode.getContype());
		comMgr.setCompressTraffic(xplgNode.isCompressTraffic());
		comMgr.initCom(remoteLbmId);
		return comMgr;
	}

	protected String getLogName(String lbmId) {
		try {
			ModuleMember mm = SiteManagment.getInstance().getModuleMember(lbmId);
			if (mm != null) {
				return mm.getName();
			}
		} catch (Exception e) {
			log.error("Failed to fetch module member of log " + lbmId, e);
		}
		return lbmId;
	}

	/**
	 * Merges the results into the pool's results and records them per log (one log: the results
	 * as they are).
	 */
	protected void addResults(LogSearchResourceConsumptionInfo searchInfo, String[] lbmIds, SearchResults results) {
		if (searchInfo == null || !(results instanceof LogSearchResults)) {
			return;
		}
		LogSearchResults logResults = (LogSearchResults) results;
		synchronized (searchInfo) {
			searchInfo.getSearchResults().addResults(logResults);
		}
		if (lbmIds.length == 1) {
			searchInfo.addLogToSearchResults(lbmIds[0], logResults);
		} else {
			HashMap perLog = logResults.getLogsSearchToResults();
			for (int i = 0; i < lbmIds.length; i++) {
				Object o = perLog != null ? perLog.get(lbmIds[i]) : null;
				if (o instanceof LogSearchResults) {
					searchInfo.addLogToSearchResults(lbmIds[i], (LogSearchResults) o);
				}
			}
		}
		// without per-segment updates (a complex user search, or a remote log, whose node sends none), the query's updater gets each log's results here
		if (searchQuery.getUpdater() != null && (!searchQuery.isAllowLowerLevelUpdate() || xplgNode != null)) {
			searchQuery.getUpdater().update(logResults);
		}
	}

	@Override
	public void stop() {
		stopped = true;
		SearchAdapter adapter = searchAdapter;
		if (adapter != null) {
			adapter.cancel();
		}
	}

	@Override
	public void dispose() {
		if (disposed) {
			return;
		}
		searchAdapter = null;
		disposed = true;
	}

	public LogSearchQuery getSearchQuery() {
		return searchQuery;
	}

	public void setSearchQuery(LogSearchQuery searchQuery) {
		this.searchQuery = searchQuery;
	}

	public XplgNode getXplgNode() {
		return xplgNode;
	}

	public void setXplgNode(XplgNode xplgNode) {
		this.xplgNode = xplgNode;
	}

	public HashMap<String, String> getLbmIdsToRemoteLbmIds() {
		return lbmIdsToRemoteLbmIds;
	}

	public void setLbmIdsToRemoteLbmIds(HashMap<String, String> lbmIdsToRemoteLbmIds) {
		this.lbmIdsToRemoteLbmIds = lbmIdsToRemoteLbmIds;
	}

	public HashMap<String, String> getRemoteLbmIdsToLbmIds() {
		return remoteLbmIdsToLbmIds;
	}

	public void setRemoteLbmIdsToLbmIds(HashMap<String, String> remoteLbmIdsToLbmIds) {
		this.remoteLbmIdsToLbmIds = remoteLbmIdsToLbmIds;
	}
}
