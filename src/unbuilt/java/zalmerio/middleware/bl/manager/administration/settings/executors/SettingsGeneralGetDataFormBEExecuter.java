/*
 * Loads the current data for a settings form chosen by its type string. Fixed types for email,
 * SNMP, SiteMinder, WebSEAL and LDAP are checked first, and each is read from its own handler. Any
 * other string is tried as a plugin key in JSON form and answered with a PluginAlert describing
 * that plugin's alert. A string that is neither is rejected with a missing-argument error.
 */
package zalmerio.middleware.bl.manager.administration.settings.executors;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import zalmerio.eye.plugin.PluginKey;
import zalmerio.eye.system.alerts.SystemAlertsManager;
import zalmerio.eye.system.alerts.plugins.SystemAlertPluginHandlerFactory;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.exceptions.MiddlewareMissingArgumentException;
import zalmerio.middleware.bl.manager.administration.alerts.pojo.PluginAlert;
import zalmerio.middleware.bl.manager.administration.settings.SettingsHandler;
import zalmerio.middleware.bl.manager.administration.settings.pojo.NotificationType;
import zalmerio.middleware.bl.manager.administration.settings.pojo.SSOType;
import zalmerio.middleware.bl.manager.settings.mail.MailSettingsHandler;

public class SettingsGeneralGetDataFormBEExecuter extends BEExecuter {

    private String type;

    public SettingsGeneralGetDataFormBEExecuter(String type){
        this.type=type;
    }

    @Override
    protected Object executeProcess() throws Exception {
        Object obj = null;
        if(NotificationType.EMAIL.getType().equals(type)){
            obj = new MailSettingsHandler().getMailConf();
        }
        else if(NotificationType.SNMP.getType().equals(type)){
            obj = new SettingsHandler().getSNMPConf();
        }
        else if(SSOType.SITEMINDER.getType().equals(type)) {
            obj = new SettingsHandler().getSiteMinderConf();
        }
        else if(SSOType.WEBSEAL.getType().equals(type)) {
            obj = new SettingsHandler().getWebSealConf();
        }
        else if(SSOType.LDAP.getType().equals(type)) {
            obj = new SettingsHandler().getLdapConf();
        }
        else
        {
            // Reached only after every fixed type failed to match, so a fixed type name takes
            // priority over a plugin key.
            PluginKey pluginKey = PluginKey.createKeyFromJsonString(type);
            if(pluginKey!=null){
                // The factory is looked up by the key re-serialized with toJsonString, not by the
                // raw type string.
                SystemAlertPluginHandlerFactory alertFactory = (SystemAlertPluginHandlerFactory) SystemAlertsManager.getInstance().getSystemAlertsHandlerFactory(pluginKey.toJsonString());

                PluginAlert alert = new PluginAlert();
                // With no factory found for the key, an empty PluginAlert is still returned.
                if (alertFactory!=null) {
                    alert.setPluginId(alertFactory.getId());
                    alert.setName(alertFactory.getAlertName());
                    alert.setDescription(alertFactory.getDesc());

                    JSONParser parser = new JSONParser();
                    // The factory's user data must be JSON object text; an array or other JSON
                    // value would fail the cast.
                    alert.setUserData((JSONObject)parser.parse(alertFactory.getUserData()));
                }
                obj = alert;
            }
            else{
                throw new MiddlewareMissingArgumentException(String.format("%s is not a legal form type.",type));
            }
        }
        return obj;
    }
}
