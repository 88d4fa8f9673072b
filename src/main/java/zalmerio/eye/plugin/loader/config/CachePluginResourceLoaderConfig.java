/*
 * Configuration that produces a caching resource loader wrapped around another loader built from a
 * nested config. The download settings and URL are passed to the caching loader, and it is then
 * initialised.
 */
package zalmerio.eye.plugin.loader.config;

import zalmerio.eye.plugin.XplgPluginResourceLoader;
import zalmerio.eye.plugin.loader.CacheDefaultXplgPluginResourceLoader;

public class CachePluginResourceLoaderConfig extends PluginResourceLoaderConfig{
	
	/**
	 * Nested config whose own createLoader builds the loader being cached. It may itself be any
	 * config subtype.
	 */
	protected PluginResourceLoaderConfig delegate = null;
	
	protected DownloadResourceConfig downloadResources = null;
	
	protected String downloadResourceUrl = null;
	
	

	@Override
	public XplgPluginResourceLoader createLoader() {
		CacheDefaultXplgPluginResourceLoader cacheLoader = new CacheDefaultXplgPluginResourceLoader();
		
		// Without a delegate, the caching loader is returned bare. It gets no delegate and no
		// download settings, and init is not called.
		if(delegate != null) {
			XplgPluginResourceLoader loader = delegate.createLoader();
			cacheLoader.setDelegateLoader(loader);
			cacheLoader.setDownloadResources(downloadResources);
			cacheLoader.setDownloadResourceUrl(downloadResourceUrl);
			// init runs only after the delegate and both download settings have been set on the
			// loader.
			cacheLoader.init();
		}
		
		return cacheLoader;
	}

	public PluginResourceLoaderConfig getDelegate() {
		return delegate;
	}

	public void setDelegate(PluginResourceLoaderConfig delegate) {
		this.delegate = delegate;
	}

	public DownloadResourceConfig getDownloadResources() {
		return downloadResources;
	}

	public void setDownloadResources(DownloadResourceConfig downloadResources) {
		this.downloadResources = downloadResources;
	}

	public String getDownloadResourceUrl() {
		return downloadResourceUrl;
	}

	public void setDownloadResourceUrl(String downloadResourceUrl) {
		this.downloadResourceUrl = downloadResourceUrl;
	}
	

}
