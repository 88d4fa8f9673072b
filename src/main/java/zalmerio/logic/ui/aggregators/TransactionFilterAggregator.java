/*
 * Counts, for each configured filter collection id, how many transactions that collection accepts.
 * init resolves the ids to collections through a SessionFilterManager. aggregateResult adds one to
 * TOTAL_MATCH_LONG for every collection that accepts the transaction. mergeResults sums those
 * counts across results for each configured id.
 */
package zalmerio.logic.ui.aggregators;

import zalmerio.eye.data.aggregate.AggregationResult;
import zalmerio.eye.data.aggregate.AggregationResultData;
import zalmerio.eye.data.aggregate.FilterAggregationResult;
import zalmerio.eye.data.filters.DefaultAllFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.MultiFilter;
import zalmerio.logic.filters.SessionFilterManager;
import zalmerio.logic.filters.TransactionWrapper;
import zalmerio.logic.transaction.data.Transaction;
import zalmerio.logic.ui.aggregators.admin.TransactionAggregationConf;

public class TransactionFilterAggregator extends TransactionAbstractAggregator{
	
	
	/**
	 * Defines Unique String That defines this aggregator
	 */
	public static final String TRAN_FILTERS_AGGREGATOR_TYPE = "TRAN_FILTERS_AGGREGATOR";
	
	/**
	 * Long, defines total counts of match
	 */
	public static final String  TOTAL_MATCH_LONG 	= "TOTAL_MATCH_LONG";
	
	
	/**
	 * Parallel arrays: filters[i] is the collection for filtersIds[i], so both must keep the same
	 * length and order.
	 */
	protected String[] filtersIds;
	protected FilterCollection[] filters;
	
	/**
	 * Aggregation result that is used to derive each timeFrame result
	 */
	protected FilterAggregationResult filterResult = null;

	
	public void init(TransactionAggregationConf conf){
		super.init(conf);
		try {
			// Uses the manager from the configuration when there is one, otherwise a new one for
			// the configuration's paradigm id.
			SessionFilterManager fman = conf.getFman() != null ?
					conf.getFman() :				
					new SessionFilterManager(conf.getTransactionParaigmId(),true);
			
			filtersIds = conf.getFilters();
			
			filters = new FilterCollection[this.filtersIds.length];
			for(int i=0;i<filtersIds.length;i++){
				filters[i] = fman.getFilterCollectionById(filtersIds[i]);
				// An id the manager cannot resolve gets a new collection holding a
				// DefaultAllFilter. No slot is ever null, so aggregateResult can always call
				// accept.
				if (filters[i]==null){
					filters[i] = new FilterCollection();
					filters[i].addFilter(new DefaultAllFilter());
				}
			}
		} catch (Exception e) {
			// Any exception here, including one from a null id list, leaves both arrays empty, so
			// aggregation and merging loop zero times.
			e.printStackTrace();
			filtersIds = new String[]{};
			filters = new FilterCollection[]{};
		}
		
		
	}
	
	/**
	 * Returns one collection with a MultiFilter over every id, combined with OR. As a side effect
	 * it seeds a zero-count entry per id in the current result, so createResult must have run
	 * first.
	 */
	protected  FilterCollection buildMultiFilterForAll(){
		SessionFilterManager fman = new SessionFilterManager(getTransactionParaigmId(),true);
		FilterCollection fc = new FilterCollection();
		MultiFilter mf =new MultiFilter(fman);
		for (int i=0;i<filters.length;i++){
			mf.addFilteCollection(filtersIds[i]);
			getFilterResult().put(filtersIds[i],
					initResultWithParams(new AggregationResultData()));
		}
		mf.setBooleanOpAsOR();
		fc.addFilter(mf);
		return fc;
	}
	
	
	

	protected AggregationResultData initResultWithParams(AggregationResultData data){
		data.addResultParameter(TOTAL_MATCH_LONG,new Long(0));
		return data;
	}
	
	
	/* (non-Javadoc)
	 * @see zalmerio.logic.ui.aggregators.TransactionAbstractAggregator#aggregateResult(zalmerio.logic.filters.TransactionWrapper)
	 */
	public void aggregateResult(TransactionWrapper tw){
		// Collections are tested independently, so one transaction can raise several counts. If
		// "x" and "y" both accept it, each goes up by one.
		for(int t=0;t<filtersIds.length;t++){
			AggregationResultData data = getFilterResult().getResultData(filtersIds[t]);
			if (filters[t].accept(tw)){
				// createEmptyResult seeds no entries, so an id gets its entry on its first match.
				if (data==null){
					//data for this filter may be missing from the result set.
					data = new AggregationResultData();
					getFilterResult().put(filtersIds[t],data);	
				}
				updateResultDataForMatch(data, tw.getTransaction(),filtersIds[t]);
			}
		}
	}

	
	
	/**
	 * Adds one to the count, treating a missing count as 0.
	 */
	protected void updateResultDataForMatch(AggregationResultData data,Transaction tran,String filterId){
		Long totalCount = (Long)data.getResultParameter(TOTAL_MATCH_LONG);
		if (totalCount==null) totalCount = new Long(0);
		
		totalCount = new Long(totalCount.longValue()+1);
		data.addResultParameter(TOTAL_MATCH_LONG,totalCount);
	}
	
	
	/**
	 * Adds origData's count to data's, with a missing count read as 0; for example 2 and 5 give 7.
	 */
	protected void appendResultData(AggregationResultData data,AggregationResultData origData){
		Long totalCount = (Long)data.getResultParameter(TOTAL_MATCH_LONG);
		if (totalCount==null) totalCount = new Long(0);
		
		Long total2Count = (Long)origData.getResultParameter(TOTAL_MATCH_LONG);
		if (total2Count==null) total2Count = new Long(0);
		
		totalCount = new Long(totalCount.longValue()+total2Count.longValue());
		data.addResultParameter(TOTAL_MATCH_LONG,totalCount);
		
	}


	/* (non-Javadoc)
	 * @see zalmerio.logic.ui.aggregators.TransactionAbstractAggregator#createResult()
	 */
	public void createResult() {
		filterResult = createEmptyResult();
		this.result = this.filterResult;
	}
	
	public FilterAggregationResult createEmptyResult(){
		FilterAggregationResult result = new FilterAggregationResult(getKey());
		initResultWithParams(result);
		return result;
	}
	
	
	/**
	 * Empty hook, called from createEmptyResult for each new result.
	 */
	protected void initResultWithParams(FilterAggregationResult result){
		
	}
	

	/* (non-Javadoc)
	 * @see zalmerio.logic.ui.aggregators.TransactionAbstractAggregator#mergeResults(zalmerio.eye.data.aggregate.AggregationResult[])
	 */
	public AggregationResult mergeResults(AggregationResult[] results) {
		// Only configured ids are merged: ids that appear only in the inputs are dropped, and an
		// id with no data in any input gets no entry. Every input must be a
		// FilterAggregationResult.
		FilterAggregationResult result =createEmptyResult();

		for(int t=0;t<filtersIds.length;t++){
			AggregationResultData resultData =result.getResultData(filtersIds[t]);
			for (int j=0;j<results.length;j++){
				AggregationResultData data = ((FilterAggregationResult)results[j]).getResultData(filtersIds[t]);
				if (data!=null){
					if (resultData==null){
						resultData = new AggregationResultData();
						result.put(filtersIds[t],resultData);
					}
					appendResultData(resultData,data);
				}
			}	
		}

		return result;
		
	}
	
	
	/**
	 * Resetting builds a new empty result and drops the old one.
	 */
	public void resetResult(){
		createResult();
	}

	
	public FilterAggregationResult getFilterResult() {
		return filterResult;
	}

	public String getKey() {
		return TRAN_FILTERS_AGGREGATOR_TYPE;
	}




	
}
