/*
 * Computes statistics and counts anomaly alerts for one log source, identified by lbmId. init
 * loads the source's statistics logics and its stored base results, or an empty base. run computes
 * each logic over the execution directories it selects, merges the output into the base and widens
 * startTime/endTime; save persists the base. createAnomalyComputationResults checks each logic's
 * time-unit wrappers against the base and counts alerts per alert key and overall. It returns
 * per-key totals, each with per-step results attached. run and createAnomalyComputationResults
 * both use the logics array that init loads.
 */
package zalmerio.eye.computation;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import zalmerio.eye.common.JobStatus;
import zalmerio.eye.computation.execution.ComputationExecutionResultFilter;
import zalmerio.eye.reports.anomaly.admin.AnomalyAlert;
import zalmerio.eye.reports.anomaly.admin.AnomalyAlertDefinition;
import zalmerio.eye.reports.anomaly.admin.AnomalyComputationLogic;
import zalmerio.eye.site.statistics.admin.StatisticsComputationLogic;
import zalmerio.eye.site.statistics.admin.StatisticsComputationQuery;
import zalmerio.eye.site.statistics.admin.StatisticsManager;
import zalmerio.eye.site.statistics.result.StatisticsResult;
import zalmerio.eye.site.statistics.result.StatisticsResults;
import zalmerio.eye.site.statistics.result.StatisticsTimeUnitResult;
import zalmerio.eye.site.statistics.result.StatisticsTimeUnitResultWrapper;

public class LogStatisticsManager 
{
	/**
	 * Every alert is counted again under this key, whatever its own key, which gives a grand total
	 * beside the per-key totals.
	 */
	public static final String ALL_ANOMALIES_EVENTS_ID = "allAnomalyEvents";
	public static final String ALL_ANOMALIES_EVENTS_NAME = "All Anomaly Events";
	
	protected String lbmId;
	protected String lbmName;
	protected JobStatus jobStatus;
	/**
	 * Loaded by init; run and the anomaly computation go through it in index order.
	 */
	protected StatisticsComputationLogic[] logics;
	/**
	 * Base statistics shared by run, save and the anomaly computation. It stays null until init,
	 * run or createAnomalyComputationResults loads it, or setBaseResults sets it.
	 */
	protected StatisticsResults baseResults = null;
	/**
	 * startTime and endTime hold -1 until run sees wrappers. After that they hold the earliest
	 * first-wrapper start and the latest last-wrapper end across all logics.
	 */
	protected long startTime = -1;
	protected long endTime = -1;
	
	public LogStatisticsManager (String lbmId, JobStatus jobStatus) 
	{
		this.lbmId = lbmId;
		this.jobStatus = jobStatus;
	}	

	public LogStatisticsManager (String lbmId, String lbmName, JobStatus jobStatus) 
	{
		this.lbmId = lbmId;
		this.lbmName = lbmName;
		this.jobStatus = jobStatus;
	}	

	
	/**
	 * logics is reloaded on each call, but a base that is already set is kept, so merged results
	 * are not replaced by the stored copy. When the store has nothing, an empty "Log" base is
	 * created with lbmId and lbmName. lbmName is null if the two-argument constructor was used.
	 */
	public void init() 
	{
		StatisticsManager statMgr = StatisticsManager.getInstance();
		logics = statMgr.getStatisticsComputationLogics (lbmId);
		if(baseResults == null)
		{
			baseResults = statMgr.getStatisticsResultsById(lbmId);
			if(baseResults == null)
			{
				baseResults = new StatisticsResults();
				baseResults.setId(lbmId);
				baseResults.setName(lbmName);
				baseResults.setType("Log");
			}
		}
	}

	public void run() 
	{
		// Returns early when init was never called or no logics are configured for this source.
		if (logics == null || logics.length == 0)
		{
			return;
		}
		StatisticsComputationQuery compQuery;
		StatisticsResults statCompResults;
		StatisticsResult baseResult;
		StatisticsManager statMgr = StatisticsManager.getInstance();

		// Reached only when the base was never loaded. If it is still null here, the first
		// computed results become the base.
		if(baseResults == null)
		{
			baseResults = statMgr.getStatisticsResultsById(lbmId);
		}
		
		boolean baseResultsExists;
		List lbmStatDirs;
		String key;
		StatisticsTimeUnitResultWrapper[] wrappers;
		try
		{
			for(int i = 0; i < logics.length; i++) 
			{
				// The time frame type picks the matching base result. The same key is passed to
				// the directory filter and to updateExecutionResults.
				key = logics[i].getTimeFrameType();
				baseResult = baseResults != null ? baseResults.getResultByKey(key) : null;
				ComputationExecutionResultFilter filter = new ComputationExecutionResultFilter();
				filter.setCheckStatisticsRan(true);
				filter.setStatisticsCompLogicKeys(key);
				// Selects directories whose statistics have not run for this key, at this logic's
				// step. When no base result exists yet for the key, the logic's minimum data for
				// initial statistics is also required.
				filter.setStatisticsRan(false);
				filter.setStep(logics[i].getSteps());
				if(baseResult == null)
				{
					filter.setMinData(logics[i].getMinDataForInitialStatistics());
				}
				
				// The lock object for lbmId is shared through the map, and created when absent.
				Object lock;
				// The map lock is held only to get or create the per-source lock, so computations
				// for different sources do not wait on each other.
				synchronized(StatisticsManager.locksLogs)
				{
					lock = StatisticsManager.locksLogs.get(lbmId);
					if(lock == null)
					{
						lock = new Object();
						StatisticsManager.locksLogs.put(lbmId, lock);
					}
				}

				synchronized (lock) 
				{
					ComputationExecutionManager compExecMgr = ComputationExecutionManager.getInstance();
					lbmStatDirs = compExecMgr.getExecutionDirsList (lbmId, 2, filter);
					if (lbmStatDirs == null || lbmStatDirs.isEmpty()) 
					{
						// Leaving the synchronized block through continue releases the lock and
						// moves on to the next logic.
						continue;
					}		
					compQuery = new StatisticsComputationQuery();
					compQuery.setId (lbmId);
					compQuery.setType ("Log");
					compQuery.setStatisticsDirs (lbmStatDirs);
					statCompResults = logics[i].compute (compQuery);
					wrappers = logics[i].getWrappersList();
					// The span is taken from the first wrapper's start and the last wrapper's end,
					// so it relies on the wrappers being in time order.
					if(wrappers != null && wrappers.length > 0)
					{
						// Example: with startTime -1 and wrappers spanning 100 to 500, the range
						// becomes 100 to 500. A later logic spanning 50 to 400 then lowers the
						// start to 50 and leaves the end at 500.
						if(getStartTime() == -1 || wrappers[0].getStartTime() < getStartTime() )
						{
							setStartTime(wrappers[0].getStartTime());
						}
						if(wrappers[wrappers.length -1].getEndTime() > getEndTime())
						{
							setEndTime(wrappers[wrappers.length -1].getEndTime());
						}
					}
					// updateResults runs only when new results were merged into an existing base.
					// It does not run when the first results become the base, and it does not run
					// when compute returned null.
					baseResultsExists = false;
					if (statCompResults != null)
					{
						if (baseResults == null)
						{
							baseResults = statCompResults;
						}
						else
						{
							baseResultsExists = true;
							baseResults = baseResults.mergeResults(statCompResults);
						}
					}
					
					if(baseResultsExists)
					{
						logics[i].updateResults(baseResults);
					}
					
					// Runs whenever directories were found, even when compute produced no results.
					statMgr.updateExecutionResults(lbmId, lbmStatDirs, key);
				} 
			} 
		}
		finally
		{
			// Runs even if a logic throws. It removes this source's lock entry, so the next run
			// creates a new lock object.
			synchronized(StatisticsManager.locksLogs)
			{
				StatisticsManager.locksLogs.remove(lbmId);
			}
		}
	}

	/**
	 * Does nothing when no base was ever loaded or computed.
	 */
	public void save()
	{
		if(baseResults != null)
		{
			baseResults.save();
		}
	}

	public AnomalyComputationResponse createAnomalyComputationResults(long startTime, long endTime, long computationStep) 
	{
		return createAnomalyComputationResults(startTime, endTime, computationStep, null);
	}
	
	/**
	 * computedLogics holds logic ids to skip. The response lists the ids of logics that produced
	 * results in this call. Returns null when no base results exist or no logic produced anything.
	 */
	public AnomalyComputationResponse createAnomalyComputationResults(long startTime, long endTime, long computationStep, HashSet computedLogics) 
	{
		StatisticsManager statMgr = StatisticsManager.getInstance();
		
		if(baseResults == null)
		{
			baseResults = statMgr.getStatisticsResultsById(lbmId);
		}
		
		if(baseResults == null)
		{
			return null;
		}
		
		HashMap compResultsMap = new HashMap();
		HashSet statCompLogics = new HashSet();
		
		// Shared by every logic in this call. "totals" maps an alert key to one ComputationResults
		// for the whole range, and "overTime" maps the same key to a list of per-step
		// ComputationResults.
		HashMap alertsMap = new HashMap();
		HashMap totals = new HashMap();
		alertsMap.put("totals", totals);
		
		HashMap overTime = new HashMap();
		alertsMap.put("overTime", overTime);
		
		boolean anomaliesComputed = false;
		for(int i = 0; i < logics.length; i++)
		{
			if(computedLogics != null && computedLogics.contains(logics[i].getId()))
			{
				continue;
			}
			StatisticsComputationQuery query = new StatisticsComputationQuery();
			query.setId (lbmId);
			query.setType ("Log");
			query.setStartTime(startTime);
			query.setEndTime(endTime);
			query.setSteps(computationStep);
			
			// Each logic gets its own query with the same range and step.
			boolean computed = computeAnomaliesComputationResults(logics[i], query, alertsMap, baseResults);
			if(computed)
			{
				anomaliesComputed = true;
				statCompLogics.add(logics[i].getId());
			}
		}
		
		if(!anomaliesComputed)
		{
			return null;
		}
		
		ComputationResults compResults,overTimeResults;
		Iterator it = totals.entrySet().iterator();
		Map.Entry entry;
		String key;
		// Attaches each key's over-time list to its total. Both maps gain a key for the same
		// alert, so every key in totals has a list. The list is in the order windows were visited:
		// step by step within a logic, one logic after another.
		while(it.hasNext())
		{
			entry = (Map.Entry)it.next();
			key = (String)entry.getKey();
			compResults = (ComputationResults)entry.getValue();
			compResultsMap.put(key, compResults);
			List overTimeList = (List)overTime.get(key);
			if(overTimeList != null && overTimeList.size() > 0)
			{
				for(int i = 0; i < overTimeList.size(); i++)
				{
					overTimeResults = (ComputationResults)overTimeList.get(i);
					compResults.addComutationResultsOverTime(overTimeResults);
				}
			}
		}
		
		return new AnomalyComputationResponse(compResultsMap, statCompLogics);
	}
	
	/**
	 * Runs every default alert definition of every anomaly logic attached to compLogic through the
	 * six-argument overload. Returns true if any of those calls returned true.
	 */
	protected boolean computeAnomaliesComputationResults (StatisticsComputationLogic compLogic, StatisticsComputationQuery query, HashMap alertsMap, StatisticsResults baseResults) 
	{
		AnomalyComputationLogic[] anomaliesLogics = compLogic.getAnomaliesComputationLogics ();
		boolean anomaliesComputed = false;
		for (int i = 0; i < anomaliesLogics.length; i++) 
		{
			AnomalyAlertDefinition[] anomalyAlertDefs = anomaliesLogics[i].getDefaultAnomalyAlertDefinitionsList ();
			for (int j = 0; j < anomalyAlertDefs.length; j++) 
			{
				boolean computed = computeAnomaliesComputationResults(compLogic, anomaliesLogics[i], anomalyAlertDefs[j], alertsMap, baseResults, query);
				if(computed)
				{
					anomaliesComputed =  true;
				}
			}
		}
		
		return anomaliesComputed;
	}
	
	/**
	 * Walks the query range in windows of the query step and consumes the logic's wrappers once,
	 * through the shared index i. Returns false when there are no wrappers, when the logic's step
	 * is coarser than the query step, when there is no base result for the time frame type, or
	 * when the range spans at most 1. Otherwise it returns true, even if no alert was found.
	 */
	protected boolean computeAnomaliesComputationResults (StatisticsComputationLogic compLogic, AnomalyComputationLogic anomaliesLogic, AnomalyAlertDefinition anomalyAlertDef, HashMap alertsMap, StatisticsResults baseResults, StatisticsComputationQuery query) 
	{
		long steps = query.getSteps();
		String type = compLogic.getTimeFrameType();
		StatisticsResult statisticsBaseResult = baseResults.getResultByKey(type);
		
		StatisticsTimeUnitResultWrapper[] wrappers = compLogic.getWrappersList();
		long wrappersSteps = compLogic.getSteps();
		// Example: a logic step of 3600000 with a query step of 60000 returns false, because the
		// wrappers are coarser than the windows asked for.
		if (wrappers == null || wrappers.length == 0 || wrappersSteps > steps)
		{
			return false;
		}
		StatisticsTimeUnitResultWrapper wrapper = null;
		StatisticsTimeUnitResult result = null;
		StatisticsTimeUnitResult baseResult = null;
		AnomalyAlert alert;

		if(statisticsBaseResult == null)
		{
			return false;
		}
		
		String id,name;
		double weight;
		long total = 0;
		HashMap baseTimeUnitResults = statisticsBaseResult.getTimeUnitResults();
		
		long startTime = query.getStartTime();
		long endTime = query.getEndTime();
		// A range of 0 or 1, such as start 100 and end 101, gives false before any window is
		// built.
		if((endTime - startTime) <= 1)
		{
			return false;
		}
		
		long currStart = startTime;
		long currEnd = 0;
		int i = 0;
		HashMap totals = (HashMap)alertsMap.get("totals");

		HashMap overTime = (HashMap)alertsMap.get("overTime");

		HashMap tmp;
		
		// Stops at the end of the range or when the wrappers run out, whichever comes first.
		while(currStart < endTime && i < wrappers.length )
		{
			long stepTotal = 0;
			currEnd = currStart + steps;
			tmp = new HashMap();
			// i is not reset between windows, so a wrapper is taken by the first window whose end
			// lies after the wrapper's start. Example: with step 10 and start 0, window 0–10 takes
			// wrappers starting at 2 and 8, and a wrapper starting at 12 waits for window 10–20.
			for(; i < wrappers.length && wrappers[i].getStartTime() < currEnd; i++)
			{
				wrapper = wrappers[i];
				// Counts only wrappers that end at or after the window start. Wrappers ending
				// earlier are passed over and never counted.
				if((currStart - wrapper.getEndTime()) < 1)
				{
					// A wrapper starting at least 1 past the range end stops this window. i stays
					// on that wrapper, so each later window stops on it the same way until
					// currStart reaches endTime.
					if((wrapper.getStartTime() - endTime) >= 1)
					{
						break;
					}
					
					result = wrapper.getResult();
					baseResult = compLogic.getBaseResult(baseTimeUnitResults, result);
					// An alert is counted only when the logic finds a base time-unit result
					// matching this result and its threshold is exceeded against that base.
					if(baseResult != null && anomaliesLogic.thresholdExceeded(result, baseResult))
					{
						alert = anomaliesLogic.getAnomalyAlert(result, baseResult);
						if(alert == null)
						{
							// A null alert is skipped without counting, but the for loop still
							// advances i past the wrapper.
							continue;
						}
						total++;
						stepTotal++;
						id = alert.getKey();
						name = alert.getAlertText();
						weight = alert.getRiskWeight();
						
						ComputationResults totalResults = (ComputationResults)totals.get(id);
						if(totalResults == null)
						{
							// The first alert for a key creates a total with count 1, spanning the
							// window where it first appeared, with the query step and that alert's
							// weight. Each later alert adds 1 to total, totalAnomalyEvents and
							// totalProblems.
							totalResults = ComputationHelper.createAllAnomalyEventsResults(currStart, currEnd, steps, id, name, 1, weight);
							totals.put(id, totalResults);
						}
						else
						{
							totalResults.setTotal(totalResults.getTotal()+1);
							totalResults.setTotalAnomalyEvents(totalResults.getTotalAnomalyEvents() + 1);
							totalResults.setTotalProblems(totalResults.getTotalProblems() + 1);
						}
						
						ComputationResults overTimeResults = (ComputationResults)tmp.get(id);
						if(overTimeResults == null)
						{
							// tmp is new for each window, so each key gets at most one over-time
							// entry per window, with step 0.
							overTimeResults = ComputationHelper.createAllAnomalyEventsResults(currStart, currEnd, 0, id, name, 1, weight);
							tmp.put(id, overTimeResults);
						}
						else
						{
							overTimeResults.setTotal(overTimeResults.getTotal()+1);
							overTimeResults.setTotalAnomalyEvents(overTimeResults.getTotalAnomalyEvents() + 1);
							overTimeResults.setTotalProblems(overTimeResults.getTotalProblems() + 1);
						}
						
						//All ANOMALY EVENTS
						totalResults = (ComputationResults)totals.get(ALL_ANOMALIES_EVENTS_ID);
						if(totalResults == null)
						{
							// totals is shared across logics, so this grand total takes the weight
							// of the first alert seen in the whole call.
							totalResults = ComputationHelper.createAllAnomalyEventsResults(currStart, currEnd, steps, ALL_ANOMALIES_EVENTS_ID, ALL_ANOMALIES_EVENTS_NAME, 1, weight);
							totals.put(ALL_ANOMALIES_EVENTS_ID, totalResults);
						}
						else
						{
							totalResults.setTotal(totalResults.getTotal()+1);
							totalResults.setTotalAnomalyEvents(totalResults.getTotalAnomalyEvents() + 1);
							totalResults.setTotalProblems(totalResults.getTotalProblems() + 1);
						}
						
						overTimeResults = (ComputationResults)tmp.get(ALL_ANOMALIES_EVENTS_ID);
						if(overTimeResults == null)
						{
							overTimeResults = ComputationHelper.createAllAnomalyEventsResults(currStart, currEnd, 0, ALL_ANOMALIES_EVENTS_ID, ALL_ANOMALIES_EVENTS_NAME, 1, weight);
							tmp.put(ALL_ANOMALIES_EVENTS_ID, overTimeResults);
						}
						else
						{
							overTimeResults.setTotal(overTimeResults.getTotal()+1);
							overTimeResults.setTotalAnomalyEvents(overTimeResults.getTotalAnomalyEvents() + 1);
							overTimeResults.setTotalProblems(overTimeResults.getTotalProblems() + 1);
						}
					}
				}
			}
			currStart = currEnd;
			
			// Appends this window's entries to the overTime lists. A window with no alerts adds
			// nothing.
			updateOverTimeMap(overTime, tmp);
		}

		return true;
	}

	/**
	 * Appends each key's result for one window to that key's list, creating a LinkedList on first
	 * use. Windows without alerts for a key leave no entry, so a position in the list does not
	 * stand for a fixed window.
	 */
	protected void updateOverTimeMap(HashMap overTime, HashMap tmp)
	{
		Iterator it = tmp.entrySet().iterator();
		Map.Entry entry;
		String key;
		ComputationResults overTimeResults;
		List list;
		while(it.hasNext())
		{
			entry = (Map.Entry)it.next();
			key = (String)entry.getKey();
			overTimeResults = (ComputationResults)entry.getValue();
			list = (List)overTime.get(key);
			if(list == null)
			{
				list = new LinkedList();
				overTime.put(key, list);
			}
			list.add(overTimeResults);
		}	
	}
	
	/**
	 * Pairs the per-key results map (alert key to ComputationResults with its over-time results
	 * attached) with the set of ids of the statistics logics that produced them.
	 */
	public static class AnomalyComputationResponse
	{
		HashMap anomalyComputationResults;
		HashSet statisticsComputationLogics;
		
		public AnomalyComputationResponse(HashMap anomalyComputationResults, HashSet statisticsComputationLogics)
		{
			this.anomalyComputationResults = anomalyComputationResults;
			this.statisticsComputationLogics = statisticsComputationLogics;
		}

		public HashMap getAnomalyComputationResults() 
		{
			return anomalyComputationResults;
		}

		public void setAnomalyComputationResults(HashMap anomalyComputationResults) 
		{
			this.anomalyComputationResults = anomalyComputationResults;
		}

		public HashSet getStatisticsComputationLogics() 
		{
			return statisticsComputationLogics;
		}

		public void setStatisticsComputationLogics(HashSet statisticsComputationLogics) 
		{
			this.statisticsComputationLogics = statisticsComputationLogics;
		}
	}

	public long getStartTime() 
	{
		return startTime;
	}

	public void setStartTime(long startTime) 
	{
		this.startTime = startTime;
	}

	public long getEndTime() 
	{
		return endTime;
	}

	public void setEndTime(long endTime) 
	{
		this.endTime = endTime;
	}

	public StatisticsResults getBaseResults() 
	{
		return baseResults;
	}

	public void setBaseResults(StatisticsResults baseResults) 
	{
		this.baseResults = baseResults;
	}
}
