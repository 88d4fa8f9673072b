/*
 * Static helpers shared by the parameter builders, which subclass it. They wrap a search id in a
 * SearchConfigWrapper, attach such a wrapper to a ProxyRequest, and read a model's config id.
 */
package zalmerio.middleware.bl.search.executers.util;

import zalmerio.eye.search.SearchModel;
import zalmerio.eye.util.StringUtil;
import zalmerio.middleware.bl.search.pojo.config.SearchConfigWrapper;
import zalmerio.middleware.rest.resources.pojo.ProxyRequest;

public class SearchExecuterUtil {

	protected SearchExecuterUtil() {
	}

	public static SearchConfigWrapper buildSearchConfigWrapper(String searchId) {
		SearchConfigWrapper config = new SearchConfigWrapper();
		config.setSearchId(searchId);

		return config;
	}

	public static void addSearchConfigWrapper(ProxyRequest proxyRequest, String searchId) {

		SearchConfigWrapper searchConfigWrapper = buildSearchConfigWrapper(searchId);
		// When proxyRequest is null, a new local ProxyRequest is made here, and the caller never
		// sees it.
		if (proxyRequest == null) {
			proxyRequest = new ProxyRequest();
		}

		// An existing config is replaced only when it is missing or lacks a search id, and only
		// when searchId is non-empty.
		if ((proxyRequest.getConfig() == null || proxyRequest.getConfig().getSearchId() == null) && StringUtil.isNotEmpty(searchId)) {

			proxyRequest.setConfig(searchConfigWrapper);
		}

	}

	public static String getConfigId(SearchModel model) {
		// Returns an empty string rather than null when the model, its config or the config id is
		// missing or empty.
		return model != null && model.getConfig() != null &&
				StringUtil.isNotEmpty(model.getConfig().getConfigId()) ? model.getConfig().getConfigId() : "";
	}

}
