package zalmerio.middleware.bl.manager.administration.PatternWizardBuilder.pojo;

/**
 * A log type of a wizard system: its id, name, description, wiki link and how-to text, the
 * log type tags, the default log location, the default pattern and the pattern it translates to
 * (translation is true when the pattern had to be translated), the system, sub system and
 * version it belongs to, and the pattern a user sends to update it. clone is shallow.
 */
public class PatternWizardLog implements Cloneable
{
	protected String	id;
	protected String	name;
	protected String	description;
	protected String	wikiLink;
	protected String	howto;
	protected String	logTypes;
	protected String	defaultLogLocation;
	protected String	defaultPattern;
	protected String	defaultZalmeRioPattern;
	protected boolean	translation;
	protected String	systemId;
	protected String	subSystemId;
	protected String	version;
	protected String	pattern;

	public PatternWizardLog()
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

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getWikiLink()
	{
		return wikiLink;
	}

	public void setWikiLink(String wikiLink)
	{
		this.wikiLink = wikiLink;
	}

	public String getHowto()
	{
		return howto;
	}

	public void setHowto(String howto)
	{
		this.howto = howto;
	}

	public String getLogTypes()
	{
		return logTypes;
	}

	public void setLogTypes(String logTypes)
	{
		this.logTypes = logTypes;
	}

	public String getDefaultLogLocation()
	{
		return defaultLogLocation;
	}

	public void setDefaultLogLocation(String defaultLogLocation)
	{
		this.defaultLogLocation = defaultLogLocation;
	}

	public String getDefaultPattern()
	{
		return defaultPattern;
	}

	public void setDefaultPattern(String defaultPattern)
	{
		this.defaultPattern = defaultPattern;
	}

	public String getDefaultZalmeRioPattern()
	{
		return defaultZalmeRioPattern;
	}

	public void setDefaultZalmeRioPattern(String defaultZalmeRioPattern)
	{
		this.defaultZalmeRioPattern = defaultZalmeRioPattern;
	}

	public boolean isTranslation()
	{
		return translation;
	}

	public void setTranslation(boolean translation)
	{
		this.translation = translation;
	}

	public String getSystemId()
	{
		return systemId;
	}

	public void setSystemId(String systemId)
	{
		this.systemId = systemId;
	}

	public String getSubSystemId()
	{
		return subSystemId;
	}

	public void setSubSystemId(String subSystemId)
	{
		this.subSystemId = subSystemId;
	}

	public String getVersion()
	{
		return version;
	}

	public void setVersion(String version)
	{
		this.version = version;
	}

	public String getPattern()
	{
		return pattern;
	}

	public void setPattern(String pattern)
	{
		this.pattern = pattern;
	}

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}

}
