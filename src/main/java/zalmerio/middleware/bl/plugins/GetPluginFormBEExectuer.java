/*
 * Resolves which plugin form to serve from a module type name and a plugin key given at
 * construction. init requires a non-empty module type, which is matched against ZalmeRioModuleType
 * after upper-casing. It then points the form path at the form resource that the plugin manager
 * gives for that type and key. For data source forms, it also replaces any entry cached under
 * CACHE_KEY and makes the plugin key the form's model.
 */
package zalmerio.middleware.bl.plugins;

import com.zalmerio.plugins.common.interfaces.ZalmeRioModuleType;

import zalmerio.eye.plugin.PluginKey;
import zalmerio.eye.plugin.PluginManager;
import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.commons.forms.executers.FormBEExecuter;
import zalmerio.middleware.bl.exceptions.MiddlewareMissingArgumentException;

public class GetPluginFormBEExectuer extends FormBEExecuter
{
	public static final String CACHE_KEY = "pluginDsKey";
	private PluginKey pluginKey;
	private String moduleTypeStr;
	public GetPluginFormBEExectuer(String moduleType, PluginKey pluginKey) {
		this.moduleTypeStr = moduleType;
		this.pluginKey = pluginKey;
	}

	@Override
	public void init(BERequest request) throws Exception {
		super.init(request);
		if (moduleTypeStr != null && !moduleTypeStr.isEmpty())
		{
			isResourcePath=true;
			// valueOf throws IllegalArgumentException when the upper-cased name matches no
			// constant; for example, "foo" becomes "FOO" and fails.
			ZalmeRioModuleType zalmeRioModuleType = ZalmeRioModuleType.valueOf(moduleTypeStr.toUpperCase());
			path = PluginManager.getInstance().getPluginFormPath(zalmeRioModuleType, pluginKey);
			if (zalmeRioModuleType.equals(ZalmeRioModuleType.DATASOURCE)) {
				// An entry left under this key by an earlier form is dropped before the new cache
				// key and model are set.
				if (getCachedData(CACHE_KEY) != null) {
					removeCache(CACHE_KEY);
				}
				setCacheKey(CACHE_KEY);
				setModel(pluginKey);
			}
		}
		else
		{
			throw new MiddlewareMissingArgumentException("Could not get plugin form - module type is required");
		}
	}
}
