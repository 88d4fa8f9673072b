/*
 * Sets or clears a dashboard as the caller's home page, and can also save it as the default home
 * page. All changes go through the ZalmeRioWidgetsManager instance with the caller's user context.
 * A basic-level audit entry then records the dashboard id and both flags. The executer's own audit
 * message is NO_AUDIT.
 */
package zalmerio.middleware.bl.applications.appAdminActions.executers;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Arrays;
import java.util.Collection;

import org.apache.commons.lang3.BooleanUtils;

import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.widgets.ZalmeRioWidgetsManager;
import zalmerio.middleware.bl.applications.AppFatherBEExecuter;
import zalmerio.middleware.bl.applications.appAdminActions.pojo.input.SaveDashboardAsHomePageInput;
import zalmerio.middleware.bl.commons.audit.AuditMessage;

public class SaveDashboardToHomePageBEExecuter extends AppFatherBEExecuter<SaveDashboardAsHomePageInput>
{
	public SaveDashboardToHomePageBEExecuter(HttpServletRequest request)
	{
		super(request);
	}
	
	@Override
	protected Object innerExecute()
	{
		UserContext userContext = getUserContext();
		
		// BooleanUtils.isTrue treats null as false, so an absent isCurrentUser clears the home
		// page entry for this dashboard instead of setting it.
		if(BooleanUtils.isTrue(input.getIsCurrentUser()))
		{
			ZalmeRioWidgetsManager.getIntsance().saveHomePageDashboardId(userContext, input.getDashboardId());
		}
		else
		{
			ZalmeRioWidgetsManager.getIntsance().clearHomePageDashboardId(userContext, input.getDashboardId());
		}
		
		// The default flag is checked on its own after the per-user step. With isCurrentUser=false
		// and isDefault=true, the user's entry is first cleared and the dashboard is then saved
		// with the extra true argument.
		if (BooleanUtils.isTrue(input.getIsDefault()))
		{
			ZalmeRioWidgetsManager.getIntsance().saveHomePageDashboardId(userContext, input.getDashboardId(), true);
		}
		
		
		AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, userContext, "CHANGE", "change home page", "WIDGETS",
				"change home page dashboard " + input.getDashboardId() + ", isCurrentUser=" + input.getIsCurrentUser() + ", isDefault=" + input.getIsDefault());
		
		
		
		return "ok";
	}
	
	@Override
	protected Collection<Object> getMandatoryFields()
	{
		return Arrays.asList(input.getDashboardId());
	}

	@Override
	public AuditMessage getAuditMessage()
	{
		return NO_AUDIT;
	}
}
