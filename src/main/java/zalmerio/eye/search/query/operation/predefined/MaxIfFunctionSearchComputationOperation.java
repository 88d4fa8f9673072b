/*
 * Defines the "maxif" operation: each call creates a new max-if computation function and lets the
 * inherited updateColumnIfFunction configure it. The merge type it reports is "max", which matches
 * the function.
 */
package zalmerio.eye.search.query.operation.predefined;

import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.SearchDataComputationMaxIfFunction;

/**
 * implementation of maxif
 * 
 *
 */
public class MaxIfFunctionSearchComputationOperation extends ColumnIfFunctionSearchComputationOperation {
	private static final long serialVersionUID = -3526105106015879804L;

	@Override
	public String getType() {
		return "maxif";
	}

	@Override
	public SearchDataComputationFunction createSearchDataComputationFunction() {
		SearchDataComputationMaxIfFunction result = new SearchDataComputationMaxIfFunction();
		updateColumnIfFunction(result);
		return result;
	}

	@Override
	protected String getMergeDataType() {
		return "max";
	}
}
