/*
 * Recalculates forwarder status through ExtendedDataForwarderStatusManager, for one forwarder when
 * an id is given and for all forwarders when the id is empty, and always returns true.
 */
package zalmerio.middleware.bl.manager.administration.dataForwarders.executers;

import zalmerio.eye.data.forwarders.extended.managers.status.ExtendedDataForwarderStatusManager;
import zalmerio.eye.util.StringUtil;
import zalmerio.middleware.bl.commons.core.BEExecuter;

public class RebuildDataForwarderStatusBEExecuter extends BEExecuter {
    String forwarderId;

    public RebuildDataForwarderStatusBEExecuter(String forwarderId) {
        this.forwarderId = forwarderId;
    }

    @Override
    protected Object executeProcess() throws Exception {
        // An empty id means all forwarders, not none.
        if (StringUtil.isNotEmpty(forwarderId)) {
            ExtendedDataForwarderStatusManager.getInstance().recalculateStatusForForwarderId(forwarderId);
        } else {
            ExtendedDataForwarderStatusManager.getInstance().recalculateStatusForAll();
        }
        return true;
    }

}
