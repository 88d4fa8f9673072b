package zalmerio.eye.data.index.adapters.defaultadapter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.lucene.search.Collector;
import zalmerio.eye.LinearBrowsingManager;
import zalmerio.eye.data.index.adapters.SearchAdapter;
import zalmerio.eye.data.index.adapters.defaultadapter.impl.MultiSegmentIndexSearcher;
import zalmerio.eye.data.index.adapters.defaultadapter.impl.SegmentIndexSearcher;
import zalmerio.eye.data.index.adapters.defaultadapter.segment.MultiSegmentDateSearchResults;
import zalmerio.eye.data.index.adapters.defaultadapter.util.date.ScorerTimeRangeFilter;
import zalmerio.eye.data.log.store.StoreDataReference;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.util.search.SearchTerm;

/**
 * Search adapter whose progress is reported through a DefaultHitCollector; getPrecentPosition
 * returns 100 once complete, the collector's position while running, and -1 before any collector
 * is set.
 */
public class DefaultSearcher extends SearchAdapter {
	
	protected DateSearchResults dateSearchResults = null;
	protected DefaultHitCollector collector = null;
	protected LogSearchQuery lsq; 
	protected IndexSearcherWrapper searcher = null;
	protected boolean complete = false;
	protected LogSearchResults cacheResults = null;
	protected StoreDataReference minDataRef = null;
	protected StoreDataReference maxDataRef = null;
	/**
	 * Doc id and segment id belonging to maxDataRef, both set by updateDateSearchDataRefs; -1 and
	 * null mean no maximum has been found yet.
	 */
	protected int maxDataRefDocId = -1;
	protected String maxDataRefSegmentId = null;
	protected static final Logger log = Logger.getLogger(DefaultSearcher.class);
	
	public static class SearchTermWrapper {
		protected SearchTerm searchTerm;
		protected DateSearchResults dateSearchResults;
		public SearchTermWrapper(SearchTerm st, DateSearchResults dateSearchResults){
			searchTerm = st;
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
	
	protected static class IndexInfo {
		long indexDate;
		long indexCreated;
		long lastIndexed;
		
		public IndexInfo(long indexDate, long indexCreated, long lastIndexed){
			this.indexDate = indexDate;
			this.indexCreated = indexCreated;
			this.lastIndexed = lastIndexed;
		}
	}
	
	public class DefaultHitCollector extends Collector implements Cloneable {
		boolean updateErrorOnIOFailure = false;
		ScorerTimeRangeFilter scorerTimeRangeFilter;
		SearchTermWrapper searchTermWrapper;
		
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
	 * Collector that fans a search out over segments, keeping one child collector per segment id
	 * and merging their results into this collector's own sets.
	 */
	public class MultiSegmentDefaultHitCollector extends DefaultHitCollector {
		HashMap<String, DefaultHitCollector> defaultHitCollectors = new HashMap<String, DefaultHitCollector>();
		protected HashSet segmentsToUse = null;
		
		public MultiSegmentDefaultHitCollector(Set resultSet, MultiSegmentIndexSearcher searcher, IndexInfo indexInfo, LinearBrowsingManager lbm,
				boolean searchEngineSearch, LinearDataSource ds, int searchTermType, String searchString, boolean isNot){
			// The parent is built with a null searcher, so getSearcher falls back to it only for a
			// segment id that has no child collector.
			super(resultSet, null, indexInfo, lbm, searchEngineSearch, ds, searchTermType, searchString, isNot);
			SegmentIndexSearcher[] searchers = searcher.getIndexSearchers();
			if(searchers != null){
				for(int i = 0; i < searchers.length; i++){
					// Each child gets its own empty result set, which updateResultSet and
					// updateComplementaryResultSet later union into this collector's set.
					DefaultHitCollector collector = new DefaultHitCollector(new HashSet(), searchers[i], indexInfo, lbm, searchEngineSearch, ds, searchTermType, searchString, isNot);
					// The map is keyed by segment id, so a second searcher with the same id
					// replaces the earlier child collector.
					addDefaultHitCollector(searchers[i].getSegmentId(), collector);
				}
			}
		}

		protected IndexSearcherWrapper getSearcher(String segmentId){
			DefaultHitCollector collector = defaultHitCollectors.get(segmentId);
			if(collector != null){
				return collector.searcher;
			}
			return searcher;
		}
		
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
			// Nothing is trimmed unless cacheResults is set; a null or empty list is left
			// untouched.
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
							// A docId of -1 on the minimum score means the segment has no minimum,
							// so its scores are kept as they are.
							if(collector != null && collectorMinDocScore != null && collectorMinDocScore.docId != -1){
								if (docScore instanceof DocScoreRange) {
									DocScoreRange docScoreRange = (DocScoreRange) docScore;
									// A range that ends before the minimum is dropped whole; one
									// that straddles it has its end moved to the minimum. For a
									// minimum of 50, 10-40 is dropped and 10-70 becomes 10-50.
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
									// A single score is dropped only when it equals the minimum
									// doc exactly; scores before it are kept.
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
				// The list is replaced only if something changed, so an untouched DocScores keeps
				// its original list.
				if(docScoresUpdated){
					docScores.setDocScoresList(docScoresUpdatedList);
				}
			}
		}
		
		public void setUpdateDocIdsSet(boolean updateDocIdsSet) {
			this.updateDocIdsSet = updateDocIdsSet;
			// Each call resets the merged date results, so results gathered by an earlier merge
			// are discarded.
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
			// Unlike the other setters this stores the marginal flag in updateDocIdsSet, which
			// addResults and merge then read.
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
		public void merge(DefaultHitCollector[] hitCollectors) {
			// Clearing segmentsToUse lets getSearchPosition count every segment until addResults
			// names the ones that have date results.
			segmentsToUse = null;
			if(hitCollectors != null && hitCollectors.length > 0){
				for(int i = 0; i < hitCollectors.length; i++){
					// Only collectors that are collecting doc ids or have finished searching are
					// merged.
					if(hitCollectors[i].updateDocIdsSet || hitCollectors[i].searchCompleted){
						addResults(hitCollectors[i]);
					}
				}
			}
		}
		public void addResults(DefaultHitCollector dhc){
			String segmentId = dhc.segmentId;
			DateSearchResults segmentDateSearchResults = dhc.dateSearchResults;
			// In doc-id mode only non-empty per-segment date results are merged, and only those
			// segments are marked for use; otherwise plain results are appended.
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
		 * Returns a percentage: positions of the used segments are summed, but divided by the
		 * count of all segments. Two segments with one used at 0.5 give 0.5/2*100 = 25.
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
			// With no child collectors count is 0 and the result is NaN.
			return (pos/count*100);
		}

		/**
		 * Widens the searcher-wide min and max date refs with each segment's; the max doc id and
		 * segment id change only when some segment raises the max.
		 */
		public void updateDateSearchDataRefs() {
			Iterator it = defaultHitCollectors.values().iterator();
			StoreDataReference min = DefaultSearcher.this.minDataRef;
			StoreDataReference max = DefaultSearcher.this.maxDataRef;
			int maxDocId = -1;
			String maxSegmentId = null;
			while(it.hasNext()){
				DefaultHitCollector collector = (DefaultHitCollector) it.next();
				// min == null means no reference yet, so the first non-null segment value is taken
				// as it is.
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
			// When no segment raises the max, the doc id becomes -1 and the segment id null even
			// though maxDataRef keeps its earlier value.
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

		/**
		 * Only the children are updated; this collector's own flag is left as it was.
		 */
		public void setUpdateMinDocIdForDateSearch(boolean updateMinDocIdForDateSearch) {
			Iterator it = defaultHitCollectors.values().iterator();
			while(it.hasNext()){
				DefaultHitCollector collector = (DefaultHitCollector) it.next();
				collector.setUpdateMinDocIdForDateSearch(updateMinDocIdForDateSearch);
			}
		}

		public void setScorerTimeRangeFilter(ScorerTimeRangeFilter scorerTimeRangeFilter) {
			this.scorerTimeRangeFilter = scorerTimeRangeFilter;
			Iterator it = defaultHitCollectors.values().iterator();
			while(it.hasNext()){
				DefaultHitCollector collector = (DefaultHitCollector) it.next();
				try {
					// Each child gets its own clone of the filter so that no two segments share
					// one filter instance.
					ScorerTimeRangeFilter scorerTrFilter = (ScorerTimeRangeFilter) scorerTimeRangeFilter.clone();
					if(scorerTrFilter != null){
						collector.setScorerTimeRangeFilter(scorerTrFilter);
					}
				} catch (CloneNotSupportedException e) {
					// If cloning fails the child keeps its earlier filter and the error is only
					// logged.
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
