/*
 * Runs a search through the shared job queue instead of in this process, and falls back to the
 * inherited in-process search when the queued job stops reporting progress or is rescheduled.
 * executeIndexSearch0 builds a queue job, registers this object as its state listener, submits it
 * and then blocks in waitForFinishedProcess until stateChanged sets completed or the search is
 * cancelled. The listener stores the job's data in jobSearchResult, and the index-search and
 * computation overrides copy its index results and result model into dataResult. Once localMode is
 * set, the search and resume overrides delegate straight to the superclass.
 */
package zalmerio.eye.search.execute;

import zalmerio.config.Configuration;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.common.JobStatusHandler;
import zalmerio.eye.jobs.ZalmeRioJobsManager;
import zalmerio.eye.jobs.builders.ZalmeRioSearchJobBuilder;
import zalmerio.eye.jobs.core.ZalmeRioJobResult;
import zalmerio.eye.jobs.core.ZalmeRioJobStateEvent;
import zalmerio.eye.jobs.core.ZalmeRioJobStateListener;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.search.common.JobSearchDataResult;

public class JobSearchQueryExecuter  extends SearchQueryExecuter implements ZalmeRioJobStateListener {
	/**
	 * Milliseconds without a change in the job's status text before waitForFinishedProcess gives
	 * up on the job and switches to local mode; the default is 5000.
	 */
	protected long TIME_CHANGE_TO_LOCAL = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("jobs.search.timeChangeToLocal", 5000); //5 seconds
	
	
	protected ZalmeRioQueueJob runningJob = null;
	protected JobSearchDataResult jobSearchResult = null;
	/**
	 * Written by stateChanged on the job's side and polled by waitForFinishedProcess to end the
	 * wait.
	 */
	protected boolean completed = false;
	/**
	 * When true, pause stops the queued job rather than suspending it, so a later resume builds a
	 * new job from the start.
	 */
	protected boolean stopJobOnSuspend = true;
	protected boolean localMode = false;
	/**
	 * Set by stateChanged when the job is cancelled for rescheduling; makes the wait loop switch
	 * to local mode at once.
	 */
	protected boolean reschedJob = false;
	protected long lastUpdateJob = -1;
	protected String lastStatus = null;
	@Override
	public void init() {
		super.init();
		// Only UI executers, requester type 1 or execute mode 2 read the configured value (default
		// false); all others keep true, so their jobs are stopped on pause.
		if((getDataRequest() != null) && (isUI() || (getDataRequest().getRequesterType() == 1)|| (getDataRequest().getExecuteMode() == 2))) {
			this.stopJobOnSuspend = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("jobs.search.stopJobOnSuspend", false);
		}
	}
	
	protected void createJobComputation() throws Exception {
		ZalmeRioSearchJobBuilder jobBuilder = new ZalmeRioSearchJobBuilder();
		jobBuilder.setSearchRequest(getDataRequest());
		jobBuilder.setDataGenerationType("manual");
		jobBuilder.setMissFirePolicy(1);
		jobBuilder.setLevel(ZalmeRioQueueJob.USER_JOB_LEVEL);
		this.runningJob = jobBuilder.createZalmeRioQueueJob();
		// The listener is registered before the job is submitted, so a quick completion still
		// reaches stateChanged.
		this.runningJob.addZalmeRioJobStateListener(this);
	}
	
	
	/**
	 * In Job executer the executeSearch -> call the executeIndexSearch with use job queue
	 */	
	public void executeSearch() {
		if(isLocalMode()) {
			super.executeSearch();
			return;
		}
		try {
			addProcessInfo();
			executeIndexSearch();
			// By now the job has produced both parts, so in queue mode this only copies the result
			// model into dataResult.
			executeComputation();
		}catch(Throwable e) {
			log.error("Failed to execute search for " + dataResult.getResultDescription(), e);
			dataResult.setStatus(2);
		}finally {
			removeProcessInfo();
		}
	}
	protected void executeIndexSearch0() {
		if(dataResult == null) {
			createSearchDataResult();
		}
		if(dataRequest == null) {
			return;
		}
		try {
			completed = false;
			reschedJob = false;
			// Clearing the previous data means a job that ends without a result leaves nothing
			// stale to copy.
			this.jobSearchResult = null;
			createJobComputation();
			JobSearchExecuterStatusHandler jobSearchExecuterStatusHandler = new JobSearchExecuterStatusHandler();
			// While waiting, the executer's own status forwards progress from the running job; the
			// finally block removes the handler again.
			this.status.setStatusHandler(jobSearchExecuterStatusHandler);
			if(runningJob != null) {
				ZalmeRioJobsManager.getInstance().addJob(runningJob);
			}
			// False means the wait switched to local mode, so the same search is rerun in this
			// process.
			if(waitForFinishedProcess() == false) {
				if(isLocalMode()) {
					super.executeIndexSearch();
				}
				return;
			}
		}catch(Throwable e) {
			log.error("Failed to execute search for " + dataResult.getResultDescription(), e);
			dataResult.setStatus(2);
		}finally {
			this.status.setStatusHandler(null);
		}
	}
	protected void updateStatusWithRunningJob() {
		ZalmeRioQueueJob runingJob0 = this.runningJob;
		if(runingJob0 != null) {
			JobStatus jobStatus = runingJob0.getJobStatus();
			if(jobStatus != null) {
				this.status.setCurrentStatus(jobStatus.getCurrentStatus());
			}
		}
	}
	
	@Override
	public void executeIndexSearch() throws Exception {
		if(isLocalMode()) {
			super.executeIndexSearch();
			return;
		}
		executeIndexSearch0();
		if(this.jobSearchResult != null) {
			dataResult.setIndexResults(this.jobSearchResult.getIndexResults());
		}
		updateStatusWithRunningJob();
	}
	
	@Override
	public void resumeIndexSearch() throws Exception {
		if(isLocalMode()) {
			super.resumeIndexSearch();
			return;
		}
		if(dataResult != null) {
			dataResult.setIndexResults(null);
			dataResult.setResultModel(null);
			dataResult.setStatus(1);
		}
		boolean runItFromStart0 = true;
		if((runningJob != null) && (this.stopJobOnSuspend == false)){
			runningJob.setResult(null);
			completed = false;
			reschedJob = false;
			try {
				if(runningJob.resumeJob()) {
					runItFromStart0 = false;
					if(this.status != null) {
						JobSearchExecuterStatusHandler jobSearchExecuterStatusHandler = new JobSearchExecuterStatusHandler();
						this.status.setStatusHandler(jobSearchExecuterStatusHandler);
					}
					if(waitForFinishedProcess() == false) {
						if(isLocalMode()) {
							super.resumeIndexSearch();
							return;
						}
					}
					
				}
			}finally {
				this.status.setStatusHandler(null);
			}
			
		}
		if(runItFromStart0) {
			executeIndexSearch0();
		}
		
		if(this.jobSearchResult != null) {
			dataResult.setIndexResults(this.jobSearchResult.getIndexResults());
		}
	}
	
	
	protected boolean waitForFinishedProcess() throws Exception {
		lastUpdateJob = System.currentTimeMillis();
		// This is the executer's own status, whose handler reads the running job's status text.
		JobStatus jobStatus = getStatus();
		if(jobStatus != null) {
			lastStatus = jobStatus.getCurrentStatus();
		}else {
			lastStatus = null;
		}
		// Polls every 10 ms; for example, with the default 5000, a status text that stays the same
		// for more than 5 seconds ends the wait with false, while completion or cancellation ends
		// it with true.
		while((!isCancel) && (!completed)){
			if(this.reschedJob || ((System.currentTimeMillis() - lastUpdateJob) > this.TIME_CHANGE_TO_LOCAL)) {
				this.setLocalMode(true);
				this.status.setStatusHandler(null);
				log.error("UI Jobs allocation change to local mode - not update for more than " + this.TIME_CHANGE_TO_LOCAL + " for " + (dataResult == null ? "" : dataResult.getResultDescription()));
				return false;
			}
			Thread.sleep(10);
			if(!isCancel && !completed) {
				String stat = jobStatus.getCurrentStatus();
				// Strings are compared by reference, so a new String object counts as a change and
				// resets the timer.
				if((stat != null) && (stat != lastStatus)) {
					lastStatus = stat;
					lastUpdateJob = System.currentTimeMillis();
				}
			}
		}
		return true;

	}
	
	@Override
	public void executeComputation() throws Exception {
		if(isLocalMode()) {
			super.executeComputation();
			return;
		}
		if(this.jobSearchResult != null) {
			dataResult.setResultModel(this.jobSearchResult.getResultModel());
		}
		updateStatusWithRunningJob();
	}

	@Override
	public void resumeExecuteComputation() throws Exception {
		if(isLocalMode()) {
			super.resumeExecuteComputation();
			return;
		}
		if(this.jobSearchResult != null) {
			dataResult.setResultModel(this.jobSearchResult.getResultModel());
		}
		updateStatusWithRunningJob();
	}
	


	
	@Override
	public void stateChanged(ZalmeRioJobStateEvent event) {
		// In local mode the job's events only release the wait. A cancel not asked for here while
		// suspension is in use means the job was suspended, so the wait goes on; a reschedule
		// reason also makes the wait fall back to local mode. Otherwise any result data is kept
		// and completed is set.
		ZalmeRioQueueJob job = (ZalmeRioQueueJob)event.getSource();
		if(job != null) {
			if(isLocalMode()) {
				this.completed = true;
				return;
			}
			if(job.isJobCompleted() || (job.getJobState() == ZalmeRioQueueJob.SUSPENDED_JOB_STATE)) {
				if(job.isCanceled() && (!isCancel) && (!this.stopJobOnSuspend)) {
					if((job.getCancelReason() != null) && job.getCancelReason() == ZalmeRioQueueJob.Reason.RESCHED_JOB) {
						this.reschedJob = true;
					}
					return;
				}
				removeProcessInfo();
				if(job.getResult() != null) {
					ZalmeRioJobResult jobResult = job.getResult();
					try {
						// A failed cast is logged and completed is still set, so the wait ends
						// with jobSearchResult unchanged.
						JobSearchDataResult jobDataResult = (JobSearchDataResult)jobResult.getData();
						if(jobDataResult != null) {
							this.jobSearchResult = jobDataResult;
						}
					}catch(Exception e) {
						log.error("JOb search executer failed to load data result", e);
					}
					updateStatusWithRunningJob();
				}
				completed = true;
				
			}
		}
	}
	
	public void stop() {
		super.stop();
		// A finished job is left alone; only a job still running is stopped.
		if((runningJob != null) && (completed == false)) {
			runningJob.stopJob();
		}
	}
	
	public void pause() {
		super.pause();
		if(runningJob != null) {
			if(this.stopJobOnSuspend) {
				runningJob.stopJob();
			}else {
				// If the job cannot be suspended, it is stopped and the executer switches to stop
				// mode for good, so a later resume creates a new job.
				if(runningJob.suspendJob() == false) {
					this.stopJobOnSuspend = true;
					runningJob.stopJob();
				}
			}
		}
	}
	public void dispose() {
		super.dispose();
		runningJob = null;
		this.jobSearchResult = null;
	}
	
	protected JobStatus getRunningJobStatus(){
		// Read into a local, because dispose may set runningJob to null while a status handler is
		// reading it.
		ZalmeRioQueueJob job = runningJob;
		if(job != null) {
			return job.getJobStatus();
		}
		return null;
	}
	/**
	 * Gives the executer's status the running job's progress, and null or 0 when there is no job.
	 */
	class JobSearchExecuterStatusHandler implements JobStatusHandler{

		@Override
		public String getCurrentStatus() {
			JobStatus rn = getRunningJobStatus();
			if(rn != null) {
				return rn.getCurrentStatus();
			}
			return null;
		}

		@Override
		public long getPosition() {
			JobStatus rn = getRunningJobStatus();
			if(rn != null) {
				return rn.getPosition();
			}
			return 0;
		}

		@Override
		public long getTotalSize() {
			JobStatus rn = getRunningJobStatus();
			if(rn != null) {
				return rn.getTotalSize();
			}
			return 0;
		}

		@Override
		public double getPrecentPosition() {
			JobStatus rn = getRunningJobStatus();
			if(rn != null) {
				return rn.getPrecentPosition();
			}
			return 0;
		}
		
	}

	/** Getter for property localMode.
	 *  @return Value of property localMode.
	 */
	public boolean isLocalMode() {
		return localMode;
	}

	/** Setter for property localMode.
	 *  @param localMode New value of property localMode.
	 */
	public void setLocalMode(boolean localMode) {
		this.localMode = localMode;
	}

}
