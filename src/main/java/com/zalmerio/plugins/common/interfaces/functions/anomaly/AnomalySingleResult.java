package com.zalmerio.plugins.common.interfaces.functions.anomaly;

import java.io.Serializable;

/**
 * One anomaly found: its time, values, description and confidence (-1 when unknown), and where
 * known the expected value, its thresholds and the change, also in percent (NaN when unknown).
 */
public class AnomalySingleResult implements Serializable {
	private static final long serialVersionUID = 1L;

	private long time;
	private Object[] values;
	private String desc;
	private double confidence = -1;
	private double expected = Double.NaN;
	private double minThreshold = Double.NaN;
	private double maxThreshold = Double.NaN;
	private double change = Double.NaN;
	private double changePercent = Double.NaN;

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public Object[] getValues() {
		return values;
	}

	public void setValues(Object[] values) {
		this.values = values;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public double getConfidence() {
		return confidence;
	}

	public void setConfidence(double confidence) {
		this.confidence = confidence;
	}

	public double getExpected() {
		return expected;
	}

	public void setExpected(double expected) {
		this.expected = expected;
	}

	public double getMinThreshold() {
		return minThreshold;
	}

	public void setMinThreshold(double minThreshold) {
		this.minThreshold = minThreshold;
	}

	public double getMaxThreshold() {
		return maxThreshold;
	}

	public void setMaxThreshold(double maxThreshold) {
		this.maxThreshold = maxThreshold;
	}

	public double getChange() {
		return change;
	}

	public void setChange(double change) {
		this.change = change;
	}

	public double getChangePercent() {
		return changePercent;
	}

	public void setChangePercent(double changePercent) {
		this.changePercent = changePercent;
	}
}
