/*
 * Carries session and environment facts for JSON output: user, timezone, language, build, modes,
 * permissions, and login and logout URLs. The class-level NON_DEFAULT rule makes Jackson drop
 * properties still at their defaults, such as false flags and null references. The six fields
 * marked with a bare @JsonInclude are always written, even when null or zero. Security enablement
 * is given at construction, and the other values are filled in through setters.
 */
package zalmerio.middleware.bl.manager.administration.pojo;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(value = JsonInclude.Include.NON_DEFAULT)
public class GeneralInformation {
	
	/**
	 * Jackson takes boolean property names from the getters, so isSecurityEnabled() yields
	 * "securityEnabled". Because the flag is primitive and NON_DEFAULT applies, false is omitted
	 * and only true appears.
	 */
	private boolean isSecurityEnabled;
	private boolean isSessionExpired;
	@JsonInclude
	private String userName;
	@JsonInclude
	private String currTimezone;
	/**
	 * This nested object has its own NON_DEFAULT rule, and a null reference is left out of the
	 * output here.
	 */
	private UserPermissions permissions;
	private boolean isDevelopmentMode;
	private boolean isTranslationMode;
	/**
	 * Always written, so a build number of 0 still appears instead of being dropped as a default.
	 */
	@JsonInclude
	private int buildNumber;
	/**
	 * The getter isWindows() gives the JSON name "windows", not the field name.
	 */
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
	 * These explicit false initializers equal the Java default, so removing them changes nothing.
	 * Each flag stays omitted until it is set to true.
	 */
	private boolean mailSettingsDefined = false;
	private boolean useOldAppsUI = false;
	private boolean showGuideMeAdminMode = false;

	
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
	 * This is the only constructor, so security enablement must be chosen on creation; no no-arg
	 * constructor exists.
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
		this.isTranslationMode = isTranslationMode;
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
	
	public boolean isShowGuideMeAdminMode() {
		return showGuideMeAdminMode;
	}

	public void setShowGuideMeAdminMode(boolean showGuideMeAdminMode) {
		this.showGuideMeAdminMode = showGuideMeAdminMode;
	}

}
