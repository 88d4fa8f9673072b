/*
 * Provides the avg operation, reusing the parent's pipe-separated column parsing and passing the
 * parsed operation columns to a new SearchDataComputationAvgFunction on each call.
 */
package zalmerio.eye.search.query.operation.predefined;

import zalmerio.eye.search.computation.function.SearchDataComputationAvgFunction;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;

public class AvgFunctionSearchComputationOperation extends ColumnFunctionSearchComputationOperation {

	@Override
	public String getType() {	
		return "avg";
	}
	
	@Override
	public SearchDataComputationFunction createSearchDataComputationFunction() {
		SearchDataComputationAvgFunction result = new SearchDataComputationAvgFunction();
		result.setColumnsInfo(getOperationColumns());
		return result;
	}
	
}
