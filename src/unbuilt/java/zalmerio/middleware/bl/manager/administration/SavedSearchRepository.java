/*
 * Reads the user's saved searches from the SearchHistoryManager and turns each into a
 * SavedSearchModel, and the resulting list serves as the cached model.
 */
package zalmerio.middleware.bl.manager.administration;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.search.SavedSearch;
import zalmerio.eye.search.SearchHistoryManager;
import zalmerio.middleware.bl.commons.ModelRepository;
import zalmerio.middleware.bl.commons.UserData;
import zalmerio.middleware.bl.manager.administration.pojo.SavedSearchModel;

public class SavedSearchRepository extends ModelRepository<List<SavedSearchModel>> {

    private static final String CACHE_KEY = "saveSearchModel";

    public SavedSearchRepository(UserData userData) {
        super(userData, CACHE_KEY);
    }


    @Override
    public List<SavedSearchModel> buildModel() throws Exception {
        List<SavedSearchModel> result = new ArrayList<>();

        SearchHistoryManager searchHistoryManager = SearchHistoryManager.getInstance();
        List<SavedSearch> list = searchHistoryManager.getSavedSearchesList(userData.getUserContext());
        // The list keeps the manager's order, with one model per saved search.
        for(SavedSearch savedSearch : list){
            result.add(convertModel(savedSearch));
        }

        return result;
    }

    /**
     * Copies the id, name, description and search term, and maps the search's fixed interval onto
     * the model's time range.
     */
    public SavedSearchModel convertModel(SavedSearch savedSearch){
        SavedSearchModel model = new SavedSearchModel();
        model.setId(savedSearch.getId());
        model.setName(savedSearch.getName());
        model.setDescription(savedSearch.getDescription());
        model.setSearchTerm(savedSearch.getSearchTerm());
        model.setTimeRange(savedSearch.getFixedInterval());
        return model;
    }
}
