/*
 * Holds log search results on top of SearchResults, together with per-log search info keyed by id,
 * a map from log id to that log's own results, a min and max store reference key, doc scores, time
 * bounds and a status code. addResults appends another result set and copies over only search info
 * whose id is not already present. mergeWithSteps instead rebuilds the whole list: it takes the
 * over-time buckets of the single result on each side, merges them by time and then by result
 * through DefaultSearcherHelper, and combines the doc scores. mergeRefs widens the reference key
 * range using the store comparator.
 */
package zalmerio.eye.data.index.adapters.defaultadapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import zalmerio.eye.data.index.SearchResult;
import zalmerio.eye.data.index.SearchResults;
import zalmerio.eye.data.log.store.StoreDataReference;
import zalmerio.eye.data.log.store.StoreDataSourceComparator;

public class LogSearchResults extends SearchResults
{
    private static final long serialVersionUID = 2481150703722876678L;
    /**
     * Null until set; mergeWithSteps adopts the other side's scores while this is still null, or
     * adds them in otherwise.
     */
    protected DocScores docScores = null;
    /**
     * Maps a LogSearchInfo id to the info; adding a second info with the same id replaces the
     * first.
     */
    protected HashMap logsSearchInfo = new HashMap();
    /**
     * Maps a log id to its own LogSearchResults, filled through addLogToSearchResults.
     */
    protected HashMap logsSearchToResults = new HashMap();
    /**
     * Store reference keys bounding the results; either may be null, and mergeRefs only ever moves
     * them outward.
     */
    protected String minRefKey;
    protected String maxRefKey;
    protected int maxRefDocId = -1;
    protected String maxRefSegmentId = null;
    /**
     * Both times start at -1 until a caller sets them.
     */
    protected long startTime = -1;
    protected long endTime = -1;
    /**
     * Defaults to STATUS_HAS_RESULTS; STATUS_EMPTY (1) is the only other value defined here.
     */
    protected int status = STATUS_HAS_RESULTS;

    public final static int STATUS_HAS_RESULTS = 0;
    public final static int STATUS_EMPTY = 1;

    public LogSearchResults()
    {
    }
    
    public LogSearchResults(List results) 
    {
        super(results);
    }
    
    public LogSearchResults(List results, DocScores docScores)
    {
        super(results);        
        setDocScores(docScores);
    }
    
    public DocScores getDocScores()
    {
        return docScores;
    }

    public void setDocScores(DocScores docScores)
    {
        this.docScores = docScores;
    }

    public void addLogsSearchInfo(LogSearchInfo searchInfo)
    {
        logsSearchInfo.put(searchInfo.getId(), searchInfo);
    }

    public void removeLogsSearchInfo(String logId)
    {
        logsSearchInfo.remove(logId);
    }

    public LogSearchInfo getLogSearchInfo(String logId)
    {
        return (LogSearchInfo)logsSearchInfo.get(logId);
    }
    
    /**
     * Dispatches at run time: a SearchResults that is really a LogSearchResults goes to the
     * overload that also copies search info, because overload choice alone would follow the static
     * type.
     */
    public void addResults(SearchResults results)
    {
        if(results instanceof LogSearchResults)
            addResults((LogSearchResults)results);
        else 
            super.addResults(results);
    }
    
    /**
     * Appends the results through the base class, then copies each search info whose id this
     * object lacks; info already present is kept, so for a duplicate id the existing entry wins.
     */
    public void addResults(LogSearchResults results)
    {               
        super.addResults(results);
        Iterator iter = results.logsSearchInfo.keySet().iterator();
        while (iter.hasNext())
        {
            String id = (String)iter.next();
            if(!logsSearchInfo.containsKey(id))
                addLogsSearchInfo(results.getLogSearchInfo(id));
        }
    }
    
    public void merge(LogSearchResults results)
    {
        // A step of -1 is passed through unchanged to
        // DefaultSearcherHelper.mergeLogSearchResultsOverTime.
        mergeWithSteps(results, -1l);
    }
    
    
    public void mergeWithSteps(LogSearchResults results, long steps)
    {
    
        // A null argument leaves this object unchanged, doc scores included.
        if(results == null)
            return;
                
        // The list is rebuilt rather than appended to: both sides contribute their over-time
        // buckets, which are merged by time with the given step and then merged again into the
        // final list.
        List list = new ArrayList();
        
        // Only a side holding exactly one result contributes; with zero or several results its
        // buckets are left out of the merged list.
        addOvertimesToListOfLogSearchResult(getAllResults(), list);
        addOvertimesToListOfLogSearchResult(results.getAllResults(), list);
          
        list = DefaultSearcherHelper.mergeLogSearchResultsOverTime(list, steps, false);
        
        list = DefaultSearcherHelper.mergeLogSearchResults(list);      
        
        setList(list);
        
        DocScores currentDocScores = getDocScores();
        DocScores resultsDocScores = results.getDocScores();
        
        // If neither side has doc scores, the scores stay null.
        if(currentDocScores == null)
            setDocScores(resultsDocScores);        
        else if(resultsDocScores != null)
            currentDocScores.addDocScores(resultsDocScores);        
    }
    
    
    /**
     * Appends the over-time buckets of the single result in resultsList; a null list, a list whose
     * size is not 1, or a result with a null or empty bucket array adds nothing.
     */
    public static void addOvertimesToListOfLogSearchResult(List<LogSearchResult> resultsList, List<LogSearchResult> list)
    {
        if(resultsList != null && resultsList.size() == 1)
        {
            LogSearchResult logSearchResult = resultsList.get(0);
            LogSearchResult[] overTimeResults = logSearchResult.getResultsOverTime();
            if(overTimeResults != null && overTimeResults.length > 0)
                Collections.addAll(list, overTimeResults);           
        }
    }
    
    /**
     * Widens this range to cover the other one: the min key is replaced when the other min sorts
     * earlier, the max when the other max sorts later, and a null key here simply takes the
     * other's. A null key on the other side leaves that end unchanged.
     */
    public void mergeRefs(LogSearchResults results)
    {
        if(results.getMinRefKey() != null)
        {
            if(getMinRefKey() == null)
                setMinRefKey(results.getMinRefKey());
            else
            {
                // Keys are parsed back into references so that DEFAULT_COMP orders them by
                // reference rather than by key text.
                StoreDataReference currMinRef = (StoreDataReference)StoreDataReference.createInstanceFromKey(results.getMinRefKey());
                StoreDataReference resultMinRef = (StoreDataReference)StoreDataReference.createInstanceFromKey(getMinRefKey());
                int compare = StoreDataSourceComparator.DEFAULT_COMP.compare(currMinRef, resultMinRef);
                if(compare < 0 )
                    setMinRefKey(results.getMinRefKey());
            }
        }
        if(results.getMaxRefKey() != null)
        {
            if(getMaxRefKey() == null)
                setMaxRefKey(results.getMaxRefKey());
            else
            {
                StoreDataReference currMaxRef = (StoreDataReference)StoreDataReference.createInstanceFromKey(results.getMaxRefKey());
                StoreDataReference resultMaxRef = (StoreDataReference)StoreDataReference.createInstanceFromKey(getMaxRefKey());
                int compare = StoreDataSourceComparator.DEFAULT_COMP.compare(currMaxRef, resultMaxRef);
                if(compare > 0)
                    setMaxRefKey(results.getMaxRefKey());
            }
        }        
    }

    
    public LogSearchResult getLogResult(int i)
    {
        return (LogSearchResult)super.getResult(i);
    }    
    
    protected SearchResult createSearchResult()
    {
        return new LogSearchResult();
    }

    public HashMap getLogsSearchInfo()
    {
        return logsSearchInfo;
    }

    /**
     * Stores the caller's map itself, so later adds go into that map.
     */
    public void setLogsSearchInfo(HashMap logsSearchInfo)
    {
        this.logsSearchInfo = logsSearchInfo;
    }

    public void addLogToSearchResults(String logId, LogSearchResults logsResults)
    {
        logsSearchToResults.put(logId, logsResults);
    }

    public HashMap getLogsSearchToResults()
    {
        return logsSearchToResults;
    }

    public void setLogsSearchToResults(HashMap logsSearchToResults)
    {
        this.logsSearchToResults = logsSearchToResults;
    }

    public String getMinRefKey()
    {
        return minRefKey;
    }

    public void setMinRefKey(String minRefKey)
    {
        this.minRefKey = minRefKey;
    }

    public String getMaxRefKey()
    {
        return maxRefKey;
    }

    public void setMaxRefKey(String maxRefKey)
    {
        this.maxRefKey = maxRefKey;
    }

    public int getStatus()
    {
        return status;
    }

    public int getMaxRefDocId()
    {
        return maxRefDocId;
    }

    public void setMaxRefDocId(int maxRefDocId)
    {
        this.maxRefDocId = maxRefDocId;
    }

    public String getMaxRefSegmentId()
    {
        return maxRefSegmentId;
    }

    public void setMaxRefSegmentId(String maxRefSegmentId)
    {
        this.maxRefSegmentId = maxRefSegmentId;
    }

    public long getStartTime()
    {
        return startTime;
    }

    public void setStartTime(long startTime)
    {
        this.startTime = startTime;
    }

    public long getEndTime()
    {
        return endTime;
    }

    public void setEndTime(long endTime)
    {
        this.endTime = endTime;
    }

    public void setStatus(int status)
    {
        this.status = status;
    }


    /**
     * Returns a clone, or this same object if cloning throws, so a caller may get back the
     * original rather than a copy.
     */
    public LogSearchResults logSearchResultsClone()
    {
        try
        {
            return (LogSearchResults)clone();
        }
        catch(Exception ex)
        {
            return this;
        }
    }
}
