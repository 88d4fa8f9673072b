/*
 * Re-enables the home-page banner by resetting the user's hide stamp to 0 and saving it; the
 * change is audited as a user-settings change.
 */
package zalmerio.middleware.bl.general.banner.executers;

import zalmerio.eye.site.UserProperties;
import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.exceptions.MiddlewareMissingArgumentException;

public class ContentBannerShowBEExecuter extends BEExecuter {
	UserProperties userProp;

	@Override
	protected Object executeProcess() throws Exception {
		if (userProp == null) {
			log.error("Missing user properties in home page banner request");
			throw new MiddlewareMissingArgumentException("Missing user properties in home page banner request");
		}
		// The stamp is read before the reset so that the hide time is not lost.
		long lastDontShowTod = userProp.getPropertyAsLong("home.dontShowNewAppsTimeStamp", 0L);
		userProp.setProperty("home.dontShowNewAppsTimeStamp", "0");
		userProp.saveProperties();

		// If the banner was hidden and no last-shown stamp is cached, the hide time seeds that
		// stamp. The next banner then lists only apps defined after the user hid it, rather than
		// everything since 0. Only the non-templates key is seeded.
		if (lastDontShowTod > 0) {
			long lastShow = getCachedData("lastShowNewAppsStamp", 0L);
			if (lastShow == 0L) {
				storeCachedData("lastShowNewAppsStamp", lastDontShowTod);
			}
		}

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
		return new AuditMessage("Set banner to be displayed", AuditActionType.CHANGE, AuditActionContext.USER_SETTINGS);
	}

}
