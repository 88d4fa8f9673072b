/*
 * Runs a computation query over log events for one shredder query and combines the partial
 * results. init builds a computation function from the query and wraps any function that cannot
 * handle time in an over-time cache function; it also reads memory and time limits. handle feeds
 * each event into that function and attaches index results. doFinal stores the function state, as
 * bytes above size thresholds. merge restores each stored part into a clone of the initial
 * function and merges it into one shared model, saving the live function to reader persistency
 * when it grows past the memory limit.
 */
package zalmerio.eye.shredder.impl.handler.simple;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import zalmerio.config.Configuration;
import zalmerio.eye.data.consumers.DataConsumerRef;
import zalmerio.eye.data.index.adapters.defaultadapter.DefaultSearcherHelper;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.search.common.SearchDataRequest;
import zalmerio.eye.search.common.SearchDataResult;
import zalmerio.eye.search.computation.SearchComputationHelper;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.SearchDataComputationFunctionQuery;
import zalmerio.eye.search.computation.function.delegate.SearchCacheOverTimeComputationFunction;
import zalmerio.eye.search.computation.function.delegate.SearchDataOverTimeComputationFunction;
import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.data.impl.records.SearchDataModelRecordEvent;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataModel;
import zalmerio.eye.search.query.ComputationComplexQuery;
import zalmerio.eye.search.ui.SearchResultRecord;
import zalmerio.eye.shredder.conf.query.simple.ShredderQueryComplexQueryInfo;
import zalmerio.eye.shredder.impl.handler.ShredderHandlerHelper;
import zalmerio.eye.shredder.impl.handler.ShredderHandlerResponseType;
import zalmerio.eye.shredder.impl.handler.ShredderQueryInfoHandler;
import zalmerio.eye.shredder.impl.handler.ShredderQueryInfoHandlerExecuteRequest;
import zalmerio.eye.shredder.impl.handler.ShredderQueryInfoHandlerExecuteResponse;
import zalmerio.eye.shredder.impl.handler.ShredderQueryInfoHandlerFinalRequest;
import zalmerio.eye.shredder.impl.handler.ShredderQueryInfoHandlerFinalResponse;
import zalmerio.eye.shredder.impl.handler.ShredderQueryInfoHandlerInitRequest;
import zalmerio.eye.shredder.impl.handler.ShredderQueryInfoHandlerMergeRequest;
import zalmerio.eye.shredder.impl.handler.ShredderQueryInfoHandlerMergeResponse;
import zalmerio.eye.shredder.impl.handler.models.ShredderDataEventsModel;
import zalmerio.eye.shredder.impl.handler.models.ShredderDataModel;
import zalmerio.eye.shredder.impl.handler.models.ShredderDataModelReadingInfoState;
import zalmerio.eye.shredder.impl.handler.models.ShredderDataSimpleSearchModel;
import zalmerio.eye.shredder.impl.handler.models.complex.ShredderDataComplexFunctionModel;
import zalmerio.eye.shredder.impl.handler.models.complex.ShredderDataComplexFunctionResult;
import zalmerio.eye.shredder.impl.handler.models.index.ShredderDataIndexResult;
import zalmerio.eye.shredder.impl.handler.models.index.ShredderDataIndexResultsModel;
import zalmerio.eye.shredder.impl.readers.ShredderReaderHelper;
import zalmerio.eye.shredder.impl.readers.persistency.ShredderReaderPersistency;
import zalmerio.eye.shredder.impl.readers.persistency.ShredderReaderPersistencyHelper;
import zalmerio.eye.shredder.impl.readers.persistency.ShredderReaderPersistencyMeta;
import zalmerio.eye.shredder.impl.readers.persistency.ShredderReaderPersistencySaveDataRequest;
import zalmerio.eye.shredder.impl.repository.LogShredderReadInfo;
import zalmerio.eye.shredder.impl.repository.LogShredderReadLimitation;

public class ShredderQueryInfoComplexQueryHandler extends ShredderQueryInfoHandler {

    /**
     * Set by init only when the query info is a complex query; handle returns no result while it,
     * or the model, is null.
     */
    protected ShredderQueryComplexQueryInfo complexInfo = null;
    /**
     * Single result model shared by handle, doFinal and merge; after a save to persistency its
     * function result holds a meta reference in funcSer and a null computation function.
     */
    protected ShredderDataComplexFunctionModel model = null;
    /**
     * Clone taken in init before any event is processed, used by merge as a template that is
     * cloned again for each incoming part; stays null if cloning is not supported, and merge then
     * skips function merging.
     */
    protected SearchDataComputationFunction reuseFunc = null;
    /**
     * Memory limit for the live function during merge; any negative value turns off saving to
     * persistency.
     */
    protected long maxMemory = -1;
    /**
     * True only when the function was wrapped in the over-time cache and the request neither
     * splits into multiple results nor writes; merge then works on the cache's merge function.
     */
    protected boolean useMergeOnly = false;
    /**
     * Data reference of the merge request that crossed the read time limit; once set, merge stops
     * merging data and records later references under it.
     */
    protected DataConsumerRef timeLimitPassLastRef = null;
    /**
     * Read time limit from configuration; merge can replace or disable it per request.
     */
    protected long maxReadTime = -1;
    protected LogShredderReadInfo readInfo = null;

    @Override
    public void init(ShredderQueryInfoHandlerInitRequest request) {
        super.init(request);
        if (queryInfo instanceof ShredderQueryComplexQueryInfo) {
            complexInfo = ((ShredderQueryComplexQueryInfo) queryInfo);

            ComputationComplexQuery computationQuery = complexInfo.getComputationQuery();

            SearchDataResult dataResult = null;
            boolean setExternalStep = false;
            // A positive request step fixes the time grid with the request's min and max time;
            // steps below MIN_CACHE_TIME_STEP are flagged so the cache wrapper is given the result
            // step explicitly.
            if (request.getStep() > 0) {
                SearchDataRequest dataRequest = new SearchDataRequest();
                if (request.getStep() > 0) {
                    dataRequest.setStep(request.getStep());
                    dataRequest.setStartTime(request.getMinTime());
                    dataRequest.setEndTime(request.getMaxTime());
                    if (request.getStep() < ShredderHandlerHelper.MIN_CACHE_TIME_STEP) {
                        setExternalStep = true;
                    }
                }
                dataResult = new SearchDataResult();
                dataResult.setRequest(dataRequest);
            } else if (complexInfo.getMinStep() > 0) {
                SearchDataRequest dataRequest = new SearchDataRequest();
                dataRequest.setStep(ShredderHandlerHelper.MIN_CACHE_TIME_STEP);
                setExternalStep = true;
                if (complexInfo.getMinStep() < dataRequest.getStep()) {
                    dataRequest.setStep(complexInfo.getMinStep());
                }
                dataResult = new SearchDataResult();
                dataResult.setRequest(dataRequest);
            }
            // dataResult is still null here when neither step source is positive, so the function
            // gets no time grid.
            SearchDataComputationFunction function = SearchComputationHelper.createFunction(computationQuery, null,
                    dataResult, -1, null);
            if (function != null) {
                function.init();

                // The cache wrapper takes the place of the function for all later calls, including
                // the template clone below.
                if (!function.isHandleOverTime()) {
                    SearchCacheOverTimeComputationFunction cacheFunc = new SearchCacheOverTimeComputationFunction();
                    cacheFunc.setDelegateFunction(function);
                    cacheFunc.setDataResult(dataResult);
                    if (setExternalStep) {
                        cacheFunc.setExternalStep(dataResult.getResultStep());
                    }
                    cacheFunc.initCache();
                    function = cacheFunc;

                    useMergeOnly =  !request.isSplitToMultiResults() && !request.isWrite();
                }

                model = new ShredderDataComplexFunctionModel();
                model.getFunctionResult().setComputationFunction(function);

                try {
                    this.reuseFunc = ((SearchDataComputationFunction) function.clone());
                } catch (CloneNotSupportedException e) {
                }
            }

            // A positive memory limit from the read limitation wins; otherwise the configured
            // limit for split or non-split mode applies, defaulting to -1, meaning no limit.
            if (request.getReadLimitation() != null && request.getReadLimitation().getLogMaxMemory() > 0) {
                maxMemory = request.getReadLimitation().getLogMaxMemory();
            }
            if (maxMemory == -1) {
                if(request.isSplitToMultiResults()) {
                    maxMemory = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("shredder.reader.complex.innerlog.split.maxMemory", -1);
                }
                else {
                    maxMemory = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("shredder.reader.complex.innerlog.notsplit.maxMemory", -1);
                }
            }
            // Only the configured limit is read here; merge can override it with the request's
            // read limitation.
            if(request.isSplitToMultiResults()) {
                maxReadTime = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("shredder.reader.complex.innerlog.split.maxReadTime", -1);
            }
            else {
                maxReadTime = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("shredder.reader.complex.innerlog.notsplit.maxReadTime", -1);
            }
            readInfo = request.getReadInfo();
        }
    }

    @Override
    public ShredderQueryInfoHandlerExecuteResponse handle(ShredderQueryInfoHandlerExecuteRequest request) throws Exception {
        // Returns NO_RESULT_EXECUTE_RESPONSE when init did not find a complex query or built no
        // function.
        if (complexInfo != null && model != null) {
            ShredderDataModel dataModel = request.getDataModel();
            if (dataModel instanceof ShredderDataEventsModel) {
                ShredderDataEventsModel eventsModel = (ShredderDataEventsModel)dataModel;
                ArrayList<SearchDataModelRecordEvent> events = eventsModel.getEvents();
                if (events != null) {
                    SearchDataComputationFunction function = model.getFunctionResult().getComputationFunction();

                    // One query object and one empty table model are reused for all events; the
                    // local table model shadows the model field inside this block.
                    SearchDataComputationFunctionQuery query = new SearchDataComputationFunctionQuery();

                    SearchResultTableDataModel model = new SearchResultTableDataModel();
                    model.setMeta(new SearchDataMetaColumnInfo[0]);
                    query.setModel(model);

                    Map<String, Object> sharedMap = request.getSharedMap();
                    // Events with the same data reference key share one cache map kept in the
                    // request's shared map, so values cached for the first event are reused by the
                    // rest.
                    for (SearchDataModelRecordEvent event : events) {
                        SearchResultRecord recResult = event.getRecResult();
                        String key = null;
                        if (recResult != null) {
                            DataReference dataReference = recResult.getDataReference();
                            if (dataReference != null) {
                                key = dataReference.getKey();
                            }
                        }
                        HashMap<String, Object> map = null;
                        // When the shared map has no entry yet, caching is on with a null map,
                        // leaving it to the function to supply one.
                        if (key != null && sharedMap != null) {
                            query.setUseCacheValues(true);
                            map = (HashMap<String, Object>) sharedMap.get(key);
                            query.setCacheValues(map);
                        } else {
                            query.setUseCacheValues(false);
                            query.setCacheValues(null);
                        }

                        query.setEvent(event);
                        function.processEvent(query);

                        // Stores the map only when it was first produced for a key; for three
                        // events with key K, the first stores K's map and the next two read it
                        // back.
                        if (key != null && query.getCacheValues() != null && map == null) {
                            sharedMap.put(key, query.getCacheValues());
                        }
                    }
                }
            }
            // Not an else-if, so a model that is both kinds also contributes its index result.
            if (dataModel instanceof ShredderDataSimpleSearchModel) {
                ShredderDataSimpleSearchModel queryModel = (ShredderDataSimpleSearchModel) dataModel;
                ShredderDataIndexResultsModel indexResultsModel = queryModel.getIndexResultsModel();
                if (indexResultsModel != null) {
                    model.setIndexResult(indexResultsModel.getIndexResult());
                }
            }
            // The response carries the shared function model, not the incoming data model.
            ShredderQueryInfoHandlerExecuteResponse response =
                    new ShredderQueryInfoHandlerExecuteResponse(ShredderHandlerResponseType.SUCCESS_AND_PROCEED);
            response.setDataModel(model);
            return response;

        }
        return NO_RESULT_EXECUTE_RESPONSE;
    }

    @Override
    public ShredderQueryInfoHandlerFinalResponse doFinal(ShredderQueryInfoHandlerFinalRequest request) throws Exception {
        // With no model the response is a bare SUCCESS without a data model.
        ShredderQueryInfoHandlerFinalResponse response = new ShredderQueryInfoHandlerFinalResponse(ShredderHandlerResponseType.SUCCESS);
        if (model != null) {
            long memorySize = 0;
            SearchDataComputationFunction computationFunction = model.getFunctionResult().getComputationFunction();
            // Each threshold is off when negative; the function size is measured only if one is
            // on, otherwise memorySize stays 0.
            long writeOptimizeMaxMemory = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("shredder.handler.complex.innerlog.write.optimize.compress.maxMemory", -1);
            long writeOptimizeNoCompressMaxMemory = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("shredder.handler.complex.innerlog.write.optimize.nocompress.maxMemory", -1);
            if (computationFunction != null) {
                Serializable functionSerialiaze = computationFunction.getFunctionSerialiaze();
                long writeFunctionOptimizeMaxMemory = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("shredder.handler.complex.innerlog.write.function.optimize.maxMemory", -1);
                if (writeFunctionOptimizeMaxMemory >= 0 || writeOptimizeMaxMemory >= 0 || writeOptimizeNoCompressMaxMemory >= 0) {
                    memorySize = computationFunction.getMemorySize();
                }
                // At or above the function threshold the serialized state is stored as bytes;
                // otherwise the Serializable itself is stored.
                if (writeFunctionOptimizeMaxMemory >= 0 && memorySize >= writeFunctionOptimizeMaxMemory) {
                    byte[] bytes = ShredderHandlerHelper.convertToBytes(functionSerialiaze, true);
                    model.getFunctionResult().setFuncSer(bytes);
                } else {
                    model.getFunctionResult().setFuncSer(functionSerialiaze);
                }
            }
            // The compress threshold is checked first and wins; with thresholds 1000 and 500,
            // memorySize 800 gives toBytesModel(model,false) and 1200 gives
            // toBytesModel(model,true). With no live function memorySize is 0, so only thresholds
            // of 0 match.
            ShredderDataModel resultModel = model;
            if (writeOptimizeMaxMemory >= 0 && memorySize >= writeOptimizeMaxMemory) {
                resultModel = toBytesModel(model,true);
            } else if (writeOptimizeNoCompressMaxMemory >= 0 && memorySize >= writeOptimizeNoCompressMaxMemory) {
                resultModel = toBytesModel(model,false);
            }
            response.setDataModel(resultModel);
            response.setRepositoryKey(complexInfo.getDataRepositoryKey());
            response.setRepositoryType(complexInfo.getDataRepositoryType());
        }
        return response;
    }


    @Override
    public ShredderQueryInfoHandlerMergeResponse merge(ShredderQueryInfoHandlerMergeRequest request) throws Exception {
        // start1 times the whole call; its duration feeds the read time limit and is added to
        // totalTime at the end.
        long start1 = System.currentTimeMillis();
        ShredderQueryInfoHandlerMergeResponse response = new ShredderQueryInfoHandlerMergeResponse(ShredderHandlerResponseType.SUCCESS);
        if(!isTimeLimitPass()) {
            ShredderDataModel dataModel = request.getDataModel();

            long start = System.currentTimeMillis();
            // Parts written in byte form by doFinal are restored first; the time goes into the
            // fromBytesTime counter.
            dataModel = fromBytesModel(dataModel,true);
            fromBytesTime += (System.currentTimeMillis()-start);

            start = System.currentTimeMillis();
            if (dataModel instanceof ShredderDataComplexFunctionModel) {
                ShredderDataComplexFunctionModel complexModel = (ShredderDataComplexFunctionModel) dataModel;
                Serializable funcSer = complexModel.getFunctionResult().getFuncSer();
                // Each part is restored into a fresh clone of the template, never into the live
                // function, so both states stay apart until mergeFunction.
                if (reuseFunc != null && funcSer != null) {
                    start = System.currentTimeMillis();
                    SearchDataComputationFunction mergeFunc = (SearchDataComputationFunction) reuseFunc.clone();
                    // Function state that doFinal stored as bytes is turned back into a
                    // Serializable before restoring.
                    if (funcSer instanceof byte[]) {
                        funcSer = ShredderHandlerHelper.convertToSerialize((byte[]) funcSer,true);
                        fromBytesTime += (System.currentTimeMillis()-start);
                        start = System.currentTimeMillis();
                    }
                    // Over-time states are marked as using an external cache before the clone is
                    // updated from them.
                    if(funcSer instanceof SearchDataOverTimeComputationFunction) {
                        ((SearchDataOverTimeComputationFunction)funcSer).setExternalCache(true);
                    }
                    mergeFunc.updateFromFunctionSerialiaze(funcSer);
                    updateBytesTime += (System.currentTimeMillis()-start);
                    start = System.currentTimeMillis();

                    // In merge-only mode the incoming side is unwrapped to the cache's merge
                    // function; the live side below is unwrapped the same way and keeps that form
                    // from then on.
                    if (useMergeOnly) {
                        if (mergeFunc instanceof SearchCacheOverTimeComputationFunction) {
                            SearchCacheOverTimeComputationFunction overTimeComputationFunction = (SearchCacheOverTimeComputationFunction) mergeFunc;
                            mergeFunc = overTimeComputationFunction.getMergeCacheFunction();
                        }
                    }
                    SearchDataComputationFunction computationFunction = model.getFunctionResult().getComputationFunction();
                    // A null live function with a non-null funcSer means the state was saved to
                    // persistency; the incoming part becomes the new live function while the saved
                    // meta stays in funcSer. The local variable stays null, so no merge runs for
                    // this part.
                    if (computationFunction == null && model.getFunctionResult().getFuncSer() != null) {
                        model.getFunctionResult().setComputationFunction(mergeFunc);
                        optimizeModelMemory();
                    }

                    if (computationFunction != null) {
                        if (useMergeOnly) {
                            if (computationFunction instanceof SearchCacheOverTimeComputationFunction) {
                                SearchCacheOverTimeComputationFunction overTimeComputationFunction = (SearchCacheOverTimeComputationFunction) computationFunction;
                                computationFunction = overTimeComputationFunction.getMergeCacheFunction();
                                model.getFunctionResult().setComputationFunction(computationFunction);
                            }
                        }
                        // Merges the incoming part into the live function, then checks memory,
                        // which may save and drop the live function.
                        computationFunction.mergeFunction(mergeFunc);
                        optimizeModelMemory();
                    }
                    mergeTime += (System.currentTimeMillis()-start);
                    start = System.currentTimeMillis();
                }
                // The incoming index result is deep-cloned so merging leaves the incoming model
                // unchanged.
                ShredderDataIndexResult mergeIndexResult = complexModel.getIndexResult();
                if (mergeIndexResult != null) {
                    mergeIndexResult = mergeIndexResult.deepClone();
                    ShredderDataIndexResult indexResult = this.model.getIndexResult();
                    // An empty index result is created when missing, so the merge below always has
                    // a target.
                    if (indexResult == null) {
                        indexResult = new ShredderDataIndexResult();
                        this.model.setIndexResult(indexResult);
                    }
                    // With keep-top-only reading, parts with a positive search term frequency lose
                    // their over-time data before merging.
                    if(readInfo != null && readInfo.isKeepTopIndexResultsOnly()) {
                        if (mergeIndexResult.getSearchTermFrequency() > 0) {
                            mergeIndexResult.clearOverTimes();
                        }
                    }
                    if (indexResult != null) {
                        mergeIndexResults(request, indexResult, mergeIndexResult);
                    } else {
                        this.model.setIndexResult(mergeIndexResult);
                    }
                }

                long diff = (System.currentTimeMillis() - start1);

                // If time stopping is not allowed the limit is off; otherwise a non-negative stop
                // time replaces the configured one, so configured 60000 and stop time 20000 give
                // 20000.
                LogShredderReadLimitation readLimitation = request.getReadLimitation();
                long maxReadTime = this.maxReadTime;
                if(readLimitation != null) {
                    if(!readLimitation.isAllowTimeStoppedLimit()) {
                        maxReadTime = -1 ;
                    }
                    else if(readLimitation.getMaxLogQueryReadStopTime() >= 0) {
                        maxReadTime = readLimitation.getMaxLogQueryReadStopTime();
                    }
                }
                // Uses time accumulated over all calls; limit 20000, totalTime 19000 and diff 1500
                // give 20500, so reading stops. Without a data ref nothing is recorded and merging
                // goes on.
                if(maxReadTime > 0 && totalTime+diff > maxReadTime) {
                    timeLimitPassLastRef = request.getDataRef();
                    if(timeLimitPassLastRef != null) {
                        model.getOrCreateReadingInfo().setState(ShredderDataModelReadingInfoState.STOPPED);
                        if(Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("shredder.reader.complex.innerlog.maxReadTime.printError",
                                true)) {
                            log.error("Time limit pass " + maxReadTime + " , total time:" + diff+" , fromBytesTime: "+fromBytesTime+" , updateBytesTime: "+updateBytesTime+" , mergeTime: "+mergeTime+" , log: "
                                    + request.getSourceLog() + " , query: " + (complexInfo == null ? "" : complexInfo.getSearchQuery()));
                        }
                    }
                }

                // Audit printing has its own threshold and runs whether or not the stop limit was
                // hit.
                if (readLimitation != null && readLimitation.getMinPrintTime() >= 0) {
                    if (totalTime + diff > readLimitation.getMinPrintTime()) {
                        ShredderReaderHelper.printAudit("Time limit pass " + readLimitation.getMinPrintTime() + " , total time:" + diff+" , fromBytesTime: "+fromBytesTime+" , updateBytesTime: "+updateBytesTime+" , mergeTime: "+mergeTime+" , log: "
                                + request.getSourceLog() + " , query: " + (complexInfo == null ? "" : complexInfo.getSearchQuery()), diff + totalTime, "");
                    }
                }
            } else {
                // A request with only a data reference adds that reference to the index result and
                // may save the live function to persistency.
                if (dataModel == null && request.getDataRef() != null) {
                    if(model.getIndexResult() == null){
                        ShredderDataIndexResult newIndexResult = new ShredderDataIndexResult();
                        model.setIndexResult(newIndexResult);
                    }
                    mergeILastIndexDataRefs(request, model.getIndexResult());
                    checkForUpdateModelPersistency();
                }
            }
        }
        else {
            // After the time limit, data models are ignored; a reference-only request is cloned so
            // the caller's request is untouched, then recorded under the reference that crossed
            // the limit.
            if (request.getDataModel() == null && request.getDataRef() != null) {
                request = request.clone();
                request.setDataRef(timeLimitPassLastRef);
                if(model.getIndexResult() == null){
                    ShredderDataIndexResult newIndexResult = new ShredderDataIndexResult();
                    model.setIndexResult(newIndexResult);
                }
                mergeILastIndexDataRefs(request, model.getIndexResult());
                checkForUpdateModelPersistency();
            }
        }
        // Every call returns the same shared model; on the last merge clean is called on it after
        // it is set on the response.
        response.setDataModel(model);
        if (request.isLastMerge()) {
            model.clean();
        }
        // totalTime counts every merge call, including those after the limit, and is copied into
        // the model's reading info.
        totalTime += (System.currentTimeMillis()-start1);
        model.getOrCreateReadingInfo().setTotalReadingTime(totalTime);
        return response;
    }

    @Override
    protected boolean isChangeIndexStep() {
        return DefaultSearcherHelper.changeDataStepInComplex();
    }

    /**
     * Called after each function change in merge; in merge-only mode the function first clears
     * state kept after dumps. With maxMemory 100, a size of 120 saves the function to persistency,
     * while exactly 100 does not.
     */
    protected void optimizeModelMemory(){
        if(useMergeOnly) {
            if (model.getFunctionResult() != null) {
                ShredderDataComplexFunctionResult functionResult = model.getFunctionResult();
                if (functionResult.getComputationFunction() != null) {
                    functionResult.getComputationFunction().clearAfterDump();
                }
            }
        }
        if(maxMemory < 0) {
           return;
        }
        if(model.getFunctionResult() != null) {
            ShredderDataComplexFunctionResult functionResult = model.getFunctionResult();
            if(functionResult.getComputationFunction() != null) {
                long memorySize = functionResult.getComputationFunction().getMemorySize();
                if(memorySize > maxMemory){
                    updateModelPersistency(functionResult);
                }
            }
        }
    }

    /**
     * Used after reference-only merges; unlike optimizeModelMemory there is no size check, so with
     * any limit set a live function is saved whenever funcSer already holds state.
     */
    protected void checkForUpdateModelPersistency(){
        if(maxMemory < 0) {
            return ;
        }
        if(model.getFunctionResult() != null) {
            ShredderDataComplexFunctionResult functionResult = model.getFunctionResult();
            if(functionResult.getComputationFunction() != null && functionResult.getFuncSer() != null) {
                    updateModelPersistency(functionResult);
            }
        }
    }

    /**
     * Saves the current function state to the reader persistency and replaces the in-memory
     * function with the returned persistency meta.
     */
    protected void updateModelPersistency(ShredderDataComplexFunctionResult functionResult){
        // If the function has no serialized form or saving returns no meta, the live function is
        // kept; exceptions are logged and not rethrown.
        try {
            ShredderReaderPersistency persistency = ShredderReaderPersistency.getInstance();
            Serializable functionSerialiaze = functionResult.getComputationFunction().getFunctionSerialiaze();
            if(functionSerialiaze != null) {
                ShredderReaderPersistencySaveDataRequest saveDataRequest = new ShredderReaderPersistencySaveDataRequest(functionSerialiaze);
                ShredderReaderPersistencyMeta shredderReaderPersistencyMeta = persistency.saveData(saveDataRequest);
                if(shredderReaderPersistencyMeta != null) {
                    Serializable funcSer = functionResult.getFuncSer();
                    // A meta already in funcSer is combined with the new one through
                    // checkForMultiMeta instead of being replaced.
                    if (funcSer instanceof ShredderReaderPersistencyMeta) {
                        shredderReaderPersistencyMeta = ShredderReaderPersistencyHelper.checkForMultiMeta((ShredderReaderPersistencyMeta) funcSer, shredderReaderPersistencyMeta);
                    }
                    functionResult.setFuncSer(shredderReaderPersistencyMeta);
                    // A null function marks the state as persisted; merge then makes the next
                    // incoming part the live function.
                    functionResult.setComputationFunction(null);
                }
            }
        }
        catch (Exception e){
            log.error("Failed to optimize data memory for "+getQueryInfo(),e);
        }
    }

    /**
     * timeLimitPassLastRef is never reset in this handler, so once this is true every later merge
     * takes the reference-only path.
     */
    protected boolean isTimeLimitPass(){
        return timeLimitPassLastRef != null;
    }
}
