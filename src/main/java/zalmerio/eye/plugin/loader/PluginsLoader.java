package zalmerio.eye.plugin.loader;

import java.util.Map;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import zalmerio.eye.plugin.PluginInfo;
import zalmerio.eye.plugin.PluginKey;

/**
 * One entry of the plugin loaders configuration: builds the plugins it finds (a directory, a URL
 * ...), keyed by plugin key. The configuration names the loader class of each entry.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@class")
public abstract class PluginsLoader {

	public abstract Map<PluginKey, PluginInfo> build();

}
