/*
 * Binds the "stdev" query function to a standard deviation computation function over this
 * operation's parsed columns; Java serialization compares the fixed serialVersionUID when it reads
 * instances back.
 */
package zalmerio.eye.search.query.operation.predefined;

import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.SearchDataComputationStdevFunction;

/**
 * Implementation of "stdev" function.
 */
public class StdevFunctionSearchComputationOperation extends ColumnFunctionSearchComputationOperation {
	private static final long serialVersionUID = -3966336729846377283L;

	@Override
	public String getType() {
		return "stdev";
	}

	@Override
	public SearchDataComputationFunction createSearchDataComputationFunction() {
		SearchDataComputationStdevFunction result = new SearchDataComputationStdevFunction();
		result.setColumnsInfo(getOperationColumns());
		return result;
	}
}
