/*
 * Gathers general information for the client into a GeneralInformation model, including security
 * state, login and logout URLs, session expiry, the user's display name, configuration flags,
 * build number, permissions, platform, theme, mail setup, licence validity and language. The
 * values come from the Configuration singleton, the request and the current user context, and the
 * handler answers the security and session questions. When security is off, it also makes sure
 * userData holds a localization service. No audit message is written.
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

    public AuditMessage getAuditMessage() {
        return NO_AUDIT;
    }

    @Override
    protected Object executeProcess() throws Exception {
        boolean isSecurityEnabled = handler.isSecurityEnabled();
        GeneralInformation model = new GeneralInformation(isSecurityEnabled);

        ZalmerioSecurityManager manager = (ZalmerioSecurityManager) Configuration.getInstance().getSecurityConfigurator();
        // The security configurator is cast to ZalmerioSecurityManager, so any other
        // implementation throws ClassCastException here. A null configurator yields a null login
        // URL.
        String loginURL = manager == null ? null : manager.getLoginURL();
        model.setLoginURL(loginURL);
        String logoutURL = Configuration.getInstance().getPropertiesManager().getProperty("zalmerio.eye.security.logoutUrl");
        // An empty property value is passed on to the model as null.
        model.setLogoutURL(logoutURL.equals("") ? null : logoutURL);
        model.setSessionExpired(handler.isSessionExpired(request));
        // Without a user in the context the name is the empty string; otherwise it is the display
        // name of the wrapped user.
        model.setUserName(getUserContext().getUser() != null ? getUserContext().getUser().getUser().getDisplayName() : "");
        // The defaults differ: developmentMode is off unless set, while translationMode on the
        // next line is on unless set.
        model.setDevelopmentMode(Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("developmentMode", false));
        model.setTranslationMode(Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("translationMode", true));
        // The build number string has to be a decimal integer. Otherwise Integer.parseInt throws
        // NumberFormatException and executeProcess fails.
        model.setBuildNumber(Integer.parseInt(Configuration.getInstance().getBuildNumber()));
        model.setPermissions(generatePermissionsObj());

        model.setWindows(ZalmerioSystemInfo.isWindows());
        model.setDarkThemeState(SiteUtil.isDarkTheme(UserEnvironment.getUserEnvironment(request)));
        model.setMailSettingsDefined(MailSettingsHandler.isSystemMailConfigured());

        model.setUseOldAppsUI(Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("apps.useOldAppsUI", false));

        boolean valid = SiteManagment.getInstance().getZalmerioManagment().isValidToBeActive();
        model.setLicenceValid(valid);

        UserProperties userProperties = UserEnvironment.getUserProp(request);
        String userLanguage = getUserLanguage(userProperties);
        model.setLanguage(userLanguage);

        // Without security, make sure the localization service is initialized for the user
        if(!WebSecurityManager.getInstance().isSecurityEnabled()){
            initializeLocalizationService(userProperties);
        }

        return model;
    }

    /**
     * Sets each of six permission flags by asking RestUtils to verify a permission name for the
     * current user, passing null as the third argument. The flag names do not all match the
     * checked names: the monitor flag checks addVerify and the export-dashboard flag checks
     * exportLog. Renaming either side therefore needs care.
     */
    private UserPermissions generatePermissionsObj() {
        UserPermissions permissions = new UserPermissions();
        UserSecurity userSecurity = getUserContext().getUser();
        RestUtils restUtils = RestUtils.getInstance();
        permissions.setPermitAddLog(restUtils.verify(userSecurity, "addLog", null));
        permissions.setPermitSystemStatus(restUtils.verify(userSecurity, "viewSystemHealth", null));
        permissions.setHasEditDashboardPermission(restUtils.verify(userSecurity, "editDashboard", null));
        permissions.setHasViewDashboardPermission(restUtils.verify(userSecurity, "viewDashboards", null));
        permissions.setPermitAddMonitor(restUtils.verify(userSecurity, "addVerify", null));
        permissions.setHasExportDashboardPermission(restUtils.verify(userSecurity, "exportLog", null));
        return permissions;
    }

    /**
     * Fills userData only when no service is present yet. An existing service, such as one set by
     * InitializeLocalizationServiceBEExecuter, is kept.
     */
    private void initializeLocalizationService(UserProperties userProperties) throws IOException, ParseException {
        LocalizationService localizationService = userData.getLocalizationService();
        if(localizationService == null){
            userData.setLocalizationService(LocalizationManager.getInstance().getLocalizationService(userProperties));
        }
    }

    /**
     * Starts from the dictionary.default.language property, which defaults to en, and lets a
     * non-empty user.language user property override it. For example, a default of en with
     * user.language de gives de. A null userProperties, or an empty user.language, keeps en.
     */
    private String getUserLanguage(UserProperties userProperties) {
        String language = Configuration.getInstance().getPropertiesManager().getProperty("dictionary.default.language", "en");

        if(userProperties != null) {
            String langStr = userProperties.getProperty("user.language");
            if(langStr != null && !langStr.isEmpty()) {
                language = langStr;
            }
        }
        return language;
    }
}
