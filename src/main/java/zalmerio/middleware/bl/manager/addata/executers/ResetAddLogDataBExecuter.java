/*
 * Reset executer bound to the "addLogData" cache key, which its constructor sets.
 */
package zalmerio.middleware.bl.manager.addata.executers;

import zalmerio.middleware.bl.commons.executers.ResetBEExecuter;

public class ResetAddLogDataBExecuter  extends ResetBEExecuter {
	public ResetAddLogDataBExecuter() {
		setCacheKey("addLogData");
	}
}
