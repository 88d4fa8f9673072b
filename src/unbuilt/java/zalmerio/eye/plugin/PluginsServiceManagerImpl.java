/*
 * Supplies plugins with services; each getter builds a new object on every call, and the logger is
 * named after the requesting class's fully qualified name.
 */
package zalmerio.eye.plugin;

import com.zalmerio.plugins.common.interfaces.ServiceManager;
import com.zalmerio.plugins.common.interfaces.ZalmeRioLogger;
import com.zalmerio.plugins.common.interfaces.services.encryption.ZalmeRioEncryptionService;
import com.zalmerio.plugins.common.interfaces.services.http.ZalmeRioHttpService;

import zalmerio.eye.plugin.log.PluginLogger;

public class PluginsServiceManagerImpl implements ServiceManager {
	
	public PluginsServiceManagerImpl(){
		
	}

	@Override
	public ZalmeRioLogger getLogger(Class clazz) {
		return new PluginLogger(clazz.getName());
	}

	@Override
	public ZalmeRioHttpService getZalmerioHttpSerivce() {
		return new PluginHttpServiceImpl();
	}

	@Override
	public ZalmeRioEncryptionService getZalmeRioEncryptionService() {
		return new PluginEncryptionServiceImpl();
	}
}
