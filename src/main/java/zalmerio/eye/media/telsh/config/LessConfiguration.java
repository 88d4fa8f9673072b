/*
 * Holds one versioned set of string properties read from an XML element that carries a version
 * attribute, a default flag and a nested Properties element of key/value Property entries.
 * setConfiguration fills the fields. The typed getters read back through getProperty and return
 * the given default when a key is missing or its value does not parse, logging the parse failure.
 * clone copies the property table so the copy can be changed independently.
 */
package zalmerio.eye.media.telsh.config;

import java.util.Properties;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.ClassResourceManager;
import zalmerio.eye.util.XMLUtil;

public class LessConfiguration implements Cloneable {
	static Logger              log                            = Logger.getLogger(ClassResourceManager.class);
	
	public final String        VERSION_ATT                   = "version";
	public final String        DEFAULT_ATT                   = "default";
	public final String        PROPERTIES_TAG                = "Properties";
	public final String        PROPERTY_TAG                  = "Property";
	public final String        KEY_ATT                       = "key";
	public final String        VALUE_ATT                     = "value";
	
	private String              version;
	private boolean 			isDefault;
	private Properties          properties;

	public LessConfiguration() {
		properties = new Properties();
	}
	
	/**
	 * The properties are replaced only when a Properties element exists; otherwise the table from
	 * the constructor or from setProperties is kept.
	 */
	public void setConfiguration(Element elem) {
		version = elem.getAttribute(VERSION_ATT);
		isDefault = XMLUtil.getAttribute(elem, DEFAULT_ATT, false);
		Element propertiesElement = XMLUtil.getFirstElementByTagName(elem, PROPERTIES_TAG);
		
		if (propertiesElement != null) {
			properties = setPropertiesConfiguration(propertiesElement);
		}
	}
	
	private Properties setPropertiesConfiguration(Element propertiesElement) {
		Properties properties = new Properties();
		
		// getElementsByTagName returns all descendant Property elements, not only direct children.
		// DOM getAttribute yields an empty string for a missing attribute, so such entries are
		// stored with empty keys or values. A later entry with the same key overwrites an earlier
		// one.
		NodeList list = propertiesElement.getElementsByTagName(PROPERTY_TAG);
		for (int i = 0; i < list.getLength(); i++) {
			Element propertyElement = (Element) list.item(i);
			
			if (propertyElement != null) {
				String key = propertyElement.getAttribute(KEY_ATT);
				String value = propertyElement.getAttribute(VALUE_ATT);
				
				if (key != null && value != null) {
					properties.put(key ,value);
				}
			}
		}
		
		return properties;
	}
	
	/**
	 * @return the version
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * @param version the version to set
	 */
	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * @return the isDefault
	 */
	public boolean isDefault() {
		return isDefault;
	}

	/**
	 * @param isDefault the isDefault to set
	 */
	public void setDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}
	
	/**
	 * @return the properties
	 */
	public Properties getProperties() {
		return properties;
	}

	/**
	 * @param properties the properties to set
	 */
	public void setProperties(Properties properties) {
		this.properties = properties;
	}

	public String getProperty(String key) {
		return getProperty(key ,null);
	}

	/**
	 * Falls back to defaultValue only when the key is absent; a stored empty string is returned as
	 * is.
	 */
	public String getProperty(String key, String defaultValue) {
		String result = null;
		
		result = properties.getProperty(key);

		if (result == null)
			result = defaultValue;

		return result;
	}

	public void setProperty(String key ,String value) {
		properties.setProperty(key ,value);
	}

	public int getPropertyAsInt(String key) {
		return getPropertyAsInt(key ,-1);
	}

	public int getPropertyAsInt(String key, int defaultValue) {
		String val = getProperty(key);
		
		// An empty or non-numeric stored value, for example "12a", is logged and yields
		// defaultValue.
		if(val != null) {
			try {
				return Integer.parseInt(val);
			}
			catch(Exception ex) {
				log.error("Property manager failed in parsing to integer [key=" + key +" ,value=" + val + "]");
				
				return defaultValue;
			}
		}
		
		return defaultValue;
	}

	public long getPropertyAsLong(String key) {
		return getPropertyAsLong(key ,-1);
	}

	public long getPropertyAsLong(String key, long defaultValue) {
		String val = getProperty(key);
		
		if(val != null) {
			try {
				return Long.parseLong(val);
			}
			catch(Exception ex) {
				log.error("Property manager failed in parsing to long [key=" + key +" ,value=" + val + "]");
				
				return defaultValue;
			}
		}
		
		return defaultValue;
	}

	public double getPropertyAsDouble(String key) {
		return getPropertyAsDouble(key ,-1);
	}

	public double getPropertyAsDouble(String key, double defaultValue) {
		String val = getProperty(key);
		
		if(val != null) {
			try {
				return Double.parseDouble(val);
			}
			catch(Exception ex) {
				log.error("Property manager failed in parsing to double [key=" + key +" ,value=" + val + "]");
				
				return defaultValue;
			}
		}
		
		return defaultValue;
	}

	public boolean getPropertyAsBoolean(String key) {
		return getPropertyAsBoolean(key ,false);
	}

	public boolean getPropertyAsBoolean(String key, boolean defaultValue) {
		String val = getProperty(key);
		
		if(val != null) {
			// Any present value other than "true" in any letter case, including "yes" or an empty
			// string, gives false even when defaultValue is true.
			return val.equalsIgnoreCase("true");
		}
		
		return defaultValue;
	}
	
	/**
	 * @see java.lang.Object#clone()
	 */
	@Override
	public Object clone() {		
		LessConfiguration lessConfiguration = null;
		
		try {
			// super.clone copies the fields shallowly; the version and flag are then set
			// explicitly, and the properties table is cloned so the two objects no longer share
			// it.
			lessConfiguration = (LessConfiguration) super.clone();
		} 
		catch (CloneNotSupportedException e) {
			return null;
		}
		
		lessConfiguration.setVersion(version);
		lessConfiguration.setDefault(isDefault);
		
		lessConfiguration.setProperties((Properties)properties.clone());
	
		return lessConfiguration;
	}
}
