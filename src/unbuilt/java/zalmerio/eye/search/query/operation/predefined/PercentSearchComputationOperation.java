/*
 * Percent query operation: updateData parses the operation text into a delegate operation, or uses
 * a count operation when the text is blank, and the other methods wrap or forward to that
 * delegate. The computation function is a percent function around the delegate's function, caching
 * follows the delegate, and the cache key joins this term with the delegate's key.
 * createSearchDataComputationFunction returns null while no delegate is set, so updateData must
 * run first.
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
 * Wrapping function for "%" operation.
 */
public class PercentSearchComputationOperation extends FunctionSearchComputationOperation {
	private static final long serialVersionUID = 1445157573670946404L;

	protected SearchComputationOperation delegateFunction = null;
	
	/**
	 * Created on the first non-blank updateData and reused after that; it is transient, so it is
	 * left out when the operation is serialized.
	 */
	protected transient DelegateSearchComplexQueryParser parser = null;

	@Override
	public String getType() {
		return "function"; //$NON-NLS-1$
	}

	@Override
	public void updateData() throws Exception {
		if ((operationData != null) && (operationData.trim().length() > 0)) {
			int spacePos = 0;
			// Example: for "  sum(x)" with a marker, spacePos is 2, so the marker moves from 0 to
			// 2 and still points at the "s" once the text is trimmed.
			PositionsQueryMarkeOperation positionsMarker = getQueryMarker() == null ? null : new PositionsQueryMarkeOperation(0, getQueryMarker());
			if (positionsMarker != null) {
				spacePos = ZalmerioUtil.getFirstNonEmptyPosition(operationData);
			}

			operationData = operationData.trim();
			
			if (positionsMarker != null) {
				positionsMarker.setPosition(positionsMarker.getPosition() + spacePos);
			}
			
			if (parser == null) {
				parser = new DelegateSearchComplexQueryParser();
			}
			// The trimmed text is parsed so the marker positions match, and the lowercase copy
			// is passed along with it.
			delegateFunction = parser.parseOperation(getUserConxtet(), operationData, operationData.toLowerCase(), positionsMarker);
		} else {
			// Blank text falls back to a count operation as the delegate.
			delegateFunction = new CountFunctionSearchComputationOperation();
		}
		
	}
	
	@Override
	public SearchDataComputationFunction createSearchDataComputationFunction() {
		
		SearchDataComputationPercentFunction result = null;
		if (delegateFunction != null) {
			SearchDataComputationFunction delFunc = delegateFunction.createSearchDataComputationFunction();
			// No wrapper is built when the delegate yields no function.
			if (delFunc != null) {
				result = new SearchDataComputationPercentFunction();
				result.setDelegateFunction(delFunc);
			}
		}
		return result;
	}
	
	
	@Override
	public boolean isOptimizedCached() {
		if (delegateFunction != null) {
			return delegateFunction.isOptimizedCached();
		} else {
			return super.isOptimizedCached();
		}
	}
	
	@Override
	public String getCacheKey() {
		// Example: the term "T" with the delegate key "K" gives "T;K", and without a delegate it
		// gives "T;".
		return getOperationTerm() + ";" + (delegateFunction == null ? "" : delegateFunction.getCacheKey()); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	
	@Override
	public void updateDataAutoSuggestions(AutoSuggestionsOperationInfo suggestionsInfo) {
		String str = suggestionsInfo.getCurrentQuery();
		int position = suggestionsInfo.getCurrentPosition();

		int spacePos = ZalmerioUtil.getFirstNonEmptyPosition(str);
		// Leading whitespace is cut from the query and its length passed to updateCurrentPosition
		// before the delegate or the name suggestions see the text.
		if (spacePos > 0) {
			str = str.substring(spacePos);
			suggestionsInfo.updateCurrentPosition(spacePos);
			suggestionsInfo.setCurrentQuery(str);
			position = suggestionsInfo.getCurrentPosition();
		}
		
		if (delegateFunction != null) {
			delegateFunction.updateAutoSuggestions(suggestionsInfo);
		} else if (str.length() == 0) {
			suggestionsInfo.updateFunctions(""); //$NON-NLS-1$
		} else if (suggestionsInfo.getCurrentPosition() == str.length()) {
			suggestionsInfo.updateFunctions(str);
		}

	}

}
