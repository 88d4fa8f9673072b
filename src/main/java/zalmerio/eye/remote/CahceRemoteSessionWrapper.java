package zalmerio.eye.remote;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.concurrent.TimeUnit;

/**
 * Sessions live in a Guava cache, so idle ones are evicted by the cache itself and clearObjects
 * has nothing to do.
 */
public class CahceRemoteSessionWrapper implements SessionManager {
	Cache<String, Object> cache = null;

	/**
	 * Creates a session cache whose entries expire after TIME_OUT ms without access
	 */
	protected CahceRemoteSessionWrapper() {
		cache = CacheBuilder.newBuilder().expireAfterAccess(TIME_OUT, TimeUnit.MILLISECONDS).build();
	}

	/**
	 * Register a session under the given key
	 * 
	 * @param val
	 *            the session
	 * @param key
	 * @return the key, null if the key is null
	 */
	@Override
	public String registerSession(Object val, String key) {
		// The cast comes before the key check, so a non-Session value throws ClassCastException
		// even when the key is null.
		Session ses = (Session) val;
		if (key != null) {
			ses.setId(key);
			cache.put(key, val);
			return key;
		}
		return null;
	}

	/**
	 * Remove the session registered under the given key
	 * 
	 * @param key
	 * @return true if a session was removed
	 */
	@Override
	public boolean unregisterSsesion(String key) {
		if (key != null && (cache.getIfPresent(key) != null)) {
			cache.invalidate(key);
			return true;
		}
		return false;
	}

	/**
	 * Get the session by key
	 * 
	 * @param key
	 * @return - the session
	 */
	@Override
	public Session getSession(String key) {
		Session ses = (Session) cache.getIfPresent(key);
		if (ses != null) {
			// Reading through the cache also resets its access-based expiry, alongside the
			// session's own access time.
			ses.setLastAccessTime();
		}
		return (Session) cache.getIfPresent(key);
	}

	/**
	 * Expired sessions are evicted by the cache itself
	 */
	@Override
	public void clearObjects() {
	}

}
