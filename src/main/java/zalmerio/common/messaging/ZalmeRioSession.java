package zalmerio.common.messaging;

/**
 * A session registered for a REST client, keyed by its token.
 */
public class ZalmeRioSession extends ZalmeRioMessageSession {

	public ZalmeRioSession() {
		super();
	}
}
