/*
 * Account subtype for the JSON type "plugin" that holds a plugin key, free-form JSON user data and
 * a plugin subtype; the subtype can be set either as an enum value or as a string converted by
 * exact constant name.
 */
package zalmerio.middleware.bl.manager.administration.accounts.pojo;

import org.json.simple.JSONObject;

import zalmerio.eye.plugin.PluginKey;
import zalmerio.eye.plugin.PluginSubtypes;
import zalmerio.eye.util.StringUtil;

public class PluginAccount extends Account {
    
	private static final long serialVersionUID = 6161512900021693542L;
	
	public final static String ACCOUNT_KEY = "plugin";
    
    private PluginKey pluginKey;
    /**
     * Kept as a json-simple object, so its content is not checked here.
     */
    private JSONObject userData;
    
    private PluginSubtypes pluginType;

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

    public PluginSubtypes getPluginType() {
        return pluginType;
    }

    /**
     * String form: input that StringUtil.isEmpty accepts clears the subtype, and anything else
     * must match a constant name exactly.
     */
    public void setPluginType(String pluginType) {
        this.pluginType = convertFromString(pluginType);
    }
    
    public void setPluginType(PluginSubtypes pluginSubtypes) {
        this.pluginType = pluginSubtypes;
    }
    
    /**
     * valueOf is case-sensitive and throws IllegalArgumentException for an unknown name, such as a
     * lowercase spelling of a constant.
     */
    private PluginSubtypes convertFromString(String subpartType) {
        if(StringUtil.isEmpty(subpartType)) {
            return null;
        }
        return PluginSubtypes.valueOf(subpartType);
    }
}
