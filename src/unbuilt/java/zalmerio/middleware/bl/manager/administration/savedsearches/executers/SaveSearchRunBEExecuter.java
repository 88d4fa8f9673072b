/*
 * Backend executer that holds a saved search id and an optional servlet request. It audits a run
 * of that search as CHANGE in the search engine context, and executeProcess returns null.
 */
package zalmerio.middleware.bl.manager.administration.savedsearches.executers;

import jakarta.servlet.http.HttpServletRequest;

import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BEExecuter;

public class SaveSearchRunBEExecuter extends BEExecuter {
	private String savedSearchId;
	private HttpServletRequest request;
	
	/**
	 * With this constructor the request field stays null.
	 */
	public SaveSearchRunBEExecuter(String searchId) {
		this.savedSearchId = searchId;
	}
	
	public SaveSearchRunBEExecuter(HttpServletRequest request, String searchId) {
		this.savedSearchId = searchId;
		this.request = request;
	}

	public String getSavedSearchId() {
		return savedSearchId;
	}

	public void setSavedSearchId(String savedSearchId) {
		this.savedSearchId = savedSearchId;
	}
	
	@Override
	public AuditMessage getAuditMessage() {
		getUserContext();
		return new AuditMessage("Run save search: " + savedSearchId,AuditActionType.CHANGE,AuditActionContext.SEARCH_ENGINE);
	}
	
	@Override
	protected Object executeProcess() throws Exception {
		return null;
	}

}
