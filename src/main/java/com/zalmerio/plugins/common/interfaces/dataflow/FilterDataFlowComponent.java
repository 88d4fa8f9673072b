package com.zalmerio.plugins.common.interfaces.dataflow;

import com.zalmerio.plugins.common.interfaces.dataflow.apply.DataFlowApplyRequest;
import com.zalmerio.plugins.common.interfaces.dataflow.apply.DataFlowApplyResponse;

/**
 * A component that lets an event go on, unchanged, or drops it.
 */
public abstract class FilterDataFlowComponent extends AbstractDataFlowComponent {

	public abstract boolean accept(DataFlowApplyRequest request);

	@Override
	public DataFlowComponentType getType() {
		return DataFlowComponentType.filter;
	}

	@Override
	public DataFlowApplyResponse apply(DataFlowApplyRequest request) {
		if (request == null || request.getEvent() == null) {
			return DataFlowApplyResponse.error();
		}
		if (accept(request)) {
			return DataFlowApplyResponse.continueWithoutCloning(request.getEvent());
		}
		return DataFlowApplyResponse.filtered(request.getEvent());
	}
}
