/*
 * Accepts only accounts whose getType() equals "email", the type MailAccount reports, compared
 * case-sensitively.
 */
package zalmerio.eye.media.mail;

import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressFilter;

public class MailAccountFilter implements AddressFilter
{	
	@Override
	public boolean isAccepted(Account acc)
	{
		return acc.getType().equals(MailAccount.TYPE_MAIL);
	}
}
