package zalmerio.middleware.bl.test;

import zalmerio.eye.plugin.PluginManager;
import zalmerio.middleware.bl.commons.core.BEExecuter;

/**
 * Reloads the plugin manager now: the system and user plugin jars are loaded again.
 */
public class ReloadPluginManagerBEExecuter extends BEExecuter {

	public ReloadPluginManagerBEExecuter() {
	}

	@Override
	protected Object executeProcess() throws Exception {
		PluginManager.reload();
		return true;
	}
}
