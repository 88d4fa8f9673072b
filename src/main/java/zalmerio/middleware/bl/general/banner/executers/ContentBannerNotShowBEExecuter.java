/*
 * Hides the home-page banner by saving the current time as the user's dontShowNewAppsTimeStamp
 * property. While that stamp is above 0, ContentBannerBEExecuter returns an empty banner on any
 * login other than the first. Missing user properties raise MiddlewareMissingArgumentException,
 * and the change is audited as a user-settings change.
 */
package zalmerio.middleware.bl.general.banner.executers;

import zalmerio.eye.site.UserProperties;
import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.exceptions.MiddlewareMissingArgumentException;

public class ContentBannerNotShowBEExecuter extends BEExecuter  {
	UserProperties userProp;

	@Override
	protected Object executeProcess() throws Exception {
		if (userProp == null) {
			log.error("Missing user properties in home page banner request");
			throw new MiddlewareMissingArgumentException("Missing user properties in home page banner request");
		}
		userProp.setProperty("home.dontShowNewAppsTimeStamp", String.valueOf(System.currentTimeMillis()));
		userProp.saveProperties();
		
		// The result is a fixed true once the stamp is saved.
		return true;
	}

	public UserProperties getUserProp() {
		return userProp;
	}

	public void setUserProp(UserProperties userProp) {
		this.userProp = userProp;
	}

	@Override
	public AuditMessage getAuditMessage() {
		return new AuditMessage("Set banner not to be displayed", AuditActionType.CHANGE, AuditActionContext.USER_SETTINGS);
	}

}
