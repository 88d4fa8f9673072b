package zalmerio.eye.data.index.adapters.defaultadapter;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashSet;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.apache.lucene.analysis.Analyzer;

import zalmerio.config.Configuration;
import zalmerio.eye.LinearBrowsingManager;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.audit.event.LogSystemAuditEvent;
import zalmerio.eye.data.index.SearchEngineManager;
import zalmerio.eye.data.index.SearchQuery;
import zalmerio.eye.data.index.SearchResults;
import zalmerio.eye.data.index.SearcherWrapper;
import zalmerio.eye.data.index.adapters.IndexAdapter;
import zalmerio.eye.data.index.adapters.SearchAdapter;
import zalmerio.eye.data.index.adapters.defaultadapter.external.DefaultSearcherExternalDataUpdater;
import zalmerio.eye.data.log.store.StoreDataReference;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.data.source.LinearMultiDataSourceManager;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * Search adapter over the default index: runs a log search query against one or more logs, reusing
 * cached results where they still match the index and otherwise running a fresh search. Holds
 * per-search state in instance fields, so one instance serves one search at a time.
 */
public class DefaultSearcher extends SearchAdapter {

    /**
     * Matches a range clause such as "[1000 TO 2000]", capturing the two numeric bounds as groups
     * 1 and 2.
     */
    public static final Pattern DATE_FILTER_PATTERN = Pattern.compile("\\[(\\d+)\\s+TO\\s+(\\d+)\\]");
    protected static HashSet<String> selectorDates;
    protected static HashSet<String> selectorUpdateResults;
    public static Comparator logSearchResultComparator;

    protected boolean mergeLogResults = true;
    protected boolean isCancel = false;
    protected VersionFileNamesMapper fileNamesMapper;
    protected LinearDataSource lds = null;
    protected LinearMultiDataSourceManager lmdsm;
    protected boolean isDataSourceNeedUpdateChecked = false;
    protected DateSearchResults dateSearchResults = null;
    protected DefaultHitCollector collector = null;
    protected LogSearchQuery lsq;
    protected long dataSteps = -1L;
    protected Analyzer analyzer;
    protected Calendar cal;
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
    /**
     * Read once when the class loads; changing the property later has no effect until restart. The
     * static block also copies this value into the system property of the same name.
     */
    public static final int MAX_CLAUSE_COUNT = Configuration.getInstance().getPropertiesManager().getPropertyAsInt(
            "org.apache.lucene.maxClauseCount", 20000);
    public static final int MAX_SEARCH_STRING_LENGTH = Configuration.getInstance().getPropertiesManager().getPropertyAsInt(
            "index.adapters.defaultadapter.maxSearchStringLength", 200000);
    public static final int MAX_CLAUSE_COUNT_FOR_SEARCH_ENGINE_QUERY = Configuration.getInstance().getPropertiesManager().getPropertyAsInt(
            "index.adapters.defaultadapter.maxClauseCountForSearchEngineQuery", 10);
    public static final int MAX_SEARCH_STRING_LENGTH_FOR_SEARCH_ENGINE_QUERY = Configuration.getInstance().getPropertiesManager().getPropertyAsInt(
            "index.adapters.defaultadapter.maxSearchStringLengthForSearchEngineQuery", 10000);
    public static final int MAX_RESULT_DOCS_FOR_FILER_QUERY = Configuration.getInstance().getPropertiesManager().getPropertyAsInt(
            "index.adapters.defaultadapter.maxResultDocsForFilterQuery", 20000);
    public static final int MAX_RESULT_DOCS_FOR_SEARCH_ENGINE_QUERY = Configuration.getInstance().getPropertiesManager().getPropertyAsInt(
            "index.adapters.defaultadapter.maxResultDocsForSearchEngineQuery", 2000);
    public static final int INDEX_DIVISOR_FACTOR = Configuration.getInstance().getPropertiesManager().getPropertyAsInt(
            "index.adapters.defaultadapter.indexDivisorFactor", 3000);
    public static final int INDEX_DIVISOR = Configuration.getInstance().getPropertiesManager().getPropertyAsInt(
            "index.adapters.defaultadapter.indexDivisor", 400);
    public static final int DEFAULT_INDEX_DIVISOR = Configuration.getInstance().getPropertiesManager().getPropertyAsInt(
            "index.adapters.defaultadapter.defaultIndexDivisor", 400);
    public static final boolean USE_ACUTAL_LBM_PATH = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean(
            "index.adapters.defaultadapter.useActualLbmPath", false);
    public static final String EXCEPTIONS_FOR_SEARCHER_REOPEN = Configuration.getInstance().getPropertiesManager().getProperty(
            "index.adapters.defaultadapter.exceptionsForSearcherReopen", null);
    public static final int DOC_SCORES_LIMIT_MIN_CHECK = Configuration.getInstance().getPropertiesManager().getPropertyAsInt(
            "index.adapters.defaultadapter.docscores.limit.minCheck", 1000);
    public static final boolean DOC_SCORES_USE_GLOBAL_SELECTOR = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean(
            "index.adapters.defaultadapter.docscores.useGlobalSelector", true);
    public static final boolean ERROR_RUN_GC = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean(
            "index.adapters.defaultadapter.runGCOnError", false);
    public static Pattern EXCEPTIONS_PATTERN = null;
    protected boolean ALLOW_LOG_MULTI_THREADED_SEARCHES = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean(
            "index.adapters.defaultadapter.allowLogMultiThreadedSearches", true);
    protected boolean RUN_DATE_SEARCH_ON_ALL_TIME = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean(
            "index.adapters.defaultadapter.runDateSearchOnAllTime", true);
    protected boolean ALLOW_NULL_VERSION_FILE_NAMES_MAPPER = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean(
            "index.adapters.defaultadapter.allowNullVersionFileNamesMapper", false);
    protected long MIN_SEARCH_TIME_TO_LOG = Configuration.getInstance().getPropertiesManager().getPropertyAsLong(
            "index.adapters.defaultadapter.minSearchTimeToLog", -1);
    /**
     * True only when the feature is on and either the "uionly" restriction is off or this node is
     * not allowed as master or processor.
     */
    protected boolean LIMIT_RECORDS_TO_SEARCH_RESULTS = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean(
            "index.adapters.defaultadapter.limitRecordsToSearchResults", true) &&
            (!Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean(
                    "index.adapters.defaultadapter.limitRecordsToSearchResults.uionly", true) ||
                    ! Configuration.getInstance().isAllowedMasterOrProcessor(true));
    protected boolean USE_CACHE_PARTIAL_MATCH = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean(
            "searchEngineCache.usePartialMatch", true);
    protected boolean USE_CACHE_PARTIAL_MATCH_FOR_NON_GLOBAL_SEARCHES = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean(
            "searchEngineCache.usePartialMatchForNonGlobalSearches", true);
    protected boolean USE_MIN_REF_SEARCH = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean(
            "searchEngineCache.useMinRefSearch", false);
    protected boolean writeToDebugLog = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean(
            "searchEngineCache.writeToDebugLog", false);
    protected boolean writeExternalToDebugLog = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean(
            "searchEngineCache.writeExternalToDebugLog", false);
    protected boolean splitIpTokens = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean(
            "index.adapters.defaultadapter.splitIpTokens", false);
    protected boolean optimizeNullSearch = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean(
            "index.adapters.defaultadapter.optimizeNullSearch", false);
    protected boolean compareCacheResults = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean(
            "searchEngineCache.compareCacheResults", false);
    protected boolean CHECK_FOR_IO_FAILURE = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean(
            "index.adapters.defaultadapter.checkForIOFailure", true);
    protected boolean CACHE_RETURN_ON_IO_FAILURE = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean(
            "searchEngineCache.returnOnIOFailure", false);
    protected long IO_FAILURE_RETRY_WAIT = Configuration.getInstance().getPropertiesManager().getPropertyAsLong(
            "index.adapters.defaultadapter.iowaitRetryTime", 500);
    protected int IO_FAILURE_RETRY_ITERATIONS = Configuration.getInstance().getPropertiesManager().getPropertyAsInt(
            "index.adapters.defaultadapter.iowaitRetryIterations", 2);
    protected LinearBrowsingManager currentLbmSearched;
    /**
     * Marker strings; each value is wrapped in asterisks.
     */
    protected static String EXCEEDS_STR = "*zalmerio_exceeds*";
    protected static String CANCELED_STR = "*zalmerio_canceled*";
    protected static String DOES_NOT_EXIST_STR = "*does_not_exist*";
    /**
     * Matches a string made only of one or more asterisks when used with matches().
     */
    protected static Pattern ALL_PATTERN = Pattern.compile("\\*+");

    static {
        // Selector names allowed when reading date information from results.
        String[] allowedDatesArr = new String[]{"startDate", "endDate", "startRefKey", "lastRefKey",};
        selectorDates = ZalmerioUtil.newHashSet(allowedDatesArr);
        String[] allowedResultsArr = new String[]{"path", "fileName", "startRefKey", "lastRefKey", "length", "startTimeLong", "steps", "fileNameVersion"};
        selectorUpdateResults = ZalmerioUtil.newHashSet(allowedResultsArr);
        // Must run before any query is built so the configured clause limit is in place for the
        // whole process.
        System.setProperty("org.apache.lucene.maxClauseCount", String
                .valueOf(MAX_CLAUSE_COUNT));
        // The pattern is compiled from the lower-cased property text. A bad expression is logged
        // and leaves EXCEPTIONS_PATTERN null rather than failing class loading.
        if (EXCEPTIONS_FOR_SEARCHER_REOPEN != null && EXCEPTIONS_FOR_SEARCHER_REOPEN.length() > 0) {
            try {
                EXCEPTIONS_PATTERN = Pattern.compile(EXCEPTIONS_FOR_SEARCHER_REOPEN.toLowerCase());
            } catch (Throwable e) {
                log.error("Failed to compile exceptions for searcher reopen " + EXCEPTIONS_FOR_SEARCHER_REOPEN, e);
            }
        }

        // orders results by ascending start time
        logSearchResultComparator = new Comparator() {
            public int compare(Object arg0, Object arg1) {
                LogSearchResult lsr0 = (LogSearchResult) arg0;
                LogSearchResult lsr1 = (LogSearchResult) arg1;
                // Compares explicitly instead of subtracting, so that very large or negative start
                // times cannot overflow.
                if (lsr0.getStartTime() < lsr1.getStartTime()) {
                    return -1;
                } else if (lsr0.getStartTime() > lsr1.getStartTime()) {
                    return 1;
                }
                return 0;
            }
        };

    }

    /**
     * Matches a "*" or "?" that may follow any single character other than a backslash. Because
     * that character is optional, an escaped "\*" can still match on the bare asterisk.
     */
    private static final Pattern isRegExpPattern = Pattern.compile("[^\\\\]?[\\*\\?]");
    protected boolean mergeDocScores = true;

    /**
     * Always succeeds; it only clears the state of the previous search.
     */
    public boolean init() {
        reset();
        return true;
    }

    /**
     * Clears per-search state. collector, cacheResults and dataSteps are left as they are;
     * search() and the per-log search reset them.
     */
    public void reset() {
        isCancel = false;
        fileNamesMapper = null;
        currentLbmSearched = null;
        lds = null;
        lmdsm = null;
        isDataSourceNeedUpdateChecked = false;
        dateSearchResults = null;
        lsq = null;
        cal = null;
        searcher = null;
        minDataRef = null;
        maxDataRef = null;
        maxDataRefDocId = -1;
        maxDataRefSegmentId = null;
    }

    public void cancel() {
        isCancel = true;
    }

    /**
     * Ignores queries that are not LogSearchQuery, leaving the previous query and calendar in
     * place.
     */
    public void setSearchQuery(SearchQuery sq) {
        if (sq instanceof LogSearchQuery) {
            lsq = (LogSearchQuery) sq;
            updateCal();
        }
    }
    
    /**
     * Builds the calendar in the query's time zone only when it differs from the JVM default.
     * Otherwise, or when either id is null, the default calendar is used.
     */
    protected void updateCal()
    {
        String tzId = TimeZone.getDefault().getID();
        String timeZoneId =  lsq.getTimeZoneId();
        if(tzId != null && timeZoneId != null && !tzId.equals(timeZoneId))
        {
            // An unknown id makes TimeZone.getTimeZone return GMT.
            TimeZone tz = TimeZone.getTimeZone(timeZoneId);
            cal = Calendar.getInstance(tz);
        }
        else
        {
            cal = Calendar.getInstance();
        }
    }

    /**
     * Searches every log id in the query and merges the results. It stops early if cancel() is
     * called between logs. Queries that are not LogSearchQuery return empty results.
     */
    public SearchResults search(SearchQuery sq) {
        isCancel = false;
        dateSearchResults = null;
        collector = null;
        SearchResults sr = new LogSearchResults();
        if (sq instanceof LogSearchQuery) {
            lsq = (LogSearchQuery) sq;
            updateCal();
            // Search mode 1 skips loading data sources.
            boolean loadDataSource = lsq.getSearchMode() != 1;
            String[] lbms = lsq.getLbmsIds();
            for (int i = 0; !isCancel && i < lbms.length; i++) {
                LogSearchResults newResults = search(lsq, lbms[i], loadDataSource);
                if (newResults != null) {
                    // With a single log, its result object is returned as is, even when empty.
                    // With several logs, only non-empty results are merged.
                    if (lbms.length == 1) {
                        sr = newResults;
                        ((LogSearchResults) sr).addLogToSearchResults(lbms[i], newResults);
                    } else {
                        if (newResults != null && !newResults.isEmpty()) {
                            ((LogSearchResults) sr).addResults(newResults);
                            ((LogSearchResults) sr).addLogToSearchResults(lbms[i], newResults);
                        }
                    }
                }
            }
        }

        return sr;
    }

    protected LogSearchResults search(LogSearchQuery lsq, String lbmId) {
        return search(lsq, lbmId, true);
    }

    /**
     * Searches one log. It tries external data first, then cached results, and runs the index
     * search only when neither gives a final answer. Returns null when a search-engine term is
     * filtered out by shouldPerformSearch.
     */
    protected LogSearchResults search(LogSearchQuery lsq, String lbmId, boolean loadDataSource) {
        long start = System.currentTimeMillis();
        if (lsq.hasExternalLogData(lbmId)) {
            
            DefaultSearcherExternalDataUpdater eu = new DefaultSearcherExternalDataUpdater(lsq, lbmId);
            // An external result is returned only when the update succeeds and yields non-null
            // results. Otherwise the method falls through to the normal search.
            if (eu.update()) {
                LogSearchResults results = eu.getResult();
                if (results != null)
                    return results;
                else if (writeExternalToDebugLog)
                    log.error("EXTERNALDEBUG: no external result was found for " + lsq.getSearchTerm() + " in log id  (" + lbmId + ")");
            } else if (writeExternalToDebugLog)
                log.error("EXTERNALDEBUG: external update failed for " + lsq.getSearchTerm() + " in log id  (" + lbmId + ")");
        } else if (writeExternalToDebugLog && lsq.getExternalDataModel() != null)
            log.error("EXTERNALDEBUG: no external log was found for " + lsq.getSearchTerm() + " in log id  (" + lbmId + ")");
        else if (writeExternalToDebugLog && Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean(
                "searchEngineCache.writeExternalToDebugLog.noExternal", false))
            log.error("EXTERNALDEBUG: external is empty was found for " + lsq.getSearchTerm() + " in log id  (" + lbmId + ")");

        cacheResults = lsq.getLogCacheSearchResult(lbmId);
        dataSteps = lsq.getSteps();
        // For non-global-cache searches, steps are recomputed from the query's time range when
        // none were given, when the query is not complex, or when the helper allows it.
        if (!lsq.isGlobalCacheSearch() && (dataSteps <= 0 || !lsq.isComplex() || DefaultSearcherHelper.changeDataStepInComplex()))
            dataSteps = DateUtil.getDataSteps(lsq.getStartTime(), lsq.getEndTime());
        // Reference bounds are cleared before cache handling so that bounds left from a previous
        // log never narrow this search.
        minDataRef = null;
        maxDataRef = null;
        maxDataRefDocId = -1;
        maxDataRefSegmentId = null;
        if (cacheResults != null) {
            SearcherWrapper searcherWrapper = SearchEngineManager.getInstance().getDefaultSearcherWrapper(lbmId, true);
            cacheResults = updateCacheResults(lbmId, searcherWrapper, cacheResults);
            if (cacheResults != null) {
                // Cached results are used only with a searcher wrapper and either partial-match
                // mode or a matching last-indexed stamp. Otherwise they are dropped.
                if (searcherWrapper != null &&
                        (USE_CACHE_PARTIAL_MATCH || (searcherWrapper.getLastIndexed() > 0 && searcherWrapper.getLastIndexed() == cacheResults.getLastIndexed()))) {
                    if (lsq.getUpdater() != null && lsq.isAllowLowerLevelUpdate())
                        lsq.getUpdater().update(cacheResults);
                    // The index has not changed since the cache was built, so the cached results
                    // are final.
                    if (searcherWrapper.getLastIndexed() > 0 && searcherWrapper.getLastIndexed() == cacheResults.getLastIndexed())
                        return cacheResults;
                    else if (lsq.isGadgetSearch() && lsq.isGlobalCacheResult() &&
                            !lsq.isGlobalCacheSearch() && (
                            ( lsq.isComplex() &&
                                    Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean(
                                            "searchEngineCache.cacheResults.readingFromGlobal.complex.useCacheResults", false)) ||
                                    (!lsq.isComplex() &&
                                            Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean(
                                                    "searchEngineCache.cacheResults.readingFromGlobal.search.useCacheResults", false)))
                            )
                        return cacheResults;
                    else if (lsq.isGlobalCacheSearch() || USE_CACHE_PARTIAL_MATCH_FOR_NON_GLOBAL_SEARCHES) {
                        // continue the search from the cached reference range
                        String maxRefKey = cacheResults.getMaxRefKey();
                        // Keys that are missing or cannot be parsed leave the matching bound null,
                        // so that side of the range is not narrowed.
                        if (maxRefKey != null) {
                            StoreDataReference maxRef = (StoreDataReference) StoreDataReference.createInstanceFromKey(maxRefKey);
                            if (maxRef != null)
                                maxDataRef = maxRef;
                        }
                        String minRefKey = cacheResults.getMinRefKey();
                        if (minRefKey != null) {
                            StoreDataReference minRef = (StoreDataReference) StoreDataReference.createInstanceFromKey(minRefKey);
                            if (minRef != null)
                                minDataRef = minRef;
                        }
                        maxDataRefDocId = cacheResults.getMaxRefDocId();
                        maxDataRefSegmentId = cacheResults.getMaxRefSegmentId();
                    } else {
                        cacheResults = null;
                    }
                } else {
                    cacheResults = null;
                }
            }
        }
        int searchTermType = lsq.getSearchTerm().getTermType();
        // Term type 3 is the search-engine type; only that type, outside gadget searches, goes
        // through the shouldPerformSearch filter.
        boolean isSearchEngineSearchType = searchTermType == 3;
        if (isSearchEngineSearchType && !lsq.isGadgetSearch() && !shouldPerformSearch(lbmId, lsq))
            return null;
        LinearDataSource lds = lsq.getExtDataSource(lbmId);
        // A data source is loaded only when loading is requested and the query has no external
        // data source for this log.
        boolean loadDs = loadDataSource && lds == null;
        LinearBrowsingManager lbm = createLbm(lsq, lbmId, loadDs);
        try {
            // The query is cloned so later changes apply to a private copy and not to the caller's
            // query. A clone failure is ignored and the original is used.
            if (lsq != null && lbm != null)
                lsq = (LogSearchQuery) lsq.clone();
        } catch (Exception e) {
        }
        IndexAdapter adapter = SearchEngineManager.getInstance().getDefaultIndexAdapter();
        if (adapter instanceof DefaultIndexer) {
            analyzer = ((DefaultIndexer) adapter).getAnalyzer();
        }
        LogSearchResults searchRes = search(lsq, lbm, loadDataSource);
        // A negative threshold, the default, turns off timing audit. Zero audits every search.
        if (MIN_SEARCH_TIME_TO_LOG >= 0) {
            long end = System.currentTimeMillis();
            long timeToSearch = end - start;
            if (timeToSearch >= MIN_SEARCH_TIME_TO_LOG) {
                // The host suffix is added only when the host is non-empty.
                String host = lbm != null ? lbm.getHost() : "";
                if (host == null) host = "";
                if(host != null && host.length() > 0)
                {
                    host = " of host " + host;
                }
                String lbmDesc = lbm != null ? (lbm.getName() + " (" + lbm.getId() + ")" + host) : "NA";
                AuditManager.getInstance().write(
                        new LogSystemAuditEvent(
                                10,
                                SystemUserConext.getSystemUserContext(),
                                "VIEW",
                                "Search",
                                "SEARCH_ENGINE",
                                "Total time to search for " + lsq.getSearchTerm() + " in log " + lbmDesc + ": " + timeToSearch,
                                lbm)
                );
            }
        }
        // Disposed after the audit event, which still refers to the manager.
        if (lbm != null) {
            lbm.dispose();
        }
        lds = null;
        lmdsm = null;
        // For gadget searches, a null fresh result falls back to any cached partial results.
        if (searchRes == null && cacheResults != null && lsq.isGadgetSearch())
            return cacheResults;
        return searchRes;
    }

    protected LogSearchResults search(LogSearchQuery lsq, LinearBrowsingManager lbm) {
        return search(lsq, lbm, true);
    }

}
