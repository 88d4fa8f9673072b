/*
 * Returns just the log types built from pattern wizard system groups, already sorted by the
 * helper, with no JSON-file or tag types.
 */
package zalmerio.middleware.bl.manager.administration.Logtypes.Executers;

import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.manager.administration.Logtypes.LogTypesHelper;

public class LogTypesByWizardsBEExecuter extends BEExecuter {

	@Override
	protected Object executeProcess() throws Exception {
	
	    LogTypesHelper helper = new LogTypesHelper();
			
		return helper.readSystemLogtypeList();
	}

}
