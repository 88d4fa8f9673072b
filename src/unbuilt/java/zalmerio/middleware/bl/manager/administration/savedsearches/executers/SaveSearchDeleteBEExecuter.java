/*
 * Deletes one saved search, by id, for the user context read from the servlet request, and audits
 * the action as DELETE.
 */
package zalmerio.middleware.bl.manager.administration.savedsearches.executers;

import com.google.appengine.repackaged.com.google.common.base.StringUtil;

import jakarta.servlet.http.HttpServletRequest;

import zalmerio.eye.search.SearchHistoryManager;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.UserEnvironment;
import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BEExecuter;

public class SaveSearchDeleteBEExecuter extends BEExecuter {

	private HttpServletRequest request;
	private String savedSearchId;

	@Override
	public AuditMessage getAuditMessage() {
		getUserContext();
		return new AuditMessage("Delete save searches, searchId: " + savedSearchId, AuditActionType.DELETE,
				AuditActionContext.SEARCH_ENGINE);
	}

	public SaveSearchDeleteBEExecuter(HttpServletRequest request, String savedSearchId) {
		this.request = request;
		this.savedSearchId = savedSearchId;
	}

	@Override
	protected Object executeProcess() throws Exception {		
		// An empty or null id returns false without touching the store.
		if (StringUtil.isEmpty(savedSearchId)) {
			return false;
		}
		UserContext userContext = UserEnvironment.getUserContext(request);
		SearchHistoryManager.getInstance().deleteSavedSearch(userContext, savedSearchId);
		// True means only that the delete call returned without an exception.
		return true;
	}

}
