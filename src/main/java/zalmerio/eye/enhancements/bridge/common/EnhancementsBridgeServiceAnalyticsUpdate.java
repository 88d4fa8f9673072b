/*
 * Update notice that carries a dashboard cache query for analytics bridge services; the query is
 * null when the no-argument constructor is used.
 */
package zalmerio.eye.enhancements.bridge.common;

import zalmerio.eye.reports.health.ui.DashboardUpdateCacheQuery;

public class EnhancementsBridgeServiceAnalyticsUpdate extends EnhancementsBridgeServiceUpdate {
	
	protected DashboardUpdateCacheQuery query = null;
	
	public EnhancementsBridgeServiceAnalyticsUpdate() {
		
	}
	
	public EnhancementsBridgeServiceAnalyticsUpdate(DashboardUpdateCacheQuery query) {
		this.query  = query;
	}

	public DashboardUpdateCacheQuery getQuery() {
		return query;
	}

	public void setQuery(DashboardUpdateCacheQuery query) {
		this.query = query;
	}
}
