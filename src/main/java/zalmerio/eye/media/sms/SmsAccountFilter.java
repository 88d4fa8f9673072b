/*
 * Accepts an account only when its type equals the SMS type constant; getType is called directly
 * on the argument.
 */
package zalmerio.eye.media.sms;

import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressFilter;

public class SmsAccountFilter implements AddressFilter {

	public SmsAccountFilter() 
	{
	}

	@Override
	public boolean isAccepted(Account acc) 
	{
		return acc.getType().equals(SmsAccount.TYPE_SMS);
	}
}
