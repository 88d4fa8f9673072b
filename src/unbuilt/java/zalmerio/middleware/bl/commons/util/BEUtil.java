/*
 * Reflection helpers that map field names to JavaBean accessors among an object's public methods:
 * "userName" becomes getUserName, then isUserName, or setUserName. The read side builds
 * name-to-value maps, either renamed or pulled from a JSONObject extra-data property. The write
 * side pushes form values into an object: it encrypts fields marked for it, builds nested objects
 * by class name, and gathers extra-data fields into one JSONObject. Separate helpers convert a
 * form map to a bean through Jackson and map time-unit names to numeric codes.
 */
package zalmerio.middleware.bl.commons.util;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

import zalmerio.eye.plugin.PluginEncryptionServiceImpl;
import zalmerio.eye.util.crypto.CryptoUtil;
import zalmerio.middleware.bl.commons.forms.pojo.FormField;
import zalmerio.middleware.bl.exceptions.MiddlewareException;

public class BEUtil {

	protected static Logger log = Logger.getLogger(BEUtil.class);

	public static Map<String, Object> getValuesForFieldsNames(List<String> fieldsNames, Object obj) throws Exception {
		return getValuesForFieldsNames(fieldsNames, obj, null);
	}

	public static Map<String, Object> getValuesForFieldsNames(List<String> fieldsNames, Object obj, Map<String, String> fieldsNamesToKeys) throws Exception {
		// Names without a getter are dropped here, so they are absent from the result rather than
		// mapped to null.
		Map<String, Method> map = getMethodsForFieldsNames(fieldsNames, obj, true);
		Map<String, Object> result = new HashMap<String, Object>();
		for (Entry<String, Method> entry : map.entrySet()) {
			Object value = getObjectForMethod(obj, entry.getValue());
			String key = entry.getKey();
			// Renaming example: with {"name":"label"}, the value of getName is returned under
			// "label", while unmapped names keep their own key.
			if (fieldsNamesToKeys != null) {
				String tmp = fieldsNamesToKeys.get(key);
				if (tmp != null)
					key = tmp;
			}
			result.put(key, value);
		}
		return result;
	}

	public static Map<String, Object> getValuesForExtraDataFields(Object obj, List<String> extraDataFields, String extraDataFieldName) throws Exception {
		Map<String, Object> result = new HashMap<String, Object>();
		// If the getter is missing, getObjectForMethod yields null, which fails the instanceof
		// check and ends in the exception below.
		Method method = getMethodForFieldName(extraDataFieldName, obj, true);
		Object extraDataObj = getObjectForMethod(obj, method);
		if (extraDataObj instanceof JSONObject) {
			JSONObject extraDataJson = (JSONObject) extraDataObj;
			for (String fieldName : extraDataFields) {
				// A key absent from the JSON still gets an entry, with a null value.
				Object value = extraDataJson.get(fieldName);
				result.put(fieldName, value);
			}
			return result;
		} else {
			throw new MiddlewareException("Unsupported extra data object type (" + obj.toString() + ")");
		}
	}

	public static Map<String, Method> getMethodsForFieldsNames(List<String> fieldsNames, Object obj, boolean isGet) {
		Map<String, Method> result = new HashMap<String, Method>();
		// A null list or a null object gives an empty map, not an error.
		if (fieldsNames == null || obj == null)
			return result;
		Map<String, Method> map = getMethodsMapFromObject(obj);
		for (String name : fieldsNames) {
			Method method = getMethodFromMap(map, name, isGet);
			if (method != null) {
				result.put(name, method);
			}
		}
		return result;
	}

	public static Method getMethodForFieldName(String fieldName, Object obj, boolean isGet) {
		Method result = null;
		if (fieldName == null || obj == null)
			return result;
		Map<String, Method> map = getMethodsMapFromObject(obj);
		return getMethodFromMap(map, fieldName, isGet);
	}

	/**
	 * Converts by round-tripping through JSON text: the map goes into a JSONObject, is serialized,
	 * and is read by Jackson into clazz. A null map returns null.
	 */
	public static Object convertFormResultObject(LinkedHashMap<Object, Object> formResult, Class clazz) throws JsonParseException, JsonMappingException, IOException {
		Object result = null;
		if (formResult != null) {
			ObjectMapper mapper = new ObjectMapper();
			JSONObject element = new JSONObject();
			element.putAll(formResult);
			result = mapper.readValue(element.toJSONString(), clazz);
		}
		return result;
	}

	/**
	 * The map is keyed by name alone, so among overloads with the same name only the one
	 * getMethods lists last is kept.
	 */
	private static Map<String, Method> getMethodsMapFromObject(Object obj) {
		Method[] methods = obj.getClass().getMethods();
		Map<String, Method> map = new HashMap<String, Method>();
		for (Method method : methods) {
			String name = (String) method.getName();
			map.put(name, method);
		}
		return map;
	}

	protected static Method getMethodFromMap(Map<String, Method> map, String name, boolean isGet) {
		if (name != null && name.length() > 0) {
			// Only the first character is upper-cased, so "active" tries getActive, then isActive.
			// A null or empty name returns null.
			name = Character.toUpperCase(name.charAt(0)) + name.substring(1);
			if (isGet) {
				Method method = map.get("get" + name);
				if (method == null) {
					method = map.get("is" + name);
				}
				return method;
			} else {
				return map.get("set" + name);
			}
		} else {
			return null;
		}
	}

	/**
	 * Invokes with no arguments, and a null object or method reads as null, which is how missing
	 * getters surface to callers.
	 */
	public static Object getObjectForMethod(Object obj, Method method) throws Exception {
		if (obj != null && method != null) {
			Object value = method.invoke(obj);
			return value;
		}
		return null;
	}

	public static void setObjectForMethod(Object obj, Method method, Object... objects) throws Exception {
		try {
			method.invoke(obj, objects);

		} catch (Exception e) {
			// Logs with context, then rethrows the same exception unchanged.
			log.error("Failed to invoke method " + method.getName() + " , " + obj + " , " + objects, e);
			throw e;
		}

	}

	public static void setValuesForFieldsNames(Map<String, Object> values, Object obj, Map<String, FormField> fields) throws Exception {
		List<String> list = new ArrayList<String>();
		JSONObject extraData = null;
		String extraDataFieldName = null;
		Map<String, Object> fieldsValues = new HashMap<String, Object>();
		for (Entry<String, Object> entry : values.entrySet()) {
			// With a null fields map, no entry is processed and nothing is set on obj.
			if (fields != null) {
				String fieldName = entry.getKey();
				FormField field = fields.get(fieldName);
				Object fieldValue = null;
				if (field != null) {
					if (field.isEncryptField())
						fieldValue = CryptoUtil.encryptToHex((String) entry.getValue());
					if (field.getClazz() != null) {
						// Class.toString gives "class " plus the class name. When the field's
						// class is obj's own class, the nested map is written straight into obj
						// and the method returns at once, skipping every remaining entry and the
						// final setter pass.
						if (("class " + field.getClazz()).equals(obj.getClass().toString())) {
							obj = BEUtil.getSubObjectValues((Map<String, Object>) entry.getValue(), obj);
							return;
						}
						// Otherwise a new instance is made through the public no-argument
						// constructor and filled from the nested map.
						Class clazz = Class.forName(field.getClazz());
						Constructor<?> ctor = clazz.getConstructor();
						Object subObject = ctor.newInstance();
						fieldValue = BEUtil.getSubObjectValues((Map<String, Object>) entry.getValue(), subObject);
					} else if (!field.isEncryptField()) {
						fieldValue = entry.getValue();
					}

					// Extra-data fields are not set one by one. The first one fixes the property
					// name, and every extra-data value is stored in a single JSONObject keyed by
					// the field's id.
					if (field.isExtraData()) {
						if (extraData == null) {
							extraData = new JSONObject();
							extraDataFieldName = field.getFieldName();
						}
						Object extraDataValue = null;
						if (field.isEncryptField())
							extraDataValue = new PluginEncryptionServiceImpl().encrypt((String) entry.getValue());
						else
							extraDataValue = entry.getValue();
						extraData.put(field.getId(), extraDataValue);
					} else {
						// The target property is the field's configured fieldName when one is set,
						// otherwise the incoming key.
						String tmp = field.getFieldName();
						if (tmp != null)
							fieldName = tmp;
						fieldsValues.put(fieldName, fieldValue);
						list.add(fieldName);
					}

				} else
					log.error("form field not found: name:" + fieldName);

			}
		}

		// The collected JSONObject is set as one property after all entries have been handled.
		if (extraData != null) {
			fieldsValues.put(extraDataFieldName, extraData);
			list.add(extraDataFieldName);
		}
		Map<String, Method> map = BEUtil.getMethodsForFieldsNames(list, obj, false);
		for (Entry<String, Method> entry : map.entrySet()) {
			Object value = fieldsValues.get(entry.getKey());
			// Null values are skipped, so a setter is never called with null, and names without a
			// setter were already dropped.
			if (value != null) {
				BEUtil.setObjectForMethod(obj, entry.getValue(), value);
			}
		}
	}

	/**
	 * Calls the setter for every key of the map that has one and returns the same object it was
	 * given.
	 */
	private static Object getSubObjectValues(Map<String, Object> values, Object obj) throws Exception {
		List<String> fieldsNames = new ArrayList<String>(values.keySet());
		Map<String, Method> map = BEUtil.getMethodsForFieldsNames(fieldsNames, obj, false);
		for (Entry<String, Method> entry : map.entrySet()) {
			Object value = values.get(entry.getKey());
			if (value != null) {
				BEUtil.setObjectForMethod(obj, entry.getValue(), value);
			}
		}
		return obj;
	}

	/**
	 * Matches names case-insensitively, so "seconds" gives 2. A null or unrecognised name gives 0.
	 */
	public static int convertTimeUnitToCoreValue(String unitType) {
		if(unitType == null){
			return 0;
		}
		if (unitType.equalsIgnoreCase("Milliseconds"))
			return 1;
		else if (unitType.equalsIgnoreCase("Seconds"))
			return 2;
		else if (unitType.equalsIgnoreCase("Minutes"))
			return 3;
		else if (unitType.equalsIgnoreCase("Hours"))
			return 4;
		else if (unitType.equalsIgnoreCase("Days"))
			return 5;
		else if (unitType.equalsIgnoreCase("Weeks"))
			return 6;
		else if (unitType.equalsIgnoreCase("Months"))
			return 7;
		else if (unitType.equalsIgnoreCase("Years"))
			return 8;
		else
			return 0;
	}
}
