/*
 * Builds the ConfigurationDetails for a plugin subpart. It takes the default configuration
 * directory from PluginManager and sets a cache path under the plugins configuration directory and
 * the module type. It then stores the content after merging it with the plugin's defaults.
 */
package zalmerio.eye.plugin;

import com.zalmerio.plugins.common.interfaces.ZalmeRioModuleType;
import com.zalmerio.plugins.common.interfaces.configuration.ConfigurationDetails;
import com.zalmerio.plugins.common.interfaces.configuration.ConfigurationFileType;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import zalmerio.config.Configuration;

public class PluginManagerHelper {
	public static final Logger log = Logger.getLogger(PluginManagerHelper.class);
	public static final String PLUGINS_CACHE_DIR_PATH = Configuration.ZALMERIO_ROOT_PATH+"conf/ext/plugins/";

	public static ConfigurationDetails createConfigurationFile(PluginKey pluginKey, String content, ConfigurationFileType configurationFileType, ZalmeRioModuleType zalmeRioModuleType){
		String defaultConf = PluginManager.getInstance().getDefaultConfFilePath(pluginKey);
		ConfigurationDetails configurationFile = new ConfigurationDetails(configurationFileType);
		configurationFile.setConfigurationDir(defaultConf);
		configurationFile.setCachePath(PLUGINS_CACHE_DIR_PATH+createFolderNameFromPluginKey(pluginKey)+"/cache/");
		configurationFile.setZalmeRioModuleType(zalmeRioModuleType);
		// Null or empty content becomes an empty JSON object, so the parser always gets valid
		// input.
		if (content == null || content.length() == 0){
			content = "{}";
		}
		
		try {
			content = PluginManager.getInstance().mergeConfiguration((JSONObject)new JSONParser().parse(content), pluginKey, null);
		} catch (ParseException e) {
			log.error("Could not merge "+pluginKey.getSubpartId()+" default configuration",e);
		}
		
		configurationFile.setContent(content);
		return configurationFile;
	}
	
	private static String createFolderNameFromPluginKey(PluginKey pluginKey) {
		// Key ("p1","s1") gives "p1/s1", so the cache path ends in conf/ext/plugins/p1/s1/cache/.
		return pluginKey.getPluginId()+"/"+pluginKey.getSubpartId();
	}
	
}
