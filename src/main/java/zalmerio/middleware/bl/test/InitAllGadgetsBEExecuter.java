/*
 * Test executer that reloads the widgets manager and the apps manager, then asks the reloaded apps
 * manager instance to initialise portal gadgets with the flag true, and returns true.
 */
package zalmerio.middleware.bl.test;

import zalmerio.eye.apps.manager.AppsManager;
import zalmerio.eye.site.widgets.ZalmeRioWidgetsManager;
import zalmerio.middleware.bl.commons.core.BEExecuter;

public class InitAllGadgetsBEExecuter extends BEExecuter
{

	public InitAllGadgetsBEExecuter()
	{
		
	}
	
	@Override
	protected Object executeProcess() throws Exception
	{
		ZalmeRioWidgetsManager.reload();
		AppsManager.reload();
		AppsManager.getInstance().initPortalGadgets(true);
		
		return true;
	}

}
