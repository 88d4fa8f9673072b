package zalmerio.middleware.bl.plugins.pojo;

import org.json.simple.JSONObject;

/**
 * A search shared through a plugin, as the plugin's share-search form fills it: the text to send,
 * the url of the search, and the plugin's own form values (userData), which become the request
 * sent to the plugin.
 */
public class ShareSearchMessage {

	protected String content;
	protected String searchUrl;
	protected JSONObject userData = new JSONObject();

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getSearchUrl() {
		return searchUrl;
	}

	public void setSearchUrl(String searchUrl) {
		this.searchUrl = searchUrl;
	}

	public JSONObject getUserData() {
		return userData;
	}

	public void setUserData(JSONObject userData) {
		this.userData = userData;
	}
}
