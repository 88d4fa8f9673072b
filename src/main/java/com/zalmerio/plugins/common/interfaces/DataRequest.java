package com.zalmerio.plugins.common.interfaces;

/**
 * A request for data from a plug-in part: what is asked (key, such as "save" or "load") and what
 * goes with it (body).
 */
public class DataRequest {
	private String key;
	private Object body;

	public DataRequest() {
	}

	public DataRequest(String key, Object body) {
		this.key = key;
		this.body = body;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public Object getBody() {
		return body;
	}

	public void setBody(Object body) {
		this.body = body;
	}
}
