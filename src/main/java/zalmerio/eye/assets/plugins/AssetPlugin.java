/*
 * Plugin registered under the id "asset" whose only job is to give out asset factory subparts to
 * the plugin framework.
 */
package zalmerio.eye.assets.plugins;

import com.zalmerio.plugins.common.AbstractPlugin;
import com.zalmerio.plugins.common.exception.UnmatchedPluginKeyException;
import com.zalmerio.plugins.common.interfaces.InstanceCreator;
import com.zalmerio.plugins.common.interfaces.PluginId;
import com.zalmerio.plugins.common.interfaces.PluginSubpart;

/**
 * Loads asset extensions
 *
 */
@PluginId(id = "asset")
public class AssetPlugin extends AbstractPlugin {

	/**
	 * Constructor
	 */
	public AssetPlugin() {}

	/**
	 * Creates the asset factory subpart, whatever the requested id
	 */
	@InstanceCreator
	public PluginSubpart createInstance(String subpartId) throws UnmatchedPluginKeyException {
		// Builds a new factory on every call, so callers never share an instance, and the declared
		// unmatched-key exception is never thrown.
		return new PluginAssetFactory();
	}
}
