package com.zalmerio.plugins.common.interfaces.dataflow.apply;

import com.zalmerio.plugins.common.interfaces.dataflow.event.DataFlowEvent;

/**
 * The outcome of applying a component or a flow to an event: its status, the event as it leaves
 * the component, and whether the children must each get their own copy of that event.
 */
public class DataFlowApplyResponse {
	protected DataFlowApplyStatus applyStatus;
	protected DataFlowEvent event;
	protected boolean cloneEvent;

	public DataFlowApplyResponse() {
		this(DataFlowApplyStatus.Continue, null, true);
	}

	public DataFlowApplyResponse(DataFlowApplyStatus applyStatus, DataFlowEvent event, boolean cloneEvent) {
		this.applyStatus = applyStatus;
		this.event = event;
		this.cloneEvent = cloneEvent;
	}

	/**
	 * The event goes on; children that branch from here get copies of it.
	 */
	public static DataFlowApplyResponse continueWithCloning(DataFlowEvent event) {
		return new DataFlowApplyResponse(DataFlowApplyStatus.Continue, event, true);
	}

	/**
	 * The event goes on unchanged, so the children may share it.
	 */
	public static DataFlowApplyResponse continueWithoutCloning(DataFlowEvent event) {
		return new DataFlowApplyResponse(DataFlowApplyStatus.Continue, event, false);
	}

	public static DataFlowApplyResponse finished(DataFlowEvent event) {
		return new DataFlowApplyResponse(DataFlowApplyStatus.Finished, event, false);
	}

	public static DataFlowApplyResponse filtered(DataFlowEvent event) {
		return new DataFlowApplyResponse(DataFlowApplyStatus.Filtered, event, false);
	}

	public static DataFlowApplyResponse error() {
		return new DataFlowApplyResponse(DataFlowApplyStatus.Error, null, false);
	}

	public DataFlowApplyStatus getApplyStatus() {
		return applyStatus;
	}

	public void setApplyStatus(DataFlowApplyStatus applyStatus) {
		this.applyStatus = applyStatus;
	}

	public DataFlowEvent getEvent() {
		return event;
	}

	public void setEvent(DataFlowEvent event) {
		this.event = event;
	}

	public boolean isCloneEvent() {
		return cloneEvent;
	}

	public void setCloneEvent(boolean cloneEvent) {
		this.cloneEvent = cloneEvent;
	}

	public boolean isContinue() {
		return applyStatus == DataFlowApplyStatus.Continue;
	}

	public boolean isFinished() {
		return applyStatus == DataFlowApplyStatus.Finished;
	}

	public boolean isError() {
		return applyStatus == DataFlowApplyStatus.Error;
	}
}
