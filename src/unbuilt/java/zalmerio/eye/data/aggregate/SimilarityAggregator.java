/*
 * Groups log records into similarity buckets and counts how many records fall under each bucket's
 * key. init sets up the computation, a shared result store with the configured threshold, and a
 * query holding the include and exclude columns and the log browsing manager. aggregateResult adds
 * each record to that store and counts it under the first bucket returned. Each matched bucket
 * updates a single similarity result info object, which createResult attaches to every result it
 * builds. mergeResults combines results key by key, and createResult must run before
 * aggregateResult because the result field starts null.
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

public class SimilarityAggregator extends AbstractLogAggregator {


	public final static String SIMILARITY_AGGREGATOR_TYPE = "SIMILARITY_AGGREGATOR";

	public final static String TOTAL_MATCH_LONG = "TOTAL_MATCH_LONG";
	
	public final static String SIMILARITY_RESULT = "SIMILARITY_RESULT";

	
	public final static String TOTAL_TIME_INSPECTED_LONG = "TOTAL_TIME_INSPECTED_LONG";
	public final static String STRAT_TIME_INSPECTED_LONG = "STRAT_TIME_INSPECTED_LONG";
	public final static String END_TIME_INSPECTED_LONG = "END_TIME_INSPECTED_LONG";
	
	
	public static final String DISTRIBUTION_PER_HOUR_DATA = "AVARAGE_PER_HOUR_DATA";

	protected SimilarityAggregationResult similarityResult = null;

	
	protected SimilarityAggConf similarityConf = null;

	protected LogRecordsSimilarityComputation similarityComputation = null;
	
	protected  SimilarityResults similarityResults = null;
	
	
	protected LogRecordsSimilarityQueryInfo queryInfo = null;
	
	/**
	 * Created once with the aggregator; the same instance is attached again on every reset.
	 */
	protected SimilarityResultInfo similarityResultInfo =  new LogRecordSimilarityResultInfo();
	
	/**
	 * Counts every call to aggregateResult, including calls with a null record or before a query
	 * exists.
	 */
	protected int counter = 0;
		
	 

	@Override
	public void   init(LogAggregationConf conf) {

		super.init(conf);

		
		

		similarityConf =  conf.getSimilarityConf();

		similarityComputation = new LogRecordsSimilarityComputation();
		
		similarityResults = new SimilarityResults();
		
		// The configured threshold goes to the shared result store that every record is added to.
		similarityResults.setThreshold(  similarityConf.getThreshold());
		
		queryInfo = new LogRecordsSimilarityQueryInfo();
		
		queryInfo.setIncludeColumns(similarityConf.getIncludeColumns());
		queryInfo.setExcludeColumns(similarityConf.getExcludeColumns());
		
		
		try {

			// An external manager from the configuration wins over a lookup by log id; if the
			// lookup fails, the error is only logged and the query gets no manager.
			LogBrowsingManager lbm = 	conf.getExternalLbm() != null ? conf.getExternalLbm() : SiteManagment.getInstance().getLogBrowserManager(getLogId(), false, false,true);

			queryInfo.setLbm(lbm);
			
		}catch (Exception e) {
			log.error("Failed to init aggregation", e);
		}

	}

	
	@Override
	public void   init() {

		super.init();

		if (lbm!=null) {
			try {
				// Rewinds the linear data source so a new pass starts at the first record; a
				// failure is logged and initialisation carries on.
				lbm.getLinearDataBuilder().getLinearDataSource().goStart();
			}catch (Exception e) {
				log.error("Failed to init log browsing manager in filter aggregator",e);
			}

		}


	}
	

	@Override
	public void aggregateResult(Record record, AggregationInfo info) {

		counter ++;
		
		
		// queryInfo stays null until init(conf) runs, so records that arrive before then only
		// raise counter.
		if (queryInfo!=null && record!=null) {
			
			
			
			// Every record goes into the same result store, so buckets build up over the whole
			// pass; only the returned array decides where this record is counted.
			SimilarityResultsBucket[] buckets = similarityComputation.addToSimilarityResults(record, similarityResults, queryInfo);
			
			SimilarityResultsBucket[] allBuckets = similarityResults.getBuckets();
			
			// When at least one bucket comes back, the first one is used.
			SimilarityResultsBucket bucket = buckets != null && buckets.length > 0 ?  buckets[0] : null; 
						 
						
			// A null or empty array leaves the record uncounted under any key.
			if (bucket!=null) {
							
				
							
							// Records are counted under the bucket's similarity key, so buckets
							// with equal keys share one entry.
							String key = bucket.getSimilarityKey();
								
								AggregationResultData data = getFilterResult().getResultData(key);
								
								if (data==null) {
									SimilarityAggregationResult result = getFilterResult();
									data = new AggregationResultData();
									result.put(key, data);
								}
								
																
								updateResultDataForMatch(data, record,bucket);
								
								
								// The matched bucket writes into the shared info object that
								// createResult attaches to the result.
								bucket.updateSimilarityResultInfo(similarityResultInfo);
								
								
							

							
				
								

			
		}
		
			
		}

	}

	/**
	 * Increments the key's match count from zero when unset and stores this bucket, replacing any
	 * earlier bucket for the key.
	 */
	protected void updateResultDataForMatch(AggregationResultData data, Record record, SimilarityResultsBucket bucket) {

		Long totalCount = (Long) data.getResultParameter(TOTAL_MATCH_LONG);

		if (totalCount==null) {
			totalCount = 0L;
		}

		totalCount++;

		data.addResultParameter(TOTAL_MATCH_LONG, totalCount);
		
		data.addResultParameter(SIMILARITY_RESULT, bucket);
		


	}


	/**
	 * Merges one key's data: counts add, with missing counts taken as zero, e.g. 4 and 1 give 5.
	 * The bucket already stored is kept, and the other side's bucket is taken only when none is
	 * stored yet.
	 */
	protected void appendResultData(AggregationResultData data, AggregationResultData origData) {




		Long totalCount = (Long) data.getResultParameter(TOTAL_MATCH_LONG);

		if (totalCount==null) {
			totalCount = 0L;
		}

		Long total2Count = (Long) origData.getResultParameter(TOTAL_MATCH_LONG);

		if (total2Count==null) {
			total2Count = 0L;
		}

		totalCount += total2Count;

		data.addResultParameter(TOTAL_MATCH_LONG, totalCount);
		
		
		SimilarityResultsBucket bucket = (SimilarityResultsBucket) data.getResultParameter(SIMILARITY_RESULT);
		SimilarityResultsBucket origBucket = (SimilarityResultsBucket) origData.getResultParameter(SIMILARITY_RESULT);
		
		
		if (bucket==null && origBucket!=null) {
			data.addResultParameter(SIMILARITY_RESULT, origBucket);
		}
		

	}



	/**
	 * Seeds a data entry with zero counts and an empty per-hour map.
	 */
	protected AggregationResultData initResultWithParams(AggregationResultData data) {


		data.addResultParameter(TOTAL_MATCH_LONG, 0L);
		
		data.addResultParameter(TOTAL_TIME_INSPECTED_LONG, 0L);

		data.addResultParameter(DISTRIBUTION_PER_HOUR_DATA , new HashMap<Long,Long>());


		return data;

	}



	@Override
	public void createResult() {

		similarityResult = createEmptyResult();

		similarityResult.setSimilarityResultInfo(similarityResultInfo);

		this.result = similarityResult;

	}

	public SimilarityAggregationResult createEmptyResult() {

		SimilarityAggregationResult result = new SimilarityAggregationResult(getKey());		

		initResultWithParams(result);


		return result;
	}


	protected void initResultWithParams(FilterAggregationResult result) {


	}


	@Override
	public AggregationResult mergeResults(AggregationResult[] results) {

		// Merged per-key entries start bare and rely on appendResultData's null-as-zero handling.
		// Unlike createResult, this path attaches no similarity result info to the merged result.
		SimilarityAggregationResult result = createEmptyResult();

		SimilarityAggregationResult similarityResult;
		AggregationResultData data;
		String[] keys;

		for (int j=0;j<results.length;j++) {

			// Every input is cast to SimilarityAggregationResult without a check.
			similarityResult = (SimilarityAggregationResult) results[j];

			keys = similarityResult.getResultDataKeys();


			for (int i=0;i<keys.length;i++) {

				data = similarityResult.getResultData(keys[i]);

				if (data!=null) {

					AggregationResultData resultData = result.getResultData(keys[i]);

					if (resultData==null) {

						resultData = new AggregationResultData();

						result.put(keys[i], resultData);

					}

					appendResultData(resultData, data);


				}

			}


		}


		return result;
	}


	@Override
	public void resetResult() {
		// Reset replaces the result with a fresh empty one instead of clearing it, so a result
		// handed out earlier keeps its data.
		createResult();

	}

	public SimilarityAggregationResult getFilterResult() {
		return similarityResult;
	}


	@Override
	public String getKey() {
		return SIMILARITY_AGGREGATOR_TYPE;
	}

	

}
