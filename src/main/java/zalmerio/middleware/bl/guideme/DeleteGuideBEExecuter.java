/*
 * Removes one guide by id through the shared GuideMeManager and builds an audit message of type
 * DELETE that names the id.
 */
package zalmerio.middleware.bl.guideme;

import zalmerio.eye.guideme.GuideMeManager;
import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditException;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.executers.DeleteBEExecuter;

public class DeleteGuideBEExecuter extends DeleteBEExecuter {

    protected String guideId;
    public DeleteGuideBEExecuter(String guideId){
        this.guideId = guideId;
    }
    @Override
    public AuditMessage getAuditMessage() throws AuditException {
        return new AuditMessage("Remove Guide with id: " + guideId, AuditActionType.DELETE, AuditActionContext.GUIDE_ME);
    }

    @Override
    protected Object deleteData() throws Exception {
        GuideMeManager.getInstance().removeGuide(guideId);
        // True is returned whenever removeGuide finishes; an exception from it propagates out of
        // deleteData instead.
        return true;
    }
}
