package zalmerio.logic.atomic.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import zalmerio.logic.atomic.model.AtomicMetaDataModel;

/**
 * The default {@link AtomicMetaDataModel}: named string properties of an atomic model, such as the
 * id of the data source it came from (DS_ID) or the properties of the message it was built from.
 * It is stored as text by getMetaDataAsString and read back by initMetaDataFromString.
 */
public class DefaultMetaData implements AtomicMetaDataModel, Serializable
{
	private static final long serialVersionUID = -3319427215512930147L;

	public static final String PROPERTIES_SEP = ";";
	public static final String VALUE_SEP = "=";

	protected Properties properties = new Properties();

	public DefaultMetaData()
	{
		super();
	}

	/**
	 * The property names, sorted.
	 */
	public Collection getKeys()
	{
		ArrayList keys = new ArrayList(properties.stringPropertyNames());
		Collections.sort(keys);
		return keys;
	}

	public String getProperty(String key)
	{
		if (key == null)
			return null;
		return properties.getProperty(key);
	}

	/**
	 * A null value removes the property.
	 */
	public void setProperty(String key, String value)
	{
		if (key == null)
			return;
		if (value == null)
			properties.remove(key);
		else
			properties.setProperty(key, value);
	}

	/**
	 * Adds every entry of prop, keys and values as text; null leaves the meta data as it is.
	 */
	public void setProperties(Properties prop)
	{
		if (prop == null)
			return;
		for (Iterator it = prop.entrySet().iterator(); it.hasNext();)
		{
			Map.Entry entry = (Map.Entry) it.next();
			if (entry.getKey() != null && entry.getValue() != null)
				properties.setProperty(entry.getKey().toString(), entry.getValue().toString());
		}
	}

	/**
	 * The properties as "name=value" pairs in name order, separated by ";", e.g. "DS_ID=3;host=a";
	 * an empty string when there are none.
	 */
	public String getMetaDataAsString()
	{
		StringBuffer buffer = new StringBuffer();
		for (Iterator it = getKeys().iterator(); it.hasNext();)
		{
			String key = (String) it.next();
			if (buffer.length() > 0)
				buffer.append(PROPERTIES_SEP);
			buffer.append(key).append(VALUE_SEP).append(properties.getProperty(key));
		}
		return buffer.toString();
	}

	/**
	 * Reads the text written by getMetaDataAsString: each ";"-separated pair is split at its first
	 * "="; a pair without "=" is skipped. Null or empty text adds nothing.
	 */
	public void initMetaDataFromString(String metaData)
	{
		if (metaData == null || metaData.length() == 0)
			return;
		String[] pairs = metaData.split(PROPERTIES_SEP);
		for (int i = 0; i < pairs.length; i++)
		{
			int index = pairs[i].indexOf(VALUE_SEP);
			if (index > 0)
				properties.setProperty(pairs[i].substring(0, index), pairs[i].substring(index + VALUE_SEP.length()));
		}
	}

	public String toString()
	{
		return getMetaDataAsString();
	}
}
