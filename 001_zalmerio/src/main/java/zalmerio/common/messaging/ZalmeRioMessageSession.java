package zalmerio.common.messaging;

import java.util.Hashtable;

import zalmerio.eye.remote.XpolgCommonSession;

/**
 * A messaging session: an id given by the session manager, the time it was last used and the
 * objects registered in it by the message handlers.
 */
public class ZalmeRioMessageSession implements XpolgCommonSession {

	protected String id = null;

	protected long lastAccessTime = 0;

	protected Hashtable<String, Object> objects = new Hashtable<String, Object>();

	public ZalmeRioMessageSession() {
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
