package com.zalmerio.plugins.common.interfaces.dataflow.close;

import com.zalmerio.plugins.common.interfaces.dataflow.context.DataFlowContext;

/**
 * Asks a component (or a flow) to release what it holds; the context may be null.
 */
public class DataFlowComponentCloseRequest {
	protected DataFlowContext context;

	public DataFlowComponentCloseRequest() {
	}

	public DataFlowComponentCloseRequest(DataFlowContext context) {
		this.context = context;
	}

	public DataFlowContext getContext() {
		return context;
	}

	public void setContext(DataFlowContext context) {
		this.context = context;
	}
}
