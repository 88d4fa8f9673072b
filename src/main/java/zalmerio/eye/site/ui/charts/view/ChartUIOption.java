/*
 * Represents a chart UI option with a key, a display name, and either a ref naming another option
 * or a JSON template. toJsonObject turns a user value into a JSON object in one of two ways. With
 * a ref, it substitutes the value into the ref and resolves the resulting option through the
 * widget manager's configuration for chartId. With a template, it either replaces the [XPLG_VALUE]
 * placeholder with the value or replaces a quoted [XPLG_EVAL(...)] marker with the value parsed as
 * JSON. getConfiguration writes the option back to XML and by default writes only its key.
 */
package zalmerio.eye.site.ui.charts.view;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.site.widgets.ZalmeRioWidgetsManager;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class ChartUIOption {

	public static final String CHART_UI_OPTION_TAG = "ChartUIOption";
	public static final String KEY_ATT = "key";
	public static final String NAME_ATT = "name";
	public static final String REF_ATT = "ref";
	
	public static String VALUE_PLACEHOLDER = "[XPLG_VALUE]";
	public static String VALUE_EVAL = "XPLG_EVAL";
	
	protected String chartId;
	protected String key;
	protected String name;
	protected String ref;
	
	protected String json;
	
	protected static final Logger log = Logger.getLogger(ChartUIOption.class);
	
	public ChartUIOption() {
	}
	
	public void setConfiguration(Element elem)
	{
		setKey(XMLUtil.getAttribute(elem, KEY_ATT, null));
		setName(XMLUtil.getAttribute(elem, NAME_ATT, null));
		setRef(XMLUtil.getAttribute(elem, REF_ATT, null));
		
		setJson(XMLUtil.getElementData(elem));
	}
	
	public JSONObject toJsonObject(String value)
	{
		return toJsonObject(value, new JSONParser());
	}
	
	public JSONObject toJsonObject(String value, JSONParser jsonParser)
	{
		// A non-empty ref takes precedence, and the JSON template is then ignored.
		if(ref != null && ref.length() > 0)
		{
			String v = ref;
			if(value != null)
			{
				// Example: ref "size_[XPLG_VALUE]" with value "big" looks up option "size_big".
				// That option is rendered with a null value, so its own template is parsed without
				// substitution.
				v = ZalmerioUtil.replaceAll(ref, VALUE_PLACEHOLDER, value);
			}
			ChartConfiguration chartConfiguration = ZalmeRioWidgetsManager.getIntsance().getChartConfiguration(chartId);
			if(chartConfiguration != null)
			{
				ChartUIOption refOption = chartConfiguration.getChartUIOption(v);
				if(refOption != null)
				{
					return refOption.toJsonObject(null, jsonParser);
				}
			}
			// Null when the configuration or the referenced option is not found.
			return null;
		}
		else if(json != null && json.length() != 0)
		{
			String v = json;
			if(value != null)
			{
				// An empty value yields null, while a null value leaves the template
				// unsubstituted.
				if(value.length() == 0)
				{
					return null;
				}
				// In eval mode the value must parse as a JSON object or array to replace the
				// marker. Any other parsed kind leaves the template unchanged, and a parse failure
				// is logged with the template still unchanged.
				if(v.indexOf(VALUE_EVAL) != -1)
				{
					try {
						Object obj = jsonParser.parse(value);
						if(obj instanceof JSONObject)
						{
							value = ((JSONObject)obj).toJSONString();
							v = replaceEvalString(v, value);
						}
						else
						if(obj instanceof JSONArray)
						{
							value = ((JSONArray)obj).toJSONString();
							v = replaceEvalString(v, value);
						}	
					} 
					catch (ParseException e) 
					{
						log.error("Failed to parse ui option string " + v,e);
					}
				}
				else
				{
					v = ZalmerioUtil.replaceAll(json, VALUE_PLACEHOLDER, value);			
				}
			}
			try {
				Object obj = jsonParser.parse(v);
				
				if(obj instanceof JSONObject)
				{
					// A template that parses to anything other than an object, such as an array,
					// yields null.
					return (JSONObject)obj;
				}	
			} 
			catch (ParseException e) 
			{
				log.error("Failed to parse ui option string " + v,e);
			}		
			

		}
		return null;
	}

	/**
	 * Returns the text inside the first [XPLG_EVAL(...)] marker, or ".*" when there is none. The
	 * greedy group runs to the last ")]" on the line.
	 */
	protected static String findEvalString(String v)
	{
        Pattern p = Pattern.compile("\\[XPLG_EVAL\\((.*)\\)\\]");

        Matcher m = p.matcher(v);
        while(m.find())
        {
        	return m.group(1);
        }
        
        return ".*";
	}
	protected static String replaceEvalString(String source ,String value)
	{
		 
        // The pattern includes the surrounding quotes, so a string value in the template becomes
        // raw JSON. For example, "a":"[XPLG_EVAL(x)]" with value {"b":1} gives "a":{"b":1}.
        // quoteReplacement keeps any $ and \ in the value literal. When no quoted marker is found,
        // ".*" is returned, which toJsonObject then fails to parse and logs.
        Pattern p = Pattern.compile("\"\\[XPLG_EVAL\\((.*)\\)\\]\"");

        Matcher m = p.matcher(source);
        while(m.find())
        {
        	return m.replaceAll(Matcher.quoteReplacement(value));
        }
        
        return ".*";
	}
	
	
	public Element getConfiguration(Document doc)
	{
		return getConfiguration(doc, true);
	}
	/**
	 * With keyValueOnly true, only the key attribute is written. The ref is never written, and the
	 * JSON is set as text content, which the DOM escapes.
	 */
	public Element getConfiguration(Document doc, boolean keyValueOnly)
	{
		Element elem = doc.createElement(CHART_UI_OPTION_TAG);
		if(getKey() != null)
		{
			elem.setAttribute(KEY_ATT, getKey());
		}
		if(!keyValueOnly)
		{
			if(getName() != null)
			{
				elem.setAttribute(NAME_ATT, getName());
			}
		}
		if(!keyValueOnly)
		{
			if(getJson() != null)
			{
				elem.setTextContent(getJson());
			}
		}
		return elem;
	}

	public boolean shouldSaveByValue(String value)
	{
		// True for any non-null value except exactly "false", so "False" counts as true.
		return (value != null && !(value.equals("false")));
	}
	
	public String getChartId() {
		return chartId;
	}

	public void setChartId(String chartId) {
		this.chartId = chartId;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getRef() {
		return ref;
	}

	public void setRef(String ref) {
		this.ref = ref;
	}

	public String getJson() {
		return json;
	}

	public void setJson(String json) {
		this.json = json;
	}

}
