package zalmerio.eye.data.index.adapters.defaultadapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TermRangeQuery;
import org.apache.lucene.store.AlreadyClosedException;
import org.apache.lucene.util.Version;

import zalmerio.config.Configuration;
import zalmerio.eye.LinearBrowsingManager;
import zalmerio.eye.data.index.SearcherWrapper;
import zalmerio.eye.data.index.adapters.SearchAdapter;
import zalmerio.eye.data.index.adapters.defaultadapter.impl.MultiSegmentIndexSearcher;
import zalmerio.eye.data.index.adapters.defaultadapter.impl.SegmentIndexSearcher;
import zalmerio.eye.data.index.adapters.defaultadapter.io.ZalmerioSimpleCharStream;
import zalmerio.eye.data.index.adapters.defaultadapter.util.date.DateSearchQueryWrapper;
import zalmerio.eye.data.index.adapters.defaultadapter.util.date.ScorerTimeRangeFilter;
import zalmerio.eye.data.log.files.MultiFilesDataSource;
import zalmerio.eye.data.log.files.SshMediaMultiFilesDataSource;
import zalmerio.eye.data.log.store.StoreDataReference;
import zalmerio.eye.data.log.store.StoreFileDataReference;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.data.xml.XMLElementDataSource;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.search.SearchTerm;

public class DefaultSearcher extends SearchAdapter {

	protected static final Logger log = Logger.getLogger(DefaultSearcher.class);
    protected static Pattern ALL_PATTERN;
    public static final Pattern DATE_FILTER_PATTERN = Pattern.compile("\\[(\\d+)\\s+TO\\s+(\\d+)\\]");
    protected static HashSet<String> selectorDates;
    
    protected DateSearchResults dateSearchResults = null;
    protected DefaultHitCollector collector = null;
    protected LogSearchQuery lsq;
    protected Analyzer analyzer;
    protected Calendar cal;
    protected IndexSearcherWrapper searcher = null;
    protected LogSearchResults cacheResults = null;
    protected StoreDataReference minDataRef = null;
    protected StoreDataReference maxDataRef = null;
    protected int maxDataRefDocId = -1;
    protected String maxDataRefSegmentId = null;
    protected boolean writeToDebugLog = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("searchEngineCache.writeToDebugLog", false);

    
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
     * Splits the query by date results and runs each part on its own thread with a cloned
     * collector, then merges. The last error reported by any thread is thrown as an IOException,
     * and in that case nothing is merged.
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
    			// Every thread is joined before errors are checked, so no search is still running
    			// when the method throws or merges.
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
    		log.debug("Time to run " + queries.length + " threads for query " + searchString
    				+ " in log " + lbmName + ": " + (end - start));
    	}
    }
   
    /**
     * One thread per segment, each feeding that segment's own collector from the multi-segment
     * collector; the collector passed in must be a MultiSegmentDefaultHitCollector.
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
    			// Only IO and closed-index failures are recorded on the collector, and only when
    			// it asks for that; other errors are just logged, so the caller sees no error for
    			// them.
    			if ((e instanceof IOException || e instanceof AlreadyClosedException) && collector.isUpdateErrorOnIOFailure()) {
    				collector.updateError(e.getMessage());
    			}
    		}
    	}
    }
   
    /**
     * A null data source is accepted only for SSH multi-file sources during a search engine
     * search.
     */
    public static boolean allowNullDs(boolean searchEngineSearch, LinearDataSource lds) {
    	return ((lds instanceof SshMediaMultiFilesDataSource) && searchEngineSearch);
    }  
   
    protected DateSearchResults searchDates(IndexSearcherWrapper searcher, SearchTerm luceneSearchTerm, IndexInfo indexInfo, boolean searchEngineSearch, LinearBrowsingManager lbm, LinearDataSource ds)
    		throws Exception {
   
    	long start = System.currentTimeMillis();
    	Set resultSet = new HashSet();
    	long indexStartDate = -1;
    	long indexEndDate = -1;
    	QueryParser parser = new QueryParser(Version.LUCENE_40, "startDate", analyzer);
    	if (searcher instanceof MultiSegmentIndexSearcher) {
    		MultiSegmentIndexSearcher multiSearcher = (MultiSegmentIndexSearcher) searcher;
    		long indexTimeRange[] = multiSearcher.getIndexTimeRange();
    		if (indexTimeRange != null && indexTimeRange.length == 2) {
    			indexStartDate = indexTimeRange[0];
    			indexEndDate = indexTimeRange[1];
    		}
    	}

    	DateSearchQueryWrapper dateSearchQueryWrapper = DefaultSearcherHelper.getDataSearchQueryWrapper(luceneSearchTerm, indexStartDate, indexEndDate);
   
    	// An error here means the requested date range falls outside the index range, so an empty
    	// result is returned without searching.
    	if (dateSearchQueryWrapper.isError()) {
    		// Can never find anything because doc date range does not fit in index range
    		return new DateSearchResults();
    	}

    	String searchString = dateSearchQueryWrapper.getDateSearchQuery();
    	// A query matching ALL_PATTERN is replaced by the time-range clause instead of being ANDed
    	// with it.
    	boolean isAll = (searchString != null ? ALL_PATTERN.matcher(searchString).matches() : false);
 
    	String timeRangeSearchString = dateSearchQueryWrapper.getTimeRangeSearchQuery();
    	ScorerTimeRangeFilter scorerTimeRangeFilter = dateSearchQueryWrapper.getScorerTimeRangeFilter();

    	String dateSearchString = searchString;
   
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
    		// Round the lower bound down to its block start, so documents whose block begins
    		// before the requested time are still found; lowerEndByStep is the exclusive end of
    		// that first block.
    		long lowerStartByStep = DateUtil.getStartTimeByStep(lower, ZalmerioSimpleCharStream.MAX_BLOCK_TIMESPAN, cal);
    		long lowerEndByStep = lowerStartByStep + ZalmerioSimpleCharStream.MAX_BLOCK_TIMESPAN;

    		long upper = ZalmerioDateTools.stringToTime(upperTermStr);
    		long upperStartByStep = DateUtil.getStartTimeByStep(upper, ZalmerioSimpleCharStream.MAX_BLOCK_TIMESPAN, cal);
    		// The upper block end is inclusive, hence the -1; for a block span S starting at U, it
    		// covers U through U+S-1.
    		long upperEndByStep = upperStartByStep + ZalmerioSimpleCharStream.MAX_BLOCK_TIMESPAN - 1;
   
    		if (writeToDebugLog) {
    			log.error("search dates for log " + lbm.getId() + " ,  , " + lower + " , " + lowerTermStr + " , " +
    					dateSearchString + " , " + dateSearchQueryWrapper.getDateSearchQuery());  
    		}
    		
    		// With cached results, only the gaps not covered by the cache are searched again: from
    		// the cache start to the new lower bound, and from the cache end to the new upper
    		// bound.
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
    			// The cached max reference key is searched again if its document now holds a
    			// different lastRefKey, or if the stored doc id is past maxDoc in its segment,
    			// meaning the segment changed.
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

    		// Widen the date search only when the requested range does not fall on block
    		// boundaries of MAX_BLOCK_TIMESPAN; a slack of 60000 ms (one minute) past the upper
    		// bound is tolerated before widening the end.
    		if (lowerStartByStep < lower || upperEndByStep > upper + 60000) {
    			String lowerStartTermStr = ZalmerioDateTools.dateToString(new Date(lowerStartByStep), ZalmerioDocument.RESOLUTION);
    			String lowerEndTermStr = ZalmerioDateTools.dateToString(new Date(lowerEndByStep), ZalmerioDocument.RESOLUTION);

    			// Only the lower edge is moved to the block start; the upper term stays as
    			// requested, and any time-range clause is appended again because searchString was
    			// rebuilt.
    			if (lowerStartByStep < lower) {
    				dateSearchString = "[" + lowerStartTermStr + " TO " + upperTermStr + "]";
    				searchString = dateSearchString;
    				if (timeRangeSearchString != null) {
    					searchString += (" AND " + timeRangeSearchString);
    				}
    			}
    			// When the bounds fall in different blocks, the marginal query covers the partial
    			// first block and the partial last block so their documents can be checked
    			// individually.
    			if (lowerStartByStep < upperStartByStep) {
    				String upperStartTermStr = ZalmerioDateTools.dateToString(new Date(upperStartByStep), ZalmerioDocument.RESOLUTION);
    				// If the upper bound sits exactly on a block start, the last block has no
    				// partial part to search, so the marginal flag is used instead.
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

    	Query query = parser.parse(searchString);
    	DateSearchResults dateSearchResults = null;
    	try {
    		collector = getDefaultHitCollector(resultSet, searcher, indexInfo, lbm, searchEngineSearch, ds, luceneSearchTerm.getTermType(), searchString, false);
    		collector.setUpdateDocIdsSet(true);
    		collector.setMinDateStr(lowerTermStr);
    		collector.setUpdateMinDocIdForDateSearch(false);
    		
    		if (searcher instanceof MultiSegmentIndexSearcher) {
    			MultiSegmentIndexSearcher multiSearcher = (MultiSegmentIndexSearcher) searcher;
    			updateCollectorSegmentsToUse(multiSearcher, collector, searchString);
    		}
    		
    		// The ref-key search runs before the main date query, with the ref-key flag set only
    		// for that search, so the collector can tell those hits apart.
    		if(refKeySearchString != null) {
    			collector.setRefKeySearch(true);		
    			Query refKeyQuery = new TermQuery(new Term("lastRefKey", refKeySearchString));
    			searcher.search(refKeyQuery, collector, false);
    			collector.setRefKeySearch(false);
    		}
    		searcher.search(query, collector, false);
    		// Reset before any further searches; the collector may set it again while collecting
    		// hits.
    		maxDataRefDocId = -1;

    		if (searcher instanceof MultiSegmentIndexSearcher) {
    			MultiSegmentIndexSearcher multiSearcher = (MultiSegmentIndexSearcher) searcher;
    			// The min gap search is the only one that updates the minimum doc id; the max gap
    			// search turns this off again so it cannot move the minimum.
    			if(minSearchString != null) {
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
    		
    		// Data refs are resolved only after all date searches, so hits from the ref-key, main,
    		// min and max searches all count.
    		collector.updateDateSearchDataRefs();
    		dateSearchResults = collector.dateSearchResults;

    		if (dateSearchResults != null) {
    			// The marginal search runs only when the main search found something, and reuses
    			// the same collector with the marginal flag set.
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
    		// IO failures and a closed index are passed on to the caller; any other error is
    		// logged and yields null rather than partial results.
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
     * Narrows the segments for a date search to those that also hold the min or max data
     * reference, and applies them only if the collector has no segments yet.
     */
    protected void updateCollectorSegmentsToUse(IndexSearcherWrapper searcher, DefaultHitCollector collector, String searchString) {

    	MultiSegmentIndexSearcher multiSearcher = (MultiSegmentIndexSearcher)searcher;
    	HashSet segmentsToUse = multiSearcher.getSegmentsToUseForDateSearch(searchString);
    	if (segmentsToUse != null) {
    		HashSet segmentsToUseByReference = null;  
    		// The min reference narrows the segments only when cached results exist whose start
    		// time differs from the query's start time.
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
    				// Segments must match both the date range and the references; retainAll
    				// changes the set returned by the searcher in place.
    				segmentsToUse.retainAll(segmentsToUseByReference);	
    			}
    		}		

    		if(collector.getSegmentsToUse() == null || collector.getSegmentsToUse().size() == 0) {
    			collector.setSegmentsToUse(segmentsToUse);	
    		}
    	}
   
    }
   
    /**
     * Merges results in order: a result whose start is at or before the previous end extends that
     * span, and any other result starts a new span. The input list must be sorted by reference for
     * this to work.
     */
    public static List updateList(List list, LinearDataSource ds, boolean getOverTimeResults) {
    	ArrayList resultList = new ArrayList();
    	LogSearchResult lastResult = null;
    	LogSearchResult lastUseResult = null;
    	Comparator dsComp = ds.getDataRefComparator();
      
    	for (int i = 0; i < list.size(); i++) {
    		LogSearchResult result = (LogSearchResult)list.get(i);
    		if (lastResult != null) {
    			// Over-time results with the same start and end times belong to the same index
    			// document, so they are merged before the spans are checked.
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

    	// If the final kept span was extended by later results, its end is moved to the data
    	// source's current position after seeking, so the whole last match is shown.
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

    protected void updateLogSearchResults(LogSearchResults logSearchResults) {
    	// Cache bounds are written only after a date search has run; otherwise the results are
    	// left unchanged.
    	if (dateSearchResults != null) {  
    		logSearchResults.setMinRefKey((minDataRef != null) ? minDataRef.getKey() : null);
    		logSearchResults.setMaxRefKey((maxDataRef != null) ? maxDataRef.getKey() : null);
    		logSearchResults.setMaxRefDocId(maxDataRefDocId);
    		logSearchResults.setMaxRefSegmentId(maxDataRefSegmentId);
    		logSearchResults.setStartTime(lsq.getStartTime());
    		logSearchResults.setEndTime(lsq.getEndTime());
    	}
    }
    
    protected LogSearchResults search(LogSearchQuery lsq, LinearBrowsingManager lbm, XMLElementDataSource ds) {
    	return search(lsq, lbm, ds.getDataSource());
    }
  
	protected LogSearchInfo createLogSearchInfo(LogSearchQuery lsq, LinearBrowsingManager lbm, LinearDataSource ds, SearcherWrapper searchWrapper) {
		LogSearchInfo result = new LogSearchInfo(lbm.getId());
		// End refs are set only when the query continues an existing search or keeps doc scores.
		// The file-based max refs are tried first, then the ones from the browsing manager.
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

}
