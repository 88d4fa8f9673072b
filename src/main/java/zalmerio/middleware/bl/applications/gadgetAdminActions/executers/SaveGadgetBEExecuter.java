/*
 * Creates a portal gadget from the request input and adds it to a dashboard. innerExecute asks
 * UserAppsManagerHelper to build the gadget and collect preference errors. It then either reports
 * those errors or passes the gadget to the user apps manager, which returns the updated dashboard.
 * The dashboard is rendered with the caller's user context into the returned JSON object, and
 * errors gathered in the error model are attached to that same object.
 */
package zalmerio.middleware.bl.applications.gadgetAdminActions.executers;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import zalmerio.eye.apps.manager.UserAppsManager;
import zalmerio.eye.apps.manager.UserAppsManagerHelper;
import zalmerio.eye.error.ErrorModel;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.widgets.view.WidgetsView;
import zalmerio.eye.site.widgets.view.portal.PortalGadget;
import zalmerio.middleware.bl.applications.AppFatherBEExecuter;
import zalmerio.middleware.bl.applications.gadgetAdminActions.pojo.input.PortalGadgetAdminInput;
import zalmerio.middleware.bl.commons.audit.AuditMessage;

public class SaveGadgetBEExecuter extends AppFatherBEExecuter<PortalGadgetAdminInput> {

	public SaveGadgetBEExecuter(HttpServletRequest request) {
		super(request);
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	@Override
	protected Object innerExecute() throws Exception {
		
		UserContext userContext = getUserContext();
		UserAppsManager userAppsManager = env.getUserAppsManager();
		JSONObject resultObj = new JSONObject();
		ErrorModel errorModel = new ErrorModel();
		
		PortalGadget gadget = null;
        UserAppsManagerHelper.PortalGadgetWrapper gadgetWrapper = UserAppsManagerHelper.createPortalGadget(input, userContext);
		
		// A null wrapper means nothing was built; that case calls setError instead of the local
		// error model, so nothing is recorded in errorModel.
		if(gadgetWrapper != null) {
		    gadget = gadgetWrapper.getPortalGadget();
	        JSONArray userPrefsErrors = gadgetWrapper.getUserPrefsErrorsObj();
	        JSONArray uiPrefsErrors = gadgetWrapper.getUiPrefsErrorsObj();
	        
	        // User pref errors take precedence: when both arrays are non-null only userPrefsErrors
	        // is reported, and in either error case the gadget is not added.
	        if(userPrefsErrors != null) {
	            resultObj.put("userPrefsErrors", userPrefsErrors);
	            errorModel.addError("error occured in User prefs");
	            
	        } else if(uiPrefsErrors != null) {
                resultObj.put("uiPrefsErrors", uiPrefsErrors);
                errorModel.addError("error occured in Ui prefs");
                
            } else if(gadget != null) {
                WidgetsView dashboard = userAppsManager.addNewGadget(input.getAppId(), 
                        input.getDashboardId(), gadget, input.getGadgetId());
                
                if(dashboard != null) {
                    HashMap extData = new HashMap();
                    extData.put("userContext", userContext);
                    resultObj.put("dashboard", dashboard.toJsonObject(extData) );   
                    
                } else {
                    errorModel.addError("Failed to get dashboard from id "+input.getDashboardId());
                }
	            
	        }
	        
		} else {
			setError("Failed to create gadget");
		}
		
		addErrorModelToResponse(resultObj, errorModel);
		return resultObj;
	}

	@Override
	protected Collection<Object> getMandatoryFields() {
		return Arrays.asList(input.getAppId(), input.getDashboardId(), input.getGadgetType());
	}

    @Override
    public AuditMessage getAuditMessage() {
        return NO_AUDIT;
    }
	
}
