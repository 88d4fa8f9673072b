/*
 * Holds the analytics metadata for an aggregation; the field is transient, so a deserialized
 * instance has null metadata until it is set again.
 */
package zalmerio.eye.data.aggregate.admin;

import java.io.Serializable;

import zalmerio.eye.analytics.common.AnalyticsMetaData;

public class AnalyticsAggConf implements Serializable
{
	private static final long serialVersionUID = -280441226776188996L;
	
	protected transient AnalyticsMetaData analyticsMetaData = null;

	public AnalyticsMetaData getAnalyticsMetaData() {
		return analyticsMetaData;
	}

	public void setAnalyticsMetaData(AnalyticsMetaData analyticsMetaData) {
		this.analyticsMetaData = analyticsMetaData;
	}

	
	
}
