/*
 * Carries what one search across several logs needs: the log ids, the search text and term
 * inherited from SearchQuery, an optional date range, per-log query strings, external data
 * sources, remote logs grouped by node id, threading limits, cached results and progress state.
 * Most members are plain accessors; the logic is in setDateSearch, which derives start and end
 * times from a date term, and getSearchTerm, which builds one log's term by parsing its own query
 * and joining it with the date term. equals compares only the inherited state, sort direction and
 * log ids. xplgNodes and updater are transient, so they are null after the query is serialized and
 * read back.
 */
package zalmerio.eye.data.index.adapters.defaultadapter;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.log4j.Logger;

import zalmerio.eye.cloud.XplgNode;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.filters.query.AbstractQueryFilter;
import zalmerio.eye.data.filters.query.QueryFilterParser;
import zalmerio.eye.data.index.SearchQuery;
import zalmerio.eye.data.index.adapters.defaultadapter.impl.SearchState;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.search.shredder.models.ExternalSearchDataModel;
import zalmerio.eye.search.shredder.models.ExternalSearchRecordsLogData;
import zalmerio.eye.util.search.SearchTerm;

public class LogSearchQuery extends SearchQuery {
	
	static final long serialVersionUID = 2567236149842007856L;
	
	protected static Logger log = Logger.getLogger(LogSearchQuery.class);
	
	protected String[] lbmsIds = null;
	protected boolean groupByLogs = true;
	protected boolean quickGroupByLogs = true;
	protected boolean updateSearchBlock = false;
	protected boolean useAllWords = false;
	
	/**
	 * Raw map that getExtDataSource reads back with a cast, so a map passed to setExtDataSources
	 * holding other value types fails with ClassCastException on lookup.
	 */
	protected HashMap extDataSources = null; // log id to data source
	/**
	 * When this is null, getSearchTerm(logId, recordMask) returns the shared search term for every
	 * log.
	 */
	protected HashMap sourcesToQueries = null; // log id to its query string
	
	protected HashMap<String, List<String>> remoteLogsByXplgNodeId = null;
	
	/**
	 * Transient, so it is not serialized and must be set again on a deserialized copy.
	 */
	protected transient HashMap<String, XplgNode> xplgNodes = null; // xplgNodeId to XplgNode 
	
	protected SearchTerm dateSearch = null;
	
	protected boolean findAllWords       = false;
	protected boolean matchWholeWordsOnly = true;
	
	protected String timeZoneId = null;
	/**
	 * -1 means no bound; setDateSearch overwrites both times only when at least one new bound is
	 * not -1.
	 */
	protected long startTime = -1;
	protected long endTime   = -1;
	protected long steps     = -1;
	
	/**
	 * Values are read back as LogSearchResults in getLogCacheSearchResult.
	 */
	protected Map logsCacheResults = null;
	
	/**
	 * These limits start at -1 and are only stored here; this class never reads them itself.
	 */
	protected int numberOfConcurrentSearchedLogs = -1;
	protected int numberOfConcurrentSearchThreads = -1;
	protected int minNumberOfDocumentsForSearchThread = -1;
	
	protected boolean keepDocScoresList = false;
	
	protected transient LogsSearchResultsUpdater updater = null;
	
	protected boolean allowLowerLevelUpdate = true;
	
	protected HashMap<String, SearchState>  searchStates = null;
	
	protected DataReference minRef = null;
	protected DataReference maxRef = null;
	
	protected JobStatus status = null;
	
	/**
	 * Like the other flags, these are only stored and returned; nothing in this class reads them.
	 */
	protected boolean isComplex = false;
	protected boolean isIndexSummary = false;
	protected boolean isGlobalCacheSearch = false;
	protected boolean isGadgetSearch = true;
	protected boolean isGlobalCacheResult = false;
	protected boolean forceUseGlobalCacheOnly = false;
	protected ExternalSearchDataModel externalDataModel = null;
	
	protected boolean isCacheCleared = false;
	
	/**
	 * lbmsIds stays null, but extDataSources is created so addExtDataSource can be called at once;
	 * the other maps stay null.
	 */
	public LogSearchQuery(){
		extDataSources = new HashMap();
	}
	
	/**
	 * The sort direction goes through setAscend on SearchQuery; quickGroupByLogs and the other
	 * flags keep their field defaults.
	 */
	public LogSearchQuery(String[] lbmsIds, 
			              String searchString,
			              SearchTerm searchTerm,
			              boolean isAscend,
			              boolean groupByLogs,
			              boolean useAllWords){
		super(searchString, searchTerm);
		this.lbmsIds = lbmsIds;
		setAscend(isAscend);
		this.groupByLogs = groupByLogs;
		this.useAllWords = useAllWords;
		extDataSources = new HashMap();
	}
	
	/**
	 * Ascending, grouped by log, with no SearchTerm and useAllWords off.
	 */
	public LogSearchQuery(String[] lbmsIds, String searchTerm){		
		this(lbmsIds, searchTerm, null, true, true, false);
	}
	
	public LogSearchQuery(String[] lbmsIds, String searchTerm, boolean useAllWords){		
		this(lbmsIds, searchTerm, null, true, true, useAllWords);
	}

	public String[] getLbmsIds() {
		return lbmsIds;
	}

	public void setLbmsIds(String[] lbmsIds) {
		this.lbmsIds = lbmsIds;
	}

	public boolean isGroupByLogs() {
		return groupByLogs;
	}

	public void setGroupByLogs(boolean groupByLogs) {
		this.groupByLogs = groupByLogs;
	}

	public boolean isQuickGroupByLogs() {
		return quickGroupByLogs;
	}

	public void setQuickGroupByLogs(boolean quickGroupByLogs) {
		this.quickGroupByLogs = quickGroupByLogs;
	}

	public boolean isUpdateSearchBlock() {
		return updateSearchBlock;
	}

	public void setUpdateSearchBlock(boolean updateSearchBlock) {
		this.updateSearchBlock = updateSearchBlock;
	}	
	
	/**
	 * Queries are equal when SearchQuery.equals holds, sort direction matches, and the log ids
	 * match element by element in order; the same array or both null also counts as a match. The
	 * date range, per-log queries, data sources and flags are not compared.
	 */
	public boolean equals(Object obj){
		if(obj == null || !(obj instanceof LogSearchQuery)){
			return false;
		}
		
		LogSearchQuery query = (LogSearchQuery) obj;
		
		if(!super.equals(query)){
			return false;
		}
		
		if(isAscend != query.isAscend){
			return false;
		}
		
		if(lbmsIds == query.lbmsIds){
			return true;
		}
		
		if(lbmsIds == null || query.lbmsIds == null || lbmsIds.length != query.lbmsIds.length){
			return false;
		}
		
		for(int i = 0; i < lbmsIds.length; i++){
			if(!lbmsIds[i].equals(query.lbmsIds[i])){
				return false;
			}
		}
		
		return true;
	}

	public boolean isUseAllWords() {
		return useAllWords;
	}

	public void setUseAllWords(boolean useAllWords) {
		this.useAllWords = useAllWords;
	}

	public HashMap getExtDataSources() {
		return extDataSources;
	}

	public void setExtDataSources(HashMap extDataSources) {
		this.extDataSources = extDataSources;
	}
	
	public void addExtDataSource(String lbmId, LinearDataSource ds){
		extDataSources.put(lbmId, ds);
	}
	
	public LinearDataSource getExtDataSource(String lbmId){
		return (LinearDataSource) extDataSources.get(lbmId);
	}

	public HashMap getSourcesToQueries() {
		return sourcesToQueries;
	}

	public void setSourcesToQueries(HashMap sourcesToQueries) {
		this.sourcesToQueries = sourcesToQueries;
	}
	
	public HashMap<String, List<String>> getRemoteLogsByXplgNodeId() {
		return remoteLogsByXplgNodeId;
	}

	public void setRemoteLogsByXplgNodeId(HashMap<String, List<String>> remoteLogsByXplgNodeId) {
		this.remoteLogsByXplgNodeId = remoteLogsByXplgNodeId;
	}
	
	public HashMap<String, XplgNode> getXplgNodes() {
		return xplgNodes;
	}

	public void setXplgNodes(HashMap<String, XplgNode> xplgNodes) {
		this.xplgNodes = xplgNodes;
	}


	public SearchTerm getDateSearch() {
		return dateSearch;
	}

	/**
	 * Derives the range through DefaultSearcherHelper; a null term gives -1 and -1, which the
	 * overload treats as leaving the times unchanged, so passing null clears the term but keeps
	 * any earlier startTime and endTime.
	 */
	public void setDateSearch(SearchTerm dateSearch) {
		long startTime = -1;
		long endTime   = -1;
		
		if(dateSearch != null){
			long[] startEnd = DefaultSearcherHelper.getStartAndEndTimeFromDateSearchTerm(dateSearch);
			startTime       = startEnd[0];
			endTime         = startEnd[1];
		}
					
		setDateSearch(dateSearch, startTime, endTime);
	}
	
	/**
	 * With a range, the JVM default time zone id is recorded too. When only one bound is given,
	 * both fields are still written, so (term, 1000, -1) stores endTime -1.
	 */
	public void setDateSearch(SearchTerm dateSearch, long startTime, long endTime) {
		this.dateSearch = dateSearch;
		
		if(startTime != -1 || endTime != -1){		
			this.startTime  = startTime;
			this.endTime    = endTime;
			
			timeZoneId      = TimeZone.getDefault().getID();
		}
	}


	public boolean isFindAllWords() {
		return findAllWords;
	}

	public void setFindAllWords(boolean findAllWords) {
		this.findAllWords = findAllWords;
	}

	public boolean isMatchWholeWordsOnly() {
		return matchWholeWordsOnly;
	}

	public void setMatchWholeWordsOnly(boolean matchWholeWordsOnly) {
		this.matchWholeWordsOnly = matchWholeWordsOnly;
	}
	
	/**
	 * With no per-log query map, or no query for logId, returns the shared getSearchTerm().
	 * Otherwise parses that log's query against recordMask and, when a date term is set, places
	 * both as children of a new search-engine term before normalizing. A parse exception is logged
	 * and gives null, as does a parser or filter that yields nothing.
	 */
	public SearchTerm getSearchTerm(String logId, RecordMask recordMask){
		SearchTerm st = null;
		
		if(sourcesToQueries == null){
			return getSearchTerm();
		}
		
		String queryString = (String)sourcesToQueries.get(logId);
		
		if(queryString != null){
			QueryFilterParser parser = new QueryFilterParser();
			
			try{
				AbstractQueryFilter queryFilter = parser.parseQuery(queryString, recordMask);
				
				if(queryFilter != null){
					queryFilter.update();
					st = queryFilter.getFilterEntriesAsSearchTerm();
					
					SearchTerm dateSearchTerm = getDateSearch();
					
					if(st != null){
						if(dateSearchTerm != null){
							// combine the log query with the date range
							SearchTerm tmp = new SearchTerm();
							tmp.addSearchTerm(st, 1);
							tmp.addSearchTerm(dateSearchTerm, 1);
							
							tmp.setTermType(SearchTerm.SEARCH_ENGINE_TERM_TYPE);
							
							st = tmp;
							
						}
						st.normalize();
					}
				}
				
			}catch(Exception e){
				log.error("Failed to parse query " + queryString + " for log " + logId , e);
			}
			
			return st;
		}
		
		return getSearchTerm();
	}
	
	public String toString(){
		// A null lbmsIds prints as "null"; otherwise the ids print as a list.
		return super.toString() + "; lbmsIds:" + (lbmsIds == null ? null : Arrays.asList(lbmsIds));
	}
	
	/**
	 * super.clone is shallow, so the copy shares every map, array and state object with the
	 * original, and changing extDataSources through one is seen by both.
	 */
	public Object clone() throws CloneNotSupportedException{
		LogSearchQuery lsq = (LogSearchQuery) super.clone();
		
		//just share reference
		
		return lsq;
	}

	public String getTimeZoneId() {
		return timeZoneId;
	}

	public void setTimeZoneId(String timeZoneId) {
		this.timeZoneId = timeZoneId;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public long getSteps() {
		return steps;
	}

	public void setSteps(long steps) {
		this.steps = steps;
	}

	public Map getLogsCacheResults() {
		return logsCacheResults;
	}

	public void setLogsCacheResults(Map logsCacheResults) {
		this.logsCacheResults = logsCacheResults;
	}
	
	/**
	 * Null when no cache map is set or it has no entry for the log.
	 */
	public LogSearchResults getLogCacheSearchResult(String logId) {
		return logsCacheResults == null ? null : (LogSearchResults) logsCacheResults.get(logId);
	}

	public int getNumberOfConcurrentSearchedLogs() {
		return numberOfConcurrentSearchedLogs;
	}

	public void setNumberOfConcurrentSearchedLogs(int numberOfConcurrentSearchedLogs) {
		this.numberOfConcurrentSearchedLogs = numberOfConcurrentSearchedLogs;
	}

	public int getNumberOfConcurrentSearchThreads() {
		return numberOfConcurrentSearchThreads;
	}

	public void setNumberOfConcurrentSearchThreads(int numberOfConcurrentSearchThreads) {
		this.numberOfConcurrentSearchThreads = numberOfConcurrentSearchThreads;
	}

	public int getMinNumberOfDocumentsForSearchThread() {
		return minNumberOfDocumentsForSearchThread;
	}

	public void setMinNumberOfDocumentsForSearchThread(int minNumberOfDocumentsForSearchThread) {
		this.minNumberOfDocumentsForSearchThread = minNumberOfDocumentsForSearchThread;
	}

	public boolean isKeepDocScoresList() {
		return keepDocScoresList;
	}

	public void setKeepDocScoresList(boolean keepDocScoresList) {
		this.keepDocScoresList = keepDocScoresList;
	}

	public LogsSearchResultsUpdater getUpdater() {
		return updater;
	}

	public void setUpdater(LogsSearchResultsUpdater updater) {
		this.updater = updater;
	}

	public boolean isAllowLowerLevelUpdate() {
		return allowLowerLevelUpdate;
	}

	public void setAllowLowerLevelUpdate(boolean allowLowerLevelUpdate) {
		this.allowLowerLevelUpdate = allowLowerLevelUpdate;
	}

	public HashMap<String, SearchState> getSearchStates() {
		return searchStates;
	}

	public void setSearchStates(HashMap<String, SearchState> searchStates) {
		this.searchStates = searchStates;
	}

	public DataReference getMinRef() {
		return minRef;
	}

	public void setMinRef(DataReference minRef) {
		this.minRef = minRef;
	}

	public DataReference getMaxRef() {
		return maxRef;
	}

	public void setMaxRef(DataReference maxRef) {
		this.maxRef = maxRef;
	}

	public JobStatus getStatus() {
		return status;
	}

	public void setStatus(JobStatus status) {
		this.status = status;
	}

	public boolean isComplex() {
		return isComplex;
	}

	public void setComplex(boolean isComplex) {
		this.isComplex = isComplex;
	}

	public boolean isGlobalCacheSearch() {
		return isGlobalCacheSearch;
	}

	public void setGlobalCacheSearch(boolean isGlobalCacheSearch) {
		this.isGlobalCacheSearch = isGlobalCacheSearch;
	}

	public boolean isGadgetSearch() {
		return isGadgetSearch;
	}

	public void setGadgetSearch(boolean isGadgetSearch) {
		this.isGadgetSearch = isGadgetSearch;
	}

	public boolean isGlobalCacheResult() {
		return isGlobalCacheResult;
	}

	public void setGlobalCacheResult(boolean isGlobalCacheResult) {
		this.isGlobalCacheResult = isGlobalCacheResult;
	}
	
	public boolean isForceUseGlobalCacheOnly() {
		return forceUseGlobalCacheOnly;
	}

	public void setForceUseGlobalCacheOnly(boolean forceUseGlobalCacheOnly) {
		this.forceUseGlobalCacheOnly = forceUseGlobalCacheOnly;
	}

	public ExternalSearchDataModel getExternalDataModel() {
		return externalDataModel;
	}

	public void setExternalDataModel(ExternalSearchDataModel externalDataModel) {
		this.externalDataModel = externalDataModel;
	}
	
	/**
	 * Both delegate to externalDataModel, and when none is set they report that no log has
	 * external data.
	 */
	public ExternalSearchRecordsLogData getExternalLogData(String logId){
		return externalDataModel != null ? externalDataModel.getDataForLog(logId) : null;
	}
	
	public boolean hasExternalLogData(String logId){
		return externalDataModel != null ? externalDataModel.hasDataForLog(logId) : false;
	}

	public boolean isCacheCleared() {
		return isCacheCleared;
	}

	public void setCacheCleared(boolean cacheCleared) {
		isCacheCleared = cacheCleared;
	}

	public boolean isIndexSummary() {
		return isIndexSummary;
	}

	public void setIndexSummary(boolean indexSummary) {
		isIndexSummary = indexSummary;
	}
}
