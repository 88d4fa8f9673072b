/*
 * Wraps a dashboard cache query in an analytics update and broadcasts it to every service of the
 * bridge manager singleton, building that manager first if needed.
 */
package zalmerio.eye.enhancements.bridge;

import zalmerio.eye.enhancements.bridge.common.EnhancementsBridgeServiceAnalyticsUpdate;
import zalmerio.eye.reports.health.ui.DashboardUpdateCacheQuery;

public class EnhancementsBridgeServiceHelper {

	public static void updateAnalyticsLogCache(DashboardUpdateCacheQuery query) {
		EnhancementsBridgeServiceAnalyticsUpdate analyticsUpdate = new EnhancementsBridgeServiceAnalyticsUpdate(query);
		EnhancementsBridgeServiceManager mgr = EnhancementsBridgeServiceManager.getInstance();
		mgr.dataServicesUpdate(analyticsUpdate);
	}
	
}
