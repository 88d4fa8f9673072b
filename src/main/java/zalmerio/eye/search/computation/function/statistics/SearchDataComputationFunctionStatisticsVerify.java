/*
 * Mutable holder for one statistics verification step: step and meta-step counters, a start and
 * end time, a main-step flag and a Calendar to reuse, with every numeric field starting at -1 and
 * no logic beyond getters and setters.
 */
package zalmerio.eye.search.computation.function.statistics;

import java.util.Calendar;

public class SearchDataComputationFunctionStatisticsVerify {

	protected long step = -1;
	
	protected long metaStep = -1;
	protected long startTime = -1;
	protected long endTime = -1;
	protected boolean isMainStep = false;
	
	/**
	 * Stored by reference; nothing in this class creates or copies it.
	 */
	protected Calendar reuseCal;

	public long getStep() {
		return step;
	}

	public void setStep(long step) {
		this.step = step;
	}

	public long getMetaStep() {
		return metaStep;
	}

	public void setMetaStep(long metaStep) {
		this.metaStep = metaStep;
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

	public boolean isMainStep() {
		return isMainStep;
	}

	public void setMainStep(boolean isMainStep) {
		this.isMainStep = isMainStep;
	}

	public Calendar getReuseCal() {
		return reuseCal;
	}

	public void setReuseCal(Calendar reuseCal) {
		this.reuseCal = reuseCal;
	}

}
