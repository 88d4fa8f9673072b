/*
 * Parses a "last" clause and builds a limit function from it. The clause is a number, optionally
 * followed by "for each" and either a column list or the word interval. updateData fills limit and
 * foreach, and createSearchDataComputationFunction reads them, so it only yields a function after
 * updateData has run. When a query marker is in use, a bad number is marked as an error instead of
 * thrown, and the for-each part is marked as complex syntax. Suggestions offer the keyword until
 * the cursor passes "for each ", then switch to column names.
 */
package zalmerio.eye.search.query.operation;

import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.delegate.view.SearchResultLimitFunction;
import zalmerio.eye.search.query.parser.autocomplete.AutoCompleteSearchQueryMark;
import zalmerio.eye.search.query.parser.autocomplete.AutoSuggestionsOperationInfo;
import zalmerio.eye.util.ZalmerioUtil;

public class LastSearchComputationOperation extends SearchComputationOperation {

	private static final long	serialVersionUID		= 2173789404186349179L;

	/**
	 * -1 means no limit was parsed; while it stays negative createSearchDataComputationFunction
	 * returns null.
	 */
	protected long				limit					= -1;
	

	/**
	 * Set only when the text after the number starts with "for each "; only then does the function
	 * receive the operation columns.
	 */
	protected boolean			foreach					= false;

	@Override
	public String getType() {
		return "limit";
	}

	@Override
	public void updateData() throws Exception {
		if (this.operationData == null || this.operationData.length() == 0) {
			throw new Exception("last operator missing limitation number");
		}

		// Kept as an offset so that mark ranges, computed on the trimmed text, line up with the
		// untrimmed input.
		int markerPos = ZalmerioUtil.getFirstNonEmptyPosition(operationData);
		operationData = operationData.trim();

		// check if there are another groups, using foreach keyword
		int foreachIndex = operationData.indexOf(" ");
		// Everything after the first space is the for-each part; with no space it is empty and the
		// whole text is the number. Example: "5 for each host" gives "5" and " for each host",
		// trimmed to "for each host", columns "host".
		String foreachStr = foreachIndex == -1 ? "" : operationData.substring(foreachIndex);
		
		int markerPosForEach = ZalmerioUtil.getFirstNonEmptyPosition(foreachStr);

		foreachStr = foreachStr.trim();
		operationData = foreachIndex == -1 ? operationData : operationData.substring(0, foreachIndex);

		try {
			this.limit = Long.parseLong(operationData);
		} catch (Exception e) {
			// Without a marker the bad number aborts parsing; with one, limit stays -1 and the
			// for-each part is still processed.
			if(isUsingMarker() == false){
				throw new Exception("last operator argument should be a number");
			}else{
				markWithError(markerPos,markerPos +operationData.length(), operationData, "last operator argument should be a number");
			}
		}

		if (foreachStr != null && foreachStr.length() > 0) {
			// The prefix test is case-sensitive and needs the trailing space; any other text
			// leaves foreach false and is at most marked.
			if (foreachStr.startsWith("for each ")) {
				String cols = foreachStr.substring("for each ".length()).trim();
				this.foreach = true;

				// "interval", in any case, sets foreach but parses no column names.
				if (!cols.equalsIgnoreCase("interval")) {
					//not interval -> columns
					this.parseColumnNames(cols, markerPos+foreachIndex+markerPosForEach+"for each ".length());
				}
			}
			
			if(this.getQueryMarker() != null){
				this.markWithInfo(markerPos+foreachIndex+markerPosForEach,markerPos+markerPosForEach+foreachIndex+foreachStr.length(), foreachStr, AutoCompleteSearchQueryMark.COMPLEX_SYNTAX_TYPE);
			}
		}
	}
	
	@Override
	public void updateDataAutoSuggestions(AutoSuggestionsOperationInfo suggestionsInfo){
		String query = suggestionsInfo.getCurrentQuery();
		int searchPosition = suggestionsInfo.getCurrentPosition();

		// Until the cursor reaches the end of "for each ", only the keyword is suggested. Example:
		// "5 for each ho" with cursor 13 gives index 2, and 2 + 9 = 11 is not past 13, so columns
		// are suggested for "ho".
		int index = query.indexOf("for each ");
		int len ="for each ".length();
		// no foreach part or still closing for each part
		if (index == -1 || searchPosition < index + len) {
			this.updateLastSyntaxAutoSuggestions(suggestionsInfo, new String[] { "for each" }, true);
			return;
		}

		try{
			//support meta columns
			suggestionsInfo.setUseMetaColumns(true);

			
			//change current position
			suggestionsInfo.updateCurrentPosition(index + len);
			// Narrowing the query to the text after the keyword lets column suggestions treat it
			// as a plain column list.
			suggestionsInfo.setCurrentQuery(query.substring(index + len));
			
			this.updateColumnsAutoSuggestions(suggestionsInfo);
		}finally{
			//return to false so others can use it
			suggestionsInfo.setUseMetaColumns(false);
		}
	}

	@Override
	public SearchDataComputationFunction createSearchDataComputationFunction() {
		SearchResultLimitFunction result = null;

		if (this.limit < 0) {
			return result;
		}

		result = new SearchResultLimitFunction();
		result.setForward(false);
		result.setLimitNumber(limit);
		
		if(this.foreach){
			SearchComputationColumnInfo[] columnsGroup = this.getOperationColumns();
			result.setForEachColumns(columnsGroup);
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
	public boolean isLimitData() {
		return true;
	}

}
