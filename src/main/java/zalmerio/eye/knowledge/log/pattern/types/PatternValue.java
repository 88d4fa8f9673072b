package zalmerio.eye.knowledge.log.pattern.types;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The value of a detected pattern field: its type (see PatternTypes), an optional name and
 * properties. getZalmerioPattern renders as {type[:name][,key=value[;key=value...]]}; properties
 * keep the order they were added in.
 */
public abstract class PatternValue {

	protected String name;

	protected Map<String, String> properties = new LinkedHashMap<String, String>();

	public abstract String getType();

	public String getName() {
		return name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	/**
	 * A later value for the same key replaces the earlier one.
	 */
	public void addProperty(final String key, final String value) {
		properties.put(key, value);
	}

	public Map<String, String> getProperties() {
		return properties;
	}

	/**
	 * True for field types that end at a known limit (literal, date, tab ...), false for free text.
	 */
	public boolean isLimitValue() {
		return false;
	}

	public String getZalmerioPattern() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("{").append(getType());
		if (name != null && name.length() > 0) {
			buffer.append(":").append(name);
		}
		boolean first = true;
		for (Map.Entry<String, String> entry : properties.entrySet()) {
			buffer.append(first ? "," : ";");
			buffer.append(entry.getKey()).append("=").append(entry.getValue());
			first = false;
		}
		buffer.append("}");
		return buffer.toString();
	}

	@Override
	public String toString() {
		return getZalmerioPattern();
	}
}
