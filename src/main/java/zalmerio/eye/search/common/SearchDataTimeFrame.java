package zalmerio.eye.search.common;

import java.io.Serializable;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * A time frame of search data: start and end time, the step of its slots, an optional event time
 * (the time of the event the frame belongs to; -1 when unset) and a key naming the frame (for
 * example the statistics group it was built for). -1 marks an unset time or step.
 */
public class SearchDataTimeFrame implements Serializable, Cloneable {

	private static final long serialVersionUID = 2361745079862194231L;

	private static final Logger log = Logger.getLogger(SearchDataTimeFrame.class);

	protected long startTime = -1;
	protected long endTime = -1;
	protected long step = -1;
	protected long eventTime = -1;
	protected String key;

	public SearchDataTimeFrame(long startTime, long endTime, long step) {
		this.startTime = startTime;
		this.endTime = endTime;
		this.step = step;
	}

	public SearchDataTimeFrame(long startTime, long endTime, long step, long eventTime) {
		this(startTime, endTime, step);
		this.eventTime = eventTime;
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

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	/**
	 * Copy of all the fields; null if the copy fails.
	 */
	@Override
	public SearchDataTimeFrame clone() {
		try {
			return (SearchDataTimeFrame) super.clone();
		} catch (CloneNotSupportedException e) {
			log.error("Failed to clone time frame " + this, e);
			return null;
		}
	}

	@Override
	public String toString() {
		return "SearchDataTimeFrame [key=" + key + ", start=" + (startTime < 0 ? String.valueOf(startTime) : new Date(startTime).toString())
				+ ", end=" + (endTime < 0 ? String.valueOf(endTime) : new Date(endTime).toString()) + ", step=" + step
				+ ", eventTime=" + eventTime + "]";
	}
}
