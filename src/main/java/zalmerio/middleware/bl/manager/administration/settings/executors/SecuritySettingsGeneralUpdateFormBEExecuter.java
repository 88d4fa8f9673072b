/*
 * Saves one plugin's general security settings submitted through a form, then answers with the
 * freshly loaded form. init resolves the plugin key from the type and plugin id, derives the form
 * path from it, and prepares a SecutirySettingsGeneralGetFormBEExecuter for that key. init must
 * therefore run before any save, because saveResult relies on both the key and that executor. On
 * save, saveData fills a new PluginSecurity from the form values, copies all values into its user
 * data when no userData entry is present, and passes it to SettingsHandler.saveSecurity. Success
 * writes an audit entry and returns the reloaded form; failure raises the handler's errors.
 */
package zalmerio.middleware.bl.manager.administration.settings.executors;

import com.zalmerio.plugins.common.interfaces.ZalmeRioModuleType;

import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;

import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.plugin.PluginKey;
import zalmerio.eye.plugin.PluginManager;
import zalmerio.eye.plugin.PluginSubpartMetadata;
import zalmerio.eye.plugin.PluginSubtypes;
import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.commons.forms.executers.FormUtil;
import zalmerio.middleware.bl.commons.forms.executers.SaveFormBEExecuter;
import zalmerio.middleware.bl.commons.forms.pojo.Form;
import zalmerio.middleware.bl.exceptions.MiddlewareException;
import zalmerio.middleware.bl.manager.administration.settings.SettingsHandler;
import zalmerio.middleware.bl.manager.administration.settings.pojo.PluginSecurity;

public class SecuritySettingsGeneralUpdateFormBEExecuter extends SaveFormBEExecuter {
    private String type;
    private SecutirySettingsGeneralGetFormBEExecuter formExecuter;
    private String pluginId;
    private PluginKey pluginKey;

    public SecuritySettingsGeneralUpdateFormBEExecuter(String type, String pluginId) {
        this.pluginId = pluginId;
        setType(type);
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public void init(BERequest request) throws Exception {
        super.init(request);
        // The key, not the raw id, is what both the form path and the follow-up get executor are
        // built from.
        pluginKey = getPluginKey(type, pluginId);
        this.path = getPluginFormPath(ZalmeRioModuleType.ACCOUNT, pluginKey);
        formExecuter = new SecutirySettingsGeneralGetFormBEExecuter(pluginKey.toJsonString());
        // The get executor is initialised with the same request so that saveResult can run it
        // directly.
        formExecuter.init(request);
    }

    @Override
    protected Object saveResult(Object obj) throws Exception {
        SettingsHandler handler = new SettingsHandler();
        boolean success = handler.saveSecurity(pluginKey, obj);
        if (success) {
            String msg = String.format("edit general settings for %s", type);
            AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, getUserContext(),
                    "CHANGE", msg, "CONFIGURATION", msg);

            // Answers with the form as stored after the save, by running the get executor prepared
            // in init.
            return formExecuter.execute();
        } else {
            throw new MiddlewareException(handler.getErrorResults());
        }
    }

    /**
     * Maps the type case-insensitively to a plugin subtype and scans that subtype's available
     * plugins for one whose plugin id or subpart id equals pluginId. The loop does not stop at a
     * match, so the last match wins, and null is returned when none matches.
     */
    private static PluginKey getPluginKey(String type, String pluginId) {
        PluginKey selectedPluginKey = null;
        PluginSubtypes pluginSubtype = PluginSubtypes.keysToEnumIgnoreCase.get(type);
        List<PluginSubpartMetadata> availablePluginsByType =
                PluginManager.getInstance().getAvailablePluginsByType(pluginSubtype);
        for (PluginSubpartMetadata pluginSubpartMetadata : availablePluginsByType) {
            if (pluginSubpartMetadata.getPluginKey().getPluginId().equals(pluginId) ||
                    pluginSubpartMetadata.getPluginKey().getSubpartId().equals(pluginId)) {
                selectedPluginKey = pluginSubpartMetadata.getPluginKey();
            }
        }
        return selectedPluginKey;
    }

    @Override
    protected Object getResultObject() {
        return new PluginSecurity();
    }

    @Override
    protected Object saveData(Form form, Map<String, Object> values) throws Exception {
        Object result = getResultObject();
        if (result != null) {
            FormUtil.updateFormValues(form, values, result);
            handlePlugin(result, values);
            result = saveResult(result);
        }
        return result;
    }

    private void handlePlugin(Object result, Map<String, Object> values) {
        // Values that already hold a userData key are left alone; otherwise every submitted value,
        // e.g. {host=x, port=1}, becomes the user data as a JSON object.
        if (result instanceof PluginSecurity && !values.containsKey("userData")) {
            JSONObject userData = new JSONObject();
            userData.putAll(values);

            PluginSecurity pluginResult = (PluginSecurity) result;
            pluginResult.setUserData(userData);
        }
    }
}
