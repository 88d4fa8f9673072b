/*
 * Runs one log aggregation case. An AggregationManager is built from the case's
 * LogAggregationConf, the log is aggregated, and the match totals are copied into the case result
 * for the whole range and, if enabled, per minute, hour and day. The result is registered with the
 * sub-report runtime before aggregation, so it is listed even if aggregation later fails or is
 * canceled. The mgr field is assigned and cleared under the task's own lock. Tasks on the same log
 * share a merge key and are combined into a MergeLogAggCaseTask.
 */
package zalmerio.eye.reports.agg.admin;

import java.util.Comparator;

import zalmerio.eye.common.JobStatus;
import zalmerio.eye.common.JobStatusHandler;
import zalmerio.eye.data.aggregate.AggregationManager;
import zalmerio.eye.data.aggregate.AggregationResultData;
import zalmerio.eye.data.aggregate.FilterAggregationResult;
import zalmerio.eye.data.aggregate.TimeFrameAggregatorResult;
import zalmerio.eye.data.aggregate.TimeFramesAggregatorResults;
import zalmerio.eye.data.aggregate.admin.LogAggregationConf;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.reports.agg.result.AggCaseResult;
import zalmerio.eye.reports.agg.result.AggSourceInfo;
import zalmerio.eye.reports.agg.result.AggTimeCaseResult;

public class LogAggCaseTask extends AggCaseTask {
	
	public static final Comparator caseCompare = new CaseComparator();
	
	/**
	 * Sorts case results by descending total, with nulls last. For totals 5 and 9 the difference
	 * 9-5=4 gives 1, so the 9 comes first. Only the sign of the long difference is returned; it is
	 * never cast to int.
	 */
	static class CaseComparator implements Comparator {
		public int compare(Object o1, Object o2) {
			if (o1 == o2) {
				return 0;
			}
			if (o1 == null) {
				return 1;
			}
			if (o2 == null) {
				return -1;
			}
			
			AggCaseResult result1 = (AggCaseResult) o1;
			AggCaseResult result2 = (AggCaseResult) o2;
			
			long resultl1;
			long resultl2;
			
			long diff;
			int result;
			
			resultl1 = result1.getTotal();
			resultl2 = result2.getTotal();
			
			diff = resultl2 - resultl1;
			result = (diff < 0) ? -1 : ((diff == 0) ? 0 : 1);
			
			return result;
		}
	}
	
	@Override
	protected void updateSourceInfo(AggSourceInfo sourceInfo) {
		super.updateSourceInfo(sourceInfo);
		LogAggregationConf logConf = (LogAggregationConf)getConf();
		if(logConf!=null){
			sourceInfo.setSourceType("log");
			String logId = logConf.getLogId();
			if(logId!=null){
				sourceInfo.setSourceId(logId);
				String[] filtersIds = logConf.getFilters();
				if(filtersIds!=null && filtersIds.length>0){
					StringBuffer buffer = new StringBuffer();
					for(int i=0; i< filtersIds.length; i++){
						if(i>0)
							buffer.append(",");
						buffer.append(filtersIds[i]);
					}
					sourceInfo.setFilterId(buffer.toString());
				}
			}
		}
	}
	
	public void run(JobStatus jobStatus){
		
		// A result that already exists is only re-registered with the runtime, and no aggregation
		// runs again.
		if(result != null){
			getAggSubReportRuntime().addReportTypeResult(result);
			return;
		}
		
		AggReport aggReport = (AggReport)getAggSubReport().getReport();
		LogAggregationConf conf = (LogAggregationConf)getConf();
		
		updateAggCaseResult();
		getAggSubReportRuntime().addReportTypeResult(result);
		updateAggregationConf(conf, aggReport);
		
		if(aggReport.getTimeRule() != null){
			// The conf gets a clone of the report's time rule, not the report's own instance.
			conf.setTimeRule((FilterCollection)aggReport.getTimeRule().clone());
		}
		
		// The caller's status handler is saved so the finally block can restore it after the
		// temporary per-case handler is installed.
		JobStatusHandler currHandler = (jobStatus==null)?null:jobStatus.getStatuseHandler();
		
		try{
			synchronized(this){
				mgr = new AggregationManager(conf);
			}

			mgr.init();		
			if(jobStatus!=null){
				JobStatusHandler handler = createJobStatusHandler("Processing case "+ result.getName(),mgr.getTag().getStatus());
				jobStatus.setStatusHandler(handler);
			}
			try{
				mgr.aggregate(false,false);
			}catch(Exception e){
				log.error("Failed to aggregate "+getCaseId(), e);
				return;
			}
			
			// A canceled case returns before any frame results or status are written.
			if(isCanceled)
				return;
			
			// Only the first configured filter id is used to read the totals, so the filters array
			// needs at least one entry.
			String filterId = conf.getFilters()[0];
			
			TimeFramesAggregatorResults timeFramesResults = mgr.getTaresult();
			// The "all" frames cover the whole range, and only the first of them is read for the
			// global total.
			TimeFrameAggregatorResult[] results = timeFramesResults.getTimeFrameResults("all");
			if(results!=null && results.length>0){
				addGlobalTimeFrameResults(result,conf,results,filterId,mgr);
			}

            
			// Each enabled granularity adds its frames under its own key. The last one processed
			// becomes the default frame key, so with hour and day both on, "day" is the default.
			if(conf.isMinDis()){
				results = timeFramesResults.getTimeFrameResults("minute");
				addTimeFrameResults(result,conf,"minute",results,filterId,mgr);
			}	
			
			if(conf.isHourDis()){
				results = timeFramesResults.getTimeFrameResults("hour");
				addTimeFrameResults(result,conf,"hour",results,filterId,mgr);
			}
			
			if(conf.isDayDis()){
				results = timeFramesResults.getTimeFrameResults("day");
				addTimeFrameResults(result,conf,"day",results,filterId,mgr);
			}	
			
			if(!isCanceled)
				updateStatus(result);
			
		}finally{
			if(jobStatus!=null){
				jobStatus.setStatusHandler(currHandler);
			}
		}
		
		synchronized(this){
			mgr=null;
		}
		
	}
	
	public void addGlobalTimeFrameResults(AggCaseResult result, LogAggregationConf conf, TimeFrameAggregatorResult[] results, String filterId, AggregationManager mgr){
		// The case total is left unchanged when the frame has no filter data or no
		// TOTAL_MATCH_LONG value.
		result.setStartTime(results[0].getStartTime());
		result.setEndTime(results[0].getEndTime());
		FilterAggregationResult fresult = mgr.getFaresult(results[0]);
		AggregationResultData data = (fresult==null)?null:fresult.getResultData(filterId);
		Long matchs = (data==null)?null:(Long)data.getResultParameter("TOTAL_MATCH_LONG");
		if(matchs!=null){
			result.setTotal(matchs.longValue());
		}
	}
	
	/**
	 * Builds one AggTimeCaseResult per frame. A null or empty array adds nothing and leaves the
	 * default frame key as it was.
	 */
	public void addTimeFrameResults(AggCaseResult result, LogAggregationConf conf, String key, TimeFrameAggregatorResult[] results, String filterId, AggregationManager mgr){
		
		if(results!=null && results.length>0){
			for(int i=0;i<results.length;i++){
				AggTimeCaseResult timeResult = new AggTimeCaseResult();
				timeResult.setStartTime(results[i].getStartTime());
				timeResult.setEndTime(results[i].getEndTime());
				FilterAggregationResult fresult = mgr.getFaresult(results[i]);
                AggregationResultData data = (fresult==null)?null:fresult.getResultData(filterId);
				Long matchs = (data==null)?null:(Long)data.getResultParameter("TOTAL_MATCH_LONG");
				if(matchs!=null){
					timeResult.setTotal(matchs.longValue());
				}
				result.addFrameCaseResult(key, timeResult);
			}
			result.setDefaultFrameKey(key);
		}
	}

	/**
	 * Cases that read the same log id produce equal keys and can merge. Tasks not used in merging
	 * return null.
	 */
	public String getMergeKey(){
		if(isUseInMerge()){
			LogAggregationConf conf = (LogAggregationConf)getConf();
			return (conf==null)?null:conf.getLogId();
		}
		return null;
	}
	
	public AggCaseTask mergeTasks(AggCaseTask task){
		MergeLogAggCaseTask result = new MergeLogAggCaseTask(this);
		result.appendAggCaseTask(task);
		return result;
	}
	
}
