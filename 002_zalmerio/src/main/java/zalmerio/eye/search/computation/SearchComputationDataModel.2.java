package zalmerio.eye.search.computation;
import java.util.ArrayList;
import java.util.Date;

import zalmerio.config.Configuration;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.common.JobStatusHandler;
import zalmerio.eye.search.common.SearchDataCacheRep;
import zalmerio.eye.search.common.SearchDataRepositoryRequest;
import zalmerio.eye.search.common.SearchDataRequest;
import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.SearchDataDoFinalRequest;
import zalmerio.eye.search.computation.function.SearchDataTruncateRequest;
import zalmerio.eye.search.computation.store.SearcComputationSharedRepository;
import zalmerio.eye.search.data.SearchDataModelRef;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.data.impl.overtime.SearchResultOverTimeDataModel;
import zalmerio.eye.search.query.ComputationComplexQuery;
import zalmerio.eye.util.resource.ResourceConsumer;

public class SearchComputationDataModel extends SearchResultDataModel implements ResourceConsumer, JobStatusHandler {

	protected final long INSTANCES_MAX_NUMBER = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsLong("complexQuery.instances.max", -1);
	protected final double INSTANCES_OVERFLOW_PERCENT = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsDouble("complexQuery.instances.overflow.percent", .2d);

	protected final long MEMORY_MAX_NUMBER = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsLong("complexQuery.memory.max", -1);
	protected final double MEMORY_OVERFLOW_PERCENT = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsDouble("complexQuery.memory.overflow.percent", .2d);
	protected final double MEMORY_MAX_PERCENT = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsDouble("complexQuery.memory.max.percent", 1.0d);

	protected boolean CHECK_FOR_ALLOW_OUTPUT_CACHE = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsBoolean("complexQuery.computation.search.checkForAllowOutputCache", true);

	protected final boolean PRINT_PERFORMANCE = PRINT_PERFORMANCE_MIN_TIME >= 0
			|| Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean(
					"complexQuery.printPerformance",
					false);

	public final boolean cacheComputation = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsBoolean("zalmerio.eye.search.computation.useCache", false);

	protected transient ComputationComplexQuery computationQuery = null;
	protected transient SearchResultDataModel outputModel = null;
	protected transient SearchComputationColumnInfo[] useOutputColumns = null;
	protected transient SearchDataComputationFunction function = null;
	protected transient SearchDataComputationFunction parentFunction = null;
	protected transient SearchDataComputationFunction cacheFunction = null;
	protected transient SearchDataComputationFunction mergeFunction = null;
	protected boolean isUpdated = false;
	protected SearchComputationSerialiaze computationSer = null;
	protected long processEventsCount = 0;
	protected long indexEventsCount = -1;
	protected boolean isOutputStatic = false;
	protected boolean forceUseCache = false;
	protected SearcComputationSharedRepository sharedRepository = null;
	protected int processState = 0;
	protected transient PauseInfo pauseInfo = null;
	protected long maxMemory = -1;
	protected boolean allowOutputCache = false;
	protected transient boolean updateOutputInCachRep = false;
	protected transient boolean saveOutputInCachRep = false;
	protected transient boolean updateSimpleOutput = false;

	public static class PauseInfo {
		boolean useCache;
		SearchDataComputationFunction func = null;
		int numThreads = -1;
	}

	/**
	 * Runs one computation function over the input model, then produces and publishes its output.
	 * On resume, function setup is skipped so a paused function keeps its state. Inner models
	 * merge into the shared merge function. Top-level models dispose the function when done. If
	 * the run is stopped before completion, the function and cache flag are kept in pauseInfo for
	 * a later resume.
	 */
	protected void runFunction(SearchDataComputationFunction func) throws Exception {

		maxMemory = MEMORY_MAX_NUMBER;
		if (MEMORY_MAX_PERCENT > 0) {
			Runtime runtime = Runtime.getRuntime();
			// The property is a percentage of the JVM max heap, hence the division by 100. For
			// example, 50 with a 4 GB heap gives 2 GB. The result is then capped by the absolute
			// memory limit.
			maxMemory = (long) (runtime.maxMemory() * (MEMORY_MAX_PERCENT / 100));
			if (maxMemory > MEMORY_MAX_NUMBER)
				maxMemory = MEMORY_MAX_NUMBER;
		}

		boolean isResume = isResume();
		if (!isResume) {
			if (func != null) {
				if (cacheComputation) {
					String cacheBaseDir = null;

					if (sharedRepository != null)
						cacheBaseDir = sharedRepository.getCacheBaseDirectory();
					else if (getDataResult() != null && getDataResult().getRequest() != null
							&& getDataResult().getRequest().getRepository() != null) {
						SearchDataRepositoryRequest request = new SearchDataRepositoryRequest("computation", "obj");
						cacheBaseDir = getDataResult().getRequest().getRepository().getRepositoryPath(request);
					}

					if (cacheBaseDir != null)
						func.setCacheBaseDirectory(cacheBaseDir);
				}

				func.init();
			}

			if (useOutputColumns != null) {
				// distinct output columns, keeping their order
				ArrayList outputUseColumnsList = new ArrayList();
				for (int i = 0; i < useOutputColumns.length; i++) {
					if (!outputUseColumnsList.contains(useOutputColumns[i]))
						outputUseColumnsList.add(useOutputColumns[i]);
				}

				func.setOutgoingUseColumns(outputUseColumnsList);
			}
		}

		SearchResultDataModel inputModel = getInputModel();

		boolean needToUpdateCacheRef = false;
		boolean useCache = false;
		if (inputModel != null && !isCancel()) {
			boolean checkForCache = true;
			// A computation input is updated first so its output is ready. Its output is used as
			// the input only when it is allowed to be cached. Otherwise cache lookup is off for
			// this step.
			if (inputModel instanceof SearchComputationDataModel) {
				SearchComputationDataModel computationModel = (SearchComputationDataModel) inputModel;
				SearchComputationColumnInfo[] inputUseColumns = computationQuery
						.getAllQueryFunctionGroupColumns();
				// The input computation only needs to produce the columns this query groups by.
				computationModel.setUseOutputColumns(inputUseColumns);
				if (!computationModel.isUpdated()) {
					computationModel.setConvertOutputOverTimeToTable(true);
					computationModel.update();
				}
				checkForCache = false;
				if (CHECK_FOR_ALLOW_OUTPUT_CACHE && computationModel.isAllowOutputCache()) {
					inputModel = computationModel.getOutputModel();
					setInputModel(inputModel);
					checkForCache = true;
				}
			}
			if (checkForCache) {
				if (cacheComputation && inputModel.allowCached() && func.isMergeFunction()
						&& dataResult != null && dataResult.getResultStartTime() > 0
						&& dataResult.getRequest() != null && dataResult.getRequest().getRepository() != null)
					useCache = true;
				else if (dataResult != null && dataResult.getRequest() != null
						&& dataResult.getRequest().isForceSaveRefOnly()
						&& dataResult.getRequest().getRepository() != null)
					useCache = true;
			}

			if (!useCache && inputModel.allowCached() && !func.isImpactCache())
				allowOutputCache = true;

			// With a log filter, cached results cover a different set of sources, so the cache is
			// dropped unless the function merges across sources.
			if (dataResult != null && dataResult.getRequest() != null && dataResult.getRequest().getFilterLogsIds() != null &&
					!func.isMultiSourcesMergeFunction())
				useCache = false;

			if (dataResult != null && dataResult.getRequest() != null && dataResult.getRequest().getRequesterType() == 1 &&
					Configuration.getInstance().getPropertiesManager()
							.getPropertyAsBoolean("zalmerio.eye.search.computation.ignoreTransactionCacheInSearch",
									false)
					&& !func.isMultiSourcesMergeFunction())
				useCache = false;

			// forceUseCache overrides every rule above that turned caching off.
			if (forceUseCache)
				useCache = true;

			if (!useCache && getDataResult() != null && getDataResult().getIndexResults() != null && func != null
					&& func.processAllEvents()) {
				// Without cache, a function that must see every event cannot stop at an overflow
				// end time, so that limit is cleared.
				getDataResult().getIndexResults().setOverflowEndTime(-1);
			}

			setUseCacheModel(useCache);

			if (isUpdatingMergeResultOnly() && !(inputModel instanceof SearchComputationDataModel)) {
				runUpdatingMergeResultOnly(func);
			} else {
				boolean isGlobalCache = getDataResult() != null && getDataResult().getRequest() != null
						&& getDataResult().getRequest().isGlobalCache();
				boolean isGlobalSavedSearch = isGlobalCache && getDataResult().getRequest().isSavedSearch();

				if (!isInner()) {
					updateTimeLimits(func, useCache, isGlobalCache);

					updateCpuLimit(func, useCache, isGlobalCache);
				}

				if (useCache || !isGlobalCache || isGlobalSavedSearch) {
					if (func.processAllEvents()) {
						runProcesssAllEvents(func, useCache);
					} else if (useCache && !isInner()) {
						needToUpdateCacheRef = true;
						// A stored reference from an earlier run limits the input to events after
						// it, so only new data is processed.
						Object obj = loadCacheResults();
						if (obj instanceof SearchComputationSerialiaze) {
							SearchComputationSerialiaze ser = (SearchComputationSerialiaze) obj;
							if (ser != null) {
								SearchDataModelRef ref = (SearchDataModelRef) ser.getDataRef();
								if (ref != null)
									inputModel.setLimitRef(ref);
							}
						}
					}
				}
			}
		}

		if (updateSimpleOutput && func != null && !isCancel() && !isInner() && isOutputStatic()) {
			SearchResultDataModel output = getOutputModel();

			SearchDataDoFinalRequest finalRequest = new SearchDataDoFinalRequest();
			finalRequest.setExecuteType(2);
			finalRequest.setPreparedOutput(output);

			// Status is reported before and after the final output, and marked complete by setting
			// the processed count to the index count.
			if (status != null && indexEventsCount > 0) {
				String msg = getCurrentStatus(processEventsCount, indexEventsCount, 0d);
				status.setCurrentStatus(msg);
			}
			long start = System.currentTimeMillis();
			func.doFinalOutput(finalRequest);
			if (status != null && indexEventsCount > 0) {
				processEventsCount = indexEventsCount;
				String msg = getCurrentStatus(processEventsCount, indexEventsCount, 0d);
				status.setCurrentStatus(msg);
			}

			if (PRINT_PERFORMANCE) {
				logPerfomance("update basic output ", System.currentTimeMillis() - start);
			}

			// The output is detached from the data result before it is converted and published.
			output.setDataResult(null);

			if (isConvertOutputOverTimeToTable() && output instanceof SearchResultOverTimeDataModel)
				output = ((SearchResultOverTimeDataModel) output).convertOverTimeToTableDataModel();

			if (getDataResult() != null && getDataResult().isClearResultsModel())
				func.clearResultModel();

			setOutputModel(output);

			if (getDataResult().getRequest() != null && getDataResult().getRequest().getCacheRep() != null &&
					getDataResult().getRequest().getCacheRep().isKeepOutputModel())
				getDataResult().getRequest().getCacheRep().setSearchResultDataModel(getOutputModel());
		}

		if (func != null && !isCancel() && !isInner() && !isOutputStatic()) {
			boolean isAddMergeData = getDataResult() != null && getDataResult().getRequest() != null &&
					getDataResult().getRequest().isAddMergeData();

			// The input model reports progress through this model's status during doFinal. Its own
			// status is restored afterwards.
			JobStatus origStatus = null;
			if (inputModel != null) {
				origStatus = inputModel.getStatus();
				inputModel.setStatus(status);
			}

			SearchDataDoFinalRequest finalRequest = null;
			// In this mode the output is built first, stored in the repository, then finalized
			// again as execute type 2 over that prepared output.
			if (saveOutputInCachRep) {
				finalRequest = new SearchDataDoFinalRequest();
				finalRequest.setExecuteType(1);
				finalRequest.setMergeDataMode(isAddMergeData);
				func.doFinal(finalRequest);
				SearchResultDataModel output = func.getResultModel();
				SearchDataRequest dataRequest = getDataResult().getRequest();

				if (output.isAllowToSave()) {
					if (Configuration.getInstance().getPropertiesManager()
							.getPropertyAsBoolean("complexQuery.computation.output.write.optimizeMemory", true))
						output.optimizeMemory();

					SearchDataCacheRep cacheRep = dataRequest.getCacheRep();
					if (cacheRep == null)
						cacheRep = new SearchDataCacheRep(null, getDataResult().getIndexResults());
					if (cacheRep != null)
						cacheRep.setOutputResultDataModel(output);

					dataRequest.getRepository().storeSearchComputationSer(cacheRep, dataRequest);

					// After storing, the cache rep keeps only a basic clone of the output, or
					// none, so the full model is not held in memory.
					if (dataRequest.getCacheRep() != null) {
						if (!dataRequest.getCacheRep().isKeepBasicOutputModel()) {
							dataRequest.getCacheRep().setOutputResultDataModel(null);
						} else {
							dataRequest.getCacheRep().setOutputResultDataModel(output.cloneBasic());
							dataRequest.getCacheRep().setComputationSer(null);
						}
					}
				}
				finalRequest.setExecuteType(2);
				finalRequest.setMergeDataMode(isAddMergeData);
				finalRequest.setPreparedOutput(output);
				func.doFinalOutput(finalRequest);

			} else {
				if (isAddMergeData) {
					if (finalRequest == null)
						finalRequest = new SearchDataDoFinalRequest();
					finalRequest.setMergeDataMode(isAddMergeData);
				}
				func.doFinal(finalRequest);
			}

			if (inputModel != null) {
				inputModel.setStatus(origStatus);
			}
			SearchResultDataModel output = func.getResultModel();

			if (isConvertOutputOverTimeToTable() && output instanceof SearchResultOverTimeDataModel)
				output = ((SearchResultOverTimeDataModel) output).convertOverTimeToTableDataModel();

			if (getDataResult() != null && getDataResult().isClearResultsModel())
				func.clearResultModel();

			setOutputModel(output);

			// Time bounds still unset (-1) on the output or this model are taken from the input
			// model.
			if (outputModel != null && inputModel != null) {
				if (outputModel.getStartTime() == -1)
					outputModel.setStartTime(inputModel.getStartTime());
				if (startTime == -1)
					setStartTime(inputModel.getStartTime());
				if (outputModel.getEndTime() == -1)
					outputModel.setEndTime(inputModel.getEndTime());
				if (endTime == -1)
					setEndTime(inputModel.getEndTime());
			}

			if (updateOutputInCachRep && getDataResult().getRequest() != null &&
					getDataResult().getRequest().getCacheRep() != null &&
					getDataResult().getRequest().getCacheRep().isKeepOutputModel())
				getDataResult().getRequest().getCacheRep().setSearchResultDataModel(getOutputModel());

			// A new cache record covers this result's time range, with a reference to the last
			// input position. An external reference, when given, replaces the input's own
			// reference, and no previous reference is stored then.
			if (needToUpdateCacheRef && dataResult != null) {
				SearchComputationSerialiaze ser = new SearchComputationSerialiaze(dataResult.getResultStartTime(),
						dataResult.getResultEndTime(), dataResult.getResultStep());
				inputModel.updateLastRef();
				SearchDataModelRef ref = getExternalCacheRef() != null ? getExternalCacheRef()
						: inputModel.getLastRef();
				ser.setDataRef(ref);
				if (getExternalCacheRef() == null) {
					SearchDataModelRef previousRef = inputModel.getRef();
					ser.setPreviousDataRef(previousRef);
				}

				// When the run is not allowed to continue, the record is held in computationSer
				// instead of being stored. It is also not stored on resume or pause.
				if (!isAllowToRun()) {
					computationSer = ser;
				} else if (!isResume && !isPause()) {
					storeCacheResults(ser);
				}
			}

			// The repository's last completed time moves forward only after a full cached run that
			// was not resumed, paused or cancelled.
			if (useCache && isAllowToRun() && !isResume() && !isPause() && !isCancel()
					&& getDataResult().getRequest().getRepository() != null) {
				getDataResult().getRequest().getRepository().updateLastCompletedTime();
			}
		}

		// processState 1 on an inner model cancels its input and releases the function references,
		// so they can be freed.
		if (isInner() && inputModel != null && processState == 1)
			inputModel.cancel();

		if (isInner()) {
			if (mergeFunction != null) {
				boolean doMerge = getDataResult() == null || getDataResult().getRequest() == null
						|| !getDataResult().getRequest().isGlobalCache()
						|| getDataResult().getRequest().isSavedSearch();
				if (doMerge) {
					// Several inner models can merge into one shared merge function, so merging
					// and truncating are done under its lock as one step.
					synchronized (mergeFunction) {
						// The cache function is merged in place of func when one is set.
						mergeFunction.mergeFunction(cacheFunction != null ? cacheFunction : func);

						// Truncation starts only past the limit plus its overflow margin, then
						// cuts back to the plain limit, so truncation does not run on every merge.
						// With a limit of 1000 and 0.2 overflow, it triggers above 1200 instances
						// and truncates to 1000.
						long overFlowTruncateNumber = INSTANCES_MAX_NUMBER > 0
								? INSTANCES_MAX_NUMBER + (long) (INSTANCES_MAX_NUMBER * INSTANCES_OVERFLOW_PERCENT)
								: -1;

						// The memory margin works the same way: 100 MB with 0.2 overflow triggers
						// above 120 MB and truncates to 100 MB. A non-positive maxMemory gives -1,
						// which turns the memory check off.
						long maxMemoryOverFlow = maxMemory > 0 ? maxMemory + (long) (maxMemory * MEMORY_OVERFLOW_PERCENT)
								: -1;

						if (mergeFunction.getNumberOfInstances() > overFlowTruncateNumber ||
								(maxMemoryOverFlow > 0 && mergeFunction.getMemorySize() > maxMemoryOverFlow)) {

							SearchDataTruncateRequest truncateRequest = new SearchDataTruncateRequest();
							truncateRequest.setTruncateNumber(INSTANCES_MAX_NUMBER);
							truncateRequest.setTruncateMemory(maxMemory);
							mergeFunction.truncate(truncateRequest);
						}
					}
				}

				if (processState == 1) {
					function = null;
					mergeFunction = null;
					cacheFunction = null;
				}
			}
			if (processState == 1)
				parentFunction = null;
		} else {
			func.dispose();
		}

		if (!isAllowToRun() && processState != 1) {
			pauseInfo = new PauseInfo();
			pauseInfo.func = func;
			pauseInfo.useCache = useCache;
		} else
			pauseInfo = null;

	}

	/**
	 * Sets a processing time limit on the request from configuration. The key depends on global
	 * cache, gadget execution, cache use and whether sources can be split. A limit of zero or less
	 * leaves the request unchanged. The start time is set at the same moment as the limit, so the
	 * limit counts from here.
	 */
	protected void updateTimeLimits(SearchDataComputationFunction func, boolean useCache, boolean isGlobalCache) {
		long maxProcessTime = -1;
		if (isGlobalCache)
			maxProcessTime = Configuration.getInstance().getPropertiesManager()
					.getPropertyAsLong("complexQuery.globalCache.maxProcessTime", -1);
		else {
			boolean executeGadget = isExecuteGadget();
			if (executeGadget) {
				if (useCache && !func.isMultiSourcesMergeFunction())
					maxProcessTime = Configuration.getInstance().getPropertiesManager()
							.getPropertyAsLong(
									"complexQuery.unSplitSources.maxProcessTime", -1);
				else if (useCache) {
					maxProcessTime = Configuration.getInstance().getPropertiesManager()
							.getPropertyAsLong("complexQuery.useCache.maxProcessTime",
									-1);
					if (!func.isAllowToSplitPerLog())
						maxProcessTime = Configuration.getInstance().getPropertiesManager()
								.getPropertyAsLong(
										"complexQuery.useCacheUnSplitSource.maxProcessTime",
										-1);
				} else if (!useCache)
					maxProcessTime = Configuration.getInstance().getPropertiesManager()
							.getPropertyAsLong("complexQuery.notCached.maxProcessTime",
									-1);
			}
		}

		if (maxProcessTime > 0) {
			getDataResult().getRequest().setComplexProcessLimitTime(maxProcessTime);
			getDataResult().getRequest().setComplexProcessStartTime(System.currentTimeMillis());
		}
	}

	/**
	 * Picks a CPU limit from configuration keys chosen the same way, adding a search-specific set.
	 * -2 means not configured. A global cache unsplit-source lookup falls back to the global
	 * default when it gives -2.
	 */
	protected void updateCpuLimit(SearchDataComputationFunction func, boolean useCache, boolean isGlobalCache) {
		long cpuLimit = -2;
		if (isGlobalCache) {
			if (useCache && !func.isMultiSourcesMergeFunction())
				cpuLimit = Configuration.getInstance().getPropertiesManager()
						.getPropertyAsLong(
								"complexQuery.globalCache.unSplitSources.cpuLimit.default",
								-2);
			if (cpuLimit == -2)
				cpuLimit = Configuration.getInstance().getPropertiesManager()
						.getPropertyAsLong(
								"complexQuery.globalCache.cpuLimit.default",
								-2);
		} else {
			boolean executeGadget = isExecuteGadget();
			if (executeGadget) {
				if (useCache && !func.isMultiSourcesMergeFunction())
					cpuLimit = Configuration.getInstance().getPropertiesManager()
							.getPropertyAsLong(
									"complexQuery.unSplitSources.cpuLimit.default",
									-2);
				else if (useCache) {
					cpuLimit = Configuration.getInstance().getPropertiesManager()
							.getPropertyAsLong("complexQuery.useCache.cpuLimit.default",
									-2);
					if (!func.isAllowToSplitPerLog())
						cpuLimit = Configuration.getInstance().getPropertiesManager()
								.getPropertyAsLong(
										"complexQuery.useCacheUnSplitSource.cpuLimit.default",
										-2);
				} else if (!useCache)
					cpuLimit = Configuration.getInstance().getPropertiesManager()
							.getPropertyAsLong("complexQuery.notCached.cpuLimit.default",
									-2);
			} else if (isExecuteSearch()) {
				if (useCache && !func.isMultiSourcesMergeFunction())
					cpuLimit = Configuration.getInstance().getPropertiesManager()
							.getPropertyAsLong(
									"complexQuery.search.unSplitSources.cpuLimit.default",
									-2);
				else if (useCache) {
					cpuLimit = Configuration.getInstance().getPropertiesManager()
							.getPropertyAsLong("complexQuery.search.useCache.cpuLimit.default",
									-2);
					if (!func.isAllowToSplitPerLog())
						cpuLimit = Configuration.getInstance().getPropertiesManager()
								.getPropertyAsLong(
										"complexQuery.search.useCacheUnSplitSource.cpuLimit.default",
										-2);
				} else if (!useCache)
					cpuLimit = Configuration.getInstance().getPropertiesManager()
							.getPropertyAsLong("complexQuery.search.notCached.cpuLimit.default",
									-2);
			}
		}

		// Only a model that already has a positive CPU limit gets a new one, and only when a value
		// of -1 or more was found.
		if (getCpuLimit() > 0 && cpuLimit >= -1) {
			setCpuLimit(cpuLimit);
		}
	}

	/**
	 * Current time text with a trailing space, for prefixing log lines.
	 */
	protected String getPrintDate() {
		return new Date().toString() + " ";
	}
}
