package zalmerio.eye.plugin.loader.url;

/**
 * Where URL plugin resources are loaded from: a base URL put in front of each resource location.
 * A base starting with "/" is relative to this server and is resolved by the loader on first use.
 */
public class UrlLoaderInfo {

    protected String baseUrl = null;

    public UrlLoaderInfo() {

    }

    public UrlLoaderInfo(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    @Override
    public String toString() {
        return "baseUrl=" + baseUrl;
    }
}
