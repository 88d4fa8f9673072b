package zalmerio.eye.site.widgets.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

/**
 * One UI pref of a gadget or dashboard spec: the chart UI option it sets, how the editor shows it
 * (display name, data type, enum values, required) and its default value. A pref whose value is a
 * list of members names the class that checks each member (memberClass).
 */
public class CommonUIPref 
{
	protected final Logger log = Logger.getLogger(getClass());

	public static final String UI_PREF_TAG = "UIPref";
	public static final String ENUM_VALUE_TAG = "EnumValue";
	public static final String CHART_UI_OPTION_KEY_ATT = "chartUIOptionKey";
	public static final String DISPLAY_NAME_ATT = "display_name";
	public static final String DATATYPE_ATT = "datatype";
	public static final String REQUIRED_ATT = "required";
	public static final String DEFAULT_VALUE_ATT = "default_value";
	public static final String MEMBER_CLASS_ATT = "memberClass";
	public static final String VALUE_ATT = "value";
	public static final String DISPLAY_VALUE_ATT = "display_value";

	protected String chartId;
	protected String chartUIOptionKey;
	protected String displayName;
	protected String dataType;
	protected boolean required = false;
	protected String defaultValue;
	protected String memberClass;
	/**
	 * Enum values in spec order, each a two-element array of value and display value.
	 */
	protected List<String[]> enumValues = new ArrayList<String[]>();

	/**
	 * The element's tag and the attribute that holds the pref's key; a gadget's UserPref has its
	 * own.
	 */
	protected String getTagName() 
	{
		return UI_PREF_TAG;
	}

	protected String getKeyAttribute() 
	{
		return CHART_UI_OPTION_KEY_ATT;
	}

	public void setConfiguration(Element elem) 
	{
		setChartUIOptionKey(XMLUtil.getAttribute(elem, getKeyAttribute(), null));
		setDisplayName(XMLUtil.getAttribute(elem, DISPLAY_NAME_ATT, null));
		setDataType(XMLUtil.getAttribute(elem, DATATYPE_ATT, null));
		setRequired(XMLUtil.getAttribute(elem, REQUIRED_ATT, false));
		setDefaultValue(XMLUtil.getAttribute(elem, DEFAULT_VALUE_ATT, null));
		setMemberClass(XMLUtil.getAttribute(elem, MEMBER_CLASS_ATT, null));

		List<String[]> enumValues = new ArrayList<String[]>();
		List<Element> list = XMLUtil.getChildsElementsByTagName(elem, ENUM_VALUE_TAG);
		if (list != null) 
		{
			for (Element e : list) 
			{
				String value = XMLUtil.getAttribute(e, VALUE_ATT, "");
				// The display value falls back to the value itself.
				String displayValue = XMLUtil.getAttribute(e, DISPLAY_VALUE_ATT, value);
				enumValues.add(new String[] { value, displayValue });
			}
		}
		this.enumValues = enumValues;
	}

	public Element getConfiguration(Document doc) 
	{
		Element elem = doc.createElement(getTagName());

		setAttribute(elem, getKeyAttribute(), chartUIOptionKey);
		setAttribute(elem, DISPLAY_NAME_ATT, displayName);
		setAttribute(elem, DATATYPE_ATT, dataType);
		if (required)
			elem.setAttribute(REQUIRED_ATT, "true");
		setAttribute(elem, DEFAULT_VALUE_ATT, defaultValue);
		setAttribute(elem, MEMBER_CLASS_ATT, memberClass);

		if (enumValues != null) 
		{
			for (String[] enumValue : enumValues) 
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
		if (value != null)
			elem.setAttribute(name, value);
	}

	/**
	 * The pref as the gadget editor reads it; its current value starts as the default value.
	 * Returns null for a pref with no chart UI option key.
	 */
	public JSONObject toJsonObject() 
	{
		if (chartUIOptionKey == null)
			return null;

		JSONObject jsonObj = new JSONObject();
		jsonObj.put(getKeyAttribute(), chartUIOptionKey);
		jsonObj.put(DISPLAY_NAME_ATT, displayName != null ? displayName : chartUIOptionKey);
		if (dataType != null)
			jsonObj.put(DATATYPE_ATT, dataType);
		jsonObj.put(REQUIRED_ATT, String.valueOf(required));
		jsonObj.put(DEFAULT_VALUE_ATT, defaultValue != null ? defaultValue : "");
		jsonObj.put(VALUE_ATT, defaultValue != null ? defaultValue : "");

		if (enumValues != null && enumValues.size() > 0) 
		{
			JSONArray enumValuesArr = new JSONArray();
			for (String[] enumValue : enumValues) 
			{
				JSONObject enumValueObj = new JSONObject();
				enumValueObj.put(VALUE_ATT, enumValue[0]);
				enumValueObj.put(DISPLAY_VALUE_ATT, enumValue[1]);
				enumValuesArr.add(enumValueObj);
			}
			jsonObj.put("enum_values", enumValuesArr);
		}

		Object extData = getExtData();
		if (extData != null)
			jsonObj.put("extData", extData);

		return jsonObj;
	}

	/**
	 * Extra data a pref type gives the editor (such as a color list); none by default.
	 */
	protected Object getExtData() 
	{
		return null;
	}

	/**
	 * Checks one member of a list value and returns it in its stored form; null drops it. A pref
	 * type that keeps members as given needs no override.
	 */
	protected Object getReformattedJsonObj(Object jsonObj) throws Exception 
	{
		return jsonObj;
	}

	/**
	 * Checks each member (child) through an instance of memberClass and returns the members to
	 * store; null when this pref has no member class or it cannot be created. A member that fails
	 * its check throws, with the reason as the message.
	 */
	public JSONArray getMembersJson(JSONArray children) throws Exception 
	{
		if (memberClass == null || children == null)
			return null;

		Object member = Configurator.createInstance(memberClass);
		if (!(member instanceof CommonUIPref)) 
		{
			log.error("UI pref member class " + memberClass + " of " + chartUIOptionKey + " could not be created");
			return null;
		}

		CommonUIPref memberPref = (CommonUIPref) member;
		JSONArray membersJson = new JSONArray();
		for (int i = 0; i < children.size(); i++) 
		{
			Object reformatted = memberPref.getReformattedJsonObj(children.get(i));
			if (reformatted != null)
				membersJson.add(reformatted);
		}
		return membersJson;
	}

	/**
	 * Gives the value to use in place of prefOptionUiValue when the chart is drawn, from the other
	 * UI prefs (uiPrefsJsonObj) and extraData; null means no change. A pref type that needs no
	 * change does not override it.
	 */
	public String updateValue(JSONObject uiPrefsJsonObj, String prefOptionUiKey, String prefOptionUiValue, HashMap extraData) 
	{
		return null;
	}

	public String getChartId() 
	{
		return chartId;
	}

	public void setChartId(String chartId) 
	{
		this.chartId = chartId;
	}

	public String getChartUIOptionKey() 
	{
		return chartUIOptionKey;
	}

	public void setChartUIOptionKey(String chartUIOptionKey) 
	{
		this.chartUIOptionKey = chartUIOptionKey;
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

	public String getMemberClass() 
	{
		return memberClass;
	}

	public void setMemberClass(String memberClass) 
	{
		this.memberClass = memberClass;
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
