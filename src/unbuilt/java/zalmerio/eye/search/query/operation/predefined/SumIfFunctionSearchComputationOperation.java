/*
 * Binds the "sumif" query function to a conditional sum computation function; the inherited
 * updateColumnIfFunction sets up the new object, so this class only chooses the function type and
 * its name.
 */
package zalmerio.eye.search.query.operation.predefined;

import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.SearchDataComputationSumIfFunction;

/**
 * Implementation of "sumif" function.
 */
@SuppressWarnings("unchecked")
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

}
