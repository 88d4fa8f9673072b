package zalmerio.middleware.bl.commons.configuration;

/**
 * A UI pref of the cells of a column, read from the model configuration: the pref key, the field
 * of the data object that gives its value, and the value used when that field gives none.
 */
public class CellPrefs {

	private String key;
	private String fieldName;
	private Object value;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}
}
