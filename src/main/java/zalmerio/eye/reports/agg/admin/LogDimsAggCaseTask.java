/*
 * Runs one dimension aggregation over a log. The log browsing manager is resolved through
 * LogAggCaseHelper, the aggregated columns are named from its record mask, and the log is
 * aggregated on its first content column. Per-value counts are stored for the whole range and for
 * each enabled time granularity. The global pass keeps the top values, up to the display limit, in
 * a set, and that set limits which values each frame keeps. The manager is disposed in a finally
 * block, and mgr is set and cleared under the task's lock.
 */
package zalmerio.eye.reports.agg.admin;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.common.JobStatusHandler;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.aggregate.AggregationManager;
import zalmerio.eye.data.aggregate.AggregationResultData;
import zalmerio.eye.data.aggregate.ColumnAggregationResult;
import zalmerio.eye.data.aggregate.TimeFrameAggregatorResult;
import zalmerio.eye.data.aggregate.TimeFramesAggregatorResults;
import zalmerio.eye.data.aggregate.admin.LogAggregationConf;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.reports.agg.result.AggCaseResult;
import zalmerio.eye.reports.agg.result.AggDimsResult;
import zalmerio.eye.reports.agg.result.AggSourceInfo;
import zalmerio.eye.reports.agg.result.AggTimeDimsResult;
import zalmerio.eye.reports.agg.result.DimResult;
import zalmerio.eye.reports.agg.result.DimsSourceInfo;

public class LogDimsAggCaseTask extends AggCaseTask {

	public static final Comparator dimCompare = new DimComparator();

	/**
	 * The case definition is looked up among the sub-report's dimensions by this task's case id.
	 */
	public AggCaseDefinition getCaseDefinition(){
		return getAggSubReport().getDimsById(getCaseId());
	}
	
	/**
	 * Sorts dimension values by descending count, with nulls last. Counts 3, 7 and 7 sort to 7, 7,
	 * 3.
	 */
	static class DimComparator implements Comparator,Serializable {
		private static final long serialVersionUID = -2010895787849680432L;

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
			
			DimResult result1 = (DimResult) o1;
			DimResult result2 = (DimResult) o2;
			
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
	
	protected AggCaseResult createDefaultAggCaseResult(){
		AggCaseResult aggCaseResult = new AggDimsResult();
		// Without a display rule, the result keeps whatever limit AggDimsResult starts with.
		if(displayRule!=null){
			aggCaseResult.setResultsToDisplay(displayRule.getResultsToDisplay());
		}
		return aggCaseResult;
	}
	
	protected void updateSourceInfo(AggSourceInfo sourceInfo) {
		super.updateSourceInfo(sourceInfo);
		LogAggregationConf logConf = (LogAggregationConf) getConf();
		if (logConf != null) {
			sourceInfo.setSourceType("log");
			String logId = logConf.getLogId();
			if (logId != null) {
				sourceInfo.setSourceId(logId);
				int[] nindexs = logConf.getContentIndexToAgg();
				// Only the first aggregated column index is recorded. The cast expects the
				// DimsSourceInfo made by createSourceInfo.
				if(nindexs!=null && nindexs.length > 0){
					((DimsSourceInfo)sourceInfo).setColumnIndex(nindexs[0]);
				}
			}
		}
	}
	
	protected AggSourceInfo createSourceInfo(){
		return new DimsSourceInfo();
	}

	public void updateAggCaseResult(LogBrowsingManager lbm){
		updateAggCaseResult();
		if(lbm != null){
			LogAggregationConf conf = (LogAggregationConf)getConf();
			int[] nindexs = conf.getContentIndexToAgg();
			RecordMask mask = lbm.getRecordMask();
			String[] names = new String[nindexs.length];
			// Each aggregated index gets one name. An index beyond the mask's column count gets
			// "", so with 4 columns, index 5 is named "".
			for(int i=0; i < nindexs.length; i++){
				int index = nindexs[i];
				if(index<mask.getCulomnsNumber()){
					names[i] =  mask.getMaskColumn(index).getName();
				}else{
					names[i] ="";
				}
			}
			AggDimsResult dimResult = (AggDimsResult)result;
			dimResult.setColumnsNames(names);
		}
	}
	
	public void run(JobStatus jobStatus) {
		
		AggDimsResult dimResult = (AggDimsResult)result;
		
		// A result that already exists is only re-registered, and no aggregation runs again.
		if(result != null){
			getAggSubReportRuntime().addReportTypeResult(dimResult);
			return;
		}
		LogAggregationConf conf = (LogAggregationConf) getConf();
		String logId = conf.getLogId();
		
		AggReport aggReport = (AggReport) getAggSubReport().getReport();
		
		if (logId == null) {
			log.error("No log id for merge log agg case task");
			return;
		}
		
		conf.setLogId(logId);
		
		LogBrowsingManager lbm = null;
		
		// Lookup exceptions are swallowed here, and a null manager ends the run with an info log.
		try {
			lbm = LogAggCaseHelper.getLogBrowsingManager(logId, this);
		}catch(Exception e){
		
		}
		
		if(lbm==null){
			log.info("No log was found for id "+ logId);
			return;
		}
		
		updateAggCaseResult(lbm);
		dimResult = (AggDimsResult)result;
		getAggSubReportRuntime().addReportTypeResult(dimResult);
		updateAggregationConf(conf, aggReport);
		// The conf is given the manager resolved above.
		conf.setExternalLbm(lbm);
		
		// A date column index of -1 means the log has no dates. Time granularities are then turned
		// off, and the total is used instead.
		boolean noDate = (lbm.getRecordMask().getDateColumnIndex() == -1);
		
		if(noDate){
			conf.setMinDis(false);
			conf.setHourDis(false);
			conf.setDayDis(false);
			conf.setTotal(true);
		}
		
		if(aggReport.getTimeRule() != null){
			conf.setTimeRule((FilterCollection)aggReport.getTimeRule().clone());
		}
		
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
			
			if(isCanceled)
				return;
			
			int[] nindexs = conf.getContentIndexToAgg();
			// The index is turned into the result key, so column 2 is read under "2".
			String indexId = String.valueOf(nindexs[0]);
			
			
			TimeFramesAggregatorResults timeFramesResults = mgr.getTaresult();
			TimeFrameAggregatorResult[] results = timeFramesResults.getTimeFrameResults("all");
			// The global pass fills this set with the top values, and an empty set lets every
			// value through in the frame passes.
			HashSet set = new HashSet();
			
			if(results!=null && results.length>0){
				addGlobalTimeFrameResults(dimResult,conf,results,indexId,mgr,set);
			}

              
			if(conf.isMinDis()){
				results = timeFramesResults.getTimeFrameResults("minute");
				addTimeFrameResults(dimResult,conf,"minute",results,indexId,mgr,set);
			}	
			
			if(conf.isHourDis()){
				results = timeFramesResults.getTimeFrameResults("hour");
				addTimeFrameResults(dimResult,conf,"hour",results,indexId,mgr,set);
			}
			
			if(conf.isDayDis()){
				results = timeFramesResults.getTimeFrameResults("day");
				addTimeFrameResults(dimResult,conf,"day",results,indexId,mgr,set);
			}	
			
			// With no dates, or with only totals, the "all" frames are also stored as frame
			// results under "all", which then becomes the default frame key.
			if(noDate || onlyTotal()){
				results = timeFramesResults.getTimeFrameResults("all");
				addTimeFrameResults(dimResult,conf,"all",results,indexId,mgr,set);
			}
			
			if(!isCanceled)
				updateStatus(dimResult);
			
		}finally{
			// Disposal is in the finally block, so it also runs when aggregation fails or the task
			// is canceled.
			if(lbm!=null)
				lbm.dispose();
			if(jobStatus!=null){
				jobStatus.setStatusHandler(currHandler);
			}
		}
		
		synchronized(this){
			mgr=null;
		}
		
	}
	
	/**
	 * Builds one DimResult for each value and count, sorts them by descending count and adds the
	 * first resultsToDisplay of them. For counts a=5, b=9, c=2 with a limit of 2, b and a are
	 * added and the set becomes {b, a}.
	 */
	public static void addGlobalTimeFrameResults(AggDimsResult result, LogAggregationConf conf, TimeFrameAggregatorResult[] results, String indexId, AggregationManager mgr, HashSet set){
		result.setStartTime(results[0].getStartTime());
		result.setEndTime(results[0].getEndTime());
		ColumnAggregationResult cresult = mgr.getCaresult(results[0]);
		AggregationResultData data = cresult.getResultData(indexId);
		// Missing column data becomes an empty list, so the result gets no dimension entries.
		List list = (data==null)?new ArrayList():data.getParameterKeys();
		ArrayList dimsList = new ArrayList();
		for(int z=0; z<list.size();z++){
			String key = (String)list.get(z);
			Long lx = (Long)data.getResultParameter(key);
			if(key!=null && lx!=null){
				dimsList.add(new DimResult(key,lx.longValue()));
			}
		}
		DimResult[] dimsResults = (DimResult[])dimsList.toArray(new DimResult[dimsList.size()]);
		Arrays.sort(dimsResults,dimCompare);
		int resultToDisplay = result.getResultsToDisplay();
		// A limit below 1 adds every value and leaves the set empty, so no frame filtering
		// follows.
		for(int i=0; i<dimsResults.length && (resultToDisplay <1 || i< resultToDisplay); i++){
			if(resultToDisplay >0)
				set.add(dimsResults[i].getContext());
			result.addDimResult(dimsResults[i]);
		}
	}
	
	public static void addTimeFrameResults(AggDimsResult result, LogAggregationConf conf, String key, TimeFrameAggregatorResult[] results, String indexId, AggregationManager mgr, HashSet set){
		
		if(results!=null && results.length>0){
			// Each frame gets an AggTimeDimsResult tagged with the parent result's id.
			for(int i=0;i<results.length;i++){
				AggTimeDimsResult timeResult = new AggTimeDimsResult(result.getId());
				timeResult.setStartTime(results[i].getStartTime());
				timeResult.setEndTime(results[i].getEndTime());
				ColumnAggregationResult cresult = mgr.getCaresult(results[i]);
				AggregationResultData data = cresult.getResultData(indexId);
				List list = (data==null)?new ArrayList():data.getParameterKeys();
				ArrayList dimsList = new ArrayList();
				for(int z=0; z<list.size();z++){
					String dataKey = (String)list.get(z);
					// When the global pass kept a set of values, any other value is left out of
					// the frame.
					if(set.size() >0 && !set.contains(dataKey))
						continue;
					Long lx = (Long)data.getResultParameter(dataKey);
					// Empty or null values and missing counts are skipped. Counts are added in the
					// order the data lists its keys.
					if(dataKey!=null && dataKey.length() > 0 && lx!=null){
						timeResult.addDimResult(dataKey,lx.longValue());
					}
				}
				DimResult[] dimsResults = (DimResult[])dimsList.toArray(new DimResult[dimsList.size()]);
				Arrays.sort(dimsResults,dimCompare);
				for(int j=0; j< dimsResults.length; j++){
					timeResult.addDimResult(dimsResults[j]);
				}
				result.addFrameCaseResult(key, timeResult);
			}
			// The default frame key becomes the key of the granularity processed last.
			result.setDefaultFrameKey(key);
		}
	}

	/**
	 * The key is the log id followed by "_" and each data filter, so log "web" with filters
	 * {"f1","f2"} gives "web_f1_f2". Tasks not used in merging return null.
	 */
	public String getMergeKey(){
		if(isUseInMerge()){
			LogAggregationConf conf = (LogAggregationConf)getConf();
			String result = (conf==null)?null:conf.getLogId();
			if(conf!=null && conf.getDataFilters()!=null){
				String[] filters = conf.getDataFilters();
				StringBuffer filtersKey = new StringBuffer();
				for(int i=0; i< filters.length; i++){
					filtersKey.append("_"+filters[i]);
				}
				if(filtersKey.length()>0)
					result = result +filtersKey;
			}
			return result ;
		}
		return null;	
	}

	/**
	 * Wraps this task and the given task into one MergeLogAggCaseTask.
	 */
	public AggCaseTask mergeTasks(AggCaseTask task){
		MergeLogAggCaseTask result = new MergeLogAggCaseTask(this);
		result.appendAggCaseTask(task);
		return result;
	}

}
