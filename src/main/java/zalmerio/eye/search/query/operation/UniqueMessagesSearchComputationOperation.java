/*
 * Inherits all of the group-by operator's parsing and settings and overrides only the function it
 * builds, which is a SearchResultUniqueMessagesFunction over the parsed columns.
 */
package zalmerio.eye.search.query.operation;

import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.delegate.SearchResultUniqueMessagesFunction;

public class UniqueMessagesSearchComputationOperation extends GroupBySearchComputationOperation {

	private static final long serialVersionUID = 7970668392986011284L;

	@Override
	public SearchDataComputationFunction createSearchDataComputationFunction() {
		
		SearchResultUniqueMessagesFunction result = null;
		SearchComputationColumnInfo[] columnsGroup = getOperationColumns();
		
		// With no parsed columns, null is returned instead of a function with an empty column set.
		if (columnsGroup != null && columnsGroup.length > 0) {
			
			
			result = new SearchResultUniqueMessagesFunction();
			result.setColumns(columnsGroup);
		}
		
		return result;
	}
	
}
