/*
 * Removes deployed apps named by a message. The target id comes from "appId", or is looked up from
 * "appName" when no id is given, and the id "all" removes every deploy the apps manager lists. If
 * neither property resolves to an id, nothing is removed and no error is set.
 */
package zalmerio.eye.messaging.consumers.admin;

import java.util.List;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.apps.deploy.AppDeploy;
import zalmerio.eye.apps.manager.AppsManager;
import zalmerio.eye.messaging.ZalmerioMessageConsumerHandler;

public class RemoveAppConsumerHandler extends ZalmerioMessageConsumerHandler {

	@Override
	public void messageArrived(ZalmeRioMessage message) {

		String appId = null;
		String appName = null;
		try {
			AppsManager appsManager = AppsManager.getInstance();

			appId = message.getPropertyStr("appId", null);
			if (appId == null) {
				appName = message.getPropertyStr("appName", null);
				if (appName != null) {
					AppDeploy appDeploy = appsManager
							.getAppDeployByName(appName);
					if (appDeploy != null)
						appId = appDeploy.getId();
				}
			}

			if (appId != null) {
				if (appId.equals("all")) {
					List<AppDeploy> allApps = appsManager.getAllAppDeploys();
					if (allApps != null && allApps.size() > 0) {
						for (int i = 0; i < allApps.size(); i++) {
							AppDeploy appDeploy = allApps.get(i);
							if (appDeploy != null && appDeploy.getId() != null)
								appsManager.removeDeploy(appDeploy.getId(),
										true);
						}
					}
				} else
					appsManager.removeDeploy(appId, true);
			}

		} catch (Exception e) {
			// The error names the app by name and id when a name was supplied, otherwise by the id
			// alone, which may still be null.
			String appInfo = appId;
			if (appName != null && appName.length() > 0)
				appInfo = appName + " (" + appId + ")";
			log.error("Failed to remove App" + appInfo, e);

			responseMessage.setError("Failed to remove App " + appInfo, e);
		}
	}
}
