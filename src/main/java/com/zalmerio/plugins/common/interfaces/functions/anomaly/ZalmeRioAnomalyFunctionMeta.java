package com.zalmerio.plugins.common.interfaces.functions.anomaly;

import java.io.Serializable;
import java.util.Map;

/**
 * What an anomaly function is told before it gets metrics: the time frame of the data and its
 * step (milliseconds), where anomalies start to count, and extra information.
 */
public class ZalmeRioAnomalyFunctionMeta implements Serializable {
	private static final long serialVersionUID = 1L;

	private long dataStartTime;
	private long dataEndTime;
	private long dataStep;
	private long anomalyStartTime;
	private Map<String, Serializable> extraInfo;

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

	public long getDataStep() {
		return dataStep;
	}

	public void setDataStep(long dataStep) {
		this.dataStep = dataStep;
	}

	public long getAnomalyStartTime() {
		return anomalyStartTime;
	}

	public void setAnomalyStartTime(long anomalyStartTime) {
		this.anomalyStartTime = anomalyStartTime;
	}

	public Map<String, Serializable> getExtraInfo() {
		return extraInfo;
	}

	public void setExtraInfo(Map<String, Serializable> extraInfo) {
		this.extraInfo = extraInfo;
	}
}
