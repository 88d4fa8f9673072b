/*
 * Turns a widget's search query into UI data for a dashboard gadget, plus drill-down links. The
 * query is resolved first (saved-search names, environment variables, data-source rewrites, UI
 * input values, the user's filter query) and stored as a handler parameter. Its parse is cached
 * once in the request's ext data and reused by validation, log lookup and caching.
 * generateWidgetUIData builds a SearchDataRequest, runs it through a local or job executer held in
 * the executer field, and maps the result model to a typed UI result, which the link methods then
 * decorate. createWidgetDataHandlerCacheRequests derives global-cache requests for the base query
 * and for each input permutation.
 */
package zalmerio.eye.site.widgets.data.handler.search;

import com.zalmerio.logcollection.system.LogCollectionPolicy;
import com.zalmerio.logcollection.system.LogCollectionSystemManager;
import com.zalmerio.logcollection.util.constants.Constants;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.json.simple.JSONObject;

import zalmerio.config.Configuration;
import zalmerio.eye.LogInfo;
import zalmerio.eye.LogsManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.apps.deploy.AppDeploy;
import zalmerio.eye.apps.manager.AppsManager;
import zalmerio.eye.apps.manager.AppsManagerHelper;
import zalmerio.eye.apps.util.AppsAdminHelper;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.query.AbstractQueryFilter;
import zalmerio.eye.data.filters.query.QueryFilterParser;
import zalmerio.eye.data.filters.query.UpdateQueryFilter;
import zalmerio.eye.data.filters.query.inputs.InputQueryInfoRequest;
import zalmerio.eye.data.filters.query.inputs.InputQueryInfoResponse;
import zalmerio.eye.data.util.FilterHelper;
import zalmerio.eye.search.SavedSearch;
import zalmerio.eye.search.SearchHistoryManager;
import zalmerio.eye.search.SearchQueryParseRequest;
import zalmerio.eye.search.SearchQueryParseResponse;
import zalmerio.eye.search.SearchUtil;
import zalmerio.eye.search.common.SearchDataRequest;
import zalmerio.eye.search.common.SearchDataResult;
import zalmerio.eye.search.computation.function.delegate.view.linkto.SearchLinkToTargetType;
import zalmerio.eye.search.computation.function.delegate.view.linkto.SearchResultLinkToInfo;
import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.SearchDataModelMeta;
import zalmerio.eye.search.data.SearchDataModelOperationRequest;
import zalmerio.eye.search.data.SearchDataModelOperationResponse;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexEvent;
import zalmerio.eye.search.data.impl.graph.SearchResultGraphDataModel;
import zalmerio.eye.search.data.impl.overtime.SearchDataModelSlotEvent;
import zalmerio.eye.search.data.impl.overtime.SearchResultOverTimeDataModel;
import zalmerio.eye.search.data.impl.records.SearchDataModelRecordEvent;
import zalmerio.eye.search.data.impl.records.SearchResultRecordsModel;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataModel;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataRow;
import zalmerio.eye.search.data.impl.transactions.SearchDataModelTransactionEvent;
import zalmerio.eye.search.data.impl.transactions.SearchResultTransactionsModel;
import zalmerio.eye.search.execute.JobSearchQueryExecuter;
import zalmerio.eye.search.execute.SearchQueryExecuter;
import zalmerio.eye.search.query.ComplexSearchQuery;
import zalmerio.eye.search.query.ComputationComplexQuery;
import zalmerio.eye.search.query.DataSearchQuery;
import zalmerio.eye.search.ui.SearchViewHelper;
import zalmerio.eye.search.ui.helper.SearchLinkHelper;
import zalmerio.eye.search.ui.helper.pojos.ExtColumnData;
import zalmerio.eye.search.ui.helper.pojos.IgnoreColumnValueWrapper;
import zalmerio.eye.search.ui.helper.pojos.SearchQueryParts;
import zalmerio.eye.search.ui.model.UISearchDataModelCEPEventWrapper;
import zalmerio.eye.search.ui.model.UISearchDataModelEventWrapper;
import zalmerio.eye.search.ui.model.UISearchDataModelRecordEventWrapper;
import zalmerio.eye.search.ui.model.UISearchDataModelSlotEventWrapper;
import zalmerio.eye.search.ui.model.UISearchDataModelTableRowEventWrapper;
import zalmerio.eye.search.ui.model.UISearchDataModelTransactionEventWrapper;
import zalmerio.eye.search.ui.model.result.UISearchDataResult;
import zalmerio.eye.search.ui.model.result.UISearchGraphDataResult;
import zalmerio.eye.search.ui.model.result.UISearchOverTimeDataResult;
import zalmerio.eye.search.ui.model.result.UISearchRecordsDataResult;
import zalmerio.eye.search.ui.model.result.UISearchTableDataResult;
import zalmerio.eye.search.ui.model.result.UISearchTransactionsDataResult;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.UserContextManager;
import zalmerio.eye.site.ui.grid.types.GridValueWrapper;
import zalmerio.eye.site.widgets.ZalmeRioWidgetsConfiguration;
import zalmerio.eye.site.widgets.data.WidgetDataFilter;
import zalmerio.eye.site.widgets.data.WidgetDataGlobalCacheInfo;
import zalmerio.eye.site.widgets.data.WidgetDataRequest;
import zalmerio.eye.site.widgets.data.WidgetsDataCache;
import zalmerio.eye.site.widgets.data.WidgetsDataHelper;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHandler;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHandlerProcessingStatus;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHandlerRequest;
import zalmerio.eye.site.widgets.data.ui.UIDataResult;
import zalmerio.eye.site.widgets.view.WidgetsView;
import zalmerio.eye.site.widgets.view.common.uiinputs.WidgetsViewUIInput;
import zalmerio.eye.site.widgets.view.common.uiinputs.WidgetsViewUIInputs;
import zalmerio.eye.site.widgets.view.common.uiinputs.util.WidgetsViewUIInputsUtil;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.WebUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.util.datasources.ZalmerioDataSources;

/**
 * Abstract base for search-backed widget handlers. Subclasses tune behaviour through the protected
 * hooks below, which return fixed defaults here: time rounding, record limiting, full query, cache
 * frequency, validation reparse and error decoration.
 */
public abstract class SearchWidgetDataHandler extends WidgetDataHandler
{
	/**
	 * Default query request with no UI inputs and mandatoryOnly unset; getSearchQuery falls back
	 * to it when no request is given. It is one static instance read by every handler, and the
	 * code here only reads it and never sets fields on it.
	 */
	public static final SearchWidgetQueryRequest SINGLE_QUERY_REQUEST = new SearchWidgetQueryRequest();

	/**
	 * Executer of the search currently running for this handler. It is set in generateWidgetUIData
	 * and reset to null in that method's finally block, and cancel and getProcessingStatus read it
	 * in the meantime, so those two only act while a search is in flight.
	 */
	protected SearchQueryExecuter executer = null;
	/**
	 * Marker that getSearchQuery0 puts in front of a missing-saved-search message in place of a
	 * query; updateSearchQuery checks for it and turns the rest into a validation error.
	 */
	public final static String SAVED_SEARCH_DOES_NOT_EXISTS_ERROR_PREFIX = "XPLG_ERROR:";

	public static final String PARAM_XPLG_SEARCH_QUERY = "xplg_searchQuery";
	/**
	 * Parameter holding a query built only from the general cache options of the UI inputs;
	 * createGenerateSearchDataRequest turns it into the optional cache query of the search
	 * request.
	 */
	public static final String PARAM_XPLG_OPTINAL_SEARCH_CACHE_QUERY = "xplg_optinalSearchCacheQuery";
	/**
	 * Only the exact string "true" under this parameter makes the search run with the UI user
	 * context (see updateUiUserContext and createSearchDataRequest).
	 */
	public static final String PARAM_RUN_WITH_UI_USER_CONTEXT = "xplg_runWithUiUserContext";

	/**
	 * Ext-data key under which addRequestExtData caches the parsed query, so log lookup,
	 * validation and the cache path share one parse per request.
	 */
	public static final String SEARCH_QUERY_PARSE_RESPONSE_KEY = "SearchQueryParseResponse";
	/**
	 * Ext-data key for the first function part of the complex term; it is stored only when that
	 * part is non-empty.
	 */
	public static final String FIRST_FUNCTION_PART_COMPLEX_KEY = "FirstFunctionPartComplexTerm";

	/**
	 * Holds the same string as PARAM_XPLG_SEARCH_QUERY, so reading or writing either name touches
	 * the same parameter.
	 */
	public static final String PARAM_XPLG_ORIG_SEARCH_QUERY = "xplg_searchQuery";
	/**
	 * Parameter naming the dashboard to drill down to; it is copied from the widget request in
	 * updateBasicWidgetDataHandlerRequest and read by populateResultLinks0.
	 */
	public final static String PARAM_DRILL_DOWN_KEY = "xplg_drillDownKey";
	
	/**
	 * Drill-down value that keeps the normal search links instead of a linked-dashboard link.
	 */
	public static final String PARAM_DRILL_SEARCH_DEFAULT_KEY = "SEARCH_DEFAULT";

	/**
	 * Read from properties once per handler instance (default true) and passed as
	 * validateCacheTimes in every drill-down link built here.
	 */
	protected final boolean DRILL_DOWN_VALIDATE_CACHE_TIMES = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.gadgetDrillDown.validateCacheTime", true);

 	/**
 	 * Static switch, default false; while it is off, cleanRequest leaves the cached parse response
 	 * in place.
 	 */
 	protected static final boolean CLEAN_REQUEST_HANDLER =  Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.request.doClean", false);

	public static final int DEFAULT_OVERTIME_MAX_NUM_OF_RECORDS = 100000;

	/**
	 * Set through setValidateComplexQuery. When true, validateComplexQuery also requires a
	 * computation query and, for over-time summary handlers, checks the interval against the time
	 * range.
	 */
	protected boolean validateComplexQuery = false;


	public SearchWidgetDataHandler()
	{
		super();
	}

	/**
	 * Works out which data logs the query touches from the cached or freshly made parse response.
	 * A non-empty all-query, or a parse with no per-source queries and no error, means every log
	 * browser visible to the user; otherwise the keys of the source-to-query map are used. The
	 * result is null when the query parameter is missing or empty. It is an empty set when the
	 * response is null, or when the parse has an error and no per-source queries.
	 */
	@Override
	public Set getDataLogs(WidgetDataHandlerRequest widgetDataHandlerRequest)
	{
		Set DataLogs = null;

		String searchQuery = widgetDataHandlerRequest.getParam(PARAM_XPLG_SEARCH_QUERY);
		
		if (searchQuery != null && searchQuery.length() > 0)
		{
			ZalmerioDataSources zalmerioDataSources = widgetDataHandlerRequest.getZalmerioDataSources();
			searchQuery = updateSearchQuery(searchQuery, zalmerioDataSources);
			DataLogs = new HashSet();
			// Reuses a parse cached by an earlier step. When there is none, addRequestExtData
			// parses the parameter query (after its own data-sources rewrite) and caches the
			// result.
			SearchQueryParseResponse response = (SearchQueryParseResponse)widgetDataHandlerRequest.getExtData(SEARCH_QUERY_PARSE_RESPONSE_KEY);
			if (response == null)
			{
				response = addRequestExtData(widgetDataHandlerRequest);
			}
			if (response != null)
			{
				HashMap sourcesToQueries = response.getSourcesToQueries();
				if (sourcesToQueries != null && sourcesToQueries.size() > 0)
				{
					String allQuery = response.getAllQuery();
					if (allQuery != null && allQuery.length() > 0)
					{
						try
						{
							// A failure here is only logged and leaves the set empty instead of
							// failing the request.
							DataLogs.addAll(SiteManagment.getInstance().getAllLogBrowsersIdsSet(widgetDataHandlerRequest.getUserContext(), false));
						}
						catch (Exception e)
						{
							log.error("Failed to get data log for search query " + searchQuery + ", gadget type is " + widgetDataHandlerRequest.getGadgetType(), e);
						}
					}
					else
					{
						DataLogs.addAll(sourcesToQueries.keySet());
					}
				}
				else
				{
					if (response.getErrorMessage() == null)
					{
						try
						{
							DataLogs.addAll(SiteManagment.getInstance().getAllLogBrowsersIdsSet(widgetDataHandlerRequest.getUserContext(), false));
						}
						catch (Exception e)
						{
							log.error("Failed to get data log for search query " + searchQuery + ", gadget type is " + widgetDataHandlerRequest.getGadgetType(), e);
						}
					}
				}

			}
		}

		return DataLogs;
	}
	
	
	/**
	 * Copies the drill-down key onto the handler request after the base copy, and only when the
	 * key is non-empty, so populateResultLinks0 can read it later.
	 */
	public void updateBasicWidgetDataHandlerRequest(WidgetDataRequest widgetDataRequest, WidgetDataHandlerRequest widgetDataHandlerRequest) {
		super.updateBasicWidgetDataHandlerRequest(widgetDataRequest, widgetDataHandlerRequest);
		
		
		String drillDownKey = widgetDataRequest.getParam(PARAM_DRILL_DOWN_KEY);
		if (StringUtil.isNotEmpty(drillDownKey)) {
			widgetDataHandlerRequest.addParam(PARAM_DRILL_DOWN_KEY, drillDownKey);
		}

	}
	
	/**
	 * A drill-down key other than SEARCH_DEFAULT gives the result one general text link to that
	 * dashboard under the request's app, e.g. app "a1" with key "d2" gives
	 * "/home/apps/dashboards/a1/d2". Otherwise the inherited populateResultLinks builds the usual
	 * search links.
	 */
	protected void populateResultLinks0(WidgetDataHandlerRequest widgetDataHandlerRequest, UIDataResult result) {
		
		String drillDownKey = widgetDataHandlerRequest.getParam(PARAM_DRILL_DOWN_KEY);
		
		if (StringUtil.isNotEmpty(drillDownKey) && !PARAM_DRILL_SEARCH_DEFAULT_KEY.equals(drillDownKey)) {
			String url = "/home/apps/dashboards/" + widgetDataHandlerRequest.getAppId() + "/" + drillDownKey;
			String[] links = new String[]{url};
			GridValueWrapper linkWrapper = GridValueWrapper.createTextLinkGridValueWrapper("Go To Linked Dashboard", links, null);
			linkWrapper.setTarget(null);
			result.setGeneralLinkWrapper(linkWrapper);
		} else {
			populateResultLinks(widgetDataHandlerRequest, result);
		}
		
	}
	
	/**
	 * Copies every message from validateComplexQuery onto the request; generateWidgetUIData later
	 * shows only the first one.
	 */
	@Override
	public void validate(WidgetDataHandlerRequest widgetDataHandlerRequest)
	{
		List<String> validationMessages = validateComplexQuery(widgetDataHandlerRequest);
		if (validationMessages != null)
		{
			for (int i = 0; i < validationMessages.size(); i++)
			{
				String msg = (String)validationMessages.get(i);
				widgetDataHandlerRequest.addValidationMessage(msg);
			}
		}
	}

	/**
	 * Resolves the widget query and stores it as PARAM_XPLG_SEARCH_QUERY. When the filter's UI
	 * inputs offer general cache options, it also stores a second query built from those options
	 * with mandatory inputs only. Returns false when the query is empty or names a missing saved
	 * search; nothing is stored then, and a missing saved search also adds a validation message.
	 */
	protected boolean updateSearchQuery(WidgetDataRequest widgetDataRequest, WidgetDataHandlerRequest widgetDataHandlerRequest)
	{
		String searchQuery = getSearchQuery(widgetDataRequest, widgetDataHandlerRequest);
		ZalmerioDataSources zalmerioDataSources = widgetDataHandlerRequest.getZalmerioDataSources();
		searchQuery = updateSearchQuery(searchQuery, zalmerioDataSources);
		if (searchQuery != null && searchQuery.length() > 0)
		{
			if (searchQuery.startsWith(SAVED_SEARCH_DOES_NOT_EXISTS_ERROR_PREFIX))
			{
				// Splits the text after the marker at its first colon into title and message. For
				// example, "[Sources Error]:Saved search does not exist: x" gives the title
				// "[Sources Error]" and the message "Saved search does not exist: x". Without a
				// colon the whole text is the message and the error title stays unset.
				String errorMessage = searchQuery.substring(SAVED_SEARCH_DOES_NOT_EXISTS_ERROR_PREFIX.length());
				int index = errorMessage.indexOf(":");
				if (index >= 0)
				{
					String errorTitle = errorMessage.substring(0, index);
					widgetDataHandlerRequest.setErrorTitle(errorTitle);
					errorMessage = errorMessage.substring(index+1);
				}
				
				widgetDataHandlerRequest.addValidationMessage(errorMessage);
				return false;
			}
			widgetDataHandlerRequest.addParam(PARAM_XPLG_SEARCH_QUERY, searchQuery);
			
			// The user filter wins over the widget's own filter; getSearchQuery and
			// createWidgetDataHandlerCacheRequests use the same order.
			WidgetDataFilter widgetDataFilter = widgetDataRequest.getUserDataFilter();
			if (widgetDataFilter == null) {
				widgetDataFilter = widgetDataRequest.getDataFilter();
			}
			if (widgetDataFilter != null) {
				WidgetsViewUIInputs origUiInputs = widgetDataFilter.getUiInputs();
				
				if (origUiInputs != null) {
					/*
					 *  UI inputs for cache
					 */
					try {
						WidgetsViewUIInputs uiInputs = origUiInputs.getGeneralCacheOptions();
						
						if (uiInputs != null) {
							// A fresh request with mandatoryOnly set, so the shared
							// SINGLE_QUERY_REQUEST is left untouched and only mandatory input keys
							// count.
							SearchWidgetQueryRequest req = new SearchWidgetQueryRequest();
							req.setUiInputs(uiInputs);
							req.setMandatoryOnly(true);
							
							
							// Passing null as the handler request keeps this second pass from
							// writing ext data or overwriting the input keys recorded for the main
							// query.
							String cacheQuery = getSearchQuery(widgetDataRequest, null, req);
							cacheQuery = updateSearchQuery(cacheQuery, zalmerioDataSources);
							
							// A cache query that resolves to the missing-saved-search marker is
							// dropped without a message, since the main query already decides any
							// error.
							if (cacheQuery != null && cacheQuery.length() > 0 && !cacheQuery.startsWith(SAVED_SEARCH_DOES_NOT_EXISTS_ERROR_PREFIX)) {
								widgetDataHandlerRequest.addParam(PARAM_XPLG_OPTINAL_SEARCH_CACHE_QUERY, cacheQuery);
							}
						}
						
					} catch(Throwable e) {
						log.error("Failed to get optional cache query for search query " + searchQuery, e);
					}
				}

			}

			return true;
		}
		return false;
	}

	/**
	 * Applies the data-sources rewrite when the request has data sources; otherwise the query
	 * comes back unchanged, null included.
	 */
	protected String updateSearchQuery(String searchQuery, ZalmerioDataSources zalmerioDataSources)
	{
		if (zalmerioDataSources != null)
		{
			searchQuery = zalmerioDataSources.updateSearchQuery(searchQuery);
		}
		return searchQuery;
	}


	/**
	 * Returns the search query for the widget.
	 */
	public static String getSearchQuery(WidgetDataRequest widgetDataRequest, WidgetDataHandlerRequest widgetDataHandlerRequest)
	{
		// Uses the shared default request, so inputs come from the widget's data filter and all
		// input keys are recorded.
		return getSearchQuery(widgetDataRequest, widgetDataHandlerRequest, SINGLE_QUERY_REQUEST);
	}
	
	/**
	 * Builds the effective query in three steps: getSearchQuery0 resolves the raw parameter, UI
	 * input values are applied through the parse service, and the user's filter query is merged
	 * into the simple part before the pipe. When a handler request is given, the raw query is
	 * saved in its ext data (the first call wins), and the input keys and missing keys from the
	 * parse are recorded on it. Returns null when the parameter is missing or blank.
	 */
	public static String getSearchQuery(WidgetDataRequest widgetDataRequest, WidgetDataHandlerRequest widgetDataHandlerRequest, SearchWidgetQueryRequest queryRequest)
	{
		if (queryRequest == null) {
			queryRequest = SINGLE_QUERY_REQUEST;
		}
		
		String searchQuery = getSearchQuery0(widgetDataRequest);
		if (searchQuery != null)
		{
			// The raw query stored here is the one checkForQueryStreamLoaded checks later.
			if (widgetDataHandlerRequest != null && widgetDataHandlerRequest.getExtData(PARAM_XPLG_SEARCH_QUERY) == null)
			{
				widgetDataHandlerRequest.addExtData(PARAM_XPLG_SEARCH_QUERY, searchQuery);
			}
			
			/*
			 * Update search query with inputs
			 */
			WidgetsViewUIInputs uiInputs = queryRequest.getUiInputs();
			// Inputs given by the query request take priority; the filter's own inputs are used
			// only when the request has none.
			WidgetDataFilter widgetDataFilter = widgetDataRequest.getUserDataFilter();
			if (widgetDataFilter == null) {
				widgetDataFilter = widgetDataRequest.getDataFilter();
			}
			if (uiInputs == null && widgetDataFilter != null) {
				uiInputs = widgetDataFilter.getUiInputs();
			}
			if (uiInputs != null)
			{
				SearchQueryParseRequest parseRequest = new SearchQueryParseRequest(widgetDataRequest.getUserContext(), searchQuery);
				// Predefined widgets call setInoreWriteError(true) on the parse request; all other
				// widgets leave the default.
				if (widgetDataRequest.isPredefined()) {
					parseRequest.setInoreWriteError(true);
				}
				WidgetsViewUIInputsUtil.updateInputQueryInfoRequest(parseRequest, uiInputs);
				SearchQueryParseResponse response = SearchUtil.getSearchQueryParseResponse(parseRequest);
				if (response != null)
				{
					// A null or empty updated query keeps the text from getSearchQuery0.
					if (response.getUpdatedQuery() != null && response.getUpdatedQuery().length() > 0)
					{
						searchQuery = response.getUpdatedQuery();
					}
					
					if (widgetDataHandlerRequest != null && response.getComplexQuery() != null) {
						InputQueryInfoResponse res = response.getComplexQuery().getInputsResponse();
						
						if (res != null) {
							// With mandatoryOnly, only mandatory keys are recorded, otherwise all
							// keys. A null or empty key map leaves whatever was recorded before.
							if (queryRequest.isMandatoryOnly()) {
								if (res.getMandatoryKeys() != null && res.getMandatoryKeys().size() > 0) {
									widgetDataHandlerRequest.setAllInputsKeys(res.getMandatoryKeys());
								}
							} else {
								if (res.getAllKeys() != null && res.getAllKeys().size() > 0) {
									widgetDataHandlerRequest.setAllInputsKeys(res.getAllKeys());
								}
							}
							
							// Missing keys recorded here later make generateWidgetUIData return an
							// error result of type 1 instead of running the search.
							if (res.hasMissingKeys()) {
								widgetDataHandlerRequest.setMissingInputsKeys(res.getMissingKeys());
							}

						}
					}
				}
			}
			
			
			/*
			 * Update search query with UI query
			 */
			if (widgetDataFilter != null) {
				String userQuery = widgetDataFilter.getQuery();
				if (userQuery != null && userQuery.length() > 0) {
					
					
					// Merges the user's filter query into the part before the first pipe. For a
					// query "error | count" with user query "host=web1", the simple part "error"
					// is combined with the user filter by the query-filter update (function type
					// 1), and then " | " and the remainder are appended back. If
					// getSearchQueryParts returns null, the user query fails to parse, or the
					// update returns null, the query stays as it was; a thrown exception is only
					// logged.
					String simplePart = searchQuery;
					
					try {
						String[] searchQueryParts = SearchViewHelper.getSearchQueryParts(searchQuery);
						if (searchQueryParts != null) {
							simplePart = searchQueryParts[0].trim();
			
							QueryFilterParser parser = new QueryFilterParser();			
							AbstractQueryFilter filter = parser.parseQuery(simplePart);	
							
							parser = new QueryFilterParser();			
							AbstractQueryFilter updateFilter = parser.parseQuery(userQuery);	

							if (updateFilter == null) {
								log.error("Failed to parse event term search query " + userQuery);
								
								
							} else {
								int functionType = 1;  
								updateFilter = filter.updateQueryFilter(new UpdateQueryFilter(updateFilter, functionType));
								if (updateFilter != null) {
									simplePart = updateFilter.getQuery();
									searchQuery = simplePart;
									
									// The pipe remainder is re-appended only when it is non-blank,
									// so a plain query does not end with " | ".
									if (searchQueryParts[1] != null && searchQueryParts[1].trim().length() > 0) {
										searchQuery += " | " +  searchQueryParts[1];
									}
									
								}
							}
						}
					
					} catch(Exception e) {
						log.error("Failed to replace query " + simplePart + " with " + userQuery, e);
					}
				}
				
			}
			
			
			
		}
		return searchQuery;
	}

	
	/**
	 * Reads and trims the query parameter, expands a "search." prefix (matched in any case) into
	 * the user's saved search of that name, and then replaces environment variables. It returns
	 * null if the parameter is missing or blank, logging when a gadget id is set. If the saved
	 * search does not exist, it returns the marker-prefixed error text, e.g. for "search.daily"
	 * with no saved search "daily". The name keeps its original case because only the prefix test
	 * is lower-cased, and a bare "search." stays a literal query.
	 */
	public static String getSearchQuery0(WidgetDataRequest widgetDataRequest)
	{
		String searchQuery = widgetDataRequest.getParam(PARAM_XPLG_SEARCH_QUERY);
		if (searchQuery != null)
		{
			searchQuery = searchQuery.trim();
		}
		if (searchQuery == null || searchQuery.length() == 0)
		{
			if (widgetDataRequest.getGadgetId() != null)
			{
				log.error("Cannot create widget data handler request when search query is missing " + widgetDataRequest.getGadgetId());
			}
			return null;
		}

		if (searchQuery.toLowerCase().startsWith("search."))
		{
			String searchName = searchQuery.substring("search.".length());
			if (searchName.length() > 0)
			{
				SavedSearch savedSearch = SearchHistoryManager.getInstance().getSavedSearch(widgetDataRequest.getUserContext(), null, searchName, false);
				
				if (savedSearch == null)
				{
					return SAVED_SEARCH_DOES_NOT_EXISTS_ERROR_PREFIX + "[Sources Error]:Saved search does not exist: " + searchName;
				}
				else
				{
					searchQuery = savedSearch.getSearchTerm();
				}

			}
		}
		
		// Environment-variable replacement also runs on a saved search's term, so saved terms may
		// contain variables.
		searchQuery = ZalmerioUtil.replaceWithEnvVariables(searchQuery,true);
		

		return searchQuery;
	}
	
	
	/**
	 * Rewrites the query by the app's and dashboard's sources, except for global-cache requests,
	 * which run as they are. When the request has no app id, the gadget's parent app and dashboard
	 * are looked up by gadget id, and only a two-element answer replaces them.
	 */
	protected String updateSearchQuery(WidgetDataHandlerRequest request, String searchQuery) {
		
		if (request.isGlobalCache()) {
			return searchQuery;
		}
		
		String appId = request.getAppId();
		String dashboardId = request.getDashboardId();
		
		if (appId == null) {
			String[] appAndDashboardId = AppsAdminHelper.getPortalGadgetParentAppAndDashboard(request.getGadgetId());
			if (appAndDashboardId != null && appAndDashboardId.length == 2) {
				appId = appAndDashboardId[0];
				dashboardId = appAndDashboardId[1];
			}
		}
		
		searchQuery = AppsManagerHelper.updateSearchQueryBySources(searchQuery, appId, dashboardId, request.getGadgetId());
		
		return searchQuery;
	}
	

	@Override
	protected UIDataResult createWidgetUIData(WidgetDataHandlerRequest widgetDataHandlerRequest)
	{
		// Runs the whole generation with a query built from the request parameters.
		return generateWidgetUIData(widgetDataHandlerRequest, null);
	}
	
	
	/**
	 * Reads the query under the given parameter key and passes it through getFullSearchQuery,
	 * optimizeSearchQuery and the app-sources rewrite, in that order. Returns null when the
	 * parameter is missing, so an absent optional cache query stays null on the search request.
	 */
	protected String createGenerateSearchDataRequestQuery(WidgetDataHandlerRequest widgetDataHandlerRequest, String searchKey) {
		String query = widgetDataHandlerRequest.getParam(searchKey);
		
		if (query == null) {
			return null;
		}
		
		String searchQuery = getFullSearchQuery(widgetDataHandlerRequest, query);
		if (searchQuery != null) {
			searchQuery = optimizeSearchQuery(widgetDataHandlerRequest, searchQuery);
			searchQuery = updateSearchQuery(widgetDataHandlerRequest, searchQuery);
		}
		
		return searchQuery;
	}
	
	
	/**
	 * Adds a record limit only when a subclass turns on isLimitSearchRecordsResult and dynamic job
	 * allocation is in use; with the defaults here the query comes back unchanged.
	 */
	protected String optimizeSearchQuery(WidgetDataHandlerRequest widgetDataHandlerRequest, String searchQuery) {
		if (isLimitSearchRecordsResult() && allowRunInJob()) {
			searchQuery = optimizeLimitSearchQuery(widgetDataHandlerRequest, searchQuery);
		}
		
		return searchQuery;
	}
	
	/**
	 * Appends "| first N" for UI requests that carry xplg_maxNumOfRecords. A value equal to
	 * Integer.MAX_VALUE or to widget.ui.unlimitedMaxNumberOfResults (default 10000) is replaced by
	 * widget.ui.unlimitedMaxNumberOfResultsUI (default 500), so "error" with 10000 becomes "error|
	 * first 500". The query is left alone for non-UI requests and for non-numeric, zero or
	 * negative values.
	 */
	protected String  optimizeLimitSearchQuery(WidgetDataHandlerRequest widgetDataHandlerRequest, String searchQuery) {
		/*
		 * Limiting number of records for ui
		 */
		String numOfEventsStr = widgetDataHandlerRequest.getParam("xplg_maxNumOfRecords");
		int numOfEvents = -1;
		
		if (widgetDataHandlerRequest.isUi() && numOfEventsStr != null && numOfEventsStr.length() > 0) {
			try {
				numOfEvents = Integer.parseInt(numOfEventsStr);

				int unlimitedMaxNumberOfResults = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("widget.ui.unlimitedMaxNumberOfResults", 10000);
				
				if (numOfEvents == Integer.MAX_VALUE || numOfEvents == unlimitedMaxNumberOfResults) {
					int unlimitedMaxNumberOfResultsUI = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("widget.ui.unlimitedMaxNumberOfResultsUI", 500);
					numOfEvents = unlimitedMaxNumberOfResultsUI;
				}

			} catch(Exception e) {
				
			}
		}
		
		// The test runs on the lower-cased query and looks for a pipe, at least one whitespace,
		// "first" or "last", whitespace and digits; "x | last 20" therefore keeps its own limit
		// and gets nothing appended.
		if (numOfEvents > 0 && !searchQuery.toLowerCase().matches(".*\\|\\s+(first|last)\\s+\\d+.*")) {
			searchQuery += "| first " + numOfEvents;
		}
		
		return searchQuery;
	}
	
	
	/**
	 * Hook returning false here; see optimizeSearchQuery.
	 */
	protected boolean isLimitSearchRecordsResult() {
		return false;
	}
	
	/**
	 * Hook that returns the query unchanged here.
	 */
	protected String limitSearchRecordsResult(WidgetDataHandlerRequest widgetDataHandlerRequest, String searchQuery) {
		return searchQuery;
	}

	/**
	 * Builds the query pair for one run: the main query and the optional cache query, each through
	 * createGenerateSearchDataRequestQuery, plus the direction from isForward. maxNumOfEvents
	 * stays -1, so the count is resolved later from the request.
	 */
	protected GenerateSearchUIDataQuery createGenerateSearchDataRequest(WidgetDataHandlerRequest widgetDataHandlerRequest) {
		GenerateSearchUIDataQuery query = new GenerateSearchUIDataQuery();
		query.searchQuery = createGenerateSearchDataRequestQuery(widgetDataHandlerRequest, PARAM_XPLG_SEARCH_QUERY);
		query.optionalSearchCacheQuery = createGenerateSearchDataRequestQuery(widgetDataHandlerRequest, PARAM_XPLG_OPTINAL_SEARCH_CACHE_QUERY);
		query.forward = isForward(); 
		
		return query;
	}

	@Override
	public SearchDataRequest createSearchDataRequest(WidgetDataHandlerRequest widgetDataHandlerRequest) {
		// Builds the search request from freshly derived queries.
		return createSearchDataRequest(widgetDataHandlerRequest, null);
	}
	
	/**
	 * Fills a SearchDataRequest from the handler request: queries, requester type, execute mode,
	 * user context, time window, fixed interval, limits and cache settings, and then lets
	 * updateRequest adjust it. The fixed interval is also stored in ext data under
	 * "fixedIntervalForCacheSearch", where getFixedIntervalForCacheSearch finds it when links are
	 * built.
	 */
	protected SearchDataRequest createSearchDataRequest(WidgetDataHandlerRequest widgetDataHandlerRequest, GenerateSearchUIDataQuery query) {
		if (query == null) {
			query = createGenerateSearchDataRequest(widgetDataHandlerRequest);
		}
		
		// Reached only when an overriding createGenerateSearchDataRequest returns null.
		if (query == null) {
			return null;
		}
		
		SearchDataRequest request = new SearchDataRequest();
		request.setQuery(query.searchQuery);
		request.setOptionalCacheQuery(query.optionalSearchCacheQuery);
		request.setGlobalCache(widgetDataHandlerRequest.isGlobalCache());
		
		//Set requester type
		//By default set requester type to widget
		int requestType = 2;
		// createLinkWrapper applies the same rule, so links carry the requester type the search
		// used (2, or 4 with a user filter key or a live request).
		if ((widgetDataHandlerRequest.getUserFilterKey() != null && widgetDataHandlerRequest.getUserFilterKey().length() > 0) ||
				widgetDataHandlerRequest.isLiveRequest()) {
			//If xplg_userFilterKey exists set requester type to ui user
			requestType = 4;
		}
		
		//set requester type
		request.setRequesterType(requestType);
		
		//In case of export execution or live request do not allow waiting for global cache
		boolean allowWaitForGlobalCache = !widgetDataHandlerRequest.isLiveRequest() && StringUtil.isEmpty(widgetDataHandlerRequest.getExportKey());
		
		// Execute mode 2 is set unless data generation is forced; generateWidgetUIData also takes
		// mode 2 as one of its conditions for trying a job executer.
		if (!widgetDataHandlerRequest.isForceDataGeneration())
		{
			request.setExecuteMode(2);
		}
		
		request.setAllowWaitForGlobalCache(allowWaitForGlobalCache);
		
		// The UI user's context is used only when it was requested through
		// PARAM_RUN_WITH_UI_USER_CONTEXT and is actually present; otherwise the handler request's
		// own context is used.
		if (widgetDataHandlerRequest.isRunWithUiUserContext() && 
				widgetDataHandlerRequest.getUiUserContext() != null)
		{
			request.setUserContext(widgetDataHandlerRequest.getUiUserContext());
		}
		else
		{
			request.setUserContext(widgetDataHandlerRequest.getUserContext());
		}
 
		
		// Sets start, end, step and live start from the time filter before the interval strings
		// below are chosen.
		updateTimeFilter(request, widgetDataHandlerRequest);
		
		String xplgTimeUnit = widgetDataHandlerRequest.getParam("xplg_timeUnit");
		String xplgTimeAmount = widgetDataHandlerRequest.getParam("xplg_timeAmount");
		String xplgTimeRange = widgetDataHandlerRequest.getParam("xplg_timeRange");
		
		// Global-cache requests take their step from xplg_timeStep, which
		// createCacheWidgetDataHandlerRequest puts there; this overrides the step updateTimeFilter
		// computed. A non-numeric value throws NumberFormatException out of this method.
		if (widgetDataHandlerRequest.isGlobalCache()) {
			String xplgTimeStep = widgetDataHandlerRequest.getParam("xplg_timeStep");
			if (xplgTimeStep != null && xplgTimeStep.length() > 0) {
				request.setStep(Long.parseLong(xplgTimeStep));
			}
		}
		
		
		// A positive data limit time adds an "at_<time>_" segment, e.g. 1000 gives "at_1000_".
		String dataStartLimitAt = widgetDataHandlerRequest.getDataLimitTime() >0 ?  "at_" + widgetDataHandlerRequest.getDataLimitTime()+  "_" : "";
		
		
		// Interval precedence is xplg_timeRange (with "default" resolved for the gadget), then
		// amount plus unit, then all time. For example, amount "7" with unit "days" and no data
		// limit gives "gdt_last#last7days", and with limit 1000 it gives
		// "gdt_at_1000_last#last7days".
		if (xplgTimeRange != null && xplgTimeRange.length() > 0) {
			
			if (xplgTimeRange.equals("default")) {
				xplgTimeRange = WidgetsDataHelper.getGadgetActualTimeRange(xplgTimeRange, widgetDataHandlerRequest);
			}
			
			String fixedInterval =  "gdt_" +
									dataStartLimitAt + xplgTimeRange;
			
			request.setFixedInterval(fixedInterval);
		} else if (xplgTimeAmount != null && xplgTimeAmount.length() > 0 &&
				xplgTimeUnit != null && xplgTimeUnit.length() > 0) {
			String fixedInterval =  "gdt_" +
									dataStartLimitAt +
									"last#last" + xplgTimeAmount + xplgTimeUnit;
			
			request.setFixedInterval(fixedInterval);
		} else {
			
			request.setFixedInterval("gdt_alltime");
		}
		
		
		// A user filter key replaces the interval with a "usrgdt_userfilter_" one. If the key
		// contains "date:R:", then R is resolved for the gadget and appended. Otherwise the
		// current interval minus its "gdt_" prefix is reused, e.g. "gdt_alltime" becomes
		// "usrgdt_userfilter_alltime"; each branch above starts with "gdt_", so the cut is always
		// valid.
		String userFilterKey = widgetDataHandlerRequest.getUserFilterKey();
		if (userFilterKey != null && userFilterKey.length() > 0) {
			
			int index = userFilterKey.indexOf("date:");
			String key =  "userfilter_" +
					request.getFixedInterval().substring("gdt_".length());
			
			
			if (index >= 0) {
				int index1 = userFilterKey.indexOf(":", index + 5);
				if (index1 >= 0) {
					String userFilterTimeRange = userFilterKey.substring(index + 5, index1);
					
					userFilterTimeRange = WidgetsDataHelper.getGadgetActualTimeRange(userFilterTimeRange, widgetDataHandlerRequest);
					
					key =  "userfilter_" + userFilterTimeRange;
				}
			}
			
			
			request.setFixedInterval("usrgdt_" + key);
		}
		
		if (StringUtil.isNotEmpty(request.getFixedInterval())) {
			widgetDataHandlerRequest.addExtData("fixedIntervalForCacheSearch", request.getFixedInterval());
		}
		
		
		request.setCpuLimit(widgetDataHandlerRequest.getCpuLimit());
		// Always asks for a data-model update; generateWidgetUIData clears this when a cached UI
		// result can stand in.
		request.setForceUpdateDataModel(true);
		
		String xplgReuseSearchTime = widgetDataHandlerRequest.getParam("xplg_reuseSearchTime");
		// Unparseable reuse-time and max-record values are ignored and leave the request defaults.
		if (xplgReuseSearchTime != null && xplgReuseSearchTime.length() > 0) {
			try {
				long l = Long.parseLong(xplgReuseSearchTime);
				request.setReuseSearchTime(l);
			} catch(Exception e) {
				
			}
		}
		
		
		String xplgMaxRecords = widgetDataHandlerRequest.getParam("xplg_maxNumOfRecords");
		if (xplgMaxRecords != null && xplgMaxRecords.length() > 0) {
			try {
				int l = Integer.parseInt(xplgMaxRecords);
				request.setMaxResults(l);
			} catch(Exception e) {
				
			}
		}
		
		
		request.setDataLimitTime(widgetDataHandlerRequest.getDataLimitTime());
		
		request.setReuse(widgetDataHandlerRequest.isReuse());
		request.setCacheRep(widgetDataHandlerRequest.getCacheRep());
		request.setAllowRepRepWriteToFile(widgetDataHandlerRequest.isAllowRepWriteToFile());

		request.setExternalDataModel(widgetDataHandlerRequest.getExternalDataModel());

		// Subclass hook, called last so it sees the fully built request.
		updateRequest(request);
		
		
		return request;
	}
	
	
	/**
	 * Job execution needs both the dynamic-allocation configuration and a property that defaults
	 * to true.
	 */
	protected boolean allowRunInJob() {
		return Configuration.getInstance().isDynamicAllocation() &&
				Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("zalmerio.eye.gadgets.search.useDynamicJobAllocation", true);
	}

	/**
	 * Hook for subclasses to adjust every error result before it is returned; it is empty here.
	 */
	protected void updateErrorResult(UISearchDataResult errorResult) {
		
	}


	/**
	 * Runs the search and turns its result into UI data. The order is: stop on validation
	 * messages; build the request and its complex query; check the cache repository; stop on query
	 * errors or missing inputs; pick an executer; execute, switching to a job executer when the
	 * first run reports status 3; then map the model or return the cached UI result. The result is
	 * null when the run is cancelled before any result exists, and otherwise usually null after an
	 * exception, which is logged. The executer is disposed in every case.
	 */
	protected UISearchDataResult generateWidgetUIData(WidgetDataHandlerRequest widgetDataHandlerRequest, GenerateSearchUIDataQuery query)
	{
		UISearchDataResult dataResult = null;
		
		if (query == null) {
			query = createGenerateSearchDataRequest(widgetDataHandlerRequest);
		}
		

		List validationMessages = widgetDataHandlerRequest.getValidationMessages();
		// Validation messages from validate or updateSearchQuery stop everything here. Only the
		// first message is shown, under the request's error title or "[General Error]".
		if ((validationMessages != null) && (validationMessages.size() > 0))
		{
			dataResult = new UISearchDataResult();
			if (widgetDataHandlerRequest.getErrorTitle() != null)
			{
				dataResult.setErrorTitle(widgetDataHandlerRequest.getErrorTitle());

			}
			else
			{
				dataResult.setErrorTitle("[General Error]");

			}
			dataResult.setErrorMessage((String)validationMessages.get(0));
			return dataResult;
		}
		
		SearchDataRequest request = createSearchDataRequest(widgetDataHandlerRequest, query);
		
		request.updateComplexQuery();
		boolean useCache = WidgetsDataCache.USE_CACHE;

		// updateCacheRepository is inherited. When it yields a UISearchDataResult and the request
		// has no start time (-1), the data model need not be rebuilt.
		UIDataResult cacheUIDataResult = updateCacheRepository(request, widgetDataHandlerRequest);
		
		if (request.getStartTime() == -1  && cacheUIDataResult != null && cacheUIDataResult instanceof UISearchDataResult) {
			//No need to update data model
			request.setForceUpdateDataModel(false);
		}

		ComplexSearchQuery complexQuery = request.getComplexQuery();
		if (complexQuery != null)
		{
			// A complex-query error with missing inputs (from the parse or recorded on the handler
			// request) becomes error type 1 with no text. Any other error becomes type 0 and
			// carries the title, message and failing query.
			if (complexQuery.getErrorMessage() != null && complexQuery.getErrorMessage().length() > 0)
			{
				InputQueryInfoResponse inputsResponse = complexQuery.getInputsResponse();
				if ((inputsResponse != null && inputsResponse.hasMissingKeys()) || widgetDataHandlerRequest.hasMissingKeys()) {
					dataResult = new UISearchDataResult();
					dataResult.setErrorType(1);
					updateErrorResult(dataResult);
					return dataResult;
				}
				dataResult = new UISearchDataResult();
				dataResult.setErrorType(0);
				dataResult.setErrorTitle(complexQuery.getErrorTitle());
				dataResult.setErrorMessage(complexQuery.getErrorMessage());
				dataResult.setErrorQuery(complexQuery.getErrorQuery());

				updateErrorResult(dataResult);
				return dataResult;
			}
			
			InputQueryInfoResponse inputsResponse = complexQuery.getInputsResponse();
			// Missing inputs without a parse error also stop here, so a search never runs with
			// unfilled inputs.
			if ((inputsResponse != null && inputsResponse.hasMissingKeys())  || widgetDataHandlerRequest.hasMissingKeys()) {
				/*
				 * Generate ui with missing inputs error
				 */
				dataResult = new UISearchDataResult();
				dataResult.setErrorType(1);
				updateErrorResult(dataResult);
				return dataResult;
			}
			
		}


		String timeZoneId = null;
		UserContext uiUserContext = widgetDataHandlerRequest.getUiUserContext();
		if (uiUserContext != null)
		{
			timeZoneId = uiUserContext.getTimeZoneId();
		}
		

		// A fresh local executer is created on each call and stored in the field, so cancel and
		// getProcessingStatus can reach it.
		executer = new SearchQueryExecuter();
		
		SearchDataRequest jobRequest = null;
		// A job executer is considered only when job allocation is allowed, the request is UI or
		// in execute mode 2, the query is a complex query, and this node uses dynamic allocation
		// without being allowed as master or processor. When the cache-check property (default
		// true) is on and the query is optimized and cached, the search first runs locally, with a
		// clone kept for a job rerun. In the other cases it goes to a job executer straight away.
		if (allowRunInJob() &&
				(widgetDataHandlerRequest.isUi() || request.getExecuteMode() == 2) &&
				request != null && 
				request.getComplexQuery() != null && 
				request.getComplexQuery().isComplexQuery() &&
				Configuration.getInstance().isDynamicAllocation() && !Configuration.getInstance().isAllowedMasterOrProcessor()) 
		{
			if (Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("zalmerio.eye.gadgets.search.useDynamicJobAllocation.checkForCache", true)
			&& request.getComplexQuery().isComplexOptimizedCached()) {
				try 
				{
					// The clone is taken before setChangeToRemoteIfNoCache, so a later job rerun
					// starts from the unchanged request. If cloning fails, jobRequest stays null
					// and the original is reused.
					jobRequest = (SearchDataRequest)request.clone();
				}
				catch (CloneNotSupportedException e) 
				{
				}

				
				request.setChangeToRemoteIfNoCache(true);
			} else {
				executer = new JobSearchQueryExecuter();
			}
			
		}
		
		try
		{  
			SearchDataResult executerResult = null;
			
			executer.setDataRequest(request);
			executer.setUI(widgetDataHandlerRequest.isUi());
			executer.init();
			
			// When the executer has adjusted the times, the request's start and end are copied
			// back into the widget time filter's Date objects in place, so later link building
			// uses the same window.
			if (request.isTimesUpdated())
			{
				DateFilter timeFilter = widgetDataHandlerRequest.getTimeFilter();
				if (timeFilter != null)
				{
					if (timeFilter.getMinDate() != null && timeFilter.getMaxDate() != null)
					{
						timeFilter.getMinDate().setTime(request.getStartTime());
						timeFilter.getMaxDate().setTime(request.getEndTime());
					}
				}
			}
			
			if (!isCancel())
			{
				executer.execute();
				executerResult = executer.getDataResult();
				// Status 5 ends the call with error type 3; status 3 reruns the request through a
				// JobSearchQueryExecuter.
				if (executerResult != null && executerResult.getStatus() == 5) {
					dataResult = new UISearchDataResult();
					dataResult.setErrorType(3);
					updateErrorResult(dataResult);
					return dataResult;
				} else if (executerResult != null && executerResult.getStatus() == 3) {
					executerResult = null;
					SearchQueryExecuter prevExecuter =  executer;
					
					// The rerun gets the clone, or else the original with its remote switch and
					// read-only flag cleared. The first executer is disposed only after the new
					// one is initialised, and the new one runs only if the handler has not been
					// cancelled.
					executer = new JobSearchQueryExecuter();
					executer.setUI(widgetDataHandlerRequest.isUi());
					if (jobRequest == null) {
						request.setChangeToRemoteIfNoCache(false);
						request.setReadOnly(false);
						jobRequest = request;
					}
					executer.setDataRequest(jobRequest);
					executer.init();
					
					if (prevExecuter != null) {
						prevExecuter.dispose();
					}

					if (!isCancel())
					{
						executer.execute();
						executerResult = executer.getDataResult();
					}
				}
			}
			
			// A cancel before any result, or a cancelled rerun, returns the null result.
			if (executerResult == null)
			{
				return dataResult; 
			}
			
			// The cached UI result is reused only when caching is on, index results exist, the
			// repository is unchanged, the executer built no new model, and the cache holds a
			// UISearchDataResult. In every other case the model is processed.
			if (!useCache || executerResult.getIndexResults() == null || 
					executerResult.getIndexResults().isRepositoryChanged() ||
					executerResult.getResultModel() != null ||
					cacheUIDataResult == null || 
					!(cacheUIDataResult instanceof UISearchDataResult)) {
					
				// A maxNumOfEvents of -1 resolves to 100, or to xplg_maxNumOfRecords when that
				// parses, e.g. "250" gives 250; an unparseable value is logged and 100 stays.
				int numOfEvents = query.maxNumOfEvents;
		
				if (numOfEvents == -1) {
				
					numOfEvents = 100;
					String numOfEventsStr = widgetDataHandlerRequest.getParam("xplg_maxNumOfRecords");
					if (numOfEventsStr != null && numOfEventsStr.length() > 0) {
						try {
							numOfEvents = Integer.parseInt(numOfEventsStr);
						} catch(Exception e) {
							log.error("Failed to parse max number of records " + numOfEventsStr);
						}
					}
				}
		
				SearchResultDataModel resultModel = executerResult.getResultModel();
		
				dataResult = processResultModel(widgetDataHandlerRequest, query, dataResult, timeZoneId, numOfEvents, resultModel);
	
				return dataResult;
			} else { //use cache for ui data
				
				UISearchDataResult searchResult = (UISearchDataResult)  cacheUIDataResult;
				
				// The cached result only gets the new start and end times from the index results,
				// with -1 as the third argument.
				searchResult.updateResultsTime(executerResult.getIndexResults().getResultStartTime(), executerResult.getIndexResults().getResultEndTime(), -1);
				
				return searchResult;
			}
			
			
		}
		catch (Throwable t)
		{
			log.error("Failed to generate widget ui data for query " + request, t);
		}
		finally
		{
			// Disposing and clearing the executer in every outcome means a later cancel only sets
			// the flag.
			executer.dispose();
			executer = null;
		}
		
		return dataResult;
	}

	/**
	 * Maps a result model to a typed UI result and fills it with up to numOfEvents events. Table
	 * models flagged as over time become over-time models. Over-time models become tables when the
	 * response type is 2 (using the UI time zone); otherwise they stay over time, unlimited when
	 * numOfEvents is -1, and capped for DataSummaryOverTimeWidgetDataHandler. The UI result class
	 * then follows the model's class, and events are read from the start or the end by direction.
	 */
	protected UISearchDataResult processResultModel(WidgetDataHandlerRequest widgetDataHandlerRequest, GenerateSearchUIDataQuery query, UISearchDataResult dataResult, String timeZoneId, int numOfEvents, SearchResultDataModel resultModel) {
		
		if (resultModel != null)
		{
			// Preferences are read here, before any conversion below replaces resultModel.
			JSONObject uiPrefsJson =  resultModel.getUiPrefs();
			
			//if result is table and it is over time
			//convert table to over time model
			if (resultModel instanceof SearchResultTableDataModel) {
				SearchResultTableDataModel tableModel = (SearchResultTableDataModel) resultModel;
				if (tableModel.isOverTime()) {
					resultModel = tableModel.convertTableToOverTimeModel();
				}
			}
			
			//if result is over time model and we need a table model instead
			if (resultModel instanceof SearchResultOverTimeDataModel) {
				if (getWidgetDataResponseType(widgetDataHandlerRequest) == 2) {
					
					SearchResultOverTimeDataModel overTimeModel = (SearchResultOverTimeDataModel) resultModel;
					overTimeModel.setTimeZoneId(timeZoneId);
					
					resultModel = overTimeModel.convertOverTimeToTableDataModel();
					
				} else {
					// Over-time models match none of the class checks below, so this result object
					// stays.
					dataResult = new UISearchOverTimeDataResult();
					if (numOfEvents == -1) {
						numOfEvents = Integer.MAX_VALUE;
					} else {
						String noLimit = widgetDataHandlerRequest.getParam("xplg_noLimit");
						
						// Over-time summary widgets keep at most
						// widget.charts.xy.maxIntervalDataSets data sets (default 10). The cap
						// does not apply when xplg_noLimit is "true" in any case, when the
						// limiting property is off, or when the count is not positive.
						if (this instanceof DataSummaryOverTimeWidgetDataHandler && (noLimit == null 
								|| !noLimit.equalsIgnoreCase("true"))) {
							int maxIntervalDataSets = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("widget.charts.xy.maxIntervalDataSets", 10);
							boolean limitMaxIntervalDataSets = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("widget.charts.xy.limitMaxIntervalDataSets", true);
							
							if (maxIntervalDataSets > 0 && limitMaxIntervalDataSets) {
								((SearchResultOverTimeDataModel)resultModel).tempLimit(maxIntervalDataSets);
							}
						}
					}
					
				}
			}
			
			if (resultModel instanceof SearchResultRecordsModel)
			{
				dataResult = new UISearchRecordsDataResult();
			}
			else if (resultModel instanceof SearchResultTableDataModel)
			{
				dataResult = new UISearchTableDataResult();
				// Tables read all rows when the count is -1.
				if (numOfEvents == -1 )
					numOfEvents = Integer.MAX_VALUE;
			}
			else if (resultModel instanceof SearchResultTransactionsModel)
			{
				dataResult = new UISearchTransactionsDataResult();
			}
			else if (resultModel instanceof SearchResultGraphDataModel)
			{
				dataResult = new UISearchGraphDataResult();
			}
			
			if (dataResult != null && uiPrefsJson != null) {
				dataResult.addUIPrefs(uiPrefsJson, true);
			}
		}
		
		dataResult.setTotalEvent(resultModel.getTotalEvent());
		
		// Forward reads with next from the first event, backward reads with prev from the last;
		// both ask for numOfEvents events.
		if (query.forward)
		{
			resultModel.goStart();
		}
		else
		{
			resultModel.goEnd();
		}

		SearchDataModelOperationRequest opRequest = new SearchDataModelOperationRequest();
		opRequest.setNumberOfEvents(numOfEvents);
		SearchDataModelOperationResponse response = null;
		
		if (query.forward)
		{
			response = resultModel.next(opRequest);
		}
		else
		{
			response = resultModel.prev(opRequest);
		}
		
		SearchDataModelEvent[] dataEvents = response.getDataEvents();
		if (dataEvents != null && dataEvents.length > 0)
		{
			for (int i = 0; i < dataEvents.length; i++)
			{
				UISearchDataModelEventWrapper eventWrapper = null;
				
				// Events of other types get no wrapper and are left out of the result.
				if (dataEvents[i] instanceof SearchDataModelRecordEvent)
				{
					eventWrapper = new UISearchDataModelRecordEventWrapper();
				}
				else if (dataEvents[i] instanceof SearchResultTableDataRow)
				{
					eventWrapper =  new UISearchDataModelTableRowEventWrapper();
				}
				else if (dataEvents[i] instanceof SearchDataModelSlotEvent)
				{
					eventWrapper =  new UISearchDataModelSlotEventWrapper();
				}
				else if (dataEvents[i] instanceof SearchDataModelComplexEvent)
				{
					eventWrapper =  new UISearchDataModelCEPEventWrapper();
				}
				else if (dataEvents[i] instanceof SearchDataModelTransactionEvent)
				{
					eventWrapper =  new UISearchDataModelTransactionEventWrapper();
				}

				if (eventWrapper != null) {
					eventWrapper.setEvent(dataEvents[i]);
					dataResult.addSearchResultEventWrapper(eventWrapper);
				}
			}
		}

		resultModel.dispose();

		dataResult.setSearchDataModelMeta(resultModel.getMetaData());
		
		
		return dataResult;
	}
	
	/**
	 * Adds drill-down links only when the request allows zoom. Over-time results get per-row links
	 * inside each slot, and other results get per-row and per-cell links; the cast expects a
	 * UISearchDataResult.
	 */
	protected void populateComplexResultLinks(WidgetDataHandlerRequest widgetDataHandlerRequest, UIDataResult result) {
		if (!widgetDataHandlerRequest.isAllowZoom()) {
			return;
		}
		
		UISearchDataResult searchResult= (UISearchDataResult) result;
		
		if (searchResult instanceof UISearchOverTimeDataResult) {
			populateOverTimeResultLink(widgetDataHandlerRequest, searchResult);
		} else {
			populateResultLink(widgetDataHandlerRequest, searchResult);
		}
	}


	/**
	 * Builds a row link and per-cell links for each row of a table result. The query is cut before
	 * its first pipe, and a leading "*" is dropped once when any plain linkable group column
	 * exists. Each row's values become conditions through getGeneralLinkSearchQuery, and the row
	 * query then gets the where conditions of the complex part and any link-to prefix. Nothing is
	 * built when there are no rows or shouldBuildLink finds no linkable column.
	 */
	protected void populateResultLink(WidgetDataHandlerRequest widgetDataHandlerRequest, UISearchDataResult searchResult) {
		boolean addExtColumnsToCellQuery = (boolean)Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("search.cell.drilldown.add.ext.columns", true);
		SearchDataModelMeta searchDataModelMeta = searchResult.getSearchDataModelMeta();
	
		List<UISearchDataModelEventWrapper> eventWrappers = searchResult.getSearchResultEventWrappers();
		if (CollectionUtils.isEmpty(eventWrappers)) 
			return; // no table rows
			
		// Marks the metadata so the result includes a link column.
		searchDataModelMeta.setIncludeLinkColumn(true);
		SearchDataMetaColumnInfo[] columns = searchDataModelMeta.getColumns();
		
		if (columns == null) {
			columns = new SearchDataMetaColumnInfo[0];
		}
		// Filled by shouldBuildLink: true for linkable group columns whose link name does not
		// start with "ext.".
		boolean[] needToRemoveStarByColumn = new boolean[columns.length];
		boolean buildLink = shouldBuildLink(columns, needToRemoveStarByColumn);
		if (!buildLink) 
			return;

		
		String searchQuery = widgetDataHandlerRequest.getParam(PARAM_XPLG_SEARCH_QUERY);
		// Applies the same app-sources rewrite as the search itself, so the links query the same
		// sources.
		searchQuery = updateSearchQuery(widgetDataHandlerRequest, searchQuery);
		SearchQueryParts searchQueryParts = SearchLinkHelper.getSearchQueryParts(searchQuery);
		
		long startTime = -1;
		long endTime = -1;
		
		DateFilter dateFilter = widgetDataHandlerRequest.getTimeFilter();
		
		if (dateFilter != null)
		{
			Date minDate = dateFilter.getMinDate();
			if (minDate != null)
			{
				startTime = minDate.getTime();
			}
			Date maxDate = dateFilter.getMaxDate();
			if (maxDate != null)
			{
				endTime = maxDate.getTime();
			}

		}

		
		// Cuts off the pipeline part and the spaces before the pipe, so "error  | count" becomes
		// "error".
		int pipeIndex = searchQuery.indexOf("|");
		if (pipeIndex > 0) {
			while (pipeIndex > 0 && searchQuery.charAt(pipeIndex - 1) == ' ') {
				pipeIndex--;
			}
		}
		searchQuery = searchQuery.substring(0, pipeIndex);
		String originalSearchQuery = searchQuery;
		
		String currentSearchQuery = null;
		
		boolean removeStar = false;
		String[] searchQueryByColumn = new String[columns.length];
		for (int i = 0; i < columns.length; i++) {
			// Each column marked by shouldBuildLink gets the query without its leading "*", and
			// other columns keep the full simple query. The shared row query loses the star only
			// once.
			if (needToRemoveStarByColumn[i] && originalSearchQuery.startsWith("*")) {
				if (!removeStar) {
					searchQuery = searchQuery.substring(1);
					removeStar = true;
				}
				searchQueryByColumn[i] = originalSearchQuery.substring(1);
			} else {
				searchQueryByColumn[i] = originalSearchQuery;
			}
		}

				// Cache interval without the time-range fallback, so only a stored interval or the
				// amount-plus-unit form is used.
				String fixedIntervalForCacheSearch = getFixedIntervalForCacheSearch(widgetDataHandlerRequest, false);

				
				String wholeQuery = widgetDataHandlerRequest.getParam(PARAM_XPLG_SEARCH_QUERY);
				// The complete query, pipeline included, is parsed again to get the computation
				// queries, whose where conditions addWhereToSimpleQuery folds into each link.
				SearchQueryParseResponse searchQueryParseResponse = SearchUtil.getSearchQueryParseResponse(widgetDataHandlerRequest.getUserContext(), wholeQuery);
				List<ComputationComplexQuery> currentComplexQueries = searchQueryParseResponse.getComplexQuery().getComputationQueries();
				
		SearchResultTableDataRow tableRow = null;
		for (int i=0;i<eventWrappers.size();i++) {
							
			// Each event wrapper here is expected to hold a SearchResultTableDataRow.
			tableRow = (SearchResultTableDataRow)eventWrappers.get(i).getEvent();
			
			SearchResultLinkToInfo linkToInfo =  SearchLinkHelper.getLinkToInfo(tableRow, columns, searchQueryParts);
			
			// Each row starts from the same base query. getGeneralLinkSearchQuery attaches the
			// cell links as a side effect and returns the AND-joined conditions used for the row
			// link.
			currentSearchQuery = searchQuery;
			
			StringBuilder generalLinkSearchQuery = new StringBuilder();
			StringBuilder generalLinkExtSearchQuery = new StringBuilder();
			
			String currentColumnSearchQuery = null;
			
			ArrayList<ExtColumnData> extColumnsToAdd = SearchViewHelper.getAllExtColumns(columns, tableRow.getRealData(), addExtColumnsToCellQuery);
			
			generalLinkSearchQuery = getGeneralLinkSearchQuery(widgetDataHandlerRequest, searchResult, addExtColumnsToCellQuery, columns,
					startTime, endTime, removeStar, searchQueryByColumn, currentComplexQueries, generalLinkSearchQuery,
					generalLinkExtSearchQuery, currentColumnSearchQuery, extColumnsToAdd, tableRow, linkToInfo);
			currentSearchQuery = SearchViewHelper.getRowQueryForWidget(currentSearchQuery, generalLinkSearchQuery, generalLinkExtSearchQuery, removeStar);	
			
			currentSearchQuery = addWhereToSimpleQuery(currentComplexQueries, currentSearchQuery);
			
			currentSearchQuery = linkToInfo.updateRowQueryWithLinkToPrefixIfNeeded(currentSearchQuery, false);
		
			if (currentSearchQuery != null)
			{
				int numberOfLinks = 1;
				String[] links = new String[numberOfLinks];
				String[] tooltips = new String[numberOfLinks];
				String[] imagePaths = new String[numberOfLinks];
	
				// Every & is replaced by the XPLG_AMPERSAND marker after formatting, so it cannot
				// split the parameters of the link string built below.
				currentSearchQuery = WebUtil.formatSearchTermForLink(currentSearchQuery, false, true);
				
				//encode the & character so it is kept in the link
				currentSearchQuery = ZalmerioUtil.replaceAll(currentSearchQuery, "&", "XPLG_AMPERSAND");
				// With a link-to custom operation, the row link points at the target with its
				// markers removed. Otherwise it opens the search page with the row query, cache
				// interval, requester type 2, time window, cache validation flag and gadget id.
				if (linkToInfo.isCustomOperation()) {
					links[0] = SearchLinkHelper.removeAllMarkers(currentSearchQuery);
					tooltips[0] = "View in Dashboard";
					
				} else {
					links[0] = "javascript:openGadgetLink('[BASE_DIRECTORY]search/view/loadSearchModel.jsp?', 'searchQuery=" + currentSearchQuery + 
								"&fixedIntervalForCacheSearch=" + fixedIntervalForCacheSearch + 
								"&requesterType=2" + 
								"&startTime=" + startTime + 
								"&endTime=" + endTime + 
								"&validateCacheTimes=" + isDrillDownValidateCacheTimes() + 
								
								"&gadgetId=" + widgetDataHandlerRequest.getGadgetId() + 
								"')";
					
					tooltips[0] = "View in Search";
				}
				
				// One image link per row; the image path entry stays null.
				GridValueWrapper linkWrapper = GridValueWrapper.createImageLinkGridValueWrapper(links, tooltips, imagePaths);
				linkWrapper.addClassName("magnifying-glass-icon"); //add little magnifying glass class to image link
				linkWrapper.setCustomType("link");
				linkWrapper.setTarget(null);
				
				tableRow.setLinkWrapper(linkWrapper);
			}
		}
	}

	/**
	 * Returns the interval for drill-down links. It is the "fixedIntervalForCacheSearch" ext data
	 * stored by createSearchDataRequest when present, such as "gdt_last#last7days". Otherwise it
	 * is built from parameters: with includeRange, a non-empty xplg_timeRange (with "default"
	 * resolved) wins, then "last" plus amount plus unit, e.g. "7" and "days" give "last7days".
	 * Without includeRange only the amount form is used, and the result is the empty string when
	 * nothing applies.
	 */
	private String getFixedIntervalForCacheSearch(WidgetDataHandlerRequest widgetDataHandlerRequest, boolean includeRange) {
		String fixedIntervalForCacheSearch = (String)widgetDataHandlerRequest.getExtData("fixedIntervalForCacheSearch");
		if (fixedIntervalForCacheSearch == null) {
			fixedIntervalForCacheSearch = ""; 
		}
		if (StringUtil.isEmpty(fixedIntervalForCacheSearch)) {
			String xplgTimeUnit = widgetDataHandlerRequest.getParam("xplg_timeUnit");
			String xplgTimeAmount = widgetDataHandlerRequest.getParam("xplg_timeAmount");
			if (includeRange) {
				String xplgTimeRange = widgetDataHandlerRequest.getParam("xplg_timeRange");
				
				if (StringUtil.isNotEmpty(xplgTimeRange)) {
					if (xplgTimeRange.equals("default")) {
						xplgTimeRange = WidgetsDataHelper.getGadgetActualTimeRange(xplgTimeRange, widgetDataHandlerRequest);
					}

					fixedIntervalForCacheSearch = xplgTimeRange;
				
				} else if (StringUtil.isNotEmpty(xplgTimeAmount) && StringUtil.isNotEmpty(xplgTimeUnit)) {
					fixedIntervalForCacheSearch = "last" + xplgTimeAmount + xplgTimeUnit;
				}
				
			} else if (StringUtil.isNotEmpty(xplgTimeAmount) && StringUtil.isNotEmpty(xplgTimeUnit)) {
				fixedIntervalForCacheSearch = "last" + xplgTimeAmount + xplgTimeUnit;
			}
		}
		
		return fixedIntervalForCacheSearch;
	}
	
	

	/**
	 * Table-row form of the column walk. It passes -1, so each cell's existing link wrapper is
	 * looked up by its column index.
	 */
	private StringBuilder getGeneralLinkSearchQuery(WidgetDataHandlerRequest widgetDataHandlerRequest,
			UISearchDataResult searchResult, boolean addExtColumnsToCellQuery,
			SearchDataMetaColumnInfo[] columns,
			long startTime, long endTime, boolean removeStar, String[] searchQueryByColumn, List<ComputationComplexQuery> currentComplexQueries, StringBuilder generalLinkSearchQuery,
			StringBuilder generalLinkExtSearchQuery, String currentColumnSearchQuery,
			ArrayList<ExtColumnData> extColumnsToAdd, SearchResultTableDataRow tableRow, SearchResultLinkToInfo linkToInfo) {
		
		return getGeneralLinkSearchQuery(widgetDataHandlerRequest, searchResult,
				addExtColumnsToCellQuery, columns, startTime, endTime,
				removeStar, searchQueryByColumn, currentComplexQueries, generalLinkSearchQuery,
				generalLinkExtSearchQuery, currentColumnSearchQuery,
				extColumnsToAdd, -1, tableRow, linkToInfo);
	}
	
	/**
	 * Walks every column of one row, and each value fills the link-to placeholders. For linkable
	 * group columns it normalises the value and writes it back into the row data. It then adds a
	 * condition to the AND-joined row conditions, builds a per-cell query and attaches a cell
	 * link. It returns the condition builder, which is a new object when the given one was empty.
	 * j is the row's index within an over-time slot and selects the existing link wrapper; with -1
	 * the column index is used.
	 */
	private StringBuilder getGeneralLinkSearchQuery(WidgetDataHandlerRequest widgetDataHandlerRequest,
			UISearchDataResult searchResult, boolean addExtColumnsToCellQuery, SearchDataMetaColumnInfo[] columns,
			long startTime, long endTime, boolean removeStar, String[] searchQueryByColumn,
			List<ComputationComplexQuery> currentComplexQueries, StringBuilder generalLinkSearchQuery,
			StringBuilder generalLinkExtSearchQuery, String currentColumnSearchQuery,
			ArrayList<ExtColumnData> extColumnsToAdd, int j,
			SearchResultTableDataRow tableRow, SearchResultLinkToInfo linkToInfo) {
		
		for (int columnIndex=0;columnIndex<columns.length;columnIndex++)
		{
			SearchDataMetaColumnInfo searchDataMetaColumnInfo = columns[columnIndex];
			
			Object obj = tableRow.getValueAt(columnIndex);
			// A null cell value is treated as "".
			String columnValue = "";
			if (obj != null)
			{
				columnValue = obj.toString();
			}
			
			String columnName = searchDataMetaColumnInfo.getColumnName();
			// Placeholders are replaced for every column, linkable or not.
			if (linkToInfo.isHasRowLinkFormatColumns()) {
				linkToInfo.replaceRowColumnNameWithValue(columnName, columnValue);
				linkToInfo.replaceCellColumnNameWithValue(columnName, columnValue);
			}
			
			if (searchDataMetaColumnInfo.isGroupColumn() && searchDataMetaColumnInfo.isLinkable())
			{
				
				boolean ignoreColumn = searchDataMetaColumnInfo.isIgnoreLinkColumnName();

				GridValueWrapper linkWrapperAt = tableRow.getLinkWrapperAt(j >= 0 ? j : columnIndex);
				// The helper may replace the value, for an ignored column name or an existing
				// link, and may report a predefined search to use instead.
				IgnoreColumnValueWrapper ignoreColumnValueWrapper = SearchLinkHelper.updateColumnValueForIgnoreColumn(obj, columnValue, ignoreColumn, linkWrapperAt);
				
				columnValue = ignoreColumnValueWrapper.getColumnValue();
				
				Object[] data = tableRow.getRealData();
				if (data != null && columnIndex < data.length) {
					// The normalised value is written back, so the row data holds the value the
					// link uses.
					data[columnIndex] = columnValue;
				}

				
				String linkableColumnName = searchDataMetaColumnInfo.getLinkableColumnName();				

				boolean removeColumnSectionFromQuery = false;
				// For empty values, an "ext." column drops out of the query, and a zero-length
				// value becomes "*" when the column name is ignored and "NULL" otherwise. A value
				// that StringUtil counts as empty but is not zero-length is wrapped in double
				// quotes.
				if (StringUtil.isEmpty(columnValue)) { 

					if (linkableColumnName != null && linkableColumnName.startsWith("ext.")) {
						removeColumnSectionFromQuery = true;
					} else if (columnValue.length() == 0) {
						if (ignoreColumn) {
							columnValue = "*";
						} else {
							columnValue = "NULL";
						}
					} else {
						columnValue = "\"" + columnValue.replaceAll("\"", "\\\"") + "\"";
					}
				}
				
				
				// Ext columns feed the separate ext builder through createQueryFromExtFields.
				// Their per-cell query starts from that column's query when the per-column array
				// exists.
				if (linkableColumnName != null && linkableColumnName.startsWith("ext.")) {
					if (!removeColumnSectionFromQuery) {
						if (searchQueryByColumn != null) {
							currentColumnSearchQuery = SearchViewHelper.createQueryFromExtFields(searchQueryByColumn[columnIndex], generalLinkExtSearchQuery, currentColumnSearchQuery, columnValue, linkableColumnName, null);
						} else {
							currentColumnSearchQuery = SearchViewHelper.createQueryFromExtFields(null, generalLinkExtSearchQuery, currentColumnSearchQuery, columnValue, linkableColumnName, null);
						}
					}

				} else {
					// Equality columns use "=" and other columns " contains ". A column host with
					// a quoted value gives host=<quoted value>, and with an ignored column name
					// only the quoted value is used.
					String op = "=";
					if (!searchDataMetaColumnInfo.isEqualsColumn()) {
						op = " contains ";
					}

					linkableColumnName = FilterHelper.getColumnNameForQueryFilter(linkableColumnName);
					
					linkableColumnName = ZalmerioUtil.replaceAll(linkableColumnName, "\\", "XPLG_BACKSLASH");
					
					
					
					String quotedValue;
					
					if (ignoreColumnValueWrapper.isPredefinedSearch()) {
						quotedValue = "(" + ignoreColumnValueWrapper.getPredefinedSearchQuery() + ")";
					} else {
						quotedValue = SearchViewHelper.addQuotesToColumnValue(columnValue);
					}
										
					String searchQueryAddition = ignoreColumn ? quotedValue : linkableColumnName + op + quotedValue;
					
					if (generalLinkSearchQuery.length() == 0) {
						generalLinkSearchQuery = new StringBuilder(searchQueryAddition);
					} else {
						generalLinkSearchQuery.append(" AND ").append(searchQueryAddition);
					}
					
					// With the star removed, the per-cell query is the condition followed by the
					// column's query without its star. Otherwise the condition is merged into that
					// query by the filter update (action 1), which yields null on a parse failure
					// and so leaves this cell without a link.
					if (removeStar) {
						currentColumnSearchQuery = searchQueryAddition + searchQueryByColumn[columnIndex];
					} else {
						
						currentColumnSearchQuery = updateSearchQuery(searchQueryByColumn[columnIndex],searchQueryAddition, 1);
					}
					// When the drill-down property (default true) is on, the row's ext column
					// values are appended to each cell query.
					if (addExtColumnsToCellQuery && CollectionUtils.isNotEmpty(extColumnsToAdd))
					{
						for (ExtColumnData extColumnData : extColumnsToAdd)
						{
							currentColumnSearchQuery = SearchViewHelper.createQueryFromExtFields(currentColumnSearchQuery, new StringBuilder(), "", extColumnData.getExtValue(), extColumnData.getExtType(), new StringBuilder());
						}
					}
				}
				
				currentColumnSearchQuery = addWhereToSimpleQuery(currentComplexQueries, currentColumnSearchQuery);
				if (currentColumnSearchQuery != null)
				{
						GridValueWrapper linkWrapper = null;
						
						boolean needToAddColumnLinkWrapper = true;
						
						SearchLinkToTargetType linkToTargetType = linkToInfo.getLinkToTargetType();

						String tooltipText = linkToTargetType.getTooltipText();
						 
						// A link-to target with per-column links (and the handling property on,
						// default true) can replace the search link. A non-empty column link
						// becomes the cell link; otherwise the cell's existing link decides
						// whether the search link is still added.
						if (linkToInfo.hasLink() &&
								linkToInfo.isWithColumn() &&
								Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.linkto.handleColumn", true)) {
							String columnLink = linkToInfo.getColumnLink(columnName, false);
							
							if (StringUtil.isNotEmpty(columnLink)) {
								needToAddColumnLinkWrapper = false;
								linkWrapper = createLinkWrapper(widgetDataHandlerRequest, columnLink, startTime, endTime, columnValue, tooltipText, linkToTargetType);
							} else {
								needToAddColumnLinkWrapper = SearchResultLinkToInfo.isNeedToAddColumnLinkWrapper(tableRow.getCellLinkAt(columnIndex)); 
							}
						}
						
						
						if (needToAddColumnLinkWrapper) {
							linkWrapper = createLinkWrapper(widgetDataHandlerRequest, currentColumnSearchQuery, startTime, endTime, columnValue, tooltipText, linkToTargetType);
						}
						
						// Any cell link turns on item clicks both for the UI result and for the
						// handler request.
						if (linkWrapper != null)
						{
							searchResult.setAllowItemClick(true);
							
								widgetDataHandlerRequest.setAllowItemClick(true);
							tableRow.addLinkWrapper(columnIndex, linkWrapper);
						}
					
					
				}
			}
		}
		return generalLinkSearchQuery;
	}


	/**
	 * Marks which columns need their query without a leading star and reports whether any link can
	 * be built. Linkable group columns whose link name does not start with "ext." count and are
	 * marked. "ext." columns count only if SearchViewHelper recognises them as ext fields, and
	 * they are never marked. The flags array must be as long as columns.
	 */
	protected boolean shouldBuildLink(SearchDataMetaColumnInfo[] columns, boolean[] needToRemoveStarByColumn) {
		boolean buildLink = false;
		
		for (int i=0;i<columns.length;i++) {
			SearchDataMetaColumnInfo searchDataMetaColumnInfo = columns[i];
			
			if (searchDataMetaColumnInfo.isGroupColumn() && searchDataMetaColumnInfo.isLinkable()) {
				
				String linkableColumnName = searchDataMetaColumnInfo.getLinkableColumnName();
				if (linkableColumnName != null && linkableColumnName.startsWith("ext.")) {
					if (SearchViewHelper.isExtField(linkableColumnName)) {
						buildLink = true;
						
					}
					
				} else {
					needToRemoveStarByColumn[i] = true;
					buildLink = true;
					
				}
			}
		}
		return buildLink;
	}
	
	
	/**
	 * Over-time form of the link building, where each slot event holds a table of rows. The column
	 * metadata, star flags and pipe-cut query are taken once, from the first row found. Each row
	 * then gets a row link over its slot's start and end, and cell links through
	 * getGeneralLinkSearchQuery with the row index. The method returns as soon as that first row's
	 * columns allow no link.
	 */
	protected void populateOverTimeResultLink(WidgetDataHandlerRequest widgetDataHandlerRequest, UISearchDataResult searchResult) {
		boolean addExtColumnsToCellQuery = (boolean)Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("search.cell.drilldown.add.ext.columns", true);
		SearchDataModelMeta searchDataModelMeta = searchResult.getSearchDataModelMeta();
		
		
		

		List<UISearchDataModelEventWrapper> eventWrappers = searchResult.getSearchResultEventWrappers();
		if (CollectionUtils.isEmpty(eventWrappers)) 
			return; // no slot events

		// Marks both the result metadata and the total-event rows metadata to include the link
		// column.
		updateMetaToIncludeLink(searchResult, searchDataModelMeta);

		SearchDataModelSlotEvent event = null;
		SearchResultTableDataModel rowsModel = null;
		SearchResultTableDataRow tableRow = null;

		String searchQuery = widgetDataHandlerRequest.getParam(PARAM_XPLG_SEARCH_QUERY);
		searchQuery = updateSearchQuery(widgetDataHandlerRequest, searchQuery);
		SearchQueryParts searchQueryParts = SearchLinkHelper.getSearchQueryParts(searchQuery);

		String originalSearchQuery = null;
		
		SearchDataMetaColumnInfo[] columns = null;
		boolean removeStar  = false;
		boolean[] needToRemoveStarByColumn  = null;
		
		String[] searchQueryByColumn = null;
		
		String wholeQuery = widgetDataHandlerRequest.getParam(PARAM_XPLG_SEARCH_QUERY);
		SearchQueryParseResponse searchQueryParseResponse = SearchUtil.getSearchQueryParseResponse(widgetDataHandlerRequest.getUserContext(), wholeQuery);
		List<ComputationComplexQuery> currentComplexQueries = searchQueryParseResponse.getComplexQuery().getComputationQueries();
		
		for (int i=0;i<eventWrappers.size();i++) {
			event = (SearchDataModelSlotEvent)eventWrappers.get(i).getEvent();
			rowsModel = event.getRowsModel();
			
			List rows = (rowsModel == null ? null : rowsModel.getRows());
			
			// Slots with no rows model or no rows are skipped.
			if(CollectionUtils.isEmpty(rows))
				continue; // no rows
				
			GridValueWrapper slotLinkWrapper = null;
			for (int j=0;j<rows.size();j++) {
				

				tableRow = (SearchResultTableDataRow)rows.get(j);
				// The columns come from the first row of the first non-empty slot, and every later
				// row reuses them.
				if (columns == null) {
					SearchDataModelMeta innerSarchDataModelMeta = tableRow.getMeta();
					innerSarchDataModelMeta.setIncludeLinkColumn(true);
					
					columns = innerSarchDataModelMeta.getColumns();
					if (columns == null) {
						columns = new SearchDataMetaColumnInfo[0];
					}

					
					boolean buildLink = false;
					needToRemoveStarByColumn = new boolean[columns.length];
					buildLink = shouldBuildLink(columns, needToRemoveStarByColumn);
					if (!buildLink) 
						return;
					int pipeIndex = searchQuery.indexOf("|");
					if (pipeIndex > 0) {
						while (pipeIndex > 0 && searchQuery.charAt(pipeIndex - 1) == ' ') {
							pipeIndex--;
						}
					}
					searchQuery = searchQuery.substring(0, pipeIndex);
					originalSearchQuery = searchQuery;
				}


				if (slotLinkWrapper == null && originalSearchQuery != null) {

					String slotTimeValue =  "";
					
					long time = event.getTime();
					if (time > 0) {
						slotTimeValue = DateUtil.sdf.format(new Date(time));
					}

					long slotStartTime = event.getStartTime();
					long slotEndTime = event.getEndTime();
					
					slotLinkWrapper = createLinkWrapper(widgetDataHandlerRequest, originalSearchQuery, slotStartTime, slotEndTime, slotTimeValue, "View in Search");
				}
				
				// The per-column queries are rebuilt for every row. The star is stripped from the
				// shared query only on the first pass, because removeStar stays set afterwards.
				if (originalSearchQuery != null && needToRemoveStarByColumn != null) {

					searchQueryByColumn = new String[columns.length];
					for (int k = 0; k < columns.length; k++) {
						if (needToRemoveStarByColumn[k]  && originalSearchQuery.startsWith("*")) {
							if (!removeStar) {
								searchQuery = searchQuery.substring(1);
								removeStar = true;
							}
							searchQueryByColumn[k] = originalSearchQuery.substring(1);
						} else {
							searchQueryByColumn[k] = originalSearchQuery;
						}
					}
				}
				
				// Row links use the slot's window, not the widget's time filter.
				long startTime = event.getStartTime();				
				long endTime = event.getEndTime();			
				
				SearchResultLinkToInfo linkToInfo =  SearchLinkHelper.getLinkToInfo(tableRow, columns, searchQueryParts);
				String currentSearchQuery = searchQuery;
				
				StringBuilder generalLinkSearchQuery = new StringBuilder();
				StringBuilder generalLinkExtSearchQuery = new StringBuilder();
				
				String currentColumnSearchQuery = null;
				
				
				ArrayList<ExtColumnData> extColumnsToAdd = SearchViewHelper.getAllExtColumns(columns, tableRow.getRealData(), addExtColumnsToCellQuery);
				
				generalLinkSearchQuery = getGeneralLinkSearchQuery(widgetDataHandlerRequest, searchResult, addExtColumnsToCellQuery, columns,
						startTime, endTime,
						removeStar, searchQueryByColumn, currentComplexQueries, generalLinkSearchQuery,
						generalLinkExtSearchQuery, currentColumnSearchQuery, extColumnsToAdd, j, tableRow, linkToInfo);
				currentSearchQuery = SearchViewHelper.getRowQueryForWidget(currentSearchQuery, generalLinkSearchQuery, generalLinkExtSearchQuery, removeStar);
				
				currentSearchQuery = addWhereToSimpleQuery(currentComplexQueries, currentSearchQuery);
				currentSearchQuery = linkToInfo.updateRowQueryWithLinkToPrefixIfNeeded(currentSearchQuery);
			
				if (currentSearchQuery != null)
				{
					int numberOfLinks = 1;
					String[] links = new String[numberOfLinks];
					String[] tooltips = new String[numberOfLinks];
					String[] imagePaths = new String[numberOfLinks];

					// Cache interval with the time-range fallback, unlike the table path.
					String fixedIntervalForCacheSearch = getFixedIntervalForCacheSearch(widgetDataHandlerRequest, true);
					
					currentSearchQuery = WebUtil.formatSearchTermForLink(currentSearchQuery, false, true);
					//encode the & character so it is kept in the link
					currentSearchQuery = ZalmerioUtil.replaceAll(currentSearchQuery, "&", "XPLG_AMPERSAND");
					
					if (linkToInfo.isCustomOperation()) {
						
						links[0] = SearchLinkHelper.removeAllMarkers(currentSearchQuery);
						// For link-to targets the slot's start and end are written into the
						// dashboard link.
						links[0] = SearchLinkHelper.updateDashbordLinkTimes(links[0], startTime, endTime);
						tooltips[0] = "View in Dashboard";
						
					} else {
						links[0] = "javascript:openGadgetLink('[BASE_DIRECTORY]search/view/loadSearchModel.jsp?', 'searchQuery=" + currentSearchQuery + 
						"&fixedIntervalForCacheSearch=" + fixedIntervalForCacheSearch + 
									"&requesterType=2" + 
									"&startTime=" + startTime + 
									"&endTime=" + endTime +
									"&validateCacheTimes=" + isDrillDownValidateCacheTimes() + 
									"&gadgetId=" + widgetDataHandlerRequest.getGadgetId() + 
									"')";
						
						tooltips[0] = "View in Search";
					}
					
					
					
					GridValueWrapper linkWrapper = GridValueWrapper.createImageLinkGridValueWrapper(links, tooltips, imagePaths);
					linkWrapper.addClassName("magnifying-glass-icon"); //add little magnifying glass class to image link
					linkWrapper.setCustomType("link");
					linkWrapper.setTarget(null);
					
					tableRow.setLinkWrapper(linkWrapper);
				}				
			}
		}
	}


	/**
	 * When a total event exists, it is expected to be a SearchDataModelSlotEvent.
	 */
	private void updateMetaToIncludeLink(UISearchDataResult searchResult, SearchDataModelMeta searchDataModelMeta) {
		searchDataModelMeta.setIncludeLinkColumn(true);
		
		//update the total event rows meta as well
		if (searchResult.getTotalEvent() != null) {
			SearchResultTableDataModel rowsModel = ((SearchDataModelSlotEvent)searchResult.getTotalEvent()).getRowsModel();
			if (rowsModel != null) {
				SearchDataModelMeta totalRowsModelMeta = rowsModel.getMetaData();
				if (totalRowsModelMeta != null) {
					totalRowsModelMeta.setIncludeLinkColumn(true);
				}
			}
		}
	}
	
	/**
	 * Folds the where conditions of the computation queries into a simple query. A null query
	 * stays null, which means no link. With no computation list, or when no conversion comes back,
	 * the query is returned as given.
	 */
	private String addWhereToSimpleQuery(List<ComputationComplexQuery> currentComplexQueries, String currentSearchQuery) {
		if (currentSearchQuery == null) return null;
		if (currentComplexQueries == null) return currentSearchQuery;
		AbstractQueryFilter simplePlusWhereQueryFilter = SearchViewHelper.convertWhereQueryToSimpleQuery(currentComplexQueries, currentSearchQuery);
		if (simplePlusWhereQueryFilter != null) {
			return simplePlusWhereQueryFilter.getQuery();
		}
		return currentSearchQuery;
	}
	
	
	/**
	 * Parses both queries and merges the addition into the current one through UpdateQueryFilter
	 * with the given action type. Returns null when the addition fails to parse, when the merge
	 * yields nothing, or when anything throws (which is logged); callers treat null as "no link".
	 */
	private String updateSearchQuery(String currentSimpleSearchQuery, String searchQueryAddition, int actionType) {
		try {
			QueryFilterParser parser = new QueryFilterParser();			
			AbstractQueryFilter filter = parser.parseQuery(currentSimpleSearchQuery.toString());	
			
			parser = new QueryFilterParser();			
			AbstractQueryFilter updateFilter = parser.parseQuery(searchQueryAddition);	

			if (updateFilter == null) {
				log.error("Failed to parse search query " + searchQueryAddition);
			} else {
				updateFilter = filter.updateQueryFilter(new UpdateQueryFilter(updateFilter, actionType));
				if (updateFilter != null) {
					return updateFilter.getQuery();
				}
			}
			
		} catch(Exception e) {
			log.error("Failed to update search query, currentSimpleSearchQuery=" + currentSimpleSearchQuery + 
					", searchQueryAddition=" + searchQueryAddition, e);
		}
		
		return null;
	}
	

	

	/**
	 * Empty hook for subclasses.
	 */
	protected void updateRequest(SearchDataRequest request) {
		
	}

	/**
	 * Hook; here the step count for the window comes from DateUtil.
	 */
	protected long getSteps(long startTime, long endTime) {
		
		return  DateUtil.getSteps(startTime, endTime);
		
	}



	/**
	 * Copies the time filter into the request. Start and end are rounded down by the rounding
	 * hooks, e.g. a rounding of 60000 turns 125000 into 120000. The step comes from getSteps and
	 * is recomputed on zero-aligned dates when aligning moves either end and still leaves start
	 * before end. The start is then raised to the data limit time if needed, and the live start
	 * time is copied even when a date is missing.
	 */
	protected void updateTimeFilter(SearchDataRequest request, WidgetDataHandlerRequest widgetDataHandlerRequest)
	{
		DateFilter timeFilter = widgetDataHandlerRequest.getTimeFilter();
		if (timeFilter != null)
		{
			Date minDate = timeFilter.getMinDate();
			Date maxDate = timeFilter.getMaxDate();
			
			if (minDate != null && maxDate != null)
			{
				long startTime = minDate.getTime();
				if (getStartTimeRound() != 0)
				{
					startTime = startTime - startTime%getStartTimeRound();
				}
				
				long endTime = maxDate.getTime();
				if (getEndTimeRound() != 0)
				{
					endTime = endTime - endTime%getEndTimeRound();
				}
				
				request.setStartTime(startTime);
				request.setEndTime(endTime);
				
				long steps = getSteps(startTime, endTime);
				
				Date minDateZero = DateUtil.getZeroDate(minDate, steps);
				Date maxDateZero =  DateUtil.getZeroDate(maxDate, steps);
				
				long startTimeZero = minDateZero.getTime();
				
				long endTimeZero = maxDateZero.getTime();
				
				if (startTimeZero < endTimeZero && (startTime != startTimeZero || endTime !=endTimeZero)) {
					steps = getSteps(startTimeZero, endTimeZero);
				}
				
				request.setStep(steps);
				
				// A positive data limit time later than the filter's start moves both the filter's
				// min date and the request start to it, e.g. start 500 with limit 1000 becomes
				// 1000.
				if (timeFilter != null && widgetDataHandlerRequest.getDataLimitTime() > 0 && timeFilter.getMinDate() != null) {
					
					long start = timeFilter.getMinDate().getTime();
					if (start < widgetDataHandlerRequest.getDataLimitTime()) {
						timeFilter.setMinDate(new Date(widgetDataHandlerRequest.getDataLimitTime()));
						request.setStartTime(widgetDataHandlerRequest.getDataLimitTime());
					}
					
				}
				
				
			}
			request.setLiveStartTime(timeFilter.getLiveStartTime());
		}
	}

	/**
	 * Rounding hooks; 0 means no rounding.
	 */
	protected long getStartTimeRound()
	{
		return 0;
	}
	
	protected long getEndTimeRound()
	{
		return 0;
	}
	
	
	/**
	 * Any value other than exactly "true", including null, turns the UI user context off.
	 */
	protected void updateUiUserContext(WidgetDataRequest widgetDataRequest, WidgetDataHandlerRequest widgetDataHandlerRequest)
	{
		String runWithUiUserContextStr = (String)widgetDataRequest.getParam(PARAM_RUN_WITH_UI_USER_CONTEXT);
		boolean runWithUiUserContext = (runWithUiUserContextStr != null && runWithUiUserContextStr.equals("true"));
		widgetDataHandlerRequest.setRunWithUiUserContext(runWithUiUserContext);
	}
	
	/**
	 * Builds validation messages for a plain-search gadget from the cached parse, or from a new
	 * one. A parse error gives "<title> <message>", plus ": <query>" when an error query exists.
	 * Otherwise any computation query is a usage error, except a single one with no function
	 * operation. Returns null when all is fine. With needToRunValidationResponse, the parameter
	 * query is parsed again with an input request and without the data-sources rewrite.
	 */
	protected List validateSearchQuery(WidgetDataHandlerRequest widgetDataHandlerRequest)
	{
		List validationMessages = null;
		
		SearchQueryParseResponse response = (SearchQueryParseResponse)widgetDataHandlerRequest.getExtData(SEARCH_QUERY_PARSE_RESPONSE_KEY);
		if (response == null ) {
			response = addRequestExtData(widgetDataHandlerRequest);
		}
		
		SearchQueryParseResponse validationResponse = response;
		
		
		if (needToRunValidationResponse()) {
			String searchQuery = widgetDataHandlerRequest.getParam(PARAM_XPLG_SEARCH_QUERY);
			SearchQueryParseRequest parseRequest = new SearchQueryParseRequest(widgetDataHandlerRequest.getUserContext(), searchQuery);
			InputQueryInfoRequest inputRequest = new InputQueryInfoRequest();
			parseRequest.setInputRequest(inputRequest);
			validationResponse = SearchUtil.getSearchQueryParseResponse(parseRequest);
		}
		String errorTitle = validationResponse.getErrorTitle();
		String errorMessage = validationResponse.getErrorMessage();
		
		String  errorQuery = validationResponse.getErrorQuery();
		
		if (errorTitle != null && errorTitle.length() > 0)
		{
			validationMessages = new ArrayList();
			StringBuffer validationMessage = new StringBuffer();
			validationMessage.append(errorTitle);
			validationMessage.append(" ");
			validationMessage.append(errorMessage);
			if (errorQuery != null && errorQuery.length() > 0) {
				validationMessage.append(": ");
				validationMessage.append(errorQuery);
			}
		
			
			validationMessages.add(validationMessage);
		}
		else if (validationResponse.getComplexQuery() != null)
		{
			List list = validationResponse.getComplexQuery().getComputationQueries();
			if (list.size() == 1)
			{
				ComputationComplexQuery complexQuery = (ComputationComplexQuery)list.get(0);
				if (complexQuery.getFunctionOperation() == null)
				{
					list = new ArrayList();
				}
			}
			if (list.size() > 0)
			{
				validationMessages = new ArrayList();
				StringBuffer validationMessage = new StringBuffer();
				validationMessage.append("[Usage Error] Complex query syntax is not allowed in a search result gadget");
				validationMessages.add(validationMessage);
			}
		}
		
		return validationMessages;
	}
	
	
	/**
	 * Hook; false keeps the cached parse.
	 */
	protected boolean needToRunValidationResponse() {
		return false;
	}

	

	/**
	 * The validation used by validate. A parse error gives its description alone. Otherwise, with
	 * validateComplexQuery on, a missing or empty computation list is a usage error, and over-time
	 * summary handlers also check the interval against the time filter. Finally, when both are
	 * non-zero, the result type must share a bit with allowedResultType: type 4 with allowed 6
	 * passes (4 & 6 = 4), while type 1 with allowed 4 fails with the interval hint. Other failures
	 * name the type from RESULT_TYPE_NAMES when it is known.
	 */
	protected List<String> validateComplexQuery(WidgetDataHandlerRequest widgetDataHandlerRequest) {
		List<String> validationMessages = null;
		
		SearchQueryParseResponse response = (SearchQueryParseResponse)widgetDataHandlerRequest.getExtData(SEARCH_QUERY_PARSE_RESPONSE_KEY);
		if (response == null ) {
			response = addRequestExtData(widgetDataHandlerRequest);
		}
		

		String errorMessage = response.getErrorMessage();
		if (errorMessage != null && errorMessage.length() > 0)
		{
			validationMessages = new ArrayList<String>();
			validationMessages.add(response.getErrorDescriptionString());
		}
		else 
		{
			
			if (isValidateComplexQuery())
			{
				
				if (response.getComplexQuery() == null || response.getComplexQuery().getComputationQueries().size() == 0)
				{
					validationMessages = new ArrayList<String>();
					StringBuffer validationMessage = new StringBuffer();
					validationMessage.append("[Usage Error] Complex query is missing, please check help");
					validationMessages.add(validationMessage.toString());
				}
				
				if (this instanceof DataSummaryOverTimeWidgetDataHandler && validationMessages == null) {
					DateFilter timeFilter = widgetDataHandlerRequest.getTimeFilter();
					if (timeFilter != null && timeFilter.getMinDate() != null) {
						if (!SearchUtil.isComplexIntervalValid(response, timeFilter)) {
							validationMessages = new ArrayList<String>();
							StringBuffer validationMessage = new StringBuffer();
							validationMessage.append("[Usage Error] Specified interval is too small for the specified time range, please increase the interval or decrease the time range");
							validationMessages.add(validationMessage.toString());
						}
					}
					
				}
			}
			
			if (validationMessages == null) {
				int resultType = response.getComplexQuery() == null ? 0 :  response.getComplexQuery().getResultType();
				if (resultType != 0 && allowedResultType != 0) 
				{
					int resultTypeMaskResult =  resultType & allowedResultType;
	
					boolean validResultType = (resultTypeMaskResult > 0);
					if (!validResultType) {
						validationMessages = new ArrayList<String>();
						StringBuffer validationMessage = new StringBuffer();
						
						if (allowedResultType == 4) {
							validationMessage.append("[Usage Error] Syntax should use interval operation to show over time result");
						} else {
							validationMessage.append("[Usage Error] Invalid result type");
							String resultTypeName = (String)ComplexSearchQuery.RESULT_TYPE_NAMES.get(new Integer(resultType));
							if (resultTypeName != null) {
								validationMessage.append(" - ");
								validationMessage.append(resultTypeName);
							}
							
						}
						validationMessages.add(validationMessage.toString());
					}
				}
			}
			
		 }
		 return validationMessages;
		
	}


	/**
	 * Sets the cancel flag first and then stops the running executer, if any; generateWidgetUIData
	 * checks the flag before each execute.
	 */
	@Override
	public void cancel()
	{
		super.setCancel(true);
		if (executer != null)
		{
			executer.stop();
		}
	}
	
	/**
	 * Hook; true lets addRequestExtData derive the cache step from an optimized cached query.
	 */
	protected boolean checkComplexCache() {
		return true;
	}
	
	/**
	 * Long.MIN_VALUE is the "no fixed frequency" sentinel that addRequestExtData checks.
	 */
	protected long getCacheExecutionFrequency() {
		return Long.MIN_VALUE;
	}
	
	
	protected String getFullSearchQuery(WidgetDataHandlerRequest widgetDataHandlerRequest) {
		String searchQuery = widgetDataHandlerRequest.getParam(PARAM_XPLG_SEARCH_QUERY);
		return getFullSearchQuery(widgetDataHandlerRequest, searchQuery);
	}
	
	/**
	 * Identity hook: subclasses may extend the parameter query before it is parsed or run.
	 */
	protected String getFullSearchQuery(WidgetDataHandlerRequest widgetDataHandlerRequest, String searchQuery) {
		return searchQuery;
	}
	//Add Extra data to request
	
	protected SearchQueryParseResponse addRequestExtData(WidgetDataHandlerRequest widgetDataHandlerRequest) {
		// Parses the full query of the request.
		return addRequestExtData(widgetDataHandlerRequest, getFullSearchQuery(widgetDataHandlerRequest));
	}
	
	/**
	 * Parses the query once per request and caches the response in ext data; later calls return
	 * the cached one and ignore searchQuery. After a successful parse it also stores the first
	 * function part of the complex term and a cache execution frequency. That frequency is a
	 * subclass value, or, for optimized cached queries, the query's cache step lowered to the
	 * configured frequency when that is positive and smaller: step 300000 with frequency 60000
	 * gives 60000. A null parse caches nothing, so the next call parses again.
	 */
	protected SearchQueryParseResponse addRequestExtData(WidgetDataHandlerRequest widgetDataHandlerRequest, String searchQuery) {
		SearchQueryParseResponse response = (SearchQueryParseResponse)widgetDataHandlerRequest.getExtData(SEARCH_QUERY_PARSE_RESPONSE_KEY); 
		if (response == null ) {
			ZalmerioDataSources zalmerioDataSources = widgetDataHandlerRequest.getZalmerioDataSources();
			searchQuery = updateSearchQuery(searchQuery, zalmerioDataSources);
			SearchQueryParseRequest parseRequest = new SearchQueryParseRequest(widgetDataHandlerRequest.getUserContext(), searchQuery);
			
			InputQueryInfoRequest inputRequest = new InputQueryInfoRequest();
			parseRequest.setInputRequest(inputRequest);
			response = SearchUtil.getSearchQueryParseResponse(parseRequest);
			
			if (response != null) {
				widgetDataHandlerRequest.addExtData(SEARCH_QUERY_PARSE_RESPONSE_KEY, response);
				ComplexSearchQuery complexQuery = response.getComplexQuery();
				if (complexQuery != null) {

					String firstFunctionPartComplexTerm = complexQuery.getFirstFunctionPartComplexTerm();
					if (StringUtil.isNotEmpty(firstFunctionPartComplexTerm)) {
						widgetDataHandlerRequest.addExtData(FIRST_FUNCTION_PART_COMPLEX_KEY, firstFunctionPartComplexTerm);
					}

				}

				long step = getCacheExecutionFrequency();
				if (step == Long.MIN_VALUE && checkComplexCache()) {
					ComplexSearchQuery complexSearchQuery = response.getComplexQuery();
					if (complexSearchQuery != null && complexSearchQuery.isComplexOptimizedCached()) {
						step = complexSearchQuery.getCacheOverTimeStep();
						
						ZalmeRioWidgetsConfiguration widgetsConf = ZalmeRioWidgetsConfiguration.getInstance();
						long executionFrequency = widgetsConf.getExecutionFrequencyFromConfiguration(widgetDataHandlerRequest,true);
						if (executionFrequency > 0 && executionFrequency < step) {
							step = executionFrequency;
						}
						
						
					}
				}
				if (step != Long.MIN_VALUE) {
					widgetDataHandlerRequest.addExtData("CacheExecutionFrequencyKey", new Long(step));
				}
			}
		}
		
		return response;
	}
	
	
	/**
	 * Drops the cached parse from the request and clears its source map; the next call to
	 * addRequestExtData parses again.
	 */
	public void cleanRequestExtData(WidgetDataHandlerRequest widgetDataHandlerRequest) {
		SearchQueryParseResponse response = (SearchQueryParseResponse)widgetDataHandlerRequest.getExtData(SEARCH_QUERY_PARSE_RESPONSE_KEY); 
		if (response != null) {
			widgetDataHandlerRequest.removeExtData(SEARCH_QUERY_PARSE_RESPONSE_KEY);
			response.setSourcesToQueries(null);
		}
	}
	
	
	
	
	
	/**
	 * Get the search term for a log and return it or, if not found, 
	 * return all or complex query.
	 */
	
	protected String getSearchQuery(SearchQueryParseResponse response, String logId) {
		// A null response gives null; a log with no query of its own falls back as described
		// above, and null comes back when no fallback exists.
		if (response == null) {
			return null;
		}
		String result = null;

		String allQuery = response.getAllQuery();

		HashMap sourcesToQueries = response.getSourcesToQueries();
		if (sourcesToQueries != null) {
			String searchString = (String)sourcesToQueries.get(logId);
			if (searchString != null) {
				result = searchString;
			}
		}
		
		if (result == null) {
			if (allQuery != null) {
				result = allQuery;
			} else {
				ComplexSearchQuery complexQuery = response.getComplexQuery();
				if (complexQuery != null) {
					DataSearchQuery searchQuery = complexQuery.getSearchQuery();
					if (searchQuery != null) {
						result = searchQuery.getSearchString();
					}
				}
			}
		}
		return result;
	}
	
	
	/**
	 * Link for the whole widget over the time filter's window; a missing filter or date leaves -1.
	 */
	protected GridValueWrapper  createGeneralLinkWrapper(WidgetDataHandlerRequest widgetDataHandlerRequest) {
		long startTime = -1;
		long endTime = -1;
		DateFilter dateFilter = widgetDataHandlerRequest.getTimeFilter();
		if (dateFilter != null) {
			Date minDate = dateFilter.getMinDate();
			if (minDate != null) {
				startTime = minDate.getTime();
			}
			Date maxDate = dateFilter.getMaxDate();
			if (maxDate != null) {
				endTime = maxDate.getTime();
			}
		}
		
		return createLinkWrapper(widgetDataHandlerRequest, startTime, endTime);
	}
	
	
	protected GridValueWrapper createLinkWrapper(WidgetDataHandlerRequest widgetDataHandlerRequest, long startTime, long endTime) {
		return createLinkWrapper(widgetDataHandlerRequest, startTime, endTime, false);
	}
	
	protected   GridValueWrapper createLinkWrapper(WidgetDataHandlerRequest widgetDataHandlerRequest, long startTime, long endTime, boolean forceHtmlLink) {
		// Uses the parameter query with the app-sources rewrite.
		String searchQuery = widgetDataHandlerRequest.getParam(PARAM_XPLG_SEARCH_QUERY);
		searchQuery = updateSearchQuery(widgetDataHandlerRequest, searchQuery);
		return createLinkWrapper(widgetDataHandlerRequest, searchQuery, startTime, endTime, forceHtmlLink);
	}
	
	
	
	protected GridValueWrapper createLinkWrapper(WidgetDataHandlerRequest widgetDataHandlerRequest, String searchQuery, long startTime, long endTime) {
		return createLinkWrapper(widgetDataHandlerRequest, searchQuery, startTime, endTime, false);
	}
	
	
	
	protected GridValueWrapper createLinkWrapper(WidgetDataHandlerRequest widgetDataHandlerRequest, String searchQuery, long startTime, long endTime, boolean forceHtmlLink)
	{
		// Defaults are the link text "View in Search", no tooltip and the Search target.
		return createLinkWrapper(widgetDataHandlerRequest, searchQuery, startTime, endTime, "View in Search", null, forceHtmlLink);
	}
	
	protected GridValueWrapper createLinkWrapper(WidgetDataHandlerRequest widgetDataHandlerRequest, String searchQuery, long startTime, long endTime, String linkText, String tooltipText)
	{
		return createLinkWrapper(widgetDataHandlerRequest, searchQuery, startTime, endTime, linkText, tooltipText, false);
	}
	
	protected GridValueWrapper createLinkWrapper(WidgetDataHandlerRequest widgetDataHandlerRequest, String searchQuery, long startTime, long endTime, String linkText, String tooltipText, SearchLinkToTargetType linkToTargetType)
	{
		return createLinkWrapper(widgetDataHandlerRequest, searchQuery, startTime, endTime, linkText, tooltipText, false, linkToTargetType);
	}
	
	protected GridValueWrapper createLinkWrapper(WidgetDataHandlerRequest widgetDataHandlerRequest, String searchQuery, long startTime, long endTime, String linkText, String tooltipText, boolean forceHtmlLink)
	{
		return createLinkWrapper(widgetDataHandlerRequest, searchQuery, startTime, endTime, linkText, tooltipText, forceHtmlLink, SearchLinkToTargetType.Search);
	}
	
	/**
	 * Builds the text link. For the Search target, or a null target, the formatted query goes into
	 * an openGadgetLink call together with the cache interval (time range included), requester
	 * type 2 or 4, the window, the cache validation flag and the gadget id. Dashboard and Url
	 * targets use the query with their marker removed, and any other target gives an empty link. A
	 * tooltip array exists only when tooltipText is given.
	 */
	protected GridValueWrapper createLinkWrapper(WidgetDataHandlerRequest widgetDataHandlerRequest, String searchQuery, long startTime, long endTime, String linkText, String tooltipText, boolean forceHtmlLink, SearchLinkToTargetType linkToTargetType)
	{
		int numberOfLinks = 1;
		String[] links = new String[numberOfLinks];

		if (searchQuery != null) {

			//encode special characters so the search term survives inside the link

			searchQuery = WebUtil.formatSearchTermForLink(searchQuery, forceHtmlLink, true);
			searchQuery = ZalmerioUtil.replaceAll(searchQuery, "&", "XPLG_AMPERSAND");
		}
		String link ="";
		
		
		
		if (linkToTargetType == null || linkToTargetType == SearchLinkToTargetType.Search) {
			
			String fixedIntervalForCacheSearch = getFixedIntervalForCacheSearch(widgetDataHandlerRequest, true);
			
			int requestType = 2;
			
			if ((widgetDataHandlerRequest.getUserFilterKey() != null && widgetDataHandlerRequest.getUserFilterKey().length() > 0) ||
					widgetDataHandlerRequest.isLiveRequest()) {
				//If xplg_userFilterKey exists set requester type to ui user
				requestType = 4;
			}
			
			link = "javascript:openGadgetLink('[BASE_DIRECTORY]search/view/loadSearchModel.jsp?', 'searchQuery=" + searchQuery + 
			"&fixedIntervalForCacheSearch=" + fixedIntervalForCacheSearch + 
						"&requesterType=" + requestType + 
							"&startTime=" + startTime + 
									"&endTime=" + endTime + 
									"&validateCacheTimes=" + isDrillDownValidateCacheTimes() + 
									
									"&gadgetId=" + widgetDataHandlerRequest.getGadgetId() + 
									"')";
		} else if (linkToTargetType == SearchLinkToTargetType.Dashboard) {
			link = SearchLinkHelper.removeDashboardLinkMarker(searchQuery);
		} else if (linkToTargetType == SearchLinkToTargetType.Url) {
			link = SearchLinkHelper.removeUrlLinkMarker(searchQuery);
		}

		links[0] = link;

		String[] tooltips = null;
		if (tooltipText != null)
		{
			tooltips = new String[numberOfLinks];
			tooltips[0] = tooltipText;
		}
		
		GridValueWrapper linkWrapper = GridValueWrapper.createTextLinkGridValueWrapper(linkText, links, tooltips);
		linkWrapper.setTarget(null);
		linkWrapper.addClassName("WIDGETS_PORTAL_GADGET_GENERAL_ZOOM_IN_LINK");
		linkWrapper.setCanNotBeUpdated();	
		
		return linkWrapper;
	}

	
	
	/**
	 * Carrier for one run's queries and read settings. It is built by
	 * createGenerateSearchDataRequest and passed to createSearchDataRequest and
	 * processResultModel.
	 */
	static class GenerateSearchUIDataQuery {
		String searchQuery;
		String optionalSearchCacheQuery;
		boolean forward = true;
		/**
		 * -1 means generateWidgetUIData takes the count from xplg_maxNumOfRecords, with 100 as the
		 * default.
		 */
		int maxNumOfEvents = -1;
	}


	public boolean isValidateComplexQuery()
	{
		return validateComplexQuery;
	}

	public void setValidateComplexQuery(boolean validateComplexQuery)
	{
		this.validateComplexQuery = validateComplexQuery;
	}
	
	/**
	 * Reports the running executer's status. When the status ends with "%)", the text from the
	 * last space up to two characters before the end is parsed as the percentage, e.g. "... done
	 * 42%)" gives " 42", which parses as 42.0. Without an executer or status the result is empty,
	 * and an unparseable number leaves only the status text set.
	 */
	public WidgetDataHandlerProcessingStatus getProcessingStatus() {
		WidgetDataHandlerProcessingStatus result = new WidgetDataHandlerProcessingStatus();
		if (executer != null) {
			JobStatus jobStatus = executer.getStatus();
			if (jobStatus != null) {
				String status = jobStatus.getCurrentStatus();
				result.setStatus(status);
				if (status != null && status.endsWith("%)")) {
					int index = status.lastIndexOf(' ');
					if (index > 0) {
						String percentStr = status.substring(index, status.length() - 2);
						try {
							result.setPercentage(Double.parseDouble(percentStr));
						} catch(Exception e) {
							
						}
					}
				}
			}
		}
		
		return result;
	}
	
	
	
	/**
	 * Builds the global-cache requests for a widget, or returns null when the global cache is
	 * disabled by property. The first element is the request for the query resolved with the
	 * current UI inputs. When inputs exist and permutations are enabled, one more request follows
	 * for each option set the inputs offer; each is made by applying that set to a clone of the
	 * inputs and parsing the raw query again. Requests that createCacheWidgetDataHandlerRequest
	 * rejects are left out, so the array can be empty.
	 */
	public WidgetDataHandlerRequest[] createWidgetDataHandlerCacheRequests(WidgetDataRequest widgetDataRequest) {
		boolean USE_GLOBAL_CACHE = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.globalCache.enabled", true);
		
		if (!USE_GLOBAL_CACHE) {
			return null;
		}
		
		ArrayList<WidgetDataHandlerRequest> list = new ArrayList<WidgetDataHandlerRequest>();
		
		String searchQuery = getSearchQuery0(widgetDataRequest);
		
		SearchQueryParseResponse response = null;

		AppDeploy app = AppsManager.getInstance().getAppDeploy(widgetDataRequest.getAppId());
		WidgetsView dashboard = null;
		if (app != null) {
			dashboard = app.getDashboard(widgetDataRequest.getDashboardId());
		}
		if (searchQuery != null) {
			WidgetDataFilter widgetDataFilter = widgetDataRequest.getUserDataFilter();
			if (widgetDataFilter == null) {
				widgetDataFilter = widgetDataRequest.getDataFilter();
			}
			
			if (widgetDataFilter != null) {
					WidgetsViewUIInputs uiInputs = widgetDataFilter.getUiInputs();
					if (uiInputs != null)
					{
						String origSearchQuery = searchQuery;
						
						SearchQueryParseRequest parseRequest = new SearchQueryParseRequest(widgetDataRequest.getUserContext(), searchQuery);
						WidgetsViewUIInputsUtil.updateInputQueryInfoRequest(parseRequest, uiInputs);
						response = SearchUtil.getSearchQueryParseResponse(parseRequest);
						
						if (response != null)
						{
							if (response.getUpdatedQuery() != null && response.getUpdatedQuery().length() > 0)
							{
								searchQuery = response.getUpdatedQuery();
							}
						}
						
						// Without input info from the parse, a non-empty raw query is enough to
						// try permutations; with input info, haveInputs decides.
						boolean checkForInputsCache = (origSearchQuery != null && origSearchQuery.length() > 0);

						/*
						 * Create cache request for each permutation  
						 */
						
						Set<String> inputsKeys  = null;
						Set<String> mandatoryKeys  = null;
						if (response != null) {
							if (response.getComplexQuery() != null ) {
								InputQueryInfoResponse inputsRes = response.getComplexQuery().getInputsResponse();
								if (inputsRes != null) {
									checkForInputsCache = inputsRes.haveInputs();
									if (checkForInputsCache) {
										
										inputsKeys = inputsRes.getAllKeys().keySet();

										mandatoryKeys = inputsRes.getMandatoryKeys().keySet();
										
										if (mandatoryKeys != null) {
											// Missing keys are added to a copy, so the parse
											// response's own mandatory set is not modified.
											if (inputsRes.getMissingKeys() != null && !inputsRes.getMissingKeys().isEmpty()) {
												mandatoryKeys = new HashSet<String>(mandatoryKeys);
												mandatoryKeys.addAll(inputsRes.getMissingKeys().keySet());
											}
										} else {
											mandatoryKeys = inputsRes.getMissingKeys().keySet();
										}
									}
								}
							}
						}
						
						boolean mandatoryOnly = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.globalCache.inputs.permutations.mandatoryOnly", true);
						
						// The permutation property is only checked here for being zero or less,
						// which turns permutations off.
						if (checkForInputsCache && Configuration.getInstance().getPropertiesManager().getPropertyAsInt("complexQuery.globalCache.inputs.permutations", 10) <= 0) {
							checkForInputsCache = false;
						}
						
						if (checkForInputsCache) {

							/*
							 * Create permutations for cache 
							 */
							
							HashMap<String, Object> map = new HashMap<String, Object>();
							// With mandatoryOnly (default true), the inputs to permute are the
							// mandatory ones, or an empty set if there are none; otherwise all
							// keys are used. Mandatory keys are also passed on their own when
							// present.
							if (inputsKeys != null && !inputsKeys.isEmpty()) {
								if (mandatoryOnly) {
									if (mandatoryKeys != null) {
										map.put("inputsKeys", mandatoryKeys);
									} else {
										map.put("inputsKeys", new HashSet<String>());
									}
								} else {
									map.put("inputsKeys", inputsKeys);
								}
							}
							if (mandatoryKeys != null && !mandatoryKeys.isEmpty()) {
								map.put("mandatoryKeys", mandatoryKeys);
							}
							
							JSONObject[] arr = null;
							try {
								// Each returned JSON object maps an input key to the value object
								// for that input. A failure is logged and gives no permutations.
								arr = uiInputs.getGlobalCacheOptions(map);
							} catch (Exception e) { 
								log.error("Failed to get global cache options, appId=" + widgetDataRequest.getAppId() + 
										", dashboardId=" + widgetDataRequest.getDashboardId() + 
										", gadgetId=" + widgetDataRequest.getGadgetId(), e);
							}
							if (arr != null) {
								for (int i = 0; i < arr.length; i++) {
									JSONObject jsonObject = arr[i];
									
									// Each permutation works on its own clone of the filter's
									// inputs, and keys unknown to the inputs are skipped.
									WidgetsViewUIInputs uiInputsPerm = (WidgetsViewUIInputs)widgetDataFilter.getUiInputs().clone(); 
									Iterator iterator = jsonObject.keySet().iterator();
									while (iterator.hasNext()) {
										String key = (String)iterator.next();
										JSONObject valObject = (JSONObject)jsonObject.get(key);
										WidgetsViewUIInput input = uiInputsPerm.getUIInput(key);
										if (input != null) {
											input.updateFromJsonObject(valObject, false);
										}
									}
									
									// Permutations start from the raw query, not from the one
									// already updated with the current inputs.
									SearchQueryParseRequest parseRequestPerm = new SearchQueryParseRequest(widgetDataRequest.getUserContext(), origSearchQuery);
									WidgetsViewUIInputsUtil.updateInputQueryInfoRequest(parseRequestPerm, uiInputsPerm);
									
									SearchQueryParseResponse responsePerm = SearchUtil.getSearchQueryParseResponse(parseRequestPerm);
									if (responsePerm != null)
									{
										// A permutation whose parse yields no updated query is
										// skipped.
										if (responsePerm.getUpdatedQuery() != null && responsePerm.getUpdatedQuery().length() > 0)
										{
											String searchQueryPerm = responsePerm.getUpdatedQuery();
											
											/* Create WidgetDataHandlerRequest for cache */
											WidgetDataHandlerRequest req = createCacheWidgetDataHandlerRequest(widgetDataRequest, responsePerm, searchQueryPerm, app, dashboard);
											if (req != null) {
												list.add(req);
											}
										}
									}									
								}
							}
						}
					}
					widgetDataFilter.getQuery();

			}
		}
		
		// The base request goes first, ahead of the permutation requests.
		WidgetDataHandlerRequest req = createCacheWidgetDataHandlerRequest(widgetDataRequest, response, searchQuery, app, dashboard);
		if (req != null) {
			list.add(0, req);
		}
		
		return list.toArray(new WidgetDataHandlerRequest[list.size()]);
	}


	/**
	 * Builds one global-cache handler request from a query; a data-sources rewrite forces a fresh
	 * parse. A request is made only for a complex query with no missing inputs and a non-empty
	 * global cache query. It runs on a clone of the widget request with the axis parameters
	 * removed and global cache set, and the handler is chosen for that clone, so it may be a
	 * different class. Null is returned when any of these conditions fails, when the range is
	 * "none", or when "auto" cannot be resolved.
	 */
	protected WidgetDataHandlerRequest createCacheWidgetDataHandlerRequest(
			WidgetDataRequest widgetDataRequest,
			SearchQueryParseResponse response, String searchQuery,
			AppDeploy app, WidgetsView dashboard) {
		
		WidgetDataHandlerRequest widgetDataHandlerRequest = null;
		
		ZalmerioDataSources zalmerioDataSources = widgetDataRequest.getZalmerioDataSources();
		if (zalmerioDataSources != null)
		{
			searchQuery = updateSearchQuery(searchQuery, zalmerioDataSources);
			response = null;
		}
		
		
		if (response == null && searchQuery != null) {
			
			SearchQueryParseRequest parseRequest = new SearchQueryParseRequest(widgetDataRequest.getUserContext(), searchQuery);
			
			InputQueryInfoRequest inputRequest = new InputQueryInfoRequest();
			parseRequest.setInputRequest(inputRequest);
			response = SearchUtil.getSearchQueryParseResponse(parseRequest);
					
		}
		
		if (response != null && response.getComplexQuery() != null) {
			
			
			response.getComplexQuery().getCacheKey();
			
			InputQueryInfoResponse res = response.getComplexQuery().getInputsResponse();
			
			if (res == null || !res.hasMissingKeys()) {
			 
				String query = response.getComplexQuery().getGlobalQueryCache();
				
				if (query != null && query.length() > 0) {
					widgetDataRequest = widgetDataRequest.clone();
					widgetDataRequest.addParam(PARAM_XPLG_SEARCH_QUERY, query);
					widgetDataRequest.getParams().remove("xplg_xAxis");
					widgetDataRequest.getParams().remove("xplg_yAxis");
					
					widgetDataRequest.setLogQueryError(true);
					
					widgetDataRequest.setGlobalCache(true);
					
					// The handler lookup uses the cloned request with the cache query, so the
					// handler matches that query.
					WidgetDataHandler widgetDataHandler = WidgetDataHandler.getWidgetDataHandler(widgetDataRequest);
					if (widgetDataHandler != null) {
						widgetDataHandlerRequest = widgetDataHandler.createWidgetDataHandlerRequest(widgetDataRequest);
						
						if (widgetDataHandlerRequest != null) {
							widgetDataHandlerRequest.setGlobalCache(true);
							// Cache requests get no data limit time, take the widget's data
							// sources, and record the handler class name as their key.
							widgetDataHandlerRequest.setDataLimitTime(-1);
							widgetDataHandlerRequest.setZalmerioDataSources(widgetDataRequest.getZalmerioDataSources());
							
							widgetDataHandlerRequest.setHandlerKey(widgetDataHandler.getClass().getName());
							
							
							WidgetDataGlobalCacheInfo globalInfo = widgetDataRequest.getGlobalCacheInfo();
							
							WidgetDataGlobalCacheInfo cacheInfo = null;
							
							// Dashboard cache settings win over the app's; the widget request's
							// own settings decide the global user only when neither exists.
							if (dashboard != null &&  dashboard.getWidgetsInfo() != null) {
								cacheInfo = dashboard.getWidgetsInfo().getGlobalCacheInfo();
							}
							
							if (cacheInfo == null && app != null && app.getConfig() != null) {
								cacheInfo = app.getConfig().getGlobalCacheInfo();
							}
							
							
							boolean useGlobalUser = false;
							if (cacheInfo != null) {
								useGlobalUser = cacheInfo.isGlobalUser();
							} else if (globalInfo != null) {
								useGlobalUser = globalInfo.isGlobalUser();
							}
							
							if (useGlobalUser) {
								UserContext noSecurity = UserContextManager.getInstance().getUserContext("noSecurity", true);
								if (noSecurity != null) {
									widgetDataHandlerRequest.setUserContext(noSecurity);
								}
							}
							
							
							// Range precedence is the property (default "auto"), then the
							// dashboard or app settings, then the widget request's settings, where
							// "none" cancels the cache request.
							String timeRange = Configuration.getInstance().getPropertiesManager().getProperty("complexQuery.globalCache.default.timePeriod", "auto");
							
							if (cacheInfo != null && cacheInfo.getTimeRange() != null && cacheInfo.getTimeRange().length() > 0) {
								timeRange = cacheInfo.getTimeRange();
							}
							
							if (globalInfo != null && globalInfo.getTimeRange() != null && globalInfo.getTimeRange().length() > 0) {
								if (globalInfo.getTimeRange().equals("none")) {
									return null;
								}
								
								timeRange = globalInfo.getTimeRange();
							}
							
							
							// "auto" picks the shortest positive file-deletion age among the
							// collection policies of the query's logs, written as "last#last" plus
							// the amount plus the lower-cased unit description. For example,
							// policies keeping 30 and 7 of a unit give the 7 one. If no policy
							// yields a range, "auto" stays and no request is made.
							if (timeRange != null && timeRange.equalsIgnoreCase("auto")) {
								Set<String> logs = getDataLogs(widgetDataHandlerRequest);

								if (logs != null && !logs.isEmpty()) {
									Set<String> policiesIds = new HashSet<String>();
									LogsManager mgr = LogsManager.getInstance();
									
									
									for (String id : logs) {
										LogInfo info = mgr.getLogInfo(id);
										if (info != null) {
											String policyId = info.getLogCollectionPolicyId();
											if (policyId != null) {
												policiesIds.add(policyId);
											}
										}
									}
									
									long minTime = 0;
									
									for (String policyId : policiesIds) {
										if (policyId.length() > 0) {
											LogCollectionPolicy logCollectionPolicy = LogCollectionSystemManager.getInstance().getLogCollectionPolicy(policyId);
											if (logCollectionPolicy != null) {
												long ms = logCollectionPolicy.getStoragePolicy().getDeleteFilesAgeInMs();
												if (ms > 0) {
													if (minTime == 0 || ms < minTime) {
														long amount = logCollectionPolicy.getStoragePolicy().getDeleteFilesAge();
														int type = logCollectionPolicy.getStoragePolicy().getDeleteFilesTimeUnitType();
														String desc = Constants.TimeUnits.getUnitDescription(type);
														if (desc != null && desc.length() > 0) {
															desc = desc.toLowerCase();
															timeRange = "last#last" + amount + desc;
															minTime = ms;
														} 
														
														
													}
												}
											}
										}
									}
									
								} 
								
								if (timeRange.equalsIgnoreCase("auto")) {
									return null;
								}
							}
							
							widgetDataHandlerRequest.addParam("xplg_timeRange", timeRange);
							
							
							// Step precedence is the property (default 300000), then the dashboard
							// or app step, then the widget step, each used only when positive. A
							// query cache step between the minimum (property, default 60000) and
							// that value replaces it: step 300000 with query step 120000 gives
							// 120000, while 30000 is below the minimum and is ignored.
							long step = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("complexQuery.globalCache.default.timeInterval", 300000);
							
							if (cacheInfo != null && cacheInfo.getStepUnit() > 0) {
								step = cacheInfo.getStepUnit();
							}
							
							if (globalInfo != null && globalInfo.getStepUnit() > 0) {
								step = globalInfo.getStepUnit();
							}
							
							long minStep = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("complexQuery.globalCache.default.minTimeInterval", 60000);
							
							
							if (response.getComplexQuery() != null && minStep < step && minStep >= 0) {
								long queryStep = response.getComplexQuery().getCacheOverTimeStep();
								
								if (queryStep > 0 && queryStep >= minStep && queryStep < step) {
									step = queryStep;
								}
							}
							
							
							widgetDataHandlerRequest.addParam("xplg_timeStep", String.valueOf(step));
						}
						
					}
				}
				
			}
		}
		return widgetDataHandlerRequest;
	}
	
	/**
	 * Overridable; the value goes into every drill-down link built here.
	 */
	protected boolean isDrillDownValidateCacheTimes() {
		return DRILL_DOWN_VALIDATE_CACHE_TIMES;
	}
	
	
	/**
	 * Drops the cached parse only when CLEAN_REQUEST_HANDLER is on.
	 */
	public void cleanRequest(WidgetDataHandlerRequest widgetDataHandlerRequest) { 
		if (CLEAN_REQUEST_HANDLER) {
			cleanRequestExtData( widgetDataHandlerRequest);
		}
	}
	
 	/**
 	 * Checks whether the query stream is loaded for the raw query that getSearchQuery stored in
 	 * ext data. Returns true when no query was stored or the check property (default true) is off.
 	 */
 	public static boolean checkForQueryStreamLoaded(WidgetDataHandlerRequest widgetDataHandlerRequest) {
		Object extData = widgetDataHandlerRequest.getExtData(PARAM_XPLG_SEARCH_QUERY);
		if (extData != null && Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("bridge.checkForLoading.gadgets", true)) {
			String query = extData.toString();
			return SearchQueryExecuter.checkForQueryStreamLoaded(query);
		}
		return true;
	}
	
}
