/*
 * Refreshes a user context's cached saved-search list in the background, running only when the
 * request carries a context and asks for that refresh. The list and its timestamp come from the
 * SearchHistoryManager singleton. A static map of user names acts as a per-user guard, so a second
 * update for the same user that starts while one is already running returns at once instead of
 * waiting.
 */
package zalmerio.eye.site;

import java.util.HashMap;
import java.util.List;

import zalmerio.eye.search.SavedSearch;
import zalmerio.eye.search.SearchHistoryManager;

/**
 * Updates user context on the background.
 */
public class UserContextUpdater implements Runnable {
	
	/**
	 * List of currently locked resources.
	 */
	private static HashMap<String, String> locks = new HashMap<String, String>();
	
	/**
	 * Request to update user context.
	 */
	protected UserContextUpdateRequest updateRequest;

	/**
	 * Constructor.
	 * 
	 * @param updateRequest Update request.
	 */
	public UserContextUpdater(UserContextUpdateRequest updateRequest){
		this.updateRequest = updateRequest;
	}
	
	/**
	 * Run update.
	 */
	@Override
	public void run() {
		
		if(updateRequest != null){
			
			UserContext userContext = updateRequest.getUserContext();
			if(userContext != null){
				
				if(updateRequest.isUpdateSavedSearchesCache()){
					updateSavedSearchesList();
				}

			}
			
		}
		
	}

	/**
	 * Update saved searches list.
	 */
	private void updateSavedSearchesList() {
		
		UserContext userContext = updateRequest.getUserContext();
		
		String lock;
		
		// Checking and inserting under the map's monitor lets only one thread per user name pass;
		// any other thread returns without updating.
		synchronized(locks){
			lock = locks.get(userContext.getUserName());
			if(lock != null){
				return;
			}else{
				lock = userContext.getUserName();
				locks.put(lock, lock);
			}
		}

		// Unless searches are saved per user, every user shares this single id.
		String id = "noSecurity";
		
		if(SearchHistoryManager.SAVE_SEARCHES_PER_USER){
			id = SearchHistoryManager.getUserId(userContext);
		}
		
		try{
		synchronized(lock){
			
			SearchHistoryManager searchHistoryManager = SearchHistoryManager.getInstance();
			List<SavedSearch> savedSearchesList = searchHistoryManager.getSavedSearchesList(userContext, id, false,
					true, false);
			// A null list leaves the context's cached list and timestamp as they were.
			if(savedSearchesList != null){
				userContext.updateSavedSearchesList(savedSearchesList, 
					     searchHistoryManager.getSavedSearchesTimestamp());
			}
			
		}

		}finally{
		// Removing the entry in finally releases the user's guard even if the fetch throws, so
		// later updates for that user can run.
		synchronized(locks){
			locks.remove(lock);
		}		
		}
		
	}

}
