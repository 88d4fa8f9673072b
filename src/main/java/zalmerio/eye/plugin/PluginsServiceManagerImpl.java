/*
 * Implements ServiceManager by returning a new service object on every call, so a caller needing
 * one shared instance must keep it. No state is held between calls.
 */
package zalmerio.eye.plugin;

import com.zalmerio.plugins.common.interfaces.ServiceManager;
import com.zalmerio.plugins.common.interfaces.ZalmeRioLogger;
import com.zalmerio.plugins.common.interfaces.services.encryption.ZalmeRioEncryptionService;
import com.zalmerio.plugins.common.interfaces.services.http.ZalmeRioHttpService;
import com.zalmerio.plugins.common.interfaces.services.system.SysInfoService;
import com.zalmerio.plugins.common.interfaces.services.system.SysUtilService;

import zalmerio.eye.plugin.log.PluginLogger;
import zalmerio.eye.plugin.services.system.SysInfoServiceImpl;
import zalmerio.eye.plugin.services.system.SysUtilServiceImpl;

/**
 * This manage the services that will be provided for plugins. User can get
 * access services he needs to operate by request the object implemented this
 * interface.
 *
 */
public class PluginsServiceManagerImpl implements ServiceManager {

    /**
     * The logger is named by clazz.getName(), the fully qualified class name; a null class throws
     * NullPointerException.
     */
    public ZalmeRioLogger getLogger(Class clazz) {
        return new PluginLogger(clazz.getName());
    }

    public ZalmeRioHttpService getZalmerioHttpSerivce() {
        return new PluginHttpServiceImpl();
    }

    public ZalmeRioEncryptionService getZalmeRioEncryptionService() {
        return new PluginEncryptionServiceImpl();
    }

    public SysInfoService getSystemInfoService() {
        return new SysInfoServiceImpl();
    }

    @Override
    public SysUtilService getSystemUtilService() {
        return new SysUtilServiceImpl();
    }
}
