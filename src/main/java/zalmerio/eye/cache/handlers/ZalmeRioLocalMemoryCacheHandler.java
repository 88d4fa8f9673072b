package zalmerio.eye.cache.handlers;

import zalmerio.eye.cache.memory.local.ZalmeRioLocalMemoryCache;

/**
 * Handler whose cache is always a new ZalmeRioLocalMemoryCache; the name only selects which manager
 * entry it is registered under.
 */
public class ZalmeRioLocalMemoryCacheHandler<K,V> extends ZalmeRioMemoryCacheHandler<K,V> {

    public static class Builder<K,V>{
        private String cacheName;

        public Builder<K,V> setCacheName(String cacheName) {
            this.cacheName = cacheName;
            return this;
        }

        public ZalmeRioLocalMemoryCacheHandler<K,V> build(){
            return new ZalmeRioLocalMemoryCacheHandler<K, V>(cacheName);
        }
    }

    private ZalmeRioLocalMemoryCacheHandler(String cacheName) {
        this.cacheName = cacheName;
        cacheCreatorFunction =  ( name ) -> new ZalmeRioLocalMemoryCache<K,V>(false);
    }
}
