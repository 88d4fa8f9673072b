package zalmerio.eye.search.query.operation;

import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.delegate.view.SearchResultLimitFunction;
import zalmerio.eye.search.query.parser.autocomplete.AutoCompleteSearchQueryMark;
import zalmerio.eye.search.query.parser.autocomplete.AutoSuggestionsOperationInfo;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * <p>
 * First result computation operation.<Br>
 * Sets view to return only first results.
 * </p>
 */
public class FirstSearchComputationOperation extends SearchComputationOperation {

	private static final long serialVersionUID = 3284448659801801313L;
	
	/**
	 * A value of -1 means no valid limit was parsed, and createSearchDataComputationFunction then
	 * returns null.
	 */
	protected long limit = -1;
	// Limit per for each columns; interval is handled as a special case
	// without column parsing.
	protected boolean foreach = false;

	/**
	 * Gets the first limit.
	 * 
	 * @return "limit".
	 * 
	 * @see zalmerio.eye.search.query.operation.SearchComputationOperation#getType()
	 */
	public String getType() {
		return "limit";
	}	
	
	/**
	 * Gets result limitation.
	 * 
	 * @return {@link SearchResultLimitFunction}.
	 * 
	 * @see zalmerio.eye.search.query.operation.SearchComputationOperation#createSearchDataComputationFunction()
	 */
    public SearchDataComputationFunction createSearchDataComputationFunction(){
    	SearchResultLimitFunction result = null;
    	if (limit >= 0){
    		result = new SearchResultLimitFunction();
    		result.setForward(true);
    		result.setLimitNumber(limit);
    		if (foreach == true){
    			SearchComputationColumnInfo[] columnsGroup = getOperationColumns();
    			result.setForEachColumns(columnsGroup);
    		}
    	}
    	return result;
    }

	/**
	 * Parses the limit number.
	 *  
	 * @see zalmerio.eye.search.query.operation.SearchComputationOperation#updateData()
	 */
	public void updateData() throws Exception {
		if (operationData == null || operationData.length() == 0){
			throw new Exception("first operator missing limitation number");
		}
		
		int markerPos = ZalmerioUtil.getFirstNonEmptyPosition(operationData);
		operationData = operationData.trim();
		// The first space splits the limit number from the "for each" clause; for "10 for each
		// host" the limit is "10".
		int foreachIndex = operationData.indexOf(" ");
		String foreachStr = foreachIndex == -1 ? "" : operationData.substring(foreachIndex);
		int markerPosForEach = ZalmerioUtil.getFirstNonEmptyPosition(foreachStr);
		foreachStr = foreachStr.trim();
		operationData = foreachIndex == -1 ? operationData : operationData.substring(0, foreachIndex);
		try{
			this.limit = Long.parseLong(operationData);
		}catch (Exception e){
			// When a marker is present, a bad number is marked and parsing continues with the
			// limit left at -1.
			if (!isUsingMarker()){
				throw new Exception("first operator argument should be a number");
			}
		    markWithError(markerPos, markerPos+operationData.length(),operationData,"first operator argument should be a number");
		}		
		if (foreachStr != null && foreachStr.length() > 0){
			// Regular list of columns
			if (foreachStr.startsWith("for each ")){
				String cols = foreachStr.substring("for each ".length()).trim();
				this.foreach = true;
				// For "interval" no columns are parsed; foreach is still set and the interval case
				// is handled downstream.
				if (!cols.equalsIgnoreCase("interval")){
					// The offset adds the leading blanks, the split point, the blanks after it and
					// the keyword length, so the marks match the original query.
					parseColumnNames(cols, markerPos + foreachIndex + markerPosForEach + ("for each ").length());
				}
			}
			// Marks syntax
			if (getQueryMarker() != null){
				markWithInfo(markerPos + foreachIndex + markerPosForEach, 
						markerPos + markerPosForEach + foreachIndex + foreachStr.length(), foreachStr, AutoCompleteSearchQueryMark.COMPLEX_SYNTAX_TYPE);
			}
		}
	}
	
	/**
	 * Auto suggestions search for for each columns.
	 * 
	 * @See zalmerio.eye.search.query.operation.SearchComputationOperation#updateDataAutoSuggestions(AutoSuggestionsOperationInfo)
	 */
	@Override
	public void updateDataAutoSuggestions(AutoSuggestionsOperationInfo suggestionsInfo) {
		final String query = suggestionsInfo.getCurrentQuery();
		int searchPosition = suggestionsInfo.getCurrentPosition();
		final int index = query.indexOf("for each ");
		final int len = ("for each ").length();
		// Column suggestions are given only when the cursor is past "for each "; otherwise "for
		// each" itself is suggested.
		if (index != -1 && searchPosition >= index + len){
			try {
				suggestionsInfo.setUseMetaColumns(true);
				suggestionsInfo.updateCurrentPosition(index + len);
				suggestionsInfo.setCurrentQuery(query.substring(index + len));
				updateColumnsAutoSuggestions(suggestionsInfo);
			} finally {
				// The meta column flag is reset in finally so a failed suggestion does not leave
				// it set.
				suggestionsInfo.setUseMetaColumns(false);
			}
		} else {
			updateLastSyntaxAutoSuggestions(suggestionsInfo,new String[]{"for each"},true);
		}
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
	
	/**
	 * return true -- should be limit data before saving to cache.
	 * 
	 * @see zalmerio.eye.search.query.operation.SearchComputationOperation#isLimitData()
	 */
    public boolean isLimitData(){
    	return true;
    }
    
}
