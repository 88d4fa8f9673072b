/*
 * Groups the per-interval cache directories of one user and search query under a shared parent
 * directory wrapper, keyed by each directory's fixed interval string. The constructor only stores
 * its four arguments through the setters. Entries arrive later through addIntervalUserDirectory,
 * which is synchronized. The getters and setters are not synchronized, so getIntervalDirectories
 * hands out the live map without any locking.
 */
package zalmerio.eye.data.index.cache;

import java.util.HashMap;

import zalmerio.eye.site.UserContext;

public class CacheDataUserDirectoriesInfo
{
    protected CacheDataDirectoryWrapper parent;
    protected String user;
    protected String searchQuery;
    protected transient UserContext userContext;
    /**
     * Keyed by CacheDataUserDirectory.getFixedInterval(), so a later directory with the same
     * interval replaces the earlier one; adding two directories whose interval is "alltime" leaves
     * only the second.
     */
    protected HashMap<String, CacheDataUserDirectory> intervalDirectories = new HashMap<String, CacheDataUserDirectory>();
    
    public CacheDataUserDirectoriesInfo(CacheDataDirectoryWrapper parent, String user, String searchQuery, UserContext userContext)
    {
        setParent(parent);
        setUser( user);
        setSearchQuery( searchQuery);
        setUserContext(userContext);
       
    }
   
    /**
     * Locks on this instance so concurrent adds do not corrupt the HashMap. Readers reaching the
     * map through getIntervalDirectories do not take this lock.
     */
    public synchronized void addIntervalUserDirectory(CacheDataUserDirectory userDirectory)
    {
        if (userDirectory == null)
        {
            return;
        }
        
        String fixedInterval = userDirectory.getFixedInterval();
        // A directory built while non-fixed intervals are not cached keeps a null interval,
        // because CacheDataUserDirectory.init returns before naming it; such directories are
        // dropped here instead of being stored under a null key.
        if (fixedInterval == null)
        {
            return;
        }
        
        intervalDirectories.put(fixedInterval, userDirectory);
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

    public String getSearchQuery()
    {
        return searchQuery;
    }

    public void setSearchQuery(String searchQuery)
    {
        this.searchQuery = searchQuery;
    }

    public UserContext getUserContext()
    {
        return userContext;
    }

    public void setUserContext(UserContext userContext)
    {
        this.userContext = userContext;
    }
    
    public HashMap<String, CacheDataUserDirectory> getIntervalDirectories()
    {
        return intervalDirectories;
    }

    /**
     * Replacing the map changes which object later addIntervalUserDirectory calls write to;
     * references already obtained from getIntervalDirectories keep pointing at the old map.
     */
    public void setIntervalDirectories(HashMap<String, CacheDataUserDirectory> intervalDirectories)
    {
        this.intervalDirectories =  intervalDirectories;
    }
    
}
