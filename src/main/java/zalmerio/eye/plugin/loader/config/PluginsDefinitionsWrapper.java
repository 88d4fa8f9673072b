/*
 * Carries plugin definitions as raw Jackson JSON nodes so they can be interpreted later. The list
 * stays null until it is set.
 */
package zalmerio.eye.plugin.loader.config;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

public class PluginsDefinitionsWrapper {
	
	protected List<JsonNode> plugins = null;
	
	public PluginsDefinitionsWrapper() {}

	public List<JsonNode> getPlugins() {
		return plugins;
	}

	public void setPlugins(List<JsonNode> plugins) {
		this.plugins = plugins;
	}
	
	
	

}
