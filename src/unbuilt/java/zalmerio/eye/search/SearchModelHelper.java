/*
 * Turns an HTTP request into a SearchModelRequest, and getSearchModel turns that request into a
 * SearchModel. The query comes from the first source present: a SearchTerm stored in the session,
 * a saved-search id, LoadSearchParams, the searchQuery parameter, or a search verifier's stored
 * result. The time range falls back in the same way, from a fixed interval to verifier times to
 * explicit start and end values. Smaller static helpers supply chart colors, root-node labels,
 * application log ids, a shareable search URL and an ordering for result elements.
 */
package zalmerio.eye.search;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.apps.manager.UserAppsManager;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.reports.health.ui.HealthViewModelHelper;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.ui.SearchModelRequest;
import zalmerio.eye.search.ui.SearchNode;
import zalmerio.eye.search.ui.SearchResultElement;
import zalmerio.eye.search.ui.SearchViewHelper;
import zalmerio.eye.site.SiteUtil;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.UserContextManager;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.ModuleMembersUtil;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.util.search.SearchTerm;
import zalmerio.eye.util.search.SearchTermConverter;
import zalmerio.eye.verifiers.ResultIdWrapper;
import zalmerio.eye.verifiers.SearchVerifier;
import zalmerio.eye.verifiers.SearchVerifierResultModelWrapper;
import zalmerio.eye.verifiers.Verifier;
import zalmerio.eye.verifiers.VerifierManager;
import zalmerio.eye.verifiers.VerifierResult;
import zalmerio.eye.verifiers.VerifiersHelper;
import zalmerio.middleware.bl.search.pojo.LoadSearchParams;

public class SearchModelHelper {
	
	protected static final Logger log = Logger.getLogger(SearchModelHelper.class);
	
	public static final String chartDataItemsColors = Configuration.getInstance().getPropertiesManager().getProperty("widgets.charts.chartDataItemsColors", ""); 
	/**
	 * Split once at class load on commas, with no trimming, so each entry is used exactly as
	 * configured.
	 */
	public static String[] chartDataItemsColorsArr = chartDataItemsColors.split(",");
	
	public static final RecordsTooltipMatchingEventsComparator recordsTooltipMatchingEventsComparator = new RecordsTooltipMatchingEventsComparator();
	
	public static String getColorByIndex(int index) {
		
		// The index wraps around the palette, so with three colors index 4 picks entry 1. The
		// index is expected to be non-negative, because Java's % keeps the sign of the dividend.
		int colorIndex = index%chartDataItemsColorsArr.length;
		String color = chartDataItemsColorsArr[colorIndex];
		
		// A '#' is added only when missing, so "ff0000" becomes "#ff0000" and "#00ff00" is
		// returned unchanged.
		return (color.startsWith("#")?color:"#" + color);
	}
	
	/**
	 * Maps a node type to its tree-root label; Module and Log share one root. A null node, an
	 * empty type or an unknown type all give "N/A".
	 */
	public static String getCurrentRootNodeName(SearchNode node) {
		String type = node == null ? null : node.getType();
		
		if(type == null || type.length() == 0) {
			return "N/A";
		}
		
		if(type.equals("Module") || type.equals("Log")) {
			return "Folders and Logs";
		}
		
		if(type.equals("MetaData")) {
			return "AppTags";
		}
		
		if(type.equals("Host")) {
			return "Servers";
		}
		
		return "N/A";
	}

    /**
     * Resolves the id through the MetaDataManager and hands off to HealthViewModelHelper, not to
     * the overload below; it returns null when no metadata exists for the id.
     */
    public static List getApplicationLogIds(UserContext userContext, String applicationId)
    {
        MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();
        MetaData metaData = metaDataMgr.getMetaData(applicationId);
        if(metaData != null)
        {
            return HealthViewModelHelper.getApplicationLogIds(userContext, metaData);
        }
        return null;
    }
	
	/**
	 * Gathers log ids for an application's members. A Log member adds its own id only when it is
	 * flagged for dashboard use, and a Module member adds all log ids that HealthViewModelHelper
	 * finds for it. It returns an empty list when the metadata has no members, and null (dropping
	 * ids already collected) if any log lookup throws IOException.
	 */
	public static List getApplicationLogIds(UserContext userContext, MetaData metaData)
	{
		List logIds = new ArrayList();
		String[] members = null;
		String member = null;
		String type = null;
		String id = null;
		int index = -1;
		SiteManagment siteManagment = SiteManagment.getInstance();
		MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();
		members = metaDataMgr.getXplgObjectsByMetaData(metaData.getId());
		if(members != null && members.length > 0)
		{
			members = ModuleMembersUtil.updateModuleMembers(members);
			logIds = new ArrayList();
			for (int j = 0; j < members.length; j++) 
			{
				member = members[j];
				// Members are "Type-id" strings split at the first dash, so "Log-12-a" gives type
				// "Log" and id "12-a". Members with no dash, or with a type other than Log or
				// Module, are skipped.
				index = member.indexOf("-");
				if(index != -1)
				{
					type = member.substring(0, index);
					id = member.substring(index + 1);
					if(type.equals("Log"))
					{
						ModuleMember logMember = null;
						try
						{
							 logMember = siteManagment.getModuleMember(id);
						}
						catch (IOException e)
						{
							return null;
						}
						if(logMember != null && logMember.isUseInDashboard())
						{
							logIds.add(id);
						}
					}
					else if(type.equals("Module"))
					{
						List tmp = HealthViewModelHelper.getLogIdsByModuleId(id, userContext);
						logIds.addAll(tmp);
					}
				}
			}
		}
		return logIds;
	}
	
	/**
	 * The three short overloads pass null for whichever of owner, searchId and loadSearchParams
	 * they don't take.
	 */
	public static SearchModelRequest createSearchModelRequest(HttpServletRequest request, UserContext userContext, String searchId) {
		return createSearchModelRequest(request, userContext, null, searchId, null);
	}
	
	public static SearchModelRequest createSearchModelRequest(HttpServletRequest request, UserContext userContext, LoadSearchParams loadSearchParams) {
		return createSearchModelRequest(request, userContext, null, null, loadSearchParams);
	}
	
	public static SearchModelRequest createSearchModelRequest(HttpServletRequest request, UserContext userContext) {
		return createSearchModelRequest(request, userContext, null, null, null);
	}

	/**
	 * The query is chosen in priority order: the session SearchTerm, then searchId, then
	 * loadSearchParams, then the searchQuery parameter, and finally a SearchVerifier named by
	 * verifierId. Start and end times stay at -1 (unset) unless a verifier, LoadSearchParams or
	 * request parameters supply them. The user context is the given one if present, otherwise the
	 * owner's.
	 */
	public static SearchModelRequest createSearchModelRequest(HttpServletRequest request, UserContext userContext, String owner, String searchId, LoadSearchParams loadSearchParams) {
		
		boolean hasSearchId = searchId != null;
		// search when loading new params to the search view model
		boolean hasLoadSearchParams = loadSearchParams != null;
		
		String searchTermParamName = request.getParameter("searchTermParamName");
		SearchTerm searchTerm = null;
		SearchResultDataModel preparedInAdvance = null; // used to store the search result if exists

		long startTime = -1;
		long endTime = -1;
		
		if(searchTermParamName != null && searchTermParamName.length() > 0) {
			// The attribute is removed as soon as it is read, so a later request naming the same
			// attribute finds nothing.
			searchTerm = (SearchTerm)request.getSession().getAttribute(searchTermParamName);
			request.getSession().removeAttribute(searchTermParamName);
		}
		
		String searchQuery = null;
		
		if(searchTerm != null) {
			searchQuery = SearchTermConverter.getFormattedTerm(searchTerm);
		}
		else {
			if (hasSearchId) {
				// The saved-search id travels as query text; since hasSearchId also marks
				// saved-search activation, getSearchModel hands this text to
				// SearchViewHelper.updateModelBySavedSearch.
				searchQuery = "search." + searchId;
			}
			else if (hasLoadSearchParams){
				searchQuery = loadSearchParams.getQuery();
			}
			else {
				searchQuery = request.getParameter("searchQuery");
			}
			
			// Verifier drill-down is used only when no other source produced a query.
			if(searchQuery == null) {
				String verifierId = request.getParameter("verifierId");
				
				if(verifierId != null) {
					Verifier verifier = VerifierManager.getInstance().getVerfierFromId(verifierId);
					
					if(verifier instanceof SearchVerifier) {
						
						SearchVerifier searchVerifier = (SearchVerifier)verifier;
						String resultId = request.getParameter("resultId");
						SearchVerifierResultModelWrapper resultModelWrapper = VerifiersHelper.getResultModelWrapperForResultId(resultId);
						
						// The stored result supplies the prepared result model, the query and the
						// time range. A stored time of 0 is turned into -1 so it counts as unset
						// below.
						if(resultModelWrapper != null) {
							preparedInAdvance = resultModelWrapper.getResultModel();
							ResultIdWrapper resultIdWrapper = resultModelWrapper.getResultIdWrapper();
							searchQuery = resultIdWrapper.getSearchQuery();
							
							startTime = resultIdWrapper.getStartTime();
							if (startTime == 0) {
								startTime = -1;
							}
							endTime = resultIdWrapper.getEndTime();
							if (endTime == 0) {
								endTime = -1;
							}
							
							if (log.isDebugEnabled()) log.debug("SearchModelHelper: the result id  = " + resultId + "  loaded and the query is " + searchQuery);	
						}
						// Runs when the stored result is missing or holds no query. The verifier's
						// own query is then used after environment variables are substituted.
						if(StringUtil.isEmpty(searchQuery)) {
							searchQuery = searchVerifier.getSearchQuery();
							searchQuery = ZalmerioUtil.replaceWithEnvVariables(searchQuery, true);
						}

						// Runs if either bound is still unset. The range is then derived from the
						// time of the verifier's last result update, and a result with no positive
						// update time leaves both bounds as they are.
						if (startTime <= 0 || endTime <= 0) { // missing interval in result Id - load interval from verifier
							String interval = null;

							VerifierResult result = VerifierManager.getInstance().getVerifierResult(searchVerifier.getId());
							if (result != null) {
								long updateTime = result.getUpdateTime();
								if (updateTime > 0) {
									if (searchVerifier.isRunFromLastLocation()) {
										// The window starts a configured span (24 hours by
										// default) before the update time, rounded down to the
										// hour. For example, an updateTime of 95400000 minus
										// 86400000 gives 9000000, which rounds down to 7200000, so
										// the interval is "range#7200000-95400000".
										long start = updateTime - Configuration.getInstance().getPropertiesManager().getPropertyAsLong("monitor.sub.time.from.last.executation.milliseconds", 24*3600*1000);
										start = start - start%(3600*1000); // round down by hour
										interval = "range#" + start + "-" + updateTime;
									} else {
										interval = searchVerifier.getRunTimeFrame();
									}
									if(interval != null) {
										DateFilter dateFilter = DateUtil.getDateFilterFromTimeFrameKey(interval, 1000, false, true);
										
										if(dateFilter != null) {
											Date maxDate = dateFilter.getMaxDate();
											Date minDate = dateFilter.getMinDate();

											startTime = minDate.getTime();
											endTime = maxDate.getTime();
										}
									}
								}
							}
						}
					}
				}
			}
		}
		
		if (searchQuery != null) {
			// Unescape html characters in the query when requested
			String unescapeHtmlStr = request.getParameter("unescapeHtml");
			if(unescapeHtmlStr != null && unescapeHtmlStr.equals("true")) {
				searchQuery = StringEscapeUtils.unescapeHtml4(searchQuery);
			}
		}
		
		String inClause = request.getParameter("inClause");
		
		// inClause is appended only to a non-empty query, so a missing query never becomes just
		// the in-clause.
		if(searchQuery != null && searchQuery.length() > 0 && inClause != null && inClause.length() > 0) {
			searchQuery += " " + inClause;
		}
		
		// Restore placeholder tokens to the characters they stand for
		if (searchQuery != null) {
			// The tokens are restored after unescaping and after inClause is appended, so tokens
			// coming from either source are converted.
			searchQuery = ZalmerioUtil.replaceAll(searchQuery, "XPLG_QUOTE", "\"");
			searchQuery = ZalmerioUtil.replaceAll(searchQuery, "XPLG_APOS", "'");
			searchQuery = ZalmerioUtil.replaceAll(searchQuery, "XPLG_BACKSLASH", "\\");
			searchQuery = ZalmerioUtil.replaceAll(searchQuery, "XPLG_AMPERSAND", "&");
		}
		
		// With LoadSearchParams present, the fixedInterval request parameter is ignored and the
		// value is either "allData" or null.
		String fixedInterval = hasLoadSearchParams ? (loadSearchParams.isAllData() ? "allData" : null) : request.getParameter("fixedInterval");
		String fixedIntervalForCacheSearch = request.getParameter("fixedIntervalForCacheSearch");
		
		// A verifier that set either bound skips this block. So does a non-empty fixed interval,
		// which later takes precedence over start and end times in getSearchModel.
		if(((fixedInterval == null || fixedInterval.length() == 0) && startTime == -1 && endTime == -1)) {
			// check only if there is no fixed interval or there is no start/end timestamp from drilldown verifier
			
			String startTimeStr = request.getParameter("startTime");
			String endTimeStr = request.getParameter("endTime");
			
			if (hasLoadSearchParams) {
				startTime = loadSearchParams.getStartTime();
				endTime = loadSearchParams.getEndTime();
			}
			else {
				// A missing or non-numeric value is silently ignored. If startTime parses but
				// endTime doesn't, startTime keeps its parsed value and endTime stays -1, so the
				// full-string fallback below is not tried.
				try {
					startTime = Long.parseLong(startTimeStr);
					endTime = Long.parseLong(endTimeStr);
				}
				catch (Exception e) {
				}
			}
			
			// The fallback applies only when both bounds are still -1. Both strings are parsed
			// before either time is assigned, so a failed parse of either one leaves both at -1.
			if(startTime == -1 && endTime == -1) {
				startTimeStr = request.getParameter("startTimeFullStr");
				endTimeStr = request.getParameter("endTimeFullStr");
				
				if(startTimeStr != null && startTimeStr.length() > 0 && endTimeStr != null && endTimeStr.length() > 0) {
					String dateFormat = request.getParameter("dateFormat");
					
					if(dateFormat == null || dateFormat.length() == 0) {
						dateFormat = DateUtil.dateFormat;
					}
					
					try {				
						SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);				
						Date minDate = sdf.parse(startTimeStr);
						Date maxDate = sdf.parse(endTimeStr);
		
						startTime = minDate.getTime();
						endTime = maxDate.getTime();
					}
					catch(Exception e) {
						//ignore..
					}
				}
			}
		}

		String gadgetId = request.getParameter("gadgetId");
		String drillDownOwnerId = null;
		// The drill-down owner is looked up only when a gadget id is given; otherwise it stays
		// null and is not set on the request.
		if (StringUtils.isNotEmpty(gadgetId)) {
			drillDownOwnerId = UserAppsManager.createUserAppsManager(userContext).getOwnerByGadgetId(gadgetId);
		}
		
		boolean isSavedSearchActivation;
		// A saved-search id always marks the request as a saved-search activation, whatever the
		// isSavedSearchActivation parameter says.
		if (hasSearchId) {
			isSavedSearchActivation = true;
		}
		else {
			String isSavedSearchActivationStr = request.getParameter("isSavedSearchActivation");
			isSavedSearchActivation = isSavedSearchActivationStr != null && isSavedSearchActivationStr.equals("true");
		}
		
		String roundCustomDatesStr = request.getParameter("roundCustomDates");
		boolean roundCustomDates = roundCustomDatesStr != null && roundCustomDatesStr.equals("true");
		
		int requesterType = 0;
		if (hasLoadSearchParams) {
			requesterType = loadSearchParams.getRequesterType();
		}
		else {
			String requesterTypeStr = request.getParameter("requesterType");
			if(requesterTypeStr != null && requesterTypeStr.length() > 0) {
				try {
					// A parse failure is logged and leaves requesterType at 0, which the check
					// below then turns into 1.
					requesterType = Integer.parseInt(requesterTypeStr);
				}
				catch (Throwable e) {
					log.error("Failed to parse requester type " + requesterTypeStr, e);
				}
			}
		}

		// 0 means not given, either from a missing parameter, a failed parse or a zero in
		// LoadSearchParams, and becomes the default 1. getSearchModel applies the same default.
		if(requesterType == 0) {
			requesterType = 1;
		}
		
		boolean validateCacheTimes;
		if (hasLoadSearchParams) {
			validateCacheTimes = loadSearchParams.isValidateCacheTimes();
		}
		else {
			String validateCacheTimesStr = request.getParameter("validateCacheTimes");
			validateCacheTimes = validateCacheTimesStr != null && validateCacheTimesStr.equals("true");
		}
		
		SearchModelRequest searchModelRequest = new SearchModelRequest();
		
		searchModelRequest.setSearchQuery(searchQuery);
		searchModelRequest.setFixedInterval(fixedInterval);
		// The cache-search interval is set only when it is non-empty, so an empty parameter leaves
		// the request's own value untouched.
		if(fixedIntervalForCacheSearch != null && fixedIntervalForCacheSearch.length() > 0) {
			searchModelRequest.setFixedIntervalForCacheSearch(fixedIntervalForCacheSearch);
		}
		
		searchModelRequest.setStartTime(startTime);
		searchModelRequest.setEndTime(endTime);
		searchModelRequest.setSavedSearchActivation(isSavedSearchActivation);
		searchModelRequest.setRoundCustomDates(roundCustomDates);
		searchModelRequest.setRequesterType(requesterType);
		searchModelRequest.setValidateCacheTimes(validateCacheTimes);
		searchModelRequest.setPreparedInAdvance(preparedInAdvance);
		
		if (StringUtils.isNotEmpty(drillDownOwnerId)) {
			searchModelRequest.setDrillDownOwnerId(drillDownOwnerId);
		}
		
		// With neither a context nor an owner, no user context is set on the request.
		if(userContext != null) {
			searchModelRequest.setUserContext(userContext);
		}
		else if (owner != null && owner.length() > 0) {
			UserContext ownerUserContext = UserContextManager.getInstance().getUserContext(owner);
			searchModelRequest.setUserContext(ownerUserContext);
		}
		
		return searchModelRequest;
	}
	
	public static SearchModel getSearchModel(SearchModelRequest request) {
		return getSearchModel(request, null);
	}
	
	/**
	 * Builds a model that records the search in history, then applies either the saved search or
	 * the request's query and time settings. Requester type, cache validation, the prepared result
	 * and the drill-down owner are copied onto the model.
	 */
	public static SearchModel getSearchModel(SearchModelRequest request, String searchId) {

		SearchModel model = SearchModel.createBuilder().addToSearchHistory(true).setSearchId(searchId).build();
		model.setUserContext(request.getUserContext());
		boolean isSavedSearchActivation = request.isSavedSearchActivation();
		String searchQuery = request.getSearchQuery();
		String fancySearchTerm = searchQuery;
		
		// In this branch the request's time fields are not read. The saved search updates the
		// model itself, and its term replaces the query only when a saved search is found.
		if(isSavedSearchActivation) {
			SavedSearch savedSearch = SearchViewHelper.updateModelBySavedSearch(searchQuery, request.getUserContext(), model);
			
			if(savedSearch != null) {
				searchQuery = savedSearch.getSearchTerm();
				fancySearchTerm = searchQuery;
			}
		}
		else {
			// Time settings are applied in priority order: a fixed interval first, then a custom
			// range when both bounds are set, and otherwise all data.
			searchQuery = SearchViewHelper.getSavedSearchSearchTerm(searchQuery, request.getUserContext());
			fancySearchTerm = searchQuery;
			String fixedInterval = request.getFixedInterval();
			long startTime = request.getStartTime();
			long endTime = request.getEndTime();
			
			if(fixedInterval != null && fixedInterval.length() > 0) {
				model.setFixedInterval(fixedInterval, true);
			}
			else if(startTime != -1 && endTime != -1){
				
				Date minDate = new Date(startTime);
				Date maxDate = new Date(endTime);
				
				// Both bounds are rounded to the configured step, five minutes (300000 ms) by
				// default, before the custom time filter is set.
				if(request.isRoundCustomDates()) {
					long MS_TO_ROUND = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("zalmerio.eye.search.msToRound", 5 * 60 * 1000);
					
					DateUtil.roundDate(maxDate, MS_TO_ROUND, false);
					DateUtil.roundDate(minDate, MS_TO_ROUND);
				}
				
				model.updateDefaultCustomTimeFilter(minDate, maxDate);
			}
			else {
				model.setFixedInterval("allData", true);
			}
			
			String fixedIntervalForCacheSearch = request.getFixedIntervalForCacheSearch();
			model.setFixedIntervalForCacheSearch(fixedIntervalForCacheSearch);
		}

		if (fancySearchTerm != null && !fancySearchTerm.contains("span")) {
			String[] queryMarkingArr = SearchViewHelper.getQueryMarking(fancySearchTerm, model.getAutoCompleteSearchQueryParser(), model.getSearchQueryMarkStyleByType());
			if (queryMarkingArr != null && queryMarkingArr.length > 1) {
				fancySearchTerm = queryMarkingArr[1];
			}
		}
		
		// A null or empty query leaves the model's search term unset.
		if(searchQuery != null && searchQuery.length() > 0) {
			model.setSearchTerm(searchQuery);
		}
		
		int requesterType = request.getRequesterType();
		
		if(requesterType == 0) {
			requesterType = 1;
		}
		
		model.setRequesterType(requesterType);
		model.setValidateCacheTimes(request.isValidateCacheTimes());
		
		model.updateModel("search", request.getUserContext());
		model.setPreparedInAdvance(request.getPreparedInAdvance());
		// The drill-down flag is true exactly when a prepared result came with the request, which
		// happens only through the verifier-result path in createSearchModelRequest.
		model.setDrillDownToPreparedResult(request.getPreparedInAdvance() != null);
		
		model.setDrillDownOwnerId(request.getDrillDownOwnerId());
		
		return model;
	}
	
	/**
	 * Builds a link back to loadSearchModel.jsp using the parameters createSearchModelRequest
	 * reads. The query is URL-encoded as UTF-8, and the time is sent as allData when the model has
	 * no time filter, otherwise as epoch-millisecond startTime and endTime.
	 */
	public static String getShareSearchUrl(HttpServletRequest request, SearchModel model) {
		
		StringBuffer url = new StringBuffer();
		
		String webBaseUrl = SiteUtil.getApplicationRoot(request, true, true);
		if(webBaseUrl == null) {
			webBaseUrl = "";
		}

		url.append(webBaseUrl);
		url.append("search/view/loadSearchModel.jsp?");
		
		url.append("&searchQuery=");
		String searchQuery = model.getSearchTerm();
		try {
			searchQuery = URLEncoder.encode(searchQuery, "UTF-8");
		}
		catch (UnsupportedEncodingException e) {}
		
		url.append(searchQuery);
		if(model.getTimeFilter() == null) {
			url.append("&fixedInterval=allData");
		}
		else {			
			url.append("&startTime="); 
			url.append(model.getTimeFilter().getMinDate().getTime());
			
			url.append("&endTime="); 
			url.append(model.getTimeFilter().getMaxDate().getTime());
		}
		
		return url.toString();
	}
	
	/**
	 * Sorts results by matching-event count, highest first, with ties broken by name ignoring
	 * case. For example, counts 10 and 3 put 10 first, and at equal counts "alpha" sorts before
	 * "Beta".
	 */
	public static class RecordsTooltipMatchingEventsComparator implements Comparator {
		@Override
		public int compare(Object arg0, Object arg1) {
			SearchResultElement result0 = (SearchResultElement)arg0;
			SearchResultElement result1 = (SearchResultElement)arg1;
			
			long matchingEvents0 = result0.getSearchTermFrequency();
			long matchingEvents1 = result1.getSearchTermFrequency();
			
			if (matchingEvents0 < matchingEvents1) {
				return 1; 
			} else if (matchingEvents0 > matchingEvents1) {
				return -1; 
			}
			
			String name0 = result0.getName();
			String name1 = result1.getName();
			
			return name0.toLowerCase().compareTo(name1.toLowerCase()); 
		}
	}
}
