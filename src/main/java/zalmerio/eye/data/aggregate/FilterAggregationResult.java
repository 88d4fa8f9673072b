/*
 * Holds per-filter aggregation data in a map keyed by filter id, together with start and end times
 * that stay 0 until set.
 */
package zalmerio.eye.data.aggregate;

import java.util.HashMap;

public class FilterAggregationResult  extends AggregationResult {
	private static final long serialVersionUID = 8992267043202357026L;
	
	
	/**
	 * Filter id to the AggregationResultData aggregated for it.
	 */
	protected HashMap resultData = new HashMap();
	
	
	protected long startTime = 0;
	protected long endTime = 0;
	

	public FilterAggregationResult() {

	}

	public FilterAggregationResult(String type) {
		super(type);

	}

	public AggregationResultData getResultData(String filterId)
	{
		return (AggregationResultData)resultData.get(filterId);
	}
	
	public void removeResultData(String filterId)
	{
		resultData.remove(filterId);
	}

	/**
	 * With createEmpty, a missing id yields a new empty AggregationResultData that is not stored,
	 * so each such call returns a different object.
	 */
	public AggregationResultData getResultData(String filterId,boolean createEmpty)
	{
		AggregationResultData result = (AggregationResultData)resultData.get(filterId);
		if(createEmpty && result==null) result = new AggregationResultData();
		return result;
	}
	
	/**
	 * Returns a snapshot array of the ids; HashMap gives them no defined order.
	 */
	public String[] getResultDataKeys()
	{
		return (String[])resultData.keySet().toArray(new String[resultData.size()]);
	}
	
	/**
	 * Replaces any data already stored under filterId.
	 */
	public void put(String filterId,AggregationResultData _resultData)
	{
		resultData.put(filterId, _resultData);
	}
	
	
	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}
	

}
