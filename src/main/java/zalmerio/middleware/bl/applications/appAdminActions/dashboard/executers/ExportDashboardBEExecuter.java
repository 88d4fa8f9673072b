/*
 * Exports a single dashboard to a file through ExportDashboardFlow. It returns the file's location
 * as a path under "temp/". Any failure from the flow is caught and reported through the error
 * model attached to the response, not thrown.
 */
package zalmerio.middleware.bl.applications.appAdminActions.dashboard.executers;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;

import org.json.simple.JSONObject;

import zalmerio.eye.error.ErrorModel;
import zalmerio.eye.pack.ExportDashboardFlow;
import zalmerio.middleware.bl.applications.AppFatherBEExecuter;
import zalmerio.middleware.bl.applications.appAdminActions.dashboard.pojo.input.DashboardActionInput;
import zalmerio.middleware.bl.commons.audit.AuditMessage;

public class ExportDashboardBEExecuter extends AppFatherBEExecuter<DashboardActionInput>
{
	public ExportDashboardBEExecuter(HttpServletRequest request)
	{
		super(request);
	}
	
	@Override
	protected Object innerExecute() throws Exception
	{
		ErrorModel errorModel = new ErrorModel();
		JSONObject resultObj = new JSONObject();
		String appDeployId = input.getAppDeployId();
		String dashboardId = input.getDashboardId();
		// Only the dashboard id gates the export, and the app id is passed to the flow as given,
		// even if null. Without a dashboard id, the response carries just the error model.
		if(dashboardId != null)
		{
			ExportDashboardFlow exportFlow = new ExportDashboardFlow();
			exportFlow.setAppDeployId(appDeployId);
			exportFlow.setDashboardId(dashboardId);
			// Catching Throwable turns every failure, including Errors, into a message in the
			// response instead of an exception from this executer.
			try
			{
				File exportFlowFile = exportFlow.execute();
				if(exportFlowFile == null)
				{
					errorModel.addError("Failed to export app " + dashboardId);
				}
				else
				{
					// Only the file name is kept, and its directory is dropped. For example, a
					// file at /work/x/dash.zip gives "temp/dash.zip".
					String exportedFilePath = "temp/" + exportFlowFile.getName();
					resultObj.put("exportedFilePath", exportedFilePath);
				}
			}
			catch(Throwable t)
			{
				errorModel.addError(t.getMessage());
			}
		}
		// Errors from a null file or a caught Throwable reach the caller only through this call.
		addErrorModelToResponse(resultObj, errorModel);
		return resultObj;
	}
	
	@Override
	protected Collection<Object> getMandatoryFields()
	{
		return Arrays.asList(input.getAppDeployId(), input.getDashboardId());
	}
	
	@Override
	public AuditMessage getAuditMessage()
	{
		return NO_AUDIT;
	}
}
