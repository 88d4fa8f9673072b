/*
 * Loads one saved search through SavedSearchesHandler for the current user data and records the
 * action as a view. The id and the duplicate flag must be set through the setters before
 * execution; both are passed unchanged to getSavedSearch. The duplicate flag stays false unless it
 * is set.
 */
package zalmerio.middleware.bl.manager.administration.savedsearches.executers;

import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.manager.administration.savedsearches.SavedSearchesHandler;

public class SavedSearchesBEExecuter extends BEExecuter {
	protected String searchId;
	protected boolean duplicate;

	@Override
	public AuditMessage getAuditMessage() {
		getUserContext();
		return new AuditMessage("View save searches", AuditActionType.VIEW, AuditActionContext.SEARCH_ENGINE);
	}

	@Override
	protected Object executeProcess() throws Exception {
		SavedSearchesHandler handler = new SavedSearchesHandler();
		// userData is not declared in this class; it is inherited state that identifies whose
		// search is read.
		return handler.getSavedSearch(userData, searchId, duplicate);
	}

	public String getSearchId() {
		return searchId;
	}

	public void setSearchId(String searchId) {
		this.searchId = searchId;
	}

	public void setDuplicate(boolean duplicate) {
		this.duplicate = duplicate;
	}

}
