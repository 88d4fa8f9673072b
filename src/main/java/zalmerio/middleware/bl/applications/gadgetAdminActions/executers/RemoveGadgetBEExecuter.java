/*
 * Removes a gadget from a dashboard and returns the updated dashboard rendered as JSON for the
 * current user. The app deployment id, dashboard id and gadget id all go straight to the user's
 * apps manager. A null dashboard from that call records an error, and the ErrorModel is then
 * attached to the returned object either way.
 */
package zalmerio.middleware.bl.applications.gadgetAdminActions.executers;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;

import org.json.simple.JSONObject;

import zalmerio.eye.apps.manager.UserAppsManager;
import zalmerio.eye.error.ErrorModel;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.widgets.view.WidgetsView;
import zalmerio.middleware.bl.applications.AppFatherBEExecuter;
import zalmerio.middleware.bl.applications.gadgetAdminActions.pojo.input.GadgetAdminActionsInput;
import zalmerio.middleware.bl.commons.audit.AuditMessage;

public class RemoveGadgetBEExecuter extends AppFatherBEExecuter<GadgetAdminActionsInput> {

    public RemoveGadgetBEExecuter(HttpServletRequest request) {
        super(request);
    }
    @Override
    protected Object innerExecute() throws Exception {
        UserContext userContext = getUserContext();
        UserAppsManager userAppsManager = env.getUserAppsManager();

        JSONObject resultObj = new JSONObject();
        ErrorModel errorModel = new ErrorModel();

        // Unlike the create executers, this call takes the app deployment id and not the app id,
        // and it returns the dashboard as it is after the removal.
        WidgetsView dashboard = userAppsManager.removeGadget(input.getAppDeployId(), input.getDashboardId(), input.getGadgetId());
        if (dashboard != null) {
            HashMap<String, Object> extData = new HashMap<>();
            // The user context is passed to toJsonObject under the key userContext, as in the
            // create path, so both responses render the dashboard the same way.
            extData.put("userContext", userContext);
            resultObj.put("dashboard", dashboard.toJsonObject(extData));
        } else {
            errorModel.addError("Failed to get dashboard from id " + input.getDashboardId());
        }
        addErrorModelToResponse(resultObj, errorModel);
        return resultObj;
    }

    @Override
    protected Collection<Object> getMandatoryFields() {
        // All three ids that removeGadget uses are named as mandatory.
        return Arrays.asList(input.getAppDeployId(), input.getDashboardId(), input.getGadgetId());
    }

    @Override
    public AuditMessage getAuditMessage() {
        return NO_AUDIT;
    }
}
