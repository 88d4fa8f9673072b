package zalmerio.eye.site.widgets.gadgets;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

/**
 * One UserPref element of a gadget spec: the pref name, how the editor shows it (display name,
 * data type, enum values or the source of its enum values, disabled) and its default value.
 */
public class GadgetUserPref
{
	public static final String USER_PREF_TAG = "UserPref";
	public static final String ENUM_VALUE_TAG = "EnumValue";
	public static final String NAME_ATT = "name";
	public static final String DISPLAY_NAME_ATT = "display_name";
	public static final String DATATYPE_ATT = "datatype";
	public static final String REQUIRED_ATT = "required";
	public static final String DEFAULT_VALUE_ATT = "default_value";
	public static final String DISABLED_ATT = "disabled";
	public static final String ENUM_SOURCE_ATT = "enumSource";
	public static final String VALUE_ATT = "value";
	public static final String DISPLAY_VALUE_ATT = "display_value";

	protected String name;
	protected String displayName;
	protected String dataType;
	protected boolean required = false;
	protected String defaultValue;
	protected String disabled;
	protected String enumSource;
	/**
	 * Enum values in spec order, each a two-element array of value and display value.
	 */
	protected List<String[]> enumValues = new ArrayList<String[]>();

	public void setConfiguration(Element elem)
	{
		setName(XMLUtil.getAttribute(elem, NAME_ATT, null));
		setDisplayName(XMLUtil.getAttribute(elem, DISPLAY_NAME_ATT, null));
		setDataType(XMLUtil.getAttribute(elem, DATATYPE_ATT, null));
		setRequired(XMLUtil.getAttribute(elem, REQUIRED_ATT, false));
		setDefaultValue(XMLUtil.getAttribute(elem, DEFAULT_VALUE_ATT, null));
		setDisabled(XMLUtil.getAttribute(elem, DISABLED_ATT, null));
		setEnumSource(XMLUtil.getAttribute(elem, ENUM_SOURCE_ATT, null));

		List<String[]> enumValues = new ArrayList<String[]>();
		List<Element> list = XMLUtil.getChildsElementsByTagName(elem, ENUM_VALUE_TAG);
		if(list!=null)
		{
			for(Element e : list)
			{
				String value = XMLUtil.getAttribute(e, VALUE_ATT, "");
				String displayValue = XMLUtil.getAttribute(e, DISPLAY_VALUE_ATT, value);
				enumValues.add(new String[] { value, displayValue });
			}
		}
		this.enumValues = enumValues;
	}

	public Element getConfiguration(Document doc)
	{
		Element elem = doc.createElement(USER_PREF_TAG);

		setAttribute(elem, NAME_ATT, name);
		setAttribute(elem, DISPLAY_NAME_ATT, displayName);
		setAttribute(elem, DATATYPE_ATT, dataType);
		if(required)
			elem.setAttribute(REQUIRED_ATT, "true");
		setAttribute(elem, DEFAULT_VALUE_ATT, defaultValue);
		setAttribute(elem, DISABLED_ATT, disabled);
		setAttribute(elem, ENUM_SOURCE_ATT, enumSource);

		if(enumValues!=null)
		{
			for(String[] enumValue : enumValues)
			{
				Element e = doc.createElement(ENUM_VALUE_TAG);
				e.setAttribute(VALUE_ATT, enumValue[0]);
				e.setAttribute(DISPLAY_VALUE_ATT, enumValue[1]);
				elem.appendChild(e);
			}
		}

		return elem;
	}

	private void setAttribute(Element elem, String name, String value)
	{
		if(value!=null && value.length()>0)
			elem.setAttribute(name, value);
	}

	/**
	 * The pref as the gadget editor reads it; its current value ("value") starts as the default
	 * value. Returns null for a pref with no name.
	 */
	public JSONObject toJsonObject()
	{
		if(name==null)
			return null;

		JSONObject jsonObj = new JSONObject();
		jsonObj.put(NAME_ATT, name);
		jsonObj.put(DISPLAY_NAME_ATT, displayName!=null ? displayName : name);
		if(dataType!=null)
			jsonObj.put(DATATYPE_ATT, dataType);
		jsonObj.put(REQUIRED_ATT, String.valueOf(required));
		jsonObj.put(DEFAULT_VALUE_ATT, defaultValue!=null ? defaultValue : "");
		jsonObj.put(VALUE_ATT, defaultValue!=null ? defaultValue : "");
		jsonObj.put(DISABLED_ATT, disabled!=null ? disabled : "");
		if(enumSource!=null && enumSource.length()>0)
			jsonObj.put(ENUM_SOURCE_ATT, enumSource);

		if(enumValues!=null && enumValues.size()>0)
		{
			JSONArray enumValuesArr = new JSONArray();
			for(String[] enumValue : enumValues)
			{
				JSONObject enumValueObj = new JSONObject();
				enumValueObj.put(VALUE_ATT, enumValue[0]);
				enumValueObj.put(DISPLAY_VALUE_ATT, enumValue[1]);
				enumValuesArr.add(enumValueObj);
			}
			jsonObj.put("enum_values", enumValuesArr);
		}

		return jsonObj;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDisplayName()
	{
		return displayName;
	}

	public void setDisplayName(String displayName)
	{
		this.displayName = displayName;
	}

	public String getDataType()
	{
		return dataType;
	}

	public void setDataType(String dataType)
	{
		this.dataType = dataType;
	}

	public boolean isRequired()
	{
		return required;
	}

	public void setRequired(boolean required)
	{
		this.required = required;
	}

	public String getDefaultValue()
	{
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue)
	{
		this.defaultValue = defaultValue;
	}

	public String getDisabled()
	{
		return disabled;
	}

	public void setDisabled(String disabled)
	{
		this.disabled = disabled;
	}

	public String getEnumSource()
	{
		return enumSource;
	}

	public void setEnumSource(String enumSource)
	{
		this.enumSource = enumSource;
	}

	public List<String[]> getEnumValues()
	{
		return enumValues;
	}

	public void setEnumValues(List<String[]> enumValues)
	{
		this.enumValues = enumValues;
	}
}
