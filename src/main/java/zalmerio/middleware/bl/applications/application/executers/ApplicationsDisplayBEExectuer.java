/*
 * Saves the user's dark-theme choice as a string property and persists it. The caller must set the
 * user properties and the state before execution runs. The audit message reports whichever state
 * was set.
 */
package zalmerio.middleware.bl.applications.application.executers;

import zalmerio.eye.site.UserProperties;
import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.exceptions.MiddlewareMissingArgumentException;

/**
 * The class is responsible for updating the applications displays parameter.
 */
public class ApplicationsDisplayBEExectuer extends BEExecuter{

	/**
	 * The user properties object.
	 */
	private UserProperties userProp;
	/**
	 * the state of display (dark or bright).
	 */
	private boolean state;
	
	/**
	 * Fails with a missing-argument error when no user properties were given. Otherwise it writes
	 * "true" or "false" under the dark-theme key, saves the properties and returns true.
	 */
	@Override
	protected Object executeProcess() throws Exception {

		if(userProp == null){
			log.error("Missing user properties in Applications Display request");
			throw new MiddlewareMissingArgumentException("Missing user properties in Applications Display request");
		}
		else{
			userProp.setProperty("apps.display.darkTheme",String.valueOf(state));
			userProp.saveProperties();
			return true;
		}
		
	}

	public UserProperties getUserProp() {
		return userProp;
	}

	public void setUserProp(UserProperties userProp) {
		this.userProp = userProp;
	}
	public boolean isState() {
		return state;
	}

	public void setState(boolean state) {
		this.state = state;
	}
	
	@Override
	public AuditMessage getAuditMessage() {
		
		// Reads the state field as it is when the message is built, so it shows false if setState
		// was never called.
		return new AuditMessage("Change show dark theme state to: " + this.state, AuditActionType.CHANGE, AuditActionContext.APPLICATIONS);
	}

}
