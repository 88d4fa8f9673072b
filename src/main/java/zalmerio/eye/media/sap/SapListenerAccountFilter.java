/*
 * A listener account filter that accepts an account only when its type equals the SAP listener
 * key.
 */
package zalmerio.eye.media.sap;

import zalmerio.eye.media.Account;
import zalmerio.eye.media.ListenerAccountFilter;

public class SapListenerAccountFilter extends ListenerAccountFilter {
	public boolean isAccepted(Account acc) {
		return acc.getType().equals(SapListenerAccount.TYPE_SAP_LISTENER);
	}
}
