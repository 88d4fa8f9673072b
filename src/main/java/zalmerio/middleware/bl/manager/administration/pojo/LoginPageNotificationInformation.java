/*
 * Holds one URL string for a login page notification, read and written through its getter and
 * setter.
 */
package zalmerio.middleware.bl.manager.administration.pojo;

public class LoginPageNotificationInformation {

	private String loginPageNotificationURL;

	public String getLoginPageNotificationURL() {
		return loginPageNotificationURL;
	}

	public void setLoginPageNotificationURL(String loginPageNotificationURL) {
		this.loginPageNotificationURL = loginPageNotificationURL;
	}
}
