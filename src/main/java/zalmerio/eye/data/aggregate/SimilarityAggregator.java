/*
 * Groups log records by similarity and counts how many records fall into each group. init(conf)
 * prepares a LogRecordsSimilarityComputation, a SimilarityResults holder with the configured
 * threshold, and query info with the included and excluded columns and the log's browsing manager.
 * aggregateResult hands each record to the computation and counts it under the similarity key of
 * the first bucket returned. createResult attaches one shared SimilarityResultInfo that every
 * matched bucket updates, and mergeResults sums counts per key into a fresh result.
 */
package zalmerio.eye.data.aggregate;

import java.util.HashMap;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.aggregate.admin.LogAggregationConf;
import zalmerio.eye.data.aggregate.admin.SimilarityAggConf;
import zalmerio.eye.data.util.similarity.records.LogRecordSimilarityResultInfo;
import zalmerio.eye.data.util.similarity.records.LogRecordsSimilarityComputation;
import zalmerio.eye.data.util.similarity.records.LogRecordsSimilarityQueryInfo;
import zalmerio.eye.data.util.similarity.result.SimilarityResultInfo;
import zalmerio.eye.data.util.similarity.result.SimilarityResults;
import zalmerio.eye.data.util.similarity.result.SimilarityResultsBucket;

public class SimilarityAggregator extends AbstractLogAggregator{

	
	public static final String SIMILARITY_AGGREGATOR_TYPE = "SIMILARITY_AGGREGATOR";
	public static final String TOTAL_MATCH_LONG = "TOTAL_MATCH_LONG";
	public static final String SIMILARITY_RESULT = "SIMILARITY_RESULT";
	public static final String TOTAL_TIME_INSPECTED_LONG = "TOTAL_TIME_INSPECTED_LONG";
	public static final String STRAT_TIME_INSPECTED_LONG = "STRAT_TIME_INSPECTED_LONG";
	public static final String END_TIME_INSPECTED_LONG = "END_TIME_INSPECTED_LONG";
	public static final String DISTRIBUTION_PER_HOUR_DATA = "AVARAGE_PER_HOUR_DATA";
		
	/**
	 * Same object as the inherited result after createResult, which must run before records
	 * arrive.
	 */
	protected SimilarityAggregationResult similarityResult = null;
	protected SimilarityAggConf similarityConf = null;
	protected LogRecordsSimilarityComputation similarityComputation = null;
	/**
	 * Passed to every addToSimilarityResults call and never replaced after init(conf), not even by
	 * resetResult.
	 */
	protected SimilarityResults similarityResults = null;
	protected LogRecordsSimilarityQueryInfo queryInfo = null;
	/**
	 * One instance for the aggregator's lifetime: every result from createResult, including after
	 * resetResult, points at it, and each matched bucket updates it.
	 */
	protected SimilarityResultInfo similarityResultInfo = new LogRecordSimilarityResultInfo();
	/**
	 * Incremented on every aggregateResult call, including calls with a null record.
	 */
	protected int counter = 0;
	
	public void init(LogAggregationConf conf){
		super.init(conf);
		this.similarityConf = conf.getSimilarityConf();
		this.similarityComputation = new LogRecordsSimilarityComputation();
		this.similarityResults = new SimilarityResults();
		// The configuration must carry similarity settings; they are read here without a null
		// check.
		this.similarityResults.setThreshold(similarityConf.getThreshold());
		this.queryInfo = new LogRecordsSimilarityQueryInfo();
		this.queryInfo.setIncludeColumns(this.similarityConf.getIncludeColumns());
		this.queryInfo.setExcludeColumns(this.similarityConf.getExcludeColumns());
		 try{
		    	// An external browsing manager wins over a lookup by log id; a failed lookup is
		    	// logged and the query info keeps no manager.
		    	LogBrowsingManager lbm = conf.getExternalLbm() != null ? conf.getExternalLbm() :  SiteManagment.getInstance().getLogBrowserManager(this.getLogId(),false,false,true);
		    	this.queryInfo.setLbm(lbm);
		 }catch(Exception e){
		    	log.error("Failed to init aggregation",e);
		 }
	}
	
	
	@Override
	public void init(){
		super.init();
		if(this.lbm != null){
			try{
				this.lbm.getLinearDataBuilder().getLinearDataSource().goStart();
			}catch(Exception e){
				log.error("Failed to init log browsing manager in filter aggregator",e);
			}
		}
	}
	
	public void aggregateResult(Record record,AggregationInfo info) {
		counter++;
		// queryInfo is null only before init(conf), so records arriving earlier are ignored.
		if(queryInfo == null || record == null){
			return;
		}	
		
		
		SimilarityResultsBucket[] buckets = this.similarityComputation.addToSimilarityResults(record,similarityResults, this.queryInfo);
		if(this.similarityResults.getBuckets() != null ){
		
		}
		SimilarityResultsBucket bucket = null;
		// A bucket is used when at least one is returned, then the first.
		if(buckets != null && buckets.length > 0){
			bucket = buckets[0];
		}
		
		if(bucket != null){			
			// The bucket's similarity key names the entry, so records placed in the same bucket
			// share one count.
			String key = bucket.getSimilarityKey();
			AggregationResultData data = this.getFilterResult().getResultData(key);
			if(data == null){
				SimilarityAggregationResult result = this.getFilterResult();
				data = new AggregationResultData();
				result.put(key, data);
			}
			updateResultDataForMatch(data,record,bucket);
			bucket.updateSimilarityResultInfo(this.similarityResultInfo);
		}
	}

	/**
	 * Adds one to the entry's count, starting from 0 when missing, and stores this bucket in place
	 * of any earlier one.
	 */
	protected void updateResultDataForMatch(AggregationResultData data,Record record, SimilarityResultsBucket bucket){		
		Long totalCount = (Long)data.getResultParameter(SimilarityAggregator.TOTAL_MATCH_LONG);
		if(totalCount == null)
			totalCount = new Long(0);
		totalCount = new Long(totalCount.longValue() + 1);
		data.addResultParameter(SimilarityAggregator.TOTAL_MATCH_LONG,totalCount);
		data.addResultParameter(SimilarityAggregator.SIMILARITY_RESULT,bucket);		
	}
	
	
	/**
	 * Sums counts, e.g. 2 and 5 give 7, and keeps data's bucket if it has one, otherwise takes
	 * origData's; buckets are never combined.
	 */
	protected void appendResultData(AggregationResultData data,AggregationResultData origData){		
		Long totalCount = (Long)data.getResultParameter(SimilarityAggregator.TOTAL_MATCH_LONG);		
		if(totalCount == null)
			totalCount = new Long(0);
		Long total2Count = (Long)origData.getResultParameter(SimilarityAggregator.TOTAL_MATCH_LONG);
		if(total2Count == null)
			total2Count = new Long(0);
		
		totalCount =  new Long(totalCount.longValue() + total2Count.longValue());		
		data.addResultParameter(SimilarityAggregator.TOTAL_MATCH_LONG,totalCount);		

		SimilarityResultsBucket bucket = (SimilarityResultsBucket)data.getResultParameter(SimilarityAggregator.SIMILARITY_RESULT);
		SimilarityResultsBucket origBucket = (SimilarityResultsBucket)origData.getResultParameter(SimilarityAggregator.SIMILARITY_RESULT);
		if(bucket == null){
			if(origBucket != null){
				data.addResultParameter(SimilarityAggregator.SIMILARITY_RESULT,origBucket);
			}
		}
	}
	
	
	protected AggregationResultData initResultWithParams(AggregationResultData data){
		data.addResultParameter(SimilarityAggregator.TOTAL_MATCH_LONG,new Long(0));
		data.addResultParameter(SimilarityAggregator.TOTAL_TIME_INSPECTED_LONG,new Long(0));
		data.addResultParameter(SimilarityAggregator.DISTRIBUTION_PER_HOUR_DATA,new HashMap());				
		return data;
	}
	
	
	public void createResult() {
		this.similarityResult = createEmptyResult();
		this.similarityResult.setSimilarityResultInfo(similarityResultInfo);
		this.result =  similarityResult;		
	}
	
	public SimilarityAggregationResult createEmptyResult(){
		SimilarityAggregationResult result = new SimilarityAggregationResult(this.getKey());
		initResultWithParams(result);
		return result;
	}
	
	protected void initResultWithParams(FilterAggregationResult result){
	}
	
	public AggregationResult mergeResults(AggregationResult[] results) {
		// The merged result starts empty and gets no SimilarityResultInfo, since only createResult
		// attaches one; each input must be a SimilarityAggregationResult.
		SimilarityAggregationResult result = this.createEmptyResult();
		SimilarityAggregationResult similarityResult = null;
		for(int j = 0 ; j < results.length; j++){		
			similarityResult = (SimilarityAggregationResult)results[j];
			String[] keys = similarityResult.getResultDataKeys();
			for(int i = 0 ; i < keys.length; i++){
				AggregationResultData data = similarityResult.getResultData(keys[i]);				
				if(data != null){
					AggregationResultData resultData = result.getResultData(keys[i]);
					if(resultData == null){
						resultData = new AggregationResultData();
						result.put(keys[i],resultData);
					}					
					appendResultData(resultData,data);				
				}
			}
		}
		
		return result;
	}

	public void resetResult() {		
		createResult();
	}
	
	
	public SimilarityAggregationResult getFilterResult(){
		return this.similarityResult;
	}

	public String getKey() {
		return SIMILARITY_AGGREGATOR_TYPE;
	}


	
}
