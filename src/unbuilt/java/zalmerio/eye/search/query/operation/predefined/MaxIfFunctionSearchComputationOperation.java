/*
 * Binds the "maxif" query function to a conditional max computation function; the inherited
 * updateColumnIfFunction sets up the new object, so this class only chooses the function type and
 * its name.
 */
package zalmerio.eye.search.query.operation.predefined;

import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.SearchDataComputationMaxIfFunction;

/**
 * Implementation of "maxif" function.
 */
@SuppressWarnings("unchecked")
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
}
