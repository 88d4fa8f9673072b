/*
 * Refreshes a user context's cached saved-search list from the saved search manager, in the
 * background, when the update request asks for it. A static map keyed by user name allows one
 * refresh per user at a time. A second request for the same user made while one is running returns
 * without doing anything.
 */
package zalmerio.eye.site;

import java.util.HashMap;
import java.util.List;

import zalmerio.eye.search.SavedSearch;
import zalmerio.eye.search.SearchHistoryManager;
import zalmerio.eye.search.savedsearch.SavedSearchManager;

public class UserContextUpdater implements Runnable {
	private static HashMap<String, String> locks = new HashMap<String, String>();
	
	protected UserContextUpdateRequest updateRequest;
	public UserContextUpdater(UserContextUpdateRequest updateRequest){
		this.updateRequest = updateRequest;
	}
	
	public void run() {
		if(updateRequest!=null){
			UserContext userContext = updateRequest.getUserContext();
			if(userContext!=null){
				if(updateRequest.isUpdateSavedSearchesCache())
					updateSavedSearchesList();
			}
		}
	}

	private void updateSavedSearchesList() {
		UserContext userContext = updateRequest.getUserContext();
		String lock;
		// skip if an update for this user is already in progress
		synchronized (locks) {
			lock = locks.get(userContext.getUserName());
			if(lock!=null)
				return;
			
			lock = userContext.getUserName();
			locks.put(lock, lock);
		}

		// Without per-user saving, every user's list is fetched under this one fixed id.
		String id = "noSecurity";
		if(SearchHistoryManager.SAVE_SEARCHES_PER_USER)
			id = SearchHistoryManager.getUserId(userContext);				
			
		try {
		synchronized (lock) {
			SavedSearchManager instance = SavedSearchManager.getInstance();
			List<SavedSearch> savedSearchesList = instance.getSavedSearchesList(userContext, id, false, true, false);
			
			// A null list leaves the cached list and its timestamp as they were.
			if(savedSearchesList!=null){
				userContext.updateSavedSearchesList(savedSearchesList, instance.getSavedSearchesTimestamp());
			}
		}
		
		} finally {
		// Runs even if the fetch throws, so the user's entry is freed and later refreshes for that
		// user are not skipped forever.
		synchronized (locks) {
			locks.remove(lock);
		}
		}
	}

}
