package com.zalmerio.plugins.common.interfaces.dataflow;

/**
 * A component that sends events out of the flow; an event it has sent is finished.
 */
public abstract class SendDataFlowComponent extends AbstractDataFlowComponent {

	@Override
	public DataFlowComponentType getType() {
		return DataFlowComponentType.send;
	}
}
