/*
 * Lists all saved searches for the current user data, optionally limited to one app context, for a
 * list view. getListModel fetches the searches through a fresh SavedSearchesHandler and converts
 * them. It then records that same handler's roles on this executer, after the fetch.
 */
package zalmerio.middleware.bl.manager.administration.savedsearches.executers;

import java.util.List;

import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.executers.ListViewBEExecuter;
import zalmerio.middleware.bl.manager.administration.savedsearches.SavedSearchesHandler;

public class SavedSearchesViewBEExecuter extends ListViewBEExecuter
{
	private String filterType = null;
	/**
	 * When no app context is set, null is passed as is to getAllSavedSearches.
	 */
	private String appContext = null;

	@Override
	public AuditMessage getAuditMessage() {
		return new AuditMessage("View save searches", AuditActionType.VIEW, AuditActionContext.SEARCH_ENGINE);
	}

	@Override
	protected List<Object> getListModel() throws Exception
	{
		SavedSearchesHandler handler = new SavedSearchesHandler();
		List<Object> list = convert(handler.getAllSavedSearches(userData, appContext),new Object());
		setRoles(handler.getRoles());
		return list;
	}

	public void setFilterType(String filterType) {
		this.filterType = filterType;
	}

	public void setAppContext(String appContext) {
		this.appContext = appContext;
	}
}
