package zalmerio.eye.remote;

import java.util.concurrent.ConcurrentHashMap;

/**
 * A remote session held by the {@link SessionManager}s: the key it is registered under,
 * the time it was last used (sessions unused for longer than the manager's time out are
 * cleared) and the objects registered in it.
 */
public class Session implements XpolgCommonSession {

	protected String id = null;

	protected long lastAccessTime = 0;

	protected ConcurrentHashMap<String, Object> objects = new ConcurrentHashMap<String, Object>();

	public Session() {
		setLastAccessTime();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public long getLastAccessTime() {
		return lastAccessTime;
	}

	/**
	 * Marks the session as used now.
	 */
	public void setLastAccessTime() {
		this.lastAccessTime = System.currentTimeMillis();
	}

	/**
	 * Registers the object under the key; a null key or value is not registered.
	 */
	@Override
	public boolean registerObject(String key, Object val) {
		if (key == null || val == null) {
			return false;
		}
		objects.put(key, val);
		return true;
	}

	@Override
	public boolean unregisterObject(String key) {
		if (key == null) {
			return false;
		}
		return objects.remove(key) != null;
	}

	@Override
	public Object getObject(String key) {
		return key == null ? null : objects.get(key);
	}
}
