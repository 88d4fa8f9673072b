package com.zalmerio.plugins.common.interfaces.dataflow.event;

import org.json.simple.JSONObject;

/**
 * The plain data flow event; it starts with an empty data object and no meta or result.
 */
public class DefaultDataFlowEvent implements DataFlowEvent {
	private static final long serialVersionUID = 1L;

	protected JSONObject meta = null;
	protected JSONObject data = new JSONObject();
	protected Object result = null;

	public JSONObject getMeta() {
		return meta;
	}

	public void setMeta(JSONObject meta) {
		this.meta = meta;
	}

	public JSONObject getData() {
		return data;
	}

	public void setData(JSONObject data) {
		this.data = data;
	}

	public Object getResult() {
		return result;
	}

	public void setResult(Object result) {
		this.result = result;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	@Override
	public String toString() {
		return "DataFlowEvent [meta=" + meta + ", data=" + data + ", result=" + result + "]";
	}
}
