/*
 * Validates a submitted collection policy and saves it through the handler, returning the id
 * string the handler gives back. It runs inside the base class's lock on the cached model, which
 * buildModel filled from the stored policy selected by id. The submitted details then replace the
 * model's policy, while the model's forwarders list is kept.
 */
package zalmerio.middleware.bl.manager.administration.CollectionPolicies.executers;

import com.zalmerio.logcollection.LogCollectionManager;
import com.zalmerio.logcollection.system.LogCollectionPolicy;
import com.zalmerio.logcollection.system.LogCollectionSystemManager;

import zalmerio.middleware.bl.exceptions.MiddlewareIllegalArgumentException;
import zalmerio.middleware.bl.exceptions.MiddlewareMissingArgumentException;
import zalmerio.middleware.bl.exceptions.MiddlewareMissingResourceException;
import zalmerio.middleware.bl.manager.administration.CollectionPolicies.CollectionPoliciesHandler;
import zalmerio.middleware.bl.manager.administration.CollectionPolicies.pojo.CollectionPolicyCachedModel;
import zalmerio.middleware.bl.manager.administration.CollectionPolicies.pojo.CollectionPolicyDetailed;
import zalmerio.middleware.bl.manager.administration.forwarders.ForwardersHandler;

public class SaveCollectionPolicyBEExecuter extends  CollectionPoliciesBEExecuter {
	
	private CollectionPolicyDetailed collectionPolicyDetailed;
	/**
	 * This field hides the inherited handler, so the save goes through a separate instance that
	 * never receives the initNew and duplicate flags set by buildModel.
	 */
	private CollectionPoliciesHandler handler = new CollectionPoliciesHandler(getUserData());
	private ForwardersHandler forwardersHandler = new ForwardersHandler();

	@Override
	public Object executeProcess(CollectionPolicyCachedModel model) throws Exception {
		if (collectionPolicyDetailed == null)
			throw new MiddlewareMissingArgumentException("Could not save Collection Policy: Collection Policy's details is missing");
		String name = collectionPolicyDetailed.getName();
		LogCollectionSystemManager sysMgr = LogCollectionManager.getInstance().getSystemMgr();
		if (name==null || name.isEmpty() )
			throw new MiddlewareMissingResourceException("Could not save Collection Policy: name must be supplied");

		// Names must be unique. A match on another id rejects the save, while a match on the same
		// id is the policy keeping its own name. For example, a new policy whose id is null fails
		// under a name already in use, because equals(null) is false.
		LogCollectionPolicy policy = sysMgr.getLogCollectionPolicyByName(getUserContext(), name);
		if (policy != null && !policy.getId().equals(collectionPolicyDetailed.getId()))
			throw new MiddlewareIllegalArgumentException(
					"Could not save Collection Policy: name already exist");

		model.setCollectionPolicyDetailed(collectionPolicyDetailed);
		// Checks run first: missing details, then an empty name, then a name clash, each with its
		// own exception type, before anything is written.
		String resultId = handler.saveCollectionPolicy(model);
		return resultId;
	}

	public CollectionPolicyDetailed getCollectionPolicyDetailed() {
		return collectionPolicyDetailed;
	}

	public void setCollectionPolicyDetailed(CollectionPolicyDetailed collectionPolicyDetailed) {
		this.collectionPolicyDetailed = collectionPolicyDetailed;
	}
	
	
	
}
