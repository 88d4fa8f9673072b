/*
 * Answers a request with the login plugin metadata that SettingsHandler reports as selected,
 * wrapped in a new ExternalLoginsComponent.
 */
package zalmerio.middleware.bl.manager.administration.settings.executors;

import java.util.List;

import zalmerio.eye.plugin.security.auth.PluginSecurityAuthLoginInfo;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.manager.administration.settings.SettingsHandler;
import zalmerio.middleware.bl.manager.administration.settings.pojo.ExternalLoginsComponent;

public class ExternalLoginsBEExecuter extends BEExecuter {

	@Override
	protected Object executeProcess() throws Exception {
		List<PluginSecurityAuthLoginInfo> loginPluginsMeta = new SettingsHandler().getSelectedLoginInfoPluginsMeta();
		ExternalLoginsComponent result = new ExternalLoginsComponent();
		// Fills the list that the component returns from its getter; no setter is used.
		result.getExternalLogins().addAll(loginPluginsMeta);
		return result;
	}

}
