/*
 * Bundles a serializable collection of SearchDataTimeFrame entries with two switches: whether the
 * current time should be added and whether the search should be split by time frames. Frames can
 * be replaced as a whole or appended one at a time, and isEmpty treats a null collection and an
 * empty one alike.
 */
package zalmerio.eye.search.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

public class SearchDataTimeFramesInfo implements Serializable{

	private static final long serialVersionUID = -6838878799576382058L;

	/**
	 * Stays null until a constructor, setTimeFrames or the first addTimeFrame call supplies a
	 * collection, so getTimeFrames can return null.
	 */
	protected Collection<SearchDataTimeFrame> timeFrames = null;
	
	protected boolean shouldAddCurrentTime = true;
	
	protected boolean shouldSplitByTimeFrames = false;
	
	public SearchDataTimeFramesInfo() {
		
	}
	
	public SearchDataTimeFramesInfo(
			Collection<SearchDataTimeFrame> timeFrames,
			boolean shouldAddCurrentTime) {
		// Delegates to the full constructor with splitting off, the same as the field default.
		this(timeFrames, shouldAddCurrentTime, false);
	}
	
	public SearchDataTimeFramesInfo(
			Collection<SearchDataTimeFrame> timeFrames,
			boolean shouldAddCurrentTime,
			boolean shouldSplitByTimeFrames) {
		
		super();
		this.timeFrames = timeFrames;
		this.shouldAddCurrentTime = shouldAddCurrentTime;
		this.shouldSplitByTimeFrames = shouldSplitByTimeFrames;
		
	}

	public Collection<SearchDataTimeFrame> getTimeFrames() {
		return timeFrames;
	}
	public void setTimeFrames(
			Collection<SearchDataTimeFrame> timeFrames) {
		this.timeFrames = timeFrames;
	}

	public void addTimeFrame(SearchDataTimeFrame timeFrame) {
		if (timeFrames == null) {
			// Created lazily so that a default-constructed instance can still take frames; a
			// collection passed in from outside is appended to in place.
			timeFrames = new ArrayList<SearchDataTimeFrame>();
		}
		timeFrames.add(timeFrame);
	}

	public boolean isShouldAddCurrentTime() {
		return shouldAddCurrentTime;
	}

	public void setShouldAddCurrentTime(boolean shouldAddCurrentTime) {
		this.shouldAddCurrentTime = shouldAddCurrentTime;
	}

	public boolean isShouldSplitByTimeFrames() {
		return shouldSplitByTimeFrames;
	}

	public void setShouldSplitByTimeFrames(boolean shouldSplitByTimeFrames) {
		this.shouldSplitByTimeFrames = shouldSplitByTimeFrames;
	}

	public boolean isEmpty() {
		return (timeFrames == null || timeFrames.isEmpty());
	}
	
	
}
