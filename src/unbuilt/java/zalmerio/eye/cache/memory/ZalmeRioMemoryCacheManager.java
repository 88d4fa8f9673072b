/*
 * Hands out named in-memory caches from one lazily created, shared manager. Each name maps to a
 * single cache instance held in a concurrent map. The first request for a name builds that
 * instance with a creator function. By default the creator picks the implementation from the
 * memory.cache.type property. Later requests return the same instance, whatever function they
 * pass.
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

  public static Function<String, ZalmeRioMemoryCache> DEFAULT_CACHE_CREATOR_FUNCTION = n -> createDefaultCache();
  private static volatile ZalmeRioMemoryCacheManager instance = null;

  /**
   * The Cache manager need to be singleton
   * 
   * @return the single cache manager instance
   */
  public static ZalmeRioMemoryCacheManager getInstance() {
    // Double-checked locking: instance is volatile and is assigned only after init() has run, so
    // no thread can see a half-initialised manager.
    if (instance == null) {
      synchronized (CacheManager.class) {
        if (instance == null) {
          ZalmeRioMemoryCacheManager newInstance = new ZalmeRioMemoryCacheManager();
          newInstance.init();
          instance = newInstance;
        }
      }

    }
    return instance;
  }

  protected Map<String, ZalmeRioMemoryCache> caches = new ConcurrentHashMap<String, ZalmeRioMemoryCache>();

  /**
   * Prevent construction of cache manager
   */
  private ZalmeRioMemoryCacheManager() {
  }

  /**
   * Initialize the cache manager.
   */
  public void init() {

  }

  public <K, V> ZalmeRioMemoryCache<K, V> getCache(String name) {
    return getCache(name, DEFAULT_CACHE_CREATOR_FUNCTION);
  }

  public <K, V> ZalmeRioMemoryCache<K, V> getCache(String name, Function<String, ZalmeRioMemoryCache> cacheCreationFunction) {
    // computeIfAbsent runs the creator only when the name is absent, and stores its result
    // atomically. The name is handed to the creator, and the default creator ignores it. A null
    // name fails here, because ConcurrentHashMap rejects null keys.
    ZalmeRioMemoryCache<K, V> zalmeRioMemoryCache = caches.computeIfAbsent(name, cacheCreationFunction);
    return zalmeRioMemoryCache;
  }

  private static <K, V> ZalmeRioMemoryCache<K, V> createDefaultCache() {
    String type = Configuration.getInstance().getPropertiesManager().getProperty("memory.cache.type", "");
    // The match ignores case, so "Expire" also selects the expiring cache. An empty, unset or
    // unknown type falls through to ZalmeRioNoMemoryCache.
    if (type.equalsIgnoreCase("expire")) {
      ZalmeRioLocalMemoryExpireCache<K, V> result = new ZalmeRioLocalMemoryExpireCache<K, V>();
      return result;
    }
    if (type.equalsIgnoreCase("map")) {
      return new ZalmeRioLocalMemoryCache<K, V>();
    }
    return new ZalmeRioNoMemoryCache<K, V>();
  }

}
