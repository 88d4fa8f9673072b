/*
 * Wraps a ComplexFunctionOperation as a ZalmerioPlugin, so the operation carries the plugin key
 * and whatever state the base class keeps.
 */
package zalmerio.eye.plugin.complex.functions;

import com.zalmerio.plugins.common.interfaces.PluginSubpart;
import com.zalmerio.plugins.common.interfaces.functions.complex.ComplexFunctionOperation;

import zalmerio.eye.plugin.PluginKey;
import zalmerio.eye.plugin.ZalmerioPlugin;

/**
 * Holds a ComplexFunctionOperation alongside the state kept by ZalmerioPlugin.
 */
public class ZalmerioPluginComplexFunctionOperation extends ZalmerioPlugin {

	protected ComplexFunctionOperation operation;

	/**
	 * Hands the PluginSubpart to the superclass and does not set operation; setOperation must be
	 * called before getOperation returns anything useful.
	 */
	public ZalmerioPluginComplexFunctionOperation(PluginSubpart pluginSubpart,
			PluginKey key) {
		super(pluginSubpart, key);
	}
	/**
	 * Builds the base class from the key alone, with no subpart, and stores the operation given.
	 */
	protected ZalmerioPluginComplexFunctionOperation(ComplexFunctionOperation operation, PluginKey key) {
		super(key);
		setOperation(operation);
	}

	public ComplexFunctionOperation getOperation() {
		return operation;
	}
	public void setOperation(ComplexFunctionOperation operation) {
		this.operation = operation;
	}
}
