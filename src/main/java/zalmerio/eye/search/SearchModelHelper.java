/*
 * Builds search requests and search models from servlet request parameters, session attributes,
 * saved-search identifiers, load parameters or stored search-verifier results, and offers small
 * helpers for chart colors, node labels, application log ids, share URLs and result ordering.
 * createSearchModelRequest settles the query and the time range in a fixed order of precedence and
 * packs them into a SearchModelRequest. getSearchModel then turns that request into a SearchModel
 * by applying either a saved search or an interval or custom range. getShareSearchUrl writes a
 * model's term and time filter back out as URL parameters. Every method of the outer class is
 * static, and the only shared state is the color array read once from configuration and one
 * comparator instance.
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
import zalmerio.eye.search.context.SavedSearchContext;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.ui.SearchNode;
import zalmerio.eye.search.ui.SearchResultElement;
import zalmerio.eye.search.ui.SearchViewHelper;
import zalmerio.eye.search.ui.helper.SavedSearchHelper;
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

	/**
	 * Read once from the comma-separated configuration property. With the default empty value,
	 * split yields a one-element array holding an empty string, so the modulo in getColorByIndex
	 * still has a nonzero divisor.
	 */
	public static final String chartDataItemsColors = Configuration.getInstance().getPropertiesManager().getProperty("widgets.charts.chartDataItemsColors", "");
	public static String chartDataItemsColorsArr[] = chartDataItemsColors.split(",");

   /**
    * Cycles through the configured colors. With three colors, i = 4 gives 4 % 3 = 1, the second
    * color. i must be non-negative, since % keeps the sign of i.
    */
   public static String getColorByIndex(int i){
	   int colorIndex = i % chartDataItemsColorsArr.length;
	   return chartDataItemsColorsArr[colorIndex];	 
   }
   
   /**
    * A null node, an empty type or any unrecognised type all map to "N/A". Module and Log share
    * one label.
    */
   public static String getCurrentRootNodeName(SearchNode node){
	   String type = node == null ? null : node.getType();
	   if (type == null || type.length() == 0) return "N/A";
	   if (type.equals("Module") || type.equals("Log")) return "Folders and Logs";
	   if (type.equals("MetaData")) return "AppTags";
	   if (type.equals("Host")) return "Servers";
	   return "N/A";
}
   
   /**
    * Returns null when no metadata exists for the id. Otherwise it delegates to
    * HealthViewModelHelper, not to the overload below.
    */
   public static List getApplicationLogIds(UserContext userContext, String applicationId) {
		MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();
		MetaData metaData = metaDataMgr.getMetaData(applicationId);
		if (metaData != null){
			return HealthViewModelHelper.getApplicationLogIds(userContext, metaData);
		}
		return null;
	}
	
	/**
	 * Members come back as "type-id" strings. Log members are kept only if the module member
	 * exists and is marked for dashboard use, and Module members expand to their log ids. No
	 * metadata members gives an empty list. The same id can be added twice, once directly and once
	 * through a module.
	 */
	public static List getApplicationLogIds(UserContext userContext, MetaData metaData) {

		List logIds = new ArrayList();
		String members [] = null;
		String member = null;
		String type = null;
		String id = null;
		SiteManagment siteManagment = SiteManagment.getInstance();
		MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();	
		members = metaDataMgr.getXplgObjectsByMetaData(metaData.getId());
		if (members != null && members.length > 0){			
			members = ModuleMembersUtil.updateModuleMembers(members);
			logIds = new ArrayList();
			for (int j = 0; j < members.length; j++){
				member = members[j];
				// Splits at the first hyphen, so "Log-12-a" gives type "Log" and id "12-a".
				// Entries with no hyphen are skipped.
				int index = member.indexOf("-");
				if (index != -1){
					type =member.substring(0, index);
					id = member.substring(index + 1);
					if (type.equals("Log")){
						ModuleMember logMember = null;
						try {
							logMember = siteManagment.getModuleMember(id);
						} catch (IOException e) {
							// A lookup failure discards every id gathered so far and returns null
							// instead of a partial list.
							return null;
						}
						if (logMember != null && logMember.isUseInDashboard()){
							logIds.add(id);
						}
					}else if (type.equals("Module")){
						List tmp = HealthViewModelHelper.getLogIdsByModuleId(id, userContext);
						logIds.addAll(tmp);
					}				
				}							
			}
		}		
		return logIds;
	}

	public static zalmerio.eye.search.ui.SearchModelRequest createSearchModelRequest(HttpServletRequest request, UserContext userContext, String savedSearchIdentifier) {
		return createSearchModelRequest(request, userContext, null, savedSearchIdentifier, null);
	}
	
	public static zalmerio.eye.search.ui.SearchModelRequest createSearchModelRequest(HttpServletRequest request, UserContext userContext, LoadSearchParams loadSearchParams) {
		return createSearchModelRequest(request, userContext, null, null, loadSearchParams);
	}	
	
	public static zalmerio.eye.search.ui.SearchModelRequest createSearchModelRequest(HttpServletRequest request, UserContext userContext){
		return createSearchModelRequest(request, userContext, null, null, null);
	}
	
	/**
	 * Query precedence is: a session SearchTerm named by searchTermParamName, then the
	 * saved-search id, then loadSearchParams, then the searchQuery parameter, and last a search
	 * verifier's result or its own query. Throughout the method, -1 marks a start or end time that
	 * is still unset.
	 */
	public static zalmerio.eye.search.ui.SearchModelRequest createSearchModelRequest(HttpServletRequest request, UserContext userContext, String owner, String savedSearchIdentifier, LoadSearchParams loadSearchParams) {
		boolean hasSearchId =savedSearchIdentifier != null;
		boolean hasLoadSearchParams = loadSearchParams != null;
		String searchTermParamName = request.getParameter("searchTermParamName");
		SearchTerm searchTerm = null;
		SearchResultDataModel preparedInAdvance = null;
		long startTime = -1;
		long endTime = -1;
		if (searchTermParamName != null && searchTermParamName.length() > 0){
			searchTerm = (SearchTerm)request.getSession().getAttribute(searchTermParamName);
			// The term is removed from the session, so it is consumed by exactly one request. A
			// later request with the same name finds nothing.
			request.getSession().removeAttribute(searchTermParamName);	
		}

		String searchQuery = null;
		if (searchTerm != null){
			searchQuery = SearchTermConverter.getFormattedTerm(searchTerm);
		}else {
			if (hasSearchId){
				// The saved search is referenced through the query text, so an id of "abc" gives
				// "* in search.abc". getSearchModel later resolves it from there.
				searchQuery = "* in search." + savedSearchIdentifier;
			} else if (hasLoadSearchParams){
				searchQuery = loadSearchParams.getQuery();
			}else {
				searchQuery = request.getParameter("searchQuery");
			}
			// no query given: fall back to the query of the requested search verifier
			if (searchQuery == null) {
				String verifierId = request.getParameter("verifierId");
				if (verifierId != null) {
					Verifier verifier = VerifierManager.getInstance().getVerfierFromId(verifierId);
					if (verifier instanceof SearchVerifier) {
						SearchVerifier searchVerifier = (SearchVerifier) verifier;
						String resultId = request.getParameter("resultId");

						SearchVerifierResultModelWrapper resultModelWrapper = VerifiersHelper.getResultModelWrapperForResultId(resultId);
						if (resultModelWrapper != null) {
							// The stored result model is carried on the request so the built model
							// can drill into the already computed result instead of searching
							// again.
							preparedInAdvance = resultModelWrapper.getResultModel();
							ResultIdWrapper resultIdWrapper = resultModelWrapper.getResultIdWrapper();
							searchQuery = resultIdWrapper.getSearchQuery();
							startTime = resultIdWrapper.getStartTime();
							// A stored time of zero is turned into the -1 unset marker so that the
							// later checks treat it as missing.
							if (startTime == 0) {
								startTime = -1;
							}
							endTime = resultIdWrapper.getEndTime();
							if (endTime == 0) {
								endTime = -1;
							}
							if (log.isDebugEnabled()) {
								log.debug("SearchModelHelper: the result id  = " + resultId + "  loaded and the query is " + searchQuery);
							}
						}
						// With no stored query, the verifier's own query is used after environment
						// variables are substituted into it.
						if (StringUtil.isEmpty(searchQuery)) {
							searchQuery = searchVerifier.getSearchQuery();
							searchQuery = ZalmerioUtil.replaceWithEnvVariables(searchQuery, true);
						}

						// The range is derived from the verifier's last update only when either
						// bound is still unset. A verifier with no result, or an update time of
						// zero or less, leaves both times unset.
						if (startTime <= 0 || endTime <= 0) {
							String interval = null;
							VerifierResult result = VerifierManager.getInstance().getVerifierResult(searchVerifier.getId());
							if (result != null) {
								long updateTime = result.getUpdateTime();
								if (updateTime > 0) {
									if (searchVerifier.isRunFromLastLocation()) {
										long start = updateTime
												- Configuration.getInstance().getPropertiesManager()
														.getPropertyAsLong("monitor.sub.time.from.last.executation.milliseconds", DateUtil.DAY);
										// Rounds start down to a whole multiple of DateUtil.HOUR.
										// For example, with HOUR = 3600000, a start of 7200500
										// becomes 7200000. The interval key then reads
										// "range#<start>-<updateTime>".
										start = start - start % DateUtil.HOUR;
										interval = "range#" + start + "-" + updateTime;
									} else {
										interval = searchVerifier.getRunTimeFrame();
									}
									if (interval != null) {
										// If the key yields no DateFilter, the times stay unset
										// and the request parameters below are consulted.
										DateFilter dateFilter = DateUtil.getDateFilterFromTimeFrameKey(interval, DateUtil.SECOND, false, true);
										if (dateFilter != null) {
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
		if (searchQuery != null){
			String unescapeHtmlStr = request.getParameter("unescapeHtml");
			// Unescaping happens only when the parameter is exactly "true", for example turning
			// "&amp;" back into "&".
			if (unescapeHtmlStr != null && unescapeHtmlStr.equals("true")){
				searchQuery = StringEscapeUtils.unescapeHtml4(searchQuery);
			}
		}
		
		String inClause = request.getParameter("inClause");
		// The in-clause is appended after a space, and only to a non-empty query.
		if (searchQuery != null && searchQuery.length() > 0 && inClause != null && inClause.length() > 0){
			searchQuery += " " + inClause;
		}
		
		if (searchQuery != null){
			// Placeholder tokens are turned back into literal characters after the in-clause is
			// joined, so they are restored in the clause too. For example,
			// XPLG_QUOTEerrorXPLG_QUOTE becomes "error".
			searchQuery = ZalmerioUtil.replaceAll(searchQuery, "XPLG_QUOTE","\"");
			searchQuery = ZalmerioUtil.replaceAll(searchQuery, "XPLG_APOS","'");
			searchQuery = ZalmerioUtil.replaceAll(searchQuery, "XPLG_BACKSLASH","\\");
			searchQuery = ZalmerioUtil.replaceAll(searchQuery, "XPLG_AMPERSAND","&");
		}
		
		String fixedInterval = null;
		// With load parameters, the fixedInterval request parameter is ignored and the interval is
		// "allData" only when isAllData is set.
		if (hasLoadSearchParams){
			fixedInterval = loadSearchParams.isAllData() ? "allData" : null;
		}else{
			fixedInterval = request.getParameter("fixedInterval");
		}
		String fixedIntervalForCacheSearch = request.getParameter("fixedIntervalForCacheSearch");
		
		
		// Explicit times are read only when there is no fixed interval and the verifier path set
		// no range.
		if ((fixedInterval == null || fixedInterval.length() == 0) && startTime == - 1 && endTime == - 1){
			String startTimeStr = request.getParameter("startTime");
			String endTimeStr = request.getParameter("endTime");
			
			if (hasLoadSearchParams){
				startTime = loadSearchParams.getStartTime();
				endTime = loadSearchParams.getEndTime();
			}else {
				try{
					// Parse failures are ignored. If startTime parses but endTime does not,
					// startTime keeps its value, so the both-unset check below fails and the full
					// date strings are never tried.
					startTime = Long.parseLong(startTimeStr);
					endTime = Long.parseLong(endTimeStr);
				}
				catch(Exception ex){
					
				}
			}
			
			if (startTime == - 1 && endTime == - 1){
				startTimeStr = request.getParameter("startTimeFullStr");
				endTimeStr = request.getParameter("endTimeFullStr");
				
				if (startTimeStr != null && startTimeStr.length() > 0 && endTimeStr != null && endTimeStr.length() > 0){
					String dateFormat  = request.getParameter("dateFormat");
					if (dateFormat == null || dateFormat.length() == 0){
						dateFormat = DateUtil.dateFormat;
					}
					
					try{
						// Both strings must parse before either time is assigned, so a failure on
						// either one leaves both at -1. The format defaults to
						// DateUtil.dateFormat.
						SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
						Date minDate = sdf.parse(startTimeStr);
						Date maxDate = sdf.parse(endTimeStr);
						startTime = minDate.getTime();
						endTime =maxDate.getTime();
					}
					catch(Exception ex){
					}
				}
			}
		}

		String gadgetId = request.getParameter("gadgetId");
		String drillDownOwnerId = null;
		if (StringUtils.isNotEmpty(gadgetId)) {
			drillDownOwnerId = UserAppsManager.createUserAppsManager(userContext).getOwnerByGadgetId(gadgetId);
		}

		boolean isSavedSearchActivation = false;
		// A saved-search id always forces activation. Otherwise only the literal "true" enables
		// it.
		if (hasSearchId){
			isSavedSearchActivation = true;
		}else {
			String isSavedSearchActivationStr = request.getParameter("isSavedSearchActivation");
			isSavedSearchActivation = isSavedSearchActivationStr != null && isSavedSearchActivationStr.equals("true");
		}
		
		String roundCustomDatesStr = request.getParameter("roundCustomDates");
		boolean roundCustomDates = roundCustomDatesStr != null && roundCustomDatesStr.equals("true");

		int requesterType = 0;
		if (hasLoadSearchParams){
			requesterType = loadSearchParams.getRequesterType();
		}else {
			String requesterTypeStr = request.getParameter("requesterType");
			if (requesterTypeStr != null && requesterTypeStr.length() > 0){
				try{
					requesterType = Integer.parseInt(requesterTypeStr);
				} catch(Throwable t){
					log.error("Failed to parse requester type " + requesterTypeStr, t);
				}
			}
		}
		
		// fall back to the default requester type
		if (requesterType == 0){
			requesterType = 1;
		}
		
		boolean validateCacheTimes = false; 
		
		if (hasLoadSearchParams){
			validateCacheTimes  = loadSearchParams.isValidateCacheTimes();
		}else {
			String validateCacheTimesStr = request.getParameter("validateCacheTimes");
			validateCacheTimes = validateCacheTimesStr != null && validateCacheTimesStr.equals("true");
		}
		
		zalmerio.eye.search.ui.SearchModelRequest searchModelRequest = new zalmerio.eye.search.ui.SearchModelRequest();
		searchModelRequest.setSearchQuery(searchQuery);
		searchModelRequest.setFixedInterval(fixedInterval);
		// The cache-search interval is set only when the parameter is non-empty.
		if (fixedIntervalForCacheSearch != null && fixedIntervalForCacheSearch.length() > 0){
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

		// An explicit user context wins. Otherwise a non-empty owner name is resolved to a
		// context, and with neither the request carries no context.
		if (userContext != null){
			searchModelRequest.setUserContext(userContext);
		}else if (owner != null && owner.length() > 0){
			UserContext ownerUserContext = UserContextManager.getInstance().getUserContext(owner);
			searchModelRequest.setUserContext(ownerUserContext);
		}
		return searchModelRequest;
	}
	
	public static SearchModel getSearchModel(zalmerio.eye.search.ui.SearchModelRequest request){
		return getSearchModel(request, null);
	}
	
	/**
	 * For a saved-search activation, the saved search configures the model, and its stored term
	 * replaces the reference query unless the display query is requested. Otherwise the time
	 * filter is the fixed interval, then the custom range when both ends are set, and else all
	 * data.
	 */
	public static SearchModel getSearchModel(zalmerio.eye.search.ui.SearchModelRequest request, String searchId){
		SearchModel model = SearchModel.createBuilder().addToSearchHistory(true).setSearchId(searchId).build();
		model.setUserContext(request.getUserContext());

		boolean isSavedSearchActivation = request.isSavedSearchActivation();
		
		String searchQuery = request.getSearchQuery();
		String fancySearchTerm = searchQuery;
		if (isSavedSearchActivation){
			SavedSearch savedSearch =SearchViewHelper.updateModelBySavedSearch(searchQuery, request.getUserContext(), model);
			if (savedSearch != null && !request.isUseSavedSearchDisplayQuery()){
				searchQuery = savedSearch.getSearchTerm();
				fancySearchTerm = searchQuery;
			}
		}else {
			String fixedInterval = request.getFixedInterval();
			long startTime = request.getStartTime();
			long endTime = request.getEndTime();
			
			if (fixedInterval != null && fixedInterval.length() > 0){
				model.setFixedInterval(fixedInterval, true);
			}else if (startTime != -1 && endTime != -1){
				Date minDate = new Date(startTime);
				Date maxDate = new Date(endTime);
				if (request.isRoundCustomDates()){
					// Both ends are rounded to a configurable granularity, which defaults to 5 *
					// 60 * 1000 = 300000 ms.
					long MS_TO_ROUND = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("zalmerio.eye.search.msToRound", 5 * 60 * 1000L);
					DateUtil.roundDate(maxDate, MS_TO_ROUND, false);
					DateUtil.roundDate(minDate, MS_TO_ROUND);
				}
				model.updateDefaultCustomTimeFilter(minDate, maxDate);				
			}else {
				model.setFixedInterval("allData", true);
			}
			
			String fixedIntervalForCacheSearch = request.getFixedIntervalForCacheSearch();		
			model.setFixedIntervalForCacheSearch(fixedIntervalForCacheSearch);		
		}

		if (fancySearchTerm != null && !fancySearchTerm.contains("span")){
		   String[] queryMarkingArr = SearchViewHelper.getQueryMarking(fancySearchTerm, model.getAutoCompleteSearchQueryParser(), model.getSearchQueryMarkStyleByType());
		   if (queryMarkingArr != null && queryMarkingArr.length > 1){
			   fancySearchTerm = queryMarkingArr[1];
		   }
		}
				
		// An empty or null query leaves the model's search term unset.
		if (searchQuery != null && searchQuery.length() > 0){
			model.setSearchTerm(searchQuery);
		}
		
		int requesterType = request.getRequesterType();
		// Repeats the request builder's fallback so that requests built elsewhere with type 0 also
		// run as type 1.
		if (requesterType == 0){
			requesterType = 1;
		}
		
		model.setRequesterType(requesterType);
		
		model.setValidateCacheTimes(request.isValidateCacheTimes());
		
		model.getContext().getExecutionContext().setRequesterType(requesterType);
		SavedSearchHelper.SavedSearchHelperParseResponse savedSearchBySearchTerm0 = SavedSearchHelper.getSavedSearchBySearchTerm0(searchQuery, request.getUserContext(), false);
		if (savedSearchBySearchTerm0 != null && savedSearchBySearchTerm0.getSavedSearch() != null) {
			SavedSearch savedSearch = savedSearchBySearchTerm0.getSavedSearch();
			// A saved search runs from its stored result only when it generates data and its type
			// is not "simpleSearch".
			boolean shouldRunFromResult = savedSearch.isGenerateData() && !"simpleSearch".equals(savedSearch.getType());
			model.getContext().setSavedSearchContext(new SavedSearchContext(savedSearch, savedSearchBySearchTerm0.getQueryParseResponse(), shouldRunFromResult));
		}
		
		// Runs after the term, times, requester type and saved-search context have all been set on
		// the model.
		model.updateModel("search", request.getUserContext());
		model.setPreparedInAdvance(request.getPreparedInAdvance());
		// The drill-down flag is true exactly when a prepared result was carried over from a
		// verifier.
		model.setDrillDownToPreparedResult(request.getPreparedInAdvance() != null);
		model.setDrillDownOwnerId(request.getDrillDownOwnerId());
		return model;
	}
	
	/**
	 * Encodes the term with URLEncoder in UTF-8, so "error in log" becomes "error+in+log". Without
	 * a time filter it adds fixedInterval=allData, and otherwise it adds the filter's bounds as
	 * epoch milliseconds.
	 */
	public static String getShareSearchUrl(HttpServletRequest request, SearchModel model){
				
		StringBuffer url = new StringBuffer();
		String webBaseUrl = SiteUtil.getApplicationRoot(request, true, true);
		if (webBaseUrl == null){
			webBaseUrl = "";
		}
		
		url.append(webBaseUrl);
		url.append("search/view/loadSearchModel.jsp?");
		
		url.append("&searchQuery=");
		
		String searchQuery = model.getSearchTerm();
		
		try {
			searchQuery =URLEncoder.encode(searchQuery,"UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		url.append(searchQuery);
		
		if (model.getTimeFilter() == null){
			url.append("&fixedInterval=allData");
		}else {
			url.append("&startTime=");
			url.append(model.getTimeFilter().getMinDate().getTime());
			url.append("&endTime=");
			url.append(model.getTimeFilter().getMaxDate().getTime());	
		}
		
		return url.toString();
	}
	
	/**
	 * A single shared instance; the comparator keeps no state.
	 */
	public static final RecordsTooltipMatchingEventsComparator recordsTooltipMatchingEventsComparator = new RecordsTooltipMatchingEventsComparator();

	/**
	 * Sorts by search-term frequency, highest first, then by name ignoring case. Frequencies 9 and
	 * 5 put 9 first, and on a tie "beta" sorts before "Gamma".
	 */
	static public class RecordsTooltipMatchingEventsComparator implements Comparator {

		public int compare(Object arg0, Object arg1) {
			SearchResultElement result0 = (SearchResultElement) arg0;
			SearchResultElement result1 = (SearchResultElement) arg1;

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
