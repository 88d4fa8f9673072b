/*
 * Lists every saved search visible to the user as a list model and passes the permission roles
 * that the handler collected during that listing to the base list executer.
 */
package zalmerio.middleware.bl.manager.administration.savedsearches.executers;

import java.util.List;

import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.executers.ListViewBEExecuter;
import zalmerio.middleware.bl.manager.administration.savedsearches.SavedSearchesHandler;

public class SavedSearchesViewBEExecuter extends ListViewBEExecuter {
	private String filterType = null;

	@Override
	public AuditMessage getAuditMessage() {
		return new AuditMessage("View save searches",AuditActionType.VIEW,AuditActionContext.SEARCH_ENGINE);
	}

	@Override
	protected List<Object> getListModel() throws Exception {
		SavedSearchesHandler handler = new SavedSearchesHandler();
		List<Object> list = convert(handler.getAllSavedSearches(userData), new Object());
		// Must follow getAllSavedSearches on the same handler, because that call fills the roles
		// map read here.
		setRoles((handler.getRoles()));
		return list;
	}

	public void setFilterType(String filterType) {
		this.filterType = filterType;
	}

}
