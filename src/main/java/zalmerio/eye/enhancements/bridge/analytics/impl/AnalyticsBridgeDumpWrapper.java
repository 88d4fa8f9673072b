/*
 * Serializable holder that pairs an issue-info map keyed by string with a list of analytics
 * over-time entries, so both can be written and read as one object. The setters store the given
 * references unchanged, and the getters return them.
 */
package zalmerio.eye.enhancements.bridge.analytics.impl;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import zalmerio.eye.data.common.prepared.types.AnalyticsIssueInfoDataResult;
import zalmerio.eye.data.common.prepared.types.AnalyticsPreparedDataResult;
import zalmerio.eye.enhancements.bridge.analytics.AnalyticsBridgeLogResult;
import zalmerio.eye.enhancements.bridge.services.ServiceBridgeOverTime;

public class AnalyticsBridgeDumpWrapper implements Serializable {
	
	private static final long serialVersionUID = -2141140394060718852L;
	
	/**
	 * Null until set; the map's runtime type must itself be serializable for the wrapper to
	 * serialize.
	 */
	protected Map<String, AnalyticsIssueInfoDataResult> cacheIssuesInfo;
	/**
	 * Also null until set, so readers of either field must handle null when nothing was stored.
	 */
	protected List<ServiceBridgeOverTime<AnalyticsBridgeLogResult, AnalyticsPreparedDataResult>> overtimesCache = null;
	
	public AnalyticsBridgeDumpWrapper() {
		
	}
	
	public Map<String, AnalyticsIssueInfoDataResult> getCacheIssuesInfo() {
		return cacheIssuesInfo;
	}
	
	public void setCacheIssuesInfo(Map<String, AnalyticsIssueInfoDataResult> cacheIssuesInfo) {
		this.cacheIssuesInfo = cacheIssuesInfo;
	}

	public List<ServiceBridgeOverTime<AnalyticsBridgeLogResult, AnalyticsPreparedDataResult>> getOvertimesCache() {
		return overtimesCache;
	}

	public void setOvertimesCache(List<ServiceBridgeOverTime<AnalyticsBridgeLogResult, AnalyticsPreparedDataResult>> overtimesCache) {
		this.overtimesCache = overtimesCache;
	}

}
