/*
 * Returns the login plugin metadata list from SettingsHandler as the executor's result, as is and
 * without wrapping it in another object.
 */
package zalmerio.middleware.bl.manager.administration.settings.executors;

import java.util.List;

import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.manager.administration.settings.SettingsHandler;

public class LoginAuthTypesBEExecuter extends BEExecuter {
    @Override
    protected Object executeProcess() throws Exception {
        List loginPluginsMeta = (new SettingsHandler()).getLoginInfoPluginsMeta();

        return loginPluginsMeta;
    }
}
