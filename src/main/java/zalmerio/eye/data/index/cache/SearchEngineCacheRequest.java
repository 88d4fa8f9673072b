/*
 * Plain holder for a cache lookup request: key, query, user context, user, time range, step, fixed
 * interval and requester type, each with a getter and setter and no logic. Time values and step
 * start at -1, the interval at null and the requester type at -1 until set.
 */
package zalmerio.eye.data.index.cache;

import zalmerio.eye.site.UserContext;

public class SearchEngineCacheRequest
{
    /**
     * CacheDataUserDirectory reads requester types from SearchDataRequest and tests the literals 1
     * and 2 with meanings of its own, so these constants form a separate numbering.
     */
    public static final int NA_REQUESTER_TYPE = -1;
    public static final int USER_SEARCH_REQUESTER_TYPE = 0;
    public static final int GADGET_REQUESTER_TYPE = 1;
    public static final int MONITOR_REQUESTER_TYPE = 2;
    
    protected String cacheKey;
    protected String searchQuery;
    protected UserContext userContext;
    protected String user;
    /**
     * Leaving both start and end at -1 gives the pair that CacheDataUserDirectory.init names
     * "alltime".
     */
    protected long startTime = -1;
    protected long endTime = -1;
    protected long step = -1;
    protected String fixedInterval = null;
    
    
    /**
     * Starts at the same value as NA_REQUESTER_TYPE.
     */
    protected int requesterType = -1;
    
    public String getCacheKey()
    {
        return cacheKey;
    }
    
    public void setCacheKey(String cacheKey)
    {
        this.cacheKey = cacheKey;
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

    public String getUser()
    {
        return user;
    }

    public void setUser(String user)
    {
        this.user = user;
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

    public long getStep()
    {
        return step;
    }

    public void setStep(long step)
    {
        this.step = step;
    }

    public String getFixedInterval()
    {
        return fixedInterval;
    }

    public void setFixedInterval(String fixedInterval)
    {
        this.fixedInterval = fixedInterval;
    }
    
    public int getRequesterType()
    {
        return requesterType;
    }

    public void setRequesterType(int requestType)
    {
        this.requesterType = requestType;
    }
}
