/*
 * Builds a plugin resource loader from JSON configuration. The loader can come from a standalone
 * JSON object or from the "resourceLoader" entry of a plugin's metadata. For metadata-based
 * loaders, a default loader with no base path falls back to the plugin's configuration path.
 */
package zalmerio.eye.plugin.loader;

import org.json.simple.JSONObject;

import zalmerio.eye.plugin.PluginInfo;
import zalmerio.eye.plugin.XplgPluginResourceLoader;
import zalmerio.eye.plugin.loader.config.PluginResourceLoaderConfig;
import zalmerio.eye.util.JSONUtil;
import zalmerio.eye.util.StringUtil;

public class PluginsLoaderUtil {
	
	public static XplgPluginResourceLoader createPluginResourceLoader(JSONObject json) {
		XplgPluginResourceLoader result = null;
		
		// The object is serialized back to text and parsed into a config class. If parsing yields
		// null, the method returns null.
		PluginResourceLoaderConfig pluginResourceLoaderConfig = JSONUtil.parseJSONFromString(PluginResourceLoaderConfig.class, json.toJSONString());
		if(pluginResourceLoaderConfig != null) {
			result = pluginResourceLoaderConfig.createLoader();
		}
		
		return result;
	}
	
	public static XplgPluginResourceLoader createPluginResourceLoaderByMeta(PluginInfo info, JSONObject metadataJson) {
		
		
		XplgPluginResourceLoader result = null;
		
		// Null metadata or an absent "resourceLoader" entry leaves the result null.
		if(metadataJson != null) {
			JSONObject json = (JSONObject) metadataJson.get("resourceLoader");
			if(json != null) {
				result = createPluginResourceLoader(json);
				// Only default loaders get the fallback. Other loader types, or a default loader
				// whose path is already non-empty, are left unchanged.
				if(result instanceof DefaultXplgPluginResourceLoader defaultLoader) {
					if(StringUtil.isEmpty(defaultLoader.getPath())) {
						defaultLoader.setPath(info.getConfigurationPath());
					}
				}
			}
		}
		return result;
	}

}
