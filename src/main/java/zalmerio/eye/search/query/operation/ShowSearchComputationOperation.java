/*
 * Defines the show operator. updateData parses a non-empty argument into column names, and
 * createSearchDataComputationFunction wraps them in a SearchResultShowFunction.
 * getCacheOperationTerm swaps the first leading time column for ext.time in the term used for
 * caching. The operator has view position priority, only changes the view and needs a query.
 */
package zalmerio.eye.search.query.operation;

import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.delegate.view.SearchResultShowFunction;
import zalmerio.eye.search.query.parser.autocomplete.AutoSuggestionsOperationInfo;

public class ShowSearchComputationOperation extends SearchComputationOperation {

	@Override
	public String getType() {

		return "show";
	}

	@Override
	public void updateData() throws Exception {

		// Null or empty data is rejected, but whitespace-only data passes this check.
		if (operationData == null || operationData.length() == 0) {
			
			throw new Exception(getConstant() + " operator missing groups names");
		}
		
		parseColumnNames(operationData);
	}

	@Override
	public void updateDataAutoSuggestions(AutoSuggestionsOperationInfo suggestionsInfo) {

		updateColumnsAutoSuggestions(suggestionsInfo);
		
	}
	
	@Override
	public SearchDataComputationFunction createSearchDataComputationFunction() {
		
		SearchResultShowFunction result = null;
		SearchComputationColumnInfo[] columnsGroup = getOperationColumns();
		
		// A null or empty column set produces no function; null is returned.
		if (columnsGroup != null && columnsGroup.length > 0) {
			
			
			result = new SearchResultShowFunction();
			result.setColumns(columnsGroup);
		}
		
		return result;
	}
	
	@Override
	public int getOperationPositionPriority() {

		return VIEW_POSITION_PROIRITY;
	}
	
	@Override
	public boolean isChangesViewOnly() {

		return true;
	}
	
	@Override
	public boolean isQueryMandatory() {
		
		return true;
	}
	
	@Override
	public String getCacheOperationTerm() {

		//replace the first time column of the show operator with ext.time for cache
		
		String cacheOperationTerm = operationTerm;
		
		if (cacheOperationTerm != null) {
		
			int index = cacheOperationTerm.indexOf("time ");
			
			// A match counts only when the text before it, trimmed, is empty, is "display" or ends
			// with a comma. For "host, time a" the text before is "host, ", so it becomes "host,
			// ext.time a".
			while (index >= 0) {
				
				String tmp = cacheOperationTerm.substring(0, index);
				
				String tmpTrim = tmp.trim();
				
				if (tmpTrim.length() == 0 || tmpTrim.equals("display") || tmpTrim.endsWith(",")) {
					
					cacheOperationTerm = tmp + "ext.time " + cacheOperationTerm.substring(index + 5);
					
					break;
				
				} else {
					
					// Searching again from index + 5 moves past the rejected match, so a term such
					// as "uptime " cannot match twice.
					index = cacheOperationTerm.indexOf("time ", index + 5);
				}
			}
		}
		
		return cacheOperationTerm;
	}
}
