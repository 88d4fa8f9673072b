package zalmerio.middleware.bl.commons.view.common;

import java.lang.reflect.Method;
import java.util.List;

/**
 * A field of a data object that a view reads: the field name, the getter found for it (null until
 * resolved, or when the object has none), the key the value is put under, the value used when the
 * getter gives none, and the UI prefs read for the same cell.
 */
public class ObjectFieldInfo {

	private String fieldName;
	private Method method;
	private String key;
	private Object defaultValue;
	private List<ObjectFieldInfo> uiprefs;

	public ObjectFieldInfo() {
	}

	public ObjectFieldInfo(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public Method getMethod() {
		return method;
	}

	public void setMethod(Method method) {
		this.method = method;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	/**
	 * The key the field's value is put under in the values map of a row or node (the same key as
	 * getKey).
	 */
	public String getKeyName() {
		return key;
	}

	public Object getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(Object defaultValue) {
		this.defaultValue = defaultValue;
	}

	public List<ObjectFieldInfo> getUiprefs() {
		return uiprefs;
	}

	public void setUiprefs(List<ObjectFieldInfo> uiprefs) {
		this.uiprefs = uiprefs;
	}
}
