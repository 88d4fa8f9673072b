package zalmerio.eye.search.computation;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

import zalmerio.config.Configuration;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.common.JobStatusHandler;
import zalmerio.eye.data.index.SearchResult;
import zalmerio.eye.data.index.adapters.defaultadapter.LogSearchResult;
import zalmerio.eye.data.log.store.StoreFileDataReference;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.search.common.IndexSearchResults;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.SearchDataComputationFunctionQuery;
import zalmerio.eye.search.computation.function.SearchDataTruncateRequest;
import zalmerio.eye.search.computation.function.statistics.StatisticsComputationFunctionUpdater;
import zalmerio.eye.search.computation.store.SearcComputationSharedMeta;
import zalmerio.eye.search.computation.store.SearcComputationSharedMultiMeta;
import zalmerio.eye.search.computation.store.SearcComputationSharedRepository;
import zalmerio.eye.search.computation.store.SharedRepoisotryAddDataRequest;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.SearchDataModelOperationRequest;
import zalmerio.eye.search.data.SearchDataModelOperationResponse;
import zalmerio.eye.search.data.SearchDataModelRef;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.data.SharedRepositorySearchDataModelRef;
import zalmerio.eye.search.data.impl.overtime.SearchDataModelSlotEvent;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataModel;
import zalmerio.eye.search.shredder.models.transformers.ExternalSearchComputationDataModelTransformer;
import zalmerio.eye.search.shredder.models.transformers.ExternalSearchComputationTransformerLogInfo;
import zalmerio.eye.shredder.impl.readers.persistency.ShredderReaderPersistencyMeta;
import zalmerio.eye.shredder.impl.readers.persistency.ShredderReaderPersistencyMultiMeta;
import zalmerio.eye.util.CPULimitation;
import zalmerio.eye.util.resource.ResourceConsumer;

public class SearchComputationDataModel extends SearchResultDataModel implements ResourceConsumer, JobStatusHandler {

	protected final long INSTANCES_MAX_NUMBER = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsLong("complexQuery.instances.max", -1);
	protected final double INSTANCES_OVERFLOW_PERCENT = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsDouble("complexQuery.instances.overflow.percent", 0.2);

	protected final double INSTANCES_VERIFY_PERCENT = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsDouble("complexQuery.instances.verify.percent", 0.1);

	protected final long MEMORY_MAX_FLUSH_NUMBER = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsLong("complexQuery.memory.flush.max", -1);
	protected final double MEMORY_OVERFLOW_PERCENT = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsDouble("complexQuery.memory.overflow.percent", 0.2);

	protected final long MEMORY_VERIFY_COUNT = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsLong("complexQuery.memory.verify.instancesCount", 100);

	protected final long MEMORY_GLOBAL_CACHE_MIN_FLUSH_NUMBER = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsLong("complexQuery.globalCache.flush.memory.min", -1);

	protected final long MEMORY_GLOBAL_CACHE_MAX_FLUSH_NUMBER = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsLong("complexQuery.globalCache.flush.memory.max", -1);

	protected final long MEMORY_GLOBAL_CACHE_MIN_FLUSH_TIME = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsLong("complexQuery.globalCache.flush.time.min", -1);

	protected final boolean PRINT_PERFORMANCE = (PRINT_PERFORMANCE_MIN_TIME >= 0)
			|| Configuration.getInstance().getPropertiesManager()
			.getPropertyAsBoolean("complexQuery.printPerformance", false);

	protected final boolean IGNORE_INDEX_CREATE_TIME = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsBoolean("complexQuery.globalCache.ignoreIndexCreateTime", false);

	protected final boolean GLOBAL_CACHE_STEPS_ENABLED = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsBoolean("complexQuery.globalCache.multiSteps.enabled", false);

	protected final boolean GLOBAL_CACHE_STEPS_READ = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsBoolean("complexQuery.globalCache.multiSteps.read", true);

	protected transient SearchResultDataModel inputModel = null; // dataModel
	protected SearchComputationSerialiaze computationSer = null;
	protected long processEventsCount = 0;
	protected long indexEventsCount = -1;

	protected SearchComputationSerialiaze statisticsSer = null;

	protected SearcComputationSharedRepository sharedRepository = null;
	protected SearcComputationSharedRepository sharedReadRepository = null;
	protected SearcComputationSharedRepository statisticsRepository = null;

	protected boolean dataChanged = true;

	protected long maxMemory = -1;

	protected transient SearchDataModelRef externalCacheRef = null;

	protected transient ExternalSearchComputationDataModelTransformer externalTransformer;

	protected void runSingleFunction(SearchDataComputationFunction func) throws Exception {

		if (!isAllowToRun())
			return;


		inputModel.setFastForward(true);

		CPULimitation cpuLimitation = new CPULimitation(getCpuLimit());

		SearchDataModelEvent event = null;
		SearchDataComputationFunctionQuery functionQuery = new SearchDataComputationFunctionQuery();
		functionQuery.setModel(inputModel);



		long verifyCounter = 0;
		// Check interval in events: with complexQuery.instances.max = 1000 and verify percent 0.1,
		// limits are checked every 100 processed events; -1 means no instance limit is set.
		long verifyNumber = (INSTANCES_MAX_NUMBER > 0) ? (long) (INSTANCES_MAX_NUMBER * INSTANCES_VERIFY_PERCENT) : -1;

		// Truncation starts only past the max plus slack: 1000 with overflow percent 0.2 gives
		// 1200, so a burst of new instances does not force a truncate on every check.
		long overFlowTruncateNumber = (INSTANCES_MAX_NUMBER > 0)
				? INSTANCES_MAX_NUMBER + (long) (INSTANCES_MAX_NUMBER * INSTANCES_OVERFLOW_PERCENT)
				: -1;


		// Same slack for memory: a maxMemory of 500 with the default 0.2 gives 600; -1 when no
		// memory limit is set.
		long maxMemoryOverFlow = maxMemory > 0 ? maxMemory + (long) (maxMemory * MEMORY_OVERFLOW_PERCENT) : -1;

		if (maxMemoryOverFlow > 0) {
			// With a memory limit, the configured memory verify count wins when it is smaller than
			// the instance-based interval or when there is no instance interval.
			if ((MEMORY_VERIFY_COUNT > 0) && ((verifyNumber <= 0) || (MEMORY_VERIFY_COUNT < verifyNumber)))
				verifyNumber = MEMORY_VERIFY_COUNT;
		} else {
			// With neither a memory nor an instance limit there is nothing to check, so
			// verification is switched off.
			if (overFlowTruncateNumber <= 0)
				verifyNumber = -1;
		}

		// Status is only taken when a request exists; all progress updates below test it for null.
		JobStatus status = (dataResult != null && dataResult.getRequest() != null) ? getStatus() : null;

		// A resumed run keeps its current read position; any other run starts from the beginning
		// of the input.
		if (!isResume())
			inputModel.goStart();

		double startedPercentage = 0;


		boolean isGlobalCache = getDataResult()!=null&&getDataResult().getRequest()!=null&&
				getDataResult().getRequest().isGlobalCache();

		boolean isReadOnlyGlobalCache = isGlobalCache&&getDataResult().getRequest().isReadOnly();

		boolean forceSaveRefOnly = dataResult != null && dataResult.getRequest() != null
				&& dataResult.getRequest().isForceSaveRefOnly();


		boolean useEmptyLogs =  getComputationQuery()!=null&&getComputationQuery().isUsedEmptyLogs();

		GlobalCacheComputationSteps computationSteps = null;

		// Skipping used steps applies only to a writable global cache; read-only global cache
		// never ignores steps.
		boolean ignoreGlobalSteps = isGlobalCache && !isReadOnlyGlobalCache && Configuration.getInstance().getPropertiesManager()
				.getPropertyAsBoolean("complexQuery.globalCache.ignoreUsedSteps", false);

		// Multi-step tracking needs a writable global cache and a target repository; when init
		// fails, computationSteps stays null and every step branch below is skipped.
		if ((GLOBAL_CACHE_STEPS_ENABLED) && (isGlobalCache && !isReadOnlyGlobalCache) && (sharedRepository != null)) {
			computationSteps = new GlobalCacheComputationSteps(getDataResult().getRequest(), func, sharedRepository,
					sharedReadRepository, getInputModelSource());

			computationSteps.setMaxMemory(maxMemory);

			if (PRINT_PERFORMANCE)
				computationSteps.setPerformanceQuery(getPerformanceQuery());

			if (!computationSteps.init())
				computationSteps = null;
		}


		// The clone is a template: each cached piece is loaded into a fresh clone of it and then
		// merged into func, so cached state never goes straight into the running function.
		SearchDataComputationFunction  delegateFunction = (SearchDataComputationFunction) func.clone();

		StatisticsComputationFunctionUpdater statisticsUpdater =
				(getDataResult()!=null&&getDataResult().getRequest().isStatistcsData())?func.getStatisticsUpdater():null;

		// Statistics are applied either before the cache is loaded or after it, as the updater
		// decides; the later call is guarded by the same flag so they run only once.
		if (statisticsUpdater != null && statisticsUpdater.isStatisticsUpdateFirst()) {
			updateFunctionWithStatistcs(func, delegateFunction, statisticsUpdater);
		} else {
			if (statisticsUpdater != null && ((statisticsRepository != null && statisticsSer != null)||!allowRunStatistcs())) {
				statisticsUpdater.prepareUsingStatistics();
			}
		}


		boolean needUpdateExternalRef = false;

		ExternalSearchComputationTransformerLogInfo externalTransformerInfo = null;

		if (externalTransformer != null) {

			externalTransformerInfo = externalTransformer.getCompuationLogInfo(getInputModelSource(), func);

			// An external transformer result without a computation serialization cannot be used
			// and is dropped; otherwise the external reference may need to replace the input
			// position later.
			if (externalTransformerInfo != null && externalTransformerInfo.getComputationSer() == null) {
				externalTransformerInfo = null;
			}
			else if(externalTransformerInfo != null){
				needUpdateExternalRef = true;
			}
		}




		// Everything in this block restores earlier results, so the event count restarts at zero
		// and is rebuilt from the cache.
		if (func != null && computationSer != null) {

			processEventsCount = 0;

			Serializable ser = computationSer.getData();

			if (ser == null && PRINT_PERFORMANCE)
				logPerfomance("ser is NULL", -1);

			long totalMerge = 0;
			long totalLoad = 0;


			// An input model that cannot continue from a previous result must re-read everything,
			// so all cached state is dropped before it could be merged.
			if (!inputModel.isSupportPreviousResult() && !isResume()) {
				inputModel.setLimitRef(null);
				inputModel.goStart();
				ser = null;
				computationSer = null;
				externalTransformerInfo = null;
			}

			// forceSaveRefOnly and forced cache use enter even without serialized data, so the
			// stored reference is still honored.
			if (ser != null || forceSaveRefOnly || isForceUseCache()) {
				try {

					SearchDataModelRef ref = (SearchDataModelRef) computationSer.getDataRef();

					SearcComputationSharedMeta lastRefMeta = null;
					SearchDataModelRef originalRef = null;

					if (externalCacheRef != null && externalCacheRef instanceof SharedRepositorySearchDataModelRef) {
						SharedRepositorySearchDataModelRef repRef = (SharedRepositorySearchDataModelRef) externalCacheRef;
						originalRef = repRef.getOriginalRef();
						lastRefMeta = repRef.getLastMeta();
					}

					// An external transformer position overrides the stored one; the stored
					// reference is kept as the original and no later external update is needed.
					if (externalTransformerInfo != null) {
						originalRef = ref;
						ref = (SearchDataModelRef) externalTransformerInfo.getComputationSer().getDataRef();
						needUpdateExternalRef = false;
					}


					if (ref != null && !isResume()) {

						// A reference taken from a global cache has to be converted before a
						// non-global-cache model can seek to it.
						if(!isGlobalCache&&sharedReadRepository!=null&&sharedReadRepository.isGlobalCache()){
							ref  = inputModel.transformRef(ref,true);
						}

						if (computationSer == null || !dataResult.getRequest().isReadOnly()) {

							long time = System.currentTimeMillis();


							if (!inputModel.isSupportPreviousResult() && !isResume()) {
								inputModel.setLimitRef(null);
								inputModel.goStart();
								ser = null;
								computationSer = null;
								externalTransformerInfo = null;
							} else {
								// When the input cannot move to the stored reference, the cached
								// result no longer matches the input and is dropped, unless this
								// is a global cache that ignores index creation time; with
								// forceSaveRefOnly the run stops instead.
								if (!inputModel.goToRef(ref)) {
									if(forceSaveRefOnly) {
										return;
									}

									if (!isResume()) {
										inputModel.setLimitRef(null); // cancel limit ref
										inputModel.goStart();
									}

									if (!(isGlobalCache && IGNORE_INDEX_CREATE_TIME)) {
										ser = null;
										computationSer = null;
										externalTransformerInfo = null;

										if (PRINT_PERFORMANCE) {
											logPerfomance("Failed to go to ref " + ref + ", input model = " + inputModel,
													System.currentTimeMillis() - time);
											log.fatal("Failed to go to ref " + ref + ", input model = " + inputModel + " , "
													+ getPerformanceQuery(), new Throwable());
										}

									}
								}
							}
						}

					}

					// With forceSaveRefOnly the cached result is loaded straight into func, with
					// no multi-part walk and no progress estimate.
					if (ser != null && forceSaveRefOnly) {
						if (sharedReadRepository != null && ser != null) {
							long start = System.currentTimeMillis();
							ser = sharedReadRepository.getData(this.getInputModelSource(), ser);
							totalLoad += (System.currentTimeMillis() - start);
						}

						{
							long start = System.currentTimeMillis();
							func.updateFromFunctionSerialiaze(ser);
							totalMerge += (System.currentTimeMillis() - start);
						}
					}


					if (ser != null && !forceSaveRefOnly && !isResume()) {

						long freq = -1;

						long time = System.currentTimeMillis();

						// Estimate how many matches come before the stored reference: the search
						// term frequencies of the time slots that end at or before it are added
						// up. Slots A=30, B=50, C=20 with the reference inside C give a freq of
						// 80.
						if (indexEventsCount > 0) {
							IndexSearchResults searchResults = dataResult.getIndexResults();
							SearchResult searchResult = searchResults.getSearchResult(getInputModelSource());
							if (searchResult instanceof LogSearchResult) {
								LogSearchResult logSearchResult = (LogSearchResult) searchResult;
								LogSearchResult[] overTimeResults = logSearchResult.getResultsOverTime();
								DataReference serDataRef = this.inputModel.getDataReferenceBySource(getInputModelSource(), ref);
								if (serDataRef instanceof StoreFileDataReference) {
									StoreFileDataReference storeRef = (StoreFileDataReference) serDataRef;

									// count the matching events up to the stored reference
									freq = 0;

									long total = 0;
									boolean passRef = false;

									for (int i = 0; i < overTimeResults.length; i++) {
										DataReference endRef = overTimeResults[i].getEndRef();
										if (endRef instanceof StoreFileDataReference) {
											StoreFileDataReference endStoreRef = (StoreFileDataReference) endRef;
											long searchFreq = overTimeResults[i].getSearchTermFrequency() > 0
													? overTimeResults[i].getSearchTermFrequency()
													: 0;
											total += searchFreq;

											// Once a slot ends after the reference, that slot and
											// all later ones are excluded.
											if (!passRef && (storeRef.compareToDataRef(endStoreRef) < 0))
												passRef = true;

											if (!passRef)
												freq += searchFreq;
										}
									}
								}
							}
						}


						boolean updateStepsFirstTime = true;


						// A multi-part cache is a sequence of metas; each one is loaded and merged
						// into func in turn.
						if (sharedReadRepository != null && ((ser instanceof SearcComputationSharedMultiMeta))) {


							SearcComputationSharedMultiMeta multiSer = (SearcComputationSharedMultiMeta) ser;

							Iterator iterator = multiSer.getMultiMetaIterator();

							boolean foundLastRefMeta = false;
							// we have last ref meta
							// verify it
							if (lastRefMeta != null) {

								while (iterator.hasNext()) {

									Serializable iterSer = (Serializable) iterator.next();

									if (sharedReadRepository.isGlobalCache() && (this.startTime > 0) && (iterSer instanceof SearcComputationSharedMeta)) {
										SearcComputationSharedMeta meta = (SearcComputationSharedMeta) iterSer;
										if (meta.getStep() > 0) {
											updateStepsFirstTime = false;
											continue;
										}


										if (lastRefMeta.equals(meta)) {
											lastRefMeta = meta;
											foundLastRefMeta = true;
											break;

										}
									}

								}

								// When the last meta is not found, reading starts again from the
								// first meta.
								if (!foundLastRefMeta) {
									iterator = multiSer.getMultiMetaIterator();
									// reset iterator
									lastRefMeta = null;
								}
							} else {
								// Only checks whether any step meta exists; the iterator is then
								// reset so the read loop sees every meta.
								if ((computationSteps != null) && sharedReadRepository.isGlobalCache()
										&& (this.startTime > 0)) {

									while (iterator.hasNext()) {

										Serializable iterSer = (Serializable) iterator.next();

										if (iterSer instanceof SearcComputationSharedMeta) {
											SearcComputationSharedMeta meta = (SearcComputationSharedMeta) iterSer;
											if (meta.getStep() > 0) {
												updateStepsFirstTime = false;
												break;
											}
										}

									}


									iterator = multiSer.getMultiMetaIterator();
								}

							}
							if (ignoreGlobalSteps)
								updateStepsFirstTime = true;


							// A non-global model reading a global cache keeps only the metas for
							// the requested step and time range.
							if (!isGlobalCache&&sharedReadRepository!=null&&sharedReadRepository.isGlobalCache()){
								iterator = updateMultiIteratorByStep(iterator, (GLOBAL_CACHE_STEPS_ENABLED&&GLOBAL_CACHE_STEPS_READ)?getDataResult().getRequest().getStep():-1,foundLastRefMeta,
										getDataResult().getRequest().getStartTime(),getDataResult().getRequest().getEndTime()
										);
							}

							int count = 0;

							int size = multiSer.getSize();

							// Progress is estimated evenly per part: a freq of 80 over 4 parts
							// adds 20 events per part read.
							long changeFreq = (freq > 0 && size > 0) ? freq / size : 0;

							boolean firstRead = true;


							long startTime = -1;
							long endTime = -1;

							if(getDataResult()!=null&&getDataResult().getRequest()!=null&&getDataResult().getRequest().getStartTime()>0){
								startTime =  getDataResult().getRequest().getStartTime();
								endTime = getDataResult().getRequest().getEndTime();
							}

							boolean checkMemory = true;

							SearcComputationSharedMeta lastIntervalMeta = null;

							while (iterator.hasNext()) {

								// Before each part is merged, the memory and instance limits are
								// checked, so the merged state does not grow without bound; the
								// check is skipped after a part that was only skipped or copied.
								if(checkMemory){
									long instancesNumber = func.getNumberOfInstances();

									long memorySize = -1;
									long memoryToFlushSize = -1;

									boolean memoryOverFlow = false;
									boolean memoryFlushOverFlow = false;

									long maxMemoryToFlush = ((!isReadOnlyGlobalCache) && func.isAllowToFlush()) && (MEMORY_MAX_FLUSH_NUMBER > 0)
											? MEMORY_MAX_FLUSH_NUMBER
											: -1;


									if (isGlobalCache && (MEMORY_GLOBAL_CACHE_MAX_FLUSH_NUMBER > 0))
										maxMemoryToFlush = MEMORY_GLOBAL_CACHE_MAX_FLUSH_NUMBER;

									if (maxMemoryToFlush > 0) {
										memoryToFlushSize = func.getMemoryFlushSize();
										if ((maxMemoryToFlush > 0) && (memoryToFlushSize > maxMemoryToFlush))
											memoryFlushOverFlow = true;
									}

									if (maxMemoryOverFlow > 0) {
										memorySize = func.getMemorySize();
										if ((maxMemoryOverFlow > 0) && (memorySize > maxMemoryOverFlow))
											memoryOverFlow = true;
									}


									boolean doTruncate = (instancesNumber > overFlowTruncateNumber) || memoryOverFlow;

									if (doTruncate || memoryFlushOverFlow) {
										// Flushing to the shared repository comes first; a
										// truncate is still needed only if memory stays over the
										// limit after the dump.
										if (!isReadOnlyGlobalCache && (maxMemoryToFlush > 0)) {
											ser = func.getFunctionSerialiaze();
											if (ser != null) {

												{
													long start = System.currentTimeMillis();
													ser = updateSeriealizeWithShare(ser);
													totalMerge += (System.currentTimeMillis() - start);
												}

												if (ser != null) {
													func.clearAfterDump();
													if(doTruncate) {
														doTruncate = (maxMemoryOverFlow > 0) && (func.getMemorySize() > maxMemoryOverFlow);
													}
												}
											}
										}
										if (doTruncate) {
											SearchDataTruncateRequest truncateRequest = new SearchDataTruncateRequest();
											truncateRequest.setTruncateNumber(INSTANCES_MAX_NUMBER);
											truncateRequest.setTruncateMemory(maxMemory);
											long start = System.currentTimeMillis();
											func.truncate(truncateRequest);
											if (PRINT_PERFORMANCE)
												logPerfomance("truncate result from cache with current memory " + memorySize
														+ " and max memory overflow " + maxMemoryOverFlow,
														System.currentTimeMillis() - start);
										}
									}
								}

								checkMemory = true;


								Serializable iterSer = (Serializable) iterator.next();


								// Read-only global cache does not merge the last meta.
								if (isReadOnlyGlobalCache&&!iterator.hasNext()){
									break;
								}

								if (sharedReadRepository.isGlobalCache()&&(startTime>0)&&(iterSer instanceof SearcComputationSharedMeta)) {

									SearcComputationSharedMeta meta = (SearcComputationSharedMeta) iterSer;


									// Metas that lie wholly outside the requested time range are
									// skipped without a memory check.
									if(meta.getStartTime()>0&&((meta.getEndTime()<=startTime&&meta.getStartTime()<startTime)||meta.getStartTime()>=endTime)){
										checkMemory = false;
										continue;
									}

									// A writable global cache copies each meta into the target
									// repository rather than merging it; only the last main-step
									// meta falls through and is loaded.
									if (isGlobalCache && !isReadOnlyGlobalCache) {

										boolean hasNext = iterator.hasNext();
										boolean isMainMetaStep = true;

										if (computationSteps != null) {
											isMainMetaStep = ((meta.getStep() <= 0) ||
													(meta.getStep()==computationSteps.getGlobalCacheMainStep()));
											if (isMainMetaStep) {
												lastIntervalMeta = meta;
											}
											// A non-main step meta is always copied, even when it
											// is the last one.
											if (!hasNext && !isMainMetaStep) {
												hasNext = true;
											}
										}

										if (!isMainMetaStep && ignoreGlobalSteps) {
											continue;
										}
										if (hasNext) {
											SharedRepoisotryAddDataRequest req = new SharedRepoisotryAddDataRequest(getInputModelSource(), null);
											req.setDataChanged(false);
											req.setPreviousMeta(meta);

											// A failed copy on the first main meta means the cache
											// cannot be reused: the run restarts from the
											// beginning of the input with no cached state. A
											// failure later on stops the run.
											if (sharedRepository != null && sharedRepository.addData(req) == null) {
												// copy is not available
												if (firstRead && isMainMetaStep) {
													inputModel.goStart();

													log.error("Start reading from begining for" +
															this.getInputModelSource() + " because data was unable to read from cache for meta "
															+ meta + " in directory " + sharedRepository.getCacheBaseDirectory() +
															" , " + getPerformanceQuery());

													processEventsCount = 0;
													freq = 0;

													ser = null;
													computationSer = null;
													break;
												} else {
													log.fatal("Stop reading cache for" + this.getInputModelSource() + " because data was unable to read from cache for meta "
															+ meta + " in directory " + sharedRepository.getCacheBaseDirectory() + " , " + getPerformanceQuery());
													return;
												}
											}
											checkMemory = false;
											if (computationSteps != null) {
												computationSteps.addData(req);
												if (updateStepsFirstTime && computationSteps.isNeedToUpdateSteps())
													ser = computationSteps.updateStepsData(ser);
											}

											continue;
										}
									}
									// The position is recorded as the last main-step meta that was
									// seen, not as a step meta.
									if (lastIntervalMeta != null)
										meta = lastIntervalMeta;

									if (meta != null) {
										lastRefMeta = meta;
									}

								}
								else if (isReadOnlyGlobalCache){
									checkMemory = false;
									continue;
								}

								if (computationSteps != null) {
									ser = computationSteps.updateStepsData(ser);
								}


								{
									long start = System.currentTimeMillis();
									ser = sharedReadRepository.getData(getInputModelSource(), iterSer);
									totalLoad += (System.currentTimeMillis() - start);
								}


								if (ser != null) {

									SearchDataComputationFunction tmpFunction =
											(SearchDataComputationFunction) delegateFunction.clone();

									{
										long start = System.currentTimeMillis();
										tmpFunction.updateFromFunctionSerialiaze(ser);
										totalMerge += (System.currentTimeMillis() - start);
									}

									{
										long start = System.currentTimeMillis();
										func.mergeFunction(tmpFunction);
										totalMerge += (System.currentTimeMillis() - start);
									}
								} else {
									// When the first part cannot be loaded, the input is re-read
									// from the start and the walk stops; parts that fail after
									// that are skipped.
									if (firstRead) {
										if (iterSer != null) {
											inputModel.goStart();
											if (sharedReadRepository.isReadingGlobalCache()) {

												log.error("Start reading from begining for" +
														this.getInputModelSource() + " because data was unable to read from cache for meta "
														+ iterSer + " in directory " + sharedReadRepository.getCacheBaseDirectory() +
														(PRINT_PERFORMANCE ? " , " + getPerformanceQuery() : ""));

												break;
											} else {

												log.error("Start reading from begining for" +
														this.getInputModelSource() + " because data was unable to read from cache for meta "
														+ iterSer + " in directory " + sharedReadRepository.getCacheBaseDirectory() +
														(PRINT_PERFORMANCE ? " , " + getPerformanceQuery() : ""));

												break;
											}
										}
									}
								}

								if (changeFreq > 0) {
									processEventsCount += changeFreq;
									if (status != null && indexEventsCount > 0) {
										String msg = getCurrentStatus(processEventsCount, indexEventsCount, 0);
										status.setCurrentStatus(msg);
									}
								}

								firstRead = false;
							}



						} else if (!isReadOnlyGlobalCache) {

							if (sharedReadRepository != null && ser != null) {
								long start = System.currentTimeMillis();
								ser = sharedReadRepository.getData(getInputModelSource(), ser);
								totalLoad += (System.currentTimeMillis() - start);
							}


							if (ser != null) {
								long start = System.currentTimeMillis();
								func.updateFromFunctionSerialiaze(ser);
								totalMerge += (System.currentTimeMillis() - start);
							} else {
								inputModel.goStart();
								log.warn("Start reading from begining for" +
										this.getSources() + " because data was unable to read from cache for meta "
										+ ser);
							}
						}

						// The frequency estimate replaces the per-part sum as the starting event
						// count.
						if (freq > 0) {
							processEventsCount = freq;
							if (status != null && indexEventsCount > 0) {
								String msg = getCurrentStatus(processEventsCount, indexEventsCount, 0);
								status.setCurrentStatus(msg);
							}
						}

						if (PRINT_PERFORMANCE)
							logPerfomance("Run update by serialize ", System.currentTimeMillis() - time);

					}

					// Read-only global cache publishes its position as the last meta together with
					// the original reference, so a later run can resume from it.
					if (isReadOnlyGlobalCache && (lastRefMeta != null) && (ref != null)) {
						SharedRepositorySearchDataModelRef repRef = new SharedRepositorySearchDataModelRef();
						repRef.setLastMeta(lastRefMeta);
						repRef.setOriginalRef(ref);

						setExternalCacheRef(repRef);
					}
				} catch (Exception e) {
					log.error(
							"Failed to updateFromFunctionSerialiaze " + (dataResult.getRequest() == null ? "N/A"
									: dataResult.getRequest().getQuery()),
							e);
				}
			}


			if (PRINT_PERFORMANCE){
				logPerfomance("Load cache information", totalLoad);
				logPerfomance("Merge load cache information", totalMerge);
			}



		} // if we have reference to the computation ser
		else {
			if (computationSer == null && PRINT_PERFORMANCE) {
				logPerfomance("computationSer is NULL", -1);
			}
		}

		// The external reference is used only for read-only reuse or when the property allows it
		// with no previous result; otherwise, or when seeking fails, all input is processed from
		// the start.
		if (needUpdateExternalRef && externalTransformerInfo != null) {
			SearchDataModelRef ref = (SearchDataModelRef) externalTransformerInfo.getComputationSer().getDataRef();
			if (
					(computationSer != null && dataResult.getRequest().isReadOnly())||
							Configuration.getInstance()
									.getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.function.external.useExternalWithEmptyPreviousResult", false))
			{
				if(!inputModel.goToRef(ref)){
					if(forceSaveRefOnly) {
						return;
					}

					if (!isResume()) {
						inputModel.setLimitRef(null); // cancel limit ref
						inputModel.goStart();
					}
					externalTransformerInfo = null;
				}

			}
			else {
				inputModel.setLimitRef(null);
				inputModel.goStart();
				externalTransformerInfo = null;
			}
		}


		if (statisticsUpdater != null && !statisticsUpdater.isStatisticsUpdateFirst()) {
			updateFunctionWithStatistcs(func, delegateFunction, statisticsUpdater);
		}

		if (!isGlobalCache)
			printDataForFunction(func, "start run function");

		boolean isPassLimitedComplexTime =(getDataResult()!=null)&&getDataResult().getRequest().isPassComplexLimitedTime();


		// Read-only reuse ends the run after the cached result is restored; new data is not read.
		boolean doFinished = (computationSer != null && dataResult.getRequest().isReadOnly())||isReadOnlyGlobalCache;

		if (!doFinished && dataResult.getRequest().isForceUseGlobalCacheOnly() && sharedRepository != null && isUseCacheModel()) {
			boolean runOnNewData = Configuration.getInstance().getPropertiesManager()
					.getPropertyAsBoolean("complexQuery.globalCache.useGlobalCacheOnly.runOnNewData", false);

			doFinished = !runOnNewData;
		}

		// Externally computed results are merged in, and limits are checked after each one. A
		// flush resets firstTime so the next time window starts fresh.
		if (externalTransformerInfo != null) {

			SearchDataComputationFunction externalFunction = externalTransformerInfo.getExternalFunction();
			long firstTime = -1;
			if (externalFunction != null) {

				func.mergeFunction(externalFunction);
				checkForTruncateOrFlush(func, func.getStartTime(),func.getEndTime(), isGlobalCache, maxMemoryOverFlow, forceSaveRefOnly, computationSteps);


			}
			else if(externalTransformerInfo.getMultiMeta()!=null) {

				ShredderReaderPersistencyMultiMeta multiMeta = externalTransformerInfo.getMultiMeta();
				for (ShredderReaderPersistencyMeta shredderReaderPersistencyMeta : multiMeta.getMetasList()) {
					SearchDataComputationFunction searchDataComputationFunction = externalTransformer.getCompuationLogInfoFromMeta(getInputModelSource(), delegateFunction, shredderReaderPersistencyMeta);
					if (searchDataComputationFunction != null) {
						func.mergeFunction(searchDataComputationFunction);
						long time = searchDataComputationFunction.getStartTime();
						long endTime = searchDataComputationFunction.getEndTime();
						if(firstTime==-1&&isGlobalCache&&(time>0)){
							firstTime = time;
						}

						if(checkForTruncateOrFlush(func, firstTime,endTime, isGlobalCache, maxMemoryOverFlow, forceSaveRefOnly, computationSteps)){
							firstTime = -1;
						}
					}
				}
			}
			else{
				List<SearchDataComputationFunction> multiExternalFunction = externalTransformerInfo.getMultiExternalFunction();

				if (multiExternalFunction != null) {

					for(SearchDataComputationFunction searchDataComputationFunction:multiExternalFunction){
						func.mergeFunction(searchDataComputationFunction);
						long time = searchDataComputationFunction.getStartTime();
						long endTime = searchDataComputationFunction.getEndTime();
						if(firstTime==-1&&isGlobalCache&&(time>0)){
							firstTime = time;
						}

						if(checkForTruncateOrFlush(func, firstTime,endTime, isGlobalCache, maxMemoryOverFlow, forceSaveRefOnly, computationSteps)){
							firstTime = -1;
						}
					}
				}
			}
			// After an external merge new data is processed only by a monitor run, and only when
			// its property allows it.
			if (isExecuteMonitor()) {
				if (!Configuration
						.getInstance()
						.getPropertiesManager()
						.getPropertyAsBoolean("complexQuery.monitor.runOnNewData", true)){
					doFinished = true;
				}
			}
			else{
				doFinished = true;
			}

		}

		// new data is not processed, only the cached result is used

		if (doFinished) {
			if (PRINT_PERFORMANCE) {
				logPerfomance("Not running on new data", -1);
			}

			if(useEmptyLogs) {

				SearchDataModelOperationResponse response = inputModel.empty(SearchDataModelOperationRequest.EMPTY_LOGS_REQUEST);

				if(response!=null) {
					SearchDataModelEvent[] dataEvents = response.getDataEvents();
					if (dataEvents != null && dataEvents.length > 0) {
						functionQuery.setEvent(dataEvents[0]);
					}
				}

				func.processEmptyEvent(functionQuery);
			}

			// Process state 1 marks a normal finish and 2 a run that was not allowed to continue.
			if (isAllowToRun())
				this.setProcessState(1);
			else
				this.setProcessState(2);

			return;
		}

		long perfTime = System.currentTimeMillis();

		// Reset here; set again only when at least one new event is read.
		dataChanged = false;

		// Events are read in batches of 100; a shorter batch means the input is used up.
		int requestLimit = 100;

		SearchDataModelOperationRequest opRequest = new SearchDataModelOperationRequest();
		opRequest.setNumberOfEvents(requestLimit);
		SearchDataModelOperationResponse res = inputModel.next(opRequest);

		if ((computationSer != null) && !isGlobalCache) {
		}

		long firstTime = -1;

		// A writable global cache checks limits on the very first event, so it can flush early.
		boolean verifyOnFirstTime = isGlobalCache&&!isReadOnlyGlobalCache;

		while (!isCancel() && func != null && res != null && res.getDataEvents() != null
				&& res.getDataEvents().length > 0) {
			dataChanged = true;
			cpuLimitation.processCPU();

			SearchDataModelEvent[] dataEvents = res.getDataEvents();

			if (dataEvents == null)
				break;

			for (int j = 0; (!isCancel()) && j < dataEvents.length; j++) {

				event = dataEvents[j];

				if (func != null){
					if(firstTime==-1&&isGlobalCache) {
						long time = event.getTime();
						if (time > 0) {
							firstTime = time;
						}
					}

					cpuLimitation.processCPU();

					// Slot events carry their own rows; each row is processed, but rows are not
					// counted toward verification or progress.
					if (event instanceof SearchDataModelSlotEvent
							&& ((SearchDataModelSlotEvent) event).getRowsModel() != null) {

						SearchResultTableDataModel rowsModel = ((SearchDataModelSlotEvent) event).getRowsModel();
						rowsModel.goStart();
						SearchDataModelEvent rowEvent = null;

						while (!isCancel() && (rowEvent = rowsModel.nextEvent()) != null) {
							functionQuery.setEvent(rowEvent);
							func.processEvent(functionQuery);
						}
					} else {
						functionQuery.setEvent(event);

						func.processEvent(functionQuery);

						verifyCounter++;
						processEventsCount++;


						if ((verifyNumber > 0) && (overFlowTruncateNumber > 0)) {
							// check if truncate needed

							if (verifyOnFirstTime||(verifyCounter > verifyNumber)) {
								verifyOnFirstTime = false;
								long instancesNumber = func.getNumberOfInstances();

								long memorySize = -1;
								long memoryToFlushSize = -1;

								boolean memoryOverFlow = false;
								boolean memoryFlushOverFlow = false;

								long maxMemoryToFlush = (func.isAllowToFlush()&&(MEMORY_MAX_FLUSH_NUMBER > 0))
										? MEMORY_MAX_FLUSH_NUMBER
										: -1;


								if (isGlobalCache && (MEMORY_GLOBAL_CACHE_MAX_FLUSH_NUMBER > 0))
									maxMemoryToFlush = MEMORY_GLOBAL_CACHE_MAX_FLUSH_NUMBER;

								if (maxMemoryToFlush > 0) {
									memoryToFlushSize = func.getMemoryFlushSize();
									if ((maxMemoryToFlush > 0) && (memoryToFlushSize > maxMemoryToFlush))
										memoryFlushOverFlow = true;
								}

								if (maxMemoryOverFlow > 0) {
									memorySize = func.getMemorySize();
									if ((maxMemoryOverFlow > 0) && (memorySize > maxMemoryOverFlow))
										memoryOverFlow = true;
								}

								// The global-cache time rule forces a flush when the data to flush
								// is over its minimum and the events span more than the minimum
								// flush time since firstTime.
								if(!memoryOverFlow&&(MEMORY_GLOBAL_CACHE_MIN_FLUSH_NUMBER>0)){

									if((memoryToFlushSize>MEMORY_GLOBAL_CACHE_MIN_FLUSH_NUMBER)&&isGlobalCache&&firstTime>0){
										long time = event.getTime();
										if(time>0) {
											if ((time - firstTime) > MEMORY_GLOBAL_CACHE_MIN_FLUSH_TIME)
												memoryOverFlow = true;
										}
									}

								}


								boolean doTruncate = (instancesNumber > overFlowTruncateNumber) || memoryOverFlow;

								if (doTruncate || memoryFlushOverFlow) {

									// The time window restarts after every flush or truncate.
									firstTime = -1;


									Serializable ser = null;

									// A flush needs a target repository and a flush limit, and is
									// never done with forceSaveRefOnly; a truncate is still needed
									// only if memory stays over the limit afterwards.
									if (!forceSaveRefOnly&&(sharedRepository != null) && (maxMemoryToFlush > 0)) {
										ser = func.getFunctionSerialiaze();

										if (ser != null) {

											ser = updateSeriealizeWithShare(ser, computationSteps, true);
											if (ser != null) {

												if (computationSteps != null) {
													{
														// need to update steps if
														// possible
														ser = computationSteps.updateStepsData(ser);
													}
												}
												func.clearAfterDump();

												if(doTruncate) {
													doTruncate = (maxMemoryOverFlow > 0) && (func.getMemorySize() > maxMemoryOverFlow);
												}
											}
										}

									}

									if (doTruncate) {


										SearchDataTruncateRequest truncateRequest = new SearchDataTruncateRequest();
										truncateRequest.setTruncateNumber(INSTANCES_MAX_NUMBER);
										truncateRequest.setTruncateMemory(maxMemory);
										func.truncate(truncateRequest);
									}
								}

								verifyCounter = 0;
							}

						}
					}
				}

			}
			if (status != null && indexEventsCount > 0) {
				String statusMsg = getCurrentStatus(processEventsCount, indexEventsCount, startedPercentage);

				status.setCurrentStatus(statusMsg);
			}

			// The loop stops when running is no longer allowed, when a short batch shows the input
			// is used up, or when the complex time limit has passed.
			if (!isAllowToRun()||(dataEvents.length<requestLimit)||(getDataResult()!=null
					&&getDataResult().getRequest().isPassComplexLimitedTime())) {
				break;
			}

			res = inputModel.next(opRequest);

			if ((computationSer != null) && !isGlobalCache) {
			}
		}


		// An empty-logs event is added only when the model returns one; the early-finish path
		// above calls processEmptyEvent even without one.
		if(useEmptyLogs) {

			SearchDataModelOperationResponse response = inputModel.empty(SearchDataModelOperationRequest.EMPTY_LOGS_REQUEST);

			if(response!=null) {
				SearchDataModelEvent[] dataEvents = response.getDataEvents();
				if (dataEvents != null && dataEvents.length > 0) {
					functionQuery.setEvent(dataEvents[0]);
					func.processEmptyEvent(functionQuery);
				}
			}
		}



		if (isAllowToRun())
			this.setProcessState(1);
		else
			this.setProcessState(2);

		if (PRINT_PERFORMANCE)
			logPerfomance("Run complex on new data ", System.currentTimeMillis() - perfTime);

		if (!isGlobalCache)
			printDataForFunction(func, "finish run function");

	}


}
