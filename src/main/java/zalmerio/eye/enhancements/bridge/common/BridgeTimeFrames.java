/*
 * Collects time frames in a list and, once doFinal is called, sorts them in place by key and then
 * by start time. The add methods ignore a null argument and create the list if it was set to null.
 * Frames stay in insertion order until doFinal runs.
 */
package zalmerio.eye.enhancements.bridge.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

public class BridgeTimeFrames implements Serializable {

	protected List<BridgeTimeFrame> timeFrames = new ArrayList<>();
	
	public BridgeTimeFrames() {
		
	}

	public List<BridgeTimeFrame> getTimeFrames() {
		return timeFrames;
	}

	public void setTimeFrames(List<BridgeTimeFrame> timeFrames) {
		this.timeFrames = timeFrames;
	}
	
	/**
	 * Appends to the end; the sort order is only restored by calling doFinal again.
	 */
	public void addTimeFrame(BridgeTimeFrame timeFrame) {
		if(timeFrame == null) {
			return;
		}
		if(timeFrames == null) {
			timeFrames = new ArrayList<>();
		}
		timeFrames.add(timeFrame);
	}
	
	/**
	 * Appends the other holder's frames in their current order.
	 */
	public void addTimeFrames(BridgeTimeFrames bridgeTimeFrames) {
		if(bridgeTimeFrames == null) {
			return;
		}
		if(timeFrames == null) {
			timeFrames = new ArrayList<>();
		}
		timeFrames.addAll(bridgeTimeFrames.getTimeFrames());
	}

	/**
	 * A null or empty list is left as is.
	 */
	public void doFinal() {
		if(CollectionUtils.isEmpty(timeFrames)) {
			return;
		}
		//sort timeframes
		timeFrames.sort(BRIDGE_TIME_FRAME_COMPARATOR);
	}
	
	/**
	 * Orders frames by key, with null keys after non-null keys, then by start time. For example,
	 * keys "b" and null give -1, so the null-keyed frame sorts last.
	 */
	public static final Comparator<BridgeTimeFrame> BRIDGE_TIME_FRAME_COMPARATOR = (b1, b2) -> {
		String key1 = b1.getKey();
		String key2 = b2.getKey();
		int result = 0;
		// If both keys are the same object or both are null, the frames go straight to the
		// start-time comparison; distinct but equal strings reach compareTo and also give 0.
		if(key1 != key2) {
			if(key1 != null && key2 != null) {
				result = key1.compareTo(key2);
			} else {
				if(key1 != null) {
					result = -1;
				} else {
					result = 1;
				}
			}
		}
		if(result == 0) {
			return Long.compare(b1.getStartTime(), b2.getStartTime());
		} else {
			return result;
		}
	};

	@Override
	public String toString() {
		return "timeFrames = " + (timeFrames == null ? 0 : timeFrames.size());
	}
	
}
