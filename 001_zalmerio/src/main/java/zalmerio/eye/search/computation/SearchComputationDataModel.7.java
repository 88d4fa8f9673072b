package zalmerio.eye.search.computation;
import java.util.Date;
import java.util.HashMap;

import zalmerio.config.Configuration;
import zalmerio.eye.common.JobStatusHandler;
import zalmerio.eye.search.common.SearchDataRepository;
import zalmerio.eye.search.common.SearchDataRepositoryRequest;
import zalmerio.eye.search.common.SearchDataRequest;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.store.SearcComputationSharedRepository;
import zalmerio.eye.search.computation.store.file.SearcComputationSharedFileRepository;
import zalmerio.eye.search.data.SearchDataModelMeta;
import zalmerio.eye.search.data.SearchDataModelOperationRequest;
import zalmerio.eye.search.data.SearchDataModelOperationResponse;
import zalmerio.eye.search.data.SearchDataModelRef;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.query.ComputationComplexQuery;
import zalmerio.eye.search.shredder.models.transformers.ExternalSearchComputationDataModelTransformer;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.resource.ResourceConsumer;

public class SearchComputationDataModel extends SearchResultDataModel implements ResourceConsumer, JobStatusHandler {

	protected String SHARED_MEMORY_TYPE = Configuration.getInstance().getPropertiesManager().getProperty("complexQuery.computation.search.sharedMemoryType", "");

	/**
	 * Performance logging is on if a minimum time is configured (zero or more) or the property
	 * enables it.
	 */
	protected final boolean PRINT_PERFORMANCE = PRINT_PERFORMANCE_MIN_TIME >= 0 || Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.printPerformance",
			false);

	/**
	 * Milliseconds the global cache must be newer than local data before it replaces it; the
	 * default is 5 minutes.
	 */
	protected long TIME_DIFF_GLOBAL_CACHE_USE = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("complexQuery.globalCache.timeDiffForUseGlobalCache", 300000);

	public final boolean cacheComputation = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("zalmerio.eye.search.computation.useCache", false);

	protected transient ComputationComplexQuery computationQuery = null;
	protected transient SearchResultDataModel inputModel = null;
	protected transient SearchResultDataModel outputModel = null;
	protected transient HashMap namesToDataModels = null;
	protected transient SearchDataComputationFunction function = null;
	protected boolean isUpdated = false;
	protected boolean isStatic = false;
	protected SearchComputationSerialiaze externalSer = null;
	protected SearcComputationSharedRepository sharedRepository = null;
	protected SearcComputationSharedRepository sharedReadRepository = null;

	protected SearcComputationSharedRepository statisticsRepository = null;

	protected int index = 0;
	protected String performanceQuery = null;

	protected transient boolean updateSimpleOutput = false;
	protected transient ExternalSearchComputationDataModelTransformer externalTransformer;

	@Override
	public SearchDataModelOperationResponse prev(SearchDataModelOperationRequest request) {
		if (outputModel != null) {
			return outputModel.prev(request);
		}
		return null;
	}

	public ComputationComplexQuery getComputationQuery() {
		return computationQuery;
	}

	public void setComputationQuery(ComputationComplexQuery computationQuery) {
		this.computationQuery = computationQuery;
	}

	public SearchResultDataModel getInputModel() {
		return inputModel;
	}

	public void setInputModel(SearchResultDataModel inputModel) {
		this.inputModel = inputModel;
	}

	public SearchResultDataModel getOutputModel() {
		return outputModel;
	}

	public void setOutputModel(SearchResultDataModel outputModel) {
		this.outputModel = outputModel;
	}

	public HashMap getNamesToDataModels() {
		return namesToDataModels;
	}

	public void setNamesToDataModels(HashMap namesToDataModels) {
		this.namesToDataModels = namesToDataModels;
	}

	@Override
	public SearchDataModelMeta getMetaData() {
		return new SearchDataModelComputationMeta();
	}

	public boolean isUpdated() {
		return isUpdated;
	}

	public void setUpdated(boolean isUpdated) {
		this.isUpdated = isUpdated;
	}

	protected SearcComputationSharedRepository buildRepository(SearchDataRepository rep) {
		SearcComputationSharedRepository result = null;
		String key = "repository_" + index;
		// "db" gives each model index its own repository path. "file" shares one "computation"
		// path and distinguishes entries by the files prefix instead. Any other type yields null.
		if (SHARED_MEMORY_TYPE.equalsIgnoreCase("db")) {
			SearchDataRepositoryRequest req = new SearchDataRepositoryRequest("computation/" + key, "");
			String path = rep.getRepositoryPath(req);
			result = new SearcComputationSharedRepository(path);
			result.setGlobalCache(true);
			result.setReadingGlobalCache(true);
		} else if (SHARED_MEMORY_TYPE.equalsIgnoreCase("file")) {
			SearchDataRepositoryRequest req = new SearchDataRepositoryRequest("computation", "");
			String path = rep.getRepositoryPath(req);

			SearcComputationSharedFileRepository rep1 = new SearcComputationSharedFileRepository(path);
			rep1.setKeepDataInMemory(isKeepResultsInMemory());
			result = rep1;
			result.setGlobalCache(true);
			result.setReadingGlobalCache(true);
			result.setPrefixName(rep.getFilesPrefix());
			// A file repository that fails to initialise is not used; null is returned.
			if (!result.init()) {
				result = null;
			}
		}
		return result;
	}

	/**
	 * Statistics are read from the cache repository, not from statisticsRepository itself. That
	 * field only gates whether loading happens.
	 */
	protected Object loadStatisticsResults() {
		if (statisticsRepository != null) {
			SearchDataRepositoryRequest request = new SearchDataRepositoryRequest("computation", "obj");
			request.setReadOnly(getDataResult().getRequest().isReadOnly());
			return getDataResult().getRequest().getCacheRepository().loadData(request);
		}
		return null;
	}

	// Loads cached computation results from the external, local, gadget or global cache repositories
	protected Object loadCacheResults() {
		if (isStatic()) {
			return null;
		}
		Object result = null;

		Object origResult = null;

		boolean isGlobalCache = false;
		ExternalSearchComputationDataModelTransformer transformer = null;
		if (cacheComputation && getDataResult() != null && getDataResult().getRequest() != null && getDataResult().getRequest().getExternalDataModel() != null) {
			transformer = new ExternalSearchComputationDataModelTransformer();
			transformer.setSearchDataResult(getDataResult());

		}
		if (cacheComputation && getDataResult() != null && getDataResult().getRequest() != null && getDataResult().getRequest().getRepository() != null) {

			SearchComputationSerialiaze compSer = getDataResult().getCacheComputation();
			if (compSer != null) {
				// A cached computation from the data result is used as-is only if the global cache
				// is writable. The model becomes static and both the request and the shared
				// repository turn read-only, so nothing is recomputed or rewritten.
				if (!isGlobalCacheReadOnly()) {
					setExternalSer(compSer);
					setStatic(true);
					getDataResult().getRequest().setReadOnly(true);
					sharedRepository.setReadOnly(true);
					if (PRINT_PERFORMANCE) {
						logPerfomance("load external cache result " + getDataResult().getRequest().getRepository().getPath(), -1);
					}

					if (getDataResult().getComputationOutputDataModel() != null) {
						setOutputStatic(true);
						// Cloning is the default, so the output model used here does not share
						// state with the cached one. Clone failures are swallowed and leave the
						// output model unchanged.
						if (Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.cloneOutputDataModel", true)) {
							try {
								SearchResultDataModel output = (SearchResultDataModel) getDataResult().getComputationOutputDataModel().clone();
								if (output != null) {
									output.setDataResult(getDataResult());
								}
								setOutputModel(output);
							} catch (Exception e) {

							}
						} else {
							setOutputModel(getDataResult().getComputationOutputDataModel());
						}

						if (PRINT_PERFORMANCE) {
							logPerfomance("load output cache result " + getDataResult().getRequest().getRepository().getPath(), -1);
						}
					} else if (getDataResult().getComputationSimpleOutputDataModel() != null) {
						setOutputStatic(true);
						try {
							SearchResultDataModel output = (SearchResultDataModel) getDataResult().getComputationSimpleOutputDataModel().clone();
							if (output != null) {
								output.setDataResult(getDataResult());
							}
							setOutputModel(output);
						} catch (Exception e) {

						}
						// A simple output model needs refreshing before use; this flag marks it.
						updateSimpleOutput = true;
						if (PRINT_PERFORMANCE) {
							logPerfomance("load simple output cache result " + getDataResult().getRequest().getRepository().getPath(), -1);
						}

					}
					return null;
				}
				// With a read-only global cache the serialized computation is only referenced, and
				// loading continues below.
				setExternalCacheRef((SearchDataModelRef) compSer.getDataRef());
				setExternalSer(compSer);
				if (PRINT_PERFORMANCE) {
					logPerfomance("load external global cache result " + getDataResult().getRequest().getRepository().getPath(), -1);
				}

			} else {
				// With no serialized computation, a cached output model alone is enough to skip
				// the computation, again only when the global cache is writable.
				if (getDataResult().getComputationOutputDataModel() != null && !isGlobalCacheReadOnly()) {
					setStatic(true);
					getDataResult().getRequest().setReadOnly(true);
					sharedRepository.setReadOnly(true);
					if (PRINT_PERFORMANCE) {
						logPerfomance("load external cache result " + getDataResult().getRequest().getRepository().getPath(), -1);
					}
					if (getDataResult().getComputationOutputDataModel() != null) {
						setOutputStatic(true);
						if (Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.cloneOutputDataModel", true)) {
							try {
								SearchResultDataModel output = (SearchResultDataModel) getDataResult().getComputationOutputDataModel().clone();
								if (output != null) {
									output.setDataResult(getDataResult());
								}
								setOutputModel(output);
							} catch (Exception e) {

							}
						} else {
							setOutputModel(getDataResult().getComputationOutputDataModel());
						}
						if (PRINT_PERFORMANCE) {
							logPerfomance("load output cache result " + getDataResult().getRequest().getRepository().getPath(), -1);
						}
					}
					return null;
				} else if (getDataResult().getComputationSimpleOutputDataModel() != null && !isGlobalCacheReadOnly()) {

					setStatic(true);
					getDataResult().getRequest().setReadOnly(true);
					sharedRepository.setReadOnly(true);
					if (PRINT_PERFORMANCE) {
						logPerfomance("load external cache result " + getDataResult().getRequest().getRepository().getPath(), -1);
					}
					if (getDataResult().getComputationSimpleOutputDataModel() != null) {
						setOutputStatic(true);
						setOutputStatic(true);

						try {
							SearchResultDataModel output = (SearchResultDataModel) getDataResult().getComputationSimpleOutputDataModel().clone();
							if (output != null) {
								output.setDataResult(getDataResult());
							}
							setOutputModel(output);
						} catch (Exception e) {

						}
						updateSimpleOutput = true;
						if (PRINT_PERFORMANCE) {
							logPerfomance("load output cache result " + getDataResult().getRequest().getRepository().getPath(), -1);
						}
					}
					return null;
				}

			}

			SearchDataRepositoryRequest request = new SearchDataRepositoryRequest("computation", "obj");
			request.setReadOnly(getDataResult().getRequest().isReadOnly());
			System.currentTimeMillis();

			result = getDataResult().getRequest().getRepository().loadData(request);

			long updateTime = -1;
			long reuseSearchTime = getDataResult().getRequest().getReuseSearchTime();
			if (result != null && PRINT_PERFORMANCE) {
				logPerfomance("load local cache performance " + getDataResult().getRequest().getRepository().getPath(), -1);
			}
			if (result != null) {

				// Reuse-time checks apply only to a local (non-global) request with
				// reuseSearchTime of zero or more. Otherwise, only the cache start time is
				// compared with the query below.
				if (reuseSearchTime >= 0 && !getDataResult().getRequest().isGlobalCache()) {
					updateTime = getDataResult().getRequest().getRepository().getLastUpdateTime(request);
					boolean isTimeFrameMonitor = getDataResult().getRequest().isTimeFrameMonitor();
					if (isTimeFrameMonitor) {
						long maxCachePerDay = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("complexQuery.globalCache.monitor.maxCacheSizePerDay", -1);
						if (maxCachePerDay >= 0) {
							long maxCachePerDayTimePeriod = Configuration.getInstance().getPropertiesManager()
									.getPropertyAsLong("complexQuery.globalCache.monitor.maxCacheSizePerDay.maxTimePeriod", -1);
							long size = getDataResult().getRequest().getRepository().getMaxFileSize(request, maxCachePerDayTimePeriod);
							// A negative size means no size was reported, so the limit is not
							// applied.
							if (size >= 0) {
								if (size > maxCachePerDay) {
									updateTime = Long.MAX_VALUE;
								}
							}
						}
					}

					// Reuse check: cached data is treated as stale once now minus reuseSearchTime
					// passes the local file's last update time. If the monitor size limit forced
					// updateTime to Long.MAX_VALUE, this test can never pass. The oversized cache
					// is then kept and never refreshed by reuse time.
					if (System.currentTimeMillis() - reuseSearchTime > updateTime) {

						if (updateTime > 0 && getDataResult().getRequest().getCacheRepository() != null) {
							if (PRINT_PERFORMANCE) {
								logPerfomance("update by reuse time " + getDataResult().getRequest().getRepository().getPath(), -1);
							}
							boolean clearCurrent = false;
							long cacheTime = getDataResult().getRequest().getCacheRepository().getLastUpdateTime(request);
							if (getDataResult().getRequest().getGadgetRepository() != null) {
								long gadgetTime = getDataResult().getRequest().getGadgetRepository().getLastUpdateTime(request);
								// A gadget cache more than 1000 ms newer than the local data
								// forces the local result to be replaced.
								if (gadgetTime >= 0 && ((gadgetTime - updateTime) > 1000)) {
									clearCurrent = true;
								}
							}

							// For time-frame monitors the window comes from the monitor property.
							// A value of -1, the property default, makes reuseSearchTime itself
							// the window.
							long timeDiffGlobalCacheUse = TIME_DIFF_GLOBAL_CACHE_USE;
							if (isTimeFrameMonitor) {
								long monitorTimeDiff = Configuration.getInstance().getPropertiesManager()
										.getPropertyAsLong("complexQuery.globalCache.monitor.timeDiffForUseGlobalCache", -1);
								if (monitorTimeDiff >= 0) {
									timeDiffGlobalCacheUse = monitorTimeDiff;
								} else if (monitorTimeDiff == -1) {
									timeDiffGlobalCacheUse = reuseSearchTime;
								}
							}

							// The local result is dropped in favour of the global cache in two
							// cases. One is a newer gadget file; the other is the global cache
							// being newer than the local one by more than timeDiffGlobalCacheUse.
							// With the default 300000 ms, a global cache written 6 minutes after
							// the local one wins, but one written 4 minutes after does not.
							if (clearCurrent || (cacheTime >= 0 && (cacheTime - updateTime) > timeDiffGlobalCacheUse)) {

								origResult = result;

								result = null;
								if (PRINT_PERFORMANCE) {
									logPerfomance("update cache by reuse time " + getDataResult().getRequest().getCacheRepository().getPath(), -1);
								}
							}
						}
						if (sharedRepository != null && !getDataResult().getRequest().isGadgetDrillDownReadOnly()) {
							sharedRepository.setReadOnly(false);
						}
					}
				} else if (!getDataResult().getRequest().isGlobalCache()) {

					long startTime = -1;
					if (result instanceof SearchComputationSerialiaze) {
						startTime = ((SearchComputationSerialiaze) result).getStartTime();
					} else if (result instanceof MultiSearchComputationSerialiaze) {
						startTime = ((MultiSearchComputationSerialiaze) result).getStartTime();
					}
					long step = getDataResult().getRequest().getComplexQuery().getCacheOverTimeStep();
					// A local cache whose start time differs from the query is kept only if the
					// step-aligned query start is not earlier than the cached start. If the query
					// reaches back before the cached data, it recomputes.
					if (startTime != getDataResult().getRequest().getStartTime() && getDataResult().getRequest().getStartTime() > 0 && step > 0) {
						long startByStep = DateUtil.getStartTimeByStep(getDataResult().getRequest().getStartTime(), getDataResult().getRequest().getStartTime(), step, null);
						if (startByStep < startTime) {
							result = null;
							if (PRINT_PERFORMANCE) {
								logPerfomance("Local caching is different from query and cannot be used" + " cachingStartTime=" + new Date(startTime) + ",startTimeByStep=" + startByStep, -1);
							}
						}
					}
				}
			} else {
				if (reuseSearchTime >= 0) {
					sharedRepository.setReadOnly(false);
				}
			}
			// Fallback order when nothing usable was found locally: gadget repository first, then
			// the global cache repository. For a non-global request the fallback is read-only, so
			// the shared cache is not written through it.
			if (result == null && getDataResult().getRequest().getCacheRepository() != null) {
				if (!getDataResult().getRequest().isGlobalCache()) {
					request.setReadOnly(true);
				}
				boolean isGadget = false;
				SearchDataRepository rep = null;
				if (getDataResult().getRequest().getGadgetRepository() != null) {
					result = getDataResult().getRequest().getGadgetRepository().loadData(request);

					if (result != null && PRINT_PERFORMANCE) {
						logPerfomance("load gadget cache performance " + getDataResult().getRequest().getCacheRepository().getPath(), -1);
					}
					isGadget = true;
					rep = getDataResult().getRequest().getGadgetRepository();
				}
				if (result == null) {
					result = getDataResult().getRequest().getCacheRepository().loadData(request);
					if (result != null && PRINT_PERFORMANCE) {
						logPerfomance("load global cache performance " + getDataResult().getRequest().getCacheRepository().getPath(), -1);
					}
					rep = getDataResult().getRequest().getCacheRepository();
				}
				if (result != null) {
					sharedRepository.setReadOnly(false);
					if (!isInner() && computationQuery != null && getDataResult() != null && getDataResult().getRequest() != null && rep != null) {

						long startTime = -1;
						if (result instanceof SearchComputationSerialiaze) {
							startTime = ((SearchComputationSerialiaze) result).getStartTime();
						} else if (result instanceof MultiSearchComputationSerialiaze) {
							startTime = ((MultiSearchComputationSerialiaze) result).getStartTime();
						}
						// A global cache that starts after the query start cannot cover the
						// requested range and is discarded. The exception is when the request
						// forces global-cache-only use.
						if (startTime > getDataResult().getRequest().getStartTime() && !getDataResult().getRequest().isForceUseGlobalCacheOnly()) {
							result = null;
							if (PRINT_PERFORMANCE) {
								SearchDataRepositoryRequest req = new SearchDataRepositoryRequest("computation", "");

								String path = getDataResult().getRequest().getCacheRepository().getRepositoryPath(req);
								logPerfomance("global cache performance is out of time - cache time = " + new Date(startTime) + " , request startTime "
										+ new Date(getDataResult().getRequest().getStartTime()) + " , global cache path = " + path, -1);
							}
						} else {
							// From here the global cache is readable through a separate shared
							// read repository, while sharedRepository stays the write target.
							this.sharedReadRepository = buildRepository(rep);
							if (sharedReadRepository != null) {
								if (this.dataResult.getRequest().isStatistcsData()) {
									this.statisticsRepository = this.sharedReadRepository;

								}
								isGlobalCache = true;
								if (rep != null && result != null) {
									if (!isGadget) {
										// load global cache 
										boolean readOnly = getDataResult().getRequest().isReadOnly();
										getDataResult().getRequest().setReadOnly(true);
										getDataResult().getRequest().setGlobalCache(true);
										SearchComputationSerialiaze globalCompSer = rep.getSearchComputationSer(getDataResult().getRequest());
										getDataResult().getRequest().setReadOnly(readOnly);
										getDataResult().getRequest().setGlobalCache(false);
										if (globalCompSer != null) {
											setExternalCacheRef((SearchDataModelRef) globalCompSer.getDataRef());
											setExternalSer(globalCompSer);
										}
									}
								}
							} else if (this.dataResult.getRequest().isStatistcsData()) {
								SearcComputationSharedRepository repository = buildRepository(rep);
								if (repository != null) {
									this.statisticsRepository = repository;
								}

							}

							if (PRINT_PERFORMANCE) {
								SearchDataRepositoryRequest req = new SearchDataRepositoryRequest("computation", "");

								String path = getDataResult().getRequest().getCacheRepository().getRepositoryPath(req);
								logPerfomance("create shared repository global cache for sharedReadRepository = " + sharedReadRepository + " , " + new Date(startTime)
										+ " , request startTime " + new Date(getDataResult().getRequest().getStartTime()) + " , global cache path = " + path, -1);
							}
						}
					}
				}
				// Assigning null here leaves origResult null once the fallback also found nothing.
				if (result == null && origResult != null) {

					origResult = result;

				}
			} else {
				if (this.dataResult.getRequest().isStatistcsData() && getDataResult().getRequest().getCacheRepository() != null) {
					SearcComputationSharedRepository repository = buildRepository(getDataResult().getRequest().getCacheRepository());
					if (repository != null) {
						this.statisticsRepository = repository;
					}
				}
			}
		}
		performanceQuery = null;

		if (isGlobalCache) {

			long queryStep = this.computationQuery.getOveTimeStep();
			long dataResultStep = getDataResult().getResultStep();
			// The effective step is the smaller positive one of the query step and the result
			// step. A non-positive query step falls back to the result step.
			if (queryStep <= 0 || (queryStep > dataResultStep)) {
				queryStep = dataResultStep;
			}
			if (result instanceof SearchComputationSerialiaze) {
				SearchComputationSerialiaze ser = (SearchComputationSerialiaze) result;
				// A global cache built with a coarser step than needed (e.g. cache step 60000 vs
				// query step 10000) cannot supply finer buckets. Reading is then redirected to the
				// local shared repository and nothing is returned.
				if (queryStep > 0 && ser.getStep() > 0 && queryStep < ser.getStep() && !getDataResult().getRequest().isGadgetDrillDown()) {
					sharedReadRepository = sharedRepository;
					if (PRINT_PERFORMANCE) {
						SearchDataRepositoryRequest req = new SearchDataRepositoryRequest("computation", "");

						String path = getDataResult().getRequest().getCacheRepository().getRepositoryPath(req);
						logPerfomance("global cache performance is out of step - cache step = " + ser.getStep() + " , result step " + queryStep + " , global cache path = " + path, -1);
					}

					return null;
				}
			} else if (result instanceof MultiSearchComputationSerialiaze) {
				MultiSearchComputationSerialiaze ser = (MultiSearchComputationSerialiaze) result;
				// Same step check as above for multi-source results. This branch logs regardless
				// of PRINT_PERFORMANCE.
				if (queryStep > 0 && ser.getStep() > 0 && queryStep < ser.getStep() && !getDataResult().getRequest().isGadgetDrillDown()) {
					sharedReadRepository = sharedRepository;
					SearchDataRepositoryRequest req = new SearchDataRepositoryRequest("computation", "");

					String path = getDataResult().getRequest().getCacheRepository().getRepositoryPath(req);
					logPerfomance("global cache performance is out of step - cache step = " + ser.getStep() + " , result step " + queryStep + " , global cache path = " + path, -1);

					return null;
				}

			}

		}

		boolean monitorSearchDebug = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("monitor.search.debug", false);

		if (monitorSearchDebug && Configuration.getInstance().isMaster()) {
			if (getDataResult() != null && getDataResult().getRequest() != null) {
				SearchDataRequest searchDataRequest = getDataResult().getRequest();
				if (searchDataRequest.getRepository() != null) {
					SearchDataRepository repository = searchDataRequest.getRepository();
					SearchDataRepositoryRequest request = new SearchDataRepositoryRequest("computation", "obj");
					String path = repository.getRepositoryPath(request);
					// Debug output only for repository paths containing "verif", on the master
					// node.
					if (path != null && path.toLowerCase().indexOf("verif") != -1) {
						StringBuffer print = new StringBuffer();
						print.append("repository path=");
						print.append(path);
						print.append(", result=");
						if (result == null) {
							print.append("NULL");
							log.error(print);
						} else {
							if (result instanceof MultiSearchComputationSerialiaze) {
								MultiSearchComputationSerialiaze ser = (MultiSearchComputationSerialiaze) result;
								print.append(ser.getSourceToCache());

							}

						}
					}
				}
			}
		}

		// With no cached result the computation must run and write its output, so the shared
		// repository is reopened for writing.
		if (result == null) {
			if (sharedRepository.isReadOnly()) {
				sharedRepository.setReadOnly(false);
			}
		}

		// When an external data model is present, the transformer is given a fresh function and
		// the cached result. Its output replaces the cache result only when it reports a full
		// result; otherwise the transformer is just kept for later use.
		if (transformer != null) {
			SearchDataComputationFunction function = createFunction();
			function.init();
			transformer.setFunction(function);
			transformer.setCacheResult(result);
			boolean initExternal = transformer.init();
			if (initExternal) {
				Object externalSer = transformer.getExternalSer();
				if (externalSer != null) {
					this.externalTransformer = transformer;
					if (externalTransformer.isFullResult()) {
						return externalSer;
					}
				}
			}
		}

		return result;
	}

}
