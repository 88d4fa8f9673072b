package zalmerio.eye.data.store.analytics;

import zalmerio.eye.data.filters.StringFilter;
import zalmerio.eye.data.store.data.PersistableReadRequest;
import zalmerio.eye.data.store.file.FileHandlerRequest;

/**
 * The fields below use -1 to mean unset. Over-time loading and updating default to on, and
 * truncation to off.
 */
public class ComputationResultsPersistencyReadRequest extends PersistableReadRequest {
	protected long computationResultsBlockTimeSpan = -1;
	protected long startTime = -1;
	protected long endTime = -1;
	protected long steps = -1;
	protected String aggType;
	protected boolean loadOverTimeData = true;
	protected boolean truncate = false;
	protected boolean updateResultsOverTime = true;
	protected StringFilter stringFilter = null;
	protected String group = null;
	
	public ComputationResultsPersistencyReadRequest(int version, long blockId, long currUid, long readTime) {
		super(version, blockId, currUid, readTime);
	}

	public ComputationResultsPersistencyReadRequest(int version) {
		super(version);
	}
	
	/**
	 * Only truncate and the string filter are copied. Other request types leave this object
	 * unchanged.
	 */
	public void updateFromFileHandlerRequest(FileHandlerRequest request) {
		if (request instanceof ComputationResultsFileHandlerRequest) {
			ComputationResultsFileHandlerRequest compResultsFileHandlerRequest = (ComputationResultsFileHandlerRequest)request;
			setTruncate(compResultsFileHandlerRequest.isTruncate());
			setStringFilter(compResultsFileHandlerRequest.getStringFilter());
		}
	}
	
	/**
	 * @return the computationResultsBlockTimeSpan
	 */
	public long getComputationResultsBlockTimeSpan() {
		return computationResultsBlockTimeSpan;
	}

	/**
	 * @param computationResultsBlockTimeSpan the computationResultsBlockTimeSpan to set
	 */
	public void setComputationResultsBlockTimeSpan(long computationResultsBlockTimeSpan) {
		this.computationResultsBlockTimeSpan = computationResultsBlockTimeSpan;
	}

	/**
	 * @return the startTime
	 */
	public long getStartTime() {
		return startTime;
	}

	/**
	 * @param startTime the startTime to set
	 */
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	/**
	 * @return the endTime
	 */
	public long getEndTime() {
		return endTime;
	}

	/**
	 * @param endTime the endTime to set
	 */
	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	/**
	 * @return the steps
	 */
	public long getSteps() {
		return steps;
	}

	/**
	 * @param steps the steps to set
	 */
	public void setSteps(long steps) {
		this.steps = steps;
	}

	/**
	 * @return the aggType
	 */
	public String getAggType() {
		return aggType;
	}

	/**
	 * @param aggType the aggType to set
	 */
	public void setAggType(String aggType) {
		this.aggType = aggType;
	}

	/**
	 * @return the loadOverTimeData
	 */
	public boolean isLoadOverTimeData() {
		return loadOverTimeData;
	}

	/**
	 * @param loadOverTimeData the loadOverTimeData to set
	 */
	public void setLoadOverTimeData(boolean loadOverTimeData) {
		this.loadOverTimeData = loadOverTimeData;
	}

	/**
	 * @return the truncate
	 */
	public boolean isTruncate() {
		return truncate;
	}

	/**
	 * @param truncate the truncate to set
	 */
	public void setTruncate(boolean truncate) {
		this.truncate = truncate;
	}

	/**
	 * @return the updateResultsOverTime
	 */
	public boolean isUpdateResultsOverTime() {
		return updateResultsOverTime;
	}

	/**
	 * @param updateResultsOverTime the updateResultsOverTime to set
	 */
	public void setUpdateResultsOverTime(boolean updateResultsOverTime) {
		this.updateResultsOverTime = updateResultsOverTime;
	}

	/**
	 * @return the stringFilter
	 */
	public StringFilter getStringFilter() {
		return stringFilter;
	}

	/**
	 * @param stringFilter the stringFilter to set
	 */
	public void setStringFilter(StringFilter stringFilter) {
		this.stringFilter = stringFilter;
	}

	/**
	 * @return the group
	 */
	public String getGroup() {
		return group;
	}

	/**
	 * @param group the group to set
	 */
	public void setGroup(String group) {
		this.group = group;
	}
}
