/*
 * Returns the details of one named UI input on a dashboard. The app runtime, config, dashboard and
 * input are looked up in turn. The result comes from UserAppsManagerHelper.getUiInputDetails,
 * which also receives the request input and the user environment.
 */
package zalmerio.middleware.bl.applications.getData.executers;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Arrays;
import java.util.Collection;

import org.json.simple.JSONObject;

import zalmerio.eye.apps.config.AppConfig;
import zalmerio.eye.apps.manager.UserAppsManager;
import zalmerio.eye.apps.manager.UserAppsManagerHelper;
import zalmerio.eye.apps.metadata.DashboardViewMetaData;
import zalmerio.eye.apps.runtime.AppRuntime;
import zalmerio.eye.site.UserEnvironment;
import zalmerio.eye.site.widgets.view.WidgetsView;
import zalmerio.eye.site.widgets.view.common.uiinputs.WidgetsViewUIInput;
import zalmerio.middleware.bl.applications.AppFatherBEExecuter;
import zalmerio.middleware.bl.applications.getData.pojo.input.GetDataGenericInput;

public class GetDashboardUiInputDetailsBEExecuter extends AppFatherBEExecuter<GetDataGenericInput> {

    public GetDashboardUiInputDetailsBEExecuter(HttpServletRequest request) {
        super(request);
    }

    @Override
    protected Collection<Object> getMandatoryFields() {
        // The input object itself is listed along with the app id, dashboard id and UI input key,
        // and all of them are required.
        return Arrays.asList(input,input.getAppId(),input.getDashboardId(),input.getUiInputKey());
    }


    @Override
    protected JSONObject innerExecute(){
        this.getUserContext();
        UserAppsManager userAppsManager = this.env.getUserAppsManager();

        String appId = input.getAppId();
        String dashboardId = input.getDashboardId();
        String uiInputKey = input.getUiInputKey();
        String source = input.getSource();

        AppRuntime appRuntime = userAppsManager.getAppRuntime(appId);
        if (appRuntime != null){
            AppConfig appConfig = appRuntime.getAppDeploy().getConfig();
            if (appConfig != null){
                WidgetsView dashboard = appConfig.getDashboardById(dashboardId);
                if (dashboard != null){
                    WidgetsViewUIInput uiInput = dashboard.getUiInput(uiInputKey);
                    if (uiInput != null){
                        // Saved view metadata is fetched only when source is date in any letter
                        // case; the literal-first equalsIgnoreCase turns a null source into false
                        // and therefore null metadata.
                        DashboardViewMetaData dashViewMetaData = "date".equalsIgnoreCase(source) ? userAppsManager.getDashboardViewMetaData(dashboardId,false) : null;
                        return UserAppsManagerHelper.getUiInputDetails(this.input,this.env,dashboard,uiInput,dashViewMetaData);
                    }
                }
            }
        }

        // This is reached when the runtime, config, dashboard or UI input cannot be found.
        throw new IllegalStateException("we shuoldnt be here under any condition");
    }

    /**
     * Replaces the environment whose apps manager innerExecute uses and which it passes to the
     * helper.
     */
    public void setEnv(UserEnvironment env){
        this.env = env;
    }
}
