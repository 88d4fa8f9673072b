/*
 * Counts, for each configured filter collection, how many log records it accepts and their summed
 * data volume, storing both in one FilterAggregationResult keyed by filter id. init(conf) resolves
 * the filter ids to collections, init() rewinds the data source and registers an OR of all of
 * them, and aggregateResult updates the current result for each record. mergeResults adds up match
 * counts and volumes from partial results per filter id.
 */
package zalmerio.eye.data.aggregate;

import java.util.HashMap;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.aggregate.admin.LogAggregationConf;
import zalmerio.eye.data.filters.DefaultAllFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.MultiFilter;
import zalmerio.eye.util.ZalmerioUtil;

public class FiltersAggregator extends AbstractLogAggregator{
	
	public static final String FILTERS_AGGREGATOR_TYPE = "FILTERS_AGGREGATOR";
	public static final String TOTAL_MATCH_LONG = "TOTAL_MATCH_LONG";
	public static final String TOTAL_DATA_VOLUME_LONG = "TOTAL_DATA_VOLUME_LONG";
	public static final String TOTAL_TIME_INSPECTED_LONG = "TOTAL_TIME_INSPECTED_LONG";
	public static final String STRAT_TIME_INSPECTED_LONG = "STRAT_TIME_INSPECTED_LONG";
	public static final String END_TIME_INSPECTED_LONG = "END_TIME_INSPECTED_LONG";
	public static final String DISTRIBUTION_PER_HOUR_DATA = "AVARAGE_PER_HOUR_DATA";
	
	
	/**
	 * filtersIds and filters are parallel arrays: index t of one belongs to index t of the other.
	 */
	String[] filtersIds;
	
	FilterCollection[] filters;
	
	FilterAggregationResult filterResult = null;
	
	
	
	public void init(LogAggregationConf conf)
	{
		super.init(conf);
		try{
			// This manager is used here only to look up the filter collections.
			LogBrowsingManager lbm = conf.getExternalLbm()!=null ? conf.getExternalLbm() : SiteManagment.getInstance().getLogBrowserManager(this.getLogId(), false, false, true);
			filtersIds = conf.getFilters();
			filters = new FilterCollection[filtersIds.length];
			for(int i=0;i<filtersIds.length;i++){
				filters[i] = lbm.getFilterManager().getFilterCollectionById(filtersIds[i]);
				// An id the filter manager does not return a collection for gets a collection
				// holding only a DefaultAllFilter, so no slot stays null.
				if(filters[i]==null)
				{
					filters[i] = new FilterCollection();
					filters[i].addFilter(new DefaultAllFilter());
				}
			}
		}
		catch(Exception e)
		{
			log.error("Failed to init aggregation",e);
			// Empty arrays make aggregateResult and mergeResults loop zero times.
			filtersIds = new String[0];
			filters = new FilterCollection[0];
		}
	}
	
	
	
	public void init()
	{
		super.init();
		if(lbm!=null)
		{
			try{
				lbm.getLinearDataBuilder().getLinearDataSource().goStart();
				// buildMultiFilterForAll writes into getFilterResult(), so createResult must have
				// run before this; otherwise the resulting exception is caught and logged below.
				FilterCollection fc = this.buildMultiFilterForAll();
				lbm.getFilterManager().addFilterCollection(fc);
			}
			catch(Exception e)
			{
				log.error("Failed to init log browsing manager in filter aggregator",e);
			}
		}
	}
	
	
	public void aggregateResult(Record record,AggregationInfo info)
	{
		// Set only for a match by a collection with a non-null id other than "all"; a match by
		// such a catch-all collection is still counted but does not mark info.
		boolean recordAccepted = false;
		for(int t=0;t<filtersIds.length;t++){
			AggregationResultData data = this.getFilterResult().getResultData(filtersIds[t]);
			if(filters[t].isRecordAccepted(record))
			{
				if(filters[t].getId() != null && !filters[t].getId().equals("all")) {
					recordAccepted = true;
				}
				// A filter without an entry since the last reset gets one on its first match.
				if(data == null)
				{
					FilterAggregationResult result = getFilterResult();
					data = new AggregationResultData();
					result.put(filtersIds[t], data);
				}
				updateResultDataForMatch(data, record, filtersIds[t]);
			}
		}
		if(info != null && recordAccepted) {
			info.setAggregatedToFilter(true);
		}
	}
	
	/**
	 * Each match adds 1 to TOTAL_MATCH_LONG and the record's volume to TOTAL_DATA_VOLUME_LONG, a
	 * missing value counting as 0; count 2 and volume 300 with a record of volume 50 become 3 and
	 * 350.
	 */
	protected void updateResultDataForMatch(AggregationResultData data,Record record,String filterId)
	{
		Long totalCount = (Long)data.getResultParameter(TOTAL_MATCH_LONG);
		if(totalCount==null) totalCount = new Long(0);
		totalCount=new Long(totalCount.longValue()+1);
		data.addResultParameter(TOTAL_MATCH_LONG, totalCount);
		
		totalCount = (Long)data.getResultParameter(TOTAL_DATA_VOLUME_LONG);
		if(totalCount==null) totalCount = new Long(0);
		
		// Data volume adds up each matched record's size as reported by
		// ZalmerioUtil.getRecordDataVolume.
		totalCount=new Long(totalCount.longValue()+ZalmerioUtil.getRecordDataVolume(record));
		
		data.addResultParameter(TOTAL_DATA_VOLUME_LONG, totalCount);
	}
	
	/**
	 * Sums only the match count and data volume of origData into data; the other parameters in
	 * data stay as they are.
	 */
	protected void appendResultData(AggregationResultData data,AggregationResultData origData)
	{
		Long totalCount = (Long)data.getResultParameter(TOTAL_MATCH_LONG);
		if(totalCount==null) totalCount = new Long(0);
		
		Long total2Count = (Long)origData.getResultParameter(TOTAL_MATCH_LONG);
		if(total2Count==null) total2Count = new Long(0);
		totalCount=new Long(totalCount.longValue()+total2Count.longValue());
		data.addResultParameter(TOTAL_MATCH_LONG, totalCount);
		
		
		totalCount = (Long)data.getResultParameter(TOTAL_DATA_VOLUME_LONG);
		if(totalCount==null) totalCount = new Long(0);
		
		total2Count = (Long)origData.getResultParameter(TOTAL_DATA_VOLUME_LONG);
		if(total2Count==null) total2Count = new Long(0);
		totalCount=new Long(totalCount.longValue()+total2Count.longValue());
		data.addResultParameter(TOTAL_DATA_VOLUME_LONG, totalCount);
	}
	
	
	
	
	
	
	
	
	
	/**
	 * Builds one MultiFilter naming every configured id, joined with OR, so the registered
	 * collection accepts a record when any configured collection would. Each id's entry in the
	 * current result is also replaced by one with zeroed parameters.
	 */
	protected FilterCollection buildMultiFilterForAll()
	{
		FilterCollection fc = new FilterCollection();
		MultiFilter mf = new MultiFilter(lbm.getFilterManager());
		for(int i=0;i<this.filters.length;i++)
		{
			mf.addFilteCollection(filtersIds[i]);
			this.getFilterResult().put(filtersIds[i],initResultWithParams(new AggregationResultData()));
		}
		mf.setBooleanOpAsOR();
		fc.addFilter(mf);
		return fc;
	}
	
	
	
	/**
	 * Zeroes match count, data volume and inspected time, and sets an empty distribution map.
	 */
	protected AggregationResultData initResultWithParams(AggregationResultData data)
	{
		data.addResultParameter(TOTAL_MATCH_LONG, new Long(0));
		data.addResultParameter(TOTAL_DATA_VOLUME_LONG, new Long(0));
		data.addResultParameter(TOTAL_TIME_INSPECTED_LONG, new Long(0));
		data.addResultParameter(DISTRIBUTION_PER_HOUR_DATA, new HashMap());
		
		return data;
	}
	
	public void createResult()
	{
		filterResult = createEmptyResult();
		this.result = this.filterResult;
	}
	
	
	/**
	 * The result starts with no per-filter entries, since the FilterAggregationResult initializer
	 * below is empty; entries appear on a first match or in buildMultiFilterForAll.
	 */
	public FilterAggregationResult createEmptyResult()
	{
		FilterAggregationResult result = new FilterAggregationResult(getKey());
		initResultWithParams(result);
		
		return result;
	}
	
	protected void initResultWithParams(FilterAggregationResult result)
	{
		
	}
	
	
	
	/**
	 * Sums each filter's data across the partials, e.g. match counts 5 and 7 give 12. A filter
	 * with data in no partial gets no entry in the merged result.
	 */
	public AggregationResult mergeResults(AggregationResult[] results)
	{
		FilterAggregationResult result = createEmptyResult();
		for(int t=0;t<filtersIds.length;t++)
		{
			AggregationResultData resultData = result.getResultData(filtersIds[t]);
			
			for(int j=0;j<results.length;j++)
			{
				AggregationResultData data = ((FilterAggregationResult)results[j]).getResultData(filtersIds[t]);
				if(data!=null)
				{
					if(resultData==null)
					{
						resultData = new AggregationResultData();
						result.put(filtersIds[t], resultData);
					}
					appendResultData(resultData, data);
				}
			}
		}
		return result;
	}
	
	
	
	
	
	
	/**
	 * The new result has no per-filter entries until records match.
	 */
	public void resetResult()
	{
		createResult();
	}
	
	
	public FilterAggregationResult getFilterResult()
	{
		return filterResult;
	}
	
	
	public String getKey()
	{
		return FILTERS_AGGREGATOR_TYPE;
	}	
}
