/*
 * Holds a list of home-page system listeners, stored and returned as the same reference.
 */
package zalmerio.middleware.bl.homepage.pojo.systems;

import java.util.List;

public class HomePageSystemListeners
{
	protected List<HomePageSystemListener> listeners;

	public List<HomePageSystemListener> getListeners()
	{
		return listeners;
	}

	public void setListeners(List<HomePageSystemListener> listeners)
	{
		this.listeners = listeners;
	}
}
