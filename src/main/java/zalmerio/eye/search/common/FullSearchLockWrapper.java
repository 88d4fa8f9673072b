/*
 * Adds a cached search data reference and a usage count to the search lock wrapper. Callers pair
 * addSource with releaseSource, and when the count drops back to zero both the cache reference and
 * the inherited status are dropped.
 */
package zalmerio.eye.search.common;

public class FullSearchLockWrapper extends SearchLockWrapper
{
    protected SearchDataCacheRep cacheRep = null;
    protected int count = 0;

    public FullSearchLockWrapper()
    {
        super();
    }
    public FullSearchLockWrapper(String key)
    {
        super(key);
    }
    public SearchDataCacheRep getCacheRep()
    {
        return cacheRep;
    }
    public void setCacheRep(SearchDataCacheRep cacheRep)
    {
        this.cacheRep = cacheRep;
    }

    public void addSource()
    {
        count++;
    }
    /**
     * Clears only when the count lands exactly on zero; calling clear directly leaves the count as
     * it was.
     */
    public void releaseSource()
    {
        count--;
        if (count == 0)
        {
            clear();
        }
    }
    public void clear()
    {
        this.cacheRep = null;
        this.status = null;
    }
}
