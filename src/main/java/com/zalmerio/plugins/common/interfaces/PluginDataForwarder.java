package com.zalmerio.plugins.common.interfaces;

/**
 * Takes the messages that a listener plug-in receives into the program.
 */
public interface PluginDataForwarder {

	public boolean forwardData(PluginDataForwarderMessage message);
}
