/*
 * Collects values into a HashSet, so repeats collapse and the comma-joined result lists each
 * distinct value once.
 */
package zalmerio.eye.search.computation.function.collections;

import java.util.Collection;
import java.util.HashSet;

public class SearchDataComputationSetFunction extends SearchDataComputationCollectionFunction
{

	private static final long serialVersionUID = -2126330351484674125L;

	
	@Override
	protected Collection createCollection()
	{
		return new HashSet<>();
	}
}
