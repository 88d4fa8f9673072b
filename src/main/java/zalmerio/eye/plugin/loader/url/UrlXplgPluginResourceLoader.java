/*
 * Resolves plugin resource locations against an optional base URL and opens them as streams.
 * fetchResourceStream depends on fetchResource, which in turn depends on getResourcePath.
 */
package zalmerio.eye.plugin.loader.url;

import java.io.InputStream;
import java.net.URI;

import org.apache.log4j.Logger;

import zalmerio.eye.plugin.XplgPluginResourceLoader;
import zalmerio.eye.util.WebUtil;

public class UrlXplgPluginResourceLoader implements XplgPluginResourceLoader {

    protected Logger log = Logger.getLogger(this.getClass().getName());

    protected  UrlLoaderInfo urlLoadInfo = null;

    public UrlXplgPluginResourceLoader() {

    }

    public UrlXplgPluginResourceLoader(UrlLoaderInfo info) {
        this.urlLoadInfo = info;
    }



    public UrlLoaderInfo getUrlLoadInfo() {
        return urlLoadInfo;
    }

    public void setUrlLoadInfo(UrlLoaderInfo urlLoadInfo) {
        this.urlLoadInfo = urlLoadInfo;
    }

    @Override
    public URI fetchResource(String location) {
        try {
            return getResourcePath(location);
        } catch (Exception e) {
            log.error("Failed to fetch resource from url " + urlLoadInfo + " and location " + location, e);
        }
        return null;
    }

    @Override
    public InputStream fetchResourceStream(String location) throws Exception {
        URI uri = fetchResource(location);
        try {
            // A null URI from fetchResource fails here, and the exception is logged and rethrown
            // to the caller.
            return uri.toURL().openStream();
        } catch (Exception e) {
            log.error("Failed to load resource " + uri, e);
            throw e;
        }
    }

    public URI getResourcePath(String location) throws Exception {
        if (urlLoadInfo != null && urlLoadInfo.getBaseUrl() != null) {
            // url loader do resolve base url if it is relative like /logeye
            String baseUrl = urlLoadInfo.getBaseUrl();
            if (baseUrl.startsWith("/")) {
                String webBaseUrl = WebUtil.getBaseURL(false);
                if(webBaseUrl != null && webBaseUrl.endsWith("logeye/")){
                    webBaseUrl = webBaseUrl.substring(0, webBaseUrl.length() - "logeye/".length());
                }
                if (webBaseUrl != null) {
                    baseUrl = webBaseUrl + baseUrl.substring(1);
                    // Stores the resolved base back into the shared info, so later calls skip this
                    // step.
                    urlLoadInfo.setBaseUrl(baseUrl);
                }
            }

            // Plain concatenation, with no separator added between base and location.
            return new URI(urlLoadInfo.getBaseUrl() + location);
        }

        return new URI(location);
    }

}
