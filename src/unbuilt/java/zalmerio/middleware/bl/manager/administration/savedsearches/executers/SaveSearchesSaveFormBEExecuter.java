/*
 * Saves a saved-search form, either as an add or as an edit, and answers with the stored search as
 * loaded by a SavedSearchesBEExecuter. init prepares that inner executer from the same BERequest.
 * saveResult checks the name, stamps this executer's id onto the pojo, saves it through a handler
 * bound to the servlet request, and reloads it by the id the handler returns. getResultObject
 * supplies the empty SavedSearch that the form base class fills. The isEdit flag picks both the
 * audit type and the save mode.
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
        // For example, isEdit false with id "7" gives "Save searches, searchId: 7" with type ADD.
        // Because saveResult overwrites id, the id shown depends on whether this message is built
        // before or after the save.
        return new AuditMessage("Save searches, searchId: " + id, isEdit ? AuditActionType.CHANGE : AuditActionType.ADD,
                AuditActionContext.SEARCH_ENGINE);
    }

    @Override
    public void init(BERequest request) throws Exception {
        // The base init runs first, and then the inner executer is initialized with the same
        // request, so it is ready before saveResult uses it.
        super.init(request);

        formExecuter = new SavedSearchesBEExecuter();
        formExecuter.init(request);
    }

    @Override
    protected Object saveResult(Object obj) throws Exception {
        SavedSearchesHandler handler = new SavedSearchesHandler();
        handler.setRequest(request);
        SavedSearch savedSearch = (SavedSearch)obj;
        // A name made only of whitespace is rejected as "Illegal name" before anything is saved.
        if (savedSearch.getName().trim().isEmpty()) {
            throw new MiddlewareException("Illegal name");
        }
        // The pojo's id is replaced with this executer's id, and isEdit tells the handler whether
        // to treat the save as an edit.
        savedSearch.setId(this.id);
        // The id the handler returns replaces the field, so the reload and any later audit message
        // use the saved id.
        id = handler.saveSavedSearch(savedSearch, isEdit);

        // Errors that the handler reports as text are raised as a MiddlewareException after the
        // save call, so the reload does not happen.
        if (StringUtil.isNotEmpty(handler.getErrorResults()))
            throw new MiddlewareException(handler.getErrorResults());


        formExecuter.setSearchId(id);

        // The result is whatever the inner executer returns for the saved id, with its duplicate
        // flag left false.
        return formExecuter.execute();
    }

    @Override
    protected Object getResultObject() {
        // Each call returns a new empty pojo for the form data to fill.
        return new SavedSearch();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
