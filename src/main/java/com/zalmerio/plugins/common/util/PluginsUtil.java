package com.zalmerio.plugins.common.util;

import com.zalmerio.plugins.common.interfaces.JsonConfHandler;

/**
 * Helpers for plug-in configurations. A plug-in configuration may hold its values under one prefix
 * object, named by its "jsonPrefixKey" value; keys are then read as prefix.key.
 */
public class PluginsUtil {
	public static final String JSON_PREFIX_KEY = "jsonPrefixKey";

	/**
	 * The configuration's prefix, null when it has none.
	 */
	public static String getJsonPrefixKey(JsonConfHandler confHandler) {
		if (confHandler == null) {
			return null;
		}
		String prefix = confHandler.getString(JSON_PREFIX_KEY, null);
		return prefix == null || prefix.trim().isEmpty() ? null : prefix.trim();
	}

	/**
	 * The key under the prefix; the key itself when there is no prefix.
	 */
	public static String getConfigurationKey(String jsonPrefixKey, String key) {
		if (jsonPrefixKey == null || jsonPrefixKey.isEmpty()) {
			return key;
		}
		return jsonPrefixKey + JsonConfHandler.PATH_SEPARATOR + key;
	}
}
