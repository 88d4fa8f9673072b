package zalmerio.eye.search.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

public class TimeFramesUtil {

	/**
	 * Sorts the time frames by start time and merges adjacent and overlapping ones,
	 * so that no time is covered twice
	 * @param origTimeFrames
	 */
	public static Collection<SearchDataTimeFrame> shrinkIntersections(Collection<SearchDataTimeFrame> origTimeFrames) {
		
		// Null and single-frame input are returned as the same object, not a new list.
		if (origTimeFrames == null || origTimeFrames.size() < 2) {
			return origTimeFrames;
		}
		
		List<SearchDataTimeFrame> timeFrames = new ArrayList<SearchDataTimeFrame>(origTimeFrames);
		// Sorting by start time is what lets a single pass merge by looking only at the last kept
		// frame.
		timeFrames.sort(Comparator.comparingLong(SearchDataTimeFrame::getStartTime));
		
		List<SearchDataTimeFrame> newTimeFrames = new ArrayList<SearchDataTimeFrame>();
		//always add first frame
		SearchDataTimeFrame lastTimeFrame = timeFrames.get(0);
		newTimeFrames.add(lastTimeFrame);
		for (int i=1;i<timeFrames.size();i++) {
			SearchDataTimeFrame timeFrameToAdd = timeFrames.get(i);
			// Frames whose end plus one equals the next start are joined, so end times are treated
			// as inclusive: 0-9 and 10-19 become 0-19.
			if (lastTimeFrame.getEndTime() + 1 == timeFrameToAdd.getStartTime()) {
				//no intersection we can join by unite adjacent intervals
				lastTimeFrame.setEndTime(timeFrameToAdd.getEndTime());
			}
			else if (lastTimeFrame.getEndTime() < timeFrameToAdd.getStartTime()) {
				//add new interval
				newTimeFrames.add(timeFrameToAdd);
				// A gap means this frame starts a new run; later frames merge into it.
				lastTimeFrame = timeFrameToAdd;
			}
			else if (timeFrameToAdd.getEndTime() > lastTimeFrame.getEndTime()) {
				//overlapping frame, extend the last frame to cover it
				lastTimeFrame.setEndTime(Math.max(lastTimeFrame.getEndTime(), timeFrameToAdd.getEndTime()));
			}
			else {
				//nothing to do timeFrameToAdd is already intersected so no need to add it in case it does not add any new time to search
				//and yes this lastTimeFrame.getEndTime() >= timeFrameToAdd.getStartTime()
				//adding timeFrameToAdd will only cause double fetching and double calculation results in the aggregation
			}
		}
		
		return newTimeFrames;
		
		
	}

}
