/*
 * Describes one monitored health unit: its flags, its alert settings, a properties block and any
 * number of named threshold groups, all read from a SystemHealthUnit XML element. setConfiguration
 * can run first on a base element and then again on a user element. The second pass reuses
 * threshold groups by key and reconfigures them in place instead of replacing them.
 * getUserConfiguration then writes only what a user override needs: the basic switches always, the
 * descriptive fields only for custom units, the properties block, and only the threshold groups
 * flagged as user. Visibility and enablement both also depend on the evaluated conditions.
 */
package zalmerio.eye.system.health;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

public class SystemHealthUnitConfiguration
{
	private static final Logger log = Logger.getLogger(SystemHealthUnitConfiguration.class);
	public static final String SYSTEM_HEALTH_UNIT_TAG = "SystemHealthUnit";
	public static final String KEY_ATT = "key";
	public static final String DISPLAY_NAME_ATT = "displayName";
	public static final String TYPE_ATT = "type";
	public static final String VISIBLE_ATT = "visible";
	public static final String EDITABLE_ATT = "editable";
	public static final String ENABLE_ATT = "enable";
	public static final String DO_ALERT_ATT = "doAlert";
	public static final String CONDITIONS_ATT = "conditions";
	public static final String ALERT_POLICY_ATT = "alertPolicy";
	public static final String ALERT_TEMPLATE_ATT = "alertTemplate";
	public static final String ALERT_POSITIVE_TEMPLATE_ATT = "alertPositiveTemplate";
	public static final String SEND_POSITIVE_ATT = "sendPositive";
	public static final String SEND_ALERT_ATT = "sendAlert";
	public static final String HANDLER_CLASS_ATT = "handlerClass";
	public static final String ALERT_TYPES_ATT = "alertTypes";

	protected boolean visible = true;
	protected boolean editable = true;
	protected String displayName = "";
	protected String type = "";
	protected String key = "";
	protected String conditions = "";
	protected boolean enable = true;
	protected boolean doAlert = true;
	protected boolean isUser = false;
	protected boolean isCustom = false;
	/**
	 * Set only by setConfiguration from the conditions string; there is no setter, and isVisible
	 * and isEnable both return false while this is false.
	 */
	protected boolean isConditions = true;
	protected String alertPolicyId = "";
	protected String alertTemplateId = "";
	protected String alertPositiveTemplateId = "";
	protected String handlerClass = "";
	protected String alertTypes = "";
	
	protected SystemHealthPropertiesConfiguration propertiesConfiguration = new SystemHealthPropertiesConfiguration();

	/**
	 * Groups in order of first appearance; a new group is added only if its conditions pass. Stays
	 * null until an element with at least one Thresholds child has been read.
	 */
	protected SystemHealthThresholdsConfiguration[] thresholdsConfig = null;
	/**
	 * Lookup by group key, used by getThresholdConfig and by a user pass to find the group to
	 * update; it is not cleared between passes.
	 */
	protected Map<String, SystemHealthThresholdsConfiguration> thresholdsMap = new HashMap<String, SystemHealthThresholdsConfiguration>();

	public void setConfiguration(Element elem, boolean isUser)
	{
		setKey(XMLUtil.getAttribute(elem, KEY_ATT, key));
		setDisplayName(XMLUtil.getAttribute(elem, DISPLAY_NAME_ATT, displayName));
		setType(XMLUtil.getAttribute(elem, TYPE_ATT, type));
		setVisible(XMLUtil.getAttribute(elem, VISIBLE_ATT, visible));
		setEditable(XMLUtil.getAttribute(elem, EDITABLE_ATT, editable));
		setEnable(XMLUtil.getAttribute(elem, ENABLE_ATT, enable));
		setDoAlert(XMLUtil.getAttribute(elem, DO_ALERT_ATT, doAlert));
		setConditions(XMLUtil.getAttribute(elem, CONDITIONS_ATT, conditions));
		setAlertPolicyId(XMLUtil.getAttribute(elem, ALERT_POLICY_ATT, alertPolicyId));
		setAlertTemplateId(XMLUtil.getAttribute(elem, ALERT_TEMPLATE_ATT, alertTemplateId));
		setAlertPositiveTemplateId(XMLUtil.getAttribute(elem, ALERT_POSITIVE_TEMPLATE_ATT, alertPositiveTemplateId));
		setHandlerClass(XMLUtil.getAttribute(elem, HANDLER_CLASS_ATT, handlerClass));
		setAlertTypes(XMLUtil.getAttribute(elem, ALERT_TYPES_ATT, alertTypes));
		// Evaluated after all attributes are read, so it uses the conditions string just parsed.
		isConditions = SystemHealthHelper.checkConfigurationConditions(getConditions());

		// The properties block reads the same element with the same user flag.
		propertiesConfiguration.setConfiguration(elem, isUser);
		ArrayList<SystemHealthThresholdsConfiguration> thresholdsList = new ArrayList<SystemHealthThresholdsConfiguration>();
		// A user pass starts from the groups already held, so base groups that the user element
		// does not mention are kept; a base pass starts empty.
		if(isUser)
		{
			for(int i=0; thresholdsConfig != null && i<thresholdsConfig.length; i++)
				thresholdsList.add(thresholdsConfig[i]);
		}
		List<Element> list = XMLUtil.getChildsElementsByTagName(elem, SystemHealthThresholdsConfiguration.THRESHOLDS_TAG);
		// With no Thresholds children the previous array is left as it was, so a user element
		// without thresholds does not drop the base groups.
		if(list.size() > 0)
		{
			for(int i=0; i<list.size(); i++)
			{
				Element element = list.get(i);
				SystemHealthThresholdsConfiguration thresholds = null;
				// This local key shadows the unit's own key field. Standard DOM getAttribute
				// returns an empty string for a missing attribute, so a group without a key is
				// looked up under "".
				String key = element.getAttribute(SystemHealthThresholdsConfiguration.KEY_ATT);
				if(isUser && key != null)
					thresholds = thresholdsMap.get(key);
				boolean shouldAdd = false;
				// No existing group was found, which is always the case on a base pass, so a new
				// one is created and marked for adding.
				if(thresholds == null)
				{
					thresholds = new SystemHealthThresholdsConfiguration();
					shouldAdd = true;
				}
				// An existing group is reconfigured in place; it already sits in the list, so its
				// array entry shows the change without being added again.
				thresholds.setConfiguration(element, isUser);
				// New groups whose conditions fail reach neither the list nor the map; for
				// example, a base pass over groups A and B where B fails yields an array holding
				// only A.
				if(shouldAdd && thresholds.isConditions())
					thresholdsList.add(thresholds);
				if(thresholds.isConditions())
					thresholdsMap.put(thresholds.getKey(), thresholds);
			}
			thresholdsConfig = thresholdsList.toArray(new SystemHealthThresholdsConfiguration[thresholdsList.size()]);
		}
		setUser(isUser);
		// Custom means the user element itself carries a displayName attribute, which is checked
		// with a null fallback. A base pass always sets this to false.
		setCustom(XMLUtil.getAttribute(elem, DISPLAY_NAME_ATT, null) != null && isUser);
	}

	/**
	 * Builds the user override element under the tag from getUnitTag, which subclasses can
	 * override; each update step then writes into that same element in turn.
	 */
	public Element getUserConfiguration(Document doc)
	{
		Element elem = doc.createElement(getUnitTag());

		updateBasicConfiguration(doc, elem);
		if(isCustom())
			updateCustomConfiguration(doc, elem);
		updatePropertiesConfiguration(doc, elem);
		updateThresholdsConfiguration(doc, elem);

		return elem;
	}

	protected void updateBasicConfiguration(Document doc, Element elem)
	{
		if(getKey() != null)
			elem.setAttribute(KEY_ATT, getKey());
		// isEnable includes the conditions result, so a unit whose conditions fail is written with
		// enable false even when its field is true.
		elem.setAttribute(ENABLE_ATT, String.valueOf(isEnable()));
		elem.setAttribute(DO_ALERT_ATT, String.valueOf(isDoAlert()));
		if(getAlertPolicyId() != null)
			elem.setAttribute(ALERT_POLICY_ATT, getAlertPolicyId());
	}

	protected void updateCustomConfiguration(Document doc, Element elem)
	{
		if(getDisplayName() != null)
		{
			String displayName = XMLUtil.replaceXmlAttributeSpecialChar(getDisplayName());
			elem.setAttribute(DISPLAY_NAME_ATT, displayName);
		}
		if(getType() != null)
			elem.setAttribute(TYPE_ATT, getType());
		if(getConditions() != null)
			elem.setAttribute(CONDITIONS_ATT, getConditions());
		if(getAlertTemplateId() != null)
			elem.setAttribute(ALERT_TEMPLATE_ATT, getAlertTemplateId());
		if(getAlertPositiveTemplateId() != null)
			elem.setAttribute(ALERT_POSITIVE_TEMPLATE_ATT, getAlertPositiveTemplateId());
		if(getHandlerClass() != null)
			elem.setAttribute(HANDLER_CLASS_ATT, getHandlerClass());
		if(getAlertTypes() != null)
			elem.setAttribute(ALERT_TYPES_ATT, getAlertTypes());
		// Written through isVisible, so failing conditions also turn this into false.
		elem.setAttribute(VISIBLE_ATT, String.valueOf(isVisible()));
		elem.setAttribute(EDITABLE_ATT, String.valueOf(isEditable()));
	}

	protected void updatePropertiesConfiguration(Document doc, Element elem)
	{
		propertiesConfiguration.updateConfiguration(doc, elem);
	}

	protected void updateThresholdsConfiguration(Document doc, Element elem)
	{
		if(thresholdsConfig != null)
		{
			for(int i=0; i<thresholdsConfig.length; i++)
			{
				// Only groups touched by a user element are written; base-only groups are left out
				// of the override.
				if(!thresholdsConfig[i].isUser())
					continue;
				Element e = thresholdsConfig[i].getConfiguration(doc);
				if(e != null)
					elem.appendChild(e);
			}
		}
	}

	/**
	 * Tag name used by getUserConfiguration; overriding it changes the element name that is
	 * written.
	 */
	protected String getUnitTag()
	{
		return SYSTEM_HEALTH_UNIT_TAG;
	}

	public String getDisplayName()
	{
		return displayName;
	}

	public void setDisplayName(String displayName)
	{
		this.displayName = displayName;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public String getKey()
	{
		return key;
	}

	public void setKey(String key)
	{
		this.key = key;
	}

	public boolean isVisible()
	{
		// True only when both the flag and the evaluated conditions are true.
		return visible && isConditions;
	}

	public void setVisible(boolean visible)
	{
		this.visible = visible;
	}

	public boolean isEditable()
	{
		return editable;
	}

	public void setEditable(boolean editable)
	{
		this.editable = editable;
	}

	public boolean isEnable()
	{
		return enable && isConditions;
	}

	public void setEnable(boolean enable)
	{
		this.enable = enable;
	}

	public boolean isDoAlert()
	{
		return doAlert;
	}

	public void setDoAlert(boolean doAlert)
	{
		this.doAlert = doAlert;
	}
	
	/**
	 * This and the property accessors that follow pass straight through to
	 * propertiesConfiguration.
	 */
	public boolean containsProperty(String key)
	{
		return propertiesConfiguration.containsProperty(key);
	}

	public String getProperty(String key, String defaultValue)
	{
		return propertiesConfiguration.getProperty(key, defaultValue);
	}

	public String getPropertyDisplayName(String key)
	{
		return propertiesConfiguration.getPropertyDisplayName(key);
	}

	public String getProperty(String key)
	{
		return propertiesConfiguration.getProperty(key);
	}
	
	public int getPropertyAsInt(String key, int defaultValue)
	{
		return propertiesConfiguration.getPropertyAsInt(key, defaultValue);
	}

	public long getPropertyAsLong(String key, long defaultValue)
	{
		return propertiesConfiguration.getPropertyAsLong(key, defaultValue);
	}

	public double getPropertyAsDouble(String key, double defaultValue)
	{
		return propertiesConfiguration.getPropertyAsDouble(key, defaultValue);
	}

	public long getPropertyAsTime(String key, String defaultValue)
	{
		return propertiesConfiguration.getPropertyAsTime(key, defaultValue);
	}

	public boolean getPropertyAsBoolean(String key, boolean defaultValue)
	{
		return propertiesConfiguration.getPropertyAsBoolean(key, defaultValue);
	}

	public SystemHealthPercentage getPropertyAsPercentage(String key)
	{
		return propertiesConfiguration.getPropertyAsPercentage(key);
	}

	public double getPropertyAsPercentageDouble(String key, double defaultValue)
	{
		return propertiesConfiguration.getPropertyAsPercentageDouble(key, defaultValue);
	}

	public SystemHealthPropertyConfiguration[] getPropertiesConfig()
	{
		return propertiesConfiguration.getPropertiesConfig();
	}
	
	public SystemHealthPropertyConfiguration[] getPropertiesConfigWithSuffix(String suffix)
	{
		return propertiesConfiguration.getPropertiesConfigWithSuffix(suffix);
	}

	public SystemHealthPropertyConfiguration getPropertyConfig(String key)
	{
		return propertiesConfiguration.getPropertyConfig(key);
	}

	public SystemHealthThresholdsConfiguration[] getThresholdsConfig()
	{
		return thresholdsConfig;
	}

	/**
	 * Returns null for an unknown key or for a group whose conditions failed when it was first
	 * read.
	 */
	public SystemHealthThresholdsConfiguration getThresholdConfig(String key)
	{
		return thresholdsMap.get(key);
	}

	public boolean isUser()
	{
		return isUser;
	}

	public void setUser(boolean isUser)
	{
		this.isUser = isUser;
	}

	public boolean isCustom()
	{
		return isCustom;
	}

	public void setCustom(boolean isCustom)
	{
		this.isCustom = isCustom;
	}

	public boolean isConditions()
	{
		return isConditions;
	}

	public String getConditions()
	{
		return conditions;
	}

	public void setConditions(String conditions)
	{
		this.conditions = conditions;
	}

	public String getAlertTemplateId()
	{
		return alertTemplateId;
	}

	public void setAlertTemplateId(String alertTemplateId)
	{
		this.alertTemplateId = alertTemplateId;
	}

	public String getAlertPolicyId()
	{
		return alertPolicyId;
	}

	public void setAlertPolicyId(String alertPolicyId)
	{
		this.alertPolicyId = alertPolicyId;
	}

	public String getAlertPositiveTemplateId()
	{
		return alertPositiveTemplateId;
	}

	public void setAlertPositiveTemplateId(String alertPositiveTemplateId)
	{
		this.alertPositiveTemplateId = alertPositiveTemplateId;
	}

	public String getHandlerClass()
	{
		return handlerClass;
	}

	public void setHandlerClass(String handlerClass)
	{
		this.handlerClass = handlerClass;
	}

	public String getAlertTypes()
	{
		return alertTypes;
	}

	public void setAlertTypes(String alertTypes)
	{
		this.alertTypes = alertTypes;
	}

}
