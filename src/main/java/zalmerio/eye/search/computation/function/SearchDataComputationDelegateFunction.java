/*
 * Base for functions that hand their work to an optional delegate function. Lifecycle and query
 * calls are forwarded to the delegate when one is set, with fixed defaults otherwise. Some steps
 * also run inherited code, while init, resume, truncate, dispose and clearAfterDump run only on
 * the delegate. The wrapper keeps its own time range, CPU limit, instance count, event count and
 * cache directory. Final and truncation requests are rewritten so that the delegate sees the
 * delegates of the functions they reference.
 */
package zalmerio.eye.search.computation.function;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import zalmerio.eye.search.common.SearchDataResult;
import zalmerio.eye.search.computation.function.statistics.StatisticsComputationFunctionUpdater;
import zalmerio.eye.search.data.SearchResultDataModel;

public abstract class SearchDataComputationDelegateFunction extends SearchDataComputationFunction {


  private static final long serialVersionUID = 213399234495803205L;


  /**
   * Transient: after Java deserialization this is null until set again, and every forwarding
   * method then falls back to its default.
   */
  protected transient SearchDataComputationFunction delegateFunction = null;

  protected transient SearchDataResult dataResult = null;

  protected transient SearchResultDataModel inputModel = null;

  protected long startTime = -1;
  protected long endTime = -1;
  protected double cpuLimit = -1;
  /**
   * -1 means no explicit count, so getNumberOfInstances asks the delegate.
   */
  protected long numberOfInstances = -1;
  protected int numberOfEvents = 0;

  /**
   * Added to the memory estimate; nothing in this class changes it from 0.
   */
  protected transient long totalMemory = 0;

  protected String CacheBaseDirectory = null;

  public SearchDataComputationDelegateFunction() {
    super();
  }


  @Override
  public void init() {
    // Only the delegate is initialised; the inherited init is not called.
    if (this.delegateFunction != null) {

      this.delegateFunction.init();
    }
  }

  @Override
  public void doFinal(SearchDataDoFinalRequest request) {

    // The inherited final step runs before the delegate's, and both get the same request
    // unchanged.
    super.doFinal(request);

    if (this.delegateFunction != null) {

      this.delegateFunction.doFinal(request);
    }
  }


  @Override
  public void doFinalOutput(SearchDataDoFinalRequest request) {

    super.doFinalOutput(request);

    if (this.delegateFunction != null) {

      this.delegateFunction.doFinalOutput(request);
    }
  }


  @Override
  public void clearResultModel() {

    if (this.delegateFunction != null) {

      this.delegateFunction.clearResultModel();
    }

    super.clearResultModel();

    // The result and input model are cleared after the delegate and the inherited model, so
    // nothing from the last run stays referenced here.
    setDataResult(null);
    setInputModel(null);
  }


  @Override
  public Object clone() throws CloneNotSupportedException {

    SearchDataComputationFunction result = (SearchDataComputationFunction)super.clone();


    if (this.delegateFunction != null) {
      // The delegate is cloned so that the copy and this function do not update the same delegate.
      result.setDelegateFunction((SearchDataComputationFunction)this.delegateFunction.clone());
    }

    return result;
  }

  public void resume() {
    if (this.delegateFunction != null) {

      this.delegateFunction.resume();
    }
  }


  @Override
  public void truncate(SearchDataTruncateRequest truncateRequest) {

    if (this.delegateFunction != null) {

      // The dependency list is replaced on the caller's own request object. Each dependency is
      // swapped for its delegate and those without one are dropped, so [A with delegate a, B
      // without] becomes [a]. With no delegate here the request is left as it is and nothing is
      // truncated.
      if (truncateRequest.getDependencyFunctions() != null
          && truncateRequest.getDependencyFunctions().size() > 0) {

        LinkedList list = new LinkedList();

        Iterator iterator = truncateRequest.getDependencyFunctions().iterator();

        // dependency functions are replaced by their delegates
        while (iterator.hasNext()) {

          SearchDataComputationFunction func = (SearchDataComputationFunction)iterator.next();

          SearchDataComputationFunction delegateFunc = func.getDelegateFunction();
          if (delegateFunc != null) {
            list.add(delegateFunc);
          }
        }

        truncateRequest.setDependencyFunctions(list);
      }

      this.delegateFunction.truncate(truncateRequest);
    }

  }

  @Override
  public long getNumberOfInstances() {

    // An explicit count wins: setNumberOfInstances(4) gives 4 whatever the delegate says. Left at
    // -1 with a delegate reporting 2, the result is 2, and with no delegate it is -1.
    if (this.delegateFunction != null && this.numberOfInstances == -1) {

      return this.delegateFunction.getNumberOfInstances();
    }

    return this.numberOfInstances;
  }

  @Override
  public long getMemorySize() {

    // Own tracked memory, the inherited size and a fixed 20 are added, then the delegate's size.
    long result = this.totalMemory + super.getMemorySize() + 20;

    if (this.delegateFunction != null) {

      result += this.delegateFunction.getMemorySize();
    }

    return result;
  }

  public void setNumberOfInstances(long numberOfInstances) {
    this.numberOfInstances = numberOfInstances;
  }

  public SearchDataComputationFunction getDelegateFunction() {
    return delegateFunction;
  }

  public void setDelegateFunction(SearchDataComputationFunction delegateFunction) {
    this.delegateFunction = delegateFunction;
  }


  public SearchDataResult getDataResult() {
    return dataResult;
  }

  public void setDataResult(SearchDataResult dataResult) {
    this.dataResult = dataResult;
  }


  @Override
  public boolean processAllEvents() {

    if (this.delegateFunction != null) {

      return this.delegateFunction.processAllEvents();
    }

    // Without a delegate every event is processed.
    return true;
  }

  public long getStartTime() {
    return startTime;
  }

  public void setStartTime(long startTime) {
    this.startTime = startTime;
  }

  public long getEndTime() {
    return endTime;
  }

  public void setEndTime(long endTime) {
    this.endTime = endTime;
  }

  public double getCpuLimit() {
    return cpuLimit;
  }

  public void setCpuLimit(double cpuLimit) {
    this.cpuLimit = cpuLimit;
  }

  protected Serializable getDelegateFunctionSerialiaze() throws Exception {

    if (this.delegateFunction != null) {
      return this.delegateFunction.getFunctionSerialiaze();

    }

    return null;
  }

  protected Serializable getDelegateOutputFunctionSerialiaze() throws Exception {

    if (this.delegateFunction != null) {

      return this.delegateFunction.getOutputFunctionSerialiaze();
    }

    return null;
  }

  protected void updateDelegateFromFunctionSerialiaze(Serializable ser) throws Exception {

    if (this.delegateFunction != null) {

      this.delegateFunction.updateFromFunctionSerialiaze(ser);

    }
  }

  @Override
  public boolean isAllowCache() {

    if (this.delegateFunction != null) {

      return this.delegateFunction.isAllowCache();
    }

    // Without a delegate caching is allowed; the next method answers false for handling over time.
    return true;
  }

  public boolean isHandleOverTime() {

    if (this.delegateFunction != null) {

      return this.delegateFunction.isHandleOverTime();
    }

    return false;
  }

  public boolean isMultiSourcesMergeFunction() {

    if (this.delegateFunction != null) {

      return this.delegateFunction.isMultiSourcesMergeFunction();
    }

    // Without a delegate this falls to isMergeFunction, which is false in that case unless a
    // subclass overrides it.
    return isMergeFunction();
  }

  @Override
  public boolean isMergeFunction() {

    if (this.delegateFunction != null) {

      return this.delegateFunction.isMergeFunction();
    }

    return false;
  }

  @Override
  public void mergeFunction(SearchDataComputationFunction func) throws Exception {

    if (this.delegateFunction != null) {

      // Pairs this delegate with func's delegate, so func must be non-null when a delegate is set.
      // A func without a delegate leaves this unchanged, and the inherited merge is never called.
      if (func.getDelegateFunction() != null) {
        this.delegateFunction.mergeFunction(func.getDelegateFunction());
      }
    }
  }


  @Override
  public boolean isDataChanged() {

    if (this.delegateFunction != null) {

      return this.delegateFunction.isDataChanged();
    }

    return super.isDataChanged();
  }

  @Override
  public boolean isAllowToFlush() {
    if (this.delegateFunction != null) {

      return this.delegateFunction.isAllowToFlush();
    }

    return super.isAllowToFlush();
  }


  @Override
  public void clearAfterDump() {
    if (this.delegateFunction != null) {

      this.delegateFunction.clearAfterDump();
    }
  }


  @Override
  public int getNumberOfEvents() {
    // The event count is kept on the wrapper and not forwarded to the delegate.
    return this.numberOfEvents;
  }


  @Override
  public void setNumberOfEvents(int numberOfEvents) {
    this.numberOfEvents = numberOfEvents;
  }


  @Override
  public void setOutgoingUseColumns(List columnsList) {

    // A null column list becomes an empty list, and the same list object is handed to both the
    // inherited setter and the delegate.
    if (columnsList == null) {

      columnsList = new ArrayList();
    }

    super.setOutgoingUseColumns(columnsList);

    if (this.delegateFunction != null) {

      this.delegateFunction.setOutgoingUseColumns(columnsList);
    }

  }

  public void setCacheBaseDirectory(String baseDirectory) {

    this.CacheBaseDirectory = baseDirectory;

    if (this.delegateFunction != null) {

      this.delegateFunction.setCacheBaseDirectory(baseDirectory);
    }
  }

  public String getCacheBaseDirectory() {
    return this.CacheBaseDirectory;
  }

  public void setReusable(boolean reusable) {

    super.setReusable(reusable);

    if (this.delegateFunction != null) {

      this.delegateFunction.setReusable(reusable);
    }
  }

  @Override
  public SearchResultDataModel getInputModel() {
    return inputModel;
  }

  @Override
  public void setInputModel(SearchResultDataModel inputModel) {
    this.inputModel = inputModel;
  }

  @Override
  public void dispose() {
    if (this.delegateFunction != null) {
      this.delegateFunction.dispose();
    }
  }

  protected SearchDataDoFinalRequest getDelegateFinalRequest(SearchDataDoFinalRequest finalRequest) {

    // Unlike the column wrapper's version, a total function is unwrapped only when it is itself a
    // delegate function; a total of another type leaves that slot empty. For example, a wrapper
    // total and a plain direct total give a new request with the wrapper's delegate as total and
    // no direct total. The original request is returned when it is null or names neither total.
    if (finalRequest != null) {

      SearchDataDoFinalRequest tmpResult = null;

      if (finalRequest.getTotalFunction() != null) {

        tmpResult = new SearchDataDoFinalRequest();

        if (finalRequest.getTotalFunction() instanceof SearchDataComputationDelegateFunction) {
          tmpResult.setTotalFunction(
              ((SearchDataComputationDelegateFunction)finalRequest.getTotalFunction()).getDelegateFunction());
        }
      }

      if (finalRequest.getDirectTotalFunction() != null) {

        if (tmpResult == null) {
          tmpResult = new SearchDataDoFinalRequest();
        }

        if (finalRequest.getDirectTotalFunction() instanceof SearchDataComputationDelegateFunction) {
          tmpResult.setDirectTotalFunction(((SearchDataComputationDelegateFunction)finalRequest
              .getDirectTotalFunction()).getDelegateFunction());
        }
      }

      if (tmpResult != null) {
        finalRequest = tmpResult;
      }
    }

    return finalRequest;
  }

  @Override
  public boolean isImpactCache() {

    // True when the delegate impacts the cache; otherwise the hook isImpactCache0 decides, which
    // answers true unless a subclass overrides it.
    if (this.delegateFunction != null && this.delegateFunction.isImpactCache()) {
      return true;
    }

    return isImpactCache0();
  }

  protected boolean isImpactCache0() {

    return true;
  }


  @Override
  public boolean isAllowToSplitPerLog() {
    if (this.delegateFunction != null) {
      return this.delegateFunction.isAllowToSplitPerLog();
    }

    return super.isAllowToSplitPerLog();
  }



  @Override
  public void printData(StringBuffer buffer, String prefix) {

    // Only the delegate prints; with no delegate nothing is appended.
    if (this.delegateFunction != null) {
      this.delegateFunction.printData(buffer, prefix);
    }
  }

  @Override
  public boolean isSupportStatistics() {
    if (this.delegateFunction != null) {

      return this.delegateFunction.isSupportStatistics();
    }

    return super.isSupportStatistics();
  }
  
  
  
  public void processEmptyEvent(SearchDataComputationFunctionQuery query) throws Exception {

    // The delegate handles the empty event before the inherited handling runs.
    if (this.delegateFunction != null) {
      this.delegateFunction.processEmptyEvent(query);
    }

    super.processEmptyEvent(query);
  }


  @Override
  public StatisticsComputationFunctionUpdater getStatisticsUpdater() {

    if (this.delegateFunction != null) {
      return this.delegateFunction.getStatisticsUpdater();
    }

    return super.getStatisticsUpdater();
  }

  @Override
  public int getFunctionGroupByKeyCount() {

    if (this.delegateFunction != null) {
      return this.delegateFunction.getFunctionGroupByKeyCount();
    }


    return super.getFunctionGroupByKeyCount();
  }

  @Override
  public Object[] getFunctionGroupByKeys(SearchDataComputationFunctionQuery query) throws Exception {

    if (this.delegateFunction != null) {
      return this.delegateFunction.getFunctionGroupByKeys(query);
    }


    return super.getFunctionGroupByKeys(query);
  }
  
  
  public Serializable getLastRefCacheSer() throws Exception {

    if (this.delegateFunction != null) {
      return this.delegateFunction.getLastRefCacheSer();
    }

    return super.getLastRefCacheSer();
  }
  
  public Serializable getMergeCacheSer() throws Exception {

    if (this.delegateFunction != null) {
      return this.delegateFunction.getMergeCacheSer();
    }

    return super.getMergeCacheSer();
  }
  
  public Serializable getParentFunctionSerialiaze() throws Exception {

    if (this.delegateFunction != null) {
      return this.delegateFunction.getParentFunctionSerialiaze();
    }

    return super.getParentFunctionSerialiaze();
  }

}
