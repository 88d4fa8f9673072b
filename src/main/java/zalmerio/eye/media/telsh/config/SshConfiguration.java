/*
 * Holds an SSH connection's configuration read from XML: an id, a property table in which repeated
 * keys accumulate, and a list of LessConfiguration entries, one of which may be flagged default.
 * getProperty looks in its own table first, then in the active LessConfiguration, and otherwise
 * returns the caller's default. setActiveLessConfiguration picks an entry by version and merges
 * its properties into the default entry, which then becomes active. clone deep-copies the table
 * and every entry.
 */
package zalmerio.eye.media.telsh.config;

import java.util.Enumeration;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.ClassResourceManager;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class SshConfiguration implements Cloneable {
	static Logger                log                              = Logger.getLogger(ClassResourceManager.class);

	public final String          ID_ATT                           = "id";
	public final String          PROPERTIES_TAG                   = "Properties";
	public final String          PROPERTY_TAG                     = "Property";
	public final String          KEY_ATT                          = "key";
	public final String          VALUE_ATT                        = "value";
	public final String          LESS_CONFIGURATION_TAG           = "LessConfiguration";
	
	public static final String   VALUES_SEP                       = "*;*";
	
	private String          id;
	private Properties 		properties;
    /**
     * The active LessConfiguration consulted by getProperty; it is null until a default entry is
     * read or one is activated.
     */
    private LessConfiguration lessConfiguration;
    private LessConfiguration[] lessConfigurations;    
    /**
     * Position of the last entry flagged default in lessConfigurations, or -1 when no entry is
     * flagged.
     */
    private int 				defaultLessConfigurationIndex = -1;

	public SshConfiguration() {
		properties = new Properties();
	}
	
	public void setConfiguration(Element elem) {
		id = elem.getAttribute(ID_ATT);

		Element propertiesElement = XMLUtil.getFirstElementByTagName(elem, PROPERTIES_TAG);
		
		if (propertiesElement != null) {
			properties = setPropertiesConfiguration(propertiesElement);
		}
		
		NodeList list = elem.getElementsByTagName(LESS_CONFIGURATION_TAG);
		// The array is sized to cover every descendant LessConfiguration element, and it is left
		// unset when there are none.
		if (list != null && list.getLength() > 0) {
			lessConfigurations = new LessConfiguration[list.getLength()];
			setLessConfigurations(list);
		}
	}
	
	private Properties setPropertiesConfiguration(Element propertiesElement) {
		Properties properties = new Properties();
		
		NodeList list = propertiesElement.getElementsByTagName(PROPERTY_TAG);
		for (int i = 0; i < list.getLength(); i++) {
			Element propertyElement = (Element) list.item(i);
			
			if (propertyElement != null) {
				String key = propertyElement.getAttribute(KEY_ATT);
				String value = propertyElement.getAttribute(VALUE_ATT);
				
				if (key != null && value != null) {
					// Repeated keys are joined rather than overwritten: entries host=a and host=b
					// give "a*;*b", which getAllValues splits on the same separator.
					String prevValue = properties.getProperty(key);
					if (prevValue != null) {
						value = prevValue + VALUES_SEP + value;
					}
					properties.put(key ,value);
				}
			}
		}
		
		return properties;
	}
	
	private void setLessConfigurations(NodeList list) {
		LessConfiguration lessConfiguration = null;
		for (int i = 0; i < list.getLength(); i++) {
			Element lessConfigurationElement = (Element) list.item(i);
			
			if (lessConfigurationElement != null) {
				lessConfiguration = new LessConfiguration();
				lessConfiguration.setConfiguration(lessConfigurationElement);
				// Each slot matches the element's position. When several entries are flagged
				// default, the last one sets both the active reference and the index.
				lessConfigurations[i] = lessConfiguration;
				
				if (lessConfiguration.isDefault()) {
					this.lessConfiguration = lessConfiguration;
					defaultLessConfigurationIndex = i;
				}
			}
		}
	}
	
	/**
	 * Sets the active LessConfiguration by marking an existing LessConfiguration
	 * as default. The LessConfiguration is for version equal or lower to the lessVersion.
	 */
	public void setActiveLessConfiguration(String lessVersion) {
		LessConfiguration lessConfiguration = null;
		LessConfiguration closestVersionLessConfiguration = null;
		int versionOffset = 0;
		
		// A null or empty version skips the search and finds nothing, so the method then changes
		// nothing.
		if (lessVersion != null && lessVersion.length() != 0) {
			//find the less configuration with the given version
			for (int i = 0; i < lessConfigurations.length; i++) {
				lessConfiguration = lessConfigurations[i];
				
				// Both versions must parse as integers, or a NumberFormatException ends the call.
				// The offset is computed before the exact-match test, and a positive offset means
				// the entry's version is lower than the requested one.
				int currentVersionOffset = Integer.parseInt(lessVersion) - Integer.parseInt(lessConfiguration.getVersion());
				
				if (lessConfiguration.getVersion().equals(lessVersion)) {
					// Breaking here is the only way lessConfiguration stays non-null after the
					// loop, because every other pass clears it.
					break;
				}
				
				//keep the closest version in case your version is not founded
				if (currentVersionOffset > 0 && (versionOffset == 0 || currentVersionOffset < versionOffset)) {
					versionOffset = currentVersionOffset;
					closestVersionLessConfiguration = lessConfiguration;
				}
				lessConfiguration = null;
			}
		}
		
		if (lessConfiguration == null && closestVersionLessConfiguration != null) {
			lessConfiguration = closestVersionLessConfiguration;
		}
		
		if (lessConfiguration != null) {
			// When a default entry exists, it stays the active object and is rewritten in place.
			// It takes the found entry's version and flag, and the found entry's properties
			// overwrite same-named keys in its table, so keys merged by one call remain after
			// later calls. Without a default entry, the found entry becomes active as it is.
			LessConfiguration defaultLessConfiguration = getDefaultLessConfiguration();
			if (defaultLessConfiguration != null) {
				Properties sourceProperties = lessConfiguration.getProperties();
				Properties destinationProperties = defaultLessConfiguration.getProperties();
				defaultLessConfiguration.setVersion(lessConfiguration.getVersion());
				defaultLessConfiguration.setDefault(lessConfiguration.isDefault());
				
				//merge all properties together
				mergeProperties(sourceProperties, destinationProperties);
				
				this.lessConfiguration = defaultLessConfiguration;
			}
			else {
				//use the found the configuration as default
				this.lessConfiguration = lessConfiguration;
			}
		}
	}
	
	private LessConfiguration getDefaultLessConfiguration() {
		LessConfiguration defaultLessConfiguration = null;
		
		if (defaultLessConfigurationIndex != -1) {
			defaultLessConfiguration = lessConfigurations[defaultLessConfigurationIndex];
		}
		
		return defaultLessConfiguration;
	}
	
	private void mergeProperties(Properties source, Properties destination) {
		// Uses keys rather than propertyNames, so only entries stored directly in source are
		// copied, not those of any defaults table behind it.
		Enumeration sourceKeys = source.keys();
		String key = null;
		
		while (sourceKeys.hasMoreElements()) {
			key = (String) sourceKeys.nextElement();
			
			destination.put(key ,source.getProperty(key));
		}
	}
	
	/**
	 * @return the id
	 */
	public String getId() {
		return id;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(String id) {
		this.id = id;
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

	public String getProperty(String key, String defaultValue) {
		String result = null;
		
		result = properties.getProperty(key);
		// Its own properties take precedence over those of the active LessConfiguration; a key
		// found in neither yields defaultValue.
		if (result == null && lessConfiguration != null) {
			result = lessConfiguration.getProperty(key);
		}
		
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
		
		// Empty strings count as unset here and return defaultValue without a log entry.
		if(val != null && val.length() > 0) {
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
		
		if(val != null && val.length() > 0) {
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
		
		if(val != null && val.length() > 0) {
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
			// Any present value other than "true" in any letter case gives false, even when
			// defaultValue is true.
			return val.equalsIgnoreCase("true");
		}
		
		return defaultValue;
	}
	
	/**
	 * @return the lessConfiguration
	 */
	public LessConfiguration getLessConfiguration() {
		return lessConfiguration;
	}

	/**
	 * @param lessConfiguration the lessConfiguration to set
	 */
	public void setLessConfiguration(LessConfiguration lessConfiguration) {
		this.lessConfiguration = lessConfiguration;
	}

	/**
	 * @param lessVersion the version to look up
	 * @return the LessConfiguration with exactly this version, or null
	 */
	public LessConfiguration getLessConfiguration(String lessVersion) {
		LessConfiguration lessConfiguration = null;
		
		// Versions are compared as exact strings, so "07" does not match "7"; a null array or no
		// match gives null.
		if (lessConfigurations != null) {
			for (int i = 0; i < lessConfigurations.length; i++) {
				if (lessConfigurations[i].getVersion().equals(lessVersion)) {
					lessConfiguration = lessConfigurations[i];
					break;
				}
			}
		}
		
		return lessConfiguration;
	}
	
	/**
	 * @return the lessConfigurations
	 */
	public LessConfiguration[] getLessConfigurations() {
		return lessConfigurations;
	}

	/**
	 * @param lessConfigurations the lessConfigurations to set
	 */
	public void setLessConfigurations(LessConfiguration[] lessConfigurations) {
		this.lessConfigurations = lessConfigurations;
	}

	/**
	 * @see java.lang.Object#clone()
	 */
	@Override
	public Object clone() {		
		SshConfiguration sshConfiguration = null;
		
		try {
			// super.clone copies the fields shallowly, including defaultLessConfigurationIndex;
			// the property table, the active entry and each array entry are then cloned. The
			// cloned active entry is a separate object from the cloned array entries.
			sshConfiguration = (SshConfiguration) super.clone();
		} 
		catch (CloneNotSupportedException e) {
			return null;
		}
		
		sshConfiguration.setId(id);
		
		sshConfiguration.setProperties((Properties)properties.clone());
		
		if (lessConfiguration != null) {
			sshConfiguration.setLessConfiguration((LessConfiguration)lessConfiguration.clone());
		}
		
		if (this.lessConfigurations != null) {
			LessConfiguration[] lessConfigurations = new LessConfiguration[this.lessConfigurations.length];
			
			for (int i = 0; i < this.lessConfigurations.length; i++) {
				lessConfigurations[i] = (LessConfiguration)this.lessConfigurations[i].clone();
			}
			
			sshConfiguration.setLessConfigurations(lessConfigurations);
		}
	
		return sshConfiguration;
	}
	
	/**
	 * Splits a value accumulated from repeated keys on VALUES_SEP; a null list gives null rather
	 * than an empty array.
	 */
	public static final String[] getAllValues(String valuesList) {
		if (valuesList != null) {
			return ZalmerioUtil.split(valuesList, VALUES_SEP);
		}
		
		return null;
	}
}
