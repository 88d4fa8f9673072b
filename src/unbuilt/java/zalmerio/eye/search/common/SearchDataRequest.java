/*
 * Carries every setting for one search run as a serializable, cloneable bean: the query text and
 * its parsed ComplexSearchQuery, the time window, the user context, the repositories to use, and
 * many behaviour flags. Most members are plain accessors, and the derived checks (isMonitor,
 * isTimeFrameMonitor, isGadgetDrillDown, isPassComplexLimitedTime) combine the execute mode,
 * requester type, times and flags. The parsed query exists only after updateComplexQuery or
 * setComplexQuery, and getCacheKey depends on it. writeObject turns the live repository and user
 * context into persistable forms, and readObject rebuilds them, while the other transient fields
 * come back null.
 */
package zalmerio.eye.search.common;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Set;

import org.apache.log4j.Logger;

import zalmerio.eye.data.filters.query.inputs.InputQueryInfoRequest;
import zalmerio.eye.search.SearchQueryParseRequest;
import zalmerio.eye.search.SearchQueryParseResponse;
import zalmerio.eye.search.SearchUtil;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.query.ComplexSearchQuery;
import zalmerio.eye.search.shredder.models.ExternalSearchDataModel;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.UserContextManager;
import zalmerio.eye.site.UserContextPersistancy;

public class SearchDataRequest implements Serializable, Cloneable
{
	/**
	 * Fixes the serialized class identity, so changing it makes previously serialized requests
	 * unreadable, failing with InvalidClassException.
	 */
	private static final long serialVersionUID = 2821870002865118013L;
	private static final Logger log = Logger.getLogger(SearchDataRequest.class);
	
	

	/**
	 * Execute modes for executeMode. setExecuteMode accepts any int without checking it against
	 * this list, and isMonitor, isGadgetDrillDown and isGadgetDrillDownReadOnly each test for
	 * specific values.
	 */
	public static final int EXECUTE_MODE_NONE = 0;

	public static final int EXECUTE_MODE_SEARCH = 1;
	public static final int EXECUTE_MODE_GADGETS_UI = 2;
	public static final int EXECUTE_MODE_GADGETS_JOB = 3;
	public static final int EXECUTE_MODE_SEARCH_MONITOR = 4;
	public static final int EXECUTE_MODE_SEARCH_LIVE = 5;
	public static final int EXECUTE_MODE_GADGETS_MEMORY_UI = 6;

	/**
	 * Requester kinds for requesterType, likewise stored unchecked. The drill-down checks in this
	 * class test only REQUESTER_TYPE_GADGET and REQUESTER_TYPE_USER_GADGET.
	 */
	public static final int REQUESTER_TYPE_NONE = 0;
	public static final int REQUESTER_TYPE_USER_SEARCH = 1;

	public static final int REQUESTER_TYPE_GADGET = 2;
	public static final int REQUESTER_TYPE_GADGET_DRILLDOWN = 3;
	public static final int REQUESTER_TYPE_USER_GADGET = 4;
	public static final int REQUESTER_TYPE_READ_CACHE = 5;
	public static final int REQUESTER_TYPE_API = 6;
	public static final int REQUESTER_TYPE_MONITOR = 7;


	protected String query = "";
	/**
	 * A second query text, parsed only on demand by getOptionalCacheComplexQuery and never kept
	 * here in parsed form.
	 */
	protected String optionalCacheQuery = null;
	
	
	/**
	 * The time window defaults to -1, and a startTime of -1 fails the greater-than-zero test in
	 * isTimeFrameMonitor.
	 */
	protected long startTime = -1;
	/**
	 * Raw end time. getEndTime returns this value plus futureTimeInterval, so with the defaults it
	 * reports -1 + 0 = -1.
	 */
	protected long endTime = -1;
	protected long step = -1;

	

	protected long liveStartTime = -1;

	protected long dataLimitTime = -1;
	protected String fixedInterval = null;

	/**
	 * Transient, so default serialization skips it. writeObject snapshots it into
	 * userContextPersistancy, and readObject rebuilds it from there.
	 */
	protected transient UserContext userContext;
	protected UserContextPersistancy userContextPersistancy;
	protected boolean matchWholeWordsOnly = true;
	protected String enc = "UTF-8";

	/**
	 * Parsed form of query. It stays null until updateComplexQuery or setComplexQuery runs, and
	 * while it is null getCacheKey returns null.
	 */
	protected ComplexSearchQuery complexQuery = null;

	protected double cpuLimit = -1;

	/**
	 * Written in place of the transient repository, and refreshed from repository.getPersistency()
	 * on each serialization.
	 */
	protected SearchDataRepositoryPersistency repositoryPersistency = null;
	protected transient SearchDataRepository repository;
	
	/**
	 * Transient and not rebuilt by readObject. After deserialization cacheRepository,
	 * gadgetRepository, cacheDirectory and cacheRep are all null and must be set again.
	 */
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
	 * Null by default. setFilterLogsIds stores the caller's set itself, so later changes to that
	 * set show through here, and clones share it too.
	 */
	protected Set<String> filterLogsIds = null;
	protected boolean keepDocScoresList=true;
	protected boolean globalCache = false;
	protected boolean readOnly = false;
	protected boolean checkForGlobalUser = false;
	protected long reuseSearchTime = -1;
	protected boolean userDynamicJob = false;
	protected int maxResults = -1;
	protected boolean loadingFromCacheResults = false;
	protected boolean changeToRemoteIfNoCache=false;
	protected boolean returnOnMaxResults=false;
	protected boolean reuse=false;
	protected transient SearchDataCacheRep cacheRep=null;
	protected boolean allowRepRepWriteToFile=false;
	protected boolean forceUseGlobalCacheOnly = false;
	/**
	 * Both values must be positive for isPassComplexLimitedTime to ever report true, so the
	 * default of 0 switches the limit off.
	 */
	protected long complexProcessStartTime = 0;
	protected long complexProcessLimitTime = 0;
	protected boolean statistcsData = false;
	protected boolean addEmptyLogs = false;
	protected boolean needOriginalData = false;
	protected boolean allowWaitForGlobalCache = false;
	protected boolean timesUpdated = false;
	protected ExternalSearchDataModel externalDataModel = null;
	protected SearchDataTimeFramesInfo timeFrameInfo = null;
	protected SearchResultDataModel preparedInAdvance=null;
	protected String drillDownOwnerUser = null;
	/**
	 * Added to endTime only in getEndTime; setEndTime stores the raw value.
	 */
	protected long futureTimeInterval=0;
	
	
	
	/**
	 * Delegates to the parsed query, so it returns null until updateComplexQuery or
	 * setComplexQuery has supplied one. The query text on its own is never used for the key.
	 */
	public String getCacheKey()
	{
		if (complexQuery != null)
		{
			String cacheKey = complexQuery.getCacheKey();
			return cacheKey;
		}

		return null;
	}
	
	public String getQuery()
	{
		return query;
	}

	public void setQuery(String query)
	{
		this.query = query;
	}

	public long getStartTime()
	{
		return startTime;
	}

	public void setStartTime(long startTime)
	{
		this.startTime = startTime;
	}

	/**
	 * Shifts the stored end by futureTimeInterval: an endTime of 10000 with an interval of 500
	 * gives 10500. Because setEndTime stores the raw value, setEndTime(getEndTime()) adds the
	 * interval a second time.
	 */
	public long getEndTime()
	{
		return endTime+futureTimeInterval;
	}

	public void setEndTime(long endTime)
	{
		this.endTime = endTime;
	}

	public long getStep()
	{
		return step;
	}

	public void setStep(long step)
	{
		this.step = step;
	}

	public UserContext getUserContext()
	{
		return userContext;
	}

	public void setUserContext(UserContext userContext)
	{
		this.userContext = userContext;
	}

	

	public boolean isMatchWholeWordsOnly()
	{
		return matchWholeWordsOnly;
	}

	public void setMatchWholeWordsOnly(boolean matchWholeWordsOnly)
	{
		this.matchWholeWordsOnly = matchWholeWordsOnly;
	}

	public String getEnc()
	{
		return enc;
	}

	public void setEnc(String enc)
	{
		this.enc = enc;
	}

	public ComplexSearchQuery getComplexQuery()
	{
		return complexQuery;
	}

	public void setComplexQuery(ComplexSearchQuery complexQuery)
	{
		this.complexQuery = complexQuery;
	}

	/**
	 * Parses the current query text under the current user context, with a fresh
	 * InputQueryInfoRequest, through SearchUtil, then overwrites complexQuery with the result.
	 * Nothing is caught here, so a parse failure propagates and leaves the previous complexQuery
	 * in place because setComplexQuery runs last.
	 */
	public void updateComplexQuery()
	{
		SearchQueryParseRequest parseRequest = new SearchQueryParseRequest(getUserContext(), getQuery());
		InputQueryInfoRequest inputRequest = new InputQueryInfoRequest();
		parseRequest.setInputRequest(inputRequest);
		SearchQueryParseResponse response = SearchUtil.getSearchQueryParseResponse(parseRequest);
		setComplexQuery(response.getComplexQuery());
	}
	
	/**
	 * Runs the same parse as updateComplexQuery on optionalCacheQuery but only returns the result,
	 * without storing it. Any Exception is logged with the query text and turned into null, so
	 * callers must handle a null return.
	 */
	public ComplexSearchQuery getOptionalCacheComplexQuery()
	{
		try
		{
			SearchQueryParseRequest parseRequest = new SearchQueryParseRequest(getUserContext(), getOptionalCacheQuery());
			InputQueryInfoRequest inputRequest = new InputQueryInfoRequest();
			parseRequest.setInputRequest(inputRequest);
			SearchQueryParseResponse response = SearchUtil.getSearchQueryParseResponse(parseRequest);
			
			return response.getComplexQuery();
			
		}
		catch(Exception e)
		{
			log.error("failed to getOptionalCacheComplexQuery for query "+getOptionalCacheQuery(),e);
			return null;
		}
	}

	public double getCpuLimit()
	{
		return cpuLimit;
	}

	public void setCpuLimit(double cpuLimit)
	{
		this.cpuLimit = cpuLimit;
	}

	public SearchDataRepository getRepository()
	{
		return repository;
	}

	public void setRepository(SearchDataRepository repository)
	{
		this.repository = repository;
	}

	

	public int getExecuteMode()
	{
		return executeMode;
	}

	public void setExecuteMode(int executeMode)
	{
		this.executeMode = executeMode;
	}

	public int getRequesterType()
	{
		return requesterType;
	}

	public void setRequesterType(int requesterType)
	{
		this.requesterType = requesterType;
	}

	public File getCacheDirectory()
	{
		return cacheDirectory;
	}

	public void setCacheDirectory(File cacheDirectory)
	{
		this.cacheDirectory = cacheDirectory;
	}

	public String getFixedInterval()
	{
		return fixedInterval;
	}

	public void setFixedInterval(String fixedInterval)
	{
		this.fixedInterval = fixedInterval;
	}

	public boolean isForceUpdateDataModel()
	{
		return forceUpdateDataModel;
	}

	public void setForceUpdateDataModel(boolean forceUpdateDataModel)
	{
		this.forceUpdateDataModel = forceUpdateDataModel;
	}

	public boolean isUseIndex()
	{
		return useIndex;
	}

	public void setUseIndex(boolean useIndex)
	{
		this.useIndex = useIndex;
	}

	public boolean isForceSaveRefOnly()
	{
		return forceSaveRefOnly;
	}

	public void setForceSaveRefOnly(boolean forceSaveRefOnly)
	{
		this.forceSaveRefOnly = forceSaveRefOnly;
	}

	public boolean isUseSearchEngineResultsOnly()
	{
		return useSearchEngineResultsOnly;
	}

	public void setUseSearchEngineResultsOnly(boolean useSearchEngineResultsOnly)
	{
		this.useSearchEngineResultsOnly = useSearchEngineResultsOnly;
	}

	public boolean isValidateCacheTimes()
	{
		return validateCacheTimes;
	}

	public void setValidateCacheTimes(boolean validateCacheTimes)
	{
		this.validateCacheTimes = validateCacheTimes;
	}

	public Set<String> getFilterLogsIds()
	{
		return filterLogsIds;
	}

	public void setFilterLogsIds(Set<String> filterLogsIds)
	{
		this.filterLogsIds = filterLogsIds;
	}

	public boolean isKeepDocScoresList()
	{
		return keepDocScoresList;
	}

	public void setKeepDocScoresList(boolean keepDocScoresList)
	{
		this.keepDocScoresList = keepDocScoresList;
	}

	public long getLiveStartTime()
	{
		return liveStartTime;
	}

	public void setLiveStartTime(long liveStartTime)
	{
		this.liveStartTime = liveStartTime;
	}

	public boolean isGlobalCache()
	{
		return globalCache;
	}

	public void setGlobalCache(boolean globalCache)
	{
		this.globalCache = globalCache;
	}

	public SearchDataRepository getCacheRepository()
	{
		return cacheRepository;
	}

	public void setCacheRepository(SearchDataRepository cacheRepository)
	{
		this.cacheRepository = cacheRepository;
	}

	public boolean isReadOnly()
	{
		return readOnly;
	}

	public void setReadOnly(boolean readOnly)
	{
		this.readOnly = readOnly;
	}

	public String getOptionalCacheQuery()
	{
		return optionalCacheQuery;
	}

	public void setOptionalCacheQuery(String optionalCacheQuery)
	{
		this.optionalCacheQuery = optionalCacheQuery;
	}

	public boolean isCheckForGlobalUser()
	{
		return checkForGlobalUser;
	}

	public void setCheckForGlobalUser(boolean checkForGlobalUser)
	{
		this.checkForGlobalUser = checkForGlobalUser;
	}

	 
	public long getReuseSearchTime()
	{
		return reuseSearchTime;
	}

	public void setReuseSearchTime(long reuseSearchTime)
	{
		this.reuseSearchTime = reuseSearchTime;
	}

	public boolean isMonitor()
	{
		return getExecuteMode() == EXECUTE_MODE_SEARCH_MONITOR;
	}

	/**
	 * True only in monitor mode with a positive start time; the default startTime of -1, or a
	 * startTime of 0, makes it false.
	 */
	public boolean isTimeFrameMonitor()
	{
		return isMonitor() && getStartTime() > 0 ;
	}

	public boolean isUserDynamicJob()
	{
		return userDynamicJob;
	}

	public void setUserDynamicJob(boolean userDynamicJob)
	{
		this.userDynamicJob = userDynamicJob;
	}

	
	/**
	 * Before the default field write, converts the transient repository and user context into
	 * their persistable forms so that they travel in the stream. Any Throwable from that
	 * conversion is ignored, the persistency fields keep whatever they held before, and the
	 * default write still runs.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException
	{
		try
		{
			if(repository!=null)
				repositoryPersistency = repository.getPersistency();
			
			if(userContext!=null)
				userContextPersistancy = UserContextManager.getInstance().createUserContextPersistancy(userContext);
			
		}
		catch(Throwable e)
		{
			
		}

		// Must come after the conversion above, or the stream would carry persistency fields that
		// do not match the current repository and user context.
		out.defaultWriteObject();
	}

	// Called during deserialization
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		// Restores the non-transient fields first, because the persistency objects read here are
		// the sources for rebuilding the transient fields below.
		in.defaultReadObject();
		// After default reading, userContext is transient and therefore null, so this branch runs
		// whenever a snapshot was written. If rebuilding fails, the error is logged and
		// userContext stays null.
		if(userContext==null && userContextPersistancy!=null)
		{
			try
			{
				userContext = UserContextManager.getInstance().createUserContextFromPersistancy(userContextPersistancy);
			}
			catch(Exception e)
			{
				log.error("Failed to load user context from userContextPersistancy for user "+userContextPersistancy.getUserName(), e);
			}
		}
		
		// Same pattern for the repository: a new SearchDataRepository is built from the stored
		// persistency, and on failure the request continues with a null repository.
		if(repository==null && repositoryPersistency !=null)
		{
			try
			{
				repository = new SearchDataRepository(repositoryPersistency);
			}
			catch(Exception e)
			{
				log.error("Failed to load user repository from repositoryPersistency "+repositoryPersistency.getPath(),e);
			}
		}
	}

	public int getMaxResults()
	{
		return maxResults;
	}

	public void setMaxResults(int maxResults)
	{
		this.maxResults = maxResults;
	}

	public SearchDataRepository getGadgetRepository()
	{
		return gadgetRepository;
	}

	public void setGadgetRepository(SearchDataRepository gadgetRepository)
	{
		this.gadgetRepository = gadgetRepository;
	}

	/**
	 * True only when globalCache and readOnly are both set.
	 */
	public boolean isGlobalCacheReadOnly()
	{
		return isGlobalCache() && isReadOnly();
	}

	public boolean isLoadingFromCacheResults()
	{
		return loadingFromCacheResults;
	}

	public void setLoadingFromCacheResults(boolean loadingFromCacheResults)
	{
		this.loadingFromCacheResults = loadingFromCacheResults;
	}

	public boolean isChangeToRemoteIfNoCache()
	{
		return changeToRemoteIfNoCache;
	}

	public void setChangeToRemoteIfNoCache(boolean changeToRemoteIfNoCache)
	{
		this.changeToRemoteIfNoCache = changeToRemoteIfNoCache;
	}

	/**
	 * Object.clone makes a shallow field-by-field copy. The copy shares the parsed query, filter
	 * set, repositories, user context and every other referenced object with the original, so
	 * mutating one of those objects affects both requests.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}

	public boolean isReturnOnMaxResults()
	{
		return returnOnMaxResults;
	}

	public void setReturnOnMaxResults(boolean returnOnMaxResults)
	{
		this.returnOnMaxResults = returnOnMaxResults;
	}

	public long getDataLimitTime()
	{
		return dataLimitTime;
	}

	public void setDataLimitTime(long dataLimitTime)
	{
		this.dataLimitTime = dataLimitTime;
	}

	public boolean isReuse()
	{
		return reuse;
	}

	public void setReuse(boolean reuse)
	{
		this.reuse = reuse;
	}

	public SearchDataCacheRep getCacheRep()
	{
		return cacheRep;
	}

	public void setCacheRep(SearchDataCacheRep cacheRep)
	{
		this.cacheRep = cacheRep;
	}

	public boolean isAllowRepRepWriteToFile()
	{
		return allowRepRepWriteToFile;
	}

	public void setAllowRepRepWriteToFile(boolean allowRepRepWriteToFile)
	{
		this.allowRepRepWriteToFile = allowRepRepWriteToFile;
	}

	public long getComplexProcessStartTime()
	{
		return complexProcessStartTime;
	}

	public void setComplexProcessStartTime(long complexProcessStartTime)
	{
		this.complexProcessStartTime = complexProcessStartTime;
	}

	public long getComplexProcessLimitTime()
	{
		return complexProcessLimitTime;
	}

	public void setComplexProcessLimitTime(long complexProcessLimitTime)
	{
		this.complexProcessLimitTime = complexProcessLimitTime;
	}
	
	/**
	 * Reports whether more than complexProcessLimitTime milliseconds have passed since
	 * complexProcessStartTime. With a start of 10000, a limit of 5000 and a current time of 16000,
	 * the difference is 6000 > 5000, so the result is true. At a current time of 15000 the
	 * difference equals the limit, so the result is false.
	 */
	public boolean isPassComplexLimitedTime()
	{
		
		if(complexProcessStartTime>0 && complexProcessLimitTime>0)
		{
			long diff = System.currentTimeMillis()-complexProcessStartTime;
			// A non-positive difference, as when the start lies in the future, never counts as
			// past the limit.
			if(diff>0)
			{
				if(diff > complexProcessLimitTime)
					return true;
			}
		}
		
		return false;
		
	}

	public boolean isForceUseGlobalCacheOnly()
	{
		return forceUseGlobalCacheOnly;
	}

	public void setForceUseGlobalCacheOnly(boolean forceUseGlobalCacheOnly)
	{
		this.forceUseGlobalCacheOnly = forceUseGlobalCacheOnly;
	}

	public boolean isStatistcsData()
	{
		return statistcsData;
	}

	public void setStatistcsData(boolean statistcsData)
	{
		this.statistcsData = statistcsData;
	}

	public boolean isAddEmptyLogs()
	{
		return addEmptyLogs;
	}

	public void setAddEmptyLogs(boolean addEmptyLogs)
	{
		this.addEmptyLogs = addEmptyLogs;
	}

	public boolean isNeedOriginalData()
	{
		return needOriginalData;
	}

	public void setNeedOriginalData(boolean needOriginalData)
	{
		this.needOriginalData = needOriginalData;
	}
	
	/**
	 * A search-mode request counts as a gadget drill-down when it comes from REQUESTER_TYPE_GADGET
	 * or REQUESTER_TYPE_USER_GADGET; any other mode or requester gives false.
	 */
	public boolean isGadgetDrillDown()
	{
		return executeMode==EXECUTE_MODE_SEARCH && (requesterType==REQUESTER_TYPE_GADGET || requesterType==REQUESTER_TYPE_USER_GADGET);
	}
	
	/**
	 * Same test as isGadgetDrillDown, but it also requires readOnly to be set.
	 */
	public boolean isGadgetDrillDownReadOnly()
	{
		return executeMode==EXECUTE_MODE_SEARCH && (requesterType==REQUESTER_TYPE_GADGET || requesterType==REQUESTER_TYPE_USER_GADGET) && readOnly;
	}

	public boolean isAllowWaitForGlobalCache()
	{
		return allowWaitForGlobalCache;
	}

	public void setAllowWaitForGlobalCache(boolean allowWaitForGlobalCache)
	{
		this.allowWaitForGlobalCache = allowWaitForGlobalCache;
	}

	public ExternalSearchDataModel getExternalDataModel()
	{
		return externalDataModel;
	}

	public void setExternalDataModel(ExternalSearchDataModel externalDataModel)
	{
		this.externalDataModel = externalDataModel;
	}

	public SearchDataTimeFramesInfo getTimeFrameInfo()
	{
		return timeFrameInfo;
	}

	public void setTimeFrameInfo(SearchDataTimeFramesInfo timeFrameInfo)
	{
		this.timeFrameInfo = timeFrameInfo;
	}

	public SearchResultDataModel getPreparedInAdvance()
	{
		return preparedInAdvance;
	}

	public void setPreparedInAdvance(SearchResultDataModel preparedInAdvance)
	{
		this.preparedInAdvance = preparedInAdvance;
	}

	public boolean isTimesUpdated()
	{
		return timesUpdated;
	}

	public void setTimesUpdated(boolean timesUpdated)
	{
		this.timesUpdated = timesUpdated;
	}

	public String getDrillDownOwnerUser()
	{
		return drillDownOwnerUser;
	}

	public void setDrillDownOwnerUser(String drillDownOwnerUser)
	{
		this.drillDownOwnerUser = drillDownOwnerUser;
	}

	public long getFutureTimeInterval()
	{
		return futureTimeInterval;
	}

	public void setFutureTimeInterval(long futureTimeInterval)
	{
		this.futureTimeInterval = futureTimeInterval;
	}

}
