/*
 * Builds the current user's saved searches as a list of models, and registers this repository with
 * its parent under a fixed key. buildModel fetches the searches through SavedSearchManager using
 * the user's context and maps each one with convertModel.
 */
package zalmerio.middleware.bl.manager.administration;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.search.SavedSearch;
import zalmerio.eye.search.SearchHistoryManager;
import zalmerio.eye.search.savedsearch.SavedSearchManager;
import zalmerio.middleware.bl.commons.ModelRepository;
import zalmerio.middleware.bl.commons.UserData;
import zalmerio.middleware.bl.manager.administration.pojo.SavedSearchModel;

public class SavedSearchRepository extends ModelRepository<List<SavedSearchModel>>{
	private static final String CACHE_KEY = "saveSearchModel";

	public SavedSearchRepository(UserData userData) {
		super(userData,CACHE_KEY);
	}

	@Override
	public List<SavedSearchModel> buildModel() throws Exception {
		
		List<SavedSearchModel> result = new ArrayList<>();
		SearchHistoryManager.getInstance();
		List<SavedSearch> list = SavedSearchManager.getInstance().getSavedSearchesList(userData.getUserContext(),null);
		
		
		for(SavedSearch savedSearch:list)
		{
			result.add(convertModel(savedSearch));
		}				
		return result;
	}

	/**
	 * Copies id, name, description and search term directly, and puts the search's fixed interval
	 * into the model's time range.
	 */
	public SavedSearchModel convertModel(SavedSearch savedSearch) {
		SavedSearchModel model = new SavedSearchModel();
		model.setId(savedSearch.getId());
		model.setName(savedSearch.getName());
		model.setDescription(savedSearch.getDescription());
		model.setSearchTerm(savedSearch.getSearchTerm());
		model.setTimeRange(savedSearch.getFixedInterval());
		return model;
	}
}
