/*
 * Routes cluster messages that start log collection or policy maintenance, based on the "action"
 * property and whichever id property the message carries: a log collection policy id, a folder id,
 * a single lbm id, or a comma-separated lbm id list for live collection. Policy and folder
 * collection run only on a non-clustered node or the cluster master. Single-log collection and
 * policy maintenance run on any node that receives the message. Live actions are acted on only in
 * cluster mode.
 */
package zalmerio.eye.util.cluster.com.server.consumers.data;

import com.zalmerio.logcollection.system.LogCollectionPolicy;
import com.zalmerio.logcollection.system.LogCollectionSystemManager;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.config.Configuration;
import zalmerio.eye.LogInfo;
import zalmerio.eye.LogsManager;
import zalmerio.eye.data.store.collection.StoreCollectionManager;
import zalmerio.eye.data.store.log.LogDataStoreHelper;
import zalmerio.eye.messaging.ZalmerioMessageConsumerHandler;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.UserContextManager;
import zalmerio.eye.util.ZalmerioUtil;

public class LogDataStoreHelperConsumerHandler extends ZalmerioMessageConsumerHandler{

	public LogDataStoreHelperConsumerHandler() {}
	
	@Override
	public void messageArrived(ZalmeRioMessage zalmerioMessage) {
		String action = zalmerioMessage.getProperties().getProperty("action");
		if(action != null) {
			// A standalone node always qualifies; in a cluster only the master does.
			boolean isAllowToRun = !Configuration.getInstance().isCluster() || Configuration.getInstance().isMaster();
			
			String logCollectionPolicyId = zalmerioMessage.getProperties().getProperty("logCollectionPolicyId");
			if(logCollectionPolicyId != null) {
				LogCollectionPolicy logCollectionPolicy = LogCollectionSystemManager.getInstance().getLogCollectionPolicy(logCollectionPolicyId);
				// A policy id that does not resolve drops the message without any action.
				if(logCollectionPolicy != null) {
					if(action.equals("collect")) {
						if(isAllowToRun) {
							LogDataStoreHelper.collectPolicyLogs(logCollectionPolicyId);
						}
					} else if(action.equals("runMaintenance")) {
						// Not gated by isAllowToRun, so every receiving node runs maintenance.
						LogDataStoreHelper.runPolicyMaintenance(logCollectionPolicyId, false);
					}
				}
			} else {
				if(action.equals("collect")) {
					String folderId = zalmerioMessage.getProperties().getProperty("folderId");
					if(folderId != null) {
						String user = zalmerioMessage.getProperties().getProperty("user");
						// With no "user" property a null context is passed to folder collection.
						UserContext userContext = null;

						if(user != null) {
							userContext = UserContextManager.getInstance().getUserContext(user);
						}
						
						if(isAllowToRun) {
							LogDataStoreHelper.collectFolderLogs(folderId, userContext);
						}
					} else {
						// Without a policy or folder id, one log is collected by its lbm id on any
						// node.
						String lbmId = zalmerioMessage.getProperties().getProperty("lbmId");
						if(lbmId != null) {
							LogInfo logInfo = LogsManager.getInstance().getLogInfo(lbmId);
							if(logInfo != null) {
								LogDataStoreHelper.collectLog(logInfo);
							}
						}
					}
				} else if(action.equals("collectLive")) {
					if(Configuration.getInstance().isCluster()) {
						// True on the master or on a node allowed as a processor.
						boolean processor = Configuration.getInstance().isMaster() || Configuration.getInstance().isAllowedProcessor(true);
							
						// Inside this branch processor is true, so addLiveLogs receives false.
						if(processor) {
							String lbmIdsList = zalmerioMessage.getProperties().getProperty("lbmIdsList");
							if(lbmIdsList != null && lbmIdsList.length() > 0) {
								// For example "a,b" yields the two ids "a" and "b".
								String[] lbmIds = ZalmerioUtil.split(lbmIdsList, ",");
								
								//we pass collectSavedLogs which is true when its deploying to UI instance, otherwise its the engine so the processor flag is flipped
								StoreCollectionManager.getInstance().addLiveLogs(lbmIds, !processor);
							}
						}
					}
				} else if(action.equals("collectUILive")) {
					// Unlike "collectLive", there is no processor check here.
					if(Configuration.getInstance().isCluster()) {

							String lbmIdsList = zalmerioMessage.getProperties().getProperty("lbmIdsList");
							if(lbmIdsList != null && lbmIdsList.length() > 0) {
								String[] lbmIds = ZalmerioUtil.split(lbmIdsList, ",");
								
								//UI instance: saved logs are always collected
								StoreCollectionManager.getInstance().addLiveLogs(lbmIds, true);
							}
					}
				}
			}
		}
	}

}
