package zalmerio.eye.search.query.operation.predefined;

import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.SearchDataComputationSumIfFunction;

/**
 * implementation of sumif
 * 
 *
 */
public class SumIfFunctionSearchComputationOperation extends ColumnIfFunctionSearchComputationOperation {
	private static final long serialVersionUID = -6428572289927712482L;

	@Override
	public String getType() {
		return "sumif";
	}

	@Override
	public SearchDataComputationFunction createSearchDataComputationFunction() {
		SearchDataComputationSumIfFunction result = new SearchDataComputationSumIfFunction();
		updateColumnIfFunction(result);
		return result;
	}

	@Override
	protected String getMergeDataType() {
		return "sum";
	}
}
