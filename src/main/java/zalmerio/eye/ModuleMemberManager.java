/*
 * Loads module definitions from XML files in the modules configuration directory and its numbered
 * storage subdirectories, and keeps four in-memory indexes: the module array, the id-to-module
 * map, the id-to-log-member map and the child-to-parent id map. updatedModuleList decides whether
 * a rebuild is due and runs either buildModulesList, which reparses every file, or
 * quickBuildModulesList, which reparses recently changed storage groups and carries the other
 * modules over; both build fresh maps and assign them to the fields only at the end. In
 * large-scale mode a serialized id-to-module cache with a timestamp lets getModuleFromFile reuse a
 * clone of a module instead of parsing its file. getNextModulesStorage and getNextLogsStorage hand
 * out numbered storage directories, and on the first load reorganizeLogsStorage moves flat files
 * into them.
 */
package zalmerio.eye;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.Configuration;
import zalmerio.eye.admin.global.filters.GlobalFilters;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.audit.event.SystemAuditEvent;
import zalmerio.eye.jobs.config.ZalmeRioJobsConfiguration;
import zalmerio.eye.search.LogColumnNamesCache;
import zalmerio.eye.search.SearchHistoryManager;
import zalmerio.eye.search.query.parser.autocomplete.AutoCompleteSourcesCacheManager;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.io.ZalmeRioFileSystemFactory;
import zalmerio.tools.ZalmerioSystemInfo;

public class ModuleMemberManager {

	static Logger log = Logger.getLogger(ModuleMemberManager.class);
	
	public static final String ROOT_MODULE_STORAGE_ID = "rootModuleStorageId";
	
	/**
	 * Key in the per-build meta map; its value becomes the string "true" once any module or member
	 * is found with permissions.
	 */
	public static final String PERMISSIONS_USED_KEY = "permissionsUsed";
	/**
	 * The serialized cache file is written by checkForSavingCache and read by
	 * loadModulesCacheFromFile.
	 */
	public static final String configCacheDirPath = Configuration.ZALMERIO_ROOT_PATH+"platform/configCache/";
	public static final String configCacheMembersObjPath = configCacheDirPath+"members.obj";

    public static final String MODULES_CONF_DIR = Configuration.ZALMERIO_ROOT_PATH+"conf/modules/";
    public static final String LOGS_CONF_DIR =  Configuration.ZALMERIO_ROOT_PATH+"conf/logsconf/";
	
    /**
     * When true on a cluster, every getAllModules and getModuleFromId call runs the full change
     * check in updatedModuleList.
     */
    public final static boolean CHECK_FOR_CHANGED = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("moduleMemberManager.checkForChanged", false);
    /**
     * Consulted only on a cluster with CHECK_FOR_CHANGED off; checks then go through
     * quickUpdatedModuleList, and getModuleFromId runs them at most once per
     * QUICK_CHECK_FOR_CHANGED_DELAY milliseconds.
     */
    public final static boolean QUICK_CHECK_FOR_CHANGED = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("moduleMemberManager.quickCheckForChanged", true);
    public final static int QUICK_CHECK_FOR_CHANGED_DELAY = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("moduleMemberManager.quickCheckForChangedDelay", 5000);
    public final static boolean isDebugMode = Configuration.getInstance().getPropertiesManager().isDebugMode();
    public final static boolean LARGE_SCALE_LOADED = Configuration.getInstance().isLargeScale();
    public final static boolean FILES_LISTOPTIMIZATION_ENABLED = LARGE_SCALE_LOADED || Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("moduleMemberManager.optimizeUpdate", false);
    /**
     * When set, each built module raises the build's lastModified to its file's modification time
     * if that is newer; it needs large scale or optimizeUpdate, plus Java 1.7 or later.
     */
    public final static boolean FILES_LIST_OPATIMIZE = FILES_LISTOPTIMIZATION_ENABLED && ZalmerioSystemInfo.isAtLeastJava1_7();
	
    /**
     * Maximum members per numbered storage directory; a value of zero or less turns nested
     * directories off.
     */
    public final static int INNER_STORAGE_DIRECTORY_SIZE = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("moduleMemberManager.innerStorageDirectorySize", 1000);
    /**
     * When false, the reorganize methods and updateLastStorage return at once.
     */
    public final static boolean USE_INNER_STORAGE_DIRECTORIES = INNER_STORAGE_DIRECTORY_SIZE > 0 && LARGE_SCALE_LOADED;
    
    /**
     * Minimum milliseconds between rescans of the newest storage directory's entry count; the
     * default 5*60000 is 300000.
     */
    protected static final long moduleMemberStorageMinCheckInterval = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("moduleMemberManager.moduleMemberStorageMinCheckInterval", 5*60000);//5min
    
    protected static final String storageDirectoryPattern = "\\d+";
    
    /**
     * Accepts only directories whose whole name is digits, such as "12"; these are the storage
     * subdirectories.
     */
    public static final FileFilter ModuleMemberStorageDirectoryFileFilter = new FileFilter() {
    	private final Pattern pattern = Pattern.compile(storageDirectoryPattern);
        public boolean accept(File pathname) {
        	return pathname.isDirectory() && pattern.matcher(pathname.getName()).matches();
        }
    };

    /**
     * Tests the name only, so it does not check that the entry is a regular file.
     */
    public static final FileFilter ModuleMemberFileFilter = new FileFilter() {
        public boolean accept(File pathname) {
            return pathname.getName().endsWith(".xml");
        }
    };

	/**
	 * Null until the first load, which is what makes getAllModules and getModuleFromId load on
	 * first use; build methods replace the array rather than changing it.
	 */
	public Module[] allModules = null;
	public HashMap<String, Module> moduleIdToModule = new HashMap<String, Module>(); 
	/**
	 * Holds only members of type "Log"; modules are looked up through moduleIdToModule.
	 */
	public HashMap moduleMemberIdToModuleMember = new HashMap<Object, Object>();
	/**
	 * Maps every member id, module or log, to the id of the module that lists it; getParent and
	 * the dangling scan depend on it.
	 */
	public HashMap childIdToParentId = new HashMap<Object, Object>();
	
	/**
	 * Static, so shared by all instances: names of files whose parse still failed on the last
	 * retry; a later failure for a listed name is rethrown without retrying.
	 */
	private static HashSet<String> failedToLoadModules = new HashSet<String>();
	
	/**
	 * Last storage handed out for each type; each is read and replaced only under its own lock
	 * object.
	 */
	protected ModuleMemberStorage lastModulesStorage = null;
	protected ModuleMemberStorage lastLogsStorage = null;
	protected Object lastModulesStorageLock = new Object();
	protected Object lastLogsStorageLock = new Object();
	/**
	 * Times of the last directory rescan; -1 makes the first allocation rescan.
	 */
	protected long lastLogsStorageUpdate = -1;
	protected long lastModulesStorageUpdate = -1;
	
	protected boolean permissionsUsed = false;
	
	/**
	 * Newest member modification time already loaded; -1 means no build has run and no cache was
	 * read, which makes the next build save the cache.
	 */
	protected long lastMemberModified = -1;
	/**
	 * Time of the last throttled quick check in getModuleFromId, or -1 before the first.
	 */
	protected long lastQuickCheck = -1;
	/**
	 * Recorded instead of running a check when the UI runs in a cluster and the check is not
	 * forced.
	 */
	protected long lastAccess = -1;
	
	
    /**
     * While true, updatedModuleList returns at once, so the list stays fixed while files are being
     * moved.
     */
    protected boolean isReorganizing = false;
    protected Object reorganizingLock = new Object();

	
	/**
	 * Reparses only the given files and copies every other module over from the current map.
	 * Because getAllFiles with useQuick returns all top-level files plus every file of each
	 * recently modified storage directory, a whole storage group is reparsed at once; old modules
	 * in a reparsed group are dropped. Example: if directory "3" changed, the old modules with
	 * storage id "3" or none are replaced by the reparsed ones, and the rest are carried over.
	 */
	private void quickBuildModulesList(File[] quickModuleFiles) {
		print("quickModuleFiles "+(quickModuleFiles == null ? "null" : quickModuleFiles.length));
		// Null or empty input keeps the current indexes unchanged.
		if(ArrayUtils.isEmpty(quickModuleFiles)) {
			return;
		}
		// allModules.length throws when allModules is null; the empty catch keeps that from
		// stopping the build.
		try {
			print("before:");
			print("allModules.length = "+allModules.length);
			print("moduleIdToModule.size() = "+moduleIdToModule.size());
			print("childIdToParentId.size() = "+childIdToParentId.size());
			print("moduleMemberIdToModuleMember.size() = "+moduleMemberIdToModuleMember.size());
		}
		catch(Exception e){
		}
		HashMap<String, Module> tmpModuleIdToModule = new HashMap<String, Module>(); 
		HashMap tmpModuleMemberIdToModuleMember = new HashMap<Object, Object>();
		// This local map shadows the field of the same name; the field is assigned below through
		// the qualified name.
		HashMap childIdToParentId = new HashMap<Object, Object>();
		ArrayList<Module> tmpAllModules = new ArrayList<Module>();
		HashMap meta = new HashMap<Object, Object>();
		// Storage ids of reparsed modules, used below to drop stale copies from the old map.
		Set<String> modifiedStorageIds = new HashSet<String>();
		
    	ModuleMemberChecker moduleMemberChecker = ModuleMemberChecker.getInstance();
    	moduleMemberChecker.update();
    	// Starts from the checker's newest modification time; file times may raise it below.
    	long lastModified = moduleMemberChecker.getLastMemberModified();
		try {
			HashMap moduleIdToModuleCache = moduleIdToModule;
			// On the first load in large scale, the serialized cache replaces the current map as
			// the reuse source and also sets lastMemberModified.
			if(allModules == null) {
				if (LARGE_SCALE_LOADED) {
					moduleIdToModuleCache = loadModulesCacheFromFile(moduleIdToModuleCache);
				}
			}
			DocumentBuilder builder = XMLUtil.createDocumentBuilder();
			
			// Defaults are a 10 ms sleep and one retry.
			final long retryOnFailParseXmlSleepInterval = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("moduleMemberManager.retryOnFailParseXml.sleepInterval", 10l);
			final int numberOfRetries = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("moduleMemberManager.retryOnFailParseXml.numberOfRetries", 1);
			
			Module mod = null;
			for(int i = 0; quickModuleFiles != null && i < quickModuleFiles.length; i++){
				 File moduleFile = quickModuleFiles[i];
				 mod = getModuleFromFile(builder, moduleFile, childIdToParentId, tmpModuleMemberIdToModuleMember, moduleIdToModuleCache, retryOnFailParseXmlSleepInterval, numberOfRetries, meta);
				 if(mod != null) {
					 if(mod.getStorageId() != null) {
						 modifiedStorageIds.add(mod.getStorageId());
					 }
					 else if("rootModule".equals(mod.getId())) {//add the rootModule storage id
						 modifiedStorageIds.add(ROOT_MODULE_STORAGE_ID);
					 }
					 tmpAllModules.add(mod);
					 tmpModuleIdToModule.put(mod.getId(), mod);
					if(FILES_LIST_OPATIMIZE) {
						long fileModified = moduleFile.lastModified();
						if(fileModified > lastModified) {
							lastModified = fileModified;
						}
					}
				 } 
			}	
		} 
		catch (Exception e) {
			 log.error("Failed to load modules from files", e);
		}		
		Map.Entry<String, Module> entry = null;
		// Carry-over pass: each old module outside the reparsed groups is kept and its members are
		// indexed again, so the new child-to-parent and log maps stay complete.
		for(Map.Entry<String, Module> temp : moduleIdToModule.entrySet()) {
			entry = temp;
			String moduleId = entry.getKey();
			Module module = entry.getValue();
			String storageId = module.getStorageId();
			if((storageId == null && modifiedStorageIds.contains(ROOT_MODULE_STORAGE_ID)) || (storageId != null && modifiedStorageIds.contains(storageId)) ) {
				continue;
			}
			tmpAllModules.add(module);
			tmpModuleIdToModule.put(moduleId, module);
			// Permissions are checked again here so that the meta flag also covers carried-over
			// modules.
			boolean permissionsUsed = isPermissionsUsed(meta, module, isPermissionsUsed(meta));
			updateChildIdToParentIdMap(childIdToParentId, tmpModuleMemberIdToModuleMember, meta, module, permissionsUsed);
		}
		try {
			print("after:");
			print("allModules.length = "+tmpAllModules.size());
			print("moduleIdToModule.size() = "+tmpModuleIdToModule.size());
			print("childIdToParentId.size() = "+childIdToParentId.size());
			print("moduleMemberIdToModuleMember.size() = "+tmpModuleMemberIdToModuleMember.size());
			print("");
		}catch(Exception e){}
		boolean doUpdate = true;
		if(doUpdate) {
			moduleMemberIdToModuleMember = tmpModuleMemberIdToModuleMember;
			moduleIdToModule = tmpModuleIdToModule;
			ModuleMemberManager.this.childIdToParentId = childIdToParentId;
			allModules = tmpAllModules.toArray(new Module[0]);
			// True only when no earlier build or cache load set a timestamp.
			boolean doSave = lastMemberModified == -1;
			lastMemberModified = lastModified;
			permissionsUsed = isPermissionsUsed(meta);
			if(doSave) {
				// Passes true, so an existing cache file is not overwritten.
				checkForSavingCache(true);
			}
		}
	}
	/**
	 * The property is read on each call, and output goes to the error level only when it is true.
	 */
	private static void print(String msg) {
		boolean print = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("moduleMemberManager.largeScaleUpdateModuleList.printToLog", false);
		if(!print) {
			return;
		}
		log.error(msg);
		
	}

	/**
	 * Rebuilds every index from the given files, so a module whose file is missing from the array
	 * is gone after the swap. Unchanged files can still be served from the cache by
	 * getModuleFromFile.
	 */
	private void buildModulesList(File[] moduleFiles) {
		HashMap<String, Module> tmpModuleIdToModule = new HashMap<String, Module>(); 
		HashMap tmpModuleMemberIdToModuleMember = new HashMap<Object, Object>();
		HashMap childIdToParentId = new HashMap<Object, Object>();
		ArrayList<Module> tmpAllModules = new ArrayList<Module>();
		HashMap meta = new HashMap<Object, Object>();
		
    	ModuleMemberChecker moduleMemberChecker = ModuleMemberChecker.getInstance();
    	moduleMemberChecker.update();
    	long lastModified = moduleMemberChecker.getLastMemberModified();
		try {
			HashMap moduleIdToModuleCache = moduleIdToModule;
			if(allModules == null) {
				if (LARGE_SCALE_LOADED) {
					moduleIdToModuleCache = loadModulesCacheFromFile(moduleIdToModuleCache);
				}
			}
			DocumentBuilder builder = XMLUtil.createDocumentBuilder();
			
			final long retryOnFailParseXmlSleepInterval = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("moduleMemberManager.retryOnFailParseXml.sleepInterval", 10l);
			final int numberOfRetries = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("moduleMemberManager.retryOnFailParseXml.numberOfRetries", 1);
			
			Module mod = null;
			for(int i = 0; moduleFiles != null && i < moduleFiles.length; i++){
				 File moduleFile = moduleFiles[i];
				 mod = getModuleFromFile(builder, moduleFile, childIdToParentId, tmpModuleMemberIdToModuleMember, moduleIdToModuleCache, retryOnFailParseXmlSleepInterval, numberOfRetries, meta);
				 if(mod != null) {
					 tmpAllModules.add(mod);
					 tmpModuleIdToModule.put(mod.getId(), mod);
					if(FILES_LIST_OPATIMIZE) {
						long fileModified = moduleFile.lastModified();
						if(fileModified > lastModified) {
							lastModified = fileModified;
						}
					}
				 } 
			}	
		} 
		catch (Exception e) {
			 log.error("Failed to load modules from files", e);
		}		
		// If an exception ends the loop early, the modules parsed so far are still published here.
		moduleMemberIdToModuleMember = tmpModuleMemberIdToModuleMember;
		moduleIdToModule = tmpModuleIdToModule;
		ModuleMemberManager.this.childIdToParentId = childIdToParentId;
		allModules = tmpAllModules.toArray(new Module[0]);
		boolean doSave = lastMemberModified == -1;
		lastMemberModified = lastModified;
		permissionsUsed = isPermissionsUsed(meta);
		if(doSave) {
			checkForSavingCache(true);
		}
	}
	
	/**
	 * An empty meta map gives false; only the exact string "true" counts.
	 */
	private static boolean isPermissionsUsed(HashMap meta) {
		return "true".equals(meta.get(PERMISSIONS_USED_KEY));
	}
	
	/**
	 * Returns the cache's map and sets lastMemberModified from it when the file reads back with a
	 * non-null map; otherwise it returns the argument. Any Throwable is logged and the argument is
	 * returned.
	 */
	private HashMap loadModulesCacheFromFile(HashMap moduleIdToModuleCache) {
		try {
			ModuleMemberManagerCache cache = null;
			cache = (ModuleMemberManagerCache)FileUtil.readFromSerializedFile(configCacheMembersObjPath, true);
			if(cache != null && cache.getHash() != null) {
				moduleIdToModuleCache = cache.getHash();
				lastMemberModified = cache.getLastModified();
			}
		}
		catch (Throwable e) {
			log.error("Failed to load cache from ser", e);
		}
		return moduleIdToModuleCache;
	}

	/**
	 * Writes only in large scale, on the master, when a map exists and lastMemberModified is
	 * positive.
	 */
	public void checkForSavingCache(boolean onlyIfNotExists) {
		if(!LARGE_SCALE_LOADED) {
			return;		
		}
		if(!Configuration.getInstance().isMaster()) {
			return;
		}
		// Both values are copied into locals first, so the map and time written belong together
		// even if a rebuild assigns the fields in the meantime.
		final long lastMod = lastMemberModified;
		final HashMap hash = moduleIdToModule;
		if(hash != null && lastMemberModified > 0) {
			try {
				if(onlyIfNotExists && new File(configCacheMembersObjPath).getAbsoluteFile().exists()) {
					return;		
				}
				ModuleMemberManagerCache cache = new ModuleMemberManagerCache();
				cache.setHash(hash);
				cache.setLastModified(lastMod);
				File f = new File(configCacheDirPath).getAbsoluteFile();
				// A failed mkdirs is logged, but the write is still attempted and its failure is
				// caught below.
				if(!f.exists()) {
					boolean result = f.mkdirs();
					if(!result) {
						log.error("Failed to create directory for saving cache file "+f);
					}
				}
				FileUtil.writeToSerializedFile(configCacheMembersObjPath, cache, true, true);
			} catch (Exception e) {
				log.error("Failed to save module members cache", e);
			}
		}
	}
	
	/**
	 * Forces a rebuild whatever the timestamps say.
	 */
	public synchronized void refreshModules(){
		updatedModuleList(true);
	}
	
	/**
	 * Returns true when a rebuild ran or a reorganization is in progress, and false when nothing
	 * changed or loading failed. Without force the checker rescans first; with force its last
	 * known value is used.
	 */
	protected synchronized boolean updatedModuleList(boolean forceUpdate){
		if(isReorganizing) {//no update during reorganization
			return true;
		}
		try {
			boolean firstTime = allModules == null || allModules.length == 0;
	    	ModuleMemberChecker moduleMemberChecker = ModuleMemberChecker.getInstance();
	    	if(!forceUpdate) {
				moduleMemberChecker.update();
	    	}
	    	long lastModified = moduleMemberChecker.getLastMemberModified();
			// Example: loaded 1000, checker reports 1000, so it returns false; if it reports 1200,
			// a rebuild follows.
			if(!forceUpdate && (allModules != null && allModules.length != 0) && lastModified <= lastMemberModified) {
					return false;
			}
			// Quick mode needs large scale, a non-empty list and the large-scale flag, or else the
			// general useQuick flag alone, which also applies on the first load.
			boolean useQuick = (LARGE_SCALE_LOADED && !firstTime && Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("moduleMemberManager.largeScaleUpdateModuleList.useQuick", false)) || Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("moduleMemberManager.updateModuleList.useQuick", false);
			long diff = 0l;
			File[] moduleFiles = null;
			if(useQuick) {
				// Only storage directories modified after lastModified, less the grace period, are
				// scanned in quick mode.
				moduleFiles = getAllModulesFiles(null, true, lastModified);
				long start = System.currentTimeMillis();
				quickBuildModulesList(moduleFiles);
				diff = System.currentTimeMillis() - start;
			}
			else {	
				moduleFiles = getAllModulesFiles();
				long start = System.currentTimeMillis();
				buildModulesList(moduleFiles);
				diff = System.currentTimeMillis() - start;
			}
			// Builds taking over one second are written to the audit log.
			if(diff > 1000) {
				final String message = "finished "+(useQuick ? "quick" : "standard")+" update modules cache for "+(moduleIdToModule == null ? 0 : moduleIdToModule.size())+" modules in "+diff;
				AuditManager.getInstance().write(new SystemAuditEvent(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "CHANGE", "configuration cache", "CONFIGURATION", message));
			}
			// On the first load only: fill missing log types, move files into storage directories,
			// then rescan the newest directories so allocation counts match the new layout.
			if(firstTime) {
				updateLogTypes();
				reorganizeLogsStorage();
				updateLastModulesStorage();
				updateLastLogsStorage();
			}
			return true;
		} catch (Exception e) {
			 log.error("Failed to load modules files", e);
		}	
		return false;
	}
	
	/**
	 * After a rebuild, or while a reorganization runs, marks the dependent caches as stale: global
	 * filter parse results, saved-search parse timestamps, job configuration, autocomplete sources
	 * and log column names.
	 */
	protected synchronized void quickUpdatedModuleListSynced(){
		try {
			boolean needToUpdate = updatedModuleList(false);
			if(needToUpdate) {
				GlobalFilters.getInstance().updateAllFilterSetSearchQueryParseResponse(null);
				SearchHistoryManager.getInstance().resetUpdateSavedSearchesSearchParseResponseTimestamp();
				ZalmeRioJobsConfiguration.getInstance().setNeedToBeUpdate(true);
				AutoCompleteSourcesCacheManager.updateNeedTimestamp();
				LogColumnNamesCache.updateNeedTimestamp();
			}
		} catch (Exception e) {
			 log.error("Failed to quick load modules files", e);
		}	
	}
	
	protected void quickUpdatedModuleList(){
		quickUpdatedModuleList(false);
	}
	
	/**
	 * In a clustered UI an unforced call only records the access time and skips the check.
	 */
	protected void quickUpdatedModuleList(boolean force){
		if(!force && SiteManagment.getInstance().isUiInCluster()) {
			lastAccess = System.currentTimeMillis();
		}
		else{
			quickUpdatedModuleListSynced();
		}
	}
	
	public Module[] getAllModules() throws IOException {
		return getAllModules(true);
	}

	/**
	 * First call loads; on a cluster with CHECK_FOR_CHANGED every call checks; on a cluster
	 * without it the quick path is used. Off a cluster, after the first load the cached array is
	 * returned with no check.
	 */
	public Module[] getAllModules(boolean force) throws IOException{
		if(allModules == null || (Configuration.getInstance().isCluster() && CHECK_FOR_CHANGED)) {
			updatedModuleList(false);
		}
		else if(Configuration.getInstance().isCluster() && !CHECK_FOR_CHANGED) {
			if(QUICK_CHECK_FOR_CHANGED) {
				quickUpdatedModuleList(force);
			}
		}
		return allModules;
	}

	
	public Module getModuleFromId (String id) throws IOException{
		return getModuleFromId(id,false);
	}
	public Module getModuleFromId (String id, boolean force) throws IOException{
		if(allModules == null || (Configuration.getInstance().isCluster() && CHECK_FOR_CHANGED) ) {
			updatedModuleList(false);
		}
		else if(Configuration.getInstance().isCluster() && !CHECK_FOR_CHANGED) {
			// Example with the 5000 ms default: last check at 10000, a call at 14000 skips, a call
			// at 15001 checks.
			if(QUICK_CHECK_FOR_CHANGED && (lastQuickCheck == -1 || (System.currentTimeMillis() - lastQuickCheck) > QUICK_CHECK_FOR_CHANGED_DELAY)) {
				quickUpdatedModuleList(force);
				lastQuickCheck = System.currentTimeMillis();
			}
		}
		// Returns null for an unknown id.
		return moduleIdToModule.get(id);
	}
	
	/**
	 * Looks up modules first, then log members; it never triggers loading, so before the first
	 * load it returns null.
	 */
	public ModuleMember getModuleMemberFromId (String id) throws IOException{
		ModuleMember result = moduleIdToModule.get(id);
		if(result == null) {
			result = (ModuleMember)moduleMemberIdToModuleMember.get(id);
		}
		return result;
	}
	
	/**
	 * Returns a module reused from the cache map when its file is older than lastMemberModified,
	 * otherwise it parses the file; either way its members are added to the maps passed in. Any
	 * exception is logged and the result is null.
	 */
	private Module getModuleFromFile(DocumentBuilder builder, File moduleFile, HashMap childIdToParentId, HashMap tmpModuleMemberIdToModuleMember, HashMap hash, final long retryOnFailParseXmlSleepInterval, final int numberOfRetries, HashMap meta) throws IOException{
		Module module = null;
		FileInputStream fi = null;
		try {
			// The file name without ".xml" is the cache key. Example: loaded time 5000, file time
			// 4000, so a clone is used; file time 6000, so the file is reparsed.
			if(hash != null && !hash.isEmpty()) {
		    	String name = moduleFile.getName();
		        if (name.endsWith(".xml")) {
		        	name = name.substring(0, name.length()-4);
		        	module = (Module)hash.get(name);
		        	if(module != null) {
		        		if(lastMemberModified > 0 && moduleFile.lastModified() < lastMemberModified) {
		        			module = (Module)module.clone();
		        		}
		        		else {
		        			module = null;
		        		}
		        	}
		        }
			}
			boolean permissionsUsed = isPermissionsUsed(meta);
			if(module == null) {
				if(builder == null) {
					builder = XMLUtil.createDocumentBuilder();
				}
				fi = new FileInputStream(moduleFile);
				Document doc = null;
				try {
					doc = builder.parse(fi);
				}
				catch(Exception e) {
					// With retries turned off, a failed first parse leaves doc null and the method
					// returns null.
					if(retryOnFailParseXmlSleepInterval >= 0 && numberOfRetries > 0) {
						if(failedToLoadModules.contains(moduleFile.getName())) {
							throw e;
						}
						// Example with one retry: sleep 10 ms, reopen and parse once; if that
						// fails the name is recorded and the exception reaches the outer catch,
						// which returns null.
						int i = 0;
						while(doc == null && i < numberOfRetries) {
							try {
								if(retryOnFailParseXmlSleepInterval > 0) {
									Thread.sleep(retryOnFailParseXmlSleepInterval);
								}
								// Each retry parses a fresh stream opened on the file.
								fi.close();
								fi = new FileInputStream(moduleFile);
								doc = builder.parse(fi);
							}
							catch(Exception e1) {
								if(i == (numberOfRetries - 1)) {
									failedToLoadModules.add(moduleFile.getName());
									throw e1;
								}
							}
							i++;
						}
						// Reached only after a retry succeeded.
						failedToLoadModules.remove(moduleFile.getName());
					}
				}
				if(doc != null){
					// Expects the first child to be an element containing a Module element; the
					// first such element configures the module.
					Element e = (Element) doc.getFirstChild();
					module = new Module();
					NodeList list = e.getElementsByTagName("Module");
					module.setConfiguration((Element) list.item(0));
					permissionsUsed = isPermissionsUsed(meta, module, permissionsUsed);
				}
			}
			// Runs for reused and parsed modules alike, so the maps are filled either way.
			updateChildIdToParentIdMap(childIdToParentId, tmpModuleMemberIdToModuleMember, meta, module, permissionsUsed);
		}
		catch (Exception e) {
			 log.error("Failed to get Module from file "+moduleFile, e);
			 return null;
		}
		finally {
			try {
				if(fi != null) {
					fi.close();
				}
			}
			catch (Exception e) {
				 log.error("Failed to close stream", e);
			}
		}
		return module;
	}

	/**
	 * Sets the meta flag once a module with permissions is found; the root module counts only when
	 * neither its view nor its edit list contains "All". Example: a root with view ["All"] leaves
	 * the flag unchanged. An incoming true is returned as it is.
	 */
	private boolean isPermissionsUsed(HashMap meta, Module module, boolean permissionsUsed) {
		if(module.getId() != null && !permissionsUsed){
			ModuleMemberPermissions permissions = module.getPermissions();
			if(permissions != null) {
				if(module.getId().equals("rootModule")) {//ignoring rootModule - check for default permissions for all users
					if(!permissions.viewMembers.contains("All") && !permissions.editMembers.contains("All")) {
						permissionsUsed = true;
					}
				}
				else {
					permissionsUsed = true;
				}
				if(permissionsUsed) {
					meta.put(PERMISSIONS_USED_KEY, "true");
				}
			}
		}
		return permissionsUsed;
	}

	/**
	 * Records every member's parent, adds members of type "Log" to the member map, and sets the
	 * meta flag if any member has permissions; callers see the flag through meta, not through the
	 * parameter.
	 */
	private void updateChildIdToParentIdMap(HashMap childIdToParentId, HashMap tmpModuleMemberIdToModuleMember,
			HashMap meta, Module module, boolean permissionsUsed) {
		if(module != null) {
			List members = module.getModuleMembers();
			if(members != null) {
				for (int i = 0; i < members.size(); i++) {
					ModuleMember mm = (ModuleMember)members.get(i);
					if(!permissionsUsed) {
						ModuleMemberPermissions permissions = mm.getPermissions();
						if(permissions != null) {
							permissionsUsed = true;
							meta.put(PERMISSIONS_USED_KEY, "true");
						}
					}
					childIdToParentId.put(mm.getId(), module.getId());
					if(mm.getType().equals("Log")) {
						tmpModuleMemberIdToModuleMember.put(mm.getId(), mm);
					}
				}
			}
		}
	}
	/**
	 * Needs allModules to be non-null; it runs only after the first build.
	 */
	private void updateLogTypes() {
		for (int i = 0; i < allModules.length; i++) {
			updateModuleMembersLogType(allModules[i]);
		}
	}

	@SuppressWarnings("rawtypes")
	private void updateModuleMembersLogType(Module mod) {
		if(mod != null && mod.getModuleMembers() != null) {
			ModuleMember child = null;
			SiteManagment mgmt = SiteManagment.getInstance();
			boolean needToSaveModule = false;
			for (int i = 0; i < mod.getModuleMembers().size(); i++) {
				child = (ModuleMember)mod.getModuleMembers().get(i);
				if(child != null && child.getType().equals("Log")) {
					String logType = child.getLogType();
					if(logType == null || logType.length() == 0) {
						try {
							Element browserElement = mgmt.getBrowserElem(child.getId(), false);
							if(browserElement != null) {
								logType = browserElement.getAttribute("type");
								
								if(logType != null) {
									child.setLogType(logType);
									needToSaveModule = true;
								}
							}
						} catch (Exception e) {
							log.error("Failed to get log type for "+child.getName(), e);
						}
					}
				}
			}
			if(needToSaveModule && Configuration.getInstance().isMaster()) {
				try {
					Module parent = mgmt.getParentModule(mod.getId());
					if(parent != null) {
						SiteManagment.getAdminInstance().addModule(mod, parent);
					}
				}
				catch(Exception e) {
					log.error("Failed save updated module "+mod.getName(), e);
				}
			}
		}
	}

	/**
	 * Runs on the master or off a cluster. It moves each flat log XML into a numbered storage
	 * directory, takes storage ids from getNextLogsStorage for members lacking one and passes each
	 * member to its parent, then assigns module storage ids and rewrites the module files starting
	 * from the root.
	 */
	protected synchronized void reorganizeLogsStorage() {
		if(!USE_INNER_STORAGE_DIRECTORIES) {
			return;
		}
		isReorganizing = true;
		if(!Configuration.getInstance().isCluster() || Configuration.getInstance().isMaster()) {//only master is doing that
			synchronized(reorganizingLock) {
				isReorganizing = true;
				File mdir = ZalmeRioFileSystemFactory.getZalmeRioFileSystem().createZalmeRioFile(new File(LOGS_CONF_DIR));
				File[] logFiles = mdir.listFiles(ModuleMemberFileFilter);
				ModuleMember mm = null;
				Module parentModule = null;
			    // After a reorganization the base directory holds no flat files, so later calls do
			    // nothing more.
			    if (logFiles != null && logFiles.length > 0) {
					SiteAdministrator admin = SiteManagment.getAdminInstance();
			    	for(int i = 0; i < logFiles.length; i++) {
			    		String lbmId = logFiles[i].getName();
			    		if(lbmId.endsWith(".xml")) {
			    			lbmId = lbmId.substring(0, lbmId.length()-4);
			    		}
			    		try {
			    			mm = getModuleMemberFromId(lbmId);
			    			if(mm != null) {
								String storageId = mm.getStorageId();	    			
				    			// Members that already have a storage id keep it; each
				    			// getNextLogsStorage call counts one more member in the returned
				    			// storage.
				    			if(storageId == null) {
				    				ModuleMemberStorage mmStorage = getNextLogsStorage();
				    				if(mmStorage != null) {
				    					storageId = mmStorage.getStorageId();
				    					mm.setStorageId(storageId);
				    				}
				    			}
				    			parentModule = getParent(lbmId);
				    			if(parentModule != null) {
				    				parentModule.addMember(mm);
				    			}
				    			if(storageId != null && storageId.length() > 0) {
				    				File storageDir = new File(mdir, storageId);
					    			storageDir.mkdirs();
				    				File newLogFile = new File(storageDir, lbmId+".xml");
					    			// The copy comes before the delete; a failure for one file is
					    			// logged and the loop goes on.
					    			FileUtil.copy(logFiles[i], newLogFile, true);
					    			FileUtil.deleteFile(logFiles[i]);
				    			}
			    			}
						} catch (Exception e) {
							log.error("Failed to load log browsing manager from file "+logFiles[i], e);
						}	    		
			    	}
			    	// Module storage ids are assigned before the root is saved, so the rewritten
			    	// files use the new directories.
			    	reorganizeModulesStorage();
			    	//update module.xml files
			    	try {
						Module rootModule = getModuleFromId("rootModule");
						if(rootModule != null) {
							saveModule(admin, rootModule);
						}
					} catch (IOException e) {
						log.error("Failed to get root module", e);
					}
			    }
			}
		}
		isReorganizing = false;
	}

	/**
	 * Gives non-root modules with no storage id one from getNextModulesStorage, in allModules
	 * order, and passes each to its parent; it moves no files itself, since saveModule writes them
	 * to their storage location.
	 */
	protected void reorganizeModulesStorage() {
		if(!USE_INNER_STORAGE_DIRECTORIES) {
			return;
		}
		if(!Configuration.getInstance().isCluster() || Configuration.getInstance().isMaster()) {//only master is doing that
			String modId = null;
			for(int i = 0; i < allModules.length; i++){
				Module module = allModules[i];
				modId = module.getId();
				if(!modId.equals("rootModule")){
					//update storage
					String storageId = module.getStorageId();
					if(storageId == null || storageId.length() == 0) {
						ModuleMemberStorage modulesStorage = getNextModulesStorage();
						if(modulesStorage != null) {
							storageId = modulesStorage.getStorageId();
							if(storageId != null && storageId.length() > 0) {
								module.setStorageId(storageId);
								//update module member
								Module parentModule = getParent(modId);
								if(parentModule != null) {
									parentModule.addMember(module);
								}
								else {
									System.out.println("No parent module for module "+module.getName());
								}
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Recursively writes the module and every child of type "Module" found in moduleIdToModule;
	 * the new file is written before the flat file in MODULES_CONF_DIR is deleted, and the root's
	 * flat file is kept.
	 */
	protected void saveModule(SiteAdministrator admin, Module module) {
		saveModuleToFile(admin, module);
		File mdir = ZalmeRioFileSystemFactory.getZalmeRioFileSystem().createZalmeRioFile(new File(MODULES_CONF_DIR));
		//delete old module file
		if(!module.getId().equals("rootModule")){
			File file = new File(mdir, module.getId()+".xml");
			if(file.exists()) {
				try {
					FileUtil.deleteFile(file);
				}
				catch(IOException e) {
					log.error("Failed to delete module conf file "+file, e);
				}
			}
		}
    	List members = module.getModuleMembers();
    	if(members != null && members.size() > 0) {
    		ModuleMember member = null;
    		for(int i = 0; i < members.size(); i++) {
    			member = (ModuleMember)members.get(i);
    			String type = member.getType();
    			if(type != null && type.equals("Module")) {
    				Module mod = moduleIdToModule.get(member.getId());
    				if(mod != null) {
    					saveModule(admin, mod);
    				}
    			}
    		}
    	}
	}
	/**
	 * Builds a document with a "Zalmerio" root element that carries the version attribute and
	 * holds the module's configuration, then saves it to the path that getModuleFile gives for the
	 * id and storage id; errors are logged.
	 */
	protected void saveModuleToFile(SiteAdministrator admin, Module module) {
		String id = module.getId();
    	String file = SiteManagment.getInstance().getModuleFile(id, module.getStorageId());
    	try {
	    	Document doc = admin.buildXml();
	        Element elem = doc.createElement("Zalmerio");
	        elem.setAttribute("version", Configuration.getVersion());
	    	Element elemx = module.getConfiguration(doc);
	    	elem.appendChild(elemx);
	        doc.appendChild(elem);
	        admin.saveXml(doc, file);
    	}
    	catch (Exception e) {
    		log.error("Failed to save module "+module+" to file "+file, e);
		}
	}
    public static class LogModuleFileFilter implements FileFilter{

        public LogModuleFileFilter() {
        }

        public boolean accept(File file) {

            // The name must end in "xml" in any case; a preceding dot is not required.
            return !file.isDirectory() && file.getName().toLowerCase().endsWith("xml");
        }
    }
    
    /**
     * Accepts files modified after the threshold minus a grace period that also pass the wrapped
     * filter, if one is given.
     */
    public static class NewlyModifiedFileFilter implements FileFilter{
        private FileFilter fileFilter = null;
        private long lastModified = -1;

        public NewlyModifiedFileFilter(FileFilter fileFilter, long lastModified) {
            // The default grace is 10*60000, which is 600000 ms.
            this(fileFilter, lastModified, Configuration.getInstance().getPropertiesManager().getPropertyAsLong("moduleMemberManager.largeScaleLoadDirGraceInMillis", 10*60000l));
        }


        public NewlyModifiedFileFilter(FileFilter fileFilter, long lastModified, long graceInMillis) {
            this.fileFilter =  fileFilter;
            // Example: lastModified 1000000 with grace 600000 accepts files modified after 400000.
            this.lastModified =  lastModified - graceInMillis;
        }

        public boolean accept(File file) {
            return file.lastModified() > lastModified && (fileFilter == null || fileFilter.accept(file));
        }
    }

    public Module getParent(String id)
    {
        return getParent(id, false);
    }
	/**
	 * Unknown children give null; the parent lookup goes through getModuleFromId, which may
	 * refresh the list, and an IOException also gives null.
	 */
	public Module getParent(String id, boolean force)
	{
		String parentId = (String) childIdToParentId.get(id);
		
		if (parentId != null) {
			Module mod = null;
			try {
				mod = getModuleFromId(parentId, force);
				return mod;
			} catch (IOException e) {
				return null;
			}
		} 
		else {
			return null;
		}
	}

       /**
        * Always returns true, whether or not a rebuild ran.
        */
       public boolean checkForUpdate()
       {
          updatedModuleList(false);
          return true;
       }
  
   /**   
     * Scans for dandling modules and logs: non-root members without a parent or whose parent is dandling.
     * 
     * If any are found, updates the module structure built by this class, then scans again for dandling.
     * 
     * @param removeModules -- contains the dandling modules found by this call. 
     * @param removeLogs -- contains the dandling logs found by this call. 
     */
	public synchronized void removeDandlingModulesAndLogs(HashMap removeModules, HashMap removeLogs)
	{
		// The first pass fills scratch maps only to detect dangling entries; if none are found,
		// the caller's maps stay untouched.
		HashMap removeModulesTmp = new HashMap<Object, Object>();
		HashMap removeLogsTmp = new HashMap<Object, Object>();
		removeDandlingModulesAndLogs0(removeModulesTmp, removeLogsTmp);
		if((!removeModulesTmp.isEmpty()) || (!removeLogsTmp.isEmpty())) {
			//refresh all module members
			updatedModuleList(true);
			removeDandlingModulesAndLogs0(removeModules, removeLogs);
		}
	}
	
	  
	public synchronized void removeDandlingModulesAndLogs0(HashMap removeModules, HashMap removeLogs)
	{
		if (allModules == null)
		{
			return;
		}
		HashSet<String> removeSet = new HashSet<String>();
		boolean needToDelete = true;
		// At most ten passes; each marks modules whose parent is missing or already marked, and
		// the loop stops after a pass that marks nothing. Example: with order C, B, A where A has
		// no parent, B is under A and C is under B, the passes mark A, then B, then C, and a
		// fourth pass ends the loop.
		for (int j = 0; needToDelete && (j < 10); j++) {
			needToDelete = false;
			for (int i = 0; i < allModules.length; i++)
			{
				Module mod = allModules[i];
				// Any id that contains "rootModule", not only the exact one, is skipped.
				if ((mod.getId().indexOf("rootModule") != -1) || (removeSet.contains(mod.getId())))
				{
					continue;
				}
		
				String parentId = (String) childIdToParentId.get(mod.getId());
				if ((parentId == null) || (removeSet.contains(parentId)))
				{
					removeSet.add(mod.getId());
					needToDelete = true;
					removeModules.put(mod.getId(), mod);
				}
			}
		}
		// A log file is marked when its parent is missing or marked, and the name of its parent
		// folder is recorded as the storage id; for a flat file this is the logs directory's own
		// name.
		File[] files = getAllLogsFiles();
		if(files != null) {
			for (int i = 0; i < files.length; i++)
			{
				File file = files[i];
		
		        String name = file.getName();
		        if ((name.endsWith(".xml")) )
				{
					name = name.substring(0, name.length() - 4);
					String parentId = (String) childIdToParentId.get(name);
					if ((parentId == null) || (removeSet.contains(parentId)))
					{
						File parentFolder = file.getParentFile();
						String storageId = parentFolder.getName();
						removeSet.add(name);
		                removeLogs.put(name, storageId);
					}
				}
		    }
		}
	}
	
	public File[] getAllLogsFiles() {
		return getAllLogsFiles(null);
	}
	
	protected File[] getAllLogsFiles(String storageId) {
		return getAllLogsFiles(storageId, false, -1);
	}
	
	protected File[] getAllLogsFiles(String storageId, boolean useQuick, long lastModified) {
	    return getAllFiles(LOGS_CONF_DIR, storageId, useQuick, lastModified);
	}
	
	public File[] getAllModulesFiles() {
		return getAllModulesFiles(null);
	}
	
	protected File[] getAllModulesFiles(String storageId) {
		return getAllModulesFiles(storageId, false, -1);
	}
	
	protected File[] getAllModulesFiles(String storageId, boolean useQuick, long lastModified) {
		return getAllFiles(MODULES_CONF_DIR, storageId, useQuick, lastModified);
	}

	/**
	 * Lists XML files in the base directory, or in base/storageId; when no storage id is given it
	 * also adds the files of each numeric subdirectory, one level deep. In quick mode only the
	 * subdirectories are filtered by modification time, while top-level files are always included.
	 */
	private File[] getAllFiles(String basePath, String storageId, boolean useQuick, long lastModified) {
		File modulesConfDir = new File(basePath);

		if(storageId != null) {
			modulesConfDir = new File(modulesConfDir, storageId);
		}
		
		modulesConfDir = ZalmeRioFileSystemFactory.getZalmeRioFileSystem().createZalmeRioFile(modulesConfDir);
		
		File[] files = modulesConfDir.listFiles(new LogModuleFileFilter());
		
		modulesConfDir = ZalmeRioFileSystemFactory.getZalmeRioFileSystem().createZalmeRioFile(modulesConfDir);
		
		File[] storageDirectories = null;
		if(modulesConfDir != null && storageId == null) {
			FileFilter fileFilter = ModuleMemberStorageDirectoryFileFilter;
			if(useQuick) {
				fileFilter = new NewlyModifiedFileFilter(fileFilter, lastModified);
			}
			storageDirectories = modulesConfDir.listFiles(fileFilter);
			if(storageDirectories != null && storageDirectories.length > 0) {
				for (File storageDirectory : storageDirectories) {
					File[] innerFiles = getAllFiles(basePath, storageDirectory.getName(), useQuick, lastModified);
					if(innerFiles != null && innerFiles.length > 0) {
						if(files == null || files.length == 0) {
							files = innerFiles;
						}
						else {
							File[] tmp = new File[files.length+innerFiles.length];
							System.arraycopy(files, 0, tmp, 0, files.length);
							System.arraycopy(innerFiles, 0, tmp, files.length, innerFiles.length);
							files = tmp;
						}
					}
				}
			}
		}
		return files;
	}

	
	/**
	 * Returns null for types other than "Module" and "Log".
	 */
	public ModuleMemberStorage getNextModuleMemberStorage(String type) {
		ModuleMemberStorage mmStorage = null;
		if(type != null) {
			if(type.equals("Module")) {
				mmStorage = getNextModulesStorage();
			}
			else if(type.equals("Log")) {
				mmStorage = getNextLogsStorage();
			}
		}
		return mmStorage;
	}

	/**
	 * Allocates one log slot: rescans when the last rescan is older than the interval, starts at
	 * "1" when there is none, and moves to the next number when the current one is full. Example:
	 * size 1000 and storage "4" holding 1000 gives a new storage "5" counting one member. An id
	 * that does not parse as a number restarts at "1".
	 */
	public ModuleMemberStorage getNextLogsStorage() {
		synchronized (lastLogsStorageLock) {
			if(System.currentTimeMillis() - lastLogsStorageUpdate > moduleMemberStorageMinCheckInterval) {
				updateLastLogsStorage();//refresh number of members in the last storage
			}
			if(lastLogsStorage == null) {
				lastLogsStorage = new ModuleMemberStorage("1");
				lastLogsStorage.addMember();
			}
			else {
				int numberMembers = lastLogsStorage.getNumberOfMembers();
				if(INNER_STORAGE_DIRECTORY_SIZE > 0 && numberMembers >= INNER_STORAGE_DIRECTORY_SIZE) {
					int nextStorageIdInt = 1;
					String currentStorageId = lastLogsStorage.getStorageId();
					if(currentStorageId != null && currentStorageId.length() > 0) {
						try {
							nextStorageIdInt = Integer.parseInt(currentStorageId);
							nextStorageIdInt++;
						}
						catch (Throwable e) {
							log.error("Failed to parse storage id "+currentStorageId, e);
						}
					}
					lastLogsStorage = new ModuleMemberStorage(String.valueOf(nextStorageIdInt));
				}
				lastLogsStorage.addMember();
			}
			return lastLogsStorage;
		}
	}
	/**
	 * Same allocation as for logs but on the module storage and its own lock.
	 */
	public ModuleMemberStorage getNextModulesStorage() {
		synchronized (lastModulesStorageLock) {
			if(System.currentTimeMillis() - lastModulesStorageUpdate > moduleMemberStorageMinCheckInterval) {
				updateLastModulesStorage();//refresh number of members in the last storage
			}
			if(lastModulesStorage == null) {
				lastModulesStorage = new ModuleMemberStorage("1");
				lastModulesStorage.addMember();
			}
			else {
				int numberMembers = lastModulesStorage.getNumberOfMembers();
				if(INNER_STORAGE_DIRECTORY_SIZE > 0 && numberMembers >= INNER_STORAGE_DIRECTORY_SIZE) {
					int nextStorageIdInt = 1;
					String currentStorageId = lastModulesStorage.getStorageId();
					if(currentStorageId != null && currentStorageId.length() > 0) {
						try {
							nextStorageIdInt = Integer.parseInt(currentStorageId);
							nextStorageIdInt++;
						}
						catch (Throwable e) {
							log.error("Failed to parse storage id "+currentStorageId, e);
						}
					}
					lastModulesStorage = new ModuleMemberStorage(String.valueOf(nextStorageIdInt));
				}
				lastModulesStorage.addMember();
			}
			return lastModulesStorage;
		}
	}
	
	protected void updateLastModulesStorage() {
		updateLastStorage("Module");
		lastModulesStorageUpdate = System.currentTimeMillis();
	}
	protected void updateLastLogsStorage() {
		updateLastStorage("Log");
		lastLogsStorageUpdate = System.currentTimeMillis();
	}
	
	/**
	 * Finds the numerically largest storage directory and seeds the count from all of its entries,
	 * XML or not. Example: directories "2", "9" and "10" pick "10". With no such directory the
	 * last storage is left as it was.
	 */
	protected void updateLastStorage(String type) {
		if(!USE_INNER_STORAGE_DIRECTORIES) {
			return;
		}
		boolean isModules = type.equals("Module");
		String path = isModules ? MODULES_CONF_DIR : LOGS_CONF_DIR;
		File dir = ZalmeRioFileSystemFactory.getZalmeRioFileSystem().createZalmeRioFile(new File(path));
		File[] storageDirectories = dir.listFiles(ModuleMemberStorageDirectoryFileFilter);
		
		//find greatest id
		int n = -1; 
		int maxStorageId = -1;
		if(storageDirectories != null && storageDirectories.length > 0) {
			for (int i = 0; i < storageDirectories.length; i++) {
				String name = storageDirectories[i].getName();
				try {
					// A digit string too large for an int throws, is logged and that directory is
					// ignored.
					int storageId = Integer.parseInt(name);
					if(storageId > maxStorageId) {
						maxStorageId = storageId;
						n = i;
					}
				}
				catch(Throwable e) {
					log.error("Failed to parse storage id "+storageDirectories[i], e);
				}
			}
		}
		if(n >= 0 && maxStorageId >= 0 && storageDirectories != null) {
			File maxStorageDirectory = storageDirectories[n];
			String[] files = maxStorageDirectory.list();
			int count = files != null ? files.length : 0;

			ModuleMemberStorage mmStorage = new ModuleMemberStorage(String.valueOf(maxStorageId));
			mmStorage.setNumberOfMembers(count);
			if(isModules) {
				setLastModulesStorage(mmStorage);
			}
			else {
				setLastLogsStorage(mmStorage);
			}
		}
	}
	public ModuleMemberStorage getLastModulesStorage() {
		synchronized (lastModulesStorageLock) {
			return lastModulesStorage;
		}
	}
	public void setLastModulesStorage(ModuleMemberStorage lastModulesStorage) {
		synchronized (lastModulesStorageLock) {
			this.lastModulesStorage = lastModulesStorage;
		}
	}

	public ModuleMemberStorage getLastLogsStorage() {
		synchronized (lastLogsStorageLock) {
			return lastLogsStorage;
		}
	}

	public void setLastLogsStorage(ModuleMemberStorage lastLogsStorage) {
		synchronized (lastLogsStorageLock) {
			this.lastLogsStorage = lastLogsStorage;
		}
	}

	/**
	 * Reflects the meta flag from the last build unless a caller has set it since.
	 */
	public boolean isPermissionsUsed() {
		return permissionsUsed;
	}

	public void setPermissionsUsed(boolean permissionsUsed) {
		this.permissionsUsed = permissionsUsed;
	}
}
