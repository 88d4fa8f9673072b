/*
 * Contract for checking logs and computing analytics, both taking the same request type.
 */
package zalmerio.eye.enhancements.bridge.analytics;

public interface AnalyticsBridge {
	
	AnalyticsBridgeResult verifyLogs(AnalyticsBridgeRequest request);
	AnalyticsBridgeResult calculateAnalytics(AnalyticsBridgeRequest request);

}
