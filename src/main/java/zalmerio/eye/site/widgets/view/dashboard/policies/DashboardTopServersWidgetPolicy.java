/*
 * Narrows the inherited view check: the widget shows only when the base policy allows it, metrics
 * display is enabled in configuration, and the request's current health result has a root host
 * element.
 */
package zalmerio.eye.site.widgets.view.dashboard.policies;

import jakarta.servlet.http.HttpServletRequest;

import zalmerio.eye.computation.conf.ComputationConfiguration;
import zalmerio.eye.reports.health.ui.HealthViewModel;
import zalmerio.eye.reports.health.ui.HealthViewResult;
import zalmerio.eye.site.widgets.view.WidgetViewPolicy;

public class DashboardTopServersWidgetPolicy extends WidgetViewPolicy{
	@Override
	public boolean isAllowToView(HttpServletRequest request){
		boolean result = super.isAllowToView(request);
		if (result){
			boolean showMetrics = ComputationConfiguration.getInstance().isShowMetrics();
			// Expects the request to carry a HealthViewModel under "homeCurrModel" whenever the
			// base check passes.
			HealthViewModel model = (HealthViewModel)request.getAttribute("homeCurrModel");
			HealthViewResult currentResult = model.getCurrentResult();
			showMetrics = showMetrics && currentResult != null && currentResult.getRootHostResultElement() != null ? true : false;
			result = showMetrics;
		}
		return result;
	}
}
