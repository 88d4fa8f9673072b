/*
 * Handler over a plain local cache, which the manager's default factory creates under the
 * requested name.
 */
package zalmerio.eye.cache.handlers;

import java.util.function.Function;

import zalmerio.eye.cache.memory.ZalmeRioMemoryCache;
import zalmerio.eye.cache.memory.local.ZalmeRioLocalMemoryCache;

public class ZalmeRioLocalMemoryCacheHandler extends ZalmeRioMemoryCacheHandler<String, Object>
{
    private static Function<String, ZalmeRioMemoryCache> LOCAL_MEMORY_CACHE_CREATOR = cacheName -> new ZalmeRioLocalMemoryCache<>();

    /**
     * With no name or creator set, init asks the manager for its own cache under "default".
     */
    public ZalmeRioLocalMemoryCacheHandler()
    {
    }

    public ZalmeRioLocalMemoryCacheHandler(String cacheName)
    {
        this.cacheName = cacheName;
        this.cacheCreatorFunction = LOCAL_MEMORY_CACHE_CREATOR;
    }
}
