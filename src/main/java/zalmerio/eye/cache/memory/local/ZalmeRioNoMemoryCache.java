package zalmerio.eye.cache.memory.local;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import zalmerio.eye.cache.memory.ZalmeRioMemoryCache;

/**
 * Cache that keeps nothing: put and remove do nothing, get always misses and the views are empty.
 * Used where caching is turned off.
 */
public class ZalmeRioNoMemoryCache<K, V> implements ZalmeRioMemoryCache<K, V> {

  @Override
  public void put(K k, V v) {
  }

  @Override
  public V get(K k) {
    return null;
  }

  @Override
  public void remove(K k) {
  }

  @Override
  public Collection<K> keys() {
    return Collections.emptyList();
  }

  @Override
  public Collection<V> values() {
    return Collections.emptyList();
  }

  public Collection<Map.Entry<K, V>> all() {
    return Collections.emptyList();
  }

  public Map<K, V> asMap() {
    return Collections.emptyMap();
  }

}
