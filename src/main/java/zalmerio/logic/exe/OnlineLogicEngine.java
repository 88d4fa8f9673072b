/*
 * Builds an online LogicEngine for the paradigms in transPdgmArr: an AtomicBuildingManager
 * publishes through the communication manager, and a Cortex subscribes to it, both over the
 * engine's DataSessionRuntime. The paradigms and the runtime must be set before init, which
 * returns false only when there are no paradigms.
 */
package zalmerio.logic.exe;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.common.JobStatus;
import zalmerio.logic.ConfigMgr;
import zalmerio.logic.atomic.data.AtomicBuildingManager;
import zalmerio.logic.brain.BrainDataRepository;
import zalmerio.logic.brain.BrainSessionConfigurationRepository;
import zalmerio.logic.brain.Cortex;

public class OnlineLogicEngine extends LogicEngine
{
    @Override
	public boolean init()
    {
        Runtime.getRuntime().gc() ;

        if(transPdgmArr == null || transPdgmArr.length == 0)
            return false ;

        // Created first because both the atomic manager's publisher and the cortex's subscriber
        // are taken from it.
        commManager = createCommunactionManager();

        atomicManager = new AtomicBuildingManager(getDataSessionRuntime(), transPdgmArr,null);
        atomicManager.setPublisher(commManager.getPublisher());
        atomicManager.setConfigurationManager(ConfigMgr.getInstance().getAtomicConfigManager());
        // keep atomic building alive in monitoring mode
        atomicManager.setModeMonitoringLinger(true);        

        atomicManager.init();

        Runtime.getRuntime().gc() ;        

        JobStatus newStatusBar =  new JobStatus();
        newStatusBar.addStatus("RUNNING");
        // progressBar follows the atomic manager's job status, while statusBar is a new status
        // marked RUNNING.
        progressBar = atomicManager.getJobStatus();
        statusBar = newStatusBar;
    
        BrainSessionConfigurationRepository BrainSessionConfigRep = new BrainSessionConfigurationRepository();
        
        
        List TranIdsList = new ArrayList();
        		
        		for (int i = 0; i < transPdgmArr.length; i++) {
				TranIdsList.add(transPdgmArr[i].getId());
			}

			String[] transactionParadigmIds = (String[]) TranIdsList
					.toArray(new String[TranIdsList.size()]);
        		
    	if(transactionParadigmIds!=null && transactionParadigmIds.length>0){
    		BrainSessionConfigRep.initTransactionParadigms(transactionParadigmIds);
    	}
    	

        
        // The repository is fetched for this engine's runtime with the same session configuration
        // that is handed to Cortex.
        cortex = new Cortex(BrainDataRepository.getRepository(getDataSessionRuntime(), true, BrainSessionConfigRep),
        		BrainSessionConfigRep);
        cortex.setSubscriber(commManager.getSubscriber());
        cortex.setConfigurationManager(ConfigMgr.getInstance().getBrainConfigBuilder());
        cortex.init();
        
        return true ;
    }
}
