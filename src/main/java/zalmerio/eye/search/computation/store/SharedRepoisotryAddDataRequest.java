/*
 * Parameter object for SearcComputationSharedRepository.addData, carrying the source, the
 * serialized data, and flags and a time range describing it. The base repository reads only
 * dataSer. The other fields start as dataChanged=true, addMeta=true and full=false, with -1 for
 * the times and step.
 */
package zalmerio.eye.search.computation.store;

import java.io.Serializable;

public class SharedRepoisotryAddDataRequest{
	protected String source = null;
	protected Serializable dataSer = null;
	/**
	 * Defaults to true, so a request counts as changed unless a caller clears it.
	 */
	protected boolean dataChanged = true;
	/**
	 * Earlier meta the caller may supply; it stays null if none is given.
	 */
	protected SearcComputationSharedMeta previousMeta=null;
	/**
	 * -1 marks start, end and step as unset, matching the defaults of SearcComputationSharedMeta.
	 */
	protected long startTime=-1;
	protected long endTime=-1;
	protected long step=-1;
	protected boolean full=false;
	protected boolean addMeta=true;
	
	public SharedRepoisotryAddDataRequest() {
		super();
	}

	/**
	 * Leaves the flags and times at their defaults.
	 */
	public SharedRepoisotryAddDataRequest(String source, Serializable dataSer) {
		this.source = source;
		this.dataSer = dataSer;
	}
	public String getSource() {
		return source;
	}
	public void setSource(String source) {
		this.source = source;
	}
	public Serializable getDataSer() {
		return dataSer;
	}
	public void setDataSer(Serializable dataSer) {
		this.dataSer = dataSer;
	}

	public boolean isDataChanged() {
		return dataChanged;
	}



	public void setDataChanged(boolean dataChanged) {
		this.dataChanged = dataChanged;
	}

	public SearcComputationSharedMeta getPreviousMeta() {
		return previousMeta;
	}

	public void setPreviousMeta(SearcComputationSharedMeta previousMeta) {
		this.previousMeta = previousMeta;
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

	public boolean isFull() {
		return full;
	}

	public void setFull(boolean full) {
		this.full = full;
	}

	public boolean isAddMeta() {
		return addMeta;
	}

	public void setAddMeta(boolean addMeta) {
		this.addMeta = addMeta;
	}
	
}
