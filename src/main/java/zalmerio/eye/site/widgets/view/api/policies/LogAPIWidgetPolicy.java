/*
 * View-permission policy that adds no rule of its own and returns whatever the inherited check
 * decides.
 */
package zalmerio.eye.site.widgets.view.api.policies;

import jakarta.servlet.http.HttpServletRequest;

import zalmerio.eye.site.widgets.view.WidgetViewPolicy;

public class LogAPIWidgetPolicy extends WidgetViewPolicy {

	public LogAPIWidgetPolicy() {
	}

	@Override
	public boolean isAllowToView(HttpServletRequest request) {
		return super.isAllowToView(request);
	}

}
