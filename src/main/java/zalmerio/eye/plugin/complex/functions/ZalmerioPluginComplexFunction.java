/*
 * Pairs a ComplexFunction with the PluginKey of the plugin that supplied it, as a plain holder
 * with no checks on either value; the constructor is protected, so instances come from subclasses
 * or from code in this package.
 */
package zalmerio.eye.plugin.complex.functions;

import com.zalmerio.plugins.common.interfaces.functions.complex.ComplexFunction;

import zalmerio.eye.plugin.PluginKey;

public class ZalmerioPluginComplexFunction {
	protected PluginKey pluginKey;
	protected ComplexFunction function;
	
	protected ZalmerioPluginComplexFunction(ComplexFunction function, PluginKey key) {
		setPluginKey(key);
		setFunction(function);
	}

	public PluginKey getPluginKey() {
		return pluginKey;
	}

	public void setPluginKey(PluginKey pluginKey) {
		this.pluginKey = pluginKey;
	}

	public ComplexFunction getFunction() {
		return function;
	}

	public void setFunction(ComplexFunction function) {
		this.function = function;
	}
}
