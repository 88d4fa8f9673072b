/*
 * Accepts only JMSAccount instances whose getType() returns "jms", and rejects null.
 */
package zalmerio.eye.media.jms;

import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressFilter;

public class JMSAccountFilter implements AddressFilter
{

	@Override
	public boolean isAccepted( Account acc )
	{
		if(acc  == null || !(acc instanceof JMSAccount) )
			return false;
		
		return JMSAccount.TYPE_JMS.equals( acc.getType() );
	}

}
