/*
 * Combines a query's externally supplied search data for one log with any cached search results
 * for that log into a single LogSearchResults, or reports that the search must be run again.
 * update loads the cached results and external data for the log id from the query. It then applies
 * a chain of configuration-driven checks that return false to request a rerun, trims cached
 * results to the query's time range in updateCacheResults, and folds the external index result
 * into them in updateExternalResults. The outcome is held in the result field, which getResult
 * exposes and which is also the base that external results merge into, so it carries over between
 * calls on the same instance. The query and log id must be set, through the constructor or
 * setters, before update is called.
 */
package zalmerio.eye.data.index.adapters.defaultadapter.external;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.index.adapters.defaultadapter.DefaultSearcherHelper;
import zalmerio.eye.data.index.adapters.defaultadapter.LogSearchQuery;
import zalmerio.eye.data.index.adapters.defaultadapter.LogSearchResult;
import zalmerio.eye.data.index.adapters.defaultadapter.LogSearchResults;
import zalmerio.eye.data.log.store.StoreDataSourceComparator;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.search.shredder.models.ExternalSearchLogDataIndex;
import zalmerio.eye.search.shredder.models.ExternalSearchRecordsLogData;

public class DefaultSearcherExternalDataUpdater {

	protected static Logger log = Logger.getLogger(DefaultSearcherExternalDataUpdater.class);

	/**
	 * Each flag is read from configuration once per instance, when it is created; the flags whose
	 * names start with RERUN make update or updateCacheResults return false or null, so the search
	 * is rerun rather than served from previous results.
	 */
	protected boolean RERUN_ONPREVIOUS_EMPTY_RESULTS = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean(
			"searchEngineCache.externalDataUpdater.rerunOnPreviousEmptyResults", false);
	/**
	 * Defaults to the value of the field above, so it must stay declared after it, because field
	 * initialisers run in source order.
	 */
	protected boolean RERUN_ONPREVIOUS_FIRST_EMPTY_RESULTS = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean(
			"searchEngineCache.externalDataUpdater.rerunOnFirstPreviousEmptyResults", RERUN_ONPREVIOUS_EMPTY_RESULTS);
	protected boolean RERUN_ONPREVIOUS_NO_RESULTS = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean(
			"searchEngineCache.externalDataUpdater.rerunOnPreviousNoResults", false);
	protected boolean RERUN_ONPREVIOUS_NO_RESULTS_NO_DOC_SCORE = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean(
			"searchEngineCache.externalDataUpdater.rerunOnPreviousNoResultsNoDocScores", false);
	protected boolean RERUN_ONPREVIOUS_NO_INDEX_RESULTS = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean(
			"searchEngineCache.externalDataUpdater.rerunOnPreviousNoIndexResults", false);
	protected boolean RERUN_ONPREVIOUS_NO_OVERTIME_RESULTS = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean(
			"searchEngineCache.externalDataUpdater.rerunOnPreviousNoOvertimeResults", false);
	/**
	 * Together with the next flag, decides in update whether external data with term hits may be
	 * merged for queries that keep doc score lists.
	 */
	protected boolean MERGE_RESULTS_FROM_EXTERNAL = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean(
			"searchEngineCache.externalDataUpdater.mergeResultsFromExternal", true);

	protected boolean SIMPLE_MERGE_RESULTS_FROM_EXTERNAL = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean(
			"searchEngineCache.externalDataUpdater.simple.mergeResultsFromExternal", false);

	/**
	 * Only consulted when merging into an existing result for a complex query.
	 */
	protected boolean COMPLEX_CLEAR_DOC_SCORES = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean(
			"searchEngineCache.externalDataUpdater.complex.mergeResultsFromExternal.clearDocScores", false);

	/**
	 * Gates the EXTERNALDEBUG messages, which are written at error level.
	 */
	protected boolean writeExternalToDebugLog = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean(
			"searchEngineCache.writeExternalToDebugLog", false);

	/**
	 * lsq supplies the requested time range, step size and the per-log cached and external data;
	 * lbmId selects the log within it.
	 */
	protected LogSearchQuery lsq = null;
	protected String lbmId;
	/**
	 * Output of update, and the starting point that updateExternalResults merges into when no
	 * cached results exist for the log; init does not reset it.
	 */
	protected LogSearchResults result = null;
	protected LogSearchResults cacheResults = null;
	protected ExternalSearchRecordsLogData externalLogData;

	public DefaultSearcherExternalDataUpdater() {
		super();
	}

	public DefaultSearcherExternalDataUpdater(LogSearchQuery lsq, String lbmId) {
		super();
		this.lsq = lsq;
		this.lbmId = lbmId;
	}

	public LogSearchQuery getLsq() {
		return lsq;
	}

	public void setLsq(LogSearchQuery lsq) {
		this.lsq = lsq;
	}

	public String getLbmId() {
		return lbmId;
	}

	public void setLbmId(String lbmId) {
		this.lbmId = lbmId;
	}

	/**
	 * Returns true when result holds a usable answer; false tells the caller to rerun the search,
	 * and each false return is logged when writeExternalToDebugLog is set. With no external data
	 * for the log, nothing runs and the return reflects whatever result already held.
	 */
	public boolean update() {
		init();

		if (externalLogData != null) {
			ExternalSearchLogDataIndex indexData = externalLogData.getIndexData();
			// A log marked as having no data gets an empty result with status 1 and skips all
			// merging.
			if (externalLogData.isNoData()) {
				result = new LogSearchResults();
				result.setStatus(1);
			} else {
				if (indexData == null || indexData.getSearchResult() == null) {
					if (writeExternalToDebugLog)
						log.error("EXTERNALDEBUG: no index data for " + lsq.getSearchTerm() + " in log id  (" + lbmId + ")");
					return false;
				}
				// Queries keeping doc score lists are checked against the rerun flags below; other
				// queries are checked only against the no-cache, no-doc-score flag.
				if (lsq.isKeepDocScoresList()) {
					if (indexData.getSearchResult().getSearchTermFrequency() > 0) {
						// Rerun when external merging is off, or when simple merging is off and
						// the query is not complex; for example, with the defaults (merge on,
						// simple off) a non-complex query with term frequency 3 returns false
						// here.
						boolean rerunOnPrev = !MERGE_RESULTS_FROM_EXTERNAL
								|| (!SIMPLE_MERGE_RESULTS_FROM_EXTERNAL && !lsq.isComplex());
						if (rerunOnPrev) {
							if (writeExternalToDebugLog)
								log.error("EXTERNALDEBUG: rerun on previuous results when found data in term frequency (keep doc scores list) for "
										+ lsq.getSearchString() + " in log id  (" + lbmId + ")");
							return false;
						}

					}
					// Also rerun if there is no cache and that flag is set, or if there are term
					// hits and either the no-overtime flag is set or the over-time array is
					// present but empty.
					if ((cacheResults == null && RERUN_ONPREVIOUS_NO_RESULTS) || (indexData.getSearchResult().getSearchTermFrequency() > 0 && (RERUN_ONPREVIOUS_NO_OVERTIME_RESULTS
							|| ((indexData.getSearchResult().getResultsOverTime() != null && indexData.getSearchResult().getResultsOverTime().length == 0))))) {
						if (writeExternalToDebugLog)
							log.error("EXTERNALDEBUG: rerun on previuous results when found data in term frequency (keep doc scores list) for "
									+ lsq.getSearchString() + " in log id  (" + lbmId + ")");
						return false;
					}
				} else {
					if (cacheResults == null && RERUN_ONPREVIOUS_NO_RESULTS_NO_DOC_SCORE) {
						if (writeExternalToDebugLog)
							log.error("EXTERNALDEBUG: rerun on previuous results when no doc scores and no previous result " + lsq.getSearchString() + " in log id  (" + lbmId
									+ ")");
						return false;
					}
				}

				// Cached results are trimmed to the requested range first and become the base that
				// external results are merged into.
				if (cacheResults != null) {
					result = updateCacheResults(cacheResults);
					if (result == null) {
						if (writeExternalToDebugLog)
							log.error("EXTERNALDEBUG: update cache results return with no results for " + lsq.getSearchTerm() + " in log id  (" + lbmId + ")");
						return false;
					}
				} else {
					// Without cached results, result keeps its previous value (null on a fresh
					// instance), and the external data is merged into that.
					if (lsq.isCacheCleared()) {
						if (writeExternalToDebugLog)
							log.error("EXTERNALDEBUG: index cache was cleared return with no results for " + lsq.getSearchTerm() + " in log id  (" + lbmId + ")");
						return false;
					}
					if (RERUN_ONPREVIOUS_NO_INDEX_RESULTS && lsq.getLogsCacheResults() == null) {
						if (writeExternalToDebugLog)
							log.error("EXTERNALDEBUG: rerun on previuous results when no previous index results " + lsq.getSearchString() + " in log id  (" + lbmId + ")");
						return false;
					}

				}
				// A null here makes update return false.
				result = updateExternalResults(result, indexData);
				if (result == null) {
					if (writeExternalToDebugLog)
						log.error("EXTERNALDEBUG: update external results return with no results for " + lsq.getSearchTerm() + " in log id  (" + lbmId + ")");
				}

			}
		}
		return result != null;
	}

	/**
	 * Builds a LogSearchResults for the requested range around the external index result and fills
	 * in the log id and name if absent. It then either uses the result as is, after merging its
	 * over-time entries, or merges it into a clone of the given result.
	 */
	protected LogSearchResults updateExternalResults(LogSearchResults result, ExternalSearchLogDataIndex indexResult) {
		LogSearchResult searchResult = indexResult == null ? null : indexResult.getSearchResult();

		if (searchResult == null) {
			if (writeExternalToDebugLog)
				log.error("EXTERNALDEBUG: update external cache results all result is empty for " + lsq.getSearchTerm() + " in log id  (" + lbmId + ")");
			return null;
		}
		long reqStartTime = lsq.getStartTime();
		long reqEndTime = lsq.getEndTime();
		LogSearchResults currResult = new LogSearchResults();
		currResult.setStartTime(reqStartTime);
		currResult.setEndTime(lsq.getEndTime());
		// The min and max ref keys come from the external result's start and end refs when those
		// are present.
		if (searchResult.getStartRef() != null) {
			currResult.setMinRefKey(searchResult.getStartRef().getKey());
		}
		if (searchResult.getEndRef() != null) {
			currResult.setMaxRefKey(searchResult.getEndRef().getKey());
		}
		long step = searchResult.getSteps();
		long reqStep = lsq.getSteps();
		boolean isGlobalCacheResult = lsq.isGlobalCacheResult();

		LogSearchResult lastResult = null;
		ArrayList<LogSearchResult> resultList = new ArrayList<LogSearchResult>();
		StoreDataSourceComparator dsComp = new StoreDataSourceComparator();
		// The time pass only runs when the external step is no larger than the requested one; with
		// a coarser external step the entries are left as they are.
		if (step <= reqStep) {
			boolean mergeResultsStep = step > reqStep;
			if (mergeResultsStep) {
				searchResult.setSteps(reqStep);
				mergeResultsStep = true;
			}
			long resultStartTime = -1;
			long resultEndTime = -1;
			LogSearchResult[] overTimeResults = searchResult.getResultsOverTime();
			if (overTimeResults != null) {
				// Each entry is clipped to the request range, while the overall start and end
				// track the unclipped bounds. For example, a request of 100..250 with entries
				// 50..150 and 150..300 clips them to 100..150 and 150..250, and the overall range
				// becomes 50..300 before the start is raised to 100 below.
				for (int j = 0; j < overTimeResults.length; j++) {
					LogSearchResult overTimeResult = overTimeResults[j];
					long logSearchResultStartTime = overTimeResult.getStartTime();
					long logSearchResultEndTime = overTimeResult.getEndTime();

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
					if (mergeResultsStep) {
						if (lastResult != null) {
							if (lastResult.getStartTime() == overTimeResult.getStartTime() && lastResult.getEndTime() == overTimeResult.getEndTime()) {
								lastResult.mergeLogSearchResult(overTimeResult);
							}
							if (dsComp.compare(overTimeResult.getStartRef(), lastResult.getEndRef()) <= 0) {
								lastResult.setEndRef(overTimeResult.getEndRef());
							} else {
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
				searchResult.setStartTime(resultStartTime);
			}
			if (resultEndTime != -1) {
				searchResult.setEndTime(resultEndTime);
			}
			if (mergeResultsStep) {
				searchResult.setResultsOverTime(resultList);
			}
		}

		if (searchResult.getLogId() == null) {// external log, need to update log id and log name
			try {

				// Any exception from the lookup or the update leaves the id and name unset; the
				// result is still used.
				LogBrowsingManager lbm = SiteManagment.getInstance().getLogBrowserManager(lbmId, true, false);
				if (lbm != null) {
					updateInfo(lbm, searchResult);
				}
			} catch (Exception e) {
			}
		}
		currResult.add(searchResult);
		if (result == null) {
			// Several over-time entries are combined by the helper. The request step is passed as
			// the merge step only when it is positive, the query is complex or a global cache
			// result, and the helper enables step merging; otherwise -1 is passed.
			if (searchResult.getResultsOverTimeList().size() > 1) {
				long mergeStep = (reqStep > 0 && (lsq.isComplex() || isGlobalCacheResult) && DefaultSearcherHelper.mergeStepInComplex()) ? reqStep : -1;
				ArrayList<LogSearchResult> mergedOvertimes = (ArrayList<LogSearchResult>) DefaultSearcherHelper.mergeLogSearchResultsOverTime(searchResult.getResultsOverTimeList(), mergeStep, true);
				searchResult.setResultsOverTime(mergedOvertimes);
			}
			result = currResult;
		} else {
			// The given result is cloned before merging, and doc scores are dropped from the clone
			// only for complex queries with COMPLEX_CLEAR_DOC_SCORES set.
			result = result.logSearchResultsClone();
			if (lsq.isComplex() && result.getDocScores() != null && COMPLEX_CLEAR_DOC_SCORES) {
				result.setDocScores(null);
			}
			if (lsq.isComplex() && DefaultSearcherHelper.mergeStepInComplex())
				result.mergeWithSteps(currResult, reqStep);
			else
				result.merge(currResult);
			result.mergeRefs(currResult);
		}
		return result;
	}

	/**
	 * Copies the log manager's id and name onto the result and, recursively, onto every nested
	 * over-time result.
	 */
	protected void updateInfo(LogBrowsingManager lbm, LogSearchResult searchResult) {
		searchResult.setLogId(lbm.getId());
		searchResult.setLogName(lbm.getName());
		LogSearchResult[] resultsOverTime = searchResult.getResultsOverTime();
		if (resultsOverTime != null) {
			for (LogSearchResult logSearchResult : resultsOverTime) {
				updateInfo(lbm, logSearchResult);
			}
		}
	}

	/**
	 * Trims the cached result for the log to the requested time range and rebuilds its over-time
	 * list; a null return tells update to rerun. Only the first entry of getAllResults is kept.
	 */
	protected LogSearchResults updateCacheResults(LogSearchResults cacheResults) {
		List<LogSearchResult> allResults = cacheResults.getAllResults();
		if (allResults == null) {
			if (writeExternalToDebugLog)
				log.error("EXTERNALDEBUG: update cache results all result is empty for " + lsq.getSearchTerm() + " in log id  (" + lbmId + ")");
			return null;
		}
		long reqStartTime = lsq.getStartTime();
		long reqEndTime = lsq.getEndTime();
		// An empty list becomes either a rerun or an empty answer stretched to the requested
		// range, depending on the flag.
		if (allResults.isEmpty()) {
			if (RERUN_ONPREVIOUS_EMPTY_RESULTS) {
				return null;
			} else {
				cacheResults.setStartTime(reqStartTime);
				cacheResults.setEndTime(reqEndTime);
				return cacheResults;
			}
		}
		long startReqTime = System.currentTimeMillis();
		long startTimePrev = cacheResults.getStartTime();
		LogSearchResult searchResult = allResults.get(0);
		// A null first entry means a rerun, or else the list is cleared and returned as an empty
		// answer for the requested range.
		if (searchResult == null) {
			if (RERUN_ONPREVIOUS_FIRST_EMPTY_RESULTS) {
				if (writeExternalToDebugLog)
					log.error("EXTERNALDEBUG: update cache results search result is empty for " + lsq.getSearchTerm() + " in log id  (" + lbmId + ")");
				return null;
			} else {
				allResults.clear();
				cacheResults.setStartTime(reqStartTime);
				cacheResults.setEndTime(reqEndTime);
				return cacheResults;
			}
		}
		long step = searchResult.getSteps();
		boolean isResultDiscarded = false;
		long reqStep = lsq.getSteps();
		boolean isGlobalCacheResult = lsq.isGlobalCacheResult();
		LogSearchResult lastResult = null;
		ArrayList<LogSearchResult> resultList = new ArrayList<LogSearchResult>();
		DataReference minRef = null, maxRef = null;
		StoreDataSourceComparator dsComp = StoreDataSourceComparator.DEFAULT_COMP;

		// Cached over-time entries are only reusable when their step is no larger than the
		// requested one; otherwise null is returned below.
		if (step <= reqStep) {
			if (step > reqStep) {
				searchResult.setSteps(reqStep);

			}
			long resultStartTime = -1;
			long resultEndTime = -1;
			LogSearchResult[] overTimeResults = searchResult.getResultsOverTime();
			if (overTimeResults != null) {
				for (int j = 0; j < overTimeResults.length; j++) {
					LogSearchResult overTimeResult = overTimeResults[j];

					long logSearchResultStartTime = overTimeResult.getStartTime();
					long logSearchResultEndTime = overTimeResult.getEndTime();
				
					// results entirely before the requested range are dropped
					if (logSearchResultStartTime < reqStartTime && (logSearchResultEndTime < reqStartTime)) {
						// A dropped entry still moves the overall start to its end time and offers
						// its end ref as the new minimum ref.
						isResultDiscarded = true;
						if (resultStartTime == -1 || logSearchResultEndTime > resultStartTime) {
							resultStartTime = logSearchResultEndTime;
						}
						DataReference startRef = overTimeResult.getEndRef();
						if (minRef == null || dsComp.compare(startRef, minRef) < 0) {
							minRef = startRef;
						}
					} else {

						// Kept entries are clipped as in updateExternalResults, and their refs
						// widen minRef and maxRef.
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
						DataReference endRef = overTimeResult.getEndRef();
						if (maxRef == null || dsComp.compare(endRef, maxRef) > 0) {
							maxRef = endRef;
						}
						// Only entries starting no later than the request end join the list. An
						// entry with the same bounds as the previous one is merged into it first;
						// then, if its start ref is at or before the previous end ref, it extends
						// that end ref instead of being added. For example, with a request of
						// 100..250, 10..40 is dropped, 90..160 is kept as 100..160, and 300..400
						// widens maxRef and the end time but is not listed.
						if (logSearchResultStartTime <= reqEndTime) {
							if (lastResult != null) {
								if (lastResult.getStartTime() == overTimeResult.getStartTime() && lastResult.getEndTime() == overTimeResult.getEndTime())
									lastResult.mergeLogSearchResult(overTimeResult);
								if (dsComp.compare(overTimeResult.getStartRef(), lastResult.getEndRef()) <= 0) {
									lastResult.setEndRef(overTimeResult.getEndRef());
								} else {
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
			}

			if (resultStartTime != -1) {
				if (resultStartTime < reqStartTime) {
					resultStartTime = reqStartTime;
				}
				searchResult.setStartTime(resultStartTime);
			}
			if (resultEndTime != -1) {
				searchResult.setEndTime(resultEndTime);
			}

			searchResult.setResultsOverTime(resultList);
			ArrayList<LogSearchResult> logSearchResultsList = new ArrayList<LogSearchResult>();
			logSearchResultsList.add(searchResult);
			// The trimmed first entry becomes the sole list item of the object returned by
			// logSearchResultsClone, not of the passed instance.
			cacheResults = cacheResults.logSearchResultsClone();
			cacheResults.setList(logSearchResultsList);
			// The min ref key is replaced only when some entry was dropped; the max ref key is set
			// whenever any entry was kept.
			if (minRef != null) {
				if (isResultDiscarded)
					cacheResults.setMinRefKey(minRef.getKey());
			}
			if (maxRef != null) {
				cacheResults.setMaxRefKey(maxRef.getKey());
			}
		} else {
			if (writeExternalToDebugLog)
				log.error("EXTERNALDEBUG: update cache results step > req step for " + lsq.getSearchTerm() + " in log id  (" + lbmId + ") , step=" + step + " ,  , reqStep="
						+ reqStep);
			cacheResults = null;
		}
		return cacheResults;
	}

	/**
	 * Reloads the cached results and external data for lbmId from the query on each update, so lsq
	 * must not be null.
	 */
	protected void init() {
		cacheResults = lsq.getLogCacheSearchResult(lbmId);
		externalLogData = lsq.getExternalLogData(lbmId);

	}

	/**
	 * Holds the last value set by update or setResult.
	 */
	public LogSearchResults getResult() {
		return result;
	}

	public void setResult(LogSearchResults result) {
		this.result = result;
	}
	
	

}
