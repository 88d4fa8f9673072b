/*
 * Models one user's cache directory for a single time interval. init derives the directory name
 * from the fixed interval, the live start time or the global flag, then load reads back the start,
 * end and per-requester access times serialized in a "userCacheInfo" file there.
 * updateRequesterAccessInfo records read times per requester type in memory.
 * storeCacheDataUserDirectoryInfo writes them back under an in-process lock keyed by file path
 * and, in a cluster, a ".lock" file lock. shouldDelete, deleteTemp and deleteMaintenance use those
 * access times and a CacheDataMaintenanceRequest to clean up the directory.
 */
package zalmerio.eye.data.index.cache;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.data.index.SearchEngineCacheManager;
import zalmerio.eye.search.common.SearchDataRequest;
import zalmerio.eye.search.computation.store.file.SearcComputationSharedFileRepository;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.ZalmerioFileLock;

public class CacheDataUserDirectory
{
    protected static final String USER_DIRECTORY_INFO_FILE_NAME = "userCacheInfo";
    /**
     * Upper bound in ms on retrying the cluster file lock; at one attempt per 200 ms sleep this
     * allows about ten attempts before the store is abandoned.
     */
    protected static final int MAX_TIME_TO_WAIT = 2 * 1000;
    /**
     * Read from configuration for every new instance, with 5000 ms as the default; a store is
     * skipped when the info file was modified less than this many ms ago.
     */
    protected int MIN_TIME_BETWEEN_SAVES = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("cacheDataUserDirectory.minTimeBetweenSaves" , 5000);
    
    protected CacheDataDirectoryWrapper parent;
    protected File directory;
    protected String user;
    protected String lastUser;
    protected String searchQuery;
    protected String fixedInterval;
    protected long startTime;
    protected long endTime;
    protected long step;
    protected long livestartTime;
    protected boolean globalCache = false;
    protected transient UserContext userContext;
    /**
     * Raw map from Integer requester type to AccessInfo. It is replaced wholesale by load and by
     * setRequestersInfos, so callers holding the old map stop seeing updates.
     */
    protected HashMap requestersInfos = new HashMap();
        
    /**
     * Static and shared by all instances in the JVM: maps an info file path to the object used as
     * its monitor, so two instances pointing at the same directory do not write the file at the
     * same time.
     */
    protected static HashMap userDirectoryInfoLocks = new HashMap();
    protected static final Logger log = Logger.getLogger(CacheDataUserDirectory.class);
    
    /**
     * Leaves every field at its default and runs neither init nor load; copy relies on this.
     */
    public CacheDataUserDirectory()
    {
        
    }
    
    /**
     * startTime, endTime and livestartTime stay 0 here, so a null or "range"/"usr_custom" interval
     * is named "0-0" by init rather than "alltime".
     */
    public CacheDataUserDirectory(CacheDataDirectoryWrapper parent, String user, String fixedInterval, String searchQuery, UserContext userContext)
    {
        setParent(parent);
        setUser( user);
        setFixedInterval( fixedInterval);
        setSearchQuery( searchQuery);
        setUserContext(userContext);
        init();
    }
    
    /**
     * The times, live start, step and global flag are set before init because init uses them to
     * pick the directory name.
     */
    public CacheDataUserDirectory(CacheDataDirectoryWrapper parent, String user, String fixedInterval, long startTime, long endTime, long liveStartTime, long step, boolean globalCache)
    {
        setParent(parent);
        setUser( user);
        setFixedInterval( fixedInterval);
        setStartTime( startTime);
        setEndTime( endTime);
        setLivestartTime(liveStartTime);
        setStep(step);
        setGlobalCache(globalCache);
        init();
    }
    
    /**
     * Shallow copy: the directory File and the requestersInfos map are shared, so access updates
     * through the copy show up in the original. livestartTime, step and globalCache are not
     * carried over and stay at their defaults.
     */
    public static CacheDataUserDirectory copy(CacheDataUserDirectory userDirectory)
    {
        CacheDataUserDirectory result = new CacheDataUserDirectory();
        result.setParent(userDirectory.getParent());
        result.setDirectory(userDirectory.getDirectory());
        result.setUser(userDirectory.getUser());
        result.setLastUser(userDirectory.getLastUser());
        result.setSearchQuery(userDirectory.getSearchQuery());
        result.setFixedInterval(userDirectory.getFixedInterval());
        result.setStartTime(userDirectory.getStartTime());
        result.setEndTime(userDirectory.getEndTime());
        result.setUserContext(userDirectory.getUserContext());
        result.setRequestersInfos(userDirectory.getRequestersInfos());        
        return result;
    }
    
    protected void init()
    {
        if (parent != null)
        {
            // An interval counts as non-fixed when it is null or contains "range" or "usr_custom";
            // such intervals get a name built from the time range.
            if (fixedInterval == null || fixedInterval.indexOf("range") != -1 || fixedInterval.indexOf("usr_custom") != -1)
            {
                //must compute the interval directory or do not cache the result if CACHE_NON_FIXED_INTERVAL_QUERIES is false
                if (!SearchEngineCacheManager.CACHE_NON_FIXED_INTERVAL_QUERIES)
                {
                    // Leaves directory null and skips load, so the instance has an empty
                    // requestersInfos map and no storage location.
                    return;
                }
                
                if (startTime == -1 && endTime == -1)
                {
                    fixedInterval = "alltime";
                }
                else
                {
                    // For example, startTime 1000 and endTime 5000 give "1000-5000", while both -1
                    // gives "alltime" above.
                    fixedInterval = startTime + "-" + endTime;
                }
            }
            
            // The live and global checks run after the interval naming and override it in that
            // order, so a global cache is always named "cache" even with a live start time; a live
            // start of 42 otherwise gives "usrgdt__live_42".
            if (livestartTime > 0)
            {
                fixedInterval = "usrgdt__live_" + livestartTime;
            }
            
            if (isGlobalCache())
            {
                fixedInterval = "cache";
            }
                
            // The resulting path is the parent directory, then the user, then the interval name,
            // e.g. <parent>/u1/alltime.
            File parentDir = parent.getDirectory();
            File userDirectory = new File(parentDir, user);
            File intervalUserDirectory = new File(userDirectory, fixedInterval); 
            setDirectory(intervalUserDirectory);
            
        }
        
        // Runs even without a parent; load then returns at once because directory is still null.
        load();
    }
    
    protected void load()
    {
        // Nothing has been persisted yet, so the current in-memory state is kept.
        if (directory == null || !directory.exists())
        {
            return;
        }
        
        CacheDataUserDirectoryInfo info = loadCacheDataUserDirectoryInfo();
        // A null result covers a missing, unreadable or failed info file;
        // loadCacheDataUserDirectoryInfo has already logged any exception.
        if (info != null)
        {
            setStartTime(info.startTime);
            setEndTime(info.endTime);
            // Adopts the deserialized map itself, so persisted access times carry over between
            // runs.
            setRequestersInfos(info.requestersInfos);
        }
        else
        {
            // The default entry has lastReadAccess 0, so shouldDelete treats it as idle since time
            // zero and deletes once now exceeds the user-search keep time.
            AccessInfo userSearchAccessInfo = new AccessInfo(1);
            requestersInfos.put(new Integer(1), userSearchAccessInfo);
        }
    }
    
    protected void store()
    {
        storeCacheDataUserDirectoryInfo();
    }
    
    /**
     * Any exception while reading or casting is logged and turned into null, which load treats the
     * same as having no info.
     */
    public CacheDataUserDirectoryInfo loadCacheDataUserDirectoryInfo()
    {
        File file = new File(directory, USER_DIRECTORY_INFO_FILE_NAME);
        
        try
        {
            return (CacheDataUserDirectoryInfo)FileUtil.readFromSerializedFile(file.getAbsolutePath(), false, true);
        }
        catch(Exception e)
        {
            log.error("Failed to load cache directory info from " + file, e);
        }
        
        return null;
    }


    /**
     * Requires a non-null directory; mkdirs creates both the user and the interval levels when
     * they are missing.
     */
    public void storeCacheDataUserDirectoryInfo()
    {
        if (!directory.exists())
        {
            directory.mkdirs();
        }       
        
        String lockFile = new File(directory, ".lock").getAbsolutePath();
        ZalmerioFileLock zalmerioFileLock = null;
        
        File file = new File(directory, USER_DIRECTORY_INFO_FILE_NAME);
        // Throttle: with the 5000 ms default, a file written 3000 ms ago is left alone, so recent
        // access updates are saved only by a later call.
        if (file.exists() && (System.currentTimeMillis() - file.lastModified() < MIN_TIME_BETWEEN_SAVES))
        {
            //do not store too often
            return;
        }
        
        String filePath = file.getAbsolutePath();
        // The snapshot is built before locking and shares the live requestersInfos map, so changes
        // made during the write may be included.
        CacheDataUserDirectoryInfo info = new CacheDataUserDirectoryInfo(getStartTime(), getEndTime(), getRequestersInfos());

        //synchronize on the user directory info file path

        Object lock = new Object();
        try
        {                    
            // The lookup and insert happen under the map's own monitor so two threads cannot
            // create different lock objects for the same path; the path string itself becomes both
            // the key and the monitor.
            synchronized(userDirectoryInfoLocks)
            {
                lock = userDirectoryInfoLocks.get(filePath);
                if (lock == null)
                {
                    lock = filePath;
                    userDirectoryInfoLocks.put(lock, lock);
                }
            }
            boolean isCluster = Configuration.getInstance().isCluster();

            // This monitor serializes writers within the JVM; in a cluster the file lock below
            // also keeps other nodes from writing at the same time.
            synchronized(lock)
            {
                try
                {
                    if (isCluster)
                    {
                        long start = System.currentTimeMillis();
                        zalmerioFileLock = new ZalmerioFileLock(lockFile);
                        // Each failed attempt releases any partial lock and sleeps 200 ms; after
                        // more than 2000 ms the store gives up without writing. An interrupt ends
                        // the wait and the write proceeds without the file lock.
                        while(!zalmerioFileLock.createFileLock())
                        {
                            zalmerioFileLock.releaseFileLock();
                            if ((System.currentTimeMillis() - start) > MAX_TIME_TO_WAIT)
                            {
                                // Returning here still runs the outer finally, so the path's entry
                                // is removed from userDirectoryInfoLocks.
                                return;
                            }
                            //Sleep 0.2 seconds 
                            
                            try
                            {
                                Thread.sleep(200);
                            }
                            catch(InterruptedException e)
                            {
                                //stop waiting and write anyway
                                break;
                            }
                        }
                    }
                }
                catch(Exception e)
                {
                    // Any exception while creating the lock aborts the store, so no unlocked write
                    // happens in that case.
                    log.error("Failed to created lock file " + lockFile, e);
                    return;
                }

                try
                {
                    FileUtil.writeToSerializedFile(file.getAbsolutePath(), info, true);
                }
                catch(Exception e)
                {
                    log.error("Failed to store cache directory info from " + file, e);
                }
                finally
                {
                    try
                    {
                        // Only set in cluster mode. The lock is released and its file deleted
                        // after every write attempt, successful or not.
                        if (zalmerioFileLock != null)
                        {
                            zalmerioFileLock.releaseFileLock();
                            File f = new File(lockFile);
                            
                            FileUtil.deleteFile(f);
                            if (f.exists())
                            {
                                log.error("Failed to delete lock file " + lockFile);
                            }
                        }
                    }
                    catch(Exception e)
                    {
                        //ignore failures when releasing the lock 
                    }
                }
            }   
        }
        finally
        {
            //remove the lock from the map
            synchronized(userDirectoryInfoLocks)
            {
                // Removes the path's entry after each store, so a thread arriving later creates a
                // fresh map entry; because the key is the path string, equal paths still map to
                // equal keys.
                userDirectoryInfoLocks.remove(lock);
            }
        }
    }
    
    /**
     * Updates only the in-memory map; the new time reaches disk only when
     * storeCacheDataUserDirectoryInfo runs. Requests with requester type 0 are not recorded. The
     * method is not synchronized.
     */
    public void updateRequesterAccessInfo(SearchDataRequest searchDataRequest)
    {
        if (searchDataRequest == null)
        {
            return;
        }
        
        int requesterType = searchDataRequest.getRequesterType();
        if (requesterType == 0)
        {
            return;
        }
        
        Integer requester = new Integer(requesterType);        
        AccessInfo accessInfo = (AccessInfo)requestersInfos.get(requester);
        if (accessInfo== null)
        {
            accessInfo = new AccessInfo(requesterType);
            requestersInfos.put(requester, accessInfo);            
        }
        
        accessInfo.setLastReadAccess(System.currentTimeMillis());
    }
    
    /**
     * Returns true when there are no entries. Otherwise it returns false as soon as any handled
     * entry is still within its keep time, and true only if at least one handled entry has
     * expired. Entries of other types leave the decision unchanged, so a map holding only such
     * entries yields false. Example: a type 2 entry idle 10 min with a 5 min limit sets true, then
     * a type 1 entry idle 1 min with a 30 min limit returns false.
     */
    protected boolean shouldDelete(CacheDataMaintenanceRequest maintenanceRequest)
    {
        long curr = System.currentTimeMillis();
        AccessInfo accessInfo = null;
        if (requestersInfos == null || requestersInfos.size() == 0)
        {
            return true;
        }
        
        Iterator it = requestersInfos.values().iterator();
        boolean delete = false;
        while(it.hasNext())
        {
            accessInfo = (AccessInfo)it.next();
            long maxTimeToKeepData = -1;
            if (accessInfo.getRequesterType() == 2)
            {
                maxTimeToKeepData = maintenanceRequest.getMaxTimeToKeepGadgetData();
                if ((curr - accessInfo.getLastReadAccess()) > maxTimeToKeepData)
                {
                    delete = true;
                }
                else
                {
                    delete = false;
                    break;
                }
            }
            else if (accessInfo.getRequesterType() == SearchDataRequest.REQUESTER_TYPE_MONITOR)
            {
                maxTimeToKeepData = maintenanceRequest.getMaxTimeToKeepMonitorData();
                if ((curr - accessInfo.getLastReadAccess()) > maxTimeToKeepData)
                {
                    delete = true;
                }
                else
                {
                    delete = false;
                    break;
                }
            }
            else if (accessInfo.getRequesterType() == 1 || accessInfo.getRequesterType() == SearchDataRequest.REQUESTER_TYPE_USER_GADGET ||
                    accessInfo.getRequesterType() == SearchDataRequest.REQUESTER_TYPE_API || accessInfo.getRequesterType() == SearchDataRequest.REQUESTER_TYPE_GADGET_DRILLDOWN)
            {
                maxTimeToKeepData = maintenanceRequest.getMaxTimeToKeepUserSearchData();
                if ((curr - accessInfo.getLastReadAccess()) > maxTimeToKeepData)
                {
                    delete = true;
                }
                else
                {
                    delete = false;
                    break;
                }
            }
        }
        
        return delete;
    }
    
    protected void deleteTemp(CacheDataMaintenanceRequest maintenanceRequest)
    {
        //DELETE TEMP DATA
        long tempTimeToKeep = maintenanceRequest.getMaxTimeToKeepTempSearchData();
        // A keep time of zero or less disables temp cleanup; otherwise the cutoff is now minus the
        // keep time, applied to the children of <directory>/temp.
        if (tempTimeToKeep > 0)
        {
            FileUtil.deleteChildrenByTimestamp(new File(directory, "temp"), System.currentTimeMillis() - tempTimeToKeep);
        }
    }
    
    protected void deleteMaintenance(CacheDataMaintenanceRequest maintenanceRequest)
    {
        //make a cache maintenance for computation and index 
        
        String type = Configuration.getInstance().getPropertiesManager().getProperty("complexQuery.computation.search.sharedMemoryType", "");
        // Runs only when the shared memory type property is exactly "file"; both the "computation"
        // and "index" subdirectories get a global maintenance pass.
        if (type != null && type.equals("file"))
        {
            SearcComputationSharedFileRepository sharedRepository = new SearcComputationSharedFileRepository(new File(directory, "computation").getAbsolutePath());
            sharedRepository.globalMaintenance();
            
            sharedRepository = new SearcComputationSharedFileRepository(new File(directory, "index").getAbsolutePath());
            sharedRepository.globalMaintenance();
        }
    }
    
    /**
     * Newest lastReadAccess over all requester entries, or 0 when the map is empty.
     */
    public long getLastAccess()
    {
        long result = 0;
        AccessInfo accessInfo = null;
        Iterator it = requestersInfos.values().iterator();
        
        while(it.hasNext())
        {
            accessInfo = (AccessInfo)it.next();
            if (accessInfo.getLastReadAccess() > result)
            {
                result = accessInfo.getLastReadAccess();
            }
        }
        
        return result;
    }

    /**
     * The persisted form of the userCacheInfo file. The fixed serialVersionUID keeps existing
     * files readable after compatible changes to this class.
     */
    protected static class CacheDataUserDirectoryInfo implements Serializable
    {
        private static final long serialVersionUID = 8038453987617220011L;

        protected long startTime;
        protected long endTime;
        protected HashMap requestersInfos = new HashMap();
        
        public CacheDataUserDirectoryInfo(long startTime, long endTime, HashMap requestersInfos)
        {
            this.startTime = startTime;
            this.endTime = endTime;
            this.requestersInfos = requestersInfos;
        }
    }
    
    /**
     * One entry per requester type; lastReadAccess stays 0 until updateRequesterAccessInfo sets
     * it.
     */
    protected static class AccessInfo implements Serializable
    {
        private static final long serialVersionUID = -8542023515836405199L;

        protected int requesterType;
        protected long lastReadAccess;
        
        public AccessInfo(int requesterType)
        {
            this.requesterType = requesterType;
        }

        public int getRequesterType()
        {
            return requesterType;
        }

        public void setRequesterType(int requesterType)
        {
            this.requesterType = requesterType;
        }
        
        public long getLastReadAccess()
        {
            return lastReadAccess;
        }
        
        public void setLastReadAccess(long lastReadAccess)
        {
            this.lastReadAccess = lastReadAccess;
        }
    }

    public CacheDataDirectoryWrapper getParent()
    {
        return parent;
    }

    public void setParent(CacheDataDirectoryWrapper parent)
    {
        this.parent = parent;
    }

    public String getUser()
    {
        return user;
    }

    public void setUser(String user)
    {
        this.user = user;
    }
    
    public String getLastUser()
    {
        return lastUser;
    }
    
    public void setLastUser(String lastUser)
    {
        this.lastUser = lastUser;
    }

    public String getSearchQuery()
    {
        return searchQuery;
    }

    public void setSearchQuery(String searchQuery)
    {
        this.searchQuery = searchQuery;
    }

    public String getFixedInterval()
    {
        return fixedInterval;
    }

    public void setFixedInterval(String fixedInterval)
    {
        this.fixedInterval = fixedInterval;
    }

    public long getStartTime()
    {
        return startTime;
    }

    public void setStartTime(long startTime)
    {
        this.startTime = startTime;
    }

    public long getEndTime()
    {
        return endTime;
    }

    public void setEndTime(long endTime)
    {
        this.endTime = endTime;
    }

    public UserContext getUserContext()
    {
        return userContext;
    }

    public void setUserContext(UserContext userContext)
    {
        this.userContext = userContext;
    }
    
    public HashMap getRequestersInfos()
    {
        return requestersInfos;
    }

    public void setRequestersInfos(HashMap requestersInfos)
    {
        this.requestersInfos = requestersInfos;
    }
    
    public File getDirectory()
    {
        return directory;
    }

    public void setDirectory(File directory)
    {
        this.directory = directory;
    }
    
    public long getLivestartTime()
    {
        return livestartTime;
    }

    public void setLivestartTime(long livestartTime)
    {
        this.livestartTime = livestartTime;
    }
    
    public long getStep()
    {
        return step;
    }

    public void setStep(long step)
    {
        this.step = step;
    }
    
    public boolean isGlobalCache()
    {
        return globalCache;
    }

    public void setGlobalCache(boolean globalCache)
    {
        this.globalCache = globalCache;
    }
    
}
