/*
 * Implements the cache contract on a Guava Cache whose entries expire a fixed number of seconds
 * after being written. The constructor fixes the lifetime and builds the backing cache. When the
 * lifetime resolves to zero or less, no backing cache is built. Every operation then does nothing:
 * get returns null, and keys and values return null.
 */
package zalmerio.eye.cache.memory.local;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.Collection;
import java.util.concurrent.TimeUnit;

import zalmerio.config.Configuration;
import zalmerio.eye.cache.memory.ZalmeRioMemoryCache;

public class ZalmeRioLocalMemoryExpireCache<K, V> implements ZalmeRioMemoryCache<K, V> {

  protected Cache<K, V> map = null;

  protected int timeToCache = -1;

  public ZalmeRioLocalMemoryExpireCache() {
    this(-1);
  }

  public ZalmeRioLocalMemoryExpireCache(int timeToCache) {
    this.timeToCache = timeToCache;
    basicInit();
  }

  private void basicInit() {
    // timeToCache is in seconds; a negative value means take it from the configuration
    int timeToCache = (this.timeToCache >= 0 ? this.timeToCache : Configuration.getInstance().getPropertiesManager().getPropertyAsInt("localmemory.time.to.cache.in.seconds", 300));
    // A negative argument defers to the property, so -1 with no property gives 300 seconds. An
    // argument of 0, or a configured value of 0 or less, leaves map null.
    if (timeToCache > 0) {
      map = CacheBuilder.newBuilder().expireAfterWrite(timeToCache, TimeUnit.SECONDS).build();
    }
  }

  public int getTimeToCache() {
    return timeToCache;
  }

  /**
   * Only the field changes; the existing backing cache keeps the expiry it was built with.
   */
  public void setTimeToCache(int timeToCache) {
    this.timeToCache = timeToCache;
  }

  @Override
  public void put(K k, V v) {
    if (map != null) {
      map.put(k, v);
    }
  }

  @Override
  public V get(K k) {
    if (map != null) {
      return map.getIfPresent(k);
    }
    return null;
  }

  @Override
  public void remove(K k) {
    if (map != null) {
      map.invalidate(k);
    };
  }

  @Override
  public Collection<K> keys() {
    if (map != null) {
      // asMap gives live views, which reflect later writes and expirations rather than a snapshot.
      return map.asMap().keySet();
    } else {
      return null;
    }
  }

  @Override
  public Collection<V> values() {
    if (map != null) {
      return map.asMap().values();
    } else {
      return null;
    }

  }

}
