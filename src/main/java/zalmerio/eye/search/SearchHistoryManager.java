/*
 * Keeps two per-user stores of search data in memory and on disk: a history of executed search
 * terms with run counts and last-run times, and named saved searches, each held as a map from user
 * id to list and written as one serialized list per user under that user's environment folder. A
 * lazily created singleton loads both stores from disk when it is built, and the add, edit, delete
 * and clear operations rewrite or remove the affected user's file. Saved searches also feed a
 * cache of parsed query responses, refreshed in the background on a timer or after edits, which
 * the severity filter and query methods read. Most read methods hand out sorted copies, while the
 * by-id lookups return the stored objects themselves. In a cluster, checkForUpdate reloads both
 * stores when the watched files change.
 */
package zalmerio.eye.search;

import com.zalmerio.logcollection.system.LogCollectionPolicy;
import com.zalmerio.logcollection.system.LogCollectionSystemManager;
import com.zalmerio.logcollection.util.constants.Constants;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.LogInfo;
import zalmerio.eye.LogsManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.QueryFilter;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.search.common.SearchDataRequest;
import zalmerio.eye.security.WebSecurityManager;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.UserContextManager;
import zalmerio.eye.site.widgets.gadgets.GadgetsHelper;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.FileWatcher;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * Mutating and file methods synchronize on the instance, while readers such as
 * getSavedSearchesList and getComplementarySavedSearchesList read the maps without taking that
 * lock.
 */
public class SearchHistoryManager {

	protected Logger log = Logger.getLogger(SearchHistoryManager.class);

	/**
	 * Read once when the class loads; -1 lifts the cap in addSearchTerm, and any other value is
	 * the list size at which entries are evicted before a new term is added.
	 */
	public static final int MAX_SEARCH_HISTORY_PER_USER = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("zalmerio.eye.search.ui.maxSearchHistoryPerUser", 100);//max search history that a user can keep
	/**
	 * When false, every saved-search operation keys its list by DEFAULT_USER_ID, so all users
	 * share one pool and one file; when true, the key comes from getUserId.
	 */
	public static final boolean SAVE_SEARCHES_PER_USER = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("zalmerio.eye.search.ui.saveSearchesPerUser", false);//whether to save searches per user or save one common pool for all users
	/**
	 * File names are the user id after replaceSpecialCharectersFromUsername plus this suffix, and
	 * loading takes the part before the suffix as the map key.
	 */
	public static final String SEARCH_HISTORY_EXTENSION = "_search_history.ser";//extension for user search history file
	public static final String SAVED_SEARCHES_EXTENSION = "_saved_searches.ser";//extension for user saved search file

	/**
	 * Also the key of the shared saved-search pool and the owner of the file that
	 * savedSearchesWatcher tracks.
	 */
	public static final String DEFAULT_USER_ID = "noSecurity";//used if user id isn't available

	public static final String ACTION_ADD_SAVED_SEARCH = "add";
	public static final String ACTION_EDIT_SAVED_SEARCH = "edit";
	public static final String ACTION_DELETE_SAVED_SEARCH = "delete";

	/**
	 * generateSavedSearchId appends the current time in milliseconds to this prefix.
	 */
	public static final String SAVED_SEARCH_PREFIX = "XPLG_SAVED_SEARCH_";

	/**
	 * Singleton instance; getInstance0 replaces it wholesale when a background rebuild finishes
	 * without an intervening write.
	 */
	private static SearchHistoryManager current = null;

	// <userId,List<SearchHistory>>
	protected HashMap searchHistory = new HashMap();

	// <userId,List<SavedSearch>>
	protected HashMap savedSearches = new HashMap();

	/**
	 * Millisecond time of the last successful saved-search write or reload, -1 until the
	 * constructor finishes; user contexts compare their cached lists against it, and getInstance0
	 * uses it to detect writes during a rebuild.
	 */
	protected long savedSearchesTimestamp = -1;

	/**
	 * Maps saved-search id to the parse response of its search term; filled by
	 * updateSavedSearchSearchQueryParseResponse and read by getSeverityFilterCollections when
	 * caching is enabled.
	 */
	protected HashMap savedSearchIdToSearchQueryParseResponse = new HashMap();

	/**
	 * Count of in-flight bulk parse refreshes, guarded by updateThreadLock; at most two are
	 * admitted at a time.
	 */
	private int numberOfUpdatingThreads = 0;
	private Object updateThreadLock = new Object();
	/**
	 * Set at the start of each bulk refresh and compared with the automatic update interval in
	 * getSeverityFilterCollections; -1 makes the next check start a refresh.
	 */
	private long updateTimestamp = -1; //last saved search update timestamp

	/**
	 * Tracks only the shared-pool saved-search file of DEFAULT_USER_ID; checkForUpdate reloads all
	 * saved-search files when this watcher reports a change.
	 */
	protected FileWatcher savedSearchesWatcher = new FileWatcher(
			ZalmerioUtil.getUserEnvFolderForUsername(DEFAULT_USER_ID) + DEFAULT_USER_ID + SAVED_SEARCHES_EXTENSION
			); //for cluster
	/**
	 * Watches the whole user environment folder; the constructor narrows it to subfolders and
	 * history files.
	 */
	protected FileWatcher searchHistoryWatcher = new FileWatcher(ZalmerioUtil.getUserEnvFolder()); //for cluster


	/**
	 * Default construction queues the parse-cache refresh on the thread pool instead of running it
	 * here.
	 */
	private SearchHistoryManager() {
		this(false);
	}
	
	/**
	 * The flag goes to loadAllSavedSearches, so true makes the constructor return only after the
	 * parse cache has been rebuilt on the calling thread.
	 */
	private SearchHistoryManager(boolean synchronic) {
		searchHistoryWatcher.setIncludeSubDirs(true);
		searchHistoryWatcher.setFilter( new FileFilter() {
			@Override
			public boolean accept(File file) {
				// Directories must pass so the recursive watch can descend into the per-user
				// folders where history files live.
				return file.isDirectory() || file.getName().endsWith(SEARCH_HISTORY_EXTENSION);
			}
		});
		
		// History loads before saved searches, and the timestamp is stamped last so it is later
		// than both loads.
		loadAllSearchHistory();
		loadAllSavedSearches(synchronic);
		savedSearchesTimestamp = System.currentTimeMillis();
	}

	/**
	 * Double-checked creation under the class lock; the first caller pays for reading every user
	 * file from disk.
	 */
	public static SearchHistoryManager getInstance() {
		if (current == null) {
			synchronized (SearchHistoryManager.class) {
				if (current == null)
					current = new SearchHistoryManager();
			}
		}
		return current;
	}
	
	
	/**
	 * Builds a fresh manager on the shared pool and swaps it in only if the current instance's
	 * savedSearchesTimestamp did not change meanwhile, so a save that lands during the rebuild
	 * keeps the old instance and its newer data. Example: the timestamp reads 5000 before, a save
	 * moves it to 5200, the comparison fails and tmp is discarded.
	 */
	public static void getInstance0() {
		Configuration.generalCacheThreadPool.submit(new Runnable() {
			@Override
			public void run() {
				
				long timestamp = SearchHistoryManager.getInstance().getSavedSearchesTimestamp();
				SearchHistoryManager tmp = new SearchHistoryManager(true);
				if (timestamp == SearchHistoryManager.getInstance().getSavedSearchesTimestamp()) {
					synchronized (SearchHistoryManager.class) {
						current = tmp;
					}
				}
			}
		});
		
	}
	
	/**
	 * Clears all users search history
	 */
	public void clearAllSearchHistory() {
		// Iterates a copy of the key set, since clearSearchHistory removes entries from the map.
		Iterator it = new ArrayList(searchHistory.keySet()).iterator();
		// When the environment folder is missing nothing is cleared, neither files nor in-memory
		// entries.
		File searchHistoryFolder = new File(ZalmerioUtil.getUserEnvFolder());
		if (searchHistoryFolder.exists()) {
			String id = null;
			while (it.hasNext()) {
				id = (String) it.next();
				clearSearchHistory(searchHistoryFolder, id);
			}
		}
	}
	
	/**
	 * Clears user search history
	 */
	public synchronized void clearSearchHistory(String id) {
		File searchHistoryFolder = new File(ZalmerioUtil.getUserEnvFolder());
		clearSearchHistory(searchHistoryFolder, id);
	}
	
	/**
	 * Clears user search history
	 */
	public synchronized void clearSearchHistory(File searchHistoryFolder, String id) {
		// The in-memory entry goes first, so it is dropped even when no folder or file exists.
		searchHistory.remove(id);

		if (searchHistoryFolder.exists()) {
			// The per-user folder comes from the raw id while the file name uses the sanitized id,
			// the same path saveSearchHistory writes to.
			File searchHistoryCurrentFolder = new File(ZalmerioUtil.getUserEnvFolderForUsername(id));
			String fileName = ZalmerioUtil.replaceSpecialCharectersFromUsername(id) + SEARCH_HISTORY_EXTENSION;
			File searchHistoryFile = new File(searchHistoryCurrentFolder, fileName);
			if (searchHistoryFile.exists()) {
				if (!searchHistoryFile.delete())
					log.error("Failed to delte search history from " + searchHistoryFile);
			}
		}
	}

	/**
	 * Serializes all users search history
	 */
	protected void saveAllSearchHistory() {
		// Iterates the live key set; saveSearchHistory reads but does not add or remove keys.
		Iterator it = searchHistory.keySet().iterator();
		File searchHistoryFolder = new File(ZalmerioUtil.getUserEnvFolder());
		// The top folder acts only as a gate here; each user's own folder is created inside
		// saveSearchHistory.
		if (!searchHistoryFolder.exists()) {
			if (!searchHistoryFolder.mkdirs())
				log.error("Failed to create search history folder " + ZalmerioUtil.getUserEnvFolder());
		}
		if (searchHistoryFolder.exists()) {
			String id = null;
			while (it.hasNext()) {
				id = (String) it.next();
				saveSearchHistory(searchHistoryFolder, id);
			}
		}
	}

	/**
	 * Serializes user search history
	 */
	protected void saveSearchHistory(String id) {
		File searchHistoryFolder = new File(ZalmerioUtil.getUserEnvFolder());
		saveSearchHistory(searchHistoryFolder, id);
	}

	/**
	 * Serializes user search history
	 */
	protected synchronized void saveSearchHistory(File searchHistoryFolder, String id) {
		// Takes the stored list itself rather than a sorted copy, so the file keeps insertion
		// order; a missing or empty list writes nothing and leaves any older file on disk.
		List searchHistoryList = getSearchHistoryList(id, false);
		if (searchHistoryList != null && searchHistoryList.size() > 0) {
			File searchHistoryCurrentFolder = new File(ZalmerioUtil.getUserEnvFolderForUsername(id));
			String fileName = ZalmerioUtil.replaceSpecialCharectersFromUsername(id) + SEARCH_HISTORY_EXTENSION;
			File searchHistoryFile = new File(searchHistoryCurrentFolder, fileName);
			if (!searchHistoryCurrentFolder.exists()) {
				if (!searchHistoryCurrentFolder.mkdirs())
					log.error("Failed to create search history folder " + searchHistoryCurrentFolder);
			}
			if (searchHistoryCurrentFolder.exists()) {
				FileOutputStream fos = null;
				ObjectOutputStream oos = null;
				try {
					// FileOutputStream truncates the file, so each save replaces it with the whole
					// current list.
					fos = new FileOutputStream(searchHistoryFile);
					oos = new ObjectOutputStream(fos);
					oos.writeObject(searchHistoryList);
				} catch (Exception e) {
					log.error("Failed to save search history to " + searchHistoryFile, e);
				} finally {
					// Closing the object stream also closes the file stream beneath it; the file
					// stream is closed directly only when the object stream was never built.
					if (oos != null) {
						try {
							oos.close();
						} catch (IOException e) {
						}
					} else if (fos != null) {
						try {
							fos.close();
						} catch (IOException e) {
						}
					}
				}
			}
		}
	}

	/**
	 * Deserializes user search histories from files
	 */
	protected void loadAllSearchHistory() {
		File searchHistoryFolder = new File(ZalmerioUtil.getUserEnvFolder());
		if (searchHistoryFolder.exists()) {
			// Expects one level of per-user folders; plain files directly in the top folder are
			// passed over because listFiles on a file returns null.
			File[] searchHistoryFolders = searchHistoryFolder.listFiles();
			File searchHistoryCurrentFolder = null;
			for (int i = 0; searchHistoryFolders != null && i < searchHistoryFolders.length; i++) {
				searchHistoryCurrentFolder = searchHistoryFolders[i];
				File[] searchHistoryFiles = searchHistoryCurrentFolder.listFiles();
				if (searchHistoryFiles != null) {
					File searchHistoryFile = null;
					for (int j = 0; j < searchHistoryFiles.length; j++) {
						searchHistoryFile = searchHistoryFiles[j];
						if (searchHistoryFile.getName().endsWith(SEARCH_HISTORY_EXTENSION)) {
							loadSearchHistory(searchHistoryFile);
						}
					}
				}
			}
		}
	}

	/**
	 * Deserializes user search history
	 */
	protected synchronized void loadSearchHistory(File searchHistoryFile) {
		List searchHistoryList = null;
		FileInputStream fis = null;
		ObjectInputStream ois = null;
		if (searchHistoryFile.exists()) {
			try {
				String id = null;
				String fileName = searchHistoryFile.getName();
				// The key is the file-name prefix before the extension, which is the sanitized
				// name; a file a_b_search_history.ser is stored under a_b.
				int index = fileName.indexOf(SEARCH_HISTORY_EXTENSION);
				if (index > -1) {
					id = fileName.substring(0, index);
				}
				if (id != null) {
					fis = new FileInputStream(searchHistoryFile);
					ois = new ObjectInputStream(fis);
					// A readable file replaces any entry for that id; a file that fails to open,
					// deserialize or cast is logged and skipped, leaving other entries in place.
					searchHistoryList = (List) ois.readObject();
					// saved search history
					if (searchHistoryList != null)
						searchHistory.put(id, searchHistoryList);
				}
			} catch (Exception e) {
				log.error("Failed to load search history from " + searchHistoryFile, e);
			} finally {
				if (ois != null) {
					try {
						ois.close();
					} catch (IOException e) {
					}
				} else if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
					}
				}
			}
		}
	}

	public List getSearchHistoryList(UserContext userContext) {
		return getSearchHistoryList(userContext, true);
	}

	public List getSearchHistoryList(UserContext userContext, boolean createNew) {
		return getSearchHistoryList(getUserId(userContext), createNew);
	}

	public List getSearchHistoryList(String id) {
		return getSearchHistoryList(id, true);
	}

	/**
	 * With createNew true the result is a new list sorted by search term, so adding or removing
	 * entries leaves the store alone, though the SearchHistory objects in it are the stored ones;
	 * with false the stored list itself is returned. An unknown id gives null either way.
	 */
	public List getSearchHistoryList(String id, boolean createNew) {
		List searchHistoryList = (List) searchHistory.get(id);
		if (searchHistoryList != null && createNew) {
			List result = new ArrayList();
			result.addAll(searchHistoryList);
			Collections.sort(result, SearchHistory.searchHistorySearchTermComparator);
			searchHistoryList = result;
		}
		return searchHistoryList;
	}

	public List getSearchHistoryListByTimestamp(UserContext userContext) {
		return getSearchHistoryListByTimestamp(getUserId(userContext));
	}

	public List getSearchHistoryListByTimestamp(String id) {
		return getSearchHistoryListByTimestamp(id, true);
	}

	/**
	 * Returns a fresh list sorted by the timestamp comparator, or null when there is no history;
	 * createNew only decides whether an extra term-sorted copy is made first.
	 */
	public List getSearchHistoryListByTimestamp(String id, boolean createNew) {
		List searchHistoryList = getSearchHistoryList(id, createNew);
		List result = null;
		if (searchHistoryList != null && searchHistoryList.size() > 0) {
			result = new ArrayList();
			result.addAll(searchHistoryList);
			Collections.sort(result, SearchHistory.searchHistoryTimestampComparator);
		}
		return result;
	}

	public List getSearchHistoryListByExecutions(UserContext userContext) {
		return getSearchHistoryListByExecutions(getUserId(userContext));
	}

	/**
	 * Sorted by the executions comparator over a copy; null when the user has no history.
	 */
	public List getSearchHistoryListByExecutions(String id) {
		List searchHistoryList = getSearchHistoryList(id);
		List result = null;
		if (searchHistoryList != null && searchHistoryList.size() > 0) {
			result = new ArrayList();
			result.addAll(searchHistoryList);
			Collections.sort(result, SearchHistory.searchHistoryExecutionsComparator);
		}
		return result;
	}

	/**
	 * Null or empty lists are ignored, so this cannot clear a user, and nothing is written to
	 * disk.
	 */
	public synchronized void setSearchHistoryList(String id, List searchHistoryList) {
		if (searchHistoryList != null && searchHistoryList.size() > 0) {
			searchHistory.put(id, searchHistoryList);
		}
	}

	public void addSearchTerm(UserContext userContext, String searchTerm) {
		addSearchTerm(getUserId(userContext), searchTerm);
	}

    /**
     * Looks the term up with a probe SearchHistory carrying only the term, so a match depends on
     * SearchHistory.equals; a repeat updates the stored entry, a new term becomes a new entry, and
     * the user's file is rewritten on every call.
     */
    public synchronized void addSearchTerm(String id, String searchTerm) {
    	List searchHistoryList = (List)searchHistory.get(id);
    	if (searchHistoryList == null) {
    		searchHistoryList = new ArrayList();
    		searchHistory.put(id, searchHistoryList);
    	}
    	
    	SearchHistory tmp = new SearchHistory();
    	tmp.setSearchTerm(searchTerm);
    	int index = searchHistoryList.indexOf(tmp);
    	
    	if (index != -1) { //this search term exists
    		tmp = (SearchHistory)searchHistoryList.get(index);
    		tmp.setLastExecutionTimestamp(System.currentTimeMillis());
    		// Example: a term run twice before now reaches 3 executions with the current time as
    		// its last execution.
    		tmp.setNumberOfExecutions(tmp.getNumberOfExecutions() + 1);
    	} else { //this search term doesn't exist
    		//check if max search history numbr/user is reached
    		if (MAX_SEARCH_HISTORY_PER_USER != -1 && searchHistoryList.size() >= MAX_SEARCH_HISTORY_PER_USER) {
    			//remove search with oldest last execution timestamp and continue
    			List searchHistoryListByTimestamp = getSearchHistoryListByTimestamp(id, false);
    			if (searchHistoryListByTimestamp != null) {
    				SearchHistory searchHistory = null;
    				while (searchHistoryListByTimestamp.size() >= MAX_SEARCH_HISTORY_PER_USER) {
    					// Removes from the end of the sorted copy, which the comparator order
    					// makes the entry to drop; the object is then removed from the live list
    					// by equality.
    					searchHistory = (SearchHistory)searchHistoryListByTimestamp.remove(searchHistoryListByTimestamp.size() - 1);
    					searchHistoryList.remove(searchHistory);
    				}
    			}
    		}
    		// The new entry is stamped and counted before it is appended, so it is never picked as
    		// the oldest by a later eviction in the same call.
    		tmp.setLastExecutionTimestamp(System.currentTimeMillis());
    		tmp.setNumberOfExecutions(tmp.getNumberOfExecutions() + 1);
    		searchHistoryList.add(tmp);
    	}
    	//save to file
    	saveSearchHistory(id);
    }

	/**
	 * Clear all user saved searches settings
	 */
	public void clearAllSavedSearches() {
		// Iterates a copy of the key set, since clearSavedSearches removes keys from the map.
		Iterator it = new ArrayList(savedSearches.keySet()).iterator();
		// When the environment folder is missing nothing is cleared, neither files nor in-memory
		// entries.
		File savedSearchesFolder = new File(ZalmerioUtil.getUserEnvFolder());
		if (savedSearchesFolder.exists()) {
			String id = null;
			while (it.hasNext()) {
				id = (String) it.next();
				clearSavedSearches(savedSearchesFolder, id);
			}
		}
	}
	
	/**
	 * Clears user saved searches settings
	 */
	public synchronized void clearSavedSearches(String id) {
		File savedSearchesFolder = new File(ZalmerioUtil.getUserEnvFolder());
		clearSavedSearches(savedSearchesFolder, id);
	}
	
	/**
	 * Clears user saved searches settings
	 */
	public synchronized void clearSavedSearches(File savedSearchesFolder, String id) {
		// The in-memory list goes first, so it is dropped even when no file exists.
		savedSearches.remove(id);

		if (savedSearchesFolder.exists()) {
			File savedSearchesCurrentFolder = new File(ZalmerioUtil.getUserEnvFolderForUsername(id));
			String fileName = ZalmerioUtil.replaceSpecialCharectersFromUsername(id) + SAVED_SEARCHES_EXTENSION;
			File savedSearchesFile = new File(savedSearchesCurrentFolder, fileName);
			if (savedSearchesFile.exists()) {
				if (!savedSearchesFile.delete())
					log.error("Failed to delte saved saearches from " + savedSearchesFile);
			}
		}
	}

	/**
	 * Serialize all user saved searches settings
	 */
	protected void saveAllSavedSearches() {
		// Iterates the live key set; saveSavedSearches reads but does not add or remove keys.
		Iterator it = savedSearches.keySet().iterator();
		File savedSearchesFolder = new File(ZalmerioUtil.getUserEnvFolder());
		if (!savedSearchesFolder.exists()) {
			if (!savedSearchesFolder.mkdirs())
				log.error("Failed to create saved searches folder " + ZalmerioUtil.getUserEnvFolder());
		}
		if (savedSearchesFolder.exists()) {
			String id = null;
			while (it.hasNext()) {
				id = (String) it.next();
				saveSavedSearches(savedSearchesFolder, id);
			}
		}
	}

	/**
	 * Serializes user saved searches settings
	 */
	protected void saveSavedSearches(String id) {
		File savedSearchesFolder = new File(ZalmerioUtil.getUserEnvFolder());
		saveSavedSearches(savedSearchesFolder, id);
	}

	/**
	 * Serializes user saved searches settings
	 */
	protected synchronized void saveSavedSearches(File savedSearchesFolder, String id) {
		// Passing no context, no severity filter, no suffix and no cache yields name-sorted copies
		// of the stored entries, or a new empty list, never null; the file therefore holds copies
		// in name order.
		List savedSearchesList = getSavedSearchesList(null, id, false, false, false);
		// When the last saved search is deleted, an empty list is written over the old file.
		if (savedSearchesList != null) {
			File savedSearchesCurrentFolder = new File(ZalmerioUtil.getUserEnvFolderForUsername(id));
			String fileName = ZalmerioUtil.replaceSpecialCharectersFromUsername(id) + SAVED_SEARCHES_EXTENSION;
			File savedSearchesFile = new File(savedSearchesCurrentFolder, fileName);
			if (!savedSearchesCurrentFolder.exists()) {
				if (!savedSearchesCurrentFolder.mkdirs())
					log.error("Failed to create saved searches folder " + savedSearchesCurrentFolder);
			}
			if (savedSearchesCurrentFolder.exists()) {
				FileOutputStream fos = null;
				ObjectOutputStream oos = null;
				try {
					fos = new FileOutputStream(savedSearchesFile);
					oos = new ObjectOutputStream(fos);
					oos.writeObject(savedSearchesList);
					// The timestamp moves only after a successful write, which makes cached user
					// lists out of date and makes getInstance0 discard a rebuild in progress.
					savedSearchesTimestamp = System.currentTimeMillis();
				} catch (Exception e) {
					log.error("Failed to save saved searches to " + savedSearchesFile, e);
				} finally {
					if (oos != null) {
						try {
							oos.close();
						} catch (IOException e) {
						}
					} else if (fos != null) {
						try {
							fos.close();
						} catch (IOException e) {
						}
					}
				}
			}
		}
	}

	/**
	 * Deserializes user user saved searches from files
	 */
	protected void loadAllSavedSearches() {
		loadAllSavedSearches(false);
	}
	
	/**
	 * Deserializes user user saved searches from files
	 */
	protected void loadAllSavedSearches(boolean synchronic) {
		// Every file in each per-user folder goes to loadSavedSearches, which skips names without
		// the saved-search extension, so history files in the same folders are not read as saved
		// searches.
		File savedSearchesFolder = new File(ZalmerioUtil.getUserEnvFolder());
		if (savedSearchesFolder.exists()) {
			File[] savedSearchesFolders = savedSearchesFolder.listFiles();
			File savedSearchesCurrentFolder = null;
			for (int i = 0; savedSearchesFolders != null && i < savedSearchesFolders.length; i++) {
				savedSearchesCurrentFolder = savedSearchesFolders[i];
				File[] savedSearchesFiles = savedSearchesCurrentFolder.listFiles();
				File savedSearchesFile = null;
				for (int j = 0; savedSearchesFiles != null && j < savedSearchesFiles.length; j++) {
					savedSearchesFile = savedSearchesFiles[j];
					loadSavedSearches(savedSearchesFile);
				}
			}
			// Runs only when the top folder exists, with a null context; the flag picks a refresh
			// on this thread or a queued one.
			updateAllSavedSearchesSearchQueryParseResponse(null, synchronic);
		}
	}

	/**
	 * Deserializes user saved searches
	 */
	protected synchronized void loadSavedSearches(File savedSearchesFile) {
		List savedSearchesList = null;
		FileInputStream fis = null;
		ObjectInputStream ois = null;
		if (savedSearchesFile.exists()) {
			try {
				String id = null;
				String fileName = savedSearchesFile.getName();
				// The key is the file-name prefix before the saved-search extension; files without
				// that extension give a null id and are left unread.
				int index = fileName.indexOf(SAVED_SEARCHES_EXTENSION);
				if (index > -1) {
					id = fileName.substring(0, index);
				}
				if (id != null) {
					fis = new FileInputStream(savedSearchesFile);
					ois = new ObjectInputStream(fis);

					// saved searches
					savedSearchesList = (List) ois.readObject();
					if (savedSearchesList != null)
						savedSearches.put(id, savedSearchesList);
				}
			} catch (Exception e) {
				log.error("Failed to load saved searches from " + savedSearchesFile, e);
			} finally {
				if (ois != null) {
					try {
						ois.close();
					} catch (IOException e) {
					}
				} else if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
					}
				}
			}
		}
	}

	public void updateAllSavedSearchesSearchQueryParseResponse(UserContext userContext) {
		updateAllSavedSearchesSearchQueryParseResponse(userContext, false);
	}
	
	/**
	 * Returns at once when the parse cache is disabled by configuration. Up to two refreshes are
	 * admitted: the first runs directly, the second is told to wait first, and one arriving while
	 * two are counted is dropped. Example: counter 0 becomes 1 with no wait, counter 1 becomes 2
	 * with a wait, counter 2 returns immediately.
	 */
	public void updateAllSavedSearchesSearchQueryParseResponse(UserContext userContext, boolean synchronic) {
		boolean cacheSearchQueryParseResponse = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("savedSearches.cacheSearchQueryParseResponse", true);
		if (!cacheSearchQueryParseResponse)
			return;

        boolean shouldWait = false;
        synchronized(updateThreadLock) {
            if (numberOfUpdatingThreads > 1) {
                return;
            }
            numberOfUpdatingThreads++;
            shouldWait =  numberOfUpdatingThreads > 1;
        }

        // Runs on the caller's thread; both paths decrement the counter after the work, clamped at
        // zero, even when the refresh throws.
        if (synchronic) {
        	try {
				updateAllSavedSearchesSearchQueryParseResponse0(userContext, shouldWait);
			} catch (Exception e) {
				log.error("Failed to update all filters search query parse response", e);
			}
        	synchronized(updateThreadLock) {
                numberOfUpdatingThreads--;
                if (numberOfUpdatingThreads < 0) {
                    numberOfUpdatingThreads = 0;
                }
            }
        	
        } else {
			final UserContext finalUserContext = userContext;
			final boolean finalShouldWait = shouldWait;
			// The context and wait flag are captured in final copies for the pooled task.
			Configuration.generalCacheThreadPool.submit(new Runnable() {
				@Override
				public void run() {
					try {
						updateAllSavedSearchesSearchQueryParseResponse0(finalUserContext, finalShouldWait);
					} catch (Exception e) {
						log.error("Failed to update all filters search query parse response", e);
					}
					synchronized(updateThreadLock) {
						numberOfUpdatingThreads--;
						if (numberOfUpdatingThreads < 0) {
							numberOfUpdatingThreads = 0;
						}
					}
				}
			});
        }
	}
	
	/**
	 * Synchronized on the manager, so the wait below holds its monitor and every other
	 * synchronized method blocks for that interval, 10000 ms by default. The timestamp is set
	 * before the wait, so getSeverityFilterCollections treats a refresh as recent while it is
	 * still pending.
	 */
	protected synchronized void updateAllSavedSearchesSearchQueryParseResponse0(UserContext userContext, boolean shouldWait) {
		updateTimestamp = System.currentTimeMillis();
		if (shouldWait) {
            int waitInterval = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("savedSearches.updateWaitInterval", 10000);
            if (waitInterval > 0) {
                try {Thread.sleep(waitInterval);} catch (InterruptedException e) {}
            }
        }
		
		String id = DEFAULT_USER_ID;
		if (SAVE_SEARCHES_PER_USER)
			id = getUserId(userContext);
		// Reads severity-only searches with name suffixes straight from the store, ignoring any
		// cached user list.
		List severitySavedSearches = getSavedSearchesList(null, id, true, true, false);

		if (severitySavedSearches != null && severitySavedSearches.size() > 0) {
			// With no context or an empty include set every search is parsed; otherwise only those
			// the context reports visible.
			boolean isInContext = userContext != null && !userContext.isEmptyIncludeSet();
			SavedSearch savedSearch = null;
			for (int i = 0; i < severitySavedSearches.size(); i++) {
				savedSearch = (SavedSearch)severitySavedSearches.get(i);
				if (savedSearch != null && (!isInContext || userContext == null || userContext.isSavedSearchVisible(savedSearch))) {
					 updateSavedSearchSearchQueryParseResponse(savedSearch, userContext);
				}
			}
        }
		
	}
	
    /**
     * Empty terms and null responses leave any earlier cached response in place rather than
     * removing it.
     */
    protected synchronized void updateSavedSearchSearchQueryParseResponse(SavedSearch savedSearch, UserContext userContext) {
    	
    	if (savedSearch != null) {
	    	String searchQuery = savedSearch.getSearchTerm();
	    	if (searchQuery != null && searchQuery.length() > 0) {
		    	SearchQueryParseResponse response = SearchUtil.getSearchQueryParseResponse(userContext, searchQuery);
		    	if (response != null) {
		    		savedSearchIdToSearchQueryParseResponse.put(savedSearch.getId(), response);
		    	}
	    	}
    	}
    }

	public long getSavedSearchesTimestamp() {
		return savedSearchesTimestamp;
	}

	/**
	 * Resolves the pool key, then returns suffixed, visibility-checked copies through the
	 * overloads below.
	 */
	public List getSavedSearchesList(UserContext userContext) {
		String id = DEFAULT_USER_ID;
		if (SAVE_SEARCHES_PER_USER)
			id = getUserId(userContext);
		return getSavedSearchesList(userContext, id);
	}

	public List getSavedSearchesList(UserContext userContext, String id) {
		return getSavedSearchesList(userContext, id, false);
	}

	public List getSavedSearchesList(UserContext userContext, String id, boolean severityOnly) {
		return getSavedSearchesList(userContext, id, severityOnly, true);
	}
	
	
	/**
	 * If there are 2 saved searches with the same name (in different scope/visibility), a visibility suffix
	 * is appended to the name.
	 * 
	 * Returns copies of the saved searches.
	 */
	
	@SuppressWarnings("unchecked")
	public List getSavedSearchesList(UserContext userContext, String id, boolean severityOnly, boolean appendSuffix) {
		return getSavedSearchesList(userContext, id, severityOnly, appendSuffix, true);
	}

	/**
	 * With security on, a context and cache allowed, the context's list is used if it is current
	 * for savedSearchesTimestamp; otherwise the stored list for id. Either list is copied entry by
	 * entry into new SavedSearch objects and sorted by name, so renames below do not touch the
	 * store. Stored lists then pass validation, severity and duplicate-name steps, which a cached
	 * list skips because updateSavedSearchesCache built it through this method.
	 */
	public List<SavedSearch> getSavedSearchesList(UserContext userContext, String id, boolean severityOnly, boolean appendSuffix, boolean allowUseCache) {
		boolean isSecurityEnabled = WebSecurityManager.getInstance().isSecurityEnabled();
		boolean isFromUserContext = false;
		List<SavedSearch> savedSearchesList = null;
		if (isSecurityEnabled && userContext != null && allowUseCache) {
			savedSearchesList = userContext.getSavedSearchesList(savedSearchesTimestamp);//if up-to-date
			if (savedSearchesList != null)
				isFromUserContext = true;
		}
		
		if (!isFromUserContext) {
			savedSearchesList = (List)savedSearches.get(id);
		}
		if (savedSearchesList != null && savedSearchesList.size() > 0) {
			List<SavedSearch> result = new ArrayList();
			SavedSearch old = null, tmp = null;
			for (int i=0; i<savedSearchesList.size(); i++) {
				old = savedSearchesList.get(i);
				// With security off or no context every entry passes; a cached list was already
				// filtered when it was built.
				if (!isSecurityEnabled || isFromUserContext || userContext == null || userContext.isSavedSearchVisible(old)) {//saved search visibility validation
					tmp = new SavedSearch(old);
					result.add(tmp);
				}
			}
			Collections.sort(result, SavedSearch.savedSearchNameComparator);
			savedSearchesList = result;
		}
		// Callers always get a list, empty when nothing is stored or visible.
		if (savedSearchesList == null)
			savedSearchesList = new ArrayList();
		
		
		if (!isFromUserContext) {
			boolean validateSavedSearches = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("savedSearches.validateSavedSearches", true);
			
			// Validation applies only to non-admin users of a secured site whose module member
			// permissions are in use, and only while the validateSavedSearches property is on,
			// which it is by default.
			if (isSecurityEnabled && validateSavedSearches && userContext != null && !userContext.isAdmin() && SiteManagment.getInstance().isModuleMembersPermissionsUsed(userContext)) {
				HashSet visibilityUnits = new HashSet();
				if (userContext != null) {
					if (userContext.getUser() != null && userContext.getUser().getUser() != null) {
						if (userContext.getUser().getUser().getName() != null && userContext.getUser().getUser().getName().length() > 0) {
							String userName = userContext.getUser().getUser().getName();
							// The only visibility unit built here is the user's own, written
							// User-<name>; a user with no name gets none, and the visibility check
							// further down is skipped.
							visibilityUnits.add("User" + "-" + userName);
						}
					}
				}
				
				if (savedSearchesList.size() > 0) {
					boolean logsPermissionsUsed = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("zalmerio.eye.security.logsPermissionsUsed", true);
					
					SavedSearch savedSearch = null;
					// Walks backwards so that remove(i) never shifts an entry that has not been
					// checked yet.
					for (int i=savedSearchesList.size() - 1; i>=0; i--) {
						savedSearch = savedSearchesList.get(i);
						String searchTerm = savedSearch.getSearchTerm();
						String errorMessage = null;
						SearchQueryParseResponse response = null; 
						// With log permissions in use, the term is parsed for this user's context
						// and any error message drops the search.
						if (logsPermissionsUsed) {
							response = SearchUtil.getSearchQueryParseResponse(userContext, searchTerm);
							errorMessage = response.getErrorMessage(); //log permissions
						}
						if (errorMessage != null && errorMessage.length() > 0) {
							savedSearchesList.remove(i);
						} else {
							if (visibilityUnits.size() > 0) {
								String visibility = savedSearch.getVisibility();
								if (visibility != null && visibility.length() > 0) {
									boolean found = false;
									// Each unit of the visibility string is cut at its separator
									// and the part before it compared with the user's units; a
									// search with empty visibility stays, one whose units never
									// match is removed. Example: a unit with id User-ann keeps the
									// search for user ann.
									String[] visibilityArr = visibility.split("VISIBILITY_UNITS_SEPARATOR");
									String currentVisibilityUnit = null;
									String currentVisibilityUnitId = null;
									
									for (int j=0; j<visibilityArr.length; j++) {
										currentVisibilityUnit = visibilityArr[j];
										int index = currentVisibilityUnit.indexOf("VISIBILITY_SEPARATOR");
										if (index == -1) {
											currentVisibilityUnitId = currentVisibilityUnit;
										} else {
											currentVisibilityUnitId = currentVisibilityUnit.substring(0, index);
										}
										if (visibilityUnits.contains(currentVisibilityUnitId)) {
											found = true;
											break;
										}
									}
									if (!found)
										savedSearchesList.remove(i);
								}
							}
						}
					}
				}
			}
			
			// Keeps only searches that report def units, the kind the severity methods of this
			// class request.
			if (severityOnly && savedSearchesList.size() > 0) {
				for (int i=savedSearchesList.size() - 1; i>=0; i--) {
					SavedSearch savedSearch = savedSearchesList.get(i);
					if (!savedSearch.haveDefUnits()) {
						savedSearchesList.remove(i);
					}
				}
			}
			
			// Two passes: count each name, then rename every search whose name occurs more than
			// once. Example: two searches named Errors with different visibility both get origName
			// Errors and become Errors plus a space and their visibility suffix, while a unique
			// name is left alone. Runs only with security on and appendSuffix set.
			if (isSecurityEnabled && savedSearchesList.size() > 0 && appendSuffix) { //get suffixes for saved searches with the same name
				HashMap searchNameToCount = new HashMap(); //key: name, value: number of times this name appears
				SavedSearch savedSearch = null;
				String savedSearchName = null;
				Integer countInteger = null;
				int count = 0;
				for (int i=0; i<savedSearchesList.size(); i++) {
					savedSearch = savedSearchesList.get(i);
					savedSearchName = savedSearch.getName();
					countInteger = (Integer)searchNameToCount.get(savedSearchName);
					count = 0;
					if (countInteger != null)
						count = countInteger.intValue();
					count++;
					searchNameToCount.put(savedSearchName, new Integer(count));
				}
				Iterator it = searchNameToCount.entrySet().iterator();
				Map.Entry entry = null;
				HashSet duplicareSearchNames = new HashSet();
				while (it.hasNext()) {
					entry = (Map.Entry)it.next();
					savedSearchName = (String)entry.getKey();
					countInteger = (Integer)entry.getValue();
					if (countInteger.intValue() > 1) {//need to append suffix later to appear with other name
						duplicareSearchNames.add(savedSearchName);
					}
				}
				for (int i=0; i<savedSearchesList.size(); i++) {
					savedSearch = savedSearchesList.get(i);
					savedSearchName = savedSearch.getName();
					if (duplicareSearchNames.contains(savedSearchName)) {
						savedSearch.setOrigName(savedSearchName);
						String visibility = savedSearch.getVisibility();
						String visibilitySuffix = SavedSearch.getSavedSearchSuffix(visibility);
						// An empty suffix leaves the name unchanged, though origName has already
						// been set.
						if (visibilitySuffix != null && visibilitySuffix.length() > 0) {
							savedSearchName += " " + visibilitySuffix;
						}
						savedSearch.setName(savedSearchName);
					}
				}
			}
		}
		
		return savedSearchesList;
	}

	/**
	 * Saved searches that are not in the user's saved searches list
	 */
	public List getComplementarySavedSearchesList(UserContext userContext) {
    	// Collects the ids visible to the user, then returns every stored search across all pools
    	// whose id is not among them; the entries are the stored objects, not copies.
    	List userSavedSearchesList = getSavedSearchesList(userContext);
    	HashSet userSavedSearches = null;
    	if (userSavedSearchesList != null && userSavedSearchesList.size() > 0) {
    		userSavedSearches = new HashSet();
    		for (int i=0; i<userSavedSearchesList.size(); i++) {
    			userSavedSearches.add(((SavedSearch)userSavedSearchesList.get(i)).getId());
    		}
    	}
    	
    	List list = new ArrayList();
    	Iterator it = savedSearches.values().iterator();
    	// From here the name savedSearches means this local list, not the field; the iterator was
    	// already taken from the field's values.
    	List savedSearches = null;
    	SavedSearch savedSearch = null;
    	while (it.hasNext()) {
    		savedSearches = (List)it.next();
    		if (savedSearches != null && savedSearches.size() > 0) {
    			for (int i=0; i<savedSearches.size(); i++) {
    				savedSearch = (SavedSearch)savedSearches.get(i);
    				if (userSavedSearches == null || !userSavedSearches.contains(savedSearch.getId())) {//don't have
    					list.add(savedSearch);
    				}
    			}
    		}
    	}
    	return list;
    	
    }
	
	/**
	 * Null or empty lists are ignored, so this cannot clear a pool, and nothing is written to
	 * disk.
	 */
	public synchronized void setSavedSearchesList(String id, List savedSearchesList) {
		if (savedSearchesList != null && savedSearchesList.size() > 0) {
			savedSearches.put(id, savedSearchesList);
		}
	}

	/**
	 * Audits first, then stores under the resolved key, then binds the new id in the metadata
	 * manager when a context is present.
	 */
	public void addSavedSearch(UserContext userContext, SavedSearch savedSearch) {
		AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, userContext, "CHANGE", "add saved search", "SAVED_SEARCH", "add saved search " + savedSearch.getName() + ": " + savedSearch);
		String id = DEFAULT_USER_ID;
		if (SAVE_SEARCHES_PER_USER)
			id = getUserId(userContext);
		addSavedSearch(id, savedSearch, userContext);
		
		if (userContext != null) { 
			//adds a new bind of Saved Search 
			MetaDataManager mdMgr = SiteManagment.getInstance().getMetaDataMgr(); 
			mdMgr.addXplgObjMetaData("SavedSearches",savedSearch.getId(),userContext,true,true); 
		} 
	}

	/**
	 * The file is rewritten and the user cache rebuilt only when contains finds no equal entry;
	 * the parse response is recomputed in either case.
	 */
	protected synchronized void addSavedSearch(String id, SavedSearch savedSearch, UserContext userContext) {
		List savedSearchesList = (List) savedSearches.get(id);
		if (savedSearchesList == null) {
			savedSearchesList = new ArrayList();
			savedSearches.put(id, savedSearchesList);
		}
		if (!savedSearchesList.contains(savedSearch)) {
			savedSearchesList.add(savedSearch);
			// save to file
			saveSavedSearches(id);

			updateSavedSearchesCache(id, userContext);
		}
		updateSavedSearchSearchQueryParseResponse(savedSearch, userContext);
	}
	
	

	/**
	 * Runs for non-admin users unless the ignore property is set. The timestamp is read after the
	 * preceding save has moved it, and the list is rebuilt with caching off so the outdated cache
	 * cannot feed itself; the context then holds this list as current for that timestamp.
	 */
	protected void updateSavedSearchesCache(String id, UserContext userContext) {
		if (userContext != null && userContext.getUser() != null && !userContext.getUser().isAdmin()) {
			boolean ignoreSavedSearchesInUserEnvironment = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("savedSearches.ignoreSavedSearchesInUserEnvironment", false);
			if (!ignoreSavedSearchesInUserEnvironment) {
				long timestamp = savedSearchesTimestamp;
				// update cache of saved searches
				List savedSearchesList = getSavedSearchesList(userContext, id, false, true, false);
				userContext.updateSavedSearchesList(savedSearchesList, timestamp);//update cache of saved searches
			}
		}
	} 
	

	public void editSavedSearch(UserContext userContext, SavedSearch savedSearch) {
		AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, userContext, "CHANGE", "edit saved search", "SAVED_SEARCH", "edit saved search " + savedSearch.getName() + ": " + savedSearch);
		String id = DEFAULT_USER_ID;
		if (SAVE_SEARCHES_PER_USER)
			id = getUserId(userContext);
		editSavedSearch(userContext, id, savedSearch);
	}

	/**
	 * getSavedSearchById returns the stored object, so the setters below change the entry in place
	 * and the save writes the change; an unknown id does nothing at all.
	 */
	protected synchronized void editSavedSearch(UserContext userContext, String id, SavedSearch newSavedSearch) {
		SavedSearch oldSavedSearch = getSavedSearchById(userContext, id, newSavedSearch.getId());
		if (oldSavedSearch != null) {
			oldSavedSearch.setName(newSavedSearch.getName());
			oldSavedSearch.setSearchTerm(newSavedSearch.getSearchTerm());
			oldSavedSearch.setDescription(newSavedSearch.getDescription());
			oldSavedSearch.setFixedInterval(newSavedSearch.getFixedInterval());
			oldSavedSearch.setTimeFilter(newSavedSearch.getTimeFilter());
			oldSavedSearch.setDefUnits(newSavedSearch.getDefUnitsMap());
		
			
			// Visibility is copied only when one side is empty. Example: old User-ann with new
			// empty clears it, old empty with new User-ann sets it, and both set keeps the old
			// value.
			if (newSavedSearch.getVisibility() == null || newSavedSearch.getVisibility().length() == 0 ||
				oldSavedSearch.getVisibility() == null || oldSavedSearch.getVisibility().length() == 0) {
				oldSavedSearch.setVisibility(newSavedSearch.getVisibility());
			}
			// save to file
			saveSavedSearches(id);

			updateSavedSearchesCache(id, userContext);
			updateSavedSearchSearchQueryParseResponse(oldSavedSearch, userContext);
		}
	}

	/**
	 * Unlike add and edit, auditing happens inside the locked method and only when the search
	 * exists.
	 */
	public void deleteSavedSearch(UserContext userContext, String savedSearchId) {
		String id = DEFAULT_USER_ID;
		if (SAVE_SEARCHES_PER_USER)
			id = getUserId(userContext);
		deleteSavedSearch(userContext, id, savedSearchId);
	}

	protected synchronized void deleteSavedSearch(UserContext userContext, String id, String savedSearchId) {
		// Found in the raw stored list, so the remove below matches that same object.
		SavedSearch savedSearch = getSavedSearchById(userContext, id, savedSearchId);
		if (savedSearch != null) {
			List savedSearchesList = (List) savedSearches.get(id);
			if (savedSearchesList != null) {
				AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, userContext, "CHANGE", "remove saved search", "SAVED_SEARCH", "remove saved search " + savedSearch.getName() + ": " + savedSearch);
				savedSearchesList.remove(savedSearch);

				// After the emptied id is dropped, saveSavedSearches writes an empty list over the
				// old file.
				if (savedSearchesList.size() == 0) {
					savedSearches.remove(id);
				}

				// save to file
				saveSavedSearches(id);

				updateSavedSearchesCache(id, userContext);
				
				// Dropping the cached parse response means getSeverityFilterCollections no longer
				// finds one for this id.
				savedSearchIdToSearchQueryParseResponse.remove(savedSearchId);
				
				if (userContext != null) { 
					//removes a bind of Saved Search 
					MetaDataManager mdMgr = SiteManagment.getInstance().getMetaDataMgr(); 
					mdMgr.removeXplgObjectMetaData("SavedSearches",savedSearchId,userContext,true); 
				} 
			}
		}
	}

	/**
	 * Defaults to exact matching.
	 */
	public SavedSearch getSavedSearch(UserContext userContext, String savedSearchId, String searchName) {
		return getSavedSearch(userContext, savedSearchId, searchName, true);
	}
	
	
	public SavedSearch getSavedSearch(UserContext userContext, String savedSearchId, String searchName, boolean exactMatch) {
		String id = DEFAULT_USER_ID;
		if (SAVE_SEARCHES_PER_USER)
			id = getUserId(userContext);
		return getSavedSearch(userContext, id, savedSearchId, searchName, exactMatch);
	}

	public SavedSearch getSavedSearch(UserContext userContext, String id, String savedSearchId, String searchName) {
		return getSavedSearch(userContext, id, savedSearchId, searchName, true);
	}
	
	
	/**
	 * searchName must not be null since it is lowercased for every entry. The exact pass matches
	 * by id, or case-insensitively by name or by id text. Names may carry visibility suffixes
	 * because the list comes with appendSuffix on, and the result is a copy from
	 * getSavedSearchesList.
	 */
	public SavedSearch getSavedSearch(UserContext userContext, String id, String savedSearchId, String searchName, boolean exactMatch) {
		SavedSearch savedSearch = null;
		List savedSearchesList = getSavedSearchesList(userContext, id);
		if (savedSearchesList != null && savedSearchesList.size() > 0) {
			for (int i = 0; i < savedSearchesList.size(); i++) {
				savedSearch = (SavedSearch) savedSearchesList.get(i);
				if (savedSearch != null) {
					if ((savedSearchId != null && savedSearchId.equals(savedSearch.getId())) || searchName.toLowerCase().equals(savedSearch.getName().toLowerCase()) ||
							searchName.toLowerCase().equals(savedSearch.getId().toLowerCase())) //suffix is possible, add or search
						break;
					savedSearch = null;
				}
			}
			
			// Loose pass, only when exact matching is off and nothing matched: the given id or
			// name may also start with a stored id or name, so text typed after a search name
			// still finds it. The first match in name order wins.
			if (savedSearch == null && !exactMatch) {
				for (int i = 0; i < savedSearchesList.size(); i++) {
					savedSearch = (SavedSearch) savedSearchesList.get(i);
					if (savedSearch != null) {
						if ((savedSearchId != null && (savedSearchId.equals(savedSearch.getId()) || savedSearchId.startsWith(savedSearch.getId()))) || 
							searchName.toLowerCase().equals(savedSearch.getName().toLowerCase()) || 
							searchName.toLowerCase().startsWith(savedSearch.getName().toLowerCase()) ||
							searchName.toLowerCase().equals(savedSearch.getId().toLowerCase()) ||
							searchName.toLowerCase().startsWith(savedSearch.getId().toLowerCase())) //suffix is possible, add or search
							break;
						savedSearch = null;
					}
				}
			}
		}
		
		// For loose lookups the result is a further copy whose term gets the text after the
		// matched id or name appended. Example: name errors, term level=ERROR and searchName
		// errors host=a give index 0, value errors and term level=ERROR host=a. The suffix comes
		// from the lowercased searchName, and nothing is appended when neither id nor name appears
		// in it.
		if (savedSearch != null && !exactMatch) {//predictions of search terms features with saved searches
			SavedSearch savedSearchResult = new SavedSearch(savedSearch);
			String value = "";
			int index = searchName.indexOf(savedSearch.getId());
			if (index == -1) {
				index = searchName.toLowerCase().indexOf(savedSearch.getName().toLowerCase());
				if (index != -1)
					value = savedSearch.getName();
			} else {
				value = savedSearch.getId();
			}
			if (index != -1) {
				String suffix = searchName.toLowerCase().substring(index + value.length());
				savedSearchResult.setSearchTerm(savedSearchResult.getSearchTerm() + suffix); //concatenate suffix
			}
			savedSearch = savedSearchResult;
		}
		return savedSearch;
	}
	
	/**
	 * Returns the stored object with no visibility check, so changing it changes the manager's
	 * state.
	 */
	public synchronized SavedSearch getSavedSearchById(UserContext userContext, String savedSearchId) {
		String id = DEFAULT_USER_ID;
		if (SAVE_SEARCHES_PER_USER)
			id = getUserId(userContext);
		return getSavedSearchById(userContext, id, savedSearchId);
	}

	/**
	 * Exact, case-sensitive id match in the raw stored list; null when the key has no list or no
	 * entry matches.
	 */
	public synchronized SavedSearch getSavedSearchById(UserContext userContext, String id, String savedSearchId) {
		SavedSearch result = null;
		List savedSearchesList = (List) savedSearches.get(id);
		if (savedSearchesList != null && savedSearchesList.size() > 0) {
			SavedSearch savedSearch = null;
			for (int i = 0; i < savedSearchesList.size(); i++) {
				savedSearch = (SavedSearch) savedSearchesList.get(i);
				if (savedSearch.getId().equals(savedSearchId)) {
					result = savedSearch;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Falls back to DEFAULT_USER_ID for a null context, missing user objects or an empty name.
	 */
	public static String getUserId(UserContext userContext) {
		String id = DEFAULT_USER_ID;
		if (userContext != null) {
			if (userContext.getUser() != null && userContext.getUser().getUser() != null) {
				id = userContext.getUser().getUser().getName();
				if (id == null || id.length() == 0)
					id = DEFAULT_USER_ID;
			}
		}
		return id;
	}

	/**
	 * Ids differ only by the millisecond of creation.
	 */
	public static String generateSavedSearchId() {
		return SAVED_SEARCH_PREFIX + System.currentTimeMillis();
	}

	public List getSavedSearchesByName(UserContext userContext, String name) {
		return getSavedSearchesByName(userContext, name, false);
	}

	@SuppressWarnings("unchecked")
	public List getSavedSearchesByName(UserContext userContext, String name, boolean appendSuffix) {
		List result = new ArrayList();
		String id = DEFAULT_USER_ID;
		if (SAVE_SEARCHES_PER_USER)
			id = getUserId(userContext);

		SavedSearch savedSearch = null;
		List savedSearchesList = this.getSavedSearchesList(userContext, id, false, appendSuffix);
		if (savedSearchesList != null && savedSearchesList.size() > 0) {
			for (int i = 0; i < savedSearchesList.size(); i++) {
				savedSearch = (SavedSearch) savedSearchesList.get(i);
                if (name.equals(savedSearch.getName()))
                    result.add(savedSearch);
			}
		}
		return result;
	}
	
	/**
	 * With -1 the age test in getSeverityFilterCollections always passes, so its next call starts
	 * a refresh.
	 */
	public void resetUpdateSavedSearchesSearchParseResponseTimestamp() {
		 updateTimestamp = -1;
	}

	
	public FilterCollection[] getSeverityFilterCollections(UserContext userContext, String logId, RecordMask recordMask) {

		// Starts an asynchronous refresh when the last one began longer ago than the interval,
		// 300000 ms by default; zero or less turns this off. This call does not wait for it and
		// reads whatever is cached now.
		long automaticUpdateInterval = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("savedSearches.automaticUpdateInterval", 1000 * 60 * 5);//5 minutes
		if (automaticUpdateInterval > 0 && System.currentTimeMillis() - updateTimestamp > automaticUpdateInterval) {
			updateAllSavedSearchesSearchQueryParseResponse(userContext);
		}
		
		FilterCollection[] filterCollections = null;
		String id = DEFAULT_USER_ID;
		if (SAVE_SEARCHES_PER_USER)
			id = getUserId(userContext);
		// Uses the stored severity list with no context filter, so every severity search of the
		// pool applies whoever asks.
		List severitySavedSearches = getSavedSearchesList(null, id, true, true, false);

		if (severitySavedSearches != null && severitySavedSearches.size() > 0) {

			List filterCollectionsList = new ArrayList();

			SavedSearch savedSearch = null;
			String searchQuery = null;
			String currentSearchQuery = null;
			SearchQueryParseResponse response = null;
			HashMap sourcesToQueries = null;
			String allQuery = null;
			boolean found = false;
			FilterCollection fc = null;
			QueryFilter queryFilter = null;

			for (int i = 0; i < severitySavedSearches.size(); i++) {
				savedSearch = (SavedSearch) severitySavedSearches.get(i);

				searchQuery = savedSearch.getSearchTerm();
				if (searchQuery != null && searchQuery.length() > 0) {
					
					boolean cacheSearchQueryParseResponse = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("savedSearches.cacheSearchQueryParseResponse", true);
					
					response = null;
					// With caching on, only the cache is read, and a miss is logged and produces
					// no filter; with it off the term is parsed for this context on every call.
					if (cacheSearchQueryParseResponse) {
						response = (SearchQueryParseResponse)savedSearchIdToSearchQueryParseResponse.get(savedSearch.getId());
						if (response == null)
							log.error("Saved search parse response doesn't exist in cache although it should be, id="+savedSearch.getId()+", name="+savedSearch.getName()+", query="+savedSearch.getSearchTerm());
							
					} else { 
						response = SearchUtil.getSearchQueryParseResponse(userContext, searchQuery);
					}
					

					currentSearchQuery = null;
					// Picks the query for this log: a response with neither per-source queries nor
					// an all-query means the raw term, otherwise the entry for logId with the
					// all-query as fallback. Example: sources {log1: level=ERROR} with all-query x
					// give x for log2 and level=ERROR for log1. A response with an error message
					// yields no filter.
					if (response != null && (response.getErrorMessage() == null || response.getErrorMessage().length() == 0) ) {
						found = false;
						sourcesToQueries = response.getSourcesToQueries();
						allQuery = response.getAllQuery();
						if (sourcesToQueries == null && allQuery == null) {
							currentSearchQuery = searchQuery;
						} else {
							if (sourcesToQueries != null && sourcesToQueries.size() > 0) {
								currentSearchQuery = (String) sourcesToQueries.get(logId);
								if (currentSearchQuery != null && currentSearchQuery.length() > 0)
									found = true;
							}
							if (!found && allQuery != null && allQuery.length() > 0) {
								currentSearchQuery = allQuery;
							}
						}
					}
					
					// Each usable query becomes one FilterCollection named after the saved search,
					// carrying its def units and a single QueryFilter bound to the given record
					// mask.
					if (currentSearchQuery != null && currentSearchQuery.length() != 0) {
						fc = new FilterCollection();
						fc.setId(savedSearch.getId());
						fc.setName(savedSearch.getName()); 
						fc.setDefUnits(savedSearch.getDefUnitsMap());
						queryFilter = new QueryFilter(currentSearchQuery, recordMask);
						fc.addFilter(queryFilter);
						filterCollectionsList.add(fc);
					}
				}
			}
			// Returns null rather than an empty array when no search yields a query.
			if (filterCollectionsList.size() > 0) {
				filterCollections = (FilterCollection[]) filterCollectionsList.toArray(new FilterCollection[filterCollectionsList.size()]);
			}
		}
		return filterCollections;
	}
	
	
	public String getSeveritySearchQuery(UserContext userContext, String logId, RecordMask recordMask) {
		return getSeveritySearchQuery(userContext, logId, recordMask, null);
	}
	
	
	/**
	 * Joins the per-log query of each severity search with AND, or only the one whose id is
	 * savedSearchId when given. Example: queries a and b give a AND b, and no query at all gives
	 * null.
	 */
	public String getSeveritySearchQuery(UserContext userContext, String logId, RecordMask recordMask, String savedSearchId) {
		StringBuffer sb = new StringBuffer();
		String id = DEFAULT_USER_ID;
		if (SAVE_SEARCHES_PER_USER)
			id = getUserId(userContext);
		List severitySavedSearches = getSavedSearchesList(null, id, true, true, false);

		if (severitySavedSearches != null && severitySavedSearches.size() > 0) {
			SavedSearch savedSearch = null;
			String searchQuery = null;
			String currentSearchQuery = null;
			SearchQueryParseResponse response = null;
			HashMap sourcesToQueries = null;
			String allQuery = null;
			boolean found = false;
			for (int i = 0; i < severitySavedSearches.size(); i++) {
				savedSearch = (SavedSearch)severitySavedSearches.get(i);
				if (savedSearchId != null && !savedSearchId.equals(savedSearch.getId()))
					continue;
				
				searchQuery = savedSearch.getSearchTerm();
				if (searchQuery != null && searchQuery.length() > 0) {
					
					// Parses live on each call rather than reading the cache, and a response with
					// an error message is not rejected here.
					response = SearchUtil.getSearchQueryParseResponse(userContext, searchQuery);
					if (response != null) {
						currentSearchQuery =null;
						found = false;
						sourcesToQueries = response.getSourcesToQueries();
						allQuery = response.getAllQuery();
						if (sourcesToQueries == null && allQuery == null) {
							currentSearchQuery = searchQuery;
						} else {
							if (sourcesToQueries != null && sourcesToQueries.size() > 0) {
								currentSearchQuery = (String)sourcesToQueries.get(logId);
								if (currentSearchQuery != null && currentSearchQuery.length() > 0)
									found = true;
							}
							if (!found && allQuery != null && allQuery.length() > 0) {
								currentSearchQuery = allQuery;
							} 
						}
					}
					
					if (currentSearchQuery != null) {
						if (sb.length() > 0)
							sb.append(" AND ");
						
						sb.append(currentSearchQuery);
					}
					
				}
			}
			if (sb.length() > 0) {
				return sb.toString();
			}
		}
		return null;
	}
	
	
	
	
	/**
	 * Acts only in a cluster: a change to the shared saved-search file reloads every saved-search
	 * file and restamps the timestamp, and a change under the environment folder reloads all
	 * history. Each file's list is put over the in-memory entry, so ids without a file keep their
	 * entries.
	 */
	public synchronized void checkForUpdate() {
		if (Configuration.getInstance().isCluster()) {
			if (savedSearchesWatcher.isFileChanged(true)) { //load all cache
				loadAllSavedSearches();
				savedSearchesTimestamp = System.currentTimeMillis();
			}
			if (searchHistoryWatcher.isFileChanged(true)) {
				loadAllSearchHistory();
			}
		}
	}
	
	/**
	 * Turns every stored saved search of every pool into a global-cache data request run under the
	 * context found for the pool key, or returns an empty list when the global cache property is
	 * off. The map is copied shallowly first so iteration does not see keys added meanwhile; an
	 * exception ends the loop and returns what was built so far.
	 */
	public List<SearchDataRequest> getAllSavedSearchAsDataRequest() {
		ArrayList<SearchDataRequest> result = new ArrayList<SearchDataRequest>();
		if (!Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("savedSearch.globalCache.enabled", true)) {
			return result;
		}
		
		try {
			HashMap map = new HashMap(savedSearches);//clone map
			
			UserContext userContext = null;
			UserContextManager usersMgr = UserContextManager.getInstance();
			Iterator iterator = map.keySet().iterator();
			String id = null;
			List<SavedSearch> list = null;
			SavedSearch savedSearch = null;
			SearchDataRequest req = null;
			while (iterator.hasNext()) {
				id = (String)iterator.next();
				userContext = usersMgr.getUserContext(id);
				list = (List<SavedSearch>)map.get(id);
				if (list != null) {
					for (int i=0; i<list.size(); i++) {
						savedSearch = list.get(i);
						req = createSearchDataRequest(userContext, savedSearch);
						if (req != null) {
							result.add(req);
						}
					}
				}
			}
		} catch (Exception e) {
			log.error("Failed to create cache for saved searches ", e);
		}
		
		return result;
	}
	

	/**
	 * Builds a five-minute-step request for one search, or null when it cannot be cached: a query
	 * containing transaction past its first character, a parse error, an empty global-cache form,
	 * or no per-source queries.
	 */
	protected SearchDataRequest createSearchDataRequest(UserContext userContext, SavedSearch savedSearch) {
		try {
			String query = savedSearch.getSearchTerm();
			if (query.toLowerCase().indexOf("transaction") > 0) {
				return null;
			}
			
			SearchDataRequest req = new SearchDataRequest();
			req.setUserContext(userContext);
			req.setGlobalCache(true);
			req.setQuery(query);
			req.setStep(300000);//5 minutes
			req.setExecuteMode(SearchDataRequest.EXECUTE_MODE_GADGETS_JOB);
			req.setRequesterType(2);
			// Starts from the configured default range, last#last10days unless set; the collection
			// policies of the queried logs may narrow it below.
			String timeRange = Configuration.getInstance().getPropertiesManager().getProperty("savedSearch.globalCache.default.timePeriod", "last#last10days");
			String origTimeRange = timeRange;
			if (timeRange != null) {
				SearchQueryParseResponse response = SearchUtil.getSearchQueryParseResponse(userContext, savedSearch.getSearchTerm()); 
				if (response == null || (response.getErrorMessage() != null && response.getErrorMessage().length() > 0)) {
					return null;
				}
				// A complex query is replaced by its global-cache form, and an empty form skips
				// the search.
				if (response.getComplexQuery() != null) {
					query = response.getComplexQuery().getGlobalQueryCache();
					if (query == null || query.length() <= 0) {
						return null;
					}
					req.setQuery(query);
				}
				
				HashMap<String,String> logsMap = response.getSourcesToQueries();
                if (logsMap == null || logsMap.isEmpty()) {
                    return null;
                }
					                
                //set best auto time period in case several logs use different collection policy
                Set<String> logs = new HashSet<String>(logsMap.keySet());
                // The set holds the ids of the logs the query reads from.
                if (logs != null && !logs.isEmpty()) {
                    //find most strict time filter
                    Set<String> policiesIds = new HashSet<String>();
                    
                    // Collects the collection policy id of each queried log; logs unknown to the
                    // logs manager or without a policy add nothing.
                    LogsManager mgr = LogsManager.getInstance();
                    Iterator iterator = logs.iterator();
                    String id = null;
                    LogInfo info = null;
                    String policyId = null;
                    while (iterator.hasNext()) {
                        id = (String)iterator.next();
                        info = mgr.getLogInfo(id);
                        if (info != null) {
                            policyId = info.getLogCollectionPolicyId();
                            if (policyId != null)
                                policiesIds.add(policyId);
                        }
                    }
                    
                    // Keeps the policy with the smallest positive delete age and turns its amount
                    // and unit into a last#last range. Example: policies deleting after 7 and 30
                    // units of the same kind give the 7 one, so the range becomes last#last7
                    // followed by that unit's lowercased description.
                    long minTime = 0;
                    Iterator policyIterator = policiesIds.iterator();
                    LogCollectionPolicy logCollectionPolicy = null;
                    while (policyIterator.hasNext()) {
                    	policyId = (String)policyIterator.next();
                        if (policyId.length() > 0) {
                            logCollectionPolicy = 
                            	LogCollectionSystemManager.getInstance().getLogCollectionPolicy(policyId);
                            if (logCollectionPolicy != null) {
                                long ms = logCollectionPolicy.getStoragePolicy().getDeleteFilesAgeInMs();
                                
                                if (ms > 0 && (minTime == 0 || ms < minTime)) {
                                    long amount = logCollectionPolicy.getStoragePolicy().getDeleteFilesAge();
                                    int type = logCollectionPolicy.getStoragePolicy().getDeleteFilesTimeUnitType();
                                    String desc = Constants.TimeUnits.getUnitDescription(type);
                                    if (desc != null && desc.length() > 0) {
                                        desc = desc.toLowerCase();
                                        minTime = ms;
                                        timeRange = "last#last" + amount + desc;
                                    }
                                }
                            }
                        }
                    }
                }
				// Configured auto with no policy range gives no request; configured auto with a
				// policy range uses it; a fixed configured range is kept when no policy range
				// exists or the policy range is longer, otherwise the shorter policy range wins.
				// Example: last#last10days against a 7-day policy range keeps the 7-day range.
				if (origTimeRange.equalsIgnoreCase("auto") && timeRange.equalsIgnoreCase("auto")) {
					return null;
				}
				if (!origTimeRange.equalsIgnoreCase("auto")) {
					if (timeRange.equalsIgnoreCase("auto"))
						timeRange = origTimeRange;
					else {
						long time = DateUtil.getDescriptiveTimeInterval(origTimeRange);
						long logsTime = DateUtil.getDescriptiveTimeInterval(timeRange);
						if (logsTime > time)
							timeRange = origTimeRange;
					}
				}
			}
			
			req.setFixedInterval(timeRange);
			// Range keys starting with range use the range rounding constant, all other keys the
			// default one.
			long msToRound = GadgetsHelper.MS_TO_ROUND;
			if (timeRange.startsWith("range"))
				msToRound = GadgetsHelper.MS_TO_ROUND_RANGE;
			
			DateFilter filter = DateUtil.getDateFilterFromTimeFrameKey(timeRange, msToRound, true, true);  
			if (filter == null)
				return null;
			// Start and end times are set only when the filter has both bounds; otherwise the
			// request carries only the fixed interval.
			filter.updateMinTime();
			if (filter.getMinDate() != null && filter.getMaxDate() != null) {
				req.setStartTime(filter.getMinDate().getTime());
				req.setEndTime(filter.getMaxDate().getTime());
			}
			
			return req;
			
		} catch (Exception e) {
			log.error("Failed to create cache for saved search " + savedSearch.getName(), e);
			return null;
		}
	}

}
