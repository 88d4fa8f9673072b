/*
 * Minimal key-value cache contract: put, get and remove entries, and list keys and values.
 */
package zalmerio.eye.cache.memory;

import java.util.Collection;

public interface ZalmeRioMemoryCache<K, V> {
  
  public void put(K k, V v);
  
  public V get(K k);
  
  public void remove(K k);
  
  public Collection<K> keys();
  
  public Collection<V> values();

}
