/*
 * Returns the step templates held by the shared GuideMeManager as the executer's result.
 */
package zalmerio.middleware.bl.guideme;

import zalmerio.eye.guideme.GuideMeManager;
import zalmerio.middleware.bl.commons.core.BEExecuter;

public class GetAllGuideTemplatesBEExecuter extends BEExecuter {
    @Override
    protected Object executeProcess() throws Exception {
        return GuideMeManager.getInstance().getStepTemplates();
    }
}
