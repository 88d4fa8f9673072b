/*
 * Returns the saved-search list used for auto-completion, with a time menu added to each entry.
 * executeSearchProcess asks the injected SavedSearchesViewBEExecuter for its list model and treats
 * the elements as SavedSearch pojos. For each one it sets the time options that SavedSearchHelper
 * computes from its id and the search handler's model. setExecuter must be called before the
 * search runs. A failure for one search is logged, and that entry is left without its menu.
 */
package zalmerio.middleware.bl.manager.administration.savedsearches.executers;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;

import zalmerio.eye.search.ui.helper.SavedSearchHelper;
import zalmerio.middleware.bl.manager.administration.savedsearches.pojo.SavedSearch;
import zalmerio.middleware.bl.search.executers.v1_0.SearchBEExecuter;
import zalmerio.middleware.bl.search.pojo.GetTimeAdvancedParams;
import zalmerio.middleware.bl.search.pojo.config.SearchConfigWrapper;

public class SavedSearchForAutoCompleteBEExecuter extends SearchBEExecuter {

    private SavedSearchesViewBEExecuter executer;

    public SavedSearchForAutoCompleteBEExecuter(HttpServletRequest request, SearchConfigWrapper config) {
        super(request, config);
    }

    public void setExecuter(SavedSearchesViewBEExecuter executer) {
        this.executer = executer;
    }

    @Override
    protected Object executeSearchProcess() throws Exception {
        List<Object> listModel = executer.getListModel();
        // The cast is unchecked; an element of another type would raise ClassCastException in the
        // loop. The same list object is returned, so the enrichment appears in the result.
        List<SavedSearch> listModel1 = (List<SavedSearch>)(List)listModel;
        enrichList(listModel1);

        return listModel;
    }

    private void enrichList(List<SavedSearch> listModel) {
        for (SavedSearch savedSearch : listModel) {
            setSavedSearchTimesWithStatus(savedSearch);
        }
    }

    private void setSavedSearchTimesWithStatus(SavedSearch savedSearch) {
        try {
            List<GetTimeAdvancedParams> timeAdvancedParamsForSavedSearch = SavedSearchHelper.getTimeAdvancedParamsForSavedSearch(savedSearch.getId(), handler.getModel(), true);

            savedSearch.setTimeMenu(timeAdvancedParamsForSavedSearch);
        } catch (Exception e) {
            log.error("failed to calculate time menu for selected interval", e);
        }
    }
}
