/*
 * Lists every TelSh media pool known to the TelShMediaPoolManager singleton as SSH connection info
 * for a support query. Each pool is copied into a list, sorted by account name without regard to
 * case, and wrapped in an SSHConnectionInfo. The query's contents are not read, and no health
 * state is set.
 */
package zalmerio.eye.support.handlers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.eye.media.telsh.TelShMediaPool;
import zalmerio.eye.media.telsh.TelShMediaPoolManager;
import zalmerio.support.SupportQuery;
import zalmerio.support.SupportQueryHandler;
import zalmerio.support.ssh.SSHConnectionInfo;
import zalmerio.support.ssh.SSHConnectionInfoResultData;

public class SSHConnectionsInfoHandler  extends SupportQueryHandler{

	protected static Logger log = Logger.getLogger(SSHConnectionsInfoHandler.class);
	
	@Override
	protected void processSupportQuery(SupportQuery query) {
		TelShMediaPoolManager telShMediaPoolManager = TelShMediaPoolManager.getInstance();
		HashMap mediaPools = telShMediaPoolManager.getMediaPools();
		List mediaPoolsList = new ArrayList();
		// Copies the map values into a list because the map has no order; sorting the list
		// controls the order of the entries.
		mediaPoolsList.addAll(mediaPools.values());
		// order pools by account name, case-insensitive
		Collections.sort(mediaPoolsList,new Comparator(){

			@Override
			public int compare(Object o1, Object o2) {
				// A null pool compares equal to anything; a pool whose account or account name is
				// null makes this throw.
				if(o1 == null || o2 == null) {
					return 0;
				}
				TelShMediaPool p1 = (TelShMediaPool)o1;
				TelShMediaPool p2 = (TelShMediaPool)o2;
				return (p1.getAccount().getAccountName().toLowerCase().compareTo(p2.getAccount().getAccountName().toLowerCase()));
			    			
			   }
			
		});
		
		SSHConnectionInfoResultData sshConnectionsData = new SSHConnectionInfoResultData();
		TelShMediaPool mediaPool = null;
		for(int i = 0; i < mediaPoolsList.size(); i ++) {
			mediaPool = ((TelShMediaPool)mediaPoolsList.get(i));
			SSHConnectionInfo sshConnectionInfo = new SSHConnectionInfo(); 
			// init fills the info from the pool, and the entries are added in sorted order.
			sshConnectionInfo.init(mediaPool);
			sshConnectionsData.addSSHConnectionInfo(sshConnectionInfo);			
		}		
		queryResult.setData(sshConnectionsData);

	}

	/**
	 * Sets no query data, because processSupportQuery takes no parameters.
	 */
	@Override
	protected void updateSupportData() {
				
	}
	

}
