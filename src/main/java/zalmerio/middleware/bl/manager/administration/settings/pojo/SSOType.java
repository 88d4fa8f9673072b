package zalmerio.middleware.bl.manager.administration.settings.pojo;

/**
 * Built-in single sign-on settings; getType is the type string of the settings requests, the same
 * id as the matching validator.
 */
public enum SSOType {
	SITEMINDER("siteminder"),
	WEBSEAL("webseal"),
	LDAP("ldap");

	private String type;

	SSOType(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}
}
