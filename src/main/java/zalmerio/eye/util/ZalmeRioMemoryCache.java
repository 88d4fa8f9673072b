/*
 * Hands callers one canonical object per key, held in a shared singleton with one Hashtable per
 * cache type. getObject returns the value already held for a key, or else stores and returns the
 * one offered; clearCache swaps in an empty table for a type. Each table is created on its first
 * lookup, and type -1 or a null key skips the cache.
 */
package zalmerio.eye.util;

import java.util.Hashtable;

public class ZalmeRioMemoryCache {
	
	public static final int GENERAL_TYPE = 0;
	public static final int ANALYTICS_TYPE = 1;
	
	private static ZalmeRioMemoryCache current = null;
	
	protected Hashtable[] objectsMaps = new Hashtable[2];
	
	public static ZalmeRioMemoryCache getInstance() {
		
		if (current == null) {
			synchronized (ZalmeRioMemoryCache.class) {
				if (current == null) {
					current = new ZalmeRioMemoryCache();
				}
			}
		}
		
		return current;
	}
	
	public void clearCache(int type) {
		
		if (type == -1) {
			return;
		}
		
		Hashtable map = objectsMaps[type];
		
		if (map != null) {
			synchronized (objectsMaps) {
				objectsMaps[type] = new Hashtable();
			}
		}
	}
	
	public Object getObject(Object key, Object value, int type) {
		return getObject(key, value, type, false);
	}
	
	public Object getObject(Object key, Object value, int type, boolean optimizeValue) {
		
		if (type == -1 || key == null) {
			return value;
		}
		
		Hashtable map = objectsMaps[type];
		if (map == null) {
			synchronized (objectsMaps) {
				if (objectsMaps[type] == null) {
					objectsMaps[type] = new Hashtable();
				}
				
				map = objectsMaps[type];
			}
		}
		
		Object result = map.get(key);
		if (result == null && value != null) {
			
			synchronized (map) {
				
				// With optimizeValue, a String is copied before it is stored.
				if (optimizeValue && value instanceof String) {
					value = new String((String) value);
				}
				
				// If another thread stored a different value since the get, that earlier value is
				// put back and returned, so the first stored value stays canonical.
				result = map.put(key, value);
				if(result != null && result != value) {
					map.put(key, result);
				}
				
				if (result == null) {
					result = value;
				}
			}
		}
		
		return result;
	}
}
