/*
 * Combines per-segment DateSearchResults, keyed by segment id, and answers aggregate questions
 * across them. The results count as empty only if every segment's results are empty, and min and
 * max docs are taken over all segments. A time range filter is pushed to each segment as its own
 * clone. An empty map counts as empty and yields -1 for both min and max.
 */
package zalmerio.eye.data.index.adapters.defaultadapter.segment;

import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Logger;

import zalmerio.eye.data.index.adapters.defaultadapter.DateSearchResults;
import zalmerio.eye.data.index.adapters.defaultadapter.util.date.ScorerTimeRangeFilter;

public class MultiSegmentDateSearchResults extends DateSearchResults {
	private static final Logger log = Logger.getLogger(MultiSegmentDateSearchResults.class);

	/**
	 * Keys are segment ids; adding under an existing id replaces the earlier results.
	 */
	protected HashMap segmentsDateSearchResults = new HashMap();
	
	public boolean isEmpty() {
		Iterator it = segmentsDateSearchResults.values().iterator();
		while(it.hasNext()) {
			DateSearchResults dsr = (DateSearchResults) it.next();
			if(!dsr.isEmpty()) {
				return false;
			}
		}

		return true;
	}

	public void addDateSearchResults(String segmentId, DateSearchResults dateSearchResults) {
		segmentsDateSearchResults.put(segmentId, dateSearchResults);
	}
	
	public DateSearchResults getDateSearchResults(String segmentId) {
		return (DateSearchResults) segmentsDateSearchResults.get(segmentId);
	}
	
	/**
	 * -1 means no segment has a doc. Segments that return -1 are skipped, so they never take
	 * over as the minimum.
	 */
	public int getMinDateSearchResultDoc() {
		int minDoc = -1;
		int dsrMinDoc = -1;
		Iterator it = segmentsDateSearchResults.values().iterator();
		while(it.hasNext()) {
			DateSearchResults dsr = (DateSearchResults) it.next();
			dsrMinDoc = dsr.getMinDateSearchResultDoc();
			// Example: segments returning -1, 7 and 3 give 7 first, then 3.
			if((dsrMinDoc != -1) && ((minDoc == -1) || (dsrMinDoc < minDoc))) {
				minDoc = dsrMinDoc;
			}
		}

		return minDoc;
	}

	public int getMaxDateSearchResultDoc() {
		int maxDoc = -1;
		int dsrMaxDoc = -1;
		Iterator it = segmentsDateSearchResults.values().iterator();
		while(it.hasNext()) {
			DateSearchResults dsr = (DateSearchResults) it.next();
			dsrMaxDoc = dsr.getMaxDateSearchResultDoc();
			// Since maxDoc starts at -1, segments returning -1 never win; segments returning 4, -1
			// and 9 give 9.
			if(dsrMaxDoc > maxDoc) {
				maxDoc = dsrMaxDoc;
			}
		}

		return maxDoc;
	}
	
	public void setScorerTimeRangeFilter(ScorerTimeRangeFilter scorerTimeRangeFilter) {
		// The parent stores the filter first. For a null filter only the parent is updated, and
		// each segment keeps its previous filter.
		super.setScorerTimeRangeFilter(scorerTimeRangeFilter);
		
		if(scorerTimeRangeFilter != null) {
			Iterator it = segmentsDateSearchResults.values().iterator();
			while(it.hasNext()) {
				DateSearchResults dsr = (DateSearchResults) it.next();
				try {
					// Each segment receives a separate copy, not the shared instance; if cloning
					// fails, the error is logged and that segment keeps its old filter.
					ScorerTimeRangeFilter dsrScorerTimeRangeFilter = (ScorerTimeRangeFilter) scorerTimeRangeFilter.clone();
					if(dsrScorerTimeRangeFilter != null) {
						dsr.setScorerTimeRangeFilter(dsrScorerTimeRangeFilter);
					}
				}
				catch(CloneNotSupportedException e) {
					log.error("Failed to clone scorer time range filter " + scorerTimeRangeFilter, e);
				}
			}
		}
	}
	
	/**
	 * Returns the live map, so changes through it affect these results.
	 */
	public HashMap getSegmentsDateSearchResults() {
		return segmentsDateSearchResults;
	}

	/**
	 * A null map makes isEmpty and the min and max methods throw NullPointerException.
	 */
	public void setSegmentsDateSearchResults(HashMap segmentsDateSearchResults) {
		this.segmentsDateSearchResults = segmentsDateSearchResults;
	}

}
