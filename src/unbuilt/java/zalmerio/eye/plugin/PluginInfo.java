/*
 * Holds what is kept about a loaded plugin: its class loader, configuration path, metadata, plugin
 * instance, a reflective Method and a collection of field names. It is a plain holder with getters
 * and setters; only isSubpartLoaded has logic, and it hands that check to the metadata.
 */
package zalmerio.eye.plugin;

import com.zalmerio.plugins.common.interfaces.Plugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;

public class PluginInfo {

	private XplgPluginClassLoader xplgPluginClassLoader;
	private String configurationPath;
	private PluginMetadata pluginMetadata;
	
	private Plugin plugin;
	
	private Method instanceCreatorMethod;
	
	/**
	 * Starts as an empty list, so the getter returns non-null unless the setter is given null.
	 */
	private Collection<String> secureFieldNames = new ArrayList<String>();
	
	public PluginInfo(){
		
	}
	/**
	 * Leaves instanceCreatorMethod null; it has to be set separately.
	 */
	public PluginInfo(
			XplgPluginClassLoader xplgPluginClassLoader,
			String configurationPath, PluginMetadata pluginMetadata,
			Plugin plugin) {
		this.xplgPluginClassLoader = xplgPluginClassLoader;
		this.configurationPath =  configurationPath;
		this.pluginMetadata = pluginMetadata;
		this.plugin = plugin;
	}

	public XplgPluginClassLoader getXplgPluginClassLoader() {
		return xplgPluginClassLoader;
	}
	public void setXplgPluginClassLoader(XplgPluginClassLoader xplgPluginClassLoader) {
		this.xplgPluginClassLoader = xplgPluginClassLoader;
	}
	public String getConfigurationPath() {
		return configurationPath;
	}
	public void setConfigurationPath(String configurationPath) {
		this.configurationPath = configurationPath;
	}
	public PluginMetadata getPluginMetadata() {
		return pluginMetadata;
	}
	public void setPluginMetadata(PluginMetadata pluginMetadata) {
		this.pluginMetadata = pluginMetadata;
	}
	public Plugin getPlugin() {
		return plugin;
	}
	public void setPlugin(Plugin plugin) {
		this.plugin = plugin;
	}
	
	public boolean isSubpartLoaded(PluginKey key){
		// Matches on the subpart id alone. An instance made with the no-argument constructor has
		// no metadata until setPluginMetadata is called, and this call throws NullPointerException
		// before then.
		return pluginMetadata.isContainSubpart(key);
	}
	public Method getInstanceCreatorMethod() {
		return instanceCreatorMethod;
	}
	public void setInstanceCreatorMethod(Method instanceCreatorMethod) {
		this.instanceCreatorMethod = instanceCreatorMethod;
	}
	public Collection<String> getSecureFieldNames() {
		return secureFieldNames;
	}
	public void setSecureFieldNames(Collection<String> secureFieldNames) {
		this.secureFieldNames = secureFieldNames;
	}
}
