/*
 * Provides the avgif operation: the parent parses columns "query", and each new
 * SearchDataComputationAvgIfFunction receives the query and both column sets through
 * updateColumnIfFunction, so updateData must run first.
 */
package zalmerio.eye.search.query.operation.predefined;

import zalmerio.eye.search.computation.function.SearchDataComputationAvgIfFunction;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;

public class AvgIfFunctionSearchComputationOperation extends ColumnIfFunctionSearchComputationOperation {

	private static final long serialVersionUID = 5075602713548183932L;

	@Override
	public String getType() {	
		return "avgif";
	}
	
	@Override
	public SearchDataComputationFunction createSearchDataComputationFunction() {
		SearchDataComputationAvgIfFunction result = new SearchDataComputationAvgIfFunction();
		updateColumnIfFunction(result);		
		return result;
	}
	
	
}
