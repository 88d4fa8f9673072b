package zalmerio.eye.reports.health.ui;

import zalmerio.eye.computation.ComputationResults;

/**
 * Carries the parameters of a dashboard cache update: either a log id set with a time range, a
 * time range alone, or a computation result. Fields not set by the chosen constructor keep their
 * defaults (null sets, -1 times).
 */
public class DashboardUpdateCacheQuery {

	protected java.util.HashSet logsIds = null;
	protected java.util.HashSet hostsIds = null;
	/**
	 * -1 marks a time bound that was never set; the range constructors overwrite both values.
	 */
	protected long startTime = -1, endTime = -1;
	protected ComputationResults computationResults;
	
	/**
	 * Constructs a new <code>DashboardUpdateCacheQuery</code> instance.
	 */
	public DashboardUpdateCacheQuery() {
	}	

	/**
	 * Constructs a new <code>DashboardUpdateCacheQuery</code> instance.
	 * @param logsIds
	 * @param startTime
	 * @param endTime
	 */
	public DashboardUpdateCacheQuery(java.util.HashSet logsIds, long startTime, long endTime) {
		
		// The caller's set is kept by reference, so later changes to it are seen through
		// getLogsIds.
		this.logsIds = logsIds;
		this.startTime = startTime;
		this.endTime = endTime;
	}
	
	/**
	 * Constructs a new <code>DashboardUpdateCacheQuery</code> instance.
	 * @param startTime
	 * @param endTime
	 */
	public DashboardUpdateCacheQuery(long startTime, long endTime) {
		
		this.startTime = startTime;
		this.endTime = endTime;
	}
		
	/**
	 * Constructs a new <code>DashboardUpdateCacheQuery</code> instance.
	 * @param computationResults
	 */
	public DashboardUpdateCacheQuery(ComputationResults computationResults) {
		
		// Only the computation result is set here; log ids, host ids and times stay at their unset
		// defaults.
		this.computationResults = computationResults;
	}
	
	/**
	 * Getter of the property <tt>logsIds</tt>
	 * @return  Returns the logsIds.
	 * 
	 */
	public java.util.HashSet getLogsIds() {
		return logsIds;
	}

	/**
	 * Setter of the property <tt>logsIds</tt>
	 * @param logsIds  The logsIds to set.
	 * 
	 */
	public void setLogsIds(java.util.HashSet logsIds) {
		this.logsIds = logsIds;
	}

	/**
	 * Getter of the property <tt>startTime</tt>
	 * @return  Returns the startTime.
	 * 
	 */
	public long getStartTime() {
		return startTime;
	}

	/**
	 * Setter of the property <tt>startTime</tt>
	 * @param startTime  The startTime to set.
	 * 
	 */
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	/**
	 * Getter of the property <tt>endTime</tt>
	 * @return  Returns the endTime.
	 * 
	 */
	public long getEndTime() {
		return endTime;
	}

	/**
	 * Setter of the property <tt>endTime</tt>
	 * @param endTime  The endTime to set.
	 * 
	 */
	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	/**
	 * Getter of the property <tt>hostsIds</tt>
	 * @return  Returns the hostsIds.
	 * 
	 */
	public java.util.HashSet getHostsIds() {
		// Host ids are assigned only through the setter; no constructor fills them.
		return hostsIds;
	}

	/**
	 * Setter of the property <tt>hostsIds</tt>
	 * @param hostsIds  The hostsIds to set.
	 * 
	 */
	public void setHostsIds(java.util.HashSet hostsIds) {
		this.hostsIds = hostsIds;
	}

	/**
	 * Getter of the property <tt>computationResults</tt>
	 * @return  Returns the computationResults.
	 * 
	 */
	public ComputationResults getComputationResults() {
		return computationResults;
	}
	
	/**
	 * Setter of the property <tt>computationResults</tt>
	 * @param computationResults  The computationResults to set.
	 * 
	 */
	public void setComputationResults(ComputationResults computationResults) {
		this.computationResults = computationResults;
	}
}
