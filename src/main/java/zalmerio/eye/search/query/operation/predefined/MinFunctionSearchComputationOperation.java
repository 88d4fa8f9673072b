/*
 * Binds the "min" query function to a min computation function over the columns parsed for this
 * operation, and builds a new function object on each call.
 */
package zalmerio.eye.search.query.operation.predefined;

import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.SearchDataComputationMinFunction;

/**
 * Implementation of "min" function.
 */
public class MinFunctionSearchComputationOperation extends ColumnFunctionSearchComputationOperation {
	@Override
	public String getType() {
		return "min";
	}
	
	@Override
	public SearchDataComputationFunction createSearchDataComputationFunction() {
		SearchDataComputationMinFunction result = new SearchDataComputationMinFunction();
		result.setColumnsInfo(getOperationColumns());
		return result;
	}
}
