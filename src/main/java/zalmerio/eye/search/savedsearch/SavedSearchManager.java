/*
 * Keeps the in-memory registry of saved searches, which are loaded from JSON files under a system
 * folder and a user folder, and writes each add, update or delete back to the file that holds the
 * search. getInstance builds one instance and runs init, which first migrates legacy serialized
 * lists when a marker file exists and then fills two maps that every mutator keeps in step: id to
 * wrapper, and file path to that file's whole contents. Listing methods return name-sorted deep
 * clones, filtered by visibility, query validity, severity and app context. Other members cache
 * parsed queries for severity filters, build global-cache requests, pick searches that are due to
 * run, and prune the on-disk result repository.
 */
package zalmerio.eye.search.savedsearch;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.cache.handlers.ZalmeRioMemoryCacheHandlerManager;
import zalmerio.eye.cache.handlers.files.FileWrappersZalmeRioMemoryCacheHandler;
import zalmerio.eye.cache.handlers.files.GetContentRequest;
import zalmerio.eye.cache.policies.RetrievePolicy;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.QueryFilter;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.search.SavedSearch;
import zalmerio.eye.search.SearchQueryParseRequest;
import zalmerio.eye.search.SearchQueryParseResponse;
import zalmerio.eye.search.SearchUtil;
import zalmerio.eye.search.common.SearchDataRequest;
import zalmerio.eye.search.computation.store.file.SearcComputationSharedFileRepository;
import zalmerio.eye.search.query.ComplexSearchQuery;
import zalmerio.eye.search.query.ComputationComplexQuery;
import zalmerio.eye.search.query.parser.autocomplete.AutoCompleteSourcesCacheManager;
import zalmerio.eye.search.savedsearch.core.SavedSearchActionsRunner;
import zalmerio.eye.search.savedsearch.core.SavedSearchCoreHelper;
import zalmerio.eye.search.savedsearch.core.SavedSearchDataUpdateRequest;
import zalmerio.eye.search.savedsearch.data.computation.conf.ModuleConfHelper;
import zalmerio.eye.search.savedsearch.data.computation.conf.SavedSearchModuleConf;
import zalmerio.eye.search.savedsearch.data.computation.conf.log.ResultExecutionInfo;
import zalmerio.eye.search.savedsearch.data.computation.modules.SavedSearchModuleExecuterResultInfo;
import zalmerio.eye.security.WebSecurityManager;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.UserContextManager;
import zalmerio.eye.site.widgets.gadgets.GadgetsHelper;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.FileWatcher;
import zalmerio.eye.util.JSONUtil;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.ZalmerioFileLock;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.middleware.bl.commons.PlainModel;
import zalmerio.middleware.bl.search.pojo.GetTimeParams;

/**
 * Instances are created only by getInstance and by the reload task in checkForUpdate, and both
 * call init before they publish the object.
 */
public class SavedSearchManager {
	protected static final Logger log = Logger.getLogger(SavedSearchManager.class);
	
	/**
	 * Result-info request that passes RetrievePolicy.FORCE_RELOAD to the file cache handler, with
	 * ModuleConfHelper.readAndParseResultFromFolder as the parser; getSavedSearchInfo picks it
	 * when isEager is true.
	 */
	public static final GetContentRequest<String, SavedSearchModuleExecuterResultInfo> EAGER_REQUEST = new GetContentRequest<>(ModuleConfHelper::readAndParseResultFromFolder, RetrievePolicy.FORCE_RELOAD);
	/**
	 * Same parser as EAGER_REQUEST but with a null policy, so the cache handler applies its own
	 * default retrieval behaviour.
	 */
	public static final GetContentRequest<String, SavedSearchModuleExecuterResultInfo> NON_EAGER_REQUEST = new GetContentRequest<>(ModuleConfHelper::readAndParseResultFromFolder, null);
	/**
	 * Id used when per-user saving is off, when there is no user context, or when the user's name
	 * is null or empty.
	 */
	public static final String DEFAULT_USER_ID = "noSecurity";
	public static final String SAVED_SEARCH_PREFIX = "SEARCH";
	/**
	 * Root folder for saved-search definitions; the system/ and user/ subfolders and the
	 * dataUpgrade marker path are all built on it.
	 */
	public static final String pathToSaveSearch = Configuration.ZALMERIO_ROOT_PATH + "conf/savedSearch/";
	public static final String MAIN_MODULE_NAME = "main";
	public static final String RESULT_JSON_FILE_NAME = "result.json";
	public static final String FIRST_RESULT_JSON_FILE_NAME = "firstResult.json";
	/**
	 * Suffix of the legacy Java-serialized lists; they are read only during the upgrade, and the
	 * text before the suffix must be non-empty for a file to be read.
	 */
	public static final String SAVED_SEARCHES_EXTENSION = "_saved_searches.ser";
	public static final String SAVED_SEARCH_MODULE_CONF_PATH = pathToSaveSearch + "modules/";

	public static final String DATA_UPGRADE = "dataUpgrade";
	public static final String SYSTEM = "system/";
	public static final String USER = "user/";
	protected static String pathToSystem = pathToSaveSearch + SYSTEM;
	protected static String pathToUser = pathToSaveSearch + USER;
	/**
	 * The existence of this path is the upgrade signal, and the same path is passed to
	 * ZalmerioFileLock as the lock for the migration.
	 */
	protected static String pathToFileDataUpgrade = pathToSaveSearch + DATA_UPGRADE;
	/**
	 * Type values set by updateSavedSearchWithType; SIMPLE_SEARCH is the default, and a search
	 * with that type is never runnable.
	 */
	public static final String SIMPLE_SEARCH = "simpleSearch";
	public static final String TRIX = "trix";
	public static final String TRANSACTIONS = "transactions";
	public static final String COMPARE  = "compare";
	public static final String ANALYTICS  = "analytics";
	public static final String CLUSTER  = "cluster";
	public static final String ANOMALIES  = "anomalies";
	public static final String COMPLEX_QUERY = "complexQuery";
	private static SavedSearchManager instance = null;
	/**
	 * Read once per instance. When true, addSavedSearch, getUserId and
	 * getSeverityFilterCollections use the caller's user name instead of DEFAULT_USER_ID.
	 */
	public final boolean SAVE_SEARCHES_PER_USER = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("zalmerio.eye.search.ui.saveSearchesPerUser", false);
	/**
	 * Maximum length of the name part of generated ids; the limit is applied after the leading
	 * underscore is added, so the underscore counts toward it.
	 */
	public final int maxNumOfCharsForName = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("savedSearches.maxCharsForFileName", 100);
	/**
	 * When true, getRunnableSavedSearches also returns disabled searches;
	 * getSavedSearchesThatShouldRun ignores this flag and skips disabled ones.
	 */
	public final boolean ALLOW_UPDATING_RESULTS_FOR_DISABLED_SAVED_SEARCH = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("savedSearches.includeDisabledInRunnableList", false);
	/*
	 * maps saved search id to its wrapper
	 */
	protected Map<String, SavedSearchWrapper> savedSearchIdToWrapper = new HashMap<>();

	/**
	 * A TreeMap, so getFilePathForSaving walks files in sorted path order. Each value holds every
	 * search in its file; mutators edit the value's map and then rewrite the whole file from it.
	 */
	protected Map<String, MultiSavedSearchPojo> pathToMultiSavedSearchPojo = new TreeMap<>();
	/**
	 * Absolute paths of files loaded from the system folder; getFilePathForSaving never picks them
	 * as the target for a new search.
	 */
	protected Set<String> systemPaths = new HashSet<>();

	/**
	 * Parsed-query cache keyed by saved-search id. updateSavedSearchSearchQueryParseResponse fills
	 * it, getSeverityFilterCollections reads it when caching is on, and deleteSavedSearch removes
	 * the entry.
	 */
	protected HashMap<String, SearchQueryParseResponse> savedSearchIdToSearchQueryParseResponse = new HashMap<>();

	/**
	 * Guards only numberOfUpdatingThreads; the refresh itself is serialized by the synchronized
	 * methods it calls.
	 */
	private final Object updateThreadLock = new Object();
	/**
	 * Set at init and on every add, update and delete; getSavedSearchesList passes it to the user
	 * context when it asks for a cached per-user list.
	 */
	protected long savedSearchesTimestamp = -1l;

	/**
	 * Start time of the last full parse-response refresh. The initial value of -1 makes the first
	 * getSeverityFilterCollections call always see the cache as stale.
	 */
	private long updateTimestamp = -1l;
	/**
	 * Refreshes that are running or queued. The admission check in
	 * updateAllSavedSearchesSearchQueryParseResponses lets this reach at most two: one running and
	 * one waiting.
	 */
	private int numberOfUpdatingThreads = 0;

	protected FileWatcher systemFileWatcher = null;
	protected FileWatcher userFileWatcher = null;
	/**
	 * True while a reload task queued by checkForUpdate is pending. While it is set, user-folder
	 * changes do not queue another reload, but system-folder changes still can.
	 */
	protected boolean inLoading = false;
	protected File savedSearchRepositoryPath = null;
	protected ModuleConfHelper moduleConfHelper;
	/**
	 * Created and started as the last step of init, after both folders are loaded.
	 */
	protected ResultInfoUpdateThread resultInfoUpdateThread;
	
	private SavedSearchManager() {
	}

	/**
	 * Each child directory of the repository holds one saved search's data and is named by its id.
	 * The method first prunes by age, then deletes directories whose id is not loaded (when
	 * requested), and finally runs shared-repository maintenance. A disabled request returns at
	 * once, and -1 turns off each age rule.
	 */
	public void runSavedSearchMaintenance(SavedSearchMaintenanceRequest savedSearchMaintenanceRequest) {
		if(!savedSearchMaintenanceRequest.maintenanceEnabled) {
			return;
		}
		if(savedSearchRepositoryPath!=null&&savedSearchRepositoryPath.exists()) {
			File[] savedSearchDirs = savedSearchRepositoryPath.listFiles();
			if(savedSearchDirs!=null) {
				long secondsToKeepOldSSLogs =savedSearchMaintenanceRequest.secondsToKeepOldSSLogs;
				long maxTimeToKeepUserSearchData = savedSearchMaintenanceRequest.getMaxTimeToKeepUserSearchData();
				// Age-based pruning is skipped entirely when both limits are -1, so the cutoffs
				// below are only computed when at least one rule is active.
				if(secondsToKeepOldSSLogs!=-1||maxTimeToKeepUserSearchData!=-1) {
					// Log retention is given in seconds and converted to milliseconds here; for
					// example, 3600 keeps files modified within the last hour.
					long minModifiedDateToKeep = new Date().getTime()-(secondsToKeepOldSSLogs*1000);
					// The user-search limit comes from getMaxTimeToKeepUserSearchData and is
					// subtracted as milliseconds, with no conversion.
					long minSearchDirectoryTimeToKeep = new Date().getTime()-maxTimeToKeepUserSearchData;
					for (File savedSearchDir : savedSearchDirs) {
						if(savedSearchDir.isDirectory()) {
							if(secondsToKeepOldSSLogs!=-1) {
								Set<File> oldFilesToRemove = getOldDataFilesToRemove(minModifiedDateToKeep, savedSearchDir);
								deleteSavedSearchDataFromRepository(oldFilesToRemove);
							}
							if(maxTimeToKeepUserSearchData!=-1) {
								Collection<File> userSearchToRemove = getUserSearchToRemove(minSearchDirectoryTimeToKeep, savedSearchDir);
								if(userSearchToRemove!=null) {
									deleteSavedSearchDataFromRepository(userSearchToRemove);
								}
							}
						}
					}
				}
				// Directory names are looked up as ids in the registry. Orphans are gathered first
				// and deleted afterwards, so the loop never deletes anything while it walks the
				// listing.
				if(savedSearchMaintenanceRequest.deleteFoldersOfNonExistingSS) {
					Set<File> savedSearchDirsToRemove = new HashSet<>();
					for (File file : savedSearchDirs) {
						if(file.isDirectory()) {
							String savedSearchId = file.getName();
							SavedSearchWrapper savedSearchWrapper = savedSearchIdToWrapper.get(savedSearchId);
							if(savedSearchWrapper==null) {
								savedSearchDirsToRemove.add(file);
							}
						}
					}
					for (File ssDir : savedSearchDirsToRemove) {
						deleteSavedSearchDataFromRepository(ssDir);
					}
				}
			}
			// Runs after the deletions above. A directory removed there no longer reports
			// isDirectory, so it is skipped here.
			if(savedSearchMaintenanceRequest.isRunRepositoryMaintenance()) {
				for (File file : savedSearchDirs) {
					if(file.isDirectory()) {
						runRepositoryGlobalMaintenanceh(file);
					}
				}
			}
		}
	}

	/**
	 * Covers the main module folder directly, and each immediate subfolder of agg and results as a
	 * module folder of its own.
	 */
	protected void runRepositoryGlobalMaintenanceh(File savedSearchDir) {
		runRepositoryGlobalMaintenance(new File(savedSearchDir,MAIN_MODULE_NAME));
		runSubRepositoryGlobalMaintenance(new File(savedSearchDir,"agg"));
		runSubRepositoryGlobalMaintenance(new File(savedSearchDir,"results"));
	}
	
	/**
	 * Only direct child directories are visited. A missing parent, or one that cannot be listed,
	 * is ignored.
	 */
	protected void runSubRepositoryGlobalMaintenance(File parent) {
		if(parent!=null&&parent.exists()) {
			File[] files = parent.listFiles();
			if(files!=null) {
				for (File file : files) {
					if(file.isDirectory()) {
						runRepositoryGlobalMaintenance(file);
					}
				}
			}
		}
	}

	/**
	 * Each of the computation and index subfolders, when present, is opened as a shared file
	 * repository by absolute path, and its globalMaintenance is run.
	 */
	protected void runRepositoryGlobalMaintenance(File mainDir) {
		File f = new File(mainDir,"computation");
		if(f.exists()) {
			SearcComputationSharedFileRepository sharedRepository =  new SearcComputationSharedFileRepository(f.getAbsolutePath());
			sharedRepository.globalMaintenance();
		}
		f = new File(mainDir,"index");
		if(f.exists()) {
			SearcComputationSharedFileRepository sharedRepository =  new SearcComputationSharedFileRepository(f.getAbsolutePath());
			sharedRepository.globalMaintenance();
		}
	}

	/**
	 * Walks the search subfolder to depth 2 and collects usr_ directories. A directory qualifies
	 * only if it contains last_completed, and both that file and the directory are older than the
	 * cutoff; a lastModified of 0 is excluded. Returns null, not an empty list, when nothing
	 * qualifies. A missing search folder makes Files.walk throw, which is logged and also gives
	 * null.
	 */
	protected Collection<File> getUserSearchToRemove(long minModifiedDateToKeep, File savedSearchDir) {
		File searchDir = new File(savedSearchDir,"search");
		List<Path> list = null;
		try (Stream<Path> walk = Files.walk(searchDir.toPath(), 2)) {
		    list = walk.filter(Files::isDirectory)
		            .filter(p -> p.getFileName().toString().startsWith("usr_"))
		            .collect(Collectors.toList());
		    } catch (IOException e) {
		        log.error("Failed to get user search directories");
		    }
		List<File > result = null;
		if(list!=null && !list.isEmpty()) {
			for (Path path : list) {
				File dir = path.toFile();
				File f = new File(dir,"last_completed");
				if(!f.exists()) {
					continue;
				}
				long lastCompletedModified = f.lastModified();
				//last completed should be old and the directory itself should be old
				//otherwise cache might not be done
				if(lastCompletedModified>0&&lastCompletedModified<minModifiedDateToKeep&&dir.lastModified()<minModifiedDateToKeep) {
					if(result==null) {
						result = new ArrayList<File>();
					}
					result.add(dir);
				}
			}
		}
		return result;
	}

	protected Set<File> getOldDataFilesToRemove(long minModifiedDateToKeep, File savedSearchDir) {
		Set<File> oldFilesToRemove = new HashSet<>();
		File[] dirs1lvl = savedSearchDir.listFiles();
		if(dirs1lvl==null) {
			return oldFilesToRemove;
		}
		for (File dir1 : dirs1lvl) {
			if(dir1.isDirectory()) {
				File[] dirs2lvl = dir1.listFiles();
				if(dirs2lvl!=null) {
					for (File dir2 : dirs2lvl) {
						File[] dirs3lvl = dir2.listFiles();
						if(dirs3lvl!=null) {
							for (File dir3 : dirs3lvl) {
								// Only a directory named exactly files is examined, so other data
								// in the module folders is never collected by age.
								if(dir3.isDirectory()&&"files".equals(dir3.getName())) {
									File[] files4lvl = dir3.listFiles();
									if(files4lvl!=null) {
										for (File dataFile : files4lvl) {
											if(dataFile.isFile()) {
												if(dataFile.lastModified()<minModifiedDateToKeep) {
													oldFilesToRemove.add(dataFile);
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		return oldFilesToRemove;
	} 

	/**
	 * Double-checked creation: init runs on a local object, and the static field is assigned only
	 * after init returns. If init throws, instance stays null and the next call tries again.
	 */
	public static SavedSearchManager getInstance() {
		if (instance==null) {
			synchronized (SavedSearchManager.class) {
				if (instance==null) {
					SavedSearchManager tmp = new SavedSearchManager();
					tmp.init();

					instance = tmp;
				}
			}
		}
		return instance;
	}

	public static boolean isInitialized() {
		return instance != null;
	}

	/**
	 * Order matters. The upgrade runs first, so the migrated JSON file is already in the user
	 * folder when it is loaded. The repository exists before anything uses it, the system files
	 * are loaded before the user files, and the update thread starts only after both maps are
	 * filled.
	 */
	protected void init() {
		if (doesSavedSearchNeedUpgrade()) {
			upgradeSavedSearches();
		}
		systemFileWatcher = new FileWatcher(pathToSystem);
		userFileWatcher = new FileWatcher(pathToUser);

		moduleConfHelper = new ModuleConfHelper();
		moduleConfHelper.init();

		savedSearchesTimestamp = System.currentTimeMillis();
		// The property value is resolved as a child of the absolute root path; the default is
		// platform/savedSearch/.
		savedSearchRepositoryPath = new File(new File(Configuration.ZALMERIO_ROOT_PATH).getAbsoluteFile(),Configuration.getInstance().getPropertiesManager().getProperty("savedSearch.repository.path", "platform/savedSearch/"));
		if(!savedSearchRepositoryPath.exists()) {
			savedSearchRepositoryPath.mkdirs();
		}
		// Only system files are recorded in systemPaths. If an id appears in both folders, the
		// user entry loaded second replaces the system wrapper.
		loadSavedSearches(pathToSystem, true);
		loadSavedSearches(pathToUser, false);
		
		resultInfoUpdateThread = new ResultInfoUpdateThread();
		resultInfoUpdateThread.start();
	}

	public static boolean doesSavedSearchNeedUpgrade() {
		File dataUpgradeFile = new File(pathToFileDataUpgrade);
		return dataUpgradeFile.exists();
	}

	/**
	 * Takes a file lock on the marker path and checks the marker again under the lock, so when
	 * several callers race only the first one migrates. The marker is deleted only after
	 * upgradeSavedSearches0 returns normally; on an exception it stays and the migration is tried
	 * again on the next start. The lock is always released in finally.
	 */
	public static void upgradeSavedSearches() {
		ZalmerioFileLock zalmerioFileLock = null;

		try {
			zalmerioFileLock = ZalmerioFileLock.createLockFile(pathToFileDataUpgrade);		
			if (doesSavedSearchNeedUpgrade()) {
				upgradeSavedSearches0();

				File dataUpgradeFile = new File(pathToFileDataUpgrade);
				FileUtil.deleteFile(dataUpgradeFile);
			}
		} catch (Exception exc) {
			log.error("exception happened during saved search data upgrade",exc);
		} finally {
			if (zalmerioFileLock != null) {
				ZalmerioFileLock.releaseFileLock(zalmerioFileLock);
			}
		}
	}

	/**
	 * Every *.json file in the folder is parsed as a MultiSavedSearchPojo. A bad entry is logged
	 * and skipped while the rest of its file still loads and the file is still registered. A file
	 * that fails to parse is skipped completely, so it never becomes a save target.
	 */
	protected void loadSavedSearches(String path, boolean isSystem) {
		// Lazy mode is forced in agent mode and is on by default. In that mode module confs are
		// not built here; getAllModulesConfForSavedSearch builds them on first access.
		boolean loadModulesInLazyMode = Configuration.getInstance().isAgentMode() || Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("savedSearches.loadModulesInLazyMode", true);
		File saveSearchFile = new File(path);
		if (saveSearchFile.exists() && saveSearchFile.isDirectory()) {

			File[] savedSearchFromUser = saveSearchFile.listFiles(JSONUtil.JSON_FILE_FILTER);
			// An empty or unlistable folder returns here without touching systemPaths or the path
			// map.
			if(ArrayUtils.isEmpty(savedSearchFromUser)) {
				return;
			}
			if (savedSearchFromUser != null) {
				for (File saveFile : savedSearchFromUser) {
					try {
						MultiSavedSearchPojo multiSavedSearchPojo = JSONUtil.parseJSON(MultiSavedSearchPojo.class, saveFile.getAbsolutePath());
						Map<String, SavedSearchPojo> idToSaveSearchPojo = multiSavedSearchPojo.getIdToSaveSearch();
						for (Map.Entry<String, SavedSearchPojo> entry : idToSaveSearchPojo.entrySet()) {
							String saveSearchId = entry.getKey();
							try {
								SavedSearchPojo savedSearchPojo = entry.getValue();
								// The map key in the file is authoritative; it overwrites any id
								// stored inside the entry.
								savedSearchPojo.setId(saveSearchId);
								SavedSearch savedSearch = SavedSearchBuilder.convertFromPojoToSavedSearch(savedSearchPojo);

								SavedSearchWrapper savedSearchWrapper = new SavedSearchWrapper(savedSearchPojo, savedSearch, saveFile.getAbsolutePath());
								if(!loadModulesInLazyMode) {
									updateWrapperWithModuleConfs(savedSearchWrapper);
								}
								savedSearchIdToWrapper.put(saveSearchId, savedSearchWrapper);
							}catch (Exception e) {
								log.error("failed to construct saved search : " + saveSearchId);
							}
						}
						if (isSystem) {
							systemPaths.add(saveFile.getAbsolutePath());
						}
						pathToMultiSavedSearchPojo.put(saveFile.getAbsolutePath(), multiSavedSearchPojo);
					}catch (Exception e) {
						log.error("Could not parse save-search to json: "+saveFile);
					}
				}
			}
		}
	}

	/**
	 * Asks ModuleConfHelper for the module confs of this search, keyed by output key, and stores
	 * them on the wrapper for later lookups.
	 */
	private void updateWrapperWithModuleConfs(SavedSearchWrapper savedSearchWrapper) {
		Map<String, SavedSearchModuleConf> moduleConfOutputKeyToModules = moduleConfHelper.getModuleConfKeysForSavedSearch(savedSearchWrapper);
		savedSearchWrapper.setModuleConfOutputKeyToModules(moduleConfOutputKeyToModules);
	}
	
	/**
	 * Re-parses every severity search and stores the result in the parse-response cache. When the
	 * context has a non-empty include set, only searches visible to that context are re-parsed.
	 * The timestamp is set at the start, so a refresh that is still running already counts as
	 * recent.
	 */
	protected synchronized void updateAllSavedSearchesSearchQueryParseResponse0(UserContext userContext, boolean shouldWait) {

		this.updateTimestamp = System.currentTimeMillis();
		String id = getUserId(userContext);
		// A null context gives the full registry without visibility checks or query validation,
		// and severityOnly keeps only searches that have def units.
		List<SavedSearch> severitySavedSearches = getSavedSearchesList(null, id, true, true, false);

		if ((severitySavedSearches!=null)&&(severitySavedSearches.size()>0)) {
			boolean isInContext = (userContext!=null)&&(!userContext.isEmptyIncludeSet());
			SavedSearch savedSearch = null;
			for (int i=0; i<severitySavedSearches.size(); i++) {
				savedSearch = severitySavedSearches.get(i);
				if ((savedSearch!=null)&&(  (!isInContext)||(userContext.isSavedSearchVisible(savedSearch))  )) {
					updateSavedSearchSearchQueryParseResponse(savedSearch, userContext);
				}
			}
		}
	}

	/**
	 * Only a second, queued refresh waits: it sleeps savedSearches.updateWaitInterval milliseconds
	 * (10000 by default) first. An interrupt simply ends the sleep early.
	 */
	private static void waitBeforeUpdateQueryParseResponse(boolean shouldWait) {
		if (shouldWait) {
			int waitInterval = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("savedSearches.updateWaitInterval", 10000);
			if (waitInterval>0) {
				try {
					Thread.sleep(waitInterval);
				}catch (InterruptedException e) {
				}
			}
		}
	}

	public void updateAllSavedSearchesSearchQueryParseResponse(UserContext userContext) {
		updateAllSavedSearchesSearchQueryParseResponses(userContext);
	}

	/**
	 * Does nothing when savedSearches.cacheSearchQueryParseResponse is false. Admission trace: at
	 * count 0 the caller becomes 1 and runs without waiting; at count 1 it becomes 2 and waits
	 * first; at count 2 the call returns. Because synchronic is false, the work runs on
	 * generalCacheThreadPool, and the count is decremented afterwards even when the refresh
	 * throws.
	 */
	public void updateAllSavedSearchesSearchQueryParseResponses(UserContext userContext) {
		boolean synchronic = false;
		boolean cacheSearchQueryParseResponse = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("savedSearches.cacheSearchQueryParseResponse", true);
		if (!cacheSearchQueryParseResponse) {
			return;
		}
		boolean shouldWait = false;
		synchronized (updateThreadLock) {
			if (this.numberOfUpdatingThreads>1) {
				return;
			}

			this.numberOfUpdatingThreads ++;
			// True only for the caller that raised the count to 2, which is the one that must wait
			// for the running refresh.
			shouldWait = this.numberOfUpdatingThreads > 1;
		}

		if (synchronic) {
			try {
				waitBeforeUpdateQueryParseResponse(shouldWait);
				updateAllSavedSearchesSearchQueryParseResponse0(userContext, shouldWait);
			} catch (Exception e) {
				log.error("Failed to update all filters search query parse response", e);
			}
			synchronized (updateThreadLock) {
				this.numberOfUpdatingThreads--;
				if (this.numberOfUpdatingThreads < 0) {
					this.numberOfUpdatingThreads = 0;
				}
			}
		} else {
			UserContext finalUserContext = userContext;
			boolean finalShouldWait = shouldWait;
			Configuration.generalCacheThreadPool.submit(new Runnable() {

				@Override
				public void run() {
					try {
						waitBeforeUpdateQueryParseResponse(finalShouldWait);
						updateAllSavedSearchesSearchQueryParseResponse0(finalUserContext, finalShouldWait);
					} catch (Exception e) {
						log.error("Failed to update all filters search query parse response", e);
					}
					synchronized (updateThreadLock) {
						SavedSearchManager.this.numberOfUpdatingThreads--;
						if (SavedSearchManager.this.numberOfUpdatingThreads < 0) {
							SavedSearchManager.this.numberOfUpdatingThreads = 0;
						}
					}
				}
			} );
		}
	}

	/**
	 * Parses with the caller's context and caches the result under the search id. A null or empty
	 * search term leaves any existing entry as it is.
	 */
	public synchronized void updateSavedSearchSearchQueryParseResponse(SavedSearch savedSearch, UserContext userContext) {
		if (savedSearch != null) {
			String searchQuery = savedSearch.getSearchTerm();
			if (searchQuery != null && searchQuery.length() > 0) {
				SearchQueryParseResponse response = SearchUtil.getSearchQueryParseResponse(userContext, searchQuery);
				this.savedSearchIdToSearchQueryParseResponse.put(savedSearch.getId(), response);
			}
		}
	}
	
	public List<SavedSearch> getSavedSearchesList(UserContext userContext, String userId, String appContext) {
		if (userId == null) {
			userId = getUserId(userContext);
		}
		return getSavedSearchesList(userContext,userId, false, true, true,appContext, false);
	}
	
	public List<SavedSearch> getSavedSearchesList(UserContext userContext, String userId) {
		if (userId == null) {
			userId = getUserId(userContext);
		}
		return getSavedSearchesList(userContext,userId, false, true, true);
	}

	public List<SavedSearch> getSavedSearchesList(UserContext userContext, String userId, boolean severityOnly, boolean appendSuffix, boolean allowUseCache) {
		return getSavedSearchesList(userContext, userId,  severityOnly,  appendSuffix,  allowUseCache, null,  false);
	}
	
	public List<SavedSearch> getSavedSearchesList(UserContext userContext, boolean isFromSourceSearch) {
		return getSavedSearchesList(userContext, null,  false,  true,  true, null,  isFromSourceSearch);
	}
	/**
	 * Builds the list in stages. It first tries the user context's cached list (security on,
	 * context given, allowUseCache true), else takes every registry search; it then deep-clones
	 * the visible ones and sorts them by name. A list built from the registry then goes through
	 * query validation, the severity filter and duplicate-name suffixes. The app-context filter
	 * applies in every case. The result is never null.
	 */
	public List<SavedSearch> getSavedSearchesList(UserContext userContext, String userId, boolean severityOnly, boolean appendSuffix, boolean allowUseCache, String appContext, boolean isFromSourceSearch) {
		boolean isSecurityEnabled = WebSecurityManager.getInstance().isSecurityEnabled();
		boolean isFromUserContext = false;
		List<SavedSearch> savedSearchesList = null;

		// A non-null list from the user context marks the result as coming from that context,
		// which skips the validation, severity and suffix stages below.
		if (isSecurityEnabled && userContext != null && allowUseCache) {
			savedSearchesList = userContext.getSavedSearchesList(savedSearchesTimestamp);
			if (savedSearchesList != null) {
				isFromUserContext = true;
			}
		}

		if(!isFromUserContext) {
			// Lists every wrapped search in the registry, in HashMap order; sorting comes later.
			savedSearchesList = savedSearchIdToWrapper==null ? null : savedSearchIdToWrapper.values().stream().map(SavedSearchWrapper::getSavedSearch).collect(Collectors.toList());
		}
		
		if (savedSearchesList != null && savedSearchesList.size() > 0) {
			List<SavedSearch> result = new ArrayList<SavedSearch>();

			SavedSearch old = null;
			SavedSearch tmp = null;

			for (int i=0; i<savedSearchesList.size(); i++) {
				old = savedSearchesList.get(i);

				// The per-search visibility check runs only with security on, a context given, and
				// a list taken from the registry.
				if ((!isSecurityEnabled) || (isFromUserContext) || (userContext == null) || (userContext.isSavedSearchVisible(old))) {

					// Callers get clones, so the suffix step and any caller changes never touch
					// registry objects. A clone that comes back null is dropped.
					tmp = old.deepClone();
					if (tmp!=null) {
						result.add(tmp);
					}
				}
			}

			// Sorted before the filters, so every later removal keeps the name order.
			Collections.sort(result, SavedSearch.savedSearchNameComparator);

			savedSearchesList = result;
		}

		if (savedSearchesList == null) {
			savedSearchesList = new ArrayList<SavedSearch>();
		}


		// Validation, the severity filter and suffixes run only for lists built from the registry.
		if (!isFromUserContext) {
			boolean validateSavedSearches = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("savedSearches.validateSavedSearches", true);
			// Query validation applies only to non-admin users under security with validation on
			// and module member permissions in use.
			if ((isSecurityEnabled) && (validateSavedSearches) && (userContext!=null) && (!userContext.isAdmin()) && (SiteManagment.getInstance().isModuleMembersPermissionsUsed(userContext))) {
				HashSet<String> visibilityUnits = new HashSet<String>();
				if ((userContext!=null) && (userContext.getUser()!=null) && (userContext.getUser().getUser()!=null) && (userContext.getUser().getUser().getName()!=null) && (userContext.getUser().getUser().getName().length() > 0)) {
					String userName = userContext.getUser().getUser().getName();
					visibilityUnits.add("User-"+userName);
				}

				if (savedSearchesList.size()>0) {
					boolean logsPermissionsUsed = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("zalmerio.eye.security.logsPermissionsUsed", true);

					String searchTerm = null;
					String errorMessage = null;
					SearchQueryParseResponse response = null;
					SavedSearch savedSearch = null;
					if(!isFromSourceSearch) {
						// Walks backwards so that remove(i) never shifts an element that has not
						// been visited yet. A search is dropped when parsing its term for this
						// user gives an error message. When logs permissions are off, the response
						// stays null and nothing is removed; callers that set isFromSourceSearch
						// skip this loop.
						for (int i=(savedSearchesList.size()-1); i>=0; i--) {
							savedSearch = savedSearchesList.get(i);
							searchTerm = savedSearch.getSearchTerm();
							
							errorMessage = null;
							response = null;
							if (logsPermissionsUsed) {
								response = SearchUtil.getSearchQueryParseResponse(userContext, searchTerm);
								errorMessage = response.getErrorMessage();
							}
							if (errorMessage!=null && errorMessage.length() > 0) {
								savedSearchesList.remove(i);
								continue;
							}
						}
					}
					
				}
			}

			// Severity lists keep only searches that have def units; this reverse loop also
			// removes safely by index.
			if (severityOnly && savedSearchesList.size() > 0) {
				for (int i = savedSearchesList.size()-1; i>=0; i--) {
					SavedSearch savedSearch = savedSearchesList.get(i);
					if (!savedSearch.haveDefUnits()) {
						savedSearchesList.remove(i);
					}
				}
			}

			// Names are counted across the list, and each name that appears more than once gets
			// its visibility suffix. Example: two searches named Errors whose visibilities yield
			// suffixes A and B become Errors A and Errors B, each with origName Errors. When the
			// suffix is empty, origName is still set but the name stays the same.
			if (isSecurityEnabled && savedSearchesList.size()>0 && appendSuffix) {
				HashMap<String,Integer> searchNameToCount = new HashMap<String,Integer>();
				SavedSearch savedSearch = null;
				String savedSearchName = null;
				Integer countInteger = null;
				int count = 0;

				for (int i=0; i<savedSearchesList.size(); i++) {
					savedSearch = savedSearchesList.get(i);
					savedSearchName = savedSearch.getName();
					countInteger = searchNameToCount.get(savedSearchName);
					count = 0;
					if (countInteger != null) {
						count = countInteger.intValue();
					}
					count ++;
					searchNameToCount.put(savedSearchName, count);
				}

				Iterator<Map.Entry<String,Integer>> it = searchNameToCount.entrySet().iterator();
				Map.Entry<String,Integer> entry = null;
				HashSet<String> duplicatedSearchNames = new HashSet<String>();
				while (it.hasNext()) {
					entry = it.next();
					savedSearchName = entry.getKey();
					countInteger = entry.getValue();
					if (countInteger.intValue() > 1) {
						duplicatedSearchNames.add(savedSearchName);
					}
				}

				for (SavedSearch search : savedSearchesList) {
					savedSearch = search;
					savedSearchName = savedSearch.getName();
					if (duplicatedSearchNames.contains(savedSearchName)) {
						savedSearch.setOrigName(savedSearchName);
						String visibility = savedSearch.getVisibility();
						String visibilitySuffix = SavedSearch.getSavedSearchSuffix(visibility);
						if (visibilitySuffix != null && visibilitySuffix.length() > 0) {
							savedSearchName = savedSearchName + " " + visibilitySuffix;
						}
						savedSearch.setName(savedSearchName);
					}
				}
			}

		}
		
		// The literal XPLG_NO_APP_CONTEXT keeps only searches whose app context is empty; any
		// other value keeps exact matches.
		if(appContext!=null && savedSearchesList != null) {
			savedSearchesList = savedSearchesList.stream().filter(ss->appContext.equals("XPLG_NO_APP_CONTEXT") ?
					StringUtil.isEmpty(ss.getAppContext()) : appContext.equals(ss.getAppContext())).collect(Collectors.toList());
		}

		return savedSearchesList;
	}

	/**
	 * The id is DEFAULT_USER_ID unless per-user saving is on. The parse response is cached before
	 * persisting, and the timestamp is bumped last, after the metadata registration.
	 */
	public void addSavedSearch(UserContext userContext, SavedSearch savedSearch) {
		AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, userContext, "CHANGE", "add saved search", "SAVED_SEARCH", "add saved search " + savedSearch.getName() + ": " + savedSearch);

		updateSavedSearchSearchQueryParseResponse(savedSearch, userContext);
		String id = DEFAULT_USER_ID;
		if (SAVE_SEARCHES_PER_USER) {
			id = getUserId(userContext);
		}
		addSavedSearchSyn(id,savedSearch, userContext);


		// Forces the autocomplete sources to reload so the new search can be offered.
		AutoCompleteSourcesCacheManager.getInstance().setForceReload(true);
		if(userContext!=null) {
			MetaDataManager mdMgr = SiteManagment.getInstance().getMetaDataMgr();
			mdMgr.addXplgObjMetaData("SavedSearches", savedSearch.getId(), userContext, true, true);
		}
		savedSearchesTimestamp = System.currentTimeMillis();
	}

	/**
	 * Trims the name, derives the type from the query and sets the owner from the context, then
	 * builds the wrapper with its module confs and registers it before first-time actions run. It
	 * then merges the entry into its target file's contents, refreshes the caller's cached list,
	 * and rewrites the file.
	 */
	public synchronized void addSavedSearchSyn(String userId, SavedSearch savedSearch, UserContext userContext) {
		savedSearch.setName(savedSearch.getName().trim());
		updateSavedSearchWithType(savedSearch);
		if (userContext != null && userContext.getUser() != null && userContext.getUser().getUser() != null && StringUtil.isNotEmpty(userContext.getUser().getUser().getName())) {
			savedSearch.setUser(userContext.getUser().getUser().getName());
		}
		SavedSearchPojo savedSearchPojo = SavedSearchBuilder.convertFromSavedSearchToPojo(savedSearch);
		String pathToFile = getFilePathForSaving();
		SavedSearchWrapper savedSearchWrapper = new SavedSearchWrapper(savedSearchPojo, savedSearch, pathToFile);
		updateWrapperWithModuleConfs(savedSearchWrapper);
		savedSearchIdToWrapper.put(savedSearch.getId(), savedSearchWrapper);
		SavedSearchActionsRunner.performFirstTimeActions(savedSearchWrapper);
		MultiSavedSearchPojo multiSavedSearchPojo = new MultiSavedSearchPojo();
		// Precondition: when the target file exists on disk, its path must already be in
		// pathToMultiSavedSearchPojo. getFilePathForSaving returns either such a path or a fresh
		// timestamped one.
		if (Files.exists(Path.of(pathToFile))) {
			multiSavedSearchPojo = pathToMultiSavedSearchPojo.get(pathToFile);
			Map<String, SavedSearchPojo> idToSaveSearch = multiSavedSearchPojo.getIdToSaveSearch();
			idToSaveSearch.put(savedSearch.getId(), savedSearchPojo);
		} else {
			Map<String, SavedSearchPojo> idToSavedSearch = new HashMap<>();
			idToSavedSearch.put(savedSearch.getId(), savedSearchPojo);
			multiSavedSearchPojo = new MultiSavedSearchPojo(idToSavedSearch);
			pathToMultiSavedSearchPojo.put(pathToFile, multiSavedSearchPojo);
		}
		// The user cache is refreshed before the file is written, so the caller sees the new
		// search even if writing the file fails.
		updateSavedSearchesCache(userId, userContext);
		saveToFile(pathToFile, multiSavedSearchPojo);
	}

	/**
	 * Creates the parent folders when needed, then writes the whole container, replacing the
	 * file's previous contents.
	 */
	private static void saveToFile(String pathToFile, MultiSavedSearchPojo multiSavedSearchPojo) {
		File file = new File(pathToFile).getParentFile();
		if (!file.exists())
			file.mkdirs();
		JSONUtil.writeObjectToJsonFile(multiSavedSearchPojo, pathToFile);
	}

	public long getSavedSearchesTimestamp() {
		return savedSearchesTimestamp;
	}

	/**
	 * Only non-admin users with a context get their cached list rebuilt, unless
	 * savedSearches.ignoreSavedSearchesInUserEnvironment is set. allowUseCache is false, so the
	 * list comes from the registry and not from the stale cache. The timestamp is captured before
	 * the list is built.
	 */
	protected void updateSavedSearchesCache(String userId, UserContext userContext) {
		if ((userContext != null) && (userContext.getUser() != null)) {
			if (!(userContext.getUser().isAdmin())) {
				boolean ignoreSavedSearchesInUserEnvironment = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("savedSearches.ignoreSavedSearchesInUserEnvironment", false);
				if (!ignoreSavedSearchesInUserEnvironment) {
					long timestamp = savedSearchesTimestamp;
					// A null userId is never passed here by the shown callers, because they derive
					// it through getUserId.
					List<SavedSearch> savedSearchesList = getSavedSearchesList(userContext, userId, false, true, false);
					userContext.updateSavedSearchesList(savedSearchesList, timestamp);
				}
			}
		}
	}

	/**
	 * Only acts in cluster mode. When a folder watcher reports a change, a new manager is built on
	 * the pool and swapped into the static instance. Callers still holding the old object keep its
	 * maps.
	 */
	public synchronized void checkForUpdate() {
		if (!Configuration.getInstance().isCluster()) {
			return;
		}

		// Short-circuit: while a reload is pending, the user watcher is not polled at all, but the
		// system watcher still is.
		if ((!inLoading && userFileWatcher.isFileChanged(true))
				|| systemFileWatcher.isFileChanged(true)) {
			inLoading = true;
			// init runs fully before the new object is published, and inLoading is cleared even if
			// init throws.
			Configuration.generalCacheThreadPool.submit(() -> {
				try {
					SavedSearchManager tmp = new SavedSearchManager();
					tmp.init();
					instance = tmp;
				} finally {
					inLoading = false;
				}
			});
		}
	}

	/**
	 * Audit and metadata removal happen only when the id resolves. The registry entry and its file
	 * entry are then removed, and the file is deleted once it holds nothing else, otherwise
	 * rewritten. When removeChildren is set, the FNL log paths are gathered first and the data is
	 * deleted in the background at the end.
	 */
	public synchronized void deleteSavedSearch(UserContext userContext, String savedSearchId, boolean removeChildren) {
		String userId = getUserId(userContext);
		SavedSearch savedSearchById = getSavedSearchById(userContext, savedSearchId);
		if (savedSearchById != null) {
			AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, userContext, "CHANGE", "remove saved search",
					"SAVED_SEARCH",
					"remove saved search " + savedSearchById.getName() + ": " + savedSearchById);

			// Drops the cached parse response so severity filters stop using this search.
			this.savedSearchIdToSearchQueryParseResponse.remove(savedSearchId);
			if (userContext != null) {
				MetaDataManager mdMgr = SiteManagment.getInstance().getMetaDataMgr();
				mdMgr.removeXplgObjectMetaData("SavedSearches", savedSearchId, userContext, true);
			}
		}
		// Requires savedSearchId to be in the registry; this and the next lookups use the id
		// without a null check.
		SavedSearch savedSearch = savedSearchIdToWrapper.get(savedSearchId).getSavedSearch();
		Set<String> fnlLogsPathToRemove = null;
		// The log paths are gathered while the search is still registered, before any removal
		// below.
		if(removeChildren) {
			fnlLogsPathToRemove = getFnlLogPaths(savedSearch.getId());
		}

		// The containing file path must be read before the wrapper is removed, because it is
		// stored only on the wrapper.
		String pathToFile = savedSearchIdToWrapper.get(savedSearch.getId()).getPathToContainingFile();

		savedSearchIdToWrapper.remove(savedSearch.getId());
		MultiSavedSearchPojo multiSavedSearchPojo = pathToMultiSavedSearchPojo.get(pathToFile);
		Map<String, SavedSearchPojo> idToSaveSearch = multiSavedSearchPojo.getIdToSaveSearch();
		idToSaveSearch.remove(savedSearch.getId());
		// A file left with no searches is deleted instead of being rewritten as an empty
		// container. Its path stays in pathToMultiSavedSearchPojo.
		if (idToSaveSearch.isEmpty()) {
			File dir = new File(pathToFile);
			try {
				FileUtil.deleteFile(dir);
			} catch (IOException e) {
				log.error("Failed to delete saved search : " + savedSearchId);

			}
		}
		else
			saveToFile(pathToFile, multiSavedSearchPojo);


		updateSavedSearchesCache(userId, userContext);
		savedSearchesTimestamp = System.currentTimeMillis();
		if(fnlLogsPathToRemove!=null) {
			removeSavedSearchData(savedSearch.getId(),fnlLogsPathToRemove);
		}
	}
	
	/**
	 * Runs on the administration pool: the FNL logs go first, then the search's repository
	 * directory, so the caller does not wait for either.
	 */
	public void removeSavedSearchData(String savedSearchId, Set<String> fnlLogsPathToRemove) {
		Configuration.admimistrationCacheThreadPool.submit(()->{
			SavedSearchCoreHelper.removeLogsFromFnl(fnlLogsPathToRemove);
			deleteSavedSearchDataFromRepository(savedSearchId);
		});
	}

	protected Set<String> getFnlLogPaths(String savedSearchId) {
		return SavedSearchCoreHelper.getFnlLogPaths(savedSearchId);
	}

	/**
	 * A null collection is accepted and ignored, which matches getUserSearchToRemove returning
	 * null.
	 */
	protected void deleteSavedSearchDataFromRepository(Collection<File> files) {
		if(files==null) {
			return;
		}
		for (File file : files) {
			deleteSavedSearchDataFromRepository(file);		
		}
	}

	/**
	 * A regular file is deleted directly and anything else is deleted recursively as a directory
	 * through commons-io. A failure is logged and does not stop the caller's loop.
	 */
	protected void deleteSavedSearchDataFromRepository(File file) {
		if(file==null) {
			return;
		}
		try {
			if(file.isFile()) {
				FileUtils.delete(file);
			}else {
				FileUtils.deleteDirectory(file);
			}
		} catch (IOException e) {
			log.error("Failed to delete saved search data in repository: "+file.getName(), e);
		}
	}

	/**
	 * Removes the whole repository directory named by the id.
	 */
	protected void deleteSavedSearchDataFromRepository(String savedSearchId) {
		File savedSearchRepositoryPathToRemove= getSavedSearchRepositoryPath(savedSearchId);
		deleteSavedSearchDataFromRepository(savedSearchRepositoryPathToRemove);
	}

	public SavedSearch getSavedSearch(UserContext userContext, String savedSearchId, String savedSearchName) {
		return getSavedSearch(userContext, savedSearchId, savedSearchName, true);
	}

	/**
	 * Resolves the user id from the context and delegates. Matching runs over the caller-visible
	 * list, so invisible searches can never be returned.
	 */
	public SavedSearch getSavedSearch(UserContext userContext, String savedSearchId, String savedSearchName, boolean exactMatch) {
		String id = getUserId(userContext);
		return getSavedSearch(userContext ,id,savedSearchId, savedSearchName,exactMatch);
	}
	
	/**
	 * The first pass matches exactly: the id equals, or the name equals the search's name or id,
	 * ignoring case. savedSearchName must not be null, because it is dereferenced in every
	 * comparison.
	 */
	public SavedSearch getSavedSearch(UserContext userContext,String id , String savedSearchId, String savedSearchName, boolean exactMatch) {
		SavedSearch savedSearch = null;
		List<SavedSearch> savedSearchesList = getSavedSearchesList(userContext, id);
		if (savedSearchesList != null && savedSearchesList.size() > 0) {
			for (SavedSearch search : savedSearchesList) {
				savedSearch = search;
				if (savedSearch == null) {
					continue;
				}
				// The first match in list order ends the loop; a non-matching element resets
				// savedSearch to null.
				if ((savedSearchId != null && savedSearchId.equals(savedSearch.getId())) || savedSearchName.equalsIgnoreCase(savedSearch.getName()) || savedSearchName.equalsIgnoreCase(savedSearch.getId())) {
					break;
				}
				savedSearch = null;
			}

			// The loose second pass also accepts prefixes. Example: the name errors-today matches
			// a search named Errors because it starts with errors in lower case. The id must start
			// with the search's id. The first match in list order wins.
			if ((savedSearch == null) && (exactMatch == false)) {
				for (int i = 0; i < savedSearchesList.size(); i++) {
					savedSearch = savedSearchesList.get(i);
					if (savedSearch != null) {
						if ((savedSearchId != null && (savedSearchId.equals(savedSearch.getId()) || savedSearchId.startsWith(savedSearch.getId()))) || (savedSearchName.equalsIgnoreCase(savedSearch.getName())) || (savedSearchName.toLowerCase().startsWith(savedSearch.getName().toLowerCase())) || (savedSearchName.equalsIgnoreCase(savedSearch.getId())) || (savedSearchName.toLowerCase().startsWith(savedSearch.getId().toLowerCase()))) {
							break;
						}
						savedSearch = null;
					}
				}
			}

		}

		// Loose matches are cloned once more. If cloning fails, an empty SavedSearch is returned
		// instead of null.
		if ((savedSearch != null) && (exactMatch == false)) {
			SavedSearch savedSearchResult = (savedSearch).deepClone();
			if (savedSearchResult == null) {
				savedSearchResult = new SavedSearch();
			}
			savedSearch = savedSearchResult;
		}

		return savedSearch;
	}

	/**
	 * Requires an existing id. Original name, term and collection policy are read before the
	 * registry object is replaced, because the data-update request compares old and new values.
	 * The wrapper then gets the new search, pojo and module confs, the file is rewritten, and an
	 * audit entry is written.
	 */
	public synchronized void updateSavedSearch(UserContext userContext, SavedSearch savedSearch) {
		savedSearch.setName(savedSearch.getName().trim());
		// The original is the registry object itself, so its fields must be read before
		// setSavedSearch below swaps it out.
		SavedSearch origSavedSearch = getSavedSearchById(userContext, savedSearch.getId());
		String origName = origSavedSearch.getName();
		String origSearchTerm = origSavedSearch.getSearchTerm();
		String origCollectionPolicy = origSavedSearch.getCollectionPolicy();
		String newName = savedSearch.getName();
		String newSearchTerm = savedSearch.getSearchTerm();
		String newCollectionPolicy = savedSearch.getCollectionPolicy();
		updateSavedSearchWithType(savedSearch);
		SavedSearchPojo savedSearchPojo = SavedSearchBuilder.convertFromSavedSearchToPojo(savedSearch);
		// Data updates run before the wrapper is replaced, while the registry still holds the
		// original search.
		SavedSearchActionsRunner.performSavedSearchDataUpdates(
				new SavedSearchDataUpdateRequest(userContext, savedSearch.getId(), origName, newName, origSearchTerm,
						newSearchTerm, origCollectionPolicy, newCollectionPolicy));
		SavedSearchWrapper savedSearchWrapper = savedSearchIdToWrapper.get(savedSearch.getId());
		// From here on, getSavedSearchById returns the new object.
		savedSearchWrapper.setSavedSearch(savedSearch);
		savedSearchWrapper.setSavedSearchPojo(savedSearchPojo);
		updateWrapperWithModuleConfs(savedSearchWrapper);
		SavedSearchActionsRunner.performFirstTimeActions(savedSearchWrapper);

		// The search stays in the file it was loaded from; updates never move it to another file.
		String pathToFile = savedSearchWrapper.getPathToContainingFile();
		MultiSavedSearchPojo multiSavedSearchPojo = pathToMultiSavedSearchPojo.get(pathToFile);
		Map<String, SavedSearchPojo> idToSaveSearch = multiSavedSearchPojo.getIdToSaveSearch();
		idToSaveSearch.put(savedSearch.getId(), savedSearchPojo);

		AutoCompleteSourcesCacheManager.getInstance().setForceReload(true);
		saveToFile(pathToFile, multiSavedSearchPojo);

		AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, userContext, "CHANGE", "edit saved search", "SAVED_SEARCH", "edit saved search " + savedSearch.getName() + ": " + savedSearch);

		savedSearchesTimestamp = System.currentTimeMillis();
		String id = getUserId(userContext);
		editSavedSearch(userContext,id, savedSearch);
	}

	/**
	 * Copies the edited fields onto the registry object for this id, then refreshes the user cache
	 * and the parse response. An unknown id does nothing.
	 */
	protected synchronized void editSavedSearch(UserContext userContext, String id, SavedSearch newSavedSearch) {
		SavedSearch oldSavedSearch = getSavedSearchById(userContext, newSavedSearch.getId());
		if (oldSavedSearch != null) {
			oldSavedSearch.setName(newSavedSearch.getName());
			oldSavedSearch.setSearchTerm(newSavedSearch.getSearchTerm());
			oldSavedSearch.setDescription(newSavedSearch.getDescription());
			oldSavedSearch.setFixedInterval(newSavedSearch.getFixedInterval());
			oldSavedSearch.setTimeFilter(newSavedSearch.getTimeFilter());
			oldSavedSearch.setDefUnits(newSavedSearch.getDefUnitsMap());
			// Visibility is copied only when the new or the old value is null or empty; a change
			// from one non-empty value to another is not applied here.
			if ((newSavedSearch.getVisibility() == null || newSavedSearch.getVisibility().length() == 0)
					|| ((oldSavedSearch.getVisibility() == null || oldSavedSearch.getVisibility().length() == 0))) {
				oldSavedSearch.setVisibility(newSavedSearch.getVisibility());
			}
			updateSavedSearchesCache(id, userContext);
			updateSavedSearchSearchQueryParseResponse(oldSavedSearch, userContext);
		}
	}

	/**
	 * Picks the first file in sorted path order that is not a system file and holds fewer entries
	 * than savedSearches.maxNumOfSavedSearchPerFile (100 by default). Example: with the limit at
	 * 100, a file with 100 entries is skipped and the next one with 40 is chosen. When none
	 * qualifies, a new user-folder file named by the current milliseconds is returned.
	 */
	public String getFilePathForSaving() {
		long limitOfSavedSearch = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("savedSearches.maxNumOfSavedSearchPerFile", 100);
		for (Map.Entry<String, MultiSavedSearchPojo> pathVsMultiPojo : pathToMultiSavedSearchPojo.entrySet()) {
			if (systemPaths.contains(pathVsMultiPojo.getKey()) || pathVsMultiPojo.getValue().getIdToSaveSearch().size() >= limitOfSavedSearch)
				continue;
			return pathVsMultiPojo.getKey();
		}

		return pathToUser + System.currentTimeMillis() + ".json";
	}

	/**
	 * Always returns a non-empty id, falling back to DEFAULT_USER_ID.
	 */
	public String getUserId(UserContext userContext) {
		String id = DEFAULT_USER_ID;
		if (SAVE_SEARCHES_PER_USER) {
			if ((userContext != null) && (userContext.getUser() != null) && (userContext.getUser().getUser() != null)) {
				id = userContext.getUser().getUser().getName();
				if(id==null || id.length()==0) {
					id = DEFAULT_USER_ID;
				}
			}
		}
		return id;
	}

	/**
	 * Returns the registry object, not a copy, so changes made by a caller show up in every later
	 * listing.
	 */
	public synchronized SavedSearch getSavedSearchById(UserContext userContext, String savedSearchId) {
		SavedSearchWrapper savedSearchWrapper = savedSearchIdToWrapper.get(savedSearchId);
		return savedSearchWrapper == null ? null : savedSearchWrapper.getSavedSearch();
	}

	/**
	 * Tries an exact id lookup first, which returns the registry object, and then the loose search
	 * with the key as both id and name, which returns a clone.
	 */
	public SavedSearch getSavedSearchByKey(UserContext userContext, String savedSearchKey) {
		SavedSearch result = getSavedSearchById(userContext,savedSearchKey);
		if(result==null) {
			result = getSavedSearch(userContext,savedSearchKey,savedSearchKey,false);
		}
		return result;
	}

	/**
	 * Builds SEARCH, then an underscore plus the cleaned name, truncated, then an underscore and
	 * the current milliseconds. Example: a blank name at millis 12345 gives SEARCH_12345. Two
	 * calls with the same name in the same millisecond give the same id.
	 */
	public String generateSavedSearchId(String name) {
		String nameIfExists = StringUtil.isTrimmedNotEmpty(name) ? "_" + ZalmerioUtil.replaceSpecialCharectersFromId(name) : "";
		String truncatedName = StringUtil.truncate(nameIfExists, maxNumOfCharsForName);
		return SAVED_SEARCH_PREFIX + truncatedName+"_"+System.currentTimeMillis();
	}
	
	public List<SavedSearch> getSavedSearchesByName(UserContext userContext, String name) {
		return getSavedSearchesByName(userContext, name, false);
	}

	/**
	 * Compares names case-insensitively. With appendSuffix true and security on, duplicated names
	 * carry visibility suffixes, so they may not equal the plain name.
	 */
	public List<SavedSearch> getSavedSearchesByName(UserContext userContext, String name, boolean appendSuffix) {
		List<SavedSearch> result = new ArrayList<SavedSearch>();
		String userId = getUserId(userContext);
		SavedSearch savedSearch =  null;
		List<SavedSearch> savedSearchesList = getSavedSearchesList(userContext, userId, false, appendSuffix, true);
		if ((savedSearchesList!=null)&&(savedSearchesList.size() > 0)) {

			for (int i=0; i<savedSearchesList.size(); i++) {
				savedSearch = savedSearchesList.get(i);
				if (name.toLowerCase().equals(savedSearch.getName().toLowerCase())) {
					result.add(savedSearch);
				}
			}
		}

		return result;
	}

	/**
	 * Setting -1 makes the next getSeverityFilterCollections call treat the parse-response cache
	 * as stale and queue a refresh.
	 */
	public void resetUpdateSavedSearchesSearchParseResponseTimestamp() {
		this.updateTimestamp = -1;
	}

	/**
	 * Returns an empty list when savedSearch.globalCache.enabled is false. Otherwise one request
	 * is built per eligible search visible to the default user's context. A failure part-way is
	 * logged, and the requests built so far are returned.
	 */
	public List<SearchDataRequest> getAllSavedSearchGlobalCacheAsDataRequest() {
		ArrayList<SearchDataRequest> result = new ArrayList<SearchDataRequest>();
		if (!Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("savedSearch.globalCache.enabled", true)) {
			return result;
		}

		try {
			UserContextManager usersMgr = UserContextManager.getInstance();
			String id = getUserId(null);
			UserContext userContext = usersMgr.getUserContext(id);
			// The null userId selects the String overload, which derives the id from the context.
			List<SavedSearch> list = getSavedSearchesList(userContext, null);
			if (list!=null) {
				for (SavedSearch savedSearch : list) {
					// Searches for which shouldBeCalculatedByShredderAndGlobalCaches is false are
					// skipped before any parsing.
					if(!savedSearch.shouldBeCalculatedByShredderAndGlobalCaches()) {
						continue;
					}
					SearchDataRequest req = createGlobalSearchDataRequest(userContext, savedSearch);
					if (req!=null) {
						result.add(req);
					}
				}
			}
		} catch (Exception e) {
			log.error("Failed to create cache for saved searches ", e);
		}

		return result;
	}

	/**
	 * Returns null for a query with transaction after its first character, when data generation is
	 * off, when the query fails to parse, when the global-cache query is empty, when the
	 * configured range is auto, or when no date filter results. Any exception is logged and also
	 * gives null.
	 */
	public static SearchDataRequest createGlobalSearchDataRequest(UserContext userContext, SavedSearch savedSearch) {
		try {
			String query = savedSearch.getSearchTerm();
			// indexOf must be greater than 0, so a query that starts with transaction is not
			// rejected by this check.
			if (query.toLowerCase().indexOf("transaction") > 0) {
				return null;
			}
			if(!savedSearch.isGenerateData()) {
				return null;
			}
			
			long savedSearchMinStep = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("savedSearch.request.minStep", DateUtil.MINUTE);
			long savedSearchMaxStep = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("savedSearch.request.maxStep", 300000L);
			long minStep = -1;
			long minMsToRound = -1;
			String dataGenerationInterval = savedSearch.getDataGenerationInterval();
			long generation = SavedSearchManager.getInstance().getGenerationFrequency(dataGenerationInterval);
			// Clamps the generation interval into the step bounds. With bounds 60000 and 300000:
			// an interval of 600000 gives 300000, 120000 stays 120000, and 30000 is raised to
			// 60000. An interval of none gives -1 and leaves both values at -1.
			if(generation>0) {
				if(generation>savedSearchMaxStep) {
					minStep = savedSearchMaxStep;
					minMsToRound = savedSearchMaxStep;
				} else if(generation>savedSearchMinStep) {
					minStep = generation;
					minMsToRound = generation;
				}else {
					minStep =savedSearchMinStep; 
					minMsToRound = savedSearchMinStep;
				}
			}
			SearchDataRequest req = new SearchDataRequest();
			req.setUserContext(userContext);
			req.setGlobalCache(true);
			req.setQuery(query);
			req.setStep(minStep);
			req.setExecuteMode(SearchDataRequest.EXECUTE_MODE_GADGETS_JOB);
			req.setRequesterType(2);
			req.setSavedSearchId(savedSearch.getId());
			req.setSavedSearch(savedSearch);

			String timeRange = Configuration.getInstance().getPropertiesManager().getProperty("savedSearch.globalCache.default.timePeriod", "last#last10days");
			String origTimeRange = timeRange;
			// The range comes from savedSearch.globalCache.default.timePeriod, which defaults to
			// last#last10days.
			if (timeRange!=null) {
				SearchQueryParseResponse response = SearchUtil.getSearchQueryParseResponse(userContext, savedSearch.getSearchTerm());
				if ((response == null) || (response.getErrorMessage() != null && response.getErrorMessage().length() > 0)) {
					return null;
				}
				// A complex query replaces the raw term with its global-cache query. The over-time
				// step of the first non-view query can only lower a positive step; it never
				// replaces -1.
				if(response.getComplexQuery()!=null) {
					query = response.getComplexQuery().getGlobalQueryCache();
					if (query == null || query.length() <= 0) {
						return null;
					}
					req.setQuery(query);
					ComputationComplexQuery firstNonViewQuery = response.getComplexQuery().getFirstNonViewQuery();
					if(firstNonViewQuery!=null) {
						long stepFromQuery = firstNonViewQuery.getOveTimeStep(); 
						firstNonViewQuery.getOperationByType("overTime");
						if(stepFromQuery>0) {
							if(stepFromQuery<minStep) {
								minStep = stepFromQuery;
							}
						}
					}
				}
				// A configured range of auto produces no request.
				if(origTimeRange.equalsIgnoreCase("auto")&&timeRange.equalsIgnoreCase("auto")) {
					return null;
				}
				// For a range other than auto, the shorter of the two descriptive intervals is
				// kept.
				if(!origTimeRange.equalsIgnoreCase("auto")) {
					if(timeRange.equalsIgnoreCase("auto")){
						timeRange = origTimeRange;
					}
					else {
						long time = DateUtil.getDescriptiveTimeInterval(origTimeRange);
						long logsTime = DateUtil.getDescriptiveTimeInterval(timeRange);
						if(logsTime>time) {
							timeRange = origTimeRange;
						}
					}
				}

			}
			// When no step was derived, savedSearch.request.defaultStep is used, 300000 by
			// default.
			if(minStep<=0) {
				minStep = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("savedSearch.request.defaultStep", 300000L);
			}
			req.setStep(minStep);
			req.setFixedInterval(timeRange);
			// Frames that start with range round to MS_TO_ROUND_RANGE. A larger rounding taken
			// from the generation interval overrides either default.
			long msToRound = GadgetsHelper.MS_TO_ROUND;
			assert timeRange != null;
			if (timeRange.startsWith("range")) {
				msToRound = GadgetsHelper.MS_TO_ROUND_RANGE;
			}
			if(minMsToRound>0&&minMsToRound>msToRound) {
				msToRound = minMsToRound;
			}
			// Start and end times are set only when the filter has both a min and a max date;
			// otherwise the request carries only the fixed interval.
			DateFilter filter = DateUtil.getDateFilterFromTimeFrameKey(timeRange, msToRound, true, true);
			if (filter == null) {
				return null;
			}
			filter.updateMinTime();
			if (filter.getMinDate() != null && filter.getMaxDate() != null) {
				req.setStartTime(filter.getMinDate().getTime());
				req.setEndTime(filter.getMaxDate().getTime());
			}

			return req;
		} catch (Exception e) {
			log.error("Failed to create cache for saved search " + savedSearch.getName(), e);
		}

		return null;
	}

	/**
	 * Joins, with AND, the per-log query of each severity search, or of one search when an id is
	 * given. Each search contributes its source-specific query for logId, else its all-query, else
	 * its raw term when the parse gives neither. Example: two searches yielding a and b give a AND
	 * b. Returns null when nothing is collected.
	 */
	public String getSeveritySearchQuery(UserContext userContext, String logId, RecordMask recordMask, String savedSearchId) {
		StringBuffer sb = new StringBuffer();

		String id = DEFAULT_USER_ID;
		id = getUserId(userContext);
		// A null context means the severity list is not filtered by visibility.
		List<SavedSearch> severitySavedSearches = getSavedSearchesList(null, id, true,true, false);

		if ((severitySavedSearches!=null)&&(severitySavedSearches.size()>0)) {
			SavedSearch savedSearch = null;
			String searchQuery = null;
			String currentSearchQuery = null;
			SearchQueryParseResponse response = null;
			HashMap<String, String> sourcesToQueries = null;
			String allQuery = null;
			boolean found = false;

			for (int i=0; i<severitySavedSearches.size(); i++) {
				savedSearch = severitySavedSearches.get(i);
				if (savedSearchId != null && (!savedSearchId.equals(savedSearch.getId()))) {
					continue;
				}
				searchQuery = savedSearch.getSearchTerm();
				if (searchQuery==null||searchQuery.length()<=0)
					continue;

				response = SearchUtil.getSearchQueryParseResponse(userContext, searchQuery);

				if (response != null) {
					currentSearchQuery = null;
					found = false;
					sourcesToQueries = response.getSourcesToQueries();
					allQuery = response.getAllQuery();

					// A response with neither a sources map nor an all-query means the term
					// applies as written.
					if ((sourcesToQueries == null) && (allQuery == null)) {
						currentSearchQuery = searchQuery;
					}
					else {
						if ((sourcesToQueries != null) && (sourcesToQueries.size() > 0)) {
							currentSearchQuery = sourcesToQueries.get(logId);
							if (currentSearchQuery != null && currentSearchQuery.length() > 0) {
								found = true;
							}
						}

						if (found==false) {
							if ((allQuery != null) && (allQuery.length() > 0)) {
								currentSearchQuery = allQuery;
							}
						}
					}
				}

				if (currentSearchQuery != null) {
					if (sb.length()>0) {
						sb.append(" AND ");
					}
					sb.append(currentSearchQuery);
				}
			}

			if (sb.length()>0) {
				return sb.toString();
			}
		}

		return null;
	}


	/**
	 * Builds one FilterCollection per severity search that yields a non-empty query for logId,
	 * carrying the search's id, name and def units. It may first queue a background refresh of the
	 * parse cache. Returns null, not an empty array, when no collection is built.
	 */
	public FilterCollection[] getSeverityFilterCollections(UserContext userContext, String logId, RecordMask recordMask) {
		// update all the filter search query parse response cache if it has not been called for a long time
		long automaticUpdateInterval = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("savedSearches.automaticUpdateInterval", 300_000);
		// Example: with the 300000 default, a last refresh 400000 ms ago queues a new one. The
		// initial -1 always triggers, and the filters below still use whatever the cache holds
		// now.
		if (automaticUpdateInterval > 0 && (System.currentTimeMillis() - updateTimestamp) > automaticUpdateInterval) {
			getInstance().updateAllSavedSearchesSearchQueryParseResponse(userContext);
		}

		FilterCollection[] filterCollections = null;

		String id = DEFAULT_USER_ID;
		if (SAVE_SEARCHES_PER_USER) {
			id = getUserId(userContext);
		}
		// The id is DEFAULT_USER_ID unless per-user saving is on.
		List<SavedSearch> severitySavedSearches = getSavedSearchesList(null, id, true,true, false);

		if ((severitySavedSearches!=null)&&(severitySavedSearches.size()>0)) {
			List<FilterCollection> filterCollectionsList = new ArrayList<FilterCollection>();
			SavedSearch savedSearch = null;
			String searchQuery = null;
			String currentSearchQuery = null;
			HashMap<String, String> sourcesToQueries = null;
			String allQuery = null;
			boolean found = false;

			FilterCollection fc = null;
			QueryFilter queryFilter = null;

			for (int i=0; i<severitySavedSearches.size(); i++) {
				savedSearch = severitySavedSearches.get(i);
				searchQuery = savedSearch.getSearchTerm();
				if (searchQuery==null||searchQuery.length()<=0)
					continue;

				boolean cacheSearchQueryParseResponse = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("savedSearches.cacheSearchQueryParseResponse", true);
				SearchQueryParseResponse response = null;
				// With caching on, a missing entry is only logged; the response stays null and the
				// search contributes no filter.
				if (cacheSearchQueryParseResponse) {
					response = this.savedSearchIdToSearchQueryParseResponse.get(savedSearch.getId());
					if (response == null) {
						log.error("Saved search parse response doesn't exist in cache although it should be, id=" + savedSearch.getId() + ", name=" + savedSearch.getName() + ", query=" + savedSearch.getSearchTerm());
					}
				}
				else {
					response = SearchUtil.getSearchQueryParseResponse(userContext, searchQuery);
				}

				currentSearchQuery = null;
				// Responses that carry an error message are skipped the same way as missing ones.
				if (response != null && (response.getErrorMessage() == null || response.getErrorMessage().length() == 0)) {
					found = false;
					sourcesToQueries = response.getSourcesToQueries();
					allQuery = response.getAllQuery();

					if ((sourcesToQueries == null) && (allQuery == null)) {
						currentSearchQuery = searchQuery;
					}
					else {
						if ((sourcesToQueries != null) && (sourcesToQueries.size() > 0)) {
							currentSearchQuery = sourcesToQueries.get(logId);
							if (currentSearchQuery != null && currentSearchQuery.length() > 0) {
								found = true;
							}
						}

						if (found==false) {
							if ((allQuery != null) && (allQuery.length() > 0)) {
								currentSearchQuery = allQuery;
							}
						}
					}
				}

				// An empty query would filter nothing useful, so no collection is built for it.
				if (currentSearchQuery == null || currentSearchQuery.length() == 0) {
					continue;
				}

				fc = new FilterCollection();
				fc.setId(savedSearch.getId());
				fc.setName(savedSearch.getName());
				fc.setDefUnits(savedSearch.getDefUnitsMap());

				queryFilter = new QueryFilter(currentSearchQuery, recordMask);
				fc.addFilter(queryFilter);

				filterCollectionsList.add(fc);
			}

			if (filterCollectionsList.size()>0) {
				filterCollections = filterCollectionsList.toArray(new FilterCollection[0]);
			}
		}

		return filterCollections;
	}
	
	
	/**
	 * Parses the term without a user context and picks the query to classify. The result query is
	 * used when the original result query or the first non-view query is missing; otherwise the
	 * complex query itself is used. Checks run in a fixed order and the first true one wins, so a
	 * query that is both trix and transaction gets trix. With no complex query, the type stays
	 * simpleSearch.
	 */
	private static void updateSavedSearchWithType(SavedSearch savedSearch) {
		String type = SIMPLE_SEARCH;
		SearchQueryParseRequest request = new SearchQueryParseRequest();
		request.setQueryString(savedSearch.getSearchTerm());
		SearchQueryParseResponse searchQueryParseResponse = SearchUtil.getSearchQueryParseResponse(request);
		ComplexSearchQuery complexSearchQuery = null;
		if (searchQueryParseResponse != null && searchQueryParseResponse.getComplexQuery() != null) {
			ComplexSearchQuery complexQuery = searchQueryParseResponse.getComplexQuery();
			if (complexQuery.getOriginalResultComplexQuery() == null || complexQuery.getFirstNonViewQuery() == null) {
				complexSearchQuery = complexQuery.getResultComplexQuery();
			} else {	
				complexSearchQuery = complexQuery;
			}
		}
		if (complexSearchQuery != null) {
			if (complexSearchQuery.isTrix()) {
				type = TRIX;
			} else if (complexSearchQuery.isTransaction()) {
				type = TRANSACTIONS;
			} else if (complexSearchQuery.isAnomalyQuery()) {
				type = ANOMALIES;
			} else if (complexSearchQuery.isAnalytics()) {
				type = ANALYTICS;
			} else if (complexSearchQuery.isCluster()) {
				type = CLUSTER;
			} else if (complexSearchQuery.isCompare()) {
				type = COMPARE;
			} else if (complexSearchQuery.isComplexQuery()) {
				type = COMPLEX_QUERY;
			}
		}

		savedSearch.setType(type);
	}

	/**
	 * Gathers every legacy-suffixed file from each subfolder of the user environment folder into
	 * one map and writes it as a single new JSON file in the user folder. When an id appears in
	 * several files, the entry read last wins. If the environment folder is missing, nothing is
	 * written.
	 */
	public static void upgradeSavedSearches0() {
		if (!new File(pathToUser).exists())
			new File(pathToUser).mkdir();
		// The name uses the current milliseconds, the same scheme getFilePathForSaving uses for
		// new files.
		String pathToFile = pathToUser + System.currentTimeMillis() + ".json";
		Map<String, SavedSearchPojo> idToSavedSearch = new HashMap<>();
		File savedSearchFolder = new File(ZalmerioUtil.getUserEnvFolder());
		if (savedSearchFolder.exists()) {
			File[] savedSearchFolders = savedSearchFolder.listFiles();
			File savedSearchCurrentFolder = null;
			for (int i=0; ((savedSearchFolders!=null)&&(i<savedSearchFolders.length)); i++) {
				savedSearchCurrentFolder = savedSearchFolders[i];
				File[] SavesSearchFiles = savedSearchCurrentFolder.listFiles();
				if (SavesSearchFiles != null) {
					File searchSavedSearches = null;
					for (int j=0; j<SavesSearchFiles.length; j++) {
						searchSavedSearches = SavesSearchFiles[j];
						if (searchSavedSearches.getName().endsWith(SAVED_SEARCHES_EXTENSION)) {
							upgradeSavedSearch(searchSavedSearches, idToSavedSearch);
						}
					}
				}

			}

			// Written even when no legacy file was found, giving an empty container file.
			MultiSavedSearchPojo multiSavedSearchPojo = new MultiSavedSearchPojo(idToSavedSearch);

			saveToFile(pathToFile, multiSavedSearchPojo);
		}
	}

	/**
	 * Severity is set only when it is null. Collection policy, generation interval, data, results
	 * and aggregation flags, and enabled are always overwritten from properties.
	 */
	public static void updateSavedSearchDefaultValues(SavedSearch savedSearch) {
		if (savedSearch.getSeverity() == null)
			savedSearch.setSeverity(Configuration.getInstance().getPropertiesManager().getProperty("savedSearches.default.severity", "none"));
		savedSearch.setCollectionPolicy(Configuration.getInstance().getPropertiesManager().getProperty("savedSearches.default.collectionPolicy", "defaultSavedSearchLogCollectionPolicy"));
		savedSearch.setDataGenerationInterval(Configuration.getInstance().getPropertiesManager().getProperty("savedSearches.default.dataGenerationInterval", "auto"));
		savedSearch.setGenerateData(Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("savedSearches.default.generateData", false));
		savedSearch.setGenerateResults(Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("savedSearches.default.generateResults", true));
		savedSearch.setGenerateAggregations(Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("savedSearches.default.generateAggregations", true));
		savedSearch.setEnabled(Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("savedSearches.default.enabled", true));
		try {
			
			String s = "last#last15Minutes,Last 15 Minutes,15m,true;last#last30Minutes,Last 30 Minutes,30m,true;last#last60Minutes,Last 60 Minutes,60m,true;last#last3Hours,Last 3 Hours,3h,true;last#last12Hours,Last 12 Hours,12h,true;last#last24Hours,Last 24 Hours,24h,true;last#last7Days,Last 7 Days,7d,true;last#last14Days,Last 14 Days,14d,false;last#last1Months,Last 1 Month,1M,false;last#last3Months,Last 3 Months,3M,false;fixed#currentDay,Today,-,false;fixed#previousDay,Yesterday,-,false;fixed#currentWeek,This Week,-,false;fixed#previousWeek,Previous Week,-,false";
			// The literal above is only the default for savedSearches.fixedIntervalMenuItems; its
			// semicolon-separated entries are parsed by DateUtil.getGetTimeParams.
			String timeMenuItemsArr = Configuration.getInstance().getPropertiesManager().getProperty("savedSearches.fixedIntervalMenuItems", s);
			List<GetTimeParams> getTimeParams = DateUtil.getGetTimeParams(timeMenuItemsArr);
			// Only the ids of entries marked selected are kept. Any failure here is swallowed and
			// leaves the selected intervals unchanged.
			savedSearch.setSelectedTimeIntervals(getTimeParams.stream().filter(PlainModel::isSelected).map(PlainModel::getId).collect(Collectors.toList()));
		}
		catch (Exception e) {
		}
	}

	/**
	 * Reads one Java-serialized List of SavedSearch objects. Each entry has its fixed interval
	 * converted to the newer format, its type set and defaults applied before it becomes a pojo. A
	 * failure is logged and the file contributes whatever it added before the failure.
	 */
	private static void upgradeSavedSearch(File searchSavedSearches, Map<String, SavedSearchPojo> idToSavedSearch) {
		List savedSearchesList = null;
		FileInputStream fis = null;
		ObjectInputStream ois = null;

		if (searchSavedSearches.exists()) {
			try {
				String id = null;
				String fileName = searchSavedSearches.getName();
				// The id is the file name before the suffix.
				int index = fileName.indexOf(SAVED_SEARCHES_EXTENSION);
				if (index > -1) {
					id = fileName.substring(0, index);
				}


				// That id only gates the read; entries are keyed by each SavedSearch's own id.
				if (id != null) {
					fis = new FileInputStream(searchSavedSearches);
					ois = new ObjectInputStream(fis);
					//read object from file
					savedSearchesList = (List)ois.readObject();

					for (int i=0; i<savedSearchesList.size(); i++) {
						SavedSearch savedSearch = (SavedSearch)savedSearchesList.get(i);

						// The interval is converted before the defaults are applied, and the
						// defaults do not touch the fixed interval.
						updateSavedSearchTimeFilterToTimeFilter(savedSearch);
						updateSavedSearchWithType(savedSearch);
						updateSavedSearchDefaultValues(savedSearch);
						SavedSearchPojo savedSearchPojo = SavedSearchBuilder.convertFromSavedSearchToPojo(savedSearch);
						idToSavedSearch.put(savedSearch.getId(), savedSearchPojo);
					}
				}

			}
			catch (Exception e) {
				log.error("Failed to load saved searches from " + searchSavedSearches, e);
			}
			finally {
				// Closing the object stream also closes the file stream; the file stream is closed
				// on its own only when building the object stream failed.
				if (ois != null) {
					try {
						ois.close();
					}
					catch (IOException e) {
					}
				} else if (fis != null) {
					try {
						fis.close();
					}
					catch (IOException e) {
					}
				}
			}
		}

	}

	private static void updateSavedSearchTimeFilterToTimeFilter(SavedSearch savedSearch) {
		savedSearch.setFixedInterval(DateUtil.convertSearchTimeFilterToTimeFilter(savedSearch.getFixedInterval()));
	}

	/**
	 * Returns null for an unknown id.
	 */
	public File getSavedSearchRepositoryPathById(String savedSearchId) {
		SavedSearchWrapper savedSearchWrapper = savedSearchIdToWrapper.get(savedSearchId);
		if(savedSearchWrapper!=null) {
			return getSavedSearchRepositoryPath(savedSearchWrapper.getSavedSearch());
		}
		return null;
	}
	
	public File getSavedSearchRepositoryPath(SavedSearch savedSearch) {
		if(savedSearch==null) {
			return null;
		}
		return getSavedSearchRepositoryPath(savedSearch.getId());
	}

	/**
	 * The path is repository root plus id and is not checked for existence; null in gives null
	 * out.
	 */
	public File getSavedSearchRepositoryPath(String savedSearchId) {
		if(savedSearchId==null) {
			return null;
		}
		return new File(savedSearchRepositoryPath, savedSearchId);
	}

	/**
	 * Every registry search that passes the runnable check is included, regardless of how long ago
	 * it last ran.
	 */
	public List<SavedSearch> getRunnableSavedSearches() {
		List<SavedSearch> runnableSavedSearches = new ArrayList<>();
		for (SavedSearchWrapper savedSearchWrapper : savedSearchIdToWrapper.values()) {
			if (isSavedSearchRunnable(savedSearchWrapper.getSavedSearch(), ALLOW_UPDATING_RESULTS_FOR_DISABLED_SAVED_SEARCH)) {
				runnableSavedSearches.add(savedSearchWrapper.getSavedSearch());
			}
		}
		return runnableSavedSearches;
	}

	/**
	 * Runnable means non-null, enabled (or disabled ones allowed), generating data, and typed as
	 * something other than simpleSearch.
	 */
	private boolean isSavedSearchRunnable(SavedSearch savedSearch, boolean includeDisabled) {
		if (savedSearch != null && (savedSearch.isEnabled() || includeDisabled) && savedSearch.isGenerateData() && !SIMPLE_SEARCH.equals(savedSearch.getType())) {
			return true;
		}
		return false;
	}

	/**
	 * Enabled runnable searches are due when they have never produced a main result, or when their
	 * last result is older than their generation interval. Interval none is never due.
	 */
	public List<SavedSearch> getSavedSearchesThatShouldRun() {
		List<SavedSearch> savedSearchesToRun = new ArrayList<>();
		for (SavedSearchWrapper savedSearchWrapper : savedSearchIdToWrapper.values()) {
			SavedSearch savedSearch = savedSearchWrapper.getSavedSearch();
			if (!isSavedSearchRunnable(savedSearch, false)) {
				continue;
			}
			long savedSearchLastUpdateTimestamp = getInstance().getSavedSearchLastUpdateTimestamp(savedSearch.getId());
			String generationFrequency = savedSearch.getDataGenerationInterval();
			// auto resolves to savedSearches.autoGenerationFrequency, 5m by default.
			if ("auto".equals(generationFrequency)) {
				generationFrequency = Configuration.getInstance().getPropertiesManager().getProperty("savedSearches.autoGenerationFrequency", "5m");
			} else if ("none".equals(generationFrequency)) {
				continue;
			}
			// A negative timestamp means no main result info with a positive update time exists.
			if (savedSearchLastUpdateTimestamp < 0) {
				savedSearchesToRun.add(savedSearch);
			} else {
				long maxAllowedTimeDiffFromPrevRun = DateUtil.getDescriptiveTimeInterval(generationFrequency);
				// Example: with 5m parsed to 300000 ms and a last update at time T, the search is
				// due once the current time passes T plus 300000.
				if ((savedSearchLastUpdateTimestamp + (maxAllowedTimeDiffFromPrevRun)) < System.currentTimeMillis()) {
					savedSearchesToRun.add(savedSearch);
				}
			}
		}
		return savedSearchesToRun;
	}

	/**
	 * Returns milliseconds: auto uses the configured frequency, none gives -1, and anything else
	 * is parsed by DateUtil.getDescriptiveTimeInterval.
	 */
	public long getGenerationFrequency(String generationFrequency) {
		if ("auto".equals(generationFrequency)) {
			generationFrequency = Configuration.getInstance().getPropertiesManager().getProperty("savedSearches.autoGenerationFrequency", "5m");
		} else if ("none".equals(generationFrequency)) {
			return -1;
		}
		return DateUtil.getDescriptiveTimeInterval(generationFrequency);
	}

	/**
	 * Module confs are built on first access, which is needed in lazy mode, and then kept on the
	 * wrapper. Requires the id to be registered.
	 */
	public Map<String, SavedSearchModuleConf> getAllModulesConfForSavedSearch(String savedSearchId){
		SavedSearchWrapper savedSearchWrapper = savedSearchIdToWrapper.get(savedSearchId);
		if(savedSearchWrapper.getModuleConfOutputKeyToModules()==null) {
			updateWrapperWithModuleConfs(savedSearchWrapper);
		}
		return savedSearchWrapper.getModuleConfOutputKeyToModules();
	}

	public SavedSearchModuleConf getModulesConfForKey(SavedSearch savedSearch, String key){
		return getModulesConfForKey(savedSearch.getId(), key);
	}

	/**
	 * Returns null when no module has this key.
	 */
	public SavedSearchModuleConf getModulesConfForKey(String savedSearchId, String key){
		Map<String, SavedSearchModuleConf> allModulesConfForSavedSearch = getAllModulesConfForSavedSearch(savedSearchId);
		return allModulesConfForSavedSearch.get(key);
	}
	
	
	/**
	 * Returns an empty string for a null id, null when there is no positive update time, and a
	 * formatted date otherwise.
	 */
	public String getSavedSearchLastUpdateTime(String id) {
		if(id==null) {
			return "";
		}
		long savedSearchLastUpdateTimestamp = getSavedSearchLastUpdateTimestamp(id);
		if (savedSearchLastUpdateTimestamp > 0) {
			return DateUtil.formatDate(savedSearchLastUpdateTimestamp);
		} else {
			return null;
		}
	}
	
	/**
	 * Reads the main module's result.json through the eager request; -1 when there is none.
	 */
	public long getSavedSearchLastUpdateTimestamp(String savedSearchId) {
		SavedSearchModuleExecuterResultInfo main = getSavedSearchResultInfoForModule(savedSearchId, MAIN_MODULE_NAME);
		return main != null ? main.getResultUpdateTime() : -1;
	}

	/**
	 * Returns null when the id is not registered; otherwise the wrapper's valid result infos.
	 */
	public Map<String, SavedSearchModuleExecuterResultInfo> getAllLoadedResultInfosForSavedSearch(String searchId){
		if(savedSearchIdToWrapper!=null&&savedSearchIdToWrapper.get(searchId)!=null) {
			return savedSearchIdToWrapper.get(searchId).getValidResultInfos();
		}
		return null;
	}
	/**
	 * Eager, for the main result file; the Lazy and First variants below differ only in cache
	 * policy or file name.
	 */
	public SavedSearchModuleExecuterResultInfo getSavedSearchResultInfoForModule(String savedSearchId, String moduleName) {
		return getSavedSearchInfo(savedSearchId,moduleName, RESULT_JSON_FILE_NAME,true);
	}
	public SavedSearchModuleExecuterResultInfo getSavedSearchResultInfoForModuleLazy(String savedSearchId, String moduleName) {
		return getSavedSearchInfo(savedSearchId,moduleName, RESULT_JSON_FILE_NAME,false);
	}
	
	public  SavedSearchModuleExecuterResultInfo getSavedSearchFirstInfo(String savedSearchId, String moduleName){
		return getSavedSearchInfo(savedSearchId,moduleName, FIRST_RESULT_JSON_FILE_NAME,true);
	}
	/**
	 * The file path comes from the module conf when ModuleConfHelper gives one; otherwise it is
	 * the repository, id, module name and file name. Example: id S and module main with no conf
	 * path give repository/S/main/result.json. Content is returned only when its update time is
	 * positive, and any failure is logged and gives null.
	 */
	protected  SavedSearchModuleExecuterResultInfo getSavedSearchInfo(String savedSearchId, String moduleName, String fileName, boolean isEager){
		try {
			FileWrappersZalmeRioMemoryCacheHandler<SavedSearchModuleExecuterResultInfo> cacheHandler = ZalmeRioMemoryCacheHandlerManager.getInstance().getWrappedFilesCacheHandler("saveSearchResultInfo");
			File currSavedSearchRepositoryPath = getSavedSearchRepositoryPath(savedSearchId);
			SavedSearchModuleConf modulesConfForKey = getModulesConfForKey(savedSearchId, moduleName);
			
			// The module conf may be null here, for example when no module has this name; the
			// fallback path below covers a null result.
			String pathForSingleModuleConf = ModuleConfHelper.getPathForSingleModuleConf(currSavedSearchRepositoryPath, modulesConfForKey);
			if(pathForSingleModuleConf==null) {
				pathForSingleModuleConf  = Paths.get(currSavedSearchRepositoryPath.getAbsolutePath(), moduleName, fileName).toString();
			}else {
				pathForSingleModuleConf += "/" + fileName;
			}
			GetContentRequest<String, ? extends SavedSearchModuleExecuterResultInfo> request = isEager?EAGER_REQUEST:NON_EAGER_REQUEST;
			SavedSearchModuleExecuterResultInfo content = cacheHandler.getContent(pathForSingleModuleConf,request);
			// A result with a non-positive update time counts as absent, which
			// getSavedSearchLastUpdateTimestamp relies on to return -1.
			if (content !=null && content.getResultUpdateTime() > 0) {
				return content;
			}
		} catch (Exception e) {
			log.error("failed to get savedSearch last result info for " + savedSearchId + " and moduleName " + moduleName);
		}
		return null;
	}
	
	protected SavedSearchWrapper getWrapperForSavedSearch(String saveSearchId) {
		return savedSearchIdToWrapper.get(saveSearchId);
	}

	/**
	 * Collects the app context of every registered search; null is included when a search has
	 * none.
	 */
	public Set<String> getAllAppContexts() {
		Set<String> appContexts = new HashSet<>();
		for(SavedSearchWrapper savedSearchWrapper : savedSearchIdToWrapper.values()) {
			SavedSearch savedSearch = savedSearchWrapper.getSavedSearch();
			if(savedSearch != null) {
				appContexts.add(savedSearch.getAppContext());
			}
		}
		return appContexts;
	}

	/**
	 * Looks up the interval as a module key first. Otherwise it returns the first result-type
	 * module whose ResultExecutionInfo has this fixed interval, else null. fixedInterval must not
	 * be null for the fallback scan.
	 */
	public SavedSearchModuleConf getModulesConfFromTImeInterval(String savedSearchId, String fixedInterval){
		Map<String, SavedSearchModuleConf> allModulesConfForSavedSearch = getAllModulesConfForSavedSearch(savedSearchId);
		SavedSearchModuleConf savedSearchModuleConf = allModulesConfForSavedSearch.get(fixedInterval);
		if(savedSearchModuleConf==null) {
			for (SavedSearchModuleConf currentModuleConf : allModulesConfForSavedSearch.values()) {
				// Only modules of type result whose execution info is a ResultExecutionInfo are
				// compared; other modules are passed over.
				if("result".equals(currentModuleConf.getType()) && currentModuleConf.getExecutionInfo() instanceof ResultExecutionInfo executionInfo && fixedInterval.equals(executionInfo.getFixedInterval())) {
					return currentModuleConf;
				}
			}
		}
		return savedSearchModuleConf;
	}
}
