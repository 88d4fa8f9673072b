package zalmerio.middleware.bl.support.applications.pojo;

import java.io.Serializable;

/**
 * One entry of the gadgets data cache: the request key (query) of the cached data, the directory
 * holding it, the cache it belongs to (type) and when its result was last computed.
 */
public class GadgetDataCacheInfo implements Serializable
{

	private static final long serialVersionUID = -2385601176326912460L;

	protected String query;

	protected String directory;

	protected String type;

	protected String lastModified;

	public GadgetDataCacheInfo()
	{
	}

	public String getQuery()
	{
		return query;
	}

	public void setQuery(String query)
	{
		this.query = query;
	}

	public String getDirectory()
	{
		return directory;
	}

	public void setDirectory(String directory)
	{
		this.directory = directory;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public String getLastModified()
	{
		return lastModified;
	}

	public void setLastModified(String lastModified)
	{
		this.lastModified = lastModified;
	}
}
