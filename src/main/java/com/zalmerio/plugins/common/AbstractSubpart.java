package com.zalmerio.plugins.common;

import com.zalmerio.plugins.common.interfaces.PluginSubpart;
import com.zalmerio.plugins.common.interfaces.ServiceManager;
import com.zalmerio.plugins.common.interfaces.XplgResponse;
import com.zalmerio.plugins.common.interfaces.configuration.ConfigurationDetails;

import org.apache.log4j.Logger;

/**
 * Base of the plug-in parts: keeps the configuration and the service manager it was initialized
 * with, and the last error.
 */
public abstract class AbstractSubpart implements PluginSubpart {

	protected final Logger log = Logger.getLogger(getClass());

	protected ConfigurationDetails configurationDetails;
	protected ServiceManager serviceManager;
	protected boolean initialized = false;
	protected XplgResponse lastErrorMessage;

	@Override
	public boolean initialize(ConfigurationDetails configurationDetails, ServiceManager serviceManager) {
		this.configurationDetails = configurationDetails;
		setServiceManager(serviceManager);
		this.lastErrorMessage = null;
		this.initialized = true;
		return true;
	}

	@Override
	public boolean isInitialized() {
		return initialized;
	}

	@Override
	public void setServiceManager(ServiceManager serviceManager) {
		this.serviceManager = serviceManager;
	}

	@Override
	public XplgResponse getLastErrorMessage() {
		return lastErrorMessage;
	}

	protected void setLastErrorMessage(String message, Throwable error) {
		this.lastErrorMessage = new XplgResponse(false, message, error);
	}

	public ConfigurationDetails getConfigurationDetails() {
		return configurationDetails;
	}
}
