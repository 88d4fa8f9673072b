/*
 * Loads one saved search as a pojo through SavedSearchesHandler and audits the read as VIEW. The
 * save executer reuses it to return the stored search after a save.
 */
package zalmerio.middleware.bl.manager.administration.savedsearches.executers;

import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.manager.administration.savedsearches.SavedSearchesHandler;

public class SavedSearchesBEExecuter extends BEExecuter {
	private String searchId;

	@Override
	public AuditMessage getAuditMessage() {
		getUserContext();
		return new AuditMessage("View save searches", AuditActionType.VIEW, AuditActionContext.SEARCH_ENGINE);
	}
	
	@Override
	protected Object executeProcess() throws Exception {
		SavedSearchesHandler handler = new SavedSearchesHandler();
		// A null searchId gives an empty template, and an unknown id throws. Roles are not
		// collected on this path.
		return handler.getSavedSearch(userData, searchId);
	}

	public String getSearchId() {
		return searchId;
	}

	public void setSearchId(String searchId) {
		this.searchId = searchId;
	}
	
}
