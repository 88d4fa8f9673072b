/*
 * Expands each analytics group value into one value per result the knowledge engine returns for
 * the current event. For each event, processExtraEventData finds the event's log and rebuilds the
 * cached knowledge processor and request only when that log differs from the cached key. It then
 * runs the request on the event's record and clones each analytics group value once per knowledge
 * result, setting the clone's key and name. createGroupByValue produces analytics-typed values,
 * and getTableRowExtraData writes their name, type and risk into the first three extra cells of
 * the row.
 */
package zalmerio.eye.search.computation.function.analytics;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.knowledge.KnowledgeResponse;
import zalmerio.eye.knowledge.common.KnowledgeDataProcessing;
import zalmerio.eye.knowledge.common.KnowledgeDataRequest;
import zalmerio.eye.knowledge.common.KnowledgeRequestMetaData;
import zalmerio.eye.knowledge.common.KnowledgeResponseData;
import zalmerio.eye.knowledge.common.KnowledgeResult;
import zalmerio.eye.knowledge.helpers.KnowledgeLogHelper;
import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.SearchDataComputationFunctionQuery;
import zalmerio.eye.search.computation.function.SearchDataDoFinalRequest;
import zalmerio.eye.search.computation.function.delegate.SearchResultGroupByFunction;
import zalmerio.eye.search.computation.function.delegate.SearchResultGroupByValue;
import zalmerio.eye.search.data.SearchDataMetaQuery;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.impl.records.SearchDataModelRecordEvent;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataRow;
import zalmerio.eye.search.ui.SearchResultRecord;
import zalmerio.eye.util.StringUtil;

public class SearchDataAnalyticsGroupByFunction extends SearchResultGroupByFunction
{
	private static final long serialVersionUID = 660935478051118894L;
	
	
	/**
	 * Used to read a log id straight from the event when a record event carries no record result.
	 */
	protected static SearchDataMetaQuery analyticsLogColumn = new SearchDataMetaQuery("ext.log id");
	
	/**
	 * When non-empty, the log lookup is skipped and the request key is set to "default".
	 */
	protected transient SearchComputationColumnInfo[] analyticsColumns = null;
	
	//support knowledge api for records -------------
	protected transient SearchDataComputationFunctionQuery reuseQuery = null;
	protected transient SearchResultTableDataRow reuseRow = null;

	/**
	 * The processor, request and key persist across events and are rebuilt only when the log id
	 * differs from knowledgeRequestKey.
	 */
	protected transient KnowledgeDataProcessing knowledgeProcess = null;	
	protected transient KnowledgeDataRequest knowledgeRequest;
	protected transient String knowledgeRequestKey = null;	
	//support knowledge api for records +++++++++++++
	
	protected transient int[] types = new int[0];
	
	
	@Override
	public void init() 
	{
		super.init();
	}
	
	
	@Override
	public void processEvent(SearchDataComputationFunctionQuery query) throws Exception
	{
		//ensure execution 
		super.processEvent(query);
	}
	
	
	@Override
	protected boolean isAllowNoGroupByColumnData() 
	{
		return true;
	}
	
	@Override
	protected List processExtraEventData(SearchDataComputationFunctionQuery query, List groupByValues) throws Exception 
	{
		SearchDataModelEvent event = query.getEvent();
		// With no event, the group values are returned unchanged.
		if (event == null) return groupByValues;
		
		zalmerio.eye.data.Record record = null;		
		KnowledgeRequestMetaData meta = null;
		
		// When analytics columns are set, or the event is not a record event, no log is looked up.
		// Meta stays null and record stays null, so an existing processor and request are reused
		// with no record, and no request runs if none has been built yet.
		if (analyticsColumns != null && analyticsColumns.length != 0 || !(event instanceof SearchDataModelRecordEvent))
		{	
			String key = "default"; 
			if (knowledgeRequestKey == null || !knowledgeRequestKey.equals(key))
			{	
				knowledgeRequestKey = key;
			}	
		}
		else
		{	
			SearchDataModelRecordEvent recEvent =  (SearchDataModelRecordEvent)event;
			SearchResultRecord recResult = recEvent.getRecResult();
			LogBrowsingManager logBrowserManager = null;
			String logId = null;
			// The record result's log manager, log id and record are used first. Without a record
			// result, only a log id string can be read from the event.
			if (recResult != null)
			{	
				logBrowserManager = recResult.getLbm();
				logId = recResult.getLogId();
				record = recResult.getRecord();
			}	
			else
			{
				Object dataByMeta = event.getDataByMeta(analyticsLogColumn);
				if (dataByMeta instanceof String)
				{
					logId =  dataByMeta.toString();
				}	
			}		
			// The request is rebuilt only when the log changes. For events from logs A, A, B, it
			// is built on the first and third. A null log id also enters here. If no log manager
			// is found, the processor and request stay cleared and the key keeps its old value, so
			// the next event with the same id tries again.
			if (knowledgeRequestKey == null || !knowledgeRequestKey.equals(logId))
			{	
				knowledgeProcess = null;
				knowledgeRequest = null;
				
				if (logBrowserManager == null && StringUtil.isNotEmpty(logId))
				{	
					// The log manager is looked up by id only when the record result did not
					// supply one.
					logBrowserManager = SiteManagment.getInstance().getLogBrowserManager(logId, false, false, true);
				}	
				if (logBrowserManager != null)
				{	
					knowledgeRequestKey = logId;
					meta = KnowledgeLogHelper.createMetaData(logBrowserManager);
				}
			}	
		}	
		//new meta data: build a fresh request
		if (meta != null)
		{	
			// A fresh processor and request are built from the new metadata, with unknown info and
			// messages turned off.
			knowledgeProcess = new KnowledgeDataProcessing();
			knowledgeRequest =  new KnowledgeDataRequest();			
			knowledgeRequest.setRequestMetData(meta);
			knowledgeRequest.setAddUnknownInfo(false);	
			knowledgeRequest.setAddMessages(false);			
		}	
		
		KnowledgeResponse knowledgeResponse = null;
		if (knowledgeRequest != null && knowledgeProcess != null)
		{
			try
			{	
				JobStatus status = new JobStatus();
				// The request is reused across events, so its data is cleared before this event's
				// record, which may be null, is added.
				knowledgeRequest.clearData();
				KnowledgeLogHelper.upadteRequestData(knowledgeRequest, null, record);				
				knowledgeResponse = knowledgeProcess.processRequest(knowledgeRequest, status);
			}catch (Exception e)
			{
				// A failure is only logged; the group values then pass through unchanged.
				log.error("Failed to get event knowledge ", e);
			}	
		}
		System.out.println("knowledgeResponse " + knowledgeResponse);
		
		if (knowledgeResponse != null)
		{	
			KnowledgeResponseData[] allResultsData = knowledgeResponse.getAllResultsData();
			if (allResultsData != null && allResultsData.length > 0)
			{
				//multiply
				List newGroupByValues =  new ArrayList();
				SearchResultAnalyticsGroupByValue value;
				for (Object groupByValue:groupByValues)
				{
					if (groupByValue instanceof SearchResultAnalyticsGroupByValue)
					{					
						value = (SearchResultAnalyticsGroupByValue)groupByValue;
						for (KnowledgeResponseData allResultsDatum: allResultsData)
						{
							KnowledgeResult[] allResponseData = allResultsDatum.getAllResponseData();
							if (allResponseData != null)
							{
								for (KnowledgeResult allResponseDatum: allResponseData)							
								{	
									SearchResultAnalyticsGroupByValue currVal = (SearchResultAnalyticsGroupByValue)value.clone(); 
									currVal.setKey(allResponseDatum.getKey());
									currVal.setName(allResponseDatum.getName());
									newGroupByValues.add(currVal);
								}	
							}	
						}	
					}	
					else
					{	
						newGroupByValues.add(groupByValue);
					}	
				}	
				groupByValues = newGroupByValues;
			}	
		}	
		return groupByValues;
	}
	
	
	@Override
	protected Object[] getTableRowExtraData(SearchDataDoFinalRequest request, SearchDataComputationFunction func,
			SearchResultGroupByValue groupByValue) 
	{
		// Cells 0 and 1 keep the base value when the name or type is null. Cell 2 always becomes
		// the risk as a string, so the base array is expected to hold at least three cells.
		Object[] result = super.getTableRowExtraData(request, func, groupByValue);
		if (result != null && groupByValue instanceof SearchResultAnalyticsGroupByValue)
		{
			SearchResultAnalyticsGroupByValue value = (SearchResultAnalyticsGroupByValue)groupByValue;
			if (value.getName() != null) result[0] = value.getName();
			if (value.getType() != null) result[1] = value.getType();
			
			result[2] = String.valueOf(value.getRisk());
		}
		return result;
	}
	
	/**
	 * Extra columns of this function are never rendered as links.
	 */
	@Override
	protected boolean allowExtraColumnLinkable() 
	{
		return false;
	}
	
	@Override
	protected boolean isColumnInfoLinkable(SearchComputationColumnInfo columnInfo) 
	{
		return false;
	}


	public SearchComputationColumnInfo[] getAnalyticsColumns() {
		return analyticsColumns;
	}


	public void setAnalyticsColumns(SearchComputationColumnInfo[] analyticsColumns) {
		this.analyticsColumns = analyticsColumns;
	}
	
	
	
	@Override
	protected SearchResultGroupByValue createNewGroupByValue(SearchResultGroupByValue oldEvent) 
	{
		if (oldEvent == null) return null;
		// The new value takes only the old value's data and this function's prefix. Key, name,
		// message, type and risk start at their defaults, and confidence starts at -1.
		SearchResultAnalyticsGroupByValue result = (SearchResultAnalyticsGroupByValue)createGroupByValue(this.externalPrefix, oldEvent.getData()); 
		if (oldEvent instanceof SearchResultAnalyticsGroupByValue)
		{	
			SearchResultAnalyticsGroupByValue oldEventAnalActions = (SearchResultAnalyticsGroupByValue)oldEvent;
		}
		return result;
	}
	
	@Override
	protected SearchResultGroupByValue createGroupByValue(Object externalPrefix, Object[] data) 
	{
		SearchResultAnalyticsGroupByValue result = new SearchResultAnalyticsGroupByValue(externalPrefix, data);
		return result;
	}
	
	
	@Override
	protected Object getPrefixFromGroupValue(SearchResultGroupByValue groupByValue) 
	{
		// Returns null for null or non-analytics values.
		if (groupByValue == null || !(groupByValue instanceof SearchResultAnalyticsGroupByValue)) return null;		
		return ((SearchResultAnalyticsGroupByValue)groupByValue).getPrefix();
	}
}
