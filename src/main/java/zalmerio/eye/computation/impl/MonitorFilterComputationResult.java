/*
 * Specializes the log filter result so that created results carry the type "MonitorFilter". It
 * adds copy and merge, which build new instances sharing the log manager, filter collection and
 * health types.
 */
package zalmerio.eye.computation.impl;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.computation.ComputationResults;
import zalmerio.eye.data.filters.FilterCollection;

public class MonitorFilterComputationResult  extends LogFilterComputationResult
{
	public MonitorFilterComputationResult()
	{
		super();
	}

	public MonitorFilterComputationResult(LogBrowsingManager lbm,
			FilterCollection col, String[] healthTypes)
	{
		super(lbm, col, healthTypes);
	}

	protected ComputationResults createResults(long startTime, long endTime, long total, long dataVolume)
	{
		ComputationResults result= super.createResults(startTime, endTime, total, dataVolume);
		result.setType("MonitorFilter");
		return result;
	}
	/**
	 * Copies only the references to the manager, filters and health types. total and dataVolume
	 * are not copied over.
	 */
	public MonitorFilterComputationResult copy() {
    MonitorFilterComputationResult result = new MonitorFilterComputationResult();
    result.lbm = lbm;
    result.col = col;
    result.healthTypes = healthTypes;
    return result;
	}
	/**
	 * A null argument returns this same instance. Otherwise a new instance sums total and
	 * dataVolume, so totals of 10 and 5 give 15, and takes its references from this side.
	 */
	public MonitorFilterComputationResult merge(MonitorFilterComputationResult r) {
		if(r == null)
			return this;
		MonitorFilterComputationResult result = new MonitorFilterComputationResult();
		result.lbm = lbm;
		result.col = col;
		result.healthTypes = healthTypes;
		result.total = total + r.total;
		result.dataVolume = dataVolume + r.dataVolume;
		return result;
	}	
}
