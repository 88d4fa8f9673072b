/*
 * Applies cluster configuration changes carried in messages. messageArrived reads the "type"
 * property and acts only on "Listeners", handing the message to updateListenersManager, which sets
 * a listener instance's status from the message properties. updateAppsManager reloads an app
 * deployment by id and re-applies it with its own last update time, logging any failure.
 */
package zalmerio.eye.util.cluster.com.server.consumers.data;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.apps.deploy.AppDeploy;
import zalmerio.eye.apps.manager.AppsManager;
import zalmerio.eye.media.listeners.ListenerInstance;
import zalmerio.eye.media.listeners.ListenersManager;
import zalmerio.eye.messaging.ZalmerioMessageConsumerHandler;

public class UpdateClusterConfigurationConsumerHandler extends ZalmerioMessageConsumerHandler{

	public UpdateClusterConfigurationConsumerHandler() {}
	
	@Override
	public void messageArrived(ZalmeRioMessage zalmerioMessage) {
		String type = zalmerioMessage.getPropertyStr("type", null);
		if(type != null) {
			// Any other type, or a missing one, is ignored.
			if(type.equals("Listeners")) {
				updateListenersManager(zalmerioMessage);
				return;
			}
		}
	}
	
	protected void updateListenersManager(ZalmeRioMessage msg) {
		String operation = msg.getPropertyStr("operation", null);
		if(operation != null && operation.equals("updateListenerInstanceStatus") ) {
			String listenerAccountInfoId = msg.getPropertyStr("listenerAccountInfoId", null);
			String listenerInstanceStatusStr = msg.getPropertyStr("listenerInstanceStatus", null);
			
			// Status stays 0 when the property is missing or empty; a non-numeric value makes
			// parseInt throw NumberFormatException out of this method.
			int listenerInstanceStatus = 0;
			
			if(listenerInstanceStatusStr != null && listenerInstanceStatusStr.length() > 0) {
				listenerInstanceStatus = Integer.parseInt(listenerInstanceStatusStr);
			}
			
			ListenersManager listenersManager = ListenersManager.getInstance();
			ListenerInstance listenerInstance = listenersManager.getListenerInstance(listenerAccountInfoId);
			// An unknown listenerAccountInfoId leaves every instance unchanged.
			if(listenerInstance != null) {
				listenerInstance.setStatus(listenerInstanceStatus);
			}
			
		} else {
			// Other operations only obtain the manager singleton and change nothing.
			ListenersManager.getInstance();
		}
	}
	
	protected void updateAppsManager(ZalmeRioMessage msg) {
		String operation = msg.getPropertyStr("operation", null);
		if(operation != null && operation.equals("updateAppDeploy") ) {
	
			String appDeployId = msg.getPropertyStr("appDeployId", null);
			// A missing or empty deploy id means nothing is loaded.
			if(appDeployId != null && appDeployId.length() > 0) {
				AppsManager appsManager = AppsManager.getInstance();
				AppDeploy appDeploy = appsManager.loadAppDeploy(appDeployId);
				if(appDeploy != null) {
					try {
						// The deployment's own last update time is passed back with it.
						appsManager.updateAppDeploy(appDeploy, appDeploy.getLastUpdateTime());
					}catch(Exception e) {
						// Failures are logged with the deployment name and not rethrown.
						log.error("Failed to update app deploy " + appDeploy.getName(), e);
					}
				}
			}
		}
	}
}
