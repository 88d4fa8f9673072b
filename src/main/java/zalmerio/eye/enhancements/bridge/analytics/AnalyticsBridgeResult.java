/*
 * Result of analytics bridge calls: the time-service result bound to analytics prepared data, with
 * no added members.
 */
package zalmerio.eye.enhancements.bridge.analytics;

import zalmerio.eye.data.common.prepared.types.AnalyticsPreparedDataResult;
import zalmerio.eye.enhancements.bridge.services.TimeServiceBridgeResult;

public class AnalyticsBridgeResult extends TimeServiceBridgeResult<AnalyticsPreparedDataResult> {



}
