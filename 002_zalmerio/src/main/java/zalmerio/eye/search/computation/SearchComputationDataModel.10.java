package zalmerio.eye.search.computation;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

import zalmerio.config.Configuration;
import zalmerio.eye.common.JobStatusHandler;
import zalmerio.eye.search.common.SearchDataRepository;
import zalmerio.eye.search.common.SearchDataRepositoryRequest;
import zalmerio.eye.search.common.SearchDataRequest;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.SearchDataTruncateRequest;
import zalmerio.eye.search.computation.function.delegate.SearchCacheOverTimeComputationFunction;
import zalmerio.eye.search.computation.store.SearcComputationSharedMeta;
import zalmerio.eye.search.computation.store.SearcComputationSharedMultiMeta;
import zalmerio.eye.search.computation.store.SearcComputationSharedRepository;
import zalmerio.eye.search.computation.store.file.SearcComputationSharedFileRepository;
import zalmerio.eye.search.data.SearchDataModelRef;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.query.ComputationComplexQuery;
import zalmerio.eye.search.shredder.models.transformers.ExternalSearchComputationDataModelTransformer;
import zalmerio.eye.util.resource.ResourceConsumer;

/**
 * Search result model that computes its output from a computation query.
 */
public class SearchComputationDataModel extends SearchResultDataModel implements ResourceConsumer, JobStatusHandler {

  /**
   * Holds the state kept across a pause. numThreads of -1 means no value has been set.
   */
  public static class PauseInfo {
    boolean useCache;
    SearchDataComputationFunction func = null;
    int numThreads = -1;
  }

  protected final long INSTANCES_MAX_NUMBER =
      Configuration.getInstance().getPropertiesManager().getPropertyAsLong("complexQuery.instances.max", -1);
  protected final double INSTANCES_OVERFLOW_PERCENT =
      Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("complexQuery.instances.overflow.percent", 0.2d);
  protected final double INSTANCES_VERIFY_PERCENT =
      Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("complexQuery.instances.verify.percent", 0.1d);
  protected final long MEMORY_MAX_FLUSH_NUMBER =
      Configuration.getInstance().getPropertiesManager().getPropertyAsLong("complexQuery.memory.flush.max", -1);
  protected final double MEMORY_OVERFLOW_PERCENT =
      Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("complexQuery.memory.overflow.percent", 0.2d);  // 20% overflow by default
  protected final long MEMORY_VERIFY_COUNT =
      Configuration.getInstance().getPropertiesManager().getPropertyAsLong("complexQuery.memory.verify.instancesCount", 100);

  protected transient ComputationComplexQuery computationQuery = null;
  protected transient SearchDataComputationFunction mergeFunction = null;

  protected boolean isOutputStatic = false;
  // this reposirory will hold intermediate results
  protected SearcComputationSharedRepository sharedRepository = null;
  protected SearcComputationSharedRepository sharedReadRepository = null;
  protected SearcComputationSharedRepository statisticsRepository = null;

  protected boolean allowToPause = true;
  protected long maxMemory = -1;
  protected boolean allowOutputCache = false;
  protected transient SearchDataModelRef externalCacheRef = null;

  protected boolean useCacheModel = false;
  protected transient boolean updateSimpleOutput = false;
  protected transient ExternalSearchComputationDataModelTransformer externalTransformer;

  public void setSharedRepository(SearcComputationSharedRepository sharedRepository) {
    this.sharedRepository = sharedRepository;
  }

  public boolean isAllowToPause() {
    return allowToPause;
  }

  public void setAllowToPause(boolean isAllowToPause) {
    this.allowToPause = isAllowToPause;
  }

  @Override
  public double getPrecentPosition() {
    // A computation model reports no progress position, and -1 signals that it is unknown.
    return -1;
  }

  public SearchDataComputationFunction getMergeFunction() {
    return mergeFunction;
  }

  public void setMergeFunction(SearchDataComputationFunction mergeFunction) {
    this.mergeFunction = mergeFunction;
  }

  public boolean isAllowOutputCache() {
    return allowOutputCache;
  }

  public void setAllowOutputCache(boolean allowOutputCache) {
    this.allowOutputCache = allowOutputCache;
  }

  @Override
  public boolean allowCached() {
    return isAllowOutputCache();
  }

  public SearcComputationSharedRepository getSharedReadRepository() {
    return sharedReadRepository;
  }

  public void setSharedReadRepository(SearcComputationSharedRepository sharedReadRepository) {
    this.sharedReadRepository = sharedReadRepository;
  }

  /**
   * It will verify if data exist and load updated cached related information
   */
  public void updateMemoryCacheRepository(SearchDataRequest dataREquest, SearchDataRepository searchDataRepository) {
    try {
      // this function will search for cached objects and calbulates output
      SearchDataComputationFunction func = createFunction();
      SearchCacheOverTimeComputationFunction cacheFunc = null;
      if (func != null) {
        // we need verify that func is supporting handling over time data (if need we wrap by function that will over time data)
        if (!func.isHandleOverTime() && !isIgnoreCheckOverTimeFunction()) {
          SearchDataComputationFunction f = (SearchDataComputationFunction) func.clone();
          f.init();
          cacheFunc = new SearchCacheOverTimeComputationFunction();
          cacheFunc.setDelegateFunction(f);
          cacheFunc.setDataResult(getDataResult());
          cacheFunc.initCache();
          func = cacheFunc;
        }
      }
      if (func != null) {
        // let's update result with cached data
        SearchDataRepositoryRequest request = new SearchDataRepositoryRequest("computation", "obj");
        request.setReadOnly(true);
        // The "obj" entry is the serialized computation state. If it is absent there is nothing
        // cached, and the method returns before any read repository is set up.
        Serializable ser = searchDataRepository.loadData(request);
        if (ser == null) {
          return;
        }
        SearchDataRepositoryRequest req = new SearchDataRepositoryRequest("computation", "");
        // by default let's use same location as computation, but we may need allow acess to global cache
        String path = searchDataRepository.getRepositoryPath(req);
        SearcComputationSharedFileRepository fileRep = new SearcComputationSharedFileRepository(path);
        sharedReadRepository = fileRep;
        sharedReadRepository.setGlobalCache(true);
        sharedReadRepository.setReadingGlobalCache(true);
        sharedReadRepository.setPrefixName(searchDataRepository.getFilesPrefix());
        // need keep actual data in memory if required
        fileRep.setKeepDataInMemory(isKeepResultsInMemory());
        // When init fails, the read repository is cleared, and updateMemoryCache then fails on the
        // null repository. That failure is caught and logged by the catch block below.
        if (!sharedReadRepository.init()) {
          sharedReadRepository = null;
        }
        setSharedReadRepository(sharedReadRepository);
        // this objects are should probably be very easy and return deserialize data right away
        if (ser instanceof MultiSearchComputationSerialiaze multiSer) {
          HashMap map = multiSer.getSourceToCache();
          if (map != null) {
            for (Object obj : map.values()) {
              Serializable innerSer = (Serializable) obj;
              if (innerSer instanceof SearchComputationSerialiaze) {
                SearchComputationSerialiaze compSer = (SearchComputationSerialiaze) innerSer;
                innerSer = compSer.getData();
                updateMemoryCache(innerSer, func, "");
              }
            }
          }
        } else {
          updateMemoryCache(ser, func, "");
        }
      }
      // Both null checks on func are passed before this point, so func must be non-null by now; a
      // null func would throw here, and the catch block would log it.
      Serializable ser = func.getFunctionSerialiaze();
      if (ser != null) {
        SearchComputationSerialiaze tmpComputationSer = new SearchComputationSerialiaze(dataResult.getResultStartTime(),
            dataResult.getResultEndTime(), dataResult.getResultStep());
        tmpComputationSer.setData(ser);
      }
    } catch (Exception e) {
      e.printStackTrace();
      log.error("Failed to update memory cachh repository " + computationQuery.getComputationTerm(), e);
    }
  }

  /**
   * Merges cached serialized data into func, either piece by piece for multi-meta input or as a
   * single item. Null input or a null function does nothing. sharedReadRepository must already be
   * set.
   */
  protected void updateMemoryCache(Serializable ser, SearchDataComputationFunction func, String inputSource) throws Exception {
    if (ser == null || func == null) {
      return;
    }
    long verifyCounter = 0;
    // Instance checks are off when INSTANCES_MAX_NUMBER is not positive. With max 1000 and the
    // default percents, verifyNumber is 100 and overFlowTruncateNumber is 1200, so truncation
    // starts only once the count passes 1200.
    long verifyNumber = INSTANCES_MAX_NUMBER > 0 ? (long) (INSTANCES_MAX_NUMBER * INSTANCES_VERIFY_PERCENT) : -1;
    long overFlowTruncateNumber = INSTANCES_MAX_NUMBER > 0 ?
        INSTANCES_MAX_NUMBER + (long) (INSTANCES_MAX_NUMBER * INSTANCES_OVERFLOW_PERCENT) : -1;

    // The memory limit gets the same slack as the instance limit: with maxMemory 1000 and the
    // default 0.2, a memory overflow is reported only above 1200. A non-positive maxMemory turns
    // memory checks off.
    long maxMemoryOverFlow = maxMemory > 0 ? (maxMemory) + (long) (maxMemory * MEMORY_OVERFLOW_PERCENT) : -1;
    if (maxMemoryOverFlow > 0) {
      // we need verify every instance based on memory
      if (MEMORY_VERIFY_COUNT > 0 && (verifyNumber <= 0 || MEMORY_VERIFY_COUNT < verifyNumber)) {
        verifyNumber = (long) MEMORY_VERIFY_COUNT;
      }
    } else {
      // doesn't make much sence to verify memory if it's dumped
      if (overFlowTruncateNumber <= 0) {
        verifyNumber = -1;
      }
    }
    long startTime;

    boolean firstRead = true;
    long totalMerge = 0l;
    long totalLoad = 0l;
    if (ser instanceof SearcComputationSharedMultiMeta) {
      int count = 0;
      SearcComputationSharedMultiMeta multiSer = (SearcComputationSharedMultiMeta) ser;
      multiSer.getSize();

      SearchDataComputationFunction delegateFunction = (SearchDataComputationFunction) func.clone();
      long startTime2 = -1, endTime2 = -1;

      // The limits are checked before each piece is loaded, so the merge that comes right after a
      // check can briefly exceed them.
      for (Iterator iterator = multiSer.getMultiMetaIterator(); iterator.hasNext(); ) {
        long instancesNumber = func.getNumberOfInstances();
        long memorySize = -1, memoryToFlushSize = -1;
        boolean memoryOverFlow = false, memoryFlushOverFlow = false;

        long maxMemoryToFlush = func.isAllowToFlush() && MEMORY_MAX_FLUSH_NUMBER > 0 ? MEMORY_MAX_FLUSH_NUMBER : -1;
        if (maxMemoryToFlush > 0) {
          memoryToFlushSize = func.getMemoryFlushSize();
          if (maxMemoryToFlush > 0 && memoryToFlushSize > maxMemoryToFlush) {
            memoryFlushOverFlow = true;
          }
        }
        if (maxMemoryOverFlow > 0) {
          memorySize = func.getMemorySize();
          if (maxMemoryOverFlow > 0 && memorySize > maxMemoryOverFlow) {
            memoryOverFlow = true;
          }
        }
        // overFlowTruncateNumber is -1 when no instance limit is set, so any instance count above
        // -1 passes this test. Truncation then rests on the memory recheck after the dump below.
        boolean doTruncate = instancesNumber > overFlowTruncateNumber || memoryOverFlow;
        if (doTruncate || memoryFlushOverFlow) {
          // Before truncating, the current state is dumped to the shared repository and memory is
          // cleared, so a truncate runs only if memory is still over the limit after that. A null
          // dump result leaves doTruncate as it was.
          ser = func.getFunctionSerialiaze();
          if (ser != null) {
            startTime = System.currentTimeMillis();
            ser = updateSeriealizeWithShare(ser);
            totalMerge += (System.currentTimeMillis() - startTime);
            if (ser != null) {
              func.clearAfterDump();
              // need verify if data fit memory
              if (doTruncate) {
                // After a successful dump, only memory decides whether truncation is still needed;
                // the instance count alone no longer forces it.
                doTruncate = maxMemoryOverFlow > 0 && func.getMemorySize() > maxMemoryOverFlow;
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
        Serializable iterSer = (Serializable) iterator.next();
        // startTime2 is never set above -1 here, so this time-window skip is not taken as the code
        // stands.
        if (sharedReadRepository.isGlobalCache() && startTime2 > 0 && iterSer instanceof SearcComputationSharedMeta) {
          // we need to verify if we can skip pieces attached to global cache
          SearcComputationSharedMeta meta = (SearcComputationSharedMeta) iterSer;
          if (meta.getStartTime() > 0 && (meta.getEndTime() <= startTime2 && meta.getStartTime() < startTime2 ||
              meta.getStartTime() >= endTime2)) {
            continue;
          }
        }
        startTime = System.currentTimeMillis();
        ser = sharedReadRepository.getData(inputSource, iterSer);
        totalLoad += (System.currentTimeMillis() - startTime);

        // A piece that cannot be read ends the whole load, and the pieces merged before it stay in
        // func.
        if (ser == null) {
          return;
        }
        // Each piece is decoded into a fresh clone of the delegate taken before any merging, so
        // func's accumulated state never leaks into a piece before it is merged.
        SearchDataComputationFunction tmpFunction = (SearchDataComputationFunction) delegateFunction.clone();
        startTime = System.currentTimeMillis();
        tmpFunction.updateFromFunctionSerialiaze(ser);
        totalMerge += (System.currentTimeMillis() - startTime);
        startTime = System.currentTimeMillis();
        func.mergeFunction(tmpFunction);
        totalMerge += (System.currentTimeMillis() - startTime);
      }
    } else {
      if (ser != null) {
        startTime = System.currentTimeMillis();
        ser = sharedReadRepository.getData(inputSource, ser);
        totalLoad += (System.currentTimeMillis() - startTime);
      }
      if (ser != null) {
        startTime = System.currentTimeMillis();
        func.updateFromFunctionSerialiaze(ser);
        totalMerge += (System.currentTimeMillis() - startTime);
      }
    }
  }

  public SearchDataModelRef getExternalCacheRef() {
    return externalCacheRef;
  }

  public void setExternalCacheRef(SearchDataModelRef externalCacheRef) {
    this.externalCacheRef = externalCacheRef;
  }

  protected boolean isGlobalCacheReadOnly() {
    return dataResult != null && dataResult.getRequest() != null && dataResult.getRequest().isGlobalCacheReadOnly();
  }

  public boolean isOutputStatic() {
    return isOutputStatic;
  }

  public void setOutputStatic(boolean outputStatic) {
    isOutputStatic = outputStatic;
  }

  public boolean isUseCacheModel() {
    return useCacheModel;
  }

  public void setUseCacheModel(boolean useCacheModel) {
    this.useCacheModel = useCacheModel;
  }

  public SearcComputationSharedRepository getStatisticsRepository() {
    return statisticsRepository;
  }

  public void setStatisticsRepository(SearcComputationSharedRepository statisticsRepository) {
    this.statisticsRepository = statisticsRepository;
  }

  public boolean isUpdateSimpleOutput() {
    return updateSimpleOutput;
  }

  public void setUpdateSimpleOutput(boolean updateSimpleOutput) {
    this.updateSimpleOutput = updateSimpleOutput;
  }

  public ExternalSearchComputationDataModelTransformer getExternalTransformer() {
    return externalTransformer;
  }

  public void setExternalTransformer(ExternalSearchComputationDataModelTransformer externalTransformer) {
    this.externalTransformer = externalTransformer;
  }

  @Override
  public boolean isSupportTimeFrames() {
    if (computationQuery != null) {
      boolean result = computationQuery.isSupportTimeFrames();
      return result;
    }
    return super.isSupportTimeFrames();
  }

  protected boolean isPassLimit() {
    // Pausing past the complex-query time limit needs all three: pausing allowed, a data result
    // present, and the request flag set. Here getRequest() is assumed non-null.
    if (!isAllowToPause() || getDataResult() == null || !getDataResult().getRequest().isPassComplexLimitedTime()) {
      return false;
    }
    return true;
  }

  protected boolean isRerunOnPreviousDataMode() {
    return getDataResult() != null && getDataResult().getRequest() != null && getDataResult().getRequest().isRerunLastData();

  }


  // to avoid too fast verification of data
  protected static class VerifyCommitInfo {

    protected long started = System.currentTimeMillis();
    protected long minTimeToVerify = -1;
    protected long lastCommit = -1;

    public boolean isAllowToVerify() {
      return minTimeToVerify <= 0 ||
          (lastCommit == -1 && System.currentTimeMillis() - started > minTimeToVerify) || (lastCommit > 0 && System.currentTimeMillis() - lastCommit > minTimeToVerify);
    }
  }
}
