/*
 * Column statistics function that does not consume query events itself. Instead it receives
 * finished column results from other column functions and feeds them into its delegate column
 * function. Its result is published through an optional original function: getResultModel prefers
 * that function's model, and doFinal copies the delegate's rows into it. The original must
 * therefore be set through setOrigFunction or updateWithExternalFunction before finalizing for the
 * rows to appear there.
 */
package zalmerio.eye.search.computation.function.statistics;

import java.io.Serializable;
import java.util.ArrayList;

import zalmerio.eye.search.computation.function.SearchDataComputationColumnFunction;
import zalmerio.eye.search.computation.function.SearchDataComputationDelegateFunction;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.SearchDataComputationFunctionQuery;
import zalmerio.eye.search.computation.function.SearchDataDoFinalRequest;
import zalmerio.eye.search.data.SearchDataModelMeta;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataModel;

public class SearchDataComputationStatisticsColumnFunction extends SearchDataComputationDelegateFunction {

	private static final long serialVersionUID = -1998846397892777558L;
	protected SearchDataComputationColumnFunction origFunction;
	
	/**
	 * Events are ignored; data reaches this function only through mergeFunction.
	 */
	@Override
	public void processEvent(SearchDataComputationFunctionQuery query) throws Exception {
		// do nothing
	}
	
	@Override
	public void updateFromFunctionSerialiaze(Serializable ser) throws Exception {
		// When the serialized form is of this same class, its delegate is applied to this delegate
		// first, and then the base class applies the rest.
		if(ser instanceof SearchDataComputationStatisticsColumnFunction) {
			SearchDataComputationStatisticsColumnFunction statisticsColumn = (SearchDataComputationStatisticsColumnFunction)ser;
			super.updateDelegateFromFunctionSerialiaze(statisticsColumn.getDelegateFunction());
		}
		super.updateFromFunctionSerialiaze(ser);
	}
	
	protected SearchDataComputationColumnFunction getColumnFunction() {
		return (SearchDataComputationColumnFunction)this.getDelegateFunction();
	}
	
	@Override
	public void mergeFunction(SearchDataComputationFunction func) throws Exception {
		// Only column functions count, and only while a delegate exists; the other function's
		// external column result, when non-null, is fed to the delegate's processData, and
		// anything else is ignored.
		if(func instanceof SearchDataComputationColumnFunction) {
			if(delegateFunction != null) {
				SearchDataComputationColumnFunction colFunc = (SearchDataComputationColumnFunction)func;
				Object columnDataResult = colFunc.getExternalColumnDataResult();
				if(columnDataResult != null) {
					SearchDataComputationColumnFunction f = getColumnFunction();
					f.processData(columnDataResult);
				}
			}
		}
	}
	
	@Override
	public SearchDataModelMeta getMeta() {
		SearchResultDataModel resultModel = this.getResultModel();
		return resultModel == null ? null : resultModel.getMetaData();
	}

	@Override
	public SearchResultDataModel getResultModel() {
		// The original function's model takes precedence when it has one; otherwise the base class
		// supplies the model.
		if(origFunction != null) {
			if(origFunction.getResultModel() != null) {
				return origFunction.getResultModel();
			}
		}
		if(delegateFunction != null) {
			delegateFunction.getResultModel();
		}
		return super.getResultModel();		
	}

	@Override
	public void init() {
		super.init();
		if(origFunction != null) {
			origFunction.init();
		}
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		SearchDataComputationStatisticsColumnFunction result = (SearchDataComputationStatisticsColumnFunction)super.clone();
		if(result != null) {
			if(result.origFunction != null) {
				// The original function is cloned so that the copy does not share it with this
				// instance.
				result.origFunction = (SearchDataComputationColumnFunction)result.origFunction.clone();
			}
		}
		return result;
	}

	@Override
	public void doFinal(SearchDataDoFinalRequest request) {
		super.doFinal(request);
		if(origFunction != null && delegateFunction != null) {
			// Both models must be table models; the casts fail for any other model type.
			SearchResultTableDataModel resultModel = (SearchResultTableDataModel)origFunction.getResultModel();
			SearchResultTableDataModel delModel = (SearchResultTableDataModel)delegateFunction.getResultModel();
			if(resultModel != null && delModel != null) {
				ArrayList rows = delModel.getRows();
				// The delegate's rows replace the original function's rows, which is what makes
				// the merged statistics visible through the original's model.
				resultModel.setRows(rows);
			}
		}
	}

	public SearchDataComputationColumnFunction getOrigFunction() {
		return origFunction;
	}

	public void setOrigFunction(SearchDataComputationColumnFunction origFunction) {
		this.origFunction = origFunction;
	}

	public void updateWithExternalFunction(SearchDataComputationFunction func) {
		// Non-column functions are ignored, leaving any earlier original function in place.
		if(func instanceof SearchDataComputationColumnFunction) {
			this.setOrigFunction((SearchDataComputationColumnFunction)func);
		}
	}
	
	
}
