package zalmerio.eye.search.computation.function.delegate.view;

import java.io.Serializable;

import zalmerio.eye.search.computation.function.SearchDataComputationDelegateFunction;
import zalmerio.eye.search.computation.function.SearchDataComputationFunctionQuery;
import zalmerio.eye.search.computation.function.SearchDataDoFinalRequest;
import zalmerio.eye.search.computation.function.externalres.ExternalResourcesFunction;
import zalmerio.eye.search.data.SearchResultDataModel;

/**
 * Abstract base for functions that wrap a delegate function and present its result. Event
 * processing, external resources and the serialized forms all go to the delegate. Without a
 * delegate, event processing does nothing and processAllEvents reports false. init picks the
 * model: the delegate's result model or else its own, falling back to the input model. The
 * subclass's initViewModel adjusts that model before it is set as the result. doFinal calls
 * updateFinalView unless basic output is requested, and doFinalOutput prepares a supplied output
 * model before the parent runs.
 */
public abstract class SearchDataComputationViewFunction extends SearchDataComputationDelegateFunction {

    private static final long serialVersionUID = 413253597555246072L;

    /**
     * The input model is transient and is not part of the serialized state.
     */
    protected transient SearchResultDataModel inputModel = null;

    @Override
    public boolean processAllEvents() {
        if (delegateFunction != null) {
            return delegateFunction.processAllEvents();
        }
        return false;
    }

    @Override
    public void processEvent(SearchDataComputationFunctionQuery query) throws Exception {
        if (delegateFunction != null) {
            delegateFunction.processEvent(query);
        }
    }

    @Override
    public void doFinal(SearchDataDoFinalRequest request) {
        // The parent finalises first so the result exists before the view hook runs. Basic output
        // requests skip the view hook.
        super.doFinal(request);

        if (request != null && request.isBasicOutput()) {
            return;
        }

        updateFinalView(request);
    }

    @Override
    public void doFinalOutput(SearchDataDoFinalRequest request) {

        // A prepared output is adjusted by initViewModel and made the result before the parent's
        // output step, then gets the final view update afterwards.
        SearchResultDataModel preparedOutput = request.getPreparedOutput();
        if (preparedOutput != null) {
            initViewModel(preparedOutput);
            setResultModel(preparedOutput);
        }

        super.doFinalOutput(request);

        if (preparedOutput != null) {
            updateFinalView(request);
        }
    }

    /**
     * An empty hook; subclasses override it to change the final result.
     */
    protected void updateFinalView(SearchDataDoFinalRequest request) {

    }

    @Override
    public void init() {
        super.init();

        // With no delegate and no result model yet, the input model becomes the result.
        if (delegateFunction == null && getResultModel() == null) {
            setResultModel(getInputModel());
        }
        SearchResultDataModel model = delegateFunction == null ? getResultModel() : delegateFunction.getResultModel();
        if (model != null) {
            initViewModel(model);
            setResultModel(model);
        }
    }

    protected abstract void initViewModel(SearchResultDataModel model);

    @Override
    public Serializable getFunctionSerialiaze() throws Exception {
        // All serialized forms come from the delegate, so the view adds no state of its own to
        // them.
        return getDelegateFunctionSerialiaze();
    }
    
    @Override
    public Serializable getOutputFunctionSerialiaze() throws Exception {
        return getDelegateOutputFunctionSerialiaze();
    }
    
    @Override
    public Serializable getCommitFunctionSerialiaze() throws Exception {
        return getDelegateCommitFunctionSerialiaze();
    }


    @Override
    public void updateFromFunctionSerialiaze(Serializable ser) throws Exception {
        updateDelegateFromFunctionSerialiaze(ser);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // The copy runs init again, so it picks its model and applies initViewModel itself.
        SearchDataComputationViewFunction result = (SearchDataComputationViewFunction) super.clone();
        result.init();
        return result;
    }

    @Override
    public ExternalResourcesFunction getExternalFunction() {
        // External resource questions go to the delegate when there is one, otherwise to the
        // parent.
        if (delegateFunction != null) {
            return delegateFunction.getExternalFunction();
        }
        return super.getExternalFunction();
    }
    
    @Override
    public boolean isUsingExternalResources() {
        if (delegateFunction != null) {
            return delegateFunction.isUsingExternalResources();
        }
        return super.isUsingExternalResources();
    }

}
