/*
 * Holds the configured list of plugin loaders. The list starts empty and mutable, and the setter
 * replaces it outright, including with null.
 */
package zalmerio.eye.plugin.loader.config;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.plugin.loader.PluginsLoader;

public class PluginLoadersConfig {
	
	protected List<PluginsLoader> loaders = new ArrayList<PluginsLoader>();

	public List<PluginsLoader> getLoaders() {
		return loaders;
	}

	public void setLoaders(List<PluginsLoader> loaders) {
		this.loaders = loaders;
	}
	
	

}
