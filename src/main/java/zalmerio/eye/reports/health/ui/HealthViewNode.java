package zalmerio.eye.reports.health.ui;

import java.io.Serializable;

/**
 * A node of the health view tree (the root, a host, a log, a meta data ...).
 */
public class HealthViewNode implements Serializable, Cloneable
{
	private static final long serialVersionUID = 1L;

	protected String id;
	protected String name;
	protected String type;

	public HealthViewNode()
	{
	}

	public HealthViewNode(String id, String name, String type)
	{
		this.id = id;
		this.name = name;
		this.type = type;
	}

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	/**
	 * A shallow copy: the node holds only strings.
	 */
	public Object clone()
	{
		try
		{
			return super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			throw new InternalError(e);
		}
	}

	public String toString()
	{
		return type + ":" + id + " (" + name + ")";
	}
}
