/*
 * Runs one transaction aggregation case and turns the matched-transaction counts into an
 * AggCaseResult. If the task already holds a result, that result is registered and nothing runs.
 * Otherwise a TransactionAggregationManager is built from the case configuration and the report's
 * time rule, and then run. Its "all" frame gives the case's overall span and total, and the
 * enabled minute, hour and day frames are added under their own keys. The manager lives in the
 * inherited mgr field, which is set and cleared under the task's own lock. Tasks of this type
 * merge into a MergeTranAggCaseTask.
 */
package zalmerio.logic.reports.agg.admin;

import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.aggregate.AggregationManager;
import zalmerio.eye.data.aggregate.AggregationResultData;
import zalmerio.eye.data.aggregate.FilterAggregationResult;
import zalmerio.eye.data.aggregate.TimeFrameAggregatorResult;
import zalmerio.eye.data.aggregate.TimeFramesAggregatorResults;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.reports.agg.admin.AggCaseDefinition;
import zalmerio.eye.reports.agg.admin.AggCaseTask;
import zalmerio.eye.reports.agg.admin.AggReport;
import zalmerio.eye.reports.agg.result.AggCaseResult;
import zalmerio.eye.reports.agg.result.AggTimeCaseResult;
import zalmerio.logic.filters.SessionFilterManager;
import zalmerio.logic.ui.aggregators.TransactionAggregationManager;
import zalmerio.logic.ui.aggregators.admin.TransactionAggregationConf;

/**
 * This class performs the aggregation for a single transaction aggregation case.  
 * 
 */
public class TranAggCaseTask extends AggCaseTask {

	/**
	 * Defining case name
	 */
	protected void updateCaseResult(AggCaseResult result,AggCaseDefinition def){
		// After the superclass update, the name is replaced by the name of the filter collection
		// whose id equals the case definition name, looked up in the session filters of the
		// configured transaction paradigm; any missing or empty piece leaves the superclass name
		// in place.
		super.updateCaseResult(result, def);
		if(def==null || result==null)return;
		String name = def.getName();
		TransactionAggregationConf conf = (TransactionAggregationConf)getConf();
		if(conf==null || name==null || name.length()==0)return;
		String paradigmId = conf.getTransactionParaigmId();
		if(paradigmId!=null && paradigmId.length()>0){
			SessionFilterManager filterMgr = new SessionFilterManager(paradigmId,true);
			FilterCollection col = filterMgr.getFilterCollectionById(name);
			if(col!=null){
				result.setName(col.getName());
			}
		}
	}

	public void run(JobStatus jobStatus) {
		// The field result is checked here; a task that already carries a result is registered
		// with the sub-report runtime and does no aggregation.
		if(result!=null){
			//using existed result
			getAggSubReportRuntime().addReportTypeResult(result);
			return;
		}
		
		AggReport aggReport = (AggReport)getAggSubReport().getReport();
		TransactionAggregationConf conf = (TransactionAggregationConf)getConf();
		// This local result shadows the field. It is registered before aggregation, so the runtime
		// holds it even when aggregation fails or is canceled.
		AggCaseResult result = createAggCaseResult();
			
		getAggSubReportRuntime().addReportTypeResult(result);
		
		updateAggregationConf(conf,aggReport);
		
		// The configuration gets a clone of the report's time rule rather than the report's own
		// instance.
		if(aggReport.getTimeRule()!=null)
			conf.setTimeRule((FilterCollection)aggReport.getTimeRule().clone());	
		
		// mgr is written only inside synchronized(this) blocks, here and at the end of run, so
		// code that locks the task sees either the running manager or null.
		synchronized(this){
			mgr = new TransactionAggregationManager(conf);
		}
		mgr.init();
		
		jobStatus.setCurrentStatus("Processing case - "+result.getName());
		
		// If aggregation throws, the stack trace is printed and run returns, so the registered
		// result has no totals and updateStatus is not called.
		try{
			mgr.aggregate();			
		}catch(Exception e){
			e.printStackTrace();
			return;
		}
		if(isCanceled)return;
		
		// Totals are read from the result data of the first configured filter id, so conf must
		// carry at least one filter.
		String filterId = conf.getFilters()[0];
		TimeFramesAggregatorResults timeFramesResults = mgr.getTaresult();
		TimeFrameAggregatorResult[] results = timeFramesResults==null?null:timeFramesResults.getTimeFrameResults("all");
		if(results!=null && results.length>0){//time frame results for the entire data (total may be different than the sum of the other time frames,time frames with no data are not reported								
			addGlobalTimeFrameResults(result,conf,results,filterId,mgr);
		}
		
		// Each call that adds frames also sets the default frame key, so the last non-empty
		// granularity wins; with minute and day both enabled and holding data, the default is
		// "day".
		if(timeFramesResults!=null && conf.isMinDis()){						
			results = timeFramesResults.getTimeFrameResults("minute");
			addTimeFrameResults(result,conf,"minute",results,filterId,mgr);
		}		
		if(timeFramesResults!=null && conf.isHourDis()){
			results = timeFramesResults.getTimeFrameResults("hour");
			addTimeFrameResults(result,conf,"hour",results,filterId,mgr);

		}		
		if(timeFramesResults!=null && conf.isDayDis()){
			results = timeFramesResults.getTimeFrameResults("day");
			addTimeFrameResults(result,conf,"day",results,filterId,mgr);

		}
		// A cancel that arrives while frames are being copied skips the status update.
		if(!isCanceled)
			updateStatus(result);
		synchronized(this){
			mgr = null;
		}
	}

	/**
	 * Adds one AggTimeCaseResult per frame, with the frame's start and end and its
	 * TOTAL_MATCH_LONG count for filterId. The default frame key is set only when at least one
	 * frame exists.
	 */
	public void addTimeFrameResults(AggCaseResult result,TransactionAggregationConf conf,String key,TimeFrameAggregatorResult[] results,String filterId,AggregationManager mgr){
		if(results!=null && results.length>0){								
			for (int i = 0; i < results.length; i++) {
				AggTimeCaseResult timeResult = new AggTimeCaseResult();									
				timeResult.setStartTime(results[i].getStartTime());
				timeResult.setEndTime(results[i].getEndTime());
				FilterAggregationResult fresult = mgr.getFaresult(results[i]);
				// The count stays null when the manager has no filter result for the frame or no
				// data for filterId, and in that case the frame is still added without a total.
				Long matchs = fresult==null || fresult.getResultData(filterId)==null?null:(Long)fresult.getResultData(filterId).getResultParameter("TOTAL_MATCH_LONG");
				if(matchs!=null)timeResult.setTotal(matchs.longValue());
				result.addFrameCaseResult(key, timeResult);
			}
			result.setDefaultFrameKey(key);
		}
	}
	
	/**
	 * Only results[0] is read, and the caller passes this method only a non-empty array.
	 */
	public void addGlobalTimeFrameResults(AggCaseResult result,TransactionAggregationConf conf,TimeFrameAggregatorResult[] results,String filterId,AggregationManager mgr){
		result.setStartTime(results[0].getStartTime());
		result.setEndTime(results[0].getEndTime());
		FilterAggregationResult fresult = mgr.getFaresult(results[0]);
		AggregationResultData data = fresult==null?null:fresult.getResultData(filterId);
		// As in the per-frame path, a missing fresult leaves the total unset.
		Long matchs = data==null?null:(Long)data.getResultParameter("TOTAL_MATCH_LONG");
		if(matchs!=null)result.setTotal(matchs.longValue());										
	}
	
	public String getMergeKey(){
		return null;
	}
	
	/**
	 * Another TranAggCaseTask is merged by seeding a new MergeTranAggCaseTask with this task and
	 * appending the other. Any other task type is not merged, and this task is returned unchanged.
	 */
	public AggCaseTask mergeTasks(AggCaseTask task){
		if(task instanceof TranAggCaseTask){
			MergeTranAggCaseTask result = new MergeTranAggCaseTask(this);
			result.appendTask((TranAggCaseTask)task);
			return result;
		}else{
			return this;
		}
		
	}
}
