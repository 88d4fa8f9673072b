package zalmerio.eye.data.index.adapters.defaultadapter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.apache.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.Query;

import zalmerio.config.Configuration;
import zalmerio.eye.LinearBrowsingManager;
import zalmerio.eye.LogInfo;
import zalmerio.eye.LogsManager;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.audit.event.LogSystemAuditEvent;
import zalmerio.eye.data.index.SearcherWrapper;
import zalmerio.eye.data.index.adapters.SearchAdapter;
import zalmerio.eye.data.index.adapters.defaultadapter.impl.SearchState;
import zalmerio.eye.data.index.adapters.defaultadapter.impl.SegmentIndexSearcher;
import zalmerio.eye.data.index.adapters.defaultadapter.util.date.ScorerTimeRangeFilter;
import zalmerio.eye.data.log.store.StoreDataReference;
import zalmerio.eye.data.log.store.StoreDataSourceComparator;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.data.store.log.LogDataInfo;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.util.search.SearchTerm;

public class DefaultSearcher extends SearchAdapter {

	protected DateSearchResults dateSearchResults = null;

	protected LogSearchQuery lsq;

	protected IndexSearcherWrapper searcher = null;

	protected StoreDataReference minDataRef = null;

	protected StoreDataReference maxDataRef = null;

	protected int maxDataRefDocId = -1;

	protected String maxDataRefSegmentId = null;

	protected final static Logger log = Logger.getLogger(DefaultSearcher.class);

	protected boolean writeToDebugLog = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean(
			"searchEngineCache.writeToDebugLog", false);

	static protected HashSet<String> selectorDates;

	protected boolean mergeDocScores = true;

	public static class SearchTermWrapper {
		protected SearchTerm searchTerm;

		protected DateSearchResults dateSearchResults;

		public SearchTermWrapper(SearchTerm searchTerm, DateSearchResults dateSearchResults) {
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

	protected LogSearchResults updateCacheResults(String lbmId, SearcherWrapper searchWrapper, LogSearchResults cacheResults) {
		List<LogSearchResult> allResults = cacheResults.getAllResults();
        if (allResults == null) {
            return null;
        }

		// A different index creation value means cached doc ids refer to another index, so the
		// cache is dropped.
		if(searchWrapper != null && searchWrapper.getCreatedIndex() != cacheResults.getCreatedIndexed()){
			//index changed since last search
			return null;
		}
		
        long reqStartTime = this.lsq.getStartTime();
        long reqEndTime = this.lsq.getEndTime();

		// An empty cached list can be reused only when nothing was indexed since; otherwise new
		// data may now match, so return null.
		if(allResults.isEmpty()){
			if(searchWrapper != null && searchWrapper.getLastIndexed() == cacheResults.getLastIndexed()){
				cacheResults.setStartTime(reqStartTime);
				cacheResults.setEndTime(reqEndTime);
				return cacheResults;
			}else{
				return null;
			}
		}

        // Cached results are reused only if their first doc score carries a start ref; for a range
        // the ref is taken from its "from" end. Without it the range of the cached data cannot be
        // placed against the store.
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
        // The first data ref of the log is fetched only when newer data was indexed after the
        // cache was built, so the cached start refs can be checked against data that may have been
        // deleted or rolled.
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

        // With a global cache result that keeps its doc score list, the step of the cached result
        // is not compared with the requested step.
        boolean ignoreStep = isGlobalCacheResult && this.lsq.isKeepDocScoresList();

        // Start time check is skipped only when global-cache-only is forced by the query and the
        // index property is enabled; both must hold.
        boolean ignoreStartTime = this.lsq.isForceUseGlobalCacheOnly() &&
		        Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean(
				        "complexQuery.globalCache.useGlobalCacheOnly.index.enabled",
				        false
		        );

        // Reject the cache when it starts later than the requested start (unless start time is
        // ignored) or was built with a coarser step than requested (unless step is ignored); a
        // cached result cannot cover time before its own start or be split finer than its step.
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

                // Time slots without doc scores cannot be rebuilt from cache.
                if (overTimeResults.length > 0 && docScores == null) {
                    return null;
                }

                for (int j = 0; j < overTimeResults.length; j++) {

                    LogSearchResult overTimeResult = overTimeResults[j];

                    long logSearchResultStartTime = overTimeResult.getStartTime();

                    long logSearchResultEndTime = overTimeResult.getEndTime();

                    // A slot starting before the requested start is dropped when it cannot be cut
                    // down: it was built at an equal or finer step (non-global), the doc score
                    // list is not kept, or it ends before the requested start. Its end time and
                    // end ref then mark where the kept data begins.
                    if (logSearchResultStartTime < reqStartTime
                            && ((!isGlobalCacheResult && reqStep >= overTimeResult.getSteps())
                            || !this.lsq.isKeepDocScoresList() || logSearchResultEndTime < reqStartTime)) {
                        // docScores might be sorted in descending order startTime. Can't break.
                        isResultDiscarded = true;
                        // Among dropped slots the latest end time wins, e.g. dropped slots ending
                        // at 100 and 150 give 150.
                        if (resultStartTime == -1 || logSearchResultEndTime > resultStartTime) {
                            resultStartTime = logSearchResultEndTime;
                        }
                        DataReference startRef = overTimeResult.getEndRef();
                        if (minRef == null || dsComp.compare(startRef, minRef) < 0) {
                            minRef = startRef;
                        }
                        continue;//docScores not in range- find one in range to search
                    }

                    // Kept slots are clipped to the requested window.
                    if (overTimeResult.getStartTime() < reqStartTime) {
                        overTimeResult.setStartTime(reqStartTime);
                    }

                    if (overTimeResult.getEndTime() > reqEndTime) {
                        overTimeResult.setEndTime(reqEndTime);
                    }

                    // Note that the unclipped start and end times feed the overall range; the
                    // start is clamped to the requested start afterwards but the end is not
                    // clamped.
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

                    // A kept slot whose start ref is before the first data ref in the store points
                    // at data that is no longer there, so the whole cache is rejected.
                    if (dataMinRef != null) {
                        if (dsComp.compare(startRef, dataMinRef) < 0) {
                            //cached start ref is older than the first data ref - cached results can't be used
                            if (writeToDebugLog) {
                                AuditManager.getInstance().write(new LogSystemAuditEvent(10, SystemUserConext.getSystemUserContext(),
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

                    // Slots with the same start and end as the previous one are merged into it; a
                    // slot whose start ref does not pass the previous end ref extends that end
                    // ref, otherwise it is added as a new entry.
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
                                lastResult = result;
                            }
                        } else {
                            resultList.add(overTimeResult);
                            lastResult = result;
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

            // The cache is cloned before the list is replaced so the caller gets a separate
            // results object.
            cacheResults = cacheResults.logSearchResultsClone();

            cacheResults.setList(logSearchResultsList);

            // The min ref key moves forward only when earlier slots were dropped; otherwise the
            // cached min key still holds.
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
	 * Lucene collector that either gathers doc scores for a search or, during a date search,
	 * records date search documents. Per-segment doc ids are offset by docBase.
	 */
	public class DefaultHitCollector extends Collector implements Cloneable {

		int docBase;

		int maxDoc = -1;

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
		
		List results = new ArrayList();

		DateSearchResults dateSearchResults = null;

		HashMap resultsOverTime = new HashMap();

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

		long maxStartDate = -1;

		int maxStartDateDoc = -1;

		boolean maxStartDateDocFound = false;

		boolean complementaryResultSetUpdated = false;

		String minDate = null;

		StoreDataReference minDateSearchDataRef = null;

		StoreDataReference maxDateSearchDataRef = null;

		int maxDateSearchDataRefDocId = -1;

		boolean updateMinDocIdForDateSearch = false;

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
		 * Collects once per time slot in ascending start time, using the number of matched records
		 * as the frequency. Null, Long.MAX_VALUE and empty slots are skipped.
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
		 * docBase is added here, so callers pass segment-relative ids.
		 */
		public void collect(int docId, long startTime, long freq) {
			docId += this.docBase;
			boolean isMinRefResult = false;

			boolean isMaxRefResult = false;

			// A ref key search only remembers the segment and doc id of the hit; the last hit
			// collected wins.
			if (this.isRefKeySearch) {
				maxDataRefSegmentId = getSegmentId();
				maxDataRefDocId = docId;
				return;
			}

			if (this.updateDocIdsSet) {
				if (this.maxDateStr != null) {
					// Once a document ending after maxDate is found, later documents are not read.
					if (!maxStartDateDocFound) {
						try {
							Document doc = searcher.getIndexReader().document(docId, selectorDates);
							String startDate = doc.get("startDate");
							String endDate = doc.get("endDate");
							// With a max data ref, documents whose start ref is before it and
							// whose last ref is after the min data ref are already indexed and are
							// skipped.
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
								// Tracks the document with the greatest start date; ties keep the
								// first one seen.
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
							// Only applies to the segment of the max data ref and when that doc id
							// is above 0.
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

							// When min or max data refs are set, a document is kept only if it
							// starts before the min ref or ends after the max ref, and it is
							// flagged as such; anything in between is already indexed.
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

							// Dates are compared as strings, so this relies on the stored date
							// strings sorting in time order.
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
						// The marginal results are only created here; no document is added to
						// them.
						DateSearchResults marginalDateSearchResults = this.dateSearchResults.getMarginalDateSearchResults();
						if (marginalDateSearchResults == null) {
							marginalDateSearchResults = new DateSearchResults();
							this.dateSearchResults.setMarginalDateSearchResults(marginalDateSearchResults);
						}
					}
				}

			} else {
				currDoc = docId;

				// Without date search results every hit is accepted; otherwise the hit must be one
				// of the date search documents.
				boolean addToResult = dateSearchResults == null || dateSearchResults.contains(docId, !searchEngineSearch);

				if (addToResult) {
					DocScore docScore = new DocScore(searchString, segmentId, docId, -1.0f, freq, startTime);
					// Doc scores are merged into the result set unless merging is off or the term
					// is negated, in which case they are kept as a plain list.
					if(mergeDocScores && !isNot) {
						updateResultSet(docScore);
					}else {
						results.add(docScore);
					}
				}
			}
		}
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

}
