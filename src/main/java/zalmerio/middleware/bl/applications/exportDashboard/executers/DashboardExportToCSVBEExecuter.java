/*
 * Exports one dashboard, or one gadget of it, to a CSV attachment and answers with a JSON object
 * holding a status, a message and a file path. Input is normalised first: an empty gadget id or
 * runtime key becomes null, and the dashboard is looked up only for a non-empty id. The status is
 * "0" on success and "1" when the dashboard is missing or the export throws. In that case the path
 * is an empty string.
 */
package zalmerio.middleware.bl.applications.exportDashboard.executers;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Collection;
import java.util.HashMap;

import org.json.simple.JSONObject;

import zalmerio.eye.apps.manager.AppsManager;
import zalmerio.eye.apps.manager.UserAppsManager;
import zalmerio.eye.error.ErrorModel;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.widgets.data.WidgetDataRequest;
import zalmerio.eye.site.widgets.data.WidgetsDataHelper;
import zalmerio.eye.site.widgets.view.WidgetsView;
import zalmerio.middleware.bl.applications.AppFatherBEExecuter;
import zalmerio.middleware.bl.applications.exportDashboard.pojo.input.DashboardExportInput;
import zalmerio.middleware.bl.exceptions.MiddlewareMissingArgumentException;

public class DashboardExportToCSVBEExecuter extends AppFatherBEExecuter<DashboardExportInput>{

	final static String BASE_DIRECTORY = "../../../";
	
	public DashboardExportToCSVBEExecuter(HttpServletRequest request) {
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
		// Both status codes are strings, so the JSON carries "0" or "1", not numbers.
		final String STATUS_OK    = String.valueOf(0);
		final String STATUS_ERROR = String.valueOf(1);
		
		String status = STATUS_OK;
		String message = "";
		
		WidgetsView dashboard = null;
		// A null or empty id leaves the dashboard null. The export is then skipped and the error
		// status is set.
		if(dashboardId != null && dashboardId.length() > 0) {
			dashboard = appsManager.getDashboard(dashboardId);
		}
		// gadget id
		String gadgetId = input.getGadgetId();
		// An empty gadget id is passed on as null, the same as when no gadget id was given.
		if(gadgetId != null && gadgetId.length() == 0) {
			gadgetId = null;
		}
		// Runtime key
		String runtimeKey = input.getRuntimeKey();
		// An empty runtime key is passed on as null, just as for the gadget id.
		if(runtimeKey != null && runtimeKey.length() == 0) {
			runtimeKey = null;
		}
		// full path to the exported CSV file
		String attachmentPath=null;
		// create a csv attachment matching dashboard id & gadget id & runtime
		if(dashboard != null) {
			try {
				HashMap<String, WidgetDataRequest> aliasData = null;
				boolean isByLine = false;
				String externalParams = input.getExternalParams();
				// Passes index 0, no alias data, isByLine false, the external parameters and the
				// current request. The helper's returned path becomes the reply's path.
				attachmentPath = WidgetsDataHelper.createWidgetsViewCSVAttachment(userContext, dashboard, 0, gadgetId, aliasData, isByLine, userAppsManager, runtimeKey, externalParams, this.request);
			}
			catch(Exception e) {
				// The failure is logged with the dashboard id and reported only through the
				// status. The message stays empty.
				ErrorModel.log.error("Failed to create createWidgetsViewCSVAttachment "+dashboardId, e);
				status = STATUS_ERROR;
			}
		}
		else {
			status = STATUS_ERROR;
		}
		// A skipped or failed export leaves the path null. It is sent as an empty string, so the
		// reply always has a path value.
		if(attachmentPath == null) {
			attachmentPath = "";
		}
		resultObj.put("status", status);
		resultObj.put("message", message);
		resultObj.put("path", attachmentPath);
		return resultObj;
	}

}
