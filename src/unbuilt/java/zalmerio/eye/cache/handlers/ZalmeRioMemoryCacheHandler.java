/*
 * Wraps one named memory cache taken from the cache manager, with a configuration switch that
 * decides whether the cache is created at all. init runs once: it reads the switch through
 * updateEnabled, which subclasses override, then obtains the cache, passing the creator function
 * along when one is set. get, put and remove act on that cache and do nothing while it is null,
 * that is before init or when the handler is disabled.
 */
package zalmerio.eye.cache.handlers;

import java.util.function.Function;

import zalmerio.config.Configuration;
import zalmerio.eye.cache.memory.ZalmeRioMemoryCache;
import zalmerio.eye.cache.memory.ZalmeRioMemoryCacheManager;
import zalmerio.eye.util.StringUtil;

public class ZalmeRioMemoryCacheHandler<K, V>
{
    protected boolean isInit = false;
    protected ZalmeRioMemoryCache<K, V> cache = null;

    protected Function<String, ZalmeRioMemoryCache> cacheCreatorFunction = null;

    protected boolean isEnabled = true;

    protected String cacheName = null;

    protected synchronized void init()
    {
        if (!this.isInit)
        {
            try
            {
                updateEnabled();
                createMemoryCache();
            }
            finally
            {
                // This is set in finally, so a failure in either step still marks the handler
                // initialized; init is not retried, and if no cache was made, lookups return null.
                this.isInit = true;
            }
        }
    }

    protected void updateEnabled()
    {
        setEnabled(Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("memory.cache.handler.enabled", true));
    }

    public boolean isEnabled()
    {
        return isEnabled;
    }

    public void setEnabled(boolean enabled)
    {
        isEnabled = enabled;
    }

    public Function<String, ZalmeRioMemoryCache> getCacheCreatorFunction()
    {
        return cacheCreatorFunction;
    }

    public void setCacheCreatorFunction(Function<String, ZalmeRioMemoryCache> cacheCreatorFunction)
    {
        this.cacheCreatorFunction = cacheCreatorFunction;
    }

    public boolean isInit()
    {
        return isInit;
    }

    public void setInit(boolean init)
    {
        isInit = init;
    }

    protected void createMemoryCache()
    {
        // A disabled handler keeps cache null, which turns every get into a miss.
        if (isEnabled)
        {
            String cacheName = getCacheName();
            final ZalmeRioMemoryCache<K, V> cache;
            if (cacheCreatorFunction == null)
            {
                cache = ZalmeRioMemoryCacheManager.getInstance().getCache(cacheName);
            }
            else
            {
                cache = ZalmeRioMemoryCacheManager.getInstance().getCache(cacheName, this.cacheCreatorFunction);
            }
            this.cache = cache;
        }
    }

    protected String getLocalCacheName()
    {
        return "default";
    }

    public V get(K k)
    {
        if (this.cache != null)
        {
            return this.cache.get(k);
        }
        return null;
    }

    public void put(K k, V v)
    {
        if (this.cache != null)
        {
            this.cache.put(k, v);
        }
    }

    public void remove(K k)
    {
        if (this.cache != null)
        {
            this.cache.remove(k);
        }
    }

    public void setCacheName(String cacheName)
    {
        this.cacheName = cacheName;
    }

    protected String getCacheName()
    {
        // A name that was set explicitly wins; otherwise getLocalCacheName supplies "default".
        if (StringUtil.isNotEmpty(this.cacheName))
        {
            return this.cacheName;
        }
        return getLocalCacheName();
    }

    /**
     * Does nothing here; the files handler overrides it to drop outdated entries when the manager
     * runs its pass.
     */
    public void checkForChanged()
    {

    }


}
