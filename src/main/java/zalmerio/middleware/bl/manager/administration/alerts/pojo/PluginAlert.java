/*
 * Describes an alert bound to a plugin subpart, named by pluginId and subpartId. It carries
 * free-form userData as a JSON object, plus account settings, content and a search URL. The two
 * ids form a PluginKey. Its JSON string serves as the alert key, and the key is also used to look
 * up the display name in PluginManager's subpart metadata.
 */
package zalmerio.middleware.bl.manager.administration.alerts.pojo;

import org.json.simple.JSONObject;

import zalmerio.eye.plugin.PluginKey;
import zalmerio.eye.plugin.PluginManager;
import zalmerio.eye.plugin.PluginSubpartMetadata;

public class PluginAlert extends Alert {

    private static final long serialVersionUID = -1227783398742805011L;

    public static final String ALERT_KEY = "plugin";
    private String pluginId;
    private String subpartId;
    private JSONObject userData;
    private boolean configureAsAccount;
    private String accountId;
    private String Content;
    private String searchUrl;

    public PluginAlert() {
        // userData starts as an empty JSONObject, so entries can be added without a null check
        // until setUserData replaces it.
        this.userData = new JSONObject();
    }

    public String getPluginId() {
        return pluginId;
    }

    public void setPluginId(String pluginId) {
        this.pluginId = pluginId;
    }

    public String getSubpartId() {
        return subpartId;
    }

    public void setSubpartId(String subpartId) {
        this.subpartId = subpartId;
    }

    public JSONObject getUserData() {
        return userData;
    }

    public void setUserData(JSONObject userData) {
        this.userData = userData;
    }

    /**
     * Unlike the base class, the key comes from the plugin ids rather than the type. Two plugin
     * alerts for different subparts therefore get different keys, even though both have type
     * "plugin".
     */
    @Override
    public String getAlertKey() {
        return getPluginKey().toJsonString();
    }

    /**
     * Builds a new key on each call, passing the ids as they are, null included.
     */
    public PluginKey getPluginKey() {
        return new PluginKey(this.pluginId, this.subpartId);
    }

    @Override
    public String getType() {
        return ALERT_KEY;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getContent() {
        return Content;
    }

    public void setContent(String content) {
        Content = content;
    }

    public boolean isConfigureAsAccount() {
        return configureAsAccount;
    }

    public void setConfigureAsAccount(boolean configureAsAccount) {
        this.configureAsAccount = configureAsAccount;
    }

    public String getSearchUrl() {
        return searchUrl;
    }

    public void setSearchUrl(String searchUrl) {
        this.searchUrl = searchUrl;
    }
    
    /**
     * An explicit displayType wins. Next comes the subpart's display name from PluginManager.
     * "Plugin Alert" is used when no metadata exists for the key.
     */
    @Override
    public String getDisplayType()
    {
    	if(displayType != null)
    	{
    		return displayType;
    	}
        PluginKey pluginKey = getPluginKey();
        if(pluginKey != null)
        {
            PluginSubpartMetadata metadata = PluginManager.getInstance().getSubpartMetadataByKey(pluginKey);
            if(metadata != null)
                return metadata.getDisplayName();
        }
        return "Plugin Alert";
    }

    

}
