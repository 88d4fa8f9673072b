/*
 * Base for units that run jobs: it owns the working queue created in init, the input queues a
 * subclass registers with, the worker's resource counters and the map of jobs in progress. Thread
 * slots are counted per level: updateWorkingThread moves a job's weight from waiting to working
 * and records the job, and updateWaitingThread reverses both steps. Every change to the counters
 * or the map happens under resourcesLock. dispose sets the cancel flag, disposes the queue and
 * marks each job still in the map as cancelled.
 */
package zalmerio.eye.jobs.workers;

import java.util.HashMap;
import java.util.Iterator;

import zalmerio.config.Configuration;
import zalmerio.eye.jobs.core.ZalmeRioJobUnit;
import zalmerio.eye.jobs.core.ZalmeRioJobsQueue;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;

public abstract class ZalmeRioJobWorkingUnit extends ZalmeRioJobUnit {
  
  protected ZalmeRioJobWorkingQueue workingQueue = null;
  protected ZalmeRioJobsQueue inputQueue = null;
  
  protected String id = null;
  protected ZalmeRioWorkingResources workingResources = null;
  
  /**
   * Guards the workingResources counters and workingJobsMap for this unit and its subclasses.
   */
  protected Object resourcesLock = new Object();
  /**
   * Number of job levels, read from configuration with a default of 3.
   */
  protected int jobsLevelCount = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("jobs.levelsCount", 3);
  /**
   * Jobs in progress keyed by job id; a second job with the same id replaces the first.
   */
  protected HashMap<String,ZalmeRioQueueJob> workingJobsMap = new HashMap<String,ZalmeRioQueueJob>();
  
  protected long workerTimestamp = -1;
  
  protected boolean isCancel = false;
  
  protected ZalmeRioJobsQueue storeInputQueue = null;
  
  
  
  public ZalmeRioJobWorkingUnit() {
    
  }
  
  public void init() throws Exception {
    workerTimestamp = System.currentTimeMillis();
    // Replaces any queue set earlier through setWorkingQueue.
    workingQueue = new ZalmeRioJobWorkingQueue();
    workingQueue.init();
  }
  
  public void start() throws Exception {
    
  }
  
  public void dispose() {
    isCancel = true;
    if(workingQueue != null){
      try{
        workingQueue.dispose();
      }catch(Exception e){
        log.error("Failed to dispose working queue " + getId(),e);
      }
    }
    // A failure while cancelling is logged and ends the loop, leaving the remaining jobs as they
    // were.
    synchronized(resourcesLock){
      if(workingJobsMap != null && !workingJobsMap.isEmpty()){
        try{
          for (Iterator iterator = workingJobsMap.keySet().iterator(); iterator.hasNext();) {
            String key = (String) iterator.next();
            ZalmeRioQueueJob job = workingJobsMap.get(key);
            if(job != null){
              job.setJobState(ZalmeRioQueueJob.CANCEL_JOB_STATE);
            }
          }
        }catch(Exception e){
          log.error("Failed to cancel working jobs for worker " + getId());
        }
      }
    }
  }
  
  public boolean validate() {
    return true;
  }

  public ZalmeRioJobsQueue getInputQueue() {
    return inputQueue;
  }

  public void setInputQueue(ZalmeRioJobsQueue inputQueue) {
    this.inputQueue = inputQueue;
  }


  public ZalmeRioJobWorkingQueue getWorkingQueue() {
    return workingQueue;
  }


  public void setWorkingQueue(ZalmeRioJobWorkingQueue workingQueue) {
    this.workingQueue = workingQueue;
  }


  /**
   * The output side is the working queue itself.
   */
  public ZalmeRioJobsQueue getOuputQueue() {
    return workingQueue;
  }


  public void add(ZalmeRioQueueJob job) throws Exception {
    // Jobs are dropped when no queue exists yet, before init.
    if(workingQueue != null){
      workingQueue.add(job);
    }
  }


  public ZalmeRioWorkingResources getWorkingResources() {
    return workingResources;
  }

  public void setWorkingResources(ZalmeRioWorkingResources workingResources) {
    this.workingResources = workingResources;
  }


  protected int getJobsLevelCount() {
    return jobsLevelCount;
  }


  protected void setJobsLevelCount(int jobsLevelCount) {
    this.jobsLevelCount = jobsLevelCount;
  }


  /**
   * Adds one free slot at the level; ignored until resources are known.
   */
  public void initWaitingThread(int level) {
    if(workingResources != null){
      synchronized(resourcesLock){
        workingResources.updateWaitingThreads(level, workingResources.getWaitingThreads(level) + 1);
      }
    }
  }
  
  /**
   * A job takes max(1, weight) slots; for example, weight 3 at level 1 adds 3 working threads and
   * removes 3 waiting ones. Without resources the job is not recorded in workingJobsMap either.
   */
  public void updateWorkingThread(ZalmeRioQueueJob job, int level) {
    if(workingResources != null && job != null){
      synchronized(resourcesLock){
        int threadsCount = 1;
        int jobThreadsWeight = job.getJobThreadsWeight();
        if(jobThreadsWeight > 1){
          threadsCount = jobThreadsWeight;
        }
        workingResources.updateWorkingThreads(level, workingResources.getWorkingThreads(level) + threadsCount);
        workingResources.updateWaitingThreads(level, workingResources.getWaitingThreads(level) - threadsCount);
        workingJobsMap.put(job.getJobId(), job);
      }
    }
  }
  
  /**
   * Exact inverse of updateWorkingThread, so the same job and level must be passed to release what
   * was reserved.
   */
  public void updateWaitingThread(ZalmeRioQueueJob job, int level) {
    if(workingResources != null && job != null){
      synchronized(resourcesLock){
        int threadsCount = 1;
        int jobThreadsWeight = job.getJobThreadsWeight();
        if(jobThreadsWeight > 1){
          threadsCount = jobThreadsWeight;
        }
        workingResources.updateWorkingThreads(level, workingResources.getWorkingThreads(level) - threadsCount);
        workingResources.updateWaitingThreads(level, workingResources.getWaitingThreads(level) + threadsCount);
        workingJobsMap.remove(job.getJobId());
      }
    }
  }


  public String getId() {
    return id;
  }


  public void setId(String id) {
    this.id = id;
  }
  
  public long getWorkerTimestamp() {
    return workerTimestamp;
  }

  public void setWorkerTimestamp(long workerTimestamp) {
    this.workerTimestamp = workerTimestamp;
  }

  public boolean isCancel() {
    return isCancel;
  }

  public void setCancel(boolean isCancel) {
    this.isCancel = isCancel;
  }

  public ZalmeRioJobsQueue getStoreInputQueue() {
    return storeInputQueue;
  }

  public void setStoreInputQueue(ZalmeRioJobsQueue storeInputQueue) {
    this.storeInputQueue = storeInputQueue;
  }
  
  public String getName() {
    return "Processor " + getId();
  }


  
  
}
