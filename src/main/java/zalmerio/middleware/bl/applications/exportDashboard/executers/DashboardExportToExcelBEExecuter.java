/*
 * Exports one dashboard, or a single gadget of it, to an Excel attachment and replies with JSON
 * fields for status, message and file path. The gadget id and runtime key are turned into null
 * when empty, and the dashboard is fetched only for a non-empty id. The status is "0" when the
 * helper returns, and "1" when no dashboard is found or the helper throws. In that case the path
 * comes back empty.
 */
package zalmerio.middleware.bl.applications.exportDashboard.executers;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Collection;
import java.util.HashMap;

import org.json.simple.JSONObject;

import zalmerio.eye.apps.manager.AppsManager;
import zalmerio.eye.apps.manager.UserAppsManager;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.widgets.data.WidgetDataRequest;
import zalmerio.eye.site.widgets.data.WidgetsDataHelper;
import zalmerio.eye.site.widgets.view.WidgetsView;
import zalmerio.middleware.bl.applications.AppFatherBEExecuter;
import zalmerio.middleware.bl.applications.exportDashboard.pojo.input.DashboardExportInput;
import zalmerio.middleware.bl.exceptions.MiddlewareMissingArgumentException;

public class DashboardExportToExcelBEExecuter extends AppFatherBEExecuter<DashboardExportInput>{

	final static String BASE_DIRECTORY = "../../../";
	
	public DashboardExportToExcelBEExecuter(HttpServletRequest request) {
		super(request);
	}

	@Override
	protected Collection<Object> getMandatoryFields() {
		return null;
	}

	
	@Override
	protected JSONObject innerExecute() throws MiddlewareMissingArgumentException {
		AppsManager appsManager = AppsManager.getInstance();
		UserContext userContext = getUserContext();
		UserAppsManager userAppsManager = env.getUserAppsManager();
		
		JSONObject resultObj = new JSONObject();
		String dashboardId = input.getDashboardId();
		
		String baseUrl =  input.getBaseUrl();
		if(baseUrl == null) {
			baseUrl = BASE_DIRECTORY;
		}
		// The status codes are the strings "0" and "1", not numbers.
		final String STATUS_OK    = String.valueOf(0);
		final String STATUS_ERROR = String.valueOf(1);
		
		String status = STATUS_OK;
		String message = "";
		
		WidgetsView dashboard = null;
		// With a null or empty id the dashboard stays null. That skips the export and sets the
		// error status.
		if(dashboardId != null && dashboardId.length() > 0) {
			dashboard = appsManager.getDashboard(dashboardId);
		}
		// gadget id
		String gadgetId = input.getGadgetId();
		// An empty gadget id is treated like an absent one and passed to the helper as null.
		if(gadgetId != null && gadgetId.length() == 0) {
			gadgetId = null;
		}
		// Runtime key
		String runtimeKey = input.getRuntimeKey();
		// An empty runtime key is treated like an absent one and passed on as null.
		if(runtimeKey != null && runtimeKey.length() == 0) {
			runtimeKey = null;
		}
		// full path to the exported Excel file
		String attachmentPath=null;
		// create an excel attachment matching dashboard id & gadget id & runtime
		if(dashboard != null) {
			try {
				HashMap<String, WidgetDataRequest> aliasData = null;
				boolean isByLine = false;
				String externalParams = input.getExternalParams();
				
				// Calls the helper with index 0, no alias data, isByLine false, the external
				// parameters and this request. The returned file path is what the reply carries.
				attachmentPath = WidgetsDataHelper.createWidgetsViewExcelAttachment(userContext, dashboard, 0, gadgetId, aliasData, isByLine, userAppsManager, runtimeKey, externalParams, this.request);
				
				
			}
			catch(Exception e) {
				// The error is logged with the dashboard id and shows only in the status field.
				// The message stays empty.
				log.error("Failed to create createWidgetsViewExcelAttachment "+dashboardId, e);
				status = STATUS_ERROR;
			}
		}
		else {
			status = STATUS_ERROR;
		}
		// When no export happened or it failed, the path is null and is replaced by an empty
		// string, so the reply always has a path entry.
		if(attachmentPath == null) {
			attachmentPath = "";
		}
		resultObj.put("status", status);
		resultObj.put("message", message);
		resultObj.put("path", attachmentPath);
		return resultObj;
	}
}
