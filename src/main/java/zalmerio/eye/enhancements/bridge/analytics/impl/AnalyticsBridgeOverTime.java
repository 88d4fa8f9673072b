/*
 * Binds the generic over-time type to analytics log results and prepared data, so it can be named
 * without type arguments; it adds no members.
 */
package zalmerio.eye.enhancements.bridge.analytics.impl;

import zalmerio.eye.data.common.prepared.types.AnalyticsPreparedDataResult;
import zalmerio.eye.enhancements.bridge.analytics.AnalyticsBridgeLogResult;
import zalmerio.eye.enhancements.bridge.services.ServiceBridgeOverTime;

public class AnalyticsBridgeOverTime extends ServiceBridgeOverTime<AnalyticsBridgeLogResult, AnalyticsPreparedDataResult> {

	private static final long serialVersionUID = 7200263114817911426L;

}
