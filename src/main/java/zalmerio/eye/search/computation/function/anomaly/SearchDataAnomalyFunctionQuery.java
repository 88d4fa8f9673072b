/*
 * Query type for anomaly computation functions that adds one boolean flag, newData, which starts
 * true and is changed only through its setter.
 */
package zalmerio.eye.search.computation.function.anomaly;

import zalmerio.eye.search.computation.function.SearchDataComputationFunctionQuery;

public class SearchDataAnomalyFunctionQuery extends SearchDataComputationFunctionQuery {
	
	
	protected boolean newData = true;

	public boolean isNewData() {
		return newData;
	}

	public void setNewData(boolean newData) {
		this.newData = newData;
	}


}
