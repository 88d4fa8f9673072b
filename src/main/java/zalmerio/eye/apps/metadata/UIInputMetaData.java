package zalmerio.eye.apps.metadata;

import java.io.Serializable;

/**
 * The saved default of one gadget UI input: the input's key and the JSON object it was saved
 * with, used to restore the input's selection when the dashboard view is shown again.
 */
public class UIInputMetaData implements Serializable {

	private static final long serialVersionUID = 6215840937125406372L;

	protected String key;
	protected Object defaultValue;

	public UIInputMetaData() {
	}

	public UIInputMetaData(String key, Object defaultValue) {
		this.key = key;
		this.defaultValue = defaultValue;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public Object getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(Object defaultValue) {
		this.defaultValue = defaultValue;
	}
}
