/*
 * Generic key-value cache contract: single-entry put, get and remove, plus key, value, entry and
 * map views of the contents.
 */
package zalmerio.eye.cache.memory;

import java.util.Collection;
import java.util.Map;

public interface ZalmeRioMemoryCache<K, V> {
    public void put(K key, V value);
    public V get(K key);
    public void remove(K key);

    public Collection<K> keys();
    public Collection<V> values();

    public Collection<Map.Entry<K,V>> all();

    public Map<K,V> asMap();
}
