/*
 * Parses a percentile operator's data, a number from 0 to 100 optionally followed by the word
 * upper or lower, and turns it into a SearchResultPercentileFunction. updateData fills percentile
 * and upper. It reports bad input by throwing, or by marking the offending span when a query
 * marker is attached. createSearchDataComputationFunction then reads those two fields. The
 * operation reports view priority and says it changes only the view.
 */
package zalmerio.eye.search.query.operation;

import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.delegate.view.SearchResultPercentileFunction;
import zalmerio.eye.search.query.parser.autocomplete.AutoCompleteSearchQueryMark;
import zalmerio.eye.search.query.parser.autocomplete.AutoSuggestionsOperationInfo;
import zalmerio.eye.util.ZalmerioUtil;

public class PercentileSearchComputationOperation extends SearchComputationOperation {

	private static final long serialVersionUID = 5803443915892916251L;

	/**
	 * -1 means no number has been accepted yet; createSearchDataComputationFunction returns null
	 * while the value is negative.
	 */
	protected double percentile = -1;
	
	protected boolean upper = false;
	
	@Override
	public String getType() {
		return "limit";
	}

	@Override
	public void updateData() throws Exception {
		
		if((operationData != null) && (operationData.length() != 0)){					
			// Taken before trimming, so every mark span is an offset into the trimmed text shifted
			// by this leading amount of the raw data.
			int markerPos = ZalmerioUtil.getFirstNonEmptyPosition(operationData);
			operationData = operationData.trim();
			String ops[] = operationData.split("\\s+");
			
			if(ops.length == 0) {
				throw new Exception("percentile operator missing percentile number (0 - 100)");
			}
		
			// End of the first word, used to size the error mark; for "95 upper" it is 2.
			int index = operationData.indexOf(" ");
			// a single argument spans the whole data
			if(index == -1) {
				index = operationData.length();
			}
			
			try{
				percentile = Double.parseDouble(ops[0]);
				
				if(percentile < 0 || percentile > 100) {
					if(getQueryMarker() ==null) {
						  throw new Exception("percentile operator argument should be a number between 0 to 100");
					} else {
						
						markWithError(markerPos,markerPos + index,operationData.substring(0, index),"percentile operator argument should be a number between 0 to 100");
					}
				}
			}catch(Exception e) {
				// The out-of-range exception thrown just above also lands here, so a parse failure
				// and a range failure end with the same message or mark.
				if(getQueryMarker() ==null) {
					  throw new Exception("percentile operator argument should be a number between 0 to 100");
				} else {
					
					markWithError(markerPos,markerPos + index,operationData.substring(0, index),"percentile operator argument should be a number between 0 to 100");
				}
			}
			
			if(ops.length > 1) {
				String str = ops[1];
				// For "95 upper" this is 3, so the info mark below covers markerPos+3 to
				// markerPos+8.
				index = operationData.indexOf(str);
				
				if(str.equalsIgnoreCase("upper")){
					upper = true;
				}else if(str.equalsIgnoreCase("lower")) {
					upper = false;
				}else if(getQueryMarker() !=null) {
					markWithError(markerPos + index,markerPos + index + str.length(), operationData.substring(index, index + str.length()), "percentile operator argument should use upper/lower");
					// Returning here skips the info mark for a word that has already been marked
					// as an error.
					return;
				}else {
					throw new Exception("percentile operator argument should use upper/lower");
				}
				
				if(getQueryMarker() !=null) {
					markWithInfo(markerPos + index,markerPos + index + str.length(), str, AutoCompleteSearchQueryMark.COMPLEX_SYNTAX_TYPE );
				}
			}

		}else{
			throw new Exception("percentile operator missing percentile number (0 - 100)");
		}
	}
	
	@Override
	public void updateDataAutoSuggestions(
			AutoSuggestionsOperationInfo suggestionsInfo) {
		
		// The true flag skips the number, so upper and lower are offered only once the cursor is
		// past the first word.
		updateLastSyntaxAutoSuggestions(suggestionsInfo, new String[]{"upper","lower"},true);
		
	}
	
	@Override
	public SearchDataComputationFunction createSearchDataComputationFunction() {
		SearchResultPercentileFunction result = null;
		if(percentile >= 0){
			result = new SearchResultPercentileFunction();
			result.setPercentile(percentile);
			result.setUpper(upper);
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

}
