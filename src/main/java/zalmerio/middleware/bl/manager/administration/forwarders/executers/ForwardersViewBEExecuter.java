/*
 * Supplies the forwarder list for the list view from the cached model and always attaches the
 * add-forwarder action group. For a cached collection policy model it also grants edit-and-view
 * roles per forwarder. For a data forwarding model it returns that model's list without setting
 * roles.
 */
package zalmerio.middleware.bl.manager.administration.forwarders.executers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zalmerio.middleware.bl.commons.executers.ListViewBEExecuter;
import zalmerio.middleware.bl.manager.administration.CollectionPolicies.pojo.CollectionPolicyCachedModel;
import zalmerio.middleware.bl.manager.administration.Users.pojo.PermissionRole;
import zalmerio.middleware.bl.manager.administration.Users.pojo.StaticRoles;
import zalmerio.middleware.bl.manager.administration.dataForwarders.pojo.DataForwardingModel;
import zalmerio.middleware.bl.manager.administration.forwarders.ForwardersHandler;
import zalmerio.middleware.bl.manager.administration.forwarders.pojo.ForwarderModel;

public class ForwardersViewBEExecuter extends ListViewBEExecuter {

	@Override
	protected List<Object> getListModel() throws Exception {
		ForwardersHandler forwardersHandler = new ForwardersHandler();

		Object modelFromCahce = getCachedData(ExtendedForwarderBEExecuter.EXTENDED_FORWARDER_CACHE_KEY);
		List<Object> result = new ArrayList<>();
		// The action group is set before the cache check, so the view can still offer adding even
		// when nothing is cached and the list is empty.
		setActionGroup(forwardersHandler.loadForwardersAsActionGroup());
		if (modelFromCahce != null && modelFromCahce instanceof CollectionPolicyCachedModel) {
			CollectionPolicyCachedModel cachedCollectionPolicyModel = (CollectionPolicyCachedModel) modelFromCahce;
			// The list is taken directly from the cached model, and roles are computed from that
			// same list.
			result = cachedCollectionPolicyModel.getForwards();
			setRoles(loadRoles(result));
		}
		if (modelFromCahce instanceof DataForwardingModel) {
			result = ((DataForwardingModel) modelFromCahce).getForwarders();
		}
		return result;

	}

	/**
	 * Maps each forwarder id to StaticRoles.EDIT_VIEW. Non-ForwarderModel entries are skipped, and
	 * duplicate ids collapse into a single entry.
	 */
	private Map<String, PermissionRole[]> loadRoles(List<Object> forwards) {
		Map<String, PermissionRole[]> result = new HashMap<String, PermissionRole[]>();

		for (Object forwarderObj : forwards) {
			if (forwarderObj instanceof ForwarderModel) {
				ForwarderModel forwarderModel = (ForwarderModel) forwarderObj;

				result.put(forwarderModel.getId(), StaticRoles.EDIT_VIEW);
			}
		}

		return result;
	}

}
