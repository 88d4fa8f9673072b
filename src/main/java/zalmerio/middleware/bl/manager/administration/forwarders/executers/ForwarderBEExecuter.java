/*
 * Returns the cached forwarder whose id matches forwarderId, or null. It reads the object stored
 * under the shared forwarder cache key and accepts either a collection policy model or a data
 * forwarding model as the source of the forwarder list.
 */
package zalmerio.middleware.bl.manager.administration.forwarders.executers;

import java.util.List;

import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.manager.administration.CollectionPolicies.pojo.CollectionPolicyCachedModel;
import zalmerio.middleware.bl.manager.administration.dataForwarders.pojo.DataForwardingModel;
import zalmerio.middleware.bl.manager.administration.forwarders.pojo.ForwarderModel;

public class ForwarderBEExecuter extends BEExecuter {

	private String forwarderId;

	@Override
	public Object executeProcess() throws Exception {
		List<Object> forwardersObjs = null;
		// If nothing is cached or the cached object is of another type, the list stays null and
		// null is returned.
		Object modelFromCahce = getCachedData(ExtendedForwarderBEExecuter.EXTENDED_FORWARDER_CACHE_KEY);

		if (modelFromCahce instanceof CollectionPolicyCachedModel) {
			CollectionPolicyCachedModel cachedCollectionPolicyModel = (CollectionPolicyCachedModel) modelFromCahce;
			forwardersObjs = cachedCollectionPolicyModel.getForwards();
		}
		if (modelFromCahce instanceof DataForwardingModel) {
			forwardersObjs = ((DataForwardingModel) modelFromCahce).getForwarders();
		}
		if (forwardersObjs != null) {
			for (Object forwarderObj : forwardersObjs) {
				if (forwarderObj instanceof ForwarderModel) {
					ForwarderModel forwarderModel = (ForwarderModel) forwarderObj;
					// equals is called on the model's id, so a model with a null id throws. A null
					// forwarderId matches nothing.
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
