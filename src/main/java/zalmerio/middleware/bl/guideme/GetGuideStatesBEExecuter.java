/*
 * Returns guide state information for the user name taken from the current user context.
 */
package zalmerio.middleware.bl.guideme;

import zalmerio.eye.guideme.GuideMeManager;
import zalmerio.middleware.bl.commons.core.BEExecuter;

public class GetGuideStatesBEExecuter extends BEExecuter {

    @Override
    protected Object executeProcess() throws Exception {
        return GuideMeManager.getInstance().getGuideStateInfos(getUserContext().getUserName());
    }
}
