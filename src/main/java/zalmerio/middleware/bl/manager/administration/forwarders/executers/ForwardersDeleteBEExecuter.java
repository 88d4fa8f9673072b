/*
 * Removes the forwarders with the given ids from the forwarder list of the cached model, editing
 * that list in place. A null or empty id array raises a missing-argument exception. Otherwise it
 * returns true even when no id matched or nothing usable was cached.
 */
package zalmerio.middleware.bl.manager.administration.forwarders.executers;

import java.util.Iterator;
import java.util.List;

import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.exceptions.MiddlewareMissingArgumentException;
import zalmerio.middleware.bl.manager.administration.CollectionPolicies.pojo.CollectionPolicyCachedModel;
import zalmerio.middleware.bl.manager.administration.dataForwarders.pojo.DataForwardingModel;
import zalmerio.middleware.bl.manager.administration.forwarders.pojo.ForwarderModel;

public class ForwardersDeleteBEExecuter extends BEExecuter {

	private String[] ids;

	public ForwardersDeleteBEExecuter(String[] ids) {
		this.ids= ids;
	}

	@Override
	public Object executeProcess() throws Exception {
		if(ids==null || ids.length == 0) {
			throw new MiddlewareMissingArgumentException("No ids was given");
		}
		
		List<Object> forwardersObjs = null;
		// Only a CollectionPolicyCachedModel or a DataForwardingModel supplies a list; anything
		// else leaves forwardersObjs null and nothing is removed.
		Object modelFromCahce = getCachedData(ExtendedForwarderBEExecuter.EXTENDED_FORWARDER_CACHE_KEY);

		if (modelFromCahce instanceof CollectionPolicyCachedModel) {
			CollectionPolicyCachedModel cachedCollectionPolicyModel = (CollectionPolicyCachedModel) modelFromCahce;
			forwardersObjs = cachedCollectionPolicyModel.getForwards();
		}
		if (modelFromCahce instanceof DataForwardingModel) {
			forwardersObjs = ((DataForwardingModel) modelFromCahce).getForwarders();
		}
		if (forwardersObjs != null) {
			
			// An explicit iterator lets entries be removed during traversal. Removing through the
			// list inside a for-each loop would throw ConcurrentModificationException.
			for(Iterator<Object> it = forwardersObjs.iterator(); it.hasNext();) {
				Object forwarderObj = it.next();
				if (forwarderObj instanceof ForwarderModel) {
					ForwarderModel forwarderModel = (ForwarderModel) forwarderObj;
					for (String id : ids) {
						if ((forwarderModel.getId()).equals(id)) {
							it.remove();
							// it.remove may be called only once per next(), so the inner loop
							// stops after the first matching id.
							break;
						}
						
					}
				}
			}
		}
		return true;
	}

	

}
