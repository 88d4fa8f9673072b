/*
 * Request for analytics bridge calls; it adds nothing to the time-service request.
 */
package zalmerio.eye.enhancements.bridge.analytics;

import zalmerio.eye.enhancements.bridge.services.TimeServiceBridgeRequest;

public class AnalyticsBridgeRequest extends TimeServiceBridgeRequest {

}
