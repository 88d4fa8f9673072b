package zalmerio.eye.scheduler.ui;

import zalmerio.eye.scheduler.ActionJob;
import zalmerio.eye.scheduler.XpoScheduledOperation;

/**
 * A job builder for UI managment of action jobs. It stores the actionId of the Action that we need to schedule, and builds a scheduled operation from it.
 * 
 */
public class ActionJobBuilder extends JobBuilder {

	public String actionId;

	public ActionJobBuilder() {

	}

	public ActionJobBuilder(XpoScheduledOperation op) {
		super(op);
		// Requires details holding an ActionJob; any other job type throws ClassCastException.
		ActionJob acj = (ActionJob) op.getDetails().getXpoJob();
		actionId = acj.getActionId();
	}

	public void setActionId(String actionId) {
		this.actionId = actionId;
	}

	public String getActionId() {
		return actionId;
	}

	public XpoScheduledOperation buildXpoSchedOp() {
		XpoScheduledOperation op = super.buildXpoSchedOp();
		ActionJob job = new ActionJob();
		job.setActionrId(getActionId());
		op.getDetails().setXpoJob(job);
		// The type tag for action jobs is "op", not "action".
		op.getDetails().setType("op");
		return op;

	}
}
