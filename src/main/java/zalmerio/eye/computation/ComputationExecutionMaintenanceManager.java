/*
 * Deletes stored computation execution results for one object and group inside a time window, then
 * removes the same spans from every aggregation type. removeExecutions takes an in-process lock
 * keyed by object id and group, and in cluster mode also a file lock. It loads the execution info
 * and sweeps away result files whose id matches no stored result. Each result is then either
 * removed whole or cropped by cropResults when it reaches past the window, and the removed spans
 * are merged by updateIntervals and handed to removeAggExecutions. Every ExecutionInfo touched is
 * cached in one map keyed by query key and written once by saveExecutionInfos at the end, which is
 * why the inner calls pass save false; a separate entry point deletes computation directories
 * whose log configuration file is gone.
 */
package zalmerio.eye.computation;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.computation.execution.ComputationExecutionResultFilter;
import zalmerio.eye.reports.ExecutionInfo;
import zalmerio.eye.reports.ExecutionInfoWrapper;
import zalmerio.eye.reports.ExecutionResult;
import zalmerio.eye.reports.ExecutionResultFilter;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.ZalmerioFileLock;

public class ComputationExecutionMaintenanceManager
{
  protected static final Logger log = Logger.getLogger(ComputationExecutionMaintenanceManager.class);

  /**
   * Returns EXECUTION_REMOVED only when the info and its result list were found; lock contention
   * gives EXECUTION_NOT_REMOVED with cause LOCKED, while a missing info, a failed file lock or a
   * null result list gives NOT_REMOVED with cause NO_DATA. fromTime, toTime and gracePeriod use -1
   * to mean unbounded or disabled.
   */
  public static ComputationExecutionMaintenanceResult removeExecutions(ComputationExecutionMaintenanceRequest maintenanceRequest)
  {
    ComputationExecutionMaintenanceResult result = new ComputationExecutionMaintenanceResult();
    // Cache of ExecutionInfoWrapper by query key, shared with removeDanglingComputationResults and
    // removeAggExecutions so each info is loaded once and saved once at the end.
    HashMap executionInfos = new HashMap();
    ComputationExecutionManager compExecMgr = ComputationExecutionManager.getInstance();
    long fromTime = maintenanceRequest.getFromTime();
    long toTime = maintenanceRequest.getToTime();
    long gracePeriod = maintenanceRequest.getGracePeriod();
    ExecutionResultFilter filter = new ExecutionResultFilter(fromTime, toTime);
    ComputationExecutionQuery compExecQuery = maintenanceRequest.getCompExecutionQuery();
    String objectId = compExecQuery.getObjectId();
    String group = compExecQuery.getGroup();
    File baseDir = compExecMgr.getBaseDir(compExecQuery);
    // For example, object localhost with group cpu gives lock id localhost_cpu, while a null or
    // empty group leaves just the object id.
    String lockId = objectId;
    if ((group != null) && (group.length() > 0)) {
      lockId = lockId + "_" + group;
    }
    // A null lock is treated as the object being busy.
    Object lock = compExecMgr.aquireLock(lockId);
    String lockFile = createLockFile(baseDir, objectId, lockId);
    ZalmerioFileLock zalmerioFileLock = null;
    // Whichever lock instruction the request carries, a missing lock returns NOT_REMOVED with
    // cause LOCKED at once, so this method does not wait.
    if (lock == null) {
      if (maintenanceRequest.returnByLock()) {
        result.setMaintenanceResult(2);
        result.setFailureCause(2);
        return result;
      }
      result.setMaintenanceResult(2);
      result.setFailureCause(2);
      return result;
    }
    // From here on the finally block releases the in-process lock on every return path, and also
    // the file lock if one is held.
    try {
      ExecutionInfo execInfo = compExecMgr.getExecutionInfo(compExecQuery);
      if (execInfo == null) {
        result.setMaintenanceResult(2);
        result.setFailureCause(1);
        return result;
      }
      lockFile = createLockFile(baseDir, objectId, lockId);
      zalmerioFileLock = null;
      // In cluster mode a file lock at lockFile is also required, and failing to create it is
      // reported as NO_DATA rather than LOCKED.
      boolean isCluster = Configuration.getInstance().isCluster();
      synchronized (lock)
      {
        try
        {
          if (isCluster) {
            zalmerioFileLock = new ZalmerioFileLock(lockFile);
            if (!zalmerioFileLock.createFileLock()) {
              // The lock is released and the variable nulled, so the finally block neither
              // releases it again nor deletes the lock file.
              zalmerioFileLock.releaseFileLock();
              zalmerioFileLock = null;
              result.setMaintenanceResult(2);
              result.setFailureCause(1);
              return result;
            }
          }
        }
        catch (Exception e) {
          log.error("Failed to create lock file " + lockFile, e);
          result.setMaintenanceResult(2);
          result.setFailureCause(1);
          return result;
        }
      }
      // If the query's aggType is null, the sweep's first pass (aggType null) finds this wrapper
      // under the same key instead of loading a second copy.
      ExecutionInfoWrapper execInfoWrapper = new ExecutionInfoWrapper(compExecQuery.getKey(), execInfo, baseDir);
      executionInfos.put(compExecQuery.getKey(), execInfoWrapper);

      // The sweep runs before any removal, so files are matched against the result ids as they
      // stand now.
      removeDanglingComputationResults(compExecQuery, executionInfos);

      ExecutionResult[] execResults = execInfo.getExecutionResults(filter);
      ExecutionResult execResult = null;
      long curr = System.currentTimeMillis();
      List aggTimesToRemove = new LinkedList();
      if (execResults != null) {
        File compResultsBaseFile = compExecMgr.getBaseDir(compExecQuery);
        for (int i = 0; i < execResults.length; i++) {
          execResult = execResults[i];
          // Results executed less than gracePeriod ms ago are skipped and kept out of the
          // aggregate spans; with gracePeriod 3600000, a result executed ten minutes ago is kept.
          if ((gracePeriod != -1L) && (curr - execResult.getExecutionTime() < gracePeriod)) {
            continue;
          }
          // A result that starts before fromTime or ends after toTime is cropped so its parts
          // outside the window survive; otherwise it lies wholly inside and is removed.
          if (((fromTime != -1L) && (execResult.getStartTime() < fromTime)) || ((toTime != -1L) && (execResult.getEndTime() > toTime)))
          {
            cropResults(compResultsBaseFile, execResults[i], execInfo, false, compExecQuery, compExecMgr, fromTime, toTime);
          }
          else
          {
            compExecMgr.removeExecutionResult(execResult.getExecutionId(), execInfo, false);
          }

          // The removed span is clipped to the window. With an unbounded side (-1), fromTime -1
          // keeps the result's own start, and toTime -1 keeps the result's own end.
          long start = execResult.getStartTime() >= fromTime ? execResult.getStartTime() : fromTime;
          long end = ((toTime == -1L) || (execResult.getEndTime() <= toTime)) ? execResult.getEndTime() : toTime;
          // updateIntervals only joins entries that sit next to each other in this list, and the
          // spans are added in execResults order.
          aggTimesToRemove.add(new long[] { start, end });
        }
        aggTimesToRemove = updateIntervals(aggTimesToRemove, fromTime, toTime);
        for (int i = 0; i < aggTimesToRemove.size(); i++) {
          long[] interval = (long[])aggTimesToRemove.get(i);
          // Each merged span is removed from every aggregation type, and saving is left to
          // saveExecutionInfos.
          removeAggExecutions(compExecQuery, interval[0], interval[1], executionInfos, false);
        }
        // Writes every cached info, including the empty ones the sweep created for aggregation
        // types that had none.
        saveExecutionInfos(executionInfos);
        result.setMaintenanceResult(1);
      } else {
        result.setMaintenanceResult(2);
        result.setFailureCause(1);
      }
      return result;
    } finally {
      if (zalmerioFileLock != null) {
        zalmerioFileLock.releaseFileLock();
        File f = new File(lockFile);
        if (!f.delete()) {
          log.error("Failed to delete lock file " + f);
        }
      }
      compExecMgr.releaseLock(lockId);
    }
  }

  /**
   * The lock id is appended to the absolute path of baseDir/objectId with no separator; base
   * /data, object localhost and lock id localhost_cpu give /data/localhostlocalhost_cpu.lock.
   */
  protected static String createLockFile(File baseDir, String objectId, String lockId) {
    return new File(baseDir, objectId).getAbsolutePath() + lockId + ".lock";
  }

  /**
   * Merges list-adjacent [start,end] pairs whose gap is at most 1 ms, and moves the first emitted
   * span's start back to filterStartTime when that is earlier. For example,
   * [10,20],[21,30],[40,50] with filterStartTime 5 gives [5,30],[40,50]. An unbounded start of -1
   * makes the first span start at -1, and an empty list gives an empty result.
   */
  protected static List updateIntervals(List aggTimesToRemove, long filterStartTime, long filterEndTime)
  {
    List result = new LinkedList();
    long currStart = -1L;
    long currEnd = -1L;
    int count = aggTimesToRemove.size();
    for (int i = 0; i < count; i++) {
      long[] interval = (long[])aggTimesToRemove.get(i);
      // currStart -1 marks that no span is open yet; a one-element list is emitted here because
      // the continue skips the flush below.
      if (currStart == -1L) {
        currStart = interval[0];
        currEnd = interval[1];
        if (i == count - 1) {
          if ((result.size() == 0) && (filterStartTime < currStart)) {
            currStart = filterStartTime;
          }
          result.add(new long[] { currStart, currEnd });
        }
        continue;
      }

      // A gap of more than 1 ms closes the open span, while end 20 followed by start 21 is joined.
      if (interval[0] - currEnd > 1L) {
        if ((result.size() == 0) && (filterStartTime < currStart)) {
          currStart = filterStartTime;
        }
        result.add(new long[] { currStart, currEnd });
        currStart = interval[0];
        currEnd = interval[1];
      } else {
        currEnd = interval[1];
      }

      // The last pair flushes whatever span is still open.
      if (i != count - 1) continue;
      if ((result.size() == 0) && (filterStartTime < currStart)) {
        currStart = filterStartTime;
      }
      result.add(new long[] { currStart, currEnd });
    }

    return result;
  }

  protected static void saveExecutionInfos(HashMap executionInfos)
  {
    Iterator it = executionInfos.values().iterator();
    ExecutionInfoWrapper execInfoWrapper = null;
    while (it.hasNext()) {
      execInfoWrapper = (ExecutionInfoWrapper)it.next();
      execInfoWrapper.save();
    }
  }

  /**
   * Deletes result files in each aggregation's base directory whose numeric id prefix matches no
   * result in that aggregation's info. There are aggTypes.length + 1 passes, and a directory whose
   * info has no results is left untouched. Infos loaded here go into the shared map, and a missing
   * one is replaced by an empty info.
   */
  protected static void removeDanglingComputationResults(ComputationExecutionQuery compExecQuery, HashMap executionInfos)
  {
    ComputationExecutionManager compExecMgr = ComputationExecutionManager.getInstance();

    String[] aggTypes = compExecMgr.getAllAggTypes();

    // The bound is inclusive because index 0 stands for the null aggregation type and index i for
    // aggTypes[i-1].
    for (int i = 0; i <= aggTypes.length; i++)
    {
      ComputationExecutionQuery q = (ComputationExecutionQuery)compExecQuery.clone();
      q.setAggType(i == 0 ? null : aggTypes[(i - 1)]);

      ExecutionInfo execInfo = null;

      ExecutionInfoWrapper execInfoWrapper = (ExecutionInfoWrapper)executionInfos.get(q.getKey());
      File baseFile = compExecMgr.getBaseDir(q);
      if (execInfoWrapper == null) {
        execInfo = compExecMgr.getExecutionInfo(q);
        if (execInfo == null) {
          execInfo = new ExecutionInfo(false);
        }
        execInfoWrapper = new ExecutionInfoWrapper(q.getKey(), execInfo, baseFile);
        executionInfos.put(q.getKey(), execInfoWrapper);
      } else {
        execInfo = execInfoWrapper.getExecInfo();
      }
      ExecutionResult[] execResults = execInfo.getAllExecutionResults();
      if ((execResults == null) || (execResults.length == 0))
        continue;
      HashSet availableResults = new HashSet();
      for (int j = 0; j < execResults.length; j++) {
        availableResults.add(execResults[j].getExecutionId());
      }
      String computationResultsFileNamePattern = "\\d+_computationResults.*\\.gz";

      // Matches names such as 123_computationResults.gz. listFiles returns null when the path is
      // not a directory or cannot be read, which skips the pass.
      File[] computationResultsFiles = baseFile.listFiles(new FileFilter()
      {
        @Override
        public boolean accept(File pathname)
        {
          return pathname.getName().matches("\\d+_computationResults.*\\.gz");
        }
      });
      if (computationResultsFiles == null)
        continue;
      for (int j = 0; j < computationResultsFiles.length; j++) {
        String fileName = computationResultsFiles[j].getName();
        // The id is the text before the first underscore, for example 123 for
        // 123_computationResults_x.gz, compared as a string with the execution ids.
        int index = fileName.indexOf("_");
        if (index == -1)
          continue;
        String resultId = fileName.substring(0, index);
        if (availableResults.contains(resultId))
          continue;
        try {
          // A failed deletion is logged and the sweep goes on.
          FileUtil.deleteFile(computationResultsFiles[j]);
        } catch (IOException e) {
          log.error("Failed to remove dangling computation results file " + computationResultsFiles[j], e);
        }
      }
    }
  }

  /**
   * For each aggregation type other than null, removes non-empty results lying wholly within
   * [startTime,endTime] and crops those that cross its edges, using infos from the shared map.
   * saveExecutionInfos is passed through to the manager calls; removeExecutions passes false.
   */
  protected static void removeAggExecutions(ComputationExecutionQuery compExecQuery, long startTime, long endTime, HashMap executionInfos, boolean saveExecutionInfos)
  {
    ComputationExecutionManager compExecMgr = ComputationExecutionManager.getInstance();

    String[] aggTypes = compExecMgr.getAllAggTypes();

    for (int i = 0; i < aggTypes.length; i++) {
      ComputationExecutionResultFilter filter = new ComputationExecutionResultFilter();
      filter.setStartTime(startTime);
      filter.setEndTime(endTime);
      ComputationExecutionQuery q = (ComputationExecutionQuery)compExecQuery.clone();
      q.setAggType(aggTypes[i]);

      ExecutionInfo execInfo = null;

      ExecutionInfoWrapper execInfoWrapper = (ExecutionInfoWrapper)executionInfos.get(q.getKey());
      File baseFile = compExecMgr.getBaseDir(q);
      if (execInfoWrapper == null) {
        execInfo = compExecMgr.getExecutionInfo(q);
        if (execInfo == null) {
          execInfo = new ExecutionInfo(false);
        }
        execInfoWrapper = new ExecutionInfoWrapper(q.getKey(), execInfo, baseFile);
        executionInfos.put(q.getKey(), execInfoWrapper);
      } else {
        execInfo = execInfoWrapper.getExecInfo();
      }

      ExecutionResult[] execResults = execInfo.getExecutionResults(filter);
      if ((execResults == null) || (execResults.length == 0))
        continue;
      for (int j = 0; j < execResults.length; j++)
        if (!execResults[j].isEmpty())
          if ((execResults[j].getStartTime() >= startTime) && (execResults[j].getEndTime() <= endTime))
          {
            compExecMgr.removeExecutionResult(q, execResults[j].getExecutionId(), execInfo, saveExecutionInfos);
          }
          else
            cropResults(baseFile, execResults[j], execInfo, saveExecutionInfos, q, compExecMgr, startTime, endTime);
    }
  }

  /**
   * Replaces one result with up to two new ones for the parts before startTime and after endTime,
   * each carrying its slice of the computation data, then removes the original. A result spanning
   * 0..100 with window 30..60 yields 0..29 and 61..100. Because the comparisons are strict, a
   * leftover of a single millisecond is not kept.
   */
  protected static void cropResults(File compResultsBaseFile, ExecutionResult execResult, ExecutionInfo execInfo, boolean saveExecutionInfo, ComputationExecutionQuery compExecQuery, ComputationExecutionManager compExecMgr, long startTime, long endTime)
  {
    String executionId = execResult.getExecutionId();
    boolean isEmpty = execResult.isEmpty();
    File logBaseFile = new File(compResultsBaseFile, executionId);
    ComputationResults compResults = null;
    // Infos below version 1 keep data in a per-execution subdirectory; later versions load it by
    // id from the base directory.
    if (execInfo.getVersion() < 1)
      compResults = ComputationResults.load(logBaseFile, null);
    else {
      compResults = ComputationResults.load(compResultsBaseFile, executionId, null);
    }
    if (compResults != null) {
      compResults.updateData();
    }
    ExecutionResult execResultOrig = execResult;
    ComputationResults tmp = null;
    if (execResultOrig.getStartTime() < startTime - 1L) {
      // Only a non-empty result with loaded data gets a data slice; otherwise the new result is
      // built from null.
      tmp = ((!isEmpty) && (compResults != null)) ? compResults.getResultsByTime(execResultOrig.getStartTime(), startTime - 1L) : null;
      execResult = createExecutionResult(execResult.getStartTime(), startTime - 1L, tmp);
      execResult.setDirty(execResultOrig.isDirty());
      execResult.setEmpty(execResultOrig.isEmpty());
      execResult.setErrorMessage(execResultOrig.getErrorMessage());
      // The left piece gets the current time as its execution time, so a later run with a grace
      // period skips it.
      execResult.setExecutionTime(System.currentTimeMillis());
      // The id returned by addExecutionResult names the saved slice, which ties the data to the
      // new result.
      String execId = compExecMgr.addExecutionResult(compExecQuery, execResult, execInfo, saveExecutionInfo);
      if ((!isEmpty) && (compResults != null)) {
        if ((tmp != null) && (!tmp.isEmpty())) {
          tmp.save(compResultsBaseFile, String.valueOf(execId));
        }
      }
    }
    if (execResultOrig.getEndTime() > endTime + 1L) {
      tmp = ((!isEmpty) && (compResults != null)) ? compResults.getResultsByTime(endTime + 1L, execResultOrig.getEndTime()) : null;
      execResult = createExecutionResult(endTime + 1L, execResultOrig.getEndTime(), tmp);
      execResult.setDirty(execResultOrig.isDirty());
      execResult.setEmpty(execResultOrig.isEmpty());
      execResult.setErrorMessage(execResultOrig.getErrorMessage());
      execResult.setExecutionTime(execResult.getExecutionTime());
      String execId = compExecMgr.addExecutionResult(compExecQuery, execResult, execInfo, saveExecutionInfo);
      if ((!isEmpty) && (compResults != null)) {
        if ((tmp != null) && (!tmp.isEmpty())) {
          tmp.save(compResultsBaseFile, String.valueOf(execId));
        }
      }
    }
    // The original is removed by its id only after both pieces have been added.
    compExecMgr.removeExecutionResult(compExecQuery, executionId, execInfo, saveExecutionInfo);
  }

  /**
   * The span set from the data is overridden with the given times.
   */
  private static ExecutionResult createExecutionResult(long startTime, long endTime, ComputationResults compResults)
  {
    ExecutionResult execResult = ExecutionResult.generateFromComputationResults(compResults);
    execResult.setStartTime(startTime);
    execResult.setEndTime(endTime);
    return execResult;
  }

  /**
   * synchronized, so concurrent calls run one sweep at a time. It scans ZALMERIO_COMPUTATION_PATH
   * plus logs/, and any Throwable is logged rather than thrown.
   */
  public static synchronized void removeComputationOfMissingLogs()
  {
    try
    {
      String computationPathStr = Configuration.ZALMERIO_COMPUTATION_PATH + "logs/";
      removeComputationOfMissingLogs(computationPathStr);
    } catch (Throwable t) {
      log.error("An error occurred while removing the computation of missing logs", t);
    }
  }

  /**
   * Returns quietly on an empty path, a missing path or a list failure; plain files are skipped,
   * and each subdirectory name is treated as a log id.
   */
  private static void removeComputationOfMissingLogs(String computationPathStr)
  {
    File computationPath = null;
    File[] computationDirectories = null;
    File computationDirectory = null;

    if ((computationPathStr == null) || (computationPathStr.length() <= 0)) {
      return;
    }
    computationPath = new File(computationPathStr);
    if (!computationPath.exists()) {
      return;
    }
    computationDirectories = computationPath.listFiles();
    if (computationDirectories == null) {
      return;
    }
    for (int i = 0; i < computationDirectories.length; i++) {
      computationDirectory = computationDirectories[i];
      if (!computationDirectory.isDirectory())
        continue;
      removeComputationOfMissingLog(computationDirectory);
    }
  }

  /**
   * Deletes the directory only when the log's configuration file is known and does not exist, and
   * keeps it if the lookup throws or returns null. The finished audit record is written only if
   * deleteFile did not throw.
   */
  private static void removeComputationOfMissingLog(File computationDirectory)
  {
    String logId = computationDirectory.getName();
    File logFile = null;
    try {
      logFile = SiteManagment.getInstance().getLogBrowserConfigFile(logId);
    } catch (IOException e) {
      log.error("Failed to get configuration file of log " + logId, e);
    }
    if ((logFile == null) || (logFile.exists())) {
      return;
    }

    try
    {
      AuditManager.getInstance().writeSystem(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "CONFIGURATION", "computation", "CONFIGURATION", new StringBuilder().append("Started deleting computation of missing log ").append(logId).append(" (").append(computationDirectory).append(")").toString());

      FileUtil.deleteFile(computationDirectory);

      AuditManager.getInstance().writeSystem(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "CONFIGURATION", "computation", "CONFIGURATION", new StringBuilder().append("Finished deleting computation of missing log ").append(logId).append(" (").append(computationDirectory).append(")").toString());
    }
    catch (Exception e)
    {
      log.error(new StringBuilder().append("Failed to delete computation of missing log from ").append(computationDirectory).toString(), e);
    }
  }

  /**
   * Manual run that deletes the cpu-group results of host localhost up to the parsed date, after
   * init has rounded it with the default day step, then prints the request and ends the JVM.
   */
  public static void main(String[] args) throws Exception
  {
    System.out.println("Start");
    String hostId = "localhost";
    String measurementType = "cpu";
    ComputationExecutionQuery compExecQuery = new ComputationExecutionQuery(1, "Host", hostId, null);
    compExecQuery.setGroup(measurementType);

    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
    Date to = sdf.parse("10/02/2010 12:53:00");

    ComputationExecutionMaintenanceRequest maintenanceRequest = new ComputationExecutionMaintenanceRequest();
    maintenanceRequest.setCompExecutionQuery(compExecQuery);
    maintenanceRequest.setToTime(to.getTime());
    // init has to come after the times are set, because it only adjusts values already present.
    maintenanceRequest.init();
    removeExecutions(maintenanceRequest);

    System.out.println(maintenanceRequest);

    System.out.println("End");
    System.exit(0);
  }
}
