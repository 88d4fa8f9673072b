/*
 * Holds a list of home-page system data sources, stored and returned as the same reference.
 */
package zalmerio.middleware.bl.homepage.pojo.systems;

import java.util.List;

public class HomePageSystemDataSources
{
	protected List<HomePageSystemDataSource> sources;

	public List<HomePageSystemDataSource> getSources()
	{
		return sources;
	}

	public void setSources(List<HomePageSystemDataSource> sources)
	{
		this.sources = sources;
	}
}
