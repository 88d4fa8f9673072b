package zalmerio.eye.remote;

import java.rmi.server.UID;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Sessions are held in a ConcurrentHashMap and are only expired when clearObjects runs.
 */
public class CuncurrentHashMapSessionManager implements SessionManager {
	/**
	 * Sessions by key
	 */
	private ConcurrentHashMap<String,Object> keyToSessionMap = null;

	CuncurrentHashMapSessionManager() {
		keyToSessionMap = new ConcurrentHashMap<String,Object>();
	}
	/**
	 * Register a session with a generated key
	 * @param val, the session
	 * @return the generated key
	 */
	@Override
	public String registerSession(Object val) {
		// java.rmi.server.UID gives a key that is unique on the host that generated it.
		String key = new UID().toString();
		return registerSession(val,key);
	}
	
	/**
	 * Register a session under the given key
	 * @param val
	 * @param key
	 * @return the key, null if the key is null
	 */
	@Override
	public String registerSession(Object val, String key) {
		Session ses = (Session)val;
		if (key!=null) {
			ses.setId(key);
			keyToSessionMap.put(key,val);
			return key;
		}
		return null;
	}
	
	@Override
	public boolean unregisterSsesion(String key) {
		if (key!=null && keyToSessionMap.get(key) != null) {
			keyToSessionMap.remove(key);
			return true;
		}
		return false;
	}
	
	/**
	 * Get the session by key
	 * @param key
	 * @return - the session
	 */
	@Override
	public Session getSession(String key) {
		Session ses = (Session)keyToSessionMap.get(key);
		if (ses != null ) {
			ses.setLastAccessTime();
		}
		return (Session)keyToSessionMap.get(key);
	}
	
	@Override
	public void clearObjects() {
		String el = null;
		// ConcurrentHashMap iterators are weakly consistent, so removing entries during this loop
		// does not throw ConcurrentModificationException.
		for (Map.Entry<String, Object> o : keyToSessionMap.entrySet()) { 
			el = o.getKey();
			Session ses = (Session)o.getValue();
			// A session is removed once it has been idle for longer than TIME_OUT ms.
			if ( System.currentTimeMillis() - ses.lastAccessTime > TIME_OUT)
				keyToSessionMap.remove(el);
		}		
	}
}
