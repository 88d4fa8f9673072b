/*
 * Converts between a scheduled operation and this builder's cuId: the op-taking constructor reads
 * cuId from the operation's CollectionUnitJob, and buildXpoSchedOp takes the base operation,
 * attaches a new CollectionUnitJob carrying cuId and sets its type.
 */
package zalmerio.eye.logcollection.admin.builders;

import com.zalmerio.logcollection.scheduler.CollectionUnitJob;

import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.scheduler.ui.JobBuilder;

public class CollectionUnitJobBuilder extends JobBuilder{
	protected String cuId = "";
	
	public CollectionUnitJobBuilder(){
		
	}
	
	public CollectionUnitJobBuilder(XpoScheduledOperation op){
		super(op);
		CollectionUnitJob cuj = (CollectionUnitJob)(op.getDetails().getXpoJob());
		cuId = cuj.getCuId();
	}	
	
	public XpoScheduledOperation buildXpoSchedOp(){
		XpoScheduledOperation op = super.buildXpoSchedOp();
		CollectionUnitJob job = new CollectionUnitJob();
		job.setCuId(getCuId());
		op.getDetails().setXpoJob(job);
		// Every operation built here is typed "report", whatever the base builder set.
		op.getDetails().setType("report");
		return op;
	}
	public String getCuId() {
		return cuId;
	}
	public void setCuId(String cuId) {
		this.cuId = cuId;
	}
	
	
	
	
}
