/*
 * Loads the current settings object that fills a settings form, choosing its source by the type
 * string. Email, SNMP, SiteMinder, WebSEAL and LDAP types each have a fixed loader, and any other
 * type is read as a JSON plugin key. Validator plugins yield their stored security settings, and
 * every other plugin yields a PluginAlert built from its system alert handler factory.
 */
package zalmerio.middleware.bl.manager.administration.settings.executors;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import zalmerio.eye.plugin.PluginKey;
import zalmerio.eye.plugin.PluginManager;
import zalmerio.eye.plugin.PluginSubpartMetadata;
import zalmerio.eye.plugin.PluginSubtypes;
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

	public SettingsGeneralGetDataFormBEExecuter(String type) {
		super();
		this.type = type;
	}

	@Override
	protected Object executeProcess() throws Exception {
		Object obj = null;
		if (NotificationType.EMAIL.getType().equals(type)) {
			obj = new MailSettingsHandler().getMailConf();
		} else if (NotificationType.SNMP.getType().equals(type)) {
			obj = new SettingsHandler().getSNMPConf();
		} else if (SSOType.SITEMINDER.getType().equals(type)) {
			obj = new SettingsHandler().getSiteMinderConf();
		} else if (SSOType.WEBSEAL.getType().equals(type)) {
			obj = new SettingsHandler().getWebSealConf();
		} else if (SSOType.LDAP.getType().equals(type)) {
			obj = new SettingsHandler().getLdapConf();
		} else {
			// A type that matches none of the fixed names must parse as a plugin key; otherwise
			// the request fails as an illegal form type.
			PluginKey pluginKey = PluginKey.createKeyFromJsonString(type);
			if (pluginKey == null){
				throw new MiddlewareMissingArgumentException(String.format("%s is not a legal form type.", type));
			} else {
				PluginSubpartMetadata meta = PluginManager.getInstance().getSubpartMetadataByKey(pluginKey);
				// Validator subparts hold security settings, and all other plugins are treated as
				// system alert plugins.
				if (meta.getType().equals(PluginSubtypes.Validator)){
					obj = new SettingsHandler().loadSecurity(pluginKey);
				} else {
					SystemAlertPluginHandlerFactory alertFactory = (SystemAlertPluginHandlerFactory) SystemAlertsManager.getInstance().getSystemAlertsHandlerFactory(pluginKey.toJsonString());
					PluginAlert alert = new PluginAlert();
					// Without a registered alert factory, the form gets an empty PluginAlert
					// instead of an error.
					if (alertFactory != null){
						alert.setPluginId(alertFactory.getId());
						alert.setName(alertFactory.getAlertName());
						alert.setDescription(alertFactory.getDesc());
						JSONParser parser=new JSONParser();
						// The factory's user data is a JSON string, parsed here into an object; a
						// malformed string makes parse throw.
						alert.setUserData((JSONObject)parser.parse(alertFactory.getUserData()));
					}
					obj = alert;
				}
			}
		}

		return obj;
	}

}
