/*
 * Accumulates the outcome of an index search: the flat array of per-log results, plus maps keyed
 * by log id for results, merged log info, doc scores, search info and index change states.
 * updateLogSearchResults appends incoming results to logsResults and routes each one through
 * updateLogSearchResult into the maps. Readers poll progress with getDiffUpdateResults, which
 * hands back only the entries added since the last point they saw. waitForUpdateResults blocks on
 * listenersLock until setComplete wakes it or the timeout passes. cloneBasic builds a light copy
 * that keeps event and log counts instead of full maps, and the count getters switch on that basic
 * flag.
 */
package zalmerio.eye.search.common;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

import zalmerio.eye.cloud.XplgNode;
import zalmerio.eye.data.index.SearchResult;
import zalmerio.eye.data.index.adapters.defaultadapter.DocScores;
import zalmerio.eye.data.index.adapters.defaultadapter.LogSearchInfo;
import zalmerio.eye.data.index.adapters.defaultadapter.LogSearchResult;
import zalmerio.eye.search.SearchResultLogInfo;

public class IndexSearchResults implements Cloneable, Serializable {
    private static final long serialVersionUID = 6742632222314587608L;
    /**
     * Per-log index change codes stored in logsIndexChanged; a log with no entry reads as
     * INDEX_UNKNOWN_CHANGE.
     */
    public static final int INDEX_UNKNOWN_CHANGE = 0;
    public static final int INDEX_CHANGE = 1;
    public static final int INDEX_REINDEX = 2;
    public static final int INDEX_NOT_CHANGED = 3;

    /**
     * updateLogSearchResults builds a new, longer array and swaps it in rather than writing into
     * the current one, so the diff and index methods can address entries by position.
     */
    protected LogSearchResult[] logsResults = new LogSearchResult[0];

    // log id key and value is search result or list of search results
    protected HashMap logsToResults = new HashMap();
    // log id key and value is log info
    protected HashMap logsToSearchInfo = new HashMap();
    // log id key and value is doc scores
    protected HashMap logsToDocScores = new HashMap();
    // log id key and value is log search info
    protected HashMap logsToLogSearchInfo = new HashMap();

    /**
     * All three stay -1 until updateResultTimes sets start, end and step together.
     */
    protected long resultStartTime = -1;
    protected long resultEndTime = -1;
    protected long resultStep = -1;
    protected long indexStep = -1;
    protected float searchTime = -1;

    protected boolean isRepositoryChanged = true;

    /**
     * Values are Integer codes boxed from the int passed to addLogIndexChanged.
     */
    protected HashMap logsIndexChanged = new HashMap();

    /**
     * Transient, so both lbm id maps are null after deserialization, and hasProxyLogs treats null
     * as having no proxies.
     */
    protected transient HashMap<String, XplgNode> lbmIdsToXplgNodes;
    protected transient HashMap<String, String> lbmIdsToRemoteLbmIds;

    protected boolean isComplete = false;
    /**
     * Monitor shared by waitForUpdateResults and setComplete; it is transient, so readObject
     * recreates it.
     */
    protected transient Object listenersLock = new Object();

    protected Set<String> allSearchedLogIds = new HashSet<String>();

    protected double indexSearchStatusPercentage = 0;

    protected long overflowEndTime = -1;

    // Basic results keep the event and log counts instead of the full result maps
    protected boolean basic;

    /**
     * Read by the count getters only when basic is set; cloneBasic fills it and
     * numberOfLogsMatched, and a negative value reads as 0.
     */
    protected long numberOfEvents = -1;

    protected int numberOfLogsMatched;

    protected boolean ignoreIndexResults = false;

    protected final static transient Logger log = Logger.getLogger(IndexSearchResults.class);

    /**
     * Holds the logsToResults lock across the whole read-modify-write so that concurrent adds for
     * one log id keep every result. The first add stores the result itself, the second wraps both
     * in an ArrayList, and later adds append to it.
     */
    public void addLogsToResult(String logId, SearchResult result) {
        synchronized (logsToResults) {
            Object obj = logsToResults.get(logId);
            if (obj == null) {
                logsToResults.put(logId, result);

            } else {
                List<SearchResult> list = obj instanceof SearchResult ? null : (List<SearchResult>) obj;
                if (list == null) {
                    list = new ArrayList<SearchResult>();
                    list.add((SearchResult) obj);
                    logsToResults.put(logId, list);
                }
                list.add(result);

            }
        }
    }

    /**
     * Returns the stored result, or the first entry of a list; returns null when the log id is
     * absent or its list is empty.
     */
    public SearchResult getSearchResult(String logId) {
        synchronized (logsToResults) {
            Object obj = logsToResults.get(logId);
            if (obj instanceof SearchResult)
                return (SearchResult) obj;
            if (obj instanceof List && ((List) obj).size() > 0)
                return (SearchResult) ((List) obj).get(0);
        }
        return null;
    }

    /**
     * Info for a log id already present is merged into the existing object rather than replacing
     * it, so repeated batches for one log accumulate.
     */
    public void addLogInfo(SearchResultLogInfo logInfo) {
        String logId = logInfo.getLogId();
        synchronized (logsToSearchInfo) {
            SearchResultLogInfo currLogInfo = (SearchResultLogInfo) logsToSearchInfo.get(logId);
            if (currLogInfo != null) {
                currLogInfo.merge(logInfo);
            } else {
                logsToSearchInfo.put(logId, logInfo);
            }
        }
    }

    public SearchResultLogInfo getLogInfo(String logId) {
        return (SearchResultLogInfo) logsToSearchInfo.get(logId);
    }

    /**
     * The first scores seen for a log id are stored, and later ones are folded into that same
     * object through addDocScores.
     */
    public void addLogDocScores(DocScores docScores) {
        synchronized (logsToDocScores) {
            DocScores logDocScores = (DocScores) logsToDocScores.get(docScores.getLogId());
            if (logDocScores != null) {
                logDocScores.addDocScores(docScores);
            } else {
                logsToDocScores.put(docScores.getLogId(), docScores);
            }
        }
    }

    public DocScores getLogDocScores(String logId) {
        synchronized (logsToDocScores) {
            return (DocScores) logsToDocScores.get(logId);
        }
    }

    /**
     * Later info for the same id replaces the earlier one; nothing is merged.
     */
    public void addLogSearchInfo(LogSearchInfo logSearchInfo) {
        logsToLogSearchInfo.put(logSearchInfo.getId(), logSearchInfo);
    }

    public LogSearchInfo getLogSearchInfo(String logId) {
        return (LogSearchInfo) logsToLogSearchInfo.get(logId);
    }

    public void setLogsResults(LogSearchResult[] logsResults) {
        this.logsResults = logsResults;
    }

    public LogSearchResult[] getLogsResults() {
        return logsResults;
    }

    public long getResultStartTime() {
        return resultStartTime;
    }

    public void setResultStartTime(long resultStartTime) {
        this.resultStartTime = resultStartTime;
    }

    public long getResultEndTime() {
        return resultEndTime;
    }

    public void setResultEndTime(long resultEndTime) {
        this.resultEndTime = resultEndTime;
    }

    public long getResultStep() {
        return resultStep;
    }

    public void setResultStep(long resultStep) {
        this.resultStep = resultStep;
    }

    /**
     * Returns the live map; this class's own methods synchronize on this map object when they
     * touch it.
     */
    public HashMap getLogsToResults() {
        return logsToResults;
    }

    public void setLogsToResults(HashMap logsToResults) {
        this.logsToResults = logsToResults;
    }

    public HashMap getLogsToSearchInfo() {
        return logsToSearchInfo;
    }

    public void setLogsToSearchInfo(HashMap logsToSearchInfo) {
        this.logsToSearchInfo = logsToSearchInfo;
    }

    public HashMap getLogsToDocScores() {
        return logsToDocScores;
    }

    public void setLogsToDocScores(HashMap logsToDocScores) {
        this.logsToDocScores = logsToDocScores;
    }

    public HashMap getLogsToLogSearchInfo() {
        return logsToLogSearchInfo;
    }

    public void setLogsToLogSearchInfo(HashMap logsToLogSearchInfo) {
        this.logsToLogSearchInfo = logsToLogSearchInfo;
    }

    public void updateLogSearchResults(SearchDataIndexResult[] searchResults, long startTime, long endTime, long steps) {
        updateLogSearchResults(searchResults);
        updateResultTimes(startTime, endTime, steps);
    }

    /**
     * Sizes a new array for the old entries plus the incoming ones, copies the old entries,
     * appends each non-null LogSearchResult, then trims the array. Example: 4 existing and 3
     * incoming with one null give a 7-slot array trimmed to 6.
     */
    public void updateLogSearchResults(SearchDataIndexResult[] searchResults) {
        if (searchResults != null && searchResults.length > 0) {
            LogSearchResult[] newLogResults = null;

            int currentResultsLen = logsResults == null ? 0 : logsResults.length;
            if (logsResults == null) {
                newLogResults = new LogSearchResult[searchResults.length];
            } else {
                newLogResults = new LogSearchResult[logsResults.length + searchResults.length];
            }
            if (logsResults != null && logsResults.length > 0) {
                System.arraycopy(logsResults, 0, newLogResults, 0, logsResults.length);
            }
            int added = 0;
            for (int i = 0; i < searchResults.length; i++) {
                if (searchResults[i].getLogSearchResult() != null) {
                    newLogResults[currentResultsLen + added++] = searchResults[i].getLogSearchResult();
                }
            }
            if (added < searchResults.length) {
                newLogResults = Arrays.copyOf(newLogResults, currentResultsLen + added);
            }
            // Every entry goes through here, including those without a LogSearchResult, so their
            // log info, doc scores and search info are still recorded.
            for (int i = 0; i < searchResults.length; i++) {
                updateLogSearchResult(searchResults[i]);
            }
            // Assigned last, after every entry has gone through updateLogSearchResult.
            logsResults = newLogResults;
        }
    }

    public void updateResultTimes(long startTime, long endTime, long steps) {
        setResultStartTime(startTime);
        setResultEndTime(endTime);
        setResultStep(steps);
    }

    /**
     * The log id comes from the LogSearchResult when present, and otherwise from the log info;
     * with neither, nothing goes into logsToResults. With only log info, a null result is added
     * under that id, which still registers the id as a key counted by getLogsIds and
     * getNumberOfLogsMatched.
     */
    public void updateLogSearchResult(SearchDataIndexResult searchResult) {
        String logId = null;

        if (searchResult.getLogInfo() != null) {
            addLogInfo(searchResult.getLogInfo());
            logId = searchResult.getLogInfo().getLogId();
        }
        if (searchResult.getDocScores() != null) {
            addLogDocScores(searchResult.getDocScores());
        }
        if (searchResult.getLogSearchInfo() != null) {
            addLogSearchInfo(searchResult.getLogSearchInfo());
        }
        if (searchResult.getLogSearchResult() != null) {
            logId = searchResult.getLogSearchResult().getLogId();
        }
        if (logId != null) {
            addLogsToResult(logId, (SearchResult) searchResult.getLogSearchResult());
        }

    }

    /**
     * Copies the keys under the lock, so callers can use the array without holding it.
     */
    public String[] getLogsIds() {
        synchronized (logsToResults) {
            Collection col = logsToResults.keySet();
            return (String[]) col.toArray(new String[col.size()]);
        }

    }

    /**
     * Basic copies report their stored count, with negatives reading as 0; full results count the
     * log ids held in logsToResults.
     */
    public int getNumberOfLogsMatched() {
        if (isBasic()) {
            if (numberOfLogsMatched >= 0)
                return numberOfLogsMatched;
            return 0;
        }
        return logsToResults.size();
    }

    public long getNumberOfEventsMatched() {
        if (isBasic()) {
            if (numberOfEvents >= 0)
                return numberOfEvents;
            return 0;
        }
        // Full results sum the frequencies over logsResults through IndexResultsUtil.
        return IndexResultsUtil.getNumberOfEventsMatched(Arrays.asList(logsResults));
    }

    /**
     * Always computed from logsResults, even for basic copies, which keep their cloned result
     * array.
     */
    public long getNumberOfEventsMatchedBySource(String source) {
        return IndexResultsUtil.getNumberOfEventsMatched(Arrays.asList(logsResults), source);
    }

    /**
     * Shallow copy: the clone shares the same arrays, maps and set as this object.
     */
    @Override
    public Object clone() {
        IndexSearchResults results = null;
        try {
            results = (IndexSearchResults) super.clone();
        } catch (CloneNotSupportedException e) {
            log.error("Failed to clone index search results", e);
        }
        return results;
    }

    public boolean hasProxyLogs() {
        return lbmIdsToXplgNodes != null && lbmIdsToXplgNodes.size() > 0;
    }

    public float getSearchTime() {
        return searchTime;
    }

    public void setSearchTime(float searchTime) {
        this.searchTime = searchTime;
    }

    public boolean isRepositoryChanged() {
        return isRepositoryChanged;
    }

    public void setRepositoryChanged(boolean isRepositoryChanged) {
        this.isRepositoryChanged = isRepositoryChanged;
    }

    public long getIndexStep() {
        return indexStep;
    }

    public void setIndexStep(long indexStep) {
        this.indexStep = indexStep;
    }

    /**
     * The readers below compare state against the INDEX_ constants.
     */
    public void addLogIndexChanged(String logId, int state) {
        logsIndexChanged.put(logId, state);
    }

    /**
     * A missing entry or a null map gives INDEX_UNKNOWN_CHANGE.
     */
    public int getLogIndexChangedState(String logId) {
        Integer integer = logsIndexChanged == null ? null : (Integer) logsIndexChanged.get(logId);
        return integer == null ? INDEX_UNKNOWN_CHANGE : integer.intValue();
    }

    public boolean isLogIndexChanged(String logId) {
        return getLogIndexChangedState(logId) == INDEX_CHANGE;
    }

    public boolean isLogReindex(String logId) {
        return getLogIndexChangedState(logId) == INDEX_REINDEX;
    }

    public boolean isLogIndexNotChanged(String logId) {
        return getLogIndexChangedState(logId) == INDEX_NOT_CHANGED;
    }

    public HashMap getLogsIndexChanged() {
        return logsIndexChanged;
    }

    public void setLogsIndexChanged(HashMap logsIndexChanged) {
        this.logsIndexChanged = logsIndexChanged;
    }

    public HashMap<String, XplgNode> getLbmIdsToXplgNodes() {
        return lbmIdsToXplgNodes;
    }

    public void setLbmIdsToXplgNodes(HashMap<String, XplgNode> lbmIdsToXplgNodes) {
        this.lbmIdsToXplgNodes = lbmIdsToXplgNodes;
    }

    public HashMap<String, String> getLbmIdsToRemoteLbmIds() {
        return lbmIdsToRemoteLbmIds;
    }

    public void setLbmIdsToRemoteLbmIds(HashMap<String, String> lbmIdsToRemoteLbmIds) {
        this.lbmIdsToRemoteLbmIds = lbmIdsToRemoteLbmIds;
    }

    public boolean isComplete() {
        return isComplete;
    }

    /**
     * Wakes every thread blocked in waitForUpdateResults so it can return its diff at once.
     */
    public void setComplete(boolean isComplete) {
        this.isComplete = isComplete;
        synchronized (listenersLock) {
            listenersLock.notifyAll();
        }
    }

    public Set<String> getAllSearchedLogIds() {
        return allSearchedLogIds;
    }

    public void setAllSearchedLogIds(Set<String> allSearchedLogIds) {
        this.allSearchedLogIds = allSearchedLogIds;
    }

    public void addSearchedLogId(String logId) {
        allSearchedLogIds.add(logId);
    }

    /**
     * Returns the results from position index onward. An index of 0 or less returns the live array
     * itself, and an index at or past the end returns null. Example: 5 results and index 2 give a
     * new 3-element array.
     */
    public LogSearchResult[] getLogSearchResultsByIndex(int index) {
        LogSearchResult[] results = logsResults;
        if (index <= 0) {
            return results;
        }
        if (index < results.length) {
            LogSearchResult[] tmp = new LogSearchResult[results.length - index];
            System.arraycopy(results, index, tmp, 0, results.length - index);
            return tmp;
        }
        return null;
    }

    /**
     * Waits at most timeWait ms unless already complete, then returns the diff whether it was
     * woken or timed out. A timeWait of 0 waits until notified, as Object.wait does.
     */
    public IndexSearchResultsDiff waitForUpdateResults(long timeWait, IndexSearchResultsDiff previousDiff) throws Exception {
        synchronized (listenersLock) {
            if (!isComplete()) {
                listenersLock.wait(timeWait);
            }
        }
        return getDiffUpdateResults(previousDiff);
    }

    /**
     * Reuses previousDiff when given, so its last point carries over between polls. Example: a
     * last point of 3 with 5 current results returns entries 3 and 4 and moves the last point to
     * 5; with no growth the results are null. At last point 0 the live array is passed on without
     * a copy.
     */
    public IndexSearchResultsDiff getDiffUpdateResults(IndexSearchResultsDiff previousDiff) {
        IndexSearchResultsDiff result = previousDiff;
        if (result == null) {
            result = new IndexSearchResultsDiff();
        }
        result.setComplete(isComplete());

        // Read once, so the length check, the copy and the new last point all use the same array
        // even if an update swaps in a new one meanwhile.
        LogSearchResult[] currResults = logsResults;

        if (currResults.length > result.getLastPoint()) {
            if (result.getLastPoint() == 0) {
                result.setResults(currResults);
            } else {
                LogSearchResult[] tmpResults = new LogSearchResult[currResults.length - result.getLastPoint()];
                System.arraycopy(currResults, result.getLastPoint(), tmpResults, 0, tmpResults.length);
                result.setResults(tmpResults);
            }
        } else {
            result.setResults(null);
        }
        result.setLastPoint(currResults.length);
        return result;
    }

    public double getIndexSearchStatusPercentage() {
        return indexSearchStatusPercentage;
    }

    public void setIndexSearchStatusPercentage(double indexSearchStatusPercentage) {
        this.indexSearchStatusPercentage = indexSearchStatusPercentage;
    }

    public long getOverflowEndTime() {
        return overflowEndTime;
    }

    public void setOverflowEndTime(long overflowEndTime) {
        this.overflowEndTime = overflowEndTime;
    }

    /**
     * Rebuilds the transient lock; without it, waitForUpdateResults and setComplete would
     * synchronize on a null monitor and throw.
     */
    private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
        ois.defaultReadObject();
        listenersLock = new Object();

    }

    public boolean isBasic() {
        return basic;
    }

    public void setBasic(boolean basic) {
        this.basic = basic;
    }

    /**
     * Shallow-clones this object, then replaces the detailed maps, the set and the lbm id maps
     * with empty or null values and flags the copy as basic. logsToSearchInfo is not replaced, so
     * the copy and this object hold the same map. Any exception returns this object itself.
     */
    public IndexSearchResults cloneBasic() {
        try {
            IndexSearchResults result = (IndexSearchResults) super.clone();

            result.logsResults = new LogSearchResult[0];
            result.logsToResults = new HashMap();
            result.logsToDocScores = new HashMap();
            result.logsToLogSearchInfo = new HashMap();
            result.logsIndexChanged = new HashMap();
            result.lbmIdsToXplgNodes = null;
            result.lbmIdsToRemoteLbmIds = null;
            result.allSearchedLogIds = new HashSet<>();
            // Taken through this object's getters, so a full source sums its results and a basic
            // source passes on its stored counts.
            result.numberOfEvents = getNumberOfEventsMatched();
            result.numberOfLogsMatched = getNumberOfLogsMatched();
            result.setBasic(true);

            if (logsResults != null) {
                result.logsResults = new LogSearchResult[logsResults.length];
                for (int i = 0; i < logsResults.length; i++) {
                    try {
                        // Each result is cloned with an empty results-over-time list to keep the
                        // copy light, and the original entry is shared if cloning throws. Each
                        // entry is also registered in the fresh logsToResults, so getSearchResult
                        // works on the copy.
                        LogSearchResult clone = (LogSearchResult) logsResults[i].clone();
                        clone.setResultsOverTime(new ArrayList<>());
                        result.logsResults[i] = clone;
                    } catch (Exception e) {
                        result.logsResults[i] = logsResults[i];
                    }
                    result.addLogsToResult(logsResults[i].getLogId(), result.logsResults[i]);
                }
            }
            return result;
        } catch (Exception e) {
            return this;
        }

    }

    public boolean isIgnoreIndexResults() {
        return ignoreIndexResults;
    }

    public void setIgnoreIndexResults(boolean ignoreIndexResults) {
        this.ignoreIndexResults = ignoreIndexResults;
    }

    public long getNumberOfEvents() {
        return numberOfEvents;
    }

    public void setNumberOfEvents(long numberOfEvents) {
        this.numberOfEvents = numberOfEvents;
    }

}
