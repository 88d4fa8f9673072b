/*
 * Defines the "minif" operation: each call creates a new min-if computation function and lets the
 * inherited updateColumnIfFunction configure it. The merge type it reports is "min", which matches
 * the function.
 */
package zalmerio.eye.search.query.operation.predefined;

import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.SearchDataComputationMinIfFunction;

/**
 * implementation of minif
 * 
 *
 */
public class MinIfFunctionSearchComputationOperation extends ColumnIfFunctionSearchComputationOperation {
	private static final long serialVersionUID = -7951022349049378948L;

	@Override
	public String getType() {
		return "minif";
	}

	@Override
	public SearchDataComputationFunction createSearchDataComputationFunction() {
		SearchDataComputationMinIfFunction result = new SearchDataComputationMinIfFunction();
		updateColumnIfFunction(result);
		return result;
	}

	@Override
	protected String getMergeDataType() {
		return "min";
	}
}
