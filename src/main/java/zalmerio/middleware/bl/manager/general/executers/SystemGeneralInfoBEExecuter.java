/*
 * Gathers what the client needs at start-up into one GeneralInformation model. This covers
 * security and session state, login and logout URLs, the display name, property flags, build
 * number, permissions, OS, theme, mail, licence status and language. executeProcess reads each
 * value from the configuration singleton, the user context and the request, then returns the model
 * without an audit message. When web security is off, it also attaches a localization service to
 * userData if there is none yet.
 */
package zalmerio.middleware.bl.manager.general.executers;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;

import org.json.simple.parser.ParseException;

import zalmerio.config.Configuration;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.security.WebSecurityManager;
import zalmerio.eye.security.ZalmerioSecurityManager;
import zalmerio.eye.site.SiteUtil;
import zalmerio.eye.site.UserEnvironment;
import zalmerio.eye.site.UserProperties;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.commons.localization.LocalizationManager;
import zalmerio.middleware.bl.commons.localization.LocalizationService;
import zalmerio.middleware.bl.manager.administration.pojo.GeneralInformation;
import zalmerio.middleware.bl.manager.administration.pojo.UserPermissions;
import zalmerio.middleware.bl.manager.general.handlers.SystemGeneralInfoHandler;
import zalmerio.middleware.bl.manager.settings.mail.MailSettingsHandler;
import zalmerio.middleware.common.RestUtils;
import zalmerio.tools.ZalmerioSystemInfo;

public class SystemGeneralInfoBEExecuter extends BEExecuter {

    private SystemGeneralInfoHandler handler = new SystemGeneralInfoHandler();
    private HttpServletRequest request;

    public SystemGeneralInfoBEExecuter(HttpServletRequest request) {
        this.request = request;
    }

    @Override
    public AuditMessage getAuditMessage() {
        // Returns BEExecuter's NO_AUDIT marker instead of building a message for this read.
        return BEExecuter.NO_AUDIT;
    }

    @Override
    protected Object executeProcess() throws Exception {
        boolean isSecurityEnabled = handler.isSecurityEnabled();
        GeneralInformation model = new GeneralInformation(isSecurityEnabled);
        ZalmerioSecurityManager manager = (ZalmerioSecurityManager) Configuration.getInstance().getSecurityConfigurator();
        // When no security configurator is set, the login URL stays null.
        String loginURL = manager == null ? null : manager.getLoginURL();
        model.setLoginURL(loginURL);
        String logoutURL = Configuration.getInstance().getPropertiesManager().getProperty("zalmerio.eye.security.logoutUrl");
        // An empty logout property becomes null in the model, so a blank setting reads as no
        // logout URL.
        model.setLogoutURL((logoutURL.equals("") ? null : logoutURL));
        model.setSessionExpired(handler.isSessionExpired(request));
        // With no user in the context, the display name is the empty string.
        model.setUserName(getUserContext().getUser() != null ? getUserContext().getUser().getUser().getDisplayName() : "");
        model.setDevelopmentMode(Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("developmentMode", false));
        // translationMode defaults to true when the property is absent; the other flags here
        // default to false.
        model.setTranslationMode(Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("translationMode", true));
        // The build number is text parsed as an int; non-numeric text throws NumberFormatException
        // and aborts the whole call.
        model.setBuildNumber(Integer.parseInt(Configuration.getInstance().getBuildNumber()));
        model.setPermissions(generatePermissionsObj());
        model.setWindows(ZalmerioSystemInfo.isWindows());
        model.setDarkThemeState(SiteUtil.isDarkTheme(UserEnvironment.getUserEnvironment(request)));
        model.setMailSettingsDefined(MailSettingsHandler.isSystemMailConfigured());
        model.setUseOldAppsUI(Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("apps.useOldAppsUI", false));
        model.setShowGuideMeAdminMode(Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("guideme.admin.enabled", false));

        boolean valid = SiteManagment.getInstance().getZalmerioManagment().isValidToBeActive();
        model.setLicenceValid(valid);

        UserProperties userProperties = UserEnvironment.getUserProp(request);
        String userLanguage = getUserLanguage(userProperties);
        model.setLanguage(userLanguage);
        // The localization service is set up only when web security is disabled.
        if (!WebSecurityManager.getInstance().isSecurityEnabled()) {
            initializeLocalizationService(userProperties);
        }
        return model;

    }

    /**
     * Each flag verifies one named permission string for the current user. For example, the
     * export-dashboard flag checks "exportLog" and the add-monitor flag checks "addVerify", so
     * renaming a permission means changing its string here.
     */
    private UserPermissions generatePermissionsObj() {
        UserPermissions permissions = new UserPermissions();
        final UserSecurity userSecurity = getUserContext().getUser();
        RestUtils restUtils = RestUtils.getInstance();
        permissions.setPermitAddLog(restUtils.verify(userSecurity, "addLog", null));
        permissions.setPermitSystemStatus(restUtils.verify(userSecurity, "viewSystemHealth", null));
        permissions.setHasEditDashboardPermission(restUtils.verify(userSecurity, "editDashboard", null));
        permissions.setHasViewDashboardPermission(restUtils.verify(userSecurity, "viewDashboards", null));
        permissions.setPermitAddMonitor(restUtils.verify(userSecurity, "addVerify", null));
        permissions.setHasExportDashboardPermission(restUtils.verify(userSecurity, "exportLog", null));
        permissions.setPermitSavedSearch(restUtils.verify(userSecurity, "SaveSearches", null));
        return permissions;
    }

    private void initializeLocalizationService(UserProperties userProperties) throws IOException, ParseException {
        // The service is created only once per userData. An existing one is kept even if the
        // user's properties have changed since.
        LocalizationService localizationService = userData.getLocalizationService();
        if (localizationService == null) {
            userData.setLocalizationService(LocalizationManager.getInstance().getLocalizationService(userProperties));
        }

    }

    /**
     * Example: with dictionary.default.language unset and user.language "fr", the result is "fr".
     * If user.language is empty or missing, or there are no user properties, the result is "en".
     */
    private String getUserLanguage(UserProperties userProperties) {
        String language = Configuration.getInstance().getPropertiesManager().getProperty("dictionary.default.language", "en");
        if (userProperties != null) {
            String langStr = userProperties.getProperty("user.language");
            if (langStr != null && !langStr.isEmpty()) {
                language = langStr;
            }
        }
        return language;
    }
}
