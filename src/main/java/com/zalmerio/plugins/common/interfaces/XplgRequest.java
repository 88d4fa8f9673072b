package com.zalmerio.plugins.common.interfaces;

import org.json.simple.JSONObject;

/**
 * A request sent to a plug-in sender: its fields (content, header, link, sourceModule ...) as JSON.
 */
public class XplgRequest {
	private JSONObject request;

	public XplgRequest() {
		this(new JSONObject());
	}

	public XplgRequest(JSONObject request) {
		this.request = request;
	}

	public JSONObject getRequest() {
		return request;
	}

	public void setRequest(JSONObject request) {
		this.request = request;
	}

	public Object get(String key) {
		return request == null ? null : request.get(key);
	}
}
