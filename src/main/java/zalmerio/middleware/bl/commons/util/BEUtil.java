/*
 * Reads and writes bean properties by field name through reflection, resolving a name such as
 * "amount" to getAmount, isAmount, a record accessor amount(), or setAmount. Reads go from
 * getMethodsForFieldsNames through getMethodsMapFromObject and getMethodFromMap, and each resolved
 * getter is then invoked by getObjectForMethod. The collection variants merge the per-object maps.
 * setValuesForFieldsNames takes form values keyed by form field name, may encrypt them with
 * CryptoUtil, builds nested objects, packs extra-data fields into one JSONObject, and then calls
 * the setters. Also turns a form result map into a typed object with Jackson and maps time unit
 * names to integer codes.
 */
package zalmerio.middleware.bl.commons.util;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

import zalmerio.eye.util.crypto.CryptoUtil;
import zalmerio.middleware.bl.commons.forms.pojo.FormField;
import zalmerio.middleware.bl.exceptions.MiddlewareException;

public class BEUtil {
	protected static Logger log = Logger.getLogger(BEUtil.class);

	public static Map<String, Object> getValuesForFieldsNames(List<String> fieldsNames, Object obj) throws Exception {
		return getValuesForFieldsNames(fieldsNames, obj, null);
	}
	
	
	/**
	 * Fields with no matching getter are absent from the result, not mapped to null.
	 * fieldsNamesToKeys renames output keys, so {"amount" -> "total"} puts getAmount()'s value
	 * under "total"; names missing from it keep their field name.
	 */
	public static Map<String, Object> getValuesForFieldsNames(List<String> fieldsNames, Object obj, Map<String, String> fieldsNamesToKeys) throws Exception {
		Map<String, Method> map = getMethodsForFieldsNames(fieldsNames, obj, true);
		
		Map<String, Object> result = new HashMap<String, Object>(); 
		
		for (Map.Entry<String, Method> entry: map.entrySet()) {
			
			Object value = getObjectForMethod(obj, entry.getValue());
			String key = entry.getKey();
			
			if (fieldsNamesToKeys != null) {
				String tmp = fieldsNamesToKeys.get(key);
				if (tmp != null) {
					key = tmp;
				}
			}
			result.put(key, value);
		}
		
		return result;
	}
	
	/**
	 * The first non-empty map is copied whole, and later objects only fill keys whose current
	 * value is null or absent. For example, objects giving {a:null, b:1} then {a:2, b:3} merge to
	 * {a:2, b:1}.
	 */
	public static Map<String, Object> getAssetsValuesForFieldsNames(List<String> fieldsNames, Collection objects, Map<String, String> fieldsNamesToKeys) throws Exception{
		Map<String, Object> map = new HashMap<String, Object>();
		for (Object object : objects) {
			Map<String, Object> valuesForFieldsNames = getValuesForFieldsNames(fieldsNames, object, fieldsNamesToKeys);
			if (valuesForFieldsNames == null) {
				continue;
			}
			if (map.isEmpty()) {
				map.putAll(valuesForFieldsNames);
				continue;
			}
			for (Map.Entry<String, Object> objectEntry : valuesForFieldsNames.entrySet()) {
				Object val = map.get(objectEntry.getKey());
				if (val == null) {
					map.put(objectEntry.getKey(), objectEntry.getValue());
				}
			}
		}
		return map;
	}
	
	/**
	 * Uses the same first-wins merge as getAssetsValuesForFieldsNames, but reads the keys from
	 * each object's extra-data JSON.
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> getAssetsValuesForExtraDataFields(Collection objects, List<String> extraDataFields, String extraDataFieldName) throws Exception{
		Map<String, Object> map = new HashMap<String, Object>();
		for (Object obj : objects) {
			Map<String, Object> valuesForFieldsNames = getValuesForExtraDataFields(obj, extraDataFields, extraDataFieldName);
			if (valuesForFieldsNames == null) {
				continue;
			}
			if (map.isEmpty()) {
				map.putAll(valuesForFieldsNames);
				continue;
			}
			for (Map.Entry<String, Object> objectEntry : valuesForFieldsNames.entrySet()) {
				Object val = map.get(objectEntry.getKey());
				if (val == null) {
					map.put(objectEntry.getKey(), objectEntry.getValue());
				}
			}
		}
		return map;
	}
	
	/**
	 * Returns an empty map when the object has no getter for extraDataFieldName. Every requested
	 * key appears in the result, mapped to null if the JSON lacks it. A getter value that is not a
	 * JSONObject, including null, raises MiddlewareException.
	 */
	public static Map<String, Object> getValuesForExtraDataFields(Object obj, List<String> extraDataFields, String extraDataFieldName) throws Exception {
		Map<String, Object> result = new HashMap();
		Method method = getMethodForFieldName(extraDataFieldName, obj, true);
		if (method == null) {
			return result;
		}
		Object extraDataObj = BEUtil.getObjectForMethod(obj, method);
		if (extraDataObj instanceof JSONObject extraDataJson) {
            for (String fieldName : extraDataFields) {
				Object value = extraDataJson.get(fieldName);
				result.put(fieldName, value);
			}
			return result;
		}
		
		throw new MiddlewareException("Unsupported extra data object type ("+obj.toString()+")");
	}
	
	
	/**
	 * Null inputs give an empty map, and names without a matching accessor are left out. isGet
	 * selects getters when true and setters when false.
	 */
	public static Map<String, Method> getMethodsForFieldsNames(List<String> fieldsNames, Object obj, boolean isGet) {
		Map<String, Method> result = new HashMap<String, Method>();

		if (fieldsNames == null || obj == null) {
			return result;
		}
		
		Map<String, Method> map = getMethodsMapFromObject(obj);

		for (String fieldName: fieldsNames) {
			Method method = getMethodFromMap(map, fieldName, isGet);	
			
			if (method != null) {
				result.put(fieldName, method);
			}
		}
		
		return result;
	}
	
	public static Method getMethodForFieldName(String fieldName, Object obj, boolean isGet) {
		if (fieldName == null || obj == null) {
			return null;
		}
		
		Map<String, Method> map = getMethodsMapFromObject(obj);
		return getMethodFromMap(map, fieldName, isGet);
	}
	
	
	public static Object convertFormResultObject(LinkedHashMap<Object, Object> formResult, Class<?> clazz) throws IOException {
		//the form result map is turned into a json string, which is then read back as an instance of the given class
		Object result = null;
		// A null form result yields null, and no parse is attempted.
		if (formResult != null) {
			ObjectMapper mapper = new ObjectMapper();
			JSONObject element = new JSONObject();
			element.putAll(formResult);

            result = mapper.readValue(element.toJSONString(), clazz);
		} 
		return result;
	}
	
	/**
	 * getMethods returns public methods, inherited ones included. Keying by name alone means
	 * overloads with the same name share one entry.
	 */
	private static Map<String, Method> getMethodsMapFromObject(Object obj) {
		Method[] methods = obj.getClass().getMethods();
		Map<String, Method> map = new HashMap<String, Method>();
		
		for (Method method: methods) {
			String name = method.getName();
			map.put(name, method);
		}
		return map;
	}
	
	protected static Method getMethodFromMap(Map<String, Method> methodMap, String fieldName, boolean isGet) {
		if (StringUtils.isNotEmpty(fieldName)) {
			// Only the first character is upper-cased, so "firstName" resolves to "getFirstName"
			// or "setFirstName". A null or empty name returns null.
			String upperCaseName = Character.toUpperCase(fieldName.charAt(0)) + fieldName.substring(1);
			
			if (!isGet) {
				return methodMap.get("set"+upperCaseName);
			} else {
				Method method = methodMap.get("get"+upperCaseName);
				if (method != null) {
					return method;
				}
				
				/*
				 * Boolean values may be read through 'is*' instead of 'get*'
				 */
				method = methodMap.get("is"+upperCaseName);
				// An is* method is accepted only when it returns Boolean or boolean. Otherwise the
				// lookup falls through to the record accessor check.
				if (method != null
					&&
					(
					method.getReturnType().equals(Boolean.class)
					||
					method.getReturnType().equals(boolean.class)
					)
				) {
					return method;
				}
				
				// record components are read through an accessor named like the field
				method = methodMap.get(fieldName);
				// A method with the bare field name is used only if its declaring class is a
				// record, so an ordinary method with that name is not taken as a getter.
				if (method != null && method.getDeclaringClass().isRecord()) {
					return method;
				}
				
				return null;
			}
		}
		
		return null;
	}
	
	
	/**
	 * The method is invoked with no arguments, so only zero-argument accessors fit. A null object
	 * or method gives null instead of an exception.
	 */
	public static Object getObjectForMethod(Object obj, Method method) throws Exception {
		if (obj != null && method != null) {
			return method.invoke(obj);
		}
		
		return null;
	}
	
	public static void setObjectForMethod(Object obj, Method method, Object... objects) throws Exception {
		try {
			method.invoke(obj, objects);
		} catch (Exception e) {
			// The method name, target and arguments are logged before the same exception is
			// rethrown to the caller.
			log.error("Failed to invoke method " + method.getName() + " , ".concat(obj + " , " + Arrays.toString(objects)), e);
			throw e;
		}
		
		
	}
	
	

	/**
	 * Iterate the values the fill the object's fields accordingly, if encryption is enabled for the field - then
	 * use { @link CryptoUtil } to encrypt the value.
	 * @param values the key value pair to assign to the object (which key is the form field name)
	 * @param obj the object to set the values on
	 * @param fields the form fields to be set to the values on the object  (if contains information regarding encryption)
	 * @throws Exception an exception if a sub object cannot be created or a setter method fails
	 *
	 */
    public static void setValuesForFieldsNames(Map<String, Object> values, Object obj, Map<String, FormField> fields) throws Exception {
        // Despite its name, this list collects every target property name to set, not only the
        // extra-data one.
        List<String> extDataFieldNames = new ArrayList<String>();
		JSONObject extraData = null;
		String extraDataFieldName = null;
		
		Map<String, Object> fieldNameToValue = new HashMap<String, Object>();		
		for (Map.Entry<String, Object> entry : values.entrySet()) {			
			// When fields is null, every entry is skipped and nothing is set on obj.
			if (fields != null) {				
				String fieldName = entry.getKey();				
				FormField field = fields.get(fieldName);				
				Object fieldValue = null;				
				if (field == null) {
					log.error("form field not found: name:"+fieldName);
					continue;
				}

				// An encrypted value is cast to String, so an encrypted form field must carry a
				// string.
				if (field.isEncryptField()) {
					fieldValue = CryptoUtil.encryptToHex((String)entry.getValue());
				}

				if (field.getClazz() != null) {
					// Class.toString() yields "class " plus the qualified name. When the field's
					// class is obj's own class, the nested map is applied directly to obj and the
					// method returns at once, so later entries and any collected extra data are
					// not applied.
					if (("class "+field.getClazz()).equals(obj.getClass().toString())) {
						obj = getSubObjectValues((Map<String, Object>)entry.getValue(), obj);
						return;
					}
					
					// In other cases a fresh instance is built with the public no-argument
					// constructor, filled from the nested map, and used as the field value.
					Class<?> clazz = Class.forName(field.getClazz());
					Constructor<?> constructor = clazz.getConstructor();
					Object subObject = constructor.newInstance();
					fieldValue = getSubObjectValues((Map<String, Object>)entry.getValue(), subObject);
				} else if (!field.isEncryptField()) {
					fieldValue = entry.getValue();
				}
				
				if (field.isExtraData()) {					
					// The first extra-data field's fieldName names the single property that holds
					// all extra data. Each value is stored under the field's id, not under its
					// name.
					if (extraData == null) {
						extraData = new JSONObject();						
						extraDataFieldName = field.getFieldName();
					}

					Object extraDataValue = null;					
					if (field.isEncryptField()) {
						extraDataValue = CryptoUtil.encryptToHex((String)entry.getValue());
					} 
					else {
						extraDataValue = entry.getValue();
					}
					
					extraData.put(field.getId(), extraDataValue);					
					continue;
				}
				
				// The target property is the form field's fieldName when it has one, else the form
				// key itself.
				String tmp = field.getFieldName();
				if (tmp != null) {					
					fieldName = tmp;
				}				
				
                fieldNameToValue.put(fieldName, fieldValue);
                extDataFieldNames.add(fieldName);
			}
		}
		
		if (extraData != null) {
			// All extra-data values are set at once as one JSONObject through the setter of the
			// first extra field's name.
			fieldNameToValue.put(extraDataFieldName, extraData);
            extDataFieldNames.add(extraDataFieldName);
		}
		
		Map<String, Method> fieldNameToMethod = getMethodsForFieldsNames(extDataFieldNames, obj, false);
		
		for (Map.Entry<String, Method> entry : fieldNameToMethod.entrySet()) {
			Object value = fieldNameToValue.get(entry.getKey());
			// Null values are skipped, so a null form value never clears a property. Names without
			// a setter are ignored silently.
			if (value != null) {
				setObjectForMethod(obj, entry.getValue(), value);
			}
		}
	}

    /**
     * Sets each map entry through the setter of the same name on obj and returns that same
     * instance. Nested maps are not built recursively here.
     */
    private static Object getSubObjectValues(Map<String, Object> values, Object obj) throws Exception {
		List<String> fieldsNames = new ArrayList<String>(values.keySet());
		Map<String, Method> map = getMethodsForFieldsNames(fieldsNames, obj, false);
		for (Map.Entry<String, Method> entry : map.entrySet()) {
			Object value = values.get(entry.getKey());
			if (value != null) {
				setObjectForMethod(obj, entry.getValue(), value);
			}
		}
		
		return obj;
	}
	

    /**
     * Matching ignores case, so "seconds" gives 2. Codes run from 1 for Milliseconds to 8 for
     * Years, and null or an unknown name gives 0.
     */
    public static int convertTimeUnitToCoreValue(String unitType) {
		if (unitType == null) {
			return 0;
		}

        if(unitType.equalsIgnoreCase("Milliseconds")) {
            return 1;
        }
        if(unitType.equalsIgnoreCase("Seconds")) {
            return 2;
        }
        if(unitType.equalsIgnoreCase("Minutes")) {
            return 3;
        }
        if(unitType.equalsIgnoreCase("Hours")) {
            return 4;
        }
        if(unitType.equalsIgnoreCase("Days")) {
            return 5;        }
        if(unitType.equalsIgnoreCase("Weeks")) {
			return 6;
        }
        if(unitType.equalsIgnoreCase("Months")) {
			return 7;
        }
        if(unitType.equalsIgnoreCase("Years")) {
			return 8;
        }

		return 0;
	}
}
