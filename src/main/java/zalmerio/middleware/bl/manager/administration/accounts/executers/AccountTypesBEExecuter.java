/*
 * Returns the display names of the account types known to AccountsHandler, copied from the values
 * of its id-to-name map into a new list.
 */
package zalmerio.middleware.bl.manager.administration.accounts.executers;

import java.util.ArrayList;

import zalmerio.middleware.bl.manager.administration.accounts.AccountsHandler;

public class AccountTypesBEExecuter extends AccountBEExecuter
{

	@Override
	public Object executeProcess() throws Exception 
	{
		AccountsHandler accountsHandler = new AccountsHandler();
		return new ArrayList<String>(accountsHandler.getAccountIdToName().values());
	}


}
