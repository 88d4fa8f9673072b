/*
 * Deletes several accounts at once. It passes the id bundle and four removal flags to
 * AccountsHandler.deleteAccountsByIds and returns the handler's result. Only executeProcess is
 * overridden, so the audit message still comes from AccountBEExecuter and is built from the
 * inherited accountId and detailed values.
 */
package zalmerio.middleware.bl.manager.administration.accounts.executers;

import zalmerio.middleware.bl.manager.administration.accounts.AccountsHandler;
import zalmerio.middleware.bl.manager.administration.accounts.pojo.MultipleAccountIdsDetails;

public class AccountDeleteBEExecuter extends AccountBEExecuter {
	
	
	protected MultipleAccountIdsDetails multipleAccountIdsDetails;
	
	/**
	 * The four removal flags are passed as false unless their setters are called. Their order in
	 * the call below must match the handler's parameter order.
	 */
	protected boolean removeCollectionUnits;
	
	protected boolean removeStorageLbms;
	
	protected boolean removeListenerLbms;
	
	protected boolean removeCollectedData;

	
	
	@Override
	public Object executeProcess() throws Exception {
		AccountsHandler accountsHandler = new AccountsHandler();
		return accountsHandler.deleteAccountsByIds(multipleAccountIdsDetails, removeCollectionUnits, removeStorageLbms, removeListenerLbms, removeCollectedData);
	}
	
	public void setRemoveCollectionUnits(boolean removeCollectionUnits) {
		this.removeCollectionUnits = removeCollectionUnits;
	}
	
	public void setRemoveStorageLbms(boolean removeStorageLbms) {
		this.removeStorageLbms = removeStorageLbms;
	}
	
	public void setRemoveListenerLbms(boolean removeListenerLbms) {
		this.removeListenerLbms = removeListenerLbms;
	}
	
	public void setRemoveCollectedData(boolean removeCollectedData) {
		this.removeCollectedData = removeCollectedData;
	}

	public MultipleAccountIdsDetails getMultipleAccountIdsDetails() {
		return multipleAccountIdsDetails;
	}

	public void setMultipleAccountIdsDetails(MultipleAccountIdsDetails multipleAccountIdsDetails) {
		this.multipleAccountIdsDetails = multipleAccountIdsDetails;
	}

	
	

}
