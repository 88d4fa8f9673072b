/*
 * Wraps one named memory cache, fetched from the shared cache manager, and forwards reads, writes
 * and removes to it. It can also save entries through an attached persistence handler. init must
 * run before any data call: it reads the enabled flag from configuration and only then fetches the
 * cache. If the handler is disabled, the cache stays null, every read returns null, and put and
 * remove do nothing. Each put and remove stamps lastModified, which a scheduler can compare with
 * the last save time to decide when to persist. Subclasses customise the handler by setting
 * cacheName, cacheCreatorFunction or persistenceHandler before init.
 */
package zalmerio.eye.cache.handlers;

import java.util.Collection;
import java.util.Map;
import java.util.function.Function;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.cache.memory.ZalmeRioMemoryCache;
import zalmerio.eye.cache.memory.ZalmeRioMemoryCacheManager;
import zalmerio.eye.cache.persistence.PersistenceHandler;
import zalmerio.eye.util.StringUtil;

public class ZalmeRioMemoryCacheHandler<K,V> {

    protected Logger log = Logger.getLogger(getClass());
    protected boolean isInit = false;
    protected ZalmeRioMemoryCache<K,V> cache = null;
    protected PersistenceHandler<K,V> persistenceHandler = null;
    protected Function<String,ZalmeRioMemoryCache<K,V>> cacheCreatorFunction = null;
    protected boolean isEnabled = true;
    protected String cacheName = null;
    protected long lastModified = -1;

    public ZalmeRioMemoryCacheHandler() {
    }

    /**
     * Synchronized and guarded by isInit, so only the first call creates the cache. The finally
     * block marks the handler initialised even if reading the configuration or creating the cache
     * throws, so a failed init is not retried unless setInit(false) is called first.
     */
    public synchronized void init(){
        if( !isInit) {
            try {
                updateEnabled();
                createMemoryCache();
            }finally {
                isInit = true;
            }
        }
    }


    /**
     * The property defaults to true when it is missing, and every handler reads this same key.
     */
    protected void updateEnabled(){
        this.setEnabled(Configuration.getInstance().getPropertiesManager()
                .getPropertyAsBoolean("memory.cache.handler.enabled" , true));
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public void setEnabled(boolean enabled) {
        isEnabled = enabled;
    }

    public PersistenceHandler<K, V> getPersistenceHandler() {
        return persistenceHandler;
    }

    public void setPersistenceHandler(PersistenceHandler<K, V> persistenceHandler) {
        this.persistenceHandler = persistenceHandler;
    }

    public Function<String, ZalmeRioMemoryCache<K,V>> getCacheCreatorFunction() {
        return cacheCreatorFunction;
    }

    public void setCacheCreatorFunction(Function<String, ZalmeRioMemoryCache<K,V>> cacheCreatorFunction) {
        this.cacheCreatorFunction = cacheCreatorFunction;
    }

    public boolean isInit() {
        return isInit;
    }

    public void setInit(boolean init) {
        isInit = init;
    }

    /**
     * The name comes from getCacheName, so an empty name resolves to "default". With no creator
     * function the manager picks how the cache is built. When the handler is disabled this does
     * nothing, and cache stays null.
     */
    protected void createMemoryCache() {
        if( isEnabled ) {
            String cacheName = getCacheName();
            ZalmeRioMemoryCache<K,V> cache = null;
            if (cacheCreatorFunction == null) {
                cache = ZalmeRioMemoryCacheManager.getInstance().getCache(cacheName);
            } else {
                cache = ZalmeRioMemoryCacheManager.getInstance().getCache(cacheName, cacheCreatorFunction);
            }
            this.cache = cache;
        }
    }

    protected String getLocalCacheName(){
        return "default";
    }

    public void updateLastModified(){
        this.lastModified = System.currentTimeMillis();
    }

    public long getLastModified() {
        return lastModified;
    }

    public V get(K k){
        if( cache != null) {
            return cache.get(k);
        }
        return null;
    }

    /**
     * The entry always goes into memory and stamps lastModified. forcePersist additionally saves
     * just this entry at once; without it, saving waits for a later persist() call.
     */
    public void put(K k, V v, boolean forcePersist){
        if( cache != null) {
            cache.put(k,v);
            updateLastModified();
            if( forcePersist){
                persist(k,v);
            }
        }
    }

    public void put(K k, V v){
        put(k,v,false);
    }

    public void remove(K k){
        if( cache != null){
            cache.remove(k);
            updateLastModified();
        }
    }

    /**
     * Does nothing when no persistence handler is attached.
     */
    public void persist(K k , V v){
        if( persistenceHandler!=null){
            persistenceHandler.persist(k,v);
        }
    }

    /**
     * Hands the whole cache object to the persistence handler, not only the entries that changed.
     */
    public void persist(){
        if( persistenceHandler!=null){
            persistenceHandler.persist(cache);
        }
    }

    /**
     * Empty hook for subclasses to override; the manager's background thread calls it on every
     * registered handler at each interval.
     */
    public void checkForChanged(){

    }

    public void setCacheName( String cacheName ){
        this.cacheName = cacheName;
    }

    /**
     * Example: after setCacheName(null), or with an empty name, this returns "default" from
     * getLocalCacheName.
     */
    public String getCacheName(){
        if( StringUtil.isNotEmpty(cacheName) ){
            return cacheName;
        }
        return getLocalCacheName();
    }

    /**
     * Returns null rather than an empty map when there is no cache, so callers must null-check;
     * all, keys and values do the same.
     */
    public Map<K,V> asMap(){
        if( cache != null){
            return cache.asMap();
        }
        return null;
    }

    public Collection<Map.Entry<K,V>> all(){
        if( cache != null){
            return cache.all();
        }
        return null;
    }

    public Collection<K> keys(){
        if( cache != null) {
            return cache.keys();
        }
        return null;
    }

    public Collection<V> values(){
        if( cache != null){
            return cache.values();
        }
        return null;
    }

}
