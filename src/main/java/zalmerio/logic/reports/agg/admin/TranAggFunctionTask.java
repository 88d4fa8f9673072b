/*
 * Runs one transaction function case. Unless the task already holds a result, it prepares a
 * function result and configures a TransactionAggregationManager. A TranAggJobStatusHandler is
 * installed on the caller's JobStatus to report progress during aggregation. The result is then
 * filled from the configured expressions. The caller's previous handler is put back in a finally
 * block. These cases never take part in merges.
 */
package zalmerio.logic.reports.agg.admin;

import zalmerio.eye.common.JobStatus;
import zalmerio.eye.common.JobStatusHandler;
import zalmerio.eye.data.aggregate.admin.DataExpressionAggConf;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.reports.agg.admin.AggReport;
import zalmerio.eye.reports.agg.admin.LogFunctionAggCaseTask;
import zalmerio.eye.reports.agg.result.AggFunctionResult;
import zalmerio.logic.ui.aggregators.TransactionAggregationManager;
import zalmerio.logic.ui.aggregators.admin.TransactionAggregationConf;

/**
 * This class performs the aggregation for a single transaction functional aggregation case.  
 * 
 */
public class TranAggFunctionTask extends LogFunctionAggCaseTask {

	/**
	 * Performing functional case aggregation
	 */
	public void run(JobStatus jobStatus) {
				
		
		// Casting before the null check is harmless, because a null reference casts to null.
		AggFunctionResult functionResult = (AggFunctionResult)result;
		
		if(result!=null){
			//using existed result
			getAggSubReportRuntime().addReportTypeResult(functionResult);
			return;
		}

		AggReport aggReport = (AggReport)getAggSubReport().getReport();
		TransactionAggregationConf conf = (TransactionAggregationConf)getConf();
		// updateAggCaseResult sets the field result, so functionResult is read again from it.
		updateAggCaseResult();
		functionResult = (AggFunctionResult)result;			
		getAggSubReportRuntime().addReportTypeResult(functionResult);
		
		updateAggregationConf(conf,aggReport);
		
		if(aggReport.getTimeRule()!=null)
			conf.setTimeRule((FilterCollection)aggReport.getTimeRule().clone());				
		// The caller's current handler is saved here so the finally block can restore it, even on
		// an early return.
		JobStatusHandler currHandler = jobStatus==null?null:jobStatus.getStatuseHandler();		
		try{
			synchronized(this){
				mgr = new TransactionAggregationManager(conf);
			}
			mgr.init();
			// The progress handler reports on the manager's own status object, labelled with the
			// case name.
			JobStatusHandler handler = createJobStatusHandler("Processing case "+result.getName(),mgr.getTag().getStatus());			
			if(jobStatus!=null)
				jobStatus.setStatusHandler(handler);
			try{
				mgr.aggregate(false, false);
			}catch(Exception e){
				// On failure the error is logged and run returns; the finally block still restores
				// the original handler.
				log.error("Failed to aggregate transaction computation "+this.getCaseId(),e);
				return;
			}
			if(isCanceled)return;
			// The configuration must carry an expression configuration here.
			DataExpressionAggConf[] confs = conf.getExpressionConf().getExpressionsConf();
			updateResult(confs,functionResult, mgr, conf);
			if(!isCanceled)
				updateStatus(functionResult);
		}finally{
			if(jobStatus!=null)
				jobStatus.setStatusHandler(currHandler);
		}
		synchronized(this){
			mgr = null;
		}
	}	
	
	/**
	 * Function cases are not merged with other cases
	 * 
	 */
	public boolean isUseInMerge(){
		return false;
	}
	
	protected JobStatusHandler createJobStatusHandler(String message,JobStatus jobStatus){
		if(message==null) return null;
		return new TranAggJobStatusHandler(message,jobStatus);
	}
}
