/*
 * Key-value cache backed by a Guava cache whose entries expire a fixed number of seconds after
 * they are written. The lifetime is resolved once, in the constructor. If it resolves to zero or
 * less, no backing cache is built: writes do nothing, get returns null, and every view method
 * returns null rather than an empty collection.
 */
package zalmerio.eye.cache.memory.local;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import zalmerio.config.Configuration;
import zalmerio.eye.cache.memory.ZalmeRioMemoryCache;

public class ZalmeRioLocalMemoryExpireCache<K,V> implements ZalmeRioMemoryCache<K,V> {

    protected Cache<K,V>    map = null;
    protected int timeToCache = -1;

    public ZalmeRioLocalMemoryExpireCache(int timeToCache){
        this.timeToCache = timeToCache;
        basicInit();

    }

    /**
     * A negative field value means "use configuration", which defaults to 300 seconds. For
     * example, new ZalmeRioLocalMemoryExpireCache(-1) with no property set builds a 300-second
     * cache, and passing 0 leaves map null.
     */
    private void basicInit()  {
        int timeToCache  = this.timeToCache >= 0 ? this.timeToCache : Configuration.getInstance().getPropertiesManager().getPropertyAsInt("localmemory.time.to.cache.in.seconds", 300);
        if (timeToCache>0) {
            map =
                    CacheBuilder.newBuilder()
                            .expireAfterWrite(timeToCache, TimeUnit.SECONDS)
                            .build();
        }


    }

    public int getTimeToCache() {
        return timeToCache;
    }

    /**
     * Only changes the stored number, because the expiry was fixed when the backing cache was
     * built in basicInit.
     */
    public void setTimeToCache(int timeToCache) {
        this.timeToCache = timeToCache;
    }

    public void put(K k, V v) {
        if (map!=null)
            this.map.put(k,v);
    }

    public V get(K k) {
        if (map!=null)
            return this.map.getIfPresent(k);
        else
            return null;
    }

    public void remove(K k) {
        if (map!=null)
            this.map.invalidate(k);
    }

    /**
     * The views come from Guava's asMap, so they are live: later puts, removals and expirations
     * show through them.
     */
    public Collection<K> keys() {
        if (map!=null)
            return this.map.asMap().keySet();
        else
            return null;
    }

    public Collection<V> values() {
        if (map!=null)
            return this.map.asMap().values();
        else
            return null;
    }

    public Collection<Map.Entry<K, V>> all() {
        if (map!=null)
            return map.asMap().entrySet()  ;
        else
            return null;
    }

    public Map<K,V>   asMap(){
        if (map!=null)
            return map.asMap();
        else
            return null;
    }
}
