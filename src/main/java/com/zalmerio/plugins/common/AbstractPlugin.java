package com.zalmerio.plugins.common;

import com.zalmerio.plugins.common.interfaces.Plugin;

/**
 * Base of the plug-in classes: keeps the folder of the plug-in's default configuration.
 */
public abstract class AbstractPlugin implements Plugin {

	protected String templateConfPath;

	@Override
	public void setTemplateConfPath(String templateConfPath) {
		this.templateConfPath = templateConfPath;
	}

	@Override
	public String getTemplateConfPath() {
		return templateConfPath;
	}
}
