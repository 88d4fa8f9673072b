/*
 * Lists the collection policies for the current user, in summary or detailed form as chosen by the
 * detailed flag, and records the handler's roles alongside the list.
 */
package zalmerio.middleware.bl.manager.administration.CollectionPolicies.executers;

import java.util.List;

import zalmerio.middleware.bl.commons.executers.ListViewBEExecuter;
import zalmerio.middleware.bl.manager.administration.CollectionPolicies.CollectionPoliciesHandler;

public class CollectionPoliciesViewBEExecuter  extends ListViewBEExecuter {
	
	private String filterType = null;
	private boolean detailed;

	@Override
	protected List<Object> getListModel() throws Exception {
		
		// A fresh handler is made on each call; getRoles is called on it after
		// getCollectionPolicies.
		CollectionPoliciesHandler handler=new CollectionPoliciesHandler(getUserData());
		
		List<Object> list= convert(handler.getCollectionPolicies(userData,detailed),new Object());
		setRoles(handler.getRoles());
		return list;
	}

	public void setFilterType(String filterType) {
		this.filterType = filterType;
	}

	public boolean isDetailed() {
		return detailed;
	}

	public void setDetailed(boolean detailed) {
		this.detailed = detailed;
	}

	
}
