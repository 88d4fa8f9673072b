/*
 * Computes hour-of-day statistics and anomalies for time frame type "5" from stored computation
 * runs, which are read from statistics directories. Each run's interval totals are bucketed under
 * keys built with one-hour steps, and hours of a run's span that have no data get zero samples
 * unless the stored execution infos already cover them. compute builds the base totals and,
 * through computeColumnStatistics, per-dimension results split by context and folded to DOW/H
 * keys. computeAnomaly groups this run's hours into year-and-week frames, checks each hour against
 * the stored base with the query's logics, then records the run's execution infos on the base and
 * saves it. updateStandardDeviation runs computeAnomaly and folds the averaged anomaly percents of
 * each hour key into the stored standard deviation and its weight, for totals and per context.
 */
package zalmerio.eye.site.statistics.impl;

import java.io.File;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.eye.computation.ComputationResults;
import zalmerio.eye.reports.agg.result.AggDimsResult;
import zalmerio.eye.reports.agg.result.AggTimeDimsResult;
import zalmerio.eye.reports.agg.result.DimResult;
import zalmerio.eye.reports.anomaly.admin.AnomalyComputationLogic;
import zalmerio.eye.reports.anomaly.admin.AnomalyQuery;
import zalmerio.eye.reports.anomaly.result.AnomalyContextResult;
import zalmerio.eye.reports.anomaly.result.AnomalyDimResult;
import zalmerio.eye.reports.anomaly.result.AnomalyDimResults;
import zalmerio.eye.reports.anomaly.result.AnomalyDimTimeUnitResult;
import zalmerio.eye.reports.anomaly.result.AnomalyResult;
import zalmerio.eye.reports.anomaly.result.AnomalyResults;
import zalmerio.eye.reports.anomaly.result.AnomalyTimeFrameResult;
import zalmerio.eye.reports.anomaly.result.AnomalyTimeUnitResult;
import zalmerio.eye.site.statistics.admin.StatisticsComputationLogic;
import zalmerio.eye.site.statistics.admin.StatisticsComputationQuery;
import zalmerio.eye.site.statistics.admin.StatisticsManager;
import zalmerio.eye.site.statistics.admin.StatisticsQuery;
import zalmerio.eye.site.statistics.computation.StatisticsComputationResult;
import zalmerio.eye.site.statistics.result.StatisticsContextInfo;
import zalmerio.eye.site.statistics.result.StatisticsContextResult;
import zalmerio.eye.site.statistics.result.StatisticsDimResult;
import zalmerio.eye.site.statistics.result.StatisticsDimResults;
import zalmerio.eye.site.statistics.result.StatisticsDimTimeUnitResult;
import zalmerio.eye.site.statistics.result.StatisticsExecutionInfo;
import zalmerio.eye.site.statistics.result.StatisticsResult;
import zalmerio.eye.site.statistics.result.StatisticsResults;
import zalmerio.eye.site.statistics.result.StatisticsTimeFrameResult;
import zalmerio.eye.site.statistics.result.StatisticsTimeUnitResult;

/**
 * Subclass of StatisticsComputationLogic that fixes the step to one hour; the day-of-week and
 * weekend flags passed to every createBaseResultKey call come from info, so the statistics and
 * anomaly passes build keys with the same settings.
 */
public class HourComputationLogic extends StatisticsComputationLogic
{
  public static final String HOUR_STATISTICS = "hourStatistics";
  /**
   * Milliseconds in one minute: 1000 * 60 = 60,000.
   */
  public static final long MINUTE_UNIT = 1000*60L; // minutes have 60 seconds!
  /**
   * Milliseconds in one hour, 60 * 60,000 = 3,600,000; each gap-fill loop steps by it and each
   * anomaly unit ends this long after its start.
   */
  public static final long HOUR_UNIT = 60*MINUTE_UNIT;
  
  /**
   * Shared class logger; here it only writes a debug message when a run has no data over time.
   */
  protected static Logger log = Logger.getLogger(HourComputationLogic.class);

  
  public HourComputationLogic()
  {
    super();
  }
  
  /**
   * Hour statistics are identified by the type string "5", the key used to look results up in
   * StatisticsResults and the time frame type set on every statistics and anomaly result built
   * here.
   */
  @Override
  public String getTimeFrameType(){ return String.valueOf(5); }

  /**
   * Builds the hour totals for this run. For each statistics directory the run's span is walked in
   * hourly keys: each over-time entry adds its total, and hours before the first entry, between
   * entries and after the last one get a zero sample, so silent hours lower the average instead of
   * vanishing. Hours already covered by stored execution infos are left out. The result, with the
   * run's execution infos and first/last data, is bundled with the per-column results from
   * computeColumnStatistics.
   */
  @Override
  public StatisticsResults compute(StatisticsComputationQuery compQuery)
  {
    // The stored base is read first so its execution infos and data range can limit which hours
    // this run contributes.
    StatisticsManager mgr = StatisticsManager.getInstance();
    StatisticsQuery query = createQueryFromComputationResults(compQuery);
    
    StatisticsResults baseResults = mgr.getStatisticsResults(query);
    StatisticsResult baseResult = baseResults.getResultByKey(getTimeFrameType());
    // One timestamp shared by every execution info recorded in this call.
    long executionTime = System.currentTimeMillis();
    
    // Maps result key to StatisticsTimeUnitResult; repeated keys are merged by
    // createStatTimeUnitResult.
    HashMap timeUnitResults = new HashMap();
    long steps = HOUR_UNIT;
    // Both are -1 when there is no stored result; with baseFirstData at -1 no leading hour is
    // skipped for being early, and with baseLastData at -1 the trailing fill breaks before its
    // first hour.
    long baseFirstData = (baseResult != null) ? baseResult.getFirstData(): -1;
    long baseLastData  = (baseResult != null) ? baseResult.getLastData() : -1;
    // Null when no base result exists, which turns off every overlap check below, since each one
    // also tests infos.
    StatisticsExecutionInfo[] infos = (baseResult != null) ? baseResult.getExecutionInfosArr(): null;
    // statResultExists gates the overlap checks in the middle gaps, on the entries and in the
    // trailing fill, but not in the leading fill, which tests infos alone.
    boolean statResultExists = (baseResults != null && baseResults.getResultByKey(String.valueOf(getTimeFrameType())) != null);
    // Earliest start and latest end over all entries of all directories, including entries later
    // skipped as covered; -1 until an entry is seen.
    long firstData = -1;
    long lastData = -1;
    // Execution infos for this run, gathered through addStatisticsExecutionInfo with one call per
    // directory.
    List list = new LinkedList();

    File[] statisticsDirs = compQuery.getStatisticsDirsArr();
    for (int di = 0; di < statisticsDirs.length; di++)
    {
      StatisticsComputationResult statCompResult = new StatisticsComputationResult();
      statCompResult.setBaseFile(statisticsDirs[di]);
      statCompResult.load(true, false);
      
      long startTime = statCompResult.getStartTime();
      long endTime = statCompResult.getEndTime();
      // The call comes before the directory's data is read, so a directory with no over-time data
      // is still passed to addStatisticsExecutionInfo.
      addStatisticsExecutionInfo(list, startTime, endTime, executionTime, true, false);
      
      ComputationResults compResults = statCompResult.getCompResults();
      if (compResults != null && compResults.getResultsOverTime() != null)
      {
        ComputationResults[] overTime = compResults.getResultsOverTime();
        if (overTime == null || overTime.length == 0) continue;
        // prevEnd marks how far the hourly walk has got; it starts at the run's start so a leading
        // gap can be filled, and it is reset for every directory, so gaps are never filled across
        // directories.
        long prevEnd = startTime;
        String key = null;
        
        // Leading fill. Example: run start 08:00 and first entry at 10:30 give zero samples at
        // 08:00, 09:00 and 10:00; the loop exits with tmpStart at 11:00, which becomes prevEnd, so
        // the first entry (10:30 is not after 11:00) opens no further gap.
        if (prevEnd < overTime[0].getStartTime())
        {
          // first increment
          long tmpEnd = prevEnd + steps;
          long tmpStart;
          // tmpStart is declared outside the loop because its final value becomes prevEnd
          // afterwards.
          for (tmpStart = prevEnd; tmpStart < overTime[0].getStartTime(); tmpStart += steps)
          {
            // Hours before the base's first data, or already covered by a stored execution info,
            // get no zero sample.
            if (tmpStart < baseFirstData ||
                (infos != null && StatisticsExecutionInfo.timeFrameExists(infos, tmpStart, tmpStart + steps, true, false))) continue;
            // The key comes from the hour's own start, so each zero sample lands on that hour's
            // entry.
            key = createBaseResultKey(steps, tmpStart, info.isUseDow(), info.isComputeWeekends());
            createStatTimeUnitResult(timeUnitResults, key, 0);
          }
          prevEnd = tmpStart;
        }
        // Entries are taken in array order; the gap test compares each start with the end of the
        // last kept entry.
        for (int i = 0; i < overTime.length; i++)
        {
          long start = overTime[i].getStartTime();
          if (firstData == -1 || start < firstData) firstData = start;
          long end = overTime[i].getEndTime();
          if (end > lastData) lastData = end; 
          // Middle fill: when an entry starts after prevEnd, zero samples go in for each hour from
          // prevEnd up to that start. The overlap test here covers the span from tmpStart to the
          // entry's start, not a single hour.
          if (prevEnd != -1 && start > prevEnd)
          {
            // increment
            long tmpEnd = start;
            for (long tmpStart = prevEnd; tmpStart < tmpEnd; tmpStart += steps)
            {
              if (statResultExists && infos != null && 
                  StatisticsExecutionInfo.timeFrameExists(infos, tmpStart, tmpEnd, true, false)) continue;
              key = createBaseResultKey(steps, tmpStart, info.isUseDow(), info.isComputeWeekends());
              createStatTimeUnitResult(timeUnitResults, key, 0);
            }
          }
          
          // skip the current stat card if it overlaps with a currently trusted foundation
          if (statResultExists && infos != null && 
              StatisticsExecutionInfo.timeFrameExists(infos, start, end, true, false)) continue;
          
          // add the current regular increment
          key = createBaseResultKey(steps, start, info.isUseDow(), info.isComputeWeekends());
          // An entry overlapping a stored execution info is skipped just before this, and prevEnd
          // then keeps the end of the last kept entry, so the next gap is measured from there. A
          // kept entry adds its total under the key of its start.
          createStatTimeUnitResult(timeUnitResults, key, overTime[i].getTotal());
          prevEnd = end;
        }
        
        // Trailing fill from the last kept end up to the run's end, one zero sample per hour; it
        // stops at the first hour starting after the base's last data, so hours past the known
        // data range are not padded.
        if (prevEnd != -1 && prevEnd < endTime)
        {
          // final increment
          long tmpEnd = prevEnd + steps;
          for (long tmpStart = prevEnd; tmpStart < endTime; tmpStart += steps)
          {
            if (tmpStart > baseLastData) break;
            // Here each single hour is tested against the infos, unlike the middle fill, which
            // tests the whole gap.
            if (statResultExists && infos != null && 
                StatisticsExecutionInfo.timeFrameExists(infos, tmpStart, tmpStart + steps, true, false)) continue;
            key = createBaseResultKey(steps, tmpStart, info.isUseDow(), info.isComputeWeekends());
            createStatTimeUnitResult(timeUnitResults, key, 0);
          }
        }
        
      }
    }
    
    // Assembles the type "5" result from the merged hour totals, this run's execution infos and
    // the data range seen.
    StatisticsResult statResult = new StatisticsResult();
    statResult.setId(compQuery.getId());
    statResult.setName(compQuery.getName());
    statResult.setTimeFrameType(getTimeFrameType());
    statResult.setTimeUnitResults(timeUnitResults);
    statResult.setExecutionInfos(list);
    statResult.setFirstData(firstData);
    statResult.setLastData(lastData);
    // The same range is written onto the query before the column pass is started.
    compQuery.setBaseResultFirstData(firstData);
    compQuery.setBaseResultLastData(lastData);

    // Column statistics come from the same directories in a separate pass that reloads the stored
    // base.
    HashMap dimsStatResults = computeColumnStatistics(compQuery);

    StatisticsResults statResults = new StatisticsResults(compQuery);
    statResults.setId(compQuery.getId());
    statResults.setName(compQuery.getName());
    statResults.setType(compQuery.getType());
    
    statResults.addStatisticsResult(statResult);
    statResults.setDimsStatResults(dimsStatResults);
    
    return statResults;
  }
  
  /**
   * Per-dimension counterpart of compute: for every dimension id found under the statistics
   * directories, each frame's totals are added per context under the frame's start key, and zero
   * samples are added for hours with no frame, but only for contexts already seen whose first data
   * lies before that hour. The per-context maps are then folded into hour keys with one context
   * result each, and every dimension becomes a "Column" StatisticsDimResults keyed by its id.
   */
  @Override
  protected HashMap computeColumnStatistics(StatisticsComputationQuery compQuery)
  {
    StatisticsManager mgr = StatisticsManager.getInstance();
    StatisticsQuery query = createQueryFromComputationResults(compQuery);
    
    StatisticsResults baseResults = mgr.getStatisticsResults(query);
    StatisticsResult baseResult = baseResults.getResultByKey(getTimeFrameType());
    HashMap dimsStatResults = new HashMap();

    AggDimsResult agg = null;
    long steps = HOUR_UNIT;
    StatisticsExecutionInfo[] infos = (baseResult != null) ? baseResult.getExecutionInfosArr(): null;
    // statResultExists and infos are both tied to baseResult, so infos not being null already
    // implies statResultExists in the combined checks below.
    boolean statResultExists = (baseResult != null);
    long firstData = -1;
    long lastData = -1;

    File[] statisticsDirs = compQuery.getStatisticsDirsArr();
    // Maps each dimension id to the list of its files across all statistics directories.
    HashMap dimStatisticsDir = StatisticsComputationResult.getDimDirs(statisticsDirs);
    
    Iterator dimDirIt = dimStatisticsDir.keySet().iterator();
    while (dimDirIt.hasNext())
    {
      // Set once any directory's aggregate for this dimension asks for the average context; it
      // triggers updateDimsTimeUnitsWithAvgContext after the hour fold.
      boolean useAvgContext = false; 
      String id = (String) dimDirIt.next();
      List dimDirsList = (List) dimStatisticsDir.get(id);
      StatisticsDimResults statDimResults = (baseResults == null) ? null: baseResults.getDimStatResultsFromXML(id);
      // Context to StatisticsContextInfo with first and last data seen; it spans all directories
      // of this dimension, so fills in a later directory also pad contexts first met in an earlier
      // one.
      HashMap contextInfos = new HashMap();
      // Context to a map of result key to StatisticsTimeUnitResult, filled in step with
      // contextInfos.
      HashMap contextsTimeUnitResults = new HashMap();
      
      for (int di = 0; di < dimDirsList.size(); di++)
      {
        File dimFile = (File) dimDirsList.get(di);
        // The computation base is two folder levels above the dimension file.
        File statCompResultBase = dimFile.getParentFile().getParentFile(); 

        StatisticsComputationResult statCompResult = new StatisticsComputationResult();
        statCompResult.setBaseFile(statCompResultBase);
        statCompResult.load();
        
        long startTime = statCompResult.getStartTime();
        long endTime = statCompResult.getEndTime();
        
        // A directory with no aggregate or an empty frame list is skipped and adds no fills.
        agg = statCompResult.loadAggDimTimeResults(id);
        if (agg == null) continue;
        
        List list = agg.getFramesList();
        if (list == null || list.isEmpty()) continue;
        
        if (agg.isUseAvgContext()) useAvgContext = true;
        long prevEnd = startTime;
        // Leading fill for this directory. At this point contextInfos holds only contexts from
        // earlier directories, so a dimension's first directory gets no leading zeros.
        if (prevEnd != -1 && ((AggTimeDimsResult)list.get(0)).getStartTime() > prevEnd)
        {
          // this is a bit more tricky - we must increment all the contexts prior to this increment 
          // which are first seen below this time frame
          long st = ((AggTimeDimsResult)list.get(0)).getStartTime();
          long tmpEnd = prevEnd + steps;
          for (long tmpStart = prevEnd; tmpStart < st; tmpStart += steps)
          {
            if (statResultExists && infos != null && 
                StatisticsExecutionInfo.timeFrameExists(infos, tmpStart, tmpEnd, true, false)) continue;
            if (infos != null && StatisticsExecutionInfo.timeFrameExists(infos, tmpStart, tmpEnd, true, false)) continue;
            // Each hour adds a zero sample to every known context whose first data precedes it; a
            // context with first data -1, or first seen at or after this hour, gets nothing.
            Iterator cit = contextInfos.values().iterator();
            while (cit.hasNext())
            {
              StatisticsContextInfo contextInfo = (StatisticsContextInfo) cit.next();
              if (contextInfo == null || contextInfo.getFirstData() == -1 || contextInfo.getFirstData() >= tmpStart) continue;
              
              HashMap timeUnitResults = (HashMap)contextsTimeUnitResults.get(contextInfo.getContext());
              if (timeUnitResults == null)
              {
                timeUnitResults = new HashMap();
                contextsTimeUnitResults.put(contextInfo.getContext(), timeUnitResults);
              }
              // Zero samples use the hour's own start for the key.
              String key = createBaseResultKey(steps, tmpStart, info.isUseDow(), info.isComputeWeekends());
              createStatTimeUnitResult(timeUnitResults, key, 0);
            }
          }
        }

        // now iterate
        for (int i = 0; list != null && i < list.size(); i++)
        {
          AggTimeDimsResult tdr = (AggTimeDimsResult)list.get(i);
          long start = tdr.getStartTime();
          if (firstData == -1 || start < firstData) firstData = start;
          long end = tdr.getEndTime();
          if (end > lastData) lastData = end; 

          // skip the current stat card if it overlaps with a currently trusted foundation
          if (statResultExists && infos != null && 
              StatisticsExecutionInfo.timeFrameExists(infos, start, end, true, false)) continue;
          
          // Unlike compute, a covered frame is skipped before this gap fill, so neither the fill
          // nor prevEnd moves for it and the next kept frame fills the whole gap from the last
          // kept end.
          if (prevEnd != -1 && start > prevEnd)
          {
            // prior to adding this increment now check previous increments
            long tmpEnd = start;
            for (long tmpStart = prevEnd; tmpStart < tmpEnd; tmpStart += steps)
            {
              if (statResultExists && infos != null && 
                  StatisticsExecutionInfo.timeFrameExists(infos, tmpStart, tmpEnd, true, false)) continue;
              Iterator cit = contextInfos.values().iterator();
              while (cit.hasNext())
              {
                StatisticsContextInfo contextInfo = (StatisticsContextInfo) cit.next();
                if (contextInfo == null || contextInfo.getFirstData() == -1 || contextInfo.getFirstData() >= tmpStart) continue;
                
                HashMap timeUnitResults = (HashMap)contextsTimeUnitResults.get(contextInfo.getContext());
                if (timeUnitResults == null)
                {
                  timeUnitResults = new HashMap();
                  contextsTimeUnitResults.put(contextInfo.getContext(), timeUnitResults);
                }
                String key = createBaseResultKey(steps, tmpStart, info.isUseDow(), info.isComputeWeekends());
                createStatTimeUnitResult(timeUnitResults, key, 0);
             }
            }
          }
          DimResult[] drarr = tdr.getDimsResults();
          // Every context in the frame shares the key of the frame's start.
          String key = createBaseResultKey(steps, start, info.isUseDow(), info.isComputeWeekends());

          prevEnd = end;
          // Each DimResult registers its context, widens that context's first and last data and
          // adds its total; a context first met here becomes eligible for zero samples only in
          // hours after this frame's start.
          for (int j = 0; j < drarr.length; j++)
          {
            String context = drarr[j].getContext();
            StatisticsContextInfo contextInfo = (StatisticsContextInfo)contextInfos.get(context);
            if (contextInfo == null)
            {
              contextInfo = new StatisticsContextInfo();
              contextInfo.setContext(context);
              contextInfos.put(context, contextInfo);
            }
            if (contextInfo.getFirstData() == -1 || start < contextInfo.getFirstData()) 
              contextInfo.setFirstData(start);
            if (end > contextInfo.getLastData()) contextInfo.setLastData(end);
            
            HashMap timeUnitResults = (HashMap)contextsTimeUnitResults.get(context);
            if (timeUnitResults == null)
            {
              timeUnitResults = new HashMap();
              contextsTimeUnitResults.put(context, timeUnitResults);
            }
            long total = drarr[j].getTotal();
            createStatTimeUnitResult(timeUnitResults, key, total);
          }
        }
        
        // Trailing fill up to the directory's end time; unlike compute there is no cut-off at the
        // base's last data.
        if (prevEnd != -1 && prevEnd < endTime)
        {
          // final increment
          long tmpEnd = prevEnd + steps;
          for (long tmpStart = prevEnd; tmpStart < endTime; tmpStart += steps)
          {
            if (statResultExists && infos != null && 
                StatisticsExecutionInfo.timeFrameExists(infos, tmpStart, tmpEnd, true, false)) continue;
            if (infos != null && StatisticsExecutionInfo.timeFrameExists(infos, tmpStart, tmpEnd, true, false)) continue;
            
            Iterator cit = contextInfos.values().iterator();
            while (cit.hasNext())
            {
              StatisticsContextInfo contextInfo = (StatisticsContextInfo) cit.next();
              if (contextInfo == null || contextInfo.getFirstData() == -1 || contextInfo.getFirstData() >= tmpStart) continue;
              
              HashMap timeUnitResults = (HashMap)contextsTimeUnitResults.get(contextInfo.getContext());
              if (timeUnitResults == null)
              {
                timeUnitResults = new HashMap();
                contextsTimeUnitResults.put(contextInfo.getContext(), timeUnitResults);
              }
              String key = createBaseResultKey(steps, tmpStart, info.isUseDow(), info.isComputeWeekends());
              createStatTimeUnitResult(timeUnitResults, key, 0);
            }
          }
        }
      }
      
      StatisticsDimResult statResult = new StatisticsDimResult();
      statResult.setId(id);
      statResult.setName(id);
      statResult.setTimeFrameType(getTimeFrameType());
      // Keys are reduced to their DOW and H tokens, and within each context the mean and weight of
      // every entry sharing the reduced key are added together.
      HashMap hourTimeUnitResults = createContextHourTimeUnitResults(contextsTimeUnitResults);
      if (useAvgContext) updateDimsTimeUnitsWithAvgContext(hourTimeUnitResults);
      statResult.setTimeUnitResults(hourTimeUnitResults);
      
      StatisticsDimResults statResults = new StatisticsDimResults();
      statResults.setId(id);
      statResults.setName(id);
      // Dimension results are typed "Column" and stored under the dimension id.
      statResults.setType("Column");
      
      statResults.addStatisticsResult(statResult);
      dimsStatResults.put(statResults.getId(), statResults);
    }
    
    return dimsStatResults;
  }
  
  /**
   * Adds one weight-1 sample with mean total under key: the first sample creates the entry, later
   * ones are merged into it through addTimeUnitResult. A total of 0 is how the gap fills record an
   * hour with no data.
   */
  protected StatisticsTimeUnitResult createStatTimeUnitResult(HashMap map, String key, long total)
  {
    StatisticsTimeUnitResult result = (StatisticsTimeUnitResult)map.get(key);
    StatisticsTimeUnitResult tmp = null;
    if (result == null)
    {
      result = new StatisticsTimeUnitResult();
      result.setResultKey(key);
      result.setMean(total);
      result.setWeight(1.0);
    }
    else
    {
      tmp = new StatisticsTimeUnitResult();
      tmp.setResultKey(key);
      tmp.setMean(total);
      tmp.setWeight(1.0);
      // The object returned by addTimeUnitResult is what goes back into the map, not the entry
      // that was read.
      result = result.addTimeUnitResult(tmp, null);
    }
    map.put(key, result);
    return result;
  }
  
  /**
   * Dimension form of createStatTimeUnitResult: keeps one StatisticsDimTimeUnitResult per key and,
   * inside it, a context result per context, merging a repeated context's weight-1 sample through
   * addTimeUnitResult.
   */
  @Override
  protected StatisticsDimTimeUnitResult createStatDimTimeUnitResult(HashMap map, String key, long total, String context)
  {
    StatisticsDimTimeUnitResult result = (StatisticsDimTimeUnitResult)map.get(key);
    StatisticsContextResult tmp = null;
    if (result == null)
    {
      result = new StatisticsDimTimeUnitResult();
      result.setResultKey(key);
      StatisticsContextResult contextResult = new StatisticsContextResult();
      contextResult.setMean(total);
      contextResult.setWeight(1.0);
      result.addStatisticsContextResult(contextResult);
    }
    else
    {
      // An existing key with an unseen context gets a fresh weight-1 context result; in both
      // branches the context result is then passed to addStatisticsContextResult.
      StatisticsContextResult contextResult = result.getResultByContext(context);
      if (contextResult == null)
      {
        contextResult = new StatisticsContextResult();
        contextResult.setMean(total);
        contextResult.setWeight(1.0);
      }
      else
      {
        tmp = new StatisticsContextResult();
        tmp.setResultKey(key);
        tmp.setMean(total);
        tmp.setWeight(1.0);
        contextResult = (StatisticsContextResult)contextResult.addTimeUnitResult(tmp, null);
      }
      result.addStatisticsContextResult(contextResult);
    }
    map.put(key, result);
    return result;
  }
  
  /**
   * Folds a frame's time unit results into hour keys: each key is reduced with updateKeyByTokens
   * to the DOW and H tokens, and each input's mean and weight are added onto the hour entry's own.
   * For a fresh entry at zero, inputs with means 5 and 3, each of weight 1, give mean 8 and weight
   * 2. Id and name come from whichever input creates the hour entry.
   */
  protected HashMap createHourTimeUnitResults(HashMap baseTimeUnitResults)
  {
    HashSet hourKeys = createKeyTokens();
    HashMap timeUnits = new HashMap();  
    HashMap hourToMinsList = new HashMap();
    Iterator it = baseTimeUnitResults.keySet().iterator();
    
    int min = -1;
    int stepsInMins = -1;
    while (it.hasNext())
    {
      String key = (String) it.next();
      StatisticsTimeUnitResult baseResult = (StatisticsTimeUnitResult)baseTimeUnitResults.get(key);
      String minStr = StatisticsTimeUnitResult.getTokenKey(key, "m:");
      if (minStr != null) min = Integer.parseInt(minStr);
      String stepsStr = StatisticsTimeUnitResult.getTokenKey(key, "steps:");
      if (stepsStr != null) 
      {
        stepsInMins = Integer.parseInt(stepsStr);
        stepsInMins = stepsInMins/1000/60;
      }
      
      String hourKey = StatisticsTimeUnitResult.updateKeyByTokens(key, hourKeys);
      StatisticsTimeUnitResult hourResult = (StatisticsTimeUnitResult)timeUnits.get(hourKey);
      if (hourResult == null)
      {
        hourResult = new StatisticsTimeUnitResult();
        hourResult.setResultKey(hourKey);
        hourResult.setId(baseResult.getId());
        hourResult.setName(baseResult.getName());
        timeUnits.put(hourKey, hourResult);
      }
      hourResult.setMean(hourResult.getMean() + baseResult.getMean());
      hourResult.setWeight(hourResult.getWeight() + baseResult.getWeight());
      HashSet minsSet = (HashSet)hourToMinsList.get(hourKey);
      if (minsSet == null)
      {
        minsSet = new HashSet();
        hourToMinsList.put(hourKey, minsSet);
      }
    }
    return timeUnits;
  }
  
  /**
   * Same fold for dimension data: the input goes from context to key to result, and the output
   * holds one StatisticsDimTimeUnitResult per reduced hour key with a StatisticsContextResult per
   * context, its mean and weight added up from that context's inputs.
   */
  protected HashMap createContextHourTimeUnitResults(HashMap contextTimeUnitResults)
  {
    HashSet hourKeys = createKeyTokens();
    HashMap dimsTimeUnits = new HashMap();  
    
    Iterator it = contextTimeUnitResults.keySet().iterator();
    while (it.hasNext())
    {
      String context = (String) it.next();
      HashMap timeUnitResults = (HashMap) contextTimeUnitResults.get(context);
      Iterator it2 = timeUnitResults.keySet().iterator();
      while (it2.hasNext())
      {
        String key = (String) it2.next();
        StatisticsTimeUnitResult baseResult = (StatisticsTimeUnitResult)timeUnitResults.get(key);
        String hourKey = StatisticsTimeUnitResult.updateKeyByTokens(key, hourKeys);
        StatisticsDimTimeUnitResult hourResult = (StatisticsDimTimeUnitResult)dimsTimeUnits.get(hourKey);
        if (hourResult == null)
        {
          hourResult = new StatisticsDimTimeUnitResult();
          hourResult.setResultKey(hourKey);
          dimsTimeUnits.put(hourKey, hourResult);
        }
        // Context results are looked up within each hour key, so different contexts of one hour
        // stay apart.
        StatisticsContextResult dimResult = hourResult.getResultByContext(context);
        if (dimResult == null)
        {
          dimResult = new StatisticsContextResult();
          dimResult.setContextKey(context);
          hourResult.addStatisticsContextResult(dimResult);
        }
        dimResult.setMean(dimResult.getMean() + baseResult.getMean());
        dimResult.setWeight(dimResult.getWeight() + baseResult.getWeight());
      }
    }
    return dimsTimeUnits;
  }
  
  private void updateDimsTimeUnitsWithAvgContext(HashMap dimsTimeUnits)
  {
    // A null map is accepted and ignored; createContextHourTimeUnitResults always returns a new
    // map.
    if (dimsTimeUnits == null) return;
    
    Iterator it = dimsTimeUnits.keySet().iterator();
    while (it.hasNext())
    {
      String hourKey = (String) it.next();
      StatisticsDimTimeUnitResult hourResult = (StatisticsDimTimeUnitResult)dimsTimeUnits.get(hourKey);
      if (hourResult == null) continue;
      
      String contexts[] = hourResult.getContexts();
      if (contexts == null) continue;
      
      double total = 0;
      double weight = 0;
      double numDimResults = 0;
      for (int i = 0; i < contexts.length; i++)
      {
        StatisticsContextResult dimResult = hourResult.getResultByContext(contexts[i]);
        if (dimResult == null) continue;
        total += dimResult.getMean();
        weight += dimResult.getWeight();
        numDimResults++;
      }
    }
  }
  
  /**
   * Tokens kept when keys are reduced to hour level: day of week and hour of day.
   */
  @Override
  protected HashSet createKeyTokens()
  {
    HashSet hourKeys = new HashSet();
    hourKeys.add("DOW:");
    hourKeys.add("H:");
    return hourKeys;
  }
  
  /**
   * Adds the span start to end to a list of execution infos: the first info that does not end
   * before start is extended to end if it ends exactly at start, otherwise a new info is appended;
   * if every info ends before start, a new one is appended. The list is then sorted with
   * execInfoComp. Example: infos ending at 10 and 20 plus a span 20 to 30 extend the second to 30.
   * A null list is ignored.
   */
  protected void _addStatisticsExecutionInfo(List list, long start, long end, long executionTime, boolean statisticsRan, boolean anomaliesRan)
  {
    if (list == null) return;
   
    // check to see if the current start - end is adjacent to any of the existing list
    
    boolean added = false;
    // i only advances past infos that end before start; the two other cases leave the loop.
    for (int i = 0; i < list.size(); )
    {
      StatisticsExecutionInfo info = (StatisticsExecutionInfo)list.get(i);
      
      long infoEnd = info.getEndTime();
      if (infoEnd < start) 
      {
        i++;
        continue;
      }
      if (infoEnd == start)
      {
        // simple case
        info.setEndTime(end);
        added = true;
        break;
      }
      // otherwise we just add at the last possible location
      list.add(new StatisticsExecutionInfo(start, end, executionTime, statisticsRan, anomaliesRan));
      added = true;
      break;
    }
    if (!added)
    {
      list.add(new StatisticsExecutionInfo(start, end, executionTime, statisticsRan, anomaliesRan));
    }
    Collections.sort(list, StatisticsExecutionInfo.execInfoComp);
  }
  
  /**
   * A minute range within an hour, from start up to end, as checked by minsSetComplete.
   */
  protected class MinFromTo
  {
    int start;
    int end;
    
    public MinFromTo(int start, int end)
    {
      this.start = start;
      this.end = end;
    }
    
    @Override
    public int hashCode(){ return String.valueOf(start).hashCode(); }
  }
  
  /**
   * Orders minute ranges by start; ranges with equal starts compare as equal.
   */
  class MinToFromComp implements Comparator
  {
    @Override
    public int compare(Object o1, Object o2)
    {
      MinFromTo m1 = (MinFromTo)o1; 
      MinFromTo m2 = (MinFromTo)o2;
      if (m1.start < m2.start) return -1;
      if (m1.start > m2.start) return 1;
      return 0;
    }
  }
  
  /**
   * Adds the range start to start plus steps, so start 15 with steps 15 adds 15 to 30; a null set
   * is ignored.
   */
  @Override
  protected void addMinutesToList(HashSet set, int start, int steps)
  {
    if (set == null) return;
    set.add(new MinFromTo(start, start+steps));
  }
  
  /**
   * Reports whether the ranges cover a whole hour without gaps: sorted by start, the first must
   * begin at 0, each next must begin no later than the previous range's end (not the largest end
   * so far), and the last end must be 60. Example: 0-15, 15-45, 45-60 passes; 0-15, 20-60 fails at
   * the gap from 15 to 20. A null or empty set gives false.
   */
  @Override
  protected boolean minsSetComplete(HashSet set)
  {
    if (set == null) return false;
    
    // Copied into a list because a HashSet has no order to sort.
    List list = new LinkedList(set);
    Collections.sort(list, new MinToFromComp());
    
    // -1 marks that no range has been checked yet, and an empty set ends with it, failing the
    // final test.
    int prevTo = -1;
    for (int i = 0; i < list.size(); i++)
    {
      MinFromTo min = (MinFromTo)list.get(i);
      int from = min.start;
      int to = min.end;
      if (prevTo == -1)
      {
        if (from != 0) return false;
      }
      else
      {
        if (from > prevTo) return false;
      }
      prevTo = to;
    }
    // now check to see if last to is 60
    if (prevTo != 60) return false;
    
    return true;
  }
  
  /**
   * Records the span from to to in a list of long[]{start, end} pairs, then sorts the list by
   * start. Example: [[0,10]] plus 10 to 20 gives [[0,20]]; adding 30 to 40 then skips [0,20] as
   * ending before 30 and appends [30,40]. A null list is ignored.
   */
  @Override
  protected void addBaseTimeUnits(List list, long from, long to)
  {
    if (list == null) return;
    
    boolean added = false;
    for (int i = 0; i < list.size(); i++)
    {
      long[] times = (long[])list.get(i);
      long start = times[0];
      long end = times[1];
      
      if (end < from) continue; // this a previous influence
      // A pair ending exactly at from is extended; one ending after from is left as is and the
      // span goes in as a new pair, so overlapping spans are not merged.
      if (end == from)
      {
        // simple case
        times[1] = to;
        added = true;
        break;
      }
      else
      {
        // we need to add a new influence
        list.add(new long[] { from, to});
        added = true;
        break;
      }
    }
    if (!added) list.add(new long[] { from, to});
    
    
    // Collections.sort is stable, so pairs with equal starts keep their relative order.
    Collections.sort(list, new Comparator(){
      @Override
      public int compare(Object o1, Object o2)
      {
        long[] t1 = (long[])o1;
        long[] t2 = (long[])o2;
        if (t1[0] < t2[0]) return -1;
        if (t1[0] > t2[0]) return 1;
        return 0;
      }
    });

    
  }
  
 
  /**
   * Builds an hour key for start: returns null unless end minus start is a whole number of steps,
   * then joins DOW:0 and the local hour of day with "*;*". Minute steps also add the minute and
   * the step length. Example: an hour step at 14:30 local time gives "DOW:0*;*H:14"; a minute step
   * at 14:30 gives "DOW:0*;*H:14*;*m:30*;*steps:60000".
   */
  protected String _createBaseResultKey(long steps, long start, long end)
  {
    // With end equal to start the remainder is 0, so an empty span still gets a key; steps of 0
    // would throw ArithmeticException.
    if ((end - start) % steps != 0) return null;
    
    // Calendar.getInstance uses the default time zone and locale, so the hour depends on where the
    // code runs.
    Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis(start);
    
    StringBuffer sb = new StringBuffer();
    String sep = "*;*";
    // The day-of-week token is always 0 here, so all days share one bucket per hour.
    sb.append("DOW:").append(0);
    sb.append(sep);
    sb.append("H:").append(cal.get(Calendar.HOUR_OF_DAY));
    // if it's a minute then add extra tokens
    if (steps == MINUTE_UNIT)
    {
      sb.append(sep);
      sb.append("m:").append(cal.get(Calendar.MINUTE));
      sb.append(sep);
      sb.append("steps:").append(steps);
    }
    return sb.toString();
  }
  

  /**
   * Compares this run's hours with the stored hour statistics, returning null when no stored
   * results or no type "5" result exist. The run's hours are gathered, with the same leading,
   * middle and trailing zero fills as compute, into year-and-week frames; each frame's keys are
   * folded to hour keys and checked with the query's logics. The column pass runs next, then the
   * run's execution infos are added to the stored result and it is saved before the AnomalyResults
   * are built.
   */
  @Override
  public AnomalyResults computeAnomaly(AnomalyQuery query)
  {
    StatisticsManager mgr = StatisticsManager.getInstance();
    StatisticsResults baseResults = mgr.getStatisticsResultsById(query.getId());
    if (baseResults == null) return null; // nothing to do here
    
    StatisticsResult baseResult = baseResults.getResultByKey(getTimeFrameType());
    StatisticsExecutionInfo[] infos = (baseResult != null) ? baseResult.getExecutionInfosArr(): null;
    boolean statResultExists = (baseResult != null);
    if (!statResultExists) return null;
    
    // One timestamp for every execution info recorded in this call.
    long executionTime = System.currentTimeMillis();
    AnomalyComputationLogic[] logics = query.getLogics();
    
    
    // baseFirstData and baseLastData bound the leading and trailing fills as in compute.
    long baseFirstData = (baseResult != null) ? baseResult.getFirstData(): -1;
    long baseLastData  = (baseResult != null) ? baseResult.getLastData() : -1;

    // Year-and-week key to StatisticsTimeFrameResult, filled through getTimeFrameResult.
    HashMap timeFramesResults = new HashMap();
    StatisticsTimeFrameResult timeFrameResult = null;
    String key = null;
    long steps = HOUR_UNIT;
    
    List list = new LinkedList();
    File[] statisticsDirs = query.getStatisticsDirsArr();
    for (int di = 0; di < statisticsDirs.length; di++)
    {
      StatisticsComputationResult statCompResult = new StatisticsComputationResult();
      statCompResult.setBaseFile(statisticsDirs[di]);
      statCompResult.load(true, false);
      
      long startTime = statCompResult.getStartTime();
      long endTime = statCompResult.getEndTime();
      // Passed true, true, where compute passes true, false.
      addStatisticsExecutionInfo(list, startTime, endTime, executionTime, true, true);
      
      // prevEnd is reset for every directory, so gaps are never filled across directories.
      long prevEnd = startTime;
      
      ComputationResults compResults = statCompResult.getCompResults();
      if (compResults != null && compResults.getResultsOverTime() != null)
      {
        ComputationResults[] overTime = compResults.getResultsOverTime();
        if (overTime == null || overTime.length == 0)
        {
          if (log.isDebugEnabled()) log.debug("No data over time was found for "+compResults.getName());
          continue;
        }
        // Leading fill into week frames; the overlap test passes the flags false, true, where
        // compute passes true, false.
        if (prevEnd < overTime[0].getStartTime())
        {
          // first increment
          long tmpEnd = prevEnd + steps;
          long tmpStart;
          for (tmpStart = prevEnd; tmpStart < overTime[0].getStartTime(); tmpStart += steps)
          {
            if (tmpStart < baseFirstData ||
                (infos != null && StatisticsExecutionInfo.timeFrameExists(infos, tmpStart, tmpEnd, false, true))) continue;
            key = createBaseResultKey(steps, tmpStart, info.isUseDow(), info.isComputeWeekends());
            // Each zero sample goes into the frame of its week, widening that frame's start and
            // end.
            timeFrameResult = getTimeFrameResult(timeFramesResults, tmpStart, tmpEnd);
            HashMap timeUnitResults = timeFrameResult.getTimeUnitResults();
            createStatTimeUnitResult(timeUnitResults, key, 0);
          }
          prevEnd = tmpStart;
        }
        for (int i = 0; i < overTime.length; i++)
        {
          long start = overTime[i].getStartTime();
          // Entries starting before the run's start are ignored, and the loop ends at the first
          // entry starting at or after the run's end, so entries are expected in time order.
          if (start < startTime) continue;
          if (start >= endTime) break; // nothing to do here
          long end = overTime[i].getEndTime();
          
          // skip the current anomaly card if it overlaps with a currently trusted foundation
          if (infos != null && 
              StatisticsExecutionInfo.timeFrameExists(infos, start, end, false, true)) continue;

          // A covered entry was skipped just above, before this gap fill, so the next kept entry
          // fills from the last kept end.
          if (prevEnd != -1 && start > prevEnd)
          {
            // do the increment
            long tmpEnd = start;
            for (long tmpStart = prevEnd; tmpStart < tmpEnd; tmpStart += steps)
            {
              if (infos != null && 
                  StatisticsExecutionInfo.timeFrameExists(infos, tmpStart, tmpEnd, false, true)) continue;
              key = createBaseResultKey(steps, tmpStart, info.isUseDow(), info.isComputeWeekends());
              timeFrameResult = getTimeFrameResult(timeFramesResults, tmpStart, tmpEnd);
              HashMap timeUnitResults = timeFrameResult.getTimeUnitResults();
              createStatTimeUnitResult(timeUnitResults, key, 0);
            }
          }
          
          key = createBaseResultKey(steps, start, info.isUseDow(), info.isComputeWeekends());
          // The frame of the entry's week is widened to the entry's start and end.
          timeFrameResult = getTimeFrameResult(timeFramesResults, start, end);
          HashMap timeUnitResults = timeFrameResult.getTimeUnitResults();
          createStatTimeUnitResult(timeUnitResults, key, overTime[i].getTotal());
          prevEnd = end;
        }
        if (prevEnd != -1 && prevEnd < endTime)
        {
          // do the final increment
          long tmpEnd = prevEnd + steps;
          long tmpStart;
          for (tmpStart = prevEnd; tmpStart < endTime; tmpStart += steps)
          {
            // Stops once an hour starts past the base's last data.
            if (tmpStart > baseLastData) break;
            if (infos != null && 
                StatisticsExecutionInfo.timeFrameExists(infos, tmpStart, tmpEnd, false, true)) continue;
            key = createBaseResultKey(steps, tmpStart, info.isUseDow(), info.isComputeWeekends());
            timeFrameResult = getTimeFrameResult(timeFramesResults, tmpStart, tmpEnd);
            HashMap timeUnitResults = timeFrameResult.getTimeUnitResults();
            createStatTimeUnitResult(timeUnitResults, key, 0);
          }
          prevEnd = tmpStart;
        }

      }
    }
    
    
    // now create all the anomaly results
    HashMap dimsAnomalyResutls = computeAnomalyColumnResults(query, baseResults); 

    // The column pass just above read the stored execution infos before this run's infos are added
    // here, so its overlap checks only see infos that were already stored.
    baseResult.addStatisticsExecutionInfos(list);
    // The base is saved with the added execution infos before any anomaly result is built.
    baseResults.save();

    
    AnomalyResult anomalyResult = new AnomalyResult();
    anomalyResult.setId(query.getId());
    anomalyResult.setName(query.getName());
    anomalyResult.setTimeFrameType(getTimeFrameType());
    // One AnomalyTimeFrameResult per week frame, built from the frame's hour-folded totals.
    Iterator it = timeFramesResults.keySet().iterator();
    while (it.hasNext())
    {
      String timeFrameResultKey = (String)it.next();
      timeFrameResult = (StatisticsTimeFrameResult)timeFramesResults.get(timeFrameResultKey);
      HashMap timeUnitResults = timeFrameResult.getTimeUnitResults();
      HashMap hourTimeUnitResults = createHourTimeUnitResults(timeUnitResults);
      // Null when the query has no logics or no stored type "5" result, and that null becomes the
      // frame's time unit results.
      HashMap anomalyTimeUnitResuls = createAnomalyTimeUnitResults(timeFrameResultKey, logics, hourTimeUnitResults, baseResults);
      AnomalyTimeFrameResult anomalyTimeFrameResult = new AnomalyTimeFrameResult(timeFrameResult);
      anomalyTimeFrameResult.setTimeUnitResults(anomalyTimeUnitResuls);
      anomalyResult.addAnomalyTimeFrameResult(anomalyTimeFrameResult);
    }
    
    AnomalyResults anomalyResults = new AnomalyResults();
    anomalyResults.setId(query.getId());
    anomalyResults.setName(query.getName());
    anomalyResults.setType(query.getType());
    anomalyResults.setStartTime(query.getStartTime());
    anomalyResults.setEndTime(query.getEndTime());
    anomalyResults.addAnomalyResult(anomalyResult);
    anomalyResults.setDimsAnomalyResults(dimsAnomalyResutls);
    
    return anomalyResults;
  }
  
  /**
   * Finds or creates the frame for the week containing start, keyed "y:<year>*;*W:<week>", and
   * widens it to cover start and end. The lookup is by week only, so every span in one week shares
   * one frame.
   */
  @Override
  protected StatisticsTimeFrameResult getTimeFrameResult(HashMap timeFrameResults, long start, long end)
  {
    Calendar cal = Calendar.getInstance();
    cal.clear();
    // use a moment just past the start so a boundary start resolves to its own week
    cal.setTimeInMillis(start+1);
    int year = cal.get(Calendar.YEAR);
    int week = cal.get(Calendar.WEEK_OF_YEAR);
    // WEEK_OF_YEAR can report week 1 for the last days of December; the year is moved up so those
    // days share the key of the new year's first week.
    if (week == 1 && cal.get(Calendar.MONTH) == Calendar.DECEMBER) year++;

    String key = "y:" + year +
                 "*;*" +
                 "W:" + week;
    StatisticsTimeFrameResult result = (StatisticsTimeFrameResult)timeFrameResults.get(key);
    if (result == null)
    {
      result = new StatisticsTimeFrameResult();
      result.setStartTime(start);
      result.setEndTime(end);
      result.setResultKey(key);
      timeFrameResults.put(key, result);
    }
    else
    {
      if (start < result.getStartTime()) result.setStartTime(start);
      if (end > result.getEndTime()) result.setEndTime(end);
    }
    return result;
  }
  
  /**
   * Checks each hour key of one frame against the stored unit with the same key, trying the logics
   * in order; the first logic whose threshold is exceeded and which yields a result decides, and
   * the rest are not tried. Returns null with no logics or no stored type "5" result; keys missing
   * from the stored result are skipped.
   */
  protected HashMap createAnomalyTimeUnitResults(String timeFrameResultKey,
                                                 AnomalyComputationLogic[] logics, 
                                                 HashMap timeUnitResults, 
                                                 StatisticsResults baseResults)
  {
    if (logics == null || logics.length == 0) return null;
    
    StatisticsResult baseResult = baseResults.getResultByKey(String.valueOf(getTimeFrameType()));
    if (baseResult == null) return null;
    
    HashMap result = new HashMap();
    HashMap baseTimeUnitResults = baseResult.getTimeUnitResults();
    
    Iterator it = timeUnitResults.keySet().iterator();
    while (it.hasNext())
    {
      String key = (String) it.next();
      // The frame key is prefixed to the hour key so getTimeFromKey can return a start time for
      // this hour; the end is one hour later.
      String combinedKey = timeFrameResultKey + "*;*" + key;
      long start = StatisticsTimeUnitResult.getTimeFromKey(combinedKey);
      long end = start + HOUR_UNIT;
      StatisticsTimeUnitResult tur = (StatisticsTimeUnitResult)timeUnitResults.get(key);
      StatisticsTimeUnitResult base = (StatisticsTimeUnitResult)baseTimeUnitResults.get(key);
      if (base == null) continue;
      for (int i = 0; i < logics.length; i++)
      {
        if (logics[i].thresholdExceeded(tur,base))
        {
          AnomalyTimeUnitResult atur = logics[i].createResult(tur, base);
          // A logic that reports an exceeded threshold but returns no result hands the key on to
          // the next logic.
          if (atur == null) continue;
          atur.setStartTime(start);
          atur.setEndTime(end);
          // Results are keyed by the anomaly's own result key.
          result.put(atur.getResultKey(), atur);
          // we do not want to create multiple increments at the top level!!
          break; 
        }
      }
    }
    return result;
  }
  
  /**
   * Per-dimension anomaly pass: the same frame walk as computeColumnStatistics, but totals and
   * zero fills go into week frames per context, and each dimension's frames are compared with its
   * stored column results through createAnomalyDimTimeFrameResults. Dimensions with no stored
   * results are skipped, and the context infos gathered go out with each dimension's
   * AnomalyDimResults.
   */
  @Override
  protected HashMap computeAnomalyColumnResults(AnomalyQuery query, StatisticsResults baseResults)
  {
    AnomalyComputationLogic[] logics = query.getLogics();
    StatisticsResult baseResult = baseResults.getResultByKey(getTimeFrameType());
    File baseResultsBaseFile = baseResults.getBaseFile();
    // With no base file recorded, the base is taken as a folder named by the results id under the
    // statistics data directory; dimension data lives in its dims subfolder.
    if (baseResultsBaseFile == null) baseResultsBaseFile = new File(StatisticsManager.getStatisticsDataDir(), baseResults.getId());
    
    StatisticsExecutionInfo[] infos = (baseResult != null) ? baseResult.getExecutionInfosArr(): null;
    
    File baseResultsDimDir = new File(baseResultsBaseFile, "dims");
    HashMap dimsStatResults = new HashMap();

    AggDimsResult agg = null;
    
    // timeFramesResults is reused below to hold whichever context's frame map is being filled.
    HashMap timeFramesResults = new HashMap();
    StatisticsTimeFrameResult timeFrameResult = null;
    long steps = HOUR_UNIT;
    
    File[] statisticsDirs = query.getStatisticsDirsArr();
    HashMap dimStatisticsDir = StatisticsComputationResult.getDimDirs(statisticsDirs);
    
    Iterator dimDirIt = dimStatisticsDir.keySet().iterator();
    while (dimDirIt.hasNext())
    {
      // Context to its own map of week frames, new for each dimension.
      HashMap contextTimeFramesResults = new HashMap();
      boolean useAvgContext = false;
      String id = (String) dimDirIt.next();
      List dimDirsList = (List) dimStatisticsDir.get(id);
      StatisticsDimResults statDimResults = (baseResults == null) ? null: baseResults.getDimStatResultsFromFile(id);
      if (statDimResults == null) continue;
      // point the dimension results at the base dims directory
      statDimResults.setBaseFile(baseResultsDimDir);
      
      // Context first and last data, kept across all directories of this dimension.
      HashMap contextInfos = new HashMap();

      
      for (int di = 0; di < dimDirsList.size(); di++)
      {
        File dimFile = (File) dimDirsList.get(di);
        File statCompResultBase = dimFile.getParentFile().getParentFile(); 
        
        StatisticsComputationResult statCompResult = new StatisticsComputationResult();
        statCompResult.setBaseFile(statCompResultBase);
        statCompResult.load();
        
        long startTime = statCompResult.getStartTime();
        long endTime = statCompResult.getEndTime();
        
        
        agg = statCompResult.loadAggDimTimeResults(id);
        if (agg == null) continue;
        // The average-context flag is collected here and handed to
        // createAnomalyDimTimeFrameResults.
        if (agg.isUseAvgContext()) useAvgContext = true;

        List list = agg.getFramesList();
        if (list == null || list.isEmpty()) continue;

        long prevEnd = startTime;
        // Leading fill; only contexts from earlier directories are known at this point.
        if (prevEnd != -1 && ((AggTimeDimsResult)list.get(0)).getStartTime() > prevEnd)
        {
          // this is a bit more tricky - we must increment all the contexts prior to this increment 
          // which are first seen below this time frame
          long st = ((AggTimeDimsResult)list.get(0)).getStartTime();
          long tmpEnd = prevEnd + steps;
          for (long tmpStart = prevEnd; tmpStart < st; tmpStart += steps)
          {
            if (infos != null && 
                StatisticsExecutionInfo.timeFrameExists(infos, tmpStart, tmpEnd, false, true)) continue;
            Iterator cit = contextInfos.values().iterator();
            while (cit.hasNext())
            {
              StatisticsContextInfo contextInfo = (StatisticsContextInfo) cit.next();
              if (contextInfo == null || contextInfo.getFirstData() == -1 || contextInfo.getFirstData() >= tmpStart) continue;
              
              String c = contextInfo.getContext();
              timeFramesResults = (HashMap)contextTimeFramesResults.get(c);
              if (timeFramesResults == null)
              {
                timeFramesResults = new HashMap();
                contextTimeFramesResults.put(c, timeFramesResults);
              }
              // Zero samples land in the week frame of the hour they fill.
              timeFrameResult = getTimeFrameResult(timeFramesResults, tmpStart, tmpEnd);
              HashMap timeUnitResults = timeFrameResult.getTimeUnitResults();
              String key = createBaseResultKey(steps, tmpStart, info.isUseDow(), info.isComputeWeekends());
              createStatTimeUnitResult(timeUnitResults, key, 0);
            }
          }
        }
        // now iterate
        for (int i = 0; list != null && i < list.size(); i++)
        {
          AggTimeDimsResult tdr = (AggTimeDimsResult)list.get(i);
          long start = tdr.getStartTime();
          long end = tdr.getEndTime();

          // skip the current anomaly card if it overlaps with a currently trusted foundation
          if (infos != null && 
              StatisticsExecutionInfo.timeFrameExists(infos, start, end, false, true)) continue;
          
          // Covered frames were skipped just above, before this gap fill, as in the other frame
          // walks.
          if (prevEnd != -1 && start > prevEnd)
          {
            // prior to adding this increment now check previous increments
            long tmpEnd = start;
            for (long tmpStart = prevEnd; tmpStart < tmpEnd; tmpStart += steps)
            {
              if (infos != null && 
                  StatisticsExecutionInfo.timeFrameExists(infos, tmpStart, tmpEnd, false, true)) continue;
              Iterator cit = contextInfos.values().iterator();
              while (cit.hasNext())
              {
                StatisticsContextInfo contextInfo = (StatisticsContextInfo) cit.next();
                if (contextInfo == null || contextInfo.getFirstData() == -1 || contextInfo.getFirstData() >= tmpStart) continue;
                
                String c = contextInfo.getContext();
                timeFramesResults = (HashMap)contextTimeFramesResults.get(c);
                if (timeFramesResults == null)
                {
                  timeFramesResults = new HashMap();
                  contextTimeFramesResults.put(c, timeFramesResults);
                }
                timeFrameResult = getTimeFrameResult(timeFramesResults, tmpStart, tmpEnd);
                HashMap timeUnitResults = timeFrameResult.getTimeUnitResults();
                String key = createBaseResultKey(steps, tmpStart, info.isUseDow(), info.isComputeWeekends());
                createStatTimeUnitResult(timeUnitResults, key, 0);
              }
            }
          }
          
          DimResult[] drarr = tdr.getDimsResults();
          // One key from the frame's start serves every context in the frame.
          String key = createBaseResultKey(steps, start, info.isUseDow(), info.isComputeWeekends());

          prevEnd = end;
          for (int j = 0; j < drarr.length; j++)
          {
            String context = drarr[j].getContext();
            StatisticsContextInfo contextInfo = (StatisticsContextInfo)contextInfos.get(context);
            if (contextInfo == null)
            {
              contextInfo = new StatisticsContextInfo();
              contextInfo.setContext(context);
              contextInfos.put(context, contextInfo);
            }
            if (contextInfo.getFirstData() == -1 || start < contextInfo.getFirstData()) 
              contextInfo.setFirstData(start);
            if (end > contextInfo.getLastData()) contextInfo.setLastData(end);
            
            timeFramesResults = (HashMap)contextTimeFramesResults.get(context);
            if (timeFramesResults == null)
            {
              timeFramesResults = new HashMap();
              contextTimeFramesResults.put(context, timeFramesResults);
            }
            // Each context has its own week frame, widened to this frame's span.
            timeFrameResult = getTimeFrameResult(timeFramesResults, start, end);
            HashMap timeUnitResults = timeFrameResult.getTimeUnitResults();
            
            long total = drarr[j].getTotal();
            createStatTimeUnitResult(timeUnitResults, key, total);
          }
        }
        
        // Trailing fill with no cut-off at the base's last data.
        if (prevEnd != -1 && prevEnd < endTime)
        {
          // final increment
          long tmpEnd = prevEnd + steps;
          for (long tmpStart = prevEnd; tmpStart < endTime; tmpStart += steps)
          {
            if (infos != null && 
                StatisticsExecutionInfo.timeFrameExists(infos, tmpStart, tmpEnd, false, true)) continue;
            Iterator cit = contextInfos.values().iterator();
            while (cit.hasNext())
            {
              StatisticsContextInfo contextInfo = (StatisticsContextInfo) cit.next();
              if (contextInfo == null || contextInfo.getFirstData() == -1 || contextInfo.getFirstData() >= tmpStart) continue;
              
              String c = contextInfo.getContext();
              timeFramesResults = (HashMap)contextTimeFramesResults.get(c);
              if (timeFramesResults == null)
              {
                timeFramesResults = new HashMap();
                contextTimeFramesResults.put(c, timeFramesResults);
              }
              timeFrameResult = getTimeFrameResult(timeFramesResults, tmpStart, tmpEnd);
              HashMap timeUnitResults = timeFrameResult.getTimeUnitResults();
              String key = createBaseResultKey(steps, tmpStart, info.isUseDow(), info.isComputeWeekends());
              createStatTimeUnitResult(timeUnitResults, key, 0);
            }
          }
        }
      }
      AnomalyDimResult anomalyDimResult = new AnomalyDimResult();
      anomalyDimResult.setId(id);
      anomalyDimResult.setName(id);
      anomalyDimResult.setTimeFrameType(getTimeFrameType());
      // Null when the query has no logics or no stored dimension result exists for this id.
      HashMap anomalyDimTimeTimeFrameResults = createAnomalyDimTimeFrameResults(logics, contextTimeFramesResults, statDimResults, id, useAvgContext);
      anomalyDimResult.setTimeFrameResults(anomalyDimTimeTimeFrameResults);

      AnomalyDimResults anomalyDimResults = new AnomalyDimResults();
      anomalyDimResults.setId(id);
      anomalyDimResults.setName(id);
      anomalyDimResults.setType("Column");
      anomalyDimResults.addAnomalyResult(anomalyDimResult);
      // The first and last data per context gathered above are attached to the dimension's anomaly
      // results.
      anomalyDimResults.setContextInfos(contextInfos);
      
      dimsStatResults.put(anomalyDimResults.getId(), anomalyDimResults);
    }
    return dimsStatResults;
  }
  
  /**
   * Compares each context's hourly totals with that context's stored result under the same key,
   * per week frame; all contexts of a week share one AnomalyTimeFrameResult, and each flagged key
   * gets one AnomalyDimTimeUnitResult that collects an AnomalyContextResult per flagged context.
   */
  protected HashMap createAnomalyDimTimeFrameResults(AnomalyComputationLogic[] logics, 
      										                   HashMap contextsTimeFrameResults, 
      										                   StatisticsDimResults baseResults,
      										                   String dim,
      										                   boolean useAvgContext)
  {
    if (logics == null || logics.length == 0 || baseResults == null) return null;
    // The stored dimension result is read from the base file set on baseResults.
    StatisticsDimResult baseResult = baseResults.getResultFromFile(baseResults.getBaseFile(), dim, getTimeFrameType());
    if (baseResult == null) return null;
    HashMap dimTimeFramesMap= new HashMap();
    Iterator it = contextsTimeFrameResults.keySet().iterator();
    
    while (it.hasNext())
    {
      String context = (String) it.next();
      
      HashMap contextTimeFrameResults = (HashMap)contextsTimeFrameResults.get(context);
      Iterator tfi = contextTimeFrameResults.keySet().iterator();
      while (tfi.hasNext())
      {
        String frameKey = (String) tfi.next();
        StatisticsTimeFrameResult contextTimeFrameResult = (StatisticsTimeFrameResult)contextTimeFrameResults.get(frameKey);
        
        // The first context seen for a week supplies the base data of that week's shared frame.
        AnomalyTimeFrameResult timeFrameResult = (AnomalyTimeFrameResult)dimTimeFramesMap.get(frameKey);
        if (timeFrameResult == null)
        {
          timeFrameResult = new AnomalyTimeFrameResult(contextTimeFrameResult);
          dimTimeFramesMap.put(frameKey, timeFrameResult);
        }
        HashMap contextTimeUnitResults = contextTimeFrameResult.getTimeUnitResults();
      
        Iterator turi = contextTimeUnitResults.keySet().iterator();
        while (turi.hasNext())
        {
          String key = (String) turi.next();
          // As in createAnomalyTimeUnitResults, the start comes from the frame key joined to the
          // hour key.
          String combinedKey = frameKey + "*;*" + key;
          long start = StatisticsTimeUnitResult.getTimeFromKey(combinedKey);
          long end = start + HOUR_UNIT;
          StatisticsTimeUnitResult tur = (StatisticsTimeUnitResult)contextTimeUnitResults.get(key);
          StatisticsDimTimeUnitResult base = (StatisticsDimTimeUnitResult)baseResult.getResultByKey(key);
          // Keys absent from the stored dimension result are not checked for any context.
          if (base == null) continue;
          StatisticsContextResult statContextResult = base.getResultByContext(context);
          if (statContextResult == null)
          {
            // a context missing from the base is compared against a zero mean
            statContextResult = new StatisticsContextResult();
            statContextResult.setMean(0);
          }
          // The first logic that flags and returns a result wins for this context and key.
          for (int i = 0; i < logics.length; i++)
          {
            if (logics[i].thresholdExceeded(tur, statContextResult))
            {
              AnomalyTimeUnitResult atur = logics[i].createResult(tur, statContextResult);
              if (atur == null) continue;
              AnomalyContextResult contextResult = new AnomalyContextResult(context, atur.getTotal(), atur.getDelta(), atur.getPercent(), atur.isOver());
              // The unit for a key is created only when some context is flagged, so a frame can
              // end up with no units.
              AnomalyDimTimeUnitResult dimTimeUnitResult = (AnomalyDimTimeUnitResult)timeFrameResult.getResultByKey(key);
              if (dimTimeUnitResult == null)
              {
                dimTimeUnitResult = new AnomalyDimTimeUnitResult();
                dimTimeUnitResult.setResultKey(key);
                timeFrameResult.addAnomalyTimeUnitResult(dimTimeUnitResult);
              }
              dimTimeUnitResult.addAnomalyContextResult(contextResult);
              dimTimeUnitResult.setStartTime(start);
              dimTimeUnitResult.setEndTime(end);
              // we do not want to create multiple increments at the top level!!
              break; 
            }
          }
        }
      }
    }
    return dimTimeFramesMap;
  }
  
  /**
   * Lists the 24 hour keys "DOW:0*;*H:0" to "DOW:0*;*H:23", in the format _createBaseResultKey
   * gives for hour steps.
   */
  @Override
  public String[] getAllTimeFrameKeys()
  {
    List list = new LinkedList();
    String sep = "*;*";
    String wk = "DOW:" + 0;

    for (int j = 0; j <= 23; j++)
    {
      String tfk = wk + sep + "H:" + j;
      list.add(tfk);
    }
    return (String[])list.toArray(new String[list.size()]);
  }
  
  /**
   * Folds this run's anomaly percents into the stored standard deviations: computeAnomaly runs
   * first and itself saves the base with the new execution infos, then totals and columns are
   * updated and the base loaded here is saved again.
   */
  @Override
  public void updateStandardDeviation(AnomalyQuery query)
  {
    StatisticsManager mgr = StatisticsManager.getInstance();
    StatisticsResults baseResults = mgr.getStatisticsResultsById(query.getId());
    if (baseResults == null) return; // nothing to do here
    
    // Returns without saving when computeAnomaly finds no stored type "5" result.
    AnomalyResults anomalyResults = computeAnomaly(query);
    if (anomalyResults == null) return;
    
    updateTotalsDeviation(baseResults, anomalyResults);
    updateColumnsDeviation(baseResults, anomalyResults);
    
    baseResults.save();
  }
  
  /**
   * Applies the total anomalies to the stored type "5" result; a missing result on either side
   * leaves it unchanged.
   */
  @Override
  protected void updateTotalsDeviation(StatisticsResults baseResults, AnomalyResults anomalyResults)
  {
    String key = String.valueOf(getTimeFrameType());
    StatisticsResult baseResult = baseResults.getResultByKey(key);
    if (baseResult == null) return;
    
    if (anomalyResults == null) return; 
    
    AnomalyResult anomalyResult = anomalyResults.getResultByKey(key);
    if (anomalyResult == null) return;
    
    updateStatResultDeviations(baseResult, anomalyResult);
  }
  
  /**
   * For each hour key flagged in any week frame and present in the stored result, the anomaly
   * percents are averaged with equal weight, one per frame; the average and its count are then
   * merged into that key's stored deviation. Example: percents 10, 20 and 30 give running averages
   * 10, 15 and 20, ending at weight 3.
   */
  @Override
  protected void updateStatResultDeviations(StatisticsResult baseResult, AnomalyResult anomalyResult)
  {
    String key = String.valueOf(getTimeFrameType());
    
    HashMap timeFrameResults = anomalyResult.getTimeFrameResults();
    if (timeFrameResults == null) return;
    
    Iterator it = timeFrameResults.keySet().iterator();
    
    // Hour key to its running Deviation across frames.
    HashMap deviationsMap = new HashMap();
    
    while (it.hasNext())
    {
      String tfrKey = (String)it.next();
      AnomalyTimeFrameResult tfr = (AnomalyTimeFrameResult)timeFrameResults.get(tfrKey);
      HashMap timeUnitResults = tfr.getTimeUnitResults();
      if (timeUnitResults == null) continue;
      
      Iterator tuiIt = timeUnitResults.keySet().iterator();
      while (tuiIt.hasNext())
      {
        String turKey = (String) tuiIt.next();
        AnomalyTimeUnitResult atur = (AnomalyTimeUnitResult)timeUnitResults.get(turKey);
        StatisticsTimeUnitResult baseTur = baseResult.getResultByKey(turKey);
        if (baseTur == null) continue;
        double percent = atur.getPercent();
        Deviation deviation = (Deviation)deviationsMap.get(turKey);
        if (deviation == null)
        {
          deviation = new Deviation(1.0, percent);
          deviationsMap.put(turKey, deviation);
          // The first percent seeds the average with weight 1 and is not counted twice.
          continue;
        }
        // Running mean: old average times its weight plus the new percent, divided by the weight
        // plus one; average 15 at weight 2 with percent 30 gives (30 + 30) / 3 = 20.
        double p = (deviation.percent*deviation.weight + percent)/(deviation.weight+1.0);
        double weight = deviation.weight+1.0;
        deviation.percent = p;
        deviation.weight = weight;
      }
    }
    
    it = deviationsMap.keySet().iterator();
    while (it.hasNext())
    {
      key = (String)it.next();
      Deviation d = (Deviation)deviationsMap.get(key);
      StatisticsTimeUnitResult tur = baseResult.getResultByKey(key);
      if (tur != null)
        updateStandartDeviation(tur, d);
    }
  }
  
  /**
   * For each dimension with anomaly results, loads its stored results from file, registers them
   * with baseResults, reads the type "5" dimension result from the base's dims folder and updates
   * its per-context deviations. Dimensions with no stored results or no type "5" anomaly result
   * are skipped.
   */
  @Override
  protected void updateColumnsDeviation(StatisticsResults baseResults, AnomalyResults anomalyResults)
  {
    String key = String.valueOf(getTimeFrameType());
    HashMap dimAnomalyResultsMap = anomalyResults.getDimsAnomalyResults();
    if (dimAnomalyResultsMap == null) return;
    
    Iterator it = dimAnomalyResultsMap.keySet().iterator();
    
    while (it.hasNext())
    {
      String dimId = (String)it.next();
      
      AnomalyDimResults anomalyDimResults = (AnomalyDimResults)dimAnomalyResultsMap.get(dimId);
      if (anomalyDimResults == null) continue;
      
      StatisticsDimResults statDimResults = baseResults.getDimStatResultsFromFile(dimId);
      if (statDimResults == null) continue;
      
      baseResults.addDimStatisticsResults(statDimResults);
      
      AnomalyDimResult anomalyDimResult = (AnomalyDimResult)anomalyDimResults.getResultByKey(key);
      if (anomalyDimResult == null) continue;
      
      File baseResultsDimDir = new File(baseResults.getBaseFile(), "dims");
      StatisticsDimResult statDimResult = statDimResults.getResultFromFile(baseResultsDimDir, dimId, getTimeFrameType());
      statDimResults.addStatisticsResult(statDimResult);
      
      updateStatDimResultDeviations(statDimResult, anomalyDimResult);
    }
  }
  
  /**
   * Same running average as updateStatResultDeviations, but kept per context and hour key and only
   * for contexts present in the stored unit; each average is then merged into that context's
   * stored deviation.
   */
  @Override
  protected void updateStatDimResultDeviations(StatisticsDimResult baseResult, AnomalyDimResult anomalyResult)
  {
    String key = String.valueOf(getTimeFrameType());
    HashMap timeFrameResults = anomalyResult.getTimeFrameResults();
    if (timeFrameResults == null) return;
    
    Iterator it = timeFrameResults.keySet().iterator();
    // Context to a map of hour key to Deviation.
    HashMap contextDeviationsMap = new HashMap();
    
    while (it.hasNext())
    {
      String tfrKey = (String)it.next();
      AnomalyTimeFrameResult tfr = (AnomalyTimeFrameResult)timeFrameResults.get(tfrKey);
      HashMap timeUnitResults = tfr.getTimeUnitResults();
      if (timeUnitResults == null) continue;
      
      Iterator tuiIt = timeUnitResults.keySet().iterator();
      while (tuiIt.hasNext())
      {
        String turKey = (String) tuiIt.next();
        AnomalyDimTimeUnitResult atur = (AnomalyDimTimeUnitResult)timeUnitResults.get(turKey);
        StatisticsDimTimeUnitResult baseTur = (StatisticsDimTimeUnitResult)baseResult.getResultByKey(turKey);
        if (baseTur == null) continue;
        HashMap anomalyContextResultsMap = atur.getContextResults();
        Iterator cit = anomalyContextResultsMap.keySet().iterator();
        while (cit.hasNext())
        {
          String context = (String) cit.next();
          AnomalyContextResult anomalyContextResult = atur.getResultByContext(context);
          StatisticsContextResult statContextResult = baseTur.getResultByContext(context);
          if (statContextResult == null) continue;
          double percent = anomalyContextResult.getPercent();
          HashMap deviationsMap = (HashMap)contextDeviationsMap.get(context);
          if (deviationsMap == null) 
          {
            deviationsMap = new HashMap();
            contextDeviationsMap.put(context, deviationsMap);
          }
          Deviation deviation = (Deviation)deviationsMap.get(turKey);
          if (deviation == null)
          {
            deviation = new Deviation(1.0, percent);
            deviationsMap.put(turKey, deviation);
            continue;
          }
          double p = (deviation.percent*deviation.weight + percent)/(deviation.weight+1.0);
          double weight = deviation.weight+1.0;
          deviation.percent = p;
          deviation.weight = weight;
        }
      }
    }
    
    it = contextDeviationsMap.keySet().iterator();
    while (it.hasNext())
    {
      String context = (String)it.next();
      HashMap deviationsMap = (HashMap)contextDeviationsMap.get(context);
      Iterator dmIt = deviationsMap.keySet().iterator();
      while (dmIt.hasNext())
      {
        key = (String)dmIt.next();
        Deviation d = (Deviation)deviationsMap.get(key);
        StatisticsDimTimeUnitResult tur = (StatisticsDimTimeUnitResult)baseResult.getResultByKey(key);
        if (tur == null) continue;
        StatisticsContextResult statContextResult = tur.getResultByContext(context);
        if (statContextResult != null)
          updateStandartDeviation(statContextResult, d);
      }
    }
  }
  
  /**
   * Merges a running average into a stored standard deviation as a weighted mean and adds the
   * weights. Example: stored 10 at weight 3 and average 20 at weight 1 give (20 * 1 + 10 * 3) / 4
   * = 12.5 at weight 4. Null arguments are ignored.
   */
  protected void updateStandartDeviation(StatisticsTimeUnitResult tur, Deviation d)
  {
    if (tur == null || d == null) return;
    
    double dSdw = d.weight;
    double turSdw = tur.getStandardDeviationWeight();
    // Every Deviation built in this class has weight at least 1, so the divisor stays positive
    // while the stored weight is not negative.
    double sd = (d.percent*dSdw + tur.getStandardDeviation()*turSdw)/(dSdw + turSdw);
    tur.setStandardDeviation(sd);
    tur.setStandardDeviationWeight(dSdw + turSdw);
  }
  
  /**
   * Running average of anomaly percents for one key, with the number of percents that went into it
   * as its weight.
   */
  class Deviation
  {
    double weight;
    double percent;
    Deviation(double weight, double percent)
    {
      this.weight = weight;
      this.percent = percent;
    }
  }
}
