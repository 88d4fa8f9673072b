package com.zalmerio.plugins.common.interfaces.dataflow.listener;

import com.zalmerio.plugins.common.interfaces.dataflow.context.DataFlowTriggerType;

/**
 * Subscribes a listener to the given trigger types.
 */
public class DataFlowAddListenerRequest {
	protected DataFlowListener listener;
	protected DataFlowTriggerType[] triggerTypes;

	public DataFlowAddListenerRequest(DataFlowListener listener, DataFlowTriggerType[] triggerTypes) {
		this.listener = listener;
		this.triggerTypes = triggerTypes;
	}

	public DataFlowListener getListener() {
		return listener;
	}

	public DataFlowTriggerType[] getTriggerTypes() {
		return triggerTypes;
	}
}
