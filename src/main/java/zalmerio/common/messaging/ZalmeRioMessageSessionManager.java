package zalmerio.common.messaging;

import java.rmi.server.UID;
import java.util.Hashtable;

/**
 * Keeps the messaging sessions by their id.
 */
public class ZalmeRioMessageSessionManager {

	/** Idle time in milliseconds after which a session may be removed */
	protected long TIME_OUT = 30 * 60 * 1000L;

	protected Hashtable<String, ZalmeRioMessageSession> hash = new Hashtable<String, ZalmeRioMessageSession>();

	public ZalmeRioMessageSessionManager() {
	}

	/**
	 * Registers the session under its id, or under a new unique id when it has none, and returns
	 * the id.
	 */
	public String registerSession(ZalmeRioMessageSession ses) {
		if (ses == null) {
			return null;
		}
		String key = (ses.getId() == null || ses.getId().length() == 0) ? new UID().toString() : ses.getId();
		ses.setId(key);
		hash.put(key, ses);
		return key;
	}

	public ZalmeRioMessageSession getSession(String id) {
		return id == null ? null : hash.get(id);
	}

	public ZalmeRioMessageSession unregisterSession(String id) {
		return id == null ? null : hash.remove(id);
	}

	public long getTimeOut() {
		return TIME_OUT;
	}
}
