package com.zalmerio.plugins.common.interfaces.services.http;

import java.util.Map;

/**
 * An HTTP request of a plug-in: address, method, query parameters, headers and body (a JSON
 * value or text), and which HTTP implementation to prefer ("urlConnection" or "httpClient").
 */
public class ZalmeRioHttpMessageProperties {
	private String baseUrl;
	private CallType callType = CallType.GET;
	private Map<String, String> params;
	private Map<String, String> headerProperties;
	private Object messageBody;
	private String preferredHttpService;

	public String getBaseUrl() {
		return baseUrl;
	}

	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	public CallType getCallType() {
		return callType;
	}

	public void setCallType(CallType callType) {
		this.callType = callType;
	}

	public Map<String, String> getParams() {
		return params;
	}

	public void setParams(Map<String, String> params) {
		this.params = params;
	}

	public Map<String, String> getHeaderProperties() {
		return headerProperties;
	}

	public void setHeaderProperties(Map<String, String> headerProperties) {
		this.headerProperties = headerProperties;
	}

	public Object getMessageBody() {
		return messageBody;
	}

	public void setMessageBody(Object messageBody) {
		this.messageBody = messageBody;
	}

	public String getPreferredHttpService() {
		return preferredHttpService;
	}

	public void setPreferredHttpService(String preferredHttpService) {
		this.preferredHttpService = preferredHttpService;
	}
}
