/*
 * Holds the property definitions read from the Property child elements of an XML element. It also
 * keeps a Properties table of their values and a key-to-definition map, and offers typed getters
 * over the values. setConfiguration must run before updateConfiguration and
 * getPropertyDisplayName, which read propertiesConfig without a null check. A later call with
 * isUser=true overlays user elements onto existing definitions by key. updateConfiguration writes
 * visible user properties back, either in full or as key and value only, depending on isCustom.
 */
package zalmerio.eye.system.health;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.XMLUtil;

public class SystemHealthPropertiesConfiguration {

	private static final Logger log = Logger.getLogger(SystemHealthPropertiesConfiguration.class);

	protected SystemHealthPropertyConfiguration[] propertiesConfig = null;

	protected Properties prop = new Properties();

	protected Map<String, SystemHealthPropertyConfiguration> propConfigMap = new HashMap<String, SystemHealthPropertyConfiguration>();

	protected boolean isCustom = false;

	public void setConfiguration(Element elem, boolean isUser) {
		ArrayList<SystemHealthPropertyConfiguration> propertiesList = new ArrayList<SystemHealthPropertyConfiguration>();
		// In user mode the existing definitions are kept and updated in place. Otherwise the list
		// is rebuilt, although prop and propConfigMap keep entries from earlier calls.
		if (isUser) {
			for (int i = 0; propertiesConfig != null && i < propertiesConfig.length; i++) {
				propertiesList.add(propertiesConfig[i]);
			}
		}
		List<Element> list = XMLUtil.getChildsElementsByTagName(elem, SystemHealthPropertyConfiguration.PROPERTY_TAG);
		for (int i = 0; i < list.size(); i++) {
			Element element = list.get(i);
			SystemHealthPropertyConfiguration property = null;
			String key = element.getAttribute(SystemHealthPropertyConfiguration.KEY_ATT);
			// A user element whose key is already mapped updates that definition; an unmatched key
			// adds a new one.
			if (isUser && key != null) {
				property = propConfigMap.get(key);
			}
			if (property == null) {
				property = new SystemHealthPropertyConfiguration();
				propertiesList.add(property);
			}
			property.setConfiguration(element, isUser);
			// Definitions with a null value stay in the list but are left out of prop and the map.
			// When keys repeat, the later definition replaces the earlier one in both.
			if (property.getValue() != null) {
				prop.setProperty(property.getKey(), property.getValue());
				propConfigMap.put(property.getKey(), property);

			}
		}
		this.propertiesConfig = propertiesList.toArray(new SystemHealthPropertyConfiguration[propertiesList.size()]);
	}

	public void updateConfiguration(Document doc, Element elem) {
		for (int i = 0; i < propertiesConfig.length; i++) {
			// Only definitions that are both visible and loaded from user configuration are
			// written back.
			if (propertiesConfig[i].isVisible() && propertiesConfig[i].isUser()) {
				Element e = null;
				// Custom configurations write every attribute; otherwise only key and value are
				// written.
				if (isCustom()) {
					e = propertiesConfig[i].getConfiguration(doc);
				} else {
					e = propertiesConfig[i].getUserConfiguration(doc);
				}

				if (e != null) {
					elem.appendChild(e);
				}
			}

		}
	}

	public boolean containsProperty(String key) {
		return prop.containsKey(key);
	}

	public String getProperty(String key, String defaultValue) {
		String result = prop.getProperty(key);
		if (result == null) {
			result = defaultValue;
		}
		return result;
	}

	/**
	 * Linear scan that returns the first definition with this key, or null when none has it.
	 */
	public String getPropertyDisplayName(String key) {
		for (int i = 0; i < propertiesConfig.length; i++) {
			if (propertiesConfig[i].getKey().equals(key)) {
				return propertiesConfig[i].getDisplayName();
			}
		}
		return null;
	}

	public String getProperty(String key) {
		return prop.getProperty(key);
	}

	public int getPropertyAsInt(String key, int defaultValue) {
		String val = getProperty(key);
		if (val != null) {
			try {
				return Integer.parseInt(val);
			} catch (Exception ex) {
				log.error("system health configuration failed in parsing to integer [key=" + key + " ,value=" + val + "]");
				return defaultValue;
			}
		} else {
			return defaultValue;
		}
	}

	public long getPropertyAsLong(String key, long defaultValue) {
		String val = getProperty(key);
		if (val != null) {
			try {
				return Long.parseLong(val);
			} catch (Exception ex) {

				log.error("system health configuration failed in parsing to long [key=" + key + " ,value=" + val + "]");
				return defaultValue;
			}
		} else {
			return defaultValue;
		}
	}

	public double getPropertyAsDouble(String key, double defaultValue) {
		String val = getProperty(key);
		if (val != null) {
			try {
				return Double.parseDouble(val);
			} catch (Exception ex) {
				log.error("system health configuration failed in parsing to double [key=" + key + " ,value=" + val + "]");
				return defaultValue;
			}
		} else {
			return defaultValue;
		}
	}

	/**
	 * Falls back to the default string, then converts the text through DateUtil. A missing or
	 * empty result gives -1.
	 */
	public long getPropertyAsTime(String key, String defaultValue) {
		String val = getProperty(key);
		if (val == null) {
			val = defaultValue;
		}
		if (val != null && val.length() > 0) {
			return DateUtil.getDescriptiveTimeInterval(val);
		} else {
			return -1;
		}

	}

	/**
	 * Any value other than "true", ignoring case, reads as false, so "yes" gives false. The
	 * default is used only when the key is absent.
	 */
	public boolean getPropertyAsBoolean(String key, boolean defaultValue) {
		String val = getProperty(key);
		if (val != null) {
			return val.equalsIgnoreCase("true");
		} else {
			return defaultValue;
		}
	}

	public SystemHealthPercentage getPropertyAsPercentage(String key) {
		String val = getProperty(key);
		if (val != null) {
			return new SystemHealthPercentage(val);
		} else {
			return null;
		}
	}
	
	/**
	 * An unparsable value such as "abc" gives -1, not defaultValue; the default applies only when
	 * the key is absent.
	 */
	public double getPropertyAsPercentageDouble(String key, double defaultValue) {
		String val = getProperty(key);
		if (val != null) {
			SystemHealthPercentage percentage = new SystemHealthPercentage(val);
			return percentage.getPercentage();
		} else {
			return defaultValue;
		}
	}

	public SystemHealthPropertyConfiguration[] getPropertiesConfig() {
		return propertiesConfig;
	}

	/**
	 * Returns an empty array when no key ends with the suffix or nothing has been configured.
	 */
	public SystemHealthPropertyConfiguration[] getPropertiesConfigWithSuffix(String suffix) {
		ArrayList<SystemHealthPropertyConfiguration> list = new ArrayList<SystemHealthPropertyConfiguration>();
		if (propertiesConfig != null) {
			for (int i = 0; i < propertiesConfig.length; i++) {
				if (propertiesConfig[i].getKey().endsWith(suffix)) {
					list.add(propertiesConfig[i]);
				}
			}
		}
		return list.toArray(new SystemHealthPropertyConfiguration[list.size()]);
	}

	public SystemHealthPropertyConfiguration getPropertyConfig(String key) {
		return propConfigMap.get(key);
	}

	public boolean isCustom() {
		return isCustom;
	}

	public void setCustom(boolean isCustom) {
		this.isCustom = isCustom;
	}
}
