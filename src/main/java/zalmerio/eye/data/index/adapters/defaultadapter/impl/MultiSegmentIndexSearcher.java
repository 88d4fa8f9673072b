/*
 * Runs one Lucene query across the per-segment searchers of a segmented index and reduces the set
 * of segments to search by date range or by store reference. search() takes the segment set from
 * the multi-segment collector, visits the chosen segments in reverse order and gives each one its
 * own hit collector. Beyond one thread it queues a SegmentSearcherRunner per segment and merges
 * their collectors at the end; otherwise it searches them one after another and adds each result
 * set as it completes. SegmentSearcherResourceConsumptionInfo holds the ordered segment ids and
 * makes parallel runners publish results in that same order. Segment metadata in segmentsInfo
 * chooses per-segment query variants and feeds the segment pruning and index time range.
 */
package zalmerio.eye.data.index.adapters.defaultadapter.impl;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.store.AlreadyClosedException;

import zalmerio.config.Configuration;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.index.adapters.defaultadapter.DefaultSearcher;
import zalmerio.eye.data.index.adapters.defaultadapter.IndexSearcherWrapper;
import zalmerio.eye.data.index.adapters.defaultadapter.ZalmerioDateTools;
import zalmerio.eye.data.index.adapters.defaultadapter.segment.IndexSegmentInfo;
import zalmerio.eye.data.index.adapters.defaultadapter.segment.IndexSegmentsInfo;
import zalmerio.eye.data.log.store.StoreFileDataReference;
import zalmerio.eye.util.resource.OptimizedResourceConsumersQueue;
import zalmerio.eye.util.resource.ResourceConsumer;
import zalmerio.eye.util.resource.ResourceConsumptionInfo;
import zalmerio.eye.util.resource.ThreadsUtilization;
import zalmerio.eye.util.search.SearchTerm;

/**
 * Wraps an array of SegmentIndexSearcher instances and searches them as one index.
 */
public class MultiSegmentIndexSearcher extends IndexSearcherWrapper {

	/**
	 * Per-segment metadata (dates, reference ranges, tokenizing flags), read to prune segments and
	 * to choose each segment's query.
	 */
	protected IndexSegmentsInfo segmentsInfo;
	/**
	 * Ordered segment searchers; search() reverses this order before searching.
	 */
	protected SegmentIndexSearcher[] indexSearchers;
	/**
	 * Segment id to searcher; with duplicate ids the later array entry wins.
	 */
	protected HashMap indexSearchersMap = new HashMap();
	/**
	 * Read only for log messages; when null, search() takes the id from a segment searcher
	 * instead.
	 */
	protected String lbmId;
	protected String lbmName;
	/**
	 * When false, getSegmentsToUseForDateSearch(String) returns null and date searches cover every
	 * segment.
	 */
	protected boolean useSegmentInfosForDateSearch = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("index.adapters.defaultadapter.useSegmentInfosForDateSearch", false);
	/**
	 * Current tokenizing settings; a segment whose stored flags differ from either of these gets a
	 * rebuilt query in search().
	 */
	protected boolean splitIpTokens = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("index.adapters.defaultadapter.splitIpTokens", false);
	protected boolean optimizeNullSearch = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("index.adapters.defaultadapter.optimizeNullSearch", false);
	/**
	 * Turns on extra search tracing, written at error level so it shows up under normal log
	 * settings.
	 */
	boolean writeToDebugLog = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean(
			"searchEngineCache.writeToDebugLog", false);

	/**
	 * Holds the last parallel run created by search(), so that pause() can stop it.
	 */
	protected ThreadsUtilization threadsUtilization = null;
	/**
	 * Upper bound on parallel segment threads; -1 means one thread per searched segment.
	 */
	protected int maxNumberOfThreads = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("index.adapters.defaultadapter.maxMultiSegmentSearcherThreads", -1);

	protected static final Logger log = Logger.getLogger(MultiSegmentIndexSearcher.class);
	
	/**
	 * A null array leaves the map empty and indexSearchers null.
	 */
	public MultiSegmentIndexSearcher(IndexSegmentsInfo segmentsInfo, SegmentIndexSearcher[] indexSearchers) {
		super();
		this.segmentsInfo = segmentsInfo;
		this.indexSearchers = indexSearchers;
		if (indexSearchers != null) {
			for (int i=0;i<indexSearchers.length;i++) {
				// Keys the map by segment id for lookup in getIndexSearcher.
				indexSearchersMap.put(indexSearchers[i].getSegmentId(), indexSearchers[i]);
			}
		}
	}

	public IndexSegmentsInfo getSegmentsInfo() {
		return segmentsInfo;
	}

	public void setSegmentsInfo(IndexSegmentsInfo segmentsInfo) {
		this.segmentsInfo = segmentsInfo;
	}

	/**
	 * Looks up a segment's searcher and initializes it before returning it; returns null for an
	 * unknown id.
	 */
	public SegmentIndexSearcher getIndexSearcher(String segmentId) {
		SegmentIndexSearcher searcher = ((SegmentIndexSearcher)this.indexSearchersMap.get(segmentId));
		if (searcher != null) {
			searcher.init();
		}
		return searcher;
	}		
	
	/**
	 * Null means no restriction and yields every searcher. An empty set yields null, and search()
	 * then does nothing.
	 */
	protected SegmentIndexSearcher[] getIndexSearchersToUse(HashSet searchersToUse) {
		if (searchersToUse == null) {
			return getIndexSearchers();
		}
		if (searchersToUse.isEmpty()) {
			return null;
		}
		
		List searchersList = new ArrayList();
		// Keeps the array order of the matching searchers; ids in the set that have no searcher
		// are ignored.
		for (int i=0;i<this.indexSearchers.length;i++) {
			if (searchersToUse.contains(this.indexSearchers[i].getSegmentId())) {
				searchersList.add(this.indexSearchers[i]);
			}
		}
		return (SegmentIndexSearcher[])searchersList.toArray(new SegmentIndexSearcher[searchersList.size()]);
		
	}
	
	public SegmentIndexSearcher[] getIndexSearchers() {
		return indexSearchers;
	}

	public void setIndexSearchers(SegmentIndexSearcher[] indexSearchers) {
		this.indexSearchers = indexSearchers;
	}

	/**
	 * Always returns null; results reach the caller only through the collector, which must be a
	 * MultiSegmentDefaultHitCollector.
	 */
	public SearchState search(Query query, Collector results, boolean updateResults) throws IOException {
		boolean monitorSearchDebugGoToRef = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean(
				"monitor.search.debugGoToRef", false);
		DefaultSearcher.MultiSegmentDefaultHitCollector multiSegmentCollector = (DefaultSearcher.MultiSegmentDefaultHitCollector)results;

		// The collector's segment set comes from the pruning methods below.
		SegmentIndexSearcher[] searchers = getIndexSearchersToUse(multiSegmentCollector.getSegmentsToUse());
		MultiSegmentSearchState searchState = null;
		String lbmId = this.lbmId;
		if (searchers != null && searchers.length != 0) {
			// search the segments in reverse order
			int len = searchers.length;
			SegmentIndexSearcher[] tmp = new SegmentIndexSearcher[len];
			searchState = (MultiSegmentSearchState)multiSegmentCollector.getSearchState();
			// Reverses the order, e.g. segments [1,2,3] are searched as [3,2,1]. When updating
			// results, each id is recorded in a search state that is created on demand and
			// attached to the collector.
			for (int i = 0; i < len; i ++) {
				tmp[i] = searchers[len-1-i];
				if (lbmId == null) {
					lbmId = tmp[i].lbmId;
				}
				if (updateResults) {
					if (searchState == null) {
						searchState = new MultiSegmentSearchState();
						multiSegmentCollector.setSearchState(searchState);
					}
					searchState.addSearchSegment(tmp[i].getSegmentId());
				}
			}
			// Written at error level only so the trace appears under normal log settings.
			if (writeToDebugLog || monitorSearchDebugGoToRef) {
				if (searchState != null) {
					log.error("Running search on log " + lbmId + " using segments " + searchState.getSearchSegments());
				}
			}
			
			searchers  = tmp;

			DefaultSearcher.DefaultHitCollector[] dhcs = new DefaultSearcher.DefaultHitCollector[searchers.length];

			// E.g. a cap of 4 with 10 segments gives 4 threads; a cap of 4 with 1 segment gives 1
			// thread, which takes the serial branch.
			int numberOfThreads = this.maxNumberOfThreads != -1 ? Math.min(this.maxNumberOfThreads, searchers.length) : searchers.length;

			
			if (numberOfThreads > 1) {
				
				// The runners publish results themselves; errors are recorded on each collector
				// and checked here only after the run.
				threadsUtilization = createThreadsUtilization(query, results, searchers, dhcs, updateResults, searchState);
				if (threadsUtilization != null) {
					threadsUtilization.run();
				}
				
				// The first failed segment aborts the whole search with its message.
				for (int i = 0 ; i < dhcs.length ; i++) {
					if (dhcs[i].hasError()) {
						throw new IOException(dhcs[i].getMessage());
					}
				}
				//todo can do in separate threads
				if (!multiSegmentCollector.isRefKeySearch()) {
					// Reference-key searches skip merging, so only the per-segment collectors hold
					// their hits.
					multiSegmentCollector.merge(dhcs);
				}
	
			} else {
			
				// Caches rebuilt queries by segment flag combination, so segments with equal flags
				// share one query.
				HashMap<String, Query> queriesMap = new HashMap<String, Query>();
				
                DefaultSearcher.SearchTermWrapper searchTermWrapper = multiSegmentCollector.getSearchTermWrapper();
				SearchTerm searchTerm = searchTermWrapper != null ? searchTermWrapper.getSearchTerm() : null;
				for (int i = 0; i < dhcs.length; i ++) {
					String segmentId = searchers[i].getSegmentId();
					dhcs[i] = multiSegmentCollector.getDefaultHitCollector(segmentId);
					dhcs[i].setSearchState(searchState);
					searchers[i].init();
					if (searchers[i].hasError() && multiSegmentCollector.isUpdateErrorOnIOFailure()) {
						Exception e = searchers[i].getFailureCause();
						if (e instanceof IOException || e instanceof AlreadyClosedException) {
							throw new IOException("Failed to init searcher for log " + lbmId + " and segmentid " + segmentId, e);
						}
					}
					// Segments indexed with split IP tokens use the collector's split-IP query
					// when one exists.
					Query q = query;
					if (multiSegmentCollector.getSplitIpQuery() != null) {
						IndexSegmentInfo indexSegmentInfo = segmentsInfo.getSegmentInfo(segmentId);
						if (indexSegmentInfo != null && indexSegmentInfo.isSplitIpTokens()) {
							q = multiSegmentCollector.getSplitIpQuery();
						}
					}
					// When the search term check applies, a segment whose flags differ from the
					// current settings takes a rebuilt query, replacing the split-IP choice.
					// getUpdatedQuery receives the negated optimize-null flag. A build failure or
					// null result falls back to the original query.
					if (searchTerm != null && !multiSegmentCollector.isUpdateDocIdsSet()) {
						IndexSegmentInfo indexSegmentInfo = segmentsInfo.getSegmentInfo(searchers[i].getSegmentId());
						if (indexSegmentInfo != null && (indexSegmentInfo.isSplitIpTokens() != this.splitIpTokens || indexSegmentInfo.isOptimizeNullSearch() != this.optimizeNullSearch)) { // needs update
							// Key such as "true*;*false", one per flag pair.
							String key = indexSegmentInfo.isSplitIpTokens() + "*;*" + indexSegmentInfo.isOptimizeNullSearch();
							q = queriesMap.get(key);
							if (q == null) {
								try {
									q = multiSegmentCollector.getUpdatedQuery(indexSegmentInfo.isSplitIpTokens(), !indexSegmentInfo.isOptimizeNullSearch());
								} catch (Exception e) {
									log.error("Failed to create segment search query. Search term: " + searchTerm + ", split ip tokens: " + indexSegmentInfo.isSplitIpTokens() + ", optimize null search: " + indexSegmentInfo.isOptimizeNullSearch(), e);
									q = query;
								}
								if (q != null) {
									queriesMap.put(key, q);
								} else {
									q = query;
								}
							}
						} 
					}
					// Segments are searched one at a time, in reversed order. A collector error
					// stops the loop, and segments not yet searched are skipped.
					searchers[i].search(q, dhcs[i], updateResults);
					if (dhcs[i].hasError()) {
						throw new IOException(dhcs[i].getMessage());
					}
					// Canceled segments contribute nothing; reference-key searches keep hits only
					// in the per-segment collectors.
					if (!dhcs[i].isCanceled() && !multiSegmentCollector.isRefKeySearch()) {
						multiSegmentCollector.addResults(dhcs[i]);
						if (writeToDebugLog) {
							log.error("add results to multi collector " + segmentId + "  , "+lbmId +"  , " + query);
						}
					}
				}
			}
			
		}
		
		return null;
	}

	/**
	 * Parses a range like "[from TO to]". A bound that is empty, "-1" or unparsable stays open
	 * (-1). When both bounds end up open, or the flag is off, it returns null, meaning every
	 * segment is searched.
	 */
	public HashSet getSegmentsToUseForDateSearch(String dateSearchString) {
		if (!useSegmentInfosForDateSearch) {
			return null;
		}
		
		long searchDateFrom = -1;
		long searchDateTo = -1;
		try {
			// A string with "TO" but not " TO " makes ind1 -1; substring then throws, the outer
			// catch swallows it and both bounds stay open.
			if (dateSearchString.indexOf("[") != -1 && dateSearchString.indexOf("]") != -1 && dateSearchString.indexOf("TO") != -1) {
				int ind0 = dateSearchString.indexOf("[");
				int ind1 = dateSearchString.indexOf(" TO ");
				int ind2 = dateSearchString.indexOf("]");
				String fromDateStr = dateSearchString.substring(ind0+1, ind1).trim();
				if (fromDateStr.length() > 0 && !fromDateStr.equals("-1")) {
					try {
						Date minSearchDate = ZalmerioDateTools.stringToDate(fromDateStr);
						searchDateFrom = minSearchDate.getTime();
					} catch (ParseException e) {
						log.error("Failed to parse date search string " + fromDateStr, e);
					}
				}
				String toDateStr = dateSearchString.substring(ind1+4, ind2).trim();
				if (toDateStr.length() > 0 && !toDateStr.equals("-1")) {
					try {
						Date maxSearchDate = ZalmerioDateTools.stringToDate(toDateStr);
						searchDateTo = maxSearchDate.getTime();
						// Widens the upper bound by 60000 ms, one minute, e.g. an upper date at t
						// ms becomes t+60000.
						searchDateTo += 60000;
					} catch (ParseException e) {
						log.error("Failed to parse date search string " + toDateStr, e);
					}
				}
			}
		} catch (Exception e) {
			// do nothing
		}
		if (searchDateFrom == -1 && searchDateTo == -1) {
			return null; // no date search range
		}
		return getSegmentsToUseForDateSearch(searchDateFrom, searchDateTo);
	}
	
	
	/**
	 * Returns the ids of segments whose dates overlap the range. An empty set means no segment
	 * matches, and search() then searches nothing. Null means every segment is searched.
	 */
	public HashSet getSegmentsToUseForDateSearch(long minSearchTime,
			long maxSearchTime) {

		HashSet set = new HashSet();
		IndexSegmentsInfo segmentsInfo = getSegmentsInfo();
		if (segmentsInfo != null) {
			List list = segmentsInfo.getAllSegmentInfosList();
			int firstSegment = -1;
			int lastSegment = -1;
			IndexSegmentInfo segmentInfo = null;
			for (int i = 0; i < list.size(); i++) {
				segmentInfo = (IndexSegmentInfo) list.get(i);
				// One segment without an update date stops pruning, because its range cannot be
				// trusted.
				if (segmentInfo.getSegmentUpdateDate() <= 0) {
					return null; // search all segments
				}
				if (segmentInfo.isInDateRange(minSearchTime, maxSearchTime)) {
					set.add(segmentInfo.getSegmentId());
					// Segment ids must be numeric strings; otherwise parseInt throws
					// NumberFormatException out of this method.
					int segmentId = Integer.parseInt(segmentInfo.getSegmentId());
					if (firstSegment == -1 || segmentId < firstSegment) {
						firstSegment = segmentId;
					}
					if (segmentId > lastSegment) {
						lastSegment = segmentId;
					}
				}
			}
			
			boolean addFirstAndLastSegments = false;
			if (addFirstAndLastSegments) {
				if (firstSegment > 0) {
					firstSegment--;
					set.add(String.valueOf(firstSegment)); // add preceding segment
				}
				if (lastSegment != -1) {
					lastSegment ++;
					set.add(String.valueOf(lastSegment)); // add next segment
				}
			}
		} else {
			return null;
		}
		return set;
	}

	/**
	 * Same pruning as the date version but uses store reference bounds; either bound may be null,
	 * and the log then shows it as missing. Null entries in the segment list are skipped.
	 */
	public HashSet getSegmentsToUseByReference(StoreFileDataReference minRef,
			StoreFileDataReference maxRef) {
		boolean monitorSearchDebugGoToRef = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean(
				"monitor.search.debugGoToRef", false);
		HashSet set = new HashSet();
		String lbmId = this.lbmId;
		IndexSegmentsInfo segmentsInfo = getSegmentsInfo();
		if (segmentsInfo != null) {
			List list = segmentsInfo.getAllSegmentInfosList();
			int firstSegment = -1;
			int lastSegment = -1;
			IndexSegmentInfo segmentInfo = null;
			for (int i = 0; i < list.size(); i++) {
				segmentInfo = (IndexSegmentInfo) list.get(i);
				if (segmentInfo != null) {
					// Takes the log id from the first segment info, only for log messages.
					if (lbmId == null) {
						lbmId = segmentInfo.getLbmId();
					}
					// A segment without an update date stops pruning and returns null, so every
					// segment is searched.
					if (segmentInfo.getSegmentUpdateDate() <= 0) {
						if (monitorSearchDebugGoToRef) {
							log.error("No update date for segment " + segmentInfo.getSegmentId() + " of log " + lbmId);
						}
						return null; // search all segments
					}
					// Segment ids must be numeric strings for parseInt.
					if (segmentInfo.isInRefRange(minRef, maxRef)) {
						set.add(segmentInfo.getSegmentId());
						int segmentId = Integer.parseInt(segmentInfo.getSegmentId());
						if (firstSegment == -1 || segmentId < firstSegment) {
							firstSegment = segmentId;
						}
						if (segmentId > lastSegment) {
							lastSegment = segmentId;
						}
					}
				}
			}
			
			boolean addFirstAndLastSegments = false;
			if (addFirstAndLastSegments) {
				if (firstSegment > 0) {
					firstSegment--;
					set.add(String.valueOf(firstSegment)); // add preceding segment
				}
				if (lastSegment != -1) {
					lastSegment ++;
					set.add(String.valueOf(lastSegment)); // add next segment
				}
			}
			if (monitorSearchDebugGoToRef) {
				String minRefKey = minRef != null ? minRef.getKey() : "NO MIN REF";
				String maxRefKey = maxRef != null ? maxRef.getKey() : "NO MAX REF";
				log.error("segments to use by search on log " + lbmId + " with refs " + minRefKey + " - " + maxRefKey + ": " + set);
			}
		} else {
			if (monitorSearchDebugGoToRef) {
				log.error("No indexing info for log " + lbmId);
			}
			return null;
		}
		return set;
	}

	/**
	 * True when at least one segment was indexed with split IP tokens; false when there is no
	 * segment info.
	 */
	public boolean hasSplitIpTokensSegments() {
		IndexSegmentsInfo segmentsInfo = getSegmentsInfo();
		if (segmentsInfo != null) {
			List list = segmentsInfo.getAllSegmentInfosList();
			IndexSegmentInfo segmentInfo = null;
			for (int i = 0; i < list.size(); i++) {
				segmentInfo = (IndexSegmentInfo) list.get(i);
				if (segmentInfo.isSplitIpTokens()) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * True when at least one segment lacks the optimized null-search layout.
	 */
	public boolean hasNonOptimizedNullSearchSegments() {
		IndexSegmentsInfo segmentsInfo = getSegmentsInfo();
		if (segmentsInfo != null) {
			List list = segmentsInfo.getAllSegmentInfosList();
			IndexSegmentInfo segmentInfo = null;
			for (int i = 0; i < list.size(); i++) {
				segmentInfo = (IndexSegmentInfo) list.get(i);
				if (!segmentInfo.isOptimizeNullSearch()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * One segment's search, queued to ThreadsUtilization and run on a worker thread.
	 */
	class SegmentSearcherRunner implements ResourceConsumer {
		protected SegmentIndexSearcher searcher;
		protected Query query;
		protected DefaultSearcher.DefaultHitCollector collector;
		protected JobStatus status;
		protected boolean updateResults = false;
	
		public SegmentSearcherRunner(SegmentIndexSearcher searcher, Query query, DefaultSearcher.DefaultHitCollector collector, boolean updateResults) {
			this.searcher = searcher;
			this.query = query;
			this.collector = collector;
			this.updateResults = updateResults;
		}
	
		public void dispose() {
			
		}
	
		/**
		 * Errors never propagate: they are logged, and IO-type failures are recorded on the
		 * collector, which search() checks after the run.
		 */
		public void run(ResourceConsumptionInfo info) throws Exception {
			// Stays true unless results were published, so the finally block frees this segment's
			// slot in the ordered publish list.
			boolean doFinally = true;
			try {
				searcher.init();
				if (searcher.hasError() && collector.isUpdateErrorOnIOFailure()) {
					Exception e = searcher.getFailureCause();
					if (e instanceof IOException || e instanceof AlreadyClosedException) {
						throw new IOException("Failed to init searcher for log " + MultiSegmentIndexSearcher.this.lbmId + " and segmentid " + collector.getSegmentId(), e);
					}
				}
				
				// Sets the collector's max doc from the segment reader before searching. The
				// search passes false so that publishing happens below, in segment order.
				if (searcher.getIndexSearcher() != null) {
					IndexReader reader = searcher.getIndexSearcher().getIndexReader();
					if (reader != null) {
						this.collector.setMaxDoc(reader.maxDoc());
					}
					searcher.search(query, collector, false);
				}
				
				// Publishes through the shared info, which serializes segments in order. Without
				// that info the runner publishes directly.
				if (updateResults) {
					if (!collector.isCanceled()) {
						if (info instanceof SegmentSearcherResourceConsumptionInfo) {
							((SegmentSearcherResourceConsumptionInfo)info).updateResults(this.collector);
						} else {
							this.collector.updateResults();
						}
						// Published, so this segment was already removed from the pending list.
						doFinally = false;
					}
				}
				
				
						
	        } catch (Throwable e) {
				// Catches Throwable so that a failing segment cannot stop the worker thread.
				MultiSegmentIndexSearcher.log.error("Error running search for query " + query + " on log " + MultiSegmentIndexSearcher.this.lbmName
	                + " (" + MultiSegmentIndexSearcher.this.lbmId + ")", e);
				// Only IO-type failures mark the collector as failed, and only when the collector
				// asks for this.
				if ((e instanceof IOException || e instanceof AlreadyClosedException) && collector.isUpdateErrorOnIOFailure()) {
					collector.updateError(e.getMessage());
				}
			} finally {
				// Canceled, failed or non-updating runs still remove their segment from the
				// pending list; otherwise later segments would wait forever in updateResults.
				if (doFinally && updateResults && info instanceof SegmentSearcherResourceConsumptionInfo) {
					((SegmentSearcherResourceConsumptionInfo)info).releaseCollector(this.collector);
				}
	        }
		}
	
		public void stop() {
		
		}
		
	}
	
	/**
	 * Shared by all runners of one parallel search; its monitor orders the publishing of results.
	 */
	class SegmentSearcherResourceConsumptionInfo extends ResourceConsumptionInfo {
	
		/**
		 * Segment ids in search order; the head is the next segment allowed to publish.
		 */
		protected List<String> sortedSegments;
		
		public SegmentSearcherResourceConsumptionInfo(List<String> sortedSegments) {
			this.sortedSegments = sortedSegments; 
		}

		/**
		 * only update if first segment moves to segment id
		 * Also wait - in order to force serialization of updates
		 * 
		 */		
		public synchronized void updateResults(DefaultSearcher.DefaultHitCollector collector) {
			
			// A null collector is ignored.
			if (collector == null) {
				return;
			}
			
			// Waits until this collector's segment is at the head, then removes it, publishes and
			// wakes the other waiters. E.g. with order [5,4,3], if 4 finishes first it waits; 5
			// publishes and is removed, then 4 publishes.
			String segmentId = collector.getSegmentId();
			if (segmentId != null) {
				// If the list empties while waiting, the loop exits and the results are published
				// unordered below.
				while (sortedSegments != null && sortedSegments.size() > 0) {
					if (sortedSegments.get(0).equals(segmentId)) {
						sortedSegments.remove(0);
						collector.updateResults();
						this.notifyAll();
						return;
					}
					try {
						// Wakes on every notifyAll and checks the head again.
						this.wait();
					} catch (InterruptedException e) {
						// An interrupted wait returns without publishing.
						return;
					}
				}
				// List already empty or null: publish without ordering.
				collector.updateResults();
				this.notifyAll();
				
			} else {
				// Collectors with no segment id are published at once.
				collector.updateResults();
				this.notifyAll();
			}
			
		}

		/**
		 * removes the collector's segment from the pending segments
		 * and wakes up the waiting updates
		 * 
		 */		
		public synchronized void releaseCollector(DefaultSearcher.DefaultHitCollector collector) {
			
			if (collector == null) {
				return;
			}
			
			String segmentId = collector.getSegmentId();
			// Removes the first matching id wherever it sits in the list; a missing id changes
			// nothing.
			if (segmentId != null && sortedSegments != null && sortedSegments.size() > 0) {
				for (int i=0;i<sortedSegments.size();i++) {
					if ((sortedSegments.get(i)).equals(segmentId)) {
						sortedSegments.remove(i);
						break;
					}
				}
			}

			// Notifies even when nothing was removed, so waiters check the head again.
			this.notifyAll();
		}

		
	}
		
		
	
	/**
	 * Builds the queued runners and their shared ordering info, and returns null when the thread
	 * count works out to 0, e.g. a cap of 0. The caller must call run() on the result.
	 */
	protected ThreadsUtilization createThreadsUtilization(Query query, Collector results, SegmentIndexSearcher[] searchers, DefaultSearcher.DefaultHitCollector[] dhcs, boolean updateResults, SearchState searchState) {
		DefaultSearcher.MultiSegmentDefaultHitCollector multiSegmentCollector = (DefaultSearcher.MultiSegmentDefaultHitCollector)results;
		int numberOfThreads = this.maxNumberOfThreads != -1 ? Math.min(this.maxNumberOfThreads, searchers.length) : searchers.length;
		// Reached only with at least one searcher, so any cap other than 0 passes this check.
		if (numberOfThreads >= 1) {
			OptimizedResourceConsumersQueue q = new OptimizedResourceConsumersQueue();
			
			// Filled in the same order as the searchers, already reversed by search(), so
			// publishing follows that order.
			List<String> sortedSegments = new ArrayList<String>();
			
			// Same per-flag-combination query cache and fallback rules as the serial branch of
			// search().
			HashMap<String, Query> queriesMap = new HashMap<String, Query>();
            DefaultSearcher.SearchTermWrapper searchTermWrapper = multiSegmentCollector.getSearchTermWrapper();
			SearchTerm searchTerm = searchTermWrapper != null ? searchTermWrapper.getSearchTerm() : null;
			
            // Null searchers get no runner, and their collector slot stays null.
            for (int i=0;i<searchers.length;i++) {
                if (searchers[i] != null) {
                	dhcs[i] = multiSegmentCollector.getDefaultHitCollector(searchers[i].getSegmentId());
                	dhcs[i].setSearchState(searchState);
					Query segmentQuery = query;
					if (searchTerm != null && !multiSegmentCollector.isUpdateDocIdsSet()) {
						IndexSegmentInfo indexSegmentInfo = segmentsInfo.getSegmentInfo(searchers[i].getSegmentId());
						if (indexSegmentInfo != null && (indexSegmentInfo.isSplitIpTokens() != this.splitIpTokens || indexSegmentInfo.isOptimizeNullSearch() != this.optimizeNullSearch)) { // needs update
							String key = indexSegmentInfo.isSplitIpTokens() + "*;*" + indexSegmentInfo.isOptimizeNullSearch();
							segmentQuery = queriesMap.get(key);
							if (segmentQuery == null) {
								try {
									segmentQuery = multiSegmentCollector.getUpdatedQuery(indexSegmentInfo.isSplitIpTokens(), !indexSegmentInfo.isOptimizeNullSearch());
								} catch (Exception e) {
									log.error("Failed to create segment search query. Search term: " + searchTerm + ", split ip tokens: " + indexSegmentInfo.isSplitIpTokens() + ", optimize null search: " + indexSegmentInfo.isOptimizeNullSearch(), e);
									segmentQuery = query;
								}
								if (segmentQuery != null) {
									queriesMap.put(key, segmentQuery);
								} else {
									segmentQuery = query;
								}
							}
						} 
					}
                	// Each runner carries its segment's own query and collector.
                	SegmentSearcherRunner runner = new SegmentSearcherRunner(searchers[i], segmentQuery, dhcs[i], updateResults);
                	runner.status = new JobStatus();
                	// Only queued segments are listed, so every pending id has a runner that
                	// either publishes it or releases it.
                	sortedSegments.add(searchers[i].getSegmentId());
                	q.push(runner);
                }
            }
            
			// Thread count as computed above; at most the number of queued runners.
			ThreadsUtilization threadsUtilization = new ThreadsUtilization("segmentSearcher", numberOfThreads, q);
			SegmentSearcherResourceConsumptionInfo info = new SegmentSearcherResourceConsumptionInfo(sortedSegments);
			threadsUtilization.setInfo(info);
			return threadsUtilization;
			
		}
		return null;
		
	}
	
	/**
	 * Runs a plain Lucene search on its own thread; the lbmId and lbmName arguments are not
	 * stored.
	 */
	class SearcherThread extends Thread {
		IndexSearcher searcher;
		Query query;
		DefaultSearcher.DefaultHitCollector collector;
		boolean error = false;
		public SearcherThread(IndexSearcher searcher, Query query, DefaultSearcher.DefaultHitCollector collector, String lbmId, String lbmName) {
			this.searcher = searcher;
			this.query = query;
			this.collector = collector;
		}
		/**
		 * Failures are logged; IO-type failures are also recorded on the collector when it asks
		 * for this.
		 */
		public void run() {
			try {
				this.searcher.search(this.query, this.collector);
			} catch (Exception e) {
				MultiSegmentIndexSearcher.log.error("Error creating log search result for query " + query + " on log " + MultiSegmentIndexSearcher.this.lbmName
						+ " (" + MultiSegmentIndexSearcher.this.lbmId + ")", e);
				if ((e instanceof IOException || e instanceof AlreadyClosedException) && collector.isUpdateErrorOnIOFailure()) {
					this.collector.updateError(e.getMessage());
				}
			}
		}
	}

	/**
	 * Closes every segment searcher and ignores failures, so one bad segment does not stop the
	 * rest from closing.
	 */
	public void close() throws IOException {
		for (int i=0;i<this.indexSearchers.length;i++) {
			try
			{
				// Assumes a non-null searchers array.
				this.indexSearchers[i].close();
			} catch (Exception e)
			{}
		}
	}

	/**
	 * Always 0; no document frequency is summed across segments.
	 */
	public int docFreq(Term term) throws IOException {
		return 0;
	}
	
	/**
	 * Closes only searchers marked temporary, logs failures and continues with the next one.
	 */
	public void closeTemporarySearchers() {
		for (int i = 0; i < this.indexSearchers.length; i++) {
			if (this.indexSearchers[i].isTemporary()) {
				try
				{
	 				this.indexSearchers[i].close();
				} catch (IOException e)
				{
					log.error("Failed to close temporary segments searcher " + this.indexSearchers[i].getLbmId() + "(" + this.indexSearchers[i].getSegmentId() + ")", e);
				}
			}
		}
	}
	
	/**
	 * Always null; no single reader spans the segments.
	 */
	public IndexReader getIndexReader() {
		return null;
	}
	
	/**
	 * Stops the last parallel run, if any.
	 */
	public void pause() {
		if (threadsUtilization != null) {
			threadsUtilization.stop();
		}
		
	}
	
	/**
	 * Returns {earliest segment first date, latest segment last date}. E.g. segments (100,200) and
	 * (50,150) give {50,200}. With no segment info both values are -1.
	 */
	public long[] getIndexTimeRange() {
		long indexFirstDate = -1;
		long indexLastDate = -1;
		
		if (segmentsInfo != null) {
			List<IndexSegmentInfo> segmentInfos = segmentsInfo.getAllSegmentInfosList();
			if (segmentInfos != null) {
				if (segmentInfos != null && segmentInfos.size() > 0) {
					for (int i=0;i<segmentInfos.size();i++) {
						IndexSegmentInfo segmentInfo = segmentInfos.get(i);
						// -1 marks no value yet, so the first segment always sets the minimum.
						if (indexFirstDate == -1 || segmentInfo.getSegmentFirstDate() < indexFirstDate) {
							indexFirstDate = segmentInfo.getSegmentFirstDate();
						}
						if (segmentInfo.getSegmentLastDate() > indexLastDate) {
							indexLastDate = segmentInfo.getSegmentLastDate();
						}
					}
				}
			}
		}
		
		return new long[] {indexFirstDate, indexLastDate};
	}
}
