/*
 * Lazily creates one process-wide manager that keeps named caches in a concurrent map. A caller
 * asks for a cache by name, and the cache is built only the first time that name is requested,
 * either by a supplied factory or by the configured default. The property memory.cache.type
 * chooses the default kind, and every later request for the same name gets the cache built the
 * first time.
 */
package zalmerio.eye.cache.memory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import zalmerio.config.Configuration;
import zalmerio.eye.cache.CacheManager;
import zalmerio.eye.cache.memory.local.ZalmeRioLocalMemoryCache;
import zalmerio.eye.cache.memory.local.ZalmeRioLocalMemoryExpireCache;
import zalmerio.eye.cache.memory.local.ZalmeRioNoMemoryCache;

public class ZalmeRioMemoryCacheManager {
    private   static volatile ZalmeRioMemoryCacheManager instance = null;
    protected Map<String, ZalmeRioMemoryCache> caches = new ConcurrentHashMap<>();

    private ZalmeRioMemoryCacheManager(){
    }

    /**
     * Double-checked creation: the instance is fully built and init() has run before it is
     * published through the volatile field, so no thread sees a half-built manager.
     */
    public static ZalmeRioMemoryCacheManager getInstance() {
        if (instance == null) {
            synchronized(CacheManager.class) {
                if (instance == null) {
                    ZalmeRioMemoryCacheManager newInstance = new  ZalmeRioMemoryCacheManager();
                    newInstance.init();
                    instance =  newInstance;
                }
            }
        }
        return instance;
    }

    public void init(){
    }

    public <K,V> ZalmeRioMemoryCache<K,V> getCache(String name){
        return getCache(name, n->createDefaultCache());
    }

    /**
     * computeIfAbsent runs the factory only when the name has no cache yet, and does so atomically
     * for that key, so two racing callers get the same cache object.
     */
    public <K,V> ZalmeRioMemoryCache<K,V> getCache(String name , Function<String, ZalmeRioMemoryCache<K,V>> cacheCreationFunction  ) {
        return caches.computeIfAbsent(name, cacheCreationFunction   );
    }



    /**
     * The type check ignores case, so "EXPIRE" or "Map" work too. An unset property defaults to ""
     * and falls to the last branch. -1 tells the expire cache to take its lifetime from
     * configuration.
     */
    private static <K,V> ZalmeRioMemoryCache<K,V> createDefaultCache() {
        String type = Configuration.getInstance().getPropertiesManager().getProperty("memory.cache.type", "");
        if (type.equalsIgnoreCase("expire")) {
            ZalmeRioLocalMemoryExpireCache<K,V> result = new ZalmeRioLocalMemoryExpireCache<>(-1);
            return result;
        } else if (type.equalsIgnoreCase("map")) {
            return new ZalmeRioLocalMemoryCache<>(Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("memory.cache.map.isSync", false));
        } else {
            return new ZalmeRioNoMemoryCache<>();
        }
    }

}
