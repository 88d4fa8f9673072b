/*
 * Lists appDeployId, dashboardId and dashboardObj as mandatory fields for a dashboard view
 * metadata update. innerExecute throws a RuntimeException whose message is the class name.
 */
package zalmerio.middleware.bl.applications.appAdminActions.executers;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Arrays;
import java.util.Collection;

import zalmerio.middleware.bl.applications.AppFatherBEExecuter;
import zalmerio.middleware.bl.applications.appAdminActions.pojo.input.DashboardMetadataInput;

public class UpdateDashboardViewMetaDataBEExecuter extends AppFatherBEExecuter<DashboardMetadataInput>{

	public UpdateDashboardViewMetaDataBEExecuter(HttpServletRequest request) {
		super(request);
	}

	@Override
	protected Collection<Object> getMandatoryFields() {
		return Arrays.asList(input.getAppDeployId(), input.getDashboardId(), input.getDashboardObj());
	}

	@Override
	protected Boolean innerExecute() {
		throw new RuntimeException("UpdateDashboardViewMetaDataBEExecuter");
	}

}
