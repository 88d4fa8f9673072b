/*
 * Login-page settings of a security auth plugin, filled by Jackson from the "loginInfo" JSON. Any
 * unset value keeps its default.
 */
package zalmerio.eye.plugin.security.auth;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.Map;

public class PluginSecurityAuthLoginInfo {
    protected boolean showInLoginPage = false;
    protected String id;
    /**
     * Arbitrary JSON per key, passed on without interpretation.
     */
    protected Map<String, JsonNode> uiSettings = new HashMap<>();
    public boolean isShowInLoginPage() {
        return showInLoginPage;
    }

    public void setShowInLoginPage(boolean showInLoginPage) {
        this.showInLoginPage = showInLoginPage;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Map<String, JsonNode> getUiSettings() {
        return uiSettings;
    }

    public void setUiSettings(Map<String, JsonNode> uiSettings) {
        this.uiSettings = uiSettings;
    }
}
