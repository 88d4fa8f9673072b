package zalmerio.middleware.bl.manager.administration.security.realm.pojo;

/**
 * The kinds of credentials a realm user can be authenticated with.
 */
public enum AuthenticationType {
	USERNAME_PASSWORD
}
