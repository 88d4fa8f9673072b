package com.zalmerio.plugins.common.interfaces.functions.anomaly;

import java.io.Serializable;

/**
 * One measure handed to an anomaly function: its time, its values, whether it is new data, and the
 * values of its meta columns.
 */
public class ZalmeRioAnomalyMetric implements Serializable {
	private static final long serialVersionUID = 1L;

	private long time;
	private Object[] values;
	private boolean newMetrics;
	private ZalmeRioAnomalyMetricMeta meta;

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

	public boolean isNewMetrics() {
		return newMetrics;
	}

	public void setNewMetrics(boolean newMetrics) {
		this.newMetrics = newMetrics;
	}

	public ZalmeRioAnomalyMetricMeta getMeta() {
		return meta;
	}

	public void setMeta(ZalmeRioAnomalyMetricMeta meta) {
		this.meta = meta;
	}
}
