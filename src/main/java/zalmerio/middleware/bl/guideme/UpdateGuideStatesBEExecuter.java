/*
 * Stores a batch of guide states for the current user through GuideMeManager and audits the whole
 * batch as one CHANGE message that lists each id and state.
 */
package zalmerio.middleware.bl.guideme;

import java.util.List;
import java.util.stream.Collectors;

import zalmerio.eye.guideme.GuideMeManager;
import zalmerio.eye.guideme.pojos.GuideStateInfo;
import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditException;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BEExecuter;

public class UpdateGuideStatesBEExecuter extends BEExecuter {
    protected List<GuideStateInfo> guideStateInfos;
    public UpdateGuideStatesBEExecuter(List<GuideStateInfo> guideStateInfos){
        this.guideStateInfos = guideStateInfos;
    }
    @Override
    protected Object executeProcess() throws Exception {
        // The update is keyed by the user name from the current context, and the list is passed
        // exactly as received.
        GuideMeManager.getInstance().updateGuideStateInfos(getUserContext().getUserName(), guideStateInfos);
        return true;
    }

    @Override
    public AuditMessage getAuditMessage() throws AuditException {
        // Two entries give "Updated states for guides: id=a, state=X,id=b, state=Y", with ", "
        // inside each entry and a bare comma between entries; a null list prints "null".
        return new AuditMessage(
                "Updated states for guides: " + (guideStateInfos == null ? "null" : guideStateInfos.stream().map(g -> "id=" + g.getId() + ", state=" + g.getState()).collect(Collectors.joining(","))), AuditActionType.CHANGE, AuditActionContext.GUIDE_ME);
    }
}
