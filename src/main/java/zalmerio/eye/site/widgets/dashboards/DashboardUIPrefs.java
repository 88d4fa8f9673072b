/*
 * Keeps dashboard UI preferences and adds one setting, whether the layout may be changed, to what
 * the common preferences class stores. Values live in a map that is written into the configuration
 * element as a JSON CDATA section and read back from that element's text. The effective value can
 * also be exported to, or updated from, a JSON object.
 */
package zalmerio.eye.site.widgets.dashboards;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.collections.MapUtils;
import org.json.simple.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import zalmerio.eye.site.widgets.common.CommonUIPrefs;
import zalmerio.eye.site.widgets.view.common.WidgetUtils;
import zalmerio.eye.util.XMLUtil;

public class DashboardUIPrefs extends CommonUIPrefs<DashboardUIPref>
{

	public static final String ALLOW_LAYOUT_CHANGE_ATT = "allowLayoutChange";
	protected boolean allowLayoutChange = true;
	public static final boolean ALLOW_LAYOUT_CHANGE_DEFAULT = true;

	public static final String UI_PREFS_JSON_NAME = "uiPrefs";
	
	/**
	 * Holds the values written as the CDATA JSON. It is empty until a setter runs. While it is
	 * empty, no CDATA section is written.
	 */
	protected Map<String, Object> cdataMap = new HashMap<String, Object>();
	
	@Override
	protected DashboardUIPref newPrefObject()
	{
		return new DashboardUIPref();
	}

	/**
	 * Reads from the map, not from the field above. A missing entry or one that is not a Boolean
	 * gives the default, true.
	 */
	public boolean isAllowLayoutChange()
	{
		Object allowLayoutChangeObj = cdataMap.get(ALLOW_LAYOUT_CHANGE_ATT); 
		if (allowLayoutChangeObj instanceof Boolean)
		{
			return ((Boolean)allowLayoutChangeObj).booleanValue();
		}
		return ALLOW_LAYOUT_CHANGE_DEFAULT;
	}

	public void setAllowLayoutChange(boolean allowLayoutChange)
	{
		cdataMap.put(ALLOW_LAYOUT_CHANGE_ATT, allowLayoutChange);
	}

	/**
	 * Runs the parent's parsing first, then reads the element's text as properties. The stored
	 * value changes only when the parsed entry is a real Boolean, so other values leave the
	 * current setting alone.
	 */
	@Override
	public void setConfiguration(Element elem)
	{
		super.setConfiguration(elem);
		
		if (elem!=null)
		{
			String cdata = XMLUtil.getElementData(elem);
			if (cdata!=null)
			{
				Properties cdataAsProperties = WidgetUtils.getUIPrefsAsProperties(cdata);
				if (cdataAsProperties!=null)
				{
					Object allowLayoutChangeObj = cdataAsProperties.get(ALLOW_LAYOUT_CHANGE_ATT);
					if (allowLayoutChangeObj instanceof Boolean)
					{
						setAllowLayoutChange(((Boolean)allowLayoutChangeObj).booleanValue());
					}
				}
			}
		}
	}

	
	@Override
	public Element getConfiguration(Document doc)
	{
		Element elem = super.getConfiguration(doc);
		
		// Once any setter has run, even one that stores true, the map is non-empty and the value
		// is written out. If serialization fails, the error is logged and the element is returned
		// without CDATA.
		if (MapUtils.isNotEmpty(cdataMap))
		{
			ObjectMapper mapper = new ObjectMapper();
			String json = null;
			try
			{
				json = mapper.writeValueAsString(cdataMap);
				Node n = doc.createCDATASection(json);
				if(n != null)
				{
					elem.appendChild(n);
				}
			}
			catch (Exception e)
			{
				log.error("Failed to write Dashboard UIPrefs json", e);
			}
		}
			
		return elem;
	}
	
	
	
	/**
	 * Always writes the effective value, including the default when nothing was set.
	 */
	public JSONObject toJsonObject()
	{
		JSONObject uiPrefsJson = new JSONObject();
		uiPrefsJson.put(ALLOW_LAYOUT_CHANGE_ATT, isAllowLayoutChange());
		return uiPrefsJson;
	}
	
	
	/**
	 * obj must be non-null. A missing or non-Boolean entry is ignored.
	 */
	public void updateFromJson(JSONObject obj)
	{
		Object allowLayoutChangeObj = obj.get(ALLOW_LAYOUT_CHANGE_ATT);
		if (allowLayoutChangeObj instanceof Boolean)
		{
			setAllowLayoutChange(((Boolean)allowLayoutChangeObj).booleanValue());
		}
	}
}
