/*
 * Works out the web base URL that plugins use and reads configuration properties for them. The
 * first call to getWebBaseUrl resolves the URL through getBaseUrl and caches it in a static field
 * shared by every instance. Later calls reuse the cached value. When the cached value is empty,
 * each call falls back to WebUtil instead. getProperty is independent of the cache and reads the
 * properties manager directly.
 */
package zalmerio.eye.plugin.services.system;

import com.zalmerio.plugins.common.interfaces.services.system.SysInfoService;

import zalmerio.config.Configuration;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.WebUtil;

/**
 * SysInfoService implementation
 */
public class SysInfoServiceImpl implements SysInfoService {
    
    public static final String PLUGIN_WEB_BASE_URL = "plugin.web.base.url";
    
    /**
     * Null means not resolved yet; an empty string means resolution found nothing, and because it
     * is non-null the lookup is not repeated.
     */
    private static String baseUrl = null;

    @Override
    public String getWebBaseUrl(boolean addContext) {
        // The local variable shadows the static field and holds the cached, slash-terminated
        // value.
        String baseUrl = getBaseUrl();
        // An empty cache means no configured or default URL, so WebUtil builds one on every call.
        if (StringUtil.isEmpty(baseUrl)) {
            return WebUtil.getBaseURL(addContext);
        } 
        if (addContext) {
            // The cached value ends in "/", so "base/" becomes "base/logeye/"; the string is
            // rebuilt locally, so the cache itself keeps no context.
            baseUrl += "logeye/";
        }
        return baseUrl;
    }

    @Override
    public String getProperty(String key, String defaultValue) {
        return Configuration.getInstance().getPropertiesManager().getProperty(key, defaultValue);
    }

    /**
     * Resolves the base URL once, with double-checked locking. Lookup order is system property,
     * init properties, ZalmeRio properties, then the default URL if
     * "plugin.sysinfo.service.useDefault" (default true) allows it.
     */
    private static String getBaseUrl() {
        if (baseUrl == null) {
            synchronized (SysInfoServiceImpl.class) {
                // The second check stops a thread that waited on the lock from resolving again
                // after another thread already filled the cache.
                if (baseUrl == null) {
                    // get base url
                    String property = System.getProperty(PLUGIN_WEB_BASE_URL);
                    if (StringUtil.isEmpty(property)) {
                        // from zalmerio.init like properties
                        property = Configuration.getZalmeRioInitPropValue(PLUGIN_WEB_BASE_URL);
                    }
                    if (StringUtil.isEmpty(property)) {
                        // try from zalmerio properties
                        property = Configuration.getInstance().getPropertiesManager().getProperty(PLUGIN_WEB_BASE_URL);
                    }
                    // Because of short-circuiting, the useDefault flag is read only when all three
                    // earlier sources came back empty.
                    if (StringUtil.isEmpty(property) && 
                            Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("plugin.sysinfo.service.useDefault", true)) {
                        // finally use default url
                        property = WebUtil.createDefaultBaseURL(false);
                    }
                    // Storing "" rather than null marks the lookup as done even when it failed.
                    if (StringUtil.isEmpty(property)) {
                        property = "";
                    } else {
                        // The trailing slash lets getWebBaseUrl append "logeye/" without checking
                        // for a separator.
                        if (!property.endsWith("/")) {
                            property += "/";
                        }
                    }
                    baseUrl = property;
                }
            }
        }
        return baseUrl;
        
    }
}
