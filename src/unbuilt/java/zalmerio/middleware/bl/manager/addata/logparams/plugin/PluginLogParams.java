/*
 * Carries a plugin log source's key and user data between the parameter store and a
 * PluginLogSourceBrowserBuilder. User data is kept here as a plain Map of JSON values but on the
 * builder as a json-simple JSONObject, so each direction converts through a JSON string with
 * Jackson. Jackson failures are logged rather than thrown.
 */
package zalmerio.middleware.bl.manager.addata.logparams.plugin;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import zalmerio.eye.admin.builders.PluginLogSourceBrowserBuilder;
import zalmerio.eye.admin.builders.SimpleLogBrowserBuilder;
import zalmerio.eye.plugin.PluginKey;
import zalmerio.middleware.bl.manager.addata.logic.LogParamsSection;

/**
 <p>That class used for storing user data and plugin key from builder
 related to plugin.</p>
 */
public class PluginLogParams implements LogParamsSection {
    protected static Logger log = Logger.getLogger(PluginLogParams.class);

    protected Map<String, Object> userData = null;
    protected PluginKey pluginKey;

    /**
     * Method returns user data storage.
     * @return user data with JSON types representation or null
     */
    public Map<String, Object> getUserData() {
        return userData;
    }

    /**
     * Method sets user data storage.
     * @param userData user data
     */
    public void setUserData(Map<String, Object> userData) {
        this.userData = userData;
    }

    /**
     * Method returns plugin key
     * @return key
     */
    public PluginKey getPluginKey() {
        return pluginKey;
    }

    /**
     * Method sets plugin key
     * @param pluginKey key
     */
    public void setPluginKey(PluginKey pluginKey) {
        this.pluginKey = pluginKey;
    }

    @Override
    public void updateBuilder(SimpleLogBrowserBuilder builder) throws Exception {
        if (builder instanceof PluginLogSourceBrowserBuilder) {
            PluginLogSourceBrowserBuilder b = (PluginLogSourceBrowserBuilder)builder;

            // A null key is not pushed, so it never clears a key the builder already has.
            if (pluginKey != null) {
                b.setPluginKey(pluginKey);
            }

            // A null or empty map clears the builder's user data.
            if (userData != null && !userData.isEmpty()) {
                ObjectMapper mapper = new ObjectMapper();
                String data = null;
                try {
                    data = mapper.writeValueAsString(userData);
                } catch (Exception e) {
                    log.error("Failed write plugin user data for plugin " + pluginKey, e);
                }
                // If serializing failed, the error was logged and the builder's user data is left
                // as it was.
                if (data != null) {
                    // Jackson writes a Map as a JSON object, so the parsed value is a JSONObject.
                    JSONObject jsonData = (JSONObject) new JSONParser().parse(data);

                    b.setUserData(jsonData);
                }
            } else {
                b.setUserData(null);
            }
        }
    }

    @Override
    public void updateFromBuilder(SimpleLogBrowserBuilder builder) throws Exception {
        if (builder instanceof PluginLogSourceBrowserBuilder) {
            PluginLogSourceBrowserBuilder b = (PluginLogSourceBrowserBuilder)builder;

            JSONObject userData = b.getUserData();
            String data = userData == null ? null : userData.toJSONString();
            // Absent or empty builder data leaves the stored map unchanged rather than clearing
            // it; a read failure also keeps the previous map.
            if (data != null && data.length() > 0) {
                ObjectMapper mapper = new ObjectMapper();
                try {
                    this.userData = mapper.readValue(data, Map.class);
                } catch (Exception e) {
                    log.error("Failed read plugin user data for plugin " + pluginKey, e);
                }
            }

            // If this side has no key it adopts the builder's; if only this side has one, it is
            // pushed to the builder, which then resets to its default pattern; when both hold keys
            // neither changes.
            if (pluginKey == null) {
                pluginKey = b.getPluginKey();
            } else if (b.getPluginKey() == null) {
                b.setPluginKey(pluginKey);
                b.updateWithDefaultPattern();
            }
        }
    }
}
