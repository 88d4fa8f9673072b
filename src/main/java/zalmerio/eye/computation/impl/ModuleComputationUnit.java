/*
 * Computes a combined result for a module by walking its members in order. Sub-modules recurse
 * through their own computation units, and each log member has its missing time intervals
 * computed. Log work is serialized per log by a shared monitor object kept in
 * StatisticsManager.locksLogs. In a cluster it is also guarded by a file lock and by "computing"
 * and "complete" marker files in the log's base directory. currentCompUnit holds whichever unit is
 * running, so cancel can pass down to it. Child results are gathered into a
 * MultiComputationResults whose start and end times span the children.
 */
package zalmerio.eye.computation.impl;

import java.io.File;
import java.util.List;

import zalmerio.config.Configuration;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.common.DataStatus;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.computation.ComputationExecutionManager;
import zalmerio.eye.computation.ComputationQuery;
import zalmerio.eye.computation.ComputationResults;
import zalmerio.eye.computation.ComputationUnit;
import zalmerio.eye.computation.LogicDefData;
import zalmerio.eye.computation.MultiComputationResults;
import zalmerio.eye.reports.ExecutionInfo;
import zalmerio.eye.reports.ExecutionResult;
import zalmerio.eye.reports.health.admin.ModuleMemberUnitTask;
import zalmerio.eye.site.statistics.admin.StatisticsManager;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.ZalmerioFileLock;

public class ModuleComputationUnit extends ComputationUnit {
  protected String moduleId;
  protected zalmerio.eye.Module module;
  protected ComputationUnit currentCompUnit;
  /**
   * 10 * 60 * 1000 = 600000 ms, ten minutes: the longest waitForLockedFile keeps polling for the
   * cluster lock.
   */
  private static final long MAX_TIME_TO_WAIT = 10 * 60 * 1000;
  /**
   * Read once when the class loads. When true, a garbage collection is requested after each log
   * manager is disposed.
   */
  public static final boolean RUN_GC=Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("moduleComputationUnit.runGC", false);

  /**
   * Returns an empty result when no module is set, and null when canceled between members. An
   * exception from one member stops the loop, but the results gathered so far are still finalized
   * and returned.
   */
  public ComputationResults compute(ComputationQuery query, JobStatus jobStatus, ExecutionInfo info)
      throws Exception {
    MultiComputationResults result = new MultiComputationResults();

    if (module == null)
      return result;
    if (jobStatus != null) {
      setJobStatus(jobStatus);
      if (query.isRunComputation())
        jobStatus.setCurrentStatus("Computing health status for folder " + module.getName());
      else
        jobStatus.setCurrentStatus("Computing statistics for folder " + module.getName());
    }
    result.setId(module.getId());
    result.setName(module.getName());
    result.setSteps(query.getSteps());
    result.setType("Module");
    result.setSavedData(false);

    long startTime = query.getStartTime();
    long endTime = query.getStartTime();
    ModuleMember member = null;
    try {
      List list = module.getModuleMembers();
      for (int i = 0; i < list.size(); i++) {
        member = (ModuleMember) list.get(i);
        if (isCanceled)
          return null;
        ComputationResults childResult = calculateModuleMember(member, query, jobStatus, info);
        if (childResult != null && childResult.getAllResult() != null) {
          result.addMemeberResult(childResult);
          // A zero starting value lets the first child's start win. Otherwise only an earlier
          // positive child start replaces it: from 500, children starting at 400 and 600 leave
          // 400.
          if (startTime == 0 || (childResult.getStartTime() > 0 && childResult.getStartTime() < startTime))
            startTime = childResult.getStartTime();
          // endTime also begins at the query's start time, so any child end that is positive and
          // later replaces it.
          if (endTime == 0 || (childResult.getEndTime() > 0 && childResult.getEndTime() > endTime))
            endTime = childResult.getEndTime();
        }

      }
    } catch (Exception e) {
      log.error("Failed to calculate computation result for " + (member != null ? member.getName() : "NA"), e);
    }
    LogicDefData logicDef = new LogicDefData("global", "maxWeight");
    result.setLogicDef("global", logicDef);
    result.updateData();
    // Set after updateData, so the spanned child times are what the result finally carries.
    result.setStartTime(startTime);
    result.setEndTime(endTime);
    return result;
  }

  /**
   * Left empty: a module produces statistics only through compute over its members.
   */
  @Override
  public void computeStatistics(ComputationQuery query, JobStatus jobStatus, ExecutionInfo info) throws Exception {
  }

  /**
   * Returns null for members of other types, for members the query excludes, and for unknown
   * sub-modules. It also returns null for logs without a base directory or manager, for failed or
   * timed-out cluster locks, and after caught errors.
   */
  protected ComputationResults calculateModuleMember(ModuleMember member, ComputationQuery query, JobStatus jobStatus,
      ExecutionInfo info) throws Exception {
    if (member.getType().equals("Module")) {
      if (query.isMemberCanBeUsed("Module", member.getId())) {
        zalmerio.eye.Module mod = SiteManagment.getInstance().getModuleFromId(member.getId());
        // A task run uses every allowed sub-module; otherwise the query must report the module as
        // used in the dashboard.
        if (query.isRunFromTask() || query.isModuleUseInDashboard(mod, query.isRunFromTask())) {
          // Stored before computing so that a cancel arriving meanwhile reaches the nested unit.
          if (mod != null)
            currentCompUnit = mod.createComputationUnit();
          return mod == null ? null : currentCompUnit.compute(query, jobStatus, info);
        }
      }
    } else if (member.getType().equals("Log")) {
      if (query.isMemberCanBeUsed("Log", member.getId())) {
        LogBrowsingManager lbm = null;
        ComputationResults compResults = null;
        ComputationExecutionManager compExecMgr = ComputationExecutionManager.getInstance();
        String logBaseDir = compExecMgr.getBaseDir(member.getId());
        // Without a base directory there is no place for the lock and marker files.
        if (logBaseDir == null)
          return null;
        boolean isCluster = Configuration.getInstance().isCluster();
        String lockFile = logBaseDir + "/compute.lck";
        ZalmerioFileLock zalmerioFileLock = null;
        File inProcessFile = null;
        File successFile = null;
        boolean createSuccess = true;
        // Non-null from the start, so the finally block always has something to pass to
        // locksLogs.remove, even if no per-log lock was fetched.
        Object lock = new Object();
        try {
          lbm = SiteManagment.getInstance().getLogBrowserManager(member.getId());
          if (lbm != null) {
            if (query.isRunFromTask() || query.isLogUseInDashboard(lbm, query.isRunFromTask())) {
              // one lock object per log, shared between concurrent computations
              synchronized (StatisticsManager.locksLogs) {
                lock = StatisticsManager.locksLogs.get(lbm.getId());
                if (lock == null) {
                  // Interning makes every thread working on the same log id get one shared String
                  // instance to synchronize on.
                  lock = (Object) String.valueOf(lbm.getId()).intern();
                  StatisticsManager.locksLogs.put(lock, lock);
                }
              }
              synchronized (lock) {
                if (isCluster) {
                  try {
                    zalmerioFileLock = new ZalmerioFileLock(lockFile);
                    // A false result means another process holds the lock. The job then waits, and
                    // returns null if the wait times out or is canceled.
                    if (!zalmerioFileLock.createFileLock()) {
                      jobStatus.setCurrentStatus("Computation for "
                          + (lbm != null ? lbm.getName() + " log" : "log")
                          + " is currently being calculated by another process. Waiting for completion");
                      if (!waitForLockedFile(lbm, zalmerioFileLock, lockFile, jobStatus)) {
                        if (!isCanceled) {
                          log.error("Process failed to finish computation of " + (lbm != null ? lbm.getName() : "log")
                              + " within specified time");
                          jobStatus.addStatus("Process failed to finish computation of "
                              + (lbm != null ? lbm.getName() : "log") + " within specified time");
                        }
                        return null;
                      }
                    }
                  } catch (Exception e) {
                    log.error("failed to created lock file for " + (lbm != null ? lbm.getName() : "log"));
                    jobStatus.addStatus("failed to created lock file for " + (lbm != null ? lbm.getName() : "log"));
                    return null;
                  }

                  // Marks the log directory as in progress: any stale marker is deleted, the
                  // directory is created if absent, and a fresh empty file is made.
                  inProcessFile = new File(logBaseDir, "computing");
                  if (inProcessFile.exists()) {
                    try {
                      FileUtil.deleteFile(inProcessFile);
                    } catch (Exception e) {
                    }
                  }
                  if (inProcessFile.getParentFile() != null && !inProcessFile.getParentFile().exists())
                    inProcessFile.getParentFile().mkdirs();
                  if (!inProcessFile.exists())
                    inProcessFile.createNewFile();

                  // The complete marker is cleared now and recreated only after this computation
                  // finishes without a caught exception.
                  successFile = new File(logBaseDir, "complete");
                  if (successFile.exists()) {
                    try {
                      FileUtil.deleteFile(successFile);
                    } catch (Exception e) {
                    }
                  }

                }
                // Kept in currentCompUnit so cancel can stop the log computation in progress.
                currentCompUnit = lbm.createComputationUnit(null);
                ModuleMemberUnitTask.updateHealthExecutions(query.getStartTime(), query.getEndTime(), lbm);
                // Each entry is a two-element long array [start, end]. Spans of 1 or less are
                // skipped, so [1000, 1001] is never computed.
                List list = ComputationExecutionManager.getMissingRuntimes(query.getStartTime(), query.getEndTime(), lbm);
                if (list != null && list.size() > 0) {
                  for (int i = 0; i < list.size(); i++) {
                    long[] interval = (long[]) list.get(i);
                    // Cloned so each interval gets its own time range without changing the shared
                    // query.
                    ComputationQuery q = (ComputationQuery)query.clone();
                    if (interval[1] - interval[0] > 1) 
                    {
                      q.setStartTime(interval[0]);
                      q.setEndTime(interval[1]);
                      // Each computed interval overwrites compResults, so the method returns the
                      // last interval's results, or null if none ran.
                      compResults = currentCompUnit.compute(q, jobStatus, info);
                    }
                  }
                }
              }
              if (isCluster)
                successFile.createNewFile();
              if (jobStatus != null)
                jobStatus.setCurrentStatus("Computation calculation for " + member.getName() + " completed");
              return compResults;
            }
          }
        } catch (Exception e) {
          log.error("Failed to get log browsing manager for " + member.getName(), e);
          if (info != null) {
            DataStatus execStatus = new DataStatus(2, e.getMessage());
            ExecutionResult r = new ExecutionResult(member.getId(), member.getName(), "Log", execStatus);
            info.addToExecutionList(r);
          }
          createSuccess = false;
        } finally {
          // Runs on every exit path, including the early returns for lock timeouts and lock
          // errors.
          if (lbm != null) {
            lbm.dispose();
            if (RUN_GC) {
              System.gc();
            }
          }
          // Progress moves between the job's min and max percent by executed members over total
          // members. For min 20, max 80 and 3 of 6 done: 20 + 60 * 0.5 = 50.
          if (jobStatus != null && info != null) {
            double execListSize = info.getExecutionListSize();
            double numMembers = query.getNumMembers();
            if (execListSize > 0) {
              double minPercent = jobStatus.getMinPercent();
              double maxPercent = jobStatus.getMaxPercent();
              double diff = maxPercent - minPercent;
              if (diff > 0) {
                double currentPercent = minPercent + diff * (execListSize / numMembers);
                jobStatus.setCurrentPercent(currentPercent);
              }
            }
          }
          // successFile is still null when the cluster lock was never obtained, so no complete
          // marker is written then. The computing marker is deleted in every cluster case.
          if (isCluster) {
            if (createSuccess && successFile != null) {
              try {
                successFile.createNewFile();
              } catch (Exception e) {
                log.error("Failed to create success file", e);
              }
            }
            try {
              FileUtil.deleteFile(inProcessFile);
            } catch (Exception e) {
            }
          }
          synchronized (StatisticsManager.locksLogs) {
            // Removing the entry even while other threads may still wait on it is safe, since a later
            // caller gets the same interned lock object for the same log.
            StatisticsManager.locksLogs.remove(lock);
          }
          // Releasing the file lock last means a waiting process acquires it only after the
          // markers have been settled.
          try {
            if (isCluster && zalmerioFileLock != null) {
              zalmerioFileLock.releaseFileLock();
              File f = new File(lockFile);
              f.delete();
            }
          } catch (Exception e) {
          }
        }
      }
    }
    return null;
  }

  /**
   * Polls about once a second. Returns true while holding the lock, or false on cancel or once
   * MAX_TIME_TO_WAIT has passed.
   */
  protected boolean waitForLockedFile(LogBrowsingManager lbm, ZalmerioFileLock zalmerioFileLock, String lockFile,
      JobStatus jobStatus) {
    long start = System.currentTimeMillis();
    // Each loop probes the lock; after a successful wait the lock is kept for the caller, which
    // releases it when done.
    while (!zalmerioFileLock.createFileLock()) {
      zalmerioFileLock.releaseFileLock();
      if (isCanceled)
        return false;
      if ((System.currentTimeMillis() - start) > MAX_TIME_TO_WAIT)
        return false;
      try {
        Thread.sleep(1000);
      } catch (InterruptedException e) {
      }
    }
    jobStatus.setCurrentStatus("Resuming Computation of " + (lbm != null ? lbm.getName() + " log" : "log"));
    return true;
  }

  /**
   * Cancels this unit and forwards the cancel to the nested unit currently running, whether a
   * sub-module unit or a log unit.
   */
  public void cancel() {
    super.cancel();
    if (currentCompUnit != null)
      currentCompUnit.cancel();
  }

  public zalmerio.eye.Module getModule() {
    return module;
  }

  public void setModule(zalmerio.eye.Module module) {
    this.module = module;
  }

  public String getModuleId() {
    return moduleId;
  }

  public void setModuleId(String moduleId) {
    this.moduleId = moduleId;
  }

}
