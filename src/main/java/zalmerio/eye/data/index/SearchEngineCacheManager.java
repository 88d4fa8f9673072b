/*
 * Keeps one shared, process-wide map from search cache keys to directory names under the search
 * cache root, and hands each search request a per-user cache directory inside the directory for
 * its key. load scans the root, wraps every subdirectory in a CacheDataDirectoryWrapper and
 * rebuilds the map from the keys the wrappers report. Lookups run getSearchDataRepository, then
 * getCacheDataDirectory, then getCacheDataDirectoryName, creating the key entry, the directory and
 * the user directory as needed unless the request is read-only. In cluster mode a FileWatcher
 * check triggers a full reload before a lookup. The maintenance methods build fresh wrappers from
 * a snapshot of the map.
 */
package zalmerio.eye.data.index;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.data.index.cache.CacheDataBackupRequest;
import zalmerio.eye.data.index.cache.CacheDataDirectoryWrapper;
import zalmerio.eye.data.index.cache.CacheDataMaintenanceRequest;
import zalmerio.eye.data.index.cache.CacheDataUserDirectory;
import zalmerio.eye.search.common.SearchDataRepository;
import zalmerio.eye.search.common.SearchDataRequest;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.UserContextManager;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.FileWatcher;
import zalmerio.eye.util.ZalmerioFileLock;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.util.io.ZalmeRioFileSystemFactory;

/**
 * Singleton obtained through getIntsance; the map accessors below all synchronize on the one
 * instance.
 */
public class SearchEngineCacheManager {
	
	/**
	 * The three paths are computed once at class load by plain string concatenation onto the
	 * platform path, with no separator added.
	 */
	public static String SEARCH_ENGINE_CACHE_PATH = ZalmerioUtil.getPlatformPath()+"searchCache";
	public static String SEARCH_ENGINE_CACHE_ERROR_PATH = ZalmerioUtil.getPlatformPath()+"cacheError";
	public static String SEARCH_ENGINE_CACHE_BACKUPS_PATH = ZalmerioUtil.getPlatformPath()+"backups/searchCache";
	/**
	 * Read once at class load with a default of false; while false, getSearchDataRepository
	 * returns null before doing any file work.
	 */
	public static final boolean USE_SEARCH_ENGINE_CACHE = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("searchEngineCache.useCache",false);
	/**
	 * When false, a missing user directory is only created for requests that carry a fixed
	 * interval.
	 */
	public static final boolean CACHE_NON_FIXED_INTERVAL_QUERIES = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("searchEngineCache.cacheNonFixedIntervalQueries",false);
	public static final boolean keepWrappers = false;
	
	public static final String USER_SEARCH_DIRECTORY_PREFIX = "usr_";
	public static final String GADGET_SEARCH_DIRECTORY_PREFIX = "gdt_";
	public static final String USER_GADGET_SEARCH_DIRECTORY_PREFIX = "usrgdt_";
	public static final String MONITOR_SEARCH_DIRECTORY_PREFIX = "monitor_";
	/**
	 * Name of the serialized key-to-directory map in the cache root; _load reads it and store
	 * writes it.
	 */
	public static final String SEARCH_ENGINE_CACHE_FILE = "searchEngineCacheInfo.ser";
	private static SearchEngineCacheManager current;

	/**
	 * Cache key to directory name, both Strings; load and _load replace the whole map rather than
	 * editing it.
	 */
	protected HashMap searchQueriesKeysToDirectories = new HashMap();
	/**
	 * Cache key to wrapper; a second wrapper with the same key replaces the first, and load looks
	 * these up by directory name when reusing wrappers.
	 */
	protected HashMap dataDirectoriesWrappers = new HashMap();
	
	/**
	 * Holds directory names, not keys: directories found to duplicate a key that another directory
	 * already maps, skipped on later reuse-mode loads.
	 */
	protected HashSet<String> ignoreKeysToDirectories = new HashSet<String>();
	/**
	 * Watcher time taken at the previous load; load compares directory modification times against
	 * it to decide which held wrappers are stale.
	 */
	protected long lastUpdated = -1;
	/**
	 * Assigned in load before the root existence check, so it is non-null after construction even
	 * when the cache root is missing; _load replaces it with a watcher on the map file.
	 */
	protected FileWatcher fileWatcher = null;
	
	protected HashMap locks = new HashMap();
	/**
	 * Serializes directory-name generation so the sleep in generateCacheDataDirectoryName spaces
	 * the timestamps apart.
	 */
	protected Object generateLock = new Object();
	
	
	protected final static Logger log = Logger.getLogger(SearchEngineCacheManager.class);

	
	/**
	 * The method is static synchronized and so already holds the class monitor; the inner block
	 * re-enters that same monitor. The first caller pays for a full directory scan in the
	 * constructor.
	 */
	public static synchronized SearchEngineCacheManager getIntsance(){
		if ( current == null) {
			synchronized (SearchEngineCacheManager.class) {
				if ( current == null) {
					current = new SearchEngineCacheManager();
				}
			}
		}
		return current;
	}
	
	/**
	 * init has an empty body here, so construction amounts to one load.
	 */
	private SearchEngineCacheManager(){
		load();
		init();
	}
	
	/**
	 * Example: a load that takes 6200 ms exceeds the default limit of 5000 ms and is logged as an
	 * error; the reload still completes either way.
	 */
	protected void reload(){
		long start = System.currentTimeMillis();
		load();
		init();
		long end = System.currentTimeMillis();
		if ( (end-start) > Configuration.getInstance().getPropertiesManager().getPropertyAsLong("searchEngineCache.reload.errorTime", 5000)){
			log.error("search cache reloading time " + (end-start));
		}
	}
	
    /**
     * Reads the serialized map from the map file instead of scanning directories. In cluster mode
     * it makes up to 5 attempts, with a 100 ms sleep after each failure; otherwise it makes one.
     * If the cache root is missing it returns without touching the watcher or the map.
     */
    protected void _load() {
    	File searchEngineCacheDir = new File(SEARCH_ENGINE_CACHE_PATH);
    	if ( !searchEngineCacheDir.exists()){
    		return;
    	}
    	File cacheFile = new File(searchEngineCacheDir,SEARCH_ENGINE_CACHE_FILE);
    	// The wrapped File is the one both watched and read.
    	cacheFile = ZalmeRioFileSystemFactory.getZalmeRioFileSystem().createZalmeRioFile(cacheFile);
    	fileWatcher = new FileWatcher(cacheFile);
    	
    	// Re-checks the root, now also requiring a directory, and requires the map file to exist;
    	// otherwise the new watcher is kept but the map stays as it was.
    	if ( searchEngineCacheDir.exists() && searchEngineCacheDir.isDirectory() && cacheFile.exists()){
            FileInputStream fileIn = null;
            ObjectInputStream objIn = null;
            int maxReadAttempts = Configuration.getInstance().isCluster() ? 5 : 1;
            int currentAttempt = 0;
            int sleepIntervalBetweenReads = 100;
            boolean read = false;
            
            
            while ( !read && currentAttempt < maxReadAttempts){
            try{
	            fileIn	= new FileInputStream(cacheFile);
	            objIn = new ObjectInputStream(fileIn);
	            // A file holding something other than a HashMap fails this cast, which the generic
	            // catch below treats like any read failure and retries.
	            HashMap keysToDirectories = (HashMap)objIn.readObject();
	            read = true;
	            currentAttempt++;
	            
	            // The swap happens under the instance monitor so the synchronized accessors see
	            // either the whole old map or the whole new one.
	            synchronized( this ){
	            	searchQueriesKeysToDirectories =keysToDirectories;
	            }
	       }catch(Exception e){
			   log.error("Failed to load search engine cache information from " + cacheFile,e);
			   currentAttempt++;
               try{
            	   Thread.sleep(sleepIntervalBetweenReads);
               }catch(InterruptedException ie){}
	    	}finally{
	    		// Closing the ObjectInputStream also closes the FileInputStream beneath it, so the
	    		// raw stream is closed directly only when the object stream was never built.
	    		if (objIn != null ){
	    			try{
	                    objIn.close();
	               }catch(IOException e){
	            	   log.error("Failed to close search engine cache information file " + cacheFile,e);
	               }
	    		}else if ( fileIn != null ){
	    			try{
	    				fileIn.close();
	    			}catch(IOException e){
	    				log.error("Failed to close search engine cache information file " + cacheFile,e);
	    			}
	    			
	    		}
	    	}
          }
    	}
      }
    
    /**
     * Rebuilds the key-to-directory map by scanning the subdirectories of the cache root. With the
     * reuse property on (the default), wrappers already held are kept by directory name and
     * rebuilt only when their directory changed since the previous load. Directories whose wrapper
     * has a key are registered. Keyless ones that the wrapper flags for removal are deleted.
     */
    protected void load() {
    	boolean reuse = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("searchEngineCache.useCache.loading.reusePrevResults",true);
    	
    	File searchEngineCacheDir = ZalmeRioFileSystemFactory.getZalmeRioFileSystem().createZalmeRioFile(new File(SEARCH_ENGINE_CACHE_PATH));
    	// With reuse off, every load starts a new watcher; with reuse on, the existing watcher is
    	// kept once created.
    	if ( !reuse || fileWatcher == null){
    		fileWatcher = new FileWatcher(searchEngineCacheDir);
    	}
    	// A missing root leaves the map and lastUpdated as they were.
    	if ( !searchEngineCacheDir.exists()){
    		return;
    	}

    	// Example: if the previous load recorded 1000, a held wrapper whose directory was modified
    	// at 1500 is rebuilt, while one modified at 900 is reused.
    	long previousUpdated = lastUpdated;
    	lastUpdated = fileWatcher.getLastFilesChanged();
    	

    	// Only directories count, so the map file and any other plain files in the root are
    	// skipped.
    	File[] cacheDirectories = searchEngineCacheDir.listFiles(new FileFilter(){
    		public boolean accept(File pathname){
    			return pathname.isDirectory();
    		}
    	});
    	
    	// listFiles returns null on an I/O error; the old map is then kept.
    	if ( cacheDirectories != null ){
    		
    		boolean reloadModified = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("searchEngineCache.useCache.loading.reloadModified",true);
    		
    		if ( reuse) {
    			fileWatcher.setCheckForChangePeriod(500);
    		}
    		
    		// The scan yields directory names, while dataDirectoriesWrappers is keyed by cache
    		// key, so held wrappers are re-indexed by name first.
    		HashMap<String,CacheDataDirectoryWrapper> directoriesToWrappers = new HashMap<String, CacheDataDirectoryWrapper>();
    		
    		if (reuse && dataDirectoriesWrappers != null ) {
    			for (Object o : dataDirectoriesWrappers.values()) {
    				CacheDataDirectoryWrapper wrapper = (CacheDataDirectoryWrapper)o;
    				directoriesToWrappers.put(wrapper.getDirectory().getName(), wrapper);
    			}
    		}
    	
    		HashMap keysToDirectories = new HashMap();
    		for ( int i = 0 ; i < cacheDirectories.length ; i++){
    			String directoryName = cacheDirectories[i].getName();
    			CacheDataDirectoryWrapper wrapper = directoriesToWrappers.get(directoryName);
    			

    			// True only when no wrapper was held for this directory; a held wrapper discarded
    			// as stale below leaves it false, so duplicate-key detection only applies to
    			// directories with no wrapper held.
    			boolean loaded = wrapper == null;
    			
    			if (reuse && wrapper != null && reloadModified){
    				
    				if ( wrapper.getDirectory().lastModified() > previousUpdated){
    					wrapper = null;
    				}
    			}
    			
    			if ( wrapper == null) {
    				
    				// A directory recorded as a duplicate is skipped only when no wrapper for it
    				// is held.
    				if (reuse && ignoreKeysToDirectories.contains(directoryName)) {
    					continue;
    				}
    				
    				wrapper = new CacheDataDirectoryWrapper(cacheDirectories[i],true);
    			}
    			
    			String cacheKey = wrapper.getCacheKey();
    			
				// A null or empty key means the directory is not mapped at all.
				if ( cacheKey != null && cacheKey.length() > 0){
					// A directory read fresh whose key is already mapped to another directory is
					// recorded in ignoreKeysToDirectories, so later reloads skip it unless a
					// wrapper for it is already held. It is still added this time, and the map
					// keeps whichever directory comes last in listing order.
					if ( loaded && reuse && searchQueriesKeysToDirectories.containsKey(cacheKey) && !directoryName.equals(searchQueriesKeysToDirectories.get(cacheKey))) {
						ignoreKeysToDirectories.add(directoryName);
					}
					
					// Registers the wrapper under its key; a later directory with the same key
					// overwrites the earlier one here and in keysToDirectories.
					addCacheDataDirectoryWrapper(wrapper);
					keysToDirectories.put(cacheKey,cacheDirectories[i].getName());
				}else if ( wrapper.needToBeRemove() ){
					
					// Removal is attempted only for keyless directories the wrapper flags; a
					// failed delete is logged and the scan continues.
					try{
						FileUtil.deleteFile(wrapper.getDirectory(), true);
					}catch(IOException e) {
						log.error("Failed to delete empty cache directory " + cacheDirectories[i],e);
					}
				}
				
    		}
    		// The fresh map replaces the old one whole, so a key added since the last scan is
    		// dropped unless its directory now reports that key.
    		searchQueriesKeysToDirectories = keysToDirectories;
    	}
    }
    
    /**
     * Hook run after every load; empty here.
     */
    protected void init(){
    }
    
    /**
     * Serializes the current map to the map file. The first write goes straight to the file; later
     * writes go to a .tmp file that is then swapped in. It is synchronized so the map cannot
     * change while it is written. It returns false when the root cannot be created or the write
     * fails.
     */
    protected synchronized boolean store(){
    	
    	File searchEngineCacheDir = new File(SEARCH_ENGINE_CACHE_PATH);
    	
    	if (!searchEngineCacheDir.exists() ){
    		boolean dirCreated =  searchEngineCacheDir.mkdirs();
    		if ( !dirCreated) {
    			return false;
    		}
    	}
    	
    	String tmpCacheFileName = SEARCH_ENGINE_CACHE_FILE + ".tmp";
    	File tmpCacheFile = new File(searchEngineCacheDir,tmpCacheFileName);
    	String oldCacheFileName = SEARCH_ENGINE_CACHE_FILE + ".old";
    	File oldCacheFile = new File(searchEngineCacheDir,oldCacheFileName);
    	File cacheFile = new File(searchEngineCacheDir,SEARCH_ENGINE_CACHE_FILE);
        FileOutputStream fileOut = null;
        ObjectOutputStream objOut = null;
        
        // Decides whether a swap is needed: with no existing file there is nothing to preserve, so
        // the file itself is the target.
        boolean cacheFileExists = cacheFile.exists();
        
        ZalmerioFileLock zalmerioFileLock = null;
        // an existing cache file is replaced by writing a temp file first and swapping it in
        File targetFile = cacheFileExists ? tmpCacheFile : cacheFile;
        boolean success = false;
        
        try{
            	
            	// In cluster mode a lock file guards the target path; the outer finally releases
            	// it.
            	if ( Configuration.getInstance().isCluster()) {
            		zalmerioFileLock =  ZalmerioFileLock.createLockFile(targetFile.getAbsolutePath());
            	}
            	
        try{
            	fileOut	= new FileOutputStream(targetFile);
        	    objOut = new ObjectOutputStream(fileOut);
  	            
  	            objOut.writeObject(searchQueriesKeysToDirectories);
  	          success = true;
  	            
        }catch(Exception e){
     	   log.error("Failed to store gadgets cache information to " + cacheFile,e);
  	         success = false;
     }finally{
            // Closing the object stream also closes the file stream; the swap follows in this
            // branch's finally only if both the write and the close succeeded.
            if (objOut != null ){
               try{
                 objOut.close();
               }catch(IOException e){
            	   log.error("Failed to close gadgets cache file " + cacheFile,e);
            	   success = false;
               }finally {
      	         // The swap runs in finally, and only when the write and close succeeded. The
      	         // order is old, then temp, then delete old. If the second rename fails, the old
      	         // file is renamed back so the cache file still exists.
      	         if ( success && cacheFileExists){
      	        	if ( FileUtil.rename(cacheFile,oldCacheFile,true)){
      	        		try { Thread.sleep(50);}catch(InterruptedException ie){}
      	        		if ( FileUtil.rename(tmpCacheFile, cacheFile, true)) {
      	        		  try { Thread.sleep(50);}catch(InterruptedException ie){}
      	        	      try{
				  	    		FileUtil.deleteFile(oldCacheFile);
				  	        }catch(Exception re){
				  	        	log.error("Failed to delete file " + oldCacheFileName,re);
				  	        }
      	        		}else {
      	        			FileUtil.rename(oldCacheFile,cacheFile,true);
      	        		}
      	        	}
      	         }
               }
            }else if ( fileOut != null ){
               try{
            	   fileOut.close();
               }catch(IOException e){
            	   log.error("Failed to close gadgets cache file " + cacheFile,e);
               }finally{
      	         if ( success && cacheFileExists){
        	        	if ( FileUtil.rename(cacheFile,oldCacheFile,true)){
        	        		try { Thread.sleep(50);}catch(InterruptedException ie){}
        	        		if ( FileUtil.rename(tmpCacheFile, cacheFile, true)) {
        	        			try { Thread.sleep(50);}catch(InterruptedException ie){}
        	        			try{
      					  	    		FileUtil.deleteFile(oldCacheFile);
      					  	        }catch(Exception re){
      					  	        	log.error("Failed to delete file " + oldCacheFileName,re);
      					  	        }
        	        		}else {

        	        			FileUtil.rename(oldCacheFile,cacheFile,true);
        	        		}
        	        	}
      	         }
               }
            }
     }
   
          
    }catch(Exception e){
    	// Covers failures outside the inner try, such as creating the lock; the finally still
    	// releases any lock taken.
    	log.error("Failed to store search cache data to " + cacheFile,e);
		return false;
    }finally{
    	if ( zalmerioFileLock != null && Configuration.getInstance().isCluster()) {
    		ZalmerioFileLock.releaseFileLock(zalmerioFileLock);
    	}
    }
    	
    	
    	return success;
    }

    /**
     * Builds a fresh wrapper on every call, reading the directory anew, or returns null when the
     * directory does not exist.
     */
    protected CacheDataDirectoryWrapper loadCacheDataDirectoryWrapper(String cacheDataDirectoryName) {
    	File cacheDataDirectory = new File(SEARCH_ENGINE_CACHE_PATH,cacheDataDirectoryName);
    	CacheDataDirectoryWrapper wrapper = null;
    	if (cacheDataDirectory.exists()){
    		wrapper = new CacheDataDirectoryWrapper(cacheDataDirectory,true);
    	}
    	return wrapper;
    }
    
    /**
     * Passes false so the gadget and monitor limits become Long.MAX_VALUE and only user and
     * temporary search data is aged out.
     */
    public void searchClean(){
    	clean0(false);
    }
    
    /**
     * Applies the configured gadget and monitor limits as well as the search limits.
     */
    public void clean(){
    	clean0(true);
    }
    
    /**
     * Reads the four age limits, each defaulting to -1. Without gadgets, the gadget and monitor
     * limits become Long.MAX_VALUE; a monitor limit of -1 also becomes Long.MAX_VALUE. An unset
     * temporary limit copies the user limit; for example, a user limit of 86400000 with no
     * temporary limit gives both 86400000.
     */
    private void clean0(boolean includeGadgets){
    	long maxTimeToKeepGadgetData = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("searchEngineCache.maxTimeToKeepGadgetData", -1);
    	if (!includeGadgets){
    		maxTimeToKeepGadgetData = Long.MAX_VALUE;
    	}
    	long maxTimeToKeepMonitorData = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("searchEngineCache.maxTimeToKeepMonitorData", -1);
    	if ((!includeGadgets) || (maxTimeToKeepMonitorData == -1)){
    		maxTimeToKeepMonitorData = Long.MAX_VALUE;
    	}
    	
    	long maxTimeToKeepUserSearchData = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("searchEngineCache.maxTimeToKeepUserSearchData", -1);
    	long maxTimeToKeepTempSearchData = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("searchEngineCache.maxTimeToKeepTempSearchData", -1);
    	if (maxTimeToKeepTempSearchData == -1){
    		maxTimeToKeepTempSearchData = maxTimeToKeepUserSearchData;
    	}
    	
    	CacheDataMaintenanceRequest maintenanceRequest = new CacheDataMaintenanceRequest(maxTimeToKeepGadgetData, 
    			  maxTimeToKeepUserSearchData,
    			  maxTimeToKeepTempSearchData,
    			  maxTimeToKeepMonitorData);
    	
    	List cacheDataDirWrappers = new ArrayList();
    	
    	// Wrappers are built under the lock, but clearOldData runs after it is released, so the
    	// file work does not block the accessors.
    	synchronized (this) {
    		Iterator it = searchQueriesKeysToDirectories.values().iterator();
    		while ( it.hasNext()){
    			String cacheDataDirectoryName = (String)it.next();
    			
    			File cacheDataDirectory = new File(SearchEngineCacheManager.SEARCH_ENGINE_CACHE_PATH,cacheDataDirectoryName);
    			if ( cacheDataDirectory.exists()) {
    				// Fresh wrappers are used here, not the ones held in dataDirectoriesWrappers.
    				CacheDataDirectoryWrapper wrapper = new CacheDataDirectoryWrapper(cacheDataDirectory,true);
    				cacheDataDirWrappers.add(wrapper);
    			}
    		}
		}
    	
		for ( int i = 0 ; i< cacheDataDirWrappers.size() ; i++){
			CacheDataDirectoryWrapper wrapper = (CacheDataDirectoryWrapper)cacheDataDirWrappers.get(i);
			wrapper.clearOldData(maintenanceRequest);
			
		}
		
    }
    
    
    /**
     * Takes a new backup when no backup directory is newer than the minimum interval and the keep
     * count is positive, then prunes backups down to the keep count. Example: with the default
     * keep count of 0, no backup is taken and every existing backup directory is deleted by the
     * pruning step.
     */
    public void backup() {
	    
    	boolean needToBackup = true;
    	File searchCacheBackupsDir = new File(SEARCH_ENGINE_CACHE_BACKUPS_PATH);
    	if (searchCacheBackupsDir.exists()) {
	    	File[] backupDirs = searchCacheBackupsDir.listFiles( new FileFilter() {
	    		public boolean accept(File dir) {
	    			return dir.isDirectory();
	    		}
	    	});
	    	if ((backupDirs != null) && (backupDirs.length > 0)) {
	    		long latestBackupTimestamp = -1;
	    		
	    		if (backupDirs.length==1){
	    			latestBackupTimestamp = backupDirs[0].lastModified();
	    		}else{
	    		for (int i = 0; i < backupDirs.length; i++) {
	    			long timestamp = backupDirs[i].lastModified();
	    			if (timestamp > latestBackupTimestamp) {
	    				latestBackupTimestamp = timestamp; 
	    			}
	    		}
	    		}
	    		
	    		if (latestBackupTimestamp != -1) {
	    			long minBackupInterval = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("searchEngineCache.backup.minBackupInterval",7200000);
	    			// The default interval is 7200000 ms; a backup made 1 hour ago therefore
	    			// blocks a new one. An interval of 0 or less disables the check.
	    			if ((minBackupInterval > 0) && (System.currentTimeMillis() - latestBackupTimestamp) < minBackupInterval) {
	    				needToBackup = false;
	    			}
	    		}
	    	}
    	}
    	
    	int numberOfBackupsToKeep = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("searchEngineCache.backup.numberOfBackupsToKeep", 0);
    	
    	if (needToBackup && (numberOfBackupsToKeep > 0)) {
    		try {
    			File searchCacheDir = new File(SEARCH_ENGINE_CACHE_PATH);
    			if (searchCacheDir.exists()) {
    			
    			File[] searchCacheDirectories = searchCacheDir.listFiles(
	        			new FileFilter() {
	        				public boolean accept(File dir) {
	        					return dir.isDirectory();
	        				}
	        			});
	        	// A top-level cache directory qualifies when at least one of its subdirectories
	        	// contains a "cache" entry; the break adds each directory at most once.
	        	if ((searchCacheDirectories != null) && (searchCacheDirectories.length > 0)) {
	        		List<File> searchCacheDirectoriesToBackup = null;
	        		for (int i = 0; i < searchCacheDirectories.length; i++) {
	        			File searchCacheDirectory = searchCacheDirectories[i];
	        			File[] userDirectories = searchCacheDirectory.listFiles(
	        					new FileFilter() {
	        						public boolean accept(File dir) {
	        							return dir.isDirectory();
	        						}
	        					});
	        			if ((userDirectories != null) && (userDirectories.length > 0)) {
	        				for (int j = 0; j < userDirectories.length; j++) {
	        					File userCacheDirectory = new File(userDirectories[j], "cache");
	    			            if (userCacheDirectory.exists()) {
	    			            	if (searchCacheDirectoriesToBackup == null) {
	    			            		searchCacheDirectoriesToBackup = new ArrayList<File>();
	    			            	}
	    			            	searchCacheDirectoriesToBackup.add(searchCacheDirectory);
	    			            	break;
	    			            }	
        					}
	        			}
	        		}
	        		
	        		if (searchCacheDirectoriesToBackup != null) {
	        			// Named by the current millisecond; mkdirs returns false if that directory
	        			// already exists, and then no backup is taken.
	        			File newBackupDir = new File(searchCacheBackupsDir, String.valueOf(System.currentTimeMillis()));
	        			if (newBackupDir.mkdirs()) {
	        				// The audit record is written before any data is copied.
	        				AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "CHANGE", "Search Engine Cache", "SEARCH_ENGINE", "Backing up search engine cache to " + newBackupDir.getAbsolutePath());
	        				
	        				CacheDataBackupRequest backupRequest = new CacheDataBackupRequest(newBackupDir);
	        				for (int i = 0; i < searchCacheDirectoriesToBackup.size(); i++) {
	        					File searchCacheDirectory = searchCacheDirectoriesToBackup.get(i);
	        					CacheDataDirectoryWrapper wrapper = new CacheDataDirectoryWrapper(searchCacheDirectory,false);
	        					wrapper.backupData(backupRequest);
	        				}
	        			}else{
	        				log.error("Failed to create search cache backup dir " + newBackupDir);
	        			}
	        		}
        			}
    			}
    		}catch(Exception e) {
    			log.error("An error occured while backing up search engine cache", e);
    		}
    	}
    	
    	if (searchCacheBackupsDir.exists()) {
    		File[] backupDirs = searchCacheBackupsDir.listFiles( new FileFilter() {
	    		public boolean accept(File dir) {
	    			return dir.isDirectory();
	    		}
	    	});
	    	if ((backupDirs != null) && (backupDirs.length > 0) && (numberOfBackupsToKeep >= 0) && (backupDirs.length > numberOfBackupsToKeep)) {
	        	// Sorts oldest first by modification time, so the deletion loop removes from the
	        	// front.
	        	Arrays.sort(backupDirs, new Comparator<File>() {
	    			public int compare(File first, File second) {
	    				long firstLastModified = first.lastModified();
	    				long secondLastModified = second.lastModified();
	    				if (firstLastModified < secondLastModified) {
	    					return -1;
	    				} else if (firstLastModified > secondLastModified) {
	    					return 1;
	    				} else {
	    					return 0;
	    				}
	    			}
	    		});
	        	for (int i = 0; i < backupDirs.length; i++) {
	        		// Example: with 5 backups and a keep count of 3, indexes 0 and 1 are deleted,
	        		// and at index 2 the 3 remaining are kept.
	        		if ((backupDirs.length - i) <= numberOfBackupsToKeep) {
	        			break;
	        		}
	        		File backupDir = backupDirs[i];
	        		// Each removal is audited before the delete is attempted; a failed delete is
	        		// logged and the loop goes on.
	        		AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "CHANGE", "Search Engine Cache", "SEARCH_ENGINE", "Removing old search engine cache backup directory " + backupDir.getAbsolutePath());
	        		try {
	    				FileUtil.deleteFile(backupDir);
	    			}catch(IOException e) {
	    				log.error("An error occured while removing old search engine cache directory " + backupDir.getAbsolutePath(), e);
	    			}
	        	}
	        }
    	}
    }
    
    protected synchronized CacheDataDirectoryWrapper getCacheDataDirectoryWrapper(String cacheKey){
    	return (CacheDataDirectoryWrapper)dataDirectoriesWrappers.get(cacheKey);
    }
    
    protected synchronized void addCacheDataDirectoryWrapper(CacheDataDirectoryWrapper wrapper){
    	dataDirectoriesWrappers.put(wrapper.getCacheKey(),wrapper);
    }
    
    protected synchronized void removeCacheDataDirectoryWrapper(String cacheKey){
    	dataDirectoriesWrappers.remove(cacheKey);
    }
    
    /**
     * Returns the directory name for a key, or null when the key is not mapped.
     */
    protected synchronized String getCacheDataDirectory(String cacheKey){
    	return (String)searchQueriesKeysToDirectories.get(cacheKey);
    }
    protected synchronized boolean cacheDataCached(String cacheKey){
    	return searchQueriesKeysToDirectories.containsKey(cacheKey);
    }
    
    /**
     * Returns the removed directory name, or null if the key was absent.
     */
    protected synchronized String removeCacheDataDirectory(String cacheKey){
    	return (String)searchQueriesKeysToDirectories.remove(cacheKey);
    }
    
    /**
     * Overwrites any name already stored for the key.
     */
    protected synchronized void addCacheDataDirectoryName(String cacheKey, String searchCacheDirectoryName){
    	searchQueriesKeysToDirectories.put( cacheKey, searchCacheDirectoryName);
    }
    
    public File getCacheDataDirectory(SearchDataRequest searchDataRequest){
    	if ( Configuration.getInstance().isCluster() && fileWatcher.isFileChanged(true)){
   		    reload();
   	      }
    	
    	String cacheKey = searchDataRequest.getCacheKey();
    	if (cacheKey == null) {
    		return null;
    	}
    	
    	File cacheDataDirectory = searchDataRequest.getCacheDirectory();
    	if (cacheDataDirectory != null) {
    		return cacheDataDirectory;
    	}
    	
    	String cacheDataDirectoryName = null;
   	
    	String user = null;
    	UserContext userContext = searchDataRequest.getUserContext();
    	if ( userContext != null) {
    		user = userContext.getUserName();
    	}
    	if ( user == null) {
    		user = "noSecurity";
    	}
    	
    	// The name is always null at this point, so the map lookup always runs.
    	if (cacheDataDirectoryName == null){
    		cacheDataDirectoryName = getCacheDataDirectoryName(cacheKey, !searchDataRequest.isReadOnly());
    		
    	}
    
    	if ( cacheDataDirectoryName == null ){
    		return null;
    	}
    	
    	String fixedInterval = searchDataRequest.getFixedInterval();
        long startTime = searchDataRequest.getStartTime();
        long endTime = searchDataRequest.getEndTime();

        
        
    	// A fresh wrapper per request; held wrappers are not consulted here.
    	CacheDataDirectoryWrapper wrapper = loadCacheDataDirectoryWrapper(cacheDataDirectoryName);
    	
        if ( wrapper == null ){
        	if (searchDataRequest.isReadOnly()) {
        		return null;
        	}
        	File dir = new File(SearchEngineCacheManager.SEARCH_ENGINE_CACHE_PATH,cacheDataDirectoryName);
        	wrapper = new CacheDataDirectoryWrapper(dir,cacheKey,searchDataRequest.getQuery());
        	wrapper.storeCacheDirInfo();
        	fileWatcher.updateLastChanged();
        }
        
        CacheDataUserDirectory userDir = null;
        if (StringUtils.isNotEmpty(searchDataRequest.getDrillDownOwnerUser()) && searchDataRequest.isGadgetDrillDown()) {
        	userDir = wrapper.getUserDirectory(searchDataRequest, searchDataRequest.getDrillDownOwnerUser());
        }
        
        if (userDir == null) {
        	userDir = wrapper.getUserDirectory(searchDataRequest, user);
        }
        if (userDir == null){
        	
        	if (searchDataRequest.isReadOnly()) {
        		return null;
        	}
        	
        	// A new user directory is created only for fixed-interval requests, unless non-fixed
        	// caching is enabled; otherwise null is returned.
        	if ((fixedInterval != null) || CACHE_NON_FIXED_INTERVAL_QUERIES ) {
        		userDir = new CacheDataUserDirectory(wrapper,user,fixedInterval,startTime, endTime, searchDataRequest.getLiveStartTime(),searchDataRequest.getStep(),
        				searchDataRequest.isGlobalCache());
        		wrapper.addCacheDataUserDirectory(userDir);
        	}
        }
        

        if ( userDir != null) {
        	if ( searchDataRequest.isValidateCacheTimes()){
	        	long userDirStartTime = userDir.getStartTime();
	        	long userDirEndTime = userDir.getEndTime();
	        	// An end time one millisecond short of a whole second is rounded up before
	        	// comparing; for example 59999 becomes 60000. A mismatch in either start or end
	        	// time replaces the user directory with one that has no fixed interval.
	        	if (( endTime%1000) == 999 ){
	        		endTime+=1;
	        	}
	        	if ( (userDirStartTime != startTime) || (userDirEndTime != endTime)) {
	        		userDir = new CacheDataUserDirectory(wrapper,user,null,startTime, endTime, searchDataRequest.getLiveStartTime(),searchDataRequest.getStep(),
	        				searchDataRequest.isGlobalCache());
	        		wrapper.addCacheDataUserDirectory(userDir);
	        	}
        	}
	        // Read-only requests leave the access info and stored user-directory info untouched.
	        if ( !searchDataRequest.isReadOnly() ) {
		        userDir.updateRequesterAccessInfo(searchDataRequest);
		        userDir.storeCacheDataUserDirectoryInfo();
	        }
		    return userDir.getDirectory();
        }

    	return null;
    }
    
    /**
     * Always creates a name when the key is unmapped.
     */
    protected String getCacheDataDirectoryName(String cacheKey){
    	return getCacheDataDirectoryName(cacheKey, true);
    }
    
    /**
     * Looks up the name and, when absent and creation is allowed, generates one and registers it;
     * the lookup and the put are separate synchronized calls.
     */
    protected String getCacheDataDirectoryName(String cacheKey, boolean create){
    	String cacheDataDirectoryName = getCacheDataDirectory(cacheKey);
       	if ( cacheDataDirectoryName == null && create){
       		
       		cacheDataDirectoryName = generateCacheDataDirectoryName();
       		addCacheDataDirectoryName(cacheKey,cacheDataDirectoryName);
       		
       	}
       	
       	return cacheDataDirectoryName;
    }
    
    /**
     * Sleeping 10 ms while holding the lock spaces out the timestamps, so names returned one after
     * another in this process normally differ; for example, 1000010 is followed by 1000020 or
     * later.
     */
    protected String generateCacheDataDirectoryName(){
    	synchronized ( generateLock ) {
    		
    		try{
    			Thread.sleep(10);
    		}catch(InterruptedException e){}
    		return String.valueOf(System.currentTimeMillis());
    	}
    	
    }
    
    public SearchDataRepository getSearchDataRepository(SearchDataRequest request){
    	
    	if ( !USE_SEARCH_ENGINE_CACHE) {
    		return null;
    	}
 	   
    	// getCacheDataDirectory runs the same cluster check again before its own lookup.
    	if ( Configuration.getInstance().isCluster() && fileWatcher.isFileChanged(true)){
    		   reload();
    		  }
    	
    	File cacheDataDirectory = getCacheDataDirectory(request);
    	
    	if ( cacheDataDirectory == null && request.isCheckForGlobalUser()) {

    		UserContext context = request.getUserContext();
    		if ( context != null) {
    			try{
    				request.setUserContext(UserContextManager.getInstance().getUserContext("noSecurity", true));
    				cacheDataDirectory = getCacheDataDirectory(request);
    			}finally{
    				request.setUserContext(context);
    			}
    		}
    	}
    	
		if ( cacheDataDirectory != null){
			return new SearchDataRepository(cacheDataDirectory);
		}
    	return null;
    	
    }
       
    /**
     * Returns a wrapper for every mapped directory that still exists, built under the lock from a
     * snapshot of the map. Log ids are not collected, and each wrapper is given its map key and
     * directory explicitly.
     */
    public List<CacheDataDirectoryWrapper> getAllCacheDataDirectories(){
    	List<CacheDataDirectoryWrapper> cacheDataDirWrappers = new ArrayList<CacheDataDirectoryWrapper>();
    	synchronized (this) {
    		Iterator<Map.Entry<String, String>> it = searchQueriesKeysToDirectories.entrySet().iterator();
    		CacheDataDirectoryWrapper.CacheDataDirectoryWrapperRequest wrapperRequest = new CacheDataDirectoryWrapper.CacheDataDirectoryWrapperRequest();
    		wrapperRequest.setGetLogIds(false);
    		while ( it.hasNext()){
    			Map.Entry<String, String> entry = it.next();
    			String queryKey = entry.getKey();
    			String cacheDataDirectoryName = entry.getValue();
    			File cacheDataDirectory = new File(SearchEngineCacheManager.SEARCH_ENGINE_CACHE_PATH,cacheDataDirectoryName);
    			if ( cacheDataDirectory.exists()){
    				CacheDataDirectoryWrapper wrapper = new CacheDataDirectoryWrapper(cacheDataDirectory,wrapperRequest);
    				wrapper.setCacheKey(queryKey);
    				wrapper.setDirectory(cacheDataDirectory);
    				cacheDataDirWrappers.add(wrapper);
    			}
    		}
		}
    	return cacheDataDirWrappers;
    }
   
}
