/*
 * Binds the "max" query function to a max computation function over the columns parsed for this
 * operation, and builds a new function object on each call.
 */
package zalmerio.eye.search.query.operation.predefined;

import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.SearchDataComputationMaxFunction;

/**
 * Implementation of "max" function.
 */
public class MaxFunctionSearchComputationOperation extends ColumnFunctionSearchComputationOperation {
	@Override
	public String getType() {
		return "max";
	}
	
	@Override
	public SearchDataComputationFunction createSearchDataComputationFunction() {
		SearchDataComputationMaxFunction result = new SearchDataComputationMaxFunction();
		result.setColumnsInfo(getOperationColumns());
		return result;
	}
}
