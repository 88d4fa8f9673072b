package com.zalmerio.plugins.common.interfaces.functions.anomaly;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Metrics in the order they were added.
 */
public class ZalmeRioAnomalyMetricDataSets implements Serializable {
	private static final long serialVersionUID = 1L;

	private List<ZalmeRioAnomalyMetric> metrics = new ArrayList<ZalmeRioAnomalyMetric>();

	public void addMetric(ZalmeRioAnomalyMetric metric) {
		metrics.add(metric);
	}

	public List<ZalmeRioAnomalyMetric> getMetrics() {
		return metrics;
	}

	public void setMetrics(List<ZalmeRioAnomalyMetric> metrics) {
		this.metrics = metrics;
	}
}
