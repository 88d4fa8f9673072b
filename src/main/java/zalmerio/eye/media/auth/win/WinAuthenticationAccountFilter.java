/*
 * Accepts only accounts whose getType returns the Windows authentication type string.
 */
package zalmerio.eye.media.auth.win;

import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressFilter;

public class WinAuthenticationAccountFilter implements AddressFilter {

	public boolean isAccepted(Account acc) {
		return acc.getType().equals(
				WinAuthenticationAccount.TYPE_WIN_AUTHENTICATION);
	}
}
