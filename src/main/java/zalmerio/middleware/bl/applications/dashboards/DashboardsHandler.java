/*
 * Lists the dashboards of one deployed application as id-and-name models, in the order the
 * application's deploy returns them.
 */
package zalmerio.middleware.bl.applications.dashboards;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.apps.deploy.AppDeploy;
import zalmerio.eye.apps.manager.UserAppsManager;
import zalmerio.eye.site.UserEnvironment;
import zalmerio.eye.site.widgets.view.WidgetsView;
import zalmerio.middleware.bl.applications.dashboards.pojo.DashboardModel;

public class DashboardsHandler {

	private String appId;

	/**
	 * Uses the appId argument, not the appId field. It returns an empty list when the user has no
	 * apps manager. A null deploy for the id, or a null dashboard list, throws
	 * NullPointerException.
	 */
	public List<Object> getDashboards(UserEnvironment userEnvironment, String appId) {

		UserAppsManager userAppsManager = userEnvironment.getUserAppsManager();
		List<Object> result = new ArrayList<Object>();
		if(userAppsManager != null){

			AppDeploy appDeploy = userAppsManager.getAppDeploy(appId);
			List<WidgetsView> dashboards = appDeploy.getDashboardsList();
			for(WidgetsView view : dashboards){
				DashboardModel model = new DashboardModel();
				model.setId(view.getId());
				model.setName(view.getName());
				result.add(model);
			}

		}
		return result;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

}
