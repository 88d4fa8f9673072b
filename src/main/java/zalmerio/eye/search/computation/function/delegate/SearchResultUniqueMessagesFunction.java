/*
 * Groups events like its parent, then at the end merges groups whose keys look alike into one
 * group per message pattern. doFinal feeds every key's data to a similarity computation and turns
 * each key's best similarity key into a pattern, with its placeholders replaced by "*". It then
 * merges the group functions under that pattern. The merged map is visible through getGroupByMap
 * only while the parent's doFinal runs.
 */
package zalmerio.eye.search.computation.function.delegate;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import zalmerio.eye.data.util.similarity.data.DataSimilarityComputation;
import zalmerio.eye.data.util.similarity.data.DataSimilarityQuery;
import zalmerio.eye.data.util.similarity.result.SimilarityResult;
import zalmerio.eye.data.util.similarity.result.SimilarityResults;
import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.SearchDataDoFinalRequest;
import zalmerio.eye.search.computation.function.externalres.ExternalResourcesMapIterator;

public class SearchResultUniqueMessagesFunction extends SearchResultGroupByFunction {

	private static final long serialVersionUID = -670317451183104895L;
	/**
	 * Set only for the duration of super.doFinal and cleared afterwards, so at any other time
	 * getGroupByMap returns the parent's grouping.
	 */
	protected Map finalMap = null;
	
	@Override
	public Map getGroupByMap() {
		return finalMap == null ? super.getGroupByMap() : finalMap;
	}

	@Override
	protected boolean isColumnInfoLinkable(SearchComputationColumnInfo columnInfo) {
		return false;
	}
	
	
	
	@Override
	public void doFinal(SearchDataDoFinalRequest request) {
		System.out.println("do final " + request);
		
		Map<SearchResultGroupByValue, SearchDataComputationFunction> groupByMap = super.getGroupByMap();
		DataSimilarityComputation simComputation = new DataSimilarityComputation();
		DataSimilarityQuery q = new DataSimilarityQuery();
		q.setCompareAll(false);
		SimilarityResults results = null;
		
		Map finalMap = new HashMap();
		
		try {
		if (groupByMap != null) {
			for (Iterator<Entry<SearchResultGroupByValue,SearchDataComputationFunction>> iterator = groupByMap.entrySet().iterator(); iterator.hasNext();) {
				Entry<SearchResultGroupByValue, SearchDataComputationFunction> entry = iterator.next();
				SearchResultGroupByValue groupByValue = entry.getKey();
				SearchDataComputationFunction func = entry.getValue();
				if (groupByValue.getData() != null) {
					q.setObj1(groupByValue.getData());
					// Each call is passed the results of the previous call, and its return is
					// kept. The second pass therefore works on results built from every key that
					// has data.
					results = simComputation.computeNewSimiliraty(results, q);
				}
			}
			
			for (Iterator<Entry<SearchResultGroupByValue,SearchDataComputationFunction>> iterator = groupByMap.entrySet().iterator(); iterator.hasNext();) {
				Entry<SearchResultGroupByValue, SearchDataComputationFunction> entry = iterator.next();
				SearchResultGroupByValue groupByValue = entry.getKey();
				SearchDataComputationFunction func = entry.getValue();
				if (groupByValue.getData() != null) {
					q.setObj1(groupByValue.getData());
					SimilarityResult bestResult = simComputation.getBestResult(groupByValue.getData(), results, null);
					if (bestResult != null) {
						Object prefix = null;
						if (groupByValue instanceof SearchResultGroupByPrefixValue)
							prefix = ((SearchResultGroupByPrefixValue)groupByValue).getPrefix();
						String similiraty = bestResult.getSimilarityKey();
						// Placeholders become "*", and stars separated by whitespace collapse into
						// one. For example, "user <NUMBER> <TEXT> failed" becomes "user * *
						// failed" and then "user * failed".
						similiraty = similiraty.replaceAll("<NUMBER>", "*");
						similiraty = similiraty.replaceAll("<TEXT>", "*");
						similiraty = similiraty.replaceAll("\\*\\s+\\*", "*");
						
						
						// The prefix read above is put into the new key, so groups differing
						// only by prefix stay apart.
						if (prefix != null)
							groupByValue = createGroupByValue(prefix, new Object[] {similiraty});
						else
							groupByValue = createGroupByValue(new Object[] {similiraty});
						// Keys with the same pattern and prefix meet here through the key's
						// equals. The first group with a pattern gets a clone of delegateFunction
						// that absorbs its function. Later groups with that pattern merge into the
						// clone.
						SearchDataComputationFunction prevFunc = (SearchDataComputationFunction) finalMap.get(groupByValue);
						if (prevFunc != null) {
							prevFunc.mergeFunction(func);
							func = null;
						} else { // create new function
							prevFunc = (SearchDataComputationFunction)delegateFunction.clone();
							prevFunc.mergeFunction(func);
							func =prevFunc;
						}
					} 
				}
				// A key without data or without a best match keeps its original key and function.
				if (func != null)
					finalMap.put(groupByValue, func);
			}
		}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		// If nothing was collected, this.finalMap stays null and the parent finishes from its own
		// map.
		if (finalMap.size() > 0)
			this.finalMap = finalMap;
		try {
			super.doFinal(request);
		} finally {
			this.finalMap = null;
		}
	}
	
	@Override
	public Object doExternalFinal(ExternalResourcesMapIterator iterator) {
		System.out.println("do external final " + iterator);
		return super.doExternalFinal(iterator);
	}
}
