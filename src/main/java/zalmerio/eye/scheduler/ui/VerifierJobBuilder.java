package zalmerio.eye.scheduler.ui;

import java.util.Date;
import java.util.List;

import org.quartz.Trigger;

import zalmerio.eye.scheduler.VerifierJob;
import zalmerio.eye.scheduler.XpoCronTrigger;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.verifiers.VerifierManager;

/**
 * A job builder for UI managment of verifier jobs.
 * 
 */
public class VerifierJobBuilder extends JobBuilder {

	public String verifierId;
	
	/**
	 * Determines whether or not the run() method of this job also creates tasks
	 * or not
	 */
	public boolean generateTasks = true;
	
	/**
	 * Determines whether or not the method of this job also creates child tasks
	 * that are associated with this job
	 */
	public boolean generateChildTasks = true;

	public VerifierJobBuilder() {

	}

	public VerifierJobBuilder(XpoScheduledOperation op) {
		super(op);
		VerifierJob acj = (VerifierJob) op.getDetails().getXpoJob();
		verifierId = acj.getVerifierId();
		
		setGenerateTasks(acj.isGenerateTasks());
		setGenerateChildTasks(acj.isGenerateChildTasks());
	}

	public void setVerfierId(String verifId) {
		verifierId = verifId;
	}

	public String getVerfierId() {
		return verifierId;
	}

	public XpoScheduledOperation buildXpoSchedOp() {
		
		XpoScheduledOperation op = super.buildXpoSchedOp();
		
		VerifierJob job = new VerifierJob();
		job.setVerifierId(getVerfierId());
		
		job.setGenerateTasks(isGenerateTasks());
		job.setGenerateChildTasks(isGenerateChildTasks());
		
		op.getDetails().setXpoJob(job);
        op.getDetails().setType("verifier");
		return op;
	}
	
	protected void updateSchedulerTriggers(List triggers) {
		if( triggers != null ){
			Trigger trigger = null;
			XpoCronTrigger cronTrigger = null;
			// Triggers that are not XpoCronTrigger are left as they are.
			for(int j=0; j < triggers.size(); j++){
				trigger = (Trigger)triggers.get(j);
				if( trigger instanceof XpoCronTrigger ){
					cronTrigger = (XpoCronTrigger)trigger;
					
					// set the start time to the next fire time after the current time
					// and apply the monitors misfire instruction
					Date startTime = cronTrigger.getFireTimeAfter( new Date() );
					cronTrigger.setStartTime(startTime);
					
					cronTrigger.setMisfireInstruction( VerifierManager.MONITORS_MISFIRE_INSTRUCTION );
				}
				
			}//for
		}//if
	}
	
	public boolean isGenerateChildTasks() {
		return generateChildTasks;
	}

	public void setGenerateChildTasks(boolean generateChildTasks) {
		this.generateChildTasks = generateChildTasks;
	}

	public boolean isGenerateTasks() {
		return generateTasks;
	}

	public void setGenerateTasks(boolean generateTasks) {
		this.generateTasks = generateTasks;
	}

}
