/*
 * Entry action for exporting: if no log with an id is stored under "CURRENT_LOG" it reports an
 * error, otherwise it redirects to the export page, adding type=merge for merged logs.
 */
package zalmerio.app.views.tools.export;

import zalmerio.app.views.ZalmerioDefaultAction;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.merge.MergedLogBrowserManager;

public class ExportEditAction extends ZalmerioDefaultAction {

	public void init() {
		LogBrowsingManager lbm = (LogBrowsingManager) getGlobalAttribute("CURRENT_LOG");
		String params = "";
		if ((lbm == null) || (lbm.getId() == null)) {
			addError("You must select a log first.");
			sendRedirectToError();
		} else {
			if (lbm instanceof MergedLogBrowserManager) {
				params = "?type=merge";
			}
			sendRedirect("/logeye/tools/export/exportLog.jsp" + params);
		}
	}

}
