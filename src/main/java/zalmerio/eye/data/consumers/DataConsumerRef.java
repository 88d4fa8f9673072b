/*
 * Serializable and cloneable position marker for a data consumer, holding start and last data ref
 * keys, a time range, a creation time, an id and a segment id. Time fields use -1 to mean unset.
 * updateWithOtherRef merges another ref's times into this one: it widens minTime and maxTime and
 * keeps the latest createdTime, and it leaves the keys, id and segment unchanged.
 */
package zalmerio.eye.data.consumers;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

public class DataConsumerRef implements Serializable, Cloneable {

	private static final long serialVersionUID = -8876913400881189004L;

	protected String lastDataRefKey;
	protected String startDataRefKey;
	protected long minTime = -1;
	protected long maxTime = -1;
	protected long createdTime = -1;
	protected long id = 0;
	protected int segmentId = 0;
	
	public DataConsumerRef() {
		
	}
	
	public DataConsumerRef(String lastDataRefKey) {
		this.lastDataRefKey = lastDataRefKey;
	}

	public String getLastDataRefKey() {
		return lastDataRefKey;
	}

	public void setLastDataRefKey(String lastDataRefKey) {
		this.lastDataRefKey = lastDataRefKey;
	}

	/**
	 * Jackson leaves this field out of the JSON when it is null, so refs without a start key
	 * serialize without it.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public String getStartDataRefKey() {
		return startDataRefKey;
	}

	public void setStartDataRefKey(String startDataRefKey) {
		this.startDataRefKey = startDataRefKey;
	}

	public long getMinTime() {
		return minTime;
	}

	public void setMinTime(long minTime) {
		this.minTime = minTime;
	}

	public long getMaxTime() {
		return maxTime;
	}

	public void setMaxTime(long maxTime) {
		this.maxTime = maxTime;
	}

	public long getCreatedTime() {
		return createdTime;
	}
	
	public void setCreatedTime(long createdTime) {
		this.createdTime = createdTime;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public int getSegmentId() {
		return segmentId;
	}

	public void setSegmentId(int segmentId) {
		this.segmentId = segmentId;
	}
	
	@Override
	public DataConsumerRef clone() throws CloneNotSupportedException {
		return (DataConsumerRef) super.clone();
	}
	
	public void updateWithOtherRef(DataConsumerRef ref) {
		if (ref == null) {
			return;
		}
		
		// Widens the time range only with positive values. While minTime is still -1, the first
		// positive value sets it.
		if (ref.getMinTime() > 0 && (this.getMinTime() < 0 || ref.getMinTime() < this.getMinTime())) {
			this.setMinTime(ref.getMinTime());
		}
		
		// Values of 0 or less never replace the current one. With this maxTime at 100, a ref
		// maxTime of 250 gives 250, while a ref maxTime of -1 keeps 100.
		if (ref.getMaxTime() > 0 && ref.getMaxTime() > this.getMaxTime()) {
			this.setMaxTime(ref.getMaxTime());
		}
		
		if (ref.getCreatedTime() > 0 && ref.getCreatedTime() > this.getCreatedTime()) {
			this.setCreatedTime(ref.getCreatedTime());
		}
	}
}
