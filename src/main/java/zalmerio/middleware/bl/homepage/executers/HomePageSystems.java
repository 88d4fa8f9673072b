/*
 * Holds three lists for the home page: systems, data sources and listeners. It has no logic of its
 * own. Each list is null until set, and the getters return the stored list itself, so changes made
 * through a returned list show in this object.
 */
package zalmerio.middleware.bl.homepage.executers;

import java.util.List;

import zalmerio.middleware.bl.homepage.pojo.systems.HomePageSystem;
import zalmerio.middleware.bl.homepage.pojo.systems.HomePageSystemDataSource;
import zalmerio.middleware.bl.homepage.pojo.systems.HomePageSystemListener;

public class HomePageSystems {

	protected List<HomePageSystem> systems;

	protected List<HomePageSystemDataSource> dataSources;

	protected List<HomePageSystemListener> listeners;

	public List<HomePageSystem> getSystems() {
		return systems;
	}

	public void setSystems(List<HomePageSystem> systems) {
		this.systems = systems;
	}

	public List<HomePageSystemDataSource> getDataSources() {
		return dataSources;
	}

	public void setDataSources(List<HomePageSystemDataSource> dataSources) {
		this.dataSources = dataSources;
	}

	public List<HomePageSystemListener> getListeners() {
		return listeners;
	}

	public void setListeners(List<HomePageSystemListener> listeners) {
		this.listeners = listeners;
	}

}
