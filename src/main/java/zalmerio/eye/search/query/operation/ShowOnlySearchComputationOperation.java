/*
 * Defines the showOnly operator. updateData rejects empty data and parses it as column names, and
 * createSearchDataComputationFunction hands those columns to a SearchResultShowOnlyFunction.
 * getCacheOperationTerm rewrites the operator term for cache use. The operator reports view
 * position priority, changes only the view and requires a query.
 */
package zalmerio.eye.search.query.operation;

import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.delegate.view.SearchResultShowOnlyFunction;
import zalmerio.eye.search.query.parser.autocomplete.AutoSuggestionsOperationInfo;

public class ShowOnlySearchComputationOperation extends SearchComputationOperation {

	@Override
	public String getType() {

		return "showOnly";
	}

	@Override
	public void updateData() throws Exception {

		// Null or zero-length data fails before parsing; whitespace-only data is not caught here
		// and goes on to parseColumnNames.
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
		
		SearchResultShowOnlyFunction result = null;
		SearchComputationColumnInfo[] columnsGroup = getOperationColumns();
		
		// Without parsed columns no function is built, and callers get null.
		if (columnsGroup != null && columnsGroup.length > 0) {
			
			
			result = new SearchResultShowOnlyFunction();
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
			
			// Each "time " match is replaced only if it starts a column: it must have nothing
			// before it, only "display", or a comma. For "uptime x", "time " is found at index 2
			// with "up" before it, so the search resumes at 7 and nothing changes.
			while (index >= 0) {
				
				String tmp = cacheOperationTerm.substring(0, index);
				
				String tmpTrim = tmp.trim();
				
				if (tmpTrim.length() == 0 || tmpTrim.equals("display") || tmpTrim.endsWith(",")) {
					
					// Adding 5 skips the five characters of "time ", whose space the replacement
					// supplies. For "display time host" the result is "display ext.time host", and
					// the loop ends at the first replacement.
					cacheOperationTerm = tmp + "ext.time " + cacheOperationTerm.substring(index + 5);
					
					break;
				
				} else {
					
					index = cacheOperationTerm.indexOf("time ", index + 5);
				}
			}
		}
		
		
		return cacheOperationTerm;
	}
}
