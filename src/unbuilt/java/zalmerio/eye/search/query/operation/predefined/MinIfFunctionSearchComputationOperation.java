/*
 * Binds the "minif" query function to a conditional min computation function; the inherited
 * updateColumnIfFunction sets up the new object, so this class only chooses the function type and
 * its name.
 */
package zalmerio.eye.search.query.operation.predefined;

import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.SearchDataComputationMinIfFunction;

/**
 * Implementation of "minif" function.
 */
@SuppressWarnings("unchecked")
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
}
