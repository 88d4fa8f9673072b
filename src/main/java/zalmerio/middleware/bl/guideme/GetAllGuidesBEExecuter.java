/*
 * Returns all guides as the values of the manager's guide map, leaving out its keys.
 */
package zalmerio.middleware.bl.guideme;

import zalmerio.eye.guideme.GuideMeManager;
import zalmerio.middleware.bl.commons.core.BEExecuter;

public class GetAllGuidesBEExecuter extends BEExecuter {
    @Override
    protected Object executeProcess() throws Exception {
        return GuideMeManager.getInstance().getAllGuides().values();
    }
}
