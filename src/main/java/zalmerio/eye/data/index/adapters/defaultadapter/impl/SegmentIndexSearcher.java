/*
 * Wraps a Lucene IndexSearcher for one index segment of one log, opening it lazily, reporting its
 * document counts and running searches on it. The constructor compares the segment's stored time
 * zone with the log's current one. When they differ, updateQuery shifts startDate range bounds
 * between the two zones before each search. init opens the searcher through DefaultSearcherFactory
 * and records any failure, and close releases the reader and clears the field so a later init
 * opens a new one. search can run one query up to three times over different date result slices of
 * a DefaultHitCollector, then restores the collector's original slice.
 */
package zalmerio.eye.data.index.adapters.defaultadapter.impl;

import java.io.IOException;
import java.util.Date;
import java.util.TimeZone;

import org.apache.log4j.Logger;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermRangeQuery;
import org.apache.lucene.store.AlreadyClosedException;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.Version;

import zalmerio.eye.LogInfo;
import zalmerio.eye.LogsManager;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.index.SearchEngineManager;
import zalmerio.eye.data.index.SearcherWrapper;
import zalmerio.eye.data.index.adapters.IndexAdapter;
import zalmerio.eye.data.index.adapters.defaultadapter.DateSearchResults;
import zalmerio.eye.data.index.adapters.defaultadapter.DefaultIndexer;
import zalmerio.eye.data.index.adapters.defaultadapter.DefaultIndexingHelper;
import zalmerio.eye.data.index.adapters.defaultadapter.DefaultSearcher;
import zalmerio.eye.data.index.adapters.defaultadapter.DefaultSearcherFactory;
import zalmerio.eye.data.index.adapters.defaultadapter.IndexSearcherWrapper;
import zalmerio.eye.data.index.adapters.defaultadapter.ZalmerioDateTools;
import zalmerio.eye.data.index.adapters.defaultadapter.segment.IndexSegmentInfo;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.search.SearchTerm;
import zalmerio.eye.util.search.SearchTermConverter;

public class SegmentIndexSearcher extends IndexSearcherWrapper {
    protected IndexSegmentInfo indexSegmentInfo;
    protected String segmentId;
    protected String lbmId;
    protected boolean useNoLockFactory;
    protected boolean openReaderInReadOnly;
    protected boolean isTemporary = false;

    /**
     * Name of the thread that last ran close; it is set only when a searcher was open at that
     * time.
     */
    protected String closeThread = null;
    /**
     * The stored and log time zones are both non-null only when the segment's stored zone ID
     * differs from the log's zone ID; otherwise both stay null.
     */
    protected TimeZone storedTimeZone = null;
    protected TimeZone lbmTimeZone = null;

    /**
     * Set when init fails to open the searcher. A non-null value also makes the next init open the
     * searcher with the retry flag set.
     */
    protected Exception failureCause = null;
    /**
     * Null until init succeeds and again after close. search copies it to a local first, so a
     * concurrent close cannot clear it in the middle of a search.
     */
    protected IndexSearcher indexSearcher = null;
    protected static final org.apache.log4j.Logger log = org.apache.log4j.Logger
            .getLogger(SegmentIndexSearcher.class);

    
    public SegmentIndexSearcher(IndexSegmentInfo indexSegmentInfo, String lbmId, boolean useNoLockFactory, 
            boolean openReaderInReadOnly) {
        this.indexSegmentInfo = indexSegmentInfo;
        this.segmentId = indexSegmentInfo.getSegmentId();
        this.lbmId = lbmId;
        this.useNoLockFactory = useNoLockFactory;
        this.openReaderInReadOnly = openReaderInReadOnly;
        
        // The stored zone ID comes from the segment info, and the log zone ID comes from
        // LogsManager; a missing LogInfo gives a null log zone ID.
        String storedTimeZoneId = getTimeZoneId();
        LogInfo logInfo = LogsManager.getInstance().getLogInfo(lbmId);
        String lbmTimeZoneId = (logInfo != null ? logInfo.getTimeZone() : null);
        // The reference test covers the same string and the both-null case; the rest detects IDs
        // that differ. For example, "UTC" and "GMT" resolve both zones, while two equal IDs leave
        // both fields null.
        if (lbmTimeZoneId != storedTimeZoneId && 
                (lbmTimeZoneId == null || storedTimeZoneId == null || !lbmTimeZoneId.equals(storedTimeZoneId))) {
            storedTimeZone = DateUtil.getTimeZone(storedTimeZoneId);
            lbmTimeZone = DateUtil.getTimeZone(lbmTimeZoneId);
        } else {
            storedTimeZone = null;
            lbmTimeZone = null;
        }
    }

    public void init() {
        if (indexSearcher == null) {
            synchronized (this) {
                if (indexSearcher == null) {
                    // Double-checked locking means only the first caller that finds no searcher
                    // opens one. inRetry tells the factory whether the previous attempt failed.
                    boolean inRetry = (failureCause != null);
                    failureCause = null;
                    try {
                        indexSearcher = DefaultSearcherFactory.getIndexSearcher(lbmId, segmentId, useNoLockFactory, 
                                openReaderInReadOnly, inRetry);
                    } catch (Exception e) {
                        // An AlreadyClosedException gets one immediate second attempt with the
                        // retry flag forced to true. A failure of that attempt, or any other
                        // exception, is stored in failureCause, and indexSearcher stays null.
                        if (e instanceof AlreadyClosedException) {
                            try {
                                indexSearcher = DefaultSearcherFactory.getIndexSearcher(lbmId, segmentId, useNoLockFactory, 
                                        openReaderInReadOnly, true);
                            } catch (Exception e1) {
                                failureCause = e1;
                            }
                        } else {
                            failureCause = e;
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Fills the wrapper's counts. It first sets the helper's document count with zero deletions;
     * when a searcher is open, the reader's live and deleted counts replace them. A null wrapper
     * is ignored.
     */
    public synchronized void initSearcher(SearcherWrapper wrapper) {
        if (wrapper == null) {
            return;
        }
        IndexSearcher tmp = indexSearcher;
        IndexReader reader = null;
        boolean closeSearcher = false;
        try {
            int numDocs = DefaultIndexingHelper.getNumDocs(lbmId, segmentId);
            wrapper.setNumDeletedDocs(0);
            wrapper.setNumDocs(numDocs);
            if (tmp != null) {
                reader = tmp.getIndexReader();
                try {
                    if (reader != null) {
                        wrapper.setNumDeletedDocs(reader.numDeletedDocs());
                        wrapper.setNumDocs(reader.numDocs());
                    }
                } catch (Exception e) {
                    log.error("Failed to open index " + tmp, e);
                }
            }
        } finally {
            if (tmp != null) {
                if (closeSearcher && reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        log.error("Failed to close index " + tmp, e);
                    }
                }
            }
        }
    }

    @Override
    public void pause() {
    }

    @Override
    public SearchState search(Query query,
            Collector results, boolean updateResults) throws IOException {
        // A failure in updateQuery is rethrown as an IOException that carries only the message.
        try {
            query = updateQuery(query);
        } catch (Exception e) {
            log.error("Failed update query " + query + ", " + indexSearcher, e);
            throw new IOException(e.getMessage());
        }
        // With no open searcher, nothing is searched and the collector receives no hits.
        IndexSearcher searcher = indexSearcher;
        if (searcher != null) {
          // A reader that is still open is held until the search ends, so a close meanwhile
          // waits for it; a reader closed already is searched as before.
          IndexReader searchReader = searcher.getIndexReader();
          boolean readerHeld = searchReader.tryIncRef();
          try {
            boolean splitSearchExecuted = false;
            if (results instanceof DefaultSearcher.DefaultHitCollector) {
                DefaultSearcher.DefaultHitCollector dhc = (DefaultSearcher.DefaultHitCollector) results;
                DateSearchResults dsr = dhc.getDateSearchResults();
                if (dsr != null) {
                    DateSearchResults[] splitSearchDateSearchResults = dsr.getDateSearchResultsForSplitSearch();
                    // A split search runs only when at least two of the first three slices are
                    // present; with one or none, a single search uses the collector's current date
                    // results. For example, slices [a, null, c] give two searches, first with a
                    // and then with c.
                    if (splitSearchDateSearchResults != null && ((splitSearchDateSearchResults[0] != null && splitSearchDateSearchResults[1] != null) ||
                            (splitSearchDateSearchResults[0] != null && splitSearchDateSearchResults[2] != null) ||
                            (splitSearchDateSearchResults[1] != null && splitSearchDateSearchResults[2] != null))) {
                        // Slices run in index order 0, 1, 2 into the same collector, and each one
                        // is first set as the collector's date results.
                        if (splitSearchDateSearchResults[0] != null) {
                            dhc.setDateSearchResults(splitSearchDateSearchResults[0]);
                            searcher.search(query, results);
                        }
                        if (splitSearchDateSearchResults[1] != null) {
                            dhc.setDateSearchResults(splitSearchDateSearchResults[1]);
                            searcher.search(query, results);
                        }
                        if (splitSearchDateSearchResults[2] != null) {
                            dhc.setDateSearchResults(splitSearchDateSearchResults[2]);
                            searcher.search(query, results);
                        }
                        // Restores the original date results, so updateResults and later searches
                        // see the full range again.
                        dhc.setDateSearchResults(dsr);
                        splitSearchExecuted = true;
                    }
                }
            }
            if (!splitSearchExecuted) {
                searcher.search(query, results);
            }
            // updateResults runs once, after every search for this call, and only when the caller
            // asks for it.
            if (updateResults && results instanceof DefaultSearcher.DefaultHitCollector) {
                ((DefaultSearcher.DefaultHitCollector) results).updateResults();
            }
          } finally {
            if (readerHeld) {
              searchReader.decRef();
            }
          }
        }
        // Returns null in every case.
        return null;
    }
    
    /**
     * Rewrites only a TermRangeQuery on the startDate field. Any other query is returned
     * unchanged, and so is every query when the global adapter is not a DefaultIndexer.
     */
    protected Query updateQuery(Query query) throws Exception {
        Query result = query;
        if (query instanceof TermRangeQuery) {
            TermRangeQuery termRangeQuery = (TermRangeQuery) query;
            String field = termRangeQuery.getField();
            if (field != null && field.equals("startDate")) {
                BytesRef lowerTerm = termRangeQuery.getLowerTerm();
                // Each bound is decoded to epoch milliseconds and passed through
                // DateUtil.adjustTimestampToTimezone from the stored zone to the log zone; both
                // zones are null when they match.
                long minTime = ZalmerioDateTools.stringToTime(lowerTerm.utf8ToString());
                minTime = DateUtil.adjustTimestampToTimezone(storedTimeZone, lbmTimeZone, minTime);
                BytesRef upperTerm = termRangeQuery.getUpperTerm();
                long maxTime = ZalmerioDateTools.stringToTime(upperTerm.utf8ToString());
                maxTime = DateUtil.adjustTimestampToTimezone(storedTimeZone, lbmTimeZone, maxTime);
                // The shifted bounds become query text through DateFilter and SearchTermConverter.
                // That text is then parsed with the indexer's analyzer, with startDate as the
                // default field.
                DateFilter dateFilter = new DateFilter();
                dateFilter.setMinDate(new Date(minTime));
                dateFilter.setMaxDate(new Date(maxTime));
                SearchTerm searchTerm = dateFilter.getFilterEntriesAsSearchTerm();
                IndexAdapter adapter = SearchEngineManager.getInstance().getGlobalIndexAdapter();
                if (adapter instanceof DefaultIndexer) {
                    DefaultIndexer defaultIndexer = (DefaultIndexer) adapter;
                    Analyzer analyzer = defaultIndexer.getAnalyzer();
                    QueryParser parser = new QueryParser(Version.LUCENE_40, "startDate", analyzer);
                    String searchString = SearchTermConverter.getFormattedTerm(searchTerm);
                    result = parser.parse(searchString);
                }
            }
        }
        return result;
    }

    @Override
    public IndexReader getIndexReader() {
        // Returns null before init succeeds and after close.
        if (indexSearcher != null) {
            return indexSearcher.getIndexReader();
        }
        return null;
    }
    
    /**
     * Closes the reader, then clears the searcher even if closing fails, so a later init opens a
     * fresh one. A reader held by a running search through tryIncRef stays open until that search
     * releases it.
     */
    public synchronized void close() throws IOException {
        if (indexSearcher != null) {
            closeThread = Thread.currentThread().getName();
            IndexReader reader = indexSearcher.getIndexReader();
            try {
                reader.close();
            } catch (Exception e) {
                log.error("Failed to close index reader for lbm = " + lbmId + ", segment id = " + segmentId, e);
            }
            indexSearcher = null;
        }
    }
    
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        close();
    }
    
    /**
     * Returns null when there is no segment info.
     */
    public String getTimeZoneId() {
        if (indexSegmentInfo != null) {
            return indexSegmentInfo.getTimeZoneId();
        }
        return null;
    }

    public String getSegmentId() {
        return segmentId;
    }

    public void setSegmentId(String segmentId) {
        this.segmentId = segmentId;
    }

    public String getLbmId() {
        return lbmId;
    }

    public void setLbmId(String lbmId) {
        this.lbmId = lbmId;
    }

    public boolean isUseNoLockFactory() {
        return useNoLockFactory;
    }

    public void setUseNoLockFactory(boolean useNoLockFactory) {
        this.useNoLockFactory = useNoLockFactory;
    }

    public boolean isOpenReaderInReadOnly() {
        return openReaderInReadOnly;
    }

    public void setOpenReaderInReadOnly(boolean openReaderInReadOnly) {
        this.openReaderInReadOnly = openReaderInReadOnly;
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

    public IndexSearcher getIndexSearcher() {
        return indexSearcher;
    }

    public void setIndexSearcher(IndexSearcher indexSearcher) {
        this.indexSearcher = indexSearcher;
    }

    public boolean isTemporary() {
        return isTemporary;
    }

    public void setTemporary(boolean isTemporary) {
        this.isTemporary = isTemporary;
    }
    
    public Exception getFailureCause() {
        return failureCause;
    }

    /**
     * True only when no searcher is open and the last init attempt failed; a searcher closed after
     * a successful init does not count as an error.
     */
    public boolean hasError() {
        return (indexSearcher == null && failureCause != null);
    }
}
