/*
 * Adds a gadget built from a template to a dashboard and returns the updated dashboard as JSON.
 * innerExecute asks the helper to build the gadget from the request input, renames it when a name
 * was given, then passes it with the app id, dashboard id and original gadget id to the user's
 * apps manager. A failure at any step is recorded in an ErrorModel and not thrown, and that model
 * is attached to the same result object that is returned. The base class is given those three ids
 * as the mandatory fields.
 */
package zalmerio.middleware.bl.applications.gadgetAdminActions.executers;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;

import org.json.simple.JSONObject;

import zalmerio.eye.apps.manager.PortalGadgetAdminRequest;
import zalmerio.eye.apps.manager.UserAppsManager;
import zalmerio.eye.apps.manager.UserAppsManagerHelper;
import zalmerio.eye.error.ErrorModel;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.widgets.view.WidgetsView;
import zalmerio.eye.site.widgets.view.portal.PortalGadget;
import zalmerio.middleware.bl.applications.AppFatherBEExecuter;
import zalmerio.middleware.bl.commons.audit.AuditMessage;

@Deprecated
public class CreateGadgetFromTemplateBEExecuter extends AppFatherBEExecuter<PortalGadgetAdminRequest> {

    public CreateGadgetFromTemplateBEExecuter(HttpServletRequest request){
        super(request);
    }

    @Override
    protected Object innerExecute() throws Exception {
        UserContext userContext = getUserContext();
        UserAppsManager userAppsManager = env.getUserAppsManager();

        JSONObject resultObj = new JSONObject();
        ErrorModel errorModel = new ErrorModel();


        // A null wrapper and a wrapper with no gadget inside end the same way: they both record
        // the same "Failed to create gadget" error, and no dashboard is added.
        UserAppsManagerHelper.PortalGadgetWrapper gadgetWrapper = UserAppsManagerHelper.createGadgetFromTemplate(input);
        if (gadgetWrapper == null) {
            errorModel.addError("Failed to create gadget") ;
        }
        else {
            PortalGadget gadget = gadgetWrapper.getPortalGadget();
            if (gadget == null) {
                errorModel.addError("Failed to create gadget") ;
            }
            else {
                if (gadget != null) {
                    String gadgetName = input.getGadgetName();
                    if (gadgetName != null) {
                        // A null gadget name is skipped, so the gadget keeps whatever title the
                        // helper built it with.
                        gadget.setTitle(gadgetName, true);
                    }

                    // The apps manager inserts the gadget and returns the dashboard that now holds
                    // it, or null if that dashboard could not be found.
                    WidgetsView dashboard = userAppsManager.addNewGadget(
                            input.getAppId(),
                            input.getDashboardId(),
                            gadget,
                            input.getOriginalGadgetId());

                    if (dashboard != null) {
                        HashMap<String, Object> extData = new HashMap<>();
                        // toJsonObject gets the current user context under the key userContext, so
                        // the JSON it produces can depend on which user made the request.
                        extData.put("userContext", userContext);
                        resultObj.put("dashboard", dashboard.toJsonObject(extData));
                    } else {
                        errorModel.addError("Failed to get dashboard from id "  + input.getDashboardId()) ;
                    }
                }
                else {
                    errorModel.addError("Failed to create gadget") ;
                }
            }
        }

        // On any failure no dashboard key is put, so the response holds only what
        // addErrorModelToResponse adds from the collected errors.
        addErrorModelToResponse(resultObj, errorModel);
        return resultObj;
    }

    @Override
    protected Collection<Object> getMandatoryFields() {
        // The gadget name is not listed because innerExecute treats a null name as "keep the
        // current title".
        return Arrays.asList(input.getAppId(),input.getDashboardId(),input.getOriginalGadgetId());
    }

    @Override
    public AuditMessage getAuditMessage() {
        return NO_AUDIT;
    }

}
