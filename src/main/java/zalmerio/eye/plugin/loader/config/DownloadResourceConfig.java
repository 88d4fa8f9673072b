package zalmerio.eye.plugin.loader.config;

import java.util.ArrayList;
import java.util.List;

/**
 * The resource locations a caching loader fetches ahead of use; given inline in the loader config
 * or read as JSON from a download resource URL.
 */
public class DownloadResourceConfig {

	protected List<String> downloadResources = new ArrayList<String>();

	public List<String> getDownloadResources() {
		return downloadResources;
	}

	public void setDownloadResources(List<String> downloadResources) {
		this.downloadResources = downloadResources;
	}
}
