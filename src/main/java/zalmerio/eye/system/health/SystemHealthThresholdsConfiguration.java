/*
 * Holds one named group of severity-keyed thresholds read from a Thresholds XML element, and can
 * write that group back out. setConfiguration reads the element's attributes and its Threshold
 * children. It keeps the children both in document order in an array and by severity in a map.
 * getValue, getThreshold and setThreshold work through the map, while getConfiguration walks the
 * array. The group's type string is pushed down to each child threshold before that child reads
 * its own element.
 */
package zalmerio.eye.system.health;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

public class SystemHealthThresholdsConfiguration
{
	public static final String TYPE_INT = "int";
	public static final String TYPE_DOUBLE = "double";
	public static final String TYPE_TEXT = "text";
	public static final String TYPE_VOLUME = "volume";
	public static final String TYPE_TIME = "time";
	public static final String TYPE_PERCENTAGE = "percentage";
	public static final String TYPE_REF_THRESHOLDS = "refThresholds";
	public static final String XPLG_COLON = "XPLG_COLON";

	public static final String THRESHOLDS_TAG = "Thresholds";
	public static final String KEY_ATT = "key";
	public static final String DISPLAY_NAME_ATT = "displayName";
	public static final String DESCRIPTION_ATT = "description";
	public static final String TYPE_ATT = "type";
	public static final String VISIBLE_ATT = "visible";
	public static final String CONDITIONS_ATT = "conditions";

	protected String key = "";
	protected String displayName = "";
	protected String description = "";
	protected String type = "";
	protected boolean visible = true;
	protected String conditions = "";
	/**
	 * Recomputed from the conditions string only inside setConfiguration; calling
	 * setConditions(String) alone leaves this flag unchanged.
	 */
	protected boolean isConditions = true;
	protected boolean isUser = false;

	/**
	 * Keeps every parsed Threshold child in document order, duplicates included, whereas the map
	 * keeps one entry per severity, so a later child with the same severity replaces an earlier
	 * one only there.
	 */
	protected SystemHealthThresholdConfiguration[] thresholdConfigs = null;
	/**
	 * Never cleared, so after a second setConfiguration call, entries for severities absent from
	 * the new element survive here while the array holds only the new children.
	 */
	protected Map<Integer, SystemHealthThresholdConfiguration> thresholdConfigsMap = new HashMap<Integer, SystemHealthThresholdConfiguration>();

	public void setConfiguration(Element elem, boolean isUser)
	{
		setKey(XMLUtil.getAttribute(elem, KEY_ATT, key));
		// A user element never sets the display name, so a group reconfigured from user settings
		// keeps the name it already had.
		if(!isUser)
			setDisplayName(XMLUtil.getAttribute(elem, DISPLAY_NAME_ATT, displayName));
		setDescription(XMLUtil.getAttribute(elem, DESCRIPTION_ATT, description));
		setType(XMLUtil.getAttribute(elem, TYPE_ATT, type));
		setVisible(XMLUtil.getAttribute(elem, VISIBLE_ATT, visible));
		setConditions(XMLUtil.getAttribute(elem, CONDITIONS_ATT, conditions));
		isConditions = SystemHealthHelper.checkConfigurationConditions(getConditions());
		setUser(isUser);
		
		ArrayList<SystemHealthThresholdConfiguration> thresholdsList = new ArrayList<SystemHealthThresholdConfiguration>();
		List<Element> list = XMLUtil.getChildsElementsByTagName(elem, "Threshold");
		for(int i=0; i<list.size(); i++)
		{
			Element element = list.get(i);
			SystemHealthThresholdConfiguration threshold = new SystemHealthThresholdConfiguration();
			// The group's type is set on each child before the child reads its own element.
			threshold.setType(type);
			threshold.setConfiguration(element);
			thresholdsList.add(threshold);
			thresholdConfigsMap.put(Integer.valueOf(threshold.getSeverity()), threshold);
		}
		thresholdConfigs = thresholdsList.toArray(new SystemHealthThresholdConfiguration[thresholdsList.size()]);
	}

	/**
	 * Writes key, displayName, description, type and visible, then one child per array entry in
	 * order; conditions is not written and null child elements are skipped.
	 */
	public Element getConfiguration(Document doc)
	{
		Element elem = doc.createElement(THRESHOLDS_TAG);
		if(getKey() != null)
			elem.setAttribute(KEY_ATT, getKey());
		if(getDisplayName() != null)
		{
			String displayName = getDisplayName();
			elem.setAttribute(DISPLAY_NAME_ATT, displayName);
		}
		if(getDescription() != null)
		{
			String description = getDescription();
			elem.setAttribute(DESCRIPTION_ATT, description);
		}
		if(getType() != null)
			elem.setAttribute(TYPE_ATT, getType());
		elem.setAttribute(VISIBLE_ATT, String.valueOf(isVisible()));
		if(thresholdConfigs != null)
		{
			for(int i=0; i<thresholdConfigs.length; i++)
			{
				Element e = thresholdConfigs[i].getConfiguration(doc);
				if(e != null)
					elem.appendChild(e);
			}
		}
		return elem;
	}

	public String getKey()
	{
		return key;
	}

	public void setKey(String key)
	{
		this.key = key;
	}

	public String getDisplayName()
	{
		return displayName;
	}

	public void setDisplayName(String displayName)
	{
		this.displayName = displayName;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public boolean isVisible()
	{
		return visible;
	}

	public void setVisible(boolean visible)
	{
		this.visible = visible;
	}

	public String getConditions()
	{
		return conditions;
	}

	public void setConditions(String conditions)
	{
		this.conditions = conditions;
	}

	public boolean isConditions()
	{
		return isConditions;
	}

	public void setConditions(boolean isConditions)
	{
		this.isConditions = isConditions;
	}

	public boolean isUser()
	{
		return isUser;
	}

	public void setUser(boolean isUser)
	{
		this.isUser = isUser;
	}

	/**
	 * The severity is boxed to match the Integer map keys; an unknown severity gives an empty
	 * string rather than null.
	 */
	public String getValue(int severity)
	{
		SystemHealthThresholdConfiguration thresholdConfig = thresholdConfigsMap.get(severity);
		if(thresholdConfig == null)
			return "";
		return thresholdConfig.getValueStr();
	}

	public SystemHealthThresholdConfiguration getThreshold(int severity)
	{
		return thresholdConfigsMap.get(severity);
	}
	
	public SystemHealthThresholdConfiguration[] getSystemHealthThresholdsConfiguration()
	{
		return thresholdConfigs;
	}
	
	/**
	 * Updates the value and its string form of an existing severity in place; a severity with no
	 * threshold is ignored, so this never adds entries.
	 */
	public void setThreshold(int severity, Object value, String valueStr)
	{
		SystemHealthThresholdConfiguration thresholdConfig = thresholdConfigsMap.get(severity);
		if(thresholdConfig != null)
		{
			thresholdConfig.setValue(value);
			thresholdConfig.setValueStr(valueStr);
		}
	}
	
	/**
	 * Splits at the first colon only: "cpu:high" gives {"cpu","high"}, "a:b:c" gives {"a","b:c"}
	 * and "a:" gives {"a",""}. Returns null when there is no colon or the string starts with one;
	 * a null argument throws NullPointerException.
	 */
	public static String[] getRefThresholdsKeys(String refThresholdsKey)
	{
		String[] refThresholdsKeys = null;
		int index = refThresholdsKey.indexOf(":");
		if(index > 0)
			refThresholdsKeys = new String[]{refThresholdsKey.substring(0, index), refThresholdsKey.substring(index + 1)};
		
		return refThresholdsKeys;
	}

}
