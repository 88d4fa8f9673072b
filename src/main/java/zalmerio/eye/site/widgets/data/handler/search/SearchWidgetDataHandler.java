/*
 * Resolves, validates and runs the search query behind a search widget, then turns the search
 * result model into a UI result with drill-down links. updateSearchQuery(WidgetDataRequest, ...)
 * builds the query from the request parameter, saved searches, UI inputs and the user filter, and
 * stores it as a handler request parameter. The later steps (getDataLogs, validation,
 * generateWidgetUIData, link building) read that parameter back. The parsed query is cached in the
 * handler request's ext data under SEARCH_QUERY_PARSE_RESPONSE_KEY, so repeated steps share one
 * parse. The executer field holds the running search between setup and the finally block, which
 * lets cancel and getProcessingStatus reach it from other calls.
 * createWidgetDataHandlerCacheRequests derives separate global-cache requests, one per input
 * permutation plus a base one.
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
import zalmerio.eye.search.SearchQueryParseRequest;
import zalmerio.eye.search.SearchQueryParseResponse;
import zalmerio.eye.search.SearchUtil;
import zalmerio.eye.search.common.SearchDataRequest;
import zalmerio.eye.search.common.SearchDataResult;
import zalmerio.eye.search.common.SearchExecutionInfo;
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
import zalmerio.eye.search.savedsearch.SavedSearchManager;
import zalmerio.eye.search.savedsearch.core.SavedSearchCoreHelper;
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
 * This class should be the base widget handler for all the search gadgets.
 * 
 */
public abstract class SearchWidgetDataHandler extends WidgetDataHandler {

	/**
	 * Shared default used by getSearchQuery whenever no query request is passed in. Because one
	 * static instance serves every caller, code that needs other settings builds its own
	 * SearchWidgetQueryRequest, as updateSearchQuery does, instead of changing this one.
	 */
	public static final SearchWidgetQueryRequest SINGLE_QUERY_REQUEST = new SearchWidgetQueryRequest();

	/**
	 * Set only inside generateWidgetUIData and reset to null in its finally block, so cancel and
	 * getProcessingStatus see an executer only while a search is being prepared or run. It may be
	 * swapped mid-run when the search moves to a job executer.
	 */
	protected SearchQueryExecuter executer = null;
	/**
	 * The prefix for saved search does not exist error prefix
	 */
	public static final String SAVED_SEARCH_DOES_NOT_EXISTS_ERROR_PREFIX = "XPLG_ERROR:";

	/**
	 * Keys for request
	 */

	/**
	 * The search query parameter
	 */
	public static final String PARAM_XPLG_SEARCH_QUERY = "xplg_searchQuery";
	
	/**
	 * The saved search query parameter
	 */
	public static final String PARAM_XPLG_SAVED_SEARCH_QUERY = "xplg_savedSearchQuery";

	/**
	 * Optinal cache query
	 */
	public static final String PARAM_XPLG_OPTINAL_SEARCH_CACHE_QUERY = "xplg_optinalSearchCacheQuery";
	
	/**
	 * The parameter to check if run with ui user context 
	 */
	public static final String PARAM_RUN_WITH_UI_USER_CONTEXT = "xplg_runWithUiUserContext";
	
	/**
	 * Search query parse response key
	 */
	public static final String SEARCH_QUERY_PARSE_RESPONSE_KEY = "SearchQueryParseResponse";

	/**
	 * Saved search query parse response key
	 */
	public static final String SAVED_SEARCH_QUERY_PARSE_RESPONSE_KEY = "SavedSearchQueryParseResponse";
	
	/**
	 * Flag to indicate that the first part of function query is a complex term and not a predefined field.
	 */
	public static final String FIRST_FUNCTION_PART_COMPLEX_KEY = "FirstFunctionPartComplexTerm";
	
	/**
	 * Ext data key for the original search query.
	 */
	public static final String PARAM_XPLG_ORIG_SEARCH_QUERY = "xplg_searchQuery";
	
	/**
	 * Request parameter naming a dashboard to link to; updateBasicWidgetDataHandlerRequest copies
	 * it onto the handler request so populateResultLinks0 can read it.
	 */
	public static final String PARAM_DRILL_DOWN_KEY = "xplg_drillDownKey";
	
	/**
	 * Drill-down key value that means "no linked dashboard": populateResultLinks0 treats it like
	 * an absent key and falls back to the search links.
	 */
	public static final String PARAM_DRILL_SEARCH_DEFAULT_KEY = "SEARCH_DEFAULT";
	
	/**
	 * Flag to validate cache times for the drill down search query.
	 */
	protected final boolean DRILL_DOWN_VALIDATE_CACHE_TIMES = Configuration.getInstance()
			.getPropertiesManager().getPropertyAsBoolean(
					"complexQuery.gadgetDrillDown.validateCacheTime", true);
	
	/**
	 * Flag that allows you to clean the request ext data after it has been used.
	 */
	protected static final boolean CLEAN_REQUEST_HANDLER = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean(
			"complexQuery.request.doClean", false);

	/**
	 * When true, processResultModel replaces result column names with the real names from the
	 * saved search parse, but only for widgets whose query came from a saved search.
	 */
	protected static final boolean IS_ENABLE_WIDGET_COLUMN_REAL_NAME_REPLACEMENT = Configuration.getInstance()
			.getPropertiesManager()
			.getPropertyAsBoolean(
					"savedSearch.drillDown.complexQuery.isEnableWidgetColumnRealNameReplacement", true);
	
	/**
	 * Over time widget default max num of records.
	 */
	public static final int DEFAULT_OVERTIME_MAX_NUM_OF_RECORDS = 100000;

	/**
	 * Read through isValidateComplexQuery; when true, validateComplexQuery rejects queries without
	 * a computation part and, for the over-time handler, checks the interval against the time
	 * range.
	 */
	protected boolean validateComplexQuery = false;

	/**
	 * Returns the ids of the logs the widget query reads, or null when the request has no query. A
	 * parse with per-source queries yields either every log browser of the user (when an
	 * all-sources query also exists) or just the source keys. A parse with no sources and no error
	 * also yields every log browser, and an error yields an empty set.
	 */
	@Override
	public Set getDataLogs(WidgetDataHandlerRequest widgetDataHandlerRequest) {

		Set dataLogs = null;

		String searchQuery = widgetDataHandlerRequest.getParam(PARAM_XPLG_SEARCH_QUERY);

		if (searchQuery != null && searchQuery.length() > 0) {

			ZalmerioDataSources zalmerioDataSources = widgetDataHandlerRequest.getZalmerioDataSources();
			searchQuery = updateSearchQuery(searchQuery, zalmerioDataSources);

			dataLogs = new HashSet();

			// Reuses a parse stored by an earlier step; addRequestExtData parses and caches it
			// when absent.
			SearchQueryParseResponse response = (SearchQueryParseResponse) widgetDataHandlerRequest
					.getExtData(SEARCH_QUERY_PARSE_RESPONSE_KEY);
			if (response == null) {
				response = addRequestExtData(widgetDataHandlerRequest);
			}

			if (response != null) {
				HashMap sourcesToQueries = response.getSourcesToQueries();
				if (sourcesToQueries != null && sourcesToQueries.size() > 0) {
					// A non-empty all-sources query means the search spans every source, so the
					// user's full log browser set is returned instead of the map keys.
					String allQuery = response.getAllQuery();
					if (allQuery != null && allQuery.length() > 0) {
						try {
							// The second argument is passed as false; a failure is logged and
							// leaves the set with whatever was added before.
							dataLogs.addAll(SiteManagment.getInstance()
									.getAllLogBrowsersIdsSet(widgetDataHandlerRequest.getUserContext(), false));
						} catch (Exception e) {
							log.error("Failed to get data log for search query " + searchQuery + ", gadget type is "
									+ widgetDataHandlerRequest.getGadgetType(), e);
						}
					} else {
						// Without an all-sources query only the logs named as keys of the
						// per-source map are read.
						dataLogs.addAll(sourcesToQueries.keySet());
					}
				} else if (response.getErrorMessage() == null) {
					// No per-source queries and no parse error means the query is not limited to
					// named sources, so every log browser of the user is included.
					try {
						dataLogs.addAll(SiteManagment.getInstance()
								.getAllLogBrowsersIdsSet(widgetDataHandlerRequest.getUserContext(), false));
					} catch (Exception e) {
						log.error("Failed to get data log for search query " + searchQuery + ", gadget type is "
								+ widgetDataHandlerRequest.getGadgetType(), e);
					}
				}
			}
		}
		return dataLogs;
	}

	/**
	 * Override to copy additional params like drill down key
	 */
	@Override
	public void updateBasicWidgetDataHandlerRequest(WidgetDataRequest widgetDataRequest,
			WidgetDataHandlerRequest widgetDataHandlerRequest) {
		// The base copy runs first so the drill-down key is added on top of the standard
		// parameters.
		super.updateBasicWidgetDataHandlerRequest(widgetDataRequest, widgetDataHandlerRequest);

		String dashboardLink = widgetDataRequest.getParam(PARAM_DRILL_DOWN_KEY);
		// Only a non-empty key is copied, so populateResultLinks0 sees null for widgets without a
		// linked dashboard.
		if (StringUtil.isNotEmpty(dashboardLink)) {
			widgetDataHandlerRequest.addParam(PARAM_DRILL_DOWN_KEY, dashboardLink);
		}
	}
	
	@Override
	protected void populateResultLinks0(WidgetDataHandlerRequest widgetDataHandlerRequest, 
			UIDataResult result) {
		
		// A real drill-down key replaces all per-row search links with one general link to the
		// named dashboard.
		String drillDownKey = widgetDataHandlerRequest.getParam(PARAM_DRILL_DOWN_KEY);
		if(StringUtil.isNotEmpty(drillDownKey) && !PARAM_DRILL_SEARCH_DEFAULT_KEY.equals(drillDownKey)) {
			// For app id "a1" and key "k" the link is "/home/apps/dashboards/a1/k".
			String url = "/home/apps/dashboards/" + widgetDataHandlerRequest.getAppId() + "/" + drillDownKey;
			String[] links = { url };
			
			GridValueWrapper linkWrapper = GridValueWrapper.createTextLinkGridValueWrapper("Go To Linked Dashboard", links, null);
			// A null target leaves the link opening in the default window rather than a named one.
			linkWrapper.setTarget(null);
			
			result.setGeneralLinkWrapper(linkWrapper);
			
		}
		else {
			// With no key, or the default key, the regular result links are built instead.
			populateResultLinks(widgetDataHandlerRequest, result);
		}
	
	}

	@Override
	public void validate(WidgetDataHandlerRequest widgetDataHandlerRequest) {
		// Every message from validateComplexQuery is copied onto the handler request;
		// generateWidgetUIData later returns an error result built from the first of them.
		List<String> validationMessages = validateComplexQuery(widgetDataHandlerRequest);
		if (validationMessages != null) {
			for (int i = 0; i < validationMessages.size(); i++) {
				String msg = validationMessages.get(i);
				widgetDataHandlerRequest.addValidationMessage(msg);
			}
		}
	}

	/**
	 * Resolves the widget query and stores it under PARAM_XPLG_SEARCH_QUERY, returning true when a
	 * usable query was stored. A missing saved search instead turns the error string from
	 * getSearchQuery0 into an error title and a validation message, and false is returned. An
	 * empty result also returns false, without adding a message.
	 */
	protected boolean updateSearchQuery(WidgetDataRequest widgetDataRequest,
			WidgetDataHandlerRequest widgetDataHandlerRequest) {
		String searchQuery = getSearchQuery(widgetDataRequest, widgetDataHandlerRequest);

		// A bare saved-search reference such as "search.errors" is rewritten as "* in
		// search.errors" so it parses as a full query.
		if (searchQuery.trim().startsWith("search.")) {
			searchQuery = "* in " + searchQuery;
		}

		// Must run before the data-source update below, because a detected saved search switches
		// that update off.
		boolean isSavedSearch = updateWithSavedSearch(widgetDataRequest, widgetDataHandlerRequest, searchQuery);

		searchQuery = SearchViewHelper.getSavedSearchSearchTerm(searchQuery, widgetDataRequest.getUserContext());

		ZalmerioDataSources zalmerioDataSources = widgetDataHandlerRequest.getZalmerioDataSources();

		// Nulling the data sources makes the two-argument updateSearchQuery return saved-search
		// queries unchanged.
		if (isSavedSearch) {
			// Saved search queries are not updated with the request data sources
			zalmerioDataSources = null;
		}

		searchQuery = updateSearchQuery(searchQuery, zalmerioDataSources);

		if (searchQuery != null && searchQuery.length() > 0) {
			// getSearchQuery0 signals a missing saved search by returning text that starts with
			// the error prefix, so only other queries are stored.
			if (!searchQuery.startsWith(SAVED_SEARCH_DOES_NOT_EXISTS_ERROR_PREFIX)) {

				widgetDataHandlerRequest.addParam(PARAM_XPLG_SEARCH_QUERY, searchQuery);

				WidgetDataFilter widgetDataFilter = widgetDataRequest.getUserDataFilter();
				// The user filter, when present, takes precedence over the widget's own data
				// filter, matching the choice made in getSearchQuery.
				if (widgetDataFilter == null) {
					widgetDataFilter = widgetDataRequest.getDataFilter();
				}

				if (widgetDataFilter != null) {
					WidgetsViewUIInputs origUiInputs = widgetDataFilter.getUiInputs();

					if (origUiInputs != null) {
						try {
							// Builds a second query from the general cache options, resolved with
							// mandatory inputs only, and stores it as the optional cache query.
							// Any failure is only logged, so the main query stays stored and the
							// method still returns true.
							WidgetsViewUIInputs uiInputs = origUiInputs.getGeneralCacheOptions();
							if (uiInputs != null) {
								// A new request object is used because setting inputs and
								// mandatory-only on the shared SINGLE_QUERY_REQUEST would affect
								// every later caller.
								SearchWidgetQueryRequest req = new SearchWidgetQueryRequest();
								req.setUiInputs(uiInputs);
								req.setMandatoryOnly(true);

								// Passing null for the handler request keeps this secondary parse
								// from overwriting the stored original query and the input keys
								// set by the main parse.
								String cacheQuery = getSearchQuery(widgetDataRequest, null, req);
								cacheQuery = updateSearchQuery(cacheQuery, zalmerioDataSources);

								if (cacheQuery != null && cacheQuery.length() > 0
										&& !cacheQuery.startsWith(SAVED_SEARCH_DOES_NOT_EXISTS_ERROR_PREFIX)) {
									widgetDataHandlerRequest.addParam(PARAM_XPLG_OPTINAL_SEARCH_CACHE_QUERY,
											cacheQuery);
								}
							}
						} catch (Throwable e) {
							log.error("Failed to get optional cache query for search query " + searchQuery, e);
						}
					}
				}

				return true;
			} else {
				// For "XPLG_ERROR:[Sources Error]:Saved search does not exist: foo" the prefix is
				// cut, the text before the first colon, "[Sources Error]", becomes the title, and
				// "Saved search does not exist: foo" becomes the message.
				String errorMessage = searchQuery.substring(SAVED_SEARCH_DOES_NOT_EXISTS_ERROR_PREFIX.length());
				int index = errorMessage.indexOf(":");
				if (index >= 0) {
					String errorTitle = errorMessage.substring(0, index);
					widgetDataHandlerRequest.setErrorTitle(errorTitle);

					errorMessage = errorMessage.substring(index + 1);
				}
				widgetDataHandlerRequest.addValidationMessage(errorMessage);
			}
		}
		return false;
	}

	/**
	 * Detects a query built on saved searches and, when found, stores the resolved saved-search
	 * query string as a parameter on both requests and the parse under
	 * SAVED_SEARCH_QUERY_PARSE_RESPONSE_KEY. widgetDataRequest may be null, in which case the
	 * handler request's user context is used and only the handler request is updated.
	 */
	private static boolean updateWithSavedSearch(WidgetDataRequest widgetDataRequest,
			WidgetDataHandlerRequest widgetDataHandlerRequest, String searchQuery) {
		boolean isSavedSearch = false;

		// Check if it is using saved search
		if (searchQuery.contains("search.")) {
			SearchQueryParseResponse searchQueryParseResponse;
			if (searchQuery.startsWith("search.")) {
				// The reassignment only affects the string parsed here; callers keep their own
				// copy.
				searchQuery = "* in " + searchQuery;
			}
			try {
				searchQueryParseResponse = SearchUtil.getSearchQueryParseResponse(
						widgetDataRequest == null ? widgetDataHandlerRequest.getUserContext()
								: widgetDataRequest.getUserContext(),
						searchQuery);
				// Both conditions must hold: a complex query that uses saved searches and a
				// non-empty resolved query string; otherwise nothing is stored and false is
				// returned.
				if (searchQueryParseResponse.getComplexQuery() != null
						&& searchQueryParseResponse.getComplexQuery().isUsingSavedSearches()) {
					String savedSearchQuery = searchQueryParseResponse.getResultComplexQuery().getQueryString();
					if (StringUtil.isNotEmpty(savedSearchQuery)) {
						if (widgetDataRequest != null) {
							widgetDataRequest.addParam(PARAM_XPLG_SAVED_SEARCH_QUERY, savedSearchQuery);
						}
						widgetDataHandlerRequest.addParam(PARAM_XPLG_SAVED_SEARCH_QUERY, savedSearchQuery);

						widgetDataHandlerRequest.addExtData(SAVED_SEARCH_QUERY_PARSE_RESPONSE_KEY,
								searchQueryParseResponse);

						isSavedSearch = true;
					}
				}
			} catch (Exception e) {
				// Parse failures are logged without the exception and leave isSavedSearch false,
				// so the caller treats the query as an ordinary one.
				log.error("Failed to parse saved search query " + searchQuery + " with widget id "
						+ widgetDataHandlerRequest.getGadgetId());
			}
		}
		return isSavedSearch;
	}

	/**
	 * With null data sources the query is returned as given; callers pass null on purpose to keep
	 * saved-search queries untouched.
	 */
	protected String updateSearchQuery(String searchQuery, ZalmerioDataSources zalmerioDataSources) {
		if (zalmerioDataSources != null) {
			searchQuery = zalmerioDataSources.updateSearchQuery(searchQuery);
		}
		return searchQuery;
	}

	public static String getSearchQuery(WidgetDataRequest widgetDataRequest,
			WidgetDataHandlerRequest widgetDataHandlerRequest) {
		return getSearchQuery(widgetDataRequest, widgetDataHandlerRequest, SINGLE_QUERY_REQUEST);
	}

	/**
	 * Produces the widget query in four steps: the base query from getSearchQuery0, the original
	 * recorded in ext data, UI input values applied through a parse, and the user filter merged
	 * into the first query part. When the handler request is given, the input keys found by the
	 * parse are stored on it for global caching.
	 */
	public static String getSearchQuery(WidgetDataRequest widgetDataRequest,
			WidgetDataHandlerRequest widgetDataHandlerRequest, SearchWidgetQueryRequest queryRequest) {

		// Null falls back to the shared default request, which supplies no UI inputs of its own.
		if (queryRequest == null) {
			queryRequest = SINGLE_QUERY_REQUEST;
		}

		// Null means the request has no query; an error string from a missing saved search is
		// non-null and passes through the steps below.
		String searchQuery = getSearchQuery0(widgetDataRequest);

		if (searchQuery != null) {

			// See if we can add the orig query
			if (widgetDataHandlerRequest != null && widgetDataHandlerRequest.getExtData(PARAM_XPLG_ORIG_SEARCH_QUERY) == null) {

				widgetDataHandlerRequest.addExtData(PARAM_XPLG_ORIG_SEARCH_QUERY, searchQuery);

			}

			// paramter to indeicate the possible inputs of the output, which will 
			// include all the inputs of the query (both optional and mandatory)
			WidgetsViewUIInputs uiInputs = queryRequest.getUiInputs();

			WidgetDataFilter widgetDataFilter = widgetDataRequest.getUserDataFilter();
			if (widgetDataFilter == null) {
				widgetDataFilter = widgetDataRequest.getDataFilter();
			}

			// Inputs from the query request win; the filter's own inputs are used only when the
			// request supplies none.
			if (uiInputs == null && widgetDataFilter != null) {
				uiInputs = widgetDataFilter.getUiInputs();
			}

			if (uiInputs != null) {

				SearchQueryParseRequest parseRequest = new SearchQueryParseRequest(widgetDataRequest.getUserContext(),
						searchQuery);
				// Predefined widgets ask the parser not to write parse errors, through the setter
				// as it is named.
				if (widgetDataRequest.isPredefined()) {
					parseRequest.setInoreWriteError(true);
				}

				WidgetsViewUIInputsUtil.updateInputQueryInfoRequest(parseRequest, uiInputs);

				SearchQueryParseResponse response = SearchUtil.getSearchQueryParseResponse(parseRequest);

				if (response != null) {
					// See if the user provided input changed the query
					if (response.getUpdatedQuery() != null && response.getUpdatedQuery().length() > 0) {
						searchQuery = response.getUpdatedQuery();
					}

					// See if we have all the inputs keys so we can set the inputs for global
					// caching
					if (widgetDataHandlerRequest != null && response.getComplexQuery() != null) {
						InputQueryInfoResponse res = response.getComplexQuery().getInputsResponse();
						if (res != null) {
							// In mandatory-only mode, as used for the optional cache query, only
							// mandatory keys are recorded; otherwise all keys are. Empty key maps
							// leave the previous value in place.
							if (queryRequest.isMandatoryOnly()) {
								if (res.getMandatoryKeys() != null && res.getMandatoryKeys().size() > 0) {
									widgetDataHandlerRequest.setAllInputsKeys(res.getMandatoryKeys());
								}
							} else {
								if (res.getAllKeys() != null && res.getAllKeys().size() > 0) {
									widgetDataHandlerRequest.setAllInputsKeys(res.getAllKeys());
								}
							}
							// Missing keys make generateWidgetUIData return an error result of
							// type 1 instead of running the search.
							if (res.hasMissingKeys()) {
								widgetDataHandlerRequest.setMissingInputsKeys(res.getMissingKeys());
							}
						}
					}
				}
			}

			if (widgetDataFilter != null) {
				String userQuery = widgetDataFilter.getQuery();
				if (userQuery != null && userQuery.length() > 0) {
					String simplePart = searchQuery;
					try {
						// The query is split into a simple part and the rest after the pipe; only
						// the first part is merged with the user filter, and the rest is appended
						// back unchanged.
						String[] searchQueryParts = SearchViewHelper.getSearchQueryParts(searchQuery);
						if (searchQueryParts != null) {
							simplePart = searchQueryParts[0].trim();
							// parse event terminal query
							QueryFilterParser parser = new QueryFilterParser();
							// Two parsers are created because each parse uses its own instance.
							AbstractQueryFilter filter = parser.parseQuery(simplePart);
							parser = new QueryFilterParser();
							AbstractQueryFilter updateFilter = parser.parseQuery(userQuery);
							if (updateFilter == null) {
								// A user filter that does not parse is logged and the widget query
								// is kept without it.
								log.error("Failed to parse event term search query " + userQuery);
							} else {
								// assumes the widget query is always AND
								int functionType = 1;
								// Function type 1 is the value the existing note calls AND; for
								// widget "error | count" and filter "host=a" the merged filter's
								// query string replaces "error" and " | " plus the second part is
								// appended again.
								updateFilter = filter.updateQueryFilter(new UpdateQueryFilter(updateFilter, functionType));
								if (updateFilter != null) {
									simplePart = updateFilter.getQuery();
									searchQuery = simplePart;
									if (searchQueryParts[1] != null && searchQueryParts[1].trim().length() > 0) {
										searchQuery += " | " + searchQueryParts[1];
									}
								}
							}
						}
					} catch (Exception e) {
						// Any exception leaves searchQuery as it was before the merge was
						// attempted, so the widget still runs without the user filter.
						log.error("Failed to replace query " + simplePart + " with " + userQuery, e);
					}
				}
			}
		}

		return searchQuery;
	}

	/**
	 * Reads and trims the query parameter. A saved-search reference ("search.<name>", matched
	 * case-insensitively) must name an existing saved search, or an error string with the error
	 * prefix is returned. Otherwise "* in " is prefixed, so "search.errors" becomes "* in
	 * search.errors", and environment variables are replaced. An empty or missing parameter
	 * returns null.
	 */
	public static String getSearchQuery0(WidgetDataRequest widgetDataRequest) {
		String searchQuery = widgetDataRequest.getParam(PARAM_XPLG_SEARCH_QUERY);
		if (searchQuery != null) {
			searchQuery = searchQuery.trim();
		}
		if (searchQuery != null && searchQuery.length() > 0) {
			if (searchQuery.toLowerCase().startsWith("search.")) {
				String searchName = searchQuery.substring("search.".length());
				// "search." with nothing after it skips the existence check and still gets the "*
				// in " prefix.
				if (searchName.length() > 0) {
					SavedSearch savedSearch = SavedSearchManager.getInstance().getSavedSearch(
							widgetDataRequest.getUserContext(), null, searchName, false);
					if (savedSearch == null) {
						return SAVED_SEARCH_DOES_NOT_EXISTS_ERROR_PREFIX
								+ "[Sources Error]:Saved search does not exist: " + searchName;
					}
				}
				searchQuery = "* in " + searchQuery;
			}
			searchQuery = ZalmerioUtil.replaceWithEnvVariables(searchQuery, true);
			return searchQuery;
		} else {
			// Requests without a gadget id return null without logging.
			if (widgetDataRequest.getGadgetId() != null) {
				log.error("Cannot create widget data handler request when search query is missing "
						+ widgetDataRequest.getGadgetId());
			}
			return null;
		}
	}

	/**
	 * Update the search query with application sources if required.
	 * 
	 * @param request
	 * @param searchQuery
	 * @return
	 */
	protected String updateSearchQuery(WidgetDataHandlerRequest request, String searchQuery) {
		// Adds application and dashboard sources to the query unless the query must stay as is.
		// That is the case for global cache requests, saved-search queries, and any request that
		// already holds a stored parse under either ext data key, which covers every request that
		// went through addRequestExtData.
		if (request.isGlobalCache()) {
			return searchQuery;
		}

		// If this is saved search then we don't update it again
		if (request.getParam(PARAM_XPLG_SAVED_SEARCH_QUERY) != null) {
			return searchQuery;
		}

		SearchQueryParseResponse savedSearchQueryResponse = getQueryResponse(request);
		if (savedSearchQueryResponse != null) {
			return searchQuery;
		}

		// Detection also records the saved-search parameter, so the earlier parameter check
		// catches later calls on this request.
		boolean isSavedSearch = updateWithSavedSearch(null, request, searchQuery);
		if (isSavedSearch) {
			return searchQuery;
		}

		// The gadget can be part of saved dashboard or in designer the gadget doesn't
		// have dashboard id
		String appId = request.getAppId();
		String dashboardId = request.getDashboardId();
		if (appId == null) {
			// A gadget with no app id, such as one in the designer, gets its parent app and
			// dashboard from the gadget id; anything other than a two-element answer leaves both
			// values unchanged.
			String[] appAndDashboardId = AppsAdminHelper.getPortalGadgetParentAppAndDashboard(request.getGadgetId());
			if (appAndDashboardId != null && appAndDashboardId.length == 2) {
				appId = appAndDashboardId[0];
				dashboardId = appAndDashboardId[1];
			}
		}

		searchQuery = AppsManagerHelper.updateSearchQueryBySources(searchQuery, appId, dashboardId,
				request.getGadgetId());

		return searchQuery;
	}

	/**
	 * @see zalmerio.eye.site.widgets.data.handler.WidgetDataHandler#createWidgetUIData(zalmerio.eye.site
	 *      .widgets.data.handler. WidgetDataHandlerRequest)
	 */
	@Override
	protected UIDataResult createWidgetUIData(WidgetDataHandlerRequest widgetDataHandlerRequest) {
		// Passing null makes generateWidgetUIData build the query holder from the request
		// parameters.
		return generateWidgetUIData(widgetDataHandlerRequest, null);
	}

	/**
	 * Builds one of the two queries run by the widget, looked up by parameter key. The steps are:
	 * the subclass hook getFullSearchQuery, the optional record limit, then sources. A missing
	 * parameter yields null, which is normal for the optional cache query.
	 */
	protected String createGenerateSearchDataRequestQuery(WidgetDataHandlerRequest widgetDataHandlerRequest,
			String searchKey) {
		String query = widgetDataHandlerRequest.getParam(searchKey);
		if (query == null) {
			return null;
		} else {
			String searchQuery = getFullSearchQuery(widgetDataHandlerRequest, query);
			if (searchQuery != null) {
				searchQuery = optimizeSearchQuery(widgetDataHandlerRequest, searchQuery);
				// the handler need to have updated searchQuery, so it should not use validation
				// query
				searchQuery = updateSearchQuery(widgetDataHandlerRequest, searchQuery);
			}
			return searchQuery;
		}
	}

	protected String optimizeSearchQuery(WidgetDataHandlerRequest widgetDataHandlerRequest, String searchQuery) {
		// Both conditions are needed: the subclass must opt in to limiting and running in a job
		// must be allowed.
		if (isLimitSearchRecordsResult() && allowRunInJob()) {
			searchQuery = optimizeLimitSearchQuery(widgetDataHandlerRequest, searchQuery);
		}
		return searchQuery;
	}

	/**
	 * Appends "| first N" using the UI request's xplg_maxNumOfRecords. A value equal to
	 * Integer.MAX_VALUE or to widget.ui.unlimitedMaxNumberOfResults (default 10000) is replaced by
	 * widget.ui.unlimitedMaxNumberOfResultsUI (default 500). So "error" with 10000 becomes "error|
	 * first 500". Non-UI requests, missing values and unparsable values leave N at -1 and the
	 * query unchanged.
	 */
	protected String optimizeLimitSearchQuery(WidgetDataHandlerRequest widgetDataHandlerRequest, String searchQuery) {
		String numOfEventsStr = widgetDataHandlerRequest.getParam("xplg_maxNumOfRecords");
		int numOfEvents = -1;
		if (widgetDataHandlerRequest.isUi() && numOfEventsStr != null && numOfEventsStr.length() > 0) {
			try {
				numOfEvents = Integer.parseInt(numOfEventsStr);
				int unlimitedMaxNumberOfResults = Configuration.getInstance().getPropertiesManager()
						.getPropertyAsInt("widget.ui.unlimitedMaxNumberOfResults", 10000);

				if (numOfEvents == Integer.MAX_VALUE || numOfEvents == unlimitedMaxNumberOfResults) {

					int unlimitedMaxNumberOfResultsUI = Configuration.getInstance().getPropertiesManager()
							.getPropertyAsInt("widget.ui.unlimitedMaxNumberOfResultsUI", 500);
					numOfEvents = unlimitedMaxNumberOfResultsUI;

				}
			} catch (Exception e) {
			}
		}
		// The lowercased query is skipped when it already has a pipe, whitespace, "first" or
		// "last" and a number, so an existing limit is not doubled.
		if (numOfEvents > 0 && !searchQuery.toLowerCase().matches(".*\\|\\s+(first|last)\\s+\\d+.*")) {
			searchQuery += "| first " + numOfEvents;
		}
		return searchQuery;
	}

	/**
	 * Defaults to false so only subclasses that override it get the record limit from
	 * optimizeSearchQuery.
	 */
	protected boolean isLimitSearchRecordsResult() {
		return false;
	}

	protected String limitSearchRecordsResult(WidgetDataHandlerRequest widgetDataHandlerRequest, String searchQuery) {
		return searchQuery;
	}

	/**
	 * Collects the main query, the optional cache query and the read direction; maxNumOfEvents
	 * stays at its default of -1.
	 */
	protected GenerateSearchUIDataQuery createGenerateSearchDataRequest(
			WidgetDataHandlerRequest widgetDataHandlerRequest) {
		GenerateSearchUIDataQuery query = new GenerateSearchUIDataQuery();
		query.searchQuery = createGenerateSearchDataRequestQuery(widgetDataHandlerRequest,
				PARAM_XPLG_SEARCH_QUERY);
		query.optionalSearchCacheQuery = createGenerateSearchDataRequestQuery(widgetDataHandlerRequest,
				PARAM_XPLG_OPTINAL_SEARCH_CACHE_QUERY);
		query.forward = isForward();

		return query;
	}

	/**
	 * @see zalmerio.eye.site.widgets.data.handler.WidgetDataHandler#createSearchDataRequest(zalmerio.
	 *      eye.site.widgets.data.handler.WidgetDataHandlerRequest)
	 */
	@Override
	public SearchDataRequest createSearchDataRequest(WidgetDataHandlerRequest widgetDataHandlerRequest) {
		return createSearchDataRequest(widgetDataHandlerRequest, null);
	}

	/**
	 * Turns the handler request into a SearchDataRequest. It copies the queries, requester type,
	 * execute mode, user context, times, fixed interval, limits and cache settings, then lets the
	 * subclass adjust it through updateRequest. A null query holder is built from the request
	 * parameters.
	 */
	protected SearchDataRequest createSearchDataRequest(WidgetDataHandlerRequest widgetDataHandlerRequest,
			GenerateSearchUIDataQuery query) {
		if (query == null) {
			query = createGenerateSearchDataRequest(widgetDataHandlerRequest);
		}

		if (query == null) {
			return null;
		}

		SearchDataRequest request = new SearchDataRequest();

		// Update search query
		request.setQuery(query.searchQuery);

		request.setOptionalCacheQuery(query.optionalSearchCacheQuery);

		request.setGlobalCache(widgetDataHandlerRequest.isGlobalCache());

		// The requester type is 2 unless a user filter key is set or the request is live, which
		// give 4; createLinkWrapper uses the same rule for its links.
		int requestType = 2;

		if ((widgetDataHandlerRequest.getUserFilterKey() != null && widgetDataHandlerRequest.getUserFilterKey().length() > 0)
				|| widgetDataHandlerRequest.isLiveRequest()) {
			requestType = 4;
		}

		request.setRequesterType(requestType);

		// Waiting for the global cache is allowed only for non-live requests that are not exports.
		boolean allowWaitForGlobalCache = !widgetDataHandlerRequest.isLiveRequest()
				&& StringUtil.isEmpty(widgetDataHandlerRequest.getExportKey());

		// Without forced data generation the execute mode is 2; generateWidgetUIData checks this
		// mode again when choosing a job executer.
		if (!widgetDataHandlerRequest.isForceDataGeneration()) {

			// If force generation is not true we set to read only.
			request.setExecuteMode(2);
		}

		request.setAllowWaitForGlobalCache(allowWaitForGlobalCache);

		/*
		 * We execute the request as the ui user context if it is enabled or current user
		 */
		if (widgetDataHandlerRequest.isRunWithUiUserContext() && widgetDataHandlerRequest.getUiUserContext() != null) {
			request.setUserContext(widgetDataHandlerRequest.getUiUserContext());
		} else {
			request.setUserContext(widgetDataHandlerRequest.getUserContext());
		}

		// Handle time ranges.
		updateTimeFilter(request, widgetDataHandlerRequest);

		String xplgTimeUnit = widgetDataHandlerRequest.getParam("xplg_timeUnit");

		String xplgTimeAmount = widgetDataHandlerRequest.getParam("xplg_timeAmount");

		String xplgTimeRange = widgetDataHandlerRequest.getParam("xplg_timeRange");

		// xplg_timeStep is only read for global cache requests, where
		// createCacheWidgetDataHandlerRequest sets it as a decimal string of milliseconds.
		if (widgetDataHandlerRequest.isGlobalCache()) {
			String xplgTimeStep = widgetDataHandlerRequest.getParam("xplg_timeStep");
			if (xplgTimeStep != null && xplgTimeStep.length() > 0) {
				request.setStep(Long.parseLong(xplgTimeStep));
			}
		}

		// A positive data limit time of 5000 gives the prefix "at_5000_"; otherwise the prefix is
		// empty.
		String dataStartLimitAt = widgetDataHandlerRequest.getDataLimitTime() > 0 ? "at_"
				+ widgetDataHandlerRequest.getDataLimitTime() + "_" : "";
		// The fixed interval always starts with "gdt_". A range r gives "gdt_at_5000_r"; amount
		// "15" with unit "m" gives "gdt_last#last15m"; neither gives "gdt_alltime". A range of
		// "default" is first resolved to the gadget's actual range.
		if (xplgTimeRange != null && xplgTimeRange.length() > 0) {
			if (xplgTimeRange.equals("default")) {
				xplgTimeRange = WidgetsDataHelper.getGadgetActualTimeRange(xplgTimeRange, widgetDataHandlerRequest);
			}
			String fixedInterval = "gdt_" + dataStartLimitAt + xplgTimeRange;
			request.setFixedInterval(fixedInterval);
		} else if (xplgTimeAmount != null && xplgTimeAmount.length() > 0 && xplgTimeUnit != null
				&& xplgTimeUnit.length() > 0) {
			String fixedInterval = "gdt_" + dataStartLimitAt + "last#last"
					+ xplgTimeAmount + xplgTimeUnit;
			request.setFixedInterval(fixedInterval);
		} else {
			request.setFixedInterval("gdt_" + "alltime");
		}

		// Now see if we have user filter
		String userFilterKey = widgetDataHandlerRequest.getUserFilterKey();
		// A user filter key switches the interval to "usrgdt_userfilter_" plus a range. With
		// "date:r1:" inside the key the range is r1 resolved for the gadget; otherwise it is the
		// fixed interval without "gdt_", such as "alltime".
		if (userFilterKey != null && userFilterKey.length() > 0) {
			int index = userFilterKey.indexOf("date:");
			// The substring is safe because every branch above set a fixed interval starting with
			// "gdt_".
			String key = "userfilter_" + request.getFixedInterval().substring("gdt_".length());
			if (index >= 0) {
				int index1 = userFilterKey.indexOf(":", index + 5);
				if (index1 >= 0) {
					String userFilterTimeRange = userFilterKey.substring(index + 5, index1);
					userFilterTimeRange = WidgetsDataHelper.getGadgetActualTimeRange(userFilterTimeRange,
							widgetDataHandlerRequest);
					key = "userfilter_" + userFilterTimeRange;
				}
			}
			request.setFixedInterval("usrgdt_" + key);
		}

		// Stored for getFixedIntervalForCacheSearch, which puts it into drill-down links so the
		// search page can reuse this cache interval.
		if (StringUtil.isNotEmpty(request.getFixedInterval())) {
			// Keep it in the ext data for the drill down links
			widgetDataHandlerRequest.addExtData("fixedIntervalForCacheSearch",
					request.getFixedInterval());
		}

		// Set CPU limit
		request.setCpuLimit(widgetDataHandlerRequest.getCpuLimit());

		// Set to always update data model, this can be overwritten later in the process
		request.setForceUpdateDataModel(true);

		/**
		 * Reuse search time.
		 */
		String xplgReuseSearchTime = widgetDataHandlerRequest.getParam("xplg_reuseSearchTime");
		// An unparsable reuse time is ignored and the request keeps its default.
		if (xplgReuseSearchTime != null && xplgReuseSearchTime.length() > 0) {
			try {
				long l = Long.parseLong(xplgReuseSearchTime);
				request.setReuseSearchTime(l);
			} catch (Exception e) {
			}
		}

		/**
		 * The maximum number of records to be returned.
		 */
		String xplgMaxRecords = widgetDataHandlerRequest.getParam("xplg_maxNumOfRecords");
		// An unparsable maximum is ignored; optimizeLimitSearchQuery and generateWidgetUIData read
		// the same parameter separately.
		if (xplgMaxRecords != null && xplgMaxRecords.length() > 0) {
			try {
				int l = Integer.parseInt(xplgMaxRecords);
				request.setMaxResults(l);
			} catch (Exception e) {
			}
		}

		request.setDataLimitTime(widgetDataHandlerRequest.getDataLimitTime());

		request.setReuse(widgetDataHandlerRequest.isReuse());
		request.setCacheRep(widgetDataHandlerRequest.getCacheRep());
		
		request.setAllowRepRepWriteToFile( widgetDataHandlerRequest.isAllowRepWriteToFile() );
		
		// Sets an external datamodel if exists.
		request.setExternalDataModel(widgetDataHandlerRequest.getExternalDataModel());

		/*
		 * Update the request
		 */
		updateRequest(request);
		// Return request
		return request;
	}

	/**
	 * Allowed by configuration, but the subclasses can deny it.
	 * 
	 * @return
	 */
	protected boolean allowRunInJob() {
		// Both the dynamic allocation setting and the gadget-specific property, which defaults to
		// true, must be on; subclasses may return false to always run locally.
		return Configuration.getInstance().isDynamicAllocation() && Configuration.getInstance().getPropertiesManager()
				.getPropertyAsBoolean("zalmerio.eye.gadgets.search.useDynamicJobAllocation", true);
	}

	/**
	 * Empty hook that subclasses override to decorate every error result before it is returned.
	 */
	protected void updateErrorResult(UISearchDataResult errorResult) {
	}

	/**
	 * Runs the widget search and converts the outcome to a UI result. Validation messages, query
	 * errors and missing inputs return error results early. The search then runs on a local or job
	 * executer, possibly switching to a job when the local run asks for it, and a cached UI result
	 * is reused when the index has not changed. Exceptions are logged, and the executer is always
	 * disposed.
	 */
	protected UISearchDataResult generateWidgetUIData(WidgetDataHandlerRequest widgetDataHandlerRequest,
			GenerateSearchUIDataQuery query) {
		UISearchDataResult dataResult = null;

		if (query == null) {
			query = createGenerateSearchDataRequest(widgetDataHandlerRequest);
		}

		List validationMessages = widgetDataHandlerRequest.getValidationMessages();
		// Only the first validation message is shown; the title defaults to "[General Error]" when
		// none was set.
		if (validationMessages != null && validationMessages.size() > 0) {
			dataResult = new UISearchDataResult();
			if (widgetDataHandlerRequest.getErrorTitle() != null) {
				dataResult.setErrorTitle(widgetDataHandlerRequest.getErrorTitle());
			} else {
				dataResult.setErrorTitle("[General Error]");
			}
			dataResult.setErrorMessage((String) validationMessages.get(0));

			return dataResult;
		}

		SearchDataRequest request = createSearchDataRequest(widgetDataHandlerRequest, query);

		// Runs before the complex query is read below and before the executer is set up.
		request.updateComplexQuery();

		boolean useCache = WidgetsDataCache.USE_CACHE;
		UIDataResult cacheUIDataResult = null;

		// The inherited cache step may return an earlier UI result that is reused below when the
		// data has not changed.
		cacheUIDataResult = this.updateCacheRepository(request, widgetDataHandlerRequest);

		// A cached UI result with an unset start time (-1) means the data model does not need a
		// forced update.
		if (request.getStartTime() == -1 && cacheUIDataResult != null && cacheUIDataResult instanceof UISearchDataResult) {
			request.setForceUpdateDataModel(false);
		}

		ComplexSearchQuery complexQuery = request.getComplexQuery();
		if (complexQuery != null) {
			// We have error
			if (complexQuery.getErrorMessage() != null && complexQuery.getErrorMessage().length() > 0) {

				InputQueryInfoResponse inputsResponse = complexQuery.getInputsResponse();
				// Missing inputs take priority over the parse error: the result has error type 1
				// and no message, so the widget can ask for the inputs instead of showing the
				// error.
				if ((inputsResponse != null && inputsResponse.hasMissingKeys())
						|| widgetDataHandlerRequest.hasMissingKeys()) {
					dataResult = new UISearchDataResult();
					dataResult.setErrorType(1);
					updateErrorResult(dataResult);
					return dataResult;
				}

				dataResult = new UISearchDataResult();
				// Other query errors return type 0 with the title, message and failing part of the
				// complex query.
				dataResult.setErrorType(0);
				dataResult.setErrorTitle(complexQuery.getErrorTitle());
				dataResult.setErrorMessage(complexQuery.getErrorMessage());
				dataResult.setErrorQuery(complexQuery.getErrorQuery());

				updateErrorResult(dataResult);

				return dataResult;
			} else {
				// See if there are any inputs that needs values

				InputQueryInfoResponse inputsResponse = complexQuery.getInputsResponse();
				// Even without an error, missing input values stop the run with an error result of
				// type 1.
				if ((inputsResponse != null && inputsResponse.hasMissingKeys())
						|| widgetDataHandlerRequest.hasMissingKeys()) {
					dataResult = new UISearchDataResult();
					dataResult.setErrorType(1);
					updateErrorResult(dataResult);

					return dataResult;
				}
			}
		}

		// Get the timezone ID if exists
		String timeZoneId = null;
		UserContext uiUserContext = widgetDataHandlerRequest.getUiUserContext();
		if (uiUserContext != null) {
			// The UI user's time zone is passed to processResultModel for converting over-time
			// results to tables.
			timeZoneId = uiUserContext.getTimeZoneId();
		}

		executer = new SearchQueryExecuter();

		SearchDataRequest jobRequest = null;
		// A job executer is considered only when jobs are allowed, the request is a UI request or
		// in execute mode 2, the query is complex, dynamic allocation is on, and this server is
		// not allowed as master or processor.
		if (allowRunInJob() && (widgetDataHandlerRequest.isUi() || request.getExecuteMode() == 2)
				&& request != null && request.getComplexQuery() != null && request.getComplexQuery().isComplexQuery()
				&& Configuration.getInstance().isDynamicAllocation()
				&& !Configuration.getInstance().isAllowedMasterOrProcessor()) {
			if (Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean(
					"zalmerio.eye.gadgets.search.useDynamicJobAllocation.checkForCache", true)) {
				// With the cache check on, an optimized cached complex query first runs locally
				// with change-to-remote enabled, keeping a clone taken before that flag is set for
				// a later job run; other complex queries go straight to a job executer.
				if (request.getComplexQuery().isComplexOptimizedCached()) {
					try {
						// A clone failure leaves jobRequest null, so the fallback below reuses the
						// request itself.
						jobRequest = (SearchDataRequest) request.clone();
					} catch (CloneNotSupportedException e) {
					}
					request.setChangeToRemoteIfNoCache(true);
				} else {
					executer = new JobSearchQueryExecuter();
				}
			} else {
				executer = new JobSearchQueryExecuter();
			}
		}

		try {

			SearchDataResult executerResult = null;

			executer.setDataRequest(request);
			executer.setUI(widgetDataHandlerRequest.isUi());
			// The init will compute the result start time and end times and update the request.
			executer.init();

			if (request.isTimesUpdated()) {
				DateFilter timeFilter = widgetDataHandlerRequest.getTimeFilter();
				if (timeFilter != null) {
					if (timeFilter.getMinDate() != null && timeFilter.getMaxDate() != null) {
						timeFilter.getMinDate().setTime(request.getStartTime());
						timeFilter.getMaxDate().setTime(request.getEndTime());
					}
				}
			}

			// Checked between init and execute so a cancel that arrived during setup skips the
			// search; dataResult is still null here.
			if (isCancel()) {
				return dataResult;
			}

			executer.execute();
			executerResult = executer.getDataResult();

			// The global cache is still being built, so a waiting result is returned instead of
			// data.
			if (executerResult != null && executerResult.getStatus() == SearchDataResult.WAITING_FOR_GLOBAL_CACHE_STATUS) {
				dataResult = new UISearchDataResult();
				dataResult.setErrorType(UIDataResult.ERROR_WAITING_FOR_GLOBAL_CACHE);
				updateErrorResult(dataResult);
				return dataResult;
			}

			if (executerResult != null
					&& executerResult.getStatus() == SearchDataResult.CHANGE_TO_REMOTE_STATUS) {
				executerResult = null;
				SearchQueryExecuter prevExecuter = executer;
				executer = new JobSearchQueryExecuter();
				executer.setUI(widgetDataHandlerRequest.isUi());

				// Use the original request
				if (jobRequest == null) {
					request.setChangeToRemoteIfNoCache(false);
					// Allow running in the server if we don't have job server
					request.setReadOnly(false);
					jobRequest = request;
				}

				executer.setDataRequest(jobRequest);
				executer.init();

				// The earlier executer is disposed only after the new one is initialized; the
				// finally block disposes the current one.
				if (prevExecuter != null) {
					prevExecuter.dispose();
				}

				if (isCancel()) {
					return dataResult;
				}

				executer.execute();
				executerResult = executer.getDataResult();
			}

			// No result returns null to the caller.
			if (executerResult == null) {
				return dataResult;
			}

			// When the index reports no repository change and the executer built no new model, the
			// cached UI result is returned with its result times updated to this run.
			if (useCache && executerResult.getIndexResults() != null
					&& !executerResult.getIndexResults().isRepositoryChanged() && executerResult.getResultModel() == null
					&& cacheUIDataResult != null && cacheUIDataResult instanceof UISearchDataResult) {
				UISearchDataResult searchResult = (UISearchDataResult) cacheUIDataResult;
				searchResult.updateResultsTime(executerResult.getIndexResults().getResultStartTime(),
						executerResult.getIndexResults().getResultEndTime(), -1);
				return searchResult;
			} else {

				// Now populate the results.
				int numOfEvents = query.maxNumOfEvents;
				if (numOfEvents == -1) {
					// Default to most 100 records
					numOfEvents = 100;

					String numOfEventsStr = widgetDataHandlerRequest.getParam("xplg_maxNumOfRecords");
					if (numOfEventsStr != null && numOfEventsStr.length() > 0) {
						try {
							numOfEvents = Integer.parseInt(numOfEventsStr);
						} catch (Exception e) {
							log.error("Failed to parse max number of records " + numOfEventsStr);
						}
					}
				}

				SearchResultDataModel resultModel = executerResult.getResultModel();

				dataResult = processResultModel(widgetDataHandlerRequest, query, dataResult, timeZoneId, numOfEvents,
						resultModel);

				SearchExecutionInfo searchExecutionInfo = executerResult.getSearchExecutionInfo();
				// The execution info supplies the result timestamp and the actual minimum and
				// maximum times shown by the widget.
				if (searchExecutionInfo != null) {
					dataResult.setResultTimestamp(searchExecutionInfo.getResultUpdateTime());
					dataResult.setMinTime(searchExecutionInfo.getStartTime());
					dataResult.setMaxTime(searchExecutionInfo.getEndTime());
				}

				return dataResult;
			}
		} catch (Throwable t) {
			// Any throwable is logged and whatever dataResult holds is returned.
			log.error("Failed to generate widget ui data for query " + request, t);
			return dataResult;
		} finally {

			// Runs for every return above, so the executer field never outlives one call.
			executer.dispose();
			executer = null;
		}

	}

	/**
	 * Builds the UI result from a result model. The model may first be converted between table and
	 * over-time forms, then saved-search column names are applied and the UI result class is
	 * chosen by model type. numOfEvents events are read from the start or the end of the model and
	 * wrapped by event type. The model is disposed before its metadata is attached, so that
	 * metadata must stay readable after dispose.
	 */
	protected UISearchDataResult processResultModel(WidgetDataHandlerRequest widgetDataHandlerRequest,
			GenerateSearchUIDataQuery query, UISearchDataResult dataResult, String timeZoneId, int numOfEvents,
			SearchResultDataModel resultModel) {
		
		if (resultModel != null) {
			
			// UI preferences are taken before any conversion so they come from the model the
			// search produced.
			JSONObject uiPrefsJson = resultModel.getUiPrefs();
			
			// Need to check the case when result is table and have input for over time, in this case display
			// even time filter
			if(resultModel instanceof SearchResultTableDataModel && 
					((SearchResultTableDataModel)resultModel).isOverTime()){
				
				// A table flagged as over time is converted so the checks below treat it as an
				// over-time result.
				SearchResultTableDataModel tableModel = (SearchResultTableDataModel)resultModel;
				resultModel = tableModel.convertTableToOverTimeModel();
			}

			// Need to check the case when result is over time and want table as display type output.
			if (resultModel instanceof SearchResultOverTimeDataModel) {
				// We need to understand if we want over time or not
				if (getWidgetDataResponseType(widgetDataHandlerRequest) == 2) {
					SearchResultOverTimeDataModel overTimeModel = (SearchResultOverTimeDataModel) resultModel;
					overTimeModel.setTimeZoneId(timeZoneId);
					resultModel = overTimeModel.convertOverTimeToTableDataModel();
				}else {
					dataResult = new UISearchOverTimeDataResult();
					
					// For over-time results -1 means no limit; the interval data set cap below
					// only applies when a count was given.
					if (numOfEvents == -1) {
						numOfEvents = Integer.MAX_VALUE;
					} else {
						String noLimit = widgetDataHandlerRequest.getParam("xplg_noLimit");

						if (this instanceof DataSummaryOverTimeWidgetDataHandler) {
							// The over time widget data sets are limited unless no limit is requested

							if (noLimit == null || !noLimit.equalsIgnoreCase("true")) {

								int maxIntervalDataSets = Configuration.getInstance().getPropertiesManager()
										.getPropertyAsInt("widget.charts.xy.maxIntervalDataSets", 10);
								boolean limitMaxIntervalDataSets = Configuration.getInstance().getPropertiesManager()
										.getPropertyAsBoolean("widget.charts.xy.limitMaxIntervalDataSets", true);

								if (maxIntervalDataSets > 0 && limitMaxIntervalDataSets) {
									((SearchResultOverTimeDataModel) resultModel).tempLimit(maxIntervalDataSets);
								}
							}
						}
					}
				}
			}

			String savedSearchQuery = widgetDataHandlerRequest.getParam(PARAM_XPLG_SAVED_SEARCH_QUERY);
			boolean isSavedSearch = savedSearchQuery != null;

			// Column renaming failures are logged and do not stop the result from being built.
			if (isSavedSearch && IS_ENABLE_WIDGET_COLUMN_REAL_NAME_REPLACEMENT) {
				try {
					SearchQueryParseResponse response = (SearchQueryParseResponse) widgetDataHandlerRequest
							.getExtData(SearchWidgetDataHandler.SAVED_SEARCH_QUERY_PARSE_RESPONSE_KEY);
					updateColumnsWithSavedSearchQuery(resultModel.getMetaData().getColumns(), response);
					updateColumnsWithSavedSearchQuery(resultModel.getMetaData().getAdditionalColumns(), response);
				} catch (Exception e) {
					log.error("failed to update columns for saved search at widget " + widgetDataHandlerRequest.getGadgetId(), e);
				}
			}

			// Create the result by the model type
			if (resultModel instanceof SearchResultRecordsModel) {
				dataResult = new UISearchRecordsDataResult();
			} else if (resultModel instanceof SearchResultTableDataModel) {
				dataResult = new UISearchTableDataResult();
				if (numOfEvents == -1) {
					numOfEvents = Integer.MAX_VALUE;
				}
			} else if (resultModel instanceof SearchResultTransactionsModel) {
				dataResult = new UISearchTransactionsDataResult();
			}
			else if(resultModel instanceof SearchResultGraphDataModel) {
				dataResult = new UISearchGraphDataResult();
			}
			
			// Update UI prefs
			if( dataResult != null && uiPrefsJson != null ) {
				dataResult.addUIPrefs(uiPrefsJson, true);
			}
		}

		dataResult.setTotalEvent(resultModel.getTotalEvent());

		// Forward reads from the start of the model, otherwise from the end backwards, each for
		// numOfEvents events.
		if (query.forward) {
			resultModel.goStart();
		} else {
			resultModel.goEnd();
		}

		SearchDataModelOperationRequest opRequest = new SearchDataModelOperationRequest();

		opRequest.setNumberOfEvents(numOfEvents);

		SearchDataModelOperationResponse response;
		response = query.forward ? resultModel.next(opRequest) : resultModel.prev(opRequest);

		SearchDataModelEvent dataEvents[] = response.getDataEvents();
		UISearchDataModelEventWrapper eventWrapper;

		if (dataEvents != null && dataEvents.length > 0) {
			for (int i = 0; i < dataEvents.length; i++) {

				eventWrapper = null;
				// Each event is wrapped by its runtime type; events of any other type are skipped
				// and not added to the result.
				if (dataEvents[i] instanceof SearchDataModelRecordEvent) {
					eventWrapper = new UISearchDataModelRecordEventWrapper();
				} else if (dataEvents[i] instanceof SearchResultTableDataRow) {
					eventWrapper = new UISearchDataModelTableRowEventWrapper();
				} else if (dataEvents[i] instanceof SearchDataModelSlotEvent) {
					eventWrapper = new UISearchDataModelSlotEventWrapper();
				} else if (dataEvents[i] instanceof SearchDataModelComplexEvent) {
					eventWrapper = new UISearchDataModelCEPEventWrapper();
				} else if (dataEvents[i] instanceof SearchDataModelTransactionEvent) {
					eventWrapper = new UISearchDataModelTransactionEventWrapper();
				}

				if (eventWrapper != null) {
					eventWrapper.setEvent(dataEvents[i]);

					// Add the data model event
					dataResult.addSearchResultEventWrapper(eventWrapper);
				}
			}
		}

		// dispose runs before the metadata is attached, so the metadata must not depend on state
		// the model releases.
		resultModel.dispose();

		dataResult.setSearchDataModelMeta(resultModel.getMetaData());

		return dataResult;
	}

	/**
	 * Replaces column names with their real names from the saved-search parse; null columns, a
	 * null parse or a parse without a complex query leave the columns as they are.
	 */
	private static void updateColumnsWithSavedSearchQuery(SearchDataMetaColumnInfo[] columns,
			SearchQueryParseResponse response) {

		if (columns == null || response == null) {
			return;
		}

		ComplexSearchQuery complexQuery = response.getComplexQuery();
		if (complexQuery == null) {
			return;
		}

		SearchLinkHelper.updateColumnRealNames(columns, complexQuery.isComplexQuery(), complexQuery);
	}

	/**
	 * Populate the columns or the result with links. This will base on the group by
	 * values
	 */
	protected void populateComplexResultLinks(WidgetDataHandlerRequest widgetDataHandlerRequest, UIDataResult result) {
		if (!widgetDataHandlerRequest.isAllowZoom()) {
			return;
		}

		// The cast expects a search UI result; every result from processResultModel is one.
		UISearchDataResult searchResult = (UISearchDataResult) result;

		if (searchResult instanceof UISearchOverTimeDataResult) {
			populateOverTimeResultLink(widgetDataHandlerRequest, searchResult);
		} else {
			populateResultLink(widgetDataHandlerRequest, searchResult);

		}

	}

	/**
	 * Gives each table row a "View in Search" or dashboard link built from its group-by values,
	 * and each linkable group cell its own link through getGeneralLinkSearchQuery. The query
	 * before the first pipe is the base, and each row's column conditions are joined with AND onto
	 * it. The time filter gives the link range, with -1 when a bound is missing.
	 */
	protected void populateResultLink(WidgetDataHandlerRequest widgetDataHandlerRequest,
			UISearchDataResult searchResult) {
		// When on, values of ext columns in the row are added to each cell query.
		boolean addExtColumnsToCellQuery = Configuration.getInstance().getPropertiesManager()
				.getPropertyAsBoolean("search.cell.drilldown.add.ext.columns", true);

		boolean isSavedSearch = widgetDataHandlerRequest.getParam(PARAM_XPLG_SAVED_SEARCH_QUERY) != null;
		boolean isComplexQuery = false;
		if (isSavedSearch) {
			// The saved-search parse tells whether the query is complex, which decides how
			// drill-down behaves.
			SearchQueryParseResponse searchQueryParseResponse = addRequestExtData(widgetDataHandlerRequest);
			isComplexQuery = searchQueryParseResponse.isComplexQuery();
		}

		// Saved searches that may not drill down to events never get ext column values in cell
		// queries.
		if (isSavedSearch && !SavedSearchCoreHelper.drillDownFromSearchToEvents(isSavedSearch && isComplexQuery)) {
			addExtColumnsToCellQuery = false;
		}

		SearchDataModelMeta searchDataModelMeta = searchResult.getSearchDataModelMeta();

		List<UISearchDataModelEventWrapper> eventWrappers = searchResult.getSearchResultEventWrappers();

		// No rows means no links; the link column flag is set only when there are rows.
		if (CollectionUtils.isEmpty(eventWrappers)) {
			return;
		}

		searchDataModelMeta.setIncludeLinkColumn(true);

		// Get the group by columns and create view in search link

		SearchDataMetaColumnInfo[] columns = searchDataModelMeta.getColumns();

		if (columns == null) {
			columns = new SearchDataMetaColumnInfo[0];
		}

		// shouldBuildLink fills this array, marking the non-ext group columns whose queries lose a
		// leading "*".
		boolean[] needToRemoveStarByColumn = new boolean[columns.length];
		boolean buildLink = shouldBuildLink(columns, needToRemoveStarByColumn);

		if (!buildLink) {
			return;
		}

		String searchQuery = widgetDataHandlerRequest.getParam(PARAM_XPLG_SEARCH_QUERY);
		// the row will contains original columns name, so we need to use original query here
		searchQuery = updateSearchQuery(widgetDataHandlerRequest, searchQuery);
		SearchQueryParts searchQueryParts = SearchLinkHelper.getSearchQueryParts(searchQuery);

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

		// Keeps only the part before the first pipe, dropping spaces before it: "* error | count"
		// becomes "* error". A pipe at index 0 keeps the whole query.
		int pipeIndex = searchQuery.indexOf("|");
		if (pipeIndex > 0) {
			while (pipeIndex > 0 && searchQuery.charAt(pipeIndex - 1) == ' ') {
				pipeIndex--;
			}
		}
		if (pipeIndex > 0) {
			searchQuery = searchQuery.substring(0, pipeIndex);
		}

		// Replace only the first search query
		String originalSearchQuery = searchQuery;

		String currentSearchQuery = null;
		boolean removeStar = false;
		String[] searchQueryByColumn = new String[columns.length];
		// For flagged columns a query starting with "*" loses the star, so "* error" becomes "
		// error" and column conditions can be put in front of it; the shared row query drops the
		// star only once.
		for (int i = 0; i < columns.length; i++) {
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

		// Without the range flag only the stored interval or the amount and unit parameters are
		// used.
		String fixedIntervalForCacheSearch = getFixedIntervalForCacheSearch(widgetDataHandlerRequest, false);

		// create query parse response which will be used to finish query
		String wholeQuery = widgetDataHandlerRequest.getParam(PARAM_XPLG_SEARCH_QUERY);
		// The whole query, pipe part included, is parsed so its computation queries can turn
		// text-expression fields into where conditions.
		SearchQueryParseResponse searchQueryParseResponse = SearchUtil
				.getSearchQueryParseResponse(widgetDataHandlerRequest.getUserContext(), wholeQuery);

		List<ComputationComplexQuery> currentComplexQueries = searchQueryParseResponse.getComplexQuery()
				.getComputationQueries();
		// create the link for each row

		SearchResultTableDataRow tableRow = null;

		for (int i = 0; i < eventWrappers.size(); i++) {
			// Every event is cast to a table row, so this method is only for results whose events
			// are table rows.
			tableRow = (SearchResultTableDataRow) eventWrappers.get(i).getEvent();

			SearchResultLinkToInfo linkToInfo = SearchLinkHelper.getLinkToInfo(tableRow, columns, searchQueryParts);
			linkToInfo.setSavedSearch(isSavedSearch);
			linkToInfo.setComplex(isComplexQuery);

			currentSearchQuery = searchQuery;
			StringBuilder generalLinkSearchQuery = new StringBuilder();
			StringBuilder generalLinkExtSearchQuery = new StringBuilder();
			String currentColumnSearchQuery = null;

			// Saved-search rows get no ext columns; others collect ext values from the row's data.
			ArrayList<ExtColumnData> extColumnsToAdd = isSavedSearch ? null : SearchViewHelper.getAllExtColumns(columns,
					tableRow.getRealData(), addExtColumnsToCellQuery);

			// Builds the per-cell links as a side effect and returns the row's AND-joined column
			// conditions.
			generalLinkSearchQuery = getGeneralLinkSearchQuery(widgetDataHandlerRequest, searchResult,
					addExtColumnsToCellQuery, columns, startTime, endTime, removeStar, searchQueryByColumn,
					currentComplexQueries, generalLinkSearchQuery, generalLinkExtSearchQuery, currentColumnSearchQuery,
					extColumnsToAdd, tableRow, linkToInfo);

			currentSearchQuery = SearchViewHelper.getRowQueryForWidget(currentSearchQuery, generalLinkSearchQuery,
					generalLinkExtSearchQuery, removeStar/* convertWhereCondition */);
			// TE. For predefined search TE fields will be converted to Where
			// Condition
			currentSearchQuery = addWhereToSimpleQuery(currentComplexQueries, currentSearchQuery);

			// build the link info of the row
			currentSearchQuery = linkToInfo.updateRowQueryWithLinkToPrefixIfNeeded(currentSearchQuery, false);

			if (currentSearchQuery != null) {

				int numberOfLinks = 1;
				String[] links = new String[numberOfLinks];
				String[] tooltips = new String[numberOfLinks];
				String[] imagePaths = new String[numberOfLinks];

				// The ampersand is replaced by a marker so the query survives as one value in the
				// link's parameter string.
				currentSearchQuery = WebUtil.formatSearchTermForLink(currentSearchQuery, false, true);
				currentSearchQuery = ZalmerioUtil.replaceAll(currentSearchQuery, "&", "XPLG_AMPERSAND");
				// A custom link-to operation links straight to its target with markers removed;
				// other rows open the search page with the query, interval and times.
				if (linkToInfo.isCustomOperation()) {
					links[0] = SearchLinkHelper.removeAllMarkers(currentSearchQuery);
					tooltips[0] = "View in Dashboard";
				} else {
					String savedSearchParam = getSavedSearchParam(widgetDataHandlerRequest);
					links[0] = "javascript:openGadgetLink('[BASE_DIRECTORY]search/view/loadSearchModel.jsp?', 'searchQuery="
							+ currentSearchQuery + "&fixedIntervalForCacheSearch=" + fixedIntervalForCacheSearch
							+ "&requesterType=2&startTime=" + startTime
							+ "&endTime=" + endTime + "&validateCacheTimes=" + isDrillDownValidateCacheTimes()
							+ "&gadgetId=" + widgetDataHandlerRequest.getGadgetId() + savedSearchParam + "')";
					tooltips[0] = "View in Search";
				}

				GridValueWrapper linkWrapper = GridValueWrapper.createImageLinkGridValueWrapper(links, tooltips,
						imagePaths);

				linkWrapper.addClassName("gi-zom-in-loop");
				linkWrapper.setCustomType("link");
				linkWrapper.setTarget(null);

				tableRow.setLinkWrapper(linkWrapper);
			}
		}
	}

	/**
	 * Returns the cache interval for drill-down links. The value stored by createSearchDataRequest
	 * wins; otherwise amount "2" and unit "h" give "last2h". With includeRange a range parameter
	 * is preferred over amount and unit, and "default" is resolved for the gadget. With no usable
	 * values the result is the empty string.
	 */
	private String getFixedIntervalForCacheSearch(WidgetDataHandlerRequest widgetDataHandlerRequest,
			boolean includeRange) {
		String fixedIntervalForCacheSearch = (String) widgetDataHandlerRequest
				.getExtData("fixedIntervalForCacheSearch");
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
						xplgTimeRange = WidgetsDataHelper.getGadgetActualTimeRange(xplgTimeRange,
								widgetDataHandlerRequest);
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
	 * Table rows use their column index for link lookups, which the -1 row index selects.
	 */
	private StringBuilder getGeneralLinkSearchQuery(WidgetDataHandlerRequest widgetDataHandlerRequest,
			UISearchDataResult searchResult, boolean addExtColumnsToCellQuery, SearchDataMetaColumnInfo[] columns,
			long startTime, long endTime, boolean removeStar, String[] searchQueryByColumn,
			List<ComputationComplexQuery> currentComplexQueries, StringBuilder generalLinkSearchQuery,
			StringBuilder generalLinkExtSearchQuery, String currentColumnSearchQuery,
			ArrayList<ExtColumnData> extColumnsToAdd, SearchResultTableDataRow tableRow,
			SearchResultLinkToInfo linkToInfo) {
		return getGeneralLinkSearchQuery(widgetDataHandlerRequest, searchResult, addExtColumnsToCellQuery, columns,
				startTime, endTime, removeStar, searchQueryByColumn, currentComplexQueries, generalLinkSearchQuery,
				generalLinkExtSearchQuery, currentColumnSearchQuery, extColumnsToAdd, -1,
				tableRow, linkToInfo);
	}

	/**
	 * For each column, formats the row value and, for linkable group columns, builds a cell query
	 * and link. The value is also written back into the row's real data. Non-ext conditions are
	 * appended to generalLinkSearchQuery with AND, and ext conditions go into
	 * generalLinkExtSearchQuery. The builder returned may be a new object when the first condition
	 * is added.
	 */
	private StringBuilder getGeneralLinkSearchQuery(WidgetDataHandlerRequest widgetDataHandlerRequest,
			UISearchDataResult searchResult, boolean addExtColumnsToCellQuery, SearchDataMetaColumnInfo[] columns,
			long startTime, long endTime, boolean removeStar, String[] searchQueryByColumn,
			List<ComputationComplexQuery> currentComplexQueries, StringBuilder generalLinkSearchQuery,
			StringBuilder generalLinkExtSearchQuery, String currentColumnSearchQuery,
			ArrayList<ExtColumnData> extColumnsToAdd, int j, SearchResultTableDataRow tableRow,
			SearchResultLinkToInfo linkToInfo) {
		for (int columnIndex = 0; columnIndex < columns.length; columnIndex++) {
			SearchDataMetaColumnInfo searchDataMetaColumnInfo = columns[columnIndex];
			Object obj = tableRow.getValueAt(columnIndex);

			// A null cell value is treated as the empty string.
			String columnValue = "";// No value
			if (obj != null) {
				columnValue = obj.toString();
			}

			String columnName = searchDataMetaColumnInfo.getColumnName();
			// For dynamic column gadget link
			if (linkToInfo.isHasRowLinkFormatColumns()) {
				linkToInfo.replaceRowColumnNameWithValue(columnName, columnValue);
				linkToInfo.replaceCellColumnNameWithValue(columnName, columnValue);
			}

			// Only linkable group columns get a link
			if (searchDataMetaColumnInfo.isGroupColumn() && searchDataMetaColumnInfo.isLinkable()) {

				boolean ignoreColumn = searchDataMetaColumnInfo.isIgnoreLinkColumnName();

				// Ignore column and replace all value with * if it is wild card, query string on
				// the column or a predefined search
				GridValueWrapper linkWrapperAt = tableRow.getLinkWrapperAt(j >= 0 ? j : columnIndex);
				IgnoreColumnValueWrapper ignoreColumnValueWrapper = SearchLinkHelper.updateColumnValueForIgnoreColumn(obj,
						columnValue, ignoreColumn, linkWrapperAt);
				columnValue = ignoreColumnValueWrapper.getColumnValue();
				Object[] data = tableRow.getRealData();
				// The adjusted value replaces the row's real data, so later steps such as ext
				// column collection see it.
				if (data != null && columnIndex < data.length) {
					data[columnIndex] = columnValue;
				}

				String linkableColumnName = searchDataMetaColumnInfo.getLinkableColumnName();

				boolean isSavedSearch = linkToInfo.isSavedSearch();
				// Complex saved searches that may not drill down to events link by the column's
				// real name.
				if (linkToInfo.isSavedSearch() && linkToInfo.isComplex()
						&& !SavedSearchCoreHelper.drillDownFromSearchToEvents(linkToInfo.isComplex())) {
					linkableColumnName = searchDataMetaColumnInfo.getRealName();
				}

				boolean isEmptyValue = false;
				if (StringUtil.isEmpty(columnValue)) {
					// Empty values are rewritten for every column except ext columns of non-saved
					// searches: an empty string becomes "*" for ignored columns and "NULL"
					// otherwise, and other values StringUtil counts as empty are put in double
					// quotes.
					if (isSavedSearch && !SavedSearchCoreHelper.drillDownFromSearchToEvents(linkToInfo.isComplex())
							|| linkableColumnName == null || !linkableColumnName.startsWith("ext.")
							|| linkableColumnName.startsWith("ext.") && isSavedSearch) {
						// Replace the empty value with a wild card or null value
						if (columnValue.isEmpty()) {
							if (ignoreColumn) {
								columnValue = "*";
							} else {
								columnValue = "NULL";
							}
						} else {
							columnValue = "\"" + columnValue.replaceAll("\"", "\\\"") + "\"";
						}
					}

					isEmptyValue = true;
				}
				// Ext columns of non-saved searches are added through the ext field helper; an
				// empty value keeps the column's query unchanged.
				if (!isSavedSearch && linkableColumnName != null && linkableColumnName.startsWith("ext.")) {

					if (searchQueryByColumn != null) {
						if (StringUtil.isEmpty(columnValue)) {
							currentColumnSearchQuery = searchQueryByColumn[columnIndex];
						} else {
							currentColumnSearchQuery = SearchViewHelper.createQueryFromExtFields(
									searchQueryByColumn[columnIndex], generalLinkExtSearchQuery, currentColumnSearchQuery,
									columnValue, linkableColumnName, null,
									true/* don't care wild card */);
						}
					} else {
						currentColumnSearchQuery = SearchViewHelper.createQueryFromExtFields(null,
								generalLinkExtSearchQuery, currentColumnSearchQuery, columnValue, linkableColumnName,
								null, true/* don't care wild card */);
					}

				} else {

					// Without ext term
					String op = "=";
					// Equals columns use "="; others use " contains " with spaces so the operator
					// stands apart from name and value.
					if (!searchDataMetaColumnInfo.isEqualsColumn()) {
						op = " contains ";
					}
					linkableColumnName = FilterHelper.getColumnNameForQueryFilter(linkableColumnName);
					// Backslashes in the column name are replaced by a marker before it goes into
					// the query.
					linkableColumnName = ZalmerioUtil.replaceAll(linkableColumnName, "\\", "XPLG_BACKSLASH");

					String quotedValue;

					if (ignoreColumnValueWrapper.isPredefinedSearch()) {
						quotedValue = "(" + ignoreColumnValueWrapper.getPredefinedSearchQuery() + ")";
					} else {
						quotedValue = SearchViewHelper.addQuotesToColumnValue(columnValue, isEmptyValue);
					}

					// An ignored column contributes only its value; for column host this is
					// "host=" plus the quoted value.
					String searchQueryAddition = ignoreColumn ? quotedValue
							: (linkableColumnName + op + quotedValue);
					if (generalLinkSearchQuery.length() == 0) {
						generalLinkSearchQuery = new StringBuilder(searchQueryAddition);
					} else {
						generalLinkSearchQuery.append(" AND ").append(searchQueryAddition);
					}
					// Without star removal, or for ext saved-search columns, the condition is
					// merged into the column's query with action 1; a null result leaves this cell
					// without a link.
					if (!removeStar || (isSavedSearch && linkableColumnName != null
							&& linkableColumnName.startsWith("ext."))) {
						currentColumnSearchQuery = updateSearchQuery(searchQueryByColumn[columnIndex],
								searchQueryAddition, 1);
					} else {
						// With the star removed the condition is put in front, so for base "
						// error" it gives host=<value> error.
						currentColumnSearchQuery = searchQueryAddition + searchQueryByColumn[columnIndex];
					}

					// Each ext column value of the row is added to the cell query so the
					// drill-down keeps those values too.
					if (addExtColumnsToCellQuery && CollectionUtils.isNotEmpty(extColumnsToAdd)) {

						for (ExtColumnData extColumnData : extColumnsToAdd) {

							currentColumnSearchQuery = SearchViewHelper.createQueryFromExtFields(
									currentColumnSearchQuery, new StringBuilder(), "", extColumnData.getExtValue(),
									extColumnData.getExtType(), new StringBuilder(),
									false/* add wild card if needed */);
						}

					}
				}

				// TE. For predefined search TE fields will be converted to Where Condition
				currentColumnSearchQuery = addWhereToSimpleQuery(currentComplexQueries, currentColumnSearchQuery);

				if (currentColumnSearchQuery != null) {

					GridValueWrapper linkWrapper = null;
					boolean needToAddColumnLinkWrapper = true;
					SearchLinkToTargetType linkToTargetType = linkToInfo.getLinkToTargetType();
					String tooltipText = linkToTargetType.getTooltipText();

					// When the row's link-to info has per-column links and the property is on, a
					// column link replaces the search link; without one, the existing cell link
					// decides whether a search link is still added.
					if (linkToInfo.hasLink() && linkToInfo.isWithColumn() && Configuration.getInstance()
							.getPropertiesManager()
							.getPropertyAsBoolean("complexQuery.computation.linkto.handleColumn", true)) {
						// Use the link to info of the column if it has one
						String columnLink = linkToInfo.getColumnLink(columnName, false);
						if (StringUtil.isNotEmpty(columnLink)) {
							needToAddColumnLinkWrapper = false;
							linkWrapper = createLinkWrapper(widgetDataHandlerRequest, columnLink, startTime, endTime,
									columnValue, tooltipText, linkToTargetType);
						} else {
							needToAddColumnLinkWrapper = SearchResultLinkToInfo
									.isNeedToAddColumnLinkWrapper(tableRow.getCellLinkAt(columnIndex));
						}
					}

					if (needToAddColumnLinkWrapper) {
						linkWrapper = createLinkWrapper(widgetDataHandlerRequest, currentColumnSearchQuery, startTime,
								endTime, columnValue, tooltipText, linkToTargetType);
					}

					// Any created link makes the result and request allow item clicks.
					if (linkWrapper != null) {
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
	 * Returns true when at least one group column is linkable and usable: an ext column needs to
	 * be a known ext field, and any other column is always usable. Only non-ext columns are marked
	 * for star removal.
	 */
	protected boolean shouldBuildLink(SearchDataMetaColumnInfo[] columns, boolean[] needToRemoveStarByColumn) {

		boolean buildLink = false;
		for (int i = 0; i < columns.length; i++) {
			SearchDataMetaColumnInfo searchDataMetaColumnInfo = columns[i];
			if (searchDataMetaColumnInfo.isGroupColumn() && searchDataMetaColumnInfo.isLinkable()) {
				// If it is ext field or predefine field we handle it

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
	 * Builds links for the rows inside each over-time slot, using the slot's start and end as the
	 * link range. Columns and star flags come once from the first row's metadata. If no column can
	 * be linked the method returns without adding links.
	 */
	protected void populateOverTimeResultLink(WidgetDataHandlerRequest widgetDataHandlerRequest,
			UISearchDataResult searchResult) {
		boolean addExtColumnsToCellQuery = Configuration.getInstance().getPropertiesManager()
				.getPropertyAsBoolean("search.cell.drilldown.add.ext.columns", true);

		boolean isSavedSearch = widgetDataHandlerRequest.getParam(PARAM_XPLG_SAVED_SEARCH_QUERY) != null;
		boolean isComplexQuery = false;
		if (isSavedSearch) {
			SearchQueryParseResponse searchQueryParseResponse = addRequestExtData(widgetDataHandlerRequest);
			isComplexQuery = searchQueryParseResponse.isComplexQuery();
		}

		// Only the drill-down check for a complex query decides here, unlike populateResultLink,
		// which combines it with the saved-search flag.
		if (isSavedSearch && !SavedSearchCoreHelper.drillDownFromSearchToEvents(isComplexQuery)) {
			addExtColumnsToCellQuery = false;
		}

		SearchDataModelMeta searchDataModelMeta = searchResult.getSearchDataModelMeta();

		List<UISearchDataModelEventWrapper> eventWrappers = searchResult.getSearchResultEventWrappers();

		if (CollectionUtils.isEmpty(eventWrappers)) {
			return;
		}

		// The total event's rows model also gets the link column so its table matches the slot
		// tables.
		updateMetaToIncludeLink(searchResult, searchDataModelMeta);

		String actualQuery = getActualQuery(widgetDataHandlerRequest);

		// the row will contains original columns name, so we need to use original query here
		String searchQuery = actualQuery;
		searchQuery = updateSearchQuery(widgetDataHandlerRequest, searchQuery);
		SearchQueryParts searchQueryParts = SearchLinkHelper.getSearchQueryParts(searchQuery);

		String originalSearchQuery = null;
		SearchDataMetaColumnInfo[] columns = null;
		boolean removeStar = false;
		boolean[] needToRemoveStarByColumn = null;
		String[] searchQueryByColumn = null;

		// Saved searches that may drill down to events base the row queries on the resolved
		// saved-search query instead of the widget query.
		if (isSavedSearch && SavedSearchCoreHelper.drillDownFromSearchToEvents(isComplexQuery)) {
			actualQuery = widgetDataHandlerRequest.getParam(PARAM_XPLG_SAVED_SEARCH_QUERY);
			searchQuery = actualQuery;
		}

		String wholeQuery = actualQuery;
		SearchQueryParseResponse searchQueryParseResponse = SearchUtil
				.getSearchQueryParseResponse(widgetDataHandlerRequest.getUserContext(), wholeQuery);

		List<ComputationComplexQuery> currentComplexQueries = searchQueryParseResponse.getComplexQuery()
				.getComputationQueries();

		// For each slot, create the link
		SearchDataModelSlotEvent event = null;

		for (int i = 0; i < eventWrappers.size(); i++) {
			event = (SearchDataModelSlotEvent) eventWrappers.get(i).getEvent();

			// Slots without rows get no links and are skipped.
			List tableRows = (event.getRowsModel() == null) ? null : event.getRowsModel().getRows();
			if (CollectionUtils.isEmpty(tableRows)) {

				continue;
			}

			// Create link from slot
			GridValueWrapper slotLinkWrapper = null;
			// create the link for each column
			SearchResultTableDataRow tableRow = null;

			for (int rowIndex = 0; rowIndex < tableRows.size(); rowIndex++) {
				tableRow = (SearchResultTableDataRow) tableRows.get(rowIndex);

				// Initialize the columns linked stuff if not initialized
				if (columns == null) {

					// Here create the links per table row and the first column will have the time
					// stamp as the value.
					SearchDataModelMeta innerSarchDataModelMeta = tableRow.getMeta();

					innerSarchDataModelMeta.setIncludeLinkColumn(true);

					// Get the group by columns and create view in search link

					columns = innerSarchDataModelMeta.getColumns();

					if (columns == null) {
						columns = new SearchDataMetaColumnInfo[0];
					}

					boolean buildLink = false;

					needToRemoveStarByColumn = new boolean[columns.length];
					buildLink = shouldBuildLink(columns, needToRemoveStarByColumn);

					if (!buildLink) {
						return;
					}

					int pipeIndex = searchQuery.indexOf("|");
					if (pipeIndex > 0) {
						while (pipeIndex > 0 && searchQuery.charAt(pipeIndex - 1) == ' ') {
							pipeIndex--;
						}
					}
					if (pipeIndex > 0) {
						searchQuery = searchQuery.substring(0, pipeIndex);
					}
					originalSearchQuery = searchQuery;
				}

				// Check if we have over time link wrapper link or not
				if (slotLinkWrapper == null && originalSearchQuery != null) {
					String slotTimeValue = "";
					long time = event.getTime();
					if (time > 0) {
						slotTimeValue = DateUtil.sdf.format(new Date(time));
					}
					long slotStartTime = event.getStartTime();
					long slotEndTime = event.getEndTime();
					slotLinkWrapper = createLinkWrapper(widgetDataHandlerRequest, originalSearchQuery, slotStartTime,
							slotEndTime, slotTimeValue, "View in Search");

				}

				// Rebuilt for each row; removeStar persists across rows, so the shared query loses
				// its star only once.
				if (originalSearchQuery != null && needToRemoveStarByColumn != null) {
					searchQueryByColumn = new String[columns.length];
					for (int k = 0; k < columns.length; k++) {
						if (needToRemoveStarByColumn[k] && originalSearchQuery.startsWith("*")) {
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

				// Each row links to the time span of its slot, not the widget's whole range.
				long startTime = event.getStartTime();
				long endTime = event.getEndTime();

				// Linkable info.
				SearchResultLinkToInfo linkToInfo = SearchLinkHelper.getLinkToInfo(tableRow, columns, searchQueryParts);

				linkToInfo.setSavedSearch(isSavedSearch);
				linkToInfo.setComplex(isComplexQuery);

				String currentSearchQuery = searchQuery;
				StringBuilder generalLinkSearchQuery = new StringBuilder();
				StringBuilder generalLinkExtSearchQuery = new StringBuilder();
				String currentColumnSearchQuery = null;

				ArrayList<ExtColumnData> extColumnsToAdd = SearchViewHelper.getAllExtColumns(columns, tableRow.getRealData(),
						addExtColumnsToCellQuery);

				// The row index is passed as the link lookup index.
				generalLinkSearchQuery = getGeneralLinkSearchQuery(widgetDataHandlerRequest, searchResult,
						addExtColumnsToCellQuery, columns, startTime, endTime, removeStar, searchQueryByColumn,
						currentComplexQueries, generalLinkSearchQuery, generalLinkExtSearchQuery, currentColumnSearchQuery,
						extColumnsToAdd, rowIndex, tableRow, linkToInfo);

				currentSearchQuery = SearchViewHelper.getRowQueryForWidget(currentSearchQuery, generalLinkSearchQuery,
						generalLinkExtSearchQuery, removeStar/* convertWhereCondition */);
				// TE. For predefined search TE fields will be converted to Where Condition
				currentSearchQuery = addWhereToSimpleQuery(currentComplexQueries, currentSearchQuery);

				// build the link info of the row
				currentSearchQuery = linkToInfo.updateRowQueryWithLinkToPrefixIfNeeded(currentSearchQuery);

				if (currentSearchQuery != null) {

					int numberOfLinks = 1;
					String[] links = new String[numberOfLinks];
					String[] tooltips = new String[numberOfLinks];
					String[] imagePaths = new String[numberOfLinks];

					// The range flag makes the xplg_timeRange parameter usable when no interval is
					// stored.
					String fixedIntervalForCacheSearch = getFixedIntervalForCacheSearch(widgetDataHandlerRequest, true);

					currentSearchQuery = WebUtil.formatSearchTermForLink(currentSearchQuery, false, true);
					currentSearchQuery = ZalmerioUtil.replaceAll(currentSearchQuery, "&", "XPLG_AMPERSAND");

					if (linkToInfo.isCustomOperation()) {
						links[0] = SearchLinkHelper.removeAllMarkers(currentSearchQuery);
						// Dashboard links get the slot times written into them.
						links[0] = SearchLinkHelper.updateDashbordLinkTimes(links[0], startTime, endTime);
						tooltips[0] = "View in Dashboard";
					} else {
						String savedSearchParam = getSavedSearchParam(widgetDataHandlerRequest);
						links[0] = "javascript:openGadgetLink('[BASE_DIRECTORY]search/view/loadSearchModel.jsp?', 'searchQuery="
								+ currentSearchQuery + "&fixedIntervalForCacheSearch=" + fixedIntervalForCacheSearch
								+ "&requesterType=2&startTime=" + startTime
								+ "&endTime=" + endTime + "&validateCacheTimes=" + isDrillDownValidateCacheTimes()
								+ "&gadgetId=" + widgetDataHandlerRequest.getGadgetId() + savedSearchParam + "')";
						tooltips[0] = "View in Search";
					}

					GridValueWrapper linkWrapper = GridValueWrapper.createImageLinkGridValueWrapper(links, tooltips,
							imagePaths);

					linkWrapper.addClassName("gi-zom-in-loop");
					linkWrapper.setCustomType("link");
					linkWrapper.setTarget(null);

					tableRow.setLinkWrapper(linkWrapper);
				}
			}
		}
	}

	private static String getActualQuery(WidgetDataHandlerRequest widgetDataHandlerRequest) {
		return widgetDataHandlerRequest.getParam(PARAM_XPLG_SEARCH_QUERY);
	}

	/**
	 * The total event is cast to a slot event, as over-time results carry one; a result without it
	 * only updates the main metadata.
	 */
	private void updateMetaToIncludeLink(UISearchDataResult searchResult, SearchDataModelMeta searchDataModelMeta) {
		searchDataModelMeta.setIncludeLinkColumn(true);
		if (searchResult.getTotalEvent() != null) {
			SearchResultTableDataModel rowsModel = ((SearchDataModelSlotEvent) searchResult.getTotalEvent()).getRowsModel();
			if (rowsModel != null) {
				SearchDataModelMeta totalRowsModelMeta = rowsModel.getMetaData();
				if (totalRowsModelMeta != null) {
					totalRowsModelMeta.setIncludeLinkColumn(true);
				}
			}
		}
	}

	/**
	 * Converts text-expression fields to where conditions using the parsed computation queries;
	 * null input gives null, and a null list or failed conversion returns the query unchanged.
	 */
	private String addWhereToSimpleQuery(List<ComputationComplexQuery> currentComplexQueries,
			String currentSearchQuery) {
		if (currentSearchQuery == null) {
			return null;
		}
		if (currentComplexQueries == null) {
			return currentSearchQuery;
		}

		AbstractQueryFilter simplePlusWhereQueryFilter = SearchViewHelper.convertWhereQueryToSimpleQuery(currentComplexQueries,
				currentSearchQuery);

		if (simplePlusWhereQueryFilter != null) {
			return simplePlusWhereQueryFilter.getQuery();
		}
		return currentSearchQuery;
	}

	/**
	 * Update a given simple query with search query addition. This addition can be
	 * a simple query or complex query.
	 * 
	 * @param currentSimpleSearchQuery
	 * @param searchQueryAddition
	 * @param actionType
	 * @return the updated query or null on failure
	 */
	private String updateSearchQuery(String currentSimpleSearchQuery, String searchQueryAddition, int actionType) {
		try {
			// parse TE query
			QueryFilterParser parser = new QueryFilterParser();
			AbstractQueryFilter filter = parser.parseQuery(currentSimpleSearchQuery.toString());
			parser = new QueryFilterParser();
			AbstractQueryFilter updateFilter = parser.parseQuery(searchQueryAddition);
			if (updateFilter == null) {
				log.error("Failed to parse search query " + searchQueryAddition);
				return null;
			}
			updateFilter = filter.updateQueryFilter(new UpdateQueryFilter(updateFilter, actionType));
			if (updateFilter == null) {
				return null;
			}
			return updateFilter.getQuery();
		} catch (Exception e) {
			log.error("Failed to update search query, currentSimpleSearchQuery=" + currentSimpleSearchQuery
					+ ", searchQueryAddition=" + searchQueryAddition, e);
		}

		return null;
	}

	/**
	 * Can be overridden to update the request.
	 * 
	 * @param request
	 */
	protected void updateRequest(SearchDataRequest request) {
	}

	/**
	 * Can override this method to update the time steps for a given start and end
	 * time.
	 * 
	 * @param startTime
	 * @param endTime
	 * @return
	 */
	protected long getSteps(long startTime, long endTime) {
		return DateUtil.getSteps(startTime, endTime);
	}

	/**
	 * Copies the time filter into the request: the start and end are rounded down by the subclass
	 * rounding values, and a step is derived, recomputed from zero-aligned bounds when alignment
	 * moved them. The start is then clamped to the data limit time. With a start of 12345 and a
	 * rounding of 1000 the start becomes 12000.
	 */
	protected void updateTimeFilter(SearchDataRequest request, WidgetDataHandlerRequest widgetDataHandlerRequest) {
		DateFilter timeFilter = widgetDataHandlerRequest.getTimeFilter();
		if (timeFilter != null) {

			Date minDate = timeFilter.getMinDate();
			Date maxDate = timeFilter.getMaxDate();

			if (minDate != null && maxDate != null) {
				long startTime = minDate.getTime();

				if (this.getStartTimeRound() != 0) {
					startTime = startTime - (startTime % this.getStartTimeRound());
				}

				long endTime = maxDate.getTime();

				if (this.getEndTimeRound() != 0) {
					endTime = endTime - (endTime % this.getEndTimeRound());
				}

				request.setStartTime(startTime);
				request.setEndTime(endTime);

				// Set steps
				long steps = this.getSteps(startTime, endTime);

				// Adjust steps by using getZeroDate, so the steps align to the scaling, this is
				// required especially for time range like last24H
				Date minDateZero = DateUtil.getZeroDate(minDate, steps);
				Date maxDateZero = DateUtil.getZeroDate(maxDate, steps);

				long startTimeZero = minDateZero.getTime();
				long endTimeZero = maxDateZero.getTime();
				// The aligned bounds are used only when they form a valid range and differ from
				// the rounded ones.
				if (startTimeZero < endTimeZero && (startTime != startTimeZero || endTime != endTimeZero)) {
					steps = this.getSteps(startTimeZero, endTimeZero);
				}
				request.setStep(steps);

				if (timeFilter != null && widgetDataHandlerRequest.getDataLimitTime() > 0
						&& timeFilter.getMinDate() != null) {
					long start = timeFilter.getMinDate().getTime();

					// A start of 1000 with a data limit time of 5000 moves both the filter's
					// minimum date and the request start to 5000; the step was already computed
					// from the unclamped range.
					if (start < widgetDataHandlerRequest.getDataLimitTime()) {
						timeFilter.setMinDate(new Date(widgetDataHandlerRequest.getDataLimitTime()));
						request.setStartTime(widgetDataHandlerRequest.getDataLimitTime());
					}
				}
			}

			// The live start time is copied even when one of the dates is missing.
			request.setLiveStartTime(timeFilter.getLiveStartTime());
		}
	}

	/**
	 * Zero means no rounding; subclasses return a millisecond unit to round start times down to
	 * it.
	 */
	protected long getStartTimeRound() {
		return 0;
	}

	protected long getEndTimeRound() {
		return 0;
	}

	/**
	 * Update UI user context if there is any overide.
	 * 
	 * @param widgetDataRequest
	 * @param widgetDataHandlerRequest
	 */
	protected void updateUiUserContext(WidgetDataRequest widgetDataRequest,
			WidgetDataHandlerRequest widgetDataHandlerRequest) {
		// Only the exact lowercase "true" turns the UI user context on; any other value or none
		// turns it off.
		String runWithUiUserContextStr = widgetDataRequest.getParam(PARAM_RUN_WITH_UI_USER_CONTEXT);
		boolean runWithUiUserContext = (runWithUiUserContextStr != null && runWithUiUserContextStr.equals("true"));
		widgetDataHandlerRequest.setRunWithUiUserContext(runWithUiUserContext);
	}

	/**
	 * Returns messages for a parse error or for any computation part, since this widget type shows
	 * plain search results. A single computation query without a function operation is allowed.
	 * The cached parse is used unless needToRunValidationResponse asks for a fresh parse with an
	 * empty input request.
	 */
	protected List validateSearchQuery(WidgetDataHandlerRequest widgetDataHandlerRequest) {
		List validationMessages = null;

		SearchQueryParseResponse response = (SearchQueryParseResponse) widgetDataHandlerRequest
				.getExtData(SEARCH_QUERY_PARSE_RESPONSE_KEY);
		if (response == null) {
			response = addRequestExtData(widgetDataHandlerRequest);
		}

		SearchQueryParseResponse validationResponse = response;
		if (needToRunValidationResponse()) {
			String searchQuery = widgetDataHandlerRequest.getParam(PARAM_XPLG_SEARCH_QUERY);
			SearchQueryParseRequest parseRequest = new SearchQueryParseRequest(widgetDataHandlerRequest.getUserContext(),
					searchQuery);
			InputQueryInfoRequest inputRequest = new InputQueryInfoRequest();
			parseRequest.setInputRequest(inputRequest);

			validationResponse = SearchUtil.getSearchQueryParseResponse(parseRequest);
		}

		String errorTitle = validationResponse.getErrorTitle();
		String errorMessage = validationResponse.getErrorMessage();
		String errorQuery = validationResponse.getErrorQuery();

		if (errorTitle != null && errorTitle.length() > 0) {
			validationMessages = new ArrayList();
			StringBuffer validationMessage = new StringBuffer();
			validationMessage.append(errorTitle);
			validationMessage.append(" ");
			// The message reads title, space, message and, when known, ": " with the failing query
			// part.
			validationMessage.append(errorMessage);
			if (errorQuery != null && errorQuery.length() > 0) {
				validationMessage.append(": ").append(errorQuery);
			}
			validationMessages.add(validationMessage);
		} else {
			if (validationResponse.getComplexQuery() != null) {
				List list = validationResponse.getComplexQuery().getComputationQueries();
				if (list.size() == 1) {
					// Check for simple function like first
					ComputationComplexQuery complexQuery = (ComputationComplexQuery) list.get(0);
					if (complexQuery.getFunctionOperation() == null) {
						list = new ArrayList();
					}
				}

				if (list.size() > 0) {
					validationMessages = new ArrayList();
					StringBuffer validationMessage = new StringBuffer();
					validationMessage.append("[Usage Error] Complex query syntax is not allowed in a search result gadget");
					validationMessages.add(validationMessage);
				}
			}
		}

		return validationMessages;
	}

	protected boolean needToRunValidationResponse() {
		return false;
	}

	/**
	 * Returns validation messages, or null when the query is acceptable. A parse error gives its
	 * description. With validation on, a missing computation part is an error, and the over-time
	 * handler also checks the interval against the time filter. Finally the result type must share
	 * a bit with allowedResultType: 4 against an allowed mask of 6 passes, and against 2 fails.
	 */
	protected List<String> validateComplexQuery(WidgetDataHandlerRequest widgetDataHandlerRequest) {

		List<String> validationMessages = null;

		SearchQueryParseResponse response = (SearchQueryParseResponse) widgetDataHandlerRequest
				.getExtData(SEARCH_QUERY_PARSE_RESPONSE_KEY);
		if (response == null) {
			response = addRequestExtData(widgetDataHandlerRequest);
		}

		String errorMessage = response.getErrorMessage();
		if (errorMessage != null && errorMessage.length() > 0) {
			validationMessages = new ArrayList();
			validationMessages.add(response.getErrorDescriptionString());
		} else {

			if (isValidateComplexQuery()) {
				// Checked only when no parse error was found above.
				if (response.getComplexQuery() == null || response.getComplexQuery().getComputationQueries().size() == 0) {

					validationMessages = new ArrayList();
					StringBuffer validationMessage = new StringBuffer();
					validationMessage.append("[Usage Error] Complex query is missing, please check help");
					validationMessages.add(validationMessage.toString());
				}

				if (this instanceof DataSummaryOverTimeWidgetDataHandler && validationMessages == null) {
					// Check for interval size issues
					DateFilter timeFilter = widgetDataHandlerRequest.getTimeFilter();
					if (timeFilter != null && timeFilter.getMinDate() != null) {
						if (!SearchUtil.isComplexIntervalValid(response, timeFilter)) {
							validationMessages = new ArrayList();
							StringBuffer validationMessage = new StringBuffer();
							validationMessage.append("[Usage Error] Specified interval is too small for the specified time"
									+ " range, please increase the interval or decrease the time range");
							validationMessages.add(validationMessage.toString());
						}
					}
				}
			}

			if (validationMessages == null) {
				// A result type of 0, or an allowed type of 0, skips the result-type check.
				int resultType = response.getComplexQuery() == null ? 0 : response.getComplexQuery().getResultType();
				if (resultType != 0 && allowedResultType != 0) {
					int resultTypeMaskResult = (resultType & allowedResultType);
					boolean validResultType = resultTypeMaskResult > 0;

					if (!validResultType) {
						validationMessages = new ArrayList();
						StringBuffer validationMessage = new StringBuffer();

						// When the only allowed type is over time, the message asks for an
						// interval operation; otherwise the known name of the result type is added
						// when there is one.
						if (allowedResultType == ComplexSearchQuery.COMPLEX_OVERTIME_RESULT_TYPE) {
							validationMessage
									.append("[Usage Error] Syntax should use interval operation" + " to show over time result");
						} else {
							validationMessage.append("[Usage Error] Invalid result type");
							String resultTypeName = (String) ComplexSearchQuery.RESULT_TYPE_NAMES.get(resultType);
							if (resultTypeName != null) {
								validationMessage.append(" - ").append(resultTypeName);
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
	 * @see zalmerio.eye.site.widgets.data.handler.WidgetDataHandler#cancel()
	 */
	@Override
	public void cancel() {
		// The flag is set before stopping so generateWidgetUIData's cancel checks see it even if
		// the executer has not started.
		super.setCancel(true);

		if (executer != null) {
			executer.stop();
		}
	}

	/**
	 * This method can be override just in case the global caching is required for
	 * complex queries or not.
	 */
	protected boolean checkComplexCache() {
		return true;
	}

	/**
	 * The default cache execution frequency is to use the widget configuration.
	 * 
	 * @return Long.MIN_VALUE to identify that frequency is not configured as
	 *         customer configuration.
	 */
	protected long getCacheExecutionFrequency() {
		// Subclasses returning any other value force that step and skip the step derived from the
		// query.
		return Long.MIN_VALUE;
	}

	/**
	 * Get the full search query. By default this is the same as the original search
	 * query.
	 * 
	 * @param widgetDataHandlerRequest
	 * @return
	 */
	protected String getFullSearchQuery(WidgetDataHandlerRequest widgetDataHandlerRequest) {
		String searchQuery = widgetDataHandlerRequest.getParam(PARAM_XPLG_SEARCH_QUERY);
		return getFullSearchQuery(widgetDataHandlerRequest, searchQuery);
	}

	/**
	 * Hook returning the query unchanged; subclasses may extend it, and it feeds both parsing and
	 * the queries that run.
	 */
	protected String getFullSearchQuery(WidgetDataHandlerRequest widgetDataHandlerRequest, String searchQuery) {
		return searchQuery;
	}

	/**
	 * Add search query parse response to the widget data handler request.
	 * 
	 * @param widgetDataHandlerRequest
	 */
	protected SearchQueryParseResponse addRequestExtData(WidgetDataHandlerRequest widgetDataHandlerRequest) {

		// The query passed is the full query of the request parameter, so subclass extensions are
		// parsed too.
		return addRequestExtData(widgetDataHandlerRequest, this.getFullSearchQuery(widgetDataHandlerRequest));
	}

	/**
	 * Add search query parse response to the widget data handler request.
	 * 
	 * @param widgetDataHandlerRequest
	 */

	protected SearchQueryParseResponse addRequestExtData(WidgetDataHandlerRequest widgetDataHandlerRequest,
			String searchQuery) {
		SearchQueryParseResponse response = (SearchQueryParseResponse) widgetDataHandlerRequest
				.getExtData(SEARCH_QUERY_PARSE_RESPONSE_KEY);
		if (response == null) {

			ZalmerioDataSources zalmerioDataSources = widgetDataHandlerRequest.getZalmerioDataSources();
			searchQuery = updateSearchQuery(searchQuery, zalmerioDataSources);

			SearchQueryParseRequest parseRequest = new SearchQueryParseRequest(widgetDataHandlerRequest.getUserContext(),
					searchQuery);
			// An empty input request makes the parse report input keys without applying values.
			InputQueryInfoRequest inputRequest = new InputQueryInfoRequest();
			parseRequest.setInputRequest(inputRequest);

			response = SearchUtil.getSearchQueryParseResponse(parseRequest);
			if (response != null) {
				widgetDataHandlerRequest.addExtData(SEARCH_QUERY_PARSE_RESPONSE_KEY, response);

				// Get the key of the first function query is complex part or not
				ComplexSearchQuery complexQuery = response.getComplexQuery();
				if (complexQuery != null) {
					String firstFunctionPartComplexTerm = complexQuery.getFirstFunctionPartComplexTerm();
					if (StringUtil.isNotEmpty(firstFunctionPartComplexTerm)) {
						widgetDataHandlerRequest.addExtData(FIRST_FUNCTION_PART_COMPLEX_KEY, firstFunctionPartComplexTerm);
					}
				}

				long step = this.getCacheExecutionFrequency();
				if (step == Long.MIN_VALUE && this.checkComplexCache()) {
					ComplexSearchQuery complexSearchQuery = response.getComplexQuery();

					if (complexSearchQuery != null && complexSearchQuery.isComplexOptimizedCached()) {
						step = complexSearchQuery.getCacheOverTimeStep();

						ZalmeRioWidgetsConfiguration widgetsConf = ZalmeRioWidgetsConfiguration.getInstance();

						long executionFrequency = widgetsConf.getExecutionFrequencyFromConfiguration(widgetDataHandlerRequest,
								true);
						if (executionFrequency > 0 && executionFrequency < step) {
							step = executionFrequency;
						}
					}
				}
				// The step is stored only when one was found, so readers can treat an absent key
				// as not configured.
				if (step != Long.MIN_VALUE) {
					widgetDataHandlerRequest.addExtData("CacheExecutionFrequencyKey", step);
				}
			}
		}

		return response;
	}

	/**
	 * Clean request ext data
	 * 
	 * @param widgetDataHandlerRequest
	 */
	public void cleanRequestExtData(WidgetDataHandlerRequest widgetDataHandlerRequest) {
		SearchQueryParseResponse response = (SearchQueryParseResponse) widgetDataHandlerRequest
				.getExtData(SEARCH_QUERY_PARSE_RESPONSE_KEY);
		if (response != null) {
			widgetDataHandlerRequest.removeExtData(SEARCH_QUERY_PARSE_RESPONSE_KEY);
			response.setSourcesToQueries(null);
		}
	}

	/**
	 * After we get the search query parse response we can get the actual query that
	 * is relevant for the specified log id.
	 * 
	 * @param response
	 * @param logId
	 * @return
	 */
	protected String getSearchQuery(SearchQueryParseResponse response, String logId) {
		if (response == null) {
			return null;
		}

		String result = null;

		String allQuery = response.getAllQuery();
		HashMap sourcesToQueries = response.getSourcesToQueries();
		if (sourcesToQueries != null) {
			String searchString = (String) sourcesToQueries.get(logId);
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
	 * Builds the general "View in Search" link over the time filter, with -1 for any missing
	 * bound.
	 */
	protected GridValueWrapper createGeneralLinkWrapper(WidgetDataHandlerRequest widgetDataHandlerRequest) {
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

		return createLinkWrapper(widgetDataHandlerRequest, startTime, endTime, false);
	}
	
	protected GridValueWrapper createLinkWrapper(WidgetDataHandlerRequest widgetDataHandlerRequest, long startTime,
            long endTime) {
		
		return createLinkWrapper(widgetDataHandlerRequest, startTime, endTime, false);
	}
	
	protected GridValueWrapper createLinkWrapper(WidgetDataHandlerRequest widgetDataHandlerRequest, long startTime,
			long endTime, boolean forceHtmlLink) {
		String searchQuery = widgetDataHandlerRequest.getParam(PARAM_XPLG_SEARCH_QUERY);
		// Sources are applied the same way as for the run before the link is formatted.
		searchQuery = updateSearchQuery(widgetDataHandlerRequest, searchQuery);

		return createLinkWrapper(widgetDataHandlerRequest, searchQuery, startTime, endTime, forceHtmlLink);
	}

	protected GridValueWrapper createLinkWrapper(WidgetDataHandlerRequest widgetDataHandlerRequest, String searchQuery,
			long startTime, long endTime) {
		return createLinkWrapper(widgetDataHandlerRequest, searchQuery, startTime, endTime, false);
	}

	protected GridValueWrapper createLinkWrapper(WidgetDataHandlerRequest widgetDataHandlerRequest, String searchQuery,
			long startTime, long endTime, boolean forceHtmlLink) {
		return createLinkWrapper(widgetDataHandlerRequest, searchQuery, startTime, endTime, "View in Search", null,
				forceHtmlLink);
	}

	protected GridValueWrapper createLinkWrapper(WidgetDataHandlerRequest widgetDataHandlerRequest, String searchQuery,
			long startTime, long endTime, String linkText, String tooltipText) {
		return createLinkWrapper(widgetDataHandlerRequest, searchQuery, startTime, endTime, linkText, tooltipText, false);
	}

	protected GridValueWrapper createLinkWrapper(WidgetDataHandlerRequest widgetDataHandlerRequest, String searchQuery,
			long startTime, long endTime, String linkText, String tooltipText, SearchLinkToTargetType linkToTargetType) {
		return createLinkWrapper(widgetDataHandlerRequest, searchQuery, startTime, endTime, linkText, tooltipText, false,
				linkToTargetType);
	}

	protected GridValueWrapper createLinkWrapper(WidgetDataHandlerRequest widgetDataHandlerRequest, 
			String searchQuery,
			long startTime, long endTime, String linkText, String tooltipText, boolean forceHtmlLink) {
		
		return createLinkWrapper(widgetDataHandlerRequest, searchQuery, startTime, endTime, 
				linkText, tooltipText, 
				forceHtmlLink, 
				SearchLinkToTargetType.Search);
	 
	}
	
	/**
	 * Builds a text link for the given target. Search targets link to the search page with the
	 * query, cache interval, requester type, times, cache-time check and gadget id. Dashboard and
	 * URL targets use the query with its marker removed. Any other target type leaves the link
	 * empty. Tooltips are added only when text is given.
	 */
	protected GridValueWrapper createLinkWrapper(WidgetDataHandlerRequest widgetDataHandlerRequest, 
										       String searchQuery,
										       long startTime, 
										       long endTime, 
										       String linkText, 
										       String tooltipText, 
										       boolean forceHtmlLink,
										       SearchLinkToTargetType linkToTargetType) {
		int numberOfLinks = 1;
		String[] links = new String[numberOfLinks];

		if (searchQuery != null) {
			searchQuery = WebUtil.formatSearchTermForLink(searchQuery, forceHtmlLink, true);
			searchQuery = ZalmerioUtil.replaceAll(searchQuery, "&", "XPLG_AMPERSAND");
		}

		String link = "";
		// A null target type is treated as a search link.
		if (linkToTargetType == null || linkToTargetType == SearchLinkToTargetType.Search) {

			String fixedIntervalForCacheSearch = getFixedIntervalForCacheSearch(widgetDataHandlerRequest, true);

			int requestType = 2;

			// Same requester type rule as createSearchDataRequest: 4 with a user filter key or a
			// live request, else 2.
			if ((widgetDataHandlerRequest.getUserFilterKey() != null
					&& widgetDataHandlerRequest.getUserFilterKey().length() > 0) || widgetDataHandlerRequest.isLiveRequest()) {
				requestType = 4;
			}

			String savedSearchParam = SearchWidgetDataHandler.getSavedSearchParam(widgetDataHandlerRequest);

			// When on, any link-to prefix is removed so the search page gets a plain query.
			if (Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.linkto.removeLinkToPrefix", true)) {
				searchQuery = SearchLinkHelper.removeLinkToPrefix(searchQuery);
			}
			
			link = "javascript:openGadgetLink('[BASE_DIRECTORY]search/view/loadSearchModel.jsp?', 'searchQuery="
					+ searchQuery + "&fixedIntervalForCacheSearch=" + fixedIntervalForCacheSearch + "&requesterType="
					+ requestType + "&startTime=" + startTime + "&endTime=" + endTime + "&validateCacheTimes="
					+ isDrillDownValidateCacheTimes() + "&gadgetId=" + widgetDataHandlerRequest.getGadgetId()
					+ savedSearchParam + "')";
		}
		
		else if(linkToTargetType == SearchLinkToTargetType.Dashboard) {
			link = SearchLinkHelper.removeDashboardLinkMarker(searchQuery);
		}
		else if (linkToTargetType == SearchLinkToTargetType.Url) {
			link = SearchLinkHelper.removeUrlLinkMarker(searchQuery);
		}

		links[0] = link;

		String tooltips[] = null;
		if (tooltipText != null) {
			tooltips = new String[numberOfLinks];
			tooltips[0] = tooltipText;
		}
		GridValueWrapper linkWrapper = GridValueWrapper.createTextLinkGridValueWrapper(linkText, links, tooltips);
		linkWrapper.setTarget(null);
		linkWrapper.addClassName("WIDGETS_PORTAL_GADGET_GENERAL_ZOOM_IN_LINK");
		// The link is marked as not to be updated after creation.
		linkWrapper.setCanNotBeUpdated();

		return linkWrapper;
	}

	private static String getSavedSearchParam(WidgetDataHandlerRequest widgetDataHandlerRequest) {
		// Adds no text, so links end with the gadget id.
		return "";
	}

	// Nested classes

	static class GenerateSearchUIDataQuery {
		String searchQuery;
		String optionalSearchCacheQuery;
		/**
		 * True reads events from the model's start with next, false from the end with prev.
		 */
		boolean forward = true;
		/**
		 * -1 lets generateWidgetUIData take the count from xplg_maxNumOfRecords or use 100.
		 */
		int maxNumOfEvents = -1;
	}

	/**
	 * @return the validateComplexQuery
	 */
	public boolean isValidateComplexQuery() {
		return validateComplexQuery;
	}

	/**
	 * @param validateComplexQuery the validateComplexQuery to set
	 */
	public void setValidateComplexQuery(boolean validateComplexQuery) {
		this.validateComplexQuery = validateComplexQuery;
	}

	/**
	 * Processing status that was copied from the executer as done also in search
	 * view handler
	 */
	@Override
	public WidgetDataHandlerProcessingStatus getProcessingStatus() {

		WidgetDataHandlerProcessingStatus result = new WidgetDataHandlerProcessingStatus();
		if (this.executer != null) {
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
						} catch (Exception e) {
						}
					}
				}
			}
		}
		return result;
	}

	@Override
	public WidgetDataHandlerRequest[] createWidgetDataHandlerCacheRequests(WidgetDataRequest widgetDataRequest) {
		boolean USE_GLOBAL_CACHE = Configuration.getInstance().getPropertiesManager()
				.getPropertyAsBoolean("complexQuery.globalCache.enabled", true);

		if (!USE_GLOBAL_CACHE) {
			return null;
		}

		ArrayList<WidgetDataHandlerRequest> list = new ArrayList();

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
				if (uiInputs != null) {
					String origSearchQuery = searchQuery;
					SearchQueryParseRequest parseRequest = new SearchQueryParseRequest(widgetDataRequest.getUserContext(),
							searchQuery);
					WidgetsViewUIInputsUtil.updateInputQueryInfoRequest(parseRequest, uiInputs);
					response = SearchUtil.getSearchQueryParseResponse(parseRequest);
					if (response != null && response.getUpdatedQuery() != null && response.getUpdatedQuery().length() > 0) {
						searchQuery = response.getUpdatedQuery();
					}

					// Caching per input starts on for any non-empty query and is then decided by
					// whether the parse found inputs.
					boolean checkForInputsCache = origSearchQuery != null && origSearchQuery.length() > 0;

					Set<String> inputsKeys = null;
					Set<String> mandatoryKeys = null;

					if (response != null && response.getComplexQuery() != null) {
						InputQueryInfoResponse inputsRes = response.getComplexQuery().getInputsResponse();
						if (inputsRes != null) {
							checkForInputsCache = inputsRes.haveInputs();
							if (checkForInputsCache) {
								inputsKeys = inputsRes.getAllKeys().keySet();
								// Missing keys are added to a copy of the mandatory keys so the
								// parse's own set is not changed.
								mandatoryKeys = inputsRes.getMandatoryKeys().keySet();
								if (mandatoryKeys != null) {
									if (inputsRes.getMissingKeys() != null && !inputsRes.getMissingKeys().isEmpty()) {
										// create copy before updating it to ensure it will not be affect the original
										// set
										mandatoryKeys = new HashSet<String>(mandatoryKeys);
										mandatoryKeys.addAll(inputsRes.getMissingKeys().keySet());
									}
								} else {
									mandatoryKeys = inputsRes.getMissingKeys().keySet();
								}
							}

						}

					}

					boolean mandatoryOnly = Configuration.getInstance().getPropertiesManager()
							.getPropertyAsBoolean("complexQuery.globalCache.inputs.permutations.mandatoryOnly", true);

					// A permutation count of zero or less turns off caching per input.
					if (checkForInputsCache && Configuration.getInstance().getPropertiesManager()
							.getPropertyAsInt("complexQuery.globalCache.inputs.permutations", 10) <= 0) {
						checkForInputsCache = false;
					}

					if (checkForInputsCache) {
						HashMap<String, Object> map = new HashMap<String, Object>();

						// In mandatory-only mode only mandatory keys are varied, or none, which
						// leaves default values only; otherwise all input keys are varied.
						if (inputsKeys != null && !inputsKeys.isEmpty()) {
							if (mandatoryOnly) {
								if (mandatoryKeys != null) {
									// use only mandatory keys
									map.put("inputsKeys", mandatoryKeys);
								} else {
									// use no keys only to get default values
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
							// A failure to list options is logged and only the base request is
							// built.
							arr = uiInputs.getGlobalCacheOptions(map);
						} catch (Exception e) {
							log.error("Failed to get global cache options, appId=" + widgetDataRequest.getAppId()
									+ ", dashboardId=" + widgetDataRequest.getDashboardId() + ", gadgetId="
									+ widgetDataRequest.getGadgetId(), e);
						}

						if (arr != null) {
							for (int i = 0; i < arr.length; i++) {
								JSONObject jsonObject = arr[i];
								// Each combination gets its own clone so input values set for one
								// do not leak into the next or into the filter.
								WidgetsViewUIInputs uiInputsPerm = (WidgetsViewUIInputs) widgetDataFilter.getUiInputs()
										.clone();

								for (Iterator iterator = jsonObject.keySet().iterator(); iterator.hasNext();) {
									String key = (String) iterator.next();
									JSONObject valObject = (JSONObject) jsonObject.get(key);
									WidgetsViewUIInput input = uiInputsPerm.getUIInput(key);
									if (input != null) {
										input.updateFromJsonObject(valObject, false);
									}
								}

								// Each combination is parsed from the original query, not from the
								// query already updated with the current input values.
								SearchQueryParseRequest parseRequestPerm = new SearchQueryParseRequest(
										widgetDataRequest.getUserContext(), origSearchQuery);
								WidgetsViewUIInputsUtil.updateInputQueryInfoRequest(parseRequestPerm, uiInputsPerm);
								SearchQueryParseResponse responsePerm = SearchUtil.getSearchQueryParseResponse(parseRequestPerm);

								if (responsePerm != null && responsePerm.getUpdatedQuery() != null
										&& responsePerm.getUpdatedQuery().length() > 0) {
									String searchQueryPerm = responsePerm.getUpdatedQuery();
									WidgetDataHandlerRequest req = createCacheWidgetDataHandlerRequest(widgetDataRequest,
											responsePerm, searchQueryPerm, app, dashboard);
									if (req != null) {
										list.add(req);
									}
								}
							}
						}

					}
				}

				widgetDataFilter.getQuery(); // widget custom filters are ignored here

			}

		}

		// The base request uses the query updated with the current inputs and its parse, which is
		// null when there were no inputs.
		WidgetDataHandlerRequest req = createCacheWidgetDataHandlerRequest(widgetDataRequest, response, searchQuery, app,
				dashboard);

		if (req != null) {
			// Index 0 puts the base request before the per-input ones.
			list.add(0, req);
		}

		return list.toArray(new WidgetDataHandlerRequest[list.size()]);
	}

	/**
	 * Builds one global cache handler request from a resolved query, or null when the query cannot
	 * be cached. Reasons for null are missing inputs, no global cache query, no handler for it, a
	 * time range of "none", and an "auto" range that no log policy resolves. Saved-search queries
	 * are cached only when they are statistics queries and the property allows it. The query runs
	 * on a cloned request with the global cache flag, a time range and a time step.
	 */
	protected WidgetDataHandlerRequest createCacheWidgetDataHandlerRequest(WidgetDataRequest widgetDataRequest,
			SearchQueryParseResponse response, String searchQuery, AppDeploy app, WidgetsView dashboard) {
		WidgetDataHandlerRequest widgetDataHandlerRequest = null;

		ZalmerioDataSources zalmerioDataSources = widgetDataRequest.getZalmerioDataSources();
		// Request data sources change the query, so the parse passed in no longer matches and is
		// redone below.
		if (zalmerioDataSources != null) {
			searchQuery = updateSearchQuery(searchQuery, zalmerioDataSources);
			// The original query included the original request data sources, so we create a
			// new response
			// after update the query with the request data sources.
			response = null;
		}

		if (response == null && searchQuery != null) {
			SearchQueryParseRequest parseRequest = new SearchQueryParseRequest(widgetDataRequest.getUserContext(),
					searchQuery);
			InputQueryInfoRequest inputRequest = new InputQueryInfoRequest();
			parseRequest.setInputRequest(inputRequest);

			response = SearchUtil.getSearchQueryParseResponse(parseRequest);
		}

		if (response != null && response.getComplexQuery() != null) {

			if (response.getComplexQuery().isUsingSavedSearches()) {

				if (!(response.getComplexQuery().isStatisticsQuery() && Configuration.getInstance().getPropertiesManager()
						.getPropertyAsBoolean("widgets.savedSearch.globalCache.addStatistics", true))) {
					// saved search queries are added to global cache only as statistics queries
					return null;
				}
			}

			response.getComplexQuery().getCacheKey();
			// only create requests if it has no missing inputs as it will be sent to global
			// cache
			InputQueryInfoResponse res = response.getComplexQuery().getInputsResponse();
			if (res != null && res.hasMissingKeys()) {
				return null;
			}

			String query = response.getComplexQuery().getGlobalQueryCache();

			if (query == null || query.length() == 0) {
				return null;
			}

			// The caller's request is cloned before the query and parameters are changed.
			widgetDataRequest = widgetDataRequest.clone();
			widgetDataRequest.addParam(PARAM_XPLG_SEARCH_QUERY, query);
			// Remove unused params for creating handler request for global cache
			widgetDataRequest.getParams().remove("xplg_xAxis");
			widgetDataRequest.getParams().remove("xplg_yAxis");

			widgetDataRequest.setLogQueryError(true);
			widgetDataRequest.setGlobalCache(true);

			// The handler is looked up again for the cloned request, so the cache request may be
			// handled by another subclass.
			WidgetDataHandler widgetDataHandler = WidgetDataHandler.getWidgetDataHandler(widgetDataRequest);
			if (widgetDataHandler == null) {
				return null;
			}

			widgetDataHandlerRequest = widgetDataHandler.createWidgetDataHandlerRequest(widgetDataRequest);
			if (widgetDataHandlerRequest == null) {
				return null;
			}

			widgetDataHandlerRequest.setGlobalCache(true);
			// -1 removes the data limit time, so createSearchDataRequest adds no "at_" prefix to
			// the interval.
			widgetDataHandlerRequest.setDataLimitTime(-1);
			widgetDataHandlerRequest.setZalmerioDataSources(widgetDataRequest.getZalmerioDataSources());
			widgetDataHandlerRequest.setHandlerKey(widgetDataHandler.getClass().getName());

			WidgetDataGlobalCacheInfo globalInfo = widgetDataRequest.getGlobalCacheInfo();

			WidgetDataGlobalCacheInfo cacheInfo = null;
			// Dashboard cache settings take precedence over app settings; the request's own info
			// decides the global user only when neither exists.
			if (dashboard != null && dashboard.getWidgetsInfo() != null) {
				cacheInfo = dashboard.getWidgetsInfo().getGlobalCacheInfo();
			}

			if (cacheInfo == null) {
				if (app != null && app.getConfig() != null) {
					cacheInfo = app.getConfig().getGlobalCacheInfo();
				}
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

			// Time range order: the default property ("auto"), the saved-search default for
			// saved-search queries, the dashboard or app setting, then the request's own setting,
			// where "none" turns caching off.
			String timeRange = Configuration.getInstance().getPropertiesManager()
					.getProperty("complexQuery.globalCache.default.timePeriod", "auto");
			if (response.getComplexQuery().isUsingSavedSearches()) {
				timeRange = Configuration.getInstance().getPropertiesManager()
						.getProperty("complexQuery.savedSearch.globalCache.default.timePeriod", "last#last30days");
			}
			if (cacheInfo != null && cacheInfo.getTimeRange() != null && cacheInfo.getTimeRange().length() > 0) {
				timeRange = cacheInfo.getTimeRange();
			}
			if (globalInfo != null && globalInfo.getTimeRange() != null && globalInfo.getTimeRange().length() > 0) {
				if (globalInfo.getTimeRange().equals("none")) {
					return null; // no caching
				}
				timeRange = globalInfo.getTimeRange();
			}

			// Derive the time range from the logs collection policies
			if (timeRange != null && timeRange.equalsIgnoreCase("auto")) {

				Set<String> logs = getDataLogs(widgetDataHandlerRequest);
				if (logs != null && !logs.isEmpty()) {

					Set<String> policiesIds = new HashSet<String>();

					LogsManager mgr = LogsManager.getInstance();
					for (Iterator iterator = logs.iterator(); iterator.hasNext();) {
						String id = (String) iterator.next();
						LogInfo info = mgr.getLogInfo(id);
						if (info != null) {
							String policyId = info.getLogCollectionPolicyId();
							if (policyId != null) {
								policiesIds.add(policyId);
							}
						}
					}

					long minTime = 0;

					for (Iterator iterator = policiesIds.iterator(); iterator.hasNext();) {
						String policyId = (String) iterator.next();
						if (policyId.length() > 0) {
							LogCollectionPolicy logCollectionPolicy = LogCollectionSystemManager.getInstance()
									.getLogCollectionPolicy(policyId);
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

				// No policy gave a range, so the request is not cached.
				if (timeRange.equalsIgnoreCase("auto")) {
					return null; // no caching
				}
			}

			widgetDataHandlerRequest.addParam("xplg_timeRange", timeRange);

			// The step starts at the property default of 300000 ms (5 * 60 * 1000). The dashboard
			// or app setting overrides it, and the request's own setting overrides both.
			long step = Configuration.getInstance().getPropertiesManager()
					.getPropertyAsLong("complexQuery.globalCache.default.timeInterval", 5 * 60 * 1000);
			if (cacheInfo != null && cacheInfo.getStepUnit() > 0) {
				step = cacheInfo.getStepUnit();
			}
			if (globalInfo != null && globalInfo.getStepUnit() > 0) {
				step = globalInfo.getStepUnit();
			}

			long minStep = Configuration.getInstance().getPropertiesManager()
					.getPropertyAsLong("complexQuery.globalCache.default.minTimeInterval", DateUtil.MINUTE);

			// A shorter step from the query is used when it is at least the minimum step. For
			// example, a step of 300000, a lower minimum M and a query step of 120000 at or above
			// M give 120000.
			if (response.getComplexQuery() != null && minStep < step && minStep >= 0) {
				long queryStep = response.getComplexQuery().getCacheOverTimeStep();
				if (queryStep > 0 && queryStep >= minStep && queryStep < step) {
					step = queryStep;
				}
			}

			widgetDataHandlerRequest.addParam("xplg_timeStep", String.valueOf(step));

		}
		return widgetDataHandlerRequest;
	}

	protected boolean isDrillDownValidateCacheTimes() {
		return DRILL_DOWN_VALIDATE_CACHE_TIMES;
	}

	@Override
	public void cleanRequest(WidgetDataHandlerRequest widgetDataHandlerRequest) {
		// Cleaning is off by default, so the cached parse normally stays on the request.
		if (CLEAN_REQUEST_HANDLER) {
			this.cleanRequestExtData(widgetDataHandlerRequest);
		}
	}

	/**
	 * Go over the search query and check for log streams that is not loaded. 
	 * Return false if we have unloaded log stream in which case we don't allow running the query.
	 * 
	 * @param widgetDataHandlerRequest
	 * @return
	 */
	public static boolean checkForQueryStreamLoaded(WidgetDataHandlerRequest widgetDataHandlerRequest) {
		// The ext data key has the same value as PARAM_XPLG_ORIG_SEARCH_QUERY, so this checks the
		// original query recorded by getSearchQuery. Without a recorded query, or with the check
		// turned off, true is returned.
		Object extData = widgetDataHandlerRequest.getExtData(PARAM_XPLG_SEARCH_QUERY);
		if (extData != null && Configuration.getInstance().getPropertiesManager()
				.getPropertyAsBoolean("bridge.checkForLoading.gadgets", true)) {
			String query = extData.toString();			
			return SearchQueryExecuter.checkForQueryStreamLoaded(query); 
		}
		return true;
	}

	/**
	 * Return the search query parse response, or the saved search one if it is missing
	 * 
	 * @param widgetDataHandlerRequest
	 * @return
	 */
	protected SearchQueryParseResponse getQueryResponse(WidgetDataHandlerRequest widgetDataHandlerRequest) {
		SearchQueryParseResponse response;
		response = (SearchQueryParseResponse) widgetDataHandlerRequest
				.getExtData(SEARCH_QUERY_PARSE_RESPONSE_KEY);
		// The saved-search parse stored by updateWithSavedSearch is used only when no regular
		// parse is cached.
		if (response == null) {
			response = (SearchQueryParseResponse) widgetDataHandlerRequest
					.getExtData(SAVED_SEARCH_QUERY_PARSE_RESPONSE_KEY);
		}

		return response;
	}
}
