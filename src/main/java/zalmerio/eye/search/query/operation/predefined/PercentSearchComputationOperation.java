/*
 * Wraps another operation in a percent computation function. updateData parses the trimmed
 * operation text into a delegate operation, or uses a count operation when the text is blank. The
 * percent function then wraps whatever function the delegate creates. Caching and autocomplete are
 * forwarded to the delegate.
 */
package zalmerio.eye.search.query.operation.predefined;

import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.SearchDataComputationPercentFunction;
import zalmerio.eye.search.query.operation.FunctionSearchComputationOperation;
import zalmerio.eye.search.query.operation.SearchComputationOperation;
import zalmerio.eye.search.query.parser.DelegateSearchComplexQueryParser;
import zalmerio.eye.search.query.parser.PositionsQueryMarkeOperation;
import zalmerio.eye.search.query.parser.autocomplete.AutoSuggestionsOperationInfo;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * operation working on percent values
 *
 */
public class PercentSearchComputationOperation extends FunctionSearchComputationOperation {
	private static final long serialVersionUID = 1445157573670946404L;
	
	/**
	 * Set by updateData. While it is null, creation returns null and the cache check falls back to
	 * the parent.
	 */
	protected SearchComputationOperation delegateFunction = null;
	/**
	 * Transient, so after deserialization it is created again on first use.
	 */
	protected transient DelegateSearchComplexQueryParser parser = null;
	
	@Override
	public String getType() {
		return "function";
	}

	@Override
	public void updateData() throws Exception {
		if (operationData != null && operationData.trim().length() > 0) {
			int spacePos = 0;
			// A marker is made only when the operation has a query marker. It starts at 0 and
			// moves past the leading spaces; for example, text "  sum x" shifts it by 2.
			PositionsQueryMarkeOperation positionsMarker = getQueryMarker() == null ? null : new PositionsQueryMarkeOperation(0, getQueryMarker());
			if (positionsMarker != null) {
				spacePos = ZalmerioUtil.getFirstNonEmptyPosition(operationData);
			}
			operationData = operationData.trim();

			if (positionsMarker != null) {
				positionsMarker.setPosition(positionsMarker.getPosition() + spacePos);
			}
			
			if (parser == null){
				parser = new DelegateSearchComplexQueryParser();
			}
			// The trimmed text is parsed, matching the marker position computed above.
			delegateFunction = parser.parseOperation(getUserConxtet(), operationData, operationData.toLowerCase(), positionsMarker, parseOperationRequest);
			
		} else {			
			// Blank or null text defaults the delegate to a count operation.
			delegateFunction = new CountFunctionSearchComputationOperation();
		}
	}

	@Override
	public SearchDataComputationFunction createSearchDataComputationFunction() {
		SearchDataComputationPercentFunction result = null;
		if (delegateFunction != null) {
			SearchDataComputationFunction delFunc = delegateFunction.createSearchDataComputationFunction();
			// When the delegate yields no function, the method returns null instead of an empty
			// percent function.
			if (delFunc != null){
				result = new SearchDataComputationPercentFunction();
				result.setDelegateFunction(delFunc);
			}
		}
		return result;
	}

	
	@Override
	public boolean isOptimizedCached() {
		if (delegateFunction != null){
			return delegateFunction.isOptimizedCached();
		}else{
			return super.isOptimizedCached();
		}
	}
	
	@Override
	public String getCacheKey() {
		// The key is the term plus the delegate key, with a missing delegate adding an empty part.
		// For example, term "t" and delegate key "k" give "t;k".
		return getOperationTerm() + ";" + (delegateFunction == null ? "" : delegateFunction.getCacheKey());
	}

	
	@Override
	public void updateDataAutoSuggestions(AutoSuggestionsOperationInfo suggestionsInfo) {
		String str = suggestionsInfo.getCurrentQuery();
		int position = suggestionsInfo.getCurrentPosition();
		// Leading spaces are stripped and the position is shifted by their count before the query
		// is forwarded.
		int spacePos = ZalmerioUtil.getFirstNonEmptyPosition(str);
		if (spacePos > 0) {
			str = str.substring(spacePos);
			suggestionsInfo.updateCurrentPosition(spacePos);
			suggestionsInfo.setCurrentQuery(str);
			position = suggestionsInfo.getCurrentPosition();			
		}
		if (delegateFunction != null) {
			delegateFunction.updateAutoSuggestions(suggestionsInfo);
		}else{
			if (str.length() == 0) {
				suggestionsInfo.updateFunctions("");														
			} else if (suggestionsInfo.getCurrentPosition() == str.length()) {
				suggestionsInfo.updateFunctions(str);
			} 			
		}		
	}
	

}
