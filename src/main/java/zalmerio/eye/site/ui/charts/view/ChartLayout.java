/*
 * Represents a chart layout: an id, a JSON text body, and optional comma-separated references to
 * other layouts in the same chart configuration. A layout is read from an XML element and written
 * back with its JSON in a CDATA section. toJsonObject looks up the configuration for chartId
 * through the widget manager and resolves each reference by recursion. It merges the resolved
 * references into one object, then merges that object with the layout's own parsed JSON. A
 * reference beginning with "UiPref:" is first replaced by the named UI preference, with any {name}
 * placeholders expanded from the same properties.
 */
package zalmerio.eye.site.ui.charts.view;

import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.site.widgets.ZalmeRioWidgetsManager;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class ChartLayout {

	public static final String CHART_LAYOUT_TAG = "ChartLayout";
	public static final String ID_ATT = "id";
	public static final String REFERENCE_ATT = "reference";
	
	public static final String UI_PREF_PREFIX = "UiPref:";
	
	protected String chartId = ChartConfiguration.DEFAULT_CHART_ID;
	protected String id = null;
	protected String layoutStr = null;
	protected String[] layoutReferences = null;
	
	protected static final Logger log = Logger.getLogger(ChartLayout.class);
	
	public ChartLayout() {
	}

	public void setConfiguration(Element elem)
	{
		setId(XMLUtil.getAttribute(elem, ID_ATT, null));
		String layoutReference = XMLUtil.getAttribute(elem, REFERENCE_ATT, null);
		// An empty or missing attribute leaves the references as they were. split does not trim,
		// so spaces around commas stay part of the referenced ids.
		if(layoutReference != null  && layoutReference.length() > 0)
		{
			setLayoutReferences(layoutReference.split(","));
		}
		layoutStr = XMLUtil.getElementData(elem);
	}
	
	public Element getConfiguration(Document doc)
	{
		Element elem = doc.createElement(CHART_LAYOUT_TAG);
		if(getId() != null)
		{
			elem.setAttribute(ID_ATT, getId());
		}
		
		if(layoutReferences != null)
		{
			// Joins the references with commas, the inverse of the split in setConfiguration.
			StringBuffer buffer = new StringBuffer();
			for (int i = 0; i < layoutReferences.length; i++) {
				String string = layoutReferences[i];
				if(i > 0)
				{
					buffer.append(",");
					
				}
				buffer.append(string);
			}
			elem.setAttribute(REFERENCE_ATT, buffer.toString());
		}

		if(layoutStr != null )
		{
			// Written as CDATA so the JSON text keeps its quotes and braces unescaped.
			elem.appendChild(doc.createCDATASection(layoutStr));
		}
		
		return elem;
	}
	
	public JSONObject toJsonObject(Properties gadgetUiPrefsProp)
	{
		JSONObject refJsonObj = null;
		if(layoutReferences != null && layoutReferences.length > 0)
		{
			// The configuration is looked up once for this layout's chartId. If it is null, no
			// reference is resolved and only the layout's own JSON counts.
			ZalmeRioWidgetsManager zalmerioWidgetMgr = ZalmeRioWidgetsManager.getIntsance();
			ChartConfiguration chartConfiguration = zalmerioWidgetMgr.getChartConfiguration(chartId);
			for (int i = 0; i < layoutReferences.length; i++) {
				if(chartConfiguration != null)
				{
					String layoutRef = layoutReferences[i];
					
					// Example: with reference "UiPref:size", property size="big{c1}" and c1="2",
					// the lookup uses "big2". When the property is absent, the literal
					// "UiPref:size" is looked up instead.
					if(layoutRef != null && layoutRef.startsWith(UI_PREF_PREFIX) && gadgetUiPrefsProp != null)
					{
						String tmp = layoutRef.substring(UI_PREF_PREFIX.length());
						String propLayoutRef = gadgetUiPrefsProp.getProperty(tmp);
						if(propLayoutRef != null)
						{
							propLayoutRef = getChartLayoutId(propLayoutRef, gadgetUiPrefsProp);
							layoutRef = propLayoutRef;
						}
					}
					
					// The referenced layout resolves its own references by recursion, so
					// references must not form a cycle. Ids that are not found are skipped.
					ChartLayout refChartLayout = chartConfiguration.getChartLayout(layoutRef);
					if(refChartLayout != null)
					{
						JSONObject tmp = refChartLayout.toJsonObject(gadgetUiPrefsProp);
						if(tmp != null)
						{
							if(refJsonObj == null)
							{
								refJsonObj = tmp;
							}
							else
							{
								// The first resolved reference becomes the base object, and each
								// later one is merged into it with ZalmerioUtil.mergeJson.
								ZalmerioUtil.mergeJson(refJsonObj, tmp);
							}
						}						
					}
				}
			}
		}
		
		JSONParser jsonParser = new JSONParser();		
		JSONObject jsonObj = null;
		if(layoutStr != null && layoutStr.length() > 0)
		{
			try {
				Object obj = jsonParser.parse(layoutStr);
				if(obj instanceof JSONObject)
				{
						jsonObj = (JSONObject)obj;
						if(refJsonObj != null)
						{
							// The layout's own JSON is the target of the merge, with the combined
							// references merged into it.
							ZalmerioUtil.mergeJson(jsonObj, refJsonObj);							
						}				
				}
			} catch (ParseException e) {
				log.error("Failed to get json object from " + layoutStr, e);
			}		
		}
		
		// Falls back to the references alone when the own JSON is absent, unparseable or not an
		// object. The result is null when neither gives an object.
		if(jsonObj == null && refJsonObj != null)
		{
			jsonObj = refJsonObj;
		}
		return jsonObj;
	}
	
	/**
	 * Replaces each {name} whose property exists and leaves unknown placeholders as written. The
	 * id comes back unchanged when the properties are null or empty. Braces cannot nest, because
	 * the pattern excludes them inside a group.
	 */
	public static String getChartLayoutId(String id, Properties prop)
	{
		if(prop != null && prop.size() > 0)
		{
	        Pattern p = Pattern.compile("\\{([^\\{\\}]+)\\}");
	        Matcher m = p.matcher(id);
	        while(m.find())
	        {
	        	String g = m.group(); // {c1}
	        	String gv = m.group(1); // c1
	        	String v = prop.getProperty(gv);
	        	if(v != null)
	        	{
	        		id = ZalmerioUtil.replaceAll(id, g, v);
	        	}
	        }
		}
		return id;
	}
	
	
	public String getChartId() {
		return chartId;
	}

	public void setChartId(String chartId) {
		this.chartId = chartId;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getLayoutStr() {
		return layoutStr;
	}

	public void setLayoutStr(String layoutStr) {
		this.layoutStr = layoutStr;
	}

	public String[] getLayoutReferences() {
		return layoutReferences;
	}

	public void setLayoutReferences(String[] layoutReferences) {
		this.layoutReferences = layoutReferences;
	}

}
