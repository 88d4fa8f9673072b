package zalmerio.eye.security.serverkey.builder;

/**
 * One property of the machine that goes into a server key: where its value comes from (type and
 * name), its bit in the key mask, and whether a mismatch of it allows a grace period and how long.
 */
public class ZalmeRioServerKeyProperty
{
	protected String type = null;
	protected String name = null;
	protected String displayName = null;
	protected byte mask = 0;
	protected boolean allowGrace = false;
	protected long gracePeriod = 0;
	protected String value = null;

	public ZalmeRioServerKeyProperty (String type, String name, String displayName, byte mask, boolean allowGrace, long gracePeriod)
	{
		this.type = type;
		this.name = name;
		this.displayName = displayName;
		this.mask = mask;
		this.allowGrace = allowGrace;
		this.gracePeriod = gracePeriod;
	}

	/**
	 * A property can be read only when it has both a type and a name.
	 */
	public boolean isValid ()
	{
		return type != null && type.length () > 0 && name != null && name.length () > 0;
	}

	public String getType ()
	{
		return type;
	}

	public String getName ()
	{
		return name;
	}

	public String getDisplayName ()
	{
		return displayName;
	}

	public byte getMask ()
	{
		return mask;
	}

	public boolean isAllowGrace ()
	{
		return allowGrace;
	}

	public long getGracePeriod ()
	{
		return gracePeriod;
	}

	public String getValue ()
	{
		return value;
	}

	public void setValue (String value)
	{
		this.value = value;
	}

	public String toString ()
	{
		return displayName + " (" + type + ":" + name + ")";
	}
}
