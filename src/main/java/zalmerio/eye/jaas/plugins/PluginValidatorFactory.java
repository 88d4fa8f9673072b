/*
 * Validator factory that stands for one plugin, identified by a PluginKey. The key's JSON form
 * becomes the factory id, and the plugin metadata's display name becomes its name. createValidator
 * ignores the security info and returns whatever validator the plugin manager singleton holds
 * under the key.
 */
package zalmerio.eye.jaas.plugins;

import zalmerio.eye.jaas.SecurityInfo;
import zalmerio.eye.jaas.Validator;
import zalmerio.eye.jaas.base.ZalmerioValidatorFactory;
import zalmerio.eye.plugin.PluginKey;
import zalmerio.eye.plugin.PluginManager;
import zalmerio.eye.plugin.PluginSubpartMetadata;

public class PluginValidatorFactory extends ZalmerioValidatorFactory {

	protected PluginKey pluginKey = null;
	

	/**
	 * This constructor skips init, so id and name stay as the parent leaves them.
	 */
	public PluginValidatorFactory() {
	}

	public PluginValidatorFactory(PluginSubpartMetadata meta, PluginKey pluginKey) {
		// The key must be assigned before init, because init calls toJsonString on it and a null
		// key would throw a NullPointerException.
		this.pluginKey = pluginKey;
		init(meta);
	}

	protected void init(PluginSubpartMetadata meta) {
		id = pluginKey.toJsonString();
		name = meta.getDisplayName();
	}

	public PluginKey getPluginKey() {
		return pluginKey;
	}

	public void setPluginKey(PluginKey pluginKey) {
		this.pluginKey = pluginKey;
	}

	public Validator createValidator(SecurityInfo info) throws Exception {
		PluginZalmerioValidator  pluginValidadtor = PluginManager.getInstance().getValidatorByKey(pluginKey);
		return pluginValidadtor;
	}
}
