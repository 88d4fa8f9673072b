package com.zalmerio.plugins.common.interfaces;

import com.zalmerio.plugins.common.interfaces.services.encryption.ZalmeRioEncryptionService;
import com.zalmerio.plugins.common.interfaces.services.http.ZalmeRioHttpService;
import com.zalmerio.plugins.common.interfaces.services.system.SysInfoService;
import com.zalmerio.plugins.common.interfaces.services.system.SysUtilService;

/**
 * The services the program gives to plug-ins.
 */
public interface ServiceManager {

	@SuppressWarnings("rawtypes")
	public ZalmeRioLogger getLogger(Class clazz);

	public ZalmeRioHttpService getZalmerioHttpSerivce();

	public ZalmeRioEncryptionService getZalmeRioEncryptionService();

	public SysInfoService getSystemInfoService();

	public SysUtilService getSystemUtilService();
}
