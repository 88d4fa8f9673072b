package com.zalmerio.plugins.common.interfaces.dataflow.trigger;

import com.zalmerio.plugins.common.interfaces.dataflow.context.DataFlowTriggerType;
import com.zalmerio.plugins.common.interfaces.dataflow.event.DataFlowEvent;

/**
 * Tells a listener what happened: its type, the component (or flow) it happened in, and the event.
 */
public class DataFlowTriggerEvent {
	protected DataFlowTriggerType type;
	protected Object source;
	protected DataFlowEvent event;

	public DataFlowTriggerEvent(DataFlowTriggerType type, Object source, DataFlowEvent event) {
		this.type = type;
		this.source = source;
		this.event = event;
	}

	public DataFlowTriggerType getType() {
		return type;
	}

	public Object getSource() {
		return source;
	}

	public DataFlowEvent getEvent() {
		return event;
	}
}
