/*
 * Switches the current user's language. The requested code is first written as "user.language"
 * into the request's user properties. Only when it differs from the session's current
 * LocalizationService language does LocalizationManager build a new service, which it then stores
 * on userData. The write has to come first, because LocalizationManager reads the language back
 * from those same properties. The audit message records the change as a user-settings CHANGE.
 */
package zalmerio.middleware.bl.commons.popup;

import jakarta.servlet.http.HttpServletRequest;

import zalmerio.eye.site.UserEnvironment;
import zalmerio.eye.site.UserProperties;
import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.commons.localization.LocalizationManager;
import zalmerio.middleware.bl.commons.localization.LocalizationService;

public class SetLanguageBEExecuter extends BEExecuter {
	private String language;
	private HttpServletRequest request;

	@Override
	public AuditMessage getAuditMessage() {
		return new AuditMessage("Language: " + language + " was set", AuditActionType.CHANGE, AuditActionContext.USER_SETTINGS);
	}

	@Override
	protected Object executeProcess() throws Exception {
		UserProperties userProperties = UserEnvironment.getUserProp(request);

		userProperties.setProperty("user.language", language);

		String userLanguage = userData.getLocalizationService().getLanguage();
		// Selecting the already-active language keeps the existing service and its cached
		// dictionary.
		if (!userLanguage.equals(language)) {
			LocalizationService localizationService = LocalizationManager.getInstance().getLocalizationService(userProperties);
			userData.setLocalizationService(localizationService);
		}

		return true;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public HttpServletRequest getRequest() {
		return request;
	}

	public void setRequest(HttpServletRequest request) {
		this.request = request;
	}
}
