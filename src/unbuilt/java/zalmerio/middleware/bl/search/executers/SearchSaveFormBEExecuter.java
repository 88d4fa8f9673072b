/*
 * Saves a search-related object chosen by the type string: a monitor, a gadget or a saved search.
 * The type is matched case-insensitively. The constructor decides what is stored: a saved search
 * or search form goes into form, and a monitor goes into its own field. init must run before
 * execution because it creates the SavedSearchesBEExecuter with the same request. After a saved
 * search is stored, that executer runs the search under the new id, and its result is returned. An
 * unknown or null type returns null.
 */
package zalmerio.middleware.bl.search.executers;

import jakarta.servlet.http.HttpServletRequest;

import zalmerio.eye.apps.manager.UserAppsManagerHelper;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.UserEnvironment;
import zalmerio.eye.site.widgets.gadgets.GadgetsHelper;
import zalmerio.eye.util.StringUtil;
import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.exceptions.MiddlewareException;
import zalmerio.middleware.bl.manager.administration.Monitors.pojo.SaveSearchMonitorDetailed;
import zalmerio.middleware.bl.manager.administration.savedsearches.SavedSearchesHandler;
import zalmerio.middleware.bl.manager.administration.savedsearches.executers.SavedSearchesBEExecuter;
import zalmerio.middleware.bl.manager.administration.savedsearches.pojo.SavedSearch;
import zalmerio.middleware.bl.search.SearchHandler;
import zalmerio.middleware.bl.search.pojo.forms.Gadget;
import zalmerio.middleware.bl.search.pojo.forms.SearchForm;

public class SearchSaveFormBEExecuter extends BEExecuter {

    /**
     * Holds either a SavedSearch or a SearchForm and is cast on use. It stays null when the
     * monitor constructor is used.
     */
    private Object form;
    private HttpServletRequest request;
    private SaveSearchMonitorDetailed saveSearchMonitorDetailed;
    private String type;
    /**
     * Created in init. The savesearch branch fails if init was not called first.
     */
    private SavedSearchesBEExecuter formExecuter;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public SearchSaveFormBEExecuter(SavedSearch savedSearch, HttpServletRequest request) {
        this.request = request;
        this.form = savedSearch;
    }

    public SearchSaveFormBEExecuter(SearchForm form, HttpServletRequest request) {
        this.form = form;
        this.request = request;
    }

    public SearchSaveFormBEExecuter(SaveSearchMonitorDetailed saveSearchMonitorDetailed, HttpServletRequest request) {
        this.request = request;
        this.saveSearchMonitorDetailed = saveSearchMonitorDetailed;
    }

    @Override
    public void init(BERequest request) throws Exception {
        super.init(request);
        formExecuter = new SavedSearchesBEExecuter();
        formExecuter.init(request);
    }
    
    @Override
    public AuditMessage getAuditMessage() {
        // The audit text falls back to a fixed phrase when no type has been set.
        return new AuditMessage("search save form of type: " + (StringUtil.isEmpty(type) ? "no type supplied" : type),
                AuditActionType.CHANGE,
                AuditActionContext.SEARCH_ENGINE);
    }

    @Override
    protected Object executeProcess() throws Exception {
        UserContext userContext = UserEnvironment.getUserContext(request);
        SearchHandler searchHandler = new SearchHandler();
        // The monitor branch needs the monitor constructor. Otherwise saveSearchMonitorDetailed is
        // null. The email is given the monitor's name before saving.
        if ("monitor".equalsIgnoreCase(type)) {
            saveSearchMonitorDetailed.getEmail().setName(saveSearchMonitorDetailed.getName());
            return searchHandler.saveMonitor(saveSearchMonitorDetailed, userContext);
        } else if ("gadget".equalsIgnoreCase(type)) {
           // The form must be a Gadget here, or the cast throws.
           return searchHandler.saveGadget(request, userContext, (Gadget) form);
        } else if ("savesearch".equalsIgnoreCase(type)) {
            SavedSearchesHandler handler = new SavedSearchesHandler();
            handler.setRequest(request);
            // The form must be a SavedSearch, so this branch needs the SavedSearch constructor.
            SavedSearch savedSearch = (SavedSearch) form;
            // always save as a new search
            savedSearch.setId(null);
            // first save the search, afterwards run the saved search
            try {
                String timeRange = savedSearch.getTimeRange();
                // Only time ranges that start with "range" become a date filter, using the user's
                // time zone from the request.
                if (StringUtil.isNotEmpty(timeRange) && timeRange.startsWith("range")) {
                    String timeZoneId = UserAppsManagerHelper.getTimeZoneId(request, null);
                    DateFilter dateFilter = GadgetsHelper.getDateFilterFromTimeRange(null, null, timeRange, -1L,timeZoneId);
                    savedSearch.setDateFilter(dateFilter);
                }
            } catch(Exception e) {
                // A failed date conversion is printed and ignored, and the search is still saved
                // without the date filter.
                e.printStackTrace();
            }
            String id = handler.saveSavedSearch(savedSearch, false);
            // A non-empty error text from the handler aborts before the saved search is run.
            if (StringUtil.isNotEmpty(handler.getErrorResults())) {
                throw new MiddlewareException(handler.getErrorResults());
            }
            // The freshly saved id tells the saved-searches executer which search to run.
            formExecuter.setSearchId(id);
            return formExecuter.execute();
            
        }
        return null;
    }
}
