package zalmerio.middleware.bl.general;

/**
 * Login request body: the user name and password.
 */
public class LoginParams {

	private String username;
	private String password;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
