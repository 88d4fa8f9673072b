package com.zalmerio.plugins.common.interfaces;

import org.json.simple.JSONObject;

/**
 * Reads typed values from a JSON configuration. A key may be a path of keys joined by dots
 * ("a.b.c"), looked up as it is first. A value of another type than the default is converted where
 * it can be (text to number or boolean, number to text); otherwise the default is given.
 */
public class JsonConfHandler {
	public static final String PATH_SEPARATOR = ".";

	protected JSONObject conf;

	public JsonConfHandler(JSONObject conf) {
		this.conf = conf != null ? conf : new JSONObject();
	}

	public JSONObject getConf() {
		return conf;
	}

	public boolean has(String key) {
		return getRaw(key) != null;
	}

	public Object getRaw(String key) {
		if (key == null) {
			return null;
		}
		if (conf.containsKey(key)) {
			return conf.get(key);
		}
		if (!key.contains(PATH_SEPARATOR)) {
			return null;
		}
		Object current = conf;
		for (String part : key.split("\\" + PATH_SEPARATOR)) {
			if (!(current instanceof JSONObject)) {
				return null;
			}
			current = ((JSONObject) current).get(part);
		}
		return current;
	}

	@SuppressWarnings("unchecked")
	public <T> T get(String key, T defaultValue) {
		Object value = getRaw(key);
		if (value == null) {
			return defaultValue;
		}
		if (defaultValue == null || defaultValue.getClass().isInstance(value)) {
			// without a default there is no type to convert to, so the value is given as it is
			return (T) value;
		}
		Object converted = convert(value, defaultValue.getClass());
		return converted != null ? (T) converted : defaultValue;
	}

	public String getString(String key, String defaultValue) {
		Object value = getRaw(key);
		return value == null ? defaultValue : value.toString();
	}

	protected Object convert(Object value, Class<?> type) {
		String text = value.toString().trim();
		try {
			if (type == String.class) {
				return value.toString();
			}
			if (type == Boolean.class) {
				if ("true".equalsIgnoreCase(text) || "false".equalsIgnoreCase(text)) {
					return Boolean.valueOf(text);
				}
				return null;
			}
			if (type == Integer.class) {
				return value instanceof Number ? Integer.valueOf(((Number) value).intValue()) : Integer.valueOf(text);
			}
			if (type == Long.class) {
				return value instanceof Number ? Long.valueOf(((Number) value).longValue()) : Long.valueOf(text);
			}
			if (type == Double.class) {
				return value instanceof Number ? Double.valueOf(((Number) value).doubleValue()) : Double.valueOf(text);
			}
			if (type == Float.class) {
				return value instanceof Number ? Float.valueOf(((Number) value).floatValue()) : Float.valueOf(text);
			}
		} catch (NumberFormatException e) {
			return null;
		}
		return null;
	}
}
