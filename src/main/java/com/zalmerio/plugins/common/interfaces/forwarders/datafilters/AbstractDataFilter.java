package com.zalmerio.plugins.common.interfaces.forwarders.datafilters;

import org.json.simple.JSONObject;

/**
 * Base of the data filters: keeps the init request and the configuration.
 */
public abstract class AbstractDataFilter implements DataFilter {

	protected JSONObject initRequest = null;
	protected JSONObject configuration = null;
	// Set by the subclass's init once it ran.
	protected boolean initialized = false;

	/**
	 * The value under key as a string; defaultValue when it is missing or empty.
	 */
	protected String getJsonConfigurationValue(JSONObject configuration, String key, String defaultValue) {
		if (configuration == null || key == null) {
			return defaultValue;
		}
		Object value = configuration.get(key);
		if (value == null) {
			return defaultValue;
		}
		String valueStr = value.toString();
		return valueStr.isEmpty() ? defaultValue : valueStr;
	}

	public JSONObject getInitRequest() {
		return initRequest;
	}

	public JSONObject getConfiguration() {
		return configuration;
	}
}
