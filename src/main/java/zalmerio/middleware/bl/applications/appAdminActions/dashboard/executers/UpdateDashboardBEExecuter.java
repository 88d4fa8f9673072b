/*
 * Applies an admin's dashboard edit and returns the refreshed dashboard as JSON. innerExecute
 * builds the updated WidgetsView from the request input through AppsAdminHelperRest and stores it
 * under the input's appId. It then reads the dashboard's metadata and renders it with
 * UserAppsManagerHelper in admin mode. Errors the helper gathers do not stop the update; they are
 * reported alongside the result.
 */
package zalmerio.middleware.bl.applications.appAdminActions.dashboard.executers;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Arrays;
import java.util.Collection;

import org.json.simple.JSONObject;

import zalmerio.eye.apps.config.DashboardJsonObjectRequest;
import zalmerio.eye.apps.manager.UserAppsManager;
import zalmerio.eye.apps.manager.UserAppsManagerHelper;
import zalmerio.eye.apps.metadata.DashboardMetaData;
import zalmerio.eye.apps.util.AppsAdminHelperRest;
import zalmerio.eye.error.ErrorModel;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.widgets.view.WidgetsView;
import zalmerio.middleware.bl.applications.AppFatherBEExecuter;
import zalmerio.middleware.bl.applications.appAdminActions.dashboard.pojo.input.UpdateDashboardInput;
import zalmerio.middleware.bl.commons.audit.AuditMessage;

public class UpdateDashboardBEExecuter extends AppFatherBEExecuter<UpdateDashboardInput> {

    public UpdateDashboardBEExecuter(HttpServletRequest request) {
        super(request);
    }

    @Override
    protected Object innerExecute() throws Exception {
        
        UserContext userContext = getUserContext();
        UserAppsManager userAppsManager = this.env.getUserAppsManager();
        
        ErrorModel errorModel = new ErrorModel();
        // The helper records problems in errorModel instead of throwing, so the update can go
        // ahead with those problems only reported at the end.
        WidgetsView dashboard = AppsAdminHelperRest.updateWidgetsView(this.input, userContext, errorModel);
        String appId = input.getAppId();
        
        JSONObject resultObj = new JSONObject();
        
        // A missing dashboard is checked with isExists before it is stored or dereferenced
        // further.
        isExists(dashboard, "Dashboard could not be found");
        userAppsManager.updateDashboard(appId, dashboard);
        
        // Metadata and the last update time are read after updateDashboard, so the response
        // reflects the stored change.
        DashboardMetaData dashboardMetaData = userAppsManager.getDashboardMetaData(dashboard.getId(), true);
        
        DashboardJsonObjectRequest dashboardJsonObjectRequest = new DashboardJsonObjectRequest();
        dashboardJsonObjectRequest.setUserAppsManager(userAppsManager);
        dashboardJsonObjectRequest.setDashboard(dashboard);
        dashboardJsonObjectRequest.setDashboardMetaData(dashboardMetaData);
        dashboardJsonObjectRequest.setAdminAction(true);
        
        resultObj.put("lastUpdateTime", userAppsManager.getLastUpdateTime() );
        String refId = input.getRefId();
        // refId is echoed back unchanged so the caller can match this response to its request.
        resultObj.put("refId", refId);
        JSONObject dashboardObj = UserAppsManagerHelper.getDashboardJsonObject(dashboardJsonObjectRequest);
        resultObj.put("newDashboard", dashboardObj);
        
        // Collected errors are joined with commas, e.g. "a" and "b" give "a,b"; the result object
        // is still returned in that case.
        if ( errorModel.getErrorCount() > 0 ) {
            setError(String.join(",", errorModel.getErrors()));
        }
        
        return resultObj;
    }

    @Override
    protected Collection<Object> getMandatoryFields() {
        // appId and name are the fields reported as mandatory for this action.
        return Arrays.asList(input.getAppId(),input.getName());
    }

    @Override
    public AuditMessage getAuditMessage() {
        return NO_AUDIT;
    }

}
