package com.zalmerio.plugins.common.interfaces.dataflow.clone;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Deep copies of the values events carry.
 */
public class DataFlowCloneUtil {
	protected static final Logger log = Logger.getLogger(DataFlowCloneUtil.class);

	/**
	 * JSON objects and arrays are copied member by member; strings, numbers, booleans and
	 * characters are immutable and returned as they are; arrays of objects are copied element by
	 * element; other serializable objects are copied by serialization (transient fields are lost).
	 * An object that cannot be copied is returned as it is.
	 */
	@SuppressWarnings("unchecked")
	public static Object cloneObj(Object obj) {
		if (obj == null || obj instanceof String || obj instanceof Number || obj instanceof Boolean
				|| obj instanceof Character || obj instanceof Enum) {
			return obj;
		}
		if (obj instanceof JSONObject) {
			JSONObject copy = new JSONObject();
			for (Object entryObj : ((JSONObject) obj).entrySet()) {
				Map.Entry<Object, Object> entry = (Map.Entry<Object, Object>) entryObj;
				copy.put(entry.getKey(), cloneObj(entry.getValue()));
			}
			return copy;
		}
		if (obj instanceof JSONArray) {
			JSONArray copy = new JSONArray();
			for (Object item : (JSONArray) obj) {
				copy.add(cloneObj(item));
			}
			return copy;
		}
		if (obj instanceof Object[]) {
			Object[] arr = (Object[]) obj;
			Object[] copy = (Object[]) java.lang.reflect.Array.newInstance(arr.getClass().getComponentType(), arr.length);
			for (int i = 0; i < arr.length; i++) {
				copy[i] = cloneObj(arr[i]);
			}
			return copy;
		}
		if (obj instanceof Serializable) {
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				ObjectOutputStream out = new ObjectOutputStream(bytes);
				out.writeObject(obj);
				out.close();
				ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
				Object copy = in.readObject();
				in.close();
				return copy;
			} catch (Exception e) {
				log.debug("Could not clone object of " + obj.getClass().getName() + ", it is shared", e);
			}
		}
		return obj;
	}
}
