/*
 * Feeds the dashboards of one application into the shared list-view execution. The caller sets the
 * user environment and the application id, and getListModel passes both to a handler this executer
 * owns. The audit message records a view of dashboards.
 */
package zalmerio.middleware.bl.applications.dashboards.executers;

import java.util.List;

import zalmerio.eye.site.UserEnvironment;
import zalmerio.middleware.bl.applications.dashboards.DashboardsHandler;
import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.executers.ListViewBEExecuter;

public class DashboardsListBEExecuter extends ListViewBEExecuter {

	private UserEnvironment userEnv;
	private String appId;

	private DashboardsHandler handler = new DashboardsHandler();

	public UserEnvironment getUserEnv() {
		return userEnv;
	}

	public void setUserEnv(UserEnvironment userEnv) {
		this.userEnv = userEnv;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	/**
	 * Both setters must run first. A null environment throws inside the handler, and so does an id
	 * whose deploy lookup gives null.
	 */
	@Override
	protected List<Object> getListModel() throws Exception {
		return handler.getDashboards(userEnv, appId);
	}

	@Override
	public AuditMessage getAuditMessage() {
		return new AuditMessage("View dashboards", AuditActionType.VIEW, AuditActionContext.APPLICATIONS);
	}

}
