package zalmerio.eye.data.aggregate;

/**
 * Names the object (id and type, e.g. "Log") whose dashboard problems are asked for.
 */
public class DashboardProblemsRepositoryRequest
{
	protected String id;
	protected String type;

	public DashboardProblemsRepositoryRequest()
	{
	}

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
}
