/*
 * Accepts only accounts whose type equals GAEAccount.TYPE_GAE.
 */
package zalmerio.eye.media.gae;

import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressFilter;

public class GAEAccountFilter implements AddressFilter {

	@Override
	public boolean isAccepted(Account acc)
	{
		return acc.getType().equals(GAEAccount.TYPE_GAE);
	}

}
