/*
 * Counts the modules, logs, cloud nodes and verifiers known to the site and stores the totals in
 * an EnititiesCounter that becomes the query result's data. Members of every module are classed by
 * type: those typed "Module" count as modules and all others as logs.
 */
package zalmerio.eye.support.handlers;

import java.io.IOException;
import java.util.List;

import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.cloud.CloudMgr;
import zalmerio.eye.cloud.XplgNode;
import zalmerio.eye.verifiers.Verifier;
import zalmerio.eye.verifiers.VerifierManager;
import zalmerio.support.SupportQuery;
import zalmerio.support.SupportQueryHandler;
import zalmerio.support.basic.EnititiesCounter;

public class EnititiesCounterHandler extends SupportQueryHandler{

	@Override
	protected void processSupportQuery(SupportQuery query) {
		int modulesNum=0;
		int logsNum=0;
		EnititiesCounter enititiesCounter= new EnititiesCounter();
		try {
			SiteManagment smgt= SiteManagment.getInstance();
			zalmerio.eye.Module[] modulesArr= smgt.getAllModules();
			for(int i=0; i<modulesArr.length;i++){
				List members= modulesArr[i].getModuleMembers();
				// A member is counted once for each module that lists it, so the totals are sums
				// over module member lists.
				for(int j=0; j<members.size(); j++){
					ModuleMember mm= (ModuleMember)members.get(j);
					if(mm.getType().equals("Module")){
						modulesNum ++;
					}else{
						logsNum ++;
					}
				}
			}
			enititiesCounter.setModulesNum(modulesNum);
			enititiesCounter.setLogsNum(logsNum);
			CloudMgr cmgr= smgt.getCloudMgr();
			XplgNode[] xplgNodesArr=cmgr.getAllXplgNodes();
			enititiesCounter.setEnterprisesNum(xplgNodesArr.length);
			Verifier[] verifiers=VerifierManager.getInstance().getAllVerifiers();
			enititiesCounter.setVerifiersNum(verifiers.length);
			
		} catch (IOException e) {
			System.out.println(e.getMessage());
		}
		queryResult.setData(enititiesCounter);
	}
	
	@Override
	protected void updateSupportData() {
		
		
	}
	

}
