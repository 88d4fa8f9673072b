/*
 * Looks up the current user's home page dashboard and returns its dashboard id, its app id and a
 * flag saying whether a home page exists. When apps are not valid, both ids stay empty and the
 * flag is false.
 */
package zalmerio.middleware.bl.homepage.executers;

import zalmerio.eye.SiteManagment;
import zalmerio.eye.apps.manager.UserAppsManagerHelper;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.homepage.pojo.DashboardHomepageResponse;

public class DashboardHomepageBEEexecuter extends BEExecuter {

	@Override
	public AuditMessage getAuditMessage() {
		return NO_AUDIT;
	}

	@Override
	protected DashboardHomepageResponse executeProcess() throws Exception {
		DashboardHomepageResponse output = new DashboardHomepageResponse();
		boolean isAppsValid = SiteManagment.getInstance().getZalmerioManagment().isAppsValid();
		String homePageDashboardId = "";
		String homePageAppId = "";
		if (isAppsValid) {
			homePageDashboardId = UserAppsManagerHelper.getHomePageDashboardId(this.getUserContext());
			// The stored id may carry an app id before '#'. For example, "a1#d7" gives app id "a1"
			// and dashboard id "d7", while an id with no '#' leaves the app id empty. A null id
			// gives index -1, so no split happens.
			int index = homePageDashboardId == null ? -1 : homePageDashboardId.indexOf("#");
			if (index >= 0) {
				homePageAppId = homePageDashboardId.substring(0, index);
				homePageDashboardId = homePageDashboardId.substring(index + 1);
			}
		}
		// A null or empty dashboard id means no home page. A null id is still passed on unchanged
		// to setDashboardId.
		boolean hasHomepage = (homePageDashboardId != null && !homePageDashboardId.isEmpty());
		output.setAppId(homePageAppId);
		output.setDashboardId(homePageDashboardId);
		output.setHomePage(hasHomepage);		
		return output;
	}

}
