/*
 * Saves a guide through GuideMeManager once it has an id, and builds a CHANGE audit message that
 * names that id.
 */
package zalmerio.middleware.bl.guideme;

import zalmerio.eye.guideme.GuideMeManager;
import zalmerio.eye.guideme.pojos.Guide;
import zalmerio.eye.util.StringUtil;
import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditException;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.executers.SaveBEExecuter;

public class SaveGuideBEExecuter extends SaveBEExecuter {
    protected Guide guide;
    public SaveGuideBEExecuter(Guide guide){
        this.guide = guide;
    }

    @Override
    protected Object saveData() throws Exception {
        // A null guide or an empty id stops the save: an error is recorded and false is returned,
        // so updateGuide is never called.
        if (guide == null || StringUtil.isEmpty(guide.getId())) {
            setError("Could not save guide: guide id is empty");
            return false;
        }
        GuideMeManager.getInstance().updateGuide(guide);
        return true;
    }

    @Override
    public AuditMessage getAuditMessage() throws AuditException {
        // The null check keeps message building from failing on a null guide; the message then
        // reads "Saved Guide with id: null".
        return new AuditMessage("Saved Guide with id: " + (guide == null ? "null" : guide.getId()), AuditActionType.CHANGE, AuditActionContext.GUIDE_ME);
    }
}
