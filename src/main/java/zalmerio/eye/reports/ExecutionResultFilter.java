/*
 * Holds the criteria that ExecutionResult.accept reads: an id, a time window, a data-time window,
 * execution-time bounds, a step, a minimum span and a dirty selection. A field left at its default
 * turns its check off, except the time window, whose default 0–0 accepts results starting at or
 * after 0.
 */
package zalmerio.eye.reports;

import org.apache.log4j.Logger;

public class ExecutionResultFilter implements Cloneable {

	public static final int ALL_DATA_TYPE = 0;
	public static final int NON_DIRTY_ONLY_TYPE = 1;
	public static final int DIRTY_ONLY_TYPE = 2;

	protected long startTime;
	protected long endTime;
	/**
	 * -1 by default, so any positive data start passes accept's data-time check and the data
	 * window has no upper bound.
	 */
	protected long dataStartTime = -1;
	protected long dataEndTime = -1;
	protected long fromExecutionTime;
	protected long toExecutionTime;
	protected String id;
	protected long step;
    /**
     * -1 turns off accept's minimum-span check.
     */
    protected long minData = -1;
	/**
	 * setDataType accepts any int. accept filters only on 1 (non-dirty) and 2 (dirty), and
	 * isAllowDirty is true for every value except 1.
	 */
	protected int dataType = ALL_DATA_TYPE;
	
	protected static final Logger log = Logger.getLogger(ExecutionResultFilter.class);

	public ExecutionResultFilter() {
	}

	public ExecutionResultFilter(long startTime, long endTime) {
		this.startTime = startTime;
		this.endTime = endTime;
	}

	/**
	 * A shallow copy, which is enough here because every field is a primitive or a String.
	 */
	public Object clone() {
		ExecutionResultFilter result = null;

		try {
			result = (ExecutionResultFilter) super.clone();
		} catch (CloneNotSupportedException e) {
			log.error("Failed to clone ExecutionResultFilter", e);
		}

		return result;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getDataStartTime() {
		return dataStartTime;
	}

	public void setDataStartTime(long dataStartTime) {
		this.dataStartTime = dataStartTime;
	}

	public long getDataEndTime() {
		return dataEndTime;
	}

	public void setDataEndTime(long dataEndTime) {
		this.dataEndTime = dataEndTime;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public long getFromExecutionTime() {
		return fromExecutionTime;
	}

	public void setFromExecutionTime(long fromExecutionTime) {
		this.fromExecutionTime = fromExecutionTime;
	}

	public long getToExecutionTime() {
		return toExecutionTime;
	}

	public void setToExecutionTime(long toExecutionTime) {
		this.toExecutionTime = toExecutionTime;
	}

	public long getStep() {
		return step;
	}

	public void setStep(long step) {
		this.step = step;
	}

	public long getMinData() {
        return minData;
    }

    public void setMinData(long minData) {
        this.minData = minData;
    }

	public boolean isAllowDirty() {
		return dataType != NON_DIRTY_ONLY_TYPE;
	}

	public void setAllData() {
		this.dataType = ALL_DATA_TYPE;
	}

	public boolean isNonDirtyOnly() {
		return dataType == NON_DIRTY_ONLY_TYPE;
	}

	public void setNonDirtyOnly() {
		this.dataType = NON_DIRTY_ONLY_TYPE;
	}

	public boolean isDirtyOnly() {
		return dataType == DIRTY_ONLY_TYPE;
	}

	public void setDirtyOnly() {
		this.dataType = DIRTY_ONLY_TYPE;
	}

	public int getDataType() {
		return dataType;
	}

	public void setDataType(int dataType) {
		this.dataType = dataType;
	}
}
