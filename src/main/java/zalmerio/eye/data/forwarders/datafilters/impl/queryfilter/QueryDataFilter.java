package zalmerio.eye.data.forwarders.datafilters.impl.queryfilter;

import com.zalmerio.plugins.common.interfaces.forwarders.DataMessage;
import com.zalmerio.plugins.common.interfaces.forwarders.ForwarderInitResponse;
import com.zalmerio.plugins.common.interfaces.forwarders.datafilters.AbstractDataFilter;

import java.util.HashMap;

import org.json.simple.JSONObject;

import zalmerio.eye.LbmRequest;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.LogsManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.QueryFilter;
import zalmerio.eye.data.forwarders.LogRecordDataMessage;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.search.SearchQueryParseResponse;
import zalmerio.eye.search.SearchUtil;

/**
 * Accepts or rejects data messages by testing them against a search query built for one log.
 */
public class QueryDataFilter extends AbstractDataFilter {
	
	public static final String QUERY_DATA_FILTER_TYPE = "queryDataFilter";
	public static final String LBM_ID_JSON_KEY = "lbmId";
	public static final String DATA_FILTER_QUERY_JSON_KEY = "dataFilterQuery";
	
	//data filter query
	protected String dataFilterQuery = null;
	
	//filter collection
	protected FilterCollection filterCollection;
	
	//log record
	protected LogRecord record;

	
	/**
	 * Apply this fof data message, and return if the data message is accepted or not.
	 * If data message is return as null then it is considered to be rejected.
	 * @param dataMessage
	 * @return
	 */
	public DataMessage apply(DataMessage dataMessage) {
		// When init did not build a filter collection, every message passes through unchanged.
		if (filterCollection != null && dataMessage != null) {
			if (dataMessage instanceof LogRecordDataMessage) {
				// A message that carries its own log record is tested on that record directly.
				LogRecord messageRecord = ((LogRecordDataMessage)dataMessage).getRecord();
				if (messageRecord != null) {
					if (!filterCollection.isRecordAccepted(messageRecord))
						return null;
					else
						return dataMessage;
				}
			}			
			// Otherwise the message text is written into field 0 of the one reused record and
			// tested. Every call overwrites that record.
			String message = dataMessage.getMessage();
			Object[] fields = record != null ? record.getAllFields() : null;
			// The record built in init has exactly one field, so index 0 is always present once
			// init succeeded.
			if (fields != null && fields.length > 0) {
				fields[0] = message;
				if (!filterCollection.isRecordAccepted(record))
					return null;
			}
		}
		return dataMessage;
	}
	
	
	/**
	 * Close this data filter.
	 * @return
	 * @throws Exception
	 */
	public boolean close() throws Exception {
		return true;
	}
	
	
	/**
	 * Initialize the data filter. Init request for data filter contains the following keys.
	 * 1. configuration - a JSON object containing the configuration for this data filter.
	 * 2. lbmId - the id of the log the filter is applied on.
	 * 	
	 * Configuration.
	 * Configuration is as JSONObject.  Configuration is as the following:
	 * {
	 *  	dataFilterQuery:someQuery
	 *  }
	 *  Note: lbmid is passed not as configuration but with the init request itself. 	  
	 * @param initRequest
	 * @throws Exception
	 * @return
	 */
	public ForwarderInitResponse init(JSONObject initRequest) throws Exception {
		ForwarderInitResponse response = new ForwarderInitResponse();
		
		//assign the new init request
		this.initRequest = initRequest;
		
		boolean initOk = true;
		
		//assign configuration from init request
		if (initRequest != null) {
			// A configuration stays null when the request has no configuration key.
			configuration = (JSONObject)initRequest.get("configuration");
			if (configuration != null) {
				// An empty query is treated the same as a missing one.
				String dataFilterQuery = getJsonConfigurationValue(configuration, DATA_FILTER_QUERY_JSON_KEY, null);
				if (dataFilterQuery != null && dataFilterQuery.length() > 0) {
					this.dataFilterQuery = dataFilterQuery;
				} else {
					response.addErrorMessage("No query filter supplied");
					initOk = false;
				}
			}
			
			// With no configuration object, initOk stays true and dataFilterQuery keeps its
			// earlier value, which starts as null.
			if (initOk) {
				String lbmId = (String)initRequest.get(LBM_ID_JSON_KEY);
				if (lbmId == null) {
					response.addErrorMessage("LBM id is NULL");
					initOk = false;
				} else {
					LbmRequest lbmRequest = LogsManager.getInstance().getLoadInfoOnlyLbmRequest();
					lbmRequest.setLbmId(lbmId);
					LogBrowsingManager lbm = SiteManagment.getInstance().getLogBrowserManager(lbmId, lbmRequest);
					if (lbm == null) {
						response.addErrorMessage("No LBM found for id " + lbmId);
						initOk = false;
					}
					
					if (lbm != null) {
						String logQueryString = null;
						// The query is chosen in order: the part addressed to this lbmId, then the
						// all-sources part, then the raw query text.
						SearchQueryParseResponse searchQueryParseResponse = SearchUtil.getSearchQueryParseResponse(null, dataFilterQuery);
						if (searchQueryParseResponse != null) {
							HashMap<String, String> sourcesToQueries = searchQueryParseResponse.getSourcesToQueries();
							if (sourcesToQueries != null)
								logQueryString = sourcesToQueries.get(lbmId);
							if (logQueryString == null)
								logQueryString = searchQueryParseResponse.getAllQuery();
							if (logQueryString == null)
								logQueryString = dataFilterQuery;
						}	
						
						QueryFilter queryFilter = new QueryFilter();
						// The query is matched using the record mask of this log.
						queryFilter.setIndexing(lbm.getRecordMask());
						queryFilter.setQuery(logQueryString);
						
						filterCollection = new FilterCollection();
						filterCollection.setId("dataForwarderQueryFilter");
						filterCollection.setName("Data forwarder query filter");
						filterCollection.addFilter(queryFilter);
						
						// One null field, which apply fills with the message text.
						record = new LogRecord(new String[] { null });
						
					}					
				}
			}
		}
		
		// This is set even when errors were added, so callers must read the response to learn
		// whether init succeeded.
		initialized = true;
		
		return response;
	}
	
	
	/**
	 * Check if the data filter is properly configured.
	 * @param configuration
	 * @return
	 * @throws Exception
	 */
	public boolean verify(JSONObject configuration) throws Exception {
		return true;
	}
	
}
