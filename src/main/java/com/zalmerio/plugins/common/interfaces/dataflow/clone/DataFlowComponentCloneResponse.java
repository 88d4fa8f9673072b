package com.zalmerio.plugins.common.interfaces.dataflow.clone;

import com.zalmerio.plugins.common.interfaces.dataflow.event.DataFlowEvent;

/**
 * The original event and its copy (the same object when nothing had to be copied).
 */
public class DataFlowComponentCloneResponse {
	protected DataFlowEvent origEvent;
	protected DataFlowEvent clonedEvent;

	public DataFlowComponentCloneResponse(DataFlowEvent origEvent, DataFlowEvent clonedEvent) {
		this.origEvent = origEvent;
		this.clonedEvent = clonedEvent;
	}

	public DataFlowEvent getOrigEvent() {
		return origEvent;
	}

	public DataFlowEvent getClonedEvent() {
		return clonedEvent;
	}
}
