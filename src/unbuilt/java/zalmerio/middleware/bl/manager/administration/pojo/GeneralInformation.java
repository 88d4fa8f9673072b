/*
 * Bundles session and environment facts for a client in one object. It holds the security and
 * session flags, user name, timezone, language, build number, mode flags, login and logout URLs,
 * and a nested UserPermissions. The class-level NON_DEFAULT rule makes Jackson omit properties
 * that hold default values, such as false booleans. Fields that carry a bare @JsonInclude use its
 * default ALWAYS rule and are written even when they are null or zero.
 */
package zalmerio.middleware.bl.manager.administration.pojo;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_DEFAULT)
public class GeneralInformation {

	/**
	 * Getters for the is-prefixed booleans drop that prefix, e.g. isSecurityEnabled() gives the
	 * bean property securityEnabled.
	 */
	private boolean isSecurityEnabled;
	private boolean isSessionExpired;
	@JsonInclude
	private String userName;
	@JsonInclude
	private String currTimezone;
	private UserPermissions permissions;
	private boolean isDevelopmentMode;
	private boolean isTranslationMode;
	@JsonInclude
	private int buildNumber;
	private boolean isWindows;
	private boolean isLicenceValid;
	@JsonInclude
	private String language;
	private boolean darkThemeState;
	@JsonInclude
	private String loginURL;
	@JsonInclude
	private String logoutURL;
	/**
	 * The explicit false equals the Java default, so a flag left unset is omitted under
	 * NON_DEFAULT.
	 */
	private boolean mailSettingsDefined = false;
	private boolean useOldAppsUI = false;

	public boolean isWindows() {
		return isWindows;
	}

	public void setWindows(boolean isWindows) {
		this.isWindows = isWindows;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	/**
	 * The only constructor takes the security flag, so the class has no no-argument constructor,
	 * and all other fields start at Java defaults.
	 */
	public GeneralInformation(boolean isSecurityEnabled) {
		this.isSecurityEnabled = isSecurityEnabled;
	}

	public boolean isSecurityEnabled() {
		return isSecurityEnabled;
	}

	public void setSecurityEnabled(boolean isSecurityEnabled) {
		this.isSecurityEnabled = isSecurityEnabled;
	}

	public boolean isSessionExpired() {
		return isSessionExpired;
	}

	public void setSessionExpired(boolean isSessionExpired) {
		this.isSessionExpired = isSessionExpired;
	}

	public String getCurrTimezone() {
		return currTimezone;
	}

	public void setCurrTimezone(String currTimezone) {
		this.currTimezone = currTimezone;
	}

	public UserPermissions getPermissions() {
		return permissions;
	}

	public void setPermissions(UserPermissions permissions) {
		this.permissions = permissions;
	}

	public int getBuildNumber() {
		return buildNumber;
	}

	public void setBuildNumber(int buildNumber) {
		this.buildNumber = buildNumber;
	}

	public boolean isDevelopmentMode() {
		return isDevelopmentMode;
	}
	
	public void setDevelopmentMode(boolean isDevelopmentMode) {
		this.isDevelopmentMode = isDevelopmentMode;
	}

	public boolean isTranslationMode() {
		return isTranslationMode;
	}
	
	public void setTranslationMode(boolean isTranslationMode) {
		this.isTranslationMode =  isTranslationMode;
	}

	public boolean isLicenceValid() {
		return isLicenceValid;
	}

	public void setLicenceValid(boolean isLicenceValid) {
		this.isLicenceValid = isLicenceValid;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public boolean isDarkThemeState() {
		return darkThemeState;
	}

	public void setDarkThemeState(boolean darkThemeState) {
		this.darkThemeState = darkThemeState;
	}

	public String getLoginURL() {
		return loginURL;
	}

	public void setLoginURL(String loginURL) {
		this.loginURL = loginURL;
	}

	public String getLogoutURL() {
		return logoutURL;
	}

	public void setLogoutURL(String logoutURL) {
		this.logoutURL = logoutURL;
	}

	public boolean isMailSettingsDefined() {
		return mailSettingsDefined;
	}

	public void setMailSettingsDefined(boolean mailSettingsDefined) {
		this.mailSettingsDefined = mailSettingsDefined;
	}

	public boolean isUseOldAppsUI() {
		return useOldAppsUI;
	}

	public void setUseOldAppsUI(boolean useOldAppsUI) {
		this.useOldAppsUI = useOldAppsUI;
	}
}
