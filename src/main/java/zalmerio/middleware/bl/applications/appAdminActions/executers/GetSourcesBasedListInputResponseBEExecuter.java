/*
 * Resolves a sources-based list input for a dashboard. It requires the app id, dashboard id and
 * sources query, then passes all three with the caller's user context to AppsAdminHelper.
 */
package zalmerio.middleware.bl.applications.appAdminActions.executers;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Arrays;
import java.util.Collection;

import zalmerio.eye.apps.util.AppsAdminHelper;
import zalmerio.middleware.bl.applications.AppFatherBEExecuter;
import zalmerio.middleware.bl.applications.appAdminActions.pojo.input.AppAdminActionsGenericInput;

public class GetSourcesBasedListInputResponseBEExecuter extends AppFatherBEExecuter<AppAdminActionsGenericInput>
{
	public GetSourcesBasedListInputResponseBEExecuter(HttpServletRequest request)
	{
		super(request);
	}
	
	@Override
	protected Object innerExecute() throws Exception
	{
		// The helper's result is returned unchanged, and any exception it throws propagates out of
		// this method.
		return AppsAdminHelper.getSourcesBasedListInputResponse(input.getAppId(), input.getDashboardId(), input.getSourcesQuery(), getUserContext());
	}

	@Override
	protected Collection<Object> getMandatoryFields()
	{
		return Arrays.asList(input.getAppId(), input.getDashboardId(), input.getSourcesQuery());
	}
}
