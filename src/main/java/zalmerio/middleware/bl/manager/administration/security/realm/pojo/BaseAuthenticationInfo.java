package zalmerio.middleware.bl.manager.administration.security.realm.pojo;

/**
 * Base of the authentication infos of a realm user; each subtype fixes its authentication type and
 * adds the credentials of that type.
 */
public class BaseAuthenticationInfo {
	private AuthenticationType	type;

	public BaseAuthenticationInfo() {
	}

	public BaseAuthenticationInfo(AuthenticationType type) {
		this.type = type;
	}

	public AuthenticationType getType() {
		return type;
	}

	public void setType(AuthenticationType type) {
		this.type = type;
	}
}
