/*
 * Turns each log record into knowledge-base findings and counts them per finding key. init(conf)
 * builds one KnowledgeDataRequest from the log's browsing manager and the knowledge settings, and
 * init() moves the inherited manager's data source to its start. aggregateResult refills that
 * request for each record and runs it through a KnowledgeDataProcessing created on first use. It
 * then adds one match per distinct qualifying key to the KnowledgeAggregationResult made by
 * createResult. mergeResults sums counts per key into a fresh result, and dispose drops the
 * request so later records are ignored.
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

public class KnowledgeAggregator extends AbstractLogAggregator{

	
	/**
	 * Returned by getKey and used as the type of every result this class creates.
	 */
	public static final String KNWOLEDGE_AGGREGATOR_TYPE = "KNWOLEDGE_AGGREGATOR";
	/**
	 * Parameter names for each per-key AggregationResultData; records write TOTAL_MATCH_LONG and
	 * KNOWLEDGE_RESULT, while the time and distribution keys only get starting values in
	 * initResultWithParams.
	 */
	public static final String TOTAL_MATCH_LONG = "TOTAL_MATCH_LONG";
	public static final String KNOWLEDGE_RESULT = "KNOWLEDGE_RESULT";
	public static final String TOTAL_TIME_INSPECTED_LONG = "TOTAL_TIME_INSPECTED_LONG";
	public static final String STRAT_TIME_INSPECTED_LONG = "STRAT_TIME_INSPECTED_LONG";
	public static final String END_TIME_INSPECTED_LONG = "END_TIME_INSPECTED_LONG";
	public static final String DISTRIBUTION_PER_HOUR_DATA = "AVARAGE_PER_HOUR_DATA";

	/**
	 * Same object as the inherited result after createResult; aggregateResult writes into it
	 * through getFilterResult, so createResult must run before the first record.
	 */
	protected KnowledgeAggregationResult knowledgeResult = null;
	/**
	 * Built once in init(conf) and refilled for every record; it stays null if no browsing manager
	 * was found or init failed, which makes aggregateResult return at once.
	 */
	protected KnowledgeDataRequest req = null;
	protected KnowledgeAggConf knowledgeConf = null;
	/**
	 * Created on the first aggregated record, after the request holds that record's data, and
	 * reused for every later record.
	 */
	protected KnowledgeDataProcessing process = null;
		
	@Override
	public void init(LogAggregationConf conf){
		super.init(conf);
		knowledgeConf = conf.getKnowledgeConf();
	    try{
	    	// An externally supplied browsing manager wins over a lookup by log id; any exception
	    	// in this block is only logged and leaves req null.
	    	LogBrowsingManager lbm = conf.getExternalLbm() != null ? conf.getExternalLbm() :  SiteManagment.getInstance().getLogBrowserManager(this.getLogId(),false,false,true);
	    	if(lbm != null){	    	
		    	req = new KnowledgeDataRequest();
				KnowledgeRequestMetaData meta = KnowledgeLogHelper.createMetaData(lbm);
				req.setRequestMetData(meta);
				// Both flags are copied into the request once here, so later changes to
				// knowledgeConf don't reach it.
				req.setAddUnknownInfo(this.knowledgeConf.isAddUnknownResults());
				req.setAddMessages(this.knowledgeConf.isAddMessages());
	    	}
	    	
	    }catch(Exception e){
	    	log.error("Failed to init aggregation",e);
	    }
	}
	
	
	@Override
	public void init(){
		super.init();
		// this.lbm is the inherited manager, not the local one from init(conf); a failure here is
		// only logged and init carries on.
		if(this.lbm != null){
			try{
				this.lbm.getLinearDataBuilder().getLinearDataSource().goStart();
			}catch(Exception e){
				log.error("Failed to init log browsing manager in filter aggregator",e);
			}
		}
	}
	
	public void aggregateResult(Record record,AggregationInfo info) {
		if(req == null || record == null){
			return;
		}	
		// The one request object is reused, so the previous record's data must be cleared before
		// this record's data is loaded.
		this.req.clearData();	
		KnowledgeLogHelper.upadteRequestData(this.req, this.lbm, record);
				
		if(process == null)
		{
			process = new KnowledgeDataProcessing();
			this.process.init(this.req);
		}
		
		
		// Only the first response data entry is inspected; any further entries are ignored.
		KnowledgeResponse res = this.process.processRequest(req,this.status);
		KnowledgeResponseData[] dataArr = res.getAllResultsData();
		if(dataArr != null && dataArr.length > 0){
			KnowledgeResult[] results = dataArr[0].getAllResponseData();
			// The loop below keeps only the first result seen per key, so when not all results are
			// shown this sort decides which result wins for a repeated key; with show-all on, the
			// processor's order is kept.
			if(knowledgeConf != null && !knowledgeConf.isShowAllResults() && results.length > 1){
				Arrays.sort(results, KnowledgeHelper.knowledgeResultComparator);
			}
			// Keys already counted for this record, so one record adds at most one match per key
			// even when several results share it.
			HashSet set = new HashSet();
			KnowledgeResult tmp = null;
			for(int i = 0 ; i < results.length; i++){	
				tmp = results[i];
				String key = tmp.getKey();
				if(key == null)
					continue;
				if(!set.contains(key)){
					// With no configuration every result qualifies; otherwise, with a configured
					// risk level of 3 for example, a level 2 result is dropped and level 3 or
					// above is kept.
					if(knowledgeConf == null || tmp.getRiskLevel() >= knowledgeConf.getRiskLevel() ){
						if(this.problemsRepository != null){
							// The repository may replace the result; a null return drops it
							// without marking the key as seen, so a later result with the same key
							// can still be counted.
							tmp = (KnowledgeResult)this.problemsRepository.updateObjectByRepository(tmp);
							if(tmp == null){
								continue;
							}
						}
						set.add(key);
						AggregationResultData data = this.getFilterResult().getResultData(key);
						if(data == null){
							KnowledgeAggregationResult result = this.getFilterResult();
							data = new AggregationResultData();
							result.put(key, data);
						}
						updateResultDataForMatch(data,record,tmp);
						// A confidence level of exactly 10 flags the record as a filter hit and
						// any other level as a knowledge hit; different results of one record can
						// set both flags.
						if(info != null){
							if(tmp.getConfidenceLevel() == 10)
								info.setAggregatedToFilter(true);
							else
								info.setAggregatedToKnowledge(true);
						}
					}
				}
			}
		}
				
		
			
		
	}

	/**
	 * Adds one to the key's match count, starting from 0 when missing, and overwrites the stored
	 * result, so the entry shows the latest match.
	 */
	protected void updateResultDataForMatch(AggregationResultData data,Record record, KnowledgeResult result){
		Long totalCount = (Long)data.getResultParameter(KnowledgeAggregator.TOTAL_MATCH_LONG);
		if(totalCount == null)
			totalCount = new Long(0);
		totalCount = new Long(totalCount.longValue() + 1);			
		data.addResultParameter(KnowledgeAggregator.TOTAL_MATCH_LONG,totalCount);		
		data.addResultParameter(KnowledgeAggregator.KNOWLEDGE_RESULT,result);
	}
	
	/**
	 * Folds origData into data: counts are added, e.g. 3 and 4 give 7; if data has no result yet
	 * it takes origData's, otherwise origData's messages are added to the existing result.
	 */
	protected void appendResultData(AggregationResultData data,AggregationResultData origData){		
		Long totalCount = (Long)data.getResultParameter(KnowledgeAggregator.TOTAL_MATCH_LONG);		
		if(totalCount == null)
			totalCount = new Long(0);
		Long total2Count = (Long)origData.getResultParameter(KnowledgeAggregator.TOTAL_MATCH_LONG);
		if(total2Count == null)
			total2Count = new Long(0);
		
		totalCount =  new Long(totalCount.longValue() + total2Count.longValue());		
		data.addResultParameter(KnowledgeAggregator.TOTAL_MATCH_LONG,totalCount);		

		KnowledgeResult knowResult = (KnowledgeResult)data.getResultParameter(KnowledgeAggregator.KNOWLEDGE_RESULT);
		KnowledgeResult origKnowResult = (KnowledgeResult)origData.getResultParameter(KnowledgeAggregator.KNOWLEDGE_RESULT);
		if(knowResult == null){
			if(origKnowResult != null)
				data.addResultParameter(KnowledgeAggregator.KNOWLEDGE_RESULT,origKnowResult);
		}else{
			if(origKnowResult != null)
				knowResult.addMessages(origKnowResult.getMessages(), true);
		}
	}
	
	
	protected AggregationResultData initResultWithParams(AggregationResultData data){
		data.addResultParameter(KnowledgeAggregator.TOTAL_MATCH_LONG,new Long(0));
		data.addResultParameter(KnowledgeAggregator.TOTAL_TIME_INSPECTED_LONG,new Long(0));
		data.addResultParameter(KnowledgeAggregator.DISTRIBUTION_PER_HOUR_DATA,new HashMap());				
		return data;
	}
	
	
	public void createResult() {
		this.knowledgeResult = createEmptyResult();
		this.result =  knowledgeResult;		
	}
	
	public KnowledgeAggregationResult createEmptyResult(){
		KnowledgeAggregationResult result = new KnowledgeAggregationResult(this.getKey());
		initResultWithParams(result);
		return result;
	}
	
	protected void initResultWithParams(FilterAggregationResult result){
	}
	
	public AggregationResult mergeResults(AggregationResult[] results) {
		// Starts from a fresh result so no input is used as the target; every input must be a
		// KnowledgeAggregationResult or the cast fails.
		KnowledgeAggregationResult result = this.createEmptyResult();
		KnowledgeAggregationResult knowResult = null;
		for(int j = 0 ; j < results.length; j++){		
			knowResult = (KnowledgeAggregationResult)results[j];
			String[] keys = knowResult.getResultDataKeys();
			for(int i = 0 ; i < keys.length; i++){
				AggregationResultData data = knowResult.getResultData(keys[i]);				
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
	
	
	public KnowledgeAggregationResult getFilterResult(){
		return this.knowledgeResult;
	}

	public String getKey() {
		return KNWOLEDGE_AGGREGATOR_TYPE;
	}

	/**
	 * Runs the inherited cleanup first, then releases the processor; any record arriving
	 * afterwards returns early because req is null.
	 */
	public void dispose(){
		super.dispose();
		this.req = null;
		if(process != null){
			process.dispose();
			process = null;
		}
	}
}
