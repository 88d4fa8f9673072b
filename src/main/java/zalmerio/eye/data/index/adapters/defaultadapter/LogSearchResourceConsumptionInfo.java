/*
 * Tracks a shared thread budget for a log search and collects its results. The constructor fixes a
 * thread cap from configuration. startSearch/finishSearch and allocateThreads/releaseThreads move
 * a single in-use counter up and down. getAvailbleNumberOfLogSearcherThreads divides the remaining
 * cap evenly across logs and reserves that share. Searcher ids passed to startSearch and
 * finishSearch are recorded with their job status and completion. setNumberOfLogs must be called
 * with a positive count before any threads are handed out.
 */
package zalmerio.eye.data.index.adapters.defaultadapter;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import zalmerio.config.Configuration;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.index.SearchResult;
import zalmerio.eye.util.resource.ResourceConsumptionInfo;

/**
 * Provides info about resource consumption (threads, etc.) for log search.
 *
 */
public class LogSearchResourceConsumptionInfo extends ResourceConsumptionInfo {
	
	protected LogSearchResults searchResults = new LogSearchResults();
	
	protected Map logsToSearchResults = new HashMap(); //log search results org. by log Ids
	
	/**
	 * Keys stay after finishSearch with a null value, so containsKey still reports a finished
	 * searcher as started.
	 */
	protected HashMap<String/*lbmId*/, JobStatus> startedSearchers = new HashMap<String, JobStatus>(); //searchers with Job that started
	
	protected HashSet<String/*lbmId*/> completedSearchers = new HashSet<String>(); //lbm ids of all completed searchers
	
	/**
	 * Read once, when the object is constructed.
	 */
	protected int numberOfProcessors = Configuration.getInstance().getAvailableProcessors(); //number of available CPUs
	
	protected int numberOfLogs;
	
	/**
	 * Cap on threads in use; it stays 0 when neither thread property is positive, so no threads
	 * are ever handed out.
	 */
	protected int numberOfThreads;
	
	/**
	 * Single searches and bulk thread reservations share this one counter.
	 */
	protected int numberOfConcurrentSearches = 0;
	
	protected int minNumberOfDocumentsForMultiThreadedSearch = -1;
	
	protected boolean cancel = false;
	
	protected boolean print = false; //whether to print diagnostic info
	
	public LogSearchResourceConsumptionInfo() {
		if(print)System.out.println("---- new log search resource consumption info ---");
		// An explicit positive thread count wins; otherwise the cap is processors times the
		// per-processor property, e.g. 4 processors with a factor of 2 give 8.
		int numberOfThreadsForConcurrentSearch = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("index.adapters.defaultadapter.numberOfThreadsForConcurrentSearch", -1);
		if(numberOfThreadsForConcurrentSearch > 0) {
			numberOfThreads = numberOfThreadsForConcurrentSearch;
		} else if(numberOfProcessors > 0){
			int threadsPerProcessorForConcurrentSearch = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("index.adapters.defaultadapter.threadsPerProcessorForConcurrentSearch", -1);
			if(threadsPerProcessorForConcurrentSearch > 0)
				numberOfThreads = numberOfProcessors*threadsPerProcessorForConcurrentSearch;
		}
		// Stays -1 when the property is absent.
		minNumberOfDocumentsForMultiThreadedSearch = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("index.adapters.defaultadapter.minNumberOfDocumentsForMultiThreadedSearch", -1);
	}
	
	public void print(String action, String type, int numThreads) {
		System.out.println("Number of concurrent searches after " + numThreads + " " + type + " (" + action + "): " + numberOfConcurrentSearches);
	}
	
	public synchronized void addResult(SearchResult result) {
		searchResults.add(result);
	}
	
	public synchronized void startSearch(String lbmId, JobStatus jobStatus) {
		// Each search counts as one thread taken from the same budget that allocateThreads draws
		// on.
		numberOfConcurrentSearches++;
		if(lbmId!=null)
			startedSearchers.put(lbmId, jobStatus);
		if(print)print("start search", "aquire", 1);
	}
	
	public synchronized void finishSearch(String lbmId) {
		numberOfConcurrentSearches--;
		if(lbmId!=null) {
			completedSearchers.add(lbmId);
			// The id is marked completed but kept as a key, with its job status cleared.
			startedSearchers.put(lbmId, null);
		}
		if(print)print("finish search", "release", 1);
	}
	
	public synchronized void allocateThreads(int numThreads) {
		numberOfConcurrentSearches += numThreads;
		if(print)print("allocate threads", "aquire", numThreads);
	}
	
	public synchronized void releaseThreads(int numThreads) {
		numberOfConcurrentSearches -= numThreads;
		if(print)print("release threads", "release", numThreads);
	}
	
	/**
	 * @return number of threads allocated
	 */
	public synchronized int getAvailbleNumberOfLogSearcherThreads() {
		// Zero logs returns -1 before the division, which avoids dividing by zero.
		if(numberOfLogs==0) return -1;
		int availableThreads = numberOfThreads - numberOfConcurrentSearches;
		// Example: cap 8 with 2 in use and 3 logs gives 6/3 = 2 threads per log; with 1 free and 2
		// logs the share is 0 and -1 is returned.
		int availableThreadsForLog = availableThreads/numberOfLogs; //rounds down
		if(availableThreadsForLog > 0) {
			// The share is reserved here, so the caller needs a matching releaseThreads call to
			// return it; this synchronized call re-enters the lock already held.
			allocateThreads(availableThreadsForLog);
			return availableThreadsForLog;
		} else {
			return -1;
		}
	}

	/**
	 * @return the searchResults
	 */
	public LogSearchResults getSearchResults() {
		return searchResults;
	}

	/**
	 * @return the logsToSearchResults
	 */
	public Map getLogsToSearchResults() {
		return logsToSearchResults;
	}

	/**
	 * @param logsToSearchResults the logsToSearchResults to set
	 */
	public void setLogsToSearchResults(Map logsToSearchResults) {
		// The lock is taken on the incoming map, not the one being replaced.
		synchronized(logsToSearchResults) {
			this.logsToSearchResults = logsToSearchResults;
		}
	}
	
	public void addLogToSearchResults(String logId, LogSearchResults searchResults) {
		// Locks whichever map object the field holds at the time of the call.
		synchronized(logsToSearchResults) {
			logsToSearchResults.put(logId, searchResults);
		}
	}

	/**
	 * @return the startedSearchers
	 */
	public HashMap<String, JobStatus> getStartedSearchers() {
		return startedSearchers;
	}

	/**
	 * @return the completedSearchers
	 */
	public HashSet<String> getCompletedSearchers() {
		return completedSearchers;
	}

	/**
	 * @param completedSearchers the completedSearchers to set
	 */
	public void setCompletedSearchers(HashSet<String> completedSearchers) {
		this.completedSearchers = completedSearchers;
	}
	
	public void stop() {
		// Only sets the flag; nothing here interrupts running threads, and isCancel reports the
		// flag.
		setCancel(true);
	}
	
	public int getNumberOfLogs() {
		return numberOfLogs;
	}
	
	public void setNumberOfLogs(int numberOfLogs) {
		this.numberOfLogs = numberOfLogs;
	}
	
	public int getNumberOfThreads() {
		return numberOfThreads;
	}
	
	public void setNumberOfThreads(int numberOfThreads) {
		this.numberOfThreads = numberOfThreads;
	}

	/**
	 * @return the numberOfConcurrentSearches
	 */
	public int getNumberOfConcurrentSearches() {
		return numberOfConcurrentSearches;
	}

	/**
	 * @param numberOfConcurrentSearches the numberOfConcurrentSearches to set
	 */
	public void setNumberOfConcurrentSearches(int numberOfConcurrentSearches) {
		// Overwrites the shared counter without the lock, discarding any reservations it held.
		this.numberOfConcurrentSearches = numberOfConcurrentSearches;
	}

	/**
	 * @return the minNumberOfDocumentsForMultiThreadedSearch
	 */
	public int getMinNumberOfDocumentsForMultiThreadedSearch() {
		return minNumberOfDocumentsForMultiThreadedSearch;
	}

	/**
	 * @param minNumberOfDocumentsForMultiThreadedSearch the minNumberOfDocumentsForMultiThreadedSearch to set
	 */
	public void setMinNumberOfDocumentsForMultiThreadedSearch(
			int minNumberOfDocumentsForMultiThreadedSearch) {
		this.minNumberOfDocumentsForMultiThreadedSearch = minNumberOfDocumentsForMultiThreadedSearch;
	}

	/**
	 * @return the cancel
	 */
	public boolean isCancel() {
		return cancel;
	}
	
	/**
	 * @param cancel the cancel to set
	 */
	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}

}
