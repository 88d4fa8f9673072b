package zalmerio.middleware.bl.manager.administration.PatternWizardBuilder.pojo;

/**
 * A version of a wizard system offered in a system group: its id and the name shown.
 */
public class PatternWizardVersion
{
	protected String	id;
	protected String	name;

	public PatternWizardVersion()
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


}
