package com.zalmerio.sdk.client.reports;

import java.io.Serializable;
import java.util.Properties;

/**
 * The reply of the server to a report request (prepare or generate), sent back as the message
 * data: the report's result values as string properties, in the same form as the request's
 * ReportClientQuery properties.
 */
public class ReportClientResult implements Serializable {

	private static final long serialVersionUID = -1837284771904513262L;

	protected Properties resultProp;

	public ReportClientResult() {

		resultProp = new Properties();
	}

	public String getProperty(String key) {
		return resultProp.getProperty(key);
	}

	public void setProperty(String key, String value) {
		resultProp.setProperty(key, value);
	}

	public Properties getResultProp() {
		return resultProp;
	}

	public void setResultProp(Properties resultProp) {
		this.resultProp = resultProp;
	}

	public String toString() {
		return String.valueOf(resultProp);
	}
}
