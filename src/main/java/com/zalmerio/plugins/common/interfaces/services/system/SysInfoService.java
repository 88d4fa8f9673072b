package com.zalmerio.plugins.common.interfaces.services.system;

/**
 * What plug-ins may know of the system: its web address and its properties.
 */
public interface SysInfoService {

	public String getWebBaseUrl(boolean addContext);

	public String getProperty(String key, String defaultValue);
}
