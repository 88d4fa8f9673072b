/*
 * Returns the filter collection matching filterId from the message's log browsing manager as the
 * response data.
 */
package zalmerio.eye.messaging.consumers.data.log.filter;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.messaging.consumers.data.log.LogMessageConsumerHandler;

public class GetFilterConsumerHandler extends LogMessageConsumerHandler {

        public void messageArrived(ZalmeRioMessage message) {
            LogBrowsingManager lbm = getLBM(message, true);
            String filterId = message.getPropertyStr("filterId", null);
            if (lbm == null) {
                return;
            }
            // A missing id is looked up as an empty string rather than null; the result then
            // depends on the filter manager.
            if (filterId == null) {
                filterId = "";
            }
            responseMessage.setData(lbm.getFilterManager().getFilterCollectionById(filterId));
        }
}
