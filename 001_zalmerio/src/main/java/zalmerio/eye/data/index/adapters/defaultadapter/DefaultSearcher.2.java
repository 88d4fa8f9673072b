package zalmerio.eye.data.index.adapters.defaultadapter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.apache.lucene.store.AlreadyClosedException;

import zalmerio.config.Configuration;
import zalmerio.eye.LinearBrowsingManager;
import zalmerio.eye.LogInfo;
import zalmerio.eye.LogsManager;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.audit.event.LogSystemAuditEvent;
import zalmerio.eye.data.index.SearchEngineManager;
import zalmerio.eye.data.index.SearcherWrapper;
import zalmerio.eye.data.index.adapters.SearchAdapter;
import zalmerio.eye.data.index.adapters.defaultadapter.impl.MultiSegmentIndexSearcher;
import zalmerio.eye.data.index.adapters.defaultadapter.impl.SearchState;
import zalmerio.eye.data.log.LogDataSource;
import zalmerio.eye.data.log.MultiLogDataSource;
import zalmerio.eye.data.log.db.OnlineDBDataSource;
import zalmerio.eye.data.log.files.MultiFilesDataSource;
import zalmerio.eye.data.log.store.StoreDataReference;
import zalmerio.eye.data.log.store.StoreDataSource;
import zalmerio.eye.data.log.store.StoreFileDataReference;
import zalmerio.eye.data.log.winevent.WinEventDataSource;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.data.source.LinearMultiDataSourceManager;
import zalmerio.eye.data.xml.XMLElementDataSource;
import zalmerio.eye.merge.MultiLogBrowsingDataSource;
import zalmerio.eye.remote.ProxyLinearDataSource;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.util.search.SearchTerm;

/**
 *
 * Default searcher support to perform following searches: standard, global,
 * multilogs (itviewer search), multifiles (file search)
 *
 */
public class DefaultSearcher extends SearchAdapter {

	/**
	 * The cancel flag is checked after the search but currently triggers no action.
	 */
	protected boolean isCancel = false;
	protected LinearDataSource lds = null;
	protected LinearMultiDataSourceManager lmdsm;
	protected DateSearchResults dateSearchResults = null;
	protected DefaultHitCollector collector = null;
	protected long dataSteps = -1;

	protected String indexDir = null;
	protected IndexSearcherWrapper searcher = null;
	protected boolean complete = false;
	protected LogSearchResults cacheResults = null;
	protected StoreDataReference minDataRef = null;
	protected StoreDataReference maxDataRef = null;
	protected int maxDataRefDocId = -1;
	protected String maxDataRefSegmentId = null;
	protected boolean updateSearchErrorOnIOFailure = false;

	protected static final Logger log = Logger.getLogger(DefaultSearcher.class);
	public static final boolean ERROR_RUN_GC = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("index.adapters.defaultadapter.runGCOnError", false);

	public static Pattern EXCEPTIONS_PATTERN;
	protected boolean writeToDebugLog = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("searchEngineCache.writeToDebugLog", false);
	protected boolean compareCacheResults = 
		Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("searchEngineCache.compareCacheResults", false);
	protected boolean CHECK_FOR_IO_FAILURE = 
		Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("index.adapters.defaultadapter.checkForIOFailure", true);
	protected boolean CACHE_RETURN_ON_IO_FAILURE = 
		Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("searchEngineCache.returnOnIOFailure", false);
	protected long IO_FAILURE_RETRY_WAIT = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("index.adapters.defaultadapter.iowaitRetryTime", 500);
	protected int IO_FAILURE_RETRY_ITERATIONS = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("index.adapters.defaultadapter.iowaitRetryIterations", 2);	

	/**
	 * Search common intermediary result holder
	 *
	 */
	static class ResultWrapper {

		static final int OK = 1;
		static final int FAILED = 2;
		static final int TOO_MANY_CLAUSES = 3;
		static final int QUERY_NOT_SUPPORTED = 4;
		static final int CANCELED = 5;
		static final int CONTINUE = 6;

		int status;
		Set results;
		DocScores docScores;
		SearchState searchState;

		ResultWrapper() {
		}

		ResultWrapper(int status, Set results) {
			this.status = status;
			this.results = results;
		}

		ResultWrapper(int status, Set results, DocScores docScores, SearchState searchState) {
			this.status = status;
			this.results = results;
			this.docScores = docScores;
			this.searchState = searchState;
		}
	}

	protected LogSearchResults search(LogSearchQuery lsq, LinearBrowsingManager lbm, boolean loadDataSource) {
		if (lbm == null) {
			return null;
		}
		if (loadDataSource) {
			lds = lsq.getExtDataSource(lbm.getId());
			if (lds == null) {
				lds = lbm.getLinearDataBuilder().getLinearDataSource();
			}
			if (lds == null) {
				return null;
			}
			// Branch order matters because a data source may match more than one of these types.
			// The first matching instanceof check decides which overload runs.
			if (lds instanceof MultiLogBrowsingDataSource) {
				return search(lsq, lbm, (MultiLogBrowsingDataSource) lds);
			}
			if (lds instanceof MultiFilesDataSource) {
				lmdsm = ((MultiFilesDataSource) lds).getDataSourceManager();
				return search(lsq, lbm, (LogDataSource) lds);
			}
			if (lds instanceof MultiLogDataSource) {
				return search(lsq, lbm, (MultiLogDataSource) lds);
			}
			if (lds instanceof StoreDataSource) {
				return search(lsq, lbm, (StoreDataSource) lds);
			}
			if (lds instanceof XMLElementDataSource) {
				XMLElementDataSource xmlDs = (XMLElementDataSource) lds;
				LogDataSource logDs = xmlDs.getDataSource();
				// An XML element source is searched only when it wraps a MultiFilesDataSource. Any
				// other inner source yields null.
				if (logDs instanceof MultiFilesDataSource) {
					lmdsm = ((MultiFilesDataSource) logDs).getDataSourceManager();
					return search(lsq, lbm, (XMLElementDataSource) lds);
				}
				else {
					return null;
				}
			}
			if (lds instanceof ProxyLinearDataSource) {
				return search(lsq, lbm, (ProxyLinearDataSource) lds);
			}		
			if (lds instanceof WinEventDataSource) {
				return search(lsq, lbm, lds);
			}					
			if (lds instanceof OnlineDBDataSource) {
				return search(lsq, lbm, lds);
			}					
			return null;
		}
		else {
			String type = lbm.getType();
			if (type == null) {
				return null;
			}
			// Without loading, only proxy logs get a data source. All other types are searched
			// with a null data source, which later skips ref-based sorting and updateList.
			if (type.equals("PROXY_LOG_TYPE")) {
				LinearDataSource lds = lbm.getLinearDataBuilder().getLinearDataSource();
				return search(lsq, lbm, (ProxyLinearDataSource) lds);
			}
			else {
				return search(lsq, lbm, (LinearDataSource) null);
			}
		}
	}

	/**
	 *
	 * This method should be called before performing search in lbmId log in
	 * order to ensure that search in this log is not useless, i.e. search
	 * results does not exist.
	 */
	protected boolean shouldPerformSearch(String lbmId, LogSearchQuery lsq) {
		// The searcher wrapper is borrowed from SearchEngineManager and must be released in the
		// finally block on every path, including the early false returns.
		SearcherWrapper searcherWrapper = null;
		LogInfo logInfo = LogsManager.getInstance().getLogInfo(lbmId);
		if (logInfo != null && logInfo.hasDataCommit()) {
			try {				
				searcherWrapper = SearchEngineManager.getInstance().getDefaultSearcherWrapper(lbmId);
				if (searcherWrapper == null) {
					return false;
				}
				IndexSearcherWrapper searcher = (IndexSearcherWrapper) searcherWrapper.getSearcher();
				if (!(searcher instanceof MultiSegmentIndexSearcher)) {
					return false;
				}
				MultiSegmentIndexSearcher multiSearcher = (MultiSegmentIndexSearcher) searcher;
				long queryStartTime = lsq.getStartTime();
				long queryEndTime = lsq.getEndTime();
				boolean shouldPerformSearch = true;
				HashSet segmentsToUseForDateSearch = null;
				// Date pruning applies only when both bounds are positive. A null segment set
				// means no pruning is possible, so the search goes ahead; an empty set means no
				// segment overlaps the range.
				if (queryStartTime > 0 && queryEndTime > 0) {
					segmentsToUseForDateSearch = multiSearcher.getSegmentsToUseForDateSearch(queryStartTime, queryEndTime);
					shouldPerformSearch = (segmentsToUseForDateSearch == null || segmentsToUseForDateSearch.size() > 0);
				}
				if (shouldPerformSearch) {
					DataReference minRef = lsq.getMinRef();
					DataReference maxRef = lsq.getMaxRef();
					// Explicit store-file references on the query take priority. Their segment set
					// is intersected with the date segments, and an empty intersection skips the
					// search.
					if (minRef instanceof StoreFileDataReference || maxRef instanceof StoreFileDataReference) {
						HashSet segmentsToUseByReference = multiSearcher.getSegmentsToUseByReference(
							(StoreFileDataReference) minRef, (StoreFileDataReference) maxRef);
						if (segmentsToUseByReference != null && segmentsToUseForDateSearch != null) {
							segmentsToUseByReference.retainAll(segmentsToUseForDateSearch);
							shouldPerformSearch = segmentsToUseByReference == null || segmentsToUseByReference.size() > 0;
						}						
					}					
					else if (cacheResults != null) {						
						HashSet segmentsToUseByReference = null;
						if (minDataRef instanceof StoreFileDataReference && 
							cacheResults.getStartTime() != lsq.getStartTime()) {
							segmentsToUseByReference = multiSearcher.getSegmentsToUseByReference(null, (StoreFileDataReference) minDataRef);	
						}
						if (maxDataRef instanceof StoreFileDataReference) {
							HashSet segmentsToUseByMaxReference = 
								multiSearcher.getSegmentsToUseByReference((StoreFileDataReference) maxDataRef, null);
							if (segmentsToUseByReference == null) {
								segmentsToUseByReference = segmentsToUseByMaxReference;	
							}
							else {
								segmentsToUseByReference.addAll(segmentsToUseByMaxReference);
							}
						}
						if (segmentsToUseByReference != null && segmentsToUseForDateSearch != null) {
							segmentsToUseByReference.retainAll(segmentsToUseForDateSearch);
							shouldPerformSearch = segmentsToUseByReference == null || segmentsToUseByReference.size() > 0;
						}						
					}	
				}
				return shouldPerformSearch;
			}
			finally {
				if (searcherWrapper != null) {
					SearchEngineManager.getInstance().releaseDefaultSearcherWrapper(searcherWrapper);
				}
			}
		}
		return false;
	}

	protected LogSearchResults search(LogSearchQuery lsq, LinearBrowsingManager lbm, LinearDataSource ds) {
		LogSearchResults results = null;
		int len = IO_FAILURE_RETRY_ITERATIONS;
		// The IO-failure error flag is only meaningful when at least one retry remains. With a
		// single iteration it starts false.
		updateSearchErrorOnIOFailure = CHECK_FOR_IO_FAILURE && len > 1;
		int maxDataRefDocId = this.maxDataRefDocId;
		String maxDataRefSegmentId = this.maxDataRefSegmentId;
		String minKey = cacheResults == null ? null : cacheResults.getMinRefKey();
		String maxKey = cacheResults == null ? null : cacheResults.getMaxRefKey();
		Date startDate = cacheResults == null ? null : new Date(cacheResults.getStartTime());
		Date endDate = cacheResults == null ? null : new Date(cacheResults.getEndTime());		
		StoreDataReference cacheMaxRef = maxDataRef;
		StoreDataReference cacheMinRef = minDataRef;
		// Each pass restores the cache-derived reference state captured above, so an IO failure on
		// one pass cannot leak partial state into the retry. The loop runs
		// IO_FAILURE_RETRY_ITERATIONS times; with a configured value of 0 or less, search0 is
		// never called and null is returned.
		for (int i = 0; i < len; i++) {
			// On the last pass the IO-failure error flag is turned off unless this is a global
			// cache search with CACHE_RETURN_ON_IO_FAILURE set. This way the final attempt reports
			// its outcome instead of deferring to another retry.
			if (i == len - 1 && (!lsq.isGlobalCacheSearch() || !CACHE_RETURN_ON_IO_FAILURE)) {
				updateSearchErrorOnIOFailure= false;
			}
			try {
				if (writeToDebugLog) {
					log.error("search iteration  " + i + " for log " + lbm + " = " + updateSearchErrorOnIOFailure + 
						" , " + maxDataRefSegmentId + " , " + maxDataRefDocId + " , " + lbm.getId() + " , " + 
						maxKey + " , " + startDate + " , " + endDate + " , " + maxDataRef + " , " + minDataRef);
				}
				results = search0(lsq, lbm, ds);
				break;
			}
			catch (Throwable t) {
				// Only IOException and AlreadyClosedException are retried. Any other Throwable
				// ends the loop at once and falls back to the cached results, which may be null.
				if (t instanceof IOException || t instanceof AlreadyClosedException) {
					log.error("Failed to search for log " + lbm + " on " + (i + 1) + " iteration , try to run again", t);
					Matcher m = null;
					// A message that matches EXCEPTIONS_PATTERN reopens the default searcher for
					// this log and audits it. The wait before the next pass happens only inside
					// this null-guarded block, so with no pattern the retry follows at once.
					if (lbm != null && EXCEPTIONS_PATTERN != null && t.getMessage() != null) {
						m = EXCEPTIONS_PATTERN.matcher(t.getMessage().toLowerCase());
						if (m.find()) {
							SearchEngineManager.getInstance().updateDefaultSearcher(lbm.getId());
							AuditManager.getInstance().write(new LogSystemAuditEvent(10, 
								SystemUserConext.getSystemUserContext(), "CHANGE", "Search", "SEARCH_ENGINE", 
								"Reopening searcher of log " + lbm.getId() + " during search of " + 
								lsq.getSearchTerm(), lbm));
						}
						try {
							Thread.sleep(IO_FAILURE_RETRY_WAIT);
						}
						catch (InterruptedException e) {
						}
					}
					// These lines roll back the per-search fields that search0 may have advanced,
					// using the values captured before the loop. This lets the next pass start
					// from the same cache boundaries.
					this.maxDataRefDocId = maxDataRefDocId;
					this.maxDataRefSegmentId = maxDataRefSegmentId;
					dateSearchResults = null;
					collector = null;
					searcher = null;
					maxDataRef = cacheMaxRef;
					minDataRef = cacheMinRef;
					// This tells the updater that this log failed so the cache can record it. The
					// property defaults to true.
					if (lsq.getUpdater() != null && lsq.isAllowLowerLevelUpdate() && 
						Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean(
							"searchEngineCache.updateCacheWithFailure", true)) {
						lsq.getUpdater().updateFailure(lbm.getId());
					}
				}
				else {
					log.error("Failed to search for log " + lbm + " on " + (i + 1) + " iteration , stopping search", t);
					if (cacheResults != null) {
						results = cacheResults;
					}
					break;
				}
			}
		}
		return results;
	}

	protected static class IndexInfo {

		long indexDate;
		long indexCreated;
		long lastIndexed;

		public IndexInfo(long indexDate, long indexCreated, long lastIndexed) {
			this.indexDate = indexDate;
			this.indexCreated = indexCreated;
			this.lastIndexed = lastIndexed;
		}
	}

	protected LogSearchResults search0(LogSearchQuery lsq, LinearBrowsingManager lbm, LinearDataSource ds) throws Throwable {
		List list = new ArrayList();
		LogSearchResults results = new LogSearchResults();
		String path = DefaultIndexingHelper.getIndexDirectory(lbm.getId());

		if (path == null || !(new File(path).exists())) {
			return null;
		}
		indexDir = path;

		long indexDate = -1;
		List lbmList = new ArrayList();
		DocScores lbmDocScores = null;
		// When cached results hold exactly one log result, its over-time buckets seed lbmList. New
		// hits are then merged into those buckets instead of replacing them.
		if (cacheResults != null) {
			lbmDocScores = cacheResults.getDocScores();
			List<LogSearchResult> allResults = cacheResults.getAllResults();
			if (allResults != null && allResults.size() == 1) {
				LogSearchResult logSearchResult = allResults.get(0);
				List<LogSearchResult> resultsOverTime = logSearchResult.getResultsOverTimeList();
				if (resultsOverTime != null) {
					lbmList.addAll(resultsOverTime);
				}
			}
		}
		SearcherWrapper searcherWrapper = null;
		IndexSearcherWrapper searcher = null;
		SearchTerm searchTerm = null;
		SearchState searchState = null;		

		try {
			File f = new File(path);
			indexDate = f.lastModified();

			searcherWrapper = SearchEngineManager.getInstance().getDefaultSearcherWrapper(lbm.getId());
			if (searcherWrapper == null) {
				return null;
			}
			results.setLastIndexed(searcherWrapper.getLastIndexed());
			results.setCreatedIndexed(searcherWrapper.getCreatedIndex());
			results.setStartTime(lsq.getStartTime());
			results.setEndTime(lsq.getEndTime());
			IndexInfo indexInfo = new IndexInfo(indexDate, searcherWrapper.getCreatedIndex(), searcherWrapper.getLastIndexed());

			searcher = (IndexSearcherWrapper) searcherWrapper.getSearcher();
			// The searcher is exposed on the instance only for the duration of the search. The
			// finally block clears it together with releasing the wrapper.
			this.searcher = searcher;
			if (searcher == null) {
				return null;
			}
			searchTerm = lsq.getSearchTerm(lbm.getId(), lbm.getRecordMask());
			if (searchTerm == null) {
				return null;
			}
			int searchTermType = searchTerm.getTermType();
			// Term type 3 marks a search-engine search. It affects the Lucene term built and
			// whether log search info is added when there is no data source.
			boolean searchEngineSearch = searchTermType == 3;
			// The term is cloned so that building the Lucene term cannot alter the one held by the
			// query.
			searchTerm = (SearchTerm) searchTerm.clone();
			SearchTerm luceneSearchTerm = DefaultSearcherHelper.createLuceneSearchTerm(searchTerm, searchEngineSearch);
			ResultWrapper rw = search(luceneSearchTerm, searcher, indexInfo, path, searchEngineSearch, lbm, ds, searchTerm);
			if (rw == null) {
				return null;
			}
			else {
				searchState = rw.searchState;
				if (rw.status == ResultWrapper.OK) {
					if (rw.results != null) {
						if (cacheResults != null && !lbmList.isEmpty()) {
							mergeResultsOverTime(lbmList, rw.results, dataSteps);
						}
						else {
							lbmList.addAll(rw.results);
						}
						// Cached doc scores are decreased before the merge and then again after
						// it. For a fresh search only the final decrease applies.
						if (cacheResults != null && lbmDocScores != null) {
							if (rw.docScores != null && rw.docScores.getDocScoresList() != null) {
								decreaseDocScoresList(lbmDocScores, true);
								lbmDocScores.mergeDocScoresList(rw.docScores.getDocScoresList());
								decreaseDocScoresList(lbmDocScores, false);
							}
						}
						else {
							lbmDocScores = rw.docScores;
							decreaseDocScoresList(lbmDocScores, false);
						}
					}
				}
				else if (rw.status == ResultWrapper.FAILED) {
					results.setError(true);
					return results;
				}
				else {
					return null;
				}
			}
			if (isCancel) {
			}
			if (!searchEngineSearch || ds != null) {
				LogSearchInfo info = createLogSearchInfo(lsq, lbm, ds, searcherWrapper);
				results.addLogsSearchInfo(info);
			}
		}
		catch (Throwable e) {
			log.error("Failed during search of " + searchTerm + " in log " + lbm.getName() + " (" + lbm.getId() + ")", e);
			if (ERROR_RUN_GC) {
				System.gc();
			}
			throw e;
		}
		finally {
			try {
				if (searcherWrapper != null) {
					SearchEngineManager.getInstance().releaseDefaultSearcherWrapper(searcherWrapper);
				}
			}
			catch (Exception e) {
				log.error("Failed to close searcher for " + lbm.getName() + " (" + lbm.getId() + ")", e);
			}
			// The search is marked complete even when it fails or returns early.
			complete = true;
			this.searcher = null;
		}

		boolean isEmpty = lbmList.isEmpty();
		if (lsq.isGroupByLogs()) {
			if (lsq.isQuickGroupByLogs()) {
				if (!isEmpty) {
					lbmList = quickMergeLogSearchResults(lbmList);
				}
				list.addAll(lbmList);
			}
			else {
				// Full group-by merging is skipped when a lower-level updater will handle the
				// results.
				if (!isEmpty && (lsq.getUpdater() == null || !lsq.isAllowLowerLevelUpdate())) {
					lbmList = mergeLogSearchResults(lbmList);
				}
				list.addAll(lbmList);
				results.setStatus(ResultWrapper.OK);
			}
		}
		else {
			if (ds != null) {
				final Comparator dsComparator = ds.getDataRefComparator();
				// Nulls sort first. Non-null results are ordered by their start reference using
				// the data source's own comparator.
				Comparator comparator = new Comparator() {

					public int compare(Object o1, Object o2) {
						if (o1 == o2) {
							return 0;
						}
						if (o2 == null) {
							return 1;
						}
						if (o1 == null) {
							return -1;
						}
						LogSearchResult lsr1 = (LogSearchResult) o1;
						LogSearchResult lsr2 = (LogSearchResult) o2;
						int result = dsComparator.compare(lsr1.getStartRef(), lsr2.getStartRef());
						return result;
					}
				};
				Collections.sort(lbmList, comparator);
				list = lbmList;
				list = updateList(list, ds, lsq.isGetOverTimeResults());
			}
			else {
				list = lbmList;
			}
			// Results are built ascending and reversed only for descending queries. The reverse
			// applies only when the results are not grouped by logs.
			if (!lsq.isAscend()) {
				Collections.reverse(list);
			}
		}

		results.setList(list);
		results.setDocScores(lbmDocScores);
		results.setSearchState(searchState);
		updateLogSearchResults(results);
		// This is a diagnostic only. It logs fatal when the cache had doc scores or over-time
		// results but this search produced none, and it does not change the results.
		if (cacheResults != null && compareCacheResults) {
			DocScores cacheResultsDocScores = cacheResults.getDocScores();
			boolean hasCacheResultsDocScores = false;
			if (cacheResultsDocScores != null) {
				List docScoresList = cacheResultsDocScores.getDocScoresList();
				hasCacheResultsDocScores = docScoresList != null && docScoresList.size() > 0;
			}
			LogSearchResult[] cacheResultsOverTime = null;
			boolean hasCacheResultsOverTime = false;
			List<LogSearchResult> allResults = cacheResults.getAllResults();
			if (allResults != null && !allResults.isEmpty()) {
				LogSearchResult result = allResults.get(0);
				if (result != null) {
					cacheResultsOverTime = result.getResultsOverTime();
					if (cacheResultsOverTime != null && cacheResultsOverTime.length > 0) {
						hasCacheResultsOverTime = true;
					}
				}
			}
			if (hasCacheResultsDocScores && cacheResultsDocScores != null) {				
				if (lbmDocScores == null) {
					log.fatal("Doc scores for search " + lsq.getSearchString() + " in log " + 
						lbm.getName() + " (" + lbm.getId() + ") is NUll. Cache results doc scores size = " +
						cacheResultsDocScores.getDocScoresList().size());
				}
				else {
					List docScoresList = lbmDocScores.getDocScoresList();
					if (docScoresList == null || docScoresList.size() == 0) {
						log.fatal("No doc scores for search " + lsq.getSearchString() + " in log " + 
							lbm.getName() + " (" + lbm.getId() + "). Cache results doc scores size = " +
							cacheResultsDocScores.getDocScoresList().size());
					}
				}
			}
			if (hasCacheResultsOverTime && cacheResultsOverTime != null) {
				if (list == null || list.size() == 0) {
					log.fatal("No search results for search " + lsq.getSearchString() + " in log " + 
						lbm.getName() + " (" + lbm.getId() + "). Cache search results size = " + 
						cacheResultsOverTime.length);
				}
			}
		}
		return results;
	}	
}
