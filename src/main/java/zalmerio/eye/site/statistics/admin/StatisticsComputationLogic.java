/*
 * Builds periodic statistics, meaning a mean and weight per calendar-derived time unit, from
 * stored computation result directories, both for totals and for each column (dimension) context,
 * and compares new data with those stored baselines to produce anomaly results and
 * standard-deviation updates. Each pass walks the directories, fills gaps between results with
 * zero-valued units, derives a key for each unit with createBaseResultKey, and merges it into a
 * key-to-wrapper map through createStatTimeUnitResult. The instance keeps state across calls: the
 * shared timeUnitResultsWrappers map, the current and last wrapper tracking, and the directory
 * that holds the persisted logic data. setConfiguration has to run before any computation, because
 * the step size and key rules are read from info. compute loads the logic-data XML before its
 * merge pass and saves it afterwards, and updateStandardDeviation runs computeAnomaly before
 * folding the anomaly percents into the stored deviations.
 */
package zalmerio.eye.site.statistics.admin;

import java.io.File;
import java.io.Serializable;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.eye.computation.ComputationExecutionManager;
import zalmerio.eye.computation.ComputationResults;
import zalmerio.eye.reports.ExecutionResult;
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
import zalmerio.eye.site.statistics.computation.StatisticsComputationResult;
import zalmerio.eye.site.statistics.result.MultiStatisticsContextResult;
import zalmerio.eye.site.statistics.result.MultiStatisticsTimeUnitResult;
import zalmerio.eye.site.statistics.result.MultiStatisticsTimeUnitResultWrapper;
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
import zalmerio.eye.site.statistics.result.StatisticsTimeUnitResultWrapper;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.XMLUtil;

public class StatisticsComputationLogic implements Cloneable{

	/**
	 * XML tag and attribute names used by getConfiguration, setConfiguration and the logic-data
	 * file written by saveComutationLogicData.
	 */
	public static final String STATISTICS_COMPUTATION_LOGIC_TAG ="StatisticsComputationLogic";
	public static final String CLASS_KEY_ATT = "classKey";
	public static final String ID_ATT = "id";	
	public static final String ANOMALIES_COMPUTATION_LOGICS_TAG = "AnomaliesComputationLogics";
	public static final String COMPUTATION_LOGIC_DATA_TAG = "ComputationLogicData";
	public static final String LAST_WRAPPER_TAG = "LastWrapper";
	public static final String CURRENT_WRAPPER_TAG = "CurrentWrapper";
	
	protected static final Logger log = Logger.getLogger(StatisticsComputationLogic.class);

	/**
	 * Supplies the bucket size returned by getSteps and the day-of-week and weekend flags used for
	 * keys; it stays null until setConfiguration finds a StatisticsComputationLogicInfo element,
	 * and every accessor that reads it dereferences it.
	 */
	protected StatisticsComputationLogicInfo info;
	
	/**
	 * Keyed by each logic's getKey(), so adding a second logic with the same key replaces the
	 * first.
	 */
	protected HashMap anomaliesComputationLogics = new HashMap();
	
	protected String id;

	/**
	 * Key of the most recently created wrapper; createStatTimeUnitResult shifts currentTurWrapper
	 * into lastTurWrapper only when a new wrapper's key differs from this value.
	 */
	protected String lastKey = null;
	
	/**
	 * currentTurWrapper is the only wrapper written to and restored from the logic-data file;
	 * lastTurWrapper holds the one it replaced.
	 */
	protected StatisticsTimeUnitResultWrapper currentTurWrapper = null;
	protected StatisticsTimeUnitResultWrapper lastTurWrapper = null;
	
	/**
	 * Set by compute to the parent of the first statistics directory; the logic-data file <id>.xml
	 * is read from and written to it.
	 */
	protected File statDirsBaseDirectory = null;
	
	/**
	 * Shared key-to-wrapper map filled by compute and read by createAnomalyTimeFrameResults and
	 * getWrappersList; nothing in this class clears it, so repeated compute calls on the same
	 * instance keep merging into it.
	 */
	protected HashMap timeUnitResultsWrappers = new HashMap();
	
	/**
	 * The configured id doubles as the key under which this logic's results are stored in
	 * StatisticsResults.
	 */
	public String getTimeFrameType()
	{
		return getId();
	}
	
	/**
	 * Builds the totals statistics for one query: every directory's over-time results become time
	 * units with leading, inner and trailing gaps filled with zeros, units already covered by a
	 * recorded execution are skipped, and everything is merged into timeUnitResultsWrappers before
	 * one StatisticsResult is built from that map.
	 */
	public StatisticsResults compute(StatisticsComputationQuery query)
	{
		StatisticsManager mgr = StatisticsManager.getInstance();
		StatisticsResults baseResults = mgr.getStatisticsResultsById(query.getId());
		
		// Null on a first run; a missing base result disables the skip checks and the
		// baseFirstData cut-off below.
		StatisticsResult baseResult = (baseResults != null)?baseResults.getResultByKey(getTimeFrameType()):null;
		boolean hasBaseResult = (baseResult != null);

		long executionTime = System.currentTimeMillis();
		long steps = getSteps();
		// -1 when there is no base result, so the tmpStart < baseFirstData test never skips
		// anything in that case.
		long baseFirstData = (baseResult != null)?baseResult.getFirstData():-1;
		// Execution spans already recorded for this result; a unit whose span is found here was
		// counted before and is skipped so a rerun does not add it twice.
		StatisticsExecutionInfo[] infos = (baseResult != null)? baseResult.getExecutionInfosArr():null;
		boolean statResultExists = (baseResult != null);
		
		long firstData = -1;
		long lastData = -1;
		
		List list = new LinkedList();
		
		// Logic data is loaded only when there is at least one directory, because its location
		// comes from the first directory's parent.
		File statisticsDirs[] = query.getStatisticsDirsArr();
		if(statisticsDirs.length > 0)
		{
			statDirsBaseDirectory = statisticsDirs[0].getParentFile();
			loadLogicData();
		}
		
		for(int di=0; di < statisticsDirs.length; di++)
		{
			StatisticsComputationResult statCompResult = new StatisticsComputationResult();
			statCompResult.setBaseFile(statisticsDirs[di]);
			statCompResult.load(true,false);
			long startTime = statCompResult.getStartTime();
			long endTime = statCompResult.getEndTime();
			// Records the directory's span in the new execution-info list; adjacent spans join
			// into one entry.
			addStatisticsExecutionInfo(list, startTime,endTime,executionTime,true,false);			
			
			ComputationResults compResults = statCompResult.getCompResults();
			if(compResults == null || compResults.getResultsOverTime() == null)
				continue;

			ComputationResults[] overTime = compResults.getResultsOverTime();
			if(overTime == null || overTime.length == 0)
				continue;
			
			
			// Gap filling starts from the directory's start time and advances as units are
			// recorded.
			long prevEnd = startTime;
			boolean isEndOfStep = false;
			String key = null;
			// add zeros for all time units between starTime and first element in overTime
			if(prevEnd < overTime[0].getStartTime())
			{
				long tmpEnd = prevEnd+steps;
				long tmpStart=0;
				// Leading fill: with one-hour steps, a directory starting at 10:00 and a first
				// result at 12:00 gets zero units for 10:00 and 11:00. The loop variable stays
				// declared outside so prevEnd can take its final value, here 12:00.
				for(tmpStart= prevEnd; tmpStart < overTime[0].getStartTime(); tmpStart+=steps)
				{								
					// Units before the stored result's first data are not back-filled.
					if(tmpStart < baseFirstData)
						continue;
					if(infos != null)
						if(StatisticsExecutionInfo.timeFrameExists(infos, tmpStart, tmpStart+steps, true, false))
							continue;					
						
					long startOfStep = DateUtil.getStartTimeByStep(tmpStart, steps);
					long endOfStep = startOfStep+steps;
					key = createBaseResultKey(tmpStart,info);
					if(key == null)
						continue;
					// Zero units created by gap filling are always marked as ending on a step
					// boundary.
					createStatTimeUnitResult(timeUnitResultsWrappers,new StatisticsTimeUnitInfo(key,0,startOfStep,endOfStep,true));
				}
				prevEnd = tmpStart;
			}
			
			for(int i=0; i < overTime.length; i++)
			{
				// The start is rounded with DateUtil.getStartTimeByStep before it updates
				// firstData, so firstData is a step-aligned value while lastData is the raw end.
				long start = DateUtil.getStartTimeByStep(overTime[i].getStartTime(),steps);
				if(firstData == -1 || start < firstData)
					firstData = start;
				long end = overTime[i].getEndTime();
				if(end > lastData)
					lastData = end;
				
				// if there is space between results then fill it with zeros
				if(prevEnd != -1 && start > prevEnd)
				{
					long tmpEnd = start;
					for(long tmpStart= prevEnd; tmpStart < tmpEnd; tmpStart+=steps)
					{							
						if(statResultExists && infos != null)
							if(StatisticsExecutionInfo.timeFrameExists(infos, tmpStart, tmpEnd, true, false))
								continue;						
							
						long startOfStep = DateUtil.getStartTimeByStep(tmpStart, steps);
						long endOfStep = startOfStep+steps;
						key = createBaseResultKey(tmpStart,info);
						if(key == null)
							continue;
						createStatTimeUnitResult(timeUnitResultsWrappers,new StatisticsTimeUnitInfo(key,0,startOfStep,endOfStep,true));
					}
				}

				// A result whose span was already covered by an earlier execution is skipped and
				// leaves prevEnd unchanged.
				if(statResultExists && infos != null)
					if(StatisticsExecutionInfo.timeFrameExists(infos, start, end, true, false))
						continue;
				
				long startOfStep = DateUtil.getStartTimeByStep(start, steps);
				long endOfStep = startOfStep+steps;
				// True only when the result reaches the step boundary: with one-hour steps, a
				// result from 10:00 to 10:30 has endOfStep 11:00, so it is marked as partial.
				isEndOfStep = end == endOfStep;
				// A null key means the unit falls on an excluded weekend day; such units are
				// skipped and do not advance prevEnd.
				key = createBaseResultKey(start,info);
				if(key == null)
					continue;
				createStatTimeUnitResult(timeUnitResultsWrappers,new StatisticsTimeUnitInfo(key,overTime[i].getTotal(),startOfStep,endOfStep,isEndOfStep));
				// prevEnd moves only after a unit is recorded, so the next inner fill starts from
				// the last recorded end.
				prevEnd = end;
			}
			
			// add zeros for all time units between last element in overTime and endTime
			if(prevEnd == -1 || (prevEnd >= endTime)) 
				continue;
			long tmpEnd = prevEnd+steps;
			// Trailing fill: zero units from the last recorded end up to the directory's end time.
			for(long tmpStart= prevEnd; tmpStart < endTime; tmpStart+=steps)
			{					
				if(statResultExists && infos != null)
					if(StatisticsExecutionInfo.timeFrameExists(infos, tmpStart, tmpStart+steps, true, false))
						continue;				
					
				long startOfStep = DateUtil.getStartTimeByStep(tmpStart, steps);
				long endOfStep = startOfStep+steps;
				key = createBaseResultKey(tmpStart,info);
				if(key == null)
					continue;
				createStatTimeUnitResult(timeUnitResultsWrappers,new StatisticsTimeUnitInfo(key,0,startOfStep,endOfStep,true));
			}					
		}
		StatisticsResult statResult = new StatisticsResult();
		statResult.setId(query.getId());
		statResult.setName(query.getName());		
		statResult.setTimeFrameType(getTimeFrameType());
		
		// createTimeUnitResultsMapFromWrappersMap in this class does not read the request's flags;
		// they are passed for overriding implementations.
		StatisticsComputationLogic.WrappersMapUpdateRequest updateRequest = new StatisticsComputationLogic.WrappersMapUpdateRequest(hasBaseResult,true);
		// The map comes from the shared wrappers map, so it also holds units merged by earlier
		// compute calls on this instance.
		statResult.setTimeUnitResults(createTimeUnitResultsMapFromWrappersMap(updateRequest));
		
		statResult.setExecutionInfos(list);

		statResult.setFirstData(firstData);
		statResult.setLastData(lastData);
		
		// Persists currentTurWrapper so the next run can restore lastKey and the current wrapper
		// before merging.
		saveComutationLogicData();
		
		// update() is called only when the result is new, meaning there was no stored result for
		// this time frame type.
		if(baseResult == null)
			statResult.update();
		
		// The query carries the span of data seen in this run back to the caller.
		query.setBaseResultFirstData(firstData);
		query.setBaseResultLastData(lastData);
		
		StatisticsResults statResults = new StatisticsResults(query);
		statResults.setId(query.getId());
		statResults.setName(query.getName());
		statResults.setType(query.getType());
		statResults.addStatisticsResult(statResult);
		
		return statResults;		
	}

	
	/**
	 * Produces one AnomalyResult per configured anomaly logic by comparing the shared wrappers
	 * with the stored base results, then saves the set under a directory named after the current
	 * time and registers it with ComputationExecutionManager.
	 */
	protected AnomalyResults computeAnomaly(StatisticsComputationQuery query,StatisticsResults baseResults)
	{
		AnomalyResults anomalyResults = new AnomalyResults();
		// The array comes from a HashMap, so the order in which logics are applied and results
		// added is not fixed.
		AnomalyComputationLogic[] logics = getAnomaliesComputationLogics();
		String id = query.getId();
		String name = query.getName();

		for(int i=0; i < logics.length; i++)
		{
			AnomalyResult anomalyResult = new AnomalyResult();
			anomalyResult.setId(id);
			anomalyResult.setName(name);
			anomalyResult.setTimeFrameType(getTimeFrameType());
			// Returns null when the logic is null, the wrappers map is empty, or no base result
			// exists for this time frame type.
			HashMap anomalyTimeFrameResults = createAnomalyTimeFrameResults(query, logics[i], baseResults);
			anomalyResult.setTimeFrameResults(anomalyTimeFrameResults);
			anomalyResults.addAnomalyResult(anomalyResult);
		}		
		
		anomalyResults.setId(query.getId());
		anomalyResults.setName(query.getName());
		anomalyResults.setType(query.getType());
		anomalyResults.setStartTime(query.getStartTime());
		anomalyResults.setEndTime(query.getEndTime());
		long startTime = query.getStartTime();
		long endTime = query.getEndTime();
		// The same millisecond value serves as the execution id, the directory name and the
		// execution time.
		long executionId = System.currentTimeMillis();
		ComputationExecutionManager compExecMgr = ComputationExecutionManager.getInstance();		
		File logComputationBaseDir = compExecMgr.getBaseDir(3,id);
		File baseDir = new File(logComputationBaseDir,String.valueOf(executionId));
		anomalyResults.setBaseFile(baseDir);
		
		anomalyResults.setStartTime(startTime);
		anomalyResults.setEndTime(endTime);
		
		anomalyResults.createAnomalyUIResult();
		
		anomalyResults.save();
		
		ExecutionResult execResult = anomalyResults.createExecutionResult();
		execResult.setStartTime(startTime);
		execResult.setEndTime(endTime);
		execResult.setExecutionId(String.valueOf(executionId));
		execResult.setExecutionTime(executionId);
		
		compExecMgr.addExecutionResult(3, anomalyResults.getId(), execResult);

		return anomalyResults;
	}
	
	
	/**
	 * Builds per-column statistics: the dimension directories are grouped by dimension id, each
	 * aggregated dimension time result is loaded, and totals are merged per context into a
	 * context-to-wrappers map. The result maps each dimension id to a StatisticsDimResults of type
	 * "Column".
	 */
	protected HashMap computeColumnStatistics(StatisticsComputationQuery compQuery)
	{
		StatisticsManager mgr = StatisticsManager.getInstance();
		// The stored base results are found through a StatisticsQuery built from the computation
		// query, rather than by id as in compute.
		StatisticsQuery query = createQueryFromComputationResults(compQuery);
		StatisticsResults baseResults = mgr.getStatisticsResults(query);
		StatisticsResult baseResult = (baseResults != null)?baseResults.getResultByKey(getTimeFrameType()):null;
		
		HashMap dimsStatResults = new HashMap();
		
		AggDimsResult agg = null;
		long steps = getSteps();
		StatisticsExecutionInfo[] infos = (baseResult != null)? baseResult.getExecutionInfosArr():null;
		boolean statResultExists = (baseResult != null);
		
		long firstData = -1;
		long lastData = -1;

		File statisticsDirs[] = compQuery.getStatisticsDirsArr();
		HashMap dimStatisticsDir = StatisticsComputationResult.getDimDirs(statisticsDirs);
		Iterator it = dimStatisticsDir.entrySet().iterator();
		while(it.hasNext())
		{
			// Per-dimension map of context to (key to wrapper); it is separate from
			// timeUnitResultsWrappers, though createStatTimeUnitResult still moves lastKey and the
			// current and last wrappers.
			HashMap contextsTimeUnitResultsWrappers = new HashMap();
			boolean useAvgContext = false;
			Map.Entry entry = (Map.Entry)it.next();
			String id = (String)entry.getKey();
			List dimDirsList = (List)entry.getValue();
			
			StatisticsDimResults statDimResults = (baseResults == null)?null:baseResults.getDimStatResultsFromXML(id);
			StatisticsDimResult statDimResult = (statDimResults == null)?null:
												(StatisticsDimResult)statDimResults.getResultByKey(getTimeFrameType());
			// Per-context first and last data, seeded from the stored dimension result when one
			// exists; it is updated below and stored on the new result.
			HashMap contextInfos = (statDimResult == null)?new HashMap():statDimResult.getContextInfos();
			
			for(int di=0; di < dimDirsList.size(); di++)
			{
				File dimFile = (File)dimDirsList.get(di);
				// The dimension file sits two directory levels below its computation result
				// directory.
				File statCompResultBase = dimFile.getParentFile().getParentFile();
				StatisticsComputationResult statCompResult = new StatisticsComputationResult();
				statCompResult.setBaseFile(statCompResultBase);
				statCompResult.load();
				long startTime = statCompResult.getStartTime();
				long endTime = statCompResult.getEndTime();
				agg = statCompResult.loadAggDimTimeResults(id);
				if(agg == null)
					continue;
				List list = agg.getFramesList();
				if(list == null || list.isEmpty())
					continue;
				// Average-context handling is switched on if any one directory asks for it.
				if(agg.isUseAvgContext())
					useAvgContext = true;
				long prevEnd = startTime;
				// Leading fill from the directory start to the first aggregated frame.
				if(prevEnd != -1 && ((AggTimeDimsResult)list.get(0)).getStartTime() > prevEnd)
				{
					long st = ((AggTimeDimsResult)list.get(0)).getStartTime();
					long tmpEnd = prevEnd+steps;
					for(long tmpStart=prevEnd; tmpStart < st; tmpStart+=steps)
					{							
						if(statResultExists && infos != null)
							if(StatisticsExecutionInfo.timeFrameExists(infos, tmpStart, tmpEnd, true, false))
								continue;
						if(infos != null)
							if(StatisticsExecutionInfo.timeFrameExists(infos, tmpStart, tmpEnd, true, false))
								continue;
						Iterator cit = contextInfos.values().iterator();
						while(cit.hasNext())
						{
							StatisticsContextInfo contextInfo = (StatisticsContextInfo)cit.next();
							// Only contexts whose first data lies before tmpStart get zero units,
							// so a context first seen at 09:00 gets a zero for 10:00 but not for
							// 08:00; with empty contextInfos nothing is filled.
							if(contextInfo == null || contextInfo.getFirstData() == -1 || contextInfo.getFirstData() >= tmpStart)
							{
								continue;
							}
							HashMap timeUnitResultsWrappers = (HashMap)contextsTimeUnitResultsWrappers.get(contextInfo.getContext());
							if(timeUnitResultsWrappers == null)
							{
								timeUnitResultsWrappers = new HashMap();
								contextsTimeUnitResultsWrappers.put(contextInfo.getContext(),timeUnitResultsWrappers);
							}
							long startOfStep = DateUtil.getStartTimeByStep(tmpStart, steps);
							long endOfStep = startOfStep+steps;
							String key = createBaseResultKey(tmpStart,info);
							if(key == null)
								continue;
							createStatTimeUnitResult(timeUnitResultsWrappers,new StatisticsTimeUnitInfo(key,0,startOfStep,endOfStep));
						}					
					}
					
				}

				
				for(int i=0; list != null && i < list.size(); i++)
				{
					AggTimeDimsResult tdr = (AggTimeDimsResult)list.get(i);
					long start = tdr.getStartTime();
					if(firstData == -1 || start < firstData)
						firstData = start;
					long end = tdr.getEndTime();
					if(end > lastData)
						lastData = end;
					
					// Frames already covered by a recorded execution are skipped before the gap
					// fill, so prevEnd does not move past them.
					if(statResultExists && infos != null)
						if(StatisticsExecutionInfo.timeFrameExists(infos, start, end, true, false))
							continue;
					
					
					// if there is space between results then fill it with zeros
					if(prevEnd != -1 && start > prevEnd)
					{
						long tmpEnd = start;
						for(long tmpStart= prevEnd; tmpStart < tmpEnd; tmpStart+=steps)
						{							
							if(statResultExists && infos != null)
								if(StatisticsExecutionInfo.timeFrameExists(infos, tmpStart, tmpEnd, true, false))
									continue;						

							Iterator cit = contextInfos.values().iterator();
							while(cit.hasNext())
							{
								StatisticsContextInfo contextInfo = (StatisticsContextInfo)cit.next();
								if(contextInfo == null || contextInfo.getFirstData() == -1 || contextInfo.getFirstData() >= tmpStart)
									continue;
								
								HashMap timeUnitResultsWrappers = (HashMap)contextsTimeUnitResultsWrappers.get(contextInfo.getContext());
								if(timeUnitResultsWrappers == null)
								{
									timeUnitResultsWrappers = new HashMap();
									contextsTimeUnitResultsWrappers.put(contextInfo.getContext(),timeUnitResultsWrappers);
								}
								long startOfStep = DateUtil.getStartTimeByStep(tmpStart, steps);
								long endOfStep = startOfStep+steps;
								String key = createBaseResultKey(tmpStart,info);
								if(key == null)
									continue;
								createStatTimeUnitResult(timeUnitResultsWrappers,new StatisticsTimeUnitInfo(key,0,startOfStep,endOfStep));
							}					
						}
					}
					
					DimResult[] drarr = tdr.getDimsResults();
					long startOfStep = DateUtil.getStartTimeByStep(start, steps);
					long endOfStep = startOfStep+steps;
					// A null key, meaning an excluded weekend day, skips the whole frame and
					// leaves prevEnd unchanged.
					String key = createBaseResultKey(start,info);
					if(key == null)
						continue;

					prevEnd = end;
					
					// Each context in the frame updates its first and last data and merges its
					// total into that context's wrappers map, creating the context entry on first
					// sight.
					for(int j=0; j < drarr.length; j++)
					{
						String context = drarr[j].getContext();
						StatisticsContextInfo contextInfo = (StatisticsContextInfo)contextInfos.get(context);
						if(contextInfo == null)
						{
							contextInfo = new StatisticsContextInfo();
							contextInfo.setContext(context);
							contextInfos.put(context, contextInfo);
						}
						if(contextInfo.getFirstData() == -1 || start < contextInfo.getFirstData())
							contextInfo.setFirstData(start);
						if(end > contextInfo.getLastData())
							contextInfo.setLastData(end);
						
						HashMap timeUnitResultsWrappers = (HashMap)contextsTimeUnitResultsWrappers.get(context);
						if(timeUnitResultsWrappers == null)
						{
							timeUnitResultsWrappers = new HashMap();
							contextsTimeUnitResultsWrappers.put(context,timeUnitResultsWrappers);
						}
						long total = drarr[j].getTotal();
						// This constructor takes no end-of-step flag, unlike the totals path in
						// compute.
						createStatTimeUnitResult(timeUnitResultsWrappers,new StatisticsTimeUnitInfo(key,total,startOfStep,endOfStep));
					}
				}

				// add zeros for all time units between last element in list and endTime
				if(prevEnd == -1 || (prevEnd >= endTime)) 
					continue;
				long tmpEnd = prevEnd+steps;
				for(long tmpStart= prevEnd; tmpStart < endTime; tmpStart+=steps)
				{					
					if(statResultExists && infos != null)
						if(StatisticsExecutionInfo.timeFrameExists(infos, tmpStart, tmpEnd, true, false))
							continue;
					if(infos != null)
						if(StatisticsExecutionInfo.timeFrameExists(infos, tmpStart, tmpEnd, true, false))
							continue;
					Iterator cit = contextInfos.values().iterator();
					while(cit.hasNext())
					{
						StatisticsContextInfo contextInfo = (StatisticsContextInfo)cit.next();
						if(contextInfo == null || contextInfo.getFirstData() == -1 || contextInfo.getFirstData() >= tmpStart)
						{
							continue;
						}
						HashMap timeUnitResultsWrappers = (HashMap)contextsTimeUnitResultsWrappers.get(contextInfo.getContext());
						if(timeUnitResultsWrappers == null)
						{
							timeUnitResultsWrappers = new HashMap();
							contextsTimeUnitResultsWrappers.put(contextInfo.getContext(),timeUnitResultsWrappers);
						}
						long startOfStep = DateUtil.getStartTimeByStep(tmpStart, steps);
						long endOfStep = startOfStep+steps;
						String key = createBaseResultKey(tmpStart,info);
						if(key == null)
							continue;
						createStatTimeUnitResult(timeUnitResultsWrappers,new StatisticsTimeUnitInfo(key,0,startOfStep,endOfStep));
					}					
				}					
			}
			
			StatisticsDimResult statResult = new StatisticsDimResult();
			statResult.setId(id);
			statResult.setName(id);		
			statResult.setTimeFrameType(getTimeFrameType());
			statResult.setContextInfos(contextInfos);
			
			// Turns the context-keyed wrapper maps into key-to-StatisticsDimTimeUnitResult, one
			// context result per context.
			HashMap contextsTimeUnitResults = createContextTimeUnitResults(contextsTimeUnitResultsWrappers);
			if(useAvgContext)
				updateDimsTimeUnitsWithAvgContext(contextsTimeUnitResults);
			
			statResult.setTimeUnitResults(contextsTimeUnitResults);
			
			StatisticsDimResults statResults = new StatisticsDimResults();
			statResults.setId(id);
			statResults.setName(id);
			statResults.setType("Column");
			statResults.addStatisticsResult(statResult);

			dimsStatResults.put(statResults.getId(),statResults);
		}

		return dimsStatResults;
	}	
	
	/**
	 * Merges one unit into map under its key. With no wrapper yet, it stores a new result with
	 * mean set to the total and weight 1. A unit in the same step as the stored wrapper's end adds
	 * its total to the mean: 10:00-10:30 with 5 and 10:30-11:00 with 7 under one-hour steps give
	 * 12. A unit in a different step under the same key becomes a further entry of a
	 * MultiStatisticsTimeUnitResult, one entry per occurrence.
	 */
	protected StatisticsTimeUnitResult createStatTimeUnitResult(HashMap map, StatisticsTimeUnitInfo info)
	{
		String key = info.getKey();
		long total = info.getTotal();
		long startOfStep = info.getStartOfStep();
		long endOfStep = info.getEndOfStep();

		StatisticsTimeUnitResultWrapper wrapper = (StatisticsTimeUnitResultWrapper)map.get(key);
		// Wrapper and result are both null for a key not seen yet.
		StatisticsTimeUnitResult result = (wrapper != null)?wrapper.getResult():null; 
		StatisticsTimeUnitResult tmp = null;

		StatisticsTimeUnitResultWrapper w = null;
		
		if(result == null)
		{
			result = createStatisticsTimeUnitResult();
			result.setResultKey(key);
			result.setMean(total);
			result.setWeight(1);			
			w = createStatisticsTimeUnitResultWrapper();
			w.setResult(result);
			w.setStartTime(startOfStep);
			w.setEndTime(endOfStep);
			map.put(key, w);
			// The current and last wrappers move only when a new wrapper is created for a key
			// different from lastKey.
			if(lastKey == null || lastKey.equals(key) == false)
			{
				lastTurWrapper = currentTurWrapper;
				currentTurWrapper = w;
				lastKey = key;
			}			
			// The subclass hook gets the wrapper that was created or changed in each branch.
			updateStatisticsTimeUnitResultWrapper(w);
		}
		else
		{
			tmp = createStatisticsTimeUnitResult();
			tmp.setResultKey(key);
			tmp.setMean(total);
			tmp.setWeight(1);			
			w = createStatisticsTimeUnitResultWrapper();
			w.setResult(tmp);
			w.setStartTime(startOfStep);
			w.setEndTime(endOfStep);

			long wrapperStart = wrapper.getStartTime();
			long wrapperEnd = wrapper.getEndTime();
			if(result instanceof MultiStatisticsTimeUnitResult)
			{
				MultiStatisticsTimeUnitResult multi = (MultiStatisticsTimeUnitResult)result;
				MultiStatisticsTimeUnitResultWrapper multiWrapper = (MultiStatisticsTimeUnitResultWrapper)wrapper;

				// The multi wrapper's end is the latest step end, so only a unit in the most
				// recent occurrence's step adds to the last result.
				if(wrapperEnd == endOfStep)
				{
					StatisticsTimeUnitResult lastResult = multi.getLastResult();
					if(lastResult != null)
						lastResult.setMean(lastResult.getMean()+total);
					updateStatisticsTimeUnitResultWrapper(wrapper);
				}
				else
				{
					multi.addResult(tmp);
					multiWrapper.addWrapper(w);
					// The multi wrapper's span grows to the newest step end while its start stays
					// at the first occurrence.
					multiWrapper.setEndTime(endOfStep);
					if(lastKey == null || lastKey.equals(key) == false)
					{
						lastTurWrapper = currentTurWrapper;
						currentTurWrapper = w;
						lastKey = key;
					}			
					updateStatisticsTimeUnitResultWrapper(w);
				}
			}
			else
			{
				if(wrapperEnd == endOfStep)
				{
					// Within one step the mean acts as a running sum, and the weight stays at 1.
					result.setMean(result.getMean()+total);
					updateStatisticsTimeUnitResultWrapper(wrapper);
				}
				else
				{
					// The plain result and the new unit become the first two entries of a multi
					// result, whose span runs from the old wrapper's start to the new step end;
					// the multi wrapper replaces the plain wrapper in the map.
					MultiStatisticsTimeUnitResult multi = new MultiStatisticsTimeUnitResult();
					multi.updateBasicData(result);
					multi.addResult(result);
					multi.addResult(tmp);
					MultiStatisticsTimeUnitResultWrapper multiWrapper = new MultiStatisticsTimeUnitResultWrapper(multi,wrapperStart,endOfStep);
					multiWrapper.addWrapper(wrapper);
					multiWrapper.addWrapper(w);
					map.put(key,multiWrapper);
					if(lastKey == null || ((lastKey != null)&&(lastKey.equals(key) == false)))
					{
						lastTurWrapper = currentTurWrapper;
						currentTurWrapper = w;
						lastKey = key;
					}			
					updateStatisticsTimeUnitResultWrapper(w);
				}
			}
		}
		
		// Returns the result that was stored under the key before the call, or the newly created
		// one; after a conversion to a multi result, the returned value is the earlier plain
		// result, not the multi result now in the map.
		return result;
	}
	
	/**
	 * Called after every merge in createStatTimeUnitResult with the touched wrapper; it does
	 * nothing in this class.
	 */
	protected void updateStatisticsTimeUnitResultWrapper(StatisticsTimeUnitResultWrapper wrapper)
	{
		// this method may be overwritten by inheritor classes
	}
	
	/**
	 * Factory used by createStatTimeUnitResult and createTimeUnitResults so subclasses can supply
	 * their own result type.
	 */
	protected StatisticsTimeUnitResult createStatisticsTimeUnitResult()
	{
		return new StatisticsTimeUnitResult();
	}

	/**
	 * Used only for single-unit wrappers; multi wrappers are constructed directly.
	 */
	protected StatisticsTimeUnitResultWrapper createStatisticsTimeUnitResultWrapper()
	{
		return new StatisticsTimeUnitResultWrapper();
	}
		
	protected StatisticsDimTimeUnitResult createStatDimTimeUnitResult(HashMap map, String key, long total,String context)
	{
		StatisticsDimTimeUnitResult result = (StatisticsDimTimeUnitResult)map.get(key);
		StatisticsContextResult tmp = null;
		
		if(result == null)
		{
			result = new StatisticsDimTimeUnitResult();
			result.setResultKey(key);
			StatisticsContextResult contextResult = new StatisticsContextResult();
			contextResult.setMean(total);
			contextResult.setWeight(1);
			result.addStatisticsContextResult(contextResult);
		}
		else
		{
			// An existing result for this context is combined with the new total through
			// addTimeUnitResult, and the combined result is added back to the dimension result.
			StatisticsContextResult contextResult = result.getResultByContext(context);
			if(contextResult == null)
			{
				contextResult = new StatisticsContextResult();
				contextResult.setMean(total);
				contextResult.setWeight(1);
			}
			else
			{
				tmp = new StatisticsContextResult();
				tmp.setResultKey(key);
				tmp.setMean(total);
				tmp.setWeight(1);				
				contextResult = (StatisticsContextResult)contextResult.addTimeUnitResult(tmp,null);
			}

			result.addStatisticsContextResult(contextResult);
		}
		
		map.put(key, result);
		
		return result;
	}

	/**
	 * Collapses fine-grained keys into coarser ones by keeping only the tokens from
	 * createKeyTokens, through StatisticsTimeUnitResult.updateKeyByTokens, and sums the mean and
	 * weight of every entry that maps to the same coarser key. The returned map is keyed by the
	 * reduced key.
	 */
	protected HashMap createTimeUnitResults(HashMap baseTimeUnitResults)
	{
		HashSet keyTokens = createKeyTokens();
		HashMap timeUnits = new HashMap();
		HashMap hourToMinsList = new HashMap();

		Iterator it = baseTimeUnitResults.entrySet().iterator();
		int min = -1;
		int stepsInMins = -1;
		while(it.hasNext())
		{
			Map.Entry entry = (Map.Entry)it.next();
			String key = (String)entry.getKey();
			StatisticsTimeUnitResult baseResult = (StatisticsTimeUnitResult)entry.getValue();
			
			String minStr = StatisticsTimeUnitResult.getTokenKey(key, "m:");
			if(minStr != null)
				min = Integer.parseInt(minStr);
			
			String stepsStr = StatisticsTimeUnitResult.getTokenKey(key, "steps:");
			if(stepsStr != null)
			{
				stepsInMins = Integer.parseInt(stepsStr);
				stepsInMins = (stepsInMins/1000)/60;
			}
				
			String hourKey = StatisticsTimeUnitResult.updateKeyByTokens(key, keyTokens);
			StatisticsTimeUnitResult hourResult = (StatisticsTimeUnitResult)timeUnits.get(hourKey);
			if(hourResult == null)
			{
				// The first entry for a reduced key supplies the id and name of the summed result.
				hourResult = createStatisticsTimeUnitResult();
				hourResult.setResultKey(hourKey);
				hourResult.setId(baseResult.getId());
				hourResult.setName(baseResult.getName());
				timeUnits.put(hourKey, hourResult);
			}
			
			// Both mean and weight are plain sums, so two base entries with means 4 and 6 and
			// weights 1 and 1 give mean 10 and weight 2.
			hourResult.setMean(hourResult.getMean()+baseResult.getMean());
			hourResult.setWeight(hourResult.getWeight()+baseResult.getWeight());

			HashSet minsSet = (HashSet)hourToMinsList.get(hourKey);
			if(minsSet == null)
			{
				minsSet = new HashSet();
				hourToMinsList.put(hourKey,minsSet);
			}
		}
		
		return timeUnits;
	}
	
	/**
	 * Input is context to (key to wrapper); output is key to a StatisticsDimTimeUnitResult holding
	 * one context result for each context that has that key.
	 */
	protected HashMap createContextTimeUnitResults(HashMap contextTimeUnitResults)
	{
		HashMap dimsTimeUnits = new HashMap();

		Iterator it = contextTimeUnitResults.entrySet().iterator();
		while(it.hasNext())
		{
			Map.Entry entry = (Map.Entry)it.next();
			String context = (String)entry.getKey();
			// Multi results are tagged with the string form of the context's hashCode, while
			// single results keep the context string itself.
			String contextKey = String.valueOf(context.hashCode());
			HashMap timeUnitResults = (HashMap)entry.getValue();
			Iterator it2 = timeUnitResults.entrySet().iterator();

			while(it2.hasNext())
			{
				entry = (Map.Entry)it2.next();
				String key = (String)entry.getKey();
				StatisticsTimeUnitResultWrapper wrapper = (StatisticsTimeUnitResultWrapper)entry.getValue();
				StatisticsTimeUnitResult tur = wrapper.getResult();
				StatisticsDimTimeUnitResult dimResult = (StatisticsDimTimeUnitResult)dimsTimeUnits.get(key);
				if(dimResult == null)
				{
					dimResult = new StatisticsDimTimeUnitResult();
					dimResult.setResultKey(key);
					dimsTimeUnits.put(key, dimResult);
				}
				
				StatisticsContextResult contextResult = null;
				// A multi time unit result becomes a MultiStatisticsContextResult with one
				// sub-result per occurrence, copying each occurrence's mean and weight.
				if(tur instanceof MultiStatisticsTimeUnitResult)
				{
					contextResult = new MultiStatisticsContextResult();
					contextResult.setContextKey(contextKey);
					
					MultiStatisticsTimeUnitResult multi = (MultiStatisticsTimeUnitResult)tur;
					StatisticsTimeUnitResult[] results = multi.getAllResults();
					if(results != null)
						for(int i=0; i<results.length; i++)
						{
							StatisticsContextResult r = new StatisticsContextResult();
							r.setContextKey(contextKey);
							r.setMean(results[i].getMean());
							r.setWeight(results[i].getWeight());
							((MultiStatisticsContextResult)contextResult).addResult(r);
						}
				}
				else
				{
					contextResult = new StatisticsContextResult();
					contextResult.setContextKey(context);
					contextResult.setMean(tur.getMean());
					contextResult.setWeight(tur.getWeight());
				}
				
				dimResult.addStatisticsContextResult(contextResult);
			}
		}
		
		return dimsTimeUnits;
	}
	
	private void updateDimsTimeUnitsWithAvgContext(HashMap dimsTimeUnits)
	{
		if(dimsTimeUnits == null)
			return;
		Iterator it = dimsTimeUnits.values().iterator();
		while(it.hasNext())
		{
			StatisticsDimTimeUnitResult hourResult = (StatisticsDimTimeUnitResult)it.next();
			if(hourResult == null)
				continue;
			String[] contexts = hourResult.getContexts();
			if(contexts == null)
				continue;
			double total = 0;
			double weight = 0;
			double numDimResults = 0;
			for(int i=0; i<contexts.length; i++)
			{
				StatisticsContextResult dimResult = hourResult.getResultByContext(contexts[i]);
				if(dimResult == null)
					continue;
				total += dimResult.getMean();
				weight += dimResult.getWeight();
				numDimResults++;
			}
		}
	}
	
	/**
	 * DOW is always kept; H is kept when steps is below DateUtil.DAY and m when it is below
	 * DateUtil.HOUR. A 15-minute step keeps all three tokens, and a daily step keeps only DOW.
	 */
	protected HashSet createKeyTokens()
	{
		HashSet tokenKeys = new HashSet();
		tokenKeys.add("DOW:");
		if(getSteps() < DateUtil.DAY)
			tokenKeys.add("H:");
		if(getSteps() < DateUtil.HOUR)
			tokenKeys.add("m:");
		return tokenKeys;
	}

	/**
	 * Merges one execution span into the list and sorts it by execInfoComp. The first entry whose
	 * end is not before start decides the outcome: if that end equals start the entry is extended,
	 * otherwise a new entry is appended. With [(0,100)], adding (100,200) gives (0,200), and
	 * adding (50,150) appends a second entry. A null list is ignored.
	 */
	public static void addStatisticsExecutionInfo(List list, long start, long end, long executionTime,
												boolean statisticsRan, boolean anomaliesRan)
	{
		if(list == null)
			return;
		
		boolean added = false;
		
		for(int i=0; i < list.size(); i++)
		{
			StatisticsExecutionInfo info = (StatisticsExecutionInfo)list.get(i);
			long infoEnd = info.getEndTime();
			if(infoEnd < start)
				continue;
			else if(infoEnd == start)
			{
				// On extension the existing entry keeps its own execution time and flags; only its
				// end changes.
				info.setEndTime(end);
				added = true;
				break;
			}
			else
			{
				list.add(new StatisticsExecutionInfo(start,end,executionTime,statisticsRan, anomaliesRan));
				added = true;
				break;
			}
		}
		if(added == false)
			list.add(new StatisticsExecutionInfo(start,end,executionTime,statisticsRan,anomaliesRan));
		Collections.sort(list, StatisticsExecutionInfo.execInfoComp);
	}

	/**
	 * A range of minutes within an hour, used by addMinutesToList and minsSetComplete.
	 */
	protected static class MinFromTo
	{
		int start;
		int end;
		
		public MinFromTo(int start, int end)
		{
			this.start = start;
			this.end = end;
		}
		
		public int hashCode()
		{
			return String.valueOf(start).hashCode();			
		}
	}

	/**
	 * Orders ranges by start minute only; ranges with the same start compare as equal.
	 */
	static class MinToFromComp implements Comparator,Serializable
	{

		private static final long serialVersionUID = 7924479712188651355L;

		public int compare(Object o1, Object o2) {
			MinFromTo m1 = (MinFromTo)o1;
			MinFromTo m2 = (MinFromTo)o2;
			if(m1.start < m2.start)
				return -1;
			else if(m1.start > m2.start)
				return 1;
			else 
				return 0;
		}
		
	}
	
	/**
	 * Adds the range from start to start+steps; a null set is ignored.
	 */
	protected void addMinutesToList(HashSet set,int start, int steps)
	{
		if(set == null)
			return;
		set.add(new MinFromTo(start,start+steps));
	}
	
	/**
	 * True only when the ranges, sorted by start, begin at minute 0, each starts no later than the
	 * end of the range before it, and the last one ends at 60. {0-15, 15-30, 30-45, 45-60} passes;
	 * {0-15, 30-45, 45-60} fails at 30 > 15. A null or empty set gives false.
	 */
	protected boolean minsSetComplete(HashSet set)
	{
		if(set == null)
			return false;
		
		List list = new LinkedList(set);
		Collections.sort(list, new MinToFromComp());
		
		int prevTo = -1;
		for(int i=0; i < list.size(); i++)
		{
			MinFromTo min = (MinFromTo)list.get(i);
			int from = min.start;
			int to = min.end;
			if(prevTo == -1)
			{
				if(from != 0)
					return false;
			}
			else
			{
				if(from > prevTo)
					return false;
			}

			prevTo = to;
		}
		
		if(prevTo != 60)
			return false;
		
		return true;
	}

	/**
	 * Merges the span [from, to] into a list of long pairs using the same rule as
	 * addStatisticsExecutionInfo: it extends an entry whose end equals from, otherwise appends a
	 * new entry, then sorts by start.
	 */
	protected void addBaseTimeUnits(List list,long from, long to)
	{
		if(list == null)
			return;
		boolean added = false;
		for(int i=0; i < list.size(); i++)
		{
			long[] times = (long[])list.get(i);
			long start = times[0];
			long end = times[1];
			if(end < from)
				continue;
			else if(end == from)
			{
				times[1] = to;
				added = true;
				break;
			}
			else
			{
				list.add(new long[]{from,to});
				added = true;
				break;
			}
		}
		if(added == false)
			list.add(new long[]{from,to});
		
		Collections.sort(list, new Comparator(){

			public int compare(Object o1, Object o2) {
				long[] t1 = (long[])o1;
				long[] t2 = (long[])o2;
				if(t1[0] < t2[0])
					return -1;
				else if(t1[0] > t2[0])
					return 1;
				else
					return 0;				
			}});
	}
	
	/**
	 * Returns null unless end - start is a whole number of steps; a steps value of zero throws
	 * ArithmeticException at the modulo. The key always carries DOW:0 and the hour, plus the
	 * minute and the step size when steps is below an hour; with 15-minute steps starting at
	 * 10:15, the minute token is m:15.
	 */
	protected String createBaseResultKey0(long steps, long start, long end)
	{
		if((end - start)%steps != 0)
			return null;
		
		// Calendar.getInstance uses the JVM's default time zone, so the same instant can give
		// different hour tokens on machines with different zones.
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(start);
		
		StringBuffer sb = new StringBuffer();
		String sep = "*;*";
		
		sb.append("DOW:");
		sb.append(0);
		sb.append(sep);
		sb.append("H:");
		sb.append(cal.get(Calendar.HOUR_OF_DAY));		

		if(steps < DateUtil.HOUR)
		{
			sb.append(sep);
			sb.append("m:");
			sb.append(cal.get(Calendar.MINUTE));		
			sb.append(sep);
			sb.append("steps:");
			sb.append(steps);		
		}

		return sb.toString();		
	}

	/**
	 * Reads the bucket size and the day-of-week and weekend flags from info, which must already be
	 * configured.
	 */
	public static String createBaseResultKey(long start,StatisticsComputationLogicInfo info)
	{
		return createBaseResultKey(info.getStatisticsBucketsSize(), start,info.isUseDow(),info.isComputeWeekends()); 
	}
	
	/**
	 * Builds the time-unit key from the start instant in the default time zone, joining tokens
	 * with "*;*". A steps value of -1 yields the single key "g:". Weekend days give null when
	 * computeWeekends is false, and callers skip such units. With day-of-week on and hourly steps,
	 * a Tuesday at 10:30 gives "DOW:3*;*H:10", since Calendar counts Sunday as 1; with 15-minute
	 * steps the key becomes "DOW:3*;*H:10*;*m:30".
	 */
	public static String createBaseResultKey(long steps, long start, boolean useDow, boolean computeWeekends)
	{
		if(steps == -1L)
			return "g:";

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(start);
		int dow = cal.get(Calendar.DAY_OF_WEEK);
		if(computeWeekends == false && (dow == Calendar.SATURDAY || dow == Calendar.SUNDAY))
			return null;
		
		StringBuffer sb = new StringBuffer();
		String sep = "*;*";
		if(useDow)		
		{
			sb.append("DOW:");
			sb.append(dow);
		}

		if(steps < DateUtil.DAY)
		{
			// The separator goes in only after an earlier token, so a key without DOW starts
			// directly with H:.
			if(sb.length() > 0)
				sb.append(sep);
			sb.append("H:");
			sb.append(cal.get(Calendar.HOUR_OF_DAY));		
		}
		
		if(steps < DateUtil.HOUR)
		{
			if(sb.length() > 0)
				sb.append(sep);
			sb.append("m:");
			sb.append(cal.get(Calendar.MINUTE));		
		}
		
		return sb.toString();
	}	
	
	
	/**
	 * Compares newly computed data with the stored totals result. It returns null when no stored
	 * result exists for this time frame type. The directory walk matches compute, but units are
	 * grouped into week frames by getTimeFrameResult instead of the shared wrappers map. It then
	 * computes the column anomalies, records this run's execution spans on the stored result,
	 * saves it, and returns the assembled AnomalyResults.
	 */
	public AnomalyResults computeAnomaly(AnomalyQuery query)
	{
		StatisticsManager mgr = StatisticsManager.getInstance();
		StatisticsResults baseResults = mgr.getStatisticsResultsById(query.getId());	
		if(baseResults == null)
			return null;
		boolean statResultExists = (baseResults != null && (baseResults.getResultByKey(this.getTimeFrameType()) != null))?true:false;
		if(statResultExists == false)
			return null;
		
		StatisticsResult baseResult = (baseResults.getResultByKey(this.getTimeFrameType()));
		StatisticsExecutionInfo[] infos = baseResult.getExecutionInfosArr();
		long executionTime = System.currentTimeMillis();
				
		long baseFirstData = baseResult.getFirstData();
		long baseLastData = baseResult.getLastData();

		HashMap timeFramesResults = new HashMap();
		StatisticsTimeFrameResult timeFrameResult = null;
				
		String key=null;
		long steps = getSteps();

		List list = new LinkedList();
		File statisticsDirs[] = query.getStatisticsDirsArr();
		for(int di=0; di < statisticsDirs.length; di++)
		{
			StatisticsComputationResult statCompResult = new StatisticsComputationResult();
			statCompResult.setBaseFile(statisticsDirs[di]);
			statCompResult.load(true,false);
			long startTime = statCompResult.getStartTime();
			long endTime = statCompResult.getEndTime();
			// Here the span is recorded with both the statistics and the anomalies flags set.
			addStatisticsExecutionInfo(list, startTime,endTime,executionTime,true,true);			
			
			long prevEnd = startTime;

			ComputationResults compResults = statCompResult.getCompResults();
			if(compResults == null || compResults.getResultsOverTime() == null)
				continue;

			ComputationResults[] overTime = compResults.getResultsOverTime();
			if(overTime == null || overTime.length == 0)
			{
				if(log.isDebugEnabled())
					log.debug("No data over time was found for "+compResults.getName());
				continue;
			}

			// add zeros for all time units between startTime and first element in overTime
			if(prevEnd < overTime[0].getStartTime())
			{
				long tmpEnd = prevEnd+steps;
				long tmpStart=0;
				for(tmpStart= prevEnd; tmpStart < overTime[0].getStartTime(); tmpStart+=steps)
				{								
					// Leading zeros are not produced before the stored result's first data.
					if(tmpStart < baseFirstData)
						continue;
					
					if(infos != null)
						if(StatisticsExecutionInfo.timeFrameExists(infos, tmpStart, tmpEnd, false, true))
							continue;						
					
					long startOfStep = DateUtil.getStartTimeByStep(tmpStart, steps);
					long endOfStep = startOfStep+steps;
					key = createBaseResultKey(tmpStart,info);
					if(key == null)
						continue;
					timeFrameResult = getTimeFrameResult(timeFramesResults,tmpStart,tmpEnd);
					HashMap timeUnitResults = timeFrameResult.getTimeUnitResults();
					createStatTimeUnitResult(timeUnitResults,new StatisticsTimeUnitInfo(key,0,startOfStep,endOfStep));

				}
				prevEnd = tmpStart;
			}

			
			for(int i=0; i < overTime.length; i++)
			{
				long start = (overTime[i].getStartTime());

				// Results before the directory start are ignored, and the loop stops at the first
				// result starting at or after its end.
				if(start < startTime)
					continue;
				else if(start >= endTime)
					break;
				
				long end = overTime[i].getEndTime();

				if(infos != null)
					if(StatisticsExecutionInfo.timeFrameExists(infos, start, end, false, true))
						continue;
				
				// if there is space between results then fill it with zeros
				if(prevEnd != -1 && start > prevEnd)
				{
					long tmpEnd = start;
					for(long tmpStart= prevEnd; tmpStart < tmpEnd; tmpStart+=steps)
					{							
						if(infos != null)
							if(StatisticsExecutionInfo.timeFrameExists(infos, tmpStart, tmpEnd, false, true))
								continue;						

						long startOfStep = DateUtil.getStartTimeByStep(tmpStart, steps);
						long endOfStep = startOfStep+steps;
						key = createBaseResultKey(tmpStart,info);
						if(key == null)
							continue;
						timeFrameResult = getTimeFrameResult(timeFramesResults,tmpStart,tmpEnd);
						HashMap timeUnitResults = timeFrameResult.getTimeUnitResults();
						createStatTimeUnitResult(timeUnitResults,new StatisticsTimeUnitInfo(key,0,startOfStep,endOfStep));						
					}
				}
				
				long startOfStep = DateUtil.getStartTimeByStep(start, steps);
				long endOfStep = startOfStep+steps;

				
				key = createBaseResultKey(start,info);
				if(key == null)
					continue;

				// The week frame is chosen from the result's own start and end, and the unit goes
				// into that frame's time unit map.
				timeFrameResult = getTimeFrameResult(timeFramesResults,start,end);
				HashMap timeUnitResults = timeFrameResult.getTimeUnitResults();
				createStatTimeUnitResult(timeUnitResults,new StatisticsTimeUnitInfo(key,overTime[i].getTotal(),startOfStep,endOfStep));						

				prevEnd = end;
				
			}
			
			// add zeros for all time units between last element in overTime and endTime
			if(prevEnd != -1 && prevEnd < endTime)
			{
				long tmpEnd = prevEnd+steps;
				long tmpStart=0;
				for(tmpStart= prevEnd; tmpStart < endTime; tmpStart+=steps)
				{
					// Trailing zeros are not produced past the stored result's last data.
					if(tmpStart > baseLastData)
						continue;
					
					if(infos != null)
						if(StatisticsExecutionInfo.timeFrameExists(infos, tmpStart, tmpEnd, false, true))
							continue;						
					
					
					long startOfStep = DateUtil.getStartTimeByStep(tmpStart, steps);
					long endOfStep = startOfStep+steps;
					key = createBaseResultKey(tmpStart,info);
					if(key == null)
						continue;
					timeFrameResult = getTimeFrameResult(timeFramesResults,tmpStart,tmpEnd);
					HashMap timeUnitResults = timeFrameResult.getTimeUnitResults();
					createStatTimeUnitResult(timeUnitResults,new StatisticsTimeUnitInfo(key,0,startOfStep,endOfStep));
				}
				prevEnd = tmpStart;
			}
		}
				
		// Column anomalies are computed before the base results are saved.
		HashMap dimsAnomalyResults = computeAnomalyColumnResults(query,baseResults);
		
		// Saving the new execution spans means a later run skips these frames through
		// timeFrameExists.
		baseResult.addStatisticsExecutionInfos(list);
		baseResults.save();

		AnomalyResult anomalyResult = new AnomalyResult();
		anomalyResult.setId(query.getId());
		anomalyResult.setName(query.getName());
		anomalyResult.setTimeFrameType(getTimeFrameType());
		
		Iterator it = timeFramesResults.entrySet().iterator();
		while(it.hasNext())
		{
			Map.Entry entry = (Map.Entry)it.next();
			timeFrameResult = (StatisticsTimeFrameResult)entry.getValue();
			timeFrameResult.getTimeUnitResults();
			HashMap anomalyTimeUnitResults = new HashMap();
			AnomalyTimeFrameResult anomalyTimeFrameResult = new AnomalyTimeFrameResult(timeFrameResult);
			anomalyTimeFrameResult.setTimeUnitResults(anomalyTimeUnitResults);
			anomalyResult.addAnomalyTimeFrameResult(anomalyTimeFrameResult);			
		}
		
		AnomalyResults anomalyResults = new AnomalyResults();
		anomalyResults.setId(query.getId());
		anomalyResults.setName(query.getName());
		anomalyResults.setType(query.getType());
		anomalyResults.setStartTime(query.getStartTime());
		anomalyResults.setEndTime(query.getEndTime());
		anomalyResults.addAnomalyResult(anomalyResult);
		anomalyResults.setDimsAnomalyResults(dimsAnomalyResults);
		return anomalyResults;
	}
	
	/**
	 * Groups time units by calendar year and week of start+1 ms, keyed as "y:<year>*;*W:<week>".
	 * WEEK_OF_YEAR depends on the default locale, and at the year edge the week can belong to the
	 * next year, so late December in week 1 keys under the next year. A frame keeps the earliest
	 * start and the latest end of everything added to it.
	 */
	protected StatisticsTimeFrameResult getTimeFrameResult(HashMap timeFrameResults, long start, long end)
	{
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.setTimeInMillis(start+1);
		int year = cal.get(Calendar.YEAR);
		int week = cal.get(Calendar.WEEK_OF_YEAR);
		if(week == 1 && cal.get(Calendar.MONTH) == Calendar.DECEMBER)
			year++;
		String key=new StringBuffer("y:").append(year).append("*;*").
			append("W:").append(week).toString();
		StatisticsTimeFrameResult result = (StatisticsTimeFrameResult)timeFrameResults.get(key);
		if(result == null)
		{
			result = new StatisticsTimeFrameResult();
			result.setStartTime(start);
			result.setEndTime(end);
			result.setResultKey(key);
			timeFrameResults.put(key, result);
		}
		else
		{
			if(start < result.getStartTime())
				result.setStartTime(start);
			if(end > result.getEndTime())
				result.setEndTime(end);
		}
		
		return result;
	}

	/**
	 * Builds anomaly frames for one logic from the shared wrappers map: each key that also has a
	 * stored base unit is checked against that base. Frames are keyed by the start time of each
	 * wrapper. Returns null on a null logic, an empty wrappers map, null base results, or no
	 * stored result for this time frame type.
	 */
	protected HashMap createAnomalyTimeFrameResults(StatisticsComputationQuery query,AnomalyComputationLogic logic,StatisticsResults baseResults)
	{
		if(logic == null || timeUnitResultsWrappers == null || timeUnitResultsWrappers.isEmpty() || 
				baseResults == null)
			return null;
		
		StatisticsResult baseResult = baseResults.getResultByKey(String.valueOf(getTimeFrameType()));
		
		String id = query.getId();
		String name = query.getName();
		String type = getTimeFrameType();
		
		if(baseResult == null)
			return null;
		
		HashMap anomalyTimeFrameResults = new HashMap();
		HashMap baseTimeUnitResults = baseResult.getTimeUnitResults();
		
		Iterator it = timeUnitResultsWrappers.entrySet().iterator();
		while(it.hasNext())	
		{
			Map.Entry entry = (Map.Entry)it.next();
			String key = (String)entry.getKey();
			StatisticsTimeUnitResultWrapper wrapper = (StatisticsTimeUnitResultWrapper)entry.getValue();
			StatisticsTimeUnitResult base = (StatisticsTimeUnitResult)baseTimeUnitResults.get(key);
			if(base == null)
				continue;
			
			addAnomalyTimeFrameResult(anomalyTimeFrameResults, logic, base, wrapper, id, name, type, key);
		}
		
		return anomalyTimeFrameResults;
	}
	
	/**
	 * A multi wrapper is split into its per-occurrence wrappers, each judged on its own against
	 * the same base unit.
	 */
	protected void addAnomalyTimeFrameResult(HashMap anomalyTimeFrameResults,AnomalyComputationLogic logic,
												StatisticsTimeUnitResult base,
												StatisticsTimeUnitResultWrapper wrapper,
												String id, 
												String name, 
												String type, String key)
	{
		if(wrapper instanceof MultiStatisticsTimeUnitResultWrapper)
		{
			MultiStatisticsTimeUnitResultWrapper multiWrapper = (MultiStatisticsTimeUnitResultWrapper)wrapper;
			StatisticsTimeUnitResultWrapper[] wrappers = multiWrapper.getAllWrappers();
			if(wrappers != null)
			{
				for(int i=0; i < wrappers.length; i++)
				{
					StatisticsTimeUnitResultWrapper w = wrappers[i];
					addAnomalyTimeFrameResult(anomalyTimeFrameResults, logic, base, w, id, name, type, key);
				}
			}
			
		}
		else
		{
			
			// The frame is keyed by the wrapper's start time and created before the threshold
			// test, so frames without anomalies still appear in the map.
			String atfrKey = String.valueOf(wrapper.getStartTime());
			AnomalyTimeFrameResult result = (AnomalyTimeFrameResult)anomalyTimeFrameResults.get(atfrKey);
			
			if(result == null)
			{
				result = new AnomalyTimeFrameResult();
				result.setId(id);
				result.setName(name);
				result.setTimeFrameType(type);
				result.setResultKey(atfrKey);
				result.setStartTime(wrapper.getStartTime());
				result.setEndTime(wrapper.getEndTime());
				anomalyTimeFrameResults.put(atfrKey, result);
			}

			
			StatisticsTimeUnitResult tur = wrapper.getResult();
			if(logic.thresholdExceeded(tur,base) == false)
				return;
			
			AnomalyTimeUnitResult atur = logic.createResult(tur,base);
			if(atur == null)
				return;
			// Each anomaly unit takes the span of the wrapper it came from.
			atur.setStartTime(wrapper.getStartTime());
			atur.setEndTime(wrapper.getEndTime());
			result.addAnomalyTimeUnitResult(atur);
		}
	}
	
	/**
	 * Flat version of the anomaly check: each wrapper over the threshold yields one anomaly unit
	 * spanning one step from its wrapper's start, stored under the anomaly's own result key, so
	 * units with equal keys replace each other.
	 */
	protected HashMap createAnomalyTimeUnitResults(AnomalyComputationLogic logic,HashMap timeUnitResults,StatisticsResults baseResults)
	{
		if(logic == null || timeUnitResults == null || timeUnitResults.isEmpty() || 
				baseResults == null)
			return null;
		
		StatisticsResult baseResult = baseResults.getResultByKey(String.valueOf(getTimeFrameType()));
		if(baseResult == null)
			return null;
		
		HashMap result = new HashMap();
		HashMap baseTimeUnitResults = baseResult.getTimeUnitResults();
		
		Iterator it = timeUnitResults.entrySet().iterator();
		while(it.hasNext())	
		{
			Map.Entry entry = (Map.Entry)it.next();
			String key = (String)entry.getKey();
			StatisticsTimeUnitResultWrapper wrapper = (StatisticsTimeUnitResultWrapper)entry.getValue();
			long start = wrapper.getStartTime();
			long end = start + getSteps();
			StatisticsTimeUnitResult tur = wrapper.getResult();
			StatisticsTimeUnitResult base = (StatisticsTimeUnitResult)baseTimeUnitResults.get(key);
			if(base == null)
				continue;
			if(logic.thresholdExceeded(tur,base) == false)
				continue;
			
			AnomalyTimeUnitResult atur = logic.createResult(tur,base);
			if(atur == null)
				continue;
			atur.setStartTime(start);
			atur.setEndTime(end);
			result.put(atur.getResultKey(), atur);
		}
		
		return result;
	}

	/**
	 * Returns null when the threshold is not exceeded or the logic creates no result.
	 */
	protected AnomalyTimeUnitResult getAnomalyTimeUnitResult(AnomalyComputationLogic logic,StatisticsTimeUnitResult tur,StatisticsTimeUnitResult base)
	{
		AnomalyTimeUnitResult atur = null;
		if(logic.thresholdExceeded(tur,base))
		{
			atur = logic.createResult(tur,base);
		}
		return atur;
	}

	/**
	 * Per-column anomaly pass: dimensions with no stored statistics file are skipped, and each
	 * remaining one gets week frames per context and is compared with the stored dimension result
	 * using only the first logic of the query. An empty logics array throws
	 * ArrayIndexOutOfBoundsException once a dimension reaches that point.
	 */
	protected HashMap computeAnomalyColumnResults(AnomalyQuery query,StatisticsResults baseResults)
	{
		if(baseResults == null)
			return null;
		AnomalyComputationLogic[] logics = query.getLogics();
		File baseResultsBaseFile = baseResults.getBaseFile();
		if(baseResultsBaseFile == null)
		{
			// Without a base file, the results directory is taken as the id under the statistics
			// data directory.
			baseResultsBaseFile = new File(StatisticsManager.getStatisticsDataDir(),baseResults.getId());
		}
		
		StatisticsResult baseResult = (baseResults != null)?baseResults.getResultByKey(getTimeFrameType()):null;
		StatisticsExecutionInfo[] infos = (baseResult != null)? baseResult.getExecutionInfosArr():null;
		
		File baseResultsDimDir = new File(baseResultsBaseFile,"dims");
		HashMap dimsStatResults = new HashMap();
		
		AggDimsResult agg = null;
		StatisticsTimeFrameResult timeFrameResult = null;
		long steps = getSteps();
		
		File statisticsDirs[] = query.getStatisticsDirsArr();
		HashMap dimStatisticsDir = StatisticsComputationResult.getDimDirs(statisticsDirs);
		Iterator it = dimStatisticsDir.entrySet().iterator();
		while(it.hasNext())
		{
			HashMap contextTimeFramesResults = new HashMap();
			boolean useAvgContext = false;
			Map.Entry entry = (Map.Entry)it.next();
			String id = (String)entry.getKey();
			List dimDirsList = (List)entry.getValue();
			
			StatisticsDimResults statDimResults = baseResults.getDimStatResultsFromFile(id);
			if(statDimResults == null)
				continue;
			// The dimension results are pointed at the dims directory so
			// createAnomalyDimTimeFrameResults can read the stored dimension result from there.
			statDimResults.setBaseFile(baseResultsDimDir);
			
			// Context infos start empty in this pass, so zero filling only covers contexts already
			// seen earlier in this same run.
			HashMap contextInfos = new HashMap();
			
			for(int di=0; di < dimDirsList.size(); di++)
			{
				File dimFile = (File)dimDirsList.get(di);
				File statCompResultBase = dimFile.getParentFile().getParentFile();
				StatisticsComputationResult statCompResult = new StatisticsComputationResult();
				statCompResult.setBaseFile(statCompResultBase);
				statCompResult.load();
				long startTime = statCompResult.getStartTime();
				long endTime = statCompResult.getEndTime();
				agg = statCompResult.loadAggDimTimeResults(id);
				if(agg == null)
					continue;
				if(agg.isUseAvgContext())
					useAvgContext = true;
				List list = agg.getFramesList();
				if(list == null || list.isEmpty())
					continue;
				long prevEnd = startTime;
				if(prevEnd != -1 && ((AggTimeDimsResult)list.get(0)).getStartTime() > prevEnd)
				{
					long st = ((AggTimeDimsResult)list.get(0)).getStartTime();
					long tmpEnd = prevEnd+steps;
					for(long tmpStart=prevEnd; tmpStart < st; tmpStart+=steps)
					{							
						if(infos != null)
							if(StatisticsExecutionInfo.timeFrameExists(infos, tmpStart, tmpEnd, false, true))
								continue;						
						
						Iterator cit = contextInfos.values().iterator();
						while(cit.hasNext())
						{
							StatisticsContextInfo contextInfo = (StatisticsContextInfo)cit.next();
							if(contextInfo == null || contextInfo.getFirstData() == -1 || contextInfo.getFirstData() >= tmpStart)
							{
								continue;
							}
							String c = contextInfo.getContext();
							HashMap timeFramesResults = (HashMap)contextTimeFramesResults.get(c);
							if(timeFramesResults == null)
							{
								timeFramesResults = new HashMap();
								contextTimeFramesResults.put(c,timeFramesResults);
							}
							timeFrameResult = getTimeFrameResult(timeFramesResults,tmpStart,tmpEnd);
							HashMap timeUnitResults = timeFrameResult.getTimeUnitResults();

							long startOfStep = DateUtil.getStartTimeByStep(tmpStart, steps);
							long endOfStep = startOfStep+steps;
							String key = createBaseResultKey(tmpStart,info);
							if(key == null)
								continue;
							createStatTimeUnitResult(timeUnitResults,new StatisticsTimeUnitInfo(key,0,startOfStep,endOfStep));
						}					
					}
					
				}

				
				for(int i=0; list != null && i < list.size(); i++)
				{
					AggTimeDimsResult tdr = (AggTimeDimsResult)list.get(i);
					long start = tdr.getStartTime();
					long end = tdr.getEndTime();
					if(infos != null)
						if(StatisticsExecutionInfo.timeFrameExists(infos, start, end, false, true))
							continue;
					
					// if there is space between results then fill it with zeros
					if(prevEnd != -1 && start > prevEnd)
					{
						long tmpEnd = start;
						for(long tmpStart= prevEnd; tmpStart < tmpEnd; tmpStart+=steps)
						{							
							if(infos != null)
								if(StatisticsExecutionInfo.timeFrameExists(infos, tmpStart, tmpEnd, false, true))
									continue;						

							Iterator cit = contextInfos.values().iterator();
							while(cit.hasNext())
							{
								StatisticsContextInfo contextInfo = (StatisticsContextInfo)cit.next();
								if(contextInfo == null || contextInfo.getFirstData() == -1 || contextInfo.getFirstData() >= tmpStart)
									continue;
								String c = contextInfo.getContext();
								HashMap timeFramesResults = (HashMap)contextTimeFramesResults.get(c);
								if(timeFramesResults == null)
								{
									timeFramesResults = new HashMap();
									contextTimeFramesResults.put(c,timeFramesResults);
								}
								timeFrameResult = getTimeFrameResult(timeFramesResults,tmpStart,tmpEnd);
								HashMap timeUnitResults = timeFrameResult.getTimeUnitResults();

								long startOfStep = DateUtil.getStartTimeByStep(tmpStart, steps);
								long endOfStep = startOfStep+steps;
								String key = createBaseResultKey(tmpStart,info);
								if(key == null)
									continue;
								createStatTimeUnitResult(timeUnitResults,new StatisticsTimeUnitInfo(key,0,startOfStep,endOfStep));
							}					
						}
					}

					
					DimResult[] drarr = tdr.getDimsResults();

					long startOfStep = DateUtil.getStartTimeByStep(start, steps);
					long endOfStep = startOfStep+steps;
					String key = createBaseResultKey(start,info);
					if(key == null)
						continue;
					
					// prevEnd moves only once the frame has passed the execution-span and weekend
					// checks.
					prevEnd = end;
					
					for(int j=0; j < drarr.length; j++)
					{
						String context = drarr[j].getContext();
						StatisticsContextInfo contextInfo = (StatisticsContextInfo)contextInfos.get(context);
						if(contextInfo == null)
						{
							contextInfo = new StatisticsContextInfo();
							contextInfo.setContext(context);
							contextInfos.put(context, contextInfo);
						}
						if(contextInfo.getFirstData() == -1 || start < contextInfo.getFirstData())
							contextInfo.setFirstData(start);
						if(end > contextInfo.getLastData())
							contextInfo.setLastData(end);		
						
						HashMap timeFramesResults = (HashMap)contextTimeFramesResults.get(context);
						if(timeFramesResults == null)
						{
							timeFramesResults = new HashMap();
							contextTimeFramesResults.put(context,timeFramesResults);
						}
						timeFrameResult = getTimeFrameResult(timeFramesResults,start,end);
						HashMap timeUnitResults = timeFrameResult.getTimeUnitResults();

						long total = drarr[j].getTotal();
						createStatTimeUnitResult(timeUnitResults,new StatisticsTimeUnitInfo(key,total,startOfStep,endOfStep));
					}
				}

				// add zeros for all time units between last element in list and endTime
				if(prevEnd != -1 && prevEnd < endTime)
				{
					long tmpEnd = prevEnd+steps;
					for(long tmpStart= prevEnd; tmpStart < endTime; tmpStart+=steps)
					{					
						if(infos != null)
							if(StatisticsExecutionInfo.timeFrameExists(infos, tmpStart, tmpEnd, false, true))
						continue;
					
						Iterator cit = contextInfos.values().iterator();
						while(cit.hasNext())
						{
							StatisticsContextInfo contextInfo = (StatisticsContextInfo)cit.next();
							if(contextInfo == null || contextInfo.getFirstData() == -1 || contextInfo.getFirstData() >= tmpStart)
							{
								continue;
							}
							String c = contextInfo.getContext();
							HashMap timeFramesResults = (HashMap)contextTimeFramesResults.get(c);
							if(timeFramesResults == null)
							{
								timeFramesResults = new HashMap();
								contextTimeFramesResults.put(c,timeFramesResults);
							}
							timeFrameResult = getTimeFrameResult(timeFramesResults,tmpStart,tmpEnd);
							HashMap timeUnitResults = timeFrameResult.getTimeUnitResults();

							long startOfStep = DateUtil.getStartTimeByStep(tmpStart, steps);
							long endOfStep = startOfStep+steps;
							String key = createBaseResultKey(tmpStart,info);
							if(key == null)
								continue;
							createStatTimeUnitResult(timeUnitResults,new StatisticsTimeUnitInfo(key,0,startOfStep,endOfStep));
						}					
					}
				}					
			}
						
			AnomalyDimResult anomalyDimResult = new AnomalyDimResult();
			anomalyDimResult.setId(id);
			anomalyDimResult.setName(id);
			anomalyDimResult.setTimeFrameType(getTimeFrameType());
			// The computation query argument is passed as null; only the dimension data and the
			// first logic are used.
			HashMap anomalyDimTimeTimeFrameResults = createAnomalyDimTimeFrameResults(null,logics[0],contextTimeFramesResults,statDimResults,id,useAvgContext);
			anomalyDimResult.setTimeFrameResults(anomalyDimTimeTimeFrameResults);

			AnomalyDimResults anomalyDimResults = new AnomalyDimResults();
			anomalyDimResults.setId(id);
			anomalyDimResults.setName(id);
			anomalyDimResults.setType("Column");
			anomalyDimResults.addAnomalyResult(anomalyDimResult);
			anomalyDimResults.setContextInfos(contextInfos);
			dimsStatResults.put(anomalyDimResults.getId(),anomalyDimResults);
		}

		return dimsStatResults;
	}
	
	/**
	 * For each context and week frame, compares every unit with the stored context result for the
	 * same key, using a zero-mean baseline when the stored unit has no entry for that context.
	 * Anomaly frames are keyed by week and shared across contexts, and each holds
	 * AnomalyDimTimeUnitResults that collect one AnomalyContextResult per anomalous context.
	 */
	protected HashMap createAnomalyDimTimeFrameResults(StatisticsComputationQuery query,AnomalyComputationLogic logic,HashMap contextsTimeFrameResultsWrappers,StatisticsDimResults baseResults, String dim, boolean useAvgContext)
	{
		if(logic == null || baseResults == null)
				return null;
		// Returns null when the stored dimension result for this time frame type cannot be read
		// from the base file.
		StatisticsDimResult baseResult = baseResults.getResultFromFile(baseResults.getBaseFile(),dim,getTimeFrameType());
		if(baseResult == null)
			return null;
		HashMap dimTimeFramesMap = new HashMap();
		
		Iterator it = contextsTimeFrameResultsWrappers.entrySet().iterator();
		while(it.hasNext())
		{
			Map.Entry entry = (Map.Entry)it.next();
			String context = (String)entry.getKey();
			HashMap contextTimeFrameResults = (HashMap)entry.getValue();
			Iterator tfi = contextTimeFrameResults.entrySet().iterator();
			while(tfi.hasNext())
			{
				entry = (Map.Entry)tfi.next();
				String frameKey = (String)entry.getKey();
				StatisticsTimeFrameResult contextTimeFrameResult = (StatisticsTimeFrameResult)entry.getValue();
				AnomalyTimeFrameResult timeFrameResult =  (AnomalyTimeFrameResult)dimTimeFramesMap.get(frameKey);
				if(timeFrameResult == null)
				{
					timeFrameResult = new AnomalyTimeFrameResult(contextTimeFrameResult);
					dimTimeFramesMap.put(frameKey, timeFrameResult); 
				}
				HashMap contextTimeUnitResults = contextTimeFrameResult.getTimeUnitResults();
				Iterator turi = contextTimeUnitResults.entrySet().iterator();
				while(turi.hasNext())
				{
					entry = (Map.Entry)turi.next();
					String key = (String)entry.getKey();
					// The unit's start time is recovered from the week frame key joined to the
					// unit key.
					String combinedKey = frameKey+"*;*"+key;
					long start = StatisticsTimeUnitResult.getTimeFromKey(combinedKey);
					long end = start+DateUtil.HOUR;

					StatisticsTimeUnitResultWrapper wrapper = (StatisticsTimeUnitResultWrapper)entry.getValue();

					StatisticsTimeUnitResult tur = wrapper.getResult();

					StatisticsDimTimeUnitResult base = (StatisticsDimTimeUnitResult)baseResult.getResultByKey(key);
					if(base == null)
						continue;
					StatisticsContextResult statContextResult = base.getResultByContext(context);
					if(statContextResult == null)
					{
						// A context missing from the stored unit is treated as having a baseline
						// mean of 0.
						statContextResult = new StatisticsContextResult();
						statContextResult.setMean(0);
					}
					
					if(logic.thresholdExceeded(tur,statContextResult) == false)
						continue;

					AnomalyTimeUnitResult atur = logic.createResult(tur,statContextResult);
					if(atur == null)
						continue;
					
					AnomalyContextResult contextResult = new AnomalyContextResult(context,atur.getTotal(),atur.getDelta(),atur.getPercent(),atur.isOver());
					
					AnomalyDimTimeUnitResult dimTimeUnitResult = (AnomalyDimTimeUnitResult)timeFrameResult.getResultByKey(key);
					if(dimTimeUnitResult == null)
					{
						dimTimeUnitResult = new AnomalyDimTimeUnitResult();
						dimTimeUnitResult.setResultKey(key);
						timeFrameResult.addAnomalyTimeUnitResult(dimTimeUnitResult);
					}
					dimTimeUnitResult.addAnomalyContextResult(contextResult);
					dimTimeUnitResult.setStartTime(start);
					dimTimeUnitResult.setEndTime(end);
					break;
				}
			}
		}
		
		return dimTimeFramesMap;
	}
	
	public String[] _getAllTimeFrameKeys()
	{
		List list = new LinkedList();
		String sep = "*;*";
			String wk = "DOW:"+0;
			for(int j=0; j <=23; j++)
			{
				String tfk = wk+sep+"DOW:"+j;
				list.add(tfk);
			}
		
		return (String[])list.toArray(new String[list.size()]);		
	}
	
	/**
	 * Returns all 168 day-of-week and hour keys, from "DOW:1*;*H:0" to "DOW:7*;*H:23", the same
	 * shape createBaseResultKey produces for hourly steps with day of week on.
	 */
	public String[] getAllTimeFrameKeys()
	{
		List list = new LinkedList();
		String sep = "*;*";
		for(int i=1;i<=7;i++)
		{
			String wk = "DOW:"+i;
			for(int j=0; j <=23; j++)
			{
				String tfk = wk+sep+"H:"+j;
				list.add(tfk);
			}
		}
		
		return (String[])list.toArray(new String[list.size()]);
	}

	/**
	 * Runs computeAnomaly, which already saves the base results with the new execution spans, then
	 * folds the anomaly percents into the totals and column deviations and saves again. Nothing
	 * changes when either step returns null.
	 */
	public void updateStandardDeviation(AnomalyQuery query)
	{
		StatisticsManager mgr = StatisticsManager.getInstance();
		StatisticsResults baseResults = mgr.getStatisticsResultsById(query.getId());
		
		if(baseResults == null)
			return;	
		
		AnomalyResults anomalyResults = computeAnomaly(query);
		if(anomalyResults == null)
			return;

		updateTotalsDeviation(baseResults, anomalyResults);
		updateColumnsDeviation(baseResults, anomalyResults);

		baseResults.save();
	}
	
	/**
	 * Needs both a stored result and an anomaly result under this logic's time frame type;
	 * otherwise it returns without changes.
	 */
	protected void updateTotalsDeviation(StatisticsResults baseResults, AnomalyResults anomalyResults)
	{
		String key = String.valueOf(getTimeFrameType());
		StatisticsResult baseResult = baseResults.getResultByKey(key);
		if(baseResult == null)
			return;
		
		if(anomalyResults == null)
			return;
		AnomalyResult anomalyResult = anomalyResults.getResultByKey(key);
		if(anomalyResult == null)
			return;
		
		updateStatResultDeviations(baseResult,anomalyResult);		
	}
	
	/**
	 * Averages the anomaly percent per unit key over all week frames, then merges each average
	 * into the stored unit. For percents 10, 20 and 30 under one key the running mean goes 10,
	 * then (10*1+20)/2 = 15, then (15*2+30)/3 = 20, with weight 3.
	 */
	protected void updateStatResultDeviations(StatisticsResult baseResult, AnomalyResult anomalyResult)
	{
		String key = String.valueOf(getTimeFrameType());
		HashMap timeFrameResults = anomalyResult.getTimeFrameResults();
		if(timeFrameResults == null)
			return;
		
		Iterator it = timeFrameResults.values().iterator();
		HashMap deviationsMap = new HashMap();
		while(it.hasNext())
		{
			AnomalyTimeFrameResult tfr = (AnomalyTimeFrameResult)it.next();
			HashMap timeUnitResults = tfr.getTimeUnitResults();
			if(timeUnitResults == null)
				continue;
			Iterator tuiIt = timeUnitResults.entrySet().iterator();
			while(tuiIt.hasNext())
			{
				Map.Entry entry = (Map.Entry)tuiIt.next();
				String turKey = (String)entry.getKey();
				AnomalyTimeUnitResult atur = (AnomalyTimeUnitResult)entry.getValue();
				StatisticsTimeUnitResult baseTur = baseResult.getResultByKey(turKey);
				if(baseTur == null)
					continue;
				double percent = atur.getPercent();
				Deviation deviation = (Deviation)deviationsMap.get(turKey);
				if(deviation == null)
				{
					deviation = new Deviation(1, percent);
					deviationsMap.put(turKey, deviation);
					// The first percent for a key starts the average with weight 1 and is not
					// combined with anything else.
					continue;
				}
				double p = (deviation.percent*deviation.weight+percent)/(deviation.weight+1);
				double weight = deviation.weight+1;
				deviation.percent = p;
				deviation.weight = weight;
			}
		}
		
		it = deviationsMap.entrySet().iterator();
		while(it.hasNext())
		{
			Map.Entry entry = (Map.Entry)it.next();
			key = (String)entry.getKey();
			Deviation d = (Deviation)entry.getValue();
			StatisticsTimeUnitResult tur = baseResult.getResultByKey(key);
			if(tur == null)
				continue;
			
			updateStandartDeviation(tur, d);			
		}		
	}

	/**
	 * For each dimension with anomalies, loads its stored statistics from file and attaches them
	 * to baseResults so the following save includes them, then reads the dimension result for this
	 * time frame type from the dims directory and updates its per-context deviations.
	 */
	protected void updateColumnsDeviation(StatisticsResults baseResults, AnomalyResults anomalyResults)
	{
		String key = String.valueOf(getTimeFrameType());
		
		HashMap dimAnomalyResultsMap = anomalyResults.getDimsAnomalyResults();
		if(dimAnomalyResultsMap == null)
			return;
		Iterator it = dimAnomalyResultsMap.entrySet().iterator();
		while(it.hasNext())
		{
			Map.Entry entry = (Map.Entry)it.next();
			String dimId = (String)entry.getKey();
			AnomalyDimResults anomalyDimResults = (AnomalyDimResults)entry.getValue();
			if(anomalyDimResults == null)
				continue;
			StatisticsDimResults statDimResults = baseResults.getDimStatResultsFromFile(dimId);
			if(statDimResults == null)
				continue;
			baseResults.addDimStatisticsResults(statDimResults);
			AnomalyDimResult anomalyDimResult = (AnomalyDimResult)anomalyDimResults.getResultByKey(key);
			if(anomalyDimResult == null)
				continue;
			File baseResultsDimDir = new File(baseResults.getBaseFile(),"dims");
			StatisticsDimResult statDimResult = statDimResults.getResultFromFile(baseResultsDimDir,dimId, getTimeFrameType());
			statDimResults.addStatisticsResult(statDimResult);
			updateStatDimResultDeviations(statDimResult,anomalyDimResult);
		}	
	}
	
	/**
	 * Same running-mean averaging as updateStatResultDeviations, kept separately for each context
	 * and unit key, and merged only into context results that exist in the stored dimension unit.
	 */
	protected void updateStatDimResultDeviations(StatisticsDimResult baseResult, AnomalyDimResult anomalyResult)
	{
		String key = String.valueOf(getTimeFrameType());
		HashMap timeFrameResults = anomalyResult.getTimeFrameResults();
		if(timeFrameResults == null)
			return;
		
		Iterator it = timeFrameResults.values().iterator();
		HashMap contextDeviationsMap = new HashMap();
		
		while(it.hasNext())
		{
			AnomalyTimeFrameResult tfr = (AnomalyTimeFrameResult)it.next();
			HashMap timeUnitResults = tfr.getTimeUnitResults();
			if(timeUnitResults == null)
				continue;
			Iterator tuiIt = timeUnitResults.entrySet().iterator();
			while(tuiIt.hasNext())
			{
				Map.Entry entry = (Map.Entry)tuiIt.next();
				String turKey = (String)entry.getKey();
				AnomalyDimTimeUnitResult atur = (AnomalyDimTimeUnitResult)entry.getValue();
				StatisticsDimTimeUnitResult baseTur = (StatisticsDimTimeUnitResult)baseResult.getResultByKey(turKey);
				if(baseTur == null)
					continue;
				
				HashMap anomalyContextResultsMap = atur.getContextResults();
				Iterator cit = anomalyContextResultsMap.keySet().iterator();
				while(cit.hasNext())
				{
					String context = (String)cit.next();
					AnomalyContextResult anomalyContextResult = atur.getResultByContext(context);
					StatisticsContextResult statContextResult = baseTur.getResultByContext(context);
					if(statContextResult == null)
						continue;
					
					double percent = anomalyContextResult.getPercent();
					HashMap deviationsMap = (HashMap)contextDeviationsMap.get(context);
					if(deviationsMap == null)
					{
						deviationsMap = new HashMap();
						contextDeviationsMap.put(context,deviationsMap);
					}
					
					Deviation deviation = (Deviation)deviationsMap.get(turKey);
					
					if(deviation == null)
					{
						deviation = new Deviation(1, percent);
						deviationsMap.put(turKey, deviation);
						continue;
					}

					double p = (deviation.percent*deviation.weight+percent)/(deviation.weight+1);
					double weight = deviation.weight+1;
					deviation.percent = p;
					deviation.weight = weight;
					
					}
			}
		}
		
		
		it = contextDeviationsMap.keySet().iterator();
		while(it.hasNext())
		{
			String context = (String)it.next();
			HashMap deviationsMap = (HashMap)contextDeviationsMap.get(context);
			Iterator dmIt = deviationsMap.keySet().iterator();
			while(dmIt.hasNext())
			{
				key = (String)dmIt.next();
				Deviation d = (Deviation)deviationsMap.get(key);
				StatisticsDimTimeUnitResult tur = (StatisticsDimTimeUnitResult)baseResult.getResultByKey(key);
				if(tur == null)
					continue;
				StatisticsContextResult statContextResult = tur.getResultByContext(context);
				if(statContextResult == null)
					continue;
				
				updateStandartDeviation(statContextResult, d);			
			}		
		}		

	}

	
	/**
	 * Weighted average of the stored deviation and the new averaged percent, with their weights
	 * added: stored 10 with weight 3 and new 20 with weight 1 give (20*1+10*3)/4 = 12.5 with
	 * weight 4. Deviations built in this class start at weight 1, so the divisor is positive as
	 * long as the stored weight is not negative.
	 */
	protected void updateStandartDeviation(StatisticsTimeUnitResult tur, Deviation d)
	{
		if(tur == null || d == null)
			return;
		double dSdw = d.weight;
		double turSdw = tur.getStandardDeviationWeight();

		double sd = (d.percent*dSdw+tur.getStandardDeviation()*(turSdw))/(dSdw+turSdw);
		tur.setStandardDeviation(sd);
		tur.setStandardDeviationWeight(dSdw+turSdw);
	}
	
	/**
	 * percent holds the running mean of the anomaly percents for one key, and weight holds how
	 * many were averaged.
	 */
	static class Deviation
	{
		double weight;
		double percent;
		
		Deviation(double weight,double percent)
		{
			this.weight = weight;
			this.percent = percent;
		}
	}
	
	/**
	 * Writes the current logic data to <id>.xml in statDirsBaseDirectory; any exception is logged
	 * and not rethrown. With a null base directory, java.io.File treats the name as a path
	 * relative to the working directory.
	 */
	protected void saveComutationLogicData()
	{
		try{
			Document doc = XMLUtil.buildXml();
			Element elem = getLogicDataElement(doc);
			doc.appendChild(elem);
			
			File logicDataFile = new File(getStatDirsBaseDirectory(),getLogicDataFileName());
			XMLUtil.saveXml(doc, logicDataFile);
			
		}catch(Exception e)
		{
			log.error("Failed to save computation logic data", e);
		}		
	}
	
	/**
	 * Only currentTurWrapper is persisted, and only when its own configuration element is not
	 * null; otherwise an empty ComputationLogicData element is written.
	 */
	protected Element getLogicDataElement(Document doc)
	{
		Element elem = doc.createElement(COMPUTATION_LOGIC_DATA_TAG);
		if(currentTurWrapper != null)
		{
			Element currentWrapperElem = doc.createElement(CURRENT_WRAPPER_TAG);
			Element ctwElem = currentTurWrapper.getConfiguration(doc);
			if(ctwElem != null)
			{
				currentWrapperElem.appendChild(ctwElem);
				elem.appendChild(currentWrapperElem);
			}
		}
		
		return elem;
	}

	
	/**
	 * A missing file leaves the in-memory state unchanged; otherwise the first
	 * ComputationLogicData element found is applied.
	 */
	protected void loadLogicData()
	{
		File logicDataFile = new File(getStatDirsBaseDirectory(),getLogicDataFileName());
		if(logicDataFile.exists() == false)
			return;
		Document doc = XMLUtil.parseXML(logicDataFile.getAbsolutePath());
		NodeList nl = doc.getElementsByTagName(COMPUTATION_LOGIC_DATA_TAG);
		Element elem = (Element)nl.item(0);
		loadLogicDataFromElement(elem);
		
	}

	protected String getLogicDataFileName()
	{
		return getId()+".xml";
	}
	
	/**
	 * Expects a TimeUnitResultWrapper element inside CurrentWrapper, instantiates it through
	 * Configurator, and restores it as the current wrapper. lastKey takes its result key, so a
	 * following unit with the same key does not shift the current and last wrappers.
	 */
	protected void loadLogicDataFromElement(Element elem)
	{
		Element currentWrapperElem = XMLUtil.getFirstElementByTagName(elem, CURRENT_WRAPPER_TAG);
		if(currentWrapperElem != null)
		{
			Element ctwElem = XMLUtil.getFirstElementByTagName(currentWrapperElem, "TimeUnitResultWrapper");
			if(ctwElem != null)
			{
				Object obj = Configurator.createInstance(ctwElem);
				if(obj instanceof StatisticsTimeUnitResultWrapper)
				{
					StatisticsTimeUnitResultWrapper w = (StatisticsTimeUnitResultWrapper)obj;
					w.setConfiguration(ctwElem);
					currentTurWrapper = w;
					if(currentTurWrapper != null && currentTurWrapper.getResult() != null)
						lastKey = currentTurWrapper.getResult().getResultKey();
				}
			}
		}
	}


	/**
	 * These accessors need info to be configured; with info null they throw NullPointerException.
	 */
	public long getSteps()
	{
		return info.getStatisticsBucketsSize();
	}

	public boolean useLastValueAsMean()
	{
		return info.isUseLastValueAsMean();
	}
	
	public int getMinLastValueWeight()
	{
		return info.getMinLastValueWeight();
	}
	
	/**
	 * Reads the id attribute, replaces info when the element is present, and adds each configured
	 * anomaly logic. Existing logics are not cleared, so calling it again merges logics by key.
	 */
	public void setConfiguration(Element elem)
	{
		setId(XMLUtil.getAttribute(elem, ID_ATT, null));
		Element infoElem = XMLUtil.getElementByTagName(elem, "StatisticsComputationLogicInfo");
		if(infoElem != null)
		{
			info = new StatisticsComputationLogicInfo();
			info.setConfiguration(infoElem);
		}
		
		Element anomaliesCompLogicsElem = XMLUtil.getElementByTagName(elem, ANOMALIES_COMPUTATION_LOGICS_TAG);
		if(anomaliesCompLogicsElem != null)
		{
			List anomaliesCompLogicsList = XMLUtil.getChildsElementsByTagName(anomaliesCompLogicsElem, "AnomaliesComputationLogic");
			if(anomaliesCompLogicsList != null)
				for(int i=0; i < anomaliesCompLogicsList.size(); i++)
				{
					Element e = (Element)anomaliesCompLogicsList.get(i);
					if(e != null)
					{
						AnomalyComputationLogic acl = (AnomalyComputationLogic)Configurator.createInstance(e);
						if(acl != null)
						{
							acl.setConfiguration(e);
							this.addAnomalyComputationLogic(acl);
						}
					}
				}
		}
		
	}
	
	/**
	 * Only the id attribute and the info element are written; the anomaly computation logics read
	 * by setConfiguration are not included.
	 */
	public Element getConfiguration(Document doc)
	{
		
		Element elem = doc.createElement(STATISTICS_COMPUTATION_LOGIC_TAG);
		if(id != null)
			elem.setAttribute(ID_ATT, id);
		if(info != null)
		{
			Element infoElem = info.getConfiguration(doc);
			if(infoElem != null)
				elem.appendChild(infoElem);
		}
		
		return elem;
	}		
	
	/**
	 * Decides on the first frame in the list whose end is not before startTime: true only if the
	 * whole requested span lies inside that frame. With [(0,100), (200,300)], (210,250) gives true
	 * and (150,250) gives false. A null or empty list gives false.
	 */
	public static boolean inMissingTimeFrame(List missingTimeFrames, long startTime, long endTime)
	{
		if(missingTimeFrames == null || missingTimeFrames.size() == 0)
			return false;
		for(int i=0; i < missingTimeFrames.size(); i++)
		{
			long[] se = (long[])missingTimeFrames.get(i);
			long start = se[0];
			long end = se[1];
			if(end < startTime)
				continue;
			else
			{
				if((startTime >= start) && (endTime<= end))
					return true;
				else
					return false;
			}
		}
		
		return false;
	}
	
	/**
	 * The statistics query carries the computation query's id and type plus this logic's time
	 * frame type.
	 */
	public StatisticsQuery createQueryFromComputationResults(StatisticsComputationQuery info)
	{
		StatisticsQuery query = new StatisticsQuery();
		query.setId(info.getId());
		query.setType(info.getType());
		query.setTimeFrameType(this.getTimeFrameType());
		
		return query;
	}
	
	public void addAnomalyComputationLogic(AnomalyComputationLogic logic)
	{
		if(logic != null)
			anomaliesComputationLogics.put(logic.getKey(), logic);
	}
	
	public AnomalyComputationLogic getAnomalyComputationLogic(String key)
	{
		return(AnomalyComputationLogic)anomaliesComputationLogics.get(key);
	}
	
	/**
	 * Order follows HashMap iteration, so it is not fixed between runs.
	 */
	public AnomalyComputationLogic[] getAnomaliesComputationLogics()
	{
		if(anomaliesComputationLogics != null)
			return (AnomalyComputationLogic[])anomaliesComputationLogics.values().toArray(new AnomalyComputationLogic[anomaliesComputationLogics.size()]);
		return null;
	}
	
	/**
	 * Flags for createTimeUnitResultsMapFromWrappersMap; the base implementation does not read
	 * them. The defaults are no base result and time checks on.
	 */
	public static class WrappersMapUpdateRequest{
		protected boolean hasBaseResult = false;
		protected boolean checkTimeConstraints = true;
		
		public WrappersMapUpdateRequest()
		{
			
		}
		
		public WrappersMapUpdateRequest(boolean hasBaseResult, boolean checkTimeConstraints)
		{
			this.hasBaseResult = hasBaseResult;
			this.checkTimeConstraints = checkTimeConstraints;
		}
		
		/**
		 * @return Returns the hasBaseResult.
		 */
		public boolean isHasBaseResult() {
			return hasBaseResult;
		}
		/**
		 * @param hasBaseResult The hasBaseResult to set.
		 */
		public void setHasBaseResult(boolean hasBaseResult) {
			this.hasBaseResult = hasBaseResult;
		}
		/**
		 * @return Returns the checkTimeConstraints.
		 */
		public boolean isCheckTimeConstraints() {
			return checkTimeConstraints;
		}
		/**
		 * @param checkTimeConstraints The checkTimeConstraints to set.
		 */
		public void setCheckTimeConstraints(boolean checkTimeConstraints) {
			this.checkTimeConstraints = checkTimeConstraints;
		}
	}
	
	/**
	 * Copies each key with its wrapper's result; for a multi wrapper this is the
	 * MultiStatisticsTimeUnitResult holding all occurrences.
	 */
	public HashMap createTimeUnitResultsMapFromWrappersMap(WrappersMapUpdateRequest updateRequest)
	{
		HashMap map = new HashMap();
		
		Iterator it = timeUnitResultsWrappers.entrySet().iterator();
		while(it.hasNext())
		{
			Map.Entry entry = (Map.Entry)it.next();
			String key = (String)entry.getKey();
			StatisticsTimeUnitResultWrapper wrapper = (StatisticsTimeUnitResultWrapper)entry.getValue();
			map.put(key,wrapper.getResult());
		}
		
		return map;
	}
	
	public boolean useDow()
	{
		return info.isUseDow();
	}
	
	public boolean computeWeekends()
	{
		return info.isComputeWeekends();
	}
	
	public long getMinDataForInitialStatistics()
	{
		return info.getMinDataForInitialStatistics();
	}
	
	/**
	 * Shallow copy: the wrappers map, the anomaly logics map, info and the tracked wrappers are
	 * shared with the original, so merging on either instance changes both. Since the class
	 * implements Cloneable, Object.clone does not throw and null is not returned on that path.
	 */
	public Object clone() {
		StatisticsComputationLogic logic = null;
		try {
			logic = (StatisticsComputationLogic)super.clone();
		} catch (CloneNotSupportedException e) {
			log.error("Failed to clone statistics computation logic",e);
		}
		return logic;
	}

	/**
	 * @return Returns the id.
	 */
	public String getId() {
		return id;
	}
	/**
	 * @param id The id to set.
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * @return Returns the statDirsBaseDirectory.
	 */
	public File getStatDirsBaseDirectory() {
		return statDirsBaseDirectory;
	}

	/**
	 * @param baseDirectory The statDirsBaseDirectory to set.
	 */
	public void setStatDirsBaseDirectory(File baseDirectory) {
		this.statDirsBaseDirectory = baseDirectory;
	}

	public StatisticsTimeUnitResultWrapper[] getWrappersList()
	{
		return getWrappersList(timeUnitResultsWrappers);
	}
	
	/**
	 * Keys are sorted with TimeFrameKeyCompartor, and multi wrappers are replaced by their
	 * per-occurrence wrappers; the final order comes from the second sort by
	 * statisticsWrappersComp. A null map gives null.
	 */
	protected StatisticsTimeUnitResultWrapper[] getWrappersList(HashMap wrappersMap)
	{
		if(wrappersMap == null)
			return null;
		List wrappersList = new LinkedList();
		List keysList = new LinkedList(wrappersMap.keySet());
		Collections.sort(keysList,new TimeFrameKeyCompartor());
		StatisticsTimeUnitResultWrapper wrapper = null;
		for(int i=0; i < keysList.size(); i++)
		{
			String key = (String)keysList.get(i);
			wrapper = (StatisticsTimeUnitResultWrapper)wrappersMap.get(key);
			if(wrapper instanceof MultiStatisticsTimeUnitResultWrapper)
			{
				MultiStatisticsTimeUnitResultWrapper multiWrapper = (MultiStatisticsTimeUnitResultWrapper)wrapper;
				StatisticsTimeUnitResultWrapper[] wrappers = multiWrapper.getAllWrappers();
				for(int j=0; j < wrappers.length; j++)
					wrappersList.add(wrappers[j]);
			}
			else
				wrappersList.add(wrapper);
		}
		Collections.sort(wrappersList,StatisticsTimeUnitResultWrapper.statisticsWrappersComp);
		return (StatisticsTimeUnitResultWrapper[])wrappersList.toArray(new StatisticsTimeUnitResultWrapper[wrappersList.size()]);		
	}
	
	/**
	 * Returns null for a null result and otherwise leaves the lookup to the result itself.
	 */
	public StatisticsTimeUnitResult getBaseResult(HashMap baseTimeUnitResults, StatisticsTimeUnitResult result)
	{
		if(result == null)
			return null;
		return result.getBaseResult(baseTimeUnitResults);
	}
	
	/**
	 * No-op here.
	 */
	public void updateResults(StatisticsResults statResults)
	{
		
	}
}
