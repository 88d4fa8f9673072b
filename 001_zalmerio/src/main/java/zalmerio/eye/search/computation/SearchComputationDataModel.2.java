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
      .getPropertyAsDouble("complexQuery.instances.overflow.percent", 0.2);
  protected final long MEMORY_MAX_NUMBER = Configuration.getInstance().getPropertiesManager()
      .getPropertyAsLong("complexQuery.memory.max", -1);
  protected final double MEMORY_OVERFLOW_PERCENT = Configuration.getInstance().getPropertiesManager()
      .getPropertyAsDouble("complexQuery.memory.overflow.percent", 0.2);
  protected final double MEMORY_MAX_PERCENT = Configuration.getInstance().getPropertiesManager()
      .getPropertyAsDouble("complexQuery.memory.max.percent", 1);
  protected int COMPLEX_THREAD_COUNT = Configuration.getInstance().getPropertiesManager()
      .getPropertyAsInt("complexQuery.computation.threadsCount", 5);
  protected double COMPLEX_THREAD_PER_CPU_COUNT = Configuration.getInstance().getPropertiesManager()
      .getPropertyAsDouble("complexQuery.computation.threadsCountPerCpu", 1);

  protected int COMPLEX_SEARCH_THREAD_COUNT = Configuration.getInstance().getPropertiesManager()
      .getPropertyAsInt("complexQuery.computation.search.threadsCount", 10);
  protected double COMPLEX_SEARCH_THREAD_PER_CPU_COUNT = Configuration.getInstance().getPropertiesManager()
      .getPropertyAsDouble("complexQuery.computation.search.threadsCountPerCpu", 2);
  protected boolean CHECK_FOR_ALLOW_OUTPUT_CACHE = Configuration.getInstance().getPropertiesManager()
      .getPropertyAsBoolean("complexQuery.computation.search.checkForAllowOutputCache", true);

  protected final boolean PRINT_PERFORMANCE = PRINT_PERFORMANCE_MIN_TIME >= 0
      || Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.printPerformance", false);

  public final boolean cacheComputation = Configuration.getInstance().getPropertiesManager()
      .getPropertyAsBoolean("zalmerio.eye.search.computation.useCache", false);

  protected transient ComputationComplexQuery computationQuery = null;
  protected transient SearchResultDataModel inputModel = null;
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

  /**
   * Holds what a paused run needs in order to resume.
   */
  public static class PauseInfo {
    boolean useCache;
    SearchDataComputationFunction func = null;
    int numThreads = -1;
  }

  protected void runFunction(SearchDataComputationFunction func) throws Exception {

    // Computes maxMemory again on each run. The merge truncation below uses it as the memory
    // ceiling.
    maxMemory = MEMORY_MAX_NUMBER;
    if (MEMORY_MAX_PERCENT > 0) {
      Runtime runtime = Runtime.getRuntime();
      // MEMORY_MAX_PERCENT is a percent, not a fraction. For example, 1 with a 4 GB heap gives
      // about 41 MB. The result is then capped by MEMORY_MAX_NUMBER.
      maxMemory = (long) (runtime.maxMemory() * (MEMORY_MAX_PERCENT / 100));
      if (maxMemory > MEMORY_MAX_NUMBER)
        maxMemory = MEMORY_MAX_NUMBER;
    }

    // On resume the function was already initialised and configured before the pause. Running init
    // again here would reset it.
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
        // Removes duplicate columns but keeps their first-seen order.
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
    if (inputModel != null) {
      if (!isCancel()) {
        boolean checkForCache = true;
        if (inputModel instanceof SearchComputationDataModel) {
          SearchComputationDataModel computationModel = (SearchComputationDataModel) inputModel;
          // The nested computation model must know which columns this query groups on before it
          // updates. That is why setUseOutputColumns comes before update().
          SearchComputationColumnInfo inputUseColumns[] = computationQuery.getAllQueryFunctionGroupColumns();
          computationModel.setUseOutputColumns(inputUseColumns);
          if (!computationModel.isUpdated()) {
            // The nested model's output is converted to a table before it is used as input here.
            computationModel.setConvertOutputOverTimeToTable(true);
            computationModel.update();
          }
          // A nested computation input skips the cache by default. It is cached only when its own
          // output is cacheable, and in that case its output model becomes this model's input.
          checkForCache = false;
          if (CHECK_FOR_ALLOW_OUTPUT_CACHE && computationModel.isAllowOutputCache()) {
            inputModel = computationModel.getOutputModel();
            setInputModel(inputModel);
            checkForCache = true;
          }
        }
        if (checkForCache) {
          if (cacheComputation && inputModel.allowCached() && func.isMergeFunction() && dataResult != null
              && dataResult.getResultStartTime() > 0 && dataResult.getRequest() != null
              && dataResult.getRequest().getRepository() != null) {
            useCache = true;
          } else if (dataResult != null && dataResult.getRequest() != null && dataResult.getRequest().isForceSaveRefOnly()
              && dataResult.getRequest().getRepository() != null) {
            useCache = true;
          }
        }
        // The output is cacheable only if the input is cacheable, this run reads no cache, and the
        // function doesn't affect the cache.
        if (!useCache && inputModel.allowCached() && !func.isImpactCache())
          allowOutputCache = true;
        // A request filtered to specific logs can use the cache only through a multi-source merge
        // function.
        if (dataResult != null && dataResult.getRequest() != null && dataResult.getRequest().getFilterLogsIds() != null
            && !func.isMultiSourcesMergeFunction())
          useCache = false;
        if (dataResult != null && dataResult.getRequest() != null && dataResult.getRequest().getRequesterType() == 1
            && Configuration.getInstance().getPropertiesManager()
                .getPropertyAsBoolean("zalmerio.eye.search.computation.ignoreTransactionCacheInSearch", false)
            && !func.isMultiSourcesMergeFunction())
          useCache = false;
        // forceUseCache overrides every earlier decision.
        if (forceUseCache)
          useCache = true;
        // Without the cache, a function that processes all events clears the overflow end time, so
        // the index results are not cut short.
        if (!useCache && getDataResult() != null && getDataResult().getIndexResults() != null && func != null && func.processAllEvents())
          getDataResult().getIndexResults().setOverflowEndTime(-1);
        setUseCacheModel(useCache);
        boolean isGlobalCache = getDataResult() != null && getDataResult().getRequest() != null && getDataResult().getRequest().isGlobalCache();
        if (!isInner() && isGlobalCache) {
          long maxProcessTime = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("complexQuery.globalCache.maxProcessTime", -1);
          if (maxProcessTime > 0) {
            getDataResult().getRequest().setComplexProcessLimitTime(maxProcessTime);
            getDataResult().getRequest().setComplexProcessStartTime(System.currentTimeMillis());
          }
        }
        // Under a global cache with no usable cache, no events are processed here. The function is
        // only finalised below.
        if (useCache || !isGlobalCache) {
          if (func.processAllEvents()) {
            runProcesssAllEvents(func, useCache);
          } else {
            if (useCache && !isInner()) {
              needToUpdateCacheRef = true;
              // For a cached run, the input is limited to the position where the stored
              // serialisation left off, so only newer data is read.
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
    }

    // A static output gets only a final-output pass with execute type 2. The status is reported
    // before the pass and reported again as complete after it.
    if (updateSimpleOutput && func != null && !isCancel() && !isInner() && isOutputStatic()) {
      SearchResultDataModel output = getOutputModel();
      SearchDataDoFinalRequest finalRequest = new SearchDataDoFinalRequest();
      finalRequest.setExecuteType(2);
      finalRequest.setPreparedOutput(output);
      if (status != null && indexEventsCount > 0) {
        String msg = getCurrentStatus(processEventsCount, indexEventsCount, 0);
        status.setCurrentStatus(msg);
      }
      long start = System.currentTimeMillis();
      func.doFinalOutput(finalRequest);
      if (status != null && indexEventsCount > 0) {
        processEventsCount = indexEventsCount;
        String msg = getCurrentStatus(processEventsCount, indexEventsCount, 0);
        status.setCurrentStatus(msg);
      }
      if (PRINT_PERFORMANCE)
        logPerfomance("update basic output ", System.currentTimeMillis() - start);
      // The output model is detached from this data result before it is stored or handed on.
      output.setDataResult(null);
      if (isConvertOutputOverTimeToTable() && output instanceof SearchResultOverTimeDataModel)
        output = ((SearchResultOverTimeDataModel) output).convertOverTimeToTableDataModel();
      if (getDataResult() != null && getDataResult().isClearResultsModel())
        func.clearResultModel();
      setOutputModel(output);
      if (getDataResult().getRequest() != null && getDataResult().getRequest().getCacheRep() != null
          && getDataResult().getRequest().getCacheRep().isKeepOutputModel()) {
        getDataResult().getRequest().getCacheRep().setSearchResultDataModel(getOutputModel());
      }
    }

    if (func != null && !isCancel()) {
      if (!isInner()) {
        if (!isOutputStatic()) {

          // During doFinal, the input reports progress through this model's status. The original
          // status is put back afterwards.
          JobStatus origStatus = null;
          if (inputModel != null) {
            origStatus = inputModel.getStatus();
            inputModel.setStatus(status);
          }

          SearchDataDoFinalRequest finalRequest = null;

          // When the output is saved, doFinal runs as execute type 1 and the result is stored.
          // Then doFinalOutput runs as execute type 2 on that prepared output.
          if (saveOutputInCachRep) {
            finalRequest = new SearchDataDoFinalRequest();
            finalRequest.setExecuteType(1);
            func.doFinal(finalRequest);

            SearchResultDataModel output = func.getResultModel();

            SearchDataRequest dataRequest = getDataResult().getRequest();

            if (output.isAllowToSave()) {

              if (Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.output.write.optimizeMemory", true))
                output.optimizeMemory();

              SearchDataCacheRep cacheRep = dataRequest.getCacheRep();
              if (cacheRep == null) {
                cacheRep = new SearchDataCacheRep(null, getDataResult().getIndexResults());
              }
              if (cacheRep != null)
                cacheRep.setOutputResultDataModel(output);
              dataRequest.getRepository().storeSearchComputationSer(cacheRep, dataRequest);
              if (dataRequest.getCacheRep() != null) {
                // After storing, the cache rep either drops the output or keeps a basic clone
                // without the serialisation. This depends on isKeepBasicOutputModel.
                if (!dataRequest.getCacheRep().isKeepBasicOutputModel())
                  dataRequest.getCacheRep().setOutputResultDataModel(null);
                else {
                  dataRequest.getCacheRep().setOutputResultDataModel(output.cloneBasic());
                  dataRequest.getCacheRep().setComputationSer(null);
                }
              }
            }

            finalRequest.setExecuteType(2);
            finalRequest.setPreparedOutput(output);
            func.doFinalOutput(finalRequest);
          } else
            func.doFinal(finalRequest);

          if (inputModel != null)
            inputModel.setStatus(origStatus);

          SearchResultDataModel output = func.getResultModel();
          if (isConvertOutputOverTimeToTable() && output instanceof SearchResultOverTimeDataModel)
            output = ((SearchResultOverTimeDataModel) output).convertOverTimeToTableDataModel();
          if (getDataResult() != null && getDataResult().isClearResultsModel())
            func.clearResultModel();
          setOutputModel(output);
          // Start and end times of -1 mean unset. They are filled in from the input model.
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

          if (updateOutputInCachRep && getDataResult().getRequest() != null && getDataResult().getRequest().getCacheRep() != null
              && getDataResult().getRequest().getCacheRep().isKeepOutputModel()) {
            getDataResult().getRequest().getCacheRep().setSearchResultDataModel(getOutputModel());
          }

          if (needToUpdateCacheRef && dataResult != null) {
            SearchComputationSerialiaze ser = new SearchComputationSerialiaze(dataResult.getResultStartTime(), dataResult.getResultEndTime(),
                dataResult.getResultStep());
            // The ref for the next incremental run is built from the input's last position. If an
            // external ref is set, it takes precedence, and in that case no previous ref is
            // recorded.
            inputModel.updateLastRef();
            SearchDataModelRef ref = getExternalCacheRef() != null ? getExternalCacheRef() : inputModel.getLastRef();
            ser.setDataRef(ref);
            if (getExternalCacheRef() == null) {
              SearchDataModelRef previousRef = inputModel.getRef();
              ser.setPreviousDataRef(previousRef);
            }
            // If the run is not allowed to continue, the serialisation is kept in memory. It is
            // written only on a fresh run that was not paused.
            if (!isAllowToRun()) {
              computationSer = ser;
            } else if (!isResume && !isPause()) {
              storeCacheResults(ser);
            }
          }
          // The repository's last completed time advances only after a cached run that finished
          // fully, with no resume, pause or cancel.
          if (useCache && isAllowToRun() && !isResume() && !isPause() && !isCancel()) {
            if (getDataResult().getRequest().getRepository() != null)
              getDataResult().getRequest().getRepository().updateLastCompletedTime();
          }
        }
      }
    }
    // processState 1 means an inner model is finishing. Its input is cancelled and its function
    // references are released.
    if (isInner() && inputModel != null && processState == 1) {
      inputModel.cancel();
    }
    if (isInner()) {
      if (mergeFunction != null) {
        boolean isGlobalCache = getDataResult() != null && getDataResult().getRequest() != null && getDataResult().getRequest().isGlobalCache();
        if (!isGlobalCache) {
          // Several inner models may merge into the same shared merge function. Locking it makes
          // each merge and its truncation check one step.
          synchronized (mergeFunction) {
            // The cache function, when set, is merged in place of the plain function.
            mergeFunction.mergeFunction(cacheFunction != null ? cacheFunction : function);
            // truncate only after the merged result passes the limits plus their overflow margin
            long overFlowTruncateNumber = INSTANCES_MAX_NUMBER > 0
                ? INSTANCES_MAX_NUMBER + (long) (INSTANCES_MAX_NUMBER * INSTANCES_OVERFLOW_PERCENT) : -1;
            // Truncation has hysteresis: it waits until the merged result passes the limit plus
            // its overflow margin, then cuts back to the base limit. For example, with a max of
            // 1000 instances and a 0.2 overflow, truncation starts above 1200 and cuts back to
            // 1000, so it doesn't run on every merge. Memory works the same way, measured against
            // maxMemory.
            long maxMemoryOverFlow = maxMemory > 0 ? maxMemory + (long) (maxMemory * MEMORY_OVERFLOW_PERCENT) : -1;
            if (mergeFunction.getNumberOfInstances() > overFlowTruncateNumber
                || (maxMemoryOverFlow > 0 && mergeFunction.getMemorySize() > maxMemoryOverFlow)) {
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
      if (processState == 1) {
        parentFunction = null;
      }
    } else {
      // Only the outer model disposes the function. Inner models share their functions through the
      // merge function.
      func.dispose();
    }

    // A paused run keeps its function and cache choice so a resume can continue from them.
    if (!isAllowToRun() && processState != 1) {
      pauseInfo = new PauseInfo();
      pauseInfo.func = func;
      pauseInfo.useCache = useCache;
    } else
      pauseInfo = null;
  }

  protected String getPrintDate() {
    return new Date().toString() + " ";
  }

  protected int getResourceNumOfThreads(SearchDataComputationFunction func) {
    int numThreads = COMPLEX_THREAD_COUNT;
    boolean checkForThreads = (!isInner() || isAllowSplitInner()) && func.isMultiSourcesMergeFunction() && inputModel.isSourcesSeperateSupported();
    if (!checkForThreads)
      return -1;// no split into threads
    if (checkForThreads && dataResult != null && dataResult.getRequest() != null) {
      int mode = dataResult.getRequest().getExecuteMode();
      if (mode == 1) {
        numThreads = COMPLEX_SEARCH_THREAD_COUNT;
        if (COMPLEX_SEARCH_THREAD_PER_CPU_COUNT > 0) {
          // In execute mode 1 the thread count scales with the CPUs and is capped by the fixed
          // count. For example, 8 CPUs at 2 per CPU gives 16, capped to 10. A per-CPU value of 0
          // or less keeps the fixed count.
          numThreads = (int) (Configuration.getInstance().getAvailableProcessors() * COMPLEX_SEARCH_THREAD_PER_CPU_COUNT);
          if (COMPLEX_SEARCH_THREAD_COUNT > 0 && numThreads > COMPLEX_SEARCH_THREAD_COUNT)
            numThreads = COMPLEX_SEARCH_THREAD_COUNT;
        }
      } else {
        if (COMPLEX_THREAD_PER_CPU_COUNT > 0) {
          numThreads = (int) (Configuration.getInstance().getAvailableProcessors() * COMPLEX_THREAD_PER_CPU_COUNT);
          if (COMPLEX_THREAD_COUNT > 0 && numThreads > COMPLEX_THREAD_COUNT)
            numThreads = COMPLEX_THREAD_COUNT;
        }
      }
    }
    return numThreads;
  }

}
