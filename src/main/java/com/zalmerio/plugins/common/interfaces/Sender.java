package com.zalmerio.plugins.common.interfaces;

/**
 * A plug-in part that sends messages (alerts, shared searches) to another application.
 */
public interface Sender extends PluginSubpart {

	public XplgResponse send(XplgRequest request);
}
