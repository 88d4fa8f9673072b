/*
 * Writes a dashboard's view metadata for the caller's app through
 * UserAppsManagerHelper.updateDashboardsViewMetaData and returns that call's Boolean result
 * directly.
 */
package zalmerio.middleware.bl.applications.appAdminActions.executers;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Arrays;
import java.util.Collection;

import zalmerio.eye.apps.manager.UserAppsManagerHelper;
import zalmerio.middleware.bl.applications.AppFatherBEExecuter;
import zalmerio.middleware.bl.applications.appAdminActions.pojo.input.DashboardMetadataInput;

public class UpdateDashboardViewMetaDataBEExecuter extends AppFatherBEExecuter<DashboardMetadataInput>
{

	public UpdateDashboardViewMetaDataBEExecuter(HttpServletRequest request)
	{
		super(request);
	}

	@Override
	protected Collection<Object> getMandatoryFields()
	{
		// The dashboard object is listed as mandatory alongside the deploy and dashboard ids,
		// unlike the executer that saves metadata to the default dashboard.
		return Arrays.asList(input.getAppDeployId(), input.getDashboardId(), input.getDashboardObj());
	}

	@Override
	protected Boolean innerExecute()
	{
		return UserAppsManagerHelper.updateDashboardsViewMetaData(input, env.getUserAppsManager());
	}

}
