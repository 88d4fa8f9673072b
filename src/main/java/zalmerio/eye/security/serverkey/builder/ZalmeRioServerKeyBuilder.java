/*
 * Builds a machine fingerprint, the server key, from a list of properties that a subclass
 * supplies, and checks a given key string against the current machine. The constructor calls the
 * subclass hooks initServerKeyProperties and initMasksArr first, so a subclass fills the shared
 * serverKeyProperties list and masksArr there. getServerKey resolves each property's value (a
 * system property, the sorted IP addresses or the machine name UID), optionally SHA-1 hex-encodes
 * it, and ORs the masks of resolved properties into the key. getServerKeyInfo either matches the
 * whole key or decodes its per-property values and compares them, by mask, with freshly computed
 * ones.
 */
package zalmerio.eye.security.serverkey.builder;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.security.serverkey.ZalmeRioLicenseServerKeyInfo;
import zalmerio.eye.security.serverkey.ZalmeRioServerKey;
import zalmerio.eye.util.ZalmerioUtil;

public abstract class ZalmeRioServerKeyBuilder
{
	private static final Logger log = Logger.getLogger (ZalmeRioServerKeyBuilder.class);

	public static final String CURRENT_SERVER_KEY_VERSION = "1";

	protected static final String SERVER_KEY_PROPERTY_TYPE_VERSION_PROPERTY = "VERSION";
	protected static final String SERVER_KEY_PROPERTY_TYPE_SYSTEM_PROPERTY = "SYSTEM_PROPERTY";
	protected static final String SERVER_KEY_PROPERTY_TYPE_IP_ADDRESS = "IP_ADDRESS";
	protected static final String SERVER_KEY_PROPERTY_TYPE_MACHINE_NAME_UID = "MACHINE_NAME_UID";

	protected String version = null;
	/**
	 * Filled by initServerKeyProperties during construction, and iterated in list order by
	 * getServerKey and getServerKeyInfo; the property objects are reused, so each call overwrites
	 * their values.
	 */
	protected List serverKeyProperties = null;
	/**
	 * Bit order used to decode a key: the n-th bit of masksArr that is set in a key's mask
	 * receives the n-th '-'-separated value from the key.
	 */
	protected byte[] masksArr = null;
	/**
	 * Shared by encode, which resets it on every call; it stays null if SHA-1 is unavailable, and
	 * then encode returns values unhashed.
	 */
	protected MessageDigest digest = null;

	public ZalmeRioServerKeyBuilder ()
	{
		// These hooks run before any subclass field initializers, so they should only assign the
		// inherited fields.
		initServerKeyProperties ();
		initMasksArr ();

		try
		{
			this.digest = MessageDigest.getInstance ("SHA-1");
		}
		catch (NoSuchAlgorithmException e)
		{
			log.error ("Failed to get instance of MessageDigest for algorith SHA-1", e);
		}
	}

	public ZalmeRioServerKey getServerKey ()
	{
		return getServerKey (true);
	}

	/**
	 * Returns null when there are no properties. A property whose value is null is left out of the
	 * key and its bit stays clear, e.g. if only 0x01 and 0x08 resolve, the mask is 0x09.
	 */
	public ZalmeRioServerKey getServerKey (boolean encode)
	{
		ZalmeRioServerKey serverKey = null;
		List serverKeyProperties = getServerKeyProperties ();

		if (serverKeyProperties != null && serverKeyProperties.size () > 0)
		{
			byte mask = 0;
			serverKey = new ZalmeRioServerKey ();
			serverKey.setVersion (getVersion ());

			ZalmeRioServerKeyProperty keyProperty = null;
			for (int i = 0; i < serverKeyProperties.size (); i++)
			{
				keyProperty = (ZalmeRioServerKeyProperty) serverKeyProperties.get (i);
				updateServerKeyPropertyValue (keyProperty, encode);

				if (keyProperty.getValue () != null)
				{
					serverKey.appendKeyProperty (keyProperty);
					mask |= keyProperty.getMask ();
				}
			}

			serverKey.setMask (mask);
		}

		return serverKey;
	}

	protected void updateServerKeyPropertyValue (ZalmeRioServerKeyProperty keyProperty)
	{
		updateServerKeyPropertyValue (keyProperty, true);
	}

	/**
	 * Dispatches on the property type; any other type, VERSION included, leaves the value null.
	 * The result is written back onto the shared property object.
	 */
	protected void updateServerKeyPropertyValue (ZalmeRioServerKeyProperty keyProperty, boolean encode)
	{
		if (keyProperty == null || !keyProperty.isValid ())
		{
			return;
		}

		String value = null;
		String type = keyProperty.getType ();
		String name = keyProperty.getName ();

		if (type.equals (ZalmeRioServerKeyBuilder.SERVER_KEY_PROPERTY_TYPE_SYSTEM_PROPERTY))
		{
			value = getSystemPropertyValue (name);
		}
		else if (type.equals (ZalmeRioServerKeyBuilder.SERVER_KEY_PROPERTY_TYPE_IP_ADDRESS))
		{
			value = getIpAddressPropertyValue ();
		}
		else if (type.equals (ZalmeRioServerKeyBuilder.SERVER_KEY_PROPERTY_TYPE_MACHINE_NAME_UID))
		{
			value = getMachineNameUIDPropertyValue ();
		}

		if (value != null && encode)
		{
			value = encode (value);
		}

		// A null result does not clear a value set by an earlier call, so the property keeps its
		// previous value.
		if (value != null)
		{
			keyProperty.setValue (value);
		}
	}

	protected String encode (String input)
	{
		// hex encoded SHA-1 digest of the input, or the input itself when it can't be digested
		if (digest != null && input != null && input.length () > 0)
		{
			digest.reset ();
			// getBytes uses the platform default charset, so non-ASCII input can digest
			// differently on different JVMs.
			digest.update (input.getBytes ());
			byte[] bytes = digest.digest ();
			return ZalmerioUtil.bytesToHex (bytes);
		}
		else
		{
			return input;
		}
	}

	protected String getSystemPropertyValue (String propertyName)
	{
		if (propertyName != null && propertyName.length () != 0)
		{
			return System.getProperty (propertyName);
		}
		return null;
	}

	protected String getIpAddressPropertyValue ()
	{
		StringBuffer buffer = new StringBuffer ();
		List ipAddresses = new ArrayList ();

		try
		{
			Enumeration networkInterfaces = NetworkInterface.getNetworkInterfaces ();
			NetworkInterface networkInterface = null;
			Enumeration addresses = null;
			InetAddress inetAddress = null;

			if (networkInterfaces != null)
			{
				while (networkInterfaces.hasMoreElements ())
				{
					networkInterface = (NetworkInterface) networkInterfaces.nextElement ();
					addresses = networkInterface.getInetAddresses ();

					if (addresses != null)
					{
						while (addresses.hasMoreElements ())
						{
							inetAddress = (InetAddress) addresses.nextElement ();
							ipAddresses.add (inetAddress.getHostAddress ());
						}
					}
				}
			}
		}
		catch (Exception e)
		{
		}

		if (ipAddresses.size () > 0)
		{
			// Lexicographic string order, not numeric.
			Collections.sort (ipAddresses);
			for (int i = 0; i < ipAddresses.size (); i++)
			{
				if (i > 0)
				{
					buffer.append (";");
				}

				buffer.append (ipAddresses.get (i));
			}
		}

		return buffer.toString ();
	}

	protected String getMachineNameUIDPropertyValue ()
	{
		return Configuration.getMachineNameUid ();
	}

	/**
	 * Built from unencoded values, since encode is false here.
	 */
	public String getServerKeyDescriptor ()
	{
		ZalmeRioServerKey serverKey = getServerKey (false);
		if (serverKey != null)
		{
			return serverKey.getDescriptor ();
		}

		return null;
	}

	/**
	 * Blank or null keys give null. Otherwise spaces are removed; an exact match with the current
	 * encoded key is valid, and any other key is decoded and compared property by property.
	 */
	public ZalmeRioLicenseServerKeyInfo getServerKeyInfo (String key)
	{
		if (key == null || key.length () == 0)
		{
			return null;
		}
		else
		{
			key = ZalmerioUtil.replaceAll (key, " ", "");
		}

		ZalmeRioLicenseServerKeyInfo info = new ZalmeRioLicenseServerKeyInfo ();
		info.setServerKey (key);

		ZalmeRioServerKey currentServerKeyObj = getServerKey ();
		String currentServerKey = currentServerKeyObj == null ? "" : currentServerKeyObj.getKey ();

		if (key.equals (currentServerKey))
		{
			info.setValid (true);
		}
		else
		{
			try
			{
				String version = ZalmeRioServerKey.getVersion (key);
				int mask = ZalmeRioServerKey.getMask (key);

				if (version != null && version.length () > 0 && mask != 0)
				{
					String keyPropertiesStr = ZalmeRioServerKey.getProperties (key);
					if (keyPropertiesStr != null && keyPropertiesStr.length () > 0)
					{
						// The properties part is hex text of a '-'-joined string of the stored
						// values.
						keyPropertiesStr = new String (ZalmerioUtil.hexToByteArray (keyPropertiesStr));

						String[] keyProperties = keyPropertiesStr.split ("-");

						HashMap<Integer, String> keyPropertiesMap = new HashMap<Integer, String> ();

						int index = 0;

						// Example: mask 0x19 (0x01|0x08|0x10) gives the key's values 0, 1 and 2 to
						// masks 0x01, 0x08 and 0x10.
						for (int i = 0; i < masksArr.length; i++)
						{
							if ((mask & masksArr[i]) != 0)
							{
								keyPropertiesMap.put (new Integer (masksArr[i]), keyProperties[index]);
								index++;
							}
						}

						List serverKeyProperties = getServerKeyProperties ();
						if (serverKeyProperties != null && serverKeyProperties.size () > 0)
						{
							ZalmeRioServerKeyProperty serverKeyProperty = null;
							HashMap<Integer, String> serverKeyPropertiesMap = new HashMap<Integer, String> ();
							HashMap<Integer, ZalmeRioServerKeyProperty> serverKeyPropertiesByMask = new HashMap<Integer, ZalmeRioServerKeyProperty> ();

							for (int i = 0; i < serverKeyProperties.size (); i++)
							{
								serverKeyProperty = (ZalmeRioServerKeyProperty) serverKeyProperties.get (i);
								// The one-argument overload encodes, so key values are compared
								// against SHA-1 hex strings.
								updateServerKeyPropertyValue (serverKeyProperty);

								serverKeyPropertiesMap.put (new Integer (serverKeyProperty.getMask ()), serverKeyProperty.getValue ());
								serverKeyPropertiesByMask.put (new Integer (serverKeyProperty.getMask ()), serverKeyProperty);
							}

							boolean valid = true;

							Iterator<Map.Entry<Integer, String>> it = keyPropertiesMap.entrySet ().iterator ();
							java.util.Map.Entry<Integer, String> entry = null;

							while (it.hasNext ())
							{
								entry = it.next ();
								Integer maskInteger = entry.getKey ();

								// Key bits with no configured property are not compared, and
								// configured properties absent from the key are not checked
								// either.
								if (serverKeyPropertiesMap.containsKey (maskInteger))
								{
									String value = entry.getValue ();
									String currentValue = serverKeyPropertiesMap.get (maskInteger);

									// A mismatch records the property and carries on, so every
									// mismatching property is collected.
									if (value != null && !value.equals (currentValue))
									{
										info.addInvalidProperty (serverKeyPropertiesByMask.get (maskInteger));
										valid = false;
										continue;
									}
								}
							}

							info.setValid (valid);
						}
					}
				}
			}
			catch (Throwable e)
			{
				// Any failure, including a malformed key, is logged, and info is returned without
				// setValid having been called.
				log.error ("An error occured while getting the server key info for key " + key, e);
			}
		}

		return info;
	}

	public abstract String getVersion ();

	protected abstract void initServerKeyProperties ();

	protected abstract void initMasksArr ();

	public List getServerKeyProperties ()
	{
		return serverKeyProperties;
	}

}
