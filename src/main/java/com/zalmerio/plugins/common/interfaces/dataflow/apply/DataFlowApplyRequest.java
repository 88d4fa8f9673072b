package com.zalmerio.plugins.common.interfaces.dataflow.apply;

import com.zalmerio.plugins.common.interfaces.dataflow.context.DataFlowContext;
import com.zalmerio.plugins.common.interfaces.dataflow.event.DataFlowEvent;

/**
 * One event handed to a component, with the context of the flow run. cloneNeeded tells a component
 * that changes the event that the event is shared with other branches, so it must work on a copy.
 */
public class DataFlowApplyRequest {
	protected DataFlowEvent event;
	protected DataFlowContext context;
	protected boolean cloneNeeded = false;

	public DataFlowApplyRequest() {
	}

	public DataFlowApplyRequest(DataFlowEvent event, DataFlowContext context) {
		this.event = event;
		this.context = context;
	}

	public DataFlowApplyRequest(DataFlowEvent event, DataFlowContext context, boolean cloneNeeded) {
		this.event = event;
		this.context = context;
		this.cloneNeeded = cloneNeeded;
	}

	public DataFlowEvent getEvent() {
		return event;
	}

	public void setEvent(DataFlowEvent event) {
		this.event = event;
	}

	public DataFlowContext getContext() {
		return context;
	}

	public void setContext(DataFlowContext context) {
		this.context = context;
	}

	public boolean isCloneNeeded() {
		return cloneNeeded;
	}

	public void setCloneNeeded(boolean cloneNeeded) {
		this.cloneNeeded = cloneNeeded;
	}
}
