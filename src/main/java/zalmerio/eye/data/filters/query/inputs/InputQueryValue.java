package zalmerio.eye.data.filters.query.inputs;

import java.io.Serializable;
import java.util.HashMap;

/**
 * The value given to a query input: its key, a single value or a list of values, and extra data
 * describing it.
 */
public class InputQueryValue implements Serializable, Cloneable
{
	private static final long serialVersionUID = 1L;

	protected String key;
	protected Object value;
	protected HashMap<String, Object> extraData;

	public InputQueryValue()
	{
	}

	public InputQueryValue(String key, Object value)
	{
		this.key = key;
		this.value = value;
	}

	public String getKey()
	{
		return key;
	}

	public void setKey(String key)
	{
		this.key = key;
	}

	/**
	 * A String, a String[] or null.
	 */
	public Object getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	public void setValue(String[] value)
	{
		this.value = value;
	}

	/**
	 * The value as text: a list is joined with commas, null gives null.
	 */
	public String getStringValue()
	{
		if (value == null)
		{
			return null;
		}
		if (value instanceof String[])
		{
			return String.join(",", (String[]) value);
		}
		return value.toString();
	}

	public HashMap<String, Object> getExtraData()
	{
		return extraData;
	}

	public void setExtraData(HashMap<String, Object> extraData)
	{
		this.extraData = extraData;
	}

	/**
	 * A copy whose extra data can be changed without touching this value's.
	 */
	public Object clone() throws CloneNotSupportedException
	{
		InputQueryValue copy = (InputQueryValue) super.clone();
		if (extraData != null)
			copy.extraData = new HashMap<String, Object>(extraData);
		return copy;
	}

	public String toString()
	{
		return key + "=" + getStringValue();
	}
}
