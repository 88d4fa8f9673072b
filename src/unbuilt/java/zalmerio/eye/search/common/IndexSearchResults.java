/*
 * Accumulates an index search's results per log: a growing array of LogSearchResult plus maps
 * keyed by log id for results, log info, doc scores, search info and index-change state.
 * updateLogSearchResults appends a batch to the array and routes each item into the maps through
 * updateLogSearchResult. Readers poll with waitForUpdateResults, which blocks on listenersLock
 * until setComplete notifies or the timeout passes, then getDiffUpdateResults returns only the
 * array tail past the caller's lastPoint. cloneBasic builds a lightweight copy that keeps event
 * and log counts in plain fields instead of the full maps.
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

public class IndexSearchResults implements Cloneable, Serializable
{
	private static final long serialVersionUID = 6742632222314587608L;
	
	/**
	 * State codes stored in logsIndexChanged; 0 is also returned for a log with no recorded state.
	 */
	public static final int INDEX_UNKNOWN_CHANGE = 0;
	public static final int INDEX_CHANGE = 1;
	public static final int INDEX_REINDEX = 2;
	public static final int INDEX_NOT_CHANGED = 3;

	/**
	 * updateLogSearchResults assigns a new array instead of growing this one in place, so a reader
	 * holding an earlier reference keeps a stable array.
	 */
	protected LogSearchResult[] logsResults = new LogSearchResult[0];
	/**
	 * Each value is either a single SearchResult (possibly null) or a List of them, as built by
	 * addLogsToResult.
	 */
	protected HashMap logsToResults = new HashMap();
	protected HashMap logsToSearchInfo = new HashMap();
	protected HashMap logsToDocScores = new HashMap();
	protected HashMap logsToLogSearchInfo = new HashMap();
	
	protected long resultStartTime = -1;
	protected long resultEndTime = -1;
	protected long resultStep = -1;
	protected long indexStep = -1;
	protected float searchTime = -1.0f;

	protected boolean isRepositoryChanged = true;

	/**
	 * Log id to an Integer holding one of the INDEX_ state codes.
	 */
	protected HashMap logsIndexChanged = new HashMap();
	/**
	 * Transient, so it is null after deserialization and hasProxyLogs then returns false.
	 */
	protected transient HashMap<String, XplgNode> lbmIdsToXplgNodes;
	protected transient HashMap<String, String> lbmIdsToRemoteLbmIds;

	protected boolean isComplete = false;
	/**
	 * Transient and recreated in readObject, since deserialization skips field initializers and
	 * setComplete would otherwise lock on null.
	 */
	protected transient Object listenersLock = new Object();
	
	protected Set<String> allSearchedLogIds = new HashSet<String>();
	protected double indexSearchStatusPercentage = 0;
	protected long overflowEndTime = -1;
	protected boolean basic;
	/**
	 * Read only when basic is set; cloneBasic fills it, and the getters treat a negative value as
	 * 0.
	 */
	protected long numberOfEvents = -1;
	protected int numberOfLogsMatched = 0;

	protected final static transient Logger log =
		Logger.getLogger(IndexSearchResults.class);

	public IndexSearchResults()
	{
	}
	
	/**
	 * The first result for a log is stored bare. A second one turns the entry into a list, and the
	 * bare first value is moved into that list ahead of the later results.
	 */
	public void addLogsToResult(String logId, SearchResult result)
	{
		// All reads and writes of logsToResults in this class lock the map itself.
		synchronized (logsToResults) {
			Object obj = logsToResults.get(logId);
			if (obj == null) {
				logsToResults.put(logId, result);
				return;
			}

			// A bare value may be null when updateLogSearchResult recorded a log without a
			// LogSearchResult; such an entry is simply replaced by the next put.
			List<SearchResult> list =
				obj instanceof SearchResult ? null : (List<SearchResult>)obj;
			if (list == null)  {
				list = new ArrayList<SearchResult>();
				list.add((SearchResult)obj);
				logsToResults.put(logId, list);
			}

			list.add(result);
		}
	}

	public SearchResult getSearchResult(String logId)
	{
		// Returns the bare value, or the first element when the entry is a list; null when the log
		// is absent or its list is empty.
		synchronized (logsToResults) {
			Object obj = logsToResults.get(logId);
			if (obj instanceof SearchResult) return (SearchResult)obj;
			if (obj instanceof List<?>) {
				List<?> list = (List<?>)obj;
				if (list.size() > 0) return (SearchResult)list.get(0);
			}
		}
		
		return null;
	}

	public void addLogInfo(SearchResultLogInfo logInfo)
	{
		String logId = logInfo.getLogId();
		// A later info for the same log is merged into the first stored object, so that object is
		// mutated rather than replaced.
		synchronized (logsToSearchInfo) {
			SearchResultLogInfo currLogInfo =
				(SearchResultLogInfo)logsToSearchInfo.get(logId);
			if (currLogInfo != null) currLogInfo.merge(logInfo);
			else logsToSearchInfo.put(logId, logInfo);
		}
	}

	public SearchResultLogInfo getLogInfo(String logId)
	{
		return (SearchResultLogInfo) logsToSearchInfo.get(logId);
	}

	public void addLogDocScores(DocScores docScores)
	{
		// Same merge pattern as addLogInfo: the first DocScores stored for a log absorbs later
		// ones.
		synchronized (logsToDocScores) {
			DocScores logDocScores =
				(DocScores)logsToDocScores.get(docScores.getLogId());
			if (logDocScores != null) logDocScores.addDocScores(docScores);
			else logsToDocScores.put(docScores.getLogId(), docScores);
		}
	}

	public DocScores getLogDocScores(String logId)
	{
		synchronized (logsToDocScores) {
			return (DocScores)logsToDocScores.get(logId);
		}
	}

	public void addLogSearchInfo(LogSearchInfo logSearchInfo)
	{
		// Unlike log info and doc scores, a later entry with the same id replaces the earlier one.
		logsToLogSearchInfo.put(logSearchInfo.getId(), logSearchInfo);
	}

	public LogSearchInfo getLogSearchInfo(String logId)
	{
		return (LogSearchInfo)logsToLogSearchInfo.get(logId);
	}

	public void setLogsResults(LogSearchResult[] logsResults)
	{
		this.logsResults = logsResults;
	}

	public LogSearchResult[] getLogsResults()
	{
		return logsResults;
	}

	public long getResultStartTime()
	{
		return resultStartTime;
	}

	public void setResultStartTime(long resultStartTime)
	{
		this.resultStartTime = resultStartTime;
	}

	public long getResultEndTime()
	{
		return resultEndTime;
	}

	public void setResultEndTime(long resultEndTime)
	{
		this.resultEndTime = resultEndTime;
	}

	public long getResultStep()
	{
		return resultStep;
	}

	public void setResultStep(long resultStep)
	{
		this.resultStep = resultStep;
	}

	public HashMap getLogsToResults()
	{
		return logsToResults;
	}

	public void setLogsToResults(HashMap logsToResults)
	{
		this.logsToResults = logsToResults;
	}

	public HashMap getLogsToSearchInfo()
	{
		return logsToSearchInfo;
	}

	public void setLogsToSearchInfo(HashMap logsToSearchInfo)
	{
		this.logsToSearchInfo = logsToSearchInfo;
	}

	public HashMap getLogsToDocScores()
	{
		return logsToDocScores;
	}

	public void setLogsToDocScores(HashMap logsToDocScores)
	{
		this.logsToDocScores = logsToDocScores;
	}

	public HashMap getLogsToLogSearchInfo()
	{
		return logsToLogSearchInfo;
	}

	public void setLogsToLogSearchInfo(HashMap logsToLogSearchInfo)
	{
		this.logsToLogSearchInfo = logsToLogSearchInfo;
	}

	public void updateLogSearchResults(SearchDataIndexResult[] searchResults,
		long startTime, long endTime, long steps)
	{
		updateLogSearchResults(searchResults);
		updateResultTimes(startTime, endTime, steps);
	}
	
	/**
	 * A null or empty batch changes nothing. Example: with 3 existing results and a batch of 4
	 * where one item lacks a LogSearchResult, an array of 7 is allocated, 3 are copied, 3
	 * appended, and it is trimmed to 6.
	 */
	public void updateLogSearchResults(SearchDataIndexResult[] searchResults)
	{
		if (searchResults != null && searchResults.length > 0) {
			LogSearchResult[] newLogResults = null;
			
			int currentResultsLen = logsResults == null ? 0 : logsResults.length;
			if (logsResults == null) {
				newLogResults = new LogSearchResult[searchResults.length];
			}
			else {
				newLogResults =
					new LogSearchResult[logsResults.length + searchResults.length];
			}

			if (logsResults != null && logsResults.length > 0) {
				System.arraycopy(logsResults, 0, newLogResults, 0, logsResults.length);
			}
			
			int added = 0;
			for (int i=0; i<searchResults.length; i++) {
				if (searchResults[i].getLogSearchResult() != null)
					newLogResults[currentResultsLen+added++] = searchResults[i].getLogSearchResult();
			}
			if (added < searchResults.length)
				newLogResults = Arrays.copyOf(newLogResults, currentResultsLen+added);

			// Every item goes to the maps, including those without a LogSearchResult, so log info
			// and scores are still recorded.
			for (int i=0; i<searchResults.length; i++) {
				updateLogSearchResult(searchResults[i]);
			}

			// Assigned only after filling and trimming, so readers never see a partly filled
			// array.
			logsResults = newLogResults;
		}
	}
	
	public void updateResultTimes(long startTime, long endTime, long steps)
	{
		setResultStartTime(startTime);
		setResultEndTime(endTime);
		setResultStep(steps);
	}

	public void updateLogSearchResult(SearchDataIndexResult searchResult)
	{		
		String logId = null;
		
		// The log id comes from the log info first and is overridden by the LogSearchResult's id
		// when one is present.
		if (searchResult.getLogInfo() != null) {
			addLogInfo(searchResult.getLogInfo());
			logId = searchResult.getLogInfo().getLogId();
		}

		if (searchResult.getDocScores() != null)
			addLogDocScores(searchResult.getDocScores());

		if (searchResult.getLogSearchInfo() != null)
			addLogSearchInfo(searchResult.getLogSearchInfo());

		if (searchResult.getLogSearchResult() != null)
			logId = searchResult.getLogSearchResult().getLogId();

		// With only log info present a null result is stored under the id, so the log still counts
		// in getLogsIds and getNumberOfLogsMatched.
		if (logId != null)
			addLogsToResult(logId, searchResult.getLogSearchResult());
	}
	
	public String[] getLogsIds()
	{
		synchronized (logsToResults) {
			Collection col = logsToResults.keySet();
			return (String[])col.toArray(new String[col.size()]);
		}
	}
	
	/**
	 * A basic copy reports its stored count, clamped at 0; otherwise the count is the number of
	 * keys in logsToResults.
	 */
	public int getNumberOfLogsMatched()
	{
		if (isBasic()) return numberOfLogsMatched >= 0 ? numberOfLogsMatched : 0;
		return logsToResults.size();
	}
	
	/**
	 * A term frequency of -1 means the counts live in the result's data sources, which are summed
	 * instead. Example: results with frequencies 5 and -1, the latter with sources of 2 and 3,
	 * give 10.
	 */
	public long getNumberOfEventsMatched()
	{
		if (isBasic()) return numberOfEvents >= 0 ? numberOfEvents : 0;

		long count = 0;
		for (int i=0; logsResults != null && i<logsResults.length; i++) {
			if (logsResults[i].getSearchTermFrequency() == -1) {
				// it's search in data source
				LogSearchResult[] dataSources = logsResults[i].getDataSources();
				if (dataSources != null) {
					for (int j=0; j<dataSources.length; j++)
						count += dataSources[j].getSearchTermFrequency();
				}
			}
			else count += logsResults[i].getSearchTermFrequency();
		}
		return count;
	}

	/**
	 * Same summing rule as getNumberOfEventsMatched, limited to results whose log id equals
	 * source; it does not consult the basic counts.
	 */
	public long getNumberOfEventsMatchedBySource(String source)
	{
		long count = 0;
		for (int i=0; logsResults != null && i<logsResults.length; i++) {
			if (logsResults[i].getLogId() != null && logsResults[i].getLogId().equals(source)) {
				if (logsResults[i].getSearchTermFrequency() == -1) {
					// it's search in data source
					LogSearchResult[] dataSources = logsResults[i].getDataSources();
					if (dataSources != null) {
						for (int j=0; j<dataSources.length; j++)
							count += dataSources[j].getSearchTermFrequency();
					}
				}
				else count += logsResults[i].getSearchTermFrequency();
			}
		}
		return count;
	}

	/**
	 * Shallow copy: maps, set and array are shared with this object. On failure the error is
	 * logged and null is returned.
	 */
	public Object clone()
	{
		IndexSearchResults results = null;
		try {
			results = (IndexSearchResults)super.clone();
		}
		catch (CloneNotSupportedException cnse) {
			log.error("Failed to clone index search results", cnse);
		}
		
		return results;
	}

	public boolean hasProxyLogs()
	{
		return lbmIdsToXplgNodes != null && lbmIdsToXplgNodes.size() > 0;
	}

	public float getSearchTime()
	{
		return searchTime;
	}

	public void setSearchTime(float searchTime)
	{
		this.searchTime = searchTime;
	}

	public boolean isRepositoryChanged()
	{
		return isRepositoryChanged;
	}

	public void setRepositoryChanged(boolean isRepositoryChanged)
	{
		this.isRepositoryChanged = isRepositoryChanged;
	}

	public long getIndexStep()
	{
		return indexStep;
	}

	public void setIndexStep(long indexStep)
	{
		this.indexStep = indexStep;
	}
	
	public void addLogIndexChanged(String logId, int state)
	{
		logsIndexChanged.put(logId, new Integer(state));
	}

	public int getLogIndexChangedState(String logId)
	{
		// A missing map or entry yields INDEX_UNKNOWN_CHANGE.
		Integer integer = logsIndexChanged == null ? null :
			(Integer)logsIndexChanged.get(logId);
		return integer == null ? INDEX_UNKNOWN_CHANGE : integer.intValue();  
	}
	
	public boolean isLogIndexChanged(String logId)
	{
		return getLogIndexChangedState(logId) == INDEX_CHANGE;  
	}

	public boolean isLogReindex(String logId)
	{
		return getLogIndexChangedState(logId) == INDEX_REINDEX;
	}

	public boolean isLogIndexNotChanged(String logId)
	{
		return getLogIndexChangedState(logId) == INDEX_NOT_CHANGED;  
	}

	public HashMap getLogsIndexChanged()
	{
		return logsIndexChanged;
	}

	public void setLogsIndexChanged(HashMap logsIndexChanged)
	{
		this.logsIndexChanged = logsIndexChanged;
	}

	public HashMap<String, XplgNode> getLbmIdsToXplgNodes()
	{
		return lbmIdsToXplgNodes;
	}

	public void setLbmIdsToXplgNodes(HashMap<String, XplgNode> lbmIdsToXplgNodes)
	{
		this.lbmIdsToXplgNodes = lbmIdsToXplgNodes;
	}

	public HashMap<String, String> getLbmIdsToRemoteLbmIds()
	{
		return lbmIdsToRemoteLbmIds;
	}

	public void setLbmIdsToRemoteLbmIds(HashMap<String, String> lbmIdsToRemoteLbmIds)
	{
		this.lbmIdsToRemoteLbmIds = lbmIdsToRemoteLbmIds;
	}

	public boolean isComplete()
	{
		return isComplete;
	}

	public void setComplete(boolean isComplete)
	{
		// The flag is set before notifying, so waiters woken in waitForUpdateResults read true.
		this.isComplete = isComplete;
		synchronized (listenersLock) {
			listenersLock.notifyAll();
		}
	}

	public Set<String> getAllSearchedLogIds()
	{
		return allSearchedLogIds;
	}

	public void setAllSearchedLogIds(Set<String> allSearchedLogIds)
	{
		this.allSearchedLogIds = allSearchedLogIds;
	}

	public void addSearchedLogId(String logId)
	{
		allSearchedLogIds.add(logId);
	}

	public LogSearchResult[] getLogSearchResultsByIndex(int index)
	{
		// Works on a local copy of the reference so an append during the call cannot change the
		// array being read.
		LogSearchResult[] results = logsResults;
		// Index 0 or below returns the live array itself, not a copy; an index at or past the
		// length returns null. Example: length 5, index 2 gives a new 3-element array.
		if (index <= 0) return results;
		
		if (index < results.length) {
			LogSearchResult[] tmp = new LogSearchResult[results.length - index];
			System.arraycopy(results, index, tmp, 0, results.length-index);
			return tmp;
		}
		
		return null;
	}
	
	public IndexSearchResultsDiff waitForUpdateResults(long timeWait, IndexSearchResultsDiff previousDiff) throws Exception
	{
		synchronized (listenersLock) {
			// Waits only while incomplete, ending on setComplete's notify or after timeWait
			// milliseconds; per Object.wait, a timeWait of 0 waits with no limit.
			if (!isComplete()) listenersLock.wait(timeWait);
		}
		return getDiffUpdateResults(previousDiff);
	}

	public IndexSearchResultsDiff getDiffUpdateResults(IndexSearchResultsDiff previousDiff)
	{
		// The passed diff is reused and mutated, not copied; null starts a fresh one with
		// lastPoint 0.
		IndexSearchResultsDiff result = previousDiff;

		if (result == null) result = new IndexSearchResultsDiff();
		result.setComplete(isComplete());

		LogSearchResult[] currResults = logsResults;
		if (currResults.length > result.getLastPoint()) {
			// With lastPoint 0 the live array itself is handed out; otherwise only the tail is
			// copied. Example: lastPoint 3 and 7 results give elements 3 to 6, and lastPoint
			// becomes 7.
			if (result.getLastPoint() == 0) {
				result.setResults(currResults);
			}
			else {
				LogSearchResult[] tmpResults =
					new LogSearchResult[currResults.length - result.getLastPoint()];
				System.arraycopy(
					currResults, result.getLastPoint(),
					tmpResults, 0, tmpResults.length);
				result.setResults(tmpResults);
			}
		}
		else result.setResults(null);

		// Set even when no new results were found, which leaves results null for that round.
		result.setLastPoint(currResults.length);
		return result;
	}

	public double getIndexSearchStatusPercentage()
	{
		return indexSearchStatusPercentage;
	}

	public void setIndexSearchStatusPercentage(double indexSearchStatusPercentage)
	{
		this.indexSearchStatusPercentage = indexSearchStatusPercentage;
	}

	public long getOverflowEndTime()
	{
		return overflowEndTime;
	}

	public void setOverflowEndTime(long overflowEndTime)
	{
		this.overflowEndTime = overflowEndTime;
	}

	private void readObject(java.io.ObjectInputStream ois)
		throws ClassNotFoundException, IOException
	{
		ois.defaultReadObject();
		listenersLock = new Object();
	}
	
	public boolean isBasic()
	{
		return basic;
	}
	
	public void setBasic(boolean basic)
	{
		this.basic = basic;
	}

	/**
	 * Builds a copy holding counts and per-result clones but none of the per-log maps beyond
	 * logsToResults, which is rebuilt from the clones. logsToSearchInfo is not replaced, so the
	 * copy shares it with this object.
	 */
	public IndexSearchResults cloneBasic()
	{
		try {
			IndexSearchResults result = (IndexSearchResults)super.clone();
			
			result.logsResults = new LogSearchResult[0];
			result.logsToResults = new HashMap();
			result.logsToDocScores = new HashMap();
			result.logsToLogSearchInfo = new HashMap();
			result.logsIndexChanged = new HashMap();

			result.lbmIdsToXplgNodes = null;
			result.lbmIdsToRemoteLbmIds = null;

			result.allSearchedLogIds = new HashSet<String>();

			// Counts are taken from this object before the copy is marked basic; if this object is
			// already basic, its stored counts carry over.
			result.numberOfEvents = getNumberOfEventsMatched();
			result.numberOfLogsMatched = getNumberOfLogsMatched();
			result.setBasic(true);

			if (logsResults != null) {
				result.logsResults = new LogSearchResult[logsResults.length];
				for (int i=0; i<logsResults.length; i++)
				{
					try {
						// Each result is cloned with its resultsOverTime emptied; if cloning
						// throws, the copy shares the original result.
						LogSearchResult clone = (LogSearchResult)logsResults[i].clone();
						clone.setResultsOverTime(new ArrayList<>());
						result.logsResults[i] = clone;
					}
					catch (Exception e) { result.logsResults[i] = logsResults[i]; }

					// Rebuilds logsToResults from the copied results, so getSearchResult on the
					// copy returns the clones.
					result.addLogsToResult(logsResults[i].getLogId(), result.logsResults[i]);
				}
			}
			
			return result;
		}
		catch (Exception ce) {}
		
		// Any failure while building the copy returns this object itself instead.
		return this;
	}

}
