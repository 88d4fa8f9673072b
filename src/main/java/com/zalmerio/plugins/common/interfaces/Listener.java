package com.zalmerio.plugins.common.interfaces;

/**
 * A plug-in part that receives data from outside and hands it to the forwarder it is given.
 */
public interface Listener extends PluginSubpart {

	public String getId();

	public void setForwarder(PluginDataForwarder forwarder);

	public void setLogInfo(LogInfoQuery logInfo);

	public boolean start();

	/**
	 * When the listener last showed it was alive, in milliseconds.
	 */
	public long getLastTimeAlive();
}
