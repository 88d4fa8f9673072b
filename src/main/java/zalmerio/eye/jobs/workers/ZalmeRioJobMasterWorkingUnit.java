/*
 * Represents one remote worker on the master side. It registers with the input queues, keeps the
 * thread capacity the worker reports, and moves jobs between the queues and that worker. Queue
 * threads call getNextResuest to see whether the worker has free slots, then call addWorkingJob to
 * hand it a job, which waits in waitingJobs until getWaitingJobs drains it. Each worker message
 * goes through updateClientJobs, which applies reported state changes, frees the slots of finished
 * jobs, sets the resource limits on the first message and passes jobs the worker created to the
 * jobs manager. Local state changes reach the worker as queued actions through stateChanged and
 * addStopJob, and workingJobsMap, waitingJobs, jobsToLevels and workingResources are shared under
 * resourcesLock.
 */
package zalmerio.eye.jobs.workers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import zalmerio.config.Configuration;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.jobs.ZalmeRioJobsManager;
import zalmerio.eye.jobs.admin.ZalmeRioJobsAddWorkerRequest;
import zalmerio.eye.jobs.admin.ZalmeRioJobsRemoveWorkerRequest;
import zalmerio.eye.jobs.config.ZalmeRioJobsConfiguration;
import zalmerio.eye.jobs.core.ZalmeRioJobStateEvent;
import zalmerio.eye.jobs.core.ZalmeRioJobStateListener;
import zalmerio.eye.jobs.core.ZalmeRioJobStatistics;
import zalmerio.eye.jobs.core.ZalmeRioJobsQueueRequest;
import zalmerio.eye.jobs.core.ZalmeRioQueueGroupJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.jobs.util.ZalmeRioJobRunnableFactory;
import zalmerio.eye.jobs.util.ZalmeRioJobThreadsUtilization;
import zalmerio.eye.jobs.util.ZalmeRioThreadsUtilzationRunnable;
import zalmerio.eye.jobs.workers.com.client.messaging.ZalmeRioJobWorkerMessage;
import zalmerio.eye.jobs.workers.com.client.messaging.ZalmeRioJobWorkingStateEvent;
import zalmerio.eye.jobs.workers.com.client.messaging.ZalmeRioJobWorkingStatusEvent;
import zalmerio.eye.system.health.SystemHealthHelper;
import zalmerio.eye.system.health.SystemHealthProcessingStatus;

public class ZalmeRioJobMasterWorkingUnit extends ZalmeRioJobMasterAbstractWorkingUnit implements ZalmeRioJobRunnableFactory, ZalmeRioJobStateListener {

  protected ZalmeRioJobThreadsUtilization threadsUtilization = null;
  protected ZalmeRioJobThreadsUtilization storeCollectionThreadsUtilization  = null;
  
  /**
   * Jobs accepted by addWorkingJob and not yet collected through getWaitingJobs; guarded by
   * resourcesLock.
   */
  protected ArrayList waitingJobs = new ArrayList();
  /**
   * Maps a job id to the level whose slots addWorkingJob reserved, so updateClientJobs can release
   * that same level once the job completes; stand-alone child jobs have no entry here.
   */
  protected HashMap jobsToLevels = new HashMap();
  
  protected HashMap<String,ZalmeRioQueueJob> standAloneJobs = new HashMap<String,ZalmeRioQueueJob>();
  
  protected int maxNumberOfCollection = -1;
  protected int maxNumberOfUserJobs = -1;

  /**
   * Latest health status sent by the worker; it is replaced on every message and read in validate.
   */
  protected SystemHealthProcessingStatus status = null;

  
  
  /**
   * Thread that is applying worker-reported changes in updateClientJobs; stateChanged ignores
   * events raised on that thread, so the worker's own changes are not sent back to it.
   */
  protected Thread updatingThread = null;
  
  @Override
  public void init() throws Exception {
    super.init();
    
    workerTimestamp = System.currentTimeMillis();
    
    // Runs the master working runnables built by createNewRunnable.
    threadsUtilization = new ZalmeRioJobThreadsUtilization("ZalmeRioMasterWorkingExecuters",this, 1, 1);
    threadsUtilization.init();
    
    // The store runnable pool exists only when a store input queue was set before init.
    if(this.storeInputQueue != null){
      storeCollectionThreadsUtilization = new ZalmeRioJobThreadsUtilization("ZalmeRioMasterStoreWorkingExecuters", new MasterStoreCollectionJobRunnableFactory(), 1, 1);
      storeCollectionThreadsUtilization.init();
    }
    
    // Registers this worker with each queue so it can be offered jobs; dispose sends the matching
    // remove request.
    if(inputQueue != null){
      ZalmeRioJobsAddWorkerRequest request = new ZalmeRioJobsAddWorkerRequest();
      request.setWorkerId(getId());
      inputQueue.doAdminRequest(request);
    }
    
    if(storeInputQueue != null){
      ZalmeRioJobsAddWorkerRequest request = new ZalmeRioJobsAddWorkerRequest();
      request.setWorkerId(getId());
      storeInputQueue.doAdminRequest(request);
    }

  }
  
  
  
  public void start() throws Exception {
    super.start();
    threadsUtilization.start();
    if(storeCollectionThreadsUtilization != null){
      storeCollectionThreadsUtilization.start();
    }
    // Counts the start as the first contact, so validate measures the silence timeout from here;
    // while lastAccessed stays -1, validate accepts the worker without checks.
    lastAccessed = System.currentTimeMillis();
  }


  public boolean validate() {
    
    if(lastAccessed != -1){
      // The worker counts as lost when no message has arrived for longer than
      // unreachedMessagesTime; for example, with a limit of 60000 ms and the last message 61000 ms
      // ago, validate returns false.
      if(System.currentTimeMillis() - lastAccessed > unreachedMessagesTime){
        return false;
      }
      
      if(status != null) {
        if(status.getMemoryStatus() == 4 || status.getCpuLoadStatus() == 4) {
          // stop jobs
          System.out.println("stop jobs");
          
        }
      }
      
      // The snapshot is taken under the lock so that the scan and the stop actions can run without
      // holding resourcesLock.
      ArrayList<ZalmeRioQueueJob> list = new ArrayList<ZalmeRioQueueJob>();
      
      synchronized(resourcesLock){
        list.addAll(workingJobsMap.values());
      }
      
      // A non-positive value, which is the default, turns the limit off; otherwise each incomplete
      // job whose recorded working time exceeds it gets a stop action, and gets one again on each
      // later call while it stays incomplete in the map.
      long maxWorkingTimeForStop = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("jobs.master.maxWorkingTimeForStop",-1);
      if(maxWorkingTimeForStop > 0){
        for (ZalmeRioQueueJob job : list) {
          if(!job.isJobCompleted()){
            ZalmeRioJobStatistics stat = job.getStatistics();
            if(stat != null){
              long workingTime = stat.getWorkingTime();
              if(workingTime > maxWorkingTimeForStop){
                addStopJob(job, ZalmeRioQueueJob.Reason.LONG_EXECUTION);
              }
            }
          }
        }
      }
    }

    return true;
  }


  /**
   * Does not change the job locally; it queues a state event asking the worker to move the job
   * from its current state to the stop state, and the event carries the reason.
   */
  protected void addStopJob(ZalmeRioQueueJob zalmeRioQueueJob, ZalmeRioQueueJob.Reason cancelReason) {
    ZalmeRioJobWorkingStateEvent stateEvent = new ZalmeRioJobWorkingStateEvent(zalmeRioQueueJob.getJobId(),zalmeRioQueueJob.getJobState(),ZalmeRioQueueJob.STOP_JOB_STATE);
    stateEvent.setCancelReason(cancelReason);
    addJobsAction(stateEvent);
    
  }



  /**
   * Sends a stop action for every job in a snapshot of workingJobsMap, all with the given reason.
   */
  protected void stopJobs(ZalmeRioQueueJob.Reason reason) {
    ArrayList<ZalmeRioQueueJob> list = new ArrayList<ZalmeRioQueueJob>();
    synchronized(resourcesLock){
      list.addAll(workingJobsMap.values());
    }
    Iterator<ZalmeRioQueueJob> iterator = list.iterator();
    while(iterator.hasNext()) {
      ZalmeRioQueueJob zalmeRioQueueJob = iterator.next();
      addStopJob(zalmeRioQueueJob, reason);
    }
  }


  public void dispose() {
    super.dispose();
    
    if(threadsUtilization != null){
      threadsUtilization.dispose();
    }
    
    if(storeCollectionThreadsUtilization != null){
      storeCollectionThreadsUtilization.dispose();
    }
    
    // The remove request carries the jobs still waiting to be sent and the jobs that are running,
    // so the queues can take them back.
    ZalmeRioJobsRemoveWorkerRequest request = new ZalmeRioJobsRemoveWorkerRequest();
    synchronized(resourcesLock){
      request.setWorkerId(getId());
      request.addWaitingJobs(waitingJobs);
      request.addWorkingJobs(workingJobsMap.values());
      
      Iterator<ZalmeRioQueueJob> iterator = workingJobsMap.values().iterator();
      while (iterator.hasNext()) {
        ZalmeRioQueueJob job = iterator.next();
        // Detaching the listener stops later state changes of these jobs from queuing actions for
        // a disposed worker.
        job.removeZalmeRioJobStateListener(this);
      }

      waitingJobs.clear();
      workingJobsMap.clear();
      // With no resources, getNextResuest returns null, so no new request is issued for this
      // worker.
      workingResources = null;
    }
    
    // Sent after the lock is released.
    if(inputQueue != null){
      inputQueue.doAdminRequest(request);
    }
    
    if(storeInputQueue != null){
      storeInputQueue.doAdminRequest(request);
    }
    
  }
  
  public ZalmeRioThreadsUtilzationRunnable createNewRunnable() {
    ZalmeRioJobMasterWorkingRunnable workingRunnable = new ZalmeRioJobMasterWorkingRunnable(this);    
    return workingRunnable;
  }

  /**
   * Returns a request only when the worker has a free slot at some level, a free store collection
   * slot or a free user slot; for example, waiting levels {0, 2, 1} give level 1 and a request,
   * while all zeros with no other free slots give null.
   */
  public ZalmeRioJobsQueueRequest getNextResuest() {
    
    // Cheap check without the lock; it is repeated inside the lock because dispose can clear the
    // resources in between.
    if(workingResources == null ) {
      return null;
    }
    
    synchronized(resourcesLock){
      
      if(workingResources == null){
        return null;
      }
      
      ZalmeRioJobsQueueRequest req = new ZalmeRioJobsQueueRequest();
      int[] waitingLevels = workingResources.getWaitingThreadsByLevels();
      int jobLevel = -1;
      for (int i = 0; i < waitingLevels.length; i++) {
        if(waitingLevels[i] > 0){
          jobLevel = i;
          break;
        }
      }
      
      int waitingCollection = workingResources.getWaitingStoreCollectionThreads();
      
      if(jobLevel >= 0 || waitingCollection > 0 || workingResources.getWaitingUserThreads() > 0){
        req.setWorkerResources(workingResources);
        req.setWorkerId(getId());
        return req;
      }
    }

    return null;
  }

  /**
   * Returns false only when the unit is already cancelled, and true otherwise; that includes group
   * jobs with no executer, which are ended at once without being tracked.
   */
  public boolean addWorkingJob(ZalmeRioQueueJob job, int level) throws Exception {
    
    ZalmeRioQueueJob origJob = job;
    if(job instanceof ZalmeRioQueueGroupJob) {
      if(!job.hasJobExecuter()) {
        if(job.isStopped()){
          job.setJobState(ZalmeRioQueueJob.CANCEL_JOB_STATE);
        } else {
          job.setJobState(ZalmeRioQueueJob.FINISH_JOB_STATE);
          SystemHealthHelper.updateJobInfo(job);
        }
        return true;
      }
      try{
        ZalmeRioQueueGroupJob groupJob  = ((ZalmeRioQueueGroupJob)job);
        // only group jobs that are not stand-alone are copied into a simple job
        if(!groupJob.isStandAlone()) {
            // The copy is what gets queued for the worker, while the original group still gets the
            // listener and the slot reservation below; if copying fails, the error is logged and
            // the group itself is queued.
            job = groupJob.createSimpleQueueJob();
        }
      }catch(Exception e){
        log.error("Unable to clone job group " + job,e);
      }
    }
    
    synchronized(resourcesLock){
      
      if(isCancel()){
        return false;
      }
      
      waitingJobs.add(job);
      // A negative level is reserved at level 0.
      if(level < 0){
        level = 0;
      }
      
      jobsToLevels.put(job.getJobId(), new Integer(level));
      origJob.addZalmeRioJobStateListener((ZalmeRioJobStateListener)this);  
      // Moves the job's thread weight from waiting to working at this level and records the job in
      // workingJobsMap; this does nothing before the first worker message sets workingResources.
      updateWorkingThread(origJob, level);
      
      // add the stand-alone group's child jobs to the map
      if(job instanceof ZalmeRioQueueGroupJob) {
        ZalmeRioQueueGroupJob groupJob  = ((ZalmeRioQueueGroupJob)job);
        if(groupJob.isStandAlone()) {
            ArrayList jobsList  = groupJob.getJobsList();
            if(jobsList != null) {
              Iterator childIterator = jobsList.iterator();
              while(childIterator.hasNext()) {
                ZalmeRioQueueJob queueJob = (ZalmeRioQueueJob) childIterator.next();
                if(!queueJob.isJobStarted() && !queueJob.isCanceled() && !queueJob.isIgnored()){
                  queueJob.addZalmeRioJobStateListener(this);
                  workingJobsMap.put(queueJob.getJobId(), queueJob);
                }
              }
            }
        }
      }
    }

    return true;
  }



  /**
   * Called for every worker message; any message refreshes lastAccessed, which validate uses as
   * the heartbeat.
   */
  @Override
  public void updateClientJobs(ZalmeRioJobWorkerMessage message) {
    ZalmeRioWorkingResources newWorkingResources = message.getWorkingResources();
    List jobs = message.getWorkingJobsList();
    List changes = message.getJobsChangedList();
    SystemHealthProcessingStatus newStatus = message.getStatus();
    lastAccessed = System.currentTimeMillis();
    ArrayList jobsToRemove = null;
    ZalmeRioJobWorkingStateEvent event;
    
    if(changes != null && changes.size() > 0){
      updatingThread = Thread.currentThread();
      // updatingThread is reset in finally, so a failure while applying changes cannot leave
      // echoes suppressed.
      try{
        for (int i = 0; i < changes.size(); i++) {
          event = (ZalmeRioJobWorkingStateEvent) changes.get(i);
          ZalmeRioQueueJob job = null;
          String jobId;
          jobId = event.getJobId();
          // Events for ids that are not in workingJobsMap are ignored.
          if(jobId != null && jobId.length() > 0){
            job = workingJobsMap.get(jobId);
          }
          if(job != null){
            if(event instanceof ZalmeRioJobWorkingStatusEvent){
              ZalmeRioJobWorkingStatusEvent statusEvent = (ZalmeRioJobWorkingStatusEvent)event;
              if(statusEvent.getMessage() != null){
                JobStatus status = job.getJobStatus();
                WorkerMasterJobStatus masterStatus = null;
                // The job's own status is wrapped once so that progress text, total size and
                // position can be held, and it is unwrapped when the job completes.
                if(status instanceof WorkerMasterJobStatus){
                  masterStatus = (WorkerMasterJobStatus)status;
                } else {
                  masterStatus = new WorkerMasterJobStatus(status);
                  job.setJobStatus(masterStatus);
                }
                masterStatus.setCurrentStatus(statusEvent.getMessage());
                masterStatus.setTotalSize(statusEvent.getTotalSize());
                masterStatus.setPosition(statusEvent.getPosition());
              }
              if(event.getStatistics() != null){
                job.setStatistics(event.getStatistics());
              }
              if(statusEvent.getResult() != null){
                job.setResult(statusEvent.getResult());
              }
              // A negative new state marks an event that only reports progress.
              if(event.getNewState() < 0){
                continue;
              }
            }
            // These new states are not applied to the job on the master.
            if(event.getNewState() == 0 || 
                event.getNewState() == 1 ||
                event.getNewState() == 2){
              continue;
            }
            if(event.getStatistics() != null){
              job.setStatistics(event.getStatistics());
            }
            if(event.getCancelReason() != null) {
              job.setCancelReason(event.getCancelReason());
            }
            // stateChanged may be raised here; the updatingThread mark keeps it from echoing the
            // change.
            job.setJobState(event.getNewState());
            if(job.isJobCompleted()){
              JobStatus status = job.getJobStatus();
              if(status instanceof WorkerMasterJobStatus){
                WorkerMasterJobStatus masterStatus = (WorkerMasterJobStatus)status;
                job.setJobStatus(masterStatus.getOrigJobStatus());
              }
              // Completed jobs are collected here and released after the loop, under
              // resourcesLock.
              if(jobsToRemove == null){
                jobsToRemove = new ArrayList();
              }
              jobsToRemove.add(job);
            }
          }
        }
      } finally {
        updatingThread = null;
      }
    }
    
    ZalmeRioQueueJob job;
    
    synchronized(resourcesLock){
      if(jobsToRemove != null){
        for (int i = 0; i < jobsToRemove.size(); i++) {
          job = (ZalmeRioQueueJob) jobsToRemove.get(i);
          Integer lvl = (Integer)jobsToLevels.get(job.getJobId());
          // Jobs placed by addWorkingJob give their slots back at the stored level; stand-alone
          // children only leave the map.
          if(lvl != null){
            jobsToLevels.remove(job.getJobId());
            updateWaitingThread(job, lvl);
          } else {
            workingJobsMap.remove(job.getJobId());
          }
        }
      }
      // On the first message only, the worker's resources are adopted and the store collection
      // limit is set. An absolute property of 0 or more wins; otherwise the per-CPU value, default
      // 3, is multiplied by the processor count, e.g. 3 × 4 = 12. A positive additional value is
      // added only when the limit is positive, e.g. 12 + 2 = 14.
      if(workingResources == null){
        int maxNUmber = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("data.store.collection.maxNumberOfRunningAdapters",-1);
        if(maxNUmber < 0){
          maxNUmber = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("data.store.collection.maxNumberOfRunningAdaptersPerCpu",3);
          if(maxNUmber > 0){
            maxNUmber *= newWorkingResources.getProcessorsCount() ;
          }
        }
        
        int additionNumber = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("data.store.collection.maxNumberOfRunningAdaptersAdditional",-1);
        if(additionNumber > 0 && maxNUmber > 0){
          maxNUmber += additionNumber;
        }
        
        this.maxNumberOfCollection = maxNUmber;
        this.maxNumberOfUserJobs = ZalmeRioJobsConfiguration.getInstance().getUserThreads() + ZalmeRioJobsConfiguration.getInstance().getNewUserThreads();
        this.workingResources = newWorkingResources;
        // The reported working counters are reset and the free store collection slots are set to
        // the computed limit; later messages do not replace these resources.
        this.workingResources.resetWorkingCounters();
        workingResources.updateWaitingStoreCollectionThreads(maxNumberOfCollection);
      }
      
      this.status = newStatus;
    }
    
    // Jobs created on the worker are rebuilt after deserialization and handed to the jobs manager;
    // a failing job is logged and the rest are still added.
    if(jobs != null && !jobs.isEmpty()){
      ZalmeRioJobsManager mgr = ZalmeRioJobsManager.getInstance();
      for (int i = 0; i < jobs.size(); i++) {
        job = (ZalmeRioQueueJob) jobs.get(i);
        try{
          job.updateFromSerialiaze();
          mgr.addJob(job);
        }catch(Exception e){
          log.error("worker " + getId() + " - Failed to add new job " + job,e);
        }
      }
    }

  }
  /**
   * Supplies the store collection pool with runnables bound to the enclosing unit.
   */
  class MasterStoreCollectionJobRunnableFactory implements ZalmeRioJobRunnableFactory {
    public ZalmeRioThreadsUtilzationRunnable createNewRunnable() {
      ZalmeRioJobMasterStoreWorkingRunnable executer = new ZalmeRioJobMasterStoreWorkingRunnable(ZalmeRioJobMasterWorkingUnit.this);    
      return executer;
    }
  }



  /**
   * Hands out each waiting job once: the list is copied and cleared under the lock, so a job added
   * afterwards shows up in the next call.
   */
  @Override
  public ArrayList getWaitingJobs() {
    ArrayList list = null;
    synchronized(resourcesLock){
      list =  (ArrayList)waitingJobs.clone();
      waitingJobs.clear();
    }
    return  list;
  }


  /**
   * Forwards state changes made on the master to the worker as queued actions. A stopped job
   * becomes a stop action with its cancel reason, and a change into an action state is sent with
   * its old and new states. Changes raised while updateClientJobs applies the worker's own reports
   * are skipped.
   */
  public void stateChanged(ZalmeRioJobStateEvent event) {
    if(!(event.getSource() instanceof ZalmeRioQueueJob)) {
      return;
    }
    
    ZalmeRioQueueJob job = (ZalmeRioQueueJob) event.getSource();
    if(job == null){
      return;
    }
    if(updatingThread == null || updatingThread != Thread.currentThread()){
      if(job.isStopped()) {
        addStopJob(job, job.getCancelReason());
      } else if(job.isActionState()){
        ZalmeRioJobWorkingStateEvent stateEvent = new ZalmeRioJobWorkingStateEvent(job.getJobId(),event.getOldState(),event.getNewState());
        addJobsAction(stateEvent);
      }
    }
  }

  



}
