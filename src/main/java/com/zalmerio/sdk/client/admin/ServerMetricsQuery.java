package com.zalmerio.sdk.client.admin;

/**
 * Query to set the metrics measured on a server: the host and the metrics action.
 */
public class ServerMetricsQuery
{
	protected String host = null;
	protected String metrics = null;

	public ServerMetricsQuery()
	{
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getMetrics() {
		return metrics;
	}

	public void setMetrics(String metrics) {
		this.metrics = metrics;
	}

}
