/*
 * Saves an account through AccountsHandler, passing the user context and the detailed flag, which
 * defaults to true. The account comes from the account field or, when that is null and an account
 * type is set, from the handler's account for that type. The audit message reads the same field,
 * so it reports the chosen account's id, or the text null when there is none.
 */
package zalmerio.middleware.bl.manager.administration.accounts.executers;

import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.executers.SaveBEExecuter;
import zalmerio.middleware.bl.manager.administration.accounts.AccountsHandler;
import zalmerio.middleware.bl.manager.administration.accounts.pojo.Account;

/**
 * <pre>
 * Saves an account, either the given one or a default one
 * created from the account type.
 * </pre>
 *
 */
public class AccountSaveBEExecuter extends SaveBEExecuter
{
	
	protected Account account = null;
	
	protected boolean detailed = true;
	
	protected String accountType = null;
	
	@Override
	public AuditMessage getAuditMessage(){
		return new AuditMessage("Save account: "+(account == null ? null : account.getId())+" type: "+accountType
				,AuditActionType.CHANGE,AuditActionContext.ACCOUNTS);
	}
	
	@Override
	protected Object saveData() throws Exception
	{
		AccountsHandler handler = new AccountsHandler();
		
		// An account set by the caller always wins over the type, and a null from the handler
		// leaves the field unset, which gives a null result below.
		if(account == null && accountType != null)
		{
			Account acc = handler.getAccountByType(accountType);
			if(acc != null)
			{
				setAccount(acc);
			}
		}
		
		if(getAccount() != null)
		{
			return handler.saveAccount(getUserContext(), getAccount(), isDetailed());
		}
		
		return null;
	}

	public Account getAccount() {
		return account;
	}

	public void setAccount(Account account) {
		this.account = account;
	}

	public boolean isDetailed() {
		return detailed;
	}

	public void setDetailed(boolean detailed) {
		this.detailed = detailed;
	}

	public String getAccountType() {
		return accountType;
	}

	public void setAccountType(String accountType) {
		this.accountType = accountType;
	}

}
