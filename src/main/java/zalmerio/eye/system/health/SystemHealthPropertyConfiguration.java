/*
 * Describes one configurable property: key, type, display name, description, value, visibility,
 * mandatory flag and extra data, read from and written to a Property XML element. setConfiguration
 * passes each field's current value to XMLUtil.getAttribute as its default argument, so fields set
 * earlier act as fallbacks when a later element omits an attribute. getConfiguration writes every
 * attribute, while getUserConfiguration writes only key and value. Two static helpers parse "a:b"
 * reference values and "k=v,..." option lists.
 */
package zalmerio.eye.system.health;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

public class SystemHealthPropertyConfiguration {

	public static final String PROPERTY_TAG = "Property";

	public static final String KEY_ATT = "key";

	public static final String TYPE_ATT = "type";

	public static final String DISPLAY_NAME_ATT = "displayName";

	public static final String DESCRIPTION_ATT = "description";

	public static final String VISIBLE_ATT = "visible";

	public static final String VALUE_ATT = "value";

	public static final String EXTRA_DATA_ATT = "extraData";

	public static final String MANDATORY_ATT = "mandatory";

	public static final String TYPE_TEXT = "text";

	public static final String TYPE_NUMBER = "number";

	public static final String TYPE_TIME = "time";

	public static final String TYPE_BOOLEAN = "boolean";

	public static final String TYPE_SEVERITY = "severity";

	public static final String TYPE_REF_ATTRIBUTE = "refAttribute";
	
	public static final String TYPE_REF_PROPERTY = "refProperty";

	public static final String TYPE_PERCENTAGE = "percentage";

	public static final String TYPE_INCLUDE = "include";
	
	public static final String TYPE_SELECT = "select";
	

	/**
	 * Visible and mandatory default to true, and the string fields default to empty, except
	 * extraData, which starts as null.
	 */
	protected boolean visible = true;

	protected String displayName = "";

	protected String description = "";

	protected String type = "";

	protected String key = "";

	protected String value = "";

	/**
	 * Free text whose comma-separated "k=v" form is parsed by getSelectPropertyExtraData.
	 */
	protected String extraData = null;

	protected boolean mandatory = true;

	protected boolean isUser = false;

	public void setConfiguration(Element elem, boolean isUser) {
		this.setKey(XMLUtil.getAttribute(elem, KEY_ATT, key));
		this.setDisplayName(XMLUtil.getAttribute(elem, DISPLAY_NAME_ATT, displayName));
		this.setDescription(XMLUtil.getAttribute(elem, DESCRIPTION_ATT, description));
		this.setType(XMLUtil.getAttribute(elem, TYPE_ATT, type));
		this.setVisible(XMLUtil.getAttribute(elem, VISIBLE_ATT, visible));
		this.setValue(XMLUtil.getAttribute(elem, VALUE_ATT, value));
		this.setExtraData(XMLUtil.getAttribute(elem, EXTRA_DATA_ATT, extraData));
		this.setMandatory(XMLUtil.getAttribute(elem, MANDATORY_ATT, mandatory));
		this.setUser(isUser);
	}

	public Element getUserConfiguration(Document doc) {
		Element elem = doc.createElement(PROPERTY_TAG);
		if (getKey() != null) {
			elem.setAttribute(KEY_ATT, getKey());
		}
		if (getValue() != null) {
			elem.setAttribute(VALUE_ATT, value);
		}
		return elem;
	}

	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(PROPERTY_TAG);
		if (getKey() != null) {
			elem.setAttribute(KEY_ATT, getKey());
		}
		if (getDisplayName() != null) {
			String displayName = (getDisplayName());
			elem.setAttribute(DISPLAY_NAME_ATT, displayName);
		}
		if (getDescription() != null) {
			String description = (getDescription());
			elem.setAttribute(DESCRIPTION_ATT, description);
		}
		if (getType() != null) {
			elem.setAttribute(TYPE_ATT, getType());
		}
		if (getValue() != null) {
			elem.setAttribute(VALUE_ATT, value);
		}
		if (getExtraData() != null) {
			elem.setAttribute(EXTRA_DATA_ATT, extraData);
		}
		// Visible and mandatory are always written as "true" or "false", whereas the string
		// attributes are skipped when null.
		elem.setAttribute(VISIBLE_ATT, String.valueOf(isVisible()));
		elem.setAttribute(MANDATORY_ATT, String.valueOf(isMandatory()));
		return elem;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getExtraData() {
		return extraData;
	}

	public void setExtraData(String extraData) {
		this.extraData = extraData;
	}

	public boolean isMandatory() {
		return mandatory;
	}

	public void setMandatory(boolean mandatory) {
		this.mandatory = mandatory;
	}

	public boolean isUser() {
		return isUser;
	}

	public void setUser(boolean isUser) {
		this.isUser = isUser;
	}

	/**
	 * Splits at the first ':', so "a:b:c" gives {"a","b:c"}. It returns null when there is no
	 * colon or the colon is first, and the argument must not be null.
	 */
	public static String[] getRefPropertyKeys(String refPropertyValue) {
		String[] refPropertyKeys = null;
		int index = refPropertyValue.indexOf(":");
		if (index > 0) {
			refPropertyKeys = new String[] { refPropertyValue.substring(0, index), refPropertyValue.substring(index + 1) };
		}
		return refPropertyKeys;
	}

	/**
	 * "1=Low,2=High" gives {{"1","Low"},{"2","High"}}, and blank or null input gives null. Only
	 * the whole string is trimmed, so spaces after commas stay in the keys. An option without '='
	 * or starting with '=' keeps its row of two nulls.
	 */
	public static String[][] getSelectPropertyExtraData(String extraData) {
		if (extraData != null && extraData.trim().length() != 0) {
			String[] options = extraData.trim().split(",");
			String[][] result = new String[options.length][2];
			for (int i = 0; i < options.length; i++) {
				String option = options[i];
				int index = option.indexOf("=");
				if (index > 0) {
					result[i] = new String[2];
					result[i][0] = option.substring(0, index);
					result[i][1] = option.substring(index + 1);
				}
			}
			return result;
		}
		return null;
	}

}
