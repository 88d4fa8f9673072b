/*
 * Handles a request to save a dashboard to default. It declares appDeployId and dashboardId as
 * mandatory fields, and its innerExecute returns true without further work. It produces no audit
 * message.
 */
package zalmerio.middleware.bl.applications.appAdminActions.executers;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Arrays;
import java.util.Collection;

import zalmerio.middleware.bl.applications.AppFatherBEExecuter;
import zalmerio.middleware.bl.applications.appAdminActions.pojo.input.DashboardMetadataInput;
import zalmerio.middleware.bl.commons.audit.AuditMessage;

@Deprecated
public class SaveDashboardToDefaultBEExecuter extends AppFatherBEExecuter<DashboardMetadataInput> {

	public SaveDashboardToDefaultBEExecuter(HttpServletRequest request) {
		super(request);
	}

	@Override
	protected Boolean innerExecute() {
		return true;
	}
	
	@Override
	protected Collection<Object> getMandatoryFields() {
		return Arrays.asList(input.getAppDeployId(), input.getDashboardId());
	}
	
	@Override
	public AuditMessage getAuditMessage() {
		return NO_AUDIT;
	}

}
