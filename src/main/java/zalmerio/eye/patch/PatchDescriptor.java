package zalmerio.eye.patch;

/**
 * An installed patch as its descriptor file tells: version, build, description and the date of
 * the file.
 */
public class PatchDescriptor
{
	protected String version;
	protected String build;
	protected String description;
	protected long date;

	public PatchDescriptor()
	{
	}

	public String getVersion()
	{
		return version;
	}

	public void setVersion(String version)
	{
		this.version = version;
	}

	public String getBuild()
	{
		return build;
	}

	public void setBuild(String build)
	{
		this.build = build;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public long getDate()
	{
		return date;
	}

	public void setDate(long date)
	{
		this.date = date;
	}

	public String toString()
	{
		return "Patch " + version + " build " + build;
	}
}
