package zalmerio.eye.cache.memory.local;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import zalmerio.eye.cache.memory.ZalmeRioMemoryCache;

/**
 * Cache held in a local map of this JVM; entries stay until removed. A synchronized cache is backed
 * by a concurrent map, otherwise by a plain hash map that only one thread may use at a time.
 */
public class ZalmeRioLocalMemoryCache<K, V> implements ZalmeRioMemoryCache<K, V> {

  protected Map<K, V> map = null;

  public ZalmeRioLocalMemoryCache() {
    this(true);
  }

  public ZalmeRioLocalMemoryCache(boolean isSync) {
    if (isSync) {
      map = new ConcurrentHashMap<K, V>();
    } else {
      map = new HashMap<K, V>();
    }
  }

  @Override
  public void put(K k, V v) {
    map.put(k, v);
  }

  @Override
  public V get(K k) {
    return map.get(k);
  }

  @Override
  public void remove(K k) {
    map.remove(k);
  }

  @Override
  public Collection<K> keys() {
    return map.keySet();
  }

  @Override
  public Collection<V> values() {
    return map.values();
  }

  public Collection<Map.Entry<K, V>> all() {
    return map.entrySet();
  }

  public Map<K, V> asMap() {
    return map;
  }

}
