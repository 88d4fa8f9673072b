/*
 * Provides the end time operation, which adds no argument parsing of its own and creates a new
 * SearchDataComputationEndTimeFunction, with nothing configured on it, on each call.
 */
package zalmerio.eye.search.query.operation.predefined;

import zalmerio.eye.search.computation.function.SearchDataComputationEndTimeFunction;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;

public class EndTimeFunctionSearchComputationOperation  extends  PredefinedFunctionSearchComputationOperation  {

	

	@Override
	public String getType() {	
		return "end time";
	}
	
	@Override
	public SearchDataComputationFunction createSearchDataComputationFunction() {
		SearchDataComputationEndTimeFunction result = new SearchDataComputationEndTimeFunction();		
		return result;
	}
	

	
}
