/*
 * Contract for a function that works on prefix-keyed external resources: it receives them,
 * computes a final value by iterating map entries, orders keys with a comparator, and updates or
 * merges its external state.
 */
package zalmerio.eye.search.computation.function.externalres;

import java.util.Comparator;

public interface ExternalResourcesFunction {

	public void setExternalResources(SearchDataFunctionExternalResources externalResources);
	public Object doExternalFinal(ExternalResourcesMapIterator finalValues);
	
	public Comparator getExternalKeysComparator();
	public boolean isTotalKey(Object finalValue);
	
	public void updateExternalFromFunctionSerialiaze(SearchDataFunctionExternalResources externalResources) throws Exception;

	public void mergeExternalFunction(SearchDataFunctionExternalResources externalResources) throws Exception;
}
