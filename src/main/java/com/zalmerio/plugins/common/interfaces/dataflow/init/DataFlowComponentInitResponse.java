package com.zalmerio.plugins.common.interfaces.dataflow.init;

/**
 * Whether a component (or a flow) could be initialized.
 */
public class DataFlowComponentInitResponse {
	protected boolean OK;

	public DataFlowComponentInitResponse() {
		this(true);
	}

	public DataFlowComponentInitResponse(boolean OK) {
		this.OK = OK;
	}

	public static DataFlowComponentInitResponse ok() {
		return new DataFlowComponentInitResponse(true);
	}

	public static DataFlowComponentInitResponse notOk() {
		return new DataFlowComponentInitResponse(false);
	}

	public boolean isOK() {
		return OK;
	}

	public void setOK(boolean OK) {
		this.OK = OK;
	}
}
