/*
 * Represents one query-cache directory on disk. That directory holds an info file with the cache
 * key and search query, one subdirectory per user, and one subdirectory per interval inside each
 * user's directory. load scans this layout into a map from user name to
 * CacheDataUserDirectoriesInfo, and addCacheDataUserDirectory extends that map as new interval
 * directories appear. getUserDirectory finds the interval directory that matches a search request.
 * clearOldData and needToBeRemove decide what to delete, and backupData copies the info file plus
 * each user's "cache" subdirectory. Access to the user map is guarded by the instance lock.
 */
package zalmerio.eye.data.index.cache;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.search.SearchQueryParseResponse;
import zalmerio.eye.search.SearchUtil;
import zalmerio.eye.search.common.SearchDataRequest;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.UserContextManager;
import zalmerio.eye.util.FileUtil;

public class CacheDataDirectoryWrapper implements Serializable {
	private static final long serialVersionUID = 1393453919512907018L;
	
	/**
	 * The name of the serialized info file inside the cache directory. It holds the cache key and
	 * search query as a CacheDirInfo.
	 */
	protected static final String DATA_DIRECTORY_INFO_FILE_NAME = "queryCacheInfo";
	
	protected File directory;
	
	protected String cacheKey;
	protected String searchQuery;
	
	/**
	 * The field is transient, so deserialization leaves it null, because field initializers do not
	 * run then. getUserDirectory checks for null for this reason.
	 */
	protected transient HashMap<String, CacheDataUserDirectoriesInfo> userDirectories = new HashMap<String, CacheDataUserDirectoriesInfo>();
	
	protected static final Logger log = Logger.getLogger(CacheDataDirectoryWrapper.class);

	/**
	 * The request decides whether the disk layout is scanned right away. Its default load flag is
	 * true.
	 */
	public CacheDataDirectoryWrapper(File directory, CacheDataDirectoryWrapperRequest request) {
		this.directory = directory;

		if (request.isLoad()) {
			load(request);
		}
	}
	
	public CacheDataDirectoryWrapper(File directory, boolean load) {
		this.directory = directory;

		if (load) {
			load(new CacheDataDirectoryWrapperRequest());
		}
	}
	
	/**
	 * This constructor never reads the disk. The user map stays empty until directories are added.
	 */
	public CacheDataDirectoryWrapper(File directory, String cacheKey, String searchQuery) {
		this.directory = directory;
		this.cacheKey = cacheKey;
		this.searchQuery = searchQuery;
	}

	protected void load(CacheDataDirectoryWrapperRequest request) {
		if (directory == null || !directory.exists()) {
			return;
		}
		
		// A missing or unreadable info file gives null, and the cache key and query then keep
		// their current values.
		CacheDirInfo info = loadCacheDirInfo();
		if (info != null) {
			setCacheKey(info.cacheKey);
			setSearchQuery(info.searchQuery);
		}
		
		// The new map is built in a local variable and swapped in under the lock at the end.
		// Readers therefore see either the old map or the complete new one, never a partly filled
		// map.
		HashMap<String, CacheDataUserDirectoriesInfo> userDirectoriesMap = new HashMap<String, CacheDataUserDirectoriesInfo>();
		
		FileFilter directoriesFileFilter = new DirectoriesFileFilter();
		
		File [] userDirs = directory.listFiles(directoriesFileFilter);
		if (userDirs != null) {
			for (int i = 0; i < userDirs.length; i++) {
				String user = userDirs[i].getName();
				
				// Each user name comes from a subdirectory name and is resolved to a UserContext
				// for the CacheDataUserDirectoriesInfo and each of its interval directories.
				UserContext userContext = UserContextManager.getInstance().getUserContext(user);

				String searchQuery = getSearchQuery();
				CacheDataUserDirectoriesInfo userDirectoriesInfo = userDirectoriesMap.get(user);
				
				if (userDirectoriesInfo == null) {
					userDirectoriesInfo = new CacheDataUserDirectoriesInfo(this, user, searchQuery, userContext);
					userDirectoriesMap.put(user, userDirectoriesInfo);
				}
				
				// The same filter keeps only directories, so stray files at either level are
				// skipped.
				File[] timeIntervalDirs = userDirs[i].listFiles(directoriesFileFilter);
				if (timeIntervalDirs != null) {
					for (int j = 0; j < timeIntervalDirs.length; j++) {
						String fixedInterval = timeIntervalDirs[j].getName();
						
						CacheDataUserDirectory userDir = new CacheDataUserDirectory(this, user, fixedInterval, searchQuery, userContext);
						userDirectoriesInfo.addIntervalUserDirectory(userDir);
					}
				}
			}
		}
		
		synchronized (this) {
			this.userDirectories = userDirectoriesMap;
		}
	}
	
	/**
	 * This method finds or creates the user's entry, then adds the interval directory to it. A
	 * null argument is ignored.
	 */
	public void addCacheDataUserDirectory(CacheDataUserDirectory userDirectory) {
		if (userDirectory != null) {
			String user = userDirectory.getUser();
			
			CacheDataUserDirectoriesInfo userDirectoriesInfo = getCacheDataUserDirectoriesInfo(user);
			if (userDirectoriesInfo == null) {
				UserContext userContext = UserContextManager.getInstance().getUserContext(user);

				String searchQuery = getSearchQuery();
				userDirectoriesInfo = new CacheDataUserDirectoriesInfo(this, user, searchQuery, userContext);
				
				addCacheDataUserDirectoriesInfo(userDirectoriesInfo);
			}
			
			userDirectoriesInfo.addIntervalUserDirectory(userDirectory);
		}
	}
	
	
	/**
	 * Keeps directories only, so the info file is skipped when users are listed.
	 */
	protected static class DirectoriesFileFilter implements FileFilter {

		@Override
		public boolean accept(File dir) {
			return dir.isDirectory();
		}
	}
	

	/**
	 * Finds the cached interval directory for a user and request, or returns null. A global-cache
	 * request always looks up the interval named "cache". When the interval is null, or is custom
	 * without "gdt_", the key becomes start and end time joined by a dash. For example, start 1000
	 * and end 2000 give "1000-2000". When no name matches and the request is not custom, a gadget
	 * ("gdt_") or user ("usr_") interval is accepted if it has the same start time and an end time
	 * no later than the request's.
	 */
	public CacheDataUserDirectory getUserDirectory(SearchDataRequest request, String user) {
		if (userDirectories != null) {
			CacheDataUserDirectoriesInfo userDirsInfo = null;
			HashMap userIntervalDirs = null;
			CacheDataUserDirectory userDir = null;
			
			long startTime = request.getStartTime();
			long endTime = request.getEndTime();
			
			String fixedInterval = request.getFixedInterval();
			if (request.isGlobalCache()) {
				fixedInterval = "cache";
			}
			
			boolean isCustom = fixedInterval != null && fixedInterval.indexOf("custom") != -1;
			boolean isGadget = fixedInterval != null && fixedInterval.indexOf("gdt_") != -1;
			boolean isUser = fixedInterval != null && fixedInterval.indexOf("usr_") != -1;
			
			
			if (fixedInterval == null || (isCustom && !isGadget)) {
				fixedInterval = startTime + "-" + endTime;
			}
			
			//get the user's interval directories
			synchronized (this) {
				// Only fetching the user's map is done under the lock. The lookups below then work
				// on that map without holding it.
				userDirsInfo = userDirectories.get(user);
				
				if (userDirsInfo != null) {
					userIntervalDirs = userDirsInfo.getIntervalDirectories();
				}
			}
			
			if (userIntervalDirs == null) {
				return null;
			}
			
			//get interval by name
			if (userIntervalDirs != null && fixedInterval != null) {
				userDir = (CacheDataUserDirectory) userIntervalDirs.get(fixedInterval);
			}
			
			//not custom - match gadget/user interval by start time
			if (userDir == null && !isCustom) {
				// HashMap iteration order is not defined, so when several directories qualify,
				// which one is returned is not fixed.
				Iterator it = userIntervalDirs.values().iterator();
				while (it.hasNext()) {
					CacheDataUserDirectory tmp = (CacheDataUserDirectory) it.next();
					String fi = tmp.getFixedInterval();
					
					if (fi != null
							&& ((fi.indexOf("gdt_") != -1 && isGadget) || (fi.indexOf("usr_") != -1 && isUser))
							&& tmp.getStartTime() == startTime
							&& tmp.getEndTime() <= endTime) {
						//only with lower time
						userDir = tmp;
						
						break;
					}
				}
			}
			
			return userDir;
		}
		
		return null;
	}

	/**
	 * Entries with a null user are dropped. An existing entry for the same user is replaced.
	 */
	public synchronized void addCacheDataUserDirectoriesInfo(CacheDataUserDirectoriesInfo userDirsInfo) {
		if (userDirsInfo != null) {
			String user = userDirsInfo.getUser();
			
			if (user != null) {
				userDirectories.put(user, userDirsInfo);
			}
		}
	}

	public synchronized CacheDataUserDirectoriesInfo getCacheDataUserDirectoriesInfo(String user) {
		return userDirectories.get(user);
	}

	/**
	 * Returns a shallow copy, so callers can iterate without holding the lock while still sharing
	 * the info objects.
	 */
	public synchronized HashMap<String, CacheDataUserDirectoriesInfo> getUserDirectories() {
		if (userDirectories != null) {
			return (HashMap<String, CacheDataUserDirectoriesInfo>) userDirectories.clone();
		} else {
			return null;
		}
	}

	/**
	 * Returns the data-log ids that a search query touches, and null for a null or empty query. If
	 * the parsed query has per-source queries and also an all-sources query, every log browser id
	 * visible to the user is returned. If it has only per-source queries, their source keys are
	 * returned. With no per-source queries and no parse error, every id is returned. A parse error
	 * or a null response gives an empty set.
	 */
	protected HashSet getQueryLogIds(String searchQuery, UserContext userContext) {
		HashSet dataLogs = null;
		
		if (searchQuery != null && searchQuery.length() > 0) {
			dataLogs = new HashSet();
			
			SearchQueryParseResponse response = SearchUtil.getSearchQueryParseResponse(userContext, searchQuery);
			if (response != null) {
				HashMap sourcesToQueries = response.getSourcesToQueries();
				if (sourcesToQueries != null && sourcesToQueries.size() > 0) {
					String allQuery = response.getAllQuery();
					if (allQuery != null && allQuery.length() > 0) {
						try {
							dataLogs.addAll(SiteManagment.getInstance().getAllLogBrowsersIdsSet(userContext, false));
						} catch (Exception e) {
							log.error("Failed to get data log for search query " + searchQuery, e);
						}
					} else {
						dataLogs.addAll(sourcesToQueries.keySet());
					}
				} else if (response.getErrorMessage() == null) {
					try {
						dataLogs.addAll(SiteManagment.getInstance().getAllLogBrowsersIdsSet(userContext, false));
					} catch (Exception e) {
						log.error("Failed to get data log for search query " + searchQuery, e);
					}
				}
			}
		} 
		
		return dataLogs;
	}

	/**
	 * Deletes expired interval directories. Each interval directory also has its temp and
	 * maintenance data cleaned, whether or not the directory itself is deleted. When every
	 * interval of a user is expired, the whole user directory is deleted instead of each interval.
	 * When that holds for all users, the whole cache directory is deleted. A user with no
	 * intervals counts as fully expired, and so does a wrapper with no users. Each deletion is
	 * audited, and a failed one is logged without stopping the rest.
	 */
	public void clearOldData(CacheDataMaintenanceRequest maintenanceRequest) {
		CacheDataUserDirectoriesInfo userDirectoriesInfo = null;
		
		Iterator it = userDirectories.values().iterator();
		// This flag stays true only if no interval directory of any user is kept.
		boolean removeAllUserDirs = true;
		while (it.hasNext()) {
			userDirectoriesInfo = (CacheDataUserDirectoriesInfo) it.next();
			
			HashMap intervalDirectories = userDirectoriesInfo.getIntervalDirectories();
			List<File> userIntervalDirsToRemove = new LinkedList<File>();
			
			boolean removeAllUserIntervalDirs = true;
			Iterator intervalDirsIterator = intervalDirectories.values().iterator();
			while (intervalDirsIterator.hasNext()) {
				CacheDataUserDirectory userDirectory = (CacheDataUserDirectory) intervalDirsIterator.next();
				
				if (userDirectory.shouldDelete(maintenanceRequest)) {
					userIntervalDirsToRemove.add(userDirectory.getDirectory());
				} else {
					removeAllUserIntervalDirs = false;
					removeAllUserDirs = false;
				}
				
				userDirectory.deleteTemp(maintenanceRequest);
				userDirectory.deleteMaintenance(maintenanceRequest);
			}
			
			//if all interval dirs specific user can be removed, remove the user dir
			if (removeAllUserIntervalDirs) {
				File userDirectoryToRemove = new File(getDirectory(), userDirectoriesInfo.getUser());
				
				try {
					FileUtil.deleteFile(userDirectoryToRemove);
					
					AuditManager.getInstance().write(
							AuditConstants.BASIC_AUDIT_LEVEL,
							SystemUserConext.getSystemUserContext(),
							"CHANGE",
							"Search Engine Cache",
							"SEARCH_ENGINE",
							"Removing user cache directory " + userDirectoryToRemove);
				} catch (IOException e) {
					log.error("Failed to remove user cache directory " + userDirectoryToRemove, e);
				}
			} else if (userIntervalDirsToRemove.size() > 0) {
				for (File userIntervalDir : userIntervalDirsToRemove) {
					try {
						FileUtil.deleteFile(userIntervalDir);
						
						AuditManager.getInstance().write(
								AuditConstants.BASIC_AUDIT_LEVEL,
								SystemUserConext.getSystemUserContext(),
								"CHANGE",
								"Search Engine Cache",
								"SEARCH_ENGINE",
								"Removing user interval cache directory " + userIntervalDir);
					} catch (IOException e) {
						log.error("Failed to remove user cache directory " + userIntervalDir, e);
					}
				}
			}
		}
		
		//if all user dirs can be removed, remove also the cache
		if (removeAllUserDirs) {
			try {
				FileUtil.deleteFile(getDirectory());
				
				AuditManager.getInstance().write(
						AuditConstants.BASIC_AUDIT_LEVEL,
						SystemUserConext.getSystemUserContext(),
						"CHANGE",
						"Search Engine Cache",
						"SEARCH_ENGINE",
						"Removing search cache directory " + getDirectory());
			}catch (IOException e) {
				log.error("Failed to remove query cache directory " + getDirectory(), e);
			}
		}
	}

	/**
	 * Copies this cache directory into backupDir under the same name. File times are kept through
	 * setKeepFileLastUpdate.
	 */
	public void backupData(CacheDataBackupRequest backupRequest) {
		File backupDir = backupRequest.getBackupDir();
		
		if (backupDir != null && directory != null && directory.exists()) {
			File targetDir = new File(backupDir, directory.getName());
			
			// mkdirs also returns false when the target already exists, so an existing backup
			// folder for this directory stops the whole backup.
			if (!targetDir.mkdirs()) {
				log.error("Failed to create search cache backup inner dir " + targetDir.getAbsolutePath());
				return;
			}
			
			FileUtil.CopyInfo copyInfo = new FileUtil.CopyInfo();
			copyInfo.setKeepFileLastUpdate(true);
			
			File dataDirectoryInfoFile = new File(directory, DATA_DIRECTORY_INFO_FILE_NAME);
			if (dataDirectoryInfoFile.exists()) {
				File dataDirectoryInfoBackupFile = new File(targetDir, DATA_DIRECTORY_INFO_FILE_NAME);
				
				try {
					FileUtil.copy(dataDirectoryInfoFile, dataDirectoryInfoBackupFile, true, false, null, copyInfo, true);
				} catch(IOException e) {
					log.error("An error occured while backing up search cache data directory info file " + dataDirectoryInfoFile.getAbsolutePath(), e);
				}
			}
			
			File[] userDirectories = directory.listFiles(new FileFilter() {
				@Override
				public boolean accept(File dir) {
					return dir.isDirectory();
				}
			});
			
			for (int i = 0; i < userDirectories.length; i++) {
				File userDirectory = userDirectories[i];
				
				// Only each user's "cache" interval subdirectory is copied. Other interval
				// directories are not backed up.
				File userCacheDirectory = new File(userDirectory, "cache");
				if (userCacheDirectory.exists()) {
					File userBackupDirectory = new File(targetDir, userDirectory.getName());
					if (userBackupDirectory.mkdirs()) {
						File userCacheBackupDirectory = new File(userBackupDirectory, "cache"); 
						try {
							FileUtil.copyDir(userCacheDirectory, userCacheBackupDirectory, true, false, null, null, copyInfo, true, true);
						} catch (IOException e) {
							log.error("An error occured while backing up search cache data directory " + userCacheDirectory.getAbsolutePath(), e);
						}
					} else {
						log.error("Failed to create search cache backup inner user dir " + targetDir.getAbsolutePath());
					}
				}
			}
		}
	}
	
	/**
	 * The serialized form of the info file, written by storeCacheDirInfo and read by
	 * loadCacheDirInfo.
	 */
	class CacheDirInfo implements Serializable {
		private static final long serialVersionUID = 5211308943455617470L;

		protected String cacheKey;
		protected String searchQuery;
		
		public CacheDirInfo() {
		}
		
		public CacheDirInfo(String cacheKey, String searchQuery) {
			this.cacheKey = cacheKey;
			this.searchQuery = searchQuery;
		}
	}
	
	/**
	 * A directory is kept while its info file exists and is not empty. Otherwise it becomes
	 * removable once its last-modified time is older than the configured period, which defaults to
	 * 86,400,000 ms (one day). For example, with that default, a directory last changed 30 hours
	 * ago returns true. A negative period turns removal off. A lastModified value of 0 never
	 * triggers removal.
	 */
	public boolean needToBeRemove() {
		File file = new File(directory, DATA_DIRECTORY_INFO_FILE_NAME);
		
		boolean result = file.exists();
		
		// A missing file leaves the length at -1, so only an existing empty file reads the
		// ".emptyFile" property, which defaults to the general period.
		long length = -1;
		if (result) {
			length = file.length();
		}
		
		if (result && length != 0) {
			return false;
		} else {
			long removeEmptyCacheTime = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("searchEngineCache.removeEmptyCachePeriod", 1000 * 60 * 60 * 24);

			if (length == 0) {
				removeEmptyCacheTime = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("searchEngineCache.removeEmptyCachePeriod.emptyFile", removeEmptyCacheTime);
			}
			
			if (removeEmptyCacheTime < 0) { //the feature is disabled
				return false;
			}
			
			long timeToBeRemove = System.currentTimeMillis() - removeEmptyCacheTime;
			long dirTime = directory.lastModified();
			
			if (dirTime > 0 && dirTime < timeToBeRemove) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Any failure, including a missing file, is logged and gives null.
	 */
	protected CacheDirInfo loadCacheDirInfo() {
		File file = new File(directory, DATA_DIRECTORY_INFO_FILE_NAME);
		
		CacheDirInfo info;
		try {
			info = (CacheDirInfo)FileUtil.readFromSerializedFile(file.getAbsolutePath(), false, true);
			return info;
		} catch (Exception e) {
			log.error("Failed to load cache directory info from " + file, e);
			return null;
		}
	}

	/**
	 * Options for the scanning constructor. Both flags default to true.
	 */
	public static class CacheDataDirectoryWrapperRequest {
		protected boolean load = true;
		protected boolean getLogIds = true;

		public CacheDataDirectoryWrapperRequest() {
		}

		public CacheDataDirectoryWrapperRequest(boolean load, boolean getLogIds) {
			this.load = load;
			this.getLogIds = getLogIds;
		}

		public boolean isLoad() {
			return load;
		}

		public void setLoad(boolean load) {
			this.load = load;
		}

		public boolean isGetLogIds() {
			return getLogIds;
		}

		public void setGetLogIds(boolean getLogIds) {
			this.getLogIds = getLogIds;
		}
	}
	
	/**
	 * Creates the directory if needed, then writes the current cache key and query. A write
	 * failure is only logged.
	 */
	public void storeCacheDirInfo() {
		if (!directory.exists()) {
			directory.mkdirs();
		}
		
		File file = new File(directory, DATA_DIRECTORY_INFO_FILE_NAME);
		
		CacheDirInfo info = new CacheDirInfo(getCacheKey(), getSearchQuery());
		try {
			FileUtil.writeToSerializedFile(file.getAbsolutePath(), info, true);
		} catch (Exception e) {
			log.error("Failed to store cache directory info from " + file, e);
		}
	}

	public String getCacheKey() {
		return cacheKey;
	}

	public void setCacheKey(String cacheKey) {
		this.cacheKey = cacheKey;
	}

	public String getSearchQuery() {
		return searchQuery;
	}

	public void setSearchQuery(String searchQuery) {
		this.searchQuery = searchQuery;
	}

	public File getDirectory() {
		return directory;
	}

	public void setDirectory(File directory) {
		this.directory = directory;
	}
}
