/*
 * Saves a saved-search form and returns the stored search reloaded for display. init prepares a
 * SavedSearchesBEExecuter with the same backend request. saveResult passes the filled pojo to
 * SavedSearchesHandler with the servlet request and edit flag, turns handler errors into a
 * MiddlewareException, and hands the resulting id to that executer. The id field is both input and
 * output, and after a save the audit message reports the handler's id.
 */
package zalmerio.middleware.bl.manager.administration.savedsearches.executers;

import jakarta.servlet.http.HttpServletRequest;

import zalmerio.eye.util.StringUtil;
import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.commons.forms.executers.SaveFormBEExecuter;
import zalmerio.middleware.bl.exceptions.MiddlewareException;
import zalmerio.middleware.bl.manager.administration.savedsearches.SavedSearchesHandler;
import zalmerio.middleware.bl.manager.administration.savedsearches.pojo.SavedSearch;

public class SaveSearchesSaveFormBEExecuter extends SaveFormBEExecuter {
	private SavedSearchesBEExecuter formExecuter;
	private String id;
	private HttpServletRequest request;
	/**
	 * Chooses CHANGE or ADD for the audit action and edit or add in the handler.
	 */
	private boolean isEdit;
	
	public boolean isEdit() {
		return isEdit;
	}

	public void setEdit(boolean isEdit) {
		this.isEdit = isEdit;
	}

	public HttpServletRequest getRequest() {
		return request;
	}

	public void setRequest(HttpServletRequest request) {
		this.request = request;
	}

	@Override
	public AuditMessage getAuditMessage() {
		getUserContext();
		return new AuditMessage("Save searches, searchId: " + id,
				isEdit ? AuditActionType.CHANGE : AuditActionType.ADD,
				AuditActionContext.SEARCH_ENGINE);
	}

	@Override
	public void init(BERequest request) throws Exception {
		super.init(request);
		formExecuter = new SavedSearchesBEExecuter();
		formExecuter.init(request);
	}

	@Override
	protected Object saveResult(Object obj) throws Exception {
		SavedSearchesHandler handler = new SavedSearchesHandler();
		// The handler reads the user context from this servlet request, so setRequest must be
		// called before a save.
		handler.setRequest(this.request);
		
		SavedSearch savedSearch = (SavedSearch) obj;
		// Overrides any id bound from the form, so a null or empty id here makes the handler
		// generate a new one.
		savedSearch.setId(id);

		 id = handler.saveSavedSearch(savedSearch, isEdit);
		 // Validation failures come back as error text with the unchanged id rather than as
		 // exceptions, so this check must run before the reload.
		 if(StringUtil.isNotEmpty(handler.getErrorResults())) {
				throw new MiddlewareException(handler.getErrorResults());
		 }		
		
		formExecuter.setSearchId(id);
		return formExecuter.execute();
	}
	
	@Override
	protected Object getResultObject() {
		return new SavedSearch();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

}
