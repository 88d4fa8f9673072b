/*
 * Accepts an account only when its type string equals the remote account type key, so only remote
 * instance accounts pass.
 */
package zalmerio.eye.media.remote;

import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressFilter;

public class RemoteXplgAccountFilter implements AddressFilter{
	public boolean isAccepted(Account acc) {
		return acc.getType().equals(RemoteXplgAccount.TYPE_REMOTE);
	}
}
