package zalmerio.eye.search.computation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import zalmerio.config.Configuration;
import zalmerio.eye.common.JobStatusHandler;
import zalmerio.eye.search.common.SearchDataRepositoryRequest;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.SearchDataTruncateRequest;
import zalmerio.eye.search.computation.function.statistics.SearchDataComputationFunctionStatisticsVerify;
import zalmerio.eye.search.computation.function.statistics.StatisticsComputationFunctionUpdater;
import zalmerio.eye.search.computation.function.statistics.StatisticsComputationFunctionUpdaterInfo;
import zalmerio.eye.search.computation.function.statistics.StatisticsUpdateRequest;
import zalmerio.eye.search.computation.store.SearcComputationSharedMeta;
import zalmerio.eye.search.computation.store.SearcComputationSharedMultiMeta;
import zalmerio.eye.search.computation.store.SearcComputationSharedRepository;
import zalmerio.eye.search.computation.store.SharedRepoisotryAddDataRequest;
import zalmerio.eye.search.computation.store.file.SearcComputationSharedFileRepository;
import zalmerio.eye.search.data.SearchDataModelOperationRequest;
import zalmerio.eye.search.data.SearchDataModelOperationResponse;
import zalmerio.eye.search.data.SearchDataModelRef;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.query.ComputationComplexQuery;
import zalmerio.eye.util.resource.ResourceConsumer;
import zalmerio.eye.util.resource.ThreadsUtilization;

public class SearchComputationDataModel extends SearchResultDataModel
        implements ResourceConsumer, JobStatusHandler {

    protected final long INSTANCES_MAX_NUMBER = Configuration.getInstance().getPropertiesManager()
            .getPropertyAsLong("complexQuery.instances.max", -1);
    protected final long MEMORY_MAX_FLUSH_NUMBER = Configuration.getInstance().getPropertiesManager()
            .getPropertyAsLong("complexQuery.memory.flush.max", -1);
    protected String SHARED_MEMORY_TYPE = Configuration.getInstance().getPropertiesManager()
            .getProperty("complexQuery.computation.search.sharedMemoryType", "");

    protected final long MEMORY_GLOBAL_CACHE_MIN_FLUSH_NUMBER = Configuration.getInstance().getPropertiesManager()
            .getPropertyAsLong("complexQuery.globalCache.flush.memory.min", -1);
    protected final long MEMORY_GLOBAL_CACHE_MAX_FLUSH_NUMBER = Configuration.getInstance().getPropertiesManager()
            .getPropertyAsLong("complexQuery.globalCache.flush.memory.max", -1);
    protected final long MEMORY_GLOBAL_CACHE_MIN_FLUSH_TIME = Configuration.getInstance().getPropertiesManager()
            .getPropertyAsLong("complexQuery.globalCache.flush.time.min", -1);
    protected final boolean PRINT_PERFORMANCE = PRINT_PERFORMANCE_MIN_TIME >= 0
            || Configuration.getInstance().getPropertiesManager()
                    .getPropertyAsBoolean("complexQuery.printPerformance", false);

    protected transient ComputationComplexQuery computationQuery = null;

    protected transient SearchResultDataModel inputModel = null;
    protected transient SearchResultDataModel outputModel = null;
    protected transient HashMap namesToDataModels = null;

    protected boolean isUpdated = false;
    protected transient ThreadsUtilization threadsUtilization;

    protected transient SearchComputationDataModel[] innerModels = null;

    protected SearchComputationSerialiaze statisticsSer = null;
    protected SearcComputationSharedRepository sharedRepository = null;
    protected SearcComputationSharedRepository sharedReadRepository = null;
    protected SearcComputationSharedRepository statisticsRepository = null;

    protected int index = 0;
    protected int processState = 0;

    protected transient PauseInfo pauseInfo = null;

    protected long maxMemory = -1;

    /**
     * Decides after a computation step whether the function has grown too large. If so, it dumps
     * the function's flushable data to the shared repository, truncates it, or both. Returns true
     * only when a dump to the shared repository was attempted, even if the function had nothing to
     * serialize.
     */
    protected boolean checkForTruncateOrFlush(SearchDataComputationFunction func, long firstTime, long time,
            boolean isGlobalCache, long maxMemoryOverFlow, boolean forceSaveRefOnly,
            GlobalCacheComputationSteps computationSteps) throws Exception {
        long memorySize = -1;
        long memoryToFlushSize = -1;
        boolean memoryOverFlow = false;
        boolean memoryFlushOverFlow = false;

        // The flush limit applies only when the function allows flushing and the property is
        // positive. A global cache with its own positive limit overrides it, even for a function
        // that does not allow flushing.
        long maxMemoryToFlush = (func.isAllowToFlush() && MEMORY_MAX_FLUSH_NUMBER > 0) ? MEMORY_MAX_FLUSH_NUMBER : -1;
        if (isGlobalCache && MEMORY_GLOBAL_CACHE_MAX_FLUSH_NUMBER > 0) {
            maxMemoryToFlush = MEMORY_GLOBAL_CACHE_MAX_FLUSH_NUMBER;
        }

        if (maxMemoryToFlush > 0) {
            memoryToFlushSize = func.getMemoryFlushSize();
            if (maxMemoryToFlush > 0 && memoryToFlushSize > maxMemoryToFlush) {
                memoryFlushOverFlow = true;
            }
        }

        // A maxMemoryOverFlow of zero or below turns off the total memory check, leaving
        // memorySize at -1.
        if (maxMemoryOverFlow > 0) {
            memorySize = func.getMemorySize();
            if (maxMemoryOverFlow > 0 && memorySize > maxMemoryOverFlow) {
                memoryOverFlow = true;
            }
        }

        // In a global cache, a function that has held more than the minimum flush size for longer
        // than the minimum flush time is treated as overflowing. For example, with a minimum time
        // of 60000, a function first seen at 1000 and checked at 62000 qualifies.
        // memoryToFlushSize stays -1 unless the flush limit above was active, so this rule needs
        // that limit too.
        if (!memoryOverFlow && MEMORY_GLOBAL_CACHE_MIN_FLUSH_NUMBER > 0
                && memoryToFlushSize > MEMORY_GLOBAL_CACHE_MIN_FLUSH_NUMBER && isGlobalCache && firstTime > 0
                && time > 0 && time - firstTime > MEMORY_GLOBAL_CACHE_MIN_FLUSH_TIME) {
            memoryOverFlow = true;
        }

        boolean doTruncate = memoryOverFlow;
        boolean result = false;

        if (doTruncate || memoryFlushOverFlow) {
            // Only the local copy is reset; the caller's firstTime is unchanged.
            firstTime = -1;

            Serializable ser = null;
            // forceSaveRefOnly, a missing shared repository, or no flush limit all skip the dump.
            // An overflow then falls straight through to truncation.
            if (!forceSaveRefOnly && sharedRepository != null && maxMemoryToFlush > 0) {
                result = true;
                ser = func.getFunctionSerialiaze();
                if (ser != null) {
                    ser = updateSeriealizeWithShare(ser, computationSteps, true);
                    if (ser != null) {
                        if (computationSteps != null) {
                            ser = computationSteps.updateStepsData(ser);
                        }
                        // The function is cleared only after its serialized form has been handed
                        // to the shared repository and the steps, so the data is not lost between
                        // the two.
                        func.clearAfterDump();

                        // Dumping may already have brought memory under the limit, so truncation
                        // is kept only if the size still exceeds it.
                        if (doTruncate) {
                            doTruncate = maxMemoryOverFlow > 0 && func.getMemorySize() > maxMemoryOverFlow;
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

        return result;
    }

    protected void printDataForFunction(SearchDataComputationFunction func, String message) {
    }

    /**
     * Statistics always run for monitor and search executions. Other executions follow the gadgets
     * property, which defaults to enabled.
     */
    protected boolean allowRunStatistcs() {
        if (isExecuteMonitor() || isExecuteSearch()
                || Configuration.getInstance().getPropertiesManager()
                        .getPropertyAsBoolean("complexQuery.gadgets.statistics.enabled",
                                true)) {
            return true;
        }
        return false;
    }

    /**
     * Fills func from previously stored statistics, read through statisticsSer and
     * statisticsRepository. It does nothing if either of them or the updater is missing, or if
     * statistics are not allowed for this execution.
     */
    protected void updateFunctionWithStatistcs(SearchDataComputationFunction func,
            SearchDataComputationFunction delegateFunction, StatisticsComputationFunctionUpdater statisticsUpdater)
            throws Exception {
        if (statisticsRepository == null || statisticsSer == null) {
            return;
        }
        if (statisticsUpdater == null) {
            return;
        }
        if (!allowRunStatistcs()) {
            return;
        }
        Calendar cal = Calendar.getInstance();

        Serializable ser = statisticsSer.getData();
        long mainStep = getDataResult().getRequest().getStep();

        SearchDataComputationFunctionStatisticsVerify verifyRequest = new SearchDataComputationFunctionStatisticsVerify();
        verifyRequest.setReuseCal(cal);

        // With several stored metas, those with step -1 belong to the main step. The others are
        // grouped by step unit, and units coarser than the allowed maximum step are dropped.
        if (ser instanceof SearcComputationSharedMultiMeta multiSer) {
            Iterator iterator = multiSer.getMultiMetaIterator();
            List<Long> stepsUnits = new ArrayList<Long>();
            Map<Long, List<SearcComputationSharedMeta>> stepsMap = new HashMap<Long, List<SearcComputationSharedMeta>>();
            SearcComputationSharedMeta meta;
            List<SearcComputationSharedMeta> mainList = new ArrayList<SearcComputationSharedMeta>();
            StatisticsComputationFunctionUpdaterInfo updateInfo = statisticsUpdater.getStatisticsUpdateInfo();
            long step = mainStep;
            long startTime = -1;
            long endTime = -1;

            long lastStatisticsTime = -1;
            if (updateInfo != null) {
                // A max step of -1 in the update info means the request's own step applies.
                step = updateInfo.getMaxStep() == -1 ? mainStep : updateInfo.getMaxStep();
                startTime = updateInfo.getStartTime();
                endTime = updateInfo.getEndTime();
                lastStatisticsTime = updateInfo.getStatisticsLastStartTime();
            }

            SearcComputationSharedMeta lastMeta = null;
            long newStatisticsTime = -1;
            boolean lastStatisticsFound = false;
            while (iterator.hasNext()) {
                Serializable iterSer = (Serializable) iterator.next();
                if (iterSer instanceof SearcComputationSharedMeta) {
                    meta = (SearcComputationSharedMeta) iterSer;
                    if (meta.getStep() == -1) {
                        mainList.add(meta);
                        lastMeta = meta;
                    } else if (meta.getStep() > step) {
                        continue;
                    } else {
                        List<SearcComputationSharedMeta> list = stepsMap.get(new Long(meta.getStep()));
                        if (list == null) {
                            list = new ArrayList<SearcComputationSharedMeta>();
                            stepsMap.put(new Long(meta.getStep()), list);
                            stepsUnits.add(meta.getStep());
                        }
                        list.add(meta);

                    }

                    // Among metas ending at or after the last statistics start time, this tracks
                    // the earliest start time. That value moves the statistics start back when a
                    // meta straddles it.
                    if (lastStatisticsTime > 0 && meta.getEndTime() > 0) {
                        if (!lastStatisticsFound && lastStatisticsTime <= meta.getEndTime()) {
                            lastStatisticsFound = true;
                            if (lastStatisticsTime == meta.getEndTime() && lastStatisticsTime > meta.getStartTime()) {

                            }
                        }
                        if (lastStatisticsFound && (newStatisticsTime == -1 || meta.getStartTime() < newStatisticsTime)) {
                            newStatisticsTime = meta.getStartTime();
                        }

                    }
                }
            }

            // The updater is told only when the statistics start must move earlier, never later.
            if (lastStatisticsFound && newStatisticsTime > 0 && newStatisticsTime < lastStatisticsTime) {
                StatisticsComputationFunctionUpdaterInfo newUpdateInfo = new StatisticsComputationFunctionUpdaterInfo();
                newUpdateInfo.setStatisticsLastStartTime(newStatisticsTime);
                statisticsUpdater.updateWithNewStatisticsInfo(newUpdateInfo);
            }

            // process the step units from the largest to the smallest
            if (stepsUnits.size() > 1) {
                stepsUnits.sort(new Comparator<Long>() {

                    @Override
                    public int compare(Long o1, Long o2) {
                        return o2.compareTo(o1);
                    }
                });
            }

            // Each step unit re-reads the meta iterator filtered to that unit and the update
            // info's time range. Coarser units are merged before finer ones, and the main step is
            // merged last.
            if (!stepsUnits.isEmpty()) {
                for (Long stepsUnit : stepsUnits) {
                    Iterator iter = updateMultiIteratorByStep(multiSer.getMultiMetaIterator(), stepsUnit, false,
                            startTime, endTime);
                    updateFunctionWithStatistcs(func, delegateFunction, statisticsUpdater, iter, stepsUnit, cal);
                }
            }
            // With no step units, the collected main-step metas are used directly, without the
            // time-range filter.
            Iterator iter = stepsUnits.isEmpty() ? mainList.iterator()
                    : updateMultiIteratorByStep(multiSer.getMultiMetaIterator(), -1, false, startTime, endTime);
            updateFunctionWithStatistcs(func, delegateFunction, statisticsUpdater, iter, -1, cal);
            // The last main-step meta marks where the stored data ends. The updater gets it as the
            // final, last-data request.
            if (lastMeta != null) {
                StatisticsUpdateRequest req = new StatisticsUpdateRequest();
                req.setMetaStartTime(lastMeta.getStartTime());
                req.setMetaEndTime(lastMeta.getEndTime());
                req.setMetaStep(-1);
                req.setLastData(true);
                statisticsUpdater.updateFromStatisticsFunctionSerialiaze(req);
            }
        } else if (ser instanceof SearcComputationSharedMeta meta) {
            // A single stored meta with step -1 is read at the request's step. Its data goes into
            // the updater as the only, last piece.
            long step = meta.getStep() == -1 ? mainStep : meta.getStep();
            verifyRequest.setStep(step);
            verifyRequest.setMetaStep(step);
            verifyRequest.setStartTime(meta.getStartTime());
            verifyRequest.setEndTime(meta.getEndTime());
            verifyRequest.setMainStep(true);
            boolean result = true;
            if (result) {
                ser = statisticsRepository.getData(getInputModelSource(), ser);
                if (ser != null) {
                    System.currentTimeMillis();

                    StatisticsUpdateRequest req = new StatisticsUpdateRequest(ser);
                    req.setMetaStartTime(meta.getStartTime());
                    req.setMetaEndTime(meta.getEndTime());
                    req.setMetaStep(step);
                    req.setStep(step);
                    req.setMainStep(true);
                    req.setLastData(true);
                    req.setReuseCal(cal);
                    statisticsUpdater.updateFromStatisticsFunctionSerialiaze(req);
                }
            }
        }

    }

    /**
     * Merges every stored meta from the iterator into func. For each meta it fills a clone of
     * delegateFunction from the stored data, then merges that clone into func. A listStep of -1
     * marks the main step.
     */
    protected void updateFunctionWithStatistcs(SearchDataComputationFunction func,
            SearchDataComputationFunction delegateFunction, StatisticsComputationFunctionUpdater statisticsUpdater,
            Iterator iterator, long listStep, Calendar cal) throws Exception {
        long mainStep = getDataResult().getRequest().getStep();
        SearcComputationSharedMeta meta;
        SearchDataComputationFunctionStatisticsVerify verifyRequest = new SearchDataComputationFunctionStatisticsVerify();
        verifyRequest.setMainStep(listStep == -1);

        int count = 0;
        boolean firstRead = true;
        boolean checkMemory = true;
        long step;
        SearcComputationSharedMeta lastIntervalMeta = null;
        while (iterator.hasNext()) {
            if (checkMemory) {
                func.getNumberOfInstances();
                long memorySize = -1;
                long memoryToFlushSize = -1;
                boolean memoryOverFlow = false;
                boolean memoryFlushOverFlow = false;

                // memoryOverFlow is never set here, so this truncation branch does not run.
                boolean doTruncate = memoryOverFlow;

                if (doTruncate) {
                    if (doTruncate) {
                        SearchDataTruncateRequest truncateRequest = new SearchDataTruncateRequest();
                        truncateRequest.setTruncateNumber(INSTANCES_MAX_NUMBER);
                        truncateRequest.setTruncateMemory(maxMemory);
                        long start = System.currentTimeMillis();
                        func.truncate(truncateRequest);
                        if (PRINT_PERFORMANCE) {
                            logPerfomance("truncate result from statistcs cache with current memory " + memorySize,
                                    System.currentTimeMillis() - start);
                        }
                    }
                }

            }
            checkMemory = true;
            Serializable iterSer = (Serializable) iterator.next();
            // Entries are merged only when the statistics repository is a global cache. Any other
            // entry is skipped.
            if (statisticsRepository.isGlobalCache() && iterSer instanceof SearcComputationSharedMeta) {
                meta = (SearcComputationSharedMeta) iterSer;
                step = meta.getStep() == -1 ? mainStep : meta.getStep();
                verifyRequest.setMetaStep(step);
                verifyRequest.setStep(listStep);
                verifyRequest.setStartTime(meta.getStartTime());
                verifyRequest.setEndTime(meta.getEndTime());

                // Metas with a step coarser than the request's step cannot be split to fit it, so
                // they are skipped. Skipping also suppresses the memory check on the next pass.
                boolean result = step > mainStep ? false : statisticsUpdater.inStatisticsTimeRange(verifyRequest);
                if (!result) {
                    checkMemory = false;
                    continue;
                }
                boolean lastTime = !iterator.hasNext();

                boolean isMainMetaStep = true;

                System.currentTimeMillis();
                Serializable ser = statisticsRepository.getData(getInputModelSource(), iterSer);
                if (ser != null) {
                    // merge a clone of the delegate, filled from the stored data, into the function
                    SearchDataComputationFunction tmpFunction = (SearchDataComputationFunction) delegateFunction
                            .clone();
                    StatisticsComputationFunctionUpdater statisticsUpdater1 = tmpFunction.getStatisticsUpdater();

                    StatisticsUpdateRequest req = new StatisticsUpdateRequest(ser);
                    req.setMetaStartTime(meta.getStartTime());
                    req.setMetaEndTime(meta.getEndTime());
                    req.setMetaStep(step);

                    req.setStep(listStep);
                    req.setMainStep(listStep == -1);
                    req.setReuseCal(cal);
                    statisticsUpdater1.updateFromStatisticsFunctionSerialiaze(req);
                    func.mergeFunction(tmpFunction);
                }
            }

        }
    }

    protected Serializable updateSeriealizeWithShare(Serializable ser) throws Exception {
        return updateSeriealizeWithShare(ser, null, false);
    }

    /**
     * Stores ser in the shared repository and returns the repository's replacement for it, if it
     * gives one. Otherwise ser is returned unchanged, which is also the case when there is no
     * shared repository.
     */
    protected Serializable updateSeriealizeWithShare(Serializable ser, GlobalCacheComputationSteps computationSteps,
            boolean isFull) throws Exception {
        if (sharedRepository != null) {
            Serializable tmpSer;
            SharedRepoisotryAddDataRequest req = new SharedRepoisotryAddDataRequest(getInputModelSource(), ser);
            if (sharedRepository.isGlobalCache() && ser instanceof SearchDataComputationFunction) {

                SearchDataComputationFunction func = (SearchDataComputationFunction) ser;
                long startTime = func.getStartTime();
                long endTime = func.getEndTime();
                // The time range is recorded only when both bounds are positive. Without one, the
                // request carries no range.
                if (startTime > 0 && endTime > 0) {
                    req.setStartTime(startTime);
                    req.setEndTime(endTime);
                }
            }
            req.setFull(isFull);
            tmpSer = sharedRepository.addData(req);
            if (tmpSer != null) {
                if (computationSteps != null) {
                    computationSteps.addData(req);
                    // The steps are recorded before their data is applied, so the returned
                    // replacement reflects this addition.
                    if (computationSteps.isNeedToUpdateSteps()) {
                        tmpSer = computationSteps.updateStepsData(tmpSer);
                    }
                }
                ser = tmpSer;
            }
        }
        return ser;
    }

    /**
     * Registers this model under its result name and each inner result name, all lowercased so
     * that getDataModelByName matches without regard to case. An empty or null name is not
     * registered. namesToDataModels must be set when a computation query exists.
     */
    protected void updateName() {
        if (computationQuery != null) {
            setName(computationQuery.getComputationResultName());
            if (name != null && name.length() > 0) {
                namesToDataModels.put(name.toLowerCase(), this);
            }

            String[] names = computationQuery.getComputationInnerResultNames();
            if (names != null) {
                for (int i = 0; i < names.length; i++) {
                    if (names[i] != null && names[i].length() > 0) {
                        addInnerName(names[i]);
                        namesToDataModels.put(names[i].toLowerCase(), this);
                    }
                }
            }
        }
    }

    /**
     * Only an outer model with a repository-backed request gets a shared repository. The type
     * property selects a database or file store. Any other value, including the default, leaves
     * the repository null, which turns off flushing in checkForTruncateOrFlush.
     */
    protected void createSharedRepository() {
        if (!isInner() && computationQuery != null && getDataResult() != null && getDataResult().getRequest() != null
                && getDataResult().getRequest().getRepository() != null) {
            // The index keeps the key distinct for each model, and only the database store uses
            // it. The file store shares the "computation" path and tells models apart by the files
            // prefix.
            String key = "repository_" + index;
            if (SHARED_MEMORY_TYPE.equalsIgnoreCase("db")) {
                SearchDataRepositoryRequest request = new SearchDataRepositoryRequest("computation/" + key, "");
                String path = getDataResult().getRequest().getRepository().getRepositoryPath(request);
                sharedRepository = new SearcComputationSharedRepository(path);
                sharedRepository.setGlobalCache(getDataResult().getRequest().isGlobalCache());
            } else if (SHARED_MEMORY_TYPE.equalsIgnoreCase("file")) {
                SearchDataRepositoryRequest request = new SearchDataRepositoryRequest("computation", "");
                String path = getDataResult().getRequest().getRepository().getRepositoryPath(request);
                sharedRepository = new SearcComputationSharedFileRepository(path);
                sharedRepository.setGlobalCache(getDataResult().getRequest().isGlobalCache());
                sharedRepository.setPrefixName(getDataResult().getRequest().getRepository().getFilesPrefix());
                // A file repository that fails to initialise is discarded, so the rest of the code
                // sees no shared repository.
                if (!sharedRepository.init()) {
                    sharedRepository = null;
                }
            }
            if (sharedRepository != null && getDataResult().getRequest().isReadOnly()) {
                sharedRepository.setReadOnly(true);
            }
            // Reads go to the same repository as writes.
            sharedReadRepository = sharedRepository;
        }
    }

    protected SearchResultDataModel getDataModelByName(String name) {
        if (namesToDataModels != null) {
            return (SearchResultDataModel) namesToDataModels.get(name.toLowerCase());
        }
        return null;
    }

    protected void createOutputModel() {
        outputModel = inputModel;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * A paused model ignores cancel, so its state stays available for resume.
     */
    @Override
    public void cancel() {
        if (isPause()) {
            return;
        }
        setCancel(true);

        if (outputModel != null) {
            outputModel.cancel();
        }
        // An inner model owns its input and cancels it. An outer model instead cascades the cancel
        // to its inner models.
        if (isInner() && inputModel != null) {
            inputModel.cancel();
        }
        if (!isInner()) {
            SearchComputationDataModel[] tmpInnerModels = innerModels;
            if (tmpInnerModels != null) {
                for (int j = 0; j < tmpInnerModels.length; j++) {
                    if (tmpInnerModels[j] != null) {
                        tmpInnerModels[j].cancel();
                    }
                }
            }
        }
        ThreadsUtilization tmpthreadsUtilization = threadsUtilization;
        if (tmpthreadsUtilization != null) {
            tmpthreadsUtilization.graceCancel();
        }
    }

    @Override
    public void pause() {
        setPause(true);
        // In process state 1, only this model's flag is set and the pause is not passed to inner
        // models.
        if (processState == 1) {
            return;
        }

        if (innerModels != null) {
            SearchComputationDataModel[] tmpInnerModels = innerModels;
            if (tmpInnerModels != null) {
                for (int j = 0; j < tmpInnerModels.length; j++) {
                    if (tmpInnerModels[j] != null) {
                        tmpInnerModels[j].pause();
                    }
                }
            }
        }
    }

    @Override
    public void resume() {
        setPause(false);
        isUpdated = false;
        // A model paused in state 2 moves to state 3 on resume. A model that does not allow
        // pausing resets to state 0 and drops its saved pause info.
        if (processState == 2) {
            processState = 3;
        }
        if (!isAllowToPause()) {
            processState = 0;
            pauseInfo = null;
        }
        if (innerModels != null) {
            SearchComputationDataModel[] tmpInnerModels = innerModels;
            if (tmpInnerModels != null) {
                for (int j = 0; j < tmpInnerModels.length; j++) {
                    if (tmpInnerModels[j] != null) {
                        tmpInnerModels[j].resume();
                    }
                }
            }
        }
    }

    @Override
    public void fulldispose() {
        dispose();
        if (inputModel != null) {
            inputModel.fulldispose();
            inputModel = null;
        }
    }

    @Override
    public void close() {

    }

    @Override
    public void dispose() {
        // A paused inner model keeps its output alive, so it can continue after resume.
        if (outputModel != null && (!isPause() || !isInner())) {
            outputModel.dispose();
        }

        if (innerModels != null) {
            SearchComputationDataModel[] tmpInnerModels = innerModels;
            if (tmpInnerModels != null) {
                for (int j = 0; j < tmpInnerModels.length; j++) {
                    if (tmpInnerModels[j] != null) {
                        // Dispose only cancels inner models and does not dispose them.
                        tmpInnerModels[j].cancel();
                    }
                }
            }
        }

        ThreadsUtilization tmpthreadsUtilization = threadsUtilization;
        if (tmpthreadsUtilization != null) {
            tmpthreadsUtilization.graceCancel();
        }
    }

    @Override
    public long eventsCount() {
        return outputModel == null ? 0 : outputModel.eventsCount();
    }

    @Override
    public SearchDataModelRef getRef() {
        return outputModel == null ? null : outputModel.getRef();
    }

    @Override
    public String getType() {
        return outputModel == null ? null : outputModel.getType();
    }

    @Override
    public void goEnd() {
        if (outputModel != null) {
            outputModel.goEnd();
        }
    }

    @Override
    public void goStart() {
        if (outputModel != null) {
            outputModel.goStart();
        }
    }

    /**
     * Always reports success, even with no output model or a failed move.
     */
    @Override
    public boolean goToRef(SearchDataModelRef ref) {
        if (outputModel != null) {
            outputModel.goToRef(ref);
        }
        return true;
    }

    @Override
    public SearchDataModelOperationResponse next(SearchDataModelOperationRequest request) {
        if (outputModel != null) {
            return outputModel.next(request);
        }
        return null;
    }

}
