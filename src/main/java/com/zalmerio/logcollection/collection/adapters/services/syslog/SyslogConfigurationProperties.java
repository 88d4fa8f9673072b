/*
 * Holds syslog settings read from one XML element: a Properties set of key/value pairs, an array
 * of facilities and a map of priorities keyed by name. setConfiguration fills these from the
 * element's Properties, Facilities and Priorities sections, and the typed getters then read from
 * the Properties set. When a key is absent they log a warning and fall back to a default; when a
 * value fails to parse they log an error and do the same. getPrioritiesOrdered turns the priority
 * map into an array sorted by numeric value.
 */
package com.zalmerio.logcollection.collection.adapters.services.syslog;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.eye.util.XMLUtil;

public class SyslogConfigurationProperties 
{
	
	
	/**
	 * Instance fields naming the XML tags and attributes looked up by the loaders.
	 */
	public final String PROPERTIES_TAG = "Properties";
	public final String PROPERTY_TAG = "Property";
	public final String KEY_ATT = "key";
	public final String VALUE_ATT = "value";

	public final String LOG_FILE_FORMATS_TAG = "LogFileFormats";
	public final String LOG_FILE_FORMAT_TAG = "LogFileFormat";
	public final String FORMAT_NAME_ATT = "formatName";

	public final String LOG_FILE_SIZE_UNITS_TAG = "LogFileSizeUnits";
	public final String LOG_FILE_SIZE_UNIT_TAG = "LogFileSizeUnit";
	public final String UNIT_NAME_ATT = "unitName";

	public final String LOG_FILE_AGE_UNITS_TAG = "LogFileAgeUnits";
	public final String LOG_FILE_AGE_UNIT_TAG = "LogFileAgeUnit";
	public final String NAME_ATT = "name";
	public final String ID_ATT = "id";
	
	public final String FACILITIES_TAG = "Facilities";
	public final String FACILITY_TAG = "Facility";
	
	public final String PRIORITIES_TAG = "Priorities";
	public final String PRIORITY_TAG = "Priority";
	
	
	protected final static Logger log = Logger.getLogger(SyslogConfigurationProperties.class);
	
	protected String id;
	/**
	 * Stays null unless a Properties section was loaded or setProperties was called; getProperty
	 * and every typed getter dereference it, so it must be set first.
	 */
	protected Properties properties;
	protected Facility[] facilities;
	/**
	 * Raw map from priority name to its Priority object.
	 */
	protected HashMap priorities;
	
	
	public void setConfiguration(Element elem) 
	{
		// With no Properties section, properties keeps its earlier value, null on a fresh
		// instance.
		Element propertiesElement = XMLUtil.getFirstElementByTagName(elem, PROPERTIES_TAG);
		if (propertiesElement != null) 
		{
			properties = setPropertiesConfiguration(propertiesElement);
			
		}
		// Facilities and priorities are always replaced, with an empty array or map when their
		// section is absent.
		setFacilities(loadFacilities(elem));
		setPriorities(loadPriorities(elem));
		
		
	}
	
	
	
	
	private Properties setPropertiesConfiguration(Element propertiesElement) 
	{
		Properties properties = new Properties();
		// DOM getElementsByTagName matches all descendants, not only direct children.
		NodeList list = propertiesElement.getElementsByTagName(PROPERTY_TAG);
		for (int i = 0; i < list.getLength(); i++) 
		{
			Element propertyElement = (Element)list.item(i);
			if (propertyElement != null) 
			{
				String key = propertyElement.getAttribute(KEY_ATT);
				String value = propertyElement.getAttribute(VALUE_ATT);
				// DOM getAttribute returns an empty string for a missing attribute, so a Property
				// without a value attribute takes its element text instead.
				if (value == null || value.length() == 0) 
				{
					value = XMLUtil.getElementData(propertyElement);
				}
				
				if (key != null && value != null) 
				{
					// A repeated key overwrites the earlier value.
					properties.put(key, value);
				}
			}
		}
		
		return properties;
		
		
	}
	
	
	
	
	
	
	public Facility[] loadFacilities(Element elem) 
	{
		List facilitiesList = new LinkedList();
		
		Element facilitiesElement = XMLUtil.getFirstElementByTagName(elem, FACILITIES_TAG);
		if (facilitiesElement != null) 
		{
			NodeList list = facilitiesElement.getElementsByTagName(FACILITY_TAG);
			for (int i = 0; i < list.getLength(); i++) 
			{
				Element facilrityElement = (Element)list.item(i);
				if (facilrityElement != null) 
				{
					String name = facilrityElement.getAttribute(NAME_ATT);
					String valueStr = facilrityElement.getAttribute(VALUE_ATT);
					// -1 marks "no usable value": value="abc" logs an error and the entry is
					// dropped, and a real value of -1 is dropped the same way. value="3" adds
					// Facility(name, 3), kept in document order.
					int value = -1;
					try {
						value = Integer.parseInt(valueStr);
					}
					catch (Exception ex) {
						log.error("Failed to parse facility value " + valueStr);
					}
					
					if (name != null && value != -1) 
					{
						facilitiesList.add(new Facility(name, value));
					}
				}
			}
	
		}
		
			
		// Never null; an absent section gives an empty array.
		return (Facility[])facilitiesList.toArray(new Facility[facilitiesList.size()]);
	}
	
	
	
	public HashMap loadPriorities(Element elem) 
	{
		HashMap prioritiesMap = new HashMap();
		
		Element prioritiesElement = XMLUtil.getFirstElementByTagName(elem, PRIORITIES_TAG);
		if (prioritiesElement != null) 
		{
			NodeList list = prioritiesElement.getElementsByTagName(PRIORITY_TAG);
			for (int i = 0; i < list.getLength(); i++) 
			{
				Element priorityElement = (Element)list.item(i);
				if (priorityElement != null) 
				{
					String name = priorityElement.getAttribute(NAME_ATT);
					String valueStr = priorityElement.getAttribute(VALUE_ATT);
					int value = -1;
					try {
						value = Integer.parseInt(valueStr);
					}
					catch (Exception ex) {
						log.error("Failed to parse priority value " + valueStr);
					}
					
					if (name != null && value != -1) 
					{
						// A repeated name replaces the earlier Priority.
						prioritiesMap.put(name, new Priority(name, value));
					}
				}
			}
	
		}
		
			
		return prioritiesMap;
	}
	
	
	
	/**
	 * Returns null when no map was ever set, and an empty array for an empty map. Values 7, 0, 4
	 * come back ordered 0, 4, 7; ties follow the map's iteration order.
	 */
	public Priority[] getPrioritiesOrdered() 
	{
		if (priorities != null) 
		{
			List list = new LinkedList(priorities.values());
			Collections.sort(list, new Comparator()
			{
				public int compare(Object o1, Object o2)
				{
					Priority p1 = (Priority)o1;
					Priority p2 = (Priority)o2;
					// Null entries sort first; loadPriorities never stores one, but a map passed
					// to setPriorities might.
					if (p1 == p2) 
					{
						return 0;
					}
					if (p1 == null) 
					{
						return -1;
					}
					if (p2 == null) 
					{
						return 1;
					}
					
					int v1 = p1.getValue();
					int v2 = p2.getValue();
					if (v1 > v2) 
					{
						return 1;
					}
					if (v1 < v2) 
					{
						return -1;
					}
					return 0;
				}
				
			});
			return (Priority[])list.toArray(new Priority[list.size()]);
		}
		return null;
		
	}
	
	
	public Facility[] getFacilities() {
		return facilities;
	}
	
	
	public void setFacilities(Facility[] facilities) {
		this.facilities = facilities;
	}
	
	
	public HashMap getPriorities() {
		return priorities;
	}
	
	
	public void setPriorities(HashMap priorities) {
		this.priorities = priorities;
	}
	
	
	public String getId() {
		return id;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	public Properties getProperties() {
		return properties;
	}
	
	public void setProperties(Properties properties) {
		this.properties = properties;
	}
	
	public String getProperty(String key) 
	{
		return getProperty(key, null);
	}
	
	
	public String getProperty(String key, String defaultValue) 
	{
		// The warning is logged even when the caller supplies a default.
		String result = properties.getProperty(key);
		if (result == null) 
		{
			log.warn("Missing property " + key);
			result = defaultValue;
		}
		return result;
	}
	
	public void setProperty(String key, String value) 
	{
		properties.setProperty(key, value);
	}
	
	public int getPropertyAsInt(String key) 
	{
		return getPropertyAsInt(key, -1);
	}
	
	public int getPropertyAsInt(String key, int defaultValue) 
	{
		// Uses the no-default lookup so a missing key yields null and then defaultValue. "12"
		// gives 12, while "1.5" logs an error and returns defaultValue.
		String val = getProperty(key);
		if (val != null) 
		{
			try {
				return Integer.parseInt(val);
			}
			catch (Exception ex) {
				log.error("Property manager failed in parsing to integer [key=" + key + " ,value=" + val + "]");
				return defaultValue;
			}
		}
		return defaultValue;
	}
	
	
	public long getPropertyAsLong(String key) 
	{
		// -1 is the fallback for a missing or unparseable value.
		return getPropertyAsLong(key, -1);
	}
	
	public long getPropertyAsLong(String key, long defaultValue) 
	{
		String val = getProperty(key);
		if (val != null) 
		{
			try {
				return Long.parseLong(val);
			}
			catch (Exception ex) {
				log.error("Property manager failed in parsing to long [key=" + key + " ,value=" + val + "]");
				return defaultValue;
			}
		}
		return defaultValue;
	}
	
	
	public double getPropertyAsDouble(String key) 
	{
		return getPropertyAsDouble(key, -1.0);
	}
	
	public double getPropertyAsDouble(String key, double defaultValue) 
	{
		String val = getProperty(key);
		if (val != null) 
		{
			try {
				// "2.5" parses to 2.5; a non-numeric value returns defaultValue after logging.
				return Double.parseDouble(val);
			}
			catch (Exception ex) {
				log.error("Property manager failed in parsing to double [key=" + key + " ,value=" + val + "]");
				return defaultValue;
			}
		}
		return defaultValue;
	}
	
	

	public boolean getPropertyAsBoolean(String key) 
	{
		return getPropertyAsBoolean(key, false);
	}
	
	public boolean getPropertyAsBoolean(String key, boolean defaultValue) 
	{
		String val = getProperty(key);
		if (val != null) 
		{
			// Any present value other than "true", in any case, gives false; "yes" is false, not
			// the default.
			return val.equalsIgnoreCase("true");
		}
		return defaultValue;
	}
	
}
