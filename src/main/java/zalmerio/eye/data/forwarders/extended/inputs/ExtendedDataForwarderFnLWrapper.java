package zalmerio.eye.data.forwarders.extended.inputs;

import java.util.Objects;

/**
 * One entry of a folders-and-logs input: the id of a log or folder (module) and its type, "Log"
 * or "Module". getXplgObj gives both as one name, "&lt;type&gt;-&lt;id&gt;", the form the REST
 * layer sends and reads.
 */
public class ExtendedDataForwarderFnLWrapper
{
	public static final String ZALMERIO_OBJ_SEP = "-";

	protected String id;
	protected String type;

	public ExtendedDataForwarderFnLWrapper()
	{
	}

	public ExtendedDataForwarderFnLWrapper(String id, String type)
	{
		this.id = id;
		this.type = type;
	}

	/**
	 * The type and id joined by "-", e.g. "Log-12".
	 */
	public String getXplgObj()
	{
		return type + ZALMERIO_OBJ_SEP + id;
	}

	//------------- getters and setters -------------
	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	@Override
	public boolean equals(Object o)
	{
		if(this == o)
			return true;
		if(o == null || getClass() != o.getClass())
			return false;
		ExtendedDataForwarderFnLWrapper that = (ExtendedDataForwarderFnLWrapper) o;
		return Objects.equals(id, that.id) && Objects.equals(type, that.type);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(id, type);
	}

	@Override
	public String toString()
	{
		return getXplgObj();
	}
}
