/*
 * Supplies the applications list to the shared list-view execution. It passes a user environment,
 * set beforehand, to a handler it owns, and audits the request as a view of applications.
 */
package zalmerio.middleware.bl.applications.application.executers;

import java.util.List;

import zalmerio.eye.site.UserEnvironment;
import zalmerio.middleware.bl.applications.application.ApplicationsHandler;
import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.executers.ListViewBEExecuter;

public class ApplicationsListViewBEExectuer extends ListViewBEExecuter {

	private UserEnvironment userEnv;
	private ApplicationsHandler handler = new ApplicationsHandler();

	public UserEnvironment getUserEnv() {
		return userEnv;
	}

	public void setUserEnv(UserEnvironment userEnv) {
		this.userEnv = userEnv;
	}

	/**
	 * The user environment must be set first, because the handler calls into it at once and a null
	 * value throws.
	 */
	@Override
	protected List<Object> getListModel() throws Exception {
		return handler.getApplications(userEnv);
	}

	@Override
	public AuditMessage getAuditMessage() {
		return new AuditMessage("Show Applications list", AuditActionType.VIEW,AuditActionContext.APPLICATIONS);
	}
	
}
