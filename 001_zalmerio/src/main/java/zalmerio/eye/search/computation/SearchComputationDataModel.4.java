package zalmerio.eye.search.computation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import zalmerio.config.Configuration;
import zalmerio.eye.common.JobStatusHandler;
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

	protected final boolean PRINT_PERFORMANCE = PRINT_PERFORMANCE_MIN_TIME >= 0
			|| Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.printPerformance",
					false);
	protected final boolean MONITOR_GO_TO_END = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsBoolean("complexQuery.monitor.goToEnd", true);
	protected final boolean KEEP_FUNCTION_LAST_REF_MAIN_DATA = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsBoolean("complexQuery.computation.function.lastRef.keepInMainData", true);

	protected transient SearchResultDataModel inputModel = null;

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

	protected transient ExternalSearchComputationDataModelTransformer externalTransformer;

	/**
	 * Runs one computation function, optionally loading, wrapping and storing cached results. The
	 * order matters: cache load, then wrapping in an over-time cache function, then the run, then
	 * the merge back into func, then serialization.
	 */
	protected void runSimpleFunction(SearchDataComputationFunction func, boolean useCache, boolean updateCacheResults)
			throws Exception {

		long time = System.currentTimeMillis();

		// Saved results are loaded only for an outer, non-resumed run that will update the cache.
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
		// Non-static runs whose function does not handle time itself are wrapped in a
		// cache-over-time function. A retained cacheFunction is cloned once and then cleared, so
		// it is never reused twice.
		if (useCache && !isStatic() && !func.isHandleOverTime() && !isIgnoreCheckOverTimeFunction()) {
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
			// The clone is taken before the run, so the external merge starts from untouched
			// function state.
			SearchDataComputationFunction delegateFunc = externalSer != null
					? (SearchDataComputationFunction) currFunc.clone()
					: null;
			try {
				runSingleFunction(currFunc);

				if (externalSer != null) {
					// computationSer is cleared while external data loads so that
					// runExternalFunction takes its no-merge path. It is restored afterwards.
					prevSer = computationSer;
					computationSer = null;
					getDataResult().getRequest().setLoadingFromCacheResults(true);
					runExternalFunction(delegateFunc);
					currFunc.mergeFunction(delegateFunc);
					getDataResult().getRequest().setLoadingFromCacheResults(false);

					computationSer = prevSer;
				}
			} catch (Throwable e) {
				// The failure action defaults to "revert". An unrecognised value does nothing, and
				// in every case the error is rethrown.
				if (sharedRepository != null && !sharedRepository.isReadOnly() && !sharedRepository.isFailed()) {
					String action = Configuration.getInstance().getPropertiesManager()
							.getProperty("complexQuery.computation.cache.error.action", "revert");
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
		} else {
			if (status != null && indexEventsCount > 0) {
				String msg = getCurrentStatus(processEventsCount, indexEventsCount, 0);
				status.setCurrentStatus(msg);
			}

			runExternalFunction(currFunc);

			if (status != null && indexEventsCount > 0) {
				// A static run reports full progress once the external data has been applied.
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

			// The wrapper is kept for the next call only when cache functions are enabled, or for
			// an outer run in process state 2.
			if (isUseCacheFunction() || (processState == 2 && !isInner())) {
				cacheFunction = cacheFunc;
			}
		}

		if (useCache) {
			try {
				boolean forceSaveRefOnly = dataResult != null && dataResult.getRequest() != null
						&& dataResult.getRequest().isForceSaveRefOnly();
				Serializable ser = null;
				Serializable functionRefSer = null;

				// In ref-only mode the last-ref snapshot is stored as data only when it is not
				// kept in the main data. Otherwise the snapshot serves as a fallback when ser is
				// null.
				if (!forceSaveRefOnly) {
					ser = (cacheFunc == null) ? func.getFunctionSerialiaze() : cacheFunc.getFunctionSerialiaze();
				} else {
					functionRefSer = (cacheFunc == null) ? func.getLastRefCacheSer() : cacheFunc.getLastRefCacheSer();
					if (!KEEP_FUNCTION_LAST_REF_MAIN_DATA) {
						ser = functionRefSer;
					}
				}

				// With nothing to serialize and no ref-only request, the cached state is dropped.
				if (ser == null && !forceSaveRefOnly) {
					computationSer = null;
				} else {
					SearchDataModelRef prevRef = null;
					SearchDataModelRef ref = getExternalCacheRef() != null ? getExternalCacheRef()
							: inputModel.getRef();

					if (isStatic()) {
						ref = externalSer == null
								? (computationSer == null ? null : (SearchDataModelRef) computationSer.getDataRef())
								: (SearchDataModelRef) externalSer.getDataRef();
					} else if (forceSaveRefOnly && ref == null && computationSer != null) {
						ref = (SearchDataModelRef) computationSer.getDataRef();
						prevRef = (SearchDataModelRef) computationSer.getPreviousDataRef();
					} else if (MONITOR_GO_TO_END && forceSaveRefOnly && processState == 1) {
						if (getExternalCacheRef() == null && ref != null) {
							inputModel.setLimitRef(ref);
							prevRef = ref;
							inputModel.updateLastRef();
							ref = inputModel.getLastRef();
						}
					} else if (ref == null && computationSer != null && getDataResult() != null
							&& getDataResult().getRequest() != null && getDataResult().getRequest().isReadOnly()
							&& computationSer.getDataRef() instanceof SearchDataModelRef) {
						ref = (SearchDataModelRef) computationSer.getDataRef();
						prevRef = (SearchDataModelRef) computationSer.getPreviousDataRef();
					}

					if (!isUseCacheFunction()) {
						ser = updateSeriealizeWithShare(ser);
					}

					computationSer = new SearchComputationSerialiaze(dataResult.getResultStartTime(),
							dataResult.getResultEndTime(), dataResult.getResultStep());
					if (ser == null && functionRefSer != null) {
						computationSer.setData(functionRefSer);
					} else {
						computationSer.setData(ser);
					}
					computationSer.setDataRef(ref);
					computationSer.setPreviousDataRef(prevRef);

					if (!isInner() && updateCacheResults) {
						// Results are stored only outside process state 2. Resumed or paused runs
						// skip the cache store but can still keep results in memory.
						// computationSer is then cleared so the next run reloads it.
						if ((processState != 2)) {
							if (!isResume && !isPause()) {
								storeCacheResults(computationSer);
							}

							if (!isStatic()) {
								if (ser != null && isKeepResultsInMemory()) {
									Serializable tmpSer = ser;
									// For wrapped functions, or data that is not itself a
									// function, the memory copy is taken from func, as output-only
									// or full depending on configuration.
									if ((cacheFunc != null || !(tmpSer instanceof SearchDataComputationFunction))
											&& dataResult != null && dataResult.getRequest() != null
											&& !isGlobalCacheReadOnly()) {
										if (Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean(
												"complexQuery.computation.keepResultsInMemory.outputOnly", false)) {
											tmpSer = func.getOutputFunctionSerialiaze();
										} else {
											tmpSer = func.getFunctionSerialiaze();
										}
									}
									if (tmpSer != null) {
										SearchComputationSerialiaze tmpComputationSer = new SearchComputationSerialiaze(
												dataResult.getResultStartTime(), dataResult.getResultEndTime(),
												dataResult.getResultStep());
										tmpComputationSer.setData(tmpSer);
										tmpComputationSer.setDataRef(ref);
										storeComputationSearchResult(tmpComputationSer);
									}
								}
							}
							computationSer = null;
						}
					}
				}
			} catch (Exception e) {
				log.error("Failed to getFunctionSerialiaze for query "
						+ (dataResult.getRequest() == null ? "N/A" : dataResult.getRequest().getQuery()), e);
			}
		}

		if (PRINT_PERFORMANCE) {
			logPerfomance("Run complex simple function ", System.currentTimeMillis() - time);
		}
	}

	protected void runExternalFunction(SearchDataComputationFunction func) throws Exception {

		if (func == null) {
			return;
		}

		// Cached data is applied first. External data is then merged into a clone, so neither
		// overwrites the other.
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
				// When there is no cached data, the external data is loaded directly into func
				// with no merge.
				if (computationSer == null) {
					func.updateFromFunctionSerialiaze(ser);
					printDataForFunction(func, "finish run external");
				} else {
					SearchDataComputationFunction externalFunc = (SearchDataComputationFunction) func.clone();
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

		// The transformer's serialized output is stored in the cache only when it holds the full
		// result.
		if (externalTransformer.isFullResult()) {
			Serializable externalSer = externalTransformer.getExternalSer();
			if (externalSer != null) {
				storeCacheResults(externalSer);
			}
		}
	}

	/**
	 * Collapses a mixed list of cached chunks into items at the requested step. Metas whose step
	 * equals the requested step are kept. Finer-grained runs are gathered and resolved by
	 * recursing with the largest step seen among them. The first non-meta element ends the scan:
	 * pending metas and all remaining elements are appended as they are.
	 */
	protected Iterator updateMultiIteratorByStep(Iterator iterator, long step, boolean partialList, long start,
			long end) {
		List<Object> result = new ArrayList<Object>();
		List<SearcComputationSharedMeta> list = new ArrayList<SearcComputationSharedMeta>();
		boolean partialFirstClear = false;
		long lastStep = -1;
		long lastResultStep = -1;
		boolean isStartByStep = true;
		boolean isEndByStep = true;
		// A start of zero or less disables the alignment check, so both bounds count as aligned
		// and edge chunks are kept whole.
		if (start > 0) {
			long startByStep = DateUtil.getStartTimeByStep(start, start, step, null);
			isStartByStep = startByStep == start;
			long endByStep = DateUtil.getStartTimeByStep(end, end, step, null);
			isEndByStep = endByStep == end;
		}

		while (iterator.hasNext()) {
			Serializable iterSer = (Serializable) iterator.next();
			if (iterSer instanceof SearcComputationSharedMeta) {
				SearcComputationSharedMeta meta = (SearcComputationSharedMeta) iterSer;
				// In partial mode, leading metas with step -1 are passed through until the first
				// stepped meta is met. After that, the next step -1 meta switches the mode off and
				// is handled by the normal rules.
				if (partialList) {
					if (meta.getStep() != -1) {
						partialFirstClear = true;
						continue;
					}
					if (!partialFirstClear) {
						result.add(meta);
						continue;
					}
					partialList = false;
				}

				// Coarser chunks and chunks wholly outside a positive start/end window are
				// dropped.
				if (meta.getStep() > step || (start > 0 && meta.getEndTime() < start)
						|| (end > 0 && meta.getStartTime() > end)) {
					continue;
				}

				if (step == meta.getStep()) {
					boolean update = true;
					// With an unaligned bound, a same-step chunk that crosses that bound is not
					// used directly. Any gathered finer chunks are resolved instead, so the edge
					// comes from finer data.
					if (!isStartByStep && meta.getStartTime() < start) {
						update = false;
					}
					if (!isEndByStep && meta.getEndTime() > end) {
						update = false;
					}
					if (update) {
						result.add(meta);
						// A usable same-step chunk supersedes the finer chunks gathered before it,
						// so they are discarded.
						if (!list.isEmpty()) {
							list.clear();
							lastStep = -1;
						}
						lastResultStep = step;
						continue;
					} else {
						if (!list.isEmpty()) {
							// The recursion uses the coarsest pending step, so those chunks are
							// now treated as the target step.
							Iterator iter = updateMultiIteratorByStep(list.iterator(), lastStep, false, start, end);
							if (iter != null) {
								while (iter.hasNext()) {
									result.add(iter.next());
								}
							}

							if (!list.isEmpty()) {
								list.clear();
								lastStep = -1;
							}
						}
						continue;
					}
				}

				list.add(meta);
				if (meta.getStep() > lastStep) {
					lastStep = meta.getStep();
				}
			} else {
				result.addAll(list);
				result.add(iterSer);
				while (iterator.hasNext()) {
					result.add(iterator.next());
				}
				list.clear();
			}
		}

		// Finer chunks still pending at the end get the same recursive resolution.
		if (!list.isEmpty()) {
			Iterator iter = updateMultiIteratorByStep(list.iterator(), lastStep, false, start, end);
			if (iter != null) {
				while (iter.hasNext()) {
					result.add(iter.next());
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
