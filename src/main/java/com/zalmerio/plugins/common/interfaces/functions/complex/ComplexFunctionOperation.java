package com.zalmerio.plugins.common.interfaces.functions.complex;

import com.zalmerio.plugins.common.interfaces.PluginSubpart;

/**
 * The plug-in part behind a computation search operation: it takes the operation's parameters,
 * names its input columns, and creates the functions.
 */
public interface ComplexFunctionOperation extends PluginSubpart {

	/**
	 * The operation's name in search queries.
	 */
	public String getName();

	public void updateParameters(String parameters) throws Exception;

	public String[] getInputColumns();

	public ComplexFunction createFunction() throws Exception;
}
