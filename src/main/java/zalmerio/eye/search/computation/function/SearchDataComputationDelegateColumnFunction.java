/*
 * Wraps an optional delegate function inside a column function. Query methods return the
 * delegate's answer when one is set and the inherited answer otherwise. Lifecycle steps (init,
 * final pass, event processing, resume, truncation, event-data merge, parent update, dispose) run
 * on the delegate first and then on the inherited code, so both parts keep their own state in
 * step. Memory size adds both parts, while merging, restoring from serialized form and cloning act
 * on the delegate alone or copy it.
 */
package zalmerio.eye.search.computation.function;

import java.io.Serializable;

// дефолтная кладка для всяких column функций
public class SearchDataComputationDelegateColumnFunction extends SearchDataComputationColumnFunction {
  private static final long serialVersionUID = 6033006628556656646L;

  /**
   * Null makes the wrapper behave as a plain column function.
   */
  protected SearchDataComputationFunction delegateFunction = null;

  public SearchDataComputationFunction getDelegateFunction() {
    return delegateFunction;
  }

  public void setDelegateFunction(SearchDataComputationFunction delegateFunction) {
    this.delegateFunction = delegateFunction;
  }

  @Override
  public long getNumberOfInstances() {

    // A set delegate's count replaces the inherited one; the two are not added.
    if (this.delegateFunction != null) {
      return this.delegateFunction.getNumberOfInstances();

    }

    return super.getNumberOfInstances();
  }

  @Override
  public long getMemorySize() {

    // Unlike the instance count, memory is the sum of the wrapper's and the delegate's sizes.
    long result = super.getMemorySize();

    if (this.delegateFunction != null) {
      result += this.delegateFunction.getMemorySize();

    }

    return result;
  }

  @Override
  public boolean processAllEvents() {

    if (this.delegateFunction != null) {
      return this.delegateFunction.processAllEvents();
    }

    return super.processAllEvents();
  }

  @Override
  public void init() {
    if (this.delegateFunction != null) {

      this.delegateFunction.init();
    }

    super.init();
  }

  @Override
  public void doFinal(SearchDataDoFinalRequest request) {
    // The delegate receives the same request object, not one rebuilt by getDelegateFinalRequest.
    if (this.delegateFunction != null) {

      this.delegateFunction.doFinal(request);
    }

    super.doFinal(request);
  }

  /**
   * As in SearchDataComputationDelegateFunction: a new request holding the delegates of the total
   * functions, so the delegate sees totals of its own kind. The input request is returned as it
   * is when neither total is set.
   */
  protected SearchDataDoFinalRequest getDelegateFinalRequest(SearchDataDoFinalRequest finalRequest) {
    if (finalRequest != null && (finalRequest.getTotalFunction() != null || finalRequest.getDirectTotalFunction() != null)) {
      SearchDataDoFinalRequest result = new SearchDataDoFinalRequest();
      if (finalRequest.getTotalFunction() != null) {
        result.setTotalFunction(finalRequest.getTotalFunction().getDelegateFunction());
      }
      if (finalRequest.getDirectTotalFunction() != null) {
        result.setDirectTotalFunction(finalRequest.getDirectTotalFunction().getDelegateFunction());
      }
      return result;
    }
    return finalRequest;
  }



  @Override
  public void mergeEventData(SearchDataComputationFunction func) throws Exception {
    if (this.delegateFunction != null) {

      this.delegateFunction.mergeEventData(func);
    }

    super.mergeEventData(func);
  }

  public void processEvent(SearchDataComputationFunctionQuery query) throws Exception {
    if (this.delegateFunction != null) {

      // The delegate sees each event before the inherited processing runs.
      this.delegateFunction.processEvent(query);
    }

    super.processEvent(query);
  }

  public void resume() {
    if (this.delegateFunction != null) {

      this.delegateFunction.resume();
    }

    super.resume();
  }


  @Override
  public void truncate(SearchDataTruncateRequest truncateRequest) {

    if (this.delegateFunction != null) {

      this.delegateFunction.truncate(truncateRequest);
    }

    super.truncate(truncateRequest);
  }



  @Override
  public boolean equals(Object obj) {

    if (this.delegateFunction != null) {

      // With a delegate, equality is decided wholly by the delegate's equals on obj, so the
      // wrapper compares the way its delegate would.
      return this.delegateFunction.equals(obj);
    }

    return super.equals(obj);
  }



  @Override
  public long getStartTime() {

    if (this.delegateFunction != null) {

      return this.delegateFunction.getStartTime();
    }

    return super.getStartTime();
  }


  @Override
  public boolean isIgnoreEmptyData() {
    if (this.delegateFunction != null) {

      return this.delegateFunction.isIgnoreEmptyData();
    }

    return super.isIgnoreEmptyData();
  }

  @Override
  public boolean isAllowCache() {
    if (this.delegateFunction != null) {

      return this.delegateFunction.isAllowCache();
    }

    return super.isAllowCache();
  }

  @Override
  public boolean isHandleOverTime() {
    if (this.delegateFunction != null) {

      return this.delegateFunction.isHandleOverTime();
    }

    return super.isHandleOverTime();
  }


  @Override
  public boolean isMultiSourcesMergeFunction() {
    if (this.delegateFunction != null) {

      return this.delegateFunction.isMultiSourcesMergeFunction();
    }

    return super.isMultiSourcesMergeFunction();
  }

  @Override
  public boolean isMergeFunction() {

    // A wrapper's merge ability is its delegate's, though mergeFunction below acts only when func
    // is also a wrapper of this type.
    if (this.delegateFunction != null) {

      return this.delegateFunction.isMergeFunction();
    }

    return super.isMergeFunction();
  }

  @Override
  public void mergeFunction(SearchDataComputationFunction func) throws Exception {

    if (this.delegateFunction != null) {

      // Delegate is merged with the other wrapper's delegate; any other function type, and a null
      // delegate, leave this wrapper unchanged, and the base merge is never called.
      if (func instanceof SearchDataComputationDelegateColumnFunction) {

        SearchDataComputationDelegateColumnFunction delegateColumnFunc = (SearchDataComputationDelegateColumnFunction)func;

        if (delegateColumnFunc.delegateFunction != null) {
          this.delegateFunction.mergeFunction(delegateColumnFunc.delegateFunction);
        }
      }
    }
  }

  @Override
  public void updateFromFunctionSerialiaze(Serializable ser) throws Exception {

    // Only a serialized wrapper of this type is unwrapped and its delegate passed on. Any other
    // input, or a null delegate on either side, changes nothing, and the base update is not
    // called.
    if (this.delegateFunction != null && ser instanceof SearchDataComputationDelegateColumnFunction) {

      ser = ((SearchDataComputationDelegateColumnFunction)ser).delegateFunction;

      if (ser != null) {

        this.delegateFunction.updateFromFunctionSerialiaze(ser);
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
  public boolean isReusable() {
    if (this.delegateFunction != null) {

      return this.delegateFunction.isReusable();
    }

    return super.isReusable();
  }

  @Override
  public void updateFromParentFunction(SearchDataComputationFunction parent) {

    if (this.delegateFunction != null) {

      this.delegateFunction.updateFromParentFunction(parent);
    }

    super.updateFromParentFunction(parent);
  }

  @Override
  public boolean isMultiEvents() {

    if (this.delegateFunction != null) {

      return this.delegateFunction.isMultiEvents();
    }

    return super.isMultiEvents();
  }


  @Override
  public void dispose() {
    if (this.delegateFunction != null) {
      this.delegateFunction.dispose();
    }

    super.dispose();
  }

  @Override
  public boolean isUsingExternalResources() {
    if (this.delegateFunction != null) {
      return this.delegateFunction.isUsingExternalResources();
    }

    return super.isUsingExternalResources();
  }


  @Override
  public Object clone() throws CloneNotSupportedException {

    SearchDataComputationDelegateColumnFunction result =
        (SearchDataComputationDelegateColumnFunction)super.clone();

    if (this.delegateFunction != null) {
      // The delegate is cloned so that the copy and this function do not update the same delegate.
      result.delegateFunction = (SearchDataComputationFunction)this.delegateFunction.clone();
    }

    return result;
  }

  @Override
  public boolean isAllowToSplitPerLog() {
    if (this.delegateFunction != null) {
      return this.delegateFunction.isAllowToSplitPerLog();
    }

    return super.isAllowToSplitPerLog();
  }



}
