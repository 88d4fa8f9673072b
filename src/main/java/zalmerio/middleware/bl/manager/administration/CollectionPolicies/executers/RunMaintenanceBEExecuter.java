/*
 * Runs maintenance for the one policy named by collectionPolicyId through LogDataStoreHelper and
 * returns true; the id is passed on exactly as it was set.
 */
package zalmerio.middleware.bl.manager.administration.CollectionPolicies.executers;

import zalmerio.eye.data.store.log.LogDataStoreHelper;
import zalmerio.middleware.bl.commons.core.BEExecuter;

public class RunMaintenanceBEExecuter extends BEExecuter {

	private String collectionPolicyId;

	@Override
	protected Object executeProcess() throws Exception {
		LogDataStoreHelper.runPolicyMaintenance(collectionPolicyId);
		return true;
	}

	public String getCollectionPolicyId() {
		return collectionPolicyId;
	}

	public void setCollectionPolicyId(String collectionPolicyId) {
		this.collectionPolicyId = collectionPolicyId;
	}
	
}
