/*
 * Finds, for each log, the stored kind-2 computation directories in the report's time range that
 * anomaly detection has not yet covered. It runs the anomaly computation of each configured
 * statistics logic over them and saves the merged result as a new kind-3 execution. Before
 * computing, updateAnomalyExecutions cuts older stale kind-3 executions around the range, so only
 * their parts outside it survive. After saving, updateCompResultsAgg folds the new result into one
 * execution per aggregation type, and updateExecutionResults flags the source directories. Work on
 * one log is serialized through a lock object shared via StatisticsManager.locksLogs.
 */
package zalmerio.eye.reports.anomaly.admin;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.computation.ComputationExecutionManager;
import zalmerio.eye.computation.execution.ComputationExecutionResult;
import zalmerio.eye.computation.execution.ComputationExecutionResultFilter;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.reports.ExecutionInfo;
import zalmerio.eye.reports.ExecutionResult;
import zalmerio.eye.reports.anomaly.result.AnomalyResults;
import zalmerio.eye.reports.anomaly.result.AnomalySubReportRuntime;
import zalmerio.eye.reports.anomaly.ui.AnomalyUIResult;
import zalmerio.eye.reports.health.admin.ModuleMemberUnitTask;
import zalmerio.eye.reports.tasks.ReportTask;
import zalmerio.eye.site.statistics.admin.StatisticsComputationLogic;
import zalmerio.eye.site.statistics.admin.StatisticsManager;

public class AnomalyReportTask extends ReportTask {

	/**
	 * Expects the generator's sub report to be an AnomalySubReport, or the cast in
	 * getAnomalySubReport fails. A missing start or end date becomes 0 in the filter, and the
	 * method returns without work when no directories match.
	 */
	public void run(JobStatus jobStatus) {
		AnomalySubReport subReport = getAnomalySubReport();
		StatisticsComputationLogic[] statCompLogics = subReport.getCompLogicsArr();
		AnomalyComputationLogic[] anomalyLogics = subReport.getAnomalyLogicsArr();
		AnomalyResultsLogic anomalyResultsLogic = subReport.getResultsLogic();
    	Date[] dates = getReportRuntimeDates();
		long startTime = (dates!=null && dates[0]!=null)?dates[0].getTime():0;
    	long endTime = (dates!=null && dates[1]!=null)?dates[1].getTime():0;
    	ComputationExecutionManager compExecMgr = ComputationExecutionManager.getInstance();
    	ComputationExecutionResultFilter filter = new ComputationExecutionResultFilter(startTime,endTime);
    	// The filter is told to check the anomaly flag and to want it false;
    	// updateExecutionResults later sets that flag to true on the results it processes.
    	filter.setCheckAnomalyRan(true);
    	filter.setAnomalyRan(false);
    	// Maps each log id to its list of directories; updateExecutionResults reads the list
    	// entries as File objects.
    	HashMap statDirsMap = compExecMgr.getDirsMap(2,filter);
    	if(statDirsMap==null || statDirsMap.size()==0){
			return;    	
    	}
    	Iterator it = statDirsMap.entrySet().iterator();
    	while(it.hasNext()){
    		AnomalyResults anomalyResults = null;
    		Map.Entry entry = (Map.Entry) it.next();
    		String id = (String)entry.getKey();
    		List lbmStatDirs = (List) entry.getValue();
    		
    		if(lbmStatDirs==null || lbmStatDirs.size()==0){
    			continue;
    		}
    		LogBrowsingManager lbm = null;
    		// A lookup failure is logged and that log is skipped, so one bad log does not stop the
    		// others.
    		try{
    			lbm = SiteManagment.getInstance().getLogBrowserManager(id);
    		}
    		catch(Exception e){
    			log.error("Failed to get log browsing manager "+id,e);
    		}
			if(lbm==null){
				continue;
			}
			// The first caller for a log id stores the id string as both key and value, and later
			// callers get that stored instance back. Every caller going through this map therefore
			// synchronizes on one object per log.
			Object lock = new Object();
			synchronized (StatisticsManager.locksLogs) {
				lock = StatisticsManager.locksLogs.get(lbm.getId());
				if (lock == null) {
					lock = lbm.getId();
					StatisticsManager.locksLogs.put(lock, lock);
				}			
			}
			// The lock is held across splitting old executions, computing, saving and marking, so
			// no other holder of the same lock sees this log's executions half updated.
			synchronized (lock) {
			
	    		// first update executions
	    		updateAnomalyExecutions(startTime,endTime,lbm);
	    		
	    		AnomalyQuery query = new AnomalyQuery();
	    		query.setId(id);
	    		query.setType("Log");
	    		ModuleMember  mm = null;
	    		String logName = "";
	    		// An IOException here is ignored; the query name then stays empty and the log is
	    		// still processed.
	    		try{
	    		 mm =SiteManagment.getInstance().getModuleMember(id);
	    		}catch(IOException e){
	    			
	    		}
	    		if(mm!=null){
	    			logName = mm.getName();
	    		}
	    		query.setName(logName);
	    		query.setLogics(anomalyLogics);
	    		query.setStatisticsDirs(lbmStatDirs);
	    		if(jobStatus!=null && logName!=null){
		    		jobStatus.setCurrentStatus("Computing anomaly for log "+logName);
	    		}
	    		
	    		// Logics whose getAllTimeFrameKeys returns null are skipped. The first result is
	    		// kept as is, and each later one calls mergeResults with the accumulated result,
	    		// so logics A, B, C give C.merge(B.merge(A)).
	    		if(statCompLogics!=null){
	    			for(int j=0; j<statCompLogics.length; j++){
	    				StatisticsComputationLogic compLogic = statCompLogics[j];
	    				Object o = compLogic.getAllTimeFrameKeys();
	    				if(o!=null){
		    				AnomalyResults tmp = compLogic.computeAnomaly(query);
		    				if(anomalyResults==null){
		    					anomalyResults = tmp;
		    				}
		    				else{
		    					anomalyResults = tmp.mergeResults(anomalyResults, anomalyResultsLogic);
		    				}
	    				}
	    			}
	    		}
	    		// When no logic produced a result nothing is saved, but the directories are still
	    		// marked as processed below.
	    		if(anomalyResults!=null){
				    // The current time in milliseconds is used as the directory name under the
				    // kind-3 base dir, as the execution id and as the execution time.
				    long executionId = System.currentTimeMillis();
				    File logComputationBaseDir = compExecMgr.getBaseDir(3, id);
				    File baseDir = new File(logComputationBaseDir, String.valueOf(executionId));
				    anomalyResults.setBaseFile(baseDir);
				    anomalyResults.setStartTime(startTime);
				    anomalyResults.setEndTime(endTime);
				    // The UI result is created before save, and save must come before
				    // updateCompResultsAgg, which reloads this result from disk by its execution
				    // id.
				    anomalyResults.createAnomalyUIResult();				
				    anomalyResults.save();
				    ExecutionResult execResult = anomalyResults.createExecutionResult();
				    execResult.setStartTime(startTime);
				    execResult.setEndTime(endTime);
				    execResult.setExecutionId(String.valueOf(executionId));
				    execResult.setExecutionTime(executionId);
				    compExecMgr.addExecutionResult(3, anomalyResults.getId(), execResult);
				    updateCompResultsAgg(startTime,endTime,lbm.getId(),execResult);
	    		}
	    		// mark the statistics runtimes in the repository as processed by anomaly
	    		updateExecutionResults(id,lbmStatDirs);
			    lbm.dispose();
			}
    	}
	}

	/**
	 * Matches each directory to a kind-2 execution result by using the directory's file name as
	 * execution id and sets its anomaly flag. Entries without a matching
	 * ComputationExecutionResult are left alone, and the execution info is written back only when
	 * at least one result changed.
	 */
	protected void updateExecutionResults(String lbmId,List lbmStatDirs) {
		if(lbmStatDirs==null || lbmStatDirs.size()==0){
			return;
		}
    	ComputationExecutionManager compExecMgr = ComputationExecutionManager.getInstance();
    	ExecutionInfo execInfo = compExecMgr.getExecutionInfo(2, lbmId);
    	File baseFile = compExecMgr.getBaseDir(2, lbmId);
    	if(execInfo==null){
    		return;
    	}
    	boolean infoUpdated = false;
     	for(int i=0; i<lbmStatDirs.size(); i++){
    		File f = (File)lbmStatDirs.get(i);
    		ExecutionResult result = execInfo.getExecutionResult(f.getName());
    		if(result!=null && result instanceof ComputationExecutionResult){
    			((ComputationExecutionResult)result).setAnomalyRan(true);
    			infoUpdated = true;
    		}
    	}
     	if(infoUpdated){		
     		execInfo.saveData(baseFile);
    	}

	}

	/**
	 * Returns the isComputeStatistics flag of the log browsing manager fetched with the second
	 * argument true. Gives false when no manager is found or the lookup throws, and disposes any
	 * manager it obtained.
	 */
	protected boolean computeAnomaly(String id) {
    	boolean result = false;
    	LogBrowsingManager lbm = null;
    	try{
        	 lbm = SiteManagment.getInstance().getLogBrowserManager(id,true);
        	 if(lbm==null){
        		 return false;
        	 }
        	 result = lbm.isComputeStatistics();
    	}catch(Exception e){
    		log.error("Failed to fetch log browsing manager for "+id,e);
    		return result;
    	}
    	finally{
    		if(lbm!=null){
    			lbm.dispose();
    		}
    	}
		return result;
	}

	/**
	 * Both casts assume the generator holds an AnomalySubReport whose report is an AnomalyReport.
	 */
	public AnomalySubReport getAnomalySubReport() {
		return (AnomalySubReport) getGenerator().getSubReport();
	}
	public AnomalyReport getAnomalyReport() {
		return (AnomalyReport)(getAnomalySubReport().getReport());
	}

	public AnomalySubReportRuntime getAnomalySubReportRuntime() {
		return (AnomalySubReportRuntime) getSubReportRuntime();
	}

    /**
     * Always returns a two-element array: index 0 holds the first DateFilter's min date and index
     * 1 its max date, each left null when absent. Both stay null when the report has no time rule
     * or no DateFilter. updateMinTime is called before the min date is read, so the returned min
     * reflects that update.
     */
    protected  Date[] getReportRuntimeDates(){
    	AnomalyReport report = (AnomalyReport)(getAnomalySubReport().getReport());
    	Date[] results = new Date[2];
    	if(report.getTimeRule()!=null){
	        FilterCollection col = (FilterCollection) report.getTimeRule().clone();
	        List list = col.getByName("DateFilter");
	       	if(list!=null && list.size()>0){
	    		DateFilter filter = (DateFilter) list.get(0);
	    		filter.updateMinTime();
	    		Date date = filter.getMinDate();
	    		if(date!=null){
	    			results[0] = date;
	    		}
	    		date = filter.getMaxDate();
	    		if(date!=null){
	    			results[1] = date;
	    		}
	       	}
    	}
    	return  results;
    }

    protected File getBaseFile() {
    	AnomalySubReportRuntime subReportRuntime = getAnomalySubReportRuntime();
		return subReportRuntime.getBaseFile();
	}
    
    /**
     * Cuts stale kind-3 executions around [startTime, endTime] so that range can be recomputed
     * without overlap. An execution is stale when its execution time is earlier than the log's
     * last statistics column update or last risk update. Example: a stale execution over 0..1000
     * with range 400..600 is replaced by pieces 0..399 and 601..1000, and the original entry is
     * removed.
     */
    protected void updateAnomalyExecutions(long startTime,long endTime,LogBrowsingManager lbm) {
    	if(lbm==null){
    		return;
    	}
    	long lastRiskUpdate = lbm.getLastRiskUpdate();
    	long lastStatisticsColumnUpdate = lbm.getLastStatisticsColumnUpdate();
    	ComputationExecutionManager compExecMgr = ComputationExecutionManager.getInstance();
    	ExecutionInfo execInfo = compExecMgr.getExecutionInfo(3, lbm.getId());
    	
    	if(execInfo==null){
    		return;
    	}
    	ExecutionResult[] results = execInfo.getExecutionResultsByTime(startTime, endTime);
    	if(results ==null || results.length==0){
    		return;
    	}
		File logComputationBaseDir = compExecMgr.getBaseDir(3, lbm.getId());
		for(int i=0; i<results.length; i++){
			// Executions that only touch the range at a boundary, starting exactly at endTime or
			// ending exactly at startTime, are left as they are.
			if( results[i].getStartTime() == endTime ||  results[i].getEndTime() == startTime){
				continue;
			}			
			if( results[i].getExecutionTime()<lastStatisticsColumnUpdate || results[i].getExecutionTime()<lastRiskUpdate){
		    	File logBaseFile = new File(logComputationBaseDir, results[i].getExecutionId());
				AnomalyUIResult anomalyResult = AnomalyUIResult.load(logBaseFile, null);
				// If the stored UI result can't be loaded, the execution is neither split nor
				// removed.
				if(anomalyResult==null){
					continue;
				}
				AnomalyUIResult tmp = null;
				long executionId = -1;
				File baseDir  = null;
				ExecutionResult execResult = null;
		    	// The leading piece is written only when the execution starts before startTime-1;
		    	// an execution starting inside the range leaves no leading piece.
		    	if(results[i].getStartTime()<startTime-1){
					executionId = ModuleMemberUnitTask.nextExecutionId();
					baseDir = new File(logComputationBaseDir, String.valueOf(executionId));
					tmp = anomalyResult.getResultsByTime(results[i].getStartTime(), startTime-1);
					tmp.save(baseDir);
					execResult = createExecutionResult(String.valueOf(executionId), results[i].getStartTime(), startTime-1, tmp);
					// Copying the original execution time keeps the piece stale against the same
					// update times in a later call.
					execResult.setExecutionTime(results[i].getExecutionTime());
					compExecMgr.addExecutionResult(3, anomalyResult.getId(), execResult);
		    	}
		    	if(results[i].getEndTime()> endTime + 1){
					// Every saved part takes a fresh id greater than any handed out before, so ids
					// never collide within one split or across splits.
					executionId = ModuleMemberUnitTask.nextExecutionId();
					baseDir = new File(logComputationBaseDir, String.valueOf(executionId));
					tmp = anomalyResult.getResultsByTime(endTime + 1, results[i].getEndTime());
					tmp.save(baseDir);
					execResult = createExecutionResult(String.valueOf(executionId), endTime + 1, results[i].getEndTime(), tmp);
					execResult.setExecutionTime(results[i].getExecutionTime());
					compExecMgr.addExecutionResult(3, anomalyResult.getId(), execResult);
				}
		    	// Removal follows the additions whether zero, one or two pieces were written.
		    	compExecMgr.removeExecutionResult(3, anomalyResult.getId(),results[i].getExecutionId());
			}
		}
	}

	/**
	 * Builds the result from the UI result, then overrides its start time, end time and id with
	 * the given values.
	 */
	protected ExecutionResult createExecutionResult(String executionId, long startTime, long endTime,
    		AnomalyUIResult anomalyResult) {
   		ExecutionResult execResult = AnomalyUIResult.generateExecutionResult(anomalyResult);
		execResult.setStartTime(startTime);
		execResult.setEndTime(endTime);
		execResult.setExecutionId(String.valueOf(executionId));
		return execResult;
	}
	
    /**
     * Lists the gaps in kind-1 executions across [startTime, endTime] as {from, to} pairs,
     * comparing each start with the previous end in array order. Example: range 0..100 with
     * executions 10..30 and 50..100 gives {0,10} and {30,50}; the last end equals 100, so there is
     * no trailing gap. Touching or overlapping executions add no gap, and lbm must not be null.
     */
    protected List getMissingRuntimes(long startTime,long endTime,LogBrowsingManager lbm){
    	ComputationExecutionManager compExecMgr = ComputationExecutionManager.getInstance();
    	ExecutionInfo execInfo = compExecMgr.getExecutionInfo(1, lbm.getId());
    	ExecutionResult[] execResults  = execInfo!=null?execInfo.getExecutionResultsByTime(startTime, endTime):null;
    	List result = new LinkedList();
    	if(execResults==null || execResults.length==0){
    		// no information on this time frame - the whole range is missing
    		result.add(new long[]{startTime,endTime});
    		return result;
    	}
    	ExecutionResult er = null;
    	ExecutionResult prevEr = null;
    	long start,end;
    	long prevEnd = -1;
    	long times[];
    	for(int i=0; i<execResults.length; i++){
    		er = execResults[i];
    		start = er.getStartTime();
    		end = er.getEndTime();
    		if(prevEr == null){
    			if(start>startTime ){
    				times = new long[]{startTime,start};
    				result.add(times);
    			}
    		}
    		else{
    			if(start>prevEnd ){
    				times = new long[]{prevEnd,start};
    				result.add(times);
    			}
    		}
    		if(i==execResults.length-1){
    			if(end<endTime ){
    				times = new long[]{end,endTime};
    				result.add(times);
    			}
    		}
    		prevEr = er;
    		prevEnd = end;
    	}    		
    	return result;
    }
    
    /**
     * Folds the kind-3 execution just saved, reloaded from disk by its execution id, into one
     * execution per aggregation type. The loop starts at index 1 of getAllAggTypes, so the first
     * type is never processed. Types whose interval is -1, or whose aggregation bounds are null,
     * of another length or contain -1, are skipped.
     */
    protected void updateCompResultsAgg(long startTime,long endTime,String lbmId,ExecutionResult execResult) {
    	ComputationExecutionManager compExecMgr = ComputationExecutionManager.getInstance();
    	File logComputationBaseDir = compExecMgr.getBaseDir(3, lbmId);
    	File logBaseFile = new File(logComputationBaseDir, String.valueOf(execResult.getExecutionId()));
    	AnomalyUIResult logResults = AnomalyUIResult.load(logBaseFile, null);
		String[] aggTypes = compExecMgr.getAllAggTypes();
		for(int i=1; i<aggTypes.length; i++){
			long step = ComputationExecutionManager.getTimeIntervalByAggType(aggTypes[i]);
			if(step == -1){
				// This type of aggregation not supported - no need to compute
				continue;
			}
			long executionTime = System.currentTimeMillis();
			ExecutionInfo execInfo = compExecMgr.getExecutionInfo(3,lbmId,aggTypes[i]);
			if(execInfo ==null){
				execInfo = new ExecutionInfo(false);
			}
			long aggResultTimeInterval[] = ComputationExecutionManager.getAggStartEndTimes(startTime, endTime, aggTypes[i]);
			if(aggResultTimeInterval!=null && aggResultTimeInterval.length==2
				&& aggResultTimeInterval[0]!=-1 && aggResultTimeInterval[1]!=-1){
				// The data times clamp the aggregation bounds to the computed range: bounds
				// 0..3600 with range 900..2700 give ds 900 and de 2700, while the execution's
				// start and end keep the full 0..3600.
				long ds = aggResultTimeInterval[0]<startTime?startTime:aggResultTimeInterval[0];
				long de = aggResultTimeInterval[1]>endTime?endTime:aggResultTimeInterval[1];
				// A fresh copy is loaded on every pass of the loop, so each updateResultsOverTime
				// step starts from the saved execution data.
				AnomalyUIResult aggResults = logResults==null?null:AnomalyUIResult.load(logBaseFile, null);
				if(aggResults!=null){ 
					aggResults.updateResultsOverTime(step);
					ExecutionResult[] er = execInfo.getAllExecutionResults();
					logComputationBaseDir = compExecMgr.getBaseDir(3, aggResults.getId(),aggTypes[i]);
					if(er==null || er.length==0){
						// The id, the directory name and the execution time of the new entry all
						// take this incremented value.
						executionTime += 1;
						// no information was computed about this aggregation type - so we update data and save it
						execResult =createExecutionResult(String.valueOf(executionTime), aggResultTimeInterval[0], aggResultTimeInterval[1],
								aggResults);
						File baseDir = new File(logComputationBaseDir, String.valueOf(executionTime));
						aggResults.save(baseDir);
						execResult.setStartTime(aggResultTimeInterval[0]);
						execResult.setEndTime(aggResultTimeInterval[1]);
						execResult.setExecutionId(String.valueOf(executionTime));
						execResult.setExecutionTime(executionTime);
						execResult.setDataStartTime(ds);
						execResult.setDataEndTime(de);
						compExecMgr.addExecutionResult(3, aggResults.getId(), execResult,aggTypes[i],execInfo);
					}
					else{
						// Only the first existing execution for the type is updated. Its stored
						// results are merged in and saved back, and its time and data bounds are
						// widened, never narrowed: stored 3600..7200 with new bounds 0..3600
						// becomes 0..7200.
						execResult = er[0];
				    	File aggBaseFile = new File(logComputationBaseDir, execResult.getExecutionId());
						AnomalyUIResult tmp = AnomalyUIResult.load(aggBaseFile,null);
						// If the stored data can't be loaded, the new results overwrite that
						// directory without a merge.
						if(tmp!=null) {
							aggResults.mergeTimeUnitResults(tmp);
						}
						aggResults.save(aggBaseFile);
						if(execResult.getStartTime() > aggResultTimeInterval[0]){
							execResult.setStartTime(aggResultTimeInterval[0]);
						}
						if(execResult.getEndTime() < aggResultTimeInterval[1]){
							execResult.setEndTime(aggResultTimeInterval[1]);
						}						
						execResult.setExecutionTime(executionTime);
						if(execResult.getDataStartTime() > ds){
							execResult.setDataStartTime(ds);
						}
						if(execResult.getDataEndTime() < de){
							execResult.setDataEndTime(de);
						}						
						compExecMgr.addExecutionResult(3, aggResults.getId(), execResult, aggTypes[i],execInfo);
					}
				}
			}
		}
	}
}
