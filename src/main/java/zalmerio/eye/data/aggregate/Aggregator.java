/*
 * Abstract contract for an aggregator: aggregate a full result, optionally computing a snapshot at
 * the end, compute snapshots on demand, report status, stop, and name its type by key.
 */
package zalmerio.eye.data.aggregate;

import org.apache.log4j.Logger;

import zalmerio.eye.common.JobStatus;

public abstract class Aggregator {
	
	protected Logger log = Logger.getLogger(Aggregator.class);

	public abstract AggregationResult computeSnapShotResult();
    public abstract AggregationResult aggregate(boolean computeSnapShotInTheEnd);
    public abstract JobStatus getStatus();
    public abstract void stopAggregation();

    public abstract String getKey();
}
