/*
 * Tracks which segments a search has to cover and which of them have finished. It reports
 * completion when both sets are equal. Most accessors are synchronized, so segments can be added
 * from several threads.
 */
package zalmerio.eye.data.index.adapters.defaultadapter.impl;

import java.util.HashSet;

public class MultiSegmentSearchState extends SearchState {
	private static final long serialVersionUID = -8727797688561232511L;

	protected HashSet<String> searchSegments = new HashSet<String>();
	protected HashSet<String> completedSegments = new HashSet<String>();
	
	public MultiSegmentSearchState() {
	}
	
	public synchronized void addSearchSegment(String segmentId) {
		searchSegments.add(segmentId);
	}
	
	public synchronized void addCompletedSegment(String segmentId) {
		completedSegments.add(segmentId);
	}

	public String getSummary () {
		return super.getSummary() + ", search segments: " + searchSegments + ", completed segments: " + completedSegments; 
	}
	
	
	/**
	 * An empty search set never counts as complete. A completed id that is not in the search set
	 * also blocks completion: search {a} with completed {a, x} is false.
	 */
	public synchronized boolean isComplete() {
		return searchSegments != null && 
			   !searchSegments.isEmpty() && 
			   completedSegments != null && 
			   searchSegments.equals(completedSegments);
	}
	
	/**
	 * Works on clones, so the state itself is left unchanged. For example, search {a, b, c} with
	 * completed {a} gives {b, c}. If either set is empty, this returns null and not the full
	 * search set.
	 */
	public synchronized HashSet<String> getNonCompletedSegments() {
		if (searchSegments != null && searchSegments.size() > 0) {
			if (completedSegments != null && completedSegments.size() > 0) {
				HashSet<String> all = (HashSet<String>)searchSegments.clone();
				HashSet<String> complete = (HashSet<String>)completedSegments.clone();
				
				all.removeAll( complete );

				return all;
			}
		
		}
		
		return null;
	}

	/**
	 * Returns the live set, not a copy, and this getter is not synchronized.
	 */
	public HashSet<String> getSearchSegments() {
		return searchSegments;
	}

	public void setSearchSegments(HashSet<String> searchSegments) {
		this.searchSegments = searchSegments;
	}

	public synchronized HashSet<String> getCompletedSegments() {
		return completedSegments;
	}

	public synchronized void setCompletedSegments(HashSet<String> completedSegments) {
		this.completedSegments = completedSegments;
	}
	
}
