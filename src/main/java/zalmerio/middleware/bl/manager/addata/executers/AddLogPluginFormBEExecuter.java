/*
 * Renders the configuration form of the plugin behind a plugin log source. init builds a
 * FormBEExecuter with the same request, and executeProcess looks up the plugin's DATASOURCE form
 * path through PluginManager, points the delegate at it, preloads the builder's user data as form
 * values and returns the delegate's result. A missing model, delegate, plugin builder, plugin key
 * or form path gives null instead.
 */
package zalmerio.middleware.bl.manager.addata.executers;

import com.zalmerio.plugins.common.interfaces.ZalmeRioModuleType;

import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONObject;

import zalmerio.eye.admin.builders.PluginLogSourceBrowserBuilder;
import zalmerio.eye.admin.builders.SimpleLogBrowserBuilder;
import zalmerio.eye.plugin.PluginKey;
import zalmerio.eye.plugin.PluginManager;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.commons.forms.executers.FormBEExecuter;

public class AddLogPluginFormBEExecuter extends AddLogDataBEExecuter {

    /**
     * Created in init; while it is null, executeProcess returns null.
     */
    protected FormBEExecuter executer = null;

    protected String accountId;

    public AddLogPluginFormBEExecuter(String accountId) {
        this.accountId = accountId;
    }

    @Override
    protected Object executeProcess(AddLogModel logModel) throws Exception {
        if (logModel == null) {
            return null;
        }

        SimpleLogBrowserBuilder builder = logModel.getBuilder();
        // The pattern-matching instanceof also rejects a null builder, so only plugin builders
        // reach the form lookup.
        if (executer != null && builder instanceof PluginLogSourceBrowserBuilder pluginBuilder) {

            PluginKey pluginKey = pluginBuilder.getPluginKey();
            if (pluginKey != null) {

                String path = PluginManager.getInstance().getPluginFormPath(ZalmeRioModuleType.DATASOURCE, pluginKey);
                if (path != null) {
                    executer.setPath(path);
                    executer.setResourcePath(true);
                    // The builder's stored user data becomes the form's external values, which may
                    // be null.
                    executer.setExternalFormValues(buildExternalValues(pluginBuilder));
                    return executer.execute();
                }
            }
        }

        return null;
    }

    /**
     * Copies the builder's JSON user data into a new map keyed by each key's toString(). It
     * returns null, not an empty map, when the builder or its user data is null. For example, user
     * data {"port": 22} gives a map with port mapped to 22.
     */
    protected Map<String, Object> buildExternalValues(PluginLogSourceBrowserBuilder pluginBuilder) {
        Map<String, Object> result = null;
        if (pluginBuilder != null){
            JSONObject userData = pluginBuilder.getUserData();
            if (userData != null) {
                result = new HashMap<>();
                for (Object key : userData.keySet()) {
                    String keyName = key.toString();
                    Object value = userData.get(keyName);
                    result.put(keyName, value);
                }
            }
        }

        return result;
    }

    @Override
    public void init(BERequest request) throws Exception {
        // super.init runs before the delegate is created, and the delegate is initialised with the
        // same request.
        super.init(request);
        executer = new FormBEExecuter();
        executer.init(request);
    }

    @Override
    public AuditMessage getAuditMessage() {
        return NO_AUDIT;
    }
}
