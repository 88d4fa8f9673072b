/*
 * Counts log records by the knowledge results they trigger. Each record is loaded into one reused
 * knowledge request and run through a processor created lazily. Every result that qualifies is
 * counted under its key in a KnowledgeAggregationResult. init(conf) builds the request from the
 * log browsing manager, and createResult must run before aggregateResult because the result field
 * starts null. Per key the data holds a match count and the latest result; mergeResults combines
 * results key by key, adding counts and folding messages together. After dispose the request is
 * null, so later aggregateResult calls do nothing.
 */
package zalmerio.eye.data.aggregate;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.aggregate.admin.KnowledgeAggConf;
import zalmerio.eye.data.aggregate.admin.LogAggregationConf;
import zalmerio.eye.knowledge.KnowledgeResponse;
import zalmerio.eye.knowledge.common.KnowledgeDataProcessing;
import zalmerio.eye.knowledge.common.KnowledgeDataRequest;
import zalmerio.eye.knowledge.common.KnowledgeHelper;
import zalmerio.eye.knowledge.common.KnowledgeRequestMetaData;
import zalmerio.eye.knowledge.common.KnowledgeResponseData;
import zalmerio.eye.knowledge.common.KnowledgeResult;
import zalmerio.eye.knowledge.helpers.KnowledgeLogHelper;

public class KnowledgeAggregator extends AbstractLogAggregator {


	public final static String KNWOLEDGE_AGGREGATOR_TYPE = "KNWOLEDGE_AGGREGATOR";

	public final static String TOTAL_MATCH_LONG = "TOTAL_MATCH_LONG";
	
	public final static String KNOWLEDGE_RESULT = "KNOWLEDGE_RESULT";

	
	public final static String TOTAL_TIME_INSPECTED_LONG = "TOTAL_TIME_INSPECTED_LONG";
	public final static String STRAT_TIME_INSPECTED_LONG = "STRAT_TIME_INSPECTED_LONG";
	public final static String END_TIME_INSPECTED_LONG = "END_TIME_INSPECTED_LONG";
	
	
	public static final String DISTRIBUTION_PER_HOUR_DATA = "AVARAGE_PER_HOUR_DATA";

	protected KnowledgeAggregationResult knowledgeResult = null;

	protected KnowledgeDataRequest req = null;
	protected KnowledgeAggConf knowledgeConf = null;

	protected KnowledgeDataProcessing process = null;


	@Override
	public void   init(LogAggregationConf conf) {

		super.init(conf);

		knowledgeConf =  conf.getKnowledgeConf();


		try {

			// An external manager from the configuration wins over a lookup by log id. This local
			// manager only feeds the request metadata below; if it is null no request is built,
			// and aggregateResult then skips every record.
			LogBrowsingManager lbm = 	conf.getExternalLbm() != null ? conf.getExternalLbm() : SiteManagment.getInstance().getLogBrowserManager(getLogId(), false, false,true);

			if (lbm!=null) {

				req = new KnowledgeDataRequest();

				KnowledgeRequestMetaData meta = KnowledgeLogHelper.createMetaData(lbm);

				req.setRequestMetData(meta);

				req.setAddUnknownInfo(knowledgeConf.isAddUnknownResults());
				req.setAddMessages(knowledgeConf.isAddMessages());

			}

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



		if (req!=null && record!=null) {



			// The same request object serves every record, so the previous record's data is
			// cleared before this record's data is filled in.
			req.clearData();

			KnowledgeLogHelper.upadteRequestData(req, lbm, record);


			// The processor is built once, on the first record, and initialised with the request
			// as it stands at that moment.
			if (process==null) {
				process = new KnowledgeDataProcessing();
				process.init(req);	
			}

			

			KnowledgeResponse res = process.processRequest(req, status);

			

			KnowledgeResponseData[] dataArr = res.getAllResultsData();



			if (dataArr!=null && dataArr.length >0) {

				// Only the first response data entry is read; results in any further entries are
				// ignored.
				KnowledgeResult[] results = dataArr[0].getAllResponseData();

				// Unless all results are to be shown, results are ordered by the helper's
				// comparator, so when several results share a key, the one sorted first is the one
				// counted for this record.
				if (knowledgeConf!=null && !knowledgeConf.isShowAllResults() && results.length>1) {

					Arrays.sort(results, KnowledgeHelper.knowledgeResultComparator);
				}

				// Keys already counted for this record; a key is counted at most once per record
				// even when several results carry it.
				HashSet set = new HashSet();
				KnowledgeResult tmp = null;
				for (int i=0;i<results.length;i++) {

					tmp = results[i];
					String key = tmp.getKey();

					if (key!=null && !set.contains(key)) {
						
						// Results below the configured risk level are skipped without marking
						// their key, e.g. with level 5 a result at 3 is ignored and one at 5 is
						// counted.
						if (tmp.getRiskLevel()>=knowledgeConf.getRiskLevel()) {
							
						
						
						

						if (problemsRepository!=null) {

							// The repository may replace the result or return null to drop it; a
							// dropped result leaves its key unmarked, so a later result with the
							// same key can still be counted.
							tmp =  (KnowledgeResult) problemsRepository.updateObjectByRepository(tmp);

							if (tmp==null) {continue;}

						}


						set.add(key);

						// Per-key data is created the first time a key is seen in the current
						// result.
						AggregationResultData data = getFilterResult().getResultData(key);

						if (data==null) {
							KnowledgeAggregationResult result = getFilterResult();
							data = new AggregationResultData();
							result.put(key, data);
						}



						updateResultDataForMatch(data, record, tmp);
						
						if (info!=null) {
							
							// Confidence level 10 marks the record as aggregated to a filter; any
							// other level marks it as aggregated to knowledge.
							if (tmp.getConfidenceLevel()==10) {
								
								info.setAggregatedToFilter(true);
								
							}else {
								info.setAggregatedToKnowledge(true);
								
							}
							
						}
						
						
						} //if risk level >= preferred filter level
						
					}//if valid data

				}




			}//found data







		}


	}

	/**
	 * Increments the key's match count, starting from zero when unset (null becomes 1, 1 becomes
	 * 2), and overwrites the stored result, so each key keeps only its latest matching result.
	 */
	protected void updateResultDataForMatch(AggregationResultData data, Record record, KnowledgeResult result) {

		Long totalCount = (Long) data.getResultParameter(TOTAL_MATCH_LONG);

		if (totalCount==null) {
			totalCount = 0L;
		}

		totalCount++;

		data.addResultParameter(TOTAL_MATCH_LONG, totalCount);

		data.addResultParameter(KNOWLEDGE_RESULT, result);


	}


	/**
	 * Folds one key's data from another result into merged data: counts add, e.g. 3 and 2 give 5,
	 * and a missing count counts as zero. The first non-null result is kept; when both sides hold
	 * one, the other side's messages are added into the kept result object itself.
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
		
		KnowledgeResult knowResult = (KnowledgeResult) data.getResultParameter(KNOWLEDGE_RESULT);
		KnowledgeResult origKnowResult = (KnowledgeResult) origData.getResultParameter(KNOWLEDGE_RESULT);
		
		
		
		if (knowResult==null) {
			
			if (origKnowResult!=null) {
				
				data.addResultParameter(KNOWLEDGE_RESULT, origKnowResult);
			}
			
			
		}else {
			
			if (origKnowResult!=null)
			knowResult.addMessages(origKnowResult.getMessages(), true);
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

		knowledgeResult = createEmptyResult();

		this.result = knowledgeResult;

	}

	public KnowledgeAggregationResult createEmptyResult() {

		KnowledgeAggregationResult result = new KnowledgeAggregationResult(getKey());		

		initResultWithParams(result);


		return result;
	}


	protected void initResultWithParams(FilterAggregationResult result) {


	}


	@Override
	public AggregationResult mergeResults(AggregationResult[] results) {

		// Per-key entries in the merged result start bare, and appendResultData's null-as-zero
		// handling supplies their starting values.
		KnowledgeAggregationResult result = createEmptyResult();

		KnowledgeAggregationResult knowResult;
		AggregationResultData data;
		String[] keys;

		for (int j=0;j<results.length;j++) {

			// Every input is cast to KnowledgeAggregationResult without a check.
			knowResult = (KnowledgeAggregationResult) results[j];

			keys = knowResult.getResultDataKeys();


			for (int i=0;i<keys.length;i++) {

				data = knowResult.getResultData(keys[i]);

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

	public KnowledgeAggregationResult getFilterResult() {
		return knowledgeResult;
	}


	@Override
	public String getKey() {
		return KNWOLEDGE_AGGREGATOR_TYPE;
	}

	@Override
	public void dispose() {

		super.dispose();

		// With the request cleared, aggregateResult skips every later record; the processor is
		// disposed and dropped.
		req = null;

		if (process!=null) {
			process.dispose();
			process = null;
		}
	}



}
