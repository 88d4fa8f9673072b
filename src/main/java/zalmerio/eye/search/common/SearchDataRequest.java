/*
 * Holds every setting for one search run: the raw query and its parsed ComplexSearchQuery, the
 * time range, the execution mode and requester codes, repository and cache handles, and a large
 * set of behaviour flags. Callers fill it through setters, then call updateComplexQuery or
 * updateComplexQueryNoValidation to parse the query through SearchUtil. After that, getCacheKey,
 * getResultComplexQuery, getViewComplexQuery and isSearchAndLimit read from the parsed query.
 * Predicates such as isRunComplexOnly and isGadgetDrillDown combine the mode and requester codes.
 * On serialization the live user context and repository are dropped and then rebuilt from
 * persistable forms that are captured just before writing.
 */
package zalmerio.eye.search.common;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.Set;

import org.apache.log4j.Logger;

import zalmerio.eye.data.filters.query.inputs.InputQueryInfoRequest;
import zalmerio.eye.search.SavedSearch;
import zalmerio.eye.search.SearchQueryParseRequest;
import zalmerio.eye.search.SearchQueryParseResponse;
import zalmerio.eye.search.SearchUtil;
import zalmerio.eye.search.common.eventlimit.SearchEventLimiter;
import zalmerio.eye.search.common.eventlimit.SearchLimitInfo;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.query.ComplexSearchQuery;
import zalmerio.eye.search.shredder.models.ExternalSearchDataModel;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.UserContextManager;
import zalmerio.eye.site.UserContextPersistancy;
import zalmerio.eye.util.StringUtil;

/**
 * Transient fields are skipped by default serialization. Only userContext and repository are
 * rebuilt in readObject, so every other transient field comes back null or default after a round
 * trip.
 */
public class SearchDataRequest implements Serializable,Cloneable{

	
	/**
	 * Fixed so that streams written earlier still match this class. Changing it makes those
	 * streams fail to deserialize with an InvalidClassException.
	 */
	private static final long serialVersionUID = 2821870002865118013L;
	/**
	 * Used only by getOptionalCacheComplexQuery and readObject to report failures they swallow.
	 */
	private static final Logger log = Logger.getLogger(SearchDataRequest.class);

	
	/**
	 * Codes for executeMode. isMonitor tests for 4, and isUserSearch and the gadget drill-down
	 * checks test for 1. They are plain ints, so setExecuteMode accepts any value without checking
	 * it.
	 */
	public static final int EXECUTE_MODE_NONE = 0;
	public static final int EXECUTE_MODE_SEARCH = 1;
	public static final int EXECUTE_MODE_GADGETS_UI = 2;
	public static final int EXECUTE_MODE_GADGETS_JOB = 3;
	public static final int EXECUTE_MODE_SEARCH_MONITOR = 4;
	public static final int EXECUTE_MODE_SEARCH_LIVE = 5;
	public static final int EXECUTE_MODE_GADGETS_MEMORY_UI = 6;
	public static final int EXECUTE_SAVED_SEARCH_JOB = 7;
	public static final int EXECUTE_SAVED_SEARCH_USER = 8;
	
	
	
	/**
	 * Codes for requesterType. AGG (8) and SAVED_SEARCH_RESULT (9) drive isRunComplexOnly,
	 * isAddMergeData and isUpdatingMergeResultOnly. GADGET (2) and USER_GADGET (4) drive the
	 * drill-down checks.
	 */
	public static final int REQUESTER_TYPE_NONE = 0;
	public static final int REQUESTER_TYPE_USER_SEARCH = 1;
	public static final int REQUESTER_TYPE_GADGET = 2;
	public static final int REQUESTER_TYPE_GADGET_DRILLDOWN = 3;
	public static final int REQUESTER_TYPE_USER_GADGET = 4;
	public static final int REQUESTER_TYPE_READ_CACHE = 5;
	public static final int REQUESTER_TYPE_API = 6;
	public static final int REQUESTER_TYPE_MONITOR = 7;
	public static final int REQUESTER_TYPE_AGG= 8;

	public static final int REQUESTER_TYPE_SAVED_SEARCH_RESULT= 9;
	
	
	
	
	
	/**
	 * Raw query text that updateComplexQuery parses. optionalCacheQuery is parsed on its own, and
	 * only on demand, by getOptionalCacheComplexQuery.
	 */
	protected String query = "";
	protected String optionalCacheQuery = null;
	/**
	 * -1 marks a time or step as unset. isTimeFrameMonitor counts startTime as set only when it is
	 * above 0.
	 */
	protected long startTime = -1;
	protected long endTime = -1;
	protected long step = -1;
	protected long liveStartTime = -1;
	protected long dataLimitTime = -1;
	protected String fixedInterval = null;
	
	/**
	 * Transient, so it is not written directly. writeObject converts it into
	 * userContextPersistancy, which is serialized, and readObject rebuilds it from that.
	 */
	protected transient UserContext userContext;
	protected  UserContextPersistancy userContextPersistancy;
	protected boolean matchWholeWordsOnly = true;
	protected String enc = "UTF-8";
	
	protected ComplexSearchQuery complexQuery = null;
	
	protected double cpuLimit = -1;
	/**
	 * Serializable form of repository, refreshed in writeObject and used by readObject to build a
	 * new SearchDataRepository. The three repository fields below are transient, and only
	 * repository is restored this way.
	 */
	protected SearchDataRepositoryPersistency repositoryPersistency = null;
	protected transient SearchDataRepository repository;	
	protected transient SearchDataRepository cacheRepository;	
	protected transient SearchDataRepository gadgetRepository;	
	protected int executeMode = EXECUTE_MODE_NONE;
	protected int requesterType = REQUESTER_TYPE_NONE;
	protected transient File cacheDirectory = null;
	
	protected boolean forceUpdateDataModel = false;
	protected boolean useIndex = true;
	
	protected boolean forceSaveRefOnly = false;
	protected boolean useSearchEngineResultsOnly = true;
	protected boolean validateCacheTimes = false;
	/**
	 * Null by default. The setter keeps the caller's set by reference, so later changes to that
	 * set show here and in any clone.
	 */
	protected Set<String> filterLogsIds = null;
	protected boolean keepDocScoresList = true;
	protected boolean globalCache = false;
	protected boolean readOnly = false;
	
	protected boolean checkForGlobalUser = false;	
	protected long reuseSearchTime = -1;
	
	protected boolean userDynamicJob = false;
	
	protected int maxResults =-1;
	
	protected boolean loadingFromCacheResults = false;
	protected boolean changeToRemoteIfNoCache = false;	
	protected boolean returnOnMaxResults = false;
	protected boolean reuse = false;
	
	

	
	
	
	protected transient SearchDataCacheRep cacheRep = null;
	protected boolean allowRepRepWriteToFile = false;
	
	
	protected boolean forceUseGlobalCacheOnly = false;
	
	/**
	 * Both values 0 turn the time check in isPassComplexLimitedTime off. It takes effect only when
	 * both are above 0.
	 */
	protected long complexProcessStartTime = 0;
	protected long complexProcessLimitTime = 0;
	protected boolean statistcsData = false;
	
	protected boolean addEmptyLogs = false;
	
	protected boolean needOriginalData = false;
	
	
	protected boolean allowWaitForGlobalCache = false;
	
	protected boolean timesUpdated = false;
	
	/**
	 * These model fields are not transient. Any non-null value must be serializable, or writing
	 * this request fails.
	 */
	protected ExternalSearchDataModel externalDataModel = null;
	protected SearchDataTimeFramesInfo timeFrameInfo = null;
	
	protected SearchResultDataModel preparedInAdvance = null;
	
	
	protected String drillDownOwnerUser = null;
	/**
	 * Added to endTime by getEndTime, and to nothing else.
	 */
	protected long futureTimeInterval = 0;
	
	protected String savedSearchId = null;
	
	/**
	 * Transient while savedSearchId is serialized. After a round trip isSavedSearch can return
	 * true while this field is null.
	 */
	protected transient SavedSearch savedSearch = null;
	
	protected String dataType = null;
	
	protected boolean rerunLastData =false;
	
	protected SearchResultDataModel startedInputModel = null;
	
	protected SearchLimitInfo searchLimitInfo = null;
	
	
	public SearchDataRequest() {
	}



	/**
	 * Delegates to the parsed query and returns null until complexQuery has been set, for example
	 * by updateComplexQuery.
	 */
	public String getCacheKey() {
		if (complexQuery != null){
			return complexQuery.getCacheKey();
		}
		
		return null;
	}
	
	public String getQuery() {
		return query;
	}
	
	public void setQuery(String query) {
		this.query = query;
	}
	
	public long getStartTime() {
		return startTime;
	}
	
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}
	
	/**
	 * Returns the stored end plus futureTimeInterval, so get does not round-trip set when the
	 * interval is nonzero. For example, endTime 1000 with an interval of 500 gives 1500. With the
	 * defaults it gives -1 + 0 = -1.
	 */
	public long getEndTime() {
		return endTime  + futureTimeInterval;
	}
	
	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}
	
	public long getStep() {
		return step;
	}
	
	public void setStep(long step) {
		this.step = step;
	}
	
	public UserContext getUserContext() {
		return userContext;
	}

	
	public void setUserContext(UserContext userContext) {
		this.userContext = userContext;
	}

	
	public boolean isMatchWholeWordsOnly() {
		return matchWholeWordsOnly;
	}

	
	public void setMatchWholeWordsOnly(boolean matchWholeWordsOnly) {
		this.matchWholeWordsOnly = matchWholeWordsOnly;
	}

	
	public String getEnc() {
		return enc;
	}

	
	public void setEnc(String enc) {
		this.enc = enc;
	}



	public ComplexSearchQuery getComplexQuery() {
		return complexQuery;
	}



	public void setComplexQuery(ComplexSearchQuery complexQuery) {
		this.complexQuery = complexQuery;
	}

	
	/**
	 * Reads the current user context and query, so setQuery and setUserContext should come first.
	 * It wraps them with a new empty InputQueryInfoRequest and replaces complexQuery with whatever
	 * the parse returns. Exceptions from the parse are not caught here.
	 */
	public void updateComplexQuery(){
		SearchQueryParseRequest parseRequest = new SearchQueryParseRequest(getUserContext(),getQuery());
		InputQueryInfoRequest inputRequest = new InputQueryInfoRequest();
		parseRequest.setInputRequest(inputRequest);
		SearchQueryParseResponse response = SearchUtil.getSearchQueryParseResponse(parseRequest);
			
		setComplexQuery(response.getComplexQuery());		
	}
	
	/**
	 * Same steps as updateComplexQuery, except that the parse request is marked to ignore
	 * validation.
	 */
	public void updateComplexQueryNoValidation(){
		SearchQueryParseRequest parseRequest = new SearchQueryParseRequest(getUserContext(),getQuery());
		InputQueryInfoRequest inputRequest = new InputQueryInfoRequest();
		parseRequest.setInputRequest(inputRequest);
		parseRequest.setIgnoreValidation(true);
		SearchQueryParseResponse response = SearchUtil.getSearchQueryParseResponse(parseRequest);
			
		setComplexQuery(response.getComplexQuery());		
	}
	
	
	/**
	 * Parses optionalCacheQuery again on every call and does not store the result in complexQuery.
	 * Any exception is logged together with the query text, and null is returned instead.
	 */
	public ComplexSearchQuery getOptionalCacheComplexQuery() {
		try{

			SearchQueryParseRequest parseRequest = new SearchQueryParseRequest(getUserContext(),getOptionalCacheQuery());
			InputQueryInfoRequest inputRequest = new InputQueryInfoRequest();
			parseRequest.setInputRequest(inputRequest);
			SearchQueryParseResponse response = SearchUtil.getSearchQueryParseResponse(parseRequest);
			
			return response.getComplexQuery();
			
		}catch(Exception e){
			log.error("failed to getOptionalCacheComplexQuery for query " + getOptionalCacheQuery(),e);
		}		
		
		return null;
	}
	
	public double getCpuLimit() {
		return cpuLimit;
	}
	
	public void setCpuLimit(double cpuLimit) {
		this.cpuLimit = cpuLimit;
	}



	public SearchDataRepository getRepository() {
		return repository;
	}



	public void setRepository(SearchDataRepository repository) {
		this.repository = repository;
	}



	
	
	

	public int getExecuteMode() {
		return executeMode;
	}



	public void setExecuteMode(int executeMode) {
		this.executeMode = executeMode;
	}


	
	public int getRequesterType() {
		return requesterType;
	}

	
	public void setRequesterType(int requesterType) {
		this.requesterType = requesterType;
	}



	public File getCacheDirectory() {
		return cacheDirectory;
	}



	public void setCacheDirectory(File cacheDirectory) {
		this.cacheDirectory = cacheDirectory;
	}



	public String getFixedInterval() {
		return fixedInterval;
	}



	public void setFixedInterval(String fixedInterval) {
		this.fixedInterval = fixedInterval;
	}



	public boolean isForceUpdateDataModel() {
		return forceUpdateDataModel;
	}



	public void setForceUpdateDataModel(boolean forceUpdateDataModel) {
		this.forceUpdateDataModel = forceUpdateDataModel;
	}



	public boolean isUseIndex() {
		return useIndex;
	}



	public void setUseIndex(boolean useIndex) {
		this.useIndex = useIndex;
	}



	
	public boolean isForceSaveRefOnly() {
		return forceSaveRefOnly;
	}

	
	public void setForceSaveRefOnly(boolean forceSaveRefOnly) {
		this.forceSaveRefOnly = forceSaveRefOnly;
	}



	public boolean isUseSearchEngineResultsOnly() {
		return useSearchEngineResultsOnly;
	}



	public void setUseSearchEngineResultsOnly(boolean useSearchEngineResultsOnly) {
		this.useSearchEngineResultsOnly = useSearchEngineResultsOnly;
	}



	public boolean isValidateCacheTimes() {
		return validateCacheTimes;
	}



	public void setValidateCacheTimes(boolean validateCacheTimes) {
		this.validateCacheTimes = validateCacheTimes;
	}



	public Set<String> getFilterLogsIds() {
		return filterLogsIds;
	}



	public void setFilterLogsIds(Set<String> filterLogsIds) {
		this.filterLogsIds = filterLogsIds;
	}



	public boolean isKeepDocScoresList() {
		return keepDocScoresList;
	}



	public void setKeepDocScoresList(boolean keepDocScoresList) {
		this.keepDocScoresList = keepDocScoresList;
	}



	
	public long getLiveStartTime() {
		return liveStartTime;
	}

	
	public void setLiveStartTime(long liveStartTime) {
		this.liveStartTime = liveStartTime;
	}



	public boolean isGlobalCache() {
		return globalCache;
	}



	public void setGlobalCache(boolean globalCache) {
		this.globalCache = globalCache;
	}



	public SearchDataRepository getCacheRepository() {
		return cacheRepository;
	}



	public void setCacheRepository(SearchDataRepository cacheRepository) {
		this.cacheRepository = cacheRepository;
	}



	public boolean isReadOnly() {
		return readOnly;
	}



	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}



	
	public String getOptionalCacheQuery() {
		return optionalCacheQuery;
	}



	
	public void setOptionalCacheQuery(String optionalCacheQuery) {
		this.optionalCacheQuery = optionalCacheQuery;
	}



	public boolean isCheckForGlobalUser() {
		return checkForGlobalUser;
	}



	public void setCheckForGlobalUser(boolean checkForGlobalUser) {
		this.checkForGlobalUser = checkForGlobalUser;
	}



	public long getReuseSearchTime() {
		return reuseSearchTime;
	}



	public void setReuseSearchTime(long reuseSearchTime) {
		this.reuseSearchTime = reuseSearchTime;
	}
	
	public boolean isMonitor() {
		return  getExecuteMode() == EXECUTE_MODE_SEARCH_MONITOR;
	}
	
	/**
	 * True only in monitor mode with a start time above 0. The default -1 start makes it false.
	 */
	public boolean isTimeFrameMonitor() {
		return  isMonitor() && getStartTime() > 0;
	}



	
	public boolean isUserDynamicJob() {
		return userDynamicJob;
	}



	
	public void setUserDynamicJob(boolean userDynamicJob) {
		this.userDynamicJob = userDynamicJob;
	}



	/**
	 * Before the default write, the transient repository and user context are turned into their
	 * serializable forms so they travel with the object. Any Throwable during this step is
	 * swallowed, which leaves the persistency fields at their earlier values and lets
	 * serialization go ahead.
	 */
	private void writeObject(java.io.ObjectOutputStream out) throws IOException{
		try{
			if (repository != null){
				repositoryPersistency = repository.getPersistency();
			}
			
			if (userContext != null){
				userContextPersistancy = UserContextManager.getInstance().createUserContextPersistancy(userContext);								
			}
		}catch(Throwable e){
			
		}
		
		// Must run after the conversion above so that the freshly set persistency fields are the
		// ones written.
		out.defaultWriteObject();
	}

	/**
	 * The default read runs first because it fills the persistency fields. The transient targets
	 * are null at that point, so the null checks pass whenever a persistency form was written. A
	 * rebuild failure is logged and leaves that field null, and deserialization still succeeds.
	 */
	private void readObject(java.io.ObjectInputStream in) throws IOException,ClassNotFoundException{
		in.defaultReadObject();

		if (userContext == null && userContextPersistancy != null){
			try{
				userContext = UserContextManager.getInstance().createUserContextFromPersistancy(userContextPersistancy);
			}catch(Exception e){
				log.error("Failed to load user context from userContextPersistancy for user " + userContextPersistancy.getUserName(),e);
			}

		}
		
		if (repository == null && repositoryPersistency != null){
			try{
				repository = new SearchDataRepository(repositoryPersistency);
			}catch(Exception e){
				log.error("Failed to load user repository from repositoryPersistency " + repositoryPersistency.getPath(),e);
			}

		}
		
	}



	
	public int getMaxResults() {
		return maxResults;
	}



	
	public void setMaxResults(int maxResults) {
		this.maxResults = maxResults;
	}



	
	public SearchDataRepository getGadgetRepository() {
		return gadgetRepository;
	}



	
	public void setGadgetRepository(SearchDataRepository gadgetRepository) {
		this.gadgetRepository = gadgetRepository;
	}


	
	/**
	 * True only when the request is both global-cache and read-only.
	 */
	public boolean isGlobalCacheReadOnly() {
		return isGlobalCache() && isReadOnly();
	}



	/**
	 * True in three cases: a global-cache read-only request, an AGG requester (8), or a
	 * SAVED_SEARCH_RESULT requester (9).
	 */
	public boolean isRunComplexOnly() {
		return isGlobalCacheReadOnly() || getRequesterType() == REQUESTER_TYPE_AGG || getRequesterType() == REQUESTER_TYPE_SAVED_SEARCH_RESULT;
	}



	
	public boolean isLoadingFromCacheResults() {
		return loadingFromCacheResults;
	}



	
	public void setLoadingFromCacheResults(boolean loadingFromCacheResults) {
		this.loadingFromCacheResults = loadingFromCacheResults;
	}



	
	public boolean isChangeToRemoteIfNoCache() {
		return changeToRemoteIfNoCache;
	}



	
	public void setChangeToRemoteIfNoCache(boolean changeToRemoteIfNoCache) {
		this.changeToRemoteIfNoCache = changeToRemoteIfNoCache;
	}



	/**
	 * Object.clone copies fields shallowly. The clone shares complexQuery, filterLogsIds, the
	 * repositories and all the models with the original.
	 */
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}



	
	public boolean isReturnOnMaxResults() {
		return returnOnMaxResults;
	}



	
	public void setReturnOnMaxResults(boolean returnOnMaxResults) {
		this.returnOnMaxResults = returnOnMaxResults;
	}



	
	public long getDataLimitTime() {
		return dataLimitTime;
	}



	
	public void setDataLimitTime(long dataLimitTime) {
		this.dataLimitTime = dataLimitTime;
	}



	
	public boolean isReuse() {
		return reuse;
	}



	
	public void setReuse(boolean reuse) {
		this.reuse = reuse;
	}



	
	public SearchDataCacheRep getCacheRep() {
		return cacheRep;
	}



	
	public void setCacheRep(SearchDataCacheRep cacheRep) {
		this.cacheRep = cacheRep;
	}



	
	public boolean isAllowRepRepWriteToFile() {
		return allowRepRepWriteToFile;
	}



	
	public void setAllowRepRepWriteToFile(boolean allowRepRepWriteToFile) {
		this.allowRepRepWriteToFile = allowRepRepWriteToFile;
	}



	
	public long getComplexProcessStartTime() {
		return complexProcessStartTime;
	}



	
	public void setComplexProcessStartTime(long complexProcessStartTime) {
		this.complexProcessStartTime = complexProcessStartTime;
	}



	
	public long getComplexProcessLimitTime() {
		return complexProcessLimitTime;
	}



	
	public void setComplexProcessLimitTime(long complexProcessLimitTime) {
		this.complexProcessLimitTime = complexProcessLimitTime;
	}

	
	/**
	 * Elapsed time is measured from complexProcessStartTime in milliseconds. For example, start
	 * 10000, limit 3000 and now 14000 give a diff of 4000, which is above 3000, so the result is
	 * true. A start or limit of 0 or below, or a diff of 0 or below (the clock is not past the
	 * start), gives false.
	 */
	public boolean isPassComplexLimitedTime() {
		if (complexProcessStartTime > 0 && complexProcessLimitTime>0){
			long diff = System.currentTimeMillis() - complexProcessStartTime;
			
			if (diff > 0){
				return (diff) > complexProcessLimitTime;
			}	
		}
		
		return false;
	}
	
	
	public boolean isForceUseGlobalCacheOnly() {
		return forceUseGlobalCacheOnly;
	}



	
	public void setForceUseGlobalCacheOnly(boolean forceUseGlobalCacheOnly) {
		this.forceUseGlobalCacheOnly = forceUseGlobalCacheOnly;
	}



	public boolean isStatistcsData() {
		return statistcsData;
	}



	
	public void setStatistcsData(boolean statistcsData) {
		this.statistcsData = statistcsData;
	}



	
	public boolean isAddEmptyLogs() {
		return addEmptyLogs;
	}



	
	public void setAddEmptyLogs(boolean addEmptyLogs) {
		this.addEmptyLogs = addEmptyLogs;
	}



	
	public boolean isNeedOriginalData() {
		return needOriginalData;
	}



	
	public void setNeedOriginalData(boolean needOriginalData) {
		this.needOriginalData = needOriginalData;
	}
	
	/**
	 * Requires execute mode SEARCH (1) and a requester of GADGET (2) or USER_GADGET (4).
	 * REQUESTER_TYPE_GADGET_DRILLDOWN (3) does not match.
	 */
	public boolean isGadgetDrillDown(){
		return executeMode == EXECUTE_MODE_SEARCH
				&&
				(requesterType == REQUESTER_TYPE_GADGET || requesterType == REQUESTER_TYPE_USER_GADGET);
	}
	
	/**
	 * Looks at the mode alone, so it is also true for the gadget drill-downs that
	 * isGadgetDrillDown detects.
	 */
	public boolean isUserSearch(){
		int mode = getExecuteMode();
		return mode == EXECUTE_MODE_SEARCH;
	}
	
	/**
	 * Same condition as isGadgetDrillDown with readOnly added.
	 */
	public boolean isGadgetDrillDownReadOnly(){
		return executeMode == EXECUTE_MODE_SEARCH
				&&
				(requesterType == REQUESTER_TYPE_GADGET || requesterType == REQUESTER_TYPE_USER_GADGET) && readOnly;
	}



	
	public boolean isAllowWaitForGlobalCache() {
		return allowWaitForGlobalCache;
	}



	
	public void setAllowWaitForGlobalCache(boolean allowWaitForGlobalCache) {
		this.allowWaitForGlobalCache = allowWaitForGlobalCache;
	}



	
	public ExternalSearchDataModel getExternalDataModel() {
		return externalDataModel;
	}



	
	public void setExternalDataModel(ExternalSearchDataModel externalDataModel) {
		this.externalDataModel = externalDataModel;
	}



	
	public SearchDataTimeFramesInfo getTimeFrameInfo() {
		return timeFrameInfo;
	}



	
	public void setTimeFrameInfo(SearchDataTimeFramesInfo timeFrameInfo) {
		this.timeFrameInfo = timeFrameInfo;
	}



	
	public SearchResultDataModel getPreparedInAdvance() {
		return preparedInAdvance;
	}



	
	public void setPreparedInAdvance(
			SearchResultDataModel preparedInAdvance) {
		this.preparedInAdvance = preparedInAdvance;
	}



	
	public boolean isTimesUpdated() {
		return timesUpdated;
	}



	
	public void setTimesUpdated(boolean timesUpdated) {
		this.timesUpdated = timesUpdated;
	}



	
	public String getDrillDownOwnerUser() {
		return drillDownOwnerUser;
	}



	
	public void setDrillDownOwnerUser(String drillDownOwnerUser) {
		this.drillDownOwnerUser = drillDownOwnerUser;
	}



	
	public long getFutureTimeInterval() {
		return futureTimeInterval;
	}



	
	public void setFutureTimeInterval(long futureTimeInterval) {
		this.futureTimeInterval = futureTimeInterval;
	}



	
	public String getSavedSearchId() {
		return savedSearchId;
	}



	
	public void setSavedSearchId(String savedSearchId) {
		this.savedSearchId = savedSearchId;
	}
	
	/**
	 * Depends only on the id string. The transient savedSearch object may still be null, for
	 * example after deserialization.
	 */
	public boolean isSavedSearch(){
		return StringUtil.isNotEmpty(savedSearchId);
	}



	
	public SavedSearch getSavedSearch() {
		return savedSearch;
	}



	
	public void setSavedSearch(SavedSearch savedSearch) {
		this.savedSearch = savedSearch;
	}



	
	public String getDataType() {
		return dataType;
	}



	
	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	
	
	
	/**
	 * When complexQuery is unset this returns that null field. getViewComplexQuery below behaves
	 * the same way.
	 */
	public ComplexSearchQuery getResultComplexQuery() {
		if (complexQuery != null){
			return complexQuery.getResultComplexQuery();
		}
		return complexQuery;
	}	
	
	
	public ComplexSearchQuery getViewComplexQuery() {
		if (complexQuery != null){
			return complexQuery.getViewComplexQuery();
		}
		return complexQuery;
	}
	
	
	
	
	
	public boolean isAddMergeData(){
		return getRequesterType() == REQUESTER_TYPE_AGG;
	}
	
	/**
	 * A non-null startedInputModel always gives false. Otherwise the result is true only for the
	 * SAVED_SEARCH_RESULT requester (9).
	 */
	public boolean isUpdatingMergeResultOnly(){
		if (getStartedInputModel() != null){
			return false;
		}
		
		return getRequesterType() == REQUESTER_TYPE_SAVED_SEARCH_RESULT;
	}



	
	public boolean isRerunLastData() {
		return rerunLastData;
	}



	
	public void setRerunLastData(boolean rerunLastData) {
		this.rerunLastData = rerunLastData;
	}



	
	public SearchResultDataModel getStartedInputModel() {
		return startedInputModel;
	}



	
	public void setStartedInputModel(SearchResultDataModel startedInputModel) {
		this.startedInputModel = startedInputModel;
	}



	
	public SearchLimitInfo getSearchLimitInfo() {
		return searchLimitInfo;
	}



	
	public void setSearchLimitInfo(SearchLimitInfo searchLimitInfo) {
		this.searchLimitInfo = searchLimitInfo;
	}
	
	/**
	 * True if the parsed query asks for view-and-limit, or if limit info is present and
	 * SearchEventLimiter says its maximum event count calls for limiting. An unparsed query only
	 * blocks the first test.
	 */
	public boolean isSearchAndLimit(){
		return (complexQuery != null && complexQuery.isViewAndLimit()) || (searchLimitInfo != null && SearchEventLimiter.shouldLimitEvents(searchLimitInfo.getMaxNumOfEvents()));
	}
	
	/**
	 * Judged only by the limit info's end time being set (above -1). The maximum event count is
	 * not checked.
	 */
	public boolean isEventLimitAppliedAndTruncated(){
		return (searchLimitInfo != null && searchLimitInfo.getEndTime() > -1);
	}
	
	/**
	 * Only the second half of isSearchAndLimit, so a parsed query's view-and-limit setting has no
	 * effect here.
	 */
	public boolean isEventLimitApplied(){
		return (searchLimitInfo != null && SearchEventLimiter.shouldLimitEvents(searchLimitInfo.getMaxNumOfEvents()));
	}
	
	
}
