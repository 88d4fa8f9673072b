/*
 * Returns the detailed policy held by the cached model that was built from id.
 */
package zalmerio.middleware.bl.manager.administration.CollectionPolicies.executers;

import zalmerio.middleware.bl.manager.administration.CollectionPolicies.pojo.CollectionPolicyCachedModel;

public class SelectCollectionPolicyBEExecuter extends  CollectionPoliciesBEExecuter {

	@Override
	public Object executeProcess(CollectionPolicyCachedModel model) {
		return model.getCollectionPolicyDetailed();
	}
	
	/**
	 * Answers false for any loaded model, whatever it holds.
	 */
	@Override
	protected boolean isValidLoadedModel(Object model) {
		return false;
	}
}
