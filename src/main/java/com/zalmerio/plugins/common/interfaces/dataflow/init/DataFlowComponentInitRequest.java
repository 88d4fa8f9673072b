package com.zalmerio.plugins.common.interfaces.dataflow.init;

import com.zalmerio.plugins.common.interfaces.dataflow.context.DataFlowContext;

import org.json.simple.JSONObject;

/**
 * The configuration a component (or a flow) is initialized with, and the context it will run in.
 */
public class DataFlowComponentInitRequest {
	protected DataFlowContext context;
	protected JSONObject conf;

	public DataFlowComponentInitRequest() {
	}

	public DataFlowComponentInitRequest(DataFlowContext context, JSONObject conf) {
		this.context = context;
		this.conf = conf;
	}

	public DataFlowContext getContext() {
		return context;
	}

	public void setContext(DataFlowContext context) {
		this.context = context;
	}

	public JSONObject getConf() {
		return conf;
	}

	public void setConf(JSONObject conf) {
		this.conf = conf;
	}
}
