/*
 * Log result bound to analytics prepared data; its clone override casts the superclass clone, so
 * callers get this type without a cast of their own.
 */
package zalmerio.eye.enhancements.bridge.analytics;

import zalmerio.eye.data.common.prepared.types.AnalyticsPreparedDataResult;
import zalmerio.eye.enhancements.bridge.services.ServiceTimeBridgeLogResult;

public class AnalyticsBridgeLogResult extends ServiceTimeBridgeLogResult<AnalyticsPreparedDataResult> implements Cloneable {

	private static final long serialVersionUID = -351060640695111294L;



	/**
	 * Throws CloneNotSupportedException only if the superclass clone does.
	 */
	@Override
	public AnalyticsBridgeLogResult clone() throws CloneNotSupportedException {
		return (AnalyticsBridgeLogResult) super.clone();
	}
	
	
}
