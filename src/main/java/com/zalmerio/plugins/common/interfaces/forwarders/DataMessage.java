package com.zalmerio.plugins.common.interfaces.forwarders;

import com.zalmerio.plugins.common.interfaces.dataflow.apply.DataFlowApplyRequest;

import org.json.simple.JSONAware;

/**
 * One message handed to a forwarder: its text, its time (-1 when unknown), its JSON form when a
 * data flow made one, and the data flow request it came from, if any.
 */
public class DataMessage {
	protected String message = null;
	protected JSONAware jsonMessage = null;
	protected long timestamp = -1;
	protected DataFlowApplyRequest applyRequest = null;

	public DataMessage() {
	}

	public DataMessage(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public JSONAware getJsonMessage() {
		return jsonMessage;
	}

	public void setJsonMessage(JSONAware jsonMessage) {
		this.jsonMessage = jsonMessage;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public DataFlowApplyRequest getApplyRequest() {
		return applyRequest;
	}

	public void setApplyRequest(DataFlowApplyRequest applyRequest) {
		this.applyRequest = applyRequest;
	}
}
