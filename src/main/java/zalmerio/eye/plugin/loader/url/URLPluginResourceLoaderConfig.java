/*
 * Configuration object that builds a URL-based resource loader from its UrlLoaderInfo, which may
 * be null.
 */
package zalmerio.eye.plugin.loader.url;

import zalmerio.eye.plugin.XplgPluginResourceLoader;
import zalmerio.eye.plugin.loader.config.PluginResourceLoaderConfig;

public class URLPluginResourceLoaderConfig extends PluginResourceLoaderConfig {

    protected UrlLoaderInfo info = null;

    @Override
    public XplgPluginResourceLoader createLoader() {
        // Each call builds a new loader that shares the same info object.
        UrlXplgPluginResourceLoader loader = new UrlXplgPluginResourceLoader(getInfo());
        return loader;
    }

    public UrlLoaderInfo getInfo() {
        return info;
    }

    public void setInfo(UrlLoaderInfo info) {
        this.info = info;
    }
}
