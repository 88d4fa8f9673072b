/*
 * Base for view steps that wrap a delegate computation function and reshape the delegate's result
 * model instead of computing new data. Event processing, external resources and serialization are
 * forwarded to the delegate when one is set. init and clone pick a model and hand it to the
 * subclass through initViewModel. That model is the delegate's result model, or without a delegate
 * this function's own, seeded from the input model. doFinal and doFinalOutput then call
 * updateFinalView so the subclass can apply its operation to that model.
 */
package zalmerio.eye.search.computation.function.delegate.view;

import java.io.Serializable;

import zalmerio.eye.search.computation.function.SearchDataComputationDelegateFunction;
import zalmerio.eye.search.computation.function.SearchDataComputationFunctionQuery;
import zalmerio.eye.search.computation.function.SearchDataDoFinalRequest;
import zalmerio.eye.search.computation.function.externalres.ExternalResourcesFunction;
import zalmerio.eye.search.data.SearchResultDataModel;

public abstract class SearchDataComputationViewFunction extends SearchDataComputationDelegateFunction{

	private static final long serialVersionUID = 413253597555246072L;
	
	/**
	 * Transient, so it is not kept when the function is serialized.
	 */
	protected transient SearchResultDataModel inputModel=null;
	
	@Override
	public boolean processAllEvents() {
		if (delegateFunction!=null)
			return delegateFunction.processAllEvents();
		// Without a delegate there are no events to process, so this reports false.
		return false;
	}

	@Override
	public void processEvent(SearchDataComputationFunctionQuery query)
			throws Exception {
		if (delegateFunction!=null)
			delegateFunction.processEvent(query);
	}

	@Override
	public void doFinal(SearchDataDoFinalRequest request) {
		// The inherited step runs first. A request marked as basic output stops before the view is
		// applied, while a null request still reaches updateFinalView.
		super.doFinal(request);

		if (request!=null)
			if (request.isBasicOutput())
				return;

		updateFinalView(request);
	}

	@Override
	public void doFinalOutput(SearchDataDoFinalRequest request) {
		// request must not be null here. The prepared output is configured and adopted before the
		// inherited output step runs, so that step sees the view settings; the view is applied
		// afterwards only if prepared output existed.
		SearchResultDataModel preparedOutput=request.getPreparedOutput();
		if (preparedOutput!=null)
		{
			initViewModel(preparedOutput);
			setResultModel(preparedOutput);
		}
		
		super.doFinalOutput(request);
		
		if (preparedOutput!=null)
			updateFinalView(request);		
	}

	
	/**
	 * Hook run after final processing; empty here, subclasses apply their view operation to the
	 * result model.
	 */
	protected void updateFinalView(SearchDataDoFinalRequest request)
	{
	}
	
	public void init() {
		super.init();
		
		// The delegate must be set before init. With no delegate and no result model yet, the
		// input model becomes the result model, so a view without a delegate works on its input
		// directly.
		if ((delegateFunction==null)&&(getResultModel()==null)) {
			setResultModel(getInputModel());
		}
		// The chosen model is configured by the subclass and made this function's result model; a
		// null model leaves everything unchanged.
		SearchResultDataModel model=delegateFunction==null ? getResultModel() : delegateFunction.getResultModel();
		if (model!=null)
		{
			initViewModel(model);
			setResultModel(model);
		}
		
	}
	

	
	/**
	 * Called from init and doFinalOutput to store the subclass's view settings on the model.
	 */
	protected abstract void initViewModel(SearchResultDataModel model);
	

	@Override
	public Serializable getFunctionSerialiaze() throws Exception {
		// All serialization state belongs to the delegate.
		return getDelegateFunctionSerialiaze();
	}

	@Override
	public Serializable getOutputFunctionSerialiaze() throws Exception {
		return getDelegateOutputFunctionSerialiaze();
	}

	@Override
	public void updateFromFunctionSerialiaze(Serializable ser)
			throws Exception {
		updateDelegateFromFunctionSerialiaze(ser);
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		SearchDataComputationViewFunction result = (SearchDataComputationViewFunction)super.clone();
		// The copy is re-initialised so that its view settings are applied to the model it
		// resolves.
		result.init();
		return result;
	}

	@Override
	public ExternalResourcesFunction getExternalFunction() {
		// Both resource queries prefer the delegate and fall back to the inherited behaviour.
		if (delegateFunction!=null)
			return delegateFunction.getExternalFunction();
		return super.getExternalFunction();
	}

	@Override
	public boolean isUsingExternalResources() {
		if (delegateFunction!=null)
			return delegateFunction.isUsingExternalResources();
		return super.isUsingExternalResources();
	}
	
	
	
	
	
}
