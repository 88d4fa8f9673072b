/*
 * Sets which filter collection is active on the message's log browsing manager, or clears the
 * active filter when no id is given.
 */
package zalmerio.eye.messaging.consumers.data.log.filter;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.messaging.consumers.data.log.LogMessageConsumerHandler;

public class ActivateFilterConsumerHandler extends LogMessageConsumerHandler {

	public void messageArrived(ZalmeRioMessage message) {
		LogBrowsingManager lbm = getLBM(message, true);
		String filterId = message.getPropertyStr("filterId", null);
		if (lbm == null) {
			return;
		}
		// An empty id is turned into null, so it clears the active filter just as a missing one
		// does.
		if (filterId == null || filterId.length() == 0) {
			filterId = null;
		}
		lbm.getFilterManager().setActiveFilterId(filterId);
	}
}
