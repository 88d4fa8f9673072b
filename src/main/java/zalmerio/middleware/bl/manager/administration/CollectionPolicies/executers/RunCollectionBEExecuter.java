/*
 * Triggers log collection and returns true once the call returns. It either collects for a single
 * policy through LogDataStoreHelper, or runs collection for a set of ids through the handler with
 * the caller's user context.
 */
package zalmerio.middleware.bl.manager.administration.CollectionPolicies.executers;

import zalmerio.eye.data.store.log.LogDataStoreHelper;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.manager.administration.CollectionPolicies.CollectionPoliciesHandler;

public class RunCollectionBEExecuter extends BEExecuter {
	
	private String[] ids;
	private boolean isFolder;
	private String collectionPolicyId;
	private CollectionPoliciesHandler handler;
	
	public RunCollectionBEExecuter() {
		handler = new CollectionPoliciesHandler(getUserData());
	}
	
	@Override
	protected Object executeProcess() throws Exception {
		// collectionPolicyId wins whenever it is set, and ids is used only when it is null. A
		// caller that sets both gets the single-policy path, and ids is not read.
		if (collectionPolicyId != null)
			LogDataStoreHelper.collectPolicyLogs(collectionPolicyId);
		else
			handler.runCollection(ids,getUserContext());
		return true;
	}

	public String[] getIds() {
		return ids;
	}

	public void setIds(String[] ids) {
		this.ids = ids;
	}

	public boolean isFolder() {
		return isFolder;
	}

	public void setFolder(boolean isFolder) {
		this.isFolder = isFolder;
	}

	public String getCollectionPolicyId() {
		return collectionPolicyId;
	}

	public void setCollectionPolicyId(String collectionPolicyId) {
		this.collectionPolicyId = collectionPolicyId;
	}
	
}
