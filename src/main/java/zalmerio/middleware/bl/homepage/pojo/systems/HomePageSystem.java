package zalmerio.middleware.bl.homepage.pojo.systems;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

/**
 * A system (pattern wizard group) on the home page with the data sources and listeners that apply
 * to it and the log types it covers. Null fields are left out of the JSON output.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class HomePageSystem
{
	protected String id;
	protected String name;
	protected String image;
	protected List<HomePageSystemDataSource> dataSources;
	protected List<HomePageSystemListener> listeners;
	protected String logTypes;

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

	public String getImage()
	{
		return image;
	}

	public void setImage(String image)
	{
		this.image = image;
	}

	public List<HomePageSystemDataSource> getDataSources()
	{
		return dataSources;
	}

	public void setDataSources(List<HomePageSystemDataSource> dataSources)
	{
		this.dataSources = dataSources;
	}

	public List<HomePageSystemListener> getListeners()
	{
		return listeners;
	}

	public void setListeners(List<HomePageSystemListener> listeners)
	{
		this.listeners = listeners;
	}

	public String getLogTypes()
	{
		return logTypes;
	}

	public void setLogTypes(String logTypes)
	{
		this.logTypes = logTypes;
	}
}
