/*
 * Serves plugin resources as local files, filling a file from a delegate loader when needed and
 * returning the local file's URI. The local path comes from the parent's getResourcePath. init()
 * can prefetch locations, taken from the downloadResources config and from a config fetched at
 * downloadResourceUrl, as one task on a shared thread pool. A failed download is only logged, and
 * the URI of the local path is returned even if no file exists there.
 */
package zalmerio.eye.plugin.loader;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zalmerio.config.Configuration;
import zalmerio.eye.plugin.XplgPluginResourceLoader;
import zalmerio.eye.plugin.loader.config.DownloadResourceConfig;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.JSONUtil;
import zalmerio.eye.util.StringUtil;

/**
 * Cache resource on local path
 *
 */
public class CacheDefaultXplgPluginResourceLoader extends DefaultXplgPluginResourceLoader {

    /**
     * Source of resource bytes; when null, fetchResource only returns the local URI.
     */
    protected XplgPluginResourceLoader delegateLoader = null;

    /**
     * Any entry for a location, whatever its value, makes isResourceNeedToUpdate return false for
     * it.
     */
    protected Map<String, Long> resourcesLastUpdates = new HashMap<String, Long>();

    protected DownloadResourceConfig downloadResources = null;

    protected String downloadResourceUrl = null;

    public CacheDefaultXplgPluginResourceLoader() {
    }

    /**
     * @param path
     * @param delegateLoader
     */
    public CacheDefaultXplgPluginResourceLoader(String path, XplgPluginResourceLoader delegateLoader) {
        super(path);
        this.delegateLoader = delegateLoader;
    }

    /**
     * @return the delegateLoader
     */
    public XplgPluginResourceLoader getDelegateLoader() {
        return delegateLoader;
    }

    /**
     * @param delegateLoader the delegateLoader to set
     */
    public void setDelegateLoader(XplgPluginResourceLoader delegateLoader) {
        this.delegateLoader = delegateLoader;
    }

    /**
     * @return the downloadResources
     */
    public DownloadResourceConfig getDownloadResources() {
        return downloadResources;
    }

    /**
     * @param downloadResources the downloadResources to set
     */
    public void setDownloadResources(DownloadResourceConfig downloadResources) {
        this.downloadResources = downloadResources;
    }

    /**
     * @return the downloadResourceUrl
     */
    public String getDownloadResourceUrl() {
        return downloadResourceUrl;
    }

    /**
     * @param downloadResourceUrl the downloadResourceUrl to set
     */
    public void setDownloadResourceUrl(String downloadResourceUrl) {
        this.downloadResourceUrl = downloadResourceUrl;
    }

    @Override
    public URI fetchResource(String location) {
        // Resolved the same way for every call, so the returned URI does not depend on whether a
        // download succeeded.
        String path = getResourcePath(location);
        File f = new File(path);
        // The update check comes first, so an existing file is still fetched again whenever the
        // check returns true.
        if (isResourceNeedToUpdate(location) || !f.exists()) {
            if (delegateLoader != null) {
                try {
                    InputStream inputStream = delegateLoader.fetchResourceStream(location);
                    // A null stream leaves any existing file as it is.
                    if (inputStream != null) {
                        FileUtil.writeStreamToFile(f, inputStream);
                    }
                } catch (Exception e) {
                    log.error("Failed to getResource for path " + path + " from " + delegateLoader + "  on location "
                            + location, e);
                }
            }
        }
        return f.toURI();
    }

    /**
     * Returns false only when resourcesLastUpdates holds a timestamp for the location, and true
     * otherwise, including for a location never seen.
     */
    protected boolean isResourceNeedToUpdate(String resource) {
        boolean result = true;
        Long timestamp = resourcesLastUpdates.get(resource);
        if (timestamp != null) {// update only one time if was call
            return false;
        }
        return result;
    }

    /**
     * Reads downloadResources, downloadResourceUrl and delegateLoader once, so their setters must
     * run before it.
     */
    public void init() {
        initDownloadResources();
    }

    private void initDownloadResources() {
        final List<String> resources = new ArrayList<String>();
        // add all resource from downloadResource
        if (downloadResources != null && downloadResources.getDownloadResources() != null) {
            resources.addAll(downloadResources.getDownloadResources());
        }

        // add all resources from downloadResourceUrl
        if (StringUtil.isNotEmpty(downloadResourceUrl)) {
            try {
                InputStream inputStream = delegateLoader.fetchResourceStream(downloadResourceUrl);
                if (inputStream != null) {
                    // The fetched text must bind to DownloadResourceConfig; its list is appended
                    // after the configured one, so a location named in both appears twice.
                    DownloadResourceConfig downloadResourceConfig = JSONUtil.parseJSON(inputStream,
                            DownloadResourceConfig.class, downloadResourceUrl);
                    if (downloadResourceConfig != null && downloadResourceConfig.getDownloadResources() != null) {
                        resources.addAll(downloadResourceConfig.getDownloadResources());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Nothing is submitted for an empty list; otherwise init returns at once and the downloads
        // finish later on Configuration.generalCacheThreadPool.
        if (resources != null && !resources.isEmpty()) {
            Configuration.generalCacheThreadPool.submit(new Runnable() {
                @Override
                public void run() {
                    // Downloads run one after another within the single task, in list order.
                    for (String downloadResource : resources) {
                        fetchResource(downloadResource);
                    }
                }
            });
        }
    }

}
