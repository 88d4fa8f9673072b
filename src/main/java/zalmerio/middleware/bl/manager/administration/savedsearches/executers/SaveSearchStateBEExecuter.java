/*
 * Enables or disables one saved search and supplies the matching audit entry. The enabled flag,
 * set by the constructor or a setter, drives both the audit text and the value written.
 * executeProcess fetches the search for the current user context, sets the flag and persists the
 * change through the manager. It returns true when the search is found and false when no search
 * matches the id.
 */
package zalmerio.middleware.bl.manager.administration.savedsearches.executers;

import jakarta.servlet.http.HttpServletRequest;

import zalmerio.eye.search.SavedSearch;
import zalmerio.eye.search.savedsearch.SavedSearchManager;
import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BEExecuter;

public class SaveSearchStateBEExecuter extends BEExecuter {
    protected HttpServletRequest request;
    protected String savedSearchId;
    protected boolean enabled;

    public SaveSearchStateBEExecuter(HttpServletRequest request,String searchId,boolean enabled) {
        this.request = request;
        this.savedSearchId = searchId;
        this.enabled = enabled;
    }

    public void setRequest(HttpServletRequest request) {
        this.request = request;
    }

    public void setSavedSearchId(String savedSearchId) {
        this.savedSearchId = savedSearchId;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public AuditMessage getAuditMessage() {

        // For example, enabled true with id "42" gives "Enable save search: 42", and enabled false
        // gives "Disable save search: 42".
        return new AuditMessage((enabled? "Enable":"Disable") + " save search: " + savedSearchId,
                AuditActionType.CHANGE, AuditActionContext.SEARCH_ENGINE);
    }

    @Override
    protected Object executeProcess() throws Exception {

        SavedSearchManager savedSearchManager = SavedSearchManager.getInstance();
        SavedSearch savedSearch = savedSearchManager.getSavedSearchByKey(getUserContext(), savedSearchId);

        // Only a found search is changed; a missing id returns false without any update call.
        if (savedSearch != null) {
            savedSearch.setEnabled(enabled);

            // The change is stored through updateSavedSearch, using the same user context as the
            // lookup.
            savedSearchManager.updateSavedSearch(getUserContext(),savedSearch);
            return true;
        }


        return false;
    }
}
