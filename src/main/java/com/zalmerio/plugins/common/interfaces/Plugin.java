package com.zalmerio.plugins.common.interfaces;

/**
 * A plug-in loaded from a jar. It is found by its PluginId annotation and gives out its subparts
 * through its InstanceCreator method; the loader tells it where its default configuration is.
 */
public interface Plugin {

	public void setTemplateConfPath(String templateConfPath);

	public String getTemplateConfPath();
}
