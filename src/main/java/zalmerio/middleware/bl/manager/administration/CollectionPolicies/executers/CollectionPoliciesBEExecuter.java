/*
 * Base for collection-policy actions that work on a shared CollectionPolicyCachedModel. It sets
 * one cache key and a handler at construction. If no model is present, it builds one from the
 * policy selected by id. It then runs the subclass's executeProcess(CollectionPolicyCachedModel)
 * while holding the model's monitor. Callers set id and duplicate before execution, because
 * buildModel reads both.
 */
package zalmerio.middleware.bl.manager.administration.CollectionPolicies.executers;

import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.exceptions.MiddlewareException;
import zalmerio.middleware.bl.manager.administration.CollectionPolicies.CollectionPoliciesHandler;
import zalmerio.middleware.bl.manager.administration.CollectionPolicies.pojo.CollectionPolicyCachedModel;
import zalmerio.middleware.bl.manager.administration.CollectionPolicies.pojo.CollectionPolicyDetailed;

public  abstract class CollectionPoliciesBEExecuter extends  BEExecuter {

	/**
	 * Passed to setCacheKey by every instance, so all subclasses share this one key.
	 */
	public static final String CACHE_KEY="collectionPoliciesCacheKey";

	protected String id;
	protected CollectionPoliciesHandler handler;
	protected boolean duplicate;
	

	public CollectionPoliciesBEExecuter() {
		
		setCacheKey(CACHE_KEY);
		// Built from getUserData() during construction, before any setter on this executer has
		// run.
		handler = new CollectionPoliciesHandler(getUserData());
	}
	
	@Override
	protected Object executeProcess() throws Exception {

		// The inherited model is built only when absent; a model that is already set is reused as
		// it is.
		if(model==null)
			model=buildModel();
		
		// Locking on the model makes executions that run against the same model object take turns.
		synchronized (model) {
			return executeProcess((CollectionPolicyCachedModel)model);
		}
	}
	
	public abstract Object executeProcess(CollectionPolicyCachedModel model) throws Exception;

	
	public CollectionPolicyCachedModel buildModel() throws MiddlewareException {
		boolean initNew=false;
		CollectionPolicyCachedModel model=new CollectionPolicyCachedModel();
		CollectionPolicyDetailed collectionPolicyDetailed =null;
		// A null or empty id loads the default policy with initNew set. The id field is
		// overwritten, so a second buildModel on this instance passes initNew false.
		if (id == null || id.isEmpty()) {
			id = "defaultLogCollectionPolicy";
			initNew=true;
		}
		
		handler.setInitNew(initNew);
		handler.setDuplicate(duplicate);
		collectionPolicyDetailed = handler.loadCollectionPolicyById(id);
		
		if(collectionPolicyDetailed ==null)
			throw new MiddlewareException("collection policy could not be found (id: "+id+")");
		
		
		// The model keeps the detailed policy's own forwarders list, so addForwarder on the model
		// also changes that list, unless the list was null.
		model.setForwards(collectionPolicyDetailed.getForwarders());
		model.setCollectionPolicyDetailed(collectionPolicyDetailed);
		
		return model;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public boolean isDuplicate() {
		return duplicate;
	}

	public void setDuplicate(boolean duplicate) {
		this.duplicate = duplicate;
	}
	
	
}
