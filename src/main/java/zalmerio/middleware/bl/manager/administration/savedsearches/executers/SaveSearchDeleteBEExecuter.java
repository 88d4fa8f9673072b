/*
 * Deletes one saved search for the user tied to the servlet request and supplies the audit entry
 * for that delete. The constructor fixes the request, the id and the child-removal flag.
 * executeProcess returns false without deleting anything when the id is empty; otherwise it passes
 * all three values to the saved-search manager and returns true.
 */
package zalmerio.middleware.bl.manager.administration.savedsearches.executers;

import zalmerio.eye.util.StringUtil;

import jakarta.servlet.http.HttpServletRequest;

import zalmerio.eye.search.savedsearch.SavedSearchManager;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.UserEnvironment;
import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BEExecuter;

public class SaveSearchDeleteBEExecuter extends BEExecuter {
    private HttpServletRequest request;
    private String savedSearchId;
    protected boolean removeChildren;
    @Override
    public AuditMessage getAuditMessage() {
        UserContext userContext = getUserContext();
        return new AuditMessage("Delete save searches, searchId: " + savedSearchId, AuditActionType.DELETE,
                AuditActionContext.SEARCH_ENGINE);
    }

    public SaveSearchDeleteBEExecuter(HttpServletRequest request,String savedSearchId,boolean removeChildren) {
        this.request = request;
        this.savedSearchId = savedSearchId;
        this.removeChildren = removeChildren;
    }

    @Override
    protected Object executeProcess() throws Exception {
        // An empty id stops here, before the user context is read, so nothing is deleted and the
        // caller gets false rather than an exception.
        if(StringUtil.isEmpty(savedSearchId)){
            return false;
        }
        // The user context is resolved from the request given to the constructor, and the
        // removeChildren flag is passed through unchanged to the manager.
        UserContext userContext = UserEnvironment.getUserContext(request);
        SavedSearchManager.getInstance().deleteSavedSearch(userContext,savedSearchId,removeChildren);
        return true;
    }
}
