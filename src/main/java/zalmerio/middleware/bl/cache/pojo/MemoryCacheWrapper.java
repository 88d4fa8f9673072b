/*
 * Adapts a ZalmeRioMemoryCacheHandler keyed by String to the Model interface, so reads, writes and
 * removals go straight to that handler.
 */
package zalmerio.middleware.bl.cache.pojo;

import zalmerio.eye.cache.handlers.ZalmeRioMemoryCacheHandler;

public class MemoryCacheWrapper implements Model {

	private ZalmeRioMemoryCacheHandler<String, Object> cacheHandler;

	public MemoryCacheWrapper(ZalmeRioMemoryCacheHandler<String, Object> cacheHandler) {
		this.cacheHandler = cacheHandler;
	}

	@Override
	public Object getKey(String key) {
		return cacheHandler.get(key);
	}

	@Override
	public Object setValueForKey(String key, SetCacheModelRequest value) {
		// The previous value is read before the put so it can be returned; only the request's data
		// is stored.
		Object oldValue = cacheHandler.get(key);
		cacheHandler.put(key, value.getData());
		return oldValue;
	}

	@Override
	public void removeForKey(String key) {
		cacheHandler.remove(key);
	}

	
}
