/*
 * Turns every host known to the hosts manager into a HostDetails carrying its id and host name,
 * returning an empty list when the manager reports no hosts.
 */
package zalmerio.middleware.bl.manager.administration.hosts;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.util.hosts.HostInfo;
import zalmerio.eye.util.hosts.HostsManager;
import zalmerio.middleware.bl.manager.administration.hosts.pojo.HostDetails;

public class HostsHandler {

	public List<HostDetails> getList() throws Exception {
		
		HostInfo[] hosts = HostsManager.getInstance().getAllHostInfos();
	
		List<HostDetails> result = new ArrayList<HostDetails>();
		if(hosts != null) {
			for (HostInfo host : hosts) {
				HostDetails details = convertHost(host);
				if(details != null) {
					result.add(details);
				}
			}
		}
		return result;
	}
	
	/**
	 * Copies only the id and host name; subclasses can override it, and a null return skips that
	 * host in getList.
	 */
	protected HostDetails convertHost(HostInfo info) {
		HostDetails details = new HostDetails();
		details.setId(info.getId());
		details.setName(info.getHost());
		return details;
	}
	
}
