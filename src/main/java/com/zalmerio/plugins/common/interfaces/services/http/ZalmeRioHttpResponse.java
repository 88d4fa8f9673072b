package com.zalmerio.plugins.common.interfaces.services.http;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An HTTP response: status code (0 when there is none), content and header fields.
 */
public class ZalmeRioHttpResponse {
	private int statusCode = 0;
	private String content;
	private Map<String, List<String>> responseHeaderFields = new LinkedHashMap<String, List<String>>();

	public ZalmeRioHttpResponse() {
	}

	public ZalmeRioHttpResponse(int statusCode, String content) {
		this.statusCode = statusCode;
		this.content = content;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public Map<String, List<String>> getResponseHeaderFields() {
		return responseHeaderFields;
	}

	public void setResponseHeaderFields(Map<String, List<String>> responseHeaderFields) {
		this.responseHeaderFields = responseHeaderFields;
	}
}
