/*
 * Runs a similarity aggregation over one log and turns its output into an AggSimilarityResult. run
 * finds the log browsing manager from the conf's log id, then builds and runs an
 * AggregationManager. From the "all" time frame it builds a map from similarity key to merged
 * bucket and gives each bucket a short key. It then fills the result with a global list and with
 * per-minute, hour, day or "all" frame lists. The static helpers share that bucket map, so every
 * list groups counts under the same merged bucket and short key.
 */
package zalmerio.eye.reports.agg.admin;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.common.JobStatusHandler;
import zalmerio.eye.data.aggregate.AbstractLogAggregator;
import zalmerio.eye.data.aggregate.AggregationManager;
import zalmerio.eye.data.aggregate.AggregationResultData;
import zalmerio.eye.data.aggregate.SimilarityAggregationResult;
import zalmerio.eye.data.aggregate.SimilarityAggregator;
import zalmerio.eye.data.aggregate.TimeFrameAggregatorResult;
import zalmerio.eye.data.aggregate.TimeFramesAggregatorResults;
import zalmerio.eye.data.aggregate.admin.LogAggregationConf;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.util.similarity.records.LogRecordSimilarityResultInfo;
import zalmerio.eye.data.util.similarity.result.SimilarityResultInfo;
import zalmerio.eye.data.util.similarity.result.SimilarityResultsBucket;
import zalmerio.eye.reports.agg.result.AggCaseResult;
import zalmerio.eye.reports.agg.result.AggSimilarityData;
import zalmerio.eye.reports.agg.result.AggSimilarityResult;
import zalmerio.eye.reports.agg.result.AggSourceInfo;
import zalmerio.eye.reports.agg.result.AggTimeSimilarityResult;

public class LogSimilarityAggCaseTask extends AggCaseTask {
	/**
	 * Orders AggSimilarityData by descending total, with nulls last; every list this class builds
	 * is sorted with it.
	 */
	public static final Comparator similarityCompare=new SimilarityComparator();
	/**
	 * Orders by source report name, then report id, then by descending total.
	 */
	public static final Comparator similarityPrintCompare=new SimilarityPrintComparator();


	public LogSimilarityAggCaseTask() {
	}

	@Override
	public AggCaseDefinition getCaseDefinition() {
		// The case definition is looked up among the sub report's similarity definitions by this
		// task's case id.
		return getAggSubReport().getSimilarityById(getCaseId());
	}

	@Override
	protected AggCaseResult createDefaultAggCaseResult() {
		AggSimilarityResult aggSimilarityResult= new AggSimilarityResult();
		// The display rule's results-to-display setting is copied into the new result only when a
		// rule is set.
		if(displayRule!=null)
			aggSimilarityResult.setResultsToDisplay(displayRule.getResultsToDisplay());
		return aggSimilarityResult;
	}


	@Override
	protected void updateSourceInfo(AggSourceInfo sourceInfo) {
		super.updateSourceInfo(sourceInfo);
		LogAggregationConf logConf=(LogAggregationConf)getConf();
		if(logConf!=null){
			sourceInfo.setSourceType("log");
			String logId=logConf.getLogId();
			if(logId!=null)
				sourceInfo.setSourceId(logId);
		}
	}

	public void run(JobStatus jobStatus) {

		AggSimilarityResult similarityResult=(AggSimilarityResult)result;
		// A result that already exists is only registered again with the sub report runtime; no
		// aggregation runs.
		if (result!=null) {
			getAggSubReportRuntime().addReportTypeResult(similarityResult);
			return;

		}
		LogAggregationConf conf=(LogAggregationConf)getConf();
		String logId=conf.getLogId();
		AggReport aggReport=(AggReport)getAggSubReport().getReport();

		if (logId==null) {
			log.error("No log id for merge log agg case task");
			return;
		}
		conf.setLogId(logId);
		LogBrowsingManager lbm=null;
		try{
			// An exception from the lookup leaves lbm null, so it ends in the same "no log was
			// found" return below.
			lbm=LogAggCaseHelper.getLogBrowsingManager(logId,this);
		}catch(Exception x){
		}
		if (lbm==null) {
			log.info("No log was found for id "+logId);
			return;
		}
		conf.setExternalLbm(lbm);

		boolean noDate;
		// A date column index of -1 means the log's record mask has no date column; the minute,
		// hour and day distributions are then switched off and only the total is kept.
		noDate=lbm.getRecordMask().getDateColumnIndex()==-1;

		// The result must exist before it is registered and before the frame helpers below add to
		// it.
		updateAggCaseResult();//create result
		similarityResult=(AggSimilarityResult)result;
		getAggSubReportRuntime().addReportTypeResult(similarityResult);
		updateAggregationConf(conf, aggReport);
		if(noDate){
			conf.setMinDis(false);
			conf.setHourDis(false);
			conf.setDayDis(false);
			conf.setTotal(true);
		}
		// The report's time rule is cloned so the conf gets its own copy.
		if(aggReport.getTimeRule()!=null)
			conf.setTimeRule((FilterCollection)aggReport.getTimeRule().clone());
		TimeFramesAggregatorResults timeFramesResults;



		// The current status handler is saved so the finally block can put it back.
		JobStatusHandler currHandler=jobStatus==null?null:jobStatus.getStatuseHandler();

		try{

			// mgr is written under the instance lock here and again when it is cleared after the
			// run.
			synchronized (this) {
				mgr=new AggregationManager(conf);
			}
			mgr.init();
			if(jobStatus!=null){
				// The new handler reports the progress held in the manager's tag status.
				JobStatusHandler handler=createJobStatusHandler("Processing case "+result.getName(),mgr.getTag().getStatus());
				jobStatus.setStatusHandler(handler);
			}

			try {
				mgr.aggregate(false, false);
			} catch (Exception e) {
				log.error("Failed to aggregate "+getCaseId(),e);
				// On failure the method returns early; the finally block still disposes the log
				// and restores the status handler.
				return;
			}
			if(isCanceled)return;
			TimeFrameAggregatorResult[] results;
			timeFramesResults=mgr.getTaresult();
			// The "all" frame covers the whole range and feeds both the bucket map and the global
			// list.
			results=timeFramesResults.getTimeFrameResults("all");

			if (results!=null && results.length>0) {
				ArrayList aggs=mgr.getTag().getAggregators();
				if (aggs!=null){
					for(int i=0;i<aggs.size();i++){
						AbstractLogAggregator agg=(AbstractLogAggregator)aggs.get(i);
						// Only the first SimilarityAggregator is used; the loop breaks after it
						// even when it has no filter result or no log-record info.
						if(agg instanceof SimilarityAggregator){
							SimilarityAggregator simAgg=(SimilarityAggregator)agg;
							SimilarityAggregationResult simAggResult=simAgg.getFilterResult();
							if(simAggResult!=null){
								SimilarityResultInfo info=simAggResult.getSimilarityResultInfo();
								if(info!=null && info instanceof LogRecordSimilarityResultInfo){
									LogRecordSimilarityResultInfo logRecSimResultInfo=(LogRecordSimilarityResultInfo)info;
									similarityResult.setInfo(logRecSimResultInfo);
								}
							}
							break;
						}
					}
				}
			}

			// Every similarity key in the global frame is present in this map, because the map is
			// built from that same frame.
			HashMap bucketsMap=updateResultsMapFromGlobal(mgr,results);



			// Short keys must be set before any list is built, since the helpers group entries by
			// short key.
			updateBucketsShortKeys(bucketsMap);
			if (results!=null && results.length>0) {
				addGlobalTimeFrameResults(similarityResult, conf, results, mgr,bucketsMap);
			}
			if(conf.isMinDis()){
				results=timeFramesResults.getTimeFrameResults("minute");
				addTimeFrameResults(similarityResult, conf, "minute",results, mgr,bucketsMap);
			}
			if(conf.isHourDis()){
				results=timeFramesResults.getTimeFrameResults("hour");
				addTimeFrameResults(similarityResult, conf, "hour",results, mgr,bucketsMap);
			}
			if(conf.isDayDis()){
				results=timeFramesResults.getTimeFrameResults("day");
				addTimeFrameResults(similarityResult, conf, "day",results, mgr,bucketsMap);
			}
			// With no date column or only-total mode, the "all" frame is also added as a frame
			// result. The last frame type that had results becomes the default frame key.
			if(noDate||onlyTotal()){
				results=timeFramesResults.getTimeFrameResults("all");
				addTimeFrameResults(similarityResult, conf, "all",results, mgr,bucketsMap);
			}
			// Status is updated only for a run that was not canceled.
			if(!isCanceled)
				updateStatus(similarityResult);
		}finally{
			if(lbm!=null) lbm.dispose();
			if(jobStatus!=null)jobStatus.setStatusHandler(currHandler);
		}
		synchronized (this) {
			mgr=null;
		}
	}

	/**
	 * Maps each similarity key to the bucket with the largest set of result keys that contains it,
	 * which merges buckets that overlap. For example, if key A sits in buckets of size 2 and 5, A
	 * maps to the size-5 bucket. This is a quadratic scan over the keys. It returns null only when
	 * results is null; empty results give an empty map.
	 */
	public static HashMap updateResultsMapFromGlobal(
			AggregationManager mgr,
			TimeFrameAggregatorResult[] results) {
		if(results==null) return null;
		if(results.length==0) return new HashMap();
		SimilarityAggregationResult simResult=mgr.getSimilarityResult(results[0]);
		HashMap map=new HashMap();
		String[] keys= (simResult==null)? new String[0]: simResult.getResultDataKeys();
		for(int i=0; i<keys.length;i++){
			String key=keys[i];
			AggregationResultData data=simResult.getResultData(key);
			// The "SIMILARITY_RESULT" parameter of each result data holds its bucket.
			SimilarityResultsBucket r=(SimilarityResultsBucket)data.getResultParameter("SIMILARITY_RESULT");
			String similarityKey=r.getSimilarityKey();
			SimilarityResultsBucket highestBucket=null;
			int largestSetSize=-1;
			for(int j=0;j<keys.length;j++){
				String key2=keys[j];
				AggregationResultData data2=simResult.getResultData(key2);
				SimilarityResultsBucket r2=(SimilarityResultsBucket)data2.getResultParameter("SIMILARITY_RESULT");
				HashSet resultsKeys=r2.getResultsKeys();
				if (resultsKeys.contains(similarityKey)){
					// The comparison is strict, so among buckets of equal size the first one found
					// is kept.
					if(highestBucket==null || resultsKeys.size()>largestSetSize){
						highestBucket=r2;
						largestSetSize=resultsKeys.size();
					}
				}
			}
			if(highestBucket==null)
				map.put(similarityKey, r);
			else
				map.put(similarityKey, highestBucket);

		}
		return map;
	}

	/**
	 * Names each bucket that has no short key "key_N", counting from 0 in the map's value order. A
	 * bucket shared by several keys is named only once, because later visits see its short key.
	 * For example, with three values where the second is already keyed, the first gets key_0 and
	 * the third key_1.
	 */
	public static void updateBucketsShortKeys(HashMap map) {
		if(map==null)return;
		int index=0;
		Iterator it=map.values().iterator();
		while(it.hasNext()){
			SimilarityResultsBucket s=(SimilarityResultsBucket)it.next();
			if(s.getShortKey()==null)
				s.setShortKey("key_"+index++);
		}
	}

	/**
	 * Builds the whole-range list from results[0], so results must be non-empty, as run checks.
	 */
	public static void addGlobalTimeFrameResults(AggSimilarityResult result,
			LogAggregationConf conf, TimeFrameAggregatorResult[] results,
			AggregationManager mgr, HashMap bucketsMap) {
		HashMap dataMap=new HashMap();
		result.setStartTime(results[0].getStartTime());
		result.setEndTime(results[0].getEndTime());
			SimilarityAggregationResult cresult=mgr.getSimilarityResult(results[0]);
			String[] keys= (cresult==null)? new String[0]: cresult.getResultDataKeys();
			ArrayList list=new ArrayList();
			for(int z=0; z<keys.length;z++){
				String key=keys[z];
				AggregationResultData data=cresult.getResultData(key);
				SimilarityResultsBucket r=(SimilarityResultsBucket)data.getResultParameter("SIMILARITY_RESULT");
				// The bucket is swapped for its merged bucket and written back into the result
				// data.
				r=(SimilarityResultsBucket)bucketsMap.get(r.getSimilarityKey());
				data.addResultParameterStr("SIMILARITY_RESULT", r);
				key=r.getShortKey();
				if (key==null)
					System.out.println("no key found");
				// Entries without a "TOTAL_MATCH_LONG" count are skipped. Entries that share a
				// short key are summed; two keys merged into key_0 with totals 3 and 4 give one
				// entry of 7.
				Long lx=(Long)data.getResultParameter("TOTAL_MATCH_LONG");
				AggSimilarityData aggSimData=(AggSimilarityData)dataMap.get(key);
				if (lx!=null) {
					if (aggSimData==null){
						aggSimData=new AggSimilarityData(r, lx);
						list.add(aggSimData);
						dataMap.put(key, aggSimData);
					}else
						aggSimData.setTotal(aggSimData.getTotal()+lx);
				}
			}
			AggSimilarityData[] sresults=(AggSimilarityData[])list.toArray(new AggSimilarityData[list.size()]);
			Arrays.sort(sresults, LogSimilarityAggCaseTask.similarityCompare);
			for(int i=0;i<sresults.length;i++){
				result.addSimilarityResult(sresults[i]);
			}

	}

	/**
	 * Adds one AggTimeSimilarityResult for each frame under the frame type key, summing counts by
	 * short key as the global list does. It returns without changes for null or empty results, so
	 * only a call with results sets the default frame key.
	 */
	public static void addTimeFrameResults(
			AggSimilarityResult result, 
			LogAggregationConf conf, 
			String key, 
			TimeFrameAggregatorResult[] results, 
			AggregationManager mgr,
			HashMap bucketsMap){
		if (results==null||results.length<=0)return;

		for (int i = 0; i < results.length; i++) {
			HashMap dataMap=new HashMap();
			AggTimeSimilarityResult timeResult=new AggTimeSimilarityResult(result.getId());
			timeResult.setStartTime(results[i].getStartTime());
			timeResult.setEndTime(results[i].getEndTime());
			SimilarityAggregationResult cresult=mgr.getSimilarityResult(results[i]);
			String[] keys= (cresult==null)? new String[0]: cresult.getResultDataKeys();
			ArrayList list=new ArrayList();
			for(int z=0; z<keys.length;z++){

				String resultKey=keys[z];
				AggregationResultData data=cresult.getResultData(resultKey);
				SimilarityResultsBucket r=(SimilarityResultsBucket)data.getResultParameter("SIMILARITY_RESULT");
				
				//the bucket may be missing from the global map
				r=(SimilarityResultsBucket)bucketsMap.get(r.getSimilarityKey());
				if(r!=null){
					resultKey=r.getShortKey();
					if (resultKey==null)
						System.out.println("no key found");
					Long lx=(Long)data.getResultParameter("TOTAL_MATCH_LONG");
					AggSimilarityData aggSimData=(AggSimilarityData)dataMap.get(resultKey);
					if (r!=null && lx!=null) {
						if (aggSimData==null){
							aggSimData=new AggSimilarityData(r, lx);
							list.add(aggSimData);
							dataMap.put(resultKey, aggSimData);
						}else
							aggSimData.setTotal(aggSimData.getTotal()+lx);
					}
				}
			}
			AggSimilarityData[] kresults=(AggSimilarityData[])list.toArray(new AggSimilarityData[list.size()]);
			Arrays.sort(kresults, LogSimilarityAggCaseTask.similarityCompare);
			for(int j=0;j<kresults.length;j++){
				timeResult.addSimilarityResult(kresults[j]);
			}
			result.addFrameCaseResult(key, timeResult);

		}
		result.setDefaultFrameKey(key);
	}



	/**
	 * Joins the log id with "_" plus each data filter; log id "L1" with filters "a" and "b" gives
	 * "L1_a_b". Returns null when the task is not used in merge or when there is no conf.
	 */
	public String getMergeKey() {

		if (isUseInMerge()) {
			LogAggregationConf conf=(LogAggregationConf)getConf();
			String result=conf==null?null:conf.getLogId();
			if(conf!=null && conf.getDataFilters()!=null){
				String[] filters=conf.getDataFilters();
				StringBuffer filtersKey=new StringBuffer();
				for(int i=0;i<filters.length;i++)
					filtersKey.append("_"+filters[i]);
				if(filtersKey.length()>0)
					result+=filtersKey;
			}
			return result;
		}
		return null;
	}

	public AggCaseTask mergeTasks(AggCaseTask task) {
		// This task is wrapped in a MergeLogAggCaseTask and the other task is appended to it.
		MergeLogAggCaseTask result= new MergeLogAggCaseTask(this);
		result.appendAggCaseTask(task);
		return result;
	}


	static class SimilarityComparator implements Comparator, Serializable{
		private static final long serialVersionUID = 2985490588296639776L;
		public int compare(Object o1, Object o2) {
			// The same reference counts as equal, and a null sorts after any non-null.
			if (o1==o2)return(0);
			if (o1==null)
				return (1);
			else if (o2==null)
				return (-1);
			AggSimilarityData result1=(AggSimilarityData)o1;
			AggSimilarityData result2=(AggSimilarityData)o2;
			// Subtracting the first total from the second gives a descending order.
			long diff=result2.getTotal()-result1.getTotal();
			return ((diff < 0) ? -1 : (diff == 0) ? 0 : 1);
		}

	}


	static class SimilarityPrintComparator implements Comparator, Serializable{
		private static final long serialVersionUID = 8088373493084419878L;
		public int compare(Object o1, Object o2) {
			if (o1==o2)return(0);
			if (o1==null)
				return (1);
			else if (o2==null)
				return (-1);
			AggSimilarityData result1=(AggSimilarityData)o1;
			AggSimilarityData result2=(AggSimilarityData)o2;
			long diff=0;

			String source1Name=null;
			String source1Id=null;
			if(result1.getSourceUnit()!=null && result1.getSourceUnit().getReport()!=null){
				source1Name=result1.getSourceUnit().getReport().getReportName();
				source1Id=result1.getSourceUnit().getReport().getId();
			}
			String source2Name=null;
			String source2Id=null;
			if(result2.getSourceUnit()!=null && result2.getSourceUnit().getReport()!=null){
				source2Name=result2.getSourceUnit().getReport().getReportName();
				source2Id=result2.getSourceUnit().getReport().getId();
			}
			// Source ordering applies only when both report names are present; otherwise the
			// totals decide.
			if ((source1Name != null) && (source2Name != null)) {
				diff = source1Name.compareTo(source2Name);
				if (diff == 0)
					diff = source1Id
					.compareTo(source2Id);
			}
			int result=((diff < 0) ? -1 : (diff == 0) ? 0 : 1);
			if(result==0){
				long diff1 = result2.getTotal() - result1.getTotal();
				result= ((diff1 < 0) ? -1 : (diff1 == 0) ? 0 : 1);
			}
			return result;
		}

	}

}
