/*
 * Holds a password on top of the base authentication details, and fixes the authentication type to
 * username-and-password when constructed.
 */
package zalmerio.middleware.bl.manager.administration.security.realm.pojo;

public class PasswordAuthenticationInfo extends BaseAuthenticationInfo {
	private String	password;

	public PasswordAuthenticationInfo() {
		super(AuthenticationType.USERNAME_PASSWORD);
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
