/*
 * Turns one search query into a chain of flow infos and records it per log source.
 * buildShederInfos filters and parses the query, picks the logs, and groups logs that share a
 * per-source query; addShredderQueryInfo then chains a simple search node, a computation node and
 * a current node. For each log, the chain's root is either handed to the optimization cache or
 * wrapped in a log-level node and merged into the repository, with the source key recorded on it.
 * Most strings pass through getStringValueFromCache before they are stored.
 */
package zalmerio.eye.shredder.conf.builder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.admin.helpers.SearchEngineAdminHelper;
import zalmerio.eye.search.SearchQueryParseResponse;
import zalmerio.eye.search.SearchUtil;
import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.query.ComplexSearchQuery;
import zalmerio.eye.search.query.ComputationComplexQuery;
import zalmerio.eye.shredder.conf.cache.ShredderOptimizationCache;
import zalmerio.eye.shredder.conf.common.ShredderConfgurationRepository;
import zalmerio.eye.shredder.conf.query.ShredderQueryFlowInfo;
import zalmerio.eye.shredder.conf.query.ShredderQueryInfo;
import zalmerio.eye.shredder.conf.query.ShredderQueryLogFlowInfo;
import zalmerio.eye.shredder.conf.query.simple.ShredderQueryComplexQueryInfo;
import zalmerio.eye.shredder.conf.query.simple.ShredderQueryIndexSummaryInfo;
import zalmerio.eye.shredder.conf.query.simple.ShredderQueryLogInfo;
import zalmerio.eye.shredder.conf.query.simple.ShredderQuerySearchInfo;
import zalmerio.eye.shredder.impl.filter.ShredderFilterManager;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.StringUtil;

/**
 * Builds shredder query flow infos from search queries
 */
public class ShredderQueryInfoBuilder 
{
	/**
	 * new flow info merge feature flag
	 */
	public static final boolean NEW_FLOW_INFO_MERGE = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("data.consumer.shredder.newFlowInfoMergeEnabled.enabled", true);
	
	/**
	 * logger
	 */
	protected Logger log = Logger.getLogger(this.getClass());
	
	/**
	 * repository
	 */
	protected ShredderConfgurationRepository repository;
	/**
	 * logsToFlowsInfos
	 */
	protected HashMap<String, ShredderQueryFlowInfo> logsToFlowsInfos = new HashMap<String, ShredderQueryFlowInfo>();
	
	/**
	 * set the data repository type on query infos
	 */
	protected boolean SPLIT_TO_REPOSITORY_TYPES = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("data.consumer.shredder.splitToRepositoryTypes", true);
	
	/**
	 * When on, the parsed complex query's cache key is passed to the optimization cache as the
	 * search key.
	 */
	protected boolean USE_LOG_QUERY_AS_KEY = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("data.consumer.shredder.useLogQueryAsKey", true);
	
	/**
	 * When off, sources of type "Verifier" get no search key even if USE_LOG_QUERY_AS_KEY is on.
	 */
	protected boolean USE_LOG_QUERY_AS_KEY_FOR_MONITOR = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("data.consumer.shredder.useLogQueryAsKeyForMonitor", false);
	
	/**
	 * cache
	 */
	protected ShredderOptimizationCache cache;
	
	public ShredderQueryInfoBuilder()
	{
		
	}
	
	public ShredderConfgurationRepository getRepository() {
		return repository;
	}

	public void setRepository(ShredderConfgurationRepository repository) {
		this.repository = repository;
	}
	
	public void build()
	{
		
	}
	
	/**
	 * Returns the cache's string for the key, or the key itself when no cache is set.
	 */
	protected String getStringValueFromCache(String key)
	{
		return cache!=null?cache.getCachedString(key):key;
	}
	
	/**
	 * Example: sourcesToQueries {A:"q1", B:"q1", C:"q2"} with an empty all-sources query gives
	 * lbms [A,B,C]. The grouping gives q1→[A,B] and q2→[C], so addShredderQueryInfo runs once per
	 * distinct query, with that query's logs.
	 */
	protected void buildShederInfos(BuilderShredderInfoRequest request) throws Exception 
	{
		String query = request.getQuery();
		if(isQueryFiltered(query, request))
		{
			return;
		}
		UserContext userContext = request.getUserContext();
		SearchQueryParseResponse response = SearchUtil.getSearchQueryParseResponse(userContext, query);
		// A null response or a non-empty error message ends the build with nothing added.
		if(response==null || (response.getErrorMessage()!=null && response.getErrorMessage().length()>0))
		{
			return;
		}
		if(response.getComplexQuery()!=null && !response.getComplexQuery().isExternalUseSupported())
		{
			return;
		}
		String[] lbms = null;
		HashMap<String, String> sourcesToQueries = response.getSourcesToQueries();
		String allQuery = response.getAllQuery();
		HashSet<String> usingIgnoreSources = null;
		// The ignore list applies only when the query names no sources itself.
		if(!response.isUsingSources())
		{
			usingIgnoreSources = request.getIgnoreResources();
		}
		response.getSourcesToQueries();
		// Per-source queries without an all-sources query limit the logs to those sources;
		// otherwise every indexed log browsing manager is used.
		if(sourcesToQueries!=null && (allQuery==null || allQuery.length()<=0))
		{
			//update lbm list
			Set<String> lbmIds = sourcesToQueries.keySet();
			lbms = lbmIds.toArray(new String[lbmIds.size()]);
		}
		else
		{
			lbms = SearchEngineAdminHelper.getAllIndexedLogBrowsingManagers(userContext, true, false, true);
		}
		
		lbms = updateLbmsList(lbms, usingIgnoreSources);
		// If the ignore filter leaves no logs, nothing is built.
		if(lbms==null || lbms.length==0)
		{
			return;
		}
	
		if(sourcesToQueries!=null)
		{
			// Inverts the map so that sources sharing the same query text share one chain.
			Map<String, List<String>> logQueryToSources = new HashMap<String, List<String>>();
			for(Map.Entry<String, String> entry:sourcesToQueries.entrySet())
			{
				String logQuery = entry.getValue();
				List<String> sources = logQueryToSources.get(logQuery);
				if(sources==null)
				{
					sources = new ArrayList<String>();
					logQueryToSources.put(logQuery, sources);
				}
				sources.add(entry.getKey());
			}
			
			String origSearchQuery = response.getComplexQuery()!=null?response.getComplexQuery().getSearchQuery().getSearchString():null;
			
			try
			{
				//add per log query
				for(Map.Entry<String, List<String>> entry:logQueryToSources.entrySet())
				{
					List<String> sources = entry.getValue();
					// The logs here come straight from the map, not from the filtered lbms array.
					String[] logs = sources.toArray(new String[sources.size()]);
					String logQuery = entry.getKey();
					
					// The parsed query's search string is overwritten with each per-source query
					// so the builders read it; the finally block restores it even when a build
					// throws.
					if(origSearchQuery!=null)
					{
						response.getComplexQuery().getSearchQuery().setSearchString(logQuery);
					}
					addShredderQueryInfo(request, response, logQuery, logs);
				}			
			}
			finally
			{
				if(origSearchQuery!=null)
				{
					response.getComplexQuery().getSearchQuery().setSearchString(origSearchQuery);	
				}
			}
		}
		else
		{
			//add default
			String searchString = response.getComplexQuery().getSearchQuery().getSearchString();
			// With no per-source queries, the complex query's full search string is used for every
			// log left in lbms.
			addShredderQueryInfo(request, response, searchString, lbms);
		}
	}
	
	/**
	 * Returns false when the request or its source type is null. "Verifier" sources are checked
	 * against the monitor query filters and all other types against the general query filters.
	 */
	protected boolean isQueryFiltered(String query, BuilderShredderInfoRequest request) 
	{
		if(request==null)
		{
			return false;
		}
		if(request.getSourceType()==null)
		{
			return false;
		}
		
		ShredderFilterManager shredderFilterManager = null;
		if(request.getSourceType().equals("Verifier"))
		{
			shredderFilterManager = repository.getFilterManagerMonitorQueries();
		}
		else
		{
			shredderFilterManager = repository.getFilterManagerQueries();
		}
		
		return shredderFilterManager.isQueryFiltered(query);
	}

	/**
	 * Returns the input when it is null or empty or when there is no ignore set. Otherwise it
	 * returns a new array in the same order, e.g. [A,B,C] with ignore {B} gives [A,C].
	 */
	protected String[] updateLbmsList(String[] lbms, HashSet<String> ignoreSources) 
	{
		if(lbms!=null && lbms.length>0)
		{
			if(ignoreSources!=null && !ignoreSources.isEmpty())
			{
				List<String> list = new ArrayList<String>();
				for(int i=0; i<lbms.length; i++)
				{
					if(!ignoreSources.contains(lbms[i]))
					{
						list.add(lbms[i]);
					}
				}
				lbms = list.toArray(new String[list.size()]);
			}	
		}
		return lbms;
	}

	/**
	 * Does nothing for an empty query, and stops as soon as a stage returns null. Each node is
	 * appended as a child of the one before it. The log entries get shredderFirstFlowInfo, the
	 * root search node, so each log receives the whole chain from its start.
	 */
	protected void addShredderQueryInfo(BuilderShredderInfoRequest request, SearchQueryParseResponse response, String searchQuery, String[] lbms) throws Exception 
	{
		if(StringUtil.isEmpty(searchQuery))
		{
			return;
		}
		ShredderQueryFlowInfo newFlowInfo = null;
		ShredderQueryFlowInfo shredderQueryFlowInfo = null;
		ShredderQueryFlowInfo shredderFirstFlowInfo = null;
		//create simple search info
		shredderQueryFlowInfo = createSimpleSearchShredderFlowInfo(request, response, searchQuery);
		if(shredderQueryFlowInfo==null)
		{
			return;
		}
		shredderFirstFlowInfo = shredderQueryFlowInfo;
		
		//add to report shredder complex queries info 
		newFlowInfo = createComplexSearchShredderFlowInfo(request, response, shredderQueryFlowInfo);
		if(newFlowInfo==null)
		{
			return;
		}
		shredderQueryFlowInfo = newFlowInfo;
		
		//get last shredder flow info
		newFlowInfo = getCurrentShredderFlowInfo(request, response, shredderQueryFlowInfo);
		if(newFlowInfo!=null)
		{
			// Logs are recorded only when the current stage produced a node.
			shredderQueryFlowInfo.addNextQueryFlowInfo(newFlowInfo);
			if(lbms!=null)
			{
				//add for global by logs
				for(String lbm:lbms)
				{
					addShredderLogQueryInfo(request, response, shredderFirstFlowInfo, lbm);
				}				
			}
		}		
	}

	/**
	 * The key is "<sourceType or notype>-<sourceId>", e.g. type "Verifier" and id "42" give
	 * "Verifier-42". With a cache and NEW_FLOW_INFO_MERGE, the cache takes over and this returns.
	 * Otherwise, and always when sourceId is null (key stays null), the chain goes to
	 * addLogFlowInfo.
	 */
	protected void addShredderLogQueryInfo(BuilderShredderInfoRequest request, SearchQueryParseResponse response, ShredderQueryFlowInfo shredderFirstFlowInfo, String logId) throws Exception 
	{
		if(repository==null)
		{
			return;	
		}
		String key = null;
		if(request.getSourceId()!=null)
		{
			key = (request.getSourceType()==null?"notype":request.getSourceType())+"-"+request.getSourceId();
			
			String searchKey = null;
			if(USE_LOG_QUERY_AS_KEY && response!=null && response.getComplexQuery()!=null && response.getComplexQuery().getCacheKey()!=null)
			{
				if(USE_LOG_QUERY_AS_KEY_FOR_MONITOR || !"Verifier".equals(request.getSourceType()))
				{
					searchKey = response.getComplexQuery().getCacheKey();
					if(searchKey!=null)
					{
						searchKey = getStringValueFromCache(searchKey);
					}
				}
			}
			
			key = getStringValueFromCache(key);
			if(cache!=null && NEW_FLOW_INFO_MERGE)
			{
				cache.putQueryFlowInfoByLogIdAndKey(logId, key, searchKey, shredderFirstFlowInfo, this);
				return;
			}
		}
		addLogFlowInfo(shredderFirstFlowInfo, logId, key);
	}
	
	/**
	 * addLogFlowInfo
	 * 
	 * @param shredderFirstFlowInfo
	 * @param logId
	 * @param key
	 * @throws Exception
	 */
	public void addLogFlowInfo(ShredderQueryFlowInfo shredderFirstFlowInfo, String logId, String key) throws Exception
	{
		if(repository==null)
		{
			return;	
		}
		
		// The log-level root has the log id as its current info and a clone of the chain as its
		// only child. If the repository already holds a root for this log, the new tree is merged
		// into it; otherwise the new root is stored.
		ShredderQueryLogFlowInfo newFlowInfo = new ShredderQueryLogFlowInfo();
		ShredderQueryLogInfo logInfo = new ShredderQueryLogInfo(logId);
		
		newFlowInfo.setCurrentQueryInfo(logInfo);
		newFlowInfo.addNextQueryFlowInfo(shredderFirstFlowInfo.fullclone(true));
		
		ShredderQueryLogFlowInfo prevFlowInfo = repository.getLogFlowInfo(logId);
		ShredderQueryLogFlowInfo updatedLogFlowInfo = newFlowInfo;
		if(prevFlowInfo==null)
		{
			repository.addLogToFlowInfo(logId, newFlowInfo);
		}
		else
		{
			prevFlowInfo.mergeFull(newFlowInfo);
			updatedLogFlowInfo = prevFlowInfo;
		}
		
		// Without a key, the flow is stored but no source is recorded against it.
		if(StringUtil.isNotEmpty(key))
		{
			updateSourceToRepository(updatedLogFlowInfo, newFlowInfo, prevFlowInfo, key);
		}
	}
	
	/**
	 * updateSourceToRepository
	 * 
	 * @param updatedLogFlowInfo
	 * @param newFlowInfo
	 * @param prevFlowInfo
	 * @param key
	 */
	protected void updateSourceToRepository(ShredderQueryLogFlowInfo updatedLogFlowInfo, ShredderQueryFlowInfo newFlowInfo, ShredderQueryFlowInfo prevFlowInfo, String key) 
	{
		// Walks the new tree and, where one exists, the matching node of the previous tree,
		// finding each child by its current query info. A child with no match in the previous tree
		// is skipped along with its subtree. At a leaf, the key is registered against the previous
		// tree's query info when there is one, else the new one.
		List<ShredderQueryFlowInfo> nextQueryFlowInfoList = newFlowInfo.getNextQueryFlowInfoList();
		if(nextQueryFlowInfoList!=null && !nextQueryFlowInfoList.isEmpty())
		{
			for(ShredderQueryFlowInfo nextQueryFlowInfo:nextQueryFlowInfoList)
			{
				if(prevFlowInfo!=null)
				{
					ShredderQueryFlowInfo prevShredderQueryFlowInfo = prevFlowInfo.getNextInfo(nextQueryFlowInfo.getCurrentQueryInfo());
					if(prevShredderQueryFlowInfo!=null)
					{
						updateSourceToRepository(updatedLogFlowInfo, nextQueryFlowInfo,	prevShredderQueryFlowInfo, key);
					}
				}
				else
				{
					updateSourceToRepository(updatedLogFlowInfo, nextQueryFlowInfo, null, key);
				}
			}
		}
		else
		{
			ShredderQueryInfo currentQueryInfo = null;
			if(prevFlowInfo!=null)
			{
				currentQueryInfo = prevFlowInfo.getCurrentQueryInfo();
			}
			else
			{
				currentQueryInfo = newFlowInfo.getCurrentQueryInfo();					
			}
			if(currentQueryInfo!=null)
			{
				// The source goes on the log root, not on the leaf node.
				updatedLogFlowInfo.addSourceInfo(key, currentQueryInfo);
			}
		}		
	}

	/**
	 * createSimpleSearchShredderFlowInfo
	 * 
	 * @param request
	 * @param response
	 * @param searchQuery
	 * @return
	 */
	protected ShredderQueryFlowInfo createSimpleSearchShredderFlowInfo(BuilderShredderInfoRequest request, SearchQueryParseResponse response, String searchQuery) 
	{
		ShredderQueryFlowInfo shredderQueryFlowInfo = new ShredderQueryFlowInfo();
		
		searchQuery = getStringValueFromCache(searchQuery);
		ShredderQuerySearchInfo info = new ShredderQuerySearchInfo(searchQuery);
		// Uses the index step when it is set; the computation infos below always use the plain
		// step.
		info.setMinStep(request.getIndexStepOrStep());
		shredderQueryFlowInfo.setCurrentQueryInfo(info);
		
		return shredderQueryFlowInfo;
	}
	
	/**
	 * createComplexSearchShredderFlowInfo
	 * 
	 * @param request
	 * @param response
	 * @param prevShredderQueryFlowInfo
	 * @return
	 */
	protected ShredderQueryFlowInfo createComplexSearchShredderFlowInfo(BuilderShredderInfoRequest request, SearchQueryParseResponse response, ShredderQueryFlowInfo prevShredderQueryFlowInfo) 
	{
		// Returns the previous node unchanged when there is no complex query.
		ComplexSearchQuery complexQuery = response.getComplexQuery();
		if(complexQuery==null)
		{
			return prevShredderQueryFlowInfo;
		}
		// Only the first two computation queries are read, and the second only when the query in
		// use is view-changes-only.
		List computationQueries = complexQuery.getComputationQueries();
		ComputationComplexQuery result = null;
		ShredderQueryFlowInfo shredderQueryFlowInfo = null;
		if(computationQueries!=null && computationQueries.size()>0)
		{
			result = (ComputationComplexQuery)computationQueries.get(0);
			result.getComputationTerm();
			String key = result.getCacheKey();
			
			boolean isViewOnly = result.isViewChangesOnly();
			ShredderQueryComplexQueryInfo shredderQueryComplexQueryInfo = null;
			
			// A first query without a cache key gets no node here. It can still gain one from the
			// second query.
			if(StringUtil.isNotEmpty(key))
			{
				// A query that is not view-only is replaced by its global cache query, if it has
				// one, together with that query's key.
				if(!isViewOnly)
				{
					ComputationComplexQuery tmp = result.getGlobalCacheComplexQuery();
					if(tmp!=null)
					{
						result = tmp;
						key = result.getCacheKey();
					}
				}
				
				shredderQueryFlowInfo = new ShredderQueryFlowInfo();
				shredderQueryComplexQueryInfo = new ShredderQueryComplexQueryInfo(result,key);
				shredderQueryComplexQueryInfo.setMinStep(request.getStep());
				shredderQueryFlowInfo.setCurrentQueryInfo(shredderQueryComplexQueryInfo);
			}
			
			// Example: a view-only first query with key K1 and a second with key K2 give a K1 node
			// with a K2 child. If K2 is empty, both nodes are dropped.
			if(result.isViewChangesOnly() && computationQueries.size()>1)
			{
				//add view changes queries
				result = (ComputationComplexQuery)computationQueries.get(1);
				
				ComputationComplexQuery tmp = result.getGlobalCacheComplexQuery();
				if(tmp!=null)
				{
					result = tmp;
				}

				key = result.getCacheKey();
				if(StringUtil.isNotEmpty(key))
				{
					key = getStringValueFromCache(key);
					ShredderQueryFlowInfo tmpShredderQueryFlowInfo = new ShredderQueryFlowInfo();
					shredderQueryComplexQueryInfo = new ShredderQueryComplexQueryInfo(result,key);
					shredderQueryComplexQueryInfo.setMinStep(request.getStep());
					tmpShredderQueryFlowInfo.setCurrentQueryInfo(shredderQueryComplexQueryInfo);
					if(shredderQueryFlowInfo!=null)
					{
						shredderQueryFlowInfo.addNextQueryFlowInfo(tmpShredderQueryFlowInfo);
					}
					else
					{
						shredderQueryFlowInfo = tmpShredderQueryFlowInfo;
					}
				}
				else
				{
					shredderQueryFlowInfo = null;
					shredderQueryComplexQueryInfo = null;
				}
			}
			
			// These steps use the last info built and result, the last query examined.
			if(shredderQueryComplexQueryInfo!=null)
			{
				String cacheKey = complexQuery.getGlobalQueryCache();
				if(cacheKey!=null)
				{
					shredderQueryComplexQueryInfo.setSearchQueryKey(cacheKey);
					StringBuilder builder = new StringBuilder();
					builder.append(shredderQueryComplexQueryInfo.getType());
					// Example: type T and global cache key G give the repository key "T#_#G".
					builder.append("#_#").append(cacheKey);
					updateRepositoryKey(shredderQueryComplexQueryInfo, builder.toString());
				}
				
				SearchComputationColumnInfo[] allQueryColumns = result.getAllQueryColumns();
				boolean foundSearchSummary = false;
				if(allQueryColumns!=null)
				{
					for(int i=0; i<allQueryColumns.length; i++)
					{
						SearchComputationColumnInfo searchComputationColumnInfo = allQueryColumns[i];
						if(searchComputationColumnInfo.getResultName()!=null && searchComputationColumnInfo.getResultName().equalsIgnoreCase("searchSummary"))
						{
							foundSearchSummary = true; 
							break;
						}
					}
				}
				
				// A searchSummary column replaces whatever node was built above with a single
				// index summary node keyed by the query's search string.
				if(foundSearchSummary)
				{
					key = complexQuery.getSearchQuery().getSearchString();
					
					key = getStringValueFromCache(key);
					
					ShredderQueryFlowInfo tmpShredderQueryFlowInfo = new ShredderQueryFlowInfo();
					ShredderQueryIndexSummaryInfo indexSummaryInfo = new ShredderQueryIndexSummaryInfo(result, key);
					indexSummaryInfo.setMinStep(request.getStep());
					
					StringBuilder builder = new StringBuilder();
					builder.append(indexSummaryInfo.getType());
					builder.append("#_#").append(key);
					updateRepositoryKey(indexSummaryInfo, builder.toString());
					
					tmpShredderQueryFlowInfo.setCurrentQueryInfo(indexSummaryInfo);
					shredderQueryFlowInfo = tmpShredderQueryFlowInfo;
				}
			}
		}
		// A node is appended under the simple search node and returned so the next stage attaches
		// below it. A complex query that yields no node returns null, which ends
		// addShredderQueryInfo. A plain search returns the previous node as the tail.
		if(shredderQueryFlowInfo!=null)
		{
			prevShredderQueryFlowInfo.addNextQueryFlowInfo(shredderQueryFlowInfo );
		}
		else
		{
			if(complexQuery.isComplexQuery())
			{
				//complex query without a cached computation query - skip it
				return null;
			}
			else
			{
				shredderQueryFlowInfo = prevShredderQueryFlowInfo;
			}
		}
		return shredderQueryFlowInfo;
	}
	
	/**
	 * getCurrentShredderFlowInfo
	 * 
	 * @param request
	 * @param response
	 * @param lastInfo
	 * @return
	 */
	protected ShredderQueryFlowInfo getCurrentShredderFlowInfo(BuilderShredderInfoRequest request, SearchQueryParseResponse response, ShredderQueryFlowInfo lastInfo) 
	{
		// Returns null in this class, so addShredderQueryInfo records logs only where an
		// overriding method returns a node.
		return null;
	}
	
	/**
	 * updateRepositoryKey
	 * 
	 * @param info
	 * @param repositoryKey
	 */
	protected void updateRepositoryKey(ShredderQueryInfo info, String repositoryKey)
	{
		// Does nothing for an empty key or a null info. With SPLIT_TO_REPOSITORY_TYPES, the type
		// is getRepositoryType() when that is non-null, else the info's own type.
		if(StringUtil.isNotEmpty(repositoryKey) && info!=null)
		{
			repositoryKey = getStringValueFromCache(repositoryKey);
			info.setDataRepositoryKey(repositoryKey);
			if(SPLIT_TO_REPOSITORY_TYPES)
			{
				String repType = getRepositoryType();
				if(repType!=null)
				{
					info.setDataRepositoryType(repType);
				}
				else
				{
					info.setDataRepositoryType(info.getType());
				}
			}
		}
	}
	
	/**
	 * getRepositoryType
	 * @return
	 */
	protected String getRepositoryType()
	{
		// With this null, repository types fall back to each info's own type.
		return null;
	}

	/**
	 * setCache
	 * @param cache
	 */
	public void setCache(ShredderOptimizationCache cache) 
	{
		// Once a cache is set, strings are looked up through it and addShredderLogQueryInfo may
		// hand the flows to it.
		this.cache = cache;
	}

}
