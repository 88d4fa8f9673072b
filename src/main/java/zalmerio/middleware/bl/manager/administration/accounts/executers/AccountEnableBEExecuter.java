/*
 * Enables accounts by handing the EnableAccountDetails set on it to
 * AccountsHandler.enableAccountsByIds and returning the handler's result. The audit message is the
 * inherited view message.
 */
package zalmerio.middleware.bl.manager.administration.accounts.executers;

import zalmerio.middleware.bl.manager.administration.accounts.AccountsHandler;
import zalmerio.middleware.bl.manager.administration.accounts.pojo.EnableAccountDetails;

public class AccountEnableBEExecuter extends AccountBEExecuter {
	
	
	/**
	 * Stays null until setEnableAccountDetails is called and is passed on as is.
	 */
	protected EnableAccountDetails enableAccountDetails;

	
	
	@Override
	public Object executeProcess() throws Exception {
		AccountsHandler accountsHandler = new AccountsHandler();
		return accountsHandler.enableAccountsByIds(enableAccountDetails);
	}

	public EnableAccountDetails getEnableAccountDetails() {
		return enableAccountDetails;
	}

	public void setEnableAccountDetails(EnableAccountDetails enableAccountDetails) {
		this.enableAccountDetails = enableAccountDetails;
	}
	
	
	

}
