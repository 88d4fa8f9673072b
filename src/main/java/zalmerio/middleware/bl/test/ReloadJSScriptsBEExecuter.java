package zalmerio.middleware.bl.test;

import zalmerio.eye.util.script.ZalmerioScriptEngine;
import zalmerio.middleware.bl.commons.core.BEExecuter;

/**
 * Reloads the JS scripts under conf/ext/scripts now, without waiting for the periodic check: the
 * common script and each script group that changed (or is new) are loaded again.
 */
public class ReloadJSScriptsBEExecuter extends BEExecuter {

	public ReloadJSScriptsBEExecuter() {
	}

	@Override
	protected Object executeProcess() throws Exception {
		ZalmerioScriptEngine.getInstance().forceCheckForChanged();
		return true;
	}
}
