/*
 * Searches a log's Lucene index and turns the matching index documents into LogSearchResult spans,
 * which can be grouped into time buckets. The public search walks the query's log ids, and each
 * log tries external data first, then cached results; updateCacheResults trims the cache, and the
 * cache then limits later work to the reference ranges and segments it does not cover. The data
 * source type picks an overload, and the index path runs search0 inside an IO retry loop that
 * recurses over the term tree, where a date term restricts the terms after it. DefaultHitCollector
 * and its per-segment MultiSegmentDefaultHitCollector turn hits into results through
 * createLogSearchResult and share the outer instance's query, cache and reference-bound fields.
 * Merge logs step their child searches together, and proxy logs forward to a remote searcher.
 */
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
import zalmerio.eye.audit.AuditConstants;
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
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import org.apache.lucene.store.AlreadyClosedException;
import zalmerio.eye.LogInfo;
import zalmerio.eye.LogsManager;
import zalmerio.eye.data.index.adapters.defaultadapter.impl.MultiSegmentIndexSearcher;
import zalmerio.eye.data.index.adapters.defaultadapter.impl.SearchState;
import zalmerio.eye.data.log.LogDataSource;
import zalmerio.eye.data.log.MultiLogDataSource;
import zalmerio.eye.data.log.db.OnlineDBDataSource;
import zalmerio.eye.data.log.files.MultiFilesDataSource;
import zalmerio.eye.data.log.store.StoreDataSource;
import zalmerio.eye.data.log.store.StoreFileDataReference;
import zalmerio.eye.data.log.winevent.WinEventDataSource;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.xml.XMLElementDataSource;
import zalmerio.eye.merge.MultiLogBrowsingDataSource;
import zalmerio.eye.remote.ProxyLinearDataSource;
import zalmerio.eye.util.search.SearchTerm;
import org.apache.lucene.analysis.core.WhitespaceAnalyzer;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.PhraseQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.WildcardQuery;
import org.apache.lucene.util.Version;
import zalmerio.eye.data.index.adapters.defaultadapter.impl.AllRecordsQuery;
import zalmerio.eye.util.search.SearchTermConverter;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.TermRangeQuery;
import zalmerio.eye.data.index.adapters.defaultadapter.impl.SegmentIndexSearcher;
import zalmerio.eye.data.index.adapters.defaultadapter.io.ZalmerioSimpleCharStream;
import zalmerio.eye.data.index.adapters.defaultadapter.util.date.DateSearchQueryWrapper;
import zalmerio.eye.data.index.adapters.defaultadapter.util.date.ScorerTimeRangeFilter;
import zalmerio.eye.data.log.files.SshMediaMultiFilesDataSource;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import zalmerio.eye.admin.helpers.LogAdminHelper;
import zalmerio.eye.data.log.db.OnlineDBDataReference;
import zalmerio.eye.data.log.files.FileDataReference;
import zalmerio.eye.data.log.files.FileDataSource;
import zalmerio.eye.data.log.files.FileDataSourceMetaData;
import zalmerio.eye.data.log.files.MultiFileLocationInfo;
import zalmerio.eye.data.log.files.MultiFilesDataReference;
import zalmerio.eye.data.log.winevent.WinEventDataReference;
import zalmerio.eye.data.source.DataSource;
import zalmerio.eye.data.source.meta.DataSourceMetaData;
import zalmerio.eye.data.source.meta.MetaDataReader;
import java.io.FileInputStream;
import java.util.Properties;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.MultiFields;
import org.apache.lucene.store.Directory;
import org.apache.lucene.util.Bits;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.index.IndexedObject;
import zalmerio.eye.merge.MergedLogBrowserManager;
import zalmerio.eye.remote.ProxyDataBuilder;
import zalmerio.eye.remote.ProxyLogBrowser;
import zalmerio.eye.remote.ProxyRemoteSearcher;
import java.util.StringTokenizer;
import zalmerio.eye.data.index.adapters.defaultadapter.impl.MultiSegmentSearchState;
import zalmerio.eye.data.log.store.StoreDataSourceComparator;
import zalmerio.eye.data.source.MultiDataReference;
import zalmerio.eye.merge.MultiLogBrowingDataReference;
import zalmerio.eye.util.search.SearchTermsCollection;
import zalmerio.eye.util.search.SearchTermsCoverter;
import org.apache.lucene.search.Collector;
import zalmerio.eye.data.store.log.LogDataInfo;
import org.apache.lucene.index.AtomicReaderContext;
import org.apache.lucene.search.Scorer;
import zalmerio.eye.data.index.adapters.defaultadapter.segment.MultiSegmentDateSearchResults;

/**
 * Every configuration constant below is read once: the static ones when the class loads, the
 * instance ones when each searcher is built. A property change therefore needs a new class load or
 * a new instance to take effect.
 */
public class DefaultSearcher extends SearchAdapter {

    /**
     * Accepts only a whole bracketed range of two digit runs, such as "[123 TO 456]". searchDates
     * matches it against the date query before any " AND ..." time clause is appended, because
     * matches() fails on anything longer.
     */
    public static final Pattern DATE_FILTER_PATTERN = Pattern.compile("\\[(\\d+)\\s+TO\\s+(\\d+)\\]");
    /**
     * Stored fields loaded when the date-search paths read a document. Loading only these names
     * keeps document reads small.
     */
    protected static HashSet<String> selectorDates;
    /**
     * Stored fields that createLogSearchResult needs when updateResultSet loads a hit document.
     * This global set is used unless DOC_SCORES_USE_GLOBAL_SELECTOR is false.
     */
    protected static HashSet<String> selectorUpdateResults;
    /**
     * Built in the static block and used by mergeLogSearchResults to sort results before they are
     * merged over time.
     */
    public static Comparator logSearchResultComparator;

    protected boolean mergeLogResults = true;
    /**
     * Set by cancel() and cleared at the start of each public search. It is checked between logs,
     * between child terms and by collectors through isCanceled.
     */
    protected boolean isCancel = false;
    /**
     * Created lazily by getFileNamesMapper for the current indexDir. reset() and search0 clear it
     * so that a mapper never outlives the index directory it was built for.
     */
    protected VersionFileNamesMapper fileNamesMapper;
    /**
     * The data source of the log being searched. getFileNamesMapper chooses its mapper constructor
     * by whether this is null, and search(lsq, lbmId, ...) clears it after each log.
     */
    protected LinearDataSource lds = null;
    /**
     * The file data source manager of a multi-file log. The dispatcher and getMinMaxRefsByTime set
     * it before getDataSource looks up metadata matches in it.
     */
    protected LinearMultiDataSourceManager lmdsm;
    /**
     * Makes updateDataSourceIfNeeded run its check at most once between resets, however many
     * result documents need a metadata lookup.
     */
    protected boolean isDataSourceNeedUpdateChecked = false;
    /**
     * Result of the date term of the current term tree. A later leaf that sees it empty returns no
     * results without searching, and updateLogSearchResults stores the reference bounds only when
     * it is set.
     */
    protected DateSearchResults dateSearchResults = null;
    /**
     * The collector of the most recent date or leaf search. Later leaves reuse it, and
     * getPrecentPosition reports its progress.
     */
    protected DefaultHitCollector collector = null;
    protected LogSearchQuery lsq;
    /**
     * Bucket width used for results over time and for merging cached buckets. search(lsq, lbmId,
     * ...) sets it for each log; -1 means not yet computed.
     */
    protected long dataSteps = -1L;
    protected Analyzer analyzer;
    /**
     * Calendar in the query's time zone, built by updateCal. Every step and month alignment in
     * this class uses it.
     */
    protected Calendar cal;
    protected String indexDir = null;
    protected IndexSearcherWrapper searcher = null;
    protected boolean complete = false;
    /**
     * The cached results for the log being searched, or null when the cache cannot be reused. It
     * drives segment pruning, date-range extension and the final merge.
     */
    protected LogSearchResults cacheResults = null;
    /**
     * Reference range already covered by the cached results. Collectors skip documents that fall
     * inside it, and updateDateSearchDataRefs widens it after a date search.
     */
    protected StoreDataReference minDataRef = null;
    protected StoreDataReference maxDataRef = null;
    /**
     * Document id and segment of the document that holds the cached maximum reference. A date
     * collector in that segment skips every document id below it.
     */
    protected int maxDataRefDocId = -1;
    protected String maxDataRefSegmentId = null;
    /**
     * Copied into each collector. While true, an IO failure inside a searcher thread is recorded
     * as a collector error, so the thread's caller throws it and the retry loop can try again.
     */
    protected boolean updateSearchErrorOnIOFailure = false;
    protected static final Logger log = Logger.getLogger(DefaultSearcher.class);
    /**
     * The static block also writes this value to the system property of the same name, so the
     * Lucene boolean clause limit follows the configuration.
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
    /**
     * When true, createLogSearchResult looks in the log's configured locations for a file that is
     * missing from its indexed path before it gives up on that file.
     */
    public static final boolean USE_ACUTAL_LBM_PATH = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean(
            "index.adapters.defaultadapter.useActualLbmPath", false);
    /**
     * Regular expression compiled in lower case in the static block. An IO failure whose
     * lower-cased message matches it makes the retry loop reopen the log's searcher.
     */
    public static final String EXCEPTIONS_FOR_SEARCHER_REOPEN = Configuration.getInstance().getPropertiesManager().getProperty(
            "index.adapters.defaultadapter.exceptionsForSearcherReopen", null);
    /**
     * Doc score lists no longer than this are never trimmed by decreaseDocScoresList; a negative
     * value turns trimming off.
     */
    public static final int DOC_SCORES_LIMIT_MIN_CHECK = Configuration.getInstance().getPropertiesManager().getPropertyAsInt(
            "index.adapters.defaultadapter.docscores.limit.minCheck", 1000);
    /**
     * When false, updateResultSet builds a fresh field selector for every document instead of
     * using selectorUpdateResults.
     */
    public static final boolean DOC_SCORES_USE_GLOBAL_SELECTOR = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean(
            "index.adapters.defaultadapter.docscores.useGlobalSelector", true);
    /**
     * Requests a garbage collection after a search failure, before the exception is rethrown.
     */
    public static final boolean ERROR_RUN_GC = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean(
            "index.adapters.defaultadapter.runGCOnError", false);
    public static Pattern EXCEPTIONS_PATTERN = null;
    protected boolean ALLOW_LOG_MULTI_THREADED_SEARCHES = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean(
            "index.adapters.defaultadapter.allowLogMultiThreadedSearches", true);
    /**
     * Allows a leaf search with no prior date results to run a date search over all time, to learn
     * how many documents the index holds.
     */
    protected boolean RUN_DATE_SEARCH_ON_ALL_TIME = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean(
            "index.adapters.defaultadapter.runDateSearchOnAllTime", true);
    /**
     * When true and no data source is loaded, getFileNamesMapper returns null, and file names are
     * then used as stored without version mapping.
     */
    protected boolean ALLOW_NULL_VERSION_FILE_NAMES_MAPPER = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean(
            "index.adapters.defaultadapter.allowNullVersionFileNamesMapper", false);
    /**
     * A negative value disables timing. Otherwise each per-log search that takes at least this
     * many milliseconds is written to the audit log.
     */
    protected long MIN_SEARCH_TIME_TO_LOG = Configuration.getInstance().getPropertiesManager().getPropertyAsLong(
            "index.adapters.defaultadapter.minSearchTimeToLog", -1);
    /**
     * True only when the property is set and either the UI-only flag is off or this instance is
     * not allowed as master or processor. While true, doc score lists are kept even for a "*"
     * search.
     */
    protected boolean LIMIT_RECORDS_TO_SEARCH_RESULTS = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean(
            "index.adapters.defaultadapter.limitRecordsToSearchResults", true) &&
            (!Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean(
                    "index.adapters.defaultadapter.limitRecordsToSearchResults.uionly", true) ||
                    ! Configuration.getInstance().isAllowedMasterOrProcessor(true));
    /**
     * When true, a cached result can be continued even though the index has changed since it was
     * cached; otherwise it is reused only when the index is unchanged.
     */
    protected boolean USE_CACHE_PARTIAL_MATCH = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean(
            "searchEngineCache.usePartialMatch", true);
    /**
     * Lets non-global searches continue from the cached reference range; global cache searches
     * always may.
     */
    protected boolean USE_CACHE_PARTIAL_MATCH_FOR_NON_GLOBAL_SEARCHES = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean(
            "searchEngineCache.usePartialMatchForNonGlobalSearches", true);
    protected boolean USE_MIN_REF_SEARCH = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean(
            "searchEngineCache.useMinRefSearch", false);
    protected boolean writeToDebugLog = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean(
            "searchEngineCache.writeToDebugLog", false);
    protected boolean writeExternalToDebugLog = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean(
            "searchEngineCache.writeExternalToDebugLog", false);
    /**
     * Together with optimizeNullSearch, decides whether a leaf keeps its original term. The
     * collector can then rebuild the query for segments indexed with the other setting.
     */
    protected boolean splitIpTokens = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean(
            "index.adapters.defaultadapter.splitIpTokens", false);
    protected boolean optimizeNullSearch = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean(
            "index.adapters.defaultadapter.optimizeNullSearch", false);
    /**
     * Diagnostic switch: after a cache-based search, logs a fatal message when the cache had doc
     * scores or buckets but the new search produced none.
     */
    protected boolean compareCacheResults = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean(
            "searchEngineCache.compareCacheResults", false);
    /**
     * The retry settings. The search runs at most IO_FAILURE_RETRY_ITERATIONS times and, after a
     * failure whose message matches EXCEPTIONS_PATTERN, waits IO_FAILURE_RETRY_WAIT milliseconds
     * first.
     */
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
     * Sentinel strings. A leaf whose term text equals CANCELED_STR returns CANCELED.
     * DOES_NOT_EXIST_STR marks in dsNamesMap a file already found missing, so later documents of
     * that file return null without another disk check.
     */
    protected static String EXCEEDS_STR = "*zalmerio_exceeds*";
    protected static String CANCELED_STR = "*zalmerio_canceled*";
    protected static String DOES_NOT_EXIST_STR = "*does_not_exist*";
    /**
     * Matches a string made only of asterisks, such as "*" or "***", which is searched as an
     * all-records query.
     */
    protected static Pattern ALL_PATTERN = Pattern.compile("\\*+");

    static {
        String[] allowedDatesArr = new String[]{"startDate", "endDate", "startRefKey", "lastRefKey",};
        selectorDates = ZalmerioUtil.newHashSet(allowedDatesArr);
        String[] allowedResultsArr = new String[]{"path", "fileName", "startRefKey", "lastRefKey", "length", "startTimeLong", "steps", "fileNameVersion"};
        selectorUpdateResults = ZalmerioUtil.newHashSet(allowedResultsArr);
        // Lucene reads this property for its boolean clause limit, so setting it here applies
        // MAX_CLAUSE_COUNT to every query built afterwards.
        System.setProperty("org.apache.lucene.maxClauseCount", String
                .valueOf(MAX_CLAUSE_COUNT));
        // The pattern is compiled in lower case because the retry loop lower-cases failure
        // messages before matching. If compiling fails, the pattern stays null and searchers are
        // never reopened on failure.
        if (EXCEPTIONS_FOR_SEARCHER_REOPEN != null && EXCEPTIONS_FOR_SEARCHER_REOPEN.length() > 0) {
            try {
                EXCEPTIONS_PATTERN = Pattern.compile(EXCEPTIONS_FOR_SEARCHER_REOPEN.toLowerCase());
            } catch (Throwable e) {
                log.error("Failed to compile exceptions for searcher reopen " + EXCEPTIONS_FOR_SEARCHER_REOPEN, e);
            }
        }

        // orders results by ascending start time
        logSearchResultComparator = new Comparator() {
            // Compares with explicit branches instead of subtracting, so a difference between two
            // long start times can never overflow the int result.
            public int compare(Object arg0, Object arg1) {
                LogSearchResult lsr0 = (LogSearchResult) arg0;
                LogSearchResult lsr1 = (LogSearchResult) arg1;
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
     * isRegExp calls find() with this pattern, so a '*' or '?' anywhere in the term marks it as a
     * wildcard term; for example "err*" and "a?c" both match.
     */
    private static final Pattern isRegExpPattern = Pattern.compile("[^\\\\]?[\\*\\?]");
    /**
     * When true and the search is not a NOT search, each hit is turned into a result as it is
     * collected, and consecutive doc scores are merged into ranges. Otherwise doc scores are
     * buffered in the collector and converted later in updateResultSet.
     */
    protected boolean mergeDocScores = true;

    /**
     * Prepares the searcher for a new search by clearing per-search state; it always reports
     * success.
     */
    public boolean init() {
        reset();
        return true;
    }

    /**
     * Clears the per-search fields. cacheResults, collector and dataSteps are left alone because
     * each per-log search assigns them again before use.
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

    /**
     * Only sets the flag. The loops over logs and child terms stop at their next check, and
     * collectors read the flag through isCanceled.
     */
    public void cancel() {
        isCancel = true;
    }

    /**
     * A query of any other type is ignored and leaves the current query and calendar unchanged.
     */
    public void setSearchQuery(SearchQuery sq) {
        if (sq instanceof LogSearchQuery) {
            lsq = (LogSearchQuery) sq;
            updateCal();
        }
    }
    
    /**
     * Uses the query's zone only when both zone ids are known and differ from the default;
     * otherwise the default calendar already matches. For example, a default of "GMT" and a query
     * zone of "GMT+2" give a calendar in GMT+2.
     */
    protected void updateCal()
    {
        String tzId = TimeZone.getDefault().getID();
        String timeZoneId =  lsq.getTimeZoneId();
        if(tzId != null && timeZoneId != null && !tzId.equals(timeZoneId))
        {
            TimeZone tz = TimeZone.getTimeZone(timeZoneId);
            cal = Calendar.getInstance(tz);
        }
        else
        {
            cal = Calendar.getInstance();
        }
    }

    /**
     * Resets the cancel flag and the date and collector state, then searches each log id in order.
     * A query that is not a LogSearchQuery yields empty results.
     */
    public SearchResults search(SearchQuery sq) {
        isCancel = false;
        dateSearchResults = null;
        collector = null;
        SearchResults sr = new LogSearchResults();
        if (sq instanceof LogSearchQuery) {
            lsq = (LogSearchQuery) sq;
            updateCal();
            // Search mode 1 searches the index without loading each log's data source.
            boolean loadDataSource = lsq.getSearchMode() != 1;
            String[] lbms = lsq.getLbmsIds();
            for (int i = 0; !isCancel && i < lbms.length; i++) {
                LogSearchResults newResults = search(lsq, lbms[i], loadDataSource);
                if (newResults != null) {
                    // With one log, that log's result becomes the whole answer even when empty.
                    // With several logs, only non-empty results are merged, so empty logs leave no
                    // trace.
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
     * Runs the full pipeline for one log: external data, cache reuse, pruning, dispatch by data
     * source, optional timing audit, disposal and the gadget cache fallback.
     */
    protected LogSearchResults search(LogSearchQuery lsq, String lbmId, boolean loadDataSource) {
        long start = System.currentTimeMillis();
        // External data wins: a non-null external result is returned at once, without the index or
        // the cache being touched. Every other outcome only writes debug log lines and falls
        // through to the index search.
        if (lsq.hasExternalLogData(lbmId)) {
            
            DefaultSearcherExternalDataUpdater eu = new DefaultSearcherExternalDataUpdater(lsq, lbmId);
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

        // Steps from the query are kept only for a global cache search, or for a complex query
        // with positive steps when the helper does not ask for a change. Otherwise the bucket
        // width is derived from the query's start and end times.
        cacheResults = lsq.getLogCacheSearchResult(lbmId);
        dataSteps = lsq.getSteps();
        if (!lsq.isGlobalCacheSearch() && (dataSteps <= 0 || !lsq.isComplex() || DefaultSearcherHelper.changeDataStepInComplex()))
            dataSteps = DateUtil.getDataSteps(lsq.getStartTime(), lsq.getEndTime());
        // The reference bounds are cleared before the cache is read, so bounds from a previous log
        // can never restrict this one.
        minDataRef = null;
        maxDataRef = null;
        maxDataRefDocId = -1;
        maxDataRefSegmentId = null;
        if (cacheResults != null) {
            SearcherWrapper searcherWrapper = SearchEngineManager.getInstance().getDefaultSearcherWrapper(lbmId, true);
            // updateCacheResults returns null when the cache cannot be used for this query's range
            // or index, which turns the cache off below.
            cacheResults = updateCacheResults(lbmId, searcherWrapper, cacheResults);
            if (cacheResults != null) {
                // The cache is kept only when partial matching is on, or when the index's
                // last-indexed time is positive and equal to the cache's, meaning nothing has been
                // indexed since.
                if (searcherWrapper != null &&
                        (USE_CACHE_PARTIAL_MATCH || (searcherWrapper.getLastIndexed() > 0 && searcherWrapper.getLastIndexed() == cacheResults.getLastIndexed()))) {
                    // The updater receives the cached results first, so a streaming caller sees
                    // them before any new search work.
                    if (lsq.getUpdater() != null && lsq.isAllowLowerLevelUpdate())
                        lsq.getUpdater().update(cacheResults);
                    // An unchanged index means the cached results are complete, so they are
                    // returned without searching.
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
        // Search-engine terms are checked against segment date and reference ranges first, so a
        // log that cannot contain results is skipped with null. Gadget searches always run.
        int searchTermType = lsq.getSearchTerm().getTermType();
        boolean isSearchEngineSearchType = searchTermType == SearchTerm.SEARCH_ENGINE_TERM_TYPE;
        if (isSearchEngineSearchType && !lsq.isGadgetSearch() && !shouldPerformSearch(lbmId, lsq))
            return null;
        // An external data source supplied by the query replaces loading the log's own data
        // source.
        LinearDataSource lds = lsq.getExtDataSource(lbmId);
        boolean loadDs = loadDataSource && lds == null;
        LinearBrowsingManager lbm = createLbm(lsq, lbmId, loadDs);
        // The query is cloned once a manager exists, so later per-log changes, such as the proxy
        // path replacing the log ids, do not reach the caller's query. If cloning fails, the
        // original query is used.
        try {
            if (lsq != null && lbm != null)
                lsq = (LogSearchQuery) lsq.clone();
        } catch (Exception e) {
        }
        // searchDates builds its parser with this analyzer; the previous value stays when the
        // default adapter is not a DefaultIndexer.
        IndexAdapter adapter = SearchEngineManager.getInstance().getDefaultIndexAdapter();
        if (adapter instanceof DefaultIndexer) {
            analyzer = ((DefaultIndexer) adapter).getAnalyzer();
        }
        LogSearchResults searchRes = search(lsq, lbm, loadDataSource);
        // Timing covers external lookup, cache handling and the search itself. The audit line
        // names the log and, when known, its host.
        if (MIN_SEARCH_TIME_TO_LOG >= 0) {
            long end = System.currentTimeMillis();
            long timeToSearch = end - start;
            if (timeToSearch >= MIN_SEARCH_TIME_TO_LOG) {
                String host = lbm != null ? lbm.getHost() : "";
                if (host == null) host = "";
                if(host != null && host.length() > 0)
                {
                    host = " of host " + host;
                }
                String lbmDesc = lbm != null ? (lbm.getName() + " (" + lbm.getId() + ")" + host) : "NA";
                AuditManager.getInstance().write(
                        new LogSystemAuditEvent(
                                AuditConstants.BASIC_AUDIT_LEVEL,
                                SystemUserConext.getSystemUserContext(),
                                "VIEW",
                                "Search",
                                "SEARCH_ENGINE",
                                "Total time to search for " + lsq.getSearchTerm() + " in log " + lbmDesc + ": " + timeToSearch,
                                lbm)
                );
            }
        }
        // The manager is created for each call and disposed here; the per-log data source fields
        // are then cleared.
        if (lbm != null) {
            lbm.dispose();
        }
        lds = null;
        lmdsm = null;
        // A gadget search whose new search yields nothing falls back to the cached results it had
        // before.
        if (searchRes == null && cacheResults != null && lsq.isGadgetSearch())
            return cacheResults;
        return searchRes;
    }

    protected LogSearchResults search(LogSearchQuery lsq, LinearBrowsingManager lbm) {
        return search(lsq, lbm, true);
    }


	/**
	 * Search common intermediary result holder
	 *
	 */
	static class ResultWrapper {

		/**
		 * Status of a term subtree. OK carries results to merge and FAILED marks a parse error.
		 * CONTINUE marks a date leaf that only set dateSearchResults, so the parent skips it.
		 * search0 treats every status other than OK and FAILED as no result.
		 */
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

	/**
	 * Chooses the overload by the runtime type of the data source, and the order of the checks
	 * decides the overload for a source that matches several types. Types with no branch give
	 * null.
	 */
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
			// Merged logs are searched child by child and then stepped through together, not
			// through the index of the merged log itself.
			if (lds instanceof MultiLogBrowsingDataSource) {
				return search(lsq, lbm, (MultiLogBrowsingDataSource) lds);
			}
			if (lds instanceof MultiFilesDataSource) {
				// lmdsm must be set before the search, because createLogSearchResult resolves file
				// metadata against this manager.
				lmdsm = ((MultiFilesDataSource) lds).getDataSourceManager();
				return search(lsq, lbm, (LogDataSource) lds);
			}
			if (lds instanceof MultiLogDataSource) {
				return search(lsq, lbm, (MultiLogDataSource) lds);
			}
			if (lds instanceof StoreDataSource) {
				return search(lsq, lbm, (StoreDataSource) lds);
			}
			// Only XML sources that wrap multi-file data are searched; any other wrapped source
			// gives null.
			if (lds instanceof XMLElementDataSource) {
				XMLElementDataSource xmlDs = (XMLElementDataSource) lds;
				LogDataSource logDs = xmlDs.getDataSource();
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
			// Windows event and online database sources go through the generic overload with the
			// retry loop; only their reference types differ later.
			if (lds instanceof WinEventDataSource) {
				return search(lsq, lbm, lds);
			}					
			if (lds instanceof OnlineDBDataSource) {
				return search(lsq, lbm, lds);
			}					
			return null;
		}
		else {
			// Without a loaded data source only proxy logs fetch one, because their search is
			// forwarded; every other log searches its index with a null source.
			String type = lbm.getType();
			if (type == null) {
				return null;
			}
			if (type.equals("PROXY_LOG_TYPE")) {
				LinearDataSource lds = lbm.getLinearDataBuilder().getLinearDataSource();
				return search(lsq, lbm, (ProxyLinearDataSource) lds);
			}
			else {
				// The cast of null selects the LinearDataSource overload, which runs search0 with
				// no data source.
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
		SearcherWrapper searcherWrapper = null;
		LogInfo logInfo = LogsManager.getInstance().getLogInfo(lbmId);
		// A log without a data commit is never worth searching, and neither is one without a
		// searcher.
		if (logInfo != null && logInfo.hasDataCommit()) {
			try {				
				searcherWrapper = SearchEngineManager.getInstance().getDefaultSearcherWrapper(lbmId);
				if (searcherWrapper == null) {
					return false;
				}
				IndexSearcherWrapper searcher = (IndexSearcherWrapper) searcherWrapper.getSearcher();
				// Pruning information exists only for multi-segment searchers, so any other
				// searcher type counts as having no results.
				if (!(searcher instanceof MultiSegmentIndexSearcher)) {
					return false;
				}
				MultiSegmentIndexSearcher multiSearcher = (MultiSegmentIndexSearcher) searcher;
				long queryStartTime = lsq.getStartTime();
				long queryEndTime = lsq.getEndTime();
				boolean shouldPerformSearch = true;
				HashSet segmentsToUseForDateSearch = null;
				// Date pruning applies only when both query bounds are positive. A null segment
				// set means the searcher cannot tell, so the search goes ahead; an empty set means
				// no segment overlaps.
				if (queryStartTime > 0 && queryEndTime > 0) {
					segmentsToUseForDateSearch = multiSearcher.getSegmentsToUseForDateSearch(queryStartTime, queryEndTime);
					shouldPerformSearch = (segmentsToUseForDateSearch == null || segmentsToUseForDateSearch.size() > 0);
				}
				if (shouldPerformSearch) {
					DataReference minRef = lsq.getMinRef();
					DataReference maxRef = lsq.getMaxRef();
					// Reference bounds in the query restrict segments further, and only an empty
					// intersection with the date segments cancels the search.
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

	/**
	 * Retries search0 when it fails with an IOException or AlreadyClosedException, restoring the
	 * cache-derived state between attempts. For example, with two iterations an IO failure on the
	 * first attempt resets the state, and the second runs with IO errors no longer recorded in
	 * collectors.
	 */
	protected LogSearchResults search(LogSearchQuery lsq, LinearBrowsingManager lbm, LinearDataSource ds) {
		LogSearchResults results = null;
		int len = IO_FAILURE_RETRY_ITERATIONS;
		// With one iteration there is no retry, so collectors never turn IO failures into errors.
		updateSearchErrorOnIOFailure = CHECK_FOR_IO_FAILURE && len > 1;
		// Snapshot of the state that a failed attempt may have changed, restored before the next
		// attempt so every attempt starts from the same cache bounds.
		int maxDataRefDocId = this.maxDataRefDocId;
		String maxDataRefSegmentId = this.maxDataRefSegmentId;
		String minKey = cacheResults == null ? null : cacheResults.getMinRefKey();
		String maxKey = cacheResults == null ? null : cacheResults.getMaxRefKey();
		Date startDate = cacheResults == null ? null : new Date(cacheResults.getStartTime());
		Date endDate = cacheResults == null ? null : new Date(cacheResults.getEndTime());		
		StoreDataReference cacheMaxRef = maxDataRef;
		StoreDataReference cacheMinRef = minDataRef;
		for (int i = 0; i < len; i++) {
			// On the final attempt collectors are told not to record IO failures as errors, unless
			// this is a global cache search configured to return on IO failure.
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
				// Only IO and closed-index failures are retried. The searcher is reopened and
				// audited when the lower-cased message matches the configured pattern, and the
				// wait runs only when the pattern is set and the message is non-null.
				if (t instanceof IOException || t instanceof AlreadyClosedException) {
					log.error("Failed to search for log " + lbm + " on " + (i + 1) + " iteration , try to run again", t);
					Matcher m = null;
					if (lbm != null && EXCEPTIONS_PATTERN != null && t.getMessage() != null) {
						m = EXCEPTIONS_PATTERN.matcher(t.getMessage().toLowerCase());
						if (m.find()) {
							SearchEngineManager.getInstance().updateDefaultSearcher(lbm.getId());
							AuditManager.getInstance().write(new LogSystemAuditEvent(AuditConstants.BASIC_AUDIT_LEVEL, 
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
					// Restores the snapshot and drops the date results, collector and searcher, so
					// the next attempt rebuilds them.
					this.maxDataRefDocId = maxDataRefDocId;
					this.maxDataRefSegmentId = maxDataRefSegmentId;
					dateSearchResults = null;
					collector = null;
					searcher = null;
					maxDataRef = cacheMaxRef;
					minDataRef = cacheMinRef;
					// The updater is told that this log failed so that it can handle its cached
					// entry; the property can turn this off.
					if (lsq.getUpdater() != null && lsq.isAllowLowerLevelUpdate() && 
						Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean(
							"searchEngineCache.updateCacheWithFailure", true)) {
						lsq.getUpdater().updateFailure(lbm.getId());
					}
				}
				else {
					// Any other error ends the loop, and the cached results, when present, are
					// returned in place of nothing. An IO failure on the final attempt leaves
					// results null.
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

	/**
	 * Index timestamps handed to every collector. indexDate is the index directory's modification
	 * time, and the other two come from the searcher wrapper.
	 */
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

	/**
	 * Runs one search attempt against the log's index: it seeds from the cache, evaluates the term
	 * tree, merges the new buckets and doc scores into the cached ones, then groups or sorts the
	 * results. Failures are logged and rethrown so that the retry loop can see them.
	 */
	protected LogSearchResults search0(LogSearchQuery lsq, LinearBrowsingManager lbm, LinearDataSource ds) throws Throwable {
		List list = new ArrayList();
		LogSearchResults results = new LogSearchResults();
		String path = DefaultIndexingHelper.getIndexDirectory(lbm.getId());

		// A log with no index directory yields null, meaning no results rather than an error.
		if (path == null || !(new File(path).exists())) {
			return null;
		}
		indexDir = path;
		// The mapper is tied to indexDir, so it is dropped whenever a log's index directory is
		// taken up.
		fileNamesMapper = null;

		long indexDate = -1;
		List lbmList = new ArrayList();
		DocScores lbmDocScores = null;
		// When the cache holds exactly one grouped result, its buckets over time are the base that
		// new buckets merge into, and its doc scores are the base for the new scores.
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
			// Index timestamps are recorded on the results so that a later search can tell whether
			// the index changed since they were cached.
			results.setLastIndexed(searcherWrapper.getLastIndexed());
			results.setCreatedIndexed(searcherWrapper.getCreatedIndex());
			results.setStartTime(lsq.getStartTime());
			results.setEndTime(lsq.getEndTime());
			IndexInfo indexInfo = new IndexInfo(indexDate, searcherWrapper.getCreatedIndex(), searcherWrapper.getLastIndexed());

			searcher = (IndexSearcherWrapper) searcherWrapper.getSearcher();
			// Exposed on the instance only while the search runs, and cleared in the finally
			// block.
			this.searcher = searcher;
			if (searcher == null) {
				return null;
			}
			searchTerm = lsq.getSearchTerm(lbm.getId(), lbm.getRecordMask());
			if (searchTerm == null) {
				return null;
			}
			int searchTermType = searchTerm.getTermType();
			boolean searchEngineSearch = searchTermType == SearchTerm.SEARCH_ENGINE_TERM_TYPE;
			// The term is cloned before it is converted to Lucene form, so the conversion cannot
			// change the query's own term.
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
						// Cached buckets absorb the new ones by bucket start; without a cache the
						// new results are used as they are.
						if (cacheResults != null && !lbmList.isEmpty()) {
							mergeResultsOverTime(lbmList, rw.results, dataSteps);
						}
						else {
							lbmList.addAll(rw.results);
						}
						// The cached scores are first trimmed with the smaller cached limits, then
						// merged with the new ones and trimmed again with the normal limits, so
						// the combined list stays within the configured size.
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
					// A parse failure returns results flagged as an error instead of null, so
					// callers can tell it apart from no results.
					results.setError(true);
					return results;
				}
				else {
					return null;
				}
			}
			if (isCancel) {
			}
			// Search information, which carries the end references, is added for ordinary searches
			// and for any search that has a data source.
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
			// The searcher wrapper is always released. complete is set even after a failure, so
			// getPrecentPosition reports 100 once an attempt ends.
			try {
				if (searcherWrapper != null) {
					SearchEngineManager.getInstance().releaseDefaultSearcherWrapper(searcherWrapper);
				}
			}
			catch (Exception e) {
				log.error("Failed to close searcher for " + lbm.getName() + " (" + lbm.getId() + ")", e);
			}
			complete = true;
			this.searcher = null;
		}

		boolean isEmpty = lbmList.isEmpty();
		// Grouping by log either averages quickly per log name, or folds everything into one
		// result with buckets over time. The full merge is skipped while an updater takes
		// lower-level updates, leaving the list unmerged here.
		if (lsq.isGroupByLogs()) {
			if (lsq.isQuickGroupByLogs()) {
				if (!isEmpty) {
					lbmList = quickMergeLogSearchResults(lbmList);
				}
				list.addAll(lbmList);
			}
			else {
				if (!isEmpty && (lsq.getUpdater() == null || !lsq.isAllowLowerLevelUpdate())) {
					lbmList = mergeLogSearchResults(lbmList);
				}
				list.addAll(lbmList);
				results.setStatus(ResultWrapper.OK);
			}
		}
		else {
			// Without grouping, results are sorted by the data source's reference order so
			// updateList can collapse overlapping spans, then reversed for a descending query.
			if (ds != null) {
				final Comparator dsComparator = ds.getDataRefComparator();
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
						return dsComparator.compare(lsr1.getStartRef(), lsr2.getStartRef());
					}
				};
				Collections.sort(lbmList, comparator);
				list = lbmList;
				list = updateList(list, ds, lsq.isGetOverTimeResults());
			}
			else {
				list = lbmList;
			}
			if (!lsq.isAscend()) {
				Collections.reverse(list);
			}
		}

		// updateLogSearchResults stores the reference bounds that a later cache continuation
		// starts from.
		results.setList(list);
		results.setDocScores(lbmDocScores);
		results.setSearchState(searchState);
		updateLogSearchResults(results);
		// Diagnostic only: compares the cache with the new search and logs fatal messages when the
		// cache had scores or buckets that the new search lacks.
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
	
	/**
	 * Pairs the original, unconverted term with the date results that were current when it was
	 * searched. getUpdatedQuery rebuilds the query from it for segments indexed with other token
	 * options.
	 */
	public static class SearchTermWrapper {
		
		protected SearchTerm searchTerm;
		protected DateSearchResults dateSearchResults;

		public SearchTermWrapper(SearchTerm searchTerm,
				DateSearchResults dateSearchResults) {
			this.searchTerm = searchTerm;
			this.dateSearchResults = dateSearchResults;
		}

		public SearchTerm getSearchTerm() {
			return searchTerm;
		}

		public void setSearchTerm(SearchTerm searchTerm) {
			this.searchTerm = searchTerm;
		}

		public DateSearchResults getDateSearchResults() {
			return dateSearchResults;
		}

		public void setDateSearchResults(DateSearchResults dateSearchResults) {
			this.dateSearchResults = dateSearchResults;
		}
	}
	
	/**
	 * Trims an oversized doc score list to a limit worked out from configuration. For example,
	 * with a size of 200000, a max of 100000, a cached share of 0.2, a min of 5000 and a suffix of
	 * 1000, the cached call calls decreaseDocScoresList(20000, 1000).
	 */
	protected void decreaseDocScoresList(DocScores scores, boolean cached) {
		
		if (DOC_SCORES_LIMIT_MIN_CHECK >= 0 && scores != null && scores.getDocScoresSize() > DOC_SCORES_LIMIT_MIN_CHECK) {
			
			int maxValues = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("index.adapters.defaultadapter.docscores.limit.max", 100000);
			
			int minValues = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("index.adapters.defaultadapter.docscores.limit.min", 5000);
			
			double maxValuesPercent = Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("index.adapters.defaultadapter.docscores.limit.maxPercent", -1);
			if (maxValuesPercent > 0) {
				// The cast applies before the division, so the memory share is truncated to an int
				// and then divided by 100; it only lowers the limit. For example, 1000000000 ×
				// 0.01 gives 10000000, and dividing by 100 gives 100000.
				int tmpMax = (int) (Runtime.getRuntime().maxMemory() * maxValuesPercent)/100;
				if (tmpMax < maxValues)
					maxValues = tmpMax;
			}
				
			if (maxValues > 0) {
				
				if (cached) {
					double maxValuesPercentCached = Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("index.adapters.defaultadapter.docscores.limit.cached.maxPercent", 0.2);
					if (maxValuesPercentCached >= 0) {
						// The compound assignment truncates back to an int, so 100000 × 0.2 gives
						// 20000. A result of zero or less leaves the list untrimmed.
						maxValues *= maxValuesPercentCached;
						if (maxValues <= 0)
							return;
					}
				}
				
				// The minimum is a floor even for cached lists. For example, a max of 10000 scaled
				// by 0.2 gives 2000, which is raised to 5000.
				if (maxValues < minValues)
					maxValues = minValues;
				
				int suffixMaxValues = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("index.adapters.defaultadapter.docscores.limit.suffix.max", 1000);
				
				double suffixMaxValuesPercent = Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("index.adapters.defaultadapter.docscores.limit.suffix.maxPercent", -1);
				
				// A non-negative suffix share replaces the fixed suffix size with that share of
				// maxValues.
				if (suffixMaxValuesPercent >= 0)
					suffixMaxValues = (int) (maxValues * suffixMaxValuesPercent);
				
				if (cached && suffixMaxValues > 0) {
					double maxValuesPercentSuffixCached = Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("index.adapters.defaultadapter.docscores.limit.suffix.cached.maxPercent", -1);
					if (maxValuesPercentSuffixCached >= 0) {
						suffixMaxValues *= maxValuesPercentSuffixCached;
					}
				}
				
				if (scores.getDocScoresSize() > maxValues) {
					int sizeBefore = scores.getDocScoresSize();
					scores.decreaseDocScoresList(maxValues, suffixMaxValues);
					int sizeAfter = scores.getDocScoresSize();
					
					// The trim is logged only for single-log queries, where the log id is known.
					if (lsq != null && lsq.getLbmsIds() != null && lsq.getLbmsIds().length == 1) {
						log.warn("decrease Doc scores list for log " + lsq.getLbmsIds()[0] + " and query " + lsq.getSearchString() + " started with " + sizeBefore + " and finished with " + sizeAfter);
					}
					
				}
				
				
			}
		
		}
		
	}
	
	
	/**
	 * Created lazily and synchronized. With a data source the mapper uses the one-argument
	 * constructor; without one it uses the three-argument form, or stays null when
	 * ALLOW_NULL_VERSION_FILE_NAMES_MAPPER is set. Every caller checks for null.
	 */
	protected synchronized VersionFileNamesMapper getFileNamesMapper() {
		
		if (fileNamesMapper != null) 
			return fileNamesMapper;
		
		if (lds != null) {
			fileNamesMapper = new VersionFileNamesMapper(indexDir);
		}
		else {
			if (ALLOW_NULL_VERSION_FILE_NAMES_MAPPER == false) {
				fileNamesMapper = new VersionFileNamesMapper(indexDir, true, false);
			}
		}
		
		return fileNamesMapper;
	}
	
	/**
	 * Evaluates a term tree. Children are taken in array order, and operator 1 intersects their
	 * hit sets for ordinary searches but unions them for search-engine searches; any other
	 * operator unions. A date child affects only the siblings after it, because it sets
	 * dateSearchResults.
	 */
	protected ResultWrapper search(SearchTerm searchTerm, IndexSearcherWrapper searcher, IndexInfo indexInfo, String searchPath, boolean searchEngineSearch,
			LinearBrowsingManager lbm, LinearDataSource ds, SearchTerm orgSearchTerm) throws Exception {
		
		Set resultSet = new HashSet();
		
		SearchState searchState = null;
		DocScores docScores = new DocScores(lbm.getId());
		
		int cop = searchTerm.getChildrenOperator();
	
		int resultStatus = ResultWrapper.OK;
		
		if (searchTerm.hasChildren()) {
			SearchTerm orgSt = null;
			SearchTerm[] searchTerms = searchTerm.getChildren();
			SearchTerm[] orgSearchTerms = orgSearchTerm != null ? orgSearchTerm.getChildren() : null;
			boolean hasResults = false;
			for(int i = 0; i < searchTerms.length; i++){
				if (isCancel) {
					return new ResultWrapper(ResultWrapper.CANCELED, resultSet);
				}
				SearchTerm st = searchTerms[i];
				// The original child term is paired by position only when both trees have the same
				// number of children.
				if (orgSearchTerms != null && orgSearchTerms.length == searchTerms.length)
					orgSt = orgSearchTerms[i];
				
				ResultWrapper rw = search(st, searcher, indexInfo, searchPath, searchEngineSearch, lbm, ds, orgSt);
				// A null child, meaning its hit limit was reached or its operation is unknown,
				// makes the whole tree null.
				if (rw == null)
					return null;
				
				if (rw.status == ResultWrapper.CONTINUE)
					continue;
				
				Set cSet = rw.results;
				DocScores cDocScores = rw.docScores;
				searchState = rw.searchState;
				
				if (isCancel) {
					return new ResultWrapper(ResultWrapper.CANCELED, resultSet);
				}
				
				// In an ordinary search, an unusable child is skipped under operator 1 but aborts
				// the tree as TOO_MANY_CLAUSES under any other operator.
				if (searchEngineSearch == false) {
					if (st.getOpType() == -1 || rw.status != ResultWrapper.OK) {
						if (cop == 1) {
							continue;
						}
						else 
							return new ResultWrapper(ResultWrapper.TOO_MANY_CLAUSES, resultSet);
						
					}
				}
				else if (st.getTermType() == -1) {
					return new ResultWrapper(ResultWrapper.QUERY_NOT_SUPPORTED, resultSet);
				}
				
				// The first child with results seeds the set; only that seeding branch adds doc
				// scores. So under operator 1 only the first contributing child's scores are kept,
				// and under other operators every child's are.
				if (cop == 1 && hasResults) {
					if (searchEngineSearch == false)
						resultSet.retainAll(cSet);
					else 
						resultSet.addAll(cSet);
				}
				else {
					resultSet.addAll(cSet);
					docScores.addDocScores(cDocScores);
					hasResults = true;
				}
				// An empty intersection can never grow again, so the loop ends early with an empty
				// OK result.
				if (cop == 1 && resultSet.isEmpty()) {
					return new ResultWrapper(ResultWrapper.OK, resultSet);
				}
			}
			
			// Children were present but none produced results, for example because all were
			// skipped, so the tree reports TOO_MANY_CLAUSES.
			if (!hasResults && searchTerms.length > 0)
				resultStatus = ResultWrapper.TOO_MANY_CLAUSES;
		} 
		else {
			String searchTermText = SearchTermConverter.getFormattedTerm(searchTerm);
			SearchTerm luceneSearchTerm = searchTerm;
						
			// A leaf with an unknown operation cannot be turned into a query, which the parent
			// treats as null.
			if (luceneSearchTerm.getOpType() == -1) {
				return null;
			}
			
			int[] columns = luceneSearchTerm.getColumns();
			boolean isNot = luceneSearchTerm.isNot();
			String searchString = searchTermText;
			boolean exactMatch = luceneSearchTerm.isExactMatch();
			int opType = luceneSearchTerm.getOpType();
			boolean isBoolean = luceneSearchTerm.isBoolean();
			Query query = null;
			// A date leaf only prepares dateSearchResults for the leaves after it and returns
			// CONTINUE, so it adds nothing to the hit set.
			if (luceneSearchTerm.getStringType() == SearchTerm.DATE) {
				
				dateSearchResults = searchDates(searcher, luceneSearchTerm, indexInfo, searchEngineSearch, lbm, ds);
				return new ResultWrapper(ResultWrapper.CONTINUE, resultSet);
			}
			// Handle empty date search term
			else if (dateSearchResults != null && dateSearchResults.isEmpty()) {
				return new ResultWrapper(ResultWrapper.OK, new HashSet());
			}
			
			
			if (searchString != null && searchString.equals(CANCELED_STR))
				return new ResultWrapper(ResultWrapper.CANCELED, resultSet);
			
			// An empty search string matches nothing and returns an empty OK result.
			if(searchString == null || searchString.length() == 0)
				return new ResultWrapper(ResultWrapper.OK, resultSet);
			
			SearchTermWrapper searchTermWrapper = null; 
			
			//Parse query
			try {
				
				Matcher m = searchString != null ? ALL_PATTERN.matcher(searchString) : null;
				boolean isAll = m != null ? m.matches() : false;
				
				// A string made only of asterisks becomes a query over all records instead of
				// being parsed.
				if (isAll) {
					query = new AllRecordsQuery();
				}
				else {
					
					DefaultSearcherHelper.QueryWrapper queryWrapper = null;
				
					// Parse a query into a Query object
					QueryParser parser = new QueryParser(Version.LUCENE_40, "contents", new WhitespaceAnalyzer(Version.LUCENE_40));
					query = parser.parse(searchString);
					
					// Create queries
					if (SearchTerm.isNumericalOpType(opType) && !isBoolean && !isNot) {
						// Create numerical query
						queryWrapper = DefaultSearcherHelper.createNumericalQuery("contents", searchString, opType, lbm.getRecordMask(), columns, isNot, exactMatch, dateSearchResults);
						
					} 
					else if (query instanceof TermQuery) {
						queryWrapper = DefaultSearcherHelper.createRecordQueryFromTermQuery((TermQuery) query, lbm.getRecordMask(), columns, isNot, exactMatch, dateSearchResults, true);
					} 
					else if (query instanceof BooleanQuery) {
						queryWrapper = DefaultSearcherHelper.createBooleanRecordQuery((BooleanQuery) query, lbm.getRecordMask(), columns, false, exactMatch, dateSearchResults);
					} 
					else if (query instanceof PrefixQuery) {
						queryWrapper = DefaultSearcherHelper.createPrefixRecordQueryFromPrefixQuery((PrefixQuery) query, lbm.getRecordMask(), columns, isNot, dateSearchResults);
					} 
					else if (query instanceof WildcardQuery) {
						queryWrapper = DefaultSearcherHelper.createWildcardRecordQueryFromWildcardQuery((WildcardQuery) query, lbm.getRecordMask(), columns, isNot, dateSearchResults);
					} 
					else if (query instanceof PhraseQuery) {
						queryWrapper = DefaultSearcherHelper.createRecordPhraseQueryFromPhraseQuery((PhraseQuery) query, lbm.getRecordMask(), columns, false, exactMatch, dateSearchResults);
					}
					if (queryWrapper != null)
						query = queryWrapper.getQuery();
					
					// The original term is kept when the index has segments built with the other
					// IP-splitting or null-search setting, so the collector can rebuild the query
					// for them.
					if (orgSearchTerm != null && (!splitIpTokens || optimizeNullSearch) && searcher instanceof MultiSegmentIndexSearcher) {
						
						MultiSegmentIndexSearcher multiSegmentIndexSearcher = (MultiSegmentIndexSearcher) searcher;
						
						if ( (!splitIpTokens && multiSegmentIndexSearcher.hasSplitIpTokensSegments()) || (optimizeNullSearch && multiSegmentIndexSearcher.hasNonOptimizedNullSearchSegments()) )
							searchTermWrapper = new SearchTermWrapper(orgSearchTerm, dateSearchResults);
					}
				}
			} 
			catch (Exception e) {
				// Any parse or build failure marks this leaf FAILED, and search0 turns that into
				// results flagged as an error.
				log.error("Failed to parse search query " + searchString + " in log " + lbm.getName() + " (" + lbm.getId() + ")", e);
				return new ResultWrapper(ResultWrapper.FAILED, resultSet);
			}
			
			//Run search
			LogSearchResourceConsumptionInfo info = getResourceConsumptionInfo();
			int concurrentSearchThreads = -1;
			int minNumberOfDocumentsForMultiThreadedSearch = info != null ? info.getMinNumberOfDocumentsForMultiThreadedSearch() : -1;
			int totalDocs = dateSearchResults != null ? dateSearchResults.totalNumberOfDocs : -1;
			boolean hasMinDocsForMultiThreadedSearch = totalDocs > minNumberOfDocumentsForMultiThreadedSearch;
			

			int minDocsPerThreads = lsq.getMinNumberOfDocumentsForSearchThread();
			
			if (dateSearchResults == null && concurrentSearchThreads > 0 && RUN_DATE_SEARCH_ON_ALL_TIME) {
				
				//No date results yet - run a date search over all time to discover the number of docs
				SearchTerm allDateSearchTerm = DefaultSearcherHelper.createAllDateSearchTerm();
				dateSearchResults = searchDates(searcher, allDateSearchTerm, indexInfo, searchEngineSearch, lbm, ds);
				
				if (dateSearchResults != null && dateSearchResults.isEmpty()) {
					return new ResultWrapper(ResultWrapper.OK, new HashSet());
				}
				
			}
			
			DateSearchResults[] splitDsrs = concurrentSearchThreads > 0 && hasMinDocsForMultiThreadedSearch ? DateSearchResults.splitDateSearchResults(dateSearchResults, concurrentSearchThreads, minDocsPerThreads) : null;
			
			// A collector from the date search or an earlier leaf is reused and switched out of
			// date-collection mode; only the first search in a tree builds a new one.
			if (collector == null) {
				collector = getDefaultHitCollector(resultSet, searcher, indexInfo, lbm, searchEngineSearch, ds, luceneSearchTerm.getTermType(), searchString, isNot);
			}
			else
				collector.setUpdateDocIdsSet(false);
			
			collector.setSearchTermWrapper(searchTermWrapper);
			
			if (writeToDebugLog)
				log.error("Before updating segments for " + searchString + " in log " + lbm.getName() + " (" + lbm.getId() + ") = " + collector.getSegmentsToUse());
			
			boolean usingRefs = false;
			// The query's reference bounds and the cached bounds restrict segments the same way as
			// in shouldPerformSearch, intersected with any restriction the collector already
			// holds.
			if (searcher instanceof MultiSegmentIndexSearcher) {
				
				DataReference minRef = lsq.getMinRef();
				DataReference maxRef = lsq.getMaxRef();
				MultiSegmentIndexSearcher multiSearcher = (MultiSegmentIndexSearcher) searcher;
				
				if (minRef instanceof StoreFileDataReference || maxRef instanceof StoreFileDataReference) {
					
					usingRefs = true;
					
					HashSet segmentsToUse = collector.getSegmentsToUse();
					
					HashSet segmentsToUseByReference = multiSearcher.getSegmentsToUseByReference((StoreFileDataReference) minRef, (StoreFileDataReference) maxRef);
					
					if (segmentsToUseByReference != null) {
						
						if (segmentsToUse == null)
							segmentsToUse = segmentsToUseByReference;
						else
							segmentsToUse.retainAll(segmentsToUseByReference);
						
						collector.setSegmentsToUse(segmentsToUse);
					}
				}
				else if (cacheResults != null) {
					
					usingRefs = true;
					
					// Cached bound keys that parse override the query's bounds, so the segments
					// searched are the ones outside the cached range.
					String cacheMaxRefKey = cacheResults.getMaxRefKey();
					if (cacheMaxRefKey != null) {
						StoreDataReference cacheMaxRef = (StoreDataReference) StoreDataReference.createInstanceFromKey(cacheMaxRefKey);
						if (cacheMaxRef != null)
							maxRef = cacheMaxRef;
					}
					
					String cacheMinRefKey = cacheResults.getMinRefKey();
					if (cacheMinRefKey != null) {
						StoreDataReference cacheMinRef = (StoreDataReference) StoreDataReference.createInstanceFromKey(cacheMinRefKey);
						if (cacheMinRef != null)
							minRef = cacheMinRef;
					}
					
					HashSet segmentsToUse = collector.getSegmentsToUse();
					HashSet segmentsToUseByReference = null;
					
					if (minRef instanceof StoreFileDataReference && cacheResults.getStartTime() != lsq.getStartTime()) {
						segmentsToUseByReference = multiSearcher.getSegmentsToUseByReference(null, (StoreFileDataReference) minRef);
					}
					
					if (maxRef instanceof StoreFileDataReference) {
						HashSet segmentsToUseByMaxReference = multiSearcher.getSegmentsToUseByReference((StoreFileDataReference) maxRef, null);
						if (segmentsToUseByReference == null)
							segmentsToUseByReference = segmentsToUseByMaxReference;
						else
							segmentsToUseByReference.addAll(segmentsToUseByMaxReference);
					}
					
					if (segmentsToUseByReference != null) {
						
						if (segmentsToUse == null)
							segmentsToUse = segmentsToUseByReference;
						else
							segmentsToUse.retainAll(segmentsToUseByReference);
						
					}
					
					collector.setSegmentsToUse(segmentsToUse);
						
				}
				
			}

			
			if (writeToDebugLog)
				log.error("After updating segments for " + searchString + " in log " + lbm.getName() + " (" + lbm.getId() + ") using refs " + usingRefs + " = " + collector.getSegmentsToUse());
			
			// Several date slices are searched on threads; otherwise one search covers the query
			// and the time is logged at debug level.
			if (splitDsrs != null && splitDsrs.length > 1) {
				
				runMultiThreadedSearch(searcher, query, splitDsrs, collector, searchString, lbm.getId(), lbm.getName());
				
			} 
			else {
				long start = System.currentTimeMillis();
				searcher.search(query, collector, true);
			
				long end = System.currentTimeMillis();
				if (log.isDebugEnabled()) {
					log.debug("Time to run " + 1 + " thread for query " + searchString + " in log " + lbm.getName() + ": " + (end - start));
				}
			}
			
			searchState = collector.searchState;
			
			// A NOT search converts complemented documents; anything else converts the collected
			// hits. A false return, meaning the hit limit was reached, makes this leaf null.
			if (isNot) {
				boolean maxHitsReached = !collector.updateComplementaryResultSet();
				if (maxHitsReached) {
					String errMsg = collector.message;
					if (log.isDebugEnabled()) {
						if (errMsg == null || errMsg.length() == 0)
							errMsg= "too many search terms found (" + collector.getResultSetSize() + ") for search term " + luceneSearchTerm;
						log.debug(errMsg);
					}
					return null;
				}
			}
			else {
				boolean maxHitsReached = !collector.updateResultSet();
				if (maxHitsReached) {
					String errMsg = collector.message;
					if (log.isDebugEnabled()) {
						if (errMsg == null || errMsg.length() == 0)
							errMsg= "too many search terms found (" + collector.getResultSetSize() + ") for search term " + luceneSearchTerm;	
						log.debug(errMsg);
					}
					return null;
				}
				else {
					// Doc scores are kept only when the query asks for them and either record
					// limiting is on or the search is not a bare "*".
					resultSet = collector.resultSet;
					
					if (lsq.isKeepDocScoresList() && collector.results != null && (LIMIT_RECORDS_TO_SEARCH_RESULTS || (searchString != null && !searchString.equals("*")))) {//Keep only relevant lists
						docScores = new DocScores(lbm.getId(), collector.results);
					}
				}
			} 

		}
		
		return new ResultWrapper(resultStatus, resultSet, docScores, searchState);
	}
  
    /**
     * Splits the query by date slice, clones the collector for each slice and runs one thread per
     * slice, then waits for all of them. If any clone recorded an error, the last recorded message
     * is thrown as an IOException; otherwise the clones are merged back into the collector.
     */
    protected void runMultiThreadedSearch(IndexSearcherWrapper searcher, Query query, DateSearchResults[] results,
    		DefaultHitCollector collector, String searchString, String lbmId, String lbmName)
    				throws IOException {

    	Query[] queries = DefaultSearcherHelper.splitQuery(query, results);

    	long start = System.currentTimeMillis();
    	SearcherThread[] threads = new SearcherThread[queries.length];
    	DefaultHitCollector[] dhcs = new DefaultHitCollector[queries.length];
    	for (int i = 0; i < queries.length; i++) {
    		dhcs[i] = (DefaultHitCollector) collector.clone();

    		threads[i] = new SearcherThread(searcher, queries[i], dhcs[i], lbmId, lbmName);
    		threads[i].start();
    	}

    	String errorMessage = null;
    	for (int i = 0; i < threads.length; i++) {
    		try {
    			threads[i].join();
    			if (dhcs[i].hasError()) {
    				errorMessage = dhcs[i].getMessage();
    			}
    		} catch (InterruptedException e) {
    			// An interrupted join is only logged; the remaining threads are still joined.
    			log.error("Failed to join", e);
    		}
    	}    
    	if (errorMessage != null) {
    		throw new IOException(errorMessage);
    	}
   
    	collector.merge(dhcs);
    	long end = System.currentTimeMillis();
    	if (log.isDebugEnabled()) {
    		log.debug("Time to run " + queries.length + " threads for query " + searchString
    				+ " in log " + lbmName + ": " + (end - start));
    	}
    }
   
    /**
     * Same as runMultiThreadedSearch, but with one thread per segment searcher, each feeding that
     * segment's existing child collector instead of a clone.
     */
    protected void runMultiThreadedSegmentSearch(
    		SegmentIndexSearcher[] searchers, Query query, DefaultHitCollector collector, String searchString,
    		String lbmId, String lbmName) throws IOException {
   
    	long start = System.currentTimeMillis();
    	MultiSegmentDefaultHitCollector multiSegmentCollector = (MultiSegmentDefaultHitCollector)collector;
   
    	SearcherThread[] threads = new SearcherThread[searchers.length];
    	DefaultHitCollector[] dhcs = new DefaultHitCollector[searchers.length];
    	for (int i = 0; i < searchers.length; i++) {
    		dhcs[i] = multiSegmentCollector.getDefaultHitCollector(searchers[i].getSegmentId());
    		threads[i] = new SearcherThread(searchers[i], query, dhcs[i], lbmId, lbmName);
    		threads[i].start();
    	}
    	String errorMessage = null;
    	for (int i = 0; i < threads.length; i++) {
    		try {
    			threads[i].join();
    			if (dhcs[i].hasError()) {
    				errorMessage = dhcs[i].getMessage();
    			}
    		} catch (InterruptedException e) {
    			log.error("Failed to join", e);
    		}
    	}
    	if (errorMessage != null) {
    		throw new IOException(errorMessage);
    	}
    	
    	collector.merge(dhcs);
    	long end = System.currentTimeMillis();
    	if (log.isDebugEnabled()) {
    		log.debug("Time to run " + searchers.length + " threads for query " + searchString
    				+ " in log " + lbmName + ": " + (end - start));
    	}
    }
   
    /**
     * Runs one search on its own thread. An IO or closed-index failure is recorded on the
     * collector when the collector allows it, so the joining method can throw it; every other
     * failure is only logged.
     */
    class SearcherThread extends Thread {
    	IndexSearcherWrapper searcher;
    	Query query;
    	DefaultHitCollector collector;
    	String lbmId;
    	String lbmName;
   
    	public SearcherThread(IndexSearcherWrapper searcher, Query query, DefaultHitCollector collector,
    			String lbmId, String lbmName) {
    		this.searcher = searcher;
    		this.query = query;
    		this.collector = collector;
    		this.lbmId = lbmId;
    		this.lbmName = lbmName;
    	}
   
    	public void run() {
    		try {
    			searcher.search(query, collector, true);
    		} catch (Throwable e) {
    			log.error("Error creating log search result for query "
    					+ query + " on log " + lbmName + " (" + lbmId + ")" , e);
    			if ((e instanceof IOException || e instanceof AlreadyClosedException) && collector.isUpdateErrorOnIOFailure()) {
    				collector.updateError(e.getMessage());
    			}
    		}
    	}
    }
   
    /**
     * Only SSH media sources under a search-engine term keep a result whose metadata matches no
     * data source; createLogSearchResult then uses the file name from the metadata.
     */
    public static boolean allowNullDs(boolean searchEngineSearch, LinearDataSource lds) {
    	return ((lds instanceof SshMediaMultiFilesDataSource) && searchEngineSearch);
    }
   
    /**
     * Runs a date term against the index and returns the documents it matches, which restrict
     * later leaves. Besides the main date query, it may search a cached reference key, the
     * extensions before and after the cached time range, and the partial first and last blocks. IO
     * errors are rethrown; other errors give null.
     */
    protected DateSearchResults searchDates(IndexSearcherWrapper searcher, SearchTerm luceneSearchTerm, IndexInfo indexInfo, boolean searchEngineSearch, LinearBrowsingManager lbm, LinearDataSource ds)
    		throws Exception {
   
    	long start = System.currentTimeMillis();
    	Set resultSet = new HashSet();
    	long indexStartDate = -1;
    	long indexEndDate = -1;
    	QueryParser parser = new QueryParser(Version.LUCENE_40, "startDate", analyzer);
    	if (searcher instanceof MultiSegmentIndexSearcher) {
    		MultiSegmentIndexSearcher multiSearcher = (MultiSegmentIndexSearcher) searcher;
    		// The index's overall time range lets the helper tell whether the query range can
    		// match at all.
    		long indexTimeRange[] = multiSearcher.getIndexTimeRange();
    		if (indexTimeRange != null && indexTimeRange.length == 2) {
    			indexStartDate = indexTimeRange[0];
    			indexEndDate = indexTimeRange[1];
    		}
    	}

    	DateSearchQueryWrapper dateSearchQueryWrapper = DefaultSearcherHelper.getDataSearchQueryWrapper(luceneSearchTerm, indexStartDate, indexEndDate);
   
    	// An error from the wrapper means the query range misses the index range, so empty results
    	// are returned without searching.
    	if (dateSearchQueryWrapper.isError()) {
    		// Can never find anything because doc date range does not fit in index range
    		return new DateSearchResults();
    	}

    	String searchString = dateSearchQueryWrapper.getDateSearchQuery();
    	boolean isAll = (searchString != null ? ALL_PATTERN.matcher(searchString).matches() : false);
 
    	String timeRangeSearchString = dateSearchQueryWrapper.getTimeRangeSearchQuery();
    	ScorerTimeRangeFilter scorerTimeRangeFilter = dateSearchQueryWrapper.getScorerTimeRangeFilter();

    	String dateSearchString = searchString;
   
    	// The time-range clause is combined with the date query: an all-asterisk date query is
    	// replaced by it, and any other date query gets " AND " plus the clause. For example,
    	// "[123 TO 456]" with clause X becomes "[123 TO 456] AND X".
    	if (timeRangeSearchString != null && timeRangeSearchString.length() > 0) {
    		if (isAll) {
    			searchString = timeRangeSearchString;
    		} else {
    			searchString += (" AND " + timeRangeSearchString);
    		}
    	}

    	String marginalSearchString = null;
    	String minSearchString = null;
    	String maxSearchString = null;
    	Matcher m = DATE_FILTER_PATTERN.matcher(dateSearchString);
    	TermRangeQuery constantScoreQuery = null;
    	String lowerTermStr = null;
    	String upperTermStr = null;
    	String refKeySearchString = null;
    	boolean useForMarginal = false;
    	if (m.matches()) {
    		lowerTermStr = m.group(1);
    		upperTermStr = m.group(2);

    		// Convert to epoch
    		long lower = ZalmerioDateTools.stringToTime(lowerTermStr);
    		long lowerStartByStep = DateUtil.getStartTimeByStep(lower, ZalmerioSimpleCharStream.MAX_BLOCK_TIMESPAN, cal);
    		long lowerEndByStep = lowerStartByStep + ZalmerioSimpleCharStream.MAX_BLOCK_TIMESPAN;

    		long upper = ZalmerioDateTools.stringToTime(upperTermStr);
    		long upperStartByStep = DateUtil.getStartTimeByStep(upper, ZalmerioSimpleCharStream.MAX_BLOCK_TIMESPAN, cal);
    		long upperEndByStep = upperStartByStep + ZalmerioSimpleCharStream.MAX_BLOCK_TIMESPAN - 1;
   
    		if (writeToDebugLog) {
    			log.error("search dates for log " + lbm.getId() + " ,  , " + lower + " , " + lowerTermStr + " , " +
    					dateSearchString + " , " + dateSearchQueryWrapper.getDateSearchQuery());  
    		}
    		
    		// With a cache, the range from the cache's start to the query's lower bound and the
    		// range from the cache's end to the upper bound become extra queries, each only when
    		// the cache bound is earlier.
    		if(cacheResults != null) {
    			long cacheStartTime = cacheResults.getStartTime();
    			if(cacheStartTime < lower) {
    				String from = ZalmerioDateTools.dateToString(new Date(cacheStartTime), ZalmerioDocument.RESOLUTION);
    				String to = ZalmerioDateTools.dateToString(new Date(lower), ZalmerioDocument.RESOLUTION);
    				minSearchString = "[" + from + " TO " + to + "]";	
    			}
    			long cacheEndTime = cacheResults.getEndTime();
    			if(cacheEndTime < upper) {
    				String from = ZalmerioDateTools.dateToString(new Date(cacheEndTime), ZalmerioDocument.RESOLUTION);
    				String to = ZalmerioDateTools.dateToString(new Date(upper), ZalmerioDocument.RESOLUTION);
    				maxSearchString = "[" + from + " TO " + to + "]";	
    			}
    			// The document at the cached max doc id is read back. If its last reference key
    			// changed, or the id is now beyond the segment, the key is searched again so that
    			// the current document holding it is found.
    			if((cacheResults.getMaxRefDocId()!= -1) && (cacheResults.getMaxRefKey() != null)) {
    				String maxRefKey = cacheResults.getMaxRefKey();
    				String maxRefKeySegmentId = cacheResults.getMaxRefSegmentId();
    				if (searcher instanceof MultiSegmentIndexSearcher) {
    					MultiSegmentIndexSearcher multiSearcher = (MultiSegmentIndexSearcher) searcher;
    					SegmentIndexSearcher segmentSearcher = multiSearcher.getIndexSearcher(maxRefKeySegmentId);	
    					if(segmentSearcher != null) {
    						if(cacheResults.getMaxRefDocId() < segmentSearcher.getIndexReader().maxDoc()) {
    							Document doc = segmentSearcher.getIndexReader().document(cacheResults.getMaxRefDocId(), selectorDates);
    							String lastRefKey = doc.get("lastRefKey");
    							if(lastRefKey == null || !lastRefKey.equals(maxRefKey)) {
    								// The max ref key changed, search it again
    								refKeySearchString = maxRefKey;
    							}
    						} else {
    							refKeySearchString = maxRefKey;		
    						}
    					}
    				}
    			}			
    		}

    		// Widening happens when the lower bound is not on a block start or the upper block
    		// ends more than a minute past the upper bound. For example, with blocks of length S,
    		// lower 5S+10 and upper 8S+20, the range starts at 5S and the marginal query is "[5S
    		// TO 6S] OR [8S TO upper]".
    		if (lowerStartByStep < lower || upperEndByStep > upper + DateUtil.MINUTE) {
    			String lowerStartTermStr = ZalmerioDateTools.dateToString(new Date(lowerStartByStep), ZalmerioDocument.RESOLUTION);
    			String lowerEndTermStr = ZalmerioDateTools.dateToString(new Date(lowerEndByStep), ZalmerioDocument.RESOLUTION);

    			if (lowerStartByStep < lower) {
    				dateSearchString = "[" + lowerStartTermStr + " TO " + upperTermStr + "]";
    				searchString = dateSearchString;
    				if (timeRangeSearchString != null) {
    					searchString += (" AND " + timeRangeSearchString);
    				}
    			}
    			// When both bounds share one block, or the upper bound is exactly on a block
    			// start, no marginal query is built; the results are flagged to use the whole
    			// searched range as marginal instead.
    			if (lowerStartByStep < upperStartByStep) {
    				String upperStartTermStr = ZalmerioDateTools.dateToString(new Date(upperStartByStep), ZalmerioDocument.RESOLUTION);
    				if (upperStartByStep < upper) {
    					marginalSearchString = "[" + lowerStartTermStr + " TO " + lowerEndTermStr + "] OR [" + upperStartTermStr + " TO " + upperTermStr + "]";
    				} else {
    					// The IndexSearcher searches from lowerStartTermStr. Since this is all of
    					// the array it searches, set this value in the dateSearchResults for use later.
    					useForMarginal = true;
    				}
    			} else {
    				// The IndexSearcher searches from lowerStartTermStr. Since this is all of
    				// the array it searches, set this value in the dateSearchResults for use later.
    				useForMarginal = true;
    			}
    		}
    	}

    	if (writeToDebugLog) {
    		log.error("search dates for query " + searchString + " , log " + lbm + 
    				" , minSearchString = " + minSearchString +
    				" , maxSearchString = " + maxSearchString + 
    				" , refKeySearchString = " + refKeySearchString +
    				" , useForMarginal = " + useForMarginal); 
    	}	

    	// Parsed with field startDate, so each bracketed range is a term range over document start
    	// dates.
    	Query query = parser.parse(searchString);
    	DateSearchResults dateSearchResults = null;
    	try {
    		// A new collector in date mode replaces the shared one. Its minimum date string makes
    		// it skip documents that end before the query's lower bound.
    		collector = getDefaultHitCollector(resultSet, searcher, indexInfo, lbm, searchEngineSearch, ds, luceneSearchTerm.getTermType(), searchString, false);
    		collector.setUpdateDocIdsSet(true);
    		collector.setMinDateStr(lowerTermStr);
    		collector.setUpdateMinDocIdForDateSearch(false);
    		
    		if (searcher instanceof MultiSegmentIndexSearcher) {
    			MultiSegmentIndexSearcher multiSearcher = (MultiSegmentIndexSearcher) searcher;
    			updateCollectorSegmentsToUse(multiSearcher, collector, searchString);
    		}
    		
    		// In reference-key mode the collector only records the segment and document id of the
    		// match in maxDataRefSegmentId and maxDataRefDocId; the main date query then skips
    		// earlier documents of that segment.
    		if(refKeySearchString != null) {
    			collector.setRefKeySearch(true);		
    			Query refKeyQuery = new TermQuery(new Term("lastRefKey", refKeySearchString));
    			searcher.search(refKeyQuery, collector, false);
    			collector.setRefKeySearch(false);
    		}
    		searcher.search(query, collector, false);
    		// The doc id found by the reference-key search serves only the main query, so it is
    		// cleared before the extension queries; updateDateSearchDataRefs sets it again
    		// afterwards.
    		maxDataRefDocId = -1;

    		if (searcher instanceof MultiSegmentIndexSearcher) {
    			MultiSegmentIndexSearcher multiSearcher = (MultiSegmentIndexSearcher) searcher;
    			if(minSearchString != null) {
    				// The query for the range before the cache records the lowest matching doc per
    				// segment, which updateDocScores uses to trim cached scores.
    				collector.setUpdateMinDocIdForDateSearch(true);
    				query = parser.parse(minSearchString);
    				updateCollectorSegmentsToUse(multiSearcher, collector, dateSearchString);
    				searcher.search(query, collector, false);
    			}

    			if(maxSearchString != null) {
    				collector.setUpdateMinDocIdForDateSearch(false);
    				query = parser.parse(maxSearchString);
    				searcher.search(query, collector, false);
    			}
    		}
    		
    		// Folds the references seen by the collector into minDataRef and maxDataRef, which
    		// become the bounds stored with the results.
    		collector.updateDateSearchDataRefs();
    		dateSearchResults = collector.dateSearchResults;

    		// Marginal documents are collected only when the main search found something;
    		// otherwise the flag for using the whole range as marginal is passed on.
    		if (dateSearchResults != null) {
    			if (!dateSearchResults.isEmpty() && marginalSearchString != null){  
    				// Collect the marginal documents.
    				collector.setUpdateMarginalDocIdsSet(true);
    				query = parser.parse(marginalSearchString);
    				searcher.search(query, collector, false);
    			} else {
    				if (useForMarginal){
    					dateSearchResults.setUseForMarginal(useForMarginal);
    				}
    			}
    			dateSearchResults.setScorerTimeRangeFilter(scorerTimeRangeFilter);
    		}
    	} catch (Exception ioe) {
    		// IO and closed-index failures are rethrown for the retry loop; other failures are
    		// logged and null is returned instead of failing the search.
    		if (ioe instanceof IOException || ioe instanceof AlreadyClosedException) {
    			throw ioe;
    		} else {
    			log.error("Error creating log search result for date query "
    					+ searchString + " for log " + lbm.getName()
    					+ " (" + lbm.getId() + ")" , ioe);
    		}
    		return null;
    	} catch (Throwable e) {
    		log.error("Error creating log search result for date query "
    				+ searchString + " for log " + lbm.getName()
    				+ " (" + lbm.getId() + ")" , e);
    		return null;
    	}

    	long end = System.currentTimeMillis();
    	if (writeToDebugLog) {
    		log.error("finished search dates for query " + searchString + " , log " + lbm +
    				" , segmentsToUse = " + collector.getSegmentsToUse());   

    	}
   
    	return dateSearchResults;
    }
   
    /**
     * Restricts the collector to segments that the date string can match, minus those fully inside
     * the cached reference range. The cast requires a multi-segment searcher, and a restriction
     * the collector already holds is never replaced.
     */
    protected void updateCollectorSegmentsToUse(IndexSearcherWrapper searcher, DefaultHitCollector collector, String searchString) {

    	MultiSegmentIndexSearcher multiSearcher = (MultiSegmentIndexSearcher)searcher;
    	HashSet segmentsToUse = multiSearcher.getSegmentsToUseForDateSearch(searchString);
    	if (segmentsToUse != null) {
    		HashSet segmentsToUseByReference = null;  
    		// The before-minimum side counts only when the query's start differs from the cache's,
    		// since otherwise the cache already covers that side.
    		if(minDataRef instanceof StoreFileDataReference && cacheResults != null && cacheResults.getStartTime() != lsq.getStartTime()) {
    			segmentsToUseByReference = multiSearcher.getSegmentsToUseByReference(null, (StoreFileDataReference)minDataRef);	
    		} 				
    		if(maxDataRef instanceof StoreFileDataReference) {
    			HashSet segmentsToUseByMaxReference = multiSearcher.getSegmentsToUseByReference((StoreFileDataReference)maxDataRef, null);	
    			if(segmentsToUseByReference == null) {
    				segmentsToUseByReference = segmentsToUseByMaxReference;	
    			} else {
    				segmentsToUseByReference.addAll(segmentsToUseByMaxReference);	
    			}
    		}
    		if(segmentsToUseByReference != null) {
    			if(segmentsToUse == null) {
    				segmentsToUse = segmentsToUseByReference;	
    			} else {
    				segmentsToUse.retainAll(segmentsToUseByReference);	
    			}
    		}		

    		if(collector.getSegmentsToUse() == null || collector.getSegmentsToUse().size() == 0) {
    			collector.setSegmentsToUse(segmentsToUse);	
    		}
    	}
   
    }
   
    /**
     * Collapses a list sorted by start reference into non-overlapping spans: a result that starts
     * at or before the previous span's end extends that span. For example, spans 10–20, 15–30 and
     * 40–50 become 10–30 and 40–50. Results with the same time window are also merged over time
     * when requested.
     */
    public static List updateList(List list, LinearDataSource ds, boolean getOverTimeResults) {
    	ArrayList resultList = new ArrayList();
    	LogSearchResult lastResult = null;
    	LogSearchResult lastUseResult = null;
    	Comparator dsComp = ds.getDataRefComparator();
      
    	for (int i = 0; i < list.size(); i++) {
    		LogSearchResult result = (LogSearchResult)list.get(i);
    		if (lastResult != null) {
    			if (getOverTimeResults && lastResult.getStartTime() == result.getStartTime() && lastResult.getEndTime() == result.getEndTime()) {
    				// For the search engine, the time range is an index doc.  So if the space result is in this index range,
    				// it belongs to this log doc.
    				lastResult.mergeLogSearchResult(result); 
    			}
    			if (dsComp.compare(result.getStartRef(), lastResult.getEndRef()) <= 0) {
    				// Overlapping spans
    				lastResult.setEndRef(result.getEndRef());
    			} else {
    				resultList.add(result);
    				lastResult = result;
    			}
    		} else {
    			resultList.add(result);
    			lastResult = result;
    		}
    		lastUseResult = result;
    	}

    	// When the last input was folded into an earlier span, the multi-file source is moved to
    	// that match so its current reference, which may span more lines, becomes the span's end.
    	// This moves the data source's position as a side effect.
    	if (ds instanceof MultiFilesDataSource && ((MultiFilesDataSource)ds).isUpdateLines() && (lastResult != null) && (lastResult != lastUseResult)) {
    		// The last match result, may have more lines, change so that full match is displayed.
    		try {
    			if (lastUseResult != null) {
    				// Force multi file goto match done for the goTo to work
    				ds.goToByRef(lastUseResult.getStartRef());
    				ds.goToByRef(lastUseResult.getEndRef());
    			}

    			lastResult.setEndRef(ds.getRef());
    		} catch (Exception e) {
    			log.error("Failed to update list", e);
    		}
    	}

    	return resultList;
    }

    /**
     * Stores the cache continuation bounds only when a date search ran, since only then were
     * minDataRef and maxDataRef computed for this query.
     */
    protected void updateLogSearchResults(LogSearchResults logSearchResults) {
    	if (dateSearchResults != null) {  
    		logSearchResults.setMinRefKey((minDataRef != null) ? minDataRef.getKey() : null);
    		logSearchResults.setMaxRefKey((maxDataRef != null) ? maxDataRef.getKey() : null);
    		logSearchResults.setMaxRefDocId(maxDataRefDocId);
    		logSearchResults.setMaxRefSegmentId(maxDataRefSegmentId);
    		logSearchResults.setStartTime(lsq.getStartTime());
    		logSearchResults.setEndTime(lsq.getEndTime());
    	}
    }
    
    /**
     * Searches the data source the XML element wraps, not the XML wrapper itself.
     */
    protected LogSearchResults search(LogSearchQuery lsq, LinearBrowsingManager lbm, XMLElementDataSource ds) {
    	return search(lsq, lbm, ds.getDataSource());
    }
  
	/**
	 * End references are added only when the query updates search blocks or keeps doc scores. The
	 * index's max-ref file is tried first and the log is read when that file yields nothing.
	 */
	protected LogSearchInfo createLogSearchInfo(LogSearchQuery lsq, LinearBrowsingManager lbm, LinearDataSource ds, SearcherWrapper searchWrapper) {
		LogSearchInfo result = new LogSearchInfo(lbm.getId());
		if(lsq.isUpdateSearchBlock() || lsq.isKeepDocScoresList()) {
			// We use this to get max date of log, i.e. we want to continue an existing query or 
			// search from the next to the last block, in the engine search.
			DataReference maxRefs[] = DefaultIndexingHelper.getMaxDataRefFromFile(lbm.getId(), ds, searchWrapper);
			if(maxRefs == null) {
				maxRefs = DefaultIndexingHelper.getMaxDataRef(lbm, ds);
    		}
			if(maxRefs != null) {
				result.setEndRefs(maxRefs);     		
			}
		}
		return result;
	}
    
    
    
    /**
     * Running state of one log name in quickMergeLogSearchResults: the average hit, the number of
     * results averaged, the last result per source name and the summed frequency.
     */
    static class AverageScore {
        LogSearchResult result;
        float currentScore;
        int counter;
        HashMap dataSourceResults;
        float frequency;
        
        AverageScore(LogSearchResult _result, float _currentScore, int _counter, HashMap _dataSourceResults, float _frequency) {
            currentScore  = _currentScore;
            counter       = _counter;
            result        = _result;
            dataSourceResults = _dataSourceResults;
            frequency     = _frequency;
        }
        
    }
    
    
    
    
    
    /**
     * Groups results by log name in one pass, with unspecified output order. The hit is a running
     * average: hits 2, 4 and 9 give 2, then (2×1+4)/2 = 3, then (3×2+9)/3 = 5. Frequencies are
     * summed, and a source name seen twice keeps its later result.
     */
    private List quickMergeLogSearchResults(List list) {
        Iterator it = list.iterator();
        Map map = new HashMap();
        LogSearchResult result = null;
        while (it.hasNext()) {
            result = (LogSearchResult)it.next();
            String sourceName = result.getSourceName();
            String logId      = result.getLogId();
            String logName    = result.getLogName();
            
            AverageScore averageScore = (AverageScore) map.get(logName.intern());
            if (averageScore == null) {
                HashMap dsResultsMap = new HashMap();
                dsResultsMap.put(sourceName,result);
                LogSearchResult r = new LogSearchResult(sourceName, result.getStartRef(), result.getEndRef(), logId, logName);
                r.setIndexingDate(result.getIndexingDate());
                averageScore = new AverageScore(r, result.getHit(), 1,dsResultsMap, result.getSearchTermFrequency());
            } else {
                averageScore.currentScore = (averageScore.currentScore * averageScore.counter +  result.getHit()) / (averageScore.counter + 1);
                averageScore.counter++;
                // Updating the dsResults
                averageScore.dataSourceResults.put(sourceName, result);
                if (result.getSearchTermFrequency() <= 0) {
                }
                averageScore.frequency += result.getSearchTermFrequency();
            }
            map.put(logName.intern(), averageScore);            
        }
        
        it = map.values().iterator();
        List resultList = new ArrayList();
        while(it.hasNext()) {
            AverageScore as = (AverageScore)it.next();
            Collection dsResults = as.dataSourceResults.values();
            LogSearchResult[] allResults = (LogSearchResult[])dsResults.toArray(new LogSearchResult[dsResults.size()]);
            as.result.setDataSources(allResults);
            as.result.setHit(as.currentScore);
            
            resultList.add(as.result);
        }
        
        return resultList;
    }
    
    


    /**
     * Folds every result into one LogSearchResult whose buckets over time are the inputs, copying
     * log, host and source fields from the first. The over-time merge runs first when the query
     * has no range and wants buckets, or for complex queries that allow it. Callers pass non-empty
     * lists only.
     */
    private List mergeLogSearchResults(List list) {
        List resultList = new ArrayList();
        long queryStartTime = lsq.getStartTime();
        long queryEndTime = lsq.getEndTime();
        
        // The over-time merge takes the first and last results as the data's start and end, so
        // the results (in the order of the search's hit set) are sorted before it.
        Collections.sort(list,logSearchResultComparator);
        if (queryStartTime == -1 && queryEndTime == -1 && lsq.isGetOverTimeResults()) {
            list = DefaultSearcherHelper.mergeLogSearchResultsOverTime(list);
        } else if (queryStartTime > 0 && lsq.isComplex() && !lsq.isIndexSummary() && DefaultSearcherHelper.mergeStepInComplex() && Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("index.adapters.defaultadapter.mergeLogSearchResults.merge.mergeOverTimes", true)) {
            list = DefaultSearcherHelper.mergeLogSearchResultsOverTime(list);
        }
        LogSearchResult result = null;
        LogSearchResult tmp = null;
        for (int i = 0; i < list.size(); i++) {
            tmp = (LogSearchResult)list.get(i);
            if (result == null) {
                result = new LogSearchResult();
                result.setLogId(tmp.getLogId());
                result.setLogName(tmp.getLogName());
                result.setHostId(tmp.getHostId());
                result.setHostName(tmp.getHostName());
                result.setSteps(tmp.getSteps());
                result.setIndexingDate(tmp.getIndexingDate());
                result.setSearchTerm(tmp.getSearchTerm());
                result.setSourceDate(tmp.getSourceDate());
                result.setSourceName(tmp.getSourceName());
                result.setSegmentId(tmp.getSegmentId());
            }
            result.addLogSearchResultOverTime(tmp);
        }
        resultList.add(result);
        return  resultList;
    }
    
    /**
     * Parses "fileName@refKey" or "fileName@refKey@version" and expects at least one '@'. For
     * example, "a.log@12@3" gives refKey 12, version 3 and a.log mapped to its name in the last
     * indexing version, while "a.log@12" gives version 0 with no mapping.
     */
    protected UID getUidFromString(String uid) {
        if (uid == null) {
            return null;
        }
        int firstSepIndex = uid.indexOf("@");
        int secondSepIndex = uid.indexOf("@", firstSepIndex + 1);
        if (secondSepIndex == -1) {
            secondSepIndex = uid.length();
        }
        String fileName = uid.substring(0, firstSepIndex);
        String refKey = uid.substring(firstSepIndex + 1, secondSepIndex);
        int fileNameVersion = 0;
        
        if (secondSepIndex < uid.length()) {
            String versionStr = uid.substring(secondSepIndex + 1);
            fileNameVersion = Integer.parseInt(versionStr);
            
            VersionFileNamesMapper fileNamesMapper = getFileNamesMapper();
            if (fileNamesMapper != null) {
                fileName = fileNamesMapper.getFileNameInLastIndexingVersion(fileName, fileNameVersion);
            }
        }
        
        return new UID(fileName, refKey, fileNameVersion);        
    }

    
    static class UID {
        String fileName;
        String refKey;
        UID(String fileName, String refKey, int version) { 
            this.fileName = fileName;
            this.refKey = refKey;
        }
    }

    
    /**
     * Builds the result for one hit document: it reads the stored fields, works out the time
     * bucket, resolves the file name through versions and metadata, and creates references of the
     * data source's type. It returns null when the file is known missing or unresolvable. Bucketed
     * results are merged into resultsOverTime by bucket start, and doc scores are appended or
     * merged into ranges.
     */
    public LogSearchResult createLogSearchResult(Document doc, DocScore docScore, long indexDate, 
            HashMap dsNamesMap, HashMap resultsOverTime, LinearBrowsingManager lbm, boolean searchEngineSearch, 
            LinearDataSource lds, int searchTermType, long[] lastWindow, String segmentId, LogSearchResult lastResult, List<DocScore> docScoresList, 
            TimeZone storedTimeZone, TimeZone lbmTimeZone) {
        float score = docScore.getScore();
        long frequency = docScore.getFrequency();
        long startTimeByStep = -1;
        long endTimeByStep = -1;
        long queryStartTime = lsq.getStartTime();
        long queryEndTime = lsq.getEndTime();
        
        String path        = doc.get("path");
        String fileName    = doc.get("fileName");
        String startRefKey = doc.get("startRefKey");
        String endRefKey   = doc.get("lastRefKey");
        String length      = doc.get("length");
        String startTimeStr= doc.get("startTimeLong");
        String stepsStr=doc.get("steps");
        if(stepsStr==null || stepsStr.length()==0){
            stepsStr="300000";
        }
        
        // A start time from the doc score wins; -1 means the stored startTimeLong field is parsed
        // and adjusted from the stored time zone to the log's time zone.
        long startTimeLong = docScore.getStartTime();

        // Query steps of -1 keep -1, and a stored start of "-1" then means start 0. Any other
        // query steps are replaced by dataSteps unless this is a global cache search.
        long steps = lsq.getSteps();
        if (steps == -1) {
            if (startTimeStr != null && startTimeStr.equals("-1")) {
                startTimeLong = 0;
            }
        } else {
            if (!lsq.isGlobalCacheSearch()) {
                steps = dataSteps;
            }
        }
        
        if (startTimeLong == -1 && startTimeStr != null && !startTimeStr.equals("-1") && startTimeStr.length() > 0) {
            try {
                startTimeLong = Long.parseLong(startTimeStr);
                //Add timezone info
                startTimeLong = DateUtil.adjustTimestampToTimezone(lbmTimeZone, storedTimeZone, startTimeLong);
            } catch (Exception e) {
            }
        }
        // calc the Start Time If needed (not defined in the index) and NOT General Search
        
        if (searchEngineSearch || lsq.getSearchMode() == 1) {
        	if (lsq.isGetOverTimeResults()) {
	            // Check if it's in Last Block
	            if (startTimeLong >= lastWindow[0] && startTimeLong < lastWindow[1]) {
	                startTimeByStep = lastWindow[0];
	                endTimeByStep =  lastWindow[1];
	            } else {
	                
	                // Without a query range the bucket width comes from the document's stored
	                // steps, and the bucket is aligned with the calendar.
	                if (queryStartTime == -1 && queryEndTime == -1) {
	                    
	                    if (steps == -1) {
	                        if (stepsStr != null && !stepsStr.equals("-1") && stepsStr.length() > 0) {
	                            try {
	                                steps = Long.parseLong(stepsStr);                  
	                            } catch (Exception e) {
	                            }
	                        }
	                    }
	                    
	                    if (steps != -1) {
	                        startTimeByStep = DateUtil.getStartTimeByStep(startTimeLong, steps, cal);
	                        endTimeByStep = startTimeByStep + steps;
	                    }
	                  
	                } else {
	                    
	                    if (steps == -1) {
	                        steps = DateUtil.getSteps(queryStartTime,queryEndTime);                        
	                        // Widths above this threshold become whole calendar months: months are
	                        // stepped from the query start until the next bucket start passes the
	                        // document time, and the width becomes that bucket's real length.
	                        if (steps > 1209600000L) {
	                            // use monthly summery result 
	                            startTimeByStep = DateUtil.getMonthStartTime(queryStartTime, cal);
	                            int monthsToAdd = (int)(steps / DateUtil.MONTH); // number of months
	                            long nextStartTime = DateUtil.getMonthStartTime(startTimeByStep, monthsToAdd, cal);
	                            while (nextStartTime < startTimeLong) {
	                                startTimeByStep = nextStartTime;                                         
	                                nextStartTime = DateUtil.getMonthStartTime(startTimeByStep, monthsToAdd, cal);
	                            }
	                            steps = nextStartTime - startTimeByStep;
	                        } else {
	                            startTimeByStep = DateUtil.getStartTimeByStep(queryStartTime, startTimeLong, steps, cal);
	                        }
	                    } else {                             
	                        startTimeByStep = DateUtil.getStartTimeByStep(queryStartTime, startTimeLong, steps, cal);                        
	                    }
	                    // Buckets are clamped to the query range. For example, a bucket starting 5
	                    // ms before the query start is moved to the query start.
	                    endTimeByStep = startTimeByStep + steps;
	                    if (startTimeByStep < queryStartTime) {
	                        startTimeByStep = queryStartTime;
	                    }
	                    if (endTimeByStep > queryEndTime) {
	                        endTimeByStep = queryEndTime;
	                    }
	                    
	                }
	                
	                // set current block
	                lastWindow[0] = startTimeByStep; 
	                lastWindow[1] = endTimeByStep;
	            }
        	}            
        }
        
        VersionFileNamesMapper fileNamesMapper = null;
        // A stored version maps the file name to its name in the last indexing version; a parse
        // failure is logged and the name is used unchanged.
        String fileNameVersionStr = doc.get("fileNameVersion");
        if (fileNameVersionStr != null && fileNameVersionStr.length() > 0) {
	        try {
	            int fileNameVersion = Integer.parseInt(fileNameVersionStr);
	            fileNamesMapper = getFileNamesMapper();
	            if (fileNamesMapper != null) {
	                fileName = fileNamesMapper.getFileNameInLastIndexingVersion(fileName, fileNameVersion);
	            }
	        } catch (Exception e) {
	            log.error("Failed to parse file name version", e);
	        }
        }
        
        DataReference endRef = null;
        DataReference ref = null;
        // dsNamesMap remembers, per indexed file name, either the current data source file name or
        // DOES_NOT_EXIST_STR, so each file is resolved at most once per collector.
        if (lds instanceof MultiFilesDataSource) {
        	MultiFilesDataSource mfds = (MultiFilesDataSource)lds;
    		String currentDsFileName = (String)dsNamesMap.get(fileName);

            if(currentDsFileName == null){

        		// SSH, dynamic or metadata-checked sources resolve the name through the stored
        		// metadata file, which is tried under the special-character-safe name and then the
        		// raw name. Unreadable metadata gives null, and the data source may be refreshed
        		// once before matching.
        		if(mfds instanceof SshMediaMultiFilesDataSource || mfds.isDynamicFile()|| mfds.isForceMetaDataCheck()){
        			
        			//Checking if MetaData file exists
            		
            		if(fileNamesMapper == null){
                        fileNamesMapper = getFileNamesMapper();
                    }

                    if (fileNamesMapper != null) {
                        File directory = fileNamesMapper.getMetaDataDir();
                        File file = new File(directory,ZalmerioUtil.replaceSpecialCharecters(fileName)+".meta");
                        boolean exists = file.exists();
                        if(!exists){
                        	file = new File(directory,fileName+".meta");
                        	exists = file.exists();
                        }
                        if(exists){
                            FileDataSourceMetaData meta =(FileDataSourceMetaData) MetaDataReader.readMetaData(file);
                            if(meta == null) return null;
                            updateDataSourceIfNeeded(mfds, searchTermType);
                            DataSource ds = getDataSource(meta);
                            if(ds!=null){
                                if(ds instanceof FileDataSource)
                                {
                                    currentDsFileName = ((FileDataSource) ds).getFile().getName();
                                    dsNamesMap.put(fileName, currentDsFileName);
                                }
                            }else{
                                if (!allowNullDs(searchEngineSearch, lds)) {
                                    return null;
                                }
                                currentDsFileName = meta.getFileName();//this is a must, because we need to know how to open the file 
                                dsNamesMap.put(fileName, currentDsFileName);
                            }
                        }
                    }                    
        		}
        		else {
        			// Other sources check the indexed path on disk. A missing file is marked as
        			// not existing unless USE_ACUTAL_LBM_PATH allows a search of the log's
        			// locations by name, with any '?' suffix removed.
        			File f = null;
        			if(path != null && path.length() > 0) {
        				f = new File(path);
        				if(f.exists()) {
        					currentDsFileName = fileName;
    						dsNamesMap.put(fileName, currentDsFileName);
        				}
        				else {
        					//what if the file was synced from log location and it moved or was renamed from path??? try look for it
        					if (!USE_ACUTAL_LBM_PATH) {
                                currentDsFileName = DOES_NOT_EXIST_STR;
                                dsNamesMap.put(fileName, currentDsFileName);
                                return null;
        					} else {
        					    ArrayList locations = LogAdminHelper.getLogLocations(lds);
        					    if(locations != null) {
        					        String fn = fileName;
        					        int ind = -1;
        					        if((ind = fn.indexOf("?")) != -1) {
        					            fn = fn.substring(0,ind);
        					        }
        					        
        					        boolean exists = false;
        					        for(int i = 0; i < locations.size(); i++) {
        					            MultiFileLocationInfo location = (MultiFileLocationInfo)locations.get(i);
        					            if(location != null) {
        					                File dir = location.getDir();
        					                f = new File(dir,fn);
        					                if(f.exists()) {
        					                    currentDsFileName = fileName;
        					                    dsNamesMap.put(fileName, currentDsFileName);
        					                    exists = true;
        					                }
        					            }
        					        }
        					        if(!exists) {
                                        currentDsFileName = DOES_NOT_EXIST_STR;
                                        dsNamesMap.put(fileName, currentDsFileName);
                                        return null;
        					        }
        					    }
        					}
        				}
        			}
        			else {
        				currentDsFileName = DOES_NOT_EXIST_STR;
        				dsNamesMap.put(fileName, currentDsFileName);
        				return null;
        			}
        		}
            }
            else{
            	if(currentDsFileName.equals(DOES_NOT_EXIST_STR)) return null;
            }
            fileName = currentDsFileName;
            
            // The end reference comes from the last reference key, or else from the start key plus
            // the stored length.
            ref = MultiFilesDataReference.createFileDataReference(startRefKey, fileName, -1);
            
            if (endRefKey != null && !endRefKey.equals("")) {            	
            	endRef = MultiFilesDataReference.createFileDataReference(endRefKey, fileName, -1);
            } else { 
            	endRef = MultiFilesDataReference.createFileDataReference(startRefKey, fileName, Integer.parseInt(length));
            }
        } else if (lds instanceof WinEventDataSource) {
            ref = WinEventDataReference.createWinEventDataReference(startRefKey, -1);
            if (endRefKey != null && !endRefKey.equals("")) {            
                endRef = WinEventDataReference.createWinEventDataReference(endRefKey, -1);
            } else { 
                endRef = WinEventDataReference.createWinEventDataReference(startRefKey, Integer.parseInt(length));
            }   
        } else if(lds instanceof OnlineDBDataSource) {
           ref = OnlineDBDataReference.createOnlineDbDataReference(startRefKey);
           
           if(endRefKey == null || endRefKey.length() == 0) {
               endRefKey = doc.get("lastRefKey");
           }
           
           if (endRefKey != null && !endRefKey.equals("")) {            
               endRef = OnlineDBDataReference.createOnlineDbDataReference(endRefKey);
           } else {
               endRef = null;
           }
        } else {
            ref = DataReference.createInstanceFromKey(startRefKey);
            docScore.setStartRef(ref);
            if (endRefKey != null && endRefKey.length() > 0) {
                endRef = DataReference.createInstanceFromKey(endRefKey);
                docScore.setEndRef(endRef);
            }
        }

        
        
        LogSearchResult result = null;
        if(ref!=null){
            if (endRef != null) {
            	result = new LogSearchResult(ref, endRef);
            } else {
            	result = new LogSearchResult(ref);
            }
                        
            result.setHit(score);
            result.setSourceName(fileName);
            result.setLogName(lbm.getName());
            result.setLogId(lbm.getId());
            result.setIndexingDate(indexDate);
            result.setStartTimeOfBlockLong(startTimeLong);
            result.setSearchTermFrequency(frequency);
            result.setSteps(steps);
            result.setStartTime(startTimeByStep);
            result.setEndTime(endTimeByStep);
            result.setSegmentId(segmentId);

            // Merging into the previous doc score is allowed when this result starts at or before
            // the previous result's end under the source comparator. Without a source it is
            // allowed for the same file at the same position, or for store references with equal
            // keys.
            boolean canMergeDocScores = false;
            if(mergeDocScores){
                if (lastResult != null) {
                    if(lds!=null){
                        Comparator dsComp = lds.getDataRefComparator();
                        if(dsComp.compare(ref, lastResult.getEndRef()) <= 0){
                            canMergeDocScores = true;
                        }
                    }
                    else{
                        if(fileName != null && fileName.equals(lastResult.getSourceName())){
                            DataReference lastResultEndRef = lastResult.getEndRef();
                            if(lastResultEndRef instanceof FileDataReference){
                                FileDataReference lastResultEndFileRef = (FileDataReference) lastResultEndRef;
                                FileDataReference currResultStartFileRef = (FileDataReference) ref; 
                                if(FileDataSource.FileDataSourceComparator.compare(currResultStartFileRef, lastResultEndFileRef)==0){
                                    //Points to the same reference
                                    canMergeDocScores = true;
                                }
                            }
                        }
                        else{
                            DataReference lastResultEndRef = lastResult.getEndRef();
                            if (lastResultEndRef instanceof StoreFileDataReference) {
                                String lastResultEndRefKey = lastResultEndRef!=null ? lastResultEndRef.getKey() : null;
                                if (lastResultEndRefKey != null) {
                                    String refKey = ref.getKey();
                                    if (lastResultEndRefKey.equals(refKey)) {
                                        canMergeDocScores = true;
                                    }
                                }
                            }    
                        }
                    }
                }
                udpateDocScoresList(docScore, docScoresList, canMergeDocScores);                
            }            
            // Bucketed results are kept when the bucket start is positive, or when the query has
            // steps of -1 and wants buckets over time. A log whose record mask has no date column
            // also keeps them.
            boolean addResult = startTimeByStep > 0 || (lsq.getSteps()==-1 && lsq.isGetOverTimeResults());
            if (!addResult && lsq.isGetOverTimeResults()) {
            	addResult = lbm.getRecordMask()==null?false:lbm.getRecordMask().getDateColumnIndex()==-1;
            }
            if (addResult) {
            	// A result in an existing bucket is merged into that bucket, which takes the new
            	// end reference; the bucket then becomes the returned result.
            	LogSearchResult r = (LogSearchResult) resultsOverTime.get(String.valueOf(startTimeByStep));
            	if (r != null) {
            		r.mergeLogSearchResult(result);
            		r.setEndRef(result.getEndRef());
            		result = r;
            	} 
                resultsOverTime.put(String.valueOf(startTimeByStep), result);    
            }
        }
        
        return result;
    }
    
    /**
     * Appends the doc score, or extends the last entry into a DocScoreRange when merging is
     * allowed and the doc ids are consecutive. For example, a last entry ending at doc 41 absorbs
     * doc 42, while doc 44 is appended as a new entry.
     */
    protected void udpateDocScoresList(DocScore currDocScore, List<DocScore> docScoresList, boolean canMerge){
        int index = docScoresList.size()-1;
        if(index>=0){
            DocScore lastDocScore = docScoresList.get(index);
            if( !canMerge || (lastDocScore.getToDocId()!=currDocScore.getDocId()-1) ){
                docScoresList.add(currDocScore);
            }
            else{
                if(lastDocScore instanceof DocScoreRange){
                    DocScoreRange docScoreRangeRef = (DocScoreRange)lastDocScore;
                    docScoreRangeRef.setTo(currDocScore);
                }
                else{
                    DocScoreRange docScoreRange = new DocScoreRange(lastDocScore, currDocScore);
                    docScoresList.set(index, docScoreRange);
                }
            }            
        }
        else{
            docScoresList.add(currDocScore);
        }
    }
    
    /**
     * The check runs once per reset. A failed update is logged, and the old manager stays in use.
     */
    protected void updateDataSourceIfNeeded(MultiFilesDataSource ds, int searchTermType){
    	if ( !isDataSourceNeedUpdateChecked ) {
            isDataSourceNeedUpdateChecked = true;
            if ( isDataSourceNeedsUpdate(ds, searchTermType) ) {
                try {
                	ds.update();
                	lmdsm = ds.getDataSourceManager();
                } catch (Exception e) {
                	log.error("Cannot execute ds.update()",e);
                }
                
            }
        }
    }
    
    /**
     * SSH media sources need an update unless the term is a search-engine term; dynamic-file
     * sources need one when they do not update on init.
     */
    protected boolean isDataSourceNeedsUpdate(MultiFilesDataSource ds, int searchTermType){
        boolean datasourceNeedsUpdate = false;
        
        if(ds instanceof SshMediaMultiFilesDataSource && (searchTermType != SearchTerm.SEARCH_ENGINE_TERM_TYPE)){
            datasourceNeedsUpdate = true;
        }
        else if(ds.isDynamicFile() && !ds.isDoUpdateOnInit()){
            datasourceNeedsUpdate = true;
        }
        return datasourceNeedsUpdate;
    }
    
    
    /**
     * Tries the data source whose key matches the metadata's name first, then every other file
     * source, and returns the first whose metadata matches. It requires lmdsm to be set.
     */
    private DataSource getDataSource(DataSourceMetaData meta){
        int fileDsCount = lmdsm.getDataSourceCount();
        int index = lmdsm.getDataSourceIndexByKey(meta.getDsName());
        if(index >=0){
            DataSource ds = lmdsm.getDataSourceAt(index);
            if (ds instanceof FileDataSource){
                FileDataSource fds = (FileDataSource)ds;
                if (fds.metaDataMatches(meta)) {
                    return ds;
                }
            }
        }
        for(int i = 0; i < fileDsCount; i++){
            if(index < 0 || i!=index){
                DataSource ds = lmdsm.getDataSourceAt(i);
                if (ds instanceof FileDataSource){
                    FileDataSource fds = (FileDataSource)ds;
                    if (fds.metaDataMatches(meta)) {
                        return ds;
                    }
                }
            }
        }
        return null;
    }
	
	/**
	 * Works out the log's type from the object, its module member or a temporary browsing manager,
	 * which is disposed afterwards. A merge log counts as indexed when any child is, a proxy log
	 * asks the remote side, and any other log asks the indexing helper.
	 */
	@Override
	public boolean isIndexed( IndexedObject o ) 
	{
		String type = o.getType();
		if(type == null)
		{
			try
			{
				ModuleMember member = SiteManagment.getInstance().getModuleMember(o.getId());
				if(member != null)
				{
					type = member.getLogType();
				}
			}
			catch(Exception e)
			{
				log.error("Failed to get module member " + o.getId(),e);
			}
			if(type == null)
			{
				LinearBrowsingManager lbm = null;
				try
				{
					lbm = SiteManagment.getInstance().getLogBrowserManager(o.getId(),true,false);
					if(lbm != null)
					{
						type = lbm.getType();
					}
				}
				catch(Exception e)
				{
					log.error("Failed to get log browsing manager " + o.getId(),e);
				}
				finally
				{
					if(lbm != null)
					{
						lbm.dispose();
					}
				}
			}
		}
		if(type != null && type.equals("MergeLog"))
		{
			return isMergeIndexed(o);
		}
		if(type != null && type.equals("PROXY_LOG_TYPE"))
		{
			return isProxyIndexed(o);
		}
		return DefaultIndexingHelper.isIndexed(o);
	}
	
	/**
	 * Returns true at the first indexed child; failures are logged and count as not indexed.
	 */
	protected boolean isMergeIndexed(IndexedObject o)
	{
		try
		{
			MergedLogBrowserManager lbm = (MergedLogBrowserManager)SiteManagment.getInstance().getLogBrowserManager(o.getId(),true);
	        String[] lbmsIds = lbm.getMergeBrowserInfo().getLogBrowsingIds();
	        for(int i=0; i<lbmsIds.length; i++)
	        {
	        	boolean result = isIndexed(new IndexedObject(lbmsIds[i]));
	        	if(result)
	        	{
	        		return result;
	        	}
	        }
			return false;
		}
		catch(Exception e)
		{
			log.error("Failed to get merge log " + o.getId(),e);
			return false;
		}
	}
	
	/**
	 * A disabled proxy builder counts as not indexed; otherwise the remote searcher answers for
	 * the remote log.
	 */
	protected boolean isProxyIndexed(IndexedObject o)
	{
		try
		{
			ProxyLogBrowser lbm = (ProxyLogBrowser)SiteManagment.getInstance().getLogBrowserManager(o.getId(),true);
			ProxyDataBuilder builder = (ProxyDataBuilder)lbm.getDefaultLinearDataBuilder();
			if(!builder.isEnabled())
			{
				return false;
			}
			ProxyRemoteSearcher searcher = new ProxyRemoteSearcher(builder.getComMgr(),builder.getRemoteLogId());
			return searcher.isIndexed(new IndexedObject(lbm.getLogBrowsingManager()));
		}
		catch(Exception e)
		{
			log.error("Failed to get proxy log " + o.getId(),e);
			return false;
		}
	}
    
	/**
	 * Reads the "indexMaxRef" properties file from the log's index directory. Returns null when
	 * the file is missing or unreadable, and the stream is closed on every path.
	 */
	protected Properties getIndexProprties(String lbmId)
	{
		Properties prop = new Properties();	
		FileInputStream in = null;
		try
		{
			File indexMaxRefFile = new File(DefaultIndexingHelper.getIndexDirectory(lbmId),"indexMaxRef");
			if(!indexMaxRefFile.exists())
			{
				return null;
			}
			in = new FileInputStream(indexMaxRefFile);
			prop.load(in);
		}
		catch(Exception e)
		{
			log.error( "failed to read index max ref file",e);
			return null;	
		}
		finally
		{
			if(in != null)
			{
				try
				{
					in.close();
				}
				catch(Exception e){}
			}
		}
		return prop;
	}

	/**
	 * True only when the file exists and its "dateSearchSupport" property is exactly "true".
	 */
	@Override
	public boolean dateSearchSupported(String lbmId)
	{
		Properties prop = getIndexProprties(lbmId);
		if(prop == null)
		{
			return false;
		}
		String dateSearchSupported = prop.getProperty("dateSearchSupport");
		return dateSearchSupported != null && dateSearchSupported.equals("true");
	}
	
	/**
	 * The "maxDate" property as a long; -1 when the file or the property is missing or cannot be
	 * parsed.
	 */
	@Override
	public long getEndTime(String lbmId)
	{
		Properties prop = getIndexProprties(lbmId);
		long result = -1;
		if(prop == null)
		{
			return result;
		}
		String endTime = prop.getProperty("maxDate");
		if(endTime != null)
		{
			try
			{
				result = Long.parseLong(endTime);
			}
			catch(Exception e)
			{
			}
		}
		return result;
		
	}
	
	/**
	 * The "firstDateSupportedDocument" property as a long, with the same -1 fallbacks as
	 * getEndTime.
	 */
	public long getFirstDateSupportedDocument(String lbmId)
	{
		Properties prop = getIndexProprties(lbmId);
		long result = -1;
		if(prop == null)
		{
			return result;
		}
		String time = prop.getProperty("firstDateSupportedDocument");
		if(time != null)
		{
			try
			{
				result = Long.parseLong(time);
			}
			catch(Exception e)
			{
			}
		}
		return result;
	}
	
	@Override
	public DataReference[] getMaxDataRefFromFile(String lbmId)
	{
		return getMaxDataRefFromFile(lbmId,null);
	}
	
	/**
	 * Builds the log's maximum reference from the max-ref file and returns it as both start and
	 * end. Any missing property, failed metadata lookup or exception gives null.
	 */
	public DataReference[] getMaxDataRefFromFile(String lbmId,LinearDataSource lds)
	{
		try
		{
			Properties prop = getIndexProprties(lbmId);
			if(prop == null)
			{
				return null;
			}
			
			String maxRefFileName = prop.getProperty("maxRefFile");
			if(maxRefFileName == null || maxRefFileName.length() == 0)
			{
				return null;
			}
			VersionFileNamesMapper fileNamesMapper = null;
			if (lds instanceof MultiFilesDataSource)
			{
				MultiFilesDataSource mfds = ((MultiFilesDataSource) lds);
				if ((mfds instanceof SshMediaMultiFilesDataSource) ||
					mfds.isDynamicFile() || 
					mfds.isForceMetaDataCheck()) {
					// For SSH, dynamic or metadata-checked sources the stored file name is
					// replaced by the matching data source's current file name, found through the
					// metadata file.
					if (fileNamesMapper == null) {
						fileNamesMapper = getFileNamesMapper();
					}
					if (fileNamesMapper != null) {
						// resolve the actual file name through the stored meta data
						File directory = fileNamesMapper.getMetaDataDir();
						File file = new File(directory, ZalmerioUtil
								.replaceSpecialCharecters(maxRefFileName)
								+ ".meta");
						boolean exists = file.exists();
						if (!exists) {
							file = new File(directory, maxRefFileName + ".meta");
							exists = file.exists();						
						}
						if(exists) {						
							FileDataSourceMetaData meta = (FileDataSourceMetaData) 
								MetaDataReader.readMetaData(file);
							if (meta == null) {
								return null;
							}
							DataSource ds = getDataSource(meta);
							if (ds == null) {
								return null;
							}
							if(ds instanceof FileDataSource) {
								maxRefFileName = ((FileDataSource)ds).getFile().getName();
							}
						}
					}
				} 
			}
			
			String maxRefKey = prop.getProperty("maxRefKey");
			if(maxRefKey == null || maxRefKey.length() == 0)
			{
				return null;
			}
	
			String maxRefLength = prop.getProperty("maxRefLength");
			if(maxRefLength == null || maxRefLength.length() == 0)
			{
				return null;
			}
			
			// Version mapping applies only when no mapper was used for the metadata lookup above.
			String maxRefFileNameVersionStr = prop.getProperty("indexingVersion");
			if(maxRefFileNameVersionStr != null && maxRefFileNameVersionStr.length() > 0)
			{
				int maxRefFileNameVersion = Integer.parseInt(maxRefFileNameVersionStr);
				if (fileNamesMapper == null) {
					fileNamesMapper = getFileNamesMapper();
					if (fileNamesMapper != null) {
						maxRefFileName = fileNamesMapper.getFileNameInLastIndexingVersion(maxRefFileName,maxRefFileNameVersion);
					}
				}
			}
			
			DataReference maxRef = null;
			// The reference type is chosen by the class name inside the key, which must appear
			// after its first character; any other key is read as a multi-file reference.
			if(maxRefKey != null && maxRefKey.indexOf("WinEventDataReference") > 0)
			{
				maxRef = WinEventDataReference.createWinEventDataReference(maxRefKey,-1);	
			}
			else if(maxRefKey != null && maxRefKey.indexOf("OnlineDBDataReference") > 0)
			{
				maxRef = OnlineDBDataReference.createOnlineDbDataReference(maxRefKey);	
			}
			else
			{
				maxRef = MultiFilesDataReference.createFileDataReference(maxRefKey,maxRefFileName,-1);	
			}
			DataReference maxEndRef = maxRef;
			if(maxRef == null || maxEndRef == null)
			{
				return null;
			}
			return new DataReference[]{maxRef,maxEndRef};
		}
		catch(Exception e)
		{
			log.error("Failed to read index max ref file",e);
			return null;
		}
	}
	
	@Override
	public DataReference[] getMinMaxRefsByTime(String lbmId,Date minDate,Date maxDate,boolean forward) throws Exception
	{
		// Builds a temporary manager for the log, delegates, and disposes the manager after a
		// normal return.
		LinearBrowsingManager lbm = createLbm(null,lbmId);
		if(lbm == null)
		{
			return null;
		}
		DataReference[] result = getMinMaxRefsByTime(lbm,minDate,maxDate,forward);
		if(lbm != null)
		{
			lbm.dispose();
		}
		return result;
	}

	public DataReference[] getMinMaxRefsByTime(LinearBrowsingManager lbm,Date minDate,Date maxDate,boolean forward) throws Exception
	{
		if(lbm == null)
		{
			return null;
		}
		LinearDataSource lds = lbm.getLinearDataBuilder().getLinearDataSource();
		return getMinMaxRefsByTime(lbm.getId(),lds,minDate,maxDate,forward);
	}
	
	/**
	 * Dispatches by data source type like the search dispatcher; merge logs, proxy logs and
	 * unknown types give null.
	 */
	@Override
	public DataReference[] getMinMaxRefsByTime(String logId,LinearDataSource lds,Date minDate,Date maxDate,boolean forward) throws Exception
	{
		if(lds == null)
		{
			return null;
		}
		if(lds instanceof MultiLogBrowsingDataSource)
		{
			return null;
		}
        if(lds instanceof MultiFilesDataSource)
		{
            MultiFilesDataSource ds = (MultiFilesDataSource)lds;
            lmdsm = ds.getDataSourceManager();
            return getMinMaxRefsByLbmAndTime(logId,ds.isDynamicFile(),minDate, maxDate, forward);
		}
		if(lds instanceof XMLElementDataSource)
		{
			XMLElementDataSource xmlDs = (XMLElementDataSource)lds;
			LogDataSource logDs = xmlDs.getDataSource(); 
			if(logDs instanceof MultiFilesDataSource)
			{
                MultiFilesDataSource ds = (MultiFilesDataSource)logDs;
      	        lmdsm = ds.getDataSourceManager();
                return getMinMaxRefsByLbmAndTime(logId,ds.isDynamicFile(),minDate, maxDate, forward);
			}
			return null;
		}
		if(lds instanceof ProxyLinearDataSource)
		{
			return null;
		}
		if(lds instanceof WinEventDataSource)
		{
			return getMinMaxRefsByLbmAndTime(logId,false,minDate, maxDate, forward);
		}
		if(lds instanceof OnlineDBDataSource)
		{
			return getMinMaxRefsByLbmAndTime(logId,false,minDate, maxDate, forward);
		}
		return null;
	}
	
	/**
	 * Finds the references around a time window by reading every live index document's uid and
	 * start time and sorting by start time. The minimum is the last document starting at or before
	 * minDate (or the first document), and the maximum is the first starting after maxDate. For
	 * example, starts 10, 20, 30, 40 with min 25 and max 35 pick 20 and 40.
	 */
	protected DataReference[] getMinMaxRefsByLbmAndTime(String logId,boolean isDynamicFiles,Date minDate,Date maxDate,boolean forward) throws Exception
	{
		long endTime = getEndTime(logId);
		// A minimum date after the index's end time cannot match any document, so the stored
		// maximum reference is returned as the start, with no end.
		if(minDate != null && minDate.getTime() > endTime && endTime != -1)
		{
			DataReference[] maxRefs = getMaxDataRefFromFile(logId);
			if(maxRefs == null)
			{
				return null;
			}
			return new DataReference[]{maxRefs[1],null};
		}
		IndexReader indexReader = null;
		String uid = null;
		long startTime = -1;
		long length = -1;
		List list = new ArrayList();
		String minUid = null;
		String maxUid = null;
		

		String directory = DefaultIndexingHelper.getIndexDirectory(logId);
		VersionFileNamesMapper fileNamesMapper = getFileNamesMapper();
			
		SearcherWrapper searcherWrapper = null;
		Directory indexDir = null; 
		boolean closeReader = false;
		try
		{
			searcherWrapper = SearchEngineManager.getInstance().getDefaultSearcherWrapper(logId);
			IndexSearcherWrapper searcher = null;
			if(searcherWrapper != null)
			{
				searcher = (IndexSearcherWrapper)searcherWrapper.getSearcher();
				if(searcher!=null)
				{
					indexReader = searcher.getIndexReader();	
				}
			}
			// Without a pooled searcher the index is opened directly, and only that reader is
			// closed in the finally block.
			if(indexReader == null)
			{
				indexDir = DefaultIndexingHelper.open(new File(directory),DefaultIndexingHelper.getLockFactory()); 
				boolean openReaderInReadOnly = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("index.adapters.defaultadapter.openReaderInReadOnly",false);
				indexReader = DefaultIndexingHelper.openIndexReader(logId,indexDir,openReaderInReadOnly);
				closeReader = true;
			}
			int maxDoc = indexReader.maxDoc();
			HashSet<String> selector = ZalmerioUtil.newHashSet(new String[]{"length","uid", "startTimeLong"});
			Document doc = null;
			IndexableField field = null;
			Bits liveDocs=MultiFields.getLiveDocs(indexReader);
			for (int i = 0; i < maxDoc; i++)
	        {
				if(liveDocs!=null && !liveDocs.get(i))
				{
					continue;
				}
				doc = indexReader.document(i,selector);
				field = doc.getField("length");
				if(field != null)
				{
					length = Long.parseLong(field.stringValue());
				}
				field = doc.getField("startTimeLong");
				if(field != null)
				{
					startTime =  Long.parseLong(field.stringValue());
				}
				field = doc.getField("uid");
	            if(field != null)
				{
					uid = field.stringValue();
				}
	            list.add(new UidWrapper(length,startTime,uid));
	        }
			Collections.sort(list,new Comparator()
			{
				@Override
				public int compare(Object o1, Object o2) {
					UidWrapper w1 = (UidWrapper)o1;
					UidWrapper w2 = (UidWrapper)o2;
					if(w1.startTime == w2.startTime)
					{
						return 0;
					}
					else
					{
						if(w1.startTime > w2.startTime)
						{
							return 1;
						}
						else
						{
							return -1;
						}
					}
				}

			});
		}
		catch(Exception e)
		{
			log.error("Failed to read min and max dates from index reader",e);
		}
		finally
		{
			if(searcherWrapper != null)
			{
				SearchEngineManager.getInstance().releaseDefaultSearcherWrapper(searcherWrapper);
			}
			if (closeReader) {
				if(indexReader != null) {
					try
					{
						indexReader.close();
					}
					catch(IOException e)
					{
						log.error("Failed to close index reader",e);
					}
				}
			}
		}
		long minTime = (minDate != null) ? minDate.getTime() : -1;
		long maxTime = (maxDate != null) ? maxDate.getTime() : -1;
		// A missing date counts as already found, so the scan can stop as soon as the other side
		// is resolved.
		boolean minUidFound = minDate == null;
		boolean maxUidFound = maxDate == null;
		UidWrapper w = null;
		for(int i=0; i<list.size(); i++)
		{
			w = (UidWrapper)list.get(i);
			if(minDate != null)
			{
				if(w.startTime <= minTime || minUid == null)	
				{
					minUid = w.uid;
				}
				else if(minUid != null && w.startTime > minTime)
				{
					minUidFound = true;
				}
			}			
			if(maxDate != null)
			{
				if(maxUid == null && w.startTime > maxTime)	
				{
					maxUid = w.uid;
					maxUidFound = true;
				}
			}
			if(minUidFound && maxUidFound)
			{
				break;
			}
		}
		MultiFilesDataReference minRef = null;
		UID minRefUid = (minUid != null) ? getUidFromString(minUid) : null;
		if(minRefUid != null)
		{
			// For dynamic files the indexed name is replaced by the current data source file name
			// from metadata; it becomes null when no match is found.
			if (isDynamicFiles) {
				String minRefFileName = minRefUid.fileName;
				String actualMinRefFileName = null;
				File metaDataDirectory = fileNamesMapper.getMetaDataDir();
				File file = new File(metaDataDirectory, ZalmerioUtil.replaceSpecialCharecters(minRefFileName) + ".meta");
				boolean exists = file.exists();
				if (!exists) {
					file = new File(metaDataDirectory, minRefFileName + ".meta");
					exists = file.exists();
				}
				if(exists) {
					FileDataSourceMetaData meta = (FileDataSourceMetaData)MetaDataReader.readMetaData(file);
					if(meta != null) {
						DataSource ds = getDataSource(meta);
						if(ds != null && ds instanceof FileDataSource) {
							actualMinRefFileName = ((FileDataSource)ds).getFile().getName();
						}
					}
				}
				minRefFileName = actualMinRefFileName;
				minRef = MultiFilesDataReference.createFileDataReference(minRefUid.refKey,actualMinRefFileName,-1);
			} else {
				minRef = MultiFilesDataReference.createFileDataReference(minRefUid.refKey,minRefUid.fileName,-1);
			}
		}
		MultiFilesDataReference maxRef = null;
		UID maxRefUid = (maxUid != null) ? getUidFromString(maxUid) : null;
		if(maxRefUid != null)
		{
			if (isDynamicFiles) {
				String maxRefFileName = maxRefUid.fileName;
				String actualMaxRefFileName = null;
				File metaDataDirectory = fileNamesMapper.getMetaDataDir();
				File file = new File(metaDataDirectory, ZalmerioUtil.replaceSpecialCharecters(maxRefFileName) + ".meta");
				boolean exists = file.exists();
				if (!exists) {
					file = new File(metaDataDirectory, maxRefFileName + ".meta");
					exists = file.exists();
				}
				if(exists) {
					FileDataSourceMetaData meta = (FileDataSourceMetaData)MetaDataReader.readMetaData(file);
					if(meta != null) {
						DataSource ds = getDataSource(meta);
						if(ds != null && ds instanceof FileDataSource) {
							actualMaxRefFileName = ((FileDataSource)ds).getFile().getName();
						}
					}
				}
				maxRefFileName = actualMaxRefFileName;
				maxRef = MultiFilesDataReference.createFileDataReference(maxRefUid.refKey,actualMaxRefFileName,-1);
			} else {
				maxRef = MultiFilesDataReference.createFileDataReference(maxRefUid.refKey,maxRefUid.fileName,-1);
			}
		}
		MultiFilesDataReference[] result = new MultiFilesDataReference[]{minRef,maxRef};
		return result;
	}

	
	/**
	 * Sort record for getMinMaxRefsByLbmAndTime, holding a document's start time and uid.
	 */
	static class UidWrapper
	{
		public UidWrapper(long length,long startTime,String uid)
		{
			this.startTime = startTime;
			this.uid = uid;
		}
		long startTime;
		String uid;
	}
	
	

	/**
	 * Searches each child log of a merge log with a cloned query limited to that child; a child
	 * that is not indexed is covered by one span over the whole log. The children are then stepped
	 * together, and each step adds one result spanning the merged references, until no child has a
	 * position or the search is cancelled.
	 */
	protected LogSearchResults search(LogSearchQuery lsq,LinearBrowsingManager lbm,MultiLogBrowsingDataSource ds) {
		LogSearchResults results=new LogSearchResults();
		boolean isAscend=lsq.isAscend();
		try{
			MergeSearchHelper[] helpers=new MergeSearchHelper[ds.getLogBrowingDataSourceCount()];
			for(int i=0;!isCancel&&i<helpers.length;i++){
				helpers[i]=new MergeSearchHelper(ds.getLogBrowsingDataSourceAt(i),isAscend);
				LinearBrowsingManager childsLbm=helpers[i].lbm;
				
				LogSearchQuery tmpLsq=(LogSearchQuery)lsq.clone();
				tmpLsq.setLbmsIds(new String[]{childsLbm.getId()});
				LogSearchResults searchResults=isIndexed(new IndexedObject(childsLbm))?search(tmpLsq,childsLbm):null;
				if(searchResults==null){
					searchResults=createLogSearchResults(lsq, helpers[i]);
				}
				
				helpers[i].setSearchResults(searchResults);
			}
			HashMap idsToHelper=new HashMap();
			for(int i=0;i<helpers.length;i++){
				helpers[i].updateData(ds, helpers);
				idsToHelper.put(helpers[i].lbds.getID(),helpers[i]);
			}
			LogSearchResult result=null;
			MultiLogBrowingDataReference startRef=null,endRef=null;
			while(!isCancel){	
				for(int i=0;i<helpers.length;i++){
					helpers[i].updateRef();
				}
				if(isAscend){
					startRef=createMultiRef(helpers,true);	
				}else{
					endRef=createMultiRef(helpers,false);
				}
				int position=getNextHelper(helpers,isAscend);
				if(position<0) break;
				if(isAscend){
					endRef=helpers[position].mdf;
					endRef= updateMultiRef(endRef,idsToHelper,true);
				}else{
					startRef=helpers[position].mdf;
					startRef=updateMultiRef(startRef,idsToHelper,false);
				}
				helpers[position].nextPosition();
				helpers[position].updateData(ds, helpers);
				result=new LogSearchResult(startRef,endRef);
				results.add(result);
			}
			
			LogSearchInfo info=createLogSearchInfo(lsq,lbm,helpers);
			results.addLogsSearchInfo(info);
		}catch(Exception e){
			log.error("Failed to search on merge log",e);
		}
		return results;
	}
	
	/**
	 * Builds a single span from the child log's start to its end, moving the child's cursor to the
	 * start and then to the end.
	 */
	protected  LogSearchResults createLogSearchResults(LogSearchQuery lsq, MergeSearchHelper helper) throws Exception {
		LogSearchResults results=new LogSearchResults();
		helper.lbds.goStart();
		DataReference startRef=helper.lbds.getRef();
		helper.lbds.goEnd();
		DataReference endRef=helper.lbds.getRef();
		LogSearchResult result=new LogSearchResult(startRef,endRef);
		results.add(result);
		if(lsq.isUpdateSearchBlock()||lsq.isKeepDocScoresList()){
			LogSearchInfo info=new LogSearchInfo(helper.lbds.getID());
			results.addLogsSearchInfo(info);
		}
		return results;
	}

	/**
	 * End references come from each child's search information, the first entries for the start
	 * and the second for the end.
	 */
	protected LogSearchInfo createLogSearchInfo(LogSearchQuery lsq,	LinearBrowsingManager lbm, MergeSearchHelper[] helpers) {
		LogSearchInfo result=new LogSearchInfo(lbm.getId());
		if(lsq.isUpdateSearchBlock()){
			MultiDataReference[] maxRefs=new MultiDataReference[]{
					createMultiRef(helpers,true,true)
					,createMultiRef(helpers,false,true)};
			if(maxRefs!=null) result.setEndRefs(maxRefs);
		}
		return result;
	}

	// Picks the helper whose current reference is not past the bounds of the most other helpers
	protected int getNextHelper(MergeSearchHelper[] helpers,boolean isAscend) {
		int result=-1;
		int maxNotBigger=0;
		HashMap resultMap=null;
		for(int i=0;i<helpers.length;i++){
			if(helpers[i].mdf==null) continue;
			HashMap map=new HashMap();
			for(int j=0;j<helpers[i].mdf.getIDsCount();j++){
				map.put(helpers[i].mdf.getIDAt(j),helpers[i].mdf.getDataReferenceAt(j));
			}
			int notBigger=0;
			for(int j=0;j<helpers.length;j++){
				if(i==j){
					notBigger++;
					continue;
				}
				DataReference df=(DataReference)map.get(helpers[j].lbds.getID());
				DataReference helperDf=isAscend?helpers[j].getEndDF():helpers[j].getStartDF();
				if(df==null){
					if(helperDf==null) notBigger++;
				}else{
					if(isAscend){
						int compare=helperDf==null?-1:helpers[j].lbds.getDataRefComparator().compare(df,helperDf);
						if(compare<=0) notBigger++;
					}else{
						int compare=helperDf==null?-1:helpers[j].lbds.getDataRefComparator().compare(helperDf,df);
						if(compare<=0) notBigger++;
					}
				}
			}
			if(notBigger>maxNotBigger){
				result=i;
				maxNotBigger=notBigger;
				resultMap=map;
			}
		}
		
		if(result>=0&&resultMap!=null){
			for(int j=0;j<helpers.length;j++){
				if(result==j) continue;
				DataReference df=(DataReference)resultMap.get(helpers[j].lbds.getID());
				if(isAscend){
					if(helpers[j].startRef!=null&&helpers[j].lbds.getDataRefComparator().compare(df,helpers[j].startRef)>0){
						helpers[j].startRef=(DataReference)resultMap.get(helpers[j].lbds.getID());
					}
				}else{
					if(helpers[j].endRef!=null&&helpers[j].lbds.getDataRefComparator().compare(df,helpers[j].endRef)<0){
						helpers[j].endRef=(DataReference)resultMap.get(helpers[j].lbds.getID());
					}
				}
			}
		}
		return result;
	}
	

	/**
	 * Rebuilds a merged reference, clamping each child's position to at least its start
	 * (ascending) or at most its end (descending). A child without a current bound uses its start
	 * or end instead.
	 */
	protected MultiLogBrowingDataReference updateMultiRef(MultiLogBrowingDataReference mdf, HashMap idsToHelper,
			boolean isAscend) {
		MultiLogBrowingDataReference ref=new MultiLogBrowingDataReference();
		for(int i=0;i<mdf.getIDsCount();i++){
			MergeSearchHelper helper=(MergeSearchHelper)idsToHelper.get(mdf.getIDAt(i));
			if(helper==null){
				continue;
			}
			DataReference df=isAscend?helper.getEndDF():helper.getStartDF();
			if(df!=null){
				df=mdf.getDataReferenceAt(i);
				if(df!=null){
					if(isAscend){
						if(helper.lbds.getDataRefComparator().compare(df,helper.getStartDF())<0){
							df=helper.getStartDF();
						}
					}else{
						if(helper.lbds.getDataRefComparator().compare(df,helper.getEndDF())>0){
							df=helper.getEndDF();
						}
					}
				}
			}else{
				df=isAscend?helper.getStartDF():helper.getEndDF();
			}
			if(df!=null){
				ref.addDataReference(df);
				ref.addID(helper.lbds.getID());
			}
		}
		ref.setSelectedIndex(-1);
		return ref;
	}

	protected MultiLogBrowingDataReference createMultiRef(MergeSearchHelper[] helpers,boolean start) {
		return createMultiRef(helpers, start, false);
	}
	
	/**
	 * Collects one reference per helper, either from its current bounds or from its search
	 * information, and marks the result as uncorrelated record starts with no selection.
	 */
	protected MultiLogBrowingDataReference createMultiRef(MergeSearchHelper[] helpers,boolean start,boolean isInfo) {
		MultiLogBrowingDataReference ref=new MultiLogBrowingDataReference();
		for(int i=0;i<helpers.length;i++){
			DataReference df=null;
			if(isInfo){
				LogSearchInfo info=helpers[i].results.getLogSearchInfo(helpers[i].lbds.getID());
				if(info!=null&&info.getEndRefs()!=null){
					df=start?info.getEndRefs()[0]:info.getEndRefs()[1];
				}
			}else{
				df=start?helpers[i].getStartDF():helpers[i].getEndDF();
			}
			if(df!=null){
				ref.addDataReference(df);
				ref.addID(helpers[i].lbds.getID());
			}
		}
		ref.setStartOfRecordDataReference(true);
		ref.setSelectedIndex(-1);
		ref.setDataRefsCorrolated(false);
		return ref;
	}

	protected LinearBrowsingManager createLbm(SearchQuery searchQuery,String lbmId) {
		return createLbm(searchQuery,lbmId,false);
	}
	
	/**
	 * The query and the loading flag are not used here; a failure to build the manager is logged
	 * and gives null.
	 */
	protected LinearBrowsingManager createLbm(SearchQuery searchQuery,String lbmId,boolean loadDataSource) {
		LinearBrowsingManager result=null;
		try{
			result=SiteManagment.getInstance().getLogBrowserManager(lbmId,false,false,true);
		}catch(Exception e){
			log.error("Failed to create linear browing manager "+lbmId,e);
		}
		return result;
	}

	/**
	 * Prefixes every space-separated word with '+', so "a b" becomes "+a +b" and an empty string
	 * stays empty.
	 */
	@Override
	public String updateAllWordsSearchTerm(String searchTerm) {
		StringBuffer sb=new StringBuffer();
		StringTokenizer st=new StringTokenizer(searchTerm," ");
		while(st.hasMoreTokens()){
			sb.append((sb.length()==0?"":" ")+"+"+st.nextToken());
		}
		return sb.toString();
	}

	@Override
	public SearchTermsCollection convertSearchTermsToSearcher(SearchTermsCollection termsCol) {
		return SearchTermsCoverter.convertSearchTerm(termsCol,SearchTerm.LUCENE_TERM_TYPE);
	}

	@Override
	public SearchTerm convertSearchTermToSearcher(SearchTerm searchTerm) {
		SearchTerm result=null;
		try{
			result=SearchTermConverter.convertSearchTerm(searchTerm,SearchTerm.LUCENE_TERM_TYPE);
		}catch(Exception e){
			log.error("Failed to convert term "+searchTerm);
		}
		return result;
	}


	/**
	 * Forwards the search to the remote log with the query's log ids replaced by the remote id,
	 * then maps the remote id in the results back to the local log. A disabled builder gives null.
	 */
	protected LogSearchResults search(LogSearchQuery lsq, LinearBrowsingManager lbm,ProxyLinearDataSource ds) {
		ProxyDataBuilder builder=(ProxyDataBuilder)lbm.getDefaultLinearDataBuilder();
		if(!builder.isEnabled()) return null;
		ProxyRemoteSearcher searcher = new ProxyRemoteSearcher(
				builder.getComMgr(), builder.getRemoteLogId());
		lsq.setLbmsIds(new String[] { builder.getRemoteLogId() });
		LogSearchResults logSearchResults = (LogSearchResults) searcher
				.search(lsq);
		replaceLbmIdInRemoteLogSearchResults(logSearchResults,
				builder.getRemoteLogId(), lbm.getId(), lbm.getName());
		return logSearchResults;
	}
	
	protected void replaceLbmIdInRemoteLogSearchResults(
			LogSearchResults logSearchResults, String remoteLbmId, String lbmId,
			String lbmName) {
		if (logSearchResults == null || lbmId == null || remoteLbmId == null) {
			return;
		}
		List list=logSearchResults.getAllResults();
		if(list!=null){
			for(int i=0;i<list.size();i++){
				LogSearchResult lsr=(LogSearchResult)list.get(i);
				replaceLbmIdInRemoteLogSearchResults(lsr, remoteLbmId, lbmId, lbmName);
			}
		}
	}
	
	/**
	 * Walks the result and its buckets over time recursively, renaming only entries that carry the
	 * remote id.
	 */
	protected void replaceLbmIdInRemoteLogSearchResults(	LogSearchResult logSearchResult, String remoteLbmId, String lbmId,	String lbmName) {
		String resultId = logSearchResult.getLogId();
		if (resultId != null && resultId.equals(remoteLbmId)) {
			logSearchResult.setLogId(lbmId);
			logSearchResult.setLogName(lbmName);
		}
		LogSearchResult[] overTimeResults=logSearchResult.getResultsOverTime();
		if(overTimeResults!=null){
			for(int i=0;i<overTimeResults.length;i++){
				replaceLbmIdInRemoteLogSearchResults(overTimeResults[i], remoteLbmId, lbmId, lbmName);
			}
		}
	}

	/**
	 * Term type 2 always counts; among the other types only search-engine and Lucene terms are
	 * checked for wildcards.
	 */
	public static boolean isRegExp(SearchTerm searchTerm){
		if(searchTerm==null) return false;
		if(searchTerm.getTermType()==2) return true;
		if(searchTerm.getTermType()!=SearchTerm.SEARCH_ENGINE_TERM_TYPE&&searchTerm.getTermType()!=SearchTerm.LUCENE_TERM_TYPE) return false;
		Matcher m=isRegExpPattern.matcher(searchTerm.getTerm());
		return m.find();
	}
	
	/**
	 * Converts the term with the default adapter; a leading '*' or '?' or a string type of 2 means
	 * the term must be reformatted.
	 */
	public static boolean isReformattingRequired(SearchTerm searchTerm){
		SearchTerm luceneSearchTerm=SearchEngineManager.getInstance().getDefaultSearchAdapter().convertSearchTermToSearcher(searchTerm);
		String searchString=SearchTermConverter.getFormattedTerm(luceneSearchTerm);
		if(searchString.startsWith("*")||searchString.startsWith("?")){
			if(searchString.indexOf(" ")==-1) return true; else return true;
		}
		
		if(luceneSearchTerm.getStringType()==2) return true;
		return false;
	}
	

	/**
	 * Only multi-segment searchers get a collector. A saved search state for this log limits it to
	 * the segments that were not completed, so an interrupted search resumes. Other searchers get
	 * null.
	 */
	protected DefaultHitCollector getDefaultHitCollector(final Set resultSet,IndexSearcherWrapper searcher,IndexInfo indexInfo,LinearBrowsingManager lbm,boolean searchEngineSearch,LinearDataSource ds,int searchTermType,	String searchString,final boolean isNot){
		if(searcher instanceof MultiSegmentIndexSearcher){
			MultiSegmentDefaultHitCollector multiSegmentDefaultHitCollector=new MultiSegmentDefaultHitCollector(resultSet,(MultiSegmentIndexSearcher)searcher,indexInfo,lbm,searchEngineSearch,ds,searchTermType,searchString,isNot);
			if(lsq!=null){
				HashMap<String,SearchState> searchStates=lsq.getSearchStates();
				if(searchStates!=null){
					SearchState searchState=searchStates.get(lbm.getId());
					if(searchState instanceof MultiSegmentSearchState){
						MultiSegmentSearchState multiSegmentSearchState=(MultiSegmentSearchState)searchState;
						HashSet<String> segmentsToUse=multiSegmentSearchState.getNonCompletedSegments();
						if(segmentsToUse!=null&&segmentsToUse.size()>0){
							multiSegmentDefaultHitCollector.setSegmentsToUse(segmentsToUse);
						}
					}
				}
			}
			multiSegmentDefaultHitCollector.setUpdateErrorOnIOFailure(updateSearchErrorOnIOFailure);
			return multiSegmentDefaultHitCollector;
		}
		return null;
	}
	

	
	/**
	 * Inserts each new bucket into a list sorted by bucket start, or merges it into the bucket
	 * with the same aligned start. For example, with step S and buckets at 0 and 2S, a new bucket
	 * at S goes between them and one at 2S+5 merges into 2S.
	 */
	protected void mergeResultsOverTime(List<LogSearchResult> resultsOverTime, Collection<LogSearchResult> resultsOverTimeToMerge,long step){
		if(resultsOverTime!=null){
			StoreDataSourceComparator dsComp=StoreDataSourceComparator.DEFAULT_COMP;
			if(resultsOverTimeToMerge!=null&&resultsOverTimeToMerge.size()>0){
				Iterator<LogSearchResult> it=resultsOverTimeToMerge.iterator();
				for(int i=0;i<resultsOverTimeToMerge.size();i++){
					LogSearchResult logSearchResult=it.next();
					long logSearchResultStartTime=logSearchResult.getStartTime();
					long logSearchResultStartTimeByStep=DateUtil.getStartTimeByStep(logSearchResultStartTime,step,cal);
					boolean logSearchResultMerged=false;
					for(int j=0;j<resultsOverTime.size();j++){
						LogSearchResult currLogSearchResult=resultsOverTime.get(j);
						long currLogSearchResultStartTime=currLogSearchResult.getStartTime();
						long currLogSearchResultStartTimeByStep=DateUtil.getStartTimeByStep(currLogSearchResultStartTime,step,cal);
						if(logSearchResultStartTimeByStep<currLogSearchResultStartTimeByStep){
							resultsOverTime.add(j,logSearchResult);
							logSearchResultMerged=true;
							break;
						}else if(logSearchResultStartTimeByStep==currLogSearchResultStartTimeByStep){
							currLogSearchResult.mergeLogSearchResult(logSearchResult,dsComp);
							logSearchResultMerged=true;
							break;
						}
					}
					if(!logSearchResultMerged){
						resultsOverTime.add(logSearchResult);
					}
				}
			}
		}
	}

	/**
	 * Trims cached results to the current query and returns them, or null when they cannot be
	 * reused: the index was recreated, an empty cache meets a changed index, doc scores lack start
	 * references, the cache starts after the query or uses coarser steps, or a cached reference
	 * predates the log's first data.
	 */
	protected LogSearchResults updateCacheResults(String lbmId, SearcherWrapper searchWrapper, LogSearchResults cacheResults) {
		List<LogSearchResult> allResults = cacheResults.getAllResults();
        if (allResults == null) {
            return null;
        }

		if(searchWrapper != null && searchWrapper.getCreatedIndex() != cacheResults.getCreatedIndexed()){
			//index changed since last search
			return null;
		}
		
        long reqStartTime = this.lsq.getStartTime();
        long reqEndTime = this.lsq.getEndTime();

		// An empty cache is valid only while nothing has been indexed since; it then takes on the
		// query's range.
		if(allResults.isEmpty()){
			if(searchWrapper != null && searchWrapper.getLastIndexed() == cacheResults.getLastIndexed()){
				cacheResults.setStartTime(reqStartTime);
				cacheResults.setEndTime(reqEndTime);
				return cacheResults;
			}else{
				return null;
			}
		}

        DocScores docScores = cacheResults.getDocScores();
        if (docScores != null) {
            List<DocScore> docScoresList = docScores.getDocScoresList();
            if (docScoresList != null && docScoresList.size() > 0) {
                DocScore docScore = docScoresList.get(0);
                if (docScore instanceof DocScoreRange) {
                    DocScoreRange docScoreRange = (DocScoreRange) docScore;
                    DocScore ds = docScoreRange.getFrom();
                    if (ds == null || ds.getStartRef() == null) {
                        //docScores does not have start refs
                        return null;
                    }
                } else {
                    if (docScore.getStartRef() == null) {
                        //docScores does not have start refs
                        return null;
                    }
                }
            }
        }
        
        System.currentTimeMillis();

        long startTime = cacheResults.getStartTime();

        DataReference dataMinRef = null;
        // After new indexing, non-global searches fetch the log's first data reference, because
        // buckets that start before it describe data that may since have been deleted or changed.
        if (this.lsq != null && 
		        !this.lsq.isGlobalCacheSearch()
				&& (!this.lsq.isKeepDocScoresList() || !this.lsq.isComplex())
		        && searchWrapper != null
                && searchWrapper.getLastIndexed() > 0
                && searchWrapper.getLastIndexed() > cacheResults.getLastIndexed()) {

            //store might have been updated - get dataMinRef for this log to see if was deleted or modified
            //if no results for time range, logSearchResults might not have the min key
            LogInfo logInfo = LogsManager.getInstance().getLogInfo(lbmId);
            if (logInfo != null) {
                LogDataInfo logDataInfo = logInfo.getLogDataInfo();
                if (logDataInfo != null) {
                    dataMinRef = logDataInfo.getFirstDataRef();
                }
            }

        }

        LogSearchResult result = allResults.get(0);

        if (result == null) {
            return null;
        }

        long step = result.getSteps();

        boolean isResultDiscarded = false;

        long reqStep = this.lsq.getSteps();

        boolean isGlobalCacheResult = this.lsq.isGlobalCacheResult();

        LogSearchResult lastResult = null;

        ArrayList<LogSearchResult> resultList = new ArrayList<LogSearchResult>();

        DataReference minRef = null;
        DataReference maxRef = null;

        StoreDataSourceComparator dsComp = new StoreDataSourceComparator();

        boolean ignoreStep = isGlobalCacheResult && this.lsq.isKeepDocScoresList();

        boolean ignoreStartTime = this.lsq.isForceUseGlobalCacheOnly() &&
		        Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean(
				        "complexQuery.globalCache.useGlobalCacheOnly.index.enabled",
				        false
		        );

        // A cache starting after the query start, or with coarser steps than asked for, cannot
        // supply the missing data, unless the corresponding check is turned off. For example, a
        // cache from T+10 with a query from T is dropped.
        if ((!ignoreStartTime && startTime > reqStartTime) || (!ignoreStep && step > reqStep)) {
            cacheResults = null;
        } else {
            if (step > reqStep) {
                result.setSteps(reqStep);
            }
            long resultStartTime = -1;
            long resultEndTime = -1;

            LogSearchResult[] overTimeResults = result.getResultsOverTime();

            if (overTimeResults != null) {

                if (overTimeResults.length > 0 && docScores == null) {
                    return null;
                }

                for (int j = 0; j < overTimeResults.length; j++) {

                    LogSearchResult overTimeResult = overTimeResults[j];

                    long logSearchResultStartTime = overTimeResult.getStartTime();

                    long logSearchResultEndTime = overTimeResult.getEndTime();

                    // Buckets that start before the query start are dropped, unless they still
                    // count for a kept doc score list. Their latest end becomes the result start,
                    // and their smallest end reference becomes the minimum, so the search resumes
                    // right after them.
                    if (logSearchResultStartTime < reqStartTime
                            && ((!isGlobalCacheResult && reqStep >= overTimeResult.getSteps())
                            || !this.lsq.isKeepDocScoresList() || logSearchResultEndTime < reqStartTime)) {
                        // docScores might be sorted in descending order startTime. Can't break.
                        isResultDiscarded = true;
                        if (resultStartTime == -1 || logSearchResultEndTime > resultStartTime) {
                            resultStartTime = logSearchResultEndTime;
                        }
                        DataReference startRef = overTimeResult.getEndRef();
                        if (minRef == null || dsComp.compare(startRef, minRef) < 0) {
                            minRef = startRef;
                        }
                        continue;//docScores not in range- find one in range to search
                    }

                    if (overTimeResult.getStartTime() < reqStartTime) {
                        overTimeResult.setStartTime(reqStartTime);
                    }

                    if (overTimeResult.getEndTime() > reqEndTime) {
                        overTimeResult.setEndTime(reqEndTime);
                    }

                    if (resultStartTime == -1 || logSearchResultStartTime <= resultStartTime) {
                        resultStartTime = logSearchResultStartTime;
                    }

                    if (logSearchResultEndTime >= resultEndTime) {
                        resultEndTime = logSearchResultEndTime;
                    }

                    DataReference startRef = overTimeResult.getStartRef();

                    if (minRef == null || dsComp.compare(startRef, minRef) < 0) {
                        minRef = startRef;
                    }

                    // A cached bucket that starts before the log's first data reference refers to
                    // data no longer in the store, so the whole cache is rejected.
                    if (dataMinRef != null) {
                        if (dsComp.compare(startRef, dataMinRef) < 0) {
                            //cached start ref is older than the first data ref - cached results can't be used
                            if (writeToDebugLog) {
                                AuditManager.getInstance().write(new LogSystemAuditEvent(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(),
                                        "VIEW", "Search", "SEARCH_ENGINE",
                                        "Cached search result start ref " + startRef + " is smaller than min data ref in search for " + this.lsq.getSearchTerm() + " in log " + lbmId + ". Reseting cache results", null));
                            }
                            return null;
                        }
                    }

                    DataReference endRef = overTimeResult.getEndRef();

                    if (maxRef == null || dsComp.compare(endRef, maxRef) > 0) {
                        maxRef = endRef;
                    }

                    // Buckets up to the query end are collapsed like in updateList: the same
                    // window merges, and a bucket starting at or before the previous end extends
                    // it.
                    if (logSearchResultStartTime <= reqEndTime) {
                        if (lastResult != null) {
                            if (lastResult.getStartTime() == overTimeResult.getStartTime()
                                    && lastResult.getEndTime() == overTimeResult.getEndTime()) {
                                lastResult.mergeLogSearchResult(overTimeResult);
                            }
                            if (dsComp.compare(overTimeResult.getStartRef(), lastResult.getEndRef()) <= 0) {
                                lastResult.setEndRef(overTimeResult.getEndRef());
                            }else{
                                //results are not ordered
                                resultList.add(overTimeResult);
                                lastResult = overTimeResult;
                            }
                        } else {
                            resultList.add(overTimeResult);
                            lastResult = overTimeResult;
                        }
                    }

                }
            }

            if (resultStartTime != -1) {
                if (resultStartTime < reqStartTime) {
                    resultStartTime = reqStartTime;
                }
                result.setStartTime(resultStartTime);
            }

            if (resultEndTime != -1) {
                result.setEndTime(resultEndTime);
            }

            result.setResultsOverTime(resultList);

            ArrayList<LogSearchResult> logSearchResultsList = new ArrayList<LogSearchResult>();
            logSearchResultsList.add(result);

            cacheResults = cacheResults.logSearchResultsClone();

            cacheResults.setList(logSearchResultsList);

            // The minimum key changes only when buckets were dropped; otherwise the cache's own
            // minimum still holds.
            if (minRef != null && isResultDiscarded) {
                //update minRefKey in results only if results were discarded
                cacheResults.setMinRefKey(minRef.getKey());
            }

            if (maxRef != null) {
                cacheResults.setMaxRefKey(maxRef.getKey());
            }

        }

        if (this.lsq != null) {
            System.currentTimeMillis();
        }

        return cacheResults;
    }

	/**
	 * Lucene collector working in one of four modes: reference-key lookup, date collection
	 * (updateDocIdsSet), marginal collection, or hit collection. It reads and writes the outer
	 * searcher's query, cache and reference-bound fields, so it works only within the search that
	 * created it.
	 */
	public class DefaultHitCollector extends Collector implements Cloneable {

		/**
		 * Offset of the current segment reader, added to every collected id so the ids address the
		 * whole index reader.
		 */
		int docBase;

		int maxDoc = -1;

		/**
		 * Last collected document, used with maxDoc by getSearchPosition for progress.
		 */
		int currDoc = -1;

		Set resultSet;

		IndexSearcherWrapper searcher;

		String segmentId;

		IndexInfo indexInfo;

		LinearBrowsingManager lbm;

		boolean searchEngineSearch;

		boolean updateDocIdsSet = false;

		boolean updateMarginalDocIdsSet = false;

		boolean dateSearchExecuted = false;

		boolean isRefKeySearch = false;

		String minDateStr = null;

		String maxDateStr = null;

		long maxDate = -1;

		LinearDataSource ds;

		int searchTermType;

		String searchString;
		
		boolean isNot = false;
		
		/**
		 * Buffered doc scores: hits that were not converted at once, and after conversion the
		 * merged doc score list.
		 */
		List results = new ArrayList();

		DateSearchResults dateSearchResults = null;

		/**
		 * Buckets keyed by the bucket start as a string, shared by every createLogSearchResult
		 * call of this collector.
		 */
		HashMap resultsOverTime = new HashMap();

		/**
		 * Start and end of the last bucket computed, letting consecutive documents in the same
		 * bucket skip the calendar work.
		 */
		long[] lastWindow = new long[]{-1, -1};

		LogSearchResult lastLogSearchResult = null;

		TimeZone storedTimeZone;

		TimeZone lbmTimeZone;

		boolean searchCompleted = false;

		SearchState searchState = null;

		Comparator dsComp = null;

		boolean updateErrorOnIOFailure = false;

		HashMap dsNamesMap = new HashMap();

		boolean error = false;

		String message = null;

		int currResults = 0;

		/**
		 * Latest start date seen and its document, used when searching for a maximum date.
		 */
		long maxStartDate = -1;

		int maxStartDateDoc = -1;

		boolean maxStartDateDocFound = false;

		boolean complementaryResultSetUpdated = false;

		String minDate = null;

		/**
		 * Smallest start and largest last reference among the documents collected in date mode,
		 * with the document holding the largest; updateDateSearchDataRefs folds them into the
		 * outer bounds.
		 */
		StoreDataReference minDateSearchDataRef = null;

		StoreDataReference maxDateSearchDataRef = null;

		int maxDateSearchDataRefDocId = -1;

		boolean updateMinDocIdForDateSearch = false;

		/**
		 * Lowest document collected while updateMinDocIdForDateSearch is on; updateDocScores trims
		 * cached scores below it.
		 */
		DocScore minDocForDateSearch = null;

		Query splitIpQuery = null;

		ScorerTimeRangeFilter scorerTimeRangeFilter;

		SearchTermWrapper searchTermWrapper;

		public DefaultHitCollector(
				Set resultSet
                ,IndexSearcherWrapper searcher
                ,IndexInfo indexInfo
                ,LinearBrowsingManager lbm
                ,boolean searchEngineSearch
                ,LinearDataSource ds
                ,int searchTermType
                ,String searchString
				,boolean isNot){
			this.resultSet = resultSet;
			this.searcher = searcher;
			if(this.searcher instanceof SegmentIndexSearcher){
				this.segmentId = ((SegmentIndexSearcher) this.searcher).getSegmentId();
			}
			this.indexInfo = indexInfo;
			this.lbm = lbm;
			this.searchEngineSearch = searchEngineSearch;

			this.ds = ds;
			this.searchTermType = searchTermType;
			this.searchString = searchString;
			this.isNot = isNot;
			init();
		}

		/**
		 * Time zones come only from segment searchers with a known log; the comparator orders
		 * store references for every bound check.
		 */
		protected void init() {
			IndexSearcherWrapper searcher = this.searcher;
			if (searcher instanceof SegmentIndexSearcher) {
				if (this.lbm != null) {
					SegmentIndexSearcher segmentIndexSearcher = (SegmentIndexSearcher) searcher;
					this.storedTimeZone = segmentIndexSearcher.getStoredTimeZone();
					this.lbmTimeZone = segmentIndexSearcher.getLbmTimeZone();
				}
			}

			this.dsComp = new StoreDataSourceComparator();
		}

		protected long getResultSetSize() {
			if (this.resultSet != null) {
				return this.resultSet.size();
			}

			return -1;
		}

		/**
		 * Plain Lucene hits carry no frequency, so -1 is passed on.
		 */
		@Override
		public void collect(int docId) {
			collect(docId, -1L);
		}

		public int getDocBase() {
			return this.docBase;
		}

		public int getMaxDoc() {
			return this.maxDoc;
		}

		public void setMaxDoc(int maxDoc) {
			this.maxDoc = maxDoc;
		}

		/**
		 * Collects the document once per time slot in ascending start time, with the number of
		 * matched records as frequency, and skips slots at Long.MAX_VALUE or with no records. For
		 * example, slots {200:{1,2}, 100:{5}} give frequency 1 at 100, then 2 at 200.
		 */
		public void collect(int docId, HashMap<Long, HashSet<Integer>> matchedRecordsSlots) {
			if (matchedRecordsSlots != null && matchedRecordsSlots.size() > 0) {
				List<Long> startTimes = new ArrayList<Long>(matchedRecordsSlots.keySet());
				Collections.sort(startTimes);
				for (int i = 0; i < startTimes.size(); i++) {
					Long startTime = startTimes.get(i);
					HashSet matchedRecords = matchedRecordsSlots.get(startTime);
					if (startTime != null && startTime != Long.MAX_VALUE && matchedRecords != null && matchedRecords.size() > 0) {
						collect(docId, startTime, matchedRecords.size());
					}
				}
			}
		}

		public void collect(int docId, long freq) {
			collect(docId, -1L, freq);
		}

		/**
		 * The segment's docBase is added first, so every id stored below is global to the index
		 * reader.
		 */
		public void collect(int docId, long startTime, long freq) {
			docId += this.docBase;
			boolean isMinRefResult = false;

			boolean isMaxRefResult = false;

			// In reference-key mode the only effect is to record where the key lives.
			if (this.isRefKeySearch) {
				maxDataRefSegmentId = getSegmentId();
				maxDataRefDocId = docId;
				return;
			}

			// When a maximum date string is set, documents inside the cached reference range are
			// skipped. The latest start is tracked, and the first document ending after the
			// maximum date is recorded and ends the scan.
			if (this.updateDocIdsSet) {
				if (this.maxDateStr != null) {
					if (!maxStartDateDocFound) {
						try {
							Document doc = searcher.getIndexReader().document(docId, selectorDates);
							String startDate = doc.get("startDate");
							String endDate = doc.get("endDate");
							if (maxDataRef != null) {
								//if search for max ref, results between min and max refs have been already indexed
								String startRefKey = doc.get("startRefKey");
								StoreDataReference startRef = (StoreDataReference) StoreDataReference.createInstanceFromKey(startRefKey);
								String lastRefKey = doc.get("lastRefKey");
								StoreDataReference lastRef = (StoreDataReference) StoreDataReference.createInstanceFromKey(lastRefKey);

								if (startRef != null && dsComp.compare(startRef, maxDataRef) < 0 &&
										(minDataRef == null || dsComp.compare(lastRef, minDataRef) > 0)) {
									return;
								}
							}

							if (startDate != null && startDate.length() > 0) {
								// can't stop when startDate < maxDate here - startDate does not increase for record
								long startDateLong = Long.parseLong(startDate);
								if (maxStartDate == -1 || startDateLong > this.maxStartDate) {
									this.maxStartDate = startDateLong;
									this.maxStartDateDoc = docId;
								}

								if (endDate != null && endDate.length() > 0 && this.maxDate > 0) {
									long endDateLong = Long.parseLong(endDate);
									if (endDateLong > this.maxDate) {
										this.dateSearchResults.addResultDocument(docId, this.docBase);
										this.maxStartDateDocFound = true;
									}
								}
							}

						} catch (Exception e) {
							log.error("Failed to get document " + docId, e);
						}
					}
				} else {
					if (!this.updateMarginalDocIdsSet) {
						try {
							// Documents of the segment that holds the cached maximum reference are
							// skipped below its doc id, since the cache already covers them.
							if (maxDataRefSegmentId != null && maxDataRefSegmentId.equals(getSegmentId())
									&& maxDataRefDocId > 0) {
								//skip documents before the max data ref document of this segment
								if (docId < maxDataRefDocId) {
									return;
								}
							}
							IndexReader reader = this.searcher == null ? null : this.searcher.getIndexReader();
							if (reader == null)
								return;

							Document doc = reader.document(docId, selectorDates);
							String startDate = doc.get("startDate");
							String endDate = doc.get("endDate");
							String startRefKey = doc.get("startRefKey");
							StoreDataReference startRef = (StoreDataReference) StoreDataReference.createInstanceFromKey(startRefKey);
							if (startRef != null && (minDateSearchDataRef == null || dsComp.compare(startRef, minDateSearchDataRef) < 0)) {
								minDateSearchDataRef = startRef;
							}
							String lastRefKey = doc.get("lastRefKey");
							StoreDataReference lastRef = (StoreDataReference) StoreDataReference.createInstanceFromKey(lastRefKey);
							if (lastRef != null && (maxDateSearchDataRef == null || dsComp.compare(lastRef, maxDateSearchDataRef) > 0)) {
								maxDateSearchDataRef = lastRef;
								maxDateSearchDataRefDocId = docId;
							}

							if (updateMinDocIdForDateSearch) {
								if (minDocForDateSearch == null || docId < minDocForDateSearch.docId) {
									minDocForDateSearch = new DocScore(searchString, segmentId, docId, -1.0f, freq, startTime);
								}
							}

							// With cached bounds, a document starting before the minimum is
							// flagged as a minimum-side result and one ending after the maximum as
							// a maximum-side result; anything else lies inside the cache and is
							// skipped.
							if ((maxDataRef != null || minDataRef != null) && lastRef != null) {
								if (startRef != null && minDataRef != null && dsComp.compare(startRef, minDataRef) < 0) {
									isMinRefResult = true;
								} else if (dsComp.compare(lastRef, maxDataRef) > 0) {
									isMaxRefResult = true;
								} else {
									//results should  been already indexed
									return;
								}
							}

							// A document ending before the minimum date string is skipped; the
							// check is a string comparison, so both strings must share the same
							// fixed-width format.
							if (getMinDateStr() != null && getMinDateStr().length() > 0 &&
									endDate != null && endDate.length() > 0 &&
									endDate.compareTo(getMinDateStr()) < 0) {
								//do not index date search entries older than getMinDateStr
								return;
							}

						} catch (Exception e) {
							log.error("Failed to get document " + docId, e);
						}

						DateSearchResult dsr = dateSearchResults.addResultDocument(docId, docBase);
						dsr.setMinRefResult(isMinRefResult);
						dsr.setMaxRefResult(isMaxRefResult);
						return;
					} else {
						// In marginal mode the marginal results container is created on the first
						// hit.
						DateSearchResults marginalDateSearchResults = this.dateSearchResults.getMarginalDateSearchResults();
						if (marginalDateSearchResults == null) {
							marginalDateSearchResults = new DateSearchResults();
							this.dateSearchResults.setMarginalDateSearchResults(marginalDateSearchResults);
						}
					}
				}

			} else {
				currDoc = docId;

				// In hit mode, a date filter, when present, decides whether the document counts.
				// Hits are converted at once when doc scores merge and the search is not a NOT
				// search; otherwise they are buffered for later.
				boolean addToResult = dateSearchResults == null || dateSearchResults.contains(docId, !searchEngineSearch);

				if (addToResult) {
					DocScore docScore = new DocScore(searchString, segmentId, docId, -1.0f, freq, startTime);
					if(mergeDocScores && !isNot) {
						updateResultSet(docScore);
					}else {
						results.add(docScore);
					}
				}
			}
		}
		
		public void merge(DefaultHitCollector[] hitCollectors) {
			if (hitCollectors != null && hitCollectors.length > 0) {
				for (int i =0; i<hitCollectors.length; i++) {
					addResults(hitCollectors[i]);
				}
			}
		}
		
		/**
		 * In date mode the other collector's date results are attached under its segment id;
		 * otherwise its buffered doc scores are appended.
		 */
		public void addResults(DefaultHitCollector dhc) {			
			if (updateDocIdsSet) {
				if (dateSearchResults != null) {
					dateSearchResults.addDateSearchResults(dhc.segmentId, dhc.dateSearchResults);
				}
			} else {
				results.addAll(dhc.results);
			}
		}

		/**
		 * When no document ending after the maximum date was found, the document with the latest
		 * start is added if it is the segment's last document or the next document starts later.
		 */
		public void updateDateSearchResultsForMaxDateSearch() {
			if (maxStartDateDoc != -1 && !maxStartDateDocFound) {
				IndexReader reader = searcher.getIndexReader();
				
				int maxDoc = reader.maxDoc();
				if (maxStartDateDoc < maxDoc-1) {
					try {
						int docId = maxStartDateDoc+1;
						Document doc = reader.document(docId, selectorDates);
						if (doc != null) {
							String startDate = doc.get("startDate");
							if (startDate != null && startDate.length() > 0) {
								long startDateLong = Long.parseLong(startDate);						
								if (startDateLong > maxStartDate) {
									dateSearchResults.addResultDocument(maxStartDateDoc);
								}	
							}
						}
					} catch (Exception e) {
						log.error("Failed to get document " + (maxStartDateDoc+1), e);
					}
				} else {
					dateSearchResults.addResultDocument(maxStartDateDoc);
				}
			}			
		}
		
		/**
		 * Loads the hit's stored fields and converts it with createLogSearchResult. Search-engine
		 * searches with buckets over time keep results only in resultsOverTime, which
		 * updateResultSet() adds at the end. A document that fails to load marks the collector as
		 * failed.
		 */
		protected boolean updateResultSet(DocScore docScore) {

			Document doc = null;
			String searchString = docScore.searchString;

			HashSet<String> selector = selectorUpdateResults;
			if (!DOC_SCORES_USE_GLOBAL_SELECTOR) {
				selector = ZalmerioUtil.newHashSet(new String[] {"path", "fileName", "startRefKey", "lastRefKey", "length", 
						"startTimeLong", "steps", "fileNameVersion"});
			}

			String docScoreSegmentId = null;
			String lastSegmentId = null;
			IndexSearcherWrapper searcher = null;
			
			docScoreSegmentId = docScore.getSegmentId();
				try {
					if (docScoreSegmentId == null) {
						searcher = this.searcher;
					} else if (lastSegmentId == null || !docScoreSegmentId.equals(lastSegmentId)) {
						searcher = getSearcher(docScoreSegmentId);
						lastSegmentId = docScoreSegmentId;
					}

					if (searcher == null) {
						return false;
					}
					
					doc = searcher.getIndexReader().document(docScore.docId, selector);
				} catch (Exception e) {
					log.error("Failed to update result set for query " + searchString + " in log " + lbm.getName() + " (" + lbm.getId() + ") and segment " + docScoreSegmentId, e);
					error = true;
					return false;
				}
			LogSearchResult result = createLogSearchResult(doc, docScore, indexInfo.indexDate, dsNamesMap, 
					resultsOverTime, lbm, searchEngineSearch, ds, searchTermType, lastWindow,
					segmentId, lastLogSearchResult, results, storedTimeZone, lbmTimeZone);
			if (result != null) {
				if (!searchEngineSearch || !DefaultSearcher.this.lsq.isGetOverTimeResults()) {
					currResults++;
					resultSet.add(result);
				}
				lastLogSearchResult = result;
			}
			return true;
		}

		/**
		 * Converts the buffered doc scores when merging during collection is off, rebuilding the
		 * results list through createLogSearchResult. Bucketed search-engine results are then
		 * added to the result set.
		 */
		protected boolean updateResultSet() {

			if (!DefaultSearcher.this.mergeDocScores) {

				DocScore docScore = null;
				Document doc = null;
				String searchString = null;

				HashSet<String> selector = selectorUpdateResults;

				String docScoreSegmentId = null;
				String lastSegmentId = null;
				IndexSearcherWrapper searcher = null;
				
				ArrayList docScoresResults = new ArrayList(results);
				results.clear();
				for (int i=0; i<docScoresResults.size(); i++) {
					docScore = (DocScore) docScoresResults.get(i);
					docScoreSegmentId = docScore.getSegmentId();

					try {
						if (docScoreSegmentId == null) {
							searcher = this.searcher;
						} else if (lastSegmentId == null || !docScoreSegmentId.equals(lastSegmentId)) {
							searcher = getSearcher(docScoreSegmentId);
							lastSegmentId = docScoreSegmentId;
						}

						if (searcher == null) {
							continue;
						}
						
						doc = searcher.getIndexReader().document(docScore.docId, selector);
					} catch (Exception e) {
						log.error("Failed to update result set for query " + searchString + " in log " + lbm.getName() + " (" + lbm.getId() + ")", e);
						error = true;
						return false;
					}

					searchString = docScore.searchString;
					LogSearchResult result = createLogSearchResult(doc, docScore, indexInfo.indexDate, dsNamesMap, 
							resultsOverTime, lbm, searchEngineSearch, ds, searchTermType, lastWindow,
							segmentId, lastLogSearchResult, docScoresResults, storedTimeZone, lbmTimeZone);
					if (result != null) {
						if (!searchEngineSearch || !DefaultSearcher.this.lsq.isGetOverTimeResults()) {
							currResults++;
							resultSet.add(result);
						}
						lastLogSearchResult = result;
					}
				}
			}

			if (searchEngineSearch && DefaultSearcher.this.lsq.isGetOverTimeResults()) {
				resultSet.addAll(resultsOverTime.values());
			}

			return true;
		}

		/**
		 * The base collector has one searcher, so the segment id is ignored.
		 */
		protected IndexSearcherWrapper getSearcher(String segmentId) {
			return this.searcher;
		}
		
		/**
		 * Builds NOT results at most once. Every live document that passes the date filter yields
		 * a result whose frequency is its record count minus the matched records, so a document
		 * with 50 records and 12 matches gives 38. Documents where every record matched are
		 * skipped; unmatched ones score 1.0.
		 */
		protected boolean updateComplementaryResultSet() {	
			if (complementaryResultSetUpdated) {
				return true;
			}
			
			HashMap resultsOverTime = new HashMap();
			long[] lastWindow = new long[] {-1, -1};
			int totalResults = resultSet.size() + results.size();

			DocScore docScore = null;
			Document doc = null;
			int docId = -1;

			IndexReader reader = searcher.getIndexReader();

			String numRecordsStr = null;

			Bits liveDocs = MultiFields.getLiveDocs(reader);

			try {
				int maxDoc = reader.maxDoc();

				HashMap map = new HashMap();
				for (int i=0; i<results.size(); i++) {
					docScore = (DocScore) results.get(i);
					map.put(String.valueOf(docScore.docId), docScore);
				}

				results.clear();

				for (int i=0; i<maxDoc; i++) {
					// skip deleted documents
					if (liveDocs != null && !liveDocs.get(i)) {
						continue;
					}

					boolean addToResult = dateSearchResults == null || dateSearchResults.contains(i, !searchEngineSearch);

					if (addToResult) {
						int numRecords = -1;
						doc = reader.document(i);
						if (doc != null) {
							numRecordsStr = doc.get("numRecords");
							if (numRecordsStr != null && numRecordsStr.length() > 0) {
								try {
									numRecords = Integer.parseInt(numRecordsStr);
								} catch (Throwable t) {
									log.error("Faild to parse numRecords " + numRecordsStr, t);
								}
							}	
							docScore = (DocScore) map.get(String.valueOf(i));
							String searchString;
							float score;
							long freq;
							if (docScore == null) {
								searchString = "";
								score = 1.0F;
								freq = numRecords;
								docId = i;
							} else {
								searchString = docScore.searchString;
								score = docScore.score;
								freq = numRecords - docScore.frequency;
								docId = docScore.docId;
							}

							if (freq > 0) {
								DocScore docScoreComp = new DocScore(searchString, segmentId, docId, score, freq, -1);
								LogSearchResult result = createLogSearchResult(doc, docScoreComp, indexInfo.indexDate, dsNamesMap, 
										resultsOverTime, lbm, searchEngineSearch, ds, searchTermType, lastWindow,
										segmentId, lastLogSearchResult, results, storedTimeZone, lbmTimeZone);					
								if (result != null) {
									if (!searchEngineSearch || !DefaultSearcher.this.lsq.isGetOverTimeResults()) {
										currResults++;
										resultSet.add(result);
									}

									lastLogSearchResult = result;
								}
							}
						}
					}

				}

				if (searchEngineSearch && DefaultSearcher.this.lsq.isGetOverTimeResults()) {
					resultSet.addAll(resultsOverTime.values());
				}

			} catch (IOException e) {
				// A failure while walking the reader is logged, and the results collected so far
				// stand.
				log.error("Failed to get max doc for " + (lbm != null?lbm.getName():"NA"), e);
			}

			complementaryResultSetUpdated = true;

			return true;
		}

		public void updateDateSearchDataRefs() {
		}
		
		/**
		 * Marks the collector complete and converts hits or complements, then streams them to the
		 * updater.
		 */
		public void updateResults() {
			searchCompleted = true;

			if (isNot) {
				if (updateComplementaryResultSet()) {
					streamResults();
				}
			} else {
				if (updateResultSet()) {
					streamResults();
				}
			}

		}

		/**
		 * Progress as a fraction from 0 to 1 of documents passed.
		 */
		public double getSearchPosition() {
			if (searchCompleted) {
				return 1.0;
			} else if (maxDoc > 0) {
				return ((double)currDoc)/((double)maxDoc);
			} else {
				return 0.0;
			}
		}

		/**
		 * Pushes the current results, merged into one grouped result with index timestamps and
		 * cache bounds, to the query's updater when lower-level updates are allowed and there is
		 * something to send.
		 */
		protected void streamResults() {

			if (DefaultSearcher.this.lsq.getUpdater() != null && DefaultSearcher.this.lsq.isAllowLowerLevelUpdate() && resultSet != null) {
				int numResults = resultSet.size(); 
				if (numResults > 0) {
					
					DocScores docScores = new DocScores(lbm.getId());

					if (DefaultSearcher.this.lsq.isKeepDocScoresList() && results != null) {
						if (DefaultSearcher.this.LIMIT_RECORDS_TO_SEARCH_RESULTS || searchString != null && !searchString.equals("*")) {
							docScores = new DocScores(lbm.getId(), results);
						}
					}
					
					List<LogSearchResult> list = new ArrayList(resultSet);

					long freq = 0;
					if (list.size() == 1) {
						freq = list.get(0).getSearchTermFrequency();
					}

					list = mergeLogSearchResults(list);
					LogSearchResults results = new LogSearchResults();
					results.setLastIndexed(indexInfo.lastIndexed);
					results.setCreatedIndexed(indexInfo.indexCreated);
					results.setList(list);
					results.setDocScores(docScores);
					results.setSearchState(searchState);

					updateLogSearchResults(results);
					
					DefaultSearcher.this.lsq.getUpdater().update(results);
				}
			}
		}

		protected void updateDocScores(DocScores docScores) {

		}

		public boolean hasError() {
			return error;
		}

		public void updateError(String message) {
			error = true;
			this.message = message;
		}

		public String getMessage() {
			return this.message;
		}

		protected void clear() {
			resultSet.clear();
			error = false;
			message = null;
		}
	
		/**
		 * Requiring in-order delivery keeps document ids rising within a segment, which the range
		 * merging of doc scores and the max-reference skipping rely on.
		 */
		@Override
		public boolean acceptsDocsOutOfOrder() {
			return false;
		}

		/**
		 * Each segment reader's docBase is kept so collected ids can be made global.
		 */
		@Override
		public void setNextReader(AtomicReaderContext ctx) throws IOException {
			if (ctx != null) {
				docBase = ctx.docBase;
			}
		}

		@Override
		public void setScorer(Scorer score) throws IOException {
		
		}
		
		public boolean isCanceled() {
			return isCancel;
		}
		
		/**
		 * The result set and the score list are copied for each clone. Other reference fields,
		 * such as the buckets, the name map and the last window, stay shared with the original
		 * under Object.clone.
		 */
		@Override
		public Object clone() {
			DefaultHitCollector result = null;
			try {
				result = (DefaultHitCollector) super.clone();
				result.resultSet =  new HashSet(resultSet);
				result.results = new ArrayList(results);
				result.dateSearchResults = dateSearchResults;
				result.searcher = searcher;
			} catch (CloneNotSupportedException e) {
				log.error("Failed to clone DefaultHitCollector", e);
			}
			return result;
		}

				
		public boolean isUpdateDocIdsSet() {
			return updateDocIdsSet;
		}

		/**
		 * Entering or leaving date mode also marks the date search as run. Date results are
		 * created once, carrying the query's range and steps.
		 */
		public void setUpdateDocIdsSet(boolean updateDocIdsSet) {
			this.updateDocIdsSet = updateDocIdsSet;
			this.dateSearchExecuted = true;
			if (dateSearchResults == null) {
				dateSearchResults = new DateSearchResults();
				if (DefaultSearcher.this.lsq != null) {
					dateSearchResults.setQueryStartTime(DefaultSearcher.this.lsq.getStartTime());
					dateSearchResults.setQueryEndTime(DefaultSearcher.this.lsq.getEndTime());
					dateSearchResults.setSteps(DefaultSearcher.this.lsq.getSteps());
				}
			}
		}

		public void setUpdateMarginalDocIdsSet(boolean updateMarginalDocIdsSet) {
			this.updateMarginalDocIdsSet = updateMarginalDocIdsSet;
		}
		
		public void setUseForMarginalDocs(boolean useForMarginal) {
			if (dateSearchResults != null) {
				dateSearchResults.setUseForMarginal(useForMarginal);
			}
		}

		public String getMinDateStr() {
			return minDateStr;
		}

		public void setMinDateStr(String minDateStr) {
			this.minDateStr = minDateStr;
		}

		public void setMaxDateStr(String maxDateStr) {
			this.maxDateStr = maxDateStr;
			if (maxDateStr != null && maxDateStr.length() > 0) {
				maxDate = Long.parseLong(maxDateStr);
			}
		}
		
		public String getSegmentId() {
			return segmentId;
		}

		public void setSegmentId(String segmentId) {
			this.segmentId = segmentId;
		}

		public DateSearchResults getDateSearchResults() {
			return dateSearchResults;
		}

		public void setDateSearchResults(DateSearchResults dateSearchResults) {
			this.dateSearchResults = dateSearchResults;
		}

		public TimeZone getStoredTimeZone() {
			return storedTimeZone;
		}

		public void setStoredTimeZone(TimeZone storedTimeZone) {
			this.storedTimeZone = storedTimeZone;
		}

		public TimeZone getLbmTimeZone() {
			return lbmTimeZone;
		}

		public void setLbmTimeZone(TimeZone lbmTimeZone) {
			this.lbmTimeZone = lbmTimeZone;
		}

		public boolean isDateSearchExecuted() {
			return dateSearchExecuted;
		}

		public void setDateSearchExecuted(boolean dateSearchExecuted) {
			this.dateSearchExecuted = dateSearchExecuted;
		}

		public boolean isRefKeySearch() {
			return isRefKeySearch;
		}

		public void setRefKeySearch(boolean isRefKeySearch) {
			this.isRefKeySearch = isRefKeySearch;
		}

		/**
		 * The base collector has no segment restriction: it always reports null and ignores new
		 * sets.
		 */
		public HashSet getSegmentsToUse() {
			return null;
		}

		public void setSegmentsToUse(HashSet segmentsToUse) {
		}

		public SearchState getSearchState() {
			return searchState;
		}

		public void setSearchState(SearchState searchState) {
			this.searchState = searchState;
		}

		public boolean isUpdateMinDocIdForDateSearch() {
			return updateMinDocIdForDateSearch;
		}

		public void setUpdateMinDocIdForDateSearch(
				boolean updateMinDocIdForDateSearch) {
			this.updateMinDocIdForDateSearch = updateMinDocIdForDateSearch;
		}
		
		/**
		 * Rebuilds this collector's query from the kept original term with the given IP-splitting
		 * and null-search options, choosing builders like the leaf search does. Without a kept
		 * term it returns null.
		 */
		public Query getUpdatedQuery(boolean splitIpTokens, boolean createNonOptimizedNullSearch) throws Exception {
			if (searchTermWrapper == null) {
				return null;
			}

			SearchTerm searchTerm = searchTermWrapper.searchTerm;

			searchTerm = (SearchTerm) searchTerm.clone();
			int[] columns = searchTerm.getColumns();
			boolean isNot = searchTerm.isNot();
			boolean exactMatch = searchTerm.isExactMatch();
			int opType = searchTerm.getOpType();
			boolean isBoolean = searchTerm.isBoolean();

			searchTerm.setForceIpTokensSplit(splitIpTokens);
			searchTerm.setForceUseNonOptimizeNullSearch(createNonOptimizedNullSearch);
			searchTerm = DefaultSearcherHelper.createLuceneSearchTerm(searchTerm, searchEngineSearch);

			String searchString = searchTerm != null?SearchTermConverter.getFormattedTerm(searchTerm):null;
			
			DateSearchResults dateSearchResults = searchTermWrapper.dateSearchResults;
			
			QueryParser parser = new QueryParser(Version.LUCENE_40, "contents", new WhitespaceAnalyzer(Version.LUCENE_40));
			DefaultSearcherHelper.QueryWrapper queryWrapper = null;
			Query query = parser.parse(searchString);

			if (SearchTerm.isNumericalOpType(opType) && !isBoolean && !isNot) {
				queryWrapper = DefaultSearcherHelper.createNumericalQuery("contents", searchString, opType, lbm.getRecordMask(), columns, isNot, exactMatch, dateSearchResults);
			} else if (query instanceof TermQuery) {
				queryWrapper = DefaultSearcherHelper.createRecordQueryFromTermQuery((TermQuery) query, lbm.getRecordMask(), columns, isNot, exactMatch, dateSearchResults, true);
			} else if (query instanceof BooleanQuery) {
				queryWrapper = DefaultSearcherHelper.createBooleanRecordQuery((BooleanQuery) query, lbm.getRecordMask(), columns, false, exactMatch, dateSearchResults);
			} else if (query instanceof PrefixQuery) {
				queryWrapper = DefaultSearcherHelper.createPrefixRecordQueryFromPrefixQuery((PrefixQuery) query, lbm.getRecordMask(), columns, isNot, dateSearchResults);
			} else if (query instanceof WildcardQuery) {
				queryWrapper = DefaultSearcherHelper.createWildcardRecordQueryFromWildcardQuery((WildcardQuery) query, lbm.getRecordMask(), columns, isNot, dateSearchResults);
			} else if (query instanceof PhraseQuery) {
				queryWrapper = DefaultSearcherHelper.createRecordPhraseQueryFromPhraseQuery((PhraseQuery) query, lbm.getRecordMask(), columns, false, exactMatch, dateSearchResults);								
			}

			if (queryWrapper != null) {
				query = queryWrapper.getQuery();				
			}

			return query;
		}

		public Query getSplitIpQuery() {
			return splitIpQuery;
		}

		public void setSplitIpQuery(Query splitIpQuery) {
			this.splitIpQuery = splitIpQuery;
		}

		public ScorerTimeRangeFilter getScorerTimeRangeFilter() {
			return scorerTimeRangeFilter;
		}
		
		public void setScorerTimeRangeFilter(ScorerTimeRangeFilter scorerTimeRangeFilter) {
			this.scorerTimeRangeFilter = scorerTimeRangeFilter;
		}

		public SearchTermWrapper getSearchTermWrapper() {
			return searchTermWrapper;
		}

		public void setSearchTermWrapper(SearchTermWrapper searchTermWrapper) {
			this.searchTermWrapper = searchTermWrapper;
		}
		
		public boolean isUpdateErrorOnIOFailure() {
			return updateErrorOnIOFailure;
		}

		public void setUpdateErrorOnIOFailure(boolean updateErrorOnIOFailure) {
			this.updateErrorOnIOFailure = updateErrorOnIOFailure;
		}
	}
	
	/**
	 * Parent collector for a multi-segment index: it has no searcher of its own and keeps one
	 * child collector per segment id. Setters pass settings on to every child, and results are
	 * pooled from the children.
	 */
	public class MultiSegmentDefaultHitCollector extends DefaultHitCollector {
		HashMap<String, DefaultHitCollector> defaultHitCollectors = new HashMap<String, DefaultHitCollector>();
		protected HashSet segmentsToUse = null;
		
		public MultiSegmentDefaultHitCollector(Set resultSet, MultiSegmentIndexSearcher searcher, IndexInfo indexInfo, LinearBrowsingManager lbm,
				boolean searchEngineSearch, LinearDataSource ds, int searchTermType, String searchString, boolean isNot){
			super(resultSet, null, indexInfo, lbm, searchEngineSearch, ds, searchTermType, searchString, isNot);
			SegmentIndexSearcher[] searchers = searcher.getIndexSearchers();
			if(searchers != null){
				for(int i = 0; i < searchers.length; i++){
					DefaultHitCollector collector = new DefaultHitCollector(new HashSet(), searchers[i], indexInfo, lbm, searchEngineSearch, ds, searchTermType, searchString, isNot);
					addDefaultHitCollector(searchers[i].getSegmentId(), collector);
				}
			}
		}

		/**
		 * Falls back to the parent's own searcher, which is null, when the segment is unknown.
		 */
		protected IndexSearcherWrapper getSearcher(String segmentId){
			DefaultHitCollector collector = defaultHitCollectors.get(segmentId);
			if(collector != null){
				return collector.searcher;
			}
			return searcher;
		}
		
		/**
		 * Each child converts its own hits, and the parent pools every child's results.
		 */
		protected boolean updateResultSet(){
			Iterator it = defaultHitCollectors.values().iterator();
			while(it.hasNext()){
				DefaultHitCollector collector = (DefaultHitCollector) it.next();
				collector.updateResultSet();
				this.resultSet.addAll(collector.resultSet);
			}
			return true;
		}
		
		protected boolean updateComplementaryResultSet(){
			Iterator it = defaultHitCollectors.values().iterator();
			while(it.hasNext()){
				DefaultHitCollector collector = (DefaultHitCollector) it.next();
				collector.updateComplementaryResultSet();
				this.resultSet.addAll(collector.resultSet);
			}
			return true;
		}
		
		// Drops or trims doc scores that fall before each segment's minimum date-search doc
		protected void updateDocScores(DocScores docScores){
			if(docScores != null && cacheResults != null){
				boolean docScoresUpdated = false;
				List<DocScore> docScoresList = docScores.getDocScoresList();
				List<DocScore> docScoresUpdatedList = new ArrayList<DocScore>();
				if(docScoresList != null && docScoresList.size() > 0){
					for(int i = 0; i < docScoresList.size(); i++){
						DocScore docScore = docScoresList.get(i);
						String segmentId = docScore.getSegmentId();
						if(segmentId != null){
							DefaultHitCollector collector = getDefaultHitCollector(segmentId);
							DocScore collectorMinDocScore = collector != null ? collector.minDocForDateSearch : null;
							if(collector != null && collectorMinDocScore != null && collectorMinDocScore.docId != -1){
								if (docScore instanceof DocScoreRange) {
									DocScoreRange docScoreRange = (DocScoreRange) docScore;
									if(docScoreRange.getFromDocId() < collectorMinDocScore.docId){
										if(docScoreRange.getToDocId() < collectorMinDocScore.docId){
											docScoresUpdated = true;
											continue;
										} else {
											docScoresUpdated = true;
											docScoreRange.setTo(collectorMinDocScore);
										}
									}
								} else {
									if(docScore.getDocId() == collectorMinDocScore.docId){
										docScoresUpdated = true;
										continue;
									}
								}
							}
						}
						docScoresUpdatedList.add(docScore);
					}
				}
				if(docScoresUpdated){
					docScores.setDocScoresList(docScoresUpdatedList);
				}
			}
		}
		
		/**
		 * Each call starts fresh multi-segment date results carrying the query's range and steps,
		 * and passes the mode to every child.
		 */
		public void setUpdateDocIdsSet(boolean updateDocIdsSet) {
			this.updateDocIdsSet = updateDocIdsSet;
			dateSearchResults = new MultiSegmentDateSearchResults();
			if(lsq != null){
				dateSearchResults.setQueryStartTime(lsq.getStartTime());
				dateSearchResults.setQueryEndTime(lsq.getEndTime());
				dateSearchResults.setSteps(lsq.getSteps());
			}
			Iterator it = defaultHitCollectors.values().iterator();
			while(it.hasNext()){
				DefaultHitCollector collector = (DefaultHitCollector) it.next();
				collector.setUpdateDocIdsSet(updateDocIdsSet);
			}
		}
		public void setMinDateStr(String minDateStr) {
			super.setMinDateStr(minDateStr);
			Iterator it = defaultHitCollectors.values().iterator();
			while(it.hasNext()){
				DefaultHitCollector collector = (DefaultHitCollector) it.next();
				collector.setMinDateStr(minDateStr);
			}
		}
		public void setUpdateMarginalDocIdsSet(boolean updateMarginalDocIdsSet) {
			this.updateDocIdsSet = updateMarginalDocIdsSet;
			Iterator it = defaultHitCollectors.values().iterator();
			while(it.hasNext()){
				DefaultHitCollector collector = (DefaultHitCollector) it.next();
				collector.setUpdateMarginalDocIdsSet(updateMarginalDocIdsSet);
			}
		}
		public void setUseForMarginalDocs(boolean useForMarginalDocs) {
			super.setUseForMarginalDocs(useForMarginalDocs);
			Iterator it = defaultHitCollectors.values().iterator();
			while(it.hasNext()){
				DefaultHitCollector collector = (DefaultHitCollector) it.next();
				collector.setUseForMarginalDocs(useForMarginalDocs);
			}
		}
		/**
		 * Rebuilds the segment restriction from the clones, counting only those in date mode or
		 * with a completed search.
		 */
		public void merge(DefaultHitCollector[] hitCollectors) {
			segmentsToUse = null;
			if(hitCollectors != null && hitCollectors.length > 0){
				for(int i = 0; i < hitCollectors.length; i++){
					if(hitCollectors[i].updateDocIdsSet || hitCollectors[i].searchCompleted){
						addResults(hitCollectors[i]);
					}
				}
			}
		}
		/**
		 * In date mode only segments with date matches are attached, and those segment ids become
		 * the restriction for the hit search that follows.
		 */
		public void addResults(DefaultHitCollector dhc){
			String segmentId = dhc.segmentId;
			DateSearchResults segmentDateSearchResults = dhc.dateSearchResults;
			if(updateDocIdsSet){
				if(dateSearchResults != null && segmentDateSearchResults != null && !segmentDateSearchResults.isEmpty()){
					dateSearchResults.addDateSearchResults(segmentId, segmentDateSearchResults);
					if(segmentsToUse == null){
						segmentsToUse = new HashSet();
					}
					segmentsToUse.add(segmentId);
				}
			} else {
				this.results.addAll(dhc.results);
			}
		}
		
		public DefaultHitCollector getDefaultHitCollector(String segmentId) {
			return defaultHitCollectors.get(segmentId);
		}
		public void addDefaultHitCollector(String segmentId, DefaultHitCollector collector) {
			defaultHitCollectors.put(segmentId, collector);
		}

		/**
		 * Averages child progress over all children, with children outside the restriction
		 * counting as 0, and returns a percentage. For example, four children with 0.5 and 1.0 in
		 * the restricted set give (1.5 / 4) × 100 = 37.5.
		 */
		public double getSearchPosition(){
			Iterator it = defaultHitCollectors.values().iterator();
			double pos = 0;
			double count = 0;
			while(it.hasNext()){
				DefaultHitCollector collector = (DefaultHitCollector) it.next();
				String segmentId = collector.getSegmentId();
				if(segmentsToUse == null || segmentsToUse.contains(segmentId)){
					pos += collector.getSearchPosition();
				}
				count++;
			}
			return (pos/count*100);
		}

		/**
		 * Starts from the current bounds and widens them with each child's minimum and maximum.
		 * The max doc and segment stay -1 and null unless some child's maximum goes past the
		 * current maximum.
		 */
		public void updateDateSearchDataRefs() {
			Iterator it = defaultHitCollectors.values().iterator();
			StoreDataReference min = DefaultSearcher.this.minDataRef;
			StoreDataReference max = DefaultSearcher.this.maxDataRef;
			int maxDocId = -1;
			String maxSegmentId = null;
			while(it.hasNext()){
				DefaultHitCollector collector = (DefaultHitCollector) it.next();
				if(collector.minDateSearchDataRef != null && (min  == null || dsComp.compare(collector.minDateSearchDataRef, min) < 0)){
					min = collector.minDateSearchDataRef;
				}
				if(collector.maxDateSearchDataRef != null && (max  == null || dsComp.compare(collector.maxDateSearchDataRef, max) > 0)){
					max = collector.maxDateSearchDataRef;
					maxDocId = collector.maxDateSearchDataRefDocId;
					maxSegmentId = collector.segmentId;
				}
			}
			DefaultSearcher.this.minDataRef = min;
			DefaultSearcher.this.maxDataRef = max;
			DefaultSearcher.this.maxDataRefDocId = maxDocId;
			DefaultSearcher.this.maxDataRefSegmentId = maxSegmentId;
		}

		public void setRefKeySearch(boolean isRefKeySearch) {
			super.setRefKeySearch(isRefKeySearch);
			Iterator it = defaultHitCollectors.values().iterator();
			while(it.hasNext()){
				DefaultHitCollector collector = (DefaultHitCollector) it.next();
				collector.setRefKeySearch(isRefKeySearch);
			}
		}

		public void setUpdateErrorOnIOFailure(boolean updateErrorOnIOFailure) {
			super.setUpdateErrorOnIOFailure(updateErrorOnIOFailure);
			Iterator it = defaultHitCollectors.values().iterator();
			while(it.hasNext()){
				DefaultHitCollector collector = (DefaultHitCollector) it.next();
				collector.setUpdateErrorOnIOFailure(updateErrorOnIOFailure);
			}
		}

		public HashSet getSegmentsToUse() {
			return segmentsToUse;
		}

		public void setSegmentsToUse(HashSet segmentsToUse) {
			this.segmentsToUse = segmentsToUse;
		}

		public void setUpdateMinDocIdForDateSearch(boolean updateMinDocIdForDateSearch) {
			Iterator it = defaultHitCollectors.values().iterator();
			while(it.hasNext()){
				DefaultHitCollector collector = (DefaultHitCollector) it.next();
				collector.setUpdateMinDocIdForDateSearch(updateMinDocIdForDateSearch);
			}
		}

		/**
		 * Each child gets its own clone of the filter; a clone failure is logged and leaves that
		 * child without a new filter.
		 */
		public void setScorerTimeRangeFilter(ScorerTimeRangeFilter scorerTimeRangeFilter) {
			this.scorerTimeRangeFilter = scorerTimeRangeFilter;
			Iterator it = defaultHitCollectors.values().iterator();
			while(it.hasNext()){
				DefaultHitCollector collector = (DefaultHitCollector) it.next();
				try {
					ScorerTimeRangeFilter scorerTrFilter = (ScorerTimeRangeFilter) scorerTimeRangeFilter.clone();
					if(scorerTrFilter != null){
						collector.setScorerTimeRangeFilter(scorerTrFilter);
					}
				} catch (CloneNotSupportedException e) {
					log.error("Failed to clone scorer time range filter " + scorerTimeRangeFilter, e);
				}
			}
		}
	}

	@Override
	public String getCurrentStatus() {
		return null;
	}

	@Override
	public long getPosition() {
		return 0;
	}

	@Override
	public long getTotalSize() {
		return 0;
	}

	/**
	 * Reports 100 after a search attempt ends, otherwise the active collector's progress, or -1
	 * when no collector exists.
	 */
	@Override
	public double getPrecentPosition() {
		if(complete){
			return 100;
		} else if(collector != null){
			return collector.getSearchPosition();
		}
		return -1;
	}
}
