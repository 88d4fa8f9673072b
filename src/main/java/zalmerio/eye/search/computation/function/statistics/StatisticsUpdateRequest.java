/*
 * Mutable request handed to updateFromStatisticsFunctionSerialiaze: a serializable payload with
 * its meta start, end and step, a step, flags for last data and main step, and a Calendar from the
 * caller.
 */
package zalmerio.eye.search.computation.function.statistics;

import java.io.Serializable;
import java.util.Calendar;

public class StatisticsUpdateRequest {

	
	protected Serializable ser;
	/**
	 * All four long fields stay -1 until a caller sets them.
	 */
	protected long metaStartTime = -1;
	protected long metaEndTime = -1;
	protected long metaStep = -1;
	protected long step = -1;
	protected boolean lastData =  false;
	protected boolean isMainStep = false;
	/**
	 * Stored and returned as the same object; no copy is made.
	 */
	protected Calendar reuseCal;
	
	public StatisticsUpdateRequest(){
	}
	
	/**
	 * Sets only the payload; every other field keeps its default.
	 */
	public StatisticsUpdateRequest(Serializable ser) {
		this.ser = ser;
	}
	
	public Serializable getSer() {
		return ser;
	}

	public void setSer(Serializable ser) {
		this.ser = ser;
	}

	public long getMetaStartTime() {
		return metaStartTime;
	}

	public void setMetaStartTime(long metaStartTime) {
		this.metaStartTime = metaStartTime;
	}

	public long getMetaEndTime() {
		return metaEndTime;
	}

	public void setMetaEndTime(long metaEndTime) {
		this.metaEndTime = metaEndTime;
	}

	public long getMetaStep() {
		return metaStep;
	}

	public void setMetaStep(long metaStep) {
		this.metaStep = metaStep;
	}
	
	public long getStep() {
		return step;
	}

	public void setStep(long step) {
		this.step = step;
	}

	public boolean isLastData() {
		return lastData;
	}

	public void setLastData(boolean lastData) {
		this.lastData = lastData;
	}
	
	public boolean isMainStep() {
		return isMainStep;
	}

	public void setMainStep(boolean mainStep) {
		isMainStep = mainStep;
	}

	public Calendar getReuseCal() {
		return reuseCal;
	}

	public void setReuseCal(Calendar reuseCal) {
		this.reuseCal = reuseCal;
	}
}
