package com.zalmerio.plugins.common.interfaces.functions.anomaly;

import com.zalmerio.plugins.common.interfaces.PluginSubpart;

/**
 * The plug-in part behind an anomaly search operation: it takes the operation's parameters and
 * creates the functions.
 */
public interface ZalmeRioAnomalyOperation extends PluginSubpart {

	/**
	 * The operation's name in search queries.
	 */
	public String getName();

	public void updateParameters(String parameters) throws Exception;

	public ZalmeRioAnomalyFunction createFunction() throws Exception;
}
