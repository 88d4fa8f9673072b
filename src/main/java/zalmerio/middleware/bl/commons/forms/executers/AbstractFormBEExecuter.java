/*
 * Works out where a form's JSON definition lives: a path built from a relative folder and a type
 * name, or, when the type text parses as a plugin key, the path the plugin manager gives. Choosing
 * a plugin path also sets isResourcePath, which subclasses pass to loadFile.
 */
package zalmerio.middleware.bl.commons.forms.executers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalmerio.plugins.common.interfaces.ZalmeRioModuleType;

import zalmerio.eye.plugin.PluginKey;
import zalmerio.eye.plugin.PluginManager;
import zalmerio.middleware.bl.commons.core.BEExecuter;

public abstract class AbstractFormBEExecuter extends BEExecuter{
	protected boolean isResourcePath;

	protected String getFormPath(String relativePath,String type)
	{
		// For example, "forms/" and "account" give "forms/account.json".
		return relativePath+type+".json";
	}
	protected String getFormPath(ZalmeRioModuleType zalmeRioModuleType,String type)
	{
		return getFormPath(zalmeRioModuleType,"",type);
	}
	protected String getPluginFormPath(ZalmeRioModuleType moduleType,PluginKey pluginKey) {
		String formPath="";
		if(pluginKey != null) {			
				PluginManager plgnMngr = PluginManager.getInstance();
				try {
					formPath = plgnMngr.getPluginFormPath(moduleType, pluginKey);
				} catch (Exception e) {
					log.error(e.getMessage(), e);
				}
				// Set even when the lookup threw, in which case the returned path is empty.
				isResourcePath = true;
			}
		return formPath;
		}
	
	protected String getFormPath(ZalmeRioModuleType moduleType,String relativePath,String type)
	{
		PluginKey pluginKey = checkIsPluginType(type);
		String formPath=relativePath+type+".json";
		
		if(pluginKey != null) {			
			PluginManager plgnMngr = PluginManager.getInstance();
			try {
				formPath = plgnMngr.getPluginFormPath(moduleType, pluginKey);
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
			// The flag stays true for later calls until setResourcePath(false); if the lookup
			// throws, the .json path built above is kept.
			isResourcePath = true;
		}
		return formPath;
	}	
	
	protected PluginKey checkIsPluginType(String type) {
		ObjectMapper mapper = new ObjectMapper();
		PluginKey pluginKey = null;
		try {
			// Any type text Jackson cannot map to a PluginKey is treated as an ordinary type name
			// and yields null.
			pluginKey = mapper.readValue(type,PluginKey.class);
		} catch (Exception e) {
			//type is not a plugin key
		}

		return pluginKey;
	}
	
	public boolean isResourcePath() {
		return isResourcePath;
	}
	
	public void setResourcePath(boolean isResourcePath) {
		this.isResourcePath = isResourcePath;
	}

	}
