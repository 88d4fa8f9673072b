/*
 * Fills a WinAuthenticationAccount's user and password from the message, keeping the current value
 * for each one the message leaves out; it never rejects the message.
 */
package zalmerio.eye.messaging.consumers.admin.accounts;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.auth.win.WinAuthenticationAccount;
import zalmerio.eye.site.UserContext;

public class AddWinAuthenticationAccountConsumerHandler extends AbstractAccountConsumerHandler {

	@Override
	protected Account createAccount(ZalmeRioMessage message) {
		return new WinAuthenticationAccount();
	}
	
	@Override
	protected boolean updateAccount(ZalmeRioMessage message, Account acc, UserContext userContext) throws Exception {
		WinAuthenticationAccount winAuthAcc = (WinAuthenticationAccount)acc;
		
		String username = message.getProperty("username");

		// Only null falls back, so an empty string clears the stored user; the password below
		// follows the same rule.
		if ( username == null )
			username = winAuthAcc.getUser();

		winAuthAcc.setUser(username);

		String userPassword = message.getProperty("userPassword");

		if ( userPassword == null )
			userPassword = winAuthAcc.getPassword();
		
		winAuthAcc.setPassword(userPassword);		
		
		return true;
	}	
}
