package zalmerio.common.messaging;

/**
 * Keeps the sessions of the REST clients.
 */
public class ZalmeRioSessionManager extends ZalmeRioMessageSessionManager {

	private static ZalmeRioSessionManager current = new ZalmeRioSessionManager();

	private ZalmeRioSessionManager() {
		super();
	}

	public static synchronized ZalmeRioSessionManager getInstance() {
		return current;
	}
}
