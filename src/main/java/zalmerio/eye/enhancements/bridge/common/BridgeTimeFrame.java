package zalmerio.eye.enhancements.bridge.common;

import java.io.Serializable;

/**
 * A time frame a bridge service computes over: start and end time, the step it is divided
 * into, the time of the event it was built for (-1 when none) and its key.
 */
public class BridgeTimeFrame implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	protected long startTime;
	protected long endTime;
	protected long step;
	protected long eventTime = -1;
	protected String key;

	public BridgeTimeFrame() {
	}

	public BridgeTimeFrame(long startTime, long endTime, long step) {
		this.startTime = startTime;
		this.endTime = endTime;
		this.step = step;
	}

	/**
	 * The key naming the frame (the search frame it was built from); null when unset.
	 */
	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public long getStep() {
		return step;
	}

	public void setStep(long step) {
		this.step = step;
	}

	public long getEventTime() {
		return eventTime;
	}

	public void setEventTime(long eventTime) {
		this.eventTime = eventTime;
	}

	@Override
	public BridgeTimeFrame clone() throws CloneNotSupportedException {
		return (BridgeTimeFrame) super.clone();
	}

	@Override
	public String toString() {
		return "BridgeTimeFrame[" + startTime + " - " + endTime + ", step=" + step + (key != null ? ", key=" + key : "") + (eventTime != -1 ? ", eventTime=" + eventTime : "") + "]";
	}
}
