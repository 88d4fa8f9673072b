/*
 * Runs a batch of queued jobs as one unit. It drops jobs that are already completed, then builds
 * and initializes an executer for each remaining job and merges each executer's external runner
 * into one shared runner, which runs once. Each job's own runner then receives the shared runner
 * through postRun, and the job executes either directly or through a thread-utilization pool. Jobs
 * whose init fails or throws are handed back to the jobs manager to run on their own. stop() sets
 * a cancel flag that is checked between phases, and the finally block disposes the shared runner
 * and this executer.
 */
package zalmerio.eye.jobs.executers;

import java.util.ArrayList;
import java.util.List;

import zalmerio.config.Configuration;
import zalmerio.eye.jobs.ZalmeRioJobsManager;
import zalmerio.eye.jobs.core.ZalmeRioJobTaskRequest;
import zalmerio.eye.jobs.core.ZalmeRioJobTaskResponse;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobExecuter;
import zalmerio.eye.jobs.executers.externals.ZalmeRioQueueJobExecuterExternalRunner;
import zalmerio.eye.search.common.SearchDataCacheRep;
import zalmerio.eye.shredder.ShredderManager;
import zalmerio.eye.shredder.conf.ShredderConfigurationManager;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.resource.ResourceConsumer;
import zalmerio.eye.util.resource.ThreadsUtilization;
import zalmerio.eye.util.resource.ThreadsUtilizationBuilder;

public class ZalmeRioShredderMultJobExecuter extends ZalmeRioQueueJobExecuter{
	
	public static final String SCHDULED_SHREDDER_GENERATION_TYPE = "scheduled";
	public static final String MANUAL_SHREDDER_GENERATION_TYPE = "manual";
	/**
	 * Key of the job-details entry holding the array of jobs to batch; execute fails with code 2
	 * when it is null or empty.
	 */
	public static final String JOBS_REQUEST_ATT = "jobsRequest";
	public static final String SHREDDER_GENERATION_TYPE_ATT = "shredderDataGenerationType";
	
	/**
	 * Source type picks the resource-consumer property keys and the pool key; an empty value
	 * becomes "default".
	 */
	public static final String SHREDDER_SOURCE_TYPE_ATT = "shredderSourceType";
	/**
	 * Process type only labels the process info: empty gives "SHREDDER", "X" gives "FULL X".
	 */
	public static final String SHREDDER_PROCESS_TYPE_ATT = "shredderProcessType";
	
	/**
	 * Shared runner: a clone of the first successfully initialized job runner, with every later
	 * runner merged into it; it is run once and disposed in execute's finally.
	 */
	protected ZalmeRioQueueJobExecuterExternalRunner externalRunner = null;
	/**
	 * Set only while a pool is being built and run, so that stop() can reach it.
	 */
	protected ThreadsUtilization threadsUtilization = null;
	/**
	 * Set by stop() and read between phases of execute, so cancellation takes effect only at those
	 * checks.
	 */
	protected boolean canceled = false;
	
	public void initTask(ZalmeRioJobTaskRequest req) throws Exception{
		super.initTask(req);
	}

	@Override
	public ZalmeRioJobTaskResponse execute() throws Exception {
		// These casts run before the try block, so an entry of the wrong type throws out of
		// execute instead of returning code 2.
		ZalmeRioQueueJob[] jobs = (ZalmeRioQueueJob[])getDetailsData(JOBS_REQUEST_ATT);
		String type = (String)getDetailsData(SHREDDER_GENERATION_TYPE_ATT);
		String sourceType = (String)getDetailsData(SHREDDER_SOURCE_TYPE_ATT);
		if(StringUtil.isEmpty(sourceType)) {
			sourceType = "default";
		}
		String processType = (String)getDetailsData(SHREDDER_PROCESS_TYPE_ATT);
		
		if(jobs == null || jobs.length == 0) {
			return new ZalmeRioJobTaskResponse(2, "No shredder jobs handler request was supplied");
		}
		if(type == null || type.length() == 0) {
			return new ZalmeRioJobTaskResponse(2, "No shredder type was supplied");
		}
		
		// Completed jobs are skipped; the array is rebuilt only when at least one was dropped, and
		// the new length is used in the process description.
		List<ZalmeRioQueueJob> workingJobs = new ArrayList<>();
		for(ZalmeRioQueueJob job : jobs) {
			if(!job.isJobCompleted()) {
				workingJobs.add(job);
			}
		}
		if(workingJobs.size() != jobs.length) {
			jobs = workingJobs.toArray(new ZalmeRioQueueJob[workingJobs.size()]);
		}
		
		SearchDataCacheRep cacheRep = null;
		JobExecuterProcess executerProcess = new JobExecuterProcess(StringUtil.isEmpty(processType)? "SHREDDER" : "FULL " + processType,
				"Execute shredder " + getJob().getJobName(), "Execute shredder of " + getJob().getJobKey() + " with " + jobs.length + " jobs");
		// Parallel to jobs: a null slot means no executer was created or the job was handed back
		// to the jobs manager.
		ZalmeRioQueueJobExecuter[] executers = new ZalmeRioQueueJobExecuter[jobs.length];
		List<ZalmeRioQueueJobExecuter>  standaloneExecuters = new ArrayList<>();
		
		try {
			boolean needToRun = true;

			if(needToRun){
				executerProcess.addProcessInfo();
				String reuseGroup = null;
				boolean setupFailed = false;
				
				try {
					for(int i=0; i<jobs.length; i++) {
						if(jobs[i] == null) {
							continue;
						}
						// An exception thrown here is outside the per-job try, so it reaches the
						// outer catch and stops setup of all remaining jobs.
						executers[i] = jobs[i].createZalmeRioQueueJobExecuter();
						ZalmeRioQueueJobExecuter executer = executers[i];
						if(executer == null) {
							continue;
						}
						ZalmeRioQueueJobExecuterExternalRunner runner = null;
						try {
							ZalmeRioJobTaskRequest req = new ZalmeRioJobTaskRequest();
			    			req.setJob(jobs[i]);
							// initTask must come before init so that init can read this job's
							// details.
							executer.initTask(req);
							
							ZalmeRioJobTaskResponse res = executer.init();
							// runner is still null at this point, so the log message uses the job
							// key.
							if(res == null || !res.isSuccess()) {
								executers[i] = null;
								standaloneExecuters.add(executer);
								this.log.error("Failed to init job external runner for " + (runner == null ? jobs[i].getJobKey() : runner.getSummary()));
								continue;
							}
							
							// The runner is requested only after init succeeds, because it is
							// built from the state that init prepares.
							runner = executer.getOrCreateExternalRunner();
							if(runner != null) {
								runner.init();
								
								if(externalRunner == null) {
									externalRunner = runner.clone();
								} else {
									externalRunner.merge(runner);
								}
							}
		    			
						} catch (Exception e) {
							this.log.error("Failed to init job external runner for " + (runner == null ? jobs[i].getJobKey() : runner.getSummary()), e);
							// Only the failing job's runner is disposed. The shared merged runner
							// stays in use for the other jobs.
							if(runner != null) {
								runner.dispose();
							}
							// The executer is detached from its runner so that the later postRun
							// loop skips it.
							executer.setExternalRunner(null);
							executers[i] = null;
							standaloneExecuters.add(executer);
						}
					}
				}catch(Exception e) {
					this.log.error("Failed to merge shredder requests", e);
					// suc is derived from this flag, so a setup failure yields code 2 even though
					// the jobs that were set up still run.
					setupFailed = true;
				}
				
				// Failed jobs are queued again as ordinary jobs through the job stored in their
				// request; a request or job that is null is skipped.
				if(standaloneExecuters.isEmpty() == false) {
					for(ZalmeRioQueueJobExecuter standaloneExecuter : standaloneExecuters) {
						ZalmeRioJobTaskRequest req = standaloneExecuter.getReq();
						if(req!=null && req.getJob() != null) {
							ZalmeRioJobsManager.getInstance().addJob(req.getJob());
						}
					}
				}
				
				if(isCanceled()) {
					return new ZalmeRioJobTaskResponse(2, "Canceled operation");
				}
				
				boolean suc = !setupFailed;

				if(externalRunner != null){
					this.externalRunner.setSourceProcessName(getJob().getJobName());
					this.externalRunner.setUpdateResults(false);
					
					try {
						// A failure of the shared run is only logged; the jobs still execute
						// afterwards.
						this.externalRunner.run();
					} catch (Exception e) {
						this.log.error("Failed to run shredder - " + this.externalRunner.getSummary(), e);
					}
				}
					
					boolean isHeavy = this.getJob().isHeavyLevel();
					// Example: a heavy job with source type "default" gives
					// "heavy.shredderjobs.default".
					String consumerKey = (isHeavy? "heavy." : "") + "shredderjobs." + sourceType;
					List<ResourceConsumer> consumers = new ArrayList<>();
					// Pooling needs both the global flag and the per-source flag, and each
					// defaults to true.
					boolean useThreadUtilization = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("resourceConsumer.shredderjobs.enabled", true) &&
							Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("resourceConsumer.shredderjobs." + sourceType + ".enabled", true);
					if(useThreadUtilization && isHeavy) {
						// The heavy-specific flag can only switch pooling off, because its default
						// is the current value.
						useThreadUtilization = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("resourceConsumer.heavy.shredderjobs." + sourceType + ".enabled", useThreadUtilization);
					}
					
					for (int i=0; i<executers.length && !this.isCanceled(); i++) {
						ZalmeRioQueueJobExecuterExternalRunner currExternalRunner = executers[i] == null ? null : executers[i].getExternalRunner();
	        			if(currExternalRunner != null) {
	        				try {
	        					// Each job's runner receives the shared runner so that it can take
	        					// its part of the combined run.
	        					currExternalRunner.postRun(this.externalRunner);
	        				} catch (Exception e) {
								this.log.error("Failed to update executer runner for " + currExternalRunner.getSummary());
							}
						}
	        			// jobs that were handed back to the jobs manager have no executer here
	        			if(executers[i] == null) {
	        				continue;
	        			}
	        			try {
	        				if(useThreadUtilization) {
	        					// With pooling on, jobs are only collected here and run later by
	        					// the pool.
	        					consumers.add(new ZalmeRioJobExecuterResourceConsumer(executers[i]));
	        				} else {
	        					executers[i].execute();
	        				}
	        			}catch (Exception e) {
		        			this.log.error("Failed to execute job " + executers[i].getReq().getJob().getJobKey());
		        		}
	        		}

					if(isCanceled()) {
						return new ZalmeRioJobTaskResponse(2, "Canceled operation");
					}
					
					if(!consumers.isEmpty()) {
						ThreadsUtilizationBuilder builder = new ThreadsUtilizationBuilder(consumerKey, consumers);
	        			threadsUtilization = builder.createThreadsUtilization();
	        			// When the builder returns no pool, the collected jobs run one after
	        			// another in this thread.
	        			if(threadsUtilization != null) {
	        				if(!this.isCanceled()) {
	            				threadsUtilization.run();
	            				// Cleared after the run so that a later stop() does not target a
	            				// finished pool.
	            				threadsUtilization = null;
	            			}
	        			} else {
	        				for (int i=0; i<executers.length && !this.isCanceled(); i++) {
	    	        			if(executers[i] != null) {
	    	        				try {
	    	        					executers[i].execute();
	    	        				}catch (Exception e) {
	    	        					this.log.error("Failed to execute job " + executers[i].getReq().getJob().getJobKey());
	    	    	        		}
	    	        			}
	    	        		}
	        			}
					}
					
					if(isCanceled()) {
						return new ZalmeRioJobTaskResponse(2, "Canceled operation");
					}
				
				if(!suc){
					return new ZalmeRioJobTaskResponse(2, "Shredder running was failed for  " + (this.externalRunner == null ? "N/A" : this.externalRunner.getSummary()));
				}
			}

			return new ZalmeRioJobTaskResponse(1);
		}catch(Throwable e) {
			// Throwable is caught so that Errors also end as a code 2 response with the merged
			// runner's summary.
			String msg ="Failed to execute "+type+" shredder data generation for request "+ (this.externalRunner == null ? "N/A" : this.externalRunner.getSummary());
			this.log.error(msg,e);
			return new ZalmeRioJobTaskResponse(2, msg);
		}finally {
			executerProcess.removeProcessInfo();
			if(cacheRep!=null) {
				cacheRep.clear();
			}
			if(this.externalRunner != null) {
				this.externalRunner.dispose();
			}
			this.dispose();
			
		}
	}
	
	/**
	 * True only when the "gadgets.job.workWithShredder" property (default true) is set and the
	 * shredder configuration is enabled.
	 */
	protected boolean allowToRunExternalInformation(){
		if(Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("gadgets.job.workWithShredder", true)){
			ShredderConfigurationManager shredderConfigurationManager = ShredderManager.getInstance().getConfigurationManager();
			if(shredderConfigurationManager.isEnabled()){
				return true;
			}
		}
		return false;
	}
	

	@Override
	public void stop() throws Exception{
		// The flag is set first so that the execute loops stop at their next check, even while the
		// runner or pool is being stopped.
		this.setCanceled(true);
		if(this.externalRunner != null){
			this.externalRunner.stop();
		}
		// A local copy is taken so that execute clearing the field between the check and the call
		// cannot cause a null dereference.
		ThreadsUtilization threadsUtilization = this.threadsUtilization;
		if(threadsUtilization != null) {
			threadsUtilization.stop();
			threadsUtilization = null;
		}
	}
	
	
	
	@Override
	public void dispose() throws Exception{
		// Only the status handler is detached; the shared runner and the flags keep their values.
		if(status != null){
			status.setStatusHandler(null);
		}
	}
	
	
	public boolean isCanceled() {
		return canceled;
	}

	public void setCanceled(boolean canceled) {
		this.canceled = canceled;
	}
	
	
	
}
