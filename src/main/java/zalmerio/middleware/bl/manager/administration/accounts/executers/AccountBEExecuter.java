/*
 * Reads one account by id through a new AccountsHandler, passing the base executer's user context
 * and the detailed flag, and audits the request as an account view. The delete and enable
 * executers extend it and keep this audit message.
 */
package zalmerio.middleware.bl.manager.administration.accounts.executers;

import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.manager.administration.accounts.AccountsHandler;
import zalmerio.middleware.bl.manager.administration.accounts.pojo.Account;

public class AccountBEExecuter extends BEExecuter {

	/**
	 * detailed defaults to true and accountId to null, so the audit text shows null for the id
	 * until setAccountId is called.
	 */
	protected boolean detailed = true;
	protected String accountId = null;

	
	
	@Override
	public AuditMessage getAuditMessage() {
		return new AuditMessage("View account: "+accountId+ " detailed: "+detailed, AuditActionType.VIEW,AuditActionContext.ACCOUNTS);
	}
	
	@Override
	protected Object executeProcess() throws Exception {
		return getAccount();
	}

	public Account getAccount() throws Exception {
		AccountsHandler handler = new AccountsHandler();
		return handler.getAccount(getUserContext(), getAccountId(), isDetailed());
	}

	public boolean isDetailed() {
		return detailed;
	}

	public void setDetailed(boolean detailed) {
		this.detailed = detailed;
	}

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	

}
