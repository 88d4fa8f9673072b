/*
 * Records a notification email for an app deployment. When the app has no stored deploy status, it
 * sends the status mail right away. The app id and email must both be set first; a missing one
 * raises MiddlewareMissingArgumentException before anything is stored.
 */
package zalmerio.middleware.bl.applications.marketplace.executers;

import zalmerio.eye.apps.deploy.AppDeploy;
import zalmerio.eye.apps.deploy.status.AppDeployStatus;
import zalmerio.eye.apps.manager.AppsManager;
import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.exceptions.MiddlewareMissingArgumentException;

public class DeployAppSetEmailBEExecuter extends BEExecuter{
	protected String email;
	protected String appId = null;

	@Override
	protected Object executeProcess() throws Exception {
		
		if (appId == null || appId.length() == 0 ) 
			throw new MiddlewareMissingArgumentException("Deploy application email settings: Missing application id");

		if (getEmail() == null || getEmail().length() == 0 ) 
			throw new MiddlewareMissingArgumentException("Deploy application email settings: Missing email");
		
		//store email in the app deploy status
		AppsManager.getInstance().storeAppDeployStatusEmail(getAppId(), getEmail());
				
		// Read after the email is stored. A null status means the mail is sent now, provided the
		// app deploy exists; otherwise nothing is sent.
		AppDeployStatus status = AppsManager.getInstance().getAppDeployStatus(appId);
		if(status == null){
			//no deploy status - send the mail now
			AppDeploy app = AppsManager.getInstance().getAppDeploy(appId);
			if(app != null)
				AppsManager.getInstance().sendAppDeployStatusMail(app, email);				
		}
		
		// Returned whenever validation passes, whether or not a mail went out.
		return true;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}
	
	@Override
	public AuditMessage getAuditMessage() {
		// A null email is shown as "NA" so the audit text can still be built before validation.
		return new AuditMessage("Send deploy email to "+ (email == null ? "NA" : email), AuditActionType.EXECUTE, AuditActionContext.APPLICATIONS);
	}
}
