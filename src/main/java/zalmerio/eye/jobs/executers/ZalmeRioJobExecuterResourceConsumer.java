/*
 * Adapts a queue job executer to the resource-consumer contract so it can be run as a consumed
 * resource. run() takes the job from the executer's request; with a job it drives the full
 * lifecycle in execute(), and without one it calls the executer directly. While a job runs, this
 * object listens to the job's state events and forwards stop, suspend and resume to the executer.
 * The job's status is swapped for the executer's status during the run and restored afterwards.
 * The executer reference is cleared when the run ends, so each instance drives one job.
 */
package zalmerio.eye.jobs.executers;

import org.apache.log4j.Logger;

import zalmerio.eye.common.JobStatus;
import zalmerio.eye.jobs.core.ZalmeRioJobExecutionInformation;
import zalmerio.eye.jobs.core.ZalmeRioJobStateEvent;
import zalmerio.eye.jobs.core.ZalmeRioJobStateListener;
import zalmerio.eye.jobs.core.ZalmeRioJobStatistics;
import zalmerio.eye.jobs.core.ZalmeRioJobTaskRequest;
import zalmerio.eye.jobs.core.ZalmeRioJobTaskResponse;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobExecuter;
import zalmerio.eye.system.health.SystemHealthHelper;
import zalmerio.eye.util.resource.ResourceConsumer;
import zalmerio.eye.util.resource.ResourceConsumptionInfo;

public class ZalmeRioJobExecuterResourceConsumer implements ResourceConsumer, ZalmeRioJobStateListener{

	/**
	 * Logger keyed to the runtime class, so subclasses log under their own name.
	 */
	protected Logger log = Logger.getLogger(this.getClass());
	
	/**
	 * Executer being driven; it is set to null in execute()'s finally block, after which run,
	 * stop, dispose and state events do nothing.
	 */
	protected ZalmeRioQueueJobExecuter jobExecuter = null;
	
	public ZalmeRioJobExecuterResourceConsumer() {
		
	}
	
	public ZalmeRioJobExecuterResourceConsumer(ZalmeRioQueueJobExecuter jobExecuter) {
		this.jobExecuter = jobExecuter;
		
	}
	
	@Override
	public void run(ResourceConsumptionInfo info) throws Exception {
		// A missing executer makes run a silent no-op.
		if (jobExecuter != null){

			
			ZalmeRioJobTaskRequest req = jobExecuter.getReq();
			
			// A null request is treated like a request with no job.
			ZalmeRioQueueJob job = req!=null?req.getJob():null;
			
			if (job != null){
				execute(jobExecuter, job);
			
			}else{
				// Without a job there is no lifecycle, timing or state tracking: the executer runs
				// bare.
				jobExecuter.execute();
			}
		}
	}
	
	/**
	 * Checked again before each phase, so a job stopped or completed while the previous phase ran
	 * is not taken further.
	 */
	protected boolean isJobAllowToExecute(ZalmeRioQueueJob job){
		return !job.isStopped() && !job.isJobCompleted();
	}
	
	
	protected void execute(ZalmeRioQueueJobExecuter jobExecuter, ZalmeRioQueueJob job){
		
		// Saved so the finally block can put back the status that is replaced by the executer's
		// status during the run.
		JobStatus origStatus = job.getJobStatus();
			
		try{
			if (log.isDebugEnabled()){
				log.debug("start execute job "+job);
			}
			// Inside the try, so even this early return passes through the finally block and the
			// job still ends in the finish or cancel state.
			if (jobExecuter == null){
				return;
			}
			
			if (!isJobAllowToExecute(job)){
				return;
			}
			
			// Registered before the state changes so stop, suspend and resume events reach
			// stateChanged while the job runs; removed in finally.
			job.addZalmeRioJobStateListener(this);

			
			ZalmeRioJobTaskRequest req = new ZalmeRioJobTaskRequest();
			req.setJob(job);
			

			// Statistics are optional; each timing write is skipped when they are null.
			ZalmeRioJobStatistics statistics = job.getStatistics();
			long start = System.currentTimeMillis();
			
			if (statistics != null){
				statistics.setStartTime(start);
			}
			
			job.setJobState(ZalmeRioQueueJob.INIT_JOB_STATE);
			
			if (!isJobAllowToExecute(job)){
				return;
			}
		
			long end = System.currentTimeMillis();
			
			// Init time spans setting the init state; start is then moved to end so execute time
			// is measured from here, not from the very beginning.
			long initTime = end - start;
			
			if (statistics != null){
				statistics.setInitTime(initTime);
			}
			
			start = end;
			
			// The executer's status object stands in for the job's status while the executer runs.
			JobStatus status = jobExecuter.getStatus();

			if (status != null){
				job.setJobStatus(status);
			}
	
			
			job.setJobState(ZalmeRioQueueJob.STARTED_JOB_STATE);
			
			if (!isJobAllowToExecute(job)){
				return;
			}
			
			
			ZalmeRioJobTaskResponse res = jobExecuter.execute();
			
			end = System.currentTimeMillis();
			
			long executeTime = end - start;
			
			if (statistics != null){
				statistics.setExecuteTime(executeTime);
			}
			
			ZalmeRioJobExecutionInformation executionInformation = job.getExecutinInformation();
			
			if (executionInformation != null){
				
				// Result type 2 is the code the executers here return alongside a failure message;
				// it is mapped to FAIL and the message kept as the reason.
				if (res != null && res.getResultType() == 2){
					executionInformation.setResultType(ZalmeRioJobExecutionInformation.FAIL);
					if (res.getMessage() != null){
						executionInformation.setFailureReason(res.getMessage());
					}
				}else{
					executionInformation.setResultType(2);
					executionInformation.setFailureReason(null);
				}
			}
			
		}catch(Throwable e){
			log.error("Failed to execute job "+job, e);
			
			ZalmeRioJobExecutionInformation executionInformation = job.getExecutinInformation();
			
			if (executionInformation != null){
				executionInformation.setResultType(ZalmeRioJobExecutionInformation.FAIL);
				if (e.getMessage() != null){
					executionInformation.setFailureReason(e.getMessage());
				}
			}
		}finally{
			// A job stopped during the run ends as cancelled and skips the health update; every
			// other outcome, including the early returns, ends as finished.
			job.removeZalmeRioJobStateListener(this);
			if (job.isStopped()){
				job.setJobState(ZalmeRioQueueJob.CANCEL_JOB_STATE);
			}else{
				job.setJobState(ZalmeRioQueueJob.FINISH_JOB_STATE);
				SystemHealthHelper.updateJobInfo(job);
			}
			
			job.setJobStatus(origStatus);
			
			// Clears the field, not the parameter, so later stop or dispose calls on this consumer
			// no longer reach the executer.
			jobExecuter = null;
		}
		
	}

	@Override
	public void stateChanged(ZalmeRioJobStateEvent event) {
		int newState = event.getNewState();
		
		if (newState == ZalmeRioQueueJob.STOP_JOB_STATE){
			ZalmeRioQueueJobExecuter executer = this.getJobExecuter();
			if (executer != null){
				try {
					executer.stop();
				}catch(Exception e){
					log.error("Failed to stop executer ", e);
				}
			}
		}
		
		else if (newState == ZalmeRioQueueJob.SUSPEND_JOB_STATE){
			ZalmeRioQueueJobExecuter executer = this.getJobExecuter();
			if (executer != null){
				try {
					executer.suspend();
				}catch(Exception e){
					log.error("Failed to stop executer ", e);
				}
			}
		}
		
		else if (newState == ZalmeRioQueueJob.RESUME_JOB_STATE){
			ZalmeRioQueueJobExecuter executer = this.getJobExecuter();
			if (executer != null){
				try {
					executer.resume();
				}catch(Exception e){
					log.error("Failed to resume executer ", e);
				}
			}
		}
	}

	@Override
	public void stop() {
		if (jobExecuter != null){
			try {
				jobExecuter.stop();
			}catch(Exception e){}
		}
	
	}
	
	

	@Override
	public void dispose() {
		if (jobExecuter != null){
			try {
				jobExecuter.dispose();
			}catch(Exception e){}
		}
	}

	public ZalmeRioQueueJobExecuter getJobExecuter() {
		return jobExecuter;
	}

	public void setJobExecuter(ZalmeRioQueueJobExecuter jobExecuter) {
		this.jobExecuter = jobExecuter;
	}

}
