/*
 * Start time query function: it builds a start time computation function with no operation columns
 * and, through its parent, always reports itself as optimized cached.
 */
package zalmerio.eye.search.query.operation.predefined;

import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.SearchDataComputationStartTimeFunction;

/**
 * Computes first log time.
 */
public class StartTimeFunctionSearchComputationOperation extends PredefinedFunctionSearchComputationOperation {

	@Override
	public String getType() {
		return "start time"; //$NON-NLS-1$
	}

	@Override
	public SearchDataComputationFunction createSearchDataComputationFunction() {
		SearchDataComputationStartTimeFunction result = new SearchDataComputationStartTimeFunction();
		return result;
	}
}
