/*
 * Runs one search query over many logs in parallel and merges what comes back. search() has
 * createThreadsUtilization split the query's log ids: each local log gets its own single-log
 * searcher in one thread pool, while proxy logs are grouped by the remote node named in their
 * configuration, with one searcher per node in a second pool. Both pools are submitted before
 * either is awaited, so local and remote work overlap, and their results are merged afterwards.
 * While a search runs, the class is the handler of the query's job status, so getCurrentStatus
 * turns the local pool's started and completed searchers into progress text. stop and pause halt
 * both pools, and waitForPauseCompletion then waits briefly for started searchers to hand in
 * results.
 */
package zalmerio.eye.data.index.adapters.defaultadapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import zalmerio.config.Configuration;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.helpers.LogAdminHelper;
import zalmerio.eye.cloud.CloudMgr;
import zalmerio.eye.cloud.XplgNode;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.common.JobStatusHandler;
import zalmerio.eye.data.index.SearchResults;
import zalmerio.eye.data.index.adapters.defaultadapter.impl.SearchState;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.resource.OptimizedResourceConsumersQueue;
import zalmerio.eye.util.resource.ResourceConsumer;
import zalmerio.eye.util.resource.ResourceConsumptionInfo;
import zalmerio.eye.util.resource.ThreadsUtilization;

/**
 * The pool fields and the id maps are filled by createThreadsUtilization, so the getters that read
 * them return null until search has run.
 */
public class LogsSearcher implements JobStatusHandler
{
	protected LogSearchQuery searchQuery;
	protected UserContext userContext;
	protected String initiator;
	/**
	 * Handed to both pools as their job status, and read by getCurrentStatus when the query has no
	 * log ids.
	 */
	protected JobStatus status;
	/**
	 * Pool of local searchers, one per log id; it stays null when no local log could be queued.
	 */
	protected ThreadsUtilization threadsUtilization;
	/**
	 * Pool of remote searchers, one per remote node.
	 */
	protected ThreadsUtilization remoteLogsThreadsUtilization;
	/**
	 * Keyed by local log id; built by updateLbmIdsMaps from the per-node groups.
	 */
	protected java.util.HashMap<String, XplgNode> lbmIdsToXplgNodes;
	protected java.util.HashMap<String, String> lbmIdsToRemoteLbmIds;
	protected String[] awaitingSearchers = null;
	protected java.util.HashMap <String, SearchState> partialSearchers = null;
	
	boolean paused = false;
	/**
	 * Read from configuration once per instance, in milliseconds with a default of 1000; it bounds
	 * the polling in waitForPauseCompletion.
	 */
	protected long MAX_PAUSE_DELAY = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("logsSearcher.maxPauseDelay", 1000);
	
	/**
	 * Prints at most two decimal digits and drops trailing zeros, so 50.0 prints as "50" and
	 * 33.333 as "33.33".
	 */
	protected static final java.text.DecimalFormat decFormat;
	protected static final org.apache.log4j.Logger log = org.apache.log4j.Logger.getLogger(LogsSearcher.class);
	
	static
	{
		decFormat = new java.text.DecimalFormat("#.##");
	}
	
	/**
	 * Returns null when there is no query or the query has no log ids; otherwise it blocks until
	 * both pools finish.
	 */
	public SearchResults search()
	{
		if(searchQuery == null)
			return null;
		String[] logsIds = searchQuery.getLbmsIds();
		if(logsIds == null)
			return null;
		// The return value is ignored because the method stores both pools in fields, which the
		// steps below read.
		createThreadsUtilization();
		// Registering this object makes status requests on the query's job status come back to
		// getCurrentStatus while the search runs.
		if (searchQuery.getStatus() != null)
			searchQuery.getStatus().setStatusHandler(this);
		// Both pools are submitted before either is waited on; waiting on the local pool first
		// would keep the remote searches from starting until the local ones ended.
		if(threadsUtilization != null)
			threadsUtilization.submit();
		if(remoteLogsThreadsUtilization != null)
			remoteLogsThreadsUtilization.submit();
		if(threadsUtilization != null)
			threadsUtilization.waitForCompletion();
		if(remoteLogsThreadsUtilization != null)
			remoteLogsThreadsUtilization.waitForCompletion();
		SearchResults result = null;
		if(threadsUtilization != null)
		{
			ResourceConsumptionInfo info = threadsUtilization.getInfo();
			if(info instanceof LogSearchResourceConsumptionInfo)
			{
				result = ((LogSearchResourceConsumptionInfo)info).getSearchResults();
			}
		}
		if(remoteLogsThreadsUtilization != null)
		{
			ResourceConsumptionInfo info = remoteLogsThreadsUtilization.getInfo();
			if(info instanceof LogSearchResourceConsumptionInfo)
			{
				// The remote results are added into the local SearchResults object, so local hits
				// come first; with no local pool the remote results are returned on their own.
				if(result == null)
					result = ((LogSearchResourceConsumptionInfo)info).getSearchResults();
				else
				{
					SearchResults tmp = ((LogSearchResourceConsumptionInfo)info).getSearchResults();
					result.addResults(tmp);
				}
			}
		}
		// Unregistering keeps the status from calling into this searcher once the search is over.
		if (searchQuery.getStatus() != null)
			searchQuery.getStatus().setStatusHandler(null);
		return result;
	}
	
	/**
	 * Progress is the mean completion of the local pool's searchers over all requested log ids,
	 * scaled to the allowed maximum and capped at 100.
	 */
	@Override
	public String getCurrentStatus()
	{
		String[] lbmIds = searchQuery.getLbmsIds();
		HashMap<String, JobStatus> startedSearchers = getStartedSearchers();
		HashSet<String> completedSearchers = getCompletedSearchers();
		// A complex query tops out at DefaultSearcherHelper.INDEX_SEARCH_PERCENTAGE instead of
		// 100.
		double maxIndexSearchPercentage = searchQuery.isComplex() ? DefaultSearcherHelper.INDEX_SEARCH_PERCENTAGE : 100;
		
		if(lbmIds != null && lbmIds.length > 0)
		{
			double total = lbmIds.length;
			double count = 0;
			for(int i = 0; i < lbmIds.length; i++)
			{
				String lbmId = lbmIds[i];
				// Completed logs are checked first, so a finished log counts as exactly 1 even if
				// it is still in the started map.
				if(completedSearchers != null && completedSearchers.contains(lbmId))
				{
					count++;
				}
				else if(startedSearchers != null && startedSearchers.containsKey(lbmId))
				{
					JobStatus logSearcherStatus = startedSearchers.get(lbmId);
					if(logSearcherStatus != null)
					{
						// A started searcher at 40% adds 0.4; logs not yet started, or not tracked
						// by the local pool, add nothing.
						count += logSearcherStatus.getPrecentPosition() / 100;
					}
				}
			}
			// Example: four logs, one completed and one at 50%, give count 1.5; a simple query
			// then reports 1.5 * 100 / 4 = 37.5, shown as "Search in progress (37.5%)".
			double d = ((count * maxIndexSearchPercentage) / total);
			
			if (d > 100)
				d = 100;
			return (searchQuery != null && !searchQuery.isComplex()) ? "Search in progress (" + decFormat.format(d) + "%)" : "Executing query (completed " + decFormat.format(d) + "%)";
		}

		// With no log ids there is nothing to average, so the pool status's own text is returned.
		return (status == null ? null : status.getOriginalCurrentStatus());
	}
	
	/**
	 * These three accessors read only the local pool's consumption info and return null when that
	 * pool was never built.
	 */
	public Map getLogsToSearchResults()
	{
		if(threadsUtilization != null)
		{
			ResourceConsumptionInfo info = threadsUtilization.getInfo();
			if(info instanceof LogSearchResourceConsumptionInfo)
			{
				return ((LogSearchResourceConsumptionInfo)info).getLogsToSearchResults();
			}
		}
		return null;
	}
	
	public HashMap<String, JobStatus> getStartedSearchers()
	{
		if(threadsUtilization != null)
		{
			ResourceConsumptionInfo info = threadsUtilization.getInfo();
			if(info instanceof LogSearchResourceConsumptionInfo)
			{
				return ((LogSearchResourceConsumptionInfo)info).getStartedSearchers();
			}
		}
		return null;
	}
	
	public HashSet<String> getCompletedSearchers()
	{
		if(threadsUtilization != null)
		{
			ResourceConsumptionInfo info = threadsUtilization.getInfo();
			if(info instanceof LogSearchResourceConsumptionInfo)
			{
				return ((LogSearchResourceConsumptionInfo)info).getCompletedSearchers();
			}
		}
		return null;
	}
	
	/**
	 * Sets threadsUtilization and remoteLogsThreadsUtilization as side effects; the returned value
	 * is only the local pool, null when no local log was queued.
	 */
	protected ThreadsUtilization createThreadsUtilization()
	{
		// Gadget searches may lower this thread count below the engine default, never raise it.
		int numThreads = ThreadsUtilization.getMaxNumberOfThreads(null, "searchEngine", true);
		if (searchQuery != null && searchQuery.isGadgetSearch)
		{
			int maxSearchers = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("logsSearcher.gadget.maxSearchers", -1);
			double maxSearchersPerCpu = Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("logsSearcher.gadget.maxSearchersPerCpu", -1);
			
			if (maxSearchersPerCpu > 0)
			{
				// Example: 8 processors and 0.5 per processor give 4 searchers; the cast
				// truncates, so 4 processors at 0.1 gives 0, which is raised to 1.
				int searchers = (int) (Runtime.getRuntime().availableProcessors() * maxSearchersPerCpu);
				if (searchers == 0)
					searchers = 1;
				// When both settings are given, the smaller wins; a configured maxSearchers of 10
				// with 4 per-CPU searchers yields 4.
				if (maxSearchers == -1 || searchers < maxSearchers)
					maxSearchers = searchers;
			}
			if (maxSearchers > 0 && maxSearchers < numThreads)
				numThreads = maxSearchers;
		}
		
		SiteManagment mgmt = SiteManagment.getInstance();
		OptimizedResourceConsumersQueue q = new OptimizedResourceConsumersQueue();
		HashMap<String, XplgNode> xplgNodes = new HashMap<String, XplgNode>();
		HashMap<String, java.util.List<String>> xplgNodesLbmIds = new HashMap<String, java.util.List<String>>();
		HashMap<String, HashMap<String, String>> xplgNodesLbmIdsToRemoteLbmIds = new HashMap<String, HashMap<String, String>>();
		HashMap<String, HashMap<String, String>> xplgNodesRemoteLbmIdsToLbmIds = new HashMap<String, HashMap<String, String>>();
		String[] logsIds = searchQuery.getLbmsIds();
		
		boolean hasLocalLbms = false;
		// A log with no module member, or whose lookup throws, is skipped and gets no searcher in
		// either pool.
		for(int i = 0; i < logsIds.length; i++)
		{
			String lbmId = logsIds[i];
			try
			{
				ModuleMember mm = mgmt.getModuleMember(lbmId);
				if(mm == null)
					continue;
				
				String lbmType = mm.getLogType();
				// Proxy logs get no local searcher; they are grouped by remote node and searched
				// by the second pool.
				if(lbmType != null && lbmType.equals("PROXY_LOG_TYPE"))
				{
					updateRemoteLbmAccount(lbmId, xplgNodes, xplgNodesLbmIds, xplgNodesLbmIdsToRemoteLbmIds, xplgNodesRemoteLbmIdsToLbmIds);
					continue;
				}
			}
			catch (IOException e1)
			{
				log.error("Failed to fetch module member of log " + lbmId, e1);
				continue;
			}
			
			LogSearcher searcher = new LogSearcher();
			LogSearchQuery query = null;
			try
			{
				// Each local log searches its own clone of the query, limited to that one id and
				// given a fresh JobStatus, so progress is tracked per log; a clone failure skips
				// only that log.
				query = (LogSearchQuery) searchQuery.clone();
				query.setLbmsIds(new String[]{lbmId});
				query.setStatus(new JobStatus());
				searcher.setSearchQuery(query);
				searcher.init();;
				q.push(searcher);
				hasLocalLbms = true;
			}
			catch (CloneNotSupportedException e)
			{
				log.error("Failed to clone query " + searchQuery, e);
			}
		}
		// The pool is created only when at least one local searcher was queued.
		if(hasLocalLbms)
		{
			threadsUtilization = new ThreadsUtilization("searchEngine", numThreads, q);
			threadsUtilization.setJobStatus(status);
			LogSearchResourceConsumptionInfo logSearchResourceConsumptionInfo = new LogSearchResourceConsumptionInfo();
			// The count includes every requested id, proxy and skipped logs as well, not just the
			// ones queued here.
			logSearchResourceConsumptionInfo.setNumberOfLogs(logsIds.length);
			threadsUtilization.setInfo(logSearchResourceConsumptionInfo);
		}
		if(xplgNodes != null && xplgNodes.size() > 0)
		{
			OptimizedResourceConsumersQueue qr = new OptimizedResourceConsumersQueue();
			// The try covers the whole loop, so one clone failure leaves no remote pool at all and
			// the id maps unchanged.
			try
			{
				Iterator<String> it = xplgNodes.keySet().iterator();
				LogSearchQuery query = null;
				while(it.hasNext())
				{
					String xplgNodeId = it.next();
					XplgNode xplgNode = xplgNodes.get(xplgNodeId);
					List<String> xplgNodeLbmIds = xplgNodesLbmIds.get(xplgNodeId);
					// A node whose logs all lacked a remoteLogId still gets a searcher, with an
					// empty id array.
					String[] lbmIds = xplgNodeLbmIds.toArray(new String[xplgNodeLbmIds.size()]);
					java.util.HashMap<String, String> lbmIdsToRemoteLbmIds = xplgNodesLbmIdsToRemoteLbmIds.get(xplgNodeId);
					java.util.HashMap<String, String> remoteLbmIdsToLbmIds = xplgNodesRemoteLbmIdsToLbmIds.get(xplgNodeId);
					query = (LogSearchQuery) searchQuery.clone();
					query.setLbmsIds(lbmIds);
					LogSearcher searcher = new LogSearcher();
					searcher.setSearchQuery(query);
					searcher.setXplgNode(xplgNode);
					searcher.setLbmIdsToRemoteLbmIds(lbmIdsToRemoteLbmIds);
					searcher.setRemoteLbmIdsToLbmIds(remoteLbmIdsToLbmIds);
					qr.push(searcher);
				}
				remoteLogsThreadsUtilization = new ThreadsUtilization("searchEngine", numThreads, qr);
				remoteLogsThreadsUtilization.setJobStatus(status);
				LogSearchResourceConsumptionInfo logSearchResourceConsumptionInfo = new LogSearchResourceConsumptionInfo();
				logSearchResourceConsumptionInfo.setNumberOfLogs(logsIds.length);
				remoteLogsThreadsUtilization.setInfo(logSearchResourceConsumptionInfo);
				// Runs only after every remote searcher was queued, so the id maps describe the
				// nodes actually being searched.
				updateLbmIdsMaps(xplgNodes, xplgNodesLbmIds, xplgNodesLbmIdsToRemoteLbmIds);
			}
			catch (CloneNotSupportedException e)
			{
				log.error("Failed to clone query " + searchQuery, e);
			}
		}
		return threadsUtilization;
	}
	
	/**
	 * Flattens the per-node groups into maps keyed by local log id; when the grouping is empty,
	 * the existing fields are kept.
	 */
	protected void updateLbmIdsMaps(HashMap<String, XplgNode> xplgNodes, HashMap<String, List<String>> xplgNodesLbmIds, HashMap<String, HashMap<String, String>> xplgNodesLbmIdsToRemoteLbmIds)
	{
		HashMap<String, XplgNode> lbmIdsToXplgNodes = new HashMap<String, XplgNode>();
		HashMap<String, String> lbmIdsToRemoteLbmIds = new HashMap<String, String>();
		if(xplgNodesLbmIds != null && xplgNodesLbmIds.size() > 0)
		{
			lbmIdsToXplgNodes = new HashMap<String, XplgNode>();
			Iterator<Map.Entry<String, java.util.List<String>>> it = xplgNodesLbmIds.entrySet().iterator();
			while(it.hasNext())
			{
				Map.Entry<String, List<String>> entry = it.next();
				String xplgNodeId = entry.getKey();
				XplgNode xplgNode = xplgNodes.get(xplgNodeId);
				if(xplgNode != null)
				{
					java.util.List<String> lbmIds = entry.getValue();
					if(lbmIds != null && lbmIds.size() > 0)
					{
						for(int i = 0; i < lbmIds.size(); i++)
						{
							String lbmId = lbmIds.get(i);
							// A log id listed under two nodes maps to whichever node the HashMap
							// iterates last.
							lbmIdsToXplgNodes.put(lbmId, xplgNode);
						}
					}
				}
				HashMap<String, String> xplgNodeLbmIdsToRemoteLbmIds = xplgNodesLbmIdsToRemoteLbmIds.get(xplgNodeId);
				if(xplgNodeLbmIdsToRemoteLbmIds != null)
					lbmIdsToRemoteLbmIds.putAll(xplgNodeLbmIdsToRemoteLbmIds);
			}
			
			this.lbmIdsToXplgNodes = lbmIdsToXplgNodes;
			this.lbmIdsToRemoteLbmIds = lbmIdsToRemoteLbmIds;
		}
	}

	/**
	 * Adds logId to the groups of its remote node, creating the node's entry and empty maps on
	 * first sight. A log with no browser element, data builder or RemoteZalmerio element is left out
	 * without notice.
	 */
	public static void updateRemoteLbmAccount(String logId, HashMap<String, XplgNode> xplgNodes, HashMap<String, List<String>> xplgNodesLbmIds, HashMap<String, HashMap<String, String>> xplgNodesLbmIdsToRemoteLbmIds, HashMap<String, HashMap<String, String>> xplgNodesRemoteLbmIdsToLbmIds)
	{
		org.w3c.dom.Element e = LogAdminHelper.getBrowserElem(logId);
		if(e != null)
		{
			org.w3c.dom.Element builderElem = zalmerio.eye.util.XMLUtil.getFirstElementByTagName(e, "DataBuilder");
			if(builderElem != null)
			{
				org.w3c.dom.Element elem = zalmerio.eye.util.XMLUtil.getFirstElementByTagName(builderElem, "RemoteZalmerio");
				if(elem != null)
				{
					CloudMgr cmgr = SiteManagment.getInstance().getCloudMgr();
					XplgNode node = null;
					
					// Reads remoteAccountId first and uses remoteZalmeRioId only when the first is
					// missing or empty.
					String remoteZalmeRioId = zalmerio.eye.util.XMLUtil.getAttribute(elem, "remoteAccountId", null);
					if(remoteZalmeRioId == null || remoteZalmeRioId.length() == 0) //fall back to the alternative attribute name
					{
						remoteZalmeRioId = zalmerio.eye.util.XMLUtil.getAttribute(elem, "remoteZalmeRioId", null);
					}
					// Each node is resolved and given its empty groups only the first time its id
					// is seen; later logs of the same node reuse those entries.
					if(remoteZalmeRioId != null && remoteZalmeRioId.length() > 0 && !xplgNodes.containsKey(remoteZalmeRioId))
					{
						node = cmgr.getNodeById(remoteZalmeRioId);
						if (node == null) //build the node from the element's own attributes
						{
							String host = zalmerio.eye.util.XMLUtil.getAttribute(elem, "host", "");
							String port = zalmerio.eye.util.XMLUtil.getAttribute(elem, "port", "");
							String protocol = zalmerio.eye.util.XMLUtil.getAttribute(elem, "protocol", "http");
							// Unlike the other attributes this one has no default; a DOM element
							// returns an empty string for an absent attribute.
							String context = elem.getAttribute("context");
							node = new XplgNode();
							node.setHost(host);
							node.setPort(port);
							node.setCommType(protocol);
							node.setContext(context);
							node.setId(remoteZalmeRioId);
						}
						xplgNodes.put(remoteZalmeRioId, node);
						xplgNodesLbmIds.put(remoteZalmeRioId, new ArrayList<String>());
						xplgNodesLbmIdsToRemoteLbmIds.put(remoteZalmeRioId, new HashMap<String, String>());
						xplgNodesRemoteLbmIdsToLbmIds.put(remoteZalmeRioId, new HashMap<String, String>());
					}
					// A log is recorded only when remoteLogId is non-empty; its node's entry may
					// already exist with no logs.
					String remoteLogId = zalmerio.eye.util.XMLUtil.getAttribute(elem, "remoteLogId", null);
					if(remoteLogId != null && remoteLogId.length() > 0)
					{
						// When no node id was found, these lookups return null and the null checks
						// drop the log.
						List<String> logIds = xplgNodesLbmIds.get(remoteZalmeRioId);
						if(logIds != null)
							logIds.add(logId);
						HashMap<String, String> lbmIdsToRemoteLbmIds = xplgNodesLbmIdsToRemoteLbmIds.get(remoteZalmeRioId);
						if(lbmIdsToRemoteLbmIds != null)
							lbmIdsToRemoteLbmIds.put(logId, remoteLogId);
						HashMap<String, String> remoteLbmIdsToLbmIds = xplgNodesRemoteLbmIdsToLbmIds.get(remoteZalmeRioId);
						if(remoteLbmIdsToLbmIds != null)
							remoteLbmIdsToLbmIds.put(remoteLogId, logId);
					}
				}
			}
		}
	}
	
	/**
	 * Stopping either pool does not wait for it; search returns once its waits on the pools end.
	 */
	public void stop()
	{
		if(threadsUtilization != null)
			threadsUtilization.stop();
		if(remoteLogsThreadsUtilization != null)
			remoteLogsThreadsUtilization.stop();
	}
	
	/**
	 * Stops both pools the same way stop does, but first sets the flag that waitForPauseCompletion
	 * needs.
	 */
	public void pause()
	{
		setPaused(true);
		if(threadsUtilization != null)
			threadsUtilization.stop();
		if(remoteLogsThreadsUtilization != null)
			remoteLogsThreadsUtilization.stop();
	}
	
	/**
	 * Acts only after pause and only on the local pool; it returns at once when that pool or its
	 * maps are absent.
	 */
	public void waitForPauseCompletion()
	{
		if (paused && threadsUtilization != null)
		{
			ResourceConsumptionInfo info = threadsUtilization.getInfo();
			if(info instanceof LogSearchResourceConsumptionInfo)
			{
				LogSearchResourceConsumptionInfo logSearchResourceConsumptionInfo = (LogSearchResourceConsumptionInfo) info;
				java.util.HashMap<String, JobStatus> startedSearchers = logSearchResourceConsumptionInfo.getStartedSearchers();
				java.util.Map logsToSearchResults = logSearchResourceConsumptionInfo.getLogsToSearchResults();
				if (startedSearchers != null && logsToSearchResults != null)
				{
					// The started count is taken once, so searchers that start during the wait do
					// not raise the target.
					int size = startedSearchers.size();
					long start = System.currentTimeMillis();
					// Polls every 50 ms, about 20 times for the default 1000 ms, and stops early
					// once every started searcher has an entry in the results map; an interrupt is
					// ignored and polling goes on.
					while((System.currentTimeMillis() - start) < MAX_PAUSE_DELAY && (logsToSearchResults.size() != size))
					{
						try
						{
							Thread.sleep(50);
						}
						catch (InterruptedException e)
						{
						}
						logsToSearchResults = logSearchResourceConsumptionInfo.getLogsToSearchResults();
					}
				}
			}
		}
	}
	
	public boolean hasXplgNodeId(String lbmId)
	{
		return (lbmIdsToXplgNodes != null && lbmIdsToXplgNodes.containsKey(lbmId));
	}
	
	public XplgNode getXplgNodeByLbmId(String lbmId)
	{
		if(lbmIdsToXplgNodes != null)
			return lbmIdsToXplgNodes.get(lbmId);
		return null;
	}
	
	/**
	 * Reads lbmIdsToXplgNodes, so it returns the node, the same value as getXplgNodeByLbmId.
	 */
	public XplgNode getRemoteLbmIdByLbmId(String lbmId)
	{
		if(lbmIdsToXplgNodes != null)
		{
			return lbmIdsToXplgNodes.get(lbmId);
		}
		return null;
	}
	
	/**
	 * Lists only the local pool's waiting consumers; null when no local pool was built.
	 */
	public List<ResourceConsumer> getAwaitingConsumers()
	{
		if(threadsUtilization != null)
		{
			return threadsUtilization.getAwaitingConsumers();
		}
		return null;
	}

	public LogSearchQuery getSearchQuery()
	{
		return searchQuery;
	}

	public void setSearchQuery(LogSearchQuery searchQuery)
	{
		this.searchQuery = searchQuery;
	}

	public UserContext getUserContext()
	{
		return userContext;
	}

	public void setUserContext(UserContext userContext)
	{
		this.userContext = userContext;
	}

	public String getInitiator()
	{
		return initiator;
	}

	public void setInitiator(String initiator)
	{
		this.initiator = initiator;
	}

	public HashMap<String, XplgNode> getLbmIdsToXplgNodes() 
	{
		return lbmIdsToXplgNodes;
	}

	public void setLbmIdsToXplgNodes(HashMap<String, XplgNode> lbmIdsToXplgNodes) 
	{
		this.lbmIdsToXplgNodes = lbmIdsToXplgNodes;
	}

	public HashMap<String, String> getLbmIdsToRemoteLbmIds() 
	{
		return lbmIdsToRemoteLbmIds;
	}

	public void setLbmIdsToRemoteLbmIds(HashMap<String, String> lbmIdsToRemoteLbmIds) 
	{
		this.lbmIdsToRemoteLbmIds = lbmIdsToRemoteLbmIds;
	}

	public String[] getAwaitingSearchers()
	{
		return awaitingSearchers;
	}

	public void setAwaitingSearchers(String[] awaitingSearchers)
	{
		this.awaitingSearchers = awaitingSearchers;
	}

	public HashMap<String, SearchState> getPartialSearchers()
	{
		return partialSearchers;
	}

	public void setPartialSearchers(HashMap<String, SearchState> partialSearchers)
	{
		this.partialSearchers = partialSearchers;
	}

	public boolean isPaused()
	{
		return paused;
	}

	public void setPaused(boolean paused)
	{
		this.paused = paused;
	}
	
	/**
	 * These progress getters return fixed values; this class reports progress only as the text
	 * from getCurrentStatus.
	 */
	@Override
	public long getPosition()
	{
		return 0;
	}

	@Override
	public long getTotalSize()
	{
		return 0;
	}
	
	@Override
	public double getPrecentPosition()
	{
		return -1;
	}
}
