/*
 * Variant of the log task that opens its log from the request attributes and user context through
 * SiteLogHelper, not by configured id or name. Any exception is logged and yields null, which
 * makes the inherited executeAction stop without adding a result.
 */
package zalmerio.eye.site.widgets.actions.tasks;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.site.helpers.LogCreationRequest;
import zalmerio.eye.site.helpers.SiteLogHelper;

public class WidgetFlowLogAPITask extends WidgetFlowLogTask {

	
	protected LogBrowsingManager createLog(WidgetFlowRequest request) {
		LogCreationRequest logRequest = new LogCreationRequest(request.getAttributes(),request.getContext());
		LogBrowsingManager result  = null;
		try {
			result = SiteLogHelper.crateLog(logRequest);
		}catch(Exception e) {
			log.error("Log API failed to create log with attributes " + request.getAttributes(),e);
		}
		return result;
	}
}
