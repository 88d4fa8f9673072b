package zalmerio.eye.security.serverkey;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.security.serverkey.builder.ZalmeRioServerKeyProperty;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * Server key text has the form version_mask*properties, where properties is the hex of the
 * property values joined by "-".
 */
public class ZalmeRioServerKey {

	public static final String CLEAR_TEXT_SEPARATOR = "*";
	public static final String VERSION_MASK_SEPARATOR = "_";
	public static final String PROPERTIES_SEPARATOR = "-";

	private String version;
	private byte mask;

	private List keyProperties = new ArrayList();

	public ZalmeRioServerKey() {

	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public byte getMask() {
		return mask;
	}

	public void setMask(byte mask) {
		this.mask = mask;
	}

	/**
	 * Example: version "1", mask 3 and values "a","b" give "1_3*" followed by the hex of "a-b".
	 */
	public String getKey() {
		StringBuffer keyBuffer = new StringBuffer();

		// append version
		keyBuffer.append(this.version);
		// add version-mask separator
		keyBuffer.append(ZalmeRioServerKey.VERSION_MASK_SEPARATOR);
		// append mask
		keyBuffer.append(this.mask);
		// add clear text separator
		keyBuffer.append(ZalmeRioServerKey.CLEAR_TEXT_SEPARATOR);

		// initialize string for key properties values
		String keyPropertiesValuesString = "";

		ZalmeRioServerKeyProperty keyProperty = null;

		// iterate over the key properties
		for (int i = 0; i < keyProperties.size(); i++) {
			// The separator is added even when the next property's value is null, but
			// appendKeyProperty only admits properties with a value.
			if (i > 0)
				// add properties separator
				keyPropertiesValuesString += ZalmeRioServerKey.PROPERTIES_SEPARATOR;
			// get the key property
			keyProperty = (ZalmeRioServerKeyProperty) keyProperties.get(i);
			// if property has a value - append it to the properties values string
			if (keyProperty.getValue() != null)
				keyPropertiesValuesString += keyProperty.getValue();									
		}
		
		// convert the string to hex string 
		if (keyPropertiesValuesString.length() > 0)
			keyPropertiesValuesString = ZalmerioUtil.bytesToHex(keyPropertiesValuesString.getBytes());		

		// append the key properties values string
		keyBuffer.append(keyPropertiesValuesString);

		return keyBuffer.toString();
	}
	
	/**
	 * Readable form of the key: each property appears as [type,name,mask,value], with "N/A" for a
	 * null value, and nothing is hex encoded.
	 */
	public String getDescriptor() {
		StringBuffer descriptorBuffer = new StringBuffer();

		// append version
		descriptorBuffer.append(this.version);
		// add version-mask separator
		descriptorBuffer.append(ZalmeRioServerKey.VERSION_MASK_SEPARATOR);
		// append mask
		descriptorBuffer.append(this.mask);
		// add clear text separator
		descriptorBuffer.append(ZalmeRioServerKey.CLEAR_TEXT_SEPARATOR);

		// initialize string for key properties values
		String keyPropertiesValuesString = "";

		ZalmeRioServerKeyProperty keyProperty = null;

		// iterate over the key properties
		for (int i = 0; i < keyProperties.size(); i++) {
			if (i > 0)
				// add properties separator
				keyPropertiesValuesString += ZalmeRioServerKey.PROPERTIES_SEPARATOR;
			// get the key property
			keyProperty = (ZalmeRioServerKeyProperty) keyProperties.get(i);

			keyPropertiesValuesString += "[";
			
			keyPropertiesValuesString += keyProperty.getType();
			keyPropertiesValuesString += ",";
			keyPropertiesValuesString += keyProperty.getName();
			keyPropertiesValuesString += ",";
			keyPropertiesValuesString += keyProperty.getMask();
			keyPropertiesValuesString += ",";
			keyPropertiesValuesString += keyProperty.getValue() == null ? "N/A" : keyProperty.getValue();
			
			keyPropertiesValuesString += "]";
		}
				

		// append the key properties values string
		descriptorBuffer.append(keyPropertiesValuesString);

		return descriptorBuffer.toString();
	}

	public void appendKeyProperty(ZalmeRioServerKeyProperty keyProperty) {
		if (keyProperty != null && keyProperty.getValue() != null)
			keyProperties.add(keyProperty);
	}

	
	/**
	 * The parsers expect a non-null key; a separator at index 0 or missing yields null here.
	 */
	public static String getVersion(String key) {
		String version = null;
		int index = key.indexOf(CLEAR_TEXT_SEPARATOR);
		if (index > 0) {
			String clearText = key.substring(0, index);
			index = clearText.indexOf(VERSION_MASK_SEPARATOR);					
			if (index > 0) {				
				// Taken from key, not clearText; the same index because clearText is a prefix of
				// key.
				version = key.substring(0, index);
			}
		}
		return version;
	}

	/**
	 * Returns 0 when the mask part is missing or does not parse as a byte, e.g. "300"; 0 cannot be
	 * told apart from a real mask of 0.
	 */
	public static byte getMask(String key) {
		byte mask = 0;
		int index = key.indexOf(CLEAR_TEXT_SEPARATOR);
		if (index > 0) {
			String clearText = key.substring(0, index);
			index = clearText.indexOf(VERSION_MASK_SEPARATOR);					
			if (index > 0) {
				String maskStr = clearText.substring(index + 1);
				try {
					mask = Byte.parseByte(maskStr);
				} catch (Exception e) {

				}
			}
		}
		return mask;
	}

	/**
	 * Everything after the first "*", still hex encoded.
	 */
	public static String getProperties(String key) {
		String properties = null;
		int index = key.indexOf(CLEAR_TEXT_SEPARATOR);
		if (index > 0) {
			properties = key.substring(index + 1);
		}
		return properties;
	}

	@Override
	public String toString() {
		return getKey();
	}
}
