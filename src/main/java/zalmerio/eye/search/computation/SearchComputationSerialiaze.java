package zalmerio.eye.search.computation;

import java.io.Serializable;

/**
 * Serializable holder for one computation's cached result over a time range and step, with the
 * data reference it reached and the reference it started from.
 */
public class SearchComputationSerialiaze implements Serializable, Cloneable {

	private static final long serialVersionUID = 4127835620185149933L;

	/**
	 * -1 marks an unset time or step.
	 */
	protected long startTime = -1;
	protected long endTime = -1;
	protected long step = -1;

	protected Serializable data;

	protected Serializable dataRef = null;

	protected Serializable previousDataRef = null;

	public SearchComputationSerialiaze() {
		super();
	}

	public SearchComputationSerialiaze(long startTime, long endTime, long step) {
		super();
		this.startTime = startTime;
		this.endTime = endTime;
		this.step = step;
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

	public Serializable getData() {
		return data;
	}

	public void setData(Serializable data) {
		this.data = data;
	}

	public Serializable getDataRef() {
		return dataRef;
	}

	public void setDataRef(Serializable dataRef) {
		this.dataRef = dataRef;
	}

	public Serializable getPreviousDataRef() {
		return previousDataRef;
	}

	public void setPreviousDataRef(Serializable previousDataRef) {
		this.previousDataRef = previousDataRef;
	}

	/**
	 * Shallow copy: data and references are shared with the original.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
