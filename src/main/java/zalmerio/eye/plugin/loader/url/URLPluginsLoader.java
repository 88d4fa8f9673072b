/*
 * Plugin loader configured with a URL and loader info, which delegates the work to
 * URLPLuginsBuilder. It returns nothing when no URL is set.
 */
package zalmerio.eye.plugin.loader.url;

import java.util.Collections;
import java.util.Map;

import zalmerio.eye.plugin.PluginInfo;
import zalmerio.eye.plugin.PluginKey;
import zalmerio.eye.plugin.loader.AbstractPluginsLoader;
import zalmerio.eye.util.StringUtil;

public class URLPluginsLoader extends AbstractPluginsLoader {
    protected String url;
    /**
     * Despite the name, holds loader settings such as the base URL, passed to the builder as its
     * load info.
     */
    protected UrlLoaderInfo resourceLoader = null;


    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public UrlLoaderInfo getResourceLoader() {
        return resourceLoader;
    }

    public void setResourceLoader(UrlLoaderInfo resourceLoader) {
        this.resourceLoader = resourceLoader;
    }

    @Override
    public Map<PluginKey, PluginInfo> build() {
        if (StringUtil.isEmpty(url)) {
            // Returns an immutable empty map without any network access.
            return Collections.emptyMap();
        }

        URLPLuginsBuilder pluginsBuilder = new URLPLuginsBuilder().withUrl(getUrl()).withUrlLoadInfo(
                getResourceLoader());
        return pluginsBuilder.build();
    }
}
