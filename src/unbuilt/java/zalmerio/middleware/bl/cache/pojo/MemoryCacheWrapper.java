/*
 * Adapts a memory cache handler to the Model interface, passing reads, writes and removals to the
 * handler by key.
 */
package zalmerio.middleware.bl.cache.pojo;

import zalmerio.eye.cache.handlers.ZalmeRioMemoryCacheHandler;

public class MemoryCacheWrapper implements Model {

    private ZalmeRioMemoryCacheHandler cacheHandler;

    public MemoryCacheWrapper(ZalmeRioMemoryCacheHandler cacheHandler) {
        this.cacheHandler = cacheHandler;
    }

    @Override
    public Object getKey(String key) {
        return cacheHandler.get(key);
    }

    @Override
    public Object setValueForKey(String key, SetCacheModelRequest value) {
        // The old value is read before the put so it can be returned; the read and the write are
        // separate calls.
        Object oldValue = cacheHandler.get(key);

        // Stores only the request's data, not the request; a null request would throw here.
        cacheHandler.put(key, value.getData());

        return oldValue;
    }

    @Override
    public void removeForKey(String key) {
        cacheHandler.remove(key);
    }
}
