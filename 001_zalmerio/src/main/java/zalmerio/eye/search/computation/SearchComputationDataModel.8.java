package zalmerio.eye.search.computation;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import zalmerio.config.Configuration;
import zalmerio.eye.cloud.XplgNode;
import zalmerio.eye.common.JobStatusHandler;
import zalmerio.eye.data.index.SearchResult;
import zalmerio.eye.data.index.adapters.defaultadapter.LogSearchResult;
import zalmerio.eye.data.log.store.StoreFileDataReference;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.search.common.IndexSearchResults;
import zalmerio.eye.search.common.SearchDataCacheRep;
import zalmerio.eye.search.common.SearchDataRepositoryRequest;
import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.proxy.ProxySearchComputationDataModel;
import zalmerio.eye.search.computation.store.SearcComputationSharedRepository;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.util.resource.OptimizedResourceConsumersQueue;
import zalmerio.eye.util.resource.ResourceConsumer;
import zalmerio.eye.util.resource.ResourceConsumptionInfo;
import zalmerio.eye.util.resource.ThreadsResourceRequest;
import zalmerio.eye.util.resource.ThreadsUtilization;

/**
 * Computation model that runs a complex-query function over search results, optionally splitting
 * work into inner models executed as resource consumers on a shared thread pool.
 */
public class SearchComputationDataModel extends SearchResultDataModel implements ResourceConsumer, JobStatusHandler {

	/**
	 * Used whenever a caller passes a thread count of zero or less.
	 */
	protected int COMPLEX_THREAD_COUNT = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("complexQuery.computation.threadsCount", 5);
	protected int MIN_EVENTS_TO_SPLIT = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("complexQuery.computation.search.minEventsToSplit", 1000);
	protected final long PRINT_PERFORMANCE_MIN_TIME = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("complexQuery.printPerformance.minTime", -1);
	/**
	 * A configured minimum time of zero or more turns performance printing on even when the
	 * boolean property is false.
	 */
	protected final boolean PRINT_PERFORMANCE = PRINT_PERFORMANCE_MIN_TIME >= 0 || 
			Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.printPerformance", false);
	protected final boolean IGNORE_INDEX_CREATE_TIME = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.globalCache.ignoreIndexCreateTime", false);

	protected boolean useProxySearchComputationDataModel = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("zalmerio.eye.search.computation.useProxySearchComputationDataModel", true);

	public final boolean cacheComputation = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsBoolean("zalmerio.eye.search.computation.useCache", false);

	protected static final DecimalFormat decFormat = new DecimalFormat("#.##");

	protected transient SearchComputationColumnInfo[] useOutputColumns = null;

	protected transient SearchDataComputationFunction function = null;
	protected transient SearchDataComputationFunction parentFunction = null;
	protected SearchComputationSerialiaze computationSer = null;
	protected boolean inner = false;
	protected transient SearchComputationDataModel[] innerModels = null;
	protected String inputModelSource = null;
	protected long processEventsCount = 0L;
	protected long indexEventsCount = -1L;
	protected boolean convertOutputOverTimeToTable = false;

	protected boolean isStatic = false;
	protected boolean ignoreCheckOverTimeFunction = false;

	protected SearchComputationSerialiaze externalSer = null;
	protected SearchComputationSerialiaze statisticsSer = null;

	protected boolean isProxyCache = false;
	protected boolean forceUseCache = false;

	protected SearcComputationSharedRepository sharedRepository = null;

	protected transient boolean updateOutputInCachRep = false;
	protected transient boolean saveOutputInCachRep = false;

	protected void storeComputationSearchResult(SearchComputationSerialiaze compSer) {
		// Marks the cache representation for update or for writing to file, so the output can be
		// persisted later. Nothing is stored for a global-cache request.
		if (getDataResult().getRequest().getRepository() != null && compSer != null) {
			if (getDataResult().getRequest() != null && getDataResult().getRequest().getCacheRep() != null && 
					getDataResult().getRequest().getCacheRep().isKeepOutputModel()) {
				updateOutputInCachRep = true;
			}
			SearchDataCacheRep cacheRep = new SearchDataCacheRep(compSer, getDataResult().getIndexResults());
			if (!getDataResult().getRequest().isGlobalCache()) {
				getDataResult().getRequest().getRepository().storeSearchComputationSer(cacheRep, getDataResult().getRequest());
				if (getDataResult().getRequest().isAllowRepRepWriteToFile() && Configuration.getInstance().getPropertiesManager().
						getPropertyAsBoolean("complexQuery.computation.output.write.enabled", true)) {
					saveOutputInCachRep = true;
				} else if (getDataResult().getRequest().getCacheRep() != null && getDataResult().getRequest().getCacheRep().isKeepBasicOutputModel() &&
						getDataResult().getRequest().isMonitor()) {
					saveOutputInCachRep = true;
				}
			}
		}
	}

	protected void storeComputationSearchIndexResult() {
		if (getDataResult().getRequest().getRepository() != null && dataResult.getIndexResults() != null) {
			// The index results are attached only to a non-global cache that keeps the output
			// model.
			if (getDataResult().getRequest().getCacheRep() != null && getDataResult().getRequest().getCacheRep().isKeepOutputModel() && 
					!getDataResult().getRequest().isGlobalCache()) {
				updateOutputInCachRep = true;
				getDataResult().getRequest().getCacheRep().setIndexResults(dataResult.getIndexResults());
				if (getDataResult().getRequest().getCacheRep() != null && getDataResult().getRequest().getCacheRep().isKeepBasicOutputModel()) {
					saveOutputInCachRep = true;
				}
			}
		}
	}

	protected boolean isKeepResultsInMemory() {
		return dataResult.isKeepResultsInMemory();
	}

	protected void storeCacheResults(Serializable ser) {
		if (ser != null && cacheComputation) {
			// Caching is skipped when logs are filtered by id, since such results are partial, or
			// when the shared repository is read-only.
			if (getDataResult() != null && getDataResult().getRequest() != null && getDataResult().getRequest().getRepository() != null && 
					getDataResult().getRequest().getFilterLogsIds() == null && (sharedRepository == null || !sharedRepository.isReadOnly())) {
				if (sharedRepository != null) {
					// Pending shared-repository writes are flushed first. If that flush failed,
					// nothing is stored, so the repository is not left half-updated.
					sharedRepository.flush();
					if (sharedRepository.isFailed()) {
						return;
					}
				}
				SearchDataRepositoryRequest request = new SearchDataRepositoryRequest("computation", "obj");
				request.setData(ser);
				boolean result = getDataResult().getRequest().getRepository().storeData(request);
				if (!result && getDataResult().getRequest().getExecuteMode() == 4) {
					dataResult.setStatus(2);
				} else {
					boolean shouldRunMaintenance = true;
					if (result && getDataResult().getRequest().isGlobalCache()) {
						// For the global cache, completion is recorded only when the complex-query
						// time limit was not passed.
						boolean isPass = getDataResult().getRequest().isPassComplexLimitedTime();
						if (!isPass) {
							getDataResult().getRequest().getRepository().updateCompleted();
						}
					}
					if (sharedRepository != null) {
						if (shouldRunMaintenance) {
							sharedRepository.setShouldRunMaintenance(true);
						}
						// Maintenance is requested even when the store failed, but commit happens
						// only after a successful store.
						if (result) {
							sharedRepository.commit();
						}
					}
				}
			}
		}
	}

	public boolean isInner() {
		return inner;
	}

	public void setInner(boolean inner) {
		this.inner = inner;
	}

	protected void updateInnerModels(SearchResultDataModel inputModel, String[] sources, MultiSearchComputationSerialiaze multiCache,
			MultiSearchComputationSerialiaze statisticsCache, long numEventsMatched, int numThreads, SearchDataComputationFunction mergeFunc) throws Exception {
		ArrayList list = new ArrayList();
		if (numThreads <= 0) {
			numThreads = COMPLEX_THREAD_COUNT;
		}
		int numOfThreadsPerInner = -1;
		// Threads are divided only when events matched. Otherwise inner models keep their default
		// thread limit. Example: 5 threads over 2 sources gives 2 each, and over 8 sources the
		// value is raised to 1.
		if (numEventsMatched > 0) {
			numOfThreadsPerInner = numThreads / sources.length;
			if (numOfThreadsPerInner == 0) {
				numOfThreadsPerInner = 1;
			}
		}
		boolean isGlobalCache = getDataResult() != null && getDataResult().getRequest() != null && 
				getDataResult().getRequest().isGlobalCache();
		for (int i = 0; i < sources.length; i++) {
			String source = sources[i];
			SearchResultDataModel innerInputModel = inputModel.createModelBySource(source);
			if (innerInputModel != null) {
				SearchComputationSerialiaze computationSer = multiCache == null ? null : (SearchComputationSerialiaze) multiCache.getSourceCache(source);
				SearchComputationSerialiaze statisticsSer = statisticsCache == null ? null : (SearchComputationSerialiaze) statisticsCache.getSourceCache(source);
				// A cached computation is reused only when the log was not reindexed, or when the
				// global cache ignores index create time. Otherwise it is dropped so the source is
				// recomputed.
				if (isGlobalCache && IGNORE_INDEX_CREATE_TIME || 
						dataResult.getIndexResults() == null || !dataResult.getIndexResults().isLogReindex(source)) {
					if (multiCache != null && PRINT_PERFORMANCE && PRINT_PERFORMANCE_MIN_TIME == -2L && multiCache != null) {
						logPerfomance("Create Source computation for source : " + source + " with computation " + computationSer, -1L);
					}
				} else {
					if (PRINT_PERFORMANCE) {
						logPerfomance("Set computationSer to NULL due to isLogReindex", -1L);
					}
					computationSer = null;
				}
				SearchComputationDataModel innerModel = createInnerSearchComputationDataModel(source, computationSer, 
						statisticsSer, innerInputModel, mergeFunc);
				if (innerModel != null) {
					if (numOfThreadsPerInner > 0) {
						double sourceNumEvents = dataResult.getIndexResults().getNumberOfEventsMatchedBySource(source);
						if (sourceNumEvents > 0 && numEventsMatched > 0) {
							// A source with a larger share of matches gets a proportional thread
							// count. Example: 600 of 1000 events with 5 threads gives 3. The
							// variable is not reset per source, so later sources get at least the
							// largest value reached so far.
							double threadPerSource = (sourceNumEvents / numEventsMatched) * (numThreads);
							if (threadPerSource > numOfThreadsPerInner) {
								numOfThreadsPerInner = (int)threadPerSource;
							}
						}
						innerModel.setMaxThreadsPerInner(numOfThreadsPerInner);
					}
					list.add(innerModel);
				}
			}
		}
		innerModels = (SearchComputationDataModel[]) list.toArray(new SearchComputationDataModel[list.size()]);
	}

	// Splits the matched block range of a single log into inner models, one per block step.
	protected void updateLogInnerModels(SearchResultDataModel inputModel, String source, SearchComputationSerialiaze computationSer,
			SearchComputationSerialiaze statisticsSer, long numEventsMatched, int numThreads, 
			SearchDataComputationFunction mergeFunc) throws Exception {
		ArrayList list = new ArrayList();
		if (getMaxThreadsPerInner() <= 0) {
			if (numThreads <= 0) {
				numThreads = COMPLEX_THREAD_COUNT;
			}
			setMaxThreadsPerInner(numThreads);
		}
		IndexSearchResults searchResults = dataResult.getIndexResults();
		searchResults.getLogDocScores(source);
		Object serObjectRef = computationSer == null ? null : computationSer.getDataRef();
		DataReference serDataRef = serObjectRef == null ? null : inputModel.getDataReferenceBySource(source, serObjectRef);
		SearchResult searchResult = searchResults.getSearchResult(source);
		if (searchResult instanceof LogSearchResult) {
			LogSearchResult logSearchResult = (LogSearchResult)searchResult;
			LogSearchResult[] overTimeResults = logSearchResult.getResultsOverTime();
			long serBlock = -1L;
			if (serDataRef instanceof StoreFileDataReference) {
				serBlock = ((StoreFileDataReference)serDataRef).getBlockId();
			}
			long minBlock = -1L;
			long maxBlock = -1L;
			int lbmDataVersion = -1;
			long freq = 0L;
			for (int i = 0; i < overTimeResults.length; i++) {
				DataReference ref = overTimeResults[i].getStartRef();
				if (!(ref instanceof StoreFileDataReference)) {
					return;
				}
				long block = ((StoreFileDataReference)ref).getBlockId();
				if (block < 0) {
					return;
				}
				lbmDataVersion = ((StoreFileDataReference)ref).getLbmDataVersion();
				
				// Blocks before the cached serialization's block were already computed and are
				// excluded from the range and the frequency. If the first reference lies before
				// it, the range is seeded at the cached block itself.
				if (block >= serBlock) {
					freq += (overTimeResults[i].getSearchTermFrequency());
					if (minBlock == -1 || block < minBlock) {
						minBlock = block;
					}
					if (maxBlock == -1 || block > maxBlock) {
						maxBlock = block;
					}
				} else if (minBlock == -1) {
					minBlock = serBlock;
					maxBlock = minBlock;
				}
				
				ref = overTimeResults[i].getEndRef();
				if (!(ref instanceof StoreFileDataReference)) {
					return;
				}
				long endRefBlock = ((StoreFileDataReference)ref).getBlockId();
				if (endRefBlock < 0) {
					return;
				}
				lbmDataVersion = ((StoreFileDataReference)ref).getLbmDataVersion();
				if (endRefBlock >= serBlock) {
					if (minBlock == -1 || endRefBlock < minBlock) {
						minBlock = endRefBlock;
					}
					if (maxBlock == -1 || endRefBlock > maxBlock) {
						maxBlock = endRefBlock;
					}
				} else if (minBlock == -1) {
					minBlock = serBlock;
					maxBlock = minBlock;
				}
			}
			// With no cached block (zero or less), the total match count drives the split.
			// Otherwise only the frequency of the new blocks does. For example, 25,000 new events
			// with MIN_EVENTS_TO_SPLIT 1000 and 8 threads gives min(25, 8) = 8 inner models.
			long splitEvents = serBlock<= 0 ? numEventsMatched : freq;
			splitEvents = splitEvents / MIN_EVENTS_TO_SPLIT;
			int sourcesNum = splitEvents < getMaxThreadsPerInner() ? (int)splitEvents : getMaxThreadsPerInner();
			// Fewer events than one split unit still yields a single inner model, never zero.
			if (sourcesNum < 1) {
				sourcesNum = 1;
			}
			if (minBlock >= 0 && maxBlock >= minBlock) {
				long diff = maxBlock - minBlock;
				// Example: blocks 10..29 give diff 19, (19+1)/8 = 2, so ranges start at 10, 12, 14
				// and so on. Integer division can leave more ranges than sourcesNum.
				long step = (diff + 1) / sourcesNum;
				if (step == 0) {
					step = 1;
				}
				StoreFileDataReference startRef = new StoreFileDataReference();
				startRef.setLbmDataVersion(lbmDataVersion);
				startRef.setBlockId(minBlock);
				// Consecutive ranges share the boundary block: each next start is the previous end
				// block at event 0. The last range has a null end, meaning open-ended to the
				// source's end.
				while (startRef != null && startRef.getBlockId() <= maxBlock) {
					StoreFileDataReference endRef = null;
					long endBlock = startRef.getBlockId() + step;
					if (endBlock <= maxBlock) {
						endRef = new StoreFileDataReference();
						endRef.setLbmDataVersion(lbmDataVersion);
						endRef.setBlockId(endBlock);
					}
					SearchResultDataModel innerInputModel = inputModel.createModelBySource(source, 
							startRef, endRef);
					if (innerInputModel == null) {
						return;
					}
					SearchComputationDataModel innerModel = createInnerSearchComputationDataModel(source, computationSer, 
							statisticsSer, innerInputModel, mergeFunc);
					if (innerModel != null) {
						innerModel.setUseCacheFunction(true);
						list.add(innerModel);
						// Index is 1-based and follows list order, which is ascending block order.
						innerModel.setIndex(list.size());
						// Only the first inner model receives the cached serialization, so cached
						// state is merged once rather than per range.
						computationSer = null;
					}
					if (endRef == null) {
						startRef = null;
					} else {
						startRef = new StoreFileDataReference();
						startRef.setLbmDataVersion(lbmDataVersion);
						startRef.setBlockId(endRef.getBlockId());
						startRef.setEventId(0);
					}
				}
			}
			innerModels = (SearchComputationDataModel[]) list.toArray(new SearchComputationDataModel[list.size()]);
		}
	}

	protected ThreadsUtilization createThreadsUtilization(boolean useCache, int numThreads) {
		if (numThreads <= 0) {
			numThreads = COMPLEX_THREAD_COUNT;
		}
		OptimizedResourceConsumersQueue q = new OptimizedResourceConsumersQueue();
		String queueId = "default";
		HashMap<XplgNode, List<SearchComputationDataModel>> xplgNodesInnerModels = new HashMap<XplgNode, List<SearchComputationDataModel>>();
		HashMap<String, XplgNode> lbmIdsToXplgNodes = null;
		if (useProxySearchComputationDataModel && getDataResult() != null) {
			IndexSearchResults indexSearchResults = getDataResult().getIndexResults();
			if (indexSearchResults != null) {
				lbmIdsToXplgNodes = indexSearchResults.getLbmIdsToXplgNodes();
			}
		}
		// Sources mapped to a cluster node are grouped per node and sent through one proxy model.
		// All others run locally on the shared queue.
		for (int i = 0; i < innerModels.length; i++) {
			SearchComputationDataModel innerModel = innerModels[i];
			String source = innerModel.getInputModelSource();
			if (lbmIdsToXplgNodes != null && lbmIdsToXplgNodes.containsKey(source)) {
				XplgNode xplgNode = lbmIdsToXplgNodes.get(source);
				if (xplgNode != null) {
					List<SearchComputationDataModel> remoteInnerModels = xplgNodesInnerModels.get(xplgNode);
					if (remoteInnerModels == null) {
						remoteInnerModels = new ArrayList<SearchComputationDataModel>();
						xplgNodesInnerModels.put(xplgNode, remoteInnerModels);
					}
					remoteInnerModels.add(innerModel);
				}
			} else {
				q.push(innerModel, queueId);
			}
		}
		if (xplgNodesInnerModels.size() > 0) {
			Iterator<Map.Entry<XplgNode,List<SearchComputationDataModel>>> it = xplgNodesInnerModels.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<XplgNode,List<SearchComputationDataModel>> entry = it.next();
				XplgNode xplgNode = entry.getKey();
				// Models grouped under a disabled node are not queued at all, so they are not
				// computed in this run.
				if (!xplgNode.isEnabled()) {
					continue;
				}
				List<SearchComputationDataModel> xplgNodeDataModels = entry.getValue();
				ProxySearchComputationDataModel proxyDataModel = createProxySearchComputationDataModel(xplgNode, xplgNodeDataModels);
				proxyDataModel.setProxyCache(useCache);
				q.push(proxyDataModel, queueId);
			}
		}
		// Never requests more threads than there are inner models. A node's proxy counts as one
		// queue entry even though the limit is derived from all inner models.
		numThreads = Math.min(numThreads, innerModels.length);
		ThreadsResourceRequest request = new ThreadsResourceRequest("ComplexSearchComputationType", numThreads);
		request.setAllocateAllResources(true);
		ThreadsUtilization threadsUtilization = new ThreadsUtilization(request, q);
		return threadsUtilization;
	}

	@Override
	public void run(ResourceConsumptionInfo info) throws Exception {
		init();
		update();
	}

	@Override
	public void stop() {
		cancel();
	}

	public SearchComputationSerialiaze getComputationSer() {
		return computationSer;
	}

	public void setComputationSer(SearchComputationSerialiaze computationSer) {
		this.computationSer = computationSer;
	}

	public SearchComputationSerialiaze getStatisticsSer() {
		return statisticsSer;
	}

	public void setStatisticsSer(SearchComputationSerialiaze statisticsSer) {
		this.statisticsSer = statisticsSer;
	}

	public SearchDataComputationFunction getFunction() {
		return function;
	}

	public void setFunction(SearchDataComputationFunction function) {
		this.function = function;
	}

	public String getInputModelSource() {
		return inputModelSource;
	}

	public void setInputModelSource(String inputModelSource) {
		this.inputModelSource = inputModelSource;
	}

	public long getProcessEventsCount() {
		return processEventsCount;
	}

	public void setProcessEventsCount(long processEventsCount) {
		this.processEventsCount = processEventsCount;
	}

	public long getIndexEventsCount() {
		return indexEventsCount;
	}
	
	public boolean isStatic() {
		return isStatic;
	}

	public void setStatic(boolean isStatic) {
		this.isStatic = isStatic;
	}

	public boolean isIgnoreCheckOverTimeFunction() {
		return ignoreCheckOverTimeFunction;
	}

	public void setIgnoreCheckOverTimeFunction(boolean ignoreCheckOverTimeFunction) {
		this.ignoreCheckOverTimeFunction = ignoreCheckOverTimeFunction;
	}

	public SearchComputationSerialiaze getExternalSer() {
		return externalSer;
	}

	public void setExternalSer(SearchComputationSerialiaze externalSer) {
		this.externalSer = externalSer;
	}

	public void setIndexEventsCount(long indexEventsCount) {
		this.indexEventsCount = indexEventsCount;
	}

	public String getCurrentStatus(long count, long totalEvents, double startedPercentage) {
		double indexSearchPercentage = 0;
		if (dataResult != null && dataResult.getIndexResults() != null) {
			indexSearchPercentage = dataResult.getIndexResults().getIndexSearchStatusPercentage();
		}
		double started = indexSearchPercentage > 0 ? indexSearchPercentage : 0;
		started += (startedPercentage > 0 ? startedPercentage : 0);
		// When index search has already reported progress, the event count fills only the
		// remaining share. Example: 40% started, 300 of 1000 events gives 40 + 300*60/1000 = 58%.
		// Values above 100 mean more events arrived than were counted.
		double d = started > 0 ? started + ((count) * (100 - started) / totalEvents) : ((count) * 100.0) / totalEvents;
		if (d <= 100) {
			return "Processing complex query (completed " + decFormat.format(d) + "%)";
		} else {
			return "Procesing new data for complex query";
		}
	}

	@Override
	public String getCurrentStatus() {
		// A local copy is taken so a concurrent replacement of innerModels does not change the
		// array mid-loop.
		SearchComputationDataModel[] innerModels = this.innerModels;
		if (innerModels != null) {
			long count = 0;
			// When the index event count is unknown, progress is measured in finished inner models
			// instead of events. Processed counts are capped at each model's total so one model
			// cannot push progress past its share.
			long totalEvents = indexEventsCount > 0 ? indexEventsCount : innerModels.length;
			for (int i = 0; i < innerModels.length; i++) {
				SearchComputationDataModel scdm = innerModels[i];
				if (indexEventsCount > 0) {
					if (scdm.innerModels != null) {
						for (int j = 0; j < scdm.innerModels.length; j++) {
							SearchComputationDataModel innerScdm = scdm.innerModels[j];
							long total = innerScdm.getIndexEventsCount();
							long innerCount = innerScdm.getProcessEventsCount();
							if (total > 0) {
								if (innerCount > total) {
									innerCount = total;
								}
								count += innerCount;
							}
						}
					} else {
						long total = scdm.getIndexEventsCount();
						long innerCount = scdm.getProcessEventsCount();
						if (total > 0) {
							if (innerCount > total) {
								innerCount = total;
							}
							count += innerCount;
						}
					}
				} else {
					if (scdm.getProcessState() == 1) {
						count++;
					}
				}
			}
			return getCurrentStatus(count, totalEvents, 0);
		} else {
			// Without inner models, the status object's own text is reported, or null when there
			// is none.
			return status == null ? null : status.getOriginalCurrentStatus();	
		}
	}

	@Override
	public long getPosition() {
		return -1;
	}

	@Override
	public long getTotalSize() {
		return -1;
	}

	public SearchComputationColumnInfo[] getUseOutputColumns() {
		return useOutputColumns;
	}

	public void setUseOutputColumns(SearchComputationColumnInfo[] useOutputColumns) {
		this.useOutputColumns = useOutputColumns;
	}

	public boolean isConvertOutputOverTimeToTable() {
		return convertOutputOverTimeToTable;
	}

	public void setConvertOutputOverTimeToTable(boolean convertOutputOverTimeToTable) {
		this.convertOutputOverTimeToTable = convertOutputOverTimeToTable;
	}

	@Override
	public Object clone() {
		SearchComputationDataModel result = null;
		try {
			// Returns null if the superclass clone throws. The copy is shallow and shares arrays
			// such as innerModels.
			result = (SearchComputationDataModel)super.clone();
		} catch (Exception e) {
		}
		return result;
	}

	public SearchDataComputationFunction getParentFunction() {
		return parentFunction;
	}

	public void setParentFunction(SearchDataComputationFunction parentFunction) {
		this.parentFunction = parentFunction;
	}

	public boolean isProxyCache() {
		return isProxyCache;
	}

	public void setProxyCache(boolean isProxyCache) {
		this.isProxyCache = isProxyCache;
	}

	public boolean isForceUseCache() {
		return forceUseCache;
	}
}
