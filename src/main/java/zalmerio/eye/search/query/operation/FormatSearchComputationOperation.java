package zalmerio.eye.search.query.operation;

import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.delegate.view.SearchResultFromatFunction;
import zalmerio.eye.search.query.parser.autocomplete.AutoSuggestionsOperationInfo;

/**
 * <p>
 * Format columns sequence.
 * </p>
 *
 */
public class FormatSearchComputationOperation extends SearchComputationOperation {

	private static final long serialVersionUID = 2356333553751038269L;

	/**
	 * Returns columns format type.
	 * 
	 * @return "format".
	 * 
	 * @see zalmerio.eye.search.query.operation.SearchComputationOperation#getType()
	 */
	public String getType() {
		return "format";
	}
	
	/**
	 * Parses column names.
	 * 
	 * @see zalmerio.eye.search.query.operation.SearchComputationOperation#updateData()
	 */
	public void updateData() throws Exception {
		if (operationData == null || operationData.length() == 0){
			throw new Exception("format operator missing format column names");
		}
		// Columns are parsed from the untrimmed operation data.
		parseColumnNames(operationData);
	}
	
	/**
	 * Auto suggestions column from metadata columns.
	 * 
	 * @See zalmerio.eye.search.query.operation.SearchComputationOperation#updateDataAutoSuggestions(AutoSuggestionsOperationInfo)
	 */
	@Override
	public void updateDataAutoSuggestions(AutoSuggestionsOperationInfo suggestionsInfo) {
		updateColumnsAutoSuggestions(suggestionsInfo);
	}
	
	/**
	 * Creates result format function.
	 * 
	 * @see zalmerio.eye.search.query.operation.SearchComputationOperation#createSearchDataComputationFunction()
	 */
	public SearchDataComputationFunction createSearchDataComputationFunction(){
    	SearchResultFromatFunction result = null;
    	SearchComputationColumnInfo[] columnsGroup = getOperationColumns();
    	// With no columns no format function is created.
    	if (columnsGroup != null && columnsGroup.length > 0){
    		result = new SearchResultFromatFunction();
    		result.setColumns(columnsGroup);
    	}
    	return result;
	}
	
	
	/**
	 * Returns order position priority.
	 * 
	 * @return 30.
	 * 
	 * @see zalmerio.eye.search.query.operation.SearchComputationOperation#getOperationPositionPriority()
	 */
    public int getOperationPositionPriority(){    	
    	return VIEW_POSITION_PROIRITY;
    }

	/**
	 * <p>
	 * Indicating that this operation has no function, but only affect on the data view.
	 * </p>
	 * 
	 * @return always return {@code true}.
	 * 
	 * @see zalmerio.eye.search.query.operation.SearchComputationOperation#isChangesViewOnly()
	 */
	@Override
	public boolean isChangesViewOnly() {
		return true;
	}
}
