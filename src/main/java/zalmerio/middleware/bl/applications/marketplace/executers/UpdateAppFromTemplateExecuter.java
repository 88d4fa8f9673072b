/*
 * Runs the apps manager's marketplace update with the user environment passed in through
 * setUserEnv. It returns true once that call finishes without throwing. The app id is shown in the
 * audit message.
 */
package zalmerio.middleware.bl.applications.marketplace.executers;

import zalmerio.eye.apps.manager.AppsManager;
import zalmerio.eye.site.UserEnvironment;
import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BEExecuter;

public class UpdateAppFromTemplateExecuter extends BEExecuter{

	protected String appId;
	protected UserEnvironment userEnv;
	
	@Override
	public AuditMessage getAuditMessage() {
		return new AuditMessage("Update application: "+ appId + "from template", AuditActionType.CHANGE,
				AuditActionContext.APPLICATIONS);
	}

	@Override
	protected Object executeProcess() throws Exception {
		// userEnv must be set before execution; it is passed to the manager without a null check.
		AppsManager.getInstance().updateAudityFromMarketplace(getUserEnv());
		return true;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String templateId) {
		this.appId = templateId;
	}

	public void setUserEnv(UserEnvironment userEnv) {
		this.userEnv = userEnv;
	}

	public UserEnvironment getUserEnv() {
		return userEnv;
	}
	
}
