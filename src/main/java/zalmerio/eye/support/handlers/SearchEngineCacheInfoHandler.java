/*
 * Reports the on-disk search engine cache as a tree of QueryCacheInfo entries: one per cache
 * directory, one per user under it, one per interval under that, and optionally the interval's
 * subdirectories. Cache directories come from the SearchEngineCacheManager singleton. They can be
 * filtered by cache keys taken from an IndexStatusQuery or, for default queries, from the keys
 * configured in setConfiguration. Sizes add up level by level, while last read access keeps the
 * latest value at each level.
 */
package zalmerio.eye.support.handlers;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.data.index.SearchEngineCacheManager;
import zalmerio.eye.data.index.cache.CacheDataDirectoryWrapper;
import zalmerio.eye.data.index.cache.CacheDataUserDirectoriesInfo;
import zalmerio.eye.data.index.cache.CacheDataUserDirectory;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.XMLUtil;
import zalmerio.support.SupportQuery;
import zalmerio.support.SupportQueryHandler;
import zalmerio.support.index.IndexStatusQuery;
import zalmerio.support.searchenginecache.QueryCacheInfo;
import zalmerio.support.searchenginecache.SearchEngineCacheInfoResultData;

public class SearchEngineCacheInfoHandler extends SupportQueryHandler {

	public final static String QUERY_KEYS_ATT = "queryKeys";
	public final static String QUERY_KEYS_SEP = ",";
	protected static final Logger log = Logger.getLogger(IndexInfoHandler.class);
	
	/**
	 * Configured cache keys, used in place of the query's keys for default queries and echoed back
	 * by createQueryData and updateSupportData.
	 */
	protected HashSet queryKeys = new HashSet();
	protected HashMap logsIndexInformationMap = new HashMap();
	public static final UserQueryCacheInfosComparator UserQueryCacheInfosComparator = new UserQueryCacheInfosComparator();
	
	
	/**
	 * Splits the queryKeys attribute on commas without trimming, so "a, b" stores "a" and " b";
	 * repeated keys collapse in the set, and an absent attribute leaves the set untouched.
	 */
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		String attrValue = XMLUtil.getAttribute(elem, QUERY_KEYS_ATT, null);
		if (attrValue != null) {
			String[] queries = attrValue.split(QUERY_KEYS_SEP);
			for (int i = 0; i < queries.length; i++) {
				queryKeys.add(queries[i]);
			}
		}
	}
	
	public void processSupportQuery(SupportQuery query) {
		
		SearchEngineCacheManager searchEngineCacheMgr = SearchEngineCacheManager.getIntsance();
		List<CacheDataDirectoryWrapper> cacheDataDirWrappers = searchEngineCacheMgr.getAllCacheDataDirectories();
		
		IndexStatusQuery indexQuery = null;
		if (query instanceof IndexStatusQuery) {
			indexQuery = (IndexStatusQuery) query;
		}
		
		// Only an IndexStatusQuery carries keys; foundKeys is a copy of them, and each matched key
		// is removed from it, so it ends up holding requested ids that had no cache directory.
		HashSet keys = (indexQuery != null ? indexQuery.getExpectedIndexedLogIds() : null);
		HashSet foundKeys = (keys != null ? (HashSet) keys.clone() : null);
		
		// A default query switches matching to the configured keys, while foundKeys still tracks
		// the query's own ids.
		if (query != null && query.isDefault()) {
			keys = queryKeys;
		}
		
		SearchEngineCacheInfoResultData searchCacheData = new SearchEngineCacheInfoResultData();
		
		// No keys, or an empty set, means every cache directory is reported.
		boolean allQueries = (keys == null || keys.size() == 0);
		
		for (int i = 0; cacheDataDirWrappers != null && i < cacheDataDirWrappers.size(); i++) {
			CacheDataDirectoryWrapper directoryWrapper = cacheDataDirWrappers.get(i);
			
			String key = directoryWrapper.getCacheKey();
			
			if (allQueries == false) {
				if (keys.contains(key)) {
					if (foundKeys != null) {
						foundKeys.remove(key);
					}
				} else {
					continue;
				}
			}
			
			File cacheDirectory = directoryWrapper.getDirectory();
			
			long queryCacheInfoTotalSize = 0;
			long queryCacheInfoLastReadAccess = 0;
			
			HashMap<String, CacheDataUserDirectoriesInfo> userDirectories = directoryWrapper.getUserDirectories();
			
			List<QueryCacheInfo> userQueryCacheInfos = new ArrayList();
			
			if (userDirectories != null) {
				Iterator<Map.Entry<String, CacheDataUserDirectoriesInfo>> it = userDirectories.entrySet().iterator();
				Map.Entry<String, CacheDataUserDirectoriesInfo> entry = null;
				
				while (it.hasNext()) {
					entry = it.next();
					String user = entry.getKey();
					CacheDataUserDirectoriesInfo userCacheDirInfo = entry.getValue();
					
					// Each user's directory is the user name resolved under the cache directory,
					// and each interval's directory is the interval name under that.
					File userCacheDirectory = new File(cacheDirectory, user);
					
					long userCacheDirectoryTotalSize = 0;
					long userCacheDirectoryLastReadAccess = 0;
					
					QueryCacheInfo userQueryCacheInfo = new QueryCacheInfo(userCacheDirectory, user, null);
					
					HashMap<String, CacheDataUserDirectory> intervalDirectories = userCacheDirInfo.getIntervalDirectories();
				
					if (intervalDirectories != null) {
						
						List<QueryCacheInfo> userIntervalQueryCacheInfos = new ArrayList();
						
						Iterator<Map.Entry<String, CacheDataUserDirectory>> intervalIt = intervalDirectories.entrySet().iterator();
						
						while (intervalIt.hasNext()) {
							Map.Entry<String, CacheDataUserDirectory> intervalEntry = intervalIt.next();
							
							String interval = intervalEntry.getKey();
							CacheDataUserDirectory cacheDataUserDirectory = intervalEntry.getValue();
							
							File userIntervalCacheDirectory = new File(userCacheDirectory, interval);
							
							QueryCacheInfo userIntervalQueryCacheInfo = new QueryCacheInfo(userIntervalCacheDirectory, user, interval);
							
							// Intervals with no directory on disk are dropped: no entry is added,
							// and nothing counts toward the user's size or access time.
							if (!userIntervalCacheDirectory.exists()) {
								continue;
							}
							
							long size = FileUtil.getFileSize(userIntervalCacheDirectory);
							long lastReadAccess = cacheDataUserDirectory.getLastAccess();

							userIntervalQueryCacheInfo.setUser(user);
							userIntervalQueryCacheInfo.setTotalSize(size);
							userIntervalQueryCacheInfo.setLastReadAccess(lastReadAccess);
							userIntervalQueryCacheInfos.add(userIntervalQueryCacheInfo);
							
							// The user total is the sum of its interval sizes, and its access time
							// is the latest of theirs; e.g. intervals of 40 and 60 bytes read at
							// 1000 and 2500 give 100 bytes and 2500.
							userCacheDirectoryTotalSize += size;
							if (lastReadAccess > userCacheDirectoryLastReadAccess) {
								userCacheDirectoryLastReadAccess = lastReadAccess;
							}
							
							// Subdirectory listing is on unless the
							// support.searchEngineCache.showInnerDirectories property is set
							// false.
							if (Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("support.searchEngineCache.showInnerDirectories", true)) {

								List<QueryCacheInfo> innerUserIntervalQueryCacheInfos = new ArrayList();
								
								File[] files = userIntervalCacheDirectory.listFiles();
								
								if (files != null && files.length > 0) {
									for (File file : files) {
										if (file.isDirectory() == false) {
											continue;
										}
										
										QueryCacheInfo innerUserIntervalQueryCacheInfo = new QueryCacheInfo(file, user, null);
										
										File[] innerFiles = file.listFiles();
										
										// Labels the subdirectory with its name and the count of
										// entries directly inside it, e.g. "abc (3)"; a directory
										// that cannot be listed shows 0.
										innerUserIntervalQueryCacheInfo.setQueryKey(file.getName() + " (" + (innerFiles == null ? 0 : innerFiles.length) + ")" );
										// Reusing size and lastReadAccess here leaves the totals
										// alone, since they were already added above; subdirectory
										// times come from lastModified, not the cache manager.
										size = FileUtil.getFileSize(file);
										lastReadAccess = file.lastModified();
										innerUserIntervalQueryCacheInfo.setUser(user);
										innerUserIntervalQueryCacheInfo.setTotalSize(size);
										innerUserIntervalQueryCacheInfo.setLastReadAccess(lastReadAccess);
										innerUserIntervalQueryCacheInfos.add(innerUserIntervalQueryCacheInfo);
									}
								}
								
								
								// The child list is set only when at least one subdirectory was
								// found.
								if (innerUserIntervalQueryCacheInfos.isEmpty() == false) {
									userIntervalQueryCacheInfo.setUserQueryCacheInfos(innerUserIntervalQueryCacheInfos);
								}
							}
							
						}
						
						
						// A user without interval directories skips this block, so no totals are
						// set on its entry here and it adds 0 to the cache directory totals.
						userQueryCacheInfo.setTotalSize(userCacheDirectoryTotalSize);
						userQueryCacheInfo.setLastReadAccess(userCacheDirectoryLastReadAccess);
						
						// Sorting uses UserQueryCacheInfosComparator: by query key when both
						// entries have one, otherwise by directory.
						if (userIntervalQueryCacheInfos.size() > 1) {
							Collections.sort(userIntervalQueryCacheInfos, new UserQueryCacheInfosComparator());
						}
						userQueryCacheInfo.setUserQueryCacheInfos(userIntervalQueryCacheInfos);
						
					}
					
					
					queryCacheInfoTotalSize += userCacheDirectoryTotalSize;
					if (queryCacheInfoLastReadAccess < userCacheDirectoryLastReadAccess) {
						queryCacheInfoLastReadAccess = userCacheDirectoryLastReadAccess;
					}
					
					userQueryCacheInfos.add(userQueryCacheInfo);
				}
				
				if (userQueryCacheInfos.size() > 1) {
					Collections.sort(userQueryCacheInfos, new UserQueryCacheInfosComparator());
				}
			}
			
			// The cache key becomes this entry's query key; a reported directory with no users has
			// size 0 and access time 0.
			QueryCacheInfo queryCacheInfo =  new QueryCacheInfo(key, cacheDirectory, queryCacheInfoTotalSize, userQueryCacheInfos);
			queryCacheInfo.setLastReadAccess(queryCacheInfoLastReadAccess);
			
			searchCacheData.addQueryCacheInfo(queryCacheInfo);
		}
		
		

		queryResult.setData(searchCacheData);
		// Records the configured keys, not the query's, as the comma-joined queryKeys property.
		createQueryData(queryKeys);
	}
	

	/**
	 * Orders two entries by query key when both are non-null. Otherwise it orders them by
	 * directory path, treating the same directory reference as equal and putting a null directory
	 * first, so a pair where only one side has a key falls back to directories.
	 */
	public static class UserQueryCacheInfosComparator implements Comparator<QueryCacheInfo> {

		public int compare(QueryCacheInfo o1, QueryCacheInfo o2) {
			
			String queryKey1 = o1.getQueryKey();
			String queryKey2 = o2.getQueryKey();
			
			if (queryKey1 != null && queryKey2 != null) {
				return queryKey1.compareTo(queryKey2);
			}
			
			File dir1 = o1.getDirectory();
			File dir2 = o2.getDirectory();
			
			if (dir1 == dir2) {
				return 0;
			}
			
			if (dir1 == null) {
				return -1;
			}
			
			if (dir2 == null) {
				return 1;
			}
			
			return dir1.compareTo(dir2);
		}

	}


	/**
	 * Joins the ids with commas in HashSet iteration order, which is unspecified; a null or empty
	 * set adds no property.
	 */
	protected void createQueryData(HashSet logsIds) {
		String joined = "";
		if (logsIds != null) {
			for (Iterator it = logsIds.iterator(); it.hasNext();) {
				String appId = (String) it.next();
				if (joined.length() > 0) {
					joined += QUERY_KEYS_SEP;
				}
				joined += appId;
			}
		}
		
		if (joined.length() > 0) {
			queryResult.addQueryProperty(QUERY_KEYS_ATT, joined);
		}
	}

	/**
	 * Publishes the configured key set as query data under queryKeys.
	 */
	protected void updateSupportData() {
		HashMap queryData = new HashMap();
		queryData.put(QUERY_KEYS_ATT, queryKeys);
		supportQuery.setQueryData(queryData);
	}
	
	/**
	 * Gives the clone its own copy of the key set, so adding keys to one instance does not change
	 * the other's set.
	 */
	public Object clone() {
		SearchEngineCacheInfoHandler result = null;
		result = (SearchEngineCacheInfoHandler) super.clone();
		HashSet set = (queryKeys != null ? (HashSet) queryKeys.clone() : null);
		result.queryKeys = set;
		return result;
	}

}
