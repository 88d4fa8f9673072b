/*
 * Contract for writing a whole cache or a single entry to storage, with a stored last-persist time
 * and an auto-persist interval.
 */
package zalmerio.eye.cache.persistence;

import zalmerio.eye.cache.memory.ZalmeRioMemoryCache;

public interface PersistenceHandler<K,V> {
    /**
     * Interval value meaning that no automatic persisting is scheduled.
     */
    public static final long NO_AUTO_PERSIST = -1;
    public void persist(ZalmeRioMemoryCache<K,V> cache);
    public void persist(K key, V value);
    public long getLastPersistTime();
    public void updateLastPersistTime();
    public long getAutoPersistIntervalInSeconds();
    public void setAutoPersistIntervalInSeconds(long interval);
    public void setPersistenceCallbacks(PersistenceCallbacks<K,V> persistenceCallbacks);
}
