/*
 * Carries the parameters for a host measurement computation: computeAlerts reads the step and
 * start time from this query, and on top of ComputationQuery the query also holds a preceding
 * interval and the logic instance to run.
 */
package zalmerio.eye.util.hosts.measurements.computation;

import zalmerio.eye.computation.ComputationQuery;

public class HostMeasurementComputationQuery extends ComputationQuery
{

	private static final long serialVersionUID = 8710794636201678538L;
	protected long precedingInterval;
	protected HostMeasurementComputationLogic hostMeasurementComputationLogic;

	public long getPrecedingInterval()
	{
		return precedingInterval;
	}

	public void setPrecedingInterval(long precedingInterval)
	{
		this.precedingInterval = precedingInterval;
	}

	public HostMeasurementComputationLogic getHostMeasurementComputationLogic()
	{
		return hostMeasurementComputationLogic;
	}

	public void setHostMeasurementComputationLogic(HostMeasurementComputationLogic hostMeasurementComputationLogic)
	{
		this.hostMeasurementComputationLogic = hostMeasurementComputationLogic;
	}

}
