/*
 * An HTTP listener instance with no behavior of its own. The constructor passes the account info
 * and account straight to the parent.
 */
package zalmerio.eye.media.sap;

import zalmerio.eye.media.httplistener.HttpListenerInstance;
import zalmerio.eye.media.listeners.ListenerAccount;
import zalmerio.eye.media.listeners.ListenerAccountInfo;

public class SapListenerInstance extends HttpListenerInstance {

	public SapListenerInstance(ListenerAccountInfo listenerAccountInfo,
			ListenerAccount listenerAccount) {
		super(listenerAccountInfo, listenerAccount);
	}

}
