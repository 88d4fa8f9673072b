package zalmerio.eye.plugin.loader.config;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import zalmerio.eye.plugin.XplgPluginResourceLoader;

/**
 * The "resourceLoader" entry of a plugin's metadata: creates the loader that reads the plugin's
 * resources. The entry names its config class; a config may nest another (a cache over a delegate).
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@class")
public abstract class PluginResourceLoaderConfig {

	public abstract XplgPluginResourceLoader createLoader();

}
