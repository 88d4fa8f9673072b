/*
 * Adds six values to SSOConf: five strings and one boolean. Each has a plain getter and setter
 * that store and return the value as given. Nothing is checked or defaulted, so unset strings stay
 * null and the flag stays false.
 */
package zalmerio.middleware.bl.manager.administration.settings.pojo;

public class WebSeal extends SSOConf {
	private static final long serialVersionUID = 7999800768852316961L;
	/* Websheal config */
	private String userHeaderDisplayName;
	private String displayNameHeaderKey;
	private String cookieUserPattern;
	/**
	 * Because the field is named isAuth, its accessors are isAuth and setAuth, the usual bean pair
	 * for a property named auth.
	 */
	private boolean isAuth;
	private String ltpa3DESKey;
	private String ltpaPassword;

	public String getUserHeaderDisplayName() {
		return userHeaderDisplayName;
	}

	public void setUserHeaderDisplayName(String userHeaderDisplayName) {
		this.userHeaderDisplayName = userHeaderDisplayName;
	}

	public String getDisplayNameHeaderKey() {
		return displayNameHeaderKey;
	}

	public void setDisplayNameHeaderKey(String displayNameHeaderKey) {
		this.displayNameHeaderKey = displayNameHeaderKey;
	}

	public String getCookieUserPattern() {
		return cookieUserPattern;
	}

	public void setCookieUserPattern(String cookieUserPattern) {
		this.cookieUserPattern = cookieUserPattern;
	}

	public boolean isAuth() {
		return isAuth;
	}

	public void setAuth(boolean isAuth) {
		this.isAuth = isAuth;
	}

	public String getLtpa3DESKey() {
		return ltpa3DESKey;
	}

	/**
	 * The parameter differs from the field only in letter case, so the assignment needs no this
	 * qualifier.
	 */
	public void setLtpa3DESKey(String ltpa3desKey) {
		ltpa3DESKey = ltpa3desKey;
	}

	public String getLtpaPassword() {
		return ltpaPassword;
	}

	public void setLtpaPassword(String ltpaPassword) {
		this.ltpaPassword = ltpaPassword;
	}

}
