/*
 * Accepts only accounts whose type is httpListener, so a webapp-format HttpListenerAccount (which
 * reports webappListener) is rejected.
 */
package zalmerio.eye.media.httplistener;

import zalmerio.eye.media.Account;
import zalmerio.eye.media.ListenerAccountFilter;

public class HttpListenerAccountFilter extends ListenerAccountFilter {

	@Override
	public boolean isAccepted(Account acc) {
		return acc.getType().equals(HttpListenerAccount.TYPE_HTTP_LISTENER);
	}

}
