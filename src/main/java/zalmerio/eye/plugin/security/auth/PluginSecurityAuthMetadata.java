/*
 * Extends plugin subpart metadata with login settings read from the "loginInfo" object.
 * Placeholders in that JSON are replaced with the plugin id, the sub-id and the plugin key before
 * it is mapped to a bean.
 */
package zalmerio.eye.plugin.security.auth;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

import zalmerio.eye.plugin.PluginSubpartMetadata;
import zalmerio.eye.plugin.PluginSubtypes;
import zalmerio.eye.util.ZalmerioUtil;

public class PluginSecurityAuthMetadata extends PluginSubpartMetadata {
    public static final Logger log = Logger.getLogger(PluginSecurityAuthMetadata.class);
    private static final String ATT_LOGIN_INFO = "loginInfo";
    protected PluginSecurityAuthLoginInfo loginInfo = new PluginSecurityAuthLoginInfo();
    @Override
    public void loadMetadataFromJson(org.json.simple.JSONObject json, PluginSubtypes type, String pluginId) {
        super.loadMetadataFromJson(json, type, pluginId);

        // Runs after super has loaded the metadata, since getId() supplies the sub-id used for
        // placeholders.
        this.loginInfo = loadLoginInfo(pluginId, getId(), json);

    }

    private PluginSecurityAuthLoginInfo loadLoginInfo(String pluginId, String pluginSubId, org.json.simple.JSONObject json) {
        try {
            // A non-object value throws ClassCastException, which is caught so the default info is
            // returned.
            org.json.simple.JSONObject formsMapJson = (org.json.simple.JSONObject) json.get(ATT_LOGIN_INFO);
            if (formsMapJson != null) {
                ObjectMapper mapper = new ObjectMapper();
                String jsonText = formsMapJson.toJSONString();
                Map<String, String> replacementMap = new HashMap<String, String>();
                replacementMap.put("plugin.id", pluginId);
                replacementMap.put("plugin.subid", pluginSubId);
                // The key's JSON is serialized as a JSON string and its outer quotes removed,
                // leaving text that can sit inside a JSON string. Example: {"a":"b"} becomes
                // {\"a\":\"b\"}.
                String pluginKeyJson = mapper.writeValueAsString(getPluginKey().toJsonString());
                replacementMap.put("plugin.key", pluginKeyJson.substring(1, pluginKeyJson.length() - 1));
                jsonText = ZalmerioUtil.replaceWithSystemPlaceholders(jsonText, (replacementMap));
                PluginSecurityAuthLoginInfo result = mapper.readValue(jsonText, PluginSecurityAuthLoginInfo.class);
                // A missing id falls back to the plugin id.
                if(result.getId() == null){
                    result.setId(pluginId);
                }
                return result;
            }
        } catch (Exception e) {
            log.error("Error parse plugin metadata file for " + pluginId, e);
        }
        // Reached when loginInfo is absent or parsing fails; showInLoginPage is then false.
        return new PluginSecurityAuthLoginInfo();
    }

    public PluginSecurityAuthLoginInfo getLoginInfo() {
        return loginInfo;
    }

    public void setLoginInfo(PluginSecurityAuthLoginInfo loginInfo) {
        this.loginInfo = loginInfo;
    }
}
