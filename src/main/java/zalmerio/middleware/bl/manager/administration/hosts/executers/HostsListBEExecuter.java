/*
 * Supplies the list view with the host details from HostsHandler; the typed list is passed on
 * through a raw List to match the List<Object> return.
 */
package zalmerio.middleware.bl.manager.administration.hosts.executers;

import java.util.List;

import zalmerio.middleware.bl.commons.executers.ListViewBEExecuter;
import zalmerio.middleware.bl.manager.administration.hosts.HostsHandler;

public class HostsListBEExecuter extends ListViewBEExecuter{

	@Override
	protected List<Object> getListModel() throws Exception {
		HostsHandler handler = new HostsHandler();
		List result = handler.getList();
		return result;
	}

}
