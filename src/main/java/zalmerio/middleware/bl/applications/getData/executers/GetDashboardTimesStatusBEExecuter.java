/*
 * Reports whether one dashboard has pending updates and how far its app's deployment has got.
 * innerExecute checks that the app runtime, its config and the dashboard exist and takes the
 * update status object from UserAppsManagerHelper. It then adds the same progress keys as the
 * dashboard details request, except that the dashboard status is evaluated for the time range of
 * the user's current dashboard filter.
 */
package zalmerio.middleware.bl.applications.getData.executers;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Arrays;
import java.util.Collection;

import org.json.simple.JSONObject;

import zalmerio.eye.apps.config.AppConfig;
import zalmerio.eye.apps.deploy.status.AppDeployStatus;
import zalmerio.eye.apps.deploy.status.AppDeployStatusType;
import zalmerio.eye.apps.deploy.status.DashboardDeployStatus;
import zalmerio.eye.apps.manager.AppsManager;
import zalmerio.eye.apps.manager.UserAppsManager;
import zalmerio.eye.apps.manager.UserAppsManagerHelper;
import zalmerio.eye.apps.runtime.AppRuntime;
import zalmerio.eye.apps.runtime.DashboardRuntime;
import zalmerio.eye.site.widgets.view.WidgetsView;
import zalmerio.middleware.bl.applications.AppFatherBEExecuter;
import zalmerio.middleware.bl.applications.getData.pojo.input.GetDataGenericInput;
import zalmerio.middleware.bl.exceptions.MiddlewareMissingArgumentException;

public class GetDashboardTimesStatusBEExecuter extends AppFatherBEExecuter<GetDataGenericInput> {

    public GetDashboardTimesStatusBEExecuter(HttpServletRequest request) {
        super(request);
    }

    @Override
    protected Collection<Object> getMandatoryFields() {
        // Both the app id and the dashboard id are required.
        return Arrays.asList(this.input.getAppId(),this.input.getDashboardId());
    }

    @Override
    protected JSONObject innerExecute() throws MiddlewareMissingArgumentException {
        UserAppsManager userAppsManager = this.env.getUserAppsManager();
        String appId = input.getAppId();
        String dashboardId = input.getDashboardId();

        AppRuntime appRuntime = userAppsManager.getAppRuntime(appId);
        // Each lookup result is passed to isExists, with a message naming what is missing, before
        // the next lookup dereferences it.
        isExists(appRuntime, "app runtime is missing");
        AppConfig appConfig = appRuntime.getAppDeploy().getConfig();
        isExists(appConfig, "app config is missing");
        WidgetsView dashboard = appConfig.getDashboardById(dashboardId);
        isExists(dashboard, "dashboard is missing");

        // The progress keys below are added to this helper object, so the response keeps the
        // helper's fields.
        JSONObject obj = UserAppsManagerHelper.getDashboardUpdatesStatus(dashboard);

        AppDeployStatus appStatus = AppsManager.getInstance().getAppDeployStatus(appId);
        if (appStatus != null){
            DashboardDeployStatus dashStatus = appStatus.getDashboard(dashboardId);
            if (dashStatus != null) {
                String timeRange = null;
                // The time range stays null when the user has no runtime for this dashboard or the
                // runtime has no data filter, and getStatus then receives null.
                DashboardRuntime runtime = userAppsManager.getDashboardRuntime(appId, dashboardId);
                if (runtime != null && runtime.getDataFilter() != null) {
                    timeRange = runtime.getDataFilter().getTimeRange();
                }

                AppDeployStatusType status = dashStatus.getStatus(timeRange);
                // A finished dashboard adds no processStatus; an unfinished one reports percent
                // -1.
                if (status != null && status != AppDeployStatusType.COMPLETED) {
                    JSONObject processStatus = new JSONObject();
                    processStatus.put("status", status.toString());
                    processStatus.put("percent", -1);
                    obj.put("processStatus", processStatus);
                }
            }

            AppDeployStatusType status = appStatus.getFullStatus();
            if (status != null && status != AppDeployStatusType.COMPLETED){
                // NOT_INIT always reports 0 percent; other unfinished states report the app's full
                // progress, for example 75.0.
                double percent = (status == AppDeployStatusType.NOT_INIT) ? 0 : appStatus.getFullProgressPercent();
                JSONObject processStatus = new JSONObject();
                processStatus.put("status", status.toString());
                processStatus.put("percent", percent);
                obj.put("appProcessStatus", processStatus);
            }
        }

        return obj;
    }
}
