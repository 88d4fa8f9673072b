package zalmerio.middleware.bl.manager.administration.PatternWizardBuilder.pojo;

/**
 * A sub system named by a wizard system: its id, and the name and version taken from the
 * system definition of the same id.
 */
public class PatternWizardSubSystem
{
	protected String	id;
	protected String	name;
	protected String	version;

	public PatternWizardSubSystem()
	{
		super();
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

	public String getVersion()
	{
		return version;
	}

	public void setVersion(String version)
	{
		this.version = version;
	}


}
