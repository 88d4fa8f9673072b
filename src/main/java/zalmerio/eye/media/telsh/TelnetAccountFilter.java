/*
 * Accepts only accounts whose type string equals "ssh"; the account must not be null, since
 * getType is called on it.
 */
package zalmerio.eye.media.telsh;

import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressFilter;

public class TelnetAccountFilter implements AddressFilter {

	public TelnetAccountFilter() {

	}

	@Override
	public boolean isAccepted(Account acc) {
		return acc.getType().equals(TelnetAccount.TYPE_SSH);
	}

}
