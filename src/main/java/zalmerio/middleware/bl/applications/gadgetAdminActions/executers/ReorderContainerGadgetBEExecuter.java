/*
 * Handles a request to reorder the gadgets inside a container gadget on a dashboard. innerExecute
 * splits the comma-separated inner gadget ids from the input and strips a "gadget_" prefix from
 * each. It passes the resulting array, with the app, dashboard and container ids, to the user apps
 * manager. On success the updated dashboard is rendered to JSON with the caller's user context;
 * otherwise an error is recorded, and errors are merged into the same JSON object that is
 * returned.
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
import zalmerio.eye.util.StringUtil;
import zalmerio.middleware.bl.applications.AppFatherBEExecuter;
import zalmerio.middleware.bl.applications.gadgetAdminActions.pojo.input.GadgetAdminActionsInput;
import zalmerio.middleware.bl.commons.audit.AuditMessage;

public class ReorderContainerGadgetBEExecuter extends AppFatherBEExecuter<GadgetAdminActionsInput> {

	public ReorderContainerGadgetBEExecuter(HttpServletRequest request) {
		super(request);
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	@Override
	protected Object innerExecute() throws Exception {
		
		UserContext userContext = getUserContext();
		UserAppsManager userAppsManager = env.getUserAppsManager();
		JSONObject resultObj = new JSONObject();
		ErrorModel errorModel = new ErrorModel();
		
		String appDeployId = input.getAppId();
		String dashboardId = input.getDashboardId();
		String gadgetId = input.getGadgetId();
		String innerGadgetIdsStr = input.getInnerGadgetIds();
		// Stays null when the id list is empty, which selects the "No order list" error below.
		String[] arr = null;
		
		if(StringUtil.isNotEmpty(innerGadgetIdsStr)) {
			// Example: "gadget_12,gadget_7,9" becomes ["12", "7", "9"]; ids without the prefix
			// pass through unchanged.
			arr = innerGadgetIdsStr.trim().split(",");
			
			// strip the "gadget_" prefix from each inner gadget id
			for(int i=0; i<arr.length;i++) {
				if(arr[i].startsWith("gadget_")) {
					arr[i] = arr[i].substring("gadget_".length());
				}
			}
		}
		
		if(arr != null) {
			WidgetsView dashboard = userAppsManager.reorderContainerGadget(appDeployId, dashboardId, gadgetId, arr);
			
			if(dashboard != null) {
				HashMap extData = new HashMap();
				extData.put("userContext", userContext);
				resultObj.put("dashboard", dashboard.toJsonObject(extData) );	
				
			} else {
				errorModel.addError("Failed to reorder "+gadgetId);
			}
			
		} else {
			errorModel.addError("No order list specified for "+gadgetId);
		}
		
		// Runs on both the success and failure paths, so callers always receive resultObj with any
		// recorded errors attached.
		addErrorModelToResponse(resultObj, errorModel);
		return resultObj;
	}

	@Override
	protected Collection<Object> getMandatoryFields() {
		return Arrays.asList(input.getAppId(), input.getDashboardId(), input.getGadgetId(), input.getInnerGadgetIds());
	}

    @Override
    public AuditMessage getAuditMessage() {
        return NO_AUDIT;
    }
	


}
