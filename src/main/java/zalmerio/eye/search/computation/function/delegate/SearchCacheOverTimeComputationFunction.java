/*
 * Builds a cache-oriented variant of the over-time computation: initCache reads the time range and
 * step from the data result, snaps an unusable step to one day, one hour or five minutes in
 * milliseconds, and turns off result indexing. A later merge folds either the total function or
 * every per-time function into one clone of the delegate. Serialization replaces each per-time
 * function with its serialized form, and clearAfterDump empties the buckets and resets the range
 * so initCache must run again before reuse. getMemoryFlushSize gives the estimate used for
 * flushing, which this class always allows.
 */
package zalmerio.eye.search.computation.function.delegate;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;

import zalmerio.eye.search.computation.function.SearchDataComputationFunction;

public class SearchCacheOverTimeComputationFunction extends SearchDataOverTimeComputationFunction {

    private static final long serialVersionUID = 505596725060832837L;
    /**
     * A positive value overrides the step chosen in initCache, so it must be set before initCache
     * runs; being transient, a deserialized copy holds 0, which initCache treats the same as -1.
     */
    protected transient long externalStep = -1;

    /**
     * Must run before data is added, because it fixes startTime, endTime and step, which later
     * bucketing reads.
     */
    public void initCache() {
        if(getDataResult()!=null && getDataResult().getRequest()!=null) {
            setGlobalCache(getDataResult().getRequest().isGlobalCache());
        }
        //update start-end
        startTime = dataResult == null ? -1 : dataResult.getResultStartTime();
        endTime = dataResult == null ? -1 : dataResult.getResultEndTime();
        stepUnit = dataResult == null ? -1 : dataResult.getResultStep();
        // A global cache always uses a single unit, so only stepUnit decides the step.
        if(isGlobalCache()) {
            unitCount = 1;
        }
        // Runs when the step or unit count is unusable. For example, step 0 over a 2-hour range
        // (diff 7,200,000) is above one hour, so stepUnit becomes 3,600,000. A positive step with
        // unitCount 0 is rounded down instead: 1,800,000 gives 300,000.
        if (stepUnit <= 0 || unitCount <= 0) {
            //TODO: check better, force 1 day,1 Hours,5Min, update unit type
            unitCount = 1;
            long diff = endTime - startTime;
            if (stepUnit > 0) {
                diff = stepUnit;
                if (diff >= 86400000L) {
                    stepUnit = 86400000L;
                } else if (diff >= 3600000L) {
                    stepUnit = 3600000L;
                } else { //force 5 minutes
                    stepUnit = 300000L;
                }
            } else if (diff > 0) {
                if (diff > 86400000L) {
                    stepUnit = 86400000L;
                } else if (diff > 3600000L) {
                    stepUnit = 3600000L;
                } else { //force 5 minutes
                    stepUnit = 300000L;
                }                
            } 
        }
        startTime = dataResult == null ? -1 : dataResult.getResultStartTime();
        // With stepUnit 3,600,000 and unitCount 2 and no external step, the bucket step is
        // 7,200,000.
        if(externalStep>0) {
            step = externalStep;
        } else if (stepUnit == -2L) {//compute once
            step = dataResult == null ? -1 : dataResult.getResultStep();
        } else if (stepUnit > 0 && unitCount > 0) {
            step = stepUnit * unitCount;
        } else if(stepUnit>0) {
            step = stepUnit;
        } else {
            step = 300000L;
        }
        resultIndexes = new int[0]; //no caching
        singleFunction = false;
        // Only a delegate that reports external resource use sets singleFunction, and
        // ignoreSingleFunction blocks even that.
        if(ignoreSingleFunction) {
            //nothing
        } else if(delegateFunction!=null && delegateFunction.isUsingExternalResources()) {
            singleFunction = true;
        }
    }

    /**
     * Requires delegateFunction to be set. When timesToFunctions is null the clone comes back
     * unmerged, even if totalFunction exists.
     */
    public SearchDataComputationFunction getMergeCacheFunction() throws Exception {
        SearchDataComputationFunction result = (SearchDataComputationFunction) delegateFunction.clone();
        if (timesToFunctions != null) {
            // totalFunction already holds every interval's data, so merging the per-time functions
            // as well would count them twice.
            if(totalFunction != null) {
                result.mergeFunction(totalFunction);
            } else {
                Iterator<Map.Entry<Long, SearchDataComputationFunction>> iterator = timesToFunctions.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<Long, SearchDataComputationFunction> entry = iterator.next();
                    SearchDataComputationFunction func = entry.getValue();
                    result.mergeFunction(func);
                }                
            }
        }
        return result;
    }

    @Override
    public long getNumberOfInstances() {
        if(totalFunction == null) {
            return super.getNumberOfInstances();
        }
        else return totalFunction.getNumberOfInstances();
    }

    @Override
    public Serializable getFunctionSerialiaze() throws Exception {
        SearchDataOverTimeComputationFunction result = (SearchDataOverTimeComputationFunction) clone();
        if (timesToFunctions != null) {
            Map newTimeToFunctions = createOverTimeMap();
            Iterator<Map.Entry<Long, SearchDataComputationFunction>> iterator = timesToFunctions.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Long, SearchDataComputationFunction> entry = iterator.next();
                SearchDataComputationFunction func = entry.getValue();
                Object obj = func.getFunctionSerialiaze();
                if(obj!=null) {
                    newTimeToFunctions.put(entry.getKey(), obj);
                }
            }
            result.timesToFunctions = newTimeToFunctions;
            // singleFunction is copied only when the per-time map exists.
            result.singleFunction = singleFunction;
        }
        if (overFlowTimesToFunctions != null) {
            Map newTimeToFunctions = createOverTimeMap();
            Iterator<Map.Entry<Long, SearchDataComputationFunction>> iterator = overFlowTimesToFunctions.entrySet().iterator();            
            while (iterator.hasNext()) {
                Map.Entry<Long, SearchDataComputationFunction> entry = iterator.next();
                SearchDataComputationFunction func = entry.getValue();
                Object obj = func.getFunctionSerialiaze();
                if(obj!=null) {
                    newTimeToFunctions.put(entry.getKey(), obj);
                }
            }                  
            result.overFlowTimesToFunctions = newTimeToFunctions;
        }
        return result;
    }

    @Override
    public void clearAfterDump() {
        if (timesToFunctions != null) {
            timesToFunctions.clear();
        }
        if (overFlowTimesToFunctions != null) {
            overFlowTimesToFunctions.clear();
            overflowExternlResources = null;
            overFlowTimesToFunctions = null;
        }
        if (totalFunction != null) {
            numberOfInstances = totalFunction.getNumberOfInstances();
        }
        currFunction = null;
        
        setStartTime(-1);
        setEndTime(-1);
    }
    
    @Override
    public boolean isAllowToFlush() {
        return true;
    }

    /**
     * Starts at 30 and adds either the total function, the current single function, or each
     * per-time function plus 8; two functions of 100 give 30 + 108 + 108 = 246.
     */
    @Override
    public long getMemoryFlushSize() {
        long result = 30;
        if(isUpdateTotalOnly() && totalFunction != null) {
            result += totalFunction.getMemorySize();
        } else if(timesToFunctions!=null) {
            if(singleFunction && currFunction!=null) {
                result += currFunction.getMemorySize();
            } else {
                Iterator<SearchDataComputationFunction> iterator = timesToFunctions.values().iterator();
                while(iterator.hasNext()) {
                    SearchDataComputationFunction func = iterator.next();
                    result+= func.getMemorySize()+8;
                }
            }
        }       
       return result;
    }

    @Override
    protected boolean isCacheInterval() {
        return true;
    }

    public long getExternalStep() {
        return externalStep;
    }

    public void setExternalStep(long externalStep) {
        this.externalStep = externalStep;
    }
    
    

}
