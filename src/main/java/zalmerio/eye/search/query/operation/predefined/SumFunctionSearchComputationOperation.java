/*
 * Binds the "sum" query function to a sum computation function over the columns parsed for this
 * operation, and builds a new function object on each call.
 */
package zalmerio.eye.search.query.operation.predefined;

import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.SearchDataComputationSumFunction;

/**
 * Implementation of "sum" function.
 */
public class SumFunctionSearchComputationOperation extends ColumnFunctionSearchComputationOperation {
	@Override
	public String getType() {
		return "sum";
	}

	@Override
	public SearchDataComputationFunction createSearchDataComputationFunction() {
		SearchDataComputationSumFunction result = new SearchDataComputationSumFunction();
		result.setColumnsInfo(getOperationColumns());
		return result;
	}
}
