/*
 * Converts between a scheduled operation and a builder that holds one log collection policy id.
 * The constructor reads the id out of the operation's job, and buildXpoSchedOp writes a new job
 * with that id back into the details, tagged with the type "collection".
 */
package zalmerio.eye.logcollection.admin.builders;

import com.zalmerio.logcollection.scheduler.LogCollectionPolicyJob;

import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.scheduler.ui.JobBuilder;

public class LogCollectionPolicyJobBuilder extends JobBuilder{

	/**
	 * Empty string by default, so a builder made with the no-argument constructor builds a job
	 * with "" unless the setter is called.
	 */
	protected String logCollectionPolicyId = "";
	public LogCollectionPolicyJobBuilder() {}
	public LogCollectionPolicyJobBuilder(XpoScheduledOperation op) {
		super(op);
		// The cast throws ClassCastException if the operation's job is not a
		// LogCollectionPolicyJob.
		LogCollectionPolicyJob logCollectionPolicyJob = (LogCollectionPolicyJob)op.getDetails().getXpoJob();
		logCollectionPolicyId = logCollectionPolicyJob.getLogCollectionPolicyId();
	}
	
	@Override
	public XpoScheduledOperation buildXpoSchedOp() {
		XpoScheduledOperation op = super.buildXpoSchedOp();
		// A fresh job replaces whatever job the base operation's details held, so only the policy
		// id carries over into it.
		LogCollectionPolicyJob job = new LogCollectionPolicyJob();
		job.setLogCollectionPolicyId(logCollectionPolicyId);
		op.getDetails().setXpoJob(job);
		op.getDetails().setType("collection");
		return op;
	}
	
	public String getLogCollectionPolicyId() {
		return logCollectionPolicyId;
	}

	public void setLogCollectionPolicyId(String logCollectionPolicyId) {
		this.logCollectionPolicyId = logCollectionPolicyId;
	}
}
