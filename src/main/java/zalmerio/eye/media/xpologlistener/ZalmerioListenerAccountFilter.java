/*
 * Accepts an account only when its type string equals
 * ZalmerioListenerAccount.TYPE_ZALMERIO_LISTENER, filtering out every other listener account type.
 */
package zalmerio.eye.media.xpologlistener;

import zalmerio.eye.media.Account;
import zalmerio.eye.media.ListenerAccountFilter;

/**
 * Filters Zalmerio Listener accounts
 * 
 *
 */
public class ZalmerioListenerAccountFilter extends ListenerAccountFilter
{
	@Override
	public boolean isAccepted(Account acc)
	{
		return acc.getType().equals(ZalmerioListenerAccount.TYPE_ZALMERIO_LISTENER);
	}

}
