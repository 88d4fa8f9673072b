package com.zalmerio.plugins.common.interfaces.functions.anomaly;

/**
 * Asks an anomaly function for its final results; totalMetrics holds the metrics of the whole
 * time frame when they were kept.
 */
public class FinalAnomalyRequest {
	private ZalmeRioAnomalyMetricDataSets totalMetrics;

	public ZalmeRioAnomalyMetricDataSets getTotalMetrics() {
		return totalMetrics;
	}

	public void setTotalMetrics(ZalmeRioAnomalyMetricDataSets totalMetrics) {
		this.totalMetrics = totalMetrics;
	}
}
