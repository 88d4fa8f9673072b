package zalmerio.eye.search.computation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import zalmerio.config.Configuration;
import zalmerio.eye.common.JobStatusHandler;
import zalmerio.eye.search.common.SearchDataRepositoryRequest;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.delegate.SearchCacheOverTimeComputationFunction;
import zalmerio.eye.search.computation.store.SearcComputationSharedMeta;
import zalmerio.eye.search.computation.store.SearcComputationSharedRepository;
import zalmerio.eye.search.data.SearchDataModelRef;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.shredder.models.transformers.ExternalSearchComputationDataModelTransformer;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.resource.ResourceConsumer;

public class SearchComputationDataModel extends SearchResultDataModel implements ResourceConsumer, JobStatusHandler {

	protected transient SearchResultDataModel inputModel = null;
	protected final double MEMORY_OVERFLOW_PERCENT = Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("complexQuery.memory.overflow.percent", 0.2d);
	protected final boolean PRINT_PERFORMANCE = PRINT_PERFORMANCE_MIN_TIME >= 0 ? true : Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.printPerformance", false);
	protected final boolean MONITOR_GO_TO_END = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.monitor.goToEnd", true);
	protected final boolean MONITOR_ONLY_GO_TO_END = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.monitorOnly.goToEnd", true);
	protected final boolean KEEP_FUNCTION_LAST_REF_MAIN_DATA = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.function.lastRef.keepInMainData", true);
	protected transient SearchDataComputationFunction function = null;
	protected transient SearchDataComputationFunction cacheFunction = null;
	protected SearchComputationSerialiaze computationSer = null;
	
	protected long processEventsCount = 0;
	protected long indexEventsCount = -1;
	
	protected boolean isStatic = false;
	protected SearchComputationSerialiaze externalSer = null;
	protected SearchComputationSerialiaze statisticsSer = null;

	protected SearcComputationSharedRepository sharedRepository = null;
	protected int processState = 0;
	protected long maxMemory = -1;
	
	protected transient ExternalSearchComputationDataModelTransformer externalTransformer;
	
	/**
	 * Runs one computation function, optionally through an over-time cache wrapper. Static models
	 * only replay serialized or external data. The result is then serialized into computationSer
	 * and stored, unless this model is inner, a store update was not requested, or processState is
	 * 2.
	 */
	protected void runSimpleFunction(SearchDataComputationFunction func, boolean useCache, boolean updateCacheResults) throws Exception {
		long time = System.currentTimeMillis();
		// Previous cached and statistics results are loaded only for a top-level, non-resumed run
		// that both uses and updates the cache.
		if (!isInner() && useCache && updateCacheResults && !isResume()) {
			Object obj = loadCacheResults();
			if (obj instanceof SearchComputationSerialiaze) {
				computationSer = (SearchComputationSerialiaze) obj;
			}
			obj = loadStatisticsResults();
			if (obj instanceof SearchComputationSerialiaze) {
				statisticsSer = (SearchComputationSerialiaze) obj;
			}
		}
		SearchDataComputationFunction currFunc = func;
		SearchCacheOverTimeComputationFunction cacheFunc = null;
		// The cache wrapper is skipped when the function handles over-time itself, the model is
		// static, or caching is off. A retained cacheFunction is cloned once and then cleared, so
		// it is reused for at most one run.
		if (!useCache || isStatic() || func.isHandleOverTime() || isIgnoreCheckOverTimeFunction()) {
		} else {
			if (cacheFunction != null) {
				cacheFunc = (SearchCacheOverTimeComputationFunction) cacheFunction.clone();
				cacheFunction = null;
			} else {
				SearchDataComputationFunction f = (SearchDataComputationFunction) function.clone();
				f.init();
				cacheFunc = new SearchCacheOverTimeComputationFunction();
				cacheFunc.setDelegateFunction(f);
				cacheFunc.setDataResult(getDataResult());
				cacheFunc.initCache();
			}
			currFunc = cacheFunc;
		}
		
		boolean isResume = isResume();

		if (!isStatic()) {
			SearchComputationSerialiaze prevSer = computationSer;
			// The clone is taken before running, so the external data is applied to a fresh copy
			// and then merged, instead of being applied on top of the live results.
			SearchDataComputationFunction delegateFunc = externalSer != null ? (SearchDataComputationFunction) currFunc.clone() : null;
			try {
				runSingleFunction(currFunc);
				if (externalSer != null) {
					prevSer = computationSer;
					computationSer = null;
					// computationSer is nulled during the external run so that runExternalFunction
					// loads only externalSer. It is restored afterward.
					getDataResult().getRequest().setLoadingFromCacheResults(true);
					runExternalFunction(delegateFunc);
					currFunc.mergeFunction(delegateFunc);
					getDataResult().getRequest().setLoadingFromCacheResults(false);
					computationSer = prevSer;
				}
			} catch (Throwable e) {
				// On failure, the shared repository is rolled back according to the configured
				// action. "revertInit" uses the serialization from before this run, and "revert"
				// uses the current one. The exception is always rethrown.
				if (sharedRepository != null && !sharedRepository.isReadOnly() && !sharedRepository.isFailed()) {
					String action = Configuration.getInstance().getPropertiesManager().getProperty("complexQuery.computation.cache.error.action", "revert");
					if (action != null) {
						if (action.equalsIgnoreCase("revertAll")) {
							sharedRepository.setFailure();
						} else if (action.equalsIgnoreCase("revertInit")) {
							if (prevSer != null && prevSer.getData() != null) {
								sharedRepository.revertData(getInputModelSource(), prevSer.getData());
							}
						} else if (action.equalsIgnoreCase("revert")) {
							if (computationSer != null && computationSer.getData() != null) {
								sharedRepository.revertData(getInputModelSource(), computationSer.getData());
							}
						} else if (action.equalsIgnoreCase("reset")) {
							computationSer = null;
						}
					}
				}
				throw new RuntimeException("Failed to run complex single function " + getPerformanceQuery(), e);
			}
		} else { // is external
			if (status != null && indexEventsCount > 0) {
				String msg = getCurrentStatus(processEventsCount, indexEventsCount, 0);
				status.setCurrentStatus(msg);
			}
			runExternalFunction(currFunc);
			if (status != null && indexEventsCount > 0) {
				processEventsCount = indexEventsCount;
				String msg = getCurrentStatus(processEventsCount, indexEventsCount, 0);
				status.setCurrentStatus(msg);
			}
		}
		if (cacheFunc != null) {
			SearchDataComputationFunction mergeFunc = cacheFunc.getMergeCacheFunction();
			if (mergeFunc != null) {
				func.mergeFunction(mergeFunc);
			}

			// The wrapper is kept for the next run when cache functions are in use, or for a
			// top-level run in processState 2.
			if (isUseCacheFunction() || (processState == 2 && !isInner())) {
				cacheFunction = cacheFunc;
			}
		}

		if (useCache) {
			try {
				boolean forceSaveRefOnly = dataResult != null && dataResult.getRequest() != null && dataResult.getRequest().isForceSaveRefOnly();
				Serializable ser = null, functionRefSer = null;
				// With forceSaveRefOnly set, only the last-ref serialization is produced. It also
				// becomes the main data unless KEEP_FUNCTION_LAST_REF_MAIN_DATA is set, in which
				// case it is stored only as a fallback at 178.
				if (!forceSaveRefOnly) {
					ser = cacheFunc == null ? func.getFunctionSerialiaze() : cacheFunc.getFunctionSerialiaze();
				} else {
					functionRefSer = cacheFunc == null ? func.getLastRefCacheSer() : cacheFunc.getLastRefCacheSer();
					if (!KEEP_FUNCTION_LAST_REF_MAIN_DATA) {
						ser = functionRefSer;
					}
				}
				// If there is no serialization and refs are not forced, the cached state is
				// cleared and nothing is stored.
				if (ser == null && !forceSaveRefOnly) {
					computationSer = null;
				} else {
					SearchDataModelRef prevRef = null;
					SearchDataModelRef ref = getExternalCacheRef() != null ? getExternalCacheRef() : inputModel.getRef();
					if (isStatic()) { // use ref from external source
						ref = externalSer == null ? (computationSer == null ? null : (SearchDataModelRef) computationSer.getDataRef()) : (SearchDataModelRef) externalSer.getDataRef();
					} else if (forceSaveRefOnly && ref == null && computationSer != null) {
						ref = (SearchDataModelRef) computationSer.getDataRef();
						prevRef = (SearchDataModelRef) computationSer.getPreviousDataRef();
					} else if (MONITOR_GO_TO_END && forceSaveRefOnly && processState == 1 && (dataResult.getRequest().isMonitor() || !MONITOR_ONLY_GO_TO_END)) { // setLimit
						if (getExternalCacheRef() == null && ref != null) {
							inputModel.setLimitRef(ref);
							prevRef = ref;
							inputModel.updateLastRef();
							ref = inputModel.getLastRef();
						}
					} else if (ref == null && computationSer != null && getDataResult() != null && getDataResult().getRequest() != null
							&& getDataResult().getRequest().isReadOnly() && computationSer.getDataRef() instanceof SearchDataModelRef) {
						ref = (SearchDataModelRef) computationSer.getDataRef();
						prevRef = (SearchDataModelRef) computationSer.getPreviousDataRef();
					}
					

					if (!isUseCacheFunction() && !isUpdatingMergeResultOnly()) {
						ser = updateSeriealizeWithShare(ser);
					}
					computationSer = new SearchComputationSerialiaze(dataResult.getResultStartTime(), dataResult.getResultEndTime(), dataResult.getResultStep());
					if (ser == null && functionRefSer != null) {
						computationSer.setData(functionRefSer);
					} else {
						computationSer.setData(ser);
					}
					
					computationSer.setDataRef(ref);
					computationSer.setPreviousDataRef(prevRef);
					// computationSer is cleared after storing, so it lives past this method only
					// for inner runs, runs that do not update the cache, or processState 2.
					if (!isInner() && updateCacheResults && processState != 2) {
						if (!isResume && !isPause()) {
							storeCacheResults(computationSer);
						}
						if (!isStatic() && ser != null && isKeepResultsInMemory()) {
							Serializable tmpSer = ser;
							if ((cacheFunc != null || !(tmpSer instanceof SearchDataComputationFunction)) && dataResult != null && dataResult.getRequest() != null && !isGlobalCacheReadOnly()) {
								if (Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.keepResultsInMemory.outputOnly", false)) {
									tmpSer = func.getOutputFunctionSerialiaze();
								} else {
									tmpSer = func.getFunctionSerialiaze();
								}
							}
							if (tmpSer != null) {
								
								SearchComputationSerialiaze tmpComputationSer = new SearchComputationSerialiaze(dataResult.getResultStartTime(), dataResult.getResultEndTime(), dataResult.getResultStep());
								tmpComputationSer.setData(tmpSer);
								tmpComputationSer.setDataRef(ref);
								storeComputationSearchResult(tmpComputationSer);
							}
						}
						computationSer = null;
					}
				}
			} catch (Exception e) {
				log.error("Failed to getFunctionSerialiaze for query " + (dataResult.getRequest() == null ? "N/A" : dataResult.getRequest().getQuery()), e);
			}
		}
		if (PRINT_PERFORMANCE) {
			logPerfomance("Run complex simple function ", System.currentTimeMillis() - time);
		}
	}
	
	/**
	 * Applies the stored computation data first. If both stored and external data exist, the
	 * external data goes into a clone taken before the stored data was applied, and that clone is
	 * merged in. Otherwise the external data is loaded directly.
	 */
	protected void runExternalFunction(SearchDataComputationFunction func) throws Exception {
		if (func == null) {
			return;
		}
		SearchDataComputationFunction externalFunc = null;
		if (computationSer != null && externalSer != null) {
			externalFunc = (SearchDataComputationFunction) func.clone();
		}
		if (computationSer != null) {
			Serializable ser = computationSer.getData();
			if (ser != null) {
				func.updateFromFunctionSerialiaze(ser);
			}
		}
		if (externalSer != null) {
			Serializable ser = externalSer.getData();
			if (ser != null) {
				long start = System.currentTimeMillis();
				if (computationSer == null) {
					func.updateFromFunctionSerialiaze(ser);
					printDataForFunction(func, "finish run external");
				} else {
					if (externalFunc != null) {
						externalFunc.updateFromFunctionSerialiaze(ser);
						func.mergeFunction(externalFunc);
						printDataForFunction(func, "finish run external with merge");
					}
				}
				
				if (PRINT_PERFORMANCE) {
					logPerfomance("run complex external function", System.currentTimeMillis() - start);
				}
				
			}
		}
		if (dataResult != null && dataResult.getRequest() != null 
				&& dataResult.getRequest().isUpdatingMergeResultOnly()  
				&& Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.function.updateMergeResultOnly.truncate", true)) {
			// The memory ceiling is maxMemory plus MEMORY_OVERFLOW_PERCENT of it. For example,
			// 1000 with 0.2 gives 1200. A non-positive maxMemory passes -1.
			long maxMemoryOverFlow = maxMemory > 0 ? maxMemory + (long) (maxMemory * MEMORY_OVERFLOW_PERCENT) : -1;
			checkForTruncateOrFlush(func, func.getStartTime(), func.getEndTime(), false, maxMemoryOverFlow, false, null);
		}
	}
	
	protected void runExternalTransformer(SearchDataComputationFunction func) throws Exception {
		if (func == null || externalTransformer == null) {
			return;
		}
		
		if (computationSer != null) {
			Serializable ser = computationSer.getData();
			if (ser != null) {
				func.updateFromFunctionSerialiaze(ser);
			}
		}
		SearchDataComputationFunction externalFunction = externalTransformer.getExternalFunction();
		if (externalFunction != null) {
			long start = System.currentTimeMillis();
			func.mergeFunction(externalFunction);
			printDataForFunction(func, "finish run external data transformer with merge");
			if (PRINT_PERFORMANCE) {
				logPerfomance("run complex external data transformer function", System.currentTimeMillis() - start);
			}
		}
		
		if (externalTransformer.isFullResult()) {
			Serializable externalSer = externalTransformer.getExternalSer();
			if (externalSer != null) {
				storeCacheResults(externalSer);
			}
		}
	}
	
	/**
	 * Marks this model static, loads any stored computation, and uses the result's cache
	 * computation as external data. The request is set read-only when that cache computation
	 * exists. runSimpleFunction is called without store updates, so the result is stored once here
	 * and then cleared.
	 */
	protected void runUpdatingMergeResultOnly(SearchDataComputationFunction func) throws Exception {
		this.setStatic(true);

		SearchDataRepositoryRequest request = new SearchDataRepositoryRequest("computation", "obj");
		request.setReadOnly(getDataResult().getRequest().isReadOnly());
		System.currentTimeMillis();
		Object obj = getDataResult().getRequest().getRepository().loadData(request);
		if (obj instanceof SearchComputationSerialiaze) {
			computationSer = (SearchComputationSerialiaze) obj;
		}


		SearchComputationSerialiaze compSer = getDataResult().getCacheComputation();
		if (compSer != null) {
			this.setExternalSer(compSer);
			getDataResult().getRequest().setReadOnly(true);
		}
		SearchCacheOverTimeComputationFunction cacheFunc = null;
		SearchDataComputationFunction currFunc = func;
		if (func.isHandleOverTime() || isIgnoreCheckOverTimeFunction()) {
		} else {
			// This uses the field function, not func, as the delegate template, unlike the
			// cacheFunction-free path.
			SearchDataComputationFunction f = (SearchDataComputationFunction) function.clone();
			f.init();
			cacheFunc = new SearchCacheOverTimeComputationFunction();
			cacheFunc.setDelegateFunction(f);
			cacheFunc.setDataResult(getDataResult());
			cacheFunc.initCache();
			
			currFunc = cacheFunc;
		}
		runSimpleFunction(currFunc, true, false);
		if (cacheFunc != null) {
			SearchDataComputationFunction mergeFunc = cacheFunc.getMergeCacheFunction();
			if (mergeFunc != null) {
				func.mergeFunction(mergeFunc);
			}
		}
		if (computationSer != null) {
			storeCacheResults(computationSer);
		}
		computationSer = null;
	}
	
	/**
	 * Reorders cached partial results for a requested step. Metas whose step equals the requested
	 * step and that fit the range pass straight through. Metas with a smaller step are held in a
	 * pending group, and that group is resolved recursively at the largest step seen in it. Metas
	 * with a larger step, or with a range entirely outside start to end, are dropped. Returns an
	 * iterator over a new list, and the input iterator is fully consumed.
	 */
	protected Iterator updateMultiIteratorByStep(Iterator iterator, long step, boolean partialList, long startTime, long endTime) {
		List<Object> result = new ArrayList<Object>();
		List<SearcComputationSharedMeta> usefullPartialResults = new ArrayList<SearcComputationSharedMeta>();
		
		boolean partialFirstClear = false;
		long lastStep = -1;
		long lastResultStep = -1;
		
		boolean isStartByStep = true;
		boolean isEndByStep = true;
		
		// Start and end count as aligned only when rounding them down to the step leaves them
		// unchanged. If startTime is zero or negative, both stay aligned and no range trimming by
		// alignment happens.
		if (startTime > 0) {
			long startByStep = DateUtil.getStartTimeByStep(startTime, startTime, step, null);
			isStartByStep = startByStep == startTime;
			long endByStep = DateUtil.getStartTimeByStep(endTime, endTime, step, null);
			isEndByStep = endByStep == endTime;
		}
		
		while (iterator.hasNext()) {
			Serializable iterSer = (Serializable) iterator.next();
			if (iterSer instanceof SearcComputationSharedMeta) {
				SearcComputationSharedMeta meta = (SearcComputationSharedMeta) iterSer;
				// In partial mode, leading metas with step -1 are kept as they are. Once a stepped
				// meta is seen, everything up to the next step -1 meta is skipped, and from that
				// meta on, normal filtering applies.
				if (partialList) {
					if (meta.getStep() != -1) {
						partialFirstClear = true;
						continue;
					} else {
						if (!partialFirstClear) {
							result.add(meta);
							continue;
						}
						partialList = false;
					}
				}
				if (meta.getStep() > step || (startTime > 0 && meta.getEndTime() < startTime) || (endTime > 0 && meta.getStartTime() > endTime)) {
					continue;
				}
				if (step == meta.getStep()) {
					boolean update = true;
					// An exact-step meta that sticks out past an unaligned boundary is not used.
					// Instead, the pending finer-step metas are resolved to cover that edge.
					if (!isStartByStep && meta.getStartTime() < startTime) {
						update = false;
					}
					if (!isEndByStep && meta.getEndTime() > endTime) {
						update = false;
					}
					if (update) {
						result.add(meta);
						// A full-step meta replaces any finer pieces collected before it, so they
						// are discarded rather than emitted.
						if (!usefullPartialResults.isEmpty()) {
							usefullPartialResults.clear();
							lastStep = -1;
						}
						lastResultStep = step;
					} else {
						if (!usefullPartialResults.isEmpty()) {
							Iterator iter = updateMultiIteratorByStep(usefullPartialResults.iterator(), lastStep, false, startTime, endTime);
							if (iter != null) {
								while (iter.hasNext()) {
									Object obj = iter.next();
									result.add(obj);
								}
							}
							if (!usefullPartialResults.isEmpty()) {
								usefullPartialResults.clear();
								lastStep = -1;
							}
						}
					}
				} else {
					usefullPartialResults.add(meta);
					if (meta.getStep() > lastStep) {
						lastStep = meta.getStep();
					}
				}
			} else {
				// The first non-meta element ends meta processing. Pending partials, that element
				// and all remaining elements are appended without filtering.
				result.addAll(usefullPartialResults);
				result.add(iterSer);
				while (iterator.hasNext()) {
					result.add(iterator.next());
				}
				usefullPartialResults.clear();
			}
		}
		// Pending finer-step metas left at the end are resolved with the largest step recorded
		// among them.
		if (!usefullPartialResults.isEmpty()) {
			Iterator iter = updateMultiIteratorByStep(usefullPartialResults.iterator(), lastStep, false, startTime, endTime);
			if (iter != null) {
				while (iter.hasNext()) {
					Object obj = iter.next();
					result.add(obj);
				}
			}
		}
		
		if (PRINT_PERFORMANCE) {
			logPerfomance("updateMultiIteratorByStep with step " + step + " and results " + result.size(), -1);
		}
		return result.iterator();
	}
	
	
	static HashMap<String, SearchComputationSerialiaze> functionsToResults = new HashMap<String, SearchComputationSerialiaze>();
}
