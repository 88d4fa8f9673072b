/*
 * Returns the details of one gadget on a dashboard, or a named static JSON when one is requested.
 * For a gadget, the app runtime, config, dashboard and gadget are looked up and checked in turn.
 * UserAppsManagerHelper.getGadgetDetails then builds the result from the request input and the
 * optional runtime key.
 */
package zalmerio.middleware.bl.applications.getData.executers;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Arrays;
import java.util.Collection;

import org.json.simple.JSONObject;

import zalmerio.eye.apps.config.AppConfig;
import zalmerio.eye.apps.manager.UserAppsManager;
import zalmerio.eye.apps.manager.UserAppsManagerHelper;
import zalmerio.eye.apps.runtime.AppRuntime;
import zalmerio.eye.site.UserEnvironment;
import zalmerio.eye.site.widgets.view.WidgetsView;
import zalmerio.eye.site.widgets.view.portal.PortalGadget;
import zalmerio.middleware.bl.applications.AppFatherBEExecuter;
import zalmerio.middleware.bl.applications.getData.pojo.input.GetDataGenericInput;
import zalmerio.middleware.bl.exceptions.MiddlewareMissingArgumentException;

public class GetGadgetDetailsBEExecuter  extends AppFatherBEExecuter<GetDataGenericInput> {

    public GetGadgetDetailsBEExecuter(HttpServletRequest request) {
        super(request);
    }

    @Override
    protected Collection<Object> getMandatoryFields() {
        // Only the app id is listed as required; the dashboard id is checked in innerExecute.
        return Arrays.asList(input.getAppId());
    }

    @Override
    protected JSONObject innerExecute() throws MiddlewareMissingArgumentException{
        UserAppsManager userAppsManager = this.env.getUserAppsManager();
        JSONObject resultStr = null;
        String appId = input.getAppId();
        String dashboardId = input.getDashboardId();
        String gadgetId = input.getGadgetId();
        String runtimeKey = input.getRuntimeKey();
        String staticJsonName = input.getStaticJsonName();

        //if a static json name is given, retrieve and return the static json
        if (staticJsonName != null){
            // A static JSON name takes precedence over every other input and is returned without
            // any dashboard or gadget lookup.
            return userAppsManager.getStaticJsonAsObject(staticJsonName);
        }


        // A null or empty app id or dashboard id skips the lookups and ends in the
        // IllegalStateException below.
        if (userAppsManager != null && appId != null && appId.length() > 0 && dashboardId != null && dashboardId.length() > 0){

            AppRuntime appRuntime = userAppsManager.getAppRuntime(appId);
            isExists(appRuntime,"app runtime is missing");
            AppConfig appConfig = appRuntime.getAppDeploy().getConfig();
            isExists(appConfig,"app config is missing");
            WidgetsView dashboard = appConfig.getDashboardById(dashboardId);
            isExists(dashboard,"dashboard is missing");
            // The gadget id is not required, so it may reach getGadgetById as null, and the result
            // is checked like the other lookups.
            PortalGadget gadget = dashboard.getGadgetById(gadgetId);
            isExists(gadget,"gadget is missing");
            if (gadget != null){
                return UserAppsManagerHelper.getGadgetDetails(userAppsManager,this.env,input,appRuntime,dashboard,gadget,runtimeKey);
            }
        }

        throw new IllegalStateException("we should not be able to get here ");
    }

    /**
     * Replaces the environment whose apps manager innerExecute uses and which it passes to the
     * helper.
     */
    public void setEnv(UserEnvironment env) {
        this.env = env;
    }
}
