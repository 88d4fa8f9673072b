package zalmerio.eye.search.query.operation.predefined;

import zalmerio.eye.search.query.operation.FunctionSearchComputationOperation;

/**
 * Base class for functions that always use cached data.
 */
public class PredefinedFunctionSearchComputationOperation extends FunctionSearchComputationOperation {
	@Override
	public boolean isOptimizedCached() {
		// Every subclass reports optimized caching unless it overrides this method.
		return true;
	}
}
