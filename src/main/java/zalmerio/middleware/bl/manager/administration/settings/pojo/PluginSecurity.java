/*
 * Pairs a plugin key with a JSON object of user data; the data starts as an empty object, but
 * setUserData can replace it with any value, including null.
 */
package zalmerio.middleware.bl.manager.administration.settings.pojo;

import org.json.simple.JSONObject;

import zalmerio.eye.plugin.PluginKey;

public class PluginSecurity {
	
	private PluginKey pluginKey;
	private JSONObject userData = new JSONObject();
	
	public PluginKey getPluginKey() {
		return pluginKey;
	}
	public void setPluginKey(PluginKey pluginKey) {
		this.pluginKey = pluginKey;
	}
	public JSONObject getUserData() {
		return userData;
	}
	public void setUserData(JSONObject userData) {
		this.userData = userData;
	}

}
