/*
 * Carries one block's read results for aggregation, with an optional shared map and a reusable
 * Calendar that getOrCreateReuseCal creates on first use. clone relies on Object.clone, so copies
 * share the results, calendar and map.
 */
package zalmerio.eye.shredder.impl.agg;

import java.util.Calendar;
import java.util.Map;

import zalmerio.eye.shredder.impl.handler.ShredderDataResults;

public class ShredderQueryInfoHandlerAggRequest implements Cloneable {


	/**
	 * Set by mergeConsumers to each block's results in turn, replacing the previous block's.
	 */
	protected ShredderDataResults results;

	protected Calendar reuseCal = null;

	protected Map<String, Object> sharedMap = null;


	public ShredderDataResults getResults() {
		return results;
	}

	public void setResults(ShredderDataResults results) {
		this.results = results;
	}

	@Override
	public ShredderQueryInfoHandlerAggRequest clone() throws CloneNotSupportedException {
		return (ShredderQueryInfoHandlerAggRequest) super.clone();
	}

	public Calendar getReuseCal() {
		return reuseCal;
	}

	public Calendar getOrCreateReuseCal() {
		if (reuseCal == null) {
			reuseCal = Calendar.getInstance();
		}
		return reuseCal;
	}

	public void setReuseCal(Calendar reuseCal) {
		this.reuseCal = reuseCal;
	}

	public Map<String, Object> getSharedMap() {
		return sharedMap;
	}

	public void setSharedMap(Map<String, Object> sharedMap) {
		this.sharedMap = sharedMap;
	}

}
