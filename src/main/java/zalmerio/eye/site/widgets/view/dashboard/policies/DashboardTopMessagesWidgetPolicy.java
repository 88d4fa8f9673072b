/*
 * Leaves the view decision for this widget wholly to the inherited WidgetViewPolicy check, adding
 * no rule of its own.
 */
package zalmerio.eye.site.widgets.view.dashboard.policies;

import jakarta.servlet.http.HttpServletRequest;

import zalmerio.eye.site.widgets.view.WidgetViewPolicy;

public class DashboardTopMessagesWidgetPolicy extends WidgetViewPolicy{
	@Override
	public boolean isAllowToView(HttpServletRequest request){
		return super.isAllowToView(request);
	}
}
