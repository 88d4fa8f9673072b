package zalmerio.common.messaging;

import zalmerio.eye.remote.Session;

/**
 * A messaging session: a {@link Session} (an id given by the session manager, the time it was last
 * used and the objects registered in it) kept by the message session managers for the handlers.
 */
public class ZalmeRioMessageSession extends Session {

	public ZalmeRioMessageSession() {
		super();
	}
}
