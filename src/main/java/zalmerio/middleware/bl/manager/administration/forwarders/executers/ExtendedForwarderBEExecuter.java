/*
 * Finds one forwarder by id inside a cached collection policy model. The constructor registers the
 * cache key that the other forwarder executers read to reach the shared cached model. The
 * no-argument executeProcess returns null, and the overload that takes the model does the search.
 */
package zalmerio.middleware.bl.manager.administration.forwarders.executers;

import java.util.List;

import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.manager.administration.CollectionPolicies.pojo.CollectionPolicyCachedModel;
import zalmerio.middleware.bl.manager.administration.forwarders.pojo.ForwarderModel;

public class ExtendedForwarderBEExecuter extends BEExecuter {

	public static final String EXTENDED_FORWARDER_CACHE_KEY = "collectionPoliciesCacheKey";
	private String forwarderId;

	public ExtendedForwarderBEExecuter() {
		setCacheKey(EXTENDED_FORWARDER_CACHE_KEY);
	}

	@Override
	protected Object executeProcess() throws Exception {
		return null;
	}

	/**
	 * Returns the first ForwarderModel whose id equals forwarderId, or null when none matches or
	 * the list is null. A model with a null id throws NullPointerException.
	 */
	public Object executeProcess(CollectionPolicyCachedModel model) throws Exception {
		List<Object> forwardersObjs = model.getForwards();

		if (forwardersObjs != null) {
			for (Object forwarderObj : forwardersObjs) {
				if (forwarderObj instanceof ForwarderModel) {
					ForwarderModel forwarderModel = (ForwarderModel) forwarderObj;
					if (forwarderModel.getId().equals(forwarderId)) {
						return forwarderObj;
					}
				}
			}
		}

		return null;
	}

	public String getForwarderId() {
		return forwarderId;
	}

	public void setForwarderId(String forwarderId) {
		this.forwarderId = forwarderId;
	}

}
