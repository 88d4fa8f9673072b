/*
 * Reloads the environment manager and returns true once ZalmerioEnvironmentManager.reload finishes
 * without throwing; an exception propagates instead.
 */
package zalmerio.middleware.bl.manager.administration.EnvironmentTables.executers;

import zalmerio.config.env.ZalmerioEnvironmentManager;
import zalmerio.middleware.bl.commons.core.BEExecuter;

public class ReloadEnvironmentTablesBEExecuter extends BEExecuter {

	@Override
	protected Object executeProcess() throws Exception {
		ZalmerioEnvironmentManager.reload();
		
		return true;
	}
	
	
}
