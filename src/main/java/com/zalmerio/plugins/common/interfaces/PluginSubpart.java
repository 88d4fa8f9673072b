package com.zalmerio.plugins.common.interfaces;

import com.zalmerio.plugins.common.interfaces.configuration.ConfigurationDetails;

/**
 * A part of a plug-in (a sender, a listener, a data source, a factory ...), created by the
 * plug-in's InstanceCreator method and initialized with its configuration.
 */
public interface PluginSubpart {

	public boolean initialize(ConfigurationDetails configurationDetails, ServiceManager serviceManager);

	public boolean isInitialized();

	public void setServiceManager(ServiceManager serviceManager);

	/**
	 * Why the last call failed, null when it did not.
	 */
	public XplgResponse getLastErrorMessage();

	public boolean verifyConnection(ConfigurationDetails configurationDetails);

	public boolean isConnected();

	public boolean close();

	public DataRequestResponse sendDataRequest(DataRequest dataRequest) throws Exception;
}
